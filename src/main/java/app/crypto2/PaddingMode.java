/*
 * Maps each mode to a JCA cipher padding name, which getPadding returns.
 */
package app.crypto2;

public enum PaddingMode {

    PKCS1_5("PKCS1Padding"),
    OAEP("OAEPWithSHA-1AndMGF1Padding"),
    /**
     * The ENV_ modes reuse the same padding names as their plain counterparts, so getPadding alone
     * cannot tell them apart.
     */
    ENV_PKCS1_5("PKCS1Padding"),
    ENV_OAEP("OAEPWithSHA-1AndMGF1Padding");


    private final String padding;

    PaddingMode(String padding) {
        this.padding = padding;
    }

    public final String getPadding() {
        return padding;
    }
}
