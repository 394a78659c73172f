/*
 * An enum of two channel constants, each holding a fixed label string that getLabel returns.
 */
package au.com.belvivik.msign.security;

public enum  InterAppChannel {
    INTER_APP_WHISPERER("InterApp-Whisperer"),
    INTER_APP_BLOB("InterApp-Blob");

    private final String label;

    private InterAppChannel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
