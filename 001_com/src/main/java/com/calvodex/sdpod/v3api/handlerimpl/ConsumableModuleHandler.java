package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The consumable module handler, which no file of the tree held: the SCP edition's
 * SCPConsumableModuleHandler extends it. The files call none of its own members.
 */
public class ConsumableModuleHandler extends DefaultEntityHandler {

    public ConsumableModuleHandler(Entity entity) {
        super(entity);
    }
}
