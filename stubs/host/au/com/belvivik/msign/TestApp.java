package au.com.belvivik.msign;

import au.com.belvivik.msign.host.HostPhone;

/**
 * Host side only (test source path). Robolectric creates a class named Test + the manifest's
 * application class in its place when one exists; this one puts the phone's state in place
 * (HostPhone) before App.onCreate runs the app's checks, as a phone has it at launch, in a new process.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        HostPhone.install(this);
        // A new process: no vault, key store, preferences object or identity broadcast left from
        // an earlier test's application (the broadcast's thread would keep using the old one).
        IdentityBroadcaster old = org.robolectric.util.ReflectionHelpers.getStaticField(IdentityBroadcaster.class, "instance");
        java.util.concurrent.ExecutorService broadcasts = old == null ? null : org.robolectric.util.ReflectionHelpers.getField(old, "executor");
        if (broadcasts != null) {
            broadcasts.shutdownNow();
            try {
                broadcasts.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS); // one already under way ends first
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        org.robolectric.util.ReflectionHelpers.setStaticField(IdentityBroadcaster.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(app.crypto.PinVault.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(app.crypto2.SecureKeyStore.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(App.class, "prefs", null);
        super.onCreate();
    }
}
