/*
 * Runs join-relation setup for every portal type held by EntityMetaDataHolder, one portal at a
 * time, logging each portal's start and elapsed milliseconds; the relation resolution through
 * DynamicTableJoinUtil is skipped when fromGeneration is true.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.entity.metadata.DynamicTableJoinUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PortalInitializer {

    public static final Logger LOGGER = Logger.getLogger(PortalInitializer.class.getName());

    public static void initialize(boolean isDevelopmentBuild, boolean fromGeneration) throws Exception {
        for (String portal : EntityMetaDataHolder.getPortalTypes()) {
            long startTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "initialization start for portal {0}", new Object[]{portal});
            EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
            // With fromGeneration true, each loop pass only looks up the holder and logs.
            if (!fromGeneration) {
                DynamicTableJoinUtil.initializeRelationDefinitions(portal, holder, isDevelopmentBuild);
            }
            LOGGER.log(Level.INFO, "initialization end for portal {0} with time {1}", new Object[]{portal, System.currentTimeMillis() - startTime});
        }
    }
}
