package au.com.belvivik.msign;

import au.com.belvivik.msign.host.HostPhone;

/**
 * Host side only (test source path). Robolectric creates a class named Test + the manifest's
 * application class in its place when one exists; this one puts the phone's state in place
 * (HostPhone) before App.onCreate runs the app's checks, as a phone has it at launch.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        HostPhone.install(this);
        super.onCreate();
    }
}
