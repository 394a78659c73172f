package au.com.belvivik.msign;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.belvivik.msign.biometric.BiometricAuthenticator;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.security.AccessibilityHelper;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.security.RsaSignatureVerifier;
import au.com.belvivik.msign.security.TextUtil;
import au.com.belvivik.msign.ui.PinPadCompoundView;

import app.crypto.KeyRecord;
import app.crypto.PinVault;
import app.crypto2.SecureKeyStore;

import javax.crypto.Cipher;

/**
 * Registration screen. Its static view fields and flags are shared with ErrorDialogFragment, whose
 * button handlers read and reset them directly, so every Registration instance sees the same
 * values.
 */
public class Registration extends androidx.appcompat.app.c_2 {
    private static PinTask activationTask;
    private static StatusCheckTask fetchTask;
    /**
     * The dialog handlers null-check only codeInput and pinPad. firstPinField and confirmEditText
     * are used without a check, so they must be set before a case 6 or case 7 message can be
     * confirmed.
     */
    static EditText firstPinField;
    static EditText confirmEditText;
    static EditText codeInput;
    static EditText secondaryInput;
    static Button actionButton;
    static Button submitButton;
    static Button confirmButton;
    static Button cancelButton;
    static Button retryButton;
    static TextView messageView;
    static PinPadCompoundView pinPad;
    static PinPadCompoundView confirmPinPad;
    static boolean pinLocked;
    static boolean codeSubmitted;
    static boolean pinConfirmed;
    static boolean awaitingLoginResult;
    /**
     * The dialog sets this to null together with pinPad.clear() whenever it discards the entered
     * PIN, and only when pinPad is non-null.
     */
    static char[] pinChars;
    private boolean finishPending;
    private boolean hasNetworkError;
    private KeyRecord keyRecord;
    SecureKeyStore secureKeyStore = null;
    /**
     * These per-instance flags are read and reset by ErrorDialogFragment through a cast to
     * Registration, unlike the static fields above.
     */
    private boolean fingerprintListening = false;
    boolean fingerprintChangePending = false;
    boolean codeErrorShown = false;
    boolean busy = false;
    /**
     * Each instance fetches one encrypt cipher and one decrypt cipher when it is constructed.
     */
    private Cipher cipher = RsaSignatureVerifier.getEncryptCipher();
    private Cipher decryptCipher = RsaSignatureVerifier.getDecryptCipher();

    /**
     * Builds every dialog this screen shows, either an information menu dialog or a message
     * dialog. Its button handlers then decide whether the screen stays open or finishes with a
     * result code.
     */
    public static class ErrorDialogFragment extends androidx.fragment.app.c_2 {

