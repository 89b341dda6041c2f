/*
 * Coordinates a native token bridge under one lock and a generation counter. beforeAuthentication,
 * identityChanged and close each bump the generation. Any result or notification posted to the UI
 * dispatcher first checks, under the same lock, that it is still current and that the owner is not
 * closed before it reaches storage or the caller.
 */
package eg.shifti.online;

/** Single owner of native token state. Stale completions are
 * generation-fenced and invalidation is delivered through the UI dispatcher. */
public final class NativeSessionOwner {
    public interface Dispatcher { void post(Runnable work); }
    public interface Scope { void invalidated(String uid, long epoch); }

    private final NativeTokenBridge bridge;
    private final Dispatcher ui;
    private final Scope storage;
    /**
     * Guarded by this object's monitor; each posted runnable takes the lock again before comparing
     * its captured value with it.
     */
    private long generation = 0L;
    private boolean closed = false;

    public NativeSessionOwner(NativeTokenBridge bridge, Dispatcher ui, final Scope storage) {
        if (bridge == null || ui == null || storage == null) throw new IllegalArgumentException();
        this.bridge = bridge;
        this.ui = ui;
        this.storage = storage;
    }

    /** Called before a new authentication. Orphans older callbacks, clears
     * the bridge, and later notifies the storage scope through the UI
     * dispatcher. */
    public synchronized void beforeAuthentication() {
        if (closed) return;
        final long g = ++generation;
        bridge.clear();
        // The epoch is read when the posted work runs, unlike identityChanged, which captures uid
        // and epoch at call time.
        ui.post(new Runnable() { public void run() {
            synchronized (NativeSessionOwner.this) {
                if (!closed && g == generation) storage.invalidated("", bridge.epoch());
            }
        } });
    }

    public synchronized void identityChanged() {
        if (closed) return;
        final long g = ++generation;
        bridge.identityChanged();
        final String uid = bridge.uid();
        final long epoch = bridge.epoch();
        ui.post(new Runnable() { public void run() {
            synchronized (NativeSessionOwner.this) {
                if (!closed && g == generation) storage.invalidated(uid, epoch);
            }
        } });
    }

    /**
     * Throws once closed. Example: a refresh started at generation 3 whose completion runs after
     * identityChanged moved it to 4 reaches neither complete nor failed; a lease is also passed on
     * only if bridge.valid accepts it.
     */
    public synchronized NativeTokenBridge.Operation refresh(
            final NativeTokenBridge.Result result) {
        if (closed) throw new IllegalStateException("session closed");
        final long g = generation;
        return bridge.refresh(new NativeTokenBridge.Result() {
            public void complete(final TokenLease.Lease lease) {
                ui.post(new Runnable() { public void run() {
                    synchronized (NativeSessionOwner.this) {
                        if (!closed && g == generation && bridge.valid(lease))
                            result.complete(lease);
                    }
                } });
            }
            public void failed() {
                ui.post(new Runnable() { public void run() {
                    synchronized (NativeSessionOwner.this) {
                        if (!closed && g == generation) result.failed();
                    }
                } });
            }
        });
    }

    /**
     * Idempotent; bumping the generation makes any already-posted work skip storage and callbacks.
     */
    public synchronized void close() {
        if (closed) return;
        closed = true;
        ++generation;
        bridge.clear();
    }
}
