/*
 * Selects workflow rules for custom-trigger execution and follows the same operational-hours
 * scheme as the business-rule factory, but with the opposite default. One stored hours answer
 * feeds both the cache key and the query criteria, so the two cannot disagree within an instance.
 * Actions are renamed after their rule without touching any read-only mark.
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
import com.calvodex.sdpod.v3api.workflow.config.CustomTriggerConfig;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;

import java.util.Optional;

import org.json.JSONObject;

public class CustomTriggerWorkFlowFactory extends WorkFlowRuleFactory {

   /**
    * Computed lazily by whichever of the cache key or the criteria runs first, then reused for
    * this instance.
    */
   protected Boolean withinOperationalHours = null;
	public CustomTriggerWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {
		super(workFlowExecutionIO);
	}

	/**
	 * Produces the events part, then "_" and the hours state only when both operational-hours
	 * criteria and a site field exist. With the default check returning false and no events
	 * present, the key is "_outside_operational_hours".
	 */
	protected String getDynamicCacheKey() throws Exception {
		StringBuilder dynamicCacheKey = new StringBuilder();

		if (workFlowExecutionIO.getCurrentWorkFlowEvents().isPresent()) {
			dynamicCacheKey.append(workFlowExecutionIO.getCurrentWorkFlowEvents().get());
		}
		if (((CustomTriggerConfig) entityRuleConfig).hasOperationalHoursCriteria()) {
			String siteFieldKey = getSiteFieldKey();
			if (siteFieldKey != null) {
      	JSONObject siteJSON = (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject().optJSONObject(siteFieldKey);
				Long siteID = null;
				// A JSON-null site is treated as absent, so the check is given a null id.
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
	 * The added condition accepts rules whose TIME_TO_EXECUTE is "anytime" or equals the current
	 * hours state, and it is ANDed onto the base criteria.
	 */
	protected Criteria getWorkFlowRuleListSelectQueryCriteria() throws Exception {
		Criteria sqCriteria = super.getWorkFlowRuleListSelectQueryCriteria();
		if (((CustomTriggerConfig) entityRuleConfig).hasOperationalHoursCriteria() && entityRuleConfig.getSite_field() != null) {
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
	 * Returns false here, so with this method as is only "anytime" and "outside_operational_hours"
	 * rules are selected.
	 */
	protected Boolean checkOperationalTime(Long siteID) throws Exception
	{
		// Default: treated as outside operational hours
		return false;
	}


	/**
	 * Wraps any failure in loading the rules in a WorkFlowException that keeps the original
	 * message.
	 */
	public Optional<ActionDetail> fetchPostDBActionDetail() {
		try {
			return fetchWorkFlowRuleListDetail();
		} catch (Exception e) {
			throw new WorkFlowException(e, false, e.getMessage());
    		  }
	}

	@Override
	protected ActionDetail createAction(DataObject ruleDO, Row actionRow, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
		AbstractActionDetail action = (AbstractActionDetail) super.createAction(ruleDO, actionRow, wfRule);
		// A null name, or one prefixed by the rule name, becomes exactly the rule name. Unlike the
		// business-rule factory, setName is called directly without changing the read-only mark.
		if(action!=null && (action.getName()==null || action.getName().startsWith(wfRule.getName())))
		{
			action.setName(wfRule.getName());
		}
		return action;
	}


}
