/*
 * Builds the push prompt that FCMFirebaseMessagingService posts for attemptCount 17 to 20 and 25
 * to 27. run empties App.modeStack unless key setup is active at count 19 or 25, queues
 * pendingData as unresolved, then picks the message, layout and positive-button label. The
 * positive button always leads to NewTransactionListener whatever its label. The negative button,
 * present except on the plain OK prompt, resumes the screen's flow or an older queued push. The
 * dialog is shown only when App.appContext is an MSign.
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

class PushDialogSimpleTask implements Runnable {

    final MSign signScreen;
    final FCMFirebaseMessagingService service;

    PushDialogSimpleTask(FCMFirebaseMessagingService service, MSign signScreen) {
        this.service = service;
        this.signScreen = signScreen;
    }

    @Override
    public void run() {
        try {
            // Example: at count 17 the queue is cleared, so it holds one entry. The first branch
            // below still fails and the current-or-new layout is shown. At count 19 during key
            // setup an empty queue also gives size 1, and the first branch is taken.
            if (!((App.attemptCount == 19 || App.attemptCount == 25) && signScreen.keySetupActive)) {
                App.modeStack.clear();
            }

            App.modeStack.add(new Pair<Boolean, Map<String, String>>(false, FCMFirebaseMessagingService.pendingData));

            App.connected = false;
            AlertDialog.Builder adb = new AlertDialog.Builder(App.appContext);
            adb.setTitle(R.string.alert_dialog_title_info);
            adb.setCancelable(true);
            // Holds the string resource for the positive button's label, not a push instruction;
            // each branch below sets it.
            int instruction = -1;

            if ((App.attemptCount == 19 || App.attemptCount == 25) && signScreen.keySetupActive && App.modeStack.size() == 1) {

                signScreen.extras = signScreen.parseLocationParams(FCMFirebaseMessagingService.pendingData);
                if (signScreen.extras == null) {
                    adb.setMessage(R.string.ALT_2);
                    instruction = R.string.btn_title_ok;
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
                    tvConfirm.setText(R.string.ALT_2_LOCATION_CONFIRM);
                    SupportMapFragment mMapFragment = (SupportMapFragment) signScreen
                            .getSupportFragmentManager().findFragmentById(R.id.map);
                    new MapReadyWaiter(mMapFragment, signScreen);
                    adb.setView(view);
                    instruction = R.string.btn_title_yes;
                }

            } else {
                signScreen.extras = signScreen.parseLocationParams(FCMFirebaseMessagingService.pendingData);
                if (signScreen.extras == null) {
                    adb.setMessage(R.string.C_1);
                    instruction = R.string.btn_title_new_transaction;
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
                    instruction = R.string.btn_title_yes;
                }

            }

            // Only the plain OK prompt, during key setup with no location, has no negative button.
            if (instruction != R.string.btn_title_ok) {
                adb.setNegativeButton(
                        R.string.btn_title_current_transaction,
                        new SkipOrResumeListener());
            }

            // The label is OK, Yes or New transaction, but the listener is the same in each case.
            adb.setPositiveButton(
                    instruction, new NewTransactionListener()
            );

            adb.setOnDismissListener(new MapCleanupListener());
            adb.setOnKeyListener(new BackKeyListener());

            if (MSign.class.isInstance(App.appContext)) {
                final MSign mSign = (MSign) App.appContext;
                mSign.mapDialog = adb.create();
                mSign.mapDialog.setCanceledOnTouchOutside(false);
                mSign.mapDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class SkipOrResumeListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            try {
                // During key setup with only this push queued, the queue is dropped and the
                // screen's own flow resumes.
                if ((App.attemptCount == 19 || App.attemptCount == 25) && signScreen.keySetupActive && App.modeStack.size() == 1) {
                    App.modeStack.clear();

                    signScreen.resumeCurrentFlow();
                    return;
                }

                // A lone queued push outside key setup is simply discarded.
                if (App.modeStack.size() == 1) {
                    App.modeStack.clear();
                    return;
                }

                if (App.modeStack.size() == 0) {
                    return;
                }

                // With older entries, only the oldest is checked. A true entry is left alone; a
                // false one becomes pendingData and is resolved by startSignFlow.
                Pair<Boolean, Map<String, String>> holder = App.modeStack.firstElement();

                if (holder.first) {
                    return;
                }

                FCMFirebaseMessagingService.pendingData = holder.second;

                service.startSignFlow(signScreen);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Unlike the biometric variant, fingerprint listening is not restarted here before the flow
     * starts.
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

                if ((signScreen.dialogFragment != null)) {
                    signScreen.dialogFragment.dismiss();
                    App.trxnInProgress = false;
                }

                App.clearTransactionState(signScreen);

                service.startSignFlow(signScreen);

            } catch (Exception e) {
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
