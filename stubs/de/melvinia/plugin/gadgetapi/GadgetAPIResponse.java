// Stand-in for the maker's plugin library (de.melvinia.plugin), which can't be had: see README.md.
package de.melvinia.plugin.gadgetapi;

/**
 * The host's answer; a request that did not get through has no HTTP status (-1).
 */
public class GadgetAPIResponse {

    private final int statuscode;

    public GadgetAPIResponse(int statuscode) {
        this.statuscode = statuscode;
    }

    public boolean wasSuccess() {
        return statuscode >= 200 && statuscode < 300;
    }
}
