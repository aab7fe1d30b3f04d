// Host stand-in: the start program that runs the app under Robolectric as Android would (see Session).
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Sets what the served host needs, then runs the one {@link Session} inside Robolectric. The session
 * plays the command files named as arguments, then reads commands from standard input until "quit"
 * or the end of input.
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The app's search sends to this group; on this machine it is pointed at loopback.
        if (System.getProperty("evlemex.multicast") == null) {
            System.setProperty("evlemex.multicast", "127.0.0.1");
        }
        // Lines are read from the start, so none typed or piped in early is lost; the session
        // (in Robolectric's class loader) finds the queue among the system properties.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        System.getProperties().put("host.lines", lines);
        // A file named on the command line is played first, as if typed.
        for (String file : args) {
            try {
                lines.addAll(Files.readAllLines(Paths.get(file)));
            } catch (IOException e) {
                System.err.println("cannot read " + file + ": " + e);
            }
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                // the end of input ends the session
            }
            lines.add("quit");
        }, "host-input");
        reader.setDaemon(true);
        reader.start();
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The app's own threads (search, sockets) would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
