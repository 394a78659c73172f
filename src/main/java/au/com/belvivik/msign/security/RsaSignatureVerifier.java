/*
 * Verifies SHA256withRSA signatures over UTF-8 text, accepting the public key in three ASN.1
 * forms, and also supplies two cached AES/CBC/PKCS7Padding Cipher instances. verifySignature
 * base64-decodes the key string and passes the bytes to verifyRsaSignature. That method parses the
 * key with parsePublicKey, verifies the signature, and turns any exception into false. Each Cipher
 * is stored in a static field on its first request, and every later call returns that same object.
 */
package au.com.belvivik.msign.security;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;

public class RsaSignatureVerifier {

    private static Cipher decryptCipher;
    private static Cipher encryptCipher;

    /**
     * Null input gives null. Signature.update then throws, and verifyRsaSignature turns that into
     * false.
     */
    static byte[] toUtf8Bytes(String text) {
        if (text != null) {
            try {
                return text.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                return text.getBytes();
            }
        } else {
            return null;
        }
    }

    /**
     * The cached instance is shared by every caller, so each caller must init it with its own
     * mode, key and IV before use. A missing algorithm becomes a RuntimeException.
     */
    public static Cipher getDecryptCipher() {
        try {
            if (null == decryptCipher) {
                decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
        return decryptCipher;
    }

    /**
     * This is a separate instance from the decrypt cipher, so initialising one for encryption does
     * not reset the other's state.
     */
    public static Cipher getEncryptCipher() {
        try {
            if (null == encryptCipher) {
                encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
        return encryptCipher;
    }

    // Accepts a PKCS#1 RSA key (modulus, exponent), an X.509 SubjectPublicKeyInfo or an X.509 certificate.
    static PublicKey parsePublicKey(byte[] publicKeyAssemblyBytes) throws NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {
        ASN1Primitive asn1Object;
        try {
            ASN1InputStream asn1InputStream = new ASN1InputStream(publicKeyAssemblyBytes);
            asn1Object = asn1InputStream.readObject();
            asn1InputStream.close();
        } catch (Exception ex) {
            // Any parse failure, including truncated DER, is reported as InvalidKeySpecException.
            throw new InvalidKeySpecException("Invalid ASN.1 Sequence");
        }
        if (asn1Object instanceof ASN1Sequence) {
            ASN1Sequence asn1Sequence = (ASN1Sequence)asn1Object;
            KeySpec keySpec;
            ASN1Encodable modulusAsn1;
            ASN1Encodable exponentAsn1;
            // A two-element sequence of two INTEGERs is taken as a bare RSA key, with the modulus
            // first and the public exponent second.
            if (asn1Sequence.size() == 2) {
                modulusAsn1 = asn1Sequence.getObjectAt(0);
                if (modulusAsn1 instanceof ASN1Integer) {
                    exponentAsn1 = asn1Sequence.getObjectAt(1);
                    if (exponentAsn1 instanceof ASN1Integer) {
                        keySpec =  new RSAPublicKeySpec(((ASN1Integer) modulusAsn1).getValue(), ((ASN1Integer) exponentAsn1).getValue());
                        return KeyFactory.getInstance("RSA").generatePublic(keySpec);
                    }
                }

                // A sequence of an algorithm-identifier sequence followed by a BIT STRING is a
                // SubjectPublicKeyInfo, so the original bytes are decoded as it.
                if (asn1Sequence.getObjectAt(0) instanceof ASN1Sequence && asn1Sequence.getObjectAt(1) instanceof DERBitString) {
                    keySpec = new X509EncodedKeySpec(publicKeyAssemblyBytes);
                    return KeyFactory.getInstance("RSA").generatePublic(keySpec);
                }
            }

            // Any other sequence, including a two-element one that matched neither shape, is tried
            // as a certificate. CertificateException propagates if that fails.
            CertificateFactory x509CertificateFactory = CertificateFactory.getInstance("X.509");
            Certificate cert = x509CertificateFactory.generateCertificate(new ByteArrayInputStream(publicKeyAssemblyBytes));
            return cert.getPublicKey();
        } else {
            throw new InvalidKeySpecException("Expected ASN.1 Sequence");
        }
    }

    public static boolean verifySignature(String publicKey, String data, String signature) {
        // 0 - Base64 default
        try {
            // A null or empty key string returns false before any decoding. Invalid base64 throws
            // IllegalArgumentException, which the catch turns into false.
            if ((null == publicKey) || (publicKey.length() == 0)) {
                return false;
            }
            byte[] publicKeyData = Base64.decode(publicKey, Base64.DEFAULT);
            return verifyRsaSignature(publicKeyData, data, signature);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The first argument carries the DER key bytes, which are handed to parsePublicKey. The third
     * carries the base64 signature, which is decoded with the Bouncy Castle decoder. The payload
     * is verified as UTF-8 bytes.
     */
    static boolean verifyRsaSignature(byte[] signatureData, String payload, String encodedBinaryRsaPublicKey) {
        try {
            if ((null == signatureData) || (signatureData.length == 0)) {
                return false;
            }
            PublicKey rsaPublicKey = parsePublicKey(signatureData);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(rsaPublicKey);
            signature.update(toUtf8Bytes(payload));
            byte[] intermediate = org.bouncycastle.util.encoders.Base64.decode(encodedBinaryRsaPublicKey.getBytes());
            // verify returns false on a mismatch. Malformed signature bytes throw, and that also
            // ends in false.
            boolean result = signature.verify(intermediate);
            return result;
        } catch (Exception ex) {
            return false;
        }
    }
}
