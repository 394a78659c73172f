package app.crypto2;

import e.a3;
import e.c3;
import e.c4;
import e.e1;
import e.e4;
import e.f3;
import e.f4;
import e.g4;
import e.h4;
import e.i3;
import e.j3;
import e.k3;
import e.l3;
import e.m3;
import e.m5;
import e.o2;
import e.o3;
import e.p2;
import e.p3;
import e.q3;
import e.r2;
import e.r3;
import e.s2;
import e.s3;
import e.t3;
import e.u3;
import e.v2;
import e.v3;
import e.w2;
import e.w3;
import e.x0;
import e.x3;
import e.y2;
import e.z0;

import app.crypto.keys.x509.X509KeyParser;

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
    private static final CharBufferEncoder utf8Encoder = new CharBufferEncoder(Charset.forName("UTF-8"));

    // Reads the first 3 bytes big-endian, bit-reverses them and keeps the low 'bits' bits
    static int dynamicTruncate(byte[] hash, int bits) {
        int value = ((hash[0] & 0xff) << 8 | hash[1] & 0xff) << 8;
        return Integer.reverse((hash[2] & 0xff | value) << 8) & (1 << bits) - 1;
    }

    static String encodeCounter(int counter) {
        byte[] buf = new byte[3];
        int r = Integer.reverse(counter);
        for(int i = 0; i < buf.length; i++) {
            buf[buf.length -1 - i] = (byte)(r >>= 8);
        }
        return CodecUtils.toHex(buf);
    }

    static boolean verifySignature(String publicKey, String text, String signature) {
        try {
            return publicKey != null && publicKey.length() != 0 && verifyRsaSha256(c3.b(publicKey), text, signature);
        } catch(Exception e) {
            return false;
        }
    }

    static boolean verifyRsaSha256(byte[] publicKey, String text, String signature) {
        try {
            if(publicKey == null || publicKey.length == 0) return false;
            PublicKey key = new X509KeyParser().parsePublicKey(publicKey);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(toUtf8Bytes(text));
            return verifier.verify(c3.e(signature.getBytes()));
        } catch(Exception e) {
            return false;
        }
    }

    private static o2 createBlockCipher(boolean forEncryption, byte[] key, String algorithm) {
        o2 base = ("AES".equalsIgnoreCase(algorithm) || key.length == 32)?new m3():new o3();
        base.f(forEncryption, new c4(key));
        return base;
    }

    private static p2 createCbcCipher(boolean forEncryption, byte[] key, byte[] iv) {
        o2 base = key.length == 32? new m3() : new o3();
        t3 padding = forEncryption
                ? new v3()
                : new u3();
        p2 cipher = new w3(new s3(base), padding);
        c4 keySpec = new c4(key);
        cipher.e(forEncryption, iv != null ? new e4(keySpec, iv) : keySpec);
        return cipher;
    }

    private static boolean isJsonObject(byte[] buffer, int offset, int maxLength) {
        try {
            String val = new String(buffer, 0, maxLength, "utf-8");
            JSONTokener parser = new JSONTokener(val);
            Object result = parser.nextValue();
            return result instanceof JSONObject;
        } catch (Throwable ex) {
            return false;
        }
    }

    private static byte[] digestAll(y2 digest, byte[]... data) {
        byte[] result = new byte[digest.d()];
        for(byte[] item: data) {
            if(item != null) digest.c(item, 0, item.length);
        }
        digest.b(result, 0);
        return result;
    }

    static byte[] hashTruncated(byte[] encryptionKey, byte[] nonce, int digestSize) {
        byte[] hash = sha512(encryptionKey, nonce);
        Arrays.fill(encryptionKey, (byte)0);
        byte[] data = new byte[digestSize];
        System.arraycopy(hash, 0, data, 0, digestSize);
        return data;
    }

    static byte[] decryptWithIv(byte[] encrypted, byte[] key) {
        byte[] iv = new byte[16];
        int offset = 0;
        if(encrypted.length >= iv.length) {
            System.arraycopy(encrypted, 0, iv, 0, iv.length);
            offset += iv.length;
        }
        p2 cipher = createCbcCipher(false, key, iv);
        int outputSize = cipher.f(encrypted.length - offset);
        byte[] decrypted = new byte[outputSize];
        int bytesDecrypted = cipher.d(encrypted, offset, encrypted.length - offset, decrypted, 0);
        try {
            bytesDecrypted += cipher.c(decrypted, bytesDecrypted);
        } catch(r2 e) {
            return null;
        }

        if(bytesDecrypted < decrypted.length) {
            byte[] temp = decrypted;
            decrypted = new byte[bytesDecrypted];
            System.arraycopy(temp, 0, decrypted, 0, bytesDecrypted);
            Arrays.fill(temp, (byte)0);
        }
        return decrypted;
    }

    public static byte[] streamCipher(byte[] data, byte[] key, byte[] iv) {
        s3 streamCipher;
        c4 keyParams;
        if(key.length == 32) {
            streamCipher = new s3(new m3());
            keyParams = new c4(key, 0, key.length);
        } else {
            streamCipher = new s3(new o3());
            keyParams = new c4(key, 0, Math.min(24, key.length));
        }

        e4 ivParam = new e4(keyParams, iv);
        streamCipher.f(false, ivParam);
        byte[] result = new byte[data.length];

        for(int offset = 0, delta = streamCipher.a(); offset + delta <= data.length; ) {
            streamCipher.e(data, offset, result, offset);
            offset += delta;
        }
        return result;
    }

    public static byte[] decryptPayload(byte[] encryptedBytes, byte[] decryptionKey) {
        p2 blockCipher;
        byte[] iv;
        if(decryptionKey.length == 32) {
            iv = new byte[16];
            blockCipher = createCbcCipher(false, decryptionKey, iv);
        }
        else {
            iv = new byte[8];
            blockCipher = createCbcCipher(false, decryptionKey, iv);
        }

        int outputSize = blockCipher.f(encryptedBytes.length);
        byte[] data = new byte[outputSize];
        int bytesDecrypted = blockCipher.d(encryptedBytes, 0, encryptedBytes.length, data, 0);
        try {
            bytesDecrypted += blockCipher.c(data, bytesDecrypted);
        } catch(r2 e) {
            return null;
        }

        byte[] result;

        // Non-JSON output carries a leading block that is dropped
        boolean jsonContent = bytesDecrypted <= iv.length
                || isJsonObject(data, 0, bytesDecrypted);
        if(!jsonContent) {
            result = new byte[bytesDecrypted - iv.length];
            System.arraycopy(data, iv.length, result, 0, result.length);
        } else if(bytesDecrypted < data.length) {
            result = new byte[bytesDecrypted];
            System.arraycopy(data, 0, result, 0, result.length);
        } else return data;
        Arrays.fill(data, (byte) 0);
        return result;
    }

    static byte[] decryptBlocksDefault(byte[] data, byte[] key) {
        return decryptBlocks(data, key, "");
    }

    static byte[] decryptBlocks(byte[] data, byte[] key, String algorithm) {
        o2 cipher = createBlockCipher(false, key, algorithm);
        int blockSize = cipher.a();
        int length = data.length;
        byte[] output = new byte[length];
        for(int i = 0; i < length; i+= blockSize) {
            cipher.e(data, i, output, i);
        }
        return output;
    }

    static String decryptStringCbc(String publicKeyMaterial, String pass, String salt) {
        if(publicKeyMaterial == null) return null;

        try {
            byte[] data = c3.b(publicKeyMaterial);
            if(data == null) return null;

            if(pass == null) return null;
            byte[] privateKey = c3.b(pass);
            if(privateKey == null) return null;

            byte[] iv;
            if(salt == null) return null;
            byte[] ivData = c3.b(salt);
            if(ivData == null) return null;

            if(ivData.length != 16) {
                iv = new byte[16];
                System.arraycopy(ivData, 0, iv, 0, Math.min(iv.length, ivData.length));
            } else iv = ivData;

            p2 cipher = createCbcCipher(false, privateKey, iv);
            int index = cipher.f(data.length);
            byte[] buffer = new byte[index];

            cipher.c(buffer, cipher.d(data, 0, data.length, buffer, 0));

            // Strip trailing zero bytes
            while(index > 0 && buffer[index - 1] == 0)
                index--;

            return new String(buffer, 0, index, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static byte[] sha1(byte[]... data) {
        return digestAll(new i3(), data);
    }

    static byte[] md5(byte[]... data) {
        return digestAll(new j3(), data);
    }

    static byte[] sha512(byte[]... data) {
        return digestAll(new k3(), data);
    }

    static byte[] encryptBlocksDefault(byte[] data, byte[] key) {
        return encryptBlocks(data, key, "");
    }

    static byte[] encryptBlocks(byte[] data, byte[] key, String algorithm) {
        o2 cipher = createBlockCipher(true, key, algorithm);
        int blockSize = cipher.a();
        byte[] output = new byte[data.length];
        for(int i = 0; i < data.length; i+= blockSize) {
            cipher.e(data, i, output, i);
        }
        return output;
    }

    static byte[] computeMac(byte[] key, String encodedMessage, int digestLength) {
        if(key.length == 16) {
            byte[] temp = new byte[24];
            System.arraycopy(key, 0, temp, 0, key.length);
            System.arraycopy(key, 0, temp, key.length, temp.length - key.length);
            key = temp;
        }

        o2 base = key.length == 32 ? new m3() : new o3();
        byte[] messageBytes = toUtf8Bytes(encodedMessage);
        a3 mac = new r3(base, digestLength << 3);
        c4 params = new c4(key);
        mac.a(params);
        mac.c(messageBytes, 0, messageBytes.length);
        byte[] macCode = new byte[digestLength];
        mac.b(macCode, 0);
        return macCode;
    }

    static String generateNumericCode(byte[] key, byte[] data, int codeLength) {
        c4 keyParams = new c4(key);
        o2 blockCipher = key.length == 32 ? new m3() : new o3();
        blockCipher.f(true, keyParams);

        byte[] unencryptedData = new byte[blockCipher.a()];
        byte[] encryptedData = new byte[blockCipher.a()];

        System.arraycopy(data, 0, unencryptedData, 0, Math.min(unencryptedData.length, data.length));
        blockCipher.e(unencryptedData, 0, encryptedData, 0);

        char[] output = new char[codeLength];
        for(int i = 0; i < codeLength; i++) {
            output[i] = (char)((encryptedData[i] & 0xff) % 10 + '0');
        }
        return new String(output);
    }

    static int sha1Otp(char[] password, byte[] message, int codeLength) {
        byte[] pass = utf8Encoder.encodeChars(password, CharBufferEncoder.ClearPolicy.DONT);
        i3 sha = new i3();
        byte[] digest = new byte[20];

        sha.c(pass, 0, pass.length);
        sha.c(message, 0, message.length);
        sha.b(digest, 0);
        sha.i();

        sha.c(pass, 0, pass.length);
        sha.c(message, 0, message.length);
        sha.c(digest, 0, 20);
        sha.b(digest, 0);
        Arrays.fill(pass, (byte) 0);

        int code = dynamicTruncate(digest, codeLength);
        Arrays.fill(digest, (byte) 0);
        return code;
    }

    static int sha512Otp(char[] password, byte[] message, int codeLength) {
        byte[] pass = utf8Encoder.encodeChars(password, CharBufferEncoder.ClearPolicy.DONT);
        k3 sha = new k3();
        byte[] digest = new byte[64];

        sha.c(pass, 0, pass.length);
        sha.c(message, 0, message.length);
        sha.b(digest, 0);
        sha.n();

        sha.c(pass, 0, pass.length);
        sha.c(message, 0, message.length);
        sha.c(digest, 0, 64);
        sha.b(digest, 0);
        Arrays.fill(pass, (byte) 0);

        int code = dynamicTruncate(digest, codeLength);
        Arrays.fill(digest, (byte) 0);
        return code;
    }

    static byte[] deriveAesKey(char[] password) {
        CharBufferEncoder encoder = utf8Encoder;
        byte[] passwordBytes = encoder.encodeChars(password, CharBufferEncoder.ClearPolicy.DONT);
        byte[] buffer = md5(passwordBytes);
        byte[] aesKey = new byte[Math.min(16, buffer.length)];
        System.arraycopy(buffer, 0, aesKey, 0, aesKey.length);
        return aesKey;
    }

    static byte[] randomKey24(ByteGenerator random) {
        return random.randomBytes(24);
    }

    static byte[] randomDigestBytes(int size, ByteGenerator random) {
        byte[] vector = random.randomBytes(size);
        byte[] digest = sha512(vector);
        byte[] result = new byte[size];
        System.arraycopy(digest, 0, result, 0, size);
        return result;
    }

    static byte[] toUtf8Bytes(String val) {
        try {
            return val != null ? val.getBytes("utf-8") : null;
        } catch (UnsupportedEncodingException ex) {
            return val != null ? val.getBytes() : null;
        }
    }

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
            m5 algorithmId = new m5();
            algorithmId.b(new e.e_2("2.16.840.1.101.3.4.2.1")); // sha-256
            algorithmId.b(x0.a);

            m5 digest = new m5();
            digest.b(new e1(algorithmId));
            digest.b(new z0(hash));
            byte[] input = new e1(digest).h();

            // Set private key
            l3 kp = new l3();
            g4 cipherParameters = kp.b(privateKey);

            // Initialize
            q3 base = new q3();
            if (base.a == null) {
                base.a = new p3();
            }
            p3 rsa = base.a;
            if ((Object) cipherParameters instanceof f4) {
                throw null;
            }
            rsa.a = cipherParameters;
            rsa.b = true;

            int keyBitLength = cipherParameters.e_4.bitLength();
            int securityBits = keyBitLength >= 15360 ? 256 :
                    (keyBitLength >= 7680 ? 192 :
                            (keyBitLength >= 3072 ? 128 :
                                    (keyBitLength >= 2048 ? 112 :
                                            (keyBitLength >= 1024 ? 80 : 20))));
            x3 keyParameters = rsa.a;
            boolean isPrivate = keyParameters.a;
            s2 securityOperation = isPrivate ?
                    s2.SIGNING : (!isPrivate ?
                    s2.ENCRYPTION : s2.DECRYPTION);
            f3 props = new f3("RSA", securityBits,
                    keyParameters, securityOperation);
            v2.d(props);

            // PKCS#1 type 1 padding
            {
                if (base.a.a() > input.length + 1) {
                    int block2Size = base.a.a();
                    byte[] block2 = new byte[block2Size];
                    Arrays.fill(block2, (byte) 0xFF);
                    block2[0] = 1;
                    block2[block2Size - input.length - 1] = 0;
                    System.arraycopy(input, 0, block2, block2Size - input.length, input.length);
                    input = block2;
                }
            }

            // Raw RSA operation on the padded block
            byte[] bytes;
            {
                int length = input.length;
                if (base.a == null) {
                    throw new IllegalStateException("RSA engine not initialised");
                }
                if (length > rsa.a() + 1) {
                    throw new w2("input too large for RSA cipher.");
                } else if (length == rsa.a() + 1 && !rsa.b) {
                    throw new w2("input too large for RSA cipher.");
                } else {
                    if (length != input.length) {
                        byte[] block = new byte[length];

                        System.arraycopy(input, 0, block, 0, length);
                        input = block;
                    }

                    BigInteger h = new BigInteger(1, input);
                    if (h.compareTo(rsa.a.e_4) >= 0) {
                        throw new w2("input too large for RSA cipher.");
                    } else {
                        g4 m = rsa.a;

                        BigInteger result;
                        if (m instanceof h4) {
                            h4 key = (h4)m;

                            BigInteger p = key.h;
                            BigInteger q = key.i;
                            BigInteger dP = key.j;
                            BigInteger dQ = key.k;
                            BigInteger qInv = key.l;

                            BigInteger mp = h.remainder(p).modPow(dP, p);
                            BigInteger mq = h.remainder(q).modPow(dQ, q);

                            // CRT: ((mp - mq) * qInv mod p) * q + mq
                            result = mp
                                    .subtract(mq)
                                    .multiply(qInv)
                                    .mod(p)
                                    .multiply(q)
                                    .add(mq);

                        } else {
                            result = h
                                    .modPow(
                                            m.f,
                                            m.e_4
                                    );
                        }
                        bytes = result.toByteArray();
                    }
                }
            }

            // Normalize the result to the output block size
            {
                byte[] finalBytes;

                if (rsa.b) {
                    if (bytes[0] == 0 && bytes.length > rsa.b()) {
                        finalBytes = new byte[bytes.length - 1];

                        // Remove leading sign byte
                        System.arraycopy(bytes, 1, finalBytes, 0, finalBytes.length);
                        bytes = finalBytes;
                    } else if (bytes.length < rsa.b()) {
                        finalBytes = new byte[rsa.b()];
                        System.arraycopy(bytes, 0, finalBytes, finalBytes.length - bytes.length, bytes.length);
                        bytes = finalBytes;
                    }
                } else {
                    if (bytes[0] == 0) {
                        finalBytes = new byte[bytes.length - 1];

                        // Remove leading sign byte
                        System.arraycopy(bytes, 1, finalBytes, 0, finalBytes.length);
                    } else {
                        finalBytes = new byte[bytes.length];

                        System.arraycopy(bytes, 0, finalBytes, 0, finalBytes.length);
                    }
                    Arrays.fill(bytes, (byte) 0);
                    bytes = finalBytes;

                }
            }

            return CodecUtils.toBase64(bytes);
        } catch (Exception ex) {
            return null;
        }
    }
}
