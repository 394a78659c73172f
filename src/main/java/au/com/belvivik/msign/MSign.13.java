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
package au.com.belvivik.msign;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import app.crypto.PinVault;
import app.crypto2.SecureKeyStore;
import au.com.belvivik.msign.i.FingerprintAuthHandler;
import au.com.belvivik.msign.events.EventCallback;
import au.com.belvivik.msign.security.AccessibilityHelper;
import au.com.belvivik.msign.security.AppConfig;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Besides being an activity, it registers as the fingerprint callback and the event callback, so
 * authentication and event results come back to the same instance that the dialog handler casts
 * l() to.
 */
public class MSign extends AppCompatActivity implements FingerprintAuthHandler.Callback, EventCallback {

    /**
     * Instance flags for the pause/resume cycle; they are per instance, unlike the static widget
     * and state fields below.
     */
    private boolean isPaused;
    private boolean finishOnResume;

    /**
     * Static view and state fields are shared by every MSign instance in the process, so a
     * recreated activity and any dialog still open see the same references; case 18 of the alert
     * handler reads inputField directly, so it must have been set first.
     */
    protected static ProgressBar progressBar;
    static EditText inputField;
    static Button actionButton;
    static TextView statusText2;
    /**
     * Read and cleared by the alert handler for attempt counts 15 and 16, where a true value leads
     * only to clearing the PIN and restarting fingerprint.
     */
    static boolean isProcessing;
    static CountDownTimer timer;
    private static boolean accountBlocked;
    private static boolean appBlockedFlag;
    /**
     * Static like the other state flags, so its value outlives a single activity instance.
     */
    static boolean fingerprintEnabled;
    static Handler handler;
    /**
     * References to dialogs this activity may have on screen, kept so they can be hidden or
     * replaced later.
     */
    SignCallback dialogFragment = null;
    AlertDialog alertDialog = null;
    SecureKeyStore activeSession = null;
    EditText pinInput = null;
    ImageView logoView = null;
    TextView messageView = null;
    private FingerprintAuthHandler authHelper = null;
    /**
     * Passed unchanged to processStatus when the alert handler finishes a transaction for attempt
     * counts 17 and 18.
     */
    String statusText = "";
    AlertDialog confirmDialog = null;
    BroadcastReceiver receiver;
    AlertDialog infoAlert = null;
    /**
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
     * Consumed for attempt counts 15 and 16 before any other pending flag; when bio auth is
     * "BIOMETRIC" it turns on App.offlineMode and shows an error alert in place of continuing.
     */
    boolean fingerprintChanged = false;
    /**
     * Final with no initializer, so the language requires it to be assigned exactly once while the
     * object is constructed.
     */
    private final String deviceId;
    Map<String, String> extras = null;
    /**
     * Starts empty rather than null, so lookups and additions need no null check.
     */
    private Map<String, Set<String>> accountsByProfile = new HashMap<>();

    /**
     * Each dialog instance gets its behaviour only from the Bundle built by newInstance; menu
     * dialogs are chosen by layout id and alerts by message type.
     */
    public static class SignCallback extends DialogFragment {

        /**
         * True only after onCreateDialog has built an alert with msgType -1, and cleared again in
         * w1.
         */
        public boolean isError = false;

