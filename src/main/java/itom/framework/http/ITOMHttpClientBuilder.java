/*
 * Collects settings through chained setters and turns them into an ITOMHttpClient in build().
 * build() maps the fields onto an Apache HttpClientBuilder and a pooling connection manager
 * builder: default timeouts and redirects, cookies, a proxy route planner, a TLS strategy from
 * ITOMHttpSSLConfig, an optional DNS resolver, pool limits, redirect strategy and auth schemes.
 * The finished client may also be registered under a group in ITOMHttpClientManager, whose clients
 * the static getDefaultClient methods return. Setters only record values, so their call order does
 * not matter, and each build() call creates a new client and connection pool.
 */
package itom.framework.http;

import itom.framework.http.proxy.HttpProxy;
import itom.framework.http.proxy.ITOMHttpProxy;
import itom.framework.http.proxy.ITOMProxyRoutePlanner;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;

import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.client5.http.impl.auth.BasicSchemeFactory;
import org.apache.hc.client5.http.impl.auth.BearerSchemeFactory;
import org.apache.hc.client5.http.impl.auth.DigestSchemeFactory;
import org.apache.hc.client5.http.impl.auth.KerberosSchemeFactory;
import org.apache.hc.client5.http.impl.auth.NTLMSchemeFactory;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.Timeout;

/**
 * Builder to create ITOMHttpClient with various configurations
 *
 */
public class ITOMHttpClientBuilder {

    /**
     * Both timeouts are in milliseconds and are applied through Timeout.ofMilliseconds in build().
     */
    private int connectionTimeout = ITOMHttpConstants.INFINITE_TIMEOUT;
    private int responseTimeout = ITOMHttpConstants.INFINITE_TIMEOUT;
    private boolean redirectsEnabled = true;
    private int maxRedirects = 5;
    private boolean storeCookies = true;

    private String clientGroup;

    private boolean useProxy = true;
    /**
     * Defaults to the shared ITOMHttpProxy instance. It is used for the route planner and, through
     * ITOMHttpClient, for proxy credentials, but only while useProxy is true.
     */
    private HttpProxy proxy = ITOMHttpProxy.getInstance(); // proxy to be used for this client

    /**
     * build() checks the three TLS options below in a fixed order: trusting all certificates wins
     * over skipping hostname verification, which wins over a custom verifier. With none of them
     * set, the trust-store strategy is used.
     */
    private boolean trustAllCertificates = false;
    private boolean ignoreHostNameVerification = false; // to ignore hostname verification
    private HostnameVerifier hostnameVerifier = null; // custom hostname verifier

    private boolean authCachingDisabled = false;
    private boolean disableConnectionState;
    private boolean registerAllAuthSchemes = false;
    private boolean disableConnectionReuse = false;
    private boolean disableContentCompression;
    private boolean setDNSResolver = false;
    private boolean enableCrossOriginRedirection = false; // enable cross-origin redirection
    private static final Logger LOGGER = Logger.getLogger(ITOMHttpClientBuilder.class.getName());

    /**
     * Private, so instances come only from create().
     */
    private ITOMHttpClientBuilder() {
    }

    /**
     * One value sets both the connect and the response timeout; neither can be set alone.
     */
    public ITOMHttpClientBuilder setTimeout(int timeout) {
        this.connectionTimeout = timeout;
        this.responseTimeout = timeout;
        return this;
    }

    public ITOMHttpClientBuilder disableRedirection() {
        this.redirectsEnabled = false;
        return this;
    }

