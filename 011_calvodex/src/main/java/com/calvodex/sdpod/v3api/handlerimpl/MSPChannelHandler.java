package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The MSP edition's handler of the channels (how users reach the help desk), which no file of the tree held: the
 * SCP edition's SCPChannelHandler extends it. The files call none of its own members.
 */
public class MSPChannelHandler extends DefaultEntityHandler {

    public MSPChannelHandler(Entity entity) {
        super(entity);
    }
}
