/*
 * Before the generic task handling runs, this refreshes the release-role user cache for every user
 * who gains or loses ownership of a task. It does so when a task is added or deleted, or when an
 * update or assign changes the owner.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import java.util.HashSet;

public class ReleaseTaskListener extends TaskListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// This runs before the parent's handling, so the cache is refreshed even when
		// super.afterDBEvent later throws.
		handleSessionForTaskOwnerUpdate(event);
		super.afterDBEvent(event);
	}

	private void handleSessionForTaskOwnerUpdate(EntityEvent event) throws Exception {
		if (event == null) {
			return;
		}

		// Because && binds tighter than ||, ADD and DELETE always qualify. UPDATE or an "assign"
		// operation qualifies only when "owner" is among the differing values.
		boolean shouldUpdate = EventType.ADD.equals(event.getType()) || EventType.DELETE.equals(event.getType()) || (EventType.UPDATE.equals(event.getType()) || (event.request != null && "assign".equals(event.request.convenienceOperationName))) && (event.differingValues != null && event.differingValues.containsKey("owner"));
		if (!shouldUpdate) {
			return;
		}

		// The set holds the new and old owner IDs. Equal IDs collapse to one entry: re-saving
		// owner 5 yields {5}.
		HashSet<Long> modifiedUserIds = new HashSet<>();
		if (event.new_beanobj != null && !event.new_beanobj.isNull("owner")) {
			modifiedUserIds.add(event.new_beanobj.getJSONObject("owner").getLong("id"));
		}
		if (event.old_ro_beanobj != null && !event.old_ro_beanobj.isNull("owner")) {
			modifiedUserIds.add(event.old_ro_beanobj.getJSONObject("owner").getLong("id"));
		}

		if (!modifiedUserIds.isEmpty()) {
			ReleaseAuthUtil.getInstance().updateReleaseRoleModifiedUsersInCache(modifiedUserIds);
		}
	}
}
