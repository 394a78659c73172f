package au.com.belvivik.msign.i;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.widget.Toast;

import au.com.belvivik.msign.R;

/**
 * Call back handler for fingerprint API.
 */

@TargetApi(23)
public class FingerprintAuthHandler<T extends Activity & FingerprintAuthHandler.AuthListener> extends
        FingerprintManager.AuthenticationCallback {

    private CancellationSignal  cancellationSignal;
    private FingerprintManager  fingerprintManager;
    private FingerprintManager.CryptoObject cryptoObject;
    private boolean             active = false;
    /**
     * T must be an Activity, for string resources and the Toast, and also an AuthListener, which
     * receives every message and the success result.
     */
    private T                   activity;
    private Toast               toast = null;
    /**
     * Holds the delayed lockout retry; stopListening clears it.
     */
    Handler                     handler = new Handler();


    public FingerprintAuthHandler(T activity) {
        this.activity = activity;
        toast = new Toast(this.activity);
        toast.setDuration(Toast.LENGTH_SHORT);
    }


    /**
     * Each call replaces the signal. Without hardware or enrolled fingerprints nothing starts, no
     * callback ever arrives, and the listener is never told.
     */
    public void startListening(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {

        this.fingerprintManager = fingerprintManager;
        this.cryptoObject = cryptoObject;

//      Start listening device fingerprint scan.
        cancellationSignal = new CancellationSignal();

//      Make sure fingerprint is configired on target device.
        if (this.fingerprintManager.isHardwareDetected() && this.fingerprintManager.hasEnrolledFingerprints()) {

            this.fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }
    }


    public interface AuthListener {
        void showMessage(String message);
        void onResult(boolean state);
    }


//  Cancel the fingerprint session.
    public void stopListening() {
        // A null signal also tells an already queued lockout retry not to restart scanning.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }

        handler.removeCallbacksAndMessages(null);
    }


//  Method is called when an typical error occurs during authentication.
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Lockout and cancellation are not shown raw. Cancellation is what stopListening itself
        // causes.
        if(errorCode != FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                && errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            ((AuthListener)activity).showMessage(errString.toString());
        }
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            ((AuthListener)activity).showMessage(activity.getString(R.string.fingerprint_temp_unavailable));
            // After a lockout, scanning restarts 30000 ms (30 s) later unless stopListening has
            // run in between.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cancellationSignal != null) {
                        startListening(fingerprintManager, cryptoObject);
                    }
                }
            }, 30000);
        }
    }


//  Method is called when the fingerprint is not recognized.
    @Override
    public void onAuthenticationFailed() {
        ((AuthListener)activity).showMessage(activity.getString(R.string.fingerprint_not_recognized));
    }


//  Method is called when any help message needs to be shown during authentication.
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        ((AuthListener)activity).showMessage(helpString.toString());
    }


//  Return result when fingerprint is recognized.
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        ((AuthListener)activity).onResult(true);
    }
}
