package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The worklogs' handler, which no file of the tree held: GeneralWorklogHandler (a project's, a milestone's or another
 * module's worklogs) extends it, overriding the framework's steps it would override; the files call none of its own
 * members.
 */
public class WorklogHandler extends DefaultEntityHandler {

    public WorklogHandler(Entity entity) {
        super(entity);
    }
}
