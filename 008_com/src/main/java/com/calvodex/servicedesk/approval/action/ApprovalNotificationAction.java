/*
 * Struts action that either shows or saves the on/off state of the approval notifications. It
 * reads every NotificationContent row whose MODULE is matched against "Approval", then branches on
 * the form's isUpdate flag. On update, each row's ISENABLED is taken from the form flag for its
 * notification type, the DataObject is passed to ResourcesUtil for saving, and a system log entry
 * records each type with its new value. Otherwise the stored values are copied into the form, and
 * isUpdate is set to true so the next submit of that form takes the save path.
 */
package com.calvodex.servicedesk.approval.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.approval.form.ApprovalNotficationForm;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ApprovalNotificationAction extends Action {
	
	private static Logger logger = Logger
            .getLogger(ApprovalNotificationAction.class.getName());

	public ApprovalNotificationAction() {
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		logger.log(Level.INFO, " Inside ApprovalNotificationAction .......... ");
		// The admin tab label comes from the request's resource bundle, so it follows the
		// request's locale.
		request.setAttribute("tabName", ResourcesUtil.getInstance()
                .getResourceBundle(request).getString("sdp.header.admin"));
		ApprovalNotficationForm approvalForm = (ApprovalNotficationForm) form;
		SelectQueryImpl sql = new SelectQueryImpl(Table
                .getTable("NotificationContent"));
		sql.addSelectColumn(Column.getColumn("NotificationContent",
                "NOTIFICATIONCONTENTID"));
		sql.addSelectColumn(Column.getColumn("NotificationContent",
                "NOTIFICATIONTYPE"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
		Criteria crit = new Criteria(Column.getColumn("NotificationContent",
                "MODULE"), "Approval", 0);
		sql.setCriteria(crit);
		// One query feeds both branches: the save path changes these same rows, and the load path
		// only reads them.
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		// The flag is read from the submitted form, and the load branch below sets it to true for
		// the next round trip.
		if (approvalForm.getIsUpdate()) {
			String notificationInfo = "Approval notification updated.";
			for (Iterator iter = dataObject.getRows("NotificationContent"); iter
                    .hasNext();) {
				Row row = (Row) iter.next();
				String notificationType = (String) row
                        .get("NOTIFICATIONTYPE");
				// A row whose type matches none of the five names keeps false, so a save turns off
				// any other approval notification row.
				boolean isEnabled = false;
				if ("BackupApproverConfig".equals(notificationType)) {
					isEnabled = approvalForm.getOnBackupApproverConfig();
				} else if ("ApprovalSendToBackupApprover".equals(notificationType)) {
					isEnabled = approvalForm.getOnSentToBackupApprover();
				} else if ("BackupApproverAction".equals(notificationType)) {
					isEnabled = approvalForm.getOnBackupApproverAction();
				} else if ("ApproveIfRequesterIsAppr".equals(notificationType)) {
					isEnabled = approvalForm.getOnApproveIfRequesterIsAppr();
				} else if ("ApproveIfAlreadyApproved".equals(notificationType)) {
					isEnabled = approvalForm.getOnApproveIfAlreadyApproved();
				}
				row.set("ISENABLED", Boolean.valueOf(isEnabled));
				// The row is updated in the DataObject only; nothing is written until the whole
				// DataObject is passed to update after the loop.
				dataObject.updateRow(row);
				// Each row adds one line to the log text, for example "Approval notification
				// updated." followed by "\nBackupApproverConfig=true".
				notificationInfo = notificationInfo + "\n" + notificationType+"="+isEnabled;
			}
			ResourcesUtil.getInstance().update(dataObject);
			ServiceDeskUtil instance = ServiceDeskUtil.getInstance();
			ServiceDeskUtil.getInstance();
			ServiceDeskUtil.getInstance();
			// A single log entry describes the whole save and carries every type's value.
			instance.populateSystemLog("Admin", "Approval Notification",
                    notificationInfo, "", 2, 2);
		} else {
			for (Iterator iter = dataObject.getRows("NotificationContent"); iter
                    .hasNext();) {
				Row row = (Row) iter.next();
				String notificationType = (String) row
                        .get("NOTIFICATIONTYPE");
				// Unboxing a null ISENABLED here would throw a NullPointerException.
				boolean isEnabled = ((Boolean) row.get("ISENABLED")).booleanValue();
				if ("BackupApproverConfig".equals(notificationType)) {
					approvalForm.setOnBackupApproverConfig(isEnabled);
				} else if ("ApprovalSendToBackupApprover".equals(notificationType)) {
					approvalForm.setOnSentToBackupApprover(isEnabled);
				} else if ("BackupApproverAction".equals(notificationType)) {
					approvalForm.setOnBackupApproverAction(isEnabled);
				} else if ("ApproveIfRequesterIsAppr".equals(notificationType)) {
					approvalForm.setOnApproveIfRequesterIsAppr(isEnabled);
				} else if ("ApproveIfAlreadyApproved".equals(notificationType)) {
					approvalForm.setOnApproveIfAlreadyApproved(isEnabled);
				}
				
			}
			// The rendered form now carries isUpdate=true, so its next submit saves instead of
			// reloading.
			approvalForm.setIsUpdate(true);
		}
		// Both branches forward to the same view, which renders the form with its current flags.
		return mapping.findForward("success");
	}
}
