/*
 * Holds the client's configuration values: an instance initializer fills the defaults, chainable
 * setters replace them one at a time, and the CertificateConfig getters read them back. No setter
 * checks its argument, so lengths, counts and key strings are stored exactly as given. Each key
 * string is paired by name with an Overridable flag, and this class only stores both. The clock
 * and random source get no default in the initializer; their getters create them on first use and
 * return that same object afterwards.
 */
package app.crypto2;

/**
 * Fluent configuration behind CertificateConfig; every setter returns this so calls can chain.
 */
public class DefaultClientConfig implements CertificateConfig {

    private String issuer;
    private int otpLength;
    private int maxAttempts;
    private int pinLength;
    /**
     * These two stay null until getClock or getRandomSource fills them; no setter in this class
     * assigns them.
     */
    private Clock clock;
    private ByteGenerator random;

    private boolean serverEncPublicKeyOverridable;
    private String serverEncPublicKey;
    private String positronicEncPublicKey;
    private int signatureLength;
    private String serverPublicKey;
    private boolean positronicEncPublicKeyOverridable;

    private String hardPublicKey;
    private int unlockCodeLength;
    private int confCodeLength;
    private boolean transactionDataEncrypted;

    private boolean hardPublicKeyOverridable;
    private String softPublicKey;
    private boolean softPublicKeyOverridable;

    private String[] attributes;
    private String pinCharacters;

    private boolean serverPublicKeyOverridable;
    private int ppv;



    {
        // Instance initializer: it runs for every new instance before any setter can be called, so
        // each object starts with these defaults and the setters only overwrite them.
        issuer = "0000002";
        ppv = 0;
        pinLength = 128;

        otpLength = 8;
        maxAttempts = 5;
        // The allowed PIN symbols are held as one string; the default is the ten decimal digits.
        pinCharacters = "0123456789";

        // Default server key as a Base64 string; unlike the encryption keys, its overridable flag
        // starts false.
        serverPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCD3vYqvJUPvxMKGkqPmnW529gG2MxFMGbzBs4P/HpuZ35GjtlANnjFCGxZEm6FK/IEBI+KY+SUDwB4hD5gMqcDoTP0SIznY76tNqFIZa5uUrdqBXe6TZ6OfSbMZsB5omQspvYQ1JrWWC+vWzuiFle9v+TCdnCO1/INib+ZM97tLwIDAQAB";
        serverPublicKeyOverridable = false;
        serverEncPublicKey = "MIICjTCCAfagAwIBAgIIaIae35zX8x0wDQYJKoZIhvcNAQEFBQAwZzELMAkGA1UEBhMCQVUxEzARBgNVBAoMClNhbHQgR3JvdXAxEDAOBgNVBAsMB1Rlc3RpbmcxMTAvBgNVBAMMKHNzYXNkZXYuc2VydmVyZW5jLmludGVybmFsLnNhbHRncm91cC5jb20wHhcNMTUwNzMwMDA0MTQ5WhcNMzUwODI0MDA0MTQ5WjBnMQswCQYDVQQGEwJBVTETMBEGA1UECgwKU2FsdCBHcm91cDEQMA4GA1UECwwHVGVzdGluZzExMC8GA1UEAwwoc3Nhc2Rldi5zZXJ2ZXJlbmMuaW50ZXJuYWwuc2FsdGdyb3VwLmNvbTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEApEtS9oG8h2K2KL+nhHDizjrFp71yibcrye09ce90yIQdRf4WBRWf7b3Lz5rvpIMwjTU75f1rbApQgQIBWsaLxY1KPTWk++BsU3bQ7N9egX/uQKHbdXBLNrUg9IQEooJte6Wx6+mlnVLNB1zyaeQyayhdvSjnyh0ooBmajBjLrMsCAwEAAaNCMEAwHwYDVR0jBBgwFoAUobBkA5PWCnFS3NAlMCuAvdnoMn4wHQYDVR0OBBYEFKGwZAOT1gpxUtzQJTArgL3Z6DJ+MA0GCSqGSIb3DQEBBQUAA4GBAGyH5aMgliU6jqgsuQRfJuei+/8SDcW4WnaFHS5bNlh0/Hsu+dQOWOFeS4EpwYimjRZDP9hKSKViQqvErlnYz7b/yFoVH8mZZum0mvN6KJ8SgXteb67mZ2shVpg3E8OBE3Ft4q2CvsCJUP4rCjIVdKi3czGANU2LCuGXCM7Lv5n+";

        // The POSITRONIC_ENC key starts as the same string as the SERVER_ENC key; setServerEncPublicKey does
        // not touch it afterwards, so both setters are needed to change both.
        positronicEncPublicKey = serverEncPublicKey;
        // Both encryption keys start overridable, as do the hard and soft keys below.
        serverEncPublicKeyOverridable = true;
        positronicEncPublicKeyOverridable = true;
        unlockCodeLength = 8;
        signatureLength = 8;
        confCodeLength = 8;
        transactionDataEncrypted = false;
        // Hard and soft keys start as empty strings with no built-in value; only their overridable
        // flags are set.
        hardPublicKey = "";
        hardPublicKeyOverridable = true;
        softPublicKey = "";
        softPublicKeyOverridable = true;

        // This assigns the array reference, not a copy, so changes to elements made through either
        // field are seen by both.
        attributes = PersonalFieldNames.fieldNames;
    }

    /**
     * Returns this, so a chain such as new DefaultClientConfig().setIssuer(x).setOtpLength(6)
     * keeps configuring the same object.
     */
    public DefaultClientConfig setIssuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    public DefaultClientConfig setOtpLength(int otpLength) {
        this.otpLength = otpLength;
        return this;
    }

