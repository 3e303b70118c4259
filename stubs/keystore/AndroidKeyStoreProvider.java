/*
 * STAND-IN for the Android keystore, a device part that the host (Robolectric) lacks: a plain
 * in-memory JCA provider named "AndroidKeyStore". It offers the KeyStore (load, containsAlias,
 * getEntry, getCertificateChain, deleteEntry), an AES KeyGenerator and an EC KeyPairGenerator that
 * take a KeyGenParameterSpec. Keys live in this process only and are not hardware-backed. A key
 * made with an attestation challenge gets two certificates, its own and a stand-in root that signed
 * it; neither carries an attestation record, so this claims no real attestation. The certificate
 * work is Bouncy Castle's. The host's part installs it, as the platform does on a device.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** alias to its entry: a KeyStore.SecretKeyEntry or a KeyStore.PrivateKeyEntry. */
    static final ConcurrentHashMap<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private static KeyPair root;

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /** Registers a fresh, empty keystore in place of any earlier one. */
    public static void install() {
        ENTRIES.clear();
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            if (entry instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry
                    ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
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

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Always null in this stub, whereas the Android keystore returns the date the entry was
         * made.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        /**
         * Every import path is refused here, while the Android keystore also accepts imported keys
         * and trusted certificates (setEntry with KeyProtection, setCertificateEntry); so
         * engineIsCertificateEntry and engineGetCertificateAlias here only give false and null.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the generators");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the generators");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the generators");
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = keySpec(params);
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Only the key size and alias are read from the spec. The purposes, block modes,
            // paddings and authentication rules that the Android keystore enforces on each use of
            // the key are ignored here.
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            // This key exposes its bytes through getEncoded, unlike an Android keystore key, whose
            // getEncoded returns null.
            SecretKey key = new SecretKeySpec(raw, "AES");
            ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
            return key;
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = keySpec(params);
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec() != null
                        ? spec.getAlgorithmParameterSpec() : new ECGenParameterSpec("secp256r1");
                KeyPair pair = newEcPair(curve);
                Certificate[] chain;
                if (spec.getAttestationChallenge() != null) {
                    KeyPair signer = root();
                    chain = new Certificate[] {
                        certificate("CN=Stand-in keystore key", pair, "CN=Stand-in attestation root", signer.getPrivate()),
                        certificate("CN=Stand-in attestation root", signer, "CN=Stand-in attestation root", signer.getPrivate()),
                    };
                } else {
                    chain = new Certificate[] {
                        certificate("CN=Stand-in keystore key", pair, "CN=Stand-in keystore key", pair.getPrivate()),
                    };
                }
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), chain));
                // The returned private key is an ordinary encodable key, unlike the Android
                // keystore's, whose private key material cannot be exported.
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("key generation failed", e);
            }
        }
    }

    private static KeyGenParameterSpec keySpec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        return (KeyGenParameterSpec) params;
    }

    private static KeyPair newEcPair(AlgorithmParameterSpec curve) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", BC);
        gen.initialize(curve);
        return gen.generateKeyPair();
    }

    private static synchronized KeyPair root() throws Exception {
        if (root == null) root = newEcPair(new ECGenParameterSpec("secp256r1"));
        return root;
    }

    /**
     * Names and validity come from the arguments and the clock, so any certificate subject, serial
     * number or validity set on the spec is ignored here; the Android keystore writes those into
     * the key's certificate.
     */
    private static Certificate certificate(String subject, KeyPair subjectKeys, String issuer, PrivateKey signer)
            throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name(issuer), BigInteger.valueOf(now), new Date(now - 60_000L),
                new Date(now + 365L * 24 * 60 * 60 * 1000), new X500Name(subject), subjectKeys.getPublic());
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(signer)));
    }
}
