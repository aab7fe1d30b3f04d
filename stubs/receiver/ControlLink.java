// Stand-in for a screen-mirroring receiver box: speaks the app's protocol on loopback for runs and tests.
package receiver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import androidx.activity.ShareLog;

import evlemex.session.PacketHeader;
import evlemex.session.RequestReplyPacket;

import protocol.PacketCipher;

/**
 * One control connection (TCP 20000): packets of a 20-byte header and 0..20 extension bytes, each
 * part scrambled on its own. Answers the client's requests (cmdType 1) with replies (cmdType 2),
 * sends a heartbeat request (cmdType 3 cmd 0) every 2 s and the box's on-demand requests.
 */
final class ControlLink {
    private static final long HEARTBEAT_MS = 2000;

    private final Box box;
    private final Socket socket;
    private final OutputStream out;
    volatile boolean closed = false;
    private int heartbeats = 0;
    /** The key announced in the last key-info reply; key chunks are cut from it. */
    private byte[] announcedKey = new byte[0];

    ControlLink(Box box, Socket socket) {
        this.box = box;
        this.socket = socket;
        OutputStream stream = null;
        try {
            socket.setTcpNoDelay(true);
            stream = socket.getOutputStream();
        } catch (IOException e) {
            closed = true;
        }
        this.out = stream;
    }

