package au.com.belvivik.msign.ui;

/**
 * The device and tamper checks' constants. Several checkers name one constant differently; each
 * such name is an alias of the first one in its group. The retrievePosition* values are hex of
 * Base64, as their callers decode them (CryptoUtils.decodeBase64Quietly); each call returns a new
 * array because callers decode it in place.
 */
public class Resize {
    // Tick values: fail = (R << 2) & S, pass = fail | T. T holds the fail bits, so the pass value
    // equals T, which App.onCreate and AppTimeDiff.checkInstalledApps give tickD as its clean value.
    public static final String R = "1d";
    public static final String S = "f0";
    public static final String T = "7b";
    public static final String HEX_SHIFT = R, flagHex = R, flagBaseHex = R;
    public static final String HEX_MASK = S, maskHex = S, flagMaskHex = S;
    public static final String HEX_VALUE = T, baseHex = T, flagPassBitHex = T;

    // APK entry digests (compared with the stage_ and chuck_/chucku_ strings) and the signing
    // certificate digest (compared with saag_).
    public static final String D = "SHA-256";
    public static final String DIGEST_ALGORITHM = D, digestAlgorithm = D;
    public static final String F = "SHA-256";
    public static final String C = "AndroidManifest.xml";
    public static final String INTEGRITY_ENTRY = C, stageEntryName = C, stageEntry = C, firstDigestEntry = C, firstCheckedEntry = C;
    public static final String E = "assets/appconfig.json";
    public static final String apkEntryName = E, SECONDARY_ENTRY = E, chuckEntryName = E, chuckEntry = E, assetEntryName = E, secondDigestEntry = E, secondCheckedEntry = E;

    // Root: a build signed with test keys, SELinux attributes gone, a superuser app, su binaries.
    public static final String a = "test-keys";
    public static final String suspectBuildTag = a, BUILD_TAG_MARKER = a, buildTagMarker = a, flaggedBuildTag = a;
    public static final String b = "/proc/self/attr/current";
    public static final String requiredSystemPath = b, REQUIRED_PATH = b, requiredPath = b, requiredFilePath = b, expectedFile = b;
    public static final String c = "/system/app/Superuser.apk";
    public static final String forbiddenPath = c, FORBIDDEN_PATH = c, flaggedFilePath = c, forbiddenFilePath = c, suspectFile = c;
    public static final String e = "su";
    public static final String probeFileName = e, probeName = e, suspectName = e, SEARCH_TARGET = e;
    public static final String firstSearchDir = "/sbin/";
    public static final String f_2 = "/system/bin/";
    public static final String secondSearchDir = f_2, secondProbeDir = f_2, SEARCH_DIR_2 = f_2;
    public static final String g = "/system/xbin/";
    public static final String thirdSearchDir = g, thirdProbeDir = g, SEARCH_DIR_3 = g;
    public static final String h = "/system/sd/xbin/";
    public static final String fourthSearchDir = h, fourthProbeDir = h, SEARCH_DIR_4 = h;
    public static final String s = "/su/bin/";
    public static final String fifthSearchDir = s, fifthProbeDir = s, SEARCH_DIR_5 = s;
    public static final String i = "/data/local/xbin/";
    public static final String sixthSearchDir = i, sixthProbeDir = i, SEARCH_DIR_6 = i;
    public static final String j = "/data/local/bin/";
    public static final String seventhSearchDir = j, seventhProbeDir = j, SEARCH_DIR_7 = j;
    public static final String L = "/data/local/";
    public static final String eighthSearchDir = L, eighthProbeDir = L, SEARCH_DIR_8 = L;
    public static final String M = "/system/bin/failsafe/";
    public static final String ninthSearchDir = M, ninthProbeDir = M, SEARCH_DIR_9 = M;
    public static final String tenthSearchDir = "/cache/";
    // Native probes: the su binary in the working directory, SuperSU's daemon in the fifth dir.
    public static final String d = e;
    public static final String nativeProbePath = d, nativeProbeTarget = d, nativeProbe = d, nativeActionTarget = d, nativeCheckTarget = d, NATIVE_CHECK_ARG = d;
    public static final String r = "daemonsu";
    public static final String secondProbeFileName = r, nativeProbeName = r, nativeProbeSuffix = r, nativeActionSuffix = r, nativeCheckSuffix = r, nativeCheckFile = r, NATIVE_CHECK_FILE = r;
    // Creating a link in /system succeeds only when the system partition is mounted writable.
    public static final String symlinkTarget = "/data/local/tmp";
    public static final String symlinkPath = "/system/bin/.msign";

    // Installed from the Play store.
    public static final String trustedInstallerPrefix = "com.android.vending";

    // Emulator: system properties read through android.os.SystemProperties.get(String).
    public static final String propertyClassName = "android.os.SystemProperties";
    public static final String propertyMethodName = "get";
    public static final String firstPropertyKey = "ro.hardware";
    public static final String firstPropertyMarker = "goldfish";
    public static final String secondPropertyKey = "ro.kernel.qemu";
    public static final String thirdPropertyKey = "ro.secure";
    public static final String thirdPropertyValue = "0";

