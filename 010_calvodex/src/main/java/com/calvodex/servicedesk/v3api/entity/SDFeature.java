/*
 * Holds one feature attached to a module, built from a feature JSON record, and renders it back as
 * API JSON. Copies are handed out in two places so the stored state is not changed by callers: the
 * configurations getter returns a fresh object, and clone gives the copy its own configurations
 * object. When the feature is the workflow feature or one of its dependents, getFeatureJSON also
 * passes the JSON through the workflow utility to adjust it.
 */
package com.calvodex.servicedesk.v3api.entity;

import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONObject;

@Getter
public class SDFeature implements Cloneable {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(SDFeature.class.getSimpleName());
    /**
     * mappingId and entityId come from optLong, so they are 0 rather than null when the keys are
     * absent.
     */
    private final Long mappingId, id,entityId;
    private final String name, displayName, description;
    private final boolean internal, isDynamicFeature;
    /**
     * Replaceable after construction; clone relies on this setter to give the copy its own
     * configurations object.
     */
    @Setter
    private JSONObject configurations;

    public SDFeature(JSONObject featureJSON) {
        this.id = featureJSON.getLong("id");
        this.mappingId = featureJSON.optLong("mapping_id");
        this.name = featureJSON.getString("name");
        this.displayName = featureJSON.getString("display_name");
        this.description = featureJSON.optString("description");
        this.configurations = featureJSON.optJSONObject("configurations");
        this.internal = featureJSON.optBoolean("internal");
        this.entityId = featureJSON.optLong("entity_id");
        this.isDynamicFeature = featureJSON.optBoolean("is_dynamic_feature");
    }

    public JSONObject getConfigurations(){
        // Returns a new JSONObject built from toMap(), so a caller that edits the result does not
        // change this feature's stored configurations.
        return configurations != null ? new JSONObject(configurations.toMap()) : null;
    }

    public JSONObject getFeatureJSON() {
        JSONObject featureJSON = new JSONObject();
        // The output "id" is the mapping id, not the feature id. A record without "mapping_id"
        // therefore yields "0".
        featureJSON.put("id", getMappingId().toString());
        // org.json drops a key whose value is null, so a feature without configurations has no
        // "configuration" key at all.
        featureJSON.put("configuration", configurations != null ? getConfigurations() : null);
        JSONObject featureSubEntityObject = new JSONObject();
        featureSubEntityObject.put("display_name", SDPAPIUtil.getI18NString(getDisplayName()));
        featureSubEntityObject.put("name", getName());
        featureJSON.put("feature", featureSubEntityObject);
        // The name, once upper-cased, must match an SDFeatureEnum constant. Otherwise valueOf
        // throws IllegalArgumentException before the try below is reached.
        SDFeatureEnum sdFeatureEnum = SDFeatureEnum.valueOf(getName().toUpperCase());
        // The workflow adjustment applies to WORKFLOW itself and to every feature listed as one of
        // its dependents.
        if (SDFeatureEnum.WORKFLOW.equals(sdFeatureEnum) || Arrays.asList(SDFeatureEnum.WORKFLOW.getDependentFeatures()).contains(sdFeatureEnum)) {
            try {
                WorkFlowConfig.WorkFlowType workFlowType = WorkFlowConfig.WorkFlowType.getWFTypeByFeatureNameInMCP(getName());
                if(workFlowType != null) {
                    WorkFlowRuleUtil.modifyWorkflowFeatureJSON(featureJSON, workFlowType, getEntityId());
                }
            }
            catch (Exception e) {
                // A failure is only logged, and the JSON is returned as built so far.
                WF_LOGGER.logSevere("Exception occurred while modifying the feature JSON", e);
            }
        }
        return featureJSON;
    }

    @Override
       public SDFeature clone() {
        try {
            // super.clone copies fields shallowly. The Long, String and boolean fields can be
            // shared, but configurations is mutable, so it is replaced just below.
            SDFeature clone = (SDFeature) super.clone();
            if(this.configurations != null) {
                clone.setConfigurations(new JSONObject(this.configurations.toMap()));
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(); // Should never happen because Cloneable is implemented
        }
    }

}
