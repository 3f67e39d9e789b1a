/*
 * Adds rule-specific checks to workflow action validation. validateAction rejects an action type
 * that the rule's configuration does not list, and stores that type's metadata in the request's
 * transient object. Only then does the parent validation run. For sub-requests under a life-cycle
 * rule, doFieldValidation removes internal, read-only and, on update, non-editable fields from the
 * nested action objects. It then returns true without calling the parent's field validation. The
 * name field always passes the internal field check.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WFActionTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;

public class RuleActionValidator  extends WFActionValidator {
	public RuleActionValidator(Entity entity) {
		super(entity);
	}

	public void validateAction(WFActionBean actionBean, WorkFlowConfig.ActionType type, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
		WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
		if (metaDetails != null) {
			if(metaDetails.getRuleConfigObj().isPresent()) {
				RuleConfig ruleConf = (RuleConfig) metaDetails.getRuleConfigObj().get();
				// A null supported-action list allows every type; a non-null list missing the type
				// fails with that type's API name.
				if(ruleConf.getSupportedActions() != null && !ruleConf.getSupportedActions().contains(type)) {
					throw new SDPAPIException(4001, type.getActionAPIName());
				}
			}
			// Metadata is stored only when the map has an entry for this type, and it is paired
			// with the type.
			if(metaDetails.getActionMetaDetails() != null && metaDetails.getActionMetaDetails().containsKey(type)) {
				transObj.setActionMeta(Pair.of(type, metaDetails.getActionMetaDetails().get(type)));
			}
		}
		// Runs after the support check and the metadata step, so the parent sees the stored
		// metadata.
		super.validateAction(actionBean, type, diff, apiRequest);
	}

	/* Field Validation */
	protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
		// Accepts name before the parent's internal check runs, so name is never rejected here.
		if("name".equals(field.getName())){
			return true;
		}
		return super.doInternalFieldCheck(field, oper, currentBean);
	}
	
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		if(apiRequest.isSubRequest()) { // Ignoring the fields from the action Object
			APIRequest parentRequest = ((APIRequest.SubApiRequest)apiRequest).getParentRequest();
			// Sub-requests under any other parent entity fall through to the parent's validation
			// at the end.
			if(WorkFlowRuleUtil.isLifeCycleRuleEntity(parentRequest.entity)) { // Checking only for lifeCycle Rule
				WFActionBean actionBean = (WFActionBean) currentBean;
				// With no action type nothing is removed, but the method still returns true.
				if(actionBean.getActionType() != null) {
					WorkFlowConfig.ActionType type =  WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
					// The action's API name is also the name of the field that holds its nested
					// data.
					Field actionField = EntityFields.getFieldByName(entity, type.getActionAPIName());
					if(actionField.getRefEntity() != null) {
						// A collection holds one action object per array element, and each element
						// is stripped on its own.
						if(actionField.isCollection()){
							JSONArray arr = actionBean.getJSONArray(type.getActionAPIName());
							for(int i=0; i< arr.length() ; i++) {
								EntityBeanObject specificAction = (EntityBeanObject) arr.get(i);
								List<Field> fields = EntityFields.getFields(actionField.getRefEntity());
								for(Field f : fields) {
									// Keeps a field unless it is internal, read-only, or not
									// editable during an update. Example: a non-editable,
									// non-internal field stays on create but is removed on update.
									if(!(f.isInternal() || f.isReadOnly()
											|| (EntityOperation.UPDATE.equals(apiRequest.operation) && !f.isEditable())
									)) {continue;};
									specificAction.remove(f); //removing all internal fields from the action object
								}
							}
						} else {
							EntityBeanObject specificAction = (EntityBeanObject) actionBean.get(type.getActionAPIName());
							List<Field> fields = EntityFields.getFields(actionField.getRefEntity());
							for(Field f : fields) {
								if(!(f.isInternal() || f.isReadOnly()
										|| (EntityOperation.UPDATE.equals(apiRequest.operation) && !f.isEditable())
								)) {continue;};
								specificAction.remove(f); //removing all internal fields from the action object
							}
						}
					}
				}
				// Returning here skips the parent's field validation for life-cycle rule actions.
				return true;
			}
		}
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}
}
