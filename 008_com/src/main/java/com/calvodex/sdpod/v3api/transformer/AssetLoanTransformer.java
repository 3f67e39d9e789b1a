/*
 * Expands references in asset loan JSON and marks lapsed loans. It walks the entity's fields. The
 * asset field gets partial data for its product and product type references, and asset_loan gets
 * partial data for its loaned_to and created_by users. For status, when an extension end time
 * exists, an "On Loan" status becomes "Expired" once that time has passed. No superclass
 * transformation runs, so only these edits are applied.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AssetLoanTransformer extends DefaultEntityTransformer {

	public AssetLoanTransformer(Entity entity) {
			super(entity);
		}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {

		List<Field> list = EntityFields.getFields(this.entity);
		for(Field field : list ) {
			 if(field.getName().equals("asset")) {
				// The asset field's value must be a JSONObject, or this cast fails.
				JSONObject assetJSON = (JSONObject)entityJSON.get(field);
				if(assetJSON.has("product")){
					// optLong returns 0 when the reference has no id, so the lookup then runs with
					// 0.
					JSONObject json = getRefEntityPartialData(Entity.getByName("product"), assetJSON.optJSONObject("product").optLong("id"));
					assetJSON.put("product", json);
				}
				if(assetJSON.has("asset_state")){
					JSONObject json = getRefEntityPartialData(Entity.getByName("asset_state"), assetJSON.optJSONObject("state").optLong("id"));
					assetJSON.put("state", json);
				}
				if(assetJSON.has("product_type")){
					JSONObject json = getRefEntityPartialData(Entity.getByName("product_type"), assetJSON.optJSONObject("product_type").optLong("id"));
					assetJSON.put("product_type", json);
				}
				
			}
			 else if(field.getName().equals("asset_loan")) {
				// Each present user reference is replaced in place with the referenced user's
				// partial data.
				JSONObject loanJSON = (JSONObject)entityJSON.get(field);
				if(loanJSON.has("loaned_to")){
					JSONObject json = getRefEntityPartialData(Entity.getByName("user"), loanJSON.optJSONObject("loaned_to").optLong("id"));
					loanJSON.put("loaned_to", json);
				}
				if(loanJSON.has("created_by")){
					JSONObject json = getRefEntityPartialData(Entity.getByName("user"), loanJSON.optJSONObject("created_by").optLong("id"));
					loanJSON.put("created_by", json);
				}
			}
			 else if(field.getName().equals("status") && entityJSON.has("extended_to")) {
				// The extension end is read as epoch milliseconds for the Date built below.
				Long end_time = entityJSON.optJSONObject("extended_to").optLong("value");
				if(entityJSON.optString("status").equals("On Loan")) {
					long currentTime = System.currentTimeMillis();
					Date dateTest = new Date (currentTime);
					Date datTest1 = new Date (end_time);
					// A negative day count is taken as the extension having ended. For example, an
					// end one day before now yields a negative difference, and an "On Loan" status
					// is set to "Expired".
					int daysDiff = AssetUtil.getInstance().printDiff(dateTest, datTest1, null, null);
					if(daysDiff<0){
						entityJSON.put("status", "Expired");
					}
				}
			}
		}
	}
}
