/*
 * Restricts use of a vendor service's deleted flag. No add or update may set it to true, and an
 * update that sets it to false must carry no other tracked key.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;
import java.util.Map;

public class VendorServiceValidator extends DefaultEntityValidator {


	public VendorServiceValidator(Entity entity) {
		super(entity);
	}
	
	
	@Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean valid = super.validate(diff, currentBean, apiRequest);
        // optBoolean reads a missing value as false, so only a value read as true is refused.
        if((EntityOperation.UPDATE.equals(apiRequest.operation)||EntityOperation.ADD.equals(apiRequest.operation))
        		&&currentBean.has("deleted")
        		&&currentBean.optBoolean("deleted")) {
        	 throw new SDPAPIException(4001, "deleted");
        }
        else if(EntityOperation.UPDATE.equals(apiRequest.operation)&&diff.containsKey("deleted")&&!currentBean.optBoolean("deleted")) {
        	List keylist=currentBean.getTrackedJSONKeys();
        	if(keylist.size() > 1) {
        		 throw new SDPAPIException("sdp.admin.vendorservice.inactive.update.error", 4001);
        	}
        }
       
        return valid;
    }
	

}
