package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/** The request statuses (StatusDefinition): by id, by name, the completed ones. */
public class StatusUtil {

    private static final StatusUtil INSTANCE = new StatusUtil();

    public static StatusUtil getInstance() {
        return INSTANCE;
    }

    private Iterator statusRows(Criteria criteria) throws Exception {
        return DataAccess.get("StatusDefinition", criteria).getRows("StatusDefinition");
    }

    /** The statuses, id to name: only the pending ones when asked, else all. */
    public HashMap getStatusDefinition(boolean onlyPending) throws Exception {
        HashMap statuses = new HashMap();
        Iterator rows = statusRows(onlyPending ? new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL) : null);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            statuses.put(row.get("STATUSID"), row.get("STATUSNAME"));
        }
        return statuses;
    }

    /** The ids of the statuses that complete a request (not pending: resolved, closed, cancelled). */
    public ArrayList getCompletedStatusIDs() throws Exception {
        ArrayList ids = new ArrayList();
        Iterator rows = statusRows(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.FALSE, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).get("STATUSID"));
        }
        return ids;
    }

    /** The id of the status of that internal name, of the help desk when one is given; null for none. */
    public Long getStatusID(String internalName, Long helpdeskId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), internalName, QueryConstants.EQUAL);
        if (helpdeskId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
        }
        Iterator rows = statusRows(criteria);
        return rows.hasNext() ? (Long) ((Row) rows.next()).get("STATUSID") : null;
    }

    /** The status as the API refers to it: its id and name (with its internal name when asked); null for an unknown id. */
    public JSONObject getTrimmedStatusForAPI(Long statusId, boolean withInternalName) throws Exception {
        Iterator rows = statusRows(new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL));
        if (statusId == null || !rows.hasNext()) {
            return null;
        }
        Row row = (Row) rows.next();
        JSONObject status = new JSONObject().put("id", String.valueOf(row.get("STATUSID"))).put("name", row.get("STATUSNAME"));
        if (withInternalName) {
            status.put("internal_name", row.get("INTERNALNAME"));
        }
        return status;
    }
}
