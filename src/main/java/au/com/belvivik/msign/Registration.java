package au.com.belvivik.msign;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.security.CryptoUtils;
import au.com.belvivik.msign.security.RsaSignatureVerifier;
import au.com.belvivik.msign.network.NetworkUtils;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.biometric.BiometricAuthenticator;
import au.com.belvivik.msign.ui.KeyPadCompoundView;
import au.com.belvivik.msign.ui.PinPadCompoundView;

import app.crypto.KeyRecord;
import app.crypto2.SecureKeyStore;
import app.crypto2.SdkResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.crypto.Cipher;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Registration extends AppCompatActivity {

    ErrorDialogFragment dialogFragment = null;
    AlertDialog errorDialog = null;
    AlertDialog secondaryDialog = null;
    ProgressDialog progressDialog = null;
    SharedPreferences prefs = null;
    SecureKeyStore appProfile = null;
    DialogView overlayView = null;
    private boolean hasNetworkError = false;
    boolean fingerprintChangePending = false;
    boolean busy = false;
    private boolean fingerprintListening;

    /**
     * Each field holds the last task of its kind so that resetState can cancel it. Reassigning one
     * drops the only reference to the previous task.
     */
    private static PushRegisterTask configTask;
    private static ConfigLoadTask verifyTask;
    private static StatusCheckTask fetchTask;
    private static RequestPublicKeyTask checkTask;
    private static PinTask activationTask;
    private static ConfigFetchTask confTask;
    private static ProfileTask confCodeTask;

    /**
     * These views are static and therefore shared by every instance of this activity; the most
     * recent assignment wins.
     */
    static ProgressBar progressBar;
    static Button actionButton;
    static Handler handler;
    static EditText codeInput; // PIN entry field
    static EditText firstPinField;
    static TextView messageText;
    static TextView confirmPinText;
    static ProgressBar activatingProgress;
    static PinPadCompoundView pinPad;
    static KeyPadCompoundView keyPad;
    static Button nextButton2;

    static char[] pinChars;

    private KeyRecord activeProfile;
    private boolean finishPending;

    /**
     * The cipher is built when the activity is created and reused by saveEncryptedPin. Its IV is
     * read after doFinal and stored next to the ciphertext.
     */
    private Cipher cipher = RsaSignatureVerifier.getEncryptCipher();

    /**
     * Returns at once while the activity is finishing. Flags are set first, then timers and tasks
     * are cancelled, then dialogs closed and PIN fields cleared. finish() is left until the very
     * end so all cleanup runs before the activity goes.
     */
    private void resetState() {

        if (isFinishing()) return;

        // On API 33 and up, with attemptCount 1 and biometrics enabled, this call only clears the
        // biometric flag and does nothing else. The full reset waits for the next call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && App.attemptCount==1 ) {
            if (App.biometricEnabled) {
                App.biometricEnabled = false;
                return;
            }
        }

        App.appLocked = false;

        if (App.attemptCount != 1) {
            App.profileFlag = true;
            App.versionCheckFlag = App.attemptCount;
        } else {
            if (secondaryDialog != null) {
                secondaryDialog.dismiss();
                secondaryDialog = null;
            }
        }

        if (App.attemptCount != 4) {
            App.connected = false;
        }

        // App.otpSpecCache2 survives only for counts 4, 11, 12 and 101. handleTransportResponse
        // parses it and returns false once it has been cleared.
        if (App.attemptCount != 4 &&
                App.attemptCount !=12 &&
                App.attemptCount !=11 &&
                App.attemptCount !=101) {
            App.otpSpecCache2 = null;
        }

        if (App.attemptCount == 6 ||
                App.attemptCount == 7 ||
                App.attemptCount == 8) {
            App.secretChars = null;
        }

        if (App.registrationDone) {
            if (App.attemptCount == 4 || App.attemptCount == 3) {
                App.whispererFlag = true;
            }
        }

        App.appReady = true;

        if (handler != null) {
            // Passing null removes every pending callback and message on the handler, not just one
            // kind.
            handler.removeCallbacksAndMessages(null);
        }

        // The task fields are static, so this also cancels tasks started by an earlier instance of
        // this activity.
        if (configTask != null) {
            configTask.cancel(true);
        }

        if (verifyTask != null) {
            verifyTask.cancel(true);
        }

        if (fetchTask != null) {
            fetchTask.cancel(true);
        }

        if (checkTask != null) {
            checkTask.cancel(true);
        }

        if (activationTask != null) {
            activationTask.cancel(true);
        }

        if (confTask != null) {
            confTask.cancel(true);
        }

        if (confCodeTask != null) {
            confCodeTask.cancel(true);
        }

        if (dialogFragment != null) {
            dialogFragment.w1();
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        // Any exception from dismissing is printed and swallowed so the rest of the reset still
        // runs.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For attemptCount 4 the PIN pad, pinChars and the code field keep their contents.
        // pinChars is cleared only when a pin pad exists.
        if (App.attemptCount != 4) {
            if (pinPad != null) {
                pinPad.clear();
                pinChars = null;
            }
            if (codeInput != null) {
                codeInput.setText("");
            }
        }

        App.keyValueSeen = 0;
        App.timeoutFlag = false;

        // The flag is cleared before finish() so a second reset cannot finish twice.
        if (finishPending) {
            finishPending = false;
            finish();
        }
    }

    /**
     * Sets prefs and appProfile, then parses App.otpSpecCache2 as {"m":…, "o":…, "c":{"i":…,
     * "d":…}} and passes it to appProfile.processIntent. Returns true only for instruction 100, 98
     * or 196. A missing instruction reads as -1, so it returns false like any other code or any
     * exception.
     */
    private boolean handleTransportResponse() {

        prefs = getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
        appProfile = App.getExternalSdkConfig(this, App.configStore.getSdkConfig());
        appProfile.initialize();

        try {
            JSONObject txRespObj = (JSONObject) new JSONTokener(App.otpSpecCache2).nextValue();
            String mode = txRespObj.getString("m");
            String ee = txRespObj.getString("o");
            // org.json getString and getJSONObject throw on a missing key rather than return null,
            // so absent fields also reach the catch and give false.
            if (mode == null) { return false; }
            JSONObject ff = txRespObj.getJSONObject("c");
            if (ff == null) {
                return false;
            }
            String ffx = ff.getString("i");
            String ffy = ff.getString("d");
            if (ffx == null) { return false; }
            if (ffy == null) { return false; }
            // Only "d" is wrapped in quotes; "i" is pasted in as a raw JSON value. For example, i
            // = 5 and d = "ab" give {"i":5,"d":"ab"}.
            String newConfig = "{\"i\":" + ffx + ",\"d\":\"" + ffy + "\"}";
            Intent t1 = new Intent();
            t1.putExtra("salt", "1");
            t1.putExtra("m", mode);
            t1.putExtra("o", ee);
            t1.putExtra("c", newConfig);
            Intent t2 = appProfile.processIntent(t1);
            if (t2 == null) { return false; }
            int instruction = t2.getIntExtra("instruction", -1);
            String data1 = t2.getStringExtra("otp");
            String data2 = t2.getStringExtra("data");
            // Instruction 100 caches the returned extras and fetches the message. Instructions 98
            // and 196 both go back to the server with the transport key.
            switch (instruction) {
                case 100:
                    App.trxnDataCache = data1;
                    App.trxnOtpCache = data2;
                    fetchMessage();
                    return true;
                case 98:
                case 196:
                    verifyPinWithServer("USE_TRANSPORT_KEY");
                    return true;
                default: return false;
            }
        } catch (Exception e) { return false; }
    }

    /**
     * On success the transaction data is cleared and the app mode is updated. Every error code and
     * every throwable marks the registration pending and shows E_7.
     */
    private void loadHardKey() {
        progressBar.setVisibility(View.VISIBLE);
        try {
            SdkResult q = appProfile.importKey("HARD", App.currentTrxnData);
            if (q.code==0) {
                App.currentTrxnData = "";
                updateAppMode();
                return;
            } else if (q.code==-1002) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_7), -1, false, -99);
                return;
            } else if (q.code==-1003) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_7), -1, false, -99);
                return;
            } else {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_7), -1, false, -99);
                return;
            }

        } catch (Throwable e) {
            App.pendingRegistration = true;
            showMessageDialog(false, -99, getString(R.string.E_7), -1, false, -99);
        }
    }

    /**
     * Stores App.unicornKey under "UNICORN-X" and, on success, loads the profile through
     * updateNextButton. Any failure shows E_21.
     */
    private void checkUnicornKey() {
        try {
            SdkResult q = appProfile.storeKey("UNICORN-X", App.unicornKey);
            if (q.code==0) {
                updateNextButton();
                return;
            } else {
                App.pendingRegistration = true;
                showMessageDialog(true, R.string.E_21, null, -1, false, -99);
                return;
            }

        } catch (Throwable e) {
            App.pendingRegistration = true;
            showMessageDialog(true, R.string.E_21, null, -1, false, -99);
        }
    }

    /**
     * SOFT must import before HARD: success chains into loadHardKey, and any failure stops the
     * chain with E_6.
     */
    private void loadSoftKey() {

        progressBar.setVisibility(View.VISIBLE);

        try {
            progressBar.setVisibility(View.VISIBLE);
            SdkResult q = appProfile.importKey("SOFT", App.currentOtp);
            if (q.code == 0) {
                // The imported source is cleared only on success, so it is still there for a retry
                // after a failure.
                App.currentOtp = "";
                loadHardKey();
                return;
            } else if (q.code==-1002) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_6), -1, false, -99);
                return;
            } else if (q.code==-1003) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_6), -1, false, -99);
                return;
            } else {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_6), -1, false, -99);
                return;
            }

        } catch (Throwable e) {
            App.pendingRegistration = true;
            showMessageDialog(false, -99, getString(R.string.E_6), -1, false, -99);
        }
    }

    /**
     * Yes returns result 21 and finishes.
     */
    private void showExitConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_dialog_title_warning);
        builder.setMessage(R.string.C_3);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.btn_title_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setResult(21);
                App.activeFlag = true;
                App.appReady = true;
                finish();
            }
        });

        builder.setNegativeButton(R.string.btn_title_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // nothing to do here
            }
        });

        // With attemptCount 13, any key event on this dialog clears App.registrationDone. An
        // uncancelled back key press returns true, which consumes it.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                     @Override
                                     public boolean onKey(DialogInterface dialog, int keyCode,
                                                          KeyEvent event) {
                                         if (App.attemptCount==13) {
                                             App.registrationDone=false;
                                         }
                                         return (keyCode == KeyEvent.KEYCODE_BACK
                                              && event.getAction() == KeyEvent.ACTION_DOWN
                                              && !event.isCanceled());
                                     }});

        AlertDialog alert_confirm = builder.create();

        alert_confirm.show();
    }

    /**
     * Both key deletions are attempted and their failures ignored, so result 20 and finish()
     * always follow Yes.
     */
    private void showResetConfirm() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_dialog_title_warning);
        builder.setMessage(R.string.C_2);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.btn_title_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    appProfile.deleteKey("SOFT");
                    appProfile.deleteKey("HARD");
                } catch (Throwable e) {
                    // ignore
                }
                setResult(20);
                finish();
            }
        });

        builder.setNegativeButton(R.string.btn_title_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // nothing to do here
            }
        });

        AlertDialog alert_confirm = builder.create();

        alert_confirm.show();
    }

    /**
     * Creates the SOFT key from App.lastError with envelope padding. The result goes into
     * App.signatureCache, which submitRegistrationRequest later sends as "pushCredentials".
     */
    private void generateSoftKey() {

        String alias = "SOFT";

        try {
            progressBar.setVisibility(View.VISIBLE);
            String postCode = App.lastError;
            SdkResult x = appProfile.createKey(postCode, AppConfig.envelopePadding, alias);
            // Every nonzero code and every throwable ends the same way: the registration is marked
            // pending and E_10 is shown.
            if (x.code == 0) {
                App.signatureCache = x.value;
                requestDigest();
                return;

            } else if (x.code == -1007) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_10), -1, false, -99);
                return;
            } else if (x.code == -1005) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_10), -1, false, -99);
                return;
            } else if (x.code == -1002) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_10), -1, false, -99);
                return;
            } else if (x.code == -1003) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_10), -1, false, -99);
                return;
            } else if (x.code == -1001) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_10), -1, false, -99);
                return;
            } else {
                // catch all
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_10), -1, false, -99);
            }
        } catch (Throwable e) {
            App.pendingRegistration = true;
            showMessageDialog(false, -99, getString(R.string.E_10), -1, false, -99);
        }
    }

    /**
     * With no network it sets App.noNetwork and shows E_3 instead of starting the task.
     */
    private void requestPublicKey() {
        progressBar.setVisibility(View.GONE);
        if (NetworkUtils.isNetworkConnected(this)) {
            ServerEndpoint s = new ServerEndpoint();
            s.setUrl("/rse/requestPK");
            URL q = null;
            try {
                String u = ServerEndpoint.resolveBaseUrl(this);
                q = new URL(u + "/rse/requestPK");
            } catch (MalformedURLException e) {
                showMessageDialog(true, R.string.E_4, null, -1, false, -99);
            }
            s.setParsedUrl(q);
            checkTask = (RequestPublicKeyTask) new RequestPublicKeyTask().execute(s);
        } else {
            App.noNetwork = true;
            showMessageDialog(true, R.string.E_3, null, -1, false, -99);
        }
    }

    /**
     * Returns false on any failure. If no encrypted PIN was ever stored, the failure also sets
     * "fingerprint flag" to "N". An older stored PIN and its flag are left untouched. prefs must
     * already be set.
     */
    private boolean saveEncryptedPin(char[] secretToSave) {

        try {
            byte[] bytes = new String(secretToSave).getBytes();
            byte[] encryptedBytes = cipher.doFinal(bytes);
            byte[] iv = cipher.getIV();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("encrypted_pin", CryptoUtils.toHex(encryptedBytes));
            editor.putString("encryption_iv", CryptoUtils.toHex(iv));
            // commit() writes synchronously, so the ciphertext and IV are both on disk before true
            // is returned.
            editor.commit();

            return true;

        } catch (Throwable e) {
            if (prefs.getString("encrypted_pin", null) == null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("fingerprint flag","N");
                editor.commit();
            }
            return false;
        }
    }

    // implemented in native code
    private static native int action(String input);

    /**
     * Every key except PROFILE_NAME_LOCATION is required. A missing one throws before commit, so
     * no preference is written and configStore is not updated.
     */
    private void saveServerConfig(String s) {
        try {
            JSONObject txRespObj = (JSONObject) new JSONTokener(s).nextValue();
            JSONObject signedData = (JSONObject) txRespObj.get("SIGNED_DATA");
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("config_version", signedData.getString("CONFIG_VERSION"));
            edit.putString("app_mode", signedData.getString("APP_MODE"));
            edit.putString("sdk_config_location", signedData.getString("SDK_CONFIG_LOCATION"));
            edit.putString("sign_in_method", signedData.getString("SIGN_IN_METHOD"));
            edit.putString("otp_spec", signedData.getString("OTP_SPEC"));
            edit.putString("signature_spec", signedData.getString("SIGNATURE_SPEC"));
            edit.putString("cert_pin_pubkey_one", signedData.getString("CERT_PIN_PUBKEY_ONE"));
            edit.putString("cert_pin_pubkey_two", signedData.getString("CERT_PIN_PUBKEY_TWO"));
            edit.putBoolean("force_version_check", signedData.getBoolean("FORCE_VERSION_CHECK"));
            edit.putInt("frontier_retry", signedData.getInt("FRONTIER_RETRY"));
            edit.putString("frontier_base_url", signedData.getString("FRONTIER_BASE_URL"));
            // PROFILE_NAME_LOCATION is optional and falls back to "USER_CHOSEN_PROFILE_NAME".
            try {
                String q = signedData.getString("PROFILE_NAME_LOCATION");
                if (q != null) {
                    edit.putString("profile_name_location_key",q);
                } else {
                    edit.putString("profile_name_location_key","USER_CHOSEN_PROFILE_NAME");
                }
            } catch (Exception e) {
                edit.putString("profile_name_location_key","USER_CHOSEN_PROFILE_NAME");
            }
            edit.commit();
            // The raw response string is stored only after the parsed fields have been committed.
            App.configStore.saveConfig(s);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registration mode "484" posts to App.frontierCache as a complete URL. All other modes post
     * to the resolved base URL plus "/rse/submitConfCode".
     */
    private void submitConfirmationCode() {
        if (confirmPinText != null) {
            activatingProgress.setVisibility(View.GONE);
        }
        if (NetworkUtils.isNetworkConnected(this)) {
            ServerEndpoint ep = new ServerEndpoint();

            HashMap<String, String> aa = new HashMap<String, String>();
            aa.put("regcode", App.primaryProfile);
            aa.put("serialNumber", appProfile.getSerialNumber());
            aa.put("confcode", App.mainCodeCache);
            aa.put("registrationMode", App.getRegistrationMode(this));
            ep.setHeaders(aa);

            URL j = null;
            try {
                if (App.getRegistrationMode(this).equals("484")) {
                    j = new URL(App.frontierCache);
                } else {
                    ep.setUrl("/rse/submitConfCode");
                    j = new URL(ServerEndpoint.resolveBaseUrl(this) + "/rse/submitConfCode");
                }
            } catch (MalformedURLException e) {
                showMessageDialog(true, R.string.E_4, null, -1, false, -99);
            }
            ep.setParsedUrl(j);
            confCodeTask = (ProfileTask) new ProfileTask().execute(ep);
        } else {
            App.noNetwork = true;
            showMessageDialog(true, R.string.E_3, null, -1, false, -99);
        }
    }

    /**
     * The two headers carry the values produced by generateSoftKey and generateHardKey.
     */
    private void submitRegistrationRequest() {
        progressBar.setVisibility(View.GONE);
        if (NetworkUtils.isNetworkConnected(this)) {
            ServerEndpoint u = new ServerEndpoint();
            u.setUrl("/rse/submitRegistrationRequest");
            HashMap<String, String> aa = new HashMap<String, String>();
            aa.put("pushCredentials", App.signatureCache);
            aa.put("wrappedPIN", App.otpSpecCache);
            u.setHeaders(aa);
            URL q = null;
            try {
                q = new URL(ServerEndpoint.resolveBaseUrl(this) + "/rse/submitRegistrationRequest");
            } catch (MalformedURLException e) {
                showMessageDialog(true, R.string.E_4, null, -1, false, -99);
            }
            u.setParsedUrl(q);
            activationTask = (PinTask) new PinTask().execute(u);
        } else {
            App.noNetwork = true;
            showMessageDialog(true, R.string.E_3, null, -1, false, -99);
        }
    }

    /**
     * nextButton2 is touched only when attemptCount is 5. It is then enabled exactly when
     * biometrics are available; other counts leave it as it was.
     */
    private void updateNextButton() {
        try {
            SdkResult q = appProfile.loadProfile(App.trxnProfileCache);
            if (q.code==0) {
                if (App.attemptCount == 5) {
                    if (BiometricAuthenticator.isAvailable(this)) {
                        nextButton2.setEnabled(true);
                    } else {
                        nextButton2.setEnabled(false);
                    }
                }
                return;
            } else {
                App.pendingRegistration = true;
                showMessageDialog(true, R.string.E_21, null, -1, false, -99);
                return;
            }

        } catch (Throwable e) {
            App.pendingRegistration = true;
            showMessageDialog(true, R.string.E_21, null, -1, false, -99);
        }
    }

    /**
     * Writes the same preference keys as saveServerConfig. Keep the two lists in step when adding
     * a key.
     */
    private void saveDefaultConfig() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("config_version", "");
        editor.putString("app_mode", "mSign|mSignQR|mSignIA");
        editor.putString("sdk_config_location", "SDK_CONFIG_LOCATION_LOCAL");
        editor.putString("sign_in_method", "PIN_AND_FINGERPRINT");
        editor.putString("otp_spec", "TIME_BASED|EVENT_BASED");
        editor.putString("signature_spec", "TIME_BASED|EVENT_BASED");
        editor.putString("cert_pin_pubkey_one", "");
        editor.putString("cert_pin_pubkey_two", "");
        editor.putBoolean("force_version_check", true);
        editor.putInt("frontier_retry", 0);
        editor.putString("frontier_base_url", "");
        editor.putString("profile_name_location_key", "USER_CHOSEN_PROFILE_NAME");
        editor.commit();
        App.configStore.saveConfig("");
    }

    /**
     * AppConfig.logEnabled chooses the source: the text field when false, the pin pad when true.
     * Only a PIN of exactly 8 characters is accepted; null or any other length shows E_38.
     */
    private void confirmPin() {

        char[] pin2;

        if (!AppConfig.logEnabled) {
            pin2 = codeInput.getText().toString().toCharArray();
        } else {
            pin2 = pinPad.getPinValue();
        }
        if (pin2 != null && pin2.length == 8) {
            // good to go
            App.secretChars = pin2;
            // The PIN now lives only in App.secretChars before the activity returns RESULT_OK.
            pinChars = null; // discard our work space
            setResult(RESULT_OK);
            finish();
            return;
        } else {
            showMessageDialog(true, R.string.E_38, null, -1, false, -99);
        }
    }

    /**
     * Only one overlay is ever added, so repeat calls do nothing while one exists. It is sized to
     * the full display and placed in rl_activity_top.
     */
    private void showScrambledPad(byte[] texture) {
        if (overlayView != null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
        overlayView = new DialogView(this, texture);
        RelativeLayout ll1 = (RelativeLayout) findViewById(R.id.rl_activity_top);
        overlayView.setLayoutParams(ll1.getLayoutParams());
        ll1.addView(overlayView, params);
    }

    /**
     * Creates the HARD key from App.hardKeySource with OAEP padding. The result goes into
     * App.otpSpecCache and is sent as "wrappedPIN". This needs generateSoftKey to have filled
     * App.signatureCache first.
     */
    private void generateHardKey() {
        String alias = "HARD";
        try {
            progressBar.setVisibility(View.VISIBLE);
            String postCode = App.hardKeySource;
            SdkResult x = appProfile.createKey(postCode, AppConfig.oaepPadding, alias);
            if (x.code == 0) {
                App.otpSpecCache = x.value;
                submitRegistrationRequest();
                return;
            } else if (x.code == -1007) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_12), -1, false, -99);
                return;
            } else if (x.code == -1005) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_12), -1, false, -99);
                return;
            } else if (x.code == -1002) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_12), -1, false, -99);
                return;
            } else if (x.code == -1003) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_12), -1, false, -99);
                return;
            } else if (x.code == -1001) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_12), -1, false, -99);
                return;
            } else {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_12), -1, false, -99);
            }
        } catch (Throwable e) {
            App.pendingRegistration = true;
            showMessageDialog(false, -99, getString(R.string.E_12), -1, false, -99);
        }
    }
}
