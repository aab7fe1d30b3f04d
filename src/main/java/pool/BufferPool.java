package pool;

import java.util.ArrayList;

import packet.Frame;

/**
 * A bounded set of reusable frames. poll lends a free frame big enough for the request, growing
 * the set up to maxFrames; release(false) on the frame gives it back.
 */
public class BufferPool {
    public ArrayList<Frame> buffers = new ArrayList<Frame>();
    public int maxFrames;
    public int minSize;

    public BufferPool(int maxFrames, int minSize) {
        this.maxFrames = maxFrames;
        this.minSize = minSize;
    }

    private ArrayList<Frame> frames() {
        return buffers;
    }

    /**
     * A free frame whose data holds at least size bytes, marked in use, or null when all are lent.
     */
    public synchronized Frame poll(int size) {
        ArrayList<Frame> list = frames();
        // The first free frame that fits is lent. A free but too small frame is kept as a
        // fallback.
        Frame small = null;
        for (Frame frame : list) {
            if (!frame.inUse) {
                if (frame.data != null && frame.data.length >= size) {
                    frame.release(true);
                    // length restarts at 0, so data from the last use is not read as content.
                    frame.length = 0;
                    return frame;
                }
                small = frame;
            }
        }
        if (list.size() < maxFrames) {
            // A new frame gets at least minSize bytes: with minSize 1500, a 200-byte request gets
            // 1500 bytes.
            Frame frame = new Frame(Math.max(size, minSize));
            list.add(frame);
            frame.release(true);
            return frame;
        }
        if (small != null) {
            // The pool is full, so the small free frame gets a new array and its old data is
            // dropped.
            small.data = new byte[Math.max(size, minSize)];
            small.release(true);
            small.length = 0;
            return small;
        }
        return null;
    }

    /**
     * Marks every frame free again.
     */
    public synchronized void reset() {
        // This also frees frames their borrowers still hold.
        for (Frame frame : frames()) {
            frame.release(false);
        }
    }

    public synchronized void clear() {
        // Frames still lent stay usable but can no longer return to the pool.
        frames().clear();
    }

    @Override
    public synchronized String toString() {
        int used = 0;
        for (Frame frame : frames()) {
            if (frame.inUse) {
                used++;
            }
        }
        return "BufferPool max=" + maxFrames + ",count=" + frames().size() + ",inUse=" + used;
    }
}
