/*
 * Tightens authorization for license agreement requests once the inherited check passes. Viewing
 * an attachment needs ViewInventoryWS, while an upload through an update, or deleting an
 * attachment, needs CreateInventoryWS or ModifyInventoryWS. Any other request keeps the inherited
 * result.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class LicenseAgreementHandler extends DefaultEntityHandler
{

	public LicenseAgreementHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest) throws Exception
	{
		// A denial from the inherited check is final, so the role checks below can only narrow
		// access and never grant it to a request the base check refused.
		Boolean isAuthorized = super.isAuthorized(info,definedRoles,eob,apiRequest); 
		if(!isAuthorized)
		{
			return false;
		}
		String entity_name = apiRequest.entity.getName();
		String operationName = info.operationName;
		// The upload branch matches the operation name from the auth info, while the two
		// attachment branches match the entity name from the request.
		if(apiRequest.operation==EntityOperation.GET &&"attachment".equals(entity_name))
		{
			if(!apiRequest.isUserInRole("ViewInventoryWS"))
			{
			    return false;
			}
		}
		else if(apiRequest.operation==EntityOperation.UPDATE &&"upload".equals(operationName))
		{
			if(!( apiRequest.isUserInRole("CreateInventoryWS")||apiRequest.isUserInRole("ModifyInventoryWS")))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else if(apiRequest.operation==EntityOperation.DELETE &&"attachment".equals(entity_name))
		{
			if(!( apiRequest.isUserInRole("CreateInventoryWS")||apiRequest.isUserInRole("ModifyInventoryWS")))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		return isAuthorized;
	}

}
