/*
 * Holds a device's token credentials in SharedPreferences and turns them into one-time passwords,
 * transaction signatures, activation results and parsed server instructions. On Android M and
 * later every stored value passes through encryptStoredValue and decryptStoredValue with an
 * Android Keystore AES key whose alias is kept under "_aks_key"; on older releases the same keys
 * hold plain text. Server instructions arrive as JSON with "m", "o" and "c" parts, are rebuilt
 * into a canonical string by buildJsonMessage, checked by an RSA signature or a stored MAC key,
 * and buildInstruction then stores the keys, serials and pending "_transaction" they carry.
 * Activation writes a salted, PIN-wrapped key, a sequence counter and an attempt count under a
 * partition prefix, which generatePinCode, authenticateWithData, verifyPin and changePin later
 * read back. One static instance is shared and is rebuilt whenever the preferences or
 * configuration object passed in differs.
 */
package app.crypto2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.crypto.JsonContainerFactory;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Base64;
import org.json.simple.parser.JSONParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Preference keys are a partition string followed by a fixed suffix, or the bare suffix for values
 * shared by all partitions; a partition "p1" keeps its salt under "p1_salt" while the serial
 * number, transport key and "_transaction" usually live under the bare suffix.
 */
public class SecureKeyStore {

    /**
     * Turns PIN characters into UTF-8 bytes before hashTruncated derives a wrapping key; every
     * call site states a ClearPolicy, and only signWithRemoteKey passes DO, on its final use of
     * the PIN.
     */
    private static final CharBufferEncoder utf8Encoder = new CharBufferEncoder(Charset.forName("UTF-8"));
    /**
     * The one shared instance; getOrCreate and loadFromExternalConfig replace it without any
     * locking, so the most recent caller's preferences and configuration take effect for every
     * later caller.
     */
    private static SecureKeyStore instance;

    /**
     * Source of PIN length and allowed characters, attempt limit, PPV, code lengths, issuer,
     * clock, random source and the fallback public keys.
     */
    private final CertificateConfig settings;
    /**
     * Used only in the identity comparisons of getOrCreate and loadFromExternalConfig; the
     * constructor sets cachedPreferences to the same object, and that field serves every read and
     * write.
     */
    private final SharedPreferences preferences;
    private final SharedPreferences cachedPreferences;
    /**
     * The five named public-key holders (HARD, SOFT, SERVER_SIG, SERVER_ENC, POSITRONIC_ENC) built
     * in the constructor and searched by getKeyHolder.
     */
    private final PrefsKeyStore[] keyHolders;
    /**
     * Built on first use by getCryptoProviders; null until then.
     */
    private CryptoProvider[] cryptoProviders;
    /**
     * Alias of the Keystore AES key that wraps stored values; below M it stays null and
     * encryptStoredValue and decryptStoredValue pass values through, so the alias is never
     * consulted.
     */
    private String keystoreKeyAlias = null;
    /**
     * Maps each of thirteen identity field names to the set of status strings allowed for it: the
     * ten text and document fields share the same five statuses, PHOTOIDFACE has eight including
     * biometric and liveness results, and MOBILENUMBER and EMAILADDRESS have four including
     * POSSESSION_VERIFIED.
     */
    private Map identityFieldRules = new HashMap() {
        {
            put("IDTYPE", new HashSet(Arrays.asList(new String[]{"SELF_ASSERTED_IDENTITY", "READ_VIA_OCR", "MODIFIED_OCR_VALUE_BY_USER", "VALIDATED_WITH_GOVERNMENT_RECORDS", "FAILED_TO_VALIDATE_WITH_GOVERNMENT_RECORDS"})));

            put("FIRSTNAME", new HashSet(Arrays.asList(new String[]{"SELF_ASSERTED_IDENTITY", "READ_VIA_OCR", "MODIFIED_OCR_VALUE_BY_USER", "VALIDATED_WITH_GOVERNMENT_RECORDS", "FAILED_TO_VALIDATE_WITH_GOVERNMENT_RECORDS"})));

            put("FULLNAME", new HashSet(Arrays.asList(new String[]{"SELF_ASSERTED_IDENTITY", "READ_VIA_OCR", "MODIFIED_OCR_VALUE_BY_USER", "VALIDATED_WITH_GOVERNMENT_RECORDS", "FAILED_TO_VALIDATE_WITH_GOVERNMENT_RECORDS"})));

            put("MIDDLENAME", new HashSet(Arrays.asList(new String[]{"SELF_ASSERTED_IDENTITY", "READ_VIA_OCR", "MODIFIED_OCR_VALUE_BY_USER", "VALIDATED_WITH_GOVERNMENT_RECORDS", "FAILED_TO_VALIDATE_WITH_GOVERNMENT_RECORDS"})));

            put("LASTNAME", new HashSet(Arrays.asList(new String[]{"SELF_ASSERTED_IDENTITY", "READ_VIA_OCR", "MODIFIED_OCR_VALUE_BY_USER", "VALIDATED_WITH_GOVERNMENT_RECORDS", "FAILED_TO_VALIDATE_WITH_GOVERNMENT_RECORDS"})));

            put("OTHERNAMES", new HashSet(Arrays.asList(new String[]{"SELF_ASSERTED_IDENTITY", "READ_VIA_OCR", "MODIFIED_OCR_VALUE_BY_USER", "VALIDATED_WITH_GOVERNMENT_RECORDS", "FAILED_TO_VALIDATE_WITH_GOVERNMENT_RECORDS"})));

            put("DATEOFBIRTH", new HashSet(Arrays.asList(new String[]{"SELF_ASSERTED_IDENTITY", "READ_VIA_OCR", "MODIFIED_OCR_VALUE_BY_USER", "VALIDATED_WITH_GOVERNMENT_RECORDS", "FAILED_TO_VALIDATE_WITH_GOVERNMENT_RECORDS"})));

            put("DOCUMENTEXPIRYDATE", new HashSet(Arrays.asList(new String[]{"SELF_ASSERTED_IDENTITY", "READ_VIA_OCR", "MODIFIED_OCR_VALUE_BY_USER", "VALIDATED_WITH_GOVERNMENT_RECORDS", "FAILED_TO_VALIDATE_WITH_GOVERNMENT_RECORDS"})));

            put("DOCUMENTNUMBER", new HashSet(Arrays.asList(new String[]{"SELF_ASSERTED_IDENTITY", "READ_VIA_OCR", "MODIFIED_OCR_VALUE_BY_USER", "VALIDATED_WITH_GOVERNMENT_RECORDS", "FAILED_TO_VALIDATE_WITH_GOVERNMENT_RECORDS"})));

            put("ADDRESS", new HashSet(Arrays.asList(new String[]{"SELF_ASSERTED_IDENTITY", "READ_VIA_OCR", "MODIFIED_OCR_VALUE_BY_USER", "VALIDATED_WITH_GOVERNMENT_RECORDS", "FAILED_TO_VALIDATE_WITH_GOVERNMENT_RECORDS"})));

            put("PHOTOIDFACE", new HashSet(Arrays.asList(new String[]{"SELF_ASSERTED_IDENTITY", "READ_FROM_DOCUMENT", "MACHINE_VERIFIED_BIOMETRIC_MATCH", "MACHINE_VERIFICATION_BIOMETRIC_MATCH_FAILED", "MACHINE_VERIFIED_LIVENESS_CHECK", "MACHINE_VERIFICATION_LIVENESS_CHECK_FAILED", "VALIDATED_WITH_GOVERNMENT_RECORDS", "FAILED_TO_VALIDATE_WITH_GOVERNMENT_RECORDS"})));

            put("MOBILENUMBER", new HashSet(Arrays.asList(new String[]{"SELF_ASSERTED_IDENTITY", "POSSESSION_VERIFIED", "VALIDATED_WITH_GOVERNMENT_RECORDS", "FAILED_TO_VALIDATE_WITH_GOVERNMENT_RECORDS"})));

            put("EMAILADDRESS", new HashSet(Arrays.asList(new String[]{"SELF_ASSERTED_IDENTITY", "POSSESSION_VERIFIED", "VALIDATED_WITH_GOVERNMENT_RECORDS", "FAILED_TO_VALIDATE_WITH_GOVERNMENT_RECORDS"})));

        }
    };

    /**
     * Six-character PIN that activation type 93 requires as the chosen PIN and that
     * signWithRemoteKey requires when a plain PIN is passed.
     */
    public static final char[] DEFAULT_PIN = {'1', '2', '1', '2', '1', '2'};

