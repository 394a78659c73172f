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
        String aksKey = store.get("_gpaks") != null ? (String) store.get("_gpaks") : null;
        if (this.policy.getPpv() == 0)
        {
            return true;
        }
        String sealedSalt = (String) CryptoUtils.keystoreDecrypt(aksKey, (String) this.store.get("_global_pin_salt"));
        if (sealedSalt == null)
        {
            return false;
        }
        String sealedPvn = (String) CryptoUtils.keystoreDecrypt(aksKey, (String) this.store.get("_global_pin_validation_number"));
        if (sealedPvn == null)
        {
            return false;
        }
        byte[] pvnBytes = ByteUtils.fromHex(sealedPvn);
        if (pvnBytes.length != 3)
        {
            return false;
        }
        int pvn = ByteUtils.bitsFromBytes(pvnBytes, this.policy.getPpv());

        String profileSDKVersion = (String) CryptoUtils.keystoreDecrypt(aksKey, (String) this.store.get("_global_pin_salt_sdk_version"));
        try
        {
            if (profileSDKVersion != null) {
                if (Double.parseDouble(profileSDKVersion) >= 19.1)
                {
                    return pvn == CryptoUtils.sha512Bits(pin, ByteUtils.fromHex(sealedSalt), this.policy.getPpv());
                }
                return pvn == CryptoUtils.sha1Bits(pin, ByteUtils.fromHex(sealedSalt), this.policy.getPpv());
            }
        }
        catch (Exception e) {
            return pvn == CryptoUtils.sha1Bits(pin, ByteUtils.fromHex(sealedSalt), this.policy.getPpv());
        }
        return pvn == CryptoUtils.sha1Bits(pin, ByteUtils.fromHex(sealedSalt), this.policy.getPpv());
    }

    int getRemainingAttempts()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            String akstKey = this.store.get("_gpaks") != null ? (String) this.store.get("_gpaks") : null;
            String attems = (String) this.store.get("_global_pin_attempts");
            return Integer.parseInt(CryptoUtils.keystoreDecrypt(akstKey, attems));
        }
        return ((Integer) this.store.get("_global_pin_attempts")).intValue();
    }

    boolean isWeakPin(char[] pin)
    {
        if (pin == null)
            return true;
        if (pin.length == 0)
            return true;
        int iDupCount = 0;

        for (int x = 0; x < pin.length; x++) {
            if (pin[0] == pin[x])
                iDupCount++;
        }
        if (iDupCount == policy.getPinLength())
            return true;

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

    Pair<Boolean, Integer> recordResult(boolean bPassed)
    {
        int iRemainingAttempts = getRemainingAttempts();
        int iAttempts = 0;

        if (bPassed)
        {
            iAttempts = this.policy.getMaxAttempts();

            storeAttempts(iAttempts);
            return new Pair<Boolean, Integer>(true, this.policy.getMaxAttempts());
        }
        if (iRemainingAttempts <= 1)
        {
            iAttempts = 0;
        }
        else
        {
            iAttempts = iRemainingAttempts > this.policy.getMaxAttempts() ? this.policy.getMaxAttempts() : iRemainingAttempts;
            iAttempts--;
        }

        storeAttempts(iAttempts);
        return new Pair<Boolean, Integer>(false, Integer.valueOf(iAttempts));
    }

    void storeAttempts(int pinAttempts)
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            String aksKey = store.get("_gpaks") == null ? null : ((String) store.get("_gpaks"));
           this.store.put("_global_pin_attempts", CryptoUtils.keystoreEncrypt(aksKey, String.valueOf(pinAttempts)) );
        }
        else
        {
            this.store.put("_global_pin_attempts",  pinAttempts);
        }
    }

}
