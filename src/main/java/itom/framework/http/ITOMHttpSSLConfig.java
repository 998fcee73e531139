package itom.framework.http;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.HostnameVerificationPolicy;
import org.apache.hc.client5.http.ssl.HttpsSupport;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.reactor.ssl.SSLBufferMode;
import org.apache.hc.core5.ssl.SSLContexts;

/**
 * Class to set SSLConfig on SSL Sockets
 */
public class ITOMHttpSSLConfig {
    /**
     * All state is static and shared by every user of this class. The setter replaces strategies
     * globally.
     */
    private static ITOMHttpSSLConfig instance;
    private static SSLContext sslContext;
    private static TlsSocketStrategy trustAllStrategy;
    private static TlsSocketStrategy trustStoreStrategy;
    private static TlsSocketStrategy trustStoreStrategyWithoutHNV;

    private static final Logger LOGGER = Logger.getLogger(ITOMHttpSSLConfig.class.getName());

    private ITOMHttpSSLConfig() {
        init();
    }

    /**
     * Synchronized so that concurrent first calls create and initialize a single instance.
     */
    public synchronized static ITOMHttpSSLConfig getInstance() {
        if (instance == null) {
            instance = new ITOMHttpSSLConfig();
        }

        return instance;
    }

    /**
     * On any failure the error is logged and the strategies are left unset, so the getters may
     * return null.
     */
    void init() {
        try {
            // SSL context for the trust all strategy.
            SSLContext trustAllSSLContext = SSLContexts.custom().loadTrustMaterial(new TrustAllStrategy()).build();

            // SSL context for the trust store strategy, built with protocol SSL.
            SSLContext trustStoreSSLContext = SSLContexts.custom().setProtocol("SSL").build();

            // Use protocols and cipher suites set as java system properties.
            String[] supportedProtocols = HttpsSupport.getSystemProtocols();
            String[] supportedCipherSuites = HttpsSupport.getSystemCipherSuits();

            // use the supportedProtocols/supportedCipherSuites specified by java system properties (like https.protocols, https.cipherSuites)
            // else use the supportedProtocols/supportedCipherSuites from the SSL context
            SSLParameters sslParameters = trustAllSSLContext.getDefaultSSLParameters();
            // Precedence: protocols from system properties, then the context defaults, then null.
            String[] protocols = (supportedProtocols != null ? supportedProtocols :
                    (sslParameters != null ? sslParameters.getProtocols() : null));
            String[] cipherSuites = (supportedCipherSuites != null ? supportedCipherSuites :
                    (sslParameters != null ? sslParameters.getCipherSuites() : null));

            // Recomputed for the trust store context, because its defaults can differ from those
            // of the trust-all context.
            sslParameters = trustStoreSSLContext.getDefaultSSLParameters();
            String[] allowedProtocols = (supportedProtocols != null ? supportedProtocols :
                    (sslParameters != null ? sslParameters.getProtocols() : null));
            String[] allowedCipherSuites = (supportedCipherSuites != null ? supportedCipherSuites :
                    (sslParameters != null ? sslParameters.getCipherSuites() : null));

            // Both system properties are logged next to the values used, so the source of the
            // protocols can be traced.
            LOGGER.log(Level.FINEST, "ITOMHttpSSLConfig.init() :: https.protocols={0}, jdk.tls.client.protocols={1}, trustAll protocols used={2}, " +
                            "trustAll cipherSuites used={3}, trustStore protocols used={4}, trustStore cipherSuites used={5}",
                    new Object[]{System.getProperty("https.protocols"), System.getProperty("jdk.tls.client.protocols"),
                            Arrays.toString(protocols), Arrays.toString(cipherSuites),
                            Arrays.toString(allowedProtocols), Arrays.toString(allowedCipherSuites)});

            // create a strategy that trusts all servers
            ITOMHttpSSLConfig.trustAllStrategy = new DefaultClientTlsStrategy(trustAllSSLContext, protocols, cipherSuites,
                    SSLBufferMode.STATIC, HostnameVerificationPolicy.CLIENT, NoopHostnameVerifier.INSTANCE);

            // create a strategy that uses trusted certs (default trust managers) for verification
            ITOMHttpSSLConfig.trustStoreStrategy = new DefaultClientTlsStrategy(trustStoreSSLContext, allowedProtocols, allowedCipherSuites,
                    SSLBufferMode.STATIC, HostnameVerificationPolicy.CLIENT, HttpsSupport.getDefaultHostnameVerifier());

            // create a strategy that uses trusted certs (default trust managers) for verification and skips hostname verification
            ITOMHttpSSLConfig.trustStoreStrategyWithoutHNV = new DefaultClientTlsStrategy(trustStoreSSLContext, allowedProtocols, allowedCipherSuites,
                    SSLBufferMode.STATIC, HostnameVerificationPolicy.CLIENT, NoopHostnameVerifier.INSTANCE);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ITOMHttpSSLConfig.init() :: Error occurred while initializing default SSL strategy", ex);
        }
    }

