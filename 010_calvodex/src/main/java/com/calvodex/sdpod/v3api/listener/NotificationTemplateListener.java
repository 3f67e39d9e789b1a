/*
 * Records an admin audit entry when a notification template for the request or notes module is
 * updated and its subject or content changed. Only update events in a build where
 * isServiceDeskBuild reports true are handled, and only templates whose notification type is in
 * the bridge's image-supported set from rules. The subject diff is recorded as title and the
 * content diff as description, then sent to AdminAuditHistoryUtil as an edit of
 * request_notification_rule keyed by the template id. Any exception is printed and swallowed, so a
 * failed audit does not fail the update.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationTemplateListener implements EntityListener {
	private static Logger logger = Logger.getLogger(NotificationTemplateListener.class.getName());
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		try {
			if (EventType.UPDATE.equals(event.getType()) && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				NotificationTemplateBean eobj = (NotificationTemplateBean)event.new_beanobj;
				// A new bridge instance is built reflectively on each matching update, and the
				// listener uses it only through AeSdpBridgeInterface.
				Class impl = Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl");
				AeSdpBridgeInterface ssdpBridge = (AeSdpBridgeInterface) impl.newInstance();
				
				// The module name match ignores case, so REQUEST or Notes qualify; a null module
				// name or notification type skips the audit.
				if(eobj.getModuleName() != null && (eobj.getModuleName().equalsIgnoreCase("request") || eobj.getModuleName().equalsIgnoreCase("notes")) && 
						eobj.getNotificationType() != null && ssdpBridge.getImageSupportedNotifyTypeFromRules().contains(eobj.getNotificationType())) {
				
					Map<String,FieldDiff> diffValues = event.differingValues;

					if(!diffValues.isEmpty() && (diffValues.containsKey("subject") || diffValues.containsKey("content"))) {
						List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
						
						if(diffValues.containsKey("subject")) {
							historyDiffValues.add(new FieldDiff("title", diffValues.get("subject").getOldValue(), diffValues.get("subject").getNewValue()));
						}
						
						if(diffValues.containsKey("content")) {
							Object oldVal = diffValues.get("content").getOldValue();
							Object newVal = diffValues.get("content").getNewValue();
							// A content value that is null or JSONObject.NULL is recorded as an
							// empty string; the subject diff above is copied without this mapping.
							historyDiffValues.add(new FieldDiff("description", (oldVal != null && !JSONObject.NULL.equals(oldVal)) ? oldVal : "", 
																				(newVal != null && !JSONObject.NULL.equals(newVal)) ? newVal : ""));
						}
		
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "request_notification_rule", eobj.getId(), null, null, null));
					}
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			
	        }
	}
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}            
}
