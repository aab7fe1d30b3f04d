// Stand-in for a screen-mirroring receiver box: speaks the app's protocol on loopback for runs and tests.
package receiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.activity.ShareLog;

import app.discovery.BasePacket;

import protocol.PacketCipher;

/**
 * Plays one or more receiver boxes on this machine, on loopback only. Box i (1, 2, ...) lives at
 * 127.0.0.(i+1): the first box is 127.0.0.2, the second 127.0.0.3. Search requests are heard on
 * 127.0.0.1:8889 (broadcast) and 127.0.0.1:8887 (multicast, when the app's group is set to
 * 127.0.0.1) and every live box answers from its own address; each box answers the password check
 * on UDP 6777, logs the wake-up on UDP 20005, serves the control connection on TCP 20000 and takes
 * video on TCP 20002 and audio on TCP 20003. Every command and media packet it gets is printed.
 *
 * <p>Command line (app classes and the android-all jar on the class path):
 * <pre>
 *   java receiver.Receiver [--encrypt] [--quiet] --box SPEC [--box SPEC ...]
 *   SPEC = NAME[,pass=P][,type=T][,version=V][,customer=C][,host=H][,fps=N][,func=N][,encrypt][,refuse][,silent]
 *   e.g. --box "Alpha 10" --box "Beta,pass=1234,type=WMB2,version=2.1,customer=mtc4000" --encrypt
 * </pre>
 * Defaults: no password, type WMB2, version 1.0, customer mtc4000, host name = NAME, fps 30.
 * --encrypt makes every box ask for encrypted media (RSA-1024 key in cmd 23/24, mode 2).
 * --quiet stops printing heartbeat lines (they are still logged).
 * Standard input takes one command a line, N being the box number:
 * <pre>
 *   stop-share N | disconnect N | keyframe N [fps width height] | full N | silent N [on|off]
 *   refuse N on|off | encrypt N on|off | kill N (stop answering search) | revive N | list | help | quit
 * </pre>
 * At the end of standard input the receiver keeps running until it is killed.
 *
 * <p>In-process use: {@code Receiver r = new Receiver(); Box b = r.addBox("Alpha", null, "WMB2");
 * r.start(); ... r.stop();} then {@link #lines()}, {@link #waitFor(String, long)} and
 * {@link #count(String)} show what it got; the Box methods do the on-demand actions.
 */
public final class Receiver {
    public static final int BROADCAST_PORT = 8889;
    public static final int MULTICAST_PORT = 8887;

    /** Every line the receiver printed, in order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public final List<Box> boxes = Collections.synchronizedList(new ArrayList<Box>());
    public volatile boolean echo = true;
    public volatile boolean echoHeartbeats = true;
    public volatile boolean encrypt = false;
    public volatile boolean running = false;
    private final List<DatagramSocket> searchSockets = new ArrayList<DatagramSocket>();

    /** Adds a box at the next loopback address; it is started at once if the receiver runs. */
    public Box addBox(String name, String password, String type) {
        synchronized (boxes) {
            Box box = new Box(this, boxes.size() + 1, name, password, type);
            box.encrypt = encrypt;
            boxes.add(box);
            if (running) {
                try {
                    box.start();
                } catch (IOException e) {
                    log("box" + box.index + " start failed: " + e);
                }
            }
            return box;
        }
    }

