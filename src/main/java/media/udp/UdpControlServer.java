/*
 * Receives control datagrams on a background thread and hands valid command-256 payloads to a
 * MirrorSession queue. The constructor binds the socket and records the only sender IP to accept,
 * and start then launches run. run loops until running clears or receive throws. Each packet must
 * pass length, sender, magic and length-consistency checks. Its payload is then transformed in
 * place by PacketCipher, copied into a Frame from waitPayload and put on inQueue. Rejected packets
 * are logged.
 */
package media.udp;

import android.util.Log;

import androidx.activity.ShareLog;

import com.core.appliction.MyApplication;

import packet.Frame;
import protocol.PacketCipher;

import evlemex.session.MirrorSession;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public final class UdpControlServer extends SocketHolder implements Runnable {

    public boolean running = false;

    public int targetIP = 0;

    public FrameListener listener = null;

    /**
     * Binding to port 0 lets the system choose a free port, which is logged; an earlier socket is
     * closed first.
     */
    public final void bindSocket(int ip) throws SocketException {
        DatagramSocket datagramSocket = this.socket;
        if (datagramSocket != null) {
            datagramSocket.close();
        }
        InetSocketAddress inetSocketAddress = new InetSocketAddress(ShareLog.intToIp(ip), 0);
        this.socket = new DatagramSocket(inetSocketAddress);
        Log.d("EvleMex2", "UdpControlServer host IP:" + ShareLog.intToIp(ip) + " " + ip + " port:" + this.socket.getLocalPort());
    }

    /**
     * Synchronized together with the running check, so two calls cannot start two receiver
     * threads.
     */
    public final synchronized void start() {
        if (this.running) {
            Log.d("EvleMex2", "UdpControlServer is started!");
            return;
        }
        this.running = true;
        new Thread(this).start();
    }

    @Override // java.lang.Runnable
    public final void run() {
        Log.d("EvleMex2", "udp receiver running");
        // One buffer is reused for every datagram, so payloads are limited to 1024 minus the
        // 28-byte header, which is 996 bytes.
        byte[] buffer = new byte[1024];
        ShareLog.ipToInt(ShareLog.getWifiIp(MyApplication.appContext));
        DatagramPacket datagramPacket = new DatagramPacket(buffer, 0, 1024);
        while (this.running) {
            try {
                this.socket.receive(datagramPacket);
            } catch (Exception e) {
                e.printStackTrace();
                // A receive failure, such as the socket being closed, ends the loop.
                break;
            }
            String message;
            int length = datagramPacket.getLength();
            if (length > 28) {
                String hostAddress = datagramPacket.getAddress().getHostAddress();
                int senderIp = ShareLog.ipToInt(hostAddress);
                // Packets from any address other than targetIP are logged and dropped.
                if (senderIp != this.targetIP) {
                    Log.d("EvleMex2", "get package from unknow ip:" + senderIp + "(" + Integer.toHexString(senderIp) + ") " + hostAddress);
                    message = "target_ip:" + senderIp + " " + ShareLog.intToIp(this.targetIP);
                } else {
                    // 28-byte header of seven ints: magic at 0, command at 8, payload length at 24
                    int magic = ShareLog.readInt(buffer, 0);
                    ShareLog.readInt(buffer, 4);
                    int command = ShareLog.readInt(buffer, 8);
                    ShareLog.readInt(buffer, 12);
                    ShareLog.readInt(buffer, 16);
                    ShareLog.readInt(buffer, 20);
                    int dataLength = ShareLog.readInt(buffer, 24);
                    if (magic != 5721428) {
                        message = "data is not valid =" + Integer.toHexString(magic);
                    } else if (dataLength + 28 != length) {
                        message = "data len is not match, dp.dataLen=" + dataLength + ",buf receive len=" + length;
                    } else {
                        if (command == 256) {
                            if (dataLength < 20) {
                                Log.d("EvleMex2", "error cmd length=" + dataLength);
                            }
                            // The first 20 payload bytes are transformed as one block and any
                            // remainder, from byte 48 onward, separately. With a data length of 32
                            // that is bytes 28..47, then bytes 48..59.
                            PacketCipher.transform(buffer, 28, 20);
                            if (dataLength > 20) {
                                PacketCipher.transform(buffer, 48, dataLength - 20);
                            }
                            FrameListener frameListener = this.listener;
                            if (frameListener != null) {
                                MirrorSession mirrorSession = (MirrorSession) frameListener;
                                // A null Frame from waitPayload drops the packet without logging.
                                Frame frame = mirrorSession.waitPayload(dataLength);
                                if (frame != null) {
                                    System.arraycopy(buffer, 28, frame.data, 0, dataLength);
                                    frame.length = dataLength;
                                    mirrorSession.inQueue.put(frame);
                                }
                            }
                        }
                        // Accepted packets, whatever their command, skip the log below.
                        continue;
                    }
                }
            } else {
                message = "package length is not enough=" + length;
            }
            Log.d("EvleMex2", message);
        }
        // Cleared here so that start can launch a new thread after the loop exits.
        this.running = false;
    }

    /**
     * targetIP stays 0 if binding fails, since the exception skips its assignment.
     */
    public UdpControlServer(int ip, int targetIP) {
        try {
            bindSocket(ip);
            this.targetIP = targetIP;
        } catch (Exception e) {
            Log.d("EvleMex2", "" + e);
        }
    }
}
