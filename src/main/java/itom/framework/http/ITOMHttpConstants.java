/*
 * Shared constant values for the HTTP layer: method names, timeouts in milliseconds, a response
 * size cap, the auth-scheme preference order, the group keys the client manager uses to register
 * its three built-in clients, header names and MIME type strings. The nested Headers and
 * ContentType classes only group these names.
 */
package itom.framework.http;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hc.core5.util.TimeValue;

/**
 * Constant values used throughout the ITOMHttpClient implementation.
 */
public class ITOMHttpConstants {

    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    
    // -------- Generic -------- //
    public static final int INFINITE_TIMEOUT = 0;
   
    // -------- Response -------- //
    public static final int DEFAULT_RESPONSE_TIMEOUT_DOWNLOAD = (int) TimeUnit.MINUTES.toMillis(3L);
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, that is 5 MiB.
     */
    public static final int MAXIMUM_RESPONSE_CONTENT_LENGTH = 5 * 1024 * 1024;
    /**
     * Twenty seconds, kept as an HttpCore TimeValue rather than an int.
     */
    public static final TimeValue IDLE_CONNECTION_TIMEOUT = TimeValue.ofSeconds(20);
    
    // -------- Auth -------- //
    public static final String AUTHORIZATION = "Authorization";
    /**
     * Order matters: ITOMHttpRequest.setAuthCredentials passes this list to
     * setTargetPreferredAuthSchemes, so Bearer is tried before Digest, then Basic, NTLM and
     * Kerberos.
     */
    public static final List<String> PREFERRED_AUTH_SCHEMES = Arrays.asList("Bearer", "Digest", "Basic", "NTLM", "Kerberos");

    // -------- ITOMHttpClientManager -------- //
    public static final String DEFAULT_CLIENT = "default";
    /**
     * Keys under which ITOMHttpClientManager.init stores its clients; the download-manager client
     * is built with DEFAULT_RESPONSE_TIMEOUT_DOWNLOAD, 3 minutes = 180,000 ms.
     */
    public static final String TRUST_ALL_CLIENT = "trust-all";
    public static final String DOWNLOAD_MANAGER_CLIENT = "download-manager";
    
    public static final int MAX_REDIRECTS = 10;
    
    /**
     * Commonly used HTTP header keys.
     */
    public static class Headers {

        public static final String USER_AGENT = "User-Agent";
        public static final String ACCEPT_ENCODING = "Accept-Encoding";
        public static final String ACCEPT_LANGUAGE = "Accept-Language";
        public static final String CONTENT_TYPE = "Content-Type";
        public static final String CONTENT_LENGTH = "Content-Length";
        public static final String PRAGMA = "Pragma";
        public static final String LAST_MODIFIED = "Last-Modified";
        public static final String AUTHORIZATION = "Authorization";
        
    }

    /**
     * Commonly used ContentType MIME types.
     */
    public static class ContentType {

        /**
         * Each value is only the MIME type taken from HttpCore's ContentType constant, with no
         * charset parameter, for example "text/plain".
         */
        public static final String PLAIN_TEXT = org.apache.hc.core5.http.ContentType.TEXT_PLAIN.getMimeType();
        public static final String JSON = org.apache.hc.core5.http.ContentType.APPLICATION_JSON.getMimeType();
        public static final String XML = org.apache.hc.core5.http.ContentType.APPLICATION_XML.getMimeType();
        public static final String HTML = org.apache.hc.core5.http.ContentType.TEXT_HTML.getMimeType();
        public static final String FORM_URL_ENCODED = org.apache.hc.core5.http.ContentType.APPLICATION_FORM_URLENCODED.getMimeType();
        public static final String MULTIPART = org.apache.hc.core5.http.ContentType.MULTIPART_FORM_DATA.getMimeType();

    }

}
