/*
 * Hex, text and random-value helpers for the crypto code. toHex and fromHex convert between bytes
 * and lowercase hex, and encodeAndWipe turns chars into bytes while zeroing the temporary copies.
 * bitsFromBytes packs the first three bytes into a bit-reversed int, and intToHex turns that int
 * back into hex.
 */
package app.crypto;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

class ByteUtils {

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    static String toHex(byte[] bytes) {

        if (bytes == null) return null;

        final int len = bytes.length;
        final char[] chars = new char[len << 1];

        for (int i = 0, j = 0; i < len; i++) {
            final byte v = bytes[i];
            // Two hex digits per byte; the & 0x0F after the shift strips sign extension, so byte
            // -1 gives 'F','F', which is lowercased to "ff".
            chars[j++] = HEX_CHARS[(v >> 4) & 0x0F];
            chars[j++] = HEX_CHARS[v & 0x0F];
        }

        return new String(chars).toLowerCase();
    }

    static void clearBuffer(CharBuffer buffer) {

        // A heap buffer is wiped across its whole backing array, not just position to limit. A
        // read-only buffer reports no array and is skipped, so only the final clear, which resets
        // position and limit, touches it.
        if (buffer.hasArray()) {
            char[] charArray = buffer.array();
            Arrays.fill(charArray, 0, charArray.length, '\0');
        } else if (!buffer.isReadOnly()) {
            ((Buffer) buffer).clear();
            while (buffer.remaining() > 0) {
                buffer.put('\0');
            }
        }

        ((Buffer) buffer).clear();
    }

    static String randomString(int length) {

        char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        String result = "";

        for (int i = 0; i < length; i++) {
            // Masking the sign bit keeps the index in 0..35, so each character is one of the 36
            // listed; a length of zero or less gives an empty string.
            result += chars[Math.abs(new SecureRandom().nextInt() & Integer.MAX_VALUE) % chars.length];
        }

        return result;
    }

    static byte[] toUtf8Bytes(String input) {
        if (input != null) {
            try {
                return input.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                return input.getBytes();
            }
        }
        return null;
    }

    static byte[] fromHex(String hexString) {

        if (hexString == null) return null;

        final int len = hexString.length();

        // Empty and one-character strings return null, while odd lengths of three or more throw.
        // Example: "0aFf" gives {0x0A, (byte) 0xFF}.
        if (len < 2) return null;

        if ((len & 0x01) != 0) {
            throw new NumberFormatException("The hex string must have an even number of characters");
        }

        final char[] hex = hexString.toLowerCase().toCharArray();
        final byte[] bytes = new byte[len >> 1];

        for (int i = 0, j = 0; j < len; i++) {
            int high = Character.digit(hex[j], 16);
            if (high < 0) {
                throw new NumberFormatException("Character '" + hex[j] + "' not hex at index " + j);
            }
            j++;
            int low = Character.digit(hex[j], 16);
            if (low < 0) {
                throw new NumberFormatException("Character '" + hex[j] + "' not hex at index " + j);
            }
            bytes[i] = (byte) ((high << 4) & 0xF0 | low & 0x0F);
            j++;
        }

        return bytes;
    }

    // Takes the lowest `bits` bits of the bit-reversed first three bytes.
    static int bitsFromBytes(byte[] bytes, int bits) {
        int result = 0;
        for (int i = 0; i < 3; i++) {
            result <<= 8;
            result |= bytes[i] & 0xFF;
        }
        result <<= 8;
        // Needs at least three bytes. Example: {0x01, 0, 0} packs to 0x01000000, reverses to 0x80,
        // and with bits 8 returns 128. Only the low 24 bits can be set, and bits 32 wraps the
        // shift so the mask is zero.
        return Integer.reverse(result) & ((1 << bits) - 1);
    }

    static String intToHex(int i) {
        byte[] bytes = new byte[3];
        // Reversing moves the value back into the top 24 bits, and the three shifts emit bits
        // 31-24, 23-16 and 15-8 as bytes 0, 1 and 2, so intToHex(bitsFromBytes(b, 24)) equals the
        // hex of b's first three bytes.
        i = Integer.reverse(i);
        for (int x = 0; x < 3; x++) {
            i >>= 8;
            bytes[2 - x] = (byte) i;
        }
        return toHex(bytes);
    }

    static byte[] encodeAndWipe(Charset encoding, CharBuffer text, boolean wipe) {
        if (text != null) {
            ByteBuffer encoded = encoding.encode(text);
            byte[] bytes;
            // When the encoder's array holds exactly the encoded bytes it is returned directly, so
            // no second copy is left behind.
            if (encoded.hasArray() && encoded.arrayOffset() == 0 && encoded.limit() == encoded.array().length) {
                bytes = encoded.array();
            } else {
                bytes = new byte[encoded.remaining()];
                encoded.get(bytes);
                // Zero the encoded buffer after copying it out.
                ((Buffer) encoded).flip();
                // After get the position equals the limit; flip resets the position to 0 and sets
                // the limit to the bytes read, so this loop overwrites exactly those.
                while (encoded.remaining() > 0) {
                    encoded.put((byte) 0);
                }
            }
            if (wipe) clearBuffer(text);
            return bytes;
        }
        return null;
    }
}
