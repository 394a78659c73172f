package au.com.belvivik.msign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/** The launcher picks the first screen: registration welcome on a new install, sign-in once activated. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ControllerTest {

    @Test
    public void newInstallOpensTheRegistrationWelcome() {
        Activity screen = new Driver(null, null).launch();
        assertTrue(screen instanceof Registration);
        assertEquals(1, App.attemptCount);
        assertEquals(R.layout.sc_welcome, App.retryCount);
    }

    @Test
    public void activatedInstallOpensSignIn() {
        App.setActivated(RuntimeEnvironment.getApplication(), true);
        Activity screen = new Driver(null, null).launch();
        assertTrue(screen instanceof MSign);
        assertEquals(14, App.attemptCount);
        assertEquals(R.layout.sc_signin, App.retryCount);
    }
}
