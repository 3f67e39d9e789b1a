/*
 * Adjusts the variables offered for notification templates. Parent entries whose name is a key of
 * SCPDeskUtil.FIELDS_NAME_MAP are renamed through getOptionName, and entries listed in
 * IGNORED_VARIABLES are removed. Product variables are then appended when the Product module is
 * enabled, and a sub-account variable is always appended. Display names for the appended entries
 * come from the logged-in user's resource bundle.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.SCPDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCPNotificationTemplateHandler extends NotificationTemplateHandler
{
	private static final String NAME = "name";
	private static final String DISPLAY_NAME = "display_name";
	private static final String ALLOWED_VARIABLES = "allowed_variables";

	/**
	 * Names dropped from the parent's list. The FIELDS_NAME_MAP check runs first, so a name
	 * present in both is renamed rather than removed.
	 */
	private static final ArrayList<String> IGNORED_VARIABLES = new ArrayList<String>();

	static
	{
		IGNORED_VARIABLES.add("$Site");
		IGNORED_VARIABLES.add("$siteDescription");
		IGNORED_VARIABLES.add("$siteAddress");
		IGNORED_VARIABLES.add("$siteCity");
		IGNORED_VARIABLES.add("$sitePostalcode");
		IGNORED_VARIABLES.add("$OBOUserName");
		IGNORED_VARIABLES.add("$RequesterDepartment");
	}

	public SCPNotificationTemplateHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected JSONArray getAllowedVariables(String forModule) throws Exception
	{
		JSONArray allowedVariables = super.getAllowedVariables(forModule);
		// The bundle is used only for the display names of the entries appended below.
		SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());

		for (int i = 0; i < allowedVariables.length(); i++)
		{
			String toReplaceName = allowedVariables.getJSONObject(i).getString(NAME);
			if (SCPDeskUtil.FIELDS_NAME_MAP.containsKey(toReplaceName))
			{
				allowedVariables.getJSONObject(i).put(NAME, SCPDeskUtil.getInstance().getOptionName(toReplaceName));
			}
			else if (IGNORED_VARIABLES.contains(toReplaceName))
			{
				// remove(i--) steps the index back so the element that shifted into slot i is
				// examined next. For example, removing at index 3 sets i to 2, and the loop
				// increment returns it to 3.
				allowedVariables.remove(i--);
			}
		}

		if (ServiceDeskUtil.getInstance().isModuleEnabled("Product"))
		{
			allowedVariables.put(new JSONObject().put(NAME, "$product_name").put(DISPLAY_NAME, bnd.getString("sdp.field.product")));
			allowedVariables.put(new JSONObject().put(NAME, "$ProductComment").put(DISPLAY_NAME, bnd.getString("sdp.accounts.associateproduct.comments")));
			allowedVariables.put(new JSONObject().put(NAME, "$producttype").put(DISPLAY_NAME, bnd.getString("sdp.customer.sales.import.producttype")));
			// A single entry carries two variables separated by a space, under one warranty period
			// display name.
			allowedVariables.put(new JSONObject().put(NAME, "$warrantyperiodyrs $warrantyperiodmths").put(DISPLAY_NAME, bnd.getString("sdp.customer.sales.import.warrantyperiod")));
		}
		// Appended regardless of which modules are enabled.
		allowedVariables.put(new JSONObject().put(NAME, "$SubAccountName").put(DISPLAY_NAME, bnd.getString("scp.account.subaccount")));

		return allowedVariables;
	}
}
