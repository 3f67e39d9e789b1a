/*
 * Checks and enriches a contract bean on the API's add and update paths, after the base validator
 * passes. Add checks the chosen parent against the eligible-parent map. Add and update enforce the
 * notification rules (email format and uniqueness, and pairing of notify_users with
 * contract_notify_before_days) and adjust from_date and to_date. Update adds expiry, parent and
 * vendor rules and sets escalation and renewal flags. Each rule failure throws SDPAPIException,
 * and the bean is changed in place, so later stages see the derived fields.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.ContractApiUtil;
import com.calvodex.servicedesk.contract.util.ContractUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ContractEntityValidator extends DefaultEntityValidator {

	public ContractEntityValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// A false result from the base checks returns at once, so no contract rule or bean change
		// runs on it.
		if(!super.validate(diff, currentBean, apiRequest)) {
			return false;
		}
		
		// Read before any branch because the update rules look up parent, old and child contract
		// state by this id.
		Long contractId= currentBean.getId();
		
		if (EntityOperation.ADD == apiRequest.operation) {
			if(currentBean.has("parent_contract") && !(currentBean.isNull("parent_contract"))){
				Long parentContractId = currentBean.optJSONObject("parent_contract").optLong("id");
				
				// On add the eligible-parent map is fetched with null instead of a contract id; a
				// parent id that is not among its keys is rejected.
				HashMap<Long,String> parentMap =ContractUtil.getInstance().getParentContracts(null);
					
					if(!parentMap.containsKey(parentContractId)){
							throw new SDPAPIException("sdp.api.contract.parenteligibility.failed",4001,"parent_contract");
					}
				
			}
			
			// escalate_before is only derived when at least one notify-before entry exists, so an
			// empty list leaves it unset.
			if(currentBean.has("contract_notify_before_days") && !(currentBean.isNull("contract_notify_before_days")) && !(currentBean.optJSONArray("contract_notify_before_days").isEmpty())) {
				currentBean.put("escalate_before",getEscalateBeforeData(currentBean.getJSONArray("contract_notify_before_days")));
			}
		}
		
		if (EntityOperation.ADD == apiRequest.operation || EntityOperation.UPDATE == apiRequest.operation) {
			
			if(currentBean.has("notification_email") && !(currentBean.isNull("notification_email"))) {
				String notifyMailIds=currentBean.optString("notification_email");
				 String mailids[] = notifyMailIds.split(",");
		            ArrayList<String> mailArrlist = new ArrayList<String>(mailids.length);
		            for (String mailid : mailids) {
		                if (!ServiceDeskUtil.getInstance().validateEmailID(mailid)) {
		                    throw new SDPAPIException("sdp.requests.fieldFormRules.invalidEmail",4001);
		                }
		                if(mailArrlist.contains(mailid)){
		                    throw new SDPAPIException("sdp.api.contract.notifyemail.duplicate.validation",4001,"notification_email");
		                }
		                mailArrlist.add(mailid);
		            }
		            
			}
			
			// Together with the next check, this requires notify_users and
			// contract_notify_before_days to be either both non-empty or both missing, null or
			// empty.
			if(currentBean.has("notify_users") && !(currentBean.isNull("notify_users")) && !(currentBean.optJSONArray("notify_users").isEmpty())){
				if(!currentBean.has("contract_notify_before_days") || currentBean.isNull("contract_notify_before_days") || (currentBean.optJSONArray("contract_notify_before_days").isEmpty())){
					throw new SDPAPIException("sdp.api.contract.notifybefore.validation",4012,"contract_notify_before_days");	
				} 
			}
			
			if(currentBean.has("contract_notify_before_days") && !(currentBean.isNull("contract_notify_before_days")) && !(currentBean.optJSONArray("contract_notify_before_days").isEmpty())){
				if(!currentBean.has("notify_users") || currentBean.isNull("notify_users") || (currentBean.optJSONArray("notify_users").isEmpty())){
					throw new SDPAPIException("sdp.api.contract.notifyuser.validation",4012,"notify_users");	
				} 
			}
			
			// When notification_email is given, both lists must be non-empty: this check covers
			// both being missing, and the next two cover each one missing alone.
			if(currentBean.has("notification_email") && !(currentBean.isNull("notification_email"))){
				if((!currentBean.has("notify_users") || currentBean.isNull("notify_users") || (currentBean.optJSONArray("notify_users").isEmpty())) && (!currentBean.has("contract_notify_before_days") || currentBean.isNull("contract_notify_before_days") || (currentBean.optJSONArray("contract_notify_before_days").isEmpty())))
				throw new SDPAPIException("sdp.api.contract.notifyuseranddaybefor.validation",4012,"notify_user and notify_before");	
			}
			
			if(currentBean.has("notification_email") && !(currentBean.isNull("notification_email"))){
				if((!currentBean.has("notify_users") || currentBean.isNull("notify_users") || (currentBean.optJSONArray("notify_users").isEmpty())))
					throw new SDPAPIException("sdp.api.contract.notifyuser.validation",4012,"notify_users");	
			}
			if(currentBean.has("notification_email") && !(currentBean.isNull("notification_email"))){
				if(!currentBean.has("contract_notify_before_days") || currentBean.isNull("contract_notify_before_days") || (currentBean.optJSONArray("contract_notify_before_days").isEmpty()))
					throw new SDPAPIException("sdp.api.contract.notifybefore.validation",4012,"notify_users");	
			}
			// Assumes both date objects are present, and replaces each epoch value with the result
			// of the util's from-date or to-date adjustment.
			currentBean.getJSONObject("from_date").put("value",ContractApiUtil.getInstance().fromDateManipulation(currentBean.optJSONObject("from_date").optLong("value")));
			currentBean.getJSONObject("to_date").put("value", ContractApiUtil.getInstance().toDateManipulation(currentBean.optJSONObject("to_date").optLong("value")));
		}

		if (apiRequest.operation == EntityOperation.UPDATE) {
			// An expired contract that the util reports as an old contract cannot be updated.
			if (currentBean.optJSONObject("status").optString("status").equals("Expired") && ContractUtil.getInstance().isOldContract(contractId)) {
				throw new SDPAPIException("sdp.api.contract.update.check.expiredandrenewed",4001);
			}
			//for validating if the parent contract is expired or not
			if(ContractUtil.getInstance().isParentContractExpired(contractId)){
				throw new SDPAPIException("sdp.api.contract.update.check.expiredparent",4001);
			}
			if(currentBean.has("parent_contract") && !(currentBean.isNull("parent_contract"))) {
			Long parentContractId = currentBean.optJSONObject("parent_contract").optLong("id");
			// On update the eligible parents are looked up with this contract's id, unlike the
			// null used on add.
			HashMap<Long,String> parentMap =ContractUtil.getInstance().getParentContracts(contractId);
				if(!parentMap.containsKey(parentContractId)){
						throw new SDPAPIException("sdp.api.contract.parenteligibility.failed",4001,"parent_contract");
				}
			}
			// A vendor change is rejected only when vendor is in the diff, that is, changed by
			// this request, and the contract is a child.
			if(diff.containsKey("vendor") && ContractUtil.getInstance().isChildContract(contractId)){
				throw new SDPAPIException("sdp.api.contract.childcontract.vendorchange",4001,"vendor");
			}
			// A new notify-before list recomputes escalate_before and clears is_escalated together
			// with it.
			if (diff.containsKey("contract_notify_before_days") && currentBean.has("contract_notify_before_days") && !(currentBean.isNull("contract_notify_before_days")) && !(currentBean.optJSONArray("contract_notify_before_days").isEmpty())) {
				currentBean.put("escalate_before",getEscalateBeforeData(currentBean.getJSONArray("contract_notify_before_days")));
				currentBean.put("is_escalated",false);
			}
			// When the new end date is already in the past and the contract is an old one, it is
			// marked as no longer the main contract and as escalated.
			if(diff.containsKey("to_date") && !(currentBean.isNull("to_date"))){
				Long curDate= DateTime.dateInLong();
				Long toDate = currentBean.optJSONObject("to_date").optLong("value");
				if(curDate > toDate){
					if(ContractUtil.getInstance().isOldContract(contractId)){
						currentBean.put("is_main_contract",false);
						currentBean.put("is_escalated",true);
					}
				}
			}
			// Set on every update of a contract that has an old contract; it is never set to false
			// here.
			if(ContractUtil.getInstance().hasOldContract(contractId)){
				currentBean.put("is_renewed",true);
			}
		}
		

		return true;
	}
	
	// largest notify_before value in days, converted to seconds
	private long getEscalateBeforeData(JSONArray jsonArray) throws Exception {
		// Starts at 0, so negative values never win and an empty array yields 0; each entry must
		// have a numeric notify_before.
		long escalateBefore=0l;
		for(int i=0; i<jsonArray.length();i++){
			if(jsonArray.getJSONObject(i).getLong("notify_before") > escalateBefore){
				escalateBefore=jsonArray.getJSONObject(i).getLong("notify_before");
			}
		}
		// Days to seconds: for entries 3 and 7 the maximum is 7, giving 7*24*60*60 = 604800.
		escalateBefore=(escalateBefore*24*60*60);
		return escalateBefore;
	}
}
