package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.taskengine.TaskContext;

/**
 * Single-method callback. Implementations receive the context of the task that finished.
 */
public interface CompletionHandler
{
    //To be called after a task has completed
    public void OnCompletion(TaskContext taskContext);
}