    /** The box numbered n (1 = the first, at 127.0.0.2). */
    public Box box(int n) {
        if (n < 1 || n > boxes.size()) {
            throw new IllegalArgumentException("no box " + n);
        }
        return boxes.get(n - 1);
    }

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        running = true;
        for (int port : new int[] { BROADCAST_PORT, MULTICAST_PORT }) {
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress("127.0.0.1", port));
            searchSockets.add(socket);
            Thread thread = new Thread(() -> Box.receiveEach(socket, () -> running, datagram -> answerSearch(datagram, port)),
                    "receiver-search-" + port);
            thread.setDaemon(true);
            thread.start();
        }
        log("search listening on 127.0.0.1:" + BROADCAST_PORT + " and 127.0.0.1:" + MULTICAST_PORT);
        for (Box box : snapshot()) {
            box.start();
        }
    }

    public synchronized void stop() {
        running = false;
        for (DatagramSocket socket : searchSockets) {
            socket.close();
        }
        searchSockets.clear();
        for (Box box : snapshot()) {
            box.stop();
        }
        log("receiver stopped");
    }

    /** Sets the encryption wish of every box (and of boxes added later). */
    public void setEncrypt(boolean on) {
        encrypt = on;
        for (Box box : snapshot()) {
            box.setEncrypt(on);
        }
    }

    public List<Box> snapshot() {
        synchronized (boxes) {
            return new ArrayList<Box>(boxes);
        }
    }

    /** A copy of the log lines so far. */
    public List<String> lines() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    /** Waits until a log line contains text; true if one did within timeoutMs. */
    public boolean waitFor(String text, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        int from = 0;
        while (true) {
            List<String> now = lines();
            for (int i = from; i < now.size(); i++) {
                if (now.get(i).contains(text)) {
                    return true;
                }
            }
            from = now.size();
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The sum over all boxes of one media counter (see {@link Box#count(String)}). */
    public int count(String key) {
        int sum = 0;
        for (Box box : snapshot()) {
            sum += box.count(key);
        }
        return sum;
    }

    void log(String line) {
        log.add(line);
        if (echo && (echoHeartbeats || !line.contains("heartbeat"))) {
            System.out.println(line);
        }
    }

    private void answerSearch(DatagramPacket datagram, int port) {
        byte[] buf = datagram.getData();
        int len = datagram.getLength();
        if (!datagram.getAddress().isLoopbackAddress() || len < 20) {
            return;
        }
        byte[] data = new byte[Math.max(len, 22)];
        System.arraycopy(buf, 0, data, 0, len);
        PacketCipher.transform(data, 0, len);
        BasePacket request = new BasePacket(0);
        request.parse(data);
        String source = datagram.getAddress().getHostAddress() + ":" + datagram.getPort();
        if (request.code != 5) {
            log("search :" + port + " <- code " + request.code + " from " + source + " (ignored)");
            return;
        }
        int n = data[20] & 0xff;
        String customer = new String(data, 21, Math.max(0, Math.min(n, len - 21)));
        log("search :" + port + " <- request from " + source + " hostIp=" + ShareLog.intToIp(request.hostIp)
                + " customer=" + customer);
        for (Box box : snapshot()) {
            box.answerSearch(datagram.getSocketAddress(), port);
        }
    }

    public static void main(String[] args) throws Exception {
        Receiver receiver = new Receiver();
        boolean encryptAll = false;
        List<String> specs = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--encrypt")) {
                encryptAll = true;
            } else if (args[i].equals("--quiet")) {
                receiver.echoHeartbeats = false;
            } else if (args[i].equals("--box") && i + 1 < args.length) {
                specs.add(args[++i]);
            } else {
                System.err.println("usage: receiver.Receiver [--encrypt] [--quiet] --box NAME[,pass=P][,type=T]"
                        + "[,version=V][,customer=C][,host=H][,fps=N][,func=N][,encrypt][,refuse][,silent] ...");
                System.exit(2);
            }
        }
        if (specs.isEmpty()) {
            specs.add("Receiver");
        }
        receiver.encrypt = encryptAll;
        for (String spec : specs) {
            String[] parts = spec.split(",");
            Box box = receiver.addBox(parts[0].trim(), null, "WMB2");
            for (int p = 1; p < parts.length; p++) {
                String part = parts[p].trim();
                int eq = part.indexOf('=');
                String key = eq < 0 ? part : part.substring(0, eq);
                String value = eq < 0 ? "" : part.substring(eq + 1);
                switch (key) {
                    case "pass": box.password = value; break;
                    case "type": box.type = value; break;
                    case "version": box.version = value; break;
                    case "customer": box.customer = value; break;
                    case "host": box.hostName = value; break;
                    case "fps": box.fps = Integer.parseInt(value); break;
                    case "func": box.func = Integer.parseInt(value); break;
                    case "encrypt": box.encrypt = true; break;
                    case "refuse": box.refuse = true; break;
                    case "silent": box.silent = true; break;
                    default:
                        System.err.println("unknown box option: " + part);
                        System.exit(2);
                }
            }
        }
        receiver.start();
        for (Box box : receiver.snapshot()) {
            receiver.log(box.describe());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit") || line.equals("exit")) {
                receiver.stop();
                System.exit(0);
            }
            try {
                receiver.command(line);
            } catch (RuntimeException e) {
                receiver.log("command failed: " + line + " (" + e + ")");
            }
        }
        // Standard input ended: keep serving until the process is killed.
        Thread.currentThread().join();
    }

    /** Runs one standard-input command (see the class comment). */
    public void command(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("list")) {
            for (Box box : snapshot()) {
                log(box.describe());
            }
            return;
        }
        if (w[0].equals("help") || w.length < 2) {
            log("commands: stop-share N | disconnect N | keyframe N [fps w h] | full N | silent N [on|off]"
                    + " | refuse N on|off | encrypt N on|off | kill N | revive N | list | quit");
            return;
        }
        Box box = box(Integer.parseInt(w[1]));
        boolean on = w.length < 3 || !w[2].equals("off");
        switch (w[0]) {
            case "stop-share": box.requestStopShare(); break;
            case "disconnect": box.requestDisconnect(); break;
            case "keyframe":
                if (w.length >= 5) {
                    box.requestKeyFrame(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                } else {
                    box.requestKeyFrame();
                }
                break;
            case "full": box.requestFullShare(); break;
            case "silent": box.setSilent(on); break;
            case "refuse": box.refuseShare(on); break;
            case "encrypt": box.setEncrypt(on); break;
            case "kill": box.setSearchable(false); break;
            case "revive": box.setSearchable(true); break;
            default: log("unknown command: " + line);
        }
    }
}
