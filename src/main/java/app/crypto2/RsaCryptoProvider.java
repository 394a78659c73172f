package app.crypto2;

import app.crypto.RsaPublicKeyParser;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CryptoProvider on RSA public keys (SEQUENCE{n,e}, SubjectPublicKeyInfo or X.509 certificate).
 * process encrypts with PKCS#1 v1.5; withPadding picks the padding. The ENV_ modes make an
 * envelope: RSA(random 32-byte AES key) || 16-byte IV || AES/CBC/PKCS#7(input).
 */
class RsaCryptoProvider implements CryptoProvider {
    private final ByteGenerator random;

    RsaCryptoProvider(ByteGenerator random) {
        this.random = random;
    }

    @Override
    public boolean verify(byte[] data) {
        try {
            return new RsaPublicKeyParser().parsePublicKey(data) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public PaddedCipher newCipher(String name, byte[] keyData) {
        final PublicKey key;
        try {
            key = new RsaPublicKeyParser().parsePublicKey(keyData);
        } catch (Exception e) {
            return null;
        }
        return new PaddedCipher() {
            @Override
            public byte[] process(byte[] input) throws GeneralSecurityException {
                return withPadding(PaddingMode.PKCS1_5).process(input);
            }

            @Override
            public CipherOperation withPadding(final PaddingMode mode) {
                return new CipherOperation() {
                    @Override
                    public byte[] process(byte[] input) throws GeneralSecurityException {
                        Cipher rsa = Cipher.getInstance("RSA/ECB/" + mode.getPadding());
                        rsa.init(Cipher.ENCRYPT_MODE, key);
                        if (mode != PaddingMode.ENV_PKCS1_5 && mode != PaddingMode.ENV_OAEP) {
                            return rsa.doFinal(input);
                        }
                        byte[] aesKey = random.randomBytes(32);
                        byte[] iv = random.randomBytes(16);
                        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] wrappedKey = rsa.doFinal(aesKey);
                        out.write(wrappedKey, 0, wrappedKey.length);
                        out.write(iv, 0, iv.length);
                        byte[] body = aes.doFinal(input);
                        out.write(body, 0, body.length);
                        return out.toByteArray();
                    }
                };
            }
        };
    }
}
