/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.sqlbuilder.UnauthorizedAccessException): an operation that the signed-in user may not perform.
 */
package com.calvodex.framework.sqlbuilder;

public class UnauthorizedAccessException extends Exception {

    public UnauthorizedAccessException(String message) {
        super(message);
    }
}
