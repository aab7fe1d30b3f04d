package power;

import android.net.wifi.WifiManager;

/**
 * The high-performance Wi-Fi lock kept while connected.
 */
public class WifiLockHolder {
    /**
     * This is null until a lock is assigned.
     */
    public WifiManager.WifiLock lock;
}
