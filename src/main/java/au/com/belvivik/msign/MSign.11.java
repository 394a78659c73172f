/*
 * Drives the activity's resume step: onResume first compares two App values and kills the process
 * if they differ, then picks a screen from App.attemptCount and binds and fills that screen's
 * views. The screens share state through many static App fields, which earlier screens set and
 * later ones clear. Cases 15 and 16 hash a packaged entry and run environment probes. They then
 * walk a ladder of App check values and report the first mismatch through resetControls as a byte
 * payload. Cases 17 and 18 render transaction data as a PDF or as HTML. Only cases 15 and 16, with
 * the screen on, fall through to clearNotifications; every other path returns first.
 */
package au.com.belvivik.msign;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import au.com.belvivik.msign.biometric.BiometricAuthenticator;
import au.com.belvivik.msign.i.FingerprintAuthHandler;
import au.com.belvivik.msign.MapReadyCallback;
import au.com.belvivik.msign.security.AccessibilityHelper;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.security.TextUtil;
import au.com.belvivik.msign.ui.PinPadCompoundView;
import au.com.belvivik.msign.ui.Resize;

import app.crypto.AndroidCryptoProvider;
import app.crypto.KeyRecord;
import app.crypto.PinVault;
import prefs.store.SharedPrefsStore;
import app.crypto2.SecureKeyStore;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;

/**
 * An activity that also serves as the fingerprint listener and map callback. Many view references
 * are static, so they point at the views of whichever instance last ran the matching onResume
 * case.
 */
