package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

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

    /**
     * The tasks the signed-in user sees: those of his sites (or of no site) and his own; null (no bound) for a
     * user mapped to no site.
     */
    public Criteria getScopeCriteriaForUser() throws Exception {
        Criteria siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("TaskDetails", "SITEID");
        if (siteCriteria == null) {
            return null;
        }
        return siteCriteria.or(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
    }

    /**
     * A module report's column of its records' tasks that the user sees: the ids (TASKID) of baseTable's tasks
     * mapped to the module's records. entityTableDetails: the mapping table, its column of the record's id, the
     * module's table, that table's id column, and the table that bounds the module's records (the module's table or
     * one sharing its id column).
     */
    public DerivedColumn getDerivedColumnForModuleReports(String[] entityTableDetails, String baseTable, String module) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
        query.addSelectColumn(Column.getColumn(baseTable, "TASKID"));
        query.addJoin(new Join(baseTable, entityTableDetails[0], new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
        query.addJoin(new Join(entityTableDetails[0], entityTableDetails[2], new String[]{entityTableDetails[1]}, new String[]{entityTableDetails[3]}, Join.INNER_JOIN));
        if (!entityTableDetails[4].equals(entityTableDetails[2])) {
            query.addJoin(new Join(entityTableDetails[2], entityTableDetails[4], new String[]{entityTableDetails[3]}, new String[]{entityTableDetails[3]}, Join.INNER_JOIN));
        }
        Criteria scope = getScopeCriteriaForUser();
        if (scope != null && "TaskDetails".equals(baseTable)) {
            query.setCriteria(scope);
        }
        return new DerivedColumn("TASKID", query);
    }
}
