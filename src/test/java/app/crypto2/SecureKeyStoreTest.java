package app.crypto2;

import static app.crypto2.ServerSide.aes;
import static app.crypto2.ServerSide.counter;
import static app.crypto2.ServerSide.der;
import static app.crypto2.ServerSide.digest;
import static app.crypto2.ServerSide.ecb;
import static app.crypto2.ServerSide.numeric;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import au.com.belvivik.msign.host.HostKeyStore;

/**
 * SecureKeyStore as the app calls it (partition "UNICORN-X"), against messages and keys the test
 * makes the way the server would (ServerSide), on the host's key store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class SecureKeyStoreTest {
    private static final String P = "UNICORN-X";
    private static final String SERIAL = "77001234";
    private static final String FIRST12 = "402913557120";
    private static final char[] PIN = "482913".toCharArray();
    private static final Random RANDOM = new Random(7);

    private SharedPreferences prefs;
    private SecureKeyStore sks;
    private byte[] tokenKey;
    private byte[] macKey;

    @Before
    public void setUp() {
        HostKeyStore.install();
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("au.com.belvivik.android.multiprofilesdk", Context.MODE_PRIVATE);
        // PIN length 6, 20 PIN validation bits, 3 attempts; OTP, signature and confirmation code 8 digits.
        sks = SecureKeyStore.getOrCreate(prefs, new DefaultClientConfig().setPinLength(6).setPpv(20).setMaxAttempts(3));
        tokenKey = random(24);
        macKey = random(16);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** As Registration hands a server reply to processIntent. */
    private Intent deliver(int level, String data, String otp, byte[] key) throws Exception {
        String body = "{\"i\":" + level + ",\"d\":\"" + data + "\"}";
        return sks.parseIntentExtras(new Intent().putExtra("salt", "1").putExtra("m", ServerSide.mac(key, body))
                .putExtra("o", otp).putExtra("c", body));
    }

    /** As FCMFirebaseMessagingService hands the push data to parseSignedMap. */
    private Intent push(int level, String data, String otp, byte[] key) throws Exception {
        String body = "{\"i\":" + level + ",\"d\":\"" + data + "\"}";
        Map<String, String> map = new HashMap<>();
        map.put("salt", "x");
        map.put("m", ServerSide.mac(key, body));
        map.put("o", otp);
        map.put("c", body);
        return sks.parseSignedMap(map);
    }

    private String activationCode() throws Exception {
        return FIRST12 + ServerSide.checkDigits(FIRST12, "0000002", SERIAL);
    }

    private String confirmationCode(byte[] key) throws Exception {
        return (numeric(key, counter(0), 8) + numeric(key, counter(1), 8)).substring(0, 8);
    }

    /** Level 90 (serial, MAC key), the protected key for the code, then activate. */
    private SdkResult activate(String code) throws Exception {
        Intent intent = deliver(90, der(new DERPrintableString(SERIAL), new DERPrintableString("ok"),
                new DEROctetString(macKey)), "", macKey);
        assertEquals(90, intent.getIntExtra("instruction", -1));
        byte[] wrapped = ecb(Cipher.ENCRYPT_MODE, ServerSide.codeKey(activationCode()), tokenKey);
        assertEquals(0, sks.storeProtectedKey(P, der(new DERPrintableString(SERIAL), new DEROctetString(wrapped),
                new DERBitString(new byte[]{0}))).code);
        return sks.activate(P, code, PIN.clone());
    }

    @Test
    public void activationCodeWithRightCheckDigitsActivatesAndWrongOnesAreRefused() throws Exception {
        String code = activationCode();
        String wrong = code.substring(0, 15) + (char) ('0' + (code.charAt(15) - '0' + 1) % 10);
        assertEquals(-4002, activate(wrong).code);

        SdkResult result = sks.activate(P, code, PIN.clone());
        assertEquals(0, result.code);
        assertEquals(confirmationCode(tokenKey), result.value);
        assertEquals(SERIAL, sks.getSerialNumber());
        assertEquals(3, sks.getPinAttempts(P));
    }

    @Test
    public void oneTimeCodesFollowTheCounterAndNeedTheRightPin() throws Exception {
        assertEquals(0, activate(activationCode()).code);
        assertEquals(numeric(tokenKey, counter(2), 8), sks.generatePinCode(P, PIN.clone()).value);
        assertEquals(numeric(tokenKey, counter(3), 8), sks.generatePinCode(P, PIN.clone()).value);

        assertEquals(-1001, sks.generatePinCode(P, "731904".toCharArray()).code);
        assertEquals(2, sks.getPinAttempts(P));
    }

    @Test
    public void pushedTransactionIsSignedWithTheSharedKey() throws Exception {
        assertEquals(0, activate(activationCode()).code);
        String txn = "Pay 120.00 AUD to ACME ref 5521";
        assertNull(push(82, txn, "", random(16)));

        Intent intent = push(82, txn, "{\"s\":\"PIN\"}", macKey);
        assertEquals(82, intent.getIntExtra("instruction", -1));
        assertEquals(txn, intent.getStringExtra("data"));
        assertEquals("PIN", intent.getStringExtra("userSignIn"));

        SdkResult signed = sks.authenticateByKeyType(P, PIN.clone(), "Accepted", SecureKeyStore.KeyType.SHARED_KEY, null);
        byte[] enforcement = Arrays.copyOf(digest("SHA-256", "{\"s\":\"PIN\"}".getBytes(StandardCharsets.UTF_8)), 16);
        byte[] hash = digest("SHA-1", counter(2), txn.getBytes(StandardCharsets.UTF_8), "Accepted".getBytes(StandardCharsets.UTF_8), enforcement);
        assertEquals(0, signed.code);
        assertEquals(numeric(tokenKey, hash, 8), signed.value);
        // The transaction is used up.
        assertEquals(-1001, sks.authenticateWithPin(P, PIN.clone()).code);
    }

    @Test
    public void pushRegistrationCarriesANewTransportKey() throws Exception {
        assertEquals(-1004, sks.buildPushRegistration("short").code);
        SdkResult result = sks.buildPushRegistration("fcm-token-0123456789/x");
        JSONObject creds = new JSONObject(result.value).getJSONObject("pushCredentials");
        assertEquals("GCM", creds.getString("deviceType"));
        assertEquals("fcm-token-0123456789/x", creds.getString("pushIdentifier"));
        assertEquals(64, creds.getString("transportKey").length());
        assertNotEquals(creds.getString("transportKey"), new JSONObject(sks.buildPushRegistration("fcm-token-0123456789/x").value)
                .getJSONObject("pushCredentials").getString("transportKey"));
    }

    @Test
    public void keyExchangeEncryptsForTheServersSoftAndHardKeys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair soft = gen.generateKeyPair();
        KeyPair hard = gen.generateKeyPair();
        assertEquals(-1003, sks.importPublicKey("SOFT", ServerSide.b64(new byte[]{48, 3, 2, 1, 5})).code);
        assertEquals(0, sks.importPublicKey("SOFT", ServerSide.b64(soft.getPublic().getEncoded())).code);
        assertEquals(0, sks.importPublicKey("HARD", ServerSide.b64(hard.getPublic().getEncoded())).code);

        String registration = sks.buildPushRegistration("fcm-token-0123456789").value;
        byte[] envelope = Base64.getDecoder().decode(sks.encryptWithKey(registration, PaddingMode.ENV_OAEP, "SOFT").value);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, soft.getPrivate());
        byte[] aesKey = rsa.doFinal(envelope, 0, 256);
        Cipher aesCbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aesCbc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(envelope, 256, 16));
        assertEquals(registration, new String(aesCbc.doFinal(envelope, 272, envelope.length - 272), StandardCharsets.UTF_8));

        String pinDigest = sks.digestPin(PIN.clone(), SecureKeyStore.DigestMode.DIGEST).value;
        rsa.init(Cipher.DECRYPT_MODE, hard.getPrivate());
        byte[] wrappedPin = rsa.doFinal(Base64.getDecoder().decode(sks.encryptWithKey(pinDigest, PaddingMode.OAEP, "HARD").value));
        assertArrayEquals(Arrays.copyOf(digest("SHA-256", "482913".getBytes(StandardCharsets.UTF_8)), 16), wrappedPin);
    }

    @Test
    public void transportKeyActivationAndAsymmetricSignature() throws Exception {
        byte[] tk = Hex.decode(new JSONObject(sks.buildPushRegistration("fcm-token-0123456789").value)
                .getJSONObject("pushCredentials").getString("transportKey"));
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair user = gen.generateKeyPair();
        byte[] aesTokenKey = random(32);
        byte[] privateKeyKey = random(32);
        byte[] iv = random(16);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(privateKeyKey, "AES"), new IvParameterSpec(iv));
        byte[] encryptedPrivateKey = concat(iv, cbc.doFinal(user.getPrivate().getEncoded()));

        // Level 98: serial, token key and MAC key under the transport key, the encrypted private key.
        String d98 = der(new DERPrintableString(SERIAL), new DEROctetString(aes(Cipher.ENCRYPT_MODE, tk, aesTokenKey)),
                new DEROctetString(aes(Cipher.ENCRYPT_MODE, tk, macKey)), new DEROctetString(encryptedPrivateKey));
        assertNull(deliver(98, d98, "1", random(16)));
        assertEquals(98, deliver(98, d98, "1", macKey).getIntExtra("instruction", -1));
        SdkResult activated = sks.activate(P, "USE_TRANSPORT_KEY", PIN.clone());
        assertEquals(0, activated.code);
        assertEquals(confirmationCode(aesTokenKey), activated.value);

        // The transaction's otp carries the private key's key under the PIN digest and transport key.
        byte[] pinKey = Arrays.copyOf(digest("SHA-256", "482913".getBytes(StandardCharsets.UTF_8)), 16);
        String ticket = ServerSide.b64(aes(Cipher.ENCRYPT_MODE, tk, aes(Cipher.ENCRYPT_MODE, pinKey, privateKeyKey)));
        String txn = "Transfer 9.90 AUD to 062-000 1234";
        Intent intent = push(86, txn, ticket, macKey);
        assertEquals(86, intent.getIntExtra("instruction", -1));

        SdkResult signed = sks.authenticateByKeyType(P, PIN.clone(), "Declined", SecureKeyStore.KeyType.ASYMETRIC_KEY,
                intent.getStringExtra("otp"));
        assertEquals(0, signed.code);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(user.getPublic());
        verifier.update((txn + "Declined").getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed.value)));
    }

    @Test
    public void instructionLevels94And96ReplaceTheMacKeyAndLevel90WithABadMacIsRefused() throws Exception {
        assertEquals(0, activate(activationCode()).code);
        assertNull(deliver(90, der(new DERPrintableString("99999999"), new DERPrintableString("ok"),
                new DEROctetString(random(16))), "", macKey));
        assertEquals(SERIAL, sks.getSerialNumber());

        byte[] macKey94 = random(24);
        Intent i94 = deliver(94, der(new DERPrintableString("94940000"), new DEROctetString("hello".getBytes()),
                new DEROctetString(macKey94)), "", macKey94);
        assertEquals(94, i94.getIntExtra("instruction", -1));
        assertEquals(ServerSide.b64("hello".getBytes()), i94.getStringExtra("data"));
        assertEquals("94940000", sks.getSerialNumber());
        assertNull(push(82, "old key", "", macKey));
        assertNotNull(push(82, "new key", "", macKey94));

        byte[] tk = Hex.decode(new JSONObject(sks.buildPushRegistration("fcm-token-0123456789").value)
                .getJSONObject("pushCredentials").getString("transportKey"));
        byte[] key96 = random(32);
        byte[] macKey96 = random(32);
        Intent i96 = deliver(96, der(new DERPrintableString("96960000"), new DEROctetString(aes(Cipher.ENCRYPT_MODE, tk, key96)),
                new DEROctetString(macKey96)), "1", macKey96);
        assertEquals(96, i96.getIntExtra("instruction", -1));
        assertEquals(confirmationCode(key96), sks.activate(P, "USE_TRANSPORT_KEY", PIN.clone()).value);
        assertEquals(numeric(key96, counter(2), 8), sks.generatePinCode(P, PIN.clone()).value);
    }

    @Test
    public void verifyPinCountsDownAndLocksOutAndChangePinRewrapsTheKey() throws Exception {
        assertEquals(0, activate(activationCode()).code);
        char[] newPin = "905172".toCharArray();
        assertEquals(0, sks.verifyPin(P, PIN.clone()).code);
        assertEquals(-3001, sks.verifyPin(P, newPin.clone()).code);
        assertEquals(2, sks.getPinAttempts(P));
        assertEquals(-2002, sks.verifyPin(P, "4829".toCharArray()).code);

        assertEquals(-3001, sks.changePin(P, PIN.clone(), "111111".toCharArray()).code);
        assertEquals(0, sks.changePin(P, PIN.clone(), newPin.clone()).code);
        assertEquals(3, sks.getPinAttempts(P));
        assertEquals(0, sks.verifyPin(P, newPin.clone()).code);
        assertEquals(numeric(tokenKey, counter(2), 8), sks.generatePinCode(P, newPin.clone()).value);

        for (int i = 0; i < 3; i++) {
            assertEquals(-3001, sks.verifyPin(P, PIN.clone()).code);
        }
        assertEquals(-1001, sks.verifyPin(P, newPin.clone()).code);
        assertEquals(-1001, sks.generatePinCode(P, newPin.clone()).code);
    }

    /**
     * The wiped-buffer slips: a type-93 activation and two remote-key signatures with a stored
     * secret (Base64 DER {INTEGER, OCTET key}, as PinVault.newSecret makes it) must keep every key
     * bound to that secret. The one-time keys are written as the level 183 message leaves them
     * (that path stores them without a partition, so the test puts them under this one).
     */
    @Test
    public void type93ActivationAndRemoteKeySignaturesKeepTheSecretsKey() throws Exception {
        byte[] activationKey = random(32);
        byte[] aesTokenKey = random(32);
        byte[] transportKey = random(32);
        assertEquals(0, sks.storeProtectedKey(P, der(new DERPrintableString(SERIAL),
                new DEROctetString(aes(Cipher.ENCRYPT_MODE, activationKey, aesTokenKey)), new DERBitString(new byte[]{0}),
                new DEROctetString(aes(Cipher.ENCRYPT_MODE, activationKey, transportKey)))).code);
        char[] secret = der(new ASN1Integer(1), new DEROctetString(random(32))).toCharArray();
        SdkResult activated = sks.activateWithType(P, ServerSide.b64(activationKey), secret.clone(),
                SecureKeyStore.ActivationType.ACTIVATION_TYPE_93);
        assertEquals(confirmationCode(aesTokenKey), activated.value);

        for (String txn : new String[]{"TXN-0001", "TXN-0002"}) {
            byte[] otk = random(32);
            store(P + "_transaction", txn);
            store(P + "_encrypted_otk", Hex.toHexString(aes(Cipher.ENCRYPT_MODE, transportKey, otk)));
            store(P + "_encrypted_okr", Hex.toHexString(aes(Cipher.ENCRYPT_MODE, transportKey, random(32))));
            SdkResult signed = sks.authenticateByKeyType(P, secret.clone(), "Accepted", SecureKeyStore.KeyType.REMOTE_KEY, null);
            assertEquals(numeric(otk, digest("SHA-256", (txn + "Accepted").getBytes(StandardCharsets.UTF_8)), 8), signed.value);
        }
    }

    private void store(String key, String value) {
        prefs.edit().putString(key, KeystoreAesCipher.getInstance().encrypt(prefs.getString("_aks_key", null), value)).commit();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void keystoreEncryptWithoutItsKeyGivesNoPlainText() {
        assertNull(KeystoreAesCipher.getInstance().encrypt("no_such_alias", SERIAL));
    }

    @Test
    public void remoteKeySignatureStoresTheNewSaltEncrypted() throws Exception {
        type93ActivationAndRemoteKeySignaturesKeepTheSecretsKey();
        String salt = prefs.getString(P + "_salt", null);
        assertNotEquals(salt, KeystoreAesCipher.getInstance().decrypt(prefs.getString("_aks_key", null), salt));
    }

    @Test
    public void asymmetricSignatureWithoutATicketOrWithAShortOneIsAnError() throws Exception {
        transportKeyActivationAndAsymmetricSignature();
        assertEquals(-1001, sks.authenticateByKeyType(P, PIN.clone(), "Declined", SecureKeyStore.KeyType.ASYMETRIC_KEY, null).code);
        assertEquals(-1001, sks.authenticateByKeyType(P, PIN.clone(), "Declined", SecureKeyStore.KeyType.ASYMETRIC_KEY, "AAAA").code);
    }
}
