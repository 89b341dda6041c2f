// Stand-in for the Firebase Realtime Database REST API (https://<name>.firebaseio.com/<path>.json):
// a small working replacement holding one JSON tree in memory, with the access rules the app's
// panel states. config/ownerUid is set by the sign-in stand-in for the account named by standin.owner.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** GET, PUT, POST (push ids), PATCH (or POST with X-HTTP-Method-Override), DELETE; orderBy + limitToLast. */
final class DatabaseStandIn {
    static final long DAY = 86_400_000L;
    private static final List<String> OWN_READ = Arrays.asList("direct", "accountStatus", "entitlements", "ai_usage",
            "profiles", "receipts", "premiumRequests", "sync_v1", "attendance_v1");
    private static final List<String> OWN_WRITE = Arrays.asList("profiles", "receipts", "sync_v1", "attendance_v1");
    private static final String PUSH = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private final AuthStandIn auth;
    private JSONObject root = new JSONObject();
    private long pushes;

    DatabaseStandIn(AuthStandIn auth) { this.auth = auth; }

    void handle(HttpExchange x) throws Exception {
        String method = x.getRequestMethod(), override = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method.equals("POST") && override != null) method = override.toUpperCase();
        String p = x.getRequestURI().getPath();
        if (!p.endsWith(".json")) { Servers.send(x, 404, "{\"error\":\"404 Not Found\"}"); return; }
        List<String> path = new ArrayList<>();
        for (String s : p.substring(0, p.length() - 5).split("/")) if (!s.isEmpty()) path.add(s);
        // Only the auth, orderBy and limitToLast parameters are read, so Firebase options such as
        // print, shallow, limitToFirst, startAt, endAt and equalTo are ignored here.
        Map<String, String> q = Servers.form(x.getRequestURI().getRawQuery());
        String token = q.get("auth"), uid = token == null ? null : auth.uidOf(token);
        if (token != null && uid == null) { Servers.send(x, 401, "{\"error\":\"Auth token is expired\"}"); return; }
        long now = System.currentTimeMillis();
        String raw = Servers.body(x);
        Object data = null;
        if (!method.equals("GET") && !method.equals("DELETE")) {
            try { data = new JSONTokener(raw).nextValue(); }
            catch (Exception e) { Servers.send(x, 400, "{\"error\":\"Invalid data; couldn't parse JSON object, array, or value.\"}"); return; }
            if (!method.equals("PATCH")) data = resolve(data, now);
            else if (!(data instanceof JSONObject)) { Servers.send(x, 400, "{\"error\":\"Invalid data; couldn't parse JSON object.\"}"); return; }
        }
        int code = 200; String reply;
        synchronized (this) {
            boolean owner = uid != null && uid.equals(get(Arrays.asList("config", "ownerUid")));
            if (!allowed(uid, owner, method, path, data, now)) { code = 401; reply = "{\"error\":\"Permission denied\"}"; }
            else if (method.equals("GET")) reply = json(query(get(path), q));
            else if (method.equals("PUT")) { set(path, data); reply = json(data); }
            else if (method.equals("POST")) { String id = pushId(now); set(child(path, id), data); reply = new JSONObject().put("name", id).toString(); }
            else if (method.equals("PATCH")) {
                JSONObject in = (JSONObject) data, out = new JSONObject();
                for (Iterator<String> it = in.keys(); it.hasNext(); ) { String k = it.next(); Object v = resolve(in.get(k), now);
                    set(child(path, k.split("/")), v); out.put(k, v == null ? JSONObject.NULL : v); }
                reply = out.toString();
            } else if (method.equals("DELETE")) { set(path, null); reply = "null"; }
            else { code = 405; reply = "{\"error\":\"Invalid method\"}"; }
        }
        Servers.send(x, code, reply);
    }

    /** The rules: own data for every account, the rest for the owner named at config/ownerUid. */
    private boolean allowed(String uid, boolean owner, String m, List<String> p, Object data, long now) {
        if (uid == null) return false;
        String a = p.isEmpty() ? "" : p.get(0);
        boolean own = p.size() > 1 && uid.equals(p.get(1));
        if (m.equals("GET")) return owner || p.equals(Arrays.asList("config", "ownerUid")) || a.equals("announcements")
                || p.size() > 1 && a.equals("appConfig") && p.get(1).equals("paymentInstructions") || own && OWN_READ.contains(a);
        if (m.equals("POST") && p.equals(Arrays.asList("supportInbox"))) return true;
        if (own && OWN_WRITE.contains(a)) return true;
        // A request is written by its account as pending; only the owner decides it.
        if (own && a.equals("premiumRequests") && !owner) return p.size() == 2 && (data == null
                || data instanceof JSONObject && ((JSONObject) data).optString("status", "pending").equals("pending"));
        // The trial is created once, stamped with the server's time.
        if (own && p.size() == 3 && a.equals("entitlements") && p.get(2).equals("trial") && m.equals("PUT") && get(p) == null
                && data instanceof JSONObject && ((JSONObject) data).length() == 1 && ((JSONObject) data).optLong("startedAt") == now) return true;
        if (!owner) return false;
        return a.equals("announcements") || a.equals("appConfig") || p.size() > 1 && (a.equals("accountStatus") || a.equals("direct") || a.equals("premiumRequests"))
                || p.size() > 2 && a.equals("entitlements") && p.get(2).equals("grant");
    }

    /** Called by the sign-in stand-in: the owner account names itself at config/ownerUid; deleting it clears that. */
    synchronized void owner(String uid, boolean present) {
        List<String> at = Arrays.asList("config", "ownerUid");
        if (present) set(at, uid); else if (uid.equals(get(at))) set(at, null);
    }

    /**
     * The AI proxy's daily count: -1 while the account is open (owner, a 7-day trial or a grant
     * still running), -2 past 10 questions today (Cairo day), else the questions left after this one.
     */
    synchronized int spendAi(String uid, long now) {
        if (uid.equals(get(Arrays.asList("config", "ownerUid")))) return -1;
        JSONObject e = object(get(Arrays.asList("entitlements", uid)));
        long start = object(e.opt("trial")).optLong("startedAt"), until = object(e.opt("grant")).optLong("until");
        if (start > 0 && now >= start && now < start + 7 * DAY || until > now) return -1;
        long day = Instant.ofEpochMilli(now).atZone(ZoneId.of("Africa/Cairo")).toLocalDate().toEpochDay();
        JSONObject used = object(get(Arrays.asList("ai_usage", uid)));
        int count = used.optLong("day") == day ? used.optInt("count") : 0;
        if (count >= 10) return -2;
        try { set(Arrays.asList("ai_usage", uid), new JSONObject().put("day", day).put("count", count + 1)); }
        catch (Exception ex) { throw new IllegalStateException(ex); }
        return 10 - count - 1;
    }

    private static JSONObject object(Object v) { return v instanceof JSONObject ? (JSONObject) v : new JSONObject(); }

    private static List<String> child(List<String> path, String... more) { List<String> c = new ArrayList<>(path); for (String s : more) if (!s.isEmpty()) c.add(s); return c; }

    private Object get(List<String> path) {
        Object node = root;
        for (String k : path) { if (!(node instanceof JSONObject)) return null; node = ((JSONObject) node).opt(k); }
        return node;
    }

    /** Writes value at path; null or an empty object removes the node and any parents left empty. */
    private void set(List<String> path, Object value) {
        try {
            boolean remove = value == null || value == JSONObject.NULL || value instanceof JSONObject && ((JSONObject) value).length() == 0;
            // Firebase can hold a bare primitive at the root, but here a non-object written to the
            // root leaves an empty tree.
            if (path.isEmpty()) { root = remove || !(value instanceof JSONObject) ? new JSONObject() : (JSONObject) value; return; }
            JSONObject node = root;
            for (String k : path.subList(0, path.size() - 1)) {
                Object c = node.opt(k);
                if (!(c instanceof JSONObject)) { if (remove) return; c = new JSONObject(); node.put(k, c); }
                node = (JSONObject) c;
            }
            if (!remove) { node.put(path.get(path.size() - 1), value); return; }
            node.remove(path.get(path.size() - 1));
            prune(root, path, 0);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static boolean prune(JSONObject node, List<String> path, int i) {
        Object c = i < path.size() ? node.opt(path.get(i)) : null;
        if (c instanceof JSONObject && prune((JSONObject) c, path, i + 1)) node.remove(path.get(i));
        return node.length() == 0;
    }

    /** Replaces {".sv":"timestamp"} with the server's ms and drops null and empty children. */
    private static Object resolve(Object v, long now) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v, out = new JSONObject();
            // Only the timestamp server value is recognised, so Firebase's {".sv":{"increment":n}}
            // would be stored here as an ordinary object.
            if (o.length() == 1 && "timestamp".equals(o.opt(".sv"))) return now;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); Object c = resolve(o.get(k), now);
                if (c != null && !(c instanceof JSONObject && ((JSONObject) c).length() == 0)) out.put(k, c); }
            return out.length() == 0 ? null : out;
        }
        if (v instanceof JSONArray) { JSONArray a = (JSONArray) v, out = new JSONArray(); for (int i = 0; i < a.length(); i++) out.put(resolve(a.get(i), now)); return out; }
        return v == JSONObject.NULL ? null : v;
    }

    /** orderBy="<child>" with limitToLast=N keeps the N children last in that order. */
    private static Object query(Object v, Map<String, String> q) throws Exception {
        String by = q.get("orderBy");
        // Firebase rejects orderBy on a child that has no .indexOn rule and also accepts $key,
        // $value and $priority, but this stub needs no index and treats every orderBy value as a
        // child name.
        if (by == null || !(v instanceof JSONObject)) return v;
        final String key = by.replace("\"", "");
        final JSONObject o = (JSONObject) v;
        List<String> keys = new ArrayList<>(); for (Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
        // Firebase orders false before true, but here all booleans share one rank and fall back to
        // key order.
        keys.sort((a, b) -> { Object x = object(o.opt(a)).opt(key), y = object(o.opt(b)).opt(key); int r = Integer.compare(rank(x), rank(y));
            if (r == 0 && x instanceof Number) r = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
            if (r == 0 && x instanceof String) r = ((String) x).compareTo((String) y);
            return r != 0 ? r : a.compareTo(b); });
        int last = q.containsKey("limitToLast") ? Integer.parseInt(q.get("limitToLast")) : keys.size();
        JSONObject out = new JSONObject();
        for (String k : keys.subList(Math.max(0, keys.size() - last), keys.size())) out.put(k, o.get(k));
        return out;
    }

    private static int rank(Object v) { return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4; }

    private static String json(Object v) { return v == null ? "null" : v instanceof String ? JSONObject.quote((String) v) : String.valueOf(v); }

    /** 20 characters: 8 for the time, 12 for a counter, so ids sort in push order. */
    private String pushId(long now) {
        char[] id = new char[20]; long n = ++pushes;
        for (int i = 7; i >= 0; i--) { id[i] = PUSH.charAt((int) (now % 64)); now /= 64; }
        // Firebase fills these 12 characters at random and bumps them within one millisecond, but
        // this stub takes them from a counter shared by all paths, so successive ids differ only
        // by that count.
        for (int i = 19; i >= 8; i--) { id[i] = PUSH.charAt((int) (n % 64)); n /= 64; }
        return new String(id);
    }
}
