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
}
