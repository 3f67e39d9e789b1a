package com.calvodex.sdpod.v3api;

/**
 * APIRequestPolicy holds the flags that control the behavior of an APIRequest.
 */
public class APIRequestPolicy {
    /**
     * All flags start false. The getInstance factories and addSubRequest set skipBasicValidation,
     * fromClient and isImport.
     */
    public boolean skipBasicValidation = false;
    public boolean skipAuthorization = false;
    public boolean fromClient = false;
    public boolean isImport = false;
    public boolean isCascadeDelete = false;
}
