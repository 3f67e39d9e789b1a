package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The consumable module validator, which no file of the tree held: the SCP edition's SCPConsumableModuleValidator
 * extends it. The files call none of its own members.
 */
public class ConsumableModuleValidator extends DefaultEntityValidator {

    public ConsumableModuleValidator(Entity entity) {
        super(entity);
    }
}
