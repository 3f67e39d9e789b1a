package com.calvodex.servicedesk.customfilter.module;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The solutions' search and filter criteria, as the solutions' records keep their dates. */
public class SolutionFilterImpl {

    /** A solution's review or expiry date that is not set is kept as -1 (SolutionHandler.handleNotNullValues). */
    private static final List<String> DATES_KEPT_AS_MINUS_ONE = Arrays.asList("review_date", "expiry_date");

    /**
     * The criteria (one object or an array, each with its "children") where a condition asks for an empty
     * review or expiry date ("is" or "is not" with no value) asks for -1, the value that stands for it.
     */
    public static Object getModifiedDateFieldCriteria(Object criteria, Entity entity) {
        if (criteria instanceof JSONArray) {
            JSONArray array = (JSONArray) criteria;
            for (int i = 0; i < array.length(); i++) {
                getModifiedDateFieldCriteria(array.opt(i), entity);
            }
        } else if (criteria instanceof JSONObject) {
            JSONObject condition = (JSONObject) criteria;
            String field = condition.optString("field");
            int dot = field.indexOf('.');
            field = dot > -1 ? field.substring(0, dot) : field;
            String operation = condition.optString("condition");
            if (DATES_KEPT_AS_MINUS_ONE.contains(field) && entity.getFieldByName(field) != null
                    && ("is".equalsIgnoreCase(operation) || "is not".equalsIgnoreCase(operation))
                    && condition.isNull("value") && condition.isNull("values")) {
                condition.put("value", "-1");
            }
            getModifiedDateFieldCriteria(condition.opt("children"), entity);
        }
        return criteria;
    }
}
