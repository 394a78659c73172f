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
package au.com.belvivik.msign;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.belvivik.msign.biometric.BiometricAuthenticator;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.i.FingerprintAuthHandler;
import au.com.belvivik.msign.network.HttpRequest;
import au.com.belvivik.msign.network.SecureHttpClient;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.network.UserProfile;
import au.com.belvivik.msign.ui.PinPadCompoundView;

import app.crypto.KeyRecord;
import app.crypto2.SecureKeyStore;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MSign extends AppCompatActivity implements FingerprintAuthHandler.AuthListener, MapReadyWaiter.MapReadyCallback {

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

    /**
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
     * Set by VerifyTask when the version check fails and App.isVersionAvailable is true, just
     * before showStoreUpdateDialog.
     */
    private static boolean appBlockedFlag = false;
    static PinPadCompoundView pinPad;
    static EditText pinInput2;
    static Button primaryButton;
    static Button secondaryButton;
    protected static ProgressBar progressBar;
    /**
     * Seconds left on the countdown, shared by onTick, onFinish and the progress bar.
     */
    static int currentState;

    static TextView statusText2;
    /**
     * Points to the most recent RetryTransactionTask started by the delayed retry, so onCancelled
     * can cancel it.
     */
    private static RetryTransactionTask checkTask;

    /**
     * Replaced with a new Handler each time a delayed retry is scheduled.
     */
    static Handler handler;
    static SharedPreferences prefs;
    /**
     * In RetryTransactionTask this flag both shows the progress dialog and allows the single
     * delayed retry. It is cleared before the retry, so the second run neither retries again nor
     * opens a second dialog.
     */
    static boolean fingerprintEnabled = false;
    private static List<CacheTask> activeTasks;
    private static FetchTask pendingTask;
    /**
     * The most recent dialog built by showMessageDialog. The countdown reads its isError field and
     * dismisses it on expiry.
     */
    SignCallback dialogFragment = null;
    /**
     * Shared by every task. Each onPreExecute replaces it, and onPostExecute dismisses whichever
     * instance is current.
     */
    ProgressDialog progressDialog = null;
    TextView detailView = null;
    ImageView logoView = null;
    boolean dialogShown = false;
    TextView detailText = null;
    TextView messageView = null;
    TextView detailText2 = null;
    TextView profileBanner = null;
    LinearLayout buttonBar = null;
    AlertDialog mapDialog = null;
    private boolean isPaused;
    private KeyRecord pendingCredentials;
    private BiometricAuthenticator dataStore = null;
    private FingerprintAuthHandler authHelper = null;
    private Menu optionsMenu = null;
    AlertDialog confirmDialog = null;
    AlertDialog infoAlert = null;
    boolean awaitingReset = false;
    boolean awaitingLogin = false;
    private Map<String, Set<String>> accountsByService = new HashMap<String, Set<String>>();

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
            return (isMobileConfig) ? urlConnection.executeGet(false) : urlConnection.executeGet(true);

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
            // opens if App.isVersionAvailable is true, otherwise the PIN prompt.
            if (profile == null || profile.getVerified() || profile.getRemember()) {
                if (App.isVersionAvailable(MSign.this)) {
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
            HashMap<String, String> headers = endpoint.getHeaders();
            URL parsedUrl = endpoint.getParsedUrl();
            HttpRequest request = new HttpRequest.Builder()
                    .setUrl(parsedUrl)
                    .setMethod("POST").build();
            SecureHttpClient urlConnection = new SecureHttpClient(request, MSign.this);
            // QRTransaction is read into qrTransaction and removed from the header map before the
            // POST. Its value is later passed to startSignFlow.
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
}
