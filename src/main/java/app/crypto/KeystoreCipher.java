/*
 * Encrypts and decrypts strings with AES/CBC/PKCS7 keys kept in the Android Keystore under an
 * alias, through a lazily created single instance. createKey must first have stored a key for the
 * alias. encrypt then returns the generated IV in hex followed by the cipher text in hex, and
 * decrypt splits that string back apart at 32 hex characters. Errors are printed and swallowed.
 */
package app.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class KeystoreCipher {

    private static KeystoreCipher instance = null;

    private KeystoreCipher() {
        // exists only to defeat instantiation.
    }

    private String getTransformation() {
        return KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;
    }

    public static KeystoreCipher getInstance() {
        if (instance == null) {
            instance = new KeystoreCipher();
        }
        return instance;
    }

    private Cipher initCipher(Cipher cipher, int mode, byte[] iv, String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded with a null parameter before use, and its keys
            // take no password.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(alias, null);

            // A null IV lets the Keystore generate a random one, which encrypt reads back with
            // getIV.
            if (iv != null) {
                cipher.init(mode, key, new IvParameterSpec(iv));
            } else {
                cipher.init(mode, key);
            }

            return cipher;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The passed cipher is initialized in place and callers ignore the return value. If no key
        // exists, init fails and the cipher stays uninitialized, so the later doFinal throws.
        return null;
    }

    public void createKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // An existing key is kept, so repeated calls never replace it.
            if ((SecretKey) keyStore.getKey(alias, null) != null) {
                return;
            }

            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(false)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build();

            keyGenerator.init(keyGenParameterSpec);
            keyGenerator.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String decrypt(String alias, String input) {
        try {
            if (alias != null && alias.length() > 0 && input != null) {
                // The first 32 hex characters hold the IV, the rest the cipher text.
                byte[] iv = ByteUtils.fromHex(input.substring(0, 32));
                // A 16-byte AES IV is 32 hex characters. Shorter input, bad hex or a failed
                // decryption leaves the input returned unchanged.
                byte[] bytes = ByteUtils.fromHex(input.substring(32));

                Cipher cipher = Cipher.getInstance(getTransformation());
                getInstance().initCipher(cipher, Cipher.DECRYPT_MODE, iv, alias);

                byte[] output = cipher.doFinal(bytes);
                // Bytes are decoded with the platform charset, matching the getBytes() in encrypt.
                input = new String(output);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }

    public String encrypt(String alias, String input) {
        try {
            if (alias != null && alias.length() > 0 && input != null) {
                Cipher cipher = Cipher.getInstance(getTransformation());
                getInstance().initCipher(cipher, Cipher.ENCRYPT_MODE, null, alias);
                byte[] output = cipher.doFinal(input.getBytes());
                input = ByteUtils.toHex(cipher.getIV());
                input += ByteUtils.toHex(output);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike decrypt, a failure here returns null; a null or empty alias still returns the
            // input unchanged.
            input = null;
        }
        return input;
    }

    public Boolean containsKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Any keystore error counts as no key.
            if ((SecretKey) keyStore.getKey(alias, null) != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
