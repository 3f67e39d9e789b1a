/*
 * Adds org_roles to a single department fetched by id, using a nested list request on
 * department_role_association. For IT Asset builds the field is removed instead, and operations
 * other than GET leave the record unchanged.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transformer used for the department, from which 
 * we get the role object, to a record.
 * 
 */
public class DepartmentEntityTransformer extends EntityTransformer {


	public DepartmentEntityTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,
            NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest req = APIContext.getAPIRequest();
		if(req.operation == EntityOperation.GET) {
			if(ServiceDeskUtil.getInstance().isAssetBuild()) { // In IT Asset we are supposed to remove this field in result.
				entityJSON.remove("org_roles");
			} else if(req.entityId !=null){
				entityJSON.put("org_roles", getRoleUserObject(req.entityId));
			}
		}
	}

	/**
	 * Builds and runs an internal list request with authorization skipped, and returns the array
	 * under the entity's plural name, or an empty array when the request does not succeed.
	 */
	private JSONArray getRoleUserObject(Long entityId) throws Exception {

		// The criteria are written without quotes and rely on org.json's lenient parser. Only the
		// first 100 associations, starting at index 1, are returned.
		JSONObject listInfo = new JSONObject("    {"+
				"        search_criteria: {"+
				"                field: department.id,"+
				"                condition: eq,"+
				"                value: "+entityId+
				"        },"+
				"row_count: 100,\t\t\tstart_index: 1"+
				"    }");

		Entity entity = Entity.getByName("department_role_association");
		EntityHandler eHandler = (EntityHandler) EntityLocator.getEntityHandler(entity);
		APIRequest apiRequest = APIRequest.getInstance(new InputData(entity, listInfo), null, true, EntityOperation.GET, false, null);
		// Without this, the nested request would be authorized on its own.
		apiRequest.requestPolicy.skipAuthorization = true;
		eHandler.handleAPICall(apiRequest);
		apiRequest.er.getResultJSON(EntityOperation.GET);
		if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
			return apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray(apiRequest.entity.getPluralName());
		} else {
			return new JSONArray();
		}
		
	}
}
