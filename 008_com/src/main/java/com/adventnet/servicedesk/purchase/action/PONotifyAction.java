/*
 * Handles a Struts form submission that e-mails a purchase order and records the notification.
 * When the form carries a submit value, it may first move the PO to "Ordered", then joins the
 * attachment parameters and sends the mail through POUtil, but only when enableNotify is "true".
 * If a message ID comes back, it stores the Notification and Notify_PO rows and adds a success
 * message; otherwise it sets failure. Results reach the page through request attributes such as
 * postatuschange, actiontype and status. Both returns forward to "success".
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.action.NotifyAction;
import com.adventnet.servicedesk.notification.form.NotifyForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PONotifyAction extends NotifyAction {
	private NotificationFactory notificationFactory = null;
	private ServiceDeskUtil sdUtil = null;
	private StringUtil strUtil = null; //No I18N
	private StringUtil stringUtil = new StringUtil();
	
	private static Logger logger = Logger.getLogger( PONotifyAction.class.getName() );
	
	/**
	 * The notification factory and utility singletons are fetched once per action instance.
	 */
	public PONotifyAction() throws Exception{
		this.strUtil = new StringUtil();
		this.sdUtil = ServiceDeskUtil.getInstance();
		this.notificationFactory = NotificationFactory.getInstance();
	}
	
	
