/*
 * Builds a list-style API response from JSON rows. The full constructor copies each row into an
 * array passed to setData, adds the messages, stores the has-more flag and row count on the
 * ListInfo, and marks the response as bulk. getResultJSON then writes the original JSONArray under
 * the entity or relationship name, along with a "list_info" object and whatever
 * appendResponseObject adds for the operation.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListResponse extends EntityOrRelationshipResponse {

    protected ListInfo listInfo;
    private JSONArray rows;

    public ListResponse(String entityOrRelName) {
        super(entityOrRelName);
    }
    
    public ListResponse(String entityOrRelName, ListInfo listInfo) {
        super(entityOrRelName);
        this.listInfo = listInfo;
    }

    public ListResponse(String entityOrRelName, JSONArray rows, ListInfo listInfo, EntityMessages messages, int rowCount, boolean hasMore) {
        super(entityOrRelName);
        this.listInfo = listInfo;
        this.rows = rows;
        int len = rows.length();
        JSONObject[] rowsArr = new JSONObject[len];
        for (int i=0; i<len; i++) {
            rowsArr[i] = rows.getJSONObject(i);
        }
        setData(rowsArr);

        addMessages(messages);
        // listInfo is dereferenced here without a check, so this constructor needs a non-null
        // ListInfo; rows is also read above, so it must be non-null too.
        listInfo.setHasMoreRows(hasMore);
        listInfo.setRowCount(rowCount);
        isbulk=true;
    }

    @Override
    public JSONObject getResultJSON(EntityOperation operation) {

        JSONObject obj = new JSONObject();
        obj.put(entityOrRelationshipName, rows);
        obj.put("list_info", listInfo.getListInfo());
        appendResponseObject(obj, operation);
        return obj;
    }

    public void setTotalCount(long count) {
        this.listInfo.setTotalCount(count);
    }
}
