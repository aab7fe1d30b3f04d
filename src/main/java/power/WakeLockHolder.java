package power;

import android.os.PowerManager;

/**
 * The wake lock kept while connected.
 */
public class WakeLockHolder {
    /**
     * This is null until a lock is assigned.
     */
    public PowerManager.WakeLock lock;
}
