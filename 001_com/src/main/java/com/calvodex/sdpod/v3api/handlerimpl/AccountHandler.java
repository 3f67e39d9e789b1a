package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The editions' account handler, which no file of the tree held: the SCP edition's SCPAccountHandler
 * extends it. The files call none of its own members.
 */
public class AccountHandler extends DefaultEntityHandler {

    public AccountHandler(Entity entity) {
        super(entity);
    }
}
