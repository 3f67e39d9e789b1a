/*
 * Keeps a pick-list or radio field's default option and status in step with changes to its
 * options. Bulk initiation fixes the option index for adds and loads the parent field bean.
 * afterDBEvent sets or clears the field's default_value through an update API call, runs the
 * category agent's per-option post-processing, and, outside bulk operations, updates the status of
 * a draft field on an add or of a field whose last option was deleted. bulkCompletionEvent does
 * that status work once for the whole bulk and runs the agent's bulk post-processing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class OptionListener implements EntityListener {

	@EntityListener.ListenerEvents({
			@EntityListener.ListenerEvent(eventType = EventType.ADD, policyType = EntityListener.PolicyType.ALL),
			@EntityListener.ListenerEvent(eventType = EventType.UPDATE, policyType = EntityListener.PolicyType.ALL),
			@EntityListener.ListenerEvent(eventType = EventType.DELETE, policyType = EntityListener.PolicyType.ALL) })
	public void bulkInitiationEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest =  event.request;
		Long fieldId = apiRequest.navigationInfo.getParentId();
		if (apiRequest.operation == EntityOperation.ADD) {
			String identifierFieldTable = apiRequest.entity.getIdentifierField().getTableName();
			// The stored option_index is one less than what getIndexForOption returns for the
			// option table and field; a return of 5 stores 4.
			apiRequest.setTransientValue("option_index", AdditionalFieldUtil.getIndexForOption(identifierFieldTable,fieldId)-1);
		}
		// Runs for every registered operation, not only adds.
		AdditionalFieldUtil.getUdfFieldBean(apiRequest, fieldId);
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest =  event.request;
		EntityBeanObject fieldObj = (EntityBeanObject) apiRequest.authInfo.parentInfo.getParentBean();
		// The type comes from the parent field's field_type string; default handling below applies
		// only to pick lists and radios.
		CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldObj.getString("field_type"));
		
		if(fieldType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST) || fieldType.equals(CustomModuleConstants.CustomFieldType.RADIO)) {
			EntityBeanObject bean = (EntityBeanObject) event.new_beanobj;
			// Skipped when the option has no default key or it is JSON null, so an update that
			// leaves default out does not touch the field.
			if ((EventType.ADD == event.getType() || EventType.UPDATE == event.getType()) && ! bean.isNull("default")) {
				if (((Boolean) bean.getBoolean("default"))) {
					JSONObject inputData = new JSONObject();
					// The field's default_value becomes this option's id, replacing whichever
					// option was default before.
					inputData.put("default_value", bean.getId());

					SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(),
							null, inputData, 
							apiRequest.userId, true, true, false, false, null, false, false);
				} else {
					// Unsetting default clears the field's default only when this option is the
					// current default; another option's default is left alone.
					if(!fieldObj.isNull("default_value")) {
						Long currentDefaultValue = ((EntityBeanObject)fieldObj.get("default_value")).getId();
						if(currentDefaultValue.equals(bean.getId())) {
							SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(),
									null, new JSONObject().put("default_value", JSONObject.NULL), 
									apiRequest.userId, true, true, false, false, null, false, false);
						}
					}
				}
			} else if(EventType.MARKED_AS_DELETED == event.getType()) {
				if (! fieldObj.isNull("default_value")) {
					Long currentDefaultValue;
					// default_value may be an embedded object or a bare id, so both forms are read
					// before comparing with the removed option's id.
					if (fieldObj.get("default_value") instanceof JSONObject) {
						currentDefaultValue = fieldObj.getEntityBeanObject("default_value").getId();
					} else {
						currentDefaultValue = fieldObj.getLong("default_value");
					}
					if(currentDefaultValue.equals(bean.getId())) {
						SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(),
								null, new JSONObject().put("default_value", JSONObject.NULL), 
								apiRequest.userId, true, true, false, false, null, false, false);
					}
				}
			}
		}
		// The agent is chosen by the parent field's category name and runs for every field type
		// and event type.
		AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(((EntityBeanObject) apiRequest.authInfo.parentInfo.getParentBean()).getEntityBeanObject("category").getString("name"));
		udfAgent.optionsPostDBOperations(event,false);
		//If it is not the last option then field status should not be updated for bulk operations.
		if(!apiRequest.isBulkOperation()){
			// A field still in draft status is updated with false when an option is added.
			if (event.getType() == EventType.ADD && fieldObj.getJSONObject("status").getString("internal_name").equals("draft") ) {
				AdditionalFieldUtil.updateStatusAndReloadModule(fieldObj, false);
			} else if (event.getType() == EventType.MARKED_AS_DELETED) {
				// When the option marked deleted was the last one, the count is 0 and the field
				// status is updated with true.
				long count = AdditionalFieldUtil.getOptionsCountForAField(apiRequest.entity.getIdentifierField().getTableName(),fieldObj.getId());
				if(count == 0){
					AdditionalFieldUtil.updateStatusAndReloadModule(fieldObj, true);
				}
			}	
		}
	}

	@Override
	@EntityListener.ListenerEvents({
		@EntityListener.ListenerEvent(eventType = EventType.ADD, policyType = EntityListener.PolicyType.ALL),
		@EntityListener.ListenerEvent(eventType = EventType.DELETE, policyType = EntityListener.PolicyType.ALL) })
	public void bulkCompletionEvent(EntityEvent event) throws Exception{
		// The default bulk completion handling runs before any field work here.
		EntityListener.super.bulkCompletionEvent(event);
		APIRequest apiRequest = event.request;
		EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();
		if (apiRequest.operation.equals(EntityOperation.DELETE)) {
			String tableName = apiRequest.entity.getIdentifierField().getTableName();
			long fieldId = apiRequest.navigationInfo.getParentId();
			// After a bulk delete, the field status is updated only when no options remain in the
			// option table.
			long count = AdditionalFieldUtil.getOptionsCountForAField(tableName,fieldId);
			if (count == 0) {
				AdditionalFieldUtil.updateStatusAndReloadModule(parentBean, true);
			}	
		} else if(apiRequest.operation.equals(EntityOperation.ADD) && parentBean.getJSONObject("status").getString("internal_name").equals("draft") && apiRequest.er.getData() != null) {
			AdditionalFieldUtil.updateStatusAndReloadModule(parentBean, false);
		}
		String category = parentBean.getEntityBeanObject("category").getString("name");
		AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
		// The agent gets true here and false in afterDBEvent, telling the bulk pass from the
		// per-option pass.
		udfAgent.optionsPostDBOperations(event, true);		
	}
}
