/*
 * Runs a sender thread that opens a TCP connection from a chosen local IPv4 address to a remote
 * one on port 20003 and writes the frames it takes from a PacketQueue. A frame with data gets a
 * 52-byte header in front of its body. In plain mode the header is written in place; with
 * encryption the body is encrypted with a session key into outBuffer first. With encryption on, a
 * new session key is written before frames on the first pass, when sendKey is set, or once the
 * poll timeout has passed. shutdown stops the loop from another thread by clearing running,
 * queueing an empty frame and closing the socket.
 */
package app.share2;

import android.util.Log;

import androidx.activity.ShareLog;
import androidx.fragment.app.SessionCipher;
import androidx.lifecycle.KeyExchange;

import packet.Frame;
import packet.PacketQueue;
import settings.EncoderSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.crypto.ShortBufferException;

public final class AudioRecorder extends Thread {
    /**
     * Scratch space shared by the encoded key message and every encrypted frame, so it must hold
     * the key message and also 52 header bytes plus the largest ciphertext.
     */
    public byte[] outBuffer;
    public boolean running = true;
    public int localAddress;
    public int remoteAddress;
    public int port;
    public Socket socket = null;
    public EncoderSettings config;
    /**
     * Other threads set this to force a new session key on the next loop pass; the loop clears it
     * once it has generated that key.
     */
    public  boolean sendKey = true;
    public PacketQueue frameSource;
public AudioRecorder(PacketQueue queue, int localAddress, int remoteAddress, EncoderSettings config, byte[] outBuffer){
        this.frameSource = queue;
        this.port = 20003;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.config = config;
        this.outBuffer = outBuffer;
}
/**
 * Clears running before queueing the empty frame, so the loop sees the flag as soon as poll
 * returns. Closing the socket also ends a write that is blocked, and join waits at most 1000 ms;
 * every exception here is swallowed.
 */
public final void shutdown() {
    ShareLog.log("SenderThread exit()");
    this.running = false;
    // An empty frame wakes up the sender loop
    Frame frame = new Frame();
    frame.data = null;
    this.frameSource.put(frame);
    try {
        if (this.socket != null) {
            this.socket.close();
        }
    } catch (Exception e) {
    }
    try {
        this.join(1000);
    } catch (Exception e) {
    }
}
    @Override
    public final void run() {
        OutputStream stream = null;
        this.setName("EvleMex2");

            ShareLog.log("SenderThread running");
        KeyExchange keyExchange = new KeyExchange(2);
        SessionCipher sessionCipher = new SessionCipher(1);
        KeySender keySender = new KeySender();

        try {
            this.socket = new Socket();
            // Port 0 lets the system pick a free local port, while the address fixes which local
            // interface the connection leaves from.
            this.socket.bind(new InetSocketAddress(ShareLog.intToIp(this.localAddress), 0));
            InetSocketAddress endpoint = new InetSocketAddress(ShareLog.intToIp(this.remoteAddress), this.port);
            // Gives up after 1200 ms; a failure goes to the outer catch and the thread ends
            // without sending anything.
            this.socket.connect(endpoint, 1200);
            stream = this.socket.getOutputStream();
            boolean encrypt;
            int timeout;
            // Encryption is on only in mode 2, and only if the public key loads. The timeout is
            // both the poll wait and the key refresh interval: 12000 ms in mode 2, 60000000 ms
            // otherwise.
            if (this.config.encryptMode == 2) {
                encrypt = keyExchange.loadPublicKey(this.config.keyBuffer);
                timeout = 12000;
            } else {
                encrypt = false;
                timeout = 60000000;
            }
            long lastKeyTime = 0L;
            this.sendKey = true;
            int lastSendTime = 0;
            while (true) {
                if (!this.running) {
                    break;
                }
                // May yield null; the key check below runs before the null check, so an idle pass
                // can still refresh the key.
                Frame frame = this.frameSource.poll(timeout);
                if (encrypt) {

                    // Resend the key periodically or when requested
                    long now = System.currentTimeMillis();
                    // The key goes out before this pass's frame, so the receiver has it before the
                    // first body encrypted with it. lastKeyTime resets even when encode returns 0
                    // or less and nothing is written.
                    if (now - lastKeyTime > timeout || this.sendKey) {
                        this.sendKey = false;
                        sessionCipher.generateKey();
                        int keySize = keySender.encode(keyExchange, sessionCipher, this.outBuffer);
                        if (keySize > 0) {
                            ShareLog.log("send aes key to wmb, size=" + keySize);
                            stream.write(this.outBuffer, 0, keySize);
                            stream.flush();
                        }
                        lastKeyTime = now;
                    }
                }
                if (frame == null) {
                    ShareLog.log("p == null");
                } else if (frame.data == null) {
                    // A frame without data is released at once, and only a VideoHeartbeat header
                    // leads to output: its raw bytes are written unchanged.
                    frame.release(false);

                        if (frame.header != null) {

                            if (frame.header instanceof VideoHeartbeat) {
                                VideoHeartbeat heartbeat = (VideoHeartbeat) frame.header;
                                Log.d("EvleMex2", "send video hearbeat");
                                stream.write(heartbeat.heartbeatBytes, 0, heartbeat.heartbeatBytes.length);
                                stream.flush();
                            }
                        } else {
                            ShareLog.log("p.payload == null");
                        }

                    } else {
                        PacketHeader header = frame.header;
                        // Times are cut to int milliseconds; lastSendTime carries the end of the
                        // previous send, or 0 before the first.
                        header.wmtStartSendTime = (int) System.currentTimeMillis();
                        header.wmtLastEndSendTime = lastSendTime;
                        // IDR is tested first, so it wins over PPS and SPS.
                        if (ShareLog.isIdrFrame(frame.data)) {
                            header.frameType = 101;
                        } else if (ShareLog.isPps(frame.data)) {
                            header.frameType = 104;
                        } else if (ShareLog.isSps(frame.data)) {
                            header.frameType = 103;
                        } else {
                            header.frameType = 65;
                        }
                        if (!encrypt) {
                            // The length field excludes the first 4 header bytes. A 1000-byte
                            // frame has length 1052 and dataLen 1048. The header overwrites the
                            // reserved 52 bytes in place.
                            header.dataLen = frame.length - 4;
                            header.dataType = 0;
                            header.writeTo(frame.data);
                            stream.write(frame.data, 0, frame.length);
                            stream.flush();
                        } else {
                            try {
                                // Encrypt the body after the 52-byte header into the output buffer
                                int bodyLen = frame.length - 52;
                                // The ciphertext lands at offset 52 of outBuffer, leaving room for
                                // the header. If doFinal returns 1008 for a 1000-byte body,
                                // dataLen is 1056 and 1060 bytes are written.
                                int encryptedLen = sessionCipher.cipher.doFinal(frame.data, 52, bodyLen, this.outBuffer, 52);
                                header.dataLen = encryptedLen + 52 - 4;
                                header.dataType = 25;
                                header.writeTo(this.outBuffer);
                                stream.write(this.outBuffer, 0, header.dataLen + 4);
                                stream.flush();
                            } catch (ShortBufferException e) {
                                e.printStackTrace();
                                ShareLog.log("" + e);
                            } catch (IOException e) {
                                throw e;
                            } catch (Exception e) {
                                e.printStackTrace();
                                ShareLog.log("" + e);
                            }
                        }
                        // Updated even when encryption failed and nothing was written.
                        lastSendTime = (int) System.currentTimeMillis();
                        frame.release(false);

                }

                }
        } catch (IOException e) {
            e.printStackTrace();
                ShareLog.log("" + e);

        } catch (Exception e) {
            e.printStackTrace();
                ShareLog.log("" + e);

        }
        ShareLog.log("SenderThread-----exit");

            // Runs after every exit from the loop, whether through shutdown or an exception.
            try {
                if (this.socket != null) {
                    this.socket.close();
                }
            } catch (Exception e) {
            }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.running = false;

    }

    /**
     * Sets running before the thread begins, so the loop does not break on its first check.
     */
    @Override
    public final synchronized void start() {
        this.running = true;
        super.start();
    }
}
