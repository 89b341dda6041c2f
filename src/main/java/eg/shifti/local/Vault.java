/*
 * Keeps notes and secrets as one AES-GCM blob in a single file, encrypted under a key from a
 * KeyProvider. Each change decrypts the whole file through list(), edits the list in memory, and
 * save() re-encrypts everything into a temporary file that is renamed over the old one. Pin
 * derives the key from a 6-digit PIN and a salt kept in the "shifti_vault_meta" preferences,
 * optionally passed through a keystore HMAC. It holds the unlocked key in memory until three idle
 * minutes pass and tracks failures with a growing wait. Exceptions whose cause chain names a
 * key-authentication problem surface as Locked.
 */
package eg.shifti.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Private encrypted vault. All items are stored as one AES-GCM record in an
 * atomically-replaced local file. The caller supplies the AES key.
 */
public final class Vault {
    public static final String FILE = "shifti_vault_v1.bin";
    static final byte VERSION = 1;
    /**
     * put refuses new items at this count, and parse ignores array entries past it.
     */
    static final int MAX_ITEMS = 200;
    /**
     * Limits are String.length() counts of UTF-16 units; the title is measured after trimming.
     */
    static final int MAX_TITLE = 60;
    static final int MAX_BODY = 2000;
    /**
     * Bound into every GCM tag, so a blob sealed with different associated data fails
     * authentication on decrypt.
     */
    static final byte[] AAD = "shifti-vault-v1".getBytes();

    public static final class Locked extends Exception { public Locked(Throwable t){super("locked",t);} }

    public static final class Item {
        public String id, kind, title, body;
        public long ts;
    }

    /** Source of the symmetric vault key. Implementations must fail closed when locked. */
    public interface KeyProvider { SecretKey key() throws Exception; }

    private Vault(){}

    static File file(Context c){ return new File(c.getFilesDir(), FILE); }
    public static boolean exists(Context c){ return file(c).exists(); }

