/*
 * Checks the start time reported by a client built with setDNSResolver for requests that enable
 * it. A request on a new connection reports a time within the call, while one on a pooled
 * connection reports -1. Closing a response returns its connection to the pool, and
 * closeImmediately drops it, so the third request opens a new connection.
 */
package itom.framework.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ITOMHttpDNSResolverTest {

    @Test
    void startTimeIsWhenTheLookupBeganAndMinusOneOnAReusedConnection() throws Exception {
        try (TestServer server = TestServer.http().on("/", 200, "body")) {
            ITOMHttpClient client = ITOMHttpClientBuilder.create().setDNSResolver().build();
            long before = System.currentTimeMillis();

            ITOMHttpResponse first = client.executeOpen(ITOMHttpRequest.create().Get(server.url("/")).enableStartTimeCalculation());
            assertTrue(first.getStartTime() >= before && first.getStartTime() <= System.currentTimeMillis());
            first.close(); // the connection goes back to the pool

            ITOMHttpResponse reused = client.executeOpen(ITOMHttpRequest.create().Post(server.url("/")).enableStartTimeCalculation());
            assertEquals(-1, reused.getStartTime());
            reused.closeImmediately(); // the connection is dropped

            before = System.currentTimeMillis();
            ITOMHttpResponse fresh = client.executeOpen(ITOMHttpRequest.create().Get(server.url("/")).enableStartTimeCalculation());
            assertTrue(fresh.getStartTime() >= before);
            assertEquals("body", fresh.getResponseAsString());
            client.close();
        }
    }
}
