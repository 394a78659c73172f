package au.com.belvivik.msign;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import au.com.belvivik.msign.biometric.BiometricAuthenticator;
import au.com.belvivik.msign.i.DisplayConfig;
import au.com.belvivik.msign.network.EnvironmentChecker;
import au.com.belvivik.msign.integrity.SignatureChecker;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.security.AppIntegrityChecker;
import au.com.belvivik.msign.security.CryptoUtils;
import au.com.belvivik.msign.security.DeviceIdentifier;
import au.com.belvivik.msign.security.InstalledAppChecker;
import au.com.belvivik.msign.security.RsaSignatureVerifier;
import au.com.belvivik.msign.security.SignatureVerifier;
import au.com.belvivik.msign.security.TextUtil;
import au.com.belvivik.msign.ui.KeyPadCompoundView;
import au.com.belvivik.msign.ui.PackageChecker;
import au.com.belvivik.msign.ui.PinPadCompoundView;
import au.com.belvivik.msign.ui.Resize;
import au.com.belvivik.msign.ui.RuntimeChecker;

import app.crypto.KeyRecord;
import app.crypto2.SecureKeyStore;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;

/**
 * Activity to handle the registration flow.
 */
public class Registration extends AppCompatActivity {

    static boolean pinLocked= false;
    static EditText firstPinField;
    static EditText confirmEditText;

    static char[] pinChars;

    private Cipher Ecipher =RsaSignatureVerifier.getEncryptCipher();
    SharedPreferences prefs = null;

    static boolean codeSubmitted = false;
    static KeyPadCompoundView keyPad = null;
    static PinPadCompoundView pinPad = null;
    static PinPadCompoundView confirmPinPad = null;
    static PinPadCompoundView confirmPinPad2 = null;
    static EditText codeInput = null;
    static EditText activationCodeField = null;
    static String enteredCode = null;
    ErrorDialogFragment dialogFragment = null;
    AlertDialog errorDialog = null;
    AlertDialog secondaryDialog=null;
    ProgressDialog progressDialog = null;
    static boolean accountFlag = false;
    DialogView overlayView = null;

    static boolean fetchInProgress = false;

    boolean codeErrorShown=false;

    boolean busy=false;

    BroadcastReceiver bootReceiver;