    public DefaultClientConfig setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
        return this;
    }

    public DefaultClientConfig setPinCharacters(String pinCharacters) {
        this.pinCharacters = pinCharacters;
        return this;
    }

    public DefaultClientConfig setPinLength(int pinLength) {
        this.pinLength = pinLength;
        return this;
    }

    public DefaultClientConfig setPositronicEncPublicKeyOverridable(boolean positronicEncPublicKeyOverridable) {
        this.positronicEncPublicKeyOverridable = positronicEncPublicKeyOverridable;
        return this;
    }

    public DefaultClientConfig setPositronicEncPublicKey(String positronicEncPublicKey) {
        this.positronicEncPublicKey = positronicEncPublicKey;
        return this;
    }

    public DefaultClientConfig setPpv(int ppv) {
        this.ppv = ppv;
        return this;
    }

    public DefaultClientConfig setServerEncPublicKeyOverridable(boolean serverEncPublicKeyOverridable) {
        this.serverEncPublicKeyOverridable = serverEncPublicKeyOverridable;
        return this;
    }

    public DefaultClientConfig setServerEncPublicKey(String serverEncPublicKey) {
        this.serverEncPublicKey = serverEncPublicKey;
        return this;
    }

    /**
     * This is the only way to enable overriding for the server key, whose flag starts false in the
     * initializer.
     */
    public DefaultClientConfig setServerPublicKeyOverridable(boolean serverPublicKeyOverridable) {
        this.serverPublicKeyOverridable = serverPublicKeyOverridable;
        return this;
    }

    public DefaultClientConfig setServerPublicKey(String serverPublicKey) {
        this.serverPublicKey = serverPublicKey;
        return this;
    }

    public DefaultClientConfig setSignatureLength(int signatureLength) {
        this.signatureLength = signatureLength;
        return this;
    }

    public DefaultClientConfig setSoftPublicKey(String softPublicKey) {
        this.softPublicKey = softPublicKey;
        return this;
    }

    public DefaultClientConfig setSoftPublicKeyOverridable(boolean softPublicKeyOverridable) {
        this.softPublicKeyOverridable = softPublicKeyOverridable;
        return this;
    }

    public DefaultClientConfig setUnlockCodeLength(int unlockCodeLength) {
        this.unlockCodeLength = unlockCodeLength;
        return this;
    }

    @Override
    public int getUnlockCodeLength() {
        return unlockCodeLength;
    }

    @Override
    public int getSignatureLength() {
        return signatureLength;
    }


    @Override
    public String getHardPublicKey() {
        return hardPublicKey;
    }

    @Override
    public int getPpv() {
        return ppv;
    }

    @Override
    public boolean isHardPublicKeyOverridable() {
        return hardPublicKeyOverridable;
    }

    @Override
    public String getPinCharacters() {
        return pinCharacters;
    }

    @Override
    public Clock getClock() {
        // On the first call this fills the field with the shared SystemClock.instance; since
        // nothing else assigns clock, every config returns that same singleton.
        if(clock == null) {
            clock = SystemClock.instance;
        }
        return clock;
    }

    @Override
    public String getIssuer() {
        return issuer;
    }

    @Override
    public int getConfCodeLength() {
        return confCodeLength;
    }

    @Override
    public boolean isTransactionDataEncrypted() {
        return transactionDataEncrypted;
    }

    @Override
    public ByteGenerator getRandomSource() {
        // Creates one SecureRandomSource on the first call and keeps it, so repeated calls on one
        // config return the same generator while separate configs get separate ones.
        if(random == null) {
            random = new SecureRandomSource();
        }
        return random;
    }

    @Override
    public String getSoftPublicKey() {
        return softPublicKey;
    }

    @Override
    public int getPinLength() {
        return pinLength;
    }

    @Override
    public int getOtpLength() {
        return otpLength;
    }

    @Override
    public String getServerPublicKey() {
        return serverPublicKey;
    }

    @Override
    public String getServerEncPublicKey() {
        return serverEncPublicKey;
    }

    @Override
    public boolean isServerPublicKeyOverridable() {
        return serverPublicKeyOverridable;
    }

    @Override
    public String getPositronicEncPublicKey() {
        return positronicEncPublicKey;
    }

    @Override
    public boolean isPositronicEncPublicKeyOverridable() {
        return positronicEncPublicKeyOverridable;
    }

    @Override
        public int getMaxAttempts() {
            return maxAttempts;
        }

        @Override
        public boolean isServerEncPublicKeyOverridable() {
            return serverEncPublicKeyOverridable;
        }

        @Override
        public boolean isSoftPublicKeyOverridable() {
            return softPublicKeyOverridable;
        }


        /**
         * Stores the caller's array as given, null included, with no copy.
         */
        public DefaultClientConfig setAttributes(String[] attributes) {
            this.attributes = attributes;
            return this;
        }

        public DefaultClientConfig setConfCodeLength(int confCodeLength) {
            this.confCodeLength = confCodeLength;
            return this;
        }

        public DefaultClientConfig setTransactionDataEncrypted(boolean transactionDataEncrypted) {
            this.transactionDataEncrypted = transactionDataEncrypted;
            return this;
        }

        public DefaultClientConfig setHardPublicKey(String hardPublicKey) {
            this.hardPublicKey = hardPublicKey;
            return this;
        }

        public DefaultClientConfig setHardPublicKeyOverridable(boolean hardPublicKeyOverridable) {
            this.hardPublicKeyOverridable = hardPublicKeyOverridable;
            return this;
        }

}
