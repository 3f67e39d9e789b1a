package com.calvodex.sdpod.v3api.utils.workorder;

/**
 * The operations on a request that the API serves beside the plain add and update (a request's
 * close at /requests/{id}/close, and the like), which no file of the tree held: written from its
 * callers, with only the operations that they name.
 */
public enum WOConvenienceOperations {
    CLOSE("close"),
    REOPEN("reopen"),
    GET_TRANSITIONS("get_transitions");

    private final String urlString;

    WOConvenienceOperations(String urlString) {
        this.urlString = urlString;
    }

    /** The operation's name as the API's address gives it. */
    public String getURLString() {
        return urlString;
    }
}
