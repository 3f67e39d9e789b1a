package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The validator of the administration entities (served by AdminEntityHandler): the parent of their own validators
 * (ModuleValidator), which call the framework's steps through it. No file of the tree tells what it adds to
 * DefaultEntityValidator.
 */
public class AdminEntityValidator extends DefaultEntityValidator {

    public AdminEntityValidator(Entity entity) {
        super(entity);
    }
}
