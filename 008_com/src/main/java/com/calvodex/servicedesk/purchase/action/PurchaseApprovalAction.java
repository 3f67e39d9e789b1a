/*
 * Drives the approval and status-change workflow for purchase orders and purchase requests from
 * one Struts action. The action's execute method runs in two modes, chosen by the form's module.
 * In the action mode it checks permissions and the current status, then changes the status, sends
 * a notification or emails the order. In the dialog mode it only gathers the recipient list and
 * the dialog texts into request attributes for the approval page. The private helpers turn
 * approver mail lists into comma-joined strings, and setHeaderName picks the header, subject and
 * button labels from the requested status.
 */
package com.calvodex.servicedesk.purchase.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.AEApprovalReminderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no fields, so each call of execute works only on its arguments and on the helper and
 * repository objects it creates itself.
 */
public final class PurchaseApprovalAction extends Action {
	
	/**
	 * Returns one of the forwards AuthError, viewPO, reloadPR or approvalPage, or null when it has
	 * already written an XML reply. A non-null module other than approved and get runs the action
	 * mode. Every other module value, null included, runs the dialog mode. If neither the order id
	 * nor the request id is positive, or the module matches no branch, control reaches the final
	 * approvalPage forward.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		// The tab name is set before the remote-server check, so it is present even when that
		// check forwards to AuthError.
		req.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.purchase"));
		// On a remote server instance every call is refused here, before the form is cast or read.
		if(CommonAssetUtil.getInstance().isRemoteServer())
			return mapping.findForward("AuthError");
		PurchaseApprovalForm formObj = (PurchaseApprovalForm) form;
		try{
			POUtil putil = new POUtil();
			SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			// The status is read once, before any change is made, and the action-mode status
			// checks below compare against this snapshot.
			String currentStatusName = putil.getPurchaseOrderStatus(formObj.getPurchaseOrderId());
			Long loggedUser = ServiceDeskUtil.getInstance().getUserId();
			if(formObj.getModule() != null && !"approved".equals(formObj.getModule()) && !"get".equals(formObj.getModule())){
				// A positive order id takes precedence: when both ids are positive, only the
				// purchase order branch runs.
				if(formObj.getPurchaseOrderId() > 0l){
					Boolean canView =sdAuthUtil.isUserPermitted(req, "ViewPurchaseOrder");
					Boolean canCreate =sdAuthUtil.isUserPermitted(req, "CreatePurchaseOrder");
					Boolean canModify =sdAuthUtil.isUserPermitted(req, "ModifyPurchaseOrder");
					// canCancel is decided by the order utility for this specific order, unlike
					// the three role-wide permission flags above it.
					Boolean canCancel = putil.canCancelPO(req,formObj.getPurchaseOrderId());
					// The permission needed depends on the module: cancelling needs canCancel,
					// approving and the two notifications need view rights, and every other module
					// needs create or modify rights. For example, module close with only
					// ViewPurchaseOrder granted forwards to AuthError.
					if("cancel_this_po".equals(formObj.getModule())){
						if(!canCancel){
							return mapping.findForward("AuthError");
						}
					}else if("approve".equals(formObj.getModule()) || "sendApprovalNotification".equals(formObj.getModule()) || "sendRejectedNotification".equals(formObj.getModule())){
						if(!canView){
							return mapping.findForward("AuthError");
						}
					}else{
						if(!canCreate && !canModify){
							return mapping.findForward("AuthError");
						}
					}
					// Only these eight modules change the order's status; the two email modules
					// are handled by the later branch.
					if("sendApprovalNotification".equals(formObj.getModule()) || "sendRejectedNotification".equals(formObj.getModule()) || "approve".equals(formObj.getModule()) || "po_placed_to_vendor".equals(formObj.getModule()) || "close".equals(formObj.getModule()) || "payment_done".equals(formObj.getModule()) || "invoice_received".equals(formObj.getModule()) || "cancel_this_po".equals(formObj.getModule())){
						// Cancelling skips the canceled-request check, so an order whose linked
						// request was canceled can still be canceled, while every other status
						// change is refused with a warning.
						if(!"cancel_this_po".equals(formObj.getModule())){
							Boolean isPRCanceled = new PurchaseRepository().isAssociatedPRCanceled(formObj.getPurchaseOrderId());
							if(isPRCanceled){
								req.setAttribute("Notification_Failure",new SDResourceBundle(loggedUser).getString("sdp.purchase.request.pr.canceled.warn"));
								return mapping.findForward("viewPO");
							}
						}
						SDResourceBundle bnd = new SDResourceBundle(loggedUser);
						//check if Status is allowed to change based on Current Status
						if(("Open".equals(currentStatusName) || "Pending Approval".equals(currentStatusName)) || !"Pending Approval".equals(formObj.getChangeStatusName())){
							// A canceled order gets no change at all: only the informational
							// canceled message is set before the viewPO forward.
							if(!"Canceled".equals(currentStatusName)){
								// Pending Approval is the default target, and it is the one used
								// by sendApprovalNotification, because no branch below overrides
								// it for that module.
								String changeStatusTo = "Pending Approval";
								try{
									if ("sendRejectedNotification".equals(formObj.getModule())) {
										changeStatusTo = "Rejected";
										//Check if logged has permission to reject the PO
										if (!putil.canApprovePO(formObj.getPurchaseOrderId().toString(), ServiceDeskUtil.getInstance().getUserId())) {
											throw new Exception(bnd.getString("sdp.purchase.approve.errmsg"));
										}
									}
									else if ("approve".equals(formObj.getModule())) {
										changeStatusTo = "Approved";
										//Check if logged has permission to approve the PO
										if (!putil.canApprovePO(formObj.getPurchaseOrderId().toString(), ServiceDeskUtil.getInstance().getUserId())) {
											throw new Exception(bnd.getString("sdp.purchase.approve.errmsg"));
										}
										//Check if the PO is already approved
										if(putil.isAlreadyApproved(formObj.getPurchaseOrderId())) {
											throw new Exception(bnd.getString("sdp.purchase.approve.alreadyapproved"));
										}
									} 
									else if ("po_placed_to_vendor".equals(formObj.getModule())) {
										changeStatusTo = "Ordered";
									}
									else if ("cancel_this_po".equals(formObj.getModule())) {
										//Check if any po items in the the PO is received
										int receivedCount = putil.getPOReceivedState(formObj.getPurchaseOrderId());
										if(receivedCount != 0){
											req.setAttribute("Notification_Cancel_Failure", bnd.getString("sdp.purchase.cancelerror"));
											return mapping.findForward("viewPO");
										}
										//Check if logged has permission to cancel the PO
										if(!canCancel){
											req.setAttribute("ErrorMsg", bnd.getString("sdp.purchase.cancel.error.message"));
											return mapping.findForward("AuthError");
										}
										changeStatusTo = "Canceled";
										// The flag is set only when an already ordered order is
										// canceled, so the view can offer to tell the vendor.
										if("Ordered".equals(currentStatusName)){
											req.setAttribute("notifyToVendor", "yes"); //$NON-NLS-1$ //$NON-NLS-2$
										}
									}
									else if ("close".equals(formObj.getModule())) {
										changeStatusTo = "Closed";
									}
									else if ("payment_done".equals(formObj.getModule())) {
										changeStatusTo = "Payment Done";
									}
									else if ("invoice_received".equals(formObj.getModule())) {
										changeStatusTo = "Invoice Received";
									}
									// Notification follows the presence of the enableMailNotify
									// parameter, whatever its value, and a cancel always notifies.
									boolean isNotifyEnabled = false;
									if (req.getParameter("enableMailNotify") != null) {
										isNotifyEnabled = true;
									}
									if("cancel_this_po".equals(formObj.getModule())){
										isNotifyEnabled = true;
									}
									// Newlines become <br> for the HTML mail body. A missing
									// description becomes an empty string, so the trim checks
									// below cannot meet null.
									String descWithBr = req.getParameter("description");
									if(descWithBr!=null){
										descWithBr = descWithBr.replaceAll("\n","<br>");
									}else{
										descWithBr="";
									}
									
									if("sendApprovalNotification".equals(formObj.getModule())){
										
										// The status is read again here rather than taken from the
										// earlier snapshot. A rejected order has its multi-level
										// approval details reset before it is resubmitted.
										if("Rejected".equals(putil.getPurchaseOrderStatus(formObj.getPurchaseOrderId()))){
											//updating the POApprovers MultiApprovalDetails when a user resubmits an orignal rejected PO into PendingApproval
											new PurchaseRequestRepository().resetMultiLevelDetails(formObj.getPurchaseOrderId(), null);
										}
										putil.sendTOApprove(formObj.getPurchaseOrderId(), changeStatusTo, req, ServiceDeskUtil.getInstance().getUserId(), descWithBr, req.getParameter("mailIds"), req.getParameter("subject"),req.getScheme(),isNotifyEnabled, formObj.getApprovalLevel() , formObj.getModule());
									} else {
										// An empty comment blocks an approval only when the
										// mandatory-comment setting is on, but it always blocks a
										// rejection. Both cases forward to AuthError without a
										// message.
										Boolean isMandatecomment=putil.isPurchaseApprovalCommentMandatory();
										if("Approved".equals(changeStatusTo) && (isMandatecomment && descWithBr.trim().length()==0)) {
											return mapping.findForward("AuthError");
										}
										if("Rejected".equals(changeStatusTo) && descWithBr.trim().length()==0) {
											 return mapping.findForward("AuthError");
										}
										putil.updatePOStatus(formObj.getPurchaseOrderId(), changeStatusTo, req, ServiceDeskUtil.getInstance().getUserId(), descWithBr, req.getParameter("mailIds"), req.getParameter("subject"),req.getScheme(),isNotifyEnabled, formObj.getApprovalLevel() ,formObj.getApprovalId());
									}
								}
								catch(Exception e){
									e.printStackTrace();
									String errorMsg = "";
									if("sendApprovalNotification".equals(formObj.getModule())){
										errorMsg = bnd.getString("sdp.purchase.approval.mail.errmsg");
									}else if ("sendRejectedNotification".equals(formObj.getModule())) {
										errorMsg = bnd.getString("sdp.purchase.rejected.mail.errmsg");
									}
									else{
										errorMsg = bnd.getString("sdp.common.mail.failNote");
									}
									req.setAttribute("Notification_Failure",errorMsg);
									return mapping.findForward("viewPO");
								}
								// Reached both after a notification was sent and after a plain
								// status update, so both report the same mail success note.
								req.setAttribute("Notification_Success",bnd.getString("sdp.common.mail.successNote"));
							}else{
								//Prompt user the PO to be Canceled
								req.setAttribute("Notification_Canceled",bnd.getString("sdp.purchase.status.canceled.information"));
							}
							return mapping.findForward("viewPO");
						}
						else{
							req.setAttribute("ErrorMsg",new SDResourceBundle(loggedUser).getString("ae.po.wrongstatus.updatemessage"));
							return mapping.findForward("AuthError");
						}
					}
					else if(("email_po_to_owner".equals(formObj.getModule()) || "email_po_to_vendor".equals(formObj.getModule())) && (canCreate || canModify)){
						res.setContentType("text/xml");
				        res.setCharacterEncoding("UTF-8");
				        PrintWriter pout = res.getWriter();
						try{
							Boolean isPRCanceled = new PurchaseRepository().isAssociatedPRCanceled(formObj.getPurchaseOrderId());
							if(isPRCanceled){
								throw new Exception(new SDResourceBundle(loggedUser).getString("sdp.purchase.request.pr.canceled.warn"));
							}
					 		// Unlike the status branch, the raw description is passed on without
					 		// the newline-to-br conversion. The print-preview template is resolved
					 		// under the server root directory.
					 		putil.sendMail(req.getParameter("mailIds"), req.getParameter("subject"), req.getParameter("description"),
					 				SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customtemplate" + File.separator + "poprintpreview.html", formObj.getPurchaseOrderId().toString(), ServiceDeskUtil.getInstance().getUserId(),null,req,null);
					 	}
					 	catch(Exception e){
							e.printStackTrace();
							pout.print("<result>");
							pout.print("<status>500</status>");
							pout.print("</result>");
							pout.close();
							return null;
						}
						pout.print("<result>");
						pout.print("<status>200</status>");
						pout.print("</result>");
						pout.close();
						return null;
					}
				}else if(formObj.getPurchaseRequestId() > 0l){
					Boolean canView =sdAuthUtil.isUserPermitted(req, "ViewPR");
					Boolean canCreate =sdAuthUtil.isUserPermitted(req, "CreatePR");
					Boolean canModify =sdAuthUtil.isUserPermitted(req, "ModifyPR");
					// This gate works like the order gate without a cancel rule: approving and the
					// two notifications need ViewPR, and every other module needs CreatePR or
					// ModifyPR.
					if("sendApprovalNotification".equals(formObj.getModule()) || "approve".equals(formObj.getModule()) || "sendRejectedNotification".equals(formObj.getModule())){
						if(!canView){
							return mapping.findForward("AuthError");
						}
					}else{
						if(!canCreate && !canModify){
							return mapping.findForward("AuthError");
						}
					}
					String changeStatusTo = "Pending Approval";
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
					try {
						String prStatus = new PurchaseRequestRepository().getPurchaseRequestStatus(formObj.getPurchaseRequestId());
						// Taken together, the two conditions refuse any Closed or Canceled
						// request. The first catches every Closed request and every Canceled one
						// outside the notification and close modules. The second then catches the
						// Canceled requests that remain.
						if ( ("Closed".equals(prStatus)) || ("Canceled".equals(prStatus) && (!"sendApprovalNotification".equals(formObj.getModule())) && (!"close".equals(formObj.getModule())))) {
							req.setAttribute("Notification_Failure",new SDResourceBundle(loggedUser).getString("sdp.purchase.request.pr.closed.or.canceled.warn"));
							return mapping.findForward("reloadPR");
						}
						else if ( ("Canceled".equals(prStatus)) || ("Closed".equals(prStatus) && (!"sendApprovalNotification".equals(formObj.getModule())) && (!"canceled".equals(formObj.getModule())))) {
							req.setAttribute("Notification_Failure",new SDResourceBundle(loggedUser).getString("sdp.purchase.request.pr.closed.or.canceled.warn"));
							return mapping.findForward("reloadPR");
						}
						
						POUtil.getInstance().getPurchaseApprovalDetailsMap(formObj.getApprovalId());
						
						// After the reset the status is read once more, and any status other than
						// Pending Approval raises the submit error. That error is shown through
						// the fixed approval-mail message in the catch below.
						if("sendApprovalNotification".equals(formObj.getModule())){
							PurchaseRequestRepository repository = new PurchaseRequestRepository();
							if("Rejected".equals(repository.getPurchaseRequestStatus(formObj.getPurchaseRequestId()))){
								repository.resetMultiLevelDetails(null, formObj.getPurchaseRequestId());
							}
							//Checking if PRequest already submitted by another request
							if (!"Pending Approval".equals(repository.getPurchaseRequestStatus(formObj.getPurchaseRequestId()))) {
								throw new Exception(bnd.getString("sdp.purchase.submitforapproval.errmsg"));
							}
							new PurchaseFactory("PurchaseRequest").sendApprovalNotification(formObj,changeStatusTo);
							// Reminder times are updated only when both the build check and the
							// reminder setting hold.
							if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && AEApprovalReminderUtil.getInstance().isApprovalReminderEnabled()) {
								AEApprovalReminderUtil.getInstance().updatePurchaseApprovalRemindTime(formObj.getPurchaseRequestId(),formObj.getApprovalLevel(),"PurchaseRequest");
							}
						}
						else if ("approve".equals(formObj.getModule())) {
							changeStatusTo = "Approved";
							//Check if logged has permission to approve the PRequest
							PurchaseRequestRepository prRepository = new PurchaseRequestRepository();
							String statusName = prRepository.getPurchaseRequestStatus(formObj.getPurchaseRequestId());
							String errorMessage = (String) prRepository.validatePRApproval(formObj.getPurchaseRequestId(), formObj.getApprovalLevel(), ServiceDeskUtil.getInstance().getUserId(), statusName, bnd).get("errormessage");
							if(errorMessage != null) {
								throw new Exception(errorMessage);
							}
							Boolean isMandatecomment = POUtil.getInstance().isPurchaseApprovalCommentMandatory();
							String comments=formObj.getDescription();
							if(isMandatecomment && comments.trim().length()==0) {
								return mapping.findForward("AuthError");
							}
							new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj,changeStatusTo);
						}
						else if ("cancelpr".equals(formObj.getModule())) {
							String response = new PurchaseRepository().canCancelPR(formObj.getPurchaseRequestId());
							if(!"yes".equals(response)){
								return mapping.findForward("AuthError");
							}
							//Check if the PR is linked to a Purchase Order
							Long poId = new PurchaseRepository().getPurchaseOrderId(formObj.getPurchaseRequestId());
							if (poId != null) {
								return mapping.findForward("AuthError");
							}
							changeStatusTo = "Canceled";
							new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj,changeStatusTo);
						}
						else if ("close".equals(formObj.getModule())) {
							// Closing follows the same two checks as cancelling: the repository
							// must answer yes, and the request must not be linked to an order.
							String response = new PurchaseRepository().canClosePR(formObj.getPurchaseRequestId());
							if(!"yes".equals(response)){
								return mapping.findForward("AuthError");
							}
							//Check if the PR is linked to a Purchase Order
							Long poId = new PurchaseRepository().getPurchaseOrderId(formObj.getPurchaseRequestId());
							if (poId != null) {
								return mapping.findForward("AuthError");
							}
							changeStatusTo = "Closed";
							new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj,changeStatusTo);
						}
						else if ("sendRejectedNotification".equals(formObj.getModule())) {
							changeStatusTo = "Rejected";
							//Check if logged has permission to reject the PRequest
							PurchaseRequestRepository prRepository = new PurchaseRequestRepository();
							String statusName = prRepository.getPurchaseRequestStatus(formObj.getPurchaseRequestId());
							String errorMessage = (String) prRepository.validatePRApproval(formObj.getPurchaseRequestId(), formObj.getApprovalLevel(), ServiceDeskUtil.getInstance().getUserId(), statusName, bnd).get("errormessage");
							if(errorMessage != null) {
								throw new Exception(errorMessage);
							}
							String comments=formObj.getDescription();
							if(comments.trim().length()==0) {
								return mapping.findForward("AuthError");
							}
							new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj,changeStatusTo);
						}
					}catch (Exception e) {
						e.printStackTrace();
						String errorMsg = "";
						if("sendApprovalNotification".equals(formObj.getModule())){
							errorMsg = bnd.getString("sdp.purchase.approval.mail.errmsg");
						}else if ("sendRejectedNotification".equals(formObj.getModule())) {
							errorMsg = bnd.getString("sdp.purchase.rejected.mail.errmsg");
						}
						else if ("cancelpr".equals(formObj.getModule()) || "close".equals(formObj.getModule())) {
							errorMsg = e.getMessage();
						}
						else if ("approve".equals(formObj.getModule())) {
							errorMsg = e.getMessage();
						}
						else{
							errorMsg = bnd.getString("sdp.common.mail.failNote");
						}
						req.setAttribute("Notification_Failure",errorMsg);
						return mapping.findForward("reloadPR");
					}
					// Every module that completes without an early return reaches here, including
					// modules that matched no branch above, and all of them report the mail
					// success note.
					req.setAttribute("Notification_Success",bnd.getString("sdp.common.mail.successNote"));
					return mapping.findForward("reloadPR");
				}
			}
			else if(formObj.getPurchaseOrderId() > 0l){
				Boolean canView =sdAuthUtil.isUserPermitted(req, "ViewPurchaseOrder");
				Boolean canCreate =sdAuthUtil.isUserPermitted(req, "CreatePurchaseOrder");
				Boolean canModify =sdAuthUtil.isUserPermitted(req, "ModifyPurchaseOrder");
				Boolean canCancel = putil.canCancelPO(req,formObj.getPurchaseOrderId());
				// The dialog gate mirrors the action gate but keys on changeStatusName: CancelPO
				// needs canCancel, Approved and Rejected need view rights, and everything else
				// needs create or modify rights.
				if("CancelPO".equals(formObj.getChangeStatusName())){
					if(!canCancel){
						return mapping.findForward("AuthError");
					}
				}else if("Approved".equals(formObj.getChangeStatusName()) || "Rejected".equals(formObj.getChangeStatusName())){
					if(!canView){
						return mapping.findForward("AuthError");
					}
				}else{
					if(!canCreate && !canModify){
						return mapping.findForward("AuthError");
					}
				}
				// The page can show or disable its proceed control when the linked purchase
				// request was canceled.
				req.setAttribute("canProceedFurther", ! new PurchaseRepository().isAssociatedPRCanceled(formObj.getPurchaseOrderId()));
				String ownerMailId = putil.getPOOwnerMailID(formObj.getPurchaseOrderId().toString());
				String approverNotifyto = "";
				int levelCount = putil.getTotalNoOfApprovalLevel(formObj.getPurchaseOrderId());
				// The recipient box stays read-only unless a branch below clears it to an empty
				// string, which lets the user edit the addresses.
				String mailRecipientBox="readonly";

				//check if Status is allowed to change based on Current Status
				if(!("Open".equals(currentStatusName) || "Pending Approval".equals(currentStatusName)) && "Pending Approval".equals(formObj.getChangeStatusName())){
					req.setAttribute("ErrorMsg",new SDResourceBundle(loggedUser).getString("ae.po.wrongstatus.updatemessage"));
					return mapping.findForward("AuthError");
				}
				if("Pending Approval".equals(formObj.getChangeStatusName())){
					/*
					 * Notify the approvers of the level who are yet to approve
					*/
					approverNotifyto =  getApproverMailIDs(formObj.getPurchaseOrderId(),formObj.getApprovalLevel());
				}else if("Rejected".equals(formObj.getChangeStatusName()) || "Approved".equals(formObj.getChangeStatusName()) || "Ordered".equals(formObj.getChangeStatusName())){
					/*
					 * Only an in-process approver may proceed; notify all approvers of the level and the owner
					 */
					if(!"Pending Approval".equals(currentStatusName)){
						req.setAttribute("ErrorMsg",new SDResourceBundle(loggedUser).getString("ae.po.wrongstatus.updatemessage"));
						return mapping.findForward("AuthError");
					}
					// The user must pass three tests: be in the in-process level's approver list,
					// be among the approvers of the requested level, and have the linked request
					// not canceled. Failing any of them forwards to AuthError.
					JSONArray approverDetails = putil.getApproversDetails( formObj.getPurchaseOrderId(), formObj.getApprovalLevel().longValue() );
					Long approverID = null;
					Long inProcessLevel =  putil.getInProcessLevel(formObj.getPurchaseOrderId());
					Boolean canProceedPO = !new PurchaseRepository().isAssociatedPRCanceled(formObj.getPurchaseOrderId());
					ArrayList inProcessApproverIdList = null;
					if(inProcessLevel!=null){
						inProcessApproverIdList =  putil.getApproverIdsOfLevel(formObj.getPurchaseOrderId(),inProcessLevel);
					}
					ArrayList approverlist = new ArrayList();
					Boolean canApproveOrReject =false;
					if(loggedUser!=null && inProcessApproverIdList!=null && inProcessApproverIdList.contains(loggedUser)){
						canApproveOrReject =true;
					}
					if(approverDetails != null){
						for(int i = 0; i< approverDetails.length(); i++){
							JSONObject approval = approverDetails.optJSONObject(i);
							// optLong returns 0 when the id is absent, so such an entry adds 0 to
							// the list and never matches a real user id.
							approverID = approval.optJSONObject("approver").optLong("id");
							approverlist.add(approverID);
						}
					}
					if(loggedUser!=null && approverlist.contains(loggedUser) && canApproveOrReject && canProceedPO) {
						mailRecipientBox="";
					}else {
						return mapping.findForward("AuthError");
					}
					// The recipients are all approvers of the level the user approves at, plus the
					// owner. The owner test is a substring search on the comma-joined string, not
					// a comparison address by address.
					approverNotifyto = getAllApproverMailIDs(formObj.getPurchaseOrderId(),putil.getApprovalLevelOfApprover(formObj.getPurchaseOrderId()));
					if(approverNotifyto.indexOf(ownerMailId) < 0){
						approverNotifyto = approverNotifyto + "," + ownerMailId;
					}
				}else if("Invoice Received".equals(formObj.getChangeStatusName()) || "Payment Done".equals(formObj.getChangeStatusName()) || "Closed".equals(formObj.getChangeStatusName())){
					/*
					 * Validate the current status, then notify the PO owner
					 */
					if("Invoice Received".equals(formObj.getChangeStatusName())){
						if(!("Items Received".equals(currentStatusName) || "Payment Done".equals(currentStatusName)) ){
							req.setAttribute("ErrorMsg",new SDResourceBundle(loggedUser).getString("ae.po.wrongstatus.updatemessage"));
							return mapping.findForward("AuthError");
						}
					}else if("Payment Done".equals(formObj.getChangeStatusName())){
						if(!("Items Received".equals(currentStatusName) || "Invoice Received".equals(currentStatusName)) ){
							req.setAttribute("ErrorMsg",new SDResourceBundle(loggedUser).getString("ae.po.wrongstatus.updatemessage"));
							return mapping.findForward("AuthError");
						}
					}else if("Closed".equals(formObj.getChangeStatusName())){
						if(!( "Items Received".equals(currentStatusName) || "Invoice Received".equals(currentStatusName) || "Payment Done".equals(currentStatusName)) ){
							req.setAttribute("ErrorMsg",new SDResourceBundle(loggedUser).getString("ae.po.wrongstatus.updatemessage"));
							return mapping.findForward("AuthError");
						}
					}
					approverNotifyto = ownerMailId;
					mailRecipientBox = "";
				}
				// An email operation replaces whatever recipients the status branches chose, and
				// it always makes the box editable.
				if("email_po_to_owner".equals(formObj.getOperation())){
					mailRecipientBox = "";
					approverNotifyto = ownerMailId;
				}else if ("email_po_to_vendor".equals(formObj.getOperation())) {
					mailRecipientBox = "";
					approverNotifyto =putil.getPOVendorMailID(formObj.getPurchaseRequestId());
				}
				/*
				 * Show the confirmation when the PO has a single approval level
				 * and only the owner is to be notified of the approval or rejection.
				 */
				if(("Approved".equals(formObj.getChangeStatusName()) || "Rejected".equals(formObj.getChangeStatusName())) && approverNotifyto != null && approverNotifyto.equals(ownerMailId) && levelCount == 1){
					req.setAttribute("showConfirmation", Boolean.TRUE);
				}else if("CancelPO".equals(formObj.getChangeStatusName())){
					req.setAttribute("showConfirmation", Boolean.TRUE);
					Long poId = formObj.getPurchaseOrderId();
					String poOwnerMailId = new POUtil().getPOOwnerMailID(poId.toString());
					if("Pending Approval".equals(currentStatusName)){
						// approvers of the level in process
						Long inProcessLevel =  putil.getInProcessLevel(poId);
						approverNotifyto =getAllApproverMailIDs(poId, inProcessLevel);
					}
					if("".equals(approverNotifyto)){
						approverNotifyto = poOwnerMailId;
					} else if(approverNotifyto.indexOf(poOwnerMailId) < 0){
						approverNotifyto = approverNotifyto + "," + poOwnerMailId;
					}
					
					// The requester id is read from the first PurchaseOrder row of the order's
					// data object.
					DataObject poDO = putil.getPODataObject(poId);
					Row poRow = poDO.getFirstRow("PurchaseOrder");
					Long po_requester = (Long)poRow.get("REQUESTERID");
					String poRequesterMailId = putil.getUserMailID(po_requester.toString());
					if("".equals(approverNotifyto)){
						approverNotifyto = poRequesterMailId;
					} else if(approverNotifyto.indexOf(poRequesterMailId) < 0){
						approverNotifyto = approverNotifyto + "," + poRequesterMailId;
					}
					// The map of requests raised for this order is turned into an id array. A null
					// array skips the loop, so only the owner and requester addresses are added.
					Map<Long, Long> requestDetails = new PurchaseRepository().getRequestsRaisedForPO(poId);
					Long[] requestIDs = putil.getRequestIds(requestDetails);
					if(requestIDs!=null){
						for (Long requestId : requestIDs) {
							String prRequesterMailId = new PurchaseRepository().getPRRequesterMailID(requestId);
							String prTechnicianMailId = new PurchaseRepository().getPRTechnicianMailId(requestId);
							if(prRequesterMailId != null){
								if("".equals(approverNotifyto)){
									approverNotifyto = prRequesterMailId;
								} else if(approverNotifyto.indexOf(prRequesterMailId) < 0){
									approverNotifyto = approverNotifyto + "," + prRequesterMailId;
								}
							}
							if(prTechnicianMailId != null){
								if("".equals(approverNotifyto)){
									approverNotifyto = prTechnicianMailId;
								} else if(approverNotifyto.indexOf(prTechnicianMailId) < 0){
									approverNotifyto = approverNotifyto + "," + prTechnicianMailId;
								}
							}
						}
					}
				}else{
					req.setAttribute("showConfirmation", Boolean.FALSE);
				}
				// hasApprover is true whenever any address was gathered, even when that address is
				// only the owner's.
				if(!approverNotifyto.equals("")){
					req.setAttribute("hasApprover", Boolean.TRUE);
				}else{
					req.setAttribute("hasApprover", Boolean.FALSE);
				}
				// The custom id appears on the page and is also passed to setHeaderName, where it
				// fills the subject templates for orders.
				String poCustomId = new PurchaseRequestRepository().getPOCustomID(formObj.getPurchaseOrderId());
				req.setAttribute("mailIdsForNotification",approverNotifyto);
				req.setAttribute("customId",poCustomId);
				req.setAttribute("ownerMailId",ownerMailId);
				req.setAttribute("mailRecipientBox",mailRecipientBox);
				req.setAttribute("approvalLevel",formObj.getApprovalLevel());
				setHeaderName(req,formObj,poCustomId);
			}else if(formObj.getPurchaseRequestId() > 0l){
				Boolean canView =sdAuthUtil.isUserPermitted(req, "ViewPR");
				Boolean canCreate =sdAuthUtil.isUserPermitted(req, "CreatePR");
				Boolean canModify =sdAuthUtil.isUserPermitted(req, "ModifyPR");
				if("Rejected".equals(formObj.getChangeStatusName()) || "Approved".equals(formObj.getChangeStatusName()) || "Pending Approval".equals(formObj.getChangeStatusName())){
					if(!canView){
						return mapping.findForward("AuthError");
					}
				}else{
					if(!canCreate && !canModify){
						return mapping.findForward("AuthError");
					}
				}
				//check if PR can be Canceled
				if("Canceled".equals(formObj.getChangeStatusName())){
					String response = new PurchaseRepository().canCancelPR(formObj.getPurchaseRequestId());
					if(!"yes".equals(response)){
						return mapping.findForward("AuthError");
					}
				}
				//check if PR can be Closed
				if("Closed".equals(formObj.getChangeStatusName())){
					String response = new PurchaseRepository().canClosePR(formObj.getPurchaseRequestId());
					if(!"yes".equals(response)){
						return mapping.findForward("AuthError");
					}
				}
				// By the same reasoning as in action mode, any Closed or Canceled request sets
				// canProceedFurther to false, and every other status sets it to true.
				String prStatus = new PurchaseRequestRepository().getPurchaseRequestStatus(formObj.getPurchaseRequestId());
				if(("Closed".equals(prStatus)) || ("Canceled".equals(prStatus) && ("Pending Approval".equals(formObj.getChangeStatusName())|| "Closed".equals(formObj.getChangeStatusName())))){
					req.setAttribute("canProceedFurther", Boolean.FALSE);
				}
				else if(("Canceled".equals(prStatus)) || ("Closed".equals(prStatus) && ("Pending Approval".equals(formObj.getChangeStatusName())|| "Canceled".equals(formObj.getChangeStatusName())))){
					req.setAttribute("canProceedFurther", Boolean.FALSE);
				}
				else{
					req.setAttribute("canProceedFurther", Boolean.TRUE);
				}
				String mailRecipientBox="readonly";

				Long approvalLevel = formObj.getApprovalLevel();
				/*
					Collect the approvers who haven't approved yet.
				 */
				String approverNotifyto = null;
				// Only the approval statuses collect approvers: the approvers of the requested
				// level who have not approved yet.
				if("Rejected".equals(formObj.getChangeStatusName()) || "Approved".equals(formObj.getChangeStatusName()) || "Pending Approval".equals(formObj.getChangeStatusName())) {

					/**
					 * Validate the approval before approving or rejecting.
					 */
					if("Rejected".equals(formObj.getChangeStatusName()) || "Approved".equals(formObj.getChangeStatusName())) {
						SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
						PurchaseRequestRepository prRepository = new PurchaseRequestRepository();
						String statusName = prRepository.getPurchaseRequestStatus(formObj.getPurchaseRequestId());
						String errorMessage = (String) prRepository.validatePRApproval(formObj.getPurchaseRequestId(), formObj.getApprovalLevel(), ServiceDeskUtil.getInstance().getUserId(), statusName, bnd).get("errormessage");
						if(errorMessage != null) {
							throw new Exception(errorMessage);
						}
					}
					// The loop below joins the addresses with commas as getMailIDsAsString does,
					// but it leaves null for an empty list so the owner checks that follow can
					// tell that nothing was found.
					List approverMailIds =  new PurchaseRepository().getUnApprovedApproverMailIdsForResend(formObj.getPurchaseRequestId(),approvalLevel);

					if(approverMailIds != null && approverMailIds.size()> 0) {
						int size = approverMailIds.size();
						for(int i=0;i<size;i++) {
							if(approverNotifyto == null) {
								approverNotifyto = approverMailIds.get(i).toString();
							}
							else {
								approverNotifyto = approverNotifyto+","+approverMailIds.get(i).toString();
							}
						}
					}
				}
				// hasApprover is decided before the technician and requester addresses are
				// appended, so it reflects only the unapproved approvers.
				if(approverNotifyto!=null && !approverNotifyto.equals("")) {
					req.setAttribute("hasApprover", Boolean.TRUE);
				}else {
					req.setAttribute("hasApprover", Boolean.FALSE);
				}
				// For these outcomes the request's technician is added as the owner, or becomes
				// the only recipient when no approver was found.
				if("Rejected".equals(formObj.getChangeStatusName()) || "Approved".equals(formObj.getChangeStatusName()) || "Canceled".equals(formObj.getChangeStatusName()) || "Closed".equals(formObj.getChangeStatusName())){
					String ownerMailId = new PurchaseRepository().getPRTechnicianMailId(formObj.getPurchaseRequestId());
					if(approverNotifyto!=null && ownerMailId!=null && approverNotifyto.indexOf(ownerMailId) < 0){
						approverNotifyto = approverNotifyto + "," + ownerMailId;
					}else if(approverNotifyto==null){
						approverNotifyto = ownerMailId;
					}
				}
				// A request linked to an order may not be canceled or closed from this dialog,
				// which matches the action-mode rule.
				if("Canceled".equals(formObj.getChangeStatusName()) || "Closed".equals(formObj.getChangeStatusName())){
					Long poId = new PurchaseRepository().getPurchaseOrderId(formObj.getPurchaseRequestId());
					if(poId != null){
						return mapping.findForward("AuthError");
					}
					String poOwnerMailId =null;
					if(poId!=null) {
						poOwnerMailId = new POUtil().getPOOwnerMailID(poId.toString());
					}
					if(approverNotifyto!=null && poOwnerMailId!=null && approverNotifyto.indexOf(poOwnerMailId) < 0){
						approverNotifyto = approverNotifyto + "," + poOwnerMailId;
					}else if(approverNotifyto==null){
						approverNotifyto = poOwnerMailId;
					}
					// The request's requester is added last, with the same substring test against
					// the existing string.
					String prRequesterMailId = new PurchaseRepository().getPRRequesterMailID(formObj.getPurchaseRequestId());
					if(prRequesterMailId != null){
						if(approverNotifyto!=null && approverNotifyto.indexOf(prRequesterMailId) < 0){
							approverNotifyto = approverNotifyto + "," + prRequesterMailId;
						}else if(approverNotifyto==null){
							approverNotifyto = prRequesterMailId;
						}
					}
				}
				// The page always receives a string, never null.
				approverNotifyto = approverNotifyto == null ? "" : approverNotifyto;
				// The confirmation is shown only for Rejected, Approved and Canceled. Closed and
				// Pending Approval do not get it.
				if(!"Rejected".equals(formObj.getChangeStatusName()) && !"Approved".equals(formObj.getChangeStatusName()) && !"Canceled".equals(formObj.getChangeStatusName())){
					req.setAttribute("showConfirmation", Boolean.FALSE);
				}else{
					req.setAttribute("showConfirmation", Boolean.TRUE);
				}
				// A request has no separate custom id, so its numeric id is shown instead.
				req.setAttribute("customId", formObj.getPurchaseRequestId().toString());
				req.setAttribute("approvalLevel", approvalLevel);
				req.setAttribute("mailIdsForNotification",approverNotifyto);
				req.setAttribute("mailRecipientBox",mailRecipientBox);
				// A null custom id makes setHeaderName take the request-specific template
				// branches.
				setHeaderName(req,formObj,null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward("approvalPage");
	}
	
	/**
	 * Joins the toString of each element with commas and no spaces; a null or empty list yields an
	 * empty string. For example, a list holding a@x and b@y gives "a@x,b@y".
	 */
	private String getMailIDsAsString(List approverMailIds) {
		String approverNotifyto = null;
		if(approverMailIds != null && approverMailIds.size()> 0) {
			int size = approverMailIds.size();
			for(int i=0;i<size;i++) {
				if(approverNotifyto == null) {
					approverNotifyto = approverMailIds.get(i).toString();
				}
				else {
					approverNotifyto = approverNotifyto+","+approverMailIds.get(i).toString();
				}
			}
		}
		return approverNotifyto == null ? "" : approverNotifyto;
	}

	/**
	 * Returns every approver address of the given level as a comma-joined string. Any lookup
	 * failure is printed and yields an empty string instead of propagating.
	 */
	private String getAllApproverMailIDs(Long purchaseOrderId, Long approvalLevel) throws Exception {
		String approverNotifyto = null;
		try {
			List approverMailIds = (new POUtil()).getPOApproverMailIDs(purchaseOrderId,approvalLevel);
			approverNotifyto = getMailIDsAsString(approverMailIds);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return approverNotifyto == null ? "" : approverNotifyto;
	}
	
	/**
	 * Chooses whom to remind at a level. Under the or condition, one approval is enough: if the
	 * approved count is 0, every approver of the level is returned, otherwise nobody is. Under any
	 * other condition, only those who have not approved yet are returned. For example, an or level
	 * with one approval gives an empty string.
	 */
	private String getApproverMailIDs(Long purchaseOrderId, Long approvalLevel) throws Exception {
		String approverNotifyto = null;
		try {
			List approverMailIds = null;
			POUtil putil = new POUtil();
			String condition = putil.getPOApprovalCondition(purchaseOrderId,approvalLevel);
			if ("or".equals(condition)) {
				int apprvlCount = putil.getPOApprovedUsersCount(purchaseOrderId,approvalLevel);
				if(apprvlCount == 0){
					approverMailIds = putil.getPOApproverMailIDs(purchaseOrderId,approvalLevel);
				}
			} else{
				approverMailIds = putil.getNotApprovedApprovers(purchaseOrderId,approvalLevel);
			} if(approverMailIds != null) {
				approverNotifyto =  getMailIDsAsString(approverMailIds);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return approverNotifyto == null ? "" : approverNotifyto;
	}
	/**
	 * Sets headerText, subjectText, buttonName and hideNotifyButton for the dialog. A non-null
	 * custom id selects the order texts from the resource bundle. Otherwise the request texts are
	 * used, and their subject is the first element of the filled notification template.
	 */
	private void setHeaderName(HttpServletRequest req,PurchaseApprovalForm formObj,String poCustomId) throws Exception {
		String changeStatusTo = formObj.getChangeStatusName();
		String  operation = formObj.getOperation();
		Long purchaseRequestId = formObj.getPurchaseRequestId();
		SDResourceBundle bnd = new SDResourceBundle(req);
		String headerText = "";
		String subjectText = "";
		String buttonName = bnd.getString("sdp.common.send");
		boolean hideNotifyButton = false;
		String[] notificationContent;
		// With no target status the defaults remain: empty header and subject, and the generic
		// send button.
		if(changeStatusTo != null) {
			NotificationFactory notifFactory = NotificationFactory.getInstance();
			PurchaseRepository repository = new PurchaseRepository();
			// Submission keeps one header for both kinds. Only the subject source differs: a
			// bundle string with the order's custom id, or the request template.
			if("Pending Approval".equals(changeStatusTo)) {
				headerText = bnd.getString("sdp.purchase.addNew.view.submit.title");
				buttonName = bnd.getString("ae.purchase.changePOStatus.submit");
				if(poCustomId != null) {
					subjectText = bnd.getString("sdp.purchase.approval.mail.subject",new Object[]{poCustomId});
				}
				else {
					notificationContent = notifFactory.getNotificationContent("PRPendingApprovalNotification", repository.getPRFullDetails(purchaseRequestId));
					if(notificationContent!=null){
						subjectText = notificationContent[0];
					}
				}
			}
			else if("Approved".equals(changeStatusTo)) {
				buttonName = bnd.getString("ae.purchase.changePOStatus.approve");
				if(poCustomId != null) {
					headerText = bnd.getString("sdp.purchase.addNew.view.approve");
					subjectText = bnd.getString("ae.purchase.changestatus.approved.subject",new Object[]{poCustomId});
				}
				else if ( purchaseRequestId > 0l ) {
					headerText = bnd.getString("sdp.purchase.request.approve");
					notificationContent = notifFactory.getNotificationContent("PRApprovedNotification", repository.getPRFullDetails(purchaseRequestId));
					if(notificationContent!=null){
						subjectText = notificationContent[0];
					}
				}
			}
			else if("CancelPO".equals(changeStatusTo)) {
				headerText = bnd.getString("sdp.purchase.order.cancel");
				buttonName =bnd.getString("sdp.purchase.order.cancel");
				notificationContent = notifFactory.getNotificationContent("POCanceledNotification", POUtil.getInstance().getPurchaseOrderDetails(formObj.getPurchaseOrderId()));
				if(notificationContent!=null){
					subjectText = notificationContent[0];
				}
			}
			else if("Canceled".equals(changeStatusTo)) {
				headerText = bnd.getString("sdp.purchase.request.cancel");
				buttonName = headerText;
				notificationContent = notifFactory.getNotificationContent("PRCancelNotification", repository.getPRFullDetails(purchaseRequestId));
				if(notificationContent!=null){
					subjectText = notificationContent[0];
				}
			}
			else if("Rejected".equals(changeStatusTo)) {
				buttonName = bnd.getString("ae.purchase.changePOStatus.reject");
				if(poCustomId != null) {
					headerText = bnd.getString("sdp.purchase.addNew.view.reject");
					subjectText = bnd.getString("ae.purchase.changestatus.rejected.subject",new Object[]{poCustomId});
				}
				else if ( purchaseRequestId > 0l ) { 
					headerText = bnd.getString("sdp.purchase.request.reject");
					notificationContent = notifFactory.getNotificationContent("PRRejectedNotification", repository.getPRFullDetails(purchaseRequestId));
					if(notificationContent!=null){
						subjectText = notificationContent[0];
					}
				}
			}
			else if("Ordered".equals(changeStatusTo)) {
				headerText = bnd.getString("ae.purchase.changePOStatus.orderHeader");
				subjectText = bnd.getString("ae.purchase.changestatus.ordered.subject",new Object[]{poCustomId});
			}
			else if("Closed".equals(changeStatusTo)) {
				headerText = bnd.getString("sdp.purchase.notifymsg.poclose.title");
				if(poCustomId != null) {
					buttonName = bnd.getString("sdp.purchase.notifymsg.poclose.title");
					subjectText = bnd.getString("ae.purchase.changestatus.closed.subject",new Object[]{poCustomId});
				}
				else if ( purchaseRequestId > 0l ) { 
					buttonName = bnd.getString("sdp.purchase.request.close");
					headerText =bnd.getString("sdp.purchase.request.close");
					notificationContent = notifFactory.getNotificationContent("PRCloseNotification", repository.getPRFullDetails(purchaseRequestId));
					if(notificationContent!=null){
						subjectText = notificationContent[0];
					}
				}
			}
			else if("Invoice Received".equals(changeStatusTo)) {
				headerText = bnd.getString("sdp.purchase.invoice.received.txt");
				subjectText = bnd.getString("ae.purchase.changestatus.invoicereceived.subject",new Object[]{poCustomId});
			}
			else if("Payment Done".equals(changeStatusTo)) {
				headerText = bnd.getString("sdp.purchase.payment.done.statusChange.header");
				subjectText = bnd.getString("ae.purchase.changestatus.paymentdone.subject",new Object[]{poCustomId});
			}
		}
		// An email operation is applied after the status texts, so it overrides the header and
		// hides the notify button. The subject and button chosen above stay unchanged.
		if(operation != null) {
			if("email_po_to_owner".equals(operation)) { 
				hideNotifyButton = true;
				headerText = bnd.getString("sdp.purchase.approval.emailowner");
			}
			else if("email_po_to_vendor".equals(operation)) {
				hideNotifyButton = true;
				headerText = bnd.getString("sdp.purchase.approval.emailvendor");
			}
		}
		req.setAttribute("headerText",headerText);
		req.setAttribute("subjectText",subjectText);
		req.setAttribute("buttonName",buttonName);
		req.setAttribute("hideNotifyButton",hideNotifyButton);
	}
	
}
