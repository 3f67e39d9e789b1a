/*
 * Stand-in for the maker's directory sync framework (com.calvodex.ads.fw.adsync): the states of a synced
 * object's row (IS_DELETED), as the framework's sync of the organizational units writes them (0 and 1).
 */
package com.calvodex.ads.fw.adsync;

public class ADSyncConstants {

    public static final Integer NOT_DELETED = 0;
    public static final Integer DELETED = 1;
    /** A row that a full sync has not found again yet: deleted at its end unless found. */
    public static final Integer UNKNOWN = 2;
}
