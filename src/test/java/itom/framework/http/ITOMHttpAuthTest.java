/*
 * Checks how the client answers authentication challenges from one local server that acts as a
 * Basic, an NTLM and a Bearer endpoint. Each check counts the requests that reached the server
 * during one call by comparing the size of its received list before and after. Two requests mean
 * the client retried once with credentials, and one means the challenge went unanswered. The
 * shared client registers no extra schemes, so tests that need NTLM build a client with
 * registerAllAuthSchemes and close it themselves.
 */
package itom.framework.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ITOMHttpAuthTest {

    static TestServer server;
    static ITOMHttpClient client;

    @BeforeAll
    static void start() throws Exception {
        // Only this exact header value gets the 200; any other value, or none, gets a 401 carrying
        // a Basic challenge.
        String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
        server = TestServer.http()
                .on("/basic", exchange -> {
                    if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                        TestServer.reply(exchange, 200, "welcome");
                    } else {
                        TestServer.reply(exchange, 401, "", "WWW-Authenticate", "Basic realm=\"test\"");
                    }
                })
                .on("/ntlm", 401, "", "WWW-Authenticate", "NTLM")
                .on("/bearer", 401, "", "WWW-Authenticate", "Bearer realm=\"test\"");
        client = ITOMHttpClientBuilder.create().build();
    }

    @AfterAll
    static void stop() {
        client.close();
        server.close();
    }

    /**
     * Asserts the final status, then returns how many requests the shared server recorded during
     * the call; requests to any other TestServer are not counted.
     */
    private int requestsTo(ITOMHttpClient client, ITOMHttpRequest request, int status) throws Exception {
        int before = server.received.size();
        assertEquals(status, client.execute(request).getStatusCode());
        return server.received.size() - before;
    }

    @Test
    void basicChallengeIsAnsweredOnce() throws Exception {
        // With right credentials the challenge is answered and the retry succeeds, so two
        // requests. Wrong credentials are tried once and the second 401 comes back, still two.
        // With no credentials there is no retry, so one.
        assertEquals(2, requestsTo(client, ITOMHttpRequest.create().Get(server.url("/basic")).setAuthCredentials("user", "secret"), 200));
        assertEquals(2, requestsTo(client, ITOMHttpRequest.create().Get(server.url("/basic")).setAuthCredentials("user", "wrong"), 401));
        assertEquals(1, requestsTo(client, ITOMHttpRequest.create().Get(server.url("/basic")), 401));
    }

    @Test
    void credentialsGoToTheRequestHostOnly() throws Exception {
        ITOMHttpClient allSchemes = ITOMHttpClientBuilder.create().registerAllAuthSchemes().build();
        try (TestServer other = TestServer.http().on("/", 302, "", "Location", server.url("/basic"))
                .on("/nt", 302, "", "Location", server.url("/ntlm"))) {
            // The other server redirects to the shared one, but only one request arrives there and
            // it has no Authorization header, so the credentials stay with the host the request
            // named.
            int before = server.received.size();
            assertEquals(401, client.execute(ITOMHttpRequest.create().Get(other.url("/")).setAuthCredentials("user", "secret")).getStatusCode());
            assertEquals(1, server.received.size() - before);
            assertNull(server.last().header("Authorization"));
            // NT credentials too
            assertEquals(1, requestsTo(allSchemes, ITOMHttpRequest.create().Get(other.url("/nt")).setAuthCredentials("DOMAIN\\user", "secret"), 401));
        }
        allSchemes.close();
    }

    @Test
    void ntCredentialsAnswerAnNtlmChallengeWhenAllSchemesAreRegistered() throws Exception {
        ITOMHttpRequest request = ITOMHttpRequest.create().Get(server.url("/ntlm")).setAuthCredentials("DOMAIN\\user", "secret");
        // The shared client leaves the NTLM challenge unanswered, so one request; the same request
        // through allSchemes adds an answered retry, so two.
        assertEquals(1, requestsTo(client, request, 401));

        ITOMHttpClient allSchemes = ITOMHttpClientBuilder.create().registerAllAuthSchemes().build();
        assertEquals(2, requestsTo(allSchemes, request, 401));
        // the type 1 (negotiate) message of NTLM
        assertTrue(server.last().header("Authorization").startsWith("NTLM TlRMTVNTUAAB"));
        // a Bearer challenge is not answered with the user name and password
        assertEquals(1, requestsTo(allSchemes, ITOMHttpRequest.create().Get(server.url("/bearer")).setAuthCredentials("user", "secret"), 401));
        allSchemes.close();
    }
}
