// Stand-in for Firebase Auth REST (identitytoolkit.googleapis.com v1 accounts:signUp,
// signInWithPassword, sendOobCode, delete; securetoken.googleapis.com v1/token): a plain sign-in
// service with its accounts and tokens in memory. Errors come as {"error":{"message":"CODE"}}.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Accounts by e-mail; ID tokens (120 characters, valid one hour) and refresh tokens map to a uid. */
final class AuthStandIn {
    private static final class Account { String uid, email, hash; }
    private static final class Token { String uid; long until; }
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Token> ids = new HashMap<>();
    private final Map<String, String> refresh = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    DatabaseStandIn db;

    /** The uid behind a live ID token, or null. */
    synchronized String uidOf(String idToken) {
        Token t = idToken == null ? null : ids.get(idToken);
        return t == null || t.until < System.currentTimeMillis() ? null : t.uid;
    }

    void handle(HttpExchange x, String host) throws Exception {
        String path = x.getRequestURI().getPath(), raw = Servers.body(x);
        JSONObject reply;
        try {
            if (!x.getRequestMethod().equals("POST")) throw new IllegalArgumentException("INVALID_HTTP_METHOD");
            if (host.equals("securetoken.googleapis.com") && path.equals("/v1/token")) reply = refresh(Servers.form(raw));
            else if (!host.equals("identitytoolkit.googleapis.com")) throw new IllegalArgumentException("NOT_FOUND");
            else {
                JSONObject in = new JSONObject(raw.isEmpty() ? "{}" : raw);
                switch (path) {
                    // Firebase creates an anonymous account when signUp gets no e-mail or
                    // password, but this stub answers INVALID_EMAIL or MISSING_PASSWORD instead.
                    case "/v1/accounts:signUp": reply = signIn(in, true); break;
                    case "/v1/accounts:signInWithPassword": reply = signIn(in, false); break;
                    case "/v1/accounts:sendOobCode": reply = oob(in); break;
                    case "/v1/accounts:delete": reply = delete(in); break;
                    default: throw new IllegalArgumentException("NOT_FOUND");
                }
            }
        } catch (IllegalArgumentException e) {
            // Firebase also sends an errors array beside code and message, but this stub sends
            // only those two fields.
            Servers.send(x, 400, new JSONObject().put("error", new JSONObject().put("code", 400).put("message", e.getMessage())).toString());
            return;
        }
        Servers.send(x, 200, reply.toString());
    }

    private synchronized JSONObject signIn(JSONObject in, boolean create) throws Exception {
        String email = in.optString("email").trim().toLowerCase(), password = in.optString("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new IllegalArgumentException("INVALID_EMAIL");
        if (password.isEmpty()) throw new IllegalArgumentException("MISSING_PASSWORD");
        Account a = byEmail.get(email);
        if (create) {
            if (a != null) throw new IllegalArgumentException("EMAIL_EXISTS");
            if (password.length() < 6) throw new IllegalArgumentException("WEAK_PASSWORD : Password should be at least 6 characters");
            a = new Account(); a.email = email; a.uid = random(21).replaceAll("[-_]", "0").substring(0, 28); a.hash = hash(a.uid, password);
            byEmail.put(email, a);
        } else {
            if (a == null) throw new IllegalArgumentException("EMAIL_NOT_FOUND");
            if (!a.hash.equals(hash(a.uid, password))) throw new IllegalArgumentException("INVALID_PASSWORD");
        }
        if (email.equals(Servers.owner())) db.owner(a.uid, true);
        String refreshToken = random(45); refresh.put(refreshToken, a.uid);
        return new JSONObject().put("kind", "identitytoolkit#" + (create ? "SignupNewUserResponse" : "VerifyPasswordResponse"))
                .put("localId", a.uid).put("email", a.email).put("idToken", idToken(a.uid)).put("refreshToken", refreshToken)
                .put("expiresIn", "3600").put("registered", !create);
    }

    private synchronized JSONObject refresh(Map<String, String> form) throws Exception {
        if (!"refresh_token".equals(form.get("grant_type"))) throw new IllegalArgumentException("INVALID_GRANT_TYPE");
        String token = form.get("refresh_token"), uid = token == null ? null : refresh.get(token);
        if (uid == null) throw new IllegalArgumentException("INVALID_REFRESH_TOKEN");
        if (account(uid) == null) { refresh.remove(token); throw new IllegalArgumentException("USER_NOT_FOUND"); }
        return new JSONObject().put("id_token", idToken(uid)).put("refresh_token", token).put("user_id", uid)
                .put("expires_in", "3600").put("token_type", "Bearer");
    }

    /** VERIFY_EMAIL for the signed-in account, PASSWORD_RESET by e-mail; no mail leaves this machine. */
    private synchronized JSONObject oob(JSONObject in) throws Exception {
        String type = in.optString("requestType");
        Account a;
        if (type.equals("VERIFY_EMAIL")) { a = account(uidOf(in.optString("idToken"))); if (a == null) throw new IllegalArgumentException("INVALID_ID_TOKEN"); }
        else if (type.equals("PASSWORD_RESET")) { a = byEmail.get(in.optString("email").trim().toLowerCase()); if (a == null) throw new IllegalArgumentException("EMAIL_NOT_FOUND"); }
        else throw new IllegalArgumentException("INVALID_REQ_TYPE");
        return new JSONObject().put("kind", "identitytoolkit#GetOobConfirmationCodeResponse").put("email", a.email);
    }

    private synchronized JSONObject delete(JSONObject in) throws Exception {
        Account a = account(uidOf(in.optString("idToken")));
        if (a == null) throw new IllegalArgumentException("INVALID_ID_TOKEN");
        byEmail.remove(a.email);
        ids.values().removeIf(t -> t.uid.equals(a.uid)); refresh.values().removeIf(a.uid::equals);
        db.owner(a.uid, false);
        return new JSONObject().put("kind", "identitytoolkit#DeleteAccountResponse");
    }

    private Account account(String uid) {
        for (Account a : byEmail.values()) if (a.uid.equals(uid)) return a;
        return null;
    }

    /**
     * Firebase ID tokens are signed JWTs that carry the uid and expiry, but this stub hands out 90
     * random bytes in URL-safe Base64 (120 characters), which hold no claims to decode and only
     * mean something through uidOf.
     */
    private String idToken(String uid) {
        Token t = new Token(); t.uid = uid; t.until = System.currentTimeMillis() + 3600_000L;
        String id = random(90); ids.put(id, t); return id;
    }

    private String random(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    private static String hash(String salt, String password) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }
}
