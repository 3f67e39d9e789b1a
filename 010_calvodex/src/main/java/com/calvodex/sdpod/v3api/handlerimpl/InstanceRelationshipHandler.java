package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.List;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

/**
 * The handler of the links of a module relationship (an association's instances): each link refers to
 * a record of the source module and one of the destination module, its first and second reference
 * fields.
 */
public class InstanceRelationshipHandler extends DefaultEntityHandler {

    public InstanceRelationshipHandler(Entity entity) {
        super(entity);
    }

    private List<Field> referenceFields() {
        List<Field> references = new ArrayList<>();
        for (Field field : EntityFields.getFields(entity)) {
            if (field.getRefEntity() != null) {
                references.add(field);
            }
        }
        return references;
    }

    public String sourceFieldName() {
        return referenceFields().get(0).getName();
    }

    public String destinationFieldName() {
        return referenceFields().get(1).getName();
    }

    /** The record of the other side, as a link refers to it. */
    public EntityBeanObject getEntityBeanObjectForDestEntity(String entityName, Long id) throws Exception {
        return EntityBeanUtil.getTempObject(entityName, id);
    }
}
