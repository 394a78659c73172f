/*
 * Declares data verification and creation of named ciphers; a PaddedCipher can process input
 * directly or through withPadding with a chosen PaddingMode.
 */
package app.crypto2;

import java.security.GeneralSecurityException;

public interface CryptoProvider {
    boolean verify(byte[] data);

    PaddedCipher newCipher(String name, byte[] keyData);

    interface PaddedCipher extends CipherOperation {
        CipherOperation withPadding(PaddingMode mode);
    }

    interface CipherOperation {
        byte[] process(byte[] input) throws GeneralSecurityException;
    }
}
