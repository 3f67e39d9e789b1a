/*
 * Checks the variables used in workflow rule criteria. When it is built with metadata whose meta
 * output is a JSONObject, a variable is valid only if two things hold: its old./new. prefix is
 * allowed by the rule's events, and its dotted path resolves through the nested "fields" of the
 * criteria metadata to a field found by getFieldForXPath. In every other case, EntityRuleValidator
 * decides.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowCriteriaValidator extends EntityRuleValidator {

    /**
     * Stays null when the two-argument constructor is used, which makes isVariableValid and
     * validateFieldsBasedOnDetails take their fallback paths.
     */
    private WorkFlowMetaDetails metaDetails = null;

    public WorkFlowCriteriaValidator(Entity entity, EntityBeanObject beanObject, WorkFlowMetaDetails details) {
        super(entity, beanObject);
        this.metaDetails = details;
    }

    public WorkFlowCriteriaValidator(Entity entity, EntityBeanObject beanObject) {
        super(entity, beanObject);
    }

    @Override
    public boolean isVariableValid(Variable variable) {
        if (metaDetails != null && metaDetails.getCriteriaMetaDetails() != null && metaDetails.getCriteriaMetaDetails().getMetaOutput() != null) {
            // Meta output that is not a JSONObject falls back to the parent check.
            if (metaDetails.getCriteriaMetaDetails().getMetaOutput() != null && metaDetails.getCriteriaMetaDetails().getMetaOutput() instanceof JSONObject){
                JSONObject critMeta = (JSONObject) metaDetails.getCriteriaMetaDetails().getMetaOutput();
                String varName = variable.getName();
                return validateFieldsBasedOnDetails(varName) && isValidField(varName, critMeta, varName);
            } else {
                return super.isVariableValid(variable);
            }
        }
        return super.isVariableValid(variable);
    }

    public boolean isValidField(String currentName, JSONObject critMeta, String varName){
        return validateFieldsBasedOnMeta(currentName, critMeta, varName);
    }

    /**
     * Walks the dotted name and skips "old" and "new". For "new.status.name": "status" is found in
     * critMeta, and if it has "fields" the method recurses with "name" on those fields, where the
     * last token must exist and getFieldForXPath on the full name must succeed. If "status" has no
     * "fields", reaching the second-to-last token is enough. A token that is not found is extended
     * with a dot plus the next token, so dotted keys can match; if nothing matches, the result is
     * false.
     */
    private boolean validateFieldsBasedOnMeta(String currentName, JSONObject critMeta, String varName) {
        String[] tokens = currentName.split("\\.");
        StringBuilder token = new StringBuilder();
        for(int i = 0 ; i < tokens.length ; i++){
            if(tokens[i].equals("old") || tokens[i].equals("new")){
                continue;
            }
            token.append(tokens[i]);
            if(critMeta.has(token.toString())){
                if( i == tokens.length-1){
                    return (getFieldForXPath(varName) != null);
                }
                JSONObject fieldMeta = critMeta.getJSONObject(token.toString());
                if(fieldMeta.has("fields") && fieldMeta.getJSONObject("fields") != null){
                    StringBuilder newToken = new StringBuilder();
                    for(int j = i+1; j < tokens.length; j++){
                        newToken.append(j == tokens.length-1 ? tokens[j] : (tokens[j]+"."));
                    }
                    return validateFieldsBasedOnMeta(newToken.toString(), fieldMeta.getJSONObject("fields"), varName);
                } else {
                    if(i == tokens.length-2){
                        return (getFieldForXPath(varName) != null);
                    }
                }
            }
            token.append(".");
        }
        return false;
    }

    /**
     * Names starting with old. or new. are allowed only if every event is "edited". Each event's
     * name comes from "name", or else from the module's lookup by id. No metadata, no events or an
     * unprefixed name gives true; an exception is printed and gives false.
     */
    protected boolean validateFieldsBasedOnDetails(String fieldName) {
        try{
            if(metaDetails != null && fieldName != null && (fieldName.startsWith("old.") || fieldName.startsWith("new."))) {
                JSONArray events = metaDetails.getEventsArr();
                String module = metaDetails.getModuleName();
                if (events != null && (events.length() > 0)) {
                    for(int i = 0; i < events.length(); i++){
                        JSONObject eventObj = events.getJSONObject(i);
                        String eventName = eventObj.has("name") && !eventObj.isNull("name") ? eventObj.getString("name") : WorkFlowRuleUtil.getInstance(module).get().getEventName(eventObj.getLong("id"));
                        if(!"edited".equalsIgnoreCase(eventName)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
