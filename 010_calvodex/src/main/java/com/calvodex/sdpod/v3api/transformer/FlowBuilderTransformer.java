/*
 * When the request's workflow module has a flow builder utility, adds an active_count to the flow
 * builder record before the default transformation. For single-record web GETs it also writes a
 * user audit entry. The count comes from an internal total-count call on that module, filtered to
 * records whose workflow is this record's id. The audit entry names the entity and the record id,
 * and flow_builder entries also carry the module as sub_module. The inherited transformation runs
 * whether or not the module branch applies.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * Handler to modify the output of entity/flow_builder
 *
 */
public class FlowBuilderTransformer extends EntityTransformer {

   public FlowBuilderTransformer(Entity entity) {
      super(entity);
   }

   @Override
   public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,
         NavigationInfo navInfo) throws Exception {
	  JSONObject moduleJSON = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest()).getModule();
	  
	  if(moduleJSON != null)
	  {
		  String module = moduleJSON.getString("name");
		  if(FlowBuilderUtil.getInstance(module).isPresent())
		  {
	         // -1 is kept when the count call fails or its result has no _total_count key.
	         long active_count = -1;
	   
	         Entity moduleEntity = Entity.getByName(module);
	         // The criterion "workflow is <id>" limits the count to module records on this
	         // workflow, and it is sent as list_info inside the input_data query parameter.
	         JSONObject searchCriteria = new JSONObject();
	         searchCriteria.put("value", entityJSON.getId());
	         searchCriteria.put("condition", "is");
	         searchCriteria.put("field", "workflow");
	         
	         JSONObject internalCallListInfo = new JSONObject();
	         internalCallListInfo.put("search_criteria", searchCriteria);
	         
	         JSONObject inputJSONObject = new JSONObject().put("list_info", internalCallListInfo);
	         
	         String url = moduleEntity.getPath() + "/_total_count?input_data="+inputJSONObject;
	         
	         // The call runs as the system user with authorization skipped, so the count does not
	         // depend on the caller's permissions.
	         InternalAPICallDetail.InternalAPICallResult response = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(url)
	        		                                                .setSkipAuthorization(true)
	                                                                .setUserId(ServiceDeskUtil.getInstance().getSystemUser())
	                                                                .buildAndInvoke();
	         
	         if (response.isAPICallSuccessfull()) {
	            JSONObject resultJSON = response.getResultJSON();
	            if (resultJSON != null && resultJSON.has("_total_count")) {
	               // The count is read under the module's API plural name inside _total_count, and
	               // a missing name key gives 0 through optLong.
	               active_count = resultJSON.optJSONObject("_total_count").optLong(((SDModule) moduleEntity).getApiPluralName());
	            }
	         }
	         entityJSON.put("active_count", active_count);
	         APIRequest apiReq = APIContext.getAPIRequest();
		 String entityName = apiReq.entity.getName();
		 // Only plain GETs of one record from the web client on the two builder entities are
		 // audited; convenience operations and calls without an entity id are skipped.
		 if(apiReq.isFromWebClient() && EntityOperation.GET.equals(apiReq.operation) && apiReq.convenienceOperationName==null && ("flow_builder".equals(entityName) || "request_workflow_builder".equals(entityName)) && apiReq.entityId!=null){
			 if("flow_builder".equals(entityName)){
				 addUserAuditLog("get", entityName, apiReq.entityId, module);
			 } else {
				 addUserAuditLog("get", entityName, apiReq.entityId);
			 }
		 }
		}
	  }
      super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
   }
   
	private void addUserAuditLog(String action, String module, Long moduleId) throws Exception {
		addUserAuditLog(action, module, moduleId, null);
	}

	private void addUserAuditLog(String action, String module, Long moduleId, String subModule) throws Exception {
		JSONObject userAudit = new JSONObject();
		userAudit.put("action", action);
		userAudit.put("module", module);
		// Null sub_module and module_id are left out of the entry, and the three-argument overload
		// always passes a null sub_module.
		if (subModule != null) {
			userAudit.put("sub_module", subModule);
		}
		if (moduleId != null) {
			userAudit.put("module_id", moduleId);
		}
		UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
	}
}
