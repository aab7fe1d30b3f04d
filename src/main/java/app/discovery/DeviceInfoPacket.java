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
        boolean hasPass = buf[22] != 0;
        this.hasPass = hasPass;
        byte cusLen = buf[23];
        this.func = ShareLog.readInt(buf, 24);
        this.deviceName = new String(buf, 28, nameLen);
        this.version = new String(buf, 28 + nameLen, versionLen);
        this.cus = new String(buf, 28 + nameLen + versionLen, cusLen);
    }

    @Override
    public final String toString()
    {
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append(super.toString()).append("deviceName=");
        localStringBuilder.append(this.deviceName);
        localStringBuilder.append(",version=");
        localStringBuilder.append(this.version);
        localStringBuilder.append(",cus=");
        localStringBuilder.append(this.cus);
        localStringBuilder.append(",hasPass=");
        localStringBuilder.append(this.hasPass);
        localStringBuilder.append(",func=");
        localStringBuilder.append(this.func);
        return localStringBuilder.toString();
    }
}
