/*
 * Drives the process-wide manager end to end, which is why the class needs its own JVM. A request
 * through the default client stores a cookie under a named context, and two builds register
 * clients under one group name. shutdown then empties the contexts and closes both the default
 * client and the group's registered client.
 */
package itom.framework.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** shutdown() closes the shared clients for good: this class runs in its own JVM. */
class ITOMHttpClientManagerTest {

    @Test
    void groupIsRegisteredOnceAndShutdownClosesEverything() throws Exception {
        try (TestServer server = TestServer.http().on("/", 200, "ok", "Set-Cookie", "sid=1")) {
            ITOMHttpRequest request = ITOMHttpRequest.create().Get(server.url("/")).setContext("session");
            assertEquals(200, ITOMHttpClientBuilder.getDefaultClient().execute(request).getStatusCode());
            assertEquals(1, ITOMHttpContextHolder.getInstance().getCookies("session").size());

            ITOMHttpClient first = ITOMHttpClientBuilder.create().registerClient("reports").build();
            ITOMHttpClient second = ITOMHttpClientBuilder.create().registerClient("reports").build();
            assertNotSame(first, second);
            // Only the first client built for a name becomes that group's default; the second is a
            // separate client.
            assertSame(first, ITOMHttpClientBuilder.getDefaultClient("reports"));

            ITOMHttpClientManager.getInstance().shutdown();

            assertTrue(ITOMHttpContextHolder.getInstance().getCookies("session").isEmpty());
            assertThrows(IllegalStateException.class, () -> ITOMHttpClientBuilder.getDefaultClient().execute(request));
            assertThrows(IllegalStateException.class, () -> first.execute(request));
            // The second client was never the registered one, so shutdown leaves it usable and the
            // test must close it.
            assertEquals(200, second.execute(request).getStatusCode());
            second.close();
        }
    }
}
