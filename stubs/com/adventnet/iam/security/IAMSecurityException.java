// Stand-in for the security layer (com.adventnet.iam.security): the exception its validation
// throws, carrying an error code, the request it was raised for and the parameter that failed.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {

    private final String errorCode;
    private String uri;
    private String remoteAddr;
    private String referer;
    private String parameterName;
    private String embedParameterName;
    private String fieldName;
    private ParameterRule parameterRule;

    public IAMSecurityException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public IAMSecurityException(String errorCode, String uri, String remoteAddr, String referer) {
        this(errorCode);
        this.uri = uri;
        this.remoteAddr = remoteAddr;
        this.referer = referer;
    }

    /** The exception raised for a parameter, checked against its rule (null if none). */
    public IAMSecurityException(String errorCode, String parameterName, ParameterRule parameterRule) {
        this(errorCode);
        this.parameterName = parameterName;
        this.parameterRule = parameterRule;
    }

    /** The same, for a key (fieldName) of a JSON parameter or the file of a multipart field. */
    static IAMSecurityException forField(String errorCode, String parameterName, String embedParameterName, String fieldName) {
        IAMSecurityException e = new IAMSecurityException(errorCode);
        e.parameterName = parameterName;
        e.embedParameterName = embedParameterName;
        e.fieldName = fieldName;
        return e;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getParameterName() {
        return parameterName;
    }

    /** The parameter embedded in another (a key of a JSON parameter), or null. */
    public String getEmbedParameterName() {
        return embedParameterName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public ParameterRule getParameterRule() {
        return parameterRule;
    }

    @Override
    public String toString() {
        return "IAMSecurityException: " + errorCode + " uri=" + uri + " remote=" + remoteAddr + " referer=" + referer;
    }
}
