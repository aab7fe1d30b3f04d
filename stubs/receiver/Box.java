// Stand-in for a screen-mirroring receiver box: speaks the app's protocol on loopback for runs and tests.
package receiver;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import androidx.activity.ShareLog;

import app.discovery.BasePacket;

import protocol.PacketCipher;

/**
 * One receiver box at its own loopback address: search answers, password check (UDP 6777),
 * wake-up (UDP 20005), control (TCP 20000), video (TCP 20002) and audio (TCP 20003).
 * The public fields may be changed at any time; they are read when the next packet needs them.
 */
public final class Box {
    public final Receiver receiver;
    public final int index;
    public final String address;
    /** The address as an int in WifiInfo order, as the app's packets carry it. */
    public final int ip;
    public volatile String name;
    public volatile String password;
    public volatile String type;
    public volatile String version = "1.0";
    public volatile String customer = "mtc4000";
    public volatile String hostName;
    public volatile int fps = 30;
    public volatile int func = 0;
    public volatile boolean encrypt = false;
    public volatile boolean refuse = false;
    public volatile boolean silent = false;
    public volatile boolean searchable = true;
    public volatile boolean running = false;

    /** What the client told the box: its name (cmd 7), UDP port (21), IP (26), display size (5). */
    public volatile String clientName;
    public volatile int clientUdpPort;
    public volatile String clientIp;
    public volatile int displayWidth = 1920;
    public volatile int displayHeight = 1080;
    public volatile boolean sharing = false;

    private final Map<String, AtomicInteger> counters = new ConcurrentHashMap<String, AtomicInteger>();
    private final List<java.io.Closeable> sockets = new ArrayList<java.io.Closeable>();
    private final Map<Integer, DatagramSocket> replySockets = new ConcurrentHashMap<Integer, DatagramSocket>();
    private final List<ControlLink> links = new ArrayList<ControlLink>();
    private final List<MediaLink> mediaLinks = new ArrayList<MediaLink>();
    private KeyPair keyPair;

    Box(Receiver receiver, int index, String name, String password, String type) {
        this.receiver = receiver;
        this.index = index;
        this.address = "127.0.0." + (index + 1);
        this.ip = ShareLog.ipToInt(address);
        this.name = name;
        this.password = password;
        this.type = type == null ? "WMB2" : type;
    }

    public String describe() {
        return "box" + index + " " + address + " name=" + name + " type=" + type + " version=" + version
                + " customer=" + customer + " password=" + (hasPassword() ? password : "(none)")
                + " encrypt=" + encrypt + " refuse=" + refuse + " silent=" + silent + " searchable=" + searchable;
    }

    public boolean hasPassword() {
        String p = password;
        return p != null && !p.isEmpty();
    }

    void log(String text) {
        receiver.log("[box" + index + " " + address + "] " + text);
    }

    /** Counters: "video", "audio" (packets), "video.IDR/SPS/PPS/P/heartbeat/key", "video.decrypted", ... */
    public int count(String key) {
        AtomicInteger c = counters.get(key);
        return c == null ? 0 : c.get();
    }

