package au.com.belvivik.msign.i;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Generate keys and Cypher Data for fingerprint API.
 */

public class KeyStoreHelper {

    //    Generate 128 random digits.
    public static char[] generateRandomDigits() {
        char[] vault = new char[128];             // buffer for the generated digits
        try {
            // If this lookup fails, the error is only printed and the caller gets 128 unfilled
            // chars instead of digits.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            // nextInt(10) returns 0 to 9, so each char is '0' through '9'.
            for (int i=0; i<128; i++) vault[i] = (char) ('0'+ random.nextInt(10));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return vault;
    }

    //      Generate key on the keystore.
    @TargetApi(23)
    public void createKey(KeyStore keyStore, String userid) {        // userid is the name for the key for each userid

        // The key is stored with userid as its alias, so initCipher must be given the same userid
        // to find it.
        try {
            String alias = userid ;
            KeyGenerator keyGenerator = KeyGenerator.getInstance( KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            //setInvalidatedByBiometricEnrollment function minimum API level is 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // From API 24, enrolling a new fingerprint permanently invalidates the key, and
                // initCipher then returns null.
                builder.setInvalidatedByBiometricEnrollment(true);
            }
            //setUserAuthenticationValidityDurationSeconds function deprecated on API 30.

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // -1 requires user authentication for every single use of the key.
                builder.setUserAuthenticationValidityDurationSeconds(-1);
            }else{
                // The key is unlocked through a BIOMETRIC_STRONG prompt (BiometricAuthenticator).
                builder.setUserAuthenticationParameters(0 /* duration */, KeyProperties.AUTH_BIOMETRIC_STRONG);
            }
            keyGenerator.init( builder.build() );
            keyGenerator.generateKey();

        } catch (NoSuchAlgorithmException|
                InvalidAlgorithmParameterException e) {
            // Only algorithm and parameter errors are rethrown. Anything else is printed, and the
            // key may not exist afterwards.
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //    Initialize AES Cipher  userid: is managed like the key name
    @TargetApi(23)
    public Cipher initCipher(Cipher cipher, Boolean tryCreate, int opmode, byte[] iv, String userid) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded, with no stream, before keys can be read.
            keyStore.load(null);
            // tryCreate is unboxed, so null throws NullPointerException. True generates a key
            // under userid before it is read.
            if (tryCreate) {
                createKey(keyStore, userid);
            }
            SecretKey key = (SecretKey) keyStore.getKey(userid, null);
            // A null iv lets the cipher choose one, as for encryption. Decrypting needs the IV
            // from that encryption.
            if ( iv == null ) {
                cipher.init(opmode, key);
            } else {
                cipher.init(opmode, key, new IvParameterSpec( iv));
            }
            return cipher;
        } catch (KeyPermanentlyInvalidatedException |InvalidAlgorithmParameterException e) {
            // An invalidated key or a bad IV is printed and yields null instead of a cipher, so
            // callers must check for null.
            e.printStackTrace();
        } catch (KeyStoreException|
                CertificateException |
                java.io.IOException |
                NoSuchAlgorithmException |
                InvalidKeyException |
                UnrecoverableKeyException e) {
            throw new RuntimeException("Failed to init Cipher" + e.getClass().getName());
        }
        return null;
    }

}
