package au.com.belvivik.msign;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import app.crypto.KeyRecord;
import app.crypto.PinVault;
import app.crypto2.SecureKeyStore;
import au.com.belvivik.msign.biometric.BiometricAuthenticator;
import au.com.belvivik.msign.security.AccessibilityHelper;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.ui.KeyPadCompoundView;
import au.com.belvivik.msign.ui.PinPadCompoundView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives the registration steps; each resume configures the step that App.attemptCount selects.
 */
public class Registration extends AppCompatActivity {

    private static PinTask activationTask;

    /**
     * Static, so these fields are shared by all instances and refer to the views of whichever
     * instance assigned them last.
     */
    static EditText et_selectpin;
    static EditText et_confirmpin;
    static EditText keyinCode;
    static EditText activationCodeField;

    static Button submitButton;
    static Button confirmButton;
    static Button continueButton;
    static Button backButton;
    static Button nextstepButton;
    static Button actionButton;
    static Button actionButton2;
    static Button setupFingerprintButton;
    static Button camButton;

    static ProgressBar prepareRegRequest;
    static TextView textviewCode;
    static TextView activatingText;
    static ProgressBar showActivatingProgress;
    static TextView detail;
    static TextView hintText;
    static TextView confirmPinTextView;
    static TextView statusTextView;

    static KeyPadCompoundView kpActivationName;
    static PinPadCompoundView pinPadUnlockCode;
    static PinPadCompoundView pinSelectPin;
    static PinPadCompoundView pinConfirmPin;

    static boolean pinLocked;
    static boolean submitted;
    static boolean awaitingLoginResult;

    /**
     * enteredCode and pinChars carry the entered code from step 1, which clears them, to step 4,
     * which restores them.
     */
    static String enteredCode;
    static char[] pinChars;

    BroadcastReceiver bootReceiver;
    private boolean finishScheduled;
    private boolean fingerprintListening;
    private SecureKeyStore appProfilePrev;

    AlertDialog errorDlg = null;
    AlertDialog messageDlg = null;
    SharedPreferences prefs = null;
    KeyRecord appProfile = null;
    DialogView overlayView = null;
    boolean fingerprintChangePending = false;
    boolean codeErrorShown = false;
    boolean taskBusy = false;

