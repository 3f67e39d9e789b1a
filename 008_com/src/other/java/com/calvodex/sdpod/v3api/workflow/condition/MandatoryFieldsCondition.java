/*
 * Workflow condition that checks a list of field xpaths are filled. For each field it resolves the
 * entity and field, builds JSON criteria from the field's type, parses them into a Rule and
 * evaluates it against the bindings. Every unsatisfied field is reported to workFlowExecutionIO,
 * and the result is true only when all fields pass. getModifiedFieldName and the criteria builders
 * are protected hooks that subclasses can override. The condition always reports itself read-only.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MandatoryFieldsCondition implements WorkFlowCondition{

    protected List<String> mandatoryFieldList; //xpath of fields
    protected RuleValidator validator = null;

    /**
     * validator stays null with this constructor, and that null is what RuleParser receives.
     */
    public MandatoryFieldsCondition(List<String> mandatoryFieldList) {
        this.mandatoryFieldList = mandatoryFieldList;
    }

    public MandatoryFieldsCondition(List<String> fieldList, RuleValidator validator) throws Exception {
        this.mandatoryFieldList = fieldList;
        this.validator = validator;
    }

    @Override
    public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
        // No short-circuit: each field is evaluated so all failures are recorded. Fields a filled,
        // b and c empty records b and c and returns false. A null list returns true.
        boolean isMandatoryFieldsFilled = true;
        if(mandatoryFieldList != null) {
            for (String fieldName : mandatoryFieldList) {
                boolean fieldSatisfied = isMandatoryFieldCriteriaSatisfied(workFlowExecutionIO, bindings, fieldName);
                isMandatoryFieldsFilled = isMandatoryFieldsFilled && fieldSatisfied;
                if(!fieldSatisfied) { //True only if the fields are not filled.
                    workFlowExecutionIO.addFailedMandatoryField(this ,getModifiedFieldName(fieldName));
                }
            }
        }
        return isMandatoryFieldsFilled;
    }

    /**
     * Hook for the name reported for a failed field; here it is returned unchanged.
     */
    protected String getModifiedFieldName(String fieldName) {
        return fieldName;
    }

    protected boolean isMandatoryFieldCriteriaSatisfied(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName ) throws Exception {
        /* This condition checks mandatory fields based on the considering the following as null values
                 *
                 * DATE, DATETIME
                 *  > 0
                 *
                 * STRING, HTML
                 * = null
                 * = ""
                 *
                 * MULTI_SELECT, REFERED_FIELD, LONG, DOUBLE, BOOLEAN
                 * = null
                 * */

        boolean result = false;
        Rule rule=null;

        //Gives the criteria for the corresponding field
        JSONArray mandatoryCrit = getMandatoryCriteriaForField(workFlowExecutionIO, bindings, fieldName);

        // An empty or null criteria array leaves rule null, and the field then counts as not
        // filled. This happens for an unresolved xpath, an unsupported field type or a null name.
        if(mandatoryCrit!=null && mandatoryCrit.length()>0) {
            // The rule is parsed again on every evaluation; nothing is cached.
            rule = RuleParser.getRule(mandatoryCrit, validator);
        }
        result = rule!=null? rule.eval(bindings) : false;

        return result;

    }

    protected JSONArray getMandatoryCriteriaForField(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName) throws Exception {
        JSONArray mandatoryCriteria = null;
        Entity entity;
        if (fieldName != null) {
            // Entity is taken from the event if present, otherwise from the new entity object
            if(workFlowExecutionIO.getEvent().isPresent()) {
                entity = ((EntityEvent) workFlowExecutionIO.getEvent().get()).getEntity();
            }
            else {
                entity = Entity.getByName(((EntityBeanObject) ((EntityDOHolder) bindings).getNewEntityObject()).getEntityOrRelationName());
            }
            mandatoryCriteria = new JSONArray();

            // An xpath that resolves to no field leaves the array empty.
            Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldName);
            if (field != null) {
                JSONArray fieldCriteria = constructMandatoryCriteriaForField(entity, field, fieldName);
                if (fieldCriteria != null) {
                    for (int j = 0; j < fieldCriteria.length(); j++) {
                        mandatoryCriteria.put(fieldCriteria.get(j));
                    }
                }
            }
        }
        return mandatoryCriteria;
    }

    protected JSONArray constructMandatoryCriteriaForField(Entity entity, Field field, String fieldName) throws Exception {
        JSONArray mandatoryCriteria = null;
        if (field != null) {
            mandatoryCriteria = new JSONArray();
            // The lowercased name is what appears in the criteria objects.
            fieldName = fieldName.toLowerCase();
            FieldType fieldType = field.getFieldType();
            if (fieldType != null) {
                switch (fieldType) {
                    case STRING:
                    case HTML:
                        JSONObject nullCrit = RuleParser.getCriteriaObject(fieldName, null, 1);
                        // The value is set explicitly to JSONObject.NULL because org.json drops a
                        // key whose value is put as plain null.
                        nullCrit.put("value", JSONObject.NULL);
                        // The trim yields "AND", which joins this entry with the next one.
                        nullCrit.put("logical_operator", " AND ".trim());
                        mandatoryCriteria.put(nullCrit);
                        JSONObject emptyCrit = RuleParser.getCriteriaObject(fieldName, "", 1);
                        emptyCrit.put("logical_operator", " AND ".trim());
                        mandatoryCriteria.put(emptyCrit);
                        break;
                    case DATE:
                    case DATETIME:
                        // Date fields get a single criterion comparing against 0L.
                        JSONObject greaterThanZeroCrit = RuleParser.getCriteriaObject(fieldName, 0L, 5);
                        greaterThanZeroCrit.put("logical_operator", " AND ".trim());
                        mandatoryCriteria.put(greaterThanZeroCrit);
                        break;
                    // These types get only the null criterion; any type not listed produces an
                    // empty array and always fails.
                    case MULTI_SELECT:
                    case REFERED_FIELD:
                    case LONG:
                    case DOUBLE:
                    case BOOLEAN:
                        nullCrit = RuleParser.getCriteriaObject(fieldName, null, 1);
                        nullCrit.put("value",JSONObject.NULL);
                        nullCrit.put("logical_operator", " AND ".trim());
                        mandatoryCriteria.put(nullCrit);
                        break;
                }
            }
        }
        return mandatoryCriteria;
    }

    /**
     * The argument is ignored; isReadOnly returns true whatever is passed.
     */
    @Override
    public WorkFlowCondition markAsReadOnly(boolean readonly) {
        //Has only read access, edit support not added now
        return this;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public List<String> getFieldList() {
        return mandatoryFieldList;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
