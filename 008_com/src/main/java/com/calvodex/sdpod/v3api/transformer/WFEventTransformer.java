/*
 * Localizes workflow event values: a value in the display_name field gets the base transformer's
 * value and then its i18n lookup, and every other field keeps the base result.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class WFEventTransformer extends EntityTransformer implements WorkFlowConstants {
	public WFEventTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		Object val = super.getTransformedValue(field, value, listInfo);
		// The null check skips the lookup when the base transform gives no display name.
		if("display_name".equals(field.getName()) && val != null) {
			val = SDPAPIUtil.getI18NString(val.toString());
		}
		return val;
	}
}
