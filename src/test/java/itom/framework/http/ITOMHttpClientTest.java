/*
 * Exercises request building and response reading against one local server: headers, bodies of
 * each content type, multipart, merged queries, limits on buffered bodies, redirects and timeouts.
 * Most checks send a request and then inspect server.last(), the request the server recorded most
 * recently. A check is therefore only correct if no other request reaches the shared server
 * between the send and the read.
 */
package itom.framework.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import itom.framework.http.attr.NVPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ITOMHttpClientTest {

    static TestServer server;
    static ITOMHttpClient client;

    @BeforeAll
    static void start() throws IOException {
        // In UTF-8 the é of "héllo" takes two bytes, so this body is six bytes long. X-Multi is
        // sent twice so that a header with several values can be read back.
        server = TestServer.http()
                .on("/get", 200, "héllo", "Content-Type", "text/plain; charset=UTF-8", "X-Count", "42", "X-Multi", "a", "X-Multi", "b")
                .on("/echo", 200, "ok");
        client = ITOMHttpClientBuilder.create().build();
    }

    @AfterAll
    static void stop() {
        client.close();
        server.close();
    }

    /**
     * Sends a GET through the class's client and returns the query parts the server received.
     */
    private Set<String> query(String url) throws Exception {
        return query(client.execute(ITOMHttpRequest.create().Get(url)));
    }

    /**
     * Asserts status 200, then splits the raw query of the last recorded request on '&' into a
     * set, so the order in which the client sends the parts does not matter.
     */
    private Set<String> query(ITOMHttpResponse response) {
        assertEquals(200, response.getStatusCode());
        return Set.of(server.last().uri().getRawQuery().split("&"));
    }

    @Test
    void getSendsHeadersAndReadsTheResponse() throws Exception {
        // Goes through the shared default client rather than the class's own. removeHeader runs
        // after setHeaders has added X-Gone, so that header is never sent.
        ITOMHttpResponse response = ITOMHttpClientBuilder.getDefaultClient().execute(ITOMHttpRequest.create().Get(server.url("/get"))
                .setHeader("X-One", "1")
                .setHeaders(List.of(new NVPair("X-Two", "2")))
                .setHeaders(Map.of("X-Three", "3", "X-Gone", "4"))
                .removeHeader("X-Gone"));

        TestServer.Received received = server.last();
        assertEquals("GET", received.method());
        assertEquals("1", received.header("X-One"));
        assertEquals("2", received.header("X-Two"));
        assertEquals("3", received.header("X-Three"));
        assertNull(received.header("X-Gone"));

        assertEquals(200, response.getStatusCode());
        assertEquals("HTTP/1.1", response.getProtocolVersion());
        assertEquals("héllo", response.getResponseAsString());
        assertEquals("héllo", response.getResponseAsString("UTF-8"));
        assertArrayEquals("héllo".getBytes(StandardCharsets.UTF_8), response.getData());
        // Six is the byte count ("héllo" is five characters, but é takes two bytes in UTF-8).
        assertEquals(6, response.getContentLength());
        assertTrue(response.isContentAvailable());
        assertEquals("text/plain; charset=UTF-8", response.getContentType());
        // the JDK server sends the names as "X-count" and "X-multi"
        assertEquals("42", response.getHeader("x-COUNT"));
        assertEquals(42, response.getHeaderAsInt("X-Count"));
        assertTrue(response.containsHeader("x-count"));
        // Both values of the repeated header come back, in the order the server sent them.
        assertEquals(List.of("a", "b"), Arrays.stream(response.getAllHeaders("X-Multi")).map(NVPair::getValue).toList());
        // getHeaders keeps each name as it was received, so an exact-case match has to use
        // "X-count".
        assertTrue(Arrays.stream(response.getHeaders()).anyMatch(h -> h.getName().equals("X-count") && h.getValue().equals("42")));
        assertNull(response.getHeader("X-Absent"));
    }

    @Test
    void postAndPutSendTheBodyWithTheContentTypeChosen(@TempDir File dir) throws Exception {
        File file = new File(dir, "data.bin");
        Files.writeString(file.toPath(), "file-content");
        String url = server.url("/echo");
        // Each row holds a request, the Content-Type the server must see and the body as the
        // server reads it (ISO-8859-1). Form data is percent-encoded in the chosen charset, so é
        // becomes %C3%A9 in UTF-8 and %E9 in ISO-8859-1. The raw string body goes out as UTF-8
        // bytes, which the server's ISO-8859-1 reading shows as two characters. Text encoded in
        // ISO-8859-1 is one byte and reads back as é.
        Object[][] cases = {
            {ITOMHttpRequest.create().Post(url).addFormData("a", "é").addFormData(List.of(new NVPair("b", "2"))).addFormData(Map.of("c", "3")),
                "application/x-www-form-urlencoded; charset=UTF-8", "a=%C3%A9&b=2&c=3"},
            {ITOMHttpRequest.create().Post(url).setEncodingCharset("ISO-8859-1").addFormData("a", "é"),
                "application/x-www-form-urlencoded; charset=ISO-8859-1", "a=%E9"},
            {ITOMHttpRequest.create().Put(url).setStringBody("x=é"), "application/x-www-form-urlencoded; charset=UTF-8", "x=Ã©"},
            {ITOMHttpRequest.create().Post(url).setEncodingCharset("ISO-8859-1").setStringBodyAsText("é"), "text/plain; charset=ISO-8859-1", "é"},
            {ITOMHttpRequest.create().Put(url).setJsonBody("{\"a\":1}"), "application/json; charset=UTF-8", "{\"a\":1}"},
            {ITOMHttpRequest.create().Post(url).setXmlBody("<a/>"), "application/xml; charset=UTF-8", "<a/>"},
            {ITOMHttpRequest.create().Put(url).setFileStreamEntity(new FileInputStream(file)), "application/octet-stream", "file-content"},
        };
        for (Object[] c : cases) {
            ITOMHttpRequest request = (ITOMHttpRequest) c[0];
            assertEquals(200, client.execute(request).getStatusCode());
            TestServer.Received received = server.last();
            assertEquals(request.getMethod(), received.method());
            // The request's toString is used as the assertion message, so a failing row shows
            // which request it was.
            assertEquals(c[1], received.header("Content-Type"), request.toString());
            assertEquals(c[2], received.body());
        }
    }

    @Test
    void multipartCarriesTextAndFilesWithTheBoundaryGiven(@TempDir File dir) throws Exception {
        File file = new File(dir, "one.txt");
        Files.writeString(file.toPath(), "first file");
        // Sends three parts: a text field, a file named by the path inside an NVPair, and the same
        // file under a new name with its own content type and a fixed boundary.
        client.execute(ITOMHttpRequest.create().Post(server.url("/echo"))
                .addMultipartTextData("note", "hi")
                .addMultipartFileData(new NVPair[] {new NVPair("doc", file.getPath())}, "text/plain")
                .addMultipartFileData("upload", file, "renamed.txt", "text/csv", "XyZboundary"));

        TestServer.Received received = server.last();
        assertTrue(received.header("Content-Type").startsWith("multipart/form-data"));
        // The boundary passed with the last part is the one that appears in both the header and
        // the body.
        assertTrue(received.header("Content-Type").endsWith("boundary=XyZboundary"));
        String body = received.body();
        assertTrue(body.startsWith("--XyZboundary"));
        assertTrue(body.contains("name=\"note\"") && body.contains("hi"));
        assertTrue(body.contains("name=\"doc\"; filename=\"one.txt\""));
        assertTrue(body.contains("name=\"upload\"; filename=\"renamed.txt\""));
        assertTrue(body.contains("Content-Type: text/csv"));
        // The file content must appear exactly twice, once for each file part. A limit of -1 keeps
        // trailing empty pieces, so the count is right even if the content ends the body.
        assertEquals(2, body.split("first file", -1).length - 1);
    }

    @Test
    void deleteRemovesAResource() throws Exception {
        // Registers the path during the test. reply sends -1 as the length for an empty body, so
        // the 204 has no content.
        server.on("/items/7", 204, "");
        ITOMHttpResponse response = client.execute(ITOMHttpRequest.create().Delete(server.url("/items/7")));

        assertEquals(204, response.getStatusCode());
        assertEquals("DELETE", server.last().method());
        assertEquals("/items/7", server.last().uri().getPath());
        assertFalse(response.isContentAvailable());
    }

    @Test
    void urlQueryIsMergedWithQueryStringAndParams() throws Exception {
        // The URL's own query, setQueryString and each form of addQueryParam are merged into one
        // query. The space in "x y" goes out as %20, and the slash in "6/7" as %2F.
        ITOMHttpResponse response = client.execute(ITOMHttpRequest.create().Get(server.url("/echo?a=1&flag&b=x y"))
                .setQueryString("c=3&lone")
                .addQueryParam("d", "4")
                .addQueryParams(List.of(new NVPair("e", "5")))
                .addQueryParams(Map.of("f", "6/7")));

        // the parts with no '=' are kept without a value
        assertEquals(Set.of("a=1", "flag", "b=x%20y", "c=3", "lone", "d=4", "e=5", "f=6%2F7"), query(response));
    }

    @Test
    void urlWithoutQueryParamsAndPreservedEncoding() throws Exception {
        // The query written in the URL still reaches the server as given, beside the added y=2.
        assertEquals(Set.of("x=a%20b", "y=2"), query(client.execute(ITOMHttpRequest.create().Get(server.url("/echo?x=a%20b"))
                .setUrlWithoutQueryParams().addQueryParam("y", "2"))));
        // a '%' escape given in the URL is kept only with preserveQueryEncoding
        assertEquals(Set.of("q=a%2Fb%20c"), query(client.execute(ITOMHttpRequest.create().Get(server.url("/echo?q=a%2Fb%20c"))
                .preserveQueryEncoding())));
        // Without preserveQueryEncoding each '%' is itself encoded as %25, so %2F becomes %252F.
        assertEquals(Set.of("q=a%252Fb%2520c"), query(server.url("/echo?q=a%2Fb%20c")));
    }

    @Test
    void largeBodyIsRefusedInMemoryAndStreamedWhole() throws Exception {
        // One byte over 5 MiB, 5,242,881 bytes; execute refuses a body of this size whether or not
        // its length is declared.
        int size = 5 * 1024 * 1024 + 1;
        server.on("/big", 200, "x".repeat(size));
        // sent without a length (chunked)
        server.on("/chunked", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            // With no query the handler writes the full size, and with any query only four bytes,
            // so one path covers both sides of the limit.
            exchange.getResponseBody().write(new byte[exchange.getRequestURI().getQuery() == null ? size : 4]);
        });

        assertThrows(IOException.class, () -> client.execute(ITOMHttpRequest.create().Get(server.url("/big"))));
        assertThrows(IOException.class, () -> client.execute(ITOMHttpRequest.create().Get(server.url("/chunked"))));
        assertTrue(client.execute(ITOMHttpRequest.create().Get(server.url("/chunked?small"))).isContentAvailable());

        // executeOpen leaves the body unread, so content is available, but getData tries to buffer
        // the oversized chunked body and fails with an unchecked exception.
        try (ITOMHttpResponse response = client.executeOpen(ITOMHttpRequest.create().Get(server.url("/chunked")))) {
            assertTrue(response.isContentAvailable());
            assertThrows(UncheckedIOException.class, response::getData);
        }
        // An open response can still stream a large body in full, and its declared length matches
        // the bytes read.
        try (ITOMHttpResponse response = client.executeOpen(ITOMHttpRequest.create().Get(server.url("/big")))) {
            assertEquals(size, response.getContentLength());
            assertEquals(size, response.getInputStream().readAllBytes().length);
        }
    }

    @Test
    void openResponseContentIsReadOnce() throws Exception {
        // getResponseAsString reads the open content once and returns the same text on the second
        // call; by then the stream is used up, so getInputStream throws.
        ITOMHttpResponse response = client.executeOpen(ITOMHttpRequest.create().Get(server.url("/get")));
        assertEquals("héllo", response.getResponseAsString());
        assertEquals("héllo", response.getResponseAsString());
        assertThrows(IOException.class, response::getInputStream);
        response.close();
    }

    @Test
    void redirectsFollowedUnlessDisabledOrTooMany() throws Exception {
        // r2 redirects to r1, which redirects to /get, so r2 needs two redirects and a limit of
        // one fails.
        server.on("/r2", 302, "", "Location", "/r1").on("/r1", 302, "", "Location", "/get");
        String url = server.url("/r1");

        assertEquals("héllo", client.execute(ITOMHttpRequest.create().Get(url)).getResponseAsString());
        assertEquals(302, client.execute(ITOMHttpRequest.create().Get(url).setRedirectsEnabled(false)).getStatusCode());
        assertThrows(IOException.class, () -> client.execute(ITOMHttpRequest.create().Get(server.url("/r2")).setMaxRedirects(1)));

        try (TestServer other = TestServer.http().on("/", 302, "", "Location", server.url("/get"))) {
            // The other server redirects to a different port on the same host, which makes the
            // target another origin.
            ITOMHttpRequest crossOrigin = ITOMHttpRequest.create().Get(other.url("/")).setHeader("Authorization", "Bearer t");
            // The default client returns the 302 instead of following it to another origin, so the
            // Authorization header never reaches the shared server.
            assertEquals(302, client.execute(crossOrigin).getStatusCode());
            assertNull(server.last().header("Authorization"));

            // With cross-origin redirection the redirect is followed and the header goes with it;
            // the limit of one still stops the two-step r2 chain.
            ITOMHttpClient crossOriginClient = ITOMHttpClientBuilder.create().setCrossOriginRedirection().setMaxRedirects(1).build();
            assertEquals(200, crossOriginClient.execute(crossOrigin).getStatusCode());
            assertEquals("Bearer t", server.last().header("Authorization"));
            assertThrows(IOException.class, () -> crossOriginClient.execute(ITOMHttpRequest.create().Get(server.url("/r2"))));
            crossOriginClient.close();
        }
        // disableRedirection on the builder turns off redirect following for every request of that
        // client, not only one.
        ITOMHttpClient noRedirects = ITOMHttpClientBuilder.create().disableRedirection().build();
        assertEquals(302, noRedirects.execute(ITOMHttpRequest.create().Get(url)).getStatusCode());
        noRedirects.close();
    }

    @Test
    void timeoutsEndASilentRequest() throws Exception {
        // The handler waits 1500 ms before replying, so the short timeouts below end the request
        // first.
        server.on("/slow", exchange -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            TestServer.reply(exchange, 200, "late");
        });
        // A timeout set on the builder applies to all of the client's requests; the last check
        // sets it on a single request of the shared client instead.
        ITOMHttpClient quick = ITOMHttpClientBuilder.create().setTimeout(200).build();
        assertThrows(IOException.class, () -> quick.execute(ITOMHttpRequest.create().Get(server.url("/slow"))));
        quick.close();
        assertThrows(IOException.class, () -> client.execute(ITOMHttpRequest.create().Get(server.url("/slow")).setTimeout(200)));
    }
}
