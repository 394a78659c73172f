/*
 * Encodes characters to bytes with a fixed charset while leaving as few copies behind as it can.
 * An intermediate byte buffer that is not handed back is zeroed, and with ClearPolicy.DO the
 * source characters are overwritten after encoding.
 */
package app.crypto2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class CharBufferEncoder {
    private final Charset charset;

    public enum ClearPolicy {
        DONT,
        DO
    }

    public CharBufferEncoder(Charset charset) {
        this.charset = charset;
    }

    public void wipe(CharBuffer charBuffer) {
        // For an array-backed buffer the whole backing array is zeroed, even outside the buffer's
        // view; a read-only buffer without an array is only reset.
        if (charBuffer.hasArray()) {
            char[] array = charBuffer.array();
            Arrays.fill(array, 0, array.length, '\0');
        } else if (!charBuffer.isReadOnly()) {
            ((Buffer) charBuffer).clear();
            while (charBuffer.remaining() > 0) {
                charBuffer.put('\0');
            }
        }
        ((Buffer) charBuffer).clear();
    }

    public byte[] encodeBuffer(CharBuffer charBuffer, ClearPolicy clear) {
        if (charBuffer == null) {
            return null;
        }
        ByteBuffer byteBuffer = this.charset.encode(charBuffer);
        byte[] bytes = new byte[byteBuffer.remaining()];
        // If the encoded buffer's array is exactly its content, that array is returned; otherwise
        // the bytes are copied out and the flip makes the zero loop cover what was read.
        if (!byteBuffer.hasArray() || byteBuffer.arrayOffset() != 0 || byteBuffer.limit() != byteBuffer.array().length) {
            byteBuffer.get(bytes);
            ((Buffer) byteBuffer).flip();
            while (byteBuffer.remaining() > 0) {
                byteBuffer.put((byte) 0);
            }
        } else {
            bytes = byteBuffer.array();
        }
        if (ClearPolicy.DO.equals(clear)) {
            wipe(charBuffer);
        }
        return bytes;
    }

    public byte[] encodeChars(char[] chars, ClearPolicy clear) {
        if (chars == null) {
            return null;
        }
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        return encodeBuffer(charBuffer, clear);
    }
}
