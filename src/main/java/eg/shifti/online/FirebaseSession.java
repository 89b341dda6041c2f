/*
 * Wraps the Firebase Realtime Database REST API for one signed-in account at a time. configure
 * sets the database root, session and clear set or drop the uid and ID token, and each public call
 * becomes a JSON request, mostly under that uid's paths. All traffic goes through requestValue,
 * which snapshots root, token, uid and a generation counter and then does the HTTP work on one
 * background thread. Each session change bumps the generation, so work queued or in flight for an
 * earlier account gets an error instead of its data. serverTime keeps the latest clock seen in
 * response headers and server-stamped fields, and grantPremium needs it set first.
 */
package eg.shifti.online;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Strict per-user Firebase Realtime Database client. A session generation
 * fences responses issued for an older account so late asynchronous results
 * can never be rendered under a newer account. */
public final class FirebaseSession {
    /**
     * Receives either a value wrapped as {"value": ...} with a null error, or a null value with a
     * user-facing message; it runs on the caller's thread when the session is incomplete,
     * otherwise on the executor thread.
     */
    public interface Result { void complete(JSONObject value, String error); }

    /**
     * One worker thread, so requests run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Empty until configure succeeds; requestValue refuses to run while root, token or uid is
     * empty.
     */
    private volatile String root = "";
    private volatile String token = "";
    private volatile String uid = "";
    /**
     * Bumped by session and clear; requestValue compares its snapshot with this to drop results
     * from an earlier account.
     */
    private volatile long generation = 0L;
    /**
     * Milliseconds since the epoch as last reported by the server; it is only ever raised, and it
     * stays zero until a response carries a usable clock.
     */
    private volatile long serverTime = 0L;

    public long serverTime() { return serverTime; }

    /**
     * Accepts only an https URL on a firebaseio.com or firebasedatabase.app host with no user
     * info, query, fragment or path beyond "/". Any failure, including a malformed URL, surfaces
     * as the same IllegalArgumentException and leaves root unchanged.
     */
    public void configure(String databaseUrl) {
        try {
            URL url = new URL(databaseUrl);
            String host = url.getHost();
            if (!url.getProtocol().equals("https") ||
                    (!host.endsWith(".firebaseio.com") && !host.endsWith(".firebasedatabase.app")) ||
                    url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null ||
                    (!url.getPath().isEmpty() && !url.getPath().equals("/")))
                throw new IllegalArgumentException("Invalid Firebase database URL");
            root = databaseUrl.replaceAll("/$", "");
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid Firebase database URL");
        }
    }

    /**
     * The uid must be 1 to 128 letters, digits, '_' or '-', the same pattern validSegment accepts.
     * A null token is stored as empty, which makes later requests fail with the sign-in message.
     */
    public void session(String firebaseUid, String idToken) {
        if (firebaseUid == null || !firebaseUid.matches("[A-Za-z0-9_-]{1,128}"))
            throw new IllegalArgumentException("Invalid user identity");
        // A refresh that hands back the same account and token changes nothing, so requests in
        // flight are kept.
        if (firebaseUid.equals(uid) && idToken != null && idToken.equals(token)) return;
        // Any other case, including a new token for the same uid or a null token, moves to a new
        // generation and so orphans queued requests.
        generation += 1L;
        uid = firebaseUid;
        token = idToken == null ? "" : idToken;
    }

    /**
     * Signing out also bumps the generation. Afterwards uid is empty, so methods that call
     * validSegment(uid) throw IllegalArgumentException before any request, while uid-free calls
     * such as owner or users report the sign-in error through the callback.
     */
    public void clear() {
        generation += 1L;
        token = "";
        uid = "";
    }

    public String root() { return root; }
    public String token() { return token; }
    public String uid() { return uid; }

    /** Firebase Realtime Database server-time placeholder. Using this sentinel
     * makes the database assign timestamps, so a forged device clock cannot
     * forge createdAt/lastSeen. */
    public static JSONObject time() throws JSONException { return new JSONObject().put(".sv", "timestamp"); }

    /**
     * Guards each id placed into a path: 1 to 128 characters from [A-Za-z0-9_-], so an id cannot
     * add path levels or URL syntax.
     */
    private static String validSegment(String segment) {
        if (segment == null || segment.length() == 0 || segment.length() > 128 || !segment.matches("[A-Za-z0-9_-]+"))
            throw new IllegalArgumentException("Invalid identifier");
        return segment;
    }

