package com.calvodex.sdpod.v3api.listener;

/**
 * The task entity's listener, the parent of a module's own task listener (ReleaseTaskListener). No file of the tree
 * tells what it does on a task's events beyond the listener's hooks: it keeps the defaults of EntityListener, and a
 * subclass hands each event on to it (super.afterDBEvent).
 */
public class TaskListener implements EntityListener {
}
