/*
 * Block-cipher, digest, Android Keystore and RSA signature helpers built on BouncyCastle and the
 * JCA. encryptWith and decryptWith pick AES or DESede in createEngine and run it block by block.
 * sha1Bits and sha512Bits derive a small integer from a password and salt through ByteUtils. The
 * keystore methods forward to KeystoreCipher on API 23 and later, and verify and verifyEncoded
 * check SHA256withRSA signatures, returning false on any failure.
 */
package app.crypto;

import android.os.Build;

import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;

import org.bouncycastle.util.encoders.Base64;

class CryptoUtils {

    static byte[] decrypt(byte[] key, byte[] data) {
        // An empty algorithm lets the key length decide: 32 bytes selects AES, any other length
        // DESede.
        return decryptWith(key, data, "");
    }

    static byte[] decryptWith(byte[] key, byte[] data, String algorithm) {

        BlockCipher cipher = createEngine(false, key, algorithm);

        byte[] result = new byte[data.length];

        int blockSize = cipher.getBlockSize();

        // Each block is processed on its own with no chaining or padding, so the data length must
        // be a multiple of the block size (8 for DESede, 16 for AES). The output has the same
        // length.
        for (int position = 0; position < data.length; position += blockSize) {
            cipher.processBlock(data, position, result, position);
        }

        return result;
    }

    static String keystoreDecrypt(String alias, String data) {

        // Below API 23, or with null or empty data or a null alias, data is returned unchanged;
        // KeystoreCipher also returns its input when decryption fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (data != null && data.length() > 0 && alias != null) {
                data = KeystoreCipher.getInstance().decrypt(alias, data);
            }
        }

        return data;
    }

    private static byte[] digestAll(Digest digest, byte[]... inputs) {

        byte[] result = new byte[digest.getDigestSize()];

        // Inputs are hashed as one concatenation with null entries skipped, so sha512({1}, {2})
        // equals sha512({1, 2}).
        for (byte[] input : inputs) {
            if (input != null) {
                digest.update(input, 0, input.length);
            }
        }

        digest.doFinal(result, 0);

        return result;
    }

    static byte[] sha512(byte[]... inputs) {
        return digestAll(new SHA512Digest(), inputs);
    }

    static byte[] encrypt(byte[] key, byte[] data) {
        return encryptWith(key, data, "");
    }

    static byte[] encryptWith(byte[] key, byte[] data, String algorithm) {

        BlockCipher cipher = createEngine(true, key, algorithm);
        byte[] cipherText = new byte[data.length];
        int blockSize = cipher.getBlockSize();

        for (int position = 0; position < data.length; position += blockSize) {
            cipher.processBlock(data, position, cipherText, position);
        }

        return cipherText;
    }

    static String keystoreEncrypt(String alias, String data) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If encryption fails inside KeystoreCipher, null comes back instead of the input.
            if (data != null && data.length() > 0 && alias != null) {
                data = KeystoreCipher.getInstance().encrypt(alias, data);
            }
        }

        return data;
    }


    static int sha1Bits(char[] password, byte[] salt, int bits) {

        // Wipe is false, so the caller's password array is left as is; only the encoded copy is
        // zeroed at the end.
        byte[] passwordBytes = ByteUtils.encodeAndWipe(Charset.forName("UTF-8"), CharBuffer.wrap(password), false);

        SHA1Digest digest = new SHA1Digest();
        int digestSize = digest.getDigestSize();
        byte[] output = new byte[digestSize];
        // Two rounds: h1 = SHA-1(password || salt), then h2 = SHA-1(password || salt || h1).
        // bitsFromBytes reads only the first three bytes of h2, so bits above 24 add nothing.
        digest.update(passwordBytes, 0, passwordBytes.length);
        digest.update(salt, 0, salt.length);
        digest.doFinal(output, 0);
        digest.reset();
        digest.update(passwordBytes, 0, passwordBytes.length);
        digest.update(salt, 0, salt.length);
        digest.update(output, 0, digestSize);
        digest.doFinal(output, 0);
        Arrays.fill(passwordBytes, (byte) 0);
        int result = ByteUtils.bitsFromBytes(output, bits);
        Arrays.fill(output, (byte) 0);
        return result;
    }


    static int sha512Bits(char[] password, byte[] salt, int bits) {

        byte[] passwordBytes = ByteUtils.encodeAndWipe(Charset.forName("UTF-8"), CharBuffer.wrap(password), false);

        SHA512Digest digest = new SHA512Digest();
        int digestSize = digest.getDigestSize();
        byte[] output = new byte[digestSize];
        // Same two-round scheme as sha1Bits but with SHA-512; its 64-byte output still contributes
        // only three bytes.
        digest.update(passwordBytes, 0, passwordBytes.length);
        digest.update(salt, 0, salt.length);
        digest.doFinal(output, 0);
        digest.reset();
        digest.update(passwordBytes, 0, passwordBytes.length);
        digest.update(salt, 0, salt.length);
        digest.update(output, 0, digestSize);
        digest.doFinal(output, 0);
        Arrays.fill(passwordBytes, (byte) 0);
        int result = ByteUtils.bitsFromBytes(output, bits);
        Arrays.fill(output, (byte) 0);
        return result;
    }

    static byte[] randomBytes(int length) {

        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[length];
        secureRandom.nextBytes(bytes);

        return bytes;
    }

    private static BlockCipher createEngine(boolean forEncryption, byte[] key, String algorithm) {

        BlockCipher cipher;

        // Example: with algorithm "" a 24-byte key gets DESede and a 32-byte key gets AES. With
        // "AES" in any letter case, AES is used for every key length it accepts.
        if (!"AES".equalsIgnoreCase(algorithm) && key.length != 32) {
            cipher = new DESedeEngine();
        } else {
            cipher = new AESEngine();
        }

        cipher.init(forEncryption, new KeyParameter(key));

        return cipher;
    }

    static ASN1Sequence parseAsn1Sequence(String base64) {
        if (base64 == null || base64.length() <= 0) {
            return null;
        }

        try {
            byte[] bytes = Base64.decode(base64);
            // An empty decode throws here and, like bad Base64 or an object that is not a
            // sequence, ends in null.
            if (bytes[0] == 16) {
                bytes[0] = 48;
            }

            ASN1InputStream asn1InputStream = new ASN1InputStream(bytes);
            ASN1Primitive primitive = asn1InputStream.readObject();
            asn1InputStream.close();

            return (ASN1Sequence) primitive;
        } catch (Exception e) {
            return null;
        }
    }

    static boolean verifyEncoded(String publicKeyBase64, String message, String signatureBase64) {
        try {
            if (publicKeyBase64 != null && publicKeyBase64.length() != 0) {
                return verify(Base64.decode(publicKeyBase64), message, signatureBase64);
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean verify(byte[] publicKey, String message, String signature) {
        try {
            if (publicKey != null && publicKey.length != 0) {
                PublicKey key = new RsaPublicKeyParser().parsePublicKey(publicKey);
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(key);
                // The message is verified as its UTF-8 bytes, and the signature string is
                // Base64-decoded. A null message or signature throws inside and yields false.
                verifier.update(ByteUtils.toUtf8Bytes(message));
                return verifier.verify(Base64.decode(signature.getBytes()));
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
