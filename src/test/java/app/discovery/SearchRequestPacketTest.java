package app.discovery;

import static org.junit.Assert.assertEquals;

import androidx.activity.ShareLog;

import org.junit.Test;

/** The search request's length byte, dataLen and size follow the customer's encoded bytes. */
public class SearchRequestPacketTest {
    @Test
    public void lengthsCountTheEncodedBytesOfALongOrNonAsciiCustomer() {
        // The names are short ASCII, 200 bytes (past what a signed byte holds), and multi-byte
        // characters whose byte count exceeds their length.
        for (String customer : new String[] {"mtc4000", "m".repeat(200), "mtc4000 \u00e9\u4e2d"}) {
            byte[] text = customer.getBytes();
            byte[] buf = new byte[1024];
            assertEquals(22 + text.length, new SearchRequestPacket(customer, 0x0100007f).toBytes(buf));
            assertEquals(text.length + 2, ShareLog.readInt(buf, 16));
            // Masked with 0xff, so the 200-byte name reads as 200, not -56.
            assertEquals(text.length, buf[20] & 0xff);
            assertEquals(18, buf[21 + text.length]);
        }
    }
}
