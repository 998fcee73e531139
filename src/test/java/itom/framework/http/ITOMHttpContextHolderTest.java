/*
 * Checks that cookies are kept per context key in the process-wide ITOMHttpContextHolder. A
 * Set-Cookie from /login is stored under the key given with setContext and is sent again only by
 * requests that use the same key. Because HOLDER is shared, each test uses distinct keys, so state
 * from one test does not show up in another.
 */
package itom.framework.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ITOMHttpContextHolderTest {

    static TestServer server;
    static final ITOMHttpContextHolder HOLDER = ITOMHttpContextHolder.getInstance();

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.http().on("/login", 200, "in", "Set-Cookie", "sid=abc; Path=/").on("/page", 200, "page");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Sends the request as a GET to /page and returns the Cookie header the server received, or
     * null if none was sent.
     */
    private String cookieSent(ITOMHttpClient client, ITOMHttpRequest request) throws Exception {
        assertEquals(200, client.execute(request.Get(server.url("/page"))).getStatusCode());
        return server.last().header("Cookie");
    }

    @Test
    void contextKeySharesCookiesBetweenRequests() throws Exception {
        ITOMHttpClient client = ITOMHttpClientBuilder.create().build();
        client.execute(ITOMHttpRequest.create().Get(server.url("/login")).setContext("alice"));

        assertEquals("sid=abc", cookieSent(client, ITOMHttpRequest.create().setContext("alice")));
        // Another key has its own store, which is empty.
        assertNull(cookieSent(client, ITOMHttpRequest.create().setContext("bob")));

        List<ITOMCookie> cookies = HOLDER.getCookies("alice");
        assertEquals(1, cookies.size());
        ITOMCookie cookie = cookies.get(0);
        assertEquals("sid", cookie.getName());
        assertEquals("abc", cookie.getValue());
        // The Set-Cookie names no domain, so the domain is the host the cookie came from; with no
        // expiry attribute the expiry is null.
        assertEquals("127.0.0.1", cookie.getDomain());
        assertEquals("/", cookie.getPath());
        assertNull(cookie.getExpiry());

        // clearCookies empties the store, but a later login refills it; removeContext after that
        // makes getCookies return an empty list.
        HOLDER.clearCookies("alice");
        assertNull(cookieSent(client, ITOMHttpRequest.create().setContext("alice")));

        client.execute(ITOMHttpRequest.create().Get(server.url("/login")).setContext("alice"));
        HOLDER.removeContext("alice");
        assertTrue(HOLDER.getCookies("alice").isEmpty());
        client.close();
    }

    @Test
    void cookiesAddedRejectedOrNotManaged() throws Exception {
        ITOMHttpClient client = ITOMHttpClientBuilder.create().build();
        ITOMCookie cookie = new ITOMCookie("k", "v", "127.0.0.1", "/", null, false);
        // A cookie added to a request with no context is still sent when its domain and path
        // match.
        assertEquals("k=v", cookieSent(client, ITOMHttpRequest.create().addCookie(cookie)));
        // a secure cookie is not sent over plain HTTP
        assertNull(cookieSent(client, ITOMHttpRequest.create().setContext("secure")
                .addCookie(new ITOMCookie("s", "1", "127.0.0.1", "/", null, true))));

        // rejectCookies keeps the login's Set-Cookie from being stored under the context.
        client.execute(ITOMHttpRequest.create().Get(server.url("/login")).setContext("rejecting").rejectCookies());
        assertTrue(HOLDER.getCookies("rejecting").isEmpty());
        client.close();

        // With cookie management disabled, the client neither stores cookies from responses nor
        // sends an added cookie.
        ITOMHttpClient unmanaged = ITOMHttpClientBuilder.create().disableCookieManagement().build();
        unmanaged.execute(ITOMHttpRequest.create().Get(server.url("/login")).setContext("unmanaged"));
        assertTrue(HOLDER.getCookies("unmanaged").isEmpty());
        assertNull(cookieSent(unmanaged, ITOMHttpRequest.create().addCookie(cookie)));
        unmanaged.close();
    }
}
