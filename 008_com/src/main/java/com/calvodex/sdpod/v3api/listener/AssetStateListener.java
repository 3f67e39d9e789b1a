/*
 * Adjusts asset state input before it is saved. On add, the state name is copied into
 * state_description, and is_scan_required defaults to false when the input leaves it out. On
 * update, switching ownership off forces is_ownership_mandatory to false. All edits are made on
 * the request's current input JSON, so they reach the save that follows; afterDBEvent does
 * nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import org.json.JSONObject;

public class AssetStateListener implements EntityListener {

	public AssetStateListener() {
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

		EventType eventType = event.getType();

		if (eventType.equals(EventType.ADD)) {
			JSONObject inputJson = event.request.inputData.getCurrentBeanObject();

			// Set Description
			Object displayState = inputJson.opt("name");
			// When "name" is absent, opt yields null and org.json's put with a null value removes
			// state_description instead of storing it.
			inputJson.put("state_description", displayState);

			// Setup Default values
			if (!inputJson.has("is_scan_required")) {

				inputJson.put("is_scan_required", false);
			}
		} else if (eventType.equals(EventType.UPDATE)) {
			JSONObject inputJson = event.request.inputData.getCurrentBeanObject();
			// Ownership cannot be mandatory when it is not needed
			Object requiresOwnership = inputJson.opt("is_ownership_needed");
			// Only an explicit false clears the mandatory flag; when the key is absent the input
			// is left unchanged.
			if (requiresOwnership != null && !(boolean) requiresOwnership) {
				inputJson.put("is_ownership_mandatory", false);
			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
