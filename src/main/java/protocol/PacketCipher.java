package protocol;

/**
 * The packet scramble: XOR with a keystream from a small fixed linear congruential generator that
 * restarts at off on every call, so the same call scrambles and unscrambles.
 */
public final class PacketCipher {
    private static final int SEED = 0x5A3C96E1;

    public static void transform(byte[] buf, int off, int len) {
        int state = SEED;
        for (int i = off; i < off + len; i++) {
            // Arithmetic wraps modulo 2^32; bits 16 to 23 of the state give each key byte.
            state = state * 1103515245 + 12345;
            buf[i] ^= (byte) (state >>> 16);
        }
    }
}
