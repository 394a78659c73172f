package au.com.belvivik.msign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import au.com.belvivik.msign.network.HttpRequest;
import au.com.belvivik.msign.network.SecureHttpClient;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.network.UserProfile;
import au.com.belvivik.msign.security.AppConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SecureHttpClient against a local server: form replies in, UserProfile out. */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    private Application app;
    private HttpServer server;
    private String reply;
    private String received;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AppConfig.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private SecureHttpClient client(String method, String path) throws Exception {
        URL url = new URL(ServerEndpoint.resolveBaseUrl(app) + path);
        return new SecureHttpClient(new HttpRequest.Builder().setUrl(url).setMethod(method).build(), app);
    }

    @Test
    public void formReplyMapsToProfile() throws Exception {
        reply = "responseCode=0&pks=MIIB%2Bkey%3D&serverTime=1700000000&url=https%3A%2F%2Fhost%2Fconf&regcode=AB12";
        HashMap<String, String> form = new HashMap<>();
        form.put("regcode", "A&B c");
        UserProfile profile = client("POST", "/rse/fetchpks").executePost(form, true);

        assertEquals("POST /rse/fetchpks regcode=A%26B+c", received);
        assertEquals("0", profile.getUserName());
        assertEquals("MIIB+key=", profile.getLastName());
        assertEquals("1700000000", profile.getTitle());
        assertEquals("https://host/conf", profile.getBirthDate());
        assertEquals("AB12", profile.getPhone());
        assertFalse(profile.getVerified());
        assertFalse(profile.getRemember());
    }

    @Test
    public void serverErrorCodeMapsToItsMessage() throws Exception {
        reply = "responseCode=904&responseMessage=Locked&serverVersion=2.1";
        UserProfile profile = client("GET", "/rse/validateVersion").execute(false);

        assertEquals("GET /rse/validateVersion ", received);
        assertEquals(R.string.E_24, profile.getTimeout());
        assertTrue(profile.getRemember());
        assertEquals("Locked", profile.getPassword());
        assertEquals("2.1", profile.getCountry());
    }

    @Test
    public void unknownReplyIsTheGenericError() throws Exception {
        reply = "bogus=1";
        UserProfile profile = client("GET", "/rse/validateVersion").execute(false);

        assertTrue(profile.getVerified());
        assertEquals(app.getString(R.string.E_4), profile.getLanguage());
    }

    /**
     * A pinned request keeps its pinned socket factory for its own connection while an unpinned
     * request runs on another thread at the same time (here: just before the pinned one opens).
     */
    @Test
    public void pinnedRequestKeepsItsFactoryWhileAnUnpinnedOneRuns() throws Exception {
        app.getSharedPreferences("au.com.belvivik.msign", 0).edit()
                .putString("cert_pin_pubkey_one", "pinOne").putString("cert_pin_pubkey_two", "pinTwo").commit();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort(); // nothing listens there: each request fails at once after its socket factory is chosen
        }
        URL https = new URL("https://127.0.0.1:" + port + "/rse/requestPK");
        HttpsURLConnection[] opened = new HttpsURLConnection[1];
        URL pinned = new URL("https", "127.0.0.1", port, "/rse/requestPK", new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                Thread unpinned = new Thread(() -> new SecureHttpClient(new HttpRequest.Builder().setUrl(https).setMethod("GET").build(), app).execute(false));
                unpinned.start();
                try {
                    unpinned.join();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return opened[0] = (HttpsURLConnection) https.openConnection();
            }
        });
        new SecureHttpClient(new HttpRequest.Builder().setUrl(pinned).setMethod("GET").build(), app).execute(true);

        assertNotSame(HttpsURLConnection.getDefaultSSLSocketFactory(), opened[0].getSSLSocketFactory());
    }
}
