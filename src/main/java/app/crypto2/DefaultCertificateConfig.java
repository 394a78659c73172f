package app.crypto2;

public final class DefaultCertificateConfig implements CertificateConfig {
    public static final DefaultCertificateConfig INSTANCE = new DefaultCertificateConfig();
    private static final ByteGenerator randomSource = new SecureRandomSource();

    private DefaultCertificateConfig() { }

    @Override
    public final int getPasswordLength() {
        return 8;
    }

    @Override
    public final int getSaltLength() {
        return 8;
    }

    @Override
    public final String getPrefix() {
        return "";
    }

    @Override
    public final int getOffset() {
        return 0;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final String getAlphabet() {
        return "0123456789";
    }

    @Override
    public final Clock getPaddingScheme() {
        return SystemClock.instance;
    }

    @Override
    public final String getIssuer() {
        return "0000002";
    }

    @Override
    public final int getTokenLength() {
        return 8;
    }

    @Override
    public final boolean isTestMode() {
        return false;
    }

    @Override
    public final ByteGenerator getRandomSource() {
        return randomSource;
    }

    @Override
    public final String getSeparator() {
        return "";
    }

    @Override
    public final int getKeySize() {
        return 128;
    }

    @Override
    public final int getDigestLength() {
        return 8;
    }

    @Override
    public final String getPublicKey() {
        return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCD3vYqvJUPvxMKGkqPmnW529gG2MxFMGbzBs4P/HpuZ35GjtlANnjFCGxZEm6FK/IEBI+KY+SUDwB4hD5gMqcDoTP0SIznY76tNqFIZa5uUrdqBXe6TZ6OfSbMZsB5omQspvYQ1JrWWC+vWzuiFle9v+TCdnCO1/INib+ZM97tLwIDAQAB";
    }

    @Override
    public final String getCertificate() {
        return "MIICjTCCAfagAwIBAgIIaIae35zX8x0wDQYJKoZIhvcNAQEFBQAwZzELMAkGA1UEBhMCQVUxEzARBgNVBAoMClNhbHQgR3JvdXAxEDAOBgNVBAsMB1Rlc3RpbmcxMTAvBgNVBAMMKHNzYXNkZXYuc2VydmVyZW5jLmludGVybmFsLnNhbHRncm91cC5jb20wHhcNMTUwNzMwMDA0MTQ5WhcNMzUwODI0MDA0MTQ5WjBnMQswCQYDVQQGEwJBVTETMBEGA1UECgwKU2FsdCBHcm91cDEQMA4GA1UECwwHVGVzdGluZzExMC8GA1UEAwwoc3Nhc2Rldi5zZXJ2ZXJlbmMuaW50ZXJuYWwuc2FsdGdyb3VwLmNvbTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEApEtS9oG8h2K2KL+nhHDizjrFp71yibcrye09ce90yIQdRf4WBRWf7b3Lz5rvpIMwjTU75f1rbApQgQIBWsaLxY1KPTWk++BsU3bQ7N9egX/uQKHbdXBLNrUg9IQEooJte6Wx6+mlnVLNB1zyaeQyayhdvSjnyh0ooBmajBjLrMsCAwEAAaNCMEAwHwYDVR0jBBgwFoAUobBkA5PWCnFS3NAlMCuAvdnoMn4wHQYDVR0OBBYEFKGwZAOT1gpxUtzQJTArgL3Z6DJ+MA0GCSqGSIb3DQEBBQUAA4GBAGyH5aMgliU6jqgsuQRfJuei+/8SDcW4WnaFHS5bNlh0/Hsu+dQOWOFeS4EpwYimjRZDP9hKSKViQqvErlnYz7b/yFoVH8mZZum0mvN6KJ8SgXteb67mZ2shVpg3E8OBE3Ft4q2CvsCJUP4rCjIVdKi3czGANU2LCuGXCM7Lv5n+";
    }

    @Override
    public final boolean isStrict() {
        return false;
    }

    @Override
    public final String getRootCertificate() {
        return "MIICjTCCAfagAwIBAgIIaIae35zX8x0wDQYJKoZIhvcNAQEFBQAwZzELMAkGA1UEBhMCQVUxEzARBgNVBAoMClNhbHQgR3JvdXAxEDAOBgNVBAsMB1Rlc3RpbmcxMTAvBgNVBAMMKHNzYXNkZXYuc2VydmVyZW5jLmludGVybmFsLnNhbHRncm91cC5jb20wHhcNMTUwNzMwMDA0MTQ5WhcNMzUwODI0MDA0MTQ5WjBnMQswCQYDVQQGEwJBVTETMBEGA1UECgwKU2FsdCBHcm91cDEQMA4GA1UECwwHVGVzdGluZzExMC8GA1UEAwwoc3Nhc2Rldi5zZXJ2ZXJlbmMuaW50ZXJuYWwuc2FsdGdyb3VwLmNvbTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEApEtS9oG8h2K2KL+nhHDizjrFp71yibcrye09ce90yIQdRf4WBRWf7b3Lz5rvpIMwjTU75f1rbApQgQIBWsaLxY1KPTWk++BsU3bQ7N9egX/uQKHbdXBLNrUg9IQEooJte6Wx6+mlnVLNB1zyaeQyayhdvSjnyh0ooBmajBjLrMsCAwEAAaNCMEAwHwYDVR0jBBgwFoAUobBkA5PWCnFS3NAlMCuAvdnoMn4wHQYDVR0OBBYEFKGwZAOT1gpxUtzQJTArgL3Z6DJ+MA0GCSqGSIb3DQEBBQUAA4GBAGyH5aMgliU6jqgsuQRfJuei+/8SDcW4WnaFHS5bNlh0/Hsu+dQOWOFeS4EpwYimjRZDP9hKSKViQqvErlnYz7b/yFoVH8mZZum0mvN6KJ8SgXteb67mZ2shVpg3E8OBE3Ft4q2CvsCJUP4rCjIVdKi3czGANU2LCuGXCM7Lv5n+";
    }

    @Override
    public final boolean isSignatureRequired() {
        return true;
    }

    @Override
    public final int getWindowSize() {
        return 5;
    }

    @Override
    public final boolean isRetryAllowed() {
        return true;
    }

    @Override
    public final boolean isCacheEnabled() {
        return true;
    }
}