    void start() {
        box.log("control connected from " + socket.getRemoteSocketAddress());
        Thread reader = new Thread(this::readLoop, "box" + box.index + "-control-reader");
        reader.setDaemon(true);
        reader.start();
        Thread beat = new Thread(this::heartbeatLoop, "box" + box.index + "-heartbeat");
        beat.setDaemon(true);
        beat.start();
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[20];
            while (!closed) {
                in.readFully(head);
                PacketCipher.transform(head, 0, 20);
                int extLen = ShareLog.readShort(head, 4);
                if (extLen < 0 || extLen > 20) {
                    box.log("control: bad extLen " + extLen + ", closing");
                    break;
                }
                byte[] packet = Arrays.copyOf(head, 20 + extLen);
                if (extLen > 0) {
                    in.readFully(packet, 20, extLen);
                    PacketCipher.transform(packet, 20, extLen);
                }
                RequestReplyPacket request = new RequestReplyPacket(1);
                request.decode(packet);
                handle(request);
            }
        } catch (IOException e) {
            // the client closed the connection
        }
        close();
        box.sharing = false;
        box.removeLink(this);
        box.log("control connection closed");
    }

    private void heartbeatLoop() {
        while (!closed) {
            try {
                Thread.sleep(HEARTBEAT_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (closed || box.silent) {
                continue;
            }
            byte[] value = new byte[12];
            int n;
            synchronized (this) {
                n = ++heartbeats;
            }
            // the client echoes the int at value offset 1 back at offset 4 of its reply
            ShareLog.writeInt(value, 1, n);
            sendRequest(3, 0, value, "heartbeat #" + n);
        }
    }

    private void handle(RequestReplyPacket p) {
        int cmd = p.cmd & 0xff;
        switch (p.cmdType) {
            case PacketHeader.CMD_TYPE_PC2WMB_REQUEST:
                box.log("control <- " + name(PacketHeader.pcCommandName(p.cmd)) + "(" + cmd + ") val="
                        + hex(p.value, 12) + (p.extLen > 0 ? " ext=" + hex(p.extData, p.extLen) : ""));
                answer(p);
                break;
            case PacketHeader.CMD_TYPE_WMT2PC_REPLY: {
                int answered = p.reserve2 & 0xff;
                if (answered == 0) {
                    box.log("control <- heartbeat reply #" + ShareLog.readInt(p.value, 4) + " cmd=" + cmd);
                } else {
                    String what = answered <= 0x15 ? name(PacketHeader.wmtCommandName(p.reserve2)) : "unknown";
                    box.log("control <- reply to " + what + "(" + answered + ") cmd=" + cmd + " val=" + hex(p.value, 12));
                }
                break;
            }
            case PacketHeader.CMD_TYPE_PC2WMB_REPLY:
                box.log("control <- reply to " + name(PacketHeader.wmbCommandName(p.reserve2)) + "("
                        + (p.reserve2 & 0xff) + ") cmd=" + cmd);
                break;
            default:
                box.log("control <- cmdType " + p.cmdType + " cmd " + cmd + " val=" + hex(p.value, 12));
                break;
        }
    }

    /** Answers one client request with a cmdType 2 reply that echoes its ip byte and command. */
    private void answer(RequestReplyPacket p) {
        RequestReplyPacket r = new RequestReplyPacket(1);
        r.ip = (byte) (box.ip & 0xff);
        r.os = 0;
        r.cmdType = PacketHeader.CMD_TYPE_WMB2PC_REPLY;
        r.cmd = 1;
        r.reserve1 = p.ip;
        r.reserve2 = p.cmd;
        r.extLen = 0;
        String note;
        switch (p.cmd) {
            case 0:
            case 1:
                if (box.refuse) {
                    r.cmd = 0;
                    ShareLog.writeInt(r.value, 0, 24);
                    note = "share refused";
                } else {
                    r.value[1] = (byte) box.fps;
                    box.sharing = true;
                    note = "share granted fps=" + box.fps + (p.cmd == 1 ? " (full screen)" : "");
                }
                break;
            case 2:
                box.sharing = false;
                note = "share stopped";
                break;
            case 3:
                note = "status";
                break;
            case 5: {
                int size = ShareLog.readInt(p.value, 0);
                box.displayWidth = size & 0xffff;
                box.displayHeight = size >>> 16;
                note = "display " + box.displayWidth + "x" + box.displayHeight;
                break;
            }
            case 6:
                note = "version " + putText(r, box.version, true);
                break;
            case 7:
                box.clientName = text(p);
                note = "client name " + box.clientName;
                break;
            case 8:
                note = "type " + putText(r, box.type, false);
                break;
            case 21:
                box.clientUdpPort = ShareLog.readInt(p.value, 0);
                note = "client udp port " + box.clientUdpPort;
                break;
            case 22:
                note = "host name " + putText(r, box.hostName != null ? box.hostName : box.name, true);
                break;
            case 23:
                note = keyInfo(r);
                break;
            case 24:
                note = keyChunk(p, r);
                break;
            case 26:
                box.clientIp = ShareLog.intToIp(ShareLog.readInt(p.value, 0));
                note = "client ip " + box.clientIp;
                break;
            case 4:
            case 20:
                note = "ok";
                break;
            default:
                r.cmd = 0;
                note = "unknown command";
                break;
        }
        if (box.silent) {
            box.log("control (silent, no reply: " + note + ")");
            return;
        }
        box.log("control -> reply " + name(PacketHeader.pcCommandName(p.cmd)) + " cmd=" + r.cmd + ": " + note);
        send(r);
    }

    /** Key info (cmd 23): version 0-1, length 2-3, flags 4-5, mode value[7], checksum 8-9. */
    private String keyInfo(RequestReplyPacket r) {
        if (!box.encrypt) {
            announcedKey = new byte[0];
            return "key info: no key, mode 0";
        }
        byte[] key = box.publicKey();
        announcedKey = key;
        int sum = 0;
        for (byte b : key) {
            sum += b;
        }
        ShareLog.writeShort(r.value, 0, (short) 1);
        ShareLog.writeShort(r.value, 2, (short) key.length);
        ShareLog.writeShort(r.value, 4, (short) 0);
        r.value[7] = 2;
        ShareLog.writeShort(r.value, 8, (short) sum);
        return "key info: RSA key " + key.length + " bytes, checksum " + (short) sum + ", mode 2";
    }

    /** Key chunk (cmd 24, value 0-3 offset, 4-7 length): 12 key bytes in value, the next 20 in ext. */
    private String keyChunk(RequestReplyPacket p, RequestReplyPacket r) {
        int offset = ShareLog.readInt(p.value, 0);
        int length = ShareLog.readInt(p.value, 4);
        byte[] key = announcedKey;
        if (offset < 0 || offset > key.length || length < 0) {
            r.cmd = 0;
            return "key chunk offset " + offset + " out of range";
        }
        int n = Math.min(Math.min(length, 32), key.length - offset);
        int inValue = Math.min(n, 12);
        System.arraycopy(key, offset, r.value, 0, inValue);
        System.arraycopy(key, offset + inValue, r.extData, 0, n - inValue);
        r.extLen = 20;
        return "key chunk offset " + offset + " length " + n;
    }

    /** Text into value (12 bytes) and, when allowed and longer, on into ext (20 bytes). */
    private static String putText(RequestReplyPacket r, String text, boolean useExt) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(bytes.length, useExt ? 32 : 12);
        int inValue = Math.min(n, 12);
        System.arraycopy(bytes, 0, r.value, 0, inValue);
        if (n > 12) {
            System.arraycopy(bytes, 12, r.extData, 0, n - 12);
            r.extLen = n - 12;
        }
        return new String(bytes, 0, n, StandardCharsets.UTF_8);
    }

    private static String text(RequestReplyPacket p) {
        byte[] all = new byte[12 + p.extLen];
        System.arraycopy(p.value, 0, all, 0, 12);
        System.arraycopy(p.extData, 0, all, 12, p.extLen);
        int end = 0;
        while (end < all.length && all[end] != 0) {
            end++;
        }
        return new String(all, 0, end, StandardCharsets.UTF_8);
    }

    /** Sends a box request (cmdType 3 or 5) with an optional 12-byte value. */
    void sendRequest(int cmdType, int cmd, byte[] value, String what) {
        RequestReplyPacket q = new RequestReplyPacket(0);
        q.ip = (byte) (box.ip & 0xff);
        q.os = 0;
        q.cmdType = (byte) cmdType;
        q.cmd = (byte) cmd;
        q.extLen = 0;
        if (value != null) {
            System.arraycopy(value, 0, q.value, 0, 12);
        }
        box.log("control -> " + what + " (cmdType " + cmdType + " cmd " + cmd + ")");
        send(q);
    }

    private boolean send(RequestReplyPacket packet) {
        if (out == null) {
            return false;
        }
        byte[] buf = new byte[20 + packet.extLen];
        packet.encode(buf);
        PacketCipher.transform(buf, 0, 20);
        if (packet.extLen > 0) {
            PacketCipher.transform(buf, 20, packet.extLen);
        }
        synchronized (out) {
            try {
                out.write(buf);
                out.flush();
                return true;
            } catch (IOException e) {
                box.log("control send failed: " + e);
                close();
                return false;
            }
        }
    }

    private static String name(String commaName) {
        return commaName.startsWith(",") ? commaName.substring(1) : commaName;
    }

    private static String hex(byte[] b, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n && i < b.length; i++) {
            sb.append(String.format("%02x", b[i] & 0xff));
        }
        return sb.toString();
    }
}
