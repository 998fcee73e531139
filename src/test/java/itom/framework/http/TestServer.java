package itom.framework.http;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.apache.hc.core5.ssl.SSLContexts;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * An HTTP or HTTPS server on 127.0.0.1 for the tests: records every request it receives.
 */
public final class TestServer implements AutoCloseable {

    /** A request as the server received it; its body bytes are read as ISO-8859-1. */
    public record Received(String method, URI uri, Headers headers, String body) {
        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    /**
     * A copy-on-write list, because handlers add to it from the server's pool threads while tests
     * read it from their own thread.
     */
    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private TestServer(HttpServer server) {
        this.server = server;
        // A cached pool lets a slow handler such as /slow run while other requests are still
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static TestServer http() throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back; a backlog of 0 uses
        // the system default.
        return new TestServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    public static TestServer https(SSLContext context) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return new TestServer(server);
    }

    /** Serves a path: the handler's request is recorded first, its body read. */
    public TestServer on(String path, HttpHandler handler) {
        // createContext matches by path prefix, so "/" also catches any path that no longer
        // context claims. The body is read before the handler runs, so body() is filled even if
        // the handler ignores it. try-with-resources closes the exchange even if the handler
        // throws.
        server.createContext(path, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI(), exchange.getRequestHeaders(), body));
            try (exchange) {
                handler.handle(exchange);
            }
        });
        return this;
    }

    /** Serves a path with a fixed answer; headers come as name, value, name, value... */
    public TestServer on(String path, int status, String body, String... headers) {
        return on(path, exchange -> reply(exchange, status, body, headers));
    }

    public static void reply(HttpExchange exchange, int status, String body, String... headers) throws IOException {
        // Names and values are read two at a time, so the array must have an even length.
        for (int i = 0; i < headers.length; i += 2) {
            exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells the JDK server there is no body, while 0 would mean chunked, so an
        // empty body is sent as -1; "ok" is sent with length 2.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port() + path;
    }

    /**
     * Throws if no request has been received yet.
     */
    public Received last() {
        return received.get(received.size() - 1);
    }

    @Override
    public void close() {
        // stop(0) closes the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /**
     * Makes a self-signed certificate for the given subject alternative name
     * (e.g. "dns:localhost") with the JDK's keytool, in a PKCS12 key store.
     */
    public static File keyStore(String san) throws Exception {
        // Runs keytool from the running JDK's home to write a 2048-bit RSA key, valid for two
        // days, into a new temporary directory. A non-zero exit becomes an IOException.
        File dir = Files.createTempDirectory("itom-tls").toFile();
        File store = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=itom-test",
                "-ext", "SAN=" + san, "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        store.deleteOnExit();
        dir.deleteOnExit();
        return store;
    }

    public static SSLContext serverContext(File keyStore) throws Exception {
        // Uses the same password for the store and the key, matching what keyStore() writes.
        return SSLContexts.custom().loadKeyMaterial(keyStore, "changeit".toCharArray(), "changeit".toCharArray()).build();
    }
}
