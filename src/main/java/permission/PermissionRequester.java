package permission;

import android.app.Activity;

/**
 * Asks for runtime permissions; the answer arrives in the activity's onRequestPermissionsResult.
 */
public final class PermissionRequester {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The answer comes back with the same requestCode.
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Calls that exist from API 23.
     */
    public static final class Api23 {
        public static boolean shouldShowRationale(Activity activity, String permission) {
            // True after one denial, as long as the user has not asked not to be asked again.
            return activity.shouldShowRequestPermissionRationale(permission);
        }
    }
}
