// Stands in for the device's key store (the "AndroidKeyStore" provider, absent under Robolectric): keys
// held in memory under their aliases for the whole process.
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "the device's key store");
    // Registers only the KeyStore service, whereas the real provider also offers KeyPairGenerator
    // and KeyGenerator, so keys made elsewhere must be stored with setEntry.
    put("KeyStore.AndroidKeyStore", Spi.class.getName());
  }

  public static void install() {
    if (Security.getProvider("AndroidKeyStore") == null) {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
  }

  public static final class Spi extends KeyStoreSpi {
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      return ENTRIES.get(alias);
    }

    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
      // Takes only private-key entries: a SecretKeyEntry or TrustedCertificateEntry fails with
      // ClassCastException, where the real AndroidKeyStore stores both.
      ENTRIES.put(alias, (KeyStore.PrivateKeyEntry) entry);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getPrivateKey() : null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getCertificateChain() : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getCertificate() : null;
    }

    @Override
    public void engineDeleteEntry(String alias) {
      ENTRIES.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(ENTRIES.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return ENTRIES.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return ENTRIES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return ENTRIES.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    /**
     * The stream is ignored here; the real store rejects a non-null one.
     */
    @Override public void engineLoad(InputStream stream, char[] password) {
      // the store lives in memory: nothing to load
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }
}
