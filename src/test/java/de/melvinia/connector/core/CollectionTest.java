/*
 * Runs node and relation collections in a thread, as the host does, while a local HTTP server
 * records each callback's method, path and Authorization header. Anonymous subclasses replace the
 * data phase with collect, which records the parameters and rule results it sees and writes the
 * fixed DATA. The assertions then read the log, the zip archive and the response XML that the run
 * leaves in the temporary directory. JUnit's default per-method lifecycle gives every test new
 * fields and a new directory. Further tests cover decryption failures, failing and rawdata data
 * phases, rules, skip properties and the static helpers.
 */
package de.melvinia.connector.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvinia.plugin.rules.RuleEvaluable;
import de.melvinia.plugin.security.Encryption;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs node and relation collections as the collector host does: in a thread, with a callback
 * receiver on this machine.
 */
class CollectionTest {

    /**
     * This value both encrypts the secret parameter and is handed to each collection, which the
     * tests expect to decrypt it back to "s3cret".
     */
    private static final String HASH = "collector-hash";

    /**
     * Written verbatim by the data phase and expected back byte for byte from the zip archive.
     */
    private static final String DATA = "1;bob\n2;carl\n";

    /**
     * With the whitelist "department=IT.*" and the blacklist "name=admin", the expected results
     * are true, false and false: carl is not whitelisted and admin is blacklisted.
     */
    private static final List<RuleEvaluable> OBJECTS = List.of(
            Map.of("department", "IT", "name", "bob")::get,
            Map.of("department", "HR", "name", "carl")::get,
            Map.of("department", "IT", "name", "admin")::get);

    /**
     * A new directory for each test keeps the per-collector folders and log files from mixing
     * across tests.
     */
    @TempDir
    Path dir;

    private HttpServer receiver;

    /**
     * The handler runs on the server's threads while the test thread reads, so a concurrent list
     * is used.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private final List<String> authorizations = new CopyOnWriteArrayList<>();

    // the status code that the receiver answers
    private int answer = 200;

    // what the data phase saw
    private HashMap<String, String> parameters = null;

    /**
     * A plain list is enough here because it is filled in the collection thread and read only
     * after join, which makes those writes visible.
     */
    private final List<Boolean> allowed = new ArrayList<>();

    @BeforeEach
    void startReceiver() throws Exception {

        // Port 0 picks a free port, which callbackurl reads back.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 means no response body; the status comes from answer, which a test
            // may change before the run.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        receiver.start();

    }

    @AfterEach
    void stopReceiver() {
        receiver.stop(0);
    }

    private String callbackurl() {
        // The assertions expect every callback at exactly this path, with the method UPDATE.
        return "http://127.0.0.1:" + receiver.getAddress().getPort() + "/callback/42";
    }

    /** A request with three parameters, one a password, and one node- or relationparameter. */
    private static String request(String kind, String attributes, String value) throws Exception {

        // The attributes text is inserted after the name, so passing type="password" turns the
        // node or relation parameter into a password parameter.
        return "<data><parameters>"
                + "<parameter name=\"host\">ldap.local</parameter>"
                + "<parameter name=\"secret\" type=\"password\">" + Encryption.encrypt("s3cret", HASH) + "</parameter>"
                + "<parameter name=\"filter\">all</parameter>"
                + "</parameters><" + kind + "s><" + kind + " name=\"filter\"" + attributes + ">" + value + "</" + kind + ">"
                + "</" + kind + "s></data>";

    }

    private static String goodRequest(String kind) throws Exception {
        // After XML parsing the value reads "&lt;attr&gt;", yet assertDelivered expects "<attr>"
        // for filter, which also replaces the plain parameter value "all".
        return request(kind, "", "&amp;lt;attr&amp;gt;");
    }

    /** What a connector's data phase does: read its parameters, filter objects and write data. */
    private void collect(ConnectorRequest coRequest, ConnectorResponse coResponse, Predicate<RuleEvaluable> isAllowed) throws Exception {

        // This stays null whenever the data phase never runs, which the decryption-error test
        // relies on.
        parameters = coRequest.getParameters();
        // Each run adds three results, so a test with two runs expects six entries.
        OBJECTS.forEach(o -> allowed.add(isAllowed.test(o)));
        coResponse.getDatafile().write(DATA);

    }

