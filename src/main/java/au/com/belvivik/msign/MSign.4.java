/*
 * Shows pending push transactions in a dialog and acts on the user's choice. The transactions are
 * held on App.modeStack as Pairs, where first is a Boolean that marks an already-decoded entry and
 * second is the raw parameter map. An entry that is not yet decoded is verified by
 * activeSession.parseSignedMap, and then by each external profile's SecureKeyStore if that fails.
 * The resulting Intent's extras are saved through the App setters before sign-in goes on, and the
 * map is pushed back as (true, map), so a later tap takes the short path that uses the stored
 * instruction. startFingerprintAuth needs fingerprintConfirmed and cipher to be set before it is
 * called.
 */
package au.com.belvivik.msign;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.belvivik.msign.i.FingerprintAuthHandler;
import au.com.belvivik.msign.biometric.BiometricAuthenticator;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.ui.PinPadCompoundView;

import app.crypto.PinVault;
import app.crypto2.SecureKeyStore;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

public class MSign extends AppCompatActivity implements FingerprintAuthHandler.Callback,
        MapReadyWaiter.MapReadyCallback {
    ProgressDialog progressDialog = null;
    AlertDialog alertDialog = null;
    /**
     * Every button handler in showResultDialog calls clearTransaction and parseSignedMap on this
     * without a null check, so it must be set before any of those buttons can be pressed.
     */
    SecureKeyStore activeSession = null;
    AlertDialog errorDialog = null;
    EditText pinInput = null;
    ImageView logoView = null;
    TextView detailText = null;
    TextView messageView = null;
    /**
     * Holds the last dialog built by showResultDialog, so the next call can dismiss it before
     * building a new one.
     */
    AlertDialog mapDialog = null;

    private final String deviceId;
    private BiometricAuthenticator biometricAuthenticator = null;
    private FingerprintAuthHandler fingerprintAuthHandler = null;
    /**
     * Gates startFingerprintAuth: while this is false, no authenticator is created and the reset
     * message is shown instead.
     */
    boolean fingerprintConfirmed = false;

    private static FetchTask activeFetchTask;
    private static List<CacheTask> pendingTasks;

    String enrollmentStatus = "";
    /**
     * Dismissed and set to null by the positive-button handlers before a transaction is processed,
     * so it is not left open over the next step.
     */
    AlertDialog confirmDialog = null;
    AlertDialog infoAlert = null;
    /**
     * Set to true by startFingerprintAuth when fingerprintConfirmed is false.
     */
    boolean fingerprintChanged = false;
    /**
     * Holds the parseLocationParams result for the transaction shown now. Null selects the
     * plain-message layout, and otherwise the "N" entry supplies the location text.
     */
    Map<String, String> extras = null;
    private Map<String, Set<String>> accountRegistry = new HashMap<>();
    private static boolean accountBlocked = false;
    private static boolean appBlockedFlag = false;
    /**
     * Read without a null check for the "fingerprint flag" key whenever a decoded transaction asks
     * for BIOMETRIC sign-in, so it must be set before that happens.
     */
    static SharedPreferences prefs = null;
    static PinPadCompoundView pinPad;
    static boolean fingerprintEnabled = false;

    // Shows the dialog for the pending push transaction(s); with more than one pending,
    // the user picks between the current and the new transaction.
    public void showResultDialog(int i) {
        // Does nothing while App.profileFlag is set or no transaction is pending. The back-key
        // listener below clears profileFlag, so a later call can get through.
        if (!App.profileFlag && App.modeStack != null) {
            if (App.modeStack.size() != 0) {
                // Only one transaction dialog is kept on screen: the previous one is dismissed
                // first. Any exception from the fragment transaction is ignored, so the new dialog
                // is still built.
                if (mapDialog != null) {
                    mapDialog.dismiss();
                    try {
                        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                        if (mapFragment != null) {
                            getSupportFragmentManager().beginTransaction().k(mapFragment).f();
                        }
                    } catch (Exception e) {
                    }
                }
                // The builder is given App.appContext, not this activity, while the layout
                // inflater below uses the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(App.appContext);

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
                                    // Here 188 is not in the list, so instruction 188 takes the
                                    // early-return branch instead of the storing steps below.
                                    if (instruction != 182 && instruction != 186 && instruction != 382 && instruction != 386) {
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
                    // This runs on every dismissal, including the dismiss of an older dialog at
                    // the top of this method.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                            if (mapFragment != null) {
                                getSupportFragmentManager().beginTransaction().k(mapFragment).f();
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

    /**
     * Must be set before startFingerprintAuth is called. While it is null, that method creates an
     * authenticator but never starts it.
     */
    Cipher cipher;

    public void startFingerprintAuth() {
        // An unconfirmed fingerprint set blocks authentication: fingerprintChanged is set and the
        // reset message is shown instead.
        if (!fingerprintConfirmed) {
            this.fingerprintChanged = true;
            showMessageDialog(true, R.string.fingerprint_changed_reset, null, -1, false, -99);
            return;
        }
        // A new authenticator replaces the previous one on every call that gets past the check.
        biometricAuthenticator = new BiometricAuthenticator(this);
        if (this.cipher != null) {
            // The cipher is passed as a single-element array, with null as the first argument.
            biometricAuthenticator.startAuthentication(null, new Cipher[]{this.cipher});
        }
    }

}
