package au.com.belvivik.msign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.com.belvivik.msign.host.HostServer;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each registration step's main action, on the host's phone (TestApp) and, for the key exchange,
 * against the server stand-in: the result code the step returns to Controller and the state it
 * leaves for the next step.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Application app;
    private HostServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        App.secretChars = null;
        App.pinChars = null;
        App.keyChars = null;
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    /** The text of the message dialog showMessageDialog put up. */
    private static String message(Registration a) {
        idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Dialog");
        return ((TextView) f.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static int result(Activity a) {
        return shadowOf(a).getResultCode();
    }

    private static char[] padded(String pin) {
        char[] p = Arrays.copyOf(pin.toCharArray(), 128);
        Arrays.fill(p, pin.length(), 128, '0');
        return p;
    }

    @Test
    public void step4TakesOnlyAnEightCharacterCode() {
        Registration a = Driver.open(Registration.class, 4);
        type(a, R.id.et_entercode, "1234");
        a.findViewById(R.id.btnEnterCodeContinue).performClick();
        assertEquals(a.getString(R.string.E_38), message(a));
        assertFalse(a.isFinishing());
        assertNull(App.secretChars);

        type(a, R.id.et_entercode, "40291355");
        a.findViewById(R.id.btnEnterCodeContinue).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, result(a));
        assertEquals("40291355", new String(App.secretChars));
    }

    @Test
    public void step6RefusesAWeakPinAndKeepsAGoodOnePadded() {
        Registration a = Driver.open(Registration.class, 6);
        type(a, R.id.et_selectpin, "123456");
        a.findViewById(R.id.btnSelectPIN).performClick();
        assertEquals(a.getString(R.string.E_1), message(a));
        assertFalse(a.isFinishing());
        assertNull(App.pinChars);

        type(a, R.id.et_selectpin, "385027");
        a.findViewById(R.id.btnSelectPIN).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, result(a));
        assertArrayEquals(padded("385027"), App.pinChars);
    }

    /** From the launcher: the weak PIN's notice, once confirmed, clears the PIN and stays on the choose-PIN step. */
    @Test
    public void aWeakPinFromTheLauncherIsClearedOnTheSameStep() {
        Driver driver = new Driver(null, null);
        driver.launch();
        driver.play("tap:btnStartActivation;type:et_profile_name=Home;tap:btnActivateProfile;tap:btnRegSteps;type:et_selectpin=123456;tap:btnSelectPIN;dialog:positive");
        assertEquals(6, App.attemptCount);
        assertEquals("", ((EditText) driver.top().findViewById(R.id.et_selectpin)).getText().toString());
    }

    @Test
    public void step7RefusesAMismatchAndKeepsTheMatchingPin() {
        App.pinChars = padded("385027");
        Registration a = Driver.open(Registration.class, 7);
        type(a, R.id.et_confirmpin, "385028");
        a.findViewById(R.id.btnConfirmPIN).performClick();
        assertEquals(a.getString(R.string.E_2), message(a));
        assertFalse(a.isFinishing());
        assertNull(App.keyChars);

        type(a, R.id.et_confirmpin, "385027");
        a.findViewById(R.id.btnConfirmPIN).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, result(a));
        assertArrayEquals(padded("385027"), App.keyChars);
    }

    /**
     * Step 9's key exchange reaches submitRegistrationRequest; in registration mode 98 the
     * server's activation message, arriving by a deep link (step 24), then activates the token and
     * saves the profile (307: on to step 13).
     */
    @Test
    public void step9KeyExchangeThenTransportActivationSavesTheProfile() throws Exception {
        server = HostServer.start();
        server.pointApp(app);
        App.setRegId(app, "host-push-token-0001");
        App.appConfigHolder.setName("PRIMARY");
        App.keyChars = padded("385027");
        final Registration a = Driver.open(Registration.class, 9);
        Driver.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, result(a));
        assertEquals(server.lastRegistrationCode(), App.primaryProfile);

        Map<String, String> push = server.activationPush();
        JSONObject c = new JSONObject(push.get("c"));
        App.waitingTransportMessage = new JSONObject().put("m", push.get("m")).put("o", push.get("o")).put("c", c).toString();
        final Registration b = Driver.open(Registration.class, 24);
        Driver.await(b::isFinishing);
        assertEquals(307, result(b));
        assertTrue(App.isActivated(app));
        assertEquals(1, server.activeSerials().size());
        assertEquals("PRIMARY", app.getSharedPreferences("au.com.belvivik.msign", 0).getString("current profile", null));
    }
}
