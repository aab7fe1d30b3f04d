/*
 * Receives connect-status and share-status codes for a device, plus notices that a share started
 * or stopped.
 */
package app.evlemex;

public interface DeviceListener {
    void onConnectStatus(ServerInfo serverInfo, int status);

    void onDeviceStatus(ServerInfo serverInfo, int status);

    void onShareStarted(MediaDevice mediaDevice);

    void onShareStopped(MediaDevice mediaDevice);
}
