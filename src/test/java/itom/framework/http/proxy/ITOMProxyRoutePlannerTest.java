/*
 * Tests that clients built from ITOMHttpClientBuilder send requests through the shared proxy
 * singletons. They check that a 407 challenge is answered with the configured credentials, and
 * that requests go direct for excluded hosts or when the proxy is disabled. A local proxy server
 * and a target server live for the whole class. The proxy records each request and answers "via
 * proxy", while the target answers "direct", so the response body shows which path a request took.
 * The proxy settings are process-wide singletons, so each test resets them when it finishes.
 */
package itom.framework.http.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import itom.framework.http.ITOMHttpClient;
import itom.framework.http.ITOMHttpClientBuilder;
import itom.framework.http.ITOMHttpRequest;
import itom.framework.http.TestServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ITOMProxyRoutePlannerTest {

    static TestServer proxyServer;
    static TestServer target;
    static final ITOMHttpProxy PROXY = ITOMHttpProxy.getInstance();

    @BeforeAll
    static void start() throws Exception {
        String expected = "Basic " + Base64.getEncoder().encodeToString("pu:pp".getBytes(StandardCharsets.UTF_8));
        // Requests for hosts starting with "auth." get 407 unless they carry exactly the expected
        // Basic credentials, and every other request gets 200; the Basic challenge header goes out
        // with every reply.
        proxyServer = TestServer.http().on("/", exchange -> {
            boolean allowed = !exchange.getRequestURI().toString().startsWith("http://auth.")
                    || expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
            TestServer.reply(exchange, allowed ? 200 : 407, "via proxy", "Proxy-Authenticate", "Basic realm=\"proxy\"");
        });
        target = TestServer.http().on("/", 200, "direct");
    }

    @AfterAll
    static void stop() {
        proxyServer.close();
        target.close();
    }

    @AfterEach
    void disableProxies() {
        // Both singletons outlive a test, so leaving either enabled would reroute the next test's
        // requests.
        PROXY.disableProxy();
        ITOMHttpEEProxy.getInstance().disableProxy();
    }

    /** Sends a GET with a new client and tells which server received it: the proxy's request line, or "direct". */
    private static String route(ITOMHttpClientBuilder builder, String url) throws Exception {
        ITOMHttpClient client = builder.build();
        int before = proxyServer.received.size();
        String body = client.execute(ITOMHttpRequest.create().Get(url)).getResponseAsString();
        client.close();
        // A proxied request arrives with its full target URL as the request URI, and index before
        // picks the request this call caused rather than an earlier one.
        return body.equals("direct") ? body : proxyServer.received.get(before).uri().toString();
    }

    private static String route(String url) throws Exception {
        return route(ITOMHttpClientBuilder.create(), url);
    }

    @Test
    void requestsGoThroughTheProxyWithCredentialsOnA407() throws Exception {
        PROXY.setProxyDetails("127.0.0.1", proxyServer.port(), "pu", "pp");
        int before = proxyServer.received.size();
        ITOMHttpClient client = ITOMHttpClientBuilder.create().build();
        assertEquals(200, client.execute(ITOMHttpRequest.create().Get("http://auth.example.invalid/x?y=1")).getStatusCode());
        // Two requests reached the proxy: the first, without credentials, drew a 407, and the
        // retry carrying the Basic header got 200.
        assertEquals(2, proxyServer.received.size() - before);
        assertEquals("http://auth.example.invalid/x?y=1", proxyServer.last().uri().toString());

        PROXY.setProxyDetails("127.0.0.1", proxyServer.port());
        // The already-built client is expected to pick up the cleared credentials, so the proxy's
        // 407 comes back to the caller as is.
        assertEquals(407, client.execute(ITOMHttpRequest.create().Get("http://auth.example.invalid/")).getStatusCode());
        client.close();

        PROXY.disableProxy();
        ITOMHttpEEProxy.getInstance().setProxyDetails("127.0.0.1", proxyServer.port());
        // A builder given the EE proxy uses it even though the default proxy is off, while a plain
        // builder goes direct.
        assertEquals("http://ee.example.invalid/", route(ITOMHttpClientBuilder.create().setProxy(ITOMHttpEEProxy.getInstance()), "http://ee.example.invalid/"));
        assertEquals("direct", route(target.url("/")));
    }

    @Test
    void excludedHostsGoDirect() throws Exception {
        PROXY.setProxyDetails("127.0.0.1", proxyServer.port());
        String url = target.url("/");
        assertEquals(url, route(url));

        PROXY.excludeHostFromProxy("127.0.0.*");
        assertEquals("direct", route(url));
        // a dot is a dot, and the whole host must match
        assertEquals("http://127x0x0x1/", route("http://127x0x0x1/"));
        assertEquals("http://x127.0.0.1/", route("http://x127.0.0.1/"));

        // Removing the pattern sends the host through the proxy again, and the array and list
        // forms below each exclude it once more.
        PROXY.removeHostFromExclusionList("127.0.0.*");
        assertEquals(url, route(url));
        PROXY.excludeHostsFromProxy(new String[] {"*.0.0.1"});
        assertEquals("direct", route(url));

        PROXY.removeHostFromExclusionList("*.0.0.1");
        PROXY.excludeHostsFromProxy(List.of("localhost", "127.0.0.1"));
        assertEquals("direct", route(url));
    }

    @Test
    void disabledProxyIsNotUsed() throws Exception {
        PROXY.setProxyDetails("127.0.0.1", proxyServer.port());
        // Disabling the proxy on the builder overrides the enabled global proxy for that client
        // only.
        assertEquals("direct", route(ITOMHttpClientBuilder.create().disableProxy(), target.url("/")));

        PROXY.disableProxy();
        assertEquals("direct", route(target.url("/")));
    }
}
