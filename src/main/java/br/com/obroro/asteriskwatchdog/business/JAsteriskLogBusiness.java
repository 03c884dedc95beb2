/*
 * Watches the Asterisk log by running grep -c for two strings, and requests an immediate core
 * restart when either count has grown since the previous check. The singleton constructor resolves
 * the log path, with ASTERISK_LOG_PATH overriding the default, then starts a one-thread scheduler.
 * The first check runs after 2 seconds, and each run queues the next one 5 minutes later. Each
 * string keeps its last count as text in its own field, so the first check only records a
 * baseline.
 */
package br.com.obroro.asteriskwatchdog.business;

import br.com.obroro.asteriskwatchdog.asterisk.JAsteriskController;
import br.com.obroro.asteriskwatchdog.util.JThreadFactoryBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class JAsteriskLogBusiness implements Runnable 
{
	/**
	 * Lazily created; constructing it starts the scheduler, so the first getInstance call is what
	 * begins the monitoring.
	 */
	private static JAsteriskLogBusiness instance = null;
	
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> scheduleHandler = null;
	
	private String logPath = "/var/log/asterisk/full";
	/**
	 * Last grep count seen, as text. Null means there is no baseline yet, so the next count is
	 * stored without comparison.
	 */
	private String autoDestructValue = null;
	private String taskProcessorQueueValue = null;
	
	public static JAsteriskLogBusiness getInstance()
	{
	    if (instance == null)
	    {
	        instance = new JAsteriskLogBusiness();
	    }
	    
	    return instance;
	}
	
	
	private JAsteriskLogBusiness ()
	{
        if ( System.getenv( "ASTERISK_LOG_PATH" ) != null )
        {
        	this.logPath = System.getenv( "ASTERISK_LOG_PATH" );
 		}
        
        // A missing file changes only the log message; the scheduler is still started and grep
        // still runs against the path.
        File file = new File( this.logPath );
    
        if ( file.exists() ) 
		{	
			Logger.getLogger(JAsteriskLogBusiness.class).info("Iniciando varredura do Asterisk Log em: "+ this.logPath);

		}
		else
        {
        	Logger.getLogger(JAsteriskLogBusiness.class).info("Iniciando varredura do Asterisk Log - Mas parece inexistente em: "+ this.logPath);
 		}
        
        this.startMainLoop(); 	
	}
	
	
	private void startMainLoop()
	{
	      //setup thread factory
        ThreadFactory customThreadfactory = new JThreadFactoryBuilder().setNamePrefix("thread_JAsteriskLogBusiness_scheduler").build();

 	    this.scheduler = Executors.newScheduledThreadPool(1, customThreadfactory);
 	 
         // One-shot schedule. The loop continues only because run schedules itself again on its
         // last line.
         this.scheduleHandler = scheduler.schedule(this, 2, TimeUnit.SECONDS);

	}

	public void run() {
		this.checkLogAutodestruct();
		this.checkLogTaskProcessorQueue();
		
        // The delay counts from the end of this run, so checks are 5 minutes apart plus the run
        // time, not at a fixed rate.
        this.scheduleHandler = scheduler.schedule( this, 5, TimeUnit.MINUTES);

	}
	
	private void checkLogAutodestruct ()
	{
		String value = null;
		
		Runtime rt = Runtime.getRuntime();
		
		Process process = null;
		
		String errorString = "Autodestruct";
	
		try {
			
			// grep -c prints a single line holding the number of matching lines, and -i makes the
			// match ignore case.
			String command = "grep -c -i " + errorString + " " + this.logPath;
			
			process = rt.exec(command);
			
		} catch (Exception ex) {
			Logger.getLogger(JAsteriskLogBusiness.class).error(ex.getMessage());
		}

		// If exec failed, this check is skipped and the stored baseline is left unchanged.
		if ( process == null )
		{
			return;
		}

		BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

		try 
	    { 
			value = stdInput.readLine();

	    } 
	    catch (IOException ex) 
	    {
			Logger.getLogger(JAsteriskLogBusiness.class.getName()).error(ex);
	    }
		
		try 
	    {
			if ( value != null )
			{
				// Example: baseline "3" and new output "5" trigger a restart, then "5" becomes the
				// baseline. Output "3" again does nothing. A count that drops, such as 0 after the
				// log is replaced, only lowers the baseline. Output that does not parse as an int
				// goes to the catch, and the baseline is not updated.
				if ( this.autoDestructValue != null &&  Integer.parseInt( value ) > Integer.parseInt( this.autoDestructValue ) )
				{
					Logger.getLogger(JAsteriskLogBusiness.class).warn("Autodestruct detectado no log - Comando de restart enviado");
					JAsteriskController.getInstance().coreRestartNow(); 
					this.autoDestructValue = null;

				}		
				
				this.autoDestructValue = value;
			}
	    } 
	    catch (Exception ex) 
	    {
			Logger.getLogger(JAsteriskLogBusiness.class.getName()).error(ex);
	    }
	}
	
	
	/**
	 * Same procedure as checkLogAutodestruct, but for "taskprocessor.c" with its own baseline
	 * field, so each string's growth is tracked separately.
	 */
	private void checkLogTaskProcessorQueue ()
	{
		String value = null;
		
		Runtime rt = Runtime.getRuntime();
		
		Process process = null;
		
		String errorString = "taskprocessor.c";
	
		try {

			String command = "grep -c -i " + errorString + " " + this.logPath;

			process = rt.exec( command );

		} catch (Exception ex) {

			Logger.getLogger(JAsteriskLogBusiness.class).error(ex.getMessage());
		}

		if ( process == null )
		{
			return;
		}

		BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

		try 
	    { 
			value = stdInput.readLine();

	    } 
	    catch (IOException ex) 
	    {
			Logger.getLogger(JAsteriskLogBusiness.class.getName()).error(ex);
	    }
		
		try 
	    {
			if ( value != null )
			{
				if ( this.taskProcessorQueueValue != null &&  Integer.parseInt( value ) > Integer.parseInt( this.taskProcessorQueueValue ) )
				{
					Logger.getLogger(JAsteriskLogBusiness.class).warn("TaskProcessorQueue detectado no log - Comando de restart enviado");
					JAsteriskController.getInstance().coreRestartNow(); 
					this.taskProcessorQueueValue = null;
					
				}		
				
				this.taskProcessorQueueValue = value;
			}
	    } 
	    catch (Exception ex) 
	    {
			Logger.getLogger(JAsteriskLogBusiness.class.getName()).error(ex);
	    }
	}
}
