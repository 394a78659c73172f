/*
 * Handles the button clicks of a signing screen: accept or decline on a summary or on a screen
 * with an extra input field, copying values to the clipboard, making an offline signature, asking
 * for an OTP and closing a banner. Each accept or decline handler reads an instruction code from
 * App and picks a branch. The branch runs one or more SecureKeyStore calls on activeSession,
 * stores the SdkResult data in static App fields, and then either finishes with a result code or
 * calls showMessageDialog or showError. State is shared through static App fields: certPinTwoCache
 * holds the typed input, detailText2 holds the derived transaction token, and frontierBaseCache
 * holds the response. maskChars is passed to the SDK calls and is set to null when a handler ends,
 * except where a branch only opens a dialog.
 */
package au.com.belvivik.msign;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import au.com.belvivik.msign.i.FingerprintAuthHandler;
import au.com.belvivik.msign.biometric.BiometricAuthenticator;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.security.TextUtil;
import au.com.belvivik.msign.ui.PinPadCompoundView;

import app.codec.Base64Util;
import app.crypto2.SdkResult;
import app.crypto2.SecureKeyStore;

/**
 * Every public void method that takes a View matches the signature that android:onClick in a
 * layout binds to. The two interfaces it implements add callbacks that the methods below do not
 * call.
 */
