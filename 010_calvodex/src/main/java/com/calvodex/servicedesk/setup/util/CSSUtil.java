package com.calvodex.servicedesk.setup.util;

import java.io.File;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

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
	/** The font family that the administrator set for the theme (setting font-family of rta); Roboto, Arial by default. */
	public String getAdminSetFontFamily() throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("font-family", "rta", "Roboto, Arial");
	}

	/** The theme's settings (GlobalPersonalize theme_settings); empty when none is kept. */
	public JSONObject getThemeSettings() throws Exception
	{
		Row row = DBUtilities.getInstance().getTheFirstRow("GlobalPersonalize", new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), "theme_settings", 0));
		return row == null || row.get("DATA") == null ? new JSONObject() : new JSONObject(String.valueOf(row.get("DATA")));
	}

	/**
	 * Writes the applied theme's style sheet (custom/style/custom_theme.css under the server's root) from the settings:
	 * each setting as a CSS variable of its name, the font family on the page; answers the settings applied.
	 */
	public String applyCustomizedCssSettings(JSONObject settings) throws Exception
	{
		StringBuilder css = new StringBuilder(":root {");
		for (String key : settings.keySet()) {
			css.append(" --").append(key.replace('_', '-')).append(": ").append(settings.get(key)).append(";");
		}
		css.append(" }");
		if (settings.has("font_family")) {
			css.append(" body { font-family: ").append(settings.get("font_family")).append("; }");
		}
		CommonUtil.getInstance().writeFile(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "style" + File.separator + "custom_theme.css", css.toString());
		return settings.toString();
	}

	/** Whether users may pick their own theme (setting UserAllowedCustomizeTheme of the customizations); they may unless it is turned off. */
	public boolean getUserAllowedCustomizeTheme() throws Exception
	{
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("UserAllowedCustomizeTheme", CATEGORY, "true"));
	}
}