    public ITOMHttpClientBuilder setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
        return this;
    }

    public ITOMHttpClientBuilder registerAllAuthSchemes() {
        this.registerAllAuthSchemes = true;
        return this;
    }

    public ITOMHttpClientBuilder disableCookieManagement() {
        this.storeCookies = false;
        return this;
    }

    /**
     * A non-null, non-empty group makes build() register the client with ITOMHttpClientManager
     * under that name.
     */
    public ITOMHttpClientBuilder registerClient(String group) {
        this.clientGroup = group;
        return this;
    }

    public ITOMHttpClientBuilder setProxy(HttpProxy proxy) {
        this.proxy = proxy;
        return this;
    }

    public ITOMHttpClientBuilder disableProxy() {
        this.useProxy = false;
        return this;
    }

    public ITOMHttpClientBuilder disableAuthCaching() {
        this.authCachingDisabled = true;
        return this;
    }

    /**
     * In build() this only enables eviction of idle connections after
     * ITOMHttpConstants.IDLE_CONNECTION_TIMEOUT.
     */
    public ITOMHttpClientBuilder disableConnectionReuse() {
        this.disableConnectionReuse = true;
        return this;
    }

    public ITOMHttpClientBuilder disableContentCompression() {
        this.disableContentCompression = true;
        return this;
    }

    /**
     * Installs ITOMHttpDNSResolver in the connection manager; ITOMHttpClient reads a request start
     * time from this resolver for open responses.
     */
    public ITOMHttpClientBuilder setDNSResolver() {
        this.setDNSResolver = true;
        return this;
    }

    public ITOMHttpClientBuilder setCrossOriginRedirection() {
        this.enableCrossOriginRedirection = true;
        return this;
    }

    public ITOMHttpClientBuilder disableConnectionState() {
        this.disableConnectionState = true;
        return this;
    }

    public ITOMHttpClientBuilder trustAllCertificates() {
        this.trustAllCertificates = true;
        return this;
    }

    public ITOMHttpClientBuilder ignoreHostNameVerification() {
        this.ignoreHostNameVerification = true;
        return this;
    }

    public ITOMHttpClientBuilder setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
        return this;
    }

    public static ITOMHttpClientBuilder create() {
        return new ITOMHttpClientBuilder();
    }

    /**
     * Both getDefaultClient variants delegate to ITOMHttpClientManager; this one uses
     * ITOMHttpConstants.DEFAULT_CLIENT as the group.
     */
    public static ITOMHttpClient getDefaultClient() {
        return ITOMHttpClientManager.getInstance().getDefaultClient(ITOMHttpConstants.DEFAULT_CLIENT);
    }

    public static ITOMHttpClient getDefaultClient(String group) {
        return ITOMHttpClientManager.getInstance().getDefaultClient(group);
    }

    public ITOMHttpClient build() {
        HttpClientBuilder builder = HttpClientBuilder.create();

        // Set configurations on the builder
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(Timeout.ofMilliseconds(connectionTimeout))
                .setResponseTimeout(Timeout.ofMilliseconds(responseTimeout))
                .setRedirectsEnabled(redirectsEnabled)
                .setMaxRedirects(maxRedirects)
                .build();
        builder.setDefaultRequestConfig(config);

        // When cookies are disabled, cookie management is turned off on the builder; the default
        // store set here is replaced further down.
        if (storeCookies) {
            builder.setDefaultCookieStore(new BasicCookieStore());
        } else {
            builder.disableCookieManagement();
        }

        if (useProxy) {
            builder.setRoutePlanner(new ITOMProxyRoutePlanner(proxy));
        }

        var connectionManagerBuilder = PoolingHttpClientConnectionManagerBuilder.create();

        if (trustAllCertificates) {
            connectionManagerBuilder.setTlsSocketStrategy(ITOMHttpSSLConfig.getInstance().getTrustAllStrategy());
        } else if (ignoreHostNameVerification) {
            connectionManagerBuilder.setTlsSocketStrategy(ITOMHttpSSLConfig.getInstance().getTrustStoreStrategyWithoutHNV());
        } else if (hostnameVerifier != null) {
            connectionManagerBuilder.setTlsSocketStrategy(ITOMHttpSSLConfig.getInstance().getTlsStrategy(hostnameVerifier));
        } else {
            connectionManagerBuilder.setTlsSocketStrategy(ITOMHttpSSLConfig.getInstance().getTrustStoreStrategy());
        }

        if (authCachingDisabled) {
            builder.disableAuthCaching();
        }
        if (disableConnectionState) {
            builder.disableConnectionState();
        }
        if (disableConnectionReuse) {
            builder.evictIdleConnections(ITOMHttpConstants.IDLE_CONNECTION_TIMEOUT);
        }
        if (disableContentCompression) {
            builder.disableContentCompression();
        }
        if (setDNSResolver) {
            connectionManagerBuilder.setDnsResolver(new ITOMHttpDNSResolver());
        }

        // Pool limits come from the system properties http.maxConnections (default 3000) and
        // http.maxConnectionsPerRoute (default 300). A non-numeric value makes Integer.parseInt
        // throw NumberFormatException, so build() fails.
        connectionManagerBuilder.setMaxConnTotal(Integer.parseInt(System.getProperty("http.maxConnections", "3000")));
        connectionManagerBuilder.setMaxConnPerRoute(Integer.parseInt(System.getProperty("http.maxConnectionsPerRoute", "300")));

        // The connection manager is built here, so every connection-manager setting must be
        // applied above this line.
        builder.setConnectionManager(connectionManagerBuilder.build());

        // If enabled, redirections can be across any host (changes origin)
        if (enableCrossOriginRedirection) {
            // Overriding isRedirectAllowed to return true lets redirects move to any host; they
            // remain governed by redirectsEnabled and maxRedirects from the default config.
            builder.setRedirectStrategy(new DefaultRedirectStrategy() { // Setting a custom redirect strategy to allow cross-origin redirections
                public boolean isRedirectAllowed(HttpHost cur, HttpHost next, HttpRequest req, HttpContext ctx) {
                    return true; // Allow redirection
                }
            });
        }

        Registry<AuthSchemeFactory> authSchemeRegistry;

        // Without this flag the HttpClient default registry is used. With it, exactly Basic,
        // Digest, NTLM, Kerberos and Bearer are registered, and no Negotiate factory is added.
        if (registerAllAuthSchemes) {
            authSchemeRegistry = RegistryBuilder.<AuthSchemeFactory>create()
                    .register("Basic", BasicSchemeFactory.INSTANCE)
                    .register("Digest", DigestSchemeFactory.INSTANCE)
                    .register("NTLM", NTLMSchemeFactory.INSTANCE)
                    .register("Kerberos", KerberosSchemeFactory.DEFAULT)
                    .register("Bearer", BearerSchemeFactory.INSTANCE)
                    .build();
            builder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
        }

        // This store replaces any default store set above. It is the same object handed to
        // ITOMHttpClient as the fallback for request cookies.
        CookieStore cookieStore = new BasicCookieStore();
        builder.setDefaultCookieStore(cookieStore);

        ITOMHttpClient client = new ITOMHttpClient(builder.build(), useProxy, proxy, cookieStore);

        // A failed registration is only logged; the client is returned either way.
        if (clientGroup != null && !clientGroup.isEmpty()) {
            boolean isClientRegistered = ITOMHttpClientManager.getInstance().registerClient(clientGroup, client);
            LOGGER.log(Level.INFO, "ITOMHttpClientBuilder.build() :: Client registered with group: {0}, isRegistered: {1}", new Object[]{clientGroup, isClientRegistered});
        }

        return client;
    }
}
