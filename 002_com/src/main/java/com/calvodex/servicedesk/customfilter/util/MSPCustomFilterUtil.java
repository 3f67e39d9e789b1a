/*
 * Adapts the base custom filter utility for account-aware use. At class load it adds an account
 * lookup link to the shared HREF_MAP and appends account parameters to four existing lookup links.
 * Its methods drop the account field or one request view, depending on the module and the user's
 * role.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Map;

import org.json.JSONObject;

public class MSPCustomFilterUtil extends CustomFilterUtil
{
	public static MSPCustomFilterUtil mspFilterUtil = null;
	
	static
	{
		HREF_MAP.put("account", "/servlet/Select2Servlet?module=account&per_page=100&params={module:account}");
		
		String mspWFAccountParams = "&WF_ACCOUNTID=0&persistAccountID=false";
		HREF_MAP.put("user", HREF_MAP.get("user") + mspWFAccountParams);
		HREF_MAP.put("department", HREF_MAP.get("department") + mspWFAccountParams);
		HREF_MAP.put("site", HREF_MAP.get("site") + mspWFAccountParams);
		HREF_MAP.put("project_member", HREF_MAP.get("project_member") + mspWFAccountParams);
	}
	
	public static MSPCustomFilterUtil getInstance()
	{
		if(mspFilterUtil == null)
		{
			mspFilterUtil = new MSPCustomFilterUtil();
		}
		return mspFilterUtil;
	}
	
	protected void modifyFieldsObjectforMSP(String module, JSONObject fieldsObject)throws Exception{
		if (("change".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) && !ServiceDeskUtil.getInstance().isTechnician()) {
            fieldsObject.remove("account");
        }
	}
	/**
	 * Removes a single entry whose value is that resource key; the caller's map is changed in
	 * place and returned.
	 */
	public Map<String, String> modifyCustomFilterViewListForMSP(String module,Map<String, String> customFilterMap) throws Exception
	{
		if (module.equalsIgnoreCase("request")) {
			customFilterMap.values().remove("sdp.requests.viewrequest.unapproved.requester");
		}
	
		return customFilterMap;
	}
}
