// Stand-in for the phone's hardware key store (a device Robolectric does not offer): a JCA provider
// named "AndroidKeyStore" that keeps keys in memory under their aliases and generates AES and
// HmacSHA256 keys from a KeyGenParameterSpec. The example and the tests install it with install().
package devicekeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  /** The device's keys, alias to key; they outlive a screen like the phone's key store does. */
  static final Map<String, Key> KEYS = new ConcurrentHashMap<String, Key>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Stand-in for the Android key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Aes.class.getName());
    put("KeyGenerator.HmacSHA256", Hmac.class.getName());
  }

  /** Adds the provider once per JVM. */
  public static synchronized void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
  }

  public static final class Store extends KeyStoreSpi {
    /**
     * Keys come back as plain SecretKeySpec objects whose bytes can be read, while Android's key
     * store hides key material, so its getEncoded gives null.
     */
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public java.util.Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    /**
     * Loading does nothing, so this store works without the load(null) call that Android's key
     * store requires before any other use.
     */
    @Override public void engineStore(OutputStream stream, char[] password) { }
    @Override public void engineLoad(InputStream stream, char[] password) { }
  }

  /** Generates a random key of the spec's size and keeps it under the spec's alias. */
  abstract static class Generator extends KeyGeneratorSpi {
    private final String algorithm; private final int defaultBits;
    private KeyGenParameterSpec spec; private SecureRandom random = new SecureRandom();
    Generator(String algorithm, int defaultBits) { this.algorithm = algorithm; this.defaultBits = defaultBits; }
    @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("a KeyGenParameterSpec is required"); }
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) throws java.security.InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      spec = (KeyGenParameterSpec) params; if (r != null) random = r;
    }
    @Override protected void engineInit(int keysize, SecureRandom r) { throw new IllegalStateException("a KeyGenParameterSpec is required"); }
    @Override protected SecretKey engineGenerateKey() {
      if (spec == null) throw new IllegalStateException("not initialised");
      // Only the size and alias are read: purposes, block modes and authentication rules are
      // ignored and any size passes, while Android enforces them and takes AES keys of 128, 192 or
      // 256 bits only.
      int bits = spec.getKeySize() > 0 ? spec.getKeySize() : defaultBits;
      byte[] material = new byte[bits / 8]; random.nextBytes(material);
      SecretKey key = new SecretKeySpec(material, algorithm);
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }
  public static final class Aes extends Generator { public Aes() { super("AES", 256); } }
  public static final class Hmac extends Generator { public Hmac() { super("HmacSHA256", 256); } }
}
