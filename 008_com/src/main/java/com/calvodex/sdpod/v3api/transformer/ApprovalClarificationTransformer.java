/*
 * Shapes approval clarification JSON by running the parent comment transformation, removing some
 * fields from entries that have a parent, and then passing the JSON to the transformer registered
 * for the current approval module.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApprovalClarificationTransformer extends CommentTransformer{

	public ApprovalClarificationTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo,Map additionalInfo, NavigationInfo navigationInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navigationInfo);
		// Only entries with a non-null parent lose is_resolved, approval and users; a missing key
		// or a JSON null parent keeps them.
		if(entityJSON.has("parent") && entityJSON.get("parent")!=JSONObject.NULL) {
			entityJSON.remove("is_resolved");
			entityJSON.remove("approval");
			entityJSON.remove("users");
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		String module = apiRequest.getTransientValue("approval_module") != null ? (String) apiRequest.getTransientValue("approval_module") : null;
		try {
			// The request's transient approval_module value wins; otherwise the util's module is
			// used, and any exception leaves module null so the module step is skipped.
			module = (module == null ? MultiLevelApprovalUtil.getInstance().getModule() : module);
		} catch (Exception e) {
			
		}
		if(module != null) {
			
			// The module must have an entry in allInstances holding an "approval_transformer"
			// value.
			MLAModuleTransformer mlaModuleTransformer = (MLAModuleTransformer) (MultiLevelApprovalUtil.allInstances).get(module).get("approval_transformer");
			mlaModuleTransformer.transformJSON(entityJSON, listInfo, additionalInfo, navigationInfo, entity.getName());
		}
	};

}
