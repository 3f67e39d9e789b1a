package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** The handler of integration keys, whose rows are kept in the cache. */
public class IntegrationKeyEntityHandler extends CachedEntityHandler {

    public IntegrationKeyEntityHandler(Entity entity) {
        super(entity);
    }
}
