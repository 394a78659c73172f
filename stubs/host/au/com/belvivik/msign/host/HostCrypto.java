package au.com.belvivik.msign.host;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * The server stand-in's side of the app's cryptography (host side, test source path only),
 * written from the app's own protocol in app.crypto2 (SecureKeyStore, CryptoUtils,
 * RsaCryptoProvider): a 32-byte key means AES, any other DESede.
 */
final class HostCrypto {

    static final SecureRandom RANDOM = new SecureRandom();

    private HostCrypto() {
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] utf8(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    static String hex(byte[] b) {
        return Hex.toHexString(b).toUpperCase();
    }

    static String b64(byte[] b) {
        return Base64.toBase64String(b);
    }

    /** Decodes Base64 with or without '=' padding (the app drops it). */
    static byte[] unb64(String s) {
        s = s.trim();
        while (s.length() % 4 != 0) s += "=";
        return Base64.decode(s);
    }

    private static BlockCipher engine(byte[] key) {
        return key.length == 32 ? AESEngine.newInstance() : new DESedeEngine();
    }

    /** Block by block ECB, no padding (CryptoUtils.encryptBlocks/decryptBlocks). */
    static byte[] ecb(boolean encrypt, byte[] key, byte[] data) {
        BlockCipher c = engine(key);
        c.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += c.getBlockSize()) {
            c.processBlock(data, i, out, i);
        }
        return out;
    }

    /** AES-128 ECB (the PIN-digest layer of the asymmetric key's ticket). */
    static byte[] aesEcb(boolean encrypt, byte[] key, byte[] data) {
        BlockCipher c = AESEngine.newInstance();
        c.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            c.processBlock(data, i, out, i);
        }
        return out;
    }

    /** hex of the 4-byte CBC-MAC (zero-filled) over the UTF-8 text (SecureKeyStore.verifyDigest). */
    static String mac(byte[] key, String text) {
        if (key.length == 16) {
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
            key = k;
        }
        CBCBlockCipherMac mac = new CBCBlockCipherMac(engine(key), 32);
        mac.init(new KeyParameter(key));
        byte[] m = utf8(text);
        mac.update(m, 0, m.length);
        byte[] out = new byte[4];
        mac.doFinal(out, 0);
        return hex(out);
    }

    /** CryptoUtils.generateNumericCode: first block of data encrypted, each byte mod 10. */
    static String digits(byte[] key, byte[] data, int n) {
        BlockCipher c = engine(key);
        c.init(true, new KeyParameter(key));
        byte[] in = new byte[c.getBlockSize()];
        byte[] out = new byte[c.getBlockSize()];
        System.arraycopy(data, 0, in, 0, Math.min(in.length, data.length));
        c.processBlock(in, 0, out, 0);
        char[] s = new char[n];
        for (int i = 0; i < n; i++) s[i] = (char) ((out[i] & 0xff) % 10 + '0');
        return new String(s);
    }

    static byte[] digest(Digest d, byte[]... parts) {
        for (byte[] p : parts) {
            if (p != null) d.update(p, 0, p.length);
        }
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return out;
    }

    static byte[] sha256(byte[]... parts) {
        return digest(new SHA256Digest(), parts);
    }

    static byte[] sha1(byte[]... parts) {
        return digest(new SHA1Digest(), parts);
    }

    /** CryptoUtils.incrementCounter: the last byte that is not 9 goes up, 9s behind it become 0. */
    static void increment(byte[] counter) {
        for (int i = counter.length - 1; i >= 0; i--) {
            if (counter[i] != 9) {
                counter[i]++;
                return;
            }
            counter[i] = 0;
        }
    }

    static KeyPair rsa(int bits) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            g.initialize(bits, RANDOM);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] rsaDecrypt(PrivateKey key, String padding, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/" + padding, "SunJCE");
        c.init(Cipher.DECRYPT_MODE, key);
        return c.doFinal(data);
    }

    /** Opens RsaCryptoProvider's envelope: RSA(32-byte AES key) || 16-byte IV || AES/CBC/PKCS#7(data). */
    static byte[] openEnvelope(KeyPair pair, String padding, byte[] data) throws Exception {
        int n = (((java.security.interfaces.RSAPublicKey) pair.getPublic()).getModulus().bitLength() + 7) / 8;
        byte[] aesKey = rsaDecrypt(pair.getPrivate(), padding, Arrays.copyOfRange(data, 0, n));
        return aesCbc(false, aesKey, Arrays.copyOfRange(data, n, n + 16), Arrays.copyOfRange(data, n + 16, data.length));
    }

    static byte[] aesCbc(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    /** CBC without padding over whole blocks (the inverse of CryptoUtils.decryptCbcBlocks). */
    static byte[] cbcRaw(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws Exception {
        boolean aes = key.length == 32;
        Cipher c = Cipher.getInstance(aes ? "AES/CBC/NoPadding" : "DESede/CBC/NoPadding", "SunJCE");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, aes ? "AES" : "DESede"),
                new IvParameterSpec(Arrays.copyOf(iv, aes ? 16 : 8)));
        return c.doFinal(data);
    }

    static String sign(PrivateKey key, String text) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        s.initSign(key);
        s.update(utf8(text));
        return b64(s.sign());
    }

    static boolean verify(PublicKey key, byte[] data, String signature) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA", "SunRsaSign");
            s.initVerify(key);
            s.update(data);
            return s.verify(unb64(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
