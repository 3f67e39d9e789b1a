/*
 * Keeps a purchase order's status, its approval levels and its notifications in step with
 * multi-level approval events. postDB runs after approvals are sent. It reads the update result's
 * mail lists to decide whether an approval, its level and the order become pending.
 * postApprovalAction runs after an approver acts: it works out the level reached, updates the
 * order through the API layer, then mails approvers and the owner. afterDBEvent resets the order's
 * approval levels whenever approvals or levels are added, changed or deleted, and getInstance
 * hands out one shared instance.
 */
package com.calvodex.servicedesk.purchase.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseApprovalListener extends MLAModuleListener
{
	/**
	 * Shared instance, created on the first getInstance call; the private constructor leaves
	 * getInstance as the only way to obtain one.
	 */
	private static PurchaseApprovalListener purchaseApprovalListener = null;
	
	private static Logger logger = Logger.getLogger(PurchaseApprovalListener.class.getName());
	
	private PurchaseApprovalListener()
	{
		
	}
	
	public static PurchaseApprovalListener getInstance()
	{
		if(purchaseApprovalListener==null)
		{
			purchaseApprovalListener = new PurchaseApprovalListener();
		}
		return purchaseApprovalListener;		
	}

	@Override
	public String getApprovalReplyInfo() throws Exception
	{
		// Reads the reply-action setting stored under the purchase order pending-approval
		// notification key of global configuration.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("POPendingApprovalNotification", "ApprovalEmailReplyAction");
	}

	@Override
	public void postDB(APIRequest apiRequest, Long[] approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation) 
	{
		try
		{
			// The approval update result carries the name lists mail_sent_failed_approvals,
			// mail_sent_success_approvals and empty_email_approvals, and every branch below
			// depends on which of them are empty.
			JSONObject approvalResult = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approval");
			// Runs only when no mail failed and at least one approver had no email address; only
			// the first such approver name is handled.
			if(approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty() && !approvalResult.getJSONArray("empty_email_approvals").isEmpty())
			{
				String approverName = approvalResult.getJSONArray("empty_email_approvals").optString(0);
				// For example, module "purchase_order", moduleId 42 and levelId 7 give
				// "/purchase_orders/42/approval_levels/7/approvals".
				String url = "/"+module+"s/"+moduleId+"/"+"approval_levels"+"/"+levelId+"/"+"approvals";
				JSONObject list_info = new JSONObject();
				JSONObject searchRule = new JSONObject().put("field", "approver.name").put("condition", "eq").put("value", approverName);
				list_info.put("search_criteria", searchRule);
				// Lists the level's approvals whose approver name equals that name, and takes the
				// first match as the approval to set pending.
				APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval", list_info, url, userId, true,true);
				JSONObject adminApproval = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approvals").optJSONObject(0);
				Long approvalId =adminApproval.optLong("id");
				JSONObject approvalUpdateJSON = new JSONObject();
				approvalUpdateJSON.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));
				String approvalUrl = url+"/"+approvalId;
				SDPAPIUtil.invokeUpdateAPI("approval", approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, null, false);
				// If no mail succeeded either, the whole approval level is set pending as well as
				// the single approval.
				if(approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty() && approvalResult.getJSONArray("mail_sent_success_approvals").isEmpty())
				{
					JSONObject approvallevelJSON = new JSONObject();
					approvallevelJSON.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));
					String levelUrl = "/"+module+"s/"+moduleId+"/"+"approval_levels";
					SDPAPIUtil.invokeUpdateAPI("approval_level", levelId, levelUrl, approvallevelJSON, userId, true, true, false, false, null, false);
				}
			}	
			// Any mail failure leaves the order status untouched; otherwise the order moves to
			// Pending Approval, updated as apiRequest.userId rather than the userId argument.
			if(approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty())
			{
				JSONObject newPOBean = new JSONObject();
				EntityBeanObject status =  SDPAPIUtil.getEntityBeanObject("purchase_status",PurchaseOrderAPIUtil.getPurchaseStatusID("Pending Approval"));
				newPOBean.put("status", status);
				SDPAPIUtil.invokeUpdateAPI("purchase_order",moduleId,null,newPOBean,apiRequest.userId,true,true,false,true,null,false);
			}
		}
		catch(Exception ex)
		{
			// Errors are printed and logged here and do not propagate to the caller.
			ex.printStackTrace();
			logger.log(Level.SEVERE,"Exception while performing postSend Recommendation");
		}
		
	}
	@Override
	public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId,
			Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId) 
	{
		try
		{
			JSONObject inputJson =  new JSONObject();
			// Evaluated before any of the updates below are made.
			boolean isAllApproved = MultiLevelApprovalUtil.getInstance().isAllApprovalLevelApproved(module, moduleId, null, apiRequest);
			// Level number of the acted-on level; it is incremented below when the level's rule is
			// satisfied, and is written into the tooltip comments.
			int level = approvalLevel.optInt("level");
			Long levelId = approvalLevel.optLong("id");
			
			if(statusId.equals(MultiLevelApprovalUtil.approved))
			{
				// Counts the other non-deleted approvals already approved, skipping the current
				// approval by id; approvalCount counts every listed entry, deleted ones included.
				String rule = approvalLevel.optJSONObject("rule").optString("value");
				JSONArray approvals = approvalLevel.getJSONArray("approvals");
				int approvalCount = approvals.length();
				int approvedCount = 0;
				for(int i=0; i<approvals.length(); i++)
				{
					JSONObject approval = approvals.getJSONObject(i);
					Long currApprovalId = approval.getLong("id");
					if(!approval.getBoolean("deleted")){
						Long currStatusId = approval.getJSONObject("status").getLong("id");
						if(MultiLevelApprovalUtil.approved.equals(currStatusId) && !approvalId.equals(currApprovalId))
						{
							approvedCount++;
						}
					}
				}
				// Adds the current approval. For example, 3 approvals with 1 other approved gives
				// approvedCount 2, so under an "and" rule the level number stays unchanged.
				approvedCount++;
				// An "or" rule advances the level after any single approval, while an "and" rule
				// advances it only when the counts match.
				if("or".equalsIgnoreCase(rule))
				{
					level++;
				}
				else if("and".equalsIgnoreCase(rule) && approvalCount == approvedCount)
				{
					level++;
				}
			}
			
			
			// Status ids are looked up by name, and statusId is compared with them to pick the
			// approved or rejected path; any other id only records history_comments.
			Long approvedStatusId = PurchaseOrderAPIUtil.getPurchaseStatusID("Approved");
			Long rejectedStatusId = PurchaseOrderAPIUtil.getPurchaseStatusID("Rejected");
			EntityBeanObject status =  SDPAPIUtil.getEntityBeanObject("purchase_status",statusId);
			
			inputJson.put("history_comments", comments);
			if(approvedStatusId.equals(statusId))
			{
					
				if(isAllApproved){
					// If the items are already received, the order goes to Items Received instead
					// of the approved status and gets no tooltip comment.
					if(POUtil.getInstance().getPOReceivedStatus(moduleId))
					{
						inputJson.put("status", SDPAPIUtil.getEntityBeanObject("purchase_status", PurchaseOrderAPIUtil.getPurchaseStatusID("Items Received")));
					}
					else
					{
						inputJson.put("status", status);
						// The tooltip comment uses ":::" separators, here a timestamp followed by
						// a message key.
						inputJson.put("comments",System.currentTimeMillis()+":::"+"ae.purchase.order.listview.tooltip.approved.state");
					}
					
				}
				else{
					// While levels remain unapproved, the status is left as it is and the comment
					// records the level number, user, time and key.
					inputJson.put("comments", level+":::"+userId+":::"+System.currentTimeMillis()+":::"+"ae.purchase.listview.tooltip.pendingapproval.case2");
				}
			}
			else if(rejectedStatusId.equals(statusId))
			{
				// A rejection first marks the acted-on level itself as rejected, with who acted,
				// when and their comments.
				String url = "/"+module+"s/"+moduleId+"/"+"approval_levels"+"/"+levelId;
				JSONObject approvalLevelUpdateJson = new JSONObject();
				JSONObject userJson = new JSONObject();
				userJson.put("id", userId);
				approvalLevelUpdateJson.put("action_taken_by", userJson);
				approvalLevelUpdateJson.put("action_taken_on", System.currentTimeMillis());
				approvalLevelUpdateJson.put("comments", comments);
				approvalLevelUpdateJson.put("status", new JSONObject().put("id", statusId));
				SDPAPIUtil.invokeUpdateAPI("approval_level", levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, null, false);
				DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
				Row historyRow = new Row("ApprovalHistory");
				historyRow.set("ACTION_DATE", System.currentTimeMillis());
				historyRow.set("APPROVAL_LEVEL_ID", levelId);
				historyRow.set("APPROVEDBY", userId);
				historyRow.set("COMMENTS", comments);
				historyRow.set("STATUSID", statusId);
				dObj.addRow(historyRow);
				inputJson.put("status", status);
				// The rejection tooltip holds user, level, time, the free-text comments and a key,
				// separated by ":::".
				inputJson.put("comments",userId+":::"+level+":::"+System.currentTimeMillis()+":::"+comments+":::"+"ae.purchase.order.listview.tooltip.rejected.state");
			}
			// The order is updated on every path, with history_comments always set and status and
			// comments only where set above.
			SDPAPIUtil.invokeUpdateAPI("purchase_order",moduleId,null,inputJson,userId,true,true,false,true,null,false);	
			
			//Status name used in the notification
			String poStatus = null;
			if(statusId.equals(approvedStatusId)){
				poStatus = "Approved";
			}else if(statusId.equals(rejectedStatusId)){
				poStatus = "Rejected";
			}
			
			// Defaults are notify on and no subject, and transient values on the request override
			// each of them.
			Boolean isNotifyEnabled = true;
			String approverNotifyto = "";
			String ownerMailId = new POUtil().getPOOwnerMailID(moduleId.toString());
			String mailSubject = null;
			if(apiRequest.getTransientValue("mailSubject") != null)
			{	
				mailSubject = (String) apiRequest.getTransientValue("mailSubject");
			}
			if(apiRequest.getTransientValue("isNotifyEnabled")!= null)
			{
				isNotifyEnabled = (Boolean) apiRequest.getTransientValue("isNotifyEnabled");
			}
			// Recipients are the approvers at the approver level that POUtil reports for this
			// order, joined into one string.
			List approverMailIds = PurchaseOrderAPIUtil.getInstance().getAllApproverMailIDs(moduleId, POUtil.getInstance().getApprovalLevelOfApprover(moduleId));
			approverNotifyto = PurchaseOrderAPIUtil.getInstance().getMailIDsAsString(approverMailIds);
			// indexOf is a substring test on the joined string, so the owner is appended only when
			// the address does not already appear in it.
			if(approverNotifyto.indexOf(ownerMailId)<0)
			{
				approverNotifyto = approverNotifyto+","+ownerMailId;
			}
			// poStatus is still null when statusId is neither the approved nor the rejected
			// status.
			POUtil.getInstance().notifyPOAction(null,poStatus,moduleId,mailSubject,comments,userId,approverNotifyto,null,isNotifyEnabled,null);
			if(statusId.equals(rejectedStatusId)){
				POUtil.getInstance().sendNotificationToAssociatedTechnicians("Rejected", moduleId, comments);
			}
		}
		catch(Exception ex)
		{
			// Errors are only printed, and by then the order update may already have been applied.
			ex.printStackTrace();
		}
		
	}
	
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		String entityName = event.request.getEntityOrRelationshipName();
		EntityOperation operation = event.request.operation;
		if("approval".equals(entityName) && EntityOperation.DELETE.equals(operation))
		{
			// A single approval sits under a level that sits under the order, so the order id is
			// the grandparent's parent id.
			Long moduleId = event.getNavigationInfo().getGrandParentInfo().getParentId();
			PurchaseOrderAPIUtil.getInstance().handleResetApprovalLevels(moduleId);
		}
		else if("approvals".equals(entityName) && EntityOperation.ADD.equals(operation))
		{
			Long moduleId = event.getNavigationInfo().getGrandParentInfo().getParentId();
			PurchaseOrderAPIUtil.getInstance().handleResetApprovalLevels(moduleId);
		}
		else if("approval_level".equals(entityName) && EntityOperation.UPDATE.equals(operation) && event.differingValues.containsKey("value"))
		{
			// Level events are one step below the order, so the order id is the direct parent id;
			// a level update only counts when its "value" field changed.
			Long moduleId = event.getNavigationInfo().getParentId();
			PurchaseOrderAPIUtil.getInstance().handleResetApprovalLevels(moduleId);
		}
		else if("approval_level".equals(entityName) && EntityOperation.DELETE.equals(operation))
		{
			Long moduleId = event.getNavigationInfo().getParentId();
			PurchaseOrderAPIUtil.getInstance().handleResetApprovalLevels(moduleId);
		}
	}
	
	
}
