package host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import receiver.Receiver;

/** Starts the app through the host {@link Session}, as the README's start does, against receiver boxes played in-process. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h720dp-xhdpi", shadows = {HostCodec.class, HostAudioPolicy.class, HostCompatibility.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected final Receiver receiver = new Receiver();
    protected Session phone;

    @Before
    public void pointSearchAtLoopback() {
        // Search traffic goes to loopback, where the in-process boxes listen.
        System.setProperty("evlemex.multicast", "127.0.0.1");
        receiver.echo = false;
    }

    /** Starts the boxes added so far, then the app; the notification question it asks at start is denied. */
    protected void startApp() throws Exception {
        // Boxes added after this point are not started, so tests add them first.
        receiver.start();
        phone = new Session();
        phone.launch();
        // This back denies the notification question.
        phone.run("back");
    }

    /** Runs the lines one by one and returns all that the session printed. */
    protected String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(phone.run(line));
        }
        return out.toString();
    }

    /** A state of the app or the boxes that a test waits for. */
    protected interface Check {
        boolean holds() throws Exception;
    }

    /** Lets the app run 200 ms at a time until the condition holds, for up to the given time; false if it never did. */
    protected boolean within(long ms, Check condition) throws Exception {
        // The deadline is wall-clock time. Each round runs the app for 200 ms before checking, so
        // even a condition that already holds costs one round.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            run("wait 200");
            if (condition.holds()) {
                return true;
            }
        }
        return false;
    }

    /** Shows the screen every 200 ms until it matches the pattern (a regex over the whole screen, dot matching lines too), up to 10 s. */
    protected String until(String pattern) throws Exception {
        // A one-element array lets the lambda keep the last screen for the failure message.
        String[] screen = {""};
        // matches() must cover the whole screen, which is why patterns begin and end with .*.
        if (!within(10000, () -> (screen[0] = run("show")).matches("(?s)" + pattern))) {
            throw new AssertionError("the screen never matched " + pattern + ":\n" + screen[0]);
        }
        return screen[0];
    }

    @After
    public void stopBoxes() {
        receiver.stop();
        // the next test is a new start of the app: its application makes a new manager singleton
        app.evlemex.EvleMexManager.instance = null;
    }
}
