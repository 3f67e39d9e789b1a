package com.calvodex.sdpod.v3api.utils;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.UserEntityListener;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;
import org.json.JSONObject;

public class UserAPIUtil {
	
	private  static Logger logger;
	
	private static UserAPIUtil util=null;
	public static synchronized UserAPIUtil getInstance() throws Exception{
		if(util==null){
			util = new UserAPIUtil();
			logger=Logger.getLogger(UserAPIUtil.class.getName());
		}
		return util;
	}

	
	
	/*
	* @Desc registers the user entity listener globally for the given entity
	 */
	public void registerGlobalListener(Entity entity) {
		EntityListenerUtil.registerGlobalListener(entity, new UserEntityListener());
	}
	
	public DataObject getUserDO( JSONObject userJson, Field referringField) throws Exception{
		
		DataObject userDO = null;
		if(userJson.has("id")){
			// Lookup order is id, then a non-empty email_id, then name. An empty email_id falls
			// through to name.
			userDO =  ServiceDeskUtil.getInstance().getUserFromLRUCache(userJson.optLong("id"));
		}else if(userJson.opt("email_id")!=null && !userJson.opt("email_id").equals("")){
			Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(userJson.optString("email_id"));
			userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
		}else if(userJson.has("name")){
			Long userId = ServiceDeskUtil.getInstance().getUserID(userJson.optString("name"), true);
			userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
		}else{
			// The same error code is used when no identifier is given and when the user is not
			// found below.
			throw new SDPAPIException(4001, referringField.getName());//No I18N
		}
		
		if(userDO!=null && !userDO.isEmpty()){
			return userDO;
		}else{
			throw new SDPAPIException(4001, referringField.getName());
		}
	}
	
	public Boolean validateUser(DataObject userDO, Entity referringEntity, Field referringField, Long referringEntityId,  Long loggedInUserId) throws Exception{
		
		Long userId = (Long) userDO.getFirstValue("AaaUser", "USER_ID");
		
		// The site check applies only when a technician calls in a module with restricted access.
		// Reading your own user record always skips it.
		if( ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId) && ServiceDeskUtil.getInstance().isRestrictedAccess(SiteUtil.entityVsSiteModule.get(referringEntity.getName())) ){
			
			if(!userId.equals(loggedInUserId)){
				
				Long siteId = -1L;
				Map loggedInUserAssociatedSites =  ServiceDeskUtil.getInstance().getUserSites(loggedInUserId,SiteUtil.entityVsSiteModule.get(referringEntity.getName()));
				ArrayList<Long>  loggedInUserSiteList = new ArrayList(loggedInUserAssociatedSites.keySet());
				
				if( ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
					loggedInUserSiteList.add(-1L);
				}
				
				if(userDO.containsTable("DepartmentDefinition")){
					siteId = (Long)userDO.getFirstValue("DepartmentDefinition", "SITEID");
					// A missing SITEID becomes -1 so it can match the -1 added above for callers
					// holding ViewRequestsNotInAnySite. Such a user is then treated as being in no
					// site.
					siteId = siteId==null?new Long("-1"):siteId;//No I18N
				}
				
				if(!loggedInUserSiteList.contains(siteId)){
					if(!userDO.containsTable("PortalTechnicians")){
						return false;
					}
					if(!( ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", userId) && loggedInUserSiteList.contains(-1l) )){
						
						
						Map userSites1 =  ServiceDeskUtil.getInstance().getUserSites(userId,SiteUtil.entityVsSiteModule.get(referringEntity.getName()));
						
						int site_size = userSites1.size();
						// Removing keys through keySet removes those entries from the returned
						// map. If the size is unchanged, the user shares no site with the caller.
						// Example: caller sites {1,2}, user sites {3,4}, size stays 2, so the
						// result is false.
						userSites1.keySet().removeAll(loggedInUserSiteList);
						if(site_size == userSites1.size()){
							return false;
						}
						
						
					}
					
					
				}
				
			}
			
		}
		
		if(referringEntity.getName().equals("request")){
			// Request fields get an extra check from the bridge class, which is loaded by name on
			// each call.
			AeSdpBridgeInterface aeSdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			return aeSdpBridge.validateRequestUserField(userDO, referringField, loggedInUserId);
		}else{
			return true;
		}
		
	}
	
