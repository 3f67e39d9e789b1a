/*
 * Turns approval API calls for purchase orders and purchase requests into JSON payloads and status
 * messages. Callers get one shared instance from getInstance, whose construction fills the static
 * helper fields that every other method reads. Reads either gather the caller's pending approvals
 * from two repository result sets into one JSON list, or delegate to per-entity lookup methods.
 * Writes go through updateApproval to takeActionOnApproval, which validates, builds notification
 * text and recipients, then hands the status change to the purchase utilities. Results come back
 * in a map with OUTPUT_STATUS and, for reads, OUTPUT_DATA.
 */
package com.calvodex.servicedesk.approval.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApprovalAPI {
	/**
	 * Unified status ids, each paired with the name constant below it; getUnifiedApprovalStatus
	 * emits these pairs, and the approved and rejected names are also the status passed to
	 * updatePOStatus.
	 */
	public static final Long APPR_STATUS_ID_APPROVED = 1L;
	public static final Long APPR_STATUS_ID_REJECTED = 2L;
	public static final Long APPR_STATUS_ID_PENDING = 3L;
	public static final Long APPR_STATUS_ID_TOBESENT = 4L;
	public static final String APPR_STATUS_NAME_APPROVED = "Approved";
	public static final String APPR_STATUS_NAME_REJECTED = "Rejected";
	public static final String APPR_STATUS_NAME_PENDING = "Pending Approval";
	public static final String APPR_STATUS_NAME_TOBESENT = "To Be Sent";
	
	/**
	 * Shared singleton; the helper fields after it are static and are reassigned each time the
	 * constructor runs.
	 */
	private static ApprovalAPI approvalAPI = null;
	protected static MessageUtil msgUtil = null;
	private static ServiceDeskUtil sdUtil = null;
	private static POUtil poUtil = null;
	private static PurchaseRequestRepository prRepository = null;
	private static PurchaseRepository purchaseRepo = null;
	
	/**
	 * Each construction replaces all static helpers, so every instance shares the helpers set by
	 * the most recent construction.
	 */
	protected ApprovalAPI() throws Exception {
		msgUtil = MessageUtil.getInstance();
		sdUtil = ServiceDeskUtil.getInstance();
		poUtil = new POUtil();
		prRepository = new PurchaseRequestRepository();
		purchaseRepo = new PurchaseRepository();
	}

	/**
	 * Synchronized, so two first calls cannot both create an instance. The class is chosen once:
	 * asset builds get ApprovalAPI itself, others get the class named below, created through its
	 * no-arg constructor and cast to ApprovalAPI; later calls return that same object regardless
	 * of the build check.
	 */
	public synchronized static ApprovalAPI getInstance() throws Exception {
		if (approvalAPI == null) {

			if (ServiceDeskUtil.getInstance().isAssetBuild()) {
				approvalAPI = new ApprovalAPI();
			} else {
				Class sdpApprovalAPI = Class
						.forName("com.calvodex.servicedesk.approval.api.SDPApprovalAPI");
				approvalAPI = (ApprovalAPI) sdpApprovalAPI.newInstance();
			}
		}

		return approvalAPI;
	}
	
	/**
	 * Only the two purchase entities reach the repository; their plural API names are mapped, e.g.
	 * "purchase_orders" becomes "purchaseorder". Any other entity returns false without a query.
	 */
	public boolean isApprovalExist(Long approvalId, Long approvalLevelId, Long associatedEntityId, String associatedEntity) throws Exception {
		if ("purchase_orders".equals(associatedEntity) || "purchase_requests".equals(associatedEntity)) {
			associatedEntity = "purchase_orders".equals(associatedEntity) ? "purchaseorder" : "purchaserequest";
			return purchaseRepo.isApprovalExist(approvalId, approvalLevelId, associatedEntityId, associatedEntity);
		}
		return false;
	}
	
	/**
	 * Picks one of two list queries. The "MyPendingApprovals" filter applies only when neither a
	 * level id nor an associated entity id is given; otherwise entity "approval_levels" with an
	 * entity id lists levels. Any other combination yields a failure status and no OUTPUT_DATA.
	 */
	public HashMap<String,Object> getListOfApprovals(JSONObject listInfo,Long approvalLevelId, Long associatedEntityId, String associatedEntity, String entity, Long userId) throws Exception {
		HashMap<String,Object> output = new HashMap<String, Object>();
		JSONObject filter = listInfo.optJSONObject("filter");
		List<String> params = new ArrayList<String>(1);

			try {
				if(approvalLevelId == null && associatedEntityId == null && filter != null && "MyPendingApprovals".equals(filter.optString("name"))) {
					params.add("Approvals");					
					// Saved first so the finally block can put back exactly what the thread held,
					// including null.
					Long helpdeskId = MDHThreadLocal.getHelpdesk();
					Long threadLocaluserId = MDHThreadLocal.getUserId();
					
					// clear the thread-local portal and user while fetching, then restore them
					try {
						MDHThreadLocal.loadHelpdeskDetails(null);
						MDHThreadLocal.setUserId(null);
						output.put("OUTPUT_DATA", getMyPendingApprovals(userId));	
					}catch (Exception e) {
						e.printStackTrace();
					}finally {
						// Runs even if the fetch throws, so later code on this thread sees the
						// original helpdesk and user again.
						MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
						MDHThreadLocal.setUserId(threadLocaluserId);
					}	
					output.put("OUTPUT_STATUS",msgUtil.constructMSGForm("success", "api.fetched.success", params));
				}
				else if ("approval_levels".equalsIgnoreCase(entity) && associatedEntityId != null){
					params.add("Approval_Levels");
					String authKey = null;
					output.put("OUTPUT_DATA", getApprovalListForAssociatedEntity(associatedEntity, associatedEntityId, authKey, userId));	
					output.put("OUTPUT_STATUS",msgUtil.constructMSGForm("success", "api.fetched.success", params));
				} 
				else {
					output.put("OUTPUT_STATUS",msgUtil.constructMSGForm("error", "api.fetched.failure"));					
				}
			} catch (ServiceDeskException sde) {
				// Error code 60013 is reported as a permission failure message.
				if(sde.getErrorCode() == 60013){                     // No I18N	
					output.put("OUTPUT_STATUS",msgUtil.constructMSGForm("error", "api.permission.failure"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				output.put("OUTPUT_STATUS",msgUtil.constructMSGForm("error", "api.fetched.failure", params));
			}
		return output;	
	}
	
	/**
	 * All three ids are required; if any is null the result is only an auth error status and no
	 * lookup happens.
	 */
	public HashMap<String, Object> getAnApproval(JSONObject listInfo,Long approvalLevelId, Long associatedEntityId, String associatedEntity, Long entityId,String entity, Long userId) throws Exception {
		HashMap<String,Object> output = new HashMap<String, Object>();
		
		if(approvalLevelId != null && associatedEntityId != null && entityId != null){
			List<String> params = new ArrayList<String>(1);
			try {
				String authKey =null;
				params.add("Approvals");
				JSONObject approvalData = getAnApprovalForAssociatedEntity(associatedEntity,associatedEntityId,entityId,authKey,userId);
				output.put("OUTPUT_DATA", approvalData);	
				output.put("OUTPUT_STATUS",msgUtil.constructMSGForm("success", "api.fetched.success", params));
			} catch (ServiceDeskException sde) {
				if(sde.getErrorCode() == 60013){                     // No I18N	
					output.put("OUTPUT_STATUS",msgUtil.constructMSGForm("error", "api.permission.failure"));
				}
			} catch (Exception e) {
				output.put("OUTPUT_STATUS",msgUtil.constructMSGForm("error", "api.fetched.failure", params));
			}
		}else{
			    output.put("OUTPUT_STATUS",msgUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
		}
		return output;
	}
	
	/**
	 * Returns null in this class, which getListOfApprovals stores as OUTPUT_DATA.
	 */
	public JSONArray getApprovalListForAssociatedEntity(String associatedEntity,Long entityID, String authKey, Long userID) throws Exception{
		return null;
	}
	
	/**
	 * Returns null in this class, which getAnApproval stores as OUTPUT_DATA.
	 */
	public JSONObject getAnApprovalForAssociatedEntity(String associatedEntity, Long associatedEntityId, Long entityId, String authKey, Long userID) throws Exception{
		return null;
	}
	/**
	 * Keeps only the filter key. With no filter, optJSONObject gives null and org.json's put with
	 * a null value stores nothing, so the result is an empty object.
	 */
	public JSONObject updateListInfoForResponse(JSONObject listInfoJson) throws JSONException{
		JSONObject newListInfo = new JSONObject();
		newListInfo.put("filter", listInfoJson.optJSONObject("filter"));
		return newListInfo;
	}
	
	/**
	 * Only "approve" and "reject" reach takeActionOnApproval; optString gives "" for missing
	 * comments, so the later trim checks never see null.
	 */
	public HashMap<String,Object> updateApproval(JSONObject approvalJSON, String operation, Long approvalId, Long approvalLevelId,Long associatedEntityId, String associatedEntity, Long userId, HttpServletRequest request) throws Exception{
		HashMap<String,Object> output = new HashMap<String, Object>();
		
		if("approve".equals(operation) || "reject".equals(operation)) {
			takeActionOnApproval(operation, approvalJSON.optString("comments"), approvalId,approvalLevelId,associatedEntityId,associatedEntity,userId,request,output);
		}else{
			output.put("OUTPUT_STATUS",msgUtil.constructMSGForm("error","sdp.common.operation.autherror"));
		}
		return output;
	}

	/**
	 * Builds one list in two passes: purchase request approvals first, then purchase order
	 * approvals, each entry with id, status, approver, dates, comments and an approval_level
	 * object.
	 */
	protected JSONArray getMyPendingApprovals(Long userId) throws Exception {
		JSONArray pendingApprovals = new JSONArray();
		DataObject purchaseApprsDO = purchaseRepo.getPendingPurchaseApprovals(userId);
		DataObject poApprsDO = purchaseRepo.getPendingPOApprovals(userId);

		if (purchaseApprsDO.containsTable("PurchaseApprovalDetails")) {
			Iterator<Row> rows = purchaseApprsDO.getRows("PurchaseApprovalDetails");

			while (rows.hasNext()) {
				JSONObject approvalJSON = new JSONObject();
				Row apprRow = rows.next();
				
				Long apprStatusId = (Long) apprRow.get("APPROVAL_STATUS");
				// The stored status id is turned into a status name, then into the unified {id,
				// name} object.
				Object apprStatus = getUnifiedApprovalStatus(poUtil.getPOApprovalStatusName(apprStatusId));
				Long approverId = (Long) apprRow.get("APPROVERID");
				Object actionDate = apprRow.get("APPROVAL_DATE");
				Object comment = apprRow.get("DESCRIPTION");

				approvalJSON.put("id", apprRow.get("APPROVALID").toString());
				approvalJSON.put("status", apprStatus);
				approvalJSON.put("approver", approverId);
				// JSONObject.NULL keeps the key present with a null value; putting a plain null
				// would leave the key out.
				approvalJSON.put("action_taken_on", actionDate != null ? actionDate : JSONObject.NULL);
				approvalJSON.put("comments", comment != null ? comment : JSONObject.NULL);	

				Long levelInfoId = (Long) apprRow.get("LEVELINFOID");
				JSONObject approvalLevel = new JSONObject();
				
				// Walks from the approval's level info row to its request id, then to the purchase
				// request row for subject, requester and helpdesk, all within the same DataObject.
				Criteria prCr = new Criteria(Column.getColumn("PRLevelInfo", "LEVELINFOID"), levelInfoId,
						0);
				Long prId = (Long) purchaseApprsDO.getValue("PRLevelInfo", "REQUESTID", prCr);
				prCr = new Criteria(Column.getColumn("purchaserequest", "REQUESTID"), prId,
						0);

				String subject = (String) purchaseApprsDO.getValue("purchaserequest", "SUBJECT",
						prCr);
				Long requester = (Long) purchaseApprsDO.getValue("purchaserequest",
						"REQUESTEDBY", prCr);
				Long prHelpdeskId = (Long) purchaseApprsDO.getValue("purchaserequest",
						"HELPDESKID", prCr);

				JSONObject prJson = new JSONObject();
				prJson.put("id", prId);
				prJson.put("subject", subject);
				prJson.put("requester", requester != null ? requester : JSONObject.NULL);
				prJson.put("portalid", prHelpdeskId);
				approvalLevel.put("associated_entity", "purchase_request"); // No I18N
				approvalLevel.put("purchase_request", prJson);

				// Sent date and level number come from the joinLevelInfoToPR rows, looked up by
				// the same level info id.
				String levelInfoTable = "joinLevelInfoToPR";
				Criteria levelInfoCr = new Criteria(Column.getColumn(levelInfoTable, "LEVELINFOID"),
						levelInfoId, 0);
				Object sentDate = purchaseApprsDO.getValue(levelInfoTable, "LASTNOTIFYDATE", levelInfoCr);
				Object level = purchaseApprsDO.getValue(levelInfoTable, "APPROVALLEVEL", levelInfoCr);							
				// The level is sent as a string, e.g. a stored 2 becomes "2".
				approvalLevel.put("level", level != null ? level.toString() : JSONObject.NULL);
				approvalJSON.put("sent_on", sentDate != null ? sentDate : JSONObject.NULL);	
				approvalJSON.put("approval_level", approvalLevel);
				pendingApprovals.put(approvalJSON);
			}
		}

		if (poApprsDO.containsTable("ApprovalDetails")) {
			Iterator<Row> rows = poApprsDO.getRows("ApprovalDetails");
			while (rows.hasNext()) {
				JSONObject approvalJSON = new JSONObject();
				Row apprRow = rows.next();					
				// Purchase order approvals use other column names and the newer status name
				// lookup.
				Long apprStatusId = (Long) apprRow.get("STATUSID");
				Object apprStatus = getUnifiedApprovalStatus(poUtil.getNewPOApprovalStatusName(apprStatusId));
				Long approverId = (Long) apprRow.get("APPROVERID");
				Object actionDate = apprRow.get("ACTION_DATE");
				Object comment = apprRow.get("COMMENTS");
				approvalJSON.put("id", apprRow.get("APPROVALID").toString());
				approvalJSON.put("status", apprStatus);
				approvalJSON.put("approver", approverId);
				approvalJSON.put("action_taken_on", actionDate != null ? actionDate : JSONObject.NULL);
				approvalJSON.put("comments", comment != null ? comment : JSONObject.NULL);
				Long levelInfoId = (Long) apprRow.get("approval_level_id");
				// The level row gives the order id; when none is found the approval_level object
				// gets no associated_entity or purchase_order, only its level.
				Criteria poCr = new Criteria(Column.getColumn("Purchase_ApprovalLevel", "LevelID"), levelInfoId,
						0);
				Long poId = (Long) poApprsDO.getValue("Purchase_ApprovalLevel", "EntityID", poCr);
				JSONObject approvalLevel = new JSONObject();
				if(poId != null) {
					poCr = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId,
							0);
					String poName = (String) poApprsDO.getValue("PurchaseOrder", "PONAME", poCr);
					Long requester = (Long) poApprsDO.getValue("PurchaseOrder", "REQUESTERID", poCr);
					Long poHelpdeskId = (Long) poApprsDO.getValue("PurchaseOrder", "HELPDESKID", poCr);

					JSONObject poJson = new JSONObject();
					poJson.put("id", poId);
					poJson.put("name", poName);
					poJson.put("requester", requester != null ? requester : JSONObject.NULL);
					poJson.put("portalid", poHelpdeskId);
				
					approvalLevel.put("associated_entity", "purchase_order"); // No I18N
					approvalLevel.put("purchase_order", poJson);
				}
				
				// Sent date and level come from the ApprovalLevel row whose id is this approval's
				// level id.
				Criteria levelInfoCr = new Criteria(Column.getColumn("ApprovalLevel", "id"),
						levelInfoId, 0);
				Object sentDate = poApprsDO.getValue("ApprovalLevel", "action_on", levelInfoCr);
				Object level = poApprsDO.getValue("ApprovalLevel", "level", levelInfoCr);							
				approvalLevel.put("level", level != null ? level.toString() : JSONObject.NULL);
				approvalJSON.put("sent_on", sentDate != null ? sentDate : JSONObject.NULL);	
				approvalJSON.put("approval_level", approvalLevel);
				pendingApprovals.put(approvalJSON);
			}			
		}
		return pendingApprovals;
	}
	
	/**
	 * Each entity branch validates first and stops at the first problem: a non-empty validation
	 * map is turned into an error status and nothing is changed. Rejecting always needs a
	 * non-blank comment; approving needs one only when the purchase settings make comments
	 * mandatory. Both branches return before the success message when the comment check fails.
	 */
	protected void takeActionOnApproval(String operation, String comments, Long approvalId, Long approvalLevelId, Long associatedEntityId, String entity, Long approverId, HttpServletRequest request,HashMap<String,Object> output) throws Exception {
		if("purchase_orders".equals(entity)) {
			HashMap<String, Object> validationResult = poUtil.validatePOApproval(approvalLevelId, associatedEntityId, approverId,null);		
			if(validationResult.size() > 0) {
				handleTakeActionErros(validationResult, output);
				return;
			}
			String approvalStatus = null;
			String mailSubject = null;
			Boolean isMandatecomment=POUtil.getInstance().isPurchaseApprovalCommentMandatory();
			if ("approve".equals(operation)) {
				if( isMandatecomment && (comments.trim().length() == 0)){
					return;
				}
			approvalStatus = APPR_STATUS_NAME_APPROVED;
			// The first element of the notification content is used as the mail subject.
			mailSubject = NotificationFactory.getInstance().getNotificationContent("POApprovedNotification",poUtil.getPurchaseOrderDetails(associatedEntityId))[0];
			} else {
				if (comments.trim().length() == 0) {
					return;
				}
				approvalStatus = APPR_STATUS_NAME_REJECTED;
				mailSubject = NotificationFactory.getInstance().getNotificationContent("PORejectedNotification",poUtil.getPurchaseOrderDetails(associatedEntityId))[0];
			}
		
			if (mailSubject != null) {
				// The regex escapes $, so only the literal "$Link" is replaced, by a link made of
				// the request scheme, the configured web URL and the order's view page.
				mailSubject = mailSubject.replaceAll("\\$Link", request.getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseOrder.do?module=view&poID=" + associatedEntityId);
			}
			String notifyEmailIds = poUtil.getPOApproverMailIDs(associatedEntityId, approvalLevelId).toString();
			// Drops the first and last characters of the toString text, e.g. "[p, q]" becomes "p,
			// q", leaving a comma-separated list.
			notifyEmailIds = notifyEmailIds.substring(1, notifyEmailIds.length() - 1);
			
			String ownerMailId = poUtil.getPOOwnerMailID(associatedEntityId.toString());
			
			if ((ownerMailId != null) && (!ownerMailId.trim().equals(""))) {	
				// The owner is appended only if the address text does not already occur anywhere
				// in the list, a substring test rather than an exact match.
				if(notifyEmailIds.indexOf(ownerMailId) == -1){
					notifyEmailIds = notifyEmailIds+","+ ownerMailId;
				}
			}
			// The final true and the recipient list and subject go to updatePOStatus, which
			// performs the status change and notification.
			poUtil.updatePOStatus(associatedEntityId, approvalStatus, request, approverId, comments, notifyEmailIds, mailSubject, request.getScheme(), true, approvalLevelId);
		} else if ("purchase_requests".equals(entity)) {	
			// The bundle is built from the request, so validation messages and the subject are
			// resolved for that request.
			SDResourceBundle bnd = new SDResourceBundle(request);
			HashMap<String, Object> validationResult = prRepository.validatePRApproval(associatedEntityId, approvalLevelId, approverId, null, bnd);
			if(validationResult.size() > 0) {
				handleTakeActionErros(validationResult, output);
				return;
			}
			String approvalStatus = null;
			String approverName = sdUtil.getUserName(approverId);
			// The form carries everything updatePRStatus needs: request, approver, level, comment,
			// subject and recipients.
			PurchaseApprovalForm formObj = new PurchaseApprovalForm();
		
			formObj.setRequestId(associatedEntityId);
			formObj.setApproverId(approverId);
			formObj.setApprovalLevel(approvalLevelId);
			formObj.setDescription(comments);
			Boolean isMandatecomment=POUtil.getInstance().isPurchaseApprovalCommentMandatory();
			if ("approve".equals(operation)) {
			    if( isMandatecomment && (comments.trim().length() == 0)){
				 return;
			    }
				approvalStatus = "Approved";
				// The subject is filled from a bundle key with the request id and the approver's
				// name.
				formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.approvedby.subject", new String[] { associatedEntityId.toString(), approverName }));
			} else {
				if (comments.trim().length() == 0) {
					return;
				}
				approvalStatus = "Rejected";
				formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.rejectedby.subject", new String[] { associatedEntityId.toString(), approverName }));
			}
			
			// Recipients are the approvers of this level who have not yet approved, formatted the
			// same way as the purchase order list.
			String notifyEmailIds = purchaseRepo.getUnApprovedApproverMailIds(associatedEntityId, approvalLevelId).toString();
			notifyEmailIds = notifyEmailIds.substring(1, notifyEmailIds.length() - 1);
			
			String ownerMailId = prRepository.getPROwnerMailID(associatedEntityId);
			// Unlike the purchase order branch there is no blank check; an empty owner string is
			// still never appended, because indexOf("") returns 0.
			if (ownerMailId != null) {	
				if(notifyEmailIds.indexOf(ownerMailId) == -1){
					notifyEmailIds = notifyEmailIds + "," + ownerMailId;
				}
			}

			formObj.setMailIds(notifyEmailIds);
			formObj.setEnableMailNotify(true);
			new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj, approvalStatus);

		}	
		// Adds the success status only if no status is already in the output.
		setSuccessMsgForTakeAction(output);
	}

	/**
	 * Maps validation error codes to API message keys. Several codes share the auth error key;
	 * 60003 and 60004 pass the current status as a parameter, and 60005 passes the associated
	 * entity followed by the status. A code not listed here leaves output unchanged.
	 */
	public void handleTakeActionErros(HashMap<String, Object> validationResult, HashMap<String, Object> output) throws Exception {
		Integer errorCode = (Integer) validationResult.get("errorcode");
		String status = (String) validationResult.get("status");
		List<Object> params = null;    

		if(errorCode.intValue() == 60002 || errorCode.intValue() == 60007 || errorCode.intValue() == 60008
				|| errorCode.intValue() == 60010 || errorCode
				.intValue() == 60011) {
			output.put("OUTPUT_STATUS", msgUtil.constructMSGForm("error","sdp.common.operation.autherror"));
		} else if(errorCode.intValue() == 60000) {
			output.put("OUTPUT_STATUS", msgUtil.constructMSGForm("error","sdp.approvals.takeaction.error.notnotified"));	
		} else if(errorCode.intValue() == 60003) {
			params = new ArrayList<Object>(1);
			params.add(status);
			output.put("OUTPUT_STATUS", msgUtil.constructMSGForm("error","sdp.approvals.takeaction.error.actiontaken", params));
		} else if(errorCode.intValue() == 60004) {
			params = new ArrayList<Object>(1);
			params.add(status);
			output.put("OUTPUT_STATUS", msgUtil.constructMSGForm("error","sdp.approvals.takeaction.error.level.actiontaken", params));
		} else if(errorCode.intValue() == 60005) {
			params = new ArrayList<Object>(2);
			params.add((String)validationResult.get("associatedentity"));
			params.add(status);
			output.put("OUTPUT_STATUS", msgUtil.constructMSGForm("error","sdp.approvals.takeaction.error.associatedentity.actiontaken", params));
		} else if (errorCode.intValue() == 60006) {
			output.put("OUTPUT_STATUS", msgUtil.constructMSGForm("error", "sdp.approvals.takeaction.error.po.approver.approvallimit"));
		} else if(errorCode.intValue() == 60009)	{
			output.put("OUTPUT_STATUS", msgUtil.constructMSGForm("error", "sdp.approvals.takeaction.error.pr.alreadypocreated"));
		}
		
	}
	
	protected void setSuccessMsgForTakeAction(HashMap<String, Object> output) throws Exception {
		// An error already placed in OUTPUT_STATUS is never overwritten by the success message.
		if(output.get("OUTPUT_STATUS") == null) {
			List<String> params = new ArrayList<String>(1);
			params.add("Approval"); 
			output.put("OUTPUT_STATUS", msgUtil.constructMSGForm("success","api.updated.success", params));
		}	
		
	}
	
	/**
	 * Normalizes the several stored status spellings into one {id, name} object, e.g. "Denied" and
	 * "Rejected" both become {id: 2, name: "Rejected"}, and "Yet to be notified" becomes {id: 4,
	 * name: "To Be Sent"}. Any other text, including null, yields JSONObject.NULL.
	 */
	protected Object getUnifiedApprovalStatus(String actualStatus) throws Exception {
		JSONObject status = new JSONObject();
		if ("Approved".equals(actualStatus)) {
			status.put("id", APPR_STATUS_ID_APPROVED);
			status.put("name", APPR_STATUS_NAME_APPROVED);
		} else if ("Denied".equals(actualStatus)
				|| "Rejected".equals(actualStatus)) {
			status.put("id", APPR_STATUS_ID_REJECTED);
			status.put("name", APPR_STATUS_NAME_REJECTED);
		} else if ("In Process".equals(actualStatus)
				|| "Pending Approval".equals(actualStatus)) {
			status.put("id", APPR_STATUS_ID_PENDING);
			status.put("name", APPR_STATUS_NAME_PENDING);
		} else if ("Yet to be notified".equals(actualStatus)
				|| "To Be Sent".equals(actualStatus)) {
			status.put("id", APPR_STATUS_ID_TOBESENT);
			status.put("name", APPR_STATUS_NAME_TOBESENT);
		} else {
			return JSONObject.NULL;
		}
		return status;
	}
	
	/**
	 * The form's grandparent names the associated entity; the mandatory fields come from the
	 * purchase order or request helper, and any other entity gives null.
	 */
	public List<String> getMandatoryInputFields(SDPAPIForm apiForm) throws Exception {
		String associatedEntity = apiForm.getGrandParent();

		if ("purchase_orders".equals(associatedEntity)) {
			return poUtil.getMandatoryAttrsForPOApproval(apiForm);
		} else if ("purchase_requests".equals(associatedEntity)) {
			return prRepository.getMandatoryAttrsForPRApproval(apiForm);
		}
		return null;
	}	
}
