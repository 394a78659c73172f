package au.com.belvivik.msign.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.crypto2.PaddingMode;
import app.crypto2.SdkResult;
import app.crypto2.SecureKeyStore;
import au.com.belvivik.msign.network.HttpRequest;
import au.com.belvivik.msign.network.SecureHttpClient;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.network.UserProfile;

/**
 * The app's network client and key store (SecureHttpClient, SecureKeyStore) against the server
 * stand-in, call by call as Registration and MSign make them: key exchange, activation push,
 * confirmation code, pushed transaction, fetched message, signed answer.
 */
@RunWith(RobolectricTestRunner.class)
public class HostServerProtocolTest {
    private Context context;
    private HostServer server;
    private SecureKeyStore keyStore;
    private char[] secret;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = HostServer.start();
        server.pointApp(context);
        keyStore = SecureKeyStore.getInstance(context.getSharedPreferences("protocol", Context.MODE_PRIVATE));
        // the profile secret the app activates with: Base64 DER SEQUENCE{INTEGER 1, OCTET STRING(32)}
        byte[] k = new byte[32];
        new SecureRandom().nextBytes(k);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(1));
        v.add(new DEROctetString(k));
        secret = Base64.encodeToString(new DERSequence(v).getEncoded(), Base64.NO_WRAP).toCharArray();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private UserProfile call(String path, String method, HashMap<String, String> form) throws Exception {
        HttpRequest request = new HttpRequest.Builder().setUrl(new URL(ServerEndpoint.resolveBaseUrl(context) + path))
                .setMethod(method).build();
        SecureHttpClient client = new SecureHttpClient(request, context);
        UserProfile reply = form == null ? client.execute(false) : client.executePost(form, false);
        assertFalse(path + " failed", reply.getVerified());
        return reply;
    }

    private static HashMap<String, String> form(String... kv) {
        HashMap<String, String> m = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** requestPK, submitRegistrationRequest, the activation push, activation and submitConfCode. */
    private void register() throws Exception {
        UserProfile keys = call("/rse/requestPK", "GET", null);
        assertEquals(0, keyStore.importPublicKey("SOFT", keys.getEmail()).code);
        assertEquals(0, keyStore.importPublicKey("HARD", keys.getToken()).code);
        SdkResult pushCredentials = keyStore.encryptWithKey(keyStore.buildPushRegistration("push-id-0123456789").value,
                PaddingMode.ENV_OAEP, "SOFT");
        SdkResult wrappedPin = keyStore.encryptWithKey(keyStore.digestPin(secret, SecureKeyStore.DigestMode.DIGEST).value,
                PaddingMode.OAEP, "HARD");
        UserProfile registered = call("/rse/submitRegistrationRequest", "POST",
                form("pushCredentials", pushCredentials.value, "wrappedPIN", wrappedPin.value));
        assertFalse(registered.getRemember());

        Intent activation = keyStore.parseSignedMap(server.activationPush());
        assertNotNull(activation);
        SdkResult confirmation = keyStore.activate("UNICORN-X", "USE_TRANSPORT_KEY", secret);
        assertEquals(0, confirmation.code);
        UserProfile confirmed = call("/rse/submitConfCode", "POST", form("regcode", registered.getPhone(),
                "serialNumber", keyStore.getSerialNumber(), "confcode", confirmation.value, "registrationMode", "98"));
        assertFalse(confirmed.getRemember());
        assertEquals(keyStore.getSerialNumber(), server.activeSerials().get(0));
    }

    /** The pushed transaction: push, fetched message, answer signed with the given key type. */
    private HostServer.Answer answer(int level, String action, SecureKeyStore.KeyType type) throws Exception {
        Intent push = keyStore.parseSignedMap(server.transactionPush(level, "Pay 10.00 AUD to Bob", null));
        assertEquals(100, push.getIntExtra("instruction", -1));
        String ticket = push.getStringExtra("otp"), key = push.getStringExtra("data");
        UserProfile fetched = call("/fee/fetchmessage", "POST", form("ticket", ticket));
        Intent message = keyStore.parseDecryptedMessage(fetched.getSecret(), key, ticket);
        assertEquals(level, message.getIntExtra("instruction", -1));

        String credentialId = keyStore.deriveTransactionToken(null).value;
        SdkResult signed = keyStore.authenticateByKeyType("UNICORN-X", secret, action, type, message.getStringExtra("otp"));
        assertEquals(0, signed.code);
        UserProfile reply = call("/fcc/submitCredentials", "POST", form("credentialID", credentialId,
                "tokenSerial", keyStore.getSerialNumber(), "result", signed.value, "action", action));
        assertFalse(reply.getRemember());
        return server.answers().get(server.answers().size() - 1);
    }

    @Test
    public void sharedKeyTokenAcceptsAPushedTransaction() throws Exception {
        register();
        HostServer.Answer a = answer(182, "Accepted", SecureKeyStore.KeyType.SHARED_KEY);
        assertTrue(a.verified);
        assertEquals("Accepted", a.action);
    }

    @Test
    public void signingKeyTokenDeclinesAPushedTransaction() throws Exception {
        server.setAsymmetric(true);
        register();
        HostServer.Answer a = answer(382, "Declined", SecureKeyStore.KeyType.ASYMETRIC_KEY);
        assertTrue(a.verified);
        assertEquals("Declined", a.action);
    }
}
