package app.evlemex;

/**
 * Reports whether a requested share could proceed.
 */
public interface ShareCallback {
    void onShareDenied();

    void onShareGranted();
}
