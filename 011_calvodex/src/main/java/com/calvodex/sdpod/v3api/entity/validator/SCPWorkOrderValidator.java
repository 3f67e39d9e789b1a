package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The SCP edition's validator of requests, which no file of the tree held: SCPMDHApiValidator names its logger
 * after it. The files call none of its own members.
 */
public class SCPWorkOrderValidator extends DefaultEntityValidator {

    public SCPWorkOrderValidator(Entity entity) {
        super(entity);
    }
}
