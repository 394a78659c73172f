package au.com.belvivik.msign;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.belvivik.msign.security.RsaSignatureVerifier;
import au.com.belvivik.msign.ui.PinPadCompoundView;

import au.com.belvivik.msign.network.HttpRequest;
import au.com.belvivik.msign.network.NetworkUtils;
import au.com.belvivik.msign.network.SecureHttpClient;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.network.UserProfile;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.crypto.Cipher;

public class Registration extends AppCompatActivity {

    ProgressDialog progressDialog = null;

    SharedPreferences prefs = null;

    static PinPadCompoundView pinKeyboard;
    /**
     * Static, so the task references are shared across instances of the activity.
     */
    static private ConfigLoadTask verifyTask;
    boolean flag1 = false;

    private boolean fingerprintListening;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Kill the process when leaving the screen in any state other than the expected one
        if(App.tickH != App.shiftedFlag2) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
            // On API 30 and above, leaving the screen only sets fingerprintListening. Older
            // versions reset state at once.
            if(Build.VERSION.SDK_INT >= 30) {
                fingerprintListening = true;
            } else {
                resetState();
            }
    }

    private static PinTask activationTask;
    private static ConfigFetchTask confTask;
    private static ProfileTask confCodeTask;
    private static StatusCheckTask fetchTask;

    private Cipher decryptCipher = RsaSignatureVerifier.getDecryptCipher();


    public void clearPin() {
        confirmEditText.setText("");
        confirmPinPad.a();
    }

    public void fetchMessage() {
        regCodeText.setVisibility(View.VISIBLE);
        if(NetworkUtils.isNetworkConnected(Registration.this)) {
                            ServerEndpoint request = new ServerEndpoint();
                            request.setUrl("/fee/fetchmessage");
                            HashMap<String, String> headers = new HashMap<String, String>();
                // The ticket header comes from App.trxnDataCache. A retry resends this same map.
                headers.put("ticket", App.trxnDataCache);
                request.setHeaders(headers);

                            URL url =null;
                            try {
                    url = new URL(ServerEndpoint.resolveBaseUrl(Registration.this) + "/fee/fetchmessage");
                } catch (MalformedURLException e) {
                    showMessageDialog(true, R.string.E_4, null, -1, false, -99);
                }
                // Set before execute so that onPreExecute shows the progress dialog and the first
                // response may schedule a retry.
                fetchInProgress = true;
                request.setParsedUrl(url);
                                    confTask = (ConfigFetchTask) new ConfigFetchTask().execute(request);
        } else {
            // Offline, no request is sent. trxnInProgress is set before the error dialog is shown.
            App.trxnInProgress = true;
            showMessageDialog(true, R.string.E_3, null, -1, false, -99);
        }
    }

    private class ProfileTask extends AsyncTask<ServerEndpoint, Void, UserProfile> {

        @Override
        protected UserProfile doInBackground(ServerEndpoint... requests) {
            // Only the first request is used.
            ServerEndpoint request = requests[0];
            request.getUrl();
            HashMap<String, String> headers = request.getHeaders();
            URL authUrl = request.getParsedUrl();
                        HttpRequest httpRequest = new HttpRequest.Builder()
                    .setUrl(authUrl)
                    .setMethod("POST").build();
                        SecureHttpClient httpclient = new SecureHttpClient(httpRequest, Registration.this);
            UserProfile profile = null;
            profile = httpclient.executePost(headers, true);
            return profile;
        }

        @Override
        protected void onPostExecute(UserProfile profile) {
            try {
                // The dismiss is guarded and wrapped because the activity's window may be gone by
                // the time the result arrives.
                if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
            } catch (Exception e) {
                                e.printStackTrace();
                            }

            // Reset on every response, including null ones.
            App.registrationDone = false;

            // Verified is checked before remember. A null profile always lands in the last branch.
            if (profile != null && profile.getVerified()) {
                                App.sdkInitialized = true;
                showMessageDialog(false, -99, profile.getLanguage(), -1, false, -99);
            } else {
                if (profile != null && profile.getRemember()) {
                                    App.sdkInitialized = true;
                    showMessageDialog(true, profile.getTimeout(), null, -1, false, -99);
                } else if (profile != null) {
                                    App.primaryProfile = "";
                    App.mainCodeCache = "";
                    App.frontierCache = "";

                    App.setActivated(Registration.this, true);

                    App.sdkHandle.saveProfile(App.appConfigHolder.getProfileName(),
                            App.appConfigHolder.getServerAddress(), App.passChars, App.appConfigHolder.getAppId(),
                            App.appConfigHolder.getAccountId(), App.appConfigHolder.getDeviceId(),
                            App.appConfigHolder.getCertificate(), App.appConfigHolder.getCreatedDate(),
                            App.appConfigHolder.getStatus());

                    // commit writes synchronously, so the profile name is stored before the
                    // activity finishes.
                    prefs.edit().putString("current profile", App.appConfigHolder.getProfileName()).commit();
                    // Cleared only after saveProfile has read it.
                    App.passChars = null;

                                        // An attempt count of exactly 24 ends with result code 307
                                        // instead of RESULT_OK.
                                        if (App.attemptCount == 24) {
                                                setResult(307);
                        finish();
                    } else {

                        // In mode "484" the activity stays open and no result is set.
                        if (App.getRegistrationMode(Registration.this).equals("484")) {

                            return;
                        }
                        // -1 is Activity.RESULT_OK.
                        setResult(-1);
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
            // Cancels whichever task the static field holds at that moment.
            if (confCodeTask != null) {
                confCodeTask.cancel(true);
            }
        }

        @Override
        protected void onPreExecute() {
                        try {
                progressDialog = new ProgressDialog(Registration.this);
                progressDialog.setTitle(R.string.alert_dialog_title_info);
                if(App.getRegistrationMode(Registration.this).equals("484")) {
                    progressDialog.setMessage(getString(R.string.PC_8));
                } else {
                    progressDialog.setMessage(getString(R.string.PC_4));
                }
                progressDialog.setCancelable(false);
                // Showing a dialog on a finishing activity can throw, so it is skipped then. The
                // catch covers other failures while building or showing it.
                if (!isFinishing()) {
                                        progressDialog.show();
                                    }
            } catch (Exception e) {
                e.printStackTrace();
                            }
        }
    }

            private class ConfigFetchTask extends AsyncTask<ServerEndpoint, Void, UserProfile> {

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
                                    UserProfile profile = null;
                        profile = httpclient.executePost(headers, true);
                        return profile;
        }

        @Override
        protected void onPostExecute(UserProfile profile) {

                    // Only the first response of a fetch started by fetchMessage can take this
                    // path. The retry clears fetchInProgress, so the retried task skips this block
                    // and its answer is shown whatever the status. Here the user name must hold a
                    // decimal integer, because Integer.parseInt throws on anything else.
                    if (profile != null && profile.getRemember() && fetchInProgress) {
                                            String tmp = profile.getUserName();
                        int status = Integer.parseInt(tmp);
                switch (status) {
                            case 808:
                                // Message not ready yet: retry once after the configured delay
                                                        if (App.getFrontierRetry(Registration.this) > 0) {
                                                                // Clearing the flag before scheduling keeps the open
                                                                // progress dialog up, since the check below returns
                                                                // early. It also stops the retried task's
                                                                // onPreExecute from opening a second dialog and
                                                                // stops its result from scheduling another retry.
                                                                fetchInProgress = false;
                                        // A new Handler is made on each retry. It is created in
                                        // onPostExecute, on the main thread, so the retried
                                        // execute also runs there.
                                        handler = new Handler();
                                                                // The delay setting is in seconds, so a value of 3
                                                                // waits 3000 ms. The same request array is resent,
                                                                // so the URL and the header map, including the
                                                                // ticket, are unchanged.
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

                                            // Reached only when a retry was scheduled. The
                                            // progress dialog is left for the retried task to
                                            // dismiss.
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
            // After a retry the static field holds the newer task, so that is the one cancelled.
            if (confTask != null) {
                confTask.cancel(true);
            }
        }

        @Override
        protected void onPreExecute() {
            // A retried fetch starts with the flag false. It uses the dialog left open by the
            // first task instead of opening another.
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
                                    UserProfile profile = null;
                        profile = httpclient.executePost(headers, true);
            return profile;
        }

        @Override
        protected void onPostExecute(UserProfile profile) {
                        // The same one-retry rule as ConfigFetchTask applies, with status 712. The
                        // user name must parse as an integer here.
                        if (profile != null && profile.getRemember() && fetchInProgress) {
                                            String tmp = profile.getUserName();
                int status = Integer.parseInt(tmp);
                switch (status) {
                    case 712:
                        // Status not final yet: retry once after the configured delay
                                                    if (App.getFrontierRetry(Registration.this) > 0) {
                                                                    // Cleared before scheduling so the dialog stays
                                                                    // open, the retried task shows none of its own, and
                                                                    // the retried result cannot schedule a further
                                                                    // retry.
                                                                    fetchInProgress = false;
                            handler = new Handler();
                                                                    // The delay is the retry setting times 1000 ms. The
                                                                    // retry resends the same request array.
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
                    // Under remember, the user name carries the status. 739, 740, 741 and 742 each
                    // pick a message, and any other code shows E_39.
                    if(profile.getUserName().equals("739")) {
                        showMessageDialog(true, R.string.E_39, null, -1, false, -99);
                    } else if(profile.getUserName().equals("740")) {
                        String tmp = profile.getPassword();
                        String value = "";
                        if (tmp != null) {
                            try {
                                // The value follows the last ':' in the message
                                int bound = tmp.lastIndexOf(":");
                                // A colon at index 0, or no colon at all, leaves the value empty.
                                // For example, "Limit: 3" yields "3".
                                if(bound > 0) {
                                    value = tmp.substring(bound + 1).trim();
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Any value other than exactly "1", including an empty one, is shown
                        // inside the E_39_1 text.
                        if(!value.equals("1")) {
                            showMessageDialog(false, -99, getString(R.string.E_39_1, value), -1, false, -99);
                        } else {
                            showMessageDialog(true, R.string.E_39_1_1, null, -1, false, -99);
                        }
                    } else {
                                                if(profile.getUserName().equals("741")) {
                            // interAppFlag is set only while App.connected is true. The message
                            // shown does not depend on it.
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
                                            // All four caches are filled before checkUnicornKey
                                            // runs.
                                            App.profileCache = profile.getEmail();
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
            UserProfile profile = null;
            profile = httpclient.executePost(headers, true);
                        return profile;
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
                    // The hint is stored before resetAndFinish runs.
                    App.primaryProfile = profile.getHint();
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


    /**
     * These views are static, so they are shared by every instance of this activity.
     */
    static ProgressBar activatingProgress;

    static TextView detailText;

    static TextView regCodeText;

    static TextView messageText;

    static PinPadCompoundView confirmPinPad;


    static PinPadCompoundView confirmPinPad2;

    static EditText confirmEditText;

    static EditText firstPinField;

    static Button nextButton2;

    static Button actionButton;

    static boolean accountFlag = false;

    static boolean codeSubmitted;

    static boolean fetchInProgress = false;

    static Handler handler = null;

}
