/*
 * Contract for whatever receives the traffic of the Asterisk connection. It has one callback for
 * each manager (AMI) event and four for AGI requests, each given the request, the channel and the
 * running script. JAsteriskController calls it only once setAsteriskListener has been called.
 */
package br.com.obroro.asteriskwatchdog.asterisk;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.BaseAgiScript;
import org.asteriskjava.manager.event.ManagerEvent;

public interface IAsteriskListener
{
    
    public void amiEventReceiver(ManagerEvent e);
    
    public void   agiPreDialServiceReceiver(AgiRequest  request, AgiChannel channel, BaseAgiScript script);
    public void   agiPosAnsweredDialServiceReceiver(AgiRequest  request, AgiChannel channel, BaseAgiScript script);
    public void   agiPosNoAnsweredDialServiceReceiver(AgiRequest  request, AgiChannel channel, BaseAgiScript script);
    
    public void   agiSpeechRecognitionServiceReceiver(AgiRequest  request, AgiChannel channel, BaseAgiScript script);
}
