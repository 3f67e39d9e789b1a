package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

/**
 * The configuration items a request is associated with, which no file of the tree held: from its rows
 * (WorkOrderToCI) or from its bean (configuration_items), and whether they changed.
 */
public class WorkOrderToCIUtil {

    private static final WorkOrderToCIUtil INSTANCE = new WorkOrderToCIUtil();

    public static WorkOrderToCIUtil getInstance() {
        return INSTANCE;
    }

    /** The CIs of the request's WorkOrderToCI rows in the data object (none when it holds none). */
    public Long[] getAssociatedCIIDs(DataObject woDO) throws Exception {
        List<Long> ids = new ArrayList<>();
        if (woDO != null && woDO.containsTable("WorkOrderToCI")) {
            for (Iterator rows = woDO.getRows("WorkOrderToCI"); rows.hasNext(); ) {
                ids.add((Long) ((Row) rows.next()).get("CIID"));
            }
        }
        return ids.toArray(new Long[0]);
    }

    /** The CIs the bean's configuration_items refer to (each a record with its id, or an id). */
    public Long[] getAssociatedCIIDsfromBean(WorkOrder woBean) {
        List<Long> ids = new ArrayList<>();
        JSONArray items = woBean.optJSONArray("configuration_items");
        for (int i = 0; items != null && i < items.length(); i++) {
            Object item = items.opt(i);
            if (item instanceof JSONObject && ((JSONObject) item).has("id") && !((JSONObject) item).isNull("id")) {
                ids.add(((JSONObject) item).optLong("id"));
            } else if (item instanceof Number) {
                ids.add(((Number) item).longValue());
            }
        }
        return ids.toArray(new Long[0]);
    }

    /** Whether the two sets of CIs differ (none and no CIs are the same). */
    public Boolean isCIAssociationChanged(Long[] oldCIs, Long[] newCIs) {
        return !new HashSet<>(oldCIs == null ? new ArrayList<Long>() : Arrays.asList(oldCIs))
                .equals(new HashSet<>(newCIs == null ? new ArrayList<Long>() : Arrays.asList(newCIs)));
    }
}
