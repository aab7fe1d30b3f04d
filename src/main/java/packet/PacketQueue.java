package packet;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Unbounded frame queue between one producer thread and one consumer thread.
 */
public class PacketQueue {
    private final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<Frame>();

    public void put(Frame frame) {
        // offer never blocks or fails on an unbounded queue, so put returns at once.
        frames.offer(frame);
    }

    /**
     * Waits up to ms for a frame; null on timeout or interrupt.
     */
    public Frame poll(long ms) {
        try {
            // An interrupt is reported like a timeout, and the thread's interrupt flag is left
            // cleared.
            return frames.poll(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void clear() {
        // Queued frames are dropped without release(false), so pooled ones are not handed back.
        frames.clear();
    }
}
