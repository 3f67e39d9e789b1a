/*
 * Fills blank vendor text fields on update: after base validation, an empty contact_person or
 * description is replaced with "-" in the bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class VendorValidator extends DefaultEntityValidator {

	public VendorValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		boolean valid = super.validate(diff, currentBean, apiRequest);
		if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
	        // Both keys must hold strings on update, since get throws on a missing key and the
	        // cast needs a String. Only an exact empty string is replaced, not whitespace.
	        String contactPersonString = (String)currentBean.get("contact_person");
	        if(contactPersonString.equals("")) {
	        	currentBean.put("contact_person", "-");
	        }
	        
	        String description = (String)currentBean.get("description");
	        if(description.equals("")) {
	        	currentBean.put("description", "-");
	        }
		}
		return valid;
	}

}
