package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A task's dependencies (Task_Dependencies: TASKID the parent, CHILD_TASKID the task that waits for it): a task is
 * not reopened while a child is completed, nor completed while a parent is pending.
 */
public class TaskDependencyUtil {

    private static final TaskDependencyUtil INSTANCE = new TaskDependencyUtil();

    public static TaskDependencyUtil getInstance() {
        return INSTANCE;
    }

    private List<Long> getStatuses(String ofColumn, Long taskId, String otherColumn) throws Exception {
        List<Object> related = new ArrayList<>();
        for (Iterator rows = DataAccess.get("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", ofColumn), taskId, QueryConstants.EQUAL)).getRows("Task_Dependencies"); rows.hasNext();) {
            related.add(((Row) rows.next()).get(otherColumn));
        }
        List<Long> statuses = new ArrayList<>();
        if (!related.isEmpty()) {
            for (Iterator rows = DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), related.toArray(), QueryConstants.IN)).getRows("TaskDetails"); rows.hasNext();) {
                statuses.add((Long) ((Row) rows.next()).get("STATUSID"));
            }
        }
        return statuses;
    }

    /** Whether a task that waits for this one is completed (its status not pending). */
    public Boolean hasCompletedChildTask(Long taskId, boolean ignored) throws Exception {
        for (Long status : getStatuses("TASKID", taskId, "CHILD_TASKID")) {
            if (!HdServiceDeskUtil.getInstance().getIsPending(status)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a task this one waits for is still pending. */
    public Boolean hasUnCompletedParentTask(Long taskId, boolean ignored) throws Exception {
        for (Long status : getStatuses("CHILD_TASKID", taskId, "TASKID")) {
            if (HdServiceDeskUtil.getInstance().getIsPending(status)) {
                return true;
            }
        }
        return false;
    }
}
