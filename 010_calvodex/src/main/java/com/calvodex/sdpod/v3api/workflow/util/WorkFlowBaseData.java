/*
 * Resolves the four base values a workflow request works on: module, extended module, rule type
 * and module type. It also keeps a lazily created JSON bag of helper values.
 * resolveBaseDataFromInput fills each still-unset value in turn, checking the request's current
 * bean object, then its raw input JSON, then the current entity's field value or default. If the
 * module is still unknown after that, it reads all four values from the stored record. Every path
 * goes through setValue, which turns a module reference into an object with both id and name and
 * ignores null or empty values.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class WorkFlowBaseData {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowBaseData.class.getName());
    /**
     * Keys read from the stored record. Each is used only if the request entity has a field of
     * that name with a column.
     */
    private static final ArrayList<String> KEY_LIST = new ArrayList<>(Arrays.asList("module", "extended_module", "rule_type", "module_type"));
    private JSONObject module;
    private JSONObject extended_module;
    private String ruleType;
    private String moduleType;
    private JSONObject helpers;

    public JSONObject getModule() {
        return module;
    }

    /**
     * optString yields "" when the module has no name, so "" and null mean different things to
     * callers.
     */
    public String getModuleName() { return module != null ? module.optString("name") : null; }

    /**
     * A value for a module key must be a JSONObject. The cast sits outside the try, so any other
     * type throws to the caller instead of being logged.
     */
    private void setValue(String key, Object value) {
        if (value != null) {
            if ("module".equals(key) || "extended_module".equals(key)) {
                JSONObject tempObj = (JSONObject) value;
                try {
                    JSONObject module = null;
                    if (tempObj.has("name") && tempObj.has("id")) {
                        module = EntityBeanUtil.getTempObject("module", tempObj.getLong("id"));
                        module.put("name", tempObj.getString("name"));
                    } else if (tempObj.has("name")) {
                        Long id = WorkFlowRuleUtil.getModuleId(tempObj.getString("name"));
                        JSONObject modObj = EntityBeanUtil.getTempObject("module", id);
                        modObj.put("name", tempObj.getString("name"));
                        module = modObj;
                    } else if (tempObj.has("id")) {
                        JSONObject modObj = EntityBeanUtil.getTempObject("module", tempObj.getLong("id"));
                        String name = WorkFlowRuleUtil.getModuleName(modObj.getLong("id"));
                        modObj.put("name", name);
                        module = modObj;
                    }
                    // An object with neither name nor id leaves the local module null, so the
                    // field keeps its previous value.
                    if (module != null) {
                        if ("module".equals(key)) {
                            this.module = module;
                        } else {
                            this.extended_module = module;
                        }
                    }
                } catch (Exception e) {
                    WF_LOGGER.logSevere(e.getMessage(), e);
                }
            } else if (("rule_type".equals(key) || "module_type".equals(key)) && (!value.toString().isEmpty())) {
                if ("rule_type".equals(key)) {
                    this.ruleType = value.toString();
                } else {
                    this.moduleType = value.toString();
                }
            }
        }
    }

    private void resolveValueFromInput(APIRequest apiRequest, Entity currentEntity, EntityBeanObject ebo, String key) {
        Object valueToSet = null;
        // The bean object wins when it holds a non-null value; the input JSON is read only when
        // the bean lacks the key. If reading the bean throws, the JSON is skipped and the entity
        // fallback runs instead.
        if (apiRequest != null && apiRequest.inputData != null) {
            EntityBeanObject beanObject = apiRequest.inputData.getCurrentBeanObject();
            if (beanObject != null && !beanObject.isNull(key)) {
                try {
                    valueToSet = beanObject.get(key);
                } catch (Exception e) {
                    WF_LOGGER.logSevere(e.getMessage(), e);
                }
            } else {
                JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                if (inputJSON != null && !inputJSON.isNull(key)) {
                    valueToSet = inputJSON.get(key);
                    // A plain module name in the JSON, for example "module":"request", becomes
                    // {"name":"request"}. setValue then resolves the id from that name.
                    if (("module".equals(key) || "extended_module".equals(key)) && !(valueToSet instanceof JSONObject)) {
                        valueToSet = new JSONObject().put("name", valueToSet);
                    }
                }
            }
        }
        // The entity fallback runs only when the request supplied nothing: first the bean's stored
        // value, then the field default.
        if (valueToSet == null && currentEntity != null) {
            Field fieldInCurrentEntity = EntityFields.getFieldByName(currentEntity, key);
            if (fieldInCurrentEntity != null) {
                if (ebo != null && ebo.has(fieldInCurrentEntity.getName()) && !ebo.isNull(fieldInCurrentEntity.getName())) {
                    valueToSet = ebo.get(fieldInCurrentEntity.getName());
                }
                if (valueToSet == null && fieldInCurrentEntity.getDefaultValue() != null) {
                    // A default on a reference field is treated as a name and wrapped the same way
                    // as input strings. Defaults on plain fields pass through unchanged.
                    valueToSet = fieldInCurrentEntity.getRefEntity() != null ? new JSONObject().put("name", fieldInCurrentEntity.getDefaultValue()) : fieldInCurrentEntity.getDefaultValue();
                }
            }
        }
        setValue(key, valueToSet);
    }

    public String getExtendedModuleName() {
        return extended_module != null ? extended_module.optString("name") : null;
    }

    public JSONObject getExtendedModule() {
        return extended_module;
    }

    public void addDataToHelpers(String key, Object value) {
        // The helpers object is created on first use. org.json's put with a null value removes the
        // key instead of storing it.
        if (helpers == null) {
            helpers = new JSONObject();
        }
        helpers.put(key, value);
    }

    public Object getDataFromHelpers(String key) {
        // Returns null for a null key, a missing key, or when no helper has been added yet.
        if(helpers != null && key != null && helpers.has(key)) {
            return helpers.opt(key);
        }
        return null;
    }

    public String getRuleType() {
        return ruleType;
    }

    private void setModuleType(APIRequest apiRequest) {
        this.moduleType = this.moduleType;
    }

    public String getModuleType() {
        return moduleType;
    }

    /**
     * Order matters here. The database lookup runs only when the input yields no module, and it
     * can also fill extended module, rule type and module type. The later checks then skip those.
     * Example: a request carrying only an entity id gets all four values from the stored row.
     */
    protected void resolveBaseDataFromInput(APIRequest apiRequest, Entity currentEntity, EntityBeanObject ebo) {
        if (getModule() == null) {
            resolveValueFromInput(apiRequest, currentEntity, ebo, "module");
            if (getModule() == null) {
                resolveBaseDataFromDB(apiRequest);
            }
        }
        if (getExtendedModule() == null) {
            resolveValueFromInput(apiRequest, currentEntity, ebo, "extended_module");
        }
        if (getRuleType() == null) {
            resolveValueFromInput(apiRequest, currentEntity, ebo, "rule_type");
        }
        if (getModuleType() == null) {
            resolveValueFromInput(apiRequest, currentEntity, ebo, "module_type");
        }
    }

    private void resolveBaseDataFromDB(APIRequest apiRequest) {
        // Runs only for rule, timer-child, flow builder or action entities that have an id. The
        // input's current entity id is preferred over the request's entity id.
        if (apiRequest != null && apiRequest.inputData != null && (WorkFlowRuleUtil.isRuleEntity(apiRequest.entity) || WorkFlowRuleUtil.isChildEntity(apiRequest.entity, Entity.getByName("timer")) || WorkFlowRuleUtil.isFlowBuilderEntity(apiRequest.entity) || WorkFlowRuleUtil.isActionEntity(apiRequest.entity)) && (apiRequest.inputData.getCurrentEntityID() != null || apiRequest.entityId != null)) {
            try {
                Long entityId = (apiRequest.inputData.getCurrentEntityID() != null) ? apiRequest.inputData.getCurrentEntityID() : apiRequest.entityId;
                Row row = WorkFlowRuleUtil.getEntityBasicDetails(apiRequest.entity, entityId);
                if (row != null) {
                    for (String key : KEY_LIST) {
                        Field field = apiRequest.entity.getFieldByName(key);
                        if (field != null && field.getColumnName() != null) {
                            Object value = row.get(field.getColumnName());
                            // Reference columns are wrapped as {"id": value}, and setValue
                            // resolves the name. A null column produces an empty object because
                            // org.json drops null puts, so that key stays unset.
                            value = field.getRefEntity() != null ? new JSONObject().put("id", value) : value;
                            setValue(key, value);
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are logged, not thrown. Keys already set before the failure keep their
                // values.
                WF_LOGGER.logSevere("Exception occurred while resolving base data from the db.", e);
            }
        }
    }
}
