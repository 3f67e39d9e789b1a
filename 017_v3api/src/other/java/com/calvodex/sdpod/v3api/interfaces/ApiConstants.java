/*
 * Shared integer and string constants. The message levels ERROR, INFO and WARNING and the
 * operations ADD, UPDATE and DELETE reuse the values 1 to 3, so a value means something only when
 * it is known which group it belongs to.
 */
package com.calvodex.sdpod.v3api.interfaces;

public class ApiConstants {
    public static final int ERROR = 1;
    public static final int INFO = 2;
    public static final int WARNING = 3;
    public static final int ADD = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;
    public static final int DB_DESC_LEN = 64000;
    public static final String TECHNICIAN = "Technician";
    public static final String REQUESTER = "Requester";
    public static final String NOT_TO_STORE = "SEND_MAIL_ONLY";
    public static final String JSON_CONTENT_TYPE = "application/json";
    public static final int QUERY_CONSTANTS_AND = 1000;
}
