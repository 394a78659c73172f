package au.com.belvivik.msign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.crypto.KeyRecord;
import app.crypto.PinPolicy;
import app.crypto.PinVault;
import au.com.belvivik.msign.host.HostServer;
import au.com.belvivik.msign.security.AppConfig;

import com.google.firebase.messaging.RemoteMessage;

import prefs.store.SharedPrefsStore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * MSign's screens from an activated profile, on the host's phone (TestApp) with the server
 * stand-in: each screen opened as Controller opens it (step, layout), its action, and the result
 * code it hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class MSignTest {
    private static final String PIN = "385027";
    private Application app;
    private HostServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        freshProcess();
        server = HostServer.start();
        server.pointApp(app);
        activate();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        freshProcess();
    }

    /**
     * Robolectric gives each test a new application but keeps the app's statics: a new process
     * starts without the last test's vault and key store singletons, screen context, profile
     * holder, transport message or flags. App.onCreate has already run, so its vault is rebuilt as
     * it builds it, with the PIN check bits (PPV) a signed SDK config sets: the default policy's 0
     * bits take any PIN.
     */
    private void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {PinVault.class, app.crypto2.SecureKeyStore.class}) {
            java.lang.reflect.Field singleton = c.getDeclaredField("instance");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        PinPolicy policy = new PinPolicy();
        policy.setPpv(16);
        App.sdkHandle = PinVault.getInstance(policy, new SharedPrefsStore(
                app.getSharedPreferences("au.com.belvivik.android.multiprofilesdk", 0)), AppConfig.primaryProfileName);
        App.appConfigHolder = new KeyRecord();
        App.appContext = null;
        App.waitingTransportMessage = null;
        App.maskChars = null;
        App.appReady = false;
    }

    /**
     * Registers and activates a profile through Registration's key exchange (9) and activation (24),
     * as RegistrationTest runs them. The modes are those a signed mobile config sets
     * (saveServerConfig's app_mode): the maker's signature check refuses any config made here.
     */
    private void activate() throws Exception {
        App.setRegId(app, "host-push-token-0001");
        // the welcome screen's local config path: the asset's SDK config becomes the profile's
        Driver.open(Registration.class, 1).applySdkConfig(null, -1);
        app.getSharedPreferences("au.com.belvivik.msign", 0).edit().putString("registration_mode", "98")
                .putString("app_mode", "mSign|mSignQR|mSignIA|mCodeOTP|mCodeCR").commit();
        App.appConfigHolder.setName("PRIMARY");
        char[] p = Arrays.copyOf(PIN.toCharArray(), 128);
        Arrays.fill(p, PIN.length(), 128, '0');
        App.keyChars = p;
        Activity a = Driver.open(Registration.class, 9);
        Driver.await(a::isFinishing);
        Map<String, String> push = server.activationPush();
        App.waitingTransportMessage = new JSONObject().put("m", push.get("m")).put("o", push.get("o"))
                .put("c", new JSONObject(push.get("c"))).toString();
        Activity b = Driver.open(Registration.class, 24);
        Driver.await(b::isFinishing);
        assertEquals(307, shadowOf(b).getResultCode());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static int result(Activity a) {
        idle();
        assertTrue(a.isFinishing());
        return shadowOf(a).getResultCode();
    }

    private static AlertDialog dialog(MSign a) {
        idle();
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Dialog")).getDialog();
    }

    private static String message(MSign a) {
        return ((TextView) dialog(a).findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Sign-in (14) with its startup pass (version check, then the checks and the notification
     * permission request) due, as on entering the app; then the PIN screen (16).
     */
    private MSign pinScreen() throws Exception {
        App.appReady = true;
        MSign a = Driver.open(MSign.class, 14);
        Driver.await(() -> shadowOf(a).getLastRequestedPermission() != null);
        tap(a, R.id.btnSignIn);
        assertEquals(Activity.RESULT_OK, result(a));
        return Driver.open(MSign.class, 16);
    }

    private static void enterPin(MSign a, String pin) {
        ((EditText) a.findViewById(R.id.et_pin)).setText(pin);
        tap(a, R.id.btnPIN);
    }

    /** Signed in with the right PIN; with several offline modes enabled that opens their menu (26). */
    private MSign offlineMenu() throws Exception {
        MSign a = pinScreen();
        enterPin(a, PIN);
        assertEquals(29, result(a));
        return Driver.open(MSign.class, 26);
    }

    @Test
    public void rightPinSignsInToTheOfflineMenu() throws Exception {
        MSign a = offlineMenu();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnGenerateOTP).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnSignOffline).getVisibility());
    }

    @Test
    public void wrongPinsCountDownThenLockOut() throws Exception {
        MSign a = pinScreen();
        int[] messages = {R.string.E_44_1, R.string.E_44_2, R.string.E_44_3, R.string.E_45, R.string.E_46};
        for (int m : messages) {
            enterPin(a, "111222");
            assertEquals(a.getString(m), message(a));
            dialog(a).dismiss();
        }
        assertFalse(a.isFinishing());
        assertFalse(App.isActivated(app));
    }

    @Test
    public void oneTimeCodeShowsWithItsCountdown() throws Exception {
        MSign menu = offlineMenu();
        tap(menu, R.id.btnGenerateOTP);
        assertEquals(28, result(menu));
        MSign a = Driver.open(MSign.class, 25);
        assertTrue(((TextView) a.findViewById(R.id.tv_otp)).getText().toString().matches("\\d+ - \\d+"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_timer).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppConfig.timeoutSeconds + 1));
        assertEquals(a.getString(R.string.E_47), message(a));
    }

    @Test
    public void offlineSignatureFromThreeChallenges() throws Exception {
        MSign menu = offlineMenu();
        tap(menu, R.id.btnSignOffline);
        assertEquals(30, result(menu));
        MSign a = Driver.open(MSign.class, 27);
        ((EditText) a.findViewById(R.id.et_challenge1)).setText("1234");
        ((EditText) a.findViewById(R.id.et_challenge2)).setText("5678");
        ((EditText) a.findViewById(R.id.et_challenge3)).setText("9012");
        tap(a, R.id.btnGenerateSignature);
        assertEquals(22, result(a));
        MSign b = Driver.open(MSign.class, 19);
        assertTrue(((TextView) b.findViewById(R.id.tv_signature)).getText().toString().matches("\\d+ - \\d+"));
    }

    @Test
    public void aboutShowsTheVersionAndTheTokenSerial() throws Exception {
        MSign a = pinScreen();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about_msign));
        AlertDialog d = dialog(a);
        assertEquals("23.1.84.46407", ((TextView) d.findViewById(R.id.versionValue)).getText().toString());
        assertEquals(server.activeSerials().get(0), ((TextView) d.findViewById(R.id.serialValue)).getText().toString());
    }

    @Test
    public void resetAndDeleteProfileAskFirstThenReturn20And314() throws Exception {
        int[][] items = {{R.id.menu_reset, 20}, {R.id.menu_delete_profile, 314}};
        for (int[] item : items) {
            MSign a = Driver.open(MSign.class, 16);
            a.onOptionsItemSelected(new RoboMenuItem(item[0]));
            assertFalse(a.isFinishing());
            dialog(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(item[1], result(a));
        }
    }

    @Test
    public void switchAndNewProfileReturn313And312() throws Exception {
        int[][] items = {{R.id.menu_switch_profile, 313}, {R.id.menu_new_profile, 312}};
        for (int[] item : items) {
            MSign a = Driver.open(MSign.class, 16);
            a.onOptionsItemSelected(new RoboMenuItem(item[0]));
            assertEquals(item[1], result(a));
        }
    }

    /**
     * A transaction needing input (186) pushed while the sign-in shows, from the launcher as the
     * app runs it (Driver): sign in, the waiting-transaction notice's OK fetches the message, the
     * PIN opens the input screen (18), where the person types the input the server expects.
     */
    private Driver suppleInput() throws Exception {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        App.appReady = true;
        Driver d = new Driver(null, null);
        d.launch();
        server.setExpectedInput("4711");
        Bundle b = new Bundle();
        for (Map.Entry<String, String> e : server.transactionPush(186, "Transfer to account 0421", null).entrySet()) {
            b.putString(e.getKey(), e.getValue());
        }
        Robolectric.buildService(FCMFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
        d.settle();
        for (String step : new String[] {"tap:btnSignIn", "dialog:positive", "type:et_pin=" + PIN, "tap:btnPIN", "type:et_suppleInput=4711"}) {
            d.step(step);
        }
        assertEquals(18, App.attemptCount);
        return d;
    }

    private HostServer.Answer answer() {
        assertEquals(1, server.answers().size());
        return server.answers().get(0);
    }

    /** The app signs the typed input with the action (input + "Accepted"); the server checks it and the app completes (20). */
    @Test
    public void acceptOnTheInputScreenSendsTheAnswer() throws Exception {
        suppleInput().step("tap:btnAccept");
        assertEquals(20, App.attemptCount);
        assertEquals("Accepted", answer().action);
        assertEquals(186, answer().level);
        assertTrue(answer().verified);
    }

    @Test
    public void declineOnTheInputScreenSendsTheAnswer() throws Exception {
        suppleInput().step("tap:btnDeclined");
        assertEquals(20, App.attemptCount);
        assertEquals("Declined", answer().action);
        assertEquals(186, answer().level);
        assertTrue(answer().verified);
    }

    /** Without challenges there is nothing to sign: the error shows on the challenge screen, which stays, and no signature is handed on. */
    @Test
    public void offlineSignatureWithoutChallengesShowsTheError() throws Exception {
        offlineMenu();
        MSign a = Driver.open(MSign.class, 27);
        tap(a, R.id.btnGenerateSignature);
        assertEquals(a.getString(R.string.E_16), message(a));
        assertFalse(a.isFinishing());
    }

    /** An alert of a type with no title of its own (as Registration's -5) shows untitled, with OK to close it. */
    @Test
    public void alertOfAnotherTypeShowsWithItsOkButton() throws Exception {
        MSign a = Driver.open(MSign.class, 16);
        a.showMessageDialog(false, -99, "Try again later.", -5, false, -99);
        assertEquals("Try again later.", message(a));
        assertEquals(a.getString(R.string.btn_title_ok), dialog(a).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    /**
     * A QR transaction's fetch that the server answers with 808 (not ready) is sent again after the
     * delay a signed config sets (frontier_retry), still as a QR transaction: the offline menu hands
     * on to the summary (RESULT_OK) instead of starting over at the sign-in (316).
     */
    @Test
    public void qrTransactionFetchedAgainAfter808StaysAQrTransaction() throws Exception {
        app.getSharedPreferences("au.com.belvivik.msign", 0).edit().putInt("frontier_retry", 1).commit();
        MSign a = offlineMenu();
        Intent push = App.getExternalSdkConfig(app, "PRIMARY").parseSignedMap(server.transactionPush(182, "Pay $12.00 to Ann", null));
        App.setTrxnData(app, push.getStringExtra("data"));
        App.setTrxnOtp(app, push.getStringExtra("otp"));
        server.setFetchError(808);
        a.fetchMessages(true);
        Driver.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return a.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, result(a));
    }

    /**
     * With the app config at a URL, the sign-in fetches each profile's mobile config from the
     * address that profile names, one task per address.
     */
    @Test
    public void mobileConfigsAreFetchedFromEachProfilesAddress() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        HostServer.log = new PrintStream(log, true);
        AppConfig.configLocation = AppConfig.ConfigLocation.APP_CONFIG_LOCATION_URL;
        KeyRecord r = App.sdkHandle.unlockProfile("PRIMARY", null);
        for (String name : new String[] {"PRIMARY", "SECOND"}) {
            App.sdkHandle.saveProfile(name, r.getAlias(), null, r.getSecret(), r.getTag(), r.getSubject(), r.getValue(),
                    server.url() + "/" + name + "/rse/fetchConfig", r.getHint());
        }
        // the background tasks start only once the sign-in has started both, as they may on a phone
        CountDownLatch started = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                started.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            App.appReady = true;
            Driver.open(MSign.class, 14);
            started.countDown();
            Driver.await(() -> log.toString().split("/rse/fetchConfig").length > 2);
            assertTrue(log.toString(), log.toString().contains("GET /PRIMARY/rse/fetchConfig") && log.toString().contains("GET /SECOND/rse/fetchConfig"));
        } finally {
            started.countDown();
            HostServer.log = System.out;
            AppConfig.configLocation = AppConfig.ConfigLocation.APP_CONFIG_LOCATION_LOCAL;
        }
    }
}
