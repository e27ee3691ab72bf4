// Runs a node and a relation collection as the collector host does. The callback receiver below
// is a stand-in for the host's callback endpoint: it prints each call it gets and answers 200.
//
// After `mvn -B package`:
//   java -cp "target/classes:target/dependency/*" example/CollectionExample.java [folder]

import de.melvinia.connector.core.ConnectorRequest;
import de.melvinia.connector.core.ConnectorResponse;
import de.melvinia.connector.core.NodeCollection;
import de.melvinia.connector.core.RelationCollection;
import de.melvinia.plugin.rules.RuleEvaluable;
import de.melvinia.plugin.security.Encryption;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedWriter;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * HASH is given to both collections and is also the key that request uses to encrypt the password
 * parameter, so both sides must use the same value.
 */
public class CollectionExample {

    static final String HASH = "example-hash";

    /**
     * COLUMNS sets the order of the fields in each data line; write leaves out any column the
     * collection reports as a skip property, here "password".
     */
    static final List<String> COLUMNS = List.of("id", "name", "department", "password");

    /**
     * Under RuleEngine's full-match rules, the whitelist "IT|Sales" matches all three departments,
     * and the blacklist matches only the third object's name.
     */
    static final List<Map<String, String>> OBJECTS = List.of(
            Map.of("id", "1", "name", "alice", "department", "IT", "password", "a1"),
            Map.of("id", "2", "name", "bob", "department", "Sales", "password", "b2"),
            Map.of("id", "3", "name", "admin", "department", "IT", "password", "c3"));

    static final String WHITELIST = "department=IT|Sales";

    static final String BLACKLIST = "name=admin";

    public static void main(String[] args) throws Exception {

        // A folder given as the first argument is created if it is absent; otherwise each run gets
        // a new temporary directory.
        Path folder = args.length > 0 ? Files.createDirectories(Path.of(args[0])) : Files.createTempDirectory("collection");
        // The trailing separator matters because file names are appended straight onto this
        // string, as ConnectorResponse does for its data file.
        String path = folder.toAbsolutePath() + File.separator;

        // Port 0 lets the system pick a free port, which is read back when the callback URL is
        // built.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            System.out.println("callback received: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            // A length of -1 sends no body; the tests show that a non-2xx answer here makes
            // wasSuccess false even when the run itself succeeded.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        // Each collection appends its own id to this base, so the printed paths show which run
        // called back.
        String callbackurl = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/collector/";

        // The "password" argument is the skip-property list, which the tests also give as a
        // semicolon list; the work path is passed twice.
        NodeCollection nodes = new NodeCollection("1001", "Example Users", path, "DEBUG", HASH, "users",
                WHITELIST, BLACKLIST, "password", callbackurl + "1001", request("nodeparameter"), path) {
            @Override
            public void phase_getnodedata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse) throws Exception {
                // Only host and user are logged; the decrypted password parameter is read but
                // never printed.
                thislog.info("reading from " + coRequest.getParameter("host") + " as " + coRequest.getParameter("user"));
                // The node collection calls the isAllowed overload that takes the run's logger,
                // while the relation collection uses the one without it.
                write(coResponse.getDatafile(), object -> isAllowed(thislog, object), this::isSkipProperty);
            }
        };
        RelationCollection relations = new RelationCollection("1002", "Example Memberships", path, "DEBUG", HASH, "memberships",
                WHITELIST, BLACKLIST, "password", callbackurl + "1002", request("relationparameter"), path) {
            @Override
            public void phase_getrelationdata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse) throws Exception {
                write(coResponse.getDatafile(), this::isAllowed, this::isSkipProperty);
            }
        };

        // Each collection is a Runnable started in its own thread and joined before the next
        // starts, so the runs never overlap and their files are complete before report reads them.
        for (Runnable collection : List.of(nodes, relations)) {
            Thread thread = new Thread(collection);
            thread.start();
            thread.join();
        }
        // The receiver is stopped only after both joins, so no callback can arrive after it is
        // gone.
        receiver.stop(0);

        // The work folder name is the collector name with underscores for spaces, for example
        // "Example Users" gives "Example_Users".
        report("node run", nodes.wasSuccess(), folder.resolve("Example_Users"), "users", "1001");
        report("relation run", relations.wasSuccess(), folder.resolve("Example_Memberships"), "memberships", "1002");
        try (var files = Files.list(folder)) {
            System.out.println("log files in " + folder + ": " + files.map(p -> p.getFileName().toString())
                    .filter(name -> name.endsWith(".log")).sorted().collect(Collectors.joining(", ")));
        }

    }

    /**
     * For kind "nodeparameter", the container element is "nodeparameters"; the value is escaped
     * twice, so after XML parsing it still reads as an escaped tag.
     */
    static String request(String kind) throws Exception {

        return "<data><parameters>"
                + "<parameter name=\"host\">directory.local</parameter>"
                + "<parameter name=\"user\">reader</parameter>"
                + "<parameter name=\"password\" type=\"password\">" + Encryption.encrypt("reader-secret", HASH) + "</parameter>"
                + "</parameters><" + kind + "s>"
                + "<" + kind + " name=\"attribute\">&amp;lt;member&amp;gt;</" + kind + ">"
                + "</" + kind + "s></data>";

    }

    /** Writes the allowed objects, one line each, without the skipped properties. */
    static void write(BufferedWriter datafile, Predicate<RuleEvaluable> isAllowed, Predicate<String> isSkipProperty) throws Exception {

        for (Map<String, String> object : OBJECTS) {
            // object::get serves as the RuleEvaluable, so a property the map lacks evaluates as
            // null and matches no rule.
            if (isAllowed.test(object::get)) {
                // With "password" skipped, alice is written as "1;alice;IT".
                datafile.write(COLUMNS.stream().filter(isSkipProperty.negate()).map(object::get).collect(Collectors.joining(";")));
                datafile.newLine();
            }
        }

    }

    /**
     * Prints the run's response XML, read from tmp_<nodename>_<uniqueid>_response.xml, and then
     * the zip archives in its work folder.
     */
    static void report(String run, boolean wasSuccess, Path workfolder, String nodename, String uniqueid) throws Exception {

        System.out.println("== " + run + ": wasSuccess() = " + wasSuccess);
        System.out.println(Files.readString(workfolder.resolve("tmp_" + nodename + "_" + uniqueid + "_response.xml")));
        try (var files = Files.list(workfolder)) {
            System.out.println("zip files in " + workfolder + ": " + files.map(p -> p.getFileName().toString())
                    .filter(name -> name.endsWith(".zip")).collect(Collectors.joining(", ")));
        }

    }
}
