/*
 * Authorizes API requests against configuration items and scopes their list queries, adding checks
 * on top of the default entity handler. List queries go through CMDBApiUtil's scoping rules for
 * the handler's entity. Authorization first requires the base check to pass. Requests for the
 * attachment entity or the upload operation then also need the CMDB module to be enabled, a
 * non-remote server, and an SDAdmin or EnableCMDB role.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

import org.json.JSONArray;

public class CIHandler extends DefaultEntityHandler {
	
	public CIHandler(Entity entity) {
		super(entity);
	}
	
	 /**
	  * The scoping uses only the query and this handler's entity; the API request argument is not
	  * passed on.
	  */
	 @Override
	    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		 CMDBApiUtil.getInstance().applyScopingRulesForSelectQuery(query, entity);
	    }

	 @Override
	    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
	        // A base refusal ends the check at once, so the CMDB role rules below can only narrow
	        // access, never widen it.
	        Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob,apiRequest);
	        if(!isAuthorized){
	            return false;
	        }
	        String entity_name = apiRequest.entity.getName();
	        String operationName = info.operationName;
	        // This branch is taken only when the entity is not "attachment" and the operation is
	        // not "upload", and it returns the base result. Attachment or upload requests skip it
	        // and reach the module and role gate below.
	        if (!("attachment".equals(entity_name)) && !("upload".equals(operationName))) {
	        if(apiRequest.operation == EntityOperation.UPDATE && ("upload".equals(operationName))) {
			 	Long ciid = (Long) eob.getId();
			 	Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciid);
			 	Long mapToId = CMDBUtil.getCITypeMapToId(ciTypeId);
			 	if (mapToId != null) {
					throw new SDPAPIException("sdp.cmdb.api.asset.attachment.usingci", 4007);
				}
	        }
	        
	        if(apiRequest.operation == EntityOperation.DELETE && ("attachment".equals(entity_name))) {
			 	Long ciid = (Long) eob.getId();
			 	Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciid);
			 	Long mapToId = CMDBUtil.getCITypeMapToId(ciTypeId);
			 	if (mapToId != null) {
					throw new SDPAPIException("sdp.cmdb.api.asset.attachment.usingci", 4007);
				}
	        }
	        return isAuthorized;
	        }
	        // If the CMDB module is off or the server is remote, access is refused whatever the
	        // roles. Otherwise either role is enough.
	        if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && !ServiceDeskUtil.getInstance().isRemoteServer()) {
	        	if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB"))
	        		return false;
	        	return true;
	        }
	        return false;
	 }
	 
}
