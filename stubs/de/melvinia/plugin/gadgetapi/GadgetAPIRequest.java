// Stand-in for the maker's plugin library (de.melvinia.plugin), which can't be had: see README.md.
package de.melvinia.plugin.gadgetapi;

/**
 * A call to the host: the HTTP method (such as UPDATE) and the url that follows the GadgetAPI's.
 */
public class GadgetAPIRequest {

    private final String type;

    private final String url;

    public GadgetAPIRequest(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
