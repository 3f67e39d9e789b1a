package com.calvodex.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.util.Set;

/** The state of a database migration, whose file backup the backup tool (BackupUtil) takes. */
public class MigrationRestoreUtil {

    /** Whether the file backup running is a migration's (set by the migration, off otherwise). */
    public static boolean isdbMigration = false;

    /** Whether the migration runs on a production server (not a test setup). */
    public static boolean isProduction = true;

    /**
     * On a test setup the custom trust stores of conf/ssl stay behind: the other files of conf/ssl are added to the
     * files to back up, and how many were added is returned.
     */
    public static int removeCustomTrustStoreFilesForTestSetup(Set<String> filesToBackup) {
        File[] files = new File(SDDataManager.getInstance().getRootDir(), "conf" + File.separator + "ssl").listFiles();
        int added = 0;
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile() && !file.getName().toLowerCase().contains("truststore")) {
                filesToBackup.add(file.getAbsolutePath());
                added++;
            }
        }
        return added;
    }
}
