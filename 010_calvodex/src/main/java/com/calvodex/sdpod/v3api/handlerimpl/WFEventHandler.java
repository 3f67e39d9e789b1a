/*
 * Handler for workflow events that serves them from a cache and shows a localized display name for
 * each. It adds display_name to the fields offered for allowed values. It fills each partial-data
 * record's display_name by finding the matching WFEvent row in the cached DataObject and resolving
 * that row's DISPLAY_NAME through i18n. Errors are logged as workflow errors before default
 * handling.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFEventHandler extends CachedEntityHandler {
    public WFEventHandler(Entity entity) {
        super(entity);
    }


    @Override
    protected String[] getFieldsForAllowedValues()
    {
        String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
        // display_name is appended.
        ArrayList<String> fieldsList = new ArrayList<String>(Arrays.asList(parentAllowedFieldsArray));
        fieldsList.add("display_name");
        return fieldsList.toArray(new String[0]);
    }
    @Override
    public JSONArray getPartialData( Object[] valArr, String fieldName ) throws Exception {
        JSONArray events = super.getPartialData(valArr, fieldName);
        // The entity field named by fieldName supplies the table and column that each record's id
        // is matched against.
        Field critField = EntityFields.getFieldByName(entity, fieldName);
        for(int i = 0; i < events.length(); i++){
            // The cached DataObject is fetched again on every iteration rather than once before
            // the loop.
            DataObject dobj = getFromCache();
            JSONObject temp = events.getJSONObject(i);
            Criteria crit = new Criteria(Column.getColumn(critField.getTableName(), critField.getColumnName()), temp.get("id"), 0);
            // The stored DISPLAY_NAME is an i18n key; it is resolved to the user's language before
            // being written into the record.
            Row row  = dobj.getRow("WFEvent",crit);
            String displayName = SDPAPIUtil.getI18NString(row.getString("DISPLAY_NAME"));
            temp.put("display_name", displayName);
        }
        return events;
    }

    /**
     * record debug logs for any workflow specific errors
     */
    @Override
    protected void handleError(APIRequest apiRequest,Exception exception){
        // Logging comes first so the workflow error is recorded even if the parent's handling
        // throws.
        WorkFlowRuleUtil.logWorkflowError(apiRequest,exception,WFEventHandler.class.getSimpleName());
        super.handleError(apiRequest, exception);
    }
}
