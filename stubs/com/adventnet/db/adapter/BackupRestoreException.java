/*
 * Stand-in for the data layer's exception of a failed backup or restore, with the kind of failure.
 */
package com.adventnet.db.adapter;

public class BackupRestoreException extends Exception {

    public BackupRestoreException(String message) {
        super(message);
    }

    public BackupRestoreException(BackupErrors error, Throwable cause) {
        super(error.name(), cause);
    }
}
