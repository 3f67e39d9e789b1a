package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A request (work order) as the v3 API gives it, the bean that a request's job hands on; its value and reference
 * accessors are those that the editions' request beans (SCPWorkOrder) call, as the other beans hold them.
 */
public class WorkOrder extends EntityBeanObject {

    private static final Logger LOGGER = Logger.getLogger(WorkOrder.class.getName());

    protected void setValue(String attributeName, Object value) {
        put(attributeName, value);
    }

    protected Boolean getBooleanValue(String attributeName) {
        return this.optBoolean(attributeName);
    }

    /** The id of the record the field refers to; an id of 0 is no reference (null). */
    protected Long getReferEntityID(String attributeName) {
        EntityBeanObject beanObject = getEntityBeanObject(attributeName);
        if (beanObject == null) {
            return null;
        }
        Long id = beanObject.optLong("id");
        return Long.valueOf(0).equals(id) ? null : id;
    }

    /** Refers the field to the entity's record of the id (JSON null for none); a failure is logged and the field kept. */
    protected void setReferEntityID(String attributeName, String entity, Long id) {
        if (id == null) {
            put(attributeName, NULL);
        } else {
            try {
                put(attributeName, EntityBeanUtil.getTempObject(entity, id));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage());
            }
        }
    }
}
