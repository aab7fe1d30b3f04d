package androidx.activity;

/**
 * NAL unit tests on a media frame buffer. The frame data starts after the 52-byte packet header
 * with a 4-byte start code, so the NAL header byte is at offset 56.
 */
public final class ShareLog {

    public static boolean isSps(byte[] data) {
        return nalType(data) == 7;
    }

    public static boolean isPps(byte[] data) {
        return nalType(data) == 8;
    }

    public static boolean isIdrFrame(byte[] data) {
        return nalType(data) == 5;
    }

    private static int nalType(byte[] data) {
        if (data == null || data.length <= 56) {
            return -1;
        }
        return data[56] & 0x1f;
    }
}
