package com.calvodex.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.SDBackUp;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The product's backup of its data, as the backup schedule configures it (GlobalConfig, category BACKUPSCHEDULE:
 * BACKUPDIR, DATABASE, ATTACHMENT, CLEANUP in days). The database goes into a script of all its tables and rows
 * (the embedded database's SCRIPT, encrypted with the scheduled backup's password when one is set), the
 * attachments into a zip of their folder; backups of this tool older than the cleanup days are deleted.
 */
public class BackUp {

    private static final BackUp INSTANCE = new BackUp();

    static final String PREFIX = "backup_";

    /** The last backup's folder and files: the folder, the separator, then the file names separated by commas. */
    public static String schedule_backdir;

    /** Whether the last backup read the whole database without error. */
    public static boolean dbhealthstatus = true;

    /** The password that the last backup was taken with. */
    public static String backupFilePassword;

    private Map configuration = new HashMap();

    /** Whether the backup running is the scheduled one (not one that an administrator starts). */
    public static boolean isScheduledBackup;

    /** Whether the backup running was started from the command prompt. */
    public static boolean isFromPrompt;

    public static BackUp getInstance() {
        return INSTANCE;
    }

    /** Sets the backup's state back as it is before any backup: no folder, files or password, a healthy database, no settings. */
    public void setDefault() {
        schedule_backdir = null;
        dbhealthstatus = true;
        backupFilePassword = null;
        configuration = new HashMap();
    }

    /** The backup schedule's settings (PARAMETER to PARAMVALUE). */
    public void setBackupConfiguration(HashMap configuration) {
        this.configuration = configuration;
    }

    /** Takes the scheduled backup into the configured folder (default: the server's backup folder). */
    public void scheduledBackup(TaskContext context) throws Exception {
        boolean database = "true".equals(configuration.get("DATABASE"));
        boolean attachments = "true".equals(configuration.get("ATTACHMENT"));
        if (!database && !attachments) {
            throw new IllegalStateException("The backup schedule names nothing to back up");
        }
        String dir = (String) configuration.get("BACKUPDIR");
        File folder = new File(dir == null || dir.trim().isEmpty() ? SDDataManager.getInstance().getRootDir() + "backup" : dir.trim());
        folder.mkdirs();
        cleanUp(folder);
        String name = PREFIX + SDDataManager.getInstance().getBuildNumber() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        backupFilePassword = new SDBackUp().getScheduledBackupConfiguredPassword();
        List<String> files = new ArrayList<>();
        if (database) {
            File script = new File(folder, name + "_database.data");
            dbhealthstatus = false;
            String sql = "SCRIPT TO ? COMPRESSION DEFLATE" + (backupFilePassword.isEmpty() ? "" : " CIPHER AES PASSWORD ?");
            try (Connection connection = RelationalAPI.getInstance().newConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, script.getAbsolutePath());
                if (!backupFilePassword.isEmpty()) {
                    statement.setString(2, backupFilePassword);
                }
                statement.execute();
            }
            dbhealthstatus = true;
            files.add(script.getName());
        }
        if (attachments) {
            File zip = new File(folder, name + "_attachments.zip");
            zipFolder(new File(ServiceDeskUtil.getInstance().getAttachmentPath()).toPath(), zip);
            files.add(zip.getName());
        }
        schedule_backdir = folder.getCanonicalPath() + File.separator + String.join(",", files);
    }

    /** Deletes this tool's backups in the folder that are older than the CLEANUP days (none when not set). */
    private void cleanUp(File folder) {
        String days = (String) configuration.get("CLEANUP");
        if (days == null || !days.trim().matches("\\d+") || Long.parseLong(days.trim()) <= 0) {
            return;
        }
        long before = System.currentTimeMillis() - Long.parseLong(days.trim()) * 24L * 3600000L;
        File[] old = folder.listFiles((d, n) -> n.startsWith(PREFIX));
        for (File file : old == null ? new File[0] : old) {
            if (file.lastModified() < before) {
                file.delete();
            }
        }
    }

    private static void zipFolder(Path source, File zip) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (!Files.isDirectory(source)) {
                return;
            }
            try (Stream<Path> paths = Files.walk(source)) {
                for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                    out.putNextEntry(new ZipEntry(source.relativize(path).toString().replace(File.separatorChar, '/')));
                    Files.copy(path, out);
                    out.closeEntry();
                }
            }
        }
    }

    /** The password that the backup running is taken with (the scheduled backup's, once it has read it). */
    public String getPassword() {
        return backupFilePassword;
    }

    /** Stops the database that a backup run without the server opened. */
    public void stopDB() {
        RelationalAPI.shutdown();
    }

    /** Makes the folder with its parents when it is not there. */
    public void checkAndCreateBackupDir(String dir) {
        new File(dir).mkdirs();
    }

    /**
     * The files that a file backup takes (path under the server's root folder = what a failure to read it does), as the
     * server's conf/backup_files.conf lists them, copied first into the backup folder, where the backup changes its copy.
     */
    public java.util.Properties loadBackupConfFile(String backupFolder) throws Exception {
        File copy = new File(backupFolder, "backup_files.conf");
        Files.copy(new File(SDDataManager.getInstance().getConfDir(), "backup_files.conf").toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        java.util.Properties files = new java.util.Properties();
        try (java.io.InputStream in = Files.newInputStream(copy.toPath())) {
            files.load(in);
        }
        return files;
    }
}
