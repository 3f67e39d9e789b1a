package com.calvodex.servicedesk.loadbalancer.util;

import com.adventnet.servicedesk.notification.util.NotificationFactory;

import org.json.JSONObject;

/** The load balancer's notices to the administrators: a job's TO_ADDRESS, SUBJECT and DESCRIPTION mailed. */
public class LoadbalancerUtil {

	private static final LoadbalancerUtil INSTANCE = new LoadbalancerUtil();

	public static LoadbalancerUtil getInstance() {
		return INSTANCE;
	}

	public void sendMailNotitifactionForLoadbalancer(JSONObject jobInput) throws Exception {
		NotificationFactory.getInstance().sendMailNotification(jobInput.getString("TO_ADDRESS"), jobInput.optString("SUBJECT"),
				jobInput.optString("DESCRIPTION"), null, "text/html");
	}

	/** Whether the program runs behind a load balancer: never, it runs as one server (see roleModificationSyncToServers). */
	public boolean isEnabled() {
		return false;
	}

	/**
	 * Tells the other servers behind the load balancer that the module's roles of the users (or of the one
	 * user) changed, so that they drop their cached copies. This program runs as one server, with no list of
	 * peers anywhere: its own cache is already written, and there is no other server to tell.
	 */
	public void roleModificationSyncToServers(String module, java.util.Set<Long> modifiedUserIds, Long userId) {
	}
}
