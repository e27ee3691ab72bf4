/*
 * Runs one relation collection job as a fixed sequence of phases, each of which records its name
 * on the ConnectorResponse so a failure can be reported with the phase it happened in. run()
 * prepares a per-collector work directory and log, reads parameters from the request XML, builds
 * blacklist and whitelist rule engines, lets the overridable phase_getrelationdata fill the open
 * data file, archives it, writes a response XML and sends an UPDATE request to the callback URL.
 * Subclasses supply the data gathering and use isAllowed and isSkipProperty to filter what they
 * write. The outcome is kept in a success flag read through wasSuccess().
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

/**
 * Fields hold the constructor's job settings; the rule engines stay null until run() gets past
 * parameter reading, so the filter methods allow everything before that point.
 */
public class RelationCollection implements Runnable {

	/**
	 * Set inside the forEach lambdas of phase_getrelationparameter; a field is used because a
	 * lambda cannot assign a captured local variable. It is checked and cleared after each
	 * parameter block.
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
	private String workpath = null;
	/**
	 * Starts as false from the constructor and is only replaced in phase_resumecollector, so
	 * wasSuccess() reports false for any run that fails before reaching that call.
	 */
	private Boolean success = null;
	/**
	 * Exact property names split on semicolons, e.g. "mail;phone" gives {mail, phone}; entries are
	 * not trimmed, so "mail; phone" holds " phone" with its leading space.
	 */
	private final Set<String> skippropertiesSet;
	/**
	 * Protected so subclasses can read or replace them; run() assigns both after parameters are
	 * read and before phase_getrelationdata.
	 */
	protected RuleEngine blacklistRuleEngine;
	protected RuleEngine whitelistRuleEngine;

