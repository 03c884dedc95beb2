/*
 * Routes Asterisk Manager events to the channel and endpoint controllers, and leaves the AGI
 * callbacks as no-ops. Channel-level events (hangup, new channel, new state, variable set) go to
 * the channel controller's updateChannelEvent overloads. Peer and contact status events go to the
 * endpoint controller. A boot event clears the tracked channels.
 */
package br.com.obroro.asteriskwatchdog.asterisk;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.BaseAgiScript;
import org.asteriskjava.manager.event.ContactStatusEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.NewChannelEvent;
import org.asteriskjava.manager.event.NewStateEvent;
import org.asteriskjava.manager.event.PeerStatusEvent;
import org.asteriskjava.manager.event.VarSetEvent;

public class JAsteriskListener implements IAsteriskListener
{

    public JAsteriskListener()
    {

    }

    /**
     * All four AGI callbacks have empty bodies, so AGI requests reaching this listener cause no
     * action.
     */
    @Override
    public void agiPreDialServiceReceiver(AgiRequest request, AgiChannel channel, BaseAgiScript agiScript)
    {

    }

    @Override
    public void agiPosAnsweredDialServiceReceiver(AgiRequest request, AgiChannel channel, BaseAgiScript agiScript)
    {

    }

    @Override
    public void agiPosNoAnsweredDialServiceReceiver(AgiRequest request, AgiChannel channel, BaseAgiScript agiScript)
    {

    }

    @Override
    public void agiSpeechRecognitionServiceReceiver(AgiRequest request, AgiChannel channel, BaseAgiScript agiScript)
    {

    }

    @Override
    public void amiEventReceiver(ManagerEvent event)  
    {
    	// Matching is on the runtime class's simple name, so only these exact classes are handled.
    	// Any other event, including a subclass under another name, falls to default and is
    	// ignored. A class from another package with one of these simple names would fail the cast
    	// with a ClassCastException.
    	switch ( event.getClass().getSimpleName()) 
    	{
    	
              case "HangupEvent":    
            	  
                  HangupEvent hangupEvent = (HangupEvent)event;  
                  JAsteriskChannelController.getInstance().updateChannelEvent(hangupEvent);
                    
                  break;
                  
              case "NewChannelEvent":   
            	  
            	  NewChannelEvent e = (NewChannelEvent)event;

            	  JAsteriskChannelController.getInstance().updateChannelEvent(e);
            	  
            	  break;
 
              case "PeerStatusEvent":

            	  PeerStatusEvent peerStatusEvent = (PeerStatusEvent)event;

            	  JAsteriskEnpointController.getInstance().updateEndPointEvent(peerStatusEvent);
            	  
            	  break;
                
              case "NewStateEvent":    
            	  
                  NewStateEvent newStateEvent = (NewStateEvent)event;
                  JAsteriskChannelController.getInstance().updateChannelEvent(newStateEvent);
                  
                  break;
              case "ContactStatusEvent":    
            	  
                  ContactStatusEvent contactStatusEvent = (ContactStatusEvent)event;
                  JAsteriskEnpointController.getInstance().updateEndPointEvent(contactStatusEvent);
                  
                  break;                  
                  
              case "VarSetEvent":    
            	  
                  VarSetEvent varSetEvent = (VarSetEvent)event;
                  JAsteriskChannelController.getInstance().updateChannelEvent(varSetEvent);
                  
                  break;
                  
              // RTCP and NewExten events are matched but discarded, with the same effect as the
              // default branch.
              case "RtcpReceivedEvent":    
            	  
                  break;                  

              case "RtcpSentEvent":    
            	  
                  break;     
                  
              case "NewExtenEvent":    
                  
                  break;  
              case "FullyBootedEvent":    
            	  // Sempre que o Asterisk da boot
            	  JAsteriskChannelController.getInstance().clearChannels();
            	  Logger.getLogger(JAsteriskListener.class).info(event.getClass().getSimpleName() + " clear all info");

                  
                  break;  
              default:

            	  break;

          }  	
    }
}
