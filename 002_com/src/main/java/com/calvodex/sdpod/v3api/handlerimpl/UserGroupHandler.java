package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The user groups' handler, which no file of the tree held: the MSP edition's MSPUserGroupHandler extends it and
 * hands on to the framework's steps; the files call none of its own members, and no entity definition names it.
 */
public class UserGroupHandler extends DefaultEntityHandler {

    public UserGroupHandler(Entity entity) {
        super(entity);
    }
}