	public APIResult fetchUserAssociationDetails(String convenienceOperationName, APIRequest apiRequest) throws Exception{
		
		JSONObject listInfo = getListInfoForConvenientOperation(apiRequest);
		
		Long entityID = apiRequest.entityId;
		
		String entityNameForConvenienceOp = null;
		
		// Any other operation name leaves entityNameForConvenienceOp null when the list call is
		// made.
		if("associated_assets".equals(convenienceOperationName)){
			entityNameForConvenienceOp = "associated_asset";
		}else if("software_licenses".equals(convenienceOperationName)){
			if(!MDHSettings.getInstance().isITHelpdesk()){
				throw new SDPAPIException("This entity is not applicable for portals other than IT helpdesk.", 4002);
			}
			entityNameForConvenienceOp = "associated_license";
		}
		
		if( "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) ){
			
			AeSdpBridgeInterface aeSdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			
			// A requester passes only when the bridge confirms that the assets of entityID may be
			// shown. Otherwise the call fails.
			if((aeSdpBridge).validateAssociatedAssetsForRequester(entityID)){
				
			}
			
			else{
				throw new SDPAPIException("sdp.api.unauthorized", 4002);
			}
		}else {

			// The user is fetched through the GET API so the same read authorization applies
			// before its associations are listed.
			APIResult apiResult = SDPAPIUtil.invokeAPICall("user", entityID, EntityOperation.GET, null, null, true, null).result;
			
			JSONObject result = apiResult.getResultJSON(EntityOperation.GET);
			EntityBeanObject beanObj = (EntityBeanObject) result.get("user");			
			
			Entity userEntity = apiRequest.entity;
			
			if(!isAuthorizedForCommonGet(beanObj, userEntity, convenienceOperationName)){
				throw new SDPAPIException("sdp.api.unauthorized", 4002);
			}
			
		}
		
		
		String convenienceParam = apiRequest.convenienceOperationParam;
		if(convenienceParam != null && !"".equals(convenienceParam)) {
			
			// metainfo is the only accepted parameter. Any other non-empty value is rejected.
			if("metainfo".equals(convenienceParam)) {
				HashMap<String, String> transientMap = new HashMap<String, String>();
				transientMap.put("parentEntity", "user");
				return SDPAPIUtil.invokeListAPICall(entityNameForConvenienceOp, (new JSONObject()).put("list_info", listInfo), null, null, null, null, false, false, convenienceParam, null, transientMap, true).result;
			}
			else {
				throw new SDPAPIException("sdp.common.url.invalid.param", 4001);
			}
		}
		return SDPAPIUtil.invokeListAPICall(entityNameForConvenienceOp, listInfo, null, null, false, false).result;
	}
	
	public Boolean isActiveUser(DataObject userDO) throws Exception{
		String status = (String)userDO.getFirstValue("SDUser","STATUS");
		if("RESIGNED".equalsIgnoreCase(status)){
			return false;
		}
		return true;
	}

	
	public Boolean validateAllowedValueCall(EntityBeanObject beanObj, Long loggedInUserID,  AuthInfo info, String entityName) throws Exception{

		Long userID = (beanObj != null ? (Long)beanObj.getId() : null);
		Object isScheduleCall = MDHThreadLocal.getAdditionalInfo("isSchedule");
		// Only the exact string "true" marks a scheduled call. Scheduled calls skip the checks
		// below.
		Boolean isSchedule = (isScheduleCall != null && "true".equals(isScheduleCall)) ? true : false; 
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowUserAPIInRequesterLogin","RequesterFeatures");
		
		if(!isSchedule && ( "user".equals(entityName) || "orguser".equals(entityName) ) ){
			// A requester is allowed when AllowUserAPIInRequesterLogin is "true" or
			// requesterdetail is "ShowAndEdit".
			Boolean isRequesterAlllowed = ( ("true".equals(value) || "ShowAndEdit".equals( GlobalConfigUtil.getInstance().getGlobalConfigValue("requesterdetail","RequesterFeatures") )) && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) );
			if( !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester") && !isRequesterAlllowed){
				throw new SDPAPIException("sdp.api.exception.unauthorized.for.get",4002);
			}else if(isRequesterAlllowed && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester") && (userID == null || ( !((Long)APIContext.getLoggedInUserId()).equals((Long)userID) ))){
				throw new SDPAPIException("sdp.api.exception.unauthorized.for.get",4002);
			}
		}
		
