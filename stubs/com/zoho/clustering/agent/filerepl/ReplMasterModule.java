// Stand-in for the failover service's file replication agent (com.zoho.clustering.agent.filerepl): the
// standby server that copies the master's files is not rebuilt. The master's agent takes the events of
// files created, changed or deleted (a path under the ServiceDesk folder) and keeps them, one a line, in
// the replication journal <servicedesk.home>/fos/replication-events.log, which the standby reads.
package com.zoho.clustering.agent.filerepl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class ReplMasterModule {

    public static void logCreateEvent(int fileType, String path) throws IOException {
        log("CREATE", fileType, path); // No I18N
    }

    public static void logDeleteEvent(int fileType, String path) throws IOException {
        log("DELETE", fileType, path); // No I18N
    }

    private static synchronized void log(String event, int fileType, String path) throws IOException {
        File journal = new File(System.getProperty("servicedesk.home", "."), "fos" + File.separator + "replication-events.log"); // No I18N
        journal.getParentFile().mkdirs();
        Files.writeString(journal.toPath(), event + " " + fileType + " " + path.replace(File.separatorChar, '/') + System.lineSeparator(),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
