package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The request items' handler, which no file of the tree held: the MSP edition's MSPItemHandler extends it and
 * hands on to the framework's steps; the files call none of its own members, and no entity definition names it.
 */
public class ItemHandler extends DefaultEntityHandler {

    public ItemHandler(Entity entity) {
        super(entity);
    }
}
