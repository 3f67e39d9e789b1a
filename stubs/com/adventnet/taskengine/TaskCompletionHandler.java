/*
 * Stand-in for the maker's task engine (a host, not rebuilt): what a scheduled task's input names as its
 * completion handler (its Default_Task_Input variable task.completion.handler) is told, after each run of the
 * task, whether the run ended well.
 */
package com.adventnet.taskengine;

public interface TaskCompletionHandler {

    void onSuccess(TaskContext context) throws Exception;

    void onFailure(TaskContext context) throws Exception;
}
