package au.com.belvivik.msign;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.crypto2.SdkResult;
import app.crypto2.SecureKeyStore;

import au.com.belvivik.msign.biometric.BiometricAuthenticator;
import au.com.belvivik.msign.i.KeyStoreHelper;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.security.CryptoUtils;
import au.com.belvivik.msign.security.RsaSignatureVerifier;
import au.com.belvivik.msign.ui.PinPadCompoundView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Registration extends AppCompatActivity {

    private static ConfigLoadTask verifyTask;
    private static RequestPublicKeyTask checkTask;
    private static PinTask activationTask;
    private static ProfileTask confCodeTask;
    static Button submitButton;
    static Button nextButton;
    static TextView messageText;
    static TextView detailText;
    static TextView confirmPinText;
    static TextView statusText;
    static PinPadCompoundView confirmPinPad;
    static PinPadCompoundView confirmPinPad2;
    static boolean pinLocked;
    static boolean codeSubmitted;
    static char[] pinChars;
    private boolean finishPending;
    ErrorDialogFragment dialogFragment = null;
    AlertDialog errorDialog = null;
    SharedPreferences prefs = null;
    SecureKeyStore appProfile = null;
    DialogView overlayView = null;
    boolean fingerprintChangePending = false;
    boolean codeErrorShown = false;
    boolean busy = false;
    private Cipher cipher = RsaSignatureVerifier.getEncryptCipher();
    private Cipher decryptCipher = RsaSignatureVerifier.getDecryptCipher();

    // Tamper notice (Vietnamese when that is the locale) followed by "[", three random digits,
    // the same number plus one (modulo 1000) and "]".
    private static byte[] buildLocalizedNotice() {
        byte[] notice = {84, 97, 109, 112, 101, 114, 105, 110, 103, 32, 104, 97, 115, 32, 98, 101, 101, 110, 32, 100, 101,
                116, 101, 99, 116, 101, 100, 32, 98, 121, 32, 82, 117, 110, 116, 105, 109, 101, 32, 65, 112, 112, 32,
                83, 101, 108, 102, 45, 80, 114, 111, 116, 101, 99, 116, 105, 111, 110, 32, 91};
        byte[] noticeVi = {72, -61, -86, -52, -93, 32, 116, 104, -61, -76, -52, -127, 110, 103, 32, 98, 97, -52, -119, 111,
                32, 118, -61, -86, -52, -93, 32, 82, 65, 83, 80, 32, 118, -58, -80, -52, -128, 97, 32, 112, 104, 97,
                -52, -127, 116, 32, 104, 105, -61, -86, -52, -93, 110, 32, 100, -61, -94, -52, -127, 117, 32, 104, 105,
                -61, -86, -52, -93, 117, 32, 103, 105, 97, -52, -119, 32, 109, 97, -52, -93, 111, 32, 91};
        if (Locale.getDefault().getLanguage().equals("vi")) {
            notice = noticeVi;
        }
        // The seven trailing bytes are three random digits, then three digits of the derived
        // number, then the closing "]" (93).
        byte[] scrambleDigits = new byte[7];
        scrambleDigits[6] = 93;
        byte[] concat = new byte[notice.length + 7];
        int k = 2;
        int j = 2;
        int sum = 0;
        try {
            for (; j >= 0; j--) {
                // nextInt(9) yields 0 to 8, so each digit byte is '0' to '8'. A new SHA1PRNG
                // instance is fetched for every digit.
                int digit = SecureRandom.getInstance("SHA1PRNG").nextInt(9);
                // The digits are weighted 100, 10 and 1 as j runs 2, 1, 0. For example, digits 4,
                // 0, 7 give 407.
                sum += (int) (digit * Math.pow(10.0, j));
                scrambleDigits[2 - j] = (byte) (digit + 48);
            }
            // The prefix increment adds one before the check, and the wrap keeps the result to
            // three digits. For example, 407 becomes 408.
            if (++sum >= 1000) {
                sum -= 1000;
            }
            // This splits the derived number back into digits, highest first. For 408: k=2 gives 4
            // with remainder 8, k=1 gives 0, and k=0 gives 8, so the tail reads "407408]".
            for (; k >= 0; k--) {
                double value = sum;
                double power = k;
                // The int cast truncates, so 408/100 + 48.0 = 52.08 becomes 52, the character '4'.
                scrambleDigits[5 - k] = (byte) (int) (value / Math.pow(10.0, power) + 48.0);
                sum = (int) (value % Math.pow(10.0, power));
            }
            System.arraycopy(notice, 0, concat, 0, notice.length);
            System.arraycopy(scrambleDigits, 0, concat, notice.length, 7);
            return concat;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Same notice; the second number is the random one plus two (modulo 1000).
    private static byte[] buildLocalizedNoticeShifted() {
        byte[] notice = {84, 97, 109, 112, 101, 114, 105, 110, 103, 32, 104, 97, 115, 32, 98, 101, 101, 110, 32, 100, 101,
                116, 101, 99, 116, 101, 100, 32, 98, 121, 32, 82, 117, 110, 116, 105, 109, 101, 32, 65, 112, 112, 32,
                83, 101, 108, 102, 45, 80, 114, 111, 116, 101, 99, 116, 105, 111, 110, 32, 91};
        byte[] noticeVi = {72, -61, -86, -52, -93, 32, 116, 104, -61, -76, -52, -127, 110, 103, 32, 98, 97, -52, -119, 111,
                32, 118, -61, -86, -52, -93, 32, 82, 65, 83, 80, 32, 118, -58, -80, -52, -128, 97, 32, 112, 104, 97,
                -52, -127, 116, 32, 104, 105, -61, -86, -52, -93, 110, 32, 100, -61, -94, -52, -127, 117, 32, 104, 105,
                -61, -86, -52, -93, 117, 32, 103, 105, 97, -52, -119, 32, 109, 97, -52, -93, 111, 32, 91};
        if (Locale.getDefault().getLanguage().equals("vi")) {
            notice = noticeVi;
        }
        byte[] scrambleDigits = new byte[7];
        scrambleDigits[6] = 93;
        byte[] concat = new byte[notice.length + 7];
        int k = 2;
        int sum = 0;
        int j = 2;
        try {
            for (; j >= 0; j--) {
                int digit = SecureRandom.getInstance("SHA1PRNG").nextInt(9);
                sum += (int) (digit * Math.pow(10.0, j));
                scrambleDigits[2 - j] = (byte) (digit + 48);
            }
            // A separate sTemp leaves sum untouched. For example, 407 gives 409 and 999 wraps to
            // 001.
            int sTemp = sum + 2;
            if (sTemp >= 1000) {
                sTemp -= 1000;
            }
            for (; k >= 0; k--) {
                double value = sTemp;
                double power = k;
                scrambleDigits[5 - k] = (byte) (int) (value / Math.pow(10.0, power) + 48.0);
                sTemp = (int) (value % Math.pow(10.0, power));
            }
            System.arraycopy(notice, 0, concat, 0, notice.length);
            System.arraycopy(scrambleDigits, 0, concat, notice.length, 7);
            return concat;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Same notice; the second number is the random one plus three (modulo 1000).
    private static byte[] buildLocalizedNoticeAdjusted() {
        byte[] notice = {84, 97, 109, 112, 101, 114, 105, 110, 103, 32, 104, 97, 115, 32, 98, 101, 101, 110, 32, 100, 101,
                116, 101, 99, 116, 101, 100, 32, 98, 121, 32, 82, 117, 110, 116, 105, 109, 101, 32, 65, 112, 112, 32,
                83, 101, 108, 102, 45, 80, 114, 111, 116, 101, 99, 116, 105, 111, 110, 32, 91};
        byte[] noticeVi = {72, -61, -86, -52, -93, 32, 116, 104, -61, -76, -52, -127, 110, 103, 32, 98, 97, -52, -119, 111,
                32, 118, -61, -86, -52, -93, 32, 82, 65, 83, 80, 32, 118, -58, -80, -52, -128, 97, 32, 112, 104, 97,
                -52, -127, 116, 32, 104, 105, -61, -86, -52, -93, 110, 32, 100, -61, -94, -52, -127, 117, 32, 104, 105,
                -61, -86, -52, -93, 117, 32, 103, 105, 97, -52, -119, 32, 109, 97, -52, -93, 111, 32, 91};
        if (Locale.getDefault().getLanguage().equals("vi")) {
            notice = noticeVi;
        }
        byte[] scrambleDigits = new byte[7];
        scrambleDigits[6] = 93;
        byte[] concat = new byte[notice.length + 7];
        int k = 2;
        int j = 2;
        int sum = 0;
        try {
            for (; j >= 0; j--) {
                int digit = SecureRandom.getInstance("SHA1PRNG").nextInt(9);
                sum += (int) (digit * Math.pow(10.0, j));
                scrambleDigits[2 - j] = (byte) (digit + 48);
            }
            // For example, 407 gives 410 and 998 wraps to 001.
            sum += 3;
            if (sum >= 1000) {
                sum -= 1000;
            }
            for (; k >= 0; k--) {
                double value = sum;
                double power = k;
                scrambleDigits[5 - k] = (byte) (int) (value / Math.pow(10.0, power) + 48.0);
                sum = (int) (value % Math.pow(10.0, power));
            }
            System.arraycopy(notice, 0, concat, 0, notice.length);
            System.arraycopy(scrambleDigits, 0, concat, notice.length, 7);
            return concat;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Submit and detail text are disabled only when attemptCount is 1. Any exception from showing
     * the pad is printed and swallowed.
     */
    public void onPayloadReceived(boolean isSoftkey, int purpose, byte[] scrambleMap, int profileCount, boolean forceResend, int requestCode) {
        try {
            if (App.attemptCount == 1) {
                submitButton.setEnabled(false);
                detailText.setEnabled(false);
            }

            showScrambledPad(scrambleMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This runs only on API 23 and later. A count of 8 unlocks only the encrypt cipher, with
     * authentication forced. A count of 6 unlocks the decrypt cipher, plus the encrypt cipher when
     * the SDK reports no CA names. Any other count sets neither flag, so no authentication starts.
     */
    void verifyStoredCredentials() {
        if (Build.VERSION.SDK_INT >= 23) {
            prefs.edit().putString("secret_key", "secret_key").commit();
            // Authentication is required when no encrypted PIN is stored yet, or when the count is
            // 8.
            boolean requireAuth = prefs.getString("encrypted_pin", null) == null || App.attemptCount == 8;
            boolean useKeystore = false;
            boolean useSdkProfile = false;
            if (App.attemptCount == 8) {
                useKeystore = true;
                useSdkProfile = false;
                requireAuth = true;
            } else if (App.attemptCount == 6) {
                String[] caName = App.sdkHandle.getCaNames();
                if (caName != null && caName.length > 0) {
                    useSdkProfile = true;
                    useKeystore = false;
                } else {
                    useKeystore = true;
                    useSdkProfile = true;
                }
            }
            try {
                // Both ciphers have to initialise before biometric authentication can start.
                boolean encryptReady = true;
                // Modes 1 and 2 match Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE. A null from
                // initCipher means the cipher could not be prepared.
                if (useKeystore && new KeyStoreHelper().initCipher(this.cipher, requireAuth, 1, null, "secret_key") == null) {
                    encryptReady = false;
                }
                // The hex stored under "encryption_iv" is passed when the decrypt cipher is
                // initialised.
                String cachedKey = prefs.getString("encryption_iv", null);
                boolean ciphersReady = encryptReady;
                // The decrypt cipher is initialised only when the encrypt step has not already
                // failed, and it does not request user authentication.
                if (encryptReady && useSdkProfile && new KeyStoreHelper().initCipher(this.decryptCipher, Boolean.FALSE, 2,
                        CryptoUtils.fromHex(cachedKey), "secret_key") == null) {
                    ciphersReady = false;
                }
                if (ciphersReady) {
                    BiometricAuthenticator authenticator = new BiometricAuthenticator(this);
                    // When both ciphers are used, the decrypt cipher is passed first.
                    if (useSdkProfile && useKeystore) {
                        authenticator.startAuthentication(null, new Cipher[] {this.decryptCipher, this.cipher});
                    } else if (useKeystore) {
                        authenticator.startAuthentication(null, new Cipher[] {this.cipher});
                    } else if (useSdkProfile) {
                        authenticator.startAuthentication(null, new Cipher[] {this.decryptCipher});
                    }
                } else {
                    // A failed initialisation shows a dialog only for count 6. Other counts return
                    // silently.
                    if (App.attemptCount == 6) {
                        codeErrorShown = true;
                        showMessageDialog(true, R.string.fingerprint_changed_profile_activate, null, -1, false, -99);
                    }
                }
            } catch (Exception e) {
                // Exceptions are handled the same way as a failed initialisation.
                if (App.attemptCount == 6) {
                    codeErrorShown = true;
                    showMessageDialog(true, R.string.fingerprint_changed_profile_activate, null, -1, false, -99);
                }
            }
        }
    }

    /**
     * The lockout dialog is shown only when attemptCount is 6. Otherwise nothing happens.
     */
    public void showPinLockout() {
        if (App.attemptCount == 6) {
            fingerprintChangePending = true;
            showMessageDialog(true, R.string.E_56, null, -1, false, -99);
        }
    }

    /**
     * A non-empty config must pass signature verification before it is saved. False is returned
     * only for a failed verification or a parse error. A null or empty config goes straight to the
     * stored settings.
     */
    public boolean applySdkConfig(String configJson, int resultCode) {
        if (configJson != null && configJson.length() > 0) {
            if (!App.verifySignedConfig(configJson)) {
                return false;
            } else {
                // The config is saved before parsing, so a signed but unparsable config stays
                // stored even though false is returned.
                saveServerConfig(configJson);

                try {
                    JSONObject configObj = (JSONObject) new JSONTokener(configJson).nextValue();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        AppConfig.serverUrl = readStoredValue();
        // When nothing is set, the local config location is used.
        String processingModeSetting = prefs.getString("sdk_config_location", "SDK_CONFIG_LOCATION_LOCAL");

        if (processingModeSetting.equals("SDK_CONFIG_LOCATION_LOCAL")) {
            String localConfigPath = "sdkconfig.json";
            String sdkConfigJson = App.readAsset(this, localConfigPath);
            App.appConfigHolder.load(sdkConfigJson);

            // For counts 5 and 6 the activity stays open and returns true. Any other count
            // finishes with resultCode.
            if (App.attemptCount == 5 || App.attemptCount == 6) {
                appProfile = App.getExternalSdkConfig(this, App.appConfigHolder.getSdkConfig());
                if (parseResponseIntent(true, false)) {
                    if (App.signPending) {
                        confirmPendingUser();
                    }
                } else {
                    App.pendingRegistration = true;
                    if (App.connected) {
                        App.serverSigned = true;
                    } else {
                        showMessageDialog(true, R.string.E_40, null, -1, false, -99);
                    }
                }
                return true;
            }

            setResult(resultCode);
            finish();

        } else {
            // A remote location with a stored server URL fetches the config. Counts 5 and 6 derive
            // the endpoint from the cached URL, with every "MOBILE" replaced by "SDK".
            if (!AppConfig.serverUrl.isEmpty()) {
                String endpoint = (App.attemptCount == 5 || App.attemptCount == 6)
                        ? App.frontierUrlCache.replace("MOBILE", "SDK")
                        : (ServerEndpoint.resolveBaseUrl(this) + "/rse/fetchConfig");

                fetchConfig(endpoint, "SDK");
                return true;
            }

            // A remote location without a server URL reports an error only for counts 5 and 6.
            if (App.attemptCount == 5 || App.attemptCount == 6) {
                App.sdkInitialized = true;
                showMessageDialog(true, R.string.E_4, null, -1, false, -99);
                return true;
            }
        }
        return true;
    }

    public void fetchPushToken() {

        // Token retrieval is skipped only when the mode is "484" and push is suppressed.
        if (App.getRegistrationMode(getApplicationContext()).equals("484") && App.isPushSuppressed(getApplicationContext())) {
            return;
        }

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                App.currentRegId = task.getResult();
                // Only a non-empty token is persisted. A failed task leaves currentRegId as it
                // was.
                if (App.currentRegId != null && !App.currentRegId.equals("")) {
                    App.setRegId(Registration.this.getApplicationContext(), App.currentRegId);
                }
            }
        });
    }

    public void completeRegistration(boolean biometricActivation) {
        if (App.getSignInMethod(this).equals("PIN_OR_FINGERPRINT")) {
            // Both fields receive the same generated array.
            App.keyChars = App.pinChars = KeyStoreHelper.generateRandomDigits();
        }

        if (biometricActivation) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("fingerprint flag", "Y");
            editor.commit();
        }

        boolean success;
        // -1 equals Activity.RESULT_OK. It is returned for every count except 6.
        int resultCode = -1;
        App.dialogShown = true;

        // Every count except 6 discards the stored encrypted PIN and its IV.
        if (App.attemptCount != 6) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("encrypted_pin");
            editor.remove("encryption_iv");
            editor.commit();
        } else {
            char[] keyAndPin;
            String encPin = prefs.getString("encrypted_pin", null);
            try {
                // This relies on decryptCipher having been initialised in verifyStoredCredentials.
                // Any failure locks the app and ends here without finishing.
                byte[] resultBytes = decryptCipher.doFinal(CryptoUtils.fromHex(encPin));
                String pin = new String(resultBytes);
                // The combined secret is key, "|", then PIN. For example, key "123456" and PIN
                // "0000" give "123456|0000". The PIN bytes are decoded with the platform default
                // charset.
                keyAndPin = (new String(App.keyChars) + "|" + pin).toCharArray();
            } catch (Exception e) {
                e.printStackTrace();
                App.appLocked = true;
                showMessageDialog(true, R.string.E_42, null, -1, false, -99);
                return;
            }
            String[] caName = App.sdkHandle.getCaNames();
            Pair result;
            // With CA names the SDK handle checks the PIN. Otherwise the keystore verifies it and
            // reports the attempts left on failure.
            if (caName != null && caName.length > 0) {
                result = App.sdkHandle.checkPin(keyAndPin);
            } else {
                SecureKeyStore keyStore = App.getExternalSdkConfig(this, null);
                SdkResult sdkResult = keyStore.verifyPin("UNICORN-X", keyAndPin);
                result = sdkResult.code == 0
                        ? new Pair<Boolean, Integer>(true, 0)
                        : new Pair<Boolean, Integer>(false, keyStore.getPinAttempts("UNICORN-X"));
            }
            success = (boolean) result.first;
            if (!success) {
                // The second value holds the PIN attempts that are left.
                int errrorMessageId;
                // One to four attempts left set pinLocked. Zero clears activation and the refresh
                // flag. Any other value returns without a dialog.
                if (((int) result.second) == 4) {
                    errrorMessageId = R.string.E_44_1;
                    pinLocked = true;
                } else if (((int) result.second) == 3) {
                    errrorMessageId = R.string.E_44_2;
                    pinLocked = true;
                } else if (((int) result.second) == 2) {
                    errrorMessageId = R.string.E_44_3;
                    pinLocked = true;
                } else if (((int) result.second) == 1) {
                    errrorMessageId = R.string.E_45;
                    pinLocked = true;
                } else if (((int) result.second) == 0) {
                    pinLocked = false;
                    App.appCreated = true;
                    if (App.isActivated(this)) {
                        App.setActivated(this, false);
                        App.setRefreshRegId(this, false);
                    }
                    errrorMessageId = R.string.E_46;
                } else {
                    return;
                }
                showMessageDialog(true, errrorMessageId, null, -1, false, -99);
                return;
            } else {
                // 315 is returned to the caller only after a successful PIN check.
                resultCode = 315;
            }
        }
        setResult(resultCode);
        finish();
    }

    public void verifyPinWithServer(String pin) {
        if (messageText != null) {
            messageText.setVisibility(View.VISIBLE);
        }
        try {
            // A fresh location is generated and stored in the config holder before activation.
            char[] location = App.sdkHandle.generateLocation();
            App.appConfigHolder.setLocation(location);

            SdkResult sdkResult = appProfile.activate("UNICORN-X", pin, location);
            int resultCode = sdkResult.code;

            if (resultCode == 0) {
                String[] caName = App.sdkHandle.getCaNames();

                // With no CA names, an already activated install is re-initialised with a new
                // location and its PIN changed. Otherwise only the key is stored.
                if (caName == null || caName.length == 0) {
                    if (App.isActivated(this)) {
                        char[] newLocation = App.sdkHandle.generateLocation();
                        if (!App.sdkHandle.initialize(prefs, "UNICORN-X", App.keyChars, newLocation,
                                App.appConfigHolder.getCaName(), App.appConfigHolder.getCaUrl(), "example.mobile.app",
                                App.appConfigHolder.getKeyAlias(), App.appConfigHolder.getKeySpec())) {
                            showMessageDialog(true, R.string.E_42, null, -1, false, -99);
                            return;
                        }
                        if (App.getExternalSdkConfig(App.appContext, null).changePin("UNICORN-X", App.keyChars, newLocation).code != 0) {
                            showMessageDialog(true, R.string.E_42, null, -1, false, -99);
                            return;
                        }
                    } else {
                        App.sdkHandle.storeKey(App.keyChars);
                    }
                }

                if (prefs.getString("fingerprint flag", "N").equals("Y")) {
                    // dialogShown is set by completeRegistration. Without it, the fingerprint flag
                    // is reset to "N".
                    if (App.dialogShown) {
                        // Fingerprint sign-on needs the PIN in the keystore; store it when it is missing.
                        if (caName == null || caName.length == 0 || prefs.getString("encrypted_pin", null) == null) {
                            char[] storedPin = App.sdkHandle.decryptPin(App.keyChars);
                            // An empty or failed PIN decrypt, or a failed save, clears the key
                            // material and marks registration pending.
                            if (storedPin == null || storedPin.length <= 0) {
                                App.pendingRegistration = true;
                                appProfile.clearKeyMaterial("UNICORN-X");
                                showMessageDialog(true, R.string.E_42, null, -1, false, -99);
                                return;
                            }
                            if (!saveEncryptedPin(storedPin)) {
                                App.pendingRegistration = true;
                                appProfile.clearKeyMaterial("UNICORN-X");
                                showMessageDialog(true, R.string.E_42, null, -1, false, -99);
                                return;
                            }
                        }
                    } else {
                        prefs.edit().putString("fingerprint flag", "N").commit();
                    }
                }

                // The activation data is cached before key material is prepared.
                App.mainCodeCache = sdkResult.data;

                prepareKeyMaterial();

            } else {
                String errorMessage;
                // Every non-zero code sets pendingRegistration and picks the message by the
                // fingerprint flag alone.
                if (resultCode == -1001) {
                    App.pendingRegistration = true;
                    errorMessage = prefs.getString("fingerprint flag", "N").equals("Y") ? getString(R.string.E_33) : getString(R.string.E_15);
                } else if (resultCode == -4002) {
                    App.pendingRegistration = true;
                    errorMessage = prefs.getString("fingerprint flag", "N").equals("Y") ? getString(R.string.E_33) : getString(R.string.E_15);
                } else if (resultCode == -3001) {
                    App.pendingRegistration = true;
                    errorMessage = prefs.getString("fingerprint flag", "N").equals("Y") ? getString(R.string.E_33) : getString(R.string.E_15);
                } else {
                    App.pendingRegistration = true;
                    errorMessage = prefs.getString("fingerprint flag", "N").equals("Y") ? getString(R.string.E_33) : getString(R.string.E_15);
                }
                showMessageDialog(false, -99, errorMessage, -1, false, -99);
            }
        } catch (Throwable e) {
            App.pendingRegistration = true;
            String errorMessage = prefs.getString("fingerprint flag", "N").equals("Y") ? getString(R.string.E_33) : getString(R.string.E_15);
            showMessageDialog(false, -99, errorMessage, -1, false, -99);
        }
    }
}
