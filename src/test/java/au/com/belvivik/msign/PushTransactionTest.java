package au.com.belvivik.msign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import au.com.belvivik.msign.host.HostServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pushed transaction from the start: the server stand-in builds the push for the phone's
 * active profile, FCMFirebaseMessagingService takes it (while the sign-in screen shows, or while
 * the app is closed) and posts its notification, whose intent opens Controller; the person signs
 * in, the message is fetched and its summary shown, and the answer goes back signed.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTransactionTest {
    private static final String PIN = "385027";
    private Application app;
    private HostServer server;
    private Driver driver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HostServer.start();
        server.pointApp(app);
        register();
        driver = new Driver(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An active profile, registered through the server step by step (1, 9, then 24 with the server's activation message), as RegistrationTest does. */
    private void register() throws Exception {
        App.setRegId(app, "host-push-token-0001");
        Activity welcome = Driver.open(Registration.class, 1);
        welcome.findViewById(R.id.btnStartActivation).performClick();
        Driver.await(welcome::isFinishing);
        App.appConfigHolder.setName("PRIMARY");
        char[] p = Arrays.copyOf(PIN.toCharArray(), 128);
        Arrays.fill(p, PIN.length(), 128, '0');
        App.keyChars = p;
        Activity exchange = Driver.open(Registration.class, 9);
        Driver.await(exchange::isFinishing);
        Map<String, String> push = server.activationPush();
        App.waitingTransportMessage = new JSONObject().put("m", push.get("m")).put("o", push.get("o"))
                .put("c", new JSONObject(push.get("c"))).toString();
        Activity activation = Driver.open(Registration.class, 24);
        Driver.await(activation::isFinishing);
        assertEquals(307, shadowOf(activation).getResultCode());
        App.waitingTransportMessage = null;
    }

    /** Delivers the push's data as the push service does. */
    private void push(Map<String, String> data) {
        Driver.deliver(data);
        driver.settle();
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    /** The notification opens the sign-in; the waiting-transaction notice's OK fetches the message. */
    private void openFromNotification() {
        assertEquals(1, notifications());
        driver.step("notification");
        driver.step("tap:btnSignIn");
        driver.step("dialog:positive");
    }

    /** The PIN: on to the fetched transaction's summary, if there is one. */
    private void signIn() {
        driver.step("type:et_pin=" + PIN);
        driver.step("tap:btnPIN");
    }

    private HostServer.Answer lastAnswer() {
        List<HostServer.Answer> all = server.answers();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void acceptAPushThatArrivesWhileTheSignInShows() throws Exception {
        driver.launch();
        assertEquals(14, App.attemptCount);
        push(server.transactionPush(182, "Pay $10.00 to Bob", null));
        openFromNotification();
        signIn();

        assertEquals(17, App.attemptCount);
        WebView summary = driver.top().findViewById(R.id.webviewsummary);
        assertEquals("Pay $10.00 to Bob", new String(Base64.decode(shadowOf(summary).getLastLoadData().data, Base64.DEFAULT)));
        driver.step("tap:btnAccept");
        assertEquals(20, App.attemptCount);
        assertEquals(app.getString(R.string.SC_12_ACCEPT), ((TextView) driver.top().findViewById(R.id.tv_sign_complete)).getText().toString());
        HostServer.Answer a = lastAnswer();
        assertEquals("Accepted", a.action);
        assertTrue(a.verified);
    }

    /** Back on the sign-in after the version check (as right after a registration), it shows the push's notice itself; its OK fetches the message, and Sign in goes on to the PIN and the summary. */
    @Test
    public void aPushOnTheSignInShownAgainGoesOnToTheSummary() throws Exception {
        driver.launch();
        driver.play("tap:btnSignIn;back");
        push(server.transactionPush(182, "Pay $10.00 to Bob", null));
        assertEquals(0, notifications());
        driver.step("dialog:positive");
        driver.step("tap:btnSignIn");
        signIn();
        assertEquals(17, App.attemptCount);
    }

    /** Closed from the sign-in shown again (as right after a registration), the app stores the push and posts its notification, which goes on to the summary. */
    @Test
    public void aPushAfterTheAppWasClosedFromTheSignInIsNotified() throws Exception {
        driver.launch();
        driver.play("tap:btnSignIn;back;back");
        push(server.transactionPush(182, "Pay $11.00 to Gus", null));
        openFromNotification();
        signIn();
        assertEquals(17, App.attemptCount);
    }

    @Test
    public void declineAPushThatArrivesWhileTheAppIsClosed() throws Exception {
        App.appContext = null; // closed: no screen of the app has run in this process
        Map<String, String> where = new HashMap<String, String>();
        where.put("Lat", "-33.8688");
        where.put("Long", "151.2093");
        where.put("Z", "12");
        where.put("N", "Sydney");
        push(server.transactionPush(182, "Pay $250.00 to Eve", where));
        assertNull(driver.top());
        openFromNotification(); // the notice names the place, over its map
        signIn();

        assertEquals(17, App.attemptCount);
        driver.step("tap:btnDeclined");
        assertEquals(20, App.attemptCount);
        assertEquals(app.getString(R.string.SC_12_DECLINE), ((TextView) driver.top().findViewById(R.id.tv_sign_complete)).getText().toString());
        HostServer.Answer a = lastAnswer();
        assertEquals("Declined", a.action);
        assertTrue(a.verified);
    }

    /** The phone registered again: its first token is still active on the server, but no profile here holds its keys, so the fetched message is refused (E_41). */
    @Test
    public void aPushForAProfileNotOnThePhoneIsRefused() throws Exception {
        String oldToken = server.activeSerials().get(0);
        register();
        driver.launch();
        push(server.transactionPush(oldToken, 182, "Pay $10.00 to Bob", null));
        openFromNotification();

        assertTrue(driver.describe(), driver.describe().contains(app.getString(R.string.E_41)));
        assertFalse(App.isTrxnReceived(app));
        assertTrue(server.answers().isEmpty());
    }

    /** A transaction pushed with its text and a MAC that no profile's key makes: dropped on the sign-in screen, with no notification. */
    @Test
    public void aPushWithABadMacIsDropped() throws Exception {
        driver.launch();
        Map<String, String> forged = new HashMap<String, String>();
        forged.put("salt", "6F1C2A9B3D4E5F60");
        forged.put("m", "0BADC0DE");
        forged.put("o", "");
        forged.put("c", "{\"i\":182,\"d\":\"Pay $900.00 to Mallory\"}");
        push(forged);

        assertEquals(0, notifications());
        assertFalse(App.isTrxnReceived(app));
        assertTrue(App.modeStack.isEmpty());
        assertEquals(14, App.attemptCount);
    }

    /** A push that starts the app's process afresh, before any profile is loaded, is stored and notified, and goes on to the summary. */
    @Test
    public void aPushToAFreshProcessIsNotified() throws Exception {
        App.appContext = null;
        App.appConfigHolder = null;
        push(server.transactionPush(182, "Pay $12.00 to Ann", null));
        assertTrue(App.isTrxnReceived(app));
        openFromNotification();
        signIn();
        assertEquals(17, App.attemptCount);
    }

    /** The notice of a transaction with a place, shown again while it is up (as the PIN screen does when it comes back to the front), shows the place and its map again. */
    @Test
    public void theNoticeOfAPlaceShownAgainShowsItAgain() throws Exception {
        App.appContext = null; // closed, as above
        push(server.transactionPush(182, "Pay $250.00 to Eve", Map.of("Lat", "-33.8688", "Long", "151.2093", "Z", "12", "N", "Sydney")));
        driver.step("notification");
        driver.step("tap:btnSignIn");
        MSign a = (MSign) driver.top();
        a.showResultDialog(R.string.ALT_2);
        driver.settle();
        assertTrue(driver.describe(), driver.describe().contains("Sydney"));
        assertNotNull(a.getSupportFragmentManager().findFragmentById(R.id.map));
    }
}
