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

/**
 * Thread that connects to the remote address on port 20003 and writes queued frames, with bodies
 * optionally encrypted.
 */
public final class AudioRecorder extends Thread {
    public byte[] outBuffer;
    public boolean running = true;
    public int localAddress;
    public int remoteAddress;
    public int port;
    public Socket socket = null;
    public EncoderSettings config;
    public  boolean sendKey = true;
    public PacketQueue frameSource;
public AudioRecorder(PacketQueue audioPool, int localAddress, int remoteAddress, EncoderSettings encoderSettings, byte[] byteBuffer){
        this.frameSource = audioPool;
        this.port = 20003;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.config = encoderSettings;
        // Holds key packets and encrypted frames, so it must fit 52 bytes plus the cipher output
        // of the largest frame.
        this.outBuffer = byteBuffer;
}
public final void shutdown() {
    ShareLog.log("SenderThread exit()");
    this.running = false;
    // An empty frame wakes up the sender loop
    Frame frame = new Frame();
    frame.data = null;
    this.frameSource.put(frame);
    try {
        // Closing the socket unblocks a pending write. The join waits at most 1 s.
        Socket socket1 = this.socket;
        if (socket1 != null) {
            socket1.close();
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
        Exception h;
        String u2 = "EvleMex2";
        String sb;
        OutputStream stream = null;
        this.setName(u2);

            ShareLog.log("SenderThread running");
        KeyExchange keyWrapper = new KeyExchange(2);
        SessionCipher keyCipher = new SessionCipher(1);
        KeySender headerEncoder = new KeySender();

        try {
            this.socket = new Socket();
            // Port 0 takes an ephemeral port. Binding fixes which local interface is used.
            this.socket.bind(new InetSocketAddress(ShareLog.intToIp(this.localAddress), 0));
            InetSocketAddress endpoint = new InetSocketAddress(ShareLog.intToIp(this.remoteAddress), this.port);
            // Connect gives up after 1200 ms, and the failure ends the thread through the catch
            // below.
            this.socket.connect(endpoint, 1200);
            stream = this.socket.getOutputStream();
            boolean mAudioHEncryption;
            int pingInterval;
            // Only mode 2 can encrypt, and the key is resent every 12000 ms. Other modes never
            // encrypt.
            if (this.config.rotation == 2) {
                mAudioHEncryption = keyWrapper.loadPublicKey(this.config.keyBuffer);
                short vid = this.config.keyFlags;
                pingInterval = 12000;
            } else {
                mAudioHEncryption = false;
                pingInterval = 60000000;
            }
            long lastKeyFrameTime = 0L;
            // Forces the key out before the first frame.
            this.sendKey = true;
            int mVAudioTime = 0;
            while (true) {
                if (!this.running) {
                    break;
                }
                Frame p = this.frameSource.poll(pingInterval);
                if (mAudioHEncryption) {

                    // Resend the key periodically or when requested
                    long currTime = System.currentTimeMillis();
                    long ping_duration = currTime - lastKeyFrameTime;
                    if (ping_duration > pingInterval || this.sendKey) {
                        this.sendKey = false;
                        keyCipher.generateKey();
                        int csize = headerEncoder.encode(keyWrapper, keyCipher, this.outBuffer);
                        if (csize > 0) {
                            ShareLog.log("send aes key to wmb, size=" + csize);
                            stream.write(this.outBuffer, 0, csize);
                            stream.flush();
                        }
                        lastKeyFrameTime = currTime;
                    }
                }
                if (p == null) {
                    ShareLog.log("p == null");
                } else if (p.data == null) {
                    p.release(false);

                        if (p.header != null) {

                            if (p.header instanceof VideoHeartbeat) {
                                VideoHeartbeat ping = (VideoHeartbeat) p.header;
                                Log.d("EvleMex2", "send video hearbeat");
                                stream.write(ping.heartbeatBytes, 0, ping.heartbeatBytes.length);
                                stream.flush();
                            }
                        } else {
                            ShareLog.log("p.payload == null");
                        }

                    } else {
                        PacketHeader header = p.header;
                        header.wmtStartSendTime = (int) System.currentTimeMillis();
                        // Time the previous data frame finished sending, or 0 for the first.
                        header.wmtLastEndSendTime = mVAudioTime;
                        // IDR is tested first, so it wins over PPS and SPS.
                        if (ShareLog.isIdrFrame(p.data)) {
                            header.frameType = 101;
                        } else if (ShareLog.isPps(p.data)) {
                            header.frameType = 104;
                        } else if (ShareLog.isSps(p.data)) {
                            header.frameType = 103;
                        } else {
                            header.frameType = 65;
                        }
                        if (!mAudioHEncryption) {
                            // The length field excludes the first 4 header bytes. A 1000-byte
                            // frame has p.length 1052 and dataLen 1048. The header overwrites the
                            // reserved 52 bytes in place.
                            header.dataLen = p.length - 4;
                            header.dataType = 0;
                            header.writeTo(p.data);
                            stream.write(p.data, 0, p.length);
                            stream.flush();
                        } else {
                            try {
                                // Encrypt the body after the 52-byte header into the output buffer
                                int bodyLen = p.length - 52;
                                int encryptedLen = keyCipher.cipher.doFinal(p.data, 52, bodyLen, this.outBuffer, 52);
                                // Bytes written total encryptedLen + 52.
                                header.dataLen = encryptedLen + 52 - 4;
                                header.dataType = 25;
                                header.writeTo(this.outBuffer);
                                stream.write(this.outBuffer, 0, header.dataLen + 4);
                                stream.flush();
                            } catch (ShortBufferException e3) {
                                e3.printStackTrace();
                                sb = "" + e3;
                                ShareLog.log(sb);
                            } catch (IOException e5) {
                                throw e5;
                            } catch (Exception e4) {
                                e4.printStackTrace();
                                sb = "" + e4;
                                ShareLog.log(sb);
                            }
                        }
                        // Stamped after every data frame, including one dropped by a cipher error.
                        mVAudioTime = (int) System.currentTimeMillis();
                        p.release(false);

                }

                }
        } catch (IOException ex) {
            // Any write failure leaves the loop. The socket and stream are closed below.
            ex.printStackTrace();
                h = ex;
                sb = "" + h;
                ShareLog.log(sb);

        } catch (Exception ex2) {
            ex2.printStackTrace();
                h = ex2;
                sb = "" + h;
                ShareLog.log(sb);

        }
        ShareLog.log("SenderThread-----exit");

            try {
                if (this.socket != null) {
                    this.socket.close();
                }
            } catch (Exception ex3) {
            }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex4) {
                ex4.printStackTrace();
            }
        }
        // Cleared on every exit path so running reflects a stopped thread.
        this.running = false;

    }

    @Override
    public final synchronized void start() {
        // Set before the thread begins, which undoes a shutdown called before start.
        this.running = true;
        super.start();
    }
}
