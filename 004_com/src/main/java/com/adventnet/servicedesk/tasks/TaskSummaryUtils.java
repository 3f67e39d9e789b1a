package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;

import java.util.Calendar;

/** The tasks' summaries: which tasks count as pending and which as completed. */
public class TaskSummaryUtils {

    private static final TaskSummaryUtils INSTANCE = new TaskSummaryUtils();

    public static TaskSummaryUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The criteria on TaskDetails of the completed tasks (or, for false, of the pending ones): a task is completed in
     * a status that is not pending; by the closing rules, when they are asked for and say "closed", only in Closed.
     */
    public Criteria getPendingCompletedTasksCriteria(boolean completed, boolean byClosingRules) throws Exception {
        Column status = Column.getColumn("TaskDetails", "STATUSID");
        if (byClosingRules && "closed".equals(TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus())) {
            return new Criteria(status, HdServiceDeskUtil.getInstance().getStatusID("Closed"), completed ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL);
        }
        return new Criteria(status, StatusUtil.getInstance().getCompletedStatusIDs().toArray(), completed ? QueryConstants.IN : QueryConstants.NOT_IN);
    }

    /** The tasks' query: every column of TaskDetails, or only those a list of tasks shows. */
    public SelectQuery getSelectQueryForTaskDetails(boolean allColumns) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskDetails"));
        if (allColumns) {
            sq.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        } else {
            for (String column : new String[]{"TASKID", "TITLE", "MODULE", "STATUSID", "OWNERID", "GROUPID", "SITEID", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME"}) {
                sq.addSelectColumn(Column.getColumn("TaskDetails", column));
            }
        }
        return sq;
    }

    /**
     * The tasks of a filter: ALLTASKS (none: null), MYTASKS (the user's), TODAYTASKS (scheduled to start today),
     * MYTASKSTODAY (the user's of today); null for a filter of no such name.
     */
    public Criteria getTaskCriteriaForType(String type) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        if ("MYTASKS".equals(type)) {
            return getCriteriaForType("All", "All", userId);
        } else if ("TODAYTASKS".equals(type)) {
            return getCriteriaForType("All", "Today", null);
        } else if ("MYTASKSTODAY".equals(type)) {
            return getCriteriaForType("All", "Today", userId);
        }
        return null;
    }

    /**
     * The tasks by status (All, Pending, Completed), by scheduled start (All, Today) and by owner (null: anyone's);
     * null when nothing bounds them.
     */
    public Criteria getCriteriaForType(String status, String date, Long ownerId) throws Exception {
        Criteria criteria = null;
        if ("Pending".equals(status) || "Completed".equals(status)) {
            criteria = getPendingCompletedTasksCriteria("Completed".equals(status), false);
        }
        if ("Today".equals(date)) {
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            Column startTime = Column.getColumn("TaskDetails", "SCHEDULEDSTARTTIME");
            Criteria today = new Criteria(startTime, start.getTimeInMillis(), QueryConstants.GREATER_EQUAL)
                    .and(new Criteria(startTime, start.getTimeInMillis() + 24L * 60 * 60 * 1000, QueryConstants.LESS_THAN));
            criteria = criteria == null ? today : criteria.and(today);
        }
        if (ownerId != null) {
            Criteria owner = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), ownerId, QueryConstants.EQUAL);
            criteria = criteria == null ? owner : criteria.and(owner);
        }
        return criteria;
    }

    /** The scope of a project's tasks (entity: where they are shown): the given scope within the user's tasks. */
    public Criteria getProjectScopeCriteria(Criteria scopeCriteria, String entity) throws Exception {
        Criteria userScope = TaskScopeUtils.getInstance().getScopeCriteriaForUser();
        if (scopeCriteria == null) {
            return userScope;
        }
        return userScope == null ? scopeCriteria : scopeCriteria.and(userScope);
    }
}