        /**
         * With "menu" true, the layout id under "menuType" picks one of five menu dialogs, and any
         * other id returns null. Otherwise a non-cancelable message dialog is built from
         * "msgType".
         */
        @Override
        public Dialog B1(Bundle savedInstanceState) {
            // errType true means the message is the resource id under intErrMsg. False means it is
            // the literal text under stringErrMsg.
            boolean isResourceMessage = r().getBoolean("errType");
            int messageId = r().getInt("intErrMsg");
            String message = r().getString("stringErrMsg");
            int msgType = r().getInt("msgType");
            boolean isMenu = r().getBoolean("menu");
            int menuType = r().getInt("menuType");
            // The button label stays OK unless msgType is -5, which switches it to Yes.
            int buttonText = R.string.btn_title_ok;
            if (isMenu) {
                if (menuType == R.layout.dialog_menu_about_registration) {
                    View view = LayoutInflater.from(l()).inflate(R.layout.dialog_menu_about_registration, null);
                    TextView versionKey = (TextView) view.findViewById(R.id.versionKey);
                    versionKey.setText(R.string.dialog_about_verion_key);
                    TextView versionValue = (TextView) view.findViewById(R.id.versionValue);
                    StringBuilder stringBuilder = new StringBuilder();
                    // The shown version is the fixed string plus the refresh-token hint when
                    // App.isRefreshRegId holds. Without the hint, it is "23.1.84.46407" alone.
                    stringBuilder.append("23.1.84.46407");
                    stringBuilder.append(App.isRefreshRegId(l()) ? L(R.string.HINT_REFRESH_TOKEN) : "");
                    String version = stringBuilder.toString();
                    versionValue.setText(version);
                    // The accessibility text is derived from the same string, so a screen reader
                    // announces exactly what is displayed.
                    versionValue.setContentDescription(AccessibilityHelper.spellOutNumeric(version));
                    AlertDialog.Builder builder = new AlertDialog.Builder(l());
                    int screenLayout = F().getConfiguration().screenLayout;
                    builder.setTitle((int) R.string.menu_item_about);
                    builder.setView(view);
                    builder.setCancelable(true);
                    // AlertDialog buttons close the dialog themselves, so the handler needs no
                    // body.
                    builder.setPositiveButton((int) R.string.btn_title_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    return builder.create();
                } else if (menuType == R.layout.dialog_menu_about_registration_complete) {
                    View view = LayoutInflater.from(l()).inflate(R.layout.dialog_menu_about_registration_complete, null);
                    ((TextView) view.findViewById(R.id.versionKey)).setText(R.string.dialog_about_verion_key);
                    TextView versionValue = (TextView) view.findViewById(R.id.versionValue);
                    String str = "23.1.84.46407";
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(str);
                    stringBuilder.append(App.isRefreshRegId(l()) ? L(R.string.HINT_REFRESH_TOKEN) : "");
                    str = stringBuilder.toString();
                    versionValue.setText(str);
                    versionValue.setContentDescription(AccessibilityHelper.spellOutNumeric(str));
                    ((TextView) view.findViewById(R.id.sdkVersionKey)).setText(R.string.dialog_about_sdkversion_key);
                    TextView sdkVersionValue = (TextView) view.findViewById(R.id.sdkVersionValue);
                    // The SDK version goes through stripExtension once for the text and again for
                    // the spoken description. Both calls must stay the same expression or the two
                    // will disagree.
                    sdkVersionValue.setText(TextUtil.stripExtension(App.getSdkVersion(l())));
                    sdkVersionValue.setContentDescription(AccessibilityHelper.spellOutNumeric(TextUtil.stripExtension(App.getSdkVersion(l()))));
                    ((TextView) view.findViewById(R.id.serialKey)).setText(R.string.dialog_about_serial_key);
                    TextView serialValue = (TextView) view.findViewById(R.id.serialValue);
                    // The serial comes from the external SDK config looked up by the current
                    // config holder's name.
                    str = App.getExternalSdkConfig(l(), App.appConfigHolder.getName()).getSerialNumber();
                    serialValue.setText(str);
                    serialValue.setContentDescription(AccessibilityHelper.spellOutNumeric(str));
                    ((TextView) view.findViewById(R.id.configSerial)).setText(R.string.dialog_about_config_serial);
                    TextView configSerialValue = (TextView) view.findViewById(R.id.configSerialValue);
                    // This cast requires l() to return a Registration, otherwise it throws
                    // ClassCastException.
                    String computeConfigFingerprint = App.computeConfigFingerprint((Registration) l(), App.appConfigHolder.getName());
                    configSerialValue.setText(computeConfigFingerprint);
                    configSerialValue.setContentDescription(AccessibilityHelper.spellOutNumeric(computeConfigFingerprint));
                    AlertDialog.Builder builder = new AlertDialog.Builder(l());
                    int screenLayout = F().getConfiguration().screenLayout;
                    builder.setTitle((int) R.string.menu_item_about);
                    builder.setView(view);
                    builder.setCancelable(true);
                    builder.setPositiveButton((int) R.string.btn_title_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    return builder.create();
                } else if (menuType == R.layout.dialog_menu_config) {
                    View view = LayoutInflater.from(l()).inflate(R.layout.dialog_menu_config, null);
                    ((TextView) view.findViewById(R.id.configServerKey)).setText(R.string.dialog_config_server_key);
                    // The field is prefilled with the URL ServerEndpoint currently resolves.
                    // Pressing Update without editing stores that same value again.
                    final EditText editText = (EditText) view.findViewById(R.id.regServerURL);
                    editText.setText(ServerEndpoint.resolveBaseUrl(l()));
                    AlertDialog.Builder builder = new AlertDialog.Builder(l());
                    int screenLayout = F().getConfiguration().screenLayout;
                    builder.setTitle((int) R.string.menu_item_configure_server);
                    builder.setView(view);
                    builder.setCancelable(true);
                    builder.setPositiveButton((int) R.string.btn_title_update, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The URL is stored as typed, with no trimming or check, even when
                            // empty. The static field and the persisted value are updated
                            // together.
                            AppConfig.serverUrl = editText.getText().toString();
                            App.setFrontierUrl(ErrorDialogFragment.this.l(), AppConfig.serverUrl);
                            // Both buttons hide the keyboard. The manager may be null, so the hide
                            // is guarded.
                            InputMethodManager inputMethodManager = (InputMethodManager) ErrorDialogFragment.this.l().getSystemService("input_method");
                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                // Mode 3 keeps the soft keyboard hidden when the window regains
                                // focus.
                                ErrorDialogFragment.this.l().getWindow().setSoftInputMode(3);
                            }
                        }
                    });
                    builder.setNegativeButton((int) R.string.btn_title_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            InputMethodManager inputMethodManager = (InputMethodManager) ErrorDialogFragment.this.l().getSystemService("input_method");
                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                ErrorDialogFragment.this.l().getWindow().setSoftInputMode(3);
                            }
                        }
                    });
                    return builder.create();
                } else if (menuType == R.layout.dialog_menu_about_msign) {
                    View view = LayoutInflater.from(l()).inflate(R.layout.dialog_menu_about_msign, null);
                    ((TextView) view.findViewById(R.id.versionKey)).setText(R.string.dialog_about_verion_key);
                    TextView versionValue = (TextView) view.findViewById(R.id.versionValue);
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("23.1.84.46407");
                    stringBuilder.append(App.isRefreshRegId(l()) ? L(R.string.HINT_REFRESH_TOKEN) : "");
                    String text = stringBuilder.toString();
                    versionValue.setText(text);
                    versionValue.setContentDescription(AccessibilityHelper.spellOutNumeric(text));
                    ((TextView) view.findViewById(R.id.serialKey)).setText(R.string.dialog_about_serial_key);
                    TextView serialValue = (TextView) view.findViewById(R.id.serialValue);
                    text = App.getExternalSdkConfig(l(), App.appConfigHolder.getName()).getSerialNumber();
                    serialValue.setText(text);
                    serialValue.setContentDescription(AccessibilityHelper.spellOutNumeric(text));
                    ((TextView) view.findViewById(R.id.configSerial)).setText(R.string.dialog_about_config_serial);
                    TextView configSerialValue = (TextView) view.findViewById(R.id.configSerialValue);
                    String computeConfigFingerprint2 = App.computeConfigFingerprint((Registration) l(), App.appConfigHolder.getName());
                    // The profile name stays empty unless one of the branches below sets it.
                    String profileName = "";
                    String[] profileNames = App.sdkHandle.getProfileNames();
                    int length;
                    // Counting rule: a non-empty SDK profile list gives its length. With no list,
                    // the count is 1 if the app is activated (name taken from PinVault) and 0
                    // otherwise.
                    if (profileNames == null || profileNames.length <= 0) {
                        if (App.isActivated(l())) {
                            profileName = PinVault.getProfileName();
                            length = 1;
                        } else {
                            length = 0;
                        }
                    } else {
                        length = profileNames.length;
                        // With profiles present, a name is shown only when the config holder has a
                        // non-empty name. A non-null value is appended right after the name with
                        // no separator.
                        if (!(App.appConfigHolder == null || App.appConfigHolder.getName() == null || App.appConfigHolder.getName().length() <= 0)) {
                            if (App.appConfigHolder.getValue() != null) {
                                StringBuilder profileBuilder = new StringBuilder();
                                profileBuilder.append(App.appConfigHolder.getName());
                                profileBuilder.append(App.appConfigHolder.getValue());
                                profileName = profileBuilder.toString();
                            } else {
                                String nameLocation = App.extractSignedField(App.appConfigHolder.getTag(), "PROFILE_NAME_LOCATION");
                                StringBuilder profileBuilder;
                                // Without a value, the label depends on the signed
                                // PROFILE_NAME_LOCATION field. Any location other than
                                // SERVER_ASSIGNED_PROFILE_NAME gets the user-chosen label.
                                if (nameLocation.equals("SERVER_ASSIGNED_PROFILE_NAME")) {
                                    profileBuilder = new StringBuilder();
                                    profileBuilder.append(App.appConfigHolder.getName());
                                    profileBuilder.append(" ");
                                    profileBuilder.append(L(R.string.profile_name_location_server_assigned));
                                    profileName = profileBuilder.toString();
                                } else {
                                    profileBuilder = new StringBuilder();
                                    profileBuilder.append(App.appConfigHolder.getName());
                                    profileBuilder.append(" ");
                                    profileBuilder.append(L(R.string.profile_name_location_user_chosen));
                                    profileName = profileBuilder.toString();
                                }
                            }
                        }
                    }
                    // The profile count is appended only when positive. For example, fingerprint
                    // "AB12" with 2 profiles shows "AB12 - 2", and with 0 profiles just "AB12".
                    if (length > 0) {
                        StringBuilder serialBuilder = new StringBuilder();
                        serialBuilder.append(computeConfigFingerprint2);
                        serialBuilder.append(" - ");
                        serialBuilder.append(length);
                        computeConfigFingerprint2 = serialBuilder.toString();
                    }
                    configSerialValue.setText(computeConfigFingerprint2);
                    configSerialValue.setContentDescription(AccessibilityHelper.spellOutNumeric(computeConfigFingerprint2));
                    ((TextView) view.findViewById(R.id.profile)).setText(R.string.dialog_about_profile);
                    ((TextView) view.findViewById(R.id.profileValue)).setText(profileName);
                    // Row ll5 is visible only in offline mode. INVISIBLE alone would keep its
                    // space, so the height is also set to 0 to collapse the row.
                    LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll5);
                    if (linearLayout != null) {
                        if (AppConfig.offlineMode) {
                            linearLayout.setVisibility(0);
                        } else {
                            // This cast requires ll5's parent to be a RelativeLayout.
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
                            layoutParams.height = 0;
                            linearLayout.setVisibility(4);
                            linearLayout.setLayoutParams(layoutParams);
                        }
                    }
                    ((TextView) view.findViewById(R.id.modeKey)).setText(R.string.dialog_about_mode_key);
                    TextView modeValue = (TextView) view.findViewById(R.id.modeValue);
                    l().getSharedPreferences("au.com.belvivik.msign", 0);
                    modeValue.setText(App.getAppModeLabel(l()));
                    AlertDialog.Builder builder = new AlertDialog.Builder(l());
                    int screenLayout = F().getConfiguration().screenLayout;
                    builder.setTitle((int) R.string.menu_item_about);
                    builder.setView(view);
                    builder.setCancelable(true);
                    builder.setPositiveButton((int) R.string.btn_title_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    return builder.create();
                } else if (menuType != R.layout.dialog_menu_reset) {
                    return null;
                } else {
                    View view = LayoutInflater.from(l()).inflate(R.layout.dialog_menu_reset, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(l());
                    int screenLayout = F().getConfiguration().screenLayout;
                    builder.setTitle((int) R.string.menu_item_reset);
                    builder.setView(view);
                    builder.setCancelable(true);
                    builder.setPositiveButton((int) R.string.btn_title_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The session is reset before the screen finishes with result 20.
                            App.resetSession();
                            ErrorDialogFragment.this.l().setResult(20);
                            ErrorDialogFragment.this.l().finish();
                        }
                    });
                    builder.setNegativeButton((int) R.string.btn_title_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    return builder.create();
                }
            } else {
                // Title mapping: -5 and -1 use the error title (-5 also sets Yes), -3 the info
                // title, and -2 the warning title. Any other msgType sets both title and button to
                // -99.
                int titleText = R.string.alert_dialog_title_error;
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
                AlertDialog.Builder builder = new AlertDialog.Builder(l());
                builder.setTitle(titleText);
                if (isResourceMessage) {
                    builder.setMessage(messageId);
                } else {
                    builder.setMessage(message);
                }
                // The follow-up depends on the registration step that raised the message.
                builder.setCancelable(false).setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dispatch on App.attemptCount: 1, 13 and 24 have their own branches, 4 to
                        // 10 go through the switch, and any other value just closes the dialog.
                        // Within a branch, the first flag found set wins and is cleared before
                        // finishing, so a later dialog does not act on it again.
                        int attempt = App.attemptCount;
                        if (attempt != 1) {
                            if (attempt != 13) {
                                if (attempt != 24) {
                                    // -1 equals Activity.RESULT_OK. Only the codeErrorShown branch
                                    // uses it.
                                    int resultCode = -1;
                                    switch (attempt) {
                                        case 4:
                                            // finish() does not return, so after result 317 the
                                            // code field and PIN pad below are still cleared.
                                            if (Registration.awaitingLoginResult && App.isActivated(ErrorDialogFragment.this.l())) {
                                                Registration.awaitingLoginResult = false;
                                                ErrorDialogFragment.this.l().setResult(317);
                                                ErrorDialogFragment.this.l().finish();
                                            }
                                            if (Registration.codeInput != null) {
                                                Registration.codeInput.setText("");
                                            }
                                            if (Registration.pinPad != null) {
                                                Registration.pinPad.clear();
                                                Registration.pinChars = null;
                                                return;
                                            }
                                            return;
                                        case 5:
                                            if (App.sdkInitialized) {
                                                App.sdkInitialized = false;
                                                ErrorDialogFragment.this.l().setResult(302);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else if (App.trxnInProgress) {
                                                App.trxnInProgress = false;
                                                // In registration mode "484", an in-progress
                                                // transaction stays on this screen. If fingerprint
                                                // listening is active it calls fetchConfig with
                                                // App.passChars; else if signing is pending it
                                                // clears the PIN; otherwise the dialog just closes.
                                                if (App.getRegistrationMode(ErrorDialogFragment.this.l()).equals("484")) {
                                                    if (((Registration) ErrorDialogFragment.this.l()).fingerprintListening) {
                                                        ((Registration) ErrorDialogFragment.this.l()).fetchConfig(App.passChars, "MOBILE");
                                                        return;
                                                    } else if (App.signPending) {
                                                        ((Registration) ErrorDialogFragment.this.l()).clearPin();
                                                        return;
                                                    } else {
                                                        return;
                                                    }
                                                }
                                                ErrorDialogFragment.this.l().setResult(304);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else if (!App.pendingRegistration) {
                                                if (App.freshInstall) {
                                                    App.freshInstall = false;
                                                    ErrorDialogFragment.this.l().setResult(303);
                                                    ErrorDialogFragment.this.l().finish();
                                                    return;
                                                } else if (App.sdkReady) {
                                                    App.sdkReady = false;
                                                    ErrorDialogFragment.this.l().setResult(311);
                                                    ErrorDialogFragment.this.l().finish();
                                                    return;
                                                } else {
                                                    return;
                                                }
                                            } else {
                                                App.pendingRegistration = false;
                                                ErrorDialogFragment.this.l().setResult(303);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            }
                                        case 6:
                                            // firstPinField is cleared before any branch is taken,
                                            // with no null check.
                                            Registration.firstPinField.setText("");
                                            // Case 6 precedence: appCreated, then busy, then
                                            // codeErrorShown, then the chain for no pending
                                            // fingerprint change, and last the fingerprint change
                                            // itself.
                                            if (App.appCreated) {
                                                App.appCreated = false;
                                                ErrorDialogFragment.this.l().setResult(20);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else if (((Registration) ErrorDialogFragment.this.l()).busy) {
                                                ((Registration) ErrorDialogFragment.this.l()).busy = false;
                                                if (App.signPending) {
                                                    ((Registration) ErrorDialogFragment.this.l()).clearPin();
                                                    return;
                                                }
                                                return;
                                            } else if (((Registration) ErrorDialogFragment.this.l()).codeErrorShown) {
                                                ((Registration) ErrorDialogFragment.this.l()).codeErrorShown = false;
                                                ErrorDialogFragment.this.l().setResult(resultCode);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else if (!((Registration) ErrorDialogFragment.this.l()).fingerprintChangePending) {
                                                // Either flag gives result 302, but only
                                                // sdkInitialized is reset. interAppFlag keeps its
                                                // value.
                                                if (App.sdkInitialized || App.interAppFlag) {
                                                    App.sdkInitialized = false;
                                                    ErrorDialogFragment.this.l().setResult(302);
                                                    ErrorDialogFragment.this.l().finish();
                                                    return;
                                                } else if (App.trxnInProgress) {
                                                    App.trxnInProgress = false;
                                                    if (App.getRegistrationMode(ErrorDialogFragment.this.l()).equals("484")) {
                                                        if (((Registration) ErrorDialogFragment.this.l()).fingerprintListening) {
                                                            ((Registration) ErrorDialogFragment.this.l()).fetchConfig(App.passChars, "MOBILE");
                                                            return;
                                                        } else if (App.signPending) {
                                                            ((Registration) ErrorDialogFragment.this.l()).clearPin();
                                                            return;
                                                        } else {
                                                            return;
                                                        }
                                                    }
                                                    ErrorDialogFragment.this.l().setResult(304);
                                                    ErrorDialogFragment.this.l().finish();
                                                    return;
                                                } else if (!App.pendingRegistration) {
                                                    if (App.freshInstall) {
                                                        App.freshInstall = false;
                                                        ErrorDialogFragment.this.l().setResult(303);
                                                        ErrorDialogFragment.this.l().finish();
                                                        return;
                                                    } else if (App.sdkReady) {
                                                        App.sdkReady = false;
                                                        ErrorDialogFragment.this.l().setResult(311);
                                                        ErrorDialogFragment.this.l().finish();
                                                        return;
                                                    } else if (Registration.pinLocked || Registration.codeSubmitted) {
                                                        Registration.pinLocked = false;
                                                        Registration.codeSubmitted = false;
                                                        ((Registration) ErrorDialogFragment.this.l()).resetPinEntry();
                                                        return;
                                                    } else if (App.appLocked) {
                                                        App.appLocked = false;
                                                        ErrorDialogFragment.this.l().setResult(303);
                                                        ErrorDialogFragment.this.l().finish();
                                                        return;
                                                    } else {
                                                        ErrorDialogFragment.this.l().setResult(25);
                                                        ErrorDialogFragment.this.l().finish();
                                                        return;
                                                    }
                                                } else {
                                                    App.pendingRegistration = false;
                                                    ErrorDialogFragment.this.l().setResult(303);
                                                    ErrorDialogFragment.this.l().finish();
                                                    return;
                                                }
                                            } else {
                                                ((Registration) ErrorDialogFragment.this.l()).fingerprintChangePending = false;
                                                // With biometrics available, the stored credentials
                                                // are verified again. Otherwise codeErrorShown is
                                                // set before the message is shown, so confirming
                                                // that message while attemptCount is still 6 takes
                                                // the codeErrorShown branch and finishes with -1.
                                                if (BiometricAuthenticator.isAvailable((Registration) ErrorDialogFragment.this.l())) {
                                                    ((Registration) ErrorDialogFragment.this.l()).verifyStoredCredentials();
                                                    return;
                                                }
                                                ((Registration) ErrorDialogFragment.this.l()).codeErrorShown = true;
                                                int changedMessageId = R.string.fingerprint_changed_profile_activate;
                                                ((Registration) ErrorDialogFragment.this.l()).showMessageDialog(true, changedMessageId, null, -1, false, -99);
                                                return;
                                            }
                                        case 7:
                                            // Case 7 clears confirmEditText without a null check.
                                            // Unlike cases 5 and 6, pendingRegistration is checked
                                            // before freshInstall. Mode "484" only closes the
                                            // dialog, and the fallback result is 25.
                                            Registration.confirmEditText.setText("");
                                            if (App.sdkInitialized) {
                                                App.sdkInitialized = false;
                                                ErrorDialogFragment.this.l().setResult(302);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else if (App.trxnInProgress) {
                                                App.trxnInProgress = false;
                                                if (App.getRegistrationMode(ErrorDialogFragment.this.l()).equals("484")) {
                                                    return;
                                                }
                                                ErrorDialogFragment.this.l().setResult(304);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else if (App.pendingRegistration) {
                                                App.pendingRegistration = false;
                                                ErrorDialogFragment.this.l().setResult(303);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else if (App.freshInstall) {
                                                App.freshInstall = false;
                                                ErrorDialogFragment.this.l().setResult(303);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else {
                                                ErrorDialogFragment.this.l().setResult(25);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            }
                                        // Case 8 follows case 7 exactly but clears no field.
                                        case 8:
                                            if (App.sdkInitialized) {
                                                App.sdkInitialized = false;
                                                ErrorDialogFragment.this.l().setResult(302);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else if (App.trxnInProgress) {
                                                App.trxnInProgress = false;
                                                if (App.getRegistrationMode(ErrorDialogFragment.this.l()).equals("484")) {
                                                    return;
                                                }
                                                ErrorDialogFragment.this.l().setResult(304);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else if (App.pendingRegistration) {
                                                App.pendingRegistration = false;
                                                ErrorDialogFragment.this.l().setResult(303);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else if (App.freshInstall) {
                                                App.freshInstall = false;
                                                ErrorDialogFragment.this.l().setResult(303);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else {
                                                ErrorDialogFragment.this.l().setResult(25);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            }
                                        // Case 9 has no "484" exception. With no flag set, the
                                        // dialog just closes.
                                        case 9:
                                            if (App.sdkInitialized) {
                                                App.sdkInitialized = false;
                                                ErrorDialogFragment.this.l().setResult(302);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else if (App.trxnInProgress) {
                                                App.trxnInProgress = false;
                                                ErrorDialogFragment.this.l().setResult(304);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else if (!App.pendingRegistration) {
                                                if (App.freshInstall) {
                                                    App.freshInstall = false;
                                                    ErrorDialogFragment.this.l().setResult(303);
                                                    ErrorDialogFragment.this.l().finish();
                                                    return;
                                                }
                                                return;
                                            } else {
                                                App.pendingRegistration = false;
                                                ErrorDialogFragment.this.l().setResult(303);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            }
                                        // Case 10 checks the transaction first, then pending
                                        // registration, and sdkInitialized last. With none set,
                                        // the dialog just closes.
                                        case 10:
                                            if (App.trxnInProgress) {
                                                App.trxnInProgress = false;
                                                ErrorDialogFragment.this.l().setResult(304);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            } else if (!App.pendingRegistration) {
                                                if (App.sdkInitialized) {
                                                    App.sdkInitialized = false;
                                                    ErrorDialogFragment.this.l().setResult(302);
                                                    ErrorDialogFragment.this.l().finish();
                                                    return;
                                                }
                                                return;
                                            } else {
                                                App.pendingRegistration = false;
                                                ErrorDialogFragment.this.l().setResult(303);
                                                ErrorDialogFragment.this.l().finish();
                                                return;
                                            }
                                        default:
                                            return;
                                    }
                                } else {
                                    // Attempt 24 has the same order as case 8 but no "484"
                                    // exception. With no flag set, it closes without finishing.
                                    if (App.sdkInitialized) {
                                        App.sdkInitialized = false;
                                        ErrorDialogFragment.this.l().setResult(302);
                                        ErrorDialogFragment.this.l().finish();
                                        return;
                                    } else if (App.trxnInProgress) {
                                        App.trxnInProgress = false;
                                        ErrorDialogFragment.this.l().setResult(304);
                                        ErrorDialogFragment.this.l().finish();
                                        return;
                                    } else if (App.pendingRegistration) {
                                        App.pendingRegistration = false;
                                        ErrorDialogFragment.this.l().setResult(303);
                                        ErrorDialogFragment.this.l().finish();
                                        return;
                                    } else if (App.freshInstall) {
                                        App.freshInstall = false;
                                        ErrorDialogFragment.this.l().setResult(303);
                                        ErrorDialogFragment.this.l().finish();
                                        return;
                                    } else {
                                        return;
                                    }
                                }
                            } else {
                                // Attempt 13 in mode "484" resubmits the confirmation code instead
                                // of finishing. With no flag set, it finishes with 25.
                                if (App.sdkInitialized) {
                                    App.sdkInitialized = false;
                                    ErrorDialogFragment.this.l().setResult(302);
                                    ErrorDialogFragment.this.l().finish();
                                    return;
                                } else if (App.trxnInProgress) {
                                    App.trxnInProgress = false;
                                    if (App.getRegistrationMode(ErrorDialogFragment.this.l()).equals("484")) {
                                        ((Registration) ErrorDialogFragment.this.l()).submitConfirmationCode();
                                        return;
                                    }
                                    ErrorDialogFragment.this.l().setResult(304);
                                    ErrorDialogFragment.this.l().finish();
                                    return;
                                } else if (!App.pendingRegistration) {
                                    if (App.freshInstall) {
                                        App.freshInstall = false;
                                        ErrorDialogFragment.this.l().setResult(303);
                                        ErrorDialogFragment.this.l().finish();
                                        return;
                                    }
                                    ErrorDialogFragment.this.l().setResult(25);
                                    ErrorDialogFragment.this.l().finish();
                                    return;
                                } else {
                                    App.pendingRegistration = false;
                                    ErrorDialogFragment.this.l().setResult(303);
                                    ErrorDialogFragment.this.l().finish();
                                    return;
                                }
                            }
                        } else {
                            // Attempt 1 clears profileFlag first. resetPending, trxnInProgress and
                            // signedIn each reset their flag and call checkVersion. true ^ x
                            // equals !x, so the argument is true only when the URL config is
                            // present.
                            App.profileFlag = false;
                            if (App.resetPending) {
                                dialog.dismiss();
                                App.resetPending = false;
                                ((Registration) ErrorDialogFragment.this.l()).checkVersion(true ^ App.isUrlConfigMissing((Registration) ErrorDialogFragment.this.l()));
                                return;
                            } else if (App.trxnInProgress) {
                                App.trxnInProgress = false;
                                dialog.dismiss();
                                ((Registration) ErrorDialogFragment.this.l()).checkVersion(true ^ App.isUrlConfigMissing((Registration) ErrorDialogFragment.this.l()));
                                return;
                            } else if (App.signedIn) {
                                App.signedIn = false;
                                dialog.dismiss();
                                ((Registration) ErrorDialogFragment.this.l()).checkVersion(true ^ App.isUrlConfigMissing((Registration) ErrorDialogFragment.this.l()));
                                return;
                            } else if (App.tickJ != App.shiftedFlag1) {
                                App.activeFlag = true;
                                ErrorDialogFragment.this.l().setResult(300);
                                ErrorDialogFragment.this.l().finish();
                                return;
                            } else if (App.tickE == App.shiftedFlag3 && App.tickA == App.shiftedFlag9 && App.tickB == App.shiftedFlag6 && App.tickC == App.shiftedFlag7 && App.tickF == App.shiftedFlag5 && App.tickG == App.shiftedFlag2 && App.tickO != App.shiftedFlag10 && App.tickP != App.shiftedFlag11) {
                                if (App.freshInstall) {
                                    App.freshInstall = false;
                                    App.activeFlag = true;
                                    ErrorDialogFragment.this.l().setResult(301);
                                    ErrorDialogFragment.this.l().finish();
                                    return;
                                }
                                return;
                            } else {
                                dialog.dismiss();
                                ((Registration) ErrorDialogFragment.this.l()).checkVersion(true ^ App.isUrlConfigMissing((Registration) ErrorDialogFragment.this.l()));
                                return;
                            }
                        }
                    }
                });
                // This second setPositiveButton replaces the listener set above. For -5 the
                // attempt dispatch never runs, and Yes only clears profileFlag.
                if (msgType == -5) {
                    builder.setPositiveButton(R.string.btn_title_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            App.profileFlag = false;
                        }
                    });
                    builder.setNegativeButton(R.string.btn_title_no, new DialogInterface.OnClickListener() {
                        // No discards the entered code and PIN. It then finishes with 319 if
                        // registrationDone is set (also resetting registrationDone, connected and
                        // appReady), else with 318.
                        public void onClick(DialogInterface dialog, int which) {
                            if (Registration.codeInput != null) {
                                Registration.codeInput.setText("");
                            }
                            if (Registration.pinPad != null) {
                                Registration.pinPad.clear();
                                Registration.pinChars = null;
                            }
                            if (App.registrationDone) {
                                ErrorDialogFragment.this.l().setResult(319);
                                ErrorDialogFragment.this.l().finish();
                                App.registrationDone = false;
                                App.connected = false;
                                App.appReady = false;
                            } else {
                                ErrorDialogFragment.this.l().setResult(318);
                                ErrorDialogFragment.this.l().finish();
                            }
                            App.profileFlag = false;
                            App.connected = false;
                        }
                    });
                }
                // keyCode 4 is KEYCODE_BACK and action 0 is ACTION_DOWN. Consuming non-canceled
                // back presses, together with setCancelable(false) and no outside-touch cancel,
                // means only a button closes the dialog. Other keys pass through.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode != 4 || event.getAction() != 0 || event.isCanceled()) {
                            return false;
                        }
                        return true;
                    }
                });
                Dialog create = builder.create();
                create.setCanceledOnTouchOutside(false);
                return create;
            }
        }
    }
}
