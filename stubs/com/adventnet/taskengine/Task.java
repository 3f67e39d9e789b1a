/*
 * Stand-in for the maker's task engine (a host, not rebuilt): a task that the engine runs when its
 * schedule fires (see Scheduler).
 */
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext context) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
