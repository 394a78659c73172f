/*
 * Supplies one fixed set of certificate settings through a single shared instance. Every getter
 * returns a constant or a shared object: 8 for the unlock, confirmation and one-time code lengths
 * and for the signature length, 128 for the PIN length, the ten decimal digits as PIN characters,
 * five attempts, the system clock, and one SecureRandomSource created when the class loads. The
 * hard and soft public keys are empty strings, and getServerEncPublicKey and
 * getPositronicEncPublicKey return the same string.
 */
package app.crypto2;

public final class DefaultCertificateConfig implements CertificateConfig {
    /**
     * The only instance. The private constructor prevents others from being made, and because the
     * class is final, subclasses cannot alter these values.
     */
    public static final DefaultCertificateConfig INSTANCE = new DefaultCertificateConfig();
    /**
     * Static, so every caller of getRandomSource shares this one generator.
     */
    private static final ByteGenerator randomSource = new SecureRandomSource();

    private DefaultCertificateConfig() { }

    @Override
    public final int getUnlockCodeLength() {
        return 8;
    }

    @Override
    public final int getSignatureLength() {
        return 8;
    }

    @Override
    public final String getHardPublicKey() {
        return "";
    }

    @Override
    public final int getPpv() {
        return 0;
    }

    @Override
    public final boolean isHardPublicKeyOverridable() {
        return true;
    }

    @Override
    public final String getPinCharacters() {
        return "0123456789";
    }

    @Override
    public final Clock getClock() {
        return SystemClock.instance;
    }

    @Override
    public final String getIssuer() {
        return "0000002";
    }

    @Override
    public final int getConfCodeLength() {
        return 8;
    }

    @Override
    public final boolean isTransactionDataEncrypted() {
        return false;
    }

    @Override
    public final ByteGenerator getRandomSource() {
        return randomSource;
    }

    @Override
    public final String getSoftPublicKey() {
        return "";
    }

    @Override
    public final int getPinLength() {
        return 128;
    }

    @Override
    public final int getOtpLength() {
        return 8;
    }

    @Override
    public final String getServerPublicKey() {
        // A Base64 key string returned as is; it is the only key here whose overridable flag
        // (isServerPublicKeyOverridable) is false.
        return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCD3vYqvJUPvxMKGkqPmnW529gG2MxFMGbzBs4P/HpuZ35GjtlANnjFCGxZEm6FK/IEBI+KY+SUDwB4hD5gMqcDoTP0SIznY76tNqFIZa5uUrdqBXe6TZ6OfSbMZsB5omQspvYQ1JrWWC+vWzuiFle9v+TCdnCO1/INib+ZM97tLwIDAQAB";
    }

    @Override
    public final String getServerEncPublicKey() {
        // The same string as getPositronicEncPublicKey returns, kept as a separate literal, so
        // editing one does not change the other.
        return "MIICjTCCAfagAwIBAgIIaIae35zX8x0wDQYJKoZIhvcNAQEFBQAwZzELMAkGA1UEBhMCQVUxEzARBgNVBAoMClNhbHQgR3JvdXAxEDAOBgNVBAsMB1Rlc3RpbmcxMTAvBgNVBAMMKHNzYXNkZXYuc2VydmVyZW5jLmludGVybmFsLnNhbHRncm91cC5jb20wHhcNMTUwNzMwMDA0MTQ5WhcNMzUwODI0MDA0MTQ5WjBnMQswCQYDVQQGEwJBVTETMBEGA1UECgwKU2FsdCBHcm91cDEQMA4GA1UECwwHVGVzdGluZzExMC8GA1UEAwwoc3Nhc2Rldi5zZXJ2ZXJlbmMuaW50ZXJuYWwuc2FsdGdyb3VwLmNvbTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEApEtS9oG8h2K2KL+nhHDizjrFp71yibcrye09ce90yIQdRf4WBRWf7b3Lz5rvpIMwjTU75f1rbApQgQIBWsaLxY1KPTWk++BsU3bQ7N9egX/uQKHbdXBLNrUg9IQEooJte6Wx6+mlnVLNB1zyaeQyayhdvSjnyh0ooBmajBjLrMsCAwEAAaNCMEAwHwYDVR0jBBgwFoAUobBkA5PWCnFS3NAlMCuAvdnoMn4wHQYDVR0OBBYEFKGwZAOT1gpxUtzQJTArgL3Z6DJ+MA0GCSqGSIb3DQEBBQUAA4GBAGyH5aMgliU6jqgsuQRfJuei+/8SDcW4WnaFHS5bNlh0/Hsu+dQOWOFeS4EpwYimjRZDP9hKSKViQqvErlnYz7b/yFoVH8mZZum0mvN6KJ8SgXteb67mZ2shVpg3E8OBE3Ft4q2CvsCJUP4rCjIVdKi3czGANU2LCuGXCM7Lv5n+";
    }

    @Override
    public final boolean isServerPublicKeyOverridable() {
        return false;
    }

    @Override
    public final String getPositronicEncPublicKey() {
        return "MIICjTCCAfagAwIBAgIIaIae35zX8x0wDQYJKoZIhvcNAQEFBQAwZzELMAkGA1UEBhMCQVUxEzARBgNVBAoMClNhbHQgR3JvdXAxEDAOBgNVBAsMB1Rlc3RpbmcxMTAvBgNVBAMMKHNzYXNkZXYuc2VydmVyZW5jLmludGVybmFsLnNhbHRncm91cC5jb20wHhcNMTUwNzMwMDA0MTQ5WhcNMzUwODI0MDA0MTQ5WjBnMQswCQYDVQQGEwJBVTETMBEGA1UECgwKU2FsdCBHcm91cDEQMA4GA1UECwwHVGVzdGluZzExMC8GA1UEAwwoc3Nhc2Rldi5zZXJ2ZXJlbmMuaW50ZXJuYWwuc2FsdGdyb3VwLmNvbTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEApEtS9oG8h2K2KL+nhHDizjrFp71yibcrye09ce90yIQdRf4WBRWf7b3Lz5rvpIMwjTU75f1rbApQgQIBWsaLxY1KPTWk++BsU3bQ7N9egX/uQKHbdXBLNrUg9IQEooJte6Wx6+mlnVLNB1zyaeQyayhdvSjnyh0ooBmajBjLrMsCAwEAAaNCMEAwHwYDVR0jBBgwFoAUobBkA5PWCnFS3NAlMCuAvdnoMn4wHQYDVR0OBBYEFKGwZAOT1gpxUtzQJTArgL3Z6DJ+MA0GCSqGSIb3DQEBBQUAA4GBAGyH5aMgliU6jqgsuQRfJuei+/8SDcW4WnaFHS5bNlh0/Hsu+dQOWOFeS4EpwYimjRZDP9hKSKViQqvErlnYz7b/yFoVH8mZZum0mvN6KJ8SgXteb67mZ2shVpg3E8OBE3Ft4q2CvsCJUP4rCjIVdKi3czGANU2LCuGXCM7Lv5n+";
    }

    @Override
    public final boolean isPositronicEncPublicKeyOverridable() {
        return true;
    }

    @Override
    public final int getMaxAttempts() {
        return 5;
    }

    @Override
    public final boolean isServerEncPublicKeyOverridable() {
        return true;
    }

    @Override
    public final boolean isSoftPublicKeyOverridable() {
        return true;
    }
}
