package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The scope of a module's tasks: a request's, problem's or change's tasks (WorkOrderToTaskDetails,
 * ProblemToTaskDetails, ChangeToTaskDetails, as TaskUtil maps them) follow their parent's site.
 */
public class TaskScopeUtils {

    private static final TaskScopeUtils INSTANCE = new TaskScopeUtils();

    private static final Map<String, String[]> PARENT_TABLES = new HashMap<>();

    static {
        PARENT_TABLES.put("request", new String[]{"WorkOrderToTaskDetails", "WORKORDERID"});
        PARENT_TABLES.put("problem", new String[]{"ProblemToTaskDetails", "PROBLEMID"});
        PARENT_TABLES.put("change", new String[]{"ChangeToTaskDetails", "CHANGEID"});
    }

    public static TaskScopeUtils getInstance() {
        return INSTANCE;
    }

    /**
     * On a change of the parent's site, its tasks move to the new site and lose their group and owner (both
     * belonged to the old site's scope; the parent's new group assigns them again).
     */
    public void modifyGroupTechOnSiteChange(Long siteId, Long parentId, String module) throws Exception {
        String[] mapping = PARENT_TABLES.get(module);
        if (mapping == null || parentId == null) {
            return;
        }
        List<Object> taskIds = new ArrayList<>();
        for (Iterator rows = DataAccess.get(mapping[0], new Criteria(Column.getColumn(mapping[0], mapping[1]), parentId, QueryConstants.EQUAL)).getRows(mapping[0]); rows.hasNext();) {
            taskIds.add(((Row) rows.next()).get("TASKID"));
        }
        if (taskIds.isEmpty()) {
            return;
        }
        UpdateQuery update = new UpdateQueryImpl("TaskDetails");
        update.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), QueryConstants.IN));
        update.setUpdateColumn("SITEID", siteId);
        update.setUpdateColumn("GROUPID", null);
        update.setUpdateColumn("OWNERID", null);
        DataAccess.update(update);
    }
}
