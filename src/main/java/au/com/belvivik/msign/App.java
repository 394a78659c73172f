/*
 * Holds the app's process-wide state in static fields and offers static helpers over one main
 * preferences file, named by PREF_NAME. Most configuration getters first read a field from the
 * SIGNED_DATA object inside appConfigHolder's tag JSON, then fall back to a stored preference with
 * a built-in default. onCreate runs a fixed series of device and app checks, copies config.json
 * from the assets into AppConfig and into preferences, and then builds sdkHandle from
 * sdkconfig.json or, once the app is activated, from a stored external SDK config. resetState
 * clears each profile's key material through sdkHandle before wiping its vault, then clears the
 * transaction keys. Many helpers reassign the shared static prefs field, and a few methods read
 * that field without setting it, so they depend on an earlier call.
 */
package au.com.belvivik.msign;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Pair;

import au.com.belvivik.msign.device.DeviceChecker;
import au.com.belvivik.msign.i.DisplayConfig;
import au.com.belvivik.msign.network.EnvironmentChecker;
import au.com.belvivik.msign.security.ApkIntegrityChecker;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.security.DeviceIdentifier;
import au.com.belvivik.msign.security.InstalledAppChecker;
import au.com.belvivik.msign.security.RsaSignatureVerifier;
import au.com.belvivik.msign.security.SignatureVerifier;
import au.com.belvivik.msign.ui.PackageChecker;
import au.com.belvivik.msign.ui.Resize;
import au.com.belvivik.msign.ui.RuntimeChecker;

