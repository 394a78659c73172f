package au.com.belvivik.msign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import app.crypto.PinPolicy;
import app.crypto.PinVault;

import au.com.belvivik.msign.security.AppConfig;

import au.com.belvivik.msign.host.HostServer;

import java.lang.reflect.Field;

import prefs.store.SharedPrefsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs from the start, as a person plays them (Driver: taps and typing on the screens the
 * launcher Controller opens), against the server stand-in (HostServer, which also sends its
 * activation push through the push service).
 */
@RunWith(RobolectricTestRunner.class)
public class EndToEndTest {
    private static final String PIN = "385027";
    private HostServer server;
    private Driver driver;

    @Before
    public void setUp() throws Exception {
        server = HostServer.start();
        server.pointApp(RuntimeEnvironment.getApplication());
        driver = new Driver(Boolean.getBoolean("show") ? System.out : null, null); // -Dshow=true prints each screen
        server.pushTo(driver.pushes::add);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The next test is a new process (TestApp clears the vault and the identity broadcast):
        // no screen of this one's app is left behind.
        for (long end = System.currentTimeMillis() + 10000; !driver.tasksDone() && System.currentTimeMillis() < end; ) Thread.sleep(20);
        App.appContext = null;
    }

    private String text(String id) {
        Activity a = driver.top();
        return ((TextView) a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()))).getText().toString();
    }

    /** Registration from the launcher: welcome, profile name, PIN twice, fingerprint offer declined, key exchange, activation. */
    private void register() {
        driver.launch();
        driver.play("tap:btnStartActivation;type:et_profile_name=Work;tap:btnActivateProfile;tap:btnRegSteps;type:et_selectpin=" + PIN
                + ";tap:btnSelectPIN;type:et_confirmpin=" + PIN + ";tap:btnConfirmPIN;tap:btnNoThanks");
    }

    /**
     * Registered, then signed in to the offline menu. The one-time code and offline signature modes
     * are turned on only by a mobile config signed with the maker's key, which the app refuses here:
     * they are set as such a config stores them (saveServerConfig's app_mode).
     */
    private void signedInOffline() {
        register();
        RuntimeEnvironment.getApplication().getSharedPreferences("au.com.belvivik.msign", 0).edit()
                .putString("app_mode", "mSign|mSignQR|mSignIA|mCodeOTP|mCodeCR").commit();
        driver.play("tap:btnRegComplete;tap:btnSignIn;type:et_pin=" + PIN + ";tap:btnPIN");
        assertEquals(26, App.attemptCount);
    }

    @Test
    public void registrationEndsWithAnActiveProfile() {
        register();
        assertEquals(13, App.attemptCount);
        assertTrue(App.isActivated(RuntimeEnvironment.getApplication()));
        assertEquals(1, server.activeSerials().size());
        driver.play("tap:btnRegComplete");
        assertTrue(driver.top() instanceof MSign);
        assertEquals(14, App.attemptCount);
    }

    @Test
    public void signInWithThePin() {
        register();
        driver.play("tap:btnRegComplete;tap:btnSignIn;type:et_pin=" + PIN + ";tap:btnPIN");
        assertTrue(driver.top() instanceof MSign);
        assertEquals(26, App.attemptCount);
    }

    /**
     * With the default PIN policy (PPV 0, as the server's SDK config has it) the vault keeps no
     * PIN check value and any PIN opens it; the check value's size comes only from a signed SDK
     * config, which the app refuses here: the vault is given the policy such a config sets.
     */
    @Test
    public void wrongPinCountsDown() throws Exception {
        Field vault = PinVault.class.getDeclaredField("instance");
        vault.setAccessible(true);
        vault.set(null, null);
        PinPolicy policy = new PinPolicy();
        policy.setPpv(24);
        App.sdkHandle = PinVault.getInstance(policy, new SharedPrefsStore(RuntimeEnvironment.getApplication()
                .getSharedPreferences("au.com.belvivik.android.multiprofilesdk", 0)), AppConfig.username);
        register();
        driver.play("tap:btnRegComplete;tap:btnSignIn;type:et_pin=111222;tap:btnPIN");
        assertEquals(16, App.attemptCount);
        assertTrue(driver.describe().contains("Wrong PIN. 4 attempts left."));
        driver.play("dialog:positive;type:et_pin=111222;tap:btnPIN");
        assertTrue(driver.describe().contains("Wrong PIN. 3 attempts left."));
        driver.play("dialog:positive;type:et_pin=" + PIN + ";tap:btnPIN");
        assertEquals(26, App.attemptCount);
    }

    @Test
    public void oneTimeCodeShowsWithItsCountdown() {
        signedInOffline();
        driver.play("tap:btnGenerateOTP");
        assertEquals(25, App.attemptCount);
        assertTrue(text("tv_otp").matches("\\d+ - \\d+"));
        String before = text("tv_timer");
        driver.play("wait:3000");
        assertTrue(!before.equals(text("tv_timer")));
    }

    @Test
    public void offlineSignatureFromThreeChallenges() {
        signedInOffline();
        driver.play("tap:btnSignOffline;type:et_challenge1=1234;type:et_challenge2=5678;type:et_challenge3=9012;tap:btnGenerateSignature");
        assertEquals(19, App.attemptCount);
        assertTrue(text("tv_signature").matches("\\d+ - \\d+"));
    }
}
