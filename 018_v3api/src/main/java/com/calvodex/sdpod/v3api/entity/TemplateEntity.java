package com.calvodex.sdpod.v3api.entity;

import java.util.List;

/**
 * An entity defined as a template ("is_template" in its definition): it has no path of its own,
 * and the dynamic entities made from it (see {@link DynamicEntity}) take its fields and handler.
 */
public class TemplateEntity extends Entity {

    public TemplateEntity(String name, String handler, List<String> listenerClasses) {
        super(name, null, handler, null, listenerClasses);
    }

    /** The entity that the dynamic entities made from this template extend. */
    public void setParentEntityName(String parentEntityName) {
        this.parentEntityName = parentEntityName;
    }
}
