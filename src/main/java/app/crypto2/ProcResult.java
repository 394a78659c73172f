/*
 * Immutable result of a processing call: an error code plus an optional instruction, OTP, data,
 * expiry, and the sign-in, location, attribute and requester strings, all set once in the
 * constructor.
 */
package app.crypto2;

public class ProcResult {

    /**
     * Has no getter; in this class it is read only by toString.
     */
    private final long expiry;

    private final int errorCode;

    private final int instruction;

    private final String otp;

    private final String data;

    private final String userSignIn;

    private final String location;

    private final String attributes;

    private final String requester;


    /**
     * Builds an error-only result in which instruction and expiry become 0 and every string field
     * is null; for example, new ProcResult(5) prints as ProcResult{errcode:5, instruction:0,
     * otp:null, data:null, expiry: 0}.
     */
    public ProcResult(int errorCode) {
        this(errorCode, 0, null, null, 0, null, null, null, null);
    }

    /**
     * Arguments are stored as given without checks; expiry is the fifth parameter, placed between
     * data and userSignIn.
     */
    public ProcResult(int errorCode, int instruction, String otp, String data, long expiry, String userSignIn, String location, String attributes, String requester) {
        this.errorCode = errorCode;
        this.instruction = instruction;
        this.otp = otp;
        this.data = data;
        this.expiry = expiry;
        this.userSignIn = userSignIn;
        this.location = location;
        this.attributes = attributes;
        this.requester = requester;
    }

    public String getAttributes() {
        return attributes;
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

    public String getLocation() {
        return location;
    }

    public String getOtp() {
        return otp;
    }

    public String getRequester() {
        return requester;
    }

    public String getUserSignIn() {
        return userSignIn;
    }

    @Override
    public String toString() {
        // Omits userSignIn, location, attributes and requester from the output.
        return "ProcResult{" +
                "errcode:" + errorCode +
                ", instruction:" + instruction +
                ", otp:" + otp +
                ", data:" + data +
                ", expiry: " + expiry +
                '}';
    }
}
