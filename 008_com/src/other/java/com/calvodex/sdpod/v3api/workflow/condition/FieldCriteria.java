/*
 * Workflow condition that evaluates a Rule parsed from a JSON criteria array against the bindings.
 * With no rule it always passes. In first-match mode, when an old entity object exists, it passes
 * only if the rule fails on the old object and holds on the new one; it does this by building two
 * holders of the bindings' own class with the objects swapped. With applyOnOldBean the rule is
 * checked against the old object alone. Setters check the read-only flag, and changing the
 * criteria reparses the rule with the stored validator.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldCriteria implements WorkFlowCondition{
    protected Rule rule;
    protected boolean evaluateForFirstMatch;
    protected JSONArray criteriaArray;
    protected boolean isReadOnly = false;
    protected boolean applyOnOldBean = false;
    protected RuleValidator validator = null;

    /**
     * A null array leaves rule and criteriaArray null, so evaluate always returns true.
     */
    public FieldCriteria(JSONArray rule, boolean evaluateForFirstMatch, RuleValidator validator) throws Exception {
        this.evaluateForFirstMatch = evaluateForFirstMatch;
        this.validator = validator;
        if(rule != null) {
            criteriaArray = rule;
            this.rule = RuleParser.getRule(rule, validator);
        }
    }



    /**
     * criteriaArray and validator stay null here, so clone reuses this same Rule instance instead
     * of reparsing.
     */
    public FieldCriteria(Rule rule, boolean evaluateForFirstMatch) throws Exception {
        this.rule = rule;
        this.evaluateForFirstMatch = evaluateForFirstMatch;
    }

    public Rule getRule() {
        return rule;
    }

    public boolean isEvaluateForFirstMatch() {
        return evaluateForFirstMatch;
    }

    @Override
    public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
        if(rule != null) {
            // First-match mode needs an EntityDOHolder with a non-null old object; otherwise the
            // plain path below is taken. Example: rule status=Closed, old Open, new Closed gives
            // !false && true = true; old and new both Closed gives false.
            if (evaluateForFirstMatch && bindings instanceof EntityDOHolder && ((EntityDOHolder)bindings).getOldEntityObject() != null) {
                // Matches only when the rule fails for the old object and holds for the new one
                EntityDOHolder inputBindings = (EntityDOHolder) bindings;
                VariableHolder oldBindings, newBindings;
                // Reflection requires the runtime class to have an (Entity, JSONObject,
                // JSONObject) constructor. oldBindings swaps the last two objects relative to
                // newBindings, so the old object takes the new object's place.
                oldBindings = bindings.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(inputBindings.getEntity(), inputBindings.getNewEntityObject(), inputBindings.getOldEntityObject());
                newBindings = bindings.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(inputBindings.getEntity(), inputBindings.getOldEntityObject(), inputBindings.getNewEntityObject());
                return ( !rule.eval(oldBindings) && rule.eval(newBindings) );
            } else {
                if(applyOnOldBean) {
                    // The cast makes applyOnOldBean work only with EntityDOHolder bindings; the
                    // old object is passed in both positions.
                    EntityDOHolder inputBindings = (EntityDOHolder) bindings;
                    bindings = bindings.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(inputBindings.getEntity(), inputBindings.getOldEntityObject(), inputBindings.getOldEntityObject());
                }
                return rule.eval(bindings);
            }
        }
        else {
            return true;
        }
    }

    @Override
    public WorkFlowCondition markAsReadOnly(boolean readonly) {
        this.isReadOnly = readonly;
        return this;
    }

    @Override
    public boolean isReadOnly() {
        return this.isReadOnly;
    }

    public JSONArray getCriteriaArray() {
        return criteriaArray;
    }

    public WorkFlowCondition setCriteriaArray(JSONArray criteriaArray) throws Exception {
        checkAndThrowReadOnlyError();
        this.criteriaArray = criteriaArray;
        // Reparsed immediately, so a bad array throws here and leaves criteriaArray already
        // replaced.
        this.rule = RuleParser.getRule(criteriaArray, validator);
        return this;
    }

    public WorkFlowCondition setEvaluateForFirstMatch(boolean evaluateForFirstMatch) throws Exception {
        checkAndThrowReadOnlyError();
        this.evaluateForFirstMatch = evaluateForFirstMatch;
        return this;
    }

    public WorkFlowCondition setApplyOnOldBean(boolean applyOnOldBean) throws Exception{
        checkAndThrowReadOnlyError();
        this.applyOnOldBean = applyOnOldBean;
        return this;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    @Override
    public FieldCriteria clone() throws CloneNotSupportedException {
        try {
            // The string round-trip deep-copies the criteria so the clone never shares the JSON
            // array. Only the read-only flag is copied; applyOnOldBean starts false on the clone.
            JSONArray jsonArr = criteriaArray != null ? new JSONArray(criteriaArray.toString()) : new JSONArray();
            FieldCriteria fieldCriteria = criteriaArray != null ? new FieldCriteria(jsonArr, this.evaluateForFirstMatch, validator) : new FieldCriteria(this.rule, this.evaluateForFirstMatch);
            fieldCriteria.isReadOnly = this.isReadOnly;
            return fieldCriteria;
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or construction error is rethrown as CloneNotSupportedException with the
            // original message.
            throw new CloneNotSupportedException(e.getMessage());
        }
    }
}
