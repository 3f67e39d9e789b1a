package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The validator of the entities that are filled from a template (a problem's, a change's): the parent of their own
 * validators (ProblemValidator), which call the framework's steps through it. No file of the tree tells what it
 * adds to DefaultEntityValidator; the template's fields and site are set by the subclasses themselves.
 */
public class TemplatingEntityValidator extends DefaultEntityValidator {

    public TemplatingEntityValidator(Entity entity) {
        super(entity);
    }
}
