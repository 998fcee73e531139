/*
 * Turns each classic response into an ITOMHttpResponse whose body is copied into memory, so the
 * content stays readable after the handler returns.
 */
package itom.framework.http;

import java.io.IOException;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

public class ITOMHttpResponseHandler implements HttpClientResponseHandler<ITOMHttpResponse> {
    public static final ITOMHttpResponseHandler INSTANCE = new ITOMHttpResponseHandler();

    private ITOMHttpResponseHandler() {
    }

    @Override
    public ITOMHttpResponse handleResponse(ClassicHttpResponse response) throws IOException {
        // The true flag makes the constructor buffer the body, throwing IOException when it
        // exceeds the maximum response content length.
        return new ITOMHttpResponse(response.getCode(), response.getHeaders(), response.getVersion(),
                response.getEntity(), response.toString(), true);
    }
}
