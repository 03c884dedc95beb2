/*
 * Starts the watchdog process by logging the start, registering a shutdown log hook, starting a
 * one-thread scheduler, and then connecting and logging in to Asterisk before starting the
 * channel, endpoint and log business singletons. The maximum call duration held here reaches the
 * channel business only during startup, so it must be set before startProcess runs.
 */
package br.com.obroro.asteriskwatchdog;

import br.com.obroro.asteriskwatchdog.asterisk.JAsteriskController;
import br.com.obroro.asteriskwatchdog.asterisk.JAsteriskListener;
import br.com.obroro.asteriskwatchdog.business.JAsteriskLogBusiness;
import br.com.obroro.asteriskwatchdog.business.JChannelBusiness;
import br.com.obroro.asteriskwatchdog.business.JEndpointBusiness;
import br.com.obroro.asteriskwatchdog.util.JThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class JMainApplication
	implements Runnable{

	private static JMainApplication instance = null;
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> scheduleHandler = null;
	
	/**
	 * Defaults to 3 hours and is read only in startAsterisk.
	 */
	private int maxDurationCallHours = 3;

	public static void main(String[] args){
		getInstance().startProcess();
	}

	/**
	 * Creates the instance on the first call; later calls return that same object.
	 */
	public static JMainApplication getInstance(){
		if(instance == null){
			instance = new JMainApplication();
		}
		return instance;
	}

	/**
	 * The scheduler is started before the Asterisk connection, so its first run is timed from this
	 * point, not from the end of login.
	 */
	public void startProcess(){
		initLogger();
		
		initShutdownHook();

		startDatabase();
		
		startMainLoop();
		
		startAsterisk();
		

	}
	private void startDatabase(){
		String host = System.getenv("ASTERISK_HOST");
	}

	private void initLogger(){
		Logger.getLogger(JMainApplication.class).info("Aplicação iniciada - Versão 0.0.9 - JVM: " + System.getProperty("java.version"));
	}
	
	private void startMainLoop(){
		ThreadFactory customThreadfactory = new JThreadFactoryBuilder().setNamePrefix("thread_JMainApplication_scheduler").build();
		scheduler = Executors.newScheduledThreadPool(1, customThreadfactory);
		// Kept as a field because run replaces it on every reschedule, leaving it on the latest
		// pending run.
		scheduleHandler = scheduler.schedule(this, 5, TimeUnit.SECONDS);
	}

	private void initShutdownHook(){
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				Logger.getLogger(JMainApplication.class).info("Aplicação finalizada");

			}
		});
	}
	
	private void startAsterisk(){
		// The connection is opened before login, and the listener is attached only after login.
		JAsteriskController.getInstance().startConnection();
		JAsteriskController.getInstance().login();
		JAsteriskController.getInstance().setAsteriskListener(new JAsteriskListener());
		// Set before startMainLoop so the channel loop begins with the configured limit.
		JChannelBusiness.getInstance().setMaxDurationCallHours(this.maxDurationCallHours);
		JChannelBusiness.getInstance().startMainLoop();
		// Both start their own loops when first built.
		JEndpointBusiness.getInstance();
		JAsteriskLogBusiness.getInstance();
	}
	public void setMaxDurationCallHours(int maxDurationCallHours){
		this.maxDurationCallHours = maxDurationCallHours;
	}

	@Override
	public void run() {
		// Each run schedules the next one a minute later on the same single thread, giving a
		// repeating one-minute cycle after the first five-second delay.
		scheduleHandler = scheduler.schedule(this, 1, TimeUnit.MINUTES);
	}

}