    public void owner(Result cb) { request("GET", "config/ownerUid", null, null, cb); }
    public void profile(Result cb) { request("GET", "profiles/" + validSegment(uid), null, null, cb); }
    public void accountStatus(Result cb) {
        request("GET", "accountStatus/" + validSegment(uid), null, null, cb); }
    /**
     * The 80 limit applies to the untrimmed length, while blank names are rejected after trimming.
     * createdAt and lastSeen are both server-stamped, and PUT replaces any existing profile node.
     */
    public void createProfile(String displayName, Result cb) throws JSONException {
        if (displayName == null || displayName.trim().isEmpty() || displayName.length() > 80)
            throw new IllegalArgumentException("Name length");
        request("PUT", "profiles/" + validSegment(uid),
                new JSONObject().put("displayName", displayName.trim())
                        .put("createdAt", time()).put("lastSeen", time()), null, cb);
    }
    /**
     * ProfilePolicy is called for the target uid and for the name before anything is sent. The
     * PATCH leaves other profile fields alone and rewrites only displayName and lastSeen.
     */
    public void updateProfileName(String targetUid, String displayName, Result cb) throws JSONException {
        ProfilePolicy.sameAccount(targetUid, uid);
        final String clean = ProfilePolicy.name(displayName);
        request("PATCH", "profiles/" + validSegment(targetUid),
                new JSONObject().put("displayName", clean).put("lastSeen", time()), null, cb);
    }
    /**
     * The wrapping callback reads lastSeen from the response into serverTime before handing the
     * result on, so a successful heartbeat keeps the clock fresh for grantPremium.
     */
    public void heartbeat(final Result cb) throws JSONException {
        request("PATCH", "profiles/" + validSegment(uid),
                new JSONObject().put("lastSeen", time()), null, new Result() {
            public void complete(JSONObject value, String error) {
                noteServerTime(value, "lastSeen"); cb.complete(value, error); } }); }

    /**
     * Reads response.value.<key> and raises serverTime only when that number exceeds 10^12 and the
     * current value. A missing key gives 0 and is ignored, and any parsing trouble is swallowed so
     * the caller's callback still runs.
     */
    private void noteServerTime(JSONObject response, String key) {
        if (response == null) return;
        try {
            Object value = response.opt("value");
            if (value instanceof JSONObject) {
                long ms = ((JSONObject) value).optLong(key, 0L);
                if (ms > 1000000000000L && ms > serverTime) serverTime = ms;
            }
        } catch (Exception ignore) { }
    }
    public void users(Result cb) { request("GET", "profiles", null, null, cb); }
    public void statuses(Result cb) { request("GET", "accountStatus", null, null, cb); }
    /**
     * Both feeds use Firebase REST ordering: orderBy="createdAt" (quotes encoded as %22) with
     * limitToLast=100 returns at most the 100 newest entries. Announcements need no uid segment.
     */
    public void inbox(boolean announcements, Result cb) {
        request("GET", announcements ? "announcements" : "direct/" + validSegment(uid),
                null, "orderBy=%22createdAt%22&limitToLast=100", cb); }
    public void userReceipts(String targetUid, Result cb) {
        request("GET", "receipts/" + validSegment(targetUid), null, null, cb); }
    public void receipts(Result cb) { request("GET", "receipts/" + validSegment(uid), null, null, cb); }
    /**
     * Marks a message as read by writing a server timestamp at receipts/<uid>/public/<id> or
     * receipts/<uid>/direct/<id>.
     */
    public void read(boolean announcements, String messageId, Result cb) throws JSONException {
        requestValue("PUT", "receipts/" + validSegment(uid) + "/" +
                (announcements ? "public" : "direct") + "/" + validSegment(messageId), time(), null, cb); }
    /**
     * An empty or null threadId posts to announcements, otherwise to direct/<threadId>. The 4000
     * limit is checked on untrimmed text, and the sender is the current session's uid.
     */
    public void send(String threadId, String text, Result cb) throws JSONException {
        if (text == null || text.trim().isEmpty() || text.length() > 4000)
            throw new IllegalArgumentException("Message length");
        request("POST", threadId == null || threadId.isEmpty() ? "announcements" :
                        "direct/" + validSegment(threadId),
                new JSONObject().put("senderUid", uid).put("text", text.trim())
                        .put("createdAt", time()).put("kind", "owner"), null, cb); }

    /** Posts a message to the support inbox. */
    public void support(String text, Result cb) throws JSONException {
        // Here the 2000 limit is measured after trimming.
        if (text == null || text.trim().isEmpty() || text.trim().length() > 2000)
            throw new IllegalArgumentException("Message length");
        request("POST", "supportInbox",
                new JSONObject().put("senderUid", uid).put("text", text.trim())
                        .put("createdAt", time()), null, cb);
    }
    public void supportInbox(Result cb) {
        request("GET", "supportInbox", null, "orderBy=%22createdAt%22&limitToLast=100", cb);
    }

