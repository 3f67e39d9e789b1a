/*
 * Stand-in for the maker's repository framework (com.calvodex.framework, not served by any
 * registry): the base of the objects that carry a module's values between its actions and its
 * repository.
 */
package com.calvodex.framework.dto;

public class DataTransferObject {

    /** The outcome of the operation that filled it: 200, or the code of its failure. */
    public Integer statusCode;

    /** The message of a failure. */
    public String message;
}
