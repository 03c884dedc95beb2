/*
 * Holds the single manager (AMI) connection to Asterisk, keeps it alive and sends commands over
 * it. Connection settings start from defaults and are overridden by the AMI_HOST, AMI_PORT,
 * AMI_USERNAME and AMI_PASSWORD environment variables. After startConnection and login, a
 * one-thread scheduler runs run every 30 seconds, and run rebuilds the connection and logs it in
 * whenever it is not connected. Incoming manager events and AGI calls are passed to the one
 * IAsteriskListener set through setAsteriskListener, and are dropped while none is set. The
 * command methods act only while the connection is CONNECTED, and their boolean result tells
 * whether a command was sent.
 */
package br.com.obroro.asteriskwatchdog.asterisk;

import br.com.obroro.asteriskwatchdog.util.JThreadFactoryBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.BaseAgiScript;
import org.asteriskjava.fastagi.DefaultAgiServer;
import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.ManagerConnectionState;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.CommandAction;
import org.asteriskjava.manager.action.ConfbridgeKickAction;
import org.asteriskjava.manager.action.ConfbridgeLockAction;
import org.asteriskjava.manager.action.ConfbridgeMuteAction;
import org.asteriskjava.manager.action.ConfbridgeUnlockAction;
import org.asteriskjava.manager.action.ConfbridgeUnmuteAction;
import org.asteriskjava.manager.action.ManagerAction;
import org.asteriskjava.manager.action.QueueStatusAction;
import org.asteriskjava.manager.action.SipNotifyAction;
import org.asteriskjava.manager.event.ManagerEvent;

/**
 * Implements Runnable so it can schedule itself as the reconnect check.
 */
public class JAsteriskController implements Runnable
{
    /**
     * Created on the first getInstance call. The private constructor reads the environment and
     * builds the scheduler, but it opens no connection.
     */
    private static JAsteriskController instance = null;

    private ManagerConnection           managerConnection = null;
    private ScheduledExecutorService    scheduler = null;
    /**
     * The pending next run of the check. Each new schedule cancels the one held here first, so at
     * most one run stays queued.
     */
    private ScheduledFuture<?>          scheduleHandler = null;
    private IAsteriskListener           asteriskListener = null;
    
    /**
     * Defaults used when the matching environment variable is unset.
     */
    private String  asteriskAMIHost = "localhost";
    private int     asteriskAMIPort = 5038;
    private String  asteriskAMIUsername = "admin";
    private String  asteriskAMIPassword = "AMI_PASSWORD_PLACEHOLDER";
    
    public static JAsteriskController getInstance()
    {
        if (instance == null)
        {
            instance = new JAsteriskController();
        }

        return instance;    
    }

    private JAsteriskController()
    {
        initEnvironment();
        initLoop();
    }
    
    private void initEnvironment()
    {
        // AMI HOST
        if(System.getenv("AMI_HOST") != null)
        {
            asteriskAMIHost = System.getenv("AMI_HOST");
        }
        
        // AMI PORT
        if(System.getenv("AMI_PORT") != null)
        {
            // A non-numeric AMI_PORT makes parseInt throw NumberFormatException, which escapes the
            // constructor and therefore getInstance.
            asteriskAMIPort = Integer.parseInt(System.getenv("AMI_PORT"));
        }
        
        // AMI USRENAME
        if(System.getenv("AMI_USERNAME") != null)
        {
            asteriskAMIUsername = System.getenv("AMI_USERNAME");
        }
        
        // AMI PASSWORD
        if(System.getenv("AMI_PASSWORD") != null)
        {
            asteriskAMIPassword = System.getenv("AMI_PASSWORD");
        }
    }
    
    public void setAsteriskListener(IAsteriskListener asteriskListener)
    {
        this.asteriskListener = asteriskListener;
    }
    
