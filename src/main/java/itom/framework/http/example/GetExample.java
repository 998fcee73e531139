package itom.framework.http.example;

import itom.framework.http.ITOMHttpClient;
import itom.framework.http.ITOMHttpClientBuilder;
import itom.framework.http.ITOMHttpClientManager;
import itom.framework.http.ITOMHttpRequest;
import itom.framework.http.ITOMHttpResponse;

/**
 * Example: sends a GET to the URL given as the first argument through the
 * shared default client, and prints the status, the Content-Type and the body.
 */
public class GetExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: GetExample URL");
            // Exits before the try, so shutdown is not needed here.
            System.exit(2);
        }

        try {
            ITOMHttpClient client = ITOMHttpClientBuilder.getDefaultClient();
            ITOMHttpResponse response = client.execute(ITOMHttpRequest.create().Get(args[0]));

            System.out.println("Status: " + response.getStatusCode());
            System.out.println("Content-Type: " + response.getContentType());
            System.out.println();
            System.out.println(response.getResponseAsString());
        } finally {
            // Runs even when the request throws, so the shared default client is always closed.
            ITOMHttpClientManager.getInstance().shutdown();
        }
    }
}
