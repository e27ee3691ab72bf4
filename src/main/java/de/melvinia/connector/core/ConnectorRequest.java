/*
 * Carries one collect request's id, decryption hash, node name and callback URL, fixed at
 * construction, plus a name-to-value parameter map that NodeCollection fills after parsing the
 * request XML.
 */
package de.melvinia.connector.core;

import java.util.HashMap;

public class ConnectorRequest {

    private String uniqueid;

    private String decryptionhash;

    private String nodename;

    private String callbackurl;

    /**
     * Starts empty, so getParameter called before setParameters returns null instead of throwing.
     */
    private HashMap<String, String> hmParameters = new HashMap<String, String>();

    public ConnectorRequest(String uniqueid, String decryptionhash, String nodename, String callbackurl){

        this.uniqueid = uniqueid;
        this.decryptionhash = decryptionhash;
        this.nodename = nodename;
        this.callbackurl = callbackurl;

    }

    public String getUniqueid() {
        return uniqueid;
    }

    public String getDecryptionhash() {
        return decryptionhash;
    }

    public String getNodename() {
        return nodename;
    }

    public String getCallbackurl() {
        return callbackurl;
    }

    /**
     * Keeps the given map itself, so later changes by the caller show through getParameter.
     */
    public void setParameters(HashMap<String, String> hmParameters ) {
        this.hmParameters = hmParameters;
    }

    public String getParameter(String name) {
        return this.hmParameters.get(name);
    }

    public HashMap<String, String> getParameters() {
        return this.hmParameters;
    }
}
