package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The MSP edition's solution handler, which no file of the tree held: the solution handler, as the SCP edition's
 * SCPSolutionHandler extends it. The files call none of its own members.
 */
public class MSPSolutionHandler extends SolutionHandler {

    public MSPSolutionHandler(Entity entity) {
        super(entity);
    }
}
