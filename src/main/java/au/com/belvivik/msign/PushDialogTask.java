/*
 * Builds the push prompt that FCMFirebaseMessagingService posts at attemptCount 14 when the
 * profile, keypad and started flags are all false. run disables the screen's controls, closes any
 * open infoAlert and queues pendingData as unresolved in App.modeStack. The queue size and the
 * parseLocationParams result then choose between a first-push prompt (OK, or Yes/No with a map)
 * and a current-or-new choice. Most buttons return to startSignFlow, which re-reads the static
 * pendingData; CancelStackListener instead discards the whole queue.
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

import java.util.Map;

class PushDialogTask implements Runnable {

    final MSign signScreen;
    final FCMFirebaseMessagingService service;

    PushDialogTask(FCMFirebaseMessagingService service, MSign signScreen) {
        this.service = service;
        this.signScreen = signScreen;
    }

    @Override
    public void run() {
        try {
            // Controls stay disabled until a later path re-enables them, such as a branch of
            // startSignFlow.
            signScreen.setControlsEnabled(false);

            // Queued before the size check; a size of 1 afterwards means no earlier push was
            // waiting.
            App.modeStack.add(new Pair<Boolean, Map<String, String>>(false, FCMFirebaseMessagingService.pendingData));

            App.connected = false;
            AlertDialog.Builder adb = new AlertDialog.Builder(App.appContext);

            if (App.modeStack.size() == 1) {
                // Any info alert is closed and its reference cleared so it does not sit over the
                // new prompt; the other branch does the same.
                if ((signScreen.infoAlert != null) && (signScreen.infoAlert.isShowing())) {
                    signScreen.infoAlert.dismiss();
                    signScreen.infoAlert = null;
                }

                adb.setTitle(R.string.alert_dialog_title_info);
                adb.setCancelable(true);



                signScreen.extras = signScreen.parseLocationParams(FCMFirebaseMessagingService.pendingData);
                if (signScreen.extras != null) {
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
                    tvConfirm.setText(R.string.ALT_2_LOCATION_CONFIRM);
                    SupportMapFragment mMapFragment = (SupportMapFragment) signScreen
                            .getSupportFragmentManager().findFragmentById(R.id.map);
                    new MapReadyWaiter(mMapFragment, signScreen);
                    adb.setView(view);



                    // Yes starts the flow for this push; No discards the queue.
                    adb.setPositiveButton(R.string.btn_title_yes, new ConfirmLocationListener());
                    adb.setNegativeButton(R.string.btn_title_no, new CancelStackListener());
                }
                else {
                    adb.setMessage(R.string.ALT_2);
                    // Without location the single-push prompt has only OK.
                    adb.setPositiveButton(R.string.btn_title_ok, new OkClickListener());
                }

            } else {
                if ((signScreen.infoAlert != null) && (signScreen.infoAlert.isShowing())) {
                    signScreen.infoAlert.dismiss();
                    signScreen.infoAlert = null;
                }

                adb.setTitle(R.string.alert_dialog_title_info);
                adb.setCancelable(true);



                signScreen.extras = signScreen.parseLocationParams(FCMFirebaseMessagingService.pendingData);
                // With no location the prompt is a plain message; both buttons are added below
                // either way.
                if (signScreen.extras == null) {
                    adb.setMessage(R.string.C_1);

                } else {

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

                }

                adb.setNegativeButton(
                        R.string.btn_title_current_transaction,
                        new ResumeTransactionListener());

                adb.setPositiveButton(
                        R.string.btn_title_new_transaction, new NewTransactionListener()
                );

            }

            // However the dialog closes, the map fragment is removed from the screen.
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

    /**
     * Closes any open transaction dialog and message dialog, then resolves pendingData from
     * scratch.
     */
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

                 service.startSignFlow(signScreen);

            } catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

    class ConfirmLocationListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {

                // Cancelling closes the dialog, which also runs MapCleanupListener, before the
                // flow starts.
                dialog.cancel();

                service.startSignFlow(signScreen);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    class CancelStackListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {

                // Drops every queued push, including the one just added, so no later Resume can
                // retry them.
                dialog.cancel();
                App.modeStack.clear();


            } catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

    class ResumeTransactionListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            try {
                // With an empty queue, or when the oldest entry is already resolved (true),
                // nothing changes here and the controls stay as run left them.
                if(App.modeStack.size() == 0) {
                    return;
                }

                Pair<Boolean, Map<String, String>> holder = App.modeStack.firstElement();

                if(holder.first){
                    return;
                }

                // The oldest unresolved push replaces the newest as pendingData; startSignFlow
                // clears the queue before re-queuing it.
                FCMFirebaseMessagingService.pendingData = holder.second;

                service.startSignFlow(signScreen);

            } catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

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

                // Previous transaction state is cleared so the flow starts over with the newest
                // push still held in pendingData.
                App.clearTransactionState(signScreen);

                service.startSignFlow(signScreen);

            } catch(Exception e) {
                e.printStackTrace();
            }
    }


    }

    /**
     * Back key-down resets profileFlag and is consumed; every other key returns false.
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
     * Removes the map fragment however the dialog closes and ignores any failure.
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
