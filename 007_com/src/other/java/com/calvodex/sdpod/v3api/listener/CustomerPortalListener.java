/*
 * Keeps a portal's themes file in step with portal records. After an add it creates the file, and
 * after an update it regenerates it. Other event types do nothing, and the before-save hook is
 * empty.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.CustomerPortalUtil;

import java.util.logging.Logger;

public class CustomerPortalListener implements EntityListener {
	
	private static Logger logger = Logger.getLogger(CustomerPortalListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		return;
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityBeanObject newBean = event.new_beanobj;
		// The id is read before the type check, so every event reaching this method needs a
		// non-null new bean.
		Long entityId = newBean.getId();
		if(event.getType().equals(EventType.ADD)){
			CustomerPortalUtil.getInstance().createThemesFileForPortal(entityId);
		}else if(event.getType().equals(EventType.UPDATE)){
			CustomerPortalUtil.getInstance().updatePortalThemesFile(entityId);
		}
	}

	@Override
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