		if(!isSchedule && ("technician").equals(entityName) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician")){
			throw new SDPAPIException("sdp.api.exception.unauthorized.for.get",4002);
		}
		
		return true;
	}
	
	public Boolean isAuthorizedForGet( EntityBeanObject beanObj, Entity entity, String conName) throws Exception {
		Boolean isRequester = "Requester".equals(ServiceDeskUtil.getInstance().getUserType());
		// The Boolean result is not used here. Access is denied only through the exception thrown
		// inside isAuthorizedForCommonGet.
		isAuthorizedForCommonGet(beanObj, entity, conName);
		return true;
	}
	
	public Boolean isAuthorizedForCommonGet( EntityBeanObject beanObj, Entity entity, String conName) throws Exception {

		Long userID = (beanObj != null ? (Long)beanObj.getId() : null);
		
		String entityName = entity.getName();

		Boolean isRequester = "Requester".equals(ServiceDeskUtil.getInstance().getUserType());
		
		
		
		// The department must be present before the site check, because isAllowedToFetchData reads
		// department.site.id from the bean.
		if(beanObj != null && !beanObj.has("department")) { // fill in the department when the bean does not carry it
			JSONObject json = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("orguser"), userID);
			beanObj.put("department", json.get("department"));
		}
		// Site filtering applies to non-requesters who are site admins or have restricted access.
		// Technician records are handled separately below.
		if(userID != null && beanObj != null && !isRequester && ServiceDeskUtil.getInstance().isSiteEnabled() && (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isRestrictedAccess()) && !("technician").equals(entityName)) {
			isAllowedToFetchData(userID, beanObj);
		}
		if(userID != null && beanObj != null && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && ("technician").equals(entityName) ) {
			Vector<Long> siteIDs = ServiceDeskUtil.getInstance().getUserSiteMappingCache((Long)APIContext.getLoggedInUserId());
			Vector<Long> userSites = ServiceDeskUtil.getInstance().getUserSiteMappingCache((Long)userID);
			// retainAll changes siteIDs in place to the sites both users share. An empty result
			// means the caller has no site in common with the technician.
			siteIDs.retainAll(userSites);
			if( siteIDs.isEmpty() ) {
				throw new SDPAPIException("sdp.api.exception.unauthorized.for.get", 12345);
			}
			
		}
		Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
		
		
		
		// Requesters who are not organization admins may read only their own record when user API
		// access is off, and always only their own for orguser. Scheduled and metainfo calls are
		// exempt.
		if( "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !MDHSettings.getInstance().isOrganizationAdmin() && (isSchedule == null || !"true".equals(isSchedule)) && (conName == null || !"metainfo".equals(conName))) {//No I18N
			String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowUserAPIInRequesterLogin","RequesterFeatures");
			if( (value.equals("false") || "orguser".equals(entityName) ) && (userID == null || !((Long)APIContext.getLoggedInUserId()).equals(userID)) ) {//No I18N
				throw new SDPAPIException("sdp.api.exception.unauthorized.for.get", 4002);
			}
		}
		return true;
	}
	
	public JSONObject getListInfoForConvenientOperation(APIRequest apiRequest) throws Exception {
		
		Long entityID = apiRequest.entityId;

		boolean get_total_count = true;
		JSONObject searchCriteria = new JSONObject();
		
		JSONObject listInfo = new JSONObject();
		
		if(apiRequest.inputData != null && apiRequest.inputData.getListInfo()!=null) {
			listInfo = apiRequest.inputData.getListInfoJSON();
		}

		ArrayList<String> list = new ArrayList<String>();
		// The criteria always restricts the list to the user being viewed. Example: entityId 42
		// gives {"field":"sduser_id","condition":"is","values":["42"]}.
		list.add(entityID.toString());

		searchCriteria.put("field", "sduser_id");
		searchCriteria.put("condition", "is");
		searchCriteria.put("values", list);
		
		// Any client search_criteria is replaced, so the caller cannot widen the list beyond this
		// user.
		if(!listInfo.isNull("search_criteria"))
			listInfo.remove("search_criteria");
		listInfo.put("search_criteria", searchCriteria);
		
		// The default of id ascending applies only when the client gives no sort_field.
		if(listInfo.isNull("sort_field")) {
			listInfo.put("sort_order", "asc");
			listInfo.put("sort_field", "id");
		}
		listInfo.put("get_total_count", get_total_count);
		return listInfo;
	}
		
	private void isAllowedToFetchData(Long userID, JSONObject beanObj) throws Exception {
		
		Long siteID = null;
		if(beanObj.has("department") && !beanObj.isNull("department")) {
			JSONObject jObj = beanObj.optJSONObject("department");
			if(jObj != JSONObject.NULL && !jObj.isNull("site")) {
				jObj = jObj.optJSONObject("site");
				if(jObj != JSONObject.NULL && !jObj.isNull("id")) {
					siteID = jObj.getLong("id");
				}
			}
		}
		Vector<Long> siteIDs = ServiceDeskUtil.getInstance().getUserSiteMappingCache((Long)APIContext.getLoggedInUserId());
		// siteID stays null when the bean has no department or site. The check then passes only if
		// the caller's site vector holds null.
		if( !siteIDs.contains(siteID) ) {
			if(!MDHUsers.getInstance().isPortalTechnician(userID)) {
				throw new SDPAPIException("sdp.api.exception.unauthorized.for.get", 4002); 
			} else {
				Vector<Long> userSites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
				siteIDs.retainAll(userSites);
				if( siteIDs.isEmpty() ) {
					throw new SDPAPIException("sdp.api.exception.unauthorized.for.get", 4002);
				}
			}
		}
		
	}
		
	public Boolean isAuthorizedForDelete(Long entityID, Entity entity) throws Exception {
		Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
		// In an MDH setup, deletion is allowed only from a scheduled call, or for ESM directory
		// entities when the caller is an organization admin.
		if((isSchedule == null || !"true".equals(isSchedule)) &&  MDHSettings.getInstance().isMDHSetup() && !(getInstance().isEsmDirectory(entity.getName()) && MDHSettings.getInstance().isOrganizationAdmin()) ) {
			throw new SDPAPIException("sdp.api.exception.unauthorized.for.delete", 4002);
		}
		// Users cannot delete their own account.
		if(Objects.equals(APIContext.getLoggedInUserId(), entityID)) {
			throw new SDPAPIException("sdp.api.exception.unauthorized.for.delete.your.own", 4002);
		}
		String zrEmailId = (String)ConfigurationInterface.getConfigDetails("EmailID");
		String userEmailID = (String)ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getEmailIDforUserID(entityID.toString());
		// The account whose email matches the configured EmailID cannot be deleted. The comparison
		// ignores case.
		if(userEmailID != null && zrEmailId != null && (userEmailID.equalsIgnoreCase(zrEmailId))){
			throw new SDPAPIException("sdp.zreports.technician.deletion.errormessage", 4002);
		}
		// A site admin may delete only when sites are enabled. Portal technicians that hold
		// SDAdmin, or share no site with the caller, are refused.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
			if(!ServiceDeskUtil.getInstance().isSiteEnabled()) {
				throw new SDPAPIException("sdp.api.exception.unauthorized.for.delete", 4002);
			}
			if(MDHUsers.getInstance().isPortalTechnician(entityID)){
				if(UserAdminUtil.getInstance().isUserHasRole(entityID,"SDAdmin")){
					throw new SDPAPIException("sdp.api.exception.unauthorized.for.delete.sdadmin", 4002);
				}
				if(!isTechniciansMatchWithLogicalSites((Long) APIContext.getLoggedInUserId(), entityID)){
					throw new SDPAPIException("sdp.admin.technician.account.nodelete.nositeaccess", 4002);
				}
			} else if(!isSiteAdminAllowedForUser(entityID)) {
				throw new SDPAPIException("sdp.api.exception.unauthorized.for.delete", 4002);
				}
		}
		
		// This runs even after the check above passes. In an MDH setup, a technician or user can
		// therefore never be deleted through this path.
		if(MDHSettings.getInstance().isMDHSetup() && ( "technician".equals(entity.getName()) || "user".equals(entity.getName()) )){
			throw new SDPAPIException("sdp.api.user.delete.from.portal", 4002);
		}
		return true;
	}
	
	private Boolean isTechniciansMatchWithLogicalSites(Long loggedInTechID, Long techID) throws Exception {
		Boolean toReturn = true;
		Object[] loggedUserSitesArr = UserAdminUtil.getInstance().getUserSiteIDs(loggedInTechID);
		Object[] passedUserSitesArr = UserAdminUtil.getInstance().getUserSiteIDs(techID);
		// If either site array is null, the method keeps true and does not compare any sites.
		if(loggedUserSitesArr != null && passedUserSitesArr != null){
			List loggedUserSites = Arrays.asList(loggedUserSitesArr);
			List passedUserSites = Arrays.asList(passedUserSitesArr);
			Set loggedUserSitesSet = new HashSet(loggedUserSites);
			Set passedUserSitesSet = new HashSet(passedUserSites);
			passedUserSitesSet.retainAll(loggedUserSitesSet);
			if(passedUserSitesSet.isEmpty()){
				toReturn = false;
			}
		}
			
		return toReturn;
	}
	
	private Boolean isSiteAdminAllowedForUser(Long entityID) throws Exception {
		Boolean toReturn = true;
		Long siteID = ServiceDeskUtil.getInstance().getUserSite(entityID);
		// A site of -1 becomes null, so a user in no site is compared the same way as a missing
		// site in isAllowedToFetchData.
		if(siteID == -1) {
			siteID = null;
		}
		Vector<Long> siteIDs = ServiceDeskUtil.getInstance().getUserSiteMappingCache((Long)APIContext.getLoggedInUserId());
		if( !siteIDs.contains(siteID) ) {
			toReturn = false;
		}
		return toReturn;
	}
	
	public Boolean isAuthorizedForAdd(AuthInfo info) throws Exception {
		
		Entity entity = info.originalEntity;
		// In an MDH setup, technicians are never added here. Users are added only by callers
		// holding CreateRequester.
		if(MDHSettings.getInstance().isMDHSetup() && ( "technician".equals(entity.getName()) || ("user".equals(entity.getName()) && !( ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")))) ){
			throw new SDPAPIException("sdp.api.user.add.from.portal", 4002);
		}
		return true;
	}
	
	public Boolean isAuthorizedForUpdate(EntityBeanObject beanObj, Long loggedInUserID, AuthInfo info, APIRequest apiRequest) throws Exception {
		
		Long userID = (Long)beanObj.getId();
		Entity entity = info.originalEntity;
		Boolean isRequester = "Requester".equals(ServiceDeskUtil.getInstance().getUserType());
		
		if(MDHSettings.getInstance().isMDHSetup() && isRequester && "user".equals(entity.getName())){
			throw new SDPAPIException("sdp.common.noprivilege", 4002);
		}
		
		
			// These checks are skipped for SDAdmin, SDOrgAdmin, requesters, ESM directories,
			// uploads and the attachments field.
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && !isRequester && !isEsmDirectory(entity.getName()) && !"upload".equals(apiRequest.convenienceOperationName) && (info.referringField == null || !"attachments".equals(info.referringField.getName())) ) {
				Object isInternalCall = MDHThreadLocal.getAdditionalInfo("isInternalCall");
				// A portal technician can be edited here only by an internal call.
				if( MDHUsers.getInstance().isPortalTechnician(userID) && (isInternalCall == null || !"true".equals(isInternalCall)) ) {
					throw new SDPAPIException("sdp.api.exception.unauthorized.for.edit", 4002) ;
				}
				if(ServiceDeskUtil.getInstance().isSiteEnabled()) {
					if(!isSiteAdminAllowedForUser(userID)) {
						throw new SDPAPIException("sdp.api.exception.unauthorized.for.edit", 4002);
					}
				}
			}
		
		Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
		// A requester who is not an organization admin may edit only their own record, and only
		// when requesterdetail is "ShowAndEdit".
		if( (isSchedule == null || !"true".equals(isSchedule)) && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !MDHSettings.getInstance().isOrganizationAdmin() && !(userID.equals(loggedInUserID) && "ShowAndEdit".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("requesterdetail","RequesterFeatures"))) ) {//No I18N
			throw new SDPAPIException("sdp.api.exception.unauthorized.for.edit", 4002);
		}
		if(MDHSettings.getInstance().isMDHSetup() && isRequester && "user".equals(entity.getName())){
			throw new SDPAPIException("sdp.api.exception.unauthorized.for.entity", 4002);
		}
		return true;
	}
}
