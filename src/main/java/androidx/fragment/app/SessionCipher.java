package androidx.fragment.app;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session AES cipher for media payloads. Each generateKey makes a fresh random key (sent
 * first in the key packet) and IV (sent second) and initialises cipher in the given mode.
 */
public final class SessionCipher {
    /** Cipher mode, 1 = Cipher.ENCRYPT_MODE. */
    public final int mode;
    /** The 16-byte IV. */
    public byte[] iv;
    /** The 16-byte AES-128 key. */
    public byte[] key;
    /** The "AES/CBC/PKCS5Padding" cipher, set up with key and iv. */
    public Cipher cipher;
    /**
     * One generator per instance serves both the key and the IV.
     */
    private final SecureRandom random = new SecureRandom();

    public SessionCipher(int mode) {
        this.mode = mode;
    }

    public void generateKey() {
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        // Every call draws a new key and IV, so a second session never reuses the IV of the first
        // under the same key.
        this.random.nextBytes(key);
        this.random.nextBytes(iv);
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(this.mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // The fields change only after init succeeds, so a failure leaves the previous key, IV
            // and cipher in place.
            this.key = key;
            this.iv = iv;
            this.cipher = aes;
        } catch (GeneralSecurityException e) {
            // Turned unchecked, so a missing AES provider surfaces as a runtime failure.
            throw new IllegalStateException(e);
        }
    }
}
