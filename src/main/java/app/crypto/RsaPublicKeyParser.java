/*
 * Turns DER bytes into a public key by reading the outer ASN.1 sequence with Bouncy Castle and
 * choosing a decoder from its shape. A bare modulus/exponent pair and an X.509
 * SubjectPublicKeyInfo go through the RSA KeyFactory; any other shape is parsed as a full X.509
 * certificate and its key is returned.
 */
package app.crypto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;

public class RsaPublicKeyParser {

    public PublicKey parsePublicKey(byte[] asn1) throws NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {
        ASN1Primitive primitive;
        try {
            // Only the first ASN.1 object is read, and any read failure becomes an
            // InvalidKeySpecException with the cause dropped.
            ASN1InputStream input = new ASN1InputStream(asn1);
            primitive = input.readObject();
            input.close();
        } catch (Exception e) {
            throw new InvalidKeySpecException("Invalid ASN.1 Sequence");
        }

        if (!(primitive instanceof ASN1Sequence)) {
            throw new InvalidKeySpecException("Expected ASN.1 Sequence");
        }

        ASN1Sequence sequence = (ASN1Sequence) primitive;
        KeySpec spec;

        // Two INTEGERs is the PKCS#1 RSAPublicKey layout, modulus then exponent, rebuilt directly
        // into an RSAPublicKeySpec.
        if (sequence.size() == 2 && sequence.getObjectAt(0) instanceof ASN1Integer && sequence.getObjectAt(1) instanceof ASN1Integer) {
            ASN1Encodable modulus = sequence.getObjectAt(0);
            ASN1Encodable exponent = sequence.getObjectAt(1);
            spec = new RSAPublicKeySpec(((ASN1Integer) modulus).getValue(), ((ASN1Integer) exponent).getValue());
        } else if (sequence.size() == 2 && sequence.getObjectAt(0) instanceof ASN1Sequence && sequence.getObjectAt(1) instanceof DERBitString) {
            // A sequence holding an algorithm sequence and a BIT STRING is treated as
            // SubjectPublicKeyInfo, so the whole input array is passed on as is.
            spec = new X509EncodedKeySpec(asn1);
        } else {
            // Input that is not a certificate makes this throw CertificateException; this branch
            // returns directly and skips the RSA KeyFactory.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            InputStream stream = new ByteArrayInputStream(asn1);
            Certificate certificate = factory.generateCertificate(stream);
            return certificate.getPublicKey();
        }

        return KeyFactory.getInstance("RSA").generatePublic(spec);
    }
}
