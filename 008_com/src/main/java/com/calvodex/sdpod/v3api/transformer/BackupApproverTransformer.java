/*
 * Sets a derived status on a backup approver period for GET requests by comparing the current time
 * with the from and to timestamps; other operations remove the status key.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class BackupApproverTransformer extends EntityTransformer {
	public BackupApproverTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest req = APIContext.getAPIRequest();
		// The clock is read once, so both comparisons use the same instant.
		long currentTime = System.currentTimeMillis();
		if(req.operation == EntityOperation.GET) {
			long fromDate = entityJSON.getJSONObject("from").getLong("value");
			long toDate = entityJSON.getJSONObject("to").getLong("value");
			// The order matters: past the end means completed, otherwise started means progress.
			// With from=100 and to=200, now=150 gives progress, now=200 also gives progress, and
			// now=50 gives upcoming.
			if(currentTime >toDate) {
				entityJSON.put("status", "completed");
			} else if(fromDate < currentTime) {
				entityJSON.put("status", "progress");
			} else {
				entityJSON.put("status", "upcoming");
			}
		
		} else {
			entityJSON.remove("status");
		}
	}
	
}
