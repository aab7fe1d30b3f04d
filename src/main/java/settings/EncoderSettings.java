package settings;

/**
 * The receiver's key info (reply to cmd 23) and the RSA key collected from the cmd 24 chunks.
 * encryptMode is value[7]; 2 means media is encrypted.
 */
public class EncoderSettings {
    public short keyVersion;
    public short keyLength;
    public short keyFlags;
    public byte encryptMode;
    public short checksum;
    public int offset;
    /**
     * The caller sizes this. append throws an ArrayIndexOutOfBoundsException when offset plus n
     * passes its end.
     */
    public byte[] keyBuffer;

    /**
     * Copies n bytes of src to keyBuffer at offset and moves offset on.
     */
    public void append(byte[] src, int n) {
        System.arraycopy(src, 0, keyBuffer, offset, n);
        // offset counts the key bytes collected so far.
        offset += n;
    }

    @Override
    public String toString() {
        return "EncoderSettings ver=" + keyVersion + ",len=" + keyLength + ",flags=" + keyFlags
                + ",mode=" + encryptMode + ",checksum=" + checksum + ",offset=" + offset;
    }
}
