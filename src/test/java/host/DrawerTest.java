package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTest {
    @Test
    public void withNotificationsAllowedTheDrawerShowsTheVersionAndTheExitIconClosesTheApp() throws Exception {
        // The permission is granted before launch, so the start neither asks nor opens settings,
        // and no back is needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        phone = new Session();
        phone.launch();
        String screen = run("show", "tap setting", "show");
        assertFalse(screen, screen.contains("NOTIFICATION_SETTINGS"));
        assertTrue(screen, screen.contains("drawer open") && screen.contains("[tv_app_version] \"Screen Share v1.0\""));
        // back closes the drawer. exit then ends the app as ExitTest.CLOSED lists.
        screen = run("back", "show", "tap exit");
        assertTrue(screen, screen.contains("drawer closed") && screen.contains(ExitTest.CLOSED));
    }
}
