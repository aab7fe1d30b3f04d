package evlemex.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import packet.Frame;
import packet.PacketQueue;
import pool.BufferPool;
import protocol.PacketCipher;

/** The control reader rebuilds packets whose header and extension arrive in several pieces. */
@RunWith(RobolectricTestRunner.class)
public class SocketWorkerThreadTest {
    private static byte[] packet(int cmd, int extLen) {
        RequestReplyPacket p = new RequestReplyPacket(0);
        p.cmdType = 3;
        p.cmd = (byte) cmd;
        p.extLen = extLen;
        Arrays.fill(p.value, (byte) cmd);
        Arrays.fill(p.extData, (byte) 7);
        // 20 header bytes, followed by extLen extension bytes.
        byte[] bytes = new byte[20 + extLen];
        p.encode(bytes);
        return bytes;
    }

    @Test
    public void headerAndExtensionSplitIntoThreeBytePiecesMakeWholeFrames() throws Exception {
        // One packet with an extension and one without, so both read paths are covered.
        byte[][] sent = {packet(12, 5), packet(0, 0)};
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        for (byte[] p : sent) {
            byte[] scrambled = p.clone();
            // Header and extension are scrambled as two separate runs, not as one 25-byte block.
            PacketCipher.transform(scrambled, 0, 20);
            PacketCipher.transform(scrambled, 20, p.length - 20);
            wire.write(scrambled);
        }
        InputStream pieces = new ByteArrayInputStream(wire.toByteArray()) {
            // At most 3 bytes per read, so the 20-byte header and the 5-byte extension each arrive
            // over several reads.
            @Override public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        Socket socket = new Socket() {
            @Override public InputStream getInputStream() {
                return pieces;
            }
        };
        PacketQueue queue = new PacketQueue();
        // run() is called on this thread. The test relies on it returning once the stream is
        // exhausted.
        new SocketWorkerThread(socket, new BufferPool(40, 2), queue).run();
        for (byte[] p : sent) {
            Frame frame = queue.poll(0);
            assertEquals(p.length, frame.length);
            // Each frame must hold the unscrambled packet, byte for byte.
            assertArrayEquals(p, Arrays.copyOf(frame.data, frame.length));
        }
        // The leftover pieces must not make a third frame.
        assertNull(queue.poll(0));
    }
}
