// Stands in for the device's Android keystore (host part, installed by the start and the tests):
// the "AndroidKeyStore" provider, whose key pairs live in memory for the life of the process.
package device;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    /** The key pairs by alias, shared by every KeyStore instance, as the device keystore is. */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /** Adds the "AndroidKeyStore" provider, and "AndroidOpenSSL" when the host has none; a second call does nothing. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        if (Security.getProvider("AndroidOpenSSL") == null) {
            Security.addProvider(new AndroidOpenSSLProvider());
        }
    }

    private static final class Entry {
        final KeyPair pair;
        final Date created = new Date();

        Entry(KeyPair pair) {
            this.pair = pair;
        }
    }

    /** The self-signed certificate the device keeps with a pair: here it only carries the public key. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override public PublicKey getPublicKey() { return publicKey; }
        @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
        @Override public void verify(PublicKey key) throws CertificateException { throw new CertificateException("not supported"); }
        @Override public void verify(PublicKey key, String sigProvider) throws CertificateException { throw new CertificateException("not supported"); }
        @Override public String toString() { return "KeyCertificate[" + publicKey + "]"; }
    }

    /** KeyStore "AndroidKeyStore": lists, finds and deletes the generated pairs; load(null) takes no file. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            // The private key is an ordinary JDK key whose encoded form can be read. The device
            // keystore's private keys cannot be exported and give no encoded form.
            return entry == null ? null : entry.pair.getPrivate();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            // This certificate only holds the public key: it has no subject, serial number or
            // validity, and its verify always throws. The device returns a real self-signed X.509
            // certificate.
            return entry == null ? null : new KeyCertificate(entry.pair.getPublic());
        }
        @Override public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // The device keystore can import keys and certificates through these calls. This stub
            // only holds the pairs its own generator makes.
            throw new KeyStoreException("not supported: keys come from KeyPairGenerator");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("not supported: keys come from KeyPairGenerator");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("not supported: keys come from KeyPairGenerator");
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(ENTRIES.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                if (cert != null && cert.getPublicKey().equals(e.getValue().pair.getPublic())) {
                    return e.getKey();
                }
            }
            return null;
        }
        @Override public void engineStore(java.io.OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }
        /**
         * The device keystore rejects a non-null stream here, but this stub ignores whatever is
         * passed.
         */
        @Override public void engineLoad(java.io.InputStream stream, char[] password) { }
    }

    /**
     * KeyPairGenerator "RSA": takes the app's KeyGenParameterSpec or KeyPairGeneratorSpec, makes a
     * 2048-bit pair with the JDK's generator and keeps it under the spec's alias.
     */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private SecureRandom random;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("initialize with a KeyGenParameterSpec or KeyPairGeneratorSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            try {
                // Both android.security.keystore.KeyGenParameterSpec and android.security.KeyPairGeneratorSpec have it.
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
            } catch (ReflectiveOperationException | NullPointerException e) {
                throw new InvalidAlgorithmParameterException("not a keystore spec: " + params, e);
            }
            this.random = random;
        }

        @Override public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                KeyPairGenerator jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                if (random == null) {
                    // The key is always 2048 bits. Unlike on the device, a key size set in the
                    // spec is ignored.
                    jdk.initialize(2048);
                } else {
                    jdk.initialize(2048, random);
                }
                KeyPair pair = jdk.generateKeyPair();
                ENTRIES.put(alias, new Entry(pair));
                return pair;
            } catch (NoSuchAlgorithmException | java.security.NoSuchProviderException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
