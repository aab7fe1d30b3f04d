/*
 * Receives device-list and connection events: device added, connected or disconnected, media state
 * changed, and a full state reset.
 */
package app.evlemex;

public interface ConnectionListener {
    void onDeviceAdded(ServerInfo serverInfo);

    void onDeviceConnected(ServerInfo serverInfo);

    void onDeviceDisconnected(ServerInfo serverInfo);

    void onMediaStateChanged(MediaDevice mediaDevice);

    void onStateReset();
}
