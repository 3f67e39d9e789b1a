package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The MSP edition's validator of the channels, which no file of the tree held: the SCP edition's
 * SCPChannelValidator extends it. The files call none of its own members.
 */
public class MSPChannelValidator extends DefaultEntityValidator {

    public MSPChannelValidator(Entity entity) {
        super(entity);
    }
}
