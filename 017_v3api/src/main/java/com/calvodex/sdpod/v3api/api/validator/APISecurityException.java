/*
 * Reports an API security failure as an SDPAPIException, optionally keeping the IAM security
 * exception that caused it.
 */
package com.calvodex.sdpod.v3api.api.validator;

import com.adventnet.iam.security.IAMSecurityException;
import com.calvodex.sdpod.v3api.SDPAPIException;

public class APISecurityException extends SDPAPIException {
    
    private IAMSecurityException securityException;
    
    public APISecurityException(String msgInEnglish, int errorCode, IAMSecurityException securityException) {
        super(msgInEnglish, errorCode, null, true);
        this.securityException = securityException;
    }
    
    /**
     * Leaves securityException unset, so getSecurityException returns null for errors built this
     * way.
     */
    public APISecurityException(int errorCode) {
        super(errorCode);
    }
    
    public IAMSecurityException getSecurityException() {
        return this.securityException;
    }
  
}
