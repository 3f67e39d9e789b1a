/*
 * Handler for workflow transitions that prepares transition beans before they are persisted and
 * shapes how their rule collections are read. On create and edit, it derives the hasBefore,
 * hasDuring and hasAfter flags from the bean's content and stores non-empty during-field lists as
 * strings; on create only, it also removes empty sections. Reads of during_rules and after_rules
 * join WFRule and sort by its ORDERID. The referenced entity and the rule validator are both
 * chosen from the module of the workflow the transition belongs to.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowBaseData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;

public class TransitionHandler extends DefaultEntityHandler {
 	public TransitionHandler(Entity entity) {
		super(entity);
	}

	private static Logger logger = Logger.getLogger(TransitionHandler.class.getName());
	
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		// The parent's bean is returned unchanged; this override adds no conversion of its own.
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		
		
		return bean;
	}

	@Override
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		try {
			if(beanObj != null) {
				// The module comes from the workflow's base data for the current API request and
				// this bean, for example a workflow on a request module yields that module's
				// Entity.
				String moduleName  = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest(), null, beanObj).getModuleName();
				return Entity.getByName(moduleName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		// Falls back to the transition entity itself when the bean is null or the module lookup
		// throws.
		return entity;
	}

	@Override
	public SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
	    SelectQuery query = super.getSelectQueryForCollectionField(field, id);
	    List<SortColumn> sortColumns = null;
	    // during_rules and after_rules differ only in the link table, Transition_PreRule or
	    // Transition_PostRule; both join WFRule on RULEID so the rules can be ordered by ORDERID.
	    if ("during_rules".equals(field.getName())) {
			Join duringRuleJoin = new Join("Transition_PreRule", "WFRule", new String[]{"RULEID"}, new String[]{"RULEID"}, 1);
			query.addJoin(duringRuleJoin);
			// Any sort columns the parent query already has come first, and the ORDERID sort is
			// appended after them.
			sortColumns = query.getSortColumns();
			if(sortColumns == null){
				sortColumns = new ArrayList<>();
			}
			sortColumns.add(new SortColumn(Column.getColumn("WFRule", "ORDERID"), true));
		}else if ("after_rules".equals(field.getName())) {
			Join afterRuleJoin = new Join("Transition_PostRule", "WFRule", new String[]{"RULEID"}, new String[]{"RULEID"}, 1);
			query.addJoin(afterRuleJoin);
			sortColumns = query.getSortColumns();
			if(sortColumns == null){
				sortColumns = new ArrayList<>();
			}
			sortColumns.add(new SortColumn(Column.getColumn("WFRule", "ORDERID"), true));
		}
		// For any other collection field sortColumns stays null, so the parent query is returned
		// as it was.
		if(sortColumns != null) {
			query.addSortColumns(sortColumns);
		}
	    return query;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		
		// The current input bean must be a TransitionBean, otherwise the cast throws.
		TransitionBean transitionBean = (TransitionBean) apiRequest.inputData.getCurrentBeanObject();
		// A before section exists if there is before criteria or any before role scope, even when
		// only one of them is present.
		transitionBean.setHasBefore(transitionBean.hasBeforeCriteria() || transitionBean.hasAnyBeforeRolesScope());

		// Example: no during rules, no mandatory fields and one optional field gives true here, so
		// hasDuring is set true on field lists alone.
		boolean hasMandatoryOrOptionalFields = (transitionBean.getDuringMandatoryFields() != null && transitionBean.getDuringMandatoryFields().length() > 0) ||
		(transitionBean.getDuringOptionalFields() != null && transitionBean.getDuringOptionalFields().length() > 0);
		transitionBean.setHasDuring((transitionBean.getDuringRules() != null && transitionBean.getDuringRules().length() > 0) || hasMandatoryOrOptionalFields);

		transitionBean.setHasAfter(transitionBean.getAfterRules() != null && transitionBean.getAfterRules().length() > 0);

		// Without before criteria, before_rule is dropped from the before section, though roles
		// scope may still keep hasBefore true.
		if (!transitionBean.hasBeforeCriteria()) {
			transitionBean.removeSectionField("before", "before_rule");
		}

		// Non-empty field lists are stored in their string form; empty or missing ones are removed
		// from the during section so they are not persisted.
		if(transitionBean.getDuringMandatoryFields() != null && transitionBean.getDuringMandatoryFields().length() > 0) {
			transitionBean.setDuringMandatoryFieldsAsString(transitionBean.getDuringMandatoryFields());
		} else {
			transitionBean.removeSectionField("during", "mandatory_fields");
		}

		if(transitionBean.getDuringOptionalFields() != null && transitionBean.getDuringOptionalFields().length() > 0) {
			transitionBean.setDuringOptionalFieldsAsString(transitionBean.getDuringOptionalFields());
		} else {
			transitionBean.removeSectionField("during", "optional_fields");
		}

		// The flags and section changes must be set before super builds the DataObject from this
		// bean.
		return super.convertToDO(apiRequest);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		TransitionBean transitionBean = (TransitionBean) apiRequest.inputData.getCurrentBeanObject();
		// Edit derives the same flags as create but removes no section fields, so empty lists sent
		// on edit are left in the bean.
		transitionBean.setHasBefore(transitionBean.hasBeforeCriteria() || transitionBean.hasAnyBeforeRolesScope());
		boolean hasMandatoryOrOptionalFields = (transitionBean.getDuringMandatoryFields() != null && transitionBean.getDuringMandatoryFields().length() > 0) ||
		(transitionBean.getDuringOptionalFields() != null && transitionBean.getDuringOptionalFields().length() > 0);
		transitionBean.setHasDuring((transitionBean.getDuringRules() != null && transitionBean.getDuringRules().length() > 0) || hasMandatoryOrOptionalFields);
		transitionBean.setHasAfter(transitionBean.getAfterRules() != null && transitionBean.getAfterRules().length() > 0);
		if(transitionBean.getDuringMandatoryFields() != null && transitionBean.getDuringMandatoryFields().length() > 0) {
			transitionBean.setDuringMandatoryFieldsAsString(transitionBean.getDuringMandatoryFields());
		}

		if(transitionBean.getDuringOptionalFields() != null && transitionBean.getDuringOptionalFields().length() > 0) {
			transitionBean.setDuringOptionalFieldsAsString(transitionBean.getDuringOptionalFields());
		}

		super.updateDOForEdit(apiRequest, dobj);
	}

	@Override
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		new JSONArray();
		return super.getPartialData(valArr, fieldName);
	}

	@Override
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean)
			throws SDPAPIException {
		// The workflow's module name selects a PRE_RULES validator for this field; when none is
		// found, the parent's validator is used.
		WorkFlowBaseData workFlowBaseData = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest(),
				entityForRule, currentBean);
		RuleValidator validator = WorkFlowRuleUtil.getRuleValidatorInstance(entityForRule,field,currentBean, WorkFlowConfig.WorkFlowType.PRE_RULES,workFlowBaseData.getModuleName());
		return validator != null ? validator : super.getRuleValidatorInstance(entityForRule, field, currentBean);
	}

	@Override
	protected boolean isNewUDFFlow() {
		return true;
	}

	/**
	 * record debug logs for any workflow specific errors
	 */
	@Override
	protected void handleError(APIRequest apiRequest,Exception exception){
		// Records the failure in the workflow error log under this class's name, then passes it on
		// to the standard error handling.
		WorkFlowRuleUtil.logWorkflowError(apiRequest,exception,TransitionHandler.class.getSimpleName());
		super.handleError(apiRequest, exception);
	}
}
