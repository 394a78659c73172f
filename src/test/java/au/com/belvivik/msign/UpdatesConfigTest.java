package au.com.belvivik.msign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import au.com.belvivik.msign.host.HostServer;
import au.com.belvivik.msign.security.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The version check (MSign's VerifyTask on /rse/validateVersion) and the config fetch
 * (/rse/fetchConfig) from the start, on typed input, by what the server stand-in reports.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesConfigTest {
    private static final String PIN = "385027";
    private Application app;
    private HostServer server;
    private Driver driver;
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostServer.log = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                serverLog.write(b);
                System.out.write(b);
            }
        }, true);
        server = HostServer.start();
        server.pointApp(app);
        driver = new Driver(System.out, null);
        server.pushTo(driver.pushes::add);
    }

    @After
    public void tearDown() {
        server.stop();
        HostServer.log = System.out;
        AppConfig.configLocation = AppConfig.ConfigLocation.APP_CONFIG_LOCATION_LOCAL;
    }

    /** Opens the app from its launcher, printing the screen. */
    private void launch() {
        driver.launch();
        driver.show("launch");
    }

    private boolean shows(int text) {
        return driver.dialog() != null && driver.describe().contains(app.getString(text));
    }

    /** Each start of the sign-in screen asks the server for the versions: optional, store and forced update. */
    @Test
    public void updateDialogsByTheServersVersions() {
        launch();
        driver.play("tap:btnStartActivation;type:et_profile_name=PRIMARY;tap:btnActivateProfile;tap:btnRegSteps;type:et_selectpin=" + PIN
                + ";tap:btnSelectPIN;type:et_confirmpin=" + PIN + ";tap:btnConfirmPIN");
        if (App.attemptCount == 8) driver.play("tap:btnNoThanks");
        driver.play("tap:btnRegComplete");
        if (driver.permissionRequest() != null) driver.play("dialog:positive");
        assertTrue(driver.top() instanceof MSign);
        assertNull(driver.dialog());

        // a newer version: optional; Later goes on to sign-in
        server.setVersions("23.1.85.0", "23.1.84.46407");
        driver.play("back");
        launch();
        assertTrue(driver.describe(), shows(R.string.ALT_3));
        driver.play("dialog:negative");
        assertTrue(driver.top() instanceof MSign);
        assertNull(driver.dialog());

        // no versions (the server fails) with the version check forced: the store dialog
        server.setVersionError(800);
        driver.play("back");
        launch();
        assertTrue(driver.describe(), shows(R.string.C_6));
        driver.play("dialog:negative");
        assertNull(driver.top());
        assertEquals("market", driver.handedOver.getData().getScheme());

        // a newer minimum: forced; back does not close it, Update leaves for the store
        server.setVersionError(0);
        server.setVersions("23.1.85.0", "23.1.85.0");
        driver.handedOver = null;
        launch();
        assertTrue(driver.describe(), shows(R.string.C_5));
        driver.play("back");
        assertTrue(shows(R.string.C_5));
        driver.play("dialog:positive");
        assertNull(driver.top());
        assertEquals("market", driver.handedOver.getData().getScheme());
    }

    /**
     * With the app config at a URL, "Register this device" fetches the MOBILE config; the server's
     * config is not signed by the maker, so the app refuses it and stays. When the server cannot be
     * reached, the code's own fallback (the bundled appconfig.json) lets registration go on. A
     * stored config naming the SDK config location as a URL (which only a maker-signed MOBILE
     * config writes) makes applySdkConfig fetch the SDK config and take it as the profile's.
     */
    @Test
    public void configFetchMobileAndSdk() throws Exception {
        AppConfig.configLocation = AppConfig.ConfigLocation.APP_CONFIG_LOCATION_URL;
        launch();
        driver.play("tap:btnStartActivation");
        assertTrue(serverLog.toString().contains("GET /rse/fetchConfig"));
        assertEquals(1, App.attemptCount);
        assertEquals("mSign|mSignQR|mSignIA", app.getSharedPreferences("au.com.belvivik.msign", 0).getString("app_mode", null));

        server.stop();
        driver.play("tap:btnStartActivation");
        assertEquals(2, App.attemptCount);

        server = HostServer.start();
        server.pointApp(app);
        driver.play("back");
        assertEquals(1, App.attemptCount);
        serverLog.reset();
        app.getSharedPreferences("au.com.belvivik.msign", 0).edit().putString("sdk_config_location", "SDK_CONFIG_LOCATION_URL").commit();
        ((Registration) driver.top()).applySdkConfig("", -1);
        driver.settle();
        assertTrue(serverLog.toString().contains("GET /rse/fetchConfig"));
        assertTrue(App.appConfigHolder.getSubject(), App.appConfigHolder.getSubject().contains("\"EXTERNAL_CONFIG_SIGNATURE\""));
        assertEquals(2, App.attemptCount);
    }
}
