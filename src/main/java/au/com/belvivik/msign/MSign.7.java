/*
 * Gates the app behind a fixed chain of integrity and environment checks, then routes the launch
 * and handles summary acceptance and network fetches. restartFingerprint first clears the block
 * flags and initialises the checkers. It then hashes two entries of the installed archive against
 * remembered values, probes build tags, file paths, installed packages and native checks, and
 * compares the App state fields with their expected values. Each failing step reports through
 * resetControls or showMessageDialog and returns, so later steps run only after earlier ones pass.
 * The static pin widgets, handler and task references are shared by every instance, and
 * onBackPressed tears them down. onClickAcceptOnSummary drives activeSession differently for each
 * transaction type.
 */
package au.com.belvivik.msign;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import au.com.belvivik.msign.i.DisplayConfig;
import au.com.belvivik.msign.i.FingerprintAuthHandler;
import au.com.belvivik.msign.network.EnvironmentChecker;
import au.com.belvivik.msign.network.NetworkUtils;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.network.SignatureVerifier;
import au.com.belvivik.msign.security.ApkIntegrityChecker;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.security.CertificateChecker;
import au.com.belvivik.msign.security.CryptoUtils;
import au.com.belvivik.msign.security.DeviceIdentifier;
import au.com.belvivik.msign.security.InstalledAppChecker;
import au.com.belvivik.msign.security.TextUtil;
import au.com.belvivik.msign.ui.FontCache;
import au.com.belvivik.msign.ui.PinPadCompoundView;
import au.com.belvivik.msign.ui.Resize;
import au.com.belvivik.msign.ui.UiSettings;

