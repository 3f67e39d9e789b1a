package com.adventnet.servicedesk.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The files written on this server that its failover peer must copy too (FosReplicationTask): each
 * is noted, with its kind, in &lt;server home&gt;/fos/replication.log, one "kind,path" a line.
 */
public class ReplicationUtil {

	private static final Logger LOGGER = Logger.getLogger(ReplicationUtil.class.getName());

	public static synchronized void logFileCreation(String kind, String filePath) {
		try {
			File log = new File(ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "fos" + File.separator + "replication.log");//No I18N
			Files.createDirectories(log.getParentFile().toPath());
			Files.write(log.toPath(), Collections.singletonList(kind + "," + filePath), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "The file " + filePath + " was not noted for replication", e);//No I18N
		}
	}
}
