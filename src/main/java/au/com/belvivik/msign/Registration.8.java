package au.com.belvivik.msign;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.belvivik.msign.network.HttpRequest;
import au.com.belvivik.msign.network.SecureHttpClient;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.network.UserProfile;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.ui.KeyPadCompoundView;
import au.com.belvivik.msign.ui.PinPadCompoundView;

import app.crypto2.SecureKeyStore;
import app.crypto.PinVault;
import prefs.store.SharedPrefsStore;

import java.net.URL;
import java.util.HashMap;

/**
 * Registration screen that runs three background requests (config load, push registration and
 * public key request) and ends by calling finish() with a result code: RESULT_OK, 32, 318 or 319.
 */
public class Registration extends AppCompatActivity {

    AlertDialog errorDialog = null;
    ProgressDialog progressDialog = null;

    SharedPreferences prefs = null;
    SecureKeyStore appProfile = null;

    /**
     * The three task references are static, so they belong to the class rather than to one
     * activity instance.
     */
    private static ConfigLoadTask verifyTask = null;
    private static RequestPublicKeyTask checkTask = null;
    private static PushRegisterTask configTask = null;
    private boolean finishPending;

    static EditText activationCodeField;
    static EditText pinField;
    static Button submitButton;
    static Button cancelButton;
    static Button passwordResetButton;
    static Button helpButton;
    static TextView statusText;
    static KeyPadCompoundView keyPad;
    static PinPadCompoundView confirmPinPad;
    static boolean codeSubmitted;

    boolean busy = false;
    DialogView overlayView = null;


    private class ConfigLoadTask extends AsyncTask<ServerEndpoint, Void, UserProfile> {

        /**
         * Recomputed from the request headers each time doInBackground runs; onPostExecute reads
         * it to pick the branch.
         */
        private boolean mobile = true;

        @Override
        protected UserProfile doInBackground(ServerEndpoint... params) {

            UserProfile result;

            ServerEndpoint service = params[0];
            // The header is checked for null first, so a missing "configType" header counts as
            // non-mobile rather than throwing.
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

            // Mobile config requests call sendRequest(false) and all other requests call
            // sendRequest(true).
            if (mobile) {
                result = client.sendRequest(false);
            } else {
                result = client.sendRequest(true);
            }

            return result;
        }

        @Override
        protected void onPostExecute(UserProfile result) {

            // Dismiss failures are printed and ignored so the result is still processed.
            try {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }

            String configString = null;

            // A verified, remembered or null result leaves configString null. Outside attempts 5
            // and 6 those cases fall through to the bundled-asset fallback below.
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
                // Only a result that is neither verified nor remembered carries a config. It sits
                // in the address field for mobile and in the city field otherwise, URL-safe Base64
                // encoded.
                try {

                    if (mobile) {
                        configString = new String(Base64.decode(result.getAddress(), Base64.URL_SAFE));
                    } else {
                        configString = new String(Base64.decode(result.getCity(), Base64.URL_SAFE));
                    }

                } catch (IllegalArgumentException ignore) {
                    // Malformed Base64 is treated the same as no config and takes the fallback
                    // path.
                    configString = null;
                }
            }


