package au.com.belvivik.msign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import au.com.belvivik.msign.network.EnvironmentChecker;
import au.com.belvivik.msign.network.NetworkUtils;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.security.AccessibilityHelper;
import au.com.belvivik.msign.security.ApkIntegrityChecker;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.security.CipherFactory;
import au.com.belvivik.msign.security.CryptoUtils;
import au.com.belvivik.msign.security.InstalledAppChecker;
import au.com.belvivik.msign.security.SignatureVerifier;
import au.com.belvivik.msign.i.DisplayConfig;
import au.com.belvivik.msign.ui.PackageChecker;
import au.com.belvivik.msign.ui.PinPadCompoundView;
import au.com.belvivik.msign.ui.Resize;
import au.com.belvivik.msign.ui.RuntimeChecker;

import app.crypto.KeyRecord;
import app.crypto2.SecureKeyStore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

public class Registration extends AppCompatActivity {

	static EditText codeInput;
	BroadcastReceiver bootReceiver;
	private Cipher cipher = CipherFactory.newCipher();
	private boolean fingerprintListening;
	private boolean finishPending;

	static Handler handler;

	private static PushRegisterTask configTask;
	private static ProfileTask verifyTask;
	private static RequestPublicKeyTask checkTask;
	private static PinTask activationTask;
	private static ConfigFetchTask confTask;
	private static ConfigLoadTask confCodeTask;
	private static StatusCheckTask fetchTask;
	static Button startButton;
	static boolean accountFlag;
	static PinPadCompoundView pinPad;
	static String enteredCode;
	static char[] pinChars;
	ErrorDialogFragment dialogFragment = null;
	AlertDialog errorDialog = null;
	AlertDialog secondaryDialog = null;
	ProgressDialog progressDialog = null;
	SharedPreferences prefs = null;
	SecureKeyStore appProfile = null;
	boolean activityFlag = false;

	public void onClickStartActivation(View v) {

		ApkIntegrityChecker.verifyApkChecksum(getApplicationContext());
		au.com.belvivik.msign.network.SignatureVerifier.checkSignature(getApplicationContext());
		SignatureVerifier.verifyAppSignature(getApplicationContext());
		InstallerChecker.verifyInstaller(getApplicationContext());
		AppTimeDiff.runChecks(getApplicationContext());
		EnvironmentChecker.checkEnvironment(getApplicationContext());
		RuntimeChecker.initDebugState(getApplicationContext());
		DisplayConfig.loadSettings(getApplicationContext());
		PackageChecker.checkAllowedPackage(getApplicationContext());
		InstalledAppChecker.checkInstalledApps(getApplicationContext());

		// Compare the digest of a packaged entry with the stored or expected value
		try {
			String apkPath = getApplicationInfo().sourceDir;

			java.util.jar.JarFile jarFile = new java.util.jar.JarFile(apkPath);
			java.util.jar.JarEntry configEntry = jarFile.getJarEntry(Resize.stageEntryName);

			if (configEntry != null) {
				java.security.MessageDigest digest = java.security.MessageDigest.getInstance(Resize.digestAlgorithm);
				java.io.InputStream is = jarFile.getInputStream(configEntry);
				byte[] buf = new byte[1024];
				int rLen;
				while ((rLen = is.read(buf)) != -1) {
					digest.update(buf, 0, rLen);
				}
				byte[] hashBytes = digest.digest();

				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < hashBytes.length; i++) {
					// Each byte becomes exactly two lowercase hex digits. Adding 0x100 forces a
					// third digit, which substring(1) drops, so 0x0a gives 266, then "10a", then
					// "0a", and -1 gives 511, then "1ff", then "ff".
					sb.append(Integer.toString((hashBytes[i] & 0xff) + 0x100, 16).substring(1));
				}

				// On the first run nothing is stored yet, so the digest is checked against the
				// resource value and saved only on a match. Later runs compare against the saved
				// value.
				String storedHash = App.getPreferenceString(this, getString(R.string.stage_));
				if (storedHash == null) {
					String expectedHash = getString(R.string.stage_);
					if (sb.toString().equals(expectedHash)) {
						App.saveKeyedValueAlt(this, expectedHash);
					} else {
						showErrorDialog(false, -99, stageErrorMessage(), -1, false, -99);
					}
				} else if (!sb.toString().equals(storedHash)) {
					showErrorDialog(false, -99, stageErrorMessage(), -1, false, -99);
				}
			}

		} catch (Throwable e) {
			// Any failure while reading or hashing the entry shows the same error as a digest
			// mismatch.
			showErrorDialog(false, -99, stageErrorMessage(), -1, false, -99);
		}

