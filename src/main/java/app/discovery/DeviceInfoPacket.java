/*
 * Parses a device-info reply. Bytes 20 to 23 hold a name length, a version length, a password flag
 * and a customer length, and offset 24 holds an int. The three strings follow from offset 28.
 */
package app.discovery;

import androidx.activity.ShareLog;

public final class DeviceInfoPacket extends BasePacket
{
    public String cus;
    public String deviceName;
    public boolean hasPass;
    public int func;
    public String version;

    public DeviceInfoPacket(int hostIp)
    {
        super(hostIp);
    }

    @Override
    public final void parse(byte[] buf)
    {
        super.parse(buf);
        byte nameLen = buf[20];
        byte versionLen = buf[21];
        this.hasPass = buf[22] != 0;
        byte cusLen = buf[23];
        this.func = ShareLog.readInt(buf, 24);
        this.deviceName = new String(buf, 28, nameLen);
        // Each string starts where the previous one ends: with nameLen 5 and versionLen 3, version
        // starts at 33 and cus at 36.
        this.version = new String(buf, 28 + nameLen, versionLen);
        this.cus = new String(buf, 28 + nameLen + versionLen, cusLen);
    }

    @Override
    public final String toString()
    {
        return super.toString() + "deviceName=" + this.deviceName + ",version=" + this.version
            + ",cus=" + this.cus + ",hasPass=" + this.hasPass + ",func=" + this.func;
    }
}
