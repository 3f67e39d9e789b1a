/*
 * Stand-in for the maker's external cache (com.calvodex.externalcache, a cache server shared by the
 * product's nodes; not rebuilt): its controller of the list views that the nodes cache there. This
 * process's external cache (ExternalCacheRepositoryImpl) keeps values by key and caches no view, so a
 * write affects none.
 */
package com.calvodex.externalcache;

import com.adventnet.persistence.DataObject;

public class ExternalCacheNotificationController {

    /** Whether the written DataObject (its operation's kind) changes a view kept in the external cache: none is kept. */
    public static boolean IsDOAffectsExternalCachedViews(DataObject dataObject, int operation) {
        return false;
    }
}
