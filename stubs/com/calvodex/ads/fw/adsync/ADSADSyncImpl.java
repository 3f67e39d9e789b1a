/*
 * Stand-in for the maker's directory sync framework (com.calvodex.ads.fw.adsync): the import handler that a
 * sync hands each object found to (ADSyncUtil.synchronizeDomain runs the product's handler, which
 * ads-sync.properties names). The framework itself keeps no rows of its own for them, so this base does
 * nothing but hand the search filter back.
 */
package com.calvodex.ads.fw.adsync;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class ADSADSyncImpl {

    /** Before the domain's sync: the domain and the object types that it syncs. */
    public void initialize(String domainName, ArrayList objects, boolean isNewlyAdded) {
    }

    /** Before the sync of one object type: the LDAP filter to search with. */
    public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN) {
        return searchString;
    }

    /** One object found: its asked attributes, each a list of values. */
    public void addRow(Properties objProp) {
    }

    /** The stages of a full sync's deletions: "initial" before the objects, "final" after them, "error" on a failure. */
    public void handleDeletedObjects(String stage) throws Exception {
    }

    /** After the sync of an object type: IS_FULL_SYNC_ATTEMPT, and ERROR_MESSAGE when the domain could not be read. */
    public void postNativeUpdation(Hashtable info) {
    }
}
