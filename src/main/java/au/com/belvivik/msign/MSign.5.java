/*
 * Runs sign-in and transaction confirmation for the app. It prepares a keystore-backed decrypt
 * cipher for fingerprint listening, loads a verified SDK configuration into the profile stores,
 * shows the dialog for switching to the profile a transaction names, and places the map from the
 * extras. Most state is shared through static fields on App (attemptCount, sdkHandle,
 * appConfigHolder and the transaction flags) and through the static prefs. The confirmed flag
 * makes the cipher get initialised once, and later fingerprint restarts reuse it. Many branches
 * depend on App.attemptCount being 14, 15, 16, 19 or 25.
 */
package au.com.belvivik.msign;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.belvivik.msign.biometric.BiometricAuthenticator;
import au.com.belvivik.msign.i.FingerprintAuthHandler;
import au.com.belvivik.msign.i.KeyStoreHelper;
import au.com.belvivik.msign.MapReadyCallback;
import au.com.belvivik.msign.security.AppConfig;
import au.com.belvivik.msign.security.CryptoUtils;
import au.com.belvivik.msign.security.RsaSignatureVerifier;

import app.crypto.PinVault;
import app.crypto.KeyRecord;
import prefs.store.SharedPrefsStore;
import app.crypto2.SecureKeyStore;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MSign extends AppCompatActivity implements FingerprintAuthHandler.AuthListener, MapReadyCallback{

	/**
	 * Read without a null check for "encryption_iv", "secret_key", "fingerprint flag" and
	 * "sdk_config_location", so it must be assigned before the fingerprint, config or
	 * switch-dialog code runs.
	 */
	static SharedPreferences prefs;

	ProgressDialog progressDialog = null;
	AlertDialog alertDialog = null;
	SecureKeyStore activeSession = null;
	AlertDialog errorDialog = null;

	static EditText pinInput2;
	EditText pinInput = null;
	ImageView logoView = null;
	boolean dialogShown = false;
	static CountDownTimer timer;
	TextView messageView = null;
	TextView profileBanner = null;

	private BiometricAuthenticator dataStore = null;
	private FingerprintAuthHandler authHelper = null;

	Cipher cipher;
	/**
	 * Becomes true once initCipher returns a non-null cipher. After that, restartFingerprint and
	 * checkFingerprintFlag skip rebuilding and wrap the existing cipher field.
	 */
	boolean confirmed = false;

	String statusText = "";
	/**
	 * Set to true when listening is stopped through restartFingerprint(false), and set back to
	 * false whenever the fingerprint branch is entered again.
	 */
	boolean cancelled = false;

	AlertDialog confirmDialog = null;
	AlertDialog infoAlert = null;
	static Handler handler;
	boolean fingerprintChanged = false;

	BroadcastReceiver receiver;
	/**
	 * Takes the fingerprint path only when authHelper exists and AppConfig.logEnabled is false.
	 * Otherwise, only a stop request (restart false) cancels the biometric dataStore, and a
	 * restart request does nothing. Restarting is posted 100 ms later on a Handler bound to the
	 * calling thread's looper.
	 */
	public void restartFingerprint(boolean restart){
		if (authHelper != null && !AppConfig.logEnabled) {
			cancelled = false;
			if (restart) {
				new Handler().postDelayed (new Runnable() {
					@Override
					public void run() {
						try {
							// While unconfirmed, a fresh decrypt cipher replaces the field before
							// initCipher runs. If initCipher returns null, confirmed stays false
							// and the next restart rebuilds it again.
							if (!confirmed){
								cipher = null;
								cipher = RsaSignatureVerifier.getDecryptCipher();
								String encryprionVector = prefs.getString("encryption_iv", null);
								String alias = prefs.getString("secret_key", "secret_key");
								// The IV is stored as hex under "encryption_iv", and the key alias
								// defaults to "secret_key". Any exception in this chain goes to
								// the catch below, and listening does not start.
								byte[] iv = CryptoUtils.fromHex(encryprionVector);
								Cipher kCipher = new KeyStoreHelper().initCipher (cipher, false, Cipher.DECRYPT_MODE, iv, alias);
								if (kCipher != null) {
									confirmed = true;
								}
							}
							FingerprintManager mgr = (FingerprintManager) getSystemService (Context.FINGERPRINT_SERVICE);
							// When no FingerprintManager is returned, listening is skipped without
							// an error.
							if (mgr != null){
								FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject (cipher);
								authHelper.startListening (mgr, cryptoObject);
							}

						}catch (Exception ex){
							ex.printStackTrace();
						}

					}}, 100);
			}else {

				authHelper.stopListening();
				cancelled = true;
			}
		}else if (dataStore!= null && !restart){
			dataStore.cancel();
		}
	}
	/**
	 * Stops fingerprint or biometric listening, then drops dataStore so a later stop request has
	 * nothing to cancel. Only when attemptCount is 16 is the static pinInput2 focused with the
	 * soft keyboard forced visible, so pinInput2 must be non-null in that state.
	 */
	public void resetPinEntry(){
		restartFingerprint(false);
		dataStore = null;
		if (App.attemptCount == 16) {
			pinInput2.requestFocus();
			InputMethodManager inputManager = 	(InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput (pinInput2, 0);
			getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	private Map<String, Set<String>> accountsByService = new HashMap<> ();
	private Map<String, Set<String>> accountsByProfile = new HashMap<>();

 	final private String deviceId;
	Map<String, String> extras = null;
	 private static RetryTransactionTask checkTask;
	 static boolean fingerprintEnabled;
	 private static List<CacheTask> activeTasks;
	private static FetchTask pendingTask;
	private boolean isPaused;

	/**
	 * Does nothing unless the config is non-empty and App.verifySignedConfig accepts it. When the
	 * location preference is missing or local, the bundled sdkconfig.json asset replaces the
	 * passed text for everything after saveConfig. Any other location hands the profiles to
	 * fetchConfigs("SDK", ...).
	 */
	public void loadSdkConfig (String sdkConfig, String[] profiles) {
		if (sdkConfig != null && sdkConfig.length ()> 0 && App.verifySignedConfig (sdkConfig)) {
			saveConfig (sdkConfig, profiles);
			try {
				JSONObject jsonRootObject = (JSONObject) new JSONTokener (sdkConfig).nextValue ();
			} catch (JSONException e) {
				e.printStackTrace ();
			}
			if (prefs.getString ("sdk_config_location", "SDK_CONFIG_LOCATION_LOCAL").equals ("SDK_CONFIG_LOCATION_LOCAL")) {
				sdkConfig = App.readAsset (this, "sdkconfig.json");
				try {
					// Rebuilds App.sdkHandle over the multiprofile preference file. An exception
					// anywhere in this block is swallowed, which leaves in place any state already
					// changed before it.
					App.sdkHandle = PinVault.fromConfig (new SharedPrefsStore (this.getSharedPreferences (
							"au.com.belvivik.android.multiprofilesdk", Context.MODE_PRIVATE)), sdkConfig, AppConfig.username);
					// A named current profile gets this config as its subject, but only if the
					// config loads into that profile's own preference store.
					if (App.appConfigHolder != null && App.appConfigHolder.getName () != null &&
							App.appConfigHolder.getName ().length ()>0) {
						SharedPreferences sharedPrefs = this.getSharedPreferences(App.appConfigHolder.getAlias(), Context.MODE_PRIVATE);
						SecureKeyStore sdk = SecureKeyStore.loadFromExternalConfig(sharedPrefs, sdkConfig);
						if (sdk != null) {
							App.appConfigHolder.setSubject (sdkConfig);
						}
					}
					// With no profiles, the config goes to the default store under
					// EXTERNAL_SDK_CONFIG_CONTENT and becomes activeSession.
					if (profiles == null || profiles.length ==0) {
						SharedPreferences sharedPrefs = this.getSharedPreferences("au.com.belvivik.msign", Context.MODE_PRIVATE);
						SecureKeyStore sdk = SecureKeyStore.loadFromExternalConfig(sharedPrefs, sdkConfig);
						if (sdk != null) {
							sharedPrefs.edit().putString ("EXTERNAL_SDK_CONFIG_CONTENT", sdkConfig).commit();
							activeSession = sdk;
						}
					}else {
						// This branch relies on App.appConfigHolder being set. If it is null, the
						// exception falls into the catch and nothing is stored.
						SharedPreferences sharedPrefs = this.getSharedPreferences(App.appConfigHolder.getAlias(), Context.MODE_PRIVATE);
						SecureKeyStore  sdk = SecureKeyStore.loadFromExternalConfig(sharedPrefs, sdkConfig);
						if (sdk != null) {
							// Each listed profile that unlocks is saved again with every record
							// field kept except the config, which is replaced. Profiles whose
							// unlockProfile returns null are skipped.
							for (String profile : profiles) {
								KeyRecord record = App.sdkHandle.unlockProfile(profile, null);
								if (record != null) {
									App.sdkHandle.saveProfile(profile, record.getAlias (), null, record.getSecret(), record.getTag(),
											sdkConfig, record.getValue(), record.getExtra(), record.getHint());
								}
							}
							sharedPrefs.edit().putString ("EXTERNAL_SDK_CONFIG_CONTENT", sdkConfig).commit();
							activeSession = sdk;
						}
					}
				}catch (Exception ex){
				}
			}else {
				fetchConfigs("SDK", profiles);
			}
		}
	}

	/**
	 * Resets the App session flags and mask characters. The switch dialog calls it before
	 * finishing with result 303 or 316.
	 */
	public void clearAppState () {
		App.sdkInitialized = false;
		App.trxnInProgress = false;
		App.pendingRegistration = false;
		App.maskChars = null;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		googleMap.e (1);
		googleMap.d (false);
		googleMap.b().a(false);
		googleMap.b().b(false);
		// The camera and marker are placed only when extras were supplied. Otherwise the map keeps
		// its initial view.
		if (extras != null) {
			configureMap (googleMap, true);
		}
	}

	/**
	 * Expects extras to hold "Lat", "Long" and "Z" as decimal strings, because a missing key makes
	 * the parse calls throw. For example, Lat "-33.86", Long "151.2" and Z "15" centre the camera
	 * on (-33.86, 151.2) at zoom 15.
	 */
	public void configureMap (final GoogleMap map1, boolean flag){

		if (map1 != null) {
			map1.b().a (false);
			double lat =Double.parseDouble (extras.get("Lat"));
			double longi =Double.parseDouble (extras.get("Long"));
			float zoom =Float.parseFloat (extras.get("Z"));
			final LatLng sydney = new LatLng (lat, longi);
			map1.c (CameraUpdateFactory.newLatLngZoom (sydney, zoom));
			// Only when flag is true is a marker added at the same point, using the default marker
			// at hue 270.
			if (flag){
				final Marker marker;
				marker = map1.addMarker (new MarkerOptions () 
						.position (sydney)
						.q (extras.get("N"))
						.icon(BitmapDescriptorFactory.defaultMarker (270f)));
				marker.a();
				map1.f (new GoogleMap.a_2 () {
							@Override
							public void m(LatLng latLng) {

								marker.a ();
							}
						});
			}
			// Returning false leaves the map's default marker-click handling in effect.
			map1.setOnMarkerClickListener (new GoogleMap.OnMarkerClickListener() {

					@Override
					public boolean onMarkerClick(Marker marker) { 
						return false;
					}
				});
		}
	}

	 /**
	  * The cancelled parameter shadows the field of the same name. Its message and negative button
	  * take priority: cancelled gives C_10 with Cancel, then flag gives C_8 naming
	  * App.transferSender with Abandon, and otherwise C_7 with Cancel.
	  */
	 void showSwitchDialog (final Intent intent, final String profileName, final SecureKeyStore sdk, boolean flag, boolean cancelled){

		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle (R.string.alert_dialog_title_info);
		builder.setCancelable (false);

		int negBtnSt = 0;
		if (cancelled) {
			builder.setMessage (getString(R.string.C_10, profileName));
			negBtnSt = R.string.btn_title_cancel;
		}else if (flag) {
			builder.setMessage (getString(R.string.C_8, profileName, App.transferSender));
			negBtnSt = R.string.btn_title_abandon;
		}else {
			builder.setMessage (getString(R.string.C_7, profileName));
			negBtnSt = R.string.btn_title_cancel;
		}
		builder.setNegativeButton (negBtnSt, new DialogInterface.OnClickListener() {

				@Override
				public void onClick (DialogInterface dialog, int id){

					// In state 16, declining restarts fingerprint listening, and it finishes the
					// login directly if biometric is the default or chosen method, PIN was not
					// chosen, and logging is on.
					if (App.attemptCount == 16) {
						restartFingerprint (true);
						if ((App.getDefaultSignInMethod (MSign.this).equals ("BIOMETRIC") || App.getBioAuth (MSign.this).equals ("BIOMETRIC"))
								&& !App.getBioAuth (MSign.this).equals ("PIN") && AppConfig.logEnabled) {
							finishLogin ();
						}
					}
					App.clearTransactionState (getApplicationContext());
					if (App.attemptCount == 19 || App.attemptCount == 25)
						if (dialogShown) {
							showErrorMessage();
						}
					// For a transfer (flag), declining sets errorCode -5005 and finishes with
					// result 27. Otherwise state 16 keeps the screen open, and any other state
					// clears the session and finishes with 303.
					if (flag) {
						App.transferCancelled = false;
						App.mobileSet = false;
						App.errorCode = -5005;
						setResult (27);
						finish();
					}else{
						if (App.attemptCount == 16) {
							return;
						}else {
							clearAppState ();
							setResult (303);
							finish();
						}
					}
				}
			});
		builder.setPositiveButton (R.string.btn_title_switch, new DialogInterface.OnClickListener() {

				@Override
				public void onClick (DialogInterface dialog, int id){

					int instruction = intent.getIntExtra ("instruction", -1);
					String payload = intent.getStringExtra ("data");
					String signature = intent.getStringExtra ("otp");
					String mfaType = intent.getStringExtra ("userSignIn");
					String location = intent.getStringExtra ("location");

					// If biometric sign-in is requested while biometrics are unavailable or the
					// "fingerprint flag" preference is not "Y", the app switches to offline mode
					// and stops before storing anything.
					if (mfaType != null && !mfaType.isEmpty() && mfaType.equals("BIOMETRIC")
							&& (!BiometricAuthenticator.isAvailable(App.appContext)
							|| !prefs.getString("fingerprint flag", "N").equals("Y"))){
						App.offlineMode = true;
						showMessageDialog(true, R.string.bio_auth_unavailable, null, -1, false, -99);
						return;
					}
					// These instructions store the transaction details twice, the second time without sign-in method and received flag
					if (instruction == 82 || instruction == 86 || instruction == 182 || instruction == 186
							|| instruction == 188 || instruction == 382 || instruction == 386) {
						App.setBioAuth (App.appContext, mfaType);
						App.setTrxnReceived (App.appContext, true);
						App.setTrxnData (App.appContext, payload);
						App.setInstruction (App.appContext, instruction);
						App.setTrxnOtp (App.appContext, signature);
						App.setTrxnProfile (App.appContext, profileName);
						App.setTrxnData (App.appContext, payload);
						App.setInstruction (App.appContext, instruction);
						App.setTrxnOtp (App.appContext, signature);
						App.setTrxnProfile (App.appContext, profileName);
					}else if (instruction == 582 || instruction == 586) {
						App.setTrxnData (App.appContext, payload);
						App.setInstruction (App.appContext, instruction);
						App.setTrxnOtp (App.appContext, signature);
						App.setTrxnProfile (App.appContext, profileName);
					}else if (instruction == 100){
						App.setBioAuth (App.appContext, mfaType);
						App.setTrxnReceived (App.appContext, true);
						App.setTrxnData (App.appContext, payload);
						App.setInstruction (App.appContext, instruction);
						App.setTrxnOtp (App.appContext, signature);
						App.setTrxnProfile (App.appContext, profileName);
						processTransaction (false);
					}
					App.appConfigHolder = App.sdkHandle.unlockProfile (profileName, null);
					String profileNames[] = App.sdkHandle.getProfileNames();
					// Builds a comma-joined list of serial numbers with the selected profile
					// first. For example, profiles A, B and C with B selected give
					// "serialB,serialA,serialC". With no profiles, only the default store's serial
					// is used.
					String profIds = "";
					if (profileNames != null && profileNames.length > 0){
						profIds =  App.getExternalSdkConfig (getApplicationContext(), App.appConfigHolder.getName ()).getSerialNumber();
						for (String name : profileNames){
							if (!name.equals (App.appConfigHolder.getName ())) {
								final SecureKeyStore sdk = App.getExternalSdkConfig (getApplicationContext(), name);
								profIds += (profIds.isEmpty() ? "" : ",") + sdk.getSerialNumber();
							}
						}
					}else {
						SecureKeyStore profile = App.getExternalSdkConfig (getApplicationContext(), "");
						profIds = profile.getSerialNumber();
					}
					App.transferTag = profIds;
					// Rebuilds App.sdkHandle from the selected profile's stored config and
					// remembers it as "current profile". State 14 updates the banner and then
					// finishes with 316, but returns early if there is no banner. State 16 and
					// instruction 100 keep the activity open. Any other state clears the session
					// before finishing with 316.
					if (App.appConfigHolder != null) {
						App.sdkHandle = PinVault.fromConfig (new SharedPrefsStore (getApplicationContext().getSharedPreferences (
								"au.com.belvivik.android.multiprofilesdk", Context.MODE_PRIVATE)), App.appConfigHolder.getSubject (), AppConfig.username);
						prefs.edit().putString ("current profile", App.appConfigHolder.getName ()).commit();
						activeSession = sdk;
						if (App.attemptCount == 14) {
							if (profileBanner == null) {
								return;
							}
							profileBanner.setText (getString(R.string.current_profile_banner,
									App.appConfigHolder.getName ()));
						}else if (App.attemptCount == 16) {
							if (instruction != 100) {
								restartFingerprint (true);
								if ((App.getDefaultSignInMethod (MSign.this).equals ("BIOMETRIC") || App.getBioAuth (MSign.this).equals ("BIOMETRIC"))
										&& !App.getBioAuth (MSign.this).equals ("PIN") && AppConfig.logEnabled) {
									finishLogin ();
								}
							}
							return;
						}else if (instruction == 100) {
							return;
						}else {
							clearAppState ();
						}
						setResult(316);
						finish();
					}
				}
			});
		builder.setOnKeyListener (new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey (DialogInterface arg0, int keyCode, KeyEvent event){

					boolean val = false;
					// A fresh back press clears App.profileFlag and is consumed, so the
					// non-cancelable dialog stays up.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && !event.isCanceled()) {
						App.profileFlag = false;
						val = true;
					}
					return val;
				}
			});

		infoAlert = builder.create();
		infoAlert.show();
	}

	 /**
	  * State 25 shows E_47, and any other state shows E_48. The decline path calls this only for
	  * states 19 and 25 after a dialog was shown.
	  */
	 void showErrorMessage() {
		if (App.attemptCount == 25)
			showMessageDialog (true, R.string.E_47, null, -3, false, -99);
		else
			showMessageDialog (true, R.string.E_48, null, -3, false, -99);
	}

	public void cancelTasks() {

		// The progress dialog is dismissed only when a check task existed. Pending handler
		// callbacks are cleared in every case.
		if (checkTask != null) {
			checkTask.cancel (true);
			try{
				ProgressDialog pd1 = progressDialog;
				if (pd1 != null && pd1.isShowing ()) {
					progressDialog.dismiss();
				}
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	public void checkFingerprintFlag(){
		try {
			    // Because && binds tighter than ||, this condition reads as state 15, or state 16
			    // with PIN_AND_FINGERPRINT and the fingerprint flag "Y". Unlike
			    // restartFingerprint, it passes the current cipher field without fetching a new
			    // one. Any failure is swallowed and leaves confirmed false.
			    if (!confirmed && (App.attemptCount == 15 ||
			    		App.attemptCount == 16 &&
			    		App.getSignInMethod (MSign.this).equals ("PIN_AND_FINGERPRINT") &&
					    prefs.getString("fingerprint flag", "N").equals("Y"))) {
					String encryprionVector = prefs.getString ("encryption_iv", null);
					String alias = prefs.getString ("secret_key", "secret_key");
					byte[] iv = CryptoUtils.fromHex (encryprionVector);
					Cipher kCipher = new KeyStoreHelper().initCipher (cipher, false, Cipher.DECRYPT_MODE, iv, alias);
					if (kCipher != null) {
						confirmed = true;
					}
				}
			}catch (Exception e3){
			}
	}


}
