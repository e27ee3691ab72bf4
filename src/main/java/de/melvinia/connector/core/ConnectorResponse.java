/*
 * Holds the state of one collection run: its phase, mode, status, status code, archive count and
 * data file, keyed by the request's nodename and uniqueid. The data file is opened and closed
 * explicitly, and its path is fixed at construction. getResponse renders the current values as a
 * response XML document with every element present.
 */
package de.melvinia.connector.core;

import de.melvinia.plugin.xml.XML;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The state of one collection run: its phase, status and data file, given to the host as the
 * response XML.
 */
public class ConnectorResponse {

    /**
     * The request supplies the uniqueid and nodename for both the data file name and the response.
     */
    private final ConnectorRequest coRequest;

    // the file that phase_writedatafile archives
    private final String datafilename;

    /**
     * This stays null until openDatafile runs; in "rawdata" mode the tests find it still null
     * during the data phase.
     */
    private BufferedWriter datafile = null;

    private String currentphase = null;

    // "rawdata" means the connector writes the data file itself
    private String mode = "csv";

    private String status = null;

    private String statuscode = null;

    private Integer archivefilecount = null;

    public ConnectorResponse(String collectorworkpath, ConnectorRequest coRequest) {

        this.coRequest = coRequest;
        // For example, work path "/w/", nodename "users" and uniqueid "42" give
        // "/w/tmp_users_42_tempdata.csv"; the rawdata test writes to exactly this name itself.
        this.datafilename = collectorworkpath + "tmp_" + coRequest.getNodename() + "_" + coRequest.getUniqueid() + "_tempdata.csv";

    }

    public String getCurrentphase() {
        return currentphase;
    }

    public void setCurrentphase(String currentphase) {
        this.currentphase = currentphase;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void openDatafile() throws IOException {
        // Existing content is replaced, and the text is encoded as UTF-8.
        datafile = Files.newBufferedWriter(Paths.get(datafilename), StandardCharsets.UTF_8);
    }

    /**
     * The data file that the data phase fills, open between phase_initialize and
     * phase_writedatafile.
     */
    public BufferedWriter getDatafile() {
        return datafile;
    }

    public void closeDatafile() throws IOException {
        // This must follow openDatafile, because datafile is null before then.
        datafile.close();
    }

    public void setStatusSUCCESS() {
        status = "SUCCESS";
    }

    public boolean isStatusSUCCESS() {
        // A status that was never set counts as not successful.
        return "SUCCESS".equals(status);
    }

    public void setStatusERROR() {
        status = "ERROR";
    }

    public void setStatuscode(String statuscode) {
        this.statuscode = statuscode;
    }

    public void setArchivefilecount(Integer archivefilecount) {
        this.archivefilecount = archivefilecount;
    }

    public XML getResponse() throws Exception {

        // Null values still produce an empty element, so readers can always find each tag.
        return new XML("<response>"
                + element("uniqueid", coRequest.getUniqueid())
                + element("nodename", coRequest.getNodename())
                + element("status", status)
                + element("statuscode", statuscode)
                + element("currentphase", currentphase)
                + element("archivefilecount", archivefilecount)
                + "</response>");

    }

    private static String element(String name, Object value) {

        // The ampersand is replaced first so that the entities added for the angle brackets are
        // not escaped again; "no <connection> & no data" becomes "no &lt;connection&gt; &amp; no
        // data".
        String text = value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";

    }
}