    private NodeCollection node(String collectorname, String whitelist, String blacklist, String xml) {

        return new NodeCollection("42", collectorname, dir + File.separator, "DEBUG", HASH, "users", whitelist, blacklist,
                "password;token", callbackurl(), xml, dir + File.separator) {
            @Override
            public void phase_getnodedata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse) throws Exception {
                // The node subclass uses the isAllowed overload that takes the logger, and the
                // relation subclass uses the one without it, so both overloads are exercised.
                collect(coRequest, coResponse, o -> isAllowed(thislog, o));
            }
        };

    }

    private RelationCollection relation(String collectorname, String whitelist, String blacklist, String xml) {

        return new RelationCollection("42", collectorname, dir + File.separator, "DEBUG", HASH, "members", whitelist, blacklist,
                "password;token", callbackurl(), xml, dir + File.separator) {
            @Override
            public void phase_getrelationdata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse) throws Exception {
                collect(coRequest, coResponse, o -> isAllowed(o));
            }
        };

    }

    /**
     * join both waits for the run to finish and makes its writes visible to the test thread before
     * wasSuccess and the files are checked.
     */
    private static <T extends Runnable> T runAsHost(T collection) throws InterruptedException {

        Thread thread = new Thread(collection);
        thread.start();
        thread.join();
        return collection;

    }

    private String response(String collectorfolder, String nodename, String element) throws Exception {

        // Only the first element with the given tag is read; the file name follows
        // tmp_<nodename>_42_response.xml.
        File file = dir.resolve(collectorfolder).resolve("tmp_" + nodename + "_42_response.xml").toFile();
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName(element).item(0).getTextContent();

    }

    private String zipped(String collectorfolder, String nodename) throws Exception {

        // Only the first entry is read, which matches the expected archivefilecount of 1.
        try (ZipFile zip = new ZipFile(dir.resolve(collectorfolder).resolve("tmp_" + nodename + "_42_data.zip").toFile())) {
            return new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
        }

    }

    private void assertDelivered(boolean wasSuccess, String collectorfolder, String nodename) throws Exception {

        // The log lies in dir itself, not in the collector folder, and names the nodename in upper
        // case, for example "Successfully collected USERS".
        assertTrue(Files.readString(dir.resolve("Collector_" + collectorfolder + "_connector.log")).contains("Successfully collected " + nodename.toUpperCase()));
        // The secret parameter comes back decrypted to "s3cret".
        assertEquals(Map.of("host", "ldap.local", "secret", "s3cret", "filter", "<attr>"), parameters);
        // With null whitelist and blacklist, all three objects pass.
        assertEquals(List.of(true, true, true), allowed);
        assertEquals(DATA, zipped(collectorfolder, nodename));
        assertEquals("SUCCESS", response(collectorfolder, nodename, "status"));
        assertEquals("1", response(collectorfolder, nodename, "archivefilecount"));
        // Exactly one callback per run is expected.
        assertEquals(List.of("UPDATE /callback/42"), calls);
        assertTrue(wasSuccess);

    }

    @Test
    void nodeCollectionRunDeliversDataAndCallsBack() throws Exception {

        NodeCollection collection = runAsHost(node("Node Run", null, null, goodRequest("nodeparameter")));

        assertDelivered(collection.wasSuccess(), "Node_Run", "users");

    }

    @Test
    void relationCollectionRunDeliversDataAndCallsBack() throws Exception {

        // The callback credentials come from these system properties; they are cleared in finally
        // so later tests do not inherit them.
        System.setProperty("connector.callback.user", "host");
        System.setProperty("connector.callback.password", "secret");
        try {
            RelationCollection collection = runAsHost(relation("Relation Run", null, null, goodRequest("relationparameter")));

            assertDelivered(collection.wasSuccess(), "Relation_Run", "members");
            // The expected header is "Basic " followed by Base64 of "host:secret".
            assertEquals(List.of("Basic " + Base64.getEncoder().encodeToString("host:secret".getBytes(StandardCharsets.UTF_8))), authorizations);
        } finally {
            System.clearProperty("connector.callback.user");
            System.clearProperty("connector.callback.password");
        }

    }

    @Test
    void failedCallbackIsNoSuccess() throws Exception {

        // Every callback is answered with 500; the response XML still reports SUCCESS, but
        // wasSuccess is false for both runs.
        answer = 500;
        NodeCollection nodes = runAsHost(node("Node Unanswered", null, null, goodRequest("nodeparameter")));
        RelationCollection relations = runAsHost(relation("Relation Unanswered", null, null, goodRequest("relationparameter")));

        assertEquals("SUCCESS", response("Node_Unanswered", "users", "status"));
        assertFalse(nodes.wasSuccess() || relations.wasSuccess());

    }

    /** A logger that runs whenDecryptionFails where a decryption error is logged. */
    private static Logger logger(Runnable whenDecryptionFails) {

        // Any logging call with two arguments whose second is a Throwable counts as the decryption
        // error; boolean methods answer false and all others answer null.
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] { Logger.class }, (proxy, method, args) -> {
            if (args != null && args.length == 2 && args[1] instanceof Throwable) {
                whenDecryptionFails.run();
            }
            return method.getReturnType() == boolean.class ? false : null;
        });

    }

    /**
     * A functional interface whose method may throw checked exceptions, which the parameter phases
     * need.
     */
    interface ParameterPhase {
        void read(Logger thislog, String xmlstring) throws Exception;
    }

    /** While one run fails to decrypt, a parallel run reads good parameters. */
    private static void assertDecryptionErrorStaysInItsRun(ParameterPhase failing, ParameterPhase parallel, String kind) throws Exception {

        List<String> parallelOutcome = new ArrayList<>();
        // When the failing run logs its error, the interleaved logger performs a complete parallel
        // read in the middle of that failure, using a logger that does nothing.
        Logger interleaved = logger(() -> {
            try {
                parallel.read(logger(() -> { }), goodRequest(kind));
                parallelOutcome.add("read");
            } catch (Exception e) {
                parallelOutcome.add(e.getMessage());
            }
        });

        // A password-typed parameter whose value "plain" was never encrypted makes decryption
        // fail.
        String plain = request(kind, " type=\"password\"", "plain");
        // The relation phase is expected to use this same status text.
        assertEquals("ERROR_READING_NODEPARAMETERS", assertThrows(Exception.class, () -> failing.read(interleaved, plain)).getMessage());
        // The parallel read must succeed, showing that the failure does not reach another instance
        // while it is in progress.
        assertEquals(List.of("read"), parallelOutcome);

    }

    @Test
    void decryptionErrorStaysInItsRun() throws Exception {

        // The phases are called directly with their XML, so the collections are built with a null
        // request.
        ConnectorRequest coRequest = new ConnectorRequest("42", HASH, "users", callbackurl());
        ConnectorResponse coResponse = new ConnectorResponse(dir + File.separator, coRequest);
        // Arrays let the lambdas below refer to the instances.
        NodeCollection[] nodes = { node("Node Own", null, null, null), node("Node Parallel", null, null, null) };
        RelationCollection[] relations = { relation("Relation Own", null, null, null), relation("Relation Parallel", null, null, null) };

        assertDecryptionErrorStaysInItsRun((log, xml) -> nodes[0].phase_getnodeparameter(log, "", coRequest, coResponse, xml),
                (log, xml) -> nodes[1].phase_getnodeparameter(log, "", coRequest, coResponse, xml), "nodeparameter");
        assertDecryptionErrorStaysInItsRun((log, xml) -> relations[0].phase_getrelationparameter(log, "", coRequest, coResponse, xml),
                (log, xml) -> relations[1].phase_getrelationparameter(log, "", coRequest, coResponse, xml), "relationparameter");

    }

    @Test
    void undecryptablePasswordParameterReportsErrorAndStillCallsBack() throws Exception {

        String notEncrypted = " type=\"password\"";
        runAsHost(node("Node Error", null, null, request("nodeparameter", notEncrypted, "plain")));
        runAsHost(relation("Relation Error", null, null, request("relationparameter", notEncrypted, "plain")));

        for (String[] run : new String[][] { { "Node_Error", "users" }, { "Relation_Error", "members" } }) {
            assertEquals("ERROR", response(run[0], run[1], "status"));
            assertEquals("ERROR_READING_NODEPARAMETERS", response(run[0], run[1], "statuscode"));
        }
        // The data phase never ran in either failed run.
        assertNull(parameters);
        // Each failed run still calls back once.
        assertEquals(List.of("UPDATE /callback/42", "UPDATE /callback/42"), calls);

        // the error is not carried into the next run
        runAsHost(node("Node Error", null, null, goodRequest("nodeparameter")));
        // The same folder and response file are reused, and the status now reads SUCCESS again.
        assertEquals("SUCCESS", response("Node_Error", "users", "status"));

    }

    @Test
    void failingDataPhaseReportsItsMessage() throws Exception {

        NodeCollection collection = runAsHost(new NodeCollection("42", "Node Failure", dir + File.separator, "INFO", HASH, "users", null, null, null,
                callbackurl(), goodRequest("nodeparameter"), dir + File.separator) {
            @Override
            public void phase_getnodedata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse) throws Exception {
                // The characters <, > and & in the message check that they survive escaping in the
                // response XML.
                throw new Exception("no <connection> & no data");
            }
        });

        assertEquals("ERROR", response("Node_Failure", "users", "status"));
        // The exception's message becomes the statuscode.
        assertEquals("no <connection> & no data", response("Node_Failure", "users", "statuscode"));
        assertEquals(List.of("UPDATE /callback/42"), calls);
        assertFalse(collection.wasSuccess());

    }

    /** A node collection in "rawdata" mode whose data phase writes data, if any, to the data file itself. */
    private void runRawdata(String collectorname, String data) throws Exception {

        runAsHost(new NodeCollection("42", collectorname, dir + File.separator, "INFO", HASH, "users", null, null, null,
                callbackurl(), goodRequest("nodeparameter"), dir + File.separator) {
            @Override
            public void phase_initialize(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse) throws Exception {
                // The mode is set before super runs, and the data phase then finds no open data
                // file.
                coResponse.setMode("rawdata");
                super.phase_initialize(thislog, collectorworkpath, coRequest, coResponse);
            }

            @Override
            public void phase_getnodedata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse) throws Exception {
                assertNull(coResponse.getDatafile());
                if (data != null) {
                    // This name matches the one ConnectorResponse builds for nodename "users" and
                    // uniqueid "42".
                    Files.writeString(Path.of(collectorworkpath, "tmp_users_42_tempdata.csv"), data);
                }
            }
        });

    }

    @Test
    void rawdataConnectorWritesTheDataFileItself() throws Exception {

        runRawdata("Node Rawdata", DATA);

        assertEquals("SUCCESS", response("Node_Rawdata", "users", "status"));
        assertEquals(DATA, zipped("Node_Rawdata", "users"));

        // without a data file no archive is written, and the run fails
        runRawdata("Node No Data", null);

        assertEquals("ERROR", response("Node_No_Data", "users", "status"));
        // A missing data file is reported as ERROR_WRITE_DATAFILE, and no archive is written.
        assertEquals("ERROR_WRITE_DATAFILE", response("Node_No_Data", "users", "statuscode"));

    }

    @Test
    void rulesAndSkippropertiesFilterInBothCollections() throws Exception {

        // "IT.*" must match the whole department value, as RuleEngine uses full matches.
        NodeCollection nodes = runAsHost(node("Node Rules", "department=IT.*", "name=admin", goodRequest("nodeparameter")));
        RelationCollection relations = runAsHost(relation("Relation Rules", "department=IT.*", "name=admin", goodRequest("relationparameter")));

        // bob passes, carl is not whitelisted, admin is blacklisted; once for each collection
        assertEquals(List.of(true, false, false, true, false, false), allowed);
        // Both entries of "password;token" are skip properties in both collections, while "name"
        // is in neither.
        assertTrue(nodes.isSkipProperty("token") && relations.isSkipProperty("password"));
        assertFalse(nodes.isSkipProperty("name") || relations.isSkipProperty("name"));

    }

    @Test
    void replacesSpecialCharsAndReadsModificationDates() throws Exception {

        String special = "\u00c4\u201e\u00b4\u2019`\u2018\\\\a__b\u2026&#0;";
        // Both classes are expected to map the same input to the same output.
        assertEquals("Ae'''''ab...", NodeCollection.replaceSpecialChar(special));
        assertEquals("Ae'''''ab...", RelationCollection.replaceSpecialChar(special));

        File file = Files.writeString(dir.resolve("data.csv"), DATA).toFile();
        // The time is set in milliseconds and must come back as exactly that decimal string, while
        // a missing file gives "0".
        file.setLastModified(1700000000000L);
        String missing = dir.resolve("missing.csv").toString();
        assertEquals(List.of("1700000000000", "0"), List.of(NodeCollection.getLastModificationDate(file.toString()), NodeCollection.getLastModificationDate(missing)));
        assertEquals(List.of("1700000000000", "0"), List.of(RelationCollection.getLastModificationDate(file.toString()), RelationCollection.getLastModificationDate(missing)));

    }
}
