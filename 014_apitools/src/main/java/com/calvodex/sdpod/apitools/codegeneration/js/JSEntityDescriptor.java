/*
 * Wraps an Entity as a descriptor for JavaScript generation, adding nothing to EntityDescriptor.
 */
package com.calvodex.sdpod.apitools.codegeneration.js;

import com.calvodex.sdpod.apitools.codegeneration.EntityDescriptor;
import com.calvodex.sdpod.v3api.entity.Entity;

public class JSEntityDescriptor extends EntityDescriptor {

    public JSEntityDescriptor(Entity entity) {
        super(entity);
    }
}
