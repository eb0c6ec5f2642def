/*
 * Registers an in-memory keystore and key generators under the name AndroidKeyStore. Each
 * generator puts the key or pair it makes into the static KEYS map under the spec's alias,
 * replacing any earlier one. Store reads and deletes from that same map. The map is shared by
 * every instance and is lost when the JVM exits, unlike the device keystore, which keeps keys
 * across runs.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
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
 * Stand-in for the device keystore "AndroidKeyStore", which a JVM lacks: keys are kept in memory
 * under the alias of their KeyGenParameterSpec. KeyStore, KeyGenerator AES and KeyPairGenerator
 * EC and RSA; the keys themselves come from the platform's providers.
 */
public class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore");

        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /**
     * A certificate that only carries the public key of a pair.
     */
    static class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");

            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "PublicKeyCertificate " + publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object entry = KEYS.get(alias);

            return (entry instanceof KeyPair) ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);

            return (certificate == null) ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object entry = KEYS.get(alias);

            return (entry instanceof KeyPair) ? new PublicKeyCertificate(((KeyPair) entry).getPublic()) : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Always null here; the device keystore gives the entry's creation date.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Importing a key always fails here, while the device keystore accepts imported keys.
            throw new KeyStoreException("keys are made by this keystore's generators");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by this keystore's generators");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("keys are made by this keystore's generators");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec names the key");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;

            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec names the key");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The spec's purposes and user-authentication settings are ignored, and the key bytes
            // stay readable through getEncoded. Device keystore keys give no encoding and, where
            // authentication is required, refuse use until the user authenticates.
            byte[] key = new byte[(spec.getKeySize() > 0) ? spec.getKeySize() / 8 : 32];

            random.nextBytes(key);

            SecretKey secretKey = new SecretKeySpec(key, "AES");

            KEYS.put(spec.getKeystoreAlias(), secretKey);

            return secretKey;
        }
    }

    abstract static class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;
        private KeyPairGenerator generator;

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec names the key");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = (KeyGenParameterSpec) params;

            try {
                generator = KeyPairGenerator.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }

            if (spec.getAlgorithmParameterSpec() != null) {
                generator.initialize(spec.getAlgorithmParameterSpec());
            } else {
                generator.initialize(spec.getKeySize());
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            KeyPair pair = generator.generateKeyPair();

            KEYS.put(spec.getKeystoreAlias(), pair);

            return pair;
        }
    }

    public static class EcGenerator extends PairGenerator {
        public EcGenerator() {
            super("EC");
        }
    }

    public static class RsaGenerator extends PairGenerator {
        public RsaGenerator() {
            super("RSA");
        }
    }
}