    @Override
    public void run() 
    {
        try
        {
            // With no connection object yet, nothing is started here; startConnection must have
            // been called once for the check to take effect.
            if(managerConnection != null)
            {
                if(managerConnection.getState() != ManagerConnectionState.CONNECTED)
                {
                    // A connection that is still reconnecting by itself is logged off first, so it
                    // does not come back beside the new one and deliver every event twice.
                    if(managerConnection.getState() == ManagerConnectionState.RECONNECTING)
                    {
                        managerConnection.logoff();
                    }

                    // Each reconnect replaces the old connection object with a fresh one, and a
                    // new event listener is attached to it.
                    startConnection();
                    login();
                }
            }
        }   
        catch (Exception ex) 
        {
            // Any failure is only logged; the reschedule below still runs, so the check keeps
            // retrying every 30 seconds.
            Logger.getLogger(JAsteriskController.class).error(ex.getMessage());
        }

        // login, inside the try above, has already scheduled a run; cancelling it here before
        // scheduling again keeps a single pending run.
        if(scheduleHandler != null)
        {
            scheduleHandler.cancel(false);
            scheduleHandler = null;
        }
            
        // Re-arms the check 30 seconds from now. This self-scheduling is the whole loop, since the
        // scheduler has no fixed rate.
        scheduleHandler = scheduler.schedule(this, 30, TimeUnit.SECONDS);
    }

    private void initLoop()
    {
        ThreadFactory customThreadfactory = new JThreadFactoryBuilder().setNamePrefix("thread_JAsteriskController_scheduler").build();
        // The pool has one thread, so two checks never run at the same time.
        scheduler = Executors.newScheduledThreadPool(1, customThreadfactory);
    }
    
    public void startConnection()
    {
        // Verify environment parameters
        if(asteriskAMIHost == null || asteriskAMIHost.isEmpty())
        {
            asteriskAMIHost = "localhost";
        }
        
        // Connecting the events
        ManagerConnectionFactory factory = new ManagerConnectionFactory(    asteriskAMIHost,
                                                                            asteriskAMIPort, 
                                                                            asteriskAMIUsername, 
                                                                            asteriskAMIPassword);
        
        // The factory only builds the connection; nothing goes over the network until login.
        managerConnection = factory.createManagerConnection();

        managerConnection.addEventListener(new JAsteriskController.AsteriskEvents());

        Logger.getLogger(JAsteriskController.class).info("startConnection: " + managerConnection.toString());
    }
    
    /**
     * Starts the FastAGI server on its own thread with a pool of ten, so the caller does not wait
     * on startup; startup failures are only logged.
     */
    private void startAgiServer()
    {
        Thread agiStartThread = new Thread(() -> 
        {
            try
            {
                DefaultAgiServer agiServer = new DefaultAgiServer(); 
                agiServer.setPoolSize(10);
                agiServer.startup();
            }
            catch (IOException | IllegalStateException ex) 
            {
                Logger.getLogger(JAsteriskController.class).error(ex.getMessage());
            }

        });
        
        agiStartThread.start();
    }
    
    /**
     * Logs in and arms the reconnect check. A failed login is only logged and the check is still
     * scheduled, so the login is retried 30 seconds later.
     */
    public void login()
    {
        try 
        {
            // Cancels any pending check so that this call leaves exactly one scheduled.
            if(scheduleHandler != null)
            {
                scheduleHandler.cancel(false);
                scheduleHandler = null;
            }
            
            if(managerConnection != null)
            {
                managerConnection.login();

                Logger.getLogger(JAsteriskController.class).info("login - state: " + managerConnection.getState().toString());
            }
            
        } 
        catch (IOException | IllegalArgumentException | IllegalStateException | TimeoutException | AuthenticationFailedException ex) 
        {
            Logger.getLogger(JAsteriskController.class).error(ex.getMessage());
        }

        scheduleHandler = scheduler.schedule(this, 30, TimeUnit.SECONDS);
        
    }
    
    public void logoff()
    {
        // Requires startConnection to have run first; with no connection object this throws
        // NullPointerException, as does getAsteriskVersion.
        managerConnection.logoff();
    }
    
