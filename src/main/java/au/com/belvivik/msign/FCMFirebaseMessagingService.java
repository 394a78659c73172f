/*
 * Receives Firebase Cloud Messaging pushes, checks each data map against a SecureKeyStore for the
 * current profile and then, if needed, each profile the SDK lists, and turns an accepted push into
 * stored transaction fields, an on-screen prompt or a notification. onMessageReceived passes the
 * map to handlePushData, which keeps it in the static pendingData, sets keyStore and chooses a
 * branch from App.attemptCount and the profile, keypad and started flags. Dialog branches post a
 * PushDialog task to the main looper, and its buttons later call startSignFlow. startSignFlow
 * reads the same pendingData and keyStore statics, so handlePushData must have run first.
 * onNewToken either saves the registration id or flags it for refresh.
 */
package au.com.belvivik.msign;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import app.crypto.PinVault;
import app.crypto2.SecureKeyStore;
import au.com.belvivik.msign.biometric.BiometricAuthenticator;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.ui.RuntimeChecker;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Store for the profile handlePushData chose; startSignFlow reuses it, so it stays null until
     * the first push has been handled.
     */
    public static SecureKeyStore keyStore;

    /**
     * Result of the most recent parseSignedMap call; null means no store accepted pendingData.
     * Every lookup in both methods overwrites it.
     */
    private static Intent pendingIntent;

    /**
     * Raw data map of the latest push, set before any check. The dialog listeners may replace it
     * with an older map queued in App.modeStack before calling startSignFlow.
     */
    static Map<String, String> pendingData;

    /**
     * Posts one fixed-text notification that opens Controller. The id is always 0, so each new
     * post replaces the previous notification instead of adding another.
     */
    private void showNotification() {

        int notificationId = 0;

        // From API 26 a notification is shown only on an existing channel; creating a channel that
        // already exists with the same values does nothing, so this runs on every call.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
            NotificationChannel channel;

            CharSequence name = getString(R.string.notification_msg_title);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // A String identifier for the notification channel.
            String channelId = "mSign";

            // Initialize the notification channel.
            channel = new NotificationChannel(channelId, name, importance);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

        }

        Intent notificationIntent = new Intent(FCMFirebaseMessagingService.this, Controller.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // With request code 0 and FLAG_UPDATE_CURRENT every post reuses a single PendingIntent.
        // FLAG_IMMUTABLE keeps the receiving app from altering the intent.
        int iflags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pIntent = PendingIntent.getActivity(FCMFirebaseMessagingService.this, 0, notificationIntent, iflags);

        String contentTitle = getString(R.string.notification_msg_title);
        String contentText = getString(R.string.notification_msg_body);


        NotificationCompat.Builder notificationBuilder = null;
                Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // This channel id must match the one created above, or the notification is not shown on
        // API 26 and later.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(FCMFirebaseMessagingService.this, "mSign");
        }
        else
        {
            // Below API 26 there are no channels, so the builder takes only the context.
            notificationBuilder = new NotificationCompat.Builder(FCMFirebaseMessagingService.this);
        }
        notificationBuilder.setSmallIcon(R.drawable.notific_salt_logo)
                .setContentTitle(contentTitle).setContentText(contentText)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.notific_bng_colour))
                .setSound(defaultSoundUri)
                .setContentIntent(pIntent);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

    }

    // Resolves the pending push against the current profile (or any other known profile) and starts it.
    final void startSignFlow(MSign currentActivity) {
        // Clearing the queue drops every push the dialog tasks queued; on success one resolved
        // entry for pendingData is added back further down.
        App.modeStack.clear();

         String profileName;

        // The config holder's name is used when it is non-null and not empty, otherwise
        // PinVault's. That name is stored with the transaction unless the loop below picks another
        // profile.
        if(App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().length() != 0)
            profileName = App.appConfigHolder.getName();
        else
             profileName = PinVault.getProfileName();

        keyStore.clearTransaction();


          // The current profile's store is tried first; null sends the search on to the other
          // profiles.
          pendingIntent = keyStore.parseSignedMap(pendingData);

        if(pendingIntent == null) {
            String[] list = App.sdkHandle.getProfileNames();

            if (list != null && (list.length > 0)) {
                // Profiles are tried in the order getProfileNames returns them, and the first
                // store that parses wins. If that is the current profile the loop breaks and the
                // flow continues here. Any other profile gets a switch dialog, and the method
                // returns without queuing the push or storing fields.
                for (String s : list) {
                    SecureKeyStore store = App.getExternalSdkConfig(App.appContext, s);

                    store.clearTransaction();

                    pendingIntent = store.parseSignedMap(pendingData);

                    if (pendingIntent != null) {
                        if (App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().equals(s)) {
                            profileName = s;
                            break;
                        }

                        currentActivity.showSwitchDialog(pendingIntent, s, store, false, false);
                        return;
                    }

                }
            }
        }

        // No store accepted the push. For attemptCount 15 or 16 with profileFlag and keyPadFlag
        // both false, controls are re-enabled and fingerprint auth restarts when the default
        // sign-in is BIOMETRIC and logging is on. For 17 to 20 or 25 to 27 without profileFlag,
        // tasks are cancelled and a registration is marked pending. Every case then clears state
        // and shows the error dialog.
        if(pendingIntent == null){
            boolean keyPadFailure = ((App.attemptCount == 16 || App.attemptCount == 15) && !App.profileFlag && !App.keyPadFlag);

            if(keyPadFailure) {
                currentActivity.setControlsEnabled(true);

                if((App.getDefaultSignInMethod(currentActivity).equals("BIOMETRIC")) && AppConfig.logEnabled) {
                    currentActivity.startFingerprintAuth();
                }
            }

            boolean showCopyLock = ((App.attemptCount == 17 || App.attemptCount == 18 || App.attemptCount == 19 || App.attemptCount == 25 || App.attemptCount == 26 || App.attemptCount == 27 || App.attemptCount == 20) && !App.profileFlag);

            if(showCopyLock) {
                currentActivity.cancelTasks();
                App.pendingRegistration = true;
            }

            App.clearTransactionState(currentActivity);
            currentActivity.showMessageDialog(true, R.string.E_43, null, -1,false, -99);

            return;
        }

        // true marks this entry as resolved; the Resume listeners check this flag on the oldest
        // entry and do not run the flow again for it.
        App.modeStack.add(new Pair<Boolean, Map<String, String>>(true, pendingData));

        int instruction = pendingIntent.getIntExtra("instruction", -1);
        String otp = pendingIntent.getStringExtra("otp");
        String data = pendingIntent.getStringExtra("data");
        String bioAuthMethod = pendingIntent.getStringExtra("userSignIn");
        String location = pendingIntent.getStringExtra("location");

        // A push that asks for BIOMETRIC sign-in is refused when the device cannot authenticate or
        // the preference "fingerprint flag" is not "Y". offlineMode is then set and nothing about
        // the transaction is stored.
        if ((bioAuthMethod != null) && !bioAuthMethod.isEmpty() && bioAuthMethod.equals("BIOMETRIC")) {
            if(!BiometricAuthenticator.isAvailable(App.appContext) || !MSign.prefs.getString("fingerprint flag", "N").equals("Y"))
            {
                App.offlineMode = true;
                currentActivity.showMessageDialog(true, R.string.bio_auth_unavailable, null, -1,false, -99);
                return;
            }
        }

        switch (instruction) {
            // Instruction 100 stores the transaction and fetches messages, then returns; it never
            // reaches the fingerprint check at the end.
            case 100:
                App.setBioAuth(App.appContext, bioAuthMethod);
                App.setTrxnReceived(App.appContext, true);
                App.setTrxnData(App.appContext,data);
                App.setInstruction(App.appContext,instruction);
                App.setTrxnOtp(App.appContext,otp);
                App.setTrxnProfile(App.appContext, profileName);
                currentActivity.fetchMessages(false);
                return;
            // These instructions store the same fields. Only attemptCount 15 or 16 with both flags
            // false breaks out to the fingerprint check. attemptCount 17 to 20 or 25 to 27 without
            // profileFlag finishes the activity with result 316. Every other case just returns.
            case 82:
            case 86:
            case 182:
            case 186:
            case 188:
            case 382:
            case 386:
                App.setBioAuth(App.appContext, bioAuthMethod);
                App.setTrxnReceived(App.appContext, true);
                App.setTrxnData(App.appContext,data);
                App.setInstruction(App.appContext,instruction);
                App.setTrxnOtp(App.appContext,otp);
                App.setTrxnProfile(App.appContext, profileName);

                if ((App.attemptCount == 16 || App.attemptCount == 15) && !App.profileFlag && !App.keyPadFlag) {
                    break;
                }

                if ((App.attemptCount == 17 || App.attemptCount == 18 || App.attemptCount == 19 || App.attemptCount == 25 || App.attemptCount == 26 || App.attemptCount == 27 || App.attemptCount == 20) && !App.profileFlag) {
                    currentActivity.cancelTasks();
                    currentActivity.setResult(316);
                    currentActivity.finish();
                }
                return;
            // Other instructions store nothing. Only attemptCount 15 or 16 with both flags false
            // goes on, re-enabling controls; a push without an "instruction" extra reads as -1 and
            // lands here.
            default:
                if ((App.attemptCount != 16 && App.attemptCount != 15) || App.profileFlag || App.keyPadFlag) {
                    return;
                }
                currentActivity.setControlsEnabled(true);
                break;
        }

        // Fingerprint auth starts when the default method or the stored push method is BIOMETRIC,
        // unless the stored one is PIN, and only with logging on. Example: default BIOMETRIC and
        // push PIN gives no start.
        if(((App.getDefaultSignInMethod(currentActivity).equals("BIOMETRIC")) || (App.getBioAuth(currentActivity).equals("BIOMETRIC"))) && !App.getBioAuth(currentActivity).equals("PIN") && AppConfig.logEnabled) {
            currentActivity.startFingerprintAuth();
        }
    }

    void handlePushData(Map<String, String> data) {
        // Stored before any check, so even a push that is then ignored replaces the map later
        // listeners read.
        pendingData = data;

        String profileName = null;

        // With no App.appContext the push can only be recorded through the application context for
        // later pickup; no dialog is possible. The else branch works with the live screen.
        if(App.appContext == null) {

            // An install that is not activated ignores the push completely, with no notification.
            if(!App.isActivated(getApplicationContext())) {
                return;
            }

            // The store's profile falls back to PinVault only when the holder is null; the
            // profileName below also falls back when the holder's name is empty.
            keyStore = App.getExternalSdkConfig(FCMFirebaseMessagingService.this, App.appConfigHolder != null ? App.appConfigHolder.getName() : PinVault.getProfileName());

            App.modeStack.clear();

            if(App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().length() != 0)
                profileName = App.appConfigHolder.getName();
            else
                profileName = PinVault.getProfileName();

            keyStore.clearTransaction();

            pendingIntent = keyStore.parseSignedMap(pendingData);

            // Same profile search as startSignFlow, except the first accepting profile is taken
            // without a switch dialog.
            if(pendingIntent == null) {
                String[] list = App.sdkHandle.getProfileNames();

                if (list != null && (list.length > 0)) {
                    for (String s : list) {
                        SecureKeyStore store = App.getExternalSdkConfig(FCMFirebaseMessagingService.this, s);

                        store.clearTransaction();

                        pendingIntent = store.parseSignedMap(pendingData);

                        if (pendingIntent != null) {
                            profileName = s;
                            break;
                        }
                    }
                }
            }

            // A push that no store accepts returns here without a notification.
            if(pendingIntent == null)
                return;

            // Fields are stored only when shiftedFlag4 equals tickD. Otherwise nothing is stored,
            // but the method still reaches showNotification at the end.
            if(App.shiftedFlag4 == App.tickD){
                App.modeStack.add(new Pair<Boolean, Map<String, String>>(true, pendingData));

                int instruction = pendingIntent.getIntExtra("instruction", -1);
                String otp = pendingIntent.getStringExtra("otp");
                String transactionData = pendingIntent.getStringExtra("data");
                String bioAuthMethod = pendingIntent.getStringExtra("userSignIn");
                String location = pendingIntent.getStringExtra("location");

                App.setBioAuth(getApplicationContext(), bioAuthMethod);
                App.setTrxnReceived(getApplicationContext(), true);
                App.setTrxnData(getApplicationContext(),transactionData);
                App.setInstruction(getApplicationContext(),instruction);
                App.setTrxnOtp(getApplicationContext(),otp);
                App.setTrxnProfile(getApplicationContext(), profileName);
                App.versionTimeout = true;
            }

        } else {
            // When shiftedFlag2 differs from tickH the process ends here and nothing else runs.
            if(App.shiftedFlag2 != App.tickH) {
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }

            // keyStore is reset on every push in this branch, even ones that return before
            // parsing, so startSignFlow later uses this profile's store.
            keyStore = App.getExternalSdkConfig(FCMFirebaseMessagingService.this, App.appConfigHolder != null ? App.appConfigHolder.getName() : PinVault.getProfileName());

            // At attemptCount 10 without profileFlag only the current profile's store is tried.
            // Instructions 98, 196 and 100 are handed to a Registration screen, and the method
            // returns without a notification.
            if((App.attemptCount == 10) && !App.profileFlag) {

                if(App.shiftedFlag4 != App.tickD) {
                    return;
                }

                keyStore.clearTransaction();

                pendingIntent = keyStore.parseSignedMap(pendingData);

                if(pendingIntent == null)
                    return;

                int instruction = pendingIntent.getIntExtra("instruction", -1);
                String otp = pendingIntent.getStringExtra("otp");
                String transactionData = pendingIntent.getStringExtra("data");

                switch(instruction) {
                    case 98:
                    case 196:
                        // onMessageReceived runs off the main thread, so the Registration call is
                        // posted to the main looper. It does nothing if App.appContext is not a
                        // Registration by the time it runs.
                        Handler myHandler = new  Handler(Looper.getMainLooper());

                        final Runnable addAKeyDialog = new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    if(Registration.class.isInstance(App.appContext)) {
                                        final Registration registration = (Registration) App.appContext;
                                        registration.verifyPinWithServer("USE_TRANSPORT_KEY");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        myHandler.post(addAKeyDialog);

                        break;

                    case 100:
                        // Both caches are filled before the post, so fetchMessage finds them set
                        // when it runs on the main thread.
                        App.trxnDataCache = otp;
                        App.trxnOtpCache = transactionData;

                        Handler myHandler2 = new Handler(Looper.getMainLooper());

                        final Runnable addAKeyDialog2 = new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    if(Registration.class.isInstance(App.appContext)) {
                                        final Registration registration = (Registration) App.appContext;
                                        registration.fetchMessage();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        myHandler2.post(addAKeyDialog2);

                        break;

                    default:
                        break;
                }
                // At attemptCount 21 or 22, or 14 once started, with both flags false, the push is
                // recorded without a dialog and a notification follows at the end.
                return;
            } else if((App.attemptCount == 22 || App.attemptCount == 21 || ((App.attemptCount == 14) && App.startedFlag)) && !App.profileFlag && !App.keyPadFlag) {

                if(App.shiftedFlag4 != App.tickD) {
                    return;
                }

                // Any transfer mode other than NONE drops the push with no notification.
                if(App.transferMode != App.TransferMode.NONE) {
                    return;
                }

                App.modeStack.clear();

                if(App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().length() != 0)
                    profileName = App.appConfigHolder.getName();
                else
                    profileName = PinVault.getProfileName();

                keyStore.clearTransaction();

                pendingIntent = keyStore.parseSignedMap(pendingData);

                if(pendingIntent == null) {
                    String[] list = App.sdkHandle.getProfileNames();

                    if(list != null && (list.length > 0)) {
                        for(String s: list) {
                            SecureKeyStore store = App.getExternalSdkConfig(FCMFirebaseMessagingService.this, s);

                            store.clearTransaction();

                            pendingIntent = store.parseSignedMap(pendingData);

                            if(pendingIntent != null) {
                                profileName = s;
                                break;
                            }
                        }
                    }
                }

                // With no accepting store, attemptCount 14 returns silently. At 21 or 22 the raw
                // map is queued as unresolved (false) so a later Resume can try it again, and a
                // notification still follows.
                if(pendingIntent == null) {
                    if(App.attemptCount != 22 && App.attemptCount != 21) {
                        return;
                    }

                    App.modeStack.add(new Pair<Boolean, Map<String, String>>(false, pendingData));

                } else {
                    App.modeStack.add(new Pair<Boolean, Map<String, String>>(true, pendingData));

                    int instruction = pendingIntent.getIntExtra("instruction", -1);
                    String otp = pendingIntent.getStringExtra("otp");
                    String transactionData = pendingIntent.getStringExtra("data");
                    String bioAuthMethod = pendingIntent.getStringExtra("userSignIn");
                    String location = pendingIntent.getStringExtra("location");

                    App.setBioAuth(App.appContext, bioAuthMethod);
                    App.setTrxnReceived(App.appContext, true);
                    App.setTrxnData(App.appContext,transactionData);
                    App.setInstruction(App.appContext,instruction);
                    App.setTrxnOtp(App.appContext,otp);
                    App.setTrxnProfile(App.appContext, profileName);
                }

                App.versionTimeout = true;

            } else if((App.attemptCount == 14) && !App.profileFlag && !App.keyPadFlag && !App.startedFlag) {
                if(App.shiftedFlag4 != App.tickD) {
                    return;
                }

                if(App.transferMode != App.TransferMode.NONE) {
                    return;
                }

                if (!MSign.class.isInstance(App.appContext)) {
                    return;
                }

                final MSign mSign = (MSign) App.appContext;

                if (mSign.mapDialog != null && mSign.mapDialog.isShowing()) {
                    mSign.mapDialog.dismiss();
                    // A failure while removing the fragment is ignored, so the dialog is still
                    // posted.
                    try {
                        SupportMapFragment map = (SupportMapFragment) mSign.getSupportFragmentManager().findFragmentById(R.id.map);
                        if (map != null) {
                            mSign.getSupportFragmentManager().beginTransaction().remove(map).commit();
                        }
                    } catch (Exception ex) {
                    }
                }

                Handler myHandler = new Handler(Looper.getMainLooper());
                final Runnable addAKeyDialog = new PushDialogTask(this, mSign);
                myHandler.post(addAKeyDialog);
                return;

            } else if((App.attemptCount == 16 || App.attemptCount == 15) && !App.profileFlag && !App.keyPadFlag) {

                if(App.shiftedFlag4 != App.tickD || !App.isActivated(getApplicationContext())) {
                    return;
                }

                if(App.transferMode != App.TransferMode.NONE) {
                    return;
                }

                if (!MSign.class.isInstance(App.appContext)) {
                    return;
                }

                final MSign mSign = (MSign) App.appContext;

                if (mSign.mapDialog != null && mSign.mapDialog.isShowing()) {
                    mSign.mapDialog.dismiss();
                    try {
                        SupportMapFragment map = (SupportMapFragment) mSign.getSupportFragmentManager().findFragmentById(R.id.map);
                        if (map != null) {
                            mSign.getSupportFragmentManager().beginTransaction().remove(map).commit();
                        }
                    } catch (Exception ex) {
                    }
                }

                Handler myHandler = new Handler(Looper.getMainLooper());
                final Runnable addAKeyDialog = new PushDialogBiometricTask(this, mSign);
                myHandler.post(addAKeyDialog);
                return;

            } else if((App.attemptCount == 14 || App.attemptCount == 16 || App.attemptCount == 15) && App.keyPadFlag){
                if(!App.isActivated(getApplicationContext())) {
                    return;
                }

                App.modeStack.clear();

                if (App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().length() != 0)
                    profileName = App.appConfigHolder.getName();
                else
                    profileName = PinVault.getProfileName();

                keyStore.clearTransaction();

                pendingIntent = keyStore.parseSignedMap(pendingData);

                if (pendingIntent == null) {
                    String[] list = App.sdkHandle.getProfileNames();

                    if (list != null && (list.length > 0)) {
                        for (String s : list) {
                            SecureKeyStore store = App.getExternalSdkConfig(FCMFirebaseMessagingService.this, s);

                            store.clearTransaction();

                            pendingIntent = store.parseSignedMap(pendingData);

                            if (pendingIntent != null) {
                                profileName = s;
                                break;
                            }
                        }
                    }
                }

                if(pendingIntent == null)
                    return;

                if(App.shiftedFlag4 != App.tickD) {
                    showNotification();
                    return;
                }

                App.modeStack.add(new Pair<Boolean, Map<String, String>>(true, pendingData));

                int instruction = pendingIntent.getIntExtra("instruction", -1);
                String otp = pendingIntent.getStringExtra("otp");
                String transactionData = pendingIntent.getStringExtra("data");
                String bioAuthMethod = pendingIntent.getStringExtra("userSignIn");
                String location = pendingIntent.getStringExtra("location");

                App.setBioAuth(App.appContext, bioAuthMethod);
                App.setTrxnReceived(App.appContext, true);
                App.setTrxnData(App.appContext,transactionData);
                App.setInstruction(App.appContext,instruction);
                App.setTrxnOtp(App.appContext,otp);
                App.setTrxnProfile(App.appContext, profileName);
                App.versionTimeout = true;

            } else if ((App.attemptCount == 17 || App.attemptCount == 18 || App.attemptCount == 19 || App.attemptCount == 25 || App.attemptCount == 26 || App.attemptCount == 27 || App.attemptCount == 20) && !App.profileFlag) {

                if(App.shiftedFlag4 != App.tickD) {
                    return;
                }

                if(App.transferMode != App.TransferMode.NONE) {
                    return;
                }

                if (MSign.class.isInstance(App.appContext)) {
                    final MSign mSign = (MSign) App.appContext;

                    if (mSign.mapDialog != null && mSign.mapDialog.isShowing()) {
                        mSign.mapDialog.dismiss();
                        try {
                            SupportMapFragment map = (SupportMapFragment) mSign.getSupportFragmentManager().findFragmentById(R.id.map);
                            if (map != null) {
                                mSign.getSupportFragmentManager().beginTransaction().remove(map).commit();
                            }
                        } catch (Exception ex) {
                        }
                    }

                    Handler myHandler = new Handler(Looper.getMainLooper());
                    final Runnable addAKeyDialog = new PushDialogSimpleTask(this, mSign);
                    myHandler.post(addAKeyDialog);
                }
                return;

            } else {

                // attemptCount 1 to 9, 12 or 13 on an install that is not activated drops the
                // push.
                if((App.attemptCount == 1 || App.attemptCount == 2  || App.attemptCount == 3 || App.attemptCount == 4 || App.attemptCount == 5 || App.attemptCount == 6 || App.attemptCount == 7 || App.attemptCount == 8 || App.attemptCount == 9 || App.attemptCount == 12 || App.attemptCount == 13) && !App.isActivated(getApplicationContext())) {
                    return;
                }

                // On an activated install with both flags false, the same counts also drop the
                // push, except 12 while the app is in the background. Example: 12 in the
                // background continues on, is recorded and gets a notification. Counts not listed
                // here, or a set flag, also continue.
                if((App.attemptCount == 1 || App.attemptCount == 2  || App.attemptCount == 3 || App.attemptCount == 4 || App.attemptCount == 5 || App.attemptCount == 6 || App.attemptCount == 7 || App.attemptCount == 8 || App.attemptCount == 9
                        || (App.attemptCount == 12 && App.isAppInForeground(App.appContext)) || App.attemptCount == 13) && App.isActivated(getApplicationContext()) && !App.profileFlag && !App.keyPadFlag) {
                    return;
                }

                App.modeStack.clear();

                if (App.appConfigHolder != null && App.appConfigHolder.getName() != null && App.appConfigHolder.getName().length() != 0)
                    profileName = App.appConfigHolder.getName();
                else
                    profileName = PinVault.getProfileName();

                keyStore.clearTransaction();

                pendingIntent = keyStore.parseSignedMap(pendingData);

                if (pendingIntent == null) {
                    String[] list = App.sdkHandle.getProfileNames();

                    if (list != null && (list.length > 0)) {
                        for (String s : list) {
                            SecureKeyStore store = App.getExternalSdkConfig(FCMFirebaseMessagingService.this, s);

                            store.clearTransaction();

                            pendingIntent = store.parseSignedMap(pendingData);

                            if (pendingIntent != null) {
                                profileName = s;
                                break;
                            }
                        }
                    }
                }

                if(pendingIntent == null)
                    return;

                if(App.shiftedFlag4 != App.tickD) {
                    showNotification();
                    return;
                }

                App.modeStack.add(new Pair<Boolean, Map<String, String>>(true, pendingData));

                int instruction = pendingIntent.getIntExtra("instruction", -1);
                String otp = pendingIntent.getStringExtra("otp");
                String transactionData = pendingIntent.getStringExtra("data");
                String bioAuthMethod = pendingIntent.getStringExtra("userSignIn");
                String location = pendingIntent.getStringExtra("location");

                App.setBioAuth(App.appContext, bioAuthMethod);
                App.setTrxnReceived(App.appContext, true);
                App.setTrxnData(App.appContext,transactionData);
                App.setInstruction(App.appContext,instruction);
                App.setTrxnOtp(App.appContext,otp);
                App.setTrxnProfile(App.appContext, profileName);

                 App.versionTimeout = true;

            }
        }

        // Reached by paths that did not return: no appContext after a successful parse, the
        // 21/22/14-started branch, the keypad branch and the final branch. The notification is
        // posted whether or not fields were stored.
        showNotification();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        AppTimeDiff.runChecks(getApplicationContext());

        RuntimeChecker.hasSuspiciousMapping();

        // Only data payloads are handled. Any exception from handlePushData is printed and
        // swallowed, so the callback still returns normally.
        if (remoteMessage.getData().size() > 0) {
            try {
                handlePushData(remoteMessage.getData());
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if (remoteMessage.getNotification() != null) {
            remoteMessage.getNotification().getTitle();
            remoteMessage.getNotification().getBody();
        }

    }

    @Override
    public void onNewToken(String s) {

        // Nothing is stored while the registration mode is "484" and the install uses no push.
        if ((App.getRegistrationMode(getApplicationContext()).equals("484")) && (App.isPushSuppressed(getApplicationContext())))
            return;


        // For an activated install that already holds a different non-empty id, the new token is
        // not saved; only the refresh flag is set. In every other case, such as no stored id yet,
        // the token becomes currentRegId and is saved.
        if(App.isActivated(getApplicationContext()) && (App.getRegId(getApplicationContext()).length() > 0) && !App.getRegId(getApplicationContext()).equals(s)) {
            App.setRefreshRegId(getApplicationContext(), true);
        } else {
            App.currentRegId = s;
            App.setRegId(getApplicationContext(), App.currentRegId);
        }

    }
}
