/*
 * Returns a validator for an entity, reusing one held by EntityMetaDataHolder or else creating one
 * by reflection from the entity's validator class name. Only validators for non-dynamic entities
 * are stored for reuse.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;

import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityValidatorUtil {

    public static EntityValidator getEntityValidatorInstance(Entity entity) throws SDPAPIException {
        EntityValidator validator = EntityMetaDataHolder.getEntityValidatorFromMap(entity);
        if (validator != null) {
            return validator;
        }
        // The name is resolved inside the validator package, and that class needs a public
        // constructor taking an Entity.
        String validatorClass = "com.calvodex.sdpod.v3api.entity.validator." + entity.getValidatorClass();
        try {
            Class handler = Class.forName(validatorClass);
            Constructor constructor = handler.getConstructor(new Class[]{Entity.class});
            validator = (EntityValidator) constructor.newInstance(entity);
            // Dynamic entities are not cached, so each call builds a new validator for them.
            if (!entity.isDynamicEntity()) {
                EntityMetaDataHolder.addEntityValidatorInstanceToMap(entity, validator);
            }
            return validator;
        } catch (Exception ex) {
            Logger.getLogger(EntityValidatorUtil.class.getName()).log(Level.SEVERE, null, ex);
            throw new SDPAPIException(4004);
        }
    }
}
