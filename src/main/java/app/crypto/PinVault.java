/*
 * Keeps a PIN-protected store of named profiles on top of PreferenceStore, with stored values
 * encrypted by an Android keystore key whose alias sits under "_gpaks". changePin or importLegacy
 * writes the salt and validation number that the other methods read. saveProfile encrypts a
 * profile secret under a key derived from the PIN and salt, and unlockProfile decrypts it.
 * encryptPin turns a verified PIN into a Base64 DER bundle of a fresh random secret plus that
 * derived key, and stores the secret's hash under "_bvn"; verifyPin and unlockProfile accept
 * either the raw PIN or such a bundle. Attempt counting is delegated to PinChecker, and fromConfig
 * builds the policy from a signed JSON configuration.
 */
package app.crypto;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Pair;

import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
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
    /**
     * Shared instance: getInstance ignores its arguments once this is set, while fromConfig
     * replaces it with each verified configuration.
     */
    private static PinVault instance;
    /**
     * Static, so each constructor call overwrites it for every holder of the class; importLegacy
     * saves its profile under this name.
     */
    static String profileName = "PRIMARY";

    private PreferenceStore store = null;
    PinPolicy policy = null;
    private String keystoreAlias = null;


    private PinVault(PinPolicy pinPolicy, PreferenceStore preferenceStore, String profileName)
    {
        store = preferenceStore;
        policy = pinPolicy;
        // Keystore setup runs only on M and later; below M keystoreAlias stays null and is passed
        // that way to the CryptoUtils keystore calls.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            keystoreAlias = store.get("_gpaks") != null ? (String) store.get("_gpaks") : null;
            Boolean needNewKey = keystoreAlias == null;
            if (needNewKey)
            {
                // Draws random 20-char aliases until one is not already present in KeystoreCipher,
                // so a new key never reuses an existing alias.
                do
                {
                    keystoreAlias = ByteUtils.randomString(20);
                } while(KeystoreCipher.getInstance().containsKey(keystoreAlias));
            }
            if (needNewKey)
            {
                KeystoreCipher.getInstance().createKey(keystoreAlias);
                store.put("_gpaks", keystoreAlias);
                // re-encrypt the existing PIN values with the new keystore key
                Map<String,Object> entries = store.getAll();
                String[] suffixes = new String[] { "_global_pin_salt", "_global_pin_validation_number", "_global_pin_attempts", "_profiles", "_bvn" };
                // Each entry whose key ends with one of the PIN or profile suffixes is encrypted
                // with the new key; the break moves on after the first matching suffix, so an
                // entry is encrypted at most once.
                for (Map.Entry<String, Object> entry : entries.entrySet())
                {
                    for (String suffix : suffixes)
                    {
                        if (entry.getKey().endsWith(suffix)) {

                            // _global_pin_attempts is stored as an integer
                            if (suffix.equals("_global_pin_attempts")) {
                                // Below M the counter is written as an Integer, so here it is
                                // unboxed and stored as its decimal string, the form PinChecker
                                // decrypts and parses from M onwards.
                                store.put(entry.getKey(), CryptoUtils.keystoreEncrypt(keystoreAlias, "" + (int)store.get(entry.getKey())));
                            }
                            else {
                                store.put(entry.getKey(), CryptoUtils.keystoreEncrypt(keystoreAlias, (String)store.get(entry.getKey())));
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

    /**
     * Wraps raw secret bytes as a DER SEQUENCE of INTEGER 1 and an OCTET STRING, then encodes it
     * as Base64 with DEFAULT flags; saveProfile reads this layout back, taking element 1 as the
     * secret. Empty input, an empty encoding or any exception yields null.
     */
    private char[] encodeSecret(byte[] secret)
    {
        try {
            if (secret == null || secret.length == 0)
                return null;
            ASN1EncodableVector vector = new ASN1EncodableVector();
            vector.add(new ASN1Integer(1));
            vector.add(new DEROctetString(secret));
            DERSequence sequence = new DERSequence(vector);
            byte []encoded = sequence.getEncoded();
            if (encoded == null || encoded.length == 0)
                return null;
            return new String(Base64.encode(encoded, Base64.DEFAULT)).toCharArray();
        }
        catch(Exception e) {

        }
        return null;
    }


    /**
     * Lazily creates the shared vault; arguments passed after the first call are ignored.
     */
    public static PinVault getInstance(PinPolicy pinPolicy, PreferenceStore preferenceStore, String profileName)
    {
        if (instance == null)
        {
            instance = new PinVault(pinPolicy, preferenceStore, profileName);
        }
        return instance;
    }

    /**
     * Builds a vault only from a configuration that parses, has a format version from 1 to 3, and
     * whose SIGNED_DATA verifies against EXTERNAL_CONFIG_SIGNATURE. Any failure returns null and
     * leaves the shared instance unchanged; empty or blank userData also returns null.
     */
    public static PinVault fromConfig(PreferenceStore store, String userData, String profileName)
    {
        PinVault vault = null;
        if (userData != null && userData.trim().length() > 0)
        {
            Map signedData;
            long ppv;
            long pinLength;
            long maxPinAttempts;
            String pinCharacters;
            String signature;
            try
            {
                final JSONTokener tokener = new JSONTokener(userData);
                // nextValue runs first as a syntax check; malformed text throws and is caught
                // below, returning null.
                tokener.nextValue();
                JSONParser parser = new JSONParser();
                Map rootNode = (Map) parser.parse(userData, new JsonContainerFactory());

                signedData = (Map) rootNode.get("SIGNED_DATA");

                // Numbers are cast to long because json-simple parses integers as Long; a missing
                // key fails the unboxing cast and ends in the catch, even before the version
                // check.
                long configVersion = (long) signedData.get("EXTERNAL_CONFIG_FORMAT_VERSION");

                ppv = (long) signedData.get("PPV");
                pinLength = (long) signedData.get("PIN_LENGTH");
                maxPinAttempts = (long) signedData.get("PIN_ATTEMPTS");
                pinCharacters = (String) signedData.get("PIN_CHARACTERS");
                signature = (String) rootNode.get("EXTERNAL_CONFIG_SIGNATURE");

                if (configVersion < 1 || configVersion > 3)
                {
                    return vault;
                }
            }
            catch (Exception e)
            {
                return vault;
            }

            String configCertificate = "MIIDFjCCAf6gAwIBAgIIdxE/Gn5CKlowDQYJKoZIhvcNAQEFBQAwKTEnMCUGA1UEAwwec2FsdG1vYmlsZV9zZGtfZXh0ZXJuYWxfY29uZmlnMB4XDTE4MTEwNTAzNDM1NFoXDTQzMTEyOTAzNDM1NFowKTEnMCUGA1UEAwwec2FsdG1vYmlsZV9zZGtfZXh0ZXJuYWxfY29uZmlnMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjBx85mjcXZ6RCkwbXPytfQPwyODiPzwbf2quIWbr73fhooPjUjMgPNII/ZD6Umry6+on/iz7fggBrOP5S7m/7XAsn6yIsk+ytgJ6t7jlDAaXu+PsvWHdzQ37HIoNt/OUOSYIwS5kjnYO90L2vRbz6YVYoLk6VpMG9+VkGrC8jBqXfq28z36zKhV655ValXPnvCy2BGSZvNe5u9lsmnbI1qDqmgOUfnzB04gh/aLm2TsCvbThfHwJvtKCjqhRPIFqSNj8lDXvNHdWLiLZWNcFyE8y0yVSNHz0nGgkTeGAMXZQBEOzDGRpngJeDUo8pJWHQv72aLN6PmxZykcXSM7I2QIDAQABo0IwQDAfBgNVHSMEGDAWgBQDc9XhwEeDgu4Qa6n5lQteQSjryzAdBgNVHQ4EFgQUA3PV4cBHg4LuEGup+ZULXkEo68swDQYJKoZIhvcNAQEFBQADggEBAG6r8yHIoLyKWfJrsbC1YJjcn8Kwt3dsDszNhqiLrBX/o1Vy4vX9s8xHEyvRXz+Qn/waUtfWsAg3+yZPGaPHJfEHWLprKXa0BXZw/bRQdBDckpK2Q0cDUOy+jr3zcwhQs7b75URanyZLIlQaZndc/AL+fjY6lrbvAzHBn1I5h2i+yvuUrCBDVWkSrOAFhmq+EFxeG7ISvi26S4FUKQpafWXsgTHBsO4MEM+VrGR1anmybcFl3nirCVvaTJuXocFUCbxTYdFng9VpU4mzKEKaw0h4TFcjRB2fETRtL/AO6bh15W90dTEN6lR/LaoDGOnzU6+1z9AzFAy+fpc1jULNK8I=";
            // The signature is checked against signedData re-serialized by
            // JSONObject.toJSONString, not against the raw userData text, so the signer must
            // produce that same serialization.
            if (!CryptoUtils.verifyEncoded(configCertificate, JSONObject.toJSONString(signedData), signature))
            {
                return null;
            }

            PinPolicy pinPolicy = new PinPolicy();
            pinPolicy.setPpv((int) ppv);
            pinPolicy.setPinLength((int) pinLength);
            pinPolicy.setMaxAttempts((int) maxPinAttempts);
            pinPolicy.setPinCharacters(pinCharacters);
            // The new vault bypasses getInstance and becomes the shared instance, so later
            // getInstance calls return it.
            vault = new PinVault(pinPolicy, store, profileName);
            instance = vault;
        }

        return vault;
    }

    public static String getProfileName()
    {
        return profileName;
    }

    /**
     * Removes the profiles map together with the PIN salt, validation number, counter and salt SDK
     * version; "_bvn" and "_gpaks" are not removed. Returns false only if a removal throws.
     */
    public boolean clearVault()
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

    /**
     * Returns true when the name is absent or no profiles exist, and false only when decrypting,
     * parsing or re-encrypting throws. The map is written back only when a profile was actually
     * removed.
     */
    public boolean removeProfile(String name)
    {
        try
        {
            Gson gson = new Gson();
            String decrypted = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) store.get("_profiles"));
            HashMap<String, KeyRecord> profiles = gson.fromJson(decrypted, new ValueMapHolderFour(this).getType());

            if ( profiles != null )
            {
                if ( profiles.containsKey( name ))
                {
                    profiles.remove( name );
                    String encrypted = CryptoUtils.keystoreEncrypt(keystoreAlias, gson.toJson(profiles));
                    store.put("_profiles", encrypted);
                }
            }

            return true;
        }
        catch (Exception e)
        {

        }
        return false;
    }

    /**
     * Produces 32 random bytes in the encodeSecret layout, which is what saveProfile expects as
     * secretChar; returns null on failure.
     */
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

    /**
     * Proceeds only when the PIN matches the stored validation number. It then returns a Base64
     * DER SEQUENCE of a fresh 32-byte secret and the 32-byte PIN key, and writes the first 32
     * bytes of the secret's SHA-512 to "_bvn". Each successful call overwrites "_bvn", so only the
     * latest bundle passes the hash check in verifyPin and unlockProfile.
     */
    public char[] encryptPin(char[] pin)
    {
        try
        {
            if (pin == null || pin.length == 0)
                return null;
            String pinSaltHex = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) store.get("_global_pin_salt"));
            if ( (pinSaltHex == null) || (pinSaltHex.length() == 0))
                return null;
            byte[] pinSalt = ByteUtils.fromHex(pinSaltHex);

            if (pinSalt == null)
                return null;
            // Same hash choice as PinChecker.checkPin: version 19.1 or higher uses SHA-512 bits,
            // while a lower, missing or unparsable version uses SHA-1 bits.
            String profileSDKVersion = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) store.get("_global_pin_salt_sdk_version"));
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

            String storedPvn = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) store.get("_global_pin_validation_number"));

            // The hex comparison ignores case and runs whatever the ppv value is.
            if (storedPvn.equalsIgnoreCase(ByteUtils.intToHex(pvn)) == false)
                return null;

            byte[] pinKey = null;
            byte[] secret = null;
            byte[] secretHash = null;

            {
                // The PIN key is the first 32 bytes of SHA-512 over the UTF-8 PIN and the salt,
                // the same derivation saveProfile uses to encrypt profile secrets.
                pinKey = Arrays.copyOfRange(CryptoUtils.sha512(ByteUtils.encodeAndWipe(Charset.forName("UTF-8"), CharBuffer.wrap(pin), false), pinSalt), 0, 32);
                if ( pinKey != null && pinKey.length != 0 )
                {
                    // random secret key; only its hash is kept to check the encoded PIN later
                    secret = CryptoUtils.randomBytes(32);
                    if ( secret != null && secret.length != 0 )
                    {
                        secretHash = Arrays.copyOfRange(CryptoUtils.sha512(new byte[][]{secret}), 0, 32);

                        String hexValue = ByteUtils.toHex(secretHash);

                        hexValue = CryptoUtils.keystoreEncrypt(keystoreAlias,  hexValue );
                        store.put("_bvn", hexValue );

                        DEROctetString derSecret = new DEROctetString(secret);
                        DEROctetString derPinKey = new DEROctetString(pinKey);

                        ASN1EncodableVector vector = new ASN1EncodableVector();
                        vector.add(derSecret);
                        vector.add(derPinKey);

                        DERSequence sequence = new DERSequence(vector);
                        byte[] encoded = sequence.getEncoded();
                        if ( encoded != null && encoded.length != 0 )
                            return Base64.encodeToString(encoded, android.util.Base64.DEFAULT).toCharArray();
                    }
                }
            }
        } catch(Exception e) {

        }
        return null;
    }
	
    /**
     * Returns the named profile record with its secret replaced by the decrypted value. pinChar is
     * first tried as a Base64 DER bundle from encryptPin: its secret must hash to "_bvn", and its
     * second element is used directly as the key. If it does not parse, it is treated as the raw
     * PIN and hashed with the salt. A null or empty pinChar returns the record with secret null,
     * and any failure returns null.
     */
    public KeyRecord unlockProfile(String profileName, char[] pinChar)
    {

        try
        {
            if (profileName == null || profileName.length() == 0)
                return null;
            String pinSaltHex = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) store.get("_global_pin_salt"));
            if (pinSaltHex != null && pinSaltHex.length() != 0)
            {
                byte[] pinSalt = ByteUtils.fromHex(pinSaltHex);
                if (pinSalt == null)
                    return null;
                String profilesJson = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) store.get("_profiles"));
                Gson gson = new Gson();
                HashMap<String, KeyRecord> profiles = gson.fromJson(profilesJson, new ValueMapHolderThree(this).getType());

                if (profiles != null && profiles.size() != 0)
                {
                    KeyRecord record = profiles.get(profileName);
                    // record.secret holds the hex of the ciphertext written by saveProfile.
                    String secretHex = record != null && record.secret != null ? new String(record.secret) : null;

                    if ( pinChar != null && pinChar.length > 0 )
                    {
                        char[] secretChars;
                        ASN1Sequence derSequence = CryptoUtils.parseAsn1Sequence(new String(pinChar));
                        byte []pinKey = null;
                        byte []secret = null;

                        if ( derSequence == null )
                        {
                            byte[] pinHash = CryptoUtils.sha512(ByteUtils.encodeAndWipe(Charset.forName("UTF-8"), CharBuffer.wrap(pinChar), false), pinSalt);
                            pinKey = Arrays.copyOfRange(pinHash, 0, 32);
                        }
                        else
                        {
                            if (derSequence.size() != 2)
                                return null;

                            DEROctetString octetString = (DEROctetString) derSequence.getObjectAt(0);
                            secret = octetString.getOctets();

                            octetString = (DEROctetString) derSequence.getObjectAt(1);
                            pinKey = octetString.getOctets();

                            if ( secret == null || secret.length == 0 || pinKey == null )
                                return null;
                            // verify the secret key against its stored hash

                            byte[] secretHash = CryptoUtils.sha512(new byte[][]{secret});
                            if ( secretHash != null )
                                secretHash = Arrays.copyOfRange(secretHash, 0, 32);
                            else
                                return null;
                            String hexValue = ByteUtils.toHex(secretHash);

                            // Both hashes are lowercased so that a difference in hex letter case
                            // does not fail the match.
                            hexValue = hexValue.toLowerCase();

                            String storedHash = CryptoUtils.keystoreDecrypt(keystoreAlias, store.get("_bvn").toString() );
                            storedHash = storedHash.toLowerCase();

                            if ( storedHash.equals( hexValue ) == false )
                                return null;
                        }

                        byte[] plainTextBytes = CryptoUtils.decrypt(pinKey, ByteUtils.fromHex(secretHex) );

                        if ( plainTextBytes != null && plainTextBytes.length > 0 )
                        {
                            // The decrypted length picks the output form: exactly 32 bytes is
                            // re-encoded with encodeSecret, like a newSecret value, while any
                            // other length is treated as zero-padded text.
                            if ( plainTextBytes.length != 32 ) {
                                // strip trailing zero padding
                                int x = plainTextBytes.length - 1;
                                // Trailing zeros are trimmed: [0x41, 0x42, 0x00, 0x00] stops at
                                // index 1 and keeps "AB". An all-zero buffer leaves x at -1 and is
                                // kept unchanged.
                                for (; x >= 0; x--) {
                                    if (plainTextBytes[x] == 0) {
                                    } else
                                        break;
                                }
                                if (x >= 0)
                                    plainTextBytes = Arrays.copyOfRange(plainTextBytes, 0, x + 1);

                                secretChars = new char[plainTextBytes.length];
                                int index = 0;
                                // Each byte is cast straight to a char, with no charset decoding.
                                for (byte aPlainTextBytes : plainTextBytes) {
                                    secretChars[index] = 0;
                                    secretChars[index] += (char) aPlainTextBytes;
                                    index++;
                                }

                                record.secret = secretChars;
                                return record;
                            } else
                                record.secret = encodeSecret( plainTextBytes );
                        }
                    } else
                        record.secret = null;

                    return record;
                }
            }
        }
        catch(Exception e) {

        }
        return null;
    }


    /**
     * Returns the stored profile names in HashMap iteration order, or null when there are none or
     * the map cannot be decrypted or parsed.
     */
    public String[] getProfileNames()
    {
        Gson gson = new Gson();
        try
        {
            String decrypted = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) store.get("_profiles"));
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

    /**
     * Moves PIN state from legacy SharedPreferences into this vault. Values under legacyPrefix are
     * decrypted with the legacy alias from "_aks_key" and re-encrypted with this vault's alias,
     * then one profile is saved under the static profileName. Arguments reach saveProfile by
     * position: hint becomes the alias, aid the tag and dsId the subject, value fills the hint
     * parameter, and the value parameter gets null.
     */
    public boolean importLegacy(SharedPreferences legacyPrefs, String legacyPrefix, char[] pinChar, char[] secretChar, String aid, String dsId, String hint, String extra, String value)
    {
        int attempts = 0;

        try
        {
            String legacyKeystoreAlias = legacyPrefs.getString("_aks_key", null);
            String legacyPinSalt = CryptoUtils.keystoreDecrypt(legacyKeystoreAlias, legacyPrefs.getString(legacyPrefix + "_salt", ""));

            // The legacy counter follows the same split as PinChecker: a plain int below M and an
            // encrypted string from M on; an unreadable value leaves it at 0.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            {
                attempts = legacyPrefs.getInt(legacyPrefix + "_pin_attempts", 0);
            }
            else
            {
                try
                {
                    attempts = Integer.parseInt(CryptoUtils.keystoreDecrypt(legacyKeystoreAlias, legacyPrefs.getString(legacyPrefix + "_pin_attempts", "")));
                }
                catch (Exception e)
                {

                }
            }

            String pvn = CryptoUtils.keystoreDecrypt(legacyKeystoreAlias, legacyPrefs.getString(legacyPrefix + "_pin_validation_number", ""));
            String profileSDKVersion = CryptoUtils.keystoreDecrypt(legacyKeystoreAlias, legacyPrefs.getString(legacyPrefix + "_sdk_version", null));


            // The salt SDK version is copied only if present; otherwise any version already stored
            // stays and steers the hash choice.
            if (profileSDKVersion != null)
            {
                store.put("_global_pin_salt_sdk_version",  CryptoUtils.keystoreEncrypt(keystoreAlias, profileSDKVersion) );
            }

            store.put("_global_pin_salt", CryptoUtils.keystoreEncrypt(keystoreAlias, legacyPinSalt));
            store.put("_global_pin_validation_number", CryptoUtils.keystoreEncrypt(keystoreAlias, pvn));

            // The counter is written before the profile, so a failed saveProfile still leaves the
            // imported salt, validation number and counter in place.
            PinChecker checker = new PinChecker(policy, store);
            checker.storeAttempts(attempts);

            // import the profile at this point

            if ( !saveProfile(profileName, hint, pinChar, secretChar, aid, dsId, null, extra, value))
            {
                return false;
            }

            return true;
        }
        catch(Exception e) {

        }
        return false;
    }

    /**
     * Sets a new PIN after rejecting a wrong length, a char outside the policy set or a weak PIN.
     * The new salt is 24 random bytes and the validation number is computed with sha1Bits.
     * Removing the salt SDK version makes checkPin, encryptPin and verifyPin take that same SHA-1
     * path. The attempt counter is reset to the maximum.
     */
    public boolean changePin(char[] pin)
    {
        PinChecker checker = new PinChecker(policy, store);

        if ( pin == null )
            return false;

        if (pin.length != policy.getPinLength())
        {
            return false;
        }

        if (checker.isCharsetValid(pin) == false)
        {
            return false;
        }

        if (checker.isWeakPin(pin))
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
            int pvn = CryptoUtils.sha1Bits(pin, randomBytes, policy.getPpv());

            this.store.remove("_global_pin_salt_sdk_version");
            String encrypted = CryptoUtils.keystoreEncrypt(keystoreAlias, ByteUtils.intToHex(pvn));
            store.put("_global_pin_validation_number", encrypted );
            encrypted = CryptoUtils.keystoreEncrypt(keystoreAlias, ByteUtils.toHex(randomBytes));
            store.put("_global_pin_salt", encrypted);
            checker.storeAttempts(policy.getMaxAttempts());
            return true;
        }
        catch (Exception e)
        {

        }
        return false;
    }

    /**
     * Creates or updates a profile, and requires a stored salt. When both pinChar and secretChar
     * are given, secretChar must follow the encodeSecret layout; its octets are encrypted with the
     * PIN key and stored as hex. Only non-empty arguments overwrite fields, so blank ones keep
     * earlier values.
     */
    public boolean saveProfile(String profileName, String alias, char[] pinChar, char[] secretChar, String tag, String subject, String value, String extra, String hint)
    {
        try
        {
            String encryptedSecretHex;

            if (profileName == null || profileName.length() == 0)
                return false;
            String pinSaltHex = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) store.get("_global_pin_salt"));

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

                // At least two elements are needed, and element 0 must be an ASN1Integer: another
                // type makes the cast below throw, and the method returns false.
                if ( derSequence.size() < 2 )
                    return false;

                ((ASN1Integer) derSequence.getObjectAt(0)).getPositiveValue();

                DEROctetString derSecret = (DEROctetString) derSequence.getObjectAt(1);

                byte[] encryptedSecret = CryptoUtils.encrypt(pinKey, derSecret.getOctets() );
                encryptedSecretHex = ByteUtils.toHex( encryptedSecret );
            }
            else {
                encryptedSecretHex = null;
            }


            Gson gson = new Gson();
            HashMap<String, KeyRecord> profiles = null;

            try
            {
                String profilesJson = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) store.get("_profiles"));
                profiles = gson.fromJson( profilesJson, new ValueMapHolderOne(this).getType());
            }
            catch(Exception e) {

            }

            // If no profiles are stored, or they cannot be decrypted or parsed, a new map is
            // started, and writing it replaces whatever was stored.
            if ( profiles == null )
                profiles = new HashMap<>();

            KeyRecord record;

            if ( profiles.containsKey( profileName ))
                record = profiles.get( profileName );
            else
                record = new KeyRecord();

            record.setName( profileName );
            if ( alias != null && alias.length() != 0 )
                record.setAlias( alias );

            if ( encryptedSecretHex != null && encryptedSecretHex.length() != 0 )
                record.setSecret( encryptedSecretHex.toCharArray() );

            if ( subject != null && subject.length() != 0 )
                record.setSubject( subject );

            if ( tag != null && tag.length() != 0 )
                record.setTag( tag );

            if ( hint != null && hint.length() != 0 )
                record.setHint( hint );

            if ( extra != null && extra.length() != 0 )
                record.setExtra( extra );

            if ( value != null && value.length() != 0 )
                record.setValue( value );

            // The whole map is re-serialized with Gson and encrypted as one value under
            // "_profiles".
            profiles.put( profileName, record );

            String profileEncryptedString = CryptoUtils.keystoreEncrypt(keystoreAlias, gson.toJson(profiles) );
            store.put("_profiles", profileEncryptedString );

            return true;
        }
        catch(Exception e) {

        }
        return false;
    }

    /**
     * Accepts either a bare PIN or "PIN|bundle", where bundle is the Base64 output of encryptPin.
     * A bare PIN of the wrong length returns the current counter without recording a failure.
     * Every other outcome, including exceptions in the bundle path, goes through recordResult,
     * which resets or decrements the counter.
     */
    public Pair<Boolean, Integer> verifyPin(char[] pin)
    {
        boolean valid = false;
        byte[] pinKey = null;


        PinChecker checker = new PinChecker(policy, store);

        if (new String( pin ).contains("|") == false )
        {
            if (pin.length != policy.getPinLength())
            {
                return new Pair<Boolean, Integer>(false, checker.getRemainingAttempts());
            }
            valid = checker.checkPin(pin);
        }
        else
        {
            try
            {
                // The do/while(true) runs once; each break leaves it with valid already set.
                do {
                    char[] pinChars = null;
                    String pinString = new String(pin);

                    // The split is at the last '|': "1234|MIIB..." gives the PIN "1234" and the
                    // bundle "MIIB...", since Base64 text contains no '|'.
                    pinString = pinString.substring(0, pinString.lastIndexOf("|") );
                    pinChars = pinString.toCharArray();

                    if (pinChars == null || pinChars.length == 0) {
                        valid = false;
                        break;
                    }

                    pinString = new String(pin);
                    pinString = pinString.substring( pinString.lastIndexOf("|") + 1  );

                    String pinSaltHex = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) store.get("_global_pin_salt"));
                    if (pinSaltHex == null || pinSaltHex.length() == 0) {
                        valid = false;
                        break;
                    }

                    byte[] pinSalt = ByteUtils.fromHex(pinSaltHex);

                    if (pinSalt == null) {
                        valid = false;
                        break;
                    }

                    String profileSDKVersion = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) store.get("_global_pin_salt_sdk_version"));
                    int pvn = 0;

                    try {
                        if (profileSDKVersion != null)
                        {
                            if (Double.parseDouble(profileSDKVersion) >= 19.1) {
                                pvn = CryptoUtils.sha512Bits(pinChars, pinSalt, this.policy.getPpv());
                            } else {
                                pvn = CryptoUtils.sha1Bits(pinChars, pinSalt, this.policy.getPpv());
                            }
                        }
                        else
                        {
                            pvn = CryptoUtils.sha1Bits(pinChars, pinSalt, this.policy.getPpv());
                        }
                    } catch (Exception e) {
                        pvn = CryptoUtils.sha1Bits(pinChars, pinSalt, this.policy.getPpv());
                    }

                    // With ppv 0 the validation number is skipped, as in checkPin, and only the
                    // bundle decides.
                    if (policy.getPpv() != 0) {
                        String storedPvn = CryptoUtils.keystoreDecrypt(keystoreAlias, (String) store.get("_global_pin_validation_number"));

                        if (storedPvn.equalsIgnoreCase(ByteUtils.intToHex(pvn)) == false) {
                            valid = false;
                            break;
                        }
                    }

                    // derive the PIN key and compare it with the encoded one

                    {
                        // Derived as in encryptPin, so a bundle made from the same PIN and salt
                        // carries an equal key.
                        pinKey = Arrays.copyOfRange(CryptoUtils.sha512(ByteUtils.encodeAndWipe(Charset.forName("UTF-8"), CharBuffer.wrap(pinChars), false), pinSalt), 0, 32);
                        //now extract the key...
                        ASN1Sequence derSequence = CryptoUtils.parseAsn1Sequence(pinString);

                        if (derSequence.size() != 2) {
                            valid = false;
                            break;
                        }

                        DEROctetString octetString = (DEROctetString) derSequence.getObjectAt(0);
                        byte[] secret = octetString.getOctets();

                        byte[] secretHash = CryptoUtils.sha512(new byte[][]{secret});
                        secretHash = Arrays.copyOfRange(secretHash, 0, 32);
                        String hexValue = ByteUtils.toHex(secretHash);


                        hexValue = hexValue.toLowerCase();

                        String storedHash = CryptoUtils.keystoreDecrypt(keystoreAlias, store.get("_bvn").toString() );


                        storedHash = storedHash.toLowerCase();

                        // A bundle whose secret does not hash to "_bvn" fails, which rejects
                        // bundles from earlier encryptPin calls.
                        if ( storedHash.equals( hexValue ) == false ) {
                            valid = false;
                            break;
                        }

                        octetString = (DEROctetString) derSequence.getObjectAt(1);
                        byte[] encodedPinKey;

                        encodedPinKey = octetString.getOctets();

                        if ( secret == null || secret.length == 0 || pinKey == null ) {
                                valid = false;
                                break;
                        }

                        // valid ends true only when both the secret hash and the derived key
                        // match.
                        if ( Arrays.equals( pinKey, encodedPinKey ))
                        {
                            valid = true;
                        }
                        else
                        {
                            valid= false;
                        }
                        break;
                    }
                }while(true);
            }
            catch(Exception e)
            {
                valid = false;
            }
        }

        return checker.recordResult(valid);
    }

}