    /** Sets another account's state to blocked or active. */
    public void state(String targetUid, boolean blocked, Result cb) throws JSONException {
        // targetUid must be non-null. The current account cannot change its own state, and each
        // change records who made it with a server timestamp.
        if (targetUid.equals(uid)) throw new IllegalArgumentException("Cannot change own status");
        JSONObject value = new JSONObject().put("state", blocked ? "blocked" : "active")
                .put("changedAt", time()).put("changedBy", uid);
        request("PUT", "accountStatus/" + validSegment(targetUid), value, null, cb);
    }

    /** The user's own entitlement. */
    public void entitlement(Result cb) { request("GET", "entitlements/" + validSegment(uid), null, null, cb); }

    public void startTrial(final Result cb) throws JSONException {
        request("PUT", "entitlements/" + validSegment(uid) + "/trial",
                new JSONObject().put("startedAt", time()), null, new Result() {
            public void complete(JSONObject value, String error) {
                noteServerTime(value, "startedAt"); cb.complete(value, error); } }); }

    /** Grants premium for days counted from the last known server time. */
    public void grantPremium(String targetUid, int days, Result cb) throws JSONException {
        if (days < 1 || days > 3650) throw new IllegalArgumentException("days");
        // Reads serverTime once so the expiry has a single base. It stays zero until a response
        // supplied a Date header or a stamped field, and until then the grant is refused.
        final long now = serverTime;
        if (now <= 0) throw new IllegalStateException("server time unknown");
        // Casting days to long before multiplying avoids int overflow: 3650 days is
        // 315,360,000,000 ms, far past the int range. For 30 days the expiry is now +
        // 2,592,000,000 ms.
        JSONObject grant = new JSONObject()
                .put("tier", "premium")
                .put("until", now + (long) days * 86400000L)
                .put("grantedAt", time())
                .put("grantedBy", uid);
        request("PUT", "entitlements/" + validSegment(targetUid) + "/grant", grant, null, cb);
    }

    public void userEntitlement(String targetUid, Result cb) {
        request("GET", "entitlements/" + validSegment(targetUid), null, null, cb); }

    // ---- Premium request lifecycle (request -> owner approves/denies) ----
    public void premiumRequest(String note, Result cb) throws JSONException {
        // PUT replaces any earlier request for this uid, so a new request resets status to
        // pending. A blank note is left out, and a note over 200 characters after trimming is
        // rejected.
        final JSONObject body = new JSONObject().put("status", "pending").put("createdAt", time());
        if (note != null && !note.trim().isEmpty()) {
            if (note.trim().length() > 200) throw new IllegalArgumentException("note");
            body.put("note", note.trim());
        }
        request("PUT", "premiumRequests/" + validSegment(uid), body, null, cb);
    }

    public void myPremiumRequest(Result cb) {
        request("GET", "premiumRequests/" + validSegment(uid), null, null, cb); }

    public void premiumRequests(Result cb) { request("GET", "premiumRequests", null, null, cb); }

    /**
     * PATCH touches only status and the decision fields, keeping the user's note and createdAt.
     */
    public void decidePremium(String targetUid, boolean approve, Result cb) throws JSONException {
        final String status = approve ? "approved" : "denied";
        request("PATCH", "premiumRequests/" + validSegment(targetUid),
                new JSONObject().put("status", status).put("decidedAt", time()).put("decidedBy", uid), null, cb);
    }

    /** Payment instructions stored at appConfig/paymentInstructions. */
    public void paymentInstructions(Result cb) { request("GET", "appConfig/paymentInstructions", null, null, cb); }

    public void setPaymentInstructions(String text, Result cb) {
        if (text == null || text.length() > 1000) throw new IllegalArgumentException("text");
        // JSONObject.quote turns the text into a JSON string literal that is written as the body,
        // so the node holds a plain string. Null is rejected before quoting, and the 1000 limit
        // counts unquoted characters.
        requestValue("PUT", "appConfig/paymentInstructions", org.json.JSONObject.quote(text), null, cb);
    }

    /** Removes a user's premium grant. */
    public void revokePremium(String targetUid, Result cb) {
        request("DELETE", "entitlements/" + validSegment(targetUid) + "/grant", null, null, cb); }

    public void aiUsage(Result cb) { request("GET", "ai_usage/" + validSegment(uid), null, null, cb); }

    /**
     * Overwrites both fields together; the caller supplies day and count, and nothing here
     * increments or checks them.
     */
    public void aiCount(long day, int count, Result cb) throws JSONException {
        request("PUT", "ai_usage/" + validSegment(uid),
                new JSONObject().put("day", day).put("count", count), null, cb);
    }

