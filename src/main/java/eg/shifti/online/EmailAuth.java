package eg.shifti.online;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Email and password sign-in or sign-up through the Firebase Auth SDK when the app carries it,
 * reached by reflection like GoogleSignIn. A failure code starting with "SDK_" means the SDK could
 * not be used; other codes are the SDK's own error codes (ERROR_WRONG_PASSWORD, ...). Also holds the
 * small reflective helpers FirebaseNativeProvider and FirebaseIdentityObserver share.
 */
public final class EmailAuth {
    /** success: uid and whether this call created the account (as RestAuth reports it). */
    public interface Result { void success(String uid, boolean created); void failure(String code, String detail); }
    private EmailAuth() {}

    static final String AUTH = "com.google.firebase.auth.FirebaseAuth", USER = "com.google.firebase.auth.FirebaseUser",
            TASK = "com.google.android.gms.tasks.Task";

    public static boolean available() {
        try {
            Class.forName(AUTH).getMethod("signInWithEmailAndPassword", String.class, String.class);
            Class.forName(TASK);
            return true;
        } catch (Throwable t) { return false; }
    }

    public static void start(String email, String password, final boolean create, final Result result) {
        try {
            final Object auth = auth();
            Object task = Class.forName(AUTH).getMethod(create ? "createUserWithEmailAndPassword" : "signInWithEmailAndPassword",
                    String.class, String.class).invoke(auth, email, password);
            onComplete(task, new Done() { public void run(Object t) {
                try {
                    if (!(Boolean) call(TASK, "isSuccessful", t)) {
                        Throwable e = (Throwable) call(TASK, "getException", t);
                        result.failure(code(e), e == null ? "" : String.valueOf(e.getMessage()));
                        return;
                    }
                    // The uid comes from the auth instance's current user, as in GoogleSignIn.
                    Object user = call(AUTH, "getCurrentUser", auth);
                    String uid = user == null ? null : (String) call(USER, "getUid", user);
                    if (uid == null || !uid.matches("[A-Za-z0-9_-]{1,128}")) result.failure("BAD_UID", "uid");
                    else result.success(uid, create);
                } catch (Throwable e) { result.failure("SDK_ERROR", String.valueOf(e)); }
            }});
        } catch (Throwable t) { result.failure("SDK_UNAVAILABLE", String.valueOf(t)); }
    }

    /** The SDK's error code for FirebaseAuthException, else a code authMessage understands. */
    private static String code(Throwable e) {
        try {
            Class<?> authError = Class.forName("com.google.firebase.auth.FirebaseAuthException");
            if (authError.isInstance(e)) return (String) authError.getMethod("getErrorCode").invoke(e);
        } catch (Throwable ignored) {}
        String name = e == null ? "" : e.getClass().getName();
        return name.contains("Network") ? "NETWORK" : name.contains("TooManyRequests") ? "TOO_MANY_REQUESTS" : "AUTH_FAILED";
    }

    // ---- shared reflection ----
    interface Done { void run(Object arg); }

    /** FirebaseAuth.getInstance(); throws when the SDK is absent or not set up. */
    static Object auth() throws Exception { return Class.forName(AUTH).getMethod("getInstance").invoke(null); }

    /** Calls a public no-argument method as declared on the named SDK class (runtime classes are internal). */
    static Object call(String cls, String name, Object target) throws Exception {
        return Class.forName(cls).getMethod(name).invoke(target);
    }

    /**
     * Implements one SDK listener interface: its method name hands its first argument to done;
     * Object methods are answered locally.
     */
    static Object listener(Class<?> type, final String name, final Done done) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object self, Method m, Object[] args) {
                if (m.getDeclaringClass() == Object.class) {
                    if (m.getName().equals("equals")) return self == args[0];
                    if (m.getName().equals("hashCode")) return System.identityHashCode(self);
                    return "Shifti " + name;
                }
                if (m.getName().equals(name)) done.run(args == null || args.length == 0 ? null : args[0]);
                return null;
            }});
    }

    /** Task.addOnCompleteListener: done gets the finished task. */
    static void onComplete(Object task, Done done) throws Exception {
        Class<?> type = Class.forName("com.google.android.gms.tasks.OnCompleteListener");
        Class.forName(TASK).getMethod("addOnCompleteListener", type).invoke(task, listener(type, "onComplete", done));
    }
}
