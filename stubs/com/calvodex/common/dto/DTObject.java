/*
 * Stand-in for the platform's data transfer object (com.calvodex.common.dto, in no file of the tree): the outcome
 * of an operation as MDHFactory and the repository framework's DataTransferObject hand it back and their callers read
 * it, a status code (200 on success), a message, or the resource key of one.
 */
package com.calvodex.common.dto;

public class DTObject {

    /** 200, or the code of the failure. */
    public Integer statusCode;

    public String message;

    public String i18nKey;
}
