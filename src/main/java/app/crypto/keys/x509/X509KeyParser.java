package app.crypto.keys.x509;

import common.Asn1Encodable;
import common.Asn1Integer;
import common.Asn1InputStream;
import common.Asn1Null;
import common.Asn1Object;
import common.Asn1Sequence;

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
     * Accepts a bare RSA modulus/exponent sequence, a sequence followed by NULL, or a full X.509
     * certificate.
     */
    public PublicKey parsePublicKey(byte[] keyBytesInX509) throws NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {

        // Try disqualifying based on contents of keyBytes
        Asn1Object rootseq;
        try {
            Asn1InputStream input=new Asn1InputStream(keyBytesInX509);
            rootseq = input.readObject();
            input.close();
        } catch (Exception e) {

            // Any read failure, including empty or truncated input, becomes
            // InvalidKeySpecException and the original cause is dropped.
            throw new InvalidKeySpecException("Invalid ASN.1 Sequence");

        }

        if (!(rootseq instanceof Asn1Sequence)) {
            throw new InvalidKeySpecException("Expected ASN.1 Sequence");
        }

        // An RSA public key is encoded as
        //
        //       RSAPublicKey ::== SEQUENCE {
        //            modulus            INTEGER,    -- n
        //            publicExponent    INTEGER    -- e
        //       }

        Asn1Sequence sequence = (Asn1Sequence) rootseq;
        Asn1Encodable modbi;
        Asn1Encodable pubexpbi;
        KeySpec keySpec;
        // Exactly two INTEGERs are taken as modulus then exponent, in that order.
        if ((sequence.size() == 2) &&
                ((modbi = sequence.getObjectAt(0)) instanceof Asn1Integer) &&
                ((pubexpbi = sequence.getObjectAt(1)) instanceof Asn1Integer)) {
            keySpec = new RSAPublicKeySpec(((Asn1Integer) modbi).getValue(),
                    ((Asn1Integer) pubexpbi).getValue());
        } else {
            // Any other shape is handed to CertificateFactory, which throws CertificateException
            // when the bytes are not a certificate.
            if ((sequence.size() != 2) ||
                    !(sequence.getObjectAt(0) instanceof Asn1Sequence) ||
                    !(sequence.getObjectAt(1) instanceof Asn1Null)) {
                // None of the disqualifier kicked in. Let us try to parse as X509 Certificate
                return CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(keyBytesInX509))
                        .getPublicKey();
            }
            // Reached only for two elements, a SEQUENCE then NULL; the whole input goes into the
            // spec.
            keySpec = new X509EncodedKeySpec(keyBytesInX509);
        }
        // Both spec paths assume RSA; a key of another type fails here with
        // InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePublic(keySpec);

    }

}
