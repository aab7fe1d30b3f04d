package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ExitTest extends AppTest {
    /**
     * The order is checked too: the service is destroyed first, then the screen, then the process.
     */
    static final String CLOSED = "service com.core.framework.remote.MediaService destroyed\n"
            + "screen SearchActivity closed\nthe app has no screen left\nthe app killed its process";

    @Test
    public void firstStartAsksForNotificationsAndBackOnTheListClosesTheApp() throws Exception {
        phone = new Session();
        phone.launch();
        // The first back answers the notification question, and the second closes the list and the
        // app.
        String screen = run("show", "back", "back");
        assertTrue(screen, screen.contains("system screen: asks: permission android.permission.POST_NOTIFICATIONS"));
        assertTrue(screen, screen.contains(CLOSED));
    }

    @Test
    public void onceTheQuestionWasRefusedTheStartOpensTheNotificationSettings() throws Exception {
        // A set rationale flag means the question was refused before, so the start opens the
        // settings instead of asking.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        phone = new Session();
        phone.launch();
        String screen = run("show");
        assertTrue(screen, screen.contains("system screen: opened android.settings.APP_NOTIFICATION_SETTINGS"));
    }
}
