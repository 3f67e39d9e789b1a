package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The request templates' handler, which no file of the tree held: a template handler, as the MSP edition's
 * MSPRequestTemplateHandler extends it; the files call none of its own members, and no entity definition names it.
 */
public class RequestTemplateHandler extends TemplateHandler {

    public RequestTemplateHandler(Entity entity) {
        super(entity);
    }
}