    // Developer settings (DisplayConfig).
    public static final String W = "development_settings_enabled";
    public static final String X = "adb_enabled";
    public static final String Y = "install_non_market_apps";
    public static final String Z = "mock_location";

    // Allowed package names of this app, and hooking or root packages that must not be installed.
    public static final String U = "au.com.belvivik.msign";
    public static final String V = "de.robv.android.xposed.installer|org.lsposed.manager|com.saurik.substrate|re.frida.server|com.topjohnwu.magisk|eu.chainfire.supersu";

    // Device binding: key store, attestation key alias, curve and challenge; J and K label the
    // chain entries.
    public static final String v = "AndroidKeyStore";
    public static final String t = "msign_device_binding";
    public static final String w = "secp256r1";
    public static final String u = "msign-device-binding";
    public static final String J = "cert[";
    public static final String K = "]=";

    // Packages AppTimeDiff looks for.
    public static String[] retrievePositionRts() {
        return new String[]{
                "593239744c6d3576633268315a6d39314c6d46755a484a76615751756333553d",
                "593239744c6d3576633268315a6d39314c6d46755a484a7661575175633355755a5778706447553d",
                "5a585575593268686157356d61584a6c4c6e4e31634756796333553d",
                "593239744c6d747664584e6f6157746b645852305953357a6458426c636e567a5a58493d",
                "593239744c6e526f61584a6b6347467964486b75633356775a584a3163325679",
                "593239744c6e6c6c624778766432567a4c6e4e31",
                "593239744c6e5276634770766147353364533574595764706332733d",
                "593239744c6d7470626d6479623239304c6d7470626d643163325679",
                "593239744c6d7470626d64764c6e4a766233513d",
                "593239744c6e4e745a57527059577870626d73756232356c593278705932747962323930",
                "593239744c6e706f6158463163477375636d39766443356e624739695957773d",
                "593239744c6d46735a58426f656d46706269356d636d467459584a766233513d"
        };
    }

    // Strings RootChecker and the native probe look for in the table below.
    public static String[] retrievePositionBlps() {
        return new String[]{
                "6257466e61584e72",
                "593239795a53397461584a796233493d",
                "4c334e69615734764c6d4e76636d553d",
                "633356775a584a7a64513d3d"
        };
    }

    // Directories searched for retrievePositionMp() by the native probe.
    public static String[] retrievePositionSps() {
        return new String[]{
                "4c334e6961573476",
                "4c334e356333526c6253396961573476",
                "4c334e356333526c62533934596d6c754c773d3d",
                "4c334e314c324a706269383d",
                "4c334e356333526c6253397a5a433934596d6c754c773d3d",
                "4c325268644745766247396a5957777665474a706269383d",
                "4c325268644745766247396a59577776596d6c754c773d3d",
                "4c325268644745766247396a59577776",
                "4c334e356333526c62533969615734765a6d467062484e685a6d5576",
                "4c324e685932686c4c773d3d",
                "4c32526864474576"
        };
    }

    // Strings RuntimeChecker looks for in the memory map below.
    public static String[] retrievePositionFrds() {
        return new String[]{
                "5a6e4a705a47453d",
                "574842766332566b516e4a705a47646c",
                "62476c6963335669633352795958526c",
                "656e6c6e61584e72",
                "62476c69636d6c7964513d3d"
        };
    }

    // Files looked for under external storage (EnvironmentChecker).
    public static String[] retrievePositionEmu() {
        return new String[]{
                "4c336470626d527664334d76516e4e3055326868636d566b526d39735a475679",
                "4c3046755a484a76615751765a4746305953396a62323075596d78315a584e3059574e726379356f6232316c"
        };
    }

    // Files looked for by absolute path (EnvironmentChecker).
    public static String[] retrievePositionEmui() {
        return new String[]{
                "4c32526c6469397a62324e725a585176635756746457513d",
                "4c32526c646939785a573131583342706347553d",
                "4c334e356333526c625339736157497662476c69593139745957787362324e665a47566964576466635756746453357a62773d3d",
                "4c334e35637939785a5731315833527959574e6c",
                "4c334e356333526c62533969615734766357567464533177636d397763773d3d",
                "4c32526c6469397a62324e725a5851765a3256756557513d",
                "4c32526c6469397a62324e725a585176596d467a5a574a68626d52665a3256756557513d"
        };
    }

    // A per-process file path, formatted with the pid (RootChecker).
    public static String retrievePositionMnt() {
        return "4c33427962324d764a57517662573931626e527a";
    }

    // A per-process file path, formatted with the pid (RuntimeChecker).
    public static String retrievePositionMap() {
        return "4c33427962324d764a5751766257467763773d3d";
    }

    // The file name the native probe looks for in each directory.
    public static String retrievePositionMp() {
        return "6333553d";
    }
}