	public RelationCollection(String uniqueid, String collectorname, String logpath, String loglevel,
			String decryptionhash, String nodename, String whitelistrules, String blacklistrules,
			String skipproperties, String callbackurl, String xmlstring, String workpath) {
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
		this.success = false;
		// A null setting gives an empty set, so isSkipProperty never has to handle null and simply
		// returns false.
		if (this.skipproperties != null) {
			this.skippropertiesSet = new HashSet<>(Arrays.asList(this.skipproperties.split(";")));
		} else {
			this.skippropertiesSet = new HashSet<>();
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
		// Spaces in the collector name become underscores for both the logger name and the work
		// directory, e.g. "HR Sync" gives "HR_Sync".
		Logger thislog = Connector.prepareFileLogger(logpath, loglevel, "10MB", "5",
				collectorname.replace(" ", "_"));
		// workpath is concatenated directly, so it must already end with a separator: "/work/" and
		// "HR_Sync" give "/work/HR_Sync/", and the trailing separator lets later phases append
		// file names.
		String collectorworkpath = workpath + collectorname.replace(" ", "_") + File.separator;
		File fCollectorworkpath = new File(collectorworkpath);
		if (!fCollectorworkpath.exists()) {
			thislog.info("Collectorworkpath: " + collectorworkpath + " does not exists, we will create it now.");
			// mkdir creates only this last directory level, not missing parents.
			fCollectorworkpath.mkdir();
		}
		ConnectorRequest coRequest = new ConnectorRequest(uniqueid, decryptionhash, nodename, callbackurl);
		thislog.info(Connector.MAJORSEPERATOR);
		thislog.info("Starting to collect " + coRequest.getNodename().toUpperCase() + " data with loglevel : "
				+ loglevel);
		ConnectorResponse coResponse = null;
		try {
			coResponse = new ConnectorResponse(collectorworkpath, coRequest);
			coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_COLLECTREQUEST_RECEIVED");
			phase_initialize(thislog, collectorworkpath, coRequest, coResponse);
			phase_getrelationparameter(thislog, collectorworkpath, coRequest, coResponse, xmlstring);
			// The engines are built only after parameter reading succeeds, so a parameter error
			// reaches the catch block before either engine is created.
			blacklistRuleEngine = new RuleEngine(blacklistrules, false);
			whitelistRuleEngine = new RuleEngine(whitelistrules, true);
			phase_getrelationdata(thislog, collectorworkpath, coRequest, coResponse);
			phase_writedatafile(thislog, collectorworkpath, coRequest, coResponse);
			// SUCCESS is set before the response file is written so the file and the callback both
			// report it; a failure in either step goes to the catch block, which switches the
			// status to ERROR and writes again.
			coResponse.setStatusSUCCESS();
			phase_writeresponsefile(thislog, collectorworkpath, coRequest, coResponse);
			phase_resumecollector(thislog, collectorworkpath, coRequest, coResponse, callbackurl);
			thislog.info("Successfully collected " + coRequest.getNodename().toUpperCase() + " data with loglevel : "
					+ loglevel);
		} catch (Exception e) {
			// Every phase failure ends here; the response is still written with ERROR status and
			// the exception message as status code, and the callback is still sent so the caller
			// learns of the failure. Errors during that retry are only printed, never rethrown.
			thislog.error("[ERROR]: " + e.getMessage());
			thislog.error("[ERROR] in phase: " + coResponse.getCurrentphase());
			coResponse.setStatusERROR();
			coResponse.setStatuscode(e.getLocalizedMessage());
			try {
				phase_writeresponsefile(thislog, collectorworkpath, coRequest, coResponse);
				phase_resumecollector(thislog, collectorworkpath, coRequest, coResponse, callbackurl);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		thislog.info(Connector.MAJORSEPERATOR);
	}

	public void phase_initialize(Logger thislog, String collectorworkpath, ConnectorRequest coRequest,
			ConnectorResponse coResponse) throws Exception {
		thislog.info(Connector.MINORSEPERATOR);
		thislog.info("phase_initialize()...[running]");
		coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_INITIALIZE");
		// Delete old temp files if necessary
		thislog.debug("phase_initialize()...trying to delete tmp_" + coRequest.getNodename() + " files from path: "
				+ collectorworkpath);
		File fWorkpath = new File(collectorworkpath);
		boolean deleted;
		// Only regular files named tmp_ plus this node name plus an underscore are removed, e.g.
		// tmp_ldap_42_data.zip for node ldap; other nodes' files and directories stay. A failed
		// delete is logged but does not stop the phase.
		for (File myFile : fWorkpath.listFiles()) {
			if (myFile.getName().startsWith("tmp_" + coRequest.getNodename() + "_")) {
				if (myFile.isFile()) {
					thislog.debug("phase_initialize()...deleting file: " + myFile.getName());
					deleted = myFile.delete();
					if (!deleted) {
						thislog.error("phase_initialize()...error removing tmp file.");
					}
				}
			}
		}
		// The data file opened here stays open through phase_getrelationdata until
		// phase_writedatafile closes it.
		coResponse.openDatafile();
		thislog.info("phase_initialize()...successfully finished.");
	}

	public void phase_getrelationparameter(Logger thislog, String collectorworkpath, ConnectorRequest coRequest,
			ConnectorResponse coResponse, String xmlstring) throws Exception {
		thislog.info(Connector.MINORSEPERATOR);
		thislog.info("phase_getrelationparameter()...[running]");
		coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_GETPARAMETER");
		// Both parameter blocks write into this one map, so a relationparameter with the same name
		// as a parameter replaces its value; the map reaches the request only at the end, after
		// both checks pass.
		HashMap<String, String> hmParameters = new HashMap<String, String>();
		// Extract parameters
		XML requestXml = new XML(xmlstring);
		String sxpath = "//data/parameters/parameter";
		List<XML> listXml = requestXml.findNodesByXPath(sxpath);
		if (listXml.size() > 0) {
			listXml.stream().forEach(p -> {
				String name = p.getAttribute("name");
				String type = p.getAttribute("type");
				String value = p.getText();
				thislog.debug("phase_getparameter()...reading parameter: " + name + " with type: " + type
						+ " and value: " + value);
				// The type match ignores case, so "Password" also decrypts. On failure the value
				// stays undecrypted, the flag is set and the loop goes on, so every parameter in
				// the block is logged before the exception is thrown.
				if (type != null && type.equalsIgnoreCase("password")) {
					try {
						value = Encryption.decrypt(value, decryptionhash);
					} catch (Exception e) {
						decryptionError = true;
						thislog.debug("ERROR_READING_NODEPARAMETERS", e);
					}
				}
				hmParameters.put(name, value);
			});
		}
		// decryptionError belongs to this run. It is reset before throwing so the next run does not
		// inherit the error.
		if (decryptionError) {
			decryptionError = false;
			throw new Exception("ERROR_READING_NODEPARAMETERS");
		}
		// Extract relationparameters
		sxpath = "//data/relationparameters/relationparameter";
		listXml = requestXml.findNodesByXPath(sxpath);
		if (listXml.size() > 0) {
			listXml.stream().forEach(p -> {
				String name = p.getAttribute("name");
				String type = p.getAttribute("type");
				// Unlike plain parameters, relationparameter text passes through
				// XMLHelper.transformTags before any decryption.
				String value = XMLHelper.transformTags(p.getText());
				thislog.debug("phase_getnodeparameter()...reading parameter: " + name + " with type: " + type
						+ " and value: " + value);

				if (type != null && type.equalsIgnoreCase("password")) {
					try {
						value = Encryption.decrypt(value, decryptionhash);
					} catch (Exception e) {
						decryptionError = true;
						thislog.debug("ERROR_READING_NODEPARAMETERS", e);
					}
				}
				hmParameters.put(name, value);
			});
		}
		if (decryptionError) {
			decryptionError = false;
			throw new Exception("ERROR_READING_NODEPARAMETERS");
		}

		thislog.info("phase_getrelationparameter()...successfully finished.");
		coRequest.setParameters(hmParameters);
	}

	/**
	 * Called by run() after the data file is opened, parameters are set on coRequest and both rule
	 * engines are built; the base body does nothing.
	 */
	public void phase_getrelationdata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest,
			ConnectorResponse coResponse) throws Exception {
		// this method get overwritten and implemented by concrete connector
	}

	public void phase_removeduplicates(Logger thislog, String collectorworkpath, ConnectorRequest coRequest,
			ConnectorResponse coResponse) throws Exception {
		// this method get overwritten and implemented by concrete connector
	}

	public void phase_consolidatedata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest,
			ConnectorResponse coResponse) throws Exception {
		// this method get overwritten and implemented by concrete connector
	}

	public void phase_writedatafile(Logger thislog, String collectorworkpath, ConnectorRequest coRequest,
			ConnectorResponse coResponse) throws Exception {
		thislog.info(Connector.MINORSEPERATOR);
		thislog.info("phase_writedatafile()...[running]");
		coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_WRITEDATAFILE");
		// Closes the data file opened in phase_initialize before any archiving starts.
		coResponse.closeDatafile();
		// Creating the filenames
		String tempfilename = collectorworkpath + "tmp_" + coRequest.getNodename() + "_" + coRequest.getUniqueid()
				+ "_tempdata.csv";
		thislog.info("phase_writedatafile()...tempfilename: " + tempfilename);
		String zipfilename = collectorworkpath + "tmp_" + coRequest.getNodename() + "_" + coRequest.getUniqueid()
				+ "_data.zip";
		thislog.info("phase_writedatafile()...zipfilename: " + zipfilename);
		// Compressing file to a zipfile
		try {
			Integer archivefilecount = Connector.archiveFileSplitted(tempfilename, zipfilename,
					154857600L);
			// The count is stored before the zero check, so the response records 0 when archiving
			// produced nothing.
			coResponse.setArchivefilecount(archivefilecount);
			// A count of 0 means zip4j failed, which fails this phase too.
			if (archivefilecount == 0) {
				throw new Exception("ERROR_WRITE_DATAFILE");
			}
		} catch (FileNotFoundException e) {
			thislog.error("phase_writedatafile()...[ERROR] file not found.");
			throw new Exception("ERROR_WRITE_DATAFILE");
		} catch (IOException e) {
			thislog.error("phase_writedatafile()...[ERROR] io error writing xml file.");
			throw new Exception("ERROR_WRITE_DATAFILE");
		}
	}

	public void phase_writeresponsefile(Logger thislog, String collectorworkpath, ConnectorRequest coRequest,
			ConnectorResponse coResponse) throws Exception {
		thislog.info(Connector.MINORSEPERATOR);
		thislog.info("phase_writeresponsefile()...[running]");
		coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_WRITERESPONSEFILE");
		// Creating the filenames
		String tempfilename = collectorworkpath + "tmp_" + coRequest.getNodename() + "_" + coRequest.getUniqueid()
				+ "_tempresponse.xml";
		thislog.info("phase_writeresponsefile()...tempfilename: " + tempfilename);
		String xmlfilename = collectorworkpath + "tmp_" + coRequest.getNodename() + "_" + coRequest.getUniqueid()
				+ "_response.xml";
		thislog.info("phase_writeresponsefile()...xmlfilename: " + xmlfilename);
		try {
			// Writing under a temp name and renaming afterwards means the final response.xml name
			// appears only once the whole document is on disk.
			coResponse.getResponse().toFileWithPath(Paths.get(tempfilename));
			// Rename the temp file to the final xmlfile
			new File(tempfilename).renameTo(new File(xmlfilename));
		} catch (Exception e) {
			thislog.error("phase_writeresponsefile()...[ERROR] io error writing xml file.");
			throw new Exception("ERROR_WRITE_RESPONSEFILE");
		}
	}

	public void phase_resumecollector(Logger thislog, String collectorworkpath, ConnectorRequest coRequest,
			ConnectorResponse coResponse, String callbackurl) throws Exception {
		thislog.info(Connector.MINORSEPERATOR);
		thislog.info("phase_resumecollector()...[running]");
		coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_RESUMECOLLECTOR");
		// Callback credentials come from the system properties connector.callback.user and
		// connector.callback.password, with built-in defaults when they are unset.
		GadgetAPI gadget = new GadgetAPI("", System.getProperty("connector.callback.user", "daccord"),
				System.getProperty("connector.callback.password", "daccord"));
		GadgetAPIRequest myrequest = new GadgetAPIRequest("UPDATE", callbackurl);
		GadgetAPIResponse response = gadget.sendRequest(myrequest);
		// wasSuccess() is true only when the response says SUCCESS and the resume request got
		// through.
		this.success = response.wasSuccess() && coResponse.isStatusSUCCESS();
	}

	/**
	 * Applies literal replacements in order, each on the previous result. "__" is removed
	 * non-overlapping from the left, so "a___b" becomes "a_b"; the Java literal "\\\\" is two
	 * backslashes, which are dropped.
	 */
	public static String replaceSpecialChar(String string) {
		string = string.replace("Ä", "Ae");
		string = string.replace("„", "'");
		string = string.replace("\\\\", "");
		string = string.replace("'", "'");
		string = string.replace("´", "'");
		string = string.replace("’", "'");
		string = string.replace("`", "'");
		string = string.replace("‘", "'");
		string = string.replace("__", "");
		string = string.replace("…", "...");
		string = string.replace("&#0;", "");
		return string;
	}

	public static String getLastModificationDate(String filename) {
		File file = new File(filename);
		// File.lastModified gives milliseconds since the epoch, or 0 when the file is missing or
		// cannot be read, so a missing file yields "0".
		return String.valueOf(file.lastModified());
	}

	public boolean isAllowed(RuleEvaluable object) {
		// Both checks must pass: with neither engine built everything is allowed, and an object
		// matching both lists is refused because the blacklist wins.
		return this.isWhitelisted(object) && !this.isBlacklisted(object);
	}

	public boolean isBlacklisted(RuleEvaluable object) {
		// Without a blacklist engine nothing is blocked.
		if (this.blacklistRuleEngine != null) {
			return this.blacklistRuleEngine.matches(object);
		}
		return false;
	}

	public boolean isWhitelisted(RuleEvaluable object) {
		// Without a whitelist engine every object passes this check.
		if (this.whitelistRuleEngine != null) {
			return this.whitelistRuleEngine.matches(object);
		}
		return true;
	}

	public boolean isSkipProperty(String propertyname) {
		// Exact, case-sensitive lookup against the names split from the constructor's
		// skipproperties string.
		return this.skippropertiesSet.contains(propertyname);
	}
}
