package com.calvodex.sdpod.v3api;

/** Constants of the service desk's use of the v3 API. */
public class SDPAPIConstants {

    /** The order in which a list of records is given by default. */
    public enum SortOrder {
        ASC,
        DESC
    }
}