import app.crypto2.SdkResult;
import app.crypto2.SecureKeyStore;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class MSign extends AppCompatActivity implements FingerprintAuthHandler.AuthListener,
        MapHelper.MapReadyCallback {
    /**
     * Shared statically with pinPad, and both are used by clearPin without a null check, so both
     * must be assigned before clearPin runs.
     */
    static EditText pinInput2;
    static PinPadCompoundView pinPad;
    /**
     * Cleared at the start of every restartFingerprint run, so a verdict from an earlier run never
     * carries over.
     */
    private static boolean forceUpdateFlag;
    private static boolean appBlockedFlag;
    private static boolean accountBlocked;
    /**
     * Holds the fetch started by fetchMessages so that onBackPressed can cancel it.
     */
    private static RetryTransactionTask checkTask;
    private static FetchTask pendingTask;
    /**
     * Every task in this list is cancelled and the list is emptied on back press.
     */
    private static List<CacheTask> activeTasks;
    /**
     * Set to true just before the fetch task starts.
     */
    static boolean fetchInProgress;
    /**
     * On back press all of its pending callbacks and messages are removed, so nothing queued runs
     * after the user leaves.
     */
    static Handler handler;
    private boolean finishOnResume;
    MessageDialogFragment dialogFragment = null;
    ProgressDialog progressDialog = null;
    AlertDialog alertDialog = null;
    /**
     * Used by every accept branch in onClickAcceptOnSummary without a null check, so it must be
     * set before the summary can be accepted.
     */
    SecureKeyStore activeSession = null;
    AlertDialog messageDialog = null;
    TextView titleText = null;
    TextView messageText = null;
    EditText primaryInput = null;
    EditText secondaryInput = null;
    EditText extraInput = null;
    ImageView iconImage = null;
    TextView detailText = null;
    TextView statusText = null;
    LinearLayout contentLayout = null;
    /**
     * While this view is shown, the back button is swallowed.
     */
    OverlayView overlayView = null;

    private FingerprintAuthHandler authHelper = null;
    /**
     * Set when a non-QR fetch is attempted with no network.
     */
    boolean awaitingReset = false;

    // Runs the integrity and environment checks and stops with an error dialog on the first failure.
    public void restartFingerprint(boolean restarted) {
        // Reset before any check, because each failure path below returns early and would
        // otherwise leave stale values in place.
        accountBlocked = false;
        forceUpdateFlag = false;
        appBlockedFlag = false;

        // Initialisation happens before the archive hashing, and AppTimeDiff.initialize must
        // precede the beforePackageCheck, afterPackageCheck and afterPathCheck calls made further
        // down.
        ApkIntegrityChecker.init(getApplicationContext());

        SignatureVerifier.init(getApplicationContext());
        CertificateChecker.init(getApplicationContext());

        AppTimeDiff.initialize(getApplicationContext());
        DisplayConfig.load(getApplicationContext());

        UiSettings.init(getApplicationContext());

        InstalledAppChecker.scan(getApplicationContext());

        JarFile jf;
        ZipEntry ze;
        InputStream is;

        // Hash the first archive entry and compare it with the stored value
        try {
            // Opens the installed archive at sourceDir as a jar, so that a single entry can be
            // read and hashed.
            jf = new JarFile(getApplicationInfo().sourceDir);
            // When the entry is absent, the whole comparison is skipped and the step passes.
            if((ze = jf.getEntry(Resize.stageEntryName)) != null) {
                is = jf.getInputStream(ze);

                MessageDigest md = MessageDigest.getInstance(Resize.digestAlgorithm);

                // The entry is streamed through the digest in 1 KB chunks, so it is never held in
                // memory whole.
                byte[] buffer = new byte[1024];
                int read;

                while ((read = is.read(buffer)) != -1){
                    md.update(buffer, 0, read);
                }

                byte[] digest = md.digest();

                StringBuffer hexString = new StringBuffer();
                for (int i=0;i<digest.length;i++) {
                    // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                    // so each byte yields exactly two lower-case digits: byte 0x0A gives
                    // 10+256=266, which is "10a", which becomes "0a".
                    hexString.append(Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring(1));
                }

                String apkhash = hexString.toString();

                String s = App.getStoredStageHash(this, getString(R.string.stage_));

                // With nothing stored, the resource string is the expected hash. A match is
                // persisted, so later runs compare against the stored value.
                if (s == null) {
                    s = getString(R.string.stage_);
                    if (!apkhash.equals(s)) {
                        // File hash has changed.. something wrong
                        App.appReady = true;
                        // appReady is set before reporting so that the rest of the app treats
                        // startup as finished even though it stopped here.
                        resetControls(false, -99, stageErrorBytes(), -1, false, -99);
                        return;
                    } else {
                        App.storeStageHash(this, s);
                    }
                } else if (!apkhash.equals(s)) {
                    // File hash has changed.. something wrong
                    App.appReady = true;
                    resetControls(false, -99, stageErrorBytes(), -1, false, -99);
                    return;
                }
            }
        } catch (Throwable t) {
            // Any throwable, such as an unreadable archive or an unknown digest algorithm, is
            // reported as the same stage failure, so this step fails closed.
            App.appReady = true;
            resetControls(false, -99, stageErrorBytes(), -1, false, -99);
            return;
        }

        // Hash the second archive entry and compare it with the stored or the alternative value
        try {
            String filepath = getApplicationInfo().sourceDir;
            jf = new JarFile(filepath);
            if((ze = jf.getEntry(Resize.assetEntryName)) != null) {
                is = jf.getInputStream(ze);

                MessageDigest md = MessageDigest.getInstance(Resize.digestAlgorithm);

                byte[] buffer = new byte[1024];
                int read;

                while ((read = is.read(buffer)) != -1){
                    md.update(buffer, 0, read);
                }

                byte[] digest = md.digest();

                StringBuffer hexString = new StringBuffer();
                for (int i=0;i<digest.length;i++) {
                    hexString.append(Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring(1));
                }

                String filehash = hexString.toString();
                // Two values are accepted for this entry: the primary s and the alternative u.
                String s = getString(R.string.chuck_);
                String u = getString(R.string.chucku_);

                String t = App.getStoredAssetHash(this, s);
                // On first run, a match with s stores s and a match with u stores u. Anything else
                // fails. For example, a hash equal to u with nothing stored passes and records u.
                if (t == null) {
                    t = s;
                    if (filehash.equals(t)) {
                        App.storeAssetHash(this, t);
                    } else {
                        if (!filehash.equals(u)) {
                            App.appReady = true;
                            resetControls(false, -99, assetErrorBytes(), -1, false, -99);
                            return;
                        } else {
                            App.storeAssetHash(this, u);
                        }
                    }
                } else if (filehash.equals(t)) {
                    App.storeAssetHash(this, t);
                } else if (!filehash.equals(u)) {
                    // File hash has changed.. something wrong
                    App.appReady = true;
                    resetControls(false, -99, assetErrorBytes(), -1, false, -99);
                    return;
                } else {
                    App.storeAssetHash(this, u);
                }
            }
        } catch (Throwable t) {
            // As with the first entry, any throwable during this check counts as a failure.
            App.appReady = true;
            resetControls(false, -99, assetErrorBytes(), -1, false, -99);
            return;
        }

        // Check for root of device
        try {
            String tags = Build.TAGS;
            // Build.TAGS can be null, so a null value is guarded before contains is called.
            if(tags != null && tags.contains(Resize.buildTagMarker)) {
                resetControls(false, -99, CryptoUtils.decodeMessage(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                return;
            }

            // Each file probe has its own catch, so a probe that throws is ignored and counts as a
            // pass.
            try {
                // The logic here is inverted: this step fails when the required path is missing,
                // while the next step fails when the forbidden path exists.
                if (!(new File(Resize.requiredPath)).exists()) {
                    resetControls(false, -99, CryptoUtils.decodeMessage(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            } catch (Throwable t) { }
            try {
                if ((new File(Resize.forbiddenPath)).exists()) {
                    resetControls(false, -99, CryptoUtils.decodeMessage(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            } catch (Throwable t) { }

            // The AppTimeDiff calls bracket the package scan and the path scan, and evaluate runs
            // only after the last of them.
            AppTimeDiff.beforePackageCheck(this);
            // check mf packages
            String[] restricted = Resize.retrievePositionRts();
            for (int h = 0; h < restricted.length; h++) {
                // Entries are decoded in place before the set is built, so the set holds decoded
                // package names and each lookup is a hash check.
                restricted[h] = CryptoUtils.decodePackageName(restricted[h]);
            }
            Set packageNames = new HashSet<>(Arrays.asList(restricted));

            // The first installed application whose name is in the set marks the device
            // unsupported and stops the checks.
            for (ApplicationInfo packageInfo : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
                if (packageNames.contains(packageInfo.packageName)) {
                    App.deviceUnsupported = true;
                    App.appReady = true;
                    resetControls(false, -99, CryptoUtils.decodeMessage(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            }

            AppTimeDiff.afterPackageCheck(this);
            // The first element is suspectName itself, so the first probe checks suspectName
            // appended to suspectName.
            String[] pathsToCheck = {
                Resize.suspectName,
                Resize.secondSearchDir,
                Resize.thirdSearchDir,
                Resize.fourthSearchDir,
                Resize.fifthSearchDir,
                Resize.sixthSearchDir,
                Resize.seventhSearchDir,
                Resize.eighthSearchDir,
                Resize.ninthSearchDir
            };
            for (String path : pathsToCheck) {
                // Each probe appends suspectName to a directory entry and fails on the first one
                // that exists.
                if (new File(path + Resize.suspectName).exists()) {
                    resetControls(false, -99, CryptoUtils.decodeMessage(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            }

            AppTimeDiff.afterPathCheck(this);

            AppTimeDiff att = new AppTimeDiff();
            att.evaluate();

            try {
                // A result of 0 from action counts as a failure. An exception from the call is
                // ignored, and the next check runs.
                if (action(Resize.nativeCheckTarget) == 0) {
                    App.deviceUnsupported = true;
                    App.appReady = true;
                    resetControls(false, -99, CryptoUtils.decodeMessage(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            } catch (Exception e) {
                // Do nothing
            }
            try {
                if (action(Resize.fifthSearchDir + Resize.nativeCheckFile) == 0) {
                    App.deviceUnsupported = true;
                    App.appReady = true;
                    resetControls(false, -99, CryptoUtils.decodeMessage(getString(R.string.E_49)).getBytes("UTF-8"), -1, false, -99);
                    return;
                }
            } catch (Exception e) {
                // Do nothing
            }
        } catch (Throwable t) {
            // Do nuffin
        }

        // This is the second initialisation phase. UiSettings.init and InstalledAppChecker.scan
        // run here again after the environment checks.
        InstallerChecker.init(getApplicationContext());
        EnvironmentChecker.init(getApplicationContext());

        FontCache.init(getApplicationContext());
        UiSettings.init(getApplicationContext());
        InstalledAppChecker.scan(getApplicationContext());

        DeviceIdentifier deviceUtility = new DeviceIdentifier(getApplicationContext());
        deviceUtility.refresh();

        // The restart state is compared only when the method is called as a restart.
        if (restarted) {
            if (App.restartState != App.restartExpected) {
                App.deviceUnsupported = true;
                App.appReady = true;
                // An empty message is the fallback if UTF-8 encoding throws, so resetControls
                // always receives a non-null array.
                byte[] msg = new byte[0];
                try {
                    msg = CryptoUtils.decodeMessage(getString(R.string.E_49)).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                resetControls(false, -99, msg, -1, false, -99);
                return;
            }
        }

        // The state fields are compared in a fixed order and the first mismatch wins. Only the
        // version failure goes through showMessageDialog with a string; the others pass bytes to
        // resetControls.
        if (App.versionState != App.versionExpected) {
            App.appReady = true;
            showMessageDialog(false, -99, CryptoUtils.decodeMessage(getString(R.string.E_18)), -1, false, -99);
            return;
        }
        if (App.integrityState != App.integrityExpected) {
            App.appReady = true;
            resetControls(false, -99, integrityErrorBytes(), -1, false, -99);
            return;
        }
        if (App.environmentState != App.environmentExpected) {
            App.appReady = true;
            resetControls(false, -99, environmentErrorBytes(), -1, false, -99);
            return;
        }
        if (App.runtimeState != App.runtimeExpected) {
            App.appReady = true;
            resetControls(false, -99, runtimeErrorBytes(), -1, false, -99);
            return;
        }
        // The hook and tamper checks fail on equality with a flagged value, whereas the checks
        // around them fail on inequality with an expected value.
        if (App.hookState == App.hookFlagged) {
            App.appReady = true;
            resetControls(false, -99, runtimeErrorBytes(), -1, false, -99);
            return;
        }
        if (App.tamperState == App.tamperFlagged) {
            App.appReady = true;
            resetControls(false, -99, runtimeErrorBytes(), -1, false, -99);
            return;
        }
        if (App.stageState != App.stageExpected) {
            App.appReady = true;
            resetControls(false, -99, stageErrorBytes(), -1, false, -99);
            return;
        }
        if (App.assetState != App.assetExpected) {
            App.appReady = true;
            resetControls(false, -99, assetErrorBytes(), -1, false, -99);
            return;
        }
        if (App.configState != App.configExpected) {
            App.appReady = true;
            resetControls(false, -99, configErrorBytes(), -1, false, -99);
            return;
        }
        if (App.deviceState != App.deviceExpected) {
            App.appReady = true;
            resetControls(false, -99, deviceErrorBytes(), -1, false, -99);
            return;
        }

        // screenOn defaults to true when PowerManager is unavailable, so the alert and
        // notification steps still run.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean screenOn;
        if (powerManager != null) {
            screenOn = powerManager.isScreenOn();
        } else {
            screenOn = true;
        }
        App.launchHandled = false;
        // On API 33 and later, when the notification permission is not granted, it is requested
        // with code 1002 and no other launch route runs in this call.
        if (Build.VERSION.SDK_INT >= 33 && b.d.e.a_2.a(this, "android.permission.POST_NOTIFICATIONS") != 0) {
            App.notificationPermissionRequested = true;
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1002);
        } else if (App.launchMode == App.LaunchMode.INTER_APP_BLOB) {
            handleInterAppBlob();
        } else if (App.hasPendingTransaction && App.pendingTransactionReady) {
            processPendingTransaction();
        } else if ((App.showAlertPending || App.alertQueue.size() == 1 && !App.alertQueue.firstElement().first.booleanValue()
                || App.alertQueue.size() > 1) && screenOn) {
            showAlert(R.string.ALT_2);
            App.showAlertPending = false;
        }
        // Notifications are cancelled only while the screen is on, so they remain visible when the
        // screen is off.
        if (screenOn) {
            clearNotifications();
        }
    }

    // The default error handler that pipes whatever string you want to display to the dialog fragment
    @Override
    public void showMessage(String errorMsg) {
        // When a fragment exists, w1 is called on it before the new dialog is shown. onBackPressed
        // makes the same call.
        if(dialogFragment != null) {
            dialogFragment.w1();
        }
        showMessageDialog(false, -99, errorMsg, -1, false, -99);
    }

    public void clearNotifications() {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            mNotifyMgr.cancelAll();
        }
    }

    /**
     * Clears both the text field and the pad's own entry, so the two stay in step.
     */
    public void clearPin() {
        pinInput2.setText("");
        pinPad.clearPin();
    }

    /**
     * When online, builds the request, starts the retrying task and keeps it in checkTask. When
     * offline, records the failure and shows E_44.
     */
    public void fetchMessages(boolean doNowProfileTransaction) {
        // Always check network
        if(NetworkUtils.isConnected(this)) {
            ServerEndpoint endpoint = new ServerEndpoint();
            endpoint.setUrl("/fee/fetchmessage");

            HashMap<String, String> headers = new HashMap<>();
            // The assignment inside put stores the ticket in App.trxnDataCache and sends the same
            // value as the header.
            headers.put("ticket", App.trxnDataCache = App.getTicket(this));
            headers.put("QRTransaction", Boolean.toString(doNowProfileTransaction));

            endpoint.setHeaders(headers);

            URL url = null;
            try {
                url = new URL(ServerEndpoint.resolveBaseUrl(this) + "/fee/fetchmessage");
            } catch (MalformedURLException e) {
                showMessageDialog(true, R.string.E_4, null, -1, false, -99);
            }
            fetchInProgress = true;

            endpoint.setParsedUrl(url);
            // The reference is kept so that onBackPressed can cancel the running fetch.
            checkTask = (RetryTransactionTask) new RetryTransactionTask().execute(new ServerEndpoint[]{endpoint});

        } else {
            App.networkUnavailable = true;
            // When offline, a non-QR call only sets awaitingReset. A QR call resets the
            // transaction, but only in state 26.
            if (!doNowProfileTransaction) {
                awaitingReset = true;
            } else {
                if (App.currentState == 26) {
                    App.resetTransaction(this);
                }
            }
            showMessageDialog(true, R.string.E_44, null, -1, false, -99);
        }
    }

    @Override
    public void onBackPressed() {
        // If we have the overlay view then we need to prevent clicks on the BACK button
        if(overlayView != null && overlayView.isShown()) {
            return;
        }
        // Runs only when the overlay is not shown, so a swallowed back press skips all of the
        // cleanup below.
        super.onBackPressed();

        // These flags are set on every back press that reaches this point.
        App.hasActiveTrxn = true;
        App.profileFlag = false;

        // Prevent the handler callback from executing
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Cancel the fetch if it is running
        if(checkTask != null) {
            checkTask.cancel(true);
        }

        if(pendingTask != null) {
            pendingTask.cancel(true);
        }

        // Each cancel is wrapped so that one failing task does not stop the rest, and the list is
        // cleared so the same tasks are not cancelled again.
        if(activeTasks != null && activeTasks.size() > 0) {
            for(CacheTask task : activeTasks) {
                try {
                    task.cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            activeTasks.clear();
        }

        // States 21 and 22 keep the current transaction. Any other state resets it.
        if (App.currentState != 22 && App.currentState != 21) {
            App.resetTransaction(this);
        }

        if (dialogFragment != null) {
            dialogFragment.w1();
        }

        // Dismissal is wrapped, so an exception from it is only logged.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the stored transaction type. Each branch reports failure by setting
     * pendingRegistration and showing a dialog. maskChars is cleared after the switch on every
     * path that reaches it.
     */
    public void onClickAcceptOnSummary(View v) {
        App.summaryAccepted = true;
        switch(App.getTransactionType(this)) {
            case 82:
                // The transaction is reset and the result set and finish called before
                // authentication. On success, result.data is stored raw in registrationData and
                // encoded by TextUtil into frontierBaseCache.
                App.resetTransaction(this);
                setResult(22);
                finish();
                try {
                    SdkResult result = activeSession.authenticate("UNICORN-X", App.maskChars);
                    if (result.status == 0) {
                        App.frontierBaseCache = TextUtil.encode(App.registrationData = result.data);
                        setResult(22);
                        finish();
                        break;
                    }
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
                } catch (Throwable ex) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
                }
                break;

            case 182:
                // Accept with a shared key
                try {
                    App.resetTransaction(this);
                    // A shared-key accept needs both a successful open and a successful
                    // authenticateWithKey. Failing either falls through to E_16.
                    SdkResult sessionResult = activeSession.open(null);
                    if (sessionResult.status == 0) {
                        App.sdkConfigCache = sessionResult.data;
                        SdkResult result = activeSession.authenticateWithKey("UNICORN-X", App.maskChars, "Accepted", SecureKeyStore.KeyType.SHARED_KEY, null);
                        if (result.status == 0) {
                            App.frontierBaseCache = result.data;

                            activeSessionAccept("Accepted");
                            break;
                        }
                    }
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
                } catch(Throwable t) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
                }
                break;
            case 382:
                // Accept with an asymmetric key
                try {
                    // The ticket is read before resetTransaction, so the value passed to
                    // authenticateWithKey is the one from before the reset.
                    String ticket = App.getTicket(this);
                    App.resetTransaction(this);

                    SdkResult sessionResult = activeSession.open(null);
                    if (sessionResult.status == 0) {
                        App.sdkConfigCache = sessionResult.data;

                        SdkResult openAuthResult = activeSession.authenticateWithKey("UNICORN-X", App.maskChars, "Accepted", SecureKeyStore.KeyType.ASYMETRIC_KEY, ticket);
                        if (openAuthResult.status == 0) {
                            App.frontierBaseCache = openAuthResult.data;

                            activeSessionAccept("Accepted");
                            break;
                        }
                        // Status -1001 gets its own message, E_29. Every other non-zero status
                        // falls through to E_16.
                        if (openAuthResult.status == -1001) {
                            App.pendingRegistration = true;
                            String invalidOtp = getString(R.string.E_29);
                            showMessageDialog(false, -99, invalidOtp, -1, false, -99);
                            break;
                        }
                    }
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
                } catch(Throwable t) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
                }
                break;
            case 582:
                // The message of the step that failed is shown
                int errorRes = R.string.MS_E2;
                try {
                    // The error code stays -6006 unless every step succeeds, in which case it
                    // becomes 0 before the result is set to 27.
                    App.errorCode = -6006;
                    SdkResult openResult = activeSession.open(null);
                    String errorMsg;
                    if (openResult.status == 0) {
                        App.sdkConfigCache = openResult.data;
                        errorRes = R.string.MS_E3;

                        SdkResult authResult = activeSession.authenticate("UNICORN-X", App.maskChars);
                        if (authResult.status == 0) {
                            App.frontierBaseCache = authResult.data;
                            errorRes = R.string.MS_E4;

                            SdkResult verResult = activeSession.verify(App.frontierBaseCache, App.sdkConfigCache, null, null);
                            if (verResult.status == 0) {
                                App.frontierBaseCache = authResult.data;
                                errorRes = R.string.MS_E5;

                                // The verified data is exported with AppConfig.serverKey, and the
                                // exported blob is stored in bioAuthValue.
                                SdkResult blobResult = activeSession.exportBlob(verResult.data, AppConfig.serverKey, "SERVER_ENC");
                                if (blobResult.status == 0) {
                                    App.bioAuthValue = blobResult.data;
                                    App.transferCancelled = false;

                                    App.errorCode = 0;
                                    setResult(27);
                                    finish();
                                    break;
                                }
                                // Any failed step marks the transfer as cancelled and formats that
                                // step's message with transferSender.
                                App.pendingRegistration = true;
                                App.transferCancelled = true;
                                errorMsg = getString(R.string.MS_E5, App.transferSender);
                            } else {
                                App.pendingRegistration = true;
                                App.transferCancelled = true;
                                errorMsg = getString(R.string.MS_E4, App.transferSender);
                            }
                        } else {
                            App.pendingRegistration = true;
                            App.transferCancelled = true;
                            errorMsg = getString(R.string.MS_E3, App.transferSender);
                        }
                    } else {
                        App.pendingRegistration = true;
                        App.transferCancelled = true;
                        errorMsg = getString(R.string.MS_E2, App.transferSender);
                    }
                    showMessageDialog(false, -99, errorMsg, -1, false, -99);
                } catch (Throwable ex) {
                    App.pendingRegistration = true;
                    App.transferCancelled = true;
                    showMessageDialog(false, -99, getString(errorRes, App.transferSender), -1, false, -99);
                }
                break;
            default:
                // Unknown transaction types still mark pendingRegistration and show E_21.
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_21), -1, false, -99);
                break;
        }
        // Cleared after every branch that finishes without throwing, so the mask characters are
        // not reused by a later accept.
        App.maskChars = null;
    }
}
