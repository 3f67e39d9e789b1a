/*
 * Adds purchase-order checks to the multi-level approval flow; every failure throws
 * SDPAPIException with code 4201. validateApprovalLevel runs the base checks, then requires a
 * "condition" rule whose value is "and" or "or", and at least one approval. validateApproval
 * accepts a new approver only if they are a PO approver, their cost limit covers the order total
 * after currency conversion, and they sit on no undeleted level of this order.
 * validateApprovalActions applies the approver and cost-limit checks to the acting user.
 * allowEmptyComments follows the purchase setting for approvals only.
 */
package com.calvodex.servicedesk.purchase.validator;

import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseApprovalValidator extends MLAModuleValidator {

	private static PurchaseApprovalValidator purchaseApprovalValidator= null;
	private PurchaseApprovalValidator(){
		
	}
	/**
	 * Builds the single instance on the first call and returns that same object afterwards.
	 */
	public static PurchaseApprovalValidator getInstance(){
		if(purchaseApprovalValidator == null){
			purchaseApprovalValidator = new PurchaseApprovalValidator();
		}
		return purchaseApprovalValidator;
	}
        
        @Override
	public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
            
            // The inherited checks run first, so the purchase-specific rules below only see beans
            // that already passed them.
            super.validateApprovalLevel(diff, currentBean, apiRequest);
            
            String ruleType = currentBean.getJSONObject("rule").getString("type");
            String ruleValue = currentBean.getJSONObject("rule").getString("value");
            JSONArray approvalsArrayInput = currentBean.optJSONArray("approvals");
                                
            // For example, a rule with type "condition" and value "and" passes, while value "any"
            // is rejected by the next check.
            if(!"condition".equals(ruleType)) {
                throw new SDPAPIException("sdp.mla.po.incorrect.rule.type", 4201, "approval");
            }
            if(!"and".equals(ruleValue) && !"or".equals(ruleValue)) {
                throw new SDPAPIException("sdp.mla.po.incorrect.rule.value", 4201, "approval");
            }
            // A missing array and an empty one are both rejected, so each level needs at least one
            // approval.
            if(approvalsArrayInput == null || approvalsArrayInput.length() == 0) {
                throw new SDPAPIException("sdp.mla.po.noapproval.error", 4201, "approval");
            }
            
        }
        
	@Override
	public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
            
            // The module name and id must already be stored as transient values on the request;
            // they identify which purchase order the approval belongs to.
            String module = apiRequest.getTransientValue("approval_module").toString();
            Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
            // Only levels whose "deleted" flag is false take part in the duplicate check below.
            JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted", false, "=");
            JSONArray levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevels(module,moduleId,null,searchCriteria,null,apiRequest,null);
            Long approverToAdd = currentBean.getJSONObject("approver").getLong("id");
            
            if(!POUtil.isPOApprover(approverToAdd)) {
                throw new SDPAPIException("sdp.api.mla.common.approval.already.exist", 4201, "approval_level");
            }
            
            // A cost limit of -1 skips the limit check entirely.
            Double costLimit = POUtil.getApproverCostLimit(approverToAdd);
            JSONObject poBean = SDPAPIUtil.getEntityBeanObject("purchase_order", moduleId);
            // optDouble returns NaN for a missing key. A missing exchange rate therefore skips the
            // division, and a missing total never exceeds the limit.
            Double totalcost = poBean.optDouble("total_price");
            Double exchangeRate = poBean.optDouble("exchange_rate");
            // Dividing by the exchange rate converts the total before the comparison. For example,
            // total 1000 at rate 2 gives 500: a limit of 600 passes, a limit of 400 is rejected.
            if(exchangeRate > 0){
                totalcost = totalcost / exchangeRate;        
            }
            if(costLimit != -1 && totalcost > costLimit) {		
                throw new SDPAPIException("sdp.purchase.approver.approvelimit.err.message", 4201, "approval_level");
            }
            
            
            if(levelJSON.length() != 0){
               
                // Fetches the approvals of each undeleted level and rejects the request as soon as
                // any of them already names this approver.
                for (int i = 0; i < levelJSON.length(); i++) {

                    Long levelId = levelJSON.getJSONObject(i).getLong("id");

                    JSONArray approvals = MultiLevelApprovalUtil.getInstance().getApprovalsAPI(moduleId,module,apiRequest,levelId);

                    for (int j = 0; j < approvals.length(); j++) {

                        Long approverId = approvals.getJSONObject(j).getJSONObject("approver").getLong("id");

                        if(approverToAdd.equals(approverId))
                        {
                            throw new SDPAPIException("sdp.api.mla.common.approval.already.exist", 4201, "approval_level");
                        }
                    }
                }
            }
            
	}
        
        @Override
        public void validateApprovalActions(APIRequest apiRequest, JSONObject approvalLevel) throws Exception{
            Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
            // Checks the user performing the action, taken from the request, not an approver named
            // in the bean.
            if(!POUtil.isPOApprover(apiRequest.userId)) {
                throw new SDPAPIException("sdp.purchase.approve.errmsg", 4201, "approval_level");
            }
            
            Double costLimit = POUtil.getApproverCostLimit(apiRequest.userId);
            JSONObject poBean = SDPAPIUtil.getEntityBeanObject("purchase_order", moduleId);
            Double totalcost = poBean.optDouble("total_price");
            if(costLimit != -1 && totalcost > costLimit) {		
                throw new SDPAPIException("sdp.purchase.approver.approvelimit.err.message", 4201, "approval_level");
            }
        }
        
        @Override
	public boolean allowEmptyComments(String operation) throws Exception{
            // Only "approve" consults the purchase setting; every other operation returns false.
            Boolean allowEmptyComments = false;
            if("approve".equals(operation)){
                boolean mandateApprovalComments = POUtil.getInstance().isPurchaseApprovalCommentMandatory();
                allowEmptyComments = !mandateApprovalComments;            
            }
            return allowEmptyComments;
        }
	
}
