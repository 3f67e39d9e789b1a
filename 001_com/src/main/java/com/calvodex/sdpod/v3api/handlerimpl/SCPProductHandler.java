/*
 * Extends the product handler in two ways. Allowed values for the all_product_type field are
 * limited to top-level entity definitions, while other referring fields fall through to the
 * parent. Viewing a product records it in the user's recent items.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONObject;

public class SCPProductHandler	extends ProductEntityHandler {
	public SCPProductHandler(Entity entity) {
		super(entity);
	}


	 @Override
	    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
	        if("all_product_type".equals(referringField.getName()))
			{
				// A null PARENT_ID compared with EQUAL matches only definitions without a parent,
				// and this result skips the parent's modifications.
				Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "PARENT_ID"), null, QueryConstants.EQUAL);
				baseCrit = baseCrit.and(criteria);
				return baseCrit;
			}
	        return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
	    }

	 public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception
	 {
		 Long entityId = apiRequest.entityId;
		 String title = ebo.getString("name");
		 String module = "Products";
		 String image = null;
		 // The recent-item link opens the product view page for the request's entity id, so
		 // apiRequest.entityId must be non-null or toString throws.
		 String url = "ProductDef.do?mode=view&itemID="+apiRequest.entityId.toString();
		 ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId,module,apiRequest.userId, url, title, image);
	 }
}
