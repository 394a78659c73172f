package app.crypto2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;

/**
 * The server's half of the SecureKeyStore protocol, for the tests, on JCE only (not on the code
 * under test): ECB wrapping, numeric codes, CBC-MAC'd instruction messages, check digits.
 */
final class ServerSide {
    private ServerSide() {
    }

    /** ECB, no padding, as the key store picks it: 32-byte keys AES, 16 (K1K2K1) or 24 DESede. */
    static byte[] ecb(int mode, byte[] key, byte[] data) throws Exception {
        if (key.length == 32) return aes(mode, key, data);
        if (key.length == 16) {
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, "DESede"));
        return c.doFinal(data);
    }

    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    /** Digit i = (byte i of E_key(first block of data, zero-filled)) mod 10. */
    static String numeric(byte[] key, byte[] data, int length) throws Exception {
        byte[] block = Arrays.copyOf(data, key.length == 32 ? 16 : 8);
        byte[] enc = ecb(Cipher.ENCRYPT_MODE, key, block);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append((enc[i] & 0xff) % 10);
        return sb.toString();
    }

    static byte[] counter(int n) {
        byte[] c = new byte[8];
        c[7] = (byte) n;
        return c;
    }

    static byte[] digest(String alg, byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance(alg);
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }

    /** Upper-case hex of the first 4 bytes of the zero-IV CBC-MAC (zero-filled last block). */
    static String mac(byte[] key, String text) throws Exception {
        byte[] msg = text.getBytes(StandardCharsets.UTF_8);
        int bs = key.length == 32 ? 16 : 8;
        byte[] padded = Arrays.copyOf(msg, (msg.length + bs - 1) / bs * bs);
        byte[] chain = new byte[bs];
        for (int off = 0; off < padded.length; off += bs) {
            for (int i = 0; i < bs; i++) chain[i] ^= padded[off + i];
            chain = ecb(Cipher.ENCRYPT_MODE, key, chain);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) sb.append(String.format("%02X", chain[i]));
        return sb.toString();
    }

    static String der(ASN1Encodable... items) throws Exception {
        return b64(new DERSequence(items).getEncoded());
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Four check digits: SHA-1 over the digit values of first12 + issuer + serial + "01". */
    static String checkDigits(String first12, String issuer, String serial) throws Exception {
        byte[] values = (first12 + issuer + serial + "01").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < values.length; i++) values[i] -= '0';
        byte[] sha = digest("SHA-1", values);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) sb.append((sha[i] & 0xff) % 10);
        return sb.toString();
    }

    /** The wrapping key an activation code stands for: each digit's value times two. */
    static byte[] codeKey(String code) {
        byte[] key = new byte[code.length()];
        for (int i = 0; i < key.length; i++) key[i] = (byte) ((code.charAt(i) - '0') * 2);
        return key;
    }
}
