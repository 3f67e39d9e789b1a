package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The MSP edition's role handler, which no file of the tree held: the role handler, as the SCP edition's
 * SCPRoleEntityHandler extends it. The files call none of its own members.
 */
public class MSPRoleEntityHandler extends RoleEntityHandler {

    public MSPRoleEntityHandler(Entity entity) {
        super(entity);
    }
}
