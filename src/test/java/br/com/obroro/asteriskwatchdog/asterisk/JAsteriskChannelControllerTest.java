/*
 * Feeds hand-built asterisk-java events to a JAsteriskListener and inspects the
 * JAsteriskChannelController singleton it updates. No AMI connection is involved. The singleton
 * outlives each case, so clear empties it before every case.
 */
package br.com.obroro.asteriskwatchdog.asterisk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import br.com.obroro.asteriskwatchdog.entity.JChannelEntity;

import org.asteriskjava.manager.event.FullyBootedEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.NewChannelEvent;
import org.asteriskjava.manager.event.NewStateEvent;
import org.asteriskjava.manager.event.VarSetEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Channel tracking as the program joins it: events go through JAsteriskListener.
 */
public class JAsteriskChannelControllerTest
{
    private final JAsteriskListener listener = new JAsteriskListener();
    private final JAsteriskChannelController channels = JAsteriskChannelController.getInstance();

    @BeforeEach
    public void clear()
    {
        channels.clearChannels();
    }

    /**
     * Every event from here has caller 100 and state 0. The unique id is the channel name plus
     * -uid, so it differs per channel, while the caller picks the linked id and can use it to join
     * legs into one call.
     */
    static NewChannelEvent newChannel(String channel, String exten, String context, String linkedId)
    {
        NewChannelEvent event = new NewChannelEvent(JAsteriskChannelControllerTest.class);
        event.setChannel(channel);
        event.setUniqueId(channel + "-uid");
        event.setLinkedid(linkedId);
        event.setExten(exten);
        event.setContext(context);
        event.setCallerIdNum("100");
        event.setChannelState(0);
        return event;
    }

    @Test
    public void newChannelIsTrackedOnlyForDialledExtensions()
    {
        // None of these three is tracked: the extension s, the two-digit extension 12, and a Local
        // channel in context from-queue.
        listener.amiEventReceiver(newChannel("PJSIP/100-1", "s", "from-internal", "L1"));
        listener.amiEventReceiver(newChannel("PJSIP/100-2", "12", "from-internal", "L2"));
        listener.amiEventReceiver(newChannel("Local/200@from-queue-1", "200", "from-queue", "L3"));
        assertEquals(0, channels.getChannelCount());

        listener.amiEventReceiver(newChannel("PJSIP/100-4", "200", "from-internal", "L4"));
        assertEquals(1, channels.getChannelCount());
        // The tracked call is found by its linked id and keeps the dialled extension.
        assertEquals("200", channels.getChannelByLinkedId("L4").getExten());
    }

    @Test
    public void secondLegUpdatesTheSameCallAndHangupRemovesIt()
    {
        listener.amiEventReceiver(newChannel("PJSIP/100-1", "1133334444", "from-internal", "L1"));
        JChannelEntity call = channels.getChannelByLinkedId("L1");

        // Same linked id L1 from another context: the existing entity is updated in place, so its
        // channel field now names the trunk leg.
        listener.amiEventReceiver(newChannel("PJSIP/trunk-2", "1133334444", "from-trunk", "L1"));
        assertEquals(1, channels.getChannelCount());
        assertSame(call, channels.getChannelByLinkedId("L1"));
        assertEquals("PJSIP/trunk-2", call.getChannel());

        // The entity's channel now names the trunk leg, yet a hangup naming the first leg with
        // linked id L1 still removes the call.
        HangupEvent hangup = new HangupEvent(this);
        hangup.setChannel("PJSIP/100-1");
        hangup.setLinkedId("L1");
        listener.amiEventReceiver(hangup);
        assertEquals(0, channels.getChannelCount());
    }

    @Test
    public void newStateChangesTheTrackedState()
    {
        listener.amiEventReceiver(newChannel("PJSIP/100-1", "200", "from-internal", "L1"));

        // Only channel and exten are given, with no linked id, yet the call found by L1 ends up
        // with state 4.
        NewStateEvent state = new NewStateEvent(this);
        state.setChannel("PJSIP/100-1");
        state.setExten("200");
        state.setChannelState(4);
        listener.amiEventReceiver(state);

        assertEquals(4, channels.getChannelByLinkedId("L1").getChannelState());
    }

    @Test
    public void varSetKeepsOnlyCallQualityVariables()
    {
        listener.amiEventReceiver(newChannel("PJSIP/100-1", "200", "from-internal", "L1"));

        // Both variables are set on the same tracked channel, but only RTPAUDIOQOS is stored.
        for (String name : new String[] {"RTPAUDIOQOS", "DIALSTATUS"})
        {
            VarSetEvent variable = new VarSetEvent(this);
            variable.setChannel("PJSIP/100-1");
            variable.setLinkedId("L1");
            variable.setVariable(name);
            variable.setValue(name + "-value");
            listener.amiEventReceiver(variable);
        }

        JChannelEntity call = channels.getChannelByLinkedId("L1");
        assertEquals("RTPAUDIOQOS-value", call.getVariable().get("RTPAUDIOQOS"));
        assertFalse(call.getVariable().containsKey("DIALSTATUS"));
    }

    @Test
    public void fullyBootedClearsAllCalls()
    {
        listener.amiEventReceiver(newChannel("PJSIP/100-1", "200", "from-internal", "L1"));
        listener.amiEventReceiver(newChannel("PJSIP/101-2", "201", "from-internal", "L2"));

        // One FullyBooted event empties tracking, however many calls are held.
        listener.amiEventReceiver(new FullyBootedEvent(this));

        assertEquals(0, channels.getChannelCount());
    }
}
