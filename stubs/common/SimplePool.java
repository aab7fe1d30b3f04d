// Stand-in for androidx.core Pools.SimplePool (in the app's package common): acquire and release.
package common;

/** Keeps up to a fixed number of released objects for reuse. */
public class SimplePool<T> {
    private final Object[] pool;
    private int size;

    /** A pool of at most maxPoolSize objects; the second number has no effect here. */
    public SimplePool(int maxPoolSize, int unused) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        pool = new Object[maxPoolSize];
    }

    /** A kept object, or null when the pool is empty. */
    @SuppressWarnings("unchecked")
    public T acquire() {
        if (size == 0) {
            return null;
        }
        size--;
        T instance = (T) pool[size];
        pool[size] = null;
        return instance;
    }

    /** Keeps the object; false when the pool is full. */
    public boolean release(T instance) {
        for (int i = 0; i < size; i++) {
            if (pool[i] == instance) {
                throw new IllegalStateException("Already in the pool!");
            }
        }
        if (size == pool.length) {
            return false;
        }
        pool[size++] = instance;
        return true;
    }
}
