/*
 * Stand-in for the maker's module framework's backup command (not rebuilt): whether a backup run
 * from the command line shows its progress on the console (setting backup.show.status).
 */
package com.adventnet.mfw;

public class BackupDB {

    public static boolean SHOW_STATUS = Boolean.getBoolean("backup.show.status");
}
