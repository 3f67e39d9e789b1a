/*
 * Changes only how site fields become stored values: a blank description is stored as an empty
 * string, and everything else goes to the parent unchanged.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

public class SiteEntityTransformer extends com.calvodex.sdpod.v3api.handler.EntityTransformer {

    public SiteEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public Object getValueToStore(Field field, Object jsonValue) throws Exception {
        // Null, JSON null and whitespace-only values all count as blank; for example, "   " trims
        // to empty and is stored as "".
        if("description".equals(field.getName()) && (jsonValue == null || jsonValue == JSONObject.NULL || jsonValue.toString().trim().equals("")))
            return "";
        return super.getValueToStore(field, jsonValue);
    }

}
