package app.util;

import common.SimplePool;

/**
 * SimplePool wrapper that serializes acquire and release on its own lock so several threads can
 * share one pool.
 */
public final class SyncPool<T> extends SimplePool<T> {
    public final Object lock;

    public SyncPool() {
        super(12, 1);
        this.lock = new Object();
    }

    @Override // common.SimplePool
    public final T acquire() {
        // Every access to the base pool goes through this same lock; calling super directly would
        // bypass it.
        synchronized (this.lock) {
            return super.acquire();
        }
    }

    @Override // common.SimplePool
    public final boolean release(T instance) {
        synchronized (this.lock) {
            return super.release(instance);
        }
    }
}
