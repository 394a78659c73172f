/*
 * Builds and shows on the main thread the push prompt that FCMFirebaseMessagingService posts at
 * attemptCount 15 or 16, and links its buttons back to startSignFlow. run queues pendingData as an
 * unresolved entry in App.modeStack. The queue size and whether parseLocationParams finds location
 * details then decide the prompt: a single entry gives OK or Yes/No with a map, and more entries
 * give a choice between the current and a new transaction. The listeners share signScreen and the
 * service's static pendingData. The dialog is created and shown only when App.appContext is an
 * MSign.
 */
package au.com.belvivik.msign;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import au.com.belvivik.msign.security.AppConfig;

import java.util.Map;

/**
 * Same flow as PushDialogTask with two differences. The open message dialog closes before the
 * dialog is built, and each button restarts fingerprint listening (restartFingerprint(true)).
 */
class PushDialogBiometricTask  implements Runnable {

    /**
     * Screen the prompt belongs to; the listeners change its extras, dialogs, controls and
     * fingerprint state.
     */
    final MSign signScreen;
    final FCMFirebaseMessagingService service;

    PushDialogBiometricTask(FCMFirebaseMessagingService service, MSign signScreen) {
        this.service = service;
        this.signScreen = signScreen;
    }

    @Override
    public void run() {
        try {
            // Controls stay disabled until a later path re-enables them, such as
            // ResumeTransactionListener or a branch of startSignFlow.
            signScreen.setControlsEnabled(false);

            // false marks the push as unresolved. The size after this add decides the layout: 1
            // means no earlier push was waiting.
            App.modeStack.add(new Pair<Boolean, Map<String, String>>(false, FCMFirebaseMessagingService.pendingData));

            App.connected = false;
            AlertDialog.Builder adb = new AlertDialog.Builder(App.appContext);

            // Closes the message dialog without clearing trxnInProgress. The OK and New listeners clear it.
            if(signScreen.dialogFragment != null) {
                signScreen.dialogFragment.dismiss();
            }

            // Example: an empty queue becomes size 1 and gives the first-push prompt; one earlier
            // entry makes size 2 and gives the current-or-new choice.
            if (App.modeStack.size() == 1) {
                signScreen.extras = signScreen.parseLocationParams(FCMFirebaseMessagingService.pendingData);
                if (signScreen.extras != null) {

                    adb.setTitle(R.string.alert_dialog_title_info);
                    LayoutInflater vi = LayoutInflater.from(signScreen);
                    View view = vi.inflate(R.layout.dialog_push_location, null);
                    TextView message = (TextView) view.findViewById(R.id.tvInfo);
                    // The place label comes from the "N" key of the parsed extras and falls back
                    // to THIS_LOCATION when missing or blank.
                    String label = signScreen.extras.get("N");
                    if ((label == null) || (label.trim().length() == 0)) {
                        label = service.getString(R.string.THIS_LOCATION);
                    }
                    message.setText(service.getString(R.string.ALT_2_LOCATION, label));
                    TextView tvConfirm = (TextView) view.findViewById(R.id.tvConfirm);
                    tvConfirm.setText(R.string.ALT_2_LOCATION_CONFIRM);
                    SupportMapFragment mMapFragment = (SupportMapFragment) signScreen.getSupportFragmentManager().findFragmentById(R.id.map);
                    // The waiter is built with the map fragment and screen; no reference to it is
                    // kept here.
                    new MapReadyWaiter(mMapFragment, signScreen);
                    adb.setView(view);
                    adb.setCancelable(true);

                    adb.setPositiveButton(R.string.btn_title_yes, new ConfirmLocationListener());
                    adb.setNegativeButton(R.string.btn_title_no, new ClearStackListener());

                } else {

                    adb.setTitle(R.string.alert_dialog_title_info);
                    adb.setMessage(R.string.ALT_2);
                    adb.setCancelable(true);

                    // Without location the single-push prompt has only OK; no negative button is
                    // set.
                    adb.setPositiveButton(R.string.btn_title_ok, new OkClickListener());
                }

            } else {
                signScreen.extras = signScreen.parseLocationParams(FCMFirebaseMessagingService.pendingData);
                // With no location the second layout is a plain message; both buttons are still
                // added below.
                if (signScreen.extras == null) {
                    adb.setTitle(R.string.alert_dialog_title_info);
                    adb.setCancelable(true);
                    adb.setMessage(R.string.C_1);
                } else {
                    adb.setTitle(R.string.alert_dialog_title_info);
                    LayoutInflater vi = LayoutInflater.from(signScreen);
                    View view = vi.inflate(R.layout.dialog_push_location, null);
                    TextView message = (TextView) view
                            .findViewById(R.id.tvInfo);
                    String label = signScreen.extras.get("N");
                    if ((label == null) || (label.trim().length() == 0)) {
                        label = service.getString(R.string.THIS_LOCATION);
                    }
                    message.setText(service.getString(
                            R.string.ALT_2_LOCATION, label));
                    TextView tvConfirm = (TextView) view
                            .findViewById(R.id.tvConfirm);
                    tvConfirm.setText(R.string.C_1_LOCATION_CONFIRM);
                    SupportMapFragment mMapFragment = (SupportMapFragment) signScreen
                            .getSupportFragmentManager().findFragmentById(R.id.map);
                    new MapReadyWaiter(mMapFragment, signScreen);
                    adb.setView(view);
                    adb.setCancelable(true);
                }

                adb.setNegativeButton(
                        R.string.btn_title_current_transaction,
                        new ResumeTransactionListener());

                adb.setPositiveButton(
                        R.string.btn_title_new_transaction,
                        new NewTransactionListener());
            }

            // However the dialog closes, buttons included, the map fragment is removed from the
            // screen.
            adb.setOnDismissListener(new MapCleanupListener());

            adb.setOnKeyListener(new BackKeyListener());

            // The dialog goes into MSign.mapDialog so handlePushData can close it when the next
            // push arrives.
            if (MSign.class.isInstance(App.appContext)) {
                final MSign mSign = (MSign) App.appContext;
                mSign.mapDialog = adb.create();
                mSign.mapDialog.setCanceledOnTouchOutside(false);
                mSign.mapDialog.show();

            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    class OkClickListener implements DialogInterface.OnClickListener {


        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {

                if ((signScreen.confirmDialog != null) && (signScreen.confirmDialog.isShowing())) {
                    signScreen.confirmDialog.dismiss();
                    signScreen.confirmDialog = null;
                }

                // trxnInProgress is reset only when a message dialog reference exists.
                if((signScreen.dialogFragment != null)){
                    signScreen.dialogFragment.dismiss();
                    App.trxnInProgress = false;

                }

                // Listening restarts before the flow restarts, so pendingData is resolved
                // afterwards.
                signScreen.restartFingerprint(true);

                service.startSignFlow(signScreen);

            } catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Yes on the location prompt.
     */
    class ConfirmLocationListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {

                // Unlike the other listeners, the flow starts before listening restarts.
                service.startSignFlow(signScreen);

                signScreen.restartFingerprint(true);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * No on the location prompt drops every queued push, including the one just added, so no later
     * Resume can pick them up.
     */
    class ClearStackListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {

                App.modeStack.clear();
                signScreen.restartFingerprint(true);

            } catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

    class ResumeTransactionListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            try {
                // An empty queue leaves the screen paused, because listening is not restarted.
                if(App.modeStack.size() == 0) {
                    return;
                }

                // Only the oldest entry is looked at. A true entry was already resolved by
                // startSignFlow, so the screen is only re-enabled and fingerprint listening
                // restarted. A false entry becomes pendingData and is resolved again;
                // startSignFlow then clears the queue before queuing it.
                Pair<Boolean, Map<String, String>> holder = App.modeStack.firstElement();

                if(holder.first){

                    // Controls are left alone while a confirm dialog is on screen, but listening
                    // still restarts below.
                    if(signScreen.confirmDialog == null || !signScreen.confirmDialog.isShowing()){
                        signScreen.setControlsEnabled(true);

                        // Same rule as at the end of startSignFlow: BIOMETRIC as default or as the
                        // stored method, but not when the stored method is PIN.
                        if((App.getDefaultSignInMethod(signScreen).equals("BIOMETRIC")) || (App.getBioAuth(signScreen).equals("BIOMETRIC"))) {

                            if(!App.getBioAuth(signScreen).equals("PIN")) {
                                if (AppConfig.logEnabled) {
                                    signScreen.startFingerprintAuth();
                                }
                            }
                        }
                    }
                    signScreen.restartFingerprint(true);

                    return;
                }

                FCMFirebaseMessagingService.pendingData = holder.second;

                signScreen.restartFingerprint(true);

                service.startSignFlow(signScreen);

            } catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Starts over with the newest push, since pendingData still holds the map handlePushData
     * stored, after clearing the previous transaction's state.
     */
    class NewTransactionListener implements
            DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog,
                            int which) {

            try {

                if ((signScreen.confirmDialog != null) && (signScreen.confirmDialog.isShowing())) {
                    signScreen.confirmDialog.dismiss();
                    signScreen.confirmDialog = null;
                }

                if((signScreen.dialogFragment != null)){
                    signScreen.dialogFragment.dismiss();
                    App.trxnInProgress = false;

                }

                App.clearTransactionState(signScreen);

                signScreen.restartFingerprint(true);

                service.startSignFlow(signScreen);

            } catch(Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * A Back key-down resets profileFlag and consumes the event, so the dialog skips its own
     * handling of that event; other keys return false and are handled as usual.
     */
    class BackKeyListener implements DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {

            boolean flag = false;

            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && !event.isCanceled()) {
                App.profileFlag = false;

                flag = true;
            }

            return flag;
        }

    }

    /**
     * Errors while removing the fragment are ignored so closing the dialog never throws.
     */
    class MapCleanupListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            try {
                final SupportMapFragment mMapFragment = (SupportMapFragment) signScreen
                        .getSupportFragmentManager().findFragmentById(R.id.map);
                if (mMapFragment != null) {
                    signScreen.getSupportFragmentManager().beginTransaction().remove(mMapFragment).commit();
                }
            } catch (Exception ex) {

            }
        }

    }
}
