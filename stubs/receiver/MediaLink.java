// Stand-in for a screen-mirroring receiver box: speaks the app's protocol on loopback for runs and tests.
package receiver;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.activity.ShareLog;

/**
 * One media connection: video (TCP 20002) or audio (TCP 20003). Each packet is a 52-byte header
 * (0 dataLen = total - 4, 44 dataType, 45 frameType) and a payload. dataType 10 is the key packet:
 * shorts at 52 and 54 hold the lengths of two RSA blobs that follow from 56, the AES key and IV
 * of the sender; dataType 9 (video) and 25 (audio) payloads are AES/CBC/PKCS5Padding with them;
 * dataType 64 is a heartbeat; 0 is plain.
 */
final class MediaLink {
    /** Which RSA blob of the key packet is the AES key (the other is the IV): 0 = first, 1 = second. */
    static final int KEY_BLOB = 0;
    private static final int MAX_PACKET = 16 * 1024 * 1024;

    private final Box box;
    private final Socket socket;
    private final boolean video;
    private final String kind;
    private byte[] aesKey;
    private byte[] aesIv;
    private int packets = 0;

    MediaLink(Box box, Socket socket, boolean video) {
        this.box = box;
        this.socket = socket;
        this.video = video;
        this.kind = video ? "video" : "audio";
    }

    void start() {
        box.log(kind + " connected from " + socket.getRemoteSocketAddress());
        Thread reader = new Thread(this::readLoop, "box" + box.index + "-" + kind + "-reader");
        reader.setDaemon(true);
        reader.start();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] first = new byte[4];
            while (true) {
                in.readFully(first);
                int dataLen = ShareLog.readInt(first, 0);
                if (dataLen < 48 || dataLen > MAX_PACKET) {
                    box.log(kind + ": bad dataLen " + dataLen + ", closing");
                    break;
                }
                byte[] packet = new byte[dataLen + 4];
                System.arraycopy(first, 0, packet, 0, 4);
                in.readFully(packet, 4, dataLen);
                handle(packet);
            }
        } catch (IOException e) {
            // the sender closed the connection
        }
        close();
        box.removeMediaLink(this);
        box.log(kind + " connection closed after " + packets + " packets");
    }

    private void handle(byte[] packet) {
        packets++;
        int dataType = packet[44] & 0xff;
        int frameType = packet[45] & 0xff;
        int size = packet.length - 52;
        box.increment(kind);
        String line = kind + " #" + packets + " dataType=" + dataType + " frameType=" + frameType
                + "(" + frameName(frameType) + ") size=" + size;
        if (dataType == 64) {
            box.increment(kind + ".heartbeat");
            box.log(kind + " heartbeat dataType=64 size=" + size);
            return;
        }
        if (dataType == 10) {
            box.increment(kind + ".key");
            box.log(line + " key packet: " + readKeyPacket(packet));
            return;
        }
        byte[] payload;
        String note = "";
        if (dataType == 9 || dataType == 25) {
            box.increment(kind + ".encrypted");
            if (aesKey == null) {
                box.increment(kind + ".decryptFailed");
                box.log(line + " encrypted, but no key packet came before");
                return;
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesIv));
                payload = cipher.doFinal(packet, 52, size);
            } catch (Exception e) {
                box.increment(kind + ".decryptFailed");
                box.log(line + " decrypt failed: " + e);
                return;
            }
            box.increment(kind + ".decrypted");
            note = " decrypted ok (" + payload.length + " bytes)";
        } else {
            payload = new byte[size];
            System.arraycopy(packet, 52, payload, 0, size);
        }
        if (video) {
            box.increment(kind + "." + frameName(frameType));
            int nal = nalType(payload);
            note += " nal=" + (nal < 0 ? "none" : nal + "(" + nalName(nal) + ")");
        } else {
            box.increment(kind + ".pcm");
        }
        box.log(line + note);
    }

    /** Decrypts the two RSA blobs with the box's private key; returns a description. */
    private String readKeyPacket(byte[] packet) {
        int firstLen = ShareLog.readShort(packet, 52);
        int secondLen = ShareLog.readShort(packet, 54);
        if (firstLen <= 0 || secondLen <= 0 || 56 + firstLen + secondLen > packet.length) {
            box.increment(kind + ".keyFailed");
            return "bad blob lengths " + firstLen + "/" + secondLen;
        }
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, box.privateKey());
            byte[] first = rsa.doFinal(packet, 56, firstLen);
            byte[] second = rsa.doFinal(packet, 56 + firstLen, secondLen);
            aesKey = KEY_BLOB == 0 ? first : second;
            aesIv = KEY_BLOB == 0 ? second : first;
            return "ok, AES key " + aesKey.length + " bytes, IV " + aesIv.length + " bytes";
        } catch (Exception e) {
            box.increment(kind + ".keyFailed");
            aesKey = null;
            aesIv = null;
            return "RSA decrypt failed: " + e;
        }
    }

    /** NAL type after a leading 00 00 01 or 00 00 00 01 start code, or -1. */
    static int nalType(byte[] b) {
        if (b.length >= 5 && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 1) {
            return b[4] & 0x1f;
        }
        if (b.length >= 4 && b[0] == 0 && b[1] == 0 && b[2] == 1) {
            return b[3] & 0x1f;
        }
        return -1;
    }

    static String nalName(int nal) {
        switch (nal) {
            case 5: return "IDR";
            case 7: return "SPS";
            case 8: return "PPS";
            case 1: return "slice";
            default: return "other";
        }
    }

    static String frameName(int frameType) {
        switch (frameType) {
            case 101: return "IDR";
            case 103: return "SPS";
            case 104: return "PPS";
            case 65: return "P";
            case 64: return "heartbeat";
            case 0: return "none";
            default: return "other";
        }
    }
}
