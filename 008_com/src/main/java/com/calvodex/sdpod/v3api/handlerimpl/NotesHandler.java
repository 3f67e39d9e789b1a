/*
 * Authorizes notes by setting the AuthInfo's parent operation to check to GET on every call, then
 * running the default authorization with that changed info.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class NotesHandler extends DefaultEntityHandler {
	
	public NotesHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception {
		info.parentOpertionToCheck =  EntityOperation.GET;
		return super.isAuthorized(info,definedRoles,eob,apiRequest);
	}
	

}
