/*
 * A ServerInfo that subscribes to dispatched device and status events so it mirrors the current
 * device for data binding. Status events are kept only when their IP matches. Device events are
 * applied whatever device they name. Its setters replace null strings with empty ones, and its
 * share-status setter also keeps the fullShare and active flags in step.
 */
package app.evlemex;

import evlemex.session.StatusListener;

public final class MediaDevice extends ServerInfo implements DeviceListener, StatusListener {
    /**
     * Forced back to false whenever the share status leaves the sharing values 3 and 5.
     */
    public boolean fullShare = false;
    /**
     * Mirrors isSharing; its change fires property id 12.
     */
    public boolean active = false;

    /**
     * Name and version start as empty strings, so bound views never read null for them.
     */
    public MediaDevice() {
        setName("");
        setVersion("");
    }

    /**
     * Each status callback is ignored unless its IP equals this device's ipAddress.
     */
    @Override // evlemex.session.StatusListener
    public final void onHostName(String name, int ip) {
        if (this.ipAddress == ip) {
            setName(name);
        }
    }

    @Override // evlemex.session.StatusListener
    public final void onVersion(String version, int ip) {
        if (this.ipAddress == ip) {
            setVersion(version);
        }
    }

    @Override // evlemex.session.StatusListener
    public final void onWmbType(String wmbType, int ip) {
        if (this.ipAddress == ip) {
            setWmbType(wmbType);
        }
    }

    /**
     * The ServerInfo argument is not checked, so every dispatched connect status becomes this
     * device's own.
     */
    @Override // app.evlemex.DeviceListener
    public final void onConnectStatus(ServerInfo serverInfo, int status) {
        setConnectStatus(status);
    }

    @Override // app.evlemex.DeviceListener
    public final void onDeviceStatus(ServerInfo serverInfo, int status) {
        setShareStatus(status);
    }

    /**
     * Copies the share status from the event's device; when that device is this object, the value
     * stays the same but notifications still fire.
     */
    @Override // app.evlemex.DeviceListener
    public final void onShareStarted(MediaDevice mediaDevice) {
        setShareStatus(mediaDevice.shareStatus);
    }

    @Override // app.evlemex.DeviceListener
    public final void onShareStopped(MediaDevice mediaDevice) {
        setShareStatus(mediaDevice.shareStatus);
    }

    @Override // evlemex.session.StatusListener
    public final void onStatus(int ip, boolean fullShare) {
        if (this.ipAddress == ip) {
            setFullShare(fullShare);
        }
    }

    /**
     * Notifies only on a real change; an unchanged value fires nothing.
     */
    public final void setFullShare(boolean fullShare) {
        if (this.fullShare != fullShare) {
            this.fullShare = fullShare;
            notifyPropertyChanged(8);
        }
    }

    /**
     * Each overriding setter maps null to an empty string before storing; this also covers values
     * copied in by copyFrom and applyInfo.
     */
    @Override // app.evlemex.ServerInfo
    public final void setModel(String model) {
        if (model == null) {
            model = "";
        }
        super.setModel(model);
    }

    @Override // app.evlemex.ServerInfo
    public final void setName(String name) {
        if (name == null) {
            name = "";
        }
        super.setName(name);
    }

    @Override // app.evlemex.ServerInfo
    public final void setPassword(String password) {
        if (password == null) {
            password = "";
        }
        super.setPassword(password);
    }

    /**
     * For example, status 5 makes active true, firing id 12 if it changed and then id 19. Status 6
     * then clears fullShare and active, and fires id 19 only if sharingFlag is set.
     */
    @Override // app.evlemex.ServerInfo
    public final void setShareStatus(int status) {
        super.setShareStatus(status);
        boolean isSharing = isSharing();
        if (!isSharing) {
            setFullShare(false);
        }
        if (this.active != isSharing) {
            this.active = isSharing;
            notifyPropertyChanged(12);
        }
        // Id 19 fires on every call while active or sharingFlag is true, even when nothing
        // changed.
        if (this.active || this.sharingFlag) {
            notifyPropertyChanged(19);
        }
    }

    @Override // app.evlemex.ServerInfo
    public final void setVersion(String version) {
        if (version == null) {
            version = "";
        }
        super.setVersion(version);
    }

    @Override // app.evlemex.ServerInfo
    public final void setWmbType(String wmbType) {
        if (wmbType == null) {
            wmbType = "";
        }
        super.setWmbType(wmbType);
    }
}
