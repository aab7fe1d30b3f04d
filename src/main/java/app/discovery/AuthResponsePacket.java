package app.discovery;

public final class AuthResponsePacket extends BasePacket
{
    public boolean success;

    public AuthResponsePacket(int hostIp) {
        super(hostIp);
    }

    @Override
    public final void parse(byte[] buf)
    {
        super.parse(buf);
        if (buf[20] == 1) {
            this.success = true;
        }  else {
            this.success = false;
        }
    }

    @Override
    public final String toString()
    {
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append(super.toString()).append("success=");
        localStringBuilder.append(this.success);
        return localStringBuilder.toString();
    }
}
