/*
 * Encodes a code 6 authentication request: the 20-byte header, then a length byte and the password
 * bytes in the platform default charset.
 */
package app.discovery;

public final class AuthRequestPacket extends BasePacket
{
    public String password;

    public AuthRequestPacket(String password, int hostIp) {
        super(hostIp);
        this.code = 6;
        this.password = password;
    }

    @Override
    public final int toBytes(byte[] buf)
    {
        byte[] strBytes = this.password.getBytes();
        int strLen = strBytes.length;
        // dataLen is set before the header is written so the header carries it; for "abcd" it is
        // 5, and 25 bytes are returned.
        this.dataLen = strLen + 1;
        super.toBytes(buf);
        buf[20] = (byte) strLen;
        System.arraycopy(strBytes, 0, buf, 21, strBytes.length);
        return this.dataLen + 20;
    }

    @Override
    public final String toString()
    {
        return super.toString() + "password=" + this.password;
    }
}
