/*
 * Keeps an in-memory set of SIP endpoints with their registration status and contacts. The set is
 * filled from PeerStatusEvent and ContactStatusEvent manager events or by direct calls. Each
 * update looks the entry up by extension, creates one when it is missing, and stamps a receive
 * time. The set is shared through getInstance and is read either by extension or as a copied list.
 */
package br.com.obroro.asteriskwatchdog.asterisk;

import br.com.obroro.asteriskwatchdog.entity.JEndpointEntity;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;

import org.asteriskjava.manager.event.ContactStatusEvent;
import org.asteriskjava.manager.event.PeerStatusEvent;
import org.joda.time.DateTime;

public class JAsteriskEnpointController 
{
    private static JAsteriskEnpointController   instance = null;
    private Set <JEndpointEntity>               endpointList = null;
    
    public static JAsteriskEnpointController getInstance() 
    {
        if(instance == null) 
        {
            instance = new  JAsteriskEnpointController();
        }
        return instance;
    }
    
    private JAsteriskEnpointController()
    {
        endpointList = new HashSet<>();
    }
    
    public void clearEndpoints()
    {
        endpointList.clear();
    }
    
    public void updateEndPointEvent(PeerStatusEvent event)
    {
        JEndpointEntity  entity = null;
        String peer = null;
        
        if(event.getPeer() != null && !event.getPeer().isEmpty() )
        {
            // Expects the peer in technology/name form: "PJSIP/1001" yields "1001", the key used
            // for lookup and storage. A peer without a slash makes index 1 fail.
            peer = event.getPeer().split("/")[1];
           entity = getEndPointByExtension(peer); 
        }
        
        // An event with no peer skips the lookup and builds a new entry whose extension is null.
        if(entity == null)
        {
            entity = new JEndpointEntity();
        }

        DateTime dt = new DateTime(event.getDateReceived());
        
        entity.setDateReceived(dt.getMillis());
        entity.setExtension(peer);
        entity.setContext(event.getContext());
        entity.setRegisterStatus(event.getPeerStatus());

        endpointList.add(entity);
    }
    
    public void updateEndPointByExtension(String extension, String context)
    {
        JEndpointEntity  entity = null;
        
        
           // Registration status is left as it was; only the time, extension and context change.
           entity = getEndPointByExtension(extension); 
       
        if(entity == null)
        {
            entity = new JEndpointEntity();
        }

        DateTime dt = DateTime.now();
        
        entity.setDateReceived(dt.getMillis());
        entity.setExtension(extension);
        entity.setContext(context);

        endpointList.add(entity);
    }

    public void updateEndPointEvent(ContactStatusEvent event)
    {
        JEndpointEntity  entity = null;
        String peer = null;
        
        if(event.getEndpointName()!= null && !event.getEndpointName().isEmpty() )
        {
            peer = event.getEndpointName();
           entity = getEndPointByExtension(peer); 
        }

        if(entity == null)
        {
            entity = new JEndpointEntity();
        }

        DateTime dt = new DateTime(event.getDateReceived());

        entity.setDateReceived(dt.getMillis());
        entity.setExtension(peer);
        // Adds the contact URI with its status; registration status and context are not touched by
        // this event.
        entity.addContacts(event.getUri(), event.getContactStatus());

        endpointList.add(entity);
    }

   public JEndpointEntity getEndPointByExtension(String peer)
   {
       JEndpointEntity entity = null;
        
       for (JEndpointEntity object : endpointList)
       {
           // Objects.equals lets a null key match an entry whose extension is null.
           if(Objects.equals(object.getExtension(), peer))
           {
               entity = object;
               break;
           }
       }

       return entity;
   }
    
    
    
    public String  getEndPointRegisterStatus(String extension, String context)
    {
        String returnValue = null;
        String uniqueEntity = extension;
        
        // Endpoints outside the "users" context are keyed as extension_context, so "1001" in
        // "sales" is looked up as "1001_sales". context must not be null, and the result is null
        // when nothing matches.
        if(!context.equals("users"))
        {
            uniqueEntity = extension +"_" +  context;
        }
        
        for (JEndpointEntity object : endpointList)
        {
            if(Objects.equals(object.getExtension(), uniqueEntity))
            {    
                returnValue = object.getRegisterStatus();
                break;
            }
        }
        
        return returnValue;
    }
    
    public LinkedList <JEndpointEntity> getEndPointList()
    {
        // Returns a copy, so callers can change the list without touching the tracked set.
        return new LinkedList<>(endpointList);
    }

}
