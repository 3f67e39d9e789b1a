/*
 * Adds links to one associated-license row. When the current user has the per-item permission and
 * the ViewInventoryWS role, software_license gets a workstation details href and software gets a
 * workstation list href built from its id with selectedSite=-1. The row id is removed either way.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class AssociatedLicensesTransformer extends EntityTransformer{

	public AssociatedLicensesTransformer(Entity entity) {
		super(entity);
	}
	
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

		JSONObject softwareJSON = (JSONObject) entityJSON.get("software_license");
		JSONObject softwareInfoJSON = (JSONObject) entityJSON.get("software");
		boolean isUserAllowedToViewAsset = true;
		// The permission check uses the software_license object's id as the workstation id.
		Long wsId = softwareJSON.getLong("id");
		if(!(com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId)) || !(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))) isUserAllowedToViewAsset = false;
		if(isUserAllowedToViewAsset)
		{
	        String resId = (String) softwareJSON.get("id");
			String url = "/ViewWSDetails.do?wsId="+resId;
			softwareJSON.put("href", url);
			String swId= (String) softwareInfoJSON.get("id");
			String swURL = "/SWWorkstationListView.do?criteria="+swId+"&selectedSite=-1";
			softwareInfoJSON.put("href",swURL);
			entityJSON.remove("software_license");
			entityJSON.put("software_license", softwareJSON);
			entityJSON.remove("software");
			entityJSON.put("software", softwareInfoJSON);
		}
		// The id is removed whether or not the links were added.
		if(!entityJSON.isNull("id"))
		{
			entityJSON.remove("id");
		}
		
	}
}
