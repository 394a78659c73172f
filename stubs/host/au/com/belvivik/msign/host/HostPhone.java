package au.com.belvivik.msign.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stands in for what a phone supplies and Robolectric lacks (host side, test source path only):
 * the app's signing certificate and its installer in the package manager, a plain set of
 * installed packages as a phone has, the "AndroidKeyStore" provider (HostKeyStore) and the
 * phone's HTTP stack. The app's checks themselves are left as they are. TestApp calls install
 * before App.onCreate.
 */
public final class HostPhone {

    /** The installer a phone records for an app from the store. */
    public static final String INSTALLER = "com.android.vending";

    /** The app's signing certificate (DER), the one the build computes saag_ from. */
    public static final String SIGNING_CERT = "stubs/host/signing-cert.der";

    /** What a plain phone has installed besides the app (none of them a root or hooking tool). */
    public static final String[] PACKAGES = {
            "android", "com.android.systemui", "com.android.settings", "com.android.phone",
            "com.android.providers.contacts", "com.android.providers.media", "com.android.providers.telephony",
            "com.android.providers.settings", "com.android.providers.downloads", "com.android.providers.calendar",
            "com.android.contacts", "com.android.dialer", "com.android.messaging", "com.android.camera2",
            "com.android.calendar", "com.android.deskclock", "com.android.documentsui", "com.android.packageinstaller",
            "com.android.permissioncontroller", "com.android.bluetooth", "com.android.nfc", "com.android.shell",
            "com.android.keychain", "com.android.inputmethod.latin", "com.android.launcher3", "com.android.chrome",
            "com.android.vending", "com.google.android.gms", "com.google.android.gsf", "com.google.android.apps.maps",
            "com.google.android.youtube", "com.google.android.gm", "com.google.android.apps.photos",
            "com.google.android.calculator", "com.google.android.webview"};

    private HostPhone() {
    }

    /** Puts the phone's state in place; call it before App.onCreate runs its checks. */
    public static void install(Context context) {
        HostKeyStore.install();
        installHttp();
        // A phone with a secure screen lock (PIN, pattern or password).
        shadowOf((android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        // The phone's Android ID.
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c68");
        // IsolatedService answering the app's bind, as the phone runs it in its isolated process.
        shadowOf((android.app.Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context, au.com.belvivik.msign.IsolatedService.class),
                org.robolectric.Robolectric.setupService(au.com.belvivik.msign.IsolatedService.class).onBind(null));
        PackageManager pm = context.getPackageManager();
        ShadowPackageManager spm = shadowOf(pm);
        for (String name : PACKAGES) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED
                    | (name.startsWith("com.android") || name.equals("android") ? ApplicationInfo.FLAG_SYSTEM : 0);
            spm.installPackage(info);
        }
        PackageInfo own = spm.getInternalMutablePackageInfo(context.getPackageName());
        own.signatures = new Signature[]{new Signature(signingCertificate())};
        pm.setInstallerPackageName(context.getPackageName(), INSTALLER);
    }

    private static boolean httpInstalled;

    /**
     * The phone's own HTTP stack for http: URLs (Android's okhttp-based HttpURLConnection, from
     * android-all), in place of the JVM's, which differs (e.g. it refuses a request body unless
     * setDoOutput(true) was called). The JVM takes one factory and keeps its handler, so the
     * handler opens each connection with the HttpHandler of the running test's Android classes.
     */
    private static synchronized void installHttp() {
        if (httpInstalled) return;
        httpInstalled = true;
        try {
            java.net.URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new PhoneHttp() : null);
        } catch (Error alreadySet) {
            // another factory is in place
        }
    }

    static final class PhoneHttp extends java.net.URLStreamHandler {
        @Override
        protected java.net.URLConnection openConnection(java.net.URL url) throws java.io.IOException {
            return openConnection(url, null);
        }

        @Override
        protected java.net.URLConnection openConnection(java.net.URL url, java.net.Proxy proxy) throws java.io.IOException {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                Class<?> handler = Class.forName("com.android.okhttp.HttpHandler", true,
                        loader != null ? loader : PhoneHttp.class.getClassLoader());
                java.lang.reflect.Method open = proxy == null ? handler.getDeclaredMethod("openConnection", java.net.URL.class)
                        : handler.getDeclaredMethod("openConnection", java.net.URL.class, java.net.Proxy.class);
                open.setAccessible(true);
                Object h = handler.getDeclaredConstructor().newInstance();
                return (java.net.URLConnection) (proxy == null ? open.invoke(h, url) : open.invoke(h, url, proxy));
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof java.io.IOException ? (java.io.IOException) e.getCause() : new java.io.IOException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new java.io.IOException(e);
            }
        }

        @Override
        protected int getDefaultPort() {
            return 80;
        }
    }

    /** The DER bytes of the app's signing certificate (system property msign.signingCert overrides the path). */
    public static byte[] signingCertificate() {
        File f = new File(System.getProperty("msign.signingCert", SIGNING_CERT));
        if (!f.isAbsolute() && !f.exists()) {
            // run from another directory than the project's: look upwards
            for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
                if (new File(d, f.getPath()).exists()) {
                    f = new File(d, f.getPath());
                    break;
                }
            }
        }
        try {
            return Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            throw new IllegalStateException("signing certificate not found: " + f, e);
        }
    }
}