    void increment(String key) {
        counters.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
    }

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        running = true;
        DatagramSocket auth;
        DatagramSocket wake;
        ServerSocket control;
        ServerSocket video;
        ServerSocket audio;
        try {
            InetAddress local = InetAddress.getByName(address);
            auth = udp(local, 6777);
            wake = udp(local, 20005);
            control = tcp(local, 20000);
            video = tcp(local, 20002);
            audio = tcp(local, 20003);
        } catch (IOException e) {
            stop();
            throw e;
        }
        if (encrypt) {
            publicKey();
        }
        thread("auth", () -> receiveEach(auth, () -> running, datagram -> checkPassword(auth, datagram)));
        thread("wake", () -> receiveEach(wake, () -> running, this::logWakeUp));
        thread("control", () -> acceptLoop(control, 0));
        thread("video", () -> acceptLoop(video, 1));
        thread("audio", () -> acceptLoop(audio, 2));
        log("up: search answers, password 6777, wake-up 20005, control 20000, video 20002, audio 20003");
    }

    /** Closes every socket of the box; it no longer answers anything. */
    public synchronized void stop() {
        if (!running && sockets.isEmpty()) {
            return;
        }
        running = false;
        for (java.io.Closeable c : sockets) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
        for (DatagramSocket s : replySockets.values()) {
            s.close();
        }
        replySockets.clear();
        for (ControlLink link : linksSnapshot()) {
            link.close();
        }
        synchronized (mediaLinks) {
            for (MediaLink link : mediaLinks) {
                link.close();
            }
            mediaLinks.clear();
        }
        log("stopped");
    }

    // ---- on-demand actions (each returns false when no control connection is open) ----

    /** Asks the client to stop sharing (cmdType 5 cmd 3). */
    public boolean requestStopShare() {
        return send(5, 3, null, "stop-share request");
    }

    /** Tells the client to disconnect (cmdType 5 cmd 8). */
    public boolean requestDisconnect() {
        return send(5, 8, null, "disconnect request");
    }

    /** Asks for a key frame at the box's fps and the last display size the client announced. */
    public boolean requestKeyFrame() {
        return requestKeyFrame(fps, displayWidth, displayHeight);
    }

    /** Key-frame request (cmdType 5 cmd 4): value[0] fps, 2-3 width, 4-5 height. */
    public boolean requestKeyFrame(int frameRate, int width, int height) {
        byte[] value = new byte[12];
        value[0] = (byte) frameRate;
        ShareLog.writeShort(value, 2, (short) width);
        ShareLog.writeShort(value, 4, (short) height);
        return send(5, 4, value, "key-frame request fps=" + frameRate + " " + width + "x" + height);
    }

    /** Asks for full-screen sharing (cmdType 3 cmd 12, value[1] = 16). */
    public boolean requestFullShare() {
        byte[] value = new byte[12];
        value[1] = 16;
        return send(3, 12, value, "full-share request");
    }

    /** Stops sending heartbeats and replies, so the client times out after 6 s. */
    public void goSilent() {
        setSilent(true);
    }

    public void setSilent(boolean on) {
        silent = on;
        log("silent " + (on ? "on" : "off"));
    }

    /** While on, share requests (cmd 0/1) are refused. */
    public void refuseShare(boolean on) {
        refuse = on;
        log("refuse share " + (on ? "on" : "off"));
    }

    /** While on, key info (cmd 23) carries the RSA key and mode 2; taken at the next cmd 23. */
    public void setEncrypt(boolean on) {
        encrypt = on;
        log("encrypt " + (on ? "on" : "off"));
    }

    /** While off, the box does not answer search requests ("kill"). */
    public void setSearchable(boolean on) {
        searchable = on;
        log("search answers " + (on ? "on" : "off"));
    }

    public boolean isConnected() {
        return currentLink() != null;
    }

    private boolean send(int cmdType, int cmd, byte[] value, String what) {
        ControlLink link = currentLink();
        if (link == null) {
            log(what + ": no control connection");
            return false;
        }
        link.sendRequest(cmdType, cmd, value, what);
        return true;
    }

    ControlLink currentLink() {
        synchronized (links) {
            for (int i = links.size() - 1; i >= 0; i--) {
                if (!links.get(i).closed) {
                    return links.get(i);
                }
            }
            return null;
        }
    }

    private List<ControlLink> linksSnapshot() {
        synchronized (links) {
            return new ArrayList<ControlLink>(links);
        }
    }

    void removeLink(ControlLink link) {
        synchronized (links) {
            links.remove(link);
        }
    }

    void removeMediaLink(MediaLink link) {
        synchronized (mediaLinks) {
            mediaLinks.remove(link);
        }
    }

    // ---- RSA key of the box ----

    synchronized byte[] publicKey() {
        if (keyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                keyPair = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return keyPair.getPublic().getEncoded();
    }

    synchronized PrivateKey privateKey() {
        publicKey();
        return keyPair.getPrivate();
    }

    // ---- search, password, wake-up ----

    /** Sends the code-514 device info to the requester, from this box's address. */
    void answerSearch(SocketAddress to, int port) {
        if (!running || !searchable || !isLoopback(to)) {
            return;
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] versionBytes = version.getBytes(StandardCharsets.UTF_8);
        byte[] customerBytes = customer.getBytes(StandardCharsets.UTF_8);
        byte[] buf = new byte[28 + nameBytes.length + versionBytes.length + customerBytes.length];
        BasePacket header = new BasePacket(ip);
        header.code = 514;
        header.dataLen = buf.length - 20;
        header.toBytes(buf);
        buf[20] = (byte) nameBytes.length;
        buf[21] = (byte) versionBytes.length;
        buf[22] = (byte) (hasPassword() ? 1 : 0);
        buf[23] = (byte) customerBytes.length;
        ShareLog.writeInt(buf, 24, func);
        System.arraycopy(nameBytes, 0, buf, 28, nameBytes.length);
        System.arraycopy(versionBytes, 0, buf, 28 + nameBytes.length, versionBytes.length);
        System.arraycopy(customerBytes, 0, buf, 28 + nameBytes.length + versionBytes.length, customerBytes.length);
        PacketCipher.transform(buf, 0, buf.length);
        try {
            DatagramSocket socket = replySocket(port);
            socket.send(new DatagramPacket(buf, buf.length, to));
            log("search -> " + to + " name=" + name + " version=" + version + " hasPass=" + hasPassword()
                    + " customer=" + customer + " (from :" + socket.getLocalPort() + ")");
        } catch (IOException e) {
            log("search answer failed: " + e);
        }
    }

    /** The socket the answers go out from: this box's address, on the port the request came to if free. */
    private DatagramSocket replySocket(int port) throws IOException {
        DatagramSocket socket = replySockets.get(port);
        if (socket == null || socket.isClosed()) {
            InetAddress local = InetAddress.getByName(address);
            try {
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(local, port));
            } catch (BindException e) {
                socket.close();
                socket = new DatagramSocket(new InetSocketAddress(local, 0));
            }
            replySockets.put(port, socket);
        }
        return socket;
    }

    /** Hands each datagram that socket receives to handler, until the socket closes or running turns false. */
    static void receiveEach(DatagramSocket socket, BooleanSupplier running, Consumer<DatagramPacket> handler) {
        byte[] buf = new byte[2048];
        while (running.getAsBoolean() && !socket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(datagram);
            } catch (IOException e) {
                break;
            }
            handler.accept(datagram);
        }
    }

    private void checkPassword(DatagramSocket socket, DatagramPacket datagram) {
        byte[] buf = datagram.getData();
        int len = datagram.getLength();
        if (len < 21 || !datagram.getAddress().isLoopbackAddress()) {
            log("password check: short or foreign datagram (" + len + " bytes) ignored");
            return;
        }
        byte[] data = new byte[len];
        System.arraycopy(buf, 0, data, 0, len);
        PacketCipher.transform(data, 0, len);
        BasePacket request = new BasePacket(0);
        request.parse(data);
        if (request.code != 6) {
            log("password check: code " + request.code + " ignored");
            return;
        }
        int n = data[20] & 0xff;
        String given = new String(data, 21, Math.max(0, Math.min(n, len - 21)), StandardCharsets.UTF_8);
        boolean ok = !hasPassword() || password.equals(given);
        byte[] reply = new byte[21];
        BasePacket header = new BasePacket(ip);
        header.code = 515;
        header.dataLen = 1;
        header.toBytes(reply);
        reply[20] = (byte) (ok ? 1 : 0);
        PacketCipher.transform(reply, 0, reply.length);
        try {
            socket.send(new DatagramPacket(reply, reply.length, datagram.getSocketAddress()));
        } catch (IOException e) {
            log("password reply failed: " + e);
        }
        log("password check from " + datagram.getSocketAddress() + " password=\"" + given + "\" -> "
                + (ok ? "ok" : "wrong"));
    }

    private void logWakeUp(DatagramPacket datagram) {
        byte[] buf = datagram.getData();
        int len = datagram.getLength();
        if (len >= 28 && ShareLog.readInt(buf, 0) == 0x00574D54) {
            log("wake-up from " + datagram.getSocketAddress() + " cmd=" + ShareLog.readInt(buf, 8) + " type="
                    + ShareLog.readInt(buf, 12) + " localIp=" + ShareLog.intToIp(ShareLog.readInt(buf, 20)));
        } else {
            log("wake-up port: unknown datagram of " + len + " bytes");
        }
    }

    private void acceptLoop(ServerSocket server, int kind) {
        while (running && !server.isClosed()) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                break;
            }
            if (!socket.getInetAddress().isLoopbackAddress()) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                continue;
            }
            if (kind == 0) {
                ControlLink link = new ControlLink(this, socket);
                synchronized (links) {
                    links.add(link);
                }
                link.start();
            } else {
                MediaLink link = new MediaLink(this, socket, kind == 1);
                synchronized (mediaLinks) {
                    mediaLinks.add(link);
                }
                link.start();
            }
        }
    }

    private static boolean isLoopback(SocketAddress to) {
        return to instanceof InetSocketAddress && ((InetSocketAddress) to).getAddress() != null
                && ((InetSocketAddress) to).getAddress().isLoopbackAddress();
    }

    private DatagramSocket udp(InetAddress local, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(local, port));
        sockets.add(socket);
        return socket;
    }

    private ServerSocket tcp(InetAddress local, int port) throws IOException {
        // A socket closed while its accept thread is still blocked is released a moment later,
        // so a quick restart of the box waits for the port for up to a second.
        for (int attempt = 0; ; attempt++) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(new InetSocketAddress(local, port), 8);
                sockets.add(server);
                return server;
            } catch (BindException e) {
                server.close();
                if (attempt >= 20) {
                    throw e;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    private void thread(String what, Runnable body) {
        Thread thread = new Thread(body, "box" + index + "-" + what);
        thread.setDaemon(true);
        thread.start();
    }
}
