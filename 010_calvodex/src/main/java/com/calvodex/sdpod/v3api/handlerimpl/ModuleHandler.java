package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of the modules (EntityDefinition rows), read from the cache like the other cached entities. A handler of
 * the modules of one category (ModuleRelationshipHandler: the associations) names that category.
 */
public class ModuleHandler extends CachedEntityHandler {

    public ModuleHandler(Entity entity) {
        super(entity);
    }

    /** The category (EntityCategories' name) of the modules this handler serves; null for the modules of every category. */
    protected String getCategoryName() {
        return null;
    }
}
