package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The files that a failover peer has to copy from this server (an attachment moved into place, and the like). No
 * failover peer is set up with this server, so each is noted in the log, which names the files a peer would copy.
 */
public class ReplicationUtil {

    private static final Logger LOGGER = Logger.getLogger(ReplicationUtil.class.getName());

    public static void logFileCreation(String type, String path) {
        LOGGER.log(Level.INFO, "File created for replication ({0}): {1}", new Object[] {type, path});
    }
}
