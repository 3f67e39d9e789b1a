package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of the task entities (a request's, project's, milestone's, change's tasks, the general ones): a task's
 * record is read (get) as any entity's; the tasks' own rules are TaskUtil's.
 */
public class TaskHandler extends DefaultEntityHandler {

    public TaskHandler(Entity entity) {
        super(entity);
    }
}
