package app.crypto2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.util.Base64;

import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.com.belvivik.msign.host.HostServer;
import au.com.belvivik.msign.network.HttpRequest;
import au.com.belvivik.msign.network.SecureHttpClient;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.network.UserProfile;

/**
 * Mode 484 from behind the maker's key: with the server's SERVER_SIG key imported (a config that
 * lets it be overridden), the key store reads the server's letter, fetches the protected key with
 * the letter's digest, activates it with the letter's activation code and confirms the code.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLetterTest {
    private HostServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private UserProfile post(Context context, String path, HashMap<String, String> form) throws Exception {
        HttpRequest request = new HttpRequest.Builder().setUrl(new URL(ServerEndpoint.resolveBaseUrl(context) + path))
                .setMethod("POST").build();
        UserProfile reply = new SecureHttpClient(request, context).executePost(form, false);
        assertFalse(reply.getVerified());
        assertFalse(reply.getRemember());
        return reply;
    }

    @Test
    public void letterActivatesAToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = HostServer.start();
        server.pointApp(context);
        SecureKeyStore keyStore = SecureKeyStore.getOrCreate(context.getSharedPreferences("letter", Context.MODE_PRIVATE),
                new DefaultClientConfig().setVerbose(true));
        assertEquals(0, keyStore.importPublicKey("SERVER_SIG", server.publicKey("SERVER_SIG")).code);

        String letter = server.letter(), code = server.lastActivationCode();
        assertNotNull(keyStore.parseInstructionNoTimeCheck(letter, code));

        HashMap<String, String> form = new HashMap<String, String>();
        form.put("requestcode", keyStore.getFigaroContent().value);
        UserProfile pks = post(context, "/rse/fetchpks", form);
        assertEquals(0, keyStore.storeProtectedKey("UNICORN-X", pks.getLastName()).code);

        byte[] k = new byte[32];
        new SecureRandom().nextBytes(k);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(1));
        v.add(new DEROctetString(k));
        char[] secret = Base64.encodeToString(new DERSequence(v).getEncoded(), Base64.NO_WRAP).toCharArray();
        SdkResult confirmation = keyStore.activate("UNICORN-X", code, secret);
        assertEquals(0, confirmation.code);

        form.clear();
        form.put("regcode", pks.getPhone());
        form.put("serialNumber", keyStore.getSerialNumber());
        form.put("confcode", confirmation.value);
        form.put("registrationMode", "484");
        post(context, "/rse/submitConfCode", form);
        assertEquals(keyStore.getSerialNumber(), server.activeSerials().get(0));
    }
}
