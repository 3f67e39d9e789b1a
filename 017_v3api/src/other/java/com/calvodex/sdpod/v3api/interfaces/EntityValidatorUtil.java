/*
 * Resolves one EntityValidator per Entity and caches it. The class name is the validator package
 * plus entity.getValidatorClass(): for example, a value Foo loads
 * com.calvodex.sdpod.v3api.entity.validator.Foo, which needs a public constructor taking an
 * Entity. A validator already found is reused from the map, which relies on Entity's equals and
 * hashCode. Any failure to load or construct it is logged and raised as SDPAPIException 4004, and
 * nothing is cached for that entity.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class EntityValidatorUtil {
    private static Map<Entity, EntityValidator> entityValidator = new HashMap<Entity, EntityValidator>();

    public static EntityValidator getEntityValidatorInstance(Entity entity) throws SDPAPIException {
        if (entityValidator.containsKey(entity)) {
            return entityValidator.get(entity);
        }
        String validatorClass = "com.calvodex.sdpod.v3api.entity.validator." + entity.getValidatorClass();
        try {
            Class handler = Class.forName(validatorClass);
            Constructor constructor = handler.getConstructor(new Class[] {Entity.class});
            EntityValidator validator = (EntityValidator) constructor.newInstance(new Object[]{entity});
            entityValidator.put(entity, validator);
            return validator;
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(EntityValidatorUtil.class.getName()).log(Level.SEVERE, null, ex);
            throw new SDPAPIException(4004); //Validator implementation could not be loaded
        }
    }
}