		// Same digest comparison for a second packaged entry, which accepts two expected values
		try {
			String apkPath = getApplicationInfo().sourceDir;

			java.util.jar.JarFile jarFile = new java.util.jar.JarFile(apkPath);
			java.util.jar.JarEntry configEntry = jarFile.getJarEntry(Resize.chuckEntryName);

			if (configEntry != null) {
				java.security.MessageDigest digest = java.security.MessageDigest.getInstance(Resize.digestAlgorithm);
				java.io.InputStream is = jarFile.getInputStream(configEntry);
				byte[] buf = new byte[1024];
				int rLen;
				while ((rLen = is.read(buf)) != -1) {
					digest.update(buf, 0, rLen);
				}
				byte[] hashBytes = digest.digest();

				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < hashBytes.length; i++) {
					sb.append(Integer.toString((hashBytes[i] & 0xff) + 0x100, 16).substring(1));
				}

				// This entry passes if its digest matches either of two resource values. When the
				// stored value is missing or differs, the second value is still accepted and
				// saved.
				String expectedHash = getString(R.string.chuck_);
				String expectedHash2 = getString(R.string.chucku_);
				String storedHash = App.getPreferenceValue(this, expectedHash);

				if (storedHash == null) {
					if (sb.toString().equals(getString(R.string.chuck_))) {
						App.saveKeyedValue(this, getString(R.string.chuck_));
					} else if (!sb.toString().equals(expectedHash2)) {
						// App.appReady is set before each error for this entry, but never before
						// the errors for the first entry.
						App.appReady = true;
						showErrorDialog(false, -99, chuckErrorMessage(), -1, false, -99);
					} else {
						App.saveKeyedValue(this, expectedHash2);
					}
				} else if (sb.toString().equals(storedHash)) {
					App.saveKeyedValue(this, storedHash);
				} else if (!sb.toString().equals(expectedHash2)) {
					App.appReady = true;
					showErrorDialog(false, -99, chuckErrorMessage(), -1, false, -99);
				} else {
					App.saveKeyedValue(this, expectedHash2);
				}
			}

		} catch (Throwable e) {
			App.appReady = true;
			showErrorDialog(false, -99, chuckErrorMessage(), -1, false, -99);
			e.printStackTrace();
		}

		// Device environment checks; each failure shows the E_49 error
		try {
			if (Build.TAGS != null && Build.TAGS.contains(Resize.flaggedBuildTag)) {
				showErrorDialog(false, -99,
						CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"),
						-1, false, -99);
			}

			// The inner try blocks keep a file or native-call failure from skipping the checks
			// that follow.
			try {
				if (!new File(Resize.requiredFilePath).exists()) {
					showErrorDialog(false, -99,
							CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"),
							-1, false, -99);
				}
			} catch (Throwable t) {
			}

			try {
				if (new File(Resize.flaggedFilePath).exists()) {
					showErrorDialog(false, -99,
							CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"),
							-1, false, -99);
				}
			} catch (Throwable t) {
			}

			AppTimeDiff.checkInstalledApps(this);
			String[] appPkgs = Resize.retrievePositionRts();
			// The package names are decoded in place before the set is built. Any installed
			// package whose name is in the set shows E_49.
			for (int j = 0; j < appPkgs.length; ++j) {
				appPkgs[j] = CryptoUtils.decodeBase64Quietly(appPkgs[j]);
			}
			Set<String> dPkgs = new HashSet<String>(Arrays.asList(appPkgs));
			List<ApplicationInfo> appList = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo ai : appList) {
				if (dPkgs.contains(ai.packageName)) {
					showErrorDialog(false, -99,
							CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"),
							-1, false, -99);
				}
			}

			AppTimeDiff.checkDebugPath(this);
			String[] dbgLoc = new String[]{ Resize.probeFileName, Resize.secondProbeDir, Resize.thirdProbeDir, Resize.fourthProbeDir, Resize.fifthProbeDir, Resize.sixthProbeDir, Resize.seventhProbeDir, Resize.eighthProbeDir, Resize.ninthProbeDir };
			// The bound of 9 matches the length of dbgLoc. The loop stops at the first path found,
			// so it shows at most one dialog.
			for (int j = 0; j < 9; ++j) {
				String sys = dbgLoc[j];
				if ((new File(sys + Resize.probeFileName).exists())) {
					showErrorDialog(false, -99,
							CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"),
							-1, false, -99);
					break;
				}
			}

			AppTimeDiff.linkSystemPath(this);
			new AppTimeDiff().runNativeChecks();
			try {
				// A result of 0 from action() counts as a hit. Exceptions from the native call are
				// ignored.
				if (action(Resize.nativeCheckTarget) == 0) {
					showErrorDialog(false, -99,
							CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"),
							-1, false, -99);
				}
			} catch (Exception e) {
			}

			try {
				if (action(Resize.fifthProbeDir + Resize.nativeCheckSuffix) == 0) {
					showErrorDialog(false, -99,
							CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8"),
							-1, false, -99);
				}
			} catch (Exception e) {
			}

		} catch (Throwable t) {
		}

		boolean er;
		String erB2;
		int erNo3;

		// This comparison runs first and returns on a mismatch. If encoding fails, the dialog is
		// still shown, with an empty message.
		if (App.tickD != App.shiftedFlag4) {
			byte[] errMsg = new byte[0];
			try {
				errMsg = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			showErrorDialog(false, -99, errMsg, -1, false, -99);
			return;
		}

		// On a mismatch here the activity does not return. It falls through to showMessageDialog
		// with the decoded E_18 text.
		if (App.tickJ != App.shiftedFlag1) {
			er = false;
			erNo3 = -99;
			erB2 = CryptoUtils.decodeBase64(getString(R.string.E_18));
		} else {
			if (App.tickG != App.shiftedFlag2) {
				showErrorDialog(false, -99, tickGErrorMessage(), -1, false, -99);
				return;
			}
			// For tickO and tickP the error fires on equality, not on a mismatch as with the other
			// tick fields.
			if (App.tickO == App.shiftedFlag10) {
				showErrorDialog(false, -99, tickMatchErrorMessage(), -1, false, -99);
				return;
			}
			if (App.tickP == App.shiftedFlag11) {
				showErrorDialog(false, -99, tickMatchErrorMessage(), -1, false, -99);
				return;
			}
			if (App.tickF != App.shiftedFlag5) {
				showErrorDialog(false, -99, tickFErrorMessage(), -1, false, -99);
				return;
			}
			if (App.tickA != App.shiftedFlag9) {
				showErrorDialog(false, -99, stageErrorMessage(), -1, false, -99);
				return;
			}
			if (App.tickB != App.shiftedFlag6) {
				showErrorDialog(false, -99, chuckErrorMessage(), -1, false, -99);
				return;
			}
			if (App.tickC != App.shiftedFlag7) {
				showErrorDialog(false, -99, tickCErrorMessage(), -1, false, -99);
				return;
			}
			if (App.tickE != App.shiftedFlag3) {
				showErrorDialog(false, -99, tickEErrorMessage(), -1, false, -99);
				return;
			}

			if (NetworkUtils.isNetworkConnected(this)) {
				// A registration id is requested when it is null or empty. Config handling then
				// continues without waiting for it.
				if ((App.getRegId(this) == null) || App.getRegId(this).equals("")) {
					requestRegId();
				}
				// When URL config is present, the URL location fetches and returns, and the local
				// location applies the bundled asset. Any other location does nothing. With URL
				// config missing, the activity finishes with RESULT_OK.
				if (!App.isUrlConfigMissing(this)) {
					if (AppConfig.configLocation == AppConfig.ConfigLocation.APP_CONFIG_LOCATION_URL) {
						fetchConfig(ServerEndpoint.resolveBaseUrl(this) + "/rse/fetchConfig", "MOBILE");
						return;
					}
					if (AppConfig.configLocation == AppConfig.ConfigLocation.APP_CONFIG_LOCATION_LOCAL) {
						applyConfig(App.readAsset(this, "appconfig.json"), -1);
					}
					return;
				}
				setResult(Activity.RESULT_OK);
				finish();
				return;
			}

			// Offline case: er is true and the message is passed as the resource id E_3, not as
			// text.
			er = true;
			erNo3 = R.string.E_3;
			erB2 = null;
		}

		showMessageDialog(er, erNo3, erB2, -1, false, -99);

	}

	public void onClickUseFingerprint(View view) {

		useFingerprint();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// FLAG_SECURE is set before the content view, so the window is never shown without it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(App.retryCount);

		// The background is switched only on the sign-in or welcome layout, and only when the SDK
		// reports more than one API key.
		if (App.sdkHandle != null && (App.retryCount == R.layout.sc_signin || App.retryCount == R.layout.sc_welcome)) {
			String[] apikeys = App.sdkHandle.getApiKeys();
			if (apikeys != null && apikeys.length > 1) {
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_activity_top);
				rl.setBackgroundResource(R.drawable.background_wc_mp);
			}
		}

		RuntimeChecker.hasSuspiciousMapping();
		App.appContext = this;

		if (dialogFragment != null) {
			dialogFragment.w1();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
		}

		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (App.appConfigHolder == null) {
			if (App.attemptCount == 1) {
				App.appConfigHolder = new KeyRecord();
			}
		}

		prefs = getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
		appProfile = App.getExternalSdkConfig(this, App.appConfigHolder.getConfigKey());
		App.setSdkVersion(this, appProfile.getSdkVersion());

		accountFlag = AccessibilityHelper.isAccessibilityEnabled(this);

		getSupportActionBar().t(true);
		getSupportActionBar().s(true);
		getSupportActionBar().u(R.drawable.action_bar_icon);

		setTitle(getString(App.flagSlotC4));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		// Menus by state: 1 and 11 get none, 13 gets the reset menu, and all others get the
		// registration menu. Returning true still shows an empty menu.
		if (App.attemptCount != 1) {
			if (App.attemptCount == 13) {
				inflater.inflate(R.menu.menu_msign_with_reset, menu);
			} else if (App.attemptCount == 11) {
				// no menu in this state
			} else {
				inflater.inflate(R.menu.menu_registration, menu);
			}
		}

		return true;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (App.attemptCount == 10) {
				onBackInStateTen();
			} else if (App.attemptCount == 13) {
				onBackInStateThirteen();
			} else if (App.attemptCount == 2 || (App.attemptCount == 3 && App.isActivated(this)
					&& (prefs.getString("profile_name_location_key", "USER_CHOSEN_PROFILE_NAME").equals("SERVER_ASSIGNED_PROFILE_NAME")
					&& AppConfig.configLocation == AppConfig.ConfigLocation.APP_CONFIG_LOCATION_LOCAL))) {

				App.timeoutFlag = true;
				App.connected = false;

			} else {

				// Every other back press stops pending handler messages and cancels all seven
				// tasks. The tasks are static, so this also reaches tasks started by an earlier
				// instance.
				App.hasActiveTrxn = true;
				App.profileFlag = false;

				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
				}

				if (configTask != null) {
					configTask.cancel(true);
				}
				if (verifyTask != null) {
					verifyTask.cancel(true);
				}
				if (fetchTask != null) {
					fetchTask.cancel(true);
				}
				if (checkTask != null) {
					checkTask.cancel(true);
				}
				if (activationTask != null) {
					activationTask.cancel(true);
				}
				if (confTask != null) {
					confTask.cancel(true);
				}
				if (confCodeTask != null) {
					confCodeTask.cancel(true);
				}

				if (dialogFragment != null) {
					dialogFragment.w1();
				}

				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}

		// The super call always runs, so the default back behaviour still follows the state
		// handling above.
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.menu_config:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_config);
				return true;

			case R.id.menu_about:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_about_registration);
				return true;

			case R.id.menu_about_msign:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_about_msign);
				return true;

			case R.id.menu_about_regcomplete:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_about_registration_complete);
				return true;

			case R.id.menu_reset:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_reset);
				return true;

			default:
				return super.onOptionsItemSelected(item);

		}

	}

	@Override
	protected void onPause() {

		super.onPause();
		if (bootReceiver != null) {
			unregisterReceiver(bootReceiver);
		}

		// Fingerprint listening is stopped here only on API 30 and above.
		if (fingerprintListening && Build.VERSION.SDK_INT >= 30) {
			stopFingerprintListening();
		}

		// The following runs only when the pause comes from the screen turning off.
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (!powerManager.isScreenOn()) {
			App.appReady = true;

			if (App.attemptCount != 1) {
				App.profileFlag = true;
			} else {
				if (secondaryDialog != null) {
					secondaryDialog.dismiss();
					secondaryDialog = null;
				}

				if (!App.biometricEnabled) {
					App.appReady = true;
				}
			}

			if (App.attemptCount != 4) {
				App.connected = false;
			}

			// otpSpecCache2 is cleared in every state except 4, 11, 12 and 101.
			if (App.attemptCount != 4 && App.attemptCount != 12) {
				if (App.attemptCount != 11 && App.attemptCount != 101) {
					App.otpSpecCache2 = null;
				}
			}
		}

		if (App.profileFlag) {
			try {
				if (App.attemptCount == 4) {
					if (codeInput == null) {
						codeInput = (EditText) findViewById(R.id.et_entercode);
					}

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}

					if (AppConfig.logEnabled) {
						// clone() copies the PIN array, so later clearing of the pin pad's buffer
						// leaves this copy intact.
						pinChars = pinPad.getPinValue().clone();
					} else {
						enteredCode = codeInput.getText().toString();
					}
				} else if (App.attemptCount == 6) {
					EditText choosePin = (EditText) findViewById(R.id.et_selectpin);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(choosePin.getWindowToken(), 0);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}

				} else if (App.attemptCount == 7) {
					EditText confirmPin = (EditText) findViewById(R.id.et_confirmpin);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(confirmPin.getWindowToken(), 0);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				}

				if (dialogFragment != null) {
					dialogFragment.w1();
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (errorDialog != null) {
					errorDialog.dismiss();
				}

			} catch (Exception ex) {

			}

			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			if (configTask != null) {
				configTask.cancel(true);
			}
			if (verifyTask != null) {
				verifyTask.cancel(true);
			}
			if (fetchTask != null) {
				fetchTask.cancel(true);
			}
			if (checkTask != null) {
				checkTask.cancel(true);
			}
			if (activationTask != null) {
				activationTask.cancel(true);
			}
			if (confTask != null) {
				confTask.cancel(true);
			}
			if (confCodeTask != null) {
				confCodeTask.cancel(true);
			}

			// State 1 is never recorded as the previous state, and it never finishes here.
			if (App.attemptCount != 1) {
				App.previousAttemptCount = App.attemptCount;
			}

			if (App.attemptCount != 1) {
				if (finishPending) {
					finishPending = false;
					finish();
				}
			}

		} else {
			try {
				if (dialogFragment != null) {
					dialogFragment.w1();
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (errorDialog != null) {
					errorDialog.dismiss();
				}
			} catch (Exception ex) {

			}
		}

		// resetPending is cleared on every pause, whichever branch ran.
		App.resetPending = false;

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 1002) {

			App.biometricEnabled = false;
			// After request 1002, biometrics are always turned off. The flow continues only when
			// both App.connected and App.ready are set.
			if (App.connected && App.ready) {
				continueAfterPermissions();
			}

		}

	}

}
