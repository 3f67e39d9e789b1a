/*
 * Stand-in for the maker's repository framework (com.calvodex.framework, not served by any
 * registry): the base of a module's API error codes.
 */
package com.calvodex.framework.sqlbuilder;

public class APIConstants {

    /** The operation was done. */
    public static final Integer SUCCESS = 200;

    /** The operation failed on the input or a rule of the module. */
    public static final Integer GENERAL_FAILURE = 400;

    /** The record asked for is not there. */
    public static final Integer NO_DATA_FOUND = 404;

    /** The database refused the operation. */
    public static final Integer DATABASE_FAILURE = 503;

    /** The user may not do the operation. */
    public static final Integer AUTHORIZATION_FAILURE = 403;

    /** The operation failed for a reason it doesn't name. */
    public static final Integer UNKNOWN_ERROR = 500;

    protected APIConstants() {
    }
}
