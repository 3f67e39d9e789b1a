/*
 * Adjusts product type records for GET responses after the shared superclass transform has run. It
 * flags a type as default when it carries an internal type name and marks the types listed in
 * DEFAULT_PRODUCTTYPES as prominent. It hides is_default unless the caller asked for it through
 * fields_required in the list info, and drops category outside IT help desk mode. Other operations
 * get only the superclass changes.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstants;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class ProductTypeTransformer extends EntityTransformer {
	public ProductTypeTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Read from the request's own input rather than from the listInfo argument, and may be
		// null when the request carries no list info.
		JSONObject listInfoObject = apiRequest.inputData.getListInfoJSON();

		if (apiRequest.operation == EntityOperation.GET) {

			ProductTypeBean bean = (ProductTypeBean) entityJSON;
			String internalType = bean.getInternalProductTypeName();

			// Null and empty names both count as non-default, so any non-empty internal name makes
			// the type a default one.
			if (internalType != null && !"".equals(internalType)) {
				bean.setDefaultType(true);
			} else {
				bean.setDefaultType(false);
			}

			if (AssetConstants.DEFAULT_PRODUCTTYPES.contains(internalType)) {
				bean.put("prominent", true);
			}

			if (listInfoObject != null && listInfoObject.has("fields_required")) {
				ArrayList fieldsRequired = AssetApiUtil.convertJSONArrayToList(listInfoObject.getJSONArray("fields_required"));

				// Only return "is_default" when it is explicitly listed in fields_required.
				if (!fieldsRequired.contains("is_default")) {
					bean.remove("is_default");
				}
			}

			// entityJSON is the same object as bean, so category is removed from the record
			// whenever the helpdesk is not in IT mode.
			if (!MDHSettings.getInstance().isITHelpdesk()) {
				entityJSON.remove("category");
			}
		}
	}
}
