/*
 * Tracks calls in progress as an in-memory set of channel entities, kept current from Asterisk
 * manager events. A NewChannelEvent creates or refreshes an entry, and a NewStateEvent updates the
 * state and caller name of a known channel. A VarSetEvent attaches selected RTP quality and SIP
 * domain variables, and a HangupEvent logs the call length and drops the entry. Entries are
 * matched first by linked id and then by channel name. The set is shared through getInstance, and
 * readers get copies of it.
 */
package br.com.obroro.asteriskwatchdog.asterisk;

import br.com.obroro.asteriskwatchdog.entity.JChannelEntity;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.Logger;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.NewChannelEvent;
import org.asteriskjava.manager.event.NewStateEvent;
import org.asteriskjava.manager.event.VarSetEvent;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class JAsteriskChannelController 
{
    /**
     * Created lazily on the first getInstance call; the constructor is public, so a controller
     * built directly keeps its own separate set.
     */
    private static JAsteriskChannelController instance = null;
    /**
     * Active channels. Lookups scan this set linearly and return the first match in hash iteration
     * order, so which entry wins when several share a linked id is not defined.
     */
    private Set <JChannelEntity> channelList = null;
    
    public static JAsteriskChannelController getInstance() 
    {
        if(instance == null) 
        {
            instance = new  JAsteriskChannelController();
        }
        return instance;
    }
    
    public JAsteriskChannelController()
    {
        channelList = new HashSet<>();
    }
    
    public void clearChannels()
    {
        channelList.clear();
    }
    
    public void updateChannelEvent(NewChannelEvent event)
    {
        JChannelEntity  entity = null;
        
        // Only calls to a real extension are tracked: the exten must be longer than two characters
        // and not "s", and queue and transfer contexts are skipped. For example, exten "1001" in
        // context "from-internal" is kept, while "99" or "s" is ignored.
        if(event.getExten() != null && event.getExten().length() > 2 && !event.getExten().equals("s") && !event.getContext().equals("from-queue") && !event.getContext().equals("from-internal-xfer"))
        {
            // If Linkedid exists try find by its
            if(event.getLinkedid() != null && !event.getLinkedid().isEmpty() )
            {
                // Looking up by linked id first folds the several channels of one call into one
                // entry, whose fields are then overwritten by the newest channel.
                entity = getChannelByLinkedId(event.getLinkedid()); 
            }
            
            if(entity == null && event.getChannel() != null && !event.getChannel().isEmpty() )
            {
                // Try find by channel
                entity = getChannelByChannel(event.getChannel());
            }
            
            if(entity == null)
            {
                entity = new JChannelEntity();
            }

            // The event's receive date is stored in epoch milliseconds; the hangup handler
            // measures the call length from this value.
            DateTime dt = new DateTime(event.getDateReceived());

            entity.setCallerIdName(event.getCallerIdName());
            entity.setCallerIdNum(event.getCallerIdNum());
            entity.setChannel(event.getChannel());
            entity.setChannelState(event.getChannelState());
            entity.setChannelStateDesc(event.getChannelStateDesc());
            entity.setConnectedLineName(event.getConnectedLineName());
            entity.setConnectedLineNum(event.getConnectedLineNum());
            entity.setDateReceived(dt.getMillis());
            entity.setExten(event.getExten());
            entity.setContext(event.getContext());
            entity.setLinkedId(event.getLinkedid());
            entity.setUniqueId(event.getUniqueId());

            channelList.add(entity);

            Logger.getLogger(JAsteriskChannelController.class).info("NewChannelEvent - channels count: " + channelList.size() + " - " + entity);
        }
    }
    
    public void updateChannelEvent(NewStateEvent event)
    {
        JChannelEntity  entity = null;
        
        // Unlike a new channel, a state change never creates an entry; it only refreshes one
        // already found by channel name.
        if(event.getExten() != null)
        {
            
            if(entity == null && event.getChannel() != null && !event.getChannel().isEmpty() )
            {
                // Try find by channel
                entity = getChannelByChannel(event.getChannel());
            }
            
            if(entity != null)
            {

                DateTime dt = new DateTime(event.getDateReceived());

                entity.setChannelState(event.getChannelState());
                entity.setChannelStateDesc(event.getChannelStateDesc());
                entity.setCallerIdName(event.getCallerIdName());
                // Overwriting the receive date means the hangup duration counts from the latest
                // state change, not from channel creation.
                entity.setDateReceived(dt.getMillis());

                channelList.add(entity);

                Logger.getLogger(JAsteriskChannelController.class).info("NewStateEvent - channels count: " + channelList.size() + " - " + entity);
            }
        }
    }
    
    public void updateChannelEvent(HangupEvent event)
    {
        JChannelEntity  entity = null;
        long timeLenght =0;
        
        // Hangup finds the entry by linked id only, so an entry without one stays in the set until
        // clearChannels or removeChannelList removes it.
        if(event.getLinkedId() != null && !event.getLinkedId().isEmpty() )
        {
           entity = getChannelByLinkedId(event.getLinkedId()); 
        }

       
        if(entity  != null) 
        {
            
                
            DateTime startTime = new DateTime(entity.getDateReceived());
            DateTime endTime = DateTime.now();
            Duration p = new Duration(startTime, endTime);

            // Whole seconds between the stored receive time and now, truncated: a stored
            // 10:00:00.000 and a current 10:02:05.900 give 125.
            timeLenght = p.getStandardSeconds();
            
            Logger.getLogger(JAsteriskChannelController.class).info("HangupEvent - timeLenght: "  + timeLenght+ " - channels count: " + channelList.size() + " - " + entity + " - Event: " + event.toString() + " - CallQuality: " +  entity.getVariable());
            
            // Remove from list
            channelList.remove(entity);
        }
    }
    
    public void removeChannelList(JChannelEntity entity){
        channelList.remove(entity);
    }
    
    public void updateChannelEvent(VarSetEvent event)
    {
        JChannelEntity entity = null;
        
        if(event.getLinkedId() != null && !event.getLinkedId().isEmpty() )
        {
           entity = getChannelByLinkedId(event.getLinkedId()); 
        }
        
        if(entity == null && event.getChannel() != null && !event.getChannel().isEmpty() )
        {
            // Try find by channel
            entity = getChannelByChannel(event.getChannel());
        }
        
        if(entity != null)
        {
            // Only these six variables are stored on the entity; every other variable set on the
            // channel is ignored.
            switch(event.getVariable())
            {
                case "SIPDOMAIN":
                case "RTPAUDIOQOS":
                case "RTPAUDIOQOSJITTER":
                case "RTPAUDIOQOSLOSS":
                case "RTPAUDIOQOSRTT":
                case "RTPAUDIOQOSMES":
                {
                    entity.addVariables(event.getVariable(), event.getValue());
                }
                break;
                default:
                    break;
            }
        }
        
    }
    
    public int  getChannelCount()
    {
        return channelList.size();
    }
    
    public LinkedList <JChannelEntity> getChannelList()
    {
        // Returns a new list, so callers can iterate or change it without touching the tracked
        // set; the entities inside are the same objects.
        return new LinkedList<>(channelList);
    }
    
    /**
     * Returns null when no entry has this linked id; entries whose linked id is null never match.
     */
    public JChannelEntity  getChannelByLinkedId(String linkedid)
    {
        JChannelEntity entity = null;
        for (JChannelEntity object : channelList)
        {
            if(object.getLinkedId() != null && object.getLinkedId().equals(linkedid))
            {
                entity = object;
                break;
            }
        }
        
        return entity;
    }
    
    /**
     * Same scan as the linked id lookup but on the unique id; returns null when nothing matches.
     */
    public JChannelEntity getChannelByUniqueId(String uniqueId)
    {
        JChannelEntity  entity = null;
        
        for (JChannelEntity object : channelList)
        {
            if(object.getUniqueId() != null && object.getUniqueId().equals(uniqueId))
            {
                entity = object;
                break;
            }
        }
        
        return entity;
    }
    
    private JChannelEntity getChannelByChannel(String channel)
    {
        JChannelEntity entity = null;
        
        for (JChannelEntity object : channelList)
        {
            // Entries with a null or empty channel name are skipped, so they never match.
            if(object.getChannel() != null && !object.getChannel().isEmpty() &&  object.getChannel().equals(channel))
            {
                entity = object;
                break;
            }
        }
        
       
        return entity;
    }
    
}
