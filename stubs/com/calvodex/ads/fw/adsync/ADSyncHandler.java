/*
 * Stand-in for the maker's directory sync framework (com.calvodex.ads.fw.adsync): a sync of one domain asked
 * for at once (an administrator's import), run in the caller's thread through ADSyncUtil.synchronizeDomain.
 */
package com.calvodex.ads.fw.adsync;

import java.util.Properties;

public class ADSyncHandler {

    /**
     * Syncs the domain (DOMAIN_NAME) for each object type whose sync is enabled, a full sync when
     * PERFORM_FULL_SYNC is "true"; the listener and the two flags ask for nothing this stand-in does otherwise.
     */
    public static void synchronizeData(Properties domainDetails, Object listener, boolean isNewlyAdded, boolean isManual) {
        boolean full = "true".equals(domainDetails.get("PERFORM_FULL_SYNC"));
        for (String objectType : ADSyncUtil.getEnabledObjectTypes()) {
            ADSyncUtil.synchronizeDomain(domainDetails.getProperty("DOMAIN_NAME"), objectType, ADSyncUtil.getObjectSettings(null, objectType, null).getProperty("SEARCH_STRING"), full);
        }
    }
}
