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
package au.com.belvivik.msign;

import android.app.AlertDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.belvivik.msign.i.FingerprintAuthHandler;
import au.com.belvivik.msign.network.NetworkUtils;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.security.TextUtil;

import app.crypto.KeyRecord;
import app.crypto2.SdkResult;
import app.crypto2.SecureKeyStore;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class MSign extends AppCompatActivity implements FingerprintAuthHandler.AuthListener, MapReadyWaiter.MapReadyCallback {

    /**
     * These static flags are shared by every instance of the activity. hideDialogs resets all
     * three to false just before launching a verification task, and reads them, in a fixed
     * priority order, only when App.appReady is false.
     */
    private static boolean forceUpdateFlag = false;
    private static boolean accountBlocked = false;
    private static boolean appBlockedFlag = false;

    SignCallback dialogFragment = null;
    SecureKeyStore keyStoreManager = null;
    AlertDialog alert = null;
    AlertDialog alert2 = null;
    TextView titleField = null;
    TextView messageField = null;
    EditText signedKeyEditText = null;
    EditText verifyKeyEditText = null;
    EditText pcKeyEditText = null;
    boolean displayFlag = false;
    TextView versionView = null;
    OverlayView overlay = null;
    AlertDialog infoPopup = null;
    AlertDialog nullPopup = null;
    boolean refreshPin = false;
    boolean refreshComplete = false;

  /**
   * Static, so it holds the most recently started verification task across activity instances;
   * each verification request overwrites it.
   */
  private static VerifyTask refreshTask = null;

    private KeyRecord pendingCredentials;

    /**
     * Adds a single full-screen OverlayView built from the given message bytes to the top-level
     * RelativeLayout.
     */
    private void showOverlay(byte[] messageToShow) {
        // Once an overlay exists, later calls return at once, so repeated tamper reports never
        // stack overlays or replace the first message.
        if (overlay != null) {
            return;
        }

        // The overlay is sized to the whole display in pixels, taken from the default display's
        // metrics at the moment of the call.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) MSign.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(displayMetrics);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(displayMetrics.widthPixels,
                displayMetrics.heightPixels);

        overlay = new OverlayView(MSign.this, messageToShow);
        RelativeLayout rl = findViewById(R.id.rl_activity_top);
        overlay.setLayoutParams(rl.getLayoutParams());

        // The size passed here is the full-display width and height computed above.
        rl.addView(overlay, lp);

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
                loadSdkConfig(configContent, App.sdkHandle.getConfigKeys());
            } else {
                fetchConfigs("MOBILE", App.sdkHandle.getConfigKeys());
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
                showStoreUpdateDialog();
            } else if (forceUpdateFlag) {
                showUpdateDialog();

            } else if (appBlockedFlag) {
                showOptionalUpdateDialog();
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
            SdkResult pr = keyStoreManager.generatePinCode("UNICORN-X",App.maskChars);
            // On success, the returned data becomes App.externalSdkConfig, and its split halves
            // are cached in App.certPinOneCache.
            if (pr.code == 0) {
                App.externalSdkConfig = pr.data;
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

}
