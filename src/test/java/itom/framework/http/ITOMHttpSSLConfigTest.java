/*
 * Checks certificate trust and host-name checks against a local HTTPS server. Its self-signed
 * certificate names localhost only, but requests go to 127.0.0.1. A default client therefore fails
 * on trust, a client with a trusted context still fails on the name, and only trusting all
 * certificates or relaxing the name check succeeds.
 */
package itom.framework.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import javax.net.ssl.SSLException;

import org.apache.hc.core5.ssl.SSLContexts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ITOMHttpSSLConfigTest {

    static File keyStore;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // self-signed, and named for localhost only: the tests call it as 127.0.0.1
        keyStore = TestServer.keyStore("dns:localhost");
        server = TestServer.https(TestServer.serverContext(keyStore)).on("/", 200, "secure");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @AfterEach
    void restoreTrustStore() {
        // Runs init on the shared config after each test, so the trust setting changed by
        // setTrustManagerSSLContext is set up again before the next test.
        ITOMHttpSSLConfig.getInstance().init();
    }

    /**
     * Sends one GET and closes the client even when the request throws, so each client built
     * inline is released.
     */
    private static int get(ITOMHttpClient client) throws Exception {
        try {
            return client.execute(ITOMHttpRequest.create().Get(server.url("/"))).getStatusCode();
        } finally {
            client.close();
        }
    }

    @Test
    void untrustedCertificateIsRefusedUnlessAllAreTrusted() throws Exception {
        assertThrows(SSLException.class, () -> get(ITOMHttpClientBuilder.create().build()));
        // Skipping the host-name check does not help while the certificate itself is untrusted.
        assertThrows(SSLException.class, () -> get(ITOMHttpClientBuilder.create().ignoreHostNameVerification().build()));
        assertEquals(200, get(ITOMHttpClientBuilder.create().trustAllCertificates().build()));
        assertEquals(200, ITOMHttpClientBuilder.getDefaultClient(ITOMHttpConstants.TRUST_ALL_CLIENT)
                .execute(ITOMHttpRequest.create().Get(server.url("/"))).getStatusCode());
        // The named download-manager default client does not accept the untrusted certificate,
        // unlike the trust-all one.
        assertThrows(SSLException.class, () -> ITOMHttpClientBuilder.getDefaultClient(ITOMHttpConstants.DOWNLOAD_MANAGER_CLIENT)
                .execute(ITOMHttpRequest.create().Get(server.url("/"))));
    }

    @Test
    void trustedContextStillChecksTheHostNameUnlessTold() throws Exception {
        ITOMHttpSSLConfig.getInstance().setTrustManagerSSLContext(
                SSLContexts.custom().loadTrustMaterial(keyStore, "changeit".toCharArray()).build());

        // trusted now, but issued to localhost
        assertThrows(SSLException.class, () -> get(ITOMHttpClientBuilder.create().build()));
        assertEquals(200, get(ITOMHttpClientBuilder.create().ignoreHostNameVerification().build()));
        assertEquals(200, get(ITOMHttpClientBuilder.create().setHostnameVerifier((host, session) -> host.equals("127.0.0.1")).build()));
        assertThrows(SSLException.class, () -> get(ITOMHttpClientBuilder.create().setHostnameVerifier((host, session) -> false).build()));
    }
}