    /**
     * Sets the trust manager SSLContext to be used by this library explicitly
     *
     * @param sslContext SSLContext to use by this library
     */
    public void setTrustManagerSSLContext(SSLContext sslContext) {
        // The sslContext must be non-null, since it is dereferenced next. Storing it makes
        // getTlsStrategy build strategies from it.
        ITOMHttpSSLConfig.sslContext = sslContext;

        SSLParameters sslParameters = sslContext.getDefaultSSLParameters();

        // use the supportedProtocols/supportedCipherSuites specified by java system properties (else use the supportedProtocols/supportedCipherSuites
        // from the SSL context)
        String[] supportedProtocols = HttpsSupport.getSystemProtocols();
        String[] protocols = (supportedProtocols != null ? supportedProtocols :
                (sslParameters != null ? sslParameters.getProtocols() : null));

        String[] supportedCipherSuites = HttpsSupport.getSystemCipherSuits();
        String[] cipherSuites = (supportedCipherSuites != null ? supportedCipherSuites :
                (sslParameters != null ? sslParameters.getCipherSuites() : null));

        LOGGER.log(Level.FINEST, "ITOMHttpSSLConfig.setTrustManagerSSLContext() :: https.protocols={0}, jdk.tls.client.protocols={1}, protocols used={2}, " +
                        "cipherSuites used={3}",
                new Object[]{System.getProperty("https.protocols"), System.getProperty("jdk.tls.client.protocols"),
                        Arrays.toString(protocols), Arrays.toString(cipherSuites)});

        // This replaces the strategies built in init, while the trust-all strategy stays as built
        // there.
        ITOMHttpSSLConfig.trustStoreStrategy = new DefaultClientTlsStrategy(sslContext, protocols, cipherSuites,
                SSLBufferMode.STATIC, HostnameVerificationPolicy.CLIENT, HttpsSupport.getDefaultHostnameVerifier());

        ITOMHttpSSLConfig.trustStoreStrategyWithoutHNV = new DefaultClientTlsStrategy(sslContext, protocols, cipherSuites,
                SSLBufferMode.STATIC, HostnameVerificationPolicy.CLIENT, NoopHostnameVerifier.INSTANCE);

        LOGGER.log(Level.INFO, "ITOMHttpSSLConfig.setTrustManagerSSLContext() :: OPM SSLContext has been set");
    }

    /**
     * Gets the TLS Strategy based on Trust All Strategy
     *
     * @return TLS strategy based on Trust All Strategy
     */
    TlsSocketStrategy getTrustAllStrategy() {
        return trustAllStrategy;
    }

    /**
     * Gets the TLS Strategy based on Trust Store Strategy
     *
     * @return TLS strategy based on Trust Store Strategy
     */
    TlsSocketStrategy getTrustStoreStrategy() {
        return trustStoreStrategy;
    }

    /**
     * Gets the TLS Strategy based on Trust Store Strategy and no HTTP Client Hostname Verifier
     *
     * @return TLS strategy based on Trust Store Strategy and no HTTP Client Hostname Verifier
     */
    TlsSocketStrategy getTrustStoreStrategyWithoutHNV() {
        return trustStoreStrategyWithoutHNV;
    }

    /**
     * Gets the TLS Strategy based on the explicitly set SSLContext, or the trust store strategy if none is set
     *
     * @param hostVerifier HostnameVerifier used by the returned strategy
     * @return TLS strategy based on the explicitly set SSLContext
     */
    TlsSocketStrategy getTlsStrategy(HostnameVerifier hostVerifier) {
        // With no context set, hostVerifier is ignored and the strategy with default hostname
        // verification is returned.
        if (sslContext == null) {
            LOGGER.log(Level.WARNING, "ITOMHttpSSLConfig.getTlsStrategy() :: SSLContext is not set. Using default strategy");
            return trustStoreStrategy;
        }

        SSLParameters sslParameters = sslContext.getDefaultSSLParameters();

        // use the supportedProtocols/supportedCipherSuites specified by java system properties (else use the supportedProtocols/supportedCipherSuites
        // from the SSL context)
        String[] supportedProtocols = HttpsSupport.getSystemProtocols();
        String[] protocols = (supportedProtocols != null ? supportedProtocols :
                (sslParameters != null ? sslParameters.getProtocols() : null));

        String[] supportedCipherSuites = HttpsSupport.getSystemCipherSuits();
        String[] cipherSuites = (supportedCipherSuites != null ? supportedCipherSuites :
                (sslParameters != null ? sslParameters.getCipherSuites() : null));

        LOGGER.log(Level.FINEST, "ITOMHttpSSLConfig.getTlsStrategy() :: https.protocols={0}, jdk.tls.client.protocols={1}, protocols used={2}, " +
                        "cipherSuites used={3}",
                new Object[]{System.getProperty("https.protocols"), System.getProperty("jdk.tls.client.protocols"),
                        Arrays.toString(protocols), Arrays.toString(cipherSuites)});

        // A new strategy is built on each call and is not cached.
        return new DefaultClientTlsStrategy(sslContext, protocols, cipherSuites,
                SSLBufferMode.STATIC, HostnameVerificationPolicy.CLIENT, hostVerifier);
    }
}
