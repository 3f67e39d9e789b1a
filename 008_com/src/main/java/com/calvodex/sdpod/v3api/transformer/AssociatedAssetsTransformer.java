/*
 * Reshapes one associated-asset row. image_file_name is prefixed with the custom images path, or
 * replaced by a default icon when blank. child_level and the row id are dropped, the asset gets a
 * details href only when the user may view it, and the loan dates are renamed to start_time and
 * end_time with is_loaned set.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class AssociatedAssetsTransformer extends EntityTransformer{

	public AssociatedAssetsTransformer(Entity entity) {
		super(entity);
	}
	
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		JSONObject assetJSON = (JSONObject) entityJSON.get("asset");
		String ImagePath = entityJSON.optString("image_file_name");
		// optString returns an empty string for a missing key, so a missing or empty name also
		// falls to the default-icon branch.
		if(ImagePath!=null && !"".equals(ImagePath)) {
			entityJSON.remove("image_file_name");
			entityJSON.put("image_file_name", "/custom/customimages/"+ImagePath);
		}
		else{
			ImagePath = "/custom/customimages/citype_icon.png";
			entityJSON.remove("image_file_name");
			entityJSON.put("image_file_name",ImagePath);
		}
		boolean isUserAllowedToViewAsset = true;
		Long wsId = assetJSON.getLong("id");
		if(!(entityJSON.isNull("child_level"))){
			entityJSON.remove("child_level");
		}
		// Viewing needs both the current user's per-asset permission and the ViewInventoryWS role;
		// failing either check leaves the asset without an href.
		if(!(com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId)) || !(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))) isUserAllowedToViewAsset = false;
		if(isUserAllowedToViewAsset){
			
	        String resId = (String) assetJSON.get("id");
			String url = "/Assets.do?entity_id="+resId;
			assetJSON.put("href", url);
			entityJSON.remove("asset");
			entityJSON.put("asset", assetJSON);
		}
		// end_time is copied along with start_time only when loan_start is non-null, and is_loaned
		// is added only in that case.
		if(entityJSON.has("loan_start") && !entityJSON.isNull("loan_start")){
			
			JSONObject loanStartTime = entityJSON.getJSONObject("loan_start");
			JSONObject loanEndTime = entityJSON.getJSONObject("loan_end");
			entityJSON.put("start_time",loanStartTime);
			entityJSON.put("end_time",loanEndTime);
			entityJSON.put("is_loaned",Boolean.TRUE);
		}
		 // Both loan keys are removed in every case, even when their values were null.
		 if(entityJSON.has("loan_start")){
			entityJSON.remove("loan_start");
		}
		if(entityJSON.has("loan_end")){
			entityJSON.remove("loan_end");
		}
		if(!entityJSON.isNull("id")){
			entityJSON.remove("id");

		}
		
   }
}
