/*
 * Stand-in for the maker's task engine (a host, not rebuilt): a task's failure.
 */
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

    public TaskExecutionException(String message) {
        super(message);
    }

    public TaskExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
