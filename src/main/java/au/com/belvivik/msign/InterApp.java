package au.com.belvivik.msign;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.crypto.KeyRecord;
import app.crypto2.SecureKeyStore;
import au.com.belvivik.msign.security.AccessibilityHelper;

public class InterApp extends androidx.fragment.app.FragmentActivity {

    static SharedPreferences prefs;
    ErrorDialogFragment dialogFragment = null;
    SecureKeyStore accountInfo = null;
    TextView processingMsg = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        App.hasActiveTrxn = true; // enable state flag

        App.profileFlag = false;
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(App.retryCount);

        if (App.sdkHandle != null) {
            if (App.retryCount == R.layout.sc_signin || App.retryCount == R.layout.sc_welcome) {
                String[] cofigs = App.sdkHandle.getProfileNames();
                if (cofigs != null && cofigs.length > 1) {
                    RelativeLayout relativeLayout = this.findViewById(R.id.rl_activity_top);
                    relativeLayout.setBackgroundResource(R.drawable.background_wc_mp);
                }
            }
        }

        App.appContext = this;

        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }

        if (App.appConfigHolder == null && App.attemptCount == 1)
            App.appConfigHolder = new KeyRecord();

        setTitle(getString(App.titleResId));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // check if screen on
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (null != pm && !pm.isScreenOn())
            App.profileFlag = true;

        if (!App.profileFlag) {
            try {
                if (dialogFragment != null) {
                    dialogFragment.dismiss();
                }
            } catch (Exception ex) { }
        }
    }

     @Override
     protected void onResume() {
           super.onResume();

           if(App.attemptCount ==  23) {

         processingMsg = (TextView) this.findViewById(R.id.tv_ia_processing_msg);

         prefs = this.getSharedPreferences(
               "au.com.belvivik.msign", Context.MODE_PRIVATE);

        String roStrings = "";
        String[] configs = App.sdkHandle.getProfileNames();

        if(configs != null && configs.length > 0 ) {

            SecureKeyStore ssc = App.getExternalSdkConfig(this, App.appConfigHolder.getName());
            roStrings = ssc.getSerialNumber();

            for(String ss : configs) {
                if (!ss.equals(App.appConfigHolder.getName())) {
                    ssc = App.getExternalSdkConfig(this, ss);
                    if(!roStrings.isEmpty()) {
                        roStrings += ",";
                    }
                    roStrings += ssc.getSerialNumber();
                }
            }
        }else
        {
                SecureKeyStore ssc = App.getExternalSdkConfig(this, "");
                roStrings = ssc.getSerialNumber();

        }

    // -----------------------Final Section: Return ---------------------------------

    //define second params.
    String authenticationValue = "-3003";
    // What MSign left for the calling app: 0 answered (its answer in bioAuthValue), 1 declined,
    // -5005 abandoned, -2002 a request the profile refused, -6006 inter-app off or failed.
    final String authenticationErr = String.valueOf(App.errorCode);
    final String requestorToken = roStrings;
    Intent returnIntent = getPackageManager().getLaunchIntentForPackage(App.transferNonce);
    // The answer still goes back through setResult when the caller's package has no launch intent.
    if (returnIntent == null)
        returnIntent = new Intent();


    App.errorCode = 0;

    if(App.isActivated(this)) {
            App.transferDone = true;
            App.transferTag = requestorToken;
            authenticationValue = authenticationErr;//valid auth
        }
        else  {   //invalid auth
            App.errorCode = Integer.parseInt("-3003");
            App.transferDone = false;
            App.transferTag = "";

        }

    if(App.isActivated(this)) //conditional param validation.
        returnIntent.putExtra("auth-response-data", App.bioAuthValue);
    else
        returnIntent.putExtra("auth-response-data", authenticationValue);

    returnIntent.putExtra("auth-response-token-id", App.transferTag);
    returnIntent.putExtra("auth-response-result-code", authenticationValue);

    if(App.transferResult != null)
         returnIntent.putExtra("app-data-loopback", App.transferResult);

    setResult(RESULT_OK, returnIntent);
    finish();

}
     }


     @Override
     protected void onStop() {
         super.onStop();
     }

     @Override
     protected void onUserLeaveHint() {
         super.onUserLeaveHint();
         App.profileFlag = true;
         App.versionCheckFlag = App.attemptCount;
         if (dialogFragment != null) {
             dialogFragment.dismiss();
         }
         if (dialogFragment != null) {
             dialogFragment.dismiss();
         }
         App.keyValueSeen = 0;
         finish();
     }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public static class ErrorDialogFragment extends androidx.fragment.app.DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            boolean errType = requireArguments().getBoolean("errType");
            int intErrMsg = requireArguments().getInt("intErrMsg");
            String stringErrMsg = requireArguments().getString("stringErrMsg");
            int msgType = requireArguments().getInt("msgType");
            boolean menu = requireArguments().getBoolean("menu");
            int menuType = requireArguments().getInt("menuType");
            int buttonLabel = R.string.btn_title_ok;

            AlertDialog builder = null;
            if (menu) {    //menu type
                switch (menuType) {
                    case R.layout.dialog_menu_about_msign:
                        LayoutInflater factory = LayoutInflater.from(requireActivity());
                        final View textEntryView = factory.inflate(R.layout.dialog_menu_about_msign, null);

                        TextView tv = textEntryView.findViewById(R.id.versionKey);
                        tv.setText(R.string.dialog_about_verion_key);
                        tv = (TextView) textEntryView.findViewById(R.id.versionValue);
                        String s = "23.1.84.46407" + (App.isRefreshRegId(requireActivity()) ? getString(R.string.HINT_REFRESH_TOKEN) : "");
                        tv.setText(s);
                        tv.setContentDescription(AccessibilityHelper.spellOutNumeric(s));

                        tv = (TextView) textEntryView.findViewById(R.id.serialKey);
                        tv.setText(R.string.dialog_about_serial_key);
                        tv = (TextView) textEntryView.findViewById(R.id.serialValue);
                        s = App.getExternalSdkConfig(requireActivity(), App.appConfigHolder.getName()).getSerialNumber();
                        tv.setText(s);
                        tv.setContentDescription(AccessibilityHelper.spellOutNumeric(s));

                        tv = (TextView) textEntryView.findViewById(R.id.modeKey);
                        tv.setText(R.string.dialog_about_mode_key);
                        tv = (TextView) textEntryView.findViewById(R.id.modeValue);
                        tv.setText(App.getAppModeLabel(requireActivity()));
                        AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(requireActivity());
                        int configuration = getResources().getConfiguration().screenLayout;
                        aboutBuilder.setTitle(R.string.menu_item_about);
                        aboutBuilder.setView(textEntryView);
                        aboutBuilder.setCancelable(true);
                        aboutBuilder.setPositiveButton(R.string.btn_title_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                        builder = aboutBuilder.create();
                        break;
                    case R.layout.dialog_menu_reset:
                        View dlgView = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_menu_reset, null);
                        AlertDialog.Builder resetBuilder = new AlertDialog.Builder(requireActivity());
                        configuration = getResources().getConfiguration().screenLayout;
                        resetBuilder.setTitle(R.string.menu_item_reset);
                        resetBuilder.setView(dlgView);
                        resetBuilder.setCancelable(true);//dialog can be cancelled using Back button
                        resetBuilder.setPositiveButton(R.string.btn_title_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        App.resetSession();
                                        requireActivity().setResult(20);
                                        requireActivity().finish();
                                    }
                                });
                        resetBuilder.setNegativeButton(R.string.btn_title_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Nothing
                                    }
                                });
                        builder = resetBuilder.create();
                        break;
                }
            } else {
                int dialogTitle = -99;
                switch (msgType) {
                    case -1:
                        dialogTitle = R.string.alert_dialog_title_error;
                        break;
                    case -2:
                        dialogTitle = R.string.alert_dialog_title_warning;
                        break;
                    case -3:
                        dialogTitle = R.string.alert_dialog_title_info;
                        break;
                    default:
                        buttonLabel = -99;
                        break;
                }

                AlertDialog.Builder aBuilder = new AlertDialog.Builder(requireActivity());
                aBuilder.setTitle(dialogTitle);
                if (errType)
                    aBuilder.setMessage(intErrMsg);
                else
                    aBuilder.setMessage(stringErrMsg);
                aBuilder.setCancelable(false)
                        .setPositiveButton(buttonLabel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        switch (App.attemptCount) {
                                            case 0:
                                                break;
                                        }
                                    }
                                });
                aBuilder.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && !event.isCanceled()) {
                            return true;
                        }
                        return false;
                    }
                });
                builder = aBuilder.create();
                builder.setCanceledOnTouchOutside(false);
            }
            return builder;
        }
    }
}