    /**
     * The checks run in a fixed order and the first failure ends the method. Almost every failure
     * sets App.appReady and reports through onPayloadReceived with -99 codes, so later checks
     * never run. onResume only enables the tickD comparison. Only when every check passes does the
     * flow reach the notification permission and confirm dialog steps.
     */
    public void verifyEnvironment(boolean onResume) {
        AppIntegrityChecker.verifyApkChecksum(getApplicationContext());

        SignatureChecker.checkSignature(getApplicationContext());

        SignatureVerifier.verifyAppSignature(getApplicationContext());

        InstallerChecker.verifyInstaller(getApplicationContext());

        AppTimeDiff.runChecks(getApplicationContext());

        EnvironmentChecker.checkEnvironment(getApplicationContext());

        RuntimeChecker.initDebugState(getApplicationContext());
        DisplayConfig.loadSettings(getApplicationContext());

        PackageChecker.checkAllowedPackage(getApplicationContext());
        InstalledAppChecker.checkInstalledApps(getApplicationContext());

        RuntimeChecker.hasSuspiciousMapping();

        new DeviceIdentifier(getApplicationContext()).storeDeviceIdIfMissing();


        // This digests the archive entry Resize.INTEGRITY_ENTRY inside the installed APK. If that
        // entry is absent, the whole comparison is skipped rather than failed.
        try{
            JarFile jf = new
                    JarFile(getApplicationInfo().sourceDir);
            ZipEntry ze = jf.getEntry(Resize.INTEGRITY_ENTRY);
            byte[] buffer = new byte[1024];
            int nRead = 0;
            if(ze!=null){
                MessageDigest md = MessageDigest.getInstance(Resize.DIGEST_ALGORITHM);
                InputStream is = jf.getInputStream(ze);
                while((nRead = is.read(buffer)) != -1){
                    md.update(buffer, 0, nRead);
                }
                String CRC = "";
                byte[] digest = md.digest();
                // Hex-encode the digest, two lowercase digits per byte
                StringBuffer hash2 = new StringBuffer();
                for (int i = 0; i < digest.length; ++i) {
                    // Adding 256 forces a three-digit hex string, and substring(1) keeps the last
                    // two digits. 0x0A gives 266, "10a", "0a"; 0xFF gives 511, "1ff", "ff".
                    int c = (digest[i] & 0xFF) + 256;
                    String str = Integer.toString(c, 16);
                    hash2.append(str.substring(1));
                }
                CRC = hash2.toString();
                // This process kill is reached only when the integrity entry exists in the
                // archive, because it sits inside that branch.
                if(App.tickH !=App.shiftedFlag2){
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }

                // On first run nothing is stored under the stage_ key. The digest is then compared
                // with the resource string itself and, on a match, passed to saveKeyedValueAlt.
                // Later runs compare against the stored value instead.
                String salt = App.getPreferenceString(this, getString(R.string.stage_));
                if(salt==null){
                    salt = getString(R.string.stage_);
                    if(!CRC.equals(salt)){
                        App.appReady = true;
                        onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
                        return;
                    }else{
                        App.saveKeyedValueAlt(this, salt);
                    }
                }else{
                    if(!CRC.equals(salt)){
                        App.appReady = true;
                        onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
                        return;
                    }
                }
            }
        }catch(Throwable t){
            App.appReady = true;
            onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
            return;
        }


        // This comparison applies only when called with onResume true.
        if (onResume && App.tickD !=App.shiftedFlag4) {
            App.deviceCompromised = true;
            App.appReady = true;
            byte[] msg = new byte[0];
            try {
                msg = CryptoUtils.decodeBase64(getString(R.string. E_49)).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            onPayloadReceived(false, -99, msg, -1, false, -99);
            return;
        }

        if(App.tickJ !=App.shiftedFlag1){
            App.appReady = true;
            showMessageDialog(false, -99, CryptoUtils.decodeBase64(getString(R.string. E_18)),  -1, false, -99);
            return;
        }

        if(App.tickG !=App.shiftedFlag2){
            App.appReady = true;
            onPayloadReceived(false, -99, buildLocalizedNotice(), -1, false, -99);
            return;
        }

        if(App.tickO ==App.shiftedFlag10){
            App.appReady = true;
            onPayloadReceived(false, -99, buildMessageWithCodeA(), -1, false, -99);
            return;
        }

        // Unlike every other failing check in this method, this branch leaves App.appReady
        // unchanged before reporting.
        if(App.tickP ==App.shiftedFlag11){
            onPayloadReceived(false, -99, buildMessageWithCodeA(), -1, false, -99);
            return;
        }

        if(App.tickF != App.shiftedFlag5){
            App.appReady = true;
            onPayloadReceived(false, -99, buildTamperMessage(), -1, false, -99);
            return;
        }

        if(App.tickA !=App.shiftedFlag9){
            App.appReady = true;
            onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
            return;
        }

        // This repeats the same digest comparison after the flag checks, this time without the
        // tickH kill.
        try{
            JarFile jf = new
                    JarFile(getApplicationInfo().sourceDir);
            ZipEntry ze = jf.getEntry(Resize.INTEGRITY_ENTRY);
            byte[] buffer = new byte[1024];
            int nRead = 0;
            if(ze!=null){
                MessageDigest md = MessageDigest.getInstance(Resize.DIGEST_ALGORITHM);
                InputStream is = jf.getInputStream(ze);
                while((nRead = is.read(buffer)) != -1){
                    md.update(buffer, 0, nRead);
                }
                String CRC = "";
                byte[] digest = md.digest();
                StringBuffer hash2 = new StringBuffer();
                for (int i = 0; i < digest.length; ++i) {
                    int c = (digest[i] & 0xFF) + 256;
                    String str = Integer.toString(c, 16);
                    hash2.append(str.substring(1));
                }
                CRC = hash2.toString();

                String salt = App.getPreferenceString(this, getString(R.string.stage_));
                if(salt==null){
                    salt = getString(R.string.stage_);
                    if(!CRC.equals(salt)){
                        App.appReady = true;
                        onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
                        return;
                    }else{
                        App.saveKeyedValueAlt(this, salt);
                    }
                }else{
                    if(!CRC.equals(salt)){
                        App.appReady = true;
                        onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
                        return;
                    }
                }
            }
        }catch(Throwable t){
            App.appReady = true;
            onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
            return;
        }


        // This entry accepts two values, the chuck_ and chucku_ resources. With nothing stored
        // yet, either value is accepted and saved via saveKeyedValue. With a stored value, the
        // digest must equal it or chucku_. Any other digest, or any exception, reports the shifted
        // notice.
        try {
            String a = getApplicationInfo().sourceDir;
            JarFile jf = new
                    JarFile(a);
            java.util.zip.ZipEntry ze = jf.getEntry(Resize.SECONDARY_ENTRY);
            byte[] buffer = new byte[1024];
            int nRead = 0;
            if (ze != null) {

                MessageDigest md = MessageDigest.getInstance(Resize.DIGEST_ALGORITHM);
                InputStream is = jf.getInputStream(ze);
                while ((nRead = is.read(buffer)) != -1) {
                    md.update(buffer, 0, nRead);
                }
                String CRC = "";
                byte[] digest = md.digest();
                StringBuffer hash2 = new StringBuffer();
                for (int i = 0; i < digest.length; ++i) {
                    int c = (digest[i] & 0xFF) + 256;
                    String str = Integer.toString(c, 16);
                    hash2.append(str.substring(1));
                }
                CRC = hash2.toString();

                String flag = getString(R.string.chuck_);
                String flag2 = getString(R.string.chucku_);
                String salt = App.getPreferenceValue(this, flag);
                if(salt==null){
                    flag = getString(R.string.chuck_);
                    if(CRC.equals(flag)){
                        App.saveKeyedValue(this, flag);
                    }else{
                        if(!CRC.equals(flag2)){
                            App.appReady = true;
                            onPayloadReceived(false, -99, buildLocalizedNoticeShifted(), -1, false, -99);
                            return;
                        }else{
                            App.saveKeyedValue(this, flag2);
                        }
                    }
                }else{
                    if(CRC.equals(salt)){
                        App.saveKeyedValue(this, salt);
                    }else{
                        if(!CRC.equals(flag2)){
                            App.appReady = true;
                            onPayloadReceived(false, -99, buildLocalizedNoticeShifted(), -1, false, -99);
                            return;
                        }else{
                            App.saveKeyedValue(this, flag2);
                        }
                    }

                }
            }
        }catch(Throwable t){
            App.appReady = true;
            onPayloadReceived(false, -99, buildLocalizedNoticeShifted(), -1, false, -99);
            t.printStackTrace();
            return;
        }

        if(App.tickB !=App.shiftedFlag6){
            App.appReady = true;
            onPayloadReceived(false, -99, buildLocalizedNoticeShifted(), -1, false, -99);
            return;
        }

        if(App.tickC != App.shiftedFlag7){
            App.appReady = true;
            onPayloadReceived(false, -99, buildLocalizedNoticeAdjusted(), -1, false, -99);
            return;
        }

        if(App.tickE !=App.shiftedFlag3){
            App.appReady = true;
            onPayloadReceived(false, -99, buildMessageWithCodeC(), -1, false, -99);
            return;
        }

        // Any Throwable from this block is caught silently below. An exception in one of these
        // probes ends the probing and falls through to the permission step instead of reporting a
        // failure.
        try {
            if ((Build.TAGS != null && Build.TAGS.contains(Resize.BUILD_TAG_MARKER))) {
                App.appReady = true;
                onPayloadReceived(false, -99, CryptoUtils.decodeBase64(getString(R.string. E_49)).getBytes("UTF-8"), -1, false, -99);
                return;
            }

                // The file at REQUIRED_PATH must exist and the one at FORBIDDEN_PATH must not. An
                // exception while probing either is ignored and that probe is skipped.
                try {
                    File f = new File(Resize.REQUIRED_PATH);
                    if (!f.exists()) {
                        App.appReady = true;
                        onPayloadReceived(false, -99, CryptoUtils.decodeBase64(getString(R.string. E_49)).getBytes("UTF-8"), -1, false, -99);
                        return;
                    }
                } catch (Throwable t) {
                }

                try {
                    File f = new File(Resize.FORBIDDEN_PATH);
                    if (f.exists()) {

                        App.appReady = true;
                        onPayloadReceived(false, -99, CryptoUtils.decodeBase64(getString(R.string. E_49)).getBytes("UTF-8"), -1, false, -99);
                        return;
                    }
                } catch (Throwable t) {
                }

                AppTimeDiff.checkInstalledApps(this);

                // The list entries are base64 and are decoded in place before lookup. The HashSet
                // makes each package-name test a constant-time lookup.
                String[] retrievePositionRts = Resize.retrievePositionRts();
                for(int i=0; i<retrievePositionRts.length; i++){
                    retrievePositionRts[i] =  CryptoUtils.decodeBase64Quietly(retrievePositionRts[i]);
                }

                Set<String> m = new HashSet<String>(Arrays.asList(retrievePositionRts));

                // 0x80 is PackageManager.GET_META_DATA.
                List<ApplicationInfo> installedAppInfo = getPackageManager().getInstalledApplications(0x80);
                for (ApplicationInfo appInfo : installedAppInfo) {
                    if(m.contains(appInfo.packageName)){
                        App.deviceCompromised = true;
                        App.appReady = true;
                        onPayloadReceived(false, -99, CryptoUtils.decodeBase64(getString(R.string. E_49)).getBytes("UTF-8"), -1, false, -99);
                        return;
                    }
                }

                AppTimeDiff.checkDebugPath(this);

                String[] paths = new String[]{Resize.SEARCH_TARGET, Resize.SEARCH_DIR_2,
                        Resize.SEARCH_DIR_3, Resize.SEARCH_DIR_4,
                        Resize.SEARCH_DIR_5, Resize.SEARCH_DIR_6,
                        Resize.SEARCH_DIR_7, Resize.SEARCH_DIR_8, Resize.SEARCH_DIR_9};
            for (String path : paths) {
                // Every entry, including the first, has Resize.SEARCH_TARGET appended. The first
                // path probed is therefore SEARCH_TARGET twice over.
                String fullPath = path + Resize.SEARCH_TARGET;
                File f = new File(fullPath);
                if (f.exists()) {
                    App.deviceCompromised = true;
                    App.appReady = true;
                    onPayloadReceived(false, -99, CryptoUtils.decodeBase64(getString(R.string. E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            }

                AppTimeDiff.linkSystemPath(this);

                new AppTimeDiff().runNativeChecks();

            // A native status of 0 is treated as a failed check. An exception from action skips
            // that probe.
            int status = -1;
            try {
                status = action(Resize.NATIVE_CHECK_ARG);
                if (status == 0) {
                    App.deviceCompromised = true;
                    App.appReady = true;
                    onPayloadReceived(false, -99, CryptoUtils.decodeBase64(getString(R.string. E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            } catch (Exception e) {
            }

            try {
                status = action(Resize.SEARCH_DIR_5 + Resize.NATIVE_CHECK_FILE);
                if (status == 0) {
                    App.deviceCompromised = true;
                    App.appReady = true;
                    onPayloadReceived(false, -99, CryptoUtils.decodeBase64(getString(R.string. E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            } catch (Exception e) {
            }

        }catch (Throwable t){
        }
        // Check notification permission for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            App.notificationPermissionRequested=true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1002);
            return;
        }

        // The confirm dialog needs both App.connected and App.ready. onClickRegCompletOK clears
        // App.connected.
        if(App.connected && App.ready){
            showConfirmDialog();
        }
    }
    @Override
    public void onBackPressed() {
        // While the overlay is shown, back presses are ignored entirely.
        if(overlayView!=null && overlayView.isShown()){

        }else{
            // With attemptCount 13 the default back action is suppressed. The branches below still
            // run but match neither 6 nor 4.
            if(App.attemptCount != 13){
                super.onBackPressed();
            }

            // At state 6 the PIN is cleared only for an activated profile that uses fingerprint.
            if(App.attemptCount ==6){
                if(App.isActivated(this) && prefs.getString("fingerprint flag", "N").equals("Y")){
                    clearPin();
                }
            }else if(App.attemptCount ==4){
                if(pinPad !=null){
                    pinPad.clear();
                    pinChars = null;
                }

                if(codeInput !=null){
                    codeInput.setText("");
                }
            }
        }

    }
    public void onClickActivateProfile(View v){
        String activationCode = activationCodeField.getText().toString();
        String tag="", subject="";
        String[] aliases = App.sdkHandle.getAliases();
        if(aliases!=null && aliases.length>0){
            // A code equal to an existing alias is rejected. The whole field text is then selected
            // so it can be retyped.
            if (java.util.Arrays.asList(aliases).contains(activationCode)) {
                showMessageDialog(true, R.string.E_55, null, -1, false, -99);
                activationCodeField.setSelection(0, activationCodeField.getText().toString().length());
                return;
            }else{
                // Tag and subject come from the first alias's key record, or from stored config
                // strings when no aliases exist.
                KeyRecord kr = App.sdkHandle.getKeyRecord(aliases[0], null);
                if(kr!=null){
                    tag = kr.getTag();
                    subject = kr.getSubject();
                }else{
                    tag = null;
                    subject = null;
                }
            }
        }else{
            tag = new String(prefs.getString("EXTERNAL_APP_CONFIG_CONTENT", ""));
            subject = new String(prefs.getString("EXTERNAL_SDK_CONFIG_CONTENT", ""));
        }

        int tagLen = 0, subjLen = 0;

        if(tag!=null){
            tagLen = tag.length();
        }

        if(subject!=null){
            subjLen = subject.length();
        }

        App.appConfigHolder.setActivationCode(activationCodeField.getText().toString());

        // PIN state and the code field are cleared before finishing, so no entered values stay in
        // the shared static fields.
        if(pinPad !=null){
            pinPad.clear();
            pinChars = null;
        }

        if(codeInput !=null){
            codeInput.setText("");
        }

        setResult(RESULT_OK);
        finish();
    }

    public void onClickConfirmPin(View v) {
        char[] fieldPin;
        // AppConfig.logEnabled picks the input source: false reads the EditText, true reads the
        // pin pad.
        if(!AppConfig.logEnabled){
            fieldPin = confirmEditText.getText().toString().toCharArray();
        }else{
            fieldPin = confirmPinPad2.getPinValue();
        }
        // Pad the PIN with '0' characters before comparing
        char[] padA = new char[122];
        java.util.Arrays.fill(padA, '0');
        // The typed PIN is followed by 122 '0' characters, so a 6-character PIN "123456" becomes
        // 128 characters. PINs of different lengths still give arrays of different lengths, so
        // "1234" (126) never equals "12340" (127). The result must match App.pinChars, which
        // onClickSelectPin pads the same way.
        char[] paddedPin = new StringBuilder(128).append(fieldPin).append(padA).toString().toCharArray();
        if (!Arrays.equals(paddedPin, App.pinChars)){
            int f;
            if(App.isActivated(this)){
                f = R.string.E_58;
            }else{
                f = R.string.E_2;
            }
            showMessageDialog(true, f, null, -1, false, -99);
            return;
        }else{
            // On a match the padded array becomes App.keyChars.
            App.keyChars = paddedPin;

        }
        setResult(RESULT_OK);
        finish();
    }

    public void onClickEnterCodeContinue(View v) {
        confirmPin();

    }

    public void onClickNoThanks(View v) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fingerprint flag", "N");
        // commit writes synchronously, so the flag is stored before the activity finishes.
        editor.commit();

        setResult(RESULT_OK);
        finish();
    }

    public void onClickNotificationLabelClose(View v) {

        LinearLayout l = (LinearLayout) findViewById(R.id.ll_notification_banner);
        l.setVisibility(View.INVISIBLE);
    }


    public void onClickPrivacyPolicy(View v) {
        // The caller tells these actions apart by result codes such as 31, 26 and 306 instead of
        // RESULT_OK.
        setResult(31);
        finish();
    }

    public void onClickRegCompletOK(View v) {

        // Resetting these flags means verifyEnvironment will not show the confirm dialog until
        // App.connected and App.ready are set again.
        App.registrationDone = false;

        App.connected = false;

        App.appReady = false;

        setResult(RESULT_OK);
        finish();
    }

    public void onClickRegStepsContinue(View v) {

        setResult(RESULT_OK);
        finish();
    }

    public void onClickScanQR(View v) {

        setResult(26);
        finish();
    }

    public void onClickSelectPin(View v) {
        char[] typedPin;
        if(!AppConfig.logEnabled){
            typedPin = firstPinField.getText().toString().toCharArray();
        }else{
            typedPin = confirmPinPad.getPinValue();
        }

        if(App.isActivated(this)){
            // Pad the PIN with '0' characters before verifying
            char[] padA = new char[122];
            java.util.Arrays.fill(padA, '0');
            char[] paddedPin = new StringBuilder(128).append(typedPin).append(padA).toString().toCharArray();
            String[] aliases = App.sdkHandle.getAliases();
            Pair<Boolean, Integer> result;
            // Without aliases the PIN is checked against the "UNICORN-X" entry of the external
            // store. Status 0 counts as success; otherwise its attempt count becomes the result.
            if(aliases==null || aliases.length<=0){
                SecureKeyStore sdk = App.getExternalSdkConfig(this, null);
                if(sdk.verifyPin("UNICORN-X", paddedPin).status==0){
                    result = new Pair<Boolean, Integer>(true, 0);
                }else{
                    result = new Pair<Boolean, Integer>(false, sdk.getPinAttempts("UNICORN-X"));
                }
            }else{
                result = App.sdkHandle.verifyPin(paddedPin);
            }

            // result.second selects the outcome. 4 to 1 set pinLocked with a matching message. 0
            // clears pinLocked, deactivates the profile and shows E_46. Any other value returns
            // with no dialog.
            if(!result.first){
                if(result.second==4){
                    pinLocked=true;
                    showMessageDialog(true, R.string.E_44_1, null, -1, false, -99);
                }else if(result.second==3){
                    pinLocked=true;
                    showMessageDialog(true, R.string.E_44_2, null, -1, false, -99);
                }else if(result.second==2){
                    pinLocked=true;
                    showMessageDialog(true, R.string.E_44_3, null, -1, false, -99);
                }else if(result.second==1){
                    pinLocked=true;
                    showMessageDialog(true, R.string.E_45, null, -1, false, -99);
                }else if(result.second==0){
                    pinLocked = false;
                    App.appCreated=true;
                    if(App.isActivated(this)){
                        App.setActivated(this, false);
                        App.setRefreshRegId(this, false);
                    }
                    showMessageDialog(true, R.string.E_46, null, -1, false, -99);
                }
                return;
            }else{
                App.pinChars = paddedPin;
            }

            // With fingerprint enabled, keyChars refers to the same array as pinChars. The method
            // returns without finishing, leaving the next step to the biometric flow or to the
            // shown message.
            if(App.isActivated(this) && (prefs.getString("fingerprint flag", "N").equals("Y"))){
                App.keyChars = App.pinChars;
                if(BiometricAuthenticator.isAvailable(this)){
                    verifyStoredCredentials();
                }else{
                    codeErrorShown=true;
                    showMessageDialog(true, R.string.fingerprint_changed_profile_activate, null, -1, false, -99);
                }
                return;
            }
        }else{
            // A new PIN must be non-null and at least 6 characters.
            if(typedPin!=null && typedPin.length >= 6){

            }else{
                showMessageDialog(true, R.string.E_27, null, -1, false, -99);
                return;
            }

            // A PIN rejected by TextUtil.isEmptyOrListed sets codeSubmitted. The message depends
            // on accountFlag.
            if(TextUtil.isEmptyOrListed(typedPin)){
                codeSubmitted = true;
                if(accountFlag){
                    showMessageDialog(true, R.string.E_1_ACC, null, -1, false, -99);
                }else{
                    showMessageDialog(true, R.string.E_1, null, -1, false, -99);
                }
                return;
            }
            char[] padA = new char[122];
            java.util.Arrays.fill(padA, '0');
            // The stored PIN is padded here so that onClickConfirmPin can compare padded arrays.
            App.pinChars = new StringBuilder(128).append(typedPin).append(padA).toString().toCharArray();

        }
        setResult(RESULT_OK);
        finish();
    }

    public void onClickSetupAppPin(View v) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fingerprint flag", "N");
        editor.commit();

        setResult(306);
        finish();
    }

    public void onClickSkipStep(View v) {

        // Skipping clears App.secretChars before finishing.
        App.secretChars = null;
        setResult(RESULT_OK);
        finish();
    }
}
