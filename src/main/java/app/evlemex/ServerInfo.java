package app.evlemex;

import androidx.activity.ShareLog;
import androidx.databinding.BaseObservable;

import protocol.DeviceInfo;

/**
 * Observable device record; each setter raises its own binding property id.
 */
public class ServerInfo extends BaseObservable {
    public int ipAddress;
    public String name;
    public String version;
    public boolean sharingFlag = false;
    public int connectStatus = 0;
    /**
     * Share status starts at 2, the value used elsewhere for not sharing.
     */
    public int shareStatus = 2;
    public String password = "";
    public String wmbType = "";
    public String model = "mtc4000";
    public boolean needPassword = true;
    public String ipText = "";

    public final void applyInfo(DeviceInfo deviceInfo) {
        setName(deviceInfo.name);
        int i = deviceInfo.ip;
        // ipText is derived from the int ip before ipAddress is assigned.
        this.ipText = ShareLog.intToIp(i);
        notifyPropertyChanged(11);
        this.ipAddress = i;
        setModel(deviceInfo.model);
        setVersion(deviceInfo.version);
        this.needPassword = deviceInfo.needPassword;
    }

    public final void copyFrom(ServerInfo serverInfo) {
        setName(serverInfo.name);
        int i = serverInfo.ipAddress;
        this.ipText = ShareLog.intToIp(i);
        notifyPropertyChanged(11);
        this.ipAddress = i;
        // ipText is overwritten with the source's text after being derived from the ip, so the
        // copied text wins.
        this.ipText = serverInfo.ipText;
        notifyPropertyChanged(11);
        setModel(serverInfo.model);
        setVersion(serverInfo.version);
        this.needPassword = serverInfo.needPassword;
        // Connect status is set before share status; a non-1 connect status resets share to 2, and
        // the copied share status then overrides that.
        setConnectStatus(serverInfo.connectStatus);
        setShareStatus(serverInfo.shareStatus);
        setPassword(serverInfo.password);
        setWmbType(serverInfo.wmbType);
        this.sharingFlag = serverInfo.sharingFlag;
    }

    public final boolean isConnected() {
        int i = this.connectStatus;
        return 1 == i;
    }

    public final boolean isSharing() {
        int i = this.shareStatus;
        // Statuses 5 and 3 both count as sharing.
        return 5 == i || 3 == i;
    }

    public final void setConnectStatus(int i) {
        // Any status other than connected forces share status back to 2 even when the connect
        // status does not change.
        if (1 != i) {
            setShareStatus(2);
        }
        if (this.connectStatus != i) {
            this.connectStatus = i;
            notifyPropertyChanged(2);
        }
    }

    public void setIpAddress(int i) {
        this.ipText = ShareLog.intToIp(i);
        notifyPropertyChanged(11);
        this.ipAddress = i;
    }

    public void setModel(String str) {
        this.model = str;
        notifyPropertyChanged(1);
    }

    public void setName(String str) {
        this.name = str;
        notifyPropertyChanged(13);
    }

    public void setPassword(String str) {
        this.password = str;
        notifyPropertyChanged(14);
    }

    public void setShareStatus(int i) {
        this.shareStatus = i;
        notifyPropertyChanged(4);
    }

    public void setVersion(String str) {
        this.version = str;
        notifyPropertyChanged(20);
    }

    public void setWmbType(String str) {
        this.wmbType = str;
        notifyPropertyChanged(21);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Server name=");
        sb.append(this.name);
        sb.append(",cus=");
        sb.append(this.model);
        sb.append(",ver=");
        sb.append(this.version);
        sb.append(",ip=");
        sb.append(Integer.toHexString(this.ipAddress));
        sb.append(" wmbType=");
        sb.append(this.wmbType);
        sb.append(" passWord=");
        sb.append(this.password);
        sb.append(" connectStatus=");
        sb.append(this.connectStatus);
        sb.append(" shareStatus=");
        sb.append(this.shareStatus);
        return sb.toString();
    }
}
