/*
 * Handles the button actions of this signing activity. The PIN button first hashes two entries of
 * the installed package and runs device-environment checks, then compares a series of App state
 * flags with their expected values. Only after those checks does it verify the entered PIN, either
 * against the profile store or the key store. On success it returns a result code chosen from the
 * launch mode and the enabled features; on failure it picks a message from the remaining attempt
 * count. The other handlers set a fixed result code and finish.
 */
package au.com.belvivik.msign;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.belvivik.msign.dialogs.DialogHelper;
import au.com.belvivik.msign.events.EventCallback;
import au.com.belvivik.msign.security.PinSettings;
import au.com.belvivik.msign.security.TextUtil;
import au.com.belvivik.msign.ui.PinPadCompoundView;
import au.com.belvivik.msign.ui.Resize;

import app.crypto.KeyRecord;
import app.crypto2.SdkResult;
import app.crypto2.SecureKeyStore;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class MSign extends AppCompatActivity implements DialogHelper.Listener, EventCallback {
    /**
     * These static fields are shared by every instance of the activity. onClickPin reads the PIN
     * from pinEditText when the pin pad is disabled and from pinPad when it is enabled.
     */
    static EditText pinEditText;
    static PinPadCompoundView pinPad;
    /**
     * Set true while PIN attempts remain (1 to 4) and false once none are left.
     */
    static boolean retryAllowed;
    /**
     * Cancelled and cleared only by onClickOKOnOTP.
     */
    static CountDownTimer otpTimer;
    SecureKeyStore keyStore = null;
    AlertDialog alertDialog = null;
    AlertDialog confirmDialog = null;
    TextView titleText = null;
    TextView messageText = null;
    EditText firstInput = null;
    EditText secondInput = null;
    EditText thirdInput = null;
    ImageView iconView = null;
    TextView statusText = null;
    TextView detailText = null;
    boolean dialogShown = false;
    String pendingValue = "";
    /**
     * Set when the pin pad is enabled and the stored auth method is BIOMETRIC; onClickPin then
     * stops before reading the PIN.
     */
    boolean biometricRequired = false;

    public void onClickOKOnOTP(View view) {
        // -1 is the value of Activity.RESULT_OK.
        setResult(-1);
        CountDownTimer timer = otpTimer;
        if (timer != null) {
            timer.cancel();
            // The static reference is cleared after cancelling, so a later call sees no timer and
            // skips the cancel.
            otpTimer = null;
        }
        finish();
    }

    public void onClickOKOnSignComplete(View view) {
        setResult(-1);
        finish();
    }

    public void onClickOKOnSignature(View view) {
        setResult(-1);
        finish();
    }

    public void onClickPin(View view) {
        // Counts how many of mSignQR, mCodeOTP and mCodeCR are enabled. A count above one selects
        // result 29 regardless of which features they are.
        int authFeatureCount = 0;
        // Verify the digest of the first packaged entry against the stored or expected value
        try {
            // sourceDir is the path of the installed package file. If the entry named by
            // Resize.firstCheckedEntry is absent, the whole check is skipped.
            JarFile file = new JarFile(getApplicationInfo().sourceDir);
            ZipEntry entry = file.getEntry(Resize.firstCheckedEntry);
            if (entry != null) {
                MessageDigest digest = MessageDigest.getInstance(Resize.digestAlgorithm);
                InputStream inputStream = file.getInputStream(entry);
                // Reads the entry in 1024-byte chunks until read returns -1, feeding only the
                // bytes actually read into the digest.
                byte[] chunk = new byte[1024];
                while (true) {
                    int read = inputStream.read(chunk);
                    if (read == -1) {
                        break;
                    }
                    digest.update(chunk, 0, read);
                }
                byte[] hash = digest.digest();
                StringBuffer buffer = new StringBuffer();
                for (int index = 0; index < hash.length; index++) {
                    // Adding 256 forces three hex digits and substring(1) drops the leading 1, so
                    // each byte gives exactly two lower-case digits. For example, byte 0x0a gives
                    // 266, then "10a", then "0a".
                    buffer.append(Integer.toString((hash[index] & 0xff) + 256, 16).substring(1));
                }
                String actualHash = buffer.toString();
                // When nothing is stored yet, the hash is saved only if it equals the stage_
                // resource. On later runs it must equal the stored value.
                String storedHash = App.getFirstEntryHash(this, getString(R.string.stage_));
                if (storedHash == null) {
                    String string = getString(R.string.stage_);
                    if (actualHash.equals(string)) {
                        App.saveFirstEntryHash(this, string);
                    } else {
                        // These calls show an error but do not return, so the remaining checks
                        // still run.
                        showErrorBytes(false, -99, firstEntryErrorMessage(), -1, false, -99);
                    }
                } else if (!actualHash.equals(storedHash)) {
                    showErrorBytes(false, -99, firstEntryErrorMessage(), -1, false, -99);
                }
            }
        } catch (Throwable error) {
            // Any exception, such as an unreadable package or an unknown digest algorithm, is
            // reported the same way as a mismatch.
            showErrorBytes(false, -99, firstEntryErrorMessage(), -1, false, -99);
        }
        // Verify the digest of the second packaged entry, accepting either known value
        try {
            String sourceDir = getApplicationInfo().sourceDir;
            JarFile file = new JarFile(sourceDir);
            ZipEntry entry = file.getEntry(Resize.secondCheckedEntry);
            if (entry != null) {
                MessageDigest digest = MessageDigest.getInstance(Resize.digestAlgorithm);
                InputStream inputStream = file.getInputStream(entry);
                byte[] chunk = new byte[1024];
                while (true) {
                    int read = inputStream.read(chunk);
                    if (read == -1) {
                        break;
                    }
                    digest.update(chunk, 0, read);
                }
                byte[] hash = digest.digest();
                StringBuffer buffer = new StringBuffer();
                for (int index = 0; index < hash.length; index++) {
                    buffer.append(Integer.toString((hash[index] & 0xff) + 256, 16).substring(1));
                }
                String actualHash = buffer.toString();
                // This check accepts either the chuck_ or the chucku_ resource value. Whichever
                // one matches is saved; a hash matching neither sets App.integrityFailed.
                String string = getString(R.string.chuck_);
                String alternateHash = getString(R.string.chucku_);
                String storedHash = App.getSecondEntryHash(this, string);
                if (storedHash == null) {
                    String expectedHash = getString(R.string.chuck_);
                    if (actualHash.equals(expectedHash)) {
                        App.saveSecondEntryHash(this, expectedHash);
                    } else if (!actualHash.equals(alternateHash)) {
                        App.integrityFailed = true;
                        showErrorBytes(false, -99, secondEntryErrorMessage(), -1, false, -99);
                    } else {
                        App.saveSecondEntryHash(this, alternateHash);
                    }
                } else if (actualHash.equals(storedHash)) {
                    // A match with the stored value re-saves that same value.
                    App.saveSecondEntryHash(this, storedHash);
                } else if (!actualHash.equals(alternateHash)) {
                    App.integrityFailed = true;
                    showErrorBytes(false, -99, secondEntryErrorMessage(), -1, false, -99);
                } else {
                    App.saveSecondEntryHash(this, alternateHash);
                }
            }
        } catch (Throwable error) {
            App.integrityFailed = true;
            showErrorBytes(false, -99, secondEntryErrorMessage(), -1, false, -99);
            error.printStackTrace();
        }
        Throwable lastError;
        // Device environment checks: build tags, files, installed packages and a native probe
        try {
            String buildTags = Build.TAGS;
            // Build.TAGS can be null, so it is checked before the contains call.
            if (buildTags != null && buildTags.contains(Resize.buildTagMarker)) {
                showErrorBytes(false, -99, TextUtil.decode(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
            }
            try {
                // Each file probe has its own try block, so an access error on one path skips only
                // that probe. Resize.requiredPath must exist and Resize.forbiddenPath must not.
                if (!new File(Resize.requiredPath).exists()) {
                    showErrorBytes(false, -99, TextUtil.decode(getString(R.string.E_49)).getBytes("UTF-8"), -1, false,
                            -99);
                }
            } catch (Throwable ignored) {}
            try {
                if (new File(Resize.forbiddenPath).exists()) {
                    showErrorBytes(false, -99, TextUtil.decode(getString(R.string.E_49)).getBytes("UTF-8"), -1, false,
                            -99);
                }
            } catch (Throwable ignored) {}
            // The three AppTimeDiff marks bracket the package scan and the file-probe loop.
            // evaluate runs only after the third mark.
            AppTimeDiff.markFirstStage(this);
            // The names are decoded in place and put into a HashSet for constant-time lookups. 128
            // is PackageManager.GET_META_DATA. showErrorBytes is called once for each installed
            // package that matches.
            String[] packageNames = Resize.retrievePositionRts();
            for (int index = 0; index < packageNames.length; index++) {
                packageNames[index] = TextUtil.decodeName(packageNames[index]);
            }
            Set<String> packageSet = new HashSet<>(Arrays.asList(packageNames));
            for (ApplicationInfo info : getPackageManager().getInstalledApplications(128)) {
                if (packageSet.contains(info.packageName)) {
                    showErrorBytes(false, -99, TextUtil.decode(getString(R.string.E_49)).getBytes("UTF-8"), -1, false,
                            -99);
                }
            }
            AppTimeDiff.markSecondStage(this);
            String[] probeDirs = {Resize.probeFileName, Resize.secondProbeDir, Resize.thirdProbeDir,
                    Resize.fourthProbeDir, Resize.fifthProbeDir, Resize.sixthProbeDir, Resize.seventhProbeDir,
                    Resize.eighthProbeDir, Resize.ninthProbeDir};
            // The bound 9 must match the length of probeDirs. The break stops at the first
            // existing file, so this loop reports at most one error.
            for (int index = 0; index < 9; index++) {
                String probeDir = probeDirs[index];
                if (new File(probeDir + Resize.probeFileName).exists()) {
                    showErrorBytes(false, -99, TextUtil.decode(getString(R.string.E_49)).getBytes("UTF-8"), -1, false,
                            -99);
                    break;
                }
            }
            AppTimeDiff.markThirdStage(this);
            new AppTimeDiff().evaluate();
            try {
                // A return value of 0 from action counts as a detection. Exceptions from the first
                // probe are ignored.
                if (action(Resize.nativeProbeTarget) == 0) {
                    showErrorBytes(false, -99, TextUtil.decode(getString(R.string.E_49)).getBytes("UTF-8"), -1, false,
                            -99);
                }
            } catch (Exception ignored) {}
            try {
                if (action(Resize.fifthProbeDir + Resize.nativeProbeSuffix) == 0) {
                    showErrorBytes(false, -99, TextUtil.decode(getString(R.string.E_49)).getBytes("UTF-8"), -1, false,
                            -99);
                }
            } catch (Exception error) {
                lastError = error;
            }
        } catch (Throwable error) {
            lastError = error;
        }
        // The first flag that differs from its expected value shows its message and returns, so
        // PIN verification never runs. This order decides which message appears when several flags
        // are off.
        if (App.rootState != App.rootStateExpected) {
            byte[] message = new byte[0];
            try {
                message = TextUtil.decode(getString(R.string.E_49)).getBytes("UTF-8");
            } catch (UnsupportedEncodingException error) {
                error.printStackTrace();
            }
            showErrorBytes(false, -99, message, -1, false, -99);
            return;
        }
        if (App.configState != App.configStateExpected) {
            // Unlike the other checks, this one passes a decoded String to showError instead of
            // UTF-8 bytes.
            showError(false, -99, TextUtil.decode(getString(R.string.E_18)), -1, false, -99);
            return;
        }
        if (App.integrityState != App.integrityStateExpected) {
            showErrorBytes(false, -99, integrityErrorMessage(), -1, false, -99);
            return;
        }
        if (App.installState != App.installStateExpected) {
            showErrorBytes(false, -99, installErrorMessage(), -1, false, -99);
            return;
        }
        if (App.hookState != App.hookStateExpected) {
            showErrorBytes(false, -99, hookErrorMessage(), -1, false, -99);
            return;
        }
        if (App.hookProbe == App.hookProbeTripped) {
            showErrorBytes(false, -99, hookErrorMessage(), -1, false, -99);
            return;
        }
        if (App.hookTrace == App.hookTraceTripped) {
            showErrorBytes(false, -99, hookErrorMessage(), -1, false, -99);
            return;
        }
        if (App.firstEntryState != App.firstEntryStateExpected) {
            showErrorBytes(false, -99, firstEntryErrorMessage(), -1, false, -99);
            return;
        }
        if (App.secondEntryState != App.secondEntryStateExpected) {
            showErrorBytes(false, -99, secondEntryErrorMessage(), -1, false, -99);
            return;
        }
        if (App.environmentState != App.environmentStateExpected) {
            showErrorBytes(false, -99, environmentErrorMessage(), -1, false, -99);
            return;
        }
        if (App.timingState != App.timingStateExpected) {
            showErrorBytes(false, -99, timingErrorMessage(), -1, false, -99);
            return;
        }
        if (PinSettings.pinPadEnabled && App.getAuthMethod(this).equals("BIOMETRIC")) {
            biometricRequired = true;
            showError(true, R.string.auth_req_requires_bio, null, -1, false, -99);
            return;
        }
        char[] pinChars;
        if (!PinSettings.pinPadEnabled) {
            // "input_method" is the input method service name. Soft input mode 3 is
            // SOFT_INPUT_STATE_ALWAYS_HIDDEN, which keeps the keyboard hidden after the PIN is
            // read.
            InputMethodManager inputManager = (InputMethodManager) getSystemService("input_method");
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                getWindow().setSoftInputMode(3);
            }
            pinChars = pinEditText.getText().toString().toCharArray();
        } else {
            pinChars = pinPad.getPinValue();
        }
        // Pad the PIN with '0' characters
        char[] padding = new char[122];
        // 122 zeros are appended, so only a 6-character PIN gives exactly 128 characters. A
        // 4-digit PIN gives 126 characters and triggers E_28, yet verification still proceeds
        // afterwards.
        Arrays.fill(padding, '0');
        char[] paddedPin = new StringBuilder(128).append(pinChars).append(padding).toString().toCharArray();
        if (paddedPin == null || paddedPin.length < 128) {
            showError(true, R.string.E_28, null, -1, false, -99);
        }
        // first holds whether the PIN was accepted and second holds the remaining attempts. The
        // default (true, 5) stands when the key store unlock succeeds.
        Pair pair = new Pair<>(Boolean.TRUE, 5);
        String[] profileNames = App.profileStore.getProfileNames();
        if (profileNames != null && profileNames.length > 0) {
            pair = App.profileStore.verifyPin(paddedPin);
            KeyRecord currentProfile = App.currentProfile;
            if (currentProfile != null && currentProfile.getProfileId() != null
                    && App.currentProfile.getProfileId().length() > 0) {
                // When the current profile unlocks, paddedPin is replaced by that profile's
                // secret, so App.pin later holds the secret rather than the typed characters.
                KeyRecord unlocked = App.profileStore.unlockProfile(App.currentProfile.getProfileId(), paddedPin);
                if (unlocked != null) {
                    paddedPin = unlocked.getSecret();
                }
            }
        } else {
            SdkResult result = keyStore.unlock("UNICORN-X", paddedPin);
            // A null result or any non-zero status counts as a wrong PIN. The key store is then
            // asked how many attempts remain for the same alias.
            if (result == null || result.status != 0) {
                pair = new Pair<>(Boolean.FALSE, keyStore.getRemainingAttempts("UNICORN-X"));
            }
        }
        if ((Boolean) pair.first) {
            App.pin = paddedPin;
            setProgressVisible(false);
            KeyRecord currentProfile = App.currentProfile;
            // The active profile is updated only when the current profile has a non-empty id that
            // differs from the stored active id.
            if (currentProfile != null && currentProfile.getProfileId() != null
                    && App.currentProfile.getProfileId().length() > 0
                    && !App.getActiveProfileId(this).equals(App.currentProfile.getProfileId())) {
                App.updateActiveProfile(this);
            }
            int launchMode = App.getLaunchMode(this);
            int resultCode;
            // Modes 82 and 86, and the 1xx, 3xx and 5xx modes listed, return -1. Mode 100 returns
            // without setting a result or finishing. Any other mode chooses its result from the
            // enabled features.
            if (launchMode != 82 && launchMode != 86) {
                if (launchMode == 100) {
                    return;
                }
                if (launchMode != 182 && launchMode != 186 && launchMode != 188 && launchMode != 382
                        && launchMode != 386 && launchMode != 582 && launchMode != 586) {
                    String features = App.getEnabledFeatures(this);
                    resultCode = 26;
                    if (features != null && features.length() > 0) {
                        // The TreeSet uses case-insensitive ordering, so contains("mCodeOTP") also
                        // matches "mcodeotp". Features are split on "|".
                        Set<String> featureSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                        StringTokenizer tokenizer = new StringTokenizer(features, "|");
                        while (tokenizer.hasMoreTokens()) {
                            String feature = tokenizer.nextToken();
                            if (feature.equalsIgnoreCase("mSignQR") || feature.equalsIgnoreCase("mCodeOTP")
                                    || feature.equalsIgnoreCase("mCodeCR")) {
                                authFeatureCount++;
                            }
                            featureSet.add(feature);
                        }
                        int featureResult = 29;
                        // Examples: "mSignQR|mCodeOTP" counts 2 and gives 29. "mCodeOTP" alone
                        // gives 28 once checkOtpReady passes. "mSignQR" alone gives 29. A list
                        // with none of the three gives 26.
                        if (authFeatureCount <= 1) {
                            if (featureSet.contains("mCodeOTP")) {
                                // If the OTP is not ready, the method returns without setting a
                                // result or finishing, and the activity stays open.
                                if (!checkOtpReady()) {
                                    return;
                                }
                                featureResult = 28;
                                setResult(featureResult);
                            } else if (!featureSet.contains("mSignQR")) {
                                setResult(resultCode);
                            } else {
                                setResult(featureResult);
                            }
                        } else {
                            setResult(featureResult);
                        }
                    } else {
                        // A null or empty feature list falls back to 26, the same code used by
                        // onClickScanFigaroQRCode.
                        setResult(resultCode);
                    }
                } else {
                    resultCode = -1;
                    setResult(resultCode);
                }
            } else {
                resultCode = -1;
                setResult(resultCode);
            }
            finish();
        } else {
            int remaining = (Integer) pair.second;
            int messageId;
            // Counts 4 down to 1 allow a retry and each shows its own message.
            if (remaining == 4) {
                setProgressVisible(false);
                retryAllowed = true;
                messageId = R.string.E_44_1;
            } else if (remaining == 3) {
                setProgressVisible(false);
                retryAllowed = true;
                messageId = R.string.E_44_2;
            } else if (remaining == 2) {
                setProgressVisible(false);
                retryAllowed = true;
                messageId = R.string.E_44_3;
            } else if (remaining == 1) {
                setProgressVisible(false);
                retryAllowed = true;
                messageId = R.string.E_45;
            } else {
                // A count above 4 returns silently, without showing a message or changing the
                // progress indicator.
                if (remaining > 0) {
                    return;
                }
                // No attempts left: lock the PIN
                retryAllowed = false;
                App.pinLocked = true;
                setProgressVisible(false);
                // Biometric unlock is turned off and its prompted flag is cleared whenever the PIN
                // becomes locked.
                if (App.isBiometricEnabled(this)) {
                    App.setBiometricEnabled(this, false);
                    App.setBiometricPrompted(this, false);
                }
                messageId = R.string.E_46;
            }
            showError(true, messageId, null, -1, false, -99);
        }
    }

    public void onClickPrivacyPolicy(View view) {
        // Returns 31 to the caller and closes the activity.
        setResult(31);
        finish();
    }

    public void onClickProfileChange(View view) {
        String[] profileNames = App.profileStore.getProfileNames();
        // The chooser opens only when the profile store returns a non-null array, even one that is
        // empty.
        if (profileNames != null) {
            showProfileChooser(profileNames);
        }
    }

    public void onClickScanFigaroQRCode(View view) {
        // Returns 26, the same code onClickPin uses when no listed feature applies.
        setResult(26);
        finish();
    }
}
