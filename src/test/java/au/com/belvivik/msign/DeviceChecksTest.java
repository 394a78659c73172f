package au.com.belvivik.msign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import au.com.belvivik.msign.device.DeviceChecker;
import au.com.belvivik.msign.i.DisplayConfig;
import au.com.belvivik.msign.network.EnvironmentChecker;
import au.com.belvivik.msign.network.IntegrityChecker;
import au.com.belvivik.msign.security.ApkIntegrityChecker;
import au.com.belvivik.msign.security.CryptoUtils;
import au.com.belvivik.msign.security.DeviceIdentifier;
import au.com.belvivik.msign.security.InstalledAppChecker;
import au.com.belvivik.msign.security.SignatureVerifier;
import au.com.belvivik.msign.ui.Resize;
import au.com.belvivik.msign.ui.RuntimeChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device and tamper checks on the host's phone (TestApp puts its state in place before
 * App.onCreate): a clean phone passes every check, and each check fails on its own sign.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private int pass;
    private int fail;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pass = App.shiftedFlag1;
        fail = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
    }

    @After
    public void tearDown() {
        // These two are only ever set on a hit, and statics outlive the test's application.
        App.tickO = 0;
        App.tickP = 0;
    }

    @Test
    public void cleanPhonePassesEveryCheckAndOnCreateBuildsTheVault() {
        assertNotNull(App.sdkHandle);
        assertNotEquals(pass, fail);
        IntegrityChecker.checkIntegrity(app);
        assertFalse(RuntimeChecker.hasSuspiciousMapping());
        int[] ticks = {App.tickA, App.tickB, App.tickC, App.tickD, App.tickE, App.tickF, App.tickG, App.tickH, App.tickI, App.tickJ};
        for (int i = 0; i < ticks.length; i++) {
            assertEquals("tick" + (char) ('A' + i), pass, ticks[i]);
        }
        assertNotEquals(pass, App.tickO);
        assertNotEquals(pass, App.tickP);
    }

    @Test
    public void changedApkEntriesFailBothDigests() throws Exception {
        File apk = tmp.newFile("repacked.ap_");
        try (ZipFile in = new ZipFile(app.getApplicationInfo().sourceDir);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data = in.getInputStream(entry).readAllBytes();
                if (entry.getName().equals(Resize.C) || entry.getName().equals(Resize.E)) {
                    if (data.length == 0) data = new byte[1]; // an empty entry (appconfig.json: no maker-signed config) gains a byte
                    data[data.length - 1] ^= 1;
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        ApkIntegrityChecker.verifyApkChecksum(app);
        IntegrityChecker.checkIntegrity(app);
        assertEquals(fail, App.tickA);
        assertEquals(fail, App.tickB);
    }

    @Test
    public void otherSigningCertificateFails() throws Exception {
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        byte[] other = own.signatures[0].toByteArray().clone();
        other[other.length - 1] ^= 1;
        own.signatures = new Signature[]{new Signature(other)};
        SignatureVerifier.verifyAppSignature(app);
        assertEquals(fail, App.tickC);
    }

    @Test
    public void rootAppInstalledFailsRootCheck() {
        installPackage("com.kingroot.kinguser");
        AppTimeDiff.runChecks(app);
        assertEquals(fail, App.tickD);
    }

    @Test
    public void testKeysBuildFailsRootCheck() {
        String tags = android.os.Build.TAGS;
        ReflectionHelpers.setStaticField(android.os.Build.class, "TAGS", "release-keys,test-keys");
        try {
            AppTimeDiff.runChecks(app);
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.class, "TAGS", tags);
        }
        assertEquals(fail, App.tickD);
    }

    @Test
    public void nativeProbeFindsSuBinary() throws Exception {
        File dir = tmp.newFolder("xbin");
        assertFalse(Native.isGodExist(new String[]{dir.getPath() + "/"}, "su", new String[]{"no-such-mount"}));
        assertTrue(new File(dir, "su").createNewFile());
        assertTrue(Native.isGodExist(new String[]{"/nonexistent/", dir.getPath() + "/"}, "su", new String[0]));
    }

    @Test
    public void sideloadedInstallFails() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.example.sideloader");
        InstallerChecker.verifyInstaller(app);
        assertEquals(fail, App.tickE);
    }

    @Test
    public void emulatorPropertyFails() {
        ShadowSystemProperties.override(Resize.secondPropertyKey, "1");
        EnvironmentChecker.checkEnvironment(app);
        assertEquals(fail, App.tickF);
    }

    @Test
    public void debuggableAppFails() {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        RuntimeChecker.initDebugState(app);
        assertEquals(fail, App.tickG);
    }

    @Test
    public void hookingToolInMemoryMapFails() throws Exception {
        // A process whose memory map holds a hooking tool's binary.
        File tool = new File(tmp.newFolder("bin"), "frida-server");
        Files.copy(new File("/bin/sleep").toPath(), tool.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        Process process = new ProcessBuilder(tool.getPath(), "30").start();
        try {
            Thread.sleep(300);
            ShadowProcess.setPid((int) process.pid());
            assertTrue(RuntimeChecker.hasSuspiciousMapping());
            assertEquals(fail, App.tickH);
        } finally {
            process.destroy();
        }
    }

    @Test
    public void deviceBoundToAnotherPhoneFails() {
        App.setDevBin(app, "0123");
        new DeviceIdentifier(app).checkDeviceId();
        assertEquals(fail, App.tickI);
    }

    @Test
    public void phoneWithoutScreenLockFails() {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(false);
        DeviceChecker.checkDevice(app);
        assertEquals(fail, App.tickJ);
    }

    @Test
    public void cloneBroadcastTripsCloneCheck() {
        String pn = CryptoUtils.sha512Hex(new byte[][]{app.getPackageName().getBytes()});
        App.setPhoneNumber(app, pn);
        App.setRandom(app, "00");
        app.sendBroadcast(new Intent("MSIGN_BROADCAST").putExtra("pn", pn).putExtra("data", "01"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pass, App.tickO);
    }

    @Test
    public void blacklistedPackageInstalledFails() {
        installPackage("de.robv.android.xposed.installer");
        InstalledAppChecker.checkInstalledApps(app);
        assertEquals(pass, App.tickP);
        assertEquals(8, App.sessionKey.length());
    }

    private void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void usbDebuggingSettingFails() {
        DisplayConfig.loadSettings(app);
        assertEquals(App.Z0, App.T0);
        Settings.Global.putInt(app.getContentResolver(), Resize.X, 1);
        DisplayConfig.loadSettings(app);
        assertEquals(fail, App.T0);
    }
}
