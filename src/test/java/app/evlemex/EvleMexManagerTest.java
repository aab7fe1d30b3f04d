package app.evlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Share requests made before the media service is bound. */
@RunWith(RobolectricTestRunner.class)
public class EvleMexManagerTest {
    @Test
    public void beforeBindingShareAsksForCaptureAndStaysPendingAndFullShareOnlySetsTheFlag() {
        EvleMexManager manager = new EvleMexManager();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] denied = {false};
        ShareCallback callback = new ShareCallback() {
            @Override public void onShareDenied() {
                denied[0] = true;
            }

            @Override public void onShareGranted() {
            }
        };
        // Unbound, startShare returns false without denying, and remembers both the request and
        // its full-share flag.
        assertFalse(manager.startShare(activity, true, callback));
        assertFalse(denied[0]);
        assertTrue(manager.pendingShare && manager.pendingFullShare);
        // The capture request goes out with request code 1000.
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Before binding, setFullShare only records the flag on shareDevice.
        manager.setFullShare(true);
        assertTrue(manager.shareDevice.fullShare);
    }
}
