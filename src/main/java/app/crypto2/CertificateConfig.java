package app.crypto2;

public interface CertificateConfig {

    public int getPasswordLength();
    public int getSaltLength();
    public String getPrefix();
    public int getOffset();
    public boolean isEnabled();
    public String getAlphabet();
    public Clock getPaddingScheme();
    public String getIssuer();
    public int getTokenLength();
    public boolean isTestMode();
    public ByteGenerator getRandomSource();
    public String getSeparator();
    public int getKeySize();
    public int getDigestLength();
    public String getPublicKey();
    public String getCertificate();
    public boolean isStrict();
    public String getRootCertificate();
    public boolean isSignatureRequired();
    public int getWindowSize();
    public boolean isRetryAllowed();
    public boolean isCacheEnabled();
}
