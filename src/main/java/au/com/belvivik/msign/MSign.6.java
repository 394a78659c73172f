/*
 * Runs a chain of integrity and environment checks before a stored credential may unlock the
 * session, then ends the activity with a result code chosen from the configured instruction and
 * modes. Both onResult and finishLogin hash two entries of the installed package, compare them
 * with saved or bundled values, probe build tags, files, installed packages and native calls, and
 * compare pairs of App counters. Each failure is handed to resetControls or showMessageDialog with
 * a report. onResult, when asked to confirm, decrypts the saved PIN with the cipher field, while
 * finishLogin starts fingerprint authentication for fingerprint users. The static prefs and the
 * App state are shared by both paths.
 */
package au.com.belvivik.msign;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.belvivik.msign.i.FingerprintAuthHandler;
import au.com.belvivik.msign.security.TextUtil;
import au.com.belvivik.msign.ui.Resize;

import app.crypto.KeyRecord;
import app.crypto2.SecureKeyStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class MSign extends AppCompatActivity implements FingerprintAuthHandler.AuthListener, MapReadyWaiter.MapReadyCallback {

    /**
     * Shared preferences read by both paths: "fingerprint flag" gates finishLogin and
     * "encrypted_pin" holds the hex ciphertext that onResult decrypts. It is static, so every
     * instance sees the same object once it has been assigned.
     */
    static SharedPreferences prefs;
    private boolean isPaused;
    /**
     * Session whose verifyPin is called after a profile unlock returns a secret; it starts null,
     * so it has to be set before that branch runs.
     */
    SecureKeyStore activeSession = null;
    AlertDialog errorDialog = null;
    AlertDialog errorDialog2 = null;
    TextView titleView = null;
    TextView detailView = null;
    EditText pinInput = null;
    EditText confirmInput = null;
    EditText passwordInput = null;
    ImageView logoView = null;
    TextView messageView = null;
    TextView detailText2 = null;
    /**
     * Set to false whenever a confirmation decrypt is attempted, whether it succeeds or fails.
     */
    boolean confirmed = false;
    static boolean fingerprintEnabled;
    /**
     * Set to true by finishLogin when biometric authentication is not available, just before the
     * fingerprint_changed dialog is shown.
     */
    boolean fingerprintChanged = false;

    /**
     * Decrypts the saved PIN in onResult; after any failure there it is replaced with a new cipher
     * from RsaSignatureVerifier.getDecryptCipher().
     */
    Cipher cipher;


    /**
     * Runs every integrity and environment check, then compares the App counters and returns at
     * the first mismatch. Only when all of them pass and confirmMode is set does it decrypt the
     * stored PIN and finish the activity with a result code. With confirmMode false the method
     * does nothing beyond the checks.
     */
    @Override
    public void onResult(boolean confirmMode) {
        try {
            // Opens the application's own installed package file as a zip so that a single entry
            // can be hashed.
            JarFile jf = new JarFile(getApplicationInfo().sourceDir);
            ZipEntry ze = jf.getEntry(Resize.stageEntry);
            // A missing entry skips this check entirely instead of reporting it.
            if (ze != null) {
                MessageDigest md = MessageDigest.getInstance(Resize.digestAlgorithm);
                InputStream is = jf.getInputStream(ze);
                byte[] buf = new byte[1024];
                int n;
                while ((n = is.read(buf)) != -1) md.update(buf, 0, n);
                byte[] digest = md.digest();
                StringBuffer hex = new StringBuffer();
                // Each byte becomes two lowercase hex digits: adding 0x100 forces three digits and
                // substring(1) drops the leading 1, so 0x0a gives 266, then "10a", then "0a", and
                // -1 gives 511, then "1ff", then "ff".
                for (int i = 0; i < digest.length; i++) hex.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
                String hexString = new String(hex);
                // The saved hash is looked up under a key built from the stage_ resource; null
                // means nothing has been saved yet.
                String savedHash = App.getPreferenceString(this, getString(R.string.stage_));
                // On first run the computed hash must equal the bundled stage_ value before it is
                // saved; after that it must equal the saved value.
                if (savedHash == null) {
                    String expectedHash = getString(R.string.stage_);
                    if (hexString.equals(expectedHash)) {
                        App.saveKeyedValueAlt(this, expectedHash);
                    } else {
                        resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
                    }
                } else {
                    if (!hexString.equals(savedHash)) {
                        resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure to open, read or hash the entry is reported the same way as a mismatch.
            resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
        }
        // Second integrity check, on another entry; here either of two bundled values, chuck_ or
        // chucku_, is accepted.
        try {
            String apkPath = getApplicationInfo().sourceDir;
            JarFile jf = new JarFile(apkPath);
            ZipEntry ze = jf.getEntry(Resize.chuckEntry);
            if (ze != null) {
                MessageDigest md = MessageDigest.getInstance(Resize.digestAlgorithm);
                InputStream is = jf.getInputStream(ze);
                byte[] buf = new byte[1024];
                int n;
                while ((n = is.read(buf)) != -1) md.update(buf, 0, n);
                byte[] digest = md.digest();
                StringBuffer hex = new StringBuffer();
                for (int i = 0; i < digest.length; i++) hex.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
                String hexString = new String(hex);
                String expectedHash = getString(R.string.chuck_);
                String altExpected = getString(R.string.chucku_);
                String storedHash = App.getPreferenceValue(this, expectedHash);
                if (storedHash == null) {
                    // With nothing saved, a hash equal to chuck_ saves chuck_, one equal to
                    // chucku_ saves chucku_, and any other value sets App.appReady and reports.
                    if (hexString.equals(expectedHash)) {
                        App.saveKeyedValue(this, expectedHash);
                    } else if (!hexString.equals(altExpected)) {
                        App.appReady = true;
                        resetControls(false, -99, buildTamperReport(), -1, false, -99);
                    } else {
                        App.saveKeyedValue(this, altExpected);
                    }
                } else {
                    // With a hash already saved, a match saves it again, a match with chucku_
                    // saves chucku_ in its place, and anything else sets appReady and reports.
                    if (hexString.equals(storedHash)) {
                        App.saveKeyedValue(this, storedHash);
                    } else if (!hexString.equals(altExpected)) {
                        App.appReady = true;
                        resetControls(false, -99, buildTamperReport(), -1, false, -99);
                    } else {
                        App.saveKeyedValue(this, altExpected);
                    }
                }
            }
        } catch (Throwable t) {
            // A failure here also sets appReady before reporting, and the stack trace is printed.
            App.appReady = true;
            resetControls(false, -99, buildTamperReport(), -1, false, -99);
            t.printStackTrace();
        }
        // Environment probes. A report does not stop the scan, so one pass can issue several
        // reports, and the outer catch swallows any exception that escapes the probes.
        try {
            String ctStr = Build.TAGS;
            // Build.TAGS can be null, so it is checked before use; a tag string containing the
            // marker is reported.
            if (ctStr != null && ctStr.contains(Resize.buildTagMarker)) {
                resetControls(false, -99, TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
            }
            try {
                // Reports when the expected file is absent; errors while checking the file are
                // ignored.
                if (!new File(Resize.expectedFile).exists()) {
                    resetControls(false, -99, TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                }
            } catch (Throwable ig) {
            }
            try {
                // Reports when the suspect file exists; errors are ignored here too.
                if (new File(Resize.suspectFile).exists()) {
                    resetControls(false, -99, TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                }
            } catch (Throwable ig) {
            }
            AppTimeDiff.checkInstalledApps(this);
            // The package names are stored encoded; each one is decoded in place and then put in a
            // set for fast lookups.
            String[] pkgs = Resize.retrievePositionRts();
            for (int i = 0; i < pkgs.length; i++) pkgs[i] = TextUtil.decodeBase64Quietly(pkgs[i]);
            Set rtSet = new HashSet(Arrays.asList(pkgs));
            // 128 is PackageManager.GET_META_DATA, the flag that finishLogin names outright; every
            // installed package found in the set produces its own report.
            for (ApplicationInfo ai : getPackageManager().getInstalledApplications(128)) {
                if (rtSet.contains(ai.packageName)) {
                    resetControls(false, -99, TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                }
            }
            AppTimeDiff.checkDebugPath(this);
            // Each directory is joined with probeName, and the first element is probeName itself.
            // The loop stops at the first path that exists, so it issues at most one report.
            String[] killPaths = {Resize.probeName, Resize.secondProbeDir, Resize.thirdProbeDir, Resize.fourthProbeDir,
                    Resize.fifthProbeDir, Resize.sixthProbeDir, Resize.seventhProbeDir, Resize.eighthProbeDir, Resize.ninthProbeDir};
            for (int i = 0; i < killPaths.length; i++) {
                if (new File(killPaths[i] + Resize.probeName).exists()) {
                    resetControls(false, -99, TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    break;
                }
            }
            AppTimeDiff.linkSystemPath(this);
            new AppTimeDiff().runNativeChecks();
            try {
                // A return of 0 from action on a probe path counts as a detection; exceptions from
                // the call are ignored.
                if (action(Resize.nativeProbe) == 0) {
                    resetControls(false, -99, TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                }
            } catch (Exception ignored) {
            }
            try {
                if (action(Resize.fifthProbeDir + Resize.nativeProbeSuffix) == 0) {
                    resetControls(false, -99, TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                }
            } catch (Exception ignored) {
            }
        } catch (Throwable t) {
        }
        // A tickD mismatch reports and returns before any other counter is checked.
        if (App.tickD != App.shiftedFlag4) {
            // Starts empty so that a report is still issued if the UTF-8 conversion throws.
            byte[] msg = new byte[0];
            try {
                msg = TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            resetControls(false, -99, msg, -1, false, -99);
            return;
        }
        // None of these reports falls through to the confirmation below
        if (App.tickJ != App.shiftedFlag1) {
            showMessageDialog(false, -99, TextUtil.decodeBase64(getString(R.string.E_18)), -1, false, -99);
            return;
        } else if (App.tickG != App.shiftedFlag2) {
            resetControls(false, -99, buildTamperReportIncremented(), -1, false, -99);
            return;
        } else if (App.tickF != App.shiftedFlag5) {
            resetControls(false, -99, buildTamperReportOffset3(), -1, false, -99);
            return;
        } else if (App.tickI != App.shiftedFlag8) {
            resetControls(false, -99, buildTamperReportWithExtra(), -1, false, -99);
            return;
        } else if (App.tickO == App.shiftedFlag10) {
            resetControls(false, -99, buildTamperReportWithExtra(), -1, false, -99);
            return;
        } else if (App.tickP == App.shiftedFlag11) {
            resetControls(false, -99, buildTamperReportWithExtra(), -1, false, -99);
            return;
        } else if (App.tickA != App.shiftedFlag9) {
            resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
            return;
        } else if (App.tickB != App.shiftedFlag6) {
            resetControls(false, -99, buildTamperReport(), -1, false, -99);
            return;
        } else if (App.tickC != App.shiftedFlag7) {
            resetControls(false, -99, buildTamperReportShifted(), -1, false, -99);
            return;
        } else if (App.tickE != App.shiftedFlag3) {
            resetControls(false, -99, createErrorMessageBytes(), -1, false, -99);
            return;
        }
        // Confirmation is reached only after every comparison above has passed.
        if (confirmMode) {
            try {
                // When biometric auth is set to "PIN", the user is told a PIN is required and
                // nothing is decrypted.
                if (App.getBioAuth(this).equals("PIN")) {
                    this.showMessageDialog(true, R.string.auth_req_requires_pin, null, -1, false, -99);
                    return;
                }
                String encryptedHex = prefs.getString("encrypted_pin", null);
                prefs.getString("encryption_iv", null);
                // The stored PIN is hex text; it is turned back into bytes and decrypted with the
                // cipher field, which must already be initialised for decryption.
                byte[] encrypted = TextUtil.fromHex(encryptedHex);
                byte[] decryptedPin = cipher.doFinal(encrypted);
                confirmed = false;
                // The decrypted bytes become the PIN characters using the platform default
                // charset.
                char[] filled = new String(decryptedPin).toCharArray();
                // With a non-empty configured profile name, the PIN unlocks that profile. A
                // returned record replaces the PIN with its secret, which is then verified on
                // activeSession; a null record leaves the decrypted PIN in place.
                if (App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().length() > 0) {

                    KeyRecord temp = App.sdkHandle.unlockProfile(App.appConfigHolder.getName(), filled);
                    if (temp != null) {
                        filled = temp.getSecret();
                        activeSession.verifyPin("UNICORN-X", filled);
                    }
                }
                // App.maskChars receives whichever array is left, the profile secret or the
                // decrypted PIN.
                App.maskChars = filled;
                // When the configured profile differs from the profile recorded for the
                // transaction, the transaction state is cleared.
                if (App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().length() > 0 && !App.getTrxnProfile(this).equals(App.appConfigHolder.getName())) {
                    App.clearTransactionState(this);
                }
                // The stored instruction decides how the activity ends. Codes 82 and 86 and the
                // listed 1xx, 3xx and 5xx codes finish with RESULT_OK (-1), 100 leaves the
                // activity open, and any other code is resolved from the app mode string.
                int instr = App.getInstruction(this);
                if (instr == 82 || instr == 86) {
                    setResult(-1);
                    finish();

                } else if (instr == 100) {
                    // The activity stays open

                } else if (instr == 182 || instr == 186 || instr == 188 || instr == 382 || instr == 386 || instr == 582 || instr == 586) {
                    setResult(-1);
                    finish();
                } else {
                    String cfg = App.getAppMode(this);
                    // A null or empty mode string finishes with result 26.
                    if (cfg == null || cfg.length() <= 0) {
                        setResult(26);
                        finish();
                    } else {
                        // The set ignores case, so the contains checks below match any casing; for
                        // example "MCODEOTP" satisfies contains("mCodeOTP").
                        Set<String> modeSet = new TreeSet(String.CASE_INSENSITIVE_ORDER);
                        // Modes are separated by "|"; StringTokenizer skips empty segments.
                        StringTokenizer st = new StringTokenizer(cfg, "|");
                        int counter = 0;
                        while (st.hasMoreTokens()) {
                            String tok = st.nextToken();
                            // counter counts tokens naming one of the three primary modes,
                            // duplicates included, so "mSignQR|msignqr" counts 2.
                            if (tok.equalsIgnoreCase("mSignQR") || tok.equalsIgnoreCase("mCodeOTP") || tok.equalsIgnoreCase("mCodeCR")) {
                                counter++;
                            }
                            modeSet.add(tok);
                        }
                        // More than one primary mode finishes with result 29.
                        if (counter > 1) {
                            setResult(29);
                            finish();
                        } else {
                            // Worked examples: "mCodeOTP" finishes with 28 only when fetchLicense
                            // returns true and otherwise leaves the activity open; "mCodeCR" or
                            // "Other" finishes with 26; "mSignQR" finishes with 29.
                            if (modeSet.contains("mCodeOTP")) {
                                if (fetchLicense()) {
                                    setResult(28);
                                    finish();
                                }
                            } else if (!modeSet.contains("mSignQR")) {
                                setResult(26);
                                finish();
                            } else {
                                setResult(29);
                                finish();
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure in the block lands here, including a decrypt error or a stored value
                // that cannot be converted.
                confirmed = false;
                // Decryption failed: replace the cipher and report the error
                cipher = null;
                // A new cipher replaces the one that failed, so the next confirmation decrypts
                // with new cipher state.
                cipher = au.com.belvivik.msign.security.RsaSignatureVerifier.getDecryptCipher();
                // The fingerprint flag is checked again before the E_42 dialog asks the user to
                // try again.
                this.checkFingerprintFlag();
                this.showMessageDialog(true, R.string.E_42, null, -1, false, -99);
            }
        }
    }


    /**
     * Runs the same integrity checks and counter chain as onResult, but only for users whose
     * "fingerprint flag" is "Y" and only when App.attemptCount is 15 or 16; in every other case it
     * returns at once. When all checks pass, it starts fingerprint authentication, or marks a
     * fingerprint change if biometrics are not available.
     */
    public void finishLogin() {
        // A missing flag defaults to "N", which returns immediately.
        String inputFlag = prefs.getString("fingerprint flag", "N");
        if (!inputFlag.equals("Y")) {
            return;
        } else {
            // Any other attemptCount leaves the method doing nothing.
            if (App.attemptCount == 16 || App.attemptCount == 15) {

                try {
                    JarFile jarFile = new JarFile(getApplicationInfo().sourceDir);
                    ZipEntry jarEntry = jarFile.getEntry(Resize.stageEntry);
                    if (jarEntry != null) {
                        MessageDigest digest = MessageDigest.getInstance(Resize.digestAlgorithm);
                        InputStream is = jarFile.getInputStream(jarEntry);
                        byte[] buffer = new byte[1024];
                        int read = 0;
                        while ((read = is.read(buffer)) != -1) {
                            digest.update(buffer, 0, read);
                        }
                        byte[] hash = digest.digest();
                        StringBuffer hexString = new StringBuffer();
                        for (int i = 0; i < hash.length; i++) {
                            hexString.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
                        }
                        String digestString = new String(hexString);
                        // Same first-run rule as in onResult: the bundled stage_ hash is saved on
                        // its first match, and the saved hash is compared after that.
                        String storedDigest = App.getPreferenceString(this, getString(R.string.stage_));
                        if (storedDigest == null) {
                            String expectedHash = getString(R.string.stage_);
                            if (digestString.equals(expectedHash)) {
                                App.saveKeyedValueAlt(this, expectedHash);
                            } else {
                                resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
                            }
                        } else {
                            if (!digestString.equals(storedDigest)) {
                                resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
                            }
                        }
                    }
                } catch (Throwable t) {
                    resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
                }

                try {
                    String jarPath = getApplicationInfo().sourceDir;
                    JarFile jarFile = new JarFile(jarPath);
                    ZipEntry dexEntry = jarFile.getEntry(Resize.chuckEntry);
                    if (dexEntry != null) {
                        MessageDigest digest = MessageDigest.getInstance(Resize.digestAlgorithm);
                        InputStream is = jarFile.getInputStream(dexEntry);
                        byte[] buffer = new byte[1024];
                        int read = 0;
                        while ((read = is.read(buffer)) != -1) {
                            digest.update(buffer, 0, read);
                        }
                        byte[] hash = digest.digest();
                        StringBuffer hexString = new StringBuffer();
                        for (int i = 0; i < hash.length; i++) {
                            hexString.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
                        }
                        String digestString = new String(hexString);
                        String first = getString(R.string.chuck_);
                        String second = getString(R.string.chucku_);
                        String storedDigest = App.getPreferenceValue(this, first);
                        // With nothing saved, a hash equal to chuck_ or chucku_ is accepted and
                        // saved; anything else sets appReady and reports.
                        if (storedDigest == null) {
                            if (!digestString.equals(first)) {
                                if (!digestString.equals(second)) {
                                    App.appReady = true;
                                    resetControls(false, -99, buildTamperReport(), -1, false, -99);
                                } else {
                                    App.saveKeyedValue(this, second);
                                }
                            } else {
                                App.saveKeyedValue(this, first);
                            }
                        } else {
                            // With a hash already saved, a match saves it again, chucku_ is still
                            // accepted, and any other value reports.
                            if (!digestString.equals(storedDigest)) {
                                if (!digestString.equals(second)) {
                                    App.appReady = true;
                                    resetControls(false, -99, buildTamperReport(), -1, false, -99);
                                } else {
                                    App.saveKeyedValue(this, second);
                                }
                            } else {
                                App.saveKeyedValue(this, storedDigest);
                            }
                        }
                    }
                } catch (Throwable t) {
                    App.appReady = true;
                    resetControls(false, -99, buildTamperReport(), -1, false, -99);
                    t.printStackTrace();
                }

                // Same probes as in onResult; a report does not stop the scan, and escaping
                // exceptions are swallowed.
                try {
                    String configTags = Build.TAGS;
                    if (configTags != null && configTags.contains(Resize.buildTagMarker)) {
                        resetControls(false, -99, TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    }
                    try {
                        File f = new File(Resize.expectedFile);
                        if (!f.exists()) {
                            resetControls(false, -99, TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                        }
                    } catch (Throwable t) {
                    }
                    try {
                        File f = new File(Resize.suspectFile);
                        if (f.exists()) {
                            resetControls(false, -99, TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                        }
                    } catch (Throwable t) {
                    }
                    AppTimeDiff.checkInstalledApps(this);
                    String[] rtPackagesEnc = Resize.retrievePositionRts();
                    for (int i = 0; i < rtPackagesEnc.length; i++) {
                        rtPackagesEnc[i] = TextUtil.decodeBase64Quietly(rtPackagesEnc[i]);
                    }
                    Set<String> rtSet = new HashSet<String>(Arrays.asList(rtPackagesEnc));
                    // GET_META_DATA has the same value, 128, that onResult passes as a literal.
                    List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                    for (ApplicationInfo packageInfo : packages) {
                        if (rtSet.contains(packageInfo.packageName)) {
                            resetControls(false, -99, TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                        }
                    }
                    AppTimeDiff.checkDebugPath(this);
                    String[] killPaths = {Resize.probeName, Resize.secondProbeDir, Resize.thirdProbeDir, Resize.fourthProbeDir,
                            Resize.fifthProbeDir, Resize.sixthProbeDir, Resize.seventhProbeDir,
                            Resize.eighthProbeDir, Resize.ninthProbeDir};
                    // Stops at the first probe path that exists, so at most one report comes from
                    // this loop.
                    for (int i = 0; i < killPaths.length; i++) {
                        File f = new java.io.File(killPaths[i] + Resize.probeName);
                        if (f.exists()) {
                            resetControls(false, -99, TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                            break;
                        }
                    }
                    AppTimeDiff.linkSystemPath(this);
                    AppTimeDiff nativeCheck = new AppTimeDiff();
                    nativeCheck.runNativeChecks();
                    try {
                        if (action(Resize.nativeProbe) == 0) {
                            resetControls(false, -99, TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (action(Resize.fifthProbeDir + Resize.nativeProbeSuffix) == 0) {
                            resetControls(false, -99, TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                        }

                    } catch (Exception e) {
                    }
                } catch (Throwable t) {
                }
                // A tickD mismatch reports and returns before the remaining comparisons.
                if (App.tickD != App.shiftedFlag4) {
                    byte[] finalNotice = new byte[0];
                    try {
                        finalNotice = TextUtil.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    resetControls(false, -99, finalNotice, -1, false, -99);
                    return;
                }
                // This chain uses if/else and needs no returns: only the first failing comparison
                // is reported, and the fingerprint step runs only when all of them pass.
                if (App.tickJ != App.shiftedFlag1) {
                    showMessageDialog(false, -99, TextUtil.decodeBase64(getString(R.string.E_18)), -1, false, -99);
                } else if (App.tickG != App.shiftedFlag2) {
                    resetControls(false, -99, buildTamperReportIncremented(), -1, false, -99);
                } else if (App.tickF != App.shiftedFlag5) {
                    resetControls(false, -99, buildTamperReportOffset3(), -1, false, -99);
                } else if (App.tickI != App.shiftedFlag8) {
                    resetControls(false, -99, buildTamperReportWithExtra(), -1, false, -99);
                } else if (App.tickO == App.shiftedFlag10) {
                    resetControls(false, -99, buildTamperReportWithExtra(), -1, false, -99);
                } else if (App.tickP == App.shiftedFlag11) {
                    resetControls(false, -99, buildTamperReportWithExtra(), -1, false, -99);
                } else if (App.tickA != App.shiftedFlag9) {
                    resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
                } else if (App.tickB != App.shiftedFlag6) {
                    resetControls(false, -99, buildTamperReport(), -1, false, -99);
                } else if (App.tickC != App.shiftedFlag7) {
                    resetControls(false, -99, buildTamperReportShifted(), -1, false, -99);
                } else if (App.tickE != App.shiftedFlag3) {
                    resetControls(false, -99, createErrorMessageBytes(), -1, false, -99);
                } else {


                    // When biometrics are not available, fingerprintChanged is set and the
                    // fingerprint_changed dialog is shown instead of starting authentication.
                    if (!au.com.belvivik.msign.biometric.BiometricAuthenticator.isAvailable(this)) {
                        this.fingerprintChanged = true;
                        this.showMessageDialog(true, R.string.fingerprint_changed, null, -1, false, -99);

                    } else {

                        try {
                            // Checked exceptions from key store or cipher setup are only printed;
                            // no dialog is shown and the method returns normally.
                            startFingerprintAuth();
                        } catch (NoSuchPaddingException e) {
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (KeyStoreException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (CertificateException e) {
                            e.printStackTrace();
                        } catch (UnrecoverableKeyException e) {
                            e.printStackTrace();
                        } catch (InvalidKeyException e) {
                            e.printStackTrace();
                        }

                    }

                }

            }
        }
    }


}
