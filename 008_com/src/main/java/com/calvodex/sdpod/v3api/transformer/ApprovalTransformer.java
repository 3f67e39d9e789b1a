/*
 * Shapes approval entity JSON after the base transformation. For approval level entities it sets
 * is_current. When the value is requested, it also turns the value into a string and tags its type
 * as "percent". For approval_history it attaches the stage of the referenced level, taken from a
 * map cached on the API request. The current module's transformer, registered under
 * "approval_transformer", then runs last for every entity name.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ApprovalTransformer extends EntityTransformer {
	
	/**
	 * The base transformation runs first, so the fields read below are already filled in.
	 */
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		String entityName=entity.getName();
		transformJSON(entityJSON, listInfo, additionalInfo, navInfo, entityName);
	}
	
	public ApprovalTransformer(Entity entity) {
		super(entity);
	}
	
	private void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo,String entityName) throws Exception {
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		// allInstances must hold an entry for the current module, because the lookup is used
		// without a check.
		MLAModuleTransformer mlaModuleTransformer = (MLAModuleTransformer) MultiLevelApprovalUtil.allInstances.get(module).get("approval_transformer");
    	// Any entity name containing "approval_level", including "approval_levels", takes this
    	// branch.
    	if (entityName.contains("approval_level") || entityName.contains("approval_levels")) {
    	List<String> fieldsRequired= null;
    	if(listInfo!=null) {
    		fieldsRequired=listInfo.getRequiredFields();
    	}
    	// A null field list means every field is wanted. So value is rewritten when no list info
    	// is given, or when the list names "value".
    	if(fieldsRequired==null || fieldsRequired.contains("value")) {
    		Object value = entityJSON.get(Entity.getByName("approval_level").getFieldByName("value"));
    		entityJSON.put(Entity.getByName("approval_level").getFieldByName("value"), value.toString());
    		entityJSON.put(Entity.getByName("approval_level").getFieldByName("type"), "percent");
    	}
		entityJSON.put(Entity.getByName("approval_level").getFieldByName("is_current"), MultiLevelApprovalUtil.getInstance().isCurrentLevel(APIContext.getAPIRequest(),MultiLevelApprovalUtil.getInstance().getModuleId(entityName, navInfo),entityJSON.getId(),module,false));//NO I18N
    	}
    	else if (entityName.equals("approval_history")) {
    		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
    		if(mlaModuleHandler.getStageColumn()!=null) {
				// Only modules whose handler has a stage column reach this point. LEVEL_STAGE_MAP
				// must already be set on the request, keyed by approval level id. A level with no
				// entry puts a null stage.
				HashMap<Long, JSONObject> level_stage_map = (HashMap<Long, JSONObject>) APIContext.getAPIRequest().getTransientValue("LEVEL_STAGE_MAP");
				JSONObject stageJSON = level_stage_map.get(entityJSON.optJSONObject("approval_level").optLong("id"));
        		entityJSON.put("stage", stageJSON);
        	}
		}
		// This call also runs for entity names matched by neither branch above.
		mlaModuleTransformer.transformJSON(entityJSON,listInfo, additionalInfo, navInfo,entityName);
	}
}
