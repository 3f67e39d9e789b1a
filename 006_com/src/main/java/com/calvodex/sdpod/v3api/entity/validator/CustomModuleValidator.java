package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The custom module validator, which no file of the tree held: the SCP edition's SCPCustomModuleValidator
 * extends it. The files call none of its own members.
 */
public class CustomModuleValidator extends DefaultEntityValidator {

    public CustomModuleValidator(Entity entity) {
        super(entity);
    }
}
