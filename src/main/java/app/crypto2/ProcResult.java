package app.crypto2;

/**
 * Immutable result holder; the one-argument constructor leaves every other field null or zero.
 */
public class ProcResult {

    private final long expiry;

    private final int errorCode;

    private final int instruction;

    private final String otp;

    private final String data;

    private final String payload;

    private final String nonce;

    private final String tag;

    private final String mac;


    public ProcResult(int errorCode) {
        this(errorCode, 0, null, null, 0, null, null, null, null);
    }

    public ProcResult(int errorCode, int instruction, String otp, String data, long expiry, String payload, String nonce, String tag, String mac) {
        this.errorCode = errorCode;
        this.instruction = instruction;
        this.otp = otp;
        this.data = data;
        this.expiry = expiry;
        this.payload = payload;
        this.nonce = nonce;
        this.tag = tag;
        this.mac = mac;
    }

    /**
     * Returns the tag argument, while getTag returns mac, so constructor argument order decides
     * what each getter yields.
     */
    public String getIv() {
        return tag;
    }

    public String getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getInstruction() {
        return instruction;
    }

    public String getNonce() {
        return nonce;
    }

    public String getOtp() {
        return otp;
    }

    public String getTag() {
        return mac;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // Omits payload, nonce, tag and mac from the output.
        return "ProcResult{" +
                "errcode:" + errorCode +
                ", instruction:" + instruction +
                ", otp:" + otp +
                ", data:" + data +
                ", expiry: " + expiry +
                '}';
    }
}
