/*
 * Shapes task records for v3 API responses: it runs the default entity transform, then adds,
 * rewrites or strips task-specific keys depending on whether a list or a single task is being
 * rendered and on the requesting client. initListRendering runs before list rows are transformed
 * and stores the page's task IDs on the request, where transformEntityJSON later reads them for
 * the tags lookup. putInJSONObject works per field: unless the request carries the migration flag,
 * it drops fields that the parent entity's configuration does not support, and it substitutes
 * values for the technician field and for the navigation parent's reference field.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTransformer extends DefaultEntityTransformer {
	
	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) {
		// Collects the IDs of every task in the result set so that each row's tag lookup below
		// receives the whole page's ID list alongside its own ID.
		apiRequest.setTransientValue("taskIDs", TaskUtil.getIDListFromResultObject(entity, resultObj));
	}
	public TaskTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The superclass fills in the standard fields first, so every step below works on an
		// already populated bean.
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		if(listInfo!=null) {
			// Rows produced for a list are flagged as full objects rather than partial ones.
			entityJSON.setPartialObject(false);
		}
		
		String module = entityJSON.optString("associated_entity");
		
		// Associated entities whose name starts with "cm_" get that entity's partial data under
		// the module name. The parent ID comes from the navigation path when the request is nested
		// and is otherwise looked up from the task's own ID; delete responses skip this.
		if(module.startsWith("cm_") && !apiRequest.operation.equals(EntityOperation.DELETE)){
			Long parentId;
			if(navInfo != null) {
				parentId = navInfo.getParentId();
			} else {
				parentId = TaskUtil.getInstance().getParentIdForCMTask(module, entityJSON.getId());
			}
			JSONObject cm_partial = SDPAPIUtil.getRefEntityPartialData(
				Entity.getByName(module), parentId);
			cm_partial.put("display_value", SDModuleUtil.getModuleDetails(module).getDisplayPluralName()); // display_value is added explicitly for custom modules
			cm_partial.put("api_plural_name", SDModuleUtil.getModuleDetails(module).getPluralName());
			entityJSON.put(module, cm_partial);
		}
		
		// Only single-task responses for a task associated with "general" lose these two keys.
		if(listInfo == null  && module !=null && module.equals("general")){
			entityJSON.remove("group");
			entityJSON.remove("marked_group");
		}
		
		// Dependency details are added only for single-task reads that list "dependencies" in the
		// include parameter.
		if(listInfo == null  && apiRequest != null && apiRequest.inputData.isKeyInInclude("dependencies")){
			TaskDependencyUtil.addDependencyDetails(apiRequest, Arrays.asList(entityJSON.getId()), entityJSON);
		}

		if(entityJSON.has("estimated_effort")){
			JSONObject estimatedObjects = entityJSON.getJSONObject("estimated_effort");
			// optLong yields 0 for a missing part, so days 2 with no hours or minutes is passed as
			// (2, 0, 0).
			Long estimated_days = estimatedObjects.optLong("days");
			Long estimated_hours = estimatedObjects.optLong("hours");
			Long estimated_minutes = estimatedObjects.optLong("minutes");
			estimatedObjects.put("display_value",TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days,estimated_hours,estimated_minutes) );
		}

		// In Task List View API, Optionally we are requesting associated entity fields.
		// When getting all the fields of the associated entity they should not be added in the additional entity JSON.
		if(listInfo == null || listInfo.getRequiredFields() == null) {
			removeNonAssociatedEntityFields(module, entityJSON);
		}

		if(navInfo == null) {
			//index field should not be in JSON for any non-subtasks
			entityJSON.remove("index");
		}
		
		// Runs only for web-client or internal calls.
		if(SDPAPIUtil.fromWebClient(apiRequest) || apiRequest.isFromWebClient() || apiRequest.isInternalCall()) {
			if("task".equals(apiRequest.entity.getName()) && (listInfo!=null)) {
				String baseURL = "";
				TaskBean bean = (TaskBean) entityJSON;
				// A general task gets baseURL "tasks"; a milestone task gets the list URL built
				// from the milestone ID plus its project ID, then "/tasks". Other modules pass a
				// null grandparent ID.
				if(!"general".equals(module)) {
					Long grandParentId = "milestone".equals(module) ? bean.getReferEntityID("project") : null;
					baseURL = TaskUtil.getInstance().getTaskListUrl(module, bean.getAssociatedEntityId(), grandParentId) + "/";
				}
				entityJSON.put("baseURL", baseURL + "tasks");
				JSONObject owner = entityJSON.optJSONObject("owner");
				if(owner != null) {
					// Keeps the picture path after the first "tasks" and rebases it on this task's
					// list path: a content-url "/x/tasks/5/pic" with baseURL "" becomes
					// "/api/v3/tasks/5/pic". Default pictures are left unchanged.
					String profile_pic = owner.getJSONObject("profile_pic").getString("content-url");
					if(!profile_pic.contains("default-profile-pic")) {
						owner.getJSONObject("profile_pic").put("content-url","/api/v3/" + baseURL + "tasks" + profile_pic.split("tasks")[1]);
					}
				}

			}
			
			TaskUtil.getInstance().addSummary(entityJSON);

			List<String> include = apiRequest.inputData.getInclude();
			if (include != null) {
				if(include.contains("tags")){
					JSONArray tags = ProjectUtil.getInstance().getTags(entity.getName(),"TASKID", (List)apiRequest.getTransientValue("taskIDs") , entityJSON.getId(), apiRequest);
					if(tags!=null){
						entityJSON.put("tags", tags);
					}
				}
				if(include.contains("image_token")){
					// The image-token entity is "project_task" for milestone tasks, module plus
					// "_task" for other associations (for example "change_task"), and the entity's
					// own name for general tasks.
					String taskEntity = "milestone".equals(module) ? "project_task" : (!"general".equals(module) ? (module + "_task") : entity.getName());
					entityJSON.put("image_token", InlineImageUtil.getInstance().getImageToken(taskEntity, entityJSON.getId(), null));
				}
			}

		}

		// The site object is kept only when a transient "isSiteNeeded" value is set or the request
		// policy marks it as from a client.
		if(apiRequest.getTransientValue("isSiteNeeded") == null && !apiRequest.requestPolicy.fromClient && entityJSON.optJSONObject("site") != null){
			entityJSON.remove("site");
		}

		// In lists built from an explicit field selection, actual_end_time is dropped unless it
		// was asked for.
		if(listInfo !=null && listInfo.getRequiredFields() != null && !listInfo.getRequiredFields().contains("actual_end_time") && entityJSON.has("actual_end_time")){
			entityJSON.remove("actual_end_time");
		}
	}	
	
	/**
	 * Removes every association key except the task's own; milestone tasks also keep "project". So
	 * "request" removes the other five keys, and "general" removes all six.
	 */
	private void removeNonAssociatedEntityFields(String associatedEntityName, JSONObject entityJSON) {
		List<String> associatedEntityFields = Arrays.asList(
				"request",
				"problem",
				"change",
				"release",
				"milestone",
				"project"
		);

		for (String field : associatedEntityFields) {
			if (!field.equals(associatedEntityName) && !("milestone".equals(associatedEntityName) && "project".equals(field))) {
				entityJSON.remove(field);
			}
		}
	}
	
        @Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
	// Fields that are omitted when the parent entity's task configuration does not support them.
	String fieldNames[] = { "email_before", "group" , "attachments" };
	APIRequest apiRequest = APIContext.getAPIRequest();
	// The configuration is checked against the navigation parent's name, or "task" when the
	// request is not nested.
	String parentEntity = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentEntity().getName() : "task";
	String fieldName = field.getName();
	// has_attachments is checked under the "attachments" configuration key. The key written at the
	// two put calls below also uses this mapped name, while the superclass receives the original
	// field.
	fieldName = fieldName.equals("has_attachments") ? "attachments" : fieldName;
	if(!CommonUtil.getBooleanValue(apiRequest.getTransientValue("OPTOOD_MIGRATION_FLOW")))
	{
		// Returning here leaves the field out of the JSON altogether.
		if(fieldNames!=null && Arrays.asList(fieldNames).contains(fieldName) && !com.calvodex.servicedesk.utils.CommonUtil.getInstance().isConfigSupported(fieldName,"fields",parentEntity,"tasks"))
		{	
			return;
		}
		if("marked_owner".equals(fieldName))
		{
			if(!com.calvodex.servicedesk.utils.CommonUtil.getInstance().isConfigSupported("mark", "operations", parentEntity, "tasks"))
			{
				return;
			}
		}
		if("marked_group".equals(fieldName))
		{
			// marked_group needs both the mark operation and the group field to be supported.
			if(!com.calvodex.servicedesk.utils.CommonUtil.getInstance().isConfigSupported("mark","operations",parentEntity,"tasks") || !com.calvodex.servicedesk.utils.CommonUtil.getInstance().isConfigSupported("group","fields",parentEntity,"tasks"))
			{
				return;
			}
		}
	}
	// Substitutions apply only when neither auto-close nor top-to-bottom propagation is active.
	if(!AutoCalculationUtil.isAutoClose() && !AutoCalculationUtil.isTopBottomPropagation()){
		if("technician".equals(fieldName)) {
			// Technician mirrors the owner object; when owner is absent, optJSONObject gives null,
			// and org.json's put with a null value removes the key.
			entityJSON.put(fieldName, entityJSON.optJSONObject("owner"));
			return;
		}
		NavigationInfo navInfo = apiRequest.navigationInfo;
		// On non-GET nested calls, a field whose name prefixes the entity name (for example field
		// "project" in an entity named "project_task") receives the parent's partial data.
		if(apiRequest.operation != EntityOperation.GET && navInfo != null && entity.getName().startsWith(field.getName())) {
			EntityBeanObject parentBean = navInfo.getParentBean();
			// A parent bean holding at most one key is replaced by a temporary object built from
			// the field's reference entity and the ID in value.
			if(parentBean != JSONObject.NULL && parentBean != null && parentBean.length() <= 1) {
				parentBean = EntityBeanUtil.getTempObject(field.getRefEntity(), (Long) value);
			}
			entityJSON.put(fieldName,  TaskUtil.getInstance().getPartialDataFromEntityJSON(field.getRefEntity(), parentBean, navInfo, Boolean.FALSE));
			return;
		}
	}
	super.putInJSONObject(entityJSON, field, value, listInfo);
}
}
