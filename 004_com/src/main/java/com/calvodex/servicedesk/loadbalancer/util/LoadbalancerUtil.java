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
}
