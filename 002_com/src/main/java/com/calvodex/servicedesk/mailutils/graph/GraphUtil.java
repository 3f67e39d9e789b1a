package com.calvodex.servicedesk.mailutils.graph;

import com.adventnet.persistence.cache.CacheManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The mail servers reached through the Graph API (GraphMailServer, by account in GraphMailServerAccountMapping). Its
 * clients are made from those rows when mail is sent or fetched; after the settings change they are made anew.
 */
public class GraphUtil {

    private static final GraphUtil INSTANCE = new GraphUtil();

    public static GraphUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Drops the cached Graph server rows (for outgoing mail, with their accounts' mapping), so the next client of the
     * direction is made from the saved settings.
     */
    public void reinitializeGraphClient(boolean isIncoming, Long accountId) throws Exception {
        ArrayList<String> tables = new ArrayList<>(Arrays.asList("GraphMailServer"));
        if (!isIncoming) {
            tables.add("GraphMailServerAccountMapping");
        }
        CacheManager.getCacheRepository().removeCachedData(tables);
    }
}
