/*
 * Shared integer and string constants: message severities and entity operation codes, which reuse
 * the values 1 to 3, so a severity and an operation code must not be compared with each other,
 * plus a length limit, role names and a content type.
 */
package com.calvodex.sdpod.v3api.interfaces;

public class ApiConstants
{
    public static final int ERROR = 1;
    public static final int INFO = 2;
    public static final int WARNING = 3;
    
    public static final int ADD = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;
    
    public static final int DB_DESC_LEN = 64000;
    public static final String TECHNICIAN                    = "Technician";
    public static final String REQUESTER                    = "Requester";
    public static final String NOT_TO_STORE = "SEND_MAIL_ONLY";
    public static final String JSON_CONTENT_TYPE = "application/json";
    public static final int QUERY_CONSTANTS_AND = 1000;
    public static final String LAMBDA_ERROR_MESSAGE = "exception_returned_from_lambda";
}
