/*
 * Sends hand-built PeerStatus, ContactStatus and Newchannel events to a listener and looks the
 * results up in the JAsteriskEnpointController singleton. The singleton is not cleared between
 * cases, so each case uses extension numbers of its own.
 */
package br.com.obroro.asteriskwatchdog.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.obroro.asteriskwatchdog.AmiStandInProcess;
import br.com.obroro.asteriskwatchdog.asterisk.JAsteriskEnpointController;
import br.com.obroro.asteriskwatchdog.asterisk.JAsteriskListener;
import br.com.obroro.asteriskwatchdog.business.JChannelBusiness;

import org.asteriskjava.manager.event.ContactStatusEvent;
import org.asteriskjava.manager.event.NewChannelEvent;
import org.asteriskjava.manager.event.PeerStatusEvent;
import org.junit.jupiter.api.Test;

/**
 * Endpoint tracking through JAsteriskListener. It sits in the entity package to read an endpoint's
 * contacts, which have no getter.
 */
public class JAsteriskEnpointControllerTest
{
    private final JAsteriskListener listener = new JAsteriskListener();
    private final JAsteriskEnpointController endpoints = JAsteriskEnpointController.getInstance();

    private void peerStatus(String peer, String status)
    {
        PeerStatusEvent event = new PeerStatusEvent(this);
        event.setPeer(peer);
        event.setPeerStatus(status);
        listener.amiEventReceiver(event);
    }

    @Test
    public void peerStatusKeepsTheRegisterStatus()
    {
        // An event without a peer keeps an endpoint with no extension, which no lookup may trip on.
        peerStatus(null, "Reachable");
        peerStatus("PJSIP/100", "Reachable");
        // The part after the underscore names the group: PJSIP/100 counts as users and
        // PJSIP/100_sales as sales. A group never seen, such as support, gives null.
        peerStatus("PJSIP/100_sales", "Unreachable");

        // Lookup by extension alone gives Reachable, the status of the entry without a suffix.
        assertEquals("Reachable", endpoints.getEndPointByExtension("100").getRegisterStatus());
        assertEquals("Reachable", endpoints.getEndPointRegisterStatus("100", "users"));
        assertEquals("Unreachable", endpoints.getEndPointRegisterStatus("100", "sales"));
        assertNull(endpoints.getEndPointRegisterStatus("100", "support"));
    }

    @Test
    public void contactStatusRecordsTheEndpointAndItsContact()
    {
        ContactStatusEvent event = new ContactStatusEvent(this);
        event.setEndpointName("200");
        // Contacts are keyed by the full URI, which is what the lookup below uses.
        event.setUri("sip:200@192.0.2.10:5060");
        event.setContactStatus("Reachable");
        listener.amiEventReceiver(event);

        JEndpointEntity endpoint = endpoints.getEndPointByExtension("200");
        assertNotNull(endpoint);
        assertEquals("Reachable", endpoint.contacts.get("sip:200@192.0.2.10:5060"));
    }

    @Test
    public void callFromAnUnknownExtensionMakesItKnown()
    {
        NewChannelEvent event = new NewChannelEvent(this);
        event.setChannel("PJSIP/300-1");
        event.setLinkedid("1700000300.1");
        event.setCallerIdNum("300");
        event.setExten("1133334444");
        event.setContext("from-internal");
        event.setChannelState(0);
        listener.amiEventReceiver(event);

        // The endpoint for caller 300 appears only after JChannelBusiness's loop has run, not when
        // the listener handles the event, hence the poll of up to 5 seconds.
        JChannelBusiness.getInstance().startMainLoop();
        for (int i = 0; i < 50 && endpoints.getEndPointByExtension("300") == null; i++)
        {
            AmiStandInProcess.sleep(100);
        }

        // The new endpoint takes the context of the call that made it known.
        assertEquals("from-internal", endpoints.getEndPointByExtension("300").getContext());
    }
}