public class MSign extends androidx.appcompat.app.c_2 implements FingerprintAuthHandler.AuthListener,
        MapReadyCallback {

    /**
     * Bound in cases 19 and 25 to R.id.progressBar, with its maximum set to
     * AppConfig.timeoutSeconds and its progress set to currentState.
     */
    protected static ProgressBar progressBar;

    // UI Elements
    static SharedPreferences prefs;
    /**
     * Bound in case 16 to R.id.et_pin. Its watcher enables secondaryButton once at least six
     * characters are entered.
     */
    static EditText pinInput2;
    /**
     * Bound in case 16. Finishing a PIN on it calls onClickPin(null), and its fingerprint request
     * restarts fingerprint handling and calls finishLogin.
     */
    static PinPadCompoundView pinPad;
    /**
     * Bound in case 14 to R.id.btnSignIn.
     */
    static Button primaryButton;
    /**
     * Case 15 binds this to R.id.btnSignIn and case 16 binds it to R.id.btnPIN, so the view it
     * refers to depends on the last screen that resumed.
     */
    static Button secondaryButton;
    /**
     * Bound in case 18 to the supplementary input field. Its text decides whether the accept
     * button, and for most instructions the decline button, is enabled.
     */
    static EditText inputField;

    /**
     * Accept button of case 18. It is enabled only while inputField holds at least one character.
     */
    static Button actionButton;
    /**
     * Decline button of case 18. It follows the input length unless the instruction is 86 or 586,
     * in which case it stays enabled.
     */
    static Button actionButton2;
    /**
     * Timer label of cases 19 and 25. It shows currentState between the two otp_validity_timer
     * strings.
     */
    static TextView statusText2;
    static boolean isProcessing;
    /**
     * The single running countdown. Cases 19 and 25 cancel and null it before they may start a new
     * OtpCountdownTimer, so two countdowns never run at once from this code.
     */
    static CountDownTimer timer;

    // Remaining validity shown by the countdown
    static int currentState;
    static boolean fingerprintEnabled;

    /**
     * Wrapped in a FingerprintManager.CryptoObject in case 16's delayed runnable, so it needs to
     * hold the intended cipher before that runnable fires.
     */
    Cipher cipher;
    /**
     * On Android R and later, each onResume creates and registers a new receiver for
     * ACTION_CLOSE_SYSTEM_DIALOGS into this field.
     */
    BroadcastReceiver receiver;
    /**
     * Set to true on every resume.
     */
    private boolean finishOnResume;
    /**
     * Cleared on every resume. The receiver sets it to true when the system dialogs close with
     * reason "recentapps".
     */
    private boolean isPaused;
    /**
     * In case 14, receives the previous App.appConfigHolder when App.connected and
     * App.whispererFlag are both set, before the holder is replaced with a fresh KeyRecord.
     */
    private KeyRecord pendingCredentials;

    SignCallback dialogFragment = null;
    ProgressDialog progressDialog = null;
    /**
     * The session returned by App.getExternalSdkConfig for the unlocked profile's name in case 14.
     */
    SecureKeyStore activeSession = null;
    /**
     * Holds the inter-app transfer prompt built in cases 15 and 16.
     */
    AlertDialog errorDialog2 = null;

    TextView titleView = null;
    TextView detailView = null;
    EditText pinInput = null;
    EditText confirmInput = null;
    EditText passwordInput = null;
    ImageView logoView = null;

    boolean dialogShown = false;
    TextView detailText = null;
    TextView messageView = null;
    TextView detailText2 = null;
    TextView profileText = null;
    LinearLayout profileBanner = null;
    AlertDialog mapDialog = null;
    /**
     * Removed from R.id.rl_activity_top and nulled in cases 14, 15 and 16. The null check keeps a
     * second resume from removing it again.
     */
    OverlayView overlayView = null;
    /**
     * Created on first need in case 16 and reused on later resumes, so only one handler listens
     * for fingerprints.
     */
    private FingerprintAuthHandler authHelper = null;
    private Menu optionsMenu = null;

    /**
     * Chooses the branch in case 16: true may start fingerprint listening, false with the
     * fingerprint flag "Y" shows the fingerprint_changed message.
     */
    boolean confirmed = false;
    String statusText = "";
    /**
     * Read when case 16's delayed runnable runs, not when it is posted, so setting it within the
     * 500 ms delay stops listening from starting.
     */
    boolean cancelled = false;

    AlertDialog confirmDialog = null; // for yes no confirmation

    AlertDialog infoAlert = null;

    boolean awaitingReset = false;
    boolean awaitingLogin = false;
    boolean fingerprintChanged = false;

    Map<String, String> extras = null;

    /**
     * Emptied together with accountsByService at the start of case 14.
     */
    private Map<String, Set<String>> accountsByProfile = new HashMap<>();
    private Map<String, Set<String>> accountsByService = new HashMap<>();

    private final String deviceId;

    /**
     * Runs the process check, reads the screen state and registers the receiver. It then
     * dispatches on App.attemptCount. Each case finds its own views, so the activity's current
     * layout must match the case chosen, or findViewById returns null and the later calls fail.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // When App.tickH differs from App.shiftedFlag2 the process is killed before any screen
        // work. The return stops the method if killProcess returns.
        if (App.tickH != App.shiftedFlag2) {
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        // The editor is committed only in case 14, when no profile has been saved yet.
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Starts as true and stays true when PowerManager is unavailable. The value later gates
        // several dialogs and decides whether cases 15 and 16 return before clearNotifications.
        boolean isScreenOn = true;
        PowerManager pm = (PowerManager) MSign.this.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            isScreenOn = pm.isScreenOn();
        } else {
            isScreenOn = true;
        }
        // Either flag being set clears profileFlag and resets versionCheckFlag to 0.
        if (App.profileFlag || App.keyPadFlag) {
            App.profileFlag = false;
            App.versionCheckFlag = 0;
        }
        finishOnResume = true;
        isPaused = false;
        // Only on Android R and later. A new receiver is registered on every resume, so this
        // relies on earlier ones being unregistered elsewhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
           receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                        String reason = intent.getStringExtra("reason");
                        // Only the "recentapps" reason marks the activity as paused. Other
                        // reasons, or a missing reason extra, leave isPaused as false.
                        if (reason != null && reason.equals("recentapps")) {
                            isPaused = true;
                        }
                    }
                }
            };
            IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(receiver, mFilter);
        }

        // App.attemptCount picks the screen. Values 14 to 20 and 25 to 27 have cases; any other
        // value returns at default without touching the views.
        switch (App.attemptCount) {
            // Resets launch and account state, then chooses the active profile from the names the
            // vault reports. It decides which start-up dialog to show and ends with a return, so
            // clearNotifications is skipped.
            case 14: {
                App.launchIntent = null;
                App.launchAction = null;

                accountsByProfile.clear();
                accountsByService.clear();
                App.keyValueSeen = 0;

                if (overlayView != null) {
                    RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.rl_activity_top);
                    mainLayout.removeView(overlayView);
                    overlayView = null;
                }

                // Keeps the current holder only for a connected session with the flag set, and
                // clears the flag so this hand-over happens once.
                if (App.connected && App.whispererFlag) {
                    pendingCredentials = App.appConfigHolder;
                    App.whispererFlag = false;
                }

                // A fresh empty record means the holder is never null in this case, even when no
                // profile exists and neither branch below runs.
                App.appConfigHolder = new KeyRecord();

                profileText = (TextView) this.findViewById(R.id.tv_profile_text);
                profileBanner = (LinearLayout) this.findViewById(R.id.ll_profile_banner);

                if (profileBanner != null) {
                    profileBanner.setVisibility(View.INVISIBLE);
                }

                // Created only once and kept in App. Later resumes and case 15 reuse it until a
                // branch below replaces it with a vault built from a profile's subject.
                if (App.sdkHandle == null) {
                    App.sdkHandle = PinVault.getInstance(
                            new AndroidCryptoProvider(),
                            new SharedPrefsStore(getApplicationContext().
                                    getSharedPreferences("au.com.belvivik.android.multiprofilesdk", 0)), AppConfig.username);
                }

                // One name unlocks that profile directly. Several names show the banner and use
                // the saved choice. A null or empty array leaves the empty KeyRecord and the
                // banner stays invisible.
                String[] pNames = App.sdkHandle.getProfileNames();

                if (pNames != null && pNames.length == 1) {
                    // After unlocking, App.sdkHandle is replaced by a vault built from the same
                    // preferences file and the profile's subject, so later calls go through that
                    // profile's vault.
                    App.appConfigHolder = App.sdkHandle.unlockProfile(pNames[0], null);
                    activeSession = App.getExternalSdkConfig(this, App.appConfigHolder.getName());
                    App.sdkHandle = PinVault.fromConfig(new SharedPrefsStore(getApplicationContext().
                                    getSharedPreferences("au.com.belvivik.android.multiprofilesdk", 0)),
                            App.appConfigHolder.getSubject(), AppConfig.username);
                } else if (pNames != null && pNames.length > 1) {
                    if (profileBanner != null) {
                        profileBanner.setVisibility(View.VISIBLE);
                    }
                    // An empty string, the default for a missing key, means no profile has been
                    // chosen.
                    String lastProfile = prefs.getString("current profile", "");

                    if (lastProfile.length() == 0) {
                        // No profile chosen yet: default to the first one by name
                        Arrays.sort(pNames);
                        // Arrays.sort sorts in place in case-sensitive natural order. Given
                        // {"work", "Home"}, "Home" comes first, is unlocked and is saved, so the
                        // next resume takes the saved-profile branch.
                        App.appConfigHolder = App.sdkHandle.unlockProfile(pNames[0], null);
                        App.sdkHandle = PinVault.fromConfig(new SharedPrefsStore(getApplicationContext().
                                        getSharedPreferences("au.com.belvivik.android.multiprofilesdk", 0)),
                                App.appConfigHolder.getSubject(), AppConfig.username);
                        // commit writes synchronously, so the choice is stored before the session
                        // lookup below.
                        prefEditor.putString("current profile", App.appConfigHolder.getName()).commit();
                    } else {
                        // The saved name is passed as it is, without checking that it is still
                        // among pNames.
                        App.appConfigHolder = App.sdkHandle.unlockProfile(lastProfile, null);
                        App.sdkHandle = PinVault.fromConfig(new SharedPrefsStore(getApplicationContext().
                                        getSharedPreferences("au.com.belvivik.android.multiprofilesdk", 0)),
                                App.appConfigHolder.getSubject(), AppConfig.username);
                    }

                    activeSession = App.getExternalSdkConfig(this, App.appConfigHolder.getName());

                    // The banner text formats current_profile_banner with the unlocked profile's
                    // name.
                    if (profileText != null) profileText.setText(getString(R.string.current_profile_banner, App.appConfigHolder.getName()));

                    // Let the user choose a profile after a registration
                    if (App.registrationDone) {
                        // Offered only after a registration. The flag is cleared just below, so
                        // the chooser appears once per registration.
                        showProfileChooser(pNames);
                    }
                }

                App.registrationDone = false;

                detailText2 = (TextView) this.findViewById(R.id.tv_privacy_policy);
                // LinkMovementMethod makes links in the privacy text clickable.
                detailText2.setMovementMethod(LinkMovementMethod.getInstance());
                Button privacyBtn = (Button) findViewById(R.id.btn_privacy_policy);
                // ORs the underline flag into the existing paint flags so the other flags stay
                // set.
                privacyBtn.setPaintFlags(privacyBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                App.restartFlag = false;
                // The E_62 dialog needs all of these: the screen on, a dialog marked open, no
                // transaction received, and neither mobileSet nor timeoutFlag. It then marks the
                // user logged in and clears the dialog flag so it does not repeat.
                if (isScreenOn && App.dialogOpen && (!App.isTrxnReceived(this)) && !App.mobileSet && !App.timeoutFlag) {
                    showMessageDialog(true, R.string.E_62, null, -1, false, -99);
                    App.versionCheckFlag = 0;
                    App.profileFlag = false;
                    App.loggedIn = true;
                    App.dialogOpen = false;
                } else {
                    // With the screen off, dialogOpen stays set, so a later resume with the screen
                    // on can still reach the E_62 branch.
                    if (isScreenOn)
                        App.dialogOpen = false;
                    if (!App.timeoutFlag) {
                        // During a timeout, the open dialogs are kept.
                        hideDialogs();
                    }

                    // A server-signed or inter-app operation cut short while connected clears all
                    // of its pending state before E_40_1 is shown, so the message appears only
                    // once.
                    if ((App.serverSigned || App.interAppFlag) && App.connected) {
                        App.serverSigned = false;
                        App.connected = false;
                        App.pendingPayload = null;
                        App.interAppFlag = false;
                        App.pendingResponse = null;
                        showMessageDialog(true, R.string.E_40_1, null, -1, false, -99);
                    }
                }

                // These per-visit flags are reset only at the end of case 14, after the checks
                // above have read them.
                App.timeoutFlag = false;
                App.pinSet = false;

                primaryButton = (Button) findViewById(R.id.btnSignIn);
                App.keyPadFlag = false; //reset keypad flag
                App.offlineMode = false;

                return;
            }
            // Starts the screen again without profile UI. It verifies two packaged entries against
            // stored digests, runs the environment probes and the App check ladder, then handles
            // transfer and interruption dialogs.
            case 15: {
                if (overlayView != null) {
                    RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.rl_activity_top);
                    mainLayout.removeView(overlayView);
                    overlayView = null;
                }

                // The holder is set again only when exactly one profile exists; otherwise it stays
                // null for the rest of this visit.
                App.appConfigHolder = null;

                // Needs App.sdkHandle to exist already, since this case, unlike case 14, does not
                // create it.
                String[] pNames = App.sdkHandle.getProfileNames();
                if (pNames != null && pNames.length == 1) {
                    App.appConfigHolder = App.sdkHandle.unlockProfile(pNames[0], null);
                    App.sdkHandle = PinVault.fromConfig(new SharedPrefsStore(getApplicationContext().
                                    getSharedPreferences("au.com.belvivik.android.multiprofilesdk", 0)),
                            App.appConfigHolder.getSubject(), AppConfig.username);
                }

                App.pinSet = false;
                secondaryButton = (Button) findViewById(R.id.btnSignIn);

                // Hash an entry of the installed package and compare it with the stored digest
                try {
                    // Opens the installed package at sourceDir as a jar. A missing entry skips the
                    // check with no report, while any exception, including a failed open, reports
                    // through buildTamperReportOffset7.
                    JarFile appFile = new JarFile(MSign.this.getApplicationInfo().sourceDir);
                    ZipEntry appEntry = appFile.getEntry(Resize.firstDigestEntry);
                    if (appEntry != null) {
                        MessageDigest appDigest = MessageDigest.getInstance(Resize.digestAlgorithm);
                        InputStream appStream = appFile.getInputStream(appEntry);

                        byte appBuffer[] = new byte[1024];
                        int readCount;

                        // Reads in 1024-byte chunks until read returns -1, feeding only the bytes
                        // actually read to the digest.
                        while ((readCount = appStream.read(appBuffer)) != -1) {
                            appDigest.update(appBuffer, 0, readCount);
                        }
                        byte appDigestBytes[] = appDigest.digest();

                        // Hex form of the digest
                        StringBuffer aiStr = new StringBuffer();
                        for (int app_inc = 0; app_inc < appDigestBytes.length; app_inc++) {
                            // Each byte masked with 0xff plus 0x100 falls in 0x100 to 0x1ff, so
                            // its base-16 text has three digits, and substring(1) keeps two. For
                            // example 0x0a gives 266, then "10a", then "0a"; byte -1 gives 511,
                            // then "1ff", then "ff".
                            aiStr.append(Integer.toString((appDigestBytes[app_inc] & 0xff) + 0x100, 16).substring(1));
                        }
                        String appDigestProper = aiStr.toString();
                        // On the first run nothing is stored, so the hex digest is compared with
                        // the stage_ resource and stored only on a match. Later runs compare with
                        // the stored value, and any mismatch reports.
                        String chckRstr = App.readStageDigest(this, this.getString(R.string.stage_));
                        if (chckRstr == null) {
                            chckRstr = this.getString(R.string.stage_);
                            if (appDigestProper.equals(chckRstr)) {
                                App.storeStageDigest(this, chckRstr);
                            } else {
                                MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                            }
                        } else {
                            if (!appDigestProper.equals(chckRstr)) {
                                MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                            }
                        }
                    }
                } catch (Throwable _t) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                }

                // The second entry may match either of two resources. A match with the chucku_
                // value stores that value, so later runs compare against it. Every failure sets
                // App.appReady before reporting.
                try {
                    String appPackageName = MSign.this.getApplicationInfo().sourceDir;
                    JarFile appFile = new JarFile(appPackageName);
                    ZipEntry appEntry = appFile.getEntry(Resize.secondDigestEntry);
                    if (appEntry != null) {
                        MessageDigest appDigest = MessageDigest.getInstance(Resize.digestAlgorithm);
                        InputStream appStream = appFile.getInputStream(appEntry);

                        byte appBuffer[] = new byte[1024];
                        int readCount;

                        while ((readCount = appStream.read(appBuffer)) != -1) {
                            appDigest.update(appBuffer, 0, readCount);
                        }
                        byte appDigestBytes[] = appDigest.digest();

                        // Hex form of the digest
                        StringBuffer aiStr = new StringBuffer();
                        for (int app_inc = 0; app_inc < appDigestBytes.length; app_inc++) {
                            aiStr.append(Integer.toString((appDigestBytes[app_inc] & 0xff) + 0x100, 16).substring(1));
                        }
                        String appDigestProper = aiStr.toString();
                        String chckRstr2 = this.getString(R.string.chuck_);
                        String updateRstr = this.getString(R.string.chucku_);
                        // The chuck_ resource is passed as the argument; a null result means
                        // nothing is stored yet and falls back to that resource.
                        String chckRstr = App.readResourceDigest(this, chckRstr2);
                        if (chckRstr == null) {
                            chckRstr = this.getString(R.string.chuck_);
                            if (!appDigestProper.equals(chckRstr)) {
                                if (appDigestProper.equals(updateRstr)) {
                                    App.storeResourceDigest(this, updateRstr);
                                } else {
                                    App.appReady = true;
                                    MSign.this.resetControls(false, -99, MSign.buildTamperReport(), -1, false, -99);
                                }
                            } else {
                                App.storeResourceDigest(this, chckRstr);
                            }
                        } else {
                            if (!appDigestProper.equals(chckRstr)) {
                                if (appDigestProper.equals(updateRstr)) {
                                    App.storeResourceDigest(this, updateRstr);
                                } else {
                                    App.appReady = true;
                                    MSign.this.resetControls(false, -99, MSign.buildTamperReport(), -1, false, -99);
                                }
                            } else {
                                App.storeResourceDigest(this, chckRstr);
                            }
                        }
                    }
                } catch (Throwable _t) {
                    // Any exception counts as a failure here: appReady is set, a report is made
                    // and the stack trace is printed.
                    App.appReady = true;
                    MSign.this.resetControls(false, -99, MSign.buildTamperReport(), -1, false, -99);
                    _t.printStackTrace();
                }

                // Environment checks
                try {
                    // A build-tags match reports E_49. The message is decoded by TextUtil and
                    // passed on as UTF-8 bytes, as in every probe below.
                    String tName = Build.TAGS;
                    if (tName != null && tName.contains(Resize.buildTagMarker)) {
                        String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49));
                        byte eBytes[] = errMsg.getBytes("UTF-8");
                        MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                    }
                    // Each file probe has its own catch that ignores failures, so one failing
                    // probe does not stop the others.
                    try {
                        File requiredFile = new File(Resize.requiredFilePath);
                        boolean requiredExists = requiredFile.exists();
                        // This probe reports when the file is absent; the next one reports when
                        // its file is present.
                        if (!requiredExists) {
                            String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }
                    } catch (Throwable _t) {
                    }
                    try {
                        File flaggedFile = new File(Resize.flaggedFilePath);
                        boolean flaggedExists = flaggedFile.exists();
                        if (flaggedExists) {
                            String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }
                    } catch (Throwable _t3) {
                    }
                    // The AppTimeDiff marks surround the package scan and the file scan in this
                    // order, before evaluate() runs. Moving a scan changes what falls between the
                    // marks.
                    AppTimeDiff.markBeforePackageScan(MSign.this);
                    String RTS[] = Resize.retrievePositionRts();
                    for (int index = 0; index < RTS.length; index++) {
                        // Decodes the names in place and then puts them in a HashSet for
                        // constant-time lookup against each installed package name.
                        RTS[index] = TextUtil.decodeName(RTS[index]);
                    }

                    Set<String> RTS_s = new HashSet<>(Arrays.asList(RTS));
                    List<ApplicationInfo> appList = MSign.this.getPackageManager()
                            .getInstalledApplications(PackageManager.GET_META_DATA);

                    // There is no break here, so every installed package in the set triggers its
                    // own resetControls call.
                    for (ApplicationInfo appInfo : appList) {
                        if (!RTS_s.contains(appInfo.packageName))
                            continue;

                        String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49));
                        byte eBytes[] = errMsg.getBytes("UTF-8");
                        MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                    }
                    AppTimeDiff.markBeforeFileScan(MSign.this);
                    String probeDirs[] = {
                            Resize.probeName,
                            Resize.secondProbeDir,
                            Resize.thirdProbeDir,
                            Resize.fourthProbeDir,
                            Resize.fifthProbeDir,
                            Resize.sixthProbeDir,
                            Resize.seventhProbeDir,
                            Resize.eighthProbeDir,
                            Resize.ninthProbeDir,
                    };
                    for (String path : probeDirs) {
                        // Each directory gets Resize.probeName appended. The loop stops at the
                        // first path that exists, so this scan reports at most once.
                        path = path + Resize.probeName;
                        File file = new File(path);
                        if (file.exists()) {
                            String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                            break;
                        }
                    }
                    AppTimeDiff.markAfterFileScan(this);
                    new AppTimeDiff().evaluate();
                    try {
                        // A return of 0 from MSign.action counts as a hit. Exceptions from the
                        // call are ignored.
                        int return_c = MSign.action(Resize.nativeProbePath);
                        if (return_c == 0) {
                            String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }
                    } catch (Exception ee) {
                    }
                    try {
                        int return_c = MSign.action(Resize.fifthProbeDir + Resize.nativeProbeName);
                        if (return_c == 0) {
                            String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }

                    } catch (Exception f) {
                    }
                } catch (Throwable _t1) {
                }

                // Compares stored App check values with their expected values in a fixed order.
                // The first mismatch reports and returns, skipping the later checks and the rest
                // of the case. The debugger and hook checks fire on equality with their tripped
                // values rather than on inequality.
                if (App.rootCheck != App.rootCheckExpected) {
                    // Starts as an empty array so resetControls still gets a non-null payload if
                    // the UTF-8 encoding fails.
                    byte eBytes[] = new byte[0];

                    try {
                        eBytes = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49)).getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                    return;
                } else if (App.signatureCheck != App.signatureCheckExpected) {
                    String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_18));
                    // The signature mismatch is the only one shown as a dialog with the decoded
                    // E_18 text, rather than passed as bytes to resetControls.
                    MSign.this.showMessageDialog(false, -99, errMsg, -1, false, -99);
                    return;
                } else if (App.resumeTick != App.shiftedFlag2) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportIncremented(), -1, false, -99);
                    return;
                } else if (App.digestCheck != App.digestCheckExpected) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset3(), -1, false, -99);
                    return;
                } else if (App.classCheck != App.classCheckExpected) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportWithExtra(), -1, false, -99);
                    return;
                } else if (App.debuggerCheck == App.debuggerCheckTripped) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportWithExtra(), -1, false, -99);
                    return;
                } else if (App.hookCheck == App.hookCheckTripped) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportWithExtra(), -1, false, -99);
                    return;
                } else if (App.stageCheck != App.stageCheckExpected) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                    return;
                } else if (App.resourceCheck != App.resourceCheckExpected) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReport(), -1, false, -99);
                    return;
                } else if (App.libraryCheck != App.libraryCheckExpected) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportShifted(), -1, false, -99);
                    return;
                } else if (App.packageCheck != App.packageCheckExpected) {
                    MSign.this.resetControls(false, -99, MSign.createErrorMessageBytes(), -1, false, -99);
                    return;
                }

                App.keyPadFlag = false; //reset keypad flag
                // When biometrics are unavailable, fingerprintChanged is set and the
                // fingerprint_changed message is shown.
                if (!BiometricAuthenticator.isAvailable(this)) {
                    fingerprintChanged = true;
                    showMessageDialog(true, R.string.fingerprint_changed, null, -1, false, -99);
                }

                // Clears the timeout and interruption flags first, so in inter-app blob mode the
                // version, E_31 and E_30 dialogs below never show.
                if (App.transferMode == App.TransferMode.INTER_APP_BLOB) {
                    App.versionTimeout = false;
                    App.pendingSignRequest = false;
                    App.serverSigned = false;

                    if (App.transferBlob != null && App.transferBlob.length() > 0 && App.mobileSet) {
                        // Built on App.appContext and not on this activity. The sender is passed
                        // twice because the chosen message takes two format arguments.
                        AlertDialog.Builder builder = new AlertDialog.Builder(App.appContext);
                        builder.setTitle(R.string.alert_dialog_title_info);
                        String transitFlag = prefs.getString("fingerprint flag", "N");
                        // MS_C3 is used when the saved fingerprint flag is "Y"; otherwise MS_C1.
                        if (transitFlag.equals("Y"))
                            builder.setMessage(getString(R.string.MS_C3, new Object[]{App.transferSender, App.transferSender}));
                        else
                            builder.setMessage(getString(R.string.MS_C1, new Object[]{App.transferSender, App.transferSender}));
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                R.string.btn_title_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        checkSession();
                                        App.mobileSet = false;
                                    }

                                }
                        );

                        // Abandoning clears the transfer flags, sets App.errorCode to -5005,
                        // returns result code 27 to the caller and finishes the activity.
                        builder.setNegativeButton(R.string.btn_title_abandon, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                App.transferCancelled = false;
                                App.mobileSet = false;
                                App.errorCode = -5005;

                                MSign.this.setResult(27);
                                MSign.this.finish();
                            }
                        });

                        errorDialog2 = builder.create();
                        errorDialog2.show();
                    }
                    // Cleared whether or not the prompt was shown, so one setting of mobileSet
                    // gives at most one prompt.
                    App.mobileSet = false; // reset flag
                }

                Stack<Pair<Boolean, Map<String, String>>> versionStack;
                versionStack = App.modeStack;

                // Shows ALT_2 only with a non-empty mode stack, a version timeout and the screen
                // on, restarting fingerprint handling first. Clearing the flag stops a repeat.
                if (versionStack != null && versionStack.size() > 0 && App.versionTimeout && isScreenOn) {
                    MSign.this.restartFingerprint(false);
                    MSign.this.showResultDialog(R.string.ALT_2);
                    App.versionTimeout = false;
                }
                // Shows E_31 and records the interruption in signRequestInterrupted, so the
                // request is reported once.
                if (App.pendingSignRequest) {
                    MSign.this.showMessageDialog(true, R.string.E_31, null, -1, false, -99);
                    App.pendingSignRequest = false;
                    App.signRequestInterrupted = true;
                }
                // Same pattern for a server-side signature: show E_30 and set
                // serverSignInterrupted.
                if (App.serverSigned) {
                    MSign.this.showMessageDialog(true, R.string.E_30, null, -1, false, -99);
                    App.serverSigned = false;
                    App.serverSignInterrupted = true;
                }

                // With the screen off, the method returns before clearNotifications.
                if (!isScreenOn)
                    return;

                break;
            }
            // The PIN sign-in screen. It sets up text or pad PIN entry and may start biometric
            // login at once. It shows the notification banner, runs the first digest check and the
            // same probes and ladder, then may start fingerprint listening and handle transfer and
            // interruption dialogs.
            case 16: {
                App.launchIntent = null;
                App.launchAction = null;
                awaitingLogin = false;

                if (overlayView != null) {
                    RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.rl_activity_top);
                    mainLayout.removeView(overlayView);
                    overlayView = null;
                }

                App.pinSet = false;
                secondaryButton = (Button) findViewById(R.id.btnPIN);
                pinInput2 = (EditText) findViewById(R.id.et_pin);

                // Enable the PIN button and hide the keyboard once six digits are entered
                pinInput2.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        String triplePIN = pinInput2.getText().toString();
                        // Six or more characters enable the button and hide the keyboard. For
                        // example "12345" keeps the button disabled, and "123456" enables it and
                        // sets the window's soft input to always hidden.
                        if (triplePIN.length() >= 6) {
                            secondaryButton.setEnabled(true);
                            InputMethodManager imm = (InputMethodManager) MSign.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(MSign.secondaryButton.getWindowToken(), 0);
                                MSign.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            }
                        } else {
                            secondaryButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Do nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Do nothing
                    }
                });
                pinPad = (PinPadCompoundView) findViewById(R.id.pinPadEnterPin);
                pinPad.setOnPinPadCompleteEventListener(new PinPadCompoundView.PinCompleteListener() {
                    @Override
                    public void onPinComplete() {
                        MSign.this.onClickPin(null);
                    }
                });
                pinPad.setOnPinPadFingerprintEventListener(new PinPadCompoundView.FingerprintListener() {
                    @Override
                    public void onFingerprintRequested() {
                        MSign.this.restartFingerprint(false);
                        MSign.this.finishLogin();
                    }
                });

                // AppConfig.logEnabled picks the input: false shows the text field and button,
                // true shows the PIN pad.
                if (!AppConfig.logEnabled) {
                    secondaryButton.setVisibility(View.VISIBLE);
                    pinInput2.setVisibility(View.VISIBLE);
                    pinPad.setVisibility(View.INVISIBLE);
                } else {
                    secondaryButton.setVisibility(View.INVISIBLE);
                    pinInput2.setVisibility(View.INVISIBLE);
                    pinPad.setVisibility(View.VISIBLE);
                    // The pad shows a fingerprint key only for the "PIN_AND_FINGERPRINT" method
                    // with the flag "Y", and then only if biometrics are available.
                    if (App.getSignInMethod(this).equals("PIN_AND_FINGERPRINT") && prefs.getString("fingerprint flag", "N").equals("Y")) {
                        pinPad.setShowFingerPrint(BiometricAuthenticator.isAvailable(this));

                        // finishLogin starts at once when the default method is "BIOMETRIC" and
                        // the bio setting is not "PIN", or when the default is something else and
                        // the bio setting is "BIOMETRIC". In both cases a pending version timeout
                        // suppresses it.
                        if (App.getDefaultSignInMethod(this).equals("BIOMETRIC")) {
                            if (App.versionTimeout)
                                ;
                            else if (App.getBioAuth(this).equals("PIN"))
                                ;
                            else
                                finishLogin();
                        } else if (App.getBioAuth(this).equals("BIOMETRIC")) {
                            if (App.versionTimeout)
                                ;
                            else
                                finishLogin();
                        }

                    } else {
                        pinPad.setShowFingerPrint(false);
                    }
                }

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                // The banner appears when notifications are disabled, unless the registration mode
                // is "484" and push registration is done. For example, mode "484" while registered
                // keeps it hidden.
                if (notificationManager != null && !notificationManager.areNotificationsEnabled()
                        && (!App.getRegistrationMode(this).equals("484") || !App.isPushRegistered(this))) {
                    ((LinearLayout) this.findViewById(R.id.ll_notification_banner)).setVisibility(View.VISIBLE);
                }

                // Hash an entry of the installed package and compare it with the stored digest
                try {
                    JarFile appFile = new JarFile(MSign.this.getApplicationInfo().sourceDir);
                    ZipEntry appEntry = appFile.getEntry(Resize.firstDigestEntry);
                    if (appEntry != null) {
                        MessageDigest appDigest = MessageDigest.getInstance(Resize.digestAlgorithm);
                        InputStream appStream = appFile.getInputStream(appEntry);

                        byte appBuffer[] = new byte[1024];
                        int readCount;

                        while ((readCount = appStream.read(appBuffer)) != -1) {
                            appDigest.update(appBuffer, 0, readCount);
                        }
                        byte appDigestBytes[] = appDigest.digest();

                        // Hex form of the digest
                        StringBuffer aiStr = new StringBuffer();
                        for (int app_inc = 0; app_inc < appDigestBytes.length; app_inc++) {
                            aiStr.append(Integer.toString((appDigestBytes[app_inc] & 0xff) + 0x100, 16).substring(1));
                        }
                        String appDigestProper = aiStr.toString();
                        String chckRstr = App.readStageDigest(this, this.getString(R.string.stage_));
                        if (chckRstr == null) {
                            chckRstr = this.getString(R.string.stage_);
                            if (appDigestProper.equals(chckRstr)) {
                                App.storeStageDigest(this, chckRstr);
                            } else {
                                MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                            }
                        } else {
                            if (!appDigestProper.equals(chckRstr)) {
                                MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                            }
                        }
                    }
                } catch (Throwable _t) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                }

                // Environment checks
                try {
                    String tName = Build.TAGS;
                    if (tName != null && tName.contains(Resize.buildTagMarker)) {
                        String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49));
                        byte eBytes[] = errMsg.getBytes("UTF-8");
                        MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                    }
                    try {
                        File requiredFile = new File(Resize.requiredFilePath);
                        boolean requiredExists = requiredFile.exists();
                        if (!requiredExists) {
                            String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }
                    } catch (Throwable _t) {
                    }
                    try {
                        File flaggedFile = new File(Resize.flaggedFilePath);
                        boolean flaggedExists = flaggedFile.exists();
                        if (flaggedExists) {
                            String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }
                    } catch (Throwable _t3) {
                    }
                    AppTimeDiff.markBeforePackageScan(MSign.this);
                    String RTS[] = Resize.retrievePositionRts();
                    for (int index = 0; index < RTS.length; index++) {
                        RTS[index] = TextUtil.decodeName(RTS[index]);
                    }
                    Set<String> RTS_s = new HashSet<>(Arrays.asList(RTS));
                    List<ApplicationInfo> appList = MSign.this.getPackageManager()
                            .getInstalledApplications(PackageManager.GET_META_DATA);
                    for (ApplicationInfo appInfo : appList) {

                        if (!RTS_s.contains(appInfo.packageName))
                            continue;

                        String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49));
                        byte eBytes[] = errMsg.getBytes("UTF-8");
                        MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                    }
                    AppTimeDiff.markBeforeFileScan(MSign.this);
                    String probeDirs[] = {
                            Resize.probeName,
                            Resize.secondProbeDir,
                            Resize.thirdProbeDir,
                            Resize.fourthProbeDir,
                            Resize.fifthProbeDir,
                            Resize.sixthProbeDir,
                            Resize.seventhProbeDir,
                            Resize.eighthProbeDir,
                            Resize.ninthProbeDir,
                    };
                    for (String path : probeDirs) {
                        path = path + Resize.probeName;
                        File file = new File(path);
                        if (file.exists()) {
                            String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                            break;
                        }
                    }
                    AppTimeDiff.markAfterFileScan(this);
                    new AppTimeDiff().evaluate();
                    try {
                        int return_c = MSign.action(Resize.nativeProbePath);
                        if (return_c == 0) {
                            String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }
                    } catch (Exception ee) {
                    }
                    try {
                        int return_c = MSign.action(Resize.fifthProbeDir + Resize.nativeProbeName);
                        if (return_c == 0) {
                            String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49));
                            byte eBytes[] = errMsg.getBytes("UTF-8");
                            MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                        }

                    } catch (Exception f) {
                    }
                } catch (Throwable _t2) {
                }

                // The same check ladder as case 15; the first mismatch reports and returns.
                if (App.rootCheck != App.rootCheckExpected) {
                    byte eBytes[] = new byte[0];

                    try {
                        eBytes = TextUtil.decodeMessage(MSign.this.getString(R.string.E_49)).getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    MSign.this.resetControls(false, -99, eBytes, -1, false, -99);
                    return;
                } else if (App.signatureCheck != App.signatureCheckExpected) {
                    String errMsg = TextUtil.decodeMessage(MSign.this.getString(R.string.E_18));
                    MSign.this.showMessageDialog(false, -99, errMsg, -1, false, -99);
                    return;
                } else if (App.resumeTick != App.shiftedFlag2) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportIncremented(), -1, false, -99);
                    return;
                } else if (App.digestCheck != App.digestCheckExpected) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset3(), -1, false, -99);
                    return;
                } else if (App.classCheck != App.classCheckExpected) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportWithExtra(), -1, false, -99);
                    return;
                } else if (App.debuggerCheck == App.debuggerCheckTripped) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportWithExtra(), -1, false, -99);
                    return;
                } else if (App.hookCheck == App.hookCheckTripped) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportWithExtra(), -1, false, -99);
                    return;
                } else if (App.stageCheck != App.stageCheckExpected) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportOffset7(), -1, false, -99);
                    return;
                } else if (App.resourceCheck != App.resourceCheckExpected) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReport(), -1, false, -99);
                    return;
                } else if (App.libraryCheck != App.libraryCheckExpected) {
                    MSign.this.resetControls(false, -99, MSign.buildTamperReportShifted(), -1, false, -99);
                    return;
                } else if (App.packageCheck != App.packageCheckExpected) {
                    MSign.this.resetControls(false, -99, MSign.createErrorMessageBytes(), -1, false, -99);
                    return;
                }

                App.keyPadFlag = false; //reset keypad flag
                if (confirmed) {
                    String transitFlag = prefs.getString("fingerprint flag", "N");
                    // Listening starts only for "PIN_AND_FINGERPRINT" with the flag "Y" and the
                    // text-entry layout, that is with logEnabled false.
                    if (App.getSignInMethod(this).equals("PIN_AND_FINGERPRINT") && transitFlag.equals("Y") && !AppConfig.logEnabled) {

                        if (BiometricAuthenticator.isAvailable(this)) {
                            if (this.authHelper == null)
                                this.authHelper = new FingerprintAuthHandler<>(this);

                            if (!App.versionTimeout) {
                                // Waits 500 ms before listening starts, and skips this while a
                                // version timeout is pending.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (!MSign.this.cancelled) {
                                                FingerprintManager fingerprintManager = (FingerprintManager) MSign.this.getSystemService(Context.FINGERPRINT_SERVICE);
                                                if (fingerprintManager != null) {
                                                    // The CryptoObject wraps this activity's cipher
                                                    // field as it is when the runnable runs.
                                                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(MSign.this.cipher);
                                                    MSign.this.authHelper.startListening(
                                                            fingerprintManager,
                                                            cryptoObject);
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any failure to start listening is printed and
                                            // otherwise ignored, leaving PIN entry as the only way
                                            // in.
                                            e.printStackTrace();
                                        }
                                    }
                                }, 500L);
                            }
                        } else {
                            fingerprintChanged = true;
                            showMessageDialog(true, R.string.fingerprint_changed, null, -1, false, -99);
                        }
                    }
                } else {
                    // When not confirmed but the fingerprint flag is "Y" with text entry, the
                    // fingerprint_changed message is shown.
                    String transitFlag = prefs.getString("fingerprint flag", "N");
                    if (transitFlag.equals("Y") && !AppConfig.logEnabled) {
                        fingerprintChanged = true;
                        showMessageDialog(true, R.string.fingerprint_changed, null, -1, false, -99);
                    }
                }

                // The same transfer prompt as case 15, with the same flag clearing and the same
                // abandon result.
                if (App.transferMode == App.TransferMode.INTER_APP_BLOB) {
                    App.versionTimeout = false;
                    App.pendingSignRequest = false;
                    App.serverSigned = false;

                    if (App.transferBlob != null && App.transferBlob.length() > 0 && App.mobileSet) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(App.appContext);
                        builder.setTitle(R.string.alert_dialog_title_info);
                        String transitFlag = prefs.getString("fingerprint flag", "N");
                        if (transitFlag.equals("Y"))
                            builder.setMessage(getString(R.string.MS_C3, new Object[]{App.transferSender, App.transferSender}));
                        else
                            builder.setMessage(getString(R.string.MS_C1, new Object[]{App.transferSender, App.transferSender}));
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                R.string.btn_title_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        checkSession();
                                        App.mobileSet = false;
                                    }

                                }
                        );

                        builder.setNegativeButton(R.string.btn_title_abandon, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                App.transferCancelled = false;
                                App.mobileSet = false;
                                App.errorCode = -5005;

                                MSign.this.setResult(27);
                                MSign.this.finish();
                            }
                        });

                        errorDialog2 = builder.create();
                        errorDialog2.show();
                    }

                    App.mobileSet = false; // reset flag
                }

                // Unlike case 15, ALT_2 here needs only the timeout and the screen on; it does not
                // check the mode stack and does not restart fingerprint handling.
                if (App.versionTimeout && isScreenOn) {
                    MSign.this.showResultDialog(R.string.ALT_2);
                    App.versionTimeout = false;
                }
                if (App.pendingSignRequest) {
                    MSign.this.showMessageDialog(true, R.string.E_31, null, -1, false, -99);
                    App.pendingSignRequest = false;
                    App.signRequestInterrupted = true;
                }
                if (App.serverSigned) {
                    MSign.this.showMessageDialog(true, R.string.E_30, null, -1, false, -99);
                    App.serverSigned = false;
                    App.serverSignInterrupted = true;
                }

                if (!isScreenOn)
                    return;

                break;
            }
            // Displays the transaction data from App.getTrxnData and returns, never reaching
            // clearNotifications.
            case 17: {
                // Show the transaction as PDF or HTML
                App.signAccepted = false;
                logoView = (ImageView) findViewById(R.id.im_expired);

                String trxnDat1 = App.getTrxnData(this);

                boolean isBase64 = false;
                // Counted as base64 only if the platform decoder gives a non-empty result, the
                // second decoder does not throw, and the text has no spaces and at least 12
                // characters. For example "SGVsbG8=" decodes but has 8 characters, so it is
                // treated as plain text.
                try {
                    byte[] bytes_extDat = Base64.decode(trxnDat1, Base64.DEFAULT);
                    if (bytes_extDat != null && bytes_extDat.length != 0) {
                        isBase64 = true;
                    }

                    org.bouncycastle.util.encoders.Base64.decode(trxnDat1);
                    if (isBase64) {
                        isBase64 = !trxnDat1.contains(" ") && trxnDat1.length() >= 12 ? true : false;
                    }
                } catch (Throwable _t) {
                    isBase64 = false;
                }

                if (!isBase64) {
                    // Plain text is encoded with NO_PADDING using the default charset. Since
                    // isBase64 then becomes true, the raw-HTML branch below runs only if this
                    // encoding throws.
                    try {
                        String s = Base64.encodeToString(trxnDat1.getBytes(), Base64.NO_PADDING);
                        trxnDat1 = s;
                        isBase64 = true;
                    } catch (Throwable _t) {
                    }
                }

                WebView wv = (WebView) MSign.this.findViewById(R.id.webviewsummary);
                if (!isBase64) {
                    wv.setVisibility(View.VISIBLE);
                    wv.setBackgroundColor(this.getResources().getColor(R.color.webview_color));
                    wv.loadData(trxnDat1, "text/html; charset=utf-8", null);
                } else {
                    byte extDat[] = Base64.decode(trxnDat1, Base64.DEFAULT);

                    // Only base64 text with this prefix goes to the PDF view; any other base64 is
                    // loaded into the web view as HTML.
                    if (trxnDat1.startsWith("JVBERi")) { // Base64 of a PDF header

                        final WebView wv2 = wv;
                        final PDFView pdfview = (PDFView) MSign.this.findViewById(R.id.pdfView);
                        pdfview.setVisibility(View.VISIBLE);
                        // A final copy of the string for use inside the callbacks.
                        final String encodedDat = trxnDat1;

                        pdfview.B(extDat)
                                .f(0)
                                .g(true)
                                .h(true)
                                .m(new com.github.barteksc.pdfviewer.k.a_2(MSign.this))
                                .n(10)
                                .j(new com.github.barteksc.pdfviewer.i.b_2() {
                                    @Override
                                    public void a(Throwable t) {
                                        // PDF failed: fall back to the web view
                                        pdfview.setVisibility(View.INVISIBLE);
                                        // The fallback loads the same base64 text into the web
                                        // view with "base64" encoding, so the content still shows
                                        // as HTML.
                                        wv2.setVisibility(View.VISIBLE);
                                        wv2.setBackgroundColor(MSign.this.getResources().getColor(R.color.webview_color));
                                        wv2.loadData(encodedDat, "text/html; charset=utf-8", "base64");
                                    }
                                })
                                .l(new com.github.barteksc.pdfviewer.i.g() {
                                    @Override
                                    public void a(int page, float positionOffset, float positionOffsetPixels) {
                                        // Whenever this callback runs, it hides the web view and
                                        // shows the PDF view again.
                                        wv2.setVisibility(View.INVISIBLE);
                                        pdfview.setVisibility(View.VISIBLE);
                                    }
                                })
                                .k(new com.github.barteksc.pdfviewer.i.e_2() {
                                    @Override
                                    public void a(int page, Throwable t) {
                                    }
                                })
                                .i();
                    } else {
                        wv.setVisibility(View.VISIBLE);
                        wv.setBackgroundColor(this.getResources().getColor(R.color.webview_color));
                        // Non-PDF content is passed still encoded, with "base64" as the encoding.
                        wv.loadData(trxnDat1, "text/html; charset=utf-8", "base64");
                    }
                }
                return;
            }
            // The supplementary input screen. It shows the transaction content and ties the accept
            // and decline buttons to the input, with special handling for instructions 188, 86 and
            // 586.
            case 18: {
                App.signAccepted = false;
                logoView = (ImageView) findViewById(R.id.im_expired);
                inputField = (EditText) findViewById(R.id.et_suppleInput);
                TextView tv1 = (TextView) findViewById(R.id.textView1);
                actionButton = (Button) findViewById(R.id.btnAccept);
                actionButton2 = (Button) findViewById(R.id.btnDeclined);

                // limit the character length of the input
                if (App.getInstruction(this) == 188) {
                    tv1.setText(getResources().getString(R.string.SC_16));
                    // For instruction 188 both buttons start enabled and input is capped at 256
                    // characters. setFilters replaces any filters already on the field.
                    actionButton.setEnabled(true);
                    actionButton2.setEnabled(true);
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(256);
                    inputField.setFilters(filterArray);
                }
                inputField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // The accept button tracks emptiness on each change, so after any edit
                        // that leaves the field empty it is disabled, even under instruction 188.
                        if (inputField.getText().toString().length() >= 1) {
                            actionButton.setEnabled(true);
                        } else {
                            actionButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Do nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Do nothing
                    }
                });

                int instructionType = App.getInstruction(MSign.this);
                // For instructions 86 and 586 the decline button stays enabled with empty input.
                // Every other instruction disables it while the field is empty.
                if (instructionType != 86 && instructionType != 586) {
                    inputField.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            if (inputField.getText().toString().length() >= 1) {
                                actionButton2.setEnabled(true);
                            } else {
                                actionButton2.setEnabled(false);
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // Do nothing
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Do nothing
                        }
                    });
                } else {
                    actionButton2.setEnabled(true);
                }

                // Show the transaction as PDF or HTML
                String trxnDat1 = App.getTrxnData(this);

                // The same base64 test and PDF or HTML rendering as case 17, into
                // R.id.webviewsupplinput.
                boolean isBase64 = false;
                try {
                    byte[] bytes_extDat = Base64.decode(trxnDat1, Base64.DEFAULT);
                    if (bytes_extDat != null && bytes_extDat.length != 0) {
                        isBase64 = true;
                    }

                    org.bouncycastle.util.encoders.Base64.decode(trxnDat1);
                    if (isBase64) {
                        isBase64 = !trxnDat1.contains(" ") && trxnDat1.length() >= 12 ? true : false;
                    }
                } catch (Throwable _t) {
                    isBase64 = false;
                }

                if (!isBase64) {
                    try {
                        String s = Base64.encodeToString(trxnDat1.getBytes(), Base64.NO_PADDING);
                        trxnDat1 = s;
                        isBase64 = true;
                    } catch (Throwable _t) {
                    }
                }
                WebView wv = (WebView) MSign.this.findViewById(R.id.webviewsupplinput);
                if (!isBase64) {
                    wv.setVisibility(View.VISIBLE);
                    wv.setBackgroundColor(this.getResources().getColor(R.color.webview_color));
                    wv.loadData(trxnDat1, "text/html; charset=utf-8", null);
                } else {
                    byte extDat[] = Base64.decode(trxnDat1, Base64.DEFAULT);
                    if (trxnDat1.startsWith("JVBERi")) { // Base64 of a PDF header

                        final WebView wv2 = wv;
                        final PDFView pdfview = (PDFView) MSign.this.findViewById(R.id.pdfView);
                        pdfview.setVisibility(View.VISIBLE);
                        final String encodedDat = trxnDat1;

                        pdfview.B(extDat)
                                .f(0)
                                .g(true)
                                .h(true)
                                .m(new com.github.barteksc.pdfviewer.k.a_2(MSign.this))
                                .n(10)
                                .j(new com.github.barteksc.pdfviewer.i.b_2() {
                                    @Override
                                    public void a(Throwable t) {
                                        // PDF failed: fall back to the web view
                                        pdfview.setVisibility(View.INVISIBLE);
                                        wv2.setVisibility(View.VISIBLE);
                                        wv2.setBackgroundColor(MSign.this.getResources().getColor(R.color.webview_color));
                                        wv2.loadData(encodedDat, "text/html; charset=utf-8", "base64");
                                    }
                                })
                                .l(new com.github.barteksc.pdfviewer.i.g() {
                                    @Override
                                    public void a(int page, float positionOffset, float positionOffsetPixels) {
                                        wv2.setVisibility(View.INVISIBLE);
                                        pdfview.setVisibility(View.VISIBLE);
                                    }
                                })
                                .k(new com.github.barteksc.pdfviewer.i.e_2() {
                                    @Override
                                    public void a(int page, Throwable t) {
                                    }
                                })
                                .i();
                    } else {
                        wv.setVisibility(View.VISIBLE);
                        wv.setBackgroundColor(this.getResources().getColor(R.color.webview_color));
                        wv.loadData(trxnDat1, "text/html; charset=utf-8", "base64");
                    }
                }
                return;
            }
            // The signature result screen. It clears transaction state, may start a countdown, and
            // shows App.signatureText.
            case 19: {
                App.clearTransactionState(this);
                titleView = (TextView) findViewById(R.id.tv_signature);

                // Stops any earlier countdown before a new one may start.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                String methods = App.getSignatureSpec(this);
                if (methods != null && methods.length() > 0) {
                    StringTokenizer toker = new StringTokenizer(methods, "|");

                    boolean timeBasedEnabled = false;
                    // Splits the spec on "|" and matches "TIME_BASED" case-insensitively. For
                    // example "CHALLENGE|time_based" enables the timer.
                    while (toker.hasMoreTokens() == true) {
                        String spec = toker.nextToken();

                        if (spec.equalsIgnoreCase("TIME_BASED")) {
                            timeBasedEnabled = true;
                            break;
                        }
                    }

                    if (timeBasedEnabled) {
                        statusText2 = (TextView) findViewById(R.id.tv_timer);
                        // The label starts from the current value of currentState, not from the
                        // configured timeout.
                        statusText2.setText(getResources().getString(R.string.otp_validity_timer_text1) + " " + new Integer(currentState).toString() + " " + getResources().getString(R.string.otp_validity_timer_text2));
                        progressBar = (ProgressBar) findViewById(R.id.progressBar);
                        progressBar.setMax(AppConfig.timeoutSeconds);
                        progressBar.setProgress(currentState);

                        statusText2.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);

                        // Total duration is timeoutSeconds times 1000 ms with a 1000 ms tick; for
                        // example 30 seconds gives 30000 ms and 30 ticks.
                        timer = new OtpCountdownTimer(AppConfig.timeoutSeconds * 1000, 1000L);
                        timer.start();
                    }
                }
                titleView.setText(App.signatureText);
                // The visible text and the spoken description differ: accessibility reads
                // App.signatureValue as passed through spellOutSensitive.
                titleView.setContentDescription(AccessibilityHelper.spellOutSensitive(App.signatureValue));
                return;
            }
            // The completion screen. It chooses accept or decline wording from App.signAccepted.
            case 20: {
                App.clearTransactionState(this);
                detailText = (TextView) findViewById(R.id.tv_sign_complete);
                messageView = (TextView) findViewById(R.id.tv_sign_complete_heading);

                if (App.signAccepted) {
                    detailText.setText(getResources().getString(R.string.SC_12_ACCEPT));
                    // The heading view may be absent from the layout; the body text is set before
                    // this check so it always shows.
                    if (messageView == null)
                        return;

                    messageView.setText(getResources().getString(R.string.SC_12_ACCEPT_HEADING));
                } else {
                    detailText.setText(getResources().getString(R.string.SC_12_DECLINE));
                    if (messageView == null)
                        return;

                    messageView.setText(getResources().getString(R.string.SC_12_DECLINE_HEADING));
                }
                return;
            }
            // The OTP screen. It follows the same steps as case 19 but uses App.getOtpSpec,
            // App.otpText and App.otpValue.
            case 25: {
                App.clearTransactionState(this);
                detailView = (TextView) findViewById(R.id.tv_otp);

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                String methods = App.getOtpSpec(this);

                if (methods != null && methods.length() > 0) {
                    StringTokenizer toker = new StringTokenizer(methods, "|");

                    boolean timeBasedEnabled = false;
                    while (toker.hasMoreTokens() == true) {
                        String spec = toker.nextToken();

                        if (spec.equalsIgnoreCase("TIME_BASED")) {
                            timeBasedEnabled = true;
                            break;
                        }
                    }

                    if (timeBasedEnabled) {
                        statusText2 = (TextView) findViewById(R.id.tv_timer);
                        statusText2.setText(getResources().getString(R.string.otp_validity_timer_text1) + " " + new Integer(currentState).toString() +
                                " " + getResources().getString(R.string.otp_validity_timer_text2));
                        progressBar = (ProgressBar) findViewById(R.id.progressBar);
                        progressBar.setMax(AppConfig.timeoutSeconds);
                        progressBar.setProgress(currentState);

                        statusText2.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);

                        timer = new OtpCountdownTimer(AppConfig.timeoutSeconds * 1000, 1000L);
                        timer.start();
                    }
                }
                detailView.setText(App.otpText);
                // Accessibility reads App.otpValue as passed through spellOutSensitive, not the
                // displayed text.
                detailView.setContentDescription(AccessibilityHelper.spellOutSensitive(App.otpValue));
                return;
            }
            // The main menu. It shows the buttons for the enabled modes, then may refresh
            // messages, report an interrupted operation or open a pending launch request.
            case 26: {
                String methods = App.getAppMode(this);
                if (methods != null && methods.length() > 0) {
                    // The case-insensitive set means "mcodeotp" matches "mCodeOTP" below. With a
                    // null or empty mode string the buttons keep their layout defaults.
                    Set<String> modeSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                    StringTokenizer toker = new StringTokenizer(methods, "|");

                    while (toker.hasMoreTokens() == true) {
                        modeSet.add(toker.nextToken());
                    }
                    Button b0 = (Button) findViewById(R.id.btnGenerateOTP);
                    Button b1 = (Button) findViewById(R.id.btnSignOffline);
                    Button b2 = (Button) findViewById(R.id.btnScanFigaroQRCode);

                    // Visible buttons move up into the free slots
                    RelativeLayout.LayoutParams lps[] = {
                            (RelativeLayout.LayoutParams) b0.getLayoutParams(),
                            (RelativeLayout.LayoutParams) b1.getLayoutParams(),
                            (RelativeLayout.LayoutParams) b2.getLayoutParams(),
                    };

                    // bseq counts the buttons shown so far, so each visible button takes the first
                    // free slot. For example, modes "mSignQR" alone put b2 in b0's slot, and
                    // "mCodeOTP|mSignQR" put b2 in b1's slot.
                    int bseq = 0;

                    if (modeSet.contains("mCodeOTP")) {
                        b0.setVisibility(Button.VISIBLE);
                        ++bseq;
                    } else
                        b0.setVisibility(Button.INVISIBLE);

                    if (modeSet.contains("mCodeCR")) {
                        // b1 moves only when b0 is hidden; otherwise it keeps its own slot, which
                        // is lps[1] anyway.
                        if (bseq == 0)
                            b1.setLayoutParams(lps[bseq]);

                        b1.setVisibility(Button.VISIBLE);
                        ++bseq;
                    } else
                        b1.setVisibility(Button.INVISIBLE);

                    if (modeSet.contains("mSignQR")) {
                        // lps was read before any change, so each slot refers to a button's
                        // original position.
                        b2.setLayoutParams(lps[bseq]);
                        b2.setVisibility(Button.VISIBLE);
                    } else
                        b2.setVisibility(Button.INVISIBLE);
                }

                if (App.refreshMessagesPending) {
                    // Cleared before fetchMessages so the refresh runs once. The return skips the
                    // sign-state handling on this visit.
                    App.refreshMessagesPending = false;
                    fetchMessages(true);
                    return;
                }

                // Both interrupted-sign branches show E_67 and clear their flags. Only the E_67
                // paths reach the line that sets serverSignInterrupted.
                if (App.pendingSignRequest) {
                    // No messages or tasks in the middle of a sign operation
                    MSign.this.showMessageDialog(true, R.string.E_67, null, -1, false, -99);
                    App.serverSigned = false;
                    App.pendingSignRequest = false;
                } else if (App.serverSigned) {
                    MSign.this.showMessageDialog(true, R.string.E_67, null, -1, false, -99);
                    App.serverSigned = false;
                } else {
                    if (!App.pinSet) {
                        // Without a set PIN, a pending launch pushes a (TRUE, null) entry onto the
                        // mode stack, opens the switch dialog and clears the launch fields so it
                        // is not handled twice. This path returns before serverSignInterrupted is
                        // set.
                        if (App.launchIntent != null && App.launchAction != null) {
                            SecureKeyStore tmpSession = App.getExternalSdkConfig(this, App.launchAction);

                            App.modeStack.add(new Pair(Boolean.TRUE, null));
                            showSwitchDialog(App.launchIntent, App.launchAction, tmpSession, false, true);

                            App.launchIntent = null;
                            App.launchAction = null;
                        }
                        return;
                    }
                    // No messages or tasks before the profile setup is complete
                    MSign.this.showMessageDialog(true, R.string.E_67, null, -1, false, -99);
                    App.clearTransactionState(this);

                    App.pinSet = false;
                    App.serverSigned = false;
                    App.pendingSignRequest = false;
                }
                App.serverSignInterrupted = true;
                return;
            }
            // Binds the three challenge fields for the challenge screen. The watchers attached to
            // them have empty bodies.
            case 27: {
                pinInput = (EditText) this.findViewById(R.id.et_challenge1);
                pinInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                });
                confirmInput = (EditText) this.findViewById(R.id.et_challenge2);
                confirmInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                });
                passwordInput = (EditText) this.findViewById(R.id.et_challenge3);
                passwordInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                });
                return;
            }
            // Unknown values return without any view work or clearNotifications.
            default:
                return;
        }
        // Reached only through the break in cases 15 and 16 after they pass all checks with the
        // screen on.
        clearNotifications();
    }

}
