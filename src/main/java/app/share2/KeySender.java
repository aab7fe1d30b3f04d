/*
 * Builds a key packet in the caller's buffer: the session key and IV are encrypted by the key
 * exchange into the space after the 56-byte header, then the inherited header is reset, given type
 * 10 and the total length, and written at offset 0.
 */
package app.share2;

import androidx.activity.ShareLog;
import androidx.fragment.app.SessionCipher;
import androidx.lifecycle.KeyExchange;

public final class KeySender extends PacketHeader {
    public final int encode(KeyExchange keyExchange, SessionCipher sessionCipher, byte[] buffer) {
        try {
            // Both payloads follow the 56-byte header; their lengths go at offsets 52 and 54.
            int firstLen = keyExchange.encrypt(sessionCipher.key, buffer, 56);
            int secondLen = keyExchange.encrypt(sessionCipher.iv, buffer, firstLen + 56);
            ShareLog.writeShort(buffer, 52, (short) firstLen);
            ShareLog.writeShort(buffer, 54, (short) secondLen);
            reset();
            // dataLen leaves out the 4-byte length field itself, so payloads of 16 and 32 bytes
            // give 100, and the method returns 104.
            this.dataLen = (secondLen + firstLen + 56) - 4;
            this.dataType = 10;
            writeTo(buffer);
            return this.dataLen + 4;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception yields a returned length of 0.
            return 0;
        }
    }
}
