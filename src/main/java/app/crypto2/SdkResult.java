package app.crypto2;

/**
 * Result of a SecureKeyStore call: code 0 is success, value the result text (or null).
 */
public class SdkResult {
    public final int code;
    public final String value;

    public SdkResult() {
        this(0, null);
    }

    public SdkResult(int code, String value) {
        this.code = code;
        this.value = value;
    }
}
