/*
 * Checks candidate PINs against a salted validation number and keeps the failed-attempt counter in
 * a PreferenceStore. checkPin decrypts the salt, validation number and salt SDK version with the
 * keystore alias kept under "_gpaks", hashes the candidate down to policy.getPpv() bits and
 * compares the two integers. recordResult reads the counter through getRemainingAttempts and
 * writes it back through storeAttempts. Both branch on API level M: they use an encrypted decimal
 * string from M onwards and a plain Integer below it, so the two must change together.
 * isCharsetValid and isWeakPin only inspect the char array and the policy.
 */
package app.crypto;

import android.os.Build;
import android.util.Pair;

import java.util.Arrays;

import prefs.store.PreferenceStore;

class PinChecker
{
    private PreferenceStore store = null;
    private PinPolicy policy = null;

    PinChecker(PinPolicy pinPolicy, PreferenceStore secureStore) {
        this.policy = pinPolicy;
        this.store = secureStore;

    }

    /**
     * Accepts only a non-null PIN of exactly policy.getPinLength() chars, each found in
     * getPinCharacters(); with the characters "0123456789" and length 4, "12a4" fails on 'a' and
     * "123" fails on length.
     */
    boolean isCharsetValid(char[] pin)
    {
        if (pin == null)
        {
            return false;
        }
        if (pin.length != this.policy.getPinLength())
        {
            return false;
        }
        for (int i = 0; i < pin.length; i++)
        {
            char c = pin[i];
            if (this.policy.getPinCharacters().indexOf(c) < 0)
            {
                return false;
            }
        }
        return true;
    }

    boolean checkPin(char[] pin)
    {
        String keystoreAlias = store.get("_gpaks") != null ? (String) store.get("_gpaks") : null;
        // A ppv of 0 means no bits are compared, so any PIN passes without the salt or validation
        // number being read.
        if (this.policy.getPpv() == 0)
        {
            return true;
        }
        String saltHex = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) this.store.get("_global_pin_salt"));
        if (saltHex == null)
        {
            return false;
        }
        String pvnHex = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) this.store.get("_global_pin_validation_number"));
        if (pvnHex == null)
        {
            return false;
        }
        byte[] pvnBytes = ByteUtils.fromHex(pvnHex);
        // The validation number must decode to exactly 3 bytes (24 bits), from which bitsFromBytes
        // takes ppv bits for the comparison.
        if (pvnBytes.length != 3)
        {
            return false;
        }
        int pvn = ByteUtils.bitsFromBytes(pvnBytes, this.policy.getPpv());

        String profileSDKVersion = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) this.store.get("_global_pin_salt_sdk_version"));
        try
        {
            // The salt's SDK version picks the hash: "19.1" or higher uses sha512Bits and lower
            // values such as "19.0" use sha1Bits. A missing version, or a parse failure caught
            // below, falls back to sha1Bits.
            if (profileSDKVersion != null) {
                if (Double.parseDouble(profileSDKVersion) >= 19.1)
                {
                    return pvn == CryptoUtils.sha512Bits(pin, ByteUtils.fromHex(saltHex), this.policy.getPpv());
                }
                return pvn == CryptoUtils.sha1Bits(pin, ByteUtils.fromHex(saltHex), this.policy.getPpv());
            }
        }
        catch (Exception e) {
            return pvn == CryptoUtils.sha1Bits(pin, ByteUtils.fromHex(saltHex), this.policy.getPpv());
        }
        return pvn == CryptoUtils.sha1Bits(pin, ByteUtils.fromHex(saltHex), this.policy.getPpv());
    }

    /**
     * The counter format must match storeAttempts; below M a missing entry makes the Integer
     * unboxing throw a NullPointerException.
     */
    int getRemainingAttempts()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            String keystoreAlias = this.store.get("_gpaks") != null ? (String) this.store.get("_gpaks") : null;
            String storedAttempts = (String) this.store.get("_global_pin_attempts");
            return Integer.parseInt(CryptoUtils.keystoreDecrypt(keystoreAlias, storedAttempts));
        }
        return ((Integer) this.store.get("_global_pin_attempts")).intValue();
    }

    boolean isWeakPin(char[] pin)
    {
        if (pin == null)
            return true;
        if (pin.length == 0)
            return true;
        // Counts the chars equal to the first one, and the PIN is weak only when that count equals
        // the policy length: "7777" with length 4 gives 4 and is rejected, while "7778" gives 3.
        int sameAsFirst = 0;

        for (int x = 0; x < pin.length; x++) {
            if (pin[0] == pin[x])
                sameAsFirst++;
        }
        if (sameAsFirst == policy.getPinLength())
            return true;

        // Ascending runs starting at 1, from four to nine digits, are rejected as well.
        if (Arrays.equals(pin, "1234".toCharArray()))
        {
            return true;
        }
        if (Arrays.equals(pin, "12345".toCharArray()))
        {
            return true;
        }
        if (Arrays.equals(pin, "123456".toCharArray()))
        {
            return true;
        }
        if (Arrays.equals(pin, "1234567".toCharArray()))
        {
            return true;
        }
        if (Arrays.equals(pin, "12345678".toCharArray()))
        {
            return true;
        }
        if (Arrays.equals(pin, "123456789".toCharArray()))
        {
            return true;
        }
        return false;
    }

    Pair<Boolean, Integer> recordResult(boolean passed)
    {
        int remainingAttempts = getRemainingAttempts();
        int attempts = 0;

        // Success resets the counter to the maximum. On failure a counter at 1 or below goes to 0;
        // otherwise it is clamped to the maximum and decremented. With a maximum of 5, a stored 3
        // becomes 2, a stored 9 becomes 4 and a stored 1 becomes 0.
        if (passed)
        {
            attempts = this.policy.getMaxAttempts();

            storeAttempts(attempts);
            return new Pair<Boolean, Integer>(true, this.policy.getMaxAttempts());
        }
        if (remainingAttempts <= 1)
        {
            attempts = 0;
        }
        else
        {
            attempts = remainingAttempts > this.policy.getMaxAttempts() ? this.policy.getMaxAttempts() : remainingAttempts;
            attempts--;
        }

        storeAttempts(attempts);
        return new Pair<Boolean, Integer>(false, Integer.valueOf(attempts));
    }

    void storeAttempts(int pinAttempts)
    {
        // Uses the same API-level split as getRemainingAttempts, which decrypts a string on M and
        // later and unboxes an Integer below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            String keystoreAlias = store.get("_gpaks") == null ? null : ((String) store.get("_gpaks"));
           this.store.put("_global_pin_attempts", CryptoUtils.keystoreEncrypt(keystoreAlias, String.valueOf(pinAttempts)) );
        }
        else
        {
            this.store.put("_global_pin_attempts",  pinAttempts);
        }
    }

}
