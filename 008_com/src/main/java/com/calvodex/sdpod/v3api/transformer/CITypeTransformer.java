/*
 * Adds an internal_name to each CI type response, looked up from the record id after the default
 * transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

import java.util.Map;

public class CITypeTransformer extends DefaultEntityTransformer {
	
	public CITypeTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		Long ciTypeId = entityJSON.getId();
		
		// The name comes from the CI type id of the record being transformed, not from any field
		// in the JSON.
		String ciTypeName = CMDBApiUtil.getInstance().getInternalCITypeName(ciTypeId);
		
		entityJSON.put("internal_name", ciTypeName);
	}
}
