/*
 * Runs a multi-step device registration screen whose step is picked by App.attemptCount and whose
 * layout comes from App.retryCount. onResume binds that step's views to static fields and starts
 * its work. The work is a chain of AsyncTasks whose onPostExecute calls the next method: version
 * check, environment checks, config load, fetchpks, public key request, key wrapping, registration
 * submission, activation and confirmation code. The SDK work goes through appProfile (a
 * SecureKeyStore) and App.sdkHandle. Most steps end with setResult plus finish, and the caller
 * chooses the next step from the result code. The state is shared through App statics and through
 * static views that ErrorDialogFragment reads to choose its own result codes.
 */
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
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import au.com.belvivik.msign.i.DisplayConfig;
import au.com.belvivik.msign.network.EnvironmentChecker;
import au.com.belvivik.msign.network.IntegrityChecker;
import au.com.belvivik.msign.security.ApkIntegrityChecker;
import au.com.belvivik.msign.security.InstalledAppChecker;
import au.com.belvivik.msign.security.SignatureVerifier;
import au.com.belvivik.msign.ui.PackageChecker;
import au.com.belvivik.msign.ui.Resize;
import au.com.belvivik.msign.ui.RuntimeChecker;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import android.util.Pair;
import au.com.belvivik.msign.i.KeyStoreHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import org.json.JSONException;
import android.Manifest;
import android.content.BroadcastReceiver;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import au.com.belvivik.msign.security.DeviceIdentifier;
import au.com.belvivik.msign.security.TextUtil;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import au.com.belvivik.msign.security.AccessibilityHelper;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import androidx.core.app.NotificationManagerCompat;
import app.crypto.PinVault;
import java.util.ArrayList;
import android.os.AsyncTask;
import au.com.belvivik.msign.network.HttpRequest;
import au.com.belvivik.msign.network.SecureHttpClient;
import au.com.belvivik.msign.network.UserProfile;
import android.util.Base64;
import prefs.store.SharedPrefsStore;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Typeface;
import java.nio.charset.StandardCharsets;

/**
 * Activity to handle the registration flow.
 * Drives the registration steps; each resume configures the step that App.attemptCount selects.
 * Registration screen that runs three background requests (config load, push registration and
 * public key request) and ends by calling finish() with a result code: RESULT_OK, 32, 318 or 319.
 * Registration screen. Its static view fields and flags are shared with ErrorDialogFragment, whose
 * button handlers read and reset them directly, so every Registration instance sees the same
 * values.
 */
public class Registration extends AppCompatActivity {

    /**
     * Holds the last fragment shown by showMessageDialog. resetState, onCreate, onKeyDown and
     * onPause dismiss it through this field, so a dialog shown any other way is not dismissed by
     * them.
     */
    ErrorDialogFragment dialogFragment = null;
    /**
     * Replaced by each task's onPreExecute and dismissed in its onPostExecute. Only the newest
     * dialog is reachable from here, so a task started while another's dialog is open leaves the
     * first one to be dismissed by no one but its own task.
     */
    ProgressDialog progressDialog = null;
    /**
     * The app's private preferences file. onCreate and handleTransportResponse assign it, and
     * every preference read or write in this class goes through it.
     */
    SharedPreferences prefs = null;
    /**
     * Key store for the profile named in App.appConfigHolder. onCreate, handleTransportResponse,
     * applySdkConfig and ConfigLoadTask reload it after the holder's name or config changes.
     */
    SecureKeyStore appProfile = null;
    /**
     * Non-null while the error overlay is attached to rl_activity_top. showScrambledPad adds one
     * overlay at most, onBackPressed ignores back while it is shown, and only step 1 of onResume
     * removes it.
     */
    DialogView overlayView = null;
    private boolean hasNetworkError = false;
    /**
     * Set by showPinLockout at step 6. The step-6 dialog handler reads it and retries the
     * biometric prompt when the sensor is available.
     */
    boolean fingerprintChangePending = false;
    /**
     * Set by confirmPendingUser when the pending profile name already exists. The step-6 dialog
     * handler then only clears it, plus the PIN when signing is pending, instead of finishing.
     */
    boolean busy = false;
    /**
     * True once the user left through recent apps (API 30+) or onUserLeaveHint ran. onPause then
     * calls resetState. Every onResume clears it, and the step 5 and 6 dialog handlers use it to
     * choose a config refetch.
     */
    private boolean fingerprintListening;

    /**
     * The tasks are kept in static fields so that resetState, onKeyDown and onPause can cancel
     * every request started by any instance. checkVersion starts configTask, fetchConfig starts
     * verifyTask, requestRegistration starts fetchTask, requestPublicKey starts checkTask,
     * submitRegistrationRequest starts activationTask, fetchMessage starts confTask and
     * submitConfirmationCode starts confCodeTask.
     */
    private static PushRegisterTask configTask;
    private static ConfigLoadTask verifyTask;
    private static StatusCheckTask fetchTask;
    private static RequestPublicKeyTask checkTask;
    private static PinTask activationTask;
    private static ConfigFetchTask confTask;
    private static ProfileTask confCodeTask;

    /**
     * The views below are bound by the step that uses them in onResume. They keep their last value
     * across instances, so code run at a later step may see views from an earlier layout.
     */
    static ProgressBar progressBar;
    static Button actionButton;
    static Handler handler;
    static EditText codeInput; // PIN entry field
    static EditText et_selectpin;
    static TextView activatingText;
    static ProgressBar activatingProgress;
    static KeyPadCompoundView kpActivationName;
    static Button nextButton2;

    /**
     * Step-4 pin pad value. onPause saves it, onResume restores it, and resetState and the dialog
     * handlers clear it.
     */
    static char[] pinChars;

    private KeyRecord activeProfile;
    /**
     * onResume sets it on every resume. resetState, and onPause while App.profileFlag is set
     * outside step 1, consume it to call finish once.
     */
    private boolean finishPending;

    /**
     * Encrypting cipher. verifyStoredCredentials initialises it through KeyStoreHelper for the
     * biometric prompt, and saveEncryptedPin then uses it.
     */
    private Cipher cipher = RsaSignatureVerifier.getEncryptCipher();

    /**
     * Called by onUserLeaveHint below API 30 and by onPause once fingerprintListening is set. It
     * records which step was left, drops state that must not outlive the step, stops all timers
     * and tasks, and finishes once when finishPending is still set.
     */
    private void resetState() {

        // A finishing activity needs no reset, and finish would otherwise be called twice.
        if (isFinishing()) return;

        // On API 33+ at step 1, a set App.biometricEnabled is consumed and the whole reset is
        // skipped this one time. onRequestPermissionsResult clears the same flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && App.attemptCount==1 ) {
            if (App.biometricEnabled) {
                App.biometricEnabled = false;
                return;
            }
        }

        // Cleared on every reset. completeRegistration sets it after a failed decrypt, and the
        // step-6 dialog then returns 303.
        App.appLocked = false;

        if (App.attemptCount != 1) {
            // Outside step 1, profileFlag marks the step as left and versionCheckFlag keeps its
            // number. Step 1 of onResume uses both to show E_26 or to rerun checkVersion. For
            // example, leaving step 6 unactivated leads to E_26.
            App.profileFlag = true;
            App.versionCheckFlag = App.attemptCount;
        } else {
            if (secondaryDialog != null) {
                secondaryDialog.dismiss();
                secondaryDialog = null;
            }
        }

        if (App.attemptCount != 4) {
            // An inter-app connection survives only a reset taken at step 4, the code entry step.
            App.connected = false;
        }

        // App.waitingTransportMessage survives only for counts 4, 11, 12 and 101. handleTransportResponse
        // parses it and returns false once it has been cleared.
        if (App.attemptCount != 4 &&
                App.attemptCount !=12 &&
                App.attemptCount !=11 &&
                App.attemptCount !=101) {
            App.waitingTransportMessage = null;
        }

        if (App.attemptCount == 6 ||
                App.attemptCount == 7 ||
                App.attemptCount == 8) {
            // Steps 6 to 8 drop the 8-character secret, so it is not reused after leaving PIN
            // selection.
            App.secretChars = null;
        }

        if (App.registrationDone) {
            if (App.attemptCount == 4 || App.attemptCount == 3) {
                // After a completed registration, leaving step 3 or 4 marks the profile to be
                // kept. Step 1 of onResume then moves App.appConfigHolder into appProfilePrev.
                App.whispererFlag = true;
            }
        }

        // Re-arms checkVersion, which runs only while App.appReady is true and clears it when it
        // starts a request.
        App.appReady = true;

        if (handler != null) {
            // Drops delayed retries posted by ConfigFetchTask and StatusCheckTask before the tasks
            // themselves are cancelled.
            handler.removeCallbacksAndMessages(null);
        }

        if (configTask != null) {
            // cancel(true) runs each task's onCancelled. For PushRegisterTask this calls
            // verifyEnvironment.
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
            dialogFragment.dismiss();
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Step 4 keeps the typed code so onPause can save it. Every other step clears both input
        // forms.
        if (App.attemptCount != 4) {
            if (pinPad != null) {
                pinPad.clearPin();
                pinChars = null;
            }
            if (codeInput != null) {
                codeInput.setText("");
            }
        }

        // Both values are reset on each leave. They are not read in this class.
        App.keyValueSeen = 0;
        App.timeoutFlag = false;

        // Finishes once per resume, so coming back shows the caller's next screen instead of this
        // step.
        if (finishPending) {
            finishPending = false;
            finish();
        }
    }

    /**
     * Sets prefs and appProfile, then parses App.waitingTransportMessage as {"m":…, "o":…, "c":{"i":…,
     * "d":…}} and passes it to appProfile.processIntent. Returns true only for instruction 100, 98
     * or 196. A missing instruction reads as -1, so it returns false like any other code or any
     * exception.
     */
    private boolean handleTransportResponse() {

        // Loaded again here because onResume step 24 may call this before the config holder is
        // used anywhere else in this instance.
        prefs = getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
        appProfile = App.getExternalSdkConfig(this, App.appConfigHolder.getName());
        appProfile.clearTransaction();

        try {
            // A missing "m", "o", "c", "i" or "d" key makes getString or getJSONObject throw, and
            // the catch below turns that into false.
            JSONObject txRespObj = (JSONObject) new JSONTokener(App.waitingTransportMessage).nextValue();
            String mode = txRespObj.getString("m");
            String ee = txRespObj.getString("o");
            if (mode == null) { return false; }
            JSONObject ff = txRespObj.getJSONObject("c");
            if (ff == null) {
                return false;
            }
            String ffx = ff.getString("i");
            String ffy = ff.getString("d");
            if (ffx == null) { return false; }
            if (ffy == null) { return false; }
            // "i" is inserted without quotes and "d" inside quotes. For i = 5 and d = abc the
            // result is {"i":5,"d":"abc"}, so "i" must already be JSON-valid text.
            String newConfig = "{\"i\":" + ffx + ",\"d\":\"" + ffy + "\"}";
            Intent t1 = new Intent();
            // parseIntentExtras reads the four extras. The "salt" value is the constant "1" here
            // and in parseResponseIntent.
            t1.putExtra("salt", "1");
            t1.putExtra("m", mode);
            t1.putExtra("o", ee);
            t1.putExtra("c", newConfig);
            Intent t2 = appProfile.parseIntentExtras(t1);
            if (t2 == null) { return false; }
            int instruction = t2.getIntExtra("instruction", -1);
            String data1 = t2.getStringExtra("otp");
            String data2 = t2.getStringExtra("data");
            // The "otp" extra goes to App.trxnDataCache, which fetchMessage sends as its ticket
            // header. The "data" extra goes to App.trxnOtpCache, which handleTransportIntent later
            // passes to parseDecryptedMessage.
            switch (instruction) {
                case 100:
                    App.trxnDataCache = data1;
                    App.trxnOtpCache = data2;
                    fetchMessage();
                    return true;
                case 98:
                case 196:
                    // A transport-key instruction skips the message fetch and activates straight
                    // away with the fixed pin string "USE_TRANSPORT_KEY".
                    verifyPinWithServer("USE_TRANSPORT_KEY");
                    return true;
                default: return false;
            }
        } catch (Exception e) { return false; }
    }

