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

    /** The task's environment: the object that its scheduler passed along with it. */
    public Object getEnv() {
        return userObject;
    }

    /** The task input (Task_Input row) of the schedule that runs the task. */
    public DataObject getTaskInputDO() {
        return taskInputDO;
    }

    void setTaskInputDO(DataObject taskInputDO) {
        this.taskInputDO = taskInputDO;
    }
}
