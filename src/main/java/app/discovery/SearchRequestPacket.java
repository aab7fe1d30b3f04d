/*
 * Encodes a code 5 search request: the header, a length byte, the customer string bytes and a
 * trailing byte 18.
 */
package app.discovery;

public final class SearchRequestPacket extends BasePacket
{
    public String customer;

    public SearchRequestPacket(String customer, int hostIp) {
        super(hostIp);
        this.code = 5;
        this.customer = customer;
    }

    @Override
    public final int toBytes(byte[] buf) {
        // The length byte and dataLen count the encoded bytes; the byte is read unsigned.
        byte[] strBytes = this.customer.getBytes();
        int strLen = strBytes.length;
        this.dataLen = strLen + 2;
        super.toBytes(buf);
        buf[20] = (byte) strLen;
        System.arraycopy(strBytes, 0, buf, 21, strBytes.length);
        // The trailing byte is why dataLen is the string length plus 2: for "ab" it is 4, byte 18
        // lands at offset 23, and 24 bytes are returned.
        buf[21 + strBytes.length] = 18;
        return dataLen + 20;
    }

    @Override
    public final String toString()
    {
        return super.toString() + "customer=" + this.customer;
    }
}
