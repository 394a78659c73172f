package au.com.belvivik.msign.network;

import android.content.Context;

import au.com.belvivik.msign.App;
import au.com.belvivik.msign.security.AppConfig;

import java.net.URL;
import java.util.HashMap;

/**
 * Encapsulates the server URL and associated request parameters.
 */
public class ServerEndpoint {

    private String url;
    private HashMap<String, String> headers;
    private URL parsedUrl;

    /**
     * Normalises the scheme of the configured server address; switches to https
     * when any pinning value is present.
     */
    public static String resolveBaseUrl(Context context) {
        String serverAddress = AppConfig.serverUrl;

        String scheme = null;
        String[] pinningParams = App.getCertPinPubkeys(context);
        try {
            if (serverAddress.indexOf(scheme = "://") != -1) {
                scheme = serverAddress.substring(0, serverAddress.indexOf(scheme) + 3);
            } else {
                scheme = "https://";
                serverAddress = scheme + serverAddress;
            }
            if (scheme.equalsIgnoreCase("http://")) {
                serverAddress = serverAddress.replace(scheme, "http://");
                for (String s : pinningParams) {
                    // Null and all-whitespace entries are ignored, so only a real pin value forces
                    // https.
                    if (s != null && s.trim().length() > 0) {
                        return serverAddress.replace("http://", "https://");
                    }
                }
                return serverAddress;
            } else if (scheme.equalsIgnoreCase("https://")) {
                serverAddress = serverAddress.replace(scheme, "https://");
            }
        } catch (Exception ex) {
        }
        // An exception inside the try, such as a null configured address, returns the address as
        // processed so far.
        return serverAddress;
    }

    public String getUrl() {
        return url;
    }

    public URL getParsedUrl() {
        return parsedUrl;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParsedUrl(URL parsedUrl) {
        this.parsedUrl = parsedUrl;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }
}
