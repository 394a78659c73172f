/*
 * Package-private static helpers, built on Bouncy Castle, for block ciphers, digests, MACs,
 * numeric codes and RSA signatures. Cipher choice mostly follows key length: a 32-byte key selects
 * AES and any other length selects DESede. Decryption comes in raw block-at-a-time forms and in
 * padded CBC forms (decryptWithIv, decryptPayload, decryptStringCbc), which return null on
 * failure. One-time codes come from a two-pass SHA-1 or SHA-512 hash reduced by dynamicTruncate,
 * whose bit order encodeCounter mirrors. Signing builds a PKCS#1 v1.5 block by hand and applies
 * the private key directly, while verification goes through the JCA SHA256withRSA Signature.
 */
package app.crypto2;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoServicePurpose;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.constraints.DefaultServiceProperties;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO10126d2Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.util.encoders.Base64;

import app.crypto.RsaPublicKeyParser;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import org.json.JSONObject;
import org.json.JSONTokener;

class CryptoUtils {
    /**
     * Created once and shared by sha1Otp, sha512Otp and deriveAesKey to turn char[] passwords into
     * UTF-8 bytes.
     */
    private static final CharBufferEncoder utf8Encoder = new CharBufferEncoder(Charset.forName("UTF-8"));

    // Reads the first 3 bytes big-endian, bit-reverses them and keeps the low 'bits' bits
    static int dynamicTruncate(byte[] hash, int bits) {
        // value holds byte 0 in bits 23..16 and byte 1 in bits 15..8; the next line adds byte 2
        // and shifts left, so the three bytes sit in bits 31..8 with a zero low byte.
        // Integer.reverse then makes the top bit of byte 0 result bit 0, and result bits 24..31
        // are always zero. Example: bytes 80 00 00 give 0x80000000, which reverses to 1, and with
        // bits = 8 the mask 0xFF returns 1. The hash needs at least three bytes.
        int value = ((hash[0] & 0xff) << 8 | hash[1] & 0xff) << 8;
        return Integer.reverse((hash[2] & 0xff | value) << 8) & (1 << bits) - 1;
    }

    /**
     * Builds the three bytes that dynamicTruncate reads back: for a counter below 2^24,
     * dynamicTruncate(bytes, 24) returns the counter. Example: counter 1 reverses to 0x80000000,
     * the loop stores bytes 80 00 00, and those are handed to CodecUtils.toHex.
     */
    static String encodeCounter(int counter) {
        byte[] buf = new byte[3];
        int reversed = Integer.reverse(counter);
        for(int i = 0; i < buf.length; i++) {
            // The shift comes before each cast, so the lowest reversed byte is dropped and buf
            // fills from its end: reversed bits 8..15 go to buf[2] and bits 24..31 to buf[0]. Sign
            // bits that >>= brings in lie above the cast and never reach buf.
            buf[buf.length -1 - i] = (byte)(reversed >>= 8);
        }
        return CodecUtils.toHex(buf);
    }

