package au.com.belvivik.msign;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import au.com.belvivik.msign.host.HostServer;

/**
 * The start: opens the app from its launcher under Robolectric with the host's part (TestApp puts
 * the phone's state in place, HostServer answers for the server, Driver plays the activity
 * manager), then plays the steps given as
 * -Dsteps="..." (see Driver), printing each screen and saving it under target/screens/.
 * Run: mvn -q test -Dtest=Start -Dsteps="tap:btnStartActivation;..." (the plain test run skips it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        HostServer server = HostServer.start();
        server.pointApp(RuntimeEnvironment.getApplication());
        Driver driver = new Driver(System.out, new File(System.getProperty("screens", "target/screens")));
        server.pushTo(driver.pushes::add);
        driver.server = server;
        driver.launch();
        driver.run(System.getProperty("steps", ""));
        server.stop();
    }
}
