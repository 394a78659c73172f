package app.crypto2;

import org.bouncycastle.util.encoders.Base64;

import java.security.SecureRandom;

import org.json.JSONObject;
import org.json.JSONTokener;

class CodecUtils {
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    static String toHex(byte[] msg) {
        if (msg == null) {
            return null;
        }
        int bytes = msg.length;
        char[] hex = new char[(bytes << 1)];
        int index = 0;
        for (int i = 0; i < bytes; i++) {
            byte b = msg[i];
            int index2 = index + 1;
            char[] cArr = hexDigits;
            hex[index] = cArr[(b >> 4) & 15];
            index = index2 + 1;
            hex[index2] = cArr[b & 15];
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
        while (length > 0 && b64msg[length - 1] == 61) {
            length--;
        }
        return new String(b64msg, 0, length);
    }

    static String randomAlphanumeric(int len) {
        char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        String key = "";
        for (int i = 0; i < len; i++) {
            key = key + chars[Math.abs(new SecureRandom().nextInt() & Integer.MAX_VALUE) % chars.length];
        }
        return key;
    }

    static byte[] fromHex(String msg) {
        if (msg == null) {
            return null;
        }
        if (msg.length() < 2) {
            return null;
        }
        if ((msg.length() & 1) == 0) {
            char[] chars = msg.toCharArray();
            int length = chars.length;
            byte[] bytes = new byte[(length >> 1)];
            int index = 0;
            for (int i = 0; i < length; i++) {
                int d1 = Character.digit(chars[i], 16);
                if (d1 >= 0) {
                    i++;
                    int d2 = Character.digit(chars[i], 16);
                    if (d2 >= 0) {
                        bytes[index] = (byte) (((d1 << 4) & 240) | (d2 & 15));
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
                String text2 = text.trim();
                if (!text2.startsWith("{") || !text2.endsWith("}")) {
                    return false;
                }
                try {
                    if (new JSONTokener(text2).nextValue() instanceof JSONObject) {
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