    /**
     * Takes the key as Base64 text; a null or empty key, a Base64 error or any other exception
     * yields false rather than throwing.
     */
    static boolean verifySignature(String publicKey, String text, String signature) {
        try {
            return publicKey != null && publicKey.length() != 0 && verifyRsaSha256(Base64.decode(publicKey), text, signature);
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Checks a SHA256withRSA signature over the UTF-8 bytes of text, with the key built by
     * RsaPublicKeyParser from the raw key bytes. Any exception, including one from a null
     * signature, ends in false.
     */
    static boolean verifyRsaSha256(byte[] publicKey, String text, String signature) {
        try {
            if(publicKey == null || publicKey.length == 0) return false;
            PublicKey key = new RsaPublicKeyParser().parsePublicKey(publicKey);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(toUtf8Bytes(text));
            return verifier.verify(Base64.decode(signature.getBytes()));
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns an initialised bare engine for the block-at-a-time methods: AES when algorithm
     * equals "AES" in any case or the key is 32 bytes, otherwise DESede. With the "" passed by the
     * *Default methods, only the key length decides.
     */
    private static BlockCipher createBlockCipher(boolean forEncryption, byte[] key, String algorithm) {
        BlockCipher base = ("AES".equalsIgnoreCase(algorithm) || key.length == 32)?new AESEngine():new DESedeEngine();
        base.init(forEncryption, new KeyParameter(key));
        return base;
    }

    /**
     * Padded CBC cipher whose engine is AES for 32-byte keys and DESede otherwise, so iv must
     * match that engine's block size (16 or 8 bytes). Encryption adds PKCS7 padding; decryption
     * strips it with ISO10126d2Padding, which takes the pad count from the final byte.
     */
    private static BufferedBlockCipher createCbcCipher(boolean forEncryption, byte[] key, byte[] iv) {
        BlockCipher base = key.length == 32? new AESEngine() : new DESedeEngine();
        BlockCipherPadding padding = forEncryption
                ? new PKCS7Padding()
                : new ISO10126d2Padding();
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(base), padding);
        KeyParameter keySpec = new KeyParameter(key);
        cipher.init(forEncryption, iv != null ? new ParametersWithIV(keySpec, iv) : keySpec);
        return cipher;
    }

    /**
     * Decodes the first maxLength bytes of buffer as UTF-8 and reports whether the first JSON
     * value there is an object. Only that first value is read, so bytes after a closed object do
     * not matter, and any parse error yields false.
     */
    private static boolean isJsonObject(byte[] buffer, int offset, int maxLength) {
        try {
            String text = new String(buffer, 0, maxLength, "utf-8");
            JSONTokener parser = new JSONTokener(text);
            Object result = parser.nextValue();
            return result instanceof JSONObject;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Feeds every non-null array into one digest in order and returns a buffer sized by the
     * digest: 20, 32 or 64 bytes for SHA-1, SHA-256 or SHA-512. Null entries are skipped, not
     * rejected.
     */
    private static byte[] digestAll(Digest digest, byte[]... data) {
        byte[] result = new byte[digest.getDigestSize()];
        for(byte[] item: data) {
            if(item != null) digest.update(item, 0, item.length);
        }
        digest.doFinal(result, 0);
        return result;
    }

    /**
     * Returns the first length bytes of SHA-512(secret || salt); length must be at most 64 or the
     * copy throws. secret is the caller's array and is zeroed in place after hashing, so it cannot
     * be reused.
     */
    static byte[] hashTruncated(byte[] secret, byte[] salt, int length) {
        byte[] hash = sha512(secret, salt);
        Arrays.fill(secret, (byte)0);
        byte[] result = new byte[length];
        System.arraycopy(hash, 0, result, 0, length);
        return result;
    }

    static byte[] decryptWithIv(byte[] encrypted, byte[] key) {
        byte[] iv = new byte[16];
        int offset = 0;
        // Input of 16 bytes or more carries its IV in the first 16 bytes, matching the 16-byte AES
        // block. Shorter input is decrypted whole, starting at offset 0, with the zero-filled iv
        // array.
        if(encrypted.length >= iv.length) {
            System.arraycopy(encrypted, 0, iv, 0, iv.length);
            offset += iv.length;
        }
        BufferedBlockCipher cipher = createCbcCipher(false, key, iv);
        // getOutputSize is only an upper bound; the real count is known only after doFinal removes
        // the padding, hence the trim below.
        int outputSize = cipher.getOutputSize(encrypted.length - offset);
        byte[] decrypted = new byte[outputSize];
        int bytesDecrypted = cipher.processBytes(encrypted, offset, encrypted.length - offset, decrypted, 0);
        try {
            // A padding error found at the end returns null instead of throwing.
            bytesDecrypted += cipher.doFinal(decrypted, bytesDecrypted);
        } catch(InvalidCipherTextException e) {
            return null;
        }

        // Copies out exactly the decrypted bytes and zeroes the larger buffer. Example: 48 input
        // bytes (a 16-byte IV plus 32 bytes of ciphertext) that end in 5 pad bytes leave 27 bytes.
        if(bytesDecrypted < decrypted.length) {
            byte[] temp = decrypted;
            decrypted = new byte[bytesDecrypted];
            System.arraycopy(temp, 0, decrypted, 0, bytesDecrypted);
            Arrays.fill(temp, (byte)0);
        }
        return decrypted;
    }

    /**
     * Raw CBC decryption without padding: AES for 32-byte keys, otherwise DESede using at most the
     * first 24 key bytes, with iv sized to that block. The result is as long as data, and a
     * trailing partial block is not decrypted and stays zero. Example: 20 bytes under AES decrypt
     * bytes 0..15 and leave bytes 16..19 as 0.
     */
    public static byte[] decryptCbcBlocks(byte[] data, byte[] key, byte[] iv) {
        CBCBlockCipher cipher;
        KeyParameter keyParams;
        if(key.length == 32) {
            cipher = new CBCBlockCipher(new AESEngine());
            keyParams = new KeyParameter(key, 0, key.length);
        } else {
            cipher = new CBCBlockCipher(new DESedeEngine());
            keyParams = new KeyParameter(key, 0, Math.min(24, key.length));
        }

        ParametersWithIV ivParam = new ParametersWithIV(keyParams, iv);
        cipher.init(false, ivParam);
        byte[] result = new byte[data.length];

        // The loop stops once less than a full block remains, so processBlock never reads past the
        // end of data.
        for(int offset = 0, delta = cipher.getBlockSize(); offset + delta <= data.length; ) {
            cipher.processBlock(data, offset, result, offset);
            offset += delta;
        }
        return result;
    }

    /**
     * Padded CBC decryption with a zero IV sized to the block: 16 bytes for a 32-byte AES key, 8
     * for DESede. Returns null on a padding error.
     */
    public static byte[] decryptPayload(byte[] encryptedBytes, byte[] decryptionKey) {
        BufferedBlockCipher blockCipher;
        byte[] iv;
        if(decryptionKey.length == 32) {
            iv = new byte[16];
            blockCipher = createCbcCipher(false, decryptionKey, iv);
        }
        else {
            iv = new byte[8];
            blockCipher = createCbcCipher(false, decryptionKey, iv);
        }

        int outputSize = blockCipher.getOutputSize(encryptedBytes.length);
        byte[] data = new byte[outputSize];
        int bytesDecrypted = blockCipher.processBytes(encryptedBytes, 0, encryptedBytes.length, data, 0);
        try {
            bytesDecrypted += blockCipher.doFinal(data, bytesDecrypted);
        } catch(InvalidCipherTextException e) {
            return null;
        }

        byte[] result;

        // Non-JSON output carries a leading block that is dropped
        boolean jsonContent = bytesDecrypted <= iv.length
                || isJsonObject(data, 0, bytesDecrypted);
        // Example: under AES, 48 decrypted bytes that do not parse as a JSON object come back as
        // the 32 bytes from offset 16. Output no longer than one IV is always treated as JSON
        // content, which keeps the array size below from going negative.
        if(!jsonContent) {
            result = new byte[bytesDecrypted - iv.length];
            System.arraycopy(data, iv.length, result, 0, result.length);
        } else if(bytesDecrypted < data.length) {
            result = new byte[bytesDecrypted];
            System.arraycopy(data, 0, result, 0, result.length);
        } else return data;
        // Zeroes the working buffer once the result has been copied out of it.
        Arrays.fill(data, (byte) 0);
        return result;
    }

    static byte[] decryptBlocksDefault(byte[] data, byte[] key) {
        return decryptBlocks(data, key, "");
    }

    /**
     * Processes each block on its own with the bare engine, with no chaining and no padding.
     * data.length must be a multiple of the block size (8 for DESede, 16 for AES), or the last
     * processBlock throws.
     */
    static byte[] decryptBlocks(byte[] data, byte[] key, String algorithm) {
        BlockCipher cipher = createBlockCipher(false, key, algorithm);
        int blockSize = cipher.getBlockSize();
        int length = data.length;
        byte[] output = new byte[length];
        for(int i = 0; i < length; i+= blockSize) {
            cipher.processBlock(data, i, output, i);
        }
        return output;
    }

    /**
     * Decrypts Base64 ciphertext with a Base64 key and IV. Any null argument returns null, and any
     * exception is printed and also returns null.
     */
    static String decryptStringCbc(String encrypted, String key, String iv) {
        if(encrypted == null) return null;

        try {
            byte[] data = Base64.decode(encrypted);
            if(data == null) return null;

            if(key == null) return null;
            byte[] keyBytes = Base64.decode(key);
            if(keyBytes == null) return null;

            byte[] ivBytes;
            if(iv == null) return null;
            byte[] decodedIv = Base64.decode(iv);
            if(decodedIv == null) return null;

            // The IV is forced to 16 bytes: a shorter value is zero-padded on the right and a
            // longer one is cut. Example: an 8-byte IV becomes those 8 bytes followed by 8 zeros.
            // Sixteen bytes match the AES block used for 32-byte keys.
            if(decodedIv.length != 16) {
                ivBytes = new byte[16];
                System.arraycopy(decodedIv, 0, ivBytes, 0, Math.min(ivBytes.length, decodedIv.length));
            } else ivBytes = decodedIv;

            BufferedBlockCipher cipher = createCbcCipher(false, keyBytes, ivBytes);
            // length starts at getOutputSize, which can exceed what doFinal writes once padding is
            // removed. The unwritten tail stays zero, and the strip loop below removes it along
            // with any zero bytes at the end of the plaintext.
            int length = cipher.getOutputSize(data.length);
            byte[] buffer = new byte[length];

            // doFinal continues at the offset that processBytes returns, and its own count is
            // discarded; the zero strip takes its place.
            cipher.doFinal(buffer, cipher.processBytes(data, 0, data.length, buffer, 0));

            // Strip trailing zero bytes
            while(length > 0 && buffer[length - 1] == 0)
                length--;

            return new String(buffer, 0, length, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hashes the non-null arguments as one concatenated input, so sha1(a, b) equals SHA-1 of a
     * followed by b; sha256 and sha512 behave the same way.
     */
    static byte[] sha1(byte[]... data) {
        return digestAll(new SHA1Digest(), data);
    }

    static byte[] sha256(byte[]... data) {
        return digestAll(new SHA256Digest(), data);
    }

    static byte[] sha512(byte[]... data) {
        return digestAll(new SHA512Digest(), data);
    }

    static byte[] encryptBlocksDefault(byte[] data, byte[] key) {
        return encryptBlocks(data, key, "");
    }

    /**
     * Encrypts each block on its own with the bare engine. As in decryptBlocks, data.length must
     * be a multiple of the block size, and the output has the same length.
     */
    static byte[] encryptBlocks(byte[] data, byte[] key, String algorithm) {
        BlockCipher cipher = createBlockCipher(true, key, algorithm);
        int blockSize = cipher.getBlockSize();
        byte[] output = new byte[data.length];
        for(int i = 0; i < data.length; i+= blockSize) {
            cipher.processBlock(data, i, output, i);
        }
        return output;
    }

    static byte[] computeMac(byte[] key, String encodedMessage, int digestLength) {
        // A 16-byte key is widened to 24 bytes by repeating its first 8 bytes, giving the K1, K2,
        // K1 layout of two-key DESede. Example: key bytes k0..k15 become k0..k15 followed by
        // k0..k7.
        if(key.length == 16) {
            byte[] expandedKey = new byte[24];
            System.arraycopy(key, 0, expandedKey, 0, key.length);
            System.arraycopy(key, 0, expandedKey, key.length, expandedKey.length - key.length);
            key = expandedKey;
        }

        BlockCipher base = key.length == 32 ? new AESEngine() : new DESedeEngine();
        byte[] messageBytes = toUtf8Bytes(encodedMessage);
        // CBC-MAC over the UTF-8 message, cut to digestLength bytes. The size is given in bits, so
        // a digestLength of 4 asks for 32 bits, and it may not exceed the cipher's block size.
        Mac mac = new CBCBlockCipherMac(base, digestLength << 3);
        KeyParameter params = new KeyParameter(key);
        mac.init(params);
        mac.update(messageBytes, 0, messageBytes.length);
        byte[] macCode = new byte[digestLength];
        mac.doFinal(macCode, 0);
        return macCode;
    }

    /**
     * Encrypts one block built from data, cut or zero-padded to the block size, and turns the
     * first codeLength cipher bytes into decimal digits. codeLength can be at most the block size:
     * 8 for DESede, 16 for AES.
     */
    static String generateNumericCode(byte[] key, byte[] data, int codeLength) {
        KeyParameter keyParams = new KeyParameter(key);
        BlockCipher blockCipher = key.length == 32 ? new AESEngine() : new DESedeEngine();
        blockCipher.init(true, keyParams);

        byte[] unencryptedData = new byte[blockCipher.getBlockSize()];
        byte[] encryptedData = new byte[blockCipher.getBlockSize()];

        System.arraycopy(data, 0, unencryptedData, 0, Math.min(unencryptedData.length, data.length));
        blockCipher.processBlock(unencryptedData, 0, encryptedData, 0);

        char[] output = new char[codeLength];
        for(int i = 0; i < codeLength; i++) {
            // Each unsigned byte modulo 10 gives one digit; for example 0xAB is 171, which becomes
            // '1'.
            output[i] = (char)((encryptedData[i] & 0xff) % 10 + '0');
        }
        return new String(output);
    }

    /**
     * Hashes in two passes: d1 = SHA-1(password || message), then d2 = SHA-1(password || message
     * || d1). codeLength counts bits, not digits, because it goes to dynamicTruncate, so 20 yields
     * a value below 2^20.
     */
    static int sha1Otp(char[] password, byte[] message, int codeLength) {
        byte[] passwordBytes = utf8Encoder.encodeChars(password, CharBufferEncoder.ClearPolicy.DONT);
        SHA1Digest sha = new SHA1Digest();
        byte[] digest = new byte[20];

        sha.update(passwordBytes, 0, passwordBytes.length);
        sha.update(message, 0, message.length);
        sha.doFinal(digest, 0);
        sha.reset();

        sha.update(passwordBytes, 0, passwordBytes.length);
        sha.update(message, 0, message.length);
        sha.update(digest, 0, 20);
        sha.doFinal(digest, 0);
        // The UTF-8 copy of the password is zeroed after both passes, and the digest is cleared
        // after truncation.
        Arrays.fill(passwordBytes, (byte) 0);

        int code = dynamicTruncate(digest, codeLength);
        Arrays.fill(digest, (byte) 0);
        return code;
    }

    /**
     * Same two-pass scheme as sha1Otp, using SHA-512 and a 64-byte digest; dynamicTruncate still
     * reads only the first three digest bytes.
     */
    static int sha512Otp(char[] password, byte[] message, int codeLength) {
        byte[] passwordBytes = utf8Encoder.encodeChars(password, CharBufferEncoder.ClearPolicy.DONT);
        SHA512Digest sha = new SHA512Digest();
        byte[] digest = new byte[64];

        sha.update(passwordBytes, 0, passwordBytes.length);
        sha.update(message, 0, message.length);
        sha.doFinal(digest, 0);
        sha.reset();

        sha.update(passwordBytes, 0, passwordBytes.length);
        sha.update(message, 0, message.length);
        sha.update(digest, 0, 64);
        sha.doFinal(digest, 0);
        Arrays.fill(passwordBytes, (byte) 0);

        int code = dynamicTruncate(digest, codeLength);
        Arrays.fill(digest, (byte) 0);
        return code;
    }

    /**
     * The key is the first 16 bytes of SHA-256 over the password's UTF-8 bytes, which is a 128-bit
     * AES key; Math.min keeps the copy within the 32-byte hash.
     */
    static byte[] deriveAesKey(char[] password) {
        byte[] passwordBytes = utf8Encoder.encodeChars(password, CharBufferEncoder.ClearPolicy.DONT);
        byte[] hash = sha256(passwordBytes);
        byte[] aesKey = new byte[Math.min(16, hash.length)];
        System.arraycopy(hash, 0, aesKey, 0, aesKey.length);
        return aesKey;
    }

    /**
     * Twenty-four bytes is the three-key DESede size, and the helpers here pick DESede for such a
     * key unless algorithm is "AES".
     */
    static byte[] randomKey24(ByteGenerator random) {
        return random.randomBytes(24);
    }

    /**
     * Hashes size random bytes with SHA-512 and keeps the first size bytes of the digest, so size
     * must be at most 64.
     */
    static byte[] randomDigestBytes(int size, ByteGenerator random) {
        byte[] randomBytes = random.randomBytes(size);
        byte[] digest = sha512(randomBytes);
        byte[] result = new byte[size];
        System.arraycopy(digest, 0, result, 0, size);
        return result;
    }

    /**
     * Returns null for null input. The platform-default fallback would run only if UTF-8 were
     * unsupported, and the Java platform requires UTF-8 support.
     */
    static byte[] toUtf8Bytes(String val) {
        try {
            return val != null ? val.getBytes("utf-8") : null;
        } catch (UnsupportedEncodingException ex) {
            return val != null ? val.getBytes() : null;
        }
    }

    /**
     * Adds one to a counter held as one decimal digit per byte, most significant first. A 9
     * becomes 0 and carries left; any other value is incremented and the loop stops. Example: {1,
     * 9, 9} becomes {2, 0, 0}, and all nines wrap to all zeros.
     */
    static void incrementCounter(byte[] data) {
        for(int i = data.length - 1; i >= 0; i--) {
            if(data[i] != (byte)9) {
                data[i]++;
                break;
            }
            data[i] = (byte)0;
        }
    }

    // RSA PKCS#1 v1.5 signature over a DER-encoded SHA-256 DigestInfo
    static String signSha256(byte[] privateKey, byte[] hash) {
        try {
            // DER encode the digest info
            ASN1EncodableVector algorithmId = new ASN1EncodableVector();
            algorithmId.add(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1")); // sha-256
            algorithmId.add(DERNull.INSTANCE);

            ASN1EncodableVector digest = new ASN1EncodableVector();
            digest.add(new DERSequence(algorithmId));
            digest.add(new DEROctetString(hash));
            // DigestInfo is SEQUENCE { SEQUENCE { OID, NULL }, OCTET STRING hash }, which encodes
            // to 51 bytes for a 32-byte hash.
            byte[] input = new DERSequence(digest).getEncoded();

            // Set private key (PKCS#8)
            RSAKeyParameters cipherParameters = (RSAKeyParameters) PrivateKeyFactory.createKey(privateKey);

            // Initialize
            RSAEngine rsa = new RSAEngine();
            if ((Object) cipherParameters instanceof ParametersWithRandom) {
                throw null;
            }
            // rsa is initialised for encryption, but only its block sizes are used below; the
            // modular exponentiation is done directly with the key's numbers.
            rsa.init(true, cipherParameters);
            boolean forEncryption = true;

            int keyBitLength = cipherParameters.getModulus().bitLength();
            // Maps modulus size to a security strength for the registrar check; for example, a
            // 2048-bit key gives 112 and a 1024-bit key gives 80.
            int securityBits = keyBitLength >= 15360 ? 256 :
                    (keyBitLength >= 7680 ? 192 :
                            (keyBitLength >= 3072 ? 128 :
                                    (keyBitLength >= 2048 ? 112 :
                                            (keyBitLength >= 1024 ? 80 : 20))));
            boolean isPrivate = cipherParameters.isPrivate();
            // A private key is declared as SIGNING, and any other key as ENCRYPTION.
            CryptoServicePurpose securityOperation = isPrivate ?
                    CryptoServicePurpose.SIGNING : (!isPrivate ?
                    CryptoServicePurpose.ENCRYPTION : CryptoServicePurpose.DECRYPTION);
            DefaultServiceProperties props = new DefaultServiceProperties("RSA", securityBits,
                    cipherParameters, securityOperation);
            // If the registrar's constraints reject this use, the exception is caught at the end
            // and the method returns null.
            CryptoServicesRegistrar.checkConstraints(props);

            // PKCS#1 type 1 padding
            {
                // Builds 01 FF..FF 00 DigestInfo to fill the engine's input block, which is one
                // byte shorter than the modulus, so the leading 00 of a PKCS#1 block is implicit.
                // Example: a 2048-bit key gives a 255-byte block in which byte 0 is 01, bytes
                // 1..202 are FF, byte 203 is 00 and bytes 204..254 hold the 51-byte DigestInfo. If
                // the block has no room, input stays unpadded.
                if (rsa.getInputBlockSize() > input.length + 1) {
                    int paddedSize = rsa.getInputBlockSize();
                    byte[] padded = new byte[paddedSize];
                    Arrays.fill(padded, (byte) 0xFF);
                    padded[0] = 1;
                    padded[paddedSize - input.length - 1] = 0;
                    System.arraycopy(input, 0, padded, paddedSize - input.length, input.length);
                    input = padded;
                }
            }

            // Raw RSA operation on the padded block
            byte[] output;
            {
                int length = input.length;
                if (rsa == null) {
                    throw new IllegalStateException("RSA engine not initialised");
                }
                if (length > rsa.getInputBlockSize() + 1) {
                    throw new DataLengthException("input too large for RSA cipher.");
                } else if (length == rsa.getInputBlockSize() + 1 && !forEncryption) {
                    throw new DataLengthException("input too large for RSA cipher.");
                } else {
                    if (length != input.length) {
                        byte[] block = new byte[length];

                        System.arraycopy(input, 0, block, 0, length);
                        input = block;
                    }

                    // Reads the block as an unsigned big-endian number, which must be below the
                    // modulus; otherwise DataLengthException is thrown and null returned.
                    BigInteger inputValue = new BigInteger(1, input);
                    if (inputValue.compareTo(cipherParameters.getModulus()) >= 0) {
                        throw new DataLengthException("input too large for RSA cipher.");
                    } else {

                        BigInteger result;
                        if (cipherParameters instanceof RSAPrivateCrtKeyParameters) {
                            RSAPrivateCrtKeyParameters key = (RSAPrivateCrtKeyParameters)cipherParameters;

                            BigInteger p = key.getP();
                            BigInteger q = key.getQ();
                            BigInteger dP = key.getDP();
                            BigInteger dQ = key.getDQ();
                            BigInteger qInv = key.getQInv();

                            // CRT form: exponentiate modulo p and modulo q separately with dP and
                            // dQ, then recombine. mod(p) keeps the factor non-negative even when
                            // mp < mq, so the result lies in [0, p*q).
                            BigInteger mp = inputValue.remainder(p).modPow(dP, p);
                            BigInteger mq = inputValue.remainder(q).modPow(dQ, q);

                            // CRT: ((mp - mq) * qInv mod p) * q + mq
                            result = mp
                                    .subtract(mq)
                                    .multiply(qInv)
                                    .mod(p)
                                    .multiply(q)
                                    .add(mq);

                        } else {
                            // Keys without CRT values use a single modPow with the key's exponent
                            // and modulus.
                            result = inputValue
                                    .modPow(
                                            cipherParameters.getExponent(),
                                            cipherParameters.getModulus()
                                    );
                        }
                        // toByteArray uses two's complement, so the result may gain a leading 0
                        // sign byte, or be shorter than the modulus when its top bytes are zero.
                        output = result.toByteArray();
                    }
                }
            }

            // Normalize the result to the output block size
            {
                byte[] finalBytes;

                if (forEncryption) {
                    // Normalises the result to getOutputBlockSize, which is the full modulus
                    // length (256 bytes for 2048 bits). A 257-byte value that starts with the sign
                    // byte loses that byte, and a 254-byte value gets two leading zeros.
                    if (output[0] == 0 && output.length > rsa.getOutputBlockSize()) {
                        finalBytes = new byte[output.length - 1];

                        // Remove leading sign byte
                        System.arraycopy(output, 1, finalBytes, 0, finalBytes.length);
                        output = finalBytes;
                    } else if (output.length < rsa.getOutputBlockSize()) {
                        finalBytes = new byte[rsa.getOutputBlockSize()];
                        System.arraycopy(output, 0, finalBytes, finalBytes.length - output.length, output.length);
                        output = finalBytes;
                    }
                } else {
                    if (output[0] == 0) {
                        finalBytes = new byte[output.length - 1];

                        // Remove leading sign byte
                        System.arraycopy(output, 1, finalBytes, 0, finalBytes.length);
                    } else {
                        finalBytes = new byte[output.length];

                        System.arraycopy(output, 0, finalBytes, 0, finalBytes.length);
                    }
                    Arrays.fill(output, (byte) 0);
                    output = finalBytes;

                }
            }

            // Returns the signature as Base64 through CodecUtils. Any exception along the way,
            // including the cast failing for a key that is not RSA, returns null.
            return CodecUtils.toBase64(output);
        } catch (Exception ex) {
            return null;
        }
    }
}
