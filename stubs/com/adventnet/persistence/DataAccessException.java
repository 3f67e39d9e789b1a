/*
 * Stand-in for the maker's data platform (persistence): a read or write of the data layer that
 * failed; getErrorCode gives the database's error code when the database refused it, and the platform's
 * code of a unique-key violation (UNIQUE_KEY_VIOLATION, 1001) for that.
 */
package com.adventnet.persistence;

import java.sql.SQLException;

public class DataAccessException extends Exception {
    /** The platform's code of a write that breaks a unique key. */
    public static final int UNIQUE_KEY_VIOLATION = 1001;

    private int errorCode;
    private String tableName;

    public DataAccessException() {
    }

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(Throwable cause) {
        super(cause);
        this.errorCode = code(cause);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = code(cause);
    }

    private static int code(Throwable cause) {
        if (!(cause instanceof SQLException)) {
            return 0;
        }
        SQLException e = (SQLException) cause;
        return "23505".equals(e.getSQLState()) ? UNIQUE_KEY_VIOLATION : e.getErrorCode();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return getMessage();
    }

    /** The table of the failed write when it is known, else null. */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
