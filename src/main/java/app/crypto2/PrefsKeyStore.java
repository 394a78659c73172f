package app.crypto2;

import android.content.SharedPreferences;
import android.os.Build;

import org.bouncycastle.util.encoders.Base64;

/**
 * Keeps a Base64 public key in SharedPreferences under keyName + "_public_key", encrypted through
 * KeystoreAesCipher on API 23 and above.
 */
public class PrefsKeyStore {

    private final String keyName;

    private final String fallbackKey;

    private final boolean hardwareBacked;

    private static String decryptValue(String keyName, String value) {
        // Null and empty values pass through unchanged; below API 23 the stored text is the key
        // itself.
        if(Build.VERSION.SDK_INT >= 23 && value != null && value.length() > 0) {
            return KeystoreAesCipher.getInstance().decrypt(keyName, value);
        } else {
            return value;
        }
    }

    public PrefsKeyStore(String keyName, String fallbackKey, boolean hardwareBacked) {
        this.keyName = keyName;
        this.fallbackKey = fallbackKey;
        this.hardwareBacked = hardwareBacked;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getFallbackKey() {
        return fallbackKey;
    }

    /**
     * Uses the stored key only when hardware backed and non-empty, else decodes fallbackKey;
     * returns null when both are empty or anything throws.
     */
    public byte[] readPublicKey(SharedPreferences sharedPreferences, String keystoreKey) {
        try {
            if(isHardwareBacked()) {
                String prefKey = getPreferenceKey();
                String value = sharedPreferences.getString(prefKey, null);
                value = decryptValue(keystoreKey, value);
                if(value != null && value.length() > 0) {
                    return Base64.decode(value);
                }
            }
            String session = getFallbackKey();
            if(session != null && session.length() > 0) {
                return Base64.decode(session);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getPreferenceKey() {
        return getKeyName() + "_public_key";
    }

    public boolean isHardwareBacked() {
        return hardwareBacked;
    }

    public String popPublicKey(SharedPreferences sharedPreferences, String keystoreKey) {
        String key = getPreferenceKey();
        String value = sharedPreferences.getString(key, null);
        value = decryptValue(keystoreKey, value);
        // The read value is returned only if the removal commit succeeds, otherwise null.
        if(sharedPreferences.edit().remove(key).commit()) {
            return value;
        } else {
            return null;
        }
    }

    public boolean storePublicKey(SharedPreferences storage, String key, String keystoreKey) {
        if(isHardwareBacked() && key != null) {
            try {
                // Decoding only validates the Base64 input; a failure is swallowed and the method
                // returns false.
                Base64.decode(key);
                String shipment;
                if(Build.VERSION.SDK_INT >= 23 && key.length() > 0) {
                    shipment = KeystoreAesCipher.getInstance().encrypt(keystoreKey, key);
                } else {
                    shipment = key;
                }
                // commit writes synchronously and reports whether the write succeeded.
                return storage.edit().putString(getPreferenceKey(), shipment).commit();
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
}
