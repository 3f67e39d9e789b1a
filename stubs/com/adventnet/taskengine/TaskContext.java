/*
 * Stand-in for the maker's task engine (a host, not rebuilt): what a running task is handed, the
 * object that its scheduler passed along with it.
 */
package com.adventnet.taskengine;

public class TaskContext {

    private Object userObject;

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
}
