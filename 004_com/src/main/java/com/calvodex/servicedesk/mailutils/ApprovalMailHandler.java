package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.notification.util.NotificationFactory;

import org.json.JSONObject;

/** Approvals answered by mail: the acknowledgement mailed back to the approver (the job's TO_ADDRESS, SUBJECT, DESCRIPTION). */
public class ApprovalMailHandler {

	private static final ApprovalMailHandler INSTANCE = new ApprovalMailHandler();

	public static ApprovalMailHandler getInstance() {
		return INSTANCE;
	}

	public void sendApprovalAcknowledgement(JSONObject jobInput) throws Exception {
		NotificationFactory.getInstance().sendMailNotification(jobInput.getString("TO_ADDRESS"), jobInput.optString("SUBJECT"),
				jobInput.optString("DESCRIPTION"), null, "text/html");
	}
}
