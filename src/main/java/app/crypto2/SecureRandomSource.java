package app.crypto2;

import java.security.SecureRandom;

public class SecureRandomSource implements ByteGenerator {
    private final SecureRandom random = new SecureRandom();

    @Override
    public byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
