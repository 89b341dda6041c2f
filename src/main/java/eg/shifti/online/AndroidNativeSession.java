/*
 * Runs a NativeTokenBridge and a NativeSessionOwner on the Android main thread. Owner tasks are
 * posted to a main-looper Handler, and the bridge's clock gives epoch seconds. The first
 * constructor builds a FirebaseNativeProvider and a FirebaseIdentityObserver whose invalidation
 * callback forwards to owner.identityChanged. The second takes the caller's provider and has no
 * observer. refresh schedules a 30-second timeout on the same handler. After close, refresh
 * throws, valid returns false, and pending handler work is dropped.
 */
package eg.shifti.online;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class AndroidNativeSession {
    /**
     * Dispatcher tasks and refresh timeouts both go through this handler, so close clears both
     * with one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NativeTokenBridge bridge;
    private final NativeSessionOwner owner;
    private final FirebaseIdentityObserver observer;
    /**
     * Set once by close and never reset.
     */
    private boolean closed;
    public AndroidNativeSession(Activity activity, NativeSessionOwner.Scope scope) throws Exception {
        if (activity == null) throw new IllegalArgumentException();
        bridge = new NativeTokenBridge(new FirebaseNativeProvider(), new NativeTokenBridge.Clock() {
            // Whole seconds, truncated: 1234567 ms gives 1234.
            public long seconds() { return System.currentTimeMillis() / 1000L; }
        });
        owner = new NativeSessionOwner(bridge, new NativeSessionOwner.Dispatcher() {
            public void post(final Runnable task) { handler.post(task); } }, scope);
        observer = new FirebaseIdentityObserver(new FirebaseIdentityObserver.Changed() {
            public void invalidated() { owner.identityChanged(); } });
    }
    /**
     * With no observer here, identity changes reach the owner only through identityChanged().
     */
    public AndroidNativeSession(Activity activity, NativeSessionOwner.Scope scope,
        NativeTokenBridge.Provider provider) throws Exception {
        if (activity == null || provider == null) throw new IllegalArgumentException();
        bridge = new NativeTokenBridge(provider, new NativeTokenBridge.Clock() {
            public long seconds() { return System.currentTimeMillis() / 1000L; } });
        owner = new NativeSessionOwner(bridge, new NativeSessionOwner.Dispatcher() {
            public void post(final Runnable task) { handler.post(task); } }, scope);
        observer = null;
    }
    public void identityChanged() { if (!closed) owner.identityChanged(); }
    public void beforeAuthentication() { owner.beforeAuthentication(); }
    public NativeTokenBridge.Operation refresh(final NativeTokenBridge.Result callback) {
        if (closed) throw new IllegalStateException("closed");
        final NativeTokenBridge.Operation op = owner.refresh(callback);
        // After 30000 ms, unless closed, passes op to bridge.timeout with a Result that forwards
        // only failed to the caller and ignores complete, so this path can report failure but
        // never a lease.
        handler.postDelayed(new Runnable() { public void run() {
            if (!closed) bridge.timeout(op, new NativeTokenBridge.Result() {
                public void failed() { callback.failed(); } public void complete(TokenLease.Lease lease) {} });
        } }, 30000L);
        return op;
    }
    public TokenLease.Lease lease() { return bridge.lease(); }
    /**
     * Returns false after close whatever the lease.
     */
    public boolean valid(TokenLease.Lease lease) { return !closed && bridge.valid(lease); }
    public void close() throws Exception {
        if (closed) return;
        closed = true;
        owner.close();
        // A null token removes every pending callback and message on this handler, including unrun
        // timeouts and dispatched owner tasks.
        handler.removeCallbacksAndMessages(null);
        if (observer != null) observer.close();
    }
}
