/*
 * Runs once a second over the channel list held by the channel controller and applies a series of
 * per-channel checks. Unknown short internal caller IDs are registered as endpoints.
 * International-looking calls are counted, and once flagged they are hung up. Calls that ring or
 * last too long are also hung up, and channels are dropped after more than 9 hangup attempts.
 * Every hangup request raises the channel's hangUpCount, which is what lets a channel that keeps
 * surviving hangups be removed. Unlike the other loops, startMainLoop must be called explicitly.
 * hangupCallsByEndpoint is also called from the endpoint loop's thread.
 */
package br.com.obroro.asteriskwatchdog.business;

import br.com.obroro.asteriskwatchdog.asterisk.JAsteriskChannelController;
import br.com.obroro.asteriskwatchdog.asterisk.JAsteriskController;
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
import org.asteriskjava.util.AstState;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class JChannelBusiness implements Runnable 
{
	private static JChannelBusiness instance = null;
	
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> scheduleHandler = null;
	
	/**
	 * Reset at the start of each run, so it counts international-looking channels in the current
	 * snapshot only.
	 */
	private int internationalCallCount = 0;
	private int ringStateCallCount = 0;
	
	/**
	 * Set once a single run sees more than one international-looking call. While it is set, every
	 * such channel is hung up until the timeout window clears it.
	 */
	private boolean internationalCallsDetected = false;
	
	private int maxDurationCallHours = 2; // em hours
	/**
	 * 1800 seconds is 30 minutes.
	 */
	private int maxDurationRingStatus = 1800; //segundos
	
	/**
	 * Counts runs, not seconds. With a 1-second delay plus the run time, 300 runs last at least
	 * 300 seconds.
	 */
	private int internationalCallTimeOut = 0;
	
	private int internationalCallsHangup = 0;
	
	
	
	public static JChannelBusiness getInstance()
	{
		if (instance == null) {
			instance = new JChannelBusiness();
		}

		return instance;
	}
	
	
	/**
	 * Not called by getInstance, so no checks run until this is invoked. Each call creates another
	 * scheduler and another independent loop.
	 */
	public void startMainLoop()
	{
	    //setup thread factory
        ThreadFactory customThreadfactory = new JThreadFactoryBuilder().setNamePrefix("thread_JChannelBusiness_scheduler").build();

 	    this.scheduler = Executors.newScheduledThreadPool(1, customThreadfactory);
 	 
         this.scheduleHandler = scheduler.schedule(this, 2, TimeUnit.SECONDS);

	}
	
	
	/**
	 * Read again on every run by validateCallDuration, so a change takes effect on the next run.
	 */
	public void setMaxDurationCallHours (int maxDurationCallHours)
	{
		this.maxDurationCallHours = maxDurationCallHours;
	}
	
	
	public void run() {
		
		try
		{
			LinkedList<JChannelEntity> list = JAsteriskChannelController.getInstance().getChannelList();
			
			this.internationalCallCount = 0;

			for (JChannelEntity channel : list)
			{			
				// The international flag is updated only after the loop, in
				// validateInternationalCallFrequency. The run that first sees two such calls
				// therefore only counts them, and hangups start on the following run.
				this.validateEndPointExists(channel);

				this.validateInternationalCall(channel);
				
				this.validateRingStateCall(channel);
				
				this.validateCallDuration(channel);
				
				this.validateHangUpCount(channel);
				
			}
			
			this.validateInternationalCallFrequency();
			
			this.internationalCallTimeOut++;
		}
		catch (Exception ex)
		{
			Logger.getLogger(JChannelBusiness.class).error(ex.getMessage());

		}
		
		// Rescheduled even after an exception, so a failing run does not stop the loop.
		this.scheduleHandler = scheduler.schedule(this, 1, TimeUnit.SECONDS);

	}

	
	private void validateEndPointExists (JChannelEntity channel)
	{
		// A caller ID shorter than 8 characters in from-internal or ext-local is treated as a
		// local extension. If the endpoint controller has no such extension, it is asked to add it
		// with this context.
		if ( channel.getCallerIdNum() != null && 
				channel.getCallerIdNum().length() < 8
				&&
				( "from-internal".equals( channel.getContext() ) || "ext-local".equals( channel.getContext() )  ) 	
			)
		{
			JEndpointEntity endpointEntity = JAsteriskEnpointController.getInstance().getEndPointByExtension( channel.getCallerIdNum() );
			
			if ( endpointEntity == null)
			{
				JAsteriskEnpointController.getInstance().updateEndPointByExtension( channel.getCallerIdNum(), channel.getContext() );
			}
			
		}
	}
	
	private void validateInternationalCall (JChannelEntity channel) 
	{
		
		String exten = channel.getExten();
		
		String number = null;
		
		// One leading 0 is stripped before testing. Example: "0000123456" becomes "000123456",
		// which starts with "00" and counts. "012345678901234" (15 chars) becomes 14 digits with
		// no "00", so it does not count. "*1234567890123" (14 chars) counts through the "*" rule.
		if ( exten != null && exten.length() > 2 )
		{
	        if ( exten != null && exten.substring( 0, 1 ).equals(  "0" ))
	        {
	        	number = exten.substring( 1, exten.length() );
	        }	
	        else
	        {
	        	number = exten;
	        }	
		
			if ( number != null && number.length() > 2 && ( number.length() >= 15 || number.substring( 0, 2 ).equals( "00"  )  || ( number.length() >= 14 && number.substring( 0, 1 ).equals( "*" )  ) ) )
			{
				this.internationalCallCount++;
				
				Logger.getLogger(JChannelBusiness.class).warn("validateInternationalCall - Ligacoes internacionais detectadas - contagem: " + this.internationalCallCount + " - number: "+ number );

				
				if ( this.internationalCallsDetected )
				{
					this.internationalCallsHangup++;
					
					Logger.getLogger(JChannelBusiness.class).warn("validateInternationalCall - Ligacoes internacionais bloqueadas - contagem: " + this.internationalCallsHangup);

					// hangUpCount counts hangup requests, not confirmed hangups. A channel that
					// stays listed is hit again on every run.
					channel.setHangUpCount (channel.getHangUpCount() + 1);

					JAsteriskController.getInstance().channelHangUp( channel.getChannel() );
					
					Logger.getLogger(JChannelBusiness.class).warn("channelHangUp by InternationalCallDetected - Channel: " + channel.toString());
				}
			}
		}
		
	}
 
	private void validateInternationalCallFrequency ()
	{
		if ( this.internationalCallCount > 1 )
		{
			this.internationalCallsDetected = true;
		}
		
		// The window is a fixed cycle, not restarted by detection. Because the counter is
		// incremented after this call, the reset happens on the 302nd run after the previous
		// reset. A flag set earlier in this same call is cleared here too.
		if (this.internationalCallTimeOut > 300)
		{
			if ( this.internationalCallsHangup > 0 )
			{
				Logger.getLogger(JChannelBusiness.class).warn("validateInternationalCallFrequency - Timeout de ligacoes internacionais - total bloqueadas: " + this.internationalCallsHangup );
			}
			this.internationalCallTimeOut = 0;
			this.internationalCallsHangup = 0;
			this.internationalCallsDetected = false;
		}
	}
	
	
	private void validateRingStateCall (JChannelEntity channel) 
	{
		
		long timeLenght = 0;

		DateTime startTime = new DateTime ( channel.getDateReceived());
		
		DateTime endTime = DateTime.now();

		Duration p = new Duration(startTime, endTime);
		
		timeLenght = p.getStandardSeconds();
		
		// Time is measured from getDateReceived, not from when the channel entered the ring state.
		if ( channel.getChannelState() == AstState.AST_STATE_RING && timeLenght > this.maxDurationRingStatus )
		{
			// Cumulative for the life of the instance; it is never reset.
			this.ringStateCallCount++;

			channel.setHangUpCount (channel.getHangUpCount() + 1);

			JAsteriskController.getInstance().channelHangUp( channel.getChannel() );
			
			Logger.getLogger(JChannelBusiness.class).warn("channelHangUp by ring state - Count: " + this.ringStateCallCount  );
			Logger.getLogger(JChannelBusiness.class).warn("channelHangUp by ring state - timeLenght: " + timeLenght +" - Channel: " + channel.toString()  );
		}
		
	}
	
	
	private void validateHangUpCount (JChannelEntity channel) 
	{
		// Above 9 means the 10th request. Example: a channel stuck past the ring limit gets one
		// request per run and is removed on the run that records its 10th.
		if (  channel.getHangUpCount() > 9)
		{
			Logger.getLogger(JChannelBusiness.class).warn("channelHangUp - fail remove: " + channel.toString()  );

			JAsteriskChannelController.getInstance().removeChannelList( channel );
			
		}
	}

	
	private void validateCallDuration (JChannelEntity channel)
	{
		long timeLenght = 0;

		DateTime startTime = new DateTime ( channel.getDateReceived());
		
		DateTime endTime = DateTime.now();

		Duration p = new Duration(startTime, endTime);
		
		timeLenght = p.getStandardSeconds();
		
		// The default of 2 hours gives 7200 seconds. The check repeats every run while the channel
		// remains, each time adding to hangUpCount.
		int maxDurationCallSeconds = this.maxDurationCallHours * 60 * 60; 
		
		if ( timeLenght > maxDurationCallSeconds )
		{
			channel.setHangUpCount (channel.getHangUpCount() + 1);
			
			JAsteriskController.getInstance().channelHangUp( channel.getChannel() );
			
			Logger.getLogger(JChannelBusiness.class).warn("channelHangUp by CallMaxDuration - timeLenght: " + timeLenght +" - Channel: " + channel.toString()  );
		}
	}
	
	/**
	 * Matches callerIdNum exactly. A null or empty endpoint matches nothing, because the caller ID
	 * must be non-empty and equal to it. Every channel with that caller ID is hung up, not only
	 * the channels that were counted.
	 */
	public synchronized void hangupCallsByEndpoint(String endpoint)
	{
		LinkedList<JChannelEntity> list = JAsteriskChannelController.getInstance().getChannelList();
		
		for (JChannelEntity channel : list)
		{
			if ( channel.getCallerIdNum() != null && 
					!channel.getCallerIdNum().isEmpty() &&
					channel.getCallerIdNum().equals( endpoint )
				)
			{				
				channel.setHangUpCount (channel.getHangUpCount() + 1);
				
				JAsteriskController.getInstance().channelHangUp( channel.getChannel() );
				
				Logger.getLogger(JChannelBusiness.class).warn("hangupCallsByEndpoint - ok - Channel: " + channel.toString());

			}
		}		
	}
}
