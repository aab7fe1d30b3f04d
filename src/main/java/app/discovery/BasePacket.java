/*
 * Holds the 20-byte header that every discovery and auth packet starts with, and copies it to and
 * from a byte array with ShareLog's int and short helpers. Subclasses set code and dataLen, call
 * parse or toBytes here for the header, then read or write their payload from offset 20.
 */
package app.discovery;

import androidx.activity.ShareLog;

public class BasePacket
{
    public int head;
    public short code;
    public short hostType;
    public int hostIp;
    public int res2;
    public int dataLen;

    public BasePacket(int ip)
    {
        this.head = 0x544D5731;
        this.hostType = 18;
        this.hostIp = ip;
        this.res2 = 0;
    }
    
    public void parse(byte[] buf)
    {
        // Layout: head at 0, code at 4, hostType at 6, hostIp at 8, res2 at 12, dataLen at 16.
        this.head = ShareLog.readInt(buf, 0);
        this.code = ShareLog.readShort(buf, 4);
        this.hostType = ShareLog.readShort(buf, 6);
        this.hostIp = ShareLog.readInt(buf, 8);
        this.res2 = ShareLog.readInt(buf, 12);
        this.dataLen = ShareLog.readInt(buf, 16);
    }
    
    public int toBytes(byte[] buf)
    {
        
        ShareLog.writeInt(buf, 0, this.head);
        ShareLog.writeShort(buf, 4, this.code);
        ShareLog.writeShort(buf, 6, this.hostType);
        ShareLog.writeInt(buf, 8, this.hostIp);
        ShareLog.writeInt(buf, 12, this.res2);
        ShareLog.writeInt(buf, 16, this.dataLen);
        
        return 20;
    }
    
    @Override
    public String toString()
    {
        return "head=" + Integer.toHexString(this.head) + ",code=" + this.code + ",hostType=" + this.hostType + ",hostIp="
            + this.hostIp + ",res2=" + this.res2 + ",dataLen=" + this.dataLen + "--";
    }
}
