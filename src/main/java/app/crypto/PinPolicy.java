/*
 * Holds the PIN rules that PinChecker and PinVault read, each with a plain getter and setter: ppv
 * (the validation bit count, where 0 makes checkPin accept any PIN), the required length, the
 * attempt limit and the allowed characters.
 */
package app.crypto;

public class PinPolicy
{
    private int ppv = 0;
    private int pinLength = 128;
    private int maxAttempts = 5;
    private String pinCharacters = "0123456789";

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public String getPinCharacters() {
        return pinCharacters;
    }

    public int getPinLength() {
        return pinLength;
    }

    public int getPpv() {
        return ppv;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void setPinCharacters(String pinCharacters) {
        this.pinCharacters = pinCharacters;
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
    }

    public void setPpv(int ppv) {
        this.ppv = ppv;
    }
}
