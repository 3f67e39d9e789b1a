/*
 * Stand-in for the maker's data platform (persistence): a failure of a persistence service such as
 * a sequence generator.
 */
package com.adventnet.persistence;

public class PersistenceException extends Exception {
    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