    /**
     * Sets up the views of the screen chosen by App.attemptCount on every resume; 13 is the
     * completion screen, and unknown values do nothing.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();

            // detect if the data are being displayed on the screen
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = true;
            if (powerManager != null) {
                isScreenOn = powerManager.isScreenOn();
            }

            // Refreshed on every resume before any step runs; step 1 may replace it with the
            // frontier URL.
            AppConfig.serverUrl = readStoredValue();

            if(!App.isActivated(this)) {
                // Before activation, resuming on steps 1, 2, 3, 4, 8 or 15 drops the stored
                // fingerprint flag; prefs must already be assigned here or the outer catch ends
                // the whole setup.
                if(App.attemptCount == 1 || App.attemptCount == 2 || App.attemptCount == 3 || App.attemptCount == 4 ||
                        App.attemptCount == 15 || App.attemptCount == 8) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("fingerprint flag");
                    // commit writes synchronously, so later reads of prefs in this resume see the
                    // removal.
                    editor.commit();
                }
            }

            // Reset on every resume; the receiver below sets fingerprintListening when the recent
            // apps screen is opened.
            finishScheduled = true;
            fingerprintListening = false;

            // The receiver is registered only on API level R and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // notes when the user opens the recent apps screen
                bootReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        // The filter admits only this action, so the check repeats the filter; the
                        // reason extra may be absent, hence the null test.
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

            // With the screen off, no step is set up and App.secretChars is not cleared on this
            // resume.
            if (isScreenOn) {
                if (App.attemptCount != 13) {
                    switch (App.attemptCount) {
                        case 1:
                            App.mobile_app_key_bytes_saved = 0;

                            // logEnabled selects the pin pad, whose entry is held in pinChars, or
                            // the text field, whose entry is held in enteredCode; only the store
                            // for the current mode is cleared.
                            if (AppConfig.logEnabled){
                                pinChars = null;
                            } else {
                                enteredCode = "";
                            }

                            // The overlay is removed from rl_activity_top and dropped, so a later
                            // resume does not try to remove it again.
                            if(overlayView != null) {
                                RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_activity_top);
                                layout.removeView(overlayView);
                                overlayView = null;
                            }

                            // The previous holder is kept once when coming from whisperer;
                            // clearing the flag stops a later resume from overwriting it.
                            if(App.connected && App.from_whisperer) {
                                appProfilePrev = App.appConfigHolder;
                                App.from_whisperer = false;
                            }

                            // Step 1 starts a fresh holder on every resume; later steps read the
                            // name and subject from it.
                            App.appConfigHolder = new SecureKeyStore();

                            // isInitialized runs only when the names array is non-null and empty;
                            // a null array skips it.
                            if (App.sdkHandle.getProfileNames() != null && App.sdkHandle.getProfileNames().length == 0) {
                                App.sdkHandle.isInitialized();
                            }

                            detail = (TextView) findViewById(R.id.tv_privacy_policy);
                            detail.setMovementMethod(LinkMovementMethod.getInstance());

                            Button btn_policy = (Button) findViewById(R.id.btn_privacy_policy);
                            // OR keeps the existing paint flags and adds the underline.
                            btn_policy.setPaintFlags(btn_policy.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);

                            submitButton = findViewById(R.id.btnStartActivation);

                            saveDefaultConfig();

                            // The frontier URL replaces the value read at the top only when the
                            // URL config is present; when it is missing, the subject is emptied
                            // below.
                            if (!App.isUrlConfigMissing(this)) {
                                AppConfig.serverUrl = App.getFrontierUrl(this);
                            }

                            if (App.isUrlConfigMissing(this)) {
                                App.appConfigHolder.setSubject("");
                            }

                            // Taken only when profileFlag is set, not connected, not activated,
                            // and versionCheckFlag is 4 to 13 or exactly 101; for example, 3 or 14
                            // falls through to the next branch.
                            if (App.profileFlag && !App.connected && ((App.versionCheckFlag > 3 && App.versionCheckFlag <= 13 && !App.isActivated(this)) || (App.versionCheckFlag == 101 && !App.isActivated(this)))){
                                App.resetPending = true;
                                // versionCheckFlag is zeroed so the E_26 dialog is not shown again
                                // on the next resume.
                                App.versionCheckFlag = 0;

                                showMessageDialog(true, R.string.E_26, null, -1, false, -99);
                                return;
                            } else if (App.profileFlag && !App.connected){
                                // profileFlag is cleared so this branch runs only once before the
                                // normal path is used.
                                App.profileFlag = false;
                                // The argument is true exactly when the URL config is present.
                                checkVersion(App.isUrlConfigMissing(this) ? false : true);
                                return;
                            } else {
                                checkVersion(App.isUrlConfigMissing(this) ? false : true);

                                // Only this path breaks out of step 1, so the session flags below
                                // are reset and App.secretChars is cleared after the switch.
                                if((!App.appReady && App.serverSigned && App.connected) || App.interAppFlag) {
                                    if(App.trxnFlag) {
                                        showMessageDialog(true, R.string.E_66, null, -1, false, -99);
                                        App.trxnFlag = false;
                                    } else {
                                        showMessageDialog(true, R.string.E_40_1, null, -1, false, -99);
                                    }

                                    App.serverSigned = false;
                                    App.connected = false;
                                    App.otpSpecCache2 = null;
                                    App.interAppFlag = false;
                                    break;
                                }
                                return;
                            }

                        case 2:
                            confirmButton = findViewById(R.id.btnActivateProfile);
                            activationCodeField = findViewById(R.id.et_profile_name);

                            // beforeTextChanged saves the whole old text only while a non-empty
                            // selection exists; onTextChanged then deletes every occurrence of
                            // that saved text from the new content.
                            activationCodeField.addTextChangedListener(new TextWatcher() {
                                private String previous = null;

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    if (activationCodeField.hasSelection() && activationCodeField.getText().toString().length() > 0) {
                                        previous = activationCodeField.getText().toString();
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if(activationCodeField.getText().toString().length() > 0) {
                                        confirmButton.setEnabled(true);

                                        // Reaching profile_name_max_length hides the keyboard and
                                        // keeps it hidden for the window; any non-empty text
                                        // enables the confirm button.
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
                                    if (previous != null && previous.length() > 0 && activationCodeField.getText().toString().length() > 0) {
                                        String temp = previous;
                                        previous = null;
                                        // previous is cleared before setText because setText fires
                                        // this watcher again, and a stale value would repeat the
                                        // replace on the nested change.
                                        activationCodeField.setText(s.toString().replace(temp, ""));
                                    }
                                }
                            });

                            // Set after the watcher is attached, so a prefilled name enables the
                            // confirm button through afterTextChanged.
                            activationCodeField.setText(App.appConfigHolder.getName());

                            kpActivationName = findViewById(R.id.kpProfileName);
                            kpActivationName.setOnKeyPadClickedEventListener(new KeyPadCompoundView.KeyPressListener() {
                                @Override
                                public void onKeyClicked(String value) {
                                    String tempString = activationCodeField.getText().toString();

                                    // "backspace" matches in any case and does nothing on an empty
                                    // field; any other key value is appended. setText runs the
                                    // watcher, so the button state follows.
                                    if (value.equalsIgnoreCase("backspace")) {
                                        if(tempString.length() > 0) {
                                            tempString = tempString.substring(0, tempString.length() - 1);
                                        }
                                    } else {
                                        tempString += value;
                                    }

                                    activationCodeField.setText(tempString);
                                }
                            });

                            // Without strict mode the system keyboard is used, and AllCaps is
                            // added to the filters already set instead of replacing them.
                            if (!AppConfig.strictMode) {
                                kpActivationName.setVisibility(View.INVISIBLE);

                                List<InputFilter> currentFilters = new ArrayList<InputFilter>(Arrays.asList(activationCodeField.getFilters()));
                                currentFilters.add(new InputFilter.AllCaps());
                                InputFilter[] newFilters = new InputFilter[currentFilters.size()];
                                currentFilters.toArray(newFilters);
                                activationCodeField.setFilters(newFilters);
                            } else {
                                kpActivationName.setVisibility(View.VISIBLE);

                                // In strict mode TYPE_NULL keeps the system keyboard closed, so
                                // input comes only from the in-app keypad.
                                activationCodeField.setInputType(InputType.TYPE_NULL);
                                activationCodeField.setCursorVisible(false);
                                activationCodeField.setBackgroundResource(R.drawable.edittext_border);
                            }

                            return;

                        case 3:
                            App.showDialog = null;

                            // A default name and alias are filled in only when the name is empty
                            // and signing is not done; step 4 repeats this for the case where it
                            // is entered directly.
                            if(App.appConfigHolder.getName() == null || App.appConfigHolder.getName().isEmpty()) {
                                if (!App.registrationSigningDone) {
                                    App.appConfigHolder.setName(PinVault.getProfileName());
                                    App.appConfigHolder.setAlias("au.com.belvivik.msign");
                                }
                            }

                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                            if (notificationManager != null) {
                                // The banner is hidden only when notifications are enabled, or
                                // when the mode is "484" and the banner is suppressed.
                                if (!notificationManager.areNotificationsEnabled() && (!App.getRegistrationMode(this).equals("484") || !App.suppressNotificationBanner(this))) {
                                    LinearLayout ll_notification_banner = (LinearLayout) findViewById(R.id.ll_notification_banner);
                                    ll_notification_banner.setVisibility(View.VISIBLE);
                                }
                            }

                            TextView stepscontent = (TextView) findViewById(R.id.tv_reg_steps);
                            Button regstepscontent = (Button) findViewById(R.id.btnRegSteps);

                            if (App.isActivated(this)) {
                                regstepscontent.setText(R.string.btn_title_reg_steps_mp);
                            } else {
                                regstepscontent.setText(R.string.btn_title_reg_steps);
                            }

                            App.getRegistrationMode(this).equals("94");

                            if (App.getRegistrationMode(this).equals("484")) {
                                if (App.connected) {
                                    if (App.isActivated(this)) {
                                        stepscontent.setText(R.string.SC_1_484_MP_DL);
                                    } else {
                                        stepscontent.setText(R.string.SC_1_484_DL);
                                    }
                                } else {
                                    if (App.isActivated(this)) {
                                        stepscontent.setText(R.string.SC_1_484_MP);
                                        stepscontent.setContentDescription(getString(R.string.SC_1_484_ACC_MP));
                                    } else {
                                        stepscontent.setText(R.string.SC_1_484);
                                        stepscontent.setContentDescription(getString(R.string.SC_1_484_ACC));
                                    }
                                }
                            } else {
                                stepscontent.setText(R.string.SC_1_98_196);
                                stepscontent.setContentDescription(getString(R.string.SC_1_98_196_ACC));
                            }
                            return;

                        case 4:
                            if(App.appConfigHolder.getName() == null || App.appConfigHolder.getName().isEmpty()) {
                                if (!App.registrationSigningDone) {
                                    App.appConfigHolder.setName(PinVault.getProfileName());
                                    App.appConfigHolder.setAlias("au.com.belvivik.msign");
                                }
                            }

                            TextView tvSC2Desc = findViewById(R.id.txtEnterCode);
                            continueButton = findViewById(R.id.btnEnterCodeContinue);

                            if (App.isActivated(this)) {
                                continueButton.setText(R.string.btn_title_entercode_mp);
                                tvSC2Desc.setText(R.string.SC_2_484_MP);
                            } else {
                                continueButton.setText(R.string.btn_title_entercode);
                                tvSC2Desc.setText(R.string.SC_2_484);
                            }

                            awaitingLoginResult = false;
                            App.dialogShown = false;

                            backButton = findViewById(R.id.btnSkipStep);

                            keyinCode = findViewById(R.id.et_entercode);
                            keyinCode.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Eight or more characters enable continue and hide the
                                    // keyboard; fewer disable it again.
                                    if(keyinCode.getText().toString().length() >= 8) {
                                        continueButton.setEnabled(true);

                                        InputMethodManager inputManager = (InputMethodManager)
                                                getSystemService(Context.INPUT_METHOD_SERVICE);

                                        if (inputManager!=null) {
                                            inputManager.hideSoftInputFromWindow(keyinCode.getWindowToken(), 0);
                                            Registration.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                        }
                                    } else {
                                        continueButton.setEnabled(false);
                                    }
                                }
                            });

                            pinPadUnlockCode = findViewById(R.id.pinPadUnlockCode);
                            // Completing the pin pad confirms directly; in pin pad mode the
                            // continue button is hidden.
                            pinPadUnlockCode.setOnPinPadCompleteEventListener(new PinPadCompoundView.PinCompleteListener() {
                                @Override
                                public void onPinComplete() {
                                    confirmPin();
                                }
                            });

                            if (AppConfig.logEnabled){
                                if (pinChars!=null){
                                    pinPadUnlockCode.setPinValue(pinChars);
                                }
                            } else {
                                // Restored after the watcher is attached, so a restored code of 8
                                // or more characters enables the continue button.
                                keyinCode.setText(enteredCode);
                            }

                            if (!AppConfig.logEnabled){
                                continueButton.setVisibility(View.VISIBLE);
                                keyinCode.setVisibility(View.VISIBLE);
                                keyinCode.setEnabled(true);
                                pinPadUnlockCode.setVisibility(View.INVISIBLE);
                            } else {
                                continueButton.setVisibility(View.INVISIBLE);
                                keyinCode.setVisibility(View.INVISIBLE);
                                pinPadUnlockCode.setVisibility(View.VISIBLE);
                            }

                            // The back button is shown only with secureDisplay.
                            if (AppConfig.secureDisplay) {
                                backButton.setVisibility(View.VISIBLE);
                            } else {
                                backButton.setVisibility(View.INVISIBLE);
                            }

                            if (App.isUrlConfigMissing(this)) {
                                App.appConfigHolder.setSubject("");
                            }

                            // Everything below depends on verifyIntegrity; when it returns false,
                            // fingerprintEnabled is left unchanged.
                            if(verifyIntegrity()) {
                                if (App.profileFlag) {
                                    String profileName = App.appConfigHolder.getName();
                                    String outString;

                                    // Before signing, the message names the profile; after
                                    // signing, E_65 is used if the name is empty.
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

                                if (App.loggedIn) {
                                    if(keyinCode != null) {
                                        keyinCode.setText("");
                                    }

                                    // When logged in and connected, the result is 319 if activated
                                    // and 318 otherwise, and the return skips the clearing of
                                    // App.secretChars.
                                    if (App.connected) {
                                        if (App.isActivated(this)) {
                                            setResult(319);
                                        } else {
                                            setResult(318);
                                        }

                                        finish();

                                        return;
                                    } else {
                                        // When not connected, the login is dropped and forceCheck
                                        // is set after the error dialog.
                                        showMessageDialog(true, R.string.E_40, null, -1, false, -99);

                                        App.serverSigned = false;
                                        App.loggedIn = false;
                                        App.forceCheck = true;
                                    }
                                } else if (!App.serverSigned && !App.interAppFlag) {
                                    // With neither a server signature nor an inter-app flag, only
                                    // a pending fingerprint login needs resetting.
                                    if (App.fingerprintEnabled) {
                                        showMessageDialog(true, R.string.E_53, null, -1, false, -99);

                                        App.serverSigned = false;
                                        App.loggedIn = false;
                                        App.fingerprintEnabled = false;

                                        App.forceCheck = true;
                                    }
                                } else {
                                    if(keyinCode != null) {
                                        keyinCode.setText("");
                                    }

                                    // With no secret captured, awaitingLoginResult marks that the
                                    // E_57 dialog is waiting for the user.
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

                                    // pinChars is cleared only when the pin pad exists.
                                    if (pinPadUnlockCode != null) {
                                        pinPadUnlockCode.clearPin();
                                        pinChars = null;
                                    }

                                    App.serverSigned = false;
                                    App.loggedIn = false;
                                    App.forceCheck = true;
                                }

                                App.fingerprintEnabled = false;
                            }

                            break;

                        case 5:
                            nextstepButton = findViewById(R.id.btnUseFingerprint);
                            // The fingerprint button is enabled only when biometrics are
                            // available.
                            if (!BiometricAuthenticator.isAvailable(this)) {
                                nextstepButton.setEnabled(false);
                            } else {
                                nextstepButton.setEnabled(true);
                            }

                            // In mode "484" with signPending, a missing URL config triggers a
                            // config fetch from the cached frontier URL; otherwise the pending
                            // user is confirmed. Other modes show E_31 once when a server
                            // signature is present.
                            if (App.getRegistrationMode(this).equals("484")) {
                                if(App.isUrlConfigMissing(this)) {
                                    if(App.signPending) {
                                        // configFetched is cleared before the fetch, so it
                                        // reflects only this request.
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

                            // The fingerprint flag is kept only when the app is activated or
                            // biometrics are available and the sign-in method is
                            // PIN_AND_FINGERPRINT; in every other case it is set to "N".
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
                                    // Six or more characters enable the button and hide the
                                    // keyboard.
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

                            // The button starts disabled even if the field already holds text;
                            // only a later edit through the watcher enables it.
                            actionButton.setEnabled(false);

                            // Same handling as step 5: config fetch or pending user confirmation
                            // in mode "484", and E_31 in other modes.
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
                                    // Six or more characters enable the confirm button.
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
                            TextView tv5 = findViewById(R.id.txtFingerprintSignInMethod);
                            if (App.isActivated(this)) {
                                tv5.setText(R.string.SC_3_SET_FP_MP);
                            } else {
                                tv5.setText(R.string.SC_3_SET_FP);
                            }

                            setupFingerprintButton = findViewById(R.id.btnYesSetupFingerprint);
                            if (!BiometricAuthenticator.isAvailable(this)) {
                                setupFingerprintButton.setEnabled(false);
                            } else {
                                setupFingerprintButton.setEnabled(true);
                            }

                            return;

                        case 9:
                            prepareRegRequest = findViewById(R.id.prepareRegRequest);
                            // The public key request starts as soon as this step resumes, with no
                            // user action.
                            requestPublicKey();

                            return;

                        case 10:
                            textviewCode = findViewById(R.id.regcode);
                            activatingText = findViewById(R.id.activatingtext);
                            camButton = findViewById(R.id.btnScanQR);

                            // freshInstall selects the QR prefix and texts; the content
                            // description is built from the same string as the visible code.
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

                            showActivatingProgress = findViewById(R.id.activating);

                            // Arriving here with a server signature or a login shows E_31 once,
                            // and the flags are reset with forceCheck.
                            if (App.serverSigned || App.loggedIn) {
                                showMessageDialog(true, R.string.E_31, null, -1, false, -99);
                                App.serverSigned = false;
                                App.loggedIn = false;
                                App.forceCheck = true;
                            }

                            return;

                        case 24:
                            prepareRegRequest = findViewById(R.id.prepareRegRequest);

                            // When handleTransportResponse returns false, the activity ends with
                            // result 308 and serverSigned set.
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

                    if (!App.connected) {
                        if (App.isActivated(this)) {
                            String userChosenProfileName = "USER_CHOSEN_PROFILE_NAME";
                            String serverAssignedProfileName = "SERVER_ASSIGNED_PROFILE_NAME";

                            // When the key is absent, the user-chosen value is used; only
                            // SERVER_ASSIGNED_PROFILE_NAME shows the holder's name.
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

                    // Outside mode "484" the completion screen returns here, so the server check
                    // and the clearing of App.secretChars are both skipped.
                    if (!App.getRegistrationMode(this).equals("484")) {
                        return;
                    }

                    // App.secretChars must be non-null here, or the exception goes to the catch
                    // below and the clearing after this block is skipped.
                    verifyPinWithServer(new String(App.secretChars));
                }

                // Only steps 1 and 4 reach this line, through their break, along with the
                // completion screen in mode "484"; every other step returns first and leaves
                // App.secretChars set.
                App.secretChars = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
