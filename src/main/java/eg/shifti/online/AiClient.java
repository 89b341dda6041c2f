/*
 * Posts a chat message, with optional context, a language tag and prior turns, as JSON to an HTTP
 * endpoint using a bearer token. It turns the JSON answer into a Reply or an AiError that carries
 * a short error code and a remaining count. The five-argument ask passes null history to the full
 * ask. read limits how much of the response body is kept. Any failure other than an AiError is
 * reported with code "network".
 */
package eg.shifti.online;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sends chat requests to the AI proxy. */
public final class AiClient {
    private AiClient() {}

    public static final String PROXY_URL = "https://ai-proxy.example";

    public static boolean configured() { return true; }

    /**
     * text is the server's non-empty "reply" value; remaining is its "remaining" field, or -1 when
     * that field is absent.
     */
    public static final class Reply { public final String text; public final int remaining;
        Reply(String t, int r) { text = t; remaining = r; } }

    /**
     * code is "not_configured", "network", "auth" or the server's own "error" string; remaining is
     * -1 whenever the server gave no count.
     */
    public static final class AiError extends Exception {
        public final String code; public final int remaining;
        AiError(String code, int remaining) { super(code); this.code = code; this.remaining = remaining; }
    }

    public static Reply ask(String url, String token, String message, String context, String lang) throws AiError {
        return ask(url, token, message, context, lang, null);
    }

    /**
     * history = prior turns as {@code {"role","text"}} pairs.
     */
    public static Reply ask(String url, String token, String message, String context, String lang,
                            List<String[]> history) throws AiError {
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://127.0.0.1")))
            throw new AiError("not_configured", -1);
        HttpURLConnection c = null;
        // The catch clauses rethrow an AiError unchanged and wrap every other exception as
        // "network"; finally always disconnects.
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000); c.setReadTimeout(30000);
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // Each history entry supplies role at index 0 and text at index 1; an entry shorter
            // than two throws, and the catch below turns that into "network".
            JSONArray hist = new JSONArray();
            if (history != null) for (String[] t : history)
                hist.put(new JSONObject().put("role", t[0]).put("text", t[1]));

            byte[] body = new JSONObject()
                    .put("message", message).put("context", context == null ? "" : context)
                    .put("lang", lang).put("history", hist)
                    .toString().getBytes("UTF-8");
            OutputStream os = c.getOutputStream();
            try { os.write(body); } finally { os.close(); }

            int code = c.getResponseCode();
            // Bodies of 400+ responses come from the error stream, so the server's JSON error can
            // still be parsed; a null stream reads as "", which fails parsing and becomes
            // "network".
            String json = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
            JSONObject o;
            try { o = new JSONObject(json); } catch (Exception e) { throw new AiError("network", -1); }

            // Success needs both status 200 and a non-empty reply; a 200 with an empty reply falls
            // through to the error path.
            if (code == 200 && o.optString("reply").length() > 0)
                return new Reply(o.getString("reply"), o.optInt("remaining", -1));
            String err = o.optString("error", "network");
            // A 401 status always yields "auth", overriding any server error text.
            if (code == 401) err = "auth";
            throw new AiError(err, o.optInt("remaining", -1));
        } catch (AiError e) { throw e;
        } catch (Exception e) { throw new AiError("network", -1);
        } finally { if (c != null) c.disconnect(); }
    }

    private static String read(InputStream is) throws IOException {
        if (is == null) return "";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        // Reads 4096-byte blocks and throws once more than 65536 bytes are held: 16 full blocks
        // reach exactly 65536 and pass, and a 17th gives 69632 and throws. The stream is closed
        // either way.
        try { while ((n = is.read(buf)) > 0) { b.write(buf, 0, n); if (b.size() > 65536) throw new IOException("too large"); } }
        finally { is.close(); }
        return b.toString("UTF-8");
    }
}
