/*
 * Carries an entity ID, module name, workflow type and a free-form JSON map of extra data as a
 * workflow internal event, and converts it to and from JSON. The JSON constructor reads the keys
 * that toJSONObject writes, so an event can be serialized and rebuilt. The entity bean is held
 * only in memory and is never written out. Setters return this so calls can be chained.
 */
package com.calvodex.sdpod.v3api.workflow.internal_event;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import org.json.JSONObject;

public class WorkFlowInternalEvent implements EntityInternalEvent  {

    protected Long entityID;
    protected EntityBeanObject entityBean;
    protected String module;
    protected WorkFlowConfig.WorkFlowType workFlowType;

    protected JSONObject additionalData;

    public WorkFlowInternalEvent() {
    }

    public WorkFlowInternalEvent(Long entityID, String module) {
        this.entityID = entityID;
        this.module = module;
    }

    /**
     * isNull is true both for a missing key and for a JSON null, so each absent key leaves its
     * field null; class_name, which toJSONObject writes, is not read back here.
     */
    public WorkFlowInternalEvent(JSONObject workflowInternalEventJSON){
        if(!workflowInternalEventJSON.isNull("entity_id")){
            entityID = workflowInternalEventJSON.getLong("entity_id");
        }
        if(!workflowInternalEventJSON.isNull("module")){
            module = workflowInternalEventJSON.getString("module");
        }
        if(!workflowInternalEventJSON.isNull("additional_data")){
            additionalData = workflowInternalEventJSON.getJSONObject("additional_data");
        }
        if(!workflowInternalEventJSON.isNull("workflow_type")){
            workFlowType = WorkFlowConfig.WorkFlowType.getValueForString(workflowInternalEventJSON.getString("workflow_type"));
        }
    }

    @Override
    public String getI18NKeyForOperationDescription() {
        return null;
    }

    @Override
    public String getParamsForOperationDescription() {
        return null;
    }

    @Override
    public String getEntityInternalEventAsString()   {
        return null;
    }

    @Override
    public JSONObject toJSONObject() {
        // In org.json, putting a null value removes the key, so a null entity ID, module or
        // additional data leaves that key out, while a missing workflow type is written explicitly
        // as JSON null.
        return new JSONObject()
                .put("entity_id", entityID)
                .put("module", module)
                .put("workflow_type",workFlowType != null ? workFlowType : JSONObject.NULL)
                .put("additional_data", additionalData)
                .put("class_name", getClass().getName());
    }

    public EntityBeanObject getEntityBeanObject() {
        return entityBean;
    }

    public WorkFlowInternalEvent setEntityBeanObject(EntityBeanObject entityBean) {
        this.entityBean = entityBean;
        return this;
    }

    public WorkFlowInternalEvent setWorkFlowType(WorkFlowConfig.WorkFlowType workFlowType) {
        this.workFlowType = workFlowType;
        return this;
    }

    public WorkFlowConfig.WorkFlowType getWorkFlowType() {
        return workFlowType;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }

    public WorkFlowInternalEvent setAdditionalData(JSONObject additionalData) {
        this.additionalData = additionalData;
        return this;
    }

    /**
     * Creates the map on first use, so callers need not call setAdditionalData beforehand.
     */
    public WorkFlowInternalEvent setInAdditionalData(String key,Object value) {
        if(additionalData == null){
            additionalData = new JSONObject();
        }
        additionalData.put(key,value);
        return this;
    }
    
    /**
     * Returns null both when there is no map and when the key is absent; a key stored as JSON null
     * comes back as JSONObject.NULL, not null.
     */
    public Object getInAdditionalData(String key) {
        if(additionalData != null && additionalData.has(key)){
            return additionalData.get(key);
        }
        return null;
    }
}
