/*
 * Handles cost centers through the cached handler. A delete that the database refuses becomes an
 * "already associated" API error, and "code" is added to the fields offered for allowed values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Arrays;

public class CostCenterEntityHandler extends CachedEntityHandler {

    public CostCenterEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        // Any DataAccessException from the base delete, such as a cost center still referenced
        // elsewhere, surfaces as error 4001 on the "id" field.
        try {
            super.handleDelete(entityDO, apiRequest, entityJSON);
        } catch (DataAccessException daex) {
            throw new SDPAPIException("sdp.purchase.costcenter.add.alreadyassociated.msg", 4001, "id");
        }
    }

    @Override
    public String[] getFieldsForAllowedValues() {
        String[] fields = super.getFieldsForAllowedValues();
        // The base array is copied one slot longer with "code" last. For example, two base fields
        // become three with "code" third.
        fields = Arrays.copyOf(fields, fields.length + 1);
        fields[fields.length - 1] = "code";
        return fields;
    }
}
