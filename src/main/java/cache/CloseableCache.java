/*
 * Keeps AutoCloseable resources, some under string keys and some in an unkeyed set, and closes
 * them as a group. The lock field guards both collections. addCloseable swaps a keyed entry while
 * holding the lock and closes the displaced value after releasing it. close sets the volatile
 * closed flag first and then closes every held value while holding the lock. It keeps the first
 * failure and attaches later ones as suppressed exceptions. The flag is checked both before and
 * inside the lock, so a value added during shutdown is closed instead of stored.
 */
package cache;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class CloseableCache {

    /**
     * Monitor for both collections; getCloseable, addCloseable and close synchronize on this
     * object rather than on the cache itself.
     */
    public final CacheLock lock = new CacheLock();

    public final Map<String, AutoCloseable> keyedCloseables;
    public final Set<AutoCloseable> unkeyedCloseables;
    /**
     * Volatile so the unlocked check in addCloseable and close sees a write made by another
     * thread's close.
     */
    public volatile boolean closed;

    public CloseableCache() {
        keyedCloseables = new LinkedHashMap<>();
        unkeyedCloseables = new LinkedHashSet<>();
    }

    /**
     * Static route into closeQuietly, used by closeKeepingFirst for each stored value.
     */
    public static final void closeOne(final CloseableCache cache, final AutoCloseable closeable) {
        cache.closeQuietly(closeable);
    }

    /**
     * Returns the live set, not a copy, so changes through it bypass the lock unless the caller
     * synchronizes on lock.
     */
    public static final Set<AutoCloseable> getUnkeyedCloseables(final CloseableCache cache) {
        return cache.unkeyedCloseables;
    }

    /**
     * Returns the live map, not a copy, with the same locking concern as the unkeyed set.
     */
    public static final Map<String, AutoCloseable> getKeyedCloseables(final CloseableCache cache) {
        return cache.keyedCloseables;
    }

    // Failures while closing are rethrown wrapped in a RuntimeException.
    public final void closeQuietly(AutoCloseable autoCloseable) {
        // A null argument does nothing, so a put that replaced no previous value closes nothing.
        if (autoCloseable == null) return;

        try {
            autoCloseable.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final AutoCloseable getCloseable(final String key) {
        final AutoCloseable result;
        synchronized (this.lock) {
            result = this.keyedCloseables.get(key);
        }
        return result;
    }

    // Once closed, a newly added closeable is closed right away; otherwise the one it replaces is closed.
    public final void addCloseable(final String key, final AutoCloseable closeable) {
        if (closed) {
            this.closeQuietly(closeable);
            return;
        }

        AutoCloseable autoCloseable = null;
        // closed is read again here because close may have set it after the unlocked check above.
        synchronized (this.lock) {
            // Once closed, the argument itself is closed; otherwise put returns the previous value
            // for the key, or null. Either is closed after the lock is released.
            autoCloseable = closed ? closeable : this.keyedCloseables.put(key, closeable);
        }

        // Closing after the lock is released keeps a slow close from blocking other callers of the
        // cache.
        this.closeQuietly(autoCloseable);
    }

    public final void close() {
        if (closed) return;

        // Set before taking the lock, so an addCloseable racing with this shutdown closes its own
        // argument rather than storing it.
        closed = true;

        RuntimeException failure = null;
        synchronized (this.lock) {
            for (AutoCloseable value : keyedCloseables.values()) {
                failure = closeKeepingFirst(value, failure);
            }
            for (AutoCloseable value : unkeyedCloseables) {
                failure = closeKeepingFirst(value, failure);
            }

            // Only the unkeyed set is emptied here; the keyed map keeps its entries.
            unkeyedCloseables.clear();
        }
        // Thrown only after every value has been attempted and the lock has been released.
        if (failure != null) throw failure;

    }

    /**
     * Closes one value and folds any failure into the running one. For example, if A fails and
     * then B fails, the call for A returns A, and the call for B adds B to A as suppressed and
     * returns A.
     */
    private RuntimeException closeKeepingFirst(final AutoCloseable value, final RuntimeException failure) {
        try {
            closeOne(this, value);
        } catch (RuntimeException e) {
            if (failure == null) return e;
            failure.addSuppressed(e);
        }
        return failure;
    }
}
