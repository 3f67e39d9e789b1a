/*
 * Adds a required non-blank name check on top of the base entity validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class ProcessorBeanValidator extends DefaultEntityValidator {
	public ProcessorBeanValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject bean, APIRequest req) throws Exception {
		
		boolean valid = super.validate(diff, bean, req);
		
		// The name check runs even when super.validate returned false. A missing, null or
		// whitespace-only name throws rather than returning false.
		if(bean.isNull("name") || bean.optString("name").trim().equals("")){
			throw new SDPAPIException(4001,"name");
		}
		return valid;
		
	}
}