    /**
     * Third link of the key chain after RequestPublicKeyTask and loadSoftKey. It imports the HARD
     * public key from App.currentTrxnData, which holds the requestPK token. On code 0 it clears
     * that value and continues with updateAppMode. Every other code, and any Throwable, marks the
     * registration pending and shows E_7, which the step-9 dialog handler turns into result 303.
     */
    private void loadHardKey() {
        progressBar.setVisibility(View.VISIBLE);
        try {
            SdkResult q = appProfile.importPublicKey("HARD", App.currentTrxnData);
            if (q.code==0) {
                // The imported key text is not needed after a successful import.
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
     * Stores App.profileCache (the fetchpks "pks") under "UNICORN-X" and, on success, loads the
     * profile through updateNextButton. Any failure shows E_21.
     */
    private void checkUnicornKey() {
        // storeProtectedKey reports failure through its code. Either a non-zero code or a thrown
        // error leads to the same E_21 path, which sets App.pendingRegistration.
        try {
            SdkResult q = appProfile.storeProtectedKey("UNICORN-X", App.profileCache);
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
     * First link of the key chain started by RequestPublicKeyTask. It imports the SOFT public key
     * from App.currentOtp (the requestPK "email" field). On code 0 it clears that value and
     * imports HARD through loadHardKey. Codes -1002, -1003, any other code and any Throwable all
     * end in E_6 with App.pendingRegistration set.
     */
    private void loadSoftKey() {

        progressBar.setVisibility(View.VISIBLE);

        try {
            progressBar.setVisibility(View.VISIBLE);
            SdkResult q = appProfile.importPublicKey("SOFT", App.currentOtp);
            if (q.code == 0) {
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
     * Shown on back at step 13. Yes returns result 21 with App.activeFlag and App.appReady set. No
     * leaves the dialog closed and the activity open.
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

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                     @Override
                                     public boolean onKey(DialogInterface dialog, int keyCode,
                                                          KeyEvent event) {
                                         // The listener sees every key event while the dialog is
                                         // up, so at step 13 any key press, not only back, clears
                                         // App.registrationDone.
                                         if (App.attemptCount==13) {
                                             App.registrationDone=false;
                                         }
                                         // Consumes a non-canceled back press, so back does not
                                         // dismiss this dialog even though it is cancelable.
                                         return (keyCode == KeyEvent.KEYCODE_BACK
                                              && event.getAction() == KeyEvent.ACTION_DOWN
                                              && !event.isCanceled());
                                     }});

        AlertDialog alert_confirm = builder.create();

        alert_confirm.show();
    }

    /**
     * Shown on back at step 10. Yes deletes the SOFT and HARD key material and returns result 20.
     * A failure while deleting is ignored, so the result is 20 either way.
     */
    private void showResetConfirm() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_dialog_title_warning);
        builder.setMessage(R.string.C_2);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.btn_title_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    appProfile.clearKeyMaterial("SOFT");
                    appProfile.clearKeyMaterial("HARD");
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
     * Fourth link of the key chain. It encrypts App.lastError, the push registration JSON built by
     * updateAppMode, under the SOFT key with AppConfig.envelopePadding. The ciphertext becomes
     * App.signatureCache, which submitRegistrationRequest sends as pushCredentials. Every failure
     * code (-1007, -1005, -1002, -1003, -1001, other) and any Throwable ends in E_10 with
     * App.pendingRegistration set.
     */
    private void generateSoftKey() {

        String alias = "SOFT";

        try {
            progressBar.setVisibility(View.VISIBLE);
            String postCode = App.lastError;
            SdkResult x = appProfile.encryptWithKey(postCode, AppConfig.envelopePadding, alias);
            if (x.code == 0) {
                App.signatureCache = x.value;
                // requestDigest continues the chain with the PIN digest and the HARD key.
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
     * With no network it sets App.trxnInProgress and shows E_3 instead of starting the task.
     */
    private void requestPublicKey() {
        // The inline progress bar is hidden because RequestPublicKeyTask shows its own progress
        // dialog in onPreExecute.
        progressBar.setVisibility(View.GONE);
        if (NetworkUtils.isNetworkConnected(this)) {
            ServerEndpoint s = new ServerEndpoint();
            // The path is stored both as a string and as a parsed URL. Only the parsed URL is read
            // by the task.
            s.setUrl("/rse/requestPK");
            URL q = null;
            try {
                String u = ServerEndpoint.resolveBaseUrl(this);
                q = new URL(u + "/rse/requestPK");
            } catch (MalformedURLException e) {
                showMessageDialog(true, R.string.E_4, null, -1, false, -99);
                return;
            }
            s.setParsedUrl(q);
            checkTask = (RequestPublicKeyTask) new RequestPublicKeyTask().execute(s);
        } else {
            // App.trxnInProgress makes the step-9 dialog handler return result 304.
            App.trxnInProgress = true;
            showMessageDialog(true, R.string.E_3, null, -1, false, -99);
        }
    }

    /**
     * Encrypts the PIN with this.cipher, which verifyStoredCredentials must already have
     * initialised and the biometric prompt unlocked. It stores the ciphertext and the cipher's IV
     * as hex under encrypted_pin and encryption_iv. completeRegistration at step 6 later decrypts
     * that pair with decryptCipher. It returns false on any failure.
     */
    private boolean saveEncryptedPin(char[] secretToSave) {

        try {
            // String.getBytes() with no charset uses the platform default. completeRegistration
            // decodes with new String(bytes), which uses the same default.
            byte[] bytes = new String(secretToSave).getBytes();
            byte[] encryptedBytes = cipher.doFinal(bytes);
            // The IV is read after doFinal and stored next to the ciphertext, because
            // verifyStoredCredentials needs it to initialise decryptCipher.
            byte[] iv = cipher.getIV();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("encrypted_pin", CryptoUtils.toHex(encryptedBytes));
            editor.putString("encryption_iv", CryptoUtils.toHex(iv));
            // commit writes synchronously, so the values are on disk before verifyPinWithServer
            // goes on to submitConfirmationCode.
            editor.commit();

            return true;

        } catch (Throwable e) {
            // When no earlier encrypted PIN exists, fingerprint sign-in is switched off, since it
            // would have no stored PIN to decrypt. An existing pair is kept and the flag left
            // alone.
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
     * no preference is written and App.appConfigHolder is not updated.
     */
    private void saveServerConfig(String s) {
        // Called only by applySdkConfig, and only after App.verifySignedConfig accepted the same
        // string. The values come from the SIGNED_DATA object, not from the top level.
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
            // getBoolean and getInt throw on a missing or mistyped value, and the outer catch then
            // drops the whole edit.
            edit.putBoolean("force_version_check", signedData.getBoolean("FORCE_VERSION_CHECK"));
            edit.putInt("frontier_retry", signedData.getInt("FRONTIER_RETRY"));
            edit.putString("frontier_base_url", signedData.getString("FRONTIER_BASE_URL"));
            try {
                // getString throws when PROFILE_NAME_LOCATION is absent, so the catch supplies the
                // user-chosen default. The null branch is the same default.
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
            // The full signed JSON becomes the holder's tag. verifyPinWithServer passes it to
            // importLegacy, ProfileTask saves it with the profile, and the About dialog reads
            // PROFILE_NAME_LOCATION back out of it.
            App.appConfigHolder.setTag(s);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after a successful activation in verifyPinWithServer, and again by the step-13 dialog
     * handler when a transaction was in progress in mode "484". It posts the registration code,
     * the key store serial, the activation output and the registration mode, and ProfileTask
     * handles the reply.
     */
    private void submitConfirmationCode() {
        if (activatingProgress != null) {
            // Hides the step-10 activating spinner while ProfileTask shows its own progress
            // dialog. It is null when step 10 was never bound.
            activatingProgress.setVisibility(View.GONE);
        }
        if (NetworkUtils.isNetworkConnected(this)) {
            ServerEndpoint ep = new ServerEndpoint();

            HashMap<String, String> aa = new HashMap<String, String>();
            aa.put("regcode", App.primaryProfile);
            aa.put("serialNumber", appProfile.getSerialNumber());
            // App.mainCodeCache is the value returned by activate in verifyPinWithServer.
            aa.put("confcode", App.mainCodeCache);
            aa.put("registrationMode", App.getRegistrationMode(this));
            ep.setHeaders(aa);

            URL j = null;
            try {
                // Mode "484" posts to App.frontierCache, the fetchpks birthDate field, used as a
                // full URL. Every other mode posts to the base URL plus /rse/submitConfCode.
                if (App.getRegistrationMode(this).equals("484")) {
                    j = new URL(App.frontierCache);
                } else {
                    ep.setUrl("/rse/submitConfCode");
                    j = new URL(ServerEndpoint.resolveBaseUrl(this) + "/rse/submitConfCode");
                }
            } catch (MalformedURLException e) {
                showMessageDialog(true, R.string.E_4, null, -1, false, -99);
                return;
            }
            ep.setParsedUrl(j);
            confCodeTask = (ProfileTask) new ProfileTask().execute(ep);
        } else {
            App.trxnInProgress = true;
            showMessageDialog(true, R.string.E_3, null, -1, false, -99);
        }
    }

    /**
     * Last link of the key chain. It posts the SOFT-wrapped push credentials and the HARD-wrapped
     * PIN digest, and PinTask handles the reply.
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
                return;
            }
            u.setParsedUrl(q);
            activationTask = (PinTask) new PinTask().execute(u);
        } else {
            App.trxnInProgress = true;
            showMessageDialog(true, R.string.E_3, null, -1, false, -99);
        }
    }

    /**
     * Despite its name, this method syncs the key store's server time from App.trxnProfileCache,
     * the fetchpks title field. At step 5 it then enables the fingerprint button only when
     * BiometricAuthenticator reports a sensor. A non-zero code or any Throwable shows E_21 with
     * App.pendingRegistration set.
     */
    private void updateNextButton() {
        try {
            SdkResult q = appProfile.syncServerTime(App.trxnProfileCache);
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
     * Writes the built-in defaults for every key that saveServerConfig writes, and clears the
     * config tag. onResume step 1 calls it on every resume, so a signed config applied later
     * through saveServerConfig replaces these values for that run.
     */
    private void saveDefaultConfig() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("config_version", "");
        // Values that hold more than one option are joined with "|", and App.getAppModes splits
        // them into a set.
        editor.putString("app_mode", "mSign|mSignQR|mSignIA");
        editor.putString("sdk_config_location", "SDK_CONFIG_LOCATION_LOCAL");
        editor.putString("sign_in_method", "PIN_AND_FINGERPRINT");
        editor.putString("otp_spec", "TIME_BASED|EVENT_BASED");
        editor.putString("signature_spec", "TIME_BASED|EVENT_BASED");
        editor.putString("cert_pin_pubkey_one", "");
        editor.putString("cert_pin_pubkey_two", "");
        editor.putBoolean("force_version_check", true);
        editor.putInt("frontier_retry", 0);
        // No signed config names a base URL here, so the requests go to the registration server.
        editor.putString("frontier_base_url", App.getFrontierUrl(this));
        editor.putString("profile_name_location_key", "USER_CHOSEN_PROFILE_NAME");
        editor.commit();
        // An empty tag means no signed config has been applied yet in this run.
        App.appConfigHolder.setTag("");
    }

    /**
     * Step-4 code entry, called by the continue button and by the pin pad's completion listener.
     * AppConfig.logEnabled picks the input, as in onResume step 4. Only exactly 8 characters are
     * accepted: they become App.secretChars and the step returns RESULT_OK. For example, 7 or 9
     * characters show E_38 and keep the step open.
     */
    private void confirmPin() {

        char[] pin2;

        if (!AppConfig.logEnabled) {
            pin2 = codeInput.getText().toString().toCharArray();
        } else {
            pin2 = pinPad.getPinValue();
        }
        // getPinValue may return null, which fails the check the same way a wrong length does.
        if (pin2 != null && pin2.length == 8) {
            // good to go
            App.secretChars = pin2;
            // Only the static workspace is dropped. App.secretChars holds the same array, and
            // onResume step 13 later passes it to verifyPinWithServer in mode "484".
            pinChars = null; // discard our work space
            setResult(RESULT_OK);
            finish();
            return;
        } else {
            showMessageDialog(true, R.string.E_38, null, -1, false, -99);
        }
    }

    /**
     * Attaches a full-screen DialogView with the given message bytes to rl_activity_top, unless an
     * overlay is already present. When several checks fail in one pass, only the first message is
     * drawn.
     */
    private void showScrambledPad(byte[] texture) {
        if (overlayView != null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // Sized to the whole display in pixels, read through the deprecated default-display
        // metrics.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
        overlayView = new DialogView(this, texture);
        RelativeLayout topLayout = findViewById(R.id.rl_activity_top);
        overlayView.setLayoutParams(topLayout.getLayoutParams());
        topLayout.addView(overlayView, params);
    }

    /**
     * Fifth link of the key chain. It encrypts App.hardKeySource, the PIN digest from
     * requestDigest, under the HARD key with AppConfig.oaepPadding. The result becomes
     * App.otpSpecCache, sent as wrappedPIN. Every failure code and any Throwable shows E_12 with
     * App.pendingRegistration set.
     */
    private void generateHardKey() {
        String alias = "HARD";
        try {
            progressBar.setVisibility(View.VISIBLE);
            String postCode = App.hardKeySource;
            SdkResult x = appProfile.encryptWithKey(postCode, AppConfig.oaepPadding, alias);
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

    /**
     * Shows the message or menu dialog built from the six arguments, unless the activity is
     * finishing. dialogFragment keeps it so that later code can dismiss it.
     */
    public void showMessageDialog(boolean errType, int intErrMsg, String stringErrMsg, int msgType, boolean isMenu, int menuText) {
        // The fragment stores all six values in its arguments, so a recreated fragment rebuilds
        // the same dialog.
        dialogFragment = ErrorDialogFragment.newInstance(errType, intErrMsg, stringErrMsg, msgType, isMenu, menuText);
        // DialogFragment.show can throw once the activity state has been saved. That exception is
        // caught and printed, and no dialog appears.
        try {
            if (!isFinishing())
                dialogFragment.show(getSupportFragmentManager(), "Dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the MOBILE or SDK config from url; ConfigLoadTask reads the type from the
     * configType header and applies the reply.
     */
    private void fetchConfig(String url, String type) {
        // The configType header is read back by ConfigLoadTask.doInBackground and is not what
        // selects the URL. The caller passes the full URL.
        ServerEndpoint ep = new ServerEndpoint();
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("configType", type);
        ep.setHeaders(headers);
        try {
            ep.setParsedUrl(new URL(url));
        } catch (MalformedURLException e) {
            showMessageDialog(true, R.string.E_4, null, -1, false, -99);
            return;
        }
        verifyTask = (ConfigLoadTask) new ConfigLoadTask().execute(ep);
    }

    /**
     * Shows the continue/cancel confirmation dialog for the pending profile kept in
     * appProfilePrev. Continue returns 320 or 321 with it installed (312 when there is none);
     * cancel drops it and stays.
     */
    private void showConfirmDialog() {
        // App.ready is cleared before the dialog opens, so verifyEnvironment and
        // onRequestPermissionsResult, which both check it, do not open a second copy.
        App.ready = false;
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
        confirmBuilder.setCancelable(false);
        confirmBuilder.setTitle(R.string.alert_dialog_title_info);
        confirmBuilder.setMessage(R.string.MS_C4);
        confirmBuilder.setPositiveButton(R.string.btn_title_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (appProfilePrev != null) {
                    App.appConfigHolder = appProfilePrev;
                    appProfilePrev = null;
                    App.registrationDone = true;
                    // Result 320 needs an 8-character secret with no NUL character. Any other
                    // secret, or none, gives 321.
                    if (App.secretChars != null && App.secretChars.length == 8 &&
                            !new String(App.secretChars).contains("\0")) {
                        setResult(320);
                    } else {
                        setResult(321);
                    }
                } else {
                    // With no kept profile, a fresh holder is installed and the result is 312.
                    App.appConfigHolder = new KeyRecord();
                    setResult(312);
                }
                finish();
                dialog.dismiss();
            }
        });
        confirmBuilder.setNegativeButton(R.string.btn_title_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel ends the inter-app session: the waiting message and the connection flag
                // are cleared and the kept profile is dropped, and the activity stays open.
                App.waitingTransportMessage = null;
                App.connected = false;
                appProfilePrev = null;
                dialog.dismiss();
            }
        });
        errorDialog = confirmBuilder.create();
        errorDialog.show();
    }

    /**
     * True when no server or inter-app response waits in App.waitingTransportMessage, or when appProfile
     * accepts the waiting one (parsed as handleTransportResponse does). Both callers pass
     * (true, false).
     */
    private boolean parseResponseIntent(boolean serverResponse, boolean interAppResponse) {
        // With no inter-app connection, or no waiting message, there is nothing to check, so it
        // returns true.
        if (!App.connected || App.waitingTransportMessage == null) {
            return true;
        }
        try {
            JSONObject txRespObj = (JSONObject) new JSONTokener(App.waitingTransportMessage).nextValue();
            JSONObject ff = txRespObj.getJSONObject("c");
            Intent t1 = new Intent();
            t1.putExtra("salt", "1");
            t1.putExtra("m", txRespObj.getString("m"));
            t1.putExtra("o", txRespObj.getString("o"));
            // The "c" value is rebuilt as in handleTransportResponse. Only a non-null parse result
            // is required here, and the instruction is not inspected.
            t1.putExtra("c", "{\"i\":" + ff.getString("i") + ",\"d\":\"" + ff.getString("d") + "\"}");
            return appProfile.parseIntentExtras(t1) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the fetched message (App.regIdCache) with appProfile, as MSign does for a pushed one.
     * A transport-key instruction (98 or 196) goes on to activation as in handleTransportResponse;
     * anything else marks the registration pending and shows E_21.
     */
    private void handleTransportIntent() {
        try {
            // Uses the fetchmessage secret together with the two values cached from instruction
            // 100.
            Intent launchIntent = appProfile.parseDecryptedMessage(App.regIdCache, App.trxnOtpCache, App.trxnDataCache);
            int instruction = launchIntent == null ? -1 : launchIntent.getIntExtra("instruction", -1);
            // The three cached values are cleared before the instruction is checked. A retry after
            // any failure therefore needs a new transport message and a new fetch.
            clearKeyCache();
            if (instruction == 98 || instruction == 196) {
                verifyPinWithServer("USE_TRANSPORT_KEY");
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        App.pendingRegistration = true;
        showMessageDialog(false, -99, getString(R.string.E_21), -1, false, -99);
    }

    /**
     * Builds the push registration (JSON key "pushCredentials") for the stored registration id
     * into App.lastError, which generateSoftKey then wraps under SOFT.
     */
    private void updateAppMode() {
        // The .value is read without checking the result code, so a failed build passes null on to
        // generateSoftKey.
        App.lastError = appProfile.buildPushRegistration(App.getRegId(this)).value;
        generateSoftKey();
    }

    /**
     * Digests the confirmed PIN into App.hardKeySource, which generateHardKey wraps under HARD.
     */
    private void requestDigest() {
        // App.keyChars is the zero-padded PIN set by onClickConfirmPin. As in updateAppMode, the
        // result code is not checked before generateHardKey runs.
        App.hardKeySource = appProfile.digestPin(App.keyChars, SecureKeyStore.DigestMode.DIGEST).value;
        generateHardKey();
    }

    /**
     * Step 8 starts the biometric prompt; its success, completeRegistration(true), stores the
     * fingerprint flag. Step 5 returns the choice to the caller.
     */
    private void useFingerprint() {
        // Step 8 starts the biometric prompt. Every other caller (step 5) simply returns
        // RESULT_OK.
        if (App.attemptCount == 8) {
            verifyStoredCredentials();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A cancelled biometric prompt falls back to PIN entry.
     */
    public void onBiometricCancelled() {
        clearPin();
    }

    // Same notice; the second number is the random one plus 5, 7 or 9 (modulo 1000).
    private static byte[] buildMessageWithCodeA() {
        // All three use the same builder and differ only in the shift: A adds 5, B adds 7 and C
        // adds 9.
        return buildMessageWithCode(5);
    }

    private static byte[] buildMessageWithCodeB() {
        return buildMessageWithCode(7);
    }

    private static byte[] buildMessageWithCodeC() {
        return buildMessageWithCode(9);
    }

    /**
     * Builds the notice through buildLocalizedNotice and rewrites its second three-digit group. It
     * returns null when that builder fails.
     */
    private static byte[] buildMessageWithCode(int shift) {
        byte[] concat = buildLocalizedNotice();
        if (concat == null) {
            return null;
        }
        // buildLocalizedNotice wrote the random number plus one; rewrite it as plus shift.
        int n = concat.length - 7;
        // The last 7 bytes are the first three digits, the second three digits and the closing
        // byte, so n points at the first digit. For a random number of 123 and a shift of 5: 123 +
        // 5 = 128, giving 123128. For 998 and a shift of 7: 1005 % 1000 = 5, written as 005.
        int sum = ((concat[n] - 48) * 100 + (concat[n + 1] - 48) * 10 + (concat[n + 2] - 48) + shift) % 1000;
        // Each byte is the digit plus 48, the character code of '0'.
        concat[n + 3] = (byte) (sum / 100 + 48);
        concat[n + 4] = (byte) (sum / 10 % 10 + 48);
        concat[n + 5] = (byte) (sum % 10 + 48);
        return concat;
    }
	
	/**
	 * Step-4 text entry saved by onPause and restored by onResume when AppConfig.logEnabled is
	 * false.
	 */
	static String enteredCode;
	/**
	 * Set when onClickSelectPin rejects a PIN through TextUtil.isEmptyOrListed. The step-6 dialog
	 * handler then clears the PIN field instead of finishing.
	 */
	static boolean codeSubmitted;
	/**
	 * Set after a wrong PIN with attempts still left. The step-6 dialog handler clears it and the
	 * PIN field, so the user can try again.
	 */
	static boolean pinLocked = false;
	/**
	 * pinPad is the step-4 pad, pinSelectPin the step-6 pad and pinConfirmPin the step-7 pad. Each
	 * is bound by its step in onResume.
	 */
	static PinPadCompoundView pinPad, pinSelectPin, pinConfirmPin;
	static TextView statusTextView;
	static Button btnCancelRegister;
	/**
	 * errorDialog holds the last AlertDialog built by showConfirmDialog or PushRegisterTask.
	 * secondaryDialog is dismissed at step 1 by resetState and by onPause.
	 */
	AlertDialog errorDialog = null, secondaryDialog = null;
	
	/**
	 * fetchInProgress lets ConfigFetchTask and StatusCheckTask schedule one delayed retry and show
	 * their progress dialog. awaitingLoginResult is set at step 4 before E_57, so that dialog
	 * returns 317 for an activated app.
	 */
	static boolean fetchInProgress, awaitingLoginResult;


	/**
	 * Runs at most once until App.appReady is set again: it returns at once while the flag is
	 * false and clears it when it starts. With verify true it posts to /rse/validateVersion, and
	 * PushRegisterTask then goes on to verifyEnvironment. With verify false it runs
	 * verifyEnvironment straight away. When offline it shows E_3, and the step-1 dialog handler
	 * then calls checkVersion again.
	 */
	private void checkVersion(boolean verify) {
		String baseUrl = ServerEndpoint.resolveBaseUrl(Registration.this);
		String validateVersionUrl = baseUrl + "/rse/validateVersion";
		URL url = null;
		if (!App.appReady) {
			return;
		}
		if (NetworkUtils.isNetworkConnected(this)) {
			// Cleared before either branch runs, so a second call during the check returns early.
			// verifyEnvironment sets it again on any failure.
			App.appReady = false;
			if (verify) {
				ServerEndpoint ep = new ServerEndpoint();
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("phoneType", "Android");
				headers.put("product", "msign");
				ep.setHeaders(headers);
				ep.setUrl("/rse/validateVersion");
				try {
					url = new URL(validateVersionUrl);
				} catch (MalformedURLException e_1) {
				}
				ep.setParsedUrl(url);
				configTask = (PushRegisterTask) new PushRegisterTask().execute(ep);
			} else {
				verifyEnvironment(true);
			}
		} else {
			App.trxnInProgress = true;
			// App.trxnInProgress makes the step-1 dialog handler rerun this check when the dialog
			// is confirmed.
			showMessageDialog(true, R.string.E_3, null, -1, false, -99);
		}
	}

	/**
	 * Sets the suffix stored as the holder's value and then starts requestRegistration. The About
	 * dialog appends that value to the profile name: " (U)" for user-chosen and " (S)" for
	 * server-assigned. A blank pending label gives " (U)", and a local app config gives " (S)"
	 * without any name check.
	 */
	private void confirmPendingUser() {
		String pendingLabel = App.pendingLabel;
		if (pendingLabel == null || pendingLabel.trim().isEmpty()) {
			App.appConfigHolder.setValue(" (U)");
		} else if (AppConfig.configLocation == AppConfig.ConfigLocation.APP_CONFIG_LOCATION_LOCAL) {
			App.appConfigHolder.setValue(" (S)");
		} else {
			String[] existingUsers = App.sdkHandle.getProfileNames();
			boolean pendingUserExists = false;
			if (existingUsers != null && existingUsers.length > 0) {
				// Exact, case-sensitive match against the names the SDK already holds.
				pendingUserExists = Arrays.asList(existingUsers).contains(App.pendingLabel);
			}
			if (pendingUserExists) {
				// A name that is already taken stops the registration. The info dialog (msgType
				// -3) with busy set returns the user to PIN entry.
				App.pendingLabel = null;
				busy = true;
				App.appConfigHolder.setValue(" (U)");
				showMessageDialog(false, -99, getString(R.string.E_64, App.appConfigHolder.getName()), -3, false, -99);
				return;
			}
			// When the pending name differs from the current one, the user chooses: yes adopts the
			// pending name as server-assigned, no keeps the current name as user-chosen. Either
			// answer then registers.
			if (!App.appConfigHolder.getName().equals(App.pendingLabel)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Registration.this);
				builder.setTitle(R.string.alert_dialog_title_warning);
				builder.setMessage(getString(R.string.C_9, App.appConfigHolder.getName(), App.pendingLabel));
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.btn_title_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						App.appConfigHolder.setName(App.pendingLabel);
						App.pendingLabel = null;
						App.appConfigHolder.setValue(" (S)");
						requestRegistration();
					}
				});
				builder.setNegativeButton(R.string.btn_title_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						App.pendingLabel = null;
						App.appConfigHolder.setValue(" (U)");
						requestRegistration();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return;
			}
			// The pending name equals the current one, so it is treated as server-assigned.
			App.appConfigHolder.setValue(" (S)");
		}
		requestRegistration();
	}

	/**
	 * Step-4 gate called from onResume. It runs the helper checkers, two packaged-entry digest
	 * checks, the environment checks and then a chain of App.tick and App.shiftedFlag comparisons.
	 * Only the last chain decides the return value: it returns true only when every pair matches
	 * its expected relation. The earlier checks only draw an overlay through onPayloadReceived and
	 * carry on.
	 */
	private boolean verifyIntegrity() {

		SignatureVerifier.verifyAppSignature(getApplicationContext());
		IntegrityChecker.checkIntegrity(getApplicationContext());
		ApkIntegrityChecker.verifyApkChecksum(getApplicationContext());
		InstallerChecker.verifyInstaller(getApplicationContext());
		AppTimeDiff.runChecks(getApplicationContext());
		EnvironmentChecker.checkEnvironment(getApplicationContext());
		RuntimeChecker.initDebugState(getApplicationContext());
		DisplayConfig.loadSettings(getApplicationContext());
		PackageChecker.checkAllowedPackage(getApplicationContext());
		InstalledAppChecker.checkInstalledApps(getApplicationContext());

		// compare the digest of an APK entry with the stored value
		try {
			// Any error while opening or reading the package ends in the catch below, which draws
			// the same overlay as a mismatch.
			JarFile zipFile = new JarFile(getApplicationInfo().sourceDir);
			ZipEntry stageEntry = zipFile.getEntry(Resize.stageEntryName);
			if (stageEntry != null) {
				MessageDigest md = MessageDigest.getInstance(Resize.digestAlgorithm);
				InputStream inputStream = zipFile.getInputStream(stageEntry);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = inputStream.read(buffer)) != -1) {
					md.update(buffer, 0, read);
				}
				inputStream.close();
				byte[] chksum = md.digest();
				StringBuffer hexString = new StringBuffer();
				for (int i = 0; i < chksum.length; i++) {
					// Adding 0x100 and dropping the first character keeps a leading zero. For
					// example, byte 0x0a becomes 0x10a, which is "10a" and then "0a", so each byte
					// gives exactly two lowercase hex digits.
					hexString.append(Integer.toString((chksum[i] & 0xff) + 0x100, 16).substring(1));
				}
				String checksumTag = hexString.toString();
				// With a stored value, the digest must equal it. On the first run, with nothing
				// stored, the digest must equal the stage_ resource, and only then is it saved
				// through saveKeyedValueAlt.
				String actualTag = App.getPreferenceString(Registration.this, getString(R.string.stage_));
				if (actualTag != null) {
					if (!checksumTag.equals(actualTag)) {
						onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
					}
				} else {
					if (checksumTag.equals(getString(R.string.stage_))) {
						App.saveKeyedValueAlt(Registration.this, getString(R.string.stage_));
					} else {
						onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
					}
				}
			}
			zipFile.close();
		} catch (Throwable t) {
			onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
		}

		try {
			String filePath = getApplicationInfo().sourceDir;
			JarFile zipFile = new JarFile(filePath);
			// The second entry accepts either the chuck_ or the chucku_ resource value. A digest
			// that equals the stored value or chucku_ is saved again through saveKeyedValue.
			ZipEntry chuckEntry = zipFile.getEntry(Resize.chuckEntryName);
			if (chuckEntry != null) {
				MessageDigest md = MessageDigest.getInstance(Resize.digestAlgorithm);
				InputStream entryInputStream = zipFile.getInputStream(chuckEntry);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = entryInputStream.read(buffer)) != -1) {
					md.update(buffer, 0, read);
				}
				entryInputStream.close();
				byte[] chksum = md.digest();
				StringBuffer hexString = new StringBuffer();
				for (int i = 0; i < chksum.length; i++) {
					hexString.append(Integer.toString((chksum[i] & 0xff) + 0x100, 16).substring(1));
				}
				String checksumTag = hexString.toString();
				String stageTag = getString(R.string.chuck_);
				String versionNumber = getString(R.string.chucku_);
				String actualTag = App.getPreference(Registration.this, stageTag);
				if (actualTag != null) {
					if (checksumTag.equals(actualTag)) {
						App.saveKeyedValue(Registration.this, actualTag);
					} else if (!checksumTag.equals(versionNumber)) {
						// App.appReady is set before the overlay, so checkVersion can run again
						// later.
						App.appReady = true;
						onPayloadReceived(false, -99, buildTamperMessage(), -1, false, -99);
					} else {
						App.saveKeyedValue(Registration.this, versionNumber);
					}
				} else {
					if (checksumTag.equals(getString(R.string.chuck_))) {
						App.saveKeyedValue(Registration.this, getString(R.string.chuck_));
					} else if (!checksumTag.equals(getString(R.string.chucku_))) {
						App.appReady = true;
						onPayloadReceived(false, -99, buildTamperMessage(), -1, false, -99);
					} else {
						App.saveKeyedValue(Registration.this, getString(R.string.chucku_));
					}
				}
			}
			zipFile.close();
		} catch (Throwable t) {
			App.appReady = true;
			onPayloadReceived(false, -99, buildTamperMessage(), -1, false, -99);
			t.printStackTrace();
		}

		// device environment checks
		try {
			// Each check below draws the E_49 message, Base64-decoded by CryptoUtils. None of them
			// returns, so later checks still run, and showScrambledPad keeps only the first
			// overlay.
			if (Build.TAGS != null && Build.TAGS.contains(Resize.buildTagMarker)) {
				byte[] bytes = null;
				bytes = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
				onPayloadReceived(false, -99, bytes, -1, false, -99);
			}

			try {
				File requiredFile = new File(Resize.requiredFilePath);
				if (!requiredFile.exists()) {
					byte[] bytes = null;
					bytes = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
					onPayloadReceived(false, -99, bytes, -1, false, -99);
				}
			} catch (Throwable e1) {
			}
			try {
				File forbiddenFile = new File(Resize.forbiddenFilePath);
				if (forbiddenFile.exists()) {
					byte[] bytes = null;
					bytes = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
					onPayloadReceived(false, -99, bytes, -1, false, -99);
				}
			} catch (Throwable e) {
			}
			AppTimeDiff.checkInstalledApps(Registration.this);

			// Each entry is Base64-decoded quietly before it is compared with the name of every
			// installed package.
			String[] packages = Resize.retrievePositionRts();

			for (int i = 0; i < packages.length; i++) {
				packages[i] = CryptoUtils.decodeBase64Quietly(packages[i]);
			}
			Set<String> checkPackageDetectors = new HashSet<String>(Arrays.asList(packages));
			List<ApplicationInfo> installedApps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo packageInfo : installedApps) {
				if (checkPackageDetectors.contains(packageInfo.packageName)) {
					byte[] bytes = null;
					bytes = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
					onPayloadReceived(false, -99, bytes, -1, false, -99);
				}
			}

			AppTimeDiff.checkDebugPath(Registration.this);
			String[] probeDirs = {Resize.firstSearchDir, Resize.secondProbeDir, Resize.thirdProbeDir, Resize.fourthProbeDir, Resize.fifthProbeDir, Resize.sixthProbeDir, Resize.seventhProbeDir, Resize.eighthProbeDir, Resize.ninthProbeDir};
			for (String path : probeDirs) {
				// Only this probe loop stops at its first hit.
				if (new File(path + Resize.probeFileName).exists()) {
					byte[] bytes = null;
					bytes = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
					onPayloadReceived(false, -99, bytes, -1, false, -99);
					break;
				}
			}

			AppTimeDiff.linkSystemPath(Registration.this);
			new AppTimeDiff().runNativeChecks();

			try {
				// The native action returns 0 for a hit. Exceptions from it are ignored.
				if (action(Resize.nativeActionTarget) == 0) {
					byte[] bytes = null;
					bytes = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
					onPayloadReceived(false, -99, bytes, -1, false, -99);
				}
			} catch (Exception e) {
			}

			try {
				if (action(Resize.fifthProbeDir + Resize.nativeActionSuffix) == 0) {
					byte[] bytes = null;
					bytes = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
					onPayloadReceived(false, -99, bytes, -1, false, -99);
				}
			} catch (Exception e) {
			}
		} catch (Throwable t) {
		}

		byte[] b = new byte[0];
		// The chain is checked in a fixed order, and the first mismatch picks the message. For
		// tickO and tickP the failing case is equality. tickJ shows E_18 as an ordinary dialog
		// instead of the overlay.
		if (App.tickD != App.shiftedFlag4) {
			try {
				b = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			onPayloadReceived(false, -99, b, -1, false, -99);
		} else {
			if (App.tickJ != App.shiftedFlag1) {
				showMessageDialog(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_18)), -1, false, -99);
			} else {
				if (App.tickG != App.shiftedFlag2) {
					onPayloadReceived(false, -99, buildLocalizedNotice(), -1, false, -99);
				} else {
					if (App.tickO == App.shiftedFlag10) {
						onPayloadReceived(false, -99, buildMessageWithCodeA(), -1, false, -99);
					} else {
						if (App.tickP == App.shiftedFlag11) {
							onPayloadReceived(false, -99, buildMessageWithCodeA(), -1, false, -99);
						} else {
							if (App.tickF != App.shiftedFlag5) {
								onPayloadReceived(false, -99, buildLocalizedNoticeAdjusted(), -1, false, -99);
							} else {
								if (App.tickA != App.shiftedFlag9) {
									onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
								} else {
									if (App.tickB != App.shiftedFlag6) {
										onPayloadReceived(false, -99, buildTamperMessage(), -1, false, -99);
									} else {
										if (App.tickC != App.shiftedFlag7) {
											onPayloadReceived(false, -99, buildLocalizedNoticeShifted(), -1, false, -99);
										} else {
											if (App.tickE != App.shiftedFlag3) {
												onPayloadReceived(false, -99, buildMessageWithCodeC(), -1, false, -99);
											} else {
												// Only here, with every pair as expected, does the
												// method report success.
												return true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the notice followed by three random digits, the same three digits again and the
	 * closing byte. For example, random digits 4, 0, 7 give 407407. The Vietnamese array is used
	 * when the default locale's language is "vi". It returns null if SHA1PRNG is unavailable.
	 */
	private static byte[] buildTamperMessage() {
		// message text, English
		byte[] displayBytes = {84, 97, 109, 112, 101, 114, 105, 110, 103, 32, 104, 97, 115, 32, 98, 101, 101, 110, 32, 100, 101, 116, 101, 99, 116, 101, 100, 32, 98, 121, 32, 82, 117, 110, 116, 105, 109, 101, 32, 65, 112, 112, 32, 83, 101, 108, 102, 45, 80, 114, 111, 116, 101, 99, 116, 105, 111, 110,
				32, 91};

		// message text, Vietnamese
		byte[] displayBytesVi = {72, -61, -86, -52, -93, 32, 116, 104, -61, -76, -52, -127, 110, 103, 32, 98, 97, -52, -119, 111, 32, 118, -61, -86, -52, -93, 32, 82, 65, 83, 80, 32, 118, -58, -80, -52, -128, 97, 32, 112, 104, 97, -52, -127, 116, 32, 104, 105, -61, -86, -52, -93, 110, 32, 100, -61, -94, -52, -127, 117, 32, 104,
				105, -61, -86, -52, -93, 117, 32, 103, 105, 97, -52, -119, 32, 109, 97, -52, -93, 111, 32, 91};

		if (Locale.getDefault().getLanguage().equals("vi")) {
			displayBytes = displayBytesVi;
		}

		int end = displayBytes.length;

		// 7 extra bytes: two three-digit groups and the closing byte.
		byte[] bytes = new byte[end + 7];
		int index = 0;

		try {
			byte[] digits = new byte[6];
			byte[] endChar = {(byte) 0x5d}; // closing "]"
			int temp;
			SecureRandom sRandom = SecureRandom.getInstance("SHA1PRNG");
			for (int i = 2; i >= 0; i--) {
				// nextInt(9) returns 0 to 8, so each digit is in that range.
				temp = (int) sRandom.nextInt(9);
				index += temp * Math.pow(10, i);
				digits[2 - i] = (byte) (temp + '0');
			}
			index += 0;
			if (index >= 1000) {
				index -= 1000;
			}
			for (int i = 2; i >= 0; i--) {
				// Splits index into hundreds, tens and units by dividing by 10^i and keeping the
				// remainder. With index 407, i = 2 gives 4 and leaves 7, i = 1 gives 0 and i = 0
				// gives 7.
				digits[5 - i] = (byte) ((int) (index / Math.pow(10, i)) + '0');
				index = (int) (index % Math.pow(10, i));
			}
			System.arraycopy(displayBytes, 0, bytes, 0, displayBytes.length);
			System.arraycopy(digits, 0, bytes, displayBytes.length, digits.length);
			System.arraycopy(endChar, 0, bytes, displayBytes.length + digits.length, endChar.length);
			return bytes;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Overwrites both PIN arrays with '0' before dropping them, so the characters do not linger in
	 * those arrays. Both must be non-null, because Arrays.fill throws on null.
	 */
	private void wipeSecrets() {
			Arrays.fill(App.pinChars, '0');
			Arrays.fill(App.keyChars, '0');
			App.pinChars = null;
			App.keyChars = null;
	}

	/**
	 * Clears the values that handleTransportIntent consumes, so a later message must be fetched
	 * again.
	 */
	private void clearKeyCache() {
			App.trxnDataCache = null;
			App.trxnOtpCache = null;
			App.regIdCache = null;
	}

	/**
	 * Called after PinTask succeeds. It drops the intermediate values of the key chain and returns
	 * RESULT_OK. App.primaryProfile, set just before the call, survives for step 10.
	 */
	private void resetAndFinish() {
		App.bioAuthValue = null;
		App.lastError = null;
		App.otpSpecCache = null;
		App.signatureCache = null;
		setResult(Activity.RESULT_OK);
		Registration.this.finish();
	}

	/**
	 * Posts to /rse/fetchpks, and StatusCheckTask handles the reply. Before that it encrypts the
	 * push id under SERVER_ENC, reads the SDK request content and records the app-mode label in
	 * the preferences. Any SDK failure sets App.pendingRegistration and E_10 is shown instead of
	 * sending.
	 */
	private void requestRegistration() {

		String userAppMode = "";
		if (NetworkUtils.isNetworkConnected(this)) {
			ServerEndpoint ep = new ServerEndpoint();
			HashMap<String, String> headers = new HashMap<String, String>();
			// Stays "gcm" only when a stored registration id exists.
			String pushType = "gcm";
			String uri = "/rse/fetchpks";

			String pnsId = "";
			String reqInfo = "";
			SdkResult sdkResult;
			SharedPreferences.Editor preferenceEditor;
			// Either branch ends with a preferences edit open, and the commit below saves the
			// appMode label.
			try {
				// A stored registration ID is wrapped as {"id": "<regId>"} for encryptWithKey.
				// Without one, the id "0" is sent and pushType becomes "nopushgcm".
				if (App.getRegId(this) != null && !App.getRegId(this).equals("")) {
					String tempId = "{\"id\": \"" + App.getRegId(this) + "\"}";
					sdkResult = appProfile.encryptWithKey(tempId, AppConfig.currentPadding, "SERVER_ENC");
					if (sdkResult.code == 0) {
						pnsId = sdkResult.value;
						sdkResult = appProfile.getFigaroContent();
						if (sdkResult.code == 0) {
							reqInfo = sdkResult.value;
						} else {
							App.pendingRegistration = true;
						}
					} else {
						App.pendingRegistration = true;
					}

					// The label is built from the allowed modes. mSign adds the connected label,
					// and any of mSignQR, mCodeOTP or mCodeCR adds the offline label, joined with
					// " | ". The set {mSign, mSignQR} therefore gives the connected label, " | ",
					// then the offline label.
					Set<String> validUserModes = App.getAppModes(Registration.this);
					if (validUserModes != null) {
						if (validUserModes.contains("mSign")) {
							userAppMode = getString(R.string.dialog_about_mode_connected);
						}
						if (validUserModes.contains("mSignQR") || validUserModes.contains("mCodeOTP") || validUserModes.contains("mCodeCR")) {
							if (userAppMode.length() > 0) {
								userAppMode += " | ";
							}
							userAppMode += getString(R.string.dialog_about_mode_offline);
						}
					}
					preferenceEditor = prefs.edit();
					preferenceEditor.putString("appMode", userAppMode);
				} else {
					// no push
					pushType = "nopushgcm";
					String tempId = "{\"id\": \"0\"}";
					sdkResult = appProfile.encryptWithKey(tempId, AppConfig.currentPadding, "SERVER_ENC");
					if (sdkResult.code == 0) {
						pnsId = sdkResult.value;
						sdkResult = appProfile.getFigaroContent();
						if (sdkResult.code == 0) {
							reqInfo = sdkResult.value;
						} else {
							App.pendingRegistration = true;
						}
					} else {
						App.pendingRegistration = true;
					}

					// without push only the offline mode is recorded
					Set<String> validUserModes = App.getAppModes(Registration.this);
					// Without push only the offline label can be recorded, or an empty string when
					// no offline mode is allowed.
					String offlineMode = validUserModes != null && (validUserModes.contains("mSignQR") || validUserModes.contains("mCodeOTP") || validUserModes.contains("mCodeCR"))
							? getString(R.string.dialog_about_mode_offline) : userAppMode;
					preferenceEditor = prefs.edit();
					preferenceEditor.putString("appMode", offlineMode);
				}
				preferenceEditor.commit();
			} catch (Throwable t) {
				App.pendingRegistration = true;
				showMessageDialog(false, -99, getString(R.string.E_12), -1, false, -99);
			}
			String devId = pnsId;

			// The request is sent only while App.pendingRegistration is false, whether the flag
			// was set in this method or earlier.
			if (!App.pendingRegistration) {
				headers.put("regcode", App.primaryProfile);
				headers.put("requestcode", reqInfo);
				headers.put("targetDevice", devId);
				headers.put("phoneType", pushType);
				// The appVersion header is a fixed string.
				headers.put("appVersion", "23.1");
				ep.setHeaders(headers);
				String aapiRegisterUrl = ServerEndpoint.resolveBaseUrl(Registration.this) + uri;
				URL url = null;
				try {
					url = new URL(aapiRegisterUrl);
				} catch (MalformedURLException e) {
					showMessageDialog(true, R.string.E_4, null, -1, false, -99);
				}
				ep.setParsedUrl(url);
				// Allows StatusCheckTask one delayed retry, and lets its onPreExecute show the
				// progress dialog.
				fetchInProgress = true;
				fetchTask = (StatusCheckTask) new StatusCheckTask().execute(ep);
				// Signing is no longer pending once the registration request has started.
				App.signPending = false;
			} else {
				showMessageDialog(true, R.string.E_10, null, -1, false, -99);
			}
		} else {
			App.trxnInProgress = true;
			showMessageDialog(true, R.string.E_3, null, -1, false, -99);
		}
	}

    static Button submitButton;
    /**
     * nextButton is bound by no step shown here.
     */
    static Button nextButton;
    static TextView detail;
    /**
     * Set before the fingerprint_changed_profile_activate message. The step-6 dialog handler then
     * clears it and returns RESULT_OK.
     */
    boolean codeErrorShown = false;
    /**
     * Decrypting cipher. verifyStoredCredentials initialises it with the stored IV, and
     * completeRegistration uses it at step 6 to read back the stored PIN.
     */
    private Cipher decryptCipher = RsaSignatureVerifier.getDecryptCipher();

    // Tamper notice (Vietnamese when that is the locale) followed by "[", three random digits,
    // the same number plus one (modulo 1000) and "]".
    private static byte[] buildLocalizedNotice() {
        // The two arrays are the notice text for the default and the Vietnamese locale. The result
        // has the same layout as buildTamperMessage, except that the second group is the first
        // plus one.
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
                // A new SHA1PRNG instance is made for each digit, and each digit is 0 to 8. sum
                // accumulates the number: digits 3, 9, 8 give 398.
                int digit = SecureRandom.getInstance("SHA1PRNG").nextInt(9);
                sum += (int) (digit * Math.pow(10.0, j));
                scrambleDigits[2 - j] = (byte) (digit + 48);
            }
            // Adds one and wraps past 999. With 398 the second group becomes 399, so the tail
            // reads 398399.
            if (++sum >= 1000) {
                sum -= 1000;
            }
            for (; k >= 0; k--) {
                double value = sum;
                double power = k;
                // Writes the hundreds, tens and units of sum as characters: 399 gives '3', '9',
                // '9'.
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
        // Same layout as buildLocalizedNotice, but the second group is the first plus two.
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
            // For example, 527 gives 529, so the tail reads 527529.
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
        // Same layout as buildLocalizedNotice, but the second group is the first plus three.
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
            // For example, 140 gives 143, so the tail reads 140143.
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
     * Every integrity and environment failure ends here. Only scrambleMap is used, as the
     * overlay's message, and the other arguments are ignored. At step 1 it also disables the start
     * button and the privacy text, so the user cannot start activation from that screen.
     */
    public void onPayloadReceived(boolean isSoftkey, int purpose, byte[] scrambleMap, int profileCount, boolean forceResend, int requestCode) {
        try {
            if (App.attemptCount == 1) {
                submitButton.setEnabled(false);
                detail.setEnabled(false);
            }

            // A null message, which a builder returns on failure, is still passed on to the
            // overlay.
            showScrambledPad(scrambleMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the biometric prompt, on API 23+ only, with the ciphers the step needs. Step 8 uses
     * only the encrypting cipher, with user authentication required, so the PIN can be stored.
     * Step 6 uses only the decrypting cipher when the SDK already holds profiles, and both ciphers
     * otherwise. If a cipher cannot be initialised at step 6, it shows
     * fingerprint_changed_profile_activate.
     */
    void verifyStoredCredentials() {
        if (Build.VERSION.SDK_INT >= 23) {
            // commit makes the preference write complete before the key store is asked for the
            // cipher.
            prefs.edit().putString("secret_key", "secret_key").commit();
            boolean requireAuth = prefs.getString("encrypted_pin", null) == null || App.attemptCount == 8;
            boolean useKeystore = false;
            boolean useSdkProfile = false;
            if (App.attemptCount == 8) {
                useKeystore = true;
                useSdkProfile = false;
                requireAuth = true;
            } else if (App.attemptCount == 6) {
                String[] caName = App.sdkHandle.getProfileNames();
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
                // initCipher mode 1 is the encrypting cipher. A null result marks the keystore
                // cipher as unusable.
                if (useKeystore && new KeyStoreHelper().initCipher(this.cipher, requireAuth, 1, null, "secret_key") == null) {
                    encryptReady = false;
                }
                String cachedKey = prefs.getString("encryption_iv", null);
                boolean ciphersReady = encryptReady;
                // Mode 2 is the decrypting cipher, initialised with the IV stored by
                // saveEncryptedPin. It is tried only when the encrypting step did not fail.
                if (encryptReady && useSdkProfile && new KeyStoreHelper().initCipher(this.decryptCipher, Boolean.FALSE, 2,
                        CryptoUtils.fromHex(cachedKey), "secret_key") == null) {
                    ciphersReady = false;
                }
                if (ciphersReady) {
                    BiometricAuthenticator authenticator = new BiometricAuthenticator(this);
                    if (useSdkProfile && useKeystore) {
                        // With both ciphers, the decrypting one is passed first.
                        authenticator.startAuthentication(null, new Cipher[] {this.decryptCipher, this.cipher});
                    } else if (useKeystore) {
                        authenticator.startAuthentication(null, new Cipher[] {this.cipher});
                    } else if (useSdkProfile) {
                        authenticator.startAuthentication(null, new Cipher[] {this.decryptCipher});
                    }
                } else {
                    if (App.attemptCount == 6) {
                        codeErrorShown = true;
                        showMessageDialog(true, R.string.fingerprint_changed_profile_activate, null, -1, false, -99);
                    }
                }
            } catch (Exception e) {
                if (App.attemptCount == 6) {
                    codeErrorShown = true;
                    showMessageDialog(true, R.string.fingerprint_changed_profile_activate, null, -1, false, -99);
                }
            }
        }
    }

    /**
     * Called on PIN lockout. Only step 6 reacts: the flag makes the E_56 dialog retry the
     * biometric prompt when it is confirmed.
     */
    public void showPinLockout() {
        if (App.attemptCount == 6) {
            fingerprintChangePending = true;
            showMessageDialog(true, R.string.E_56, null, -1, false, -99);
        }
    }

    /**
     * Verifies and saves a signed config, then loads the SDK config. Local SDK config comes from
     * the sdkconfig.json asset. Remote SDK config is fetched through fetchConfig. It returns false
     * only when the signature check fails or the JSON cannot be parsed. A null or empty configJson
     * skips straight to the preferences saved earlier.
     */
    public boolean applySdkConfig(String configJson, int resultCode) {
        if (configJson != null && configJson.length() > 0) {
            if (!App.verifySignedConfig(configJson)) {
                return false;
            } else {
                saveServerConfig(configJson);

                try {
                    // The parse result is discarded. The call only checks that the verified string
                    // is a JSON object.
                    JSONObject configObj = (JSONObject) new JSONTokener(configJson).nextValue();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        // Read again because saveServerConfig may just have changed frontier_base_url.
        AppConfig.serverUrl = App.getFrontierBaseUrl(this);
        String processingModeSetting = prefs.getString("sdk_config_location", "SDK_CONFIG_LOCATION_LOCAL");

        if (processingModeSetting.equals("SDK_CONFIG_LOCATION_LOCAL")) {
            String localConfigPath = "sdkconfig.json";
            String sdkConfigJson = App.readAsset(this, localConfigPath);
            App.appConfigHolder.setSubject(sdkConfigJson);

            // At steps 5 and 6 the SDK profile is reloaded, and a waiting inter-app message is
            // checked against it. A failure while connected marks the sign as server-side. Without
            // a connection the failure shows E_40.
            if (App.attemptCount == 5 || App.attemptCount == 6) {
                appProfile = App.getExternalSdkConfig(this, App.appConfigHolder.getName());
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

            // At other steps the activity ends with the caller's code. Every shown caller passes
            // -1, which equals Activity.RESULT_OK.
            setResult(resultCode);
            finish();

        } else {
            if (!AppConfig.serverUrl.isEmpty()) {
                // At steps 5 and 6 the URL is App.frontierUrlCache with every "MOBILE" replaced by
                // "SDK": ".../MOBILE/conf" becomes ".../SDK/conf". Other steps use the base URL
                // plus /rse/fetchConfig.
                String endpoint = (App.attemptCount == 5 || App.attemptCount == 6)
                        ? App.frontierUrlCache.replace("MOBILE", "SDK")
                        : (ServerEndpoint.resolveBaseUrl(this) + "/rse/fetchConfig");

                fetchConfig(endpoint, "SDK");
                return true;
            }

            // No server URL: steps 5 and 6 show E_4, and App.sdkInitialized makes their dialog
            // return 302.
            if (App.attemptCount == 5 || App.attemptCount == 6) {
                App.sdkInitialized = true;
                showMessageDialog(true, R.string.E_4, null, -1, false, -99);
                return true;
            }
        }
        return true;
    }

    public void fetchPushToken() {

        // Mode "484" with push suppressed does not request a token.
        if (App.getRegistrationMode(getApplicationContext()).equals("484") && App.isPushSuppressed(getApplicationContext())) {
            return;
        }

        // The token arrives asynchronously. A caller that reads App.getRegId immediately
        // afterwards, such as requestRegistration, may still see no id and send "nopushgcm".
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                App.currentRegId = task.getResult();
                // Only a non-empty token is stored. A failed task leaves the stored id unchanged.
                if (App.currentRegId != null && !App.currentRegId.equals("")) {
                    App.setRegId(Registration.this.getApplicationContext(), App.currentRegId);
                }
            }
        });
    }

    /**
     * Finishes the biometric step. Outside step 6 it clears any stored encrypted PIN and returns
     * RESULT_OK (-1). At step 6 it decrypts the stored PIN, joins it to App.keyChars and verifies
     * the pair with the SDK, mapping the attempts left to a message. Success at step 6 returns
     * 315.
     */
    public void completeRegistration(boolean biometricActivation) {
        if (App.getSignInMethod(this).equals("PIN_OR_FINGERPRINT")) {
            // With PIN_OR_FINGERPRINT, a generated digit string replaces the PIN. App.keyChars and
            // App.pinChars then share that one array.
            App.keyChars = App.pinChars = KeyStoreHelper.generateRandomDigits();
        }

        if (biometricActivation) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("fingerprint flag", "Y");
            editor.commit();
        }

        boolean success;
        int resultCode = -1;
        // verifyPinWithServer stores the encrypted PIN only while this flag is set.
        App.dialogShown = true;

        if (App.attemptCount != 6) {
            // Removing both keys makes verifyPinWithServer store a new encrypted PIN for this
            // registration.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("encrypted_pin");
            editor.remove("encryption_iv");
            editor.commit();
        } else {
            char[] keyAndPin;
            String encPin = prefs.getString("encrypted_pin", null);
            try {
                // Needs decryptCipher to have been unlocked by the biometric prompt. A missing
                // preference (fromHex on null) or an auth failure both end in E_42 with
                // App.appLocked set.
                byte[] resultBytes = decryptCipher.doFinal(CryptoUtils.fromHex(encPin));
                String pin = new String(resultBytes);
                // The SDK checks App.keyChars and the decrypted PIN together, joined with "|".
                keyAndPin = (new String(App.keyChars) + "|" + pin).toCharArray();
            } catch (Exception e) {
                e.printStackTrace();
                App.appLocked = true;
                showMessageDialog(true, R.string.E_42, null, -1, false, -99);
                return;
            }
            String[] caName = App.sdkHandle.getProfileNames();
            Pair result;
            if (caName != null && caName.length > 0) {
                // With SDK profiles the multi-profile handle verifies. Otherwise the legacy
                // UNICORN-X store verifies, and its attempt count is read after a failure.
                result = App.sdkHandle.verifyPin(keyAndPin);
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
                // Maps attempts left to messages: 4, 3 and 2 give E_44_1, E_44_2 and E_44_3, and 1
                // gives E_45. For example, 2 attempts left shows E_44_3 and sets pinLocked, so the
                // dialog clears the PIN for another try.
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
                    // Any other count returns without a message or a result.
                    return;
                }
                showMessageDialog(true, errrorMessageId, null, -1, false, -99);
                return;
            } else {
                resultCode = 315;
            }
        }
        setResult(resultCode);
        finish();
    }

    /**
     * Activates UNICORN-X with the given pin string and a new secret from the SDK. That pin is the
     * fixed transport string or the 8-character code from step 4. It then sets the new PIN, stores
     * the encrypted PIN for fingerprint sign-in when needed, and goes on to
     * submitConfirmationCode. Every failure code and any Throwable shows E_33 for fingerprint
     * users and E_15 otherwise, with App.pendingRegistration set.
     */
    public void verifyPinWithServer(String pin) {
        if (activatingText != null) {
            activatingText.setVisibility(View.VISIBLE);
        }
        try {
            // The new secret is kept in the holder, and ProfileTask saves it with the profile.
            char[] location = App.sdkHandle.newSecret();
            App.appConfigHolder.setSecret(location);

            SdkResult sdkResult = appProfile.activate("UNICORN-X", pin, location);
            int resultCode = sdkResult.code;

            if (resultCode == 0) {
                String[] caName = App.sdkHandle.getProfileNames();

                // An SDK with no profiles yet either migrates an activated legacy profile or sets
                // the PIN directly.
                if (caName == null || caName.length == 0) {
                    if (App.isActivated(this)) {
                        char[] newLocation = App.sdkHandle.newSecret();
                        // Migration imports the legacy profile under a second new secret with the
                        // holder's alias, tag, extra and hint, then changes its PIN in the
                        // external store. Either failure shows E_42 and stops.
                        if (!App.sdkHandle.importLegacy(prefs, "UNICORN-X", App.keyChars, newLocation,
                                App.appConfigHolder.getAlias(), App.appConfigHolder.getTag(), "example.mobile.app",
                                App.appConfigHolder.getExtra(), App.appConfigHolder.getHint())) {
                            showMessageDialog(true, R.string.E_42, null, -1, false, -99);
                            return;
                        }
                        if (App.getExternalSdkConfig(App.appContext, null).changePin("UNICORN-X", App.keyChars, newLocation).code != 0) {
                            showMessageDialog(true, R.string.E_42, null, -1, false, -99);
                            return;
                        }
                    } else {
                        App.sdkHandle.changePin(App.keyChars);
                    }
                }

                // Fingerprint sign-in needs the encrypted PIN in preferences. Without
                // App.dialogShown, which only completeRegistration sets, the flag is turned off
                // instead.
                if (prefs.getString("fingerprint flag", "N").equals("Y")) {
                    if (App.dialogShown) {
                        // Fingerprint sign-on needs the PIN in the keystore; store it when it is missing.
                        if (caName == null || caName.length == 0 || prefs.getString("encrypted_pin", null) == null) {
                            // An empty or null result, or a failed save, removes the UNICORN-X key
                            // material and stops with E_42. The activation is then not submitted.
                            char[] storedPin = App.sdkHandle.encryptPin(App.keyChars);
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

                // Sent as the confcode header by submitConfirmationCode.
                App.mainCodeCache = sdkResult.value;

                submitConfirmationCode();

            } else {
                String errorMessage;
                if (resultCode == -1001) {
                    App.pendingRegistration = true;
                    // All four branches build the same message. Only the fingerprint flag picks
                    // between E_33 and E_15.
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

    static EditText et_confirmpin;


    /**
     * This second encrypting cipher is not read in the shown code.
     */
    private Cipher Ecipher =RsaSignatureVerifier.getEncryptCipher();

    /**
     * Step-2 profile name field. onClickActivateProfile reads it.
     */
    static EditText activationCodeField = null;
    /**
     * Accessibility state read in onCreate. It picks the accessible variant of the E_1 message.
     */
    static boolean accountFlag = false;




    /**
     * Recent-apps receiver. onResume registers it on API 30+, and onPause unregisters it.
     */
    BroadcastReceiver bootReceiver;

    /**
     * Runs after the version check: from PushRegisterTask's reply, its "later" button or its
     * cancellation, or from checkVersion(false). It repeats the integrity and environment checks,
     * but returns at the first failure and sets App.appReady so checkVersion can run again. When
     * everything passes it requests the notification permission on API 33+, or opens the inter-app
     * confirmation.
     */
    public void verifyEnvironment(boolean onResume) {
        ApkIntegrityChecker.verifyApkChecksum(getApplicationContext());

        IntegrityChecker.checkIntegrity(getApplicationContext());

        SignatureVerifier.verifyAppSignature(getApplicationContext());

        InstallerChecker.verifyInstaller(getApplicationContext());

        AppTimeDiff.runChecks(getApplicationContext());

        EnvironmentChecker.checkEnvironment(getApplicationContext());

        RuntimeChecker.initDebugState(getApplicationContext());
        DisplayConfig.loadSettings(getApplicationContext());

        PackageChecker.checkAllowedPackage(getApplicationContext());
        InstalledAppChecker.checkInstalledApps(getApplicationContext());

        RuntimeChecker.hasSuspiciousMapping();

        // Stores a device id when none is stored yet.
        new DeviceIdentifier(getApplicationContext()).storeDeviceIdIfMissing();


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
                is.close(); jf.close();
                String CRC = "";
                byte[] digest = md.digest();
                // Hex-encode the digest, two lowercase digits per byte
                StringBuffer hash2 = new StringBuffer();
                // Same two-digit hex encoding as in verifyIntegrity: byte 0x0a gives "0a".
                for (int i = 0; i < digest.length; ++i) {
                    int c = (digest[i] & 0xFF) + 256;
                    String str = Integer.toString(c, 16);
                    hash2.append(str.substring(1));
                }
                CRC = hash2.toString();
                // A mismatch in this pair kills the process before the stored digest is compared.
                // onStop checks the same pair.
                if(App.tickH !=App.shiftedFlag2){
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }

                // On the first run the digest must equal the stage_ resource and is then saved. On
                // later runs it must equal the saved value.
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


        // The tickD pair is checked only when onResume is true. Every shown caller passes true.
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
            // E_18 is Base64-decoded and shown as an ordinary dialog, not as the overlay.
            showMessageDialog(false, -99, CryptoUtils.decodeBase64(getString(R.string. E_18)),  -1, false, -99);
            return;
        }

        if(App.tickG !=App.shiftedFlag2){
            App.appReady = true;
            onPayloadReceived(false, -99, buildLocalizedNotice(), -1, false, -99);
            return;
        }

        // For tickO, as for tickP below, equality is the failing case.
        if(App.tickO ==App.shiftedFlag10){
            App.appReady = true;
            onPayloadReceived(false, -99, buildMessageWithCodeA(), -1, false, -99);
            return;
        }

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

        // The digest check of the first entry runs a second time, now after the flag checks.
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
                is.close(); jf.close();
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


        try {
            String a = getApplicationInfo().sourceDir;
            JarFile jf = new
                    JarFile(a);
            // Second entry, Resize.SECONDARY_ENTRY. It accepts the chuck_ or chucku_ resource
            // value, and a match is saved again.
            java.util.zip.ZipEntry ze = jf.getEntry(Resize.SECONDARY_ENTRY);
            byte[] buffer = new byte[1024];
            int nRead = 0;
            if (ze != null) {

                MessageDigest md = MessageDigest.getInstance(Resize.DIGEST_ALGORITHM);
                InputStream is = jf.getInputStream(ze);
                while ((nRead = is.read(buffer)) != -1) {
                    md.update(buffer, 0, nRead);
                }
                is.close(); jf.close();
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
                String salt = App.getPreference(this, flag);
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
                    // With a stored value, that value is accepted and saved again. Failing that,
                    // chucku_ is accepted.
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

        try {
            // Each environment check draws the Base64-decoded E_49 message and returns at the
            // first hit. The package and path checks also set App.deviceCompromised.
            if ((Build.TAGS != null && Build.TAGS.contains(Resize.BUILD_TAG_MARKER))) {
                App.appReady = true;
                onPayloadReceived(false, -99, CryptoUtils.decodeBase64(getString(R.string. E_49)).getBytes("UTF-8"), -1, false, -99);
                return;
            }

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

                // Entries are Base64-decoded quietly and then matched against the names of
                // installed packages. 0x80 is PackageManager.GET_META_DATA.
                String[] retrievePositionRts = Resize.retrievePositionRts();
                for(int i=0; i<retrievePositionRts.length; i++){
                    retrievePositionRts[i] =  CryptoUtils.decodeBase64Quietly(retrievePositionRts[i]);
                }

                Set<String> m = new HashSet<String>(Arrays.asList(retrievePositionRts));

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
                // Each probed path is the directory followed by Resize.SEARCH_TARGET.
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

            int status = -1;
            try {
                // The native action returns 0 for a hit. Exceptions are ignored and the checks go
                // on.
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
            // The permission result arrives in onRequestPermissionsResult with request code 1002,
            // which opens the inter-app confirmation. That is why this method returns here instead
            // of continuing.
            App.notificationPermissionRequested=true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1002);
            return;
        }

        // Only a connected inter-app session whose confirmation is not already open (App.ready
        // still set) gets the dialog.
        if(App.connected && App.ready){
            showConfirmDialog();
        }
    }
    /**
     * Back does nothing while the overlay is shown. Step 13 skips the default back handling, and
     * onKeyDown shows the exit confirmation instead. At other steps the default runs first, then
     * step 6 clears the PIN for an activated fingerprint user and step 4 clears the typed code.
     */
    @Override
    public void onBackPressed() {
        if(overlayView!=null && overlayView.isShown()){

        }else{
            if(App.attemptCount != 13){
                super.onBackPressed();
            }

            if(App.attemptCount ==6){
                if(App.isActivated(this) && prefs.getString("fingerprint flag", "N").equals("Y")){
                    clearPin();
                }
            }else if(App.attemptCount ==4){
                if(pinPad !=null){
                    pinPad.clearPin();
                    pinChars = null;
                }

                if(codeInput !=null){
                    codeInput.setText("");
                }
            }
        }

    }
    /**
     * Step 2 confirm. A name that matches an existing SDK profile shows E_55 and selects the text
     * for retyping. Otherwise the name is stored in the holder, the step-4 inputs are cleared and
     * RESULT_OK is returned.
     */
    public void onClickActivateProfile(View v){
        String activationCode = activationCodeField.getText().toString();
        String tag="", subject="";
        String[] aliases = App.sdkHandle.getProfileNames();
        if(aliases!=null && aliases.length>0){
            // The match is exact and case-sensitive. Outside strict mode an AllCaps filter
            // upper-cases what is typed.
            if (java.util.Arrays.asList(aliases).contains(activationCode)) {
                showMessageDialog(true, R.string.E_55, null, -1, false, -99);
                activationCodeField.setSelection(0, activationCodeField.getText().toString().length());
                return;
            }else{
                KeyRecord kr = App.sdkHandle.unlockProfile(aliases[0], null);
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

        App.appConfigHolder.setName(activationCodeField.getText().toString());

        if(pinPad !=null){
            pinPad.clearPin();
            pinChars = null;
        }

        if(codeInput !=null){
            codeInput.setText("");
        }

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Step 7 confirm. The typed PIN is padded the same way onClickSelectPin padded it at step 6,
     * then compared with App.pinChars. For example, 123456 becomes 128 characters: the six digits
     * and 122 '0' characters. A mismatch shows E_58 for an activated app and E_2 otherwise. A
     * match keeps the padded PIN in App.keyChars and returns RESULT_OK.
     */
    public void onClickConfirmPin(View v) {
        char[] fieldPin;
        if(!AppConfig.logEnabled){
            fieldPin = et_confirmpin.getText().toString().toCharArray();
        }else{
            fieldPin = pinConfirmPin.getPinValue();
        }
        // Pad the PIN with '0' characters before comparing
        char[] padA = new char[122];
        // 122 is a fixed pad, not a fill-up to 128, so an 8-digit PIN becomes 130 characters. Both
        // steps pad the same way, so the comparison still works.
        java.util.Arrays.fill(padA, '0');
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
            App.keyChars = paddedPin;

        }
        setResult(RESULT_OK);
        finish();
    }

    public void onClickEnterCodeContinue(View v) {
        confirmPin();

    }

    /**
     * Step 8 decline: fingerprint sign-in is switched off.
     */
    public void onClickNoThanks(View v) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fingerprint flag", "N");
        editor.commit();

        setResult(RESULT_OK);
        finish();
    }

    public void onClickNotificationLabelClose(View v) {

        LinearLayout notificationBanner = findViewById(R.id.ll_notification_banner);
        // INVISIBLE hides the banner but keeps its space in the layout.
        notificationBanner.setVisibility(View.INVISIBLE);
    }


    public void onClickPrivacyPolicy(View v) {
        // Result 31 asks the caller for the privacy policy.
        setResult(31);
        finish();
    }

    public void onClickRegCompletOK(View v) {

        // Ends the completed registration and the inter-app session, then returns RESULT_OK.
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

        // Result 26 asks the caller for the QR scanner.
        setResult(26);
        finish();
    }

    /**
     * Step 6 PIN entry. For an activated app the typed PIN must match the existing profile.
     * Otherwise it must be at least 6 characters and pass TextUtil.isEmptyOrListed. The padded PIN
     * is stored in App.pinChars for step 7 to compare.
     */
    public void onClickSelectPin(View v) {
        char[] typedPin;
        if(!AppConfig.logEnabled){
            typedPin = et_selectpin.getText().toString().toCharArray();
        }else{
            typedPin = pinSelectPin.getPinValue();
        }

        if(App.isActivated(this)){
            // Pad the PIN with '0' characters before verifying
            char[] padA = new char[122];
            // Same 122-character pad as onClickConfirmPin, so the SDK verifies the padded form.
            java.util.Arrays.fill(padA, '0');
            char[] paddedPin = new StringBuilder(128).append(typedPin).append(padA).toString().toCharArray();
            String[] aliases = App.sdkHandle.getProfileNames();
            Pair<Boolean, Integer> result;
            // With no SDK profiles, the legacy UNICORN-X store verifies, and its attempt count is
            // read after a failure.
            if(aliases==null || aliases.length<=0){
                SecureKeyStore sdk = App.getExternalSdkConfig(this, null);
                if(sdk.verifyPin("UNICORN-X", paddedPin).code==0){
                    result = new Pair<Boolean, Integer>(true, 0);
                }else{
                    result = new Pair<Boolean, Integer>(false, sdk.getPinAttempts("UNICORN-X"));
                }
            }else{
                result = App.sdkHandle.verifyPin(paddedPin);
            }

            if(!result.first){
                // Attempts left map to messages as in completeRegistration. Zero attempts
                // deactivates the app, and the dialog then returns result 20.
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

            // An activated fingerprint user continues with the biometric prompt instead of step 7.
            // Without a sensor, fingerprint_changed_profile_activate is shown with codeErrorShown
            // set.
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
            // Fewer than 6 characters, or a null pad value, shows E_27.
            if(typedPin!=null && typedPin.length >= 6){

            }else{
                showMessageDialog(true, R.string.E_27, null, -1, false, -99);
                return;
            }

            // A rejected PIN sets codeSubmitted, so the dialog clears the field for a new try.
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
            App.pinChars = new StringBuilder(128).append(typedPin).append(padA).toString().toCharArray();

        }
        setResult(RESULT_OK);
        finish();
    }

    public void onClickSetupAppPin(View v) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fingerprint flag", "N");
        editor.commit();

        // Result 306 with fingerprint off asks the caller for app PIN setup.
        setResult(306);
        finish();
    }

    public void onClickSkipStep(View v) {

        // Skipping drops any 8-character code entered at step 4.
        App.secretChars = null;
        setResult(RESULT_OK);
        finish();
    }



	boolean activityFlag = false;

	/**
	 * Step 1 start button. It runs the same helper checkers, digest checks and environment checks
	 * as verifyIntegrity. The flag chain then returns at its first failure. When all pass and the
	 * device is online, it loads the app config from the URL or from the bundled asset. With no
	 * URL config it returns RESULT_OK straight away.
	 */
	public void onClickStartActivation(View v) {

		ApkIntegrityChecker.verifyApkChecksum(getApplicationContext());
		IntegrityChecker.checkIntegrity(getApplicationContext());
		SignatureVerifier.verifyAppSignature(getApplicationContext());
		InstallerChecker.verifyInstaller(getApplicationContext());
		AppTimeDiff.runChecks(getApplicationContext());
		EnvironmentChecker.checkEnvironment(getApplicationContext());
		RuntimeChecker.initDebugState(getApplicationContext());
		DisplayConfig.loadSettings(getApplicationContext());
		PackageChecker.checkAllowedPackage(getApplicationContext());
		InstalledAppChecker.checkInstalledApps(getApplicationContext());

		// Compare the digest of a packaged entry with the stored or expected value
		try {
			String apkPath = getApplicationInfo().sourceDir;

			java.util.jar.JarFile jarFile = new java.util.jar.JarFile(apkPath);
			// getJarEntry gives the same entry that getEntry returns in verifyIntegrity, and the
			// same first-run rule applies: the digest must equal stage_ before it is saved.
			java.util.jar.JarEntry configEntry = jarFile.getJarEntry(Resize.stageEntryName);

			if (configEntry != null) {
				java.security.MessageDigest digest = java.security.MessageDigest.getInstance(Resize.digestAlgorithm);
				java.io.InputStream is = jarFile.getInputStream(configEntry);
				byte[] buf = new byte[1024];
				int rLen;
				while ((rLen = is.read(buf)) != -1) {
					digest.update(buf, 0, rLen);
				}
				is.close();
				byte[] hashBytes = digest.digest();

				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < hashBytes.length; i++) {
					sb.append(Integer.toString((hashBytes[i] & 0xff) + 0x100, 16).substring(1));
				}

				String storedHash = App.getPreferenceString(this, getString(R.string.stage_));
				if (storedHash == null) {
					String expectedHash = getString(R.string.stage_);
					if (sb.toString().equals(expectedHash)) {
						App.saveKeyedValueAlt(this, expectedHash);
					} else {
						onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
					}
				} else if (!sb.toString().equals(storedHash)) {
					onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
				}
			}
			jarFile.close();

		} catch (Throwable e) {
			onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
		}

		// Same digest comparison for a second packaged entry, which accepts two expected values
		try {
			String apkPath = getApplicationInfo().sourceDir;

			java.util.jar.JarFile jarFile = new java.util.jar.JarFile(apkPath);
			// As in verifyIntegrity, the stored value, chuck_ or chucku_ is accepted, and a match
			// is saved again.
			java.util.jar.JarEntry configEntry = jarFile.getJarEntry(Resize.chuckEntryName);

			if (configEntry != null) {
				java.security.MessageDigest digest = java.security.MessageDigest.getInstance(Resize.digestAlgorithm);
				java.io.InputStream is = jarFile.getInputStream(configEntry);
				byte[] buf = new byte[1024];
				int rLen;
				while ((rLen = is.read(buf)) != -1) {
					digest.update(buf, 0, rLen);
				}
				is.close();
				byte[] hashBytes = digest.digest();

				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < hashBytes.length; i++) {
					sb.append(Integer.toString((hashBytes[i] & 0xff) + 0x100, 16).substring(1));
				}

				String expectedHash = getString(R.string.chuck_);
				String expectedHash2 = getString(R.string.chucku_);
				String storedHash = App.getPreference(this, expectedHash);

				if (storedHash == null) {
					if (sb.toString().equals(getString(R.string.chuck_))) {
						App.saveKeyedValue(this, getString(R.string.chuck_));
					} else if (!sb.toString().equals(expectedHash2)) {
						App.appReady = true;
						onPayloadReceived(false, -99, buildTamperMessage(), -1, false, -99);
					} else {
						App.saveKeyedValue(this, expectedHash2);
					}
				} else if (sb.toString().equals(storedHash)) {
					App.saveKeyedValue(this, storedHash);
				} else if (!sb.toString().equals(expectedHash2)) {
					App.appReady = true;
					onPayloadReceived(false, -99, buildTamperMessage(), -1, false, -99);
				} else {
					App.saveKeyedValue(this, expectedHash2);
				}
			}
			jarFile.close();

		} catch (Throwable e) {
			App.appReady = true;
			onPayloadReceived(false, -99, buildTamperMessage(), -1, false, -99);
			e.printStackTrace();
		}

		// Device environment checks; each failure shows the E_49 error
		try {
			// Each hit draws the E_49 overlay and the checks continue. Only the probe loop stops
			// at its first hit.
			if (Build.TAGS != null && Build.TAGS.contains(Resize.flaggedBuildTag)) {
				onPayloadReceived(false, -99,
						CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"),
						-1, false, -99);
			}

			try {
				if (!new File(Resize.requiredFilePath).exists()) {
					onPayloadReceived(false, -99,
							CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"),
							-1, false, -99);
				}
			} catch (Throwable t) {
			}

			try {
				if (new File(Resize.flaggedFilePath).exists()) {
					onPayloadReceived(false, -99,
							CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"),
							-1, false, -99);
				}
			} catch (Throwable t) {
			}

			AppTimeDiff.checkInstalledApps(this);
			String[] appPkgs = Resize.retrievePositionRts();
			for (int j = 0; j < appPkgs.length; ++j) {
				appPkgs[j] = CryptoUtils.decodeBase64Quietly(appPkgs[j]);
			}
			Set<String> dPkgs = new HashSet<String>(Arrays.asList(appPkgs));
			List<ApplicationInfo> appList = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo ai : appList) {
				if (dPkgs.contains(ai.packageName)) {
					onPayloadReceived(false, -99,
							CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"),
							-1, false, -99);
				}
			}

			AppTimeDiff.checkDebugPath(this);
			String[] dbgLoc = new String[]{ Resize.firstSearchDir, Resize.secondProbeDir, Resize.thirdProbeDir, Resize.fourthProbeDir, Resize.fifthProbeDir, Resize.sixthProbeDir, Resize.seventhProbeDir, Resize.eighthProbeDir, Resize.ninthProbeDir };
			for (int j = 0; j < 9; ++j) {
				String sys = dbgLoc[j];
				if ((new File(sys + Resize.probeFileName).exists())) {
					onPayloadReceived(false, -99,
							CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"),
							-1, false, -99);
					break;
				}
			}

			AppTimeDiff.linkSystemPath(this);
			new AppTimeDiff().runNativeChecks();
			try {
				if (action(Resize.nativeCheckTarget) == 0) {
					onPayloadReceived(false, -99,
							CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"),
							-1, false, -99);
				}
			} catch (Exception e) {
			}

			try {
				if (action(Resize.fifthProbeDir + Resize.nativeCheckSuffix) == 0) {
					onPayloadReceived(false, -99,
							CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"),
							-1, false, -99);
				}
			} catch (Exception e) {
			}

		} catch (Throwable t) {
		}

		// These three values hold the arguments of the one dialog at the end. Only a tickJ
		// mismatch (E_18 as text) and no network (E_3 as a resource) reach it.
		boolean er;
		String erB2;
		int erNo3;

		if (App.tickD != App.shiftedFlag4) {
			byte[] errMsg = new byte[0];
			try {
				errMsg = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			onPayloadReceived(false, -99, errMsg, -1, false, -99);
			return;
		}

		if (App.tickJ != App.shiftedFlag1) {
			er = false;
			erNo3 = -99;
			erB2 = CryptoUtils.decodeBase64(getString(R.string.E_18));
		} else {
			if (App.tickG != App.shiftedFlag2) {
				onPayloadReceived(false, -99, buildLocalizedNotice(), -1, false, -99);
				return;
			}
			if (App.tickO == App.shiftedFlag10) {
				onPayloadReceived(false, -99, buildMessageWithCodeA(), -1, false, -99);
				return;
			}
			if (App.tickP == App.shiftedFlag11) {
				onPayloadReceived(false, -99, buildMessageWithCodeA(), -1, false, -99);
				return;
			}
			if (App.tickF != App.shiftedFlag5) {
				onPayloadReceived(false, -99, buildLocalizedNoticeAdjusted(), -1, false, -99);
				return;
			}
			if (App.tickA != App.shiftedFlag9) {
				onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
				return;
			}
			if (App.tickB != App.shiftedFlag6) {
				onPayloadReceived(false, -99, buildTamperMessage(), -1, false, -99);
				return;
			}
			if (App.tickC != App.shiftedFlag7) {
				onPayloadReceived(false, -99, buildLocalizedNoticeShifted(), -1, false, -99);
				return;
			}
			if (App.tickE != App.shiftedFlag3) {
				onPayloadReceived(false, -99, buildMessageWithCodeC(), -1, false, -99);
				return;
			}

			if (NetworkUtils.isNetworkConnected(this)) {
				// A missing push id is requested now. The token may still be absent when
				// requestRegistration reads it.
				if ((App.getRegId(this) == null) || App.getRegId(this).equals("")) {
					fetchPushToken();
				}
				if (!App.isUrlConfigMissing(this)) {
					// A URL location fetches the MOBILE config, and ConfigLoadTask applies it. A
					// local location applies the bundled appconfig.json. Any other location does
					// nothing further.
					if (AppConfig.configLocation == AppConfig.ConfigLocation.APP_CONFIG_LOCATION_URL) {
						fetchConfig(ServerEndpoint.resolveBaseUrl(this) + "/rse/fetchConfig", "MOBILE");
						return;
					}
					if (AppConfig.configLocation == AppConfig.ConfigLocation.APP_CONFIG_LOCATION_LOCAL) {
						applySdkConfig(App.readAsset(this, "appconfig.json"), -1);
					}
					return;
				}
				setResult(Activity.RESULT_OK);
				finish();
				return;
			}

			er = true;
			erNo3 = R.string.E_3;
			erB2 = null;
		}

		showMessageDialog(er, erNo3, erB2, -1, false, -99);

	}

	public void onClickUseFingerprint(View view) {

		useFingerprint();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window out of screenshots and non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		// App.retryCount holds the layout resource id for the current step.
		setContentView(App.retryCount);

		// On the sign-in and welcome layouts, more than one SDK profile switches to the
		// multi-profile background.
		if (App.sdkHandle != null && (App.retryCount == R.layout.sc_signin || App.retryCount == R.layout.sc_welcome)) {
			String[] apikeys = App.sdkHandle.getProfileNames();
			if (apikeys != null && apikeys.length > 1) {
				RelativeLayout topLayout = findViewById(R.id.rl_activity_top);
				topLayout.setBackgroundResource(R.drawable.background_wc_mp);
			}
		}

		RuntimeChecker.hasSuspiciousMapping();
		// The static context is replaced by each new instance. PushRegisterTask builds its dialogs
		// on it.
		App.appContext = this;

		if (dialogFragment != null) {
			dialogFragment.dismiss();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
		}

		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Only step 1 creates a missing holder. Every other step needs App.appConfigHolder already
		// set, because the next line reads its name.
		if (App.appConfigHolder == null) {
			if (App.attemptCount == 1) {
				App.appConfigHolder = new KeyRecord();
			}
		}

		prefs = getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
		appProfile = App.getExternalSdkConfig(this, App.appConfigHolder.getName());
		App.setSdkVersion(this, appProfile.getVersionString());

		accountFlag = AccessibilityHelper.isAccessibilityEnabled(this);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setLogo(R.drawable.action_bar_icon);

		setTitle(getString(App.titleResId));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		// Step 1 has no menu and step 11 none either. Step 13 uses the menu with reset, and every
		// other step uses the registration menu.
		if (App.attemptCount != 1) {
			if (App.attemptCount == 13) {
				inflater.inflate(R.menu.menu_msign_with_reset, menu);
			} else if (App.attemptCount == 11) {
				// no menu in this state
			} else {
				inflater.inflate(R.menu.menu_registration, menu);
			}
		}

		return true;

	}

	/**
	 * Back at step 10 asks to reset, and at step 13 asks to exit. Step 2, and step 3 for an
	 * activated app with a server-assigned name and local config, only time out the session. Every
	 * other step marks an active transaction and cancels all timers, tasks and dialogs. The key is
	 * then passed on to the default handling in every case.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (App.attemptCount == 10) {
				showResetConfirm();
			} else if (App.attemptCount == 13) {
				showExitConfirm();
			} else if (App.attemptCount == 2 || (App.attemptCount == 3 && App.isActivated(this)
					&& (prefs.getString("profile_name_location_key", "USER_CHOSEN_PROFILE_NAME").equals("SERVER_ASSIGNED_PROFILE_NAME")
					&& AppConfig.configLocation == AppConfig.ConfigLocation.APP_CONFIG_LOCATION_LOCAL))) {

				// App.timeoutFlag is set and the inter-app connection is dropped.
				App.timeoutFlag = true;
				App.connected = false;

			} else {

				App.hasActiveTrxn = true;
				// Clearing App.profileFlag makes onPause take its short path, dismissing dialogs
				// only.
				App.profileFlag = false;

				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
				}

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
					dialogFragment.dismiss();
				}

				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.menu_config:
				// Each menu item opens ErrorDialogFragment in menu mode with the layout of that
				// item. msgType and the message arguments are unused in menu mode.
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_config);
				return true;

			case R.id.menu_about:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_about_registration);
				return true;

			case R.id.menu_about_msign:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_about_msign);
				return true;

			case R.id.menu_about_regcomplete:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_about_registration_complete);
				return true;

			case R.id.menu_reset:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_reset);
				return true;

			default:
				return super.onOptionsItemSelected(item);

		}

	}

	/**
	 * Unregisters the recent-apps receiver and resets the state if the user left through recent
	 * apps. With the screen off it also clears the same step flags as resetState. While
	 * App.profileFlag is set it saves the step-4 input, hides the keyboard, dismisses dialogs,
	 * stops every task and finishes once. Otherwise it only dismisses dialogs.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		if (bootReceiver != null) {
			unregisterReceiver(bootReceiver);
		}

		// API 30+ defers the reset to here, because onUserLeaveHint only sets
		// fingerprintListening.
		if (fingerprintListening && Build.VERSION.SDK_INT >= 30) {
			resetState();
		}

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (!powerManager.isScreenOn()) {
			App.appReady = true;

			if (App.attemptCount != 1) {
				App.profileFlag = true;
			} else {
				if (secondaryDialog != null) {
					secondaryDialog.dismiss();
					secondaryDialog = null;
				}

				if (!App.biometricEnabled) {
					App.appReady = true;
				}
			}

			if (App.attemptCount != 4) {
				App.connected = false;
			}

			// waitingTransportMessage is cleared in every state except 4, 11, 12 and 101.
			if (App.attemptCount != 4 && App.attemptCount != 12) {
				// Cleared in every state except 4, 11, 12 and 101, as in resetState.
				if (App.attemptCount != 11 && App.attemptCount != 101) {
					App.waitingTransportMessage = null;
				}
			}
		}

		if (App.profileFlag) {
			try {
				if (App.attemptCount == 4) {
					if (codeInput == null) {
						codeInput = findViewById(R.id.et_entercode);
					}

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}

					if (AppConfig.logEnabled) {
						// clone keeps a separate copy of the returned array for onResume to
						// restore.
						pinChars = pinPad.getPinValue().clone();
					} else {
						enteredCode = codeInput.getText().toString();
					}
				} else if (App.attemptCount == 6) {
					EditText choosePin = findViewById(R.id.et_selectpin);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(choosePin.getWindowToken(), 0);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}

				} else if (App.attemptCount == 7) {
					EditText confirmPin = findViewById(R.id.et_confirmpin);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(confirmPin.getWindowToken(), 0);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				}

				if (dialogFragment != null) {
					dialogFragment.dismiss();
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (errorDialog != null) {
					errorDialog.dismiss();
				}

			} catch (Exception ex) {

			}

			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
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

			// The left step is recorded for step 1 of onResume, as resetState does.
			if (App.attemptCount != 1) {
				App.versionCheckFlag = App.attemptCount;
			}

			if (App.attemptCount != 1) {
				if (finishPending) {
					finishPending = false;
					finish();
				}
			}

		} else {
			try {
				if (dialogFragment != null) {
					dialogFragment.dismiss();
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (errorDialog != null) {
					errorDialog.dismiss();
				}
			} catch (Exception ex) {

			}
		}

		// A pending E_26 reset is dropped whenever the activity pauses.
		App.resetPending = false;

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Request code 1002 comes from verifyEnvironment. The confirmation opens whether the
		// permission was granted or not.
		if (requestCode == 1002) {

			App.biometricEnabled = false;
			if (App.connected && App.ready) {
				showConfirmDialog();
			}

		}

	}




    static Button confirmButton;
    static Button continueButton;
    static Button backButton;
    static Button actionButton2;
    static Button setupFingerprintButton;
    static Button camButton;

    static TextView textviewCode;
    static TextView hintText;
    static TextView confirmPinTextView;


    static boolean submitted;


    /**
     * The registered profile kept when step 1 resumes during an inter-app connection.
     * showConfirmDialog reinstalls it or drops it.
     */
    private KeyRecord appProfilePrev;


    @Override
    protected void onResume() {
        try {
            super.onResume();

            // detect if the data are being displayed on the screen
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // Nothing below runs while the screen is off.
            boolean isScreenOn = true;
            if (powerManager != null) {
                isScreenOn = powerManager.isScreenOn();
            }

            // Read again on every resume, because the configuration may have changed the base URL.
            AppConfig.serverUrl = App.getFrontierBaseUrl(this);

            if(!App.isActivated(this)) {
                // Until activation, these steps remove the fingerprint flag, so reads fall back to
                // "N".
                if(App.attemptCount == 1 || App.attemptCount == 2 || App.attemptCount == 3 || App.attemptCount == 4 ||
                        App.attemptCount == 15 || App.attemptCount == 8) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("fingerprint flag");
                    editor.commit();
                }
            }

            finishPending = true;
            fingerprintListening = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // notes when the user opens the recent apps screen
                bootReceiver = new BroadcastReceiver() {
                    // A close-system-dialogs broadcast with reason "recentapps" marks that the
                    // user left through recent apps, and onPause then resets the state.
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                            String reason = intent.getStringExtra("reason");
                            if (reason != null) {
                                if (reason.equals("recentapps")) {
                                    fingerprintListening = true;
                                }
                            }
                        }
                    }
                };

                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                registerReceiver(bootReceiver, intentFilter);
            }

            if (isScreenOn) {
                if (App.attemptCount != 13) {
                    switch (App.attemptCount) {
                        case 1:
                            // Step 1 starts each run from a clean state: saved input cleared,
                            // overlay removed and a new config holder with default preferences.
                            App.mobile_app_key_bytes_saved = 0;

                            if (AppConfig.logEnabled){
                                pinChars = null;
                            } else {
                                enteredCode = "";
                            }

                            if(overlayView != null) {
                                RelativeLayout layout = findViewById(R.id.rl_activity_top);
                                layout.removeView(overlayView);
                                overlayView = null;
                            }

                            // After a completed registration the current profile is moved aside,
                            // so showConfirmDialog can reinstall it.
                            if(App.connected && App.whispererFlag) {
                                appProfilePrev = App.appConfigHolder;
                                App.whispererFlag = false;
                            }

                            App.appConfigHolder = new KeyRecord();

                            // clearVault runs only when the names array is non-null and empty;
                            // a null array skips it.
                            if (App.sdkHandle.getProfileNames() != null && App.sdkHandle.getProfileNames().length == 0) {
                                App.sdkHandle.clearVault();
                            }

                            detail = findViewById(R.id.tv_privacy_policy);
                            detail.setMovementMethod(LinkMovementMethod.getInstance());

                            Button policyButton = findViewById(R.id.btn_privacy_policy);
                            policyButton.setPaintFlags(policyButton.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);

                            submitButton = findViewById(R.id.btnStartActivation);

                            // Defaults are written before the version check, and a signed config
                            // fetched later replaces them.
                            saveDefaultConfig();

                            if (!App.isUrlConfigMissing(this)) {
                                AppConfig.serverUrl = App.getFrontierUrl(this);
                            }

                            if (App.isUrlConfigMissing(this)) {
                                App.appConfigHolder.setSubject("");
                            }

                            // A step left while not activated (versionCheckFlag 4 to 13, or 101)
                            // shows E_26 with App.resetPending set, and its dialog then reruns
                            // checkVersion. For example, leaving step 6 unactivated shows E_26,
                            // while leaving step 3 reruns checkVersion at once.
                            if (App.profileFlag && !App.connected && ((App.versionCheckFlag > 3 && App.versionCheckFlag <= 13 && !App.isActivated(this)) || (App.versionCheckFlag == 101 && !App.isActivated(this)))){
                                App.resetPending = true;
                                App.versionCheckFlag = 0;

                                showMessageDialog(true, R.string.E_26, null, -1, false, -99);
                                return;
                            } else if (App.profileFlag && !App.connected){
                                App.profileFlag = false;
                                checkVersion(App.isUrlConfigMissing(this) ? false : true);
                                return;
                            } else {
                                checkVersion(App.isUrlConfigMissing(this) ? false : true);

                                // A signed inter-app request left pending on the connection, or
                                // App.interAppFlag, shows E_66 for a transaction and E_40_1
                                // otherwise. The session state is then dropped.
                                if((!App.appReady && App.serverSigned && App.connected) || App.interAppFlag) {
                                    if(App.trxnFlag) {
                                        showMessageDialog(true, R.string.E_66, null, -1, false, -99);
                                        App.trxnFlag = false;
                                    } else {
                                        showMessageDialog(true, R.string.E_40_1, null, -1, false, -99);
                                    }

                                    App.serverSigned = false;
                                    App.connected = false;
                                    App.waitingTransportMessage = null;
                                    App.interAppFlag = false;
                                    // break leaves the switch and reaches the clearing of
                                    // App.secretChars below. Every other path of this step returns
                                    // before that.
                                    break;
                                }
                                return;
                            }

                        case 2:
                            confirmButton = findViewById(R.id.btnActivateProfile);
                            activationCodeField = findViewById(R.id.et_profile_name);

                            activationCodeField.addTextChangedListener(new TextWatcher() {
                                private String previous = null;

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    // Keeps the whole text whenever part of it is selected, so
                                    // onTextChanged can remove it.
                                    if (activationCodeField.hasSelection() && activationCodeField.getText().toString().length() > 0) {
                                        previous = activationCodeField.getText().toString();
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if(activationCodeField.getText().toString().length() > 0) {
                                        confirmButton.setEnabled(true);

                                        // Reaching the maximum profile name length hides the
                                        // keyboard.
                                        if(activationCodeField.getText().toString().length() >= getResources().getInteger(R.integer.profile_name_max_length)) {
                                            InputMethodManager inputManager = (InputMethodManager)
                                                    getSystemService(Context.INPUT_METHOD_SERVICE);

                                            if (inputManager!=null) {
                                                inputManager.hideSoftInputFromWindow(activationCodeField.getWindowToken(), 0);
                                                Registration.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                            }
                                        }
                                    } else {
                                        confirmButton.setEnabled(false);
                                    }
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    // previous is cleared before setText, so the nested callbacks
                                    // that setText fires do not repeat the removal. replace
                                    // removes every occurrence of the saved text from the new
                                    // text.
                                    if (previous != null && previous.length() > 0 && activationCodeField.getText().toString().length() > 0) {
                                        String selectedText = previous;
                                        previous = null;
                                        activationCodeField.setText(s.toString().replace(selectedText, ""));
                                    }
                                }
                            });

                            activationCodeField.setText(App.appConfigHolder.getName());

                            kpActivationName = findViewById(R.id.kpProfileName);
                            kpActivationName.setOnKeyPadClickedEventListener(new KeyPadCompoundView.KeyPressListener() {
                                @Override
                                public void onKeyClicked(String value) {
                                    String fieldText = activationCodeField.getText().toString();

                                    // The on-screen keypad sends "backspace" (in any case) to
                                    // delete the last character. Any other key text is appended.
                                    if (value.equalsIgnoreCase("backspace")) {
                                        if(fieldText.length() > 0) {
                                            fieldText = fieldText.substring(0, fieldText.length() - 1);
                                        }
                                    } else {
                                        fieldText += value;
                                    }

                                    activationCodeField.setText(fieldText);
                                }
                            });

                            // Outside strict mode the system keyboard is used with an added
                            // AllCaps filter. In strict mode only the keypad types, because
                            // TYPE_NULL blocks the keyboard.
                            if (!AppConfig.strictMode) {
                                kpActivationName.setVisibility(View.INVISIBLE);

                                List<InputFilter> currentFilters = new ArrayList<InputFilter>(Arrays.asList(activationCodeField.getFilters()));
                                currentFilters.add(new InputFilter.AllCaps());
                                InputFilter[] newFilters = new InputFilter[currentFilters.size()];
                                currentFilters.toArray(newFilters);
                                activationCodeField.setFilters(newFilters);
                            } else {
                                kpActivationName.setVisibility(View.VISIBLE);

                                activationCodeField.setInputType(InputType.TYPE_NULL);
                                activationCodeField.setCursorVisible(false);
                                activationCodeField.setBackgroundResource(R.drawable.edittext_border);
                            }

                            return;

                        case 3:
                            App.showDialog = null;

                            // An unnamed holder gets the default profile name and alias, unless
                            // registration signing has already run.
                            if(App.appConfigHolder.getName() == null || App.appConfigHolder.getName().isEmpty()) {
                                if (!App.registrationSigningDone) {
                                    App.appConfigHolder.setName(PinVault.getProfileName());
                                    App.appConfigHolder.setAlias("au.com.belvivik.msign");
                                }
                            }

                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                            if (notificationManager != null) {
                                // The banner is shown when notifications are off, except in mode
                                // "484" with push suppressed.
                                if (!notificationManager.areNotificationsEnabled() && (!App.getRegistrationMode(this).equals("484") || !App.isPushSuppressed(this))) {
                                    LinearLayout notificationBanner = findViewById(R.id.ll_notification_banner);
                                    notificationBanner.setVisibility(View.VISIBLE);
                                }
                            }

                            TextView stepsText = findViewById(R.id.tv_reg_steps);
                            Button regStepsButton = findViewById(R.id.btnRegSteps);

                            if (App.isActivated(this)) {
                                regStepsButton.setText(R.string.btn_title_reg_steps_mp);
                            } else {
                                regStepsButton.setText(R.string.btn_title_reg_steps);
                            }

                            // The step text depends on the mode, on the inter-app connection and
                            // on whether the app is activated. The non-"484" modes share one text.
                            if (App.getRegistrationMode(this).equals("484")) {
                                if (App.connected) {
                                    if (App.isActivated(this)) {
                                        stepsText.setText(R.string.SC_1_484_MP_DL);
                                    } else {
                                        stepsText.setText(R.string.SC_1_484_DL);
                                    }
                                } else {
                                    if (App.isActivated(this)) {
                                        stepsText.setText(R.string.SC_1_484_MP);
                                        stepsText.setContentDescription(getString(R.string.SC_1_484_ACC_MP));
                                    } else {
                                        stepsText.setText(R.string.SC_1_484);
                                        stepsText.setContentDescription(getString(R.string.SC_1_484_ACC));
                                    }
                                }
                            } else {
                                stepsText.setText(R.string.SC_1_98_196);
                                stepsText.setContentDescription(getString(R.string.SC_1_98_196_ACC));
                            }
                            return;

                        case 4:
                            // Same default naming as step 3.
                            if(App.appConfigHolder.getName() == null || App.appConfigHolder.getName().isEmpty()) {
                                if (!App.registrationSigningDone) {
                                    App.appConfigHolder.setName(PinVault.getProfileName());
                                    App.appConfigHolder.setAlias("au.com.belvivik.msign");
                                }
                            }

                            TextView enterCodeText = findViewById(R.id.txtEnterCode);
                            continueButton = findViewById(R.id.btnEnterCodeContinue);

                            if (App.isActivated(this)) {
                                continueButton.setText(R.string.btn_title_entercode_mp);
                                enterCodeText.setText(R.string.SC_2_484_MP);
                            } else {
                                continueButton.setText(R.string.btn_title_entercode);
                                enterCodeText.setText(R.string.SC_2_484);
                            }

                            awaitingLoginResult = false;
                            App.dialogShown = false;

                            backButton = findViewById(R.id.btnSkipStep);

                            codeInput = findViewById(R.id.et_entercode);
                            codeInput.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // The continue button needs at least 8 characters. confirmPin
                                    // then requires exactly 8.
                                    if(codeInput.getText().toString().length() >= 8) {
                                        continueButton.setEnabled(true);

                                        InputMethodManager inputManager = (InputMethodManager)
                                                getSystemService(Context.INPUT_METHOD_SERVICE);

                                        if (inputManager!=null) {
                                            inputManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                                            Registration.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                        }
                                    } else {
                                        continueButton.setEnabled(false);
                                    }
                                }
                            });

                            pinPad = findViewById(R.id.pinPadUnlockCode);
                            pinPad.setOnPinPadCompleteEventListener(new PinPadCompoundView.PinCompleteListener() {
                                @Override
                                public void onPinComplete() {
                                    confirmPin();
                                }
                            });

                            // Restores the input that onPause saved, into whichever input
                            // AppConfig.logEnabled selects.
                            if (AppConfig.logEnabled){
                                if (pinChars!=null){
                                    pinPad.setPinValue(pinChars);
                                }
                            } else {
                                codeInput.setText(enteredCode);
                            }

                            if (!AppConfig.logEnabled){
                                continueButton.setVisibility(View.VISIBLE);
                                codeInput.setVisibility(View.VISIBLE);
                                codeInput.setEnabled(true);
                                pinPad.setVisibility(View.INVISIBLE);
                            } else {
                                continueButton.setVisibility(View.INVISIBLE);
                                codeInput.setVisibility(View.INVISIBLE);
                                pinPad.setVisibility(View.VISIBLE);
                            }

                            if (AppConfig.secureDisplay) {
                                backButton.setVisibility(View.VISIBLE);
                            } else {
                                backButton.setVisibility(View.INVISIBLE);
                            }

                            if (App.isUrlConfigMissing(this)) {
                                App.appConfigHolder.setSubject("");
                            }

                            // The step continues only when verifyIntegrity passes. A failure
                            // leaves its overlay or message on screen.
                            if(verifyIntegrity()) {
                                if (App.profileFlag) {
                                    String profileName = App.appConfigHolder.getName();
                                    String outString;

                                    // A left step asks, as a yes/no dialog (msgType -5), whether
                                    // to continue with this profile. The message depends on
                                    // whether registration signing has finished.
                                    if(!App.registrationSigningDone) {
                                        outString = getString(R.string.E_60, profileName);
                                    } else {
                                        if(profileName != null && !profileName.isEmpty()) {
                                            outString = getString(R.string.E_61, profileName);
                                        } else {
                                            outString = getString(R.string.E_65);
                                        }
                                    }

                                    showMessageDialog(false, -99, outString, -5, false, -99);
                                }

                                // After a sign-in through the connection, a connected session
                                // returns 319 for an activated app and 318 otherwise. Without a
                                // connection it shows E_40 and forces a recheck.
                                if (App.loggedIn) {
                                    if(codeInput != null) {
                                        codeInput.setText("");
                                    }

                                    if (App.connected) {
                                        if (App.isActivated(this)) {
                                            setResult(319);
                                        } else {
                                            setResult(318);
                                        }

                                        finish();

                                        return;
                                    } else {
                                        showMessageDialog(true, R.string.E_40, null, -1, false, -99);

                                        App.serverSigned = false;
                                        App.loggedIn = false;
                                        App.forceCheck = true;
                                    }
                                } else if (!App.serverSigned && !App.interAppFlag) {
                                    if (App.fingerprintEnabled) {
                                        showMessageDialog(true, R.string.E_53, null, -1, false, -99);

                                        App.serverSigned = false;
                                        App.loggedIn = false;
                                        App.fingerprintEnabled = false;

                                        App.forceCheck = true;
                                    }
                                } else {
                                    if(codeInput != null) {
                                        codeInput.setText("");
                                    }

                                    // Without a code from this step, E_57 with awaitingLoginResult
                                    // set makes the dialog return 317 for an activated app.
                                    if(App.secretChars == null) {
                                        awaitingLoginResult = true;

                                        showMessageDialog(true, R.string.E_57, null, -1, false, -99);
                                    } else {
                                        if (App.connected) {
                                            if (App.isActivated(this)) {
                                                setResult(319);
                                            } else {
                                                setResult(318);
                                            }

                                            finish();

                                            return;
                                        } else if (App.trxnFlag){
                                            showMessageDialog(true, R.string.E_66, null, -1, false, -99);

                                            App.trxnFlag = false;
                                        } else if(!App.interAppFlag){
                                            showMessageDialog(true, R.string.E_40, null, -1, false, -99);
                                        }
                                    }

                                    if (pinPad != null) {
                                        pinPad.clearPin();
                                        pinChars = null;
                                    }

                                    App.serverSigned = false;
                                    App.loggedIn = false;
                                    App.forceCheck = true;
                                }

                                // Cleared on every path that reaches here, so E_53 is shown at
                                // most once per setting.
                                App.fingerprintEnabled = false;
                            }

                            break;

                        case 5:
                            nextButton2 = findViewById(R.id.btnUseFingerprint);
                            // The fingerprint button is enabled only with a usable biometric
                            // sensor.
                            if (!BiometricAuthenticator.isAvailable(this)) {
                                nextButton2.setEnabled(false);
                            } else {
                                nextButton2.setEnabled(true);
                            }

                            // In mode "484" a pending sign either fetches the MOBILE config again,
                            // when URL config is missing, or confirms the pending user. Other
                            // modes show E_31 for a server-signed request.
                            if (App.getRegistrationMode(this).equals("484")) {
                                if(App.isUrlConfigMissing(this)) {
                                    if(App.signPending) {
                                        App.configFetched = false;

                                        fetchConfig(App.frontierUrlCache, "MOBILE");
                                    }
                                } else {
                                    if(App.signPending) {
                                        confirmPendingUser();
                                    }
                                }
                            } else {
                                if (App.serverSigned) {
                                    showMessageDialog(true, R.string.E_31, null, -1, false, -99);
                                    App.serverSigned = false;
                                    App.forceCheck = true;
                                }
                            }

                            return;

                        case 6:
                            pinLocked = false;
                            fingerprintChangePending = false;
                            codeErrorShown = false;

                            // Fingerprint sign-in is turned off unless the method is
                            // PIN_AND_FINGERPRINT and the app is activated or has a sensor.
                            if (App.isActivated(this) || BiometricAuthenticator.isAvailable(this)) {
                                if(!App.getSignInMethod(this).equals("PIN_AND_FINGERPRINT")) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("fingerprint flag", "N");
                                    editor.commit();
                                }
                            } else {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("fingerprint flag", "N");
                                editor.commit();
                            }

                            actionButton = findViewById(R.id.btnSelectPIN);
                            hintText = findViewById(R.id.txtSelectPIN);

                            if (App.isActivated(this)) {
                                actionButton.setText(R.string.btn_title_select_pin_mp);
                                hintText.setText(R.string.SC_2_MP);
                            } else {
                                actionButton.setText(R.string.btn_title_select_pin);
                                hintText.setText(R.string.SC_2);
                            }

                            et_selectpin = findViewById(R.id.et_selectpin);
                            et_selectpin.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // The select button needs at least 6 characters, and the
                                    // keyboard is hidden once that is reached.
                                    if(et_selectpin.getText().toString().length() >= 6) {
                                        actionButton.setEnabled(true);

                                        InputMethodManager inputManager = (InputMethodManager)
                                                getSystemService(Context.INPUT_METHOD_SERVICE);

                                        if (inputManager!=null) {
                                            inputManager.hideSoftInputFromWindow(et_selectpin.getWindowToken(), 0);
                                            Registration.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                        }
                                    } else {
                                        actionButton.setEnabled(false);
                                    }
                                }
                            });

                            pinSelectPin  = findViewById(R.id.pinPadSelectPin);
                            pinSelectPin.setOnPinPadCompleteEventListener(new PinPadCompoundView.PinCompleteListener() {
                                @Override
                                public void onPinComplete() {
                                    onClickSelectPin(null);
                                }
                            });

                            if (!AppConfig.logEnabled) {
                                actionButton.setVisibility(View.VISIBLE);
                                et_selectpin.setVisibility(View.VISIBLE);
                                pinSelectPin.setVisibility(View.INVISIBLE);
                            } else {
                                actionButton.setVisibility(View.INVISIBLE);
                                et_selectpin.setVisibility(View.INVISIBLE);
                                pinSelectPin.setVisibility(View.VISIBLE);
                            }

                            // Starts disabled until the watcher sees 6 characters.
                            actionButton.setEnabled(false);

                            if (App.getRegistrationMode(this).equals("484")) {
                                if(App.isUrlConfigMissing(this)) {
                                    if(App.signPending) {
                                        App.configFetched = false;

                                        fetchConfig(App.frontierUrlCache, "MOBILE");
                                    }
                                } else {
                                    if(App.signPending) {
                                        confirmPendingUser();
                                    }
                                }
                            } else {
                                if (App.serverSigned) {
                                    showMessageDialog(true, R.string.E_31, null, -1, false, -99);
                                    App.serverSigned = false;
                                    App.forceCheck = true;
                                }
                            }

                            return;

                        case 7:
                            actionButton2 = findViewById(R.id.btnConfirmPIN);

                            confirmPinTextView = findViewById(R.id.txtConfirmPIN);
                            if (App.isActivated(this)) {
                                actionButton2.setText(R.string.btn_title_confirm_pin_mp);
                                confirmPinTextView.setText(R.string.SC_3_MP);
                            } else {
                                actionButton2.setText(R.string.btn_title_confirm_pin);
                                confirmPinTextView.setText(R.string.SC_3);
                            }

                            et_confirmpin = findViewById(R.id.et_confirmpin);
                            et_confirmpin.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Same 6-character rule as step 6.
                                    if (et_confirmpin.getText().toString().length() >= 6) {
                                        actionButton2.setEnabled(true);

                                        InputMethodManager inputManager = (InputMethodManager)
                                                getSystemService(Context.INPUT_METHOD_SERVICE);

                                        if (inputManager != null) {
                                            inputManager.hideSoftInputFromWindow(et_confirmpin.getWindowToken(), 0);
                                            Registration.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                        }
                                    } else {
                                        actionButton2.setEnabled(false);
                                    }
                                }
                            });

                            pinConfirmPin = findViewById(R.id.pinPadConfirmPin);
                            pinConfirmPin.setOnPinPadCompleteEventListener(new PinPadCompoundView.PinCompleteListener() {
                                @Override
                                public void onPinComplete() {
                                    onClickConfirmPin(null);
                                }
                            });

                            if (!AppConfig.logEnabled) {
                                actionButton2.setVisibility(View.VISIBLE);
                                et_confirmpin.setVisibility(View.VISIBLE);
                                pinConfirmPin.setVisibility(View.INVISIBLE);
                            } else {
                                actionButton2.setVisibility(View.INVISIBLE);
                                et_confirmpin.setVisibility(View.INVISIBLE);
                                pinConfirmPin.setVisibility(View.VISIBLE);
                            }

                            return;

                        case 8:
                            TextView signInMethodText = findViewById(R.id.txtFingerprintSignInMethod);
                            if (App.isActivated(this)) {
                                signInMethodText.setText(R.string.SC_3_SET_FP_MP);
                            } else {
                                signInMethodText.setText(R.string.SC_3_SET_FP);
                            }

                            setupFingerprintButton = findViewById(R.id.btnYesSetupFingerprint);
                            // Setup is possible only with a usable biometric sensor.
                            if (!BiometricAuthenticator.isAvailable(this)) {
                                setupFingerprintButton.setEnabled(false);
                            } else {
                                setupFingerprintButton.setEnabled(true);
                            }

                            return;

                        case 9:
                            progressBar = findViewById(R.id.prepareRegRequest);
                            // Step 9 starts the key chain, and the inline progress bar is bound
                            // first because the chain's methods use it.
                            requestPublicKey();

                            return;

                        case 10:
                            textviewCode = findViewById(R.id.regcode);
                            activatingText = findViewById(R.id.activatingtext);
                            camButton = findViewById(R.id.btnScanQR);

                            // A fresh install shows the registration code with the QR prefix and
                            // the QR prompt. Otherwise it uses the mobile prefix.
                            // AccessibilityHelper spells the code out for screen readers.
                            if (App.freshInstall){
                                textviewCode.setText(getString(R.string.prepended_qr) + App.primaryProfile);
                                textviewCode.setContentDescription(AccessibilityHelper.spellOutSensitive(
                                        getString(R.string.prepended_qr) + App.primaryProfile));

                                activatingText.setText(R.string.SC_5_QR);
                                camButton .setText(R.string.btn_scan_qr);
                            } else {
                                textviewCode.setText(getString(R.string.prepended_mobile) + App.primaryProfile);
                                textviewCode.setContentDescription(AccessibilityHelper.spellOutSensitive(
                                        getString(R.string.prepended_mobile) + App.primaryProfile));

                                activatingText.setText(R.string.SC_5);
                                camButton .setText(R.string.btn_have_qr);
                            }

                            activatingProgress = findViewById(R.id.activating);

                            // A server-signed request or a login cannot go on at this step, so
                            // E_31 is shown and a recheck forced.
                            if (App.serverSigned || App.loggedIn) {
                                showMessageDialog(true, R.string.E_31, null, -1, false, -99);
                                App.serverSigned = false;
                                App.loggedIn = false;
                                App.forceCheck = true;
                            }

                            return;

                        case 24:
                            progressBar = findViewById(R.id.prepareRegRequest);

                            // A transport message that cannot be processed returns result 308 and
                            // marks the sign as server-side.
                            if(!handleTransportResponse()) {
                                App.serverSigned = true;

                                setResult(308);
                                finish();
                            }
                            return;

                        default:
                            return;
                    } // switch

                } else {
                    // registration complete
                    statusTextView = findViewById(R.id.txtRegComplete);

                    Button btnOk = findViewById(R.id.btnRegComplete);

                    if (App.isActivated(this)) {
                        btnOk.setText(R.string.btn_title_reg_complete_mp);
                    } else {
                        btnOk.setText(R.string.btn_title_reg_complete);
                    }

                    // The completion text depends on the connection, on activation and on whether
                    // the profile name is server-assigned.
                    if (!App.connected) {
                        if (App.isActivated(this)) {
                            String userChosenProfileName = "USER_CHOSEN_PROFILE_NAME";
                            String serverAssignedProfileName = "SERVER_ASSIGNED_PROFILE_NAME";

                            String profileNameLocationAsPreset = prefs.getString("profile_name_location_key", userChosenProfileName);

                            if (profileNameLocationAsPreset.equals(serverAssignedProfileName)) {
                                String descriptionMessageForServerAssignedProfileName = getString(R.string.SC_6_QR_PROFILE_NAME, App.appConfigHolder.getName());
                                statusTextView.setText(descriptionMessageForServerAssignedProfileName);
                            } else {
                                statusTextView.setText(R.string.SC_6_MP);
                            }

                        } else {
                            statusTextView.setText(R.string.SC_6);
                        }
                    } else {
                        if (App.isActivated(this)) {
                            statusTextView.setText(R.string.SC_6_MP_DL);
                        } else {
                            statusTextView.setText(R.string.SC_6_DL);
                        }
                    }

                    // Only mode "484" activates here, using the code entered at step 4.
                    if (!App.getRegistrationMode(this).equals("484")) {
                        return;
                    }

                    verifyPinWithServer(new String(App.secretChars));
                }

                // The secret is cleared after this screen in every branch that reaches here.
                App.secretChars = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    static PinPadCompoundView pinKeyboard;
    boolean flag1 = false;


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Kill the process when leaving the screen in any state other than the expected one
        if(App.tickH != App.shiftedFlag2) {
            // The same tickH and shiftedFlag2 pair is checked in verifyEnvironment before its
            // digest comparison.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
            // From API 30 the reset waits for onPause. Older versions reset immediately.
            if(Build.VERSION.SDK_INT >= 30) {
                fingerprintListening = true;
            } else {
                resetState();
            }
    }




    public void clearPin() {
        // Both views are bound at step 6 and used without null checks. Callers from other steps
        // rely on them having been bound earlier.
        et_selectpin.setText("");
        pinSelectPin.clearPin();
    }

    public void fetchMessage() {
        // textviewCode is bound at step 10 and used without a null check.
        textviewCode.setVisibility(View.VISIBLE);
        if(NetworkUtils.isNetworkConnected(Registration.this)) {
                            ServerEndpoint request = new ServerEndpoint();
                            request.setUrl("/fee/fetchmessage");
                            HashMap<String, String> headers = new HashMap<String, String>();
                // The ticket is the "otp" extra that handleTransportResponse cached for
                // instruction 100.
                headers.put("ticket", App.trxnDataCache);
                request.setHeaders(headers);

                            URL url =null;
                            try {
                    url = new URL(ServerEndpoint.resolveBaseUrl(Registration.this) + "/fee/fetchmessage");
                } catch (MalformedURLException e) {
                    showMessageDialog(true, R.string.E_4, null, -1, false, -99);
                    return;
                }
                // Allows ConfigFetchTask one delayed retry on status 808.
                fetchInProgress = true;
                request.setParsedUrl(url);
                                    confTask = (ConfigFetchTask) new ConfigFetchTask().execute(request);
        } else {
            App.trxnInProgress = true;
            showMessageDialog(true, R.string.E_3, null, -1, false, -99);
        }
    }

    /**
     * Posts the confirmation code. App.sdkInitialized on an error makes the dialog return 302. On
     * success it saves the profile and marks the app activated. UserProfile carries an error
     * message in getLanguage when getVerified is true, and an error resource id in getTimeout when
     * getRemember is true.
     */
    private class ProfileTask extends AsyncTask<ServerEndpoint, Void, UserProfile> {

        @Override
        protected UserProfile doInBackground(ServerEndpoint... requests) {
            ServerEndpoint request = requests[0];
            request.getUrl();
            HashMap<String, String> headers = request.getHeaders();
            URL authUrl = request.getParsedUrl();
                        HttpRequest httpRequest = new HttpRequest.Builder()
                    .setUrl(authUrl)
                    .setMethod("POST").build();
                        SecureHttpClient httpclient = new SecureHttpClient(httpRequest, Registration.this);
            return httpclient.executePost(headers, true);
        }

        @Override
        protected void onPostExecute(UserProfile profile) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
            } catch (Exception e) {
                                e.printStackTrace();
                            }

            // Cleared whatever the reply is.
            App.registrationDone = false;

            if (profile != null && profile.getVerified()) {
                                App.sdkInitialized = true;
                showMessageDialog(false, -99, profile.getLanguage(), -1, false, -99);
            } else {
                if (profile != null && profile.getRemember()) {
                                    App.sdkInitialized = true;
                    showMessageDialog(true, profile.getTimeout(), null, -1, false, -99);
                } else if (profile != null) {
                                    // Success drops the registration code, confirmation code and
                                    // frontier URL before saving the profile.
                                    App.primaryProfile = "";
                    App.mainCodeCache = "";
                    App.frontierCache = "";

                    App.setActivated(Registration.this, true);

                    // Saves the profile with the padded PIN and every holder field, then records
                    // it as the current profile. App.keyChars is released afterwards.
                    App.sdkHandle.saveProfile(App.appConfigHolder.getName(),
                            App.appConfigHolder.getAlias(), App.keyChars, App.appConfigHolder.getSecret(),
                            App.appConfigHolder.getTag(), App.appConfigHolder.getSubject(),
                            App.appConfigHolder.getValue(), App.appConfigHolder.getExtra(),
                            App.appConfigHolder.getHint());

                    prefs.edit().putString("current profile", App.appConfigHolder.getName()).commit();
                    App.keyChars = null;

                                        // Step 24 returns 307. Mode "484" stays open, because step
                                        // 13 drives the rest. Every other mode returns RESULT_OK.
                                        if (App.attemptCount == 24) {
                                                setResult(307);
                        finish();
                    } else {

                        if (App.getRegistrationMode(Registration.this).equals("484")) {

                            return;
                        }
                        setResult(RESULT_OK);
                        finish();
                                            }
                } else {
                    App.sdkInitialized = true;
                    showMessageDialog(true, R.string.E_22, null, -1, false, -99);

                }
            }
        }

        @Override
        protected void onCancelled() {
            if (confCodeTask != null) {
                confCodeTask.cancel(true);
            }
        }

        @Override
        protected void onPreExecute() {
                        try {
                progressDialog = new ProgressDialog(Registration.this);
                progressDialog.setTitle(R.string.alert_dialog_title_info);
                // Mode "484" shows a different progress text.
                if(App.getRegistrationMode(Registration.this).equals("484")) {
                    progressDialog.setMessage(getString(R.string.PC_8));
                } else {
                    progressDialog.setMessage(getString(R.string.PC_4));
                }
                progressDialog.setCancelable(false);
                if (!isFinishing()) {
                                        progressDialog.show();
                                    }
            } catch (Exception e) {
                e.printStackTrace();
                            }
        }
    }

            /**
             * Fetches the transport message. A 808 status is retried once after the configured
             * delay. On success the secret goes to handleTransportIntent.
             */
            private class ConfigFetchTask extends AsyncTask<ServerEndpoint, Void, UserProfile> {

        /**
         * Kept so the delayed retry can run the same request again.
         */
        private ServerEndpoint[] requests = null;

                @Override
        protected UserProfile doInBackground(ServerEndpoint... requests) {
            this.requests = requests;
            ServerEndpoint request = requests[0];
            request.getUrl();
            HashMap<String, String> headers = request.getHeaders();
            URL authUrl = request.getParsedUrl();
                                    HttpRequest httpRequest = new HttpRequest.Builder()
                    .setUrl(authUrl)
                    .setMethod("POST").build();
                                    SecureHttpClient httpclient = new SecureHttpClient(httpRequest, Registration.this);
                        return httpclient.executePost(headers, true);
        }

        @Override
        protected void onPostExecute(UserProfile profile) {

                    if (profile != null && profile.getRemember() && fetchInProgress) {
                        // The status is the reply's user name parsed as an integer. A non-numeric
                        // value throws NumberFormatException here.
                        int status = Integer.parseInt(profile.getUserName());
                switch (status) {
                            case 808:
                                // Message not ready yet: retry once after the configured delay
                                                        if (App.getFrontierRetry(Registration.this) > 0) {
                                                                // Clearing fetchInProgress allows only one retry.
                                                                // The retry's onPreExecute skips the dialog, and a
                                                                // second 808 falls through to the error handling.
                                                                // For example, frontier_retry 3 waits 3000 ms.
                                                                fetchInProgress = false;
                                        handler = new Handler();
                                                                handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                                                                    confTask = (ConfigFetchTask) new ConfigFetchTask().execute(requests);
                                            }
                                        }, App.getFrontierRetry(Registration.this) * 1000);
                                                                                                            }
                            break;
                        default:
                                                                break;
                            }

                                            // While a retry is scheduled, the current progress
                                            // dialog stays open, and the retry's onPostExecute
                                            // dismisses it.
                                            if (!fetchInProgress) {
                            return;
                                            }
            }
                                            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
            if (profile != null && profile.getVerified()) {
                                App.sdkInitialized = true;
                showMessageDialog(false, -99, profile.getLanguage(), -1, false, -99);
                            } else {
                if (profile != null && profile.getRemember()) {
                                            App.sdkInitialized = true;
                    showMessageDialog(true, profile.getTimeout(), null, -1, false, -99);
                } else if (profile != null) {
                                            // The secret in the reply decrypts the cached message.
                                            App.regIdCache = profile.getSecret();
                    handleTransportIntent();
                } else {
                                            App.sdkInitialized = true;
                    showMessageDialog(true, R.string.E_14, null, -1, false, -99);
                                                            }
            }
        }

        @Override
        protected void onCancelled() {
            if (confTask != null) {
                confTask.cancel(true);
            }
        }

        @Override
        protected void onPreExecute() {
            // No progress dialog on a retry. The first dialog is still open.
            if (!fetchInProgress) {
                return;
            }
            try {
                progressDialog = new ProgressDialog(Registration.this);
                progressDialog.setTitle(R.string.alert_dialog_title_info);
                progressDialog.setMessage(getString(R.string.PC_3));
                progressDialog.setCancelable(false);
                if (!isFinishing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Posts fetchpks. A 712 status is retried once after the configured delay. Error codes pick
     * specific messages. On success it caches four reply fields and stores the key through
     * checkUnicornKey.
     */
    private class StatusCheckTask extends AsyncTask<ServerEndpoint, Void, UserProfile> {

        private ServerEndpoint[] requests = null;

        @Override
                protected UserProfile doInBackground(ServerEndpoint... requests) {
            this.requests = requests;
            ServerEndpoint request = requests[0];
            request.getUrl();
                                    HashMap<String, String> headers = request.getHeaders();
            URL authUrl = request.getParsedUrl();
                                    HttpRequest httpRequest = new HttpRequest.Builder()
                    .setUrl(authUrl)
                    .setMethod("POST").build();
                                    SecureHttpClient httpclient = new SecureHttpClient(httpRequest, Registration.this);
            return httpclient.executePost(headers, true);
        }

        @Override
        protected void onPostExecute(UserProfile profile) {
                        if (profile != null && profile.getRemember() && fetchInProgress) {
                int status = Integer.parseInt(profile.getUserName());
                switch (status) {
                    case 712:
                        // Status not final yet: retry once after the configured delay
                                                    if (App.getFrontierRetry(Registration.this) > 0) {
                                                                    // Same one-retry rule as ConfigFetchTask, with
                                                                    // status 712 in place of 808.
                                                                    fetchInProgress = false;
                            handler = new Handler();
                                                                    handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                                                                            fetchTask = (StatusCheckTask) new StatusCheckTask().execute(requests);
                                }
                            }, App.getFrontierRetry(Registration.this) * 1000);
                        }
                        break;
                    default:
                                                                    break;
                }

                                                if (!fetchInProgress) {
                    return;
                                                }
            }
                                                try {
                if (progressDialog != null && progressDialog.isShowing()) {
                                                                        progressDialog.dismiss();
                                                        }
            } catch (Exception e) {
                                                                e.printStackTrace();
                                                }
            if (profile != null && profile.getVerified()) {
                        App.sdkInitialized = true;
                showMessageDialog(false, -99, profile.getLanguage(), -1, false, -99);
            } else {
                if (profile != null && profile.getRemember()) {
                                            App.sdkInitialized = true;
                    // Code 739 shows E_39. Codes 741 and 742 show E_39_2 and E_39_3, and like any
                    // other code they set App.interAppFlag during a connection.
                    if(profile.getUserName().equals("739")) {
                        showMessageDialog(true, R.string.E_39, null, -1, false, -99);
                    } else if(profile.getUserName().equals("740")) {
                        String message = profile.getPassword();
                        String value = "";
                        if (message != null) {
                            try {
                                // The value follows the last ':' in the message
                                int bound = message.lastIndexOf(":");
                                // The value after the last ':' is read only when the colon is not
                                // the first character. For example, "left: 2" gives "2" and shows
                                // E_39_1 with 2. A value of "1" shows E_39_1_1.
                                if(bound > 0) {
                                    value = message.substring(bound + 1).trim();
                                }
                            } catch (Exception e) {
                            }
                        }
                        if(!value.equals("1")) {
                            showMessageDialog(false, -99, getString(R.string.E_39_1, value), -1, false, -99);
                        } else {
                            showMessageDialog(true, R.string.E_39_1_1, null, -1, false, -99);
                        }
                    } else {
                                                if(profile.getUserName().equals("741")) {
                            if(App.connected) {
                                App.interAppFlag = true;
                            }
                            showMessageDialog(true, R.string.E_39_2, null, -1, false, -99);
                        } else if(profile.getUserName().equals("742")) {
                            if(App.connected) {
                                App.interAppFlag = true;
                            }
                            showMessageDialog(true, R.string.E_39_3, null, -1, false, -99);
                        } else {
                                                        if(App.connected) {
                                App.interAppFlag = true;
                            }
                            showMessageDialog(true, R.string.E_39, null, -1, false, -99);
                                                    }
                    }
                                            } else if (profile != null) {
                                            // getLastName is the key for checkUnicornKey.
                                            // getBirthDate is the mode-"484" confirmation URL,
                                            // getPhone a base URL, and getTitle the server time
                                            // input for updateNextButton.
                                            App.profileCache = profile.getLastName();
                    App.frontierCache = profile.getBirthDate();
                    App.frontierBaseCache = profile.getPhone();
                    App.trxnProfileCache = profile.getTitle();
                    checkUnicornKey();
                } else {
                                            App.sdkInitialized = true;
                    showMessageDialog(true, R.string.E_39, null, -1, false, -99);
                                }
            }
        }

        @Override
        protected void onCancelled() {
            if (fetchTask != null) {
                fetchTask.cancel(true);
            }
        }

        @Override
        protected void onPreExecute() {
            if (!fetchInProgress) {
                return;
            }
            try {
                progressDialog = new ProgressDialog(Registration.this);
                progressDialog.setTitle(R.string.alert_dialog_title_info);
                progressDialog.setMessage(getString(R.string.PC_7));
                progressDialog.setCancelable(false);
                if (!isFinishing()) {
                                        progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
                    }
    }


    /**
     * Posts the wrapped registration request. On success the reply's phone field becomes the
     * registration code shown at step 10, and resetAndFinish returns RESULT_OK.
     */
    private class PinTask extends AsyncTask<ServerEndpoint, Void, UserProfile> {

                @Override
        protected UserProfile doInBackground(ServerEndpoint... requests) {
            ServerEndpoint request = requests[0];
            request.getUrl();
                        HashMap<String, String> headers = request.getHeaders();
            URL authUrl = request.getParsedUrl();
                        HttpRequest httpRequest = new HttpRequest.Builder()
                    .setUrl(authUrl)
                    .setMethod("POST").build();
                        SecureHttpClient httpclient = new SecureHttpClient(httpRequest, Registration.this);
                        return httpclient.executePost(headers, true);
        }

        @Override
        protected void onPostExecute(UserProfile profile) {
                        try {
                if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
            } catch (Exception e) {
                                e.printStackTrace();
                            }
            if (profile != null && profile.getVerified()) {
                                App.sdkInitialized = true;
                showMessageDialog(false, -99, profile.getLanguage(), -1, false, -99);
                            } else {
                if (profile != null && profile.getRemember()) {
                    App.sdkInitialized = true;
                    showMessageDialog(true, profile.getTimeout(), null, -1, false, -99);
                } else if (profile != null) {
                    App.primaryProfile = profile.getPhone();
                    resetAndFinish();
                } else {
                    App.sdkInitialized = true;
                    showMessageDialog(true, R.string.E_13, null, -1, false, -99);
                                                        }
            }
        }

        @Override
        protected void onCancelled() {
            if (activationTask != null) {
                activationTask.cancel(true);
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(Registration.this);
                progressDialog.setTitle(R.string.alert_dialog_title_info);
                progressDialog.setMessage(getString(R.string.PC_2));
                progressDialog.setCancelable(false);
                if (!isFinishing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }





















    static EditText pinField;
    static Button cancelButton;
    static Button passwordResetButton;
    static Button helpButton;



    /**
     * Fetches a MOBILE or SDK config with GET. A MOBILE config is verified and saved through
     * applySdkConfig. An SDK config is installed in the holder and, at steps 5 and 6, rebuilds the
     * SDK handle. Missing or bad replies fall back to the bundled assets outside steps 5 and 6.
     */
    private class ConfigLoadTask extends AsyncTask<ServerEndpoint, Void, UserProfile> {

        /**
         * Set in doInBackground from the configType header. onPostExecute reads it.
         */
        private boolean mobile = true;

        @Override
        protected UserProfile doInBackground(ServerEndpoint... params) {

            UserProfile result;

            ServerEndpoint service = params[0];
            if (service.getHeaders().get("configType") != null
                    && service.getHeaders().get("configType").equals("MOBILE")) {
                mobile = true;
            } else {
                mobile = false;
            }

            service.getUrl();
            URL url = service.getParsedUrl();

            HttpRequest request = new HttpRequest.Builder()
                    .setUrl(url)
                    .setMethod("GET")
                    .build();

            SecureHttpClient client = new SecureHttpClient(request, Registration.this);

            if (mobile) {
                result = client.execute(false);
            } else {
                result = client.execute(true);
            }

            return result;
        }

        @Override
        protected void onPostExecute(UserProfile result) {

            try {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }

            String configString = null;

            // At steps 5 and 6 any error reply ends with E_4 and result 302. At other steps it
            // continues with no config, which leads to the asset fallback.
            if ((result != null) && (result.getVerified())) {

                if ((App.attemptCount == 5) || (App.attemptCount == 6)) {
                    //SHOW ALERT INFO
                    App.sdkInitialized = true;
                    showMessageDialog(true, R.string.E_4, null, -1, false, -99);
                    return;
                }


            } else if ((result != null) && (result.getRemember())) {

                if ((App.attemptCount == 5) || (App.attemptCount == 6)) {
                    //SHOW ALERT INFO
                    App.sdkInitialized = true;
                    showMessageDialog(true, R.string.E_4, null, -1, false, -99);
                    return;
                }


            } else if (result == null) {

                if ((App.attemptCount == 5) || (App.attemptCount == 6)) {
                    //SHOW ALERT INFO
                    App.sdkInitialized = true;
                    showMessageDialog(true, R.string.E_4, null, -1, false, -99);
                    return;
                }


            } else {
                try {

                    if (mobile) {
                        // The reply field is URL-safe Base64: the MOBILE config is in getAddress
                        // and the SDK config in getCity. Invalid Base64 counts as no config.
                        configString = new String(Base64.decode(result.getAddress(), Base64.URL_SAFE));
                    } else {
                        configString = new String(Base64.decode(result.getCity(), Base64.URL_SAFE));
                    }

                } catch (IllegalArgumentException ignore) {
                    configString = null;
                }
            }


            if (mobile) {

                // Steps 5 and 6 need a fetched MOBILE config and show E_52 (App.sdkReady, result
                // 311). Other steps use the bundled appconfig.json.
                if ((configString == null) || (configString.length() == 0)) {

                    if ((App.attemptCount == 5) || (App.attemptCount == 6)) {
                        //SHOW ALERT INFO
                        App.sdkReady = true;
                        showMessageDialog(true, R.string.E_52, null, -1, false, -99);
                        return;
                    }


                    // fall back to the bundled app config
                    configString = App.readAsset(Registration.this, "appconfig.json");
                }

                // Verifies the signature and saves the config. applySdkConfig may itself finish
                // the activity or start the SDK fetch.
                boolean valid = applySdkConfig(configString, -1);

                if (!valid) {

                    if ((App.attemptCount == 5) || (App.attemptCount == 6)) {
                        //SHOW ALERT INFO
                        App.sdkReady = true;
                        showMessageDialog(true, R.string.E_52, null, -1, false, -99);
                        return;
                    }
                }

                // A valid config for a server-signed connected request at steps 5 and 6 returns
                // 319 for an activated app and 318 otherwise.
                if ((valid) && ((App.attemptCount == 5) || (App.attemptCount == 6))
                        && App.serverSigned && App.connected) {

                    if (App.isActivated(Registration.this)) {
                        setResult(319);
                    } else {
                        setResult(318);
                    }
                    finish();
                    return;
                }
            } else {

                if ((configString == null) || (configString.length() == 0)) {

                    if ((App.attemptCount == 5) || (App.attemptCount == 6)) {
                        //SHOW ALERT INFO
                        App.sdkReady = true;
                        showMessageDialog(true, R.string.E_4, null, -1, false, -99);
                        return;
                    }

                    // fall back to the bundled sdk config
                    configString = App.readAsset(Registration.this, "sdkconfig.json");


                }

                // Outside steps 5 and 6, the SDK config only goes into the holder and RESULT_OK is
                // returned.
                if ((App.attemptCount != 5) && (App.attemptCount != 6)) {

                    App.appConfigHolder.setSubject(configString);
                    setResult(RESULT_OK);
                    finish();
                    return;

                } else {

                    SecureKeyStore newProfile = null;
                    try {
                        // An SDK config that does not load leaves App.sdkHandle unchanged.
                        newProfile = SecureKeyStore.loadFromExternalConfig(prefs, configString);
                    } catch (Exception ignore) {
                    }

                    if (null != newProfile) {
                        // The multi-profile handle is rebuilt from the new config over a separate
                        // preferences file.
                        App.sdkHandle = PinVault.fromConfig(new SharedPrefsStore(getSharedPreferences("au.com.belvivik.android.multiprofilesdk", Context.MODE_PRIVATE)), configString, AppConfig.username);

                        App.appConfigHolder.setSubject(configString);
                    }

                    appProfile = App.getExternalSdkConfig(Registration.this, App.appConfigHolder.getName());

                    // A waiting inter-app message that the new profile rejects ends the step:
                    // result 319 or 318 during a connection, and E_40 otherwise.
                    if (!parseResponseIntent(true, false)) {

                        App.pendingRegistration = true;

                        if (App.connected) {

                            App.serverSigned = true;

                            if (App.isActivated(Registration.this)) {
                                setResult(319);
                            } else {
                                setResult(318);
                            }
                            finish();
                            return;

                        } else {
                            //SHOW ALERT INFO
                            showMessageDialog(true, R.string.E_40, null, -1, false, -99);
                            return;
                        }
                    }

                    AppConfig.serverUrl = App.getFrontierBaseUrl(Registration.this);
                    if (App.signPending) {
                        confirmPendingUser();
                    }
                }
            }

        }

        @Override
        protected void onCancelled() {
            if (verifyTask != null) {
                verifyTask.cancel(true);
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(Registration.this);
                progressDialog.setTitle(R.string.alert_dialog_title_info);
                progressDialog.setMessage(getString(R.string.PC_6));
                progressDialog.setCancelable(false);
                if (!isFinishing()) {
                    progressDialog.show();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Version check. Any error reply offers the store or "later". A newer minimum version forces
     * an update. A newer latest version offers an update or "later". Otherwise, like every
     * "later", it continues with verifyEnvironment. Result 32 asks the caller to open the store.
     */
    private class PushRegisterTask extends AsyncTask<ServerEndpoint, Void, UserProfile> {

        @Override
        protected UserProfile doInBackground(ServerEndpoint... params) {

            ServerEndpoint service = params[0];

            service.getUrl();
            URL url = service.getParsedUrl();
            HashMap<String, String> headers = service.getHeaders();

            // Both timeouts are shares of AppConfig.retryCount seconds. For example, 10 gives a
            // 2000 ms read timeout and an 8000 ms connect timeout.
            HttpRequest request = new HttpRequest.Builder()
                    .setUrl(url)
                    .setReadTimeout((int) (AppConfig.retryCount * 1000 * 0.2))
                    .setConnectTimeout((int) (AppConfig.retryCount * 1000 * 0.8))
                    .setMethod("POST")
                    .build();

            SecureHttpClient client = new SecureHttpClient(request, Registration.this);

            return client.executePost(headers, false);
        }

        @Override
        protected void onPostExecute(UserProfile result) {

            try {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }

            if ((result == null) || (result.getVerified()) || (result.getRemember())) {

                // Built on App.appContext, which onCreate sets to the current activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(App.appContext);
                builder.setTitle(R.string.alert_dialog_title_info);
                builder.setMessage(R.string.C_6);
                builder.setCancelable(true);

                builder.setNegativeButton(R.string.btn_title_go_store, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            setResult(32);
                            finish();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.setPositiveButton(R.string.btn_title_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            verifyEnvironment(true);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Consuming back, with outside touches disabled, means only a button closes the
                // dialog.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && !event.isCanceled();
                    }
                });

                errorDialog = builder.create();
                errorDialog.setCanceledOnTouchOutside(false);
                errorDialog.show();

            } else {

                try {
                    String newestVersion = result.getCountry();


                    // getZipCode is compared with the hard-coded app version. When it is newer,
                    // only the update button is offered.
                    if (App.compareVersions(result.getZipCode(), "23.1.84.46407") > 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(App.appContext);
                        builder.setTitle(R.string.alert_dialog_title_info);
                        builder.setMessage(R.string.C_5);
                        builder.setCancelable(true);

                        builder.setPositiveButton(R.string.btn_title_update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(32);
                                finish();
                            }
                        });

                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && !event.isCanceled();
                            }
                        });


                        errorDialog = builder.create();
                        errorDialog.setCanceledOnTouchOutside(false);
                        errorDialog.show();

                    } else if (App.compareVersions(newestVersion, "23.1.84.46407") > 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(App.appContext);
                        builder.setTitle(R.string.alert_dialog_title_info);
                        builder.setMessage(R.string.ALT_3);
                        builder.setCancelable(true);

                        builder.setPositiveButton(R.string.btn_title_update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    setResult(32);
                                    finish();
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        builder.setNegativeButton(R.string.btn_title_later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                try {

                                    verifyEnvironment(true);


                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && !event.isCanceled();
                            }
                        });


                        errorDialog = builder.create();
                        errorDialog.setCanceledOnTouchOutside(false);
                        errorDialog.show();

                    } else {

                        verifyEnvironment(true);
                    }
                } catch (IllegalArgumentException ignore) {
                    ;
                }
            }
        }

        /**
         * Every cancellation while the task is set, including those from resetState, onPause and
         * onKeyDown, goes on to verifyEnvironment.
         */
        @Override
        protected void onCancelled() {
            if (configTask != null) {
                configTask.cancel(true);

                try {
                    verifyEnvironment(true);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(Registration.this);
                progressDialog.setTitle(R.string.alert_dialog_title_info);
                progressDialog.setMessage(getString(R.string.PC_9));
                progressDialog.setCancelable(false);
                if (!isFinishing()) {
                    progressDialog.show();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the two public keys with GET. On success the email field holds the SOFT key and the
     * token field the HARD key, and loadSoftKey starts the key chain. A null reply shows E_5.
     */
    private class RequestPublicKeyTask extends AsyncTask<ServerEndpoint, Void, UserProfile> {

        @Override
        protected UserProfile doInBackground(ServerEndpoint... params) {

            ServerEndpoint service = params[0];

            service.getUrl();
            URL url = service.getParsedUrl();
            HttpRequest request = new HttpRequest.Builder()
                    .setUrl(url)
                    .setMethod("GET")
                    .build();

            SecureHttpClient client = new SecureHttpClient(request, Registration.this);

            return client.execute(true);
        }

        @Override
        protected void onPostExecute(UserProfile result) {

            try {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }


            if ((result != null) && (result.getVerified())) {
                App.sdkInitialized = true;
                showMessageDialog(false, -99, result.getLanguage(), -1, false, -99);
                return;
            } else if ((result != null) && (result.getRemember())) {
                App.sdkInitialized = true;
                showMessageDialog(true, result.getTimeout(), null, -1, false, -99);
                return;
            } else if (result == null) {
                App.sdkInitialized = true;

                showMessageDialog(true, R.string.E_5, null, -1, false, -99);

                return;
            } else {
                App.currentOtp = result.getEmail();
                App.currentTrxnData = result.getToken();

                loadSoftKey();

                return;
            }

        }

        @Override
        protected void onCancelled() {
            if (checkTask != null) {
                checkTask.cancel(true);
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(Registration.this);
                progressDialog.setTitle(R.string.alert_dialog_title_info);
                progressDialog.setMessage(getString(R.string.PC_1));
                progressDialog.setCancelable(false);
                if (!isFinishing()) {
                    progressDialog.show();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog handlers null-check only codeInput and pinPad. et_selectpin and et_confirmpin
     * are used without a check, so they must be set before a case 6 or case 7 message can be
     * confirmed.
     */
    static EditText secondaryInput;
    static Button retryButton;
    static TextView messageView;
    static boolean pinConfirmed;
    private KeyRecord keyRecord;
    SecureKeyStore secureKeyStore = null;

    /**
     * One fragment type serves both the menu dialogs and the message dialogs. It rebuilds its
     * dialog from the arguments of newInstance. Its button handlers read App flags and
     * Registration statics, cast the activity to Registration to call back, and pick a result code
     * from App.attemptCount.
     */
    public static class ErrorDialogFragment extends androidx.fragment.app.DialogFragment {

        /**
         * Packs every argument into the fragment's Bundle. Note that isMenu is stored under "menu"
         * and menuLayoutId under "menuType".
         */
        public static ErrorDialogFragment newInstance(boolean isResourceMessage,
                                                      int messageId, String message, int msgType, boolean isMenu,
                                                      int menuLayoutId) {
            ErrorDialogFragment fragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean("errType", isResourceMessage);
            args.putInt("intErrMsg", messageId);
            args.putString("stringErrMsg", message);
            args.putInt("msgType", msgType);
            args.putBoolean("menu", isMenu);
            args.putInt("menuType", menuLayoutId);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * isMenu picks one of five menu layouts. An unknown layout returns null. Otherwise msgType
         * picks the title and button of a message dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            boolean isResourceMessage = requireArguments().getBoolean("errType");
            int messageId = requireArguments().getInt("intErrMsg");
            String message = requireArguments().getString("stringErrMsg");
            int msgType = requireArguments().getInt("msgType");
            boolean isMenu = requireArguments().getBoolean("menu");
            int menuType = requireArguments().getInt("menuType");
            int buttonText = R.string.btn_title_ok;
            if (isMenu) {
                if (menuType == R.layout.dialog_menu_about_registration) {
                    View view = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_menu_about_registration, null);
                    TextView versionKey = view.findViewById(R.id.versionKey);
                    versionKey.setText(R.string.dialog_about_verion_key);
                    TextView versionValue = view.findViewById(R.id.versionValue);
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("23.1.84.46407");
                    // The refresh hint is appended when App.isRefreshRegId is set.
                    stringBuilder.append(App.isRefreshRegId(requireActivity()) ? getString(R.string.HINT_REFRESH_TOKEN) : "");
                    String version = stringBuilder.toString();
                    versionValue.setText(version);
                    versionValue.setContentDescription(AccessibilityHelper.spellOutNumeric(version));
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    builder.setTitle(R.string.menu_item_about);
                    builder.setView(view);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.btn_title_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    return builder.create();
                } else if (menuType == R.layout.dialog_menu_about_registration_complete) {
                    View view = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_menu_about_registration_complete, null);
                    ((TextView) view.findViewById(R.id.versionKey)).setText(R.string.dialog_about_verion_key);
                    TextView versionValue = view.findViewById(R.id.versionValue);
                    String text = "23.1.84.46407";
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(text);
                    stringBuilder.append(App.isRefreshRegId(requireActivity()) ? getString(R.string.HINT_REFRESH_TOKEN) : "");
                    text = stringBuilder.toString();
                    versionValue.setText(text);
                    versionValue.setContentDescription(AccessibilityHelper.spellOutNumeric(text));
                    ((TextView) view.findViewById(R.id.sdkVersionKey)).setText(R.string.dialog_about_sdkversion_key);
                    TextView sdkVersionValue = view.findViewById(R.id.sdkVersionValue);
                    // The SDK version is shown after TextUtil.stripExtension.
                    sdkVersionValue.setText(TextUtil.stripExtension(App.getSdkVersion(requireActivity())));
                    sdkVersionValue.setContentDescription(AccessibilityHelper.spellOutNumeric(TextUtil.stripExtension(App.getSdkVersion(requireActivity()))));
                    ((TextView) view.findViewById(R.id.serialKey)).setText(R.string.dialog_about_serial_key);
                    TextView serialValue = view.findViewById(R.id.serialValue);
                    text = App.getExternalSdkConfig(requireActivity(), App.appConfigHolder.getName()).getSerialNumber();
                    serialValue.setText(text);
                    serialValue.setContentDescription(AccessibilityHelper.spellOutNumeric(text));
                    ((TextView) view.findViewById(R.id.configSerial)).setText(R.string.dialog_about_config_serial);
                    TextView configSerialValue = view.findViewById(R.id.configSerialValue);
                    // This cast requires requireActivity() to return a Registration, otherwise it throws
                    // ClassCastException.
                    String configFingerprint = App.computeConfigFingerprint((Registration) requireActivity(), App.appConfigHolder.getName());
                    configSerialValue.setText(configFingerprint);
                    configSerialValue.setContentDescription(AccessibilityHelper.spellOutNumeric(configFingerprint));
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    builder.setTitle(R.string.menu_item_about);
                    builder.setView(view);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.btn_title_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    return builder.create();
                } else if (menuType == R.layout.dialog_menu_config) {
                    View view = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_menu_config, null);
                    ((TextView) view.findViewById(R.id.configServerKey)).setText(R.string.dialog_config_server_key);
                    final EditText editText = view.findViewById(R.id.regServerURL);
                    editText.setText(ServerEndpoint.resolveBaseUrl(requireActivity()));
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    builder.setTitle(R.string.menu_item_configure_server);
                    builder.setView(view);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.btn_title_update, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Update saves the typed base URL both in AppConfig and through
                            // App.setFrontierUrl. Cancel only hides the keyboard.
                            AppConfig.serverUrl = editText.getText().toString();
                            App.setFrontierUrl(ErrorDialogFragment.this.requireActivity(), AppConfig.serverUrl);
                            InputMethodManager inputMethodManager = (InputMethodManager) ErrorDialogFragment.this.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                // This mode keeps the soft keyboard hidden when the window regains
                                // focus.
                                ErrorDialogFragment.this.requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.btn_title_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            InputMethodManager inputMethodManager = (InputMethodManager) ErrorDialogFragment.this.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                ErrorDialogFragment.this.requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            }
                        }
                    });
                    return builder.create();
                } else if (menuType == R.layout.dialog_menu_about_msign) {
                    View view = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_menu_about_msign, null);
                    ((TextView) view.findViewById(R.id.versionKey)).setText(R.string.dialog_about_verion_key);
                    TextView versionValue = view.findViewById(R.id.versionValue);
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("23.1.84.46407");
                    stringBuilder.append(App.isRefreshRegId(requireActivity()) ? getString(R.string.HINT_REFRESH_TOKEN) : "");
                    String text = stringBuilder.toString();
                    versionValue.setText(text);
                    versionValue.setContentDescription(AccessibilityHelper.spellOutNumeric(text));
                    ((TextView) view.findViewById(R.id.serialKey)).setText(R.string.dialog_about_serial_key);
                    TextView serialValue = view.findViewById(R.id.serialValue);
                    text = App.getExternalSdkConfig(requireActivity(), App.appConfigHolder.getName()).getSerialNumber();
                    serialValue.setText(text);
                    serialValue.setContentDescription(AccessibilityHelper.spellOutNumeric(text));
                    ((TextView) view.findViewById(R.id.configSerial)).setText(R.string.dialog_about_config_serial);
                    TextView configSerialValue = view.findViewById(R.id.configSerialValue);
                    String configFingerprint = App.computeConfigFingerprint((Registration) requireActivity(), App.appConfigHolder.getName());
                    String profileName = "";
                    String[] profileNames = App.sdkHandle.getProfileNames();
                    int profileCount;
                    // With no SDK profiles, an activated app shows the legacy profile name as one
                    // profile.
                    if (profileNames == null || profileNames.length <= 0) {
                        if (App.isActivated(requireActivity())) {
                            profileName = PinVault.getProfileName();
                            profileCount = 1;
                        } else {
                            profileCount = 0;
                        }
                    } else {
                        profileCount = profileNames.length;
                        // With profiles, the name is followed by the holder's value (" (U)" or "
                        // (S)"). When that value is null, the label comes from the
                        // PROFILE_NAME_LOCATION field of the signed config.
                        if (!(App.appConfigHolder == null || App.appConfigHolder.getName() == null || App.appConfigHolder.getName().length() <= 0)) {
                            if (App.appConfigHolder.getValue() != null) {
                                StringBuilder profileBuilder = new StringBuilder();
                                profileBuilder.append(App.appConfigHolder.getName());
                                profileBuilder.append(App.appConfigHolder.getValue());
                                profileName = profileBuilder.toString();
                            } else {
                                String nameLocation = App.extractSignedField(App.appConfigHolder.getTag(), "PROFILE_NAME_LOCATION");
                                StringBuilder profileBuilder;
                                if (nameLocation.equals("SERVER_ASSIGNED_PROFILE_NAME")) {
                                    profileBuilder = new StringBuilder();
                                    profileBuilder.append(App.appConfigHolder.getName());
                                    profileBuilder.append(" ");
                                    profileBuilder.append(getString(R.string.profile_name_location_server_assigned));
                                    profileName = profileBuilder.toString();
                                } else {
                                    profileBuilder = new StringBuilder();
                                    profileBuilder.append(App.appConfigHolder.getName());
                                    profileBuilder.append(" ");
                                    profileBuilder.append(getString(R.string.profile_name_location_user_chosen));
                                    profileName = profileBuilder.toString();
                                }
                            }
                        }
                    }
                    // The profile count is appended to the fingerprint. For example, fingerprint
                    // ABCD with 2 profiles gives ABCD - 2.
                    if (profileCount > 0) {
                        StringBuilder serialBuilder = new StringBuilder();
                        serialBuilder.append(configFingerprint);
                        serialBuilder.append(" - ");
                        serialBuilder.append(profileCount);
                        configFingerprint = serialBuilder.toString();
                    }
                    configSerialValue.setText(configFingerprint);
                    configSerialValue.setContentDescription(AccessibilityHelper.spellOutNumeric(configFingerprint));
                    ((TextView) view.findViewById(R.id.profile)).setText(R.string.dialog_about_profile);
                    ((TextView) view.findViewById(R.id.profileValue)).setText(profileName);
                    // Row ll5 is visible only with multiple profiles supported. INVISIBLE alone would keep its
                    // space, so the height is also set to 0 to collapse the row.
                    LinearLayout profileRow = view.findViewById(R.id.ll5);
                    // INVISIBLE alone would keep the row's space, so its height is also set to 0.
                    if (profileRow != null) {
                        if (AppConfig.supportMultiProfile) {
                            profileRow.setVisibility(View.VISIBLE);
                        } else {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) profileRow.getLayoutParams();
                            layoutParams.height = 0;
                            profileRow.setVisibility(View.INVISIBLE);
                            profileRow.setLayoutParams(layoutParams);
                        }
                    }
                    ((TextView) view.findViewById(R.id.modeKey)).setText(R.string.dialog_about_mode_key);
                    TextView modeValue = view.findViewById(R.id.modeValue);
                    requireActivity().getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
                    modeValue.setText(App.getAppModeLabel(requireActivity()));
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    builder.setTitle(R.string.menu_item_about);
                    builder.setView(view);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.btn_title_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    return builder.create();
                } else if (menuType != R.layout.dialog_menu_reset) {
                    return null;
                } else {
                    View view = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_menu_reset, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    builder.setTitle(R.string.menu_item_reset);
                    builder.setView(view);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.btn_title_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Reset clears the session and returns result 20.
                            App.resetSession();
                            ErrorDialogFragment.this.requireActivity().setResult(20);
                            ErrorDialogFragment.this.requireActivity().finish();
                        }
                    });
                    builder.setNegativeButton(R.string.btn_title_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    return builder.create();
                }
            } else {
                int titleText = R.string.alert_dialog_title_error;
                // -5 keeps the error title with a Yes button, -3 uses the info title, -2 the
                // warning title and -1 the error title. Any other msgType sets both title and
                // button to -99. For example, -3 gives the info title with the OK button.
                if (msgType != -5) {
                    if (msgType != -3) {
                        if (msgType != -2) {
                            if (msgType != -1) {
                                titleText = -99;
                                buttonText = -99;
                            }
                        } else {
                            titleText = R.string.alert_dialog_title_warning;
                        }
                    } else {
                        titleText = R.string.alert_dialog_title_info;
                    }
                } else {
                    buttonText = R.string.btn_title_yes;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(titleText);
                if (isResourceMessage) {
                    builder.setMessage(messageId);
                } else {
                    builder.setMessage(message);
                }
                // The follow-up depends on the registration step that raised the message.
                builder.setCancelable(false).setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    // Chooses the follow-up from the current step. Step 1 reruns checkVersion, or
                    // returns 300 or 301 after the flag checks. Step 13 may resubmit the
                    // confirmation code in mode "484". Steps 4 to 10 and 24 map the App flags to a
                    // result code or keep the screen open.
                    public void onClick(DialogInterface dialog, int id) {
                        int attempt = App.attemptCount;
                        if (attempt != 1) {
                            if (attempt != 13) {
                                if (attempt != 24) {
                                    switch (attempt) {
                                        case 4:
                                            // Step 4 returns 317 only after E_57 for an activated
                                            // app. The typed code is always cleared.
                                            if (Registration.awaitingLoginResult && App.isActivated(ErrorDialogFragment.this.requireActivity())) {
                                                Registration.awaitingLoginResult = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(317);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                            }
                                            if (Registration.codeInput != null) {
                                                Registration.codeInput.setText("");
                                            }
                                            if (Registration.pinPad != null) {
                                                Registration.pinPad.clearPin();
                                                Registration.pinChars = null;
                                                return;
                                            }
                                            return;
                                        case 5:
                                            // Step 5 checks in this order: App.sdkInitialized
                                            // gives 302, App.trxnInProgress gives 304 (or stays
                                            // open in mode "484"), App.freshInstall gives 303,
                                            // App.sdkReady gives 311, and App.pendingRegistration
                                            // gives 303.
                                            if (App.sdkInitialized) {
                                                App.sdkInitialized = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(302);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else if (App.trxnInProgress) {
                                                App.trxnInProgress = false;
                                                // In registration mode "484", an in-progress
                                                // transaction stays on this screen. If fingerprint
                                                // listening is active it calls fetchConfig with
                                                // App.frontierUrlCache; else if signing is pending it
                                                // clears the PIN; otherwise the dialog just closes.
                                                if (App.getRegistrationMode(ErrorDialogFragment.this.requireActivity()).equals("484")) {
                                                    // A cast to Registration, which requireActivity must
                                                    // return here.
                                                    if (((Registration) ErrorDialogFragment.this.requireActivity()).fingerprintListening) {
                                                        ((Registration) ErrorDialogFragment.this.requireActivity()).fetchConfig(App.frontierUrlCache, "MOBILE");
                                                        return;
                                                    } else if (App.signPending) {
                                                        ((Registration) ErrorDialogFragment.this.requireActivity()).clearPin();
                                                        return;
                                                    } else {
                                                        return;
                                                    }
                                                }
                                                ErrorDialogFragment.this.requireActivity().setResult(304);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else if (!App.pendingRegistration) {
                                                if (App.freshInstall) {
                                                    App.freshInstall = false;
                                                    ErrorDialogFragment.this.requireActivity().setResult(303);
                                                    ErrorDialogFragment.this.requireActivity().finish();
                                                    return;
                                                } else if (App.sdkReady) {
                                                    App.sdkReady = false;
                                                    ErrorDialogFragment.this.requireActivity().setResult(311);
                                                    ErrorDialogFragment.this.requireActivity().finish();
                                                    return;
                                                } else {
                                                    return;
                                                }
                                            } else {
                                                App.pendingRegistration = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(303);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            }
                                        case 6:
                                            // et_selectpin is cleared before any branch is taken,
                                            // with no null check.
                                            Registration.et_selectpin.setText("");
                                            // No attempts left from the PIN checks
                                            // (App.appCreated) returns 20.
                                            if (App.appCreated) {
                                                App.appCreated = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(20);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else if (((Registration) ErrorDialogFragment.this.requireActivity()).busy) {
                                                ((Registration) ErrorDialogFragment.this.requireActivity()).busy = false;
                                                if (App.signPending) {
                                                    ((Registration) ErrorDialogFragment.this.requireActivity()).clearPin();
                                                    return;
                                                }
                                                return;
                                            } else if (((Registration) ErrorDialogFragment.this.requireActivity()).codeErrorShown) {
                                                ((Registration) ErrorDialogFragment.this.requireActivity()).codeErrorShown = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(Activity.RESULT_OK);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else if (!((Registration) ErrorDialogFragment.this.requireActivity()).fingerprintChangePending) {
                                                if (App.sdkInitialized || App.interAppFlag) {
                                                    App.sdkInitialized = false;
                                                    ErrorDialogFragment.this.requireActivity().setResult(302);
                                                    ErrorDialogFragment.this.requireActivity().finish();
                                                    return;
                                                } else if (App.trxnInProgress) {
                                                    App.trxnInProgress = false;
                                                    if (App.getRegistrationMode(ErrorDialogFragment.this.requireActivity()).equals("484")) {
                                                        if (((Registration) ErrorDialogFragment.this.requireActivity()).fingerprintListening) {
                                                            ((Registration) ErrorDialogFragment.this.requireActivity()).fetchConfig(App.frontierUrlCache, "MOBILE");
                                                            return;
                                                        } else if (App.signPending) {
                                                            ((Registration) ErrorDialogFragment.this.requireActivity()).clearPin();
                                                            return;
                                                        } else {
                                                            return;
                                                        }
                                                    }
                                                    ErrorDialogFragment.this.requireActivity().setResult(304);
                                                    ErrorDialogFragment.this.requireActivity().finish();
                                                    return;
                                                } else if (!App.pendingRegistration) {
                                                    if (App.freshInstall) {
                                                        App.freshInstall = false;
                                                        ErrorDialogFragment.this.requireActivity().setResult(303);
                                                        ErrorDialogFragment.this.requireActivity().finish();
                                                        return;
                                                    } else if (App.sdkReady) {
                                                        App.sdkReady = false;
                                                        ErrorDialogFragment.this.requireActivity().setResult(311);
                                                        ErrorDialogFragment.this.requireActivity().finish();
                                                        return;
                                                    } else if (Registration.pinLocked || Registration.codeSubmitted) {
                                                        Registration.pinLocked = false;
                                                        Registration.codeSubmitted = false;
                                                        ((Registration) ErrorDialogFragment.this.requireActivity()).clearPin();
                                                        return;
                                                    } else if (App.appLocked) {
                                                        App.appLocked = false;
                                                        ErrorDialogFragment.this.requireActivity().setResult(303);
                                                        ErrorDialogFragment.this.requireActivity().finish();
                                                        return;
                                                    } else {
                                                        ErrorDialogFragment.this.requireActivity().setResult(25);
                                                        ErrorDialogFragment.this.requireActivity().finish();
                                                        return;
                                                    }
                                                } else {
                                                    App.pendingRegistration = false;
                                                    ErrorDialogFragment.this.requireActivity().setResult(303);
                                                    ErrorDialogFragment.this.requireActivity().finish();
                                                    return;
                                                }
                                            } else {
                                                ((Registration) ErrorDialogFragment.this.requireActivity()).fingerprintChangePending = false;
                                                // A pending fingerprint change retries the prompt.
                                                // Without a sensor it shows the profile-activation
                                                // message, which then returns RESULT_OK.
                                                if (BiometricAuthenticator.isAvailable(ErrorDialogFragment.this.requireActivity())) {
                                                    ((Registration) ErrorDialogFragment.this.requireActivity()).verifyStoredCredentials();
                                                    return;
                                                }
                                                ((Registration) ErrorDialogFragment.this.requireActivity()).codeErrorShown = true;
                                                ((Registration) ErrorDialogFragment.this.requireActivity()).showMessageDialog(true, R.string.fingerprint_changed_profile_activate, null, -1, false, -99);
                                                return;
                                            }
                                        case 7:
                                            // Case 7 clears et_confirmpin without a null check.
                                            // Unlike cases 5 and 6, pendingRegistration is checked
                                            // before freshInstall. Mode "484" only closes the
                                            // dialog, and the fallback result is 25.
                                            Registration.et_confirmpin.setText("");
                                            if (App.sdkInitialized) {
                                                App.sdkInitialized = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(302);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else if (App.trxnInProgress) {
                                                App.trxnInProgress = false;
                                                if (App.getRegistrationMode(ErrorDialogFragment.this.requireActivity()).equals("484")) {
                                                    return;
                                                }
                                                ErrorDialogFragment.this.requireActivity().setResult(304);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else if (App.pendingRegistration) {
                                                App.pendingRegistration = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(303);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else if (App.freshInstall) {
                                                App.freshInstall = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(303);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else {
                                                ErrorDialogFragment.this.requireActivity().setResult(25);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            }
                                        case 8:
                                            // Same order as step 7.
                                            if (App.sdkInitialized) {
                                                App.sdkInitialized = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(302);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else if (App.trxnInProgress) {
                                                App.trxnInProgress = false;
                                                if (App.getRegistrationMode(ErrorDialogFragment.this.requireActivity()).equals("484")) {
                                                    return;
                                                }
                                                ErrorDialogFragment.this.requireActivity().setResult(304);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else if (App.pendingRegistration) {
                                                App.pendingRegistration = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(303);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else if (App.freshInstall) {
                                                App.freshInstall = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(303);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else {
                                                ErrorDialogFragment.this.requireActivity().setResult(25);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            }
                                        case 9:
                                            // Step 9 has no mode-"484" exception. It stays open
                                            // when no flag is set.
                                            if (App.sdkInitialized) {
                                                App.sdkInitialized = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(302);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else if (App.trxnInProgress) {
                                                App.trxnInProgress = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(304);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else if (!App.pendingRegistration) {
                                                if (App.freshInstall) {
                                                    App.freshInstall = false;
                                                    ErrorDialogFragment.this.requireActivity().setResult(303);
                                                    ErrorDialogFragment.this.requireActivity().finish();
                                                    return;
                                                }
                                                return;
                                            } else {
                                                App.pendingRegistration = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(303);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            }
                                        case 10:
                                            // Step 10 checks the transaction first, then
                                            // App.sdkInitialized only when nothing is pending.
                                            if (App.trxnInProgress) {
                                                App.trxnInProgress = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(304);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            } else if (!App.pendingRegistration) {
                                                if (App.sdkInitialized) {
                                                    App.sdkInitialized = false;
                                                    ErrorDialogFragment.this.requireActivity().setResult(302);
                                                    ErrorDialogFragment.this.requireActivity().finish();
                                                    return;
                                                }
                                                return;
                                            } else {
                                                App.pendingRegistration = false;
                                                ErrorDialogFragment.this.requireActivity().setResult(303);
                                                ErrorDialogFragment.this.requireActivity().finish();
                                                return;
                                            }
                                        default:
                                            return;
                                    }
                                } else {
                                    // This branch is step 24.
                                    if (App.sdkInitialized) {
                                        App.sdkInitialized = false;
                                        ErrorDialogFragment.this.requireActivity().setResult(302);
                                        ErrorDialogFragment.this.requireActivity().finish();
                                        return;
                                    } else if (App.trxnInProgress) {
                                        App.trxnInProgress = false;
                                        ErrorDialogFragment.this.requireActivity().setResult(304);
                                        ErrorDialogFragment.this.requireActivity().finish();
                                        return;
                                    } else if (App.pendingRegistration) {
                                        App.pendingRegistration = false;
                                        ErrorDialogFragment.this.requireActivity().setResult(303);
                                        ErrorDialogFragment.this.requireActivity().finish();
                                        return;
                                    } else if (App.freshInstall) {
                                        App.freshInstall = false;
                                        ErrorDialogFragment.this.requireActivity().setResult(303);
                                        ErrorDialogFragment.this.requireActivity().finish();
                                        return;
                                    } else {
                                        return;
                                    }
                                }
                            } else {
                                // This branch is step 13. Its fallback result is 25.
                                if (App.sdkInitialized) {
                                    App.sdkInitialized = false;
                                    ErrorDialogFragment.this.requireActivity().setResult(302);
                                    ErrorDialogFragment.this.requireActivity().finish();
                                    return;
                                } else if (App.trxnInProgress) {
                                    App.trxnInProgress = false;
                                    // Mode "484" sends the confirmation code again instead of
                                    // finishing.
                                    if (App.getRegistrationMode(ErrorDialogFragment.this.requireActivity()).equals("484")) {
                                        ((Registration) ErrorDialogFragment.this.requireActivity()).submitConfirmationCode();
                                        return;
                                    }
                                    ErrorDialogFragment.this.requireActivity().setResult(304);
                                    ErrorDialogFragment.this.requireActivity().finish();
                                    return;
                                } else if (!App.pendingRegistration) {
                                    if (App.freshInstall) {
                                        App.freshInstall = false;
                                        ErrorDialogFragment.this.requireActivity().setResult(303);
                                        ErrorDialogFragment.this.requireActivity().finish();
                                        return;
                                    }
                                    ErrorDialogFragment.this.requireActivity().setResult(25);
                                    ErrorDialogFragment.this.requireActivity().finish();
                                    return;
                                } else {
                                    App.pendingRegistration = false;
                                    ErrorDialogFragment.this.requireActivity().setResult(303);
                                    ErrorDialogFragment.this.requireActivity().finish();
                                    return;
                                }
                            }
                        } else {
                            // Step 1. The first set flag among App.resetPending,
                            // App.trxnInProgress and App.signedIn is cleared, and the version
                            // check reruns with verify true unless URL config is missing.
                            App.profileFlag = false;
                            if (App.resetPending) {
                                dialog.dismiss();
                                App.resetPending = false;
                                ((Registration) ErrorDialogFragment.this.requireActivity()).checkVersion(true ^ App.isUrlConfigMissing(ErrorDialogFragment.this.requireActivity()));
                                return;
                            } else if (App.trxnInProgress) {
                                App.trxnInProgress = false;
                                dialog.dismiss();
                                ((Registration) ErrorDialogFragment.this.requireActivity()).checkVersion(true ^ App.isUrlConfigMissing(ErrorDialogFragment.this.requireActivity()));
                                return;
                            } else if (App.signedIn) {
                                App.signedIn = false;
                                dialog.dismiss();
                                ((Registration) ErrorDialogFragment.this.requireActivity()).checkVersion(true ^ App.isUrlConfigMissing(ErrorDialogFragment.this.requireActivity()));
                                return;
                            } else if (App.tickJ != App.shiftedFlag1) {
                                App.activeFlag = true;
                                ErrorDialogFragment.this.requireActivity().setResult(300);
                                ErrorDialogFragment.this.requireActivity().finish();
                                return;
                            } else if (App.tickE == App.shiftedFlag3 && App.tickA == App.shiftedFlag9 && App.tickB == App.shiftedFlag6 && App.tickC == App.shiftedFlag7 && App.tickF == App.shiftedFlag5 && App.tickG == App.shiftedFlag2 && App.tickO != App.shiftedFlag10 && App.tickP != App.shiftedFlag11) {
                                if (App.freshInstall) {
                                    App.freshInstall = false;
                                    App.activeFlag = true;
                                    ErrorDialogFragment.this.requireActivity().setResult(301);
                                    ErrorDialogFragment.this.requireActivity().finish();
                                    return;
                                }
                                return;
                            } else {
                                dialog.dismiss();
                                ((Registration) ErrorDialogFragment.this.requireActivity()).checkVersion(true ^ App.isUrlConfigMissing(ErrorDialogFragment.this.requireActivity()));
                                return;
                            }
                        }
                    }
                });
                // A second setPositiveButton replaces the handler set above, so the Yes of a -5
                // dialog only clears App.profileFlag.
                if (msgType == -5) {
                    builder.setPositiveButton(R.string.btn_title_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            App.profileFlag = false;
                        }
                    });
                    builder.setNegativeButton(R.string.btn_title_no, new DialogInterface.OnClickListener() {
                        // No clears the code. After a completed registration it returns 319 and
                        // ends the session. Otherwise it returns 318.
                        public void onClick(DialogInterface dialog, int which) {
                            if (Registration.codeInput != null) {
                                Registration.codeInput.setText("");
                            }
                            if (Registration.pinPad != null) {
                                Registration.pinPad.clearPin();
                                Registration.pinChars = null;
                            }
                            if (App.registrationDone) {
                                ErrorDialogFragment.this.requireActivity().setResult(319);
                                ErrorDialogFragment.this.requireActivity().finish();
                                App.registrationDone = false;
                                App.connected = false;
                                App.appReady = false;
                            } else {
                                ErrorDialogFragment.this.requireActivity().setResult(318);
                                ErrorDialogFragment.this.requireActivity().finish();
                            }
                            App.profileFlag = false;
                            App.connected = false;
                        }
                    });
                }
                // Consuming non-canceled
                // back presses, together with setCancelable(false) and no outside-touch cancel,
                // means only a button closes the dialog. Other keys pass through.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Consumes only a non-canceled back key-down.
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN || event.isCanceled()) {
                            return false;
                        }
                        return true;
                    }
                });
                Dialog dialog = builder.create();
                // Outside touches must not close the dialog either.
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            }
        }
    }


    /**
     * Full-screen overlay that draws a dimmed background and a centred card with a heading, a
     * divider line and the word-wrapped message. Every size is scaled from the canvas height with
     * 2272 as the reference height.
     */
    private static class DialogView extends View {
        byte[] message;
        public DialogView(Context context,  byte[] messageBytes) {
            super(context);
            // Focusable, so the overlay can take focus from the step's views.
            setFocusable(true);
            message = messageBytes;
            // Transparent background. onDraw paints the dimmed layer itself.
            setBackgroundColor(0x00000000);
                     }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0);

            Paint  backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backPaint.setColor(getResources().getColor(android.R.color.black));
            backPaint.setStyle(Paint.Style.FILL);
            // Black at alpha 150 of 255 dims the screen behind the card.
            backPaint.setAlpha(150);
            canvas.drawPaint(backPaint);

            Paint textPaint = new Paint();
            float textSize = getResources().getDimensionPixelSize(R.dimen.textsize);
            textPaint.setTextSize(textSize);
            textPaint.setTextScaleX(1.f);
            textPaint.setAntiAlias(true);
            // Canvas height over 2272 scales the sizes. For example, a height of 1136 gives a side
            // border of 80 pixels.
            int leftRightBorder = canvas.getHeight()*160/2272;
            String message = new String(this.message, StandardCharsets.UTF_8);
            float maxMessageWidth = getWidth() - leftRightBorder*2;
            // Line height is 80/65 of the text size. A size of 65 pixels gives 80 pixels per line.
            float textHeight = textSize*80/65;
            float density = getContext().getResources().getDisplayMetrics().density;
            float strokeWidth= canvas.getHeight()*8/2272;
           float topBottomBorder= 0.f;
            // Densities 0.75 and 1 also get a top and bottom border of half a line. Other
            // densities keep 0.
            if (density == 0.75 || density== 1.f) {
                topBottomBorder = textHeight/2.f;
                strokeWidth = canvas.getHeight()*11.25f/2272.f;
            } else if (density == 1.5 || density == 2.f) {
                strokeWidth = canvas.getHeight()*10/2272;
            } else if (density == 3) {
                strokeWidth = canvas.getHeight()*9/2272;
            } else if (density == 3.5 || density == 4.f) {
                strokeWidth = canvas.getHeight()*8/2272;
            }
            ArrayList<String> lines = new ArrayList<>();
            int margin = canvas.getHeight()*50/2272;
            // wrap the message into lines that fit the dialog width; the remainder is added
            // only when the loop ends before the last character forced a wrap
            boolean addRemainder = true;
            // Wrapping starts only when the whole message plus the margin is wider than the usable
            // width.
            if (textPaint.measureText(message)  + margin > maxMessageWidth) {
                addRemainder = false;
                char [] messbuff = message.toCharArray();
                int offset = 0;
                int lastwhitespace = 0;
                int linestart = 0;
                String lineBuff = "";
                for (char chr: messbuff) {
                    // lastwhitespace is the index, within lineBuff, of the last space seen.
                    if (chr == ' ') lastwhitespace = lineBuff.length();
                    lineBuff += chr;
                    offset +=1;
                    if (textPaint.measureText(lineBuff) +margin >= maxMessageWidth) {
                        // A break that falls at the end of the message, just before a space or in
                        // a word with no space before it keeps the whole segment; otherwise the
                        // text after the last space carries over to the next line.
                        if (offset == message.length()||message.toCharArray()[offset] == ' ' || lastwhitespace == 0) {
                            // For example, with "aa bb cc" and room for 4 characters, "aa bb"
                            // fills the line just before a space. The whole segment is kept, and
                            // the next line starts at "cc".
                            lines.add(message.substring(linestart, offset).trim());
                            lineBuff = "";
                            // The next line then starts at offset.
                            lastwhitespace = offset - linestart - 1;
                        } else {
                            // For example, with "ab cde" and room for 4 characters, "ab cd" breaks
                            // mid-word. "ab" is kept, "cd" carries over, and the loop ends with
                            // "cde" as the remainder.
                            lines.add(message.substring(linestart, linestart + lastwhitespace).trim());

                            lineBuff = lineBuff.substring(lastwhitespace+ 1);
                        }
                        lastwhitespace += 1;
                        linestart = linestart + lastwhitespace;
                        lastwhitespace = 0;
                    }else {
                        if (offset == message.length()) {
                            // At the end of the message, the last partial line replaces message
                            // and is added below.
                            message = message.substring(linestart).trim();
                            addRemainder = true;
                            break;
                        }
                    }
                }
            }
            if (addRemainder) {
                lines.add(message);
            }

            Paint  dialogPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
            dialogPainter.setColor(getResources().getColor(R.color.dlg_color));
            dialogPainter.setStyle(Paint.Style.FILL);

            // The card holds the lines plus four more line heights and one text size. For example,
            // 2 lines at 80 pixels with size 65 give 545 pixels, centred on the view.
            float top = getHeight()/2 - ((lines.size()+4)*textHeight +textSize)/2 - topBottomBorder/2.f;
            float bottom = getHeight()/2 + ((lines.size()+4)*textHeight + textSize)/2+ topBottomBorder/2.f;

            // A software layer is needed for setShadowLayer to draw under shapes on
            // hardware-accelerated views on older Android versions.
            setLayerType(View.LAYER_TYPE_SOFTWARE, dialogPainter);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The card is drawn twice, with shadows offset left and then right, so a shadow
                // shows on both sides.
                dialogPainter.setShadowLayer(canvas.getHeight()*10/2272,canvas.getHeight()*-8/2272,canvas.getHeight()*12/2272, getResources().getColor(R.color.dark_greay));

                canvas.drawRoundRect(leftRightBorder/2, top, getWidth() - leftRightBorder/2,
                        bottom,canvas.getHeight()*10/2272,canvas.getHeight()*10/2272, dialogPainter);
                dialogPainter.setShadowLayer(canvas.getHeight()*10/2272,canvas.getHeight()*8/2272,canvas.getHeight()*12/2272,getResources().getColor(R.color.dark_greay));

                canvas.drawRoundRect(leftRightBorder/2, top, getWidth() - leftRightBorder/2,
                        bottom,canvas.getHeight()*10/2272,canvas.getHeight()*10/2272, dialogPainter);
            } else {
                dialogPainter.setShadowLayer(canvas.getHeight()*10/2272,canvas.getHeight()*-8/2272,canvas.getHeight()*12/2272, getResources().getColor(R.color.dark_greay));

                canvas.drawRect(leftRightBorder/2, top, getWidth() - leftRightBorder/2,
                        bottom, dialogPainter);
                dialogPainter.setShadowLayer(canvas.getHeight()*10/2272,canvas.getHeight()*8/2272,canvas.getHeight()*12/2272,getResources().getColor(R.color.dark_greay));
                canvas.drawRect(leftRightBorder/2, top, getWidth() - leftRightBorder/2,
                        bottom, dialogPainter);
            }
            int i=0;
            textPaint.setTypeface(Typeface.create( Typeface.DEFAULT, Typeface.NORMAL ));
            for (String line:lines) {
                // Message lines start three line heights and one and a half text sizes below the
                // card top.
                canvas.drawText(line, leftRightBorder, top + textHeight*3 + textSize*3/2 + i*textHeight  + topBottomBorder, textPaint);
                i+=1;
            }
            byte[] headingBytes= {69, 114, 114, 111, 114};
            String heading = "";
            // The heading is built one char per byte from headingBytes.
            for (int j=0; j<5; j++){
                byte l = headingBytes[j];
                heading+=(char)l;
            }
            textPaint.setTypeface(Typeface.create( Typeface.DEFAULT, Typeface.BOLD ));

            // The heading is bold, one line height and one text size below the card top.
            canvas.drawText(heading, leftRightBorder,top + textHeight + textSize + (topBottomBorder/4.f), textPaint);
            Paint  linepainter = new Paint(Paint.ANTI_ALIAS_FLAG);
            linepainter.setColor(getResources().getColor(android.R.color.holo_blue_light));
            linepainter.setStyle(Paint.Style.FILL);
            linepainter.setStrokeWidth(strokeWidth);
            // The divider spans the card width below the heading.
            canvas.drawLine(leftRightBorder/2, top + textHeight*2 + textSize + topBottomBorder, getWidth() - leftRightBorder/2, top + textHeight*2 + textSize + topBottomBorder, linepainter);
        }
    }
}