    /**
     * Output layout is a version byte, an IV length byte, the IV the cipher picked at init, then
     * ciphertext with the 16-byte tag appended; with a 12-byte IV and 100 plaintext bytes the blob
     * is 2+12+100+16 = 130 bytes.
     */
    static byte[] encrypt(SecretKey key, byte[] plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key);
        c.updateAAD(AAD);
        byte[] iv = c.getIV();
        byte[] ct = c.doFinal(plain);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(VERSION); o.write(iv.length); o.write(iv); o.write(ct);
        return o.toByteArray();
    }

    static byte[] decrypt(SecretKey key, byte[] blob) throws Exception {
        // 30 bytes is the smallest possible blob: two header bytes, a 12-byte IV and the tag.
        if (blob.length < 2 + 12 + 16 || blob[0] != VERSION) throw new IOException("format");
        int ivLen = blob[1] & 0xff;
        // Only IV lengths 12 to 16 are accepted; with blob[1] = 12 the ciphertext starts at offset
        // 14.
        if (ivLen < 12 || ivLen > 16 || blob.length < 2 + ivLen + 16) throw new IOException("format");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(blob, 2, 2 + ivLen)));
        c.updateAAD(AAD);
        return c.doFinal(blob, 2 + ivLen, blob.length - 2 - ivLen);
    }

    /**
     * Matches by class-name substring anywhere in the cause chain, so keystore exceptions are
     * recognised without referencing their classes.
     */
    static boolean authProblem(Throwable t){
        for (Throwable c = t; c != null; c = c.getCause()) {
            String n = c.getClass().getName();
            if (n.contains("UserNotAuthenticated") || n.contains("KeyPermanentlyInvalidated")
                    || n.contains("InvalidKeyException")) return true;
        }
        return false;
    }

    static byte[] readAll(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try { ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n); return o.toByteArray(); } finally { in.close(); }
    }

    /**
     * Expects an object whose "i" array holds items; a missing array yields an empty list. Unknown
     * kinds become "note", missing strings become "" and a missing ts becomes 0, and entries
     * without an id are dropped.
     */
    static List<Item> parse(byte[] plain) throws JSONException {
        ArrayList<Item> out = new ArrayList<Item>();
        JSONArray a = new JSONObject(new String(plain, Charset.forName("UTF-8"))).optJSONArray("i");
        if (a == null) return out;
        // Non-object entries still use up an index, so of 201 entries the last is never read.
        for (int i = 0; i < a.length() && i < MAX_ITEMS; i++) {
            JSONObject o = a.optJSONObject(i); if (o == null) continue;
            Item it = new Item(); it.id = o.optString("id");
            String k = o.optString("k"); it.kind = k.equals("secret") ? "secret" : "note";
            it.title = o.optString("t"); it.body = o.optString("b"); it.ts = o.optLong("ts");
            if (it.id.length() > 0) out.add(it);
        }
        return out;
    }

    /** Decrypts and returns all items; throws Locked if the key is unavailable/invalidated. */
    public static List<Item> list(Context c, KeyProvider kp) throws Exception {
        File f = file(c);
        if (!f.exists()) return new ArrayList<Item>();
        try {
            List<Item> items = parse(decrypt(kp.key(), readAll(f)));
            Collections.sort(items, new Comparator<Item>() { @Override public int compare(Item a, Item b) {
                return a.ts == b.ts ? 0 : (a.ts < b.ts ? 1 : -1); } });
            return items;
        } catch (Exception e) { if (authProblem(e)) throw new Locked(e); throw e; }
    }

    /**
     * Always writes the complete list. The temporary file is synced before the rename, so the
     * replaced file already holds the full blob.
     */
    static void save(Context c, KeyProvider kp, List<Item> items) throws Exception {
        JSONArray a = new JSONArray();
        for (Item it : items) a.put(new JSONObject().put("id", it.id).put("k", it.kind)
                .put("t", it.title).put("b", it.body).put("ts", it.ts));
        byte[] blob;
        // Only key and cipher errors are turned into Locked here; the file steps below throw their
        // own exceptions.
        try { blob = encrypt(kp.key(), new JSONObject().put("i", a).toString().getBytes("UTF-8")); }
        catch (Exception e) { if (authProblem(e)) throw new Locked(e); throw e; }
        File f = file(c), t = new File(f.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(t);
        try { out.write(blob); out.getFD().sync(); } finally { out.close(); }
        // If the rename cannot replace the old file, the old file is deleted and the rename tried
        // once more.
        if (!t.renameTo(f)) { f.delete(); if (!t.renameTo(f)) throw new IOException("save"); }
    }

    /**
     * Inserts or updates one item and returns it. A null title or body counts as "" and only the
     * title is trimmed, so a blank title fails the size check. kind must be non-null and exactly
     * "note" or "secret".
     */
    public static Item put(Context c, KeyProvider kp, String id, String kind, String title, String body)
            throws Exception {
        String tt = title == null ? "" : title.trim(), bb = body == null ? "" : body;
        if (tt.length() == 0 || tt.length() > MAX_TITLE || bb.length() > MAX_BODY)
            throw new IllegalArgumentException("size");
        if (!kind.equals("note") && !kind.equals("secret")) throw new IllegalArgumentException("kind");
        List<Item> items = list(c, kp);
        // If several items share the id, the last match is edited. An unknown or null id creates a
        // new item under a fresh random id, never the caller's.
        Item it = null; if (id != null) for (Item x : items) if (x.id.equals(id)) it = x;
        if (it == null) {
            // The capacity check applies only to new items, so updates still succeed at 200 items.
            if (items.size() >= MAX_ITEMS) throw new IllegalStateException("full");
            it = new Item(); it.id = newId(); items.add(it);
        }
        // Refreshing ts makes an edited item sort first on the next list().
        it.kind = kind; it.title = tt; it.body = bb; it.ts = System.currentTimeMillis();
        save(c, kp, items); return it;
    }

    /**
     * Drops every item with the id and rewrites the file even when nothing matched; a null id
     * removes nothing.
     */
    public static void remove(Context c, KeyProvider kp, String id) throws Exception {
        List<Item> items = list(c, kp);
        Iterator<Item> i = items.iterator(); while (i.hasNext()) if (i.next().id.equals(id)) i.remove();
        save(c, kp, items);
    }

    /** Disable biometrics, delete the vault file, and remove setup state. */
    public static void wipe(Context c) {
        Biometric.disable(c);
        wipeFile(c);
        // commit() writes the cleared preferences synchronously before returning.
        c.getSharedPreferences("shifti_vault_meta", Context.MODE_PRIVATE).edit().clear().commit();
    }
    /** Destroy ciphertext while preserving setup metadata. */
    static void wipeFile(Context c){ file(c).delete(); }

    /**
     * 9 random bytes encode to exactly 12 URL-safe Base64 characters without padding.
     */
    static String newId(){ byte[] b = new byte[9]; new SecureRandom().nextBytes(b); return Base64.encodeToString(b,
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }

    /** PIN-derived vault key provider with an idle timeout. */
    public static final class Pin implements KeyProvider {
        public interface Mixer { byte[] mix(byte[] passwordKey) throws Exception; }
        /**
         * 3 * 60 * 1000 = 180000 ms of inactivity before the key is dropped.
         */
        static final long IDLE_MS = 3 * 60 * 1000L;
        /**
         * Shared by all Pin instances; the derived key depends on it, so a vault opens only with
         * the value used at setup.
         */
        static volatile int iterations = 100_000;  // PBKDF2 work factor
        static volatile Mixer mixer;               // non-null = TEST override (no Keystore)
        /**
         * session and last live only in this instance, so a new Pin starts locked even when the
         * vault exists.
         */
        private final Context ctx; private SecretKey session; private long last;
        /** TEST WIRING: real PBKDF2 at low work factor, XOR mixer instead of the Keystore. */
        public static void testMode(){
            iterations = 1000;
            mixer = new Mixer(){ @Override public byte[] mix(byte[] k){ byte[] m=k.clone();
                for(int i=0;i<m.length;i++) m[i]^=0x5A; return m; }};
        }

        /**
         * Falls back to the passed context when there is no application context.
         */
        public Pin(Context c){ ctx = c.getApplicationContext() != null ? c.getApplicationContext() : c; }
        SharedPreferences meta(){ return ctx.getSharedPreferences("shifti_vault_meta", Context.MODE_PRIVATE); }

        /**
         * Needs both the vault file and a stored salt.
         */
        public boolean isSet(){ return exists(ctx) && meta().contains("salt"); }
        public boolean unlocked(){
            // Expiry is checked lazily: with last = 0 a check at 180001 ms clears the key, one at
            // 180000 ms keeps it.
            if (session != null && System.currentTimeMillis() - last > IDLE_MS) session = null;
            return session != null;
        }
        public void lock(){ session = null; }

        /**
         * Each successful call restarts the idle window.
         */
        @Override public SecretKey key() throws Exception {
            if (!unlocked()) throw new Locked(null);
            last = System.currentTimeMillis(); return session;
        }
        public int waitSeconds(){
            long until = meta().getLong("until", 0), now = System.currentTimeMillis();
            // Rounds up to whole seconds, e.g. 1500 ms left gives (1500+999)/1000 = 2.
            return until > now ? (int)((until - now + 999) / 1000) : 0;
        }
        /**
         * Counts down from 5 and never goes below 0.
         */
        public int triesBeforeWait(){ return Math.max(0, 5 - meta().getInt("fails", 0)); }
        /** Only a well-formed 6-digit sequence reaches PBKDF2/Keystore or failure accounting. */
        public static boolean validPin(String p){ return p != null && p.matches("[0-9]{6}"); }

        /**
         * PBKDF2 yields 32 bytes; the HMAC-SHA256 mixer also returns 32 and the test mixer keeps
         * the length, so the result is an AES-256 key.
         */
        SecretKey derive(String pin, byte[] salt, boolean hardened) throws Exception {
            byte[] material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, iterations, 256)).getEncoded();
            // Mix in a device-bound Keystore secret when available:
            // the vault key then requires this device, not just the PIN.
            if (hardened) { Mixer m = mixer != null ? mixer : Pin.keystoreMixer(); material = m.mix(material); }
            return new SecretKeySpec(material, "AES");
        }
        /**
         * The HMAC key is created under its alias on first use and reused after that; if the alias
         * is removed, a new key is generated and a hardened vault's key can no longer be
         * reproduced.
         */
        static Mixer keystoreMixer(){
            return new Mixer(){ @Override public byte[] mix(byte[] k) throws Exception {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                Key sk = ks.getKey("shifti_vault_mix", null);
                if (sk == null) {
                    KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
                            "AndroidKeyStore");
                    g.init(new KeyGenParameterSpec.Builder("shifti_vault_mix",
                            KeyProperties.PURPOSE_SIGN).build());
                    sk = g.generateKey();
                }
                Mac mac = Mac.getInstance("HmacSHA256"); mac.init(sk); return mac.doFinal(k); }};
        }

        /**
         * The "ks" flag records whether the keystore mix succeeded, so unlock derives the key the
         * same way; any exception from the hardened path falls back to the PIN alone. The empty
         * vault is saved with the new key before the metadata is written, and the new key becomes
         * the session at once.
         */
        public void setup(String pin) throws Exception {
            if (!validPin(pin)) throw new IllegalArgumentException("pin");
            byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
            SecretKey k; boolean hardened = true;
            try { k = derive(pin, salt, true); }
            catch (Exception e) { k = derive(pin, salt, false); hardened = false; } // pure-PIN fallback
            wipeFile(ctx);                       // initializing must not inherit residual ciphertext
            save(ctx, fixed(k), new ArrayList<Item>());
            // Fresh setup also clears any stale failure counter.
            meta().edit().clear().putString("salt", Base64.encodeToString(salt, Base64.DEFAULT))
                    .putBoolean("ks", hardened).commit();
            session = k; last = System.currentTimeMillis();
        }

        /**
         * A wait in progress or a malformed PIN returns false without counting as a failure. A
         * missing "ks" flag means hardened derivation.
         */
        public boolean unlock(String pin) throws Exception {
            if (waitSeconds() > 0) return false;
            if (!validPin(pin)) return false;
            SharedPreferences m = meta();
            SecretKey k = derive(pin, Base64.decode(m.getString("salt", ""), Base64.DEFAULT),
                    m.getBoolean("ks", true));
            // A full decrypt and parse proves the key. A missing file or bad JSON propagates, and
            // so do keystore errors raised by derive above, since they are outside this try.
            try { parse(decrypt(k, readAll(file(ctx)))); }
            // Crypto rejections count as a failed attempt; other faults propagate.
            catch (AEADBadTagException e) { return fail(m); }
            catch (GeneralSecurityException e) { return fail(m); }
            // Only a successful unlock resets the counter and deadline.
            m.edit().putInt("fails", 0).putLong("until", 0).commit();
            session = k; last = System.currentTimeMillis(); return true;
        }
        /** Failure counter and wait deadline are written in one commit. */
        private boolean fail(SharedPreferences m){
            // Failures 1 to 4 set no wait; the 5th waits 30 s, the 6th 60 s, the 7th 90 s, growing
            // by 30 s each time.
            int f = m.getInt("fails", 0) + 1; long until = 0;
            if (f >= 5) until = System.currentTimeMillis() + 30000L * (f - 4);
            m.edit().putInt("fails", f).putLong("until", until).commit();
            return false;
        }

        /**
         * Returns its key with no idle or lock checks; setup uses it for the first save.
         */
        static KeyProvider fixed(final SecretKey k){ return new KeyProvider(){ @Override public SecretKey key(){ return k; } }; }

        /** Unlock with an already-derived session key. */
        public boolean unlockWithKey(SecretKey k){
            try { parse(decrypt(k, readAll(file(ctx)))); }
            catch (Exception e) { return false; }
            session = k; last = System.currentTimeMillis();
            meta().edit().putInt("fails", 0).putLong("until", 0).commit();
            return true;
        }
        /** The live session key; throws Locked when locked. */
        public SecretKey currentKey() throws Exception { return key(); }

        /** Destroy the vault, credentials, and biometric registration. */
        public void erase() {
            Biometric.disable(ctx);
            session = null; wipeFile(ctx);
            meta().edit().clear().commit();
        }
    }
}
