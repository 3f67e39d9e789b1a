/*
 * Adds portal retirement handling to the inherited after-save listener. The inherited handler runs
 * first, outside the try block, so its exceptions still propagate. When an updated portal record's
 * status changes to Retired, the portal associations of that helpdesk are handled.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomerPortalUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SCPMDHApiListener extends MSPMDHApiListener {
	
	private static Logger logger = Logger.getLogger(SCPMDHApiListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {		
		super.afterDBEvent(event);
		try {
			Entity entity = event.getEntity();				
			if (EventType.UPDATE.equals(event.getType())) {
				Map<String,FieldDiff> differingValues = event.differingValues;
				JSONObject oldJson = event.old_ro_beanobj;
				JSONObject newJson = event.new_beanobj;
				// The helpdesk id is read from the pre-update bean.
				Long helpdeskID = event.old_ro_beanobj.getId();
				if("portal".equals(entity.getName())){
					// Only runs when the status field is in the diff, so saves that leave status
					// alone skip the JSON lookups.
					if (differingValues.containsKey("status")) {
						oldJson.getJSONObject("status").getString("internal_name");
						String newStatus = newJson.getJSONObject("status").getString("internal_name");
						if("Retired".equals(newStatus)){
							CustomerPortalUtil.getInstance().handlePortalAssociationForRetiredHelpdesk(helpdeskID);
						}
					}
				}
			}				
		} catch (Exception e) {
			// Failures in the added check are logged and not rethrown, so they do not fail the
			// save.
			logger.log(Level.SEVERE, "Exception while performing afterDB event:", e);
		}
	}

}
