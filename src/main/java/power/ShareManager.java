package power;

/**
 * Holds the wake and Wi-Fi locks kept while connected; the session uses it as their monitor.
 */
public class ShareManager {
    private static ShareManager instance;
    public final WakeLockHolder wakeLockHolder = new WakeLockHolder();
    public final WifiLockHolder wifiLockHolder = new WifiLockHolder();

    /**
     * Lazily made; the two lock holders never change for the instance's life.
     */
    public static synchronized ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }
}
