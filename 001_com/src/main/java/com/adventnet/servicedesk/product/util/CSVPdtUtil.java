package com.adventnet.servicedesk.product.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import java.util.Vector;

import org.json.JSONObject;

/**
 * What the products' CSV import (CSVProductUtil) writes to its error files and checks of a row: the row as a line,
 * a failed API call's message, and whether a value suits its additional field.
 */
public class CSVPdtUtil {

    private static final CSVPdtUtil INSTANCE = new CSVPdtUtil();

    public static CSVPdtUtil getInstance() {
        return INSTANCE;
    }

    /** The row's values separated by commas; "" for no row. */
    public String getStringData(Vector data) {
        return data == null ? "" : String.join(",", data);
    }

    /** A failed API call's first message, as WorkOrderAPIUtil gives it. */
    public JSONObject getMessageObjectForAPIFailure(APIRequest apiRequest) throws Exception {
        return WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
    }

    /**
     * Whether the value suits the additional field of that column (udfFields as ServiceDeskUtil.getUserDefinedFields
     * gives them: 0 the data types, 3 the column names): a number for a LONG or DOUBLE field; an empty value, a text
     * or a date (read later with its format) and a column that is no field pass.
     */
    public boolean validateUDFField(String columnName, String value, Vector udfFields) {
        if (value == null || value.trim().isEmpty() || udfFields == null || udfFields.size() < 4) {
            return true;
        }
        int index = ((Vector) udfFields.get(3)).indexOf(columnName);
        if (index < 0) {
            return true;
        }
        String type = String.valueOf(((Vector) udfFields.get(0)).get(index));
        try {
            if ("LONG".equals(type)) {
                Long.parseLong(value.trim());
            } else if ("DOUBLE".equals(type)) {
                Double.parseDouble(value.trim());
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