public class MSign extends AppCompatActivity
	implements FingerprintAuthHandler.AuthListener,
	MapReadyWaiter.MapReadyCallback
{


    static PinPadCompoundView pinPad;
    /**
     * Static, so every instance of this activity shares it. Both supple-input handlers copy its
     * text into App.certPinTwoCache before they switch on the instruction.
     */
    static EditText inputField;

    private boolean finishOnResume;
    private BiometricAuthenticator dataStore = null;
    private FingerprintAuthHandler authHelper = null;
    static boolean fingerprintEnabled;
    /**
     * The SDK session that every signing call in this class goes through. It starts as null, so
     * the handlers rely on it being assigned before a click. If it is still null, the call throws
     * a NullPointerException, and the surrounding Throwable catch turns it into the generic E_16
     * (or step-specific) error dialog.
     */
    SecureKeyStore activeSession = null;

    AlertDialog errorDialog = null;
    EditText pinInput = null;
    EditText confirmInput = null;
    EditText passwordInput = null;
    boolean dialogShown = false;
    TextView messageView = null;
    TextView detailText2 = null;
    boolean confirmed = false;

    private static VerifyTask refreshTask;
    private static boolean accountBlocked;

    /**
     * Accept handler for the screen with an extra input field. The instruction code selects the
     * SDK call sequence. Success stores the response in App and either finishes or calls
     * showError("Accepted"). Every failure sets App.pendingRegistration and shows a message
     * dialog.
     */
    public void onClickAcceptOnSuppleInput(View view) {

        // The accept handlers set this flag to true, and both decline handlers set it to false.
        App.wipeFlag = true;
        App.certPinTwoCache = inputField.getText().toString();

        // Instructions not listed below fall to the default branch, which shows E_21.
        switch (App.getInstruction(this)) {

            // One SDK call with the raw typed input. This branch does not derive a transaction
            // token first, unlike 186, 188 and 386.
            case 86: {
                try {
                    App.clearTransactionState(this);
                    // The typed input is passed unchanged. Nothing is appended to it here, unlike
                    // the branches that append "Accepted".
                    SdkResult loadResult =
                        activeSession.authenticateWithData("UNICORN-X", App.maskChars, App.certPinTwoCache);
                    if (loadResult.code == 0) {
                        App.externalAppConfig =
                            loadResult.data;
                        // The full response stays in externalAppConfig, which is what
                        // onClickCopySignature later copies. Only the output of
                        // TextUtil.splitInHalves goes into frontierBaseCache.
                        App.frontierBaseCache =
                            (TextUtil.splitInHalves(App.externalAppConfig));
                        // 27 - 5 = 22. That is the same result code
                        // onClickGenerateOfflineSignature sets.
                        setResult(27 - 5);
                        finish();
                    } else if (loadResult.code == -1001) {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                                getString(R.string.E_16), -1, false, -99);
                    } else {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                                getString(R.string.E_16), -1, false, -99);
                    }
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // Asymmetric-key branch. It reads the transaction OTP, derives a token, and then
            // authenticates the typed input with the OTP.
            case 386: {
                try {
                    // The OTP is read before clearTransactionState runs. Every OTP branch in this
                    // class keeps that order.
                    String sOTP = App.getTrxnOtp(this);
                    App.clearTransactionState(this);
                    // The token data is kept in App.detailText2 before the authenticate call, so
                    // it stays set even if the later step fails.
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.detailText2 =
                            sessionToken.data;
                        // The signed text is the input followed by the literal word. For example,
                        // input "1234" becomes "1234Accepted".
                        SdkResult loadResult =
                            activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, App.certPinTwoCache + "Accepted",
                                SecureKeyStore.KeyType.ASYMETRIC_KEY, sOTP);
                        if (loadResult.code == 0) {
                            String externalAppConfig =
                                loadResult.data;
                            App.frontierBaseCache =
                                externalAppConfig;
                            showError("Accepted");
                            // This break leaves the switch, not just the if. Without it the code
                            // would fall through to the E_16 dialog below even after success.
                            // App.maskChars is still cleared after the switch.
                            break;
                        }
                        // Only an authenticate failure with -1001 gets the E_29 message. Here it
                        // exits early so that E_16 is not shown as well.
                        if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,
                                    getString(R.string.E_29), -1, false, -99);
                            break;
                        }
                        // Any other authenticate failure, and any token failure, reaches the
                        // shared E_16 dialog after the if chain.
                        App.pendingRegistration = true;
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                    } else {
                        App.pendingRegistration = true;
                    }
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // Shared-key branch. It reads no OTP and passes null as the last argument. On success
            // it stores the data unchanged and calls showError("Accepted").
            case 186: {
                try {
                    App.clearTransactionState(this);
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.detailText2 =
                            sessionToken.data;
                        SdkResult loadResult =
                            activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, App.certPinTwoCache + "Accepted",
                                SecureKeyStore.KeyType.SHARED_KEY, null);
                        if (loadResult.code == 0) {
                            String outData =
                                loadResult.data;
                            App.frontierBaseCache =
                                outData;
                            showError("Accepted");
                            break;
                        }
                        // Both sides set the same flag. Control then falls to the E_16 dialog,
                        // because only success breaks out early.
                        if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                        } else {
                            App.pendingRegistration = true;
                        }
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                    } else {
                        App.pendingRegistration = true;
                    }
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // The data flow matches 186, but the success value stored in frontierBaseCache is
            // encoded instead of stored as is.
            case 188: {
                try {
                    App.getTrxnOtp(this);
                    App.clearTransactionState(this);
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.detailText2 =
                            sessionToken.data;
                        SdkResult loadResult =
                            activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, App.certPinTwoCache + "Accepted",
                                SecureKeyStore.KeyType.SHARED_KEY, null);
                        // Worked example for the success case: result "abc" with input "42" gives
                        // "abc|42". Its UTF-8 bytes are then Base64-encoded. getBytes("UTF-8") can
                        // throw a checked exception, and the Throwable catch below handles it.
                        if (loadResult.code == 0) {
                            String externalAppConfig =
                                loadResult.data;
                            // response is the result joined with the entered input, then encoded
                            App.frontierBaseCache =
                                    Base64Util.getInstance(false)
                                            .encode(
                                                    (externalAppConfig + "|"
                                                            + App.certPinTwoCache).getBytes("UTF-8"));
                            showError("Accepted");
                            break;
                        }
                        // As in 386, -1001 shows E_29 and breaks so the E_16 dialog below is
                        // skipped.
                        if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,
                                    getString(R.string.E_29), -1, false, -99);
                            break;
                        }
                        App.pendingRegistration = true;
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                    } else {
                        App.pendingRegistration = true;
                    }
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // Four calls run in a chain: derive token, authenticate the input, build a signed
            // response, then decrypt it. Each step runs only if the step before it returned code
            // 0. A failed step shows the MS_E message for that step, formatted with
            // App.transferSender, and sets transferCancelled.
            case 586: {
                // message of the step that is running, shown if that step throws
                int stepMessage = R.string.MS_E2;
                try {
                    // The code is set before any call. Only the full success path replaces it with
                    // 0, so every failure or exception leaves -6006 in App.errorCode.
                    App.errorCode = -6006;
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.detailText2 =
                            sessionToken.data;
                        stepMessage = R.string.MS_E3;
                        SdkResult loadResult =
                            activeSession.authenticateWithData("UNICORN-X", App.maskChars, App.certPinTwoCache);
                        if (loadResult.code == 0) {
                            App.frontierBaseCache =
                                loadResult.data;
                            stepMessage = R.string.MS_E4;
                            // This step takes the authenticated data now in frontierBaseCache and
                            // the token kept in detailText2 from step one. The last two arguments
                            // are null.
                            SdkResult result =
                                activeSession.buildSignedResponse(
                                    App.frontierBaseCache, App.detailText2, null,
                                    null);
                            if (result.code == 0) {
                                App.frontierBaseCache =
                                    loadResult.data;
                                stepMessage = R.string.MS_E5;
                                // The signed response is decrypted with AppConfig.currentPadding
                                // and the "SERVER_ENC" key name, and the plain result becomes
                                // App.bioAuthValue.
                                SdkResult jInput =
                                    activeSession.decryptWithKey(result.data,
                                        AppConfig.currentPadding, "SERVER_ENC");
                                if (jInput.code == 0) {
                                    App.bioAuthValue =
                                        jInput.data;
                                    // On success, transferCancelled is false, errorCode is 0 and
                                    // the result code is 27. The decline path for 582 and 586 uses
                                    // the same 27 but sets errorCode to 1.
                                    App.transferCancelled = false;
                                    App.errorCode = 0;
                                    setResult(27);
                                    finish();
                                } else if (result.code == -1001) {
                                    App.pendingRegistration = true;
                                    App.transferCancelled = true;
                                    showMessageDialog(false, -99,
                                            getString(R.string.MS_E5, App.transferSender), -1, false, -99);
                                } else {
                                    App.pendingRegistration = true;
                                    App.transferCancelled = true;
                                    showMessageDialog(false, -99,
                                            getString(R.string.MS_E5, App.transferSender), -1, false, -99);
                                }
                            } else if (result.code == -1001) {
                                App.pendingRegistration = true;
                                App.transferCancelled = true;
                                showMessageDialog(false, -99,
                                        getString(R.string.MS_E4, App.transferSender), -1, false, -99);
                            } else {
                                App.pendingRegistration = true;
                                App.transferCancelled = true;
                                showMessageDialog(false, -99,
                                        getString(R.string.MS_E4, App.transferSender), -1, false, -99);
                            }
                        } else if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                            App.transferCancelled = true;
                            showMessageDialog(false, -99,
                                    getString(R.string.MS_E3, App.transferSender), -1, false, -99);
                        } else {
                            App.pendingRegistration = true;
                            App.transferCancelled = true;
                            showMessageDialog(false, -99,
                                    getString(R.string.MS_E3, App.transferSender), -1, false, -99);
                        }
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                        App.transferCancelled = true;
                        showMessageDialog(false, -99,
                                getString(R.string.MS_E2, App.transferSender), -1, false, -99);
                    } else {
                        App.pendingRegistration = true;
                        App.transferCancelled = true;
                        showMessageDialog(false, -99,
                                getString(R.string.MS_E2, App.transferSender), -1, false, -99);
                    }
                } catch (Throwable th) {
                    // The message comes from whichever step was running. For example, if the token
                    // call succeeds and authenticateWithData throws, stepMessage is already MS_E3,
                    // so the user sees MS_E3 rather than MS_E2.
                    App.pendingRegistration = true;
                    App.transferCancelled = true;
                    showMessageDialog(false, -99,
                            getString(stepMessage, App.transferSender), -1, false, -99);
                }
                break;
            }
            // An instruction this handler does not know still marks pendingRegistration and shows
            // E_21. It does not finish the activity.
            default:
                App.pendingRegistration = true;
                showMessageDialog(false, -99,
                        getString(R.string.E_21), -1, false, -99);
                break;
        }
        // Runs after every branch, including ones that already called finish(), because finish()
        // does not return early from this method.
        App.maskChars = null;
    }

    /**
     * Copies App.externalSdkConfig to the clipboard, using whichever clipboard API fits the
     * running SDK level. It returns quietly if the service is unavailable.
     */
    @SuppressLint({"NewApi"})
    @TargetApi(11)
    public void onClickCopyOTP(View view) {
        // Below API 11 only the older android.text.ClipboardManager exists, and it takes plain
        // text through setText.
        if (Build.VERSION.SDK_INT < 11) {
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService("clipboard");
            if (clipboard == null) {
                return;
            }
            clipboard.setText(App.externalSdkConfig);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService("clipboard");
            if (clipboard == null) {
                return;
            }
            ClipData clip = ClipData.newPlainText("copylabel",
                    App.externalSdkConfig);
            // The platform's EXTRA_IS_SENSITIVE extra marks the clip as sensitive, so newer system
            // clipboard previews can hide the copied value.
            PersistableBundle bundle = new PersistableBundle();
            bundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
            clip.getDescription().setExtras(bundle);
            clipboard.setPrimaryClip(clip);
        }
        // The value 1 is Toast.LENGTH_LONG. The toast shows on every path that reached the
        // clipboard, including the pre-11 path.
        Toast.makeText(this, R.string.ALT_4, 1).show();
    }

    /**
     * Copies App.externalAppConfig, the full response stored by the 86 accept branch or by the
     * offline signature. This clip carries no sensitive-content extra.
     */
    @SuppressLint({"NewApi"})
    @TargetApi(11)
    public void onClickCopySignature(View view) {
        if (Build.VERSION.SDK_INT < 11) {
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService("clipboard");
            if (clipboard == null) {
                return;
            }
            clipboard.setText(App.externalAppConfig);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService("clipboard");
            if (clipboard == null) {
                return;
            }
            ClipData clip = ClipData.newPlainText("copylabel", App.externalAppConfig);
            if (clip == null) {
                return;
            }
            clipboard.setPrimaryClip(clip);
        }
        Toast.makeText(this, R.string.ALT_1, 1).show();
    }

    /**
     * Decline handler for the summary screen. It has no extra input, so the signed text is the
     * bare word "Declined" instead of input plus a suffix.
     */
    public void onClickDeclinedOnSummary(View view) {

        App.wipeFlag = false;
        int instruction = App.getInstruction(this);
        switch (instruction) {
            // This branch makes no SDK call. It clears the transaction and finishes with 27 - 4 =
            // 23, the same code the supple-input decline uses for 86.
            case 82: {
                App.clearTransactionState(this);
                setResult(27-4);
                finish();
                break;
            }
            // Shared-key decline. Success stores the data and calls showError("Declined"). Any
            // failure falls to the E_16 dialog after the if chain.
            case 182: {
                try {
                    App.clearTransactionState(this);
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.detailText2 =
                                sessionToken.data;
                        SdkResult loadResult =
                                activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, "Declined",
                                        SecureKeyStore.KeyType.SHARED_KEY, null);
                        if (loadResult.code == 0) {
                            String outData =
                                    loadResult.data;
                            App.frontierBaseCache = outData;
                            showError("Declined");
                            break;
                        }
                        if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                        } else {
                            App.pendingRegistration = true;
                        }
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                    } else {
                        App.pendingRegistration = true;
                    }
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // Asymmetric decline. The OTP is read before the state is cleared, as in the accept
            // branches. This branch uses an else-if chain, so it needs no early breaks.
            case 382: {
                try {
                    String otp = App.getTrxnOtp(this);
                    App.clearTransactionState(this);
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.detailText2 =
                            sessionToken.data;

                        SdkResult loadResult =
                            activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, "Declined",
                                SecureKeyStore.KeyType.ASYMETRIC_KEY, otp);
                        if (loadResult.code == 0) {
                            String externalAppConfig =
                                loadResult.data;
                            App.frontierBaseCache =
                                externalAppConfig;
                            showError("Declined");
                        } else if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,
                                getString(R.string.E_29), -1, false, -99);
                        } else {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,  getString(R.string.E_16), -1, false, -99);
                        }
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                    } else {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                    }
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                        getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // Asks for confirmation before declining. show() returns at once, so this handler ends
            // before the user answers, and the decline happens only in the Yes callback.
            case 582: {

                AlertDialog.Builder alert = new AlertDialog.Builder(App.appContext);
                alert.setTitle(R.string.alert_dialog_title_info);
                alert.setMessage(getString(R.string.MS_C2, App.transferSender));
                alert.setCancelable(false);

                alert.setPositiveButton(R.string.btn_title_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.clearTransactionState(MSign.this);
                        App.transferCancelled = false;
                        App.errorCode = 1;
                        // A fixed marker value and errorCode 1 tell the caller this was a decline.
                        // The result code is the same 27 that a successful 586 accept returns.
                        App.bioAuthValue = "TRANSACTION_DECLINED";
                        MSign.this.setResult(27);
                        MSign.this.finish();
                    }
                });
                // An empty No handler only dismisses the dialog and leaves the activity open. The
                // dialog cannot be cancelled, so Yes or No is the only way out.
                alert.setNegativeButton(R.string.btn_title_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.create().show();
                break;
            }
            default:
                App.pendingRegistration = true;
                showMessageDialog(false, -99,
                        getString(R.string.E_21), -1, false, -99);
                break;
        }
        // maskChars is kept for 582 because this branch has only opened the dialog. Clearing it
        // would take the value away if the user presses No and stays on the screen.
        if (instruction != 582) {
            App.maskChars = null;
        }
    }

    /**
     * Decline handler for the screen with an extra input field. Its branches mirror the accept
     * handler, but the word "Declined" replaces "Accepted", and 586 asks for confirmation instead
     * of signing.
     */
    public void onClickDeclinedOnSuppleInput(View view) {

        App.wipeFlag = false;

        // The input is captured before the switch, so it is read even for 86, which makes no SDK
        // call.
        App.certPinTwoCache = inputField.getText().toString();

        int instruction = App.getInstruction(this);
        switch (instruction) {
            // Finishes with 23 without touching the SDK, the same as the summary decline for 82.
            case 86: {
                App.clearTransactionState(this);
                setResult(23);
                finish();
                break;
            }
            // On success it breaks out of the switch. Otherwise control reaches the shared E_16
            // dialog below the if chain.
            case 186: {

                try {
                    App.clearTransactionState(this);
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.detailText2 =
                                sessionToken.data;
                        SdkResult loadResult =
                                activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, App.certPinTwoCache + "Declined",
                                        SecureKeyStore.KeyType.SHARED_KEY, null);
                        if (loadResult.code == 0) {
                            String outData =
                                    loadResult.data;
                            App.frontierBaseCache = outData;
                            showError("Declined");
                            break;
                        }
                        if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                        } else {
                            App.pendingRegistration = true;
                        }
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                    } else {
                        App.pendingRegistration = true;
                    }
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // Declined counterpart of the accept 188 branch. On success it stores the Base64 of
            // the result, a pipe and the typed input.
            case 188: {
                try {
                    App.getTrxnOtp(this);
                    App.clearTransactionState(this);
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.detailText2 =
                            sessionToken.data;
                        SdkResult loadResult =
                            activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, App.certPinTwoCache + "Declined",
                                SecureKeyStore.KeyType.SHARED_KEY, null);
                        if (loadResult.code == 0) {
                            String externalAppConfig =
                                loadResult.data;
                            // response is the result joined with the entered input, then encoded
                            App.frontierBaseCache =
                                Base64Util.getInstance(false)
                                    .encode(
                                        (externalAppConfig + "|"
                                            + App.certPinTwoCache).getBytes("UTF-8"));
                            showError("Declined");
                        } else if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,
                                getString(R.string.E_29), -1, false, -99);
                        } else {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,
                                getString(R.string.E_16), -1, false, -99);
                        }
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                    } else {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                    }
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                        getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // Declined counterpart of the accept 386 branch, using the OTP and the asymmetric key.
            // The signed text is, for example, "1234Declined".
            case 386: {
                try {
                    String otp = App.getTrxnOtp(this);
                    App.clearTransactionState(this);
                    SdkResult sessionToken = activeSession.deriveTransactionToken(null);
                    if (sessionToken.code == 0) {
                        App.detailText2 =
                                sessionToken.data;

                        SdkResult loadResult =
                                activeSession.authenticateByKeyType("UNICORN-X", App.maskChars, App.certPinTwoCache + "Declined",
                                        SecureKeyStore.KeyType.ASYMETRIC_KEY, otp);

                        if (loadResult.code == 0) {
                            String externalAppConfig =
                                    loadResult.data;
                            App.frontierBaseCache =
                                    externalAppConfig;
                            showError("Declined");
                        } else if (loadResult.code == -1001) {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,
                                    getString(R.string.E_29), -1, false, -99);
                        } else {
                            App.pendingRegistration = true;
                            showMessageDialog(false, -99,
                                    getString(R.string.E_16), -1, false, -99);
                        }
                    } else if (sessionToken.code == -1001) {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                                getString(R.string.E_16), -1, false, -99);
                    } else {
                        App.pendingRegistration = true;
                        showMessageDialog(false, -99,
                                getString(R.string.E_16), -1, false, -99);
                    }
                } catch (Throwable th) {
                    App.pendingRegistration = true;
                    showMessageDialog(false, -99,
                            getString(R.string.E_16), -1, false, -99);
                }
                break;
            }
            // This dialog has the same text and outcome as the summary 582 branch, and maskChars
            // is again kept after the switch.
            case 586: {

                AlertDialog.Builder alert = new AlertDialog.Builder(App.appContext);
                alert.setTitle(R.string.alert_dialog_title_info);
                alert.setMessage(getString(R.string.MS_C2, App.transferSender));
                alert.setCancelable(false);

                alert.setPositiveButton(R.string.btn_title_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.clearTransactionState(MSign.this);
                        App.transferCancelled = false;
                        App.errorCode = 1;
                        App.bioAuthValue = "TRANSACTION_DECLINED";
                        MSign.this.setResult(27);
                        MSign.this.finish();
                    }
                });
                alert.setNegativeButton(R.string.btn_title_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.create().show();
                break;
            }
            default:
                App.pendingRegistration = true;
                showMessageDialog(false, -99,
                    getString(R.string.E_21), -1, false, -99);
                break;
        }
        // This must name the same instruction as the dialog branch above, 586 here and 582 in the
        // summary handler, or the value would be cleared while the dialog is still open.
        if (instruction != 586) {
            App.maskChars = null;
        }

    }

    /**
     * The fingerprint sign-in button passes straight through to finishLogin.
     */
    public void onClickFPSignIn(View view) {
        finishLogin();
    }

    /**
     * Finishes with 28 only when fetchLicense returns true. Otherwise the activity stays open.
     */
    public void onClickGenerateOTP(View view) {

        if (!fetchLicense()) {
            return;
        }
        setResult(28);
        finish();
    }

    /**
     * Signs the three text fields joined together as one string with the SDK. It stores the full
     * response and its split form in App the same way the 86 accept does.
     */
    public void onClickGenerateOfflineSignature(View view) {

        try {
            // The fields are joined in a fixed order with no separator. For example, "12", "34"
            // and "56" give "123456", so changing the order changes what is signed.
            String chtxt =
                pinInput.getText().toString()
                    + confirmInput.getText().toString()
                    + passwordInput.getText().toString();
            SdkResult signResult = activeSession.authenticateWithData(
                "UNICORN-X",
                App.maskChars,
                chtxt);

            if (signResult.code == 0) {
                App.externalAppConfig = signResult.data;
                App.frontierBaseCache =
                    (TextUtil.splitInHalves(App.externalAppConfig));
            } else if (signResult.code == -1001) {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
            } else {
                App.pendingRegistration = true;
                showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
            }

        } catch (Throwable th) {
            App.pendingRegistration = true;
            showMessageDialog(false, -99, getString(R.string.E_16), -1, false, -99);
        }

        // These three steps run on every path, including after a failure dialog was requested.
        // maskChars is cleared and the activity finishes with 22 whether or not signing succeeded.
        App.maskChars = null;
        setResult(22);
        finish();
    }

    /**
     * Hides the notification banner. INVISIBLE keeps the banner's space in the layout, unlike
     * GONE.
     */
    public void onClickNotificationLabelClose(View view) {

        LinearLayout notificationLayout = (LinearLayout) findViewById(R.id.ll_notification_banner);
        notificationLayout.setVisibility(View.INVISIBLE);
    }
}
