/*
 * Registers a provider named AndroidKeyStore whose key store and AES generator share one static
 * map by alias, so keys outlive provider removal and every test in the run, unlike the device
 * store.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device's key store, which Robolectric does not have: a provider named
 * AndroidKeyStore that keeps its keys in memory by alias. Tests install it with
 * Security.addProvider, as the device would provide it; the app never registers it.
 */
public class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static class Store extends KeyStoreSpi {

        public void engineLoad(InputStream stream, char[] password) {}

        public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

        public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
        }

        public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        public int engineSize() { return KEYS.size(); }

        public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }

        // Certificates are not kept: only secret keys are asked for.
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        public Certificate[] engineGetCertificateChain(String alias) { return null; }

        public Certificate engineGetCertificate(String alias) { return null; }

        public Date engineGetCreationDate(String alias) { return null; }

        public boolean engineIsCertificateEntry(String alias) { return false; }

        public String engineGetCertificateAlias(Certificate cert) { return null; }

        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** Generates an AES key of the spec's size with the JDK and keeps it under the spec's alias. */
    public static class Generator extends KeyGeneratorSpi {

        private KeyGenParameterSpec spec;

        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(spec.getKeySize());
                // The key is a plain JDK AES key whose raw bytes getEncoded returns, and the
                // spec's purposes, block modes and paddings are ignored; keys from Android's key
                // store do not expose their material and enforce those limits.
                SecretKey key = generator.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
