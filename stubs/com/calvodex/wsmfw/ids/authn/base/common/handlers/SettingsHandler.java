// Stand-in for the two-factor and directory framework's settings (com.calvodex.wsmfw.ids), not rebuilt: the framework
// holds the endpoints' sensitive resources that a product turned its second factor off for; with no framework here it
// holds none.
package com.calvodex.wsmfw.ids.authn.base.common.handlers;

import org.json.JSONArray;

public class SettingsHandler {

	/** The framework's settings of the product's sensitive endpoints: none without the framework. */
	public static JSONArray getProductEndpointSensitiveResourcesSettings() {
		return new JSONArray();
	}

	/** Whether the framework knows the sensitive resource of the name: it holds none without the framework. */
	public static boolean isValidResource(String resourceName, boolean isProductResource) {
		return false;
	}
}