import app.crypto.KeyRecord;
import app.crypto.PinPolicy;
import app.crypto.PinVault;
import prefs.store.SharedPrefsStore;
import app.crypto2.PaddingMode;
import app.crypto2.SecureKeyStore;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.simple.JSONArray;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class App extends Application {
	/**
	 * Set as a side effect by getAppModeLabel from getRegId; "" until then.
	 */
	public static String currentRegId = "";
	/**
	 * Only getAppModeLabel sets this, and only to true, when no registration id is stored.
	 */
	public static boolean freshInstall;
	public static char[] passChars;
	public static char[] keyChars;
	public static char[] maskChars;
	public static char[] secretChars;
	public static boolean ready;
	public static boolean signedIn;
	public static boolean registrationDone;
	public static String signatureCache = "";
	public static String regIdCache = "";
	public static boolean pendingRegistration;
	public static boolean signPending;
	public static boolean keyPadFlag;
	public static int retryCount;
	public static boolean dialogOpen;
	public static String controllerName = "Controller";
	public static String certPinOneCache = "";
	public static int keyValueSeen;
	public static String certPinTwoCache = "";
	public static int attemptCount;
	public static String frontierBaseCache = "";
	public static boolean activeFlag;
	public static String sdkVersionCache = "";
	public static boolean profileFlag;
	public static int versionCheckFlag;
	public static String mainCodeCache = "";
	public static boolean hasActiveTrxn;
	public static String currentOtp = "";
	public static String sdkConfigCache = "";
	public static boolean resetPending;
	public static String externalSdkConfig = "";
	public static boolean timeoutFlag;
	public static String externalAppConfig = "";
	public static boolean versionTimeout;
	public static String otpSpecCache = "";
	public static boolean sdkInitialized;
	public static int profileIndex;
	public static String trxnDataCache = "";
	public static int profileCount;
	public static String trxnOtpCache = "";
	public static boolean offlineMode;
	public static Context appContext;
	public static boolean trxnInProgress;
	public static String trxnProfileCache = "";
	public static boolean mcodeFlag;
	public static char[] pinChars;
	public static boolean biometricEnabled;
	public static boolean pendingSignature;
	public static boolean handleNotifications;
	public static boolean restartFlag;
	public static boolean mobileSet;
	public static int pendingCount;
	/**
	 * Starts as an empty record. Its getTag() string is read as JSON with a SIGNED_DATA object by
	 * every signed-config getter below, and getExternalSdkConfig also uses its name, alias, value
	 * and subject when sdkHandle has no record for a profile.
	 */
	public static KeyRecord appConfigHolder = new KeyRecord();
	public static String currentTrxnData = "";
	public static String lastError = "";
	public static String primaryProfile = "";
	public static String statusMessage = "";
	public static String lastResponse = "";
	public static String lastRequest = "";
	public static String dialogMessage = "";
	public static boolean loggedIn = false;
	public static String bioAuthValue = "";
	/**
	 * resetSession restores exactly this starting value.
	 */
	public static int errorCode = -5005;
	public static boolean appReady = false;
	public static boolean startedFlag = false;
	public static boolean sessionActive = false;
	/**
	 * Kept only in memory; clearTransactionState empties it along with the persisted transaction
	 * keys.
	 */
	public static Stack<Pair<Boolean, Map<String, String>>> modeStack = new Stack<>();
	public static boolean sessionExpired = false;
	public static int tickA = 0;
	public static int tickB = 0;
	public static int tickC = 0;
	public static int tickD = 0;
	public static int tickE = 0;
	public static int tickF = 0;
	public static int tickG = 0;
	public static int tickH = 0;
	public static int tickI = 0;
	public static int tickJ = 0;
	public static int tickK = 0;
	public static int tickL = 0;
	public static int tickM = 0;
	public static int tickN = 0;
	public static int tickO = 0;
	public static int tickP = 0;
	public static String sessionKey = "";
	public static int shiftedFlag1 = 0;
	public static int shiftedFlag2 = 0;
	public static int shiftedFlag3 = 0;
	public static int shiftedFlag4 = 0;
	public static int shiftedFlag5 = 0;
	public static int shiftedFlag6 = 0;
	public static int shiftedFlag7 = 0;
	public static int shiftedFlag8 = 0;
	public static int shiftedFlag9 = 0;
	public static int shiftedFlag10 = 0;
	public static int shiftedFlag11 = 0;
	public static boolean qrPending = false;
	public static boolean otpPending = false;
	public static boolean pendingAction = false;
	public static String pendingLabel = null;
	public static boolean notificationReceived = false;
	public static boolean connected = false;
	public static boolean launchedFromNotification = false;
	static Intent startingIntent = null;
	static String incomingAction = null;
	static boolean appLaunchedByIntent = false;
	static boolean interAppAvailable = false;
	static boolean bleAvailable = false;

	/**
	 * resetSession sets transferMode back to NONE; the other constants are set elsewhere.
	 */
	public enum TransferMode { NONE, INTER_APP_WHISPERER, INTER_APP_BLOB }

	public static TransferMode transferMode = TransferMode.NONE;

	public static String transferPayload = "";
	public static String transferSender = "";
	public static String transferReceiver = "";
	public static String transferToken = "";
	public static String transferNonce = "";
	public static String transferResult = null;
	public static boolean transferDone = false;
	public static String transferExtra = "";
	public static boolean appActive = false;
	/**
	 * Shared cache of the last preferences file opened by a helper. It stays null until some
	 * helper or onCreate assigns it, so getAppModeLabel, the fallback in getExternalSdkConfig and
	 * the final edit in resetState need an earlier call to have set it. Helpers such as
	 * setPhoneNumber, setRandom and getRandom use a local variable instead and leave it unchanged.
	 */
	private static SharedPreferences prefs = null;
	private static SharedPreferences.Editor prefsEditor = null;
	public static boolean appCreated = false;
	public static boolean backgrounded = false;
	/**
	 * Built in onCreate's try block. If anything there throws before it is assigned, it stays
	 * null, which is why every user here checks it for null first.
	 */
	public static PinVault sdkHandle = null;
	public static boolean autoStart = true;
	public static int S0 = 0;
	public static int T0 = 0;
	public static int U0 = 0;
	public static int V0 = 0;
	public static int R0 = 0;
	public static int Z0 = 0;
	public static String transferTag = "";
	public static int titleResId;
	public static String figaroValue = null;
	public static boolean transferCancelled = false;
	public static boolean signAccepted = false;
	public static boolean serverSigned = false;
	public static boolean interAppFlag = false;
	public static boolean whispererFlag = false;
	public static boolean pinSet = false;
	public static boolean forceCheck = false;
	public static boolean tamperFlag = false;
	public static boolean deviceCompromised = false;
	public static boolean launchHandled = false;
	public static boolean appLocked = false;
	public static boolean configFetched = false;
	public static boolean dialogShown = false;
	public static boolean fingerprintEnabled = false;
	public static boolean notificationPermissionRequested = false;
	public static boolean registrationSigningDone = false;
	public static boolean sdkReady = false;
	public static boolean trxnFlag = false;
	public static String pendingResponse = null;
	public static String waitingTransportMessage = null;
	public static String trxnData = null;
	public static int trxnInstruction;
	public static String frontierCache = "";
	public static String frontierUrlCache = "";
	public static String hardKeySource = null;
	public static int mobile_app_key_bytes_saved = 0;
	public static String profileCache = "";
	public static android.app.Dialog showDialog = null;

	/**
	 * Holds the same string that most helpers pass as a literal, so both name one and the same
	 * file.
	 */
	private static final String PREF_NAME = "au.com.belvivik.msign";

	/**
	 * Returns "" when nothing is stored. onCreate writes this key from config.json's FRONTIER_URL
	 * on every launch.
	 */
	public static String getFrontierUrl(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		return prefs.getString("frontier_url", "");

	}

	/**
	 * Compares dotted versions part by part and returns 1 if first is newer, -1 if second is
	 * newer, else 0. Example: "1.10" against "1.9" gives parts [1,10] and [1,9]; 10 > 9, so the
	 * result is 1, not a string comparison's -1.
	 */
	public static int compareVersions(String first, String second) {
		int result = 0;

		try {
			StringTokenizer st = new StringTokenizer(first, ".");

			Vector<Integer> firstParts = new Vector<Integer>();

			// A part counts by its leading digits ("85-beta" is 85); a part without any counts as 0.
			while (st.hasMoreElements()) {
				// Prefixing "0" makes an empty or non-numeric part parse as 0. A part longer than
				// an int, such as "99999999999", makes parseInt throw, and the catch below turns
				// the whole comparison into 0.
				firstParts.add(Integer.parseInt(("0" + st.nextElement()).replaceAll("\\D.*", "")));
			}

			st = new StringTokenizer(second, ".");

			Vector<Integer> secondParts = new Vector<Integer>();

			while (st.hasMoreElements()) {
				secondParts.add(Integer.parseInt(("0" + st.nextElement()).replaceAll("\\D.*", "")));
			}

			// StringTokenizer gives no tokens for "" or for "...", so two such inputs compare as
			// equal.
			if (firstParts.size() == 0 && secondParts.size() == 0)
				return 0;

			// Only the shared leading parts are compared here; the first differing part decides
			// the result.
			int minLength = firstParts.size() < secondParts.size() ? firstParts.size() : secondParts.size();

			for (int i = 0; i < minLength; i++) {
				if (firstParts.elementAt(i).intValue() > secondParts.elementAt(i).intValue()) {
					return 1;
				} else if (firstParts.elementAt(i).intValue() < secondParts.elementAt(i)
						.intValue()) {
					return -1;
				}
			}
			// The longer version is newer when its extra parts are not all zero ("1.2.1" > "1.2").
			Vector<Integer> longer = firstParts.size() > secondParts.size() ? firstParts : secondParts;
			// Trailing zero parts do not count, so "1.2.0" against "1.2" falls through and returns
			// 0.
			for (int i = minLength; i < longer.size(); i++) {
				if (longer.elementAt(i).intValue() > 0)
					return longer == firstParts ? 1 : -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when the versions are equal or when parsing failed; both cases give 0.
		return result;
	}

	/**
	 * Returns 0 when the key is absent, which is also the state after clearInstruction.
	 */
	public static int getInstruction(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		return prefs.getInt("instruction", 0);
	}

	/**
	 * Stored under "msign.pn" by setPhoneNumber; null when never set.
	 */
	public static String getPhoneNumber(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		return prefs.getString("msign.pn", null);
	}

	/**
	 * Uses a local preferences handle, so the shared prefs field is left as it was. Any Throwable
	 * is logged and turned into null, the same value returned when the key is missing.
	 */
	public static String getRandom(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("au.com.belvivik.msign",
					Context.MODE_PRIVATE);
			return prefs.getString("msign.random", null);

		} catch (Throwable x) {
			x.printStackTrace();
		}
		return null;

	}

	/**
	 * A missing SIGNED_DATA field and an empty string both fall back to the stored "otp_spec"
	 * value, with "TIME_BASED|EVENT_BASED" as the default.
	 */
	public static String getOtpSpec(Context context) {
		String result = null;
		KeyRecord d = App.appConfigHolder;
		if (d != null && d.getTag() != null && d.getTag().length() > 0)
			result = App.extractSignedField(d.getTag(), "OTP_SPEC");

		if (result == null || result.isEmpty()) {

			SharedPreferences prefs = context.getSharedPreferences(
					"au.com.belvivik.msign", Context.MODE_PRIVATE);
			result = prefs
					.getString("otp_spec", "TIME_BASED|EVENT_BASED");
		}

		return result;
	}

	/**
	 * Returns "" when absent; getAppModeLabel treats null and "" alike as no registration.
	 */
	public static String getRegId(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		return prefs.getString("reg_id", "");
	}

	/**
	 * The signed field wins when it is present and non-empty. Otherwise the stored value applies,
	 * which onCreate writes from config.json on each launch, and "98" is the default.
	 * isUrlConfigMissing compares the result against "484".
	 */
	public static String getRegistrationMode(Context context) {
		String result = null;
		KeyRecord d = App.appConfigHolder;
		if (d != null && d.getTag() != null && d.getTag().length() > 0)
			result = App.extractSignedField(d.getTag(), "REGISTRATION_MODE");

		if (result == null || result.isEmpty()) {
			SharedPreferences prefs = context.getSharedPreferences(
					"au.com.belvivik.msign", Context.MODE_PRIVATE);
			result = prefs.getString("registration_mode", "98");
		}

		return result;
	}

	public static String getSdkVersion(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		return prefs.getString("sdkversion", "");
	}

	/**
	 * Returns null for a missing key; getPreferenceString and readPreference return the same thing
	 * for the same key.
	 */
	public static String getPreference(final Context context, final String key) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
		return prefs.getString(key, (String) null);
	}

	/**
	 * Picks the preferences file and SDK config text for profileName, then asks SecureKeyStore to
	 * load from them. The file name comes from sdkHandle's record for the profile, or from
	 * appConfigHolder when its name equals profileName. It becomes the default file when that
	 * record has no value and belongs to PinVault.getProfileName(), or when no alias was found.
	 */
	public static SecureKeyStore getExternalSdkConfig(final Context context,
			final String profileName) {
		SecureKeyStore result = null;

		try {
			String storeName = null;

			String defaultName = "au.com.belvivik.msign";

			String sdkConfig = null;

			// With sdkHandle null, both the store name and the config stay null, and the defaults
			// below apply.
			if (sdkHandle != null) {
				final KeyRecord record = sdkHandle.unlockProfile(profileName,
						null);

				if (record != null) {
					storeName = record.getAlias();
					if (record.getValue() == null
							&& profileName.equals(PinVault.getProfileName()))
						storeName = "au.com.belvivik.msign";

					sdkConfig = record.getSubject();
				} else if (App.appConfigHolder != null
						&& App.appConfigHolder.getName() != null
						&& profileName != null
						&& App.appConfigHolder.getName().equals(profileName)) {

					storeName = App.appConfigHolder.getAlias();
					if (App.appConfigHolder.getValue() == null
							&& App.appConfigHolder.getName().equals(PinVault
									.getProfileName()))
						storeName = "au.com.belvivik.msign";

					sdkConfig = App.appConfigHolder.getSubject();
				}

			}

			if (storeName == null || storeName.length() == 0)
				storeName = defaultName;

			// This fallback reads the shared static prefs field, not the file chosen above. If the
			// key is absent, new String(null) throws NullPointerException, the catch logs it, and
			// result stays null.
			if (sdkConfig == null || sdkConfig.isEmpty()) {
				sdkConfig = new String(prefs.getString(
						"EXTERNAL_SDK_CONFIG_CONTENT", (String) null));
			}

			result = SecureKeyStore.loadFromExternalConfig(
					context.getSharedPreferences(storeName, Context.MODE_PRIVATE), sdkConfig);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Any failure above, or a null from loadFromExternalConfig, ends with
		// SecureKeyStore.getInstance over the shared prefs field.
		if (result == null)
			result = SecureKeyStore.getInstance(prefs);

		return result;

	}

	/**
	 * Signed SIGN_IN_METHOD first, then the stored "sign_in_method", with "PIN_AND_FINGERPRINT" as
	 * the default.
	 */
	public static String getSignInMethod(Context context) {
		String result = null;
		KeyRecord d = App.appConfigHolder;
		if (d != null && d.getTag() != null && d.getTag().length() > 0)
			result = App.extractSignedField(d.getTag(), "SIGN_IN_METHOD");

		if (result == null || result.isEmpty()) {
			SharedPreferences prefs = context.getSharedPreferences(
					"au.com.belvivik.msign", Context.MODE_PRIVATE);
			result = prefs
					.getString("sign_in_method", "PIN_AND_FINGERPRINT");
		}
		return result;
	}

	/**
	 * Same lookup order as getOtpSpec, but the signed field is SIGNATURE_SPEC and the preference
	 * key is "signature_spec".
	 */
	public static String getSignatureSpec(Context context) {
		String result = null;

		KeyRecord d = App.appConfigHolder;
		if (d != null && d.getTag() != null && d.getTag().length() > 0)
			result = App.extractSignedField(d.getTag(), "SIGNATURE_SPEC");

		if (result == null || result.isEmpty()) {
			SharedPreferences prefs = context.getSharedPreferences(
					PREF_NAME, Context.MODE_PRIVATE);
			result = prefs.getString("signature_spec",
					"TIME_BASED|EVENT_BASED");
		}

		return result;
	}

	/**
	 * This getter and the trxn OTP and profile getters below return "" when their key is absent or
	 * cleared by clearTransactionState.
	 */
	public static String getTrxnData(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		return prefs.getString("trxn_data", "");
	}

	public static String getTrxnOtp(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		return prefs.getString("trxn_otp", "");
	}

	public static String getTrxnProfile(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		return prefs.getString("trxn_profile", "");
	}

	/**
	 * Returns null when setDevBin has never stored a value.
	 */
	public static String getDevBin(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		return prefs.getString("devbin", null);
	}

	/**
	 * False until setActivated(true); clearActivated removes the key, so the value goes back to
	 * false.
	 */
	public static boolean isActivated(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		return prefs.getBoolean("activated", false);
	}

	/**
	 * Parses json with object containers built as TreeMap and returns toString() of SIGNED_DATA's
	 * entry for field. Numbers and booleans come back as text, so a retry count of 3 returns "3"
	 * and false returns "false".
	 */
	static String extractSignedField(String json, String field) {
		try {
			JSONParser parser = new JSONParser();

			Map signedData = (Map) ((Map) parser
					.parse(json, new ContainerFactory() {
						@Override
						public List creatArrayContainer() {
							return new org.json.simple.JSONArray();
						}

						@Override
						public Map createObjectContainer() {
							return new TreeMap();
						}
					})).get("SIGNED_DATA");

			// A missing SIGNED_DATA object, malformed JSON, or a key whose value is JSON null all
			// end in an exception that the empty catch swallows. Each of them returns null, which
			// sends callers to their preference fallback.
			if (signedData.containsKey(field)) // Check if field exists
				return signedData.get(field).toString();
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Only checked when AppConfig.configLocation is LOCAL; any other location returns false
	 * without reading the asset. appconfig.json must pass verifySignedConfig before APP_MODE is
	 * read.
	 */
	public static boolean isMCodeOtpMode(Context context) {
		String strAppModeMSIgnMode = null;
		String appString = null;
		if (AppConfig.configLocation == AppConfig.ConfigLocation.APP_CONFIG_LOCATION_LOCAL) {
			appString = readAsset(context, "appconfig.json");

			if (appString != null && appString.length() > 0
					&& verifySignedConfig(appString)) {
				try {
					JSONObject configJson;

					configJson = (JSONObject) new JSONTokener(appString)
							.nextValue();

					JSONObject signedData = configJson.getJSONObject(
							"SIGNED_DATA");
					strAppModeMSIgnMode = signedData.getString("APP_MODE");

					// Compares the whole APP_MODE value, ignoring case, unlike getAppModes, which
					// splits it on "|". So "mSign|mCodeOTP" gives false here.
					if (strAppModeMSIgnMode != null
							&& strAppModeMSIgnMode.equalsIgnoreCase("mCodeOTP"))
					{
						return true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Same flow as isMCodeOtpMode, matching APP_MODE against "mSign" as a whole value, ignoring
	 * case.
	 */
	public static boolean isMSignMode(Context context) {
		String strAppModeMSIgnMode = null;
		String appString = null;
		if (AppConfig.configLocation == AppConfig.ConfigLocation.APP_CONFIG_LOCATION_LOCAL) {
			appString = readAsset(context, "appconfig.json");

			if (appString != null && appString.length() > 0
					&& verifySignedConfig(appString)) {
				try {
					JSONObject configJson;

					configJson = (JSONObject) new JSONTokener(appString)
							.nextValue();

					JSONObject signedData = configJson.getJSONObject(
							"SIGNED_DATA");
					strAppModeMSIgnMode = signedData.getString("APP_MODE");

					if (strAppModeMSIgnMode != null
							&& strAppModeMSIgnMode.equalsIgnoreCase("mSign"))
					{
						return true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * True only when a running process has foreground importance and a process name exactly equal
	 * to the package name. A process whose name carries a suffix after the package name does not
	 * match, and a null process list returns false.
	 */
	public static boolean isAppInForeground(Context context) {
		try {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = am
					.getRunningAppProcesses();
			if (appProcesses == null)
				return false;

			String packageName = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& appProcess.processName.equals(packageName)) {
					return true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	public static boolean isUrlConfigMissing(Context context) {
		String frontierUrl;

		frontierUrl = getFrontierUrl(context);
		String registrationMode = getRegistrationMode(context);

		// All three conditions must hold: registration mode "484", config location URL, and an
		// empty or blank stored frontier URL. Because getFrontierUrl defaults to "", a URL that
		// was never stored counts as missing.
		return registrationMode.equals("484")
				&& AppConfig.configLocation == AppConfig.ConfigLocation.APP_CONFIG_LOCATION_URL
				&& (frontierUrl == null || frontierUrl.trim().length() == 0);
	}

	public static boolean isRefreshRegId(final Context context) {

		prefs = context.getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);

		return prefs.getBoolean("refresh_reg_id", false);

	}

	/**
	 * True when this install uses no push: the app modes do not include mSign, whose pushed
	 * transactions are the only use of the push token.
	 */
	public static boolean isPushSuppressed(Context context) {
		Set<String> modes = getAppModes(context);
		// A null set means no modes at all. Membership is case-insensitive because getAppModes
		// builds a CASE_INSENSITIVE_ORDER set, so "MSIGN" also counts as mSign.
		return modes == null || !modes.contains("mSign");
	}

	/**
	 * False when absent; setTrxnReceived and clearTrxnReceived write and remove this key.
	 */
	public static boolean isTrxnReceived(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		return prefs.getBoolean("trxn_received", false);
	}

	/**
	 * Returns the whole asset decoded with the platform default charset, or null when the asset
	 * can't be opened or read. isMSignMode and isMCodeOtpMode check for null before parsing.
	 */
	public static String readAsset(Context context, String fileName) {

		try {
			InputStream is = context.getAssets().open(fileName);

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			return new String(buffer);

		} catch (IOException ex) {
			return null;
		}

	}

	/**
	 * Resets in-memory session flags and controllerName, then clears activation, the reg-id
	 * refresh flag, every profile's key material, the SDK vault, the SDK version, the transaction
	 * keys, and finally the stored encrypted PIN and its IV.
	 */
	public static void resetState(final Context context) {
		retryCount = 0;
		controllerName = "";
		activeFlag = false;
		profileFlag = false;
		hasActiveTrxn = false;
		pendingAction = false;
		pendingRegistration = false;
		connected = false;

		clearActivated(context);

		clearRefreshRegId(context);
		boolean flag = false;

		// Profiles are cleaned before sdkHandle.clearVault() wipes the vault, because
		// getExternalSdkConfig looks each one up through sdkHandle.
		if (sdkHandle != null) {
			final String[] profileArray = sdkHandle.getProfileNames();

			if (profileArray != null && profileArray.length > 0) {

				for (final String profileName : profileArray) {
					configureSdkProfile(context, profileName);
				}
				flag = true;
			}

			sdkHandle.clearVault();
		}

		// With no profiles, or no sdkHandle, the empty profile name is still passed through
		// configureSdkProfile. In getExternalSdkConfig that name resolves to the default
		// preferences file unless a record is found for it.
		if (!flag)
			configureSdkProfile(context, "");

		clearSdkVersion(context);

		clearTransactionState(context);

		// The shared prefs field points at the main file here, because clearTransactionState's
		// last helper, clearBioAuth, has just set it. The two removals below therefore act on that
		// file.
		final SharedPreferences.Editor editor = prefs.edit();

		editor.remove("encrypted_pin");

		editor.remove("encryption_iv");

		editor.commit();
	}

	/**
	 * commit() writes synchronously, so isActivated sees the new value as soon as this returns.
	 */
	public static void setActivated(Context context, boolean act) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putBoolean("activated", act);
		prefsEditor.commit();
	}

	// Base64 of the first 8 bytes of SHA-256 over the canonical app config and sdk config
	public static String computeConfigFingerprint(final Context context,
			final String profileName) {
		String hashString = "";

		try {
			final String appConfigKey = "EXTERNAL_APP_CONFIG_CONTENT";

			final String sdkConfigKey = "EXTERNAL_SDK_CONFIG_CONTENT";

			String defaultName = "au.com.belvivik.msign";

			// Also resets the shared prefs field to the main file as a side effect.
			prefs = context.getSharedPreferences(defaultName, Context.MODE_PRIVATE);

			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			String storeName = null;

			String sdkConfig = null;

			String appConfig = null;

			// A record from sdkHandle supplies the store name, the SDK config as its subject, and
			// the app config as its tag. Without one, both configs are read from the chosen store
			// below.
			if (sdkHandle != null) {
				final KeyRecord record = sdkHandle.unlockProfile(profileName,
						null);
				if (record != null) {
					storeName = record.getAlias();
					sdkConfig = record.getSubject();
					appConfig = record.getTag();
				}
			}

			if (storeName == null || storeName.isEmpty())
				storeName = defaultName;

			SharedPreferences storePrefs = null;

			if (appConfig == null || appConfig.isEmpty()) {
				storePrefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
				// When the store lacks EXTERNAL_APP_CONFIG_CONTENT, new String(null) throws, the
				// catch logs it, and the method returns "".
				appConfig = new String(storePrefs.getString(appConfigKey, (String) null));
			}

			JSONParser parser = new JSONParser();

			// Parsing into TreeMap objects and re-serialising puts keys in sorted order. The same
			// config with its keys in a different order therefore hashes to the same digest.
			byte[] digest = md.digest(org.json.simple.JSONObject.toJSONString(
					(Map) parser.parse(appConfig, new ContainerFactory() {
						@Override
						public List creatArrayContainer() {
							return new org.json.simple.JSONArray();

						}

						@Override
						public Map createObjectContainer() {
							return new TreeMap();
						}
					})).getBytes("UTF-8"));

			// Keeps 8 of SHA-256's 32 bytes. Eight bytes encode to 12 Base64 characters, the last
			// one being "=".
			digest = Arrays.copyOfRange(digest, 0, 8);

			if (sdkConfig == null || sdkConfig.isEmpty()) {
				storePrefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
				sdkConfig = new String(storePrefs.getString(sdkConfigKey, (String) null));
			}

			// digest() resets the MessageDigest, so the same instance hashes the SDK config from a
			// clean state.
			byte[] digest2 = md.digest(org.json.simple.JSONObject.toJSONString(
					(Map) parser.parse(sdkConfig, new ContainerFactory() {
						@Override
						public List creatArrayContainer() {
							return new org.json.simple.JSONArray();

						}

						@Override
						public Map createObjectContainer() {
							return new TreeMap();
						}
					})).getBytes("UTF-8"));

			digest2 = Arrays.copyOfRange(digest2, 0, 8);

			String base64Encoded = Base64.encodeToString(digest, Base64.DEFAULT);

			String base64Encoded2 = Base64.encodeToString(digest2, Base64.DEFAULT);

			// Base64.DEFAULT ends its output with a newline, which trim removes before the two
			// parts are joined.
			base64Encoded = base64Encoded.trim();
			base64Encoded2 = base64Encoded2.trim();

			String separator = " | ";

			// The result has the form "<app 12 chars> | <sdk 12 chars>"; any failure above leaves
			// the initial "".
			hashString = base64Encoded + separator + base64Encoded2;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return hashString;
	}

	/**
	 * The key contains a space, "bio auth"; getBioAuth and clearBioAuth use the same spelling.
	 */
	public static void setBioAuth(Context context, String bioAuth) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putString("bio auth", bioAuth);
		prefsEditor.commit();
	}

	public static void clearActivated(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.remove("activated");
		prefsEditor.commit();
	}

	public static void setFrontierUrl(Context context, String url) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putString("frontier_url", url);
		prefsEditor.commit();
	}

	public static void clearBioAuth(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.remove("bio auth");
		prefsEditor.commit();
	}

	public static void setInstruction(final Context context, final int instruction) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putInt("instruction", instruction);
		prefsEditor.commit();
	}

	/**
	 * Only in-memory transfer and session fields change here; no preferences are touched.
	 * transferResult becomes "" rather than its initial null, and errorCode returns to its
	 * starting value.
	 */
	public static void resetSession() {
		transferMode = TransferMode.NONE;
		transferPayload = "";
		transferSender = "";
		transferReceiver = "";
		transferToken = "";
		transferNonce = "";
		transferResult = "";
		transferDone = false;
		transferExtra = "";
		appActive = false;
		bioAuthValue = "";
		mobileSet = false;
		errorCode = -5005;
	}

	/**
	 * Uses local preferences and editor handles, so the shared static fields are left unchanged.
	 */
	public static void setPhoneNumber(final Context context, final String phoneNumber) {
		SharedPreferences prefs = context.getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("msign.pn", phoneNumber);
		prefsEditor.commit();
	}

	/**
	 * Like getRandom, any Throwable is logged and not rethrown, so a failed save is silent to the
	 * caller.
	 */
	public static void setRandom(final Context context, final String random) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("msign.random", random);
			prefsEditor.commit();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void clearRefreshRegId(final Context context) {

		prefs = context.getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.remove("refresh_reg_id");
		prefsEditor.commit();
	}

	public static void setRefreshRegId(final Context context, final boolean refresh) {

		prefs = context.getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putBoolean("refresh_reg_id", refresh);
		prefsEditor.commit();
	}

	/**
	 * Resolves the key store for profileName through getExternalSdkConfig. It then clears the
	 * material labelled "UNICORN-X" and reads the "SOFT" and "HARD" values, in that order.
	 * resetState calls this once per profile before the vault is cleared.
	 */
	public static void configureSdkProfile(final Context context, final String profileName) {
		final SecureKeyStore keyStore = getExternalSdkConfig(context, profileName);

		if (keyStore != null) {
			keyStore.clearKeyMaterial("UNICORN-X");
			keyStore.getKeyValue("SOFT");
			keyStore.getKeyValue("HARD");
		}
	}

	public static void setRegId(Context context, String id) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putString("reg_id", id);
		prefsEditor.commit();
	}

	public static void clearSdkVersion(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.remove("sdkversion");
		prefsEditor.commit();
	}

	public static void setSdkVersion(Context context, String version) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putString("sdkversion", version);
		prefsEditor.commit();
	}

	/**
	 * Removes six preference keys, each with its own commit, then empties modeStack. The shared
	 * prefs field ends up on the main file.
	 */
	public static void clearTransactionState(Context context) {
		clearTrxnReceived(context);
		clearTrxnData(context);
		clearInstruction(context);
		clearTrxnOtp(context);
		clearTrxnProfile(context);
		clearBioAuth(context);
		modeStack.clear();
	}

	/**
	 * Each setter and clearer below reopens the main file into the shared prefs field and commits
	 * one key synchronously.
	 */
	public static void setTrxnData(Context context, String value) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putString("trxn_data", value);
		prefsEditor.commit();
	}

	public static void clearTrxnData(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.remove("trxn_data");
		prefsEditor.commit();
	}

	public static void setTrxnReceived(Context context, boolean received) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putBoolean("trxn_received", received);
		prefsEditor.commit();
	}

	public static void clearTrxnReceived(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.remove("trxn_received");
		prefsEditor.commit();
	}

	public static void setTrxnOtp(Context context, String value) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putString("trxn_otp", value);
		prefsEditor.commit();
	}

	public static void clearTrxnOtp(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.remove("trxn_otp");
		prefsEditor.commit();
	}

	public static void setTrxnProfile(Context context, String value) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putString("trxn_profile", value);
		prefsEditor.commit();
	}

	public static void clearTrxnProfile(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.remove("trxn_profile");
		prefsEditor.commit();
	}

	public static void clearInstruction(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.remove("instruction");
		prefsEditor.commit();
	}

	/**
	 * Stores the key string as its own value, so getPreference(context, k) then returns k.
	 * saveKeyedValueAlt and putKeyAsValue write the same thing.
	 */
	public static void saveKeyedValue(Context context, String k) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putString(k, k);
		prefsEditor.commit();
	}

	public static void saveKeyedValueAlt(Context context, String k) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putString(k, k);
		prefsEditor.commit();
	}

	public static void putKeyAsValue(Context context, String k) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putString(k, k);
		prefsEditor.commit();
	}

	/**
	 * Returns the raw "|"-separated mode string; getAppModes does the same lookup and splits the
	 * result.
	 */
	public static String getAppMode(Context context) {
		KeyRecord d = App.appConfigHolder;
		String authMode = null;
		if (d != null && d.getTag() != null && d.getTag().length() > 0) {
			String json = d.getTag();
			authMode = App.extractSignedField(json, "APP_MODE");
		}

		if (authMode == null || authMode.isEmpty()) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
					Context.MODE_PRIVATE);
			authMode = prefs
					.getString("app_mode", "mSign|mSignQR|mSignIA");
		}

		return authMode;
	}

	/**
	 * Returns the cached "appMode" label, computing and caching it on a miss. The first line reads
	 * the shared prefs field directly, so that field must already be set.
	 */
	public static String getAppModeLabel(Context context) {
		String result = prefs.getString("appMode", null);

		if (result == null) {

			currentRegId = App.getRegId(context);
			SharedPreferences.Editor e = prefs.edit();
			// With no registration id, only the offline label can apply, and only when an offline
			// mode is configured. Otherwise result stays null.
			if (currentRegId == null || currentRegId.equals("")) {

				App.freshInstall = true;
				Set<String> modes = getAppModes(context);
				if (modes != null) {

					if (modes.contains("mSignQR") || modes.contains("mCodeOTP")
							|| modes.contains("mCodeCR")) {
						result = context
								.getString(R.string.dialog_about_mode_offline);
					}
				}

			} else {
				// Registered example: modes {mSign, mSignQR} give the connected label, then " | ",
				// then the offline label. Modes {mCodeOTP} alone start from "" and give just the
				// offline label.
				Set<String> modes = getAppModes(context);
				if (modes != null) {
					if (modes.contains("mSign")) {
						result = context
								.getString(R.string.dialog_about_mode_connected);
					}

					if (modes.contains("mSignQR") || modes.contains("mCodeOTP")
							|| modes.contains("mCodeCR")) {
						if (result == null)
							result = "";
						else if (result.length() > 0)
							result += " | ";
						result += context
								.getString(R.string.dialog_about_mode_offline);
					}

				}

			}

			// SharedPreferences treats a null value as removing the key, so a null result is not
			// cached, and the label is computed again on the next call.
			e.putString("appMode", result);
			e.commit();

		}

		return result;

	}

	public static String getPreferenceString(final Context context, final String key) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
		return prefs.getString(key, (String) null);
	}

	// Checks CONFIG_SIGNATURE against the canonical SIGNED_DATA with the bundled certificate
	public static boolean verifySignedConfig(String config) {
		try {
			// Object containers are TreeMap, so SIGNED_DATA re-serialises with sorted keys. That
			// sorted text is what CONFIG_SIGNATURE is checked against.
			Map configMap = (Map) new JSONParser().parse(config,
					new ContainerFactory() {
						@Override
						public List creatArrayContainer() {
							return new JSONArray();
						}

						@Override
						public Map createObjectContainer() {
							return new TreeMap();
						}
					});
			// The first argument is the bundled Base64 certificate, the second is the canonical
			// SIGNED_DATA text, and the third is the signature from the config. Only a
			// ParseException is turned into false here.
			return RsaSignatureVerifier.verifySignature(
					"MIIDFjCCAf6gAwIBAgIIdxE/Gn5CKlowDQYJKoZIhvcNAQEFBQAwKTEnMCUGA1UEAwwec2FsdG1vYmlsZV9zZGtfZXh0ZXJuYWxfY29uZmlnMB4XDTE4MTEwNTAzNDM1NFoXDTQzMTEyOTAzNDM1NFowKTEnMCUGA1UEAwwec2FsdG1vYmlsZV9zZGtfZXh0ZXJuYWxfY29uZmlnMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjBx85mjcXZ6RCkwbXPytfQPwyODiPzwbf2quIWbr73fhooPjUjMgPNII/ZD6Umry6+on/iz7fggBrOP5S7m/7XAsn6yIsk+ytgJ6t7jlDAaXu+PsvWHdzQ37HIoNt/OUOSYIwS5kjnYO90L2vRbz6YVYoLk6VpMG9+VkGrC8jBqXfq28z36zKhV655ValXPnvCy2BGSZvNe5u9lsmnbI1qDqmgOUfnzB04gh/aLm2TsCvbThfHwJvtKCjqhRPIFqSNj8lDXvNHdWLiLZWNcFyE8y0yVSNHz0nGgkTeGAMXZQBEOzDGRpngJeDUo8pJWHQv72aLN6PmxZykcXSM7I2QIDAQABo0IwQDAfBgNVHSMEGDAWgBQDc9XhwEeDgu4Qa6n5lQteQSjryzAdBgNVHQ4EFgQUA3PV4cBHg4LuEGup+ZULXkEo68swDQYJKoZIhvcNAQEFBQADggEBAG6r8yHIoLyKWfJrsbC1YJjcn8Kwt3dsDszNhqiLrBX/o1Vy4vX9s8xHEyvRXz+Qn/waUtfWsAg3+yZPGaPHJfEHWLprKXa0BXZw/bRQdBDckpK2Q0cDUOy+jr3zcwhQs7b75URanyZLIlQaZndc/AL+fjY6lrbvAzHBn1I5h2i+yvuUrCBDVWkSrOAFhmq+EFxeG7ISvi26S4FUKQpafWXsgTHBsO4MEM+VrGR1anmybcFl3nirCVvaTJuXocFUCbxTYdFng9VpU4mzKEKaw0h4TFcjRB2fETRtL/AO6bh15W90dTEN6lR/LaoDGOnzU6+1z9AzFAy+fpc1jULNK8I=",
					org.json.simple.JSONObject.toJSONString((Map) configMap.get("SIGNED_DATA")),
					(String) configMap.get("CONFIG_SIGNATURE"));
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns null only when the resolved mode string is empty, for example when "" is stored
	 * under "app_mode" and no signed APP_MODE exists.
	 */
	public static Set<String> getAppModes(Context context) {

		String authMode = null;
		KeyRecord d = App.appConfigHolder;
		if (d != null && d.getTag() != null && d.getTag().length() > 0) {
			String json = d.getTag();
			authMode = App.extractSignedField(json, "APP_MODE");
		}

		if (authMode == null || authMode.isEmpty()) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
					Context.MODE_PRIVATE);
			authMode = prefs.getString("app_mode", "mSign|mSignQR|mSignIA");
		}

		if (authMode == null || authMode.length() == 0)
			return null;
		else {
			// The case-insensitive set merges duplicates that differ only in case and makes
			// contains() ignore case. StringTokenizer skips empty tokens, so
			// "mSign|MSIGN||mSignQR" yields two modes.
			Set<String> modes = new TreeSet<String>(
					String.CASE_INSENSITIVE_ORDER);
			StringTokenizer strTokenizer = new StringTokenizer(authMode, "|");
			while (strTokenizer.hasMoreTokens()) {
				String token = strTokenizer.nextToken();
				modes.add(token);
			}
			return modes;
		}

	}

	public static String readPreference(final Context context, final String key) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
		return prefs.getString(key, (String) null);
	}

	public static String getBioAuth(Context context) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		// A missing or empty value reads as "ANY".
		String result = prefs.getString("bio auth", null);
		if (result == null || result.isEmpty())
			result = "ANY";

		return result;
	}

	public static void setDevBin(Context context, String devBin) {
		prefs = context.getSharedPreferences("au.com.belvivik.msign",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putString("devbin", devBin);
		prefsEditor.commit();
	}

	/**
	 * Returns a two-element array of pinned keys. If the signed data has either field, the
	 * preferences are not consulted at all, and a field that is absent stays "". Example: only
	 * CERT_PIN_PUBKEY_ONE is signed, giving [that key, ""].
	 */
	public static String[] getCertPinPubkeys(Context context) {
		String content[] = new String[] { "", "" };
		boolean fromSignedData = false;

		KeyRecord d = App.appConfigHolder;
		if (d != null && d.getTag() != null && d.getTag().length() > 0) {
			String json = d.getTag();
			String pinnedKeyOne = App.extractSignedField(json, "CERT_PIN_PUBKEY_ONE");
			if (pinnedKeyOne != null) {
				content[0] = pinnedKeyOne;
				fromSignedData = true;
			}

			String pinnedKeyTwo = App.extractSignedField(json, "CERT_PIN_PUBKEY_TWO");
			if (pinnedKeyTwo != null) {
				content[1] = pinnedKeyTwo;
				fromSignedData = true;
			}

		}

		if (!fromSignedData) {

			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
					Context.MODE_PRIVATE);
			content[0] = prefs.getString("cert_pin_pubkey_one", "");
			content[1] = prefs.getString("cert_pin_pubkey_two", "");
		}

		return content;
	}

	/**
	 * Reads only preferences, which onCreate fills from config.json's DEFAULT_SIGN_IN_METHOD on
	 * each launch; "" when unset.
	 */
	public static String getDefaultSignInMethod(Context context) {

		String result = "";

		SharedPreferences prefs = context.getSharedPreferences(
				"au.com.belvivik.msign", Context.MODE_PRIVATE);

		result = prefs.getString("default_sign_in_method", "");

		return result;
	}

	/**
	 * Any non-empty tag makes the signed data decide, and only the exact text "false" turns the
	 * check off. A missing field or "FALSE" keeps it true, and preferences are used only when
	 * there is no tag.
	 */
	public static boolean isForceVersionCheck(Context context) {
		boolean result = true;
		boolean fromAppConfig = false;

		KeyRecord d = App.appConfigHolder;
		if (d != null && d.getTag() != null && d.getTag().length() > 0) {
			String json = d.getTag();
			String resString = App.extractSignedField(json,
					"FORCE_VERSION_CHECK");

			if (resString != null && resString.equals("false"))
				result = false;
			fromAppConfig = true;
		}

		if (!fromAppConfig) {
			SharedPreferences prefs = context.getSharedPreferences(
					"au.com.belvivik.msign", Context.MODE_PRIVATE);

			result = prefs.getBoolean("force_version_check", true);
		}

		return result;
	}

	public static String getFrontierBaseUrl(Context context) {
		String result = null;

		KeyRecord d = App.appConfigHolder;
		if (d != null && d.getTag() != null && d.getTag().length() > 0)
			result = App.extractSignedField(d.getTag(), "FRONTIER_BASE_URL");

		if (result == null || result.isEmpty()) {
			SharedPreferences prefs = context.getSharedPreferences(
					"au.com.belvivik.msign", Context.MODE_PRIVATE);
			result = prefs.getString("frontier_base_url", "");
		}
		return result;
	}

	/**
	 * A non-empty tag without FRONTIER_RETRY yields 0 and skips preferences. A present value must
	 * parse as an int, so "2" gives 2.
	 */
	public static int getFrontierRetry(Context context) {
		int result = 0;
		boolean fromAppConfig = false;

		KeyRecord d = App.appConfigHolder;
		if (d != null && d.getTag() != null && d.getTag().length() > 0) {
			fromAppConfig = true;
			String resString = App.extractSignedField(d.getTag(),
					"FRONTIER_RETRY");

			if (resString != null) {
				result = Integer.parseInt(resString);
			}
		}

		if (!fromAppConfig) {
			SharedPreferences prefs = context.getSharedPreferences(
					"au.com.belvivik.msign", Context.MODE_PRIVATE);
			result = prefs.getInt("frontier_retry", 0);
		}

		return result;

	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The service binding and identity broadcasting start before any check or config load
		// below.
		AppTimeDiff.bindIsolatedService(App.this);

		IdentityBroadcaster.getInstance().startBroadcasting(getApplicationContext());

		String maskHex = Resize.HEX_MASK;
		String shiftHex = Resize.HEX_SHIFT;
		String valueHex = Resize.HEX_VALUE;

		// Parses each hex string afresh, so a malformed string throws here, outside the try that
		// guards config loading.
		tickD = Integer.parseInt(valueHex, 16);

		// each value is ((shift << 2) & mask) | value, all parsed from hex
		int half = Integer.parseInt(shiftHex, 16) << 2 & Integer.parseInt(maskHex, 16);

		// Java's precedence makes the expression above ((shift << 2) & mask); value is then OR-ed
		// in. With made-up inputs shift 0x3, mask 0xC and value 0x1: 3 << 2 = 12, 12 & 12 = 12, 12
		// | 1 = 13.
		half |= Integer.parseInt(valueHex, 16);

		// The inputs never change between repetitions, so all eleven shiftedFlag fields receive
		// the same number, whatever order they are assigned in.
		shiftedFlag1 = half;

		half = Integer.parseInt(shiftHex, 16) << 2 & Integer.parseInt(maskHex, 16);

		half |= Integer.parseInt(valueHex, 16);

		shiftedFlag2 = half;

		half = Integer.parseInt(shiftHex, 16) << 2 & Integer.parseInt(maskHex, 16);

		half |= Integer.parseInt(valueHex, 16);

		shiftedFlag3 = half;

		half = Integer.parseInt(shiftHex, 16) << 2 & Integer.parseInt(maskHex, 16);

		half |= Integer.parseInt(valueHex, 16);

		shiftedFlag5 = half;

		half = Integer.parseInt(shiftHex, 16) << 2 & Integer.parseInt(maskHex, 16);

		half |= Integer.parseInt(valueHex, 16);

		shiftedFlag4 = half;

		half = Integer.parseInt(shiftHex, 16) << 2 & Integer.parseInt(maskHex, 16);

		half |= Integer.parseInt(valueHex, 16);

		shiftedFlag6 = half;

		half = Integer.parseInt(shiftHex, 16) << 2 & Integer.parseInt(maskHex, 16);

		half |= Integer.parseInt(valueHex, 16);

		shiftedFlag7 = half;

		half = Integer.parseInt(shiftHex, 16) << 2 & Integer.parseInt(maskHex, 16);

		half |= Integer.parseInt(valueHex, 16);

		shiftedFlag8 = half;

		half = Integer.parseInt(shiftHex, 16) << 2 & Integer.parseInt(maskHex, 16);

		half |= Integer.parseInt(valueHex, 16);

		shiftedFlag9 = half;

		half = Integer.parseInt(shiftHex, 16) << 2 & Integer.parseInt(maskHex, 16);

		half |= Integer.parseInt(valueHex, 16);

		shiftedFlag10 = half;

		half = Integer.parseInt(shiftHex, 16) << 2 & Integer.parseInt(maskHex, 16);

		half |= Integer.parseInt(valueHex, 16);

		shiftedFlag11 = half;

		// DisplayConfig's settings pass when they hold this same pass value.
		Z0 = half;

		// These checks run in this fixed order before config.json is read, and onCreate does not
		// read any result from them.
		ApkIntegrityChecker.verifyApkChecksum(getApplicationContext());

		EnvironmentChecker.checkEnvironment(getApplicationContext());

		SignatureVerifier.verifyAppSignature(getApplicationContext());

		AppTimeDiff.runChecks(getApplicationContext());

		InstallerChecker.verifyInstaller(getApplicationContext());

		DisplayConfig.loadSettings(getApplicationContext());

		RuntimeChecker.initDebugState(getApplicationContext());

		DeviceChecker.checkDevice(getApplicationContext());

		PackageChecker.checkAllowedPackage(getApplicationContext());

		InstalledAppChecker.checkInstalledApps(getApplicationContext());

		DeviceIdentifier di = new DeviceIdentifier(getApplicationContext());
		di.checkDeviceId();

		String configString = null;

		// Any missing key or wrong type throws a JSONException and skips every later step in this
		// block. That includes building sdkHandle, which then stays null.
		try {

			configString = App.readAsset(getApplicationContext(),
					"config.json");

			JSONObject configJson;

			configJson = (JSONObject) new JSONTokener(configString).nextValue();

			// Overwrites the stored frontier URL on every launch, so the asset's value replaces
			// any earlier one.
			AppConfig.serverUrl = configJson.getString("FRONTIER_URL");

			App.setFrontierUrl(getApplicationContext(), AppConfig.serverUrl);

			AppConfig.versionTimeout = configJson
					.getInt("VERSION_CHECK_TIMEOUT_SEC");

			// The string must exactly match a ConfigLocation constant name; otherwise valueOf
			// throws and the rest of the block is skipped.
			AppConfig.configLocation = AppConfig.ConfigLocation
					.valueOf(configJson.getString("APP_CONFIG_LOCATION"));

			AppConfig.timeoutSeconds = configJson
					.getInt("OTP_SIGNATURE_EXPIRY_TIME_SEC");

			AppConfig.logEnabled = configJson.getBoolean("CUSTOM_PIN_PAD");
			AppConfig.customKeyPad = configJson.getBoolean("CUSTOM_KEY_PAD");

			AppConfig.defaultSignInMethod = configJson
					.getString("DEFAULT_SIGN_IN_METHOD");

			AppConfig.primaryProfileName = configJson.getString("PRIMARY_PROFILE_NAME");

			prefs = getApplicationContext().getSharedPreferences(
					"au.com.belvivik.msign", Context.MODE_PRIVATE);

			SharedPreferences.Editor prefsEditor = prefs.edit();

			// Both values are rewritten on every launch. getRegistrationMode and
			// getDefaultSignInMethod fall back to them.
			prefsEditor.putString("registration_mode",
					configJson.getString("REGISTRATION_MODE"));

			prefsEditor.putString("default_sign_in_method",
					configJson.getString("DEFAULT_SIGN_IN_METHOD"));

			prefsEditor.commit();

			org.json.JSONArray weakPins = configJson.getJSONArray("WEAK_PINS");
			AppConfig.weakPins = new String[weakPins.length()];
			for (int i = 0; i < weakPins.length(); i++) {
				AppConfig.weakPins[i] = weakPins.getString(i);
			}

			String algo = configJson.getString("SERVER_ENC_ALGO");

			// An unrecognised algorithm name leaves AppConfig.currentPadding as it was.
			if (algo.equals("PKCS1_5")) {
				AppConfig.currentPadding = PaddingMode.PKCS1_5;
			} else if (algo.equals("OAEP")) {
				AppConfig.currentPadding = PaddingMode.OAEP;
			} else if (algo.equals("ENV_PKCS1_5")) {
				AppConfig.currentPadding = PaddingMode.ENV_PKCS1_5;
			} else if (algo.equals("ENV_OAEP")) {
				AppConfig.currentPadding = PaddingMode.ENV_OAEP;
			}

			AppConfig.supportMultiProfile = configJson
					.getBoolean("SUPPORT_MULTI_PROFILE");

			AppConfig.supportOath = configJson.getBoolean("SUPPORT_OATH");

			// The SDK keeps its data in a separate preferences file, not in the main one.
			final SharedPrefsStore store = new SharedPrefsStore(
					getApplicationContext().getSharedPreferences(
							"au.com.belvivik.android.multiprofilesdk",
							Context.MODE_PRIVATE));

			sdkHandle = PinVault
					.fromConfig(
							store,
							readAsset(getApplicationContext(),
									"sdkconfig.json"),
							AppConfig.primaryProfileName);

			// When fromConfig returns null for the bundled config, a handle with a default
			// PinPolicy is created instead.
			if (sdkHandle == null)
				sdkHandle = PinVault.getInstance(new PinPolicy(), store,
						AppConfig.primaryProfileName);

			// Once activated, the handle is rebuilt from the first profile's record subject, or
			// from the stored EXTERNAL_SDK_CONFIG_CONTENT. Example: profiles ["p1","p2"] use p1's
			// subject. A subject of "" is not null, so it skips the stored fallback and also the
			// rebuild, and the bundled handle stays.
			if (isActivated(this)) {

				String externalSdkConfig = null;
				if (sdkHandle != null) {
					String[] profiles = sdkHandle.getProfileNames();
					if (profiles != null && profiles.length > 0) {
						KeyRecord k = sdkHandle.unlockProfile(profiles[0],
								null);
						if (k != null)
							externalSdkConfig = k.getSubject();
					}
				}

				// App.prefs is the main file at this point, set by the isActivated call just
				// above.
				if (externalSdkConfig == null)
					externalSdkConfig = App.prefs.getString(
							"EXTERNAL_SDK_CONFIG_CONTENT", null);
				if (externalSdkConfig != null && externalSdkConfig.length() > 0)
					sdkHandle = PinVault.fromConfig(store,
							externalSdkConfig, AppConfig.primaryProfileName);
				// Failing to rebuild from the external config leaves the old handle overwritten
				// with null, so a default-policy handle is created again.
				if (sdkHandle == null) {

					sdkHandle = PinVault.getInstance(new PinPolicy(), store,
							AppConfig.primaryProfileName);
				}

			}

		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}
}
