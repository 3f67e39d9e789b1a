/*
 * Plain stand-in for the Deluge engine's provider of integration task configurations: the functions that
 * custom modules (web tabs and configurations) offer to the engine's integration tasks. The engine is not part
 * of this program and is not rebuilt (see OnPremiseDelugeUtil), so there is nothing to load them into: a
 * reload is only logged.
 */
package com.calvodex.deluge.integration;

import java.util.logging.Logger;

public class CFIntegTaskConfigProvider {

    private static final Logger LOGGER = Logger.getLogger(CFIntegTaskConfigProvider.class.getName());

    /** Reloads the integration functions' meta into the engine: none here, without the engine. */
    public static void loadIntegrationFunctionMeta(boolean forceReload) {
        LOGGER.info("No Deluge engine: the integration functions of the custom modules are not loaded (forced: " + forceReload + ")");
    }
}
