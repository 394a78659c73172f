/*
 * Runs a chain of biometric prompts, one per cipher, and reports success to the hosting activity.
 * startAuthentication stores the ciphers and resets the index, and authenticateWith builds a fresh
 * BiometricPrompt and shows it for the current cipher, or with no crypto object when the array is
 * empty. Each success moves cipherIndex forward and prompts for the next cipher; after the last
 * one, a Registration host gets completeRegistration(true) and an MSign host gets onResult(true).
 * cancel clears the chain and cancels the prompt shown most recently.
 */
package au.com.belvivik.msign.biometric;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import au.com.belvivik.msign.MSign;
import au.com.belvivik.msign.R;
import au.com.belvivik.msign.Registration;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

public class BiometricAuthenticator {
    private BiometricPrompt prompt = null;
    /**
     * Default prompt text is built in the constructor; startAuthentication replaces it only when
     * it is given a non-null PromptInfo.
     */
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;
    /**
     * The chain being authenticated and the position of the cipher now shown; startAuthentication
     * and cancel both reset them, and every prompt callback reads them.
     */
    private Cipher[] ciphers = null;
    private int cipherIndex = 0;
    private FragmentActivity activity = null;


    public BiometricAuthenticator(FragmentActivity _activity) {

        activity = _activity;
        // Exceptions here are printed and swallowed, so the constructor never throws.
        try {
            executor = ContextCompat.getMainExecutor(activity);
            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getResources().getString(R.string.biometric_title))
                    .setSubtitle(activity.getResources().getString(R.string.biometric_subtitle))
                    .setNegativeButtonText(activity.getResources().getString(R.string.cancel))
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void authenticateWith(Cipher cipher) {
        try {
            // On API 28 and below, the activity theme is switched to AppCompat Light while the
            // prompt is built, then set back to AppTheme after the try block, even if an exception
            // was caught.
            if(Build.VERSION.SDK_INT <= 28) {
                activity.setTheme(R.style.Theme_AppCompat_Light);
            }
            BiometricPrompt prompt = createPrompt(activity);
            if(prompt==null)
                return;
            // With a cipher, the prompt is bound to a CryptoObject, so a successful scan
            // authorizes that cipher; without one, it is a plain biometric check.
            if(cipher!=null)
                prompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
            else
                prompt.authenticate(promptInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(Build.VERSION.SDK_INT <= 28)
            activity.setTheme(R.style.AppTheme);
    }



    public static boolean isAvailable(Context context) {
        try {
            // Below API 23 biometrics count as unavailable; otherwise only a BIOMETRIC_STRONG
            // success returns true, and any exception gives false.
            if (Build.VERSION.SDK_INT < 23) return false;
            int biometricAuthenticationState = BiometricManager.from(context)
                    .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            if (biometricAuthenticationState == BiometricManager.BIOMETRIC_SUCCESS) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private BiometricPrompt createPrompt(final FragmentActivity activity) {
        try {
            // The field is overwritten on every call so that cancel acts on the newest prompt.
            prompt= null;
            final FragmentActivity host = activity;
            prompt = new BiometricPrompt(getActivity(), executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    try {
                        // User cancel, system cancel and the negative button all go to fallBack,
                        // which returns the host to its own flow.
                        switch (errorCode) {
                            case BiometricPrompt.ERROR_USER_CANCELED:
                            case BiometricPrompt.ERROR_CANCELED:
                            case BiometricPrompt.ERROR_NEGATIVE_BUTTON: {
                                fallBack();
                                break;
                            }
                            // On lockout, a Registration host shows its PIN lockout; the toast is
                            // shown whatever the host is.
                            case BiometricPrompt.ERROR_LOCKOUT: {
                                FragmentActivity current = getActivity();
                                if (current instanceof Registration) {
                                    ((Registration) current).showPinLockout();
                                }
                                Activity activity = host;
                                Toast.makeText(activity, activity.getResources().getString(R.string.biometric_temp_unavailable), Toast.LENGTH_LONG).show();
                                break;
                            }
                            // Any other error shows the system's message, and the host is not told
                            // of it.
                            default: {
                                Toast.makeText(host,
                                        errString, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    // A rejected scan only calls super, and the prompt stays open for another try.
                    super.onAuthenticationFailed();
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    // Each cipher needs its own authentication; move on to the next one until all are done.
                    cipherIndex++;
                    // Example: with two ciphers, the first success sets the index to 1 and prompts
                    // for ciphers[1]; the second sets it to 2, equal to the length, so the host is
                    // told of success. With an empty array, one plain prompt raises the index to
                    // 1, which leads straight to completion.
                    if (cipherIndex < ciphers.length) {
                        authenticateWith(ciphers[cipherIndex]);
                    } else {
                        FragmentActivity current = getActivity();
                            if (current instanceof Registration) {
                                ((Registration) current).completeRegistration(true);
                            } else {
                                if (current instanceof MSign) {
                                    ((MSign) current).onResult(true);
                                }
                            }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prompt;
    }

    private FragmentActivity getActivity() {
        return activity;
    }


    public static boolean isAvailableOrNotEnrolled(Context context) {
        try {
            if (Build.VERSION.SDK_INT < 23) return false;
            int biometricAuthenticationState = BiometricManager.from(context)
                    .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            // Same as isAvailable, except that strong hardware with no biometric enrolled also
            // returns true.
            if (biometricAuthenticationState == BiometricManager.BIOMETRIC_SUCCESS || biometricAuthenticationState == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends a Registration host to onBiometricCancelled and an MSign host back to PIN entry; any
     * other host is ignored.
     */
    private void fallBack() {
        try {
            FragmentActivity activity = getActivity();
            if(activity instanceof Registration) {
                ((Registration) activity).onBiometricCancelled();
            } else if(activity instanceof  MSign) {
                ((MSign) activity).resetPinEntry();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startAuthentication(BiometricPrompt.PromptInfo _promptInfo, Cipher[] _ciphers) {
        ciphers = null;
        cipherIndex = 0;
        if(_promptInfo!=null)
            promptInfo = _promptInfo;
        ciphers = _ciphers;
        // _ciphers is read without a null check, so callers must pass an array, which may be
        // empty.
        if(_ciphers.length>0) {
            authenticateWith(_ciphers[0]);
        } else
            authenticateWith(null);
    }

    public void cancel() {
        ciphers = null;
        cipherIndex = 0;
        // If no prompt has been created yet, cancel only resets the chain state.
        if (prompt == null) return;
        try {
            prompt.cancelAuthentication();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
