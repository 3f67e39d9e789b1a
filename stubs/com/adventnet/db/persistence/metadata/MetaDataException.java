/*
 * Stand-in for the maker's data platform (metadata): a table or column definition that cannot be
 * read.
 */
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
    public MetaDataException(String message) {
        super(message);
    }

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
