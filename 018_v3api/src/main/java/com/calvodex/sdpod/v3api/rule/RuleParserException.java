/*
 * Signals a failure to parse a rule through a numeric error code, one of the constants 400 to 404,
 * which getMessage appends to a fixed text.
 */
package com.calvodex.sdpod.v3api.rule;

public class RuleParserException extends Exception {
    private int errorCode;
    public static final int INVALID_OPERATOR = 400;
    public static final int INVALID_VARIABLE = 401;
    public static final int MALFORMED_EXPRESSION = 402;
    public static final int INVALID_CONDITION = 403;
    public static final int INVALID_VALUE = 404;
    public RuleParserException(int errorCode){
        this.errorCode = errorCode;
    }
    public int getErrorCode() {
        return errorCode;
    }
    @Override
    public String getMessage() {
        return "Malformed criteria string - " + String.valueOf(errorCode);
    }
    
}
