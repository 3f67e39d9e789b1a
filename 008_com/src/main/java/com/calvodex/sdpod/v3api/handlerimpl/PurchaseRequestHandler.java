/*
 * Narrows purchase request authorization: after the superclass check passes, access is granted in
 * only three cases. These are GET on attachments with ViewPR, and an "upload" update or attachment
 * delete with CreatePR or ModifyPR.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class PurchaseRequestHandler extends DefaultEntityHandler {

	public PurchaseRequestHandler(Entity entity) {
		super(entity);
	}
	
	// Beyond the default check, only attachment and upload operations with PR roles are allowed
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,
			EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		Boolean isAuthorized = super.isAuthorized(info, definedRoles,
				eob, apiRequest);
		if(isAuthorized==false){
			return false;
		}
		// The entity name comes from the request while the operation name comes from the AuthInfo,
		// so the two checks read different sources.
		String entity_name =apiRequest.entity.getName();
		String operationName=info.operationName;
		if(apiRequest.operation == EntityOperation.GET && "attachment".equals(entity_name) &&  apiRequest.isUserInRole("ViewPR")){
			return true;
		}
		if(apiRequest.operation == EntityOperation.UPDATE && "upload".equals(operationName) && (apiRequest.isUserInRole("CreatePR") || apiRequest.isUserInRole("ModifyPR"))){
			return true;
		}
		if(apiRequest.operation == EntityOperation.DELETE && "attachment".equals(entity_name) && (apiRequest.isUserInRole("CreatePR") || apiRequest.isUserInRole("ModifyPR"))){
			return true;
		}
		
		// Every case not matched above is denied, including plain gets, adds and updates of the
		// request itself.
		return false;
	}
	
}
