package com.calvodex.servicedesk.workorder.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EventType;

/**
 * The checks of a request's values, which no file of the tree held: whether it may be closed, the fields that
 * must be filled to close it being the Close_Mandatory rows of module "Request" marked mandatory (as the purchase
 * orders keep theirs under "Purchase_Order"), each named by the request's field (an additional field as
 * udf_fields.NAME).
 */
public class WorkOrderValidationUtil {

    private static final WorkOrderValidationUtil INSTANCE = new WorkOrderValidationUtil();

    public static WorkOrderValidationUtil getInstance() {
        return INSTANCE;
    }

    /** The fields the request must have filled to close. */
    public List<String> getCloseMandatoryFields() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Close_Mandatory", "MODULE"), "Request", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Close_Mandatory", "MANDATORY"), Boolean.TRUE, QueryConstants.EQUAL));
        List<String> fields = new ArrayList<>();
        for (Iterator rows = DataAccess.get("Close_Mandatory", criteria).getRows("Close_Mandatory"); rows.hasNext(); ) {
            fields.add((String) ((Row) rows.next()).get("FIELD_NAME"));
        }
        return fields;
    }

    /** Whether the request may close: the fields it must have filled and has not are added to toFillFields. */
    public boolean checkClosability(WorkOrder woBean, ArrayList toFillFields, EventType eventType) throws Exception {
        for (String field : getCloseMandatoryFields()) {
            Object value = field.startsWith("udf_fields.")
                    ? (woBean.optJSONObject("udf_fields") == null ? null : woBean.optJSONObject("udf_fields").opt(field.substring("udf_fields.".length())))
                    : woBean.opt(field);
            if (!isFilled(value) && !toFillFields.contains(field)) {
                toFillFields.add(field);
            }
        }
        return toFillFields.isEmpty();
    }

    private static boolean isFilled(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return false;
        }
        if (value instanceof String) {
            return !((String) value).trim().isEmpty();
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() > 0;
        }
        if (value instanceof JSONObject) {
            JSONObject ref = (JSONObject) value;
            return ref.has("id") ? !ref.isNull("id") : ref.length() > 0;
        }
        return true;
    }
}
