package au.com.belvivik.msign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.belvivik.msign.i.DisplayConfig;
import au.com.belvivik.msign.network.EnvironmentChecker;
import au.com.belvivik.msign.network.NetworkSetup;
import au.com.belvivik.msign.network.NetworkUtils;
import au.com.belvivik.msign.network.ServerEndpoint;
import au.com.belvivik.msign.security.ApkIntegrityChecker;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.security.CryptoUtils;
import au.com.belvivik.msign.security.InstalledAppChecker;
import au.com.belvivik.msign.security.RsaSignatureVerifier;
import au.com.belvivik.msign.security.SignatureVerifier;
import au.com.belvivik.msign.ui.KeyPadCompoundView;
import au.com.belvivik.msign.ui.PackageChecker;
import au.com.belvivik.msign.ui.PinPadCompoundView;
import au.com.belvivik.msign.ui.Resize;
import au.com.belvivik.msign.ui.RuntimeChecker;

import app.crypto2.SdkResult;
import app.crypto2.SecureKeyStore;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;

public class Registration extends AppCompatActivity {
	
	/**
	 * These static fields are shared by every instance of this activity and outlive it.
	 */
	static String enteredCode;
	static boolean codeSubmitted;
	static KeyPadCompoundView keyPad;
	static boolean pinLocked = false;
	static PinPadCompoundView pinPad, confirmPinPad, confirmPinPad2;
	private Cipher cipher = RsaSignatureVerifier.getEncryptCipher();
	private static PushRegisterTask configTask;
	private static StatusCheckTask fetchTask;
	static TextView statusText;
	static Button btnCancelRegister;
	ErrorDialogFragment dialogFragment = null;
	AlertDialog errorDialog = null, secondaryDialog = null;
	ProgressDialog progressDialog = null;
	SharedPreferences prefs = null;
	SecureKeyStore userProfile = null;
	
	static boolean fetchInProgress, awaitingLoginResult;

	boolean busy = false;
	static char[] pinChars;

	/**
	 * Runs only while App.appReady is true and clears it as soon as work starts, so repeated calls
	 * do nothing until something sets it true again. When there is no network, no request is sent;
	 * trxnInProgress is set and E_3 is shown.
	 */
	private void checkVersion(boolean verify) {
		String baseUrl = ServerEndpoint.resolveBaseUrl(Registration.this);
		String validateVersionUrl = baseUrl + "/rse/validateVersion";
		URL url = null;
		if (!App.appReady) {
			return;
		}
		if (NetworkUtils.isNetworkConnected(this)) {
			App.appReady = false;
			if (verify) {
				ServerEndpoint ep = new ServerEndpoint();
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("phoneType", "Android");
				headers.put("product", "msign");
				ep.setHeaders(headers);
				ep.setUrl("/rse/validateVersion");
				try {
					url = new URL(validateVersionUrl);
				} catch (MalformedURLException e_1) {
				}
				ep.setParsedUrl(url);
				// With verify set, the version check goes to the server through PushRegisterTask.
				// Otherwise the environment is checked locally.
				configTask = (PushRegisterTask) new PushRegisterTask().execute(ep);
			} else {
				verifyEnvironment(true);
			}
		} else {
			App.trxnInProgress = true;
			showMessageDialog(true, R.string.E_3, null, -1, false, -99);
		}
	}

