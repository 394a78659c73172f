/*
 * Encrypts and decrypts strings with an AES-CBC key kept in the Android keystore under a
 * caller-given alias, which createKey must have made first. encrypt emits hex text of the 16-byte
 * IV followed by the ciphertext, and decrypt reverses that by taking the first 32 hex characters
 * as the IV. Payloads of 32768 characters or more are instead encrypted with a fresh random AES
 * key, which is itself encrypted with the keystore key and placed before a colon. Errors are
 * caught and printed; decrypt then returns its input unchanged and encrypt returns null.
 */
package app.crypto2;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@TargetApi(Build.VERSION_CODES.M)
class KeystoreAesCipher {
    private static KeystoreAesCipher singleton;
    /**
     * Payload length in chars, not bytes, at which encrypt switches to the wrapped session key
     * format.
     */
    private static int chunkThreshold = 32768;
    /**
     * Hex output never contains a colon, so this separator splits the wrapped key from the payload
     * unambiguously.
     */
    private static String separator = ":";

    private KeystoreAesCipher() {
    }

    private String encryptPayload(String payload, SecretKeySpec secretKeySpec) {
        try {
            Cipher cipher = Cipher.getInstance(getTransformation());
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // getBytes here and new String on the decrypting side both use the platform default
            // charset, so both sides need the same default.
            byte[] payloadBytes = cipher.doFinal(payload.getBytes());
            StringBuilder sb = new StringBuilder();
            sb.append(CodecUtils.toHex(cipher.getIV()));
            sb.append(CodecUtils.toHex(payloadBytes));
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return payload;
        }
    }

    /**
     * Loads the key stored under the alias and initialises the given cipher; with a null IV the
     * cipher picks a random one, read back later through getIV. On failure it returns null and
     * leaves the cipher uninitialised, so the caller's next doFinal throws and lands in that
     * caller's catch.
     */
    private static Cipher initCipher(Cipher cipher, int mode, byte[] iv, String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(alias, null);
            if (iv != null) {
                cipher.init(mode, key, new IvParameterSpec(iv));
            } else {
                cipher.init(mode, key);
            }
            return cipher;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String decryptPayload(String payload, SecretKeySpec secretKeySpec) {
        try {
            // The inner payload carries its own IV in its first 32 hex characters, separate from
            // the IV used to wrap the session key.
            byte[] iv = CodecUtils.fromHex(payload.substring(0, 32));
            String actual = payload.substring(32);
            Cipher cipher = Cipher.getInstance(getTransformation());
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
            return new String(cipher.doFinal(CodecUtils.fromHex(actual)));
        } catch (Exception e) {
            e.printStackTrace();
            return payload;
        }
    }

    protected static KeystoreAesCipher getInstance() {
        if (singleton == null) {
            singleton = new KeystoreAesCipher();
        }
        return singleton;
    }

    protected void createKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // A key already under the alias is kept, so repeated calls never replace it.
            if (((SecretKey) keyStore.getKey(alias, null)) != null) {
                return;
            }
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // A 256-bit AES key for CBC with PKCS7 padding, usable without user authentication.
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias, 3).setBlockModes(new String[]{"CBC"}).setKeySize(256).setUserAuthenticationRequired(false).setEncryptionPaddings(new String[]{"PKCS7Padding"}).build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String decrypt(String alias, String payload) {
        try {
            if (alias != null) {
                if (alias.length() <= 0) {
                    return payload;
                }
                if (payload != null) {
                    // The first 32 hex characters hold the IV
                    byte[] iv = CodecUtils.fromHex(payload.substring(0, 32));
                    String actual = payload.substring(32);
                    Cipher cipher = Cipher.getInstance(getTransformation());
                    getInstance();
                    initCipher(cipher, Cipher.DECRYPT_MODE, iv, alias);
                    // Only the session key format contains a colon, so a single piece means the
                    // whole remainder is payload ciphertext, decrypted directly below.
                    String[] splitted = actual.split(separator);
                    if (splitted != null) {
                        if (splitted.length > 1) {
                            byte[] keyBytes = cipher.doFinal(CodecUtils.fromHex(splitted[0]));
                            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
                            return decryptPayload(splitted[1], secretKeySpec);
                        }
                    }
                    return new String(cipher.doFinal(CodecUtils.fromHex(actual)));
                }
            }
            return payload;
        } catch (Exception e) {
            e.printStackTrace();
            return payload;
        }
    }

    protected String encrypt(String alias, String payload) {
        byte[] encrypted;
        try {
            if (alias == null || alias.length() <= 0) {
                return payload;
            }
            if (payload != null) {
                Cipher cipher = Cipher.getInstance(getTransformation());
                getInstance();
                initCipher(cipher, Cipher.ENCRYPT_MODE, null, alias);
                StringBuilder sb;
                // Large payloads are encrypted with a random AES key that is wrapped by the keystore key
                if (payload.length() >= chunkThreshold) {
                    // A 32-byte session key gives AES-256; PKCS7 pads it to 48 bytes when
                    // encrypted, which is 96 hex characters before the separator.
                    byte[] sessionKey = new byte[32];
                    new SecureRandom().nextBytes(sessionKey);
                    SecretKeySpec secretKeySpec = new SecretKeySpec(sessionKey, 0, sessionKey.length, "AES");
                    encrypted = cipher.doFinal(sessionKey);
                    sb = new StringBuilder();
                    sb.append(CodecUtils.toHex(cipher.getIV()));
                    sb.append(CodecUtils.toHex(encrypted));
                    sb.append(separator);
                    sb.append(encryptPayload(payload, secretKeySpec));
                } else {
                    encrypted = cipher.doFinal(payload.getBytes());
                    sb = new StringBuilder();
                    sb.append(CodecUtils.toHex(cipher.getIV()));
                    sb.append(CodecUtils.toHex(encrypted));
                }
                return sb.toString();
            }
            return payload;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected String getTransformation() {
        return "AES/CBC/PKCS7Padding";
    }

    /**
     * Returns false both when no key exists and when the keystore cannot be read.
     */
    protected Boolean hasKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (((SecretKey) keyStore.getKey(alias, null)) != null) {
                return Boolean.valueOf(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.valueOf(false);
    }
}
