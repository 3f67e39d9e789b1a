/*
 * For role lists filtered by "change" or "release", rewrites roles whose associated entity is
 * neither user nor department. Such a role gets its localized category under "associatedentity",
 * its id copied into "associated_columnname", and its name replaced by the one RoleUtils returns
 * for that id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.Map;

import org.json.JSONObject;

public class OrgRoleTransformer extends EntityTransformer{

	public OrgRoleTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(listInfo != null && ("change".equals(listInfo.getFilterName()) || "release".equals(listInfo.getFilterName()))) {
			// Lower-casing makes the user and department checks ignore case and builds the bundle
			// key; for example, "Change" gives sdp.admin.orgrole.roles.change. getString throws if
			// associated_entity is absent.
			String roleCategory = entityJSON.getString("associated_entity").toLowerCase();
			if(!roleCategory.equals("user") && !roleCategory.equals("department")) {
				entityJSON.put("associatedentity",new JSONObject().put("name", SDResourceBundle.getI18nMsg("sdp.admin.orgrole.roles."+roleCategory)));
				entityJSON.put("associated_columnname",entityJSON.getString("id"));
				entityJSON.put("name",RoleUtils.getInstance().getRoleNameFromId(entityJSON.getLong("id")));
			}
		}
	}
}
