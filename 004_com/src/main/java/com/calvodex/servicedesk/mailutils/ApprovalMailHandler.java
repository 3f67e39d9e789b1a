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

	/**
	 * The approval that a mail answers (the approval mail's message id it replies to, Approval_Messageid) as
	 * {"approvalId", "module"}: "purchase_order" for a purchase order's approval level (Purchase_ApprovalLevel), else
	 * "request"; empty when it answers none.
	 */
	public java.util.HashMap getApprovalId(com.calvodex.servicedesk.mail.core.IncomingMail incomingMail) throws Exception {
		java.util.HashMap approval = new java.util.HashMap();
		com.adventnet.servicedesk.utils.DBUtilities db = com.adventnet.servicedesk.utils.DBUtilities.getInstance();
		Object approvalId = db.getResultObject("Approval_Messageid", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Approval_Messageid", "MESSAGEID"), incomingMail.getInReplyTo(), 0), "APPROVALID");
		if (approvalId != null) {
			Object level = db.getResultObject("ApprovalDetails", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0), "approval_level_id");
			boolean purchase = level != null && db.getTheFirstRow("Purchase_ApprovalLevel", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Purchase_ApprovalLevel", "LevelID"), level, 0)) != null;
			approval.put("approvalId", approvalId);
			approval.put("module", purchase ? "purchase_order" : "request");
		}
		return approval;
	}
}
