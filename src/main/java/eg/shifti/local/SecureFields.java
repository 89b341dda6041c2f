/*
 * Encrypts and decrypts short string values with a 256-bit AES-GCM key held in the Android
 * keystore under a fixed alias. encrypt creates the key on first use; decrypt only looks it up and
 * fails if it is absent. The associated data given to decrypt must equal the data used for
 * encrypt, or GCM authentication fails. Every failure surfaces as an IllegalStateException that
 * wraps the cause, so no plaintext is returned in its place.
 */
package eg.shifti.local;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts field values with an AES-GCM key held in the Android keystore;
 * output is "v1:" + base64 IV + ":" + base64 ciphertext.
 */
public final class SecureFields {
  private static final String ALIAS = "shifti_entity_fields_v1";
  private static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * Synchronized on the instance so two callers of one SecureFields cannot both find the alias
   * missing and generate keys at once.
   */
  private synchronized SecretKey key(boolean create) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (keyStore.containsAlias(ALIAS)) {
      return (SecretKey) keyStore.getKey(ALIAS, null);
    }
    if (!create) throw new IllegalStateException("device key unavailable");
    KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setKeySize(256)
            .build());
    return generator.generateKey();
  }

  public String encrypt(String value, String associatedData) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // With randomized encryption required, the keystore chooses the IV itself; it is read back
      // through getIV for the output.
      cipher.init(Cipher.ENCRYPT_MODE, key(true));
      cipher.updateAAD(associatedData.getBytes(UTF8));
      byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
      return "v1:"
              + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
              + ":"
              + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    } catch (Exception exception) {
      throw new IllegalStateException("encryption failed; no plaintext fallback",
              exception);
    }
  }

  public String decrypt(String wrapped, String associatedData) {
    try {
      // The -1 limit keeps empty trailing fields, so a value with an empty ciphertext part still
      // splits into three parts and is judged by its contents.
      String[] parts = wrapped.split(":", -1);
      if (parts.length != 3 || !parts[0].equals("v1")) {
        throw new IllegalArgumentException("encrypted format");
      }
      byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
      // GCM here expects a 12-byte IV and a 128-bit tag, matching what encrypt produces.
      if (iv.length != 12) throw new IllegalArgumentException("iv");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(false),
              new GCMParameterSpec(128, iv));
      cipher.updateAAD(associatedData.getBytes(UTF8));
      // doFinal checks the tag over the ciphertext and associated data and throws if either was
      // altered.
      byte[] decrypted = cipher.doFinal(Base64.decode(parts[2], Base64.NO_WRAP));
      return new String(decrypted, UTF8);
    } catch (Exception exception) {
      throw new IllegalStateException("decryption failed; key or data unavailable",
              exception);
    }
  }
}
