/*
 * Sends GET, POST, PUT and DELETE requests described by ITOMHttpRequest through a wrapped Apache
 * CloseableHttpClient and returns ITOMHttpResponse objects. execute and executeOpen validate the
 * request and dispatch on its method name to one private executor per verb. Each executor builds
 * the URI with buildURIWithParams, copies headers and, for POST and PUT, the body, then builds a
 * fresh HttpClientContext with getContext. The consuming path hands the response to
 * ITOMHttpResponseHandler. The open path leaves the response to the caller and may attach a start
 * time read from the static ITOMHttpDNSResolver state, which executeOpen clears first.
 */
package itom.framework.http;

import itom.framework.http.attr.NVPair;
import itom.framework.http.proxy.HttpProxy;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.net.URIBuilder;

/**
 * ITOMHttpClient wraps Apache HttpComponents' CloseableHttpClient
 * and provides methods to execute HTTP requests.
 */

public final class ITOMHttpClient {

    /**
     * Underlying Apache client; every request goes through it, and close() releases it.
     */
    private final CloseableHttpClient client;
    /**
     * Checked together with proxy.isEnabled() in getContext; proxy credentials are registered only
     * when both hold.
     */
    private final boolean useProxy;
    private final HttpProxy proxy;
    /**
     * Fallback cookie store for cookies attached to a request that has no stored context. The
     * builder passes the same object as the client's default cookie store, so cookies added here
     * are seen by later requests on this client.
     */
    private final CookieStore cookieStore;

    private static final Logger LOGGER = Logger.getLogger(ITOMHttpClient.class.getName());

    /**
     * Package-private, so instances come from ITOMHttpClientBuilder.build(); no argument is
     * checked for null here.
     */
    ITOMHttpClient(CloseableHttpClient client, boolean useProxy, HttpProxy proxy, CookieStore cookieStore) {
        this.client = client;
        this.useProxy = useProxy;
        this.proxy = proxy;
        this.cookieStore = cookieStore;
    }
    /**
     * Public method to execute any request.
     */
    public ITOMHttpResponse execute(ITOMHttpRequest request) throws IOException, URISyntaxException {

        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }

