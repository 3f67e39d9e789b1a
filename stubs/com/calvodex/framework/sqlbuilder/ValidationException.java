/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.sqlbuilder.ValidationException): a module's rule that the input breaks, with the error code that the API answers.
 */
package com.calvodex.framework.sqlbuilder;

public class ValidationException extends Exception {

    private final Integer errorCode;

    /** A rule broken, with the general failure code. */
    public ValidationException(String message) {
        this(message, APIConstants.GENERAL_FAILURE);
    }

    public ValidationException(String message, Integer errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public Integer getErrorCode() {
        return errorCode;
    }
}
