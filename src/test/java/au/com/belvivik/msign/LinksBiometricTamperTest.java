package au.com.belvivik.msign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import au.com.belvivik.msign.host.HostServer;
import au.com.belvivik.msign.ui.Resize;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * Deep link, inter-app request, biometric sign-in and the tamper checks, each from the launcher
 * on typed input (Driver: registration, then sign-in) on the host's phone and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksBiometricTamperTest {
    private static final String PIN = "385027";
    private Application app;
    private HostServer server;
    private Driver driver;

    @Before
    public void setUp() throws Exception {
        freshStatics();
        app = RuntimeEnvironment.getApplication();
        server = HostServer.start();
        server.pointApp(app);
        driver = new Driver(System.out, null);
        server.pushTo(driver.pushes::add);
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS); // notifications allowed
    }

    @After
    public void tearDown() {
        server.stop();
        freshStatics();
    }

    /** Statics outlive a test's application (also another test class's): each test starts as a new process. */
    private static void freshStatics() {
        App.profileFlag = App.appReady = App.connected = App.ready = App.biometricEnabled = App.timeoutFlag = false;
        App.dialogOpen = App.versionTimeout = App.loggedIn = App.serverSigned = App.interAppFlag = false;
        App.versionCheckFlag = 0;
        App.waitingTransportMessage = App.figaroValue = null;
        App.resetSession();
    }

    /**
     * Registration from the launcher as a person types it (fingerprint: the offer taken, with an
     * enrolled finger), to the sign-in screen.
     */
    private void register(boolean fingerprint) {
        driver.launch();
        driver.play("tap:btnStartActivation;type:et_profile_name=Work;tap:btnActivateProfile;tap:btnRegSteps;type:et_selectpin="
                + PIN + ";tap:btnSelectPIN;type:et_confirmpin=" + PIN + ";tap:btnConfirmPIN;"
                + (fingerprint ? "tap:btnYesSetupFingerprint;fingerprint:ok" : "tap:btnNoThanks") + ";tap:btnRegComplete");
        assertTrue(driver.top() instanceof MSign);
        assertEquals(14, App.attemptCount);
    }

    private static String message(Map<String, String> push) throws Exception {
        return new JSONObject().put("m", push.get("m")).put("o", push.get("o")).put("c", new JSONObject(push.get("c"))).toString();
    }

    private String dialogText() {
        return ((TextView) driver.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void deepLinkBringsItsMessageToTheOpenNewOneDialog() throws Exception {
        register(false);
        String figaro = message(server.activationPush());
        driver.step("link:belvivikmsign://open?figaro=" + Uri.encode(figaro));
        assertEquals(figaro, App.waitingTransportMessage);
        assertEquals(app.getString(R.string.MS_C4), dialogText());
        driver.step("dialog:positive");
        // a new profile's registration, with the message waiting for its activation
        assertTrue(driver.top() instanceof Registration);
        assertEquals(2, App.attemptCount);
        assertEquals(figaro, App.waitingTransportMessage);
    }

    @Test
    public void rootMountSeenByTheIsolatedServiceBlocksSignInWithTheTamperOverlay() throws Exception {
        register(false);
        // Magisk's mounts in the app's process, which the isolated service reads.
        Process rooted = new ProcessBuilder("unshare", "-rm", "sh", "-c", "mount -t tmpfs magisk /mnt && exec sleep 60").start();
        try {
            Thread.sleep(500);
            ShadowProcess.setPid((int) rooted.pid());
            MSign signIn = (MSign) driver.top();
            driver.step("tap:btnSignIn");
            assertEquals(Integer.parseInt(Resize.flagHex, 16) << 2 & Integer.parseInt(Resize.maskHex, 16), App.tickD);
            Object overlay = signIn.overlayView;
            assertTrue(overlay != null && ((android.view.View) overlay).isShown());
            assertTrue(driver.top() == signIn && !signIn.isFinishing());
            assertFalse(signIn.findViewById(R.id.btnSignIn).isEnabled());
        } finally {
            // gone before the next test: its pid and mounts would otherwise still be read there
            rooted.destroy();
            rooted.waitFor();
            ShadowProcess.setPid(0);
        }
    }

    /** Another app's request to sign in and answer it, from a caller the phone has installed, and the person's answer to the prompt. */
    private void interAppRequest(String answer) throws Exception {
        // A request the caller got from its server; only the maker's SERVER_SIG key can sign one.
        String token = Base64.encodeToString(new JSONObject().put("m", "")
                .put("c", new JSONObject().put("i", 590).put("d", "")).toString().getBytes(), Base64.NO_WRAP);
        driver.step("back"); // the app is closed when the request comes
        driver.step("request:com.example.shop=" + token + ",order-42"); // installed on the phone, it starts the app for a result
        assertEquals(app.getString(R.string.MS_C1, "com.example.shop", "com.example.shop"), dialogText());
        driver.step(answer);
    }

    /** The answer the app handed to the calling app, as it closed. */
    private Intent answer() {
        assertEquals(null, driver.top());
        assertEquals(new ComponentName("com.example.shop", "com.example.shop.Main"), driver.handedOver.getComponent());
        assertEquals("order-42", driver.handedOver.getStringExtra("app-data-loopback"));
        assertEquals(server.activeSerials().get(0), driver.handedOver.getStringExtra("auth-response-token-id"));
        return driver.handedOver;
    }

    @Test
    public void interAppRequestIsAnsweredToTheCallingApp() throws Exception {
        register(false);
        interAppRequest("dialog:positive");
        // the profile refuses a request not signed with the maker's key, and says so to the caller
        assertEquals(app.getString(R.string.MS_E1, "com.example.shop"), dialogText());
        driver.step("dialog:positive");
        assertEquals("-2002", answer().getStringExtra("auth-response-result-code"));
    }

    @Test
    public void abandonedInterAppRequestAnswersItsErrorCode() throws Exception {
        register(false);
        interAppRequest("dialog:negative");
        assertEquals("-5005", answer().getStringExtra("auth-response-result-code"));
    }

    @Test
    public void fingerprintSignsInAndCancelFallsBackToThePin() throws Exception {
        register(true);
        driver.step("tap:btnSignIn");
        MSign pin = (MSign) driver.top();
        driver.step("tap:Sign in with fingerprint");
        driver.step("fingerprint:cancel");
        // back on the PIN, nothing signed in
        assertTrue(driver.top() == pin && !pin.isFinishing());
        assertEquals(16, App.attemptCount);
        assertFalse(Driver.sensor(pin, true));
        driver.step("tap:Sign in with fingerprint");
        driver.step("fingerprint:ok");
        // the PIN the key store kept opens the profile: signed in, on to the offline menu
        assertEquals(29, shadowOf(pin).getResultCode());
        assertEquals(26, App.attemptCount);
        assertTrue(driver.top() instanceof MSign);
    }
}
