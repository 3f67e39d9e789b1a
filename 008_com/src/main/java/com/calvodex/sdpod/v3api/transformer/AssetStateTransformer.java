/*
 * Post-processes the JSON of one asset state after the base transform runs. It looks up the
 * state's description from its id and flags five fixed states as prominent. It drops the
 * scan-required field unless the deployment is an IT helpdesk.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.Map;

public class AssetStateTransformer extends EntityTransformer{
	
	public AssetStateTransformer(Entity entity) {
		super(entity);
	}

	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		// The base transform runs first, so the keys added or removed below act on the JSON it has
		// already built.
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		long stateId = entityJSON.getId();
		String state = AssetApiUtil.getAssetStateDesc(stateId);
		// The match is exact and case-sensitive; any other description, including a custom one,
		// gets no "prominent" key at all rather than false.
		if(state.equals("In Store")||state.equals("In Use")||state.equals("Expired")||state.equals("In Repair")||state.equals("Disposed")){
			entityJSON.put("prominent",Boolean.TRUE);
		}
		if(!MDHSettings.getInstance().isITHelpdesk())
		{
			entityJSON.remove("is_scan_required");
		}
		
	}
	
}
