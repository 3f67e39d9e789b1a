/*
 * Holds process-wide API settings that initialize reads from a JSON configuration and that the
 * static getters then serve. A setting replaces its built-in default only when its key is present.
 * The entity conf directory, the bean generation flag and the portals come from the nested
 * "api_conf" object. The base directory and the interface class names come from the top level. The
 * whole object is kept so that getVersionUri can read security settings later.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIConfiguration 
{
	private static JSONObject configObject = null;

	private static boolean isGeneratedBeansAvailable = false;
	private static String entityConfDirectory = "entity_conf";
	private static String baseDirectory = "com.calvodex.sdpod.v3api";
	private static String handlerDirectory = "com.calvodex.servicedesk.v3api";
	private static String apiInterfaceClass = "ApiImpl";
	private static String txnInterfaceClass = "TxnImpl";
	
	private static List<String> portals = new ArrayList<>();
	
	public static final String API_CONF = "api_conf";
	public static final String ENABLE_BEANGEN = "enable_beangen";
	public static final String ENTITY_CONF_DIR = "entity_conf_directory";
	public static final String BASE_DIR = "base_directory";
	public static final String PACKAGE_SEPARATOR = ".";
	
	public static final String API_INTERFACE = "api_interface";
	public static final String TXN_INTERFACE = "txn_interface";

	
	protected static void initialize(JSONObject jsonObject)
	{
		configObject = jsonObject;
		// With no "api_conf" key an empty object stands in, so the lookups below keep their
		// defaults and the bean flag reads false.
		JSONObject apiConfObject = jsonObject.has(API_CONF)?jsonObject.optJSONObject(API_CONF):new JSONObject();
		
		entityConfDirectory = apiConfObject.has(ENTITY_CONF_DIR) ? apiConfObject.optString(ENTITY_CONF_DIR):entityConfDirectory;
		baseDirectory = jsonObject.has(BASE_DIR) ? jsonObject.optString(BASE_DIR):baseDirectory;
		
		apiInterfaceClass = jsonObject.has(API_INTERFACE) ? jsonObject.optString(API_INTERFACE):apiInterfaceClass;
		txnInterfaceClass = jsonObject.has(TXN_INTERFACE) ? jsonObject.optString(TXN_INTERFACE):txnInterfaceClass;
		
		// optBoolean gives false when the key is absent, so bean generation stays off unless it is
		// configured.
		isGeneratedBeansAvailable = apiConfObject.optBoolean(ENABLE_BEANGEN);
		JSONArray portalArray = apiConfObject.optJSONArray("portals");
		// "fw_default" is always appended ahead of the configured portals. The list is never
		// cleared, so entries from any earlier call remain.
		portals.add("fw_default");
		if(portalArray != null) {
			for(int i=0,l=portalArray.length();i<l;i++) {
				portals.add(portalArray.getString(i));
			}
		}
	}
	
	public static boolean isGeneratedBeansAvailable()
	{
		return isGeneratedBeansAvailable;
	}
	
	public static String getConfFolder()
	{
		return entityConfDirectory;
	}
	
	public static List<String> getPortals()
	{
		return portals;
	}
	
	public static String getBaseDirectory()
	{
		return baseDirectory;
	}
	
	public static String getApiInterfaceClass()
	{
		return apiInterfaceClass;
	}
	public static String getTxnInterfaceClass()
	{
		return txnInterfaceClass;
	}
	
	public static JSONObject getConfigObject()
	{
		return configObject;
	}
	
	public static String getHandlerDirectory() {
		return handlerDirectory;
	}
	
	public static String getVersionUri()
	{
		// configObject is null until initialize runs, so this must be called after it. The result
		// is "" unless security_conf.defaults.version_uri is set.
		String prefix = "";
		if(configObject.has("security_conf")) 
		{
			JSONObject defaultConf = configObject.optJSONObject("security_conf").optJSONObject("defaults");
			if(defaultConf != null && defaultConf.has("version_uri"))
			{
				prefix = defaultConf.optString("version_uri");
			}
		}
		return prefix;
	}
	
}
