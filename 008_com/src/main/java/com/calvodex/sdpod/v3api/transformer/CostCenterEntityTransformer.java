/*
 * Replaces each department's site reference in a cost center with the site entity's partial data,
 * fetched by the site id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CostCenterEntityTransformer  extends EntityTransformer {

	public CostCenterEntityTransformer(Entity entity) {
		super(entity);
	}
	@Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {		
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(entityJSON.has("department")) {
			JSONArray departmentlist = (JSONArray) entityJSON.optJSONArray("department");
			for(int i=0;i<departmentlist.length();i++) {
				// Array elements that are not objects, or that have no site, are skipped.
				JSONObject department = departmentlist.optJSONObject(i);
				if(department != null && department.has("site")) {
					JSONObject site = department.optJSONObject("site");
					// Only a site object with an id is replaced; a null site or one without an id
					// is left as it is.
					if(site != null && site.has("id")) {
						// The fetched partial site object overwrites the bare reference in place
						// inside the department.
						JSONObject json = getRefEntityPartialData(Entity.getByName("site"), site.optLong("id"));
						department.put("site", json);
					}
				}
			}
		}
	}
}
