/*
 * Converts between byte arrays and hex strings, and computes SHA-512 digests with the Bouncy
 * Castle digest classes. The two decode methods chain fromHex into the Android Base64 decoder.
 * They have identical bodies, and both return "" instead of throwing.
 */
package au.com.belvivik.msign.security;

import android.util.Base64;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

public class CryptoUtils {

    /**
     * Null input gives null. Bytes below 0x10 get a leading zero so each byte is two digits, and
     * the result is uppercased. For example, {0x0a, 0xff} gives "0AFF".
     */
    public static String toHex(byte bytez[]) {
        if(bytez == null) {
            return null;
        }
        int len = bytez.length;
        String data = "";
        for(int i = 0; i < len; i++) {
            data += ((bytez[i] & 0xff) < 0x10 ? "0" + Integer.toHexString(bytez[i] & 0xff) :  Integer.toHexString(bytez[i] & 0xff));
        }
        return data.toUpperCase();
    }

    /**
     * Each caller passes in a new digest, so no state carries between calls. Null entries are
     * skipped, so (a, null, b) hashes the same as (a, b). The inputs are joined with no separator,
     * so ("ab","c") and ("a","bc") give the same digest.
     */
    private static byte[] hashWithSha512Digest(Digest d, byte[]... values) {
        byte[] out = new byte[d.getDigestSize()];
        for (byte[] value: values) {
            if (value != null) {
                d.update(value, 0, value.length);
            }
        }
        d.doFinal(out, 0);
        return out;
    }

    static byte[] sha512(byte[]... values) {
        return hashWithSha512Digest(new SHA512Digest(), values);
    }

    public static String sha512Hex(byte[]... values) {
        return toHex(hashWithSha512Digest(new SHA512Digest(), values));
    }

    public static byte[] fromHex(String arg) {
        if(arg == null) {
            return null;
        }
        int len = arg.length();
        // Input shorter than two characters gives null. An odd length drops the last character, so
        // "ABC" gives {0xAB}. A non-hex pair throws NumberFormatException.
        if(len < 2) {
            return null;
        }
        int size = len / 2;
        byte data[] = new byte[size];
        for(int x = 0; x < size; x++) {
            data[x] = (byte) Integer.parseInt(arg.substring(x * 2, x * 2 + 2), 16);
        }
        return data;
    }

    // Hex-decodes the input, then Base64-decodes the result; returns "" on failure.
    public static String decodeBase64(String data) {
        String decodedData = "";
        try {
            byte[] payload = fromHex(data);
            // Flag 0 is Base64.DEFAULT. A null from fromHex makes the decode throw, and the catch
            // turns that into "". The bytes become text in the platform default charset.
            decodedData = new String(Base64.decode(payload, 0));
        } catch (Throwable ex) {
            // ignore
        }
        return decodedData;
    }

    public static String decodeBase64Quietly(String data) {
        String decodedData = "";
        try {
            byte[] payload = fromHex(data);
            decodedData = new String(Base64.decode(payload, 0));
        } catch (Throwable ex) {
            // ignore
        }
        return decodedData;
    }



}
