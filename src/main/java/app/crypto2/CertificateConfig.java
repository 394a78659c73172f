/*
 * Declares the read-only settings a certificate component draws on: lengths for unlock,
 * confirmation, one-time and PIN codes and for signatures, the PIN alphabet, an attempt limit, an
 * issuer string, a clock, a random source, and five public key strings, each paired with a flag
 * saying whether it may be overridden.
 */
package app.crypto2;

public interface CertificateConfig {

    public int getUnlockCodeLength();
    public int getSignatureLength();
    public String getHardPublicKey();
    public int getPpv();
    public boolean isHardPublicKeyOverridable();
    public String getPinCharacters();
    public Clock getClock();
    public String getIssuer();
    public int getConfCodeLength();
    public boolean isTransactionDataEncrypted();
    public ByteGenerator getRandomSource();
    public String getSoftPublicKey();
    public int getPinLength();
    public int getOtpLength();
    public String getServerPublicKey();
    public String getServerEncPublicKey();
    public boolean isServerPublicKeyOverridable();
    public String getPositronicEncPublicKey();
    public boolean isPositronicEncPublicKeyOverridable();
    public int getMaxAttempts();
    public boolean isServerEncPublicKeyOverridable();
    public boolean isSoftPublicKeyOverridable();
}
