/*
 * Runs an Android activity's dialogs and background work: prompts for an inter-app transfer
 * session, switches between stored profiles, offers required or optional update paths, stores a
 * signed JSON configuration, and sends a credential result to the server. Most state lives in
 * static fields on App and on this class, so it outlives one activity instance. cancelPendingWork
 * resets that state and cancels every tracked task and timer. The static prefs must be set before
 * showSessionAlert or saveConfig run, and activeSession must be set before showError runs, because
 * each is dereferenced without a null check.
 */
package au.com.belvivik.msign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import au.com.belvivik.msign.biometric.BiometricAuthenticator;
import au.com.belvivik.msign.i.DisplayConfig;
import au.com.belvivik.msign.i.FingerprintAuthHandler;
import au.com.belvivik.msign.i.KeyStoreHelper;
import au.com.belvivik.msign.network.EnvironmentChecker;
import au.com.belvivik.msign.network.IntegrityChecker;
import au.com.belvivik.msign.network.NetworkUtils;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.security.ApkIntegrityChecker;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.security.CryptoUtils;
import au.com.belvivik.msign.security.DeviceIdentifier;
import au.com.belvivik.msign.security.InstalledAppChecker;
import au.com.belvivik.msign.security.RsaSignatureVerifier;
import au.com.belvivik.msign.security.SignatureVerifier;
import au.com.belvivik.msign.security.TextUtil;
import au.com.belvivik.msign.ui.PackageChecker;
import au.com.belvivik.msign.ui.PinPadCompoundView;
import au.com.belvivik.msign.ui.Resize;
import au.com.belvivik.msign.ui.RuntimeChecker;

import app.crypto.KeyRecord;
import app.crypto.PinVault;
import app.crypto2.ProcResult;
import app.crypto2.SdkResult;
import app.crypto2.SecureKeyStore;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import prefs.store.SharedPrefsStore;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ClipData;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import au.com.belvivik.msign.network.HttpRequest;
import au.com.belvivik.msign.network.SecureHttpClient;
import au.com.belvivik.msign.network.UserProfile;
import au.com.belvivik.msign.security.AccessibilityHelper;
import app.crypto.PinPolicy;
import com.github.barteksc.pdfviewer.PDFView;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Stack;

/**
 * Also receives fingerprint authentication events and map-ready callbacks through the two listener
 * interfaces it implements.
 * Many view references are static, so they point at the views of whichever instance last ran the
 * matching onResume case.
 * Every public void method that takes a View matches the signature that android:onClick in a
 * layout binds to.
 */
public class MSign extends AppCompatActivity implements FingerprintAuthHandler.AuthListener,
        MapReadyWaiter.MapReadyCallback {

    /**
     * Its dismiss method is called during teardown in cancelPendingWork whenever this reference is
     * non-null.
     * The most recent dialog built by showMessageDialog. The countdown reads its isError field and
     * dismisses it on expiry.
     */
    SignCallback dialogFragment = null;
    /**
     * Shared by every task. Each onPreExecute replaces it, and onPostExecute dismisses whichever
     * instance is current.
     */
    ProgressDialog progressDialog = null;
    AlertDialog alertDialog = null;
    /**
     * Replaced when a profile is chosen in showProfileChooser; showError reads the token serial
     * from it directly, so it must be non-null before a submission.
     * Store for the current profile. startSignFlow and checkSession dereference it first, so a
     * null here ends in their catch-all error dialogs.
     * Every button handler in showResultDialog calls clearTransaction and parseSignedMap on this
     * without a null check, so it must be set before any of those buttons can be pressed.
     * Session whose verifyPin is called after a profile unlock returns a secret; it starts null,
     * so it has to be set before that branch runs.
     * Used by every accept branch in onClickAcceptOnSummary without a null check, so it must be
     * set before the summary can be accepted.
     * The SDK session that every signing call in this class goes through. It starts as null, so
     * the handlers rely on it being assigned before a click. If it is still null, the call throws
     * a NullPointerException, and the surrounding Throwable catch turns it into the generic E_16
     * (or step-specific) error dialog.
     */
    SecureKeyStore activeSession = null;
    /**
     * Holds whichever update dialog was shown last; each of the three update methods overwrites
     * it.
     */
    AlertDialog errorDialog = null;
    /**
     * Bound in cases 19 and 25 to R.id.progressBar, with its maximum set to
     * AppConfig.timeoutSeconds and its progress set to currentState.
     */
    protected static ProgressBar progressBar;
    /**
     * Holds the transfer-session confirmation built in showSessionAlert.
     * Holds the inter-app transfer prompt built in cases 15 and 16.
     */
    AlertDialog errorDialog2 = null;
    TextView titleView = null, detailView = null;
    /**
     * Read without a null check for "encryption_iv", "secret_key", "fingerprint flag" and
     * "sdk_config_location", so it must be assigned before the fingerprint, config or
     * switch-dialog code runs.
     * Static, so every instance shares it. startSignFlow reads its "fingerprint flag" entry, where
     * only "Y" counts as enabled and a missing entry defaults to "N".
     * Shared preferences read by both paths: "fingerprint flag" gates finishLogin and
     * "encrypted_pin" holds the hex ciphertext that onResult decrypts. It is static, so every
     * instance sees the same object once it has been assigned.
     * Static, so it is shared by all instances; onCreate assigns it each time, so it is null until
     * the first onCreate runs.
     */
    static SharedPreferences prefs = null;
    EditText pinInput = null, confirmInput = null, passwordInput = null;
    /**
     * Shared statically with pinPad, and both are used by clearPin without a null check, so both
     * must be assigned before clearPin runs.
     * Bound in case 16 to R.id.et_pin. Its watcher enables secondaryButton once at least six
     * characters are entered.
     */
    static EditText pinInput2 = null;
    /**
     * Bound in case 16. Finishing a PIN on it calls onClickPin(null), and its fingerprint request
     * restarts fingerprint handling and calls finishLogin.
     */
    static PinPadCompoundView pinPad = null;
    /**
     * primaryButton is bound in case 14 to R.id.btnSignIn.
     * Case 15 binds secondaryButton to R.id.btnSignIn and case 16 binds it to R.id.btnPIN, so the view it
     * refers to depends on the last screen that resumed.
     */
    static Button primaryButton = null, secondaryButton = null;
    /**
     * Static, so every instance of this activity shares it. Both supple-input handlers copy its
     * text into App.certPinTwoCache before they switch on the instruction.
     */
    static EditText inputField = null;
    /**
     * actionButton is the accept button of case 18. It is enabled only while inputField holds at least one character.
     * actionButton2 is the decline button of case 18. It follows the input length unless the instruction is 86 or 586,
     * in which case it stays enabled.
     */
    static Button actionButton = null, actionButton2 = null;
    /**
     * Timer label of cases 19 and 25. It shows currentState between the two otp_validity_timer
     * strings.
     */
    static TextView statusText2 = null;
    ImageView logoView = null;
    boolean dialogShown = false;
    TextView detailText = null;
    TextView messageView = null;
    /**
     * Static, so it is shared across instances; onPause always clears it.
     */
    static boolean isProcessing = false;
    /**
     * Static, so a countdown started by one activity instance is still cancelled by
     * cancelPendingWork in another.
     * The single running countdown. Cases 19 and 25 cancel and null it before they may start a new
     * OtpCountdownTimer, so two countdowns never run at once from this code.
     */
    static CountDownTimer timer = null;
    /**
     * These static flags are shared by every instance of the activity. hideDialogs resets all
     * three to false just before launching a verification task, and reads them, in a fixed
     * priority order, only when App.appReady is false.
     * Cleared at the start of every showPinPrompt run, so a verdict from an earlier run never
     * carries over.
     * Set by VerifyTask when the server's minimum version is newer than this build, just before
     * showUpdateDialog.
     */
    private static boolean forceUpdateFlag = false;
    /**
     * Set by VerifyTask when only the server's latest version is newer, just before
     * showOptionalUpdateDialog.
     */
    private static boolean accountBlocked = false;
    /**
     * Set by VerifyTask when the version check fails and App.isForceVersionCheck is true, just
     * before showStoreUpdateDialog.
     */
    private static boolean appBlockedFlag = false;
    /**
     * The three task fields below and activeTasks are static so they can be cancelled together in
     * cancelPendingWork; a non-null value may refer to a task that has already finished.
     * checkTask holds the fetch started by fetchMessages so that onBackPressed can cancel it.
     * refreshTask holds the most recently started verification task across activity instances;
     * each verification request overwrites it.
     * These task references and the handler below are static, so they outlive one activity
     * instance; onPause cancels them all when profileFlag is set.
     */
    private static RetryTransactionTask checkTask = null;
    private static FetchTask pendingTask = null;
    private static VerifyTask refreshTask = null;
    /**
     * Holds tasks to cancel in bulk; cancelPendingWork cancels each one and then empties the list,
     * so a task added later is not affected by an earlier teardown.
     * fetchConfigs appends every CacheTask it starts, so it must exist before a fetch is
     * scheduled. Every task in this list is cancelled and the list is emptied on back press.
     */
    private static List<CacheTask> activeTasks = new ArrayList<CacheTask>();
    /**
     * Seconds left on the countdown, shared by onTick, onFinish and the progress bar.
     */
    static int currentState = 0;
    /**
     * The profile highlighted in the chooser; an empty string means no choice yet, and the
     * Continue handler then does nothing.
     */
    private static String selectedProfile = "";
    /**
     * Set to true just before the fetch task starts.
     * In RetryTransactionTask this flag both shows the progress dialog and allows the single
     * delayed retry. It is cleared before the retry, so the second run neither retries again nor
     * opens a second dialog.
     */
    static boolean fingerprintEnabled = true;
    /**
     * On back press all of its pending callbacks and messages are removed, so nothing queued runs
     * after the user leaves.
     * Replaced with a new Handler each time a delayed retry is scheduled.
     */
    static Handler handler = null;
    /**
     * When true, the next cancelPendingWork clears it and finishes the activity once all other
     * teardown is done.
     * Set to true on every resume.
     */
    private boolean finishOnResume;
    TextView detailText2 = null;
    TextView profileText = null;
    LinearLayout profileBanner = null;
    LinearLayout buttonBar = null;
    /**
     * Holds the last dialog built by showResultDialog, so the next call can dismiss it before
     * building a new one.
     */
    AlertDialog mapDialog = null;
    /**
     * While this view is shown, the back button is swallowed.
     * Removed from R.id.rl_activity_top and nulled in cases 14, 15 and 16. The null check keeps a
     * second resume from removing it again.
     */
    OverlayView overlayView = null;
    private au.com.belvivik.msign.biometric.BiometricAuthenticator dataStore = null;
    /**
     * Created on first need in case 16 and reused on later resumes, so only one handler listens
     * for fingerprints.
     */
    private FingerprintAuthHandler authHelper = null;
    private Menu optionsMenu = null;

    /**
     * Becomes true once initCipher returns a non-null cipher. After that, restartFingerprint and
     * checkFingerprintFlag skip rebuilding and wrap the existing cipher field.
     * Gates startFingerprintAuth: while this is false, no authenticator is created and the reset
     * message is shown instead.
     * Set to false whenever a confirmation decrypt is attempted, whether it succeeds or fails.
     * Chooses the branch in case 16: true may start fingerprint listening, false with the
     * fingerprint flag "Y" shows the fingerprint_changed message.
     */
    boolean confirmed = false;
    /**
     * Passed unchanged to showError when the alert handler finishes a transaction for attempt
     * counts 17 and 18.
     */
    String statusText = "";
    /**
     * Set to true when listening is stopped through restartFingerprint(false), and set back to
     * false whenever the fingerprint branch is entered again.
     * Read when case 16's delayed runnable runs, not when it is posted, so setting it within the
     * 500 ms delay stops listening from starting.
     */
    boolean cancelled = false;
    AlertDialog infoAlert = null;
    /**
     * Dismissed and set to null by the positive-button handlers before a transaction is processed,
     * so it is not left open over the next step.
     */
    AlertDialog confirmDialog = null;
    /**
     * Set when a non-QR fetch is attempted with no network.
     * Set when a message fetch is due once a transaction alert is acknowledged; every branch that
     * sees it clears it before calling fetchMessages(false), so the fetch runs at most once per
     * flag set.
     */
    boolean awaitingReset = false;
    /**
     * Consumed for attempt counts 15 and 16: the handler clears it, clears the PIN, restarts
     * fingerprint, and calls finishLogin only when logging is enabled and bio auth is not "PIN".
     */
    boolean awaitingLogin = false;
    /**
     * Set to true by finishLogin when biometric authentication is not available, just before the
     * fingerprint_changed dialog is shown, and by startFingerprintAuth when confirmed is false.
     * Consumed for attempt counts 15 and 16 before any other pending flag; when bio auth is
     * "BIOMETRIC" it turns on App.offlineMode and shows an error alert in place of continuing.
     */
    boolean fingerprintChanged = false;
    /**
     * Holds the parseLocationParams result for the transaction shown now. Null selects the
     * plain-message layout, and otherwise the "N" entry supplies the location text.
     */
    Map<String, String> extras = null;

    /**
     * Maps the value a profile returns from getExtra() (used as a URL) to the names sharing it.
     * fetchConfigs only adds to this map, so groups from earlier calls are fetched again on later
     * calls.
     * Emptied together with accountsByService at the start of case 14.
     */
    private Map<String, Set<String>> accountsByProfile = new HashMap<String, Set<String>>();
    /**
     * Same grouping for the SDK fetch, keyed by each profile's getHint() value instead.
     */
    private Map<String, Set<String>> accountsByService = new HashMap<String, Set<String>>();
    /**
     * Cleared on every resume. The receiver sets it to true when the system dialogs close with
     * reason "recentapps".
     */
    private boolean isPaused;
    /**
     * Must be set before startFingerprintAuth is called. While it is null, that method creates an
     * authenticator but never starts it.
     * Decrypts the saved PIN in onResult; after any failure there it is replaced with a new cipher
     * from RsaSignatureVerifier.getDecryptCipher().
     * Wrapped in a FingerprintManager.CryptoObject in case 16's delayed runnable, so it needs to
     * hold the intended cipher before that runnable fires.
     */
    Cipher cipher;
    /**
     * Credentials waiting for confirmation. Continue in showConfirmDialog promotes them to
     * App.appConfigHolder, and both buttons clear them.
     * In case 14, receives the previous App.appConfigHolder when App.connected and
     * App.whispererFlag are both set, before the holder is replaced with a fresh KeyRecord.
     */
    private KeyRecord pendingCredentials;
    /**
     * On Android R and later, each onResume creates and registers a new receiver for
     * ACTION_CLOSE_SYSTEM_DIALOGS into this field.
     */
    BroadcastReceiver receiver;
    private final String deviceId = "JVBERi";

    AlertDialog alert = null;
    AlertDialog alert2 = null;
    TextView titleField = null;
    TextView messageField = null;
    EditText signedKeyEditText = null;
    EditText verifyKeyEditText = null;
    EditText pcKeyEditText = null;
    boolean displayFlag = false;
    TextView versionView = null;
    AlertDialog infoPopup = null;
    AlertDialog nullPopup = null;
    boolean refreshPin = false;
    boolean refreshComplete = false;
    String enrollmentStatus = "";
    AlertDialog messageDialog = null;
    TextView titleText = null;
    TextView messageText = null;
    EditText primaryInput = null;
    EditText secondaryInput = null;
    EditText extraInput = null;
    ImageView iconImage = null;
    LinearLayout contentLayout = null;

    String pendingValue = "";
    /**
     * Set when the pin pad is enabled and the stored auth method is BIOMETRIC; onClickPin then
     * stops before reading the PIN.
     */
    boolean biometricRequired = false;

    static {
        // Runs once, when the class is loaded; if the library cannot be found, loading the class
        // fails with an UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Clears the login, version-timeout and server-signed flags, then either rejects the transfer
     * or asks the user to confirm it.
     */
    private void showSessionAlert() {

        App.versionTimeout = false;
        App.loggedIn = false;
        App.serverSigned = false;

        // Without the IA mode, the transfer is marked cancelled with error code -6006 and a
        // message naming the sender is shown; nothing else in the method runs.
        if (!isIAEnabled()) {

            App.transferCancelled = true;

            App.errorCode = -6006;

            App.mobileSet = false;
            showMessageDialog(false,
                    -99,
                    getString(R.string.E_54, App.transferSender),
                    -1,
                    false,
                    -99);
            return;
        }

        // A confirmation is shown only when there is a non-empty transfer token and mobileSet is
        // true; otherwise the method ends silently with just the flags cleared.
        if (App.transferToken != null && App.transferToken.length() > 0) {

            if (App.mobileSet) {

                AlertDialog.Builder builder = new AlertDialog.Builder(App.appContext);
                builder.setTitle(R.string.alert_dialog_title_info);
                String s1 = "";

                // The stored "fingerprint flag" picks between two message texts; a missing key
                // defaults to "N", which gives the non-fingerprint text.
                if (prefs.getString("fingerprint flag", "N").equals("Y")) {
                    s1 = getString(R.string.MS_C3, App.transferSender, App.transferSender);
                } else {
                    s1 = getString(R.string.MS_C1, App.transferSender, App.transferSender);
                }

                builder.setMessage(s1);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.btn_title_ok, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // checkSession runs before mobileSet is cleared, so checkSession still
                        // sees it as true.
                        checkSession();
                        App.mobileSet = false;
                    }
                });

                // Abandoning records error code -5005, leaves transferCancelled false and returns
                // result code 27 to the caller before finishing.
                builder.setNegativeButton(R.string.btn_title_abandon, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        App.transferCancelled = false;
                        App.mobileSet = false;
                        App.errorCode = -5005;
                        setResult(27);
                        finish();
                    }
                });

                errorDialog2 = builder.create();
                errorDialog2.show();
            }
        }
    }

    /**
     * Returns early if the activity is already finishing, so teardown is not repeated on an
     * activity that is on its way out.
     */
    private void cancelPendingWork() {
        if (isFinishing()) return;

        // On API 33 and above, when attemptCount is 14 and biometrics are enabled, this call only
        // turns biometricEnabled off and returns; a second call then does the full teardown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && App.attemptCount == 14 && App.biometricEnabled) {
            App.biometricEnabled = false;
            return;
        }

        App.appReady = true;
        App.profileFlag = true;
        App.tamperFlag = false;
        // Copies the current attempt count into versionCheckFlag before the other flags are reset.
        App.versionCheckFlag = App.attemptCount;
        App.registrationDone = false;
        App.resetPending = false;
        clearAppState();
        App.offlineMode = false;
        App.connected = false;

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }

        // An update button sets restartFlag; here it is consumed by clearing it, and the
        // version-timeout flag and transaction state are then left as they are. Otherwise both are
        // cleared.
        if (App.restartFlag) {
            App.restartFlag = false;
        } else {
            App.versionTimeout = false;
            App.clearTransactionState(this);
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (handler != null) {
            // A null token removes every pending callback and message from this handler, not just
            // a single type.
            handler.removeCallbacksAndMessages(null);
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
        }

        if (checkTask != null) {
            checkTask.cancel(true);
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
        }

        if (activeTasks != null && activeTasks.size() > 0) {
            // Each cancel has its own try, so one failing task does not stop the rest from being
            // cancelled before the list is cleared.
            for (CacheTask task : activeTasks) {
                try {
                    task.cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            activeTasks.clear();
        }

        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }

        // The map dialog is dismissed first, and then its map fragment is removed; any error
        // during removal is ignored.
        if (mapDialog != null && mapDialog.isShowing()) {
            mapDialog.dismiss();
            try {
                SupportMapFragment fragment =
                        (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(fragment)
                            .commit();
                }
            } catch (Exception e) {
            }
        }

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Inter-app blob and whisperer transfers also get their session reset; other transfer
        // modes keep their session.
        if (App.transferMode == App.TransferMode.INTER_APP_BLOB
                || App.transferMode == App.TransferMode.INTER_APP_WHISPERER) {
            App.resetSession();
        }

        App.keyValueSeen = 0;

        // Finishing is the last step, so every cancel and dismiss above has already run.
        if (finishOnResume) {
            finishOnResume = false;
            finish();
        }
    }

    /**
     * Splits the configured app mode on "|" and looks for the token mSignIA, ignoring case. For
     * example, "mSign|MSIGNIA" gives true; a null or empty mode gives false.
     */
    private boolean isIAEnabled() {
        String appModeFromConfig = App.getAppMode(this);
        if (null != appModeFromConfig && appModeFromConfig.length() > 0) {
            StringTokenizer st = new StringTokenizer(appModeFromConfig, "|");
            while (st.hasMoreTokens()) {
                String appMode = st.nextToken();
                if (appMode.equalsIgnoreCase("mSignIA")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows a single-choice profile list with a Continue button; the chosen profile is unlocked
     * and becomes the current one. Any exception is printed and no dialog is shown.
     */
    private void showProfileChooser(final String[] profileNames) {
        try {
            if (profileNames == null || profileNames.length == 0) {
                return;
            }

            // Sorts the caller's array in place. nameList is a separate copy, so reordering it
            // does not touch that array.
            Arrays.sort(profileNames);
            List<String> nameList = new ArrayList<String>(Arrays.asList(profileNames));

            // The default profile is listed first
            String[] sortedNames = profileNames;
            // Puts the default profile first. For example, sorted [A, B, C] with default C becomes
            // [C, A, B]; if the default is absent, the sorted order stays.
            if (nameList.contains(PinVault.getProfileName())) {
                nameList.remove(PinVault.getProfileName());
                nameList.add(0, PinVault.getProfileName());
                sortedNames = nameList.toArray(new String[nameList.size()]);
            }
            // A final copy for the click listener, so a tapped position maps to the same order the
            // adapter shows.
            final String[] profileNames2 = sortedNames;
            selectedProfile = "";

            // Preselects the configured profile only when its name is in the list; otherwise
            // nothing is highlighted until the user taps an item.
            if (App.appConfigHolder != null) {
                String configuredName = App.appConfigHolder.getName();
                if (configuredName != null && configuredName.length() > 0) {
                    for (int i = 0; i < sortedNames.length; i++) {
                        if (sortedNames[i].equals(configuredName)) {
                            selectedProfile = configuredName;
                            break;
                        }
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_dialog_title_switch_profile);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_title_continue, new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (selectedProfile == null || selectedProfile.length() == 0) {
                        return;
                    }
                    if (App.appConfigHolder != null) {
                        // Switching to a different profile first clears transaction state and
                        // resets the session; choosing the current profile again keeps both.
                        if (!selectedProfile.equals(App.appConfigHolder.getName())) {
                            App.clearTransactionState(MSign.this);
                            App.resetSession();
                        }
                    }
                    // The SDK handle is rebuilt only when unlocking gives a record with a name;
                    // the new handle is built over a fixed private preferences file.
                    App.appConfigHolder = App.sdkHandle.unlockProfile(selectedProfile, null);
                    if (App.appConfigHolder != null) {
                        if (App.appConfigHolder.getName() != null) {
                            App.sdkHandle = PinVault.fromConfig(
                                    new prefs.store.SharedPrefsStore(
                                            getApplicationContext()
                                                    .getSharedPreferences(
                                                            "au.com.belvivik.android.multiprofilesdk",
                                                            Context.MODE_PRIVATE)),
                                    App.appConfigHolder.getSubject(),
                                    au.com.belvivik.msign.security.AppConfig.username);
                            keepDefaultVault();
                            // commit writes synchronously, so the new current profile is on disk
                            // before the external config is loaded for it.
                            prefs.edit().putString("current profile",
                                    App.appConfigHolder.getName()).commit();
                            activeSession = App.getExternalSdkConfig(
                                    getApplicationContext(), App.appConfigHolder.getName());
                            if (profileText != null) {
                                profileText.setText(
                                        getString(R.string.current_profile_banner,
                                                App.appConfigHolder.getName()));
                            }
                        }
                    }
                }
            });

            builder.setAdapter(
                    new ArrayAdapter<String>(this, R.layout.dialog_list_item, sortedNames),
                    null);
            infoAlert = builder.create();

            final ListView listView = infoAlert.getListView();
            View firstChild = listView.getChildAt(0);
            // The row colour is read before the dialog is shown; with no first row yet it is 0,
            // and rows that are not selected get that colour.
            final int normalColor = firstChild != null
                    ? ((ColorDrawable) firstChild.getBackground()).getColor()
                    : 0;

            // Rows are recycled while scrolling, so the highlight is applied again to each visible
            // row by comparing its text with selectedProfile.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView view,
                                     int firstVisibleItem,
                                     int visibleItemCount,
                                     int totalItemCount) {
                    if (selectedProfile == null || selectedProfile.length() == 0) {
                        return;
                    }
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View child = listView.getChildAt(i);
                        if (child != null && (child instanceof TextView)) {
                            TextView item = (TextView) child;
                            child.setBackgroundColor(
                                    item.getText().toString().equals(selectedProfile)
                                            ? getResources().getColor(
                                            R.color.profile_selected_color)
                                            : normalColor);
                        }
                    }
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent,
                                        View view,
                                        int position,
                                        long id) {
                    // The position indexes profileNames2, which has the same order as the
                    // adapter's list, so the tapped row and the chosen name match.
                    selectedProfile = profileNames2[position];
                    if (selectedProfile == null || selectedProfile.length() == 0) {
                        return;
                    }
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View child = listView.getChildAt(i);
                        if (child != null && (child instanceof TextView)) {
                            TextView item = (TextView) child;
                            child.setBackgroundColor(
                                    item.getText().toString().equals(selectedProfile)
                                            ? getResources().getColor(
                                            R.color.profile_selected_color)
                                            : normalColor);
                        }
                    }
                }
            });

            infoAlert.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialog) {
                    if (selectedProfile == null || selectedProfile.length() == 0) {
                        return;
                    }
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(infoAlert.getWindow().getAttributes());
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int maxHeight = metrics.heightPixels;
                    View decorView = infoAlert.getWindow().getDecorView();
                    // Limit the dialog to half of the screen height
                    if (decorView.getHeight() > maxHeight / 2) {
                        params.height = maxHeight / 2;
                        params.width = decorView.getWidth();
                        infoAlert.getWindow().setAttributes(params);
                    }
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View child = listView.getChildAt(i);
                        if (child != null && (child instanceof TextView)) {
                            TextView item = (TextView) child;
                            child.setBackgroundColor(
                                    item.getText().toString().equals(selectedProfile)
                                            ? getResources().getColor(
                                            R.color.profile_selected_color)
                                            : normalColor);
                        }
                    }
                }
            });
            infoAlert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers only an update path. Update resets a blob transfer, sets restartFlag and returns
     * result code 32 before finishing.
     */
    private void showUpdateDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(App.appContext);
            builder.setTitle(R.string.alert_dialog_title_info);
            builder.setMessage(R.string.C_5);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_title_update, new OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (App.transferMode == App.TransferMode.INTER_APP_BLOB) {
                            App.clearTransactionState(MSign.this);
                            App.resetSession();
                        }
                        App.restartFlag = true;
                        setResult(32);
                        finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // Consumes back-key presses, so the dialog cannot be closed with back even though it
            // is cancelable; only the button closes it.
            builder.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_DOWN
                            && !event.isCanceled();
                }
            });
            errorDialog = builder.create();
            // Touches outside the dialog do not close it either.
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like showUpdateDialog, but Later goes on to the PIN prompt instead of leaving the activity.
     */
    private void showOptionalUpdateDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(App.appContext);
            builder.setTitle(R.string.alert_dialog_title_info);
            builder.setMessage(R.string.ALT_3);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_title_update, new OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (App.transferMode == App.TransferMode.INTER_APP_BLOB) {
                            App.clearTransactionState(MSign.this);
                            App.resetSession();
                        }
                        App.restartFlag = true;
                        setResult(32);
                        finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_title_later, new OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        showPinPrompt(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            builder.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_DOWN
                            && !event.isCanceled();
                }
            });
            errorDialog = builder.create();
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same choice as the optional update, but the store option is on the negative button and Later
     * is on the positive one.
     */
    private void showStoreUpdateDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(App.appContext);
            builder.setTitle(R.string.alert_dialog_title_info);
            builder.setMessage(R.string.C_6);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.btn_title_go_store, new OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (App.transferMode == App.TransferMode.INTER_APP_BLOB) {
                            App.clearTransactionState(MSign.this);
                            App.resetSession();
                        }
                        App.restartFlag = true;
                        setResult(32);
                        finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            builder.setPositiveButton(R.string.btn_title_later, new OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        showPinPrompt(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            builder.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_DOWN
                            && !event.isCanceled();
                }
            });
            errorDialog = builder.create();
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * profileName holds JSON text, not a name. Its SIGNED_DATA fields are copied into preferences,
     * and every listed profile that can be unlocked is saved again with this text.
     */
    private void saveConfig(String profileName, String[] profileNames) {
        try {
            JSONTokener tokener = new JSONTokener(profileName);
            JSONObject root = (JSONObject) tokener.nextValue();
            JSONObject signedData = (JSONObject) root.get("SIGNED_DATA");
            SharedPreferences.Editor editor = prefs.edit();
            // Each getter here throws if its key is missing or has the wrong type. The catch below
            // then skips commit, so none of these preference values are written.
            editor.putString("config_version", signedData.getString("CONFIG_VERSION"));
            editor.putString("app_mode", signedData.getString("APP_MODE"));
            editor.putString("sdk_config_location", signedData.getString("SDK_CONFIG_LOCATION"));
            editor.putString("sign_in_method", signedData.getString("SIGN_IN_METHOD"));
            editor.putString("otp_spec", signedData.getString("OTP_SPEC"));
            editor.putString("signature_spec", signedData.getString("SIGNATURE_SPEC"));
            editor.putString("cert_pin_pubkey_one", signedData.getString("CERT_PIN_PUBKEY_ONE"));
            editor.putString("cert_pin_pubkey_two", signedData.getString("CERT_PIN_PUBKEY_TWO"));
            editor.putBoolean("force_version_check", signedData.getBoolean("FORCE_VERSION_CHECK"));
            editor.putInt("frontier_retry", signedData.getInt("FRONTIER_RETRY"));
            editor.putString("frontier_base_url", signedData.getString("FRONTIER_BASE_URL"));
            // PROFILE_NAME_LOCATION is optional; if it is missing or unreadable, the key falls
            // back to USER_CHOSEN_PROFILE_NAME.
            try {
                String profileNameLocation = signedData.getString("PROFILE_NAME_LOCATION");
                if (profileNameLocation != null) {
                    editor.putString("profile_name_location_key", profileNameLocation);
                } else {
                    editor.putString("profile_name_location_key", "USER_CHOSEN_PROFILE_NAME");
                }
            } catch (Exception p) {
                editor.putString("profile_name_location_key", "USER_CHOSEN_PROFILE_NAME");
            }

            if (profileNames != null && profileNames.length != 0) {
                for (String currentProfile : profileNames) {
                    if (App.appConfigHolder != null) {
                        if (App.appConfigHolder.getName() != null) {
                            if (App.appConfigHolder.getName().length() > 0) {
                                // The in-memory record of the current profile gets the new config
                                // text as its tag, so it matches the copy saved for it below.
                                if (currentProfile.equals(App.appConfigHolder.getName())) {
                                    App.appConfigHolder.setTag(profileName);
                                }
                            }
                        }
                    }
                    // Profiles that cannot be unlocked are skipped. The others are saved again
                    // with the same fields, except that the third argument is null and the config
                    // text goes in the fifth slot.
                    KeyRecord kr = App.sdkHandle.unlockProfile(currentProfile, null);
                    if (kr != null) {
                        App.sdkHandle.saveProfile(currentProfile,
                                kr.getAlias(),
                                null,
                                kr.getSecret(),
                                profileName,
                                kr.getSubject(),
                                kr.getValue(),
                                kr.getExtra(),
                                kr.getHint());
                    }
                }
            }

            // The raw JSON is stored as well, and commit is the last step, so preferences are
            // written only after every profile has been processed.
            editor.putString("EXTERNAL_APP_CONFIG_CONTENT", profileName);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * errorType is sent as the "action" field. When there is no network, nothing is sent and the
     * method only records the state.
     */
    private void showError(String errorType) {
        if (NetworkUtils.isNetworkConnected(this)) {
            au.com.belvivik.msign.network.ServerEndpoint endpoint = new au.com.belvivik.msign.network.ServerEndpoint();
            endpoint.setUrl("/fcc/submitCredentials");

            HashMap<String, String> fields = new HashMap<String, String>();
            // The fields go into the request headers, not a body: the cached SDK config as
            // credentialID, the session's token serial, and the cached frontier base as result.
            fields.put("credentialID", App.sdkConfigCache);
            fields.put("tokenSerial", activeSession.getSerialNumber());
            fields.put("result", App.frontierBaseCache);
            fields.put("action", errorType);

            endpoint.setHeaders(fields);

            URL parsed;
            try {
                parsed = new URL(au.com.belvivik.msign.network.ServerEndpoint.resolveBaseUrl(this)
                        + "/fcc/submitCredentials");
            } catch (MalformedURLException e) {
                showMessageDialog(true, R.string.E_4, null, -1, false, -99);
                return;
            }

            endpoint.setParsedUrl(parsed);
            // Kept in pendingTask so that cancelPendingWork can cancel the request.
            pendingTask = (FetchTask) new FetchTask().execute(endpoint);
        } else {
            // When offline, the transaction is marked in progress and the action is kept in
            // statusText, then message E_44 is shown.
            App.trxnInProgress = true;
            statusText = errorType;
            showMessageDialog(true, R.string.E_44, null, -1, false, -99);
        }
    }

    /*
     * Drives the startup check for this activity and builds the byte messages shown in its overlay.
     * hideDialogs loads the SDK configuration from a local asset or the server, splits the app-mode
     * string, and then does one of two things: it shows an offline message, or it resets the static
     * flags and starts a VerifyTask against the version-validation endpoint. A later call made while
     * App.appReady is false reads those static flags to pick one dialog. fetchLicense asks the
     * SecureKeyStore for a pin code and caches the result in App. The buildTamperReport* methods all
     * produce the same layout: a locale-chosen prefix, three random digits, that number plus a fixed
     * offset mod 1000, and a closing byte, optionally followed by a session key.
     */

    /**
     * Adds a single full-screen OverlayView built from the given message bytes to the top-level
     * RelativeLayout.
     */
    private void showOverlay(byte[] messageToShow) {
        // Once an overlay exists, later calls return at once, so repeated tamper reports never
        // stack overlays or replace the first message.
        if (overlayView != null) {
            return;
        }

        // The overlay is sized to the whole display in pixels, taken from the default display's
        // metrics at the moment of the call.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) MSign.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(displayMetrics);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(displayMetrics.widthPixels,
                displayMetrics.heightPixels);

        overlayView = new OverlayView(MSign.this, messageToShow);
        RelativeLayout rl = findViewById(R.id.rl_activity_top);
        overlayView.setLayoutParams(rl.getLayoutParams());

        // The size passed here is the full-display width and height computed above.
        rl.addView(overlayView, lp);

    }

    private native static int action(String message);

    /**
     * Entry point of the startup flow, with two branches. When App.appReady is true it loads
     * configuration and either shows an offline message or launches version verification.
     * Otherwise it shows at most one update or block dialog, chosen from the static flags.
     */
    private void hideDialogs() {
        // Marked as started before any work. The not-ready branch clears it again, so the flag
        // stays true only while a configuration and verification pass is in progress.
        App.startedFlag = true;
        if (App.appReady) {
            // Initialize the SDK configuration based on the config location setting
            if (AppConfig.configLocation == AppConfig.ConfigLocation.APP_CONFIG_LOCATION_LOCAL) {
                // Load configuration from a local asset file
                String configContent = App.readAsset(this, "appconfig.json");
                // The local path parses the bundled asset with the SDK's config keys; the remote
                // path asks for the "MOBILE" configuration with the same keys.
                loadSdkConfig(configContent, App.sdkHandle.getProfileNames());
            } else {
                fetchConfigs("MOBILE", App.sdkHandle.getProfileNames());
            }
            // Taken after the configuration step so the server URL reflects whatever the config
            // load or fetch set up.
            AppConfig.serverUrl = App.getFrontierBaseUrl(this);

            // The same path is set on the endpoint below as a relative URL; this absolute form is
            // only used to build the parsed URL.
            String validateVersionUrl =
                    ServerEndpoint.resolveBaseUrl(this) + "/rse/validateVersion";
            StringTokenizer appMode;
            boolean msignMode = false;
            int messageInt = 0;
            String modeString = App.getAppMode(this);
            // With a null or empty mode string, messageInt stays 0 and msignMode stays false, so
            // the offline branch below cannot be taken and verification always starts.
            if (modeString != null && modeString.length() > 0) {
                Set<String> validVersions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                // The mode string is a '|'-separated list. For example, "mSign|other" yields the
                // tokens "mSign" and "other" and sets msignMode.
                appMode = new StringTokenizer(modeString, "|");
                while (appMode.hasMoreTokens()) {
                    String nextTok = appMode.nextToken();
                    validVersions.add(nextTok);
                    // This is an exact, case-sensitive match, unlike the case-insensitive set the
                    // tokens are stored in, so a token such as "MSIGN" does not set msignMode.
                    if (nextTok.equals("mSign")) {
                        msignMode = true;
                    }
                }
                // The message depends on App's own mode and force-check settings, not on the
                // tokens just parsed. Outside both, E_59 is chosen and App.appReady is cleared.
                if (!App.isMSignMode(this) && !App.isForceVersionCheck(this)) {
                    messageInt = R.string.E_59;
                    App.appReady = false;
                } else {
                    messageInt = R.string.E_50;
                }
            }
            // The offline message is shown only when there is no network and the mode list
            // contains "mSign". In every other case, including no network without "mSign", the
            // version check is attempted.
            if (!NetworkUtils.isNetworkConnected(this) && msignMode) {
                App.trxnInProgress = true;
                showMessageDialog(true, messageInt, null, -1, false, -99);

            } else {
                // Cleared before the request, so any call to hideDialogs made before the result
                // arrives takes the dialog branch.
                App.appReady = false;

                // Create a new endpoint configuration for version validation
                ServerEndpoint endpoint = new ServerEndpoint();
                // Set headers for the request, specifying the phone type and product
                HashMap<String, String> headers = new HashMap<>();
                headers.put("phoneType", "Android");
                headers.put("product", "msign");
                endpoint.setHeaders(headers);
                endpoint.setUrl("/rse/validateVersion");

                // Parse the URL and set it on the endpoint
                URL parsedUrl = null;
                // If the base URL and path do not form a valid URL, the exception is swallowed and
                // the endpoint receives a null parsed URL.
                try {
                    parsedUrl = new URL(validateVersionUrl);
                } catch (MalformedURLException e) {
                    // The URL stays null on failure
                }
                endpoint.setParsedUrl(parsedUrl);

                // Reset state flags before making the verification call
                accountBlocked = false;
                forceUpdateFlag = false;
                appBlockedFlag = false;

                // Execute the version verification task in the background
                refreshTask = (VerifyTask) new VerifyTask().execute(endpoint);
            }

        } else {
            // A dialog is chosen only when no configuration pass is running. The order fixes the
            // priority when several flags are set: accountBlocked wins, then forceUpdateFlag, then
            // appBlockedFlag; with none set, nothing is shown.
            App.startedFlag = false;
            if (accountBlocked) {
                showOptionalUpdateDialog();
            } else if (forceUpdateFlag) {
                showUpdateDialog();

            } else if (appBlockedFlag) {
                showStoreUpdateDialog();
            }
        }
    }

    /**
     * Returns true only when the key store call succeeds with code 0. Any other outcome shows the
     * E_16 message and sets App.pendingRegistration.
     */
    private boolean fetchLicense() {
        boolean result = false;
        try {
            // App.maskChars is passed in as the mask and cleared after the call on every path, so
            // each call to fetchLicense must be preceded by setting it again.
            SdkResult pr = activeSession.generatePinCode("UNICORN-X",App.maskChars);
            // On success, the returned data becomes App.externalSdkConfig, and its split halves
            // are cached in App.certPinOneCache.
            if (pr.code == 0) {
                App.externalSdkConfig = pr.value;
                App.certPinOneCache = TextUtil.splitInHalves(App.externalSdkConfig);
                result = true;
            } else {
                // Both branches set the same flag, so code -1001 is handled exactly like any other
                // nonzero code.
                if (pr.code == -1001) {
                    App.pendingRegistration = true;
                } else {
                    App.pendingRegistration = true;
                }

                showMessageDialog(false, -99, getString(R.string.E_16),
                        -1, false, -99);

            }
        } catch (Throwable e) {
            // A throw from the key store, including a null result reaching pr.code, ends in the
            // same state as a nonzero code.
            App.pendingRegistration = true;
            showMessageDialog(false, -99, getString(R.string.E_16),
                    -1, false, -99);
        }
        // This runs after both the try and the catch, so the mask is dropped whether or not the
        // call succeeded.
        App.maskChars = null;
        return result;
    }


    // Message bytes, then three random digits and the same number plus an offset (mod 1000), closed by ']'
    private static byte[] buildTamperReport() {
        // The prefix is ASCII for the default locale; the alternative below is used when the
        // language is "vi".
        byte[] msgArray = {0x54, 0x61, 0x6D, 0x70, 0x65, 0x72, 0x69, 0x6E, 0x67, 0x20, 0x68,
                0x61, 0x73, 0x20, 0x62, 0x65, 0x65, 0x6E, 0x20, 0x64, 0x65, 0x74, 0x65, 0x63,
                0x74, 0x65, 0x64, 0x20, 0x62, 0x79, 0x20, 0x52, 0x75, 0x6E, 0x74, 0x69, 0x6D,
                0x65, 0x20, 0x41, 0x70, 0x70, 0x20, 0x53, 0x65, 0x6C, 0x66, 0x2D, 0x50, 0x72,
                0x6F, 0x74, 0x65, 0x63, 0x74, 0x69, 0x6F, 0x6E, 0x20, 0x5B};
        byte[] msgArrayVN = {0x48, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x20, 0x74, 0x68, (byte) 0xC3, (byte) 0xB4, (byte) 0xCC, (byte) 0x81, 0x6E, 0x67, 0x20, 0x62, 0x61, (byte) 0xCC, (byte) 0x89, 0x6F, 0x20, 0x76, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x20, 0x52, 0x41, 0x53, 0x50, 0x20,
                0x76, (byte) 0xC6, (byte) 0xB0, (byte) 0xCC, (byte) 0x80, 0x61, 0x20, 0x70, 0x68, 0x61, (byte) 0xCC, (byte) 0x81, 0x74, 0x20, 0x68, 0x69, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x6E, 0x20, 0x64, (byte) 0xC3, (byte) 0xA2, (byte) 0xCC, (byte) 0x81, 0x75, 0x20, 0x68, 0x69, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x75, 0x20, 0x67, 0x69, 0x61, (byte) 0xCC, (byte) 0x89, 0x20, 0x6D, 0x61, (byte) 0xCC, (byte) 0xA3, 0x6F, 0x2E, (byte) 0x20};
        if (Locale.getDefault().getLanguage().equals("vi")) {
            msgArray = msgArrayVN;
        }
        // This holds seven bytes: three random digits, three derived digits, then the closing byte
        // set here.
        byte[] idVal = new byte[7];
        idVal[6] = 0x5D;
        // Sized exactly for the prefix plus the seven code bytes, with no room for anything else.
        byte[] bMessage = new byte[msgArray.length + 7];

        byte[] errorMessage = null;

        int startVal = 0;
        int iVal = 0;
        int numToRotate = 2;
        try {
            // Walks i from 2 down to 0, so the first random digit is the hundreds place. For
            // example, draws 4, 7, 2 give startVal 472 and code bytes "472".
            for (int i = numToRotate; i >= 0; i--) {
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                // nextInt(9) returns 0 to 8, so each random digit is at most 8 and startVal is at
                // most 888.
                int r = sr.nextInt(9);
                int c = (int) ((int) r * Math.pow(10.0, (double) (i)));
                startVal += c;
                // Adding 0x30 turns the value 0 to 8 into its ASCII digit character.
                idVal[numToRotate - i] = (byte) (0x30 + r);
            }
            // iVal is 0 here, so the derived number equals the random one. For example, 472
            // produces "472472" before the closing byte.
            startVal += iVal;
            if (startVal >= 1000) {
                startVal -= 1000;
            }
            double basePower;
            double digit;
            int blockSize = numToRotate;
            // Splits startVal back into three ASCII digits, hundreds first, writing indexes 3, 4
            // and 5. Each pass keeps the remainder for the next smaller place.
            for (int i = blockSize; i >= 0; i--) {
                basePower = (double) startVal;
                digit = Math.pow(10, i);
                // Integer division by 10^i gives the current digit. For 473: 473/100 gives 4, then
                // 73/10 gives 7, then 3/1 gives 3.
                idVal[blockSize + 3 - i] = (byte) (0x30 + (int) (basePower / digit));
                startVal = (int) ((basePower % digit));
            }
            // The prefix goes first, then the seven code bytes straight after it.
            System.arraycopy(msgArray, 0, bMessage, 0, msgArray.length);
            System.arraycopy(idVal, 0, bMessage, msgArray.length, idVal.length);
            // The result is assigned only after both copies succeed. If getInstance or any step
            // throws, the method returns null, and callers receive null rather than a partial
            // message.
            errorMessage = bMessage;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorMessage;
    }

    /**
     * Same layout as buildTamperReport, but the derived number is the random one plus 1 mod 1000.
     * For example, 472 gives "472473" followed by the closing byte.
     */
    private static byte[] buildTamperReportIncremented() {
        byte[] msgArray = {0x54, 0x61, 0x6D, 0x70, 0x65, 0x72, 0x69, 0x6E, 0x67, 0x20, 0x68,
                0x61, 0x73, 0x20, 0x62, 0x65, 0x65, 0x6E, 0x20, 0x64, 0x65, 0x74, 0x65, 0x63,
                0x74, 0x65, 0x64, 0x20, 0x62, 0x79, 0x20, 0x52, 0x75, 0x6E, 0x74, 0x69, 0x6D,
                0x65, 0x20, 0x41, 0x70, 0x70, 0x20, 0x53, 0x65, 0x6C, 0x66, 0x2D, 0x50, 0x72,
                0x6F, 0x74, 0x65, 0x63, 0x74, 0x69, 0x6F, 0x6E, 0x20, 0x5B};
        byte[] msgArrayVN = {0x48, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x20, 0x74, 0x68, (byte) 0xC3, (byte) 0xB4, (byte) 0xCC, (byte) 0x81, 0x6E, 0x67, 0x20, 0x62, 0x61, (byte) 0xCC, (byte) 0x89, 0x6F, 0x20, 0x76, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x20, 0x52, 0x41, 0x53, 0x50, 0x20,
                0x76, (byte) 0xC6, (byte) 0xB0, (byte) 0xCC, (byte) 0x80, 0x61, 0x20, 0x70, 0x68, 0x61, (byte) 0xCC, (byte) 0x81, 0x74, 0x20, 0x68, 0x69, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x6E, 0x20, 0x64, (byte) 0xC3, (byte) 0xA2, (byte) 0xCC, (byte) 0x81, 0x75, 0x20, 0x68, 0x69, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x75, 0x20, 0x67, 0x69, 0x61, (byte) 0xCC, (byte) 0x89, 0x20, 0x6D, 0x61, (byte) 0xCC, (byte) 0xA3, 0x6F, 0x20, 0x5B};
        if (Locale.getDefault().getLanguage().equals("vi")) {
            msgArray = msgArrayVN;
        }
        byte[] idVal = new byte[7];
        idVal[6] = 0x5D;
        byte[] bMessage = new byte[msgArray.length + 7];
        int startVal = 0;

        byte[] errorMessage = null;
        int numToRotate = 2;
        try {
            for (int i = numToRotate; i >= 0; i--) {
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                int r = sr.nextInt(9);
                int c = (int) (r * Math.pow(10.0, i));
                startVal += c;
                idVal[numToRotate - i] = (byte) (0x30 + r);
            }

            // The offset of 1 is what separates this report from the other builders. The wrap
            // keeps the value within three digits.
            startVal += 1;
            if (startVal >= 1000) {
                startVal -= 1000;
            }
            double basePower;
            double digit;
            int blockSize = numToRotate;
            for (int i = blockSize; i >= 0; i--) {
                basePower = startVal;
                digit = Math.pow(10, i);
                idVal[blockSize + 3 - i] = (byte) (0x30 + (int) (basePower / digit));
                startVal = (int) ((basePower % digit));
            }
            System.arraycopy(msgArray, 0, bMessage, 0, msgArray.length);
            System.arraycopy(idVal, 0, bMessage, msgArray.length, idVal.length);
            errorMessage = bMessage;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorMessage;
    }

    /**
     * Same layout again, with the derived number equal to the random one plus 2 mod 1000.
     */
    private static byte[] buildTamperReportShifted() {

        byte[] msgArray = {0x54, 0x61, 0x6D, 0x70, 0x65, 0x72, 0x69, 0x6E, 0x67, 0x20, 0x68, 0x61, 0x73, 0x20, 0x62,
                0x65, 0x65, 0x6E, 0x20, 0x64, 0x65, 0x74, 0x65, 0x63, 0x74, 0x65, 0x64, 0x20, 0x62, 0x79, 0x20, 0x52,
                0x75, 0x6E, 0x74, 0x69, 0x6D, 0x65, 0x20, 0x41, 0x70, 0x70, 0x20, 0x53, 0x65, 0x6C, 0x66, 0x2D, 0x50,
                0x72, 0x6F, 0x74, 0x65, 0x63, 0x74, 0x69, 0x6F, 0x6E, 0x20, 0x5B};
        byte[] msgArrayVN = {0x48, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x20, 0x74, 0x68, (byte) 0xC3, (byte) 0xB4, (byte) 0xCC, (byte) 0x81, 0x6E, 0x67, 0x20, 0x62, 0x61, (byte) 0xCC, (byte) 0x89, 0x6F, 0x20, 0x76, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x20, 0x52, 0x41, 0x53, 0x50, 0x20,
                0x76, (byte) 0xC6, (byte) 0xB0, (byte) 0xCC, (byte) 0x80, 0x61, 0x20, 0x70, 0x68, 0x61, (byte) 0xCC, (byte) 0x81, 0x74, 0x20, 0x68, 0x69, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x6E, 0x20, 0x64, (byte) 0xC3, (byte) 0xA2, (byte) 0xCC, (byte) 0x81, 0x75, 0x20, 0x68, 0x69, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x75, 0x20, 0x67, 0x69, 0x61, (byte) 0xCC, (byte) 0x89, 0x20, 0x6D, 0x61, (byte) 0xCC, (byte) 0xA3, 0x6F, 0x20, 0x5B};
        if (Locale.getDefault().getLanguage().equals("vi")) {
            msgArray = msgArrayVN;
        }
        byte[] idVal = new byte[7];
        idVal[6] = 0x5D;
        byte[] bMessage = new byte[msgArray.length + 7];
        int startVal = 0;

        byte[] errorMessage = null;
        int numToRotate = 2;
        try {
            for (int i = numToRotate; i >= 0; i--) {
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                int r = sr.nextInt(9);
                int c = (int) (r * Math.pow(10.0, i));
                startVal += c;
                idVal[numToRotate - i] = (byte) (0x30 + r);
            }
            // For example, 888 plus 2 gives 890, so the code reads "888890".
            startVal += 2;
            if (startVal >= 1000) {
                startVal -= 1000;
            }
            double basePower;
            double digit;
            int blockSize = numToRotate;
            for (int i = blockSize; i >= 0; i--) {
                basePower = startVal;
                digit = Math.pow(10, i);
                idVal[blockSize + 3 - i] = (byte) (0x30 + (int) (basePower / digit));
                startVal = (int) ((basePower % digit));
            }
            System.arraycopy(msgArray, 0, bMessage, 0, msgArray.length);
            System.arraycopy(idVal, 0, bMessage, msgArray.length, idVal.length);
            errorMessage = bMessage;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorMessage;
    }


    /**
     * Same layout, with an offset of 3 added before the three derived digits are written.
     */
    private static byte[] buildTamperReportOffset3() {

        byte[] msgArray = {0x54, 0x61, 0x6D, 0x70, 0x65, 0x72, 0x69, 0x6E, 0x67, 0x20, 0x68,
                0x61, 0x73, 0x20, 0x62, 0x65, 0x65, 0x6E, 0x20, 0x64, 0x65, 0x74, 0x65, 0x63,
                0x74, 0x65, 0x64, 0x20, 0x62, 0x79, 0x20, 0x52, 0x75, 0x6E, 0x74, 0x69, 0x6D,
                0x65, 0x20, 0x41, 0x70, 0x70, 0x20, 0x53, 0x65, 0x6C, 0x66, 0x2D, 0x50, 0x72,
                0x6F, 0x74, 0x65, 0x63, 0x74, 0x69, 0x6F, 0x6E, 0x20, 0x5B};
        byte[] msgArrayVN = {0x48, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x20, 0x74, 0x68, (byte) 0xC3, (byte) 0xB4, (byte) 0xCC, (byte) 0x81, 0x6E, 0x67, 0x20, 0x62, 0x61, (byte) 0xCC, (byte) 0x89, 0x6F, 0x20, 0x76, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x20, 0x52, 0x41, 0x53, 0x50, 0x20,
                0x76, (byte) 0xC6, (byte) 0xB0, (byte) 0xCC, (byte) 0x80, 0x61, 0x20, 0x70, 0x68, 0x61, (byte) 0xCC, (byte) 0x81, 0x74, 0x20, 0x68, 0x69, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x6E, 0x20, 0x64, (byte) 0xC3, (byte) 0xA2, (byte) 0xCC, (byte) 0x81, 0x75, 0x20, 0x68, 0x69, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x75, 0x20, 0x67, 0x69, 0x61, (byte) 0xCC, (byte) 0x89, 0x20, 0x6D, 0x61, (byte) 0xCC, (byte) 0xA3, 0x6F, 0x20, 0x5B};
        if (Locale.getDefault().getLanguage().equals("vi")) {
            msgArray = msgArrayVN;
        }
        byte[] idVal = new byte[7];
        idVal[6] = 0x5D;
        byte[] bMessage = new byte[msgArray.length + 7];
        int startVal = 0;

        byte[] errorMessage = null;
        int numToRotate = 2;
        try {
            for (int i = numToRotate; i >= 0; i--) {
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                int r = sr.nextInt(9);
                int c = (int) (r * Math.pow(10.0, i));
                startVal += c;
                idVal[numToRotate - i] = (byte) (0x30 + r);
            }

            // For example, random 105 gives 108, so the code bytes read "105108".
            startVal += 3;
            if (startVal >= 1000) {
                startVal -= 1000;
            }
            double basePower;
            double digit;
            int blockSize = numToRotate;
            for (int i = blockSize; i >= 0; i--) {
                basePower = startVal;
                digit = Math.pow(10, i);
                idVal[blockSize + 3 - i] = (byte) (0x30 + (int) (basePower / digit));
                startVal = (int) ((basePower % digit));
            }
            System.arraycopy(msgArray, 0, bMessage, 0, msgArray.length);
            System.arraycopy(idVal, 0, bMessage, msgArray.length, idVal.length);
            errorMessage = bMessage;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorMessage;
    }


    /**
     * Same layout with an offset of 5. When App.sessionKey is non-empty, the bracketed key is
     * appended after the closing byte.
     */
    private static byte[] buildTamperReportWithExtra() {
        byte[] msgArray = {0x54, 0x61, 0x6D, 0x70, 0x65, 0x72, 0x69, 0x6E, 0x67, 0x20, 0x68, 0x61, 0x73,
                0x20, 0x62, 0x65, 0x65, 0x6E, 0x20, 0x64, 0x65, 0x74, 0x65, 0x63, 0x74, 0x65, 0x64,
                0x20, 0x62, 0x79, 0x20, 0x52, 0x75, 0x6E, 0x74, 0x69, 0x6D, 0x65, 0x20, 0x41, 0x70, 0x70,
                0x20, 0x53, 0x65, 0x6C, 0x66, 0x2D, 0x50, 0x72, 0x6F, 0x74, 0x65, 0x63, 0x74, 0x69,
                0x6F, 0x6E, 0x20, 0x5B};
        byte[] msgArrayVN = {0x48, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x20, 0x74, 0x68, (byte) 0xC3, (byte) 0xB4, (byte) 0xCC, (byte) 0x81, 0x6E, 0x67, 0x20, 0x62, 0x61, (byte) 0xCC, (byte) 0x89, 0x6F, 0x20, 0x76, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x20, 0x52, 0x41, 0x53, 0x50, 0x20,
                0x76, (byte) 0xC6, (byte) 0xB0, (byte) 0xCC, (byte) 0x80, 0x61, 0x20, 0x70, 0x68, 0x61, (byte) 0xCC, (byte) 0x81, 0x74, 0x20, 0x68, 0x69, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x6E, 0x20, 0x64, (byte) 0xC3, (byte) 0xA2, (byte) 0xCC, (byte) 0x81, 0x75, 0x20, 0x68, 0x69, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x75, 0x20, 0x67, 0x69, 0x61, (byte) 0xCC, (byte) 0x89, 0x20, 0x6D, 0x61, (byte) 0xCC, (byte) 0xA3, 0x6F, 0x20, 0x5B};
        if (Locale.getDefault().getLanguage().equals("vi")) {
            msgArray = msgArrayVN;
        }
        // These two bytes are the opening part of the session-key suffix.
        byte[] midStr = {0X2D, 0X5B};
        byte[] idVal = new byte[7];
        idVal[6] = 0x5D;
        // This default size holds no suffix. It is replaced by a larger array only when a session
        // key is present.
        byte[] bMessage = new byte[msgArray.length + 7];
        byte[] sessionKey = null;

        byte[] errorMessage = null;
        // Appends "-[<session key>]" after the code when a session key is set
        if (App.sessionKey != null && App.sessionKey.length() > 0) {
            // The suffix is turned into bytes with the platform default charset, so its byte
            // length can exceed the key's character count; the enlarged array is sized from the
            // byte array for that reason.
            StringBuilder sb = new StringBuilder();
            sb.append(new String(midStr));
            sb.append(App.sessionKey);
            sb.append("]");
            sessionKey = sb.toString().getBytes();
            // The extra space starts at msgArray.length + 7, exactly where the suffix copy below
            // writes.
            bMessage = new byte[msgArray.length + 7 + sessionKey.length];
        }
        int startVal = 0;
        int numToRotate = 2;
        try {
            for (int i = numToRotate; i >= 0; i--) {
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                int r = sr.nextInt(9);
                int c = (int) (r * Math.pow(10.0, i));
                startVal += c;
                idVal[numToRotate - i] = (byte) (0x30 + r);
            }

            // For example, random 472 gives 477, so the code bytes read "472477" before the
            // suffix.
            startVal += 5;
            if (startVal >= 1000) {
                startVal -= 1000;
            }
            double basePower;
            double digit;
            int blockSize = numToRotate;
            for (int i = blockSize; i >= 0; i--) {
                basePower = (double) startVal;
                digit = Math.pow(10, i);
                idVal[blockSize + 3 - i] = (byte) (0x30 + (int) (basePower / digit));
                startVal = (int) ((basePower % digit));
            }
            System.arraycopy(msgArray, 0, bMessage, 0, msgArray.length);
            System.arraycopy(idVal, 0, bMessage, msgArray.length, idVal.length);
            // Without a session key, the message ends at the closing code byte, exactly as in the
            // other builders.
            if (sessionKey != null) {
                System.arraycopy(sessionKey, 0, bMessage, msgArray.length + 7, sessionKey.length);
            }
            errorMessage = bMessage;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorMessage;
    }

    /**
     * Same layout as the other builders, with an offset of 7 applied to the random three-digit
     * number.
     */
    private static byte[] buildTamperReportOffset7() {

        byte[] msgArray = {0x54, 0x61, 0x6D, 0x70, 0x65, 0x72, 0x69, 0x6E, 0x67, 0x20, 0x68, 0x61, 0x73, 0x20, 0x62,
                0x65, 0x65, 0x6E, 0x20, 0x64, 0x65, 0x74, 0x65, 0x63, 0x74, 0x65, 0x64, 0x20, 0x62, 0x79, 0x20, 0x52,
                0x75, 0x6E, 0x74, 0x69, 0x6D, 0x65, 0x20, 0x41, 0x70, 0x70, 0x20, 0x53, 0x65, 0x6C, 0x66, 0x2D, 0x50,
                0x72, 0x6F, 0x74, 0x65, 0x63, 0x74, 0x69, 0x6F, 0x6E, 0x20, 0x5B};
        byte[] msgArrayVN = {0x48, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x20, 0x74, 0x68, (byte) 0xC3, (byte) 0xB4, (byte) 0xCC, (byte) 0x81, 0x6E, 0x67, 0x20, 0x62, 0x61, (byte) 0xCC, (byte) 0x89, 0x6F, 0x20, 0x76, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x20, 0x52, 0x41, 0x53, 0x50, 0x20,
                0x76, (byte) 0xC6, (byte) 0xB0, (byte) 0xCC, (byte) 0x80, 0x61, 0x20, 0x70, 0x68, 0x61, (byte) 0xCC, (byte) 0x81, 0x74, 0x20, 0x68, 0x69, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x6E, 0x20, 0x64, (byte) 0xC3, (byte) 0xA2, (byte) 0xCC, (byte) 0x81, 0x75, 0x20, 0x68, 0x69, (byte) 0xC3, (byte) 0xAA, (byte) 0xCC, (byte) 0xA3, 0x75, 0x20, 0x67, 0x69, 0x61, (byte) 0xCC, (byte) 0x89, 0x20, 0x6D, 0x61, (byte) 0xCC, (byte) 0xA3, 0x6F, 0x20, 0x5B};
        if (Locale.getDefault().getLanguage().equals("vi")) {
            msgArray = msgArrayVN;
        }
        byte[] idVal = new byte[7];
        idVal[6] = 0x5D;
        byte[] bMessage = new byte[msgArray.length + 7];
        int startVal = 0;

        byte[] errorMessage = null;
        int numToRotate = 2;
        try {
            for (int i = numToRotate; i >= 0; i--) {
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                int r = sr.nextInt(9);
                int c = (int) (r * Math.pow(10.0, i));
                startVal += c;
                idVal[numToRotate - i] = (byte) (0x30 + r);
            }
            // The largest possible value is 888 plus 7, which is 895. For example, 300 gives
            // "300307".
            startVal += 7;
            if (startVal >= 1000) {
                startVal -= 1000;
            }
            double basePower;
            double digit;
            int blockSize = numToRotate;
            for (int i = blockSize; i >= 0; i--) {
                basePower = startVal;
                digit = Math.pow(10, i);
                idVal[blockSize + 3 - i] = (byte) (0x30 + (int) (basePower / digit));
                startVal = (int) ((basePower % digit));
            }
            System.arraycopy(msgArray, 0, bMessage, 0, msgArray.length);
            System.arraycopy(idVal, 0, bMessage, msgArray.length, idVal.length);
            errorMessage = bMessage;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorMessage;
    }


    /*
     * Runs the signing screen's setup and transaction checks. fetchConfigs groups profile names by the
     * server address each profile reports and starts one CacheTask per group. startSignFlow and
     * checkSession find which SecureKeyStore, the active one or another profile's, accepts the pending
     * transaction or transfer token, and then either continue, offer a profile switch or show an error
     * dialog. Most shared state lives in static App fields (appConfigHolder, pendingRegistration,
     * errorCode, the stored transaction values), which these methods read and write. activeSession
     * must be set before either check runs.
     */

    /**
     * Builds the localised tamper-detection message, ending in three random digits,
     * three digits of that value plus nine (mod 1000) and a closing bracket.
     */
    private static byte[] createErrorMessageBytes() {
        // Byte text used unless the default locale's language is "vi".
        byte[] textValue = new byte[]{(byte) 84, (byte) 97, (byte) 109, (byte) 112, (byte) 101,
                (byte) 114, (byte) 105, (byte) 110, (byte) 103, (byte) 32, (byte) 104, (byte) 97,
                (byte) 115, (byte) 32, (byte) 98, (byte) 101, (byte) 101, (byte) 110, (byte) 32,
                (byte) 100, (byte) 101, (byte) 116, (byte) 101, (byte) 99, (byte) 116, (byte) 101,
                (byte) 100, (byte) 32, (byte) 98, (byte) 121, (byte) 32, (byte) 82, (byte) 117,
                (byte) 110, (byte) 116, (byte) 105, (byte) 109, (byte) 101, (byte) 32, (byte) 65,
                (byte) 112, (byte) 112, (byte) 32, (byte) 83, (byte) 101, (byte) 108, (byte) 102,
                (byte) 45, (byte) 80, (byte) 114, (byte) 111, (byte) 116, (byte) 101, (byte) 99,
                (byte) 116, (byte) 105, (byte) 111, (byte) 110, (byte) 32, (byte) 91};
        // Multi-byte text chosen when the default locale's language is "vi".
        byte[] textValueVi = new byte[]{(byte) 72, (byte) 195, (byte) 170, (byte) 204, (byte) 163,
                (byte) 32, (byte) 116, (byte) 104, (byte) 195, (byte) 180, (byte) 204, (byte) 129,
                (byte) 110, (byte) 103, (byte) 32, (byte) 98, (byte) 97, (byte) 204, (byte) 137,
                (byte) 111, (byte) 32, (byte) 118, (byte) 195, (byte) 170, (byte) 204, (byte) 163,
                (byte) 32, (byte) 82, (byte) 65, (byte) 83, (byte) 80, (byte) 32, (byte) 118,
                (byte) 198, (byte) 176, (byte) 204, (byte) 128, (byte) 97, (byte) 32, (byte) 112,
                (byte) 104, (byte) 97, (byte) 204, (byte) 129, (byte) 116, (byte) 32, (byte) 104,
                (byte) 105, (byte) 195, (byte) 170, (byte) 204, (byte) 163, (byte) 110, (byte) 32,
                (byte) 100, (byte) 195, (byte) 162, (byte) 204, (byte) 129, (byte) 117, (byte) 32,
                (byte) 104, (byte) 105, (byte) 195, (byte) 170, (byte) 204, (byte) 163, (byte) 117,
                (byte) 32, (byte) 103, (byte) 105, (byte) 97, (byte) 204, (byte) 137, (byte) 32,
                (byte) 109, (byte) 97, (byte) 204, (byte) 163, (byte) 111, (byte) 32, (byte) 91};

        byte[] textToUse = Locale.getDefault().getLanguage().equals("vi") ? textValueVi : textValue;
        // Seven-slot tail: slots 0 to 2 take the random digits, slots 3 to 5 take the derived
        // digits, and slot 6 keeps its fixed final byte.
        byte[] errorCodeBytes = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 93};

        try {
            // getInstance can throw if the algorithm is absent. The catch below then returns null,
            // so callers must handle a null array.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            int errorGroup = 0;
            // Builds a three-digit number from the most significant digit down. nextInt(9) yields
            // 0 to 8, so errorGroup lies in 0..888. Adding 48 turns each digit into its ASCII
            // character, e.g. draws 3, 0, 7 give errorGroup 307 and bytes '3','0','7'.
            for (int j = 2; j >= 0; j--) {
                int nextInt = random.nextInt(9);
                errorGroup = (int) (errorGroup + (nextInt * Math.pow(10.0d, j)));
                errorCodeBytes[2 - j] = (byte) (nextInt + 48);
            }
            // Offsets by 9 with wraparound at 1000, e.g. 307 becomes 316.
            int errorCode = errorGroup + 9;
            if (errorCode >= 1000) {
                errorCode -= 1000;
            }
            for (int j2 = 2; j2 >= 0; j2--) {
                // Dividing by 10^j and truncating gives the leading digit, and the modulo keeps
                // the rest. For 316: 3.16+48 truncates to '3', leaving 16; 1.6+48 gives '1',
                // leaving 6; then '6'.
                errorCodeBytes[5 - j2] = (byte) ((int) ((((double) errorCode) / Math.pow(10.0d, j2)) + 48.0d));
                errorCode = (int) (errorCode % Math.pow(10.0d, j2));
            }
            // The result is the chosen text followed by all seven tail bytes.
            byte[] combinedBytes = new byte[textToUse.length + errorCodeBytes.length];
            System.arraycopy(textToUse, 0, combinedBytes, 0, textToUse.length);
            System.arraycopy(errorCodeBytes, 0, combinedBytes, textToUse.length, errorCodeBytes.length);
            return combinedBytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches service/mobile profile configurations from the server.
     */
    private void fetchConfigs(String fetchType, String[] profileNames) {
        // Without a connection, nothing is scheduled and the call returns silently.
        if (!NetworkUtils.isNetworkConnected(this)) return;
        // The current profile's task (or the single general one) takes this endpoint; each further
        // address group gets one of its own, as a task reads its URL only when it runs.
        ServerEndpoint endpoint = new ServerEndpoint();
        endpoint.setUrl("/rse/fetchConfig");
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("configType", fetchType);
        // The config type travels as a header here. The general branch below also puts it in the
        // query string.
        endpoint.setHeaders(queryParams);

        // A null or empty name array schedules nothing, in every branch.
        if (profileNames != null && profileNames.length > 0) {
            // A malformed URL ends all further scheduling in this call. Tasks already started keep
            // running, and the exception is swallowed. Other exceptions, such as from
            // unlockProfile, propagate to the caller.
            try {
                if (fetchType.equals("MOBILE")) {
                    for (String name : profileNames) {
                        // Each profile's getExtra() value is the server address its config is
                        // fetched from.
                        String resolvedUrl = App.sdkHandle.unlockProfile(name, null).getExtra();
                        // Get-or-create grouping: profiles A and B reporting the same address end
                        // up as one entry {A, B} and share one task.
                        Set<String> profileGroup = accountsByProfile.get(resolvedUrl);
                        if (profileGroup == null) {
                            profileGroup = new HashSet<>();
                        }
                        profileGroup.add(name);
                        accountsByProfile.put(resolvedUrl, profileGroup);
                    }

                    // Copies the keys so the current profile's address can be removed without
                    // changing the map itself.
                    Set<String> remainingUrls = new HashSet<>(accountsByProfile.keySet());
                    // The current profile's group is fetched first, but only when it has a
                    // non-empty name and an address. Removing that address from remainingUrls
                    // stops a second fetch for it.
                    if (App.appConfigHolder != null && App.appConfigHolder.getName() != null &&
                            App.appConfigHolder.getName().length() > 0 && App.appConfigHolder.getExtra() != null) {
                        remainingUrls.remove(App.appConfigHolder.getExtra());
                        endpoint.setParsedUrl(new URL(App.appConfigHolder.getExtra()));
                        Set<String> matchedProfiles = accountsByProfile.get(App.appConfigHolder.getExtra());
                        if (matchedProfiles != null && matchedProfiles.size() > 0) {
                            String[] profileArr = new String[matchedProfiles.size()];
                            matchedProfiles.toArray(profileArr);
                            // Each task receives the names of its group and runs against the
                            // endpoint with this group's URL.
                            CacheTask task = new CacheTask(profileArr);
                            task.execute(endpoint);
                            activeTasks.add(task);
                        }
                    }

                    // Every other address group gets its own task.
                    if (remainingUrls.size() > 0) {
                        for (String url : remainingUrls) {
                            endpoint = new ServerEndpoint();
                            endpoint.setUrl("/rse/fetchConfig");
                            endpoint.setHeaders(queryParams);
                            endpoint.setParsedUrl(new URL(url));
                            Set<String> matchedProfiles = accountsByProfile.get(url);
                            if (matchedProfiles != null && matchedProfiles.size() > 0) {
                                String[] profileArr = new String[matchedProfiles.size()];
                                matchedProfiles.toArray(profileArr);
                                CacheTask task = new CacheTask(profileArr);
                                task.execute(endpoint);
                                activeTasks.add(task);
                            }
                        }
                    }
                } else if (fetchType.equals("SDK")) {
                    for (String name : profileNames) {
                        // SDK configs are grouped by getHint(), which is also parsed as a URL, in
                        // the same order as the MOBILE branch.
                        String resolvedKey = App.sdkHandle.unlockProfile(name, null).getHint();
                        Set<String> profileGroup = accountsByService.get(resolvedKey);
                        if (profileGroup == null) {
                            profileGroup = new HashSet<>();
                        }
                        profileGroup.add(name);
                        accountsByService.put(resolvedKey, profileGroup);
                    }

                    Set<String> remainingKeys = new HashSet<>(accountsByService.keySet());
                    if (App.appConfigHolder != null && App.appConfigHolder.getName() != null &&
                            App.appConfigHolder.getName().length() > 0 && App.appConfigHolder.getHint() != null) {
                        remainingKeys.remove(App.appConfigHolder.getHint());
                        endpoint.setParsedUrl(new URL(App.appConfigHolder.getHint()));
                        Set<String> matchedProfiles = accountsByService.get(App.appConfigHolder.getHint());
                        if (matchedProfiles != null && matchedProfiles.size() > 0) {
                            String[] profileArr = new String[matchedProfiles.size()];
                            matchedProfiles.toArray(profileArr);
                            CacheTask task = new CacheTask(profileArr);
                            task.execute(endpoint);
                            activeTasks.add(task);
                        }
                    }

                    if (remainingKeys.size() > 0) {
                        for (String key : remainingKeys) {
                            endpoint = new ServerEndpoint();
                            endpoint.setUrl("/rse/fetchConfig");
                            endpoint.setHeaders(queryParams);
                            endpoint.setParsedUrl(new URL(key));
                            Set<String> matchedProfiles = accountsByService.get(key);
                            if (matchedProfiles != null && matchedProfiles.size() > 0) {
                                String[] profileArr = new String[matchedProfiles.size()];
                                matchedProfiles.toArray(profileArr);
                                CacheTask task = new CacheTask(profileArr);
                                task.execute(endpoint);
                                activeTasks.add(task);
                            }
                        }
                    }
                } else if (AppConfig.serverUrl != null && AppConfig.serverUrl.length() != 0) {
                    String baseUrl = ServerEndpoint.resolveBaseUrl(this);
                    String fetchUrl = baseUrl + "/rse/fetchConfig";
                    if (fetchUrl != null && fetchUrl.length() != 0) {
                        // E.g. type "X" gives baseUrl + "/rse/fetchConfig?configType=X".
                        endpoint.setParsedUrl(new URL(fetchUrl + "?configType=" + fetchType));
                        CacheTask task = new CacheTask(profileNames);
                        task.execute(endpoint);
                        activeTasks.add(task);
                    }
                }
            } catch (MalformedURLException e) {
            }
        }
    }

    /**
     * Resolves the pending transaction into a launch intent, switching to another
     * profile when that profile owns the transaction.
     */
    private void startSignFlow(boolean isEmbeddedMode) {
        // Any Throwable in this flow sets pendingRegistration and shows error E_11.
        try {
            // Reloads the stored transaction and instruction before building the intent.
            App.trxnData = App.getTrxnData(this);
            App.trxnInstruction = App.getInstruction(this);
            // The store's transaction is cleared before building. A null intent means this store
            // does not accept the transaction.
            activeSession.clearTransaction();
            Intent launchIntent = activeSession.parseDecryptedMessage(App.regIdCache, App.trxnData, App.getTrxnOtp(this));
            if (launchIntent == null) {
                // Tries every profile's store in turn. The first that produces an intent wins.
                String[] profiles = App.sdkHandle.getProfileNames();
                if (profiles != null && profiles.length > 0) {
                    for (String name : profiles) {
                        SecureKeyStore externalStore = App.getExternalSdkConfig(this, name);
                        externalStore.clearTransaction();
                        launchIntent = externalStore.parseDecryptedMessage(App.regIdCache, App.trxnData, App.getTrxnOtp(this));
                        if (launchIntent != null) {
                            // If the accepting profile is already the current one, the loop breaks
                            // and processing continues with its intent. Otherwise the user is
                            // offered a switch and this flow stops.
                            if (App.appConfigHolder != null && App.appConfigHolder.getName() != null &&
                                    App.appConfigHolder.getName().equals(name)) {
                                break;
                            }
                            showSwitchDialog(launchIntent, name, externalStore, false, isEmbeddedMode);
                            return;
                        }
                    }
                }
            }
            // No store accepted the transaction, so the pending state is cleared and E_41 is
            // shown.
            if (launchIntent == null) {
                App.pendingRegistration = true;
                App.clearTransactionState(getApplicationContext());
                showMessageDialog(false, -99, getString(R.string.E_41), -1, false, -99);
                return;
            }
            // A missing instruction reads as -1 and falls to the final else branch, error E_21.
            int instruction = launchIntent.getIntExtra("instruction", -1);
            String data = launchIntent.getStringExtra("data");
            String otp = launchIntent.getStringExtra("otp");
            String userSignIn = launchIntent.getStringExtra("userSignIn");
            // Read, but the value is not used.
            launchIntent.getStringExtra("location");

            // A biometric sign-in needs both an available authenticator and the stored flag "Y".
            // Otherwise offline mode is set and the unavailable message is shown.
            if (userSignIn != null && !userSignIn.isEmpty() && userSignIn.equals("BIOMETRIC")) {
                if (!BiometricAuthenticator.isAvailable(App.appContext) ||
                        !prefs.getString("fingerprint flag", "N").equals("Y")) {
                    App.offlineMode = true;
                    showMessageDialog(true, R.string.bio_auth_unavailable, null, -1, false, -99);
                    return;
                }
            }

            // Persists the intent's values so later steps read them from App storage.
            App.setBioAuth(this, userSignIn);
            App.setInstruction(this, instruction);
            App.setTrxnData(this, data);
            App.setTrxnOtp(this, otp);

            // Falls back to PinVault's profile name when the current holder has no name.
            String profileName = (App.appConfigHolder == null || App.appConfigHolder.getName() == null ||
                    App.appConfigHolder.getName().length() == 0) ?
                    PinVault.getProfileName() : App.appConfigHolder.getName();
            App.setTrxnProfile(this, profileName);

            // Accepted groups are 82/86, 182/186/188 and 382/386. Each finishes with result 316
            // after clearing state (standalone) or RESULT_OK (embedded), unless attemptCount is 14
            // or 16, in which case the activity stays open.
            if (instruction == 82 || instruction == 86) {
                if (App.attemptCount != 14 && App.attemptCount != 16) {
                    if (!isEmbeddedMode) {
                        clearAppState();
                        setResult(316);
                    } else {
                        setResult(Activity.RESULT_OK);
                    }
                    finish();
                }
            } else if (instruction == 98) {
                App.pendingRegistration = true;
                App.clearTransactionState(getApplicationContext());
                String errorMessage = getString(R.string.E_36);
                showMessageDialog(false, -99, errorMessage, -1, false, -99);
            } else if (instruction == 182 || instruction == 186 || instruction == 188) {
                if (App.attemptCount != 14 && App.attemptCount != 16) {
                    if (!isEmbeddedMode) {
                        clearAppState();
                        setResult(316);
                    } else {
                        setResult(Activity.RESULT_OK);
                    }
                    finish();
                }
            } else if (instruction == 196) {
                App.pendingRegistration = true;
                App.clearTransactionState(getApplicationContext());
                String errorMessage = getString(R.string.E_36);
                showMessageDialog(false, -99, errorMessage, -1, false, -99);
            } else if (instruction == 382 || instruction == 386) {
                if (App.attemptCount != 14 && App.attemptCount != 16) {
                    if (!isEmbeddedMode) {
                        clearAppState();
                        setResult(316);
                    } else {
                        setResult(Activity.RESULT_OK);
                    }
                    finish();
                }
            } else {
                App.pendingRegistration = true;
                String fallbackError = getString(R.string.E_21);
                showMessageDialog(false, -99, fallbackError, -1, false, -99);
            }

            // The sign-in screen (14) stays open: the controls the push dialog held come back.
            if (App.attemptCount == 14) {
                setControlsEnabled(true);
            }
            // Runs after any branch above, including the error branches. It restarts fingerprint
            // handling, then completes login when biometric sign-in applies, the choice is not PIN
            // and logging is enabled.
            if (App.attemptCount == 16) {
                restartFingerprint(true);
                if (App.getDefaultSignInMethod(this).equals("BIOMETRIC") ||
                        App.getBioAuth(this).equals("BIOMETRIC")) {
                    if (!App.getBioAuth(this).equals("PIN") && AppConfig.logEnabled) {
                        finishLogin();
                    }
                }
            }
        } catch (Throwable t) {
            App.pendingRegistration = true;
            showMessageDialog(false, -99, getString(R.string.E_11), -1, false, -99);
        }
    }

    /**
     * Shows the continue/cancel confirmation dialog for the pending profile.
     */
    private void showConfirmDialog() {
        // Cleared before the dialog appears. Neither button handler here sets it again.
        App.ready = false;
        // Built on this activity, whose window shows it.
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
        confirmBuilder.setMessage(R.string.ALT_2);
        confirmBuilder.setCancelable(false);
        confirmBuilder.setTitle(R.string.alert_dialog_title_info);
        confirmBuilder.setMessage(R.string.MS_C4);
        confirmBuilder.setPositiveButton(R.string.btn_title_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // On continue, the waiting credentials become current. The result is 320 when
                // secretChars holds exactly 8 chars with no NUL, and 321 otherwise. With none
                // waiting, an empty KeyRecord is installed and the result is 312.
                if (pendingCredentials != null) {
                    App.appConfigHolder = pendingCredentials;
                    pendingCredentials = null;
                    App.registrationDone = true;
                    if (App.secretChars != null && App.secretChars.length == 8 &&
                            !new String(App.secretChars).contains("\0")) {
                        setResult(320);
                    } else {
                        setResult(321);
                    }
                } else {
                    App.appConfigHolder = new KeyRecord();
                    setResult(312);
                }
                // finish() runs before the dialog is dismissed.
                finish();
                dialog.dismiss();
            }
        });
        confirmBuilder.setNegativeButton(R.string.btn_title_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel drops the cached OTP spec, the connection flag and the waiting
                // credentials.
                App.waitingTransportMessage = null;
                App.connected = false;
                pendingCredentials = null;
                dialog.dismiss();
                // The result dialog appears after a version timeout, when the single mode entry's
                // first flag is false, or when more than one mode is stacked. The timeout flag is
                // reset after it is shown.
                if (App.versionTimeout || (App.modeStack.size() == 1 && !App.modeStack.firstElement().first)
                        || App.modeStack.size() > 1) {
                    showResultDialog(R.string.ALT_2);
                    App.versionTimeout = false;
                }
            }
        });
        // Kept in the field so other code can reach the open dialog.
        alertDialog = confirmBuilder.create();
        alertDialog.show();
    }

    /**
     * Checks active session for valid transaction.
     */
    private boolean checkSession() {
        ProcResult transferResult;
        try {
            // Cleared on every check, before the token is parsed.
            App.pinSet = false;
            // An error code of 0 means the active store accepted the transfer token.
            transferResult = activeSession.parseEncryptedInstruction(App.transferToken);
            if (transferResult == null || transferResult.getErrorCode() != 0) {
                // Otherwise each profile's store tries the same token. A match on the current
                // profile breaks out and continues below. A match elsewhere offers a switch,
                // carrying the parsed instruction, data and otp in the intent, and returns true.
                String[] profiles = App.sdkHandle.getProfileNames();
                if (profiles != null && profiles.length > 0) {
                    for (String name : profiles) {
                        SecureKeyStore externalStore = App.getExternalSdkConfig(App.appContext, name);
                        transferResult = externalStore.parseEncryptedInstruction(App.transferToken);
                        if (transferResult != null && transferResult.getErrorCode() == 0) {
                            if (App.appConfigHolder != null && App.appConfigHolder.getName() != null &&
                                    App.appConfigHolder.getName().equals(name)) {
                                break;
                            }
                            Intent switchIntent = new Intent();
                            switchIntent.putExtra("instruction", transferResult.getInstruction());
                            switchIntent.putExtra("data", transferResult.getData());
                            switchIntent.putExtra("otp", transferResult.getOtp());
                            showSwitchDialog(switchIntent, name, externalStore, true, false);
                            return true;
                        }
                    }
                }
            }

            int errorCode;
            String errorText;
            String profileDisplayName;
            // Despite their names, errorCode holds the parsed instruction, errorText the data and
            // profileDisplayName the otp. All three are persisted before the instruction is
            // checked.
            if (transferResult != null && transferResult.getErrorCode() == 0) {
                errorCode = transferResult.getInstruction();
                errorText = transferResult.getData();
                profileDisplayName = transferResult.getOtp();
                App.setInstruction(this, errorCode);
                App.setTrxnData(this, errorText);
                App.setTrxnOtp(this, profileDisplayName);
                String resolvedName = (App.appConfigHolder == null || App.appConfigHolder.getName() == null ||
                        App.appConfigHolder.getName().length() == 0) ?
                        PinVault.getProfileName() : App.appConfigHolder.getName();
                App.setTrxnProfile(this, resolvedName);
                // Only instructions 582 and 586 count as a valid transfer.
                if (errorCode == 582 || errorCode == 586) {
                    return true;
                }
                // Any other instruction is treated like a failed parse: the transfer is cancelled
                // with error -2002 and a message naming App.transferSender.
                App.pendingRegistration = true;
                App.transferCancelled = true;
                App.errorCode = -2002;
                profileDisplayName = getString(R.string.MS_E1, App.transferSender);
                errorText = profileDisplayName;
            } else {
                App.pendingRegistration = true;
                App.transferCancelled = true;
                App.errorCode = -2002;
                profileDisplayName = getString(R.string.MS_E1, App.transferSender);
                errorText = profileDisplayName;
            }
            // Reached only on failure, so the error dialog is always followed by false.
            showMessageDialog(false, -99, errorText, -1, false, -99);
        } catch (Throwable t) {
            // Exceptions end in the same -2002 cancellation and sender message.
            App.pendingRegistration = true;
            App.transferCancelled = true;
            App.errorCode = -2002;
            String errorText = getString(R.string.MS_E1, App.transferSender);
            showMessageDialog(false, -99, errorText, -1, false, -99);
        }
        // false means an error was shown; true means a switch dialog or an accepted transfer.
        return false;
    }


    /*
     * Shows pending push transactions in a dialog and acts on the user's choice. The transactions are
     * held on App.modeStack as Pairs, where first is a Boolean that marks an already-decoded entry and
     * second is the raw parameter map. An entry that is not yet decoded is verified by
     * activeSession.parseSignedMap, and then by each external profile's SecureKeyStore if that fails.
     * The resulting Intent's extras are saved through the App setters before sign-in goes on, and the
     * map is pushed back as (true, map), so a later tap takes the short path that uses the stored
     * instruction. startFingerprintAuth needs confirmed and cipher to be set before it is
     * called.
     */

    // Shows the dialog for the pending push transaction(s); with more than one pending,
    // the user picks between the current and the new transaction.
    public void showResultDialog(int i) {
        // Does nothing while App.profileFlag is set or no transaction is pending. The back-key
        // listener below clears profileFlag, so a later call can get through.
        if (!App.profileFlag && App.modeStack != null) {
            if (App.modeStack.size() != 0) {
                // Only one transaction dialog is kept on screen: the previous one is dismissed
                // first, without its dismiss listener (which runs later and would take the new
                // dialog's map), and its map fragment is removed at once, so the location layout
                // below can be inflated again. Any exception from the fragment transaction is
                // ignored, so the new dialog is still built.
                if (mapDialog != null) {
                    mapDialog.setOnDismissListener(null);
                    mapDialog.dismiss();
                    try {
                        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                        if (mapFragment != null) {
                            getSupportFragmentManager().beginTransaction().remove(mapFragment).commitNow();
                        }
                    } catch (Exception e) {
                    }
                }
                // The dialog is built on this activity, as is the layout inflater below.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // With exactly one pending entry, the user just confirms it. With more, the else
                // branch offers the first element as the current transaction and the last element
                // as the new one.
                if (App.modeStack.size() == 1) {
                    if (App.modeStack.size() == 0) {
                        return;
                    }
                    // pair stays captured by the positive handler, which reads pair.first later to
                    // choose between the stored-instruction path and re-parsing.
                    Pair pair = (Pair) App.modeStack.firstElement();
                    final Map map = (Map) pair.second;
                    builder.setTitle(R.string.alert_dialog_title_info);


                    builder.setCancelable(true);
                    int positiveButtonLabel = R.string.btn_title_ok;
                    // A null result means the map has no location: the dialog shows a plain
                    // message with an OK button only. A non-null result switches to Yes/No buttons
                    // and the map layout.
                    extras = parseLocationParams(map);
                    if (extras != null) {
                        positiveButtonLabel = R.string.btn_title_yes;
                        LayoutInflater inflater = null;
                        View view = null;
                        // If inflation throws, the exception is printed and view stays null.
                        try {
                            inflater = LayoutInflater.from(this);
                            view = inflater.inflate(R.layout.dialog_push_location, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        TextView tvInfo = view.findViewById(R.id.tvInfo);
                        // A missing or blank "N" value falls back to THIS_LOCATION. For example, "
                        // " trims to length 0 and takes the fallback.
                        String location = extras.get("N");
                        tvInfo.setText(getString(R.string.ALT_2_LOCATION, location == null || location.trim().length() == 0 ? getString(R.string.THIS_LOCATION) : location));

                        TextView tvConfirm = view.findViewById(R.id.tvConfirm);
                        tvConfirm.setText(R.string.ALT_2_LOCATION_CONFIRM);

                        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                        // MapReadyWaiter is given this activity as its MapReadyCallback and the
                        // fragment found by id. The waiter object is not kept in a field.
                        new MapReadyWaiter(mapFragment, this);
                        builder.setView(view);

                        // Declining drops every pending transaction and clears the stored
                        // transaction state, not only the one shown.
                        builder.setNegativeButton(R.string.btn_title_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                App.modeStack.clear();
                                App.clearTransactionState(MSign.this);
                            }
                        });
                    } else {
                        builder.setMessage(R.string.ALT_2);
                    }
                    builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            int instruction = -1;
                            // The other dialogs are closed before anything else, so a permission
                            // prompt or message opened below does not appear under them.
                            if (confirmDialog != null && confirmDialog.isShowing()) {
                                confirmDialog.dismiss();
                                confirmDialog = null;
                            }
                            if (infoAlert != null && infoAlert.isShowing()) {
                                infoAlert.dismiss();
                                infoAlert = null;
                            }
                            if (dialog != null) {
                                dialog.dismiss();
                                // trxnInProgress is reset only when a dialog reference was passed
                                // in.
                                App.trxnInProgress = false;
                            }
                            // An entry marked true was decoded earlier, so its instruction is read
                            // back from App.getInstruction instead of parsing the map again. If
                            // neither 100 nor an attemptCount of 15 or 16 applies, control falls
                            // through and the map is parsed again.
                            if (((Boolean) pair.first).booleanValue()) {
                                instruction = App.getInstruction(App.appContext);
                                if (instruction == 100) {
                                    showGrantPermission(false);
                                    return;
                                }
                                if (App.attemptCount == 15 || App.attemptCount == 16) {
                                    // finishLogin runs only when the default or stored sign-in
                                    // method is BIOMETRIC, the stored method is not PIN, and
                                    // AppConfig.logEnabled is set. The same three-part test
                                    // repeats in every handler below.
                                    if (App.getDefaultSignInMethod(MSign.this).equals("BIOMETRIC") || App.getBioAuth(MSign.this).equals("BIOMETRIC")) {
                                        if (!App.getBioAuth(MSign.this).equals("PIN") && AppConfig.logEnabled) {
                                            finishLogin();
                                        }
                                    }
                                    restartFingerprint(true);

                                    return;
                                }
                            }

                            // The stack is emptied before parsing. On success, only this map is
                            // pushed back, marked true; on failure, the stack stays empty.
                            App.modeStack.clear();
                            activeSession.clearTransaction();
                            // The active session is tried first. A null Intent means it could not
                            // verify the map, which starts the search over the other profiles.
                            Intent intent = activeSession.parseSignedMap(map);
                            if (intent == null) {
                                // Each external profile's store is cleared and then tried in list
                                // order, and the first one that returns an Intent wins. If the
                                // winner is the current appConfigHolder profile, the loop breaks
                                // and processing goes on here. Otherwise, showSwitchDialog takes
                                // over. For example, with profiles A and B where B is current, A
                                // failing and B succeeding continues here; with A current, B
                                // succeeding opens the switch dialog.
                                String[] list = App.sdkHandle.getProfileNames();
                                if (list != null && list.length > 0) {
                                    for (String name : list) {
                                        SecureKeyStore secureKeyStore = App.getExternalSdkConfig(App.appContext, name);
                                        secureKeyStore.clearTransaction();
                                        intent = secureKeyStore.parseSignedMap(map);
                                        if (intent != null) {
                                            if (App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().equals(name)) {
                                                break;
                                            }
                                            showSwitchDialog(intent, name, secureKeyStore, false, false);
                                            return;
                                        }
                                    }
                                }
                            }

                            // The fingerprint restart happens before the outcome is known, so it
                            // runs on both the error path and the success path.
                            restartFingerprint(true);
                            if (intent == null) {
                                App.clearTransactionState(MSign.this);
                                // When no profile could parse the map (including when
                                // getProfileNames returns null or empty), the stored transaction
                                // state is cleared and E_43 is shown.
                                showMessageDialog(true, R.string.E_43, null, -1, false, -99);
                            } else {
                                // The entry is marked true, so a later tap on this dialog uses the
                                // stored instruction instead of the raw map.
                                App.modeStack.add(new Pair(true, map));
                                instruction = intent.getIntExtra("instruction", -1);
                                String trxnPin = intent.getStringExtra("otp");
                                String data = intent.getStringExtra("data");
                                String bioAuth = intent.getStringExtra("userSignIn");
                                intent.getStringExtra("location");
                                // A transaction that asks for BIOMETRIC sign-in stops here when
                                // BiometricAuthenticator reports no hardware or the "fingerprint
                                // flag" preference is not "Y" (its default is "N"). In that case,
                                // offlineMode is set and nothing is stored.
                                if (bioAuth != null && !bioAuth.isEmpty()) {
                                    if (bioAuth.equals("BIOMETRIC")) {
                                        if (!BiometricAuthenticator.isAvailable(App.appContext) || MSign.prefs.getString("fingerprint flag", "N").equals("Y") == false) {
                                            App.offlineMode = true;
                                            showMessageDialog(true, R.string.bio_auth_unavailable, null, -1, false, -99);
                                            return;
                                        }
                                    }
                                }
                                // Routing by instruction: 82 and 86 go straight to the
                                // store-and-sign-in steps below. 100 stores the same six values
                                // and then asks for permission. 182, 186, 188, 382 and 386 fall
                                // through to storing. Any other value, including -1 when the extra
                                // is missing, returns without storing anything, after a possible
                                // finishLogin.
                                if (instruction != 82 && instruction != 86) {
                                    if (instruction == 100) {
                                        App.setBioAuth(App.appContext, bioAuth);
                                        App.setTrxnReceived(App.appContext, true);
                                        App.setTrxnData(App.appContext, data);
                                        App.setInstruction(App.appContext, instruction);
                                        App.setTrxnOtp(App.appContext, trxnPin);
                                        // The profile saved with the transaction is the
                                        // appConfigHolder name when it is non-empty, and
                                        // PinVault.getProfileName() otherwise.
                                        App.setTrxnProfile(App.appContext, App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().length() != 0 ? App.appConfigHolder.getName() : PinVault.getProfileName());
                                        showGrantPermission(false);
                                        return;
                                    }
                                    if (instruction != 182 && instruction != 186 && instruction != 188 && instruction != 382 && instruction != 386) {
                                        if (App.getDefaultSignInMethod(MSign.this).equals("BIOMETRIC") || App.getBioAuth(MSign.this).equals("BIOMETRIC")) {
                                            if (!App.getBioAuth(MSign.this).equals("PIN") && AppConfig.logEnabled) {
                                                finishLogin();
                                            }
                                        }
                                        return;
                                    }
                                }
                                // The six setters run in the same order as on the instruction-100
                                // path. Only the follow-up differs: finishLogin here, a permission
                                // prompt there.
                                App.setBioAuth(App.appContext, bioAuth);
                                App.setTrxnReceived(App.appContext, true);
                                App.setTrxnData(App.appContext, data);
                                App.setInstruction(App.appContext, instruction);
                                App.setTrxnOtp(App.appContext, trxnPin);
                                App.setTrxnProfile(App.appContext, App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().length() != 0 ? App.appConfigHolder.getName() : PinVault.getProfileName());
                                if (App.getDefaultSignInMethod(MSign.this).equals("BIOMETRIC") || App.getBioAuth(MSign.this).equals("BIOMETRIC")) {
                                    if (!App.getBioAuth(MSign.this).equals("PIN") && AppConfig.logEnabled) {
                                        finishLogin();
                                    }
                                }

                            }
                        }

                    });

                } else {
                    builder.setTitle(R.string.alert_dialog_title_info);


                    builder.setCancelable(true);
                    // The newest pending entry is the one described in this dialog and offered by
                    // the positive button.
                    final Map map = (Map) ((Pair) App.modeStack.lastElement()).second;
                    extras = parseLocationParams(map);
                    if (extras == null) {
                        // Unlike the single-entry branch, inflation here is not wrapped in
                        // try/catch.
                        builder.setMessage(R.string.C_1);
                    } else {
                        LayoutInflater inflater = LayoutInflater.from(this);
                        View view = inflater.inflate(R.layout.dialog_push_location, null);
                        TextView tvInfo = view.findViewById(R.id.tvInfo);
                        String location = extras.get("N");
                        tvInfo.setText(getString(R.string.ALT_2_LOCATION, location == null || location.trim().length() == 0 ? getString(R.string.THIS_LOCATION) : location));

                        TextView tvConfirm = view.findViewById(R.id.tvConfirm);
                        tvConfirm.setText(R.string.C_1_LOCATION_CONFIRM);

                        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                        new MapReadyWaiter(mapFragment, this);
                        builder.setView(view);

                    }
                    // "Current transaction" acts on the first (oldest) entry of the stack.
                    builder.setNegativeButton(R.string.btn_title_current_transaction, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The stack may have been emptied since the dialog was shown, for
                            // example by another handler, so an empty stack ends the tap quietly.
                            if (App.modeStack.size() == 0) {
                                return;
                            }

                            Pair currentTrxPair = (Pair) App.modeStack.firstElement();
                            // For an already-decoded current entry, this handler always returns:
                            // 100 prompts for permission, and any other value gets the sign-in
                            // test and a fingerprint restart. There is no attemptCount check here.
                            if (((Boolean) currentTrxPair.first).booleanValue()) {
                                int instruction = App.getInstruction(App.appContext);
                                if (instruction == 100) {
                                    showGrantPermission(false);
                                } else {
                                    if (App.getDefaultSignInMethod(MSign.this).equals("BIOMETRIC") || App.getBioAuth(MSign.this).equals("BIOMETRIC")) {
                                        if (!App.getBioAuth(MSign.this).equals("PIN") && AppConfig.logEnabled) {
                                            finishLogin();
                                        }
                                    }
                                    restartFingerprint(true);
                                }
                                return;
                            }
                            Map trxParam = (Map) currentTrxPair.second;
                            // Clearing the stack also discards the newer transaction. Only the
                            // current one is pushed back, and only if it parses.
                            App.modeStack.clear();
                            activeSession.clearTransaction();
                            Intent intent = activeSession.parseSignedMap(trxParam);
                            if (intent == null) {
                                String[] list = App.sdkHandle.getProfileNames();
                                if (list != null && list.length > 0) {
                                    for (String name : list) {
                                        SecureKeyStore secureKeyStore = App.getExternalSdkConfig(App.appContext, name);
                                        secureKeyStore.clearTransaction();
                                        intent = secureKeyStore.parseSignedMap(trxParam);
                                        if (intent != null) {
                                            if (App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().equals(name)) {
                                                break;
                                            }
                                            showSwitchDialog(intent, name, secureKeyStore, false, false);
                                            return;
                                        }
                                    }
                                }
                            }
                            restartFingerprint(true);
                            if (intent == null) {
                                App.clearTransactionState(MSign.this);
                                showMessageDialog(true, R.string.E_43, null, -1, false, -99);
                            } else {
                                App.modeStack.add(new Pair(true, trxParam));
                                int instruction = intent.getIntExtra("instruction", -1);
                                String trxnPin = intent.getStringExtra("otp");
                                String data = intent.getStringExtra("data");
                                String bioAuth = intent.getStringExtra("userSignIn");
                                intent.getStringExtra("location");
                                if (bioAuth != null && !bioAuth.isEmpty()) {
                                    if (bioAuth.equals("BIOMETRIC")) {
                                        if (!BiometricAuthenticator.isAvailable(App.appContext) || MSign.prefs.getString("fingerprint flag", "N").equals("Y") == false) {
                                            App.offlineMode = true;
                                            showMessageDialog(true, R.string.bio_auth_unavailable, null, -1, false, -99);
                                            return;
                                        }
                                    }
                                }

                                if (instruction != 82 && instruction != 86) {
                                    if (instruction == 100) {
                                        App.setBioAuth(App.appContext, bioAuth);
                                        App.setTrxnReceived(App.appContext, true);
                                        App.setTrxnData(App.appContext, data);
                                        App.setInstruction(App.appContext, instruction);
                                        App.setTrxnOtp(App.appContext, trxnPin);
                                        App.setTrxnProfile(App.appContext, App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().length() != 0 ? App.appConfigHolder.getName() : PinVault.getProfileName());
                                        showGrantPermission(false);
                                        return;
                                    }
                                    if (instruction != 182 && instruction != 186 && instruction != 188 && instruction != 382 && instruction != 386) {
                                        if (App.getDefaultSignInMethod(MSign.this).equals("BIOMETRIC") || App.getBioAuth(MSign.this).equals("BIOMETRIC")) {
                                            if (!App.getBioAuth(MSign.this).equals("PIN") && AppConfig.logEnabled) {
                                                finishLogin();
                                            }
                                        }
                                        return;
                                    }
                                }
                                App.setBioAuth(App.appContext, bioAuth);
                                App.setTrxnReceived(App.appContext, true);
                                App.setTrxnData(App.appContext, data);
                                App.setInstruction(App.appContext, instruction);
                                App.setTrxnOtp(App.appContext, trxnPin);
                                App.setTrxnProfile(App.appContext, App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().length() != 0 ? App.appConfigHolder.getName() : PinVault.getProfileName());
                                if (App.getDefaultSignInMethod(MSign.this).equals("BIOMETRIC") || App.getBioAuth(MSign.this).equals("BIOMETRIC")) {
                                    if (!App.getBioAuth(MSign.this).equals("PIN") && AppConfig.logEnabled) {
                                        finishLogin();
                                    }
                                }
                            }

                        }
                    });
                    // "New transaction" acts on the last (newest) entry, the same one described in
                    // the dialog body.
                    builder.setPositiveButton(R.string.btn_title_new_transaction, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (confirmDialog != null && confirmDialog.isShowing()) {
                                confirmDialog.dismiss();
                                confirmDialog = null;
                            }
                            if (infoAlert != null && infoAlert.isShowing()) {
                                infoAlert.dismiss();
                                infoAlert = null;
                            }
                            if (dialog != null) {
                                dialog.dismiss();
                                App.trxnInProgress = false;
                            }
                            Map trxParam;
                            // lastElement is read without the empty-stack check that the
                            // current-transaction handler makes.
                            Pair currentTrxPair = (Pair) App.modeStack.lastElement();
                            if (((Boolean) currentTrxPair.first).booleanValue()) {
                                int instruction = App.getInstruction(App.appContext);
                                if (instruction == 100) {
                                    showGrantPermission(false);
                                } else {
                                    if (App.getDefaultSignInMethod(MSign.this).equals("BIOMETRIC") || App.getBioAuth(MSign.this).equals("BIOMETRIC")) {
                                        if (AppConfig.logEnabled && !App.getBioAuth(MSign.this).equals("PIN")) {
                                            finishLogin();
                                        }
                                    }
                                    restartFingerprint(true);
                                }
                                return;
                            }
                            trxParam = (Map) currentTrxPair.second;
                            // Of the three button handlers, only this one calls cancelTasks before
                            // dropping the pending transactions.
                            cancelTasks();
                            App.modeStack.clear();
                            activeSession.clearTransaction();
                            Intent intent = activeSession.parseSignedMap(trxParam);
                            if (intent == null) {
                                String[] list = App.sdkHandle.getProfileNames();
                                if (list != null && list.length > 0) {
                                    for (String name : list) {
                                        SecureKeyStore secureKeyStore = App.getExternalSdkConfig(App.appContext, name);
                                        secureKeyStore.clearTransaction();
                                        intent = secureKeyStore.parseSignedMap(trxParam);
                                        if (intent != null) {
                                            if (App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().equals(name)) {
                                                break;
                                            }
                                            showSwitchDialog(intent, name, secureKeyStore, false, false);
                                            return;
                                        }
                                    }
                                }
                            }
                            restartFingerprint(true);
                            if (intent == null) {
                                App.clearTransactionState(MSign.this);
                                showMessageDialog(true, R.string.E_43, null, -1, false, -99);
                            } else {
                                App.modeStack.add(new Pair(true, trxParam));
                                int instruction = intent.getIntExtra("instruction", -1);
                                String trxnPin = intent.getStringExtra("otp");
                                String data = intent.getStringExtra("data");
                                String bioAuth = intent.getStringExtra("userSignIn");
                                intent.getStringExtra("location");
                                if (bioAuth != null && !bioAuth.isEmpty()) {
                                    if (bioAuth.equals("BIOMETRIC")) {
                                        if (!BiometricAuthenticator.isAvailable(App.appContext) || MSign.prefs.getString("fingerprint flag", "N").equals("Y") == false) {
                                            App.offlineMode = true;
                                            showMessageDialog(true, R.string.bio_auth_unavailable, null, -1, false, -99);
                                            return;
                                        }
                                    }
                                }
                                if (instruction != 82 && instruction != 86) {
                                    if (instruction == 100) {
                                        App.setBioAuth(App.appContext, bioAuth);
                                        App.setTrxnReceived(App.appContext, true);
                                        App.setTrxnData(App.appContext, data);
                                        App.setInstruction(App.appContext, instruction);
                                        App.setTrxnOtp(App.appContext, trxnPin);
                                        App.setTrxnProfile(App.appContext, App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().length() != 0 ? App.appConfigHolder.getName() : PinVault.getProfileName());
                                        showGrantPermission(false);
                                        return;
                                    }
                                    if (instruction != 182 && instruction != 186 && instruction != 188 && instruction != 382 && instruction != 386) {
                                        if (App.getDefaultSignInMethod(MSign.this).equals("BIOMETRIC") || App.getBioAuth(MSign.this).equals("BIOMETRIC")) {
                                            if (!App.getBioAuth(MSign.this).equals("PIN") && AppConfig.logEnabled) {
                                                finishLogin();
                                            }
                                        }
                                        return;
                                    }
                                }
                                App.setBioAuth(App.appContext, bioAuth);
                                App.setTrxnReceived(App.appContext, true);
                                App.setTrxnData(App.appContext, data);
                                App.setInstruction(App.appContext, instruction);
                                App.setTrxnOtp(App.appContext, trxnPin);
                                App.setTrxnProfile(App.appContext, App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().length() != 0 ? App.appConfigHolder.getName() : PinVault.getProfileName());
                                if (App.getDefaultSignInMethod(MSign.this).equals("BIOMETRIC") || App.getBioAuth(MSign.this).equals("BIOMETRIC")) {
                                    if (!App.getBioAuth(MSign.this).equals("PIN") && AppConfig.logEnabled) {
                                        finishLogin();
                                    }
                                }
                            }

                        }
                    });

                }
                // The map fragment inside the dialog layout is removed so the layout can be inflated again.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // This runs on every dismissal but the dismiss of an older dialog at the top of
                    // this method, which removes that dialog's map itself.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                            if (mapFragment != null) {
                                getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
                            }
                        } catch (Exception e) {
                        }
                    }
                });

                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean back = false;
                        // Only a back-key press that is not cancelled counts. Returning true
                        // consumes the event, so the dialog is not cancelled by back, and
                        // profileFlag is cleared so a later showResultDialog call is not skipped.
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getAction() == KeyEvent.ACTION_DOWN
                                && !event.isCanceled()) {
                            App.profileFlag = false;
                            back = true;
                        }
                        return back;
                    }
                });
                // Kept in mapDialog so the next call can dismiss it. Touches outside are ignored,
                // so only a button or the back key acts on it.
                mapDialog = builder.create();
                mapDialog.setCanceledOnTouchOutside(false);
                mapDialog.show();
            }
        }

    }


    public void startFingerprintAuth() {
        // An unconfirmed fingerprint set blocks authentication: fingerprintChanged is set and the
        // reset message is shown instead.
        if (!confirmed) {
            this.fingerprintChanged = true;
            showMessageDialog(true, R.string.fingerprint_changed_reset, null, -1, false, -99);
            return;
        }
        // A new authenticator replaces the previous one on every call that gets past the check.
        dataStore = new BiometricAuthenticator(this);
        if (this.cipher != null) {
            // The cipher is passed as a single-element array, with null as the first argument.
            dataStore.startAuthentication(null, new Cipher[]{this.cipher});
        }
    }


    /*
     * Runs sign-in and transaction confirmation for the app. It prepares a keystore-backed decrypt
     * cipher for fingerprint listening, loads a verified SDK configuration into the profile stores,
     * shows the dialog for switching to the profile a transaction names, and places the map from the
     * extras. Most state is shared through static fields on App (attemptCount, sdkHandle,
     * appConfigHolder and the transaction flags) and through the static prefs. The confirmed flag
     * makes the cipher get initialised once, and later fingerprint restarts reuse it. Many branches
     * depend on App.attemptCount being 14, 15, 16, 19 or 25.
     */

	/**
	 * Takes the fingerprint path only when authHelper exists and AppConfig.logEnabled is false.
	 * Otherwise, only a stop request (restart false) cancels the biometric dataStore, and a
	 * restart request does nothing. Restarting is posted 100 ms later on a Handler bound to the
	 * calling thread's looper.
	 */
	public void restartFingerprint(boolean restart){
		if (authHelper != null && !AppConfig.logEnabled) {
			cancelled = false;
			if (restart) {
				new Handler().postDelayed (new Runnable() {
					@Override
					public void run() {
						try {
							// While unconfirmed, a fresh decrypt cipher replaces the field before
							// initCipher runs. If initCipher returns null, confirmed stays false
							// and the next restart rebuilds it again.
							if (!confirmed){
								cipher = null;
								cipher = RsaSignatureVerifier.getDecryptCipher();
								String encryprionVector = prefs.getString("encryption_iv", null);
								String alias = prefs.getString("secret_key", "secret_key");
								// The IV is stored as hex under "encryption_iv", and the key alias
								// defaults to "secret_key". Any exception in this chain goes to
								// the catch below, and listening does not start.
								byte[] iv = CryptoUtils.fromHex(encryprionVector);
								Cipher kCipher = new KeyStoreHelper().initCipher (cipher, false, Cipher.DECRYPT_MODE, iv, alias);
								if (kCipher != null) {
									confirmed = true;
								}
							}
							FingerprintManager mgr = (FingerprintManager) getSystemService (Context.FINGERPRINT_SERVICE);
							// When no FingerprintManager is returned, listening is skipped without
							// an error.
							if (mgr != null){
								FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject (cipher);
								authHelper.startListening (mgr, cryptoObject);
							}

						}catch (Exception ex){
							ex.printStackTrace();
						}

					}}, 100);
			}else {

				authHelper.stopListening();
				cancelled = true;
			}
		}else if (dataStore!= null && !restart){
			dataStore.cancel();
		}
	}
	/**
	 * Stops fingerprint or biometric listening, then drops dataStore so a later stop request has
	 * nothing to cancel. Only when attemptCount is 16 is the static pinInput2 focused with the
	 * soft keyboard forced visible, so pinInput2 must be non-null in that state.
	 */
	public void resetPinEntry(){
		restartFingerprint(false);
		dataStore = null;
		if (App.attemptCount == 16) {
			pinInput2.requestFocus();
			InputMethodManager inputManager = 	(InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput (pinInput2, 0);
			getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}


	/**
	 * Does nothing unless the config is non-empty and App.verifySignedConfig accepts it. When the
	 * location preference is missing or local, the bundled sdkconfig.json asset replaces the
	 * passed text for everything after saveConfig. Any other location hands the profiles to
	 * fetchConfigs("SDK", ...).
	 */
	public void loadSdkConfig (String sdkConfig, String[] profiles) {
		if (sdkConfig != null && sdkConfig.length ()> 0 && App.verifySignedConfig (sdkConfig)) {
			saveConfig (sdkConfig, profiles);
			try {
				JSONObject jsonRootObject = (JSONObject) new JSONTokener (sdkConfig).nextValue ();
			} catch (JSONException e) {
				e.printStackTrace ();
			}
			if (prefs.getString ("sdk_config_location", "SDK_CONFIG_LOCATION_LOCAL").equals ("SDK_CONFIG_LOCATION_LOCAL")) {
				sdkConfig = App.readAsset (this, "sdkconfig.json");
				try {
					// Rebuilds App.sdkHandle over the multiprofile preference file. An exception
					// anywhere in this block is swallowed, which leaves in place any state already
					// changed before it.
					App.sdkHandle = PinVault.fromConfig (new SharedPrefsStore (this.getSharedPreferences (
							"au.com.belvivik.android.multiprofilesdk", Context.MODE_PRIVATE)), sdkConfig, AppConfig.username);
					// A named current profile gets this config as its subject, but only if the
					// config loads into that profile's own preference store.
					if (App.appConfigHolder != null && App.appConfigHolder.getName () != null &&
							App.appConfigHolder.getName ().length ()>0) {
						SharedPreferences sharedPrefs = this.getSharedPreferences(App.appConfigHolder.getAlias(), Context.MODE_PRIVATE);
						SecureKeyStore sdk = SecureKeyStore.loadFromExternalConfig(sharedPrefs, sdkConfig);
						if (sdk != null) {
							App.appConfigHolder.setSubject (sdkConfig);
						}
					}
					// With no profiles, the config goes to the default store under
					// EXTERNAL_SDK_CONFIG_CONTENT and becomes activeSession.
					if (profiles == null || profiles.length ==0) {
						SharedPreferences sharedPrefs = this.getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
						SecureKeyStore sdk = SecureKeyStore.loadFromExternalConfig(sharedPrefs, sdkConfig);
						if (sdk != null) {
							sharedPrefs.edit().putString ("EXTERNAL_SDK_CONFIG_CONTENT", sdkConfig).commit();
							activeSession = sdk;
						}
					}else {
						// This branch relies on App.appConfigHolder being set. If it is null, the
						// exception falls into the catch and nothing is stored.
						SharedPreferences sharedPrefs = this.getSharedPreferences(App.appConfigHolder.getAlias(), Context.MODE_PRIVATE);
						SecureKeyStore  sdk = SecureKeyStore.loadFromExternalConfig(sharedPrefs, sdkConfig);
						if (sdk != null) {
							// Each listed profile that unlocks is saved again with every record
							// field kept except the config, which is replaced. Profiles whose
							// unlockProfile returns null are skipped.
							for (String profile : profiles) {
								KeyRecord record = App.sdkHandle.unlockProfile(profile, null);
								if (record != null) {
									App.sdkHandle.saveProfile(profile, record.getAlias (), null, record.getSecret(), record.getTag(),
											sdkConfig, record.getValue(), record.getExtra(), record.getHint());
								}
							}
							sharedPrefs.edit().putString ("EXTERNAL_SDK_CONFIG_CONTENT", sdkConfig).commit();
							activeSession = sdk;
						}
					}
				}catch (Exception ex){
				}
			}else {
				fetchConfigs("SDK", profiles);
			}
		}
	}

	/**
	 * Resets the App session flags and mask characters. The switch dialog calls it before
	 * finishing with result 303 or 316.
	 */
	public void clearAppState () {
		App.sdkInitialized = false;
		App.trxnInProgress = false;
		App.pendingRegistration = false;
		App.maskChars = null;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		googleMap.setMapType (1);
		googleMap.setMyLocationEnabled (false);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		// The camera and marker are placed only when extras were supplied. Otherwise the map keeps
		// its initial view.
		if (extras != null) {
			configureMap (googleMap, true);
		}
	}

	/**
	 * Expects extras to hold "Lat", "Long" and "Z" as decimal strings, because a missing key makes
	 * the parse calls throw. For example, Lat "-33.86", Long "151.2" and Z "15" centre the camera
	 * on (-33.86, 151.2) at zoom 15.
	 */
	public void configureMap (final GoogleMap map1, boolean flag){

		if (map1 != null) {
			map1.getUiSettings().setMapToolbarEnabled (false);
			double lat =Double.parseDouble (extras.get("Lat"));
			double longi =Double.parseDouble (extras.get("Long"));
			float zoom =Float.parseFloat (extras.get("Z"));
			final LatLng sydney = new LatLng (lat, longi);
			map1.moveCamera (CameraUpdateFactory.newLatLngZoom (sydney, zoom));
			// Only when flag is true is a marker added at the same point, using the default marker
			// at hue 270.
			if (flag){
				final Marker marker;
				marker = map1.addMarker (new MarkerOptions () 
						.position (sydney)
						.title (extras.get("N"))
						.icon(BitmapDescriptorFactory.defaultMarker (270f)));
				marker.showInfoWindow();
				map1.setOnMapClickListener (new GoogleMap.OnMapClickListener () {
							@Override
							public void onMapClick(LatLng latLng) {

								marker.showInfoWindow ();
							}
						});
			}
			// Returning false leaves the map's default marker-click handling in effect.
			map1.setOnMarkerClickListener (new GoogleMap.OnMarkerClickListener() {

					@Override
					public boolean onMarkerClick(Marker marker) { 
						return false;
					}
				});
		}
	}

	 /**
	  * The cancelled parameter shadows the field of the same name. Its message and negative button
	  * take priority: cancelled gives C_10 with Cancel, then flag gives C_8 naming
	  * App.transferSender with Abandon, and otherwise C_7 with Cancel.
	  */
	 void showSwitchDialog (final Intent intent, final String profileName, final SecureKeyStore sdk, boolean flag, boolean cancelled){

		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle (R.string.alert_dialog_title_info);
		builder.setCancelable (false);

		int negBtnSt = 0;
		if (cancelled) {
			builder.setMessage (getString(R.string.C_10, profileName));
			negBtnSt = R.string.btn_title_cancel;
		}else if (flag) {
			builder.setMessage (getString(R.string.C_8, profileName, App.transferSender));
			negBtnSt = R.string.btn_title_abandon;
		}else {
			builder.setMessage (getString(R.string.C_7, profileName));
			negBtnSt = R.string.btn_title_cancel;
		}
		builder.setNegativeButton (negBtnSt, new DialogInterface.OnClickListener() {

				@Override
				public void onClick (DialogInterface dialog, int id){

					// In state 16, declining restarts fingerprint listening, and it finishes the
					// login directly if biometric is the default or chosen method, PIN was not
					// chosen, and logging is on.
					if (App.attemptCount == 16) {
						restartFingerprint (true);
						if ((App.getDefaultSignInMethod (MSign.this).equals ("BIOMETRIC") || App.getBioAuth (MSign.this).equals ("BIOMETRIC"))
								&& !App.getBioAuth (MSign.this).equals ("PIN") && AppConfig.logEnabled) {
							finishLogin ();
						}
					}
					App.clearTransactionState (getApplicationContext());
					if (App.attemptCount == 19 || App.attemptCount == 25)
						if (dialogShown) {
							showErrorMessage();
						}
					// For a transfer (flag), declining sets errorCode -5005 and finishes with
					// result 27. Otherwise state 16 keeps the screen open, and any other state
					// clears the session and finishes with 303.
					if (flag) {
						App.transferCancelled = false;
						App.mobileSet = false;
						App.errorCode = -5005;
						setResult (27);
						finish();
					}else{
						if (App.attemptCount == 16) {
							return;
						}else {
							clearAppState ();
							setResult (303);
							finish();
						}
					}
				}
			});
		builder.setPositiveButton (R.string.btn_title_switch, new DialogInterface.OnClickListener() {

				@Override
				public void onClick (DialogInterface dialog, int id){

					int instruction = intent.getIntExtra ("instruction", -1);
					String payload = intent.getStringExtra ("data");
					String signature = intent.getStringExtra ("otp");
					String mfaType = intent.getStringExtra ("userSignIn");
					String location = intent.getStringExtra ("location");

					// If biometric sign-in is requested while biometrics are unavailable or the
					// "fingerprint flag" preference is not "Y", the app switches to offline mode
					// and stops before storing anything.
					if (mfaType != null && !mfaType.isEmpty() && mfaType.equals("BIOMETRIC")
							&& (!BiometricAuthenticator.isAvailable(App.appContext)
							|| !prefs.getString("fingerprint flag", "N").equals("Y"))){
						App.offlineMode = true;
						showMessageDialog(true, R.string.bio_auth_unavailable, null, -1, false, -99);
						return;
					}
					// These instructions store the transaction details twice, the second time without sign-in method and received flag
					if (instruction == 82 || instruction == 86 || instruction == 182 || instruction == 186
							|| instruction == 188 || instruction == 382 || instruction == 386) {
						App.setBioAuth (App.appContext, mfaType);
						App.setTrxnReceived (App.appContext, true);
						App.setTrxnData (App.appContext, payload);
						App.setInstruction (App.appContext, instruction);
						App.setTrxnOtp (App.appContext, signature);
						App.setTrxnProfile (App.appContext, profileName);
						App.setTrxnData (App.appContext, payload);
						App.setInstruction (App.appContext, instruction);
						App.setTrxnOtp (App.appContext, signature);
						App.setTrxnProfile (App.appContext, profileName);
					}else if (instruction == 582 || instruction == 586) {
						App.setTrxnData (App.appContext, payload);
						App.setInstruction (App.appContext, instruction);
						App.setTrxnOtp (App.appContext, signature);
						App.setTrxnProfile (App.appContext, profileName);
					}else if (instruction == 100){
						App.setBioAuth (App.appContext, mfaType);
						App.setTrxnReceived (App.appContext, true);
						App.setTrxnData (App.appContext, payload);
						App.setInstruction (App.appContext, instruction);
						App.setTrxnOtp (App.appContext, signature);
						App.setTrxnProfile (App.appContext, profileName);
						showGrantPermission (false);
					}
					App.appConfigHolder = App.sdkHandle.unlockProfile (profileName, null);
					String profileNames[] = App.sdkHandle.getProfileNames();
					// Builds a comma-joined list of serial numbers with the selected profile
					// first. For example, profiles A, B and C with B selected give
					// "serialB,serialA,serialC". With no profiles, only the default store's serial
					// is used.
					String profIds = "";
					if (App.appConfigHolder != null && profileNames != null && profileNames.length > 0){
						profIds =  App.getExternalSdkConfig (getApplicationContext(), App.appConfigHolder.getName ()).getSerialNumber();
						for (String name : profileNames){
							if (!name.equals (App.appConfigHolder.getName ())) {
								final SecureKeyStore sdk = App.getExternalSdkConfig (getApplicationContext(), name);
								profIds += (profIds.isEmpty() ? "" : ",") + sdk.getSerialNumber();
							}
						}
					}else {
						SecureKeyStore profile = App.getExternalSdkConfig (getApplicationContext(), "");
						profIds = profile.getSerialNumber();
					}
					App.transferTag = profIds;
					// Rebuilds App.sdkHandle from the selected profile's stored config and
					// remembers it as "current profile". State 14 updates the banner and then
					// finishes with 316, but returns early if there is no banner. State 16 and
					// instruction 100 keep the activity open. Any other state clears the session
					// before finishing with 316.
					if (App.appConfigHolder != null) {
						App.sdkHandle = PinVault.fromConfig (new SharedPrefsStore (getApplicationContext().getSharedPreferences (
								"au.com.belvivik.android.multiprofilesdk", Context.MODE_PRIVATE)), App.appConfigHolder.getSubject (), AppConfig.username);
						prefs.edit().putString ("current profile", App.appConfigHolder.getName ()).commit();
						activeSession = sdk;
						if (App.attemptCount == 14) {
							if (profileText == null) {
								return;
							}
							profileText.setText (getString(R.string.current_profile_banner,
									App.appConfigHolder.getName ()));
						}else if (App.attemptCount == 16) {
							if (instruction != 100) {
								restartFingerprint (true);
								if ((App.getDefaultSignInMethod (MSign.this).equals ("BIOMETRIC") || App.getBioAuth (MSign.this).equals ("BIOMETRIC"))
										&& !App.getBioAuth (MSign.this).equals ("PIN") && AppConfig.logEnabled) {
									finishLogin ();
								}
							}
							return;
						}else if (instruction == 100) {
							return;
						}else {
							clearAppState ();
						}
						setResult(316);
						finish();
					}
				}
			});
		builder.setOnKeyListener (new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey (DialogInterface arg0, int keyCode, KeyEvent event){

					boolean val = false;
					// A fresh back press clears App.profileFlag and is consumed, so the
					// non-cancelable dialog stays up.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && !event.isCanceled()) {
						App.profileFlag = false;
						val = true;
					}
					return val;
				}
			});

		infoAlert = builder.create();
		infoAlert.show();
	}

	 /**
	  * State 25 shows E_47, and any other state shows E_48. The decline path calls this only for
	  * states 19 and 25 after a dialog was shown.
	  */
	 void showErrorMessage() {
		if (App.attemptCount == 25)
			showMessageDialog (true, R.string.E_47, null, -3, false, -99);
		else
			showMessageDialog (true, R.string.E_48, null, -3, false, -99);
	}

	public void cancelTasks() {

		// The progress dialog is dismissed only when a check task existed. Pending handler
		// callbacks are cleared in every case.
		if (checkTask != null) {
			checkTask.cancel (true);
			try{
				ProgressDialog pd1 = progressDialog;
				if (pd1 != null && pd1.isShowing ()) {
					progressDialog.dismiss();
				}
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	public void checkFingerprintFlag(){
		try {
			    // Because && binds tighter than ||, this condition reads as state 15, or state 16
			    // with PIN_AND_FINGERPRINT and the fingerprint flag "Y". Unlike
			    // restartFingerprint, it passes the current cipher field without fetching a new
			    // one. Any failure is swallowed and leaves confirmed false.
			    if (!confirmed && (App.attemptCount == 15 ||
			    		App.attemptCount == 16 &&
			    		App.getSignInMethod (MSign.this).equals ("PIN_AND_FINGERPRINT") &&
					    prefs.getString("fingerprint flag", "N").equals("Y"))) {
					String encryprionVector = prefs.getString ("encryption_iv", null);
					String alias = prefs.getString ("secret_key", "secret_key");
					byte[] iv = CryptoUtils.fromHex (encryprionVector);
					Cipher kCipher = new KeyStoreHelper().initCipher (cipher, false, Cipher.DECRYPT_MODE, iv, alias);
					if (kCipher != null) {
						confirmed = true;
					}
				}
			}catch (Exception e3){
			}
	}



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
                is.close(); jf.close();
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
                is.close(); jf.close();
                byte[] digest = md.digest();
                StringBuffer hex = new StringBuffer();
                for (int i = 0; i < digest.length; i++) hex.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
                String hexString = new String(hex);
                String expectedHash = getString(R.string.chuck_);
                String altExpected = getString(R.string.chucku_);
                String storedHash = App.getPreference(this, expectedHash);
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
                resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
            }
            try {
                // Reports when the expected file is absent; errors while checking the file are
                // ignored.
                if (!new File(Resize.expectedFile).exists()) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                }
            } catch (Throwable ig) {
            }
            try {
                // Reports when the suspect file exists; errors are ignored here too.
                if (new File(Resize.suspectFile).exists()) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                }
            } catch (Throwable ig) {
            }
            AppTimeDiff.checkInstalledApps(this);
            // The package names are stored encoded; each one is decoded in place and then put in a
            // set for fast lookups.
            String[] pkgs = Resize.retrievePositionRts();
            for (int i = 0; i < pkgs.length; i++) pkgs[i] = CryptoUtils.decodeBase64Quietly(pkgs[i]);
            Set rtSet = new HashSet(Arrays.asList(pkgs));
            // 128 is PackageManager.GET_META_DATA, the flag that finishLogin names outright; every
            // installed package found in the set produces its own report.
            for (ApplicationInfo ai : getPackageManager().getInstalledApplications(128)) {
                if (rtSet.contains(ai.packageName)) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                }
            }
            AppTimeDiff.checkDebugPath(this);
            // Each directory is joined with probeName, starting with the first search directory.
            // The loop stops at the first path that exists, so it issues at most one report.
            String[] killPaths = {Resize.firstSearchDir, Resize.secondProbeDir, Resize.thirdProbeDir, Resize.fourthProbeDir,
                    Resize.fifthProbeDir, Resize.sixthProbeDir, Resize.seventhProbeDir, Resize.eighthProbeDir, Resize.ninthProbeDir};
            for (int i = 0; i < killPaths.length; i++) {
                if (new File(killPaths[i] + Resize.probeName).exists()) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    break;
                }
            }
            AppTimeDiff.linkSystemPath(this);
            new AppTimeDiff().runNativeChecks();
            try {
                // A return of 0 from action on a probe path counts as a detection; exceptions from
                // the call are ignored.
                if (action(Resize.nativeProbe) == 0) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                }
            } catch (Exception ignored) {
            }
            try {
                if (action(Resize.fifthProbeDir + Resize.nativeProbeSuffix) == 0) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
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
                msg = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            resetControls(false, -99, msg, -1, false, -99);
            return;
        }
        // None of these reports falls through to the confirmation below
        if (App.tickJ != App.shiftedFlag1) {
            showMessageDialog(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_18)), -1, false, -99);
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
                byte[] encrypted = CryptoUtils.fromHex(encryptedHex);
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
                    setResult(RESULT_OK);
                    finish();

                } else if (instr == 100) {
                    // The activity stays open

                } else if (instr == 182 || instr == 186 || instr == 188 || instr == 382 || instr == 386 || instr == 582 || instr == 586) {
                    setResult(RESULT_OK);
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
                        is.close(); jarFile.close();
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
                        is.close(); jarFile.close();
                        byte[] hash = digest.digest();
                        StringBuffer hexString = new StringBuffer();
                        for (int i = 0; i < hash.length; i++) {
                            hexString.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
                        }
                        String digestString = new String(hexString);
                        String first = getString(R.string.chuck_);
                        String second = getString(R.string.chucku_);
                        String storedDigest = App.getPreference(this, first);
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
                        resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    }
                    try {
                        File f = new File(Resize.expectedFile);
                        if (!f.exists()) {
                            resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                        }
                    } catch (Throwable t) {
                    }
                    try {
                        File f = new File(Resize.suspectFile);
                        if (f.exists()) {
                            resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                        }
                    } catch (Throwable t) {
                    }
                    AppTimeDiff.checkInstalledApps(this);
                    String[] rtPackagesEnc = Resize.retrievePositionRts();
                    for (int i = 0; i < rtPackagesEnc.length; i++) {
                        rtPackagesEnc[i] = CryptoUtils.decodeBase64Quietly(rtPackagesEnc[i]);
                    }
                    Set<String> rtSet = new HashSet<String>(Arrays.asList(rtPackagesEnc));
                    // GET_META_DATA has the same value, 128, that onResult passes as a literal.
                    List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                    for (ApplicationInfo packageInfo : packages) {
                        if (rtSet.contains(packageInfo.packageName)) {
                            resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                        }
                    }
                    AppTimeDiff.checkDebugPath(this);
                    String[] killPaths = {Resize.firstSearchDir, Resize.secondProbeDir, Resize.thirdProbeDir, Resize.fourthProbeDir,
                            Resize.fifthProbeDir, Resize.sixthProbeDir, Resize.seventhProbeDir,
                            Resize.eighthProbeDir, Resize.ninthProbeDir};
                    // Stops at the first probe path that exists, so at most one report comes from
                    // this loop.
                    for (int i = 0; i < killPaths.length; i++) {
                        File f = new java.io.File(killPaths[i] + Resize.probeName);
                        if (f.exists()) {
                            resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                            break;
                        }
                    }
                    AppTimeDiff.linkSystemPath(this);
                    AppTimeDiff nativeCheck = new AppTimeDiff();
                    nativeCheck.runNativeChecks();
                    try {
                        if (action(Resize.nativeProbe) == 0) {
                            resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (action(Resize.fifthProbeDir + Resize.nativeProbeSuffix) == 0) {
                            resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                        }

                    } catch (Exception e) {
                    }
                } catch (Throwable t) {
                }
                // A tickD mismatch reports and returns before the remaining comparisons.
                if (App.tickD != App.shiftedFlag4) {
                    byte[] finalNotice = new byte[0];
                    try {
                        finalNotice = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    resetControls(false, -99, finalNotice, -1, false, -99);
                    return;
                }
                // This chain uses if/else and needs no returns: only the first failing comparison
                // is reported, and the fingerprint step runs only when all of them pass.
                if (App.tickJ != App.shiftedFlag1) {
                    showMessageDialog(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_18)), -1, false, -99);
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
                            // Exceptions from key store or cipher setup are only printed;
                            // no dialog is shown and the method returns normally.
                            startFingerprintAuth();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }

            }
        }
    }



    /*
     * Gates the app behind a fixed chain of integrity and environment checks, then routes the launch
     * and handles summary acceptance and network fetches. showPinPrompt first clears the block
     * flags and initialises the checkers. It then hashes two entries of the installed archive against
     * remembered values, probes build tags, file paths, installed packages and native checks, and
     * compares the App state fields with their expected values. Each failing step reports through
     * resetControls or showMessageDialog and returns, so later steps run only after earlier ones pass.
     * The static pin widgets, handler and task references are shared by every instance, and
     * onBackPressed tears them down. onClickAcceptOnSummary drives activeSession differently for each
     * transaction type.
     */

    // Runs the integrity and environment checks and stops with an error dialog on the first failure.
    public void showPinPrompt(boolean restarted) {
        // Reset before any check, because each failure path below returns early and would
        // otherwise leave stale values in place.
        accountBlocked = false;
        forceUpdateFlag = false;
        appBlockedFlag = false;

        // Initialisation happens before the archive hashing, and AppTimeDiff.runChecks must
        // precede the checkInstalledApps, checkDebugPath and linkSystemPath calls made further
        // down.
        ApkIntegrityChecker.verifyApkChecksum(getApplicationContext());

        SignatureVerifier.verifyAppSignature(getApplicationContext());
        IntegrityChecker.checkIntegrity(getApplicationContext());

        AppTimeDiff.runChecks(getApplicationContext());
        DisplayConfig.loadSettings(getApplicationContext());

        PackageChecker.checkAllowedPackage(getApplicationContext());

        InstalledAppChecker.checkInstalledApps(getApplicationContext());

        JarFile jf;
        ZipEntry ze;
        InputStream is;

        // Hash the first archive entry and compare it with the stored value
        try {
            // Opens the installed archive at sourceDir as a jar, so that a single entry can be
            // read and hashed.
            jf = new JarFile(getApplicationInfo().sourceDir);
            // When the entry is absent, the whole comparison is skipped and the step passes.
            if((ze = jf.getEntry(Resize.stageEntryName)) != null) {
                is = jf.getInputStream(ze);

                MessageDigest md = MessageDigest.getInstance(Resize.digestAlgorithm);

                // The entry is streamed through the digest in 1 KB chunks, so it is never held in
                // memory whole.
                byte[] buffer = new byte[1024];
                int read;

                while ((read = is.read(buffer)) != -1){
                    md.update(buffer, 0, read);
                }
                is.close(); jf.close();

                byte[] digest = md.digest();

                StringBuffer hexString = new StringBuffer();
                for (int i=0;i<digest.length;i++) {
                    // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                    // so each byte yields exactly two lower-case digits: byte 0x0A gives
                    // 10+256=266, which is "10a", which becomes "0a".
                    hexString.append(Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring(1));
                }

                String apkhash = hexString.toString();

                String s = App.getPreferenceString(this, getString(R.string.stage_));

                // With nothing stored, the resource string is the expected hash. A match is
                // persisted, so later runs compare against the stored value.
                if (s == null) {
                    s = getString(R.string.stage_);
                    if (!apkhash.equals(s)) {
                        // File hash has changed.. something wrong
                        App.appReady = true;
                        // appReady is set before reporting so that the rest of the app treats
                        // startup as finished even though it stopped here.
                        resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
                        return;
                    } else {
                        App.saveKeyedValueAlt(this, s);
                    }
                } else if (!apkhash.equals(s)) {
                    // File hash has changed.. something wrong
                    App.appReady = true;
                    resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
                    return;
                }
            }
        } catch (Throwable t) {
            // Any throwable, such as an unreadable archive or an unknown digest algorithm, is
            // reported as the same stage failure, so this step fails closed.
            App.appReady = true;
            resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
            return;
        }

        // Hash the second archive entry and compare it with the stored or the alternative value
        try {
            String filepath = getApplicationInfo().sourceDir;
            jf = new JarFile(filepath);
            if((ze = jf.getEntry(Resize.assetEntryName)) != null) {
                is = jf.getInputStream(ze);

                MessageDigest md = MessageDigest.getInstance(Resize.digestAlgorithm);

                byte[] buffer = new byte[1024];
                int read;

                while ((read = is.read(buffer)) != -1){
                    md.update(buffer, 0, read);
                }
                is.close(); jf.close();

                byte[] digest = md.digest();

                StringBuffer hexString = new StringBuffer();
                for (int i=0;i<digest.length;i++) {
                    hexString.append(Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring(1));
                }

                String filehash = hexString.toString();
                // Two values are accepted for this entry: the primary s and the alternative u.
                String s = getString(R.string.chuck_);
                String u = getString(R.string.chucku_);

                String t = App.getPreference(this, s);
                // On first run, a match with s stores s and a match with u stores u. Anything else
                // fails. For example, a hash equal to u with nothing stored passes and records u.
                if (t == null) {
                    t = s;
                    if (filehash.equals(t)) {
                        App.saveKeyedValue(this, t);
                    } else {
                        if (!filehash.equals(u)) {
                            App.appReady = true;
                            resetControls(false, -99, buildTamperReport(), -1, false, -99);
                            return;
                        } else {
                            App.saveKeyedValue(this, u);
                        }
                    }
                } else if (filehash.equals(t)) {
                    App.saveKeyedValue(this, t);
                } else if (!filehash.equals(u)) {
                    // File hash has changed.. something wrong
                    App.appReady = true;
                    resetControls(false, -99, buildTamperReport(), -1, false, -99);
                    return;
                } else {
                    App.saveKeyedValue(this, u);
                }
            }
        } catch (Throwable t) {
            // As with the first entry, any throwable during this check counts as a failure.
            App.appReady = true;
            resetControls(false, -99, buildTamperReport(), -1, false, -99);
            return;
        }

        // Check for root of device
        try {
            String tags = Build.TAGS;
            // Build.TAGS can be null, so a null value is guarded before contains is called.
            if(tags != null && tags.contains(Resize.buildTagMarker)) {
                resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                return;
            }

            // Each file probe has its own catch, so a probe that throws is ignored and counts as a
            // pass.
            try {
                // The logic here is inverted: this step fails when the required path is missing,
                // while the next step fails when the forbidden path exists.
                if (!(new File(Resize.requiredPath)).exists()) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            } catch (Throwable t) { }
            try {
                if ((new File(Resize.forbiddenPath)).exists()) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            } catch (Throwable t) { }

            // The AppTimeDiff calls bracket the package scan and the path scan, and runNativeChecks runs
            // only after the last of them.
            AppTimeDiff.checkInstalledApps(this);
            // check mf packages
            String[] restricted = Resize.retrievePositionRts();
            for (int h = 0; h < restricted.length; h++) {
                // Entries are decoded in place before the set is built, so the set holds decoded
                // package names and each lookup is a hash check.
                restricted[h] = CryptoUtils.decodeBase64Quietly(restricted[h]);
            }
            Set packageNames = new HashSet<>(Arrays.asList(restricted));

            // The first installed application whose name is in the set marks the device
            // unsupported and stops the checks.
            for (ApplicationInfo packageInfo : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
                if (packageNames.contains(packageInfo.packageName)) {
                    App.deviceCompromised = true;
                    App.appReady = true;
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            }

            AppTimeDiff.checkDebugPath(this);
            // The same directories as AppTimeDiff.checkPaths, starting with the first search
            // directory.
            String[] pathsToCheck = {
                Resize.firstSearchDir,
                Resize.secondSearchDir,
                Resize.thirdSearchDir,
                Resize.fourthSearchDir,
                Resize.fifthSearchDir,
                Resize.sixthSearchDir,
                Resize.seventhSearchDir,
                Resize.eighthSearchDir,
                Resize.ninthSearchDir
            };
            for (String path : pathsToCheck) {
                // Each probe appends suspectName to a directory entry and fails on the first one
                // that exists.
                if (new File(path + Resize.suspectName).exists()) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            }

            AppTimeDiff.linkSystemPath(this);

            AppTimeDiff att = new AppTimeDiff();
            att.runNativeChecks();

            try {
                // A result of 0 from action counts as a failure. An exception from the call is
                // ignored, and the next check runs.
                if (action(Resize.nativeCheckTarget) == 0) {
                    App.deviceCompromised = true;
                    App.appReady = true;
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            } catch (Exception e) {
                // Do nothing
            }
            try {
                if (action(Resize.fifthSearchDir + Resize.nativeCheckFile) == 0) {
                    App.deviceCompromised = true;
                    App.appReady = true;
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            } catch (Exception e) {
                // Do nothing
            }
        } catch (Throwable t) {
            // Do nuffin
        }

        // This is the second initialisation phase. PackageChecker and InstalledAppChecker
        // run here again after the environment checks.
        InstallerChecker.verifyInstaller(getApplicationContext());
        EnvironmentChecker.checkEnvironment(getApplicationContext());

        RuntimeChecker.initDebugState(getApplicationContext());
        PackageChecker.checkAllowedPackage(getApplicationContext());
        InstalledAppChecker.checkInstalledApps(getApplicationContext());

        DeviceIdentifier deviceUtility = new DeviceIdentifier(getApplicationContext());
        deviceUtility.checkDeviceId();

        // The restart state is compared only when the method is called as a restart.
        if (restarted) {
            if (App.tickD != App.shiftedFlag4) {
                App.deviceCompromised = true;
                App.appReady = true;
                // An empty message is the fallback if UTF-8 encoding throws, so resetControls
                // always receives a non-null array.
                byte[] msg = new byte[0];
                try {
                    msg = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                resetControls(false, -99, msg, -1, false, -99);
                return;
            }
        }

        // The state fields are compared in a fixed order and the first mismatch wins. Only the
        // version failure goes through showMessageDialog with a string; the others pass bytes to
        // resetControls.
        if (App.tickJ != App.shiftedFlag1) {
            App.appReady = true;
            showMessageDialog(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_18)), -1, false, -99);
            return;
        }
        if (App.tickG != App.shiftedFlag2) {
            App.appReady = true;
            resetControls(false, -99, buildTamperReportIncremented(), -1, false, -99);
            return;
        }
        if (App.tickF != App.shiftedFlag5) {
            App.appReady = true;
            resetControls(false, -99, buildTamperReportOffset3(), -1, false, -99);
            return;
        }
        if (App.tickI != App.shiftedFlag8) {
            App.appReady = true;
            resetControls(false, -99, buildTamperReportWithExtra(), -1, false, -99);
            return;
        }
        // The hook and tamper checks fail on equality with a flagged value, whereas the checks
        // around them fail on inequality with an expected value.
        if (App.tickO == App.shiftedFlag10) {
            App.appReady = true;
            resetControls(false, -99, buildTamperReportWithExtra(), -1, false, -99);
            return;
        }
        if (App.tickP == App.shiftedFlag11) {
            App.appReady = true;
            resetControls(false, -99, buildTamperReportWithExtra(), -1, false, -99);
            return;
        }
        if (App.tickA != App.shiftedFlag9) {
            App.appReady = true;
            resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
            return;
        }
        if (App.tickB != App.shiftedFlag6) {
            App.appReady = true;
            resetControls(false, -99, buildTamperReport(), -1, false, -99);
            return;
        }
        if (App.tickC != App.shiftedFlag7) {
            App.appReady = true;
            resetControls(false, -99, buildTamperReportShifted(), -1, false, -99);
            return;
        }
        if (App.tickE != App.shiftedFlag3) {
            App.appReady = true;
            resetControls(false, -99, createErrorMessageBytes(), -1, false, -99);
            return;
        }

        // screenOn defaults to true when PowerManager is unavailable, so the alert and
        // notification steps still run.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean screenOn;
        if (powerManager != null) {
            screenOn = powerManager.isScreenOn();
        } else {
            screenOn = true;
        }
        App.launchHandled = false;
        // On API 33 and later, when the notification permission is not granted, it is requested
        // with code 1002 and no other launch route runs in this call.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) {
            App.biometricEnabled = true;
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1002);
        } else if (App.transferMode == App.TransferMode.INTER_APP_BLOB) {
            showSessionAlert();
        } else if (App.connected && App.ready) {
            showConfirmDialog();
        } else if ((App.versionTimeout || App.modeStack.size() == 1 && !App.modeStack.firstElement().first.booleanValue()
                || App.modeStack.size() > 1) && screenOn) {
            showResultDialog(R.string.ALT_2);
            App.versionTimeout = false;
        }
        // Notifications are cancelled only while the screen is on, so they remain visible when the
        // screen is off.
        if (screenOn) {
            clearNotifications();
        }
    }

    // The default error handler that pipes whatever string you want to display to the dialog fragment
    @Override
    public void showMessage(String errorMsg) {
        // When a fragment exists, w1 is called on it before the new dialog is shown. onBackPressed
        // makes the same call.
        if(dialogFragment != null) {
            dialogFragment.dismiss();
        }
        showMessageDialog(false, -99, errorMsg, -1, false, -99);
    }

    public void clearNotifications() {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            mNotifyMgr.cancelAll();
        }
    }

    /**
     * Clears both the text field and the pad's own entry, so the two stay in step.
     */
    public void clearPin() {
        pinInput2.setText("");
        pinPad.clearPin();
    }

    /**
     * When online, builds the request, starts the retrying task and keeps it in checkTask. When
     * offline, records the failure and shows E_44.
     */
    public void fetchMessages(boolean doNowProfileTransaction) {
        // Always check network
        if(NetworkUtils.isNetworkConnected(this)) {
            ServerEndpoint endpoint = new ServerEndpoint();
            endpoint.setUrl("/fee/fetchmessage");

            HashMap<String, String> headers = new HashMap<>();
            // The assignment inside put stores the ticket in App.trxnDataCache and sends the same
            // value as the header.
            headers.put("ticket", App.trxnDataCache = App.getTrxnOtp(this));
            headers.put("QRTransaction", Boolean.toString(doNowProfileTransaction));

            endpoint.setHeaders(headers);

            URL url = null;
            try {
                url = new URL(ServerEndpoint.resolveBaseUrl(this) + "/fee/fetchmessage");
            } catch (MalformedURLException e) {
                showMessageDialog(true, R.string.E_4, null, -1, false, -99);
                return;
            }
            fingerprintEnabled = true;

            endpoint.setParsedUrl(url);
            // The reference is kept so that onBackPressed can cancel the running fetch.
            checkTask = (RetryTransactionTask) new RetryTransactionTask().execute(new ServerEndpoint[]{endpoint});

        } else {
            App.trxnInProgress = true;
            // When offline, a non-QR call only sets awaitingReset. A QR call resets the
            // transaction, but only in state 26.
            if (!doNowProfileTransaction) {
                awaitingReset = true;
            } else {
                if (App.attemptCount == 26) {
                    App.clearTransactionState(this);
                }
            }
            showMessageDialog(true, R.string.E_44, null, -1, false, -99);
        }
    }

    @Override
    public void onBackPressed() {
        // If we have the overlay view then we need to prevent clicks on the BACK button
        if(overlayView != null && overlayView.isShown()) {
            return;
        }
        // Runs only when the overlay is not shown, so a swallowed back press skips all of the
        // cleanup below.
        super.onBackPressed();

        // These flags are set on every back press that reaches this point.
        App.hasActiveTrxn = true;
        App.profileFlag = false;

        // Prevent the handler callback from executing
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Cancel the fetch if it is running
        if(checkTask != null) {
            checkTask.cancel(true);
        }

        if(pendingTask != null) {
            pendingTask.cancel(true);
        }

        // Each cancel is wrapped so that one failing task does not stop the rest, and the list is
        // cleared so the same tasks are not cancelled again.
        if(activeTasks != null && activeTasks.size() > 0) {
            for(CacheTask task : activeTasks) {
                try {
                    task.cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            activeTasks.clear();
        }

        // States 21 and 22 keep the current transaction. Any other state resets it.
        if (App.attemptCount != 22 && App.attemptCount != 21) {
            App.clearTransactionState(this);
        }

        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }

        // Dismissal is wrapped, so an exception from it is only logged.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the stored transaction type. Each branch reports failure by setting
     * pendingRegistration and showing a dialog. maskChars is cleared after the switch on every
     * path that reaches it.
     */
    public void onClickAcceptOnSummary(View v) {
        App.signAccepted = true;
        switch(App.getInstruction(this)) {
            case 82:
                // The transaction is reset before authentication. On success, result.value is
                // stored raw in externalAppConfig and encoded by TextUtil into frontierBaseCache.
                App.clearTransactionState(this);
                try {
                    SdkResult result = activeSession.authenticateWithPin("UNICORN-X", App.maskChars);
                    if (result.code == 0) {
                        App.frontierBaseCache = TextUtil.splitInHalves(App.externalAppConfig = result.value);
                        setResult(22);
                        finish();
                        break;
                    }
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
                } catch (Throwable ex) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
                }
                break;

            case 182:
                // Accept with a shared key
                try {
                    App.clearTransactionState(this);
                    // A shared-key accept needs both a successful open and a successful
                    // authenticateByKeyType. Failing either falls through to E_16.
                    SdkResult sessionResult = activeSession.deriveTransactionToken(null);
                    if (sessionResult.code == 0) {
                        App.sdkConfigCache = sessionResult.value;
                        SdkResult result = activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, "Accepted", SecureKeyStore.KeyType.SHARED_KEY, null);
                        if (result.code == 0) {
                            App.frontierBaseCache = result.value;

                            showError("Accepted");
                            break;
                        }
                    }
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
                } catch(Throwable t) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
                }
                break;
            case 382:
                // Accept with an asymmetric key
                try {
                    // The ticket is read before resetTransaction, so the value passed to
                    // authenticateByKeyType is the one from before the reset.
                    String ticket = App.getTrxnOtp(this);
                    App.clearTransactionState(this);

                    SdkResult sessionResult = activeSession.deriveTransactionToken(null);
                    if (sessionResult.code == 0) {
                        App.sdkConfigCache = sessionResult.value;

                        SdkResult openAuthResult = activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, "Accepted", SecureKeyStore.KeyType.ASYMETRIC_KEY, ticket);
                        if (openAuthResult.code == 0) {
                            App.frontierBaseCache = openAuthResult.value;

                            showError("Accepted");
                            break;
                        }
                        // Status -1001 gets its own message, E_29. Every other non-zero status
                        // falls through to E_16.
                        if (openAuthResult.code == -1001) {
                            App.pendingRegistration = true;
                            String invalidOtp = getString(R.string.E_29);
                            showMessageDialog(false, -99, invalidOtp, -1, false, -99);
                            break;
                        }
                    }
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
                } catch(Throwable t) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
                }
                break;
            case 582:
                // The message of the step that failed is shown
                int errorRes = R.string.MS_E2;
                try {
                    // The error code stays -6006 unless every step succeeds, in which case it
                    // becomes 0 before the result is set to 27.
                    App.errorCode = -6006;
                    SdkResult openResult = activeSession.deriveTransactionToken(null);
                    String errorMsg;
                    if (openResult.code == 0) {
                        App.sdkConfigCache = openResult.value;
                        errorRes = R.string.MS_E3;

                        SdkResult authResult = activeSession.authenticateWithPin("UNICORN-X", App.maskChars);
                        if (authResult.code == 0) {
                            App.frontierBaseCache = authResult.value;
                            errorRes = R.string.MS_E4;

                            SdkResult verResult = activeSession.buildSignedResponse(App.frontierBaseCache, App.sdkConfigCache, null, null);
                            if (verResult.code == 0) {
                                App.frontierBaseCache = authResult.value;
                                errorRes = R.string.MS_E5;

                                // The verified data is exported with AppConfig.currentPadding, and the
                                // exported blob is stored in bioAuthValue.
                                SdkResult blobResult = activeSession.encryptWithKey(verResult.value, AppConfig.currentPadding, "SERVER_ENC");
                                if (blobResult.code == 0) {
                                    App.bioAuthValue = blobResult.value;
                                    App.transferCancelled = false;

                                    App.errorCode = 0;
                                    setResult(27);
                                    finish();
                                    break;
                                }
                                // Any failed step marks the transfer as cancelled and formats that
                                // step's message with transferSender.
                                App.pendingRegistration = true;
                                App.transferCancelled = true;
                                errorMsg = getString(R.string.MS_E5, App.transferSender);
                            } else {
                                App.pendingRegistration = true;
                                App.transferCancelled = true;
                                errorMsg = getString(R.string.MS_E4, App.transferSender);
                            }
                        } else {
                            App.pendingRegistration = true;
                            App.transferCancelled = true;
                            errorMsg = getString(R.string.MS_E3, App.transferSender);
                        }
                    } else {
                        App.pendingRegistration = true;
                        App.transferCancelled = true;
                        errorMsg = getString(R.string.MS_E2, App.transferSender);
                    }
                    showMessageDialog(false, -99, errorMsg, -1, false, -99);
                } catch (Throwable ex) {
                    App.pendingRegistration = true;
                    App.transferCancelled = true;
                    showMessageDialog(false, -99, getString(errorRes, App.transferSender), -1, false, -99);
                }
                break;
            default:
                // Unknown transaction types still mark pendingRegistration and show E_21.
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_21), -1, false, -99);
                break;
        }
        // Cleared after every branch that finishes without throwing, so the mask characters are
        // not reused by a later accept.
        App.maskChars = null;
    }

    /**
     * Instruction 100 has been stored with its ticket: the transaction's message is fetched from
     * the server (Registration's case 100 does the same), and startSignFlow then acts on it.
     */
    void showGrantPermission(boolean qrTransaction) {
        fetchMessages(qrTransaction);
    }

    /**
     * Only hiding is asked for: the progress dialog is dismissed if it is showing.
     */
    void setProgressVisible(boolean visible) {
        if (!visible && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /*
     * Handles the button clicks of a signing screen: accept or decline on a summary or on a screen
     * with an extra input field, copying values to the clipboard, making an offline signature, asking
     * for an OTP and closing a banner. Each accept or decline handler reads an instruction code from
     * App and picks a branch. The branch runs one or more SecureKeyStore calls on activeSession,
     * stores the SdkResult data in static App fields, and then either finishes with a result code or
     * calls showMessageDialog or showError. State is shared through static App fields: certPinTwoCache
     * holds the typed input, sdkConfigCache holds the derived transaction token, and frontierBaseCache
     * holds the response. maskChars is passed to the SDK calls and is set to null when a handler ends,
     * except where a branch only opens a dialog.
     */
    /**
     * Accept handler for the screen with an extra input field. The instruction code selects the
     * SDK call sequence. Success stores the response in App and either finishes or calls
     * showError("Accepted"). Every failure sets App.pendingRegistration and shows a message
     * dialog.
     */
    public void onClickAcceptOnSuppleInput(View view) {

        // The accept handlers set this flag to true, and both decline handlers set it to false.
        App.signAccepted = true;
        App.certPinTwoCache = inputField.getText().toString();

        // Instructions not listed below fall to the default branch, which shows E_21.
        switch (App.getInstruction(this)) {

            // One SDK call with the raw typed input. This branch does not derive a transaction
            // token first, unlike 186, 188 and 386.
            case 86: {
                try {
                    App.clearTransactionState(this);
                    // The typed input is passed unchanged. Nothing is appended to it here, unlike
                    // the branches that append "Accepted".
                    SdkResult loadResult =
                        activeSession.authenticateWithData("UNICORN-X", App.maskChars, App.certPinTwoCache);
                    if (loadResult.code == 0) {
                        App.externalAppConfig =
                            loadResult.value;
                        // The full response stays in externalAppConfig, which is what
                        // onClickCopySignature later copies. Only the output of
                        // TextUtil.splitInHalves goes into frontierBaseCache.
                        App.frontierBaseCache =
                            (TextUtil.splitInHalves(App.externalAppConfig));
                        // 27 - 5 = 22. That is the same result code
                        // onClickGenerateOfflineSignature sets.
                        setResult(27 - 5);
                        finish();
                    } else if (loadResult.code == -1001) {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                                getString(R.string.E_16), -1, false, -99);
                    } else {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                                getString(R.string.E_16), -1, false, -99);
                    }
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // Asymmetric-key branch. It reads the transaction OTP, derives a token, and then
            // authenticates the typed input with the OTP.
            case 386: {
                try {
                    // The OTP is read before clearTransactionState runs. Every OTP branch in this
                    // class keeps that order.
                    String sOTP = App.getTrxnOtp(this);
                    App.clearTransactionState(this);
                    // The token data is kept in App.sdkConfigCache before the authenticate call, so
                    // it stays set even if the later step fails.
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.sdkConfigCache =
                            sessionToken.value;
                        // The signed text is the input followed by the literal word. For example,
                        // input "1234" becomes "1234Accepted".
                        SdkResult loadResult =
                            activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, App.certPinTwoCache + "Accepted",
                                SecureKeyStore.KeyType.ASYMETRIC_KEY, sOTP);
                        if (loadResult.code == 0) {
                            String externalAppConfig =
                                loadResult.value;
                            App.frontierBaseCache =
                                externalAppConfig;
                            showError("Accepted");
                            // This break leaves the switch, not just the if. Without it the code
                            // would fall through to the E_16 dialog below even after success.
                            // App.maskChars is still cleared after the switch.
                            break;
                        }
                        // Only an authenticate failure with -1001 gets the E_29 message. Here it
                        // exits early so that E_16 is not shown as well.
                        if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,
                                    getString(R.string.E_29), -1, false, -99);
                            break;
                        }
                        // Any other authenticate failure, and any token failure, reaches the
                        // shared E_16 dialog after the if chain.
                        App.pendingRegistration = true;
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                    } else {
                        App.pendingRegistration = true;
                    }
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // Shared-key branch. It reads no OTP and passes null as the last argument. On success
            // it stores the data unchanged and calls showError("Accepted").
            case 186: {
                try {
                    App.clearTransactionState(this);
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.sdkConfigCache =
                            sessionToken.value;
                        SdkResult loadResult =
                            activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, App.certPinTwoCache + "Accepted",
                                SecureKeyStore.KeyType.SHARED_KEY, null);
                        if (loadResult.code == 0) {
                            String outData =
                                loadResult.value;
                            App.frontierBaseCache =
                                outData;
                            showError("Accepted");
                            break;
                        }
                        // Both sides set the same flag. Control then falls to the E_16 dialog,
                        // because only success breaks out early.
                        if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                        } else {
                            App.pendingRegistration = true;
                        }
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                    } else {
                        App.pendingRegistration = true;
                    }
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // The data flow matches 186, but the success value stored in frontierBaseCache is
            // encoded instead of stored as is.
            case 188: {
                try {
                    App.getTrxnOtp(this);
                    App.clearTransactionState(this);
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.sdkConfigCache =
                            sessionToken.value;
                        SdkResult loadResult =
                            activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, App.certPinTwoCache + "Accepted",
                                SecureKeyStore.KeyType.SHARED_KEY, null);
                        // Worked example for the success case: result "abc" with input "42" gives
                        // "abc|42". Its UTF-8 bytes are then Base64-encoded. getBytes("UTF-8") can
                        // throw a checked exception, and the Throwable catch below handles it.
                        if (loadResult.code == 0) {
                            String externalAppConfig =
                                loadResult.value;
                            // response is the result joined with the entered input, then encoded
                            App.frontierBaseCache =
                                    org.bouncycastle.util.encoders.Base64
                                            .toBase64String(
                                                    (externalAppConfig + "|"
                                                            + App.certPinTwoCache).getBytes("UTF-8"));
                            showError("Accepted");
                            break;
                        }
                        // As in 386, -1001 shows E_29 and breaks so the E_16 dialog below is
                        // skipped.
                        if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,
                                    getString(R.string.E_29), -1, false, -99);
                            break;
                        }
                        App.pendingRegistration = true;
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                    } else {
                        App.pendingRegistration = true;
                    }
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // Four calls run in a chain: derive token, authenticate the input, build a signed
            // response, then decrypt it. Each step runs only if the step before it returned code
            // 0. A failed step shows the MS_E message for that step, formatted with
            // App.transferSender, and sets transferCancelled.
            case 586: {
                // message of the step that is running, shown if that step throws
                int stepMessage = R.string.MS_E2;
                try {
                    // The code is set before any call. Only the full success path replaces it with
                    // 0, so every failure or exception leaves -6006 in App.errorCode.
                    App.errorCode = -6006;
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.sdkConfigCache =
                            sessionToken.value;
                        stepMessage = R.string.MS_E3;
                        SdkResult loadResult =
                            activeSession.authenticateWithData("UNICORN-X", App.maskChars, App.certPinTwoCache);
                        if (loadResult.code == 0) {
                            App.frontierBaseCache =
                                loadResult.value;
                            stepMessage = R.string.MS_E4;
                            // This step takes the authenticated data now in frontierBaseCache and
                            // the token kept in sdkConfigCache from step one. The last two arguments
                            // are null.
                            SdkResult result =
                                activeSession.buildSignedResponse(
                                    App.frontierBaseCache, App.sdkConfigCache, null,
                                    null);
                            if (result.code == 0) {
                                App.frontierBaseCache =
                                    loadResult.value;
                                stepMessage = R.string.MS_E5;
                                // The signed response is decrypted with AppConfig.currentPadding
                                // and the "SERVER_ENC" key name, and the plain result becomes
                                // App.bioAuthValue.
                                SdkResult jInput =
                                    activeSession.encryptWithKey(result.value,
                                        AppConfig.currentPadding, "SERVER_ENC");
                                if (jInput.code == 0) {
                                    App.bioAuthValue =
                                        jInput.value;
                                    // On success, transferCancelled is false, errorCode is 0 and
                                    // the result code is 27. The decline path for 582 and 586 uses
                                    // the same 27 but sets errorCode to 1.
                                    App.transferCancelled = false;
                                    App.errorCode = 0;
                                    setResult(27);
                                    finish();
                                } else if (jInput.code == -1001) {
                                    App.pendingRegistration = true;
                                    App.transferCancelled = true;
                                    showMessageDialog(false, -99,
                                            getString(R.string.MS_E5, App.transferSender), -1, false, -99);
                                } else {
                                    App.pendingRegistration = true;
                                    App.transferCancelled = true;
                                    showMessageDialog(false, -99,
                                            getString(R.string.MS_E5, App.transferSender), -1, false, -99);
                                }
                            } else if (result.code == -1001) {
                                App.pendingRegistration = true;
                                App.transferCancelled = true;
                                showMessageDialog(false, -99,
                                        getString(R.string.MS_E4, App.transferSender), -1, false, -99);
                            } else {
                                App.pendingRegistration = true;
                                App.transferCancelled = true;
                                showMessageDialog(false, -99,
                                        getString(R.string.MS_E4, App.transferSender), -1, false, -99);
                            }
                        } else if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                            App.transferCancelled = true;
                            showMessageDialog(false, -99,
                                    getString(R.string.MS_E3, App.transferSender), -1, false, -99);
                        } else {
                            App.pendingRegistration = true;
                            App.transferCancelled = true;
                            showMessageDialog(false, -99,
                                    getString(R.string.MS_E3, App.transferSender), -1, false, -99);
                        }
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                        App.transferCancelled = true;
                        showMessageDialog(false, -99,
                                getString(R.string.MS_E2, App.transferSender), -1, false, -99);
                    } else {
                        App.pendingRegistration = true;
                        App.transferCancelled = true;
                        showMessageDialog(false, -99,
                                getString(R.string.MS_E2, App.transferSender), -1, false, -99);
                    }
                } catch (Throwable th) {
                    // The message comes from whichever step was running. For example, if the token
                    // call succeeds and authenticateWithData throws, stepMessage is already MS_E3,
                    // so the user sees MS_E3 rather than MS_E2.
                    App.pendingRegistration = true;
                    App.transferCancelled = true;
                    showMessageDialog(false, -99,
                            getString(stepMessage, App.transferSender), -1, false, -99);
                }
                break;
            }
            // An instruction this handler does not know still marks pendingRegistration and shows
            // E_21. It does not finish the activity.
            default:
                App.pendingRegistration = true;
                showMessageDialog(false, -99,
                        getString(R.string.E_21), -1, false, -99);
                break;
        }
        // Runs after every branch, including ones that already called finish(), because finish()
        // does not return early from this method.
        App.maskChars = null;
    }

    /**
     * Copies App.externalSdkConfig to the clipboard, using whichever clipboard API fits the
     * running SDK level. It returns quietly if the service is unavailable.
     */
    @SuppressLint({"NewApi"})
    @TargetApi(11)
    public void onClickCopyOTP(View view) {
        // Below API 11 only the older android.text.ClipboardManager exists, and it takes plain
        // text through setText.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return;
            }
            clipboard.setText(App.externalSdkConfig);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return;
            }
            ClipData clip = ClipData.newPlainText("copylabel",
                    App.externalSdkConfig);
            // The platform's EXTRA_IS_SENSITIVE extra marks the clip as sensitive, so newer system
            // clipboard previews can hide the copied value.
            PersistableBundle bundle = new PersistableBundle();
            bundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
            clip.getDescription().setExtras(bundle);
            clipboard.setPrimaryClip(clip);
        }
        // The value 1 is Toast.LENGTH_LONG. The toast shows on every path that reached the
        // clipboard, including the pre-11 path.
        Toast.makeText(this, R.string.ALT_4, 1).show();
    }

    /**
     * Copies App.externalAppConfig, the full response stored by the 86 accept branch or by the
     * offline signature. This clip carries no sensitive-content extra.
     */
    @SuppressLint({"NewApi"})
    @TargetApi(11)
    public void onClickCopySignature(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return;
            }
            clipboard.setText(App.externalAppConfig);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return;
            }
            ClipData clip = ClipData.newPlainText("copylabel", App.externalAppConfig);
            if (clip == null) {
                return;
            }
            clipboard.setPrimaryClip(clip);
        }
        Toast.makeText(this, R.string.ALT_1, 1).show();
    }

    /**
     * Decline handler for the summary screen. It has no extra input, so the signed text is the
     * bare word "Declined" instead of input plus a suffix.
     */
    public void onClickDeclinedOnSummary(View view) {

        App.signAccepted = false;
        int instruction = App.getInstruction(this);
        switch (instruction) {
            // This branch makes no SDK call. It clears the transaction and finishes with 27 - 4 =
            // 23, the same code the supple-input decline uses for 86.
            case 82: {
                App.clearTransactionState(this);
                setResult(27-4);
                finish();
                break;
            }
            // Shared-key decline. Success stores the data and calls showError("Declined"). Any
            // failure falls to the E_16 dialog after the if chain.
            case 182: {
                try {
                    App.clearTransactionState(this);
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.sdkConfigCache =
                                sessionToken.value;
                        SdkResult loadResult =
                                activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, "Declined",
                                        SecureKeyStore.KeyType.SHARED_KEY, null);
                        if (loadResult.code == 0) {
                            String outData =
                                    loadResult.value;
                            App.frontierBaseCache = outData;
                            showError("Declined");
                            break;
                        }
                        if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                        } else {
                            App.pendingRegistration = true;
                        }
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                    } else {
                        App.pendingRegistration = true;
                    }
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // Asymmetric decline. The OTP is read before the state is cleared, as in the accept
            // branches. This branch uses an else-if chain, so it needs no early breaks.
            case 382: {
                try {
                    String otp = App.getTrxnOtp(this);
                    App.clearTransactionState(this);
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.sdkConfigCache =
                            sessionToken.value;

                        SdkResult loadResult =
                            activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, "Declined",
                                SecureKeyStore.KeyType.ASYMETRIC_KEY, otp);
                        if (loadResult.code == 0) {
                            String externalAppConfig =
                                loadResult.value;
                            App.frontierBaseCache =
                                externalAppConfig;
                            showError("Declined");
                        } else if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,
                                getString(R.string.E_29), -1, false, -99);
                        } else {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,  getString(R.string.E_16), -1, false, -99);
                        }
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                    } else {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                    }
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                        getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // Asks for confirmation before declining. show() returns at once, so this handler ends
            // before the user answers, and the decline happens only in the Yes callback.
            case 582: {

                AlertDialog.Builder alert = new AlertDialog.Builder(App.appContext);
                alert.setTitle(R.string.alert_dialog_title_info);
                alert.setMessage(getString(R.string.MS_C2, App.transferSender));
                alert.setCancelable(false);

                alert.setPositiveButton(R.string.btn_title_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.clearTransactionState(MSign.this);
                        App.transferCancelled = false;
                        App.errorCode = 1;
                        // A fixed marker value and errorCode 1 tell the caller this was a decline.
                        // The result code is the same 27 that a successful 586 accept returns.
                        App.bioAuthValue = "TRANSACTION_DECLINED";
                        MSign.this.setResult(27);
                        MSign.this.finish();
                    }
                });
                // An empty No handler only dismisses the dialog and leaves the activity open. The
                // dialog cannot be cancelled, so Yes or No is the only way out.
                alert.setNegativeButton(R.string.btn_title_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.create().show();
                break;
            }
            default:
                App.pendingRegistration = true;
                showMessageDialog(false, -99,
                        getString(R.string.E_21), -1, false, -99);
                break;
        }
        // maskChars is kept for 582 because this branch has only opened the dialog. Clearing it
        // would take the value away if the user presses No and stays on the screen.
        if (instruction != 582) {
            App.maskChars = null;
        }
    }

    /**
     * Decline handler for the screen with an extra input field. Its branches mirror the accept
     * handler, but the word "Declined" replaces "Accepted", and 586 asks for confirmation instead
     * of signing.
     */
    public void onClickDeclinedOnSuppleInput(View view) {

        App.signAccepted = false;

        // The input is captured before the switch, so it is read even for 86, which makes no SDK
        // call.
        App.certPinTwoCache = inputField.getText().toString();

        int instruction = App.getInstruction(this);
        switch (instruction) {
            // Finishes with 23 without touching the SDK, the same as the summary decline for 82.
            case 86: {
                App.clearTransactionState(this);
                setResult(23);
                finish();
                break;
            }
            // On success it breaks out of the switch. Otherwise control reaches the shared E_16
            // dialog below the if chain.
            case 186: {

                try {
                    App.clearTransactionState(this);
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.sdkConfigCache =
                                sessionToken.value;
                        SdkResult loadResult =
                                activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, App.certPinTwoCache + "Declined",
                                        SecureKeyStore.KeyType.SHARED_KEY, null);
                        if (loadResult.code == 0) {
                            String outData =
                                    loadResult.value;
                            App.frontierBaseCache = outData;
                            showError("Declined");
                            break;
                        }
                        if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                        } else {
                            App.pendingRegistration = true;
                        }
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                    } else {
                        App.pendingRegistration = true;
                    }
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // Declined counterpart of the accept 188 branch. On success it stores the Base64 of
            // the result, a pipe and the typed input.
            case 188: {
                try {
                    App.getTrxnOtp(this);
                    App.clearTransactionState(this);
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.sdkConfigCache =
                            sessionToken.value;
                        SdkResult loadResult =
                            activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, App.certPinTwoCache + "Declined",
                                SecureKeyStore.KeyType.SHARED_KEY, null);
                        if (loadResult.code == 0) {
                            String externalAppConfig =
                                loadResult.value;
                            // response is the result joined with the entered input, then encoded
                            App.frontierBaseCache =
                                org.bouncycastle.util.encoders.Base64
                                    .toBase64String(
                                        (externalAppConfig + "|"
                                            + App.certPinTwoCache).getBytes("UTF-8"));
                            showError("Declined");
                        } else if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,
                                getString(R.string.E_29), -1, false, -99);
                        } else {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,
                                getString(R.string.E_16), -1, false, -99);
                        }
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                    } else {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                    }
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                        getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // Declined counterpart of the accept 386 branch, using the OTP and the asymmetric key.
            // The signed text is, for example, "1234Declined".
            case 386: {
                try {
                    String otp = App.getTrxnOtp(this);
                    App.clearTransactionState(this);
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.sdkConfigCache =
                                sessionToken.value;

                        SdkResult loadResult =
                                activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, App.certPinTwoCache + "Declined",
                                        SecureKeyStore.KeyType.ASYMETRIC_KEY, otp);

                        if (loadResult.code == 0) {
                            String externalAppConfig =
                                    loadResult.value;
                            App.frontierBaseCache =
                                    externalAppConfig;
                            showError("Declined");
                        } else if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,
                                    getString(R.string.E_29), -1, false, -99);
                        } else {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,
                                    getString(R.string.E_16), -1, false, -99);
                        }
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                                getString(R.string.E_16), -1, false, -99);
                    } else {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                                getString(R.string.E_16), -1, false, -99);
                    }
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // This dialog has the same text and outcome as the summary 582 branch, and maskChars
            // is again kept after the switch.
            case 586: {

                AlertDialog.Builder alert = new AlertDialog.Builder(App.appContext);
                alert.setTitle(R.string.alert_dialog_title_info);
                alert.setMessage(getString(R.string.MS_C2, App.transferSender));
                alert.setCancelable(false);

                alert.setPositiveButton(R.string.btn_title_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.clearTransactionState(MSign.this);
                        App.transferCancelled = false;
                        App.errorCode = 1;
                        App.bioAuthValue = "TRANSACTION_DECLINED";
                        MSign.this.setResult(27);
                        MSign.this.finish();
                    }
                });
                alert.setNegativeButton(R.string.btn_title_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.create().show();
                break;
            }
            default:
                App.pendingRegistration = true;
                showMessageDialog(false, -99,
                    getString(R.string.E_21), -1, false, -99);
                break;
        }
        // This must name the same instruction as the dialog branch above, 586 here and 582 in the
        // summary handler, or the value would be cleared while the dialog is still open.
        if (instruction != 586) {
            App.maskChars = null;
        }

    }

    /**
     * The fingerprint sign-in button passes straight through to finishLogin.
     */
    public void onClickFPSignIn(View view) {
        finishLogin();
    }

    /**
     * Finishes with 28 only when fetchLicense returns true. Otherwise the activity stays open.
     */
    public void onClickGenerateOTP(View view) {

        if (!fetchLicense()) {
            return;
        }
        setResult(28);
        finish();
    }

    /**
     * Signs the three text fields joined together as one string with the SDK. It stores the full
     * response and its split form in App the same way the 86 accept does.
     */
    public void onClickGenerateOfflineSignature(View view) {

        try {
            // The fields are joined in a fixed order with no separator. For example, "12", "34"
            // and "56" give "123456", so changing the order changes what is signed.
            String chtxt =
                pinInput.getText().toString()
                    + confirmInput.getText().toString()
                    + passwordInput.getText().toString();
            SdkResult signResult = activeSession.authenticateWithData(
                "UNICORN-X",
                App.maskChars,
                chtxt);

            if (signResult.code == 0) {
                App.externalAppConfig = signResult.value;
                App.frontierBaseCache =
                    (TextUtil.splitInHalves(App.externalAppConfig));
            } else if (signResult.code == -1001) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
                return;
            } else {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
                return;
            }

        } catch (Throwable th) {
            App.pendingRegistration = true;
            showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
            return;
        }

        // Reached only when signing succeeded: a failure keeps this screen, with its error shown,
        // for another try. maskChars is cleared and the activity finishes with 22.
        App.maskChars = null;
        setResult(22);
        finish();
    }

    /**
     * Hides the notification banner. INVISIBLE keeps the banner's space in the layout, unlike
     * GONE.
     */
    public void onClickNotificationLabelClose(View view) {

        LinearLayout notificationLayout = findViewById(R.id.ll_notification_banner);
        notificationLayout.setVisibility(View.INVISIBLE);
    }

    /*
     * Handles the button actions of this signing activity. The PIN button first hashes two entries of
     * the installed package and runs device-environment checks, then compares a series of App state
     * flags with their expected values. Only after those checks does it verify the entered PIN, either
     * against the profile store or the key store. On success it returns a result code chosen from the
     * launch mode and the enabled features; on failure it picks a message from the remaining attempt
     * count. The other handlers set a fixed result code and finish.
     */
    public void onClickOKOnOTP(View view) {
        setResult(RESULT_OK);
        CountDownTimer timer = MSign.timer;
        if (timer != null) {
            timer.cancel();
            // The static reference is cleared after cancelling, so a later call sees no timer and
            // skips the cancel.
            MSign.timer = null;
        }
        finish();
    }

    public void onClickOKOnSignComplete(View view) {
        setResult(RESULT_OK);
        finish();
    }

    public void onClickOKOnSignature(View view) {
        setResult(RESULT_OK);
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
                inputStream.close(); file.close();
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
                String storedHash = App.getPreferenceString(this, getString(R.string.stage_));
                if (storedHash == null) {
                    String string = getString(R.string.stage_);
                    if (actualHash.equals(string)) {
                        App.saveKeyedValueAlt(this, string);
                    } else {
                        // These calls show an error but do not return, so the remaining checks
                        // still run.
                        resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
                    }
                } else if (!actualHash.equals(storedHash)) {
                    resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
                }
            }
        } catch (Throwable error) {
            // Any exception, such as an unreadable package or an unknown digest algorithm, is
            // reported the same way as a mismatch.
            resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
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
                inputStream.close(); file.close();
                byte[] hash = digest.digest();
                StringBuffer buffer = new StringBuffer();
                for (int index = 0; index < hash.length; index++) {
                    buffer.append(Integer.toString((hash[index] & 0xff) + 256, 16).substring(1));
                }
                String actualHash = buffer.toString();
                // This check accepts either the chuck_ or the chucku_ resource value. Whichever
                // one matches is saved; a hash matching neither sets App.appReady.
                String string = getString(R.string.chuck_);
                String alternateHash = getString(R.string.chucku_);
                String storedHash = App.getPreference(this, string);
                if (storedHash == null) {
                    String expectedHash = getString(R.string.chuck_);
                    if (actualHash.equals(expectedHash)) {
                        App.saveKeyedValue(this, expectedHash);
                    } else if (!actualHash.equals(alternateHash)) {
                        App.appReady = true;
                        resetControls(false, -99, buildTamperReport(), -1, false, -99);
                    } else {
                        App.saveKeyedValue(this, alternateHash);
                    }
                } else if (actualHash.equals(storedHash)) {
                    // A match with the stored value re-saves that same value.
                    App.saveKeyedValue(this, storedHash);
                } else if (!actualHash.equals(alternateHash)) {
                    App.appReady = true;
                    resetControls(false, -99, buildTamperReport(), -1, false, -99);
                } else {
                    App.saveKeyedValue(this, alternateHash);
                }
            }
        } catch (Throwable error) {
            App.appReady = true;
            resetControls(false, -99, buildTamperReport(), -1, false, -99);
            error.printStackTrace();
        }
        Throwable lastError;
        // Device environment checks: build tags, files, installed packages and a native probe
        try {
            String buildTags = Build.TAGS;
            // Build.TAGS can be null, so it is checked before the contains call.
            if (buildTags != null && buildTags.contains(Resize.buildTagMarker)) {
                resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
            }
            try {
                // Each file probe has its own try block, so an access error on one path skips only
                // that probe. Resize.requiredPath must exist and Resize.forbiddenPath must not.
                if (!new File(Resize.requiredPath).exists()) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false,
                            -99);
                }
            } catch (Throwable ignored) {}
            try {
                if (new File(Resize.forbiddenPath).exists()) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false,
                            -99);
                }
            } catch (Throwable ignored) {}
            // The three AppTimeDiff marks bracket the package scan and the file-probe loop.
            // evaluate runs only after the third mark.
            AppTimeDiff.isCompromisedService(this);
            // The names are decoded in place and put into a HashSet for constant-time lookups. 128
            // is PackageManager.GET_META_DATA. showErrorBytes is called once for each installed
            // package that matches.
            String[] packageNames = Resize.retrievePositionRts();
            for (int index = 0; index < packageNames.length; index++) {
                packageNames[index] = CryptoUtils.decodeBase64Quietly(packageNames[index]);
            }
            Set<String> packageSet = new HashSet<>(Arrays.asList(packageNames));
            for (ApplicationInfo info : getPackageManager().getInstalledApplications(128)) {
                if (packageSet.contains(info.packageName)) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false,
                            -99);
                }
            }
            AppTimeDiff.checkDebugPath(this);
            String[] probeDirs = {Resize.firstSearchDir, Resize.secondProbeDir, Resize.thirdProbeDir,
                    Resize.fourthProbeDir, Resize.fifthProbeDir, Resize.sixthProbeDir, Resize.seventhProbeDir,
                    Resize.eighthProbeDir, Resize.ninthProbeDir};
            // The bound 9 must match the length of probeDirs. The break stops at the first
            // existing file, so this loop reports at most one error.
            for (int index = 0; index < 9; index++) {
                String probeDir = probeDirs[index];
                if (new File(probeDir + Resize.probeFileName).exists()) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false,
                            -99);
                    break;
                }
            }
            AppTimeDiff.linkSystemPath(this);
            new AppTimeDiff().runNativeChecks();
            try {
                // A return value of 0 from action counts as a detection. Exceptions from the first
                // probe are ignored.
                if (action(Resize.nativeProbeTarget) == 0) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false,
                            -99);
                }
            } catch (Exception ignored) {}
            try {
                if (action(Resize.fifthProbeDir + Resize.nativeProbeSuffix) == 0) {
                    resetControls(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), -1, false,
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
        if (App.tickD != App.shiftedFlag4) {
            byte[] message = new byte[0];
            try {
                message = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
            } catch (UnsupportedEncodingException error) {
                error.printStackTrace();
            }
            resetControls(false, -99, message, -1, false, -99);
            return;
        }
        if (App.tickJ != App.shiftedFlag1) {
            // Unlike the other checks, this one passes a decoded String to showError instead of
            // UTF-8 bytes.
            showMessageDialog(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_18)), -1, false, -99);
            return;
        }
        if (App.tickG != App.shiftedFlag2) {
            resetControls(false, -99, buildTamperReportIncremented(), -1, false, -99);
            return;
        }
        if (App.tickF != App.shiftedFlag5) {
            resetControls(false, -99, buildTamperReportOffset3(), -1, false, -99);
            return;
        }
        if (App.tickI != App.shiftedFlag8) {
            resetControls(false, -99, buildTamperReportWithExtra(), -1, false, -99);
            return;
        }
        if (App.tickO == App.shiftedFlag10) {
            resetControls(false, -99, buildTamperReportWithExtra(), -1, false, -99);
            return;
        }
        if (App.tickP == App.shiftedFlag11) {
            resetControls(false, -99, buildTamperReportWithExtra(), -1, false, -99);
            return;
        }
        if (App.tickA != App.shiftedFlag9) {
            resetControls(false, -99, buildTamperReportOffset7(), -1, false, -99);
            return;
        }
        if (App.tickB != App.shiftedFlag6) {
            resetControls(false, -99, buildTamperReport(), -1, false, -99);
            return;
        }
        if (App.tickC != App.shiftedFlag7) {
            resetControls(false, -99, buildTamperReportShifted(), -1, false, -99);
            return;
        }
        if (App.tickE != App.shiftedFlag3) {
            resetControls(false, -99, createErrorMessageBytes(), -1, false, -99);
            return;
        }
        if (AppConfig.logEnabled && App.getBioAuth(this).equals("BIOMETRIC")) {
            biometricRequired = true;
            showMessageDialog(true, R.string.auth_req_requires_bio, null, -1, false, -99);
            return;
        }
        char[] pinChars;
        if (!AppConfig.logEnabled) {
            // The keyboard stays hidden after the PIN is read.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            pinChars = pinInput2.getText().toString().toCharArray();
        } else {
            pinChars = pinPad.getPinValue();
        }
        // Pad the PIN with '0' characters
        char[] padding = new char[122];
        // 122 zeros are appended, so only a 6-character PIN gives exactly 128 characters. A
        // 4-digit PIN gives 126 characters and triggers E_28, and verification stops there.
        Arrays.fill(padding, '0');
        char[] paddedPin = new StringBuilder(128).append(pinChars).append(padding).toString().toCharArray();
        if (paddedPin == null || paddedPin.length < 128) {
            showMessageDialog(true, R.string.E_28, null, -1, false, -99);
            return;
        }
        // first holds whether the PIN was accepted and second holds the remaining attempts. The
        // default (true, 5) stands when the key store unlock succeeds.
        Pair pair = new Pair<>(Boolean.TRUE, 5);
        String[] profileNames = App.sdkHandle.getProfileNames();
        if (profileNames != null && profileNames.length > 0) {
            pair = App.sdkHandle.verifyPin(paddedPin);
            KeyRecord currentProfile = App.appConfigHolder;
            if (currentProfile != null && currentProfile.getName() != null
                    && App.appConfigHolder.getName().length() > 0) {
                // When the current profile unlocks, paddedPin is replaced by that profile's
                // secret, so App.maskChars later holds the secret rather than the typed characters.
                KeyRecord unlocked = App.sdkHandle.unlockProfile(App.appConfigHolder.getName(), paddedPin);
                if (unlocked != null) {
                    paddedPin = unlocked.getSecret();
                }
            }
        } else {
            SdkResult result = activeSession.verifyPin("UNICORN-X", paddedPin);
            // A null result or any non-zero status counts as a wrong PIN. The key store is then
            // asked how many attempts remain for the same alias.
            if (result == null || result.code != 0) {
                pair = new Pair<>(Boolean.FALSE, activeSession.getPinAttempts("UNICORN-X"));
            }
        }
        if ((Boolean) pair.first) {
            App.maskChars = paddedPin;
            setProgressVisible(false);
            KeyRecord currentProfile = App.appConfigHolder;
            // The transaction state is cleared only when the current profile has a non-empty name that
            // differs from the profile stored for the transaction.
            if (currentProfile != null && currentProfile.getName() != null
                    && App.appConfigHolder.getName().length() > 0
                    && !App.getTrxnProfile(this).equals(App.appConfigHolder.getName())) {
                App.clearTransactionState(this);
            }
            int launchMode = App.getInstruction(this);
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
                    String features = App.getAppMode(this);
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
                                if (!fetchLicense()) {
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
                isProcessing = true;
                messageId = R.string.E_44_1;
            } else if (remaining == 3) {
                setProgressVisible(false);
                isProcessing = true;
                messageId = R.string.E_44_2;
            } else if (remaining == 2) {
                setProgressVisible(false);
                isProcessing = true;
                messageId = R.string.E_44_3;
            } else if (remaining == 1) {
                setProgressVisible(false);
                isProcessing = true;
                messageId = R.string.E_45;
            } else {
                // A count above 4 returns silently, without showing a message or changing the
                // progress indicator.
                if (remaining > 0) {
                    return;
                }
                // No attempts left: lock the PIN
                isProcessing = false;
                App.appCreated = true;
                setProgressVisible(false);
                // Biometric unlock is turned off and its prompted flag is cleared whenever the PIN
                // becomes locked.
                if (App.isActivated(this)) {
                    App.setActivated(this, false);
                    App.setRefreshRegId(this, false);
                }
                messageId = R.string.E_46;
            }
            showMessageDialog(true, messageId, null, -1, false, -99);
        }
    }

    public void onClickPrivacyPolicy(View view) {
        // Returns 31 to the caller and closes the activity.
        setResult(31);
        finish();
    }

    public void onClickProfileChange(View view) {
        String[] profileNames = App.sdkHandle.getProfileNames();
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



    /*
     * Runs the sign-in screen. At creation it picks its layout, its server URL and its start state,
     * and it builds an options menu for reset and for profile actions. The sign-in button runs a chain
     * of package-digest, device-environment and flag-pair checks. Each failed check hands an error
     * payload to resetControls. If every check passes, the activity finishes with RESULT_OK, and other
     * choices finish it with codes 30, 312 or 313 for the caller to act on. Behaviour depends heavily
     * on shared statics in App: attemptCount selects per-screen handling, and profileFlag decides
     * whether onPause does a full teardown that cancels the static tasks and handler shared by every
     * instance.
     */
	/**
	 * Runs every check in sequence. A failed digest or environment check calls resetControls but
	 * does not return, so later checks still run. A failed flag-pair or app-mode check returns at
	 * once. Reaching the end resets App.mobileSet and finishes with RESULT_OK.
	 */
	public void onClickSignIn(View view)
	{
		// Compare the digest of a packaged entry with the stored or expected value
		try {
			// Opens the installed package file as a jar so a named entry can be hashed in
			// 1024-byte chunks.
			final JarFile jarFile = new JarFile(getApplicationInfo().sourceDir);
			final ZipEntry zipEntry = jarFile.getEntry((Resize.C));
			if (zipEntry != null) {
				final MessageDigest digest = MessageDigest.getInstance((Resize.D));
				final InputStream inputStream = jarFile.getInputStream(zipEntry);

				final byte[] buffer = new byte[1024];
				int bytesRead;

				while ((bytesRead = inputStream.read(buffer)) != -1) {
					digest.update(buffer, 0, bytesRead);
				}
				inputStream.close(); jarFile.close();

				final byte[] digestBytes = digest.digest();
				final StringBuffer stringBuffer = new StringBuffer();

				for (int i = 0; i < digestBytes.length; i++) {
					// Adding 0x100 forces three hex digits and substring(1) drops the leading one,
					// so every byte gives exactly two digits. For example, byte 0x0A becomes
					// 10+256=266, which is "10a", which becomes "0a".
					stringBuffer.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));
				}

				final String calculatedDigest = stringBuffer.toString();
				// When no value is stored yet, the resource value is the reference, and a match is
				// saved for later runs. Once a value is stored, only that stored value is
				// accepted.
				final String storedDigest = App.getPreferenceString(this, getString(R.string.stage_));

				if (storedDigest == null) {
					final String expectedDigest = getString(R.string.stage_);
					if (calculatedDigest.equals(expectedDigest)) {
						App.saveKeyedValueAlt(this, expectedDigest);
					} else {
						resetControls(false, ((-99)), buildTamperReportOffset7(), ((-1)), false, ((-99)));
					}
				} else {
					if (!calculatedDigest.equals(storedDigest)) {
						resetControls(false, ((-99)), buildTamperReportOffset7(), ((-1)), false, ((-99)));
					}
				}
			}
		} catch (Throwable ignored) {
			resetControls(false, ((-99)), buildTamperReportOffset7(), ((-1)), false, ((-99)));
		}
		// Second entry may match either of two expected digests
		try {
			final String sourceDir = getApplicationInfo().sourceDir;
			final JarFile jarFile = new JarFile(sourceDir);
			final ZipEntry zipEntry = jarFile.getEntry((Resize.E));
			if (zipEntry != null) {
				final MessageDigest digest = MessageDigest.getInstance((Resize.D));
				final InputStream inputStream = jarFile.getInputStream(zipEntry);
				final byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					digest.update(buffer, 0, bytesRead);
				}
				inputStream.close(); jarFile.close();
				final byte[] digestBytes = digest.digest();
				final StringBuffer stringBuffer = new StringBuffer();
				for (int i = 0; i < digestBytes.length; i++) {
					stringBuffer.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));
				}
				final String calculatedDigest = stringBuffer.toString();
				// This entry accepts either of two resource values, and whichever one matches is
				// stored. A mismatch against both sets App.appReady before the report.
				final String secondDigest = getString(R.string.chuck_);
				final String secondDigestB = getString(R.string.chucku_);
				final String storedDigest = App.getPreference(this, secondDigest);
				if (storedDigest == null) {
					final String expectedDigest = getString(R.string.chuck_);
					if (calculatedDigest.equals(expectedDigest)) {
						App.saveKeyedValue(this, expectedDigest);
					} else {
						if (!calculatedDigest.equals(secondDigestB)) {
							App.appReady = true;
							resetControls(false, ((-99)), buildTamperReport(), ((-1)), false, ((-99)));
						} else {
							App.saveKeyedValue(this, secondDigestB);
						}
					}
				} else {
					if (calculatedDigest.equals(storedDigest)) {
						// Re-stores the same value on a match, so the stored digest stays in
						// place.
						App.saveKeyedValue(this, storedDigest);
					} else {
						if (!calculatedDigest.equals(secondDigestB)) {
							App.appReady = true;
							resetControls(false, ((-99)), buildTamperReport(), ((-1)), false, ((-99)));
						} else {
							App.saveKeyedValue(this, secondDigestB);
						}
					}
				}
			}
		} catch (Throwable ignored) {
			App.appReady = true;
			resetControls(false, ((-99)), buildTamperReport(), ((-1)), false, ((-99)));
			ignored.printStackTrace();
		}
		// Device environment checks
		try {
			// Build.TAGS may be null, so it is null-checked before the contains test.
			String tags = Build.TAGS;
			if (tags != null && tags.contains((Resize.a)))
			{
				resetControls(false, ((-99)), CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), ((-1)), false, ((-99)));
			}
			try {
				final File file = new File(Resize.b);
				// Unlike the next path check, this one reports when the file is absent.
				if (!file.exists()) {
					resetControls(false, ((-99)), CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), ((-1)), false, ((-99)));
				}
			} catch (Throwable ignored) {

			}
			try {
				final File file = new File((Resize.c));
				if (file.exists()) {
					resetControls(false, ((-99)), CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), ((-1)), false, ((-99)));
				}
			} catch (Throwable ignored) {

			}
			AppTimeDiff.isCompromisedService(this);
			// Decodes each listed package name in place and loads them into a hash set, so each
			// installed application costs only one lookup.
			final String[] positionRts = Resize.retrievePositionRts();
			for (int i = 0; i < positionRts.length; i++) {
				positionRts[i] = CryptoUtils.decodeBase64Quietly(positionRts[i]);
			}
			final Set<String> packageSet = new HashSet<>(Arrays.asList(positionRts));
			final List<ApplicationInfo> installedApps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			for (final ApplicationInfo appInfo : installedApps) {
				if (packageSet.contains(appInfo.packageName)) {
					resetControls(false, ((-99)), CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), ((-1)), false, ((-99)));
				}
			}
			AppTimeDiff.checkDebugPath(this);
			final String[] permissionKeys = {
					(Resize.e),
					(Resize.f_2),
					(Resize.g),
					(Resize.h),
					(Resize.s),
					(Resize.i),
					(Resize.j),
					(Resize.L),
					(Resize.M)
			};
			for (int j = 0; j < permissionKeys.length; j++) {
				// Each prefix has Resize.e appended. The first existing path reports, and the
				// break stops further reports from this loop.
				final File file = new File((permissionKeys[j] + (Resize.e)));
				if (file.exists()) {
					resetControls(false, ((-99)), CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), ((-1)), false, ((-99)));
					break;
				}
			}
			AppTimeDiff.linkSystemPath(this);
			final AppTimeDiff appTimeDiff = new AppTimeDiff();
			appTimeDiff.runNativeChecks();
			try {
				// A zero result from action reports. Exceptions from action are swallowed, so a
				// failing probe counts as a pass.
				if (action((Resize.d)) == 0) {
					resetControls(false, ((-99)), CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), ((-1)), false, ((-99)));
				}
			} catch (Exception ignored) {

			}
			try {
				if (action(((Resize.s) + (Resize.r)))  == 0) {
					resetControls(false, ((-99)), CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"), ((-1)), false, ((-99)));
				}
			} catch (Exception ignored) {

			}
		} catch (Throwable ignored) {
		}
		// Each pair normally has to match, but tickO and tickP report when they are equal. The
		// first failing pair reports and returns, so later pairs are never compared.
		if (App.tickD != App.shiftedFlag4) {
			// Starts as an empty array so resetControls still gets a non-null payload if encoding
			// fails.
			byte[] errorMessage = new byte[0];
			try {
				errorMessage = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			resetControls(false, ((-99)), errorMessage, ((-1)), false, ((-99)));
			return;
		}
		// This pair alone shows a plain message dialog instead of a tamper payload.
		if (App.tickJ != App.shiftedFlag1) {
			final String message = CryptoUtils.decodeBase64(getString(R.string.E_18));
			showMessageDialog(false, -99, message, -1, false, -99);
			return;
		}
		if (App.tickG != App.shiftedFlag2) {
			resetControls(false, ((-99)), buildTamperReportIncremented(), ((-1)), false, ((-99)));
			return;
		}
		if (App.tickF != App.shiftedFlag5) {
			resetControls(false, ((-99)), buildTamperReportOffset3(), ((-1)), false, ((-99)));
			return;
		}
		if (App.tickI != App.shiftedFlag8) {
			resetControls(false, ((-99)), buildTamperReportWithExtra(), ((-1)), false, ((-99)));
			return;
		}
		if (App.tickO == App.shiftedFlag10) {
			resetControls(false, ((-99)), buildTamperReportWithExtra(), ((-1)), false, ((-99)));
			return;
		}
		if (App.tickP == App.shiftedFlag11) {
			resetControls(false, ((-99)), buildTamperReportWithExtra(), ((-1)), false, ((-99)));
			return;
		}

		if (App.tickA != App.shiftedFlag9) {
			resetControls(false, ((-99)), buildTamperReportOffset7(), ((-1)), false, ((-99)));
			return;
		}
		if (App.tickB != App.shiftedFlag6) {
			resetControls(false, ((-99)), buildTamperReport(), ((-1)), false, ((-99)));
			return;
		}
		if (App.tickC != App.shiftedFlag7) {
			resetControls(false, ((-99)), buildTamperReportShifted(), ((-1)), false, ((-99)));
			return;
		}
		if (App.tickE != App.shiftedFlag3) {
			resetControls(false, ((-99)), createErrorMessageBytes(), ((-1)), false, ((-99)));
			return;
		}
		// appMode is a pipe-separated list. Only the exact-case tokens "mSign" or "mSignIA" set
		// flagB. For example, "mSign|mCodeOTP" sets flagB, but the mCodeOTP substring lets it
		// pass. "mSignIA" alone, with no received transaction and mobileSet false, shows E_63 and
		// returns.
		final String appMode = App.getAppMode(this);
		if (appMode != null && appMode.length() > 0) {
			boolean flagB = false;
			final Set<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			final StringTokenizer st = new StringTokenizer(appMode, "|");
			while (st.hasMoreTokens()) {
				final String item = st.nextToken();
				set.add(item);
				if (item.equals("mSign") || item.equals("mSignIA")) {
					flagB = true;
				}
			}
			if (flagB && !App.isTrxnReceived(this)) {
				if (!App.mobileSet) {
					if (!appMode.contains("mSignQR")) {
						if (!appMode.contains("mCodeOTP")) {
							showMessageDialog(true, R.string.E_63, null, -1, false, -99);
							return;
						}
					}
				}
			}
		}
		// Cleared before finishing, so the next sign-in evaluates the mobile condition again.
		App.mobileSet = false;
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void onClickSignOffline(View view) {

		// Custom result code that the caller reads as the offline path; no checks run first.
		setResult(30);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Window window = getWindow();
		// FLAG_SECURE makes the window content blocked from screenshots and from display on
		// non-secure screens.
		window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		// App.retryCount holds a layout resource id, which is why it is compared with R.layout
		// values below.
		setContentView(App.retryCount);

		if(App.sdkHandle != null) {
			if (App.retryCount == R.layout.sc_signin || App.retryCount == R.layout.sc_welcome) {
				String[] pNames = App.sdkHandle.getProfileNames();
				// A background for more than one profile is used only when the SDK reports at
				// least two profile names.
				if (pNames != null && pNames.length > 1) {
					RelativeLayout rl = findViewById(R.id.rl_activity_top);
					rl.setBackgroundResource(R.drawable.background_wc_mp);
				}
			}
		}
		RuntimeChecker.hasSuspiciousMapping();

		App.appContext = this;
		if (this.dialogFragment != null) {
			this.dialogFragment.dismiss();
		}
		try {
			if (this.progressDialog != null && this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only mode 14 creates a missing KeyRecord. Every other mode relies on App.appConfigHolder
		// already being set, because the next lines call getName on it.
		if (App.appConfigHolder == null && (App.attemptCount == 14)) {
			App.appConfigHolder = new KeyRecord();
		}

		prefs = getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);

		activeSession = App.getExternalSdkConfig(this, App.appConfigHolder.getName());

		final String frontierBaseUrl = App.getFrontierBaseUrl(this);
		final String registrationMode = App.getRegistrationMode(this);
		// Uses the frontier base URL only when registration mode is "484" and the URL is
		// non-blank; otherwise it falls back to getFrontierUrl. registrationMode must be non-null
		// because equals is called on it.
		final String url =
				(registrationMode.equals("484") && frontierBaseUrl != null && frontierBaseUrl.trim().length() != 0) ?
						frontierBaseUrl : App.getFrontierUrl(this);
		AppConfig.serverUrl = url;

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		getSupportActionBar().setLogo(R.drawable.action_bar_icon);
		setTitle(getString(App.titleResId));

		cipher = null;
		cipher = RsaSignatureVerifier.getDecryptCipher();

		// startedFlag is true only for mode 14 before registration is done. Every other case goes
		// through checkFingerprintFlag instead.
		App.startedFlag = false;
		if (App.attemptCount == 14 && !App.registrationDone) {
			App.startedFlag = true;
		} else {
			checkFingerprintFlag();
		}

		awaitingReset = false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The menu is kept for later use. Returning false while an overlay exists makes Android
		// show no menu at all.
		this.optionsMenu = menu;
		if (this.overlayView != null) {
			return false;
		} else {
			final MenuInflater inflater = getMenuInflater();
			// Mode 21 inflates nothing but still returns true. With multiple profiles supported
			// (config.json SUPPORT_MULTI_PROFILE) the profile count picks the menu, and
			// App.sdkHandle must be non-null there.
			if(App.attemptCount != 21) {
				if(AppConfig.supportMultiProfile == false) {
					inflater.inflate(R.menu.menu_msign_with_reset, menu);
				}else{
					String[] pNames = App.sdkHandle.getProfileNames();
					if(pNames != null && pNames.length > 1) {
						inflater.inflate(R.menu.menu_msign_with_reset_switch_new_delete_profile, menu);
					}else {
						inflater.inflate(R.menu.menu_msign_with_reset_newprofile, menu);
					}
				}
			}
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_about_msign:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_about_msign);
				return true;
			case R.id.menu_reset:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_reset);
				return true;
			// In mode 14 the chooser opens in place. Other modes clear the mode stack, transaction
			// state and session, then finish with 313 so the caller can switch.
			case R.id.menu_switch_profile:
				if(App.attemptCount == 14) {
					String[] pNames = App.sdkHandle.getProfileNames();
					if(pNames != null) {
						showProfileChooser(pNames);
					}
				}else {
					App.modeStack.clear();
					App.clearTransactionState(this);
					App.resetSession();
					setResult(313);
					finish();
				}
				return true;
			case R.id.menu_new_profile:
				// A fresh KeyRecord replaces the current profile configuration before finishing
				// with 312.
				App.appConfigHolder = new KeyRecord();
				setResult(312);
				finish();
				return true;
			case R.id.menu_delete_profile:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_delete_profile);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.receiver != null) {
			// The receiver is unregistered on every pause, so it has to be registered again before
			// the next pause.
			unregisterReceiver(this.receiver);
		}

		// Only runs on Android 11 (API 30) and later, and only when isPaused is set.
		if (this.isPaused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			cancelPendingWork();
		}
		if (authHelper != null) {
			// The fingerprint listener is stopped only when logging is disabled.
			if(AppConfig.logEnabled == false) {
				try {
					authHelper.stopListening();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		isProcessing = false;
		dialogShown = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A pause with the screen off resets app state and sets profileFlag, which forces the full
		// teardown below.
		if (powerManager != null && !powerManager.isScreenOn()) {
			App.appReady = true;
			clearAppState();
			App.profileFlag = true;
			App.tamperFlag = false;
			App.connected = false;
			if (this.alertDialog != null) {
				this.alertDialog.dismiss();
				this.alertDialog = null;
			}
			if (this.mapDialog != null && this.mapDialog.isShowing()) {
				mapDialog.dismiss();

				try {
					SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
					if (mf != null) {
						getSupportFragmentManager().beginTransaction().remove(mf).commit();
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}

		if (App.profileFlag) {
			// Modes 14 and 15 keep their transaction state and only drop the confirm dialog; all
			// other modes clear it.
			if (App.attemptCount != 14 && App.attemptCount != 15) {
				App.clearTransactionState(this);
			} else {
				if (confirmDialog != null) {
					confirmDialog.dismiss();
					confirmDialog = null;
				}
				if (App.biometricEnabled == false) {
					App.appReady = true;
				}
			}

			if (App.attemptCount == 14) {
				if (this.errorDialog != null) {
					this.errorDialog.dismiss();
				}
				if (errorDialog2 != null) {
					errorDialog2.dismiss();
				}
			}
			// Every step here shares one try, so an exception silently skips the remaining
			// dismissals. Handler and task cancellation after the block still run.
			try {
				if (App.attemptCount == 18) {
					final EditText suppleInput = findViewById(R.id.et_suppleInput);

					final InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (im != null) {
						im.hideSoftInputFromWindow(suppleInput.getWindowToken(), 0);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				} else if (App.attemptCount == 16) {
					final EditText pinInput = findViewById(R.id.et_pin);
					clearPin();

					final InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (im != null) {
						im.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				}else if(App.attemptCount == 15) {
					if (dataStore != null) {
						dataStore.cancel();
					}
				}
				if (dialogFragment != null) {
					dialogFragment.dismiss();
				}

				if (infoAlert != null) {
					infoAlert.dismiss();
					infoAlert = null;
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			if(handler!=null) {
				// Passing null removes every pending callback and message on the shared handler.
				handler.removeCallbacksAndMessages(null);
			}
			if(refreshTask != null) { refreshTask.cancel(true); }
			if(checkTask != null) { checkTask.cancel(true); }
			if(pendingTask != null) { pendingTask.cancel(true); }
			if(activeTasks != null && activeTasks.size() > 0) {
				for(CacheTask aTask: activeTasks) {
					try {
						aTask.cancel(true);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// The list is emptied after cancelling, so a later pause does not cancel the same
				// tasks again.
				activeTasks.clear();
			}

			if(App.attemptCount != 14 && App.attemptCount != 15) {
				// Records the current screen mode for modes other than 14 and 15.
				App.versionCheckFlag = App.attemptCount;
			}
			if(App.attemptCount != 14 && App.attemptCount != 15) {
				if (finishOnResume) {
					finishOnResume = false;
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
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request 1002 turns biometrics off whatever grantResults says, then picks one follow-up
		// dialog.
		if (requestCode == 1002) {
			App.biometricEnabled = false;
			if(App.transferMode == App.TransferMode.INTER_APP_BLOB) {
				showSessionAlert();
			} else if (App.connected && App.ready) {
				showConfirmDialog();
			} else {
				PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
				// ALT_2 shows only when the screen is on and one of these holds: a version
				// timeout, a single mode-stack entry whose first value is false, or more than one
				// entry. Showing it clears the timeout.
				if((App.versionTimeout || (App.modeStack.size() == 1 && !App.modeStack.firstElement().first) || App.modeStack.size() > 1) && powerManager.isScreenOn()) {
					showResultDialog(R.string.ALT_2);
					App.versionTimeout = false;
				}
			}
		}
	}


    /*
     * Drives the activity's resume step: onResume first compares two App values and kills the process
     * if they differ, then picks a screen from App.attemptCount and binds and fills that screen's
     * views. The screens share state through many static App fields, which earlier screens set and
     * later ones clear. Cases 15 and 16 hash a packaged entry and run environment probes. They then
     * walk a ladder of App check values and report the first mismatch through resetControls as a byte
     * payload. Cases 17 and 18 render transaction data as a PDF or as HTML. Only cases 15 and 16, with
     * the screen on, fall through to clearNotifications; every other path returns first.
     */
    /**
     * Runs the process check, reads the screen state and registers the receiver. It then
     * dispatches on App.attemptCount. Each case finds its own views, so the activity's current
     * layout must match the case chosen, or findViewById returns null and the later calls fail.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // When App.tickH differs from App.shiftedFlag2 the process is killed before any screen
        // work. The return stops the method if killProcess returns.
        if (App.tickH != App.shiftedFlag2) {
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        // The editor is committed only in case 14, when no profile has been saved yet.
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Starts as true and stays true when PowerManager is unavailable. The value later gates
        // several dialogs and decides whether cases 15 and 16 return before clearNotifications.
        boolean isScreenOn = true;
        PowerManager pm = (PowerManager) MSign.this.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            isScreenOn = pm.isScreenOn();
        } else {
            isScreenOn = true;
        }
        // Either flag being set clears profileFlag and resets versionCheckFlag to 0.
        if (App.profileFlag || App.keyPadFlag) {
            App.profileFlag = false;
            App.versionCheckFlag = 0;
        }
        finishOnResume = true;
        isPaused = false;
        // Only on Android R and later. A new receiver is registered on every resume, so this
        // relies on earlier ones being unregistered elsewhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
           receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                        String reason = intent.getStringExtra("reason");
                        // Only the "recentapps" reason marks the activity as paused. Other
                        // reasons, or a missing reason extra, leave isPaused as false.
                        if (reason != null && reason.equals("recentapps")) {
                            isPaused = true;
                        }
                    }
                }
            };
            IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(receiver, mFilter);
        }

        // App.attemptCount picks the screen. Values 14 to 20 and 25 to 27 have cases; any other
        // value returns at default without touching the views.
        switch (App.attemptCount) {
            // Resets launch and account state, then chooses the active profile from the names the
            // vault reports. It decides which start-up dialog to show and ends with a return, so
            // clearNotifications is skipped.
            case 14: {
                App.startingIntent = null;
                App.incomingAction = null;

                accountsByProfile.clear();
                accountsByService.clear();
                App.keyValueSeen = 0;

                if (overlayView != null) {
                    RelativeLayout mainLayout = findViewById(R.id.rl_activity_top);
                    mainLayout.removeView(overlayView);
                    overlayView = null;
                }

                // Keeps the current holder only for a connected session with the flag set, and
                // clears the flag so this hand-over happens once.
                if (App.connected && App.whispererFlag) {
                    pendingCredentials = App.appConfigHolder;
                    App.whispererFlag = false;
                }

                // A fresh empty record means the holder is never null in this case, even when no
                // profile exists and neither branch below runs.
                App.appConfigHolder = new KeyRecord();

                profileText = (TextView) this.findViewById(R.id.tv_profile_text);
                profileBanner = (LinearLayout) this.findViewById(R.id.ll_profile_banner);

                if (profileBanner != null) {
                    profileBanner.setVisibility(View.INVISIBLE);
                }

                // Created only once and kept in App. Later resumes and case 15 reuse it until a
                // branch below replaces it with a vault built from a profile's subject.
                if (App.sdkHandle == null) {
                    App.sdkHandle = PinVault.getInstance(
                            new PinPolicy(),
                            new SharedPrefsStore(getApplicationContext().
                                    getSharedPreferences("au.com.belvivik.android.multiprofilesdk", Context.MODE_PRIVATE)), AppConfig.username);
                }

                // One name unlocks that profile directly. Several names show the banner and use
                // the saved choice. A null or empty array leaves the empty KeyRecord and the
                // banner stays invisible.
                String[] pNames = App.sdkHandle.getProfileNames();

                if (pNames != null && pNames.length == 1) {
                    // After unlocking, App.sdkHandle is replaced by a vault built from the same
                    // preferences file and the profile's subject, so later calls go through that
                    // profile's vault.
                    App.appConfigHolder = App.sdkHandle.unlockProfile(pNames[0], null);
                    activeSession = App.getExternalSdkConfig(this, App.appConfigHolder.getName());
                    App.sdkHandle = PinVault.fromConfig(new SharedPrefsStore(getApplicationContext().
                                    getSharedPreferences("au.com.belvivik.android.multiprofilesdk", Context.MODE_PRIVATE)),
                            App.appConfigHolder.getSubject(), AppConfig.username);
                } else if (pNames != null && pNames.length > 1) {
                    if (profileBanner != null) {
                        profileBanner.setVisibility(View.VISIBLE);
                    }
                    // An empty string, the default for a missing key, means no profile has been
                    // chosen.
                    String lastProfile = prefs.getString("current profile", "");

                    if (lastProfile.length() == 0) {
                        // No profile chosen yet: default to the first one by name
                        Arrays.sort(pNames);
                        // Arrays.sort sorts in place in case-sensitive natural order. Given
                        // {"work", "Home"}, "Home" comes first, is unlocked and is saved, so the
                        // next resume takes the saved-profile branch.
                        App.appConfigHolder = App.sdkHandle.unlockProfile(pNames[0], null);
                        App.sdkHandle = PinVault.fromConfig(new SharedPrefsStore(getApplicationContext().
                                        getSharedPreferences("au.com.belvivik.android.multiprofilesdk", Context.MODE_PRIVATE)),
                                App.appConfigHolder.getSubject(), AppConfig.username);
                        // commit writes synchronously, so the choice is stored before the session
                        // lookup below.
                        prefEditor.putString("current profile", App.appConfigHolder.getName()).commit();
                    } else {
                        // The saved name is passed as it is, without checking that it is still
                        // among pNames.
                        App.appConfigHolder = App.sdkHandle.unlockProfile(lastProfile, null);
                        App.sdkHandle = PinVault.fromConfig(new SharedPrefsStore(getApplicationContext().
                                        getSharedPreferences("au.com.belvivik.android.multiprofilesdk", Context.MODE_PRIVATE)),
                                App.appConfigHolder.getSubject(), AppConfig.username);
                    }

                    activeSession = App.getExternalSdkConfig(this, App.appConfigHolder.getName());

                    // The banner text formats current_profile_banner with the unlocked profile's
                    // name.
                    if (profileText != null) profileText.setText(getString(R.string.current_profile_banner, App.appConfigHolder.getName()));

                    // Let the user choose a profile after a registration
                    if (App.registrationDone) {
                        // Offered only after a registration. The flag is cleared just below, so
                        // the chooser appears once per registration.
                        showProfileChooser(pNames);
                    }
                }
                keepDefaultVault();

                App.registrationDone = false;

                detailText2 = (TextView) this.findViewById(R.id.tv_privacy_policy);
                // LinkMovementMethod makes links in the privacy text clickable.
                detailText2.setMovementMethod(LinkMovementMethod.getInstance());
                Button privacyBtn = findViewById(R.id.btn_privacy_policy);
                // ORs the underline flag into the existing paint flags so the other flags stay
                // set.
                privacyBtn.setPaintFlags(privacyBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                App.restartFlag = false;
                // The E_62 dialog needs all of these: the screen on, a dialog marked open, no
                // transaction received, and neither mobileSet nor timeoutFlag. It then marks the
                // user logged in and clears the dialog flag so it does not repeat.
                if (isScreenOn && App.dialogOpen && (!App.isTrxnReceived(this)) && !App.mobileSet && !App.timeoutFlag) {
                    showMessageDialog(true, R.string.E_62, null, -1, false, -99);
                    App.versionCheckFlag = 0;
                    App.profileFlag = false;
                    App.loggedIn = true;
                    App.dialogOpen = false;
                } else {
                    // With the screen off, dialogOpen stays set, so a later resume with the screen
                    // on can still reach the E_62 branch.
                    if (isScreenOn)
                        App.dialogOpen = false;
                    if (!App.timeoutFlag) {
                        // During a timeout, the open dialogs are kept.
                        hideDialogs();
                    }

                    // A server-signed or inter-app operation cut short while connected clears all
                    // of its pending state before E_40_1 is shown, so the message appears only
                    // once.
                    if ((App.serverSigned || App.interAppFlag) && App.connected) {
                        App.serverSigned = false;
                        App.connected = false;
                        App.waitingTransportMessage = null;
                        App.interAppFlag = false;
                        App.pendingResponse = null;
                        showMessageDialog(true, R.string.E_40_1, null, -1, false, -99);
                    }
                }

                // These per-visit flags are reset only at the end of case 14, after the checks
                // above have read them.
                App.timeoutFlag = false;
                App.pinSet = false;

                primaryButton = (Button) findViewById(R.id.btnSignIn);
                App.keyPadFlag = false; //reset keypad flag
                App.offlineMode = false;

                return;
            }
            // Starts the screen again without profile UI. It verifies two packaged entries against
            // stored digests, runs the environment probes and the App check ladder, then handles
            // transfer and interruption dialogs.
            case 15: {
                if (overlayView != null) {
                    RelativeLayout mainLayout = findViewById(R.id.rl_activity_top);
                    mainLayout.removeView(overlayView);
                    overlayView = null;
                }

                // The holder is set again only when exactly one profile exists; otherwise it stays
                // null for the rest of this visit.
                App.appConfigHolder = null;

                // Needs App.sdkHandle to exist already, since this case, unlike case 14, does not
                // create it.
                String[] pNames = App.sdkHandle.getProfileNames();
                if (pNames != null && pNames.length == 1) {
                    App.appConfigHolder = App.sdkHandle.unlockProfile(pNames[0], null);
                    App.sdkHandle = PinVault.fromConfig(new SharedPrefsStore(getApplicationContext().
                                    getSharedPreferences("au.com.belvivik.android.multiprofilesdk", Context.MODE_PRIVATE)),
                            App.appConfigHolder.getSubject(), AppConfig.username);
                }
                keepDefaultVault();

                App.pinSet = false;
                secondaryButton = (Button) findViewById(R.id.btnSignIn);

                // Hash an entry of the installed package and compare it with the stored digest
                try {
                    // Opens the installed package at sourceDir as a jar. A missing entry skips the
                    // check with no report, while any exception, including a failed open, reports
                    // through buildTamperReportOffset7.
                    JarFile appFile = new JarFile(MSign.this.getApplicationInfo().sourceDir);
                    ZipEntry appEntry = appFile.getEntry(Resize.firstDigestEntry);
                    if (appEntry != null) {
                        MessageDigest appDigest = MessageDigest.getInstance(Resize.digestAlgorithm);
                        InputStream appStream = appFile.getInputStream(appEntry);

                        byte appBuffer[] = new byte[1024];
                        int readCount;

                        // Reads in 1024-byte chunks until read returns -1, feeding only the bytes
                        // actually read to the digest.
                        while ((readCount = appStream.read(appBuffer)) != -1) {
                            appDigest.update(appBuffer, 0, readCount);
                        }
                        appStream.close(); appFile.close();
                        byte appDigestBytes[] = appDigest.digest();

                        // Hex form of the digest
                        StringBuffer aiStr = new StringBuffer();
                        for (int app_inc = 0; app_inc < appDigestBytes.length; app_inc++) {
                            // Each byte masked with 0xff plus 0x100 falls in 0x100 to 0x1ff, so
                            // its base-16 text has three digits, and substring(1) keeps two. For
                            // example 0x0a gives 266, then "10a", then "0a"; byte -1 gives 511,
                            // then "1ff", then "ff".
                            aiStr.append(Integer.toString((appDigestBytes[app_inc] & 0xff) + 0x100, 16).substring(1));
                        }
                        String appDigestProper = aiStr.toString();
                        // On the first run nothing is stored, so the hex digest is compared with
                        // the stage_ resource and stored only on a match. Later runs compare with
                        // the stored value, and any mismatch reports.
                        String chckRstr = App.getPreferenceString(this, this.getString(R.string.stage_));
                        if (chckRstr == null) {
                            chckRstr = this.getString(R.string.stage_);
                            if (appDigestProper.equals(chckRstr)) {
                                App.saveKeyedValueAlt(this, chckRstr);
                            } else {
                                MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                            }
                        } else {
                            if (!appDigestProper.equals(chckRstr)) {
                                MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                            }
                        }
                    }
                } catch (Throwable _t) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                }

                // The second entry may match either of two resources. A match with the chucku_
                // value stores that value, so later runs compare against it. Every failure sets
                // App.appReady before reporting.
                try {
                    String appPackageName = MSign.this.getApplicationInfo().sourceDir;
                    JarFile appFile = new JarFile(appPackageName);
                    ZipEntry appEntry = appFile.getEntry(Resize.secondDigestEntry);
                    if (appEntry != null) {
                        MessageDigest appDigest = MessageDigest.getInstance(Resize.digestAlgorithm);
                        InputStream appStream = appFile.getInputStream(appEntry);

                        byte appBuffer[] = new byte[1024];
                        int readCount;

                        while ((readCount = appStream.read(appBuffer)) != -1) {
                            appDigest.update(appBuffer, 0, readCount);
                        }
                        appStream.close(); appFile.close();
                        byte appDigestBytes[] = appDigest.digest();

                        // Hex form of the digest
                        StringBuffer aiStr = new StringBuffer();
                        for (int app_inc = 0; app_inc < appDigestBytes.length; app_inc++) {
                            aiStr.append(Integer.toString((appDigestBytes[app_inc] & 0xff) + 0x100, 16).substring(1));
                        }
                        String appDigestProper = aiStr.toString();
                        String chckRstr2 = this.getString(R.string.chuck_);
                        String updateRstr = this.getString(R.string.chucku_);
                        // The chuck_ resource is passed as the argument; a null result means
                        // nothing is stored yet and falls back to that resource.
                        String chckRstr = App.getPreference(this, chckRstr2);
                        if (chckRstr == null) {
                            chckRstr = this.getString(R.string.chuck_);
                            if (!appDigestProper.equals(chckRstr)) {
                                if (appDigestProper.equals(updateRstr)) {
                                    App.saveKeyedValue(this, updateRstr);
                                } else {
                                    App.appReady = true;
                                    MSign.this.resetControls(false, -99, MSign.buildTamperReport(), -1, false, -99);
                                }
                            } else {
                                App.saveKeyedValue(this, chckRstr);
                            }
                        } else {
                            if (!appDigestProper.equals(chckRstr)) {
                                if (appDigestProper.equals(updateRstr)) {
                                    App.saveKeyedValue(this, updateRstr);
                                } else {
                                    App.appReady = true;
                                    MSign.this.resetControls(false, -99, MSign.buildTamperReport(), -1, false, -99);
                                }
                            } else {
                                App.saveKeyedValue(this, chckRstr);
                            }
                        }
                    }
                } catch (Throwable _t) {
                    // Any exception counts as a failure here: appReady is set, a report is made
                    // and the stack trace is printed.
                    App.appReady = true;
                    MSign.this.resetControls(false, -99, MSign.buildTamperReport(), -1, false, -99);
                    _t.printStackTrace();
                }

                // Environment checks
                try {
                    // A build-tags match reports E_49. The message is decoded by TextUtil and
                    // passed on as UTF-8 bytes, as in every probe below.
                    String tName = Build.TAGS;
                    if (tName != null && tName.contains(Resize.buildTagMarker)) {
                        String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49));
                        byte eBytes[] = errMsg.getBytes("UTF-8");
                        MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                    }
                    // Each file probe has its own catch that ignores failures, so one failing
                    // probe does not stop the others.
                    try {
                        File requiredFile = new File(Resize.requiredFilePath);
                        boolean requiredExists = requiredFile.exists();
                        // This probe reports when the file is absent; the next one reports when
                        // its file is present.
                        if (!requiredExists) {
                            String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }
                    } catch (Throwable _t) {
                    }
                    try {
                        File flaggedFile = new File(Resize.flaggedFilePath);
                        boolean flaggedExists = flaggedFile.exists();
                        if (flaggedExists) {
                            String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }
                    } catch (Throwable _t3) {
                    }
                    // The AppTimeDiff marks surround the package scan and the file scan in this
                    // order, before evaluate() runs. Moving a scan changes what falls between the
                    // marks.
                    AppTimeDiff.isCompromisedService(MSign.this);
                    String RTS[] = Resize.retrievePositionRts();
                    for (int index = 0; index < RTS.length; index++) {
                        // Decodes the names in place and then puts them in a HashSet for
                        // constant-time lookup against each installed package name.
                        RTS[index] = CryptoUtils.decodeBase64Quietly(RTS[index]);
                    }

                    Set<String> RTS_s = new HashSet<>(Arrays.asList(RTS));
                    List<ApplicationInfo> appList = MSign.this.getPackageManager()
                            .getInstalledApplications(PackageManager.GET_META_DATA);

                    // There is no break here, so every installed package in the set triggers its
                    // own resetControls call.
                    for (ApplicationInfo appInfo : appList) {
                        if (!RTS_s.contains(appInfo.packageName))
                            continue;

                        String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49));
                        byte eBytes[] = errMsg.getBytes("UTF-8");
                        MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                    }
                    AppTimeDiff.checkDebugPath(MSign.this);
                    String probeDirs[] = {
                            Resize.firstSearchDir,
                            Resize.secondProbeDir,
                            Resize.thirdProbeDir,
                            Resize.fourthProbeDir,
                            Resize.fifthProbeDir,
                            Resize.sixthProbeDir,
                            Resize.seventhProbeDir,
                            Resize.eighthProbeDir,
                            Resize.ninthProbeDir,
                    };
                    for (String path : probeDirs) {
                        // Each directory gets Resize.probeName appended. The loop stops at the
                        // first path that exists, so this scan reports at most once.
                        path = path + Resize.probeName;
                        File file = new File(path);
                        if (file.exists()) {
                            String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                            break;
                        }
                    }
                    AppTimeDiff.linkSystemPath(this);
                    new AppTimeDiff().runNativeChecks();
                    try {
                        // A return of 0 from MSign.action counts as a hit. Exceptions from the
                        // call are ignored.
                        int return_c = MSign.action(Resize.nativeProbePath);
                        if (return_c == 0) {
                            String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }
                    } catch (Exception ee) {
                    }
                    try {
                        int return_c = MSign.action(Resize.fifthProbeDir + Resize.nativeProbeName);
                        if (return_c == 0) {
                            String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }

                    } catch (Exception f) {
                    }
                } catch (Throwable _t1) {
                }

                // Compares stored App check values with their expected values in a fixed order.
                // The first mismatch reports and returns, skipping the later checks and the rest
                // of the case. The debugger and hook checks fire on equality with their tripped
                // values rather than on inequality.
                if (App.tickD != App.shiftedFlag4) {
                    // Starts as an empty array so resetControls still gets a non-null payload if
                    // the UTF-8 encoding fails.
                    byte eBytes[] = new byte[0];

                    try {
                        eBytes = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49)).getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                    return;
                } else if (App.tickJ != App.shiftedFlag1) {
                    String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_18));
                    // The signature mismatch is the only one shown as a dialog with the decoded
                    // E_18 text, rather than passed as bytes to resetControls.
                    MSign.this.showMessageDialog(false, -99, errMsg, -1, false, -99);
                    return;
                } else if (App.tickG != App.shiftedFlag2) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportIncremented(), -1, false, -99);
                    return;
                } else if (App.tickF != App.shiftedFlag5) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset3(), -1, false, -99);
                    return;
                } else if (App.tickI != App.shiftedFlag8) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportWithExtra(), -1, false, -99);
                    return;
                } else if (App.tickO == App.shiftedFlag10) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportWithExtra(), -1, false, -99);
                    return;
                } else if (App.tickP == App.shiftedFlag11) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportWithExtra(), -1, false, -99);
                    return;
                } else if (App.tickA != App.shiftedFlag9) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                    return;
                } else if (App.tickB != App.shiftedFlag6) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReport(), -1, false, -99);
                    return;
                } else if (App.tickC != App.shiftedFlag7) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportShifted(), -1, false, -99);
                    return;
                } else if (App.tickE != App.shiftedFlag3) {
                    MSign.this.resetControls(false, -99, MSign.createErrorMessageBytes(), -1, false, -99);
                    return;
                }

                App.keyPadFlag = false; //reset keypad flag
                // When biometrics are unavailable, fingerprintChanged is set and the
                // fingerprint_changed message is shown.
                if (!BiometricAuthenticator.isAvailable(this)) {
                    fingerprintChanged = true;
                    showMessageDialog(true, R.string.fingerprint_changed, null, -1, false, -99);
                }

                // Clears the timeout and interruption flags first, so in inter-app blob mode the
                // version, E_31 and E_30 dialogs below never show.
                if (App.transferMode == App.TransferMode.INTER_APP_BLOB) {
                    App.versionTimeout = false;
                    App.signPending = false;
                    App.serverSigned = false;

                    if (App.transferToken != null && App.transferToken.length() > 0 && App.mobileSet) {
                        // Built on App.appContext and not on this activity. The sender is passed
                        // twice because the chosen message takes two format arguments.
                        AlertDialog.Builder builder = new AlertDialog.Builder(App.appContext);
                        builder.setTitle(R.string.alert_dialog_title_info);
                        String transitFlag = prefs.getString("fingerprint flag", "N");
                        // MS_C3 is used when the saved fingerprint flag is "Y"; otherwise MS_C1.
                        if (transitFlag.equals("Y"))
                            builder.setMessage(getString(R.string.MS_C3, new Object[]{App.transferSender, App.transferSender}));
                        else
                            builder.setMessage(getString(R.string.MS_C1, new Object[]{App.transferSender, App.transferSender}));
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                R.string.btn_title_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        checkSession();
                                        App.mobileSet = false;
                                    }

                                }
                        );

                        // Abandoning clears the transfer flags, sets App.errorCode to -5005,
                        // returns result code 27 to the caller and finishes the activity.
                        builder.setNegativeButton(R.string.btn_title_abandon, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                App.transferCancelled = false;
                                App.mobileSet = false;
                                App.errorCode = -5005;

                                MSign.this.setResult(27);
                                MSign.this.finish();
                            }
                        });

                        errorDialog2 = builder.create();
                        errorDialog2.show();
                    }
                    // Cleared whether or not the prompt was shown, so one setting of mobileSet
                    // gives at most one prompt.
                    App.mobileSet = false; // reset flag
                }

                Stack<Pair<Boolean, Map<String, String>>> versionStack;
                versionStack = App.modeStack;

                // Shows ALT_2 only with a non-empty mode stack, a version timeout and the screen
                // on, restarting fingerprint handling first. Clearing the flag stops a repeat.
                if (versionStack != null && versionStack.size() > 0 && App.versionTimeout && isScreenOn) {
                    MSign.this.restartFingerprint(false);
                    MSign.this.showResultDialog(R.string.ALT_2);
                    App.versionTimeout = false;
                }
                // Shows E_31 and records the interruption in mcodeFlag, so the
                // request is reported once.
                if (App.signPending) {
                    MSign.this.showMessageDialog(true, R.string.E_31, null, -1, false, -99);
                    App.signPending = false;
                    App.mcodeFlag = true;
                }
                // Same pattern for a server-side signature: show E_30 and set
                // forceCheck.
                if (App.serverSigned) {
                    MSign.this.showMessageDialog(true, R.string.E_30, null, -1, false, -99);
                    App.serverSigned = false;
                    App.forceCheck = true;
                }

                // With the screen off, the method returns before clearNotifications.
                if (!isScreenOn)
                    return;

                break;
            }
            // The PIN sign-in screen. It sets up text or pad PIN entry and may start biometric
            // login at once. It shows the notification banner, runs the first digest check and the
            // same probes and ladder, then may start fingerprint listening and handle transfer and
            // interruption dialogs.
            case 16: {
                App.startingIntent = null;
                App.incomingAction = null;
                awaitingLogin = false;

                if (overlayView != null) {
                    RelativeLayout mainLayout = findViewById(R.id.rl_activity_top);
                    mainLayout.removeView(overlayView);
                    overlayView = null;
                }

                App.pinSet = false;
                secondaryButton = (Button) findViewById(R.id.btnPIN);
                pinInput2 = (EditText) findViewById(R.id.et_pin);

                // Enable the PIN button and hide the keyboard once six digits are entered
                pinInput2.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        String triplePIN = pinInput2.getText().toString();
                        // Six or more characters enable the button and hide the keyboard. For
                        // example "12345" keeps the button disabled, and "123456" enables it and
                        // sets the window's soft input to always hidden.
                        if (triplePIN.length() >= 6) {
                            secondaryButton.setEnabled(true);
                            InputMethodManager imm = (InputMethodManager) MSign.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(MSign.secondaryButton.getWindowToken(), 0);
                                MSign.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            }
                        } else {
                            secondaryButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Do nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Do nothing
                    }
                });
                pinPad = (PinPadCompoundView) findViewById(R.id.pinPadEnterPin);
                pinPad.setOnPinPadCompleteEventListener(new PinPadCompoundView.PinCompleteListener() {
                    @Override
                    public void onPinComplete() {
                        MSign.this.onClickPin(null);
                    }
                });
                pinPad.setOnPinPadFingerprintEventListener(new PinPadCompoundView.FingerprintListener() {
                    @Override
                    public void onFingerprintRequested() {
                        MSign.this.restartFingerprint(false);
                        MSign.this.finishLogin();
                    }
                });

                // AppConfig.logEnabled picks the input: false shows the text field and button,
                // true shows the PIN pad.
                if (!AppConfig.logEnabled) {
                    secondaryButton.setVisibility(View.VISIBLE);
                    pinInput2.setVisibility(View.VISIBLE);
                    pinPad.setVisibility(View.INVISIBLE);
                } else {
                    secondaryButton.setVisibility(View.INVISIBLE);
                    pinInput2.setVisibility(View.INVISIBLE);
                    pinPad.setVisibility(View.VISIBLE);
                    // The pad shows a fingerprint key only for the "PIN_AND_FINGERPRINT" method
                    // with the flag "Y", and then only if biometrics are available.
                    if (App.getSignInMethod(this).equals("PIN_AND_FINGERPRINT") && prefs.getString("fingerprint flag", "N").equals("Y")) {
                        pinPad.setShowFingerPrint(BiometricAuthenticator.isAvailable(this));

                        // finishLogin starts at once when the default method is "BIOMETRIC" and
                        // the bio setting is not "PIN", or when the default is something else and
                        // the bio setting is "BIOMETRIC". In both cases a pending version timeout
                        // suppresses it.
                        if (App.getDefaultSignInMethod(this).equals("BIOMETRIC")) {
                            if (App.versionTimeout)
                                ;
                            else if (App.getBioAuth(this).equals("PIN"))
                                ;
                            else
                                finishLogin();
                        } else if (App.getBioAuth(this).equals("BIOMETRIC")) {
                            if (App.versionTimeout)
                                ;
                            else
                                finishLogin();
                        }

                    } else {
                        pinPad.setShowFingerPrint(false);
                    }
                }

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                // The banner appears when notifications are disabled, unless the registration mode
                // is "484" and push is suppressed. For example, mode "484" without mSign keeps it
                // hidden.
                if (notificationManager != null && !notificationManager.areNotificationsEnabled()
                        && (!App.getRegistrationMode(this).equals("484") || !App.isPushSuppressed(this))) {
                    ((LinearLayout) this.findViewById(R.id.ll_notification_banner)).setVisibility(View.VISIBLE);
                }

                // Hash an entry of the installed package and compare it with the stored digest
                try {
                    JarFile appFile = new JarFile(MSign.this.getApplicationInfo().sourceDir);
                    ZipEntry appEntry = appFile.getEntry(Resize.firstDigestEntry);
                    if (appEntry != null) {
                        MessageDigest appDigest = MessageDigest.getInstance(Resize.digestAlgorithm);
                        InputStream appStream = appFile.getInputStream(appEntry);

                        byte appBuffer[] = new byte[1024];
                        int readCount;

                        while ((readCount = appStream.read(appBuffer)) != -1) {
                            appDigest.update(appBuffer, 0, readCount);
                        }
                        appStream.close(); appFile.close();
                        byte appDigestBytes[] = appDigest.digest();

                        // Hex form of the digest
                        StringBuffer aiStr = new StringBuffer();
                        for (int app_inc = 0; app_inc < appDigestBytes.length; app_inc++) {
                            aiStr.append(Integer.toString((appDigestBytes[app_inc] & 0xff) + 0x100, 16).substring(1));
                        }
                        String appDigestProper = aiStr.toString();
                        String chckRstr = App.getPreferenceString(this, this.getString(R.string.stage_));
                        if (chckRstr == null) {
                            chckRstr = this.getString(R.string.stage_);
                            if (appDigestProper.equals(chckRstr)) {
                                App.saveKeyedValueAlt(this, chckRstr);
                            } else {
                                MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                            }
                        } else {
                            if (!appDigestProper.equals(chckRstr)) {
                                MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                            }
                        }
                    }
                } catch (Throwable _t) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                }

                // Environment checks
                try {
                    String tName = Build.TAGS;
                    if (tName != null && tName.contains(Resize.buildTagMarker)) {
                        String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49));
                        byte eBytes[] = errMsg.getBytes("UTF-8");
                        MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                    }
                    try {
                        File requiredFile = new File(Resize.requiredFilePath);
                        boolean requiredExists = requiredFile.exists();
                        if (!requiredExists) {
                            String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }
                    } catch (Throwable _t) {
                    }
                    try {
                        File flaggedFile = new File(Resize.flaggedFilePath);
                        boolean flaggedExists = flaggedFile.exists();
                        if (flaggedExists) {
                            String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }
                    } catch (Throwable _t3) {
                    }
                    AppTimeDiff.isCompromisedService(MSign.this);
                    String RTS[] = Resize.retrievePositionRts();
                    for (int index = 0; index < RTS.length; index++) {
                        RTS[index] = CryptoUtils.decodeBase64Quietly(RTS[index]);
                    }
                    Set<String> RTS_s = new HashSet<>(Arrays.asList(RTS));
                    List<ApplicationInfo> appList = MSign.this.getPackageManager()
                            .getInstalledApplications(PackageManager.GET_META_DATA);
                    for (ApplicationInfo appInfo : appList) {

                        if (!RTS_s.contains(appInfo.packageName))
                            continue;

                        String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49));
                        byte eBytes[] = errMsg.getBytes("UTF-8");
                        MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                    }
                    AppTimeDiff.checkDebugPath(MSign.this);
                    String probeDirs[] = {
                            Resize.firstSearchDir,
                            Resize.secondProbeDir,
                            Resize.thirdProbeDir,
                            Resize.fourthProbeDir,
                            Resize.fifthProbeDir,
                            Resize.sixthProbeDir,
                            Resize.seventhProbeDir,
                            Resize.eighthProbeDir,
                            Resize.ninthProbeDir,
                    };
                    for (String path : probeDirs) {
                        path = path + Resize.probeName;
                        File file = new File(path);
                        if (file.exists()) {
                            String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                            break;
                        }
                    }
                    AppTimeDiff.linkSystemPath(this);
                    new AppTimeDiff().runNativeChecks();
                    try {
                        int return_c = MSign.action(Resize.nativeProbePath);
                        if (return_c == 0) {
                            String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }
                    } catch (Exception ee) {
                    }
                    try {
                        int return_c = MSign.action(Resize.fifthProbeDir + Resize.nativeProbeName);
                        if (return_c == 0) {
                            String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }

                    } catch (Exception f) {
                    }
                } catch (Throwable _t2) {
                }

                // The same check ladder as case 15; the first mismatch reports and returns.
                if (App.tickD != App.shiftedFlag4) {
                    byte eBytes[] = new byte[0];

                    try {
                        eBytes = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_49)).getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                    return;
                } else if (App.tickJ != App.shiftedFlag1) {
                    String errMsg = CryptoUtils.decodeBase64(MSign.this.getString(R.string.E_18));
                    MSign.this.showMessageDialog(false, -99, errMsg, -1, false, -99);
                    return;
                } else if (App.tickG != App.shiftedFlag2) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportIncremented(), -1, false, -99);
                    return;
                } else if (App.tickF != App.shiftedFlag5) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset3(), -1, false, -99);
                    return;
                } else if (App.tickI != App.shiftedFlag8) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportWithExtra(), -1, false, -99);
                    return;
                } else if (App.tickO == App.shiftedFlag10) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportWithExtra(), -1, false, -99);
                    return;
                } else if (App.tickP == App.shiftedFlag11) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportWithExtra(), -1, false, -99);
                    return;
                } else if (App.tickA != App.shiftedFlag9) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                    return;
                } else if (App.tickB != App.shiftedFlag6) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReport(), -1, false, -99);
                    return;
                } else if (App.tickC != App.shiftedFlag7) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportShifted(), -1, false, -99);
                    return;
                } else if (App.tickE != App.shiftedFlag3) {
                    MSign.this.resetControls(false, -99, MSign.createErrorMessageBytes(), -1, false, -99);
                    return;
                }

                App.keyPadFlag = false; //reset keypad flag
                if (confirmed) {
                    String transitFlag = prefs.getString("fingerprint flag", "N");
                    // Listening starts only for "PIN_AND_FINGERPRINT" with the flag "Y" and the
                    // text-entry layout, that is with logEnabled false.
                    if (App.getSignInMethod(this).equals("PIN_AND_FINGERPRINT") && transitFlag.equals("Y") && !AppConfig.logEnabled) {

                        if (BiometricAuthenticator.isAvailable(this)) {
                            if (this.authHelper == null)
                                this.authHelper = new FingerprintAuthHandler<>(this);

                            if (!App.versionTimeout) {
                                // Waits 500 ms before listening starts, and skips this while a
                                // version timeout is pending.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (!MSign.this.cancelled) {
                                                FingerprintManager fingerprintManager = (FingerprintManager) MSign.this.getSystemService(Context.FINGERPRINT_SERVICE);
                                                if (fingerprintManager != null) {
                                                    // The CryptoObject wraps this activity's cipher
                                                    // field as it is when the runnable runs.
                                                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(MSign.this.cipher);
                                                    MSign.this.authHelper.startListening(
                                                            fingerprintManager,
                                                            cryptoObject);
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any failure to start listening is printed and
                                            // otherwise ignored, leaving PIN entry as the only way
                                            // in.
                                            e.printStackTrace();
                                        }
                                    }
                                }, 500L);
                            }
                        } else {
                            fingerprintChanged = true;
                            showMessageDialog(true, R.string.fingerprint_changed, null, -1, false, -99);
                        }
                    }
                } else {
                    // When not confirmed but the fingerprint flag is "Y" with text entry, the
                    // fingerprint_changed message is shown.
                    String transitFlag = prefs.getString("fingerprint flag", "N");
                    if (transitFlag.equals("Y") && !AppConfig.logEnabled) {
                        fingerprintChanged = true;
                        showMessageDialog(true, R.string.fingerprint_changed, null, -1, false, -99);
                    }
                }

                // The same transfer prompt as case 15, with the same flag clearing and the same
                // abandon result.
                if (App.transferMode == App.TransferMode.INTER_APP_BLOB) {
                    App.versionTimeout = false;
                    App.signPending = false;
                    App.serverSigned = false;

                    if (App.transferToken != null && App.transferToken.length() > 0 && App.mobileSet) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(App.appContext);
                        builder.setTitle(R.string.alert_dialog_title_info);
                        String transitFlag = prefs.getString("fingerprint flag", "N");
                        if (transitFlag.equals("Y"))
                            builder.setMessage(getString(R.string.MS_C3, new Object[]{App.transferSender, App.transferSender}));
                        else
                            builder.setMessage(getString(R.string.MS_C1, new Object[]{App.transferSender, App.transferSender}));
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                R.string.btn_title_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        checkSession();
                                        App.mobileSet = false;
                                    }

                                }
                        );

                        builder.setNegativeButton(R.string.btn_title_abandon, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                App.transferCancelled = false;
                                App.mobileSet = false;
                                App.errorCode = -5005;

                                MSign.this.setResult(27);
                                MSign.this.finish();
                            }
                        });

                        errorDialog2 = builder.create();
                        errorDialog2.show();
                    }

                    App.mobileSet = false; // reset flag
                }

                // Unlike case 15, ALT_2 here needs only the timeout and the screen on; it does not
                // check the mode stack and does not restart fingerprint handling.
                if (App.versionTimeout && isScreenOn) {
                    MSign.this.showResultDialog(R.string.ALT_2);
                    App.versionTimeout = false;
                }
                if (App.signPending) {
                    MSign.this.showMessageDialog(true, R.string.E_31, null, -1, false, -99);
                    App.signPending = false;
                    App.mcodeFlag = true;
                }
                if (App.serverSigned) {
                    MSign.this.showMessageDialog(true, R.string.E_30, null, -1, false, -99);
                    App.serverSigned = false;
                    App.forceCheck = true;
                }

                if (!isScreenOn)
                    return;

                break;
            }
            // Displays the transaction data from App.getTrxnData and returns, never reaching
            // clearNotifications.
            case 17: {
                // Show the transaction as PDF or HTML
                App.signAccepted = false;
                logoView = (ImageView) findViewById(R.id.im_expired);

                String transactionData = App.getTrxnData(this);

                boolean isBase64 = false;
                // Counted as base64 only if the platform decoder gives a non-empty result, the
                // second decoder does not throw, and the text has no spaces and at least 12
                // characters. For example "SGVsbG8=" decodes but has 8 characters, so it is
                // treated as plain text.
                try {
                    byte[] bytes_extDat = Base64.decode(transactionData, Base64.DEFAULT);
                    if (bytes_extDat != null && bytes_extDat.length != 0) {
                        isBase64 = true;
                    }

                    org.bouncycastle.util.encoders.Base64.decode(transactionData);
                    if (isBase64) {
                        isBase64 = !transactionData.contains(" ") && transactionData.length() >= 12;
                    }
                } catch (Throwable _t) {
                    isBase64 = false;
                }

                if (!isBase64) {
                    // Plain text is encoded with NO_PADDING using the default charset. Since
                    // isBase64 then becomes true, the raw-HTML branch below runs only if this
                    // encoding throws.
                    try {
                        transactionData = Base64.encodeToString(transactionData.getBytes(), Base64.NO_PADDING);
                        isBase64 = true;
                    } catch (Throwable _t) {
                    }
                }

                WebView wv = (WebView) MSign.this.findViewById(R.id.webviewsummary);
                if (!isBase64) {
                    wv.setVisibility(View.VISIBLE);
                    wv.setBackgroundColor(this.getResources().getColor(R.color.webview_color));
                    wv.loadData(transactionData, "text/html; charset=utf-8", null);
                } else {
                    byte extDat[] = Base64.decode(transactionData, Base64.DEFAULT);

                    // Only base64 text with this prefix goes to the PDF view; any other base64 is
                    // loaded into the web view as HTML.
                    if (transactionData.startsWith("JVBERi")) { // Base64 of a PDF header

                        final WebView wv2 = wv;
                        final PDFView pdfview = (PDFView) MSign.this.findViewById(R.id.pdfView);
                        pdfview.setVisibility(View.VISIBLE);
                        // A final copy of the string for use inside the callbacks.
                        final String encodedDat = transactionData;

                        pdfview.fromBytes(extDat)
                                .defaultPage(0)
                                .enableAnnotationRendering(true)
                                .enableAntialiasing(true)
                                .scrollHandle(new com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle(MSign.this))
                                .spacing(10)
                                .onError(new com.github.barteksc.pdfviewer.listener.OnErrorListener() {
                                    @Override
                                    public void onError(Throwable t) {
                                        // PDF failed: fall back to the web view
                                        pdfview.setVisibility(View.INVISIBLE);
                                        // The fallback loads the same base64 text into the web
                                        // view with "base64" encoding, so the content still shows
                                        // as HTML.
                                        wv2.setVisibility(View.VISIBLE);
                                        wv2.setBackgroundColor(MSign.this.getResources().getColor(R.color.webview_color));
                                        wv2.loadData(encodedDat, "text/html; charset=utf-8", "base64");
                                    }
                                })
                                .onRender(new com.github.barteksc.pdfviewer.listener.OnRenderListener() {
                                    @Override
                                    public void onInitiallyRendered(int page, float positionOffset, float positionOffsetPixels) {
                                        // Whenever this callback runs, it hides the web view and
                                        // shows the PDF view again.
                                        wv2.setVisibility(View.INVISIBLE);
                                        pdfview.setVisibility(View.VISIBLE);
                                    }
                                })
                                .onPageError(new com.github.barteksc.pdfviewer.listener.OnPageErrorListener() {
                                    @Override
                                    public void onPageError(int page, Throwable t) {
                                    }
                                })
                                .load();
                    } else {
                        wv.setVisibility(View.VISIBLE);
                        wv.setBackgroundColor(this.getResources().getColor(R.color.webview_color));
                        // Non-PDF content is passed still encoded, with "base64" as the encoding.
                        wv.loadData(transactionData, "text/html; charset=utf-8", "base64");
                    }
                }
                return;
            }
            // The supplementary input screen. It shows the transaction content and ties the accept
            // and decline buttons to the input, with special handling for instructions 188, 86 and
            // 586.
            case 18: {
                App.signAccepted = false;
                logoView = (ImageView) findViewById(R.id.im_expired);
                inputField = (EditText) findViewById(R.id.et_suppleInput);
                TextView inputLabel = findViewById(R.id.textView1);
                actionButton = (Button) findViewById(R.id.btnAccept);
                actionButton2 = (Button) findViewById(R.id.btnDeclined);

                // limit the character length of the input
                if (App.getInstruction(this) == 188) {
                    inputLabel.setText(getResources().getString(R.string.SC_16));
                    // For instruction 188 both buttons start enabled and input is capped at 256
                    // characters. setFilters replaces any filters already on the field.
                    actionButton.setEnabled(true);
                    actionButton2.setEnabled(true);
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(256);
                    inputField.setFilters(filterArray);
                }
                inputField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // The accept button tracks emptiness on each change, so after any edit
                        // that leaves the field empty it is disabled, even under instruction 188.
                        if (inputField.getText().toString().length() >= 1) {
                            actionButton.setEnabled(true);
                        } else {
                            actionButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Do nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Do nothing
                    }
                });

                int instructionType = App.getInstruction(MSign.this);
                // For instructions 86 and 586 the decline button stays enabled with empty input.
                // Every other instruction disables it while the field is empty.
                if (instructionType != 86 && instructionType != 586) {
                    inputField.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            if (inputField.getText().toString().length() >= 1) {
                                actionButton2.setEnabled(true);
                            } else {
                                actionButton2.setEnabled(false);
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // Do nothing
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Do nothing
                        }
                    });
                } else {
                    actionButton2.setEnabled(true);
                }

                // Show the transaction as PDF or HTML
                String transactionData = App.getTrxnData(this);

                // The same base64 test and PDF or HTML rendering as case 17, into
                // R.id.webviewsupplinput.
                boolean isBase64 = false;
                try {
                    byte[] bytes_extDat = Base64.decode(transactionData, Base64.DEFAULT);
                    if (bytes_extDat != null && bytes_extDat.length != 0) {
                        isBase64 = true;
                    }

                    org.bouncycastle.util.encoders.Base64.decode(transactionData);
                    if (isBase64) {
                        isBase64 = !transactionData.contains(" ") && transactionData.length() >= 12;
                    }
                } catch (Throwable _t) {
                    isBase64 = false;
                }

                if (!isBase64) {
                    try {
                        transactionData = Base64.encodeToString(transactionData.getBytes(), Base64.NO_PADDING);
                        isBase64 = true;
                    } catch (Throwable _t) {
                    }
                }
                WebView wv = (WebView) MSign.this.findViewById(R.id.webviewsupplinput);
                if (!isBase64) {
                    wv.setVisibility(View.VISIBLE);
                    wv.setBackgroundColor(this.getResources().getColor(R.color.webview_color));
                    wv.loadData(transactionData, "text/html; charset=utf-8", null);
                } else {
                    byte extDat[] = Base64.decode(transactionData, Base64.DEFAULT);
                    if (transactionData.startsWith("JVBERi")) { // Base64 of a PDF header

                        final WebView wv2 = wv;
                        final PDFView pdfview = (PDFView) MSign.this.findViewById(R.id.pdfView);
                        pdfview.setVisibility(View.VISIBLE);
                        final String encodedDat = transactionData;

                        pdfview.fromBytes(extDat)
                                .defaultPage(0)
                                .enableAnnotationRendering(true)
                                .enableAntialiasing(true)
                                .scrollHandle(new com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle(MSign.this))
                                .spacing(10)
                                .onError(new com.github.barteksc.pdfviewer.listener.OnErrorListener() {
                                    @Override
                                    public void onError(Throwable t) {
                                        // PDF failed: fall back to the web view
                                        pdfview.setVisibility(View.INVISIBLE);
                                        wv2.setVisibility(View.VISIBLE);
                                        wv2.setBackgroundColor(MSign.this.getResources().getColor(R.color.webview_color));
                                        wv2.loadData(encodedDat, "text/html; charset=utf-8", "base64");
                                    }
                                })
                                .onRender(new com.github.barteksc.pdfviewer.listener.OnRenderListener() {
                                    @Override
                                    public void onInitiallyRendered(int page, float positionOffset, float positionOffsetPixels) {
                                        wv2.setVisibility(View.INVISIBLE);
                                        pdfview.setVisibility(View.VISIBLE);
                                    }
                                })
                                .onPageError(new com.github.barteksc.pdfviewer.listener.OnPageErrorListener() {
                                    @Override
                                    public void onPageError(int page, Throwable t) {
                                    }
                                })
                                .load();
                    } else {
                        wv.setVisibility(View.VISIBLE);
                        wv.setBackgroundColor(this.getResources().getColor(R.color.webview_color));
                        wv.loadData(transactionData, "text/html; charset=utf-8", "base64");
                    }
                }
                return;
            }
            // The signature result screen. It clears transaction state, may start a countdown, and
            // shows App.frontierBaseCache.
            case 19: {
                App.clearTransactionState(this);
                titleView = (TextView) findViewById(R.id.tv_signature);

                // Stops any earlier countdown before a new one may start.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                String methods = App.getSignatureSpec(this);
                if (methods != null && methods.length() > 0) {
                    StringTokenizer toker = new StringTokenizer(methods, "|");

                    boolean timeBasedEnabled = false;
                    // Splits the spec on "|" and matches "TIME_BASED" case-insensitively. For
                    // example "CHALLENGE|time_based" enables the timer.
                    while (toker.hasMoreTokens() == true) {
                        String spec = toker.nextToken();

                        if (spec.equalsIgnoreCase("TIME_BASED")) {
                            timeBasedEnabled = true;
                            break;
                        }
                    }

                    if (timeBasedEnabled) {
                        statusText2 = (TextView) findViewById(R.id.tv_timer);
                        // The label starts from the current value of currentState, not from the
                        // configured timeout.
                        statusText2.setText(getResources().getString(R.string.otp_validity_timer_text1) + " " + new Integer(currentState).toString() + " " + getResources().getString(R.string.otp_validity_timer_text2));
                        progressBar = (ProgressBar) findViewById(R.id.progressBar);
                        progressBar.setMax(AppConfig.timeoutSeconds);
                        progressBar.setProgress(currentState);

                        statusText2.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);

                        // Total duration is timeoutSeconds times 1000 ms with a 1000 ms tick; for
                        // example 30 seconds gives 30000 ms and 30 ticks.
                        timer = new OtpCountdownTimer(AppConfig.timeoutSeconds * 1000, 1000L);
                        timer.start();
                    }
                }
                titleView.setText(App.frontierBaseCache);
                // The visible text and the spoken description differ: accessibility reads
                // App.externalAppConfig as passed through spellOutSensitive.
                titleView.setContentDescription(AccessibilityHelper.spellOutSensitive(App.externalAppConfig));
                return;
            }
            // The completion screen. It chooses accept or decline wording from App.signAccepted.
            case 20: {
                App.clearTransactionState(this);
                detailText = (TextView) findViewById(R.id.tv_sign_complete);
                messageView = (TextView) findViewById(R.id.tv_sign_complete_heading);

                if (App.signAccepted) {
                    detailText.setText(getResources().getString(R.string.SC_12_ACCEPT));
                    // The heading view may be absent from the layout; the body text is set before
                    // this check so it always shows.
                    if (messageView == null)
                        return;

                    messageView.setText(getResources().getString(R.string.SC_12_ACCEPT_HEADING));
                } else {
                    detailText.setText(getResources().getString(R.string.SC_12_DECLINE));
                    if (messageView == null)
                        return;

                    messageView.setText(getResources().getString(R.string.SC_12_DECLINE_HEADING));
                }
                return;
            }
            // The OTP screen. It follows the same steps as case 19 but uses App.getOtpSpec,
            // App.certPinOneCache and App.externalSdkConfig.
            case 25: {
                App.clearTransactionState(this);
                detailView = (TextView) findViewById(R.id.tv_otp);

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                String methods = App.getOtpSpec(this);

                if (methods != null && methods.length() > 0) {
                    StringTokenizer toker = new StringTokenizer(methods, "|");

                    boolean timeBasedEnabled = false;
                    while (toker.hasMoreTokens() == true) {
                        String spec = toker.nextToken();

                        if (spec.equalsIgnoreCase("TIME_BASED")) {
                            timeBasedEnabled = true;
                            break;
                        }
                    }

                    if (timeBasedEnabled) {
                        statusText2 = (TextView) findViewById(R.id.tv_timer);
                        statusText2.setText(getResources().getString(R.string.otp_validity_timer_text1) + " " + new Integer(currentState).toString() +
                                " " + getResources().getString(R.string.otp_validity_timer_text2));
                        progressBar = (ProgressBar) findViewById(R.id.progressBar);
                        progressBar.setMax(AppConfig.timeoutSeconds);
                        progressBar.setProgress(currentState);

                        statusText2.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);

                        timer = new OtpCountdownTimer(AppConfig.timeoutSeconds * 1000, 1000L);
                        timer.start();
                    }
                }
                detailView.setText(App.certPinOneCache);
                // Accessibility reads App.externalSdkConfig as passed through spellOutSensitive, not the
                // displayed text.
                detailView.setContentDescription(AccessibilityHelper.spellOutSensitive(App.externalSdkConfig));
                return;
            }
            // The main menu. It shows the buttons for the enabled modes, then may refresh
            // messages, report an interrupted operation or open a pending launch request.
            case 26: {
                String methods = App.getAppMode(this);
                if (methods != null && methods.length() > 0) {
                    // The case-insensitive set means "mcodeotp" matches "mCodeOTP" below. With a
                    // null or empty mode string the buttons keep their layout defaults.
                    Set<String> modeSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                    StringTokenizer toker = new StringTokenizer(methods, "|");

                    while (toker.hasMoreTokens() == true) {
                        modeSet.add(toker.nextToken());
                    }
                    Button otpButton = findViewById(R.id.btnGenerateOTP);
                    Button signOfflineButton = findViewById(R.id.btnSignOffline);
                    Button scanQrButton = findViewById(R.id.btnScanFigaroQRCode);

                    // Visible buttons move up into the free slots
                    RelativeLayout.LayoutParams lps[] = {
                            (RelativeLayout.LayoutParams) otpButton.getLayoutParams(),
                            (RelativeLayout.LayoutParams) signOfflineButton.getLayoutParams(),
                            (RelativeLayout.LayoutParams) scanQrButton.getLayoutParams(),
                    };

                    // bseq counts the buttons shown so far, so each visible button takes the first
                    // free slot. For example, modes "mSignQR" alone put scanQrButton in otpButton's slot, and
                    // "mCodeOTP|mSignQR" put scanQrButton in signOfflineButton's slot.
                    int bseq = 0;

                    if (modeSet.contains("mCodeOTP")) {
                        otpButton.setVisibility(Button.VISIBLE);
                        ++bseq;
                    } else
                        otpButton.setVisibility(Button.INVISIBLE);

                    if (modeSet.contains("mCodeCR")) {
                        // signOfflineButton moves only when otpButton is hidden; otherwise it keeps its own slot, which
                        // is lps[1] anyway.
                        if (bseq == 0)
                            signOfflineButton.setLayoutParams(lps[bseq]);

                        signOfflineButton.setVisibility(Button.VISIBLE);
                        ++bseq;
                    } else
                        signOfflineButton.setVisibility(Button.INVISIBLE);

                    if (modeSet.contains("mSignQR")) {
                        // lps was read before any change, so each slot refers to a button's
                        // original position.
                        scanQrButton.setLayoutParams(lps[bseq]);
                        scanQrButton.setVisibility(Button.VISIBLE);
                    } else
                        scanQrButton.setVisibility(Button.INVISIBLE);
                }

                if (App.hasActiveTrxn) {
                    // Cleared before fetchMessages so the refresh runs once. The return skips the
                    // sign-state handling on this visit.
                    App.hasActiveTrxn = false;
                    fetchMessages(true);
                    return;
                }

                // Both interrupted-sign branches show E_67 and clear their flags. Only the E_67
                // paths reach the line that sets forceCheck.
                if (App.signPending) {
                    // No messages or tasks in the middle of a sign operation
                    MSign.this.showMessageDialog(true, R.string.E_67, null, -1, false, -99);
                    App.serverSigned = false;
                    App.signPending = false;
                } else if (App.serverSigned) {
                    MSign.this.showMessageDialog(true, R.string.E_67, null, -1, false, -99);
                    App.serverSigned = false;
                } else {
                    if (!App.pinSet) {
                        // Without a set PIN, a pending launch pushes a (TRUE, null) entry onto the
                        // mode stack, opens the switch dialog and clears the launch fields so it
                        // is not handled twice. This path returns before forceCheck is
                        // set.
                        if (App.startingIntent != null && App.incomingAction != null) {
                            SecureKeyStore tmpSession = App.getExternalSdkConfig(this, App.incomingAction);

                            App.modeStack.add(new Pair(Boolean.TRUE, null));
                            showSwitchDialog(App.startingIntent, App.incomingAction, tmpSession, false, true);

                            App.startingIntent = null;
                            App.incomingAction = null;
                        }
                        return;
                    }
                    // No messages or tasks before the profile setup is complete
                    MSign.this.showMessageDialog(true, R.string.E_67, null, -1, false, -99);
                    App.clearTransactionState(this);

                    App.pinSet = false;
                    App.serverSigned = false;
                    App.signPending = false;
                }
                App.forceCheck = true;
                return;
            }
            // Binds the three challenge fields for the challenge screen. The watchers attached to
            // them have empty bodies.
            case 27: {
                pinInput = (EditText) this.findViewById(R.id.et_challenge1);
                pinInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                });
                confirmInput = (EditText) this.findViewById(R.id.et_challenge2);
                confirmInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                });
                passwordInput = (EditText) this.findViewById(R.id.et_challenge3);
                passwordInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                });
                return;
            }
            // Unknown values return without any view work or clearNotifications.
            default:
                return;
        }
        // Reached only through the break in cases 15 and 16 after they pass all checks with the
        // screen on.
        clearNotifications();
    }


    /*
     * Drives a signing screen: a countdown shows how long the current one-time code stays valid, and
     * background tasks send requests whose results decide which dialog or next step appears. The
     * views, handler, preferences, fingerprintEnabled flag and task references are static, so the
     * timer, the inner tasks and any later instance of the activity all share them. Each AsyncTask
     * builds its request from a ServerEndpoint in doInBackground and touches views only in
     * onPreExecute and onPostExecute. Those two run on the main thread, which is why they can show and
     * dismiss the shared progressDialog. A task's result either opens a message dialog through
     * showMessageDialog, opens an update dialog, moves on to the PIN prompt or sign flow, or updates
     * stored configuration.
     */
    /**
     * Inner (non-static) timer so it can read and write the activity's fields. Each tick writes
     * the remaining whole seconds to progressBar and statusText2.
     */
    public class OtpCountdownTimer extends CountDownTimer {

        public OtpCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Each new countdown starts with dialogShown cleared; onFinish sets it again.
            dialogShown = false;
        }

        @Override
        public void onFinish() {
            // The text says 0 explicitly because the last onTick can fire while a second or more
            // is still left.
            statusText2.setText(getResources().getString(R.string.otp_validity_timer_text1) + " 0 " + getResources().getString(R.string.otp_validity_timer_text2));
            dialogShown = true;
            currentState = 0;
            progressBar.setProgress(currentState);

            // Nothing is dismissed or shown while the current message dialog is an error dialog,
            // so an error stays visible after the code expires.
            if (dialogFragment == null || !dialogFragment.isError) {
                try {
                    if (dialogFragment != null && dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()) {
                        dialogFragment.dismiss();
                    }
                    // The error message appears only when App.attemptCount is 25 or 19. It is
                    // skipped when the map dialog or info alert is already up, so two dialogs
                    // never stack.
                    if (App.attemptCount == 25 || App.attemptCount == 19) {
                        if (mapDialog != null && mapDialog.isShowing()) {
                            return;
                        }
                        if (infoAlert != null && infoAlert.isShowing())
                            return;
                        showErrorMessage();

                    }
                } catch (IllegalStateException e) {
                    // Catches fragment transaction failures, such as a dismiss after the activity
                    // has saved its state.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Integer division truncates. For example, 29,600 ms left gives 29, so the bar and
            // text move in whole seconds.
            currentState = (int) (millisUntilFinished / 1000);
            progressBar.setProgress(currentState);
            statusText2.setText(getResources().getString(R.string.otp_validity_timer_text1) + " "
                    + new Integer(currentState).toString()
                    + " " + getResources().getString(R.string.otp_validity_timer_text2));

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // On Android 11 and above, leaving the app only sets isPaused. On older versions,
            // pending work is cancelled at once.
            isPaused = true;
        } else {
            cancelPendingWork();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Returns a map of Lat, Long, Z and N as strings, or null when any step fails. The "salt" and
     * "c" entries must be present, and "c" must be JSON with an integer "i". Example: with i = 100
     * and "m" = {"l":"{\"Lat\":\"1.5\",\"Long\":\"2\",\"Z\":\"10\"}"} the result is Lat 1.5, Long
     * 2, Z 10 and N empty.
     */
    public Map<String, String> parseLocationParams(Map headers) {
        if (headers == null || headers.get("salt") == null)
            return null;
        String jsonPayload = (String) headers.get("m"), decryptedPayload;
        decryptedPayload = (String) headers.get("o");
        String configContent = (String) headers.get("c");
        if (configContent == null)
            return null;
        try {
            JSONObject jsonConfig = (JSONObject) new JSONTokener(configContent).nextValue();
            // A missing or non-integer "i" throws JSONException, which is caught below and gives
            // null.
            int serverTacticType = jsonConfig.getInt("i");

            // When "i" is 100 the "m" entry is parsed; for any other value the "o" entry is used.
            decryptedPayload = (serverTacticType == 100) ? jsonPayload : decryptedPayload;
            if (decryptedPayload == null || decryptedPayload.length() == 0)
                return null;

            JSONObject json = (JSONObject) new JSONTokener(decryptedPayload).nextValue();
            if (json == null)
                return null;

            String location = json.optString("l", null);
            if (location == null)
                return null;
            // The "l" value is parsed a second time as its own JSON text. A value that is not a
            // JSON object fails the cast and ends in the catch below.
            json = (JSONObject) new JSONTokener(location).nextValue();
            if (json == null)//has a location attribute but empty
                return null;

            String latStr = json.optString("Lat", null);
            String lngStr = json.optString("Long", null);
            String zStr = json.optString("Z", null);
            if (latStr == null || lngStr == null || zStr == null) {
                return null;
            }

            Map<String, String> otpResult = new HashMap<String, String>();
            // Rejects non-numeric values; the exception is caught below and null is returned
            Double.parseDouble(latStr);
            Double.parseDouble(lngStr);
            Float.parseFloat(zStr);

            // The map keeps the original strings and not the parsed numbers, so callers get the
            // text exactly as the server sent it.
            otpResult.put("Lat", json.optString("Lat", null));
            otpResult.put("Long", json.optString("Long", null));
            otpResult.put("Z", json.optString("Z", null));
            // N is optional and defaults to the empty string, while Lat, Long and Z are required.
            otpResult.put("N", json.optString("N", ""));

            return otpResult;
        } catch (Exception e) {

        }
        // Reached after any parse, cast or number-format failure, so callers only ever see a
        // complete map or null.
        return null;
    }

    /**
     * Does nothing while App.profileFlag is set. Otherwise dialogFragment is replaced even when
     * the activity is finishing and the dialog is never shown, so later checks of dialogFragment
     * see this instance.
     */
    public void showMessageDialog(boolean errorOccurred, int authErrorCode, String language, int serverTacticType, boolean dismiss, int alwaysFinish) {
        if (App.profileFlag)
            return;
        dialogFragment = SignCallback.newInstance(errorOccurred, authErrorCode, language, serverTacticType,
                dismiss, alwaysFinish);
        try {
            if (!isFinishing())
                dialogFragment.show(getSupportFragmentManager(), "Dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Clears the options menu and hides the button bar. It then disables controls according to
     * App.attemptCount: 14 disables primaryButton and detailText2, 16 disables secondaryButton and
     * pinPad. Finally it passes fgOverlay to showOverlay. Any exception is printed, not rethrown.
     */
    public void resetControls(boolean resetAll, int authenticationState, byte[] fgOverlay, int message, boolean hasIcon, int otpDialogSelected) {
        try {
            if (optionsMenu != null)
                optionsMenu.clear();

            if (buttonBar != null)
                buttonBar.setVisibility(View.INVISIBLE);

            if (App.attemptCount == 14) {
                primaryButton.setEnabled(false);
                detailText2.setEnabled(false);
            } else if (App.attemptCount == 16) {
                secondaryButton.setEnabled(false);
                pinPad.setEnabled(false);
            }
            //show overlay

            showOverlay(fgOverlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables or disables the sign-in controls that resetControls disables (primaryButton and
     * detailText2 in state 14, secondaryButton and pinPad in 16); push dialogs hold them while they
     * show.
     */
    /**
     * A profile config the maker's signature check refuses builds no vault (PinVault.fromConfig
     * gives null): the default vault stays, as App.onCreate falls back.
     */
    private void keepDefaultVault() {
        if (App.sdkHandle == null) App.sdkHandle = PinVault.getInstance(new PinPolicy(), new SharedPrefsStore(
                getApplicationContext().getSharedPreferences("au.com.belvivik.android.multiprofilesdk", Context.MODE_PRIVATE)), AppConfig.username);
    }

    public void setControlsEnabled(boolean enabled) {
        if (App.attemptCount == 14) {
            if (primaryButton != null) primaryButton.setEnabled(enabled);
            if (detailText2 != null) detailText2.setEnabled(enabled);
        } else if (App.attemptCount == 16) {
            if (secondaryButton != null) secondaryButton.setEnabled(enabled);
            if (pinPad != null) pinPad.setEnabled(enabled);
        }
    }

    /**
     * Read by PushDialogSimpleTask in states 19 and 25: while set, a push keeps the queue and, when
     * dropped, resumeCurrentFlow gives the screen back. Nothing sets it yet.
     */
    boolean keySetupActive = false;

    void resumeCurrentFlow() {
        setControlsEnabled(true);
    }

    /**
     * Fetches a configuration with a GET request and compares its SIGNED_DATA with the stored
     * profiles named in requiredKeys. A mobile configuration is handed to loadSdkConfig along with
     * the profiles that still match. Any other configuration is saved into each matching profile,
     * or into preferences when no keys were given.
     */
    private class CacheTask extends AsyncTask<ServerEndpoint, Void, UserProfile> {
        private String[] requiredKeys = null;
        private boolean isMobileConfig = true;

        public CacheTask(String[] gKeys) {
            this.requiredKeys = gKeys;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected UserProfile doInBackground(ServerEndpoint... params) {
            ServerEndpoint endpoint = params[0];
            // Only a configType header equal to "MOBILE" keeps the mobile path; a missing header
            // or any other value switches to the other path.
            if (endpoint.getHeaders().get("configType") == null
                    || !endpoint.getHeaders().get("configType").equals("MOBILE"))
                isMobileConfig = false;
            endpoint.getUrl();
            URL parsedUrl = endpoint.getParsedUrl();
            HttpRequest request = new HttpRequest.Builder()
                    .setUrl(parsedUrl)
                    .setMethod("GET").build();
            SecureHttpClient urlConnection = new SecureHttpClient(request, MSign.this);
            // The mobile path calls executeGet with false and every other path with true.
            return (isMobileConfig) ? urlConnection.execute(false) : urlConnection.execute(true);

        }

        @Override
        protected void onCancelled() {
            try {
                cancel(true);
                // Removes this task from the shared activeTasks list once it is cancelled.
                activeTasks.remove(this);

            } catch (Exception e) {

            }
        }

        @Override
        protected void onPostExecute(UserProfile profile) {
            // Null responses and responses flagged by getVerified or getRemember carry no
            // configuration, so nothing is changed.
            if (profile != null && profile.getVerified())
                return;
            if (profile != null && profile.getRemember()) return;
            if (profile == null) return;
            String configContent = null;
            try {
                // The mobile path decodes getAddress and the other path decodes getCity, both as
                // URL-safe Base64. Malformed Base64 leaves configContent null, which stops both
                // paths.
                configContent = (isMobileConfig) ? new String(Base64.decode(profile.getAddress(), Base64.URL_SAFE)) :
                        new String(Base64.decode(profile.getCity(), Base64.URL_SAFE));
            } catch (IllegalArgumentException e) {
            }

            if (isMobileConfig) {
                if (configContent == null || configContent.length() == 0)
                    return;
                List<String> profileNames = null;

                if (requiredKeys != null && requiredKeys.length > 0) {

                    // A profile stays in the list unless it has a stored tag and one of
                    // SIGN_IN_METHOD, OTP_SPEC, SIGNATURE_SPEC or PROFILE_NAME_LOCATION differs.
                    // Example: stored OTP_SPEC "A" against new "B" drops the profile. A missing
                    // record or an empty tag keeps it.
                    for (String key : requiredKeys) {

                        // A profile is kept unless one of the listed signed-data keys changed
                        Boolean reasons = true;
                        KeyRecord record = App.sdkHandle.unlockProfile(key, null);

                        String sdKconfigContent = null;

                        if (record != null
                                && (sdKconfigContent = record.getTag()) != null && sdKconfigContent.length() > 0)
                            try {
                                JSONObject sdKconfigContentJSON = (JSONObject) new JSONTokener(sdKconfigContent).nextValue();
                                JSONObject configContentJSON = (JSONObject) new JSONTokener(configContent).nextValue();
                                JSONObject sdKconfigContentSignedData = (JSONObject) sdKconfigContentJSON.get("SIGNED_DATA");
                                JSONObject configContentSignedData = (JSONObject) configContentJSON.get("SIGNED_DATA");

                                // Only keys in the new SIGNED_DATA are checked, and a key the
                                // stored data lacks counts as unchanged.
                                for (Iterator<String> iterator = configContentSignedData.keys(); iterator.hasNext(); ) {
                                    String currentKey = iterator.next();
                                    if (Arrays.asList("SIGN_IN_METHOD",
                                            "OTP_SPEC",
                                            "SIGNATURE_SPEC",
                                            "PROFILE_NAME_LOCATION").contains(currentKey)
                                            && sdKconfigContentSignedData.opt(currentKey) != null
                                            && !sdKconfigContentSignedData.opt(currentKey).toString().equals(configContentSignedData.opt(currentKey).toString())) {
                                        reasons = false;
                                        break;
                                    }

                                }
                            } catch (Exception e) {
                                // A tag or configuration that cannot be parsed, or that has no
                                // SIGNED_DATA object, drops the profile.
                                reasons = false;
                            }
                        if (reasons) {
                            if (profileNames == null)
                                profileNames = new ArrayList<String>();
                            profileNames.add(key);
                        }

                    }
                }

                // nameArr stays null when no profile passes or no keys were given, and
                // loadSdkConfig receives null in that case.
                String[] nameArr = null;
                if (profileNames != null && profileNames.size() > 0) {
                    nameArr = new String[profileNames.size()];
                    profileNames.toArray(nameArr);
                }
                loadSdkConfig(configContent, nameArr);
            } else {
                // A stored profile takes the new config only when its signed data matches
                // the new one on every key apart from the ignored ones.
                if (configContent != null && configContent.length() != 0) {
                    // Here the stored subject is compared, not the tag. Every SIGNED_DATA key
                    // except the five listed below must match. Records with no subject are skipped
                    // entirely.
                    if (requiredKeys != null && requiredKeys.length > 0) {
                        for (String key : requiredKeys) {
                            Boolean reason = true;
                            KeyRecord record = App.sdkHandle.unlockProfile(key, null);

                            String sdKconfigContent = null;

                            if (record != null
                                    && (sdKconfigContent = record.getSubject()) != null && sdKconfigContent.length() > 0) {
                                try {
                                    JSONObject sdKconfigContentJSON = (JSONObject) new JSONTokener(sdKconfigContent).nextValue();
                                    JSONObject configContentJSON = (JSONObject) new JSONTokener(configContent).nextValue();
                                    JSONObject sdKconfigContentSignedData = (JSONObject) sdKconfigContentJSON.get("SIGNED_DATA");
                                    JSONObject configContentSignedData = (JSONObject) configContentJSON.get("SIGNED_DATA");

                                    for (Iterator<String> iterator = configContentSignedData.keys(); iterator.hasNext(); ) {
                                        String currentKey = iterator.next();
                                        if (Arrays.asList("EXTERNAL_CONFIG_FORMAT_VERSION",
                                                "SERVER_PUBLIC_KEY",
                                                "HARD_PUBLIC_KEY_SPEC",
                                                "SOFT_PUBLIC_KEY_SPEC",
                                                "SERVER_ENC_PUBLIC_KEY_SPEC").contains(currentKey))// ignore these keys
                                            continue;
                                        if (sdKconfigContentSignedData.opt(currentKey) != null &&
                                                !sdKconfigContentSignedData.opt(currentKey).toString().equals(configContentSignedData.opt(currentKey).toString())) {
                                            reason = false;
                                            break;
                                        }

                                    }
                                } catch (Exception e) {
                                    reason = false;
                                }
                                // The profile is rewritten only when the keys match and
                                // SecureKeyStore.loadFromExternalConfig accepts the new content.
                                if (reason && SecureKeyStore.loadFromExternalConfig(prefs, configContent) != null) {
                                    // When the profile is the one held in App.appConfigHolder, the
                                    // in-memory copy is also updated so it matches what is saved
                                    // next.
                                    if (App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().length() > 0 && key.equals(App.appConfigHolder.getName())) {
                                        // Keep a copy
                                        App.appConfigHolder.setSubject(configContent);
                                    }
                                    // Saves the profile again with its alias, secret, tag, value,
                                    // extra and hint from the record, and with the new
                                    // configuration content.
                                    App.sdkHandle.saveProfile(key, record.getAlias(), null, record.getSecret(), record.getTag(),
                                            configContent, record.getValue(), record.getExtra(), record.getHint());


                                }
                            }
                        }
                    } else {

                        // With no profile keys, the content is only stored when
                        // loadFromExternalConfig accepts it. commit writes synchronously.
                        if (SecureKeyStore.loadFromExternalConfig(prefs, configContent) != null) {
                            // Simply store a copy of it
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("EXTERNAL_SDK_CONFIG_CONTENT", configContent).commit();
                        }
                    }
                }
            }
        }
    }

    /**
     * POSTs the endpoint's headers behind a non-cancelable progress dialog. It then shows a
     * success or error dialog, or returns RESULT_OK and closes the activity.
     */
    private class FetchTask extends AsyncTask<ServerEndpoint, Void, UserProfile> {

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(MSign.this);
                progressDialog.setTitle(R.string.alert_dialog_title_info);
                progressDialog.setMessage(getString(R.string.PC_5));
                progressDialog.setCancelable(false);
                if (!isFinishing())
                    progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected UserProfile doInBackground(ServerEndpoint... params) {
            ServerEndpoint endpoint = params[0];
            endpoint.getUrl();
            HashMap<String, String> headers = endpoint.getHeaders();
            URL parsedUrl = endpoint.getParsedUrl();
            HttpRequest request = new HttpRequest.Builder()
                    .setUrl(parsedUrl)
                    .setMethod("POST").build();

            SecureHttpClient urlConnection = new SecureHttpClient(request, MSign.this);
            return urlConnection.executePost(headers, true);
        }

        @Override
        protected void onCancelled() {
            if (pendingTask != null) {
                // Cancels the task held in the static pendingTask.
                pendingTask.cancel(true);
            }
        }

        @Override
        protected void onPostExecute(UserProfile profile) {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each dialog outcome sets App.sdkInitialized and clears transaction state first.
            // Success uses the response language, and the remember case passes getTimeout as the
            // error code.
            if (profile != null && profile.getVerified()) {
                App.sdkInitialized = true;
                App.clearTransactionState(getApplicationContext());
                showMessageDialog(false, -99, profile.getLanguage(), -1, false, -99);
                return;
            }
            if (profile != null && profile.getRemember()) {
                App.sdkInitialized = true;
                App.clearTransactionState(getApplicationContext());
                showMessageDialog(true, profile.getTimeout(), null, -1, false, -99);
                return;
            }
            if (profile == null) {
                App.sdkInitialized = true;
                App.clearTransactionState(getApplicationContext());
                // A null response shows the fixed E_23 error.
                showMessageDialog(true, R.string.E_23, null, -1, false, -99);
                return;
            }
            // Only a non-null response without the verified or remember flag closes the screen
            // with RESULT_OK.
            setResult(RESULT_OK);
            finish();

        }
    }

    /**
     * Checks the app version with the server. It opens the forced, optional or store update
     * dialog, or goes on to the PIN prompt.
     */
    private class VerifyTask extends AsyncTask<ServerEndpoint, Void, UserProfile> {

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(MSign.this);
                progressDialog.setTitle(R.string.alert_dialog_title_info);
                progressDialog.setMessage(getString(R.string.PC_9));
                progressDialog.setCancelable(false);
                if (!isFinishing())
                    progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected UserProfile doInBackground(ServerEndpoint... params) {
            ServerEndpoint endpoint = params[0];
            endpoint.getUrl();
            URL parsedUrl = endpoint.getParsedUrl();
            HashMap<String, String> headers = endpoint.getHeaders();
            // The timeouts split AppConfig.retryCount seconds 20/80. For example, a retryCount of
            // 10 gives a 2,000 ms read timeout and an 8,000 ms connect timeout.
            HttpRequest request = new HttpRequest.Builder()
                    .setUrl(parsedUrl)
                    .setReadTimeout((int) (AppConfig.retryCount * 1000 * 0.2))
                    .setConnectTimeout((int) (AppConfig.retryCount * 1000 * 0.8))
                    .setMethod("POST").build();
            SecureHttpClient urlConnection = new SecureHttpClient(request, MSign.this);
            return urlConnection.executePost(headers, false);
        }

        @Override
        protected void onPostExecute(UserProfile profile) {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null, verified or remember response means no version data. The store update dialog
            // opens if App.isForceVersionCheck is true, otherwise the PIN prompt.
            if (profile == null || profile.getVerified() || profile.getRemember()) {
                if (App.isForceVersionCheck(MSign.this)) {
                    appBlockedFlag = true;
                    showStoreUpdateDialog();
                } else showPinPrompt(true);
                return;
            }

            try {
                // getCountry holds the latest version and getZipCode the minimum version. Both are
                // compared with this build's version string, and the minimum is checked first, so
                // a forced update wins over an optional one.
                String latestAppVersion = profile.getCountry(), minAppVersion = profile.getZipCode();

                if (App.compareVersions(minAppVersion, "23.1.84.46407") > 0) {
                    forceUpdateFlag = true;
                    showUpdateDialog();
                } else if (App.compareVersions(latestAppVersion, "23.1.84.46407") > 0) {
                    accountBlocked = true;
                    showOptionalUpdateDialog();
                } else showPinPrompt(true);
            } catch (Exception e) {

            }

        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A cancelled check still falls through to the PIN prompt after the progress
                // dialog closes.
                showPinPrompt(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        }
    }

    /**
     * POSTs a transaction request and keeps the endpoints it received, so the same request can be
     * sent again after an 808 reply.
     */
    private class RetryTransactionTask extends
            AsyncTask<au.com.belvivik.msign.network.ServerEndpoint, Void, UserProfile> {

        private ServerEndpoint[] requests = null;
        private boolean qrTransaction = false;

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown only while fingerprintEnabled is true. A delayed retry
            // runs with the flag cleared, so it opens no new dialog.
            if (!fingerprintEnabled)
                return;
            try {
                progressDialog = new ProgressDialog(MSign.this);
                progressDialog.setTitle(R.string.alert_dialog_title_info);
                progressDialog.setMessage(getString(R.string.PC_10));
                progressDialog.setCancelable(false);
                if (!isFinishing())
                    progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected UserProfile doInBackground(
                au.com.belvivik.msign.network.ServerEndpoint... params) {
            // Stores the endpoints so the delayed retry can run with the same arguments.
            requests = params;
            ServerEndpoint endpoint = params[0];
            endpoint.getUrl();
            HashMap<String, String> headers = new HashMap<>(endpoint.getHeaders());
            URL parsedUrl = endpoint.getParsedUrl();
            HttpRequest request = new HttpRequest.Builder()
                    .setUrl(parsedUrl)
                    .setMethod("POST").build();
            SecureHttpClient urlConnection = new SecureHttpClient(request, MSign.this);
            // QRTransaction is read into qrTransaction and removed from this request's copy of the
            // header map before the POST, so a retry with the same endpoints reads it again. Its
            // value is later passed to startSignFlow.
            if (headers.containsKey("QRTransaction")) {
                qrTransaction = Boolean.parseBoolean(headers.get("QRTransaction"));
                headers.remove("QRTransaction");
            }

            return urlConnection.executePost(headers, true);
        }

        @Override
        protected void onCancelled() {
            if (checkTask != null) {
                checkTask.cancel(true);
            }
        }

        @Override
        protected void onPostExecute(UserProfile profile) {

            // Error 808 is retried once after the configured delay
            if (profile != null && profile.getRemember() && fingerprintEnabled
                    && Integer.parseInt(profile.getUserName()) == 808
                    && App.getFrontierRetry(MSign.this) > 0) {
                fingerprintEnabled = false;
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkTask = (RetryTransactionTask) new RetryTransactionTask().execute(requests);
                    }
                }, App.getFrontierRetry(MSign.this) * 1000);
                // Returns before the dismiss below, so the first run's progress dialog stays up
                // until the retry finishes and dismisses it.
                return;
            }
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (profile != null && profile.getVerified()) {
                App.sdkInitialized = true;
                App.clearTransactionState(getApplicationContext());
                showMessageDialog(false, -99, profile.getLanguage(), -1, false, -99);
                return;
            }
            if (profile != null && profile.getRemember()) {

                App.sdkInitialized = true;
                App.clearTransactionState(getApplicationContext());
                showMessageDialog(true, profile.getTimeout(), null, -1, false, -99);
                return;
            }
            if (profile == null) {
                App.sdkInitialized = true;
                App.clearTransactionState(getApplicationContext());
                // A null response shows the fixed E_14 error.
                showMessageDialog(true, R.string.E_14, null, -1, false, -99);
                return;
            }
            // On a plain success the response secret is cached in App.regIdCache before the sign
            // flow starts, with the QR flag read from the request.
            App.regIdCache = profile.getSecret();
            startSignFlow(qrTransaction);
            return;
        }
    }


    /*
     * Implements the main signing activity and the DialogFragment it uses for every menu dialog and
     * every alert. SignCallback.newInstance packs the dialog options into a Bundle, and onCreateDialog
     * reads them back to build either a menu dialog (reset, delete profile, about) or a single-button
     * alert. The alert's button handler is where the flow goes next: it branches on the shared counter
     * App.attemptCount and on many static App flags, clearing each flag it consumes. It then either
     * calls back into the hosting MSign (PIN clearing, fingerprint restart, message fetch, login
     * completion) or ends the activity with a numeric result code. The flags are global statics and
     * the handler clears them as it reads them, so the order of the checks decides which pending
     * condition wins when several are set at once.
     */
    /**
     * Each dialog instance gets its behaviour only from the Bundle built by newInstance; menu
     * dialogs are chosen by layout id and alerts by message type.
     */
    public static class SignCallback extends DialogFragment {

        /**
         * True only after onCreateDialog has built an alert with msgType -1, and cleared again in
         * dismiss.
         */
        public boolean isError = false;

        /**
         * Stores all six options under fixed string keys; onCreateDialog reads the same keys back
         * through requireArguments(), so a renamed key here must change there as well. errType picks whether
         * intErrMsg (a string resource id) or stringErrMsg is shown; menu with menuType selects a
         * menu layout.
         */
        public static SignCallback newInstance(boolean errType, final int intErrMsg, String stringErrMsg, final int msgType, final boolean menu, final int menuType) {
            SignCallback fragment = new SignCallback();
            Bundle args = new Bundle();
            args.putBoolean("errType", errType);
            args.putInt("intErrMsg", intErrMsg);
            args.putString("stringErrMsg", stringErrMsg);
            args.putInt("msgType", msgType);
            args.putBoolean("menu", menu);
            args.putInt("menuType", menuType);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Returns null when menu is true but menuType matches none of the three known layouts.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // When a key is absent, the Bundle getters give false, 0 or null, so a fragment built
            // without newInstance gets a plain alert whose message comes from a null string.
            boolean errType = requireArguments().getBoolean("errType");
            int intErrMsg = requireArguments().getInt("intErrMsg");
            String stringErrMsg = requireArguments().getString("stringErrMsg");
            int msgType = requireArguments().getInt("msgType");
            boolean menu = requireArguments().getBoolean("menu");
            int menuType = requireArguments().getInt("menuType");

            AlertDialog.Builder builder;
            // -99 marks "no title" for message types outside -3..-1; the button is OK for every
            // type.
            int title = -99, button = R.string.btn_title_ok;

            // Menu dialogs are cancelable and return straight from their branch; only the non-menu
            // alert carries the attempt-count logic.
            if (menu) {
                // Confirming a reset calls App.resetSession before ending the activity with result
                // 20, so the caller gets the result only after the session reset has run; "No"
                // does nothing and the dialog just closes.
                if (menuType == R.layout.dialog_menu_reset) {
                    View theView = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_menu_reset, null);

                    builder = new AlertDialog.Builder(requireActivity());

                    int screenLayout = getResources().getConfiguration().screenLayout;
                    builder.setTitle(R.string.menu_item_reset);

                    builder.setView(theView)
                            .setCancelable(true)
                            .setPositiveButton(R.string.btn_title_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            App.resetSession();
                                            requireActivity().setResult(20);
                                            requireActivity().finish();
                                        }
                                    })
                            .setNegativeButton(R.string.btn_title_no,
                                    new DialogInterface.OnClickListener() {
                                        // Declining leaves all state untouched; the dialog button
                                        // closes the dialog by itself.
                                        @SuppressWarnings("UnusedParameters")
                                        public void onClick(DialogInterface dialog, int which) { // Do nothing.
                                        }
                                    });
                    return builder.create();

                } else if (menuType == R.layout.dialog_menu_delete_profile) {
                    // The confirmation text is formatted with the current profile name from
                    // App.appConfigHolder; this dialog deletes nothing itself and only ends the
                    // activity with result 314 for the caller to act on.
                    View theView = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_menu_delete_profile, null);

                    builder = new AlertDialog.Builder(requireActivity());

                    int screenLayout = getResources().getConfiguration().screenLayout;
                    builder.setTitle(R.string.alert_dialog_title_delete_profile);

                    ((TextView) theView.findViewById(R.id.deleteProfileAlert)).setText(getString(R.string.dialog_delete_profile_alert, App.appConfigHolder.getName()));

                    builder.setView(theView)
                            .setCancelable(true)
                            .setPositiveButton(R.string.btn_title_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requireActivity().setResult(314);
                                            requireActivity().finish();
                                        }
                                    })
                            .setNegativeButton(R.string.btn_title_no,
                                    new DialogInterface.OnClickListener() {
                                        @SuppressWarnings("UnusedParameters")
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Do nothing.
                                        }
                                    });
                    return builder.create();

                } else if (menuType == R.layout.dialog_menu_about_msign) {
                    // Builds a read-only info screen of key/value rows; each value also gets a
                    // spelled-out content description so screen readers read digits one by one
                    // instead of as a single number.
                    View theView = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_menu_about_msign, null);

                    ((TextView) theView.findViewById(R.id.versionKey)).setText(R.string.dialog_about_verion_key);
                    TextView version = theView.findViewById(R.id.versionValue);
                    // A refresh hint string is appended to the version text when
                    // App.isRefreshRegId reports true for this context.
                    String value = "23.1.84.46407"
                            + (App.isRefreshRegId(requireActivity()) ? getString(R.string.HINT_REFRESH_TOKEN) : "");

                    version.setText(value);
                    version.setContentDescription(AccessibilityHelper.spellOutNumeric(value));

                    ((TextView) theView.findViewById(R.id.serialKey)).setText(R.string.dialog_about_serial_key);
                    TextView serial = theView.findViewById(R.id.serialValue);

                    // The serial number comes from the external SDK configuration of the currently
                    // selected profile name.
                    value = App.getExternalSdkConfig(requireActivity(), App.appConfigHolder.getName()).getSerialNumber();

                    serial.setText(value);
                    serial.setContentDescription(AccessibilityHelper.spellOutNumeric(value));

                    ((TextView) theView.findViewById(R.id.modeKey)).setText(R.string.dialog_about_mode_key);
                    ((TextView) theView.findViewById(R.id.modeValue)).setText(App.getAppModeLabel(requireActivity()));

                    ((TextView) theView.findViewById(R.id.configSerial)).setText(R.string.dialog_about_config_serial);
                    TextView configSerialValue = theView.findViewById(R.id.configSerialValue);

                    // The config fingerprint has the profile count appended when there is one; for
                    // example a fingerprint value with three SDK profiles is shown as that value
                    // followed by " - 3".
                    value = App.computeConfigFingerprint(((MSign) requireActivity()), App.appConfigHolder.getName());
                    String profileName = "";
                    int profileCount = 0;

                    // With SDK profiles present, the count is their number and the name comes from
                    // appConfigHolder; without any, an activated device falls back to the PinVault
                    // profile name and a count of 1, and an unactivated one shows an empty name
                    // with no count.
                    String[] profiles = App.sdkHandle.getProfileNames();

                    if (profiles != null && profiles.length > 0) {
                        profileCount = profiles.length;
                        // An empty or missing profile name yields an empty label even though
                        // profiles exist.
                        if (App.appConfigHolder == null || App.appConfigHolder.getName() == null || App.appConfigHolder.getName().length() == 0) {
                            profileName = "";
                        } else if (App.appConfigHolder.getValue() != null) {
                            // A non-null value is appended directly with no separator; only when
                            // it is null does the signed tag decide between the server-assigned
                            // and user-chosen labels.
                            profileName = App.appConfigHolder.getName() + App.appConfigHolder.getValue();
                        } else if ("SERVER_ASSIGNED_PROFILE_NAME".equals(App.extractSignedField(App.appConfigHolder.getTag(), "PROFILE_NAME_LOCATION"))) {
                            profileName = App.appConfigHolder.getName() + " " + getString(R.string.profile_name_location_server_assigned);
                        } else {
                            // Any PROFILE_NAME_LOCATION other than "SERVER_ASSIGNED_PROFILE_NAME",
                            // or none in the tag, is labelled as user chosen.
                            profileName = App.appConfigHolder.getName() + " " + getString(R.string.profile_name_location_user_chosen);
                        }
                    } else {
                        if (App.isActivated(requireActivity())) {
                            profileName = PinVault.getProfileName();
                            profileCount = 1;
                        }
                    }

                    if (profileCount > 0) {
                        value += " - " + profileCount;
                    }

                    configSerialValue.setText(value);
                    configSerialValue.setContentDescription(AccessibilityHelper.spellOutNumeric(value));

                    // Profile
                    ((TextView) theView.findViewById(R.id.profile)).setText(R.string.dialog_about_profile);
                    TextView deviceProfileValue = theView.findViewById(R.id.profileValue);
                    deviceProfileValue.setText(profileName);

                    // The profile row is shown only with AppConfig.supportMultiProfile; otherwise its height
                    // is forced to 0 as well as made invisible, because INVISIBLE alone would
                    // still reserve its space in the RelativeLayout.
                    LinearLayout linearLayoutProfile = theView.findViewById(R.id.ll5);

                    if (linearLayoutProfile != null) {
                        if (AppConfig.supportMultiProfile) {
                            linearLayoutProfile.setVisibility(LinearLayout.VISIBLE);
                        } else {
                            // The cast assumes the row's parent is a RelativeLayout; the layout
                            // must keep that parent for this to work.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayoutProfile.getLayoutParams();
                            params.height = 0;

                            linearLayoutProfile.setVisibility(LinearLayout.INVISIBLE);
                            linearLayoutProfile.setLayoutParams(params);
                        }
                    }

                    builder = new AlertDialog.Builder(requireActivity());

                    int screenLayout = getResources().getConfiguration().screenLayout;
                    builder.setTitle(R.string.menu_item_about);

                    builder.setView(theView)
                            .setCancelable(true)
                            .setPositiveButton(R.string.btn_title_ok,
                                    new DialogInterface.OnClickListener() {
                                        @SuppressWarnings("UnusedParameters")
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Do nothing.
                                        }
                                    });
                    return builder.create();
                }

                // Reached only for an unknown menuType; returning null from onCreateDialog means
                // no dialog is built here.
                return null;

            } else {
                // -3, -2 and -1 map to info, warning and error titles; only -1 marks the fragment
                // as an error.
                switch (msgType) {
                    case -3:
                        title = R.string.alert_dialog_title_info;
                        break;
                    case -2:
                        title = R.string.alert_dialog_title_warning;
                        break;
                    case -1:
                        title = R.string.alert_dialog_title_error;
                        isError = true;
                        break;
                    // Any other type shows no title, with the OK button.
                    default:
                        break;
                }

                AlertDialog.Builder builder2 = new AlertDialog.Builder(requireActivity());

                if (title != -99)
                    builder2.setTitle(title);

                // errType true means intErrMsg is a string resource id; false means the text in
                // stringErrMsg is shown as given.
                if (errType) {
                    builder2.setMessage(intErrMsg);
                } else {
                    builder2.setMessage(stringErrMsg);
                }

                // The alert cannot be cancelled from the builder, so its single button is the way
                // out, and this handler is where the screen decides its next step.
                builder2.setCancelable(false)
                        .setPositiveButton(button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dispatch is on the global App.attemptCount rather than on
                                // anything stored in this fragment, so the same alert can lead to
                                // different outcomes depending on what set the counter before the
                                // button was pressed.
                                switch (App.attemptCount) {
                                    // For count 14 each branch consumes one pending flag in a
                                    // fixed priority order: reset, transaction, offline,
                                    // signed-in, then the runtime and integrity checks. Branches
                                    // that do not return end in hideDialogs.
                                    case 14:

                                        // A pending reset dismisses the alert and clears both the
                                        // reset and registration flags, then falls through to
                                        // hideDialogs.
                                        if (App.resetPending) {
                                            dialog.dismiss();
                                            App.resetPending = false;
                                            App.registrationDone = false;
                                        } else if (App.trxnInProgress) {

                                            // The transaction flag is cleared first, so a second
                                            // press cannot re-enter this branch; a pending reset
                                            // takes priority over continuing startup.
                                            App.trxnInProgress = false;

                                            if (((MSign) requireActivity()).awaitingReset) {
                                                ((MSign) requireActivity()).awaitingReset = false;

                                                ((MSign) requireActivity()).fetchMessages(false);

                                                return;
                                            }

                                            // Before startup has begun, nothing else happens; once
                                            // it has, showPinPrompt(true) runs only when neither
                                            // MSign mode nor a forced version check is active, and
                                            // otherwise the branch falls through to hideDialogs.
                                            if (!App.startedFlag)
                                                return;

                                            if (!App.isMSignMode(((MSign) requireActivity())) && !(App.isForceVersionCheck(((MSign) requireActivity())))) {
                                                ((MSign) requireActivity()).showPinPrompt(true);
                                                return;
                                            }
                                        } else if (App.offlineMode) {
                                            // Leaving offline mode clears the transaction state
                                            // and keeps the activity open without hiding other
                                            // dialogs.
                                            App.offlineMode = false;

                                            App.clearTransactionState(((MSign) requireActivity()));

                                            return;
                                        } else if (App.signedIn) {
                                            // Clearing the signed-in flag is the only action here
                                            // before hideDialogs runs.
                                            App.signedIn = false;
                                        } else if (App.tickJ != App.shiftedFlag1) {
                                            // A runtime-state mismatch sets activeFlag and ends
                                            // the activity with result 300, ahead of every
                                            // integrity comparison.
                                            App.activeFlag = true;
                                            requireActivity().setResult(300);
                                            requireActivity().finish();
                                            return;
                                        } else if (App.tickE == App.shiftedFlag3 && App.tickO != App.shiftedFlag10 && App.tickP != App.shiftedFlag11 && App.tickA == App.shiftedFlag9 && App.tickB == App.shiftedFlag6 && App.tickC == App.shiftedFlag7 && App.tickF == App.shiftedFlag5 && App.tickG == App.shiftedFlag2 && App.tickI == App.shiftedFlag8) {
                                            // When every state matches its expected value, a
                                            // cancelled transfer breaks out of the switch to the
                                            // shared result 27 exit; otherwise only
                                            // pendingRegistration is cleared and the dialog simply
                                            // closes.
                                            if (App.transferCancelled) {
                                                App.pendingRegistration = false;
                                                break;
                                            }

                                            if (App.pendingRegistration) {
                                                App.pendingRegistration = false;
                                            }

                                            return;
                                        }

                                        ((MSign) requireActivity()).hideDialogs();

                                        return;

                                    // Counts 15 and 16 share one path: registration, runtime and
                                    // integrity gates first, then one pending flag is consumed in
                                    // priority order, and most branches end by clearing the PIN
                                    // and restarting fingerprint.
                                    case 15:
                                    case 16:

                                        // A registration-state mismatch returns silently, so the
                                        // runtime check below is skipped as well.
                                        if (App.tickD != App.shiftedFlag4) {
                                            return;
                                        }

                                        // Same runtime-mismatch exit as count 14: activeFlag is
                                        // set and the activity ends with result 300.
                                        if (App.tickJ != App.shiftedFlag1) {
                                            App.activeFlag = true;
                                            requireActivity().setResult(300);
                                            requireActivity().finish();
                                            return;
                                        }

                                        // Integrity values must match their counterparts before the flow goes on.
                                        if (App.tickE != App.shiftedFlag3 || App.tickO == App.shiftedFlag10 || App.tickP == App.shiftedFlag11 || App.tickA != App.shiftedFlag9 || App.tickB != App.shiftedFlag6 || App.tickC != App.shiftedFlag7 || App.tickF != App.shiftedFlag5 || App.tickG != App.shiftedFlag2 || App.tickI != App.shiftedFlag8) {
                                            return;
                                        }

                                        // A fingerprint change is handled before any other flag,
                                        // and it returns at once, so the remaining flags are left
                                        // for the next button press.
                                        if (((MSign) requireActivity()).fingerprintChanged) {
                                            ((MSign) requireActivity()).fingerprintChanged = false;

                                            // Only a "BIOMETRIC" bio-auth setting triggers the
                                            // follow-up error alert; it also sets App.offlineMode,
                                            // which the next press through this path consumes in
                                            // the branch just below.
                                            if (App.getBioAuth(((MSign) requireActivity())).equals("BIOMETRIC")) {
                                                App.offlineMode = true;
                                                ((MSign) requireActivity()).showMessageDialog(true, R.string.bio_auth_unavailable, null, -1, false, -99);
                                            }

                                            return;
                                        }

                                        // Offline mode and isProcessing both fall through to the
                                        // shared clearPin and restartFingerprint at the end of
                                        // this case.
                                        if (App.offlineMode) {
                                            App.offlineMode = false;

                                            App.clearTransactionState(((MSign) requireActivity()));
                                        } else if (App.mcodeFlag) {
                                            // mcodeFlag and forceCheck are cleared and the alert
                                            // just closes, with no PIN reset.
                                            App.mcodeFlag = false;
                                            return;
                                        } else if (App.forceCheck) {
                                            App.forceCheck = false;
                                            return;
                                        } else if (isProcessing) {
                                            isProcessing = false;
                                        } else {
                                            // A PIN locked out (no attempts left) ends the
                                            // activity with result 20 and then records error code -4004;
                                            // finish() does not stop the method, so the assignment
                                            // after it still runs.
                                            if (App.appCreated) {
                                                App.appCreated = false;

                                                ((MSign) requireActivity()).clearPin();

                                                requireActivity().setResult(20);
                                                requireActivity().finish();

                                                // Set after finish() because finish only schedules
                                                // the activity to close; the code that reads this
                                                // value runs later.
                                                App.errorCode = -4004;

                                                return;
                                            }

                                            // After an awaited login, finishLogin is reached only
                                            // when AppConfig.logEnabled is true and bio auth is
                                            // not "PIN"; in every other case the PIN and
                                            // fingerprint reset are the whole outcome.
                                            if (((MSign) requireActivity()).awaitingLogin) {
                                                ((MSign) requireActivity()).awaitingLogin = false;

                                                ((MSign) requireActivity()).clearPin();
                                                ((MSign) requireActivity()).restartFingerprint(true);

                                                if (!AppConfig.logEnabled || App.getBioAuth(((MSign) requireActivity())).equals("PIN"))
                                                    return;
                                            } else if (App.sdkInitialized) {
                                                // After SDK initialisation the fingerprint flag is
                                                // re-checked before the restart, and login completes
                                                // automatically only when biometric is the default
                                                // sign-in method and bio auth is not "PIN".
                                                App.sdkInitialized = false;

                                                ((MSign) requireActivity()).clearPin();

                                                ((MSign) requireActivity()).checkFingerprintFlag();
                                                ((MSign) requireActivity()).restartFingerprint(true);

                                                if (!App.getDefaultSignInMethod(((MSign) requireActivity())).equals("BIOMETRIC") || App.getBioAuth(((MSign) requireActivity())).equals("PIN"))
                                                    return;
                                            } else if (App.trxnInProgress) {
                                                // In this path a transaction is acknowledged only by
                                                // the optional message fetch; unlike counts 17 and
                                                // 18, it never calls showError.
                                                App.trxnInProgress = false;

                                                if (((MSign) requireActivity()).awaitingReset) {
                                                    ((MSign) requireActivity()).awaitingReset = false;

                                                    ((MSign) requireActivity()).fetchMessages(false);
                                                }

                                                return;
                                            } else if (App.pendingRegistration) {
                                                // A cancelled transfer takes the shared result 27
                                                // exit; otherwise the flow matches the
                                                // SDK-initialised branch, including the condition
                                                // for finishLogin.
                                                App.pendingRegistration = false;

                                                if (App.transferCancelled)
                                                    break;

                                                ((MSign) requireActivity()).clearPin();

                                                ((MSign) requireActivity()).checkFingerprintFlag();
                                                ((MSign) requireActivity()).restartFingerprint(true);

                                                if (!App.getDefaultSignInMethod(((MSign) requireActivity())).equals("BIOMETRIC") || App.getBioAuth(((MSign) requireActivity())).equals("PIN"))
                                                    return;
                                            } else {
                                                // With no pending flag, the alert just closes and
                                                // the PIN stays untouched.
                                                return;
                                            }

                                            ((MSign) requireActivity()).finishLogin();

                                            return;
                                        }

                                        ((MSign) requireActivity()).clearPin();
                                        ((MSign) requireActivity()).restartFingerprint(true);

                                        return;

                                    // Count 17 checks, in order, SDK initialisation (result 302),
                                    // transaction, pending registration (result 303, or 27 when
                                    // the transfer was cancelled), and offline mode (result 320);
                                    // with none of them set, the alert just closes.
                                    case 17:

                                        if (App.sdkInitialized) {
                                            App.sdkInitialized = false;
                                            requireActivity().setResult(302);
                                            requireActivity().finish();
                                            return;
                                        }

                                        // Without a pending reset, the finished transaction is
                                        // handed to showError with the status text stored on
                                        // the activity.
                                        if (App.trxnInProgress) {
                                            App.trxnInProgress = false;

                                            if (((MSign) requireActivity()).awaitingReset) {
                                                ((MSign) requireActivity()).awaitingReset = false;

                                                ((MSign) requireActivity()).fetchMessages(false);

                                                return;
                                            }

                                            ((MSign) requireActivity()).showError(((MSign) requireActivity()).statusText);

                                            return;
                                        }

                                        // Registration is checked before offline mode here; count
                                        // 18 checks them in the opposite order, so with both flags
                                        // set the two counts end with different results.
                                        if (App.pendingRegistration) {
                                            App.pendingRegistration = false;

                                            if (App.transferCancelled)
                                                break;

                                            requireActivity().setResult(303);
                                            requireActivity().finish();

                                            return;
                                        }

                                        // Unlike count 18, the offline exit here also clears the
                                        // PIN before returning result 320.
                                        if (App.offlineMode) {
                                            App.offlineMode = false;

                                            App.clearTransactionState(((MSign) requireActivity()));

                                            ((MSign) requireActivity()).clearPin();

                                            requireActivity().setResult(320);
                                            requireActivity().finish();
                                        }

                                        return;

                                    // Same outcomes as count 17, but the input field is always
                                    // emptied first, and offline mode wins over a pending
                                    // registration.
                                    case 18:

                                        // The static inputField must already be set when this
                                        // alert is shown, since it is dereferenced with no check.
                                        inputField.setText("");

                                        if (App.sdkInitialized) {
                                            App.sdkInitialized = false;
                                            requireActivity().setResult(302);
                                            requireActivity().finish();
                                            return;
                                        }

                                        if (App.trxnInProgress) {
                                            App.trxnInProgress = false;

                                            if (((MSign) requireActivity()).awaitingReset) {
                                                ((MSign) requireActivity()).awaitingReset = false;

                                                ((MSign) requireActivity()).fetchMessages(false);

                                                return;
                                            }

                                            ((MSign) requireActivity()).showError(((MSign) requireActivity()).statusText);

                                            return;
                                        }

                                        // The offline exit leaves the PIN as it is.
                                        if (App.offlineMode) {
                                            App.offlineMode = false;

                                            App.clearTransactionState(((MSign) requireActivity()));

                                            requireActivity().setResult(320);
                                            requireActivity().finish();

                                            return;
                                        }

                                        // When neither flag is set, the alert just closes after
                                        // the input field is cleared.
                                        if (App.pendingRegistration) {
                                            App.pendingRegistration = false;

                                            if (App.transferCancelled)
                                                break;

                                            requireActivity().setResult(303);
                                            requireActivity().finish();
                                        }

                                        return;

                                    // Counts 19, 20 and 25 end the activity with RESULT_OK unless
                                    // a transaction, offline mode or pending registration
                                    // intercepts first; pending registration here always gives 303
                                    // and never checks for a cancelled transfer.
                                    case 19:
                                    case 20:
                                    case 25:

                                        if (App.trxnInProgress) {
                                            App.trxnInProgress = false;

                                            if (((MSign) requireActivity()).awaitingReset) {
                                                ((MSign) requireActivity()).awaitingReset = false;

                                                ((MSign) requireActivity()).fetchMessages(false);
                                            }

                                            return;
                                        }

                                        if (App.offlineMode) {
                                            App.offlineMode = false;

                                            App.clearTransactionState(((MSign) requireActivity()));

                                            requireActivity().setResult(320);
                                            requireActivity().finish();

                                            return;
                                        }

                                        // No transferCancelled check here, so a pending
                                        // registration always ends with result 303.
                                        if (App.pendingRegistration) {
                                            App.pendingRegistration = false;

                                            requireActivity().setResult(303);
                                            requireActivity().finish();

                                            return;
                                        }

                                        // The null check covers a missing DialogInterface before
                                        // dismissing; the success result is set before finish so
                                        // the caller receives it.
                                        if (dialog != null)
                                            dialog.dismiss();

                                        requireActivity().setResult(RESULT_OK);

                                        requireActivity().finish();

                                        return;

                                    // Count 26 checks the same flags as 19/20/25 plus SDK
                                    // initialisation (302) and forceCheck (320); with none set, it
                                    // clears the app state and opens Controller instead of
                                    // finishing.
                                    case 26:

                                        if (App.trxnInProgress) {
                                            App.trxnInProgress = false;

                                            if (((MSign) requireActivity()).awaitingReset) {
                                                ((MSign) requireActivity()).awaitingReset = false;

                                                ((MSign) requireActivity()).fetchMessages(false);
                                            }

                                            return;
                                        }

                                        if (App.offlineMode) {
                                            App.offlineMode = false;

                                            App.clearTransactionState(((MSign) requireActivity()));

                                            requireActivity().setResult(320);
                                            requireActivity().finish();

                                            return;
                                        }

                                        if (App.pendingRegistration) {
                                            App.pendingRegistration = false;

                                            requireActivity().setResult(303);
                                            requireActivity().finish();

                                            return;
                                        }

                                        // SDK initialisation is checked only after transaction,
                                        // offline and registration, the reverse of counts 17 and
                                        // 18 where it comes first.
                                        if (App.sdkInitialized) {
                                            App.sdkInitialized = false;
                                            requireActivity().setResult(302);
                                            requireActivity().finish();
                                            return;
                                        }

                                        // forceCheck also clears transaction state before
                                        // returning result 320, matching the offline exit.
                                        if (App.forceCheck) {
                                            App.forceCheck = false;

                                            App.clearTransactionState(((MSign) requireActivity()));

                                            requireActivity().setResult(320);
                                            requireActivity().finish();

                                            return;
                                        }

                                        if (dialog != null)
                                            dialog.dismiss();

                                        ((MSign) requireActivity()).clearAppState();

                                        // Controller is started in a new task built from
                                        // App.appContext, and this activity is not finished, so it
                                        // stays in its own task behind it.
                                        Intent intent = new Intent(App.appContext, Controller.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        requireActivity().startActivity(intent);

                                        return;

                                    // Other attempt counts just close the alert and change no
                                    // state.
                                    default:
                                        return;
                                }

                                // A cancelled transfer closes the screen with its own result.
                                App.transferCancelled = false;

                                // Reached only through a break, which every path takes when a
                                // cancelled transfer ends a pending registration or the
                                // integrity-checked state of count 14.
                                requireActivity().setResult(27);

                                requireActivity().finish();
                            }
                        });

                // Consumes the first back-key press (ACTION_DOWN, not cancelled) so it never
                // reaches the dialog; all other keys return false and are handled normally.
                builder2.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && !event.isCanceled())
                            return true;
                        else
                            return false;
                    }
                });

                Dialog dialog = builder2.create();

                // Together with the key listener and setCancelable(false), outside touches cannot
                // close the alert, so the positive button handler is the path the user takes.
                dialog.setCanceledOnTouchOutside(false);

                return dialog;
            }
        }

        /**
         * After super.dismiss() runs, the error mark is cleared so a reused fragment does not report a
         * stale error.
         */
        @Override
        public void dismiss() {
            super.dismiss();
            isError = false;
        }
    }


    /*
     * Draws a message panel over a dimmed screen. onDraw fills the view with translucent black and
     * wraps the UTF-8 text held by the overlay into lines that fit between horizontal paddings. It
     * then draws a shadowed box sized to the line count, a bold heading, a blue divider and the
     * wrapped lines. Most pixel measures are scaled by canvas height over 2272, so the layout keeps
     * its proportions on screens of different sizes.
     */
    /**
     * Transparent, focusable view that holds only the message bytes; all layout is recomputed on
     * every draw, so nothing is cached between frames.
     */
    private static class OverlayView extends View {

        /**
         * Decoded as UTF-8 on each draw; the constructor stores the given array reference as it
         * is.
         */
        byte[] textBytes;

        public OverlayView(Context context, byte[] text) {

            super(context);
            setFocusable(true);
            textBytes = text;
            setBackgroundColor(Color.TRANSPARENT);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onDraw(Canvas c) {

            c.drawColor(Color.TRANSPARENT);
            Paint dimmingColor = new Paint(Paint.ANTI_ALIAS_FLAG);
            dimmingColor.setColor(getResources().getColor(android.R.color.black));
            dimmingColor.setStyle(Paint.Style.FILL);
            dimmingColor.setAlpha(150);
            // The alpha of 150 out of 255 leaves whatever lies beneath the overlay partly visible
            // behind the panel.
            c.drawPaint(dimmingColor);

            Paint textPaint = new Paint();
            float scale = getResources().getDimensionPixelSize(R.dimen.textsize);
            textPaint.setTextSize(scale);
            textPaint.setTextScaleX(1.f);
            textPaint.setAntiAlias(true);
            // Integer arithmetic scales a 160-pixel design value by canvas height, for example 160
            // * 1136 / 2272 = 80; the result is truncated toward zero.
            int horizontalPadding = 160 * c.getHeight() / 2272;

            String text = new String(textBytes, StandardCharsets.UTF_8);
            float maxTextLen = getWidth() - (2 * horizontalPadding);

            // Line spacing is derived from the dimension resource, for example a scale of 65 gives
            // 80 * 65 / 65 = 80.
            float textSize = ((80 * scale) / 65);

            float density = getContext().getResources().getDisplayMetrics().density;
            float strokeWidth = 8 * c.getHeight() / 2272;
            float h= 0;


            // Exact float comparisons pick a divider thickness per display density; any other
            // density keeps the default of 8 scaled units. Only densities 0.75 and 1 set h, which
            // shifts the box and the text down.
            if (density == 0.75 || density == 1) {
                h = textSize / 2.f;
                strokeWidth = 11.25f * c.getHeight() / 2272;
            }
            else if (density == 1.5 || density == 2) {
                strokeWidth = 10 * c.getHeight() / 2272;
            }
            else if (density == 3) {
                strokeWidth = 9 * c.getHeight() / 2272;
            }
            else if (density == 3.5 || density == 4) {
                strokeWidth = 8 * c.getHeight() / 2272;
            }

            ArrayList<String> lines = new ArrayList<>();

            // The extra 50 scaled units keep a margin, so text that nearly fills maxTextLen is
            // still wrapped.
            boolean requires_line_break = (textPaint.measureText(text) + 50 * c.getHeight() / 2272 > maxTextLen);

            if (requires_line_break) {

                char[] charArray = text.toCharArray();
                int numLetters = 0;
                int break_index = 0;
                // length_so_far minus numLetters is the index in text where the current line
                // starts; it stays 0 until the first break.
                int length_so_far = 0;
                String line_so_far = "";

                for (char c_ : charArray) {

                    // Remembers where the latest space sits inside the current line, so a line can
                    // be cut there when the edge falls mid-word.
                    if (c_ == ' ') break_index = line_so_far.length();
                    line_so_far = line_so_far + c_;
                    length_so_far = length_so_far + 1;
                    numLetters = numLetters + 1;

                    boolean reached_view_edge = (textPaint.measureText(line_so_far) + 50 * c.getHeight() / 2272 >= maxTextLen);

                    if (reached_view_edge) {

                        // The character after the one just added decides whether the cut lands
                        // inside a word.
                        boolean end_of_string = (numLetters == text.length());

                        // break at the last space when the edge falls inside a word; a line with
                        // no space to break at is cut at the edge instead
                        if (!end_of_string && text.toCharArray()[numLetters] != ' ' && break_index > 0) {

                            lines.add(text.substring(length_so_far - numLetters, length_so_far - numLetters + break_index).trim());
                            // Characters typed after the space carry over to start the next line.
                            line_so_far = line_so_far.substring(break_index + 1);

                            // Advances the start offset past the emitted text and its space, so the
                            // next substring begins after the break.
                            length_so_far = length_so_far + 1;
                            length_so_far = length_so_far + break_index;
                        }
                        else {


                            lines.add(text.substring(length_so_far - numLetters, numLetters).trim());
                            line_so_far = "";
                            // The next line starts where this one ends, at numLetters.
                            length_so_far = numLetters + numLetters;
                        }
                        break_index = 0;

                    }
                    else {

                        // Text that never reaches the edge again is flushed here as the last line,
                        // and the loop ends.
                        if (numLetters == text.length()) {

                            String theLine = text.substring(length_so_far - numLetters).trim();
                            text = theLine;
                            lines.add(text);
                            break;
                        }
                    }
                }
            }
            else
                lines.add(text);




            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getResources().getColor(R.color.dlg_color));
            paint.setStyle(Paint.Style.FILL);


            int midway = 160 * c.getHeight() / 2272;
            int wholeHeight = (getHeight() / 2);
            setLayerType(View.LAYER_TYPE_SOFTWARE, paint);

            // The box grows with the line count plus four spacings; for example scale 65, textSize
            // 80 and two lines give 65 + 80 * 6 = 545.
            float boxHeight = scale + textSize * (lines.size() + 4);
            // Centers the box vertically, with h widening it at both ends.
            float boxTop = (getHeight()/2) - (boxHeight/2) - h/2;
            float boxBottom = (getHeight()/2) + (boxHeight/2) + h/2;


            // Rounded rectangles are drawn only on API 21 and above; older versions get square
            // corners.
            if (Build.VERSION.SDK_INT >= 21) {

                paint.setShadowLayer((10 * c.getHeight() / 2272), (-8 * c.getHeight() / 2272), (12 * c.getHeight() / 2272), getResources().getColor(R.color.dark_greay));


                c.drawRoundRect(midway / 2,
                        boxTop,
                        getWidth() - (midway / 2),
                        boxBottom,
                        10 * c.getHeight() / 2272,
                        10 * c.getHeight() / 2272, paint);

                // A second pass with the x offset mirrored casts shadow on both sides of the
                // panel.
                paint.setShadowLayer((10 * c.getHeight() / 2272), (8 * c.getHeight() / 2272), (12 * c.getHeight() / 2272), getResources().getColor(R.color.dark_greay));
                c.drawRoundRect(midway / 2, boxTop, getWidth() - (midway / 2), boxBottom, 10 * c.getHeight() / 2272, 10 * c.getHeight() / 2272, paint);
            }
            else {

                paint.setShadowLayer((10 * c.getHeight() / 2272), (-8 * c.getHeight() / 2272), (12 * c.getHeight() / 2272), getResources().getColor(R.color.dark_greay));

                c.drawRect(midway / 2, boxTop, getWidth() - (midway / 2), boxBottom, paint);

                paint.setShadowLayer((10 * c.getHeight() / 2272), (8 * c.getHeight() / 2272), (12 * c.getHeight() / 2272), getResources().getColor(R.color.dark_greay));

                c.drawRect(midway / 2, boxTop, getWidth() - (midway / 2), boxBottom, paint);
            }

            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

            // Each line is placed one textSize below the previous one, starting below the divider.
            int line_n = 0;
            for (String line : lines) {

                //       paint text messages
                c.drawText(line,
                        horizontalPadding,
                        boxTop + (textSize * 3) + ((3 * scale) / 2) + (line_n * textSize) + h,
                        textPaint);
                line_n = line_n + 1;
            }

            // The heading is built from these five byte values, one char each.
            byte[] arr = new byte[]{69,114,114,111,114};
            String errorMsg = "";

            for (int i = 0; i < 5; i++)
                errorMsg = errorMsg + (char)arr[i];

            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            // The heading sits above the divider and is nudged by a quarter of h.
            c.drawText(errorMsg,
                    horizontalPadding,
                    boxTop + (textSize) + (scale) + h/4,
                    textPaint);

            Paint acessoryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            acessoryPaint.setColor(getResources().getColor(android.R.color.holo_blue_light));
            acessoryPaint.setStyle(Paint.Style.FILL);
            acessoryPaint.setStrokeWidth(strokeWidth);

            // The divider is drawn across the full box width, between the heading and the first
            // text line.
            c.drawLine(midway / 2,
                    boxTop + (textSize * 2) + (scale * 1) + h,
                    getWidth() - (midway / 2),
                    boxTop + (textSize * 2) + (scale * 1) + h,
                    acessoryPaint);
        }
    }
}
