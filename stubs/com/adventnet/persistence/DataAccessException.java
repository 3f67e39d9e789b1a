/*
 * Stand-in for the maker's data platform (persistence): a read or write of the data layer that
 * failed; getErrorCode gives the database's error code when the database refused it.
 */
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    private int errorCode;
    private String tableName;

    public DataAccessException() {
    }

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(Throwable cause) {
        super(cause);
        this.errorCode = cause instanceof java.sql.SQLException ? ((java.sql.SQLException) cause).getErrorCode() : 0;
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = cause instanceof java.sql.SQLException ? ((java.sql.SQLException) cause).getErrorCode() : 0;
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