            if (mobile) {

                // Null and empty strings both count as no config.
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

                boolean valid = applySdkConfig(configString, -1);

                if (!valid) {

                    if ((App.attemptCount == 5) || (App.attemptCount == 6)) {
                        //SHOW ALERT INFO
                        App.sdkReady = true;
                        showMessageDialog(true, R.string.E_52, null, -1, false, -99);
                        return;
                    }
                }

                // Finishes early only on attempts 5 and 6, and only if the server-signed and
                // connected flags are both set. The code is 319 when already activated and 318
                // otherwise.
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

                // Outside attempts 5 and 6, the config is stored as-is and the activity finishes
                // with RESULT_OK, with no profile loading.
                if ((App.attemptCount != 5) && (App.attemptCount != 6)) {

                    App.appConfigHolder.setConfig(configString);
                    setResult(RESULT_OK);
                    finish();
                    return;

                } else {

                    SecureKeyStore newProfile = null;
                    // Any failure to build the key store is ignored and leaves newProfile null.
                    // The holder then keeps its previous config.
                    try {
                        newProfile = SecureKeyStore.loadFromExternalConfig(prefs, configString);
                    } catch (Exception skse) {
                    }

                    if (null != newProfile) {
                        // sdkHandle is built from the new config before the holder is updated.
                        // Both happen only when the key store loaded.
                        App.sdkHandle = PinVault.fromConfig(new SharedPrefsStore(getSharedPreferences("au.com.belvivik.android.multiprofilesdk", 0)), configString, AppConfig.username);

                        App.appConfigHolder.setConfig(configString);
                    }

                    // Reads whatever config the holder holds now, so it is the previous one if
                    // loading failed above.
                    appProfile = App.getExternalSdkConfig(Registration.this, App.appConfigHolder.getConfig());

                    // When parseResponseIntent returns false, the registration is marked pending.
                    // The activity then either finishes with 318 or 319 (if connected) or shows
                    // E_40.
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

                    // Reached only when parseResponseIntent returned true.
                    AppConfig.serverUrl = readStoredValue();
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

        /**
         * The progress dialog is not cancelable and is shown only while the activity is not
         * finishing. Any exception while showing it is printed and swallowed.
         */
        @Override
        protected void onPreExecute() {
            try {
                // progressDialog is shared by all three tasks and always refers to the one created
                // most recently.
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

    private class PushRegisterTask extends AsyncTask<ServerEndpoint, Void, UserProfile> {

        @Override
        protected UserProfile doInBackground(ServerEndpoint... params) {

            ServerEndpoint service = params[0];

            service.getUrl();
            URL url = service.getParsedUrl();
            HashMap<String, String> headers = service.getHeaders();

            // Both timeouts are fractions of retryCount * 1000 in a 1:4 ratio, truncated by the
            // int cast. For example, with retryCount 10 the read timeout is 2000 and the connect
            // timeout is 8000.
            HttpRequest request = new HttpRequest.Builder()
                    .setUrl(url)
                    .setReadTimeout((int) (AppConfig.retryCount * 1000 * 0.2))
                    .setConnectTimeout((int) (AppConfig.retryCount * 1000 * 0.8))
                    .setMethod("POST")
                    .build();

            SecureHttpClient client = new SecureHttpClient(request, Registration.this);

            UserProfile protocolResult = client.executePost(headers, false);
            return protocolResult;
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

            // A null, verified or remembered result shows the C_6 dialog. There, the negative "go
            // store" button finishes with code 32 and the positive "later" button continues with
            // verifyEnvironment(true).
            if ((result == null) || (result.getVerified()) || (result.getRemember())) {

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

                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // Back key down events are consumed here. Together with
                        // setCanceledOnTouchOutside(false), this leaves the buttons as the ways
                        // out of the dialog.
                        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && !event.isCanceled();
                    }
                });

                errorDialog = builder.create();
                errorDialog.setCanceledOnTouchOutside(false);
                errorDialog.show();

            } else {

                try {
                    String newestVersion = result.getCountry();


                    // The zip code field is checked first. If compareVersions reports it as
                    // greater than the fixed version string, the dialog offers only an update
                    // button, which finishes with code 32.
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

                        // With neither version greater, no dialog is shown and the flow continues
                        // directly.
                        verifyEnvironment(true);
                    }
                } catch (IllegalArgumentException ignore) {
                    ;
                }
            }
        }

        @Override
        protected void onCancelled() {
            // verifyEnvironment runs after cancellation only when configTask is set. Its
            // exceptions are printed and swallowed.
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

            UserProfile protocolResult = client.sendRequest(true);

            return protocolResult;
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

            String data = null;
            int errType = -1;

            // A verified result shows the text from getLanguage() as the message.
            if ((result != null) && (result.getVerified())) {
                App.sdkInitialized = true;
                data = result.getLanguage();
                showMessageDialog(false, -99, data, -1, false, -99);
                return;
            } else if ((result != null) && (result.getRemember())) {
                App.sdkInitialized = true;
                errType = result.getTimeout();

                showMessageDialog(false, errType, null, -1, false, -99);
                return;
            } else if (result == null) {
                App.sdkInitialized = true;

                showMessageDialog(true, R.string.E_5, null, -1, false, -99);

                return;
            } else {
                // Any other result stores the OTP and transaction data from the email and token
                // fields, then continues with loadSoftKey().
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

    public static class ErrorDialogFragment extends androidx.fragment.app.c_2 {

        /**
         * Packs every argument into the fragment's Bundle. Note that isMenu is stored under "menu"
         * and menuText under "menuType".
         */
        public static ErrorDialogFragment newInstance(boolean errType,
                                                      int intErrMsg, String stringErrMsg, int msgType, boolean isMenu,
                                                      int menuText) {
            ErrorDialogFragment fragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean("errType", errType);
            args.putInt("intErrMsg", intErrMsg);
            args.putString("stringErrMsg", stringErrMsg);
            args.putInt("msgType", msgType);
            args.putBoolean("menu", isMenu);
            args.putInt("menuType", menuText);
            fragment.m1(args);
            return fragment;
        }
    }
}
