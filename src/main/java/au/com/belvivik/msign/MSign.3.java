/*
 * Runs the signing screen's setup and transaction checks. fetchConfigs groups profile names by the
 * server address each profile reports and starts one CacheTask per group. startSignFlow and
 * checkSession find which SecureKeyStore, the active one or another profile's, accepts the pending
 * transaction or transfer token, and then either continue, offer a profile switch or show an error
 * dialog. Most shared state lives in static App fields (appConfigHolder, pendingRegistration,
 * errorCode, the stored transaction values), which these methods read and write. activeSession
 * must be set before either check runs.
 */
package au.com.belvivik.msign;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.belvivik.msign.biometric.BiometricAuthenticator;
import au.com.belvivik.msign.i.FingerprintAuthHandler;
import au.com.belvivik.msign.MapReadyWaiter;
import au.com.belvivik.msign.network.NetworkUtils;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.security.AppConfig;

import app.crypto.KeyRecord;
import app.crypto.PinVault;
import app.crypto2.ProcResult;
import app.crypto2.SecureKeyStore;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Takes callbacks for map readiness and fingerprint authentication through the two implemented
 * interfaces.
 */
public class MSign extends AppCompatActivity
        implements MapReadyWaiter.MapReadyCallback, FingerprintAuthHandler.AuthListener {

    /**
     * Static, so every instance shares it. startSignFlow reads its "fingerprint flag" entry, where
     * only "Y" counts as enabled and a missing entry defaults to "N".
     */
    static SharedPreferences prefs;
    AlertDialog alertDialog = null;
    /**
     * Store for the current profile. startSignFlow and checkSession dereference it first, so a
     * null here ends in their catch-all error dialogs.
     */
    SecureKeyStore activeSession = null;
    EditText pinInput = null;
    ImageView logoView = null;
    boolean dialogShown = false;
    TextView messageView = null;
    TextView profileBanner = null;
    LinearLayout buttonBar = null;
    AlertDialog mapDialog = null;
    /**
     * Credentials waiting for confirmation. Continue in showConfirmDialog promotes them to
     * App.appConfigHolder, and both buttons clear them.
     */
    private KeyRecord pendingCredentials;
    private FingerprintAuthHandler authHelper = null;
    /**
     * Static list to which fetchConfigs appends every CacheTask it starts, so it must exist before
     * a fetch is scheduled.
     */
    private static List<CacheTask> activeTasks;
    static boolean fingerprintEnabled;
    String statusText = "";
    boolean fingerprintChanged = false;
    /**
     * Maps the value a profile returns from getExtra() (used as a URL) to the names sharing it.
     * fetchConfigs only adds to this map, so groups from earlier calls are fetched again on later
     * calls.
     */
    private Map<String, Set<String>> accountsByProfile = new HashMap<String, Set<String>>();
    /**
     * Same grouping for the SDK fetch, keyed by each profile's getHint() value instead.
     */
    private Map<String, Set<String>> accountsByService = new HashMap<String, Set<String>>();

    static Button actionButton2;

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
        // A single endpoint object serves every task this call starts; its parsed URL is replaced
        // before each execute.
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
            Intent launchIntent = activeSession.buildLaunchIntent(App.trxnCaller, App.trxnData, App.trxnExtras);
            if (launchIntent == null) {
                // Tries every profile's store in turn. The first that produces an intent wins.
                String[] profiles = App.sdkHandle.getProfileNames();
                if (profiles != null && profiles.length > 0) {
                    for (String name : profiles) {
                        SecureKeyStore externalStore = App.getExternalSdkConfig(this, name);
                        externalStore.clearTransaction();
                        launchIntent = externalStore.buildLaunchIntent(App.trxnCaller, App.trxnData, App.trxnExtras);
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
        // Built on the application context held by App instead of this activity.
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(App.appContext);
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
                App.otpSpecCache2 = null;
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

}
