package au.com.belvivik.msign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import au.com.belvivik.msign.host.HostServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Profiles and menus from the start, on typed input: Driver plays the activity manager and the
 * person, HostServer answers for the server and sends its activation push through the push service.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesMenusTest {
    private static final String PIN = "385027";
    private Application app;
    private HostServer server;
    private Driver driver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HostServer.start();
        server.pointApp(app);
        driver = new Driver(System.out, null);
        server.pushTo(driver.pushes::add);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the app from its launcher, printing the screen. */
    private void launch() {
        driver.launch();
        driver.show("launch");
    }

    /** From the profile name screen: name, PIN twice, no fingerprint, key exchange; the activation push completes it. */
    private void register(String name) {
        driver.play("type:et_profile_name=" + name + ";tap:btnActivateProfile;tap:btnRegSteps;type:et_selectpin=" + PIN
                + ";tap:btnSelectPIN;type:et_confirmpin=" + PIN + ";tap:btnConfirmPIN");
        // the fingerprint offer shows unless the fingerprint flag is already "N" (declined before)
        if (App.attemptCount == 8) driver.play("tap:btnNoThanks");
        driver.play("tap:btnRegComplete");
        // the sign-in screen asks for the notification permission
        if (driver.permissionRequest() != null) driver.play("dialog:positive");
    }

    private String[] profiles() {
        String[] names = App.sdkHandle.getProfileNames();
        Arrays.sort(names);
        return names;
    }

    /** A second registration (New profile) gives two profiles; the chooser switches between them and Delete removes one. */
    @Test
    public void secondProfileSwitchAndDelete() {
        launch();
        driver.play("tap:btnStartActivation");
        register("PRIMARY");
        driver.play("menu:menu_new_profile");
        register("SECOND");
        assertArrayEquals(new String[] {"PRIMARY", "SECOND"}, profiles());
        String screen = driver.describe();
        assertTrue(screen, screen.startsWith("MSign step 14") && screen.contains("Profile: SECOND")
                && screen.contains("menu_switch_profile") && screen.contains("menu_delete_profile"));

        driver.play("menu:menu_switch_profile;dialog:0;dialog:positive");
        assertEquals("PRIMARY", app.getSharedPreferences("au.com.belvivik.msign", 0).getString("current profile", null));
        assertTrue(driver.describe().contains("Profile: PRIMARY"));

        driver.play("menu:menu_delete_profile;dialog:positive");
        assertArrayEquals(new String[] {"SECOND"}, profiles());
        assertTrue(App.isActivated(app));
        assertTrue(driver.describe().startsWith("MSign step 14"));
    }

    /**
     * The registration server menu points the registration at another server; About shows the
     * version, the token's serial and the mode; Reset wipes the profile and returns to registration.
     */
    @Test
    public void registrationServerAboutAndReset() throws Exception {
        HostServer other = HostServer.start();
        other.pushTo(driver.pushes::add);
        try {
            launch();
            driver.play("tap:btnStartActivation;menu:menu_config;type:regServerURL=" + other.url() + ";dialog:positive;back;tap:btnStartActivation");
            register("PRIMARY");
            assertEquals(1, other.activeSerials().size());
            assertTrue(server.activeSerials().isEmpty());

            driver.play("menu:menu_about_msign");
            String about = driver.describe();
            assertTrue(about, about.contains("23.1.84.46407") && about.contains(other.activeSerials().get(0))
                    && about.contains(App.getAppModeLabel(app)));

            driver.play("dialog:positive;menu:menu_reset;dialog:positive");
            assertTrue(driver.describe(), driver.describe().startsWith("Registration step 1"));
            assertFalse(App.isActivated(app));
        } finally {
            other.stop();
        }
    }
}
