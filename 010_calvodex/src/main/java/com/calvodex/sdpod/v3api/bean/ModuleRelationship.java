/*
 * Wraps one relationship's JSON with typed getters and setters that read and write keys through
 * the inherited put and opt. Every getter reads through valueOf, so a missing key and an explicit
 * JSON null both come back as Java null. String, JSONObject and JSONArray getters cast the raw
 * value, so a value of another type throws ClassCastException. Nested objects such as
 * source_module, category and association_type are read either whole or by their "id" through
 * idOf.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A relationship between two modules (entities): its source and destination module, each with the API
 * name, plural name, display name, criteria and filter it goes by on the other side; its association
 * type, cardinality, category and the table that holds its links.
 */
public class ModuleRelationship extends EntityBeanObject {

    /** The fields of a module relationship, by their names in its entity. */
    public enum ModuleRelationshipField {
        SOURCE_MODULE, DESTINATION_MODULE, CATEGORY, ASSOCIATION_TYPE, SOURCE_CRITERIA, DESTINATION_CRITERIA, SOURCE_FILTER,
        DESTINATION_FILTER;

        /**
         * Gives the constant's name in lower case, e.g. SOURCE_MODULE gives "source_module", the
         * same key its getters and setters use.
         */
        public String getName() {
            return name().toLowerCase();
        }
    }

    private Object valueOf(String key) {
        // opt gives null for a missing key but JSONObject.NULL for a key stored as null; the next
        // line turns both into null.
        Object value = opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    private Long idOf(String key) {
        Object value = valueOf(key);
        // Gives null unless the value is an object holding "id". The id goes through toString, so
        // both 42 and "42" give 42L; a non-numeric id throws NumberFormatException.
        return value instanceof JSONObject && ((JSONObject) value).has("id") ? Long.valueOf(((JSONObject) value).get("id").toString()) : null;
    }

    public String getName() {
        return (String) valueOf("name");
    }

    public String getTableName() {
        return (String) valueOf("table_name");
    }

    public String getCardinality() {
        return (String) valueOf("cardinality");
    }

    /** A relationship that the product ships (is_default), which is never deleted. */
    public boolean isDefault() {
        // Only a stored Boolean true counts: a missing key, a null or the string "true" each give
        // false.
        return Boolean.TRUE.equals(valueOf("is_default"));
    }

    public boolean isNotActive() {
        // Uses the same rule as isDefault: anything but a stored Boolean true gives false.
        return Boolean.TRUE.equals(valueOf("not_active"));
    }

    public Long getCategoryId() {
        return idOf("category");
    }

    public Long getAssociationTypeID() {
        return idOf("association_type");
    }

    public AssociationTypeBean getAssociationType() {
        Object value = valueOf("association_type");
        // A bean stored by setAssociationType is given back as the same instance, so changes to it
        // change this relationship.
        if (value == null || value instanceof AssociationTypeBean) {
            return (AssociationTypeBean) value;
        }
        // A plain JSON object is copied key by key into a new bean, so setting keys on the copy
        // leaves the stored object as it was.
        AssociationTypeBean bean = new AssociationTypeBean();
        // Any stored value that is neither a bean nor a JSONObject fails this cast.
        JSONObject json = (JSONObject) value;
        for (String key : json.keySet()) {
            bean.put(key, json.get(key));
        }
        return bean;
    }

    public void setAssociationType(AssociationTypeBean associationType) {
        put("association_type", associationType);
    }

    public JSONObject getSourceModule() {
        return (JSONObject) valueOf("source_module");
    }

    public Long getSourceModuleID() {
        return idOf("source_module");
    }

    public JSONArray getSourceCriteria() {
        return (JSONArray) valueOf("source_criteria");
    }

    public JSONObject getDestinationModule() {
        return (JSONObject) valueOf("destination_module");
    }

    public Long getDestinationModuleID() {
        return idOf("destination_module");
    }

    public JSONArray getDestinationCriteria() {
        return (JSONArray) valueOf("destination_criteria");
    }

    public void setDestinationModule(JSONObject module) {
        put("destination_module", module);
    }

    public void setDestinationCriteria(JSONArray criteria) {
        put("destination_criteria", criteria);
    }

    public void setSourceModule(JSONObject module) {
        put("source_module", module);
    }

    public void setSourceCriteria(JSONArray criteria) {
        put("source_criteria", criteria);
    }

    public void setCardinality(String cardinality) {
        put("cardinality", cardinality);
    }

    public String getSourceApiName() {
        return (String) valueOf("source_api_name");
    }

    public void setSourceApiName(String value) {
        put("source_api_name", value);
    }

    public String getSourceApiPluralName() {
        return (String) valueOf("source_api_plural_name");
    }

    public void setSourceApiPluralName(String value) {
        put("source_api_plural_name", value);
    }

    public String getSourceDisplayName() {
        return (String) valueOf("source_display_name");
    }

    public void setSourceDisplayName(String value) {
        put("source_display_name", value);
    }

    public String getSourceFilter() {
        return (String) valueOf("source_filter");
    }

    public void setSourceFilter(String value) {
        put("source_filter", value);
    }

    public String getDestinationApiName() {
        return (String) valueOf("destination_api_name");
    }

    public void setDestinationApiName(String value) {
        put("destination_api_name", value);
    }

    public String getDestinationApiPluralName() {
        return (String) valueOf("destination_api_plural_name");
    }

    public void setDestinationApiPluralName(String value) {
        put("destination_api_plural_name", value);
    }

    public String getDestinationDisplayName() {
        return (String) valueOf("destination_display_name");
    }

    public void setDestinationDisplayName(String value) {
        put("destination_display_name", value);
    }

    public String getDestinationFilter() {
        return (String) valueOf("destination_filter");
    }

    public void setDestinationFilter(String value) {
        put("destination_filter", value);
    }
}
