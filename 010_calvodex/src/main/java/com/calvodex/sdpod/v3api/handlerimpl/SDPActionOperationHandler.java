package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the entity sdpaction_operation: the operations an SDP action of a module's rules may run in a
 * portal (WorkFlowRuleUtil.getSDPActionOperations asks with the rule's module and the target portal). Each
 * module of the program (SDModule) whose entity can be added gives its add operation, "add_<module>", at the
 * module's path, with the configuration and transformation of the rule module's util; the operations that
 * the user's roles don't allow in another portal are left out (WorkFlowRuleUtil.getOperationsToExclude).
 */
public class SDPActionOperationHandler extends DefaultEntityHandler {

	public SDPActionOperationHandler(Entity entity) {
		super(entity);
	}

	@Override
	public ListResponse getList(ListInfo listInfo, APIRequest apiRequest) throws Exception {
		// the program's own calls give the input under the entity's name, a client's request as it is
		JSONObject input = apiRequest.inputData.getInputJSON() == null ? new JSONObject() : apiRequest.inputData.getInputJSON();
		input = input.has(entity.getName()) ? input.getJSONObject(entity.getName()) : input;
		if (input.optJSONObject("module") == null) {
			throw new SDPAPIException(4012, "module");
		}
		String moduleName = input.getJSONObject("module").getString("name");
		Long currentPortal = MDHThreadLocal.getHelpdesk();
		Long targetPortal = input.isNull("target_portal") ? currentPortal : (Long) input.getLong("target_portal");
		WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(moduleName).get();
		List<String> excluded = util.getOperationsToExclude(targetPortal == null || targetPortal.equals(currentPortal), targetPortal);
		Long ruleModuleId = WorkFlowRuleUtil.getModuleId(moduleName);
		JSONArray operations = new JSONArray();
		for (SDModule module : SDModuleUtil.getAllModuleListByPredicate(module -> module.getName() != null)) {
			Entity moduleEntity = Entity.getByName(module.getName());
			String name = "add_" + module.getName();
			if (moduleEntity == null || moduleEntity.getPath() == null || SDPAPIUtil.getEntityOperation(moduleEntity, "add") == null || excluded.contains(name)) {
				continue;
			}
			EntityBeanObject operation = entity.getNewBeanObject();
			operation.put("name", name);
			operation.put("display_name", "Add " + module.getDisplayValue());
			operation.put("entity", module.getName());
			operation.put("url", moduleEntity.getPath());
			operation.put("metainfo_url", moduleEntity.getPath() + "/metainfo");
			JSONObject configurations = util.getSDPActionOperationConfig(module, false, ruleModuleId, null);
			if (configurations != null) {
				operation.put("configurations", configurations.toString());
			}
			util.transformSDPActionOperation(module, operation);
			operations.put(operation);
		}
		ListResponse response = new ListResponse(getPluralName(apiRequest.navigationInfo), operations, listInfo, new EntityMessages(), operations.length(), false);
		apiRequest.er = response;
		return response;
	}
}
