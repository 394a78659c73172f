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

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.belvivik.msign.i.FingerprintAuthHandler;
import au.com.belvivik.msign.network.NetworkUtils;
import au.com.belvivik.msign.ui.PinPadCompoundView;

import app.crypto.PinVault;
import app.crypto.KeyRecord;
import app.crypto2.SecureKeyStore;
import com.google.android.gms.maps.SupportMapFragment;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Also receives fingerprint authentication events and map-ready callbacks through the two listener
 * interfaces it implements.
 */
public class MSign extends androidx.appcompat.app.c_2 implements FingerprintAuthHandler.AuthListener,
        MapHelper.MapReadyCallback {

    /**
     * Its w1 method is called during teardown in cancelPendingWork whenever this reference is
     * non-null.
     */
    SignCallback dialogFragment = null;
    ProgressDialog progressDialog = null;
    AlertDialog alertDialog = null;
    /**
     * Replaced when a profile is chosen in showProfileChooser; showError reads the token serial
     * from it directly, so it must be non-null before a submission.
     */
    SecureKeyStore activeSession = null;
    /**
     * Holds whichever update dialog was shown last; each of the three update methods overwrites
     * it.
     */
    AlertDialog errorDialog = null;
    protected static ProgressBar progressBar;
    /**
     * Holds the transfer-session confirmation built in showSessionAlert.
     */
    AlertDialog errorDialog2 = null;
    TextView titleView = null, detailView = null;
    static SharedPreferences prefs = null;
    EditText pinInput = null, confirmInput = null, passwordInput = null;
    static EditText pinInput2 = null;
    static PinPadCompoundView pinPad = null;
    static Button primaryButton = null, secondaryButton = null;
    static EditText inputField = null;
    static Button actionButton = null, actionButton2 = null;
    static TextView statusText2 = null;
    ImageView logoView = null;
    boolean dialogShown = false;
    TextView detailText = null;
    TextView messageView = null;
    static boolean isProcessing = false;
    /**
     * Static, so a countdown started by one activity instance is still cancelled by
     * cancelPendingWork in another.
     */
    static CountDownTimer timer = null;
    private static boolean forceUpdateFlag = false;
    private static boolean accountBlocked = false;
    private static boolean appBlockedFlag = false;
    /**
     * The three task fields below and activeTasks are static so they can be cancelled together in
     * cancelPendingWork; a non-null value may refer to a task that has already finished.
     */
    private static RetryTransactionTask checkTask = null;
    private static FetchTask pendingTask = null;
    private static VerifyTask refreshTask = null;
    /**
     * Holds tasks to cancel in bulk; cancelPendingWork cancels each one and then empties the list,
     * so a task added later is not affected by an earlier teardown.
     */
    private static List<CacheTask> activeTasks = new ArrayList<CacheTask>();
    static int currentState = 0;
    /**
     * The profile highlighted in the chooser; an empty string means no choice yet, and the
     * Continue handler then does nothing.
     */
    private static String selectedProfile = "";
    static boolean fingerprintEnabled = true;
    static Handler handler = null;
    /**
     * When true, the next cancelPendingWork clears it and finishes the activity once all other
     * teardown is done.
     */
    private boolean finishOnResume;
    TextView detailText2 = null;
    TextView profileBanner = null;
    LinearLayout buttonBar = null;
    AlertDialog mapDialog = null;
    OverlayView overlayView = null;
    private au.com.belvivik.msign.biometric.BiometricAuthenticator dataStore = null;
    private FingerprintAuthHandler authHelper = null;
    private Menu optionsMenu = null;

    boolean confirmed = false;
    String statusText = "";
    boolean cancelled = false;
    AlertDialog infoAlert = null;
    AlertDialog confirmDialog = null;
    boolean awaitingReset = false;
    boolean awaitingLogin = false;
    boolean fingerprintChanged = false;
    Map<String, String> extras = null;

    private Map<String, Set<String>> accountsByProfile = new HashMap<String, Set<String>>();
    private Map<String, Set<String>> accountsByService = new HashMap<String, Set<String>>();
    private boolean isPaused;
    Cipher cipher;
    private KeyRecord pendingCredentials;
    BroadcastReceiver receiver;
    private final String deviceId = "JVBERi";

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
            dialogFragment.w1();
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
            dialogFragment.w1();
        }

        // The map dialog is dismissed first, and then its map fragment is removed; any error
        // during removal is ignored.
        if (mapDialog != null && mapDialog.isShowing()) {
            mapDialog.dismiss();
            try {
                SupportMapFragment fragment =
                        (SupportMapFragment) t().X(R.id.map);
                if (fragment != null) {
                    t().i()
                            .k(fragment)
                            .f();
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
                        if (!App.appConfigHolder.getName().equals(selectedProfile)) {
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
                            // commit writes synchronously, so the new current profile is on disk
                            // before the external config is loaded for it.
                            prefs.edit().putString("current profile",
                                    App.appConfigHolder.getName()).commit();
                            activeSession = App.getExternalSdkConfig(
                                    getApplicationContext(), App.appConfigHolder.getName());
                            if (profileBanner != null) {
                                profileBanner.setText(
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
                parsed = null;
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
}
