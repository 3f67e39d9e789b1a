/*
 * Replaces the currency nested inside a product's vendor with partial data of the currency entity,
 * looked up by that currency's id. Unlike the sibling transformers it does not call the superclass
 * transform first, so this currency expansion is the only change made.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProductVendorAssociationTransformer extends EntityTransformer {
	public ProductVendorAssociationTransformer(Entity entity){
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		List<Field> list = EntityFields.getFields(this.entity);

		for (Field field : list) {
			if (field.getName().equals("vendor") && entityJSON.has(field)) {
				JSONObject vendorJSON = (JSONObject) entityJSON.get(field);
				if (vendorJSON.has("currency")) {
					// optLong yields 0 when the currency object has no id, so the lookup is then
					// made with id 0.
					JSONObject json = getRefEntityPartialData(Entity.getByName("currency"), vendorJSON.optJSONObject("currency").optLong("id"));
					vendorJSON.put("currency", json);
				}
			}
		}
	}
}
