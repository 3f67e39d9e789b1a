/*
 * Selects workflow rules for business-rule execution and narrows them by operational hours when
 * the config asks for it. The operational-hours answer is computed once per factory and stored in
 * withinOperationalHours. Both the dynamic cache key and the rule query criteria read that stored
 * value, so whichever runs first decides it for both. Actions built from the rules are renamed
 * after their rule.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.config.BusinessRuleConfig;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;

import java.util.Optional;

import org.json.JSONObject;

public class BusinessRuleWorkFlowFactory extends WorkFlowRuleFactory {
  /**
   * null means not yet computed; once set, it is reused for the life of this factory instance.
   */
  protected Boolean withinOperationalHours = null;
	public BusinessRuleWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {
		super(workFlowExecutionIO);
	}

	/**
	 * Starts with the current workflow events and adds "_" plus the hours state only when the
	 * config has operational-hours criteria and a site field. For example, with no events present
	 * and the check returning true, the key is "_within_operational_hours".
	 */
	protected String getDynamicCacheKey() throws Exception {
		StringBuilder dynamicCacheKey = new StringBuilder();

		if (workFlowExecutionIO.getCurrentWorkFlowEvents().isPresent()) {
			dynamicCacheKey.append(workFlowExecutionIO.getCurrentWorkFlowEvents().get());
		}
		if (((BusinessRuleConfig) entityRuleConfig).hasOperationalHoursCriteria()) {
			String siteFieldKey = getSiteFieldKey();
			if (siteFieldKey != null) {
      	JSONObject siteJSON = (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject().optJSONObject(siteFieldKey);
				Long siteID = null;
				// A site holding JSON null counts as no site, so checkOperationalTime receives
				// null.
				if(siteJSON != null && !siteJSON.equals(JSONObject.NULL)) {
					siteID = ((EntityBeanObject)siteJSON).getId();
				}
				dynamicCacheKey.append("_");
				if(withinOperationalHours == null)
				{
					withinOperationalHours = checkOperationalTime(siteID);
				}
				if(withinOperationalHours)
				{
					dynamicCacheKey.append("within_operational_hours");
				}
				else
				{
					dynamicCacheKey.append("outside_operational_hours");
				}
			}
		}

		return dynamicCacheKey.toString();
	}

	protected String getSiteFieldKey() {
		if (entityRuleConfig.getSite_field() != null) {
			return entityRuleConfig.getSite_field().getName();
		}
		return null;
	}

	/**
	 * ANDs onto the base criteria a condition that TIME_TO_EXECUTE is "anytime" or matches the
	 * current hours state, so rules meant for the other state are not fetched.
	 */
	protected Criteria getWorkFlowRuleListSelectQueryCriteria() throws Exception {
		Criteria sqCriteria = super.getWorkFlowRuleListSelectQueryCriteria();
		if (((BusinessRuleConfig) entityRuleConfig).hasOperationalHoursCriteria() && entityRuleConfig.getSite_field() != null) {
			Long siteID = null;
				EntityBeanObject siteField = ((EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject()).getEntityBeanObject(entityRuleConfig.getSite_field());

				if(siteField != null && !siteField.equals(JSONObject.NULL)) {
					siteID = siteField.getId();
				}
				Criteria opCriteria = new Criteria(
					Column.getColumn("WFRule", "TIME_TO_EXECUTE"),
					"anytime",
					0,
					false);
				if(withinOperationalHours == null)
				{
					withinOperationalHours = checkOperationalTime(siteID);
				}
			if(withinOperationalHours)
			{
				opCriteria = opCriteria.or(new Criteria(
					Column.getColumn("WFRule", "TIME_TO_EXECUTE"),
					"within_operational_hours",
					0,
					false));
			}
			else
			{
				opCriteria = opCriteria.or(new Criteria(
					Column.getColumn("WFRule", "TIME_TO_EXECUTE"),
					"outside_operational_hours",
					0,
					false));
			}
			sqCriteria = sqCriteria.and(opCriteria);
		}
		return sqCriteria;
	}

	/**
	 * Returns true here, so with this method as is only "anytime" and "within_operational_hours"
	 * rules are selected.
	 */
	protected Boolean checkOperationalTime(Long siteId) throws Exception {
		// Default: treated as within operational hours
		return true;
	}

	/**
	 * Any exception from loading the rules is rethrown as a WorkFlowException carrying the
	 * original message.
	 */
	public Optional<ActionDetail> fetchPreDBActionDetail() {
		try {
			return fetchWorkFlowRuleListDetail();
		} catch (Exception e) {
			throw new WorkFlowException(e, false, e.getMessage());
		}
	}

	@Override
	protected ActionDetail createAction(DataObject ruleDO, Row actionRow, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
		AbstractActionDetail action = (AbstractActionDetail) super.createAction(ruleDO, actionRow, wfRule);
		// A null name, or one starting with the rule name, is replaced by the rule name: rule
		// "Notify" with action "Notify_2" becomes "Notify". The read-only mark is lifted only for
		// the rename and is left set afterwards.
		if(action!=null && (action.getName()==null || action.getName().startsWith(wfRule.getName())))
		{
			action.markAsReadOnly(false);
			action.setName(wfRule.getName());
			action.markAsReadOnly(true);
		}
		return action;
	}

}
