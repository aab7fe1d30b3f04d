// Host stand-in: the screen-capture callback rule holds from target SDK 34 on, as on Android (Robolectric enables it for all).
package host;

import android.compat.Compatibility;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

@Implements(value = Compatibility.class, isInAndroidSdk = false)
public class HostCompatibility extends ShadowCompatibility {
    /** MediaProjection's MEDIA_PROJECTION_REQUIRES_CALLBACK change, enabled since Android 14. */
    private static final long REQUIRES_CALLBACK = 269849258L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        if (changeId == REQUIRES_CALLBACK) {
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 34;
        }
        return ShadowCompatibility.isChangeEnabled(changeId);
    }
}
