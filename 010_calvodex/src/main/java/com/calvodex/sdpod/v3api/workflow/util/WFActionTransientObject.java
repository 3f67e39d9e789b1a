/*
 * Holds the working state of one workflow rule action while it is processed. This includes the
 * action's module and extended module, action metadata grouped by type, site and portal settings,
 * sub-rule builders and deletions, and timer-stage maps. Callers fill it through setters and read
 * it back later. The two module setters turn their input into a module object that carries both an
 * id and a name, looking up whichever is missing through WorkFlowRuleUtil. toMap and toString give
 * a reflective dump of every declared field.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class WFActionTransientObject {
    private static Logger logger = Logger.getLogger(WFActionTransientObject.class.getName());

    @Override
    public String toString() {
        // Builds on toMap and drops the static logger entry, so the printed map shows mostly
        // instance state.
        HashMap transMap = this.toMap();
        transMap.remove("logger");
        transMap.remove("oldDataObject");
        return transMap.toString();
    }
    public HashMap toMap() {
        HashMap transMap = new HashMap();

        try {
            // getDeclaredFields returns this class's private and static fields but no superclass
            // fields. Reading private fields works because the reflective caller is this same
            // class. If an exception occurs, the loop stops and the map returned holds only the
            // fields read before it.
            for (Field field : WFActionTransientObject.class.getDeclaredFields()) {
                transMap.put(field.getName(), field.get(this));
            }
        }catch(Exception e) {
            logger.log(Level.SEVERE,"Exception occured while converting WFActionTransientObject to HashMap: {0}",new Object[]{e});
            e.printStackTrace();
        }
        return transMap;
    }

    JSONObject module = null;
    public JSONObject getModule() {
        return module;
    }
    /**
     * Leaves the current module unchanged when the input is null or has neither "name" nor "id".
     * Lookup and JSON failures are thrown to the caller, not logged.
     */
    public void setModule(JSONObject module) throws Exception {
        if (module != null) {
            // With both keys present, the caller's name is copied as given and is not checked
            // against the id.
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

    /**
     * The Pair is immutable, so setActionMeta replaces the whole pair each time. The right-hand
     * HashMap is mutable and carries over from one pair to the next.
     */
    private Pair<WorkFlowConfig.ActionType, Map<String,WorkFlowMetaHolder>> actionMetaPair = null;
    public Pair<WorkFlowConfig.ActionType, Map<String,WorkFlowMetaHolder>> getActionMetaPair(){
        return this.actionMetaPair;
    }
    public WorkFlowMetaHolder getActionMeta(String entity){
        if(actionMetaPair != null && actionMetaPair.getRight().containsKey(entity)){
            return actionMetaPair.getRight().get(entity);
        }
        return null;
    }
    /**
     * The map survives every call and only the left-hand type changes. Example: type A for entity
     * e1, then type B for e2, leaves both e1 and e2 in the map, now paired with B. Using an entity
     * key a second time replaces its holder.
     */
    public void setActionMeta(WorkFlowConfig.ActionType actionType, String entity, WorkFlowMetaHolder workFlowMetaHolder){
        if(this.actionMetaPair == null){
            this.actionMetaPair = Pair.of(actionType, new HashMap<>());
        }
        Map<String,WorkFlowMetaHolder> metaHolderMap = (Map<String,WorkFlowMetaHolder>) actionMetaPair.getRight();
        metaHolderMap.put(entity, workFlowMetaHolder);
        actionMetaPair = Pair.of(actionType, metaHolderMap);
    }

    /** An action type's meta, kept under the entity its holder was made for (else its URL). */
    public void setActionMeta(Pair<WorkFlowConfig.ActionType, WorkFlowMetaHolder> typeAndMeta){
        // typeAndMeta and its holder must both be non-null, because both are dereferenced here.
        WorkFlowMetaHolder holder = typeAndMeta.getRight();
        setActionMeta(typeAndMeta.getLeft(), holder.getEntity() != null ? holder.getEntity().getName() : holder.getUrl(), holder);
    }

    private Object siteId = null;
    public void setRuleActionSiteId(Object siteId){
        this.siteId = siteId;
    }
    public Object getRuleActionSiteId(){
        return this.siteId;
    }

    /**
     * Uses the Boolean wrapper, so the setter accepts null and the getter then returns null
     * instead of false.
     */
    private Boolean isSiteInFieldUpdateAction = false;
    public void setIsSiteInFieldUpdateAction(Boolean value){
        this.isSiteInFieldUpdateAction = value;
    }

    public Boolean isSiteInFieldUpdateAction(){
        return this.isSiteInFieldUpdateAction;
    }
    /**
     * The getter returns the live map, so callers can add or remove entries directly. The setter
     * replaces the map reference without copying it.
     */
    public HashMap<Long, Entity> subRulesToBeDeleted = new HashMap<>();
    public void setSubRulesToBeDeleted(HashMap<Long, Entity> subRulesToBeDeleted) {
        this.subRulesToBeDeleted = subRulesToBeDeleted;
    }
    public HashMap<Long, Entity> getSubRulesToBeDeleted(){
        return subRulesToBeDeleted;
    }

    /**
     * Stays null until the first addSubRuleApiBuilder call, so callers of the getter must handle
     * null.
     */
    private ArrayList<InternalAPICallDetail.CRUDAPICallBuilder> subRuleApiBuilderList = null;

    public ArrayList<InternalAPICallDetail.CRUDAPICallBuilder> getSubRuleApiBuilderList() {
        return subRuleApiBuilderList;
    }

    public void addSubRuleApiBuilder(InternalAPICallDetail.CRUDAPICallBuilder builder){
        // Creates the list on first use; after that, builders are appended in call order.
        this.subRuleApiBuilderList = this.subRuleApiBuilderList == null ? new ArrayList<>() : this.subRuleApiBuilderList;
        this.subRuleApiBuilderList.add(builder);
    }
    private Boolean isSubRuleAction = false;
    public Boolean getIsSubRuleAction(){
        return this.isSubRuleAction;
    }
    public void setIsSubRuleAction(Boolean isSubRuleAction){
        this.isSubRuleAction = isSubRuleAction;
    }

    /**
     * Starts as an empty map rather than null, but the setter may replace it with null.
     */
    private HashMap<Long,ArrayList<Long>> timerStageDuringRuleMap = new HashMap<>();

    public HashMap<Long, ArrayList<Long>> getTimerStageDuringRuleMap() {
        return timerStageDuringRuleMap;
    }

    public void setTimerStageDuringRuleMap(HashMap<Long, ArrayList<Long>> timerStageDuringRuleMap) {
        this.timerStageDuringRuleMap = timerStageDuringRuleMap;
    }

    private HashMap<Long,ArrayList<Long>> timerStageAfterRuleMap = new HashMap<>();

    public HashMap<Long, ArrayList<Long>> getTimerStageAfterRuleMap() {
        return timerStageAfterRuleMap;
    }

    public void setTimerStageAfterRuleMap(HashMap<Long, ArrayList<Long>> timerStageAfterRuleMap) {
        this.timerStageAfterRuleMap = timerStageAfterRuleMap;
    }

    JSONObject extended_module = null;

    public JSONObject getExtendedModule() {
        return extended_module;
    }
    /**
     * Follows the same three resolution branches as setModule but writes only extended_module. A
     * null input or one without keys keeps the previous value.
     */
    public void setExtendedModule(JSONObject module) throws Exception {
        if (module != null) {
            if (module.has("name") && module.has("id")) {
                extended_module = EntityBeanUtil.getTempObject("module",module.getLong("id"));
                extended_module.put("name", module.getString("name"));
            } else if (module.has("name")) {
                Long id = WorkFlowRuleUtil.getModuleId(module.getString("name"));
                JSONObject modObj = EntityBeanUtil.getTempObject("module",id);
                modObj.put("name", module.getString("name"));
                extended_module = modObj;
            } else if (module.has("id")) {
                JSONObject modObj = EntityBeanUtil.getTempObject("module",module.getLong("id"));
                String name = WorkFlowRuleUtil.getModuleName(modObj.getLong("id"));
                modObj.put("name", name);
                extended_module = modObj;
            }
        }
    }

    /**
     * Package-private primitive flag that defaults to false.
     */
    boolean isOverride = false;

    public void setIsOverride(boolean isOverride) {
        this.isOverride = isOverride;
    }

    public boolean getIsOverride() {
        return isOverride;
    }

    private Long sdpActionPortalID = null;
    public void setSdpActionPortalID(Long  sdpActionPortalID){
        this.sdpActionPortalID= sdpActionPortalID;
    }
    public Long getSdpActionPortalID(){
        return this.sdpActionPortalID;
    }

    private String sdpActionOperation = null;
    public void setSdpActionOperation(String sdpActionOperation){
        this.sdpActionOperation = sdpActionOperation;
    }
    public String getSdpActionOperation(){
        return this.sdpActionOperation;
    }

    private Long templateIDForSDPActionOperation=null;
    /**
     * Stored by reference as passed to the setter and stays null until set.
     */
    private HashMap<String,Boolean> allowedFieldVsMandatoryMap;
    public void setTemplateIDForSDPActionOperation(Long templateIDForSDPActionOperation){
        this.templateIDForSDPActionOperation = templateIDForSDPActionOperation;
    }
    public Long getTemplateIDForSDPActionOperation(){
        return this.templateIDForSDPActionOperation;
    }
    public void setAllowedFieldsForSDPActionOperation(HashMap<String,Boolean> allowedFields){
        this.allowedFieldVsMandatoryMap = allowedFields;
    }
    public HashMap<String,Boolean> getAllowedFieldsForSDPActionOperation(){
        return this.allowedFieldVsMandatoryMap;
    }

    /**
     * Primitive flag that defaults to false and is read and written only through its accessors.
     */
    private boolean formCustomizedModule = false;

    public boolean isFormCustomizedModule() {
        return formCustomizedModule;
    }

    public void setFormCustomizedModule(boolean formCustomizedModule) {
        this.formCustomizedModule = formCustomizedModule;
    }
}