        /**
         * Stores all six options under fixed string keys; onCreateDialog reads the same keys back
         * through r(), so a renamed key here must change there as well. errType picks whether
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
            fragment.m1(args);
            return fragment;
        }

        /**
         * Returns null when menu is true but menuType matches none of the three known layouts.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // When a key is absent, the Bundle getters give false, 0 or null, so a fragment built
            // without newInstance gets a plain alert whose message comes from a null string.
            boolean errType = r().getBoolean("errType");
            int intErrMsg = r().getInt("intErrMsg");
            String stringErrMsg = r().getString("stringErrMsg");
            int msgType = r().getInt("msgType");
            boolean menu = r().getBoolean("menu");
            int menuType = r().getInt("menuType");

            AlertDialog.Builder builder;
            // -99 marks "no title" and later "no button" for message types outside -3..-1; the
            // button defaults to OK for the known types.
            int title = -99, button = R.string.btn_title_ok;

            // Menu dialogs are cancelable and return straight from their branch; only the non-menu
            // alert carries the attempt-count logic.
            if (menu) {
                // Confirming a reset calls App.resetSession before ending the activity with result
                // 20, so the caller gets the result only after the session reset has run; "No"
                // does nothing and the dialog just closes.
                if (menuType == R.layout.dialog_menu_reset) {
                    View theView = LayoutInflater.from(l()).inflate(R.layout.dialog_menu_reset, null);

                    builder = new AlertDialog.Builder(l());

                    int screenLayout = getResources().getConfiguration().screenLayout;
                    builder.setTitle(R.string.menu_item_reset);

                    builder.setView(theView)
                            .setCancelable(true)
                            .setPositiveButton(R.string.btn_title_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            App.resetSession();
                                            l().setResult(20);
                                            l().finish();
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
                    View theView = LayoutInflater.from(l()).inflate(R.layout.dialog_menu_delete_profile, null);

                    builder = new AlertDialog.Builder(l());

                    int screenLayout = getResources().getConfiguration().screenLayout;
                    builder.setTitle(R.string.alert_dialog_title_delete_profile);

                    ((TextView) theView.findViewById(R.id.deleteProfileAlert)).setText(getString(R.string.dialog_delete_profile_alert, App.appConfigHolder.getName()));

                    builder.setView(theView)
                            .setCancelable(true)
                            .setPositiveButton(R.string.btn_title_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            l().setResult(314);
                                            l().finish();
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
                    View theView = LayoutInflater.from(l()).inflate(R.layout.dialog_menu_about_msign, null);

                    ((TextView) theView.findViewById(R.id.versionKey)).setText(R.string.dialog_about_verion_key);
                    TextView version = (TextView) theView.findViewById(R.id.versionValue);
                    // A refresh hint string is appended to the version text when
                    // App.isRefreshRegId reports true for this context.
                    String value = "23.1.84.46407"
                            + (App.isRefreshRegId(l()) ? getString(R.string.HINT_REFRESH_TOKEN) : "");

                    version.setText(value);
                    version.setContentDescription(AccessibilityHelper.spellOutNumeric(value));

                    ((TextView) theView.findViewById(R.id.serialKey)).setText(R.string.dialog_about_serial_key);
                    TextView serial = (TextView) theView.findViewById(R.id.serialValue);

                    // The serial number comes from the external SDK configuration of the currently
                    // selected profile name.
                    value = App.getExternalSdkConfig(l(), App.appConfigHolder.getName()).getSerialNumber();

                    serial.setText(value);
                    serial.setContentDescription(AccessibilityHelper.spellOutNumeric(value));

                    ((TextView) theView.findViewById(R.id.modeKey)).setText(R.string.dialog_about_mode_key);
                    ((TextView) theView.findViewById(R.id.modeValue)).setText(App.getAppModeLabel(l()));

                    ((TextView) theView.findViewById(R.id.configSerial)).setText(R.string.dialog_about_config_serial);
                    TextView configSerialValue = (TextView) theView.findViewById(R.id.configSerialValue);

                    // The config fingerprint has the profile count appended when there is one; for
                    // example a fingerprint value with three SDK profiles is shown as that value
                    // followed by " - 3".
                    value = App.computeConfigFingerprint(((MSign) l()), App.appConfigHolder.getName());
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
                        } else if (App.extractSignedField(App.appConfigHolder.getTag(), "PROFILE_NAME_LOCATION").equals("SERVER_ASSIGNED_PROFILE_NAME")) {
                            profileName = App.appConfigHolder.getName() + " " + getString(R.string.profile_name_location_server_assigned);
                        } else {
                            // Any PROFILE_NAME_LOCATION other than "SERVER_ASSIGNED_PROFILE_NAME"
                            // is labelled as user chosen.
                            profileName = App.appConfigHolder.getName() + " " + getString(R.string.profile_name_location_user_chosen);
                        }
                    } else {
                        if (App.isActivated(l())) {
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
                    TextView deviceProfileValue = (TextView) theView.findViewById(R.id.profileValue);
                    deviceProfileValue.setText(profileName);

                    // The profile row is shown only in AppConfig.offlineMode; otherwise its height
                    // is forced to 0 as well as made invisible, because INVISIBLE alone would
                    // still reserve its space in the RelativeLayout.
                    LinearLayout linearLayoutProfile = theView.findViewById(R.id.ll5);

                    if (linearLayoutProfile != null) {
                        if (AppConfig.offlineMode) {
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

                    builder = new AlertDialog.Builder(l());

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
                    // Any other type leaves both title and button at -99.
                    default:
                        button = -99;
                        break;
                }

                AlertDialog.Builder builder2 = new AlertDialog.Builder(l());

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

                                            if (((MSign) l()).awaitingReset) {
                                                ((MSign) l()).awaitingReset = false;

                                                ((MSign) l()).fetchMessages(false);

                                                return;
                                            }

                                            // Before startup has begun, nothing else happens; once
                                            // it has, continueStartup(true) runs only when neither
                                            // MSign mode nor a forced version check is active, and
                                            // otherwise the branch falls through to hideDialogs.
                                            if (!App.startedFlag)
                                                return;

                                            if (!App.isMSignMode(((MSign) l())) && !(App.isForceVersionCheck(((MSign) l())))) {
                                                ((MSign) l()).continueStartup(true);
                                                return;
                                            }
                                        } else if (App.offlineMode) {
                                            // Leaving offline mode clears the transaction state
                                            // and keeps the activity open without hiding other
                                            // dialogs.
                                            App.offlineMode = false;

                                            App.clearTransactionState(((MSign) l()));

                                            return;
                                        } else if (App.signedIn) {
                                            // Clearing the signed-in flag is the only action here
                                            // before hideDialogs runs.
                                            App.signedIn = false;
                                        } else if (App.runtimeState != App.expectedRuntimeState) {
                                            // A runtime-state mismatch sets activeFlag and ends
                                            // the activity with result 300, ahead of every
                                            // integrity comparison.
                                            App.activeFlag = true;
                                            l().setResult(300);
                                            l().finish();
                                            return;
                                        } else if (App.sessionState == App.expectedSessionState && App.deviceState != App.forbiddenDeviceState && App.tokenState != App.forbiddenTokenState && App.configState == App.expectedConfigState && App.keyState == App.expectedKeyState && App.profileState == App.expectedProfileState && App.pinState == App.expectedPinState && App.bioState == App.expectedBioState && App.appState == App.expectedAppState) {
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

                                        ((MSign) l()).hideDialogs();

                                        return;

                                    // Counts 15 and 16 share one path: registration, runtime and
                                    // integrity gates first, then one pending flag is consumed in
                                    // priority order, and most branches end by clearing the PIN
                                    // and restarting fingerprint.
                                    case 15:
                                    case 16:

                                        // A registration-state mismatch returns silently, so the
                                        // runtime check below is skipped as well.
                                        if (App.registrationState != App.expectedRegistrationState) {
                                            return;
                                        }

                                        // Same runtime-mismatch exit as count 14: activeFlag is
                                        // set and the activity ends with result 300.
                                        if (App.runtimeState != App.expectedRuntimeState) {
                                            App.activeFlag = true;
                                            l().setResult(300);
                                            l().finish();
                                            return;
                                        }

                                        // Integrity values must match their counterparts before the flow goes on.
                                        if (App.sessionState != App.expectedSessionState || App.deviceState == App.forbiddenDeviceState || App.tokenState == App.forbiddenTokenState || App.configState != App.expectedConfigState || App.keyState != App.expectedKeyState || App.profileState != App.expectedProfileState || App.pinState != App.expectedPinState || App.bioState != App.expectedBioState || App.appState != App.expectedAppState) {
                                            return;
                                        }

                                        // A fingerprint change is handled before any other flag,
                                        // and it returns at once, so the remaining flags are left
                                        // for the next button press.
                                        if (((MSign) l()).fingerprintChanged) {
                                            ((MSign) l()).fingerprintChanged = false;

                                            // Only a "BIOMETRIC" bio-auth setting triggers the
                                            // follow-up error alert; it also sets App.offlineMode,
                                            // which the next press through this path consumes in
                                            // the branch just below.
                                            if (App.getBioAuth(((MSign) l())).equals("BIOMETRIC")) {
                                                App.offlineMode = true;
                                                ((MSign) l()).showMessageDialog(true, R.string.bio_auth_unavailable, null, -1, false, -99);
                                            }

                                            return;
                                        }

                                        // Offline mode and isProcessing both fall through to the
                                        // shared clearPin and restartFingerprint at the end of
                                        // this case.
                                        if (App.offlineMode) {
                                            App.offlineMode = false;

                                            App.clearTransactionState(((MSign) l()));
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
                                            // A freshly created app state ends the activity with
                                            // result 20 and then records error code -4004;
                                            // finish() does not stop the method, so the assignment
                                            // after it still runs.
                                            if (App.appCreated) {
                                                App.appCreated = false;

                                                ((MSign) l()).clearPin();

                                                l().setResult(20);
                                                l().finish();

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
                                            if (((MSign) l()).awaitingLogin) {
                                                ((MSign) l()).awaitingLogin = false;

                                                ((MSign) l()).clearPin();
                                                ((MSign) l()).restartFingerprint(true);

                                                if (!AppConfig.logEnabled || App.getBioAuth(((MSign) l())).equals("PIN"))
                                                    return;
                                            } else if (App.sdkInitialized) {
                                                // After SDK initialisation the fingerprint flag is
                                                // re-checked before the restart, and login completes
                                                // automatically only when biometric is the default
                                                // sign-in method and bio auth is not "PIN".
                                                App.sdkInitialized = false;

                                                ((MSign) l()).clearPin();

                                                ((MSign) l()).checkFingerprintFlag();
                                                ((MSign) l()).restartFingerprint(true);

                                                if (!App.getDefaultSignInMethod(((MSign) l())).equals("BIOMETRIC") || App.getBioAuth(((MSign) l())).equals("PIN"))
                                                    return;
                                            } else if (App.trxnInProgress) {
                                                // In this path a transaction is acknowledged only by
                                                // the optional message fetch; unlike counts 17 and
                                                // 18, it never calls processStatus.
                                                App.trxnInProgress = false;

                                                if (((MSign) l()).awaitingReset) {
                                                    ((MSign) l()).awaitingReset = false;

                                                    ((MSign) l()).fetchMessages(false);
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

                                                ((MSign) l()).clearPin();

                                                ((MSign) l()).checkFingerprintFlag();
                                                ((MSign) l()).restartFingerprint(true);

                                                if (!App.getDefaultSignInMethod(((MSign) l())).equals("BIOMETRIC") || App.getBioAuth(((MSign) l())).equals("PIN"))
                                                    return;
                                            } else {
                                                // With no pending flag, the alert just closes and
                                                // the PIN stays untouched.
                                                return;
                                            }

                                            ((MSign) l()).finishLogin();

                                            return;
                                        }

                                        ((MSign) l()).clearPin();
                                        ((MSign) l()).restartFingerprint(true);

                                        return;

                                    // Count 17 checks, in order, SDK initialisation (result 302),
                                    // transaction, pending registration (result 303, or 27 when
                                    // the transfer was cancelled), and offline mode (result 320);
                                    // with none of them set, the alert just closes.
                                    case 17:

                                        if (App.sdkInitialized) {
                                            App.sdkInitialized = false;
                                            l().setResult(302);
                                            l().finish();
                                            return;
                                        }

                                        // Without a pending reset, the finished transaction is
                                        // handed to processStatus with the status text stored on
                                        // the activity.
                                        if (App.trxnInProgress) {
                                            App.trxnInProgress = false;

                                            if (((MSign) l()).awaitingReset) {
                                                ((MSign) l()).awaitingReset = false;

                                                ((MSign) l()).fetchMessages(false);

                                                return;
                                            }

                                            ((MSign) l()).processStatus(((MSign) l()).statusText);

                                            return;
                                        }

                                        // Registration is checked before offline mode here; count
                                        // 18 checks them in the opposite order, so with both flags
                                        // set the two counts end with different results.
                                        if (App.pendingRegistration) {
                                            App.pendingRegistration = false;

                                            if (App.transferCancelled)
                                                break;

                                            l().setResult(303);
                                            l().finish();

                                            return;
                                        }

                                        // Unlike count 18, the offline exit here also clears the
                                        // PIN before returning result 320.
                                        if (App.offlineMode) {
                                            App.offlineMode = false;

                                            App.clearTransactionState(((MSign) l()));

                                            ((MSign) l()).clearPin();

                                            l().setResult(320);
                                            l().finish();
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
                                            l().setResult(302);
                                            l().finish();
                                            return;
                                        }

                                        if (App.trxnInProgress) {
                                            App.trxnInProgress = false;

                                            if (((MSign) l()).awaitingReset) {
                                                ((MSign) l()).awaitingReset = false;

                                                ((MSign) l()).fetchMessages(false);

                                                return;
                                            }

                                            ((MSign) l()).processStatus(((MSign) l()).statusText);

                                            return;
                                        }

                                        // The offline exit leaves the PIN as it is.
                                        if (App.offlineMode) {
                                            App.offlineMode = false;

                                            App.clearTransactionState(((MSign) l()));

                                            l().setResult(320);
                                            l().finish();

                                            return;
                                        }

                                        // When neither flag is set, the alert just closes after
                                        // the input field is cleared.
                                        if (App.pendingRegistration) {
                                            App.pendingRegistration = false;

                                            if (App.transferCancelled)
                                                break;

                                            l().setResult(303);
                                            l().finish();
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

                                            if (((MSign) l()).awaitingReset) {
                                                ((MSign) l()).awaitingReset = false;

                                                ((MSign) l()).fetchMessages(false);
                                            }

                                            return;
                                        }

                                        if (App.offlineMode) {
                                            App.offlineMode = false;

                                            App.clearTransactionState(((MSign) l()));

                                            l().setResult(320);
                                            l().finish();

                                            return;
                                        }

                                        // No transferCancelled check here, so a pending
                                        // registration always ends with result 303.
                                        if (App.pendingRegistration) {
                                            App.pendingRegistration = false;

                                            l().setResult(303);
                                            l().finish();

                                            return;
                                        }

                                        // The null check covers a missing DialogInterface before
                                        // dismissing; the success result is set before finish so
                                        // the caller receives it.
                                        if (dialog != null)
                                            dialog.dismiss();

                                        l().setResult(RESULT_OK);

                                        l().finish();

                                        return;

                                    // Count 26 checks the same flags as 19/20/25 plus SDK
                                    // initialisation (302) and forceCheck (320); with none set, it
                                    // clears the app state and opens Controller instead of
                                    // finishing.
                                    case 26:

                                        if (App.trxnInProgress) {
                                            App.trxnInProgress = false;

                                            if (((MSign) l()).awaitingReset) {
                                                ((MSign) l()).awaitingReset = false;

                                                ((MSign) l()).fetchMessages(false);
                                            }

                                            return;
                                        }

                                        if (App.offlineMode) {
                                            App.offlineMode = false;

                                            App.clearTransactionState(((MSign) l()));

                                            l().setResult(320);
                                            l().finish();

                                            return;
                                        }

                                        if (App.pendingRegistration) {
                                            App.pendingRegistration = false;

                                            l().setResult(303);
                                            l().finish();

                                            return;
                                        }

                                        // SDK initialisation is checked only after transaction,
                                        // offline and registration, the reverse of counts 17 and
                                        // 18 where it comes first.
                                        if (App.sdkInitialized) {
                                            App.sdkInitialized = false;
                                            l().setResult(302);
                                            l().finish();
                                            return;
                                        }

                                        // forceCheck also clears transaction state before
                                        // returning result 320, matching the offline exit.
                                        if (App.forceCheck) {
                                            App.forceCheck = false;

                                            App.clearTransactionState(((MSign) l()));

                                            l().setResult(320);
                                            l().finish();

                                            return;
                                        }

                                        if (dialog != null)
                                            dialog.dismiss();

                                        ((MSign) l()).clearAppState();

                                        // Controller is started in a new task built from
                                        // App.appContext, and this activity is not finished, so it
                                        // stays in its own task behind it.
                                        Intent intent = new Intent(App.appContext, Controller.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        l().startActivity(intent);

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
                                l().setResult(27);

                                l().finish();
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
         * After super.w1() runs, the error mark is cleared so a reused fragment does not report a
         * stale error.
         */
        @Override
        public void w1() {
            super.w1();
            isError = false;
        }
    }
}
