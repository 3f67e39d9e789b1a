/*
 * Fills in the display name of a PO closure field. The entity's "field" value is looked up in the
 * additional field names map from POUtil, and the result is put under the "name" field of the
 * po_closure_field entity. This transform does not call the parent transform. A missing "field"
 * becomes "" through optString.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

public class POClosureFieldTransformer extends EntityTransformer{

	public POClosureFieldTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,
			NavigationInfo navInfo) throws Exception {
		HashMap udf_fields= POUtil.getInstance().getPurchaseAdditionalFieldNames();
		String field_name = entityJSON.optString("field");
		entityJSON.put(Entity.getByName("po_closure_field").getFieldByName("name"), udf_fields.get(field_name));

	}

}
