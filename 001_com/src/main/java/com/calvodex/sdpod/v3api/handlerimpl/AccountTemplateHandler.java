package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The editions' account template handler, which no file of the tree held: a template handler, as
 * SubAccountTemplateHandler extends it. The files call none of its own members.
 */
public class AccountTemplateHandler extends TemplateHandler {

    public AccountTemplateHandler(Entity entity) {
        super(entity);
    }
}
