/*
 * Holds the working state of one workflow rule while it is processed. This covers events keyed by
 * Long ids, the actions array, the API response, validation diffs, sub-rule flags and order, a
 * module object, and flow statements collected for history. setModule fills in a missing id or
 * name the same way the action-level object does, but it logs failures instead of throwing. toMap
 * and toString dump every declared field reflectively.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFRuleTransientObject {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WFRuleTransientObject.class.getSimpleName());
    @Override
    public String toString() {
        // Reuses toMap, so a reflection failure leaves only the fields read before it in the
        // printed text.
        HashMap transMap = this.toMap();
        transMap.remove("logger");
        transMap.remove("oldDataObject");
        return transMap.toString();
    }
    public HashMap toMap() {
        HashMap transMap = new HashMap();

        try {
            // Covers the private and static fields declared here. A failure partway through is
            // logged and the partial map is still returned.
            for (Field field : WFRuleTransientObject.class.getDeclaredFields()) {
                transMap.put(field.getName(), field.get(this));
            }
        }catch(Exception e) {
            WF_LOGGER.logSevere("Exception occured while converting WFRuleTransientObject to HashMap: ",e);
        }
        return transMap;
    }

    /**
     * Starts empty. The getter hands out the live map for in-place edits, and the setter swaps the
     * reference without copying.
     */
    private HashMap<Long,JSONArray> ruleEventsMap = new HashMap<>();
    public HashMap<Long,JSONArray> getRuleEventsMap() {
        return ruleEventsMap;
    }
    public void setRuleEventsMap(HashMap<Long, JSONArray> ruleEventsMap) {
        this.ruleEventsMap = ruleEventsMap;
    }
    private JSONArray actions = new JSONArray();
    public JSONArray getActions() {
        return actions;
    }
    public void setActions(JSONArray actions){
        this.actions = actions;
    }

    EntityOrRelationshipResponse response = null;

    public EntityOrRelationshipResponse getResponse() {
        return response;
    }

    public void setResponse(EntityOrRelationshipResponse response) {
        this.response = response;
    }
    /**
     * Has three states: empty means no choice has been made, which is different from
     * Optional.of(false).
     */
    private Optional<Boolean> allowCriteriaTransformation = Optional.empty();
    public Optional<Boolean> isAllowCriteriaTransformation(){
        return allowCriteriaTransformation;
    }
    public void setAllowCriteriaTransformation(Optional<Boolean> allowCriteriaTransformation){

        this.allowCriteriaTransformation = allowCriteriaTransformation;
    }
    /**
     * Null until set, which keeps "never set" distinct from an empty diff map.
     */
    private Map<String, FieldDiff> ruleValidationDiff = null;
    public Map<String, FieldDiff> getRuleValidationDiff(){
        return ruleValidationDiff;
    }
    public void setRuleValidationDiff(Map<String, FieldDiff> ruleValidationDiff){
        this.ruleValidationDiff = ruleValidationDiff;
    }

    private Long subRuleOrderID = null;
    public Long getSubRuleOrderID(){
        return this.subRuleOrderID;
    }
    public void setSubRuleOrderID(Long subRuleOrderID){
        this.subRuleOrderID = subRuleOrderID;
    }
    /**
     * Uses the Boolean wrapper, so a null passed to the setter comes back as null instead of
     * false.
     */
    private Boolean isSubRule = false;
    public Boolean getIsSubRule(){
        return this.isSubRule;
    }
    public void setIsSubRule(Boolean isSubRule){
        this.isSubRule = isSubRule;
    }

    private boolean invokedFromWorkFlowForTransformValue = false;
    public boolean getInvokedFromWorkFlowForTransformValue() {
        return this.invokedFromWorkFlowForTransformValue;
    }
    public void setInvokedFromWorkFlowForTransformValue(boolean invokedFromWorkFlowForTransformValue) {
        this.invokedFromWorkFlowForTransformValue = invokedFromWorkFlowForTransformValue;
    }
    JSONObject module = null;
    public JSONObject getModule() {
        return module;
    }
    /**
     * Every exception from the lookups or JSON access is logged and swallowed, so callers cannot
     * tell a failed resolution from a successful one. The module then keeps whatever was last
     * assigned before the failure.
     */
    public void setModule(JSONObject module) {
        try {
            // A null input, or one with neither "name" nor "id", leaves the module unchanged.
            if (module != null) {
                if (module.has("name") && module.has("id")) {
                    this.module = EntityBeanUtil.getTempObject("module", module.getLong("id"));
                    this.module.put("name", module.getString("name"));
                } else if (module.has("name")) {
                    Long id = WorkFlowRuleUtil.getModuleId(module.getString("name"));
                    JSONObject modObj = EntityBeanUtil.getTempObject("module", id);
                    modObj.put("name", module.getString("name"));
                    this.module = modObj;
                } else if (module.has("id")) {
                    JSONObject modObj = EntityBeanUtil.getTempObject("module", module.getLong("id"));
                    String name = WorkFlowRuleUtil.getModuleName(modObj.getLong("id"));
                    modObj.put("name", name);
                    this.module = modObj;
                }
            }
        }
        catch (Exception e){
            WF_LOGGER.logSevere(e.getMessage(), e);
        }
    }

    /**
     * Keyed by statement id: adding a second bean with the same id replaces the first. A null bean
     * throws when its id is read.
     */
    private HashMap<Long,FlowStatementBean> statementsDataForHistory = new HashMap<>();
    public void addToStatementObjForHistory(FlowStatementBean stmtBean){
        this.statementsDataForHistory.put(stmtBean.getId(), stmtBean);
    }
    public HashMap<Long,FlowStatementBean> getStatementsDataForHistory(){
        return this.statementsDataForHistory;
    }
}
