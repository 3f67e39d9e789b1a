package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The request categories' handler, which no file of the tree held: the MSP edition's MSPCategoryHandler extends it
 * and hands on to the framework's steps; the files call none of its own members, and no entity definition names
 * it.
 */
public class CategoryHandler extends DefaultEntityHandler {

    public CategoryHandler(Entity entity) {
        super(entity);
    }
}
