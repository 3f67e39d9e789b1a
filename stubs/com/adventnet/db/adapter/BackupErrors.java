/*
 * Stand-in for the data layer's backup and restore errors: the kinds of failure a backup reports.
 */
package com.adventnet.db.adapter;

public enum BackupErrors {
    PROBLEM_WHILE_ZIPPING
}
