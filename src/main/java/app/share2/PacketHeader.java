/*
 * Holds the timing and type fields of a 56-byte packet header and writes them at fixed offsets
 * into a byte array. Callers reset the fields, set the ones they need, then call writeTo on the
 * start of their buffer. Bytes 52 to 55 are not written here and are left to the caller, as the
 * key packet stores its payload lengths there.
 */
package app.share2;

import androidx.activity.ShareLog;

public class PacketHeader {
    public byte dataType;
    public int dataLen;
    public int endCapture;
    public int startCapture;
    public int endEncode;
    public int startSendToWmt;
    public int timeStamp;
    public int wmtHidEndTime;
    public int wmtHidStartTime;
    public int wmtLastEndSendTime;
    public int wmtStartSendTime;
    public byte frameType;

    /**
     * Clears every field so values from a previously built packet do not carry into the next
     * header.
     */
    public final void reset() {
        this.frameType = 0;
        this.dataType = 0;
        this.wmtLastEndSendTime = 0;
        this.wmtStartSendTime = 0;
        this.wmtHidEndTime = 0;
        this.wmtHidStartTime = 0;
        this.timeStamp = 0;
        this.startSendToWmt = 0;
        this.endEncode = 0;
        this.endCapture = 0;
        this.startCapture = 0;
        this.dataLen = 0;
    }

    // Writes the fixed header layout; receive time and reserved fields are always zero.
    public final void writeTo(byte[] buffer) {
        // Offsets 0 to 43 hold eleven 4-byte ints, including a fixed zero at 36, in whatever byte
        // order ShareLog.writeInt uses.
        ShareLog.writeInt(buffer, 0, this.dataLen);
        ShareLog.writeInt(buffer, 4, this.startCapture);
        ShareLog.writeInt(buffer, 8, this.endCapture);
        ShareLog.writeInt(buffer, 12, this.endEncode);
        ShareLog.writeInt(buffer, 16, this.startSendToWmt);
        ShareLog.writeInt(buffer, 20, this.timeStamp);
        ShareLog.writeInt(buffer, 24, this.wmtHidStartTime);
        ShareLog.writeInt(buffer, 28, this.wmtHidEndTime);
        ShareLog.writeInt(buffer, 32, this.wmtStartSendTime);
        ShareLog.writeInt(buffer, 36, 0);
        ShareLog.writeInt(buffer, 40, this.wmtLastEndSendTime);
        buffer[44] = this.dataType;
        buffer[45] = this.frameType;
        // Offsets 46 to 51 are reserved zeros, so the written header ends at 52 and the bytes
        // after it stay untouched.
        ShareLog.writeShort(buffer, 46, (short) 0);
        ShareLog.writeInt(buffer, 48, 0);
    }

    @Override
    public final String toString() {
        // Prints receiveTime, res1 and res2 as fixed zeros, matching what writeTo emits at offsets
        // 36, 46 and 48.
        return "vh=" + "dataLen=" + this.dataLen + ",startCapture=" + this.startCapture + ",endCapture=" + this.endCapture
                + ",endEncode=" + this.endEncode + ",startSendToWmt=" + this.startSendToWmt + ",timeStamp=" + this.timeStamp
                + ",wmtHidStartTime=" + this.wmtHidStartTime + ",wmtHidEndTime=" + this.wmtHidEndTime
                + ",wmtStartSendTime=" + this.wmtStartSendTime + ",wmtLastEndSendTime=" + this.wmtLastEndSendTime
                + ",receiveTime=0" + ",frameType=" + this.frameType + ",dataType=" + this.dataType + ",res1=0" + ",res2=0";
    }
}
