// Stand-in for the maker's plugin library (de.melvinia.plugin), which can't be had: see README.md.
package de.melvinia.plugin.gadgetapi;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/**
 * Calls the host over HTTP with Basic authentication.
 */
public class GadgetAPI {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final String url;

    private final String authorization;

    public GadgetAPI(String url, String user, String password) {
        this.url = url;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the request's type as the HTTP method to this url followed by the request's url; a
     * request that does not get through gives a response that was no success.
     */
    public GadgetAPIResponse sendRequest(GadgetAPIRequest request) {

        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(url + request.getUrl()))
                .method(request.getType(), HttpRequest.BodyPublishers.noBody())
                .header("Authorization", authorization)
                .timeout(TIMEOUT)
                .build();

        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
            return new GadgetAPIResponse(client.send(httpRequest, HttpResponse.BodyHandlers.discarding()).statusCode());
        } catch (IOException e) {
            return new GadgetAPIResponse(-1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new GadgetAPIResponse(-1);
        }

    }
}