        // Matching is case-sensitive on the exact method string, so "get" or "PATCH" falls to the
        // default branch and throws IllegalArgumentException. The true flag makes each executor
        // use client.execute with a response handler, which in HttpClient 5 consumes the response
        // before returning.
        switch (request.getMethod()) {
            case "GET":
                return executeGet(request, true);
            case "POST":
                return executePost(request, true);
            case "PUT":
                return executePut(request, true);
            case "DELETE":
                return executeDelete(request, true);
            default:
                throw new IllegalArgumentException("Unsupported request method: " + request.getMethod());
        }
    }

    /**
     * Method to execute the request and return the response without consuming it.
     * The caller is responsible for releasing the response resources.
     */
    public ITOMHttpResponse executeOpen(ITOMHttpRequest request) throws IOException, URISyntaxException {

        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }
        // The resolver's start-time state is cleared before dispatch so that the value read after
        // the request comes from this request rather than an earlier one. execute() neither clears
        // nor reads it.
        if (request.isStartTimeCalculationEnabled()) ITOMHttpDNSResolver.clear();
        switch (request.getMethod()) {
            case "GET":
                return executeGet(request, false);
            case "POST":
                return executePost(request, false);
            case "PUT":
                return executePut(request, false);
            case "DELETE":
                return executeDelete(request, false);
            default:
                throw new IllegalArgumentException("Unsupported request method: " + request.getMethod());
        }
    }

    /**
     * All four executors share this shape: build the URI, copy headers (setHeader replaces an
     * earlier value of the same name), attach the body if present, build a per-request context,
     * then either consume through the handler or open the response. On the open path the
     * two-argument ITOMHttpResponse constructor is used only when start-time calculation is
     * enabled.
     */
    private ITOMHttpResponse executePut(ITOMHttpRequest request, boolean consumeResponse) throws IOException, URISyntaxException {
        URI uri = buildURIWithParams(request);

        LOGGER.log(Level.FINEST, "ITOMHttpClient.executePut() :: Executing PUT request to URI: {0}", uri);

        HttpPut putRequest = new HttpPut(uri);

        Map<String, String> headers = request.getHeaders();

        if (!headers.isEmpty()) {
            for (var header : headers.entrySet()) {
                putRequest.setHeader(header.getKey(), header.getValue());
            }
        }

        HttpEntity entity = request.getBody();

        if (entity != null) {
            putRequest.setEntity(entity);
        }

        HttpClientContext localContext = getContext(request);

        if (consumeResponse) {
            return client.execute(putRequest, localContext, ITOMHttpResponseHandler.INSTANCE);
        } else {
            // executeOpen needs an explicit target host, which is derived here from the URI built
            // above.
            CloseableHttpResponse apacheResponse = (CloseableHttpResponse)client.executeOpen(getHttpHost(uri), putRequest, localContext);
            if (request.isStartTimeCalculationEnabled()) {
                // A null start time from the resolver is turned into -1, so the response can show
                // that no start time was recorded.
                long reqStarttime = ITOMHttpDNSResolver.getReqStartTime() != null ? ITOMHttpDNSResolver.getReqStartTime() : -1;
                return new ITOMHttpResponse(apacheResponse, reqStarttime);
            }
            return new ITOMHttpResponse(apacheResponse);
        }
    }
    /**
     * Same flow as executePut, but getBody() is never read, so a GET is always sent without an
     * entity.
     */
    private ITOMHttpResponse executeGet(ITOMHttpRequest request, boolean consumeResponse) throws IOException, URISyntaxException {
        URI uri = buildURIWithParams(request);

        LOGGER.log(Level.FINEST, "ITOMHttpClient.executeGet() :: Executing GET request to URI: {0}", uri);

        HttpGet getRequest = new HttpGet(uri);
        
        Map<String, String> headers = request.getHeaders();

        if (!headers.isEmpty()) {
            for (var header : headers.entrySet()) {
                getRequest.setHeader(header.getKey(), header.getValue());
            }
        }

        HttpClientContext localContext = getContext(request);
        if (consumeResponse) {
            return client.execute(getRequest, localContext, ITOMHttpResponseHandler.INSTANCE);
        } else {
            CloseableHttpResponse apacheResponse = (CloseableHttpResponse)client.executeOpen(getHttpHost(uri), getRequest, localContext);
            if (request.isStartTimeCalculationEnabled()) {
                long reqStarttime = ITOMHttpDNSResolver.getReqStartTime() != null ? ITOMHttpDNSResolver.getReqStartTime() : -1;
                return new ITOMHttpResponse(apacheResponse, reqStarttime);
            }
            return new ITOMHttpResponse(apacheResponse);
        }
    }

    /**
     * Same flow as executePut; the body is attached only when getBody() is non-null.
     */
    private ITOMHttpResponse executePost(ITOMHttpRequest request, boolean consumeResponse) throws IOException, URISyntaxException {

        URI uri = buildURIWithParams(request);

        LOGGER.log(Level.FINEST, "ITOMHttpClient.executePost() :: Executing POST request to URI: {0}", uri);

        HttpPost postRequest = new HttpPost(uri);

        Map<String, String> headers = request.getHeaders();

        if (!headers.isEmpty()) {
            for (var header : headers.entrySet()) {
                postRequest.setHeader(header.getKey(), header.getValue());
            }
        }

        HttpEntity entity = request.getBody();

        if (entity != null) {
            postRequest.setEntity(entity);
        }

        HttpClientContext localContext = getContext(request);
        if (consumeResponse) {
            return client.execute(postRequest, localContext, ITOMHttpResponseHandler.INSTANCE);
        } else {
            CloseableHttpResponse apacheResponse = (CloseableHttpResponse)client.executeOpen(getHttpHost(uri), postRequest, localContext);
            if (request.isStartTimeCalculationEnabled()) {
                long reqStarttime = ITOMHttpDNSResolver.getReqStartTime() != null ? ITOMHttpDNSResolver.getReqStartTime() : -1;
                return new ITOMHttpResponse(apacheResponse, reqStarttime);
            }
            return new ITOMHttpResponse(apacheResponse);
        }

    }

    /**
     * Same flow as executeGet; any body on the request is ignored because no entity is set on the
     * DELETE.
     */
    private ITOMHttpResponse executeDelete(ITOMHttpRequest request, boolean consumeResponse)
            throws IOException, URISyntaxException {

        URI uri = buildURIWithParams(request);

        LOGGER.log(Level.FINEST, "ITOMHttpClient.executeDelete() :: Executing DELETE request to URI: {0}", uri);

        HttpDelete deleteRequest = new HttpDelete(uri);

        Map<String, String> headers = request.getHeaders();

        if (!headers.isEmpty()) {
            for (var header : headers.entrySet()) {
                deleteRequest.setHeader(header.getKey(), header.getValue());
            }
        }

        HttpClientContext localContext = getContext(request);

        if (consumeResponse) {
            return client.execute(deleteRequest, localContext, ITOMHttpResponseHandler.INSTANCE);
        } else {
            CloseableHttpResponse apacheResponse = (CloseableHttpResponse)client.executeOpen(
                    getHttpHost(uri),
                    deleteRequest, localContext);
            if (request.isStartTimeCalculationEnabled()) {
                long reqStarttime = ITOMHttpDNSResolver.getReqStartTime() != null ? ITOMHttpDNSResolver.getReqStartTime() : -1;
                return new ITOMHttpResponse(apacheResponse, reqStarttime);
            }
            return new ITOMHttpResponse(apacheResponse);
        }
    }

    /**
     * Forms the URI in one of three ways, checked in this order. A URL declared to have no query
     * gets only getQueryParams appended. A pre-encoded URL is parsed as is, and every other query
     * source is ignored. Otherwise the query already in the URL, then getQueryString, then
     * getQueryParams are re-added in that order. URIBuilder encodes with the request's charset,
     * and addParameter appends, so a name given twice appears twice.
     */
    private URI buildURIWithParams(ITOMHttpRequest request) throws URISyntaxException {
        String url = request.getUrl();
        URIBuilder urlBuilder;

        if (request.isUrlWithoutQueryParams()) {
            urlBuilder = new URIBuilder(url, request.getEncodingCharset());
            Map<String, String> queryParams = request.getQueryParams();

            if (!queryParams.isEmpty()) {
                for (var param : queryParams.entrySet()) {
                    urlBuilder.addParameter(param.getKey(), param.getValue());
                }
            }
            return urlBuilder.build();
        } else if (request.isPreEncodedQuery()) {
            // new URI throws URISyntaxException when the string holds characters that would need
            // encoding, such as a space.
            return new URI(url); // skip encoding, assume pre-encoded
        } else {
            int queryIndex = url.indexOf('?');
            String baseUrl = queryIndex == -1 ? url : url.substring(0, queryIndex);
            urlBuilder = new URIBuilder(baseUrl, request.getEncodingCharset());

            if (queryIndex != -1) {
                String queryString = url.substring(queryIndex + 1);
                for (String param : queryString.split("&")) {
                    String[] parts = param.split("=", 2);
                    // Empty segments, as from "a=1&&b=2" or a trailing '&', are skipped; a segment
                    // without '=' becomes a name with a null value.
                    if (!param.isEmpty()) {
                        urlBuilder.addParameter(parts[0], parts.length == 2 ? parts[1] : null);
                    }
                }
            }

            String queryString = request.getQueryString();
            if (queryString != null) {
                for (String param : queryString.split("&")) {
                    String[] parts = param.split("=", 2);
                    if (!param.isEmpty()) {
                        urlBuilder.addParameter(parts[0], parts.length == 2 ? parts[1] : null);
                    }
                }
            }

            Map<String, String> queryParams = request.getQueryParams();

            if (!queryParams.isEmpty()) {
                for (var param : queryParams.entrySet()) {
                    urlBuilder.addParameter(param.getKey(), param.getValue());
                }
            }

            return urlBuilder.build();
        }
    }

    /**
     * Builds a new context per request, so credentials and config never carry over from one call
     * to the next; only the cookie stores are shared. The request's own RequestConfig is set first
     * so that the NTLM block below can copy and override it. The stored-context cookie store is
     * set before request cookies are added so that those cookies land there rather than in the
     * fallback store.
     */
    private HttpClientContext getContext(ITOMHttpRequest request) {
        HttpClientContext localContext = HttpClientContext.create();

        // Create a credentials provider
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();

        // Proxy credentials are scoped to the proxy host and port only, so they are not offered to
        // the target server.
        if (useProxy && proxy.isEnabled()) {
            //Set default proxy properties here
            UsernamePasswordCredentials proxyCredentials = proxy.getProxyCredentials();
            if(proxyCredentials != null) {
                LOGGER.log(Level.FINEST, "ITOMHttpClient.getContext() :: Setting proxy credentials for proxy: {0}", proxy.getProxyHost());
                credentialsProvider.setCredentials(new AuthScope(proxy.getProxyHost(), proxy.getProxyPort()), proxyCredentials);
            }
        }

        // A config replaces the client default only when the request reports it as modified;
        // otherwise the builder's defaults apply.
        if(request.isDefaultConfigModified()) {
            localContext.setRequestConfig(request.getRequestConfig());
        }

        //Set auth credentials if provided
        NVPair cred = request.getAuthCredentials();
        // The same username and password are registered under separate Basic, Digest and Bearer
        // scopes for the target host and port, with any realm. All three use the username before
        // any domain split below.
        if (cred != null) {
            LOGGER.log(Level.FINEST, "ITOMHttpClient.getContext() :: Setting auth credentials for target host: {0}", request.getTargetHost());
            String targetHost = request.getTargetHost();
            int port = request.getTargetPort();

            String username = cred.getName();
            char[] password = cred.getValue().toCharArray();
            UsernamePasswordCredentials authCredentials = new UsernamePasswordCredentials(username, password);

            credentialsProvider.setCredentials(
                    new AuthScope(null, targetHost, port, null, "Basic"),
                    authCredentials
            );
            credentialsProvider.setCredentials(
                    new AuthScope(null, targetHost, port, null, "Digest"),
                    authCredentials
            );
            credentialsProvider.setCredentials(
                    new AuthScope(null, targetHost, port, null, "Bearer"),
                    authCredentials
            );

            String domain = null;
            if (username.contains("\\")) {
                String[] parts = username.split("\\\\");
                if (parts.length == 2) {
                    username = parts[1];
                    domain = parts[0];
                }
            }

            // Registered under a host-and-port scope with no scheme, so this entry is not limited
            // to any one auth scheme.
            NTCredentials ntcreds = new NTCredentials(username, password, targetHost, domain);
            credentialsProvider.setCredentials(
                    new AuthScope(targetHost, port), // target host only, any scheme
                    ntcreds
            );
            LOGGER.log(Level.INFO, "ITOMHttpClient.getContext() :: Registered NT credentials for target host scope with workstation: {0}, domain: {1}", new Object[]{targetHost, domain});

            // Set NTLM as preferred scheme for this request
            if(domain != null && request.isStartTimeCalculationEnabled()) {
                LOGGER.log(Level.INFO, "ITOMHttpClient.getContext() :: domain name is not null, so going to set the priority");
                RequestConfig.Builder builder = request.isDefaultConfigModified() ? RequestConfig.copy(request.getRequestConfig()) : RequestConfig.custom();
                RequestConfig ntlmPreferred = builder
                        .setTargetPreferredAuthSchemes(Arrays.asList("NTLM", "Negotiate", "Digest", "Basic"))
                        .build();

                localContext.setRequestConfig(ntlmPreferred);

            }
        }
        localContext.setCredentialsProvider(credentialsProvider);

        // A named context takes its cookie store from the holder's stored context, so requests
        // that use the same name share cookies.
        String context = request.getContext();

        if (context != null) {
            LOGGER.log(Level.FINEST, "ITOMHttpClient.getContext() :: Using stored context for request: {0}", context);
            HttpClientContext storedContext = ITOMHttpContextHolder.getInstance().getContext(context);
            localContext.setCookieStore(storedContext.getCookieStore());
        }

        // If cookies are passed, add them to the context's cookie store
        List<ITOMCookie> cookies = request.getCookies();
        // Cookies go into the stored-context store when one was set above, otherwise into this
        // client's fallback store; either way they persist beyond this request.
        if(!cookies.isEmpty()) {
            CookieStore cookieStore = localContext.getCookieStore();

            if(cookieStore == null) {
                cookieStore = this.cookieStore;
            }

            for(var cookie : cookies) {
                cookieStore.addCookie(cookie.getCookieObject());
            }
        }

        return localContext;
    }

    /**
     * Builds the target for executeOpen from the URI's scheme, host and port; a URI without an
     * explicit port yields -1, which is passed through unchanged.
     */
    private HttpHost getHttpHost(URI uri) {
        return new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
    }

    /**
     * Returns the wrapped client itself, so closing it or changing it affects this wrapper too.
     */
    @Deprecated
    public CloseableHttpClient getApacheClient() {
        return client;
    }

    /**
     * Close the HTTP client and release resources.
     * Should be called when the client is no longer needed.
     */
    public void close() {
        // Any exception raised while closing is logged at SEVERE and swallowed, so close() never
        // throws.
        try {
            client.close();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ITOMHttpClient.close() :: Error while closing the client", ex);
        }
    }
}
