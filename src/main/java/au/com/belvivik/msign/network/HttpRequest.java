package au.com.belvivik.msign.network;

import java.net.URL;

/**
 * Request settings, built by {@link HttpRequest.Builder} from the passed parameters.
 */
public class HttpRequest {

    /**
     * Fields are set only in the constructor. params is the same StringBuilder object the builder
     * held, not a copy.
     */
    private String          method;
    private StringBuilder   params;
    private String          body;
    private URL             url;
    private int             connectTimeout;
    private int             readTimeout;
    private String          requestContentType;
    private String          responseContentType;
    private int             maxBytes;


    /**
     * Takes the builder's values at this moment, so later builder changes do not reach this
     * request, except through the shared params object.
     */
    public HttpRequest(Builder builder){
        this.method = builder.method;
        this.params = builder.params;
        this.body = builder.body;
        this.url = builder.url;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.requestContentType = builder.requestContentType;
        this.responseContentType = builder.responseContentType;
        this.maxBytes = builder.maxBytes;
    }

    public int getReadTimeout(){
        return readTimeout;
    }

    public int getConnectTimeout(){
        return connectTimeout;
    }

    public String getMethod(){
        return method;
    }

    public int getMaxBytes() {
        return maxBytes;
    }

    public URL getUrl(){
        return url;
    }

    public static class Builder {

        /**
         * method and url have no default and stay null until set.
         */
        private String          method;
        private StringBuilder   params;
        private String          body;
        private URL             url;

        /**
         * Defaults unless overridden: connect timeout 10000 and read timeout 35000, both content
         * types form-urlencoded, and maxBytes 100000000 (about 95 MiB).
         */
        private int             connectTimeout = 10000;
        private int             readTimeout = 35000;
        private String          requestContentType = "application/x-www-form-urlencoded";
        private String          responseContentType = "application/x-www-form-urlencoded";
        private int             maxBytes = 100000000;

        public Builder setReadTimeout(int timeout){
            readTimeout = timeout;
            return this;
        }

        public Builder setConnectTimeout(int timeout){
            connectTimeout = timeout;
            return this;
        }

        public Builder setMethod(String val) {
            method = val;
            return this;
        }

        public Builder setUrl(URL val){
            url = val;
            return this;
        }

        /**
         * Each call makes a new request from the current builder state, so one builder can produce
         * several requests.
         */
        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
