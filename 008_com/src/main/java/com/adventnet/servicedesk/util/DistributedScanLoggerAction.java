package com.adventnet.servicedesk.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the distributed scan's imports: each line of an import of a remote site's scan data (its start and
 * end, each record that failed, with the failure's trace) is added to logs/distributedscan_import.log under the
 * server's root.
 */
public class DistributedScanLoggerAction {
	private static final Logger logger = Logger.getLogger(DistributedScanLoggerAction.class.getName());

	public static void importLog(String message) {
		importLog(message, null);
	}

	public static synchronized void importLog(String message, Throwable cause) {
		File log = new File(SDDataManager.getInstance().getRootDir() + "logs", "distributedscan_import.log");
		log.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(log, true))) {
			out.println(message);
			if (cause != null) {
				cause.printStackTrace(out);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not write the import log: " + message, e);
		}
	}
}
