/*
 * Drives Firebase Auth's Google provider sign-in entirely through reflection, so the code links
 * without the Firebase classes and reports failure when they are absent. available checks that the
 * needed classes and startActivityForSignInWithProvider exist. start builds an OAuthProvider for
 * "google.com", launches the sign-in activity and attaches two dynamic-proxy listeners to the
 * returned Task. On success the uid is read from the FirebaseAuth instance and passed on only if
 * it matches the pattern FirebaseSession.session requires.
 */
package eg.shifti.online;

import android.app.Activity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Minimal reflective wrapper around the Firebase Auth Google provider
 * sign-in. Runtime calls are fixed API surfaces, not a general bridge.
 */
public final class GoogleSignIn {
    /**
     * success receives a uid already checked against [A-Za-z0-9_-]{1,128}; failure receives a
     * short reason or the provider's error message.
     */
    public interface Result { void success(String uid); void failure(String message); }
    private GoogleSignIn() { }

    /**
     * Catches Throwable, so a missing class or method, including linkage errors, simply yields
     * false.
     */
    public static boolean available() {
        try {
            Class.forName("com.google.firebase.auth.OAuthProvider");
            Class<?> auth = Class.forName("com.google.firebase.auth.FirebaseAuth");
            Class<?> fed = Class.forName("com.google.firebase.auth.FederatedAuthProvider");
            auth.getMethod("startActivityForSignInWithProvider", Activity.class, fed);
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * Builds an implementation of the given listener interface that reacts only to the method
     * named callbackName. auth is the FirebaseAuth instance used to look up the signed-in user on
     * success.
     */
    private static Object proxy(final Class<?> listener, final String callbackName,
                                final Result result, final Object auth) {
        return Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] { listener },
                new InvocationHandler() { public Object invoke(Object self, Method method, Object[] args) {
                    Class<?> owner = method.getDeclaringClass();
                    // Object methods are answered locally so the Task machinery can store, compare
                    // and print the listener; other Object methods return null.
                    if (owner == Object.class) {
                        if (method.getName().equals("toString")) return "ShiftiGoogleCompletion";
                        if (method.getName().equals("hashCode")) return System.identityHashCode(self);
                        if (method.getName().equals("equals")) return self == args[0];
                        return null;
                    }
                    if (!method.getName().equals(callbackName)) return null;
                    // A failure carries its Throwable as the first argument, and String.valueOf
                    // turns a null message into the string "null".
                    if (callbackName.equals("onFailure")) {
                        String message = "";
                        if (args != null && args.length > 0 && args[0] instanceof Throwable)
                            message = String.valueOf(((Throwable) args[0]).getMessage());
                        result.failure(message); return null;
                    }
                    try {
                        // The uid comes from getCurrentUser rather than from the Task result, so
                        // success depends on the auth state after completion. No user, a rejected
                        // uid or a reflection error each become a failure.
                        Object user = auth.getClass().getMethod("getCurrentUser").invoke(auth);
                        if (user == null) { result.failure("no user"); return null; }
                        String uid = (String) user.getClass().getMethod("getUid").invoke(user);
                        if (uid == null || !uid.matches("[A-Za-z0-9_-]{1,128}")) result.failure("bad uid");
                        else result.success(uid);
                    } catch (Exception e) { result.failure("identity unavailable"); }
                    return null; } });
    }

    public static void start(Activity activity, Result result) {
        try {
            Class<?> auth = Class.forName("com.google.firebase.auth.FirebaseAuth");
            Object firebaseAuth = auth.getMethod("getInstance").invoke(null);
            Class<?> providerClass = Class.forName("com.google.firebase.auth.OAuthProvider");
            // OAuthProvider.newBuilder("google.com").build() gives the provider object that is
            // passed to the activity-based sign-in.
            Object builder = providerClass.getMethod("newBuilder", String.class).invoke(null, "google.com");
            Object provider = builder.getClass().getMethod("build").invoke(builder);
            Class<?> federated = Class.forName("com.google.firebase.auth.FederatedAuthProvider");
            Object task = auth.getMethod("startActivityForSignInWithProvider", Activity.class, federated)
                    .invoke(firebaseAuth, activity, provider);
            Class<?> taskClass = Class.forName("com.google.android.gms.tasks.Task");
            Class<?> success = Class.forName("com.google.android.gms.tasks.OnSuccessListener");
            Class<?> failed = Class.forName("com.google.android.gms.tasks.OnFailureListener");
            // Both listeners share the same Result, and any reflection failure during setup is
            // reported as "unavailable".
            taskClass.getMethod("addOnSuccessListener", success).invoke(task,
                    proxy(success, "onSuccess", result, firebaseAuth));
            taskClass.getMethod("addOnFailureListener", failed).invoke(task,
                    proxy(failed, "onFailure", result, firebaseAuth));
        } catch (Throwable t) { result.failure("unavailable"); }
    }
}
