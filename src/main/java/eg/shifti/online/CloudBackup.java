/*
 * Stores a JSON backup under sync_v1/<uid>/backup in a REST JSON store addressed by path plus
 * ".json". upload gzips the text, base64-encodes it and splits it into 60000-character chunks c0,
 * c1 and so on. Each chunk is stored with its SHA-256, a revision and a schema number. A manifest
 * "m" is written last with the chunk count, packed length, hash and creation time. download reads
 * the manifest, verifies each chunk and then the whole string, and decompresses it. Db abstracts
 * get, put and delete, and UrlDb implements them over HTTP with an auth query parameter.
 */
package eg.shifti.online;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Compressed snapshot, chunk upload, hash verification and erase. */
public final class CloudBackup {
  /**
   * p is a path without ".json", a is the auth token and j is JSON text.
   */
  public interface Db { String get(String p, String a) throws IOException; void put(
      String p, String a, String j) throws IOException; void delete(String p,
      String a) throws IOException; }
  public static final class UrlDb implements Db {
    private final String base;
    /**
     * Trimming a trailing slash keeps the "/" + path join to a single slash.
     */
    public UrlDb(String base) { this.base = base.endsWith("/") ? base.substring(0,
        base.length() - 1) : base; }
    private String call(String method, String path, String auth, String body)
        throws IOException { String url = (base.contains("?") ? base.replace("?",
        path + ".json?") + "&auth=" : base + "/" + path + ".json?auth=") +
        URLEncoder.encode(auth, "UTF-8");
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      try { c.setRequestMethod(method); c.setConnectTimeout(15000);
        // Redirects are not followed.
        c.setReadTimeout(30000); c.setInstanceFollowRedirects(false);
        if (body != null) { c.setDoOutput(true); c.setRequestProperty(
            "Content-Type", "application/json"); OutputStream o = c.getOutputStream();
          o.write(body.getBytes("UTF-8")); o.close(); }
        int code = c.getResponseCode(); InputStream in = code >= 400 ?
            c.getErrorStream() : c.getInputStream(); ByteArrayOutputStream
            b = new ByteArrayOutputStream(); if (in != null) { byte[] x = new byte[8192];
          // Caps the body at 8 MiB (8388608 bytes) and throws before writing the block that
          // exceeds it.
          int n; long total = 0; while ((n = in.read(x)) > 0) { total += n; if (total >
          8 * 1024 * 1024) throw new IOException("response too large"); b.write(x, 0, n); }
          in.close(); }
        // The body is read before status checks. 401 and 403 both become "PERMISSION_DENIED", and
        // other 400+ codes become "HTTP_<code>", e.g. "HTTP_500".
        if (code == 401 || code == 403) throw new IOException("PERMISSION_DENIED");
        if (code >= 400) throw new IOException("HTTP_" + code); return b.toString("UTF-8");
      } finally { c.disconnect(); }
    }
    public String get(String p, String a) throws IOException { return call("GET", p, a, null); }
    public void put(String p, String a, String j) throws IOException { call("PUT", p, a, j); }
    public void delete(String p, String a) throws IOException { call("DELETE", p, a, null); }
  }
  /**
   * CHUNK counts base64 characters, not raw bytes.
   */
  private final Db db; private final String uid; static final int CHUNK = 60000;
  static final String ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
  public static final class Info { public int count; public long bytes, created;
    public String sha; }
  /**
   * uid is limited to 1 to 128 letters, digits, underscores or hyphens, so it cannot add path
   * segments or query characters.
   */
  public CloudBackup(Db db, String uid) { if (uid == null || !uid.matches("[A-Za-z0-9_-]{1,128}"))
    throw new IllegalArgumentException("uid"); this.db = db; this.uid = uid; }
  static String hex(byte[] b) throws Exception { StringBuilder s = new StringBuilder();
    // Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters.
    for (byte v : b) s.append(String.format("%02x", v)); return s.toString(); }
  static String sha(String v) throws Exception { return hex(MessageDigest.getInstance(
      "SHA-256").digest(v.getBytes("UTF-8"))); }
  /**
   * Standard base64 with "=" padding, 3 bytes to 4 characters; 4 input bytes give 8 characters
   * ending in "==".
   */
  static String b64e(byte[] x) { StringBuilder s = new StringBuilder();
    for (int i = 0; i < x.length; i += 3) { int v = ((x[i] & 255) << 16) |
      (i + 1 < x.length ? (x[i + 1] & 255) << 8 : 0) | (i + 2 < x.length ?
      (x[i + 2] & 255) : 0);
      s.append(ALPHABET.charAt((v >> 18) & 63)).append(ALPHABET.charAt((v >> 12) & 63))
       .append(i + 1 < x.length ? ALPHABET.charAt((v >> 6) & 63) : '=')
       .append(i + 2 < x.length ? ALPHABET.charAt(v & 63) : '='); } return s.toString(); }
  /**
   * Input length must be a multiple of 4, every non-pad character must be in ALPHABET, and no data
   * character may follow "=". Pads trim output, so "==" writes 1 byte and "=" writes 2.
   */
  static byte[] b64d(String x) throws IOException { if (x.length() % 4 != 0)
    throw new IOException("base64"); ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (int i = 0; i < x.length(); i += 4) { int v = 0, pad = 0; for (int j = 0; j < 4; j++) {
       char c = x.charAt(i + j); int d; if (c == '=') { d = 0; pad++; }
       else { d = ALPHABET.indexOf(c); if (d < 0 || pad > 0) throw new IOException("base64"); } v = (v << 6) | d; }
      o.write((v >> 16) & 255); if (pad < 2) o.write((v >> 8) & 255); if (pad < 1) o.write(v & 255); }
    return o.toByteArray(); }
  static String enc(String json) throws Exception { ByteArrayOutputStream b =
      new ByteArrayOutputStream(); GZIPOutputStream g = new GZIPOutputStream(b);
    g.write(json.getBytes("UTF-8")); g.close(); return b64e(b.toByteArray()); }
  static String dec(String s) throws Exception { GZIPInputStream g = new GZIPInputStream(
      new ByteArrayInputStream(b64d(s))); ByteArrayOutputStream o = new ByteArrayOutputStream();
    // Inflated output is capped at 64 MiB.
    byte[] x = new byte[8192]; int n; long total = 0; while ((n = g.read(x)) > 0) {
      total += n; if (total > 64 * 1024 * 1024) throw new IOException("too large"); o.write(x, 0, n); }
    return o.toString("UTF-8"); }
  private String path(String x) { return "sync_v1/" + uid + "/backup/" + x; }
  /**
   * A missing, "null" or blank revision counts as 0, so the first write stores revision 1;
   * non-numeric text throws.
   */
  private long revision(String k, String auth) throws IOException { String s = db.get(path(k) +
      "/revision", auth); if (s == null || s.trim().equals("null") || s.trim().isEmpty())
    return 0; try { return Long.parseLong(s.trim()); } catch (NumberFormatException ex) {
      throw new IOException("bad revision"); } }
  /**
   * Reads the current revision, then replaces the whole node with revision+1; the read and the put
   * are separate calls. updatedAt uses the Firebase REST server-timestamp form.
   */
  private void write(String k, String content, String auth) throws Exception { long next =
      revision(k, auth) + 1; JSONObject o = new JSONObject().put("schema", 1).put("hash",
      sha(content)).put("revision", next).put("updatedAt", new JSONObject().put(
      ".sv", "timestamp")).put("payload", content);
    db.put(path(k), auth, o.toString()); }
  /**
   * Only text whose trimmed form starts with "{" is accepted. The chunk count rounds up: 130001
   * packed characters give (130001+59999)/60000 = 3. More than 200 chunks, i.e. over 12,000,000
   * characters, is rejected before any write.
   */
  public Info upload(String json, String auth) throws Exception { if (json == null ||
      !json.trim().startsWith("{")) throw new IOException("not a backup"); String packed =
      enc(json); int count = (packed.length() + CHUNK - 1) / CHUNK; if (count > 200)
    throw new IOException("backup too large for free cloud storage");
    for (int i = 0; i < count; i++) write("c" + i, packed.substring(i * CHUNK, Math.min(
        packed.length(), (i + 1) * CHUNK)), auth);
    // bytes is the packed base64 length and sha covers the packed string, matching what download
    // checks.
    Info x = new Info(); x.count = count; x.bytes = packed.length(); x.sha = sha(packed);
    // The manifest is written only after every chunk, so a new manifest appears after its chunks
    // are stored.
    x.created = System.currentTimeMillis(); write("m", new JSONObject().put("count", x.count).put(
        "bytes", x.bytes).put("sha", x.sha).put("created", x.created).toString(), auth);
    return x; }
  /**
   * Reads just the payload field of m; JSONTokener unwraps the stored JSON string into manifest
   * text. Returns null when the payload is missing or "null".
   */
  public Info info(String auth) throws Exception { String s = db.get(path("m") + "/payload", auth);
    if (s == null || s.trim().equals("null")) return null; String r = new JSONTokener(s)
        .nextValue().toString(); JSONObject o = new JSONObject(r); Info x = new Info();
    x.count = o.getInt("count"); x.bytes = o.getLong("bytes"); x.sha = o.getString("sha");
    x.created = o.getLong("created"); return x; }
  /**
   * A count outside 1 to 200 is rejected before any chunk is fetched.
   */
  public String download(String auth) throws Exception { Info x = info(auth); if (x == null)
    throw new IOException("NO_CLOUD_BACKUP"); if (x.count < 1 || x.count > 200)
    throw new IOException("bad manifest"); StringBuilder b = new StringBuilder();
    for (int i = 0; i < x.count; i++) { String r = db.get(path("c" + i), auth); if (r == null ||
        r.trim().equals("null")) throw new IOException("missing chunk " + i);
      JSONObject o = new JSONObject(r); String s = o.getString("payload");
      // Each chunk's payload must match its stored hash before it is appended.
      if (!sha(s).equals(o.getString("hash"))) throw new IOException("chunk hash " + i); b.append(s); }
    // The joined string must match the manifest length and hash before decompression. The final
    // JSONObject parse throws unless the result is a JSON object.
    String all = b.toString(); if (all.length() != x.bytes || !sha(all).equals(x.sha))
      throw new IOException("backup hash mismatch"); String json = dec(all);
    new JSONObject(json); return json; }
  /**
   * Deletes the whole sync_v1/<uid> subtree, not only the backup node.
   */
  public void eraseAll(String auth) throws IOException { db.delete("sync_v1/" + uid, auth); }
  /** Deletes the user's sync, attendance and profile data. */
  public void eraseAccountData(String auth) throws IOException {
    // Three separate deletes in this order; if one throws, the later ones do not run.
    db.delete("sync_v1/" + uid, auth); db.delete("attendance_v1/" + uid, auth);
    db.delete("profiles/" + uid, auth); }
}
