/*
 * Fills "time" and "assigned_by" on an asset state history entry after the base transformation.
 * The values depend on whether the entry's current state is the "In Use" state. For In Use, time
 * takes owner_start_time when present, and otherwise keeps what was set earlier. For any other
 * state, time takes state_start_time. In both cases assigned_by copies state_assigned_by, or null.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class AssetStateHistoryTransformer extends EntityTransformer {

	public AssetStateHistoryTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,	NavigationInfo navInfo) throws Exception {

		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		JSONObject currState = entityJSON.getJSONObject("current_state");
		
		Long stateid = currState.getLong("id");
		
		JSONObject time = null;
		
		// Time is set when state_start_time is present or when time is absent. If both are absent,
		// optJSONObject gives null, and org.json's put with null removes the key.
		if(!entityJSON.isNull("state_start_time") || entityJSON.isNull("time")) {
			time = entityJSON.optJSONObject("state_start_time");
			entityJSON.put("time", time);
		}		
		
		Long inUseStateid = CommonAssetUtil.getInstance().getAssetStateId("In Use");
		
		// getAssetStateId may return null, and then no entry ever matches the In Use branch.
		if (stateid.equals(inUseStateid)) {
			time = entityJSON.optJSONObject("owner_start_time");
			if(time != null) {
				
				entityJSON.put("time", time);
			}
			JSONObject user = null;
			if(!entityJSON.isNull("state_assigned_by"))
			user = entityJSON.optJSONObject("state_assigned_by");
			entityJSON.put("assigned_by", user);
		}
		else {
			// If state_start_time is null, time keeps the value set earlier in the method.
			if(!entityJSON.isNull("state_start_time"))
			time = entityJSON.optJSONObject("state_start_time");
			entityJSON.put("time", time);
			JSONObject user = null;
			if(!entityJSON.isNull("state_assigned_by"))
			user = entityJSON.optJSONObject("state_assigned_by");
			entityJSON.put("assigned_by", user);
		}
	}
}
