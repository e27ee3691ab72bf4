/*
 * Holds static helpers shared by the connector. A console menu encrypts or decrypts a password
 * with a hash the user types in, through Encryption. A builder adds a rolling file logger for one
 * collector to the running Log4j configuration. Two methods zip one file, either as a single-entry
 * archive or as a zip4j split archive. NodeCollection uses the logger builder, the separator
 * strings and the split archiver; the methods share no state.
 */
package de.melvinia.connector.core;

import de.melvinia.plugin.security.Encryption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.OnStartupTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class Connector {
	/**
	 * NodeCollection logs the minor line ahead of phases and the major line at the start and end
	 * of a run.
	 */
	public static final String MINORSEPERATOR = "----------------------------------------------------------------------";
	public static final String MAJORSEPERATOR = "**********************************************************************";
	public static final String SUPPORTEDDACCORDVERSION = "200";

	
	//CONSOLE FUNCTIONS
	
	public static void main(String[] args) {
		
		//Open input stream from console
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String input = "";
		int selection = -1;
		
		// Reads one menu choice and runs at most one action. Any number other than 1 or 2 matches
		// no case, so main just returns. Every exception ends in the single catch, which prints a
		// generic message.
		try {
			
			// show menu
			System.out.println("*-------------------------------------------------------*");
			System.out.println("* inchorus-connector-core console functions. Version 2.0.0 *");
			System.out.println("*-------------------------------------------------------*");
			System.out.println("[MENU]");
			System.out.println("1 - Encrypt password");
			System.out.println("2 - Decrypt password");
			System.out.println("Other - Exit");
			// readLine returns null at end of input, and Integer.valueOf then throws
			// NumberFormatException, which the catch below handles.
			input = br.readLine();

			// capture menu selection
			selection = Integer.valueOf(input);
			
			// run selected funktion
			switch(selection){
				// Encrypt password
				case 1: 
					// get password
					System.out.println("Enter password to encrypt:");
					String ePassword = br.readLine();
					// get hash
					System.out.println("Enter hash for encryption:");
					String eHash = br.readLine();
					// encrypt
					System.out.println("Encryption:" + Encryption.encrypt(ePassword, eHash));
					break;
				// Decrypt password
				case 2: 
					// get password
					System.out.println("Enter encrypted password:");
					String dPassword = br.readLine();
					// get hash
					System.out.println("Enter hash for decryption:");
					String dHash = br.readLine();
					// decrypt
					System.out.println("Password:" + Encryption.decrypt(dPassword, dHash));
					break;
			}

		}catch (Exception e) {
			System.out.println("Error processing input...");
		}
		
		
	}

	/**
	 * Registers a logger named "CO-LOGGER" plus collectorname that writes only to its own rolling
	 * file. Null or blank level, size and backup count fall back to DEBUG, 10MB and 5. logpath is
	 * joined to the file name without a separator, so it must end with one: "/var/log/" and "A"
	 * give "/var/log/Collector_A_connector.log", with backups like "...connector.log-1.log".
	 */
	public static Logger prepareFileLogger(String logpath, String loglevel, String logfilesizemax, String maxBackupIndex, String collectorname) {

		String logFileName = "Collector_" + collectorname + "_connector.log";

		if (loglevel == null || loglevel.isBlank()) {
			loglevel = "DEBUG";
		}

		if (logfilesizemax == null || logfilesizemax.isBlank()) {
			logfilesizemax = "10MB";
		}

		if (maxBackupIndex == null || maxBackupIndex.isBlank()) {
			maxBackupIndex = "5";
		}

		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);

		Configuration config = ctx.getConfiguration();

		RolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withMax(maxBackupIndex).build();

		// Rolls over when either policy fires: the size policy once the file passes
		// logfilesizemax, or the startup policy for an existing file of at least 1 byte.
		TriggeringPolicy policy = CompositeTriggeringPolicy.createPolicy(SizeBasedTriggeringPolicy.createPolicy(logfilesizemax), OnStartupTriggeringPolicy.createPolicy(1));

		Layout layout = PatternLayout.newBuilder().withPattern("%d{ISO8601} %p [%c] %m%n")
				.build();

		// The appender name must equal the AppenderRef name built below, or the logger config
		// cannot resolve it.
		RollingFileAppender rfa = RollingFileAppender.newBuilder()
				.setName("CO-APPENDER" + collectorname)
				.withStrategy(strategy)
				.withPolicy(policy)
				.setLayout(layout)
				.withFileName(logpath + logFileName)
				.withFilePattern (logpath + logFileName + "-%i.log")
				.build();

		rfa.start();

        AppenderRef ref = AppenderRef.createAppenderRef("CO-APPENDER" + collectorname, null, null);

        AppenderRef[] refs = new AppenderRef[] { ref };

		// additivity false keeps these events out of parent loggers; Level.getLevel returns null
		// for a name Log4j does not know.
		LoggerConfig loggerConfig = LoggerConfig.createLogger(false, Level.getLevel(loglevel), "CO-LOGGER" + collectorname, "CO-LOGGER" + collectorname, refs, null, config, null );
        loggerConfig.addAppender(rfa, null, null);
		config.addAppender(rfa);
		config.addLogger("CO-LOGGER" + collectorname, loggerConfig);
		// Without updateLoggers, loggers already handed out would keep using the old
		// configuration.
		ctx.updateLoggers();

        return LogManager.getLogger("CO-LOGGER" + collectorname);

    }

    /**
     * Writes tempfilename as the only entry of a new archive, named by its base name without
     * folders; an existing archive file is overwritten. read returns -1 at end of file, which ends
     * the copy loop.
     */
    public static void archiveFile(String tempfilename, String archivefilename) throws IOException {

        File fileToZip = new File(tempfilename);
        try (FileOutputStream fos = new FileOutputStream(archivefilename);
             ZipOutputStream zipOut = new ZipOutputStream(fos);
             FileInputStream fis = new FileInputStream(fileToZip)) {
            ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
            zipOut.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            while((length = fis.read(bytes)) >= 0) {
                zipOut.write(bytes, 0, length);
            }
        }

	}

	/**
	 * Zips one file with default zip4j parameters into parts of at most filesize bytes and returns
	 * the part count. A ZipException is printed and gives 0, which callers treat as failure; other
	 * IOExceptions propagate.
	 */
	public static Integer archiveFileSplitted(String tempfilename, String archivefilename, long filesize) throws IOException {
		ZipFile zipFile = new ZipFile(archivefilename);
		List<File> filesToAdd = new ArrayList<>();
		filesToAdd.add(new File(tempfilename));
		ZipParameters parameters = new ZipParameters();
		
		
		try {
			zipFile.createSplitZipFile(filesToAdd, parameters, true, filesize);
			List<File> splitZipFiles = zipFile.getSplitZipFiles();
			return splitZipFiles.size();
			
		} catch (ZipException e) {
			e.printStackTrace();
			return 0;
			
		}
	}
	
}
