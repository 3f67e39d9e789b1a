/*
 * Validates and pre-processes user and requester beans for API add and update, on top of the MSP
 * user validator. validateAndPreProcess first turns an account given only by name into an account
 * reference, then hands over to the parent flow. For the "user" entity, the CRUD check reconciles
 * account and sub-account. On update it clears a sub-account left over from a changed account; on
 * add it derives the account from a lone sub-account; otherwise it checks that the sub-account's
 * parent is the given account, and then that the manager view role fits the mapping. Email fields
 * get their own uniqueness queries across two email tables, and several hooks are left empty.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.SCPAccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.sdpod.v3api.utils.SCPUserAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCPUserBeanValidator extends MSPUserBeanValidator {
	
	private static final Logger LOGGER = Logger.getLogger(SCPUserBeanValidator.class.getName());

	public SCPUserBeanValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// Runs before the parent's validation so that every later step, including the id reads in
		// the CRUD and add/update checks, sees the account as an id-bearing reference instead of a
		// name-only object.
		checkForAccountCreation(newBean, oldBean);		
		super.validateAndPreProcess(oldBean,newBean);
	}
	
	/**
	 * Empty body, so calling this step associates no roles; commonValidation below is empty in the
	 * same way.
	 */
	protected void associateRolesToRequester(EntityBeanObject newBean) throws Exception {
		return;	
	}
	
	protected void commonValidation(EntityBeanObject newBean,EntityBeanObject oldBean) throws Exception {
		return;		
	}
	
	/**
	 * Parent checks run first, then the "user"-only reconciliation of account and sub-account, and
	 * finally validateManagerialRole, which therefore sees any account derived or sub-account
	 * cleared here.
	 */
	protected void commonBeanValidationForCrudOperation(UserBean newBean, UserBean oldBean, APIRequest apiRequest) throws Exception {
		super.commonBeanValidationForCrudOperation(newBean, oldBean, apiRequest);
		if("user".equals(entity.getName())) {
			JSONObject subAccountJSON=null;
			JSONObject accountJSON=null;
			boolean inputHasAccount=false;
			boolean inputHasSubAccount=false;
			// Cleared whenever this method has just made the pair consistent itself, so the
			// parent/sub-account mismatch check further down is skipped for that case.
			boolean validateAccountSubAccount=true;
			// A key that is absent or holds JSON null leaves the JSON variable null and its input
			// flag false.
			if(!newBean.isNull("subaccount")&& newBean.get("subaccount")!=null){
				subAccountJSON = (JSONObject)newBean.get("subaccount");
				inputHasSubAccount=true;
			}			
			if(!newBean.isNull("account")&& newBean.get("account")!=null) {
				accountJSON = (JSONObject)newBean.get("account");
				inputHasAccount=true;
			}
			if(apiRequest.operation==EntityOperation.UPDATE) {
				Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
				if(diff.containsKey("account")) {
					// Only when the caller neither sent a sub-account nor changed it is the old
					// one dropped. Example: a user on account 10 with sub-account 11 moves to
					// account 20, so subaccount becomes JSON null and no mismatch check runs.
					if(!newBean.isUserGivenField("subaccount")) {
						if(!diff.containsKey("subaccount")) {
							LOGGER.log(Level.INFO, "Unsetting User Sub Account as Account has been changed and no Sub Account has been changed/provided");
							newBean.put("subaccount", JSONObject.NULL);
							subAccountJSON=null;
							validateAccountSubAccount=false;
						}						
					}		
				}			
			}else if (apiRequest.operation == EntityOperation.ADD) {
				// optLong yields 0 when the sub-account has no id, which skips the derivation.
				// Example: sub-account 11 whose parent is 10 gets account 10 put on the bean as a
				// temp object.
				if(inputHasSubAccount && !inputHasAccount) {
					Long subAccountId=subAccountJSON.optLong("id");
					if(subAccountId!=0) {
						Long accountId=SCPAccountUtil.getInstance().getParentAccountID(subAccountId);
						LOGGER.log(Level.INFO, "Setting User with Account {0} and from Sub Account {1}", new Object[] {accountId,subAccountId});
						EntityBeanObject accountEntity = EntityBeanUtil.getTempObject("account", accountId);
						newBean.put("account", accountEntity);
						validateAccountSubAccount=false;
					}				
				}
			}			
				
			//Trying to map user with account/subaccount.
			LOGGER.log(Level.FINE, "Account JSON: {0} \n Sub Account JSON: {1} \n inputHasAccount: {2} \n inputHasSubAccount: {3}", new Object[]{accountJSON,subAccountJSON,inputHasAccount,inputHasSubAccount});					
			// accountId stays null when no account was sent, so the comparison fails whenever the
			// looked-up parent is an id. Example: account 10 sent with a sub-account whose parent
			// is 12 throws the mismatch error.
			if(validateAccountSubAccount) {
				if(subAccountJSON!=null) {
					Long subAccountId=subAccountJSON.optLong("id");
					Long accountId=null;
					if(accountJSON!=null) {
						accountId=accountJSON.optLong("id");
					}
					//Validate whether Account and Sub Account relationship are valid
					LOGGER.log(Level.FINE, "Account {0} and Sub Account {1}", new Object[] {accountId,subAccountId});					
					if(!SCPAccountUtil.getInstance().getParentAccountID(subAccountId).equals(accountId)) {
						LOGGER.log(Level.SEVERE, "Account {0} and Sub Account {1} mismatch", new Object[] {accountId,subAccountId});					
						throw new SDPAPIException("scp.account.subaccount.mismatch",  40001);
					}
				}				
			}	
			//Validate Manager Role assigned for user
			validateManagerialRole(newBean, oldBean, apiRequest);	
		}
	}
	
	/**
	 * Only a requester_allowed_to_view value other than MANAGERROLE_OWN_REQUEST is checked. The
	 * account-request role needs an account and no sub-account, the restricted-account role needs
	 * just an account, and any other value is rejected.
	 */
	private void validateManagerialRole(UserBean newBean, UserBean oldBean, APIRequest apiRequest) throws Exception {
		if(newBean.has("requester_allowed_to_view") && !newBean.isNull("requester_allowed_to_view")) {
			Integer managerRole = newBean.getInt("requester_allowed_to_view");
			if(!MSPUserAdminUtil.MANAGERROLE_OWN_REQUEST.equals(managerRole)) {
				JSONObject subAccountJSON=null;
				JSONObject accountJSON=null;							
				if(!newBean.isNull("subaccount")&& newBean.get("subaccount")!=null){
					subAccountJSON = (JSONObject)newBean.get("subaccount");
				}
				if(!newBean.isNull("account")&& newBean.get("account")!=null) {
					accountJSON = (JSONObject)newBean.get("account");
				}
				// Starts as invalid so that a role matching neither branch, or a branch whose
				// account/sub-account condition fails, ends in the exception.
				boolean invalidRole=true;
				if(MSPUserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(managerRole)) {
					if(accountJSON!=null && subAccountJSON==null) {
						invalidRole=false;
					}
				}else if(MSPUserAdminUtil.MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST.equals(managerRole)) {
					if(accountJSON!=null) {
						invalidRole=false;
					}
				}
				if(invalidRole) {
					LOGGER.log(Level.SEVERE, "User mapped with Account {0} and Sub Account {1} is tried to assign manager role {2} which is not applicable", new Object[] {accountJSON,subAccountJSON, managerRole});					
					throw new SDPAPIException("Manager Role not applicable for user's Account/Sub Account mapping",  4001,"requester_allowed_to_view");
				}
			}
		}		
	}
	
	
	/**
	 * Only for "user" and only when the account object lacks an id. A non-blank trimmed name is
	 * resolved through getOrCreateAccount and the object is replaced by an id reference. Example:
	 * {"name":" Sales "} looks up "Sales".
	 */
	private void checkForAccountCreation(EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
	    if("user".equals(entity.getName())) {
			if(!newBean.isNull("account") && newBean.get("account") != null) {
				JSONObject accountJSON = newBean.getJSONObject("account"); 
				if(!accountJSON.has("id") || accountJSON.isNull("id")) {
					String accountName = accountJSON.optString("name", null);
					if(accountName != null) {
						accountName = accountName.trim();
						if(!"".equals(accountName))
						{
							Long accountID = SCPAccountUtil.getInstance().getOrCreateAccount(accountName);
							EntityBeanObject accountEntity = EntityBeanUtil.getTempObject("account", accountID);
							newBean.put("account", accountEntity);								
						}
					}
				}
			}
	    }			
	}	
	
	@Override
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception {
	// Email fields are answered here and always return true once matched, whether or not a query
	// ran. A null value or an empty array skips the lookup, and every other field goes to the
	// parent.
	if(("email_id").equals(field.getName()) && currentBean.has("email_id")) {
			Object value=currentBean.get("email_id");
			if(value != null && value != JSONObject.NULL) {
		    	// One query covers both the AaaContactInfo and RequesterEMailIDs tables. On
		    	// update, a USER_ID condition on the bean's own id is AND-ed in before
		    	// isEmailUnique decides.
		    	Criteria cri = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), (currentBean.get("email_id")),0);
		    	cri = cri.or(Column.getColumn("RequesterEMailIDs","EMAILID"),currentBean.get("email_id"), 0);
		    	if (EntityOperation.UPDATE == oper) {
					cri = cri.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), (currentBean.getId()),1));
		    	}
		    	if(!SCPUserAPIUtil.getInstance().isEmailUnique(cri)) {
		    		throw new SDPAPIException(4008 ,"email_id");
		    	}
				return true;
			}			
			return true;
		}else if(("secondary_emailids").equals(field.getName()) && currentBean.has("secondary_emailids")) {
			Object value=currentBean.get("secondary_emailids");
			if(value != null && value != JSONObject.NULL) {
				JSONArray jArray=currentBean.getJSONArray("secondary_emailids");
				if(jArray.length()>0) {
			    	// The whole array is matched at once against both email tables, so one clash
			    	// among several secondary addresses fails the field.
			    	ArrayList aList = UserAPIUtil.getInstance().convertJSONArrayToList(jArray);
			    	Criteria cri = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), aList.toArray(), 8);
			    	cri = cri.or(new Criteria(Column.getColumn("RequesterEMailIDs","EMAILID"),aList.toArray(), 8));
			    	if (EntityOperation.UPDATE == oper) {
						cri = cri.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), (currentBean.getId()),1));
			    	}
			    	if(!SCPUserAPIUtil.getInstance().isEmailUnique(cri)) {
			    		throw new SDPAPIException(4008 ,"secondary_emailids");
			    	}
					return true;
				}				
				return true;
			}			
			return true;
		}else {
		    return super.doIndividualUniqueCheck(field, oper, diff, currentBean);

		}
	}
	
	public void validateTechnicianData(String entityName) throws Exception {
		Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
		// A "technician" request is refused only when sites are disabled, the caller lacks SDAdmin
		// and the thread is not marked as a scheduled run; the marker counts only when it equals
		// the string "true".
		if(!(ServiceDeskUtil.getInstance().isSiteEnabled()) && "technician".equals(entityName) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && (isSchedule == null || !"true".equals(isSchedule))) {
			throw new SDPAPIException("sdp.common.noprivilege", 4002);
		}
	}
	
	public Boolean isUserAllowedToEditESMFields() throws Exception {
		Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
		// Either the ModifyOrgUser role or the scheduled-run marker in the thread-local info
		// grants the permission.
		if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyOrgUser") || (isSchedule != null && "true".equals(isSchedule))) {
			return true;
		}
		return false;
	}
	
	/**
	 * These hooks and validatingCostPerHourField below have empty bodies, so their checks do
	 * nothing for this validator.
	 */
	public void accountDepartmentValidation(EntityBeanObject newBean) throws Exception {
		//Override
	}
	
	public void preProcessAllDomainChanges() {
		//Override
	}
	
	protected void preProcessRequesterAllowedToView(EntityBeanObject newBean) throws Exception {
		//Override
	}
	
	protected void preProcessAccountChanges(UserBean newBean) throws Exception {
		//Override
	}
	
	protected void validatingCostPerHourField(String entityName, EntityBeanObject newBean, APIRequest apiRequest,
			Map<String, FieldDiff> diffKeys) throws Exception {
			//Override
	}
	
	@Override
	protected void validateEntityForAdd(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		super.validateEntityForAdd(newBean, apiRequest);
		// When organization users are not treated as contacts, an account that SCPAccountUtil
		// reports as an MSP organization cannot be assigned on add.
		if (!SCPUserAPIUtil.getInstance().isOrganizationUserAsContact()) {
			Boolean isOrgAccAssociated = false;
			if (SCPUserAPIUtil.getInstance().jsonKeyExistCheck(newBean, "account")) {
				Long accId = newBean.getJSONObject("account").getLong("id");
				isOrgAccAssociated = SCPAccountUtil.getInstance().isMSPOrganization(accId);
			}
			if (isOrgAccAssociated) {
				throw new SDPAPIException("sdp.scp.admin.contact.cannot.be.account", 4001, "account");
			}
		}
		// Checked against the raw input JSON rather than the bean, so sending
		// can_generate_authtoken at all is rejected for users.
		if ("user".equals(entity.getName()) && apiRequest.inputData.getInputJSON().has("can_generate_authtoken")) {
			throw new SDPAPIException("sdp.api.invalid.fields", 4011,"can_generate_authtoken");
		}
	}
	
	@Override
	protected void validateEntityForUpdate(EntityBeanObject newBean, EntityBeanObject oldBean, APIRequest apiRequest) throws Exception {
		super.validateEntityForUpdate(newBean, oldBean, apiRequest);
		// When organization users are contacts, a user of type OrganizationUser must stay on an
		// MSP organization account. If the bean carries no account key the flag stays false, so
		// such a user is rejected too.
		if (SCPUserAPIUtil.getInstance().isOrganizationUserAsContact()) {
			Long userId = newBean.getId();
			Long userTypeId = MSPUserAPIUtil.getInstance().getSDUserTypeID(userId);
			Long orgUserTypeId = MSPUserAPIUtil.getInstance().getSDUserTypeID("OrganizationUser");
			Boolean isOrgAccAssociated = false;
			if (SCPUserAPIUtil.getInstance().jsonKeyExistCheck(newBean, "account")) {
				Long accId = newBean.getJSONObject("account").getLong("id");
				isOrgAccAssociated = SCPAccountUtil.getInstance().isMSPOrganization(accId);
			}
			if (apiRequest.entity.getName().equals("user") && userTypeId.equals(orgUserTypeId) && !isOrgAccAssociated) {
				throw new SDPAPIException("sdp.scp.admin.contact.cannot.change.account", 4001, "account");
			}
		}
		if ("user".equals(entity.getName()) && apiRequest.inputData.getInputJSON().has("can_generate_authtoken")) {
			throw new SDPAPIException("sdp.api.invalid.fields", 4011, "can_generate_authtoken");
		}
	}
}
