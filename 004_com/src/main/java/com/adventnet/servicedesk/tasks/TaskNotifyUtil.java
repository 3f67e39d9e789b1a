package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Which tasks to tell that they may start: a task depends on its parents (Task_Dependencies: TASKID the parent,
 * CHILD_TASKID the dependent), and a dependent is told once none of its parents is pending any more.
 */
public class TaskNotifyUtil {

    private static final TaskNotifyUtil INSTANCE = new TaskNotifyUtil();

    public static TaskNotifyUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The dependencies among the tasks with their TaskDetails rows. Dependencies tie only tasks of one parent (the
     * module's record, or none for general tasks), so all of them are read; the callers start from one task.
     */
    public DataObject getNotifyDependsDO(String module, Long moduleId) throws Exception {
        DataObject dependencies = DataAccess.get("Task_Dependencies", (Criteria) null);
        Set<Object> taskIds = new HashSet<>();
        for (Iterator rows = dependencies.getRows("Task_Dependencies"); rows.hasNext();) {
            Row row = (Row) rows.next();
            taskIds.add(row.get("TASKID"));
            taskIds.add(row.get("CHILD_TASKID"));
        }
        if (!taskIds.isEmpty()) {
            dependencies.merge(DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), QueryConstants.IN)));
        }
        return dependencies;
    }

    /** The tasks that depend on the task. */
    public ArrayList getTaskDependentsList(DataObject dependsDO, Long taskId) throws Exception {
        ArrayList dependents = new ArrayList();
        for (Iterator rows = dependsDO.getRows("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), taskId, QueryConstants.EQUAL)); rows.hasNext();) {
            dependents.add(((Row) rows.next()).get("CHILD_TASKID"));
        }
        return dependents;
    }

    /** Each dependent's parents. */
    public HashMap getDependentsParentMap(DataObject dependsDO, ArrayList dependents) throws Exception {
        HashMap parents = new HashMap();
        for (Object dependent : dependents) {
            ArrayList ofDependent = new ArrayList();
            for (Iterator rows = dependsDO.getRows("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), dependent, QueryConstants.EQUAL)); rows.hasNext();) {
                ofDependent.add(((Row) rows.next()).get("TASKID"));
            }
            parents.put(dependent, ofDependent);
        }
        return parents;
    }

    /** The parents of the dependents whose status is still pending. */
    public ArrayList getPendingParents(DataObject dependsDO, ArrayList dependents) throws Exception {
        ArrayList pending = new ArrayList();
        for (Object ofDependent : getDependentsParentMap(dependsDO, dependents).values()) {
            for (Object parent : (ArrayList) ofDependent) {
                Row task = dependsDO.getRow("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), parent, QueryConstants.EQUAL));
                if (task != null && !pending.contains(parent) && HdServiceDeskUtil.getInstance().getIsPending((Long) task.get("STATUSID"))) {
                    pending.add(parent);
                }
            }
        }
        return pending;
    }

    /** The dependents none of whose parents is still pending. */
    public ArrayList getCanNotifyDependents(ArrayList dependents, HashMap parents, ArrayList pendingParents) {
        ArrayList canNotify = new ArrayList();
        for (Object dependent : dependents) {
            ArrayList ofDependent = (ArrayList) parents.get(dependent);
            if (ofDependent == null || ofDependent.stream().noneMatch(pendingParents::contains)) {
                canNotify.add(dependent);
            }
        }
        return canNotify;
    }

    /** The dependents of the task that may start now. */
    public ArrayList getDependentsToNotify(DataObject dependsDO, long taskId) throws Exception {
        ArrayList dependents = getTaskDependentsList(dependsDO, taskId);
        return getCanNotifyDependents(dependents, getDependentsParentMap(dependsDO, dependents), getPendingParents(dependsDO, dependents));
    }
}
