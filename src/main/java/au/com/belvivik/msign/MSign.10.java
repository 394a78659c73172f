/*
 * Runs the sign-in screen. At creation it picks its layout, its server URL and its start state,
 * and it builds an options menu for reset and for profile actions. The sign-in button runs a chain
 * of package-digest, device-environment and flag-pair checks. Each failed check hands an error
 * payload to resetControls. If every check passes, the activity finishes with RESULT_OK, and other
 * choices finish it with codes 30, 312 or 313 for the caller to act on. Behaviour depends heavily
 * on shared statics in App: attemptCount selects per-screen handling, and profileFlag decides
 * whether onPause does a full teardown that cancels the static tasks and handler shared by every
 * instance.
 */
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
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.security.RsaSignatureVerifier;
import au.com.belvivik.msign.security.TextDecoder;
import au.com.belvivik.msign.ui.Resize;
import au.com.belvivik.msign.ui.RuntimeChecker;

import app.crypto.KeyRecord;
import app.crypto2.SecureKeyStore;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;

public class MSign extends androidx.appcompat.app.c_2 implements au.com.belvivik.msign.i.FingerprintAuthHandler.AuthListener,
		au.com.belvivik.msign.MapReadyCallback {

	SignCallback dialogFragment = null;
	ProgressDialog progressDialog = null;
	AlertDialog alertDialog = null;
	/**
	 * Static, so it is shared by all instances; onCreate assigns it each time, so it is null until
	 * the first onCreate runs.
	 */
	static SharedPreferences prefs;

	SecureKeyStore activeSession = null;

	AlertDialog errorDialog = null;
	AlertDialog errorDialog2 = null;
	TextView titleView = null;
	TextView detailView = null;

	EditText pinInput = null;
	EditText confirmInput = null;
	EditText passwordInput = null;

	ImageView logoView = null;

	boolean dialogShown = false;

	TextView messageView = null;

	TextView detailText2 = null;

	LinearLayout buttonBar = null;

	static Button primaryButton;

	/**
	 * Static, so it is shared across instances; onPause always clears it.
	 */
	static boolean isProcessing;

	/**
	 * Read only in onPause, together with the API-level gate, to decide whether cancelPendingWork
	 * runs.
	 */
	private boolean isPaused;
	/**
	 * Used once: onPause finishes the activity and clears this flag, but only during a profileFlag
	 * teardown for screens other than 14 and 15.
	 */
	private boolean finishOnResume;

	AlertDialog mapDialog = null;

	OverlayView overlayView = null;

	/**
	 * Static countdown that onPause always cancels and nulls, so no tick can reach a paused
	 * screen.
	 */
	static CountDownTimer timer;

	private au.com.belvivik.msign.biometric.BiometricAuthenticator dataStore = null;
	private au.com.belvivik.msign.i.FingerprintAuthHandler authHelper = null;

	BroadcastReceiver receiver;

	private Menu optionsMenu = null;

	Cipher cipher;

	/**
	 * These task references and the handler below are static, so they outlive one activity
	 * instance; onPause cancels them all when profileFlag is set.
	 */
	private static RetryTransactionTask checkTask;
	private static FetchTask pendingTask;
	private static VerifyTask initTask;
	private static List<CacheTask> activeTasks;
	static Handler handler;

	boolean confirmed = false;

	AlertDialog confirmDialog = null;
	AlertDialog infoAlert = null;

	boolean awaitingReset = false;

	boolean fingerprintChanged = false;

	/**
	 * Runs every check in sequence. A failed digest or environment check calls resetControls but
	 * does not return, so later checks still run. A failed flag-pair or app-mode check returns at
	 * once. Reaching the end resets App.mobileSet and finishes with RESULT_OK.
	 */
	public void onClickSignIn(View view)
	{
		// Compare the digest of a packaged entry with the stored or expected value
		try {
			// Opens the installed package file as a jar so a named entry can be hashed in
			// 1024-byte chunks.
			final JarFile jarFile = new JarFile(getApplicationInfo().sourceDir);
			final ZipEntry zipEntry = jarFile.getEntry((Resize.C));
			if (zipEntry != null) {
				final MessageDigest digest = MessageDigest.getInstance((Resize.D));
				final InputStream inputStream = jarFile.getInputStream(zipEntry);

				final byte[] buffer = new byte[1024];
				int bytesRead;

				while ((bytesRead = inputStream.read(buffer)) != -1) {
					digest.update(buffer, 0, bytesRead);
				}

				final byte[] digestBytes = digest.digest();
				final StringBuffer stringBuffer = new StringBuffer();

				for (int i = 0; i < digestBytes.length; i++) {
					// Adding 0x100 forces three hex digits and substring(1) drops the leading one,
					// so every byte gives exactly two digits. For example, byte 0x0A becomes
					// 10+256=266, which is "10a", which becomes "0a".
					stringBuffer.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));
				}

				final String calculatedDigest = stringBuffer.toString();
				// When no value is stored yet, the resource value is the reference, and a match is
				// saved for later runs. Once a value is stored, only that stored value is
				// accepted.
				final String storedDigest = App.getStoredStageDigest(this, getString(R.string.stage_));

				if (storedDigest == null) {
					final String expectedDigest = getString(R.string.stage_);
					if (calculatedDigest.equals(expectedDigest)) {
						App.storeStageDigest(this, expectedDigest);
					} else {
						resetControls(false, ((-99)), buildTamperReportOffset7(), ((-1)), false, ((-99)));
					}
				} else {
					if (!calculatedDigest.equals(storedDigest)) {
						resetControls(false, ((-99)), buildTamperReportOffset7(), ((-1)), false, ((-99)));
					}
				}
			}
		} catch (Throwable ignored) {
			resetControls(false, ((-99)), buildTamperReportOffset7(), ((-1)), false, ((-99)));
		}
		// Second entry may match either of two expected digests
		try {
			final String sourceDir = getApplicationInfo().sourceDir;
			final JarFile jarFile = new JarFile(sourceDir);
			final ZipEntry zipEntry = jarFile.getEntry((Resize.E));
			if (zipEntry != null) {
				final MessageDigest digest = MessageDigest.getInstance((Resize.D));
				final InputStream inputStream = jarFile.getInputStream(zipEntry);
				final byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					digest.update(buffer, 0, bytesRead);
				}
				final byte[] digestBytes = digest.digest();
				final StringBuffer stringBuffer = new StringBuffer();
				for (int i = 0; i < digestBytes.length; i++) {
					stringBuffer.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));
				}
				final String calculatedDigest = stringBuffer.toString();
				// This entry accepts either of two resource values, and whichever one matches is
				// stored. A mismatch against both sets App.appReady before the report.
				final String secondDigest = getString(R.string.chuck_);
				final String secondDigestB = getString(R.string.chucku_);
				final String storedDigest = App.getStoredChuckDigest(this, secondDigest);
				if (storedDigest == null) {
					final String expectedDigest = getString(R.string.chuck_);
					if (calculatedDigest.equals(expectedDigest)) {
						App.storeChuckDigest(this, expectedDigest);
					} else {
						if (!calculatedDigest.equals(secondDigestB)) {
							App.appReady = true;
							resetControls(false, ((-99)), buildTamperReport(), ((-1)), false, ((-99)));
						} else {
							App.storeChuckDigest(this, secondDigestB);
						}
					}
				} else {
					if (calculatedDigest.equals(storedDigest)) {
						// Re-stores the same value on a match, so the stored digest stays in
						// place.
						App.storeChuckDigest(this, storedDigest);
					} else {
						if (!calculatedDigest.equals(secondDigestB)) {
							App.appReady = true;
							resetControls(false, ((-99)), buildTamperReport(), ((-1)), false, ((-99)));
						} else {
							App.storeChuckDigest(this, secondDigestB);
						}
					}
				}
			}
		} catch (Throwable ignored) {
			App.appReady = true;
			resetControls(false, ((-99)), buildTamperReport(), ((-1)), false, ((-99)));
			ignored.printStackTrace();
		}
		// Device environment checks
		try {
			// Build.TAGS may be null, so it is null-checked before the contains test.
			String tags = Build.TAGS;
			if (tags != null && tags.contains((Resize.a)))
			{
				resetControls(false, ((-99)), TextDecoder.decode(getString(R.string.E_49)).getBytes("UTF-8"), ((-1)), false, ((-99)));
			}
			try {
				final File file = new File(Resize.b);
				// Unlike the next path check, this one reports when the file is absent.
				if (!file.exists()) {
					resetControls(false, ((-99)), TextDecoder.decode(getString(R.string.E_49)).getBytes("UTF-8"), ((-1)), false, ((-99)));
				}
			} catch (Throwable ignored) {

			}
			try {
				final File file = new File((Resize.c));
				if (file.exists()) {
					resetControls(false, ((-99)), TextDecoder.decode(getString(R.string.E_49)).getBytes("UTF-8"), ((-1)), false, ((-99)));
				}
			} catch (Throwable ignored) {

			}
			AppTimeDiff.g(this);
			// Decodes each listed package name in place and loads them into a hash set, so each
			// installed application costs only one lookup.
			final String[] positionRts = Resize.retrievePositionRts();
			for (int i = 0; i < positionRts.length; i++) {
				positionRts[i] = TextDecoder.decodeQuietly(positionRts[i]);
			}
			final Set<String> packageSet = new HashSet<>(Arrays.asList(positionRts));
			final List<ApplicationInfo> installedApps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			for (final ApplicationInfo appInfo : installedApps) {
				if (packageSet.contains(appInfo.packageName)) {
					resetControls(false, ((-99)), TextDecoder.decode(getString(R.string.E_49)).getBytes("UTF-8"), ((-1)), false, ((-99)));
				}
			}
			AppTimeDiff.h(this);
			final String[] permissionKeys = {
					(Resize.e),
					(Resize.f_2),
					(Resize.g),
					(Resize.h),
					(Resize.s),
					(Resize.i),
					(Resize.j),
					(Resize.L),
					(Resize.M)
			};
			for (int j = 0; j < permissionKeys.length; j++) {
				// Each prefix has Resize.e appended. The first existing path reports, and the
				// break stops further reports from this loop.
				final File file = new File((permissionKeys[j] + (Resize.e)));
				if (file.exists()) {
					resetControls(false, ((-99)), TextDecoder.decode(getString(R.string.E_49)).getBytes("UTF-8"), ((-1)), false, ((-99)));
					break;
				}
			}
			AppTimeDiff.k(this);
			final AppTimeDiff appTimeDiff = new AppTimeDiff();
			appTimeDiff.e();
			try {
				// A zero result from action reports. Exceptions from action are swallowed, so a
				// failing probe counts as a pass.
				if (action((Resize.d)) == 0) {
					resetControls(false, ((-99)), TextDecoder.decode(getString(R.string.E_49)).getBytes("UTF-8"), ((-1)), false, ((-99)));
				}
			} catch (Exception ignored) {

			}
			try {
				if (action(((Resize.s) + (Resize.r)))  == 0) {
					resetControls(false, ((-99)), TextDecoder.decode(getString(R.string.E_49)).getBytes("UTF-8"), ((-1)), false, ((-99)));
				}
			} catch (Exception ignored) {

			}
		} catch (Throwable ignored) {
		}
		// Each pair normally has to match, but tickO and tickP report when they are equal. The
		// first failing pair reports and returns, so later pairs are never compared.
		if (App.tickD != App.shiftedFlag4) {
			// Starts as an empty array so resetControls still gets a non-null payload if encoding
			// fails.
			byte[] errorMessage = new byte[0];
			try {
				errorMessage = TextDecoder.decode(getString(R.string.E_49)).getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			resetControls(false, ((-99)), errorMessage, ((-1)), false, ((-99)));
			return;
		}
		// This pair alone shows a plain message dialog instead of a tamper payload.
		if (App.tickJ != App.shiftedFlag1) {
			final String message = TextDecoder.decode(getString(R.string.E_18));
			showMessageDialog(false, -99, message, -1, false, -99);
			return;
		}
		if (App.tickG != App.shiftedFlag2) {
			resetControls(false, ((-99)), buildTamperReportIncremented(), ((-1)), false, ((-99)));
			return;
		}
		if (App.tickF != App.shiftedFlag5) {
			resetControls(false, ((-99)), buildTamperReportOffset3(), ((-1)), false, ((-99)));
			return;
		}
		if (App.tickI != App.shiftedFlag8) {
			resetControls(false, ((-99)), buildTamperReportWithExtra(), ((-1)), false, ((-99)));
			return;
		}
		if (App.tickO == App.shiftedFlag10) {
			resetControls(false, ((-99)), buildTamperReportWithExtra(), ((-1)), false, ((-99)));
			return;
		}
		if (App.tickP == App.shiftedFlag11) {
			resetControls(false, ((-99)), buildTamperReportWithExtra(), ((-1)), false, ((-99)));
			return;
		}

		if (App.tickA != App.shiftedFlag9) {
			resetControls(false, ((-99)), buildTamperReportOffset7(), ((-1)), false, ((-99)));
			return;
		}
		if (App.tickB != App.shiftedFlag6) {
			resetControls(false, ((-99)), buildTamperReport(), ((-1)), false, ((-99)));
			return;
		}
		if (App.tickC != App.shiftedFlag7) {
			resetControls(false, ((-99)), buildTamperReportShifted(), ((-1)), false, ((-99)));
			return;
		}
		if (App.tickE != App.shiftedFlag3) {
			resetControls(false, ((-99)), createErrorMessageBytes(), ((-1)), false, ((-99)));
			return;
		}
		// appMode is a pipe-separated list. Only the exact-case tokens "mSign" or "mSignIA" set
		// flagB. For example, "mSign|mCodeOTP" sets flagB, but the mCodeOTP substring lets it
		// pass. "mSignIA" alone, with no received transaction and mobileSet false, shows E_63 and
		// returns.
		final String appMode = App.getAppMode(this);
		if (appMode != null && appMode.length() > 0) {
			boolean flagB = false;
			final Set<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			final StringTokenizer st = new StringTokenizer(appMode, "|");
			while (st.hasMoreTokens()) {
				final String item = st.nextToken();
				set.add(item);
				if (item.equals("mSign") || item.equals("mSignIA")) {
					flagB = true;
				}
			}
			if (flagB && !App.isTrxnReceived(this)) {
				if (!App.mobileSet) {
					if (!appMode.contains("mSignQR")) {
						if (!appMode.contains("mCodeOTP")) {
							showMessageDialog(true, R.string.E_63, null, -1, false, -99);
							return;
						}
					}
				}
			}
		}
		// Cleared before finishing, so the next sign-in evaluates the mobile condition again.
		App.mobileSet = false;
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void onClickSignOffline(View view) {

		// Custom result code that the caller reads as the offline path; no checks run first.
		setResult(30);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Window window = getWindow();
		// FLAG_SECURE makes the window content blocked from screenshots and from display on
		// non-secure screens.
		window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		// App.retryCount holds a layout resource id, which is why it is compared with R.layout
		// values below.
		setContentView(App.retryCount);

		if(App.sdkHandle != null) {
			if (App.retryCount == R.layout.sc_signin || App.retryCount == R.layout.sc_welcome) {
				String[] pNames = App.sdkHandle.getProfileNames();
				// A background for more than one profile is used only when the SDK reports at
				// least two profile names.
				if (pNames != null && pNames.length > 1) {
					RelativeLayout rl = findViewById(R.id.rl_activity_top);
					rl.setBackgroundResource(R.drawable.background_wc_mp);
				}
			}
		}
		RuntimeChecker.hasSuspiciousMapping();

		App.appContext = this;
		if (this.dialogFragment != null) {
			this.dialogFragment.w1();
		}
		try {
			if (this.progressDialog != null && this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only mode 14 creates a missing KeyRecord. Every other mode relies on App.appConfigHolder
		// already being set, because the next lines call getName on it.
		if (App.appConfigHolder == null && (App.attemptCount == 14)) {
			App.appConfigHolder = new KeyRecord();
		}

		prefs = getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);

		activeSession = App.getExternalSdkConfig(this, App.appConfigHolder.getName());

		final String frontierBaseUrl = App.getFrontierBaseUrl(this);
		final String registrationMode = App.getRegistrationMode(this);
		// Uses the frontier base URL only when registration mode is "484" and the URL is
		// non-blank; otherwise it falls back to getFrontierUrl. registrationMode must be non-null
		// because equals is called on it.
		final String url =
				(registrationMode.equals("484") && frontierBaseUrl != null && frontierBaseUrl.trim().length() != 0) ?
						frontierBaseUrl : App.getFrontierUrl(this);
		AppConfig.serverUrl = url;

		C().t(true);
		C().s(true);

		C().u(R.drawable.action_bar_icon);
		setTitle(getString(App.flagSlotC4));

		cipher = null;
		cipher = RsaSignatureVerifier.getDecryptCipher();

		// startedFlag is true only for mode 14 before registration is done. Every other case goes
		// through checkFingerprintFlag instead.
		App.startedFlag = false;
		if (App.attemptCount == 14 && !App.registrationDone) {
			App.startedFlag = true;
		} else {
			checkFingerprintFlag();
		}

		awaitingReset = false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The menu is kept for later use. Returning false while an overlay exists makes Android
		// show no menu at all.
		this.optionsMenu = menu;
		if (this.overlayView != null) {
			return false;
		} else {
			final MenuInflater inflater = getMenuInflater();
			// Mode 21 inflates nothing but still returns true. In offline mode the profile count
			// picks the menu, and App.sdkHandle must be non-null there.
			if(App.attemptCount != 21) {
				if(AppConfig.offlineMode == false) {
					inflater.inflate(R.menu.menu_msign_with_reset, menu);
				}else{
					String[] pNames = App.sdkHandle.getProfileNames();
					if(pNames != null && pNames.length > 1) {
						inflater.inflate(R.menu.menu_msign_with_reset_switch_new_delete_profile, menu);
					}else {
						inflater.inflate(R.menu.menu_msign_with_reset_newprofile, menu);
					}
				}
			}
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_about_msign:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_about_msign);
				return true;
			case R.id.menu_reset:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_reset);
				return true;
			// In mode 14 the chooser opens in place. Other modes clear the mode stack, transaction
			// state and session, then finish with 313 so the caller can switch.
			case R.id.menu_switch_profile:
				if(App.attemptCount == 14) {
					String[] pNames = App.sdkHandle.getProfileNames();
					if(pNames != null) {
						showProfileChooser(pNames);
					}
				}else {
					App.modeStack.clear();
					App.clearTransactionState(this);
					App.resetSession();
					setResult(313);
					finish();
				}
				return true;
			case R.id.menu_new_profile:
				// A fresh KeyRecord replaces the current profile configuration before finishing
				// with 312.
				App.appConfigHolder = new KeyRecord();
				setResult(312);
				finish();
				return true;
			case R.id.menu_delete_profile:
				showMessageDialog(false, -99, null, -99, true, R.layout.dialog_menu_delete_profile);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.receiver != null) {
			// The receiver is unregistered on every pause, so it has to be registered again before
			// the next pause.
			unregisterReceiver(this.receiver);
		}

		// Only runs on Android 11 (API 30) and later, and only when isPaused is set.
		if (this.isPaused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			cancelPendingWork();
		}
		if (authHelper != null) {
			// The fingerprint listener is stopped only when logging is disabled.
			if(AppConfig.logEnabled == false) {
				try {
					authHelper.stopListening();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		isProcessing = false;
		dialogShown = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A pause with the screen off resets app state and sets profileFlag, which forces the full
		// teardown below.
		if (powerManager != null && !powerManager.isScreenOn()) {
			App.appReady = true;
			clearAppState();
			App.profileFlag = true;
			App.tamperFlag = false;
			App.connected = false;
			if (this.alertDialog != null) {
				this.alertDialog.dismiss();
				this.alertDialog = null;
			}
			if (this.mapDialog != null && this.mapDialog.isShowing()) {
				mapDialog.dismiss();

				try {
					SupportMapFragment mf = (SupportMapFragment) t().X(R.id.map);
					if (mf != null) {
						t().i().k(mf).f();
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}

		if (App.profileFlag) {
			// Modes 14 and 15 keep their transaction state and only drop the confirm dialog; all
			// other modes clear it.
			if (App.attemptCount != 14 && App.attemptCount != 15) {
				App.clearTransactionState(this);
			} else {
				if (confirmDialog != null) {
					confirmDialog.dismiss();
					confirmDialog = null;
				}
				if (App.biometricEnabled == false) {
					App.appReady = true;
				}
			}

			if (App.attemptCount == 14) {
				if (this.errorDialog != null) {
					this.errorDialog.dismiss();
				}
				if (errorDialog2 != null) {
					errorDialog2.dismiss();
				}
			}
			// Every step here shares one try, so an exception silently skips the remaining
			// dismissals. Handler and task cancellation after the block still run.
			try {
				if (App.attemptCount == 18) {
					final EditText suppleInput = (EditText) findViewById(R.id.et_suppleInput);

					final InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (im != null) {
						im.hideSoftInputFromWindow(suppleInput.getWindowToken(), 0);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				} else if (App.attemptCount == 16) {
					final EditText pinInput = (EditText) findViewById(R.id.et_pin);
					clearPin();

					final InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (im != null) {
						im.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				}else if(App.attemptCount == 15) {
					if (dataStore != null) {
						dataStore.cancel();
					}
				}
				if (dialogFragment != null) {
					dialogFragment.w1();
				}

				if (infoAlert != null) {
					infoAlert.dismiss();
					infoAlert = null;
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			if(handler!=null) {
				// Passing null removes every pending callback and message on the shared handler.
				handler.removeCallbacksAndMessages(null);
			}
			if(initTask != null) { initTask.cancel(true); }
			if(checkTask != null) { checkTask.cancel(true); }
			if(pendingTask != null) { pendingTask.cancel(true); }
			if(activeTasks != null && activeTasks.size() > 0) {
				for(CacheTask aTask: activeTasks) {
					try {
						aTask.cancel(true);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// The list is emptied after cancelling, so a later pause does not cancel the same
				// tasks again.
				activeTasks.clear();
			}

			if(App.attemptCount != 14 && App.attemptCount != 15) {
				// Records the current screen mode for modes other than 14 and 15.
				App.versionCheckFlag = App.attemptCount;
			}
			if(App.attemptCount != 14 && App.attemptCount != 15) {
				if (finishOnResume) {
					finishOnResume = false;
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
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request 1002 turns biometrics off whatever grantResults says, then picks one follow-up
		// dialog.
		if (requestCode == 1002) {
			App.biometricEnabled = false;
			if(App.transferMode == App.TransferMode.INTER_APP_BLOB) {
				showSessionAlert();
			} else if (App.connected && App.ready) {
				showConfirmDialog();
			} else {
				PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
				// ALT_2 shows only when the screen is on and one of these holds: a version
				// timeout, a single mode-stack entry whose first value is false, or more than one
				// entry. Showing it clears the timeout.
				if((App.versionTimeout || (App.modeStack.size() == 1 && !App.modeStack.firstElement().first) || App.modeStack.size() > 1) && powerManager.isScreenOn()) {
					showResultDialog(R.string.ALT_2);
					App.versionTimeout = false;
				}
			}
		}
	}
}
