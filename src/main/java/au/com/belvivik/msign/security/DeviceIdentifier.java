/*
 * Derives a device fingerprint and compares it with the one stored through App, writing the
 * outcome into the shared static App.tickI. The fingerprint is a SHA-512, as uppercase hex, over
 * three inputs. These are the base64 certificate at index 2 of an Android Keystore chain, the
 * Android ID, and a capitalised manufacturer and model name. Each computation first asks the
 * keystore to generate an EC signing key under alias Resize.t with an attestation challenge, and
 * then reads that alias's chain back. storeDeviceIdIfMissing saves the value once, and
 * checkDeviceId recomputes it and compares.
 */
package au.com.belvivik.msign.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import au.com.belvivik.msign.App;
import au.com.belvivik.msign.ui.Resize;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

public class DeviceIdentifier {

    private Context context = null;

    public DeviceIdentifier(Context context) {
        this.context = context;
    }

    /**
     * Uppercases the first letter at the start and after any whitespace, and keeps every other
     * character as it is. For example, "acme phone" gives "Acme Phone". A non-letter does not use
     * up the flag, so "1ab" gives "1Ab". Null or empty input is returned unchanged.
     */
    private String capitalizeWords(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }
        return phrase.toString();
    }

    @TargetApi(24)
    private void generateAttestationKey() {
        // Key generation with an attestation challenge needs API 24, so nothing is generated below
        // that. Any failure is printed and swallowed, and the caller then reads whatever chain the
        // alias holds.
        if (Build.VERSION.SDK_INT > 23) {
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, Resize.v);
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(Resize.t, KeyProperties.PURPOSE_SIGN).
                            setDigests(KeyProperties.DIGEST_SHA256).
                            setAlgorithmParameterSpec(new ECGenParameterSpec(Resize.w)).
                            setAttestationChallenge(Resize.u.getBytes()).
                            build();
                kpg.initialize(spec);
                kpg.generateKeyPair();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    private String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String generateAndGetCertificate() {
        generateAttestationKey();
        return getThirdCertificate();
    }

    /**
     * Returns only the certificate at index 2, base64-encoded with the line breaks that
     * Base64.DEFAULT adds. A chain shorter than three entries, a missing alias or any exception
     * gives null.
     */
    private String getThirdCertificate() {
        String certString = null;
        try {
            KeyStore keystore = KeyStore.getInstance(Resize.v);
            // Loading with null is how the Android Keystore provider is initialised, since it
            // reads from no stream.
            keystore.load(null);
            Certificate[] certificates = keystore.getCertificateChain(Resize.t);
            if (certificates != null) {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < certificates.length; i++) {
                    buffer.append(Resize.J + i + Resize.K + Base64.encodeToString(certificates[i].getEncoded(), Base64.DEFAULT) + "\n");
                    if (i == 2) {
                        certString = Base64.encodeToString(certificates[i].getEncoded(), Base64.DEFAULT);
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return certString;
    }

    // Hex SHA-512 over the attestation certificate, the Android ID and the device model name.
    private String computeDeviceId() {
        String thirdCertString =  generateAndGetCertificate();
        // A missing certificate is hashed as an empty string, so the id then rests only on the
        // Android ID and the model name.
        if (null == thirdCertString) {
            thirdCertString = "";
        }
        getAndroidId();
        getDeviceModelName();
        // All three inputs use the platform default charset and are hashed back to back. The
        // 64-byte digest becomes 128 uppercase hex characters.
        return CryptoUtils.toHex(CryptoUtils.sha512(thirdCertString.getBytes(), getAndroidId().getBytes(), getDeviceModelName().getBytes()));
    }

    public String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already begins with the manufacturer, only the model is capitalised.
        // Otherwise the two are joined with no space, so manufacturer "acme" and model "X100" give
        // "AcmeX100".
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + model;
        }
    }

    /**
     * Only a null stored value causes the id to be computed and stored, so an empty string counts
     * as present here.
     */
    public void storeDeviceIdIfMissing() {
        String deviceBin = App.getDevBin(context);
        if (null == deviceBin) {
            String deviceId = computeDeviceId();
            App.setDevBin(context, deviceId);
        }
    }

    public void checkDeviceId() {
        context.getResources();
        try {
            // The id is recomputed on every check, which also runs key generation again on API 24
            // and above.
            String deviceId = computeDeviceId();
            String deviceBin = App.getDevBin(context);
            // A null or empty stored id is treated as a first run, and the check is marked as
            // passing after the store attempt.
            if ((null == deviceBin) || (deviceBin.length() == 0)) {
                storeDeviceIdIfMissing();
                App.tickI = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
                App.tickI = App.tickI | Integer.parseInt(Resize.T, 16);
            } else {
                // A mismatch sets only the base value, and a match ORs in Resize.T. This is the
                // same encoding the other checkers use for App.tickA and App.tickC.
                if (!deviceId.equals(deviceBin)) {
                    App.tickI = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
                } else {
                    App.tickI = Integer.parseInt(Resize.R, 16) << 2 & Integer.parseInt(Resize.S, 16);
                    App.tickI = App.tickI | Integer.parseInt(Resize.T, 16);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
