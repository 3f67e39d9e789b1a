package com.calvodex.servicedesk.sdpapi.v3.util.admin;

import org.json.JSONObject;

/**
 * The configurations that the API names, which no file of the tree held: each configuration's key with its
 * global setting's parameter, and with that setting's category. No file names a configuration of the core
 * (the SCP edition's SCPConfigurationsUtil adds its own), so both start empty; each call hands out a new
 * object for the caller to add to.
 */
public class ConfigurationsUtil {

    protected ConfigurationsUtil() {
    }

    /** Each configuration's key with its global setting's parameter. */
    public JSONObject getConfigParameterJson() throws Exception {
        return new JSONObject();
    }

    /** Each configuration's key with its global setting's category. */
    public JSONObject getConfigCategoryJson() throws Exception {
        return new JSONObject();
    }
}
