package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest extends AppTest {
    static final String CLOSED = "service com.core.framework.remote.MediaService destroyed\n"
            + "screen SearchActivity closed\nthe app has no screen left\nthe app killed its process";

    @Test
    public void firstStartOpensTheNotificationSettingsAndBackOnTheListClosesTheApp() throws Exception {
        phone = new Session();
        phone.launch();
        String screen = run("show", "back", "back");
        assertTrue(screen, screen.contains("system screen: opened android.settings.APP_NOTIFICATION_SETTINGS"));
        assertTrue(screen, screen.contains(CLOSED));
    }
}
