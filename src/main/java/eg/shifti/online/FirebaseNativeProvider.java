package eg.shifti.online;

/**
 * NativeTokenBridge.Provider over the Firebase Auth SDK, by reflection: the SDK's current user
 * (the same object while it stays signed in), its uid and its ID token with the token's absolute
 * expiry in seconds. The constructor throws when the SDK is absent.
 */
public final class FirebaseNativeProvider implements NativeTokenBridge.Provider {
    private final Object auth;

    public FirebaseNativeProvider() throws Exception { auth = EmailAuth.auth(); }

    /** Reflective failures surface as IllegalStateException, which the bridge treats as no match. */
    public Object currentUser() {
        try { return EmailAuth.call(EmailAuth.AUTH, "getCurrentUser", auth); }
        catch (Exception e) { throw new IllegalStateException("current user", e); }
    }

    public String uid(Object user) {
        try { return (String) EmailAuth.call(EmailAuth.USER, "getUid", user); }
        catch (Exception e) { throw new IllegalStateException("uid", e); }
    }

    /** getIdToken(false): the cached token unless it is about to expire. The uid goes as the response uid. */
    public void token(Object user, final NativeTokenBridge.Callback callback) throws Exception {
        final String uid = uid(user);
        Object task = Class.forName(EmailAuth.USER).getMethod("getIdToken", boolean.class).invoke(user, false);
        EmailAuth.onComplete(task, new EmailAuth.Done() { public void run(Object t) {
            try {
                if (!(Boolean) EmailAuth.call(EmailAuth.TASK, "isSuccessful", t)) { callback.failure(); return; }
                Object result = EmailAuth.call(EmailAuth.TASK, "getResult", t);
                String cls = "com.google.firebase.auth.GetTokenResult";
                callback.success((String) EmailAuth.call(cls, "getToken", result), uid,
                        (Long) EmailAuth.call(cls, "getExpirationTimestamp", result));
            } catch (Exception e) { callback.failure(); }
        }});
    }
}
