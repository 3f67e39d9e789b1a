package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

/**
 * The MSP edition's solution transformer, which no file of the tree held: the SCP edition's
 * SCPSolutionTransformer extends it. The files call none of its own members.
 */
public class MSPSolutionTransformer extends EntityTransformer {

    public MSPSolutionTransformer(Entity entity) {
        super(entity);
    }
}