    /**
     * Reverses encryptStoredValue: on M and later a non-empty value is decrypted by
     * KeystoreAesCipher under the given alias, while null and empty strings come back as they are;
     * below M the value is returned untouched because nothing was encrypted when it was written.
     */
    private static String decryptStoredValue(final String keystoreKeyAlias, final String encData) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (encData != null && encData.length() > 0) {
                return KeystoreAesCipher.getInstance().decrypt(keystoreKeyAlias, encData);
            } else {
                return encData;
            }
        } else {
            return encData;
        }
    }

    /**
     * Both preference fields receive the same storage object. On M and later, a missing "_aks_key"
     * means no Keystore key exists yet, so one is created and every plain value already in storage
     * is rewritten encrypted; an alias already on file is reused and nothing is migrated. The key
     * holders are built last on every release.
     */
    private SecureKeyStore(SharedPreferences storage, CertificateConfig config) {
        preferences = storage;
        cachedPreferences = storage;
        settings = config;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A stored alias means migration already ran on an earlier construction, so needNewKey
            // stays false and no values are touched.
            keystoreKeyAlias = cachedPreferences.getString("_aks_key", null);
            Boolean needNewKey = false;
            if (keystoreKeyAlias == null) {
                needNewKey = true;
                // Draws random 20-character aliases until one has no Keystore entry, so a new key
                // never collides with an existing one.
                do {
                    keystoreKeyAlias = CodecUtils.randomAlphanumeric(20);
                } while (KeystoreAesCipher.getInstance().hasKey(keystoreKeyAlias));
            }
            if (needNewKey) {
                // The key must exist before any encryptStoredValue call, and the alias is
                // committed before migration so later instances find it under "_aks_key".
                KeystoreAesCipher.getInstance().createKey(keystoreKeyAlias);
                cachedPreferences.edit().putString("_aks_key", keystoreKeyAlias).commit();
                // getAll snapshots the entries before the loop starts rewriting them, so each
                // original plain value is read once and encrypted once.
                Map<String, ?> allPrefs = storage.getAll();
                // A key is migrated when it ends with one of these suffixes; the list is scanned
                // in order and the first matching suffix decides how the old value is read. Keys
                // matching none, such as "_sdk_version" or "_bvn_..." variants not listed, stay
                // plain.
                String[] encryptedSuffixes = {
                        "_user_signing_enforcement",
                        "_transaction",
                        "_encrypted_otk",
                        "_encrypted_okr",
                        "_message_integrity_key",
                        "_serial_number",
                        "_protected_key",
                        "_encrypted_private_key",
                        "_key_usage",
                        "_salt",
                        "_encrypted_key",
                        "_encrypted_transport_key",
                        "_sequence_number",
                        "_pin_attempts",
                        "_pin_validation_number",
                        "_figaro_content",
                        "_transport_key",
                        "_message_encryption_key",
                        "_uniqueDeviceIdentifier",
                        "_bvn",
                        "_server_time_difference"};
                // Existing plain values are stored again encrypted with the new keystore key
                for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
                    // Public keys stored by the key holders end in "_public_key" and are
                    // re-encrypted as strings before the suffix list is checked.
                    if (entry.getKey().endsWith("_public_key")) {
                        cachedPreferences.edit().putString(entry.getKey(), encryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(entry.getKey(), null))).commit();
                    } else {
                        int i = 0;
                        while (i < encryptedSuffixes.length) {
                            if (!entry.getKey().endsWith(encryptedSuffixes[i])) {
                                i++;
                            } else if (encryptedSuffixes[i].equals("_pin_attempts")) {
                                // Attempt counts were stored as ints, so the old value is read
                                // with getInt and written back as an encrypted decimal string; a
                                // stored 3 becomes the encryption of "3", which getPinAttempts
                                // later parses.
                                cachedPreferences.edit().putString(entry.getKey(), encryptStoredValue(keystoreKeyAlias, cachedPreferences.getInt(entry.getKey(), 0) + "")).commit();
                                break;
                            } else if (encryptedSuffixes[i].equals("_server_time_difference")) {
                                // The time difference was stored as a long; if getLong cannot read
                                // the entry as a long the exception is swallowed and the entry is
                                // left unchanged, while the loop still stops at this suffix.
                                try {
                                    cachedPreferences.edit().putString(entry.getKey(), encryptStoredValue(keystoreKeyAlias, cachedPreferences.getLong(entry.getKey(), 0) + "")).commit();
                                } catch (Exception e) {
                                }
                                break;
                            } else {
                                // Every other listed suffix held a string; encryptStoredValue
                                // returns null or empty values unchanged, so those are written
                                // back as they were.
                                cachedPreferences.edit().putString(entry.getKey(), encryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(entry.getKey(), null))).commit();
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Each holder answers getFallbackKey from the configuration of this instance, and its
        // overridable flag comes from the matching configuration switch, which importPublicKey
        // checks before replacing a key.
        keyHolders = new PrefsKeyStore[]{new PrefsKeyStore("HARD", null, settings.isHardPublicKeyOverridable()) {
            @Override
            public String getFallbackKey() {
                return settings.getHardPublicKey();
            }
        }, new PrefsKeyStore("SOFT", null, settings.isSoftPublicKeyOverridable()) {
            @Override
            public String getFallbackKey() {
                return settings.getSoftPublicKey();
            }
        }, new PrefsKeyStore("SERVER_SIG", null, settings.isServerPublicKeyOverridable()) {
            @Override
            public String getFallbackKey() {
                return settings.getServerPublicKey();
            }
        }, new PrefsKeyStore("SERVER_ENC", null, settings.isServerEncPublicKeyOverridable()) {
            @Override
            public String getFallbackKey() {
                return settings.getServerEncPublicKey();
            }
        }, new PrefsKeyStore("POSITRONIC_ENC", null, settings.isPositronicEncPublicKeyOverridable()) {
            @Override
            public String getFallbackKey() {
                return settings.getPositronicEncPublicKey();
            }
        }};
    }

    /**
     * Uses DefaultCertificateConfig.INSTANCE, so repeated calls with the same preferences object
     * reuse one instance.
     */
    public static SecureKeyStore getInstance(SharedPreferences storage) {
        return getOrCreate(storage, DefaultCertificateConfig.INSTANCE);
    }

    /**
     * The comparisons are by reference: a different SharedPreferences object or configuration
     * object, even one with equal content, builds a new instance and reruns the constructor's
     * Keystore checks.
     */
    protected static SecureKeyStore getOrCreate(SharedPreferences store, CertificateConfig config) {
        if (instance == null || instance.preferences != store || instance.settings != config) {
            instance = new SecureKeyStore(store, config);
        }
        return instance;
    }

    /**
     * Builds a configuration from signed JSON and installs it as the shared instance; any parse
     * error, wrong type, missing numeric field, unsupported format version or failed signature
     * check returns null and leaves the current instance in place. The JSON must hold a
     * SIGNED_DATA object and an EXTERNAL_CONFIG_SIGNATURE string; in format version 1 the four key
     * specs sit beside SIGNED_DATA, from version 2 inside it.
     */
    public static SecureKeyStore loadFromExternalConfig(SharedPreferences prefs, String configJson) {
        String externalConfigFormatVersionCaption = "EXTERNAL_CONFIG_FORMAT_VERSION";
        String externalConfigCaption = "SIGNED_DATA";
        String signatureCaption = "EXTERNAL_CONFIG_SIGNATURE";
        Map jsonContainer;
        Map dataMap;
        long externalConfigFormatVersion;
        String issuer;
        long ppv;
        long pinLength;
        long pinAttempts;
        String pinCharacters;
        Boolean serverPublicKeyOverridable;
        Boolean hardPublicKeyOverridable;
        Boolean softPublicKeyOverridable;
        Boolean serverEncPublicKeyOverridable;
        long otpLength;
        long signatureLength;
        long confCodeLength;
        long unlockCodeLength;
        Boolean transactionDataEncrypted;
        String serverPublicKey;
        String serverEncPublicKey;
        String hardPublicKey;
        String softPublicKey;
        Boolean positronicEncPublicKeyOverridable = null;
        String positronicEncPublicKey = null;
        String[] attributes = null;
        String signature;
        // Null, empty and whitespace-only input is rejected before any parsing.
        if (configJson == null || configJson.trim().length() <= 0) {
            return null;
        }
        // The org.json parse only rejects text whose first value is not an object, for example an
        // array, which makes the cast throw; its result is discarded.
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(configJson).nextValue();
        } catch (Exception e) {
            return null;
        }
        try {
            // json-simple yields integers as Long, so the numeric fields are cast to Long and
            // unboxed; a missing PPV, PIN_LENGTH or other numeric field unboxes null, throws, and
            // the method returns null. The Boolean fields stay nullable.
            jsonContainer = (Map) new JSONParser().parse(configJson, new JsonContainerFactory());
            dataMap = (Map) jsonContainer.get(externalConfigCaption);
            externalConfigFormatVersion = (Long) dataMap.get(externalConfigFormatVersionCaption);
            issuer = (String) dataMap.get("ISSUER");
            ppv = (Long) dataMap.get("PPV");
            pinLength = (Long) dataMap.get("PIN_LENGTH");
            pinAttempts = (Long) dataMap.get("PIN_ATTEMPTS");
            pinCharacters = (String) dataMap.get("PIN_CHARACTERS");
            serverPublicKeyOverridable = (Boolean) dataMap.get("SERVER_PUBLIC_KEY_OVERRIDABLE");
            hardPublicKeyOverridable = (Boolean) dataMap.get("HARD_PUBLIC_KEY_OVERRIDABLE");
            softPublicKeyOverridable = (Boolean) dataMap.get("SOFT_PUBLIC_KEY_OVERRIDABLE");
            serverEncPublicKeyOverridable = (Boolean) dataMap.get("SERVER_ENC_PUBLIC_KEY_OVERRIDABLE");
            otpLength = (Long) dataMap.get("OTP_LENGTH");
            signatureLength = (Long) dataMap.get("SIG_LENGTH");
            confCodeLength = (Long) dataMap.get("CONF_CODE_LENGTH");
            unlockCodeLength = (Long) dataMap.get("UNLOCK_CODE_LENGTH");
            transactionDataEncrypted = (Boolean) dataMap.get("TRANSACTION_DATA_ENCRYPTED");
            // Format version below 2 reads the public key specs from the top level of the
            // document; later versions read them from SIGNED_DATA.
            if (externalConfigFormatVersion < 2) {
                serverPublicKey = (String) jsonContainer.get("SERVER_PUBLIC_KEY");
                hardPublicKey = (String) jsonContainer.get("HARD_PUBLIC_KEY_SPEC");
                softPublicKey = (String) jsonContainer.get("SOFT_PUBLIC_KEY_SPEC");
                serverEncPublicKey = (String) jsonContainer.get("SERVER_ENC_PUBLIC_KEY_SPEC");
            } else {
                serverPublicKey = (String) dataMap.get("SERVER_PUBLIC_KEY");
                hardPublicKey = (String) dataMap.get("HARD_PUBLIC_KEY_SPEC");
                softPublicKey = (String) dataMap.get("SOFT_PUBLIC_KEY_SPEC");
                serverEncPublicKey = (String) dataMap.get("SERVER_ENC_PUBLIC_KEY_SPEC");
                // Version 3 adds the POSITRONIC_ENC key, its overridable flag and an ATTRIBUTES
                // list; a missing ATTRIBUTES list makes size() throw, so a version 3 document
                // without it is rejected.
                if (externalConfigFormatVersion >= 3) {
                    positronicEncPublicKeyOverridable = (Boolean) dataMap.get("POSITRONIC_ENC_PUBLIC_KEY_OVERRIDABLE");
                    positronicEncPublicKey = (String) dataMap.get("POSITRONIC_ENC_PUBLIC_KEY_SPEC");
                    ArrayList attributeList = (org.json.simple.JSONArray) dataMap.get("ATTRIBUTES");
                    attributes = new String[attributeList.size()];
                    for (int i = 0; i < attributeList.size(); i++) {
                        attributes[i] = (String) attributeList.get(i);
                    }
                }
            }
            // A missing signature leaves null here, which is then handed to verifySignature.
            signature = (String) jsonContainer.get(signatureCaption);
        } catch (Exception e) {
            return null;
        }
        // The range check runs after all fields are read, so a version 0 or 4 document that parsed
        // cleanly is still rejected here.
        if (externalConfigFormatVersion < 1 || externalConfigFormatVersion > 3) {
            return null;
        }
        // The signature is checked over json-simple's re-serialisation of the SIGNED_DATA map
        // against the embedded certificate, so the verified text depends on how that serialisation
        // orders and escapes the map's entries rather than on the raw input.
        if (!CryptoUtils.verifySignature("MIIDFjCCAf6gAwIBAgIIdxE/Gn5CKlowDQYJKoZIhvcNAQEFBQAwKTEnMCUGA1UEAwwec2FsdG1vYmlsZV9zZGtfZXh0ZXJuYWxfY29uZmlnMB4XDTE4MTEwNTAzNDM1NFoXDTQzMTEyOTAzNDM1NFowKTEnMCUGA1UEAwwec2FsdG1vYmlsZV9zZGtfZXh0ZXJuYWxfY29uZmlnMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjBx85mjcXZ6RCkwbXPytfQPwyODiPzwbf2quIWbr73fhooPjUjMgPNII/ZD6Umry6+on/iz7fggBrOP5S7m/7XAsn6yIsk+ytgJ6t7jlDAaXu+PsvWHdzQ37HIoNt/OUOSYIwS5kjnYO90L2vRbz6YVYoLk6VpMG9+VkGrC8jBqXfq28z36zKhV655ValXPnvCy2BGSZvNe5u9lsmnbI1qDqmgOUfnzB04gh/aLm2TsCvbThfHwJvtKCjqhRPIFqSNj8lDXvNHdWLiLZWNcFyE8y0yVSNHz0nGgkTeGAMXZQBEOzDGRpngJeDUo8pJWHQv72aLN6PmxZykcXSM7I2QIDAQABo0IwQDAfBgNVHSMEGDAWgBQDc9XhwEeDgu4Qa6n5lQteQSjryzAdBgNVHQ4EFgQUA3PV4cBHg4LuEGup+ZULXkEo68swDQYJKoZIhvcNAQEFBQADggEBAG6r8yHIoLyKWfJrsbC1YJjcn8Kwt3dsDszNhqiLrBX/o1Vy4vX9s8xHEyvRXz+Qn/waUtfWsAg3+yZPGaPHJfEHWLprKXa0BXZw/bRQdBDckpK2Q0cDUOy+jr3zcwhQs7b75URanyZLIlQaZndc/AL+fjY6lrbvAzHBn1I5h2i+yvuUrCBDVWkSrOAFhmq+EFxeG7ISvi26S4FUKQpafWXsgTHBsO4MEM+VrGR1anmybcFl3nirCVvaTJuXocFUCbxTYdFng9VpU4mzKEKaw0h4TFcjRB2fETRtL/AO6bh15W90dTEN6lR/LaoDGOnzU6+1z9AzFAy+fpc1jULNK8I=", org.json.simple.JSONObject.toJSONString(dataMap), signature)) {
            return null;
        }
        // Numeric values are cast from long to int, so a value beyond int range wraps silently.
        DefaultClientConfig newConfig = new DefaultClientConfig();
        newConfig.setIssuer(issuer);
        newConfig.setPpv((int) ppv);
        newConfig.setPinLength((int) pinLength);
        newConfig.setMaxAttempts((int) pinAttempts);
        newConfig.setPinCharacters(pinCharacters);
        // Flags absent from the document leave DefaultClientConfig's own defaults in place;
        // numeric and key fields are always set, with null for missing keys.
        if (serverPublicKeyOverridable != null) newConfig.setServerPublicKeyOverridable(serverPublicKeyOverridable);
        if (hardPublicKeyOverridable != null) newConfig.setHardPublicKeyOverridable(hardPublicKeyOverridable);
        if (softPublicKeyOverridable != null) newConfig.setSoftPublicKeyOverridable(softPublicKeyOverridable);
        if (serverEncPublicKeyOverridable != null) newConfig.setServerEncPublicKeyOverridable(serverEncPublicKeyOverridable);
        newConfig.setOtpLength((int) otpLength);
        newConfig.setSignatureLength((int) signatureLength);
        newConfig.setConfCodeLength((int) confCodeLength);
        newConfig.setUnlockCodeLength((int) unlockCodeLength);
        if (transactionDataEncrypted != null) newConfig.setTransactionDataEncrypted(transactionDataEncrypted);
        newConfig.setSoftPublicKey(softPublicKey);
        newConfig.setHardPublicKey(hardPublicKey);
        newConfig.setServerPublicKey(serverPublicKey);
        newConfig.setServerEncPublicKey(serverEncPublicKey);
        // The positronic key and attributes are set only for version 3, so an older document keeps
        // whatever DefaultClientConfig starts with.
        if (externalConfigFormatVersion >= 3) {
            if (positronicEncPublicKeyOverridable != null) newConfig.setPositronicEncPublicKeyOverridable(positronicEncPublicKeyOverridable);
            newConfig.setPositronicEncPublicKey(positronicEncPublicKey);
            newConfig.setAttributes(attributes);
        }
        // newConfig is always a fresh object, so the settings comparison always differs and every
        // successful call builds and installs a new instance.
        if (instance == null || instance.preferences != prefs || instance.settings != newConfig) {
            instance = new SecureKeyStore(prefs, newConfig);
        }
        return instance;
    }

    /**
     * Wraps an error code in a ProcResult for the instruction parsers.
     */
    private static ProcResult errorInstruction(int code) {
        return new ProcResult(code);
    }

    private static ProcResult generalError(int code) {
        return new ProcResult(-1007);
    }

    /**
     * Produces the canonical text that signatures and MACs cover: {"i":level,"d":"params"} with
     * params JSON-quoted and any \/ escape produced by quote turned back into a plain slash. Level
     * 590 with params "a/b" gives {"i":590,"d":"a/b"}.
     */
    private static String buildJsonMessage(int spiLevel, String params) {
        return "{\"i\":" + spiLevel + ",\"d\":" + JSONObject.quote(params).replaceAll("(?<=[^\\\\])\\\\/", "/") + "}";
    }

    /**
     * Canonical form for levels 982, 986 and 999: the quoted params, then the attribute list
     * printed as a json-simple array, then the responses as an object whose values are all forced
     * to strings by optString. Each string gets the same \/ to / rewrite as buildJsonMessage.
     */
    private static String buildJsonWithAttributes(int spiLevel, String params, ArrayList list, JSONObject responses) {
        ArrayList sanitized = new org.json.simple.JSONArray();
        Iterator items = list.iterator();
        while (items.hasNext()) {
            sanitized.add(((String) items.next()).replaceAll("(?<=[^\\\\])\\\\/", "/"));
        }

        JSONObject sanitizedResponses = new JSONObject();
        // A null responses object yields "r":{}; a JSONException stops copying at that key and
        // keeps the entries copied so far.
        if (responses != null) {
            try {
                Iterator<String> keys = responses.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    sanitizedResponses.put(key, responses.optString(key, "").replaceAll("(?<=[^\\\\])\\\\/", "/"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "{\"i\":" + spiLevel + ",\"d\":" + JSONObject.quote(params).replaceAll("(?<=[^\\\\])\\\\/", "/") + ",\"a\":" + sanitized + ",\"r\":" + sanitizedResponses.toString() + "}";
    }

    /**
     * Decodes Base64 text into an ASN.1 SEQUENCE; null, empty, undecodable or non-sequence input
     * all return null, and callers use a null result to mean the input was a plain PIN or
     * malformed data.
     */
    private static ASN1Sequence parseAsn1(String encodedString) {
        if (encodedString == null || encodedString.length() <= 0) {
            return null;
        }
        try {
            byte[] data = Base64.decode(encodedString);
            // A leading 0x10 is the SEQUENCE tag number without the constructed bit; rewriting it
            // to 0x30 lets input encoded that way parse as a sequence. An empty decoding throws on
            // data[0] and returns null.
            if (data[0] == 16) {
                data[0] = 48;
            }
            ASN1InputStream input = new ASN1InputStream(data);
            ASN1Primitive object = input.readObject();
            input.close();
            return (ASN1Sequence) object;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks a MAC against the global "_message_integrity_key"; a missing key, undecodable hex or
     * any exception yields false.
     */
    private boolean verifyIntegrity(String signedText, String mac) {
        String value = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_message_integrity_key", null));
        if (value != null) {
            try {
                return verifyDigest(signedText, mac, CodecUtils.fromHex(value));
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Same check as verifyIntegrity but with the key stored under the partition prefix, as level
     * 93 stores it.
     */
    private boolean verifyPartitionIntegrity(String partition, String signedText, String mac) {
        String value = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_message_integrity_key", null));
        if (value != null) {
            try {
                return verifyDigest(signedText, mac, CodecUtils.fromHex(value));
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Recomputes the MAC with computeMac over the signed text, hex-encodes it and compares
     * case-insensitively, so "ABCD" and "abcd" match; a null key or any exception gives false.
     */
    private static boolean verifyDigest(String signedText, String mac, byte[] key) {
        if (key == null) {
            return false;
        }
        try {
            String result = CodecUtils.toHex(CryptoUtils.computeMac(key, signedText, 4));
            return result.equalsIgnoreCase(mac);
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Records the outcome of a PIN check and returns the same boolean it was given, so callers
     * write updatePinAttempts(p, checkPin(p, pin)) to check and count in one step. Success resets
     * the count to the configured maximum; failure decrements it, stored as an encrypted string on
     * M and later and as an int before.
     */
    private boolean updatePinAttempts(String partition, boolean success) {
        if (success) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                cachedPreferences.edit().putInt(partition + "_pin_attempts", settings.getMaxAttempts()).commit();
            } else {
                cachedPreferences.edit().putString(partition + "_pin_attempts", encryptStoredValue(keystoreKeyAlias, settings.getMaxAttempts() + "")).commit();
            }
            return success;
        }

        int pinAttempts = getPinAttempts(partition);
        // With one attempt left, or none stored (getPinAttempts returns 0), a failure wipes the
        // partition's key material instead of decrementing; with a maximum of 5 and 3 stored, a
        // failure stores 2, and with 1 stored it clears everything.
        if (pinAttempts <= 1) {
            clearKeyMaterial(partition);
            return success;
        }
        // A stored count above the current maximum, left from a configuration with a higher limit,
        // is cut to the maximum before decrementing.
        if (pinAttempts > settings.getMaxAttempts()) {
            pinAttempts = settings.getMaxAttempts();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            cachedPreferences.edit().putInt(partition + "_pin_attempts", pinAttempts - 1).commit();
        } else {
            cachedPreferences.edit().putString(partition + "_pin_attempts", encryptStoredValue(keystoreKeyAlias, (pinAttempts - 1) + "")).commit();
        }
        return success;
    }

    /**
     * Validates a PIN against the stored PIN validation number without unwrapping any key. A PPV
     * of zero disables the check and accepts any PIN; a missing salt or validation number, or one
     * that is not 3 bytes, rejects it.
     */
    private boolean checkPin(String partition, char[] pinCode) {
        if (settings.getPpv() == 0) {
            return true;
        }

        String encodedSalt = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_salt", null));
        if (encodedSalt == null) {
            return false;
        }
        String pvnHex = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_pin_validation_number", null));
        if (pvnHex == null) {
            return false;
        }
        byte[] pvnBytes = CodecUtils.fromHex(pvnHex);
        if (pvnBytes.length != 3) {
            return false;
        }
        // dynamicTruncate reduces the stored 3-byte number with the PPV so it can be compared with
        // the value computed from the candidate PIN and salt.
        int storedPvn = CryptoUtils.dynamicTruncate(pvnBytes, settings.getPpv());
        // The stored "_sdk_version" picks the hash: activation, changePin and signWithRemoteKey
        // write "23.2", which selects sha512Otp; a missing or unparsable version, or one below
        // 19.1, falls back to sha1Otp.
        String sdkVersion = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_sdk_version", null));
        if (sdkVersion != null) {
            try {
                if (Double.parseDouble(sdkVersion) >= 19.1) {
                    return (storedPvn == CryptoUtils.sha512Otp(pinCode, CodecUtils.fromHex(encodedSalt), settings.getPpv()));
                }
            } catch (Exception e) {
            }
        }
        return (storedPvn == CryptoUtils.sha1Otp(pinCode, CodecUtils.fromHex(encodedSalt), settings.getPpv()));
    }

    /**
     * Rejects null and empty PINs, PINs whose characters all equal the first one when their count
     * matches the configured PIN length, and the ascending sequences from "1234" to "123456789".
     */
    private boolean isWeakPin(char[] pinCode) {
        if (pinCode == null) {
            return true;
        }
        if (pinCode.length == 0) {
            return true;
        }
        // With a configured length of 6, "777777" counts 6 matches and is weak, while "777778"
        // counts 5 and passes this test.
        int sameAsFirst = 0;
        for (int i = 0; i < pinCode.length; i++) {
            if (pinCode[0] == pinCode[i]) {
                sameAsFirst++;
            }
        }
        if (sameAsFirst == settings.getPinLength()) {
            return true;
        }
        if (Arrays.equals(pinCode, "1234".toCharArray())) {
            return true;
        }
        if (Arrays.equals(pinCode, "12345".toCharArray())) {
            return true;
        }
        if (Arrays.equals(pinCode, "123456".toCharArray())) {
            return true;
        }
        if (Arrays.equals(pinCode, "1234567".toCharArray())) {
            return true;
        }
        if (Arrays.equals(pinCode, "12345678".toCharArray())) {
            return true;
        }
        if (Arrays.equals(pinCode, "123456789".toCharArray())) {
            return true;
        }
        return false;
    }

    /**
     * Creates the provider list on first use; the method is synchronized so two threads cannot
     * each build one. Only an RSA provider using the configured random source is included.
     */
    private synchronized CryptoProvider[] getCryptoProviders() {
        if (cryptoProviders == null) {
            cryptoProviders = new CryptoProvider[]{
                new RsaCryptoProvider(settings.getRandomSource())
            };
        }
        return cryptoProviders;
    }

    /**
     * Finds a holder by case-insensitive name, so "server_sig" matches SERVER_SIG. An unknown name
     * yields a fresh overridable holder with an empty fallback, built anew on each call and not
     * kept in keyHolders.
     */
    private PrefsKeyStore getKeyHolder(String key) {
        for (PrefsKeyStore holder : keyHolders) {
            if (holder.getKeyName().equalsIgnoreCase(key)) {
                return holder;
            }
        }
        return new PrefsKeyStore(key, "", true);
    }

    /**
     * Recovers a hex activation key from stored "figaro" content using an unlock code as the
     * secret. The content is JSON with "m" and a "c" object whose "d" is a Base64 ASN.1 sequence;
     * any missing field or parse failure returns null.
     */
    private String decryptSignedPayload(String data, String pin) {
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
            String signature = jsonObject.getString("m");
            String payload = jsonObject.getString("c");
            if (signature == null || payload == null) {
                return null;
            }
            jsonObject = jsonObject.getJSONObject("c");
            if (jsonObject == null) return null;
            String instruction = jsonObject.getString("i");
            data = jsonObject.getString("d");
            if (instruction == null || data == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        ASN1Sequence sequence = parseAsn1(data);
        // Elements 0, 2 and 3 of the sequence are read: the IV, the encrypted activation key and
        // an encrypted key whose length only decides the key size below.
        if (sequence == null || sequence.size() < 2) return null;
        byte[] iv;
        byte[] activationKey;
        byte[] encryptedKey;
        byte[] decryptionKey;
        try {
            iv = ((DEROctetString) sequence.getObjectAt(0)).getOctets();
            activationKey = ((DEROctetString) sequence.getObjectAt(2)).getOctets();
            encryptedKey = ((DEROctetString) sequence.getObjectAt(3)).getOctets();
        } catch (Exception e) {
            return null;
        }
        // The decryption key is SHA-256 over the IV and the UTF-8 code: all 32 bytes when the
        // encrypted key is 32 bytes long, otherwise only its first 24 bytes.
        byte[] pinHash = CryptoUtils.sha256(iv, CryptoUtils.toUtf8Bytes(pin));
        if (encryptedKey.length != 32) {
            decryptionKey = new byte[24];
            System.arraycopy(pinHash, 0, decryptionKey, 0, 24);
        } else {
            decryptionKey = pinHash;
        }
        try {
            activationKey = CryptoUtils.decryptCbcBlocks(activationKey, decryptionKey, iv);
        } catch (Exception e) {
            return null;
        }
        // The decrypted activation key is returned as hex, which activateWithType then decodes
        // with fromHex.
        data = CodecUtils.toHex(activationKey);
        return data;
    }

    /**
     * True only for a non-null PIN of exactly the configured length whose every character appears
     * in the configured PIN characters string.
     */
    private boolean isValidPinChars(char[] pinCode) {
        if (pinCode == null) {
            return false;
        }
        if (! (pinCode.length == settings.getPinLength())) {
            return false;
        }
        for (int i = 0; i < pinCode.length; i++) {
            if (settings.getPinCharacters().indexOf(pinCode[i]) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * On M and later a non-empty value is encrypted with KeystoreAesCipher under the given alias;
     * null and empty values are returned unchanged so they stay distinguishable, and below M
     * values are stored plain.
     */
    private static String encryptStoredValue(final String keystoreKeyAlias, final String encData) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (encData != null && encData.length() > 0) {
                return KeystoreAesCipher.getInstance().encrypt(keystoreKeyAlias, encData);
            } else {
                return encData;
            }
        } else {
            return encData;
        }
    }

    /**
     * Clears only the global pending transaction and signing rules; the partition-prefixed
     * transaction written for remote-key levels is left alone.
     */
    public void clearTransaction() {
        cachedPreferences.edit().remove("_transaction").remove("_user_signing_enforcement").commit();
    }

    /**
     * Removes a partition's PIN-wrapped key, salt, counter, attempts and validation data, together
     * with the global "figaro" content and identity values, in one commit. Because "_pin_attempts"
     * is removed, getPinAttempts reports 0 afterwards.
     */
    public void clearKeyMaterial(String partition) {
        SharedPreferences.Editor editor = cachedPreferences.edit();
        editor.remove(partition + "_encrypted_key");
        editor.remove(partition + "_pin_attempts");
        editor.remove(partition + "_protected_key");
        editor.remove(partition + "_salt");
        editor.remove(partition + "_encrypted_private_key");
        editor.remove(partition + "_key_usage");
        editor.remove(partition + "_sequence_number");
        editor.remove(partition + "_pin_validation_number");
        editor.remove(partition + "_sdk_version");
        editor.remove("_figaro_content");
        // Passing "_message_integrity_key" or "_transport_key" as the partition also removes that
        // global key; the serial number goes with the integrity key.
        if (partition.equalsIgnoreCase("_message_integrity_key")) {
            editor.remove("_message_integrity_key");
            editor.remove("_serial_number");
        }
        if (partition.equalsIgnoreCase("_transport_key")) {
            editor.remove("_transport_key");
        }
        // These identity values are removed for every partition, while the bvn value removed here
        // is the one prefixed with the partition.
        editor.remove("_dtk");
        editor.remove("_irsk_seed");
        editor.remove("_idpk_salt");
        editor.remove("_protected_irsk");
        editor.remove("_protected_idpk");
        editor.remove(partition + "_idpk_bvn");
        editor.remove("_protected_identity_attributes");
        editor.commit();
    }

    /**
     * An empty name gives -1002; otherwise code 0 is returned with whatever popPublicKey yields
     * for the named holder, which may be null.
     */
    public SdkResult getKeyValue(String keyName) {
        if (keyName == null || keyName.length() == 0) {
            return new SdkResult(-1002, null);
        } else {
            String value = getKeyHolder(keyName).popPublicKey(cachedPreferences, keystoreKeyAlias);
            return new SdkResult(0, value);
        }
    }

    /**
     * Encrypts data with a stored public key. Checks run in order: empty input -1007, null padding
     * -1005, empty key name -1002, no key -1003; then the data is decoded and the first provider
     * that offers a cipher for the key and padding encrypts it to Base64.
     */
    public SdkResult encryptWithKey(String input, PaddingMode paddingType, String keyName) {
        if (input == null || input.length() == 0) {
            return new SdkResult(-1007, null);
        } else if (paddingType == null) {
            return new SdkResult(-1005, null);
        } else if (keyName == null || keyName.length() == 0) {
            return new SdkResult(-1002, null);
        } else {
            PrefsKeyStore keyHolder = getKeyHolder(keyName);
            byte[] key = keyHolder.readPublicKey(cachedPreferences, keystoreKeyAlias);
            if (key == null) {
                return new SdkResult(-1003, "key not found");
            } else {
                byte[] data;
                // Hex input is decoded to bytes first, so "1234" encrypts the two bytes 0x12 0x34;
                // only non-hex text that is a JSON object is encrypted as its UTF-8 bytes, and
                // anything else gives -1007.
                if (CodecUtils.isHex(input)) {
                    data = CodecUtils.fromHex(input);
                } else {
                    if (CodecUtils.isJsonObject(input)) {
                        data = CryptoUtils.toUtf8Bytes(input);
                    } else {
                        return new SdkResult(-1007, null);
                    }
                }
                try {
                    CryptoProvider[] providers = getCryptoProviders();
                    // A provider returning no cipher, or a cipher without the requested padding,
                    // is skipped; if none fits the result is -1005.
                    for (CryptoProvider provider : providers) {
                        CryptoProvider.PaddedCipher cipher = provider.newCipher(keyHolder.getKeyName(), key);
                        CryptoProvider.CipherOperation operation;
                        if (cipher != null && ((operation = cipher.withPadding(paddingType)) != null)) {
                            String encrypted = CodecUtils.toBase64(operation.process(data));
                            return new SdkResult(0, encrypted);
                        }
                    }
                    return new SdkResult(-1005, null);
                } catch (GeneralSecurityException e) {
                    // Any exception from encryption gives -1001 with the exception's simple class
                    // name and message as the value.
                    return new SdkResult(-1001, e.getClass().getSimpleName() + ": " + e.getMessage());
                } catch (Exception e) {
                    return new SdkResult(-1001, e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Produces a one-time password from the partition's PIN-wrapped key. The pin is either a plain
     * PIN or Base64 ASN.1 holding a derived key or an identity key pair; the stored key usage then
     * chooses counter, time or combined mode, and counter modes persist the advanced sequence
     * number.
     */
    public SdkResult generatePinCode(String partition, char[] pin) {
        if (partition == null || partition.length() == 0) {
            return new SdkResult(-1001, null);
        }

        if (pin == null || pin.length == 0) {
            return new SdkResult(-1001, null);
        }

        // Only a plain PIN goes through checkPin and updatePinAttempts; input that parses as an
        // ASN.1 sequence skips attempt counting and is checked later through its structure.
        ASN1Sequence pinSequence = parseAsn1(new String(pin));
        if (pinSequence == null) {
            // A plain PIN of the wrong length fails without touching the attempt count; a correct
            // length is checked and counted.
            if (pin.length != settings.getPinLength() || !updatePinAttempts(partition, checkPin(partition, pin))) {
                return new SdkResult(-1001, null);
            }
        }

        String encryptedKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_encrypted_key", null));
        String encodedSalt = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_salt", null));
        String encodedSequenceNumber = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_sequence_number", null));
        int keyUsage;
        try {
            // The key usage is stored as hex; a missing or unreadable value counts as 0, which
            // selects counter mode below.
            keyUsage = Integer.parseInt(decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_key_usage", "0")), 16);
        } catch (Exception e) {
            keyUsage = 0;
        }
        // All three values are written at activation, so a missing one means the partition was
        // never activated or was cleared.
        if (encryptedKey == null || encodedSalt == null || encodedSequenceNumber == null) {
            return new SdkResult(-1001, null);
        }
        try {
            byte[] sequenceNumber = CodecUtils.fromHex(encodedSequenceNumber);
            byte[] key = CodecUtils.fromHex(encryptedKey);
            byte[] pinKey;

            if (pinSequence == null) {
                // The wrapping key size follows the stored encrypted key: 32 bytes for a 32-byte
                // key, 24 otherwise.
                pinKey = CryptoUtils.hashTruncated(utf8Encoder.encodeChars(pin, CharBufferEncoder.ClearPolicy.DONT), CodecUtils.fromHex(encodedSalt), key.length == 32 ? 32 : 24);
            } else {
                if (pinSequence.size() != 2) {
                    return new SdkResult(-1001, null);
                }
                boolean derived;
                // A 2-element sequence whose first element is an INTEGER carries key bytes in its
                // second element, salted and hashed like a PIN; if that cast fails the sequence is
                // treated as an identity key pair instead.
                try {
                    ((ASN1Integer) pinSequence.getObjectAt(0)).getPositiveValue();
                    pinKey = CryptoUtils.hashTruncated(((DEROctetString) pinSequence.getObjectAt(1)).getOctets(), CodecUtils.fromHex(encodedSalt), key.length == 32 ? 32 : 24);
                    derived = true;
                } catch (Exception e) {
                    pinKey = null;
                    derived = false;
                }
                if (!derived) {
                    // Identity key pair: the public part must match the stored BVN digest
                    byte[] identityPublicKey = ((DEROctetString) pinSequence.getObjectAt(0)).getOctets();
                    byte[] identityPrivateKey = ((DEROctetString) pinSequence.getObjectAt(1)).getOctets();
                    if (identityPublicKey == null || identityPublicKey.length == 0 || identityPrivateKey == null) {
                        return new SdkResult(-1015, null);
                    }
                    // The identity public key is accepted only when the first 32 bytes of its
                    // SHA-512, as 64 hex characters, equal the stored partition "_bvn" value
                    // ignoring case; a mismatch gives -1015, and the private key bytes are then
                    // used directly as the wrapping key.
                    byte[] idpkHash = Arrays.copyOfRange(CryptoUtils.sha512(new byte[][]{identityPublicKey}), 0, 32);
                    String encodedStoredIdentityHash = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_bvn", ""));
                    String encodedBvn = CodecUtils.toHex(idpkHash);
                    if (!encodedStoredIdentityHash.toLowerCase().equals(encodedBvn.toLowerCase())) {
                        return new SdkResult(-1015, null);
                    }
                    pinKey = identityPrivateKey;
                }
            }
            // Unwraps the OTP key; a wrong PIN or key normally surfaces as an exception here and
            // is reported as -1001.
            byte[] otpKey = CryptoUtils.decryptBlocksDefault(key, pinKey);
            // Bit 0 of the key usage (value 1) selects time-based codes and needs a stored server
            // time difference, otherwise -1001.
            int timeBased = keyUsage & 1;
            int timeDigit;
            byte[] data;
            if (timeBased != 0) {
                SdkResult serverTimeDifference = getServerTimeDifference();
                if (serverTimeDifference.code == -1001) {
                    return new SdkResult(-1001, null);
                }
                long timeDifference = Long.parseLong(serverTimeDifference.value);
                // Time steps are 30 seconds of corrected time: a corrected time of
                // 1,700,000,000,000 ms gives step 56,666,666, an 8-byte big-endian counter, and
                // time digit 6.
                long timeStep = (settings.getClock().currentMillis() + timeDifference) / 30000L;
                timeDigit = (int) (timeStep % 10L);
                data = new byte[8];
                ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).putLong(timeStep);
            } else {
                data = null;
                timeDigit = 0;
            }
            String otp;
            // With both bit 0 and bit 1 set the code hashes the counter and the time step, SHA-256
            // for a 32-byte key and SHA-1 otherwise, its last digit is replaced by the time digit,
            // and the incremented counter is saved.
            if (timeBased != 0 && (keyUsage & 2) != 0) {
                otp = CryptoUtils.generateNumericCode(otpKey, otpKey.length == 32 ? CryptoUtils.sha256(sequenceNumber, data) : CryptoUtils.sha1(sequenceNumber, data), settings.getOtpLength());
                otp = otp.substring(0, otp.length() - 1) + Integer.toString(timeDigit);
                CryptoUtils.incrementCounter(sequenceNumber);
                cachedPreferences.edit().putString(partition + "_sequence_number", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(sequenceNumber))).commit();
            } else if (timeBased != 0) {
                otp = CryptoUtils.generateNumericCode(otpKey, otpKey.length == 32 ? CryptoUtils.sha256(new byte[][]{data}) : CryptoUtils.sha1(new byte[][]{data}), settings.getOtpLength());
            } else {
                // Counter mode feeds the stored sequence number directly to generateNumericCode
                // and saves the incremented value, so each successful call consumes one counter
                // value.
                otp = CryptoUtils.generateNumericCode(otpKey, sequenceNumber, settings.getOtpLength());
                CryptoUtils.incrementCounter(sequenceNumber);
                cachedPreferences.edit().putString(partition + "_sequence_number", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(sequenceNumber))).commit();
            }
            return new SdkResult(0, otp);
        } catch (Exception e) {
            return new SdkResult(-1001, null);
        }
    }

    /**
     * On M and later the count is read as an encrypted string and parsed; a missing value or any
     * read or parse failure falls back to getInt, which returns 0 when nothing is stored.
     */
    public int getPinAttempts(String partition) {
        int pinAttempts = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                String encryptedAttempts = cachedPreferences.getString(partition + "_pin_attempts", "");
                pinAttempts = Integer.parseInt(decryptStoredValue(keystoreKeyAlias, encryptedAttempts));
                return pinAttempts;
            } catch (Exception e) {

            }
        }
        return cachedPreferences.getInt(partition + "_pin_attempts", 0);
    }

    /**
     * Returns the hex of deriveAesKey over the PIN for DIGEST mode. A plain PIN must pass
     * isValidPinChars and isWeakPin, otherwise -3001; a null or empty PIN is also -3001.
     */
    public SdkResult digestPin(char[] pin, DigestMode mode) {
        if (pin != null && pin.length != 0) {
            ASN1Sequence pinSequence = parseAsn1(new String(pin));
            if (pinSequence == null) {
                if (!isValidPinChars(pin) || isWeakPin(pin)) {
                    return new SdkResult(-3001, null);
                }
            } else {
                try {
                    // For ASN.1 input the second element's string is digested instead; if it is
                    // not a string the failure is ignored and the original characters are
                    // digested.
                    pin = ((ASN1String) pinSequence.getObjectAt(1)).getString().toCharArray();
                } catch (Exception e) {

                }
            }
            // DIGEST is the only mode handled; any other mode, including null, gives -1005.
            if (DigestMode.DIGEST.equals(mode)) {
                byte[] pinDigest = CryptoUtils.deriveAesKey(pin);
                final String digest = CodecUtils.toHex(pinDigest);
                return new SdkResult(0, digest);
            }
            return new SdkResult(-1005, null);
        }
        return new SdkResult(-3001, null);
    }

    /**
     * Creates and stores a new 32-byte random transport key and returns a registration JSON
     * containing its hex; identifiers under 10 characters, or null, give -1004.
     */
    public SdkResult buildPushRegistration(String pushIdentifier) {
        if (pushIdentifier == null) {
            return new SdkResult(-1004, null);
        } else if (pushIdentifier.length() < 10) {
            return new SdkResult(-1004, null);
        }
        byte[] transportKey = CryptoUtils.randomDigestBytes(32, settings.getRandomSource());
        String transportKeyHex = CodecUtils.toHex(transportKey);
        // The transport key is saved before the JSON is returned; levels 98 and 196,
        // signWithAsymmetricKey and the USE_TRANSPORT_KEY activation later decrypt with it, and a
        // new call replaces it.
        cachedPreferences.edit().putString("_transport_key", encryptStoredValue(keystoreKeyAlias, transportKeyHex)).commit();
        // The identifier is JSON-quoted with escaped slashes restored; deviceType is always "GCM".
        final String pushRegistration = "{\"pushCredentials\":{\"deviceType\":\"GCM\",\"transportKey\":\"" + transportKeyHex + "\",\"pushIdentifier\":" + JSONObject.quote(pushIdentifier).replaceAll("(?<=[^\\\\])\\\\/", "/") + "}}";
        return new SdkResult(0, pushRegistration);
    }

    /**
     * Returns a fingerprint of the stored "figaro" content, the full instruction JSON saved by
     * level 484; -1001 when none is stored.
     */
    public SdkResult getFigaroContent() {
        final String figaroContent = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_figaro_content", null));
        if (figaroContent == null) {
            return new SdkResult(-1001, null);
        }
        try {
            // getBytes uses the platform default charset, so the fingerprint covers those bytes
            // rather than an explicit UTF-8 encoding.
            byte[] sha256 = CryptoUtils.sha256(new byte[][]{figaroContent.getBytes()});
            if (sha256 == null || sha256.length == 0) {
                return new SdkResult(-1001, null);
            }
            // The '=' padding is stripped: a 32-byte SHA-256 in Base64 is 44 characters ending in
            // one '=', leaving 43.
            final String digest = new String(Base64.encode(sha256)).replace("=", "");
            return new SdkResult(0, digest);
        } catch (Exception e) {
            return new SdkResult(-1001, null);
        }
    }

    /**
     * Builds the JSON answer to a server challenge, stamped with the current time and the stored
     * serial number. Empty challenge response gives -1010, empty challenge -1011, and a missing
     * serial -1012.
     */
    public SdkResult buildSignedResponse(String challengeResponse, String challenge, String nonce, String deviceNonce) {
        if (challengeResponse == null || challengeResponse.length() == 0) {
            return new SdkResult(-1010, null);
        }
        if (challenge == null || challenge.length() == 0) {
            return new SdkResult(-1011, null);
        }
        String deviceSerial = getSerialNumber();
        if (deviceSerial == null || deviceSerial.length() == 0) {
            return new SdkResult(-1012, null);
        }
        try {
            // A new SimpleDateFormat per call gives the UTC time as fourteen digits, year to
            // seconds, followed by a literal "Z", from the configured clock.
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            long currentTime = settings.getClock().currentMillis();
            String requestTime = dateFormat.format(new Date(currentTime));
            JSONObject payload = new JSONObject();
            payload.put("response", challengeResponse);
            payload.put("requestRef", challenge);
            payload.put("timestamp", requestTime);
            payload.put("tokenId", deviceSerial);
            // The two optional extras are added only when non-empty, so absent and empty nonces
            // produce the same JSON.
            if (nonce != null && nonce.length() != 0) {
                payload.put("authExtraData", nonce);
            }
            if (deviceNonce != null && deviceNonce.length() != 0) {
                payload.put("nonAuthExtraData", deviceNonce);
            }
            return new SdkResult(0, payload.toString());
        } catch (JSONException e) {
            return new SdkResult(-1001, null);
        }
    }

    /**
     * The global serial number written by levels 90, 94, 96, 98, 196 and storeProtectedKey; null
     * when none is stored.
     */
    public String getSerialNumber() {
        return decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_serial_number", null));
    }

    /**
     * Derives a short token from the pending "_transaction": the first 8 bytes of SHA-256 over its
     * UTF-8 text, with the suffix appended when one is given, in Base64. Transaction "T1" with
     * suffix "x" hashes "T1x"; no stored transaction gives -1001.
     */
    public SdkResult deriveTransactionToken(String suffix) {
        if (suffix == null || suffix.length() == 0) {
            String currentTransNumber = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_transaction", null));
            if (currentTransNumber == null) {
                return new SdkResult(-1001, null);
            }
            byte[] digest = CryptoUtils.sha256(new byte[][]{CryptoUtils.toUtf8Bytes(currentTransNumber)});
            // Math.min guards a digest shorter than 8 bytes; bytes not copied stay zero.
            byte[] result = new byte[8];
            System.arraycopy(digest, 0, result, 0, Math.min(8, digest.length));
            return new SdkResult(0, CodecUtils.toBase64(result));
        }
        String currentTransNumber = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_transaction", null));
        if (currentTransNumber == null) {
            return new SdkResult(-1001, null);
        }
        byte[] digest = CryptoUtils.sha256(new byte[][]{CryptoUtils.toUtf8Bytes(currentTransNumber + suffix)});
        byte[] result = new byte[8];
        System.arraycopy(digest, 0, result, 0, Math.min(8, digest.length));
        final String token = CodecUtils.toBase64(result);
        return new SdkResult(0, token);
    }

    /**
     * Returns the stored server time difference in milliseconds as a decimal string, or -1001 when
     * none was ever stored by syncServerTime. On M and later an unreadable value silently becomes
     * 0 while still reporting success.
     */
    public SdkResult getServerTimeDifference() {
        if (cachedPreferences.contains("_server_time_difference")) {
            long timeDifference = 0L;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    timeDifference = Long.parseLong(decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_server_time_difference", "0")));
                } catch (Exception e) {

                }
            } else {
                timeDifference = cachedPreferences.getLong("_server_time_difference", 0l);
            }
            return new SdkResult(0, String.valueOf(timeDifference));
        } else {
            return new SdkResult(-1001, null);
        }
    }

    /**
     * Decrypts a pushed message with the given key and IV, then parses and validates it as an
     * instruction and wraps it in an Intent. Decryption, JSON or validation failure gives null.
     */
    public Intent parseDecryptedMessage(String encData, String key, String iv) {
        String decrypted = CryptoUtils.decryptStringCbc(encData, key, iv);
        if (decrypted == null) {
            return null;
        }
        String message;
        String otp;
        String instructionJson;
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(decrypted).nextValue();
            message = jsonObject.getString("m");
            otp = jsonObject.getString("o");
            jsonObject = jsonObject.getJSONObject("c");
            if (jsonObject == null) {
                return null;
            }
            final int level = jsonObject.getInt("i");
            String params = jsonObject.getString("d");
            if (params == null) {
                return null;
            }
            // Levels 982, 986 and 999 also carry an attribute list "a" and a responses object "r"
            // that become part of the canonical text; all other levels use the plain form.
            if (level != 982 && level != 986 && level != 999) {
                instructionJson = buildJsonMessage(level, params);
            } else {
                ArrayList attributes = new ArrayList();
                try {
                    JSONArray jsonAttributes = jsonObject.getJSONArray("a");
                    if (jsonAttributes == null) {
                        return null;
                    }
                    for (int i = 0; i < jsonAttributes.length(); i++) {
                        attributes.add((String) jsonAttributes.get(i));
                    }
                } catch (Exception e) {
                }
                JSONObject jsonResponses = jsonObject.getJSONObject("r");
                if (jsonResponses == null) {
                    return null;
                }
                // Attributes are sorted before the canonical text is built, so the MAC checked in
                // buildInstruction must have been computed over the list in sorted order.
                Collections.sort(attributes);
                instructionJson = buildJsonWithAttributes(level, params, attributes, jsonResponses);
            }
        } catch (Exception e) {
            return null;
        }

        // No partition is passed, so only levels that use global keys can succeed through this
        // path.
        return buildIntent(buildInstruction(null, message, otp, instructionJson));
    }

    /**
     * Returns null unless the result has error code 0; optional extras are added only when present
     * and, for strings, non-empty.
     */
    private static Intent buildIntent(ProcResult instruction) {
        Intent intent = null;
        if (instruction != null && instruction.getErrorCode() == 0) {
            intent = new Intent();
            intent.putExtra("instruction", instruction.getInstruction());
            if (instruction.getData() != null) {
                intent.putExtra("data", instruction.getData());
            }
            if (instruction.getOtp() != null) {
                intent.putExtra("otp", instruction.getOtp());
            }
            if (instruction.getUserSignIn() != null && instruction.getUserSignIn().length() > 0) {
                intent.putExtra("userSignIn", instruction.getUserSignIn());
            }
            if (instruction.getLocation() != null && instruction.getLocation().length() > 0) {
                intent.putExtra("location", instruction.getLocation());
            }
            if (instruction.getAttributes() != null) {
                intent.putExtra("attributes", instruction.getAttributes());
            }
            if (instruction.getRequester() != null && instruction.getRequester().length() > 0) {
                intent.putExtra("requester", instruction.getRequester());
            }
        }
        return intent;
    }

    /**
     * Skips the stored server time difference when checking a level 484 expiry, comparing against
     * the raw device clock.
     */
    public Intent parseInstructionNoTimeCheck(String spi, String pin) {
        return parseInstructionIntent(spi, pin, false);
    }

    /**
     * Handles a Base64 JSON instruction, typically from a QR code, whose signed outer layer must
     * be level 590 wrapping an encrypted inner instruction. The outer layer is checked with the
     * SERVER_SIG key, the params decrypted with stored message keys, and the inner instruction
     * validated by buildInstruction.
     */
    public ProcResult parseEncryptedInstruction(String base64Spi) {
        if (base64Spi == null || base64Spi.length() == 0) {
            return errorInstruction(-1007);
        }
        String signature;
        String params;
        int instruction;
        try {
            // Base64 decoding and the String constructor use the platform default charset.
            String qrText = new String(Base64.decode(base64Spi));
            JSONObject qrObject = (JSONObject) new JSONTokener(qrText).nextValue();
            signature = qrObject.getString("m");
            qrObject = qrObject.getJSONObject("c");
            instruction = qrObject.getInt("i");
            params = qrObject.getString("d");
        } catch (Exception e) {
            return generalError(-1007);
        }

        // The RSA-SHA256 signature in "m" covers the canonical {"i","d"} text, not the raw JSON
        // received.
        String secondLevelInstruction = buildJsonMessage(instruction, params);
        PrefsKeyStore spiKeyHolder = getKeyHolder("SERVER_SIG");
        if (!CryptoUtils.verifyRsaSha256(spiKeyHolder.readPublicKey(cachedPreferences, keystoreKeyAlias), secondLevelInstruction, signature)) {
            return errorInstruction(-1013);
        }
        // The level is tested only after the signature passes, so a correctly signed instruction
        // of another level still gives -1007.
        if (instruction != 590) {
            return errorInstruction(-1007);
        }

        if (params == null || params.length() == 0) {
            return errorInstruction(-1007);
        }

        // The stored message encryption key is tried first; if missing or decryption fails the
        // integrity key is tried, and with neither key available the result is -3002.
        String encryptionKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_message_encryption_key", null));
        JSONObject response = null;
        if (encryptionKey != null) {
            try {
                byte[] encryptionKeyBytes = CodecUtils.fromHex(encryptionKey);
                String jsonData = new String(CryptoUtils.decryptPayload(Base64.decode(params), encryptionKeyBytes), StandardCharsets.UTF_8);
                response = (JSONObject) new JSONTokener(jsonData).nextValue();
            } catch (Exception e) {
                response = null;
            }
        }
        if (response == null) {
            String integrityKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_message_integrity_key", null));
            if (integrityKey == null || integrityKey.length() <= 0) {
                return errorInstruction(-3002);
            }
            byte[] messageIntegrityKeyBytes = CodecUtils.fromHex(integrityKey);
            try {
                String jsonData = new String(CryptoUtils.decryptPayload(Base64.decode(params), messageIntegrityKeyBytes), StandardCharsets.UTF_8);
                response = (JSONObject) new JSONTokener(jsonData).nextValue();
            } catch (Exception e) {
                return generalError(-1007);
            }
        }
        String otpValue;
        try {
            signature = response.getString("m");
            otpValue = response.getString("o");
            JSONObject subInstruction = response.getJSONObject("c");
            instruction = subInstruction.getInt("i");
            params = subInstruction.getString("d");
        } catch (Exception e) {
            return generalError(-1007);
        }

        // The inner "m" and "o" become the message and OTP passed to buildInstruction, which
        // applies that level's own rules.
        secondLevelInstruction = buildJsonMessage(instruction, params);
        return buildInstruction(null, signature, otpValue, secondLevelInstruction);
    }

    /**
     * Rebuilds signed JSON from push extras and parses it with parseSignedMessage; only the
     * presence of "salt" is checked. Extras "m" and "o" are embedded raw when they parse as JSON
     * objects, otherwise wrapped in quotes without escaping, so they must contain no quotes or
     * backslashes; "c" is always embedded raw.
     */
    public Intent parseIntentExtras(Intent intent) {
        String salt = intent.getStringExtra("salt");
        if (salt == null) return null;
        String message = intent.getStringExtra("m");
        String otp = intent.getStringExtra("o");
        String body = intent.getStringExtra("c");
        if (message == null) {
            message = "";
        }
        if (otp == null) {
            otp = "";
        }
        try {
            // A message "abc" becomes {"m":"abc", while a message that is a JSON object is
            // inserted as is.
            JSONObject jsonObject = new JSONObject(message);
            message = "{\"m\":" + message + ",";
        } catch (JSONException e) {
            message = "{\"m\":\"" + message + "\",";
        }
        try {
            JSONObject jsonObject = new JSONObject(otp);
            body = message + "\"o\":" + otp + ",\"c\":" + body + "}";
        } catch (JSONException e) {
            body = message + "\"o\":\"" + otp + "\",\"c\":" + body + "}";
        }

        return parseSignedMessage(body);
    }

    /**
     * Parses signed instruction JSON with "m", "o" and "c", canonicalises the "c" part and
     * validates it through buildInstruction with no partition. Any missing field or type mismatch
     * gives null.
     */
    public Intent parseSignedMessage(String json) {
        if (json == null) return null;

        String message;
        String otp;
        String instructionJson;
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
            if (jsonObject == null) {
                return null;
            }
            message = jsonObject.getString("m");
            otp = jsonObject.getString("o");
            jsonObject = jsonObject.getJSONObject("c");
            if (jsonObject == null) {
                return null;
            }
            final int level = jsonObject.getInt("i");
            String params = jsonObject.getString("d");
            if (level != 982 && level != 986 && level != 999) {
                instructionJson = buildJsonMessage(level, params);
            } else {
                ArrayList attributes = new ArrayList();
                // Unlike parseDecryptedMessage, a missing "a" or "r" throws here and the whole
                // message is rejected.
                JSONArray jsonAttributes = jsonObject.getJSONArray("a");
                if (jsonAttributes == null) {
                    return null;
                }
                for (int i = 0; i < jsonAttributes.length(); i++) {
                    attributes.add((String) jsonAttributes.get(i));
                }
                JSONObject jsonResponses = jsonObject.getJSONObject("r");
                if (jsonResponses == null) {
                    return null;
                }
                Collections.sort(attributes);
                instructionJson = buildJsonWithAttributes(level, params, attributes, jsonResponses);
            }
        } catch (Exception e) {
            return null;
        }

        return buildIntent(buildInstruction(null, message, otp, instructionJson));
    }

    /**
     * Same reconstruction as parseIntentExtras for a map of strings; a non-string value under
     * "salt", "m", "o" or "c" throws ClassCastException out of this method.
     */
    public Intent parseSignedMap(Map data) {
        String salt = (String) data.get("salt");
        if (salt == null) return null;
        String message = (String) data.get("m");
        String otp = (String) data.get("o");
        String body = (String) data.get("c");
        if (message == null) {
            message = "";
        }
        if (otp == null) {
            otp = "";
        }
        try {
            JSONObject jsonObject = new JSONObject(message);
            message = "{\"m\":" + message + ",";
        } catch (JSONException e) {
            message = "{\"m\":\"" + message + "\",";
        }
        try {
            JSONObject jsonObject = new JSONObject(otp);
            body = message + "\"o\":" + otp + ",\"c\":" + body + "}";
        } catch (JSONException e) {
            body = message + "\"o\":\"" + otp + "\",\"c\":" + body + "}";
        }

        return parseSignedMessage(body);
    }

    /**
     * Stores a protected key delivered as Base64 ASN.1. Sequences other than four elements hold a
     * serial string, the key octets and a key-usage bit string; four-element sequences add a
     * second octet string and are stored whole for activation type 93. Null or empty arguments, or
     * a sequence under two elements, give -1001.
     */
    public SdkResult storeProtectedKey(String partition, String keyData) {
        if (partition == null || keyData == null) {
            return new SdkResult(-1001, null);
        }
        if (partition.length() == 0 || keyData.length() == 0) {
            return new SdkResult(-1001, null);
        }
        ASN1Sequence sequence = parseAsn1(keyData);
        if (sequence == null || sequence.size() < 2) {
            return new SdkResult(-1001, null);
        }
        try {
            SharedPreferences.Editor editor;
            // This branch writes the serial globally and the key as hex; a two-element sequence
            // throws on the missing third element and gives -1001.
            if (sequence.size() != 4) {
                String serial = ((ASN1String) sequence.getObjectAt(0)).getString();
                byte[] protectedKey = ((DEROctetString) sequence.getObjectAt(1)).getOctets();
                byte[] keyUsage = ((ASN1BitString) sequence.getObjectAt(2)).getBytes();
                SharedPreferences.Editor values = cachedPreferences.edit();
                // An empty serial leaves any stored serial untouched, and empty key usage leaves
                // the stored usage untouched.
                if (serial.length() > 0) {
                    values.putString("_serial_number", encryptStoredValue(keystoreKeyAlias, serial));
                }
                if (keyUsage != null && keyUsage.length > 0) {
                    values.putString(partition + "_key_usage", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(keyUsage)));
                }
                editor = values.putString(partition + "_protected_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(protectedKey)));
            } else {
                // The four-element form keeps the serial under the partition, which activation
                // type 93 reads, and saves the original Base64 text so the whole sequence can be
                // parsed again there.
                String serial = ((ASN1String) sequence.getObjectAt(0)).getString();
                byte[] keyUsage = ((ASN1BitString) sequence.getObjectAt(2)).getBytes();
                // the remaining elements are only type-checked, the whole sequence is stored
                byte[] firstKey = ((DEROctetString) sequence.getObjectAt(1)).getOctets();
                byte[] secondKey = ((DEROctetString) sequence.getObjectAt(3)).getOctets();
                SharedPreferences.Editor values = cachedPreferences.edit();
                if (serial.length() > 0) {
                    values.putString(partition + "_serial_number", encryptStoredValue(keystoreKeyAlias, serial));
                }
                if (keyUsage != null && keyUsage.length > 0) {
                    values.putString(partition + "_key_usage", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(keyUsage)));
                }
                editor = values.putString(partition + "_protected_key", encryptStoredValue(keystoreKeyAlias, keyData));
            }
            editor.commit();
        } catch (Exception e) {
            return new SdkResult(-1001, null);
        }
        return new SdkResult(0, null);
    }

    /**
     * Imports a Base64 public key under a holder name after checking that the holder may be
     * overridden and that some provider accepts the key bytes. Empty name -1002, empty or
     * undecodable data -1003, locked holder -1009 with its name, rejected format -1003, failed
     * store -1001.
     */
    public SdkResult importPublicKey(String keyName, String keyData) {
        if (keyName == null || keyName.length() == 0) {
            return new SdkResult(-1002, null);
        }
        if (keyData == null || keyData.length() == 0) {
            return new SdkResult(-1003, null);
        }
        byte[] keyBytes;
        try {
            keyBytes = Base64.decode(keyData);
        } catch (Exception e) {
            return new SdkResult(-1003, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        PrefsKeyStore keyHolder = getKeyHolder(keyName);
        if (!keyHolder.isOverridable()) {
            return new SdkResult(-1009, keyHolder.getKeyName());
        }
        try {
            CryptoProvider[] providers = getCryptoProviders();
            boolean supported = false;
            for (int i = 0; i < providers.length; i++) {
                // The first provider that verifies the bytes ends the search; providers that throw
                // abort the import with -1003.
                supported = providers[i].verify(keyBytes);
                if (supported) {
                    break;
                }
            }
            if (!supported) {
                return new SdkResult(-1003, "Unsupported format");
            }
        } catch (Exception e) {
            return new SdkResult(-1003, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        if (!keyHolder.storePublicKey(cachedPreferences, keyData, keystoreKeyAlias)) {
            return new SdkResult(-1001, null);
        }
        return new SdkResult(0, null);
    }

    /**
     * Handles signed instructions of levels 484, 490 and 494, verified with the SERVER_SIG key
     * over the canonical {"i","d"} text. Level 484 unlocks new message keys with a code, 490 and
     * 494 decrypt their params with those stored keys; any other level or failure returns null.
     */
    private Intent parseInstructionIntent(String instructionSet, String pin, Boolean verifyTime) {

        if (instructionSet == null || instructionSet.length() == 0) {
            return null;
        }
        String message;
        String otp;
        String content;
        int level;
        String params;
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(instructionSet).nextValue();
            message = jsonObject.getString("m");
            otp = jsonObject.getString("o");
            // "c" is read as text here only to test that it is present and non-empty; the parsed
            // object supplies level and params.
            content = jsonObject.getString("c");
            jsonObject = jsonObject.getJSONObject("c");
            if (jsonObject == null) {
                return null;
            }
            level = jsonObject.getInt("i");
            params = jsonObject.getString("d");
        } catch (Exception e) {
            return null;
        }
        // Level 0 and empty message, content or params are rejected before the signature check.
        if (message == null || content == null || level == 0 || params == null) {
            return null;
        }
        if (message.length() == 0 || content.length() == 0 || params.length() == 0) {
            return null;
        }

        String fullInstruction = buildJsonMessage(level, params);
        if (!CryptoUtils.verifyRsaSha256(getKeyHolder("SERVER_SIG").readPublicKey(cachedPreferences, keystoreKeyAlias), fullInstruction, message)) {
            return null;
        }

        // Level 484 carries the message keys, encrypted under a key derived from the unlock code
        // passed as pin, and an expiry time.
        if (level == 484) {
            if (otp == null || otp.length() == 0) {
                otp = null;
            }

            // The code must have exactly the configured unlock code length; a null or empty OTP is
            // normalised to null for the Intent.
            if (pin == null || pin.length() != settings.getUnlockCodeLength()) {
                return null;
            }
            ASN1Sequence sequence = parseAsn1(params);
            // Elements 0 to 4 are required: IV, encrypted data, encrypted encryption key,
            // encrypted integrity key and an expiry time; fewer than five throws and returns null.
            if (sequence == null || sequence.size() < 2) return null;
            byte[] iv;
            byte[] encryptedData;
            byte[] encryptedEncryptionKey;
            byte[] encryptedIntegrityKey;
            String datestamp;
            try {
                iv = ((DEROctetString) sequence.getObjectAt(0)).getOctets();
                encryptedData = ((DEROctetString) sequence.getObjectAt(1)).getOctets();
                encryptedEncryptionKey = ((DEROctetString) sequence.getObjectAt(2)).getOctets();
                encryptedIntegrityKey = ((DEROctetString) sequence.getObjectAt(3)).getOctets();
                ASN1Encodable datetime = sequence.getObjectAt(4);
                // A generalized time is rewritten so SimpleDateFormat's "z" can parse it: a
                // trailing Z becomes GMT+00:00, "+hhmm" becomes "GMT+hh:mm", "+hh" becomes
                // "GMT+hh:00", and text already ending in "GMT+hh:mm" is kept.
                if (datetime instanceof ASN1GeneralizedTime) {
                    // four digit year time, normalised to a "GMT+hh:mm" zone
                    ASN1GeneralizedTime generalizedTime = (ASN1GeneralizedTime) datetime;
                    datestamp = generalizedTime.getTimeString();
                    if (datestamp.charAt(datestamp.length() - 1) == 'Z') {
                        datestamp = datestamp.substring(0, datestamp.length() - 1) + "GMT+00:00";
                    } else {
                        int index = datestamp.length() - 6;
                        char sign = datestamp.charAt(index);
                        if ((sign != '-' && sign != '+') || datestamp.indexOf("GMT") != index - 3) {
                            index = datestamp.length() - 5;
                            sign = datestamp.charAt(index);
                            if (sign == '-' || sign == '+') {
                                datestamp = datestamp.substring(0, index) + "GMT" + datestamp.substring(index, index + 3) + ":" + datestamp.substring(index + 3);
                            } else {
                                index = datestamp.length() - 3;
                                sign = datestamp.charAt(index);
                                if (sign == '-' || sign == '+') {
                                    datestamp = datestamp.substring(0, index) + "GMT" + datestamp.substring(index) + ":00";
                                } else {
                                    // With no recognised offset form, BouncyCastle's getTime text
                                    // is used as the datestamp.
                                    datestamp = generalizedTime.getTime();
                                }
                            }
                        }
                    }
                } else if (datetime instanceof ASN1UTCTime) {
                    // two digit year time, the century is prefixed
                    String utcTime = ((ASN1UTCTime) datetime).toString();
                    String date;
                    // UTC time carries two-digit years; offsets "+hh" are padded to "+hh00",
                    // missing seconds become "00", and the offset is rewritten as "GMT+hh:mm".
                    // "YYMMDDhhmmZ", 11 characters, becomes "YYMMDDhhmm00GMT+00:00".
                    if (utcTime.indexOf('-') >= 0 || utcTime.indexOf('+') >= 0) {
                        int index = utcTime.indexOf('-');
                        if (index < 0) index = utcTime.indexOf('+');
                        if (index == (utcTime.length() - 3)) {
                            utcTime = utcTime + "00";
                        }
                        if (index == 10) {
                            date = utcTime.substring(0, 10) + "00GMT" + utcTime.substring(10, 13) + ":" + utcTime.substring(13, 15);
                        } else {
                            date = utcTime.substring(0, 12) + "GMT" + utcTime.substring(12, 15) + ":" + utcTime.substring(15, 17);
                        }
                    } else if (utcTime.length() == 11) {
                        date = utcTime.substring(0, 10) + "00GMT+00:00";
                    } else {
                        date = utcTime.substring(0, 12) + "GMT+00:00";
                    }
                    // Prefixing "20" turns the two-digit year into a four-digit one, so every UTC
                    // time is read as a year from 2000 to 2099.
                    datestamp = "20" + date;
                } else {
                    // Any other element type is used only if it is a string, otherwise the
                    // datestamp is null and the instruction rejected.
                    datestamp = datetime instanceof ASN1String ? ((ASN1String) datetime).getString() : null;
                }
            } catch (Exception e) {
                return null;
            }

            if (iv == null || encryptedData == null || encryptedEncryptionKey == null || encryptedIntegrityKey == null || datestamp == null)
                return null;
            if (iv.length == 0 || encryptedData.length == 0 || encryptedEncryptionKey.length == 0 || encryptedIntegrityKey.length == 0 || datestamp.length() == 0)
                return null;

            // The unlock key is SHA-256 over the IV and the code's UTF-8 bytes: the full 32 bytes
            // when the encrypted integrity key is 32 bytes, otherwise its first 24 bytes, and it
            // decrypts all three parts with the same IV.
            byte[] unlockKey = CryptoUtils.sha256(iv, CryptoUtils.toUtf8Bytes(pin));
            byte[] temp;
            if (encryptedIntegrityKey.length != 32) {
                temp = new byte[24];
                System.arraycopy(unlockKey, 0, temp, 0, 24);
            } else {
                temp = unlockKey;
            }
            unlockKey = temp;
            byte[] decryptedData;
            try {
                decryptedData = CryptoUtils.decryptCbcBlocks(encryptedData, unlockKey, iv);
            } catch (Exception e) {
                return null;
            }
            try {
                temp = CryptoUtils.decryptCbcBlocks(encryptedEncryptionKey, unlockKey, iv);
            } catch (Exception e) {
                return null;
            }
            if (temp == null || temp.length == 0) return null;
            // The stored message encryption key is the hex of SHA-256 over the decrypted key
            // material, 64 hex characters, not the decrypted bytes themselves.
            String messageEncryptionKey = CodecUtils.toHex(CryptoUtils.sha256(new byte[][]{temp}));
            if (messageEncryptionKey == null || messageEncryptionKey.length() == 0) return null;
            try {
                temp = CryptoUtils.decryptCbcBlocks(encryptedIntegrityKey, unlockKey, iv);
            } catch (Exception e) {
                return null;
            }
            String messageIntegrityKey = CodecUtils.toHex(temp);
            if (messageIntegrityKey == null || messageIntegrityKey.length() == 0) return null;

            long currentTime = settings.getClock().currentMillis();
            long timestamp;
            long serverTimeDifference;
            try {
                // The pattern "yyyyMMddHHmmssz" parses the normalised datestamp in the device's
                // default locale.
                timestamp = new SimpleDateFormat("yyyyMMddHHmmssz").parse(datestamp).getTime();
                serverTimeDifference = 0L;
            } catch (Exception e) {
                return null;
            }
            try {
                // With time checking on, the stored server time difference shifts the device
                // clock; an unreadable stored value rejects the instruction.
                if (verifyTime) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String encryptedTimeDifference = cachedPreferences.getString("_server_time_difference", "0");
                        serverTimeDifference = Long.parseLong(decryptStoredValue(keystoreKeyAlias, encryptedTimeDifference));
                    } else {
                        serverTimeDifference = cachedPreferences.getLong("_server_time_difference", 0l);
                    }
                }
            } catch (Exception e) {
                return null;
            }
            // The instruction is rejected once corrected time passes its timestamp: with timestamp
            // T, a corrected time of T + 1 ms returns null, while T itself is accepted.
            if (currentTime + serverTimeDifference > timestamp) {
                return null;
            }

            // The new keys and the full instruction text are saved only after every check passes;
            // the instruction text is what getFigaroContent fingerprints and decryptSignedPayload
            // reads during activation.
            cachedPreferences.edit().putString("_message_integrity_key", encryptStoredValue(keystoreKeyAlias, messageIntegrityKey)).commit();
            cachedPreferences.edit().putString("_message_encryption_key", encryptStoredValue(keystoreKeyAlias, messageEncryptionKey)).commit();
            cachedPreferences.edit().putString("_figaro_content", encryptStoredValue(keystoreKeyAlias, instructionSet)).commit();

            Intent intent = new Intent();
            try {
                intent.putExtra("instruction", level);
                // The decrypted data goes out in Base64; the OTP extra may be null.
                intent.putExtra("data", CodecUtils.toBase64(decryptedData));
                intent.putExtra("otp", otp);
                return intent;
            } catch (Exception e) {
                return null;
            }
        } else if (level == 490) {

            String encryptionKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_message_encryption_key", null));
            JSONObject response = null;
            if (encryptionKey != null) {
                try {
                    byte[] encryptionKeyBytes = CodecUtils.fromHex(encryptionKey);
                    String jsonData = new String(CryptoUtils.decryptPayload(Base64.decode(params), encryptionKeyBytes), StandardCharsets.UTF_8);
                    response = (JSONObject) new JSONTokener(jsonData).nextValue();
                } catch (Exception e) {
                    response = null;
                }
            }
            if (response == null) {
                String integrityKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_message_integrity_key", null));
                if (integrityKey != null) {
                    try {
                        byte[] messageIntegrityKeyBytes = CodecUtils.fromHex(integrityKey);
                        String jsonData = new String(CryptoUtils.decryptPayload(Base64.decode(params), messageIntegrityKeyBytes), StandardCharsets.UTF_8);
                        response = (JSONObject) new JSONTokener(jsonData).nextValue();
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
            if (response == null) {
                return null;
            }

            try {
                message = response.getString("m");
                content = response.getString("c");
                JSONObject levelResponse = response.getJSONObject("c");
                if (levelResponse == null) {
                    return null;
                }
                level = levelResponse.getInt("i");
                params = levelResponse.getString("d");
            } catch (Exception e) {
                return null;
            }
            // Here the outer OTP must be non-empty, unlike for level 484.
            if (message == null || otp == null || content == null || level == 0 || params == null) {
                return null;
            }
            if (message.length() == 0 || otp.length() == 0 || content.length() == 0 || params.length() == 0) {
                return null;
            }

            String instructionJson = buildJsonMessage(level, params);
            Intent intent = buildIntent(buildInstruction(null, message, otp, instructionJson));
            if (intent != null) {
                // buildInstruction may clear or replace the inner OTP, so the outer OTP is
                // restored into the Intent afterwards.
                intent.removeExtra("otp");
                intent.putExtra("otp", otp);
                return intent;
            }
        } else if (level == 494) {
            String encryptionKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_message_encryption_key", null));
            byte[] decryptedData = null;
            JSONObject response = null;
            if (encryptionKey != null) {
                try {
                    byte[] encryptionKeyBytes = CodecUtils.fromHex(encryptionKey);
                    decryptedData = CryptoUtils.decryptPayload(Base64.decode(params), encryptionKeyBytes);
                    String jsonData = new String(decryptedData, StandardCharsets.UTF_8);
                    response = (JSONObject) new JSONTokener(jsonData).nextValue();
                } catch (Exception e) {
                    decryptedData = null;
                    response = null;
                }
            }
            if (response == null) {
                String integrityKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_message_integrity_key", null));
                if (integrityKey != null) {
                    try {
                        byte[] messageIntegrityKeyBytes = CodecUtils.fromHex(integrityKey);
                        decryptedData = CryptoUtils.decryptPayload(Base64.decode(params), messageIntegrityKeyBytes);
                        String jsonData = new String(decryptedData, StandardCharsets.UTF_8);
                        response = (JSONObject) new JSONTokener(jsonData).nextValue();
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
            if (decryptedData == null || response == null) {
                return null;
            }

            try {
                // "m" and "o" are read only to require their presence; getString throws when
                // either is missing.
                response.getString("m");
                response.getString("o");
                content = response.getString("c");
                JSONObject levelResponse = response.getJSONObject("c");
                if (levelResponse == null) {
                    return null;
                }
                level = levelResponse.getInt("i");
                params = levelResponse.getString("d");
            } catch (Exception e) {
                return null;
            }
            if (otp == null || content == null || level == 0 || params == null || otp.length() == 0 || content.length() == 0 || params.length() == 0) {
                return null;
            }
            String dataResponse = new String(decryptedData, StandardCharsets.UTF_8);
            return buildIntent(new ProcResult(0, 494, otp, dataResponse, 0L, null, null, null, null));
        }
        // Any verified level other than 484, 490 and 494, and a 490 result rejected by
        // buildInstruction, end here with null.
        return null;
    }

    /**
     * Validates a canonical instruction and applies its side effects: checks message and OTP
     * shape, verifies the MAC or key material for the level, stores keys, serials or the pending
     * transaction, and returns the level, OTP, data and any extracted sign-in method, location,
     * attributes and requester. Unknown levels give -1007.
     */
    private ProcResult buildInstruction(String partition, String message, String otp, String instructionSet) {
        if (instructionSet == null) {
            return errorInstruction(-1007);
        }
        JSONObject jsonObject;
        int spiLevel;
        String data;
        String mSign;
        try {
            jsonObject = (JSONObject) new JSONTokener(instructionSet).nextValue();
            spiLevel = jsonObject.getInt("i");
            data = jsonObject.getString("d");
            mSign = jsonObject.optString("mSign", null);
        } catch (Exception e) {
            return generalError(-1007);
        }

        // An instruction carrying "mSign" is refused outright.
        if (mSign != null) {
            return errorInstruction(-1007);
        }

        // Apart from levels 100 and 928, the message that the MAC checks compare against must be
        // exactly 8 characters, otherwise -1013.
        if (!(spiLevel == 100 || spiLevel == 928)) {
            if (message == null) {
                return errorInstruction(-1013);
            }
            if (!(message.length() == 8)) {
                return errorInstruction(-1013);
            }
        }

        // Levels in this list manage their own OTP rules; any other level needs an OTP of 1 to 16
        // characters, otherwise -1010.
        if (spiLevel != 80
                && spiLevel != 90
                && spiLevel != 92
                && spiLevel != 94
                && spiLevel != 82
                && spiLevel != 86
                && spiLevel != 100
                && spiLevel != 196
                && spiLevel != 182
                && spiLevel != 186
                && spiLevel != 188
                && spiLevel != 382
                && spiLevel != 386
                && spiLevel != 582
                && spiLevel != 586
                && spiLevel != 93
                && spiLevel != 83
                && spiLevel != 87
                && spiLevel != 183
                && spiLevel != 187
                && spiLevel != 181
                && spiLevel != 928
                && spiLevel != 982
                && spiLevel != 986
                && spiLevel != 999) {
            if (otp == null) {
                return errorInstruction(-1010);
            }
            if (otp.length() == 0 || otp.length() > 16) {
                return errorInstruction(-1010);
            }
        }

        long timestamp = 0L;
        String userSignIn = null;
        String location = null;
        String attributes = null;
        String requester = null;

        switch (spiLevel) {
            case 80:
            case 81:
            case 88:
            case 89:
            case 91: {
                // These levels only need a valid MAC under the global integrity key.
                if (!verifyIntegrity(instructionSet, message)) {
                    return errorInstruction(-1013);
                }
                break;
            }
            case 83:
            case 87:
            case 181:
            case 183:
            case 187: {
                // Remote-key levels verify with the partition's integrity key and carry, in the
                // OTP field, an ASN.1 pair of encrypted one-time keys that signWithRemoteKey later
                // consumes.
                if (!verifyPartitionIntegrity(partition, instructionSet, message)) {
                    return errorInstruction(-1013);
                }
                byte[] encryptedOtk;
                byte[] encryptedOkr;
                try {
                    ASN1Sequence sequence = parseAsn1(otp);
                    if (sequence == null || sequence.size() < 2) {
                        return errorInstruction(-1007);
                    }
                    encryptedOtk = ((DEROctetString) sequence.getObjectAt(0)).getOctets();
                    encryptedOkr = ((DEROctetString) sequence.getObjectAt(1)).getOctets();
                    // When transaction data encryption is configured, the Base64 data is decrypted
                    // with the partition integrity key before storage.
                    if (settings.isTransactionDataEncrypted()) {
                        byte[] integrityKey = CodecUtils.fromHex(decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_message_integrity_key", null)));
                        data = new String(CryptoUtils.decryptPayload(Base64.decode(data), integrityKey), StandardCharsets.UTF_8);
                    }
                } catch (Exception e) {
                    return generalError(-1007);
                }
                // Transaction and both encrypted keys are stored together under the partition; the
                // OTP is cleared because it carried key material rather than a displayable code.
                cachedPreferences.edit().putString(partition + "_transaction", encryptStoredValue(keystoreKeyAlias, data))
                        .putString(partition + "_encrypted_otk", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(encryptedOtk)))
                        .putString(partition + "_encrypted_okr", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(encryptedOkr))).commit();
                otp = null;
                break;
            }
            case 82:
            case 86:
            case 182:
            case 186:
            case 188:
            case 982:
            case 986:
            case 999: {
                // Plain levels verify the whole canonical instruction; levels 982, 986 and 999
                // verify a text rebuilt from data, attributes and requester.
                if (spiLevel != 982 && spiLevel != 986 && spiLevel != 999) {
                    if (!verifyIntegrity(instructionSet, message)) {
                        return errorInstruction(-1013);
                    }
                } else {
                    // the MAC covers the instruction together with its attributes and requester
                    String signedContent = "{\"i\":" + spiLevel + ",\"d\":\"" + data + "\"";
                    try {
                        JSONArray jsonArray = jsonObject.getJSONArray("a");
                        if (jsonArray == null) {
                            return null;
                        }
                        List attributeList = new ArrayList<>();
                        String items = "[";
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (i != 0) {
                                items = items + ",";
                            }
                            items = items + "\"" + (String) jsonArray.get(i) + "\"";
                            attributeList.add((String) jsonArray.get(i));
                        }
                        attributes = items + "]";
                        signedContent = signedContent + ",\"a\":" + attributes;
                    } catch (Exception e) {
                        attributes = null;
                    }
                    try {
                        JSONObject requesterJson = jsonObject.getJSONObject("r");
                        if (requesterJson == null) {
                            return null;
                        }
                        String fields;
                        // Requester name and logo are included only when present, in that order,
                        // and the resulting object is also returned as the requester string.
                        if (requesterJson.optString("requesterName", null) != null) {
                            fields = "{\"requesterName\":\"" + requesterJson.getString("requesterName") + "\"";
                        } else {
                            fields = "{";
                        }
                        if (requesterJson.optString("requesterLogo", null) != null) {
                            if (fields.length() > 1) {
                                fields = fields + ",";
                            }
                            fields = fields + "\"requesterLogo\":\"" + requesterJson.getString("requesterLogo") + "\"";
                        }
                        requester = fields + "}";
                        signedContent = signedContent + ",\"r\":" + requester;
                    } catch (Exception e) {
                        requester = null;
                    }
                    if (!verifyIntegrity(signedContent + "}", message)) {
                        return errorInstruction(-1013);
                    }
                }

                // optional signing rules (sign-in method and location) carried in the otp field
                JSONObject signingRules;
                try {
                    // The OTP field may be JSON signing rules: "s" names the required sign-in
                    // method and "l" a location; a non-JSON OTP means no rules.
                    signingRules = (JSONObject) new JSONTokener(otp).nextValue();
                } catch (Exception e) {
                    signingRules = null;
                }
                if (signingRules != null) {
                    userSignIn = signingRules.optString("s", null);
                    String enforcement;
                    if (userSignIn != null) {
                        // Only BIOMETRIC, PIN, FINGERPRINT and FACE are accepted; any other value
                        // gives -1019.
                        if (!userSignIn.equals("BIOMETRIC") && !userSignIn.equals("PIN") && !userSignIn.equals("FINGERPRINT") && !userSignIn.equals("FACE")) {
                            return errorInstruction(-1019);
                        }
                        enforcement = "\"s\":" + JSONObject.quote(userSignIn).replaceAll("(?<=[^\\\\])\\\\/", "/");
                    } else {
                        enforcement = "";
                    }
                    String deviceCoordinates = signingRules.optString("l", null);
                    boolean locationParsed = true;
                    if (deviceCoordinates != null) {
                        JSONObject locationJson;
                        try {
                            locationJson = (JSONObject) new JSONTokener(deviceCoordinates).nextValue();
                        } catch (Exception e) {
                            locationJson = null;
                            locationParsed = false;
                        }
                        if (locationJson != null) {
                            // A parsed location must have Lat, Long and Z, otherwise -1019.
                            if (locationJson.optString("Lat", null) == null || locationJson.optString("Long", null) == null || locationJson.optString("Z", null) == null) {
                                return errorInstruction(-1019);
                            }
                            // The returned location embeds N raw, while the stored enforcement
                            // copy JSON-quotes it, so a name containing quotes differs between the
                            // two.
                            String coordinates = "\"Lat\":\"" + locationJson.optString("Lat", null) + "\",\"Long\":\"" + locationJson.optString("Long", null) + "\",\"Z\":\"" + locationJson.optString("Z", null) + "\"";
                            String signedCoordinates = coordinates;
                            String name = locationJson.optString("N", null);
                            if (name != null) {
                                signedCoordinates = coordinates + ",\"N\":" + JSONObject.quote(name).replaceAll("(?<=[^\\\\])\\\\/", "/");
                                coordinates = coordinates + ",\"N\":\"" + name + "\"";
                            }
                            location = "{" + coordinates + "}";
                            if (enforcement.length() > 0) {
                                enforcement = enforcement + ",";
                            }
                            enforcement = enforcement + "\"l\":" + "{" + signedCoordinates + "}";
                        }
                    }
                    // Rules are stored only when there is something to enforce and the location,
                    // if given, parsed as JSON; computeSharedKeySignature then hashes them into
                    // the signature.
                    if (locationParsed && enforcement.length() > 0) {
                        try {
                            cachedPreferences.edit().putString("_user_signing_enforcement", encryptStoredValue(keystoreKeyAlias, "{" + enforcement + "}")).commit();
                        } catch (Exception e) {
                        }
                    }
                }
                // The transaction is stored for every level in this group, whether or not rules
                // were present.
                cachedPreferences.edit().putString("_transaction", encryptStoredValue(keystoreKeyAlias, data)).commit();
                break;
            }

            // Level 90 enrols a serial and integrity key; the MAC is checked with the key carried
            // in the same instruction, and the data returned becomes the sequence's second string.
            case 90: {
                ASN1Sequence sequence = parseAsn1(data);
                if (sequence == null || sequence.size() < 3) {
                    return errorInstruction(-1007);
                }
                String serial;
                byte[] integrityKey;
                try {
                    serial = ((ASN1String) sequence.getObjectAt(0)).getString();
                    data = ((ASN1String) sequence.getObjectAt(1)).getString();
                    integrityKey = ((DEROctetString) sequence.getObjectAt(2)).getOctets();
                } catch (Exception e) {
                    return generalError(-1007);
                }

                if (!verifyDigest(instructionSet, message, integrityKey)) {
                    return errorInstruction(-1013);
                }

                cachedPreferences.edit()
                        .putString("_message_integrity_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(integrityKey)))
                        .putString("_serial_number", encryptStoredValue(keystoreKeyAlias, serial))
                        .commit();
                break;
            }

            // Level 92 only checks the MAC and that data starts with a string and an octet string;
            // nothing is stored.
            case 92: {
                if (!verifyIntegrity(instructionSet, message)) {
                    return errorInstruction(-1013);
                }
                ASN1Sequence sequence = parseAsn1(data);
                if (sequence == null || sequence.size() < 2) {
                    return errorInstruction(-1007);
                }
                if (!(sequence.getObjectAt(0) instanceof ASN1String && sequence.getObjectAt(1) instanceof DEROctetString)) {
                    return errorInstruction(-1007);
                }

                break;
            }
            // Level 93 stores the integrity key and serial under the partition, returns the
            // content octets as Base64 and an empty OTP.
            case 93: {
                ASN1Sequence sequence = parseAsn1(data);
                if (sequence == null || sequence.size() < 2) {
                    return errorInstruction(-1007);
                }
                String serial;
                byte[] content;
                byte[] integrityKey;
                try {
                    serial = ((ASN1String) sequence.getObjectAt(0)).getString();
                    content = ((DEROctetString) sequence.getObjectAt(1)).getOctets();
                    integrityKey = ((DEROctetString) sequence.getObjectAt(2)).getOctets();
                } catch (Exception e) {
                    return generalError(-1007);
                }

                if (!verifyDigest(instructionSet, message, integrityKey)) {
                    return errorInstruction(-1013);
                }
                cachedPreferences.edit()
                        .putString(partition + "_message_integrity_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(integrityKey)))
                        .putString(partition + "_serial_number", encryptStoredValue(keystoreKeyAlias, serial)).commit();

                data = new String(Base64.encode(content));
                otp = "";
                break;
            }
            // Level 94 stores the integrity key and serial globally and returns the content octets
            // as Base64.
            case 94: {
                ASN1Sequence sequence = parseAsn1(data);
                if (sequence == null || sequence.size() < 3) {
                    return errorInstruction(-1007);
                }
                String serial;
                byte[] content;
                byte[] integrityKey;
                try {
                    serial = ((ASN1String) sequence.getObjectAt(0)).getString();
                    content = ((DEROctetString) sequence.getObjectAt(1)).getOctets();
                    integrityKey = ((DEROctetString) sequence.getObjectAt(2)).getOctets();
                } catch (Exception e) {
                    return generalError(-1007);
                }

                if (!verifyDigest(instructionSet, message, integrityKey)) {
                    return errorInstruction(-1013);
                }

                cachedPreferences.edit()
                        .putString("_message_integrity_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(integrityKey)))
                        .putString("_serial_number", encryptStoredValue(keystoreKeyAlias, serial))
                        .commit();

                data = new String(Base64.encode(content));
                break;
            }
            // Level 96 stores integrity key, serial and protected key globally and returns no
            // data.
            case 96: {
                ASN1Sequence sequence = parseAsn1(data);
                if (sequence == null || sequence.size() < 3) {
                    return errorInstruction(-1007);
                }
                String serial;
                byte[] protectedKey;
                byte[] integrityKey;
                try {
                    serial = ((ASN1String) sequence.getObjectAt(0)).getString();
                    protectedKey = ((DEROctetString) sequence.getObjectAt(1)).getOctets();
                    integrityKey = ((DEROctetString) sequence.getObjectAt(2)).getOctets();
                } catch (Exception e) {
                    return generalError(-1007);
                }

                if (!verifyDigest(instructionSet, message, integrityKey)) {
                    return errorInstruction(-1013);
                }

                cachedPreferences.edit()
                        .putString("_message_integrity_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(integrityKey)))
                        .putString("_serial_number", encryptStoredValue(keystoreKeyAlias, serial))
                        .putString("_protected_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(protectedKey)))
                        .commit();
                data = null;
                break;
            }
            // Level 98 delivers the integrity key encrypted under the stored transport key, plus
            // an encrypted private key stored in Base64 for activation to move under the
            // partition.
            case 98: {
                ASN1Sequence sequence = parseAsn1(data);
                if (sequence == null || sequence.size() < 3) {
                    return errorInstruction(-1007);
                }
                String serial;
                byte[] protectedKey;
                byte[] encryptedIntegrityKey;
                byte[] encryptedPrivateKey;
                try {
                    serial = ((ASN1String) sequence.getObjectAt(0)).getString();
                    protectedKey = ((DEROctetString) sequence.getObjectAt(1)).getOctets();
                    encryptedIntegrityKey = ((DEROctetString) sequence.getObjectAt(2)).getOctets();
                    encryptedPrivateKey = ((DEROctetString) sequence.getObjectAt(3)).getOctets();
                } catch (Exception e) {
                    return generalError(-1007);
                }
                // The transport key is the one created by buildPushRegistration; if it is missing
                // the decryption throws out of this method.
                String transportKey = cachedPreferences.getString("_transport_key", null);
                transportKey = decryptStoredValue(keystoreKeyAlias, transportKey);
                byte[] integrityKey = CryptoUtils.decryptBlocksDefault(encryptedIntegrityKey, CodecUtils.fromHex(transportKey));
                if (!verifyDigest(instructionSet, message, integrityKey)) {
                    return errorInstruction(-1013);
                }

                cachedPreferences.edit()
                        .putString("_serial_number", encryptStoredValue(keystoreKeyAlias, serial))
                        .putString("_protected_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(protectedKey)))
                        .putString("_message_integrity_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(integrityKey)))
                        .putString("_encrypted_private_key", encryptStoredValue(keystoreKeyAlias, new String(Base64.encode(encryptedPrivateKey))))
                        .commit();
                data = null;
                break;
            }
            // Level 100 needs a 64-character OTP and 44-character data; the message need not be a
            // MAC and may hold JSON credentials with a sign-in method and location.
            case 100: {
                if (otp == null || otp.length() != 64) {
                    return errorInstruction(-1010);
                }
                if (data == null || data.length() != 44) {
                    return errorInstruction(-1007);
                }
                // An empty or non-JSON message, or one without "l", ends the checks with no
                // location extracted.
                if (message == null || message.length() <= 0) {
                    break;
                }

                JSONObject credentials;
                try {
                    credentials = (JSONObject) new JSONTokener(message).nextValue();
                } catch (Exception e) {
                    credentials = null;
                }
                if (credentials == null) {
                    break;
                }
                userSignIn = credentials.optString("s", null);
                if (userSignIn != null && !userSignIn.equals("BIOMETRIC") && !userSignIn.equals("PIN") && !userSignIn.equals("FINGERPRINT") && !userSignIn.equals("FACE")) {
                    return errorInstruction(-1019);
                }
                String deviceCoordinates = credentials.optString("l", null);
                if (deviceCoordinates == null) {
                    break;
                }
                JSONObject locationJson;
                try {
                    locationJson = (JSONObject) new JSONTokener(deviceCoordinates).nextValue();
                } catch (Exception e) {
                    locationJson = null;
                }
                if (locationJson == null) {
                    break;
                }
                if (locationJson.optString("Lat", null) == null || locationJson.optString("Long", null) == null || locationJson.optString("Z", null) == null) {
                    return errorInstruction(-1019);
                }
                // Unlike the rules stored by level 982 and others, this location is only returned,
                // never stored.
                location = "\"Lat\":\"" + locationJson.optString("Lat", null) + "\",\"Long\":\"" + locationJson.optString("Long", null) + "\",\"Z\":\"" + locationJson.optString("Z", null) + "\"";
                if (locationJson.optString("N", null) != null) {
                    location = location + ",\"N\":\"" + locationJson.optString("N", null) + "\"";
                }
                location = "{" + location + "}";
                break;
            }

            // Level 196 is level 98 without the private key: a transport-key-encrypted integrity
            // key, a serial and a protected key.
            case 196: {
                ASN1Sequence sequence = parseAsn1(data);
                if (sequence == null || sequence.size() < 2) {
                    return errorInstruction(-1007);
                }
                String serial;
                byte[] protectedKey;
                byte[] encryptedIntegrityKey;
                try {
                    serial = ((ASN1String) sequence.getObjectAt(0)).getString();
                    protectedKey = ((DEROctetString) sequence.getObjectAt(1)).getOctets();
                    encryptedIntegrityKey = ((DEROctetString) sequence.getObjectAt(2)).getOctets();
                } catch (Exception e) {
                    return generalError(-1007);
                }
                String transportKey = cachedPreferences.getString("_transport_key", null);
                transportKey = decryptStoredValue(keystoreKeyAlias, transportKey);
                byte[] integrityKey = CryptoUtils.decryptBlocksDefault(encryptedIntegrityKey, CodecUtils.fromHex(transportKey));
                if (!verifyDigest(instructionSet, message, integrityKey)) {
                    return errorInstruction(-1013);
                }
                cachedPreferences.edit()
                        .putString("_serial_number", encryptStoredValue(keystoreKeyAlias, serial))
                        .putString("_message_integrity_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(integrityKey)))
                        .putString("_protected_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(protectedKey)))
                        .commit();
                data = null;
                break;
            }
            // Level 928 needs non-empty OTP and data that both decode as Base64, with -1010 and
            // -1007 as the respective failures.
            case 928: {
                if (otp == null || otp.length() == 0) {
                    return errorInstruction(-1010);
                }
                try {
                    if (Base64.decode(otp) == null) {
                        return errorInstruction(-1010);
                    }
                } catch (Exception e) {
                    return errorInstruction(-1010);
                }
                if (data == null || data.length() == 0) {
                    return errorInstruction(-1007);
                }
                try {
                    if (Base64.decode(data) == null) {
                        return errorInstruction(-1007);
                    }
                } catch (Exception e) {
                    return errorInstruction(-1007);
                }
                break;
            }
            // These levels need a valid MAC and an OTP of at least 16 characters, then store the
            // transaction.
            case 382:
            case 386: {
                if (!verifyIntegrity(instructionSet, message)) {
                    return errorInstruction(-1013);
                }
                if (otp == null || otp.length() < 16) {
                    return errorInstruction(-1010);
                }
                cachedPreferences.edit().putString("_transaction", encryptStoredValue(keystoreKeyAlias, data)).commit();
                break;
            }
            // Here the OTP must be a decimal number, returned as the timestamp; "12345" gives
            // 12345 and anything unparsable gives -1007.
            case 582:
            case 586: {
                if (!verifyIntegrity(instructionSet, message)) {
                    return errorInstruction(-1013);
                }
                try {
                    timestamp = Long.parseLong(otp);
                } catch (Throwable th) {
                    return generalError(-1007);
                }
                cachedPreferences.edit().putString("_transaction", encryptStoredValue(keystoreKeyAlias, data)).commit();
                otp = null;
                break;
            }
            default:
                return errorInstruction(-1007);
        }

        // Success result; data and OTP may have been replaced or cleared by the level handling
        // above.
        return new ProcResult(0, spiLevel, otp, data, timestamp, userSignIn, location, attributes, requester);
    }

    /**
     * Shared-key signing over the stored pending transaction alone.
     */
    public SdkResult authenticateWithPin(String partition, char[] pin) {
        return authenticateWithData(partition, pin, null);
    }

    /**
     * Signs the stored pending "_transaction" together with optional data using the partition's
     * shared key. The PIN is checked, or the ASN.1 key or identity form validated, the shared key
     * unwrapped, and computeSharedKeySignature produces the code and clears the transaction.
     */
    public SdkResult authenticateWithData(String partition, char[] pin, String data) {
        if (partition == null || partition.length() == 0) {
            return new SdkResult(-1001, null);
        }
        if (pin == null || pin.length == 0) {
            return new SdkResult(-1001, null);
        }
        ASN1Sequence pinSequence = parseAsn1(new String(pin));
        // A plain PIN of wrong length or failing checkPin gives -1001; a successful check resets
        // the attempt counter.
        if (pinSequence == null && (pin.length != settings.getPinLength() || !updatePinAttempts(partition, checkPin(partition, pin)))) {
            return new SdkResult(-1001, null);
        }
        String transaction = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_transaction", null));
        String encryptedKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_encrypted_key", null));
        String encodedSalt = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_salt", null));
        if (encryptedKey == null || encodedSalt == null) {
            return new SdkResult(-1001, null);
        }
        // At least one of a stored transaction and non-empty data is required.
        if ((transaction == null || transaction.length() == 0) && (data == null || data.length() == 0)) {
            return new SdkResult(-1001, null);
        }
        try {
            byte[] key = CodecUtils.fromHex(encryptedKey);
            byte[] pinKey;
            if (pinSequence == null) {
                pinKey = CryptoUtils.hashTruncated(utf8Encoder.encodeChars(pin, CharBufferEncoder.ClearPolicy.DONT), CodecUtils.fromHex(encodedSalt), key.length == 32 ? 32 : 24);
            } else {
                if (pinSequence.size() != 2) {
                    return new SdkResult(-1001, null);
                }
                byte[] derivedKey;
                boolean derived;
                try {
                    ((ASN1Integer) pinSequence.getObjectAt(0)).getPositiveValue();
                    derivedKey = CryptoUtils.hashTruncated(((DEROctetString) pinSequence.getObjectAt(1)).getOctets(), CodecUtils.fromHex(encodedSalt), key.length == 32 ? 32 : 24);
                    derived = true;
                } catch (Exception e) {
                    derivedKey = null;
                    derived = false;
                }
                if (!derived) {
                    // Identity key pair: the public part must match the stored BVN digest
                    byte[] identityPublicKey = ((DEROctetString) pinSequence.getObjectAt(0)).getOctets();
                    byte[] identityPrivateKey = ((DEROctetString) pinSequence.getObjectAt(1)).getOctets();
                    if (identityPublicKey == null || identityPublicKey.length == 0 || identityPrivateKey == null) {
                        return new SdkResult(-1015, null);
                    }
                    byte[] idpkHash = Arrays.copyOfRange(CryptoUtils.sha512(new byte[][]{identityPublicKey}), 0, 32);
                    // The stored partition "_bvn" value must equal the hex of the first 32 bytes
                    // of SHA-512 over the identity public key, ignoring case, otherwise -1015.
                    if (!decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_bvn", "")).toLowerCase()
                            .equals(CodecUtils.toHex(idpkHash).toLowerCase())) {
                        return new SdkResult(-1015, null);
                    }
                    pinKey = identityPrivateKey;
                } else {
                    pinKey = derivedKey;
                }
            }
            byte[] sharedKey = CryptoUtils.decryptBlocksDefault(key, pinKey);
            return computeSharedKeySignature(partition, data, sharedKey, transaction);
        } catch (Exception e) {
            return new SdkResult(-1001, null);
        }
    }

    /**
     * Computes a numeric signature over the transaction, data and a digest of stored signing
     * rules, in a mode chosen by key usage bits 4 and 8. The pending transaction and rules are
     * removed afterwards, and modes using the sequence counter save its incremented value.
     */
    private SdkResult computeSharedKeySignature(String partition, String data, byte[] key, String transaction) {
        if (key == null) {
            return new SdkResult(-1001, null);
        }
        if ((transaction == null || transaction.length() == 0) && (data == null || data.length() == 0)) {
            return new SdkResult(-1001, null);
        }
        String encodedSequenceNumber = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_sequence_number", null));
        int keyUsage = 0;
        try {
            keyUsage = Integer.parseInt(decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_key_usage", "0")), 16);
        } catch (Exception e) {
        }
        if (encodedSequenceNumber == null) {
            return new SdkResult(-1001, null);
        }
        try {
            byte[] sequenceNumber = CodecUtils.fromHex(encodedSequenceNumber);
            String signingEnforcement = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_user_signing_enforcement", null));
            byte[] enforcementHash;
            byte[] enforcementDigest;
            // The rules digest is the first 16 bytes of SHA-256 over the stored rules JSON, or
            // null when no rules are stored.
            if (signingEnforcement != null && (enforcementHash = CryptoUtils.sha256(new byte[][]{CryptoUtils.toUtf8Bytes(signingEnforcement)})) != null && enforcementHash.length >= 16) {
                enforcementDigest = Arrays.copyOfRange(enforcementHash, 0, 16);
            } else {
                enforcementDigest = null;
            }
            // Bit 2 of key usage (value 4) selects time-based signing, requiring a stored server
            // time difference.
            int timeBased = keyUsage & 4;
            int timeDigit;
            byte[] timeCounter;
            if (timeBased != 0) {
                SdkResult serverTimeDifference = getServerTimeDifference();
                if (serverTimeDifference.code == -1001) {
                    return new SdkResult(-1001, null);
                }
                long timeDifference = Long.parseLong(serverTimeDifference.value);
                long timeStep = (settings.getClock().currentMillis() + timeDifference) / 30000L;
                timeDigit = (int) (timeStep % 10L);
                timeCounter = new byte[8];
                ByteBuffer.wrap(timeCounter).order(ByteOrder.BIG_ENDIAN).putLong(timeStep);
            } else {
                timeDigit = 0;
                timeCounter = null;
            }
            String signature;
            SharedPreferences.Editor editor;
            // Key usage hex "0c" (12) uses counter and time, "04" time only, "01" neither counter
            // nor time, and "08" or "00" counter only; combined mode replaces the last digit with
            // the time step mod 10.
            if (timeBased != 0 && (keyUsage & 8) != 0) {
                String code = CryptoUtils.generateNumericCode(key,
                        key.length == 32 ? CryptoUtils.sha256(sequenceNumber, timeCounter, CryptoUtils.toUtf8Bytes(transaction), CryptoUtils.toUtf8Bytes(data), enforcementDigest)
                        : CryptoUtils.sha1(sequenceNumber, timeCounter, CryptoUtils.toUtf8Bytes(transaction), CryptoUtils.toUtf8Bytes(data), enforcementDigest), settings.getSignatureLength());
                signature = code.substring(0, code.length() - 1) + Integer.toString(timeDigit);
                CryptoUtils.incrementCounter(sequenceNumber);
                editor = cachedPreferences.edit().putString(partition + "_sequence_number", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(sequenceNumber))).remove("_transaction");
            } else if (timeBased != 0) {
                signature = CryptoUtils.generateNumericCode(key,
                        key.length == 32 ? CryptoUtils.sha256(timeCounter, CryptoUtils.toUtf8Bytes(transaction), CryptoUtils.toUtf8Bytes(data), enforcementDigest)
                        : CryptoUtils.sha1(timeCounter, CryptoUtils.toUtf8Bytes(transaction), CryptoUtils.toUtf8Bytes(data), enforcementDigest), settings.getSignatureLength());
                editor = cachedPreferences.edit().remove("_transaction");
            } else if ((keyUsage & 8) == 0 && keyUsage != 0) {
                signature = CryptoUtils.generateNumericCode(key,
                        key.length == 32 ? CryptoUtils.sha256(CryptoUtils.toUtf8Bytes(transaction), CryptoUtils.toUtf8Bytes(data), enforcementDigest)
                        : CryptoUtils.sha1(CryptoUtils.toUtf8Bytes(transaction), CryptoUtils.toUtf8Bytes(data), enforcementDigest), settings.getSignatureLength());
                editor = cachedPreferences.edit().remove("_transaction");
            } else {
                signature = CryptoUtils.generateNumericCode(key,
                        key.length == 32 ? CryptoUtils.sha256(sequenceNumber, CryptoUtils.toUtf8Bytes(transaction), CryptoUtils.toUtf8Bytes(data), enforcementDigest)
                        : CryptoUtils.sha1(sequenceNumber, CryptoUtils.toUtf8Bytes(transaction), CryptoUtils.toUtf8Bytes(data), enforcementDigest), settings.getSignatureLength());
                CryptoUtils.incrementCounter(sequenceNumber);
                editor = cachedPreferences.edit().putString(partition + "_sequence_number", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(sequenceNumber))).remove("_transaction");
            }
            // Signing rules are single-use: they are removed with the transaction in the same
            // commit.
            editor.remove("_user_signing_enforcement").commit();
            return new SdkResult(0, signature);
        } catch (Exception e) {
            return new SdkResult(-1001, null);
        }
    }

    /**
     * Signs the pending transaction and data with a partition private key. encryptedKey is Base64
     * text decrypted first with the transport key, then with an AES key derived from the PIN,
     * giving the key that decrypts the stored private key.
     */
    private SdkResult signWithAsymmetricKey(String partition, char[] pin, String data, String encryptedKey) {
        if (partition == null || partition.length() == 0) {
            return new SdkResult(-1001, null);
        }

        if (pin == null) {
            return new SdkResult(-1001, null);
        }

        ASN1Sequence sequence = parseAsn1(new String(pin));
        if (sequence == null) {
            // A plain PIN goes through length, checkPin and attempt counting; an ASN.1 form
            // replaces the PIN with its first element's string.
            if (pin.length != settings.getPinLength() || !updatePinAttempts(partition, checkPin(partition, pin))) {
                return new SdkResult(-1001, null);
            }
        } else {
            try {
                // If the first element is not a string the failure is ignored and the ASN.1 text
                // itself is used as the PIN.
                pin = ((ASN1String) sequence.getObjectAt(0)).getString().toCharArray();
            } catch (Exception e) {

            }
        }

        String transaction = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_transaction", null));
        String transportKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_transport_key", null));
        if (transportKey == null) {
            return new SdkResult(-1001, null);
        }

        String encPrivateKey = cachedPreferences.getString(partition + "_encrypted_private_key", null);
        encPrivateKey = decryptStoredValue(keystoreKeyAlias, encPrivateKey);
        if (encPrivateKey == null || encPrivateKey.length() == 0) {
            return new SdkResult(-1001, null);
        }

        if ((transaction == null || transaction.length() == 0) && (data == null || data.length() == 0)) {
            return new SdkResult(-1001, null);
        }

        byte[] unwrappingKey;
        byte[] keyBytes;
        byte[] privateKey;
        try {
            keyBytes = Base64.decode(encryptedKey.getBytes());
            unwrappingKey = CryptoUtils.decryptBlocksDefault(keyBytes, CodecUtils.fromHex(transportKey));
            keyBytes = CryptoUtils.deriveAesKey(pin);
            unwrappingKey = CryptoUtils.decryptBlocks(unwrappingKey, keyBytes, "AES");
            keyBytes = Base64.decode(encPrivateKey);
            privateKey = CryptoUtils.decryptWithIv(keyBytes, unwrappingKey);
        } catch (Exception e) {
            return new SdkResult(-1001, null);
        }
        if (privateKey == null || privateKey.length == 0) {
            return new SdkResult(-1001, null);
        }
        // The RSA signature is over SHA-256 of the transaction and data bytes.
        byte[] digest = CryptoUtils.sha256(CryptoUtils.toUtf8Bytes(transaction), CryptoUtils.toUtf8Bytes(data));
        final String signature = CryptoUtils.signSha256(privateKey, digest);
        if (signature == null || signature.length() == 0) {
            return new SdkResult(-1001, null);
        }
        // The global transaction and rules are removed, not any partition-prefixed copies.
        cachedPreferences.edit().remove("_transaction")
                .remove("_user_signing_enforcement").commit();
        return new SdkResult(0, signature);
    }

    /**
     * Completes a remote-key transaction with the one-time keys stored by the 83, 87, 181, 183 and
     * 187 levels. The PIN unwraps the transport key, which unwraps the one-time keys; the key from
     * "_encrypted_okr" becomes the partition's new PIN-wrapped key under a fresh salt, and the
     * other one-time key computes the signature.
     */
    private SdkResult signWithRemoteKey(String partition, char[] pin, String data) {
        if (partition == null || partition.length() == 0) {
            return new SdkResult(-1001, null);
        }

        if (pin == null) {
            return new SdkResult(-1001, null);
        }

        ASN1Sequence sequence = parseAsn1(new String(pin));
        if (sequence == null) {
            // A plain PIN must equal DEFAULT_PIN, have the configured length and pass checkPin
            // with attempt counting.
            if (!Arrays.equals(pin, DEFAULT_PIN) || pin.length != settings.getPinLength() || !updatePinAttempts(partition, checkPin(partition, pin))) {
                return new SdkResult(-1001, null);
            }
        }

        // This path reads the partition-prefixed transaction stored by the remote-key levels, not
        // the global one.
        String transaction = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_transaction", null));

        String encryptedOtk = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_encrypted_otk", null));
        String encryptedOkr = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_encrypted_okr", null));
        String encryptedTransportKeyHex = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_encrypted_transport_key", null));
        String encodedSalt = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_salt", null));
        if (encryptedOtk == null || encryptedOkr == null || encryptedTransportKeyHex == null || encodedSalt == null) {
            return new SdkResult(-1001, null);
        }

        if ((transaction == null || transaction.length() == 0) && (data == null || data.length() == 0)) {
            return new SdkResult(-1001, null);
        }

        try {
            byte[] salt;
            byte[] otk;
            byte[] pinKey;
            byte[] okr;
            byte[] transportKey;
            byte[] encryptedTransportKey;
            byte[] newKeyEncryptionKey;
            byte[] newTransportKeyEncryptionKey;
            byte[] counter;

            salt = CodecUtils.fromHex(encodedSalt);
            encryptedTransportKey = CodecUtils.fromHex(encryptedTransportKeyHex);
            // The PIN key size follows the stored encrypted transport key: 32 bytes for a 32-byte
            // key, otherwise 24.
            if (sequence == null) {
                pinKey = CryptoUtils.hashTruncated(utf8Encoder.encodeChars(pin, CharBufferEncoder.ClearPolicy.DONT), salt, encryptedTransportKey.length == 32 ? 32 : 24);
            } else if (sequence.size() == 2) {
                try {
                    ((ASN1Integer) sequence.getObjectAt(0)).getPositiveValue();
                    pinKey = CryptoUtils.hashTruncated(((DEROctetString) sequence.getObjectAt(1)).getOctets().clone(), salt, encryptedTransportKey.length == 32 ? 32 : 24);
                } catch (Exception e) {
                    return new SdkResult(-1001, null);
                }
            } else {
                return new SdkResult(-1001, null);
            }
            transportKey = CryptoUtils.decryptBlocksDefault(encryptedTransportKey, pinKey);
            okr = CryptoUtils.decryptBlocksDefault(CodecUtils.fromHex(encryptedOkr), transportKey);
            if (okr == null) {
                return new SdkResult(-1001, null);
            }
            otk = CryptoUtils.decryptBlocksDefault(CodecUtils.fromHex(encryptedOtk), transportKey);

            // A new 24-byte salt replaces the old one; the rekeyed okr and transport key, the
            // validation number and the counter are all written with it in one commit.
            salt = CryptoUtils.randomKey24(settings.getRandomSource());
            if (sequence == null) {
                newKeyEncryptionKey = CryptoUtils.hashTruncated(utf8Encoder.encodeChars(pin, CharBufferEncoder.ClearPolicy.DONT), salt, okr.length == 32 ? 32 : 24);
            } else {
                try {
                    newKeyEncryptionKey = CryptoUtils.hashTruncated(((DEROctetString) sequence.getObjectAt(1)).getOctets().clone(), salt, okr.length == 32 ? 32 : 24);
                } catch (Exception e) {
                    return new SdkResult(-1001, null);
                }
            }
            SharedPreferences.Editor editor = cachedPreferences.edit();
            editor.putString(partition + "_salt", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(salt)));
            if (sequence == null && settings.getPpv() > 0) {
                int pvn = CryptoUtils.sha512Otp(pin, salt, settings.getPpv());
                editor.putString(partition + "_pin_validation_number", encryptStoredValue(keystoreKeyAlias, CryptoUtils.encodeCounter(pvn)));
                editor.putString(partition + "_sdk_version", encryptStoredValue(keystoreKeyAlias, "23.2"));
            }
            okr = CryptoUtils.encryptBlocksDefault(okr, newKeyEncryptionKey);
            editor.putString(partition + "_encrypted_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(okr)));

            // This is the only call passing ClearPolicy.DO and the last use of the PIN characters
            // in this method.
            if (sequence == null) {
                newTransportKeyEncryptionKey = CryptoUtils.hashTruncated(utf8Encoder.encodeChars(pin, CharBufferEncoder.ClearPolicy.DO), salt, transportKey.length == 32 ? 32 : 24);
            } else {
                try {
                    newTransportKeyEncryptionKey = CryptoUtils.hashTruncated(((DEROctetString) sequence.getObjectAt(1)).getOctets(), salt, transportKey.length == 32 ? 32 : 24);
                } catch (Exception e) {
                    return new SdkResult(-1001, null);
                }
            }
            transportKey = CryptoUtils.encryptBlocksDefault(transportKey, newTransportKeyEncryptionKey);
            editor.putString(partition + "_encrypted_transport_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(transportKey)));

            // The counter restarts at 2, matching activation, which uses counters 0 and 1 for the
            // confirmation code.
            counter = new byte[8];
            counter[7] = (byte) 0x02;

            editor.putString(partition + "_sequence_number", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(counter)));

            String signature = CryptoUtils.generateNumericCode(otk, otk.length == 32 ? CryptoUtils.sha256(CryptoUtils.toUtf8Bytes(transaction), CryptoUtils.toUtf8Bytes(data)) : CryptoUtils.sha1(CryptoUtils.toUtf8Bytes(transaction), CryptoUtils.toUtf8Bytes(data)), settings.getSignatureLength());
            // The one-time keys and the partition transaction and rules are removed in the final
            // commit, so each delivered pair signs once.
            editor.remove(partition + "_encrypted_okr").remove(partition + "_encrypted_otk").remove(partition + "_transaction").remove(partition + "_user_signing_enforcement").commit();
            return new SdkResult(0, signature);
        } catch (Exception e) {
            return new SdkResult(-1001, null);
        }
    }


    /**
     * A null key type gives -1006; otherwise the call is routed by type.
     */
    public SdkResult authenticateByKeyType(String partition, char[] pin, String data, KeyType keyType, String transactionNumber) {
        if (keyType == null) {
            return new SdkResult(-1006, null);
        }
        return dispatchByKeyType(partition, pin, data, keyType, transactionNumber);
    }
    /**
     * SHARED_KEY uses authenticateWithData, ASYMETRIC_KEY signWithAsymmetricKey with the
     * transaction number as its encrypted key, REMOTE_KEY signWithRemoteKey.
     */
    private SdkResult dispatchByKeyType(String partition, char[] pin, String data, KeyType keyType, String transactionNumber) {
        if (KeyType.SHARED_KEY.equals(keyType)) {
            return authenticateWithData(partition, pin, data);
        } else if (KeyType.ASYMETRIC_KEY.equals(keyType)) {
            return signWithAsymmetricKey(partition, pin, data, transactionNumber);
        } else if (KeyType.REMOTE_KEY.equals(keyType)) {
            return signWithRemoteKey(partition, pin, data);
        }
        return new SdkResult(-1006, null);
    }



    /**
     * Stores server time minus device time in milliseconds; server 1,000,060,000 against device
     * 1,000,000,000 stores 60000, which time-based codes and the level 484 expiry check add to the
     * device clock.
     */
    public SdkResult syncServerTime(String serverTime) {
        if (serverTime == null) {
            return new SdkResult(-1001, null);
        }
        long serverMillis = 0;
        try {
            serverMillis = Long.parseLong(serverTime);
        } catch (Exception e) {
            return new SdkResult(-1001, null);
        }
        long timeDifference = serverMillis - settings.getClock().currentMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cachedPreferences.edit().putString("_server_time_difference", encryptStoredValue(keystoreKeyAlias, timeDifference + "")).commit();
        } else {
            cachedPreferences.edit().putLong("_server_time_difference", timeDifference).commit();
        }
        return new SdkResult(0, null);

    }

    /**
     * Checks a PIN and counts the attempt. Text containing "|" is split at the last "|": the first
     * part must match the stored key, and the second part must be either the same plain PIN or an
     * ASN.1 identity pair whose key bytes equal the key derived from the first part.
     */
    public SdkResult verifyPin(String partition, char[] pin) {
        if (partition == null || partition.trim().length() == 0 || pin == null || pin.length == 0) {
            return new SdkResult(-2002, null);
        }

        if (new String(pin).contains("|")) {
            // "<pin>|<new pin or pin key>": both parts must match the stored key
            String encodedSalt = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_salt", null));
            String encryptedKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_encrypted_key", null));
            if (encryptedKey == null || encodedSalt == null) {
                return new SdkResult(-1001, null);
            }

            byte[] encryptedKeyBytes = CodecUtils.fromHex(encryptedKey);
            char[] firstPin;
            try {
                String pinText = new String(pin);
                // "246810|246810" has first part "246810", which must have the configured PIN
                // length, otherwise -2002.
                String firstPart = pinText.substring(0, pinText.lastIndexOf("|"));
                firstPin = firstPart.toCharArray();
                if (firstPin == null || firstPin.length != settings.getPinLength()) {
                    return new SdkResult(-2002, null);
                }
                byte[] pinKey = CryptoUtils.hashTruncated(utf8Encoder.encodeChars(firstPin, CharBufferEncoder.ClearPolicy.DONT), CodecUtils.fromHex(encodedSalt), encryptedKeyBytes.length == 32 ? 32 : 24);
                pinText = pinText.substring(pinText.lastIndexOf("|") + 1);
                ASN1Sequence pinSequence = parseAsn1(pinText);
                // An ASN.1 second part must have two elements; its public key must match the
                // stored bvn hash and its second element must equal the derived PIN key byte for
                // byte.
                if (pinSequence != null && pinSequence.size() != 2) {
                    return new SdkResult(-3001, null);
                } else if (pinSequence == null && (pinText == null || pinText.length() != settings.getPinLength())) {
                    return new SdkResult(-2002, null);
                } else if (pinSequence != null) {
                    byte[] identityPublicKey = ((DEROctetString) pinSequence.getObjectAt(0)).getOctets();
                    byte[] encodedPinKey = ((DEROctetString) pinSequence.getObjectAt(1)).getOctets();
                    if (identityPublicKey == null || identityPublicKey.length == 0 || pinKey == null) {
                        return new SdkResult(-3001, null);
                    }
                    byte[] identityHash = Arrays.copyOfRange(CryptoUtils.sha512(new byte[][]{identityPublicKey}), 0, 32);
                    String storedIdentityHash = cachedPreferences.getString(partition + "_bvn", "");
                    storedIdentityHash = decryptStoredValue(keystoreKeyAlias, storedIdentityHash);
                    if (!storedIdentityHash.toLowerCase().equals(CodecUtils.toHex(identityHash).toLowerCase())) {
                        return new SdkResult(-3001, null);
                    } else {
                        // A mismatch here counts as a failed attempt before returning -3001.
                        if (!Arrays.equals(pinKey, encodedPinKey)) {
                            updatePinAttempts(partition, false);
                            return new SdkResult(-3001, null);
                        }
                    }
                } else {
                    if (!new String(firstPin).equals(pinText)) {
                        updatePinAttempts(partition, false);
                        return new SdkResult(-3001, null);
                    }
                }
            } catch (Exception e) {
                return new SdkResult(-1001, null);
            }
            if (decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_encrypted_key", null)) == null) {
                return new SdkResult(-1001, null);
            }
            // The first part still goes through checkPin with attempt counting, so its validation
            // number must also match.
            if (!updatePinAttempts(partition, checkPin(partition, firstPin))) {
                return new SdkResult(-3001, null);
            }
            return new SdkResult();
        } else {
            if (pin.length != settings.getPinLength()) {
                return new SdkResult(-2002, null);
            }
            String encryptedKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_encrypted_key", null));
            if (encryptedKey == null) {
                return new SdkResult(-1001, null);
            }

            if (!updatePinAttempts(partition, checkPin(partition, pin))) {
                return new SdkResult(-3001, null);
            }
            return new SdkResult();
        }
    }

    /**
     * Fixed version numbers followed by the configured issuer.
     */
    public String getVersionString() {
        return "23.2.24.46360." + settings.getIssuer();
    }

    /**
     * Activation with no type uses the general path in activateWithType.
     */
    public SdkResult activate(String partition, String data, char[] pin) {
        ActivationType activationType = null;
        return activateWithType(partition, data, pin, activationType);
    }

    /**
     * Activates a partition. Type 84 creates new message keys and returns them encrypted for the
     * server. Otherwise the activation code, a "figaro"-based unlock code or "USE_TRANSPORT_KEY"
     * unwraps a protected shared key, which is rewrapped under the chosen PIN with a new salt,
     * counter 2 and full attempts, and an 8- to 16-digit confirmation code is returned.
     */
    public SdkResult activateWithType(
            String partition,
            String data,
            char[] pin,
            ActivationType activationType) {

        final String figaroContent = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_figaro_content", null));
        if (partition == null || partition.length() == 0) {
            return new SdkResult(-1001, null);
        }

        // Type 84 stores a new random integrity key and returns the Base64 DEK with an
        // RSA-encrypted DER sequence of DEK and integrity key under the SERVER_ENC key; the
        // integrity key is saved before the public key is read, so later failures leave it stored.
        if (ActivationType.ACTIVATION_TYPE_84.equals(activationType)) {
            byte[] dekBytes = CryptoUtils.randomDigestBytes(24, settings.getRandomSource());
            if (dekBytes == null || dekBytes.length == 0) {
                return new SdkResult(-1001, null);
            }
            String dek = new String(Base64.encode(dekBytes));
            byte[] integrityKey = CryptoUtils.randomDigestBytes(16, settings.getRandomSource());
            if (integrityKey == null || integrityKey.length == 0) {
                return new SdkResult(-1001, null);
            }
            final String integrityKeyHex = CodecUtils.toHex(integrityKey);
            cachedPreferences.edit().putString("_message_integrity_key", encryptStoredValue(keystoreKeyAlias, integrityKeyHex)).commit();

            ASN1EncodableVector keyVector = new ASN1EncodableVector();
            keyVector.add(new DEROctetString(dekBytes));
            keyVector.add(new DEROctetString(integrityKey));
            ASN1Object keySequence = new DERSequence(keyVector);
            try {
                byte[] encodedKeys = keySequence.getEncoded();
                PrefsKeyStore keyHolder = getKeyHolder("SERVER_ENC");
                byte[] key = keyHolder.readPublicKey(cachedPreferences, keystoreKeyAlias);
                if (key == null) {
                    return new SdkResult(-1001, null);
                }
                try {
                    CryptoProvider cryptoProvider = new RsaCryptoProvider(settings.getRandomSource());
                    CryptoProvider.CipherOperation cipherOperation = cryptoProvider.newCipher(keyHolder.getKeyName(), key);
                    if (cipherOperation != null) {
                        final String activationData = CodecUtils.toBase64(cipherOperation.process(encodedKeys));
                        if (activationData != null) {
                            return new SdkResult(0, "activateKey=" + dek + "&activationData=" + activationData);
                        }
                    }
                    return new SdkResult(-1001, null);
                } catch (GeneralSecurityException e) {
                    return new SdkResult(-1001, null);
                }
            } catch (Exception e) {
                return new SdkResult(-1001, null);
            }
        }

        boolean lite = false;
        boolean transport = false;
        if (data == null) {
            return new SdkResult(-4002, null);
        }
        // With "figaro" content stored, data of unlock-code length is treated as that code and
        // replaced by the hex activation key from decryptSignedPayload.
        if (figaroContent != null && data.length() == settings.getUnlockCodeLength()) {
            data = decryptSignedPayload(figaroContent, data);
            if (data == null) {
                return new SdkResult(-1001, null);
            }
            lite = true;
        } else if (data.equals("USE_TRANSPORT_KEY")) {
            data = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_transport_key", null));
            if (data == null) {
                return new SdkResult(-3001, null);
            }
            transport = true;
        } else if (!(data.length() == 16 || data.length() == 32 || data.length() == 24 || data.length() == 44)) {
            return new SdkResult(-4002, null);
        }

        if (pin == null) {
            return new SdkResult(-3001, null);
        }

        // A plain PIN must have the configured length, allowed characters and not be weak; type 93
        // also requires DEFAULT_PIN. An ASN.1 PIN must be an INTEGER followed by an octet string.
        ASN1Sequence sequence = parseAsn1(new String(pin));
        if (sequence == null) {
            if (pin.length != settings.getPinLength()) {
                return new SdkResult(-3001, null);
            }
            if (!isValidPinChars(pin) || isWeakPin(pin)) {
                return new SdkResult(-3001, null);
            }
            if (ActivationType.ACTIVATION_TYPE_93.equals(activationType) && !Arrays.equals(pin, DEFAULT_PIN)) {
                return new SdkResult(-3001, null);
            }
        } else if (sequence.size() != 2) {
            return new SdkResult(-3001, null);
        } else {
            try {
                ((ASN1Integer) sequence.getObjectAt(0)).getPositiveValue();
                byte[] pinKey = ((DEROctetString) sequence.getObjectAt(1)).getOctets();
            } catch (Exception e) {
                return new SdkResult(-3001, null);
            }
        }
        try {
            // Type 93 uses the partition serial and the four-element protected key from
            // storeProtectedKey, with data as a Base64 32-byte activation key.
            if (ActivationType.ACTIVATION_TYPE_93.equals(activationType)) {
                String encodedSerialNumber = cachedPreferences.getString(partition + "_serial_number", null);
                String serialNumber = decryptStoredValue(keystoreKeyAlias, encodedSerialNumber);
                if (serialNumber == null) {
                    // A serial shorter than 7 characters is refused, as in the general path.
                    return new SdkResult(-1001, null);
                } else if (serialNumber.length() < 7) {
                    return new SdkResult(-1001, null);
                }
                String privateKey = cachedPreferences.getString(partition + "_protected_key", null);
                privateKey = decryptStoredValue(keystoreKeyAlias, privateKey);
                if (privateKey == null) {
                    return new SdkResult(-1001, null);
                }
                if (privateKey.length() == 0) {
                    return new SdkResult(-1001, null);
                }

                ASN1Sequence pkSequence = parseAsn1(privateKey);

                if (pkSequence == null || pkSequence.size() < 4) {
                    return new SdkResult(-1001, null);
                }
                byte[] activationKey = Base64.decode(data);
                if (activationKey != null && activationKey.length == 32) {
                    byte[] transportKey, sharedKey;
                    String tokenOTP;
                    // Elements 1 and 3 of the stored sequence are the shared key and transport
                    // key, both encrypted under the activation key.
                    sharedKey = CryptoUtils.decryptBlocksDefault(((DEROctetString) pkSequence.getObjectAt(1)).getOctets(), activationKey);
                    transportKey = CryptoUtils.decryptBlocksDefault(((DEROctetString) pkSequence.getObjectAt(3)).getOctets(), activationKey);
                    if (sharedKey == null || transportKey == null) {
                        return new SdkResult(-1001, null);
                    }
                    byte[] salt = CryptoUtils.randomKey24(settings.getRandomSource());
                    byte[] pinKey;
                    if (sequence == null) {
                        pinKey = CryptoUtils.hashTruncated(utf8Encoder.encodeChars(pin, CharBufferEncoder.ClearPolicy.DONT), salt, sharedKey.length == 32 ? 32 : 24);
                    } else {
                        pinKey = CryptoUtils.hashTruncated(((DEROctetString) sequence.getObjectAt(1)).getOctets().clone(), salt, sharedKey.length == 32 ? 32 : 24);
                    }
                    byte[] encryptedKey = CryptoUtils.encryptBlocksDefault(sharedKey, pinKey);
                    if (sequence == null) {
                        pinKey = CryptoUtils.hashTruncated(utf8Encoder.encodeChars(pin, CharBufferEncoder.ClearPolicy.DONT), salt, transportKey.length == 32 ? 32 : 24);
                    } else {
                        pinKey = CryptoUtils.hashTruncated(((DEROctetString) sequence.getObjectAt(1)).getOctets(), salt, transportKey.length == 32 ? 32 : 24);
                    }
                    byte[] encryptedTransportKey = CryptoUtils.encryptBlocksDefault(transportKey, pinKey);

                    // The confirmation code joins the 8-digit codes for counters 0 and 1 and keeps
                    // the first confCodeLength digits; with length 6 only the first code
                    // contributes, and a length above 16 throws and gives -1001.
                    byte[] counter = new byte[8];
                    tokenOTP = CryptoUtils.generateNumericCode(sharedKey, counter, 8);
                    counter[7] = (byte) 0x01;
                    tokenOTP += CryptoUtils.generateNumericCode(sharedKey, counter, 8);
                    counter[7] = (byte) 0x02;
                    tokenOTP = tokenOTP.substring(0, settings.getConfCodeLength());

                    SharedPreferences.Editor editor = cachedPreferences.edit();
                    editor.putString(partition + "_salt", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(salt)));
                    editor.putString(partition + "_encrypted_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(encryptedKey)));
                    editor.putString(partition + "_encrypted_transport_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(encryptedTransportKey)));
                    editor.remove(partition + "_protected_key");

                    editor.putString(partition + "_sequence_number", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(counter)));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        editor.putString(partition + "_pin_attempts", encryptStoredValue(keystoreKeyAlias, settings.getMaxAttempts() + ""));
                    } else {
                        editor.putInt(partition + "_pin_attempts", settings.getMaxAttempts());
                    }
                    if (sequence == null && settings.getPpv() > 0) {
                        int pvn = CryptoUtils.sha512Otp(pin, salt, settings.getPpv());
                        editor.putString(partition + "_pin_validation_number", encryptStoredValue(keystoreKeyAlias, CryptoUtils.encodeCounter(pvn)));
                        editor.putString(partition + "_sdk_version", encryptStoredValue(keystoreKeyAlias, "23.2"));
                    }
                    editor.commit();
                    return new SdkResult(0, tokenOTP);
                } else {
                    return new SdkResult(-4002, null);
                }
            } else {
                // The general path uses the global serial and, unless activated by transport key
                // or unlock code, the partition's protected key.
                String encodedSerialNumber = cachedPreferences.getString("_serial_number", null);
                String serialNumber = decryptStoredValue(keystoreKeyAlias, encodedSerialNumber);
                if (serialNumber == null) {
                    return new SdkResult(-1001, null);
                } else if (serialNumber.length() < 7) {
                    return new SdkResult(-1001, null);
                }

                // The last four digits of a 16 digit activation code are check digits
                if (data.length() == 16 && transport == false) {
                    final byte[] codeDigits;
                    String codeBody = data.substring(0, 12);
                    String issuer = settings.getIssuer();
                    String checkText = codeBody + issuer + serialNumber + "01";
                    codeDigits = checkText.getBytes();
                    for (int i = 0; i < codeDigits.length; i++) {
                        // Each character's byte is reduced by 0x30, so digits become values 0 to 9
                        // and other characters become other byte values.
                        codeDigits[i] -= 0x30;
                    }
                    byte[] checkHash = CryptoUtils.sha1(new byte[][]{codeDigits});
                    byte[] checkDigits = new byte[4];
                    System.arraycopy(checkHash, 0, checkDigits, 0, 4);

                    for (int i = 0; i < 4; i++) {
                        // Each of the first four SHA-1 bytes becomes an ASCII digit: byte 0xAB
                        // (171) gives 171 mod 10 = 1, so '1'.
                        checkDigits[i] = (byte) (((checkDigits[i] & 0x000000FF) % 10) | 0x30);
                    }
                    String checkDigitText = new String(checkDigits);
                    checkText = codeBody + checkDigitText;
                    if (!data.equalsIgnoreCase(checkText)) {
                        return new SdkResult(-4002, null);
                    }
                }

                byte[] salt = CryptoUtils.randomKey24(settings.getRandomSource());

                String privateKey;
                if (transport == true)
                    privateKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_protected_key", null));
                else
                    privateKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_protected_key", null));
                if (privateKey == null) {
                    return new SdkResult(-1001, null);
                }
                if (privateKey.length() == 0) {
                    return new SdkResult(-1001, null);
                }
                byte[] activationKey;
                // A 16-digit code becomes 16 key bytes, each digit doubled: "7" becomes 14.
                if (data.length() == 16) {
                    activationKey = data.getBytes();
                    for (int i = 0; i < activationKey.length; i++) {
                        activationKey[i] -= 0x30;
                        activationKey[i] *= 2;
                    }
                } else if (data.length() == 48 || transport == true || lite == true) {
                    activationKey = CodecUtils.fromHex(data);
                } else {
                    activationKey = Base64.decode(data);
                    if (activationKey.length != 24) {
                        return new SdkResult(-4002, null);
                    }

                }

                byte[] protectedKeyBytes = CodecUtils.fromHex(privateKey);
                // The protected key, stored as hex by storeProtectedKey or the instruction levels,
                // is decrypted with the activation key.
                byte[] sharedKey = CryptoUtils.decryptBlocksDefault(protectedKeyBytes, activationKey);
                byte[] pinKey;
                if (sequence == null) {
                    pinKey = CryptoUtils.hashTruncated(utf8Encoder.encodeChars(pin, CharBufferEncoder.ClearPolicy.DONT), salt, sharedKey.length == 32 ? 32 : 24);
                } else {
                    pinKey = CryptoUtils.hashTruncated(((DEROctetString) sequence.getObjectAt(1)).getOctets(), salt, sharedKey.length == 32 ? 32 : 24);
                }
                byte[] encryptedKey = CryptoUtils.encryptBlocksDefault(sharedKey, pinKey);

                byte[] counter = new byte[8];
                String tokenOTP = CryptoUtils.generateNumericCode(sharedKey, counter, 8);
                counter[7] = (byte) 0x01;
                tokenOTP += CryptoUtils.generateNumericCode(sharedKey, counter, 8);
                counter[7] = (byte) 0x02;
                tokenOTP = tokenOTP.substring(0, settings.getConfCodeLength());

                SharedPreferences.Editor editor = cachedPreferences.edit();
                editor.putString(partition + "_salt", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(salt)));
                editor.putString(partition + "_encrypted_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(encryptedKey)));
                // Both protected key copies and the "figaro" content are removed so the activation
                // material cannot be reused.
                editor.remove("_protected_key");
                editor.remove(partition + "_protected_key");
                editor.remove("_figaro_content");

                editor.putString(partition + "_sequence_number", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(counter)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    editor.putString(partition + "_pin_attempts", encryptStoredValue(keystoreKeyAlias, settings.getMaxAttempts() + ""));
                } else {
                    editor.putInt(partition + "_pin_attempts", settings.getMaxAttempts());
                }
                if (sequence == null && settings.getPpv() > 0) {
                    int pvn = CryptoUtils.sha512Otp(pin, salt, settings.getPpv());
                    editor.putString(partition + "_pin_validation_number", encryptStoredValue(keystoreKeyAlias, CryptoUtils.encodeCounter(pvn)));
                    editor.putString(partition + "_sdk_version", encryptStoredValue(keystoreKeyAlias, "23.2"));
                }
                // a private key stored without partition is moved to the partition
                privateKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString("_encrypted_private_key", null));
                if (privateKey != null) {
                    editor.remove("_encrypted_private_key");
                    editor.putString(partition + "_encrypted_private_key", encryptStoredValue(keystoreKeyAlias, privateKey));
                }
                editor.commit();
                return new SdkResult(0, tokenOTP);
            }
        } catch (Exception e) {
            return new SdkResult(-1001, null);
        }
    }

    /**
     * Rewraps the partition's shared key under a new PIN or key with a new salt and resets
     * attempts. Partitions holding a private key give -1008; the old PIN is checked with attempt
     * counting when plain.
     */
    public SdkResult changePin(String partition, char[] pin, char[] newPin) {
        if (partition == null) {
            return new SdkResult(-1001, null);
        }

        if (decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_encrypted_private_key", null)) != null) {
            return new SdkResult(-1008, null);
        }
        if (pin == null || newPin == null) {
            return new SdkResult(-3001, null);
        }
        ASN1Sequence sequence = parseAsn1(new String(pin));
        if (sequence == null) {
            if (pin.length != settings.getPinLength()) {
                return new SdkResult(-3001, null);
            } else if (!updatePinAttempts(partition, checkPin(partition, pin))) {
                return new SdkResult(-3001, null);
            }
        }

        String encodedSalt = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_salt", null));
        String encryptedKey = decryptStoredValue(keystoreKeyAlias, cachedPreferences.getString(partition + "_encrypted_key", null));
        if (encryptedKey == null || encodedSalt == null) {
            return new SdkResult(-1001, null);
        }

        byte[] encryptedKeyBytes = CodecUtils.fromHex(encryptedKey);
        byte[] pinKey;
        if (sequence == null) {
            pinKey = CryptoUtils.hashTruncated(utf8Encoder.encodeChars(pin, CharBufferEncoder.ClearPolicy.DONT), CodecUtils.fromHex(encodedSalt), encryptedKeyBytes.length == 32 ? 32 : 24);
        } else {
            if (sequence.size() != 2) {
                return new SdkResult(-1001, null);
            }
            boolean derived = false;
            try {
                ((ASN1Integer) sequence.getObjectAt(0)).getPositiveValue();
                pinKey = CryptoUtils.hashTruncated(((DEROctetString) sequence.getObjectAt(1)).getOctets(), CodecUtils.fromHex(encodedSalt), encryptedKeyBytes.length == 32 ? 32 : 24);
                derived = true;
            } catch (Exception e) {
                pinKey = null;
            }
            // For an identity pair the second element is used directly as the old wrapping key
            // once its public key matches the stored bvn hash.
            if (!derived) {
                // Identity key pair: the public part must match the stored BVN digest
                byte[] identityPublicKey = ((DEROctetString) sequence.getObjectAt(0)).getOctets();
                pinKey = ((DEROctetString) sequence.getObjectAt(1)).getOctets();

                if (identityPublicKey == null || identityPublicKey.length == 0 || pinKey == null) {
                    return new SdkResult(-1001, null);
                }

                byte[] idpkHash = Arrays.copyOfRange(CryptoUtils.sha512(new byte[][]{identityPublicKey}), 0, 32);
                String encodedStoredIdentityHash = cachedPreferences.getString(partition + "_bvn", "");
                encodedStoredIdentityHash = decryptStoredValue(keystoreKeyAlias, encodedStoredIdentityHash);
                String encodedBvn = CodecUtils.toHex(idpkHash);
                if (!encodedStoredIdentityHash.toLowerCase().equals(encodedBvn.toLowerCase())) {
                    return new SdkResult(-1001, null);
                }
            }
        }
        try {
            byte[] sharedKey = CryptoUtils.decryptBlocksDefault(CodecUtils.fromHex(encryptedKey), pinKey);
            byte[] salt = CryptoUtils.randomKey24(settings.getRandomSource());
            // A plain new PIN must have the configured length, allowed characters and not be weak;
            // an ASN.1 one must be an INTEGER plus octet string, and a failed cast throws and
            // gives -1001.
            sequence = parseAsn1(new String(newPin));
            if (sequence == null) {
                if (newPin.length != settings.getPinLength()) {
                    return new SdkResult(-3001, null);
                }
                if (!isValidPinChars(newPin) || isWeakPin(newPin)) {
                    return new SdkResult(-3001, null);
                }

                pinKey = CryptoUtils.hashTruncated(utf8Encoder.encodeChars(newPin, CharBufferEncoder.ClearPolicy.DONT), salt, sharedKey.length == 32 ? 32 : 24);
            } else {
                if (sequence.size() != 2) {
                    return new SdkResult(-1001, null);
                }
                ((ASN1Integer) sequence.getObjectAt(0)).getPositiveValue();
                pinKey = CryptoUtils.hashTruncated(((DEROctetString) sequence.getObjectAt(1)).getOctets(), salt, sharedKey.length == 32 ? 32 : 24);
            }
            encryptedKeyBytes = CryptoUtils.encryptBlocksDefault(sharedKey, pinKey);
            SharedPreferences.Editor editor = cachedPreferences.edit();
            // A plain new PIN gets a new validation number under the new salt; a key-form PIN has
            // its validation number removed, so checkPin then rejects plain PINs unless PPV is 0.
            if (sequence == null && settings.getPpv() > 0) {
                int pvn = CryptoUtils.sha512Otp(newPin, salt, settings.getPpv());
                editor.putString(partition + "_pin_validation_number", encryptStoredValue(keystoreKeyAlias, CryptoUtils.encodeCounter(pvn)));
                editor.putString(partition + "_sdk_version", encryptStoredValue(keystoreKeyAlias, "23.2"));
            }
            if (sequence != null && sequence.size() == 2) {
                // This commit also writes any entries already put on the editor; the rest are
                // committed at the end.
                editor.remove(partition + "_pin_validation_number").commit();
            }
            editor.putString(partition + "_encrypted_key", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(encryptedKeyBytes)));
            editor.putString(partition + "_salt", encryptStoredValue(keystoreKeyAlias, CodecUtils.toHex(salt)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                editor.putString(partition + "_pin_attempts", encryptStoredValue(keystoreKeyAlias, settings.getMaxAttempts() + ""));
            } else {
                editor.putInt(partition + "_pin_attempts", settings.getMaxAttempts());
            }
            editor.commit();
        } catch (Exception e) {
            return new SdkResult(-1001, null);
        }
        return new SdkResult();
    }

    /**
     * ACTIVATION_TYPE_84 requests new message keys for the server; ACTIVATION_TYPE_93 activates
     * from the partition's four-element protected key with DEFAULT_PIN.
     */
    public enum ActivationType {
        ACTIVATION_TYPE_84,
        ACTIVATION_TYPE_93,
    }
    /**
     * Selects which signing path authenticateByKeyType uses.
     */
    public enum KeyType {
        SHARED_KEY,
        ASYMETRIC_KEY,
        REMOTE_KEY
    }
    /**
     * The only digest mode digestPin accepts.
     */
    public enum DigestMode {
        DIGEST
    }
}
