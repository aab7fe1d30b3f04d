package app.evlemex;

/**
 * Per-device status callbacks; the int carries the new status code.
 */
public interface DeviceListener {
    void onConnectStatus(ServerInfo serverInfo, int i);

    void onDeviceStatus(ServerInfo serverInfo, int i);

    void onShareStarted(MediaDevice mediaDevice);

    void onShareStopped(MediaDevice mediaDevice);
}
