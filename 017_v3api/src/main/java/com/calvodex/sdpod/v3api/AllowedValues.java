package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A list of value maps, written as a JSON array under the entity name.
 */
public class AllowedValues extends ListResponse {

    private List<HashMap<String, Object>> allowedValues = new ArrayList<>();

    public AllowedValues(String entity) {
        super(entity);
    }

    public AllowedValues(String entity, ListInfo listInfo) {
        super(entity, listInfo);
    }

    /**
     * Add the allowed value to the top of allowed values list.
     *
     * @param tempMap
     */
    public void addFirst(HashMap<String, Object> tempMap) {
        // Shifts existing entries down. Insertion order is kept in the output.
        this.allowedValues.add(0, tempMap);
    }

    /**
     * Add the allowed value to the list of allowed values.
     *
     * @param tempMap
     */
    public void add(HashMap<String, Object> tempMap) {
        this.allowedValues.add(tempMap);
    }

    /**
     * Returns all allowed values in a List of key value map object.
     *
     * @return
     */
    public List<HashMap<String, Object>> get() {
        // Returns the live list, so changes through it show up in the output.
        return this.allowedValues;
    }

    /**
     * Returns list of allowed values for the particular field
     *
     * @return JSONObject with allowed values
     */
    public JSONObject getAllowedValuesAsJSON() {

        JSONObject resultJSON = new JSONObject();
        // Keyed by the entity name, unlike the static variant, which always uses "allowed_values".
        resultJSON.put(entityOrRelationshipName, this.allowedValues);

        return resultJSON;
    }

    public static JSONObject getAllowedValuesAsJSON(AllowedValues allowedValues) {
        return new JSONObject().put("allowed_values", allowedValues.get());
    }

    @Override
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject toRet = this.getAllowedValuesAsJSON();
        // list_info is added only when listInfo was given.
        if (this.listInfo != null)
            toRet.put("list_info", listInfo.getListInfo());
        this.appendResponseObject(toRet, operation);
        return toRet;
    }
}
