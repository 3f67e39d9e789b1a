/*
 * Checked exception that carries a numeric error code beside its message; callers read it through
 * getErrorCode().
 */
package com.calvodex.servicedesk.asset.dc;

public class DCAPIException extends Exception {
    
    private static final long serialVersionUID = 1L;

    private Long errorCode = -1L;

    /**
     * Code a caller can pass to the two-argument constructor and compare against getErrorCode().
     */
    public static final Long NOT_ENOUGH_DISK_SPACE = 2L;

    public Long getErrorCode() {
        return errorCode;
    }

    /**
     * The no-argument form sets the code to 0.
     */
    public DCAPIException() {
        super("Unknown error occurred in calling DC API");
        errorCode = 0L;
    }

    public DCAPIException(String msg, Long code) {
        super(msg);
        errorCode = code;
    }
}
