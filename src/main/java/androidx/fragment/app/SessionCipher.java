package androidx.fragment.app;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session AES cipher for media payloads. Each generateKey makes a fresh random key (c, sent
 * first in the key packet) and IV (b, sent second) and initialises cipher in the given mode.
 */
public final class SessionCipher {
    /** Cipher mode, 1 = Cipher.ENCRYPT_MODE. */
    public final int mode;
    /** The 16-byte IV. */
    public byte[] b;
    /** The 16-byte AES-128 key. */
    public byte[] c;
    /** A javax.crypto.Cipher for "AES/CBC/PKCS5Padding", set up with c and b. */
    public Object cipher;
    private final SecureRandom random = new SecureRandom();

    public SessionCipher(int mode) {
        this.mode = mode;
    }

    public void generateKey() {
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        this.random.nextBytes(key);
        this.random.nextBytes(iv);
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(this.mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            this.c = key;
            this.b = iv;
            this.cipher = aes;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
