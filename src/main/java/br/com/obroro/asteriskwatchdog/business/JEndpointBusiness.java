/*
 * Limits how many outbound calls each endpoint can have at once, and hangs up all of an endpoint's
 * calls when it goes over. Each run zeroes every endpoint's call count, recounts from the current
 * channel list, then compares each count with the limit. The singleton constructor reads
 * MAX_CALL_COUNT (default 1, -1 disables) and starts a one-thread scheduler, first after 2 seconds
 * and then 1 second after each run.
 */
package br.com.obroro.asteriskwatchdog.business;

import br.com.obroro.asteriskwatchdog.asterisk.JAsteriskChannelController;
import br.com.obroro.asteriskwatchdog.asterisk.JAsteriskEnpointController;
import br.com.obroro.asteriskwatchdog.entity.JChannelEntity;
import br.com.obroro.asteriskwatchdog.entity.JEndpointEntity;
import br.com.obroro.asteriskwatchdog.util.JThreadFactoryBuilder;

import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class JEndpointBusiness implements Runnable 
{
	private static JEndpointBusiness instance = null;
	
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> scheduleHandler = null;
	
	/**
	 * With the default of 1, a second simultaneous matching call from the same endpoint trips the
	 * check.
	 */
	private int maxCallCount = 1;
	
	public static JEndpointBusiness getInstance()
	{
	    if (instance == null)
	    {
	        instance = new JEndpointBusiness();
	    }
	    
	    return instance;
	}
	
	
	private JEndpointBusiness ()
	{
        if (System.getenv("MAX_CALL_COUNT") != null)
        {
        	// A non-numeric value throws NumberFormatException out of the constructor, so
        	// getInstance fails and no loop starts.
        	this.maxCallCount = Integer.valueOf( System.getenv("MAX_CALL_COUNT") );
        }
        
        this.startMainLoop();
        	
	}
	
	private void startMainLoop()
	{
	      //setup thread factory
        ThreadFactory customThreadfactory = new JThreadFactoryBuilder().setNamePrefix( "thread_JEndpointBusiness_scheduler" ).build();

 	    this.scheduler = Executors.newScheduledThreadPool( 1, customThreadfactory );
 	 
         this.scheduleHandler = scheduler.schedule(this, 2, TimeUnit.SECONDS);

	}
	
	public void run() {

		try
		{
			// Zeroing must come first, or counts would build up across runs and endpoints would go
			// over the limit with no real concurrent calls.
			this.cleanEndpointCallCount();
			
			this.checkEndpointCallCount(); 
			
			this.validateMultiCalls();
		}
		catch (Exception ex)
		{
			Logger.getLogger(JEndpointBusiness.class).error(ex.getMessage());
			ex.printStackTrace();
		}

        // Rescheduled even after an exception, keeping the 1-second loop alive.
        this.scheduleHandler = scheduler.schedule( this, 1, TimeUnit.SECONDS );

	}
	
	
	private void cleanEndpointCallCount ()
	{
		LinkedList<JEndpointEntity> endpointList = JAsteriskEnpointController.getInstance().getEndPointList();
		
		for (JEndpointEntity endpointEntity : endpointList)
		{
			endpointEntity.setCallCount( 0 );
		}
	}
	
	private void checkEndpointCallCount ()
	{
		LinkedList<JChannelEntity> channelList = JAsteriskChannelController.getInstance().getChannelList();
		
		for (JChannelEntity channel : channelList)
		{
			// Only from-internal channels that dial 8 or more characters, with a 1 to 6 character
			// caller ID, are counted. Example: caller "2001" dialing "1133334444" counts. Caller
			// IDs with no known endpoint are ignored.
			if ( channel.getContext() != null &&
						channel.getExten() != null &&
						channel.getExten().length() >= 8 &&
						channel.getContext().equals(  "from-internal"  ) &&
						channel.getCallerIdNum() != null && 
						!channel.getCallerIdNum().isEmpty() &&
						channel.getCallerIdNum().length() <= 6
				)
			{
				JEndpointEntity endpointEntity = JAsteriskEnpointController.getInstance().getEndPointByExtension( channel.getCallerIdNum() );
				
				if ( endpointEntity != null )
				{
					endpointEntity.setCallCount( endpointEntity.getCallCount() + 1 );
				}
			}
		}
	}
	
	
	private void validateMultiCalls ()
	{
		LinkedList<JEndpointEntity> endpointList = JAsteriskEnpointController.getInstance().getEndPointList();
		
		for (JEndpointEntity endpointEntity : endpointList)
		{
			// Example: with a limit of 1, an endpoint counted at 2 is over the limit, and every
			// channel carrying its caller ID is hung up.
			if (  this.maxCallCount != -1  && endpointEntity.getCallCount() > this.maxCallCount  )
			{
				Logger.getLogger(JEndpointBusiness.class).warn("validateMultiCalls - endpoint com multiplas chamadas detectado: " + endpointEntity.getExtension() );
				
				JChannelBusiness.getInstance().hangupCallsByEndpoint( endpointEntity.getExtension() );
			}
		}
	}
}
