/*
 * Represents a configurable module loaded from an entity database row, layered on the generic
 * dynamic entity. Each constructor reads the row's columns into final fields and then calls
 * getFeatureMap once, which fills the cached feature maps. Features are cached as two maps, normal
 * and dynamic, and merged on every call. Dynamic features are cloned and processed per call so the
 * cached copies stay untouched. getModuleDetailAsJSON gathers metadata, features, sub-entities,
 * selected operations and status into the API response. addOperations overrides the base entity so
 * it also keeps operations by lower-cased name in operationMap.
 */
package com.calvodex.servicedesk.v3api.entity;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.CustomPermission;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDModule extends DynamicEntity {

    private final Long id;
    private final String apiPluralName;
    private final String displayPluralName;
    private final Long categoryId;
    private final Long createdBy;
    private final Long icon;
    private final String entityType;
    private final Long status;
    private final boolean canBeReferred;
    private final boolean canAssociate;
    private final String primaryField;
    private final boolean isDefault;
    private final boolean isDynamicEntity;
    private final boolean isDefaultCustomizable;
    private final String description;
    private final Long helpdeskId;
    /**
     * Looked up lazily by getModulePermission and kept after the first non-null result.
     */
    private CustomPermission customPermission;
    /**
     * Filled by addOperations, keyed by lower-cased operation name.
     */
    private Map<String, SDOperation> operationMap;
    private final Set<SDModule> childEntities = new HashSet<>();

    /**
     * Both feature caches stay null until SDConfigurationUtil returns a non-null result, so a
     * failed load is retried on the next call.
     */
    private Map<String, SDFeature> normalFeatureMap;
    private Map<String, SDFeature> dynamicFeatureMap;
    /**
     * Parsed from the CONFIGURATIONS column. It is null when that column is null.
     */
    private JSONObject configuration = null;
    private boolean isESMModule = false;

    private static final Logger LOGGER = Logger.getLogger(SDModule.class.getName());

    public SDModule(Entity templateEntity, String name, String path, String pluralName, Long moduleId, Long subModuleId, Set<String> combinedUniqueFields, Map<String, JSONObject> fields, String portal, Row row, boolean isDynamicEntity) {
        // The display name passed to the base entity comes from the row's DISPLAY_NAME column, not
        // from a parameter.
        super(templateEntity, name, row.getString("DISPLAY_NAME"), path, pluralName, moduleId, subModuleId, combinedUniqueFields, fields, portal, isDynamicEntity);
        this.id = (Long) row.get("ENTITY_ID");
        this.apiPluralName = row.getString("API_PLURAL_NAME");
        this.displayPluralName = row.getString("DISPLAY_PLURAL_NAME");
        this.categoryId = (Long) row.get("CATEGORY_ID");
        this.isDynamicEntity = true;
        this.entityType = (String) row.get("ENTITY_TYPE");
        this.createdBy = (Long) row.get("CREATED_BY");
        this.status = (Long) row.get("STATUS_ID");
        this.primaryField = row.getString("PRIMARY_FIELD");
        this.icon = (Long) row.get("ICON");
        // These Boolean columns are unboxed into primitives, so each must be non-null in the row
        // or a NullPointerException is thrown.
        this.canBeReferred = (Boolean) row.get("CAN_BE_REFERRED");
        this.canAssociate = (Boolean) row.get("CAN_ASSOCIATE");
        this.isDefault = (Boolean) row.get("IS_DEFAULT");
        this.description = (String) row.get("DESCRIPTION");
        this.isESMModule = row.getBoolean("IS_ESM");
        // True only when the module is default and the row has both LOAD_FROM_DB and
        // IS_CUSTOMIZABLE set. A non-default module is never default-customizable.
        this.isDefaultCustomizable = isDefault && row.getBoolean("LOAD_FROM_DB") && row.getBoolean("IS_CUSTOMIZABLE");
        // The portal "fw_default" maps to -1, and any other portal must be numeric. For example,
        // "12" becomes 12, while a non-numeric value throws NumberFormatException.
        this.helpdeskId = portal.equals("fw_default") ? -1 : Long.parseLong(portal);
        this.configuration=(row.getString("CONFIGURATIONS") != null) ?new JSONObject(row.getString("CONFIGURATIONS")):null;
        // The returned map is discarded. The call only fills the feature caches while the module
        // is built.
        getFeatureMap();
    }

    public SDModule(JSONObject module, Long moduleId, Long subModuleId, Boolean isDynamicEntity, Row entity, String portal){
        // Builds the module from a JSON definition while still reading its stored attributes from
        // the entity row. Here isDynamicEntity is taken from the argument and auto-unboxed.
        super(module,moduleId, subModuleId, isDynamicEntity, portal);
        this.id = (Long) entity.get("ENTITY_ID");
        this.apiPluralName = entity.getString("API_PLURAL_NAME");
        this.displayPluralName = entity.getString("DISPLAY_PLURAL_NAME");
        this.categoryId = (Long) entity.get("CATEGORY_ID");
        this.isDynamicEntity = isDynamicEntity;
        this.entityType = (String) entity.get("ENTITY_TYPE");
        this.createdBy = (Long) entity.get("CREATED_BY");
        this.status = (Long)entity.get("STATUS_ID");
        this.primaryField = entity.getString("PRIMARY_FIELD");
        this.icon = (Long)entity.get("ICON");
        this.canBeReferred = (Boolean) entity.get("CAN_BE_REFERRED");
        this.canAssociate = (Boolean)entity.get("CAN_ASSOCIATE");
        this.isDefault = (Boolean) entity.get("IS_DEFAULT");
        this.description= (String) entity.get("DESCRIPTION");
        this.isDefaultCustomizable = isDefault && entity.getBoolean("LOAD_FROM_DB") && entity.getBoolean("IS_CUSTOMIZABLE");
        this.helpdeskId = portal.equals("fw_default") ? -1 : Long.parseLong(portal);
        this.isESMModule = entity.getBoolean("IS_ESM");
        this.configuration = entity.getString("CONFIGURATIONS")!=null?new JSONObject(entity.getString("CONFIGURATIONS")):null;
        getFeatureMap();
    }

    public Long getId() {
        return id;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public String getApiPluralName() {
        return apiPluralName;
    }

    public String getDisplayPluralName() {
        // displayPluralName is treated as an i18n key and resolved on each call. A null key is
        // returned as null.
        return displayPluralName != null ? ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(displayPluralName) : displayPluralName;
    }

    public String getCategoryName() {
        if(categoryId == null){
            return null;
        }
        return CustomModuleUtil.getCategoryName(categoryId);
    }

    public boolean isCustomModule(){
        // True only when the category resolves to "custom_module". A module without a category is
        // never custom.
        return "custom_module".equals(getCategoryName());
    }

    public Long getIcon() {
        return icon;
    }

    public String getIconURL(){
        if(icon==null) return null;
        // For example, id 5 and icon 9 give "/api/v3/modules/5/images/9".
        return "/api/v3/modules/"+id+"/images/"+icon;
    }

    public boolean isActive(){
        // A module counts as active in both the published and the draft status. Any other status
        // name, or none, is inactive.
        return "published".equals(CustomModuleUtil.getStatusName(this.getStatusId())) || "draft".equals(CustomModuleUtil.getStatusName(this.getStatusId()));
    }

    public boolean canBeReferred(){
        // CONFIGURATION-type modules are referable even when the CAN_BE_REFERRED flag is false.
        return this.canBeReferred || this.getCustomEntityType()== CustomModuleConstants.CustomEntityType.CONFIGURATION;
    }

    public boolean canAssociate(){
        return canAssociate;
    }

    public boolean isDefault(){
        return isDefault;
    }

    public boolean isDefaultCustomizable(){
        return isDefaultCustomizable;
    }

    @Override
    public boolean isDynamicEntity(){
        return isDynamicEntity;
    }

    public String getDescription() {
        return description;
    }

    public Long getStatusId() {
        return status;
    }

    public boolean isFeatureEnabled(String configName){
        // Checks only for the key in the merged map. Dynamic features whose enum says they are
        // disabled are left out of that map, so they report false here. Each getFeatureMap call
        // rebuilds the merged map and reclones the dynamic features.
        return getFeatureMap() != null && getFeatureMap().containsKey(configName);
    }

    public Map<String, SDFeature> getFeatureMap() {

        // If either cache is missing, both are reloaded together so they always come from the same
        // lookup.
        if (normalFeatureMap == null || dynamicFeatureMap == null) {
            Map<String, Map<String, SDFeature>> allFeatures = SDConfigurationUtil.getEntityFeatureMap(id, categoryId, helpdeskId);
            if (allFeatures == null) {
                // Returning null here leaves the caches unset, so isFeatureEnabled and
                // getModuleDetailAsJSON treat the module as having no features.
                return null;
            }
            // A missing key becomes an empty map, so later calls do not reload just because one
            // kind of feature is absent.
            normalFeatureMap = allFeatures.getOrDefault("normal_features", Collections.emptyMap());
            dynamicFeatureMap = allFeatures.getOrDefault("dynamic_features", Collections.emptyMap());
        }

        // A new map each call, so callers can modify the result without touching the cache.
        Map<String, SDFeature> result = new HashMap<>(normalFeatureMap);

        dynamicFeatureMap.forEach((key, value) -> {
            try {
                SDFeatureEnum featureEnum = SDFeatureEnum.valueOf(key.toUpperCase());
                if (featureEnum.isDynamicFeatureEnabled()) {
                    // The feature is cloned before processing, so the enum's changes to its
                    // configuration never reach the cached feature shared by later calls.
                    SDFeature feature = value.clone();
                    featureEnum.processFeatureConfiguration(feature);
                    // A dynamic feature replaces a normal feature that has the same key.
                    result.put(key, feature);
                }
            } catch (Exception e) {
                // An unknown key or a processing failure drops only that feature, and the
                // remaining dynamic features are still processed.
                LOGGER.log(Level.SEVERE, "Error while processing dynamic features for module " + getName(), e);
            }
        });

        return result;
    }

    public boolean isReportSupported(){
        return isFeatureEnabled("report");
    }

    public CustomEntityType getCustomEntityType(){
        String entityType = this.entityType;
        CustomEntityType toRet = CustomModuleConstants.CustomEntityType.DEFAULT;
        if(entityType != null){
            // A null entity type means DEFAULT. Otherwise the upper-cased value must name a
            // CustomEntityType constant, or valueOf throws IllegalArgumentException.
            toRet =CustomModuleConstants.CustomEntityType.valueOf(entityType.toUpperCase());
        }
        return toRet;
    }

    public String getModuleEntityType() {
        return entityType;
    }

    public boolean isDraft(){
        return "draft".equals(CustomModuleUtil.getStatusName(this.getStatusId()));
    }

    public String getPrimaryField() {
        return primaryField;
    }

    public JSONObject getModuleDetailAsJSON() {
        JSONObject moduleObj = new JSONObject();
        // id is dereferenced here, so this method needs a module with a non-null ENTITY_ID.
        moduleObj.put("id", id.toString());
        moduleObj.put("name", this.getName());
        moduleObj.put("api_plural_name", this.getApiPluralName());
        moduleObj.put("display_name", this.getDisplayValue());
        moduleObj.put("display_plural_name", this.getDisplayPluralName());
        moduleObj.put("entity_type", getModuleEntityType());
        if (this.getIcon() != null) {
            try {
                // If the icon URL cannot be built, the failure is logged at INFO and the response
                // simply has no "icon".
                String iconURL = InlineImageUtil.getInstance().getCacheContentURL("modules", this.getId(), this.getIcon());
                moduleObj.put("icon", new JSONObject().put("content-url", iconURL).put("id", this.getIcon()));
            } catch (Exception exception) {
                LOGGER.log(Level.INFO, "Error while constructing module icon", exception);
            }
        }
        moduleObj.put("primary_field", this.primaryField);
        moduleObj.put("is_default", isDefault);
        moduleObj.put("description", this.description);

        JSONObject features = new JSONObject();
        try {
            // Non-technicians do not see the workflow feature. Every other feature is included for
            // all users.
            Boolean isTechnician = ServiceDeskUtil.getInstance().isTechnician();
            if (getFeatureMap() != null) {
                getFeatureMap().values().forEach(feature -> {
                    if (isTechnician || !"workflow".equals(feature.getName())) {
                        // getFeatureJSON can throw for a feature name that is not an enum
                        // constant. The catch below then ends the loop, keeping only the features
                        // added before it.
                        features.put(feature.getName(), feature.getFeatureJSON());
                    }
                });
            }
        }
        catch(Exception exception){
            LOGGER.log(Level.INFO, "Error while adding features", exception);
        }
        moduleObj.put("features", features);

        JSONObject subEntityObj = new JSONObject();
        // Sub-entities with internal fields are skipped. Entries are keyed by the referenced
        // module's name, so two sub-entities pointing at the same module leave only the last one.
        getSubEntities().values().stream().filter(x -> !x.isInternal()).forEach(subEntity -> {
            JSONObject subEntityAsJSON = subEntity.getAsJSON();
            subEntityObj.put(subEntityAsJSON.getJSONObject("sub_entity").getString("name"), subEntityAsJSON);
        });
        moduleObj.put("sub_entities", subEntityObj);

        JSONArray operations = new JSONArray();

        for(Map.Entry<String, SDOperation> entry :getOperationMap().entrySet()){
            SDOperation sdOperation = entry.getValue();
            // The operation JSON is copied so that resolving default values below does not alter
            // the operation's own stored JSON.
            JSONObject operationJSON = new JSONObject(sdOperation.getOperationJSON().toMap());
            // Default operations are never listed. A non-default operation is listed when it has
            // field attributes, or otherwise when it has a custom function.
            if(!sdOperation.isDefault() && sdOperation.getFieldAttributes() != null && !sdOperation.getFieldAttributes().isEmpty()){
                JSONArray fieldAttributes = operationJSON.getJSONArray("field_attributes");
                for(int i = 0 ; i < fieldAttributes.length() ; i++){
                    JSONObject fieldObj = fieldAttributes.getJSONObject(i);
                    // Only default values whose text starts with "{" are parsed as JSON. If that
                    // object has an "id", the id is resolved through placeholder autofill for an
                    // ADD operation. For example, {"id":"x"} becomes autoFill("x", field, ADD).
                    if(!fieldObj.isNull("default_value") && fieldObj.get("default_value") != null && fieldObj.get("default_value").toString().startsWith("{")){
                        JSONObject defObj = new JSONObject(fieldObj.get("default_value").toString());
                        if(!defObj.isNull("id")){
                            String defaultVal = defObj.getString("id");
                            Field field = EntityFields.getFieldByName(this, fieldObj.getString("field_name"));
                            try {
                                fieldObj.put("default_value", PlaceHolderUtil.autoFill(defaultVal, field, EntityOperation.ADD));
                            } catch (Exception e) {
                                LOGGER.severe("Placeholder failed for field "+field.getName()+ " and id "+ defaultVal);
                                // When autofill fails, the default value is removed so the
                                // response carries no unresolved placeholder.
                                fieldObj.remove("default_value");
                            }
                        }
                    }
                }
                operations.put(operationJSON);
            }
            else if (!sdOperation.isDefault() && sdOperation.getCustomFunction()!=null){
                operations.put(operationJSON);
            }
        }
        moduleObj.put("operations", operations);
        // Status is sent as its id plus the internal name resolved from that id.
        moduleObj.put("status", new JSONObject().put("id", this.getStatusId()).put("internal_name",CustomModuleUtil.getStatusName(this.getStatusId())));
        return moduleObj;
    }

    public CustomPermission getModulePermission(){
        // Only custom modules that are neither sub-forms nor sub-entities carry a permission. All
        // others return null.
        if(this.isCustomModule() && this.getCustomEntityType()!=CustomEntityType.SUB_FORM && this.getCustomEntityType()!=CustomEntityType.SUB_ENTITY) {
            if(customPermission==null) {
                // A null lookup result is not cached, so the lookup repeats on the next call.
                customPermission = CustomPermissionUtil.getCustomPermission(id);
            }
            return customPermission;
        }
        return null;
    }

    public Map<String,SubEntity> getSubEntities() {
        // Fetched from SDConfigurationUtil on every call rather than cached on the module.
        return SDConfigurationUtil.getSubEntitiesMap(this);
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setParentEntity(SDModule parentEntity){
        // Only the parent's name is kept, not a reference to the parent module.
        this.parentEntityName = parentEntity.getName();
    }

    public Set<SDModule> getChildEntities(){
        // Returns the live set, so callers' changes alter this module's children.
        return childEntities;
    }

    public void addChildEntities(SDModule childEntity){
        childEntities.add(childEntity);
    }

    public void removeChildEntity(SDModule childEntity){
        childEntities.remove(childEntity);
    }

    public Map<String, SDOperation> getOperationMap() {
        return operationMap;
    }

    @Override
    protected void addOperations() {
        // The operation list and both maps are recreated on each call, discarding operations from
        // any earlier run.
        this.operationList = new ArrayList<>();
        this.urlTokenVsOperationNameMap = new HashMap<>();
        this.operationMap = new HashMap<>();
        for (int i = 0; i < operations.length(); i++) {

            JSONObject operationJSON = operations.getJSONObject(i);
            // Names are lower-cased, and the URL token gets a single leading underscore. For
            // example, "Approve" becomes "approve" with token "_approve", while "_sync" keeps the
            // token "_sync". A missing name gives "" and the token "_".
            String operationName = operationJSON.optString("name").toLowerCase();
            String urlToken = operationName;
            if (!operationName.startsWith("_")) {
                urlToken = "_" + urlToken;
            }
            // The token is written into the JSON before SDOperation is built from it, so the
            // operation object sees it.
            operationJSON.put("url_token", urlToken);
            // A name that breaks the pattern is only logged. The operation is still registered
            // below.
            if (!NAMING_PATTERN.matcher(operationName).matches()) {
                LOGGER.severe("Incorrect Operation Name: " + operationName + " in entity " + this.getName() + ". Operation Name should only contain lower case, underscore and number. It should begin and end with lower case alphabet.");
            }
            urlTokenVsOperationNameMap.put(urlToken, operationName);

            SDOperation operation = new SDOperation(operationJSON);

            operationList.add(operation);
            operationJSONMap.put(operation, operationJSON);
            // With duplicate names, the later operation replaces the earlier one in both maps, but
            // both remain in operationList.
            operationMap.put(operationName, operation);
        }
    }

    public Long getHelpdeskId() {
        return helpdeskId;
    }
    public boolean isESMModule(){
        return isESMModule;
    }
    public JSONObject getGeneralConfigurations(){
        // Returns the stored object itself, so changes made by a caller affect this module.
        return configuration;
    }
}
