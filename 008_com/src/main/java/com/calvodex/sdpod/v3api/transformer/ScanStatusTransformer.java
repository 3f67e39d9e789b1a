/*
 * Maps a scan status code string to a localized display name from the current user's resource
 * bundle and stores it as display_name. Eight codes are recognised, and any other value, including
 * null, leaves display_name unset. The superclass transform is not called.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.ResourceBundle;

public class ScanStatusTransformer extends EntityTransformer {

	public ScanStatusTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// The bundle is chosen by the locale of the user in the current context, so the same
		// status can read differently for different users.
		ResourceBundle resbundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		// The status must be a plain string here; any other type fails this cast with
		// ClassCastException.
		String statusJSON = (String) entityJSON.get("status");
		String displayName = null;
		if ("ONGOING".equals(statusJSON)) {
			displayName = resbundle.getString("sdp.scanstatus.ongoing.displayname");
		} else if ("SUCCESS".equals(statusJSON)) {
			displayName = resbundle.getString("sdp.scanstatus.success.displayname");
		} else if ("FAILED".equals(statusJSON)) {
			displayName = resbundle.getString("sdp.scanstatus.failed.displayname");
		} else if ("AGENT_NOT_INSTALLED".equals(statusJSON)) {
			displayName = resbundle.getString("sdp.scanstatus.agentnoinstalled.displayname");
		} else if ("AGENT_DOWN".equals(statusJSON)) {
			displayName = resbundle.getString("sdp.scanstatus.agentnotlive.displayname");
		} else if ("SCAN_EXCLUDED".equals(statusJSON)) {
			displayName = resbundle.getString("sdp.scanstatus.scanexcluded.displayname");
		} else if ("SCAN_DISABLED".equals(statusJSON)) {
			displayName = resbundle.getString("sdp.scanstatus.scandisabled.displayname");
		}else if ("SCAN_ALREADY_INITIATED".equals(statusJSON)) {
			displayName = resbundle.getString("sdp.scanstatus.scanalreadyinititated.displayname");
		}
		// Guards unrecognised codes so that no null display name is written.
		if (displayName != null) {
			entityJSON.put("display_name",displayName);
		}
	}
}
