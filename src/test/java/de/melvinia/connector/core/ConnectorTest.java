/*
 * Drives Connector's console by replacing System.in and System.out for one main call, then reads
 * values back from the printed lines. The other tests check the archive helpers, both the split
 * output and a single entry.
 */
package de.melvinia.connector.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectorTest {

    @TempDir
    Path dir;

    /** Runs the console with the typed lines and returns what it printed. */
    private static String console(String... lines) {

        // The streams are saved here and restored in finally even if main throws, so later tests
        // print normally.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Each typed line ends with a newline, including the last, so the console can read it.
            System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            Connector.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);

    }

    private static String valueAfter(String printed, String prefix) {

        // The first matching line is used; orElseThrow fails the test if no line has the prefix.
        return printed.lines().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow().substring(prefix.length());

    }

    @Test
    void encryptsAndDecryptsAPassword() {

        // Choice "1" encrypts with the given hash and choice "2" decrypts, so this is a round
        // trip.
        String encrypted = valueAfter(console("1", "secret", "myhash"), "Encryption:");

        assertEquals("secret", valueAfter(console("2", encrypted, "myhash"), "Password:"));

        // A wrong hash and a non-numeric choice both print the error text.
        assertTrue(console("2", encrypted, "otherhash").contains("Error processing input..."));
        assertTrue(console("one").contains("Error processing input..."));

    }

    @Test
    void splitsALargeFileIntoParts() throws Exception {

        // Seeded random bytes barely compress, so 200000 bytes are sure to exceed one 65536-byte
        // part.
        byte[] data = new byte[200000];
        new Random(1).nextBytes(data);
        Path file = Files.write(dir.resolve("data.csv"), data);

        Integer parts = Connector.archiveFileSplitted(file.toString(), dir.resolve("data.zip").toString(), 65536L);

        assertTrue(parts > 1);
        try (var files = Files.list(dir)) {
            // The part count returned must equal the number of files named data.zip or data.z
            // followed by two digits.
            assertEquals(parts, (int) files.filter(p -> p.getFileName().toString().matches("data\\.(zip|z\\d\\d)")).count());
        }

    }

    @Test
    void archivesOneEntryByPlainName() throws Exception {

        Path file = Files.writeString(dir.resolve("data.csv"), "1;a\n");
        String zip = dir.resolve("data.zip").toString();

        Connector.archiveFile(file.toString(), zip);

        try (ZipFile zipFile = new ZipFile(zip)) {
            // Joining every entry name yields "data.csv" only when there is exactly one entry
            // stored without a directory.
            assertEquals("data.csv", Collections.list(zipFile.entries()).stream().map(ZipEntry::getName).reduce("", String::concat));
            assertEquals("1;a\n", new String(zipFile.getInputStream(zipFile.getEntry("data.csv")).readAllBytes(), StandardCharsets.UTF_8));
        }

    }
}
