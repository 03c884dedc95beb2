/*
 * The constructor starts the process and blocks until it prints its listening line, so a test can
 * connect as soon as construction returns. A daemon thread copies every output line into a
 * thread-safe list, which count and awaitLine poll. sendEvent writes to the process's stdin, which
 * it relays as an AMI event. close kills the process and waits for it to end, which frees the port
 * for the next instance.
 */
package br.com.obroro.asteriskwatchdog;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs stubs/AmiStandIn.java as a process, on the AMI_PORT of the test JVM, and keeps what it prints.
 */
public class AmiStandInProcess implements AutoCloseable
{
    private final Process      process;
    private final Writer       events;
    private final List<String> lines = new CopyOnWriteArrayList<>();

    public AmiStandInProcess(String password) throws IOException
    {
        // Runs the source file directly with the test JVM's own java. The relative path is
        // resolved against the working directory, which must therefore be the project root.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AmiStandIn.java");
        // Merging stderr into the captured lines means a failed start shows up in the message of a
        // failing awaitLine.
        builder.redirectErrorStream(true);
        if (password != null)
        {
            // Null keeps the process's default password. Any other value makes the program's login
            // fail, which JAsteriskControllerTest relies on.
            builder.environment().put("AMI_PASSWORD", password);
        }
        process = builder.start();
        events = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);

        Thread reader = new Thread(() ->
        {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
            {
                for (String line; (line = in.readLine()) != null; )
                {
                    lines.add(line);
                }
            }
            catch (IOException ex)
            {
                // the process ended
            }
        });
        // Daemon, so a reader blocked on the stream never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        awaitLine("listening");
    }

    /** Counts the printed lines that hold every fragment. */
    public long count(String... fragments)
    {
        return lines.stream().filter(line -> Arrays.stream(fragments).allMatch(line::contains)).count();
    }

    /** Waits up to 15 seconds for a printed line that holds every fragment. */
    public void awaitLine(String... fragments)
    {
        // 150 rounds of 100 ms make the 15 seconds, and the loop stops at the first match.
        for (int i = 0; i < 150 && count(fragments) == 0; i++)
        {
            sleep(100);
        }
        if (count(fragments) == 0)
        {
            fail("the stand-in printed no line with " + Arrays.toString(fragments) + ": " + lines);
        }
    }

    /** Types one event into the stand-in, given as "Key: Value" lines. */
    public void sendEvent(String... headers) throws IOException
    {
        // The trailing blank line ends the message for the reader on the other side; without it
        // the event is never sent on.
        events.write(String.join("\n", headers) + "\n\n");
        events.flush();
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws InterruptedException
    {
        process.destroy();
        process.waitFor();
    }
}
