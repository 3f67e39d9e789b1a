/*
 * Stand-in for the maker's task engine (a host, not rebuilt): what a running task is handed, the
 * object that its scheduler passed along with it.
 */
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public class TaskContext {

    private Object userObject;

    private DataObject taskInputDO;

    public Object getUserObject() {
        return userObject;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    /** The input of a scheduled task: its Task_Input row with its Schedule row (Scheduler.scheduleTask). */
    public DataObject getTaskInputDO() {
        return taskInputDO;
    }

    public void setTaskInputDO(DataObject taskInputDO) {
        this.taskInputDO = taskInputDO;
    }

    /** The scheduled task's instance (Task_Input.INSTANCE_ID); null for a task run without a schedule. */
    public Long getID() {
        return taskInputValue("INSTANCE_ID");
    }

    public Long getScheduleID() {
        return taskInputValue("SCHEDULE_ID");
    }

    public Long getTaskID() {
        return taskInputValue("TASK_ID");
    }

    private Long taskInputValue(String column) {
        try {
            return taskInputDO == null || !taskInputDO.containsTable("Task_Input") ? null : (Long) taskInputDO.getFirstRow("Task_Input").get(column);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The task's environment: the object that its scheduler passed along with it. */
    public Object getEnv() {
        return userObject;
    }

}
