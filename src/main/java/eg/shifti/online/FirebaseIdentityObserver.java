package eg.shifti.online;

/**
 * Listens, by reflection, for the Firebase Auth SDK's sign-in changes (its AuthStateListener:
 * sign-in, sign-out, another user) and reports each one; close() removes the listener. The
 * constructor throws when the SDK is absent.
 */
public final class FirebaseIdentityObserver {
    public interface Changed { void invalidated(); }

    private static final String LISTENER = EmailAuth.AUTH + "$AuthStateListener";
    private final Object auth, listener;

    public FirebaseIdentityObserver(final Changed changed) throws Exception {
        if (changed == null) throw new IllegalArgumentException();
        auth = EmailAuth.auth();
        Class<?> type = Class.forName(LISTENER);
        listener = EmailAuth.listener(type, "onAuthStateChanged", new EmailAuth.Done() {
            public void run(Object ignored) { changed.invalidated(); } });
        Class.forName(EmailAuth.AUTH).getMethod("addAuthStateListener", type).invoke(auth, listener);
    }

    public void close() throws Exception {
        Class.forName(EmailAuth.AUTH).getMethod("removeAuthStateListener", Class.forName(LISTENER)).invoke(auth, listener);
    }
}
