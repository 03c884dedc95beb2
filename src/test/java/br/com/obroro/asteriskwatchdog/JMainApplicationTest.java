/*
 * Writes a log file holding one Autodestruct line, starts the AMI process and then the whole
 * application, whose background tasks connect to it. Both cases share that one running
 * application, the printed lines and the log file, whose path comes from ASTERISK_LOG_PATH.
 */
package br.com.obroro.asteriskwatchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.obroro.asteriskwatchdog.business.JAsteriskLogBusiness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The multi-call and log watchdogs, started by JMainApplication against the stand-in.
 */
public class JMainApplicationTest
{
    private static final Path logFile = Path.of(System.getenv("ASTERISK_LOG_PATH"));
    private static AmiStandInProcess standIn;
    private static long started;

    @BeforeAll
    public static void start() throws Exception
    {
        // Written before the start, so this line is already part of the baseline and must cause no
        // restart.
        Files.writeString(logFile, "[2026-12-16 10:00:00] ERROR[1]: Autodestruct on dialog\n");
        standIn = new AmiStandInProcess(null);
        // Started only after the process is listening, so the application's first connection
        // attempt finds it.
        JMainApplication.getInstance().startProcess();
        started = System.currentTimeMillis();
    }

    @AfterAll
    public static void stop() throws Exception
    {
        standIn.close();
    }

    private static void call(String channel, String uniqueId) throws Exception
    {
        standIn.sendEvent("Event: Newchannel", "Channel: " + channel, "ChannelState: 0", "CallerIDNum: 100",
                "Context: from-internal", "Exten: 1133334444", "Uniqueid: " + uniqueId, "Linkedid: " + uniqueId);
    }

    @Test
    public void extensionWithTwoCallsAtOnceIsHungUp() throws Exception
    {
        call("PJSIP/100-1", "1700000001.1");
        // Three seconds with a single call up must send no hangup, so one call per extension is
        // allowed.
        AmiStandInProcess.sleep(3000);
        assertEquals(0, standIn.count("channel request hangup"));

        call("PJSIP/100-2", "1700000002.1");
        // Both calls come from caller 100, so the second call gets both channels hung up, not only
        // the newer one.
        standIn.awaitLine("command: channel request hangup PJSIP/100-1");
        standIn.awaitLine("command: channel request hangup PJSIP/100-2");
    }

    @Test
    public void autodestructLinesAddedToTheLogRestartTheCore() throws Exception
    {
        // The first scan, 2 seconds after the start, only takes the baseline.
        AmiStandInProcess.sleep(Math.max(0, started + 3000 - System.currentTimeMillis()));
        assertEquals(0, standIn.count("core restart now"));

        Files.writeString(logFile, "[2026-12-16 10:05:00] ERROR[1]: Autodestruct on dialog\n", StandardOpenOption.APPEND);
        // Runs a scan at once instead of waiting for the schedule. The appended line is new since
        // the baseline, so it triggers a restart.
        JAsteriskLogBusiness.getInstance().run();
        standIn.awaitLine("command: core restart now");

        // A second scan with no new line must not restart again, so the count stays at 1.
        JAsteriskLogBusiness.getInstance().run();
        AmiStandInProcess.sleep(500);
        assertEquals(1, standIn.count("command: core restart now"));
    }
}
