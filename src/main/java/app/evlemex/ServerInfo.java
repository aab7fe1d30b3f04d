/*
 * Observable model of one device: address, name, model, version, password, type, connect status
 * and share status. Each setter stores the value and fires a fixed property-change id. applyInfo
 * fills fields from a discovered DeviceInfo, and copyFrom copies everything from another
 * ServerInfo. Setters are overridable, so MediaDevice's null handling and share logic run during
 * both fills.
 */
package app.evlemex;

import androidx.activity.ShareLog;
import androidx.databinding.BaseObservable;

import protocol.DeviceInfo;

public class ServerInfo extends BaseObservable {
    public int ipAddress;
    public String name;
    public String version;
    /**
     * Copied by copyFrom and read by MediaDevice to decide whether to fire id 19.
     */
    public boolean sharingFlag = false;
    public int connectStatus = 0;
    /**
     * 2 is also the value setConnectStatus forces for any connect status other than 1.
     */
    public int shareStatus = 2;
    public String password = "";
    public String wmbType = "";
    public String model = "mtc4000";
    public boolean needPassword = true;
    public String ipText = "";

    /**
     * Connect status, share status, password and type are left as they were; only discovery fields
     * change.
     */
    public final void applyInfo(DeviceInfo deviceInfo) {
        setName(deviceInfo.name);
        int ip = deviceInfo.ip;
        this.ipText = ShareLog.intToIp(ip);
        notifyPropertyChanged(11);
        this.ipAddress = ip;
        setModel(deviceInfo.model);
        setVersion(deviceInfo.version);
        this.needPassword = deviceInfo.needPassword;
    }

    /**
     * ipText is first derived from the IP and then replaced by the source's text, so the source's
     * text wins.
     */
    public final void copyFrom(ServerInfo serverInfo) {
        setName(serverInfo.name);
        int ip = serverInfo.ipAddress;
        this.ipText = ShareLog.intToIp(ip);
        notifyPropertyChanged(11);
        this.ipAddress = ip;
        this.ipText = serverInfo.ipText;
        notifyPropertyChanged(11);
        setModel(serverInfo.model);
        setVersion(serverInfo.version);
        this.needPassword = serverInfo.needPassword;
        // Connect status goes before share status because a value other than 1 forces share status
        // 2; the next line restores the source's value. For example, a source with connect 0 and
        // share 5 gives connect 0 and share 5.
        setConnectStatus(serverInfo.connectStatus);
        setShareStatus(serverInfo.shareStatus);
        setPassword(serverInfo.password);
        setWmbType(serverInfo.wmbType);
        this.sharingFlag = serverInfo.sharingFlag;
    }

    public final boolean isConnected() {
        return 1 == this.connectStatus;
    }

    /**
     * Share statuses 3 and 5 count as sharing; every other value does not.
     */
    public final boolean isSharing() {
        int status = this.shareStatus;
        return 5 == status || 3 == status;
    }

    /**
     * A value other than 1 resets share status to 2 even when the connect status is unchanged. Id
     * 2 fires only on a real change, so 0 set twice resets the share status twice but notifies
     * once.
     */
    public final void setConnectStatus(int status) {
        if (1 != status) {
            setShareStatus(2);
        }
        if (this.connectStatus != status) {
            this.connectStatus = status;
            notifyPropertyChanged(2);
        }
    }

    /**
     * Keeps the text form and the int form of the address in step.
     */
    public void setIpAddress(int ip) {
        this.ipText = ShareLog.intToIp(ip);
        notifyPropertyChanged(11);
        this.ipAddress = ip;
    }

    public void setModel(String model) {
        this.model = model;
        notifyPropertyChanged(1);
    }

    public void setName(String name) {
        this.name = name;
        notifyPropertyChanged(13);
    }

    public void setPassword(String password) {
        this.password = password;
        notifyPropertyChanged(14);
    }

    public void setShareStatus(int status) {
        this.shareStatus = status;
        notifyPropertyChanged(4);
    }

    public void setVersion(String version) {
        this.version = version;
        notifyPropertyChanged(20);
    }

    public void setWmbType(String wmbType) {
        this.wmbType = wmbType;
        notifyPropertyChanged(21);
    }

    /**
     * The IP is printed in hexadecimal.
     */
    @Override
    public final String toString() {
        return "Server name=" + this.name + ",cus=" + this.model + ",ver=" + this.version
                + ",ip=" + Integer.toHexString(this.ipAddress) + " wmbType=" + this.wmbType
                + " passWord=" + this.password + " connectStatus=" + this.connectStatus
                + " shareStatus=" + this.shareStatus;
    }
}