	/**
	 * Sets the status suffix to " (U)" or " (S)" and then starts registration. There is one
	 * exception: when the pending label already names an existing SDK user, it shows E_64 and
	 * registers nothing.
	 */
	private void confirmPendingUser() {
		String pendingLabel = App.pendingLabel;
		// A null or blank pending label counts as no pending user.
		if (pendingLabel == null || pendingLabel.trim().isEmpty()) {
			App.appConfigHolder.setStatusSuffix(" (U)");
		} else if (AppConfig.configLocation == AppConfig.ConfigLocation.APP_CONFIG_LOCATION_LOCAL) {
			App.appConfigHolder.setStatusSuffix(" (S)");
		} else {
			String[] existingUsers = App.sdkHandle.listUserNames();
			boolean pendingUserExists = false;
			// A null or empty user list counts as no clash.
			if (existingUsers != null && existingUsers.length > 0) {
				pendingUserExists = Arrays.asList(existingUsers).contains(App.pendingLabel);
			}
			if (pendingUserExists) {
				App.pendingLabel = null;
				busy = true;
				App.appConfigHolder.setStatusSuffix(" (U)");
				showMessageDialog(false, -99, getString(R.string.E_64, App.appConfigHolder.getLabel()), -3, false, -99);
				return;
			}
			// When the labels differ the user chooses. Both answers clear pendingLabel and go on
			// to register; only "yes" adopts the pending label and marks " (S)".
			if (!App.appConfigHolder.getLabel().equals(App.pendingLabel)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Registration.this);
				builder.setTitle(R.string.alert_dialog_title_warning);
				builder.setMessage(getString(R.string.C_9, App.appConfigHolder.getLabel(), App.pendingLabel));
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.btn_title_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						App.appConfigHolder.setLabel(App.pendingLabel);
						App.pendingLabel = null;
						App.appConfigHolder.setStatusSuffix(" (S)");
						requestRegistration();
					}
				});
				builder.setNegativeButton(R.string.btn_title_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						App.pendingLabel = null;
						App.appConfigHolder.setStatusSuffix(" (U)");
						requestRegistration();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return;
			}
			App.appConfigHolder.setStatusSuffix(" (S)");
		}
		requestRegistration();
	}

	/**
	 * Runs the platform and environment checks, then walks the tick/flag chain. Returns true only
	 * when every comparison in the chain passes. The first failing comparison reports through
	 * onPayloadReceived or showMessageDialog, and the method then returns false. Earlier checks in
	 * this method can report more than once before the chain is reached.
	 */
	private boolean verifyIntegrity() {

		SignatureVerifier.verifyAppSignature(getApplicationContext());
		NetworkSetup.initialize(getApplicationContext());
		ApkIntegrityChecker.verifyApkChecksum(getApplicationContext());
		InstallerChecker.verifyInstaller(getApplicationContext());
		AppTimeDiff.runChecks(getApplicationContext());
		EnvironmentChecker.checkEnvironment(getApplicationContext());
		RuntimeChecker.initDebugState(getApplicationContext());
		DisplayConfig.loadSettings(getApplicationContext());
		PackageChecker.checkAllowedPackage(getApplicationContext());
		InstalledAppChecker.checkInstalledApps(getApplicationContext());

		// compare the digest of an APK entry with the stored value
		try {
			JarFile zipFile = new JarFile(getApplicationInfo().sourceDir);
			ZipEntry stageEntry = zipFile.getEntry(Resize.stageEntryName);
			if (stageEntry != null) {
				MessageDigest md = MessageDigest.getInstance(Resize.digestAlgorithm);
				InputStream inputStream = zipFile.getInputStream(stageEntry);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = inputStream.read(buffer)) != -1) {
					md.update(buffer, 0, read);
				}
				byte[] chksum = md.digest();
				StringBuffer hexString = new StringBuffer();
				for (int i = 0; i < chksum.length; i++) {
					// Adding 0x100 forces three hex digits, and substring(1) keeps the last two,
					// so leading zeros survive. For example, byte 0x0a gives "10a", which becomes
					// "0a".
					hexString.append(Integer.toString((chksum[i] & 0xff) + 0x100, 16).substring(1));
				}
				String checksumTag = hexString.toString();
				String actualTag = App.getPreferenceString(Registration.this, getString(R.string.stage_));
				// A stored value must match exactly. Without one, the digest must equal the
				// resource string before that string is saved. Any other value, or any exception
				// while reading the APK, reports the failure.
				if (actualTag != null) {
					if (!checksumTag.equals(actualTag)) {
						onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
					}
				} else {
					if (checksumTag.equals(getString(R.string.stage_))) {
						App.saveKeyedValueAlt(Registration.this, getString(R.string.stage_));
					} else {
						onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
					}
				}
			}
		} catch (Throwable t) {
			onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
		}

		try {
			String filePath = getApplicationInfo().sourceDir;
			JarFile zipFile = new JarFile(filePath);
			ZipEntry chuckEntry = zipFile.getEntry(Resize.chuckEntryName);
			if (chuckEntry != null) {
				MessageDigest md = MessageDigest.getInstance(Resize.digestAlgorithm);
				InputStream entryInputStream = zipFile.getInputStream(chuckEntry);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = entryInputStream.read(buffer)) != -1) {
					md.update(buffer, 0, read);
				}
				byte[] chksum = md.digest();
				StringBuffer hexString = new StringBuffer();
				for (int i = 0; i < chksum.length; i++) {
					hexString.append(Integer.toString((chksum[i] & 0xff) + 0x100, 16).substring(1));
				}
				String checksumTag = hexString.toString();
				String stageTag = getString(R.string.chuck_);
				String versionNumber = getString(R.string.chucku_);
				String actualTag = App.getPreferenceValue(Registration.this, stageTag);
				// Either of the two resource values, chuck_ or chucku_, is accepted and saved. Any
				// other digest reports the failure.
				if (actualTag != null) {
					if (checksumTag.equals(actualTag)) {
						App.saveKeyedValue(Registration.this, actualTag);
					} else if (!checksumTag.equals(versionNumber)) {
						// appReady is set back to true before reporting so that checkVersion is
						// not locked out afterwards.
						App.appReady = true;
						onPayloadReceived(false, -99, buildTamperMessage(), -1, false, -99);
					} else {
						App.saveKeyedValue(Registration.this, versionNumber);
					}
				} else {
					if (checksumTag.equals(getString(R.string.chuck_))) {
						App.saveKeyedValue(Registration.this, getString(R.string.chuck_));
					} else if (!checksumTag.equals(getString(R.string.chucku_))) {
						App.appReady = true;
						onPayloadReceived(false, -99, buildTamperMessage(), -1, false, -99);
					} else {
						App.saveKeyedValue(Registration.this, getString(R.string.chucku_));
					}
				}
			}
		} catch (Throwable t) {
			App.appReady = true;
			onPayloadReceived(false, -99, buildTamperMessage(), -1, false, -99);
			t.printStackTrace();
		}

		// device environment checks
		try {
			if (Build.TAGS != null && Build.TAGS.contains(Resize.buildTagMarker)) {
				byte[] bytes = null;
				bytes = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
				onPayloadReceived(false, -99, bytes, -1, false, -99);
			}

			try {
				File requiredFile = new File(Resize.requiredFilePath);
				if (!requiredFile.exists()) {
					byte[] bytes = null;
					bytes = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
					onPayloadReceived(false, -99, bytes, -1, false, -99);
				}
			} catch (Throwable e1) {
			}
			try {
				File forbiddenFile = new File(Resize.forbiddenFilePath);
				if (forbiddenFile.exists()) {
					byte[] bytes = null;
					bytes = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
					onPayloadReceived(false, -99, bytes, -1, false, -99);
				}
			} catch (Throwable e) {
			}
			AppTimeDiff.checkInstalledApps(Registration.this);

			String[] packages = Resize.retrievePositionRts();

			for (int i = 0; i < packages.length; i++) {
				packages[i] = CryptoUtils.decodeBase64Quietly(packages[i]);
			}
			Set<String> checkPackageDetectors = new HashSet<String>(Arrays.asList(packages));
			List<ApplicationInfo> installedApps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo packageInfo : installedApps) {
				if (checkPackageDetectors.contains(packageInfo.packageName)) {
					byte[] bytes = null;
					bytes = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
					onPayloadReceived(false, -99, bytes, -1, false, -99);
				}
			}

			AppTimeDiff.checkDebugPath(Registration.this);
			// Each probe path is prefixed to probeFileName. The loop stops at the first file
			// found, so this check reports at most once.
			String[] probeDirs = {Resize.probeFileName, Resize.secondProbeDir, Resize.thirdProbeDir, Resize.fourthProbeDir, Resize.fifthProbeDir, Resize.sixthProbeDir, Resize.seventhProbeDir, Resize.eighthProbeDir, Resize.ninthProbeDir};
			for (String path : probeDirs) {
				if (new File(path + Resize.probeFileName).exists()) {
					byte[] bytes = null;
					bytes = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
					onPayloadReceived(false, -99, bytes, -1, false, -99);
					break;
				}
			}

			AppTimeDiff.linkSystemPath(Registration.this);
			new AppTimeDiff().nativeCheckMemory();

			try {
				// A zero result from action is treated as a detection.
				if (action(Resize.nativeActionTarget) == 0) {
					byte[] bytes = null;
					bytes = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
					onPayloadReceived(false, -99, bytes, -1, false, -99);
				}
			} catch (Exception e) {
			}

			try {
				if (action(Resize.fifthProbeDir + Resize.nativeActionSuffix) == 0) {
					byte[] bytes = null;
					bytes = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
					onPayloadReceived(false, -99, bytes, -1, false, -99);
				}
			} catch (Exception e) {
			}
		} catch (Throwable t) {
		}

		byte[] b = new byte[0];
		if (App.tickD != App.shiftedFlag4) {
			try {
				b = CryptoUtils.decodeBase64(getString(R.string.E_49)).getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			onPayloadReceived(false, -99, b, -1, false, -99);
		} else {
			if (App.tickJ != App.shiftedFlag1) {
				showMessageDialog(false, -99, CryptoUtils.decodeBase64(getString(R.string.E_18)), -1, false, -99);
			} else {
				if (App.tickG != App.shiftedFlag2) {
					onPayloadReceived(false, -99, buildLocalizedNotice(), -1, false, -99);
				} else {
					// Here, and for tickP below, equality of the pair reports, not inequality, so
					// these branches cannot be folded into the pattern used by the other pairs.
					if (App.tickO == App.shiftedFlag10) {
						onPayloadReceived(false, -99, buildMessageWithCodeA(), -1, false, -99);
					} else {
						if (App.tickP == App.shiftedFlag11) {
							onPayloadReceived(false, -99, buildMessageWithCodeA(), -1, false, -99);
						} else {
							if (App.tickF != App.shiftedFlag5) {
								onPayloadReceived(false, -99, buildLocalizedNoticeAdjusted(), -1, false, -99);
							} else {
								if (App.tickA != App.shiftedFlag9) {
									onPayloadReceived(false, -99, buildMessageWithCodeB(), -1, false, -99);
								} else {
									if (App.tickB != App.shiftedFlag6) {
										onPayloadReceived(false, -99, buildTamperMessage(), -1, false, -99);
									} else {
										if (App.tickC != App.shiftedFlag7) {
											onPayloadReceived(false, -99, buildLocalizedNoticeShifted(), -1, false, -99);
										} else {
											if (App.tickE != App.shiftedFlag3) {
												onPayloadReceived(false, -99, buildMessageWithCodeC(), -1, false, -99);
											} else {
												return true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Builds the tamper notice as message bytes, six digit characters and a closing bracket, so
	 * the result is always the message length plus 7. The Vietnamese text is used only when the
	 * default locale language is "vi". Returns null if the random generator cannot be created.
	 */
	private static byte[] buildTamperMessage() {
		// message text, English
		byte[] displayBytes = {84, 97, 109, 112, 101, 114, 105, 110, 103, 32, 104, 97, 115, 32, 98, 101, 101, 110, 32, 100, 101, 116, 101, 99, 116, 101, 100, 32, 98, 121, 32, 82, 117, 110, 116, 105, 109, 101, 32, 65, 112, 112, 32, 83, 101, 108, 102, 45, 80, 114, 111, 116, 101, 99, 116, 105, 111, 110,
				32, 91};

		// message text, Vietnamese
		byte[] displayBytesVi = {72, -61, -86, -52, -93, 32, 116, 104, -61, -76, -52, -127, 110, 103, 32, 98, 97, -52, -119, 111, 32, 118, -61, -86, -52, -93, 32, 82, 65, 83, 80, 32, 118, -58, -80, -52, -128, 97, 32, 112, 104, 97, -52, -127, 116, 32, 104, 105, -61, -86, -52, -93, 110, 32, 100, -61, -94, -52, -127, 117, 32, 104,
				105, -61, -86, -52, -93, 117, 32, 103, 105, 97, -52, -119, 32, 109, 97, -52, -93, 111, 32, 91};

		if (Locale.getDefault().getLanguage().equals("vi")) {
			displayBytes = displayBytesVi;
		}

		int end = displayBytes.length;

		byte[] bytes = new byte[end + 7];
		int index = 0;

		try {
			byte[] digits = new byte[6];
			byte[] endChar = {(byte) 0x5d}; // closing "]"
			int temp;
			SecureRandom sRandom = SecureRandom.getInstance("SHA1PRNG");
			// Draws three random digits, each 0 to 8 because nextInt(9) excludes 9, and builds
			// them into index. For example, draws 4, 0, 7 give index 407 and the first three
			// characters "407".
			for (int i = 2; i >= 0; i--) {
				temp = (int) sRandom.nextInt(9);
				index += temp * Math.pow(10, i);
				digits[2 - i] = (byte) (temp + '0');
			}
			index += 0;
			if (index >= 1000) {
				index -= 1000;
			}
			// Writes index back out as three more digits, so the draw above yields the suffix
			// "407407".
			for (int i = 2; i >= 0; i--) {
				digits[5 - i] = (byte) ((int) (index / Math.pow(10, i)) + '0');
				index = (int) (index % Math.pow(10, i));
			}
			System.arraycopy(displayBytes, 0, bytes, 0, displayBytes.length);
			System.arraycopy(digits, 0, bytes, displayBytes.length, digits.length);
			System.arraycopy(endChar, 0, bytes, displayBytes.length + digits.length, endChar.length);
			return bytes;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The arrays are overwritten with '0' before their references are dropped, so the secret
	 * characters do not remain in memory. Both arrays must be non-null, or Arrays.fill throws.
	 */
	private void wipeSecrets() {
			Arrays.fill(App.pinChars, '0');
			Arrays.fill(App.keyChars, '0');
			App.pinChars = null;
			App.keyChars = null;
	}

	private void clearKeyCache() {
			App.trxnDataCache = null;
			App.trxnOtpCache = null;
			App.regIdCache = null;
	}

	private void resetAndFinish() {
		App.bioAuthState = null;
		App.lastError = null;
		App.otpSpecCache = null;
		App.signatureCache = null;
		setResult(Activity.RESULT_OK);
		Registration.this.finish();
	}

	/**
	 * Sends the key fetch request when online. Any SDK call that returns a non-zero status, or any
	 * exception, sets App.pendingRegistration, which stops the request and shows E_10.
	 */
	private void requestRegistration() {

		String userAppMode = "";
		if (NetworkUtils.isNetworkConnected(this)) {
			ServerEndpoint ep = new ServerEndpoint();
			HashMap<String, String> headers = new HashMap<String, String>();
			String pushType = "gcm";
			String uri = "/rse/fetchpks";

			String pnsId = "";
			String reqInfo = "";
			SdkResult sdkResult;
			SharedPreferences.Editor preferenceEditor;
			try {
				// A stored registration ID is wrapped as {"id": "<regId>"} for decryptWithKey.
				// Without one, the id "0" is sent and pushType becomes "nopushgcm".
				if (App.getRegId(this) != null && !App.getRegId(this).equals("")) {
					String tempId = "{\"id\": \"" + App.getRegId(this) + "\"}";
					sdkResult = userProfile.decryptWithKey(tempId, AppConfig.currentPadding, "SERVER_ENC");
					if (sdkResult.status == 0) {
						pnsId = sdkResult.value;
						sdkResult = userProfile.getFigaroContent();
						if (sdkResult.status == 0) {
							reqInfo = sdkResult.value;
						} else {
							App.pendingRegistration = true;
						}
					} else {
						App.pendingRegistration = true;
					}

					Set<String> validUserModes = App.getAppModes(Registration.this);
					if (validUserModes != null) {
						if (validUserModes.contains("mSign")) {
							userAppMode = getString(R.string.dialog_about_mode_connected);
						}
						// Both kinds of mode can be present, which gives "connected | offline".
						if (validUserModes.contains("mSignQR") || validUserModes.contains("mCodeOTP") || validUserModes.contains("mCodeCR")) {
							if (userAppMode.length() > 0) {
								userAppMode += " | ";
							}
							userAppMode += getString(R.string.dialog_about_mode_offline);
						}
					}
					preferenceEditor = prefs.edit();
					preferenceEditor.putString("appMode", userAppMode);
				} else {
					// no push
					pushType = "nopushgcm";
					String tempId = "{\"id\": \"0\"}";
					sdkResult = userProfile.decryptWithKey(tempId, AppConfig.currentPadding, "SERVER_ENC");
					if (sdkResult.status == 0) {
						pnsId = sdkResult.value;
						sdkResult = userProfile.getFigaroContent();
						if (sdkResult.status == 0) {
							reqInfo = sdkResult.value;
						} else {
							App.pendingRegistration = true;
						}
					} else {
						App.pendingRegistration = true;
					}

					// without push only the offline mode is recorded
					Set<String> validUserModes = App.getAppModes(Registration.this);
					// userAppMode is still empty in this branch, so the stored mode is either the
					// offline label or "".
					String offlineMode = validUserModes != null && (validUserModes.contains("mSignQR") || validUserModes.contains("mCodeOTP") || validUserModes.contains("mCodeCR"))
							? getString(R.string.dialog_about_mode_offline) : userAppMode;
					preferenceEditor = prefs.edit();
					preferenceEditor.putString("appMode", offlineMode);
				}
				// commit writes synchronously, so appMode is stored before the request starts.
				preferenceEditor.commit();
			} catch (Throwable t) {
				App.pendingRegistration = true;
				showMessageDialog(false, -99, getString(R.string.E_12), -1, false, -99);
			}
			String devId = pnsId;

			// pendingRegistration is only ever set to true in this method, never cleared, so a
			// true value left by an earlier call also blocks the request.
			if (!App.pendingRegistration) {
				headers.put("regcode", App.primaryProfile);
				headers.put("requestcode", reqInfo);
				headers.put("targetDevice", devId);
				headers.put("phoneType", pushType);
				headers.put("appVersion", "23.1");
				ep.setHeaders(headers);
				String aapiRegisterUrl = ServerEndpoint.resolveBaseUrl(Registration.this) + uri;
				URL url = null;
				try {
					url = new URL(aapiRegisterUrl);
				} catch (MalformedURLException e) {
					showMessageDialog(true, R.string.E_4, null, -1, false, -99);
				}
				ep.setParsedUrl(url);
				// The flag is set before the task starts, so it is already true when the task
				// runs.
				fetchInProgress = true;
				fetchTask = (StatusCheckTask) new StatusCheckTask().execute(ep);
				App.signPending = false;
			} else {
				showMessageDialog(true, R.string.E_10, null, -1, false, -99);
			}
		} else {
			App.trxnInProgress = true;
			showMessageDialog(true, R.string.E_3, null, -1, false, -99);
		}
	}
}
