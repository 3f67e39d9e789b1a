/*
 * Adds service requests to the list-view framework only through updateAdditionalCriteria. The
 * other callbacks return null, return the criteria unchanged or do nothing. A site condition on
 * sr_site_id is added only when the list view's include array names service_requests or
 * archieved_requests.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.FrameworkNotification;
import com.calvodex.framework.sqlbuilder.ModuleDetails;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SRFrameWorkNotificationHandler implements FrameworkNotification
{
	@Override
	public JSONArray getAllowedValues(String moduleName, String tableAlias) throws Exception 
	{
		return null;
	}

	@Override
	public Compare getCompareObject(Compare compareObj, String searchColumn, String searchValue) throws Exception 
	{
		return compareObj;
	}

	@Override
	public void updatePermissions(ModuleDetails moduleObj, String baseTable,JSONObject jsonObj) throws Exception 
	{
	}
	@Override
	public Compare updateAdditionalCriteria(Compare compareObj, JSONObject listViewInputObj) throws Exception
	{
		Compare siteCriteriaForSR = null;
		JSONArray listViewIncludes;
		boolean applySiteCriteria = false;
		// Site restriction applies only when service requests are included in the list view
		if(listViewInputObj.has("include")){
			listViewIncludes= listViewInputObj.getJSONArray("include");
			for(int i = 0; i < listViewIncludes.length(); i++){
				if("archieved_requests".equals(listViewIncludes.get(i)) || "service_requests".equals(listViewIncludes.get(i))){
					applySiteCriteria = true;
					break;
				}
			}
		}
		// Restricted users are limited to their sites; with no sites this step adds nothing.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess() && applySiteCriteria) {
			Vector sites = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
			if(sites != null && sites.size() > 0)
			{
				siteCriteriaForSR = new Compare("sr_site_id",sites.toArray(),8);
			}
		}
		// Non-admins with the "Resources not in any site" role also see rows whose sr_site_id is
		// null.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && applySiteCriteria)
		{
			if(siteCriteriaForSR != null) {
				siteCriteriaForSR = siteCriteriaForSR.or("sr_site_id",null,0);
			}
			else
			{
				siteCriteriaForSR = new Compare("sr_site_id",null,0);
			}
		}
		if(siteCriteriaForSR != null) {
			// The site condition is AND-ed in front of any existing criteria; with none, it
			// becomes the whole criteria.
			compareObj = (compareObj != null ? siteCriteriaForSR.and(compareObj) : siteCriteriaForSR);
		}
		return compareObj;
	}
}
