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

    /**
     * Puts into the task's JSON its dependencies: "dependencies" {parent_tasks, child_tasks}, each a list of {id}
     * from Task_Dependencies (TASKID the parent, CHILD_TASKID the task that waits). Only the first task of the
     * list is this JSON's.
     */
    public static void addDependencyDetails(com.calvodex.sdpod.v3api.APIRequest apiRequest, List<Long> taskIds, com.calvodex.sdpod.v3api.bean.EntityBeanObject taskJSON) throws Exception {
        if (taskIds == null || taskIds.isEmpty() || taskIds.get(0) == null) {
            return;
        }
        Long taskId = taskIds.get(0);
        org.json.JSONArray parents = new org.json.JSONArray();
        for (Iterator rows = DataAccess.get("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), taskId, QueryConstants.EQUAL)).getRows("Task_Dependencies"); rows.hasNext();) {
            parents.put(new org.json.JSONObject().put("id", ((Row) rows.next()).get("TASKID").toString()));
        }
        org.json.JSONArray children = new org.json.JSONArray();
        for (Iterator rows = DataAccess.get("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), taskId, QueryConstants.EQUAL)).getRows("Task_Dependencies"); rows.hasNext();) {
            children.put(new org.json.JSONObject().put("id", ((Row) rows.next()).get("CHILD_TASKID").toString()));
        }
        taskJSON.put("dependencies", new org.json.JSONObject().put("parent_tasks", parents).put("child_tasks", children));
    }

    /**
     * Gives the tasks made from a template the dependencies that the template's tasks have among themselves
     * (TemplateTaskDependencies: MODULE, TEMPLATEID, TASKID the template task waited for, CHILD_TASKID the one that
     * waits). {@code templateTaskToTaskId} maps a template task to the task made from it. True when every dependency
     * was made.
     */
    public boolean replicateTaskDependencies(java.util.HashMap templateTaskToTaskId, String module, Long templateId, Long entityId, Long userId, String templateTaskTable) throws Exception {
        boolean complete = true;
        Criteria ofTemplate = new Criteria(Column.getColumn("TemplateTaskDependencies", "MODULE"), module, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("TemplateTaskDependencies", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        com.adventnet.persistence.DataObject added = new com.adventnet.persistence.WritableDataObject();
        for (Iterator rows = DataAccess.get("TemplateTaskDependencies", ofTemplate).getRows("TemplateTaskDependencies"); rows.hasNext();) {
            Row dependency = (Row) rows.next();
            Object parent = templateTaskToTaskId.get(dependency.get("TASKID"));
            Object child = templateTaskToTaskId.get(dependency.get("CHILD_TASKID"));
            if (parent == null || child == null) {
                complete = false;
                continue;
            }
            Row row = new Row("Task_Dependencies");
            row.set("TASKID", Long.valueOf(parent.toString()));
            row.set("CHILD_TASKID", Long.valueOf(child.toString()));
            added.addRow(row);
        }
        if (!added.isEmpty()) {
            DataAccess.add(added);
        }
        return complete;
    }
}
