/*
 * Tests whether the current time falls inside, or outside, the operational hours for the site and
 * group found on the entity being processed. evaluate reads the config's site and group field keys
 * and pulls each referenced entity's ID from the bindings. It then passes both IDs to the
 * WorkFlowRuleUtil for the base entity, along with whether holidays should be considered. The
 * fluent setters switch between the two modes and toggle the holiday check, calling
 * checkAndThrowReadOnlyError before they change any state.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import org.json.JSONObject;

public class OperationalHoursCondition implements WorkFlowCondition {

    /**
     * Both mode setters assign these two flags together, so after either call exactly one of them
     * is true.
     */
    protected boolean checkWithinOperationalHours = true;

    protected boolean checkOutsideOperationalHours = false;

    protected boolean checkForHolidays = true;

    /**
     * Entity name used to look up the WorkFlowRuleUtil instance that performs the time check.
     */
    protected String baseEntityName;

    public OperationalHoursCondition(String baseEntityName) {
        this.baseEntityName = baseEntityName;
    }

    @Override
    public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
        String siteFieldKey = getSiteFieldKey(workFlowExecutionIO.entityWorkFlowConfig);
        String groupFieldKey = getGroupFieldKey(workFlowExecutionIO.entityWorkFlowConfig);
        // With neither field configured there is nothing to check against, so the condition fails
        // in both modes.
        if (siteFieldKey == null && groupFieldKey == null) {
            return false;
        }

        Long siteID = null;
        Long groupId = null;

        if (siteFieldKey != null) {
            Object siteJSON = workFlowExecutionIO.bindings.getValue(new Variable(siteFieldKey)).getValue();
            // An empty site field may be bound as Java null or as JSONObject.NULL, and both leave
            // siteID null; any other value must be an EntityBeanObject or the cast throws.
            if (siteJSON != null && ! siteJSON.equals(JSONObject.NULL)) {
                siteID = ((EntityBeanObject) siteJSON).getId();
            }
        }

        if (groupFieldKey != null) {
            Object groupJSON = workFlowExecutionIO.bindings.getValue(new Variable(groupFieldKey)).getValue();
            if (groupJSON != null && ! groupJSON.equals(JSONObject.NULL)) {
                groupId = ((EntityBeanObject) groupJSON).getId();
            }
        }

        boolean withinOperationalHours = checkOperationalTime(siteID, groupId);
        // Example: in the default within mode, withinOperationalHours true gives true and false
        // gives false; after checkForOutsideOperationalHours the result is inverted and is true
        // only when the time is outside hours.
        return checkWithinOperationalHours && withinOperationalHours || checkOutsideOperationalHours && !withinOperationalHours;
    }


    /**
     * A key is returned only when the config defines a site field; null tells evaluate to skip the
     * site.
     */
    protected String getSiteFieldKey(WorkFlowConfig entityRuleConfig){
        if (entityRuleConfig.getSite_field() != null) {
            return entityRuleConfig.getSiteFieldName();
        }
        return null;
    }

    protected String getGroupFieldKey(WorkFlowConfig entityRuleConfig){
        if (entityRuleConfig.getGroup_field() != null) {
            return entityRuleConfig.getGroupFieldName();
        }
        return null;
    }


    /**
     * Uses the current system time; with no WorkFlowRuleUtil for the entity the time counts as
     * within hours, so outside mode then fails.
     */
    protected Boolean checkOperationalTime(Long siteID, Long groupId) throws Exception {
        if(WorkFlowRuleUtil.getInstance(baseEntityName).isPresent()){
            return ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(baseEntityName).get()).checkOperationalTime(System.currentTimeMillis(), siteID, groupId, checkForHolidays);
        }
        return true;
    }

    @Override
    public OperationalHoursCondition markAsReadOnly(boolean readonly) {
        return this;
    }

    /**
     * Always reports false, and markAsReadOnly returns this without using its flag.
     */
    @Override
    public boolean isReadOnly() {
        return false;
    }

    public OperationalHoursCondition checkForWithinOperationalHours() {
        checkAndThrowReadOnlyError();
        this.checkWithinOperationalHours = true;
        this.checkOutsideOperationalHours = false;
        return this;
    }

    public OperationalHoursCondition checkForOutsideOperationalHours() {
        checkAndThrowReadOnlyError();
        this.checkWithinOperationalHours = false;
        this.checkOutsideOperationalHours = true;
        return this;
    }

    public OperationalHoursCondition checkForHolidays(boolean checkForHolidays) {
        checkAndThrowReadOnlyError();
        this.checkForHolidays = checkForHolidays;
        return this;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

}
