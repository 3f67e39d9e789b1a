package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserBeanValidator extends DefaultEntityValidator {

	public UserBeanValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		super.validateAndPreProcess(oldBean, newBean);

		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest.operation == EntityOperation.UPDATE) { 
			if(apiRequest.isBulkOperation()) {
				// In a bulk update, the old multi-select values are appended to the new ones, so
				// the update adds to the lists instead of replacing them. This runs before
				// validateEntityForUpdate so the update checks see the merged lists.
				handleBulkOperation((UserBean) newBean, (UserBean) oldBean, apiRequest);
			}
			validateEntityForUpdate(newBean, oldBean, apiRequest);
		} else if(apiRequest.operation == EntityOperation.ADD) {
			validateEntityForAdd(newBean, apiRequest);
		}
			
		// Only the String "true" skips basic validation. The value is compared with equals, so a
		// Boolean TRUE stored under isSchedule would not skip it.
		Object isSchedule =  MDHThreadLocal.getAdditionalInfo("isSchedule");
		if (isSchedule == null || !isSchedule.equals("true")) {
			basicValidation(newBean, APIContext.getLoggedInUserId(), apiRequest);
		}

		// Validation runs on the input as given; normalisation happens afterwards. For example,
		// checkExistingLoginName sees login_name before it is lower-cased, and role checks see
		// roles before defaults are added.
		preProcess(newBean, apiRequest);

	}

	protected void preProcess(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		UserBean bean = (UserBean) newBean;
		String name = bean.getName();
		if(name != null) {
			// Trims the name and collapses runs of spaces. For example, "  A   B " becomes "A B".
			name =  name.trim().replaceAll(" +", " ");
			bean.setName(name);
		}
		
		Object domain=bean.getDomain();
		if(domain != null) {
			JSONObject jObj= (JSONObject) domain;
			if(!jObj.has("id") && jObj.has("name")){
				String domainName=jObj.get("name").toString();
				// Only SDAdmin callers have a domain name resolved to an id. The names "", "-" and
				// "None" are not resolved.
				if(domainName!=null && !"".equals(domainName) && !"-".equals(domainName) && !"None".equals(domainName) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					Long id=CSVAssetUtil.getInstance().getDomainId(domainName);
					jObj.put("id",id);
					bean.setDomain(jObj);
				}
			}
		}
		Double costPerHour = bean.getCostPerHour();
		// NaN costs are skipped; other costs pass through LocaleUtil before being stored.
		if(costPerHour != null&&!Double.isNaN(costPerHour)) {
			costPerHour = new Double(LocaleUtil.getInstance().getLocaleValue(costPerHour.toString()));
			bean.setCostPerHout(costPerHour);
		}

		JSONArray roles = bean.getAssociatedRoles();
		if(roles != null && roles.length() > 0) {
			String role = UserAPIUtil.getInstance().getDCRoleFromArray(roles);
			if(role != null) {
				bean.setEnableDCLogin(true);
				bean.setDCRole(role);
			}
		}

		removeUnwantedKeys(bean);
		
		if("technician".equals(apiRequest.inputData.getEntity().getName())) {
			// Sites must be processed before roles, because preProcessRoleChanges reads
			// associated_sites to look for the -1 "No site assigned" entry set here.
			preProcessSiteChanges(bean);
			if(bean.has("associated_roles")) {
				preProcessRoleChanges(bean);
			}
		}
		// SDGuest is added only when updating a plain user outside an MDH setup.
		if(!MDHSettings.getInstance().isMDHSetup() && "user".equals(apiRequest.inputData.getEntity().getName()) && EntityOperation.UPDATE == apiRequest.operation) {
			addSDGuestRoleForUser(bean);
		}
		// isNull is also true for a missing key, so this makes email_id present as an explicit
		// null.
		if(newBean.isNull("email_id")) {
			newBean.put("email_id", JSONObject.NULL);
		}
		// An explicit null becomes false; a missing key stays missing.
		if(newBean.has("service_request_approver") && newBean.isNull("service_request_approver")){
			newBean.put("service_request_approver", false);
		}
		if(!newBean.isNull("login_name")) {
			newBean.put("login_name", newBean.get("login_name").toString().toLowerCase());
		}
		// An SDSiteAdmin or SDAdmin role always sets allowed_to_view_cost, whatever the input
		// says.
		if(newBean.has("associated_roles") && !newBean.isNull("associated_roles")){
			if(UserAPIUtil.getInstance().isDataExistInInput(UserAPIUtil.getInstance().getRoleId("SDSiteAdmin"), newBean.getJSONArray("associated_roles"))||
					UserAPIUtil.getInstance().isDataExistInInput(UserAPIUtil.getInstance().getRoleId("SDAdmin"), newBean.getJSONArray("associated_roles"))){
				newBean.put("allowed_to_view_cost", true);
			}
		}
	}
	protected void handleBulkOperation(UserBean newBean, UserBean oldBean, APIRequest apiRequest) throws Exception {
		Map<String, FieldDiff>  diff = EntityBeanUtil.getDiff(oldBean, newBean);
		Set keySet = diff.keySet();

		String[] multiSelectkeys = {"associated_sites", "support_group", "associated_roles"} ;
		for(String key : multiSelectkeys) {
			if(keySet.contains(key)) {
				JSONArray newList = newBean.getJSONArray(key);
				JSONArray oldList = oldBean.getJSONArray(key);
				if(oldList != null && oldList.length() > 0) {
					for(int index = 0; index < oldList.length(); index++) {
						// Old entries go after the new ones, and no de-duplication is done here.
						newList.put(oldList.getJSONObject(index));
					}
				}
				newBean.put(key, newList);
			}
		}

	}
	private void addSDGuestRoleForUser(UserBean bean) throws Exception {
		// Login-enabled users get the SDGuest role if it is missing
		if(bean.isLoginEnabled()) {
			JSONArray roleList = bean.getAssociatedRoles();
			Long roleID = UserAPIUtil.getInstance().getRoleId("SDGuest");
			// The role is not added for a portal technician of the default helpdesk.
			if(!UserAPIUtil.getInstance().isDataExistInInput(roleID, roleList) && !MDHUsers.getInstance().isPortalTechnician(bean.getId(), MDHSettings.getInstance().getDefaultHelpdeskId())) {
				EntityBeanObject obj = EntityBeanUtil.getTempObject("role", roleID);
				roleList.put(obj);
				bean.setAssociatedRoles(roleList);
			}
		}
	}


	private void removeUnwantedKeys(UserBean bean) throws Exception {
		if(bean.has("is_online")) {
			bean.remove("is_online");
		}
		// is_org_admin is kept only when it is true and the entity is an ESM directory.
		if(!bean.isOrgAdmin() || !UserAPIUtil.getInstance().isEsmDirectory(entity.getName())){
			bean.remove("is_org_admin");
		}
		// A null secondary_emailids becomes an empty array.
		if(bean.has("secondary_emailids") && bean.isNull("secondary_emailids")){
			bean.put("secondary_emailids", new JSONArray());
		}
	}

	protected void preProcessSiteChanges(UserBean bean) throws Exception{
		/* If site is not provided, it has to be set to "No site assigned" */
		JSONArray siteList = bean.getAssociatedSites();
		if(siteList == null || siteList.length() == 0) {
			EntityBeanObject obj = EntityBeanUtil.getTempObject("site", -1L);
			siteList = new JSONArray();
			siteList.put(obj);

		}
		// given_associated_sites holds the sites as supplied, or the -1 default, before referred
		// sites are appended below.
		bean.put("given_associated_sites", siteList);
		
		/* Referred sites are added as well */
		JSONArray siteListWithRefer = new JSONArray();
		for(int i = 0; i<siteList.length(); i++) {
			JSONObject jObj = siteList.getJSONObject(i);
			siteListWithRefer.put(jObj);
			// Only a String id "-1" passes null to getSitesForConfig; any other id is read with
			// getLong. Each referred site is added right after the site that refers to it.
			List referList = SiteUtil.getInstance().getSitesForConfig(7, "refer", "-1".equals(jObj.get("id"))?null:Long.valueOf(jObj.getLong("id")));
			for (Object id : referList) {
				EntityBeanObject temp = EntityBeanUtil.getTempObject("site", Long.valueOf(id.toString()));
				siteListWithRefer.put(temp);
			}

		}
		bean.setAssociatedSites(siteListWithRefer);
	}

	private void preProcessRoleChanges(UserBean bean) throws Exception {
		/* The "not in any site" roles are added when "No site assigned"
		is among the sites and removed otherwise */
		JSONArray siteList = bean.getAssociatedSites();
		// With -1 among the sites and a non-empty role list, both "not in any site" roles are
		// added (the view role only outside asset builds). Without -1 they are stripped. An empty
		// or missing role list is left untouched.
		Boolean isNotAnySiteExist = false;
		if(siteList != null && siteList.length() > 0) {
			isNotAnySiteExist = UserAPIUtil.getInstance().isDataExistInInput(-1L,siteList);
		}
		JSONArray roleList = bean.getAssociatedRoles();
		
		if(isNotAnySiteExist && roleList != null && roleList.length() > 0) {
			 Long roleID = UserAPIUtil.getInstance().getRoleId("Resources not in any site");
			if (roleList != null && roleList.length() > 0) {
				if(!UserAPIUtil.getInstance().isDataExistInInput(roleID,roleList)){
					EntityBeanObject obj = EntityBeanUtil.getTempObject("role", roleID);
					roleList.put(obj);
				}
				// add view requests not in any site
				if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
					 roleID = UserAPIUtil.getInstance().getRoleId("ViewRequestsNotInAnySite");
						if(!UserAPIUtil.getInstance().isDataExistInInput(roleID,roleList)){
							EntityBeanObject obj = EntityBeanUtil.getTempObject("role", roleID);
							roleList.put(obj);
						}
				}
				 bean.setAssociatedRoles(roleList);
			}
		}else if(!isNotAnySiteExist && roleList != null && roleList.length() > 0) {
			
			Long rsRoleID = UserAPIUtil.getInstance().getRoleId("Resources not in any site");
			Long vsRoleID = UserAPIUtil.getInstance().getRoleId("ViewRequestsNotInAnySite");
			JSONArray modifedList = new JSONArray();
			for(int i = 0; i<roleList.length(); i++) {
				// Every role entry must be an EntityBeanObject, or this cast fails.
				EntityBeanObject obj = (EntityBeanObject) roleList.get(i);
				Object id = obj.getId();
				if(id.equals(rsRoleID) || id.equals(vsRoleID)) {
					continue;
				} 
				modifedList.put(obj);
			}
			bean.setAssociatedRoles(modifedList);
		}
		
		// The role list is re-read because either branch may have replaced it. Any non-empty list
		// always ends up containing ViewRequester.
		roleList = bean.getAssociatedRoles();
		if(roleList != null && roleList.length() > 0) {
			Long roleID = UserAPIUtil.getInstance().getRoleId("ViewRequester");
			if(!UserAPIUtil.getInstance().isDataExistInInput(roleID,roleList)){
				EntityBeanObject obj = EntityBeanUtil.getTempObject("role", roleID);
					roleList.put(obj);
				bean.setAssociatedRoles(roleList);
			}
	    }

	}



	private void basicValidation(EntityBeanObject newBean, Long loggedInUserID, APIRequest apiRequest) throws Exception {
		Boolean isHelpdesKCreation = MDHSettings.getInstance().isHelpDeskCreationInProcess();
		Boolean isHelpdeskUpdation = MDHSettings.getInstance().isHelpDeskUpdateInProcess();

		UserBean inputJSON = (UserBean) newBean;

		Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");

		// The site-admin permission check is skipped for requesters, during helpdesk creation or
		// update, when the request policy skips authorisation, for SDAdmin callers and for ESM
		// directories.
		if (!("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) && !isHelpdesKCreation
				&& !isHelpdeskUpdation && !apiRequest.requestPolicy.skipAuthorization) {

			if (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
					&& !UserAPIUtil.getInstance().isEsmDirectory(entity.getName())) {
				UserAPIUtil.getInstance().isSDSiteAdminAllowed(newBean,loggedInUserID);
			}

		}

		// The admin-role combination check runs only on IT helpdesks, outside scheduled runs and
		// ESM directories. In an MDH setup, SDOrgAdmin callers skip it.
		if ((isSchedule == null || !"true".equals(isSchedule))
				&& MDHSettings.getInstance().isITHelpdesk() && newBean.has("associated_roles")
				&& (!UserAPIUtil.getInstance().isEsmDirectory(entity.getName()))
				&& (!MDHSettings.getInstance().isMDHSetup() || !(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")))) {
			Boolean isValid = UserAPIUtil.getInstance().isValidateRoles((UserBean)newBean);
			if (!isValid) {
				throw new SDPAPIException("sdp.api.exception.only.one.admin.role.can.associate", 4001,
						"associated_roles");
			}
		}
		if (ServiceDeskUtil.getInstance().isAssetBuild()) {
			validateRestrictedKeyForAE(inputJSON, apiRequest);
			mandatoryKeyValidationForAE(inputJSON);
		}
		emailValidation(newBean);
	}

	private void emailValidation(EntityBeanObject newBean) throws Exception {
		// Secondary emails are not allowed without a primary email.
		if (newBean.isNull("email_id") && !newBean.isNull("secondary_emailids") && newBean.optJSONArray("secondary_emailids").length() > 0)
			   throw new SDPAPIException(4012, "email_id");
		
		
		if(newBean.has("email_id") && !newBean.isNull("email_id") && newBean.has("secondary_emailids") && !newBean.isNull("secondary_emailids")) {
			String primaryEmail =newBean.getString("email_id");
			JSONArray secEmailIds = newBean.getJSONArray("secondary_emailids");
			for(int i=0;i<secEmailIds.length();i++){
				// Each secondary email must differ exactly from the primary and be valid. The
				// first bad entry stops the check.
				if(primaryEmail.equals(secEmailIds.get(i))){
					throw new SDPAPIException("sdp.api.user.exception.email.secemail.couldnot.same", 4001,"email_id");				
				}else if(!UserAPIUtil.getInstance().isValidEmail(secEmailIds.get(i).toString())){
					throw new SDPAPIException("sdp.emailcheck.invalidmailjserror", 4001,"secondary_emailids");
				}
			}
		}

		// An empty sms_mail_id is allowed; any other value must be a valid email.
		if (!newBean.isNull("sms_mail_id") && !"".equals(newBean.getString("sms_mail_id")) && !UserAPIUtil.getInstance().isValidEmail(newBean.getString("sms_mail_id"))) {
			throw new SDPAPIException("sdp.emailcheck.invalidmailjserror",4001,"sms_mail_id");
		}
	}

	protected void validateEntityForAdd(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		String entityName=entity.getName();
		// A new technician with a login consumes a licence, so adding one fails once the count is
		// used up.
		if("technician".equals(entityName) && newBean.has("login_name") && !UserAPIUtil.getInstance().isLicenseCountAvailable()){
			throw new SDPAPIException("sdp.api.user.license.technician.unavailable", UserAdminUtil.getInstance().getTechnicianCount(), 7001, "Technician add");
		}
		if (newBean.has("login_name")) {
			if (!newBean.has("password")) {
				throw new SDPAPIException("sdp.jserror.password", 4012, "password");
			}
			if (!newBean.has("associated_roles") && "technician".equals(entityName)) {
				throw new SDPAPIException("sdp.admin.technician.assignrole.norolejserror", 4012,
						"associated_roles");
			}
			// Login names are checked for uniqueness within the bean's domain.
			if (UserAPIUtil.getInstance().checkExistingLoginName(newBean.get("login_name").toString(),((UserBean) newBean).getDomainName())) {
				throw new SDPAPIException("sdp.admin.technician.savetechnician.failure.duplicatelogin", 4008,
						"login_name");
			}

		}
		if (newBean.has("password") && !newBean.has("login_name")) {
			throw new SDPAPIException("sdp.jserror.loginname", 4012, "login_name");
		}

		if ("technician".equals(entityName) && newBean.has("associated_roles") &&!newBean.has("login_name")) {
			throw new SDPAPIException("sdp.jserror.loginname", 4012, "login_name");
		}
		if (((UserBean) newBean).isPOApprover()) {
			if (!newBean.has("email_id") || "-".equals(newBean.get("email_id").toString())
					|| "".equals(newBean.get("email_id").toString().trim())) {
				throw new SDPAPIException("sdp.purchase.requester.approver.email.errmsg", 4012, "email_id");
			}
			if (!newBean.has("purchase_approval_limit")) {
				throw new SDPAPIException("sdp.api.exception.provide.po.approval.limit", 4012,
						"purchase_approval_limit");
			}
			Double val = (Double) newBean.getDouble("purchase_approval_limit");
			// -1 is the one negative limit accepted; any other negative value is rejected.
			if (val != -1.0 && val < 0) {
				throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg",
						"purchase_approval_limit", 4001, "purchase_approval_limit");
			}

		}
		if (newBean.has("purchase_approval_limit") && !"-1.00".equals(newBean.get("purchase_approval_limit"))
				&& !((UserBean) newBean).isPOApprover()) {
			throw new SDPAPIException("sdp.api.exception.enable.po.approver.option", 4012, "purchase_approver");
		}
		if (((UserBean) newBean).isOrgAdmin()
				&& (!newBean.has("login_name") || newBean.isNull("login_name"))) {
			throw new SDPAPIException("sdp.api.exception.provide.loginname.for.orgadmin", 4012,
					"is_org_admin");
		}

		// Roles on a new plain user are rejected unless this is an MDH setup and the caller is
		// SDOrgAdmin.
		if ("user".equals(entityName) && newBean.has("associated_roles")) {
			if(!(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
				JSONArray jArray = newBean.getJSONArray("associated_roles");
				if (jArray != null && jArray.length() > 0) {
					throw new SDPAPIException("sdp.api.user.cannot.update.role.for.user", 4001, "associated_roles");
				}
			}
		}
		associatedSiteValidationBuildSpecific(newBean, apiRequest);
		// With sites disabled, only SDAdmin may add technicians.
		if (!ServiceDeskUtil.getInstance().isSiteEnabled()) {
			if ("technician".equals(entityName)&&!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				throw new SDPAPIException("sdp.common.noprivilege", 4002);

			}
		}

		if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && !"orguser".equals(entityName)) {
			if (!UserAPIUtil.getInstance().isTechAllowedToViewCost(APIContext.getLoggedInUserId())) {
				if (Double.compare(0.0,newBean.optDouble("cost_per_hour"))!=0) {
					throw new SDPAPIException("sdp.admin.user.not.allowed.edit.add.cost.per.hour", 4020, "cost_per_hour");
				}
			}
		}
		// On ADD the bean is compared with an empty UserBean, so the shared checks treat every
		// given value as new.
		commonBeanValidationForCrudOperation((UserBean)newBean, new UserBean(), apiRequest);
	}

	/**
	 * A new technician is required to have sites if the caller is SDSiteAdmin or the new technician gets the
	 * SDSiteAdmin role (the step an edition narrows).
	 */
	protected void associatedSiteValidationBuildSpecific(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		String entityName = entity.getName();
		if ("technician".equals(entityName) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")||
				(newBean.has("associated_roles") && UserAPIUtil.getInstance().isDataExistInInput(UserAPIUtil.getInstance().getRoleId("SDSiteAdmin"), newBean.getJSONArray("associated_roles"))))
				 &&(!newBean.has("associated_sites")
				|| newBean.isNull("associated_sites") ||newBean.getJSONArray("associated_sites").length() == 0)) {
			throw new SDPAPIException("sdp.api.exception.associated.sites.cannot.empty", 4001,
					"associated_sites");
		}
	}

	protected void validateEntityForUpdate(EntityBeanObject newBean, EntityBeanObject oldBean, APIRequest apiRequest)
			throws Exception {
		String entityName = entity.getName();

		UserBean newUserBean = (UserBean) newBean;
		UserBean oldUserBean = (UserBean) oldBean;

		// The licence count is checked only when a technician's login name is set to a new,
		// different value.
		if ("technician".equals(entityName)&& newBean.has("login_name") &&!newBean.isNull("login_name") && !oldBean.optString("login_name").equals(newBean.optString("login_name")) && !UserAPIUtil.getInstance().isLicenseCountAvailable()) {
			throw new SDPAPIException("sdp.api.user.license.technician.unavailable", UserAdminUtil.getInstance().getTechnicianCount(), 7001, "Technician add");
		} 
		// A login name being given for the first time, where the old one was missing or null,
		// needs a password, roles for a technician, and a name not already used in the domain.
		if (newBean.has("login_name") && !newBean.isNull("login_name") && (!oldBean.has("login_name") || oldBean.get("login_name")==null || "null".equals("login_name") || JSONObject.NULL == oldBean.get("login_name"))) {
			if (!newBean.has("password")) {
				throw new SDPAPIException("sdp.jserror.password", 4012, "password");
			}
			if (!newBean.has("associated_roles") && "technician".equals(entityName)) {
				throw new SDPAPIException("sdp.admin.technician.assignrole.norolejserror", 4012,
						"associated_roles");
			}
			if (UserAPIUtil.getInstance().checkExistingLoginName(newBean.get("login_name").toString(),newUserBean.getDomainName()) ) {
				throw new SDPAPIException("sdp.admin.technician.savetechnician.failure.duplicatelogin", 4008,
						"login_name");
			}
		}
		// When the domain lookup differs, the login name is checked again for uniqueness in the
		// new domain.
		if (UserAPIUtil.getInstance().compareLookUPFields(newUserBean, oldUserBean, "domain")&& UserAPIUtil.getInstance().checkExistingLoginName(newBean.get("login_name").toString(),newUserBean.getDomainName()) ) {
			throw new SDPAPIException("sdp.admin.technician.savetechnician.failure.duplicatelogin", 4008,
					"login_name");
		}

		// A technician moving from no roles to some roles must have a login name.
		if (!newBean.isNull("associated_roles")&&newBean.getJSONArray("associated_roles").length()>0 && 
				(!oldBean.has("associated_roles")||oldBean.get("associated_roles")==null||oldBean.getJSONArray("associated_roles").length()==0)
				&&"technician".equals(entityName)&& (!newBean.has("login_name") || newBean.isNull("login_name"))) {
			throw new SDPAPIException("sdp.jserror.loginname", 4012, "login_name");
		}
		if(newUserBean.isPOApprover()) {
			// The approver email may come from the old record. The check fails only if both new
			// and old emails are missing, "-" or blank.
			if((!newBean.has("email_id") || "-".equals(newBean.get("email_id").toString()) || 
					"".equals(newBean.get("email_id").toString().trim())) && !(oldBean.has("email_id") && !("-".equals(oldBean.get("email_id").toString()) || 
							"".equals(oldBean.get("email_id").toString().trim())))) {
				throw new SDPAPIException("sdp.purchase.requester.approver.email.errmsg", 4012, 
						"email_id");
			}
			if(newBean.isNull("purchase_approval_limit")) {
				throw new SDPAPIException("sdp.api.exception.provide.po.approval.limit", 4012, 
						"purchase_approval_limit");
			}
			Double val =(Double) newBean.getDouble("purchase_approval_limit");
			// -1 is the one negative limit accepted. For example, -1 passes, 0 passes and -0.5 is
			// rejected.
			if(val != -1.0 && val < 0) {
				throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg" ,"purchase_approval_limit", 4001, 
						"purchase_approval_limit");
			}

		}
		if(newBean.has("purchase_approval_limit") && !newBean.isNull("purchase_approval_limit") && !newUserBean.isPOApprover() && !oldUserBean.isPOApprover() && !(oldBean.opt("purchase_approval_limit") != null )){
			throw new SDPAPIException("sdp.api.exception.enable.po.approver.option", 4012, "purchase_approver");
		}
		// A technician with a login cannot have roles set to an empty array.
		if("technician".equals(entityName)&&newBean.has("login_name")&&!newBean.isNull("login_name")&&
				newBean.has("associated_roles")&&newBean.getJSONArray("associated_roles").length()==0) 
		{
			throw new SDPAPIException("sdp.admin.technician.assignrole.norolejserror", 4012,
					"associated_roles");
		}
		if(UserAPIUtil.getInstance().isEsmDirectory(entityName) && newUserBean.isOrgAdmin() && (!newBean.has("login_name") || newBean.isNull("login_name"))){
			throw new SDPAPIException("sdp.api.exception.provide.loginname.for.orgadmin", 4012, "is_org_admin");
		}
		// In an MDH setup, a portal owner's role list must keep SDAdmin.
		if("technician".equals(entityName)&& newBean.has("associated_roles") && MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isPortalOwner(newBean.getId())) {						
			Boolean isRoleExist = UserAPIUtil.getInstance().isDataExistInInput(UserAPIUtil.getInstance().getRoleId("SDAdmin"), newBean.getJSONArray("associated_roles"));
			if(!isRoleExist){
				throw new SDPAPIException("sdp.api.user.cannot.remove.sdadmin.role.of.portal.owner", 4012, "associated_roles");
			}
		} 
		// Enabling login for an ESM directory user requires a licence in every portal. The error
		// lists the portals that lack one.
		if (UserAPIUtil.getInstance().isEsmDirectory(entityName) && (newUserBean.isLoginEnabled() && !oldUserBean.isLoginEnabled())) {
			ArrayList portalList = UserAPIUtil.getInstance().getLicenseNotAvailablePortals(newUserBean.getId());
			if (portalList.size() > 0) {
				throw new SDPAPIException("sdp.api.servicedesk.instance.does.not.have.license.for.login", portalList, 7001, "login_name");
			}
		}
		if( ! ( MDHSettings.getInstance().isHelpDeskCreationInProcess() || MDHSettings.getInstance().isHelpDeskUpdateInProcess() ) )// skipped while a helpdesk is being created or updated
		{
			// Plain users and callers editing themselves are rejected when compareJSONArray
			// returns true for their new against old roles.
			if ("user".equals(entityName) || (APIContext.getLoggedInUserId().equals(apiRequest.inputData.getEntityId()))) {
				Boolean isValid = UserAPIUtil.getInstance().compareJSONArray(newUserBean.getAssociatedRoles(), oldUserBean.getAssociatedRoles());
				if (isValid) {
					throw new SDPAPIException("sdp.api.user.cannot.update.role.for.user", 4001, "associated_roles");
				}
			}
		}
		if ("technician".equals(entityName) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")||
				UserAPIUtil.getInstance().isDataExistInInput(UserAPIUtil.getInstance().getRoleId("SDSiteAdmin"), newBean.getJSONArray("associated_roles")))
				&& !(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
				 &&(!newBean.has("associated_sites")
				|| newBean.isNull("associated_sites") ||newBean.getJSONArray("associated_sites").length() == 0)) {
			throw new SDPAPIException("sdp.api.exception.associated.sites.cannot.empty", 4001,
					"associated_sites");
		}
		// In an MDH setup, login cannot be disabled for an owner of any portal.
		if ( MDHSettings.getInstance().isMDHSetup() && (!newUserBean.isLoginEnabled() && oldUserBean.isLoginEnabled()))
		{
			if(MDHSettings.getInstance().isPortalOwnerInAnyPortal(newBean.getId())){
				throw new SDPAPIException("sdp.api.user.remove.helpdesk.owner.loginname", 4002, "login_name");
			}
		}
		if ("user".equals(entityName)) {
			if ( !newBean.isNull("requester_allowed_to_view") ) {
				Long userId = newBean.getId();
				// requester_allowed_to_view cannot be set for a portal technician.
				if (MDHUsers.getInstance().isPortalTechnician(userId)) {
					throw new SDPAPIException( 4011,"requester_allowed_to_view");
				}
			}
		}

		Map<String, FieldDiff>  diffKeys = EntityBeanUtil.getDiff(oldBean, newBean);
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && !"orguser".equals(entityName)) { 
			if (!UserAPIUtil.getInstance().isTechAllowedToViewCost(APIContext.getLoggedInUserId())) {
				if (diffKeys.containsKey("cost_per_hour")) {
					throw new SDPAPIException("sdp.admin.user.not.allowed.edit.add.cost.per.hour", 4020, "cost_per_hour");
				}
			}
		}

		if (APIContext.getLoggedInUserId().equals(apiRequest.entityId)) { //NO I18N
			hasPermissionToChangeOwnData(entityName, newUserBean, oldUserBean);
		}
		// SDOrgAdmin callers skip the login-based field restrictions.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
			validateFieldsBasedOnLogin(newBean, oldBean, apiRequest);
		}
		commonBeanValidationForCrudOperation(newUserBean, oldUserBean, apiRequest);
	}

	private void commonBeanValidationForCrudOperation(UserBean newBean, UserBean oldBean, APIRequest apiRequest) throws Exception {

		if(!newBean.isNull("cost_per_hour")&&newBean.getDouble("cost_per_hour")<0){
			throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg" ,"cost_per_hour", 4001, "cost_per_hour");
		}
		if (!"orguser".equals(entity.getName())) { // no i18n
			ArrayList<String> diffKeys = new ArrayList<String>();
			if (apiRequest.operation == EntityOperation.UPDATE) {
				Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean,newBean);
				Set keySet = diff.keySet();
				Iterator itr = keySet.iterator();
				while (itr.hasNext()) {
					diffKeys.add((String) itr.next());
				}
			}

			// Keys restricted by the licence: on ADD any non-null value is rejected, and on UPDATE
			// only a changed one is.
			JSONArray keyList = UserAPIUtil.getInstance().getRestrictedKeysBasedOnLicense();
			for (int i = 0; i < keyList.length(); i++) {
				String key = (String) keyList.getString(i);
				if (!(newBean.isNull(key)) && (apiRequest.operation == EntityOperation.ADD || diffKeys.contains(key))) {
					throw new SDPAPIException("sdp.api.invalid.fields",4011,key);
				}
			}
		}
		if (newBean.has("password") && newBean.has("login_name") && !newBean.isNull("login_name")) {
			// A web client sends the password RSA-encrypted. It is decrypted before the length and
			// rule checks, and the plain text replaces the input so both those checks and later
			// steps see it. Only a Boolean true transient flag triggers this.
			if(apiRequest.getTransientValue("fromWebClient") != null && (Boolean)apiRequest.getTransientValue("fromWebClient")) {
				String plainText = SecurityUtil.getInstance().decryptDataWithRSA(newBean.get("password").toString());
				if(plainText.length()>100) {
					throw new SDPAPIException("sdp.api.security.exception.value.toolong", 4001, "Password");
				}
				newBean.put("password", plainText);
			}				
			// validateForPasswordRule returns "success" or an error key. Any other value is thrown
			// as the message key against Password.
			String pwdRuleCheck = SecuritySettingsUtil.validateForPasswordRule(newBean.get("login_name").toString(),newBean.get("password").toString());
			if(!"success".equals(pwdRuleCheck)){
				throw new SDPAPIException(pwdRuleCheck, 4001, "Password");
			}		
		}
		if(newBean.has("associated_roles") && !newBean.isNull("associated_roles")) {
			
			JSONArray rolesArray = newBean.getJSONArray("associated_roles");
			int roleSize = rolesArray.length();
			if(roleSize > 0 && roleSize <= 2) {
				List<Long> restrictedIDs = new ArrayList<>(Arrays.asList(UserAPIUtil.getInstance().getRoleId("AERemoteControl"),UserAPIUtil.getInstance().getRoleId("SDReport")));
				ArrayList<Long> roleIds = UserAPIUtil.getInstance().getJSONArrayObjIDsList(rolesArray);
				// Counts the roles that are neither AERemoteControl nor SDReport. For example,
				// [AERemoteControl, SDReport] gives 0 and is rejected, while [SDReport, another
				// role] gives 1 and passes. Lists with more than two roles are not checked.
				Long count = roleIds.stream().filter(id -> !restrictedIDs.contains(id)).count(); 
				if(count == 0)
					throw new SDPAPIException("sdp.api.technician.roles.module.depedent", 4001, "associated_roles");
			}
		}
	
	}


	private void validateRestrictedKeyForAE(UserBean newBean, APIRequest apiRequest) throws Exception {
		Set<String> restrictedKeyList = new HashSet<String>();
		restrictedKeyList.addAll(UserAPIUtil.getInstance().getRestrickedKeysForAE());

		if ("user".equals(entity.getName())) {
			restrictedKeyList.addAll(UserAPIUtil.getInstance().getUserEntiryRestrictedKeysForAE());
            if (EntityOperation.UPDATE == apiRequest.operation) {
				UserBean oldBean = (UserBean)apiRequest.authInfo.oldBean;
				// associated_roles stays restricted only when compareJSONArray returns true for
				// new against old roles.
				Boolean isChanged = UserAPIUtil.getInstance().compareJSONArray(newBean.getAssociatedRoles(), oldBean.getAssociatedRoles());
				if(!isChanged){
					restrictedKeyList.remove("associated_roles");
				}
			}

		}
		// org_user_status is never treated as restricted here, even if a source list includes it.
		restrictedKeyList.remove("org_user_status");
		Iterator itr = restrictedKeyList.iterator();
		// A zero cost_per_hour is removed so that it alone does not trip the restricted-key check
		// below.
		if (newBean.has("cost_per_hour") && !newBean.isNull("cost_per_hour") && newBean.getDouble("cost_per_hour") == 0.0) {
			newBean.remove("cost_per_hour");
		}
		while (itr.hasNext()) {
			String key = (String) itr.next();
			// is_vipuser is tolerated when false; only a true value is rejected.
			if ( !newBean.isNull(key) && ( !"is_vipuser".equals(key) || newBean.getBoolean(key) ) ) {
				throw new SDPAPIException("sdp.api.invalid.fields",4011,key);
			}
		}

	}


	private void mandatoryKeyValidationForAE(UserBean newBean) throws Exception {
		if ("technician".equals(entity.getName())) {
			String[] keys = { "login_name", "associated_roles" };
			for (int index = 0; index < keys.length; index++) {
				// On asset builds, technicians need a non-null login name and role list.
				if (newBean.isNull(keys[index])) {
					throw new SDPAPIException("sdp.api.validation.mandatory.notfound","",4012,keys[index]);
				}
			}
		}
	}

	/**
	 * A user editing their own record may not change the org admin flag (orguser only), the VIP
	 * flag or the login name. In an MDH setup they also may not change the department unless they
	 * are an organisation admin. optString gives "" when a key is missing, so a login name missing
	 * from both beans counts as equal.
	 */
	private void hasPermissionToChangeOwnData(String entityName, UserBean newUserBean, UserBean oldUserBean) throws Exception{
		if("orguser".equals(entityName)) {
			if(!newUserBean.isOrgAdmin().equals(oldUserBean.isOrgAdmin())) {
				throw new SDPAPIException("sdp.api.user.cannot.change.orgadmin", 4002, "is_org_admin");
			}	
		}
		if(!newUserBean.isVipUser().equals(oldUserBean.isVipUser())) {
			throw new SDPAPIException("sdp.api.user.cannot.change.vipuser", 4002, "is_vipuser");
		}
		if(!newUserBean.optString("login_name").equals(oldUserBean.optString("login_name"))) {
			throw new SDPAPIException("sdp.api.user.cannot.update.loginname", 4002, "login_name");
		}
		if(MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isOrganizationAdmin()) {
			if(UserAPIUtil.getInstance().compareLookUPFields(newUserBean, oldUserBean, "department")) {
				throw new SDPAPIException("sdp.api.user.cannot.update.department", 4002, "department");
			}
		}
	}
	
	private void validateFieldsBasedOnLogin(EntityBeanObject newBean, EntityBeanObject oldBean, APIRequest apiRequest) throws Exception {
		String entityName=entity.getName();
		UserBean newUserBean = (UserBean) newBean;
		UserBean oldUserBean = (UserBean) oldBean;
		
		// without ModifyOrgUser, organisation directory fields may not be changed
		if(MDHSettings.getInstance().isMDHSetup() && !UserAPIUtil.getInstance().isEsmDirectory(entityName) && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyOrgUser")) { 
			ArrayList<String> modifiedKeyList = new ArrayList<String>();
			APIRequest orgApiRequest = SDPAPIUtil.invokeAPICall("orguser",null,EntityOperation.GET,null,null,"metainfo", Boolean.valueOf(true), null, Boolean.valueOf(false), null);			
			JSONObject metainfo = orgApiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo");
			validateESMDirectoryFields(newUserBean, oldUserBean, metainfo, modifiedKeyList);	
			if(modifiedKeyList.size()>0) {
				throw new SDPAPIException("sdp.api.user.unauthorized.to.edit.esm.fields", modifiedKeyList, 4002, "User Update");
			}
		}
		Object isSchedule =  MDHThreadLocal.getAdditionalInfo("isSchedule");
		
		// Scheduled runs and organisation admins skip this requester restriction.
		if((isSchedule == null || !"true".equals(isSchedule)) && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !MDHSettings.getInstance().isOrganizationAdmin()) {
			Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
			ArrayList<String> restrictedKeyList = new ArrayList<String>();
			APIRequest reqApiRequest = null;
	
			if(MDHSettings.getInstance().isMDHSetup()){
				reqApiRequest = SDPAPIUtil.invokeAPICall("orguser",null,EntityOperation.GET,null,null,"metainfo", Boolean.valueOf(true), null, Boolean.valueOf(false), null);
			}else{
				reqApiRequest = SDPAPIUtil.invokeAPICall("user",null,EntityOperation.GET,null,null,"metainfo", Boolean.valueOf(true), null, Boolean.valueOf(false), null);
			}
			JSONObject metainfo = reqApiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo");
			// UDF fields are flattened so they match the top-level keys reported by the diff.
			metainfo = getFieldsFromMetaInfo(metainfo);
			checkAllowedValuesForReqLogin(newUserBean, oldUserBean, diff, metainfo, restrictedKeyList);
			if(restrictedKeyList.size()>0) {
				throw new SDPAPIException("sdp.api.user.unauthorized.to.edit.scope.fields", restrictedKeyList, 4002, "User Update");
			}
		}
	}

	//To get fields key from metainfo response
	private JSONObject getFieldsFromMetaInfo(JSONObject metaInfo) throws Exception{
		JSONObject jObj = metaInfo.getJSONObject("fields");
		if(jObj.has("user_udf_fields")){
			JSONObject udfFields = jObj.getJSONObject("user_udf_fields").getJSONObject("fields");
			Iterator itr=udfFields.keys();
			while(itr.hasNext()){
				String key = (String)itr.next();
				jObj.put(key,udfFields.getJSONObject(key));
			}
		}
		jObj.remove("user_udf_fields");
		return jObj;
	}
	//Restriction validation for allowed fields
	private void checkAllowedValuesForReqLogin(JSONObject newUserBean, JSONObject oldUserBean, Map<String, FieldDiff> diff, JSONObject metainfo,ArrayList<String> restrictedFields) throws Exception{
		Set keySet = diff.keySet();
		Iterator itr = keySet.iterator();
		while(itr.hasNext()) {
			String key = (String) itr.next();
			if("is_vipuser".equals(key)){
				FieldDiff fieldDiff= (FieldDiff) diff.get(key);
				Object newVal = fieldDiff.getNewValue();
				Object oldVal = fieldDiff.getOldValue();
				// A new String "false" against a null old value is not counted as an is_vipuser
				// change.
				if("false".equals(newVal) && (oldVal == null)){
					continue;
				}
			}
			// Any changed key missing from the metainfo field list is restricted for a requester.
			if(!metainfo.has(key)) {
				restrictedFields.add(key);
			}
		}
		//Validate for reporting fields
		ArrayList<String> restrictedToEdit = new ArrayList<>();
		restrictedToEdit.add("reporting_to");
		if(MDHSettings.getInstance().isMDHSetup()) {
			restrictedToEdit.add("department");
		}
		// reporting_to, and department in an MDH setup, are restricted for requesters even when
		// metainfo lists them.
		for(String key : restrictedToEdit) {
			if(UserAPIUtil.getInstance().compareLookUPFields(newUserBean, oldUserBean, key)) {
				restrictedFields.add(key);
			}
		}
	}
	
	//To validate update org user by req 
	private void validateESMDirectoryFields(JSONObject newUserBean, JSONObject oldUserBean, JSONObject metainfo,ArrayList<String> modifiedKeyList ) throws Exception{
		JSONObject jObj = metainfo.getJSONObject("fields");
		Iterator itr = jObj.keys();
		while(itr.hasNext()) {
			String key = (String) itr.next();
			JSONObject keyObj = jObj.getJSONObject(key);
			String type = keyObj.getString("type");
			String defaultValue = null;
			if(keyObj.has("default_value") && !keyObj.isNull("default_value")){
				defaultValue= keyObj.get("default_value").toString();
			}
			// Only keys present in both beans are compared. A missing or null value counts as "".
			if(newUserBean.has(key) && oldUserBean.has(key)){
				if("string".equals(type) || "long".equals(type) || "boolean".equals(type)){
					String newVal=(!newUserBean.isNull(key)?newUserBean.get(key).toString():"");
					String oldVal= (!oldUserBean.isNull(key)?oldUserBean.get(key).toString():"");
					// An empty old UDF value is replaced by the field default, so a new value
					// equal to the default is not a change. For example, default "Low", old null
					// and new "Low" are equal.
					if(!"".equals(newVal) && "".equals(oldVal) && key.contains("udf_") && (defaultValue!=null && defaultValue != JSONObject.NULL)){
						oldVal=defaultValue;
					}
					// A description of "-" against an empty old value is not a change.
					if("description".equals(key) && "-".equals(newVal) && "".equals(oldVal)){//no i18n
						continue;
					}
					if(keyObj.has("multiple") && keyObj.getBoolean("multiple")){
						if(UserAPIUtil.getInstance().compareStringList(newUserBean,oldUserBean,key)){
							modifiedKeyList.add(key);
						}
					}
					else if(!newVal.equals(oldVal)){
						modifiedKeyList.add(key);
					}
				}else if("lookup".equals(type)){
					if(UserAPIUtil.getInstance().compareLookUPFields(newUserBean, oldUserBean, key)){
						modifiedKeyList.add(key);
					}
				}else if("datetime".equals(type)){
					if(UserAPIUtil.getInstance().compareDateFields(newUserBean, oldUserBean, key)){
						modifiedKeyList.add(key);
					}
				}else if("udf".equals(type)){
					// Nested UDF objects are compared recursively with their own field metadata,
					// which must itself hold "fields".
					validateESMDirectoryFields(newUserBean.getJSONObject(key), oldUserBean.getJSONObject(key), jObj.getJSONObject(key), modifiedKeyList);
				}
			}
		}
	}


}
