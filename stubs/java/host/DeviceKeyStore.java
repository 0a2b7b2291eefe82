/*
 * Stand-in for the phone's AndroidKeyStore (Robolectric has none): a JCA provider of that name with
 * an in-memory KeyStore of secret keys and an "AES" KeyGenerator that stores the key it makes under
 * the KeyGenParameterSpec's alias. The host installs it, as the phone's platform installs its own.
 */
package host;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps AES secret keys in one static in-memory map that the KeyStore and KeyGenerator services
 * share and install() empties, so no key outlives the process, unlike the phone's keystore.
 */
public final class DeviceKeyStore extends Provider {
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  private DeviceKeyStore() {
    super("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Installs a fresh, empty device keystore. */
  public static void install() {
    uninstall();
    Security.addProvider(new DeviceKeyStore());
  }

  public static void uninstall() {
    Security.removeProvider("AndroidKeyStore");
    KEYS.clear();
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream in, char[] password) {}
    @Override public void engineStore(OutputStream out, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
      SecretKey k = KEYS.get(alias);
      return k == null ? null : new KeyStore.SecretKeyEntry(k);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      KEYS.put(alias, (SecretKey) key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      KEYS.put(alias, new SecretKeySpec(key, "AES"));
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException("secret keys only");
    }
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private int bits = 256;
    private SecureRandom random = new SecureRandom();

    @Override
    protected void engineInit(SecureRandom r) {
      throw new IllegalStateException("a KeyGenParameterSpec is needed");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
      // Only the alias and key size are read from the spec; purposes, block modes and
      // user-authentication rules are ignored here, while the phone's keystore enforces them when
      // the key is used.
      KeyGenParameterSpec k = (KeyGenParameterSpec) spec;
      alias = k.getKeystoreAlias();
      if (k.getKeySize() > 0) bits = k.getKeySize();
      if (r != null) random = r;
    }

    @Override
    protected void engineInit(int keySize, SecureRandom r) {
      throw new IllegalStateException("a KeyGenParameterSpec is needed");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      byte[] b = new byte[bits / 8];
      random.nextBytes(b);
      // A plain SecretKeySpec hands out its bytes through getEncoded, while keys from the phone's
      // keystore give no key material.
      SecretKey key = new SecretKeySpec(b, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }
}