    public void features(Result cb) { request("GET", "appConfig/features", null, null, cb); }

    /** Sets a feature flag under appConfig/features. */
    public void setFeature(String key, boolean premium, Result cb) {
        // The Boolean body serializes to true or false, a valid JSON value for the flag node.
        requestValue("PUT", "appConfig/features/" + validSegment(key), premium, null, cb);
    }

    /**
     * Narrows the body to an object; requestValue also accepts other values, such as strings and
     * booleans, whose toString is sent.
     */
    private void request(String method, String path, JSONObject body, String query, Result cb) {
        requestValue(method, path, body, query, cb);
    }

    private void requestValue(final String method, final String path, final Object body,
                     final String query, final Result cb) {
        // Snapshot the session on the caller's thread. The worker builds the request only from
        // these copies, so a session change cannot pair one account's path with another account's
        // token.
        final String sessionToken = token;
        final String sessionRoot = root;
        final String sessionUid = uid;
        final long sessionGeneration = generation;
        // An incomplete session fails at once, on the caller's thread, without touching the
        // executor.
        if (sessionToken.isEmpty() || sessionRoot.isEmpty() || sessionUid.isEmpty()) {
            cb.complete(null, "Sign in again before using online features"); return; }
        executor.execute(new Runnable() { public void run() {
            HttpURLConnection conn = null; JSONObject delivered = null;
            try {
                // First fence: a request that waited in the queue behind a session change is
                // cancelled before any network use. Example: queued at generation 1, clear() moves
                // it to 2, and the worker reports "Session changed".
                if (sessionGeneration != generation || !uid.equals(sessionUid)) {
                    cb.complete(null, "Session changed; request cancelled"); return; }
                // The ID token goes in the auth query parameter, URL-encoded. Any extra query is
                // appended as given, so the caller must encode it.
                URL url = new URL(sessionRoot + "/" + path + ".json?auth=" +
                        URLEncoder.encode(sessionToken, "UTF-8") + (query == null ? "" : "&" + query));
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
                // Redirects are not followed, so a 3xx status ends up in the non-2xx failure
                // branch.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // HttpURLConnection rejects PATCH, so send POST with the
                // Firebase REST method-override header instead.
                if (method.equals("PATCH")) {
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                } else conn.setRequestMethod(method);
                if (body != null) {
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    try { out.write(body.toString().getBytes("UTF-8")); }
                    finally { out.close(); }
                }
                int status = conn.getResponseCode();
                // Successful responses come from the input stream and others from the error
                // stream, which may be null when there is no body.
                InputStream in = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream collected = new ByteArrayOutputStream();
                if (in != null) {
                    try {
                        byte[] chunk = new byte[8192];
                        int read;
                        while ((read = in.read(chunk)) != -1) {
                            // Caps the body at 2 * 1024 * 1024 = 2,097,152 bytes; going over
                            // throws, and the catch turns that into the connection error.
                            if (collected.size() + read > 2 * 1024 * 1024) throw new IOException("Response too large");
                            collected.write(chunk, 0, read);
                        }
                    } finally { in.close(); }
                }
                // Second fence after the round trip: a result that arrives after a change of
                // generation, uid or token is discarded, even if the server already applied a
                // write.
                if (sessionGeneration != generation || !uid.equals(sessionUid) || !token.equals(sessionToken)) {
                    cb.complete(null, "Session changed; refresh the page"); return; }
                if (status == 401 || status == 403) {
                    cb.complete(null, "Access denied or session expired. Sign in again."); return; }
                if (status < 200 || status >= 300) {
                    cb.complete(null, "Online request failed (" + status + "). Local attendance is unchanged."); return; }
                // The Date header is parsed to milliseconds, or 0 when absent, and can only raise
                // serverTime.
                long httpClock = conn.getHeaderFieldDate("Date", 0L);
                if (httpClock > serverTime) serverTime = httpClock;
                String text = new String(collected.toByteArray(), "UTF-8");
                // A literal null body becomes JSONObject.NULL. Anything else is parsed as one JSON
                // value, and a body that fails to parse lands in the catch.
                Object parsed = text.trim().equals("null") ? JSONObject.NULL : new JSONTokener(text).nextValue();
                // Results are wrapped as {"value": ...}, which is where callers and noteServerTime
                // read them. A callback that throws after taking the value is not called again.
                delivered = new JSONObject().put("value", parsed); cb.complete(delivered, null);
            } catch (Exception e) {
                // Network, I/O and parse failures all give the same message, and nothing is
                // reported once a value was delivered.
                if (delivered == null) cb.complete(null, "Could not connect. Local attendance is still available.");
            } finally { if (conn != null) conn.disconnect(); }
        } });
    }
}
