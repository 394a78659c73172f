package au.com.belvivik.msign;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import au.com.belvivik.msign.biometric.BiometricAuthenticator;
import au.com.belvivik.msign.security.InterAppChannel;

/**
 * The launcher, also opened by notifications, deep links and MSign. Every screen is a step: it
 * sets App.attemptCount (the step) and App.retryCount (its layout), starts Registration (steps
 * 1-10, 13, 24), MSign (14-20, 25-27) or InterApp (23) for a result, and turns the result code
 * into the next step. Step 0 closes the app.
 */
public class Controller extends Activity {

    /** The request code of the screen shown: its step plus 100 for each start. */
    private int request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new start runs the first screen's start flow (version check, then every check), as a
        // return to the app does.
        App.appReady = true;
        takeRequest(getIntent());
        show(firstStep());
    }

    /** A notification, a deep link or MSign's step 26 opens the app again from its first screen. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        takeRequest(intent);
        show(firstStep());
    }

    /**
     * Another app's request (action InterApp-Blob, started for a result): its signed request and
     * the data it wants back. Sign-in (MSign) asks the person to answer it, InterApp (step 23)
     * sends the answer to the calling package.
     */
    private void takeRequest(Intent intent) {
        if (InterAppChannel.INTER_APP_BLOB.getLabel().equals(intent.getAction()) && getCallingPackage() != null) {
            App.transferMode = App.TransferMode.INTER_APP_BLOB;
            App.transferToken = intent.getStringExtra("auth-request-data");
            App.transferResult = intent.getStringExtra("app-data-loopback");
            App.transferNonce = App.transferSender = getCallingPackage();
            App.mobileSet = true;
        }
    }

    /**
     * Registration welcome on a new install, sign-in once a profile is active. A deep link's
     * figaro value becomes the waiting transport message (App.waitingTransportMessage) that Registration's
     * step 24 and the confirm dialogs read.
     */
    int firstStep() {
        if (App.figaroValue != null) {
            App.waitingTransportMessage = App.figaroValue;
            App.figaroValue = null;
        }
        return App.isActivated(this) ? 14 : 1;
    }

    static int layout(int step) {
        switch (step) {
            case 1: return R.layout.sc_welcome;
            case 2: return R.layout.sc_profile_name;
            case 3: return R.layout.sc_reg_steps;
            case 4: return R.layout.sc_enter_code;
            case 5: return R.layout.sc_use_fingerprint;
            case 6: return R.layout.sc_select_pin;
            case 7: return R.layout.sc_confirm_pin;
            case 8: return R.layout.sc_setup_fingerprint;
            case 9: return R.layout.sc_prepare_reg;
            case 10: return R.layout.sc_activating;
            case 13: return R.layout.sc_reg_complete;
            case 24: return R.layout.sc_transport;
            case 14: return R.layout.sc_signin;
            case 15: return R.layout.sc_signin_again;
            case 16: return R.layout.sc_enter_pin;
            case 17: return R.layout.sc_summary;
            case 18: return R.layout.sc_supple_input;
            case 19: return R.layout.sc_signature;
            case 20: return R.layout.sc_sign_complete;
            case 25: return R.layout.sc_otp;
            case 26: return R.layout.sc_offline_menu;
            case 27: return R.layout.sc_challenge;
            default: return R.layout.sc_interapp;
        }
    }

    static Class<?> screen(int step) {
        return step == 23 ? InterApp.class : step >= 14 && step != 24 ? MSign.class : Registration.class;
    }

    void show(int step) {
        App.attemptCount = step;
        if (step == 0) {
            finish();
            return;
        }
        App.retryCount = layout(step);
        App.titleResId = R.string.app_name;
        request = request - request % 100 + 100 + step;
        startActivityForResult(new Intent(this, screen(step)), request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen dropped by a newer start (onNewIntent) reports for a request no longer shown.
        if (requestCode == request) {
            show(next(requestCode % 100, resultCode, data));
        }
    }

    /** The step that follows a screen's result code. */
    int next(int step, int code, Intent data) {
        boolean msign = screen(step) == MSign.class;
        boolean transport = App.waitingTransportMessage != null;
        switch (code) {
            case RESULT_OK:
                if (step == 23) {
                    // InterApp's answer goes to the calling app, by its launch intent when it has one.
                    setResult(RESULT_OK, data);
                    if (data != null && data.getComponent() != null) {
                        startActivity(data);
                    }
                    // The request is answered: the next start is not a transfer.
                    App.resetSession();
                    return 0;
                }
                return msign ? nextSign(step) : nextRegistration(step);
            case RESULT_CANCELED:
                // Back on a first screen leaves the app; elsewhere (or a screen torn down when
                // the app was left) it starts over.
                return step == 1 || step == 14 || step == 15 || step == 23 ? 0 : firstStep();
            case 20:
                // Reset, or a PIN locked out: wipe and register again. Registration's own stop
                // keeps the active profiles.
                if (msign || step == 23 || !App.isActivated(this)) {
                    App.resetState(this);
                }
                return firstStep();
            case 21:
            case 300:
                return 0;
            case 22:
                return 19;
            case 23:
                return 20;
            case 25:
                return 6;
            case 26:
                return msign ? 26 : transport ? 24 : 10;
            case 27:
                return 23;
            case 28:
                return 25;
            case 29:
                return 26;
            case 30:
                return 27;
            case 31:
                return step;
            case 32:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                return 0;
            case 301:
                return nextRegistration(1);
            case 302:
            case 303:
                return msign ? 15 : firstStep();
            case 306:
                return 6;
            case 307:
                return 13;
            case 312:
                return nextRegistration(1);
            case 313:
                return 14;
            case 314:
                App.configureSdkProfile(this, App.appConfigHolder.getName());
                App.sdkHandle.removeProfile(App.appConfigHolder.getName());
                String[] left = App.sdkHandle.getProfileNames();
                if (left == null || left.length == 0) {
                    App.resetState(this);
                }
                return firstStep();
            case 315:
                return 9;
            case 316:
                return 15;
            case 317:
                return 14;
            case 318:
            case 319:
                return transport ? 24 : firstStep();
            case 320:
                return transport ? 24 : msign ? 15 : firstStep();
            case 321:
                return 4;
            default:
                // 304, 308, 311: no network, not a transport message, no config.
                return firstStep();
        }
    }

    int nextRegistration(int step) {
        SharedPreferences prefs = getSharedPreferences("au.com.belvivik.msign", MODE_PRIVATE);
        boolean letter = App.getRegistrationMode(this).equals("484");
        switch (step) {
            case 1:
                return prefs.getString("profile_name_location_key", "USER_CHOSEN_PROFILE_NAME")
                        .equals("SERVER_ASSIGNED_PROFILE_NAME") ? 3 : 2;
            case 2:
                return 3;
            case 3:
                return letter ? 4 : 6;
            case 4:
                if (App.waitingTransportMessage != null) {
                    return 24;
                }
                // The entered code is fetched from the server on step 5 or 6 (confirmPendingUser).
                App.signPending = App.secretChars != null;
                return letter && BiometricAuthenticator.isAvailable(this) ? 5 : 6;
            case 5:
                return 8;
            case 6:
                return 7;
            case 7:
                // The fingerprint offer (8) when the phone can read one and it was not declined.
                return BiometricAuthenticator.isAvailable(this) && !prefs.getString("fingerprint flag", "").equals("N") ? 8 : 9;
            case 8:
                return 9;
            case 9:
                return letter ? 13 : 10;
            case 13:
                return 14;
            default:
                // 10 and 24: the transport key activated the profile.
                return 13;
        }
    }

    int nextSign(int step) {
        switch (step) {
            case 14:
            case 15:
                return 16;
            case 16:
                int instruction = App.getInstruction(this);
                return instruction == 82 || instruction == 182 || instruction == 382 || instruction == 582 ? 17 : 18;
            case 17:
            case 18:
                return 20;
            default:
                return 15;
        }
    }
}
