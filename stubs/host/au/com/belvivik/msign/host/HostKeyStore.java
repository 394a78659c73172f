package au.com.belvivik.msign.host;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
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
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * Stands in for the phone's "AndroidKeyStore" (host side, test source path only). A small
 * in-memory JCA provider: KeyStore "AndroidKeyStore", KeyGenerator "AES" (keys stored under the
 * KeyGenParameterSpec alias), KeyPairGenerator "EC" (key pairs stored with a three-certificate
 * chain: the key's own certificate, an intermediate and a root, the last two fixed for the
 * provider's life, as a phone's attestation chain is), and the Cipher "AES/CBC/PKCS7Padding" a
 * phone offers for those keys. Key use limits (user authentication) are not enforced.
 */
public final class HostKeyStore extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** alias -> SecretKey, or KeyPair with its chain */
    static final Map<String, Object[]> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<String, Object[]>());

    /** BouncyCastle, used unregistered for the EC keys and certificates (no lookup by name, no recursion). */
    private static final Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();

    private static KeyPair intermediateKey, rootKey;
    private static X509Certificate intermediateCert, rootCert;

    public HostKeyStore() {
        super(NAME, "1.0", "host stand-in for the phone's AndroidKeyStore");
        put("KeyStore." + NAME, Spi.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", AesCbcPkcs7.class.getName());
    }

    /** Installs a fresh, empty key store (replacing any earlier one): a new phone. */
    public static synchronized void install() {
        Security.removeProvider(NAME);
        ENTRIES.clear();
        // last, as on a phone: only lookups naming "AndroidKeyStore" (or no other provider) reach it
        Security.addProvider(new HostKeyStore());
    }

    /** Reads getKeystoreAlias(), getKeySize(), getAlgorithmParameterSpec() from a KeyGenParameterSpec. */
    private static Object specValue(AlgorithmParameterSpec spec, String getter) {
        try {
            Method m = spec.getClass().getMethod(getter);
            return m.invoke(spec);
        } catch (Exception e) {
            return null;
        }
    }

    /** A minimal X.509 v3 certificate, signed with the issuer's key (BouncyCastle ASN.1). */
    static X509Certificate certificate(String subject, java.security.PublicKey key, String issuer, PrivateKey issuerKey) throws Exception {
        boolean ec = "EC".equals(issuerKey.getAlgorithm());
        String sigAlg = ec ? "SHA256withECDSA" : "SHA256withRSA";
        AlgorithmIdentifier algId = new AlgorithmIdentifier(new ASN1ObjectIdentifier(ec ? "1.2.840.10045.4.3.2" : "1.2.840.113549.1.1.11"));
        V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
        tbsGen.setSerialNumber(new ASN1Integer(new BigInteger(63, new SecureRandom())));
        tbsGen.setIssuer(new X500Name(issuer));
        tbsGen.setSubject(new X500Name(subject));
        tbsGen.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        tbsGen.setEndDate(new Time(new Date(System.currentTimeMillis() + 3650L * 86400000L)));
        tbsGen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        tbsGen.setSignature(algId);
        TBSCertificate tbs = tbsGen.generateTBSCertificate();
        java.security.Signature signer = java.security.Signature.getInstance(sigAlg, BC);
        signer.initSign(issuerKey);
        signer.update(tbs.getEncoded());
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(algId);
        v.add(new DERBitString(signer.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new java.io.ByteArrayInputStream(new DERSequence(v).getEncoded()));
    }

    private static synchronized void ensureRoot() throws Exception {
        if (rootCert != null) {
            return;
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
        g.initialize(new ECGenParameterSpec("secp256r1"));
        rootKey = g.generateKeyPair();
        intermediateKey = g.generateKeyPair();
        rootCert = certificate("CN=Host Attestation Root", rootKey.getPublic(), "CN=Host Attestation Root", rootKey.getPrivate());
        intermediateCert = certificate("CN=Host Attestation Intermediate", intermediateKey.getPublic(), "CN=Host Attestation Root", rootKey.getPrivate());
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom r) {
            if (r != null) random = r;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
            alias = (String) specValue(spec, "getKeystoreAlias");
            Object s = specValue(spec, "getKeySize");
            if (s instanceof Integer && (Integer) s > 0) size = (Integer) s;
            engineInit(r);
        }

        @Override
        protected void engineInit(int keySize, SecureRandom r) {
            size = keySize;
            engineInit(r);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] k = new byte[size / 8];
            random.nextBytes(k);
            SecretKey key = new SecretKeySpec(k, "AES");
            if (alias != null) {
                ENTRIES.put(alias, new Object[]{key});
            }
            return key;
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");

        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = (String) specValue(spec, "getKeystoreAlias");
            Object c = alias == null ? spec : specValue(spec, "getAlgorithmParameterSpec");
            if (c instanceof AlgorithmParameterSpec) curve = (AlgorithmParameterSpec) c;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                ensureRoot();
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
                g.initialize(curve);
                KeyPair pair = g.generateKeyPair();
                if (alias != null) {
                    X509Certificate leaf = certificate("CN=Host Key", pair.getPublic(), "CN=Host Attestation Intermediate", intermediateKey.getPrivate());
                    ENTRIES.put(alias, new Object[]{pair, new Certificate[]{leaf, intermediateCert, rootCert}});
                }
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Spi extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object[] e = ENTRIES.get(alias);
            if (e == null) return null;
            return e[0] instanceof KeyPair ? ((KeyPair) e[0]).getPrivate() : (Key) e[0];
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Object[] e = ENTRIES.get(alias);
            return e != null && e.length > 1 ? ((Certificate[]) e[1]).clone() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain != null ? chain[0] : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return ENTRIES.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, chain == null ? new Object[]{key} : new Object[]{new KeyPair(chain[0].getPublicKey(), (PrivateKey) key), chain});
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
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<String>(ENTRIES.keySet()));
            }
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

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
        }
    }

    /** AES/CBC with PKCS#7 padding (the same bytes as the JDK's PKCS5Padding for AES). */
    public static final class AesCbcPkcs7 extends CipherSpi {
        private final Cipher inner;

        public AesCbcPkcs7() throws Exception {
            inner = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return inner.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return inner.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return inner.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return inner.getParameters();
        }

        private static Key plain(Key key) {
            return new SecretKeySpec(key.getEncoded(), "AES");
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            inner.init(opmode, plain(key), random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidKeyException, InvalidAlgorithmParameterException {
            inner.init(opmode, plain(key), params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws java.security.InvalidKeyException, InvalidAlgorithmParameterException {
            inner.init(opmode, plain(key), params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return inner.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws javax.crypto.ShortBufferException {
            return inner.update(input, offset, len, output, outOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return inner.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return inner.doFinal(input, offset, len, output, outOffset);
        }
    }
}
