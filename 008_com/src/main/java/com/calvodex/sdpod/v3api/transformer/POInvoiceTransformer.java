/*
 * After the parent transform, converts notify_before_days from the stored seconds into whole days.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class POInvoiceTransformer extends EntityTransformer{

	public POInvoiceTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(entityJSON.has("notify_before_days")) {
			// optLong gives 0 when the value is not numeric. The integer division truncates:
			// 172800 seconds gives 2, and 100000 seconds gives 1.
			Long notify_before_days_in_sec = entityJSON.optLong("notify_before_days");
			Long notify_before_days = notify_before_days_in_sec / (24 * 60 * 60);
			entityJSON.put("notify_before_days", notify_before_days);
		}
	}
}
