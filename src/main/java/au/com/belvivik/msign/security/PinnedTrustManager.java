/*
 * Adds certificate pinning on top of the platform checks, using a TLSv1.2 context built around a
 * single instance of this trust manager. Each pin is compared as a single-line base64 string of
 * the leaf key's encoded form. checkClientTrusted has an empty body, and getAcceptedIssuers
 * returns an empty array. The socket factory method returns null when the context cannot be set
 * up, so callers must handle null.
 */
package au.com.belvivik.msign.security;

import android.content.Context;
import android.util.Base64;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Runs the platform's server certificate checks and then requires the public key
 * of the leaf certificate to match one of the pinned keys.
 */
public class PinnedTrustManager implements X509TrustManager {

    Context context = null;
    String[] pins = null;

    PinnedTrustManager(Context context, String[] pins) {
        this.context = context;
        this.pins = pins;
    }

    /**
     * Returns null when TLSv1.2 is unavailable or init fails, because the exception is only
     * printed. Passing null key managers means no client certificate is offered.
     */
    public static SSLSocketFactory createPinnedSocketFactory(Context context, String[] pins) {
        SSLContext sslContext = null;
        TrustManager[] trustManagers = new TrustManager[] { new PinnedTrustManager(context, pins) };
        SSLSocketFactory sslSocketFactory = null;
        try {
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sslSocketFactory;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) { }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A null or empty chain raises IllegalArgumentException rather than CertificateException.
        if ((null == chain) || (chain.length == 0)) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null or empty");
        }
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            // Initialising with a null KeyStore makes the factory use the system default trust
            // store.
            tmf.init((KeyStore)  null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            for (TrustManager trustManager : trustManagers) {
                ((X509TrustManager)trustManager).checkServerTrusted(chain, authType);
            }
        } catch (CertificateException ex) {
            throw ex;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        // Only the leaf certificate, chain[0], is pinned. The cast requires an RSA key, and any
        // other key type throws ClassCastException.
        RSAPublicKey rsaPublicKey = (RSAPublicKey) chain[0].getPublicKey();
        // Base64.DEFAULT breaks lines every 76 characters, so the newlines are removed to compare
        // against single-line pins. getEncoded gives the X.509 SubjectPublicKeyInfo form of the
        // key.
        String encoded = Base64.encodeToString(rsaPublicKey.getEncoded(), Base64.DEFAULT).replace("\n", "");
        boolean pinTrusted = false;
        // pins must not be null. An empty array rejects every server.
        for (String acceptedPin: pins) {
            if (acceptedPin.equals(encoded)) {
                pinTrusted = true;
                break;
            }
        }
        if (!pinTrusted) {
            throw new CertificateException("Not trusted");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[] { };
    }
}
