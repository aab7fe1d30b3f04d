package protocol;

import androidx.activity.ShareLog;

/**
 * One receiver found by a search; ip is the answer's source address.
 */
public class DeviceInfo {
    /**
     * The first octet sits in the low byte, as ShareLog.intToIp expects.
     */
    public int ip;
    public String name;
    public String model;
    public String version;
    public boolean needPassword;

    @Override
    public String toString() {
        return "DeviceInfo name=" + name + ",ip=" + ShareLog.intToIp(ip) + ",cus=" + model
                + ",ver=" + version + ",hasPass=" + needPassword;
    }
}
