package app.evlemex;

import evlemex.session.StatusListener;

/**
 * The device currently used for sharing; status callbacks update it only when their int matches
 * its ipAddress.
 */
public final class MediaDevice extends ServerInfo implements DeviceListener, StatusListener {
    public boolean fullShare = false;
    public boolean active = false;

    public MediaDevice() {
        // Starts with empty strings so bound views never see null name or version.
        setName("");
        setVersion("");
    }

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

    @Override // app.evlemex.DeviceListener
    public final void onConnectStatus(ServerInfo serverInfo, int i) {
        setConnectStatus(i);
    }

    @Override // app.evlemex.DeviceListener
    public final void onDeviceStatus(ServerInfo serverInfo, int i) {
        setShareStatus(i);
    }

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

    public final void setFullShare(boolean z) {
        // Notifies only on a real change to avoid redundant binding updates.
        if (this.fullShare != z) {
            this.fullShare = z;
            notifyPropertyChanged(8);
        }
    }

    @Override // app.evlemex.ServerInfo
    public final void setModel(String str) {
        if (str == null) {
            str = "";
        }
        super.setModel(str);
    }

    @Override // app.evlemex.ServerInfo
    public final void setName(String str) {
        if (str == null) {
            str = "";
        }
        super.setName(str);
    }

    @Override // app.evlemex.ServerInfo
    public final void setPassword(String str) {
        if (str == null) {
            str = "";
        }
        super.setPassword(str);
    }

    @Override // app.evlemex.ServerInfo
    public final void setShareStatus(int i) {
        // Leaving a sharing state always clears fullShare; active tracks isSharing and notifies
        // only when it flips.
        super.setShareStatus(i);
        boolean isSharing = isSharing();
        if (!isSharing) {
            setFullShare(false);
        }
        if (this.active != isSharing) {
            this.active = isSharing;
            notifyPropertyChanged(12);
        }
        // Property 19 is re-notified on every status set while active or sharingFlag is on, even
        // without a change.
        if (this.active || this.sharingFlag) {
            notifyPropertyChanged(19);
        }
    }

    @Override // app.evlemex.ServerInfo
    public final void setVersion(String str) {
        if (str == null) {
            str = "";
        }
        super.setVersion(str);
    }

    @Override // app.evlemex.ServerInfo
    public final void setWmbType(String str) {
        if (str == null) {
            str = "";
        }
        super.setWmbType(str);
    }
}
