/*
 * Decides whether the new entity record of a workflow run is inside or outside its site's
 * operational hours at the current time. evaluate reads the site field name from the workflow
 * config, takes that site's id from the new entity object, and asks the WorkFlowRuleUtil instance
 * for the base entity to check the time. The two mode flags then decide which outcome counts as a
 * match. The setters change the flags and return the same instance, so calls can be chained.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import org.json.JSONObject;

public class OperationalHoursCondition implements WorkFlowCondition {
	protected boolean checkWithinOperationalHours = true;
	protected boolean checkOutsideOperationalHours = false;
	protected boolean checkForHolidays=true;
	protected String baseEntityName;

	public OperationalHoursCondition(String baseEntityName) {
		this.baseEntityName = baseEntityName;
	}

	@Override
	public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
		String siteFieldKey = getSiteFieldKey(workFlowExecutionIO.entityWorkFlowConfig);
		// With no site field configured, the result is false in either mode.
		if(siteFieldKey != null) {
			EntityBeanObject siteJSON = (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject().optJSONObject(siteFieldKey);
			Long siteID =null ;

			// A missing site, or a JSON null one, leaves siteID null, and the time check still
			// runs with it.
			if (siteJSON != null && !siteJSON.equals(JSONObject.NULL)) {
				siteID = siteJSON.getId();
			}
			boolean withinOperationalHours = checkOperationalTime(siteID);
			// The outside mode is within=false and outside=true, so a check result of false gives
			// true here. The within mode returns the check result unchanged.
			return (checkWithinOperationalHours && withinOperationalHours) || (checkOutsideOperationalHours && !withinOperationalHours);
		}
		return false;
	}

	protected String getSiteFieldKey(WorkFlowConfig entityRuleConfig) {
		if (entityRuleConfig.getSite_field() != null) {
			return entityRuleConfig.getSite_field().getName();
		}
		return null;
	}

	protected Boolean checkOperationalTime(Long siteID) throws Exception {
		// With no util instance for this entity, the result is true, as if within hours. The
		// outside mode can then never match.
		if (WorkFlowRuleUtil.getInstance(baseEntityName).isPresent()) {
			return WorkFlowRuleUtil.getInstance(baseEntityName).get().checkOperationalTime(System.currentTimeMillis(),siteID , null, checkForHolidays);
		}
		return true;
	}

	@Override
	public OperationalHoursCondition markAsReadOnly(boolean readOnly) {
		return this;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	public OperationalHoursCondition checkForWithinOperationalHours(){
		checkAndThrowReadOnlyError();
		// Both flags are set together, so exactly one of them is true after either mode call.
		this.checkWithinOperationalHours = true;
		this.checkOutsideOperationalHours = false;
		return this;
	}

	public OperationalHoursCondition checkForOutsideOperationalHours(){
		checkAndThrowReadOnlyError();
		this.checkWithinOperationalHours = false;
		this.checkOutsideOperationalHours = true;
		return this;
	}

	public OperationalHoursCondition checkForHolidays(boolean checkForHolidays){
		checkAndThrowReadOnlyError();
		this.checkForHolidays = checkForHolidays;
		return this;
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}
}
