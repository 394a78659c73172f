package app.crypto.keys.x509;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class X509KeyParser {

    /**
     * Accepts a bare RSA modulus/exponent sequence, a sequence followed by a BIT STRING, or a full X.509
     * certificate.
     */
    public PublicKey parsePublicKey(byte[] keyBytesInX509) throws NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {

        // Try disqualifying based on contents of keyBytes
        ASN1Primitive root;
        try {
            ASN1InputStream input=new ASN1InputStream(keyBytesInX509);
            root = input.readObject();
            input.close();
        } catch (Exception e) {

            // Any read failure, including empty or truncated input, becomes
            // InvalidKeySpecException and the original cause is dropped.
            throw new InvalidKeySpecException("Invalid ASN.1 Sequence");

        }

        if (!(root instanceof ASN1Sequence)) {
            throw new InvalidKeySpecException("Expected ASN.1 Sequence");
        }

        // An RSA public key is encoded as
        //
        //       RSAPublicKey ::== SEQUENCE {
        //            modulus            INTEGER,    -- n
        //            publicExponent    INTEGER    -- e
        //       }

        ASN1Sequence sequence = (ASN1Sequence) root;
        ASN1Encodable modulus;
        ASN1Encodable exponent;
        KeySpec keySpec;
        // Exactly two INTEGERs are taken as modulus then exponent, in that order.
        if ((sequence.size() == 2) &&
                ((modulus = sequence.getObjectAt(0)) instanceof ASN1Integer) &&
                ((exponent = sequence.getObjectAt(1)) instanceof ASN1Integer)) {
            keySpec = new RSAPublicKeySpec(((ASN1Integer) modulus).getValue(),
                    ((ASN1Integer) exponent).getValue());
        } else {
            // Any other shape is handed to CertificateFactory, which throws CertificateException
            // when the bytes are not a certificate.
            if ((sequence.size() != 2) ||
                    !(sequence.getObjectAt(0) instanceof ASN1Sequence) ||
                    !(sequence.getObjectAt(1) instanceof ASN1BitString)) {
                // None of the disqualifier kicked in. Let us try to parse as X509 Certificate
                return CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(keyBytesInX509))
                        .getPublicKey();
            }
            // Reached only for two elements, a SEQUENCE then a BIT STRING; the whole input goes into the
            // spec.
            keySpec = new X509EncodedKeySpec(keyBytesInX509);
        }
        // Both spec paths assume RSA; a key of another type fails here with
        // InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePublic(keySpec);

    }

}
