package com.calvodex.servicedesk.setup.util;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** The portal's customizations of its look (e.g. landing_page: where technicians and users land), one JSON a key. */
public class CSSUtil
{
	private static final CSSUtil INSTANCE = new CSSUtil();

	/** The settings' category that the customizations are kept under. */
	static final String CATEGORY = "UICustomization";

	public static CSSUtil getInstance()
	{
		return INSTANCE;
	}

	/** The customization of the key; null when the portal has none. */
	public JSONObject getUICustomization(String key)
	{
		try {
			String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(key, CATEGORY);
			return (value == null || value.trim().isEmpty()) ? null : new JSONObject(value);
		} catch (Exception e) {
			throw new IllegalStateException("The customization " + key + " could not be read", e);
		}
	}
}
