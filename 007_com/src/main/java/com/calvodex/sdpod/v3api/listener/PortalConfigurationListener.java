/*
 * Regenerates a portal's themes file after an update to a portal configuration record. The portal
 * id comes from the event's navigation parent, and the before-save hook does nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.servicedesk.utils.CustomerPortalUtil;

import java.util.logging.Logger;

public class PortalConfigurationListener implements EntityListener {
	private static Logger logger = Logger.getLogger(PortalConfigurationListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		return;
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {					
		// The navigation parent id is used as the portal id, not the id of the configuration
		// record itself.
		Long portalId = event.getNavigationInfo().getParentId();
		if(event.getType().equals(EventType.UPDATE)){								
			CustomerPortalUtil.getInstance().updatePortalThemesFile(portalId);									
		} 
	}

	@Override
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
