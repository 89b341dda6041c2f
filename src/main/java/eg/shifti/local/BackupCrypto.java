package eg.shifti.local;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passphrase encryption of exported backups. File: "SHBK", version 1, 16-byte salt, 12-byte IV, then
 * AES-256-GCM ciphertext with a 16-byte tag; the 33-byte header is the associated data, so the fixed
 * overhead is 49 bytes. The key is PBKDF2-HMAC-SHA256 (ITERATIONS) of the UTF-8 passphrase, computed
 * with Mac directly because Android before API 26 lacks PBKDF2WithHmacSHA256.
 */
public final class BackupCrypto {
    static final byte[] MAGIC = { 'S', 'H', 'B', 'K' };
    static final byte VERSION = 1;
    static final int ITERATIONS = 210_000, SALT = 16, IV = 12, HEADER = 4 + 1 + SALT + IV;

    private BackupCrypto(){}

    public static byte[] encrypt(byte[] plain, char[] pass) throws Exception {
        byte[] head = new byte[HEADER]; SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT], iv = new byte[IV]; random.nextBytes(salt); random.nextBytes(iv);
        System.arraycopy(MAGIC, 0, head, 0, 4); head[4] = VERSION;
        System.arraycopy(salt, 0, head, 5, SALT); System.arraycopy(iv, 0, head, 5 + SALT, IV);
        byte[] ct = cipher(Cipher.ENCRYPT_MODE, pass, salt, iv, head).doFinal(plain);
        byte[] out = Arrays.copyOf(head, HEADER + ct.length);
        System.arraycopy(ct, 0, out, HEADER, ct.length); return out;
    }

    /** A wrong passphrase or any changed byte fails the GCM tag check and throws. */
    public static byte[] decrypt(byte[] blob, char[] pass) throws Exception {
        if (blob.length < HEADER + 16 || !Arrays.equals(Arrays.copyOf(blob, 4), MAGIC) || blob[4] != VERSION)
            throw new IOException("format");
        byte[] head = Arrays.copyOf(blob, HEADER);
        return cipher(Cipher.DECRYPT_MODE, pass, Arrays.copyOfRange(blob, 5, 5 + SALT),
            Arrays.copyOfRange(blob, 5 + SALT, HEADER), head).doFinal(blob, HEADER, blob.length - HEADER);
    }

    static Cipher cipher(int mode, char[] pass, byte[] salt, byte[] iv, byte[] head) throws Exception {
        byte[] key = pbkdf2(pass, salt);
        try { Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv)); c.updateAAD(head); return c; }
        finally { Arrays.fill(key, (byte) 0); }
    }

    /** PBKDF2 (RFC 8018) with HMAC-SHA256, one 32-byte block. */
    static byte[] pbkdf2(char[] pass, byte[] salt) throws Exception {
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(pass));
        byte[] pw = new byte[encoded.remaining()]; encoded.get(pw);
        if (encoded.hasArray()) Arrays.fill(encoded.array(), (byte) 0);
        try { Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(pw, "HmacSHA256"));
            mac.update(salt); byte[] u = mac.doFinal(new byte[] { 0, 0, 0, 1 }), t = u.clone();
            for (int i = 1; i < ITERATIONS; i++) { u = mac.doFinal(u); for (int j = 0; j < t.length; j++) t[j] ^= u[j]; }
            return t; }
        finally { Arrays.fill(pw, (byte) 0); }
    }
}
