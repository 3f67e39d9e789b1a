/*
 * Replaces the currency inside a vendor service association's vendor object with the currency
 * entity's partial data, looked up by the currency id. It scans the entity's field list for the
 * vendor field and does not call the parent's transformEntityJSON.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VendorServiceAssociationTransformer extends com.calvodex.sdpod.v3api.handler.EntityTransformer{

    public VendorServiceAssociationTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        List<Field> list = EntityFields.getFields(this.entity);
        for(Field field:list) {
            if(entityJSON.has(field) && field.getName().equals("vendor")){
                JSONObject vendorJSON = (JSONObject) entityJSON.get(field);
                if(vendorJSON.has("currency")){
                    // When currency is present it must be an object; its id, or 0 when absent
                    // through optLong, selects the currency to load.
                    JSONObject json = getRefEntityPartialData(Entity.getByName("currency"), vendorJSON.optJSONObject("currency").optLong("id"));
                    vendorJSON.put("currency", json);
                }
            }
        }
    }
}