public ActionForward execute(ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response) {
	
		NotifyForm f = (NotifyForm) form;
		String module = request.getParameter("notifyModule"); // No I18N
		// These attributes are set before the submit check, so the forwarded page gets the module
		// and PO id on first display as well as after sending.
		request.setAttribute("modulename", module); // No I18N
		request.getParameter("mode"); //No I18N
		String id = request.getParameter("id"); // No I18N
		request.setAttribute("purchaseOrderID", id); //No I18N
		final String	ATTACH_SUB_ACTION = "attach"; 
		request.setAttribute("tobeAttached", "true");
		
		String notifyTo = request.getParameter("notifyTo");
		boolean isPurchaseOrder = false;
		String orgReqIDStr = request.getParameter("orgReqIDStr");
		logger.log(Level.INFO, "Orig req id as parameter : {0}", orgReqIDStr);
		// A non-null submit marks a posted form. It is cleared here, and the form id is cleared
		// before returning.
		if (f.getSubmit() != null) 
		{
				f.setSubmit(null);
			
				// The form id must parse as a long. A NumberFormatException here is not caught by
				// this method.
				Long purchaseOrderId = new Long(f.getId());
				f.getOrgReqIDStr();
				String toAddress = f.getTo();
				String ccAddress = f.getCcAddress();
				String userID = f.getUserID();
				String title = f.getSubject();
				String content = f.getDesc();
				String moduleName = f.getModule();
				String notifyToValue = f.getNotifyTo();
				f.getContentType();
				String enableNotify = request.getParameter("enableNotify");
				f.getEnableNotify();
				
				String[] attachFiles = null;
				String fileAttachments = "";
				String attachSize = "";
				
				if (request.getParameter(ATTACH_SUB_ACTION) != null) {
					String[] attachments = request.getParameterValues(ATTACH_SUB_ACTION);
					String[] attachSizes = request.getParameterValues("attSize");
					logger.log(Level.FINE, "attachments : " + attachments + "  " + attachments.length);
					logger.log(Level.FINE, "attachSize : " + attachSizes + "  " + attachSizes.length);

					String desc = "";
					// Each attach value is paired with the attSize value at the same index. Names
					// a and b with sizes 10 and 20 give "a,b," and "10,20,".
					for (int i = 0; i < attachments.length; i++) {
						logger.log(Level.FINE, "attachments is :" + attachments[i] + " " + attachSizes[i]); //No I18N
						fileAttachments = fileAttachments + attachments[i] + ",";
						attachSize = attachSize + attachSizes[i] + ",";
					}
				}
				
				POUtil pou = new POUtil();
				
				try{	////////////// PO STATUS CHANGE BEGINS FROM HERE	
				// Only notifyTo "Ordered" changes the PO status. Any exception here, including a
				// missing notifyTo parameter, sets postatuschange to failed and the mail step
				// still runs.
				if(notifyTo.equals("Ordered"))
				{	
					
				request.setAttribute("description", f.getDesc());
				request.setAttribute("mail_ids", "");
				request.setAttribute("subject", "");
				logger.log(Level.INFO,">>>> UPDATING  PO STATUS    >>>>>>>  ");
			    pou.updatePOStatus(purchaseOrderId, "Ordered", request, sdUtil.getLoggedInUserID(request), false, null, null);
			    request.setAttribute("postatuschange", "success");
				request.setAttribute("actiontype", "statusChangeOnly");
			    request.setAttribute("postatuschange", "success");
				}
				}
				catch(Exception ex)
				{		
					
					request.setAttribute("postatuschange", "failed");
					
				}
				////////////// PO STATUS CHANGE ENDS
				try {
					request.setAttribute("notifymodule", "PONotifications");
					// The comma list is turned into an attachment array. On failure, status is set
					// to failed and the error is logged, but sending continues with attachFiles
					// still null.
					attachFiles = NotificationFactory.getInstance().getAttachmentArray(request, fileAttachments);
					logger.log(Level.FINE, "file attachments are : " + Arrays.asList(attachFiles)); //No I18N

				} catch (Exception e) {
					String msg = "Exception while trying to send notification for " + moduleName + " ID : " + purchaseOrderId;

					logger.log(Level.SEVERE, msg, e);
					Hashtable ht = new Hashtable();
					ht.put("ER_OUTGOING_MAILSERVER_NAME", "Outgoing mail server name is not configured properly. It could be null or empty.");// No I18N
					ht.put("ER_GETTING_FROM_ADDRESS",
							"Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");// No I18N
					ht.put("ER_WRONGLY_FORMATTED_ADDRESS", "Wrongly formatted e-mail address. Check for correct format.");// No I18N
					ht.put("Default_Message", "Problem while sending E-mail.");// No I18N

					request.setAttribute("status", "failed");
					
					if (moduleName.equals("Request")) {
						// Errors for the "Request" module are filed in the error log under
						// "Asset".
						sdUtil.populateErrorLog("Asset", msg + " " + e.getMessage(), "");// No I18N
					} else {
						sdUtil.populateErrorLog(moduleName, msg + " " + e.getMessage(), "");
					}
				}
				
				
				logger.log(Level.FINE, " fileAttachments --- {0}", fileAttachments);
				
				logger.log(Level.FINE, " content {0}", content);
				
				
				String messageID = null;
				try {
					// The content modified by POUtil is what gets mailed and also what is stored
					// in the Notification row.
					content = pou.getModifiedContent(content);
					
					Long uID = ServiceDeskUtil.getInstance().getUserId();
					// Only the request's enableNotify parameter decides whether mail is sent.
					// Without it, messageID stays null and the failure message is shown. The PO
					// print-preview template is read from custom/customtemplate under the root
					// directory.
					if(enableNotify!=null && enableNotify.equals("true"))
					{
					 messageID = pou.sendMail(toAddress, title, content,
							SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"customtemplate"+File.separator+"poprintpreview.html",purchaseOrderId.toString(), uID, attachFiles,request, ccAddress);
					 request.setAttribute("actiontype", "notifytoo");
					}
				} catch (com.adventnet.servicedesk.ServiceDeskException e) {
					String msg = "Exception while trying to send notification for " + moduleName + " ID : " + purchaseOrderId; //No I18N

					logger.log(Level.SEVERE, msg, e);
					Hashtable ht = new Hashtable();
					ht.put("ER_OUTGOING_MAILSERVER_NAME", "Outgoing mail server name is not configured properly. It could be null or empty.");// No I18N
					ht.put("ER_GETTING_FROM_ADDRESS", "Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");// No I18N
					ht.put("ER_WRONGLY_FORMATTED_ADDRESS", "Wrongly formatted e-mail address. Check for correct format.");// No I18N
					ht.put("Default_Message", "Problem while sending E-mail.");// No I18N

					// The service-desk error code is mapped to a user message through
					// handleException, using the messages in ht.
					sdUtil.handleException(e.getErrorCode(), request, ht);
					request.setAttribute("status", "failed");
					// --------------- updating error log ------------------//
					if (moduleName.equals("Request")) {
						sdUtil.populateErrorLog("Asset", msg + " " + e.getMessage(), "");// No I18N
					} else {
						sdUtil.populateErrorLog(moduleName, msg + " " + e.getMessage(), "");
					}

				} catch (Exception exp) {
					// Other exceptions are only printed. messageID stays null, which leads to the
					// failure branch.
					exp.printStackTrace();
				}
				if (messageID != null) {
					logger.log(Level.FINE, " userID " + userID); //No I18N
					logger.log(Level.FINE, " module1 " + moduleName); //No I18N
					logger.log(Level.FINE, " notifyTo1 " + notifyToValue); //No I18N
					Long notificationID = null;
					try {
						Long recepientId = null;
						// A blank or missing userID stores the notification with a null recipient.
						if (userID != null && !userID.trim().equals("")) {
							recepientId = new Long(userID);
						}
						notificationID = notificationFactory.populateNotificationTable(recepientId, sdUtil.getLoggedInUserID(request), title, content, notifyToValue, messageID, toAddress,
								ccAddress, fileAttachments, attachSize,"PONotifications");
					} catch (ServiceDeskException sde) {
						String msg = "Exception while trying to populate table Notification, for notification sent for " + moduleName + " ID : " + purchaseOrderId; // No I18N
						sde.printStackTrace();
						logger.log(Level.SEVERE, msg);
						sdUtil.populateErrorLog(moduleName, msg, "");
					}
					logger.log(Level.FINE, " notificationID from PONotifyAction *************** " + notificationID); // No I18N
					// The Notify_PO link is written only when a notification row was created.
					// status is still set to success even if either insert failed.
					if (notificationID != null) {
	       				     logger.log(Level.FINE, " PurchaseOrder ............. ");//NO I18N
	       				     logger.log(Level.FINE, " notificationID from NotifyAction " + notificationID); //No I18N
					     logger.log(Level.FINE, " PurchaseOrder ............. ");//NO I18N
					   
						try {
							sdUtil.populateNotifyPO(notificationID, purchaseOrderId, false);
						} catch (ServiceDeskException sde) {
							String msg = "Exception while trying to populate table Notify_PO, for notification sent for PurchaseOrder ID : " + purchaseOrderId;

							logger.log(Level.SEVERE, msg);
							sdUtil.populateErrorLog("PurchaseOrder", msg + " " + sde.getMessage(), ""); // No I18N
						}
					}
					request.setAttribute("status", "success");
					request.setAttribute("module", moduleName);
					try
					{
						ServiceDeskUtil.addSuccessMessage(request,(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.common.mail.successNote"));
					}
					catch(Exception res)
					{
						logger.log(Level.SEVERE,"Exception getting ResourcesUtil",res);
					}
				} else {
					request.setAttribute("status", "failed");
					try
					{
						ServiceDeskUtil.addFailureMessage(request,(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.common.mail.send.errmsg"),true);
					}
					catch(Exception res)
					{
						logger.log(Level.SEVERE,"Exception getting ResourcesUtil",res);
					}
				}
				// The id is cleared so the form no longer holds this purchase order.
				f.setId(null);
			return mapping.findForward("success");
		}
	return mapping.findForward("success");
	}
}
