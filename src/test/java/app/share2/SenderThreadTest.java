package app.share2;

import static org.junit.Assert.assertFalse;

import androidx.activity.ShareLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import packet.Frame;
import packet.PacketQueue;
import settings.EncoderSettings;

/** The video sender against a box that drops the media link. */
@RunWith(RobolectricTestRunner.class)
public class SenderThreadTest {
    @Test
    public void encryptedSenderEndsWhenTheLinkDrops() throws Exception {
        // Port 0 takes any free port, and a backlog of 1 is enough for the single media link.
        try (ServerSocket box = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            EncoderSettings config = new EncoderSettings();
            config.encryptMode = 2;
            config.keyBuffer = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
            PacketQueue queue = new PacketQueue();
            int loopback = ShareLog.ipToInt("127.0.0.1");
            SenderThread sender = new SenderThread(queue, loopback, loopback, config, new byte[4096]);
            sender.remotePort = box.getLocalPort();
            sender.start();
            // accept waits until the started sender has connected.
            Socket link = box.accept();
            queue.put(frame());
            // the key has gone out when the box reads; then the box drops the link
            link.getInputStream().read(new byte[8192]);
            // A linger of 0 makes close send a TCP reset, so the sender's later writes fail
            // instead of going quietly unanswered.
            link.setSoLinger(true, 0);
            link.close();
            // a frame every 100 ms for 5 s, well within the 12 s key renewal
            for (int i = 0; i < 50 && sender.running; i++) {
                queue.put(frame());
                Thread.sleep(100);
            }
            assertFalse(sender.running);
        }
    }

    private static Frame frame() {
        Frame frame = new Frame(1052);
        frame.length = 1052;
        frame.header = new PacketHeader();
        return frame;
    }
}
