package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Task templates (TaskTemplateDetails) and the modules whose templates use them. */
public class TaskTemplateUtil {

    private TaskTemplateUtil() {
    }

    /**
     * The modules each task template is associated with, by template id: "request" when a request template lists it
     * (RequestTaskTemplate). A template that no module uses maps to an empty list.
     */
    public static Map<Long, List<String>> getAssociatedModulesMap(List<Long> taskTemplateIds) throws Exception {
        Map<Long, List<String>> modules = new HashMap<>();
        if (taskTemplateIds == null || taskTemplateIds.isEmpty()) {
            return modules;
        }
        for (Long id : taskTemplateIds) {
            modules.put(id, new ArrayList<>());
        }
        Iterator rows = DataAccess.get("RequestTaskTemplate", new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"), taskTemplateIds.toArray(), QueryConstants.IN)).getRows("RequestTaskTemplate");
        while (rows.hasNext()) {
            List<String> list = modules.get((Long) ((Row) rows.next()).get("TEMPLATEID"));
            if (list != null && !list.contains("request")) {
                list.add("request");
            }
        }
        return modules;
    }
}
