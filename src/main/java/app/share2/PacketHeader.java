package app.share2;

import androidx.activity.j_2;

/**
 * Fixed header filling bytes 0 to 51. KeySender places its own fields from byte 52 on.
 */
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
     * Zeroes every field so one header object can be reused per packet without carrying over stale
     * timings.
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
    public final void writeTo(byte[] bArr) {
        // dataLen counts the bytes after this 4-byte field, so the packet size is dataLen + 4.
        j_2.D(bArr, 0, this.dataLen);
        j_2.D(bArr, 4, this.startCapture);
        j_2.D(bArr, 8, this.endCapture);
        j_2.D(bArr, 12, this.endEncode);
        j_2.D(bArr, 16, this.startSendToWmt);
        j_2.D(bArr, 20, this.timeStamp);
        j_2.D(bArr, 24, this.wmtHidStartTime);
        j_2.D(bArr, 28, this.wmtHidEndTime);
        j_2.D(bArr, 32, this.wmtStartSendTime);
        // Offset 36 is receiveTime, and offsets 46 and 48 are res1 and res2, matching toString.
        j_2.D(bArr, 36, 0);
        j_2.D(bArr, 40, this.wmtLastEndSendTime);
        bArr[44] = this.dataType;
        bArr[45] = this.frameType;
        j_2.E(bArr, 46, (short) 0);
        j_2.D(bArr, 48, 0);
    }

    @Override
    public final String toString() {
        return "vh=" + "dataLen=" + this.dataLen + ",startCapture=" + this.startCapture + ",endCapture=" + this.endCapture
                + ",endEncode=" + this.endEncode + ",startSendToWmt=" + this.startSendToWmt + ",timeStamp=" + this.timeStamp
                + ",wmtHidStartTime=" + this.wmtHidStartTime + ",wmtHidEndTime=" + this.wmtHidEndTime
                + ",wmtStartSendTime=" + this.wmtStartSendTime + ",wmtLastEndSendTime=" + this.wmtLastEndSendTime
                + ",receiveTime=0" + ",frameType=" + this.frameType + ",dataType=" + this.dataType + ",res1=0" + ",res2=0";
    }
}
