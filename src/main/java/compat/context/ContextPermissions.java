package compat.context;

import android.content.Context;
import android.os.Process;

/**
 * The one runtime-permission check of the app.
 */
public final class ContextPermissions {
    /**
     * Returns 0 (PackageManager.PERMISSION_GRANTED) when this process holds the permission, else
     * -1 (PERMISSION_DENIED).
     */
    public static int checkPermission(Context context, String permission) {
        // This checks this process's own pid and uid, not those of an IPC caller.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
