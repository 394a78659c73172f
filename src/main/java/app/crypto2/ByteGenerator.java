/*
 * Abstracts a source of random bytes; DefaultClientConfig falls back to SecureRandomSource when
 * none is set.
 */
package app.crypto2;

public interface ByteGenerator {
    byte[] randomBytes(int length);
}
