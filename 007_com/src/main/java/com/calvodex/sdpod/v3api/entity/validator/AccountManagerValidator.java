/*
 * Validates account manager input for the API. preProcess first makes sure the SCPSalesRep role is
 * attached when a login name is given, and for SDAdmin users it resolves a domain given only by
 * name to its id. validate turns blank login names and passwords into JSON null, then runs add- or
 * update-specific checks that login and password come as a pair and that the login is not taken in
 * the domain. It then runs email validation and the base validation. doIndividualUniqueCheck
 * replaces the base uniqueness check for email_id with a query over contact and requester email
 * tables.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AccountManagerBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SCPUserAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountManagerValidator extends DefaultEntityValidator
{
	public AccountManagerValidator(Entity entity) {
		super(entity);
    }
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception 
	{
		// Only a non-null, non-empty login name gives the account manager a login, so only then is
		// the SCPSalesRep role ensured.
		if(!currentBean.isNull("login_name") && !"".equals(currentBean.getString("login_name"))){
			Long roleID  = UserAPIUtil.getInstance().getRoleId("SCPSalesRep");
			JSONArray roleList = currentBean.optJSONArray("associated_roles");
			// The role is added only when it is missing. For example, a bean without
			// associated_roles ends up with a new array that holds just this role reference.
			if(roleList==null || !UserAPIUtil.getInstance().isDataExistInInput(roleID,roleList)){
					if(roleList==null){
							roleList = new JSONArray();
					}
					EntityBeanObject obj = EntityBeanUtil.getTempObject("role", roleID);
					roleList.put(obj);
					// Putting the list back is needed when the array was newly created here.
					currentBean.put("associated_roles", roleList);
			}
		}
		
		Object domain = currentBean.optJSONObject("domain");
		if(domain!=null)
		{	
		JSONObject jObj = (JSONObject)domain;
			// A domain given only by name is resolved to an id; a domain that already carries an
			// id is left as sent.
			if(!jObj.has("id") && jObj.has("name")){
				String domainName = jObj.getString("name");
				// Empty, "-" and "None" names skip the lookup. The name is resolved only when the
				// current user has the SDAdmin role; otherwise the domain stays without an id.
				if(domainName!=null && !"".equals(domainName) && !"-".equals(domainName) && !"None".equals(domainName) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
					Long id = CSVAssetUtil.getInstance().getDomainId(domainName);
					jObj.put("id",id);
					currentBean.put("domain", jObj);
				}
			}
		
		}
		
	}
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {

		// A whitespace-only login name becomes JSON null, so the later isNull checks treat it as
		// absent.
		if (currentBean.has("login_name") && !currentBean.isNull("login_name") && currentBean.getString("login_name").trim().isEmpty()) {
			currentBean.put("login_name", JSONObject.NULL);
		}
		if (currentBean.has("password") && !currentBean.isNull("password")) {
			String password = currentBean.getString("password");
			// For web client requests the password is decrypted with RSA. The decrypted text is
			// used only for the blank check, so the bean keeps the value as received unless it is
			// blank.
			if(apiRequest.getTransientValue("fromWebClient")!=null && (Boolean)apiRequest.getTransientValue("fromWebClient")){
				   password = SecurityUtil.getInstance().decryptDataWithRSA(password);
			}
			if (password.trim().isEmpty()) {
				currentBean.put("password", JSONObject.NULL);
			}
		}
		// Operations other than ADD and UPDATE skip the login/password checks and go straight to
		// email and base validation.
		if (EntityOperation.ADD == apiRequest.operation) {
			validateInputForADD(currentBean, apiRequest);
		} else if (EntityOperation.UPDATE == apiRequest.operation) {
			validateInputForUpdate(currentBean, apiRequest.authInfo.oldBean, apiRequest);
		}
		
		// validate email
		UserAPIUtil.getInstance().emailValidation(currentBean);
		return super.validate(diff, currentBean, apiRequest);
	}

	private void validateInputForADD(EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		
		AccountManagerBean newBean = (AccountManagerBean) currentBean;
		// On add, login name and password must both be present or both absent. For example, login
		// "jdoe" with a null password fails with 4012 on password.
		if (!currentBean.isNull("login_name") && currentBean.isNull("password"))
		{
			throw new SDPAPIException("sdp.jserror.password", 4012, "password");
		}
		if (currentBean.isNull("login_name") && !currentBean.isNull("password"))
		{
			throw new SDPAPIException("sdp.jserror.loginname", 4012, "login_name");
		}
		// The duplicate login check is scoped by the domain name taken from the bean's domain
		// object, which is null when no domain is set.
		if (!currentBean.isNull("login_name") && UserAPIUtil.getInstance().checkExistingLoginName(currentBean.getString("login_name"),newBean.getDomainName()))
		{
			throw new SDPAPIException("sdp.admin.technician.savetechnician.failure.duplicatelogin", 4008,
					"login_name");
		}
		
		//common bean validation for both add and update
		commonBeanValidationForCrudOperation(newBean,new AccountManagerBean(), apiRequest);
	}

	private void validateInputForUpdate(EntityBeanObject currentBean, EntityBeanObject oldBeanObj,
			APIRequest apiRequest) throws Exception {
		AccountManagerBean newBean = (AccountManagerBean) currentBean;
		AccountManagerBean oldBean = (AccountManagerBean)oldBeanObj;
		// The diff is taken between the stored bean and the raw input bean, so the login checks
		// below run only when login_name actually changed.
		Map<String, FieldDiff> diffKeys = EntityBeanUtil.getDiff(oldBean,apiRequest.inputData.getCurrentBeanObject());
		if (!newBean.isNull("login_name") && diffKeys.containsKey("login_name"))
		{
			// A changed login name is accepted without a new password only when aaaaccpass_id is
			// set on the bean.
			if (newBean.isNull("password") && newBean.isNull("aaaaccpass_id"))
			{
				throw new SDPAPIException("sdp.jserror.password", 4012, "password");
			}
			if (UserAPIUtil.getInstance().checkExistingLoginName(newBean.getString("login_name"),newBean.getDomainName()))
			{
				throw new SDPAPIException("sdp.admin.technician.savetechnician.failure.duplicatelogin", 4008,
						"login_name");
			}
		}
		// The same pairing rule as on add applies: a password cannot be set while the login name
		// is null.
		if (currentBean.isNull("login_name") && !currentBean.isNull("password"))
		{
			throw new SDPAPIException("sdp.jserror.loginname", 4012, "login_name");
		}
		
		//common bean validation for both add and update
		commonBeanValidationForCrudOperation(newBean,oldBean, apiRequest);
	}

	/**
	 * Common validation for both add and update
	 */
	protected void commonBeanValidationForCrudOperation(AccountManagerBean newBean, AccountManagerBean oldBean, APIRequest apiRequest)
			throws Exception {
		
		
			// has checks only for the key, so a password key set to JSON null still reaches the
			// policy check. On add, oldBean is an empty bean.
			if (newBean.has("password") && newBean.has("login_name") && !newBean.isNull("login_name")) {
				// Password policy check
				UserAPIUtil.getInstance().doPasswordPolicyCheck(newBean, oldBean, apiRequest); 
			} 
	}
	
	@Override
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map diff, EntityBeanObject currentBean)
            throws DataAccessException, Exception {
    	
    	// Only email_id is handled here; every other field goes to the base unique check.
    	if(("email_id").equals(field.getName()) && currentBean.has("email_id"))
    	{
    		Object value = currentBean.get("email_id");
    		if(value != null && value != JSONObject.NULL)
    		{
    			// The criteria matches the email in either AaaContactInfo or RequesterEMailIDs. On
    			// update, a condition on AaaUser.USER_ID with the bean's own id is added.
    			Criteria cri = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),currentBean.get("email_id"), 0);
        		cri = cri.or(Column.getColumn("RequesterEMailIDs", "EMAILID"),currentBean.get("email_id"),0);
        		if(EntityOperation.UPDATE == oper){
        		    cri = cri.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), currentBean
       	        				.getId(),1));
        		}
        		if (!SCPUserAPIUtil.getInstance().isEmailUnique(cri))
        		 {
        				 throw new SDPAPIException(4008, "email_id");
        		 }
        		 // Returning here skips the base uniqueness check for email_id.
        		 return true;
    		}
    		
    		// A null or JSON-null email passes without any uniqueness query.
    		return true;
    	}
    	
    	return super.doIndividualUniqueCheck(field,oper,diff,currentBean);
    }
}
