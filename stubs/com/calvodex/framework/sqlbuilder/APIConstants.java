/*
 * Stand-in for the maker's repository framework (com.calvodex.framework, not served by any
 * registry): the base of a module's API error codes.
 */
package com.calvodex.framework.sqlbuilder;

public class APIConstants {

    /** The user may not do the operation. */
    public static final Integer AUTHORIZATION_FAILURE = 403;

    /** The operation failed for a reason it doesn't name. */
    public static final Integer UNKNOWN_ERROR = 500;

    protected APIConstants() {
    }
}
