/*
 * Reshapes workflow action records for API responses so that each action carries only the payload
 * for its own action type. After the base transform, the entity's action type and its module are
 * resolved. Payloads belonging to other action types are then removed. List requests go through
 * transformActionsGetList, which reloads field updates and notification details with internal API
 * calls. Single-record requests rework the field updates already embedded in the bean. Each field
 * update gets a display name and display value that are resolved against the module entity, not
 * the action entity.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFActionTransformer extends EntityTransformer implements WorkFlowConstants
{
	public WFActionTransformer(Entity entity) {
		super(entity);
	} 
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		WFActionBean actionBean = (WFActionBean) entityJSON;
		// The resolved type drives both the key pruning below and the switch, so the bean's action
		// type string has to map to a known ActionType.
		WorkFlowConfig.ActionType currentType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
		// The module is taken by name when the bean holds one; otherwise its id is mapped to a
		// module name so that a module given only by id still resolves.
		String module = actionBean.getModule().has("name") ? actionBean.getModule().getString("name") : WorkFlowRuleUtil.getModuleName(actionBean.getModule().getLong("id"));
		Entity moduleEntity = Entity.getByName(module);
         
		// A key is kept when its type is the current one or shares the current type's API name, so
		// types that share one payload key never remove each other's data.
		for(WorkFlowConfig.ActionType type : WorkFlowConfig.ActionType.values()) { //Removing Other type actions
			if(!type.equals(currentType) && !currentType.getActionAPIName().equals(type.getActionAPIName())) {
				actionBean.remove(type.getActionAPIName().toString());
			}
		}
		// A non-null listInfo marks a list request, where related action rows are fetched fresh;
		// otherwise the bean's own embedded data is reworked in place.
		if(listInfo != null) { //List View
			transformActionsGetList(actionBean, listInfo, additionalInfo, navInfo, moduleEntity);
		} else { //Single Infoview
			switch (currentType) {
				case FIELD_UPDATE:
					JSONArray fieldUpdateArr = actionBean.getFieldUpdateActions();
					// Each element is cast to EntityBeanObject and mutated directly, so the array
					// stored on the bean ends up holding the display-ready entries.
					for (int i=0; i< fieldUpdateArr.length(); i++) {
						EntityBeanObject eob = (EntityBeanObject) fieldUpdateArr.getJSONObject(i);
						transformFieldUpdateJSON(moduleEntity, eob, listInfo, additionalInfo, navInfo);
					}
					break;
				case CUSTOM_FUNCTION:
					EntityBeanObject delugeAction = (EntityBeanObject) actionBean.getCustomFunctionAction();
					// Both keys are stripped from custom function actions in the list path and the
					// single path, so neither key appears in the response.
					if ( delugeAction != null ) {
						delugeAction.remove("is_active");
						delugeAction.remove("function_name");
					}
					break;
                default :
            }
		}
	}
	
	/**
	 * The action field is found by matching the current type's API name. Its referenced entity is
	 * where the action rows live. The first field in that entity that refers back to this entity,
	 * or to wfaction, is used as the back-reference to filter rows by this action's id.
	 */
	public void transformActionsGetList(WFActionBean actionBean, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, Entity moduleEntity) throws Exception {
		WorkFlowConfig.ActionType currentType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
		Field actionField = EntityFields.getFieldByName(entity, currentType.getActionAPIName().toString());
		Entity actionEntity = actionField.getRefEntity();
		Field actFieldInActionEntity = null;
		for(Field f : EntityFields.getRefEntityFields(actionEntity)) {
			if(entity.equals(f.getRefEntity()) || Entity.getByName("wfaction").equals(f.getRefEntity())) {
				actFieldInActionEntity = f;
				break;
			}
		}
		switch (currentType) {
			case FIELD_UPDATE:
				JSONObject searchCriteria = new JSONObject();
				// The search matches rows whose back-reference field equals this action's id, so
				// only this action's field updates come back.
				searchCriteria.put("field", actFieldInActionEntity.getName());
				searchCriteria.put("value", actionBean.getId());
				searchCriteria.put("condition", "is");

				JSONObject listInfoObj = new JSONObject();
				listInfoObj.put("search_criteria", searchCriteria);
				// At most 100 field update rows are requested in the single call.
				listInfoObj.put("row_count",100);
				// Rows are sorted by order when the action entity has that field; otherwise they
				// fall back to the identifier field so the sort is still stable.
				listInfoObj.put("sort_field" , EntityFields.getFieldByName(actionEntity, "order") != null ? "order" : EntityFields.getIdentifierField(actionEntity).getName());

				InternalAPICallDetail.InternalAPICallBuilder apiInputBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(actionEntity, listInfoObj);
				InternalAPICallDetail.InternalAPICallResult result = InternalAPICallActionDispatcher.invokeInternalAPICall(apiInputBuilder.build());
				JSONArray fieldUpdates = new JSONArray();
				if (result.isAPICallSuccessfull()) {
					JSONObject[] resultArr = (JSONObject[]) result.getOutputData();
					for(JSONObject obj : resultArr) {
						EntityBeanObject eob = (EntityBeanObject) obj;
						transformFieldUpdateJSON(moduleEntity, eob , listInfo, additionalInfo, navInfo);
						fieldUpdates.put(eob);
					}
				}
				// The bean's field updates are always replaced, so a failed call leaves an empty
				// array rather than the previous content.
				actionBean.setFieldUpdateActions(fieldUpdates);
				break;
			case CUSTOM_FUNCTION:
				EntityBeanObject delugeAction = (EntityBeanObject) actionBean.getCustomFunctionAction();
				if ( delugeAction != null ) {
					delugeAction.remove("is_active");
					delugeAction.remove("function_name");
				}
				break;
			case NOTIFICATION:
				// The notification is reloaded by its id, and the bean's copy is replaced only
				// when the call succeeds.
				InternalAPICallDetail.InternalAPICallResult result2 = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(actionEntity, actionBean.getNotificationAction().getId()).buildAndInvoke();
				if(result2.isAPICallSuccessfull()) {
					JSONObject obj = (JSONObject) result2.getOutputData();
					actionBean.setNotificationAction(obj);
				}
				break;
		}
	}
	
	public void transformFieldUpdateJSON(Entity moduleEntity, EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		String displayName = null;
		Object displayValue = null;
		String fieldName = entityJSON.getString("name");
		Object fieldValue = entityJSON.get("value");
		// The field is looked up in the module entity because the update's name refers to a field
		// of the module the rule runs on.
		Field field = getField(fieldName, moduleEntity);
		if( field != null) {
			displayName = getDisplayName(field, fieldName, moduleEntity);
			displayValue = getDisplayValue(field, fieldName, fieldValue, moduleEntity);
		}
		// When the field cannot be resolved, display_name falls back to the raw field name and
		// display_value stays null.
		entityJSON.put("display_name", displayName == null ? fieldName : displayName);
		entityJSON.put("display_value", displayValue);
		// order is used only for sorting the fetch and is dropped from each returned field update.
		entityJSON.remove("order");
	}
	
	protected Field getField(String fieldName, Entity fieldEntity){
		return WorkFlowRuleUtil.getField(fieldName, fieldEntity);
	}
	
	protected String getDisplayName(Field field, String inputfieldName, Entity moduleEntity){
		// Dynamic fields already hold their final label, while other fields hold a key that is
		// passed through the i18n lookup.
		return field.isDynamicField() ? field.getDisplay_name() : SDPAPIUtil.getI18NString(field.getDisplay_name());
	} 
	
	protected Object getDisplayValue(Field field, String inputFieldName, Object fieldValue, Entity moduleEntity) throws Exception {
		return WorkFlowRuleUtil.getDisplayValue(field, fieldValue);
	}
}
