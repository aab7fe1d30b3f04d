package packet;

import app.share2.PacketHeader;

/**
 * One buffer of a packet on its way through a queue; a pooled frame goes back to its pool when
 * released.
 */
public class Frame {
    public byte[] data;
    public int length;
    public long timestamp;
    public PacketHeader header;
    /**
     * It is volatile so that a frame freed on one thread shows as free to a pool polling on
     * another.
     */
    public volatile boolean inUse;

    public Frame() {
    }

    public Frame(int size) {
        this.data = new byte[size];
    }

    /**
     * Sets the in-use flag; false hands the frame back to the pool that lent it.
     */
    public void release(boolean inUse) {
        // Passing true marks the frame lent; the pool only hands out frames where this is false.
        this.inUse = inUse;
    }
}
