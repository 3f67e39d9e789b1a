/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.sqlbuilder.InvalidDataException): a field's value that its column can't hold.
 */
package com.calvodex.framework.sqlbuilder;

public class InvalidDataException extends Exception {

    public InvalidDataException(String message) {
        super(message);
    }
}
