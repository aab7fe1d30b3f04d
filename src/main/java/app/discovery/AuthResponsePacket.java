/*
 * Parses an authentication reply: the shared 20-byte header, then byte 20, where only the value 1
 * means success.
 */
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
        return super.toString() + "success=" + this.success;
    }
}
