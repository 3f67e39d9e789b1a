/*
 * Adds one shared key, account_based_product, to both configuration maps built by the parent: the
 * parameter map maps it to ACCOUNTBASED and the category map maps it to PRODUCT. Both methods
 * start from the parent's result, so its entries are kept.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.admin;

import org.json.JSONObject;

public class SCPConfigurationsUtil extends ConfigurationsUtil {
    public static final String ACCOUNT_BASED_PRODUCT = "account_based_product";

    private static class ObjectHolder {
        public static SCPConfigurationsUtil instance = new SCPConfigurationsUtil();
    }

    public static SCPConfigurationsUtil getInstance() {
        return ObjectHolder.instance;
    }

    public JSONObject getConfigParameterJson() throws Exception {
        JSONObject configParameterJson = super.getConfigParameterJson();
        configParameterJson.put(ACCOUNT_BASED_PRODUCT, "ACCOUNTBASED");
        return configParameterJson;
    }

    public JSONObject getConfigCategoryJson() throws Exception {
        JSONObject configCategoryJson = super.getConfigCategoryJson();
        configCategoryJson.put(ACCOUNT_BASED_PRODUCT, "PRODUCT");
        return configCategoryJson;
    }
}
