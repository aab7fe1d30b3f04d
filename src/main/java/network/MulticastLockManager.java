package network;

import android.net.wifi.WifiManager;

/**
 * Holds the multicast lock taken while a search runs.
 */
public class MulticastLockManager {
    private static MulticastLockManager instance;
    public WifiManager.MulticastLock lock;

    /**
     * Synchronized, so two threads cannot each make an instance.
     */
    public static synchronized MulticastLockManager getInstance() {
        if (instance == null) {
            instance = new MulticastLockManager();
        }
        return instance;
    }

    public synchronized void release() {
        // Releasing a reference-counted lock that is not held throws, so isHeld is checked first.
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }
}
