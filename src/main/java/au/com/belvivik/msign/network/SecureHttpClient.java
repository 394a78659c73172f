/*
 * Sends HTTP or HTTPS requests described by an HttpRequest and turns each reply into a
 * UserProfile. execute and executePost first check App.tickH against App.shiftedFlag2 and end the
 * process on a mismatch. They then open a connection, pinned through PinnedTrustManager or using
 * platform trust, and read at most the request's byte limit. Finally they hand the UTF-8 body to
 * parseResponseBody, which maps key=value pairs onto UserProfile setters. Every failure returns a
 * profile with verified set to true and language set to the E_4 message. That pair is the common
 * error marker throughout the class.
 */
package au.com.belvivik.msign.network;

import android.content.Context;

import au.com.belvivik.msign.App;
import au.com.belvivik.msign.R;
import au.com.belvivik.msign.security.PinnedTrustManager;
import au.com.belvivik.msign.ui.RuntimeChecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SecureHttpClient extends UserProfile {

    /**
     * Supplies the URL, method, timeouts and the maximum response size for every call on this
     * client.
     */
    private final HttpRequest request;
    private Context context;

    public SecureHttpClient(HttpRequest request, Context context) {
        this.request = request;
        this.context = context;
    }

    /**
     * Skips null values entirely, so neither the key nor a separator is written. Values are UTF-8
     * URL-encoded, falling back to the platform default encoding. Keys are appended unencoded. The
     * '&' goes in only when the builder already has text. For example, ("a","x y") then ("b","1")
     * gives "a=x+y&b=1".
     */
    private void appendParam(StringBuilder requestStringBuilder, String key,
                             String value) {
        if (value != null) {
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                value = URLEncoder.encode(value);
            }
            if (requestStringBuilder.length() > 0) {
                requestStringBuilder.append('&');
            }
            requestStringBuilder.append(key);
            requestStringBuilder.append("=");
            requestStringBuilder.append(value);
        }
    }

    /**
     * Maps server-specific response codes to message string resource ids.
     */
    private int mapResponseCode(int code) {
        // Several codes share one resource: 712, 707 and 900 all give E_5, and 706 and 905–909
        // give E_22. Code 0 gives -99, and any unlisted code gives 0.
        switch (code) {
            case 0:   return -99;
            case 712: return R.string.E_5;
            case 706: return R.string.E_22;
            case 707: return R.string.E_5;
            case 800: return R.string.E_4;
            case 804: return R.string.E_14;
            case 808: return R.string.E_14;
            case 900: return R.string.E_5;
            case 901:
            case 902:
            case 903: return R.string.E_13;
            case 904: return R.string.E_24;
            case 905:
            case 906:
            case 907:
            case 908:
            case 909: return R.string.E_22;
            default:  return 0;
        }
    }

    /**
     * Parses the server response body as URL-encoded key=value pairs separated by '&'.
     */
    private UserProfile parseResponseBody(final String body) {
        // Splits the body on '&' and each pair on '='. The first part is the key and the second,
        // URL-decoded, is the value. Because decoding happens after the split, an encoded "%3D"
        // survives, while a raw '=' truncates the value: "k=a=b" gives "a". An unknown key, an
        // empty body or any exception sets the error marker. An unknown key does not stop the
        // loop, so later pairs are still stored.
        UserProfile userProfile = new UserProfile();
        String[] bodyArray;
        String[] valueArray = null;
        try {
            String pair = body;
            if (pair != null && pair.length() > 0) {
                bodyArray = pair.split("\\&");
                int count = 0;
                if (bodyArray != null && bodyArray.length > 0) {
                    for (int i = 0; i < bodyArray.length; i++) {
                        pair = bodyArray[i];
                        valueArray = pair.split("\\=");
                        String key = null;
                        String value = null;
                        if (valueArray.length > 0) {
                            key = valueArray[0];
                            if (valueArray.length > 1) {
                                value = valueArray[1];
                                // If decoding fails, the raw encoded text is kept as the value.
                                try {
                                    value = URLDecoder.decode(value, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                }
                            }
                        }
                        if (key != null) {
                            // The value is parsed as an int. A missing or non-numeric value throws
                            // and ends in the catch with the error marker. A nonzero code is
                            // mapped to a resource id, stored through setTimeout, and
                            // setRemember(true) is called. For example, "responseCode=712" stores
                            // E_5. "responseCode=0" stores only the user name.
                            if (key.equals("responseCode")) {
                                userProfile.setUserName(value);
                                count = Integer.parseInt(userProfile.getUserName());
                                if (count != 0) {
                                    count = mapResponseCode(count);
                                    userProfile.setTimeout(count);
                                    userProfile.setRemember(true);
                                }
                            } else if (key.equals("responseMessage")) {
                                userProfile.setPassword(value);
                            } else if (key.equals("mobile_config")) {
                                userProfile.setAddress(value);
                            } else if (key.equals("sdk_config")) {
                                userProfile.setCity(value);
                            } else if (key.equals("soft_pk")) {
                                userProfile.setEmail(value);
                            } else if (key.equals("hard_pk")) {
                                userProfile.setToken(value);
                            } else if (key.equals("serverTime")) {
                                userProfile.setTitle(value);
                            } else if (key.equals("pks")) {
                                userProfile.setLastName(value);
                            } else if (key.equals("url")) {
                                userProfile.setBirthDate(value);
                            } else if (key.equals("custLabel")) {
                                userProfile.setGender(value);
                            } else if (key.equals("regcode")) {
                                userProfile.setPhone(value);
                            } else if (key.equals("credentialID")) {
                                userProfile.setNotes(value);
                            } else if (key.equals("responseCode")) {
                                userProfile.setUserName(value);
                            } else if (key.equals("responseMessage")) {
                                userProfile.setPassword(value);
                            } else if (key.equals("payload")) {
                                userProfile.setSecret(value);
                            } else if (key.equals("serverVersion")) {
                                userProfile.setCountry(value);
                            } else if (key.equals("minimumVersionRequired")) {
                                userProfile.setZipCode(value);
                            } else if (key.equals("additionalData")) {
                                userProfile.setFirstName(value);
                            } else {
                                userProfile.setVerified(true);
                                userProfile.setLanguage(context.getString(R.string.E_4));
                            }
                        } else {
                            userProfile.setVerified(true);
                            userProfile.setLanguage(context.getString(R.string.E_4));
                        }
                    }
                } else {
                    userProfile.setVerified(true);
                    userProfile.setLanguage(context.getString(R.string.E_4));
                }
            } else {
                userProfile.setVerified(true);
                userProfile.setLanguage(context.getString(R.string.E_4));
            }
        } catch (Exception ex) {
            userProfile.setVerified(true);
            userProfile.setLanguage(context.getString(R.string.E_4));
        }
        return userProfile;
    }

    /**
     * Executes a request without a body, with optional certificate pinning.
     */
    public UserProfile execute(final boolean pinningEnabled) {
        UserProfile userProfile = new UserProfile();

        // Called before any connection is made in both request methods.
        RuntimeChecker.hasSuspiciousMapping();
        HttpURLConnection conn = null;
        InputStream stream = null;

        try {
            // Runs before any connection opens, so a mismatched flag ends the process without any
            // network traffic.
            if (App.tickH != App.shiftedFlag2) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            // Plain http URLs skip TLS setup entirely, so pinningEnabled has no effect on them.
            if (request.getUrl().toString().startsWith("http:")) {
                conn = (HttpURLConnection) request.getUrl().openConnection();
            } else {
                if (pinningEnabled) {
                    final String[] pinnedPubkeys = App.getCertPinPubkeys(context);
                    // The first two pin entries must both be non-empty. Otherwise the error marker
                    // is returned without connecting, and the finally block still runs. Fewer than
                    // two entries throws and also ends in the marker.
                    if (pinnedPubkeys[0].isEmpty() || pinnedPubkeys[1].isEmpty()) {
                        userProfile.setVerified(true);
                        userProfile.setLanguage(context.getString(R.string.E_4));
                        return userProfile;
                    }
                    SSLSocketFactory sslSocketFactory = PinnedTrustManager.createPinnedSocketFactory(
                                    context,
                                    pinnedPubkeys
                            );
                    // Set on this connection only, so a request running at the same time on another
                    // thread cannot replace it before this connection opens.
                    conn = (HttpsURLConnection) request.getUrl().openConnection();
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                } else {
                    // Passing a null KeyStore makes the factory use the platform's default trust
                    // store. The resulting factory is installed as the default for every
                    // HttpsURLConnection created afterwards, not only this one. If init on the
                    // default context throws, that context's own factory is used instead.
                    try {
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                        tmf.init((KeyStore) null);
                        SSLContext sslContext = SSLContext.getDefault();
                        try {
                            sslContext.init(null, tmf.getTrustManagers(), null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    conn = (HttpsURLConnection) request.getUrl().openConnection();
                }
            }

            // Method, timeouts and headers must all be set here, because the getContentLength call
            // below connects and then they can no longer change.
            conn.setRequestMethod(request.getMethod());
            conn.setConnectTimeout(request.getConnectTimeout());
            conn.setReadTimeout(request.getReadTimeout());
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.addRequestProperty("Accept", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Language", "en-US");

            // getContentLength connects and reads the response headers. An unknown length (-1)
            // falls back to the byte limit. A declared length above the limit returns the error
            // marker before any body is read.
            int contentLength = conn.getContentLength();
            if (contentLength < 0) {
                contentLength = request.getMaxBytes();
            } else if (contentLength > request.getMaxBytes()) {
                userProfile.setVerified(true);
                userProfile.setLanguage(context.getString(R.string.E_4));
                return userProfile;
            }

            // Make the request to the web server
            int statusCode = conn.getResponseCode();
            // Non-2xx replies are read from the error stream and parsed the same way. A null error
            // stream throws inside the read loop and ends in the catch.
            if (statusCode >= 200 && statusCode < 300) {
                stream = conn.getInputStream();
            } else {
                stream = conn.getErrorStream();
            }

            // The buffer is capped at 2048 bytes, and reads stop at contentLength or end of
            // stream. For example, a length of 500 needs one read of up to 500 bytes. A length of
            // 5000 reads chunks of at most 2048 bytes until 5000 bytes arrive. A length of 0 skips
            // the loop, and the empty body then parses to the error marker.
            final int defaultBufferSize = Math.min(contentLength, 2048);
            byte[] buffer = new byte[defaultBufferSize];
            ByteArrayOutputStream contentEncodedResponse = new ByteArrayOutputStream(defaultBufferSize);
            for (int i = 0; i < contentLength; ) {
                final int r = stream.read(
                        buffer,
                        0,
                        Math.min(defaultBufferSize, contentLength - i)
                );
                if (r <= 0) {
                    break;
                } else {
                    contentEncodedResponse.write(buffer, 0, r);
                }
                i += r;
            }

            // The parsed profile replaces the local one, then the HTTP status code is stored
            // through setRetryCount and the status text through setReference.
            userProfile = parseResponseBody(new String(contentEncodedResponse.toByteArray(), "UTF-8"));
            userProfile.setRetryCount(statusCode);
            userProfile.setReference(conn.getResponseMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            String exclass = ex.getClass().getName();
            String msg = ex.getMessage();
            userProfile.setVerified(true);
            userProfile.setLanguage(context.getString(R.string.E_4));
        } finally {
            // finally runs on the early returns as well, so the stream and connection are released
            // on every path.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return userProfile;
    }

    /**
     * Follows the same flow as execute, but first writes map as a URL-encoded form body. The HTTP
     * method still comes from the request. Failures while writing or reading are caught by the
     * inner try, and setup failures by the outer one. Both give the error marker.
     */
    public UserProfile executePost(final HashMap<String, String> map, final boolean pinningEnabled) {
        UserProfile userProfile = new UserProfile();

        RuntimeChecker.hasSuspiciousMapping();
        HttpURLConnection conn = null;
        InputStream stream = null;
        OutputStream out = null;

        try {
            if (App.tickH != App.shiftedFlag2) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            if (request.getUrl().toString().startsWith("http:")) {
                conn = (HttpURLConnection) request.getUrl().openConnection();
            } else {
                if (pinningEnabled) {
                    final String[] pinnedPubkeys = App.getCertPinPubkeys(context);
                    if (pinnedPubkeys[0].isEmpty() || pinnedPubkeys[1].isEmpty()) {
                        userProfile.setVerified(true);
                        userProfile.setLanguage(context.getString(R.string.E_4));
                        return userProfile;
                    }
                    SSLSocketFactory sslSocketFactory = PinnedTrustManager.createPinnedSocketFactory(
                            context,
                            pinnedPubkeys
                    );
                    conn = (HttpsURLConnection) request.getUrl().openConnection();
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                } else {
                    try {
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                        tmf.init((KeyStore) null);
                        SSLContext sslContext = SSLContext.getDefault();
                        try {
                            sslContext.init(null, tmf.getTrustManagers(), null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    conn = (HttpsURLConnection) request.getUrl().openConnection();
                }
            }

            conn.setRequestMethod(request.getMethod());
            conn.setConnectTimeout(request.getConnectTimeout());
            conn.setReadTimeout(request.getReadTimeout());
            conn.setUseCaches(false);

            final StringBuilder requestStringBuilder = new StringBuilder();
            // HashMap iteration order decides the order of parameters in the body, not insertion
            // order.
            final Iterator<Map.Entry<String, String>> itor = map.entrySet().iterator();
            String requestBodyStr;
            byte[] requestBodyBytes;

            while (itor.hasNext()) {
                final Map.Entry<String, String> entry = itor.next();
                appendParam(requestStringBuilder, entry.getKey(), entry.getValue());
            }

            requestBodyStr = requestStringBuilder.toString();
            requestBodyBytes = requestBodyStr.getBytes("UTF-8");
            conn.setDoInput(true);
            conn.addRequestProperty("Accept", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The header uses the body's character count. Values are URL-encoded to ASCII, so this
            // equals the byte count only while the keys are ASCII too.
            conn.setRequestProperty("Content-Length", Integer.toString(requestBodyStr.length()));
            conn.setRequestProperty("Content-Language", "en-US");

            // Every request property has to be set before this call, because obtaining the output
            // stream opens the connection.
            out = conn.getOutputStream();

            // Write the body of the request
            try {
                out.write(requestBodyBytes);
                out.flush();
                // Read only after the body is flushed, because fetching the content length waits
                // for the response headers.
                int contentLength = conn.getContentLength();
                if (contentLength < 0) {
                    contentLength = request.getMaxBytes();
                } else if (contentLength > request.getMaxBytes()) {
                    userProfile.setVerified(true);
                    userProfile.setLanguage(context.getString(R.string.E_4));
                    return userProfile;
                }

                // Make the request to the web server
                int statusCode = conn.getResponseCode();
                if (statusCode >= 200 && statusCode < 300) {
                    stream = conn.getInputStream();
                } else {
                    stream = conn.getErrorStream();
                }

                // Parse the response
                final int defaultBufferSize = Math.min(contentLength, 2048);
                byte[] buffer = new byte[defaultBufferSize];
                ByteArrayOutputStream contentEncodedResponse = new ByteArrayOutputStream(defaultBufferSize);
                for (int i = 0; i < contentLength; ) {
                    final int r = stream.read(
                            buffer,
                            0,
                            Math.min(defaultBufferSize, contentLength - i)
                    );
                    if (r <= 0) {
                        break;
                    } else {
                        contentEncodedResponse.write(buffer, 0, r);
                    }
                    i += r;
                }

                userProfile = parseResponseBody(new String(contentEncodedResponse.toByteArray(), "UTF-8"));
                userProfile.setRetryCount(statusCode);
                userProfile.setReference(conn.getResponseMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
                String exclass = ex.getClass().getName();
                String msg = ex.getMessage();
                userProfile.setVerified(true);
                userProfile.setLanguage(context.getString(R.string.E_4));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            String exclass = ex.getClass().getName();
            String msg = ex.getMessage();
            userProfile.setVerified(true);
            userProfile.setLanguage(context.getString(R.string.E_4));
        } finally {
            // Closes the response stream, then the request stream, then disconnects. This runs on
            // every exit, including the oversize early return.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return userProfile;
    }
}
