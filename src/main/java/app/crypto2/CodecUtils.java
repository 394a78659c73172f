/*
 * Static helpers for text encodings: uppercase hex and unpadded Base64 output, hex parsing and
 * checking, random lowercase alphanumeric strings, and a shape-plus-parse test for JSON objects.
 */
package app.crypto2;

import org.bouncycastle.util.encoders.Base64;

import java.security.SecureRandom;

import org.json.JSONObject;
import org.json.JSONTokener;

class CodecUtils {
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int length = bytes.length;
        char[] hex = new char[(length << 1)];
        int index = 0;
        for (int i = 0; i < length; i++) {
            byte b = bytes[i];
            int nextIndex = index + 1;
            // The nibble is masked after the shift because bytes are signed: 0xA5 is -91, -91 >> 4
            // is -6, and -6 & 15 is 10, giving 'A'; the low nibble then gives '5'.
            hex[index] = hexDigits[(b >> 4) & 15];
            index = nextIndex + 1;
            hex[nextIndex] = hexDigits[b & 15];
        }
        return new String(hex);
    }

    static String toBase64(byte[] msg) {
        if (msg == null) {
            return null;
        }
        byte[] b64msg = Base64.encode(msg);
        // Strip trailing '=' padding
        int length = b64msg.length;
        // For example a single zero byte encodes to "AA==" and is returned as "AA".
        while (length > 0 && b64msg[length - 1] == 61) {
            length--;
        }
        return new String(b64msg, 0, length);
    }

    static String randomAlphanumeric(int length) {
        char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        String result = "";
        for (int i = 0; i < length; i++) {
            // Masking with Integer.MAX_VALUE keeps the value non-negative, so the remainder
            // indexes one of the 36 characters; a length of zero or less returns an empty string.
            result = result + chars[Math.abs(new SecureRandom().nextInt() & Integer.MAX_VALUE) % chars.length];
        }
        return result;
    }

    static byte[] fromHex(String hex) {
        if (hex == null) {
            return null;
        }
        // Null and strings shorter than two characters, including the empty string, give null
        // rather than an empty array.
        if (hex.length() < 2) {
            return null;
        }
        if ((hex.length() & 1) == 0) {
            char[] chars = hex.toCharArray();
            int length = chars.length;
            byte[] bytes = new byte[(length >> 1)];
            int index = 0;
            for (int i = 0; i < length; i++) {
                int high = Character.digit(chars[i], 16);
                if (high >= 0) {
                    i++;
                    int low = Character.digit(chars[i], 16);
                    if (low >= 0) {
                        // Each pair becomes one byte, in upper or lower case, so "0f" gives 0x0F;
                        // a non-hex character throws with its index.
                        bytes[index] = (byte) (((high << 4) & 240) | (low & 15));
                        index++;
                    } else {
                        throw new NumberFormatException("Character '" + chars[i] + "' not hex at index " + i);
                    }
                } else {
                    throw new NumberFormatException("Character '" + chars[i] + "' not hex at index " + i);
                }
            }
            return bytes;
        }
        throw new NumberFormatException("The hex string must have an even number of characters");
    }

    static boolean isHex(String msg) {
        if (msg == null) {
            return false;
        }
        char[] chars = msg.toCharArray();
        // Length is checked before content, so an empty string counts as hex here, while fromHex
        // returns null for it.
        if (chars.length % 2 != 0) {
            return false;
        }
        for (int i = 0; i < chars.length; i++) {
            if (Character.digit(chars[i], 16) < 0) {
                return false;
            }
        }
        return true;
    }

    static boolean isJsonObject(String text) {
        if (text != null) {
            if (text.length() != 0) {
                String trimmed = text.trim();
                // The brace check rejects arrays and scalars before any parsing; a parse error
                // also yields false.
                if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
                    return false;
                }
                try {
                    if (new JSONTokener(trimmed).nextValue() instanceof JSONObject) {
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }
}
