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
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.message.EntityMessages;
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

    /**
     * The request checked against its template's layout for the user type in the mode (add, edit, view): the
     * additional fields (udf_fields) that the layout does not hold are taken off the request; with messages, each
     * field that the layout makes mandatory and the request leaves empty is reported (4012). A request without a
     * template, or a template without a layout, is left as it is. The user is the one whose labels the layout
     * takes (null: the system's).
     */
    public void validateTemplateFields(WorkOrder woBean, EntityMessages messages, String mode, String userType, Long userId) throws Exception {
        Long templateId = woBean == null ? null : woBean.getTemplateID();
        if (templateId == null) {
            return;
        }
        JSONObject layout = userId == null ? WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, mode, userType)
                : WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, userId, mode, userType);
        if (layout == null || layout.length() == 0) {
            return;
        }
        JSONObject udfs = woBean.optJSONObject("udf_fields");
        if (udfs != null) {
            for (String udf : new ArrayList<>(udfs.keySet())) {
                if (!layout.has(udf)) {
                    udfs.remove(udf);
                }
            }
        }
        if (messages != null) {
            for (String field : layout.keySet()) {
                if (layout.getJSONObject(field).optBoolean("is_mandatory")) {
                    Object value = udfs != null && udfs.has(field) ? udfs.opt(field) : woBean.opt(field);
                    if (!isFilled(value)) {
                        messages.addFailure(4012, field);
                    }
                }
            }
        }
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

    /** The id of the record that the bean's field refers to; an id of 0 is no reference (null). */
    protected Long getReferEntityID(EntityBeanObject bean, String field) {
        JSONObject ref = bean.optJSONObject(field);
        long id = ref == null ? 0 : ref.optLong("id");
        return id == 0 ? null : id;
    }

    /** A value of the bean's section (a field holding an object), or null. */
    protected Object getSectionValue(EntityBeanObject bean, String section, String key) {
        JSONObject value = bean.optJSONObject(section);
        return value == null ? null : value.opt(key);
    }

    /** Refers the bean's field to the entity's record of the id (JSON null for none). */
    protected void setReferEntityID(EntityBeanObject bean, String field, String entity, Long id) throws Exception {
        bean.put(field, id == null ? JSONObject.NULL : WorkOrder.toReference(entity, id));
    }
}
