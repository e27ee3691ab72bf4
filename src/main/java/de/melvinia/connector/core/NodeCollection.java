/*
 * Runs one collect request as a Runnable. run() sets up a per-collector file logger and work
 * folder, then calls the phases in a fixed order: initialize, read parameters, build the optional
 * rule engines, get node data, zip the data file, mark SUCCESS, write the response XML and call
 * back. Every phase with a body first records its name on the ConnectorResponse, so a failure is
 * logged with the last phase entered. Any exception switches the response to ERROR, but the
 * response file is still written and the callback still sent. Node data code can filter objects
 * with isAllowed and isSkipProperty.
 */
package de.melvinia.connector.core;

import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.gadgetapi.GadgetAPIRequest;
import de.melvinia.plugin.gadgetapi.GadgetAPIResponse;
import de.melvinia.plugin.rules.RuleEngine;
import de.melvinia.plugin.rules.RuleEvaluable;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class NodeCollection implements Runnable {

    /**
     * Set by a decryption error of this run; it is reset after it is thrown.
     */
    private boolean decryptionError = false;

    private String uniqueid = null;

    private String collectorname = null;

    private String logpath = null;

    private String loglevel = null;

    private String decryptionhash = null;

    private String nodename = null;

    private String whitelistrules = null;

    private String blacklistrules = null;

    private String skipproperties = null;

    private String callbackurl = null;

    private String xmlstring = null;

    // collector work path
    private String workpath = null;

    /**
     * Set to false in the constructor and changed only by phase_resumecollector. A run that fails
     * before the callback, or whose callback throws, therefore reports false.
     */
    private Boolean success = null;

    /**
     * Split once from skipproperties at semicolons, with no trimming: "mail;phone" gives {"mail",
     * "phone"}, while "mail; phone" gives {"mail", " phone"}. A null string gives an empty set.
     */
    private final Set<String> skippropertiesSet;

    /**
     * Both engines are built in run() only when their rules string is non-blank. While null,
     * isBlacklisted returns false and isWhitelisted returns true.
     */
    protected RuleEngine blacklistRuleEngine;

    protected RuleEngine whitelistRuleEngine;

    public NodeCollection(
            String uniqueid,
            String collectorname,
            String logpath,
            String loglevel,
            String decryptionhash,
            String nodename,
            String whitelistrules,
            String blacklistrules,
            String skipproperties,
            String callbackurl,
            String xmlstring,
            String workpath
    ) {

        this.uniqueid = uniqueid;
        this.collectorname = collectorname;
        this.logpath = logpath;
        this.loglevel = loglevel;
        this.decryptionhash = decryptionhash;
        this.nodename = nodename;
        this.whitelistrules = whitelistrules;
        this.blacklistrules = blacklistrules;
        this.skipproperties = skipproperties;
        this.callbackurl = callbackurl;
        this.xmlstring = xmlstring;
        this.workpath = workpath;
        success = false;
        if(skipproperties != null){
            skippropertiesSet = new HashSet<>(Arrays.asList(skipproperties.split(";")));
        } else {
            skippropertiesSet = new HashSet<>();
        }

    }

    public Boolean wasSuccess() {

        return success;

    }

    public String getWhitelistrules() {
        return whitelistrules;
    }

    public String getBlacklistrules() {
        return blacklistrules;
    }

    public String getSkipproperties() {
        return skipproperties;
    }

    @Override
    public void run() {

        // collectorname must not be null. Its spaces become underscores for the logger and file
        // names, so "HR Sync" becomes "HR_Sync". Size and backup count are fixed here; only the
        // level comes from the caller.
        Logger thislog = Connector.prepareFileLogger(logpath, loglevel, "10MB", "5", collectorname.replace(" ", "_"));

        // workpath is joined without a separator, so it must end with one: "/opt/work/" and "HR
        // Sync" give "/opt/work/HR_Sync/".
        String collectorworkpath = workpath + collectorname.replace(" ", "_") + File.separator;

        // check if collector work path exists
        File fCollectorworkpath = new File(collectorworkpath);

        if (! fCollectorworkpath.exists()){

            thislog.info("Collectorworkpath: " + collectorworkpath + " does not exists, we will create it now.");

            // mkdir creates only the last folder, so workpath itself must already exist before
            // phase_initialize lists this folder.
            fCollectorworkpath.mkdir();

        }

        ConnectorRequest coRequest = new ConnectorRequest(this.uniqueid, this.decryptionhash, this.nodename, this.callbackurl);

        thislog.info(Connector.MAJORSEPERATOR);

        thislog.info("Starting to collect " + coRequest.getNodename().toUpperCase() + " data with loglevel : " + loglevel);

        ConnectorResponse coResponse = null;

        try {

            coResponse = new ConnectorResponse(collectorworkpath, coRequest);

            // A phase name is the upper-cased node name plus a suffix, so node "ldap" gives
            // "LDAP_COLLECTREQUEST_RECEIVED"; the catch block logs the last name set.
            coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_COLLECTREQUEST_RECEIVED");

            phase_initialize(thislog, collectorworkpath, coRequest, coResponse);

            phase_getnodeparameter(thislog, collectorworkpath, coRequest, coResponse, this.xmlstring);

            // Built after the parameters are read and before phase_getnodedata, so node data code
            // can already call isAllowed.
            if(this.blacklistrules != null && !this.blacklistrules.isBlank())
                blacklistRuleEngine = new RuleEngine(this.blacklistrules, false);

            if(this.whitelistrules != null && !this.whitelistrules.isBlank())
                whitelistRuleEngine = new RuleEngine(this.whitelistrules, true);

            phase_getnodedata(thislog, collectorworkpath, coRequest, coResponse);

            phase_writedatafile(thislog, collectorworkpath, coRequest, coResponse);

            // the data was written without any exceptions
            coResponse.setStatusSUCCESS();

            // write response
            phase_writeresponsefile(thislog, collectorworkpath, coRequest, coResponse);

            // The callback follows the response file, and phase_resumecollector reads the SUCCESS
            // status set above to decide success.
            phase_resumecollector(thislog, collectorworkpath, coRequest, coResponse, this.callbackurl);

            thislog.info("Successfully collected " + coRequest.getNodename().toUpperCase() + " data with loglevel : " + loglevel);

        }
        catch (Exception e) {

            // log error
            thislog.error("[ERROR]: " + e.getMessage());
            thislog.error("[ERROR] in phase: " + coResponse.getCurrentphase());

            // mark response as failed
            coResponse.setStatusERROR();
            // The exception message becomes the status code. It is, for example,
            // "ERROR_READING_NODEPARAMETERS" after a failed password decryption, or
            // "ERROR_WRITE_DATAFILE" after a failed zip.
            coResponse.setStatuscode(e.getLocalizedMessage());

            // The error response and the callback have their own try, so a failure here is only
            // printed and run() still ends normally, with success false.
            try {

                // write error response
                phase_writeresponsefile(thislog, collectorworkpath, coRequest, coResponse);

                phase_resumecollector(thislog, collectorworkpath, coRequest, coResponse, this.callbackurl);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        thislog.info(Connector.MAJORSEPERATOR);

    }

    /**
     * Removes this node's leftover temp files and, unless the response mode is "rawdata" (any
     * case), opens the response's data file. phase_writedatafile closes it under the same mode
     * check, so the two checks must stay alike.
     */
    public void phase_initialize(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse) throws Exception {

        thislog.info(Connector.MINORSEPERATOR);
        thislog.info("phase_initialize()...[running]");
        coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_INITIALIZE");

        //Check if old tmp files exist, delete them
        thislog.debug("phase_initialize()...trying to delete tmp_" + coRequest.getNodename() + " files from path: " + collectorworkpath);

        File fWorkpath = new File(collectorworkpath);

        // Removes leftovers of earlier runs for this node; any file whose name starts with "tmp_"
        // + nodename + "_" matches, whatever its unique id.
        for(File myFile : fWorkpath.listFiles()){
            // The trailing underscore keeps nodes that share a prefix apart. For node "ad",
            // "tmp_ad_42_response.xml" is removed, but "tmp_adx_42_response.xml" is not. isFile
            // skips folders.
            if (myFile.getName().startsWith("tmp_" + coRequest.getNodename() + "_") && myFile.isFile()) {
                thislog.debug("phase_initialize()...deleting file: "  +  myFile.getName());
                boolean deleted = myFile.delete();
                // A file that cannot be deleted is only logged; the phase still succeeds.
                if (!deleted){
                    thislog.error("phase_initialize()...unable to remove tmp_" + "file.");
                }
            }
        }

        if(!coResponse.getMode().equalsIgnoreCase("rawdata")) {
            coResponse.openDatafile();
        }

        thislog.info("phase_initialize()...successfully finished.");

    }

    /**
     * Reads the parameter elements, then the nodeparameter elements, into one map keyed by the
     * name attribute, so a later duplicate name overwrites the earlier value. Values of type
     * "password" (any case) are decrypted with decryptionhash. Nodeparameter text first passes
     * through XMLHelper.transformTags.
     */
    public void phase_getnodeparameter(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse, String xmlstring) throws Exception {

        thislog.info(Connector.MINORSEPERATOR);
        thislog.info("phase_getnodeparameter()...[running]");
        coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_GETPARAMETER");

        // Store all parameters in this hashmap
        HashMap<String, String> hmParameters = new HashMap<String, String>();

        String sxpath = "";

        //Read XML string
        XML requestXml = new XML(xmlstring);


        // Get parameter from XML

        sxpath = "//data/parameters/parameter";

        List<XML> listXml = requestXml.findNodesByXPath(sxpath);

        if(listXml.size() > 0) {

            listXml.stream().forEach(p ->{

                String name = p.getAttribute("name");
                String type = p.getAttribute("type");
                String value = p.getText();

                thislog.debug("phase_getparameter()...reading parameter: " + name + " with type: " + type + " and value: " + value);

                // A parameter that fails to decrypt is logged and sets decryptionError, like a
                // nodeparameter.
                if(type != null && type.equalsIgnoreCase("password")){

                    try {

                        value = Encryption.decrypt(value, decryptionhash);

                    }catch (Exception e){

                        // A lambda cannot assign a local variable, so the failure goes to the
                        // field. The undecrypted value still enters the map, but the check after
                        // the loop throws before the map is handed on.
                        decryptionError = true;
                        thislog.debug("ERROR_READING_NODEPARAMETERS", e);

                    }

                }

                hmParameters.put(name, value);

            });

        }

        // Throw exception if errors come up for parameters
        if(decryptionError){

            decryptionError = false;
            throw new Exception("ERROR_READING_NODEPARAMETERS");

        }

        // Get nodeparameter from XML

        sxpath = "//data/nodeparameters/nodeparameter";
        listXml = requestXml.findNodesByXPath(sxpath);

        if(listXml.size() > 0) {

            listXml.stream().forEach(p ->{

                String name = p.getAttribute("name");
                String type = p.getAttribute("type");
                String value = XMLHelper.transformTags(p.getText());

                thislog.debug("phase_getnodeparameter()...reading parameter: " + name + " with type: " + type + " and value: " + value);

                if(type != null && type.equalsIgnoreCase("password")){

                    try {

                        value = Encryption.decrypt(value, decryptionhash);

                    }catch (Exception e){

                        decryptionError = true;
                        thislog.debug("ERROR_READING_NODEPARAMETERS", e);

                    }

                }

                hmParameters.put(name , value);

            });

        }

        // Throw exception if errors come up for parameters
        if(decryptionError){

            decryptionError = false;
            throw new Exception("ERROR_READING_NODEPARAMETERS");

        }

        thislog.info("phase_getnodeparameter()...successfully finished.");

        // Set only after both sections pass, so after a failure the request keeps its empty map.
        coRequest.setParameters(hmParameters);

    }

    public void phase_getnodedata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse) throws Exception {


    }

    public void phase_removeduplicates(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse) throws Exception {

    }

    public void phase_consolidatedata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse) throws Exception {

    }

    /**
     * Closes the data file, except in "rawdata" mode, and zips the node's temp CSV into a split
     * archive in the collector folder. For node "ad" and id "42", "tmp_ad_42_tempdata.csv" becomes
     * "tmp_ad_42_data.zip" and its parts. The part count is stored on the response.
     */
    public void phase_writedatafile(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse) throws Exception {

        thislog.info(Connector.MINORSEPERATOR);
        thislog.info("phase_writedatafile()...[running]");
        coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_WRITEDATAFILE");

        if(!coResponse.getMode().equalsIgnoreCase("rawdata")){
            coResponse.closeDatafile();
        }

        String tempfilename = collectorworkpath + "tmp_" + coRequest.getNodename() + "_" + coRequest.getUniqueid() + "_tempdata.csv";
        thislog.info("phase_writedatafile()...tempfilename: " + tempfilename);

        String zipfilename = collectorworkpath + "tmp_" + coRequest.getNodename() + "_" + coRequest.getUniqueid() + "_data.zip";
        thislog.info("phase_writedatafile()...zipfilename: " + zipfilename);

        try {
            Integer archivefilecount = Connector.archiveFileSplitted(tempfilename, zipfilename, 154857600L);

            // A count of 0 means zip4j failed, which fails this phase too.
            coResponse.setArchivefilecount(archivefilecount);
            // The count is stored before this check, so a failed zip leaves 0 on the response.
            if(archivefilecount == 0){
                throw new Exception("ERROR_WRITE_DATAFILE");
            }

        } catch (FileNotFoundException nf){
            thislog.error("phase_writedatafile()...[ERROR] file not found.");
            throw new Exception("ERROR_WRITE_DATAFILE");

        } catch (IOException ioex) {
            thislog.error("phase_writedatafile()...[ERROR] io error writing .zip file.");
            throw new Exception("ERROR_WRITE_DATAFILE");

        }

    }

    /**
     * Serializes the response to the "_tempresponse.xml" file, then renames that file to
     * "_response.xml", so the final name appears only after writing ends. run() calls this on both
     * the success path and the error path.
     */
    public void phase_writeresponsefile(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse) throws Exception {

        thislog.info(Connector.MINORSEPERATOR);
        thislog.info("phase_writeresponsefile()...[running]");
        coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_WRITERESPONSEFILE");

        String tempfilename = collectorworkpath + "tmp_" + coRequest.getNodename() + "_" + coRequest.getUniqueid() + "_tempresponse.xml";
        thislog.info("phase_writeresponsefile()...tempfilename: " + tempfilename);

        String xmlfilename = collectorworkpath + "tmp_" + coRequest.getNodename() + "_" + coRequest.getUniqueid() + "_response.xml";
        thislog.info("phase_writeresponsefile()...xmlfilename: " + xmlfilename);

        // write to temp file, then rename it to the response file
        try {

            if(!coResponse.getResponse().toFileWithPath(Paths.get(tempfilename))){

                thislog.error("phase_writeresponsefile()...[ERROR] file not found.");
                throw new Exception("ERROR_WRITE_RESPONSEFILE");

            }

            new File(tempfilename).renameTo(new File(xmlfilename));

        } catch (Exception e){

            thislog.error("phase_writeresponsefile()...[ERROR] file not found.");
            throw new Exception("ERROR_WRITE_RESPONSEFILE");

        }

    }

    /**
     * Sends an "UPDATE" request to callbackurl through GadgetAPI, with credentials taken from the
     * system properties connector.callback.user and connector.callback.password. If sending
     * throws, success keeps its earlier value.
     */
    public void phase_resumecollector(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse, String callbackurl) throws Exception {

        thislog.info(Connector.MINORSEPERATOR);
        thislog.info("phase_resumecollector()...[running]");
        coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_RESUMECOLLECTOR");

        // call back daccord
        GadgetAPI gadget = new GadgetAPI("" ,System.getProperty("connector.callback.user", "daccord"), System.getProperty("connector.callback.password", "daccord"));
        GadgetAPIRequest myrequest = new GadgetAPIRequest("UPDATE", callbackurl);

        GadgetAPIResponse response = gadget.sendRequest(myrequest);

        // A run is a success when its response says SUCCESS and the callback got through.
        this.success = response.wasSuccess() && coResponse.isStatusSUCCESS();

    }

    /**
     * Replaces some typographic characters with ASCII forms and removes "\\\\", "__" and "&#0;";
     * order matters, as later steps see the output of earlier ones.
     */
    public static String replaceSpecialChar(String string) {

        string = string.replace("\u00c4", "Ae");

        string = string.replace("\u201e", "'");

        // The Java literal "\\\\" is two backslash characters, and each such pair is removed, so a
        // run of three backslashes leaves one.
        string = string.replace("\\\\", "");

        string = string.replace("'", "'");

        string = string.replace("\u00b4", "'");

        string = string.replace("\u2019", "'");

        string = string.replace("`", "'");

        string = string.replace("\u2018", "'");

        // Pairs are removed left to right without overlap, so "a___b" becomes "a_b" and "a____b"
        // becomes "ab".
        string = string.replace("__", "");

        string = string.replace("\u2026", "...");

        string = string.replace("&#0;", "");

        return string;

    }

    /**
     * File.lastModified gives milliseconds since the epoch, or 0 when the file is missing or
     * cannot be read, so a missing file yields "0".
     */
    public static String getLastModificationDate(String filename) {

        //Creating a File object for the file
        File file = new File(filename);

        return String.valueOf(file.lastModified());

    }

    /**
     * && short-circuits, so the blacklist is never evaluated for objects the whitelist rejects.
     * With no whitelist and a matching blacklist, the result is false.
     */
    public boolean isAllowed(Logger thislog, RuleEvaluable object) {

        return isWhitelisted(thislog, object) && !isBlacklisted(thislog, object);

    }

    public boolean isBlacklisted(Logger thislog, RuleEvaluable object){

        if(blacklistRuleEngine != null && blacklistRuleEngine.matches(object, thislog.isDebugEnabled())){

            if(thislog.isDebugEnabled()){

                thislog.debug("Nodecollection...object blacklisted:" + System.lineSeparator() + this.blacklistRuleEngine.getLastDebugString() );

            }

            return true;

        } else {

            return false;

        }

    }

    public boolean isWhitelisted(Logger thislog, RuleEvaluable object) {

        if(this.whitelistRuleEngine != null){

            if(this.whitelistRuleEngine.matches(object, thislog.isDebugEnabled())){

                return true;

            } else {

                if(thislog.isDebugEnabled()) {
                    thislog.debug("Nodecollection...object not whitelisted: " + System.lineSeparator() + this.whitelistRuleEngine.getLastDebugString());
                }

                return false;

            }

        } else {

            return true;

        }

    }

    /**
     * Exact, case-sensitive lookup, so "Mail" does not match a skip entry "mail".
     */
    public boolean isSkipProperty(String propertyname) {

        return this.skippropertiesSet.contains(propertyname);

    }

}
