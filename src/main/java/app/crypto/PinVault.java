package app.crypto;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Pair;

import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import com.google.gson.Gson;
import org.json.JSONTokener;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import prefs.store.PreferenceStore;

public class PinVault
{
    private static PinVault instance;
    static String profileName = "PRIMARY";

    private PreferenceStore store = null;
    PinPolicy policy = null;
    private String secretKey = null;


    private PinVault(PinPolicy policy1, PreferenceStore preferenceStore, String profileName)
    {
        store = preferenceStore;
        policy = policy1;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            secretKey = store.get("_gpaks") != null ? (String) store.get("_gpaks") : null;
            Boolean bNeednewKey = secretKey == null;
            if (bNeednewKey)
            {
                do
                {
                    secretKey = ByteUtils.randomString(20);
                } while(KeystoreCipher.getInstance().containsKey(secretKey));
            }
            if (bNeednewKey)
            {
                KeystoreCipher.getInstance().createKey(secretKey);
                store.put("_gpaks", secretKey);
                // re-encrypt the existing PIN values with the new keystore key
                Map<String,Object> entries = store.getAll();
                String[] suffixes = new String[] { "_global_pin_salt", "_global_pin_validation_number", "_global_pin_attempts", "_profiles", "_bvn" };
                HashSet<String> suffixSet = new HashSet<>();
                for (Map.Entry<String, Object> entryIndex : entries.entrySet())
                {
                    for (String currentValue : suffixes)
                    {
                        if (entryIndex.getKey().endsWith(currentValue)) {

                            // _global_pin_attempts is stored as an integer
                            if (currentValue.equals("_global_pin_attempts")) {
                                store.put(entryIndex.getKey(), CryptoUtils.keystoreEncrypt(secretKey, "" + (int)store.get(entryIndex.getKey())));
                            }
                            else {
                                store.put(entryIndex.getKey(), CryptoUtils.keystoreEncrypt(secretKey, (String)store.get(entryIndex.getKey())));
                            }
                            break;
                        }
                    }

                }
            }
        }
        if (profileName == null || profileName.trim().length() == 0)
        {
            PinVault.profileName = "PRIMARY";
        }
        else
        {
            PinVault.profileName = profileName;
        }


    }

    private char[] encodeSecret(byte[] bytesSecret)
    {
        try {
            if (bytesSecret == null || bytesSecret.length == 0)
                return null;
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(1));
            v.add(new DEROctetString(bytesSecret));
            DERSequence dSequence = new DERSequence(v);
            byte []enc = dSequence.getEncoded();
            if (enc == null || enc.length == 0)
                return null;
            return new String(Base64.encode(enc, Base64.DEFAULT)).toCharArray();
        }
        catch(Exception e) {

        }
        return null;
    }


    public static PinVault getInstance(PinPolicy pinPolicy, PreferenceStore preferenceStore, String profileName)
    {
        if (instance == null)
        {
            instance = new PinVault(pinPolicy, preferenceStore, profileName);
        }
        return instance;
    }

    public static PinVault fromConfig(PreferenceStore store, String userData, String profileName)
    {
        PinVault pv = null;
        if (userData != null && userData.trim().length() > 0)
        {
            Map mapNode;
            long ppv;
            long pinLength;
            long maxPinAttempts;
            String pinCharacters;
            String signature;
            try
            {
                final JSONTokener tokener = new JSONTokener(userData);
                tokener.nextValue();
                JSONParser jpar = new JSONParser();
                Map rootNode = (Map) jpar.parse(userData, new JsonContainerFactory());

                mapNode = (Map) rootNode.get("SIGNED_DATA");

                long configVersion = (long) mapNode.get("EXTERNAL_CONFIG_FORMAT_VERSION");

                ppv = (long) mapNode.get("PPV");
                pinLength = (long) mapNode.get("PIN_LENGTH");
                maxPinAttempts = (long) mapNode.get("PIN_ATTEMPTS");
                pinCharacters = (String) mapNode.get("PIN_CHARACTERS");
                signature = (String) rootNode.get("EXTERNAL_CONFIG_SIGNATURE");

                if (configVersion < 1 || configVersion > 3)
                {
                    return pv;
                }
            }
            catch (Exception e)
            {
                return pv;
            }

            String chCert = "MIIDFjCCAf6gAwIBAgIIdxE/Gn5CKlowDQYJKoZIhvcNAQEFBQAwKTEnMCUGA1UEAwwec2FsdG1vYmlsZV9zZGtfZXh0ZXJuYWxfY29uZmlnMB4XDTE4MTEwNTAzNDM1NFoXDTQzMTEyOTAzNDM1NFowKTEnMCUGA1UEAwwec2FsdG1vYmlsZV9zZGtfZXh0ZXJuYWxfY29uZmlnMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjBx85mjcXZ6RCkwbXPytfQPwyODiPzwbf2quIWbr73fhooPjUjMgPNII/ZD6Umry6+on/iz7fggBrOP5S7m/7XAsn6yIsk+ytgJ6t7jlDAaXu+PsvWHdzQ37HIoNt/OUOSYIwS5kjnYO90L2vRbz6YVYoLk6VpMG9+VkGrC8jBqXfq28z36zKhV655ValXPnvCy2BGSZvNe5u9lsmnbI1qDqmgOUfnzB04gh/aLm2TsCvbThfHwJvtKCjqhRPIFqSNj8lDXvNHdWLiLZWNcFyE8y0yVSNHz0nGgkTeGAMXZQBEOzDGRpngJeDUo8pJWHQv72aLN6PmxZykcXSM7I2QIDAQABo0IwQDAfBgNVHSMEGDAWgBQDc9XhwEeDgu4Qa6n5lQteQSjryzAdBgNVHQ4EFgQUA3PV4cBHg4LuEGup+ZULXkEo68swDQYJKoZIhvcNAQEFBQADggEBAG6r8yHIoLyKWfJrsbC1YJjcn8Kwt3dsDszNhqiLrBX/o1Vy4vX9s8xHEyvRXz+Qn/waUtfWsAg3+yZPGaPHJfEHWLprKXa0BXZw/bRQdBDckpK2Q0cDUOy+jr3zcwhQs7b75URanyZLIlQaZndc/AL+fjY6lrbvAzHBn1I5h2i+yvuUrCBDVWkSrOAFhmq+EFxeG7ISvi26S4FUKQpafWXsgTHBsO4MEM+VrGR1anmybcFl3nirCVvaTJuXocFUCbxTYdFng9VpU4mzKEKaw0h4TFcjRB2fETRtL/AO6bh15W90dTEN6lR/LaoDGOnzU6+1z9AzFAy+fpc1jULNK8I=";
            if (!CryptoUtils.verifyEncoded(chCert, JSONObject.toJSONString(mapNode), signature))
            {
                return null;
            }

            PinPolicy pinPolicy = new PinPolicy();
            pinPolicy.setPpv((int) ppv);
            pinPolicy.setPinLength((int) pinLength);
            pinPolicy.setMaxAttempts((int) maxPinAttempts);
            pinPolicy.setPinCharacters(pinCharacters);
            pv = new PinVault(pinPolicy, store, profileName);
            instance = pv;
        }

        return pv;
    }

    public static String getProfileName()
    {
        return profileName;
    }

    public boolean isInitialized()
    {
        try
        {
            store.remove("_profiles");
            store.remove("_global_pin_validation_number");
            store.remove("_global_pin_salt");
            store.remove("_global_pin_attempts");
            store.remove("_global_pin_salt_sdk_version");
            return true;
        }
        catch (Exception e)
        {

        }
        return false;
    }

    public boolean removeProfile(String name)
    {
        try
        {
            Gson gson = new Gson();
            String decrypted = CryptoUtils.keystoreDecrypt(secretKey, (String) store.get("_profiles"));
            HashMap<String, KeyRecord> pf = gson.fromJson(decrypted, new ValueMapHolderFour(this).getType());

            if ( pf != null )
            {
                if ( pf.containsKey( name ))
                {
                    pf.remove( name );
                    String enc = CryptoUtils.keystoreEncrypt(secretKey, gson.toJson(pf));
                    store.put("_profiles", enc);
                }
            }

            return true;
        }
        catch (Exception e)
        {

        }
        return false;
    }

    public char[] newSecret()
    {
        try
        {
            byte[] secret = CryptoUtils.randomBytes(32);
            if (secret != null && secret.length != 0)
            {
                return encodeSecret(secret);
            }
        }
        catch(Exception e) {

        }
        return null;
    }

    public char[] encryptPin(char[] pin)
    {
        try
        {
            if (pin == null || pin.length == 0)
                return null;
            String pinSaltHex = CryptoUtils.keystoreDecrypt(secretKey, (String) store.get("_global_pin_salt"));
            if ( (pinSaltHex == null) || (pinSaltHex.length() == 0))
                return null;
            byte[] pinSalt = ByteUtils.fromHex(pinSaltHex);

            if (pinSalt == null)
                return null;
            String profileSDKVersion = (String) CryptoUtils.keystoreDecrypt(secretKey, (String) store.get("_global_pin_salt_sdk_version"));
            int pvn = 0;

            try
            {
                if (profileSDKVersion != null)
                {
                    if (Double.parseDouble(profileSDKVersion) >= 19.1)
                    {
                        pvn = CryptoUtils.sha512Bits(pin, pinSalt, this.policy.getPpv());
                    }
                    else
                    {
                        pvn = CryptoUtils.sha1Bits(pin, pinSalt, this.policy.getPpv());
                    }
                }
                else
                {
                    pvn = CryptoUtils.sha1Bits(pin, pinSalt, this.policy.getPpv());
                }
            }
            catch(Exception e)
            {
                pvn = CryptoUtils.sha1Bits(pin, pinSalt, this.policy.getPpv());
            }

            String pvinkeystore = CryptoUtils.keystoreDecrypt(secretKey, (String) store.get("_global_pin_validation_number"));

            if (pvinkeystore.equalsIgnoreCase(ByteUtils.intToHex(pvn)) == false)
                return null;

            byte[] pinKey = null;
            byte[] sk = null;
            byte[] skp = null;

            {
                pinKey = Arrays.copyOfRange(CryptoUtils.sha512(ByteUtils.encodeAndWipe(Charset.forName("UTF-8"), CharBuffer.wrap(pin), false), pinSalt), 0, 32);
                if ( pinKey != null && pinKey.length != 0 )
                {
                    // random secret key; only its hash is kept to check the encoded PIN later
                    sk = CryptoUtils.randomBytes(32);
                    if ( sk != null && sk.length != 0 )
                    {
                        skp = Arrays.copyOfRange(CryptoUtils.sha512(new byte[][]{sk}), 0, 32);

                        String hexValue = ByteUtils.toHex(skp);

                        hexValue = CryptoUtils.keystoreEncrypt(secretKey,  hexValue );
                        store.put("_bvn", hexValue );

                        DEROctetString derSk = new DEROctetString(sk);
                        DEROctetString derPinKey = new DEROctetString(pinKey);

                        ASN1EncodableVector v = new ASN1EncodableVector();
                        v.add(derSk);
                        v.add(derPinKey);

                        DERSequence dSequence = new DERSequence(v);
                        byte[] enc = dSequence.getEncoded();
                        if ( enc != null && enc.length != 0 )
                            return Base64.encodeToString(enc, android.util.Base64.DEFAULT).toCharArray();
                    }
                }
            }
        } catch(Exception e) {

        }
        return null;
    }
	
    public KeyRecord unlockProfile(String profileName, char[] pinChar)
    {

        try
        {
            if (profileName == null || profileName.length() == 0)
                return null;
            String pinSaltHex = CryptoUtils.keystoreDecrypt(secretKey, (String) store.get("_global_pin_salt"));
            if (pinSaltHex != null && pinSaltHex.length() != 0)
            {
                byte[] pinSalt = ByteUtils.fromHex(pinSaltHex);
                if (pinSalt == null)
                    return null;
                String profs = CryptoUtils.keystoreDecrypt(secretKey, (String) store.get("_profiles"));
                Gson gson = new Gson();
                HashMap<String, KeyRecord> profiles = gson.fromJson(profs, new ValueMapHolderThree(this).getType());

                if (profiles != null && profiles.size() != 0)
                {
                    KeyRecord kp = profiles.get(profileName);
                    String secretHex = kp != null && kp.secret != null ? new String(kp.secret) : null;

                    if ( pinChar != null && pinChar.length > 0 )
                    {
                        char[] useKey;
                        ASN1Sequence derSequence = CryptoUtils.parseAsn1Sequence(new String(pinChar));
                        byte []pinKey = null;
                        byte []skKey = null;

                        if ( derSequence == null )
                        {
                            byte[] bna = CryptoUtils.sha512(ByteUtils.encodeAndWipe(Charset.forName("UTF-8"), CharBuffer.wrap(pinChar), false), pinSalt);
                            pinKey = (byte[]) Arrays.copyOfRange(bna, 0, 32);
                        }
                        else
                        {
                            if (derSequence.size() != 2)
                                return null;

                            DEROctetString octetString = (DEROctetString) derSequence.getObjectAt(0);
                            skKey = octetString.getOctets();

                            octetString = (DEROctetString) derSequence.getObjectAt(1);
                            pinKey = octetString.getOctets();

                            if ( skKey == null || skKey.length == 0 || pinKey == null )
                                return null;
                            // verify the secret key against its stored hash

                            byte[] skp = CryptoUtils.sha512(new byte[][]{skKey});
                            if ( skp != null )
                                skp = Arrays.copyOfRange(skp, 0, 32);
                            else
                                return null;
                            byte bna[] = skp;
                            String hexValue = ByteUtils.toHex(bna);

                            hexValue = hexValue.toLowerCase();

                            String sn = CryptoUtils.keystoreDecrypt(secretKey, store.get("_bvn").toString() );
                            sn = sn.toLowerCase();

                            if ( sn.equals( hexValue ) == false )
                                return null;
                        }

                        byte[] plainTextBytes = CryptoUtils.decrypt(pinKey, ByteUtils.fromHex(secretHex) );

                        if ( plainTextBytes != null && plainTextBytes.length > 0 )
                        {
                            if ( plainTextBytes.length != 32 ) {
                                // strip trailing zero padding
                                int x = plainTextBytes.length - 1;
                                for (; x >= 0; x--) {
                                    if (plainTextBytes[x] == 0) {
                                    } else
                                        break;
                                }
                                if (x >= 0)
                                    plainTextBytes = Arrays.copyOfRange(plainTextBytes, 0, x + 1);

                                useKey = new char[plainTextBytes.length];
                                int index = 0;
                                for (byte aPlainTextBytes : plainTextBytes) {
                                    useKey[index] = 0;
                                    useKey[index] += (char) aPlainTextBytes;
                                    index++;
                                }

                                kp.secret = useKey;
                                return kp;
                            } else
                                kp.secret = encodeSecret( plainTextBytes );
                        }
                    } else
                        kp.secret = null;

                    return kp;
                }
            }
        }
        catch(Exception e) {

        }
        return null;
    }


    public String[] getProfileNames()
    {
        Gson gson = new Gson();
        try
        {
            String decrypted = CryptoUtils.keystoreDecrypt(secretKey, (String) store.get("_profiles"));
            HashMap<String, KeyRecord> profiles = gson.fromJson(decrypted, new ValueMapHolderTwo(this).getType());

            if (profiles != null && profiles.size() != 0)
            {
                return profiles.keySet().toArray(new String[ profiles.keySet().size()  ] );
            }
        }
        catch(Exception e)
        {

        }
        return null;
    }

    public boolean importLegacy(SharedPreferences legacyPrefs, String legacyInstanceProfile, char[] pinChar, char[] secretChar, String AID, String DS_ID, String HINT, String EXTRA, String VALUE)
    {
        String legacyPrefix = legacyInstanceProfile;
        int attempts = 0;

        try
        {
            String aksKey = legacyPrefs.getString("_aks_key", null);
            String legacypinKeySalt = CryptoUtils.keystoreDecrypt(aksKey, legacyPrefs.getString(legacyPrefix + "_salt", ""));

            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            {
                attempts = legacyPrefs.getInt(legacyPrefix + "_pin_attempts", 0);
            }
            else
            {
                try
                {
                    attempts = Integer.parseInt(CryptoUtils.keystoreDecrypt(aksKey, legacyPrefs.getString(legacyPrefix + "_pin_attempts", "")));
                }
                catch (Exception e)
                {

                }
            }

            String pvnKeystore = CryptoUtils.keystoreDecrypt(aksKey, legacyPrefs.getString(legacyPrefix + "_pin_validation_number", ""));
            String profileSDKVersion = CryptoUtils.keystoreDecrypt(aksKey, legacyPrefs.getString(legacyPrefix + "_sdk_version", null));


            if (profileSDKVersion != null)
            {
                store.put("_global_pin_salt_sdk_version",  CryptoUtils.keystoreEncrypt(secretKey, profileSDKVersion) );
            }

            store.put("_global_pin_salt", CryptoUtils.keystoreEncrypt(secretKey, legacypinKeySalt));
            store.put("_global_pin_validation_number", CryptoUtils.keystoreEncrypt(secretKey, pvnKeystore));

            PinChecker pc = new PinChecker(policy, store);
            pc.storeAttempts(attempts);

            // import the profile at this point

            if ( !saveProfile(profileName, HINT, pinChar, secretChar, AID, DS_ID, null, EXTRA, VALUE))
            {
                return false;
            }

            return true;
        }
        catch(Exception e) {

        }
        return false;
    }

    public boolean changePin(char[] pin)
    {
        PinChecker pc = new PinChecker(policy, store);

        if ( pin == null )
            return false;

        if (pin.length != policy.getPinLength())
        {
            return false;
        }

        if (pc.isCharsetValid(pin) == false)
        {
            return false;
        }

        if (pc.isWeakPin(pin))
        {
            return false;
        }

        byte[] randomBytes = CryptoUtils.randomBytes(24);

        if (randomBytes == null)
        {
            return false;
        }

        try
        {
            int bits = CryptoUtils.sha1Bits(pin, randomBytes, policy.getPpv());

            this.store.remove("_global_pin_salt_sdk_version");
            String s1 = CryptoUtils.keystoreEncrypt(secretKey, ByteUtils.intToHex(bits));
            store.put("_global_pin_validation_number", s1 );
            s1 = CryptoUtils.keystoreEncrypt(secretKey, ByteUtils.toHex(randomBytes));
            store.put("_global_pin_salt", s1);
            pc.storeAttempts(policy.getMaxAttempts());
            return true;
        }
        catch (Exception e)
        {

        }
        return false;
    }

    public boolean saveProfile(String profileName, String alias, char[] pinChar, char[] secretChar, String tag, String subject, String localization, String extensions, String reserved)
    {
        try
        {
            String msm;

            if (profileName == null || profileName.length() == 0)
                return false;
            String pinSaltHex = CryptoUtils.keystoreDecrypt(secretKey, (String) store.get("_global_pin_salt"));

            if (pinSaltHex == null || pinSaltHex.length() == 0)
                return false;

            byte[] pinSalt = ByteUtils.fromHex(pinSaltHex);
            if (pinSalt == null)
                return false;

            if ( pinChar != null && pinChar.length != 0 && secretChar != null && secretChar.length != 0 )
            {
                byte[] pinKey = Arrays.copyOfRange(CryptoUtils.sha512(ByteUtils.encodeAndWipe(Charset.forName("UTF-8"), CharBuffer.wrap(pinChar), false), pinSalt), 0, 32);
                //now extract the key...
                ASN1Sequence derSequence = CryptoUtils.parseAsn1Sequence( new String(secretChar) );

                if (derSequence == null)
                    return false;

                if ( derSequence.size() < 2 )
                    return false;

                ((ASN1Integer) derSequence.getObjectAt(0)).getPositiveValue();

                DEROctetString derSK = (DEROctetString) derSequence.getObjectAt(1);

                byte[] encryptedSecret = CryptoUtils.encrypt(pinKey, derSK.getOctets() );
                msm = ByteUtils.toHex( encryptedSecret );
            }
            else {
                msm = null;
            }


            Gson gson = new Gson();
            HashMap<String, KeyRecord> profiles = null;

            try
            {
                String profiles2 = CryptoUtils.keystoreDecrypt(secretKey, (String) store.get("_profiles"));
                profiles = gson.fromJson( profiles2, new ValueMapHolderOne(this).getType());
            }
            catch(Exception e) {

            }

            if ( profiles == null )
                profiles = new HashMap<>();

            KeyRecord keyRNew;

            if ( profiles.containsKey( profileName ))
                keyRNew = profiles.get( profileName );
            else
                keyRNew = new KeyRecord();

            keyRNew.setName( profileName );
            if ( alias != null && alias.length() != 0 )
                keyRNew.setAlias( alias );

            if ( msm != null && msm.length() != 0 )
                keyRNew.setSecret( msm.toCharArray() );

            if ( subject != null && subject.length() != 0 )
                keyRNew.setSubject( subject );

            if ( tag != null && tag.length() != 0 )
                keyRNew.setTag( tag );

            if ( reserved != null && reserved.length() != 0 )
                keyRNew.setHint( reserved );

            if ( extensions != null && extensions.length() != 0 )
                keyRNew.setExtra( extensions );

            if ( localization != null && localization.length() != 0 )
                keyRNew.setValue( localization );

            profiles.put( profileName, keyRNew );

            String profileEncryptedString = CryptoUtils.keystoreEncrypt(secretKey, gson.toJson(profiles) );
            store.put("_profiles", profileEncryptedString );

            return true;
        }
        catch(Exception e) {

        }
        return false;
    }

    public Pair<Boolean, Integer> verifyPin(char[] pin)
    {
        boolean wi = false;
        byte[] pinKey = null;


        PinChecker pc = new PinChecker(policy, store);

        if (new String( pin ).contains("|") == false )
        {
            if (pin.length != policy.getPinLength())
            {
                return new Pair<Boolean, Integer>(false, pc.getRemainingAttempts());
            }
            wi = pc.checkPin(pin);
        }
        else
        {
            try
            {
                do {
                    char[] ob = null;
                    String pinString = new String(pin);

                    pinString = pinString.substring(0, pinString.lastIndexOf("|") );
                    ob = pinString.toCharArray();

                    if (ob == null || ob.length == 0) {
                        wi = false;
                        break;
                    }

                    pinString = new String(pin);
                    pinString = pinString.substring( pinString.lastIndexOf("|") + 1  );

                    String pinSaltHex = CryptoUtils.keystoreDecrypt(secretKey, (String) store.get("_global_pin_salt"));
                    if (pinSaltHex == null || pinSaltHex.length() == 0) {
                        wi = false;
                        break;
                    }

                    byte[] pinSalt = ByteUtils.fromHex(pinSaltHex);

                    if (pinSalt == null) {
                        wi = false;
                        break;
                    }

                    String profileSDKVersion = (String) CryptoUtils.keystoreDecrypt(secretKey, (String) store.get("_global_pin_salt_sdk_version"));
                    int pvn = 0;

                    try {
                        if (profileSDKVersion != null)
                        {
                            if (Double.parseDouble(profileSDKVersion) >= 19.1) {
                                pvn = CryptoUtils.sha512Bits(ob, pinSalt, this.policy.getPpv());
                            } else {
                                pvn = CryptoUtils.sha1Bits(ob, pinSalt, this.policy.getPpv());
                            }
                        }
                        else
                        {
                            pvn = CryptoUtils.sha1Bits(ob, pinSalt, this.policy.getPpv());
                        }
                    } catch (Exception e) {
                        pvn = CryptoUtils.sha1Bits(ob, pinSalt, this.policy.getPpv());
                    }

                    if (policy.getPpv() != 0) {
                        String pvinkeystore = CryptoUtils.keystoreDecrypt(secretKey, (String) store.get("_global_pin_validation_number"));

                        if (pvinkeystore.equalsIgnoreCase(ByteUtils.intToHex(pvn)) == false) {
                            wi = false;
                            break;
                        }
                    }

                    // derive the PIN key and compare it with the encoded one

                    {
                        pinKey = Arrays.copyOfRange(CryptoUtils.sha512(ByteUtils.encodeAndWipe(Charset.forName("UTF-8"), CharBuffer.wrap(ob), false), pinSalt), 0, 32);
                        //now extract the key...
                        ASN1Sequence derSequence = CryptoUtils.parseAsn1Sequence(pinString);

                        if (derSequence.size() != 2) {
                            wi = false;
                            break;
                        }

                        DEROctetString octetString = (DEROctetString) derSequence.getObjectAt(0);
                        byte[] skKey = octetString.getOctets();

                        byte[] skp2 = CryptoUtils.sha512(new byte[][]{skKey});
                        skp2 = Arrays.copyOfRange(skp2, 0, 32);
                        byte bna[] = skp2;
                        String hexValue = ByteUtils.toHex(bna);


                        hexValue = hexValue.toLowerCase();

                        String sn = CryptoUtils.keystoreDecrypt(secretKey, store.get("_bvn").toString() );


                        sn = sn.toLowerCase();

                        if ( sn.equals( hexValue ) == false ) {
                            wi = false;
                            break;
                        }

                        octetString = (DEROctetString) derSequence.getObjectAt(1);
                        byte[] decKey;

                        decKey = octetString.getOctets();

                        if ( skKey == null || skKey.length == 0 || pinKey == null ) {
                                wi = false;
                                break;
                        }

                        if ( Arrays.equals( pinKey, decKey ))
                        {
                            wi = true;
                        }
                        else
                        {
                            wi= false;
                        }
                        break;
                    }
                }while(true);
            }
            catch(Exception e)
            {
                wi = false;
            }
        }

        return pc.recordResult(wi);
    }

}
