/*
 * Stand-in for the Asterisk Manager Interface (AMI), for running and testing the watchdog where no
 * Asterisk is installed. It is not Asterisk: it only logs a client in (MD5 challenge), answers the
 * actions the watchdog sends and prints each one on stdout, a line each; it sends the events typed on
 * stdin (Key: Value lines, a blank line ends one) to every logged-in connection, and answers
 * "channel request hangup X" with the Hangup event for X, carrying the Uniqueid and Linkedid of X's
 * Newchannel.
 *
 * Run: java stubs/AmiStandIn.java    (reads AMI_PORT, AMI_USERNAME and AMI_PASSWORD like the program)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AmiStandIn
{
    private static final Set<Client>          loggedIn = ConcurrentHashMap.newKeySet();
    /** Channel name to the Uniqueid and Linkedid its Newchannel event carried. */
    private static final Map<String, String[]> channels = new ConcurrentHashMap<>();

    private static String username = env("AMI_USERNAME", "admin");
    private static String password = env("AMI_PASSWORD", "AMI_PASSWORD_PLACEHOLDER");

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(env("AMI_PORT", "5038"));
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        System.out.println("AMI stand-in listening on 127.0.0.1:" + port);

        Thread events = new Thread(AmiStandIn::readEvents);
        events.setDaemon(true);
        events.start();

        while (true)
        {
            Socket socket = server.accept();
            new Thread(() -> new Client(socket).serve()).start();
        }
    }

    private static String env(String name, String fallback)
    {
        return System.getenv(name) != null ? System.getenv(name) : fallback;
    }

    /** Reads one message: Key: Value lines up to a blank line, keys lower-cased. Null at the end. */
    private static Map<String, String> readMessage(BufferedReader in) throws IOException
    {
        Map<String, String> message = new LinkedHashMap<>();
        String line;
        while ((line = in.readLine()) != null)
        {
            if (line.isBlank())
            {
                if (!message.isEmpty())
                {
                    return message;
                }
                continue;
            }
            int colon = line.indexOf(':');
            if (colon > 0)
            {
                message.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return message.isEmpty() ? null : message;
    }

    private static void readEvents()
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            Map<String, String> event;
            while ((event = readMessage(in)) != null)
            {
                if ("newchannel".equalsIgnoreCase(event.get("event")) && event.get("channel") != null)
                {
                    channels.put(event.get("channel"), new String[] {event.get("uniqueid"), event.get("linkedid")});
                }
                StringBuilder text = new StringBuilder();
                event.forEach((key, value) -> text.append(key).append(": ").append(value).append("\r\n"));
                broadcast(text.toString());
            }
        }
        catch (IOException ex)
        {
            System.out.println("stdin: " + ex.getMessage());
        }
    }

    private static void broadcast(String event)
    {
        for (Client client : loggedIn)
        {
            client.send(event);
        }
    }

    private static class Client
    {
        private final Socket socket;
        private OutputStream out;
        private String       challenge = null;

        Client(Socket socket)
        {
            this.socket = socket;
        }

        synchronized void send(String message)
        {
            try
            {
                out.write((message + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            catch (IOException ex)
            {
                loggedIn.remove(this);
            }
        }

        void serve()
        {
            try (Socket s = socket)
            {
                out = s.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                send("Asterisk Call Manager/7.0.3");

                Map<String, String> action;
                while ((action = readMessage(in)) != null && answer(action))
                {
                }
            }
            catch (Exception ex)
            {
                System.out.println("connection: " + ex.getMessage());
            }
            loggedIn.remove(this);
        }

        /** Answers one action; false when the connection is to be closed. */
        private boolean answer(Map<String, String> action) throws Exception
        {
            String id = action.remove("actionid");
            StringBuilder line = new StringBuilder();
            action.forEach((key, value) -> line.append(line.length() > 0 ? ", " : "").append(key).append(": ").append(value));
            System.out.println(line);

            String reply = "ActionID: " + id + "\r\n";
            String name = String.valueOf(action.get("action")).toLowerCase();
            // This stub answers every action whether or not the connection has logged in. Asterisk
            // answers actions other than Login, Challenge and Logoff with an error until login
            // succeeds.
            switch (name)
            {
                case "challenge":
                    challenge = String.valueOf(100000000 + new Random().nextInt(900000000));
                    send("Response: Success\r\n" + reply + "Challenge: " + challenge + "\r\n");
                    return true;
                case "login":
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    String key = HexFormat.of().formatHex(md5.digest((challenge + password).getBytes(StandardCharsets.UTF_8)));
                    if (username.equals(action.get("username")) && key.equalsIgnoreCase(action.get("key")))
                    {
                        send("Response: Success\r\n" + reply + "Message: Authentication accepted\r\n");
                        loggedIn.add(this);
                        return true;
                    }
                    send("Response: Error\r\n" + reply + "Message: Authentication failed\r\n");
                    return false;
                case "coresettings":
                    send("Response: Success\r\n" + reply + "AMIversion: 7.0.3\r\nAsteriskVersion: 18.0.0\r\n");
                    return true;
                case "logoff":
                    send("Response: Goodbye\r\n" + reply + "Message: Thanks for all the fish.\r\n");
                    return false;
                case "command":
                    // The command is not run here and the output is always empty, where Asterisk
                    // returns the command's CLI output. Only channel request hangup has an effect,
                    // by sending a Hangup event.
                    send("Response: Success\r\n" + reply + "Message: Command output follows\r\nOutput: \r\n");
                    String command = String.valueOf(action.get("command"));
                    if (command.startsWith("channel request hangup "))
                    {
                        String channel = command.substring("channel request hangup ".length()).trim();
                        String[] ids = channels.remove(channel);
                        if (ids != null)
                        {
                            broadcast("Event: Hangup\r\nChannel: " + channel + "\r\nUniqueid: " + ids[0] + "\r\nLinkedid: " + ids[1] + "\r\nCause: 16\r\nCause-txt: Normal Clearing\r\n");
                        }
                    }
                    return true;
                default:
                    // Any other action, known or not, gets a bare Success. Asterisk answers an
                    // unknown action with an error and known ones with their own fields or event
                    // lists.
                    send("Response: Success\r\n" + reply);
                    return true;
            }
        }
    }
}
