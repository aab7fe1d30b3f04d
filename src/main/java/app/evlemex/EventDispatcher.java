/*
 * Passes each listener callback on to every listener in one of three lists. StatusListener events
 * go to mediaListeners, DeviceListener events go to deviceListeners, and ConnectionListener events
 * go to connectionListeners. Each delivery holds the lock of the list it walks, so another thread
 * adding a listener waits until the delivery ends. Listeners are called in insertion order on the
 * caller's thread. The lists are public: deviceListeners has an add helper here, while
 * EvleMexManager adds to mediaListeners directly using the same remove-then-add pattern.
 */
package app.evlemex;

import java.util.ArrayList;
import java.util.Iterator;

import evlemex.session.StatusListener;

public final class EventDispatcher implements StatusListener, DeviceListener, ConnectionListener {
    /**
     * Written under its own monitor by addDeviceListener; every DeviceListener method walks it
     * under that same monitor.
     */
    public ArrayList<DeviceListener> deviceListeners = new ArrayList<>();
    /**
     * Target of the five ConnectionListener callbacks; no add helper appears here, so callers lock
     * the list themselves before changing it.
     */
    public ArrayList<ConnectionListener> connectionListeners = new ArrayList<>();
    /**
     * Target of the four StatusListener callbacks (host name, version, type, status), each
     * carrying the IP it concerns.
     */
    public ArrayList<StatusListener> mediaListeners = new ArrayList<>();

    /**
     * Remove-then-add keeps a listener in the list once and moves a re-added listener to the end.
     * For example, adding A, B and then A again leaves the order B, A.
     */
    public final void addDeviceListener(DeviceListener deviceListener) {
        synchronized (this.deviceListeners) {
            this.deviceListeners.remove(deviceListener);
            this.deviceListeners.add(deviceListener);
        }
    }

    /**
     * Delivery is synchronous, so a slow listener delays every later listener and the caller. A
     * callback that changes this same list on the same thread disturbs the iteration in progress,
     * because the lock is reentrant.
     */
    @Override // evlemex.session.StatusListener
    public final void onHostName(String name, int ip) {
        synchronized (this.mediaListeners) {
            Iterator<StatusListener> it = this.mediaListeners.iterator();
            while (it.hasNext()) {
                it.next().onHostName(name, ip);
            }
        }
    }

    @Override // evlemex.session.StatusListener
    public final void onVersion(String version, int ip) {
        synchronized (this.mediaListeners) {
            Iterator<StatusListener> it = this.mediaListeners.iterator();
            while (it.hasNext()) {
                it.next().onVersion(version, ip);
            }
        }
    }

    @Override // evlemex.session.StatusListener
    public final void onWmbType(String wmbType, int ip) {
        synchronized (this.mediaListeners) {
            Iterator<StatusListener> it = this.mediaListeners.iterator();
            while (it.hasNext()) {
                it.next().onWmbType(wmbType, ip);
            }
        }
    }

    /**
     * The status int is passed through unchanged; MediaDevice listeners store it as their connect
     * status whatever the ServerInfo argument is.
     */
    @Override // app.evlemex.DeviceListener
    public final void onConnectStatus(ServerInfo serverInfo, int status) {
        synchronized (this.deviceListeners) {
            Iterator<DeviceListener> it = this.deviceListeners.iterator();
            while (it.hasNext()) {
                it.next().onConnectStatus(serverInfo, status);
            }
        }
    }

    @Override // app.evlemex.ConnectionListener
    public final void onDeviceAdded(ServerInfo serverInfo) {
        synchronized (this.connectionListeners) {
            Iterator<ConnectionListener> it = this.connectionListeners.iterator();
            while (it.hasNext()) {
                it.next().onDeviceAdded(serverInfo);
            }
        }
    }

    /**
     * Unlike the other callbacks, this one also holds the dispatcher's own monitor for the whole
     * delivery before taking the list lock.
     */
    @Override // app.evlemex.ConnectionListener
    public final synchronized void onDeviceConnected(ServerInfo serverInfo) {
        synchronized (this.connectionListeners) {
            Iterator<ConnectionListener> it = this.connectionListeners.iterator();
            while (it.hasNext()) {
                it.next().onDeviceConnected(serverInfo);
            }
        }
    }

    @Override // app.evlemex.ConnectionListener
    public final void onDeviceDisconnected(ServerInfo serverInfo) {
        synchronized (this.connectionListeners) {
            Iterator<ConnectionListener> it = this.connectionListeners.iterator();
            while (it.hasNext()) {
                it.next().onDeviceDisconnected(serverInfo);
            }
        }
    }

    @Override // app.evlemex.DeviceListener
    public final void onDeviceStatus(ServerInfo serverInfo, int status) {
        synchronized (this.deviceListeners) {
            Iterator<DeviceListener> it = this.deviceListeners.iterator();
            while (it.hasNext()) {
                it.next().onDeviceStatus(serverInfo, status);
            }
        }
    }

    @Override // app.evlemex.ConnectionListener
    public final void onMediaStateChanged(MediaDevice mediaDevice) {
        synchronized (this.connectionListeners) {
            Iterator<ConnectionListener> it = this.connectionListeners.iterator();
            while (it.hasNext()) {
                it.next().onMediaStateChanged(mediaDevice);
            }
        }
    }

    /**
     * fullShare is passed on as given; each MediaDevice applies it only when the IP matches its
     * own.
     */
    @Override // evlemex.session.StatusListener
    public final void onStatus(int ip, boolean fullShare) {
        synchronized (this.mediaListeners) {
            Iterator<StatusListener> it = this.mediaListeners.iterator();
            while (it.hasNext()) {
                it.next().onStatus(ip, fullShare);
            }
        }
    }

    /**
     * Sent by EvleMexManager when the service binding drops, before it tries to rebind.
     */
    @Override // app.evlemex.ConnectionListener
    public final void onStateReset() {
        synchronized (this.connectionListeners) {
            Iterator<ConnectionListener> it = this.connectionListeners.iterator();
            while (it.hasNext()) {
                it.next().onStateReset();
            }
        }
    }

    @Override // app.evlemex.DeviceListener
    public final void onShareStarted(MediaDevice mediaDevice) {
        synchronized (this.deviceListeners) {
            Iterator<DeviceListener> it = this.deviceListeners.iterator();
            while (it.hasNext()) {
                it.next().onShareStarted(mediaDevice);
            }
        }
    }

    @Override // app.evlemex.DeviceListener
    public final void onShareStopped(MediaDevice mediaDevice) {
        synchronized (this.deviceListeners) {
            Iterator<DeviceListener> it = this.deviceListeners.iterator();
            while (it.hasNext()) {
                it.next().onShareStopped(mediaDevice);
            }
        }
    }
}
