/*
 * Leaves the password field out of account manager JSON by returning before the inherited put for
 * that field. Every other field goes through unchanged.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

public class AccountManagerTransformer extends EntityTransformer {
	
	public AccountManagerTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field,Object value, ListInfo listInfo) throws Exception {
		if("password".equals(field.getName())) {
			return;
		}
		super.putInJSONObject(entityJSON, field, value, listInfo);
	}
}
