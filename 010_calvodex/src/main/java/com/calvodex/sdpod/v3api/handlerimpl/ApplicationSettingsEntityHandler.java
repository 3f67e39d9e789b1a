/*
 * Builds the admin audit history view for application settings. The scope query is narrowed to the
 * current helpdesk in multi-helpdesk setups. Each history diff entry is rewritten into localized,
 * readable text after the parent handler's own transformation. Field-specific branches turn raw
 * stored values (language codes, booleans, logo configuration tokens, comma-separated vendor ids)
 * into display strings using the default-locale resource bundle. Two private helpers do the logo
 * and vendor formatting.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.I18NUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ApplicationSettingsEntityHandler extends AdminEntityHandler {

	public ApplicationSettingsEntityHandler(Entity entity) {
		super(entity);
	}

	
	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
		// Outside MDH setups the parent criteria are returned unchanged. Inside them, a HELPDESKID
		// criterion is merged in, whose compared value is null in the ESM directory and the
		// current helpdesk otherwise.
		if (MDHSettings.getInstance().isMDHSetup()) {
			return APIFrameworkUtil.mergeCriteria(crit, new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"),
					MDHThreadLocal.isESMDirectory() ? null : MDHThreadLocal.getHelpdesk(), 0));
		}
		return crit;
	}

	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		// The parent's return value is not used; histDiff itself is read and modified from here
		// on.
		super.transformHistoryDiffJson(histDiff);
		String fieldName = histDiff.getJSONObject("field").getString("name");
		// optString yields an empty string when a value key is absent, so later branches see ""
		// rather than null.
		String previousValue = histDiff.optString("previous_value");
		String currentValue = histDiff.optString("current_value");
		SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
		if ("system_language".equals(fieldName)) {
			LinkedHashMap<String, String> languageMap = I18NUtil.getInstance().getSupportedLanguages();
			// Adds the browser-default key so a stored "default" language resolves to a label like
			// the real language codes.
			languageMap.put("default", "sdp.language.browserdefault");
			histDiff.put("previous_value", bnd.getString(languageMap.get(previousValue)));
			histDiff.put("current_value", bnd.getString(languageMap.get(currentValue)));
		} else if (Arrays.asList("login_page_customization", "zia_approval_template", "zia_already_approved_template", "zia_inconclusive_approval_template").contains(fieldName)) {
			histDiff.put("current_value", bnd.getString("sdp.requests.history.updated"));
		} else if ("zia_approval_training_data_restored".equals(fieldName)) {
			histDiff.put("current_value", bnd.getString("sdp.requests.history.restored"));
		} else if ("zia_approval_training_completed".equals(fieldName)) {
			histDiff.put("current_value", bnd.getString("common.customized"));
		} else if ("true".equals(currentValue) || "false".equals(currentValue)) {
			histDiff.remove("previous_value");
			histDiff.put("current_value", bnd.getString("true".equals(currentValue) ? "common.enabled" : "common.disabled"));
		} else if ("delete_admin_history".equals(fieldName)) {
			// Example: stored "3" becomes "3 " followed by the localized years word.
			histDiff.put("current_value", currentValue + " " + bnd.getString("sdp.archive.adminSetup.years"));
		} else if ("headlogo".equals(fieldName)) {
			histDiff.put("current_value", getHeaderLogoConfigurationHistory(currentValue, bnd));
			histDiff.put("previous_value", getHeaderLogoConfigurationHistory(previousValue, bnd));
		} else if ("header_logo_update_history".equals(fieldName)) {
			// Each raw token is replaced wherever it occurs, so a value listing several logo
			// variants gets every one localized in a single string.
			currentValue = StringUtils.replace(currentValue, "SingleLogo", bnd.getString("admin.header.single.logo"));
			currentValue = StringUtils.replace(currentValue, "DeviceSpecificLogo", bnd.getString("admin.header.ds.logo"));
			currentValue = StringUtils.replace(currentValue, "web", bnd.getString("common.web"));
			currentValue = StringUtils.replace(currentValue, "mobile_light_mode", bnd.getString("common.mobile") + " " + bnd.getString("common.light.mode"));
			currentValue = StringUtils.replace(currentValue, "mobile_dark_mode", bnd.getString("common.mobile") + " " + bnd.getString("common.dark.mode"));
			currentValue = StringUtils.replace(currentValue, "tablet_light_mode", bnd.getString("ae.assets.computergroup.tablet") + " " + bnd.getString("common.light.mode"));
			currentValue = StringUtils.replace(currentValue, "tablet_dark_mode", bnd.getString("ae.assets.computergroup.tablet") + " " + bnd.getString("common.dark.mode"));
			histDiff.put("current_value", currentValue);
		} else if ("hide_llm_integrations".equals(fieldName)) {
			// The bridge implementation is loaded reflectively by class name and supplies the
			// vendor id to vendor name map.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			Map<String, String> vendorIdToNameMap = sdpBridge.getHideLLMIntegrationPrefixVendorMap();
			// Empty values are left as "" rather than passed through the lookup.
			if (StringUtils.isNotEmpty(previousValue)) {
			    histDiff.put("previous_value", getVendorNamesFromIds(previousValue, vendorIdToNameMap));
			}
			if (StringUtils.isNotEmpty(currentValue)) {
			    histDiff.put("current_value", getVendorNamesFromIds(currentValue, vendorIdToNameMap));
			}
		}
		return histDiff;
	}

    /**
     * Splits the comma-separated ids and joins the mapped names with ", ". Unknown ids stay as
     * themselves, and no trimming is done, so " b" does not match key "b". Example: "a,b" with map
     * {a: X} gives "X, b". An empty id string or a null or empty map returns the input unchanged.
     */
    private String getVendorNamesFromIds(String ids, Map<String, String> vendorIdToNameMap) {
        if (StringUtils.isEmpty(ids) || vendorIdToNameMap == null || vendorIdToNameMap.isEmpty()) {
            return ids;
        }
        StringBuilder namesBuilder = new StringBuilder();
        for (String id : ids.split(",")) {
            if (namesBuilder.length() > 0) {
                namesBuilder.append(", ");
            }
            namesBuilder.append(vendorIdToNameMap.getOrDefault(id, id));
        }
        return namesBuilder.toString();
    }

	/**
	 * Only the exact value "Default" maps to the default label. Anything else becomes "Custom
	 * (…)": single-logo if it contains "SingleLogo", otherwise device-specific. An empty value
	 * therefore renders as custom device-specific.
	 */
	private String getHeaderLogoConfigurationHistory(String historyValue, SDResourceBundle bnd) {
		String configurationHistory;
		if ("Default".equals(historyValue)) {
			configurationHistory = bnd.getString("common.default");
		} else {
			configurationHistory = bnd.getString("common.custom") + " (";
			if (historyValue.contains("SingleLogo")) {
				configurationHistory += bnd.getString("admin.header.single.logo");
			} else {
				configurationHistory += bnd.getString("admin.header.ds.logo");
			}
			configurationHistory += ")";
		}
		return configurationHistory;
	}
}
