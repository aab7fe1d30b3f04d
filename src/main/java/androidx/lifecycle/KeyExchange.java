package androidx.lifecycle;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the public key the receiver sends (X.509 DER). It encrypts the session key blobs.
 */
public final class KeyExchange {
    /** The type code the caller builds it with, kept as given. */
    public final int type;
    /**
     * Both stay null until loadPublicKey succeeds, and become null again when it fails.
     */
    public PublicKey publicKey;
    public Cipher cipher;

    public KeyExchange(int type) {
        this.type = type;
    }

    /**
     * Returns false when the key can't be parsed, which leaves encryption off.
     */
    public boolean loadPublicKey(byte[] x509Der) {
        try {
            this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509Der));
            this.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // PKCS#1 v1.5 limits input to the modulus length minus 11: a 2048-bit key takes up to
            // 245 bytes and writes 256.
            this.cipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
            return true;
        } catch (Exception e) {
            // Cleared so that a key from an earlier successful call is not used after a failed
            // one.
            this.publicKey = null;
            this.cipher = null;
            return false;
        }
    }

    /**
     * Encrypts all of in into out at off and returns the number of bytes written.
     */
    public int encrypt(byte[] in, byte[] out, int off) throws Exception {
        // This needs a successful loadPublicKey first. out needs room for a full modulus-length
        // block starting at off.
        return this.cipher.doFinal(in, 0, in.length, out, off);
    }
}
