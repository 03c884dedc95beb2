/*
 * Starts the AMI process, connects and logs the controller in, attaches a listener, then starts
 * JChannelBusiness's loop, which keeps running in the background for all cases. Calls are either
 * injected straight into the listener with a back-dated received time, or typed into the process
 * so that they arrive over AMI. Each hang-up command the loop sends makes the process print a
 * line. For channels it has seen a Newchannel for, it also broadcasts a Hangup event.
 */
package br.com.obroro.asteriskwatchdog.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.obroro.asteriskwatchdog.AmiStandInProcess;
import br.com.obroro.asteriskwatchdog.asterisk.JAsteriskChannelController;
import br.com.obroro.asteriskwatchdog.asterisk.JAsteriskController;
import br.com.obroro.asteriskwatchdog.asterisk.JAsteriskListener;
import br.com.obroro.asteriskwatchdog.entity.JChannelEntity;

import java.util.Date;

import org.asteriskjava.manager.event.NewChannelEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * JChannelBusiness's own loop on calls tracked from events, hanging up at the stand-in.
 */
public class JChannelBusinessTest
{
    private static AmiStandInProcess standIn;
    private static JAsteriskListener listener = new JAsteriskListener();

    @BeforeAll
    public static void start() throws Exception
    {
        standIn = new AmiStandInProcess(null);
        JAsteriskController.getInstance().startConnection();
        JAsteriskController.getInstance().login();
        // Attached after login, so events sent over AMI reach this listener. Calls injected by
        // oldCall go through the same instance.
        JAsteriskController.getInstance().setAsteriskListener(listener);
        JChannelBusiness.getInstance().startMainLoop();
    }

    @AfterAll
    public static void stop() throws Exception
    {
        standIn.close();
    }

    @BeforeEach
    public void clear()
    {
        JAsteriskChannelController.getInstance().clearChannels();
    }

    /** A call tracked from a Newchannel received minutesAgo, unknown to the stand-in. */
    private static JChannelEntity oldCall(String channel, int state, int minutesAgo)
    {
        NewChannelEvent event = new NewChannelEvent(JChannelBusinessTest.class);
        event.setChannel(channel);
        // The channel name doubles as the linked id, so the call can be read back by name.
        event.setLinkedid(channel);
        event.setExten("1133334444");
        event.setContext("from-trunk");
        event.setChannelState(state);
        event.setDateReceived(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        listener.amiEventReceiver(event);
        // Read back through the controller, which gives null if the listener did not track the
        // event.
        return JAsteriskChannelController.getInstance().getChannelByLinkedId(channel);
    }

    @Test
    public void callsOverTheDurationOrRingLimitAreHungUp()
    {
        // Four hours in state 6 and 31 minutes in state 4 each pass a limit. 29 minutes in state 4
        // stays under it, which puts the ring limit between 29 and 31 minutes.
        oldCall("PJSIP/trunk-1", 6, 4 * 60);
        oldCall("PJSIP/trunk-2", 4, 31);
        oldCall("PJSIP/trunk-3", 4, 29);

        standIn.awaitLine("command: channel request hangup PJSIP/trunk-1");
        standIn.awaitLine("command: channel request hangup PJSIP/trunk-2");
        assertEquals(0, standIn.count("hangup PJSIP/trunk-3"));
    }

    @Test
    public void callThatSurvivesTenHangupsIsDropped()
    {
        // The process never saw a Newchannel for this channel, so no Hangup event comes back and
        // the call stays tracked after every request.
        JChannelEntity call = oldCall("PJSIP/trunk-4", 6, 4 * 60);

        // Waits up to 20 seconds for the loop to give up on the call.
        for (int i = 0; i < 200 && JAsteriskChannelController.getInstance().getChannelByLinkedId("PJSIP/trunk-4") != null; i++)
        {
            AmiStandInProcess.sleep(100);
        }

        assertNull(JAsteriskChannelController.getInstance().getChannelByLinkedId("PJSIP/trunk-4"));
        // Exactly ten requests: at that count the loop stops asking and drops the call.
        assertEquals(10, call.getHangUpCount());
        assertEquals(10, standIn.count("hangup PJSIP/trunk-4"));
    }

    @Test
    public void burstOfInternationalCallsIsHungUp() throws Exception
    {
        // Two calls, from extensions 101 and 102, to numbers beginning with 00. They are sent
        // through the process, so the hangup commands produce real Hangup events.
        for (int i = 1; i <= 2; i++)
        {
            standIn.sendEvent("Event: Newchannel", "Channel: PJSIP/10" + i + "-" + i, "ChannelState: 0", "CallerIDNum: 10" + i,
                    "Context: from-internal", "Exten: 00055119999888" + i, "Uniqueid: 170000000" + i + ".1", "Linkedid: 170000000" + i + ".1");
        }

        standIn.awaitLine("command: channel request hangup PJSIP/101-1");
        standIn.awaitLine("command: channel request hangup PJSIP/102-2");
        AmiStandInProcess.sleep(500);
        // The Hangup events broadcast by the process have removed both calls from tracking.
        assertEquals(0, JAsteriskChannelController.getInstance().getChannelCount());
    }
}