    public String  getAsteriskVersion()
    {
        return managerConnection.getVersion().toString();
    }
    
    /**
     * AMI Events
     */
    private class AsteriskEvents implements ManagerEventListener
    {
        /**
         * Forwards every event unchanged; events that arrive before a listener is set are lost.
         */
        @Override
        public void onManagerEvent(ManagerEvent event)
        {
            if(asteriskListener != null)
            {
                asteriskListener.amiEventReceiver(event);
            }
        }
    }
    
    private void sendCommand(String commandValue)
    {
        // Random action id from 0 to 65534, because Math.random() stays below 1: a draw of 0.5
        // gives 32767. Ids are not checked for uniqueness.
        int id = (int)(Math.random() * 65535.0);
        CommandAction  commandAction = new CommandAction();
        commandAction.setActionId(String.valueOf(id));
        commandAction.setCommand(commandValue);
        
        try
        {
            // Waits up to 30 seconds for the response, which is then discarded. Timeouts and I/O
            // errors are only logged, so callers cannot tell a failed command from one that
            // succeeded.
            managerConnection.sendAction(commandAction, 30000);
        } 
        catch (IOException | IllegalArgumentException | IllegalStateException | TimeoutException ex)
        {
            Logger.getLogger(JAsteriskController.class).error(ex.getMessage());
        }
    }
    
    /**
     * Same as the string form but for a prebuilt manager action, whose action id is overwritten.
     */
    private void sendCommand(ManagerAction action)
    {
        int id = (int)(Math.random() * 65535.0);

        action.setActionId(String.valueOf(id));
        
        try
        {
            
            managerConnection.sendAction(action, 30000);
        } 
        catch (IOException | IllegalArgumentException | IllegalStateException | TimeoutException ex)
        {
            Logger.getLogger(JAsteriskController.class).error(ex.getMessage());
        }
    }
    
    private void sendCommandNoWait(String commandValue)
    {
        int id = (int)(Math.random() * 65535.0);
         CommandAction  commandAction = new CommandAction();
        commandAction.setActionId(String.valueOf(id));
        commandAction.setCommand(commandValue);
        
        try
        {
            // Waits at most one second, so a command such as a core restart that drops the
            // connection holds the caller only briefly; the timeout is then only logged.
            managerConnection.sendAction(commandAction, 1000);
        } 
        catch (IOException | IllegalArgumentException | IllegalStateException | TimeoutException ex)
        {
            Logger.getLogger(JAsteriskController.class).error(ex.getMessage());
        }
    }
    
    public boolean pjsipReload()
    {
        boolean returnValue = false;
        
        // Returns true once the command has been sent, not once it has succeeded; a failure inside
        // sendCommand is only logged. The same holds for the other command methods.
        if(managerConnection.getState() == ManagerConnectionState.CONNECTED)
        {
            sendCommand("pjsip reload");
            returnValue = true;
        }
        
        return returnValue;
    }
    
    public boolean dialPlanReload()
    {
        boolean returnValue = false;
        
        if(managerConnection.getState() == ManagerConnectionState.CONNECTED)
        {
            sendCommand("dialplan reload");
            returnValue = true;
        }
        
        return returnValue;
    }
    
    public boolean coreRestartNow()
    {
        boolean returnValue = false;
        if(managerConnection.getState() == ManagerConnectionState.CONNECTED)
        {
            sendCommandNoWait("core restart now");
            returnValue = true;
        }
        
        return returnValue;
    }
    
    public boolean channelHangUp(String channel)
    {
        boolean returnValue = false;
        
        if(managerConnection.getState() == ManagerConnectionState.CONNECTED)
        {
            // The channel name goes straight into the CLI text: "PJSIP/1001-00000001" gives
            // "channel request hangup PJSIP/1001-00000001".
            sendCommandNoWait("channel request hangup " + channel);
            returnValue = true;
        }
        
        return returnValue;
    }

