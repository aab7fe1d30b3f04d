/*
 * Callbacks that return whether to go ahead with connecting to a server or sharing to a media
 * device.
 */
package app.evlemex;

public interface ConnectCallback {
    boolean confirmConnect(ServerInfo serverInfo);

    boolean confirmShare(MediaDevice mediaDevice);
}
