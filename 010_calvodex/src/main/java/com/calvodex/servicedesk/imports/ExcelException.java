package com.calvodex.servicedesk.imports;

/** An import file that ExcelReader can't read: 5001, the sheet asked for isn't in it; 5002, the file is no workbook. */
public class ExcelException extends Exception {

    private final int errorCode;

    public ExcelException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
