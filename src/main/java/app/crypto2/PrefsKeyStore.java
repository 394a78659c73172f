/*
 * Keeps one public key per keyName in SharedPreferences as a Base64 string, encrypted with
 * KeystoreAesCipher on API 23 and later, and falls back to a built-in Base64 key. storePublicKey
 * writes the entry, readPublicKey reads it with fallback, and popPublicKey reads and deletes it.
 * All three use the preference name from getPreferenceKey, and each takes the keystore alias
 * passed to the cipher.
 */
package app.crypto2;

import android.content.SharedPreferences;
import android.os.Build;

import org.bouncycastle.util.encoders.Base64;

public class PrefsKeyStore {

    private final String keyName;

    private final String fallbackKey;

    private final boolean overridable;

    /**
     * On API 23+ a non-empty value is decrypted; null and empty values, and all values on older
     * devices, pass through unchanged, matching how storePublicKey writes plain text in those
     * cases.
     */
    private static String decryptValue(String keystoreAlias, String value) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && value != null && value.length() > 0) {
            return KeystoreAesCipher.getInstance().decrypt(keystoreAlias, value);
        } else {
            return value;
        }
    }

    public PrefsKeyStore(String keyName, String fallbackKey, boolean overridable) {
        this.keyName = keyName;
        this.fallbackKey = fallbackKey;
        this.overridable = overridable;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getFallbackKey() {
        return fallbackKey;
    }

    /**
     * Uses the stored key only when overridable and non-empty, else decodes fallbackKey;
     * returns null when both are empty or anything throws.
     */
    public byte[] readPublicKey(SharedPreferences sharedPreferences, String keystoreAlias) {
        try {
            // When the key is not overridable, the stored preference is ignored even if present;
            // with overridable false and a stored key, the decoded fallback is still returned.
            if(isOverridable()) {
                String prefKey = getPreferenceKey();
                String value = sharedPreferences.getString(prefKey, null);
                // Decryption comes before the emptiness check, so a stored empty string falls
                // through to the fallback key.
                value = decryptValue(keystoreAlias, value);
                if(value != null && value.length() > 0) {
                    return Base64.decode(value);
                }
            }
            String fallback = getFallbackKey();
            if(fallback != null && fallback.length() > 0) {
                return Base64.decode(fallback);
            }
        } catch (Exception e) {
            // Any failure, including bad Base64 or a decryption error on the stored value, ends in
            // null without trying the fallback.
            e.printStackTrace();
        }
        return null;
    }

    public String getPreferenceKey() {
        // For example, keyName "server" gives the preference name "server_public_key".
        return getKeyName() + "_public_key";
    }

    public boolean isOverridable() {
        return overridable;
    }

    /**
     * Unlike readPublicKey, this ignores the overridable flag and applies no fallback. The value
     * is returned only if the removal commits, and a missing entry yields null. If decryption
     * throws, the exception propagates and the entry is not removed.
     */
    public String popPublicKey(SharedPreferences sharedPreferences, String keystoreAlias) {
        String key = getPreferenceKey();
        String value = sharedPreferences.getString(key, null);
        value = decryptValue(keystoreAlias, value);
        if(sharedPreferences.edit().remove(key).commit()) {
            return value;
        } else {
            return null;
        }
    }

    public boolean storePublicKey(SharedPreferences storage, String key, String keystoreAlias) {
        if(isOverridable() && key != null) {
            try {
                // The key is decoded only to validate it: a non-Base64 key throws, is caught
                // below, and nothing is stored.
                Base64.decode(key);
                String storedValue;
                // An empty key is stored as plain text, and readPublicKey later treats it as
                // absent.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && key.length() > 0) {
                    storedValue = KeystoreAesCipher.getInstance().encrypt(keystoreAlias, key);
                } else {
                    storedValue = key;
                }
                return storage.edit().putString(getPreferenceKey(), storedValue).commit();
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
}