    public boolean confbridgeLockAction(String conferenceName, boolean lock)
    {
        boolean returnValue = false;
        
        if(managerConnection.getState() == ManagerConnectionState.CONNECTED)
        {
            // The flag chooses between the lock and unlock actions for the same conference.
            if(lock)
            {
                ConfbridgeLockAction action = new ConfbridgeLockAction(conferenceName);
                sendCommand(action);
            }
            else
            {
                ConfbridgeUnlockAction action = new ConfbridgeUnlockAction(conferenceName);
                sendCommand(action);
            }

            returnValue = true;
        }
        
        return returnValue;
    }
    
    public boolean confbridgeMuteAction(String conferenceName, String channel, boolean mute)
    {
        boolean returnValue = false;
        if(managerConnection.getState() == ManagerConnectionState.CONNECTED)
        {
            // The flag chooses between the mute and unmute actions for the same conference member.
            if(mute)
            {
                ConfbridgeMuteAction action = new ConfbridgeMuteAction(conferenceName, channel);
                sendCommand(action);
            }
            else
            {
                 ConfbridgeUnmuteAction action = new ConfbridgeUnmuteAction(conferenceName, channel);
                 sendCommand(action);
            }

            returnValue = true;
        }
        
        return returnValue;
    }
    
    public boolean confbridgeKickAction(String conferenceName, String channel)
    {
        boolean returnValue = false;
        if(managerConnection.getState() == ManagerConnectionState.CONNECTED)
        {
            ConfbridgeKickAction action = new ConfbridgeKickAction(conferenceName, channel);
            sendCommand(action);
            returnValue = true;
        }
        
        return returnValue;
    }
    
    public boolean notifyAction(String channel, Map<String, String>  variables)
    {
        boolean returnValue = false;
        if(managerConnection.getState() == ManagerConnectionState.CONNECTED)
        {
            SipNotifyAction action = new SipNotifyAction(channel);
            
            // With no variables given, a single Event=talk variable is sent; otherwise the given
            // map is used as it is.
            if(variables == null)
            {
                action.setVariable("Event", "talk");
            }
            else
            {
                action.setVariables(variables);
            }
            
            sendCommand(action);
            returnValue = true;
        }
        
        return returnValue;
    }
    
    public boolean queueStatus()
    {
        boolean returnValue = false;
        
        // Unlike the other commands, a failure here, such as a connection not yet created, is
        // caught and reported as false.
        try 
        {
            if(managerConnection.getState() == ManagerConnectionState.CONNECTED)
            {
            	QueueStatusAction action = new QueueStatusAction();
            	sendCommand(action);
                returnValue = true;
            }
    	}
        catch (Exception ex) 
        {
        	System.out.println(ex.toString());
        	returnValue = false;
    	}
        
        return returnValue;
    }
    
    /**
     * Entry point for an AGI script. It and the three methods below hand the call to the listener
     * and do nothing while none is set.
     */
    public void agiPreDialService(   AgiRequest  request,
                                     AgiChannel  channel,
                                     BaseAgiScript script)
    {
        if(asteriskListener != null)
        {
            asteriskListener.agiPreDialServiceReceiver(request, channel, script);
        }
    }
    
    public void agiPosAnsweredDialService(   AgiRequest  request,
                                     AgiChannel  channel,
                                     BaseAgiScript script)
    {
        if(asteriskListener != null)
        {
            asteriskListener.agiPosAnsweredDialServiceReceiver(request, channel, script);
        }
    }
    
    public void agiPosNoAnsweredDialService(   AgiRequest  request,
                                     AgiChannel  channel,
                                     BaseAgiScript script)
    {
        if(asteriskListener != null)
        {
            asteriskListener.agiPosNoAnsweredDialServiceReceiver(request, channel, script);
        }
    }
    
    public void   agiSpeechRecognition(  AgiRequest  request,
                                         AgiChannel  channel,
                                         BaseAgiScript script)
    {
        if(asteriskListener != null)
        {
            asteriskListener.agiSpeechRecognitionServiceReceiver(request, channel, script);
        }
    }
}
