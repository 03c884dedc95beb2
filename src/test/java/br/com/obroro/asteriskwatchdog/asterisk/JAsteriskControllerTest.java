/*
 * Each case drives the JAsteriskController singleton. It then reads either the log4j output
 * captured by an added WriterAppender or the lines the AMI process prints for each action it
 * receives. Cases 2 and 3 start their own process and close it at the end, so case 4 begins with
 * the connection lost.
 */
package br.com.obroro.asteriskwatchdog.asterisk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.obroro.asteriskwatchdog.AmiStandInProcess;

import java.io.StringWriter;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The AMI connection against the stand-in. The controller is a singleton, so the cases run in
 * order: no connection, a wrong password, the right one, then a dropped connection.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class JAsteriskControllerTest
{
    private final JAsteriskController controller = JAsteriskController.getInstance();

    @Test
    @Order(1)
    public void actionsReturnFalseWhenNotConnected()
    {
        // Called before startConnection has built anything, queueStatus still answers false.
        assertFalse(controller.queueStatus());

        // A connection is built, but no process listens and login is never called, so every action
        // below must return false.
        controller.startConnection();

        assertFalse(controller.pjsipReload());
        assertFalse(controller.dialPlanReload());
        assertFalse(controller.coreRestartNow());
        assertFalse(controller.channelHangUp("PJSIP/100-1"));
        assertFalse(controller.confbridgeLockAction("sala1", true));
        assertFalse(controller.confbridgeMuteAction("sala1", "PJSIP/100-1", true));
        assertFalse(controller.confbridgeKickAction("sala1", "PJSIP/100-1"));
        assertFalse(controller.notifyAction("PJSIP/100", null));
        assertFalse(controller.queueStatus());
    }

    @Test
    @Order(2)
    public void wrongPasswordIsLoggedAndTriedAgain() throws Exception
    {
        StringWriter log = new StringWriter();
        // Appenders added here are never removed, so this writer keeps receiving the controller's
        // log in later cases. Each case reads only its own writer.
        Logger.getLogger(JAsteriskController.class).addAppender(new WriterAppender(new SimpleLayout(), log));

        // The process expects another-secret. The controller's password does not match it, so
        // login is refused.
        try (AmiStandInProcess standIn = new AmiStandInProcess("another-secret"))
        {
            controller.startConnection();
            controller.login();

            // SimpleLayout prints the level, a dash and the message, hence the ERROR - prefix.
            assertTrue(log.toString().contains("ERROR - Authentication failed"), log.toString());
            assertFalse(log.toString().contains("state: CONNECTED"));
            assertFalse(controller.pjsipReload());

            // run() is the 30-second check: it builds a new connection and logs in again.
            controller.run();
            // One Login comes from login() and one from run(), which makes the two.
            assertEquals(2, standIn.count("action: Login"));
        }
    }

    @Test
    @Order(3)
    public void actionsArriveAtAsteriskOnceConnected() throws Exception
    {
        StringWriter log = new StringWriter();
        Logger.getLogger(JAsteriskController.class).addAppender(new WriterAppender(new SimpleLayout(), log));

        try (AmiStandInProcess standIn = new AmiStandInProcess(null))
        {
            // run() replaces the connection refused in case 2 and logs in against a process with
            // the default password.
            controller.run();
            assertTrue(log.toString().contains("login - state: CONNECTED"), log.toString());

            assertTrue(controller.pjsipReload());
            standIn.awaitLine("action: Command", "command: pjsip reload");
            assertTrue(controller.dialPlanReload());
            standIn.awaitLine("action: Command", "command: dialplan reload");

            assertTrue(controller.confbridgeLockAction("sala1", true));
            standIn.awaitLine("action: ConfbridgeLock", "conference: sala1");
            assertTrue(controller.confbridgeLockAction("sala1", false));
            standIn.awaitLine("action: ConfbridgeUnlock", "conference: sala1");

            assertTrue(controller.confbridgeMuteAction("sala1", "PJSIP/100-1", true));
            standIn.awaitLine("action: ConfbridgeMute", "conference: sala1", "channel: PJSIP/100-1");
            assertTrue(controller.confbridgeMuteAction("sala1", "PJSIP/100-1", false));
            standIn.awaitLine("action: ConfbridgeUnmute", "conference: sala1", "channel: PJSIP/100-1");
            assertTrue(controller.confbridgeKickAction("sala1", "PJSIP/100-1"));
            standIn.awaitLine("action: ConfbridgeKick", "conference: sala1", "channel: PJSIP/100-1");

            // With null variables the SipNotify still carries Event=talk, so null means that
            // default.
            assertTrue(controller.notifyAction("PJSIP/100", null));
            standIn.awaitLine("action: SipNotify", "channel: PJSIP/100", "variable: Event=talk");
            // A given map replaces the default, so Event=check-sync arrives instead.
            assertTrue(controller.notifyAction("PJSIP/101", Map.of("Event", "check-sync")));
            standIn.awaitLine("action: SipNotify", "channel: PJSIP/101", "variable: Event=check-sync");

            assertTrue(controller.queueStatus());
            standIn.awaitLine("action: QueueStatus");
        }
    }

    @Test
    @Order(4)
    public void aDroppedConnectionIsReplacedNotDoubled() throws Exception
    {
        // The stand-in of the case before has stopped, so the connection is reconnecting by itself.
        AmiStandInProcess.sleep(1000);
        // Called while nothing listens, this check must not leave a second connection beside the
        // one already reconnecting.
        controller.run();

        try (AmiStandInProcess standIn = new AmiStandInProcess(null))
        {
            controller.run();
            standIn.awaitLine("action: Login");
            AmiStandInProcess.sleep(6000);
            // Six seconds after the first Login there is still exactly one. A second live
            // connection would have logged in too.
            assertEquals(1, standIn.count("action: Login"));
        }
    }
}
