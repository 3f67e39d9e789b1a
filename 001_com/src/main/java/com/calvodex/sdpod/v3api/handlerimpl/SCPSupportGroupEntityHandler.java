/*
 * Hides site and account details for support groups. Partial data loses its site entry and the
 * metadata omits the site and account fields. The deleted field is always included, whatever the
 * parent decides.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class SCPSupportGroupEntityHandler	extends SupportGroupEntityHandler {
	public SCPSupportGroupEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception 
	{
		EntityBeanObject partialData = super.getPartialData(id);
        partialData.remove("site");
	
		return partialData;
	}
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
	
		// Names are compared ignoring case; site and account are checked first, so the parent rule
		// never sees them.
		if ("site".equalsIgnoreCase(field.getName()) || "account".equalsIgnoreCase(field.getName()) ) {
			return false;
		}
		else if ("deleted".equalsIgnoreCase(field.getName())) {
			return true;
		}
		else {
			return super.includeFieldInMetainfo(field, inputData, parentInfo);
		}
		
	}



}
