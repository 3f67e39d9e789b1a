/*
 * Fills in display data on role associations, choosing by entity name. A site role association
 * whose site key is present but empty gets a placeholder site with id -1 and the localized no-site
 * label. A support group role association gets the site name of its group's site, looked up by id.
 * Other entity names are left as they are, and the superclass transform is not called.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class RoleAssociationTransformer extends EntityTransformer {

	public RoleAssociationTransformer(Entity entity){
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {

		if ("site_role_association".equals(this.entity.getName()) && entityJSON.has("site") && entityJSON.getEntityBeanObject("site") == null) {
			SDResourceBundle bnd = new SDResourceBundle( ServiceDeskUtil.getInstance().getUserId());
			EntityBeanObject siteJSON = new EntityBeanObject();
			siteJSON.put("id", -1L);
			siteJSON.putOpt("name", bnd.getString("common.site.nosite"));
			entityJSON.putOpt("site", siteJSON);
		}

		if ("support_group_role_association".equals(this.entity.getName()) && entityJSON.has("support_group")) {
			JSONObject supGroupJSON = entityJSON.getEntityBeanObject("support_group");
			// optJSONObject returns null when site is JSON null or not an object, so such groups
			// are skipped and keep their site unchanged.
			if(supGroupJSON.has("site") && supGroupJSON.optJSONObject("site")!=null){
				Long siteID = supGroupJSON.getJSONObject("site").getLong("id");
				JSONObject siteJSON = supGroupJSON.getJSONObject("site");
				siteJSON.put("name", ServiceDeskUtil.getInstance().getSiteName(siteID));
				supGroupJSON.putOpt("site", siteJSON);
				entityJSON.putOpt("support_group", supGroupJSON);
			}
		}

	}
}
