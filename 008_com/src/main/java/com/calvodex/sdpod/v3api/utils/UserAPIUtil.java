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
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import java.util.Iterator;
import java.util.TreeMap;
import org.json.JSONArray;
import com.adventnet.ds.query.Range;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import java.util.logging.Level;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import java.util.concurrent.ConcurrentHashMap;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.UserBean;
import java.util.Hashtable;
import java.util.TimeZone;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import java.util.Collections;
import com.calvodex.mdh.MDHLicense;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.framework.dto.DataTransferObject;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;
import com.calvodex.framework.sqlbuilder.ValidationException;
import java.util.Properties;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.util.QueryUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.MessageType;
import java.util.GregorianCalendar;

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

    /**
     * Builds the criteria and joins that restrict user lookups by role, site and identity.
     */

    /**
     * Adds the joins that allowed-value user queries need. Each join is appended only if an equal
     * Join is not already in the list, so calling this more than once does not duplicate joins.
     */
    private void getJoinsForAllowedValues(ArrayList<Join> joins, APIRequest apiRequest, Entity entity) throws Exception {        
        // Because && binds tighter than ||, a Requester always gets the department join. Anyone
        // else gets it only when they lack SDAdmin and have restricted access.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") 
            && ServiceDeskUtil.getInstance().isRestrictedAccess() || "Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
        {
            // The site criteria in getCriteriaForPhysicalSites and
            // getCriteriaForSiteRestrictedAccess name columns through the
            // department_DepartmentDefinition alias. They can only resolve against a query that
            // carries this join.
            addJoinIfnotExist(joins, new Join("UserDepartment","DepartmentDefinition", new String [] {"DEPTID"},new String [] {"DEPTID"}, "UserDepartment","department_DepartmentDefinition",1));               
        }
        
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        
        // Org admins of an MDH setup get no extra joins for user searches
        if(!(MDHSettings.getInstance().isMDHSetup()&&ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")))
        {
            // Applies only to the user entity, and only when list info exists and carries
            // search_criteria or search_fields. A null listInfo or inner object adds nothing.
            if(("user").equals(entity.getName()) && listInfo != null && listInfo.getListInfo()!=null && (listInfo.getListInfo().has("search_criteria") || listInfo.getListInfo().has("search_fields"))){
                addJoinIfnotExist(joins,new Join("SDUser","PortalUsers", new String [] {"USERID"},new String [] {"USERID"}, 1));
                // This join hangs off PortalUsers, so the SDUser to PortalUsers join above must be
                // added first.
                addJoinIfnotExist(joins,new Join("PortalUsers","PortalTechnicians", new String []{"ID"},new String []{"ID"}, 1));	
            }
        }
    }

    private void addJoinIfnotExist(ArrayList<Join> joins,Join join) {
        if(! joins.contains(join)) {
            joins.add(join);
        }
    }

    /**
     * Builds a sub-query of UserSiteMapping user ids where SITEID is compared with null, scoped to
     * the current helpdesk. AaaUser.USER_ID is then matched against that sub-query.
     */
    public Criteria getCriteriaForUserSiteFilter() throws Exception{
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
    	Criteria cri = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"),null, 0);
    	sq.setCriteria(cri);
    	
    	sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
    	MDHSettings.getInstance().updateHelpdeskCriteria(sq);
    	
    	Column dc = new DerivedColumn("USER_ID", sq);
    	return  new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, 8);
    }

    public Criteria getCriteriaForSecondaryEmailIDs(Object val, int comparator, Entity entity) throws Exception{
    	SelectQueryImpl sql =  new SelectQueryImpl(Table.getTable("RequesterEMailIDs"));
    	sql.addSelectColumn(Column.getColumn("RequesterEMailIDs", "USERID"));
    	sql.setCriteria(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), val, comparator));
    	// An orguser lookup skips helpdesk scoping, so secondary addresses are matched across all
    	// helpdesks.
    	if(!"orguser".equals(entity.getName()))
    		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
    	
    	Column dc = new DerivedColumn("USER_ID", sql);
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, 8);
        
        return criteria;
    }

    public Criteria getCriteriaForAssociatedUsers() throws Exception {
    	
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("VerifyUsers"));
    	sql.addSelectColumn(Column.getColumn("VerifyUsers", "USERID"));
    	MDHSettings.getInstance().updateHelpdeskCriteria(sql);
    	
    	Column dc = new DerivedColumn("USERID", sql);
        Criteria criteria =  new Criteria(Column.getColumn("PortalUsers", "USERID"), dc, 8);
        
        return criteria;
    }

    public Criteria getCriteriaForUserSuggestion() throws Exception {
    	
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
    	sql.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
    	sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
    	MDHSettings.getInstance().updateHelpdeskCriteria(sql);
    	
    	Column dc = new DerivedColumn("USER_ID", sql);
        Criteria criteria =  new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, 9);
        
        return criteria;
    }

    /**
     * val is either a Criteria over AaaRole, which becomes a role-id sub-query, or a role id or
     * array of ids. A single id is wrapped in a one-element array at 143. Either way the result
     * matches users whose account holds one of those roles.
     */
    public Criteria getCriteriaForAssociatedRoles(Object val, int comparator, Field field) throws Exception{
    	//Role
    	Entity refEntity =  field.getRefEntity();
    	Field refEntityIDField= EntityFields.getIdentifierField(refEntity);
    	refEntityIDField.getTableName();
    	field.getTableName();
    	
    	SelectQuery sql =  new SelectQueryImpl(Table.getTable("AaaLogin"));
    	sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));

    	sql.addJoin(new Join("AaaLogin","AaaAccount",new String[] {"LOGIN_ID"},new String[] {"LOGIN_ID"},1));
    	sql.addJoin(new Join("AaaAccount","SDAuthorizedRole",new String[] {"ACCOUNT_ID"},new String[] {"ACCOUNT_ID"},1));
    	if(val instanceof Criteria)
    	{
    		SelectQuery subSql = new SelectQueryImpl(Table.getTable("AaaRole"));
    		subSql.addSelectColumn(Column.getColumn("AaaRole","ROLE_ID"));
    		subSql.setCriteria((Criteria)val);
    		DerivedColumn derivedCol = new DerivedColumn("ROLE_ID", subSql);
    		Criteria cri = new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"),derivedCol, 8);
    		sql.setCriteria(cri);
    		sql.setRange(null);
    		MDHSettings.getInstance().updateHelpdeskCriteria(sql);	
    		
    		DerivedColumn dc = new DerivedColumn("USER_ID", sql);
            return new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, 8);
    	}
    	else
    	{
    		sql.setCriteria(new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"),val.getClass().isArray()?val:new Object[]{val}, 8));
    		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
    		
    		DerivedColumn dc = new DerivedColumn("USER_ID", sql);
            return new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, 8);
        }
    }

    /**
     * Starts from the active-status criterion and narrows it by site restriction, by the identity
     * in thisEntityObj and by baseCri, all joined with AND. As a side effect it appends to joins.
     * The system-user clause is applied last with OR, so the whole criteria widens to admit that
     * user.
     */
    public Criteria getBaseCriteriaForAllowedValues(Criteria baseCri,Entity referringEntity,Field referringField,ArrayList<Join> joins,Object thisEntityObj,APIRequest apiRequest,Entity entity) throws Exception {

        Long userID = apiRequest.userId;
        String entityName = entity.getName();
        Criteria toReturn = null;
        
        if(!isEsmDirectory(entityName))
        {
            toReturn = getPortalUserCriteria();
        }
        else
        {
            toReturn = getSDUserCriteria();
        }
        
        // A caller without SDAdmin who has restricted Assets access sees only users in their
        // physical or logical sites. For the technician entity only logical sites apply.
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userID) && !("technician".equals(entityName)))
        {
            Criteria cri = getCriteriaForPhysicalSites(userID).or(getCriteriaForLogicalSites(userID, entityName));
            toReturn = toReturn.and(cri);
        }
        else if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userID) && ("technician".equals(entityName)))
        {
            Criteria cri = getCriteriaForLogicalSites(userID, entityName);
            toReturn = toReturn.and(cri);
        }
        
        Criteria uniqueCri = null;
		// For an array, each element's identity criteria are joined with OR, so a match on any one
		// element is enough.
		if(thisEntityObj instanceof JSONObject){
			uniqueCri = getCriteriaUniqueIdentifier((JSONObject)thisEntityObj);
		}else if(thisEntityObj instanceof JSONArray) {
			JSONArray jArray = (JSONArray)thisEntityObj;
			for(int i =0;i<jArray.length();i++){
				Criteria cri = getCriteriaUniqueIdentifier(jArray.getJSONObject(i));
				if(uniqueCri == null){
					uniqueCri = cri;
				}else{
					uniqueCri = uniqueCri.or(cri);
				}
			}
		}
		if(uniqueCri != null){
			toReturn = toReturn.and(uniqueCri);
		}
		
        if(baseCri!=null) {
            toReturn = toReturn.and(baseCri);
        }
        getJoinsForAllowedValues(joins, apiRequest, entity);
        
        // When the payload names the system user by id, that user is added back with OR, even if
        // the filters above would exclude it.
        if(("created_by").equals(referringField.getName()) || ("attached_by").equals(referringField.getName()) || ("submitted_by").equals(referringField.getName()) || ("updated_by").equals(referringField.getName()) || ("attached_by").equals(referringField.getName()) || ("commented_by").equals(referringField.getName()))
        {
            if(thisEntityObj instanceof JSONObject){
                if(((JSONObject)thisEntityObj).has("id")){
                    Long id = ((JSONObject)thisEntityObj).getLong("id");
                    if(id.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                        toReturn = toReturn.or(new Criteria(Column.getColumn("AaaUser", "USER_ID"), ServiceDeskUtil.getInstance().getSystemUser(), 0));
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Returns null for a null or empty object, or when an id is present. Otherwise it ANDs
     * substring matches on name, email and login. A blank or whitespace-only name throws 4001.
     */
    private Criteria getCriteriaUniqueIdentifier(JSONObject jObj) throws Exception {
		Criteria cri =null;
		if(jObj != null && jObj.length() > 0 ){
			if(jObj.isNull("id")) {
				if(!jObj.isNull("name")){
					if("".equals(jObj.get("name")) || "".equals(jObj.get("name").toString().trim())){
						throw new SDPAPIException(4001,"name");
					}
					// The value is wrapped as "*value*". For example, "ann" is matched as "*ann*".
					cri = mergeCriteria(cri,new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*"+jObj.get("name").toString()+"*", 2,false));
				}
				if(!jObj.isNull("email_id")){
					cri = mergeCriteria(cri,new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "*"+jObj.getString("email_id")+"*", 2,false));
				}
				if(!jObj.isNull("login_name")){
					Criteria temp  = new Criteria(Column.getColumn("AaaLogin", "NAME"), "*"+jObj.get("login_name").toString()+"*", 2,false);
					if(!jObj.isNull("domain")){
						JSONObject domainJSON = jObj.getJSONObject("domain");
						if(!domainJSON.isNull("id")){
		        			// A domain id takes precedence over a domain name. The id is resolved
		        			// to its name for an exact match.
		        			temp = temp.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),ServiceDeskUtil.getInstance().getDomainName(domainJSON.getLong("id")), 0));
		        		}else if(!domainJSON.isNull("name")){
		        			temp = temp.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "*"+domainJSON.get("name").toString()+"*", 2,false));
		        		}
					}
					cri = mergeCriteria(cri,temp);
				}
			}
		}
		
		return cri;
	}

    private Criteria mergeCriteria(Criteria cri1,Criteria cri2) throws Exception {
		if(cri1 != null){
			return cri1.and(cri2);
		}
		return cri2;
    }

    public Criteria getSDUserCriteria() throws Exception {
        return new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
    }

    public Criteria getPortalUserCriteria() throws Exception {
        return new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
    }

    /** The portal users' criterion: the active ones, or with includeInactive the inactive ones as well. */
    public Criteria getPortalUserCriteria(boolean includeInactive) throws Exception {
        if (!includeInactive) {
            return getPortalUserCriteria();
        }
        return new Criteria(Column.getColumn("PortalUsers", "STATUS"), new String[] { "ACTIVE", "INACTIVE" }, 8);
    }

    /**
     * Matches departments in the user's mapped sites, scoped to the current helpdesk. The
     * "Resources not in any site" role also admits departments with no site.
     */
    public Criteria getCriteriaForPhysicalSites(Long userID) throws Exception{

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
        sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"),userID, 0));
        sq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sq);
        
        Column dc = new DerivedColumn("SITEID", sq);
        
        Criteria cri1 = new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), dc, 8);
        if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))  {
            cri1 = cri1.or(new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), null, 0));
        }
        return cri1;
    }

   /**
    * Matches users who are technicians of the user's cached sites. orguser matches on
    * SDUser.USERID and every other entity on PortalUsers.USERID. With no mapped sites the id list
    * is empty.
    */
   public Criteria getCriteriaForLogicalSites(Long userID,String entityName) throws Exception
   {
       Vector siteIds=ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
       Map techs = getTechniciansForSites(siteIds);
       ArrayList list = ServiceDeskUtil.getInstance().getMapKeysAsList(techs);
       Criteria cri = null;
       if("orguser".equals(entityName))
       {
           cri = new Criteria(Column.getColumn("SDUser", "USERID"),list.toArray(),8);
       }
       else
       {
           cri = new Criteria(Column.getColumn("PortalUsers", "USERID"),list.toArray(),8);
       }
       return cri;
   }

   /**
    * Restriction criteria are ANDed onto whatever criteria the query already has, never replacing
    * them.
    */
   public void applyScopingRulesForSelectQuery(SelectQuery query, Entity entity, APIRequest apiRequest) throws Exception {
       Criteria restrictionCriteria = getCriteriaForGetList(query, apiRequest.inputData.listInfoObj, apiRequest.navigationInfo, null, entity);
       if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isRestrictedAccess()){
           restrictionCriteria = restrictionCriteria.and(getCriteriaForSiteRestrictedAccess(restrictionCriteria, entity));
       }

       if(restrictionCriteria != null) {
           Criteria cri = query.getCriteria();
           if(cri != null){
               query.setCriteria(cri.and(restrictionCriteria));
           }else{
               query.setCriteria(restrictionCriteria);
           }
       }
   }

/**
 * To edit a technician the caller needs ModifyTechnician, SDSiteAdmin or EnableCMDB. To edit
 * anyone else the caller needs ModifyRequester or EnableCMDB. Otherwise 4002 is thrown before any
 * upload or delete handling runs.
 */
public void validateRoleForAttachment(EntityBeanObject beanObj, APIRequest apiRequest, Long loggedInUserID, AuthInfo info, String entityName) throws Exception
{
	Long userID = beanObj.getId();
    
	final String SDORGADMIN = "SDOrgAdmin";
	
	if(MDHUsers.getInstance().isPortalTechnician(userID))
	{
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB") )
		{
			
		}
		else
		{
			throw new SDPAPIException("sdp.api.exception.unauthorized.for.edit", 4002);
		}
		
	}
	else
	{
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequester")|| ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB") )
		{
			
		}
		else
		{
			throw new SDPAPIException("sdp.api.exception.unauthorized.for.edit", 4002);
		}
		
		
		
	}
	if((apiRequest.convenienceOperationName!=null) && (("upload").equals(apiRequest.convenienceOperationName)))                                                      //No I18N
	{
		
		
		// The user_add marker is set unless this is an MDH setup and the caller lacks SDOrgAdmin.
		if((MDHSettings.getInstance().isMDHSetup()) && (!ServiceDeskUtil.getInstance().isUserContainsRole(SDORGADMIN)))
		{
			
		}
		else
		{
			
			MDHThreadLocal.setAdditionalInfo("user_add","true");                                                                          //No I18N 
		}
		
	}
	
	if(apiRequest.operation==EntityOperation.DELETE)
	{
		
		
		Long attID = apiRequest.entityId;
		
		Object helpdeskID=DBUtilities.getInstance().getResultObject("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"),attID,0), "HELPDESKID");                          //No I18N
		
		// An attachment with no HELPDESKID can be deleted in an MDH setup only by an SDOrgAdmin.
		if(helpdeskID==null)
		{
			
			if((MDHSettings.getInstance().isMDHSetup()) && (!ServiceDeskUtil.getInstance().isUserContainsRole(SDORGADMIN)))
			{
				throw new SDPAPIException("api.permission.failure", 4002);
				
			}
			
			
		}
		
	}
	
	
}

    /**
     * For entities other than technician, the incoming criteria are replaced by a filter on the
     * caller's sites and on non-deleted departments, where ISDELETED is false or null. Entities
     * other than orguser then OR in the technicians of those sites.
     */
    private Criteria getCriteriaForSiteRestrictedAccess(Criteria restrictionCriteria, Entity entity) throws Exception {
        Vector<Long> siteIds=ServiceDeskUtil.getInstance().getUserSiteMappingCache(APIContext.getLoggedInUserId());

        if(!("technician").equals(entity.getName())) {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
            sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), APIContext.getLoggedInUserId(), 0));
            sq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));

            MDHSettings.getInstance().updateHelpdeskCriteria(sq);

            Column dc = new DerivedColumn("SITEID", sq);
            restrictionCriteria = new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), dc, 8);
            if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                restrictionCriteria = restrictionCriteria.or(new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), null, 0));
                // Null is appended so that technicians with no site are also added below.
                siteIds.add(null);
            }
            Criteria delCri = new Criteria(Column.getColumn("department_DepartmentDefinition", "ISDELETED"), Boolean.FALSE, 0);
            delCri = delCri.or(new Criteria(Column.getColumn("department_DepartmentDefinition", "ISDELETED"), null, 0));
            restrictionCriteria = restrictionCriteria.and(delCri);
        }
        if(!"orguser".equals(entity.getName())) {
        	Map techs = getTechniciansForSites(siteIds);
            ArrayList list = ServiceDeskUtil.getInstance().getMapKeysAsList(techs);
            if (restrictionCriteria == null) {
                restrictionCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), list.toArray(), 8);
            } else {
                restrictionCriteria = restrictionCriteria.or(new Criteria(Column.getColumn("PortalUsers", "USERID"), list.toArray(), 8));
            }
        }

        return restrictionCriteria;
    }

    /**
     * Merges the technicians of every listed site into one map. A null or "0" site id both look up
     * technicians with a null site. Duplicate keys collapse, and a null or empty list yields an
     * empty map.
     */
    private Map getTechniciansForSites(Vector siteIds) throws Exception {
    	Map techsForSites = new TreeMap();
    	if(siteIds != null && siteIds.size() > 0) {
    		Iterator itr = siteIds.iterator();
    		Object siteId;
    		while(itr.hasNext()) {
    			siteId = itr.next();
    			if(siteId!=null && !"0".equals(siteId.toString())) {
    				techsForSites.putAll(ServiceDeskUtil.getInstance().getTechniciansForSite(new Long(siteId.toString())));
    			} else {
        			techsForSites.putAll(ServiceDeskUtil.getInstance().getTechniciansForSite(null));
        		}
    		}
    	}
    	return techsForSites;
    }

    /**
     * Shapes user, technician and orguser responses and list criteria for the v3 API. The two key sets
     * below are instance state that modifyResponseForRequester refills and then reads.
     */

    /**
     * Keys a requester may still see in a user response. modifyResponseForRequester calls
     * getPersonalInfoAPIKeyList before reading this set.
     */
    Set<String> personalInfoAPIKeyList = new HashSet<>();

    /**
     * Second allow-list for the requester filter. A key survives that filter if it is in either
     * set.
     */
    Set<String> defaultAPIKeySkiplist = new HashSet<>();

    /**
     * Trims and annotates one user or technician JSON for a GET. A non-null listInfo marks a list
     * call, which skips the per-user lookups (org roles, technician key info, attachment flags)
     * that would otherwise run for every row.
     */
    public void transformEntityJSONForGet(APIRequest apiRequest, EntityBeanObject entityJSON, Entity entity, ListInfo listInfo) throws Exception
    {
        Long entityID = entityJSON.getId();
        String entityName = entity.getName();
        Boolean isGetList = listInfo != null;
        if ("technician".equals(entityName))
        {
            // Technician responses always lose this key. Other entities lose it only when the id
            // belongs to a portal technician.
            entityJSON.remove("requester_allowed_to_view");
            // is_online is kept only for requests that come from the client.
            if(!apiRequest.requestPolicy.fromClient) {
                entityJSON.remove("is_online");
            }
            if (entityJSON.has("associated_sites"))
            {
                JSONArray jArray = entityJSON.getJSONArray("associated_sites");
                if (jArray != null && jArray.length() > 0)
                {
                    // Removing at i shifts the later elements down, so i steps back to re-check
                    // the same slot. Without that, adjacent nulls would survive: [null, null, A]
                    // becomes [A] only because of the step back.
                    for (int i = 0; i < jArray.length(); i++)
                    {
                        Object obj = jArray.get(i);
                        if (obj == null || obj == JSONObject.NULL)
                        {
                            jArray.remove(i);
                            i--;
                        }
                    }
                    entityJSON.put("associated_sites", jArray);
                }
            }
        }
        // With no id, type, the detail lookups and the profile_pic default are skipped. The
        // org-admin, requester, license and cost trimming below still run.
        if (entityID != null)
        {
            if (MDHUsers.getInstance().isPortalTechnician(entityID))
            {
                entityJSON.put("type", "Technician");
                entityJSON.remove("requester_allowed_to_view");
            }
            else
            {
                entityJSON.put("type", "User");
            }
            if (!isGetList)
            {
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild())
                {
                    getOrgRolesForUser(entityID, entityJSON);
                }
                getTechnicianKeyInfo(entityID, entityJSON);
                modifyAttachmentsResponse(entityJSON);
            }
            // profile_pic is always present after this, as JSON null when there is no value.
            if (!entityJSON.has("profile_pic") || entityJSON.isNull("profile_pic"))
            {
                entityJSON.put("profile_pic", JSONObject.NULL);
            }
        }
        // Runs before the requester filter, so the is_org_admin key set here is still subject to
        // it.
        orgAdminChangesForGet(entityJSON, entityName);
        // Requester trimming applies only to client calls made by a requester. An organisation
        // admin viewing an ESM directory entity keeps the full response.
        if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && apiRequest.requestPolicy.fromClient && (!isEsmDirectory(entityName) || !MDHSettings.getInstance().isOrganizationAdmin()))
        {
            modifyResponseForRequester(entityJSON);
        }

        // orguser responses skip both license trimming and cost trimming.
        if (!"orguser".equals(entityName))
        {
            modifyResponseBasedOnLicense(entityJSON);
        }
        // Cost fields depend on the logged-in user's permission, not on the user being returned.
        if (!"orguser".equals(entityName) && !getInstance().isTechAllowedToViewCost(APIContext.getLoggedInUserId()))
        {
            if (entityJSON.has("cost_per_hour"))
            {
                entityJSON.remove("cost_per_hour");
            }
            if (entityJSON.has("allowed_to_view_cost"))
            {
                entityJSON.remove("allowed_to_view_cost");
            }
        }
    }

    /**
     * Returns the ALLOWEDTOVIEWCOST flag of the technician record for the current helpdesk.
     * Returns false when the user is not cached, either table is missing, the user is not a portal
     * technician, or there is no PortalUsers row for this helpdesk.
     */
    public boolean isTechAllowedToViewCost(Long userID) throws Exception
    {
        DataObject dObject = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
        if (dObject != null && dObject.containsTable("PortalTechnicians") && dObject.containsTable("PortalUsers") && MDHUsers.getInstance().isPortalTechnician(userID))
        {
            // Picks the PortalUsers row for the helpdesk bound to the current thread. Its ID leads
            // to the matching PortalTechnicians row.
            Row row = dObject.getRow("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
            if (row != null)
            {
                row = dObject.getRow("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "ID"), row.get("ID"), 0));
                return (Boolean) row.get("ALLOWEDTOVIEWCOST");
            }
        }
        return false;
    }

    /**
     * Builds a lightweight user bean flagged as partial and not filled. An empty cached DataObject
     * gives a bean with only those flags and no id. Contact fields are put with null values when
     * AaaContactInfo is absent.
     */
    public EntityBeanObject getUserPartialData(Long id, String entityName) throws Exception
    {
        EntityBeanObject partialData = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
        partialData.setPartialObject(true);
        partialData.setNotFilled(true);
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(id);
        if (!userDO.isEmpty())
        {
            // The user id is sent as a string. Department and site ids are sent as the raw column
            // values.
            partialData.put("id", String.valueOf(id));
            partialData.put("name", (String) userDO.getFirstValue("AaaUser", "FIRST_NAME"));
            Boolean isVIPUser = (Boolean) userDO.getFirstValue("SDUser", "ISVIPUSER");
            String email_id = null;
            String mobile = null;
            String phone = null;
            if (userDO.containsTable("AaaContactInfo"))
            {
                email_id = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                mobile = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
                phone = (String) userDO.getFirstValue("AaaContactInfo", "LANDLINE");
            }
            partialData.put("email_id", email_id);
            partialData.put("mobile", mobile);
            partialData.put("phone", phone);
            partialData.put("is_vipuser", isVIPUser);
            partialData.put("profile_pic", getUserProfilePicPath(id, entityName));
            if (userDO.containsTable("UserDepartment"))
            {
                EntityBeanObject deptData = EntityBeanObject.getNewBeanObject(Entity.getByName("department"));
                // The department is looked up from the first UserDepartment row. If no
                // DepartmentDefinition row matches, the department key is left unset. This differs
                // from having no UserDepartment table, which gives JSON null.
                Row row = userDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), userDO.getFirstValue("UserDepartment", "DEPTID"), 0));
                if (row != null)
                {
                    deptData.put("id", (Object) row.get("DEPTID"));
                    deptData.put("name", (Object) row.get("DEPTNAME"));
                    // site becomes JSON null when the department has no SITEID or SDOrganization
                    // is not loaded. If SITEID is set but no organization row matches, site is
                    // left unset.
                    if (row.get("SITEID") != null && userDO.containsTable("SDOrganization"))
                    {
                        row = userDO.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), row.get("SITEID"), 0));
                        if (row != null)
                        {
                            EntityBeanObject siteData = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
                            siteData.put("id", (Object) row.get("ORG_ID"));
                            siteData.put("name", (Object) row.get("NAME"));
                            deptData.put("site", siteData);
                        }
                    }
                    else
                    {
                        deptData.put("site", JSONObject.NULL);
                    }
                    partialData.put("department", deptData);
                }
            }
            else
            {
                partialData.put("department", JSONObject.NULL);
            }
        }
        return partialData;
    }

    private void modifyResponseBasedOnLicense(EntityBeanObject entityJSON) throws Exception
    {
        JSONArray keyList = getRestrictedKeysBasedOnLicense();
        for (int i = 0; i < keyList.length(); i++)
        {
            entityJSON.remove(keyList.getString(i));
        }
    }

    /**
     * Keeps only keys found in either allow-list. It loops over a copied array of keys because
     * removing entries while iterating the JSONObject's live keySet would fail.
     */
    private void modifyResponseForRequester(EntityBeanObject entityJSON) throws Exception
    {
        getPersonalInfoAPIKeyList();
        getDefaultAttributeSkipList();
        Set<String> keySet = entityJSON.keySet();
        Object[] keys = keySet.toArray();
        String key = null;
        for (int index = 0; index < keys.length; index++)
        {
            key = keys[index].toString();
            if (!personalInfoAPIKeyList.contains(key) && !defaultAPIKeySkiplist.contains(key))
            {
                entityJSON.remove(key);
            }
        }
        // user_udf_fields is kept only for the ShowAndEdit or ShowTabWithAdditionalFields
        // settings. A missing config value removes it.
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("requesterdetail", "RequesterFeatures");
        if (value == null || !("ShowAndEdit".equals(value) || "ShowTabWithAdditionalFields".equals(value)))
        {
            entityJSON.remove("user_udf_fields");
        }
    }

    /**
     * ESM directory entities always get is_org_admin as a boolean: any present, non-null value
     * becomes true and anything else becomes false. Other entities never expose the key.
     */
    private void orgAdminChangesForGet(EntityBeanObject entityJSON, String entityName) throws Exception
    {
        if (isEsmDirectory(entityName))
        {
            if (entityJSON.has("is_org_admin") && !entityJSON.isNull("is_org_admin"))
            {
                entityJSON.put("is_org_admin", true);
            }
            else
            {
                entityJSON.put("is_org_admin", false);
            }
        }
        else
        {
            entityJSON.remove("is_org_admin");
        }
    }

    /**
     * Marks an attachment as common when its SDeskAttachment row has no HELPDESKID and the setup
     * is MDH. attachments is written back even when it is empty.
     */
    private void modifyAttachmentsResponse(EntityBeanObject entityJSON) throws Exception
    {
        DataObject dataObj = AttachmentUtil.getInstance().getAttachmentDO("User", entityJSON.getId());
        JSONArray resFileInfoJson = entityJSON.getJSONArray("attachments");
        if (resFileInfoJson != null && resFileInfoJson.length() > 0)
        {
            for (int index = 0; index < resFileInfoJson.length(); index++)
            {
                JSONObject jObj = resFileInfoJson.getJSONObject(index);
                Row row = dataObj.getRow("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), jObj.getLong("id"), 0));
                if (row.get("HELPDESKID") == null && MDHSettings.getInstance().isMDHSetup())
                {
                    jObj.put("is_common_attachment", true);
                }
                else
                {
                    jObj.put("is_common_attachment", false);
                }
            }
        }
        entityJSON.put("attachments", resFileInfoJson);
    }

    /**
     * Collects roles from the site, region, department and organisation mappings, in that order,
     * then appends the Department Head and Reporting To entries. Duplicates are kept, so a role
     * mapped at two levels appears twice.
     */
    private void getOrgRolesForUser(Long userID, JSONObject entityJSON) throws Exception
    {
        JSONArray toReturnArray = new JSONArray();

        DataObject dObj = RoleUtils.getInstance().getRoleDOFromCache();
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("SiteRoleToUserMapping"))
        {
            Iterator itr = dObj.getRows("SiteRoleToUserMapping", new Criteria(Column.getColumn("SiteRoleToUserMapping", "USERID"), userID, 0));
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                JSONObject jObj = new JSONObject();
                Row roleDefRow = dObj.getRow("RoleDefinition", row);
                jObj.put("id", (Object) roleDefRow.get("ROLEID"));
                jObj.put("name", (Object) roleDefRow.get("ROLENAME"));
                toReturnArray.put(jObj);
            }
        }
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("RegionRoleToUserMapping"))
        {
            Iterator itr = dObj.getRows("RegionRoleToUserMapping", new Criteria(Column.getColumn("RegionRoleToUserMapping", "USERID"), userID, 0));
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                JSONObject jObj = new JSONObject();
                Row roleDefRow = dObj.getRow("RoleDefinition", row);
                jObj.put("id", (Object) roleDefRow.get("ROLEID"));
                jObj.put("name", (Object) roleDefRow.get("ROLENAME"));
                toReturnArray.put(jObj);
            }
        }
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("DeptRoleToUserMapping"))
        {
            Iterator itr = dObj.getRows("DeptRoleToUserMapping", new Criteria(Column.getColumn("DeptRoleToUserMapping", "USERID"), userID, 0));
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                JSONObject jObj = new JSONObject();
                Row roleDefRow = dObj.getRow("RoleDefinition", row);
                jObj.put("id", (Object) roleDefRow.get("ROLEID"));
                jObj.put("name", (Object) roleDefRow.get("ROLENAME"));
                toReturnArray.put(jObj);
            }
        }
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("OrganizationRoleToUserMapping"))
        {
            Iterator itr = dObj.getRows("OrganizationRoleToUserMapping", new Criteria(Column.getColumn("OrganizationRoleToUserMapping", "USERID"), userID, 0));
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                JSONObject jObj = new JSONObject();
                Row roleDefRow = dObj.getRow("RoleDefinition", row);
                jObj.put("id", (Object) roleDefRow.get("ROLEID"));
                jObj.put("name", (Object) roleDefRow.get("ROLENAME"));
                toReturnArray.put(jObj);
            }
        }

        if (isDeptHeadUser(userID))
        {
            Object deptHeadRoleID = DBUtilities.getInstance().getResultObject("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), "$DEPT_HEAD$", 0), "ORGROLEID");
            JSONObject jObj = new JSONObject();
            jObj.put("id", deptHeadRoleID);
            jObj.put("name", "Department Head");
            toReturnArray.put(jObj);
        }
        // Any SDUser reporting to this user marks them as a manager. The range of 0,1 fetches at
        // most one row because only existence matters.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
        sql.addSelectColumn(Column.getColumn("SDUser", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("SDUser", "REPORTINGTO"), userID, 0));
        Range range = new Range(0, 1);
        sql.setRange(range);
        // dObj is reused here; the role cache object is not read after this point.
        dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("SDUser"))
        {
            Object deptHeadRoleID = DBUtilities.getInstance().getResultObject("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), "$REPORTING_TO$", 0), "ORGROLEID");
            JSONObject jObj = new JSONObject();
            jObj.put("id", deptHeadRoleID);
            jObj.put("name", "Reporting To");
            toReturnArray.put(jObj);
        }
        entityJSON.put("org_roles", toReturnArray);
    }

    /**
     * Strips AE-restricted keys. For the user entity, associated_roles is kept when the operation
     * is not GET and the request carries no isUpdateCall flag.
     */
    public void removeUnwantedFieldForAEBuild(EntityBeanObject entityJSON, String entityName, APIRequest apiRequest)
    {
        Set<String> apiKeySkipList = new HashSet<>();
        apiKeySkipList.addAll(getRestrickedKeysForAE());
        if ("user".equals(entityName))
        {
            apiKeySkipList.addAll(getUserEntiryRestrictedKeysForAE());
            if (apiRequest.operation != EntityOperation.GET && apiRequest.getTransientValue("isUpdateCall") == null)
            {
                apiKeySkipList.remove("associated_roles");
            }
        }
        Iterator itr = apiKeySkipList.iterator();
        while (itr.hasNext())
        {
            entityJSON.remove((String) itr.next());
        }
        // Clears isUpdateCall after an UPDATE so the flag does not affect later handling of the
        // same request.
        if (apiRequest.operation == EntityOperation.UPDATE && apiRequest.getTransientValue("isUpdateCall") != null)
        {
            apiRequest.setTransientValue("isUpdateCall", null);
        }
    }

    /**
     * A resigned-status list narrows the fields to names and anonymisation, and adds a fixed
     * CREATEDTIME comparison. Outside ESM directories it compares PortalUsers STATUS with RESIGNED
     * using comparator 0. Other lists use comparator 1 against RESIGNED on SDUser STATUS, and also
     * on PortalUsers STATUS outside ESM directories.
     */
    public Criteria getCriteriaForGetList(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo, Criteria cri, Entity entity) throws SDPAPIException
    {
        Boolean isResignedGet = isResignedStatusListView(input);
        String entityName = entity.getName();
        if (isResignedGet)
        {
            ArrayList<String> list = new ArrayList<>();
            list.add("name");
            list.add("employee_id");
            list.add("last_name");
            list.add("first_name");
            list.add("middle_name");
            list.add("is_user_anonymized");
            input.setFieldsRequired(list);
            if (cri != null)
            {
                cri = cri.and(new Criteria(Column.getColumn("AaaUser", "CREATEDTIME"), "1096278446000", 1));
            }
            else
            {
                cri = new Criteria(Column.getColumn("AaaUser", "CREATEDTIME"), "1096278446000", 1);
            }
            if (!isEsmDirectory(entityName))
            {
                cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 0));
            }
        }
        else
        {
            if (cri != null)
            {
                cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "RESIGNED", 1));
            }
            else
            {
                cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "RESIGNED", 1);
            }
            if (!isEsmDirectory(entityName))
            {
                cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 1));
            }
            JSONObject jObj = input.getListInfo();
            // filter_by.id is treated as a CI type and limits rows to the type ids returned for
            // it. Any failure is printed and the type filter is dropped, so the list is still
            // returned.
            if (jObj.has("filter_by") && jObj.getJSONObject("filter_by").has("id"))
            {
                try
                {
                    CMDBUtil.getInstance();
                    Vector vec = CMDBUtil.getChildCITypeIds(jObj.getJSONObject("filter_by").getLong("id"), null);
                    cri = cri.and(new Criteria(Column.getColumn("CIType", "TYPEID"), vec.toArray(), 8));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if ("user".equals(entityName))
            {
                cri = addJoinForUserCriteria(sq, input, navigationInfo, cri);
            }
        }
        return cri;
    }

    /**
     * Adds the resigned-status condition. Outside ESM directories it also joins PortalUsers to CI
     * to CIType so that the CIType id and name can be selected.
     */
    public Criteria modifyGetQuery(Criteria cr, SelectQuery query, List allTables, Entity entity, EntityOperation operation) throws Exception
    {
        if (!isEsmDirectory(entity.getName()))
        {
            if (cr != null)
            {
                cr = cr.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 1));
            }
            else
            {
                cr = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 1);
            }

            query.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
            query.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
            Join join2 = new Join("PortalUsers", "CI", new String[]
            {
                "CIID"
            }, new String[]
            {
                "CIID"
            }, 1);
            query.addJoin(join2);
            Join join3 = new Join("CI", "CIType", new String[]
            {
                "CITYPEID"
            }, new String[]
            {
                "TYPEID"
            }, 1);
            query.addJoin(join3);

            // Only for technician GETs in the ServiceDesk build whose query already holds
            // UserSiteMapping. Keeps rows whose site setting with CONFIGID 7 passes the "refer"
            // comparison, or whose SiteConfigSettings SITEID is null.
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && "technician".equals(entity.getName()) && allTables.contains("UserSiteMapping") && operation == EntityOperation.GET)
            {
                query.addJoin(new Join("UserSiteMapping", "SiteConfigSettings", new String[]
                {
                    "SITEID"
                }, new String[]
                {
                    "SITEID"
                }, 1));

                Criteria crittemp = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1);
                crittemp = crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(7), 0));
                Criteria crittemp1 = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), null, 0);
                cr = cr.and(crittemp.or(crittemp1));
            }
        }
        else if (cr != null)
        {
            cr = cr.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "RESIGNED", 1));
        }
        else
        {
            cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "RESIGNED", 1);
        }
        return cr;

    }

    /**
     * Joins PortalTechnicians when the search uses a type field or any search_criteria, adding the
     * join at most once. cri is returned unchanged.
     */
    private Criteria addJoinForUserCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo, Criteria cri) throws SDPAPIException
    {
        JSONObject jObj = input.getListInfo();
        Boolean isUTCriApplied = false;
        if (jObj != null && jObj.has("search_fields"))
        {
            JSONObject searchJSON = jObj.getJSONObject("search_fields");
            if (searchJSON.has("type"))
            {
                sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));
                isUTCriApplied = true;
            }
        }
        if (!isUTCriApplied && jObj.has("search_criteria"))
        {
            sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));
        }
        return cri;
    }

    /**
     * True only when search_fields.status is RESIGNED in any case. If search_fields is absent, it
     * is true when search_criteria is a single object on status or org_user_status with the exact
     * value RESIGNED. search_fields takes precedence, and a search_criteria array never counts.
     */
    public Boolean isResignedStatusListView(ListInfo input)
    {
        Boolean toReturn = false;
        if (input != null)
        {
            JSONObject jObj = input.getListInfo();
            if (jObj != null && jObj.has("search_fields"))
            {
                JSONObject searchJSON = jObj.getJSONObject("search_fields");
                if (searchJSON != null && searchJSON.has("status") && "RESIGNED".equalsIgnoreCase(searchJSON.getString("status")))
                {
                    toReturn = true;
                }
            }
            else if (jObj != null && jObj.has("search_criteria"))
            {
                Object searchJSONObj = jObj.get("search_criteria");
                if (searchJSONObj instanceof JSONObject)
                {
                    JSONObject searchJSON = jObj.getJSONObject("search_criteria");
                    if (searchJSON != null && searchJSON.has("field") && ("status".equals(searchJSON.getString("field")) || "org_user_status".equals(searchJSON.getString("field"))) && searchJSON.has("value") && "RESIGNED".equals(searchJSON.getString("value")))
                    {
                        toReturn = true;
                    }
                }
            }
        }
        return toReturn;
    }

	/**
	 * True when at least one PortalTechnicians row exists for the user in the current query scope.
	 */
	public Boolean isPortalTechnician(Long userID) throws Exception
	{
		SelectQuery sql =  new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		sql.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
		sql.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
		sql.setCriteria(new Criteria(Column.getColumn("PortalTechnicians", "USERID"),userID, QueryConstants.EQUAL));
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		if((dObj != null) && (dObj.containsTable("PortalTechnicians")))
		{
			return true;
		}
		
		return false;
	}

	public void deleteUser(DataObject dObj,APIRequest apiRequest,Entity entity)throws Exception {
		Long techID = apiRequest.inputData.getCurrentEntityID();
		String complianceType = null;
		JSONObject anonymousUserNameMappingJSON = apiRequest.inputData.getInputJSON();
		// Any input body counts as an anonymisation request. Its JSON is passed on as the name
		// mapping with compliance type "GDPR".
		if(anonymousUserNameMappingJSON != null && anonymousUserNameMappingJSON != JSONObject.NULL){
			complianceType = "GDPR";
		}
		Long loggedUID = apiRequest.userId;
		UserUtil.getInstance().beforeDeleteUserFromApp(techID);
		if(ServiceDeskUtil.getInstance().isAssetBuild()){
			deleteUserForAEBuild(dObj, techID, complianceType, anonymousUserNameMappingJSON, apiRequest, entity);
		}
		else{
			// Under MDH setup, only an organization admin deleting from an ESM directory, or a
			// scheduled run flagged "true", deletes the user. Any other caller falls through and
			// nothing is removed.
			Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
			if (techID != null) {
				if (!MDHSettings.getInstance().isMDHSetup()) {
					Boolean isEmailToSend = true;
					String userType = "SDUser";
					if (!isPortalTechnician(techID)) {
						deleteRequesterList(techID, userType);
					}
					else {
						userType = "SDCrew";
						deleteTechnicianFromAction(new String[] { techID.toString() }, false);
					}
					deleteUserCommonDetails(dObj, new Long[] {techID}, userType,complianceType,anonymousUserNameMappingJSON,apiRequest,entity);
					
				} else if ((MDHSettings.getInstance().isOrganizationAdmin() && isEsmDirectory(entity.getName())) || (isSchedule != null && "true".equals(isSchedule))) {
					deleteOrganizationUserList(techID, complianceType, anonymousUserNameMappingJSON, apiRequest, entity);
				}
			}
		}
	}

	public Boolean isUserMatchedForPortalCriteria(Long userID, Long helpDeskID) throws Exception
	{
		Boolean isUserMatchedForPoralCri = false;
		// Reads the helpdesk from MDHThreadLocal, not from the helpDeskID argument. A missing
		// setting means no match, and true means every user matches without running the criteria.
		Boolean isAllUserAsReq =(Boolean)DBUtilities.getInstance().getResultObject("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"),MDHThreadLocal.getHelpdesk(),QueryConstants.EQUAL),"IS_ALLUSER_AS_REQUESTER");
		if(isAllUserAsReq == null)
		{
			return isUserMatchedForPoralCri;
		}
		if(isAllUserAsReq)
		{
			return isAllUserAsReq;
		}
		if(!isAllUserAsReq)
		{
			ArrayList<Long> userIDs = new ArrayList<Long>();
			userIDs.add(userID);
			ArrayList<Long> matchedUserList = getMatchedUserListForPortalCriteria(userIDs, MDHThreadLocal.getHelpdesk(), true);
			if(matchedUserList.contains(userID))
			{
				isUserMatchedForPoralCri = true;
			}
		}
		return isUserMatchedForPoralCri;
	}

	public ArrayList<Long> getMatchedUserListForPortalCriteria(ArrayList<Long> userIDs,Long helpDeskID,Boolean isAppendUserCri) throws Exception
	{
		ArrayList<Long> toReturnList = new ArrayList<Long>();
		DataObject criteriaDO = getDynamicCriteriaDO(helpDeskID);
		Criteria cri = constructDynamicUserCriteria(criteriaDO,helpDeskID,isAppendUserCri);
		// With no criteria, or no criteria rows, the list comes back empty, so no user matches
		// rather than all users.
		if((criteriaDO != null) && (cri != null))
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
			query.addJoin(new Join("SDUser", "UserDepartment",  new String[] {"USERID"}, new String[] {"USERID"}, 1));
			query.addJoin(new Join("UserDepartment", "DepartmentDefinition",  new String[] {"DEPTID"}, new String[] {"DEPTID"}, 1));
			query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
			query.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
			query.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
			// Narrows the portal criteria to the given IDs. The query runs across all helpdesk
			// data.
			cri = cri.and(new Criteria(Column.getColumn("SDUser", "USERID"), userIDs.toArray(), QueryConstants.IN));
			query.setCriteria(cri);
			DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(query);
			if((dObj != null) && (dObj.containsTable("SDUser")))
			{
				Row row = null;
				for(Iterator it = dObj.getRows("SDUser");it.hasNext();)
				{
					row = (Row)it.next();
					toReturnList.add((Long)row.get("USERID"));
				}
			}
		}
		return toReturnList;
	}

	public void deleteUserForAEBuild(DataObject dObj,Long techID, String complianceType, JSONObject anonymousUserNameMappingJSON, APIRequest apiRequest, Entity entity)throws Exception {
		String userType = "SDUser";	
		if(MDHUsers.getInstance().isPortalTechnician(techID)){
			userType = "SDCrew";
		}
		// Login details are read before any of the user's rows are deleted below.
		List<Row> userDetailsList = DCBundlingUtil.getInstance().getSDPLoginName(new String[] {techID.toString()});
		DCBundlingUtil.getInstance().deleteUserDetails(userDetailsList, "delete");
		deleteRequesterList(techID, userType);
		deleteUserCommonDetails(dObj,new Long[] {techID}, userType,complianceType, anonymousUserNameMappingJSON,apiRequest,entity);
		// HelpDeskOwners rows for the user are removed last, after the common details.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), techID, QueryConstants.EQUAL));
	}

	public void deleteRequesterList(Long userID,String userType) throws Exception {
		try {

			// The portal-owner guard only applies in the service desk build.
			if((userID !=null) && MDHSettings.getInstance().isPortalOwnerInAnyPortal(userID) && ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				ServiceDeskException sde = new ServiceDeskException("Unable to delete the portal owner."+" ["+ServiceDeskUtil.getInstance().getUserName(userID)+ "]");
				throw sde;
			}
			
			deleteUserList(userID,userType);

			// Sessions and account lock details are cleared only after the user rows are deleted.
			// Both are looked up by this user ID.
			RememberMeUtil util = new RememberMeUtil();
			ArrayList<Long> accountIds = new ArrayList<Long>();
			util.removeAllActiveSessions(userID);
			logger.log(Level.INFO, "Requester session remove successfully...!!!");
			accountIds.add(util.getAccountID(userID));
			if (accountIds.size() > 0) {
				new SecuritySettingsUtil().removeAccountLockDetails(accountIds);
				logger.log(Level.INFO, "Requester locked details remove successfully...!!!");
			}
		}  catch (ServiceDeskException sde) {
			sde.printStackTrace();
			throw sde;
		} catch (DataAccessException dae) {
			dae.printStackTrace();
			throw dae;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void deleteUserList(Long delCIList,String userType) throws Exception {
		deleteUserList(delCIList, null,userType);
	}

	public void deleteUserList(Long userID, String system,String userType) throws Exception {
		if (userID != null) {

		    String zrEmailId = ConfigurationInterface.getConfigDetails("EmailID");
		    
		    String userEmailID = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getEmailIDforUserID(userID.toString());
		    
		    // Refuses the delete when the user's email equals the configured reports root account,
		    // ignoring case. It is only checked when both addresses are known.
		    if((userEmailID != null) && (zrEmailId != null) && (userEmailID.equalsIgnoreCase(zrEmailId))){
		    	throw new Exception("ZohoReportsAccount : The account is configured in zoho reports as root account and cannot be deleted. Please configure new user account for Zoho Reports before deleting the user");
		    }
		    
			Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
			String userName = null;
			if (loggedInUserID != null) {
				userName = ServiceDeskUtil.getInstance().getLoginName();
			} else {
				userName = "SYSTEM";
			}
			// Audit logging is best effort. A failure here is logged and the delete still goes
			// ahead.
			try {
				
					StringBuffer delBuf = new StringBuffer();
					delBuf.append("User : "+userName+" trying to Delete the following Requester(s):\n");
					if(userID !=null){
					  delBuf.append("ReqID : "+userID+" , Name : "+ServiceDeskUtil.getInstance().getUserName(userID));
					}
					MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Requesters", delBuf.toString(), "", 2, 3);
					logger.log(Level.FINE, "Trying to DELETE requester(s) by "+userName+":::: "+delBuf.toString());
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception occurred while retrieving the requesters from table.", e);
			}

			deleteUserDetails1(userID,userType,ServiceDeskUtil.getInstance().getUserId());
			// Relationships are removed only when the user has a CI ID.
			Long ciid = getUserCIID(userID);	
			if(ciid != null){
				deleteUserRelationships(ciid);
			}
			
		}
	}

	public void deleteUserDetails1(Long userID,String userType,Long taskUserId) throws Exception
	{
		deleteUserDetails1(userID, userType, taskUserId, false);
	}

	public void deleteUserDetails1(Long userID,String userType,Long taskUserId,Boolean isPortalDelete) throws Exception
	{
		logger.entering("UserAdminUtil", "deleteUserDetails", new Object[]{userID,userType});
				
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TaskTable", "USERID"), userID, QueryConstants.EQUAL));
		
		deleteUserRole(userID);
		
		// CAB membership is only cleared when the change module is enabled.
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			Criteria cabCrit = new Criteria(Column.getColumn("CABMembers","USERID"),userID,QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(cabCrit);
		}
		
		if(userID != null){
			deleteUserApprovalMapping(new Long[]{userID});
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), userID, QueryConstants.EQUAL));
				// The bridge is loaded by class name at runtime. If the class is missing or cannot
				// be created, the delete fails with that exception.
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.deleteCustomNotificationActions(new Long[]{userID});
				if(ServiceDeskUtil.getInstance().isModuleEnabled("Projects"))
				{
					String[] userId=new String[1];
					userId[0]=String.valueOf(userID);
					sdpBridge.updateProjectMembers(userId);
				}	
				//Removing user from Request Approvers
				Criteria requestApprCrit = new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"), userID, QueryConstants.EQUAL);
				ResourcesUtil.getInstance().delete(requestApprCrit);
			}
		}

		// Runs for every user type. It takes asset ownership away before attachments and portal
		// records are touched.
		deAssignOwnership(userID, taskUserId);
		
		deleteUserAttachments(new Long[]{userID}, false);
		// On a portal delete, CI relationships are updated and the user is taken off the portal
		// before the portal user record is marked resigned.
		if(isPortalDelete)
		{
			ArrayList list = new ArrayList();
			list.add(userID);
			handleCIRelationshipChanges(null, list);
			UserUtil.getInstance().deleteUserFromPortal(new String[] {userID.toString()});
		}
		handlePortalUserChanges(userType, userID, isPortalDelete);
		logger.exiting("UserAdminUtil", "deleteUserDetails");

	}

	public void deleteUserApprovalMapping(Object[] userid) throws Exception{
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN", "USERID"), userid, QueryConstants.IN));
	}

	public void deleteUserRole(Long userID) throws Exception {
		RememberMeUtil rmUtil = new RememberMeUtil();
		// Role rows are keyed by the account ID that belongs to the user, not by the user ID
		// itself.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDAuthorizedRole","ACCOUNT_ID"),rmUtil.getAccountID(userID),QueryConstants.EQUAL));
	}

	/**
	 * Acts only when the user has a PortalUsers row in the current helpdesk, and uses the first
	 * such row. The row is kept and marked RESIGNED, while its CI row and cache entries are
	 * removed.
	 */
	public void handlePortalUserChanges(String userType, Long userID,Boolean isPortalDelete) throws Exception
	{
		DataObject dObj = MDHSettings.getInstance().getPortalUserDO(userID);
		if((dObj != null) && (dObj.containsTable("PortalUsers")))
		{
			ArrayList list = new ArrayList();
			list.add(userID);
			Row row = dObj.getFirstRow("PortalUsers");
			if("SDCrew".equals(userType))
			{
				// The PortalTechnicians row is matched by the PortalUsers ID, not by the user ID.
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PortalTechnicians","ID"),row.get("ID"),QueryConstants.EQUAL));
				MDHUsers.getInstance().removeFromUserCache("PORTAL_TECHNICIANS_CACHE", "PortalTechnicians", list, MDHThreadLocal.getHelpdesk());
			}
			
			MDHUsers.getInstance().removeFromUserCache("PORTAL_REQUESTER_CACHE", "PortalUsers", list, MDHThreadLocal.getHelpdesk());
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CI","CIID"),row.get("CIID"),QueryConstants.EQUAL));
			UpdateQuery updateQuery = new UpdateQueryImpl("PortalUsers");
			updateQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers","USERID"),userID,QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("STATUS","RESIGNED");
			ResourcesUtil.getInstance().update(updateQuery);
			MDHSettings.getInstance().removeUserDefaultPortal(userID);
		}
	}

	/**
	 * Owned resources that have an association keep the association but lose their owner user and
	 * department. All such rows are written back in one update, and only if at least one changed.
	 */
	public void deAssignOwnership(Long userId, Long taskUserId) throws Exception {
		String[] resourceOwnerId = new String[] { "RESOURCEOWNERID" };
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceOwner"));
		Join join = new Join("ResourceOwner", "ResourceAssociation", resourceOwnerId, resourceOwnerId, 1);
		sqImpl.addJoin(join);
		
		String[] resourceId = new String[] { "RESOURCEID" };
		Join join_resources = new Join("ResourceOwner", "Resources", resourceId, resourceId, 1);
		sqImpl.addJoin(join_resources);
		
		Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
		DataObject resourceDeptDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
		
		if (resourceDeptDO.containsTable("ResourceOwner")) {
			boolean toUpdate = false;
			for (Iterator rOwnerRows = resourceDeptDO.getRows("ResourceOwner"); rOwnerRows.hasNext();) {
				Row rOwnerRow = (Row) rOwnerRows.next();
				Long rId = (Long) rOwnerRow.get("RESOURCEID");
				Long rOwnerId = (Long) rOwnerRow.get("RESOURCEOWNERID");
				Criteria c = new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEOWNERID"), rOwnerId, QueryConstants.EQUAL);
				Row resoAssoRow = resourceDeptDO.getRow("ResourceAssociation", c);
				if (resoAssoRow != null) {
					rOwnerRow.set("USERID", null);
					rOwnerRow.set("DEPTID", null);
					resourceDeptDO.updateRow(rOwnerRow);
					toUpdate = true;
				} else {
					// Resources without an association are moved back to the store
					Long resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
					// taskUserId is recorded as the user making the state change.
					AssetUtil.getInstance().handleState(rId, resourceStateId, taskUserId, true, null);
				}
			}

			if (toUpdate) {
				ResourcesUtil.getInstance().update(resourceDeptDO);
			}
		}
	}

	/**
	 * Removes both the relationship rows and the CIRI rows for every CI ID in the list.
	 */
	private void deleteUserRelationships(ArrayList<Long> ciidList) throws Exception
	{
		logger.log(Level.FINE,"Deleting the User relationships");
		Criteria deleteRelationships = new Criteria(Column.getColumn("CIRelationships","CIID"),ciidList.toArray(),QueryConstants.IN);
		logger.log(Level.FINE,"Deleting the User relationships {0}",deleteRelationships);
		ResourcesUtil.getInstance().delete(deleteRelationships);
		Criteria deleteRI = new Criteria(Column.getColumn("CIRI","CIID"),ciidList.toArray(),QueryConstants.IN);
		logger.log(Level.FINE,"Deleting the User relationships {0}",deleteRI);
		ResourcesUtil.getInstance().delete(deleteRI);
		
		
	}

	public void deleteUserRelationships(Long userCIId) throws Exception
	{
		ArrayList<Long > delCIList = new ArrayList<Long>();
		delCIList.add(userCIId);
		deleteUserRelationships(delCIList);
	}

	/**
	 * Runs the per-portal cleanup once in each helpdesk from the cached helpdesk list, switching
	 * the thread-local helpdesk and skipping user validation for each pass. Both thread-local
	 * values are put back before the shared cleanup, and again in finally, so a failure part-way
	 * never leaves the thread in another portal.
	 */
	public void deleteOrganizationUserList(Long userID,String complianceType,JSONObject anonymousUserNameMappingJSON, APIRequest apiRequest, Entity entity) throws Exception {
		Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
		try {
			DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
            Boolean isDeleted = false;
			if (dObject.containsTable("HelpDeskDetails")) {
				Row rowObj = null;
				Long helpdeskID = null;
				
				for (Iterator it = dObject.getRows("HelpDeskDetails"); it.hasNext();) {
                    rowObj = (Row) it.next();
                    helpdeskID = (Long) rowObj.get("ID");
                    MDHThreadLocal.setHelpdeskId(helpdeskID);
                    MDHThreadLocal.setUserSkipValidation(true);
					// A portal owner stops the whole delete with code 4002. Portals already
					// handled in earlier passes keep their changes.
					if(MDHSettings.getInstance().isPortalOwnerInAnyPortal(userID)){
						throw new SDPAPIException("sdp.api.user.unable.to.delete.portal.owner", ServiceDeskUtil.getInstance().getUserName(userID), 4002, "User delete");
					}
					if (isPortalTechnician(userID)) {
						deleteTechnicianFromAction(new String[] { userID.toString() }, false);
						isDeleted = true;
					}
					else if(MDHUsers.getInstance().isPortalRequester(userID)) {
						deleteRequesterList(userID, "SDUser");
					}
					
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PortalUserAssociation","USERID"),userID,QueryConstants.EQUAL));
					
				    deleteDynamicUserCrieria("is", "User");
				    deleteDynamicUserCrieria("is not", "User");
				
				}
			}
			// Restored here so deleteUserCommonDetails runs in the caller's helpdesk, not the last
			// one looped over.
			MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
			MDHThreadLocal.setUserSkipValidation(skipUserValidation);
			// Always passed as "SDCrew", whatever role the user held in each portal.
			deleteUserCommonDetails(null, new Long[] { userID }, "SDCrew",complianceType,anonymousUserNameMappingJSON,apiRequest,entity);
			
		} catch (ServiceDeskException sde) {
			throw sde;
		} catch (DataAccessException dae) {
			throw dae;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			try{
				MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
				MDHThreadLocal.setUserSkipValidation(skipUserValidation);
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * @param techIdArray technician id which needs to be deleted from the sdp end
	 * @param isPortalDelete Condition to identify PortalDelete or not
	 * @throws Exception
	 */
	
	public void deleteTechnicianFromAction(String[] techIdArray, Boolean isPortalDelete) throws Exception {
		String zrEmailId = ConfigurationInterface.getConfigDetails("EmailID");
		try {
			Long technicianId;
			Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
			// With no user in context, user id 1 is used both for the self-delete check and for
			// the message bundle.
			if (loggedInUserId == null) {
				loggedInUserId = 1L;
			}
			ArrayList<String> techIdArrayTemp = new ArrayList<String>();
			// techIdArray is replaced by what isTechList returns, so only those ids are checked
			// and deleted.
			ArrayList techList = UserAdminUtil.getInstance().isTechList(techIdArray);
			techIdArray = (String[]) techList.toArray(new String[techList.size()]);
			technicianId = null;
			for (int i = 0; i < techIdArray.length; i++) {
				// Every id is checked before anything is deleted, so one rejected id throws and
				// leaves the whole batch untouched. A blank id, or the caller's own id outside a
				// portal delete, is refused.
				if (techIdArray[i] == null || "".equals(techIdArray[i])
						|| (techIdArray[i].equals(loggedInUserId.toString()) && !isPortalDelete)) {
					ServiceDeskException sde = new ServiceDeskException(new com.adventnet.servicedesk.utils.SDResourceBundle(loggedInUserId)
							.getString("sdp.admin.technician.account.notdelete"));
					sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
					throw sde;
				}
				technicianId = Long.valueOf(techIdArray[i]);
				if (MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isPortalOwner(technicianId)) {
					ServiceDeskException sde = new ServiceDeskException("Unable to delete the portal owner. ["
							+ ServiceDeskUtil.getInstance().getUserName(technicianId) + "]");
					sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
					throw sde;
				}
				String userEmailID = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL()
						.getEmailIDforUserID(technicianId.toString());
				// A technician whose email matches the configured EmailID, ignoring case, cannot
				// be deleted.
				if ((userEmailID != null) && (zrEmailId != null) && (userEmailID.equalsIgnoreCase(zrEmailId))) {
					ServiceDeskException sde = new ServiceDeskException(new com.adventnet.servicedesk.utils.SDResourceBundle(loggedInUserId)
							.getString("sdp.zreports.technician.deletion.errormessage"));
					sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
					throw sde;
				}
				if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
					Object[] loggedUserSitesArr = UserAdminUtil.getInstance().getUserSiteIDs(loggedInUserId);
					Object[] passedUserSitesArr = UserAdminUtil.getInstance().getUserSiteIDs(technicianId);
					// If either user's site list is null, the id is neither rejected nor added to
					// techIdArrayTemp, so it is silently left out of the deletion.
					if ((loggedUserSitesArr != null) && (passedUserSitesArr != null)) {
						List loggedUserSites = Arrays.asList(loggedUserSitesArr);
						List passedUserSites = Arrays.asList(passedUserSitesArr);
						Set loggedUserSitesSet = new HashSet(loggedUserSites);
						Set passedUserSitesSet = new HashSet(passedUserSites);

						// retainAll turns passedUserSitesSet into the sites both users share. An
						// empty result means the site admin has no site in common with the target.
						passedUserSitesSet.retainAll(loggedUserSitesSet);
						if (passedUserSitesSet.isEmpty()) {
							ServiceDeskException sde = new ServiceDeskException(new com.adventnet.servicedesk.utils.SDResourceBundle(loggedInUserId)
									.getString("sdp.admin.technician.account.nodelete.nositeaccess"));
							sde.setErrorCode(
									ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
							throw sde;
						}
						techIdArrayTemp.add(technicianId.toString());
					}
				} else {
					techIdArrayTemp.add(technicianId.toString());
				}
			}
			techIdArray = new String[techIdArrayTemp.size()];
			for (int j = 0; j < techIdArrayTemp.size(); j++) {
				techIdArray[j] = techIdArrayTemp.get(j);
			}
			// This throws if every id was dropped, for example by the null-site case above.
			if (techIdArray.length == 0) {
				ServiceDeskException sde = new ServiceDeskException(new com.adventnet.servicedesk.utils.SDResourceBundle(loggedInUserId)
						.getString("sdp.admin.technician.account.delete.notech"));
				sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
				throw sde;
			} 
			// The bridge implementation is loaded by class name at run time and instantiated on
			// each call.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class
					.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			logger.log(Level.INFO, "Invoking PII compliance decider. Please refer to piihandling log files for actions involving PII.");
			// A normal delete removes the login details through DCBundlingUtil and the bridge. A
			// portal delete instead updates CI relationships and removes the users from the portal
			// only.
			if (!isPortalDelete) {
				List<Row> userDetailsList = DCBundlingUtil.getInstance().getSDPLoginName(techIdArray);
				DCBundlingUtil.getInstance().deleteUserDetails(userDetailsList, "delete");
				sdpBridge.deleteUserDetails(userDetailsList);
			} else {
				ArrayList<Long> list = new ArrayList();
				for (String id : techIdArray) {
					list.add(Long.valueOf(id));
				}
				handleCIRelationshipChanges(null, list);
				UserUtil.getInstance().deleteUserFromPortal(techIdArray);
			}
			sdpBridge.deleteTechnicians(techIdArray, loggedInUserId, isPortalDelete);
			sdpBridge.deleteTimerEntriesForTechnicians(techIdArray);
			deleteUserAttachments(techIdArray, Boolean.valueOf(false));
			ManagerialDashBoardUtil.getInstance().handleDashboardsOfRemovedUser(techIdArray);
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(
					new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techIdArray, 8));
			// The length is always positive here, since an empty array has already thrown.
			if ((techIdArray.length > 0) && !isPortalDelete) {
				// This local util shadows the static field of the same name.
				RememberMeUtil util = new RememberMeUtil();
				SecuritySettingsUtil ssutil = new SecuritySettingsUtil();
				ArrayList<Long> accountIds = new ArrayList();
				ArrayList<Long> ownerIDs = new ArrayList();
				for (String techId : techIdArray) {
					util.removeAllActiveSessions(Long.valueOf(techId));
					logger.log(Level.INFO, "Technician session remove successfully!!!");
					accountIds.add(util.getAccountID(Long.valueOf(techId)));
					// In an MDH setup, portal owners were already refused above, so owner rows are
					// only collected here when MDH is not set up.
					if (!MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isPortalOwner(Long.valueOf(Long.parseLong(techId)))) {
						ownerIDs.add(Long.valueOf(Long.parseLong(techId)));
					} 
				} 
				if ((accountIds.size() > 0) && !isPortalDelete) {
					ssutil.removeAccountLockDetails(accountIds);
					logger.log(Level.INFO, "Technician locked details remove successfully...!!!");
				}
				if (ownerIDs.size() > 0) {
					ResourcesUtil.getInstance().delete(
							new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), ownerIDs.toArray(), 8));
				}
			}
		} catch (ServiceDeskException sde) {
			sde.printStackTrace();
			throw sde;
		} catch (DataAccessException dae) {
			dae.printStackTrace();
			throw dae;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Removes the attachments owned by the given user ids. Nothing happens when no UserAttachments
	 * rows match.
	 */
	public void deleteUserAttachments(Object[] userIds, Boolean isCommonAttachment) throws Exception {
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("UserAttachments",
				new Criteria(Column.getColumn("UserAttachments", "USERID"), userIds, 8));
		if ((dObj != null) && (dObj.containsTable("UserAttachments"))) {
			Iterator itr = null;
			// Without the common flag, only attachments of the current helpdesk from
			// MDHThreadLocal are removed. With it, every attachment row of the given users goes.
			// The flag is passed on to deleteAttachments.
			if (!isCommonAttachment.booleanValue()) {
				itr = dObj.getRows("UserAttachments", new Criteria(
						Column.getColumn("UserAttachments", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
			} else {
				itr = dObj.getRows("UserAttachments");
			}
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				AttachmentUtil.getInstance().deleteAttachments((Long) row.get("ATTACHMENTID"), isCommonAttachment);
			}
		}
	}

	/**
	 * Deletes or retires the given users and then clears their references elsewhere: roles,
	 * reporting lines, department heads, backup approvers and history.
	 */
	public void deleteUserCommonDetails(DataObject delDO, Long[] delUserIDs, String userType,String complianceType, JSONObject anonymousUserNameMappingJSON, APIRequest apiRequest,
			Entity entity) throws Exception {
		// With no user in context, DELETED_BY is recorded as user 1.
		Long deleted_By = ServiceDeskUtil.getInstance().getUserId();
		if (deleted_By == null) {
			deleted_By = 1L;
		}
		// The user tables are only loaded when no DataObject is passed in. A caller-supplied delDO
		// skips the "User does not exist." check.
		if (delDO == null) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("SDUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserProfile", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserProperty", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
			sq.addSelectColumn(Column.getColumn("SDOrgUser", "*"));
			sq.addSelectColumn(Column.getColumn("SDOrgContactUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserPostalAddr", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserConfigRecord", "*"));
			sq.addSelectColumn(Column.getColumn("UserDepartment", "*"));
			sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
			sq.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 2));
			sq.addJoin(new Join("AaaUser", "AaaUserProfile", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "AaaUserProperty", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "AaaUserStatus", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "SDOrgUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "SDOrgContactUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "AaaUserPostalAddr", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "AaaUserConfigRecord", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("SDUser", "UserDepartment", new String[] { "USERID" }, new String[] { "USERID" }, 1));
			sq.addJoin(new Join("SDUser", "DepartmentDefinition", new String[] { "USERID" }, new String[] { "DEPTHEADID" }, 1));
			sq.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1));
			Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), delUserIDs, 8);
			sq.setCriteria(c);
			delDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
			logger.log(Level.FINEST, "The delete user DO is {0}", delDO);
			if (delDO.isEmpty()) {
				ServiceDeskException sde = new ServiceDeskException("User does not exist.");
				sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
				throw sde;
			}
		}
		// The compliance handler runs before any user row below is deleted or changed, so the rows
		// are still present when it runs.
		if (complianceType != null) {
			logger.log(Level.INFO, "Invoking PII compliance decider. Please refer to piihandling log files for actions involving PII.");
			PIIUtil.getInstance().handleComplianceIfApplicable(complianceType,delUserIDs, anonymousUserNameMappingJSON);
		}

		for (int i = 0; i < delUserIDs.length; i++) {
			InlineImageUtil.getInstance().deleteHTMLContent(apiRequest.navigationInfo, entity, delUserIDs[i]);
		}

		if (delDO != null) {
			// SDUserProfile is not among the tables selected when delDO is built here, so this
			// branch only runs for a DataObject passed in by the caller.
			if (delDO.containsTable("SDUserProfile")) {
				delDO.getFirstRow("SDUserProfile");
				Criteria delContactInfo = new Criteria(Column.getColumn("SDUserProfile", "USERID"), delUserIDs, 8);
				ResourcesUtil.getInstance().delete(delContactInfo);
			}
			// Mapping rows for every id in delUserIDs are removed, but only the first row's
			// CONTACTINFO_ID is deleted from AaaContactInfo. The mapping goes before the contact
			// row it points to.
			if (delDO.containsTable("AaaUserContactInfo")) {
				Row userContactRow = delDO.getFirstRow("AaaUserContactInfo");
				Long contactId = (Long) userContactRow.get("CONTACTINFO_ID");
				Criteria delContactInfo = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId,
						0);
				Criteria delUserContactCrit = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), delUserIDs,
						8);
				ResourcesUtil.getInstance().delete(delUserContactCrit);
				ResourcesUtil.getInstance().delete(delContactInfo);
			}
			if (delDO.containsTable("UserDepartment")) {
				Criteria delUserDeptRow = new Criteria(Column.getColumn("UserDepartment", "USERID"), delUserIDs, 8);
				ResourcesUtil.getInstance().delete(delUserDeptRow);
			}
			// For userType "SDUser" the email rows are deleted even when delDO does not hold
			// RequesterEMailIDs.
			if ((("SDUser".equals(userType)) || (delDO.containsTable("RequesterEMailIDs")))) {
				Criteria emailCrit = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), delUserIDs, 8);
				ResourcesUtil.getInstance().delete(emailCrit);
			}
			if (delDO.containsTable("AaaLogin")) {
				Criteria delLoginRow = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), delUserIDs, 8);
				ResourcesUtil.getInstance().delete(delLoginRow);
			}
			// The SDUser row is kept rather than deleted. It is marked RESIGNED, its directory and
			// reporting fields are cleared, and who deleted it and when are stored.
			if (delDO.containsTable("SDUser")) {
				Criteria c1 = new Criteria(Column.getColumn("SDUser", "USERID"), delUserIDs, 8);
				DataObject updtUserState = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("SDUser", c1);
				updtUserState.set("SDUser", "STATUS", "RESIGNED");
				updtUserState.set("SDUser", "LDAP_ID", null);
				updtUserState.set("SDUser", "USER_DN", null);
				updtUserState.set("SDUser", "REPORTINGTO", null);
				updtUserState.set("SDUser", "EXTENSION", null);
				updtUserState.set("SDUser", "SIPUSER", null);
				updtUserState.set("SDUser", "DELETED_BY", deleted_By);
				updtUserState.set("SDUser", "DELETED_TIME", Long.valueOf(System.currentTimeMillis()));
				ResourcesUtil.getInstance().update(updtUserState);
				logger.log(Level.INFO, "The user {0} has been updated successfully with status as RESIGNED",
						delUserIDs);
			}
			Criteria adPropsCrit = new Criteria(Column.getColumn("ADUserProps", "USERID"), delUserIDs, 8);
			ResourcesUtil.getInstance().delete(adPropsCrit);
		}
		UserUtil.getInstance().deleteUserFromApplication(delUserIDs);
		deleteUserAttachments(delUserIDs, Boolean.valueOf(true));
		// delUserIDs cannot be null here, because its length was already read in the inline-image
		// loop above.
		if (delUserIDs != null) {
			Long[] userIds = (Long[]) delUserIDs;
			UserAdminUtil.getInstance().updateReportingto(userIds);
			updateDeptHead(userIds);
			BackupApproverUtil.getInstance().updateBackupApprovalForDeletedUsers(userIds);
		}
		RoleUtils.getInstance().deleteUserRoles(delUserIDs);
		deleteUserHistory(delUserIDs);
		UserAdminUtil.getInstance().updateDeletedUserAndTechCount();
		new SecuritySettingsUtil().disableAccountLockNotificationForTechnician(delUserIDs);
	}

	/**
	 * Clears DEPTHEADID on every department headed by one of the given users. The departments
	 * themselves are kept.
	 */
	public void updateDeptHead(Object[] userid) throws Exception {
		Criteria deptHeadCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTHEADID"), userid, 8);
		UpdateQuery updateQuery = new UpdateQueryImpl("DepartmentDefinition");
		updateQuery.setCriteria(deptHeadCriteria);
		updateQuery.setUpdateColumn("DEPTHEADID", null);
		ResourcesUtil.getInstance().update(updateQuery);
	}

	private void removeAllActiveSessions(Long userId) throws Exception {
		logger.log(Level.INFO, "inside of ---> removeAllActiveSessions from RememberMeUtil, userId : {0};", userId);
		MDHUsers.getInstance().removeAllActiveSessions(userId);
	}

	/**
	 * Returns true when a login with the lowercased name exists for the domain. A null domain is
	 * looked up as "-".
	 */
	public boolean checkExistingLoginName(String loginName, String domainName) throws Exception {
		boolean bolCheck = false;
		domainName = ((domainName == null) ? "-" : domainName);
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
			sql.addSelectColumn(new Column("AaaLogin", "*"));
			Join IdJoin = new Join("AaaLogin", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 1);
			Criteria crt1 = new Criteria(new Column("AaaLogin", "NAME"), loginName.toLowerCase(), 0);
			Criteria crt2 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, 2);
			crt1 = crt1.and(crt2);
			sql.addJoin(IdJoin);
			sql.setCriteria(crt1);
			DataObject daob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
			Iterator it = daob.getRows("AaaLogin");
			if (it.hasNext()) {
				bolCheck = true;
			} else {
				bolCheck = false;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Errror in Adding user details {0} " + e);
		}
		return bolCheck;
	}

	/**
	 * Returns false when the technician count has reached the licensed number. For example, with
	 * NoOfUsers "5", a count of 5 gives false and a count of 4 gives true.
	 */
	public boolean isLicenseCountAvailable() {
		ConcurrentHashMap licenseProps = null;
		try {
			licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while getting the license : ", e);
		}
		String allowedTechs = (String) licenseProps.get("NoOfUsers");
		// "unlimited" in any letter case always allows another technician.
		if (!(allowedTechs.equalsIgnoreCase("unlimited"))) {
			int allowedTechCount = Integer.parseInt(allowedTechs);
			int techCount = 0;
			try {
				techCount = UserAdminUtil.getInstance().getTechnicianCount();
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Exception while getting the technician count : ", e);
			}
			if (allowedTechCount <= techCount) {
				return false;
			}
		}
		return true;
	}

    /**
     * Returns false only when both the SDAdmin and the SDSiteAdmin role ids are among the
     * associated roles. Repeated ids count once, so [SDAdmin, SDAdmin] gives true and [SDAdmin,
     * SDSiteAdmin] gives false.
     */
    public Boolean isValidateRoles(UserBean inputJSON) throws Exception {
        JSONArray jArray = inputJSON.getAssociatedRoles();
        // An empty role list skips the check and counts as valid.
        if(jArray.length()>0) {
            ArrayList<Long> list = new ArrayList<>();
            Long adminRoleID = getRoleId("SDAdmin");
            Long siteAdminRoleID = getRoleId("SDSiteAdmin");
            int count = 0;
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);
                if(!list.contains(jObj.getLong("id")) && (jObj.getLong("id") == adminRoleID || jObj.getLong("id") == siteAdminRoleID)) {
                    count++;
                    list.add(jObj.getLong("id"));
                }
            }
            if(count>=2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns normally when the input is allowed. Each violation throws SDPAPIException with code
     * 4002 and the offending field name.
     */
    public void isSDSiteAdminAllowed(EntityBeanObject inputData, Long loggedInUserID) throws Exception {
        if (inputData.has("associated_roles")) {
            JSONArray jArray = inputData.getJSONArray("associated_roles");
            Long adminRoleID = getRoleId("SDAdmin");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);
                // A single SDAdmin entry rejects the whole request.
                if (jObj.getLong("id") == adminRoleID) {
                    throw new SDPAPIException("sdp.api.exception.sdsiteadmin.cannot.assign.sdadmin", 4002, "associated_roles");
                }
            }
        }

        Object[] loggedUserSitesArr = UserAdminUtil.getInstance().getUserSiteIDs(loggedInUserID);

        if (inputData.has("associated_sites")) {
            JSONArray jArray = inputData.getJSONArray("associated_sites");
            Boolean isValid = true;
            // When the logged-in user has no site list, the site check is skipped entirely.
            if(loggedUserSitesArr != null) {
                ArrayList<String> loggedUserSites = new ArrayList<>();
                for(int i=0;i<loggedUserSitesArr.length;i++) {
                    // Sites are compared as strings because the request ids below are also
                    // converted with toString.
                    loggedUserSites.add(loggedUserSitesArr[i].toString());
                }
                for (int i = 0; i < jArray.length(); i++) {
                    String id = jArray.getJSONObject(i).get("id").toString();
                    // -1 in the request is rewritten to the text "null" so it can match a site
                    // entry whose string form is "null".
                    if ("-1".equals(id)) {
                        id = "null";
                    }
                    if (!loggedUserSites.contains(id)) {
                        throw new SDPAPIException("sdp.api.exception.sdsiteadmin.only.associate.their.associatedsites.to.technician", 4002, "associated_sites");
                    }
                }
            }
        }

        // With a department given, its site must be in the logged-in user's site mapping.
        if(inputData.has("department") && !inputData.isNull("department")) {
            JSONObject dptJSON = inputData.getJSONObject("department");
            if (dptJSON.has("id") && !dptJSON.isNull("id")) {
                Long siteID = AssetUtil.getInstance().getSiteDepartment(dptJSON.getLong("id"));
                Vector<Long> list = ServiceDeskUtil.getInstance().getUserSiteMappingCache(loggedInUserID);
                if(!list.contains(siteID)) {
                    throw new SDPAPIException("sdp.api.exception.unauthorized.for.associate.department", 4002, "department");
                }
            }
        }
        else if((!inputData.has("department") || inputData.isNull("department")) && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") ){
            throw new SDPAPIException("sdp.api.exception.unauthorized.for.associate.department", 4002, "department");
        }
    }

    public void convertTOJSON(EntityBeanObject toReturn, APIRequest apiRequest, DataObject dObj, Entity entity) throws Exception {

        if (toReturn.has("associated_sites")) {
            JSONArray jArray = toReturn.getJSONArray("associated_sites");
            JSONArray value = new JSONArray();
            Boolean isNotInAnySiteExist = false;
            for (int i = 0; i < jArray.length(); i++) {
                Object obj = jArray.get(i);
                // Null site entries become a placeholder site with id -1 and a fixed display name.
                if (obj == null || obj == JSONObject.NULL) {
                    EntityBeanObject jObj = EntityBeanUtil.getTempObject("site", -1L);
                    jObj.put("name", "Not associated to any site");
                    value.put(jObj);
                    isNotInAnySiteExist = true;
                } else {
                    value.put(jArray.get(i));
                }
            }

            // The flag stops a second placeholder when a null entry was already converted above.
            // Otherwise a UserSiteMapping row with a null SITEID also adds it.
            if(dObj.containsTable("UserSiteMapping") && !isNotInAnySiteExist) {
                Row row = dObj.getRow("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, 0));
                if (row != null) {
                    EntityBeanObject jObj = EntityBeanUtil.getTempObject("site", -1L);
                    jObj.put("name", "Not associated to any site");
                    value.put(jObj);
                }
            }
            toReturn.put("associated_sites", value);
        }
        Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
        // && binds tighter than ||, so this reads: (schedule run and (helpdesk set or no MDH
        // setup)) or (not the orguser directory and the user type is not Requester).
        if ((isSchedule != null && isSchedule.equals("true")) && (MDHThreadLocal.getHelpdesk() != null || !MDHSettings.getInstance().isMDHSetup()) || !isEsmDirectory(entity.getName()) && !("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))) {
            Long ciTypeID = null;
            // The CI type from the fetched data is preferred; the request is consulted only when
            // the CIType table is absent.
            if (dObj.containsTable("CIType")) {
                ciTypeID = (Long) dObj.getFirstRow("CIType").get("TYPEID");
            } else {
                ciTypeID = getCITypeID(apiRequest);
            }

            if (ciTypeID != null && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && !AssetUtil.isRemote) {
                getCIAttributesData(toReturn, ciTypeID);
            }
        }
    }

    private Hashtable getAllRolesForUser(Long acctID) throws Exception {
        Hashtable roles = new Hashtable();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
        Join join = new Join("AaaRole", "SDAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1);
        sq.addJoin(join);
        Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), acctID, 0);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
        DataObject userRoles = DataAccessUtil.getInstance().get(sq);
        Iterator it = userRoles.getRows("AaaRole");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            roles.put(row.get("ROLE_ID"), row.get("NAME"));
        }
        return roles;
    }

    /**
     * The whole SDUserType table is read once and kept in the cache under SDUSERTYPE_DO. Returns
     * null when no row has the given TYPE.
     */
    public Long getSDUserTypeID(String typeName) throws Exception {
        Long toReturnID = null;
        ArrayList<String> tableNames = new ArrayList<>();
        tableNames.add("SDUserType");
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("SDUSERTYPE_DO", tableNames, true);
        if (dObj == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUserType"));
            sql.addSelectColumn(Column.getColumn("SDUserType","*"));
            dObj = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("SDUSERTYPE_DO",dObj,tableNames);
        }
        if (dObj != null) {
            Row row = dObj.getRow("SDUserType", new Criteria(Column.getColumn("SDUserType", "TYPE"), typeName, 0));
            if (row != null) {
                toReturnID = (Long) row.get("TYPEID");
            }
        }
        return toReturnID;
    }

    public void userAddHandler(DataObject dObj, APIRequest apiRequest, Entity entity) throws Exception {
        Object userID = dObj.getRow("AaaUser").get("USER_ID");
        UserBean inputJSON = (UserBean) apiRequest.inputData.getCurrentBeanObject();
        // The SDUser row is changed in place, and updateRow below records those changes in the
        // data object.
        Row row = dObj.getFirstRow("SDUser");

        String isFrom = inputJSON.optString("isFrom");
        if (isFrom != null && !"".equals(isFrom)) {
            if (isFrom.equals("LDAP")) {
                row.set("LDAP_ID", inputJSON.optString("ldap_id"));
                row.set("USER_DN", inputJSON.optString("dn"));
            } else if (isFrom.equals("AD")) {
                row.set("IS_IN_AD", "true");
                row.set("DOMAIN_ID", inputJSON.optLong("domain_id"));
            }
        }

        Boolean isAEBuild = ServiceDeskUtil.getInstance().isAssetBuild();
        if (isAEBuild) {
            row.set("ISVIPUSER", false);
        }

        row.set("TYPEID", getSDUserTypeID("OrganizationUser"));
        handleTelephonyForUser(inputJSON, row);
        dObj.updateRow(row);

        if (dObj.containsTable("AaaContactInfo")) {
            setContactInfo(dObj);
        }

        // If No password given modify the data object
        if (dObj.containsTable("AaaLogin")) {
            Row aaaRow = dObj.getFirstRow("AaaLogin");
            // A login without a NAME means no login account is wanted, so the login rows and the
            // password row are removed.
            if (aaaRow.get("NAME") != null) {
                setAccountInfo(inputJSON, dObj, entity);
            } else {
                dObj.deleteRows("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0));
                aaaRow = dObj.getFirstRow("AaaPassword");
                dObj.deleteRow(aaaRow);
            }
        }

        if (!"technician".equals(entity.getName())) {
            requesterAddHandler(dObj, apiRequest);
        }

        if (dObj.containsTable("SDUserProjectRoles")) {
            Row sdRow = dObj.getFirstRow("SDUserProjectRoles");
            sdRow.set("USERID", userID);
            dObj.updateRow(sdRow);
        }

        // This reduces to: not an asset build, or the entity is technician.
        if (!isAEBuild || ("technician".equals(entity.getName()) && isAEBuild)) {
            Row r_user_status = new Row("AaaUserStatus");
            r_user_status.set("USER_ID", userID);
            // The input must carry created_time with a value; getJSONObject throws when it is
            // absent.
            r_user_status.set("UPDATEDTIME", inputJSON.getJSONObject("created_time").get("value"));
            dObj.addRow(r_user_status);
        }

        if (dObj.containsTable("UserDepartment")) {
            row = dObj.getFirstRow("UserDepartment");
            // A department link missing either side is dropped rather than saved half filled.
            if (row.get("DEPTID") == null || row.get("USERID") == null) {
                dObj.deleteRow(row);
            }
        }

        if (dObj.containsTable("UserAdditionalFields")) {
            Row adRow = dObj.getFirstRow("UserAdditionalFields");
            adRow.set("INSTANCE_ID", userID);
            dObj.updateRow(adRow);
        }
        // row still holds the UserDepartment row fetched above; its DEPTID and USERID pick the
        // site time zone.
        if ((!"technician".equals(entity.getName()) || ServiceDeskUtil.getInstance().isMSPLicense()) && dObj.containsTable("UserDepartment")) {
            setSiteTimeZoneToUser(new Long(row.get("DEPTID").toString()), row.get("USERID"), dObj);
        }

        // This removes any PortalUsers row, so the PortalUsers row read below comes from the
        // portal user step, not from the request.
        deleteUnwantedRowsFromDO(inputJSON, dObj);

        Long ciTypeID = getCITypeID(apiRequest);
        // The CI type id is kept in the thread-local store for later steps of the same request.
        MDHThreadLocal.setAdditionalInfo("citype_id", ciTypeID);
        // Without MDH every entity reaches this block; with MDH only "user" does.
        if (!MDHSettings.getInstance().isMDHSetup() || "user".equals(entity.getName())) {
            if (!MDHSettings.getInstance().isMDHSetup()) {
                addDynamicUsers(dObj);
            } else {
                // The generated values are filled in first so the USER_ID passed on is the
                // generated id.
                dObj = DataAccessUtil.getInstance().fillGeneratedValues(dObj);
                associatePortalUsers((Long) dObj.getFirstValue("AaaUser", "USER_ID"), dObj);
            }
            row = dObj.getFirstRow("PortalUsers");
            if (inputJSON.has("cost_per_hour") && inputJSON.get("cost_per_hour") != JSONObject.NULL) {
                // The value must already be a Double for this cast. NaN leaves the stored cost
                // untouched.
                Double costPerHour = (Double)inputJSON.get("cost_per_hour");
                if(!Double.isNaN(costPerHour)) {
                    row.set("COSTPERHOUR", costPerHour);
                    dObj.updateRow(row);
                }
            }
            if (inputJSON.has("citype_id")) {
                row = dObj.getFirstRow("CI");
                row.set("CITYPEID", inputJSON.get("citype_id"));
                dObj.updateRow(row);
            }
        }
    }

    /**
     * An SDUserProfile row is added only when the department's site has a TIMEZONEID.
     */
    private void setSiteTimeZoneToUser(Long deptID, Object userID, DataObject dobj) throws Exception {
        Long siteID = getSiteIDForDepartment(deptID);
        if(siteID != null && !"null".equals(siteID)){
            Long timeZone = null;
            DataObject dObj = getDepartmentSiteCache();
            if(dObj != null && dObj.containsTable("SiteDefinition")){
                Row row = dObj.getRow("SiteDefinition",new Criteria(Column.getColumn("SiteDefinition","SITEID"),siteID,0));
                if(row != null && row.get("TIMEZONEID") != null){
                    timeZone = (Long) row.get("TIMEZONEID");
                }
            }
            if(timeZone != null){
                Row sdUserProfile = new Row("SDUserProfile");
                sdUserProfile.set("USERID", userID);
                sdUserProfile.set("TIMEZONEID", timeZone);
                dobj.addRow(sdUserProfile);
            }
        }
    }

    /**
     * Returns null when the cache lacks DepartmentDefinition or the department has no site.
     */
    public Long getSiteIDForDepartment(Long deptID) throws Exception{
        Long toReturn = null;
        DataObject dObj = getDepartmentSiteCache();
        if(dObj != null && dObj.containsTable("DepartmentDefinition")){
            Row row = dObj.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptID, 0));
            if(row.get("SITEID") != null) {
                toReturn = (Long) row.get("SITEID");
            }
        }
        return toReturn;
    }

    public DataObject getDepartmentSiteCache() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("DepartmentDefinition");
        tableNames.add("SiteDefinition");
        tableNames.add("SDOrganization");

        // All three tables are left-joined so departments without a site and sites without an
        // organization are still cached under DEPTSITE_DO.
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("DEPTSITE_DO",tableNames,true);
        if(dObj == null){
            boolean [] isLeftJoins = new boolean[tableNames.size()];
            Arrays.fill(isLeftJoins,true);
            SelectQuery sql = QueryConstructor.get(tableNames,isLeftJoins,null);
            dObj = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("DEPTSITE_DO",dObj,tableNames);
        }
        return dObj;
    }

    private void deleteUnwantedRowsFromDO(UserBean inputJSON, DataObject dObj) throws Exception {
        Object userID = dObj.getRow("AaaUser").get("USER_ID");

        // Approver rows are removed only when the flag is explicitly false. An absent or null flag
        // keeps them.
        if (inputJSON.has("purchase_approver") && !inputJSON.isNull("purchase_approver") && !inputJSON.getBoolean("purchase_approver")) {
            dObj.deleteRows("POApproverDetails", new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), userID, 0));
        }

        if (inputJSON.has("service_request_approver") && !inputJSON.isNull("service_request_approver") && !inputJSON.getBoolean("service_request_approver")) {
            dObj.deleteRows("SRApproverDetails", new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"), userID, 0));
        }

        // On MDH setups the authorized role row is kept only for org admins.
        if (dObj.containsTable("AaaAuthorizedRole") && !inputJSON.isOrgAdmin() && MDHSettings.getInstance().isMDHSetup()) {
            dObj.deleteRow(dObj.getFirstRow("AaaAuthorizedRole"));
        }

        // project_roles sent as an explicit null drops the project role row; omitting the key
        // keeps it.
        if (inputJSON.has("project_roles") && inputJSON.isNull("project_roles") && dObj.containsTable("SDUserProjectRoles")) {
            dObj.deleteRow(dObj.getFirstRow("SDUserProjectRoles"));
        }

        if (dObj.containsTable("PortalUsers")) {
            dObj.deleteRow(dObj.getFirstRow("PortalUsers"));
        }
    }

    public Boolean isEsmDirectory(String name) {
        Boolean toReturn = false;
        if ("orguser".equals(name)) {
            toReturn = true;
        }
        return toReturn;
    }

    /**
     * Returns the names of the user's active portals whose license count is not available.
     */
    public ArrayList getLicenseNotAvailablePortals(Long userID) throws Exception {
        ArrayList toReturn = new ArrayList();

        ArrayList userIDs = new ArrayList();
        userIDs.add(userID);
        Boolean isLicenseAvail = false;

        JSONObject availHDObj = getPortalTechnicianHelpDeskIDs(userIDs);

        // The helpdesk id in the thread-local store is switched to each portal for the license
        // check. The finally block restores the old id even when the check throws.
        Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
        try {
            if (availHDObj.has(userID.toString())) {
                JSONArray jArray = availHDObj.getJSONArray(userID.toString());
                for (int index = 0; index < jArray.length(); index++) {
                    JSONObject jObj = jArray.getJSONObject(index);
                    MDHThreadLocal.setHelpdeskId(jObj.getLong("id"));
                    isLicenseAvail = isLicenseCountAvailable();
                    if (!isLicenseAvail) {
                        toReturn.add(jObj.get("name"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
        }
        return toReturn;
    }

    /**
     * Each user id, as a string, maps to an array of {id, name} helpdesk entries; a user with no
     * active portal gets an empty array. The result is empty when the query returns no PortalUsers
     * table.
     */
    public JSONObject getPortalTechnicianHelpDeskIDs(ArrayList<Long> userIDs) throws Exception {
        JSONObject toReturn = new JSONObject();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
        sql.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));

        Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userIDs.toArray(), 8);
        // Only ACTIVE portal memberships are counted.
        cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "STATUS"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "HELPDESKID"));
        sql.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        sql.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
        DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
        if (dObj != null && dObj.containsTable("PortalUsers")) {
            DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
            for (Long userID : userIDs) {
                JSONArray jArray = new JSONArray();
                Iterator itr = dObj.getRows("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, 0));
                while (itr.hasNext()) {
                    JSONObject jObj = new JSONObject();
                    Row row = (Row) itr.next();
                    Row hdRow = helpDeskDO.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), row.get("HELPDESKID"), 0));
                    jObj.put("id", hdRow.get("ID"));
                    jObj.put("name", hdRow.get("DISPLAYNAME"));
                    jArray.put(jObj);
                }
                toReturn.put(userID.toString(), jArray);
            }
        }
        return toReturn;
    }

    /**
     * "unlimited", in any letter case, always allows. Any other text must parse as a number, or
     * Long.valueOf throws. Example: an allowed count of "5" permits a current count of 5 but not
     * 6.
     */
    private Boolean isLicenseAvailableToAssociatePortalOwners(Long currentTechCount, String newLicenseTechCount) throws Exception {
        Boolean toReturn = true;
        if (!newLicenseTechCount.equalsIgnoreCase("unlimited")) {
            Long allowedTechCount = Long.valueOf(newLicenseTechCount);
            if (allowedTechCount < currentTechCount) {
                toReturn = false;
            }
        }
        return toReturn;
    }

	public JSONArray getPortalTechnicianHelpdeskDetails(ArrayList<Long> userIDs) throws Exception
	{
		JSONArray toReturn = new JSONArray();
		JSONObject jObj = getPortalTechnicianHelpDeskIDs(userIDs);
		
		if( (jObj != null) && (jObj.length() >0) )
		{
			for(Long userID : userIDs)
			{
				// Every user ID must be a key in jObj, or getJSONArray throws and the whole call
				// fails. An empty or null jObj yields an empty array.
				JSONArray temp = jObj.getJSONArray(userID.toString());
				DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
				
				JSONObject userJSON = new JSONObject();
				userJSON.put("name" , userDO.getFirstValue("AaaUser", "FIRST_NAME"));
				userJSON.put("id" , userID);
				userJSON.put("associated_portals" , temp);
				toReturn.put(userJSON);
			}
		}
		return toReturn;
		
	}

	/**
	 * Keep this in step with removeTablesForAEbuild, which drops the tables these columns come
	 * from.
	 */
	public void removeColumnsForAEBuild(SelectQuery query) 
	{
    	query.removeSelectColumn(Column.getColumn("SDUserProjectRoles","PROJECTROLEID"));
    	query.removeSelectColumn(Column.getColumn("ProjectRoles","ROLENAME"));
    	query.removeSelectColumn(Column.getColumn("SRApproverDetails","APPROVERSTATUS")); 
        query.removeSelectColumn(Column.getColumn("UserManager","MANAGERROLE"));
        query.removeSelectColumn(Column.getColumn("TECHNICIANSTATUS","STATUS"));
    }

	/**
	 * A table name absent from the list is ignored. Only its first occurrence is removed.
	 */
	public void removeTablesForAEbuild(List allTables) 
 	{
		allTables.remove("SDUserProjectRoles");
        allTables.remove("ProjectRoles");
        allTables.remove("SRApproverDetails");
        allTables.remove("UserManager");
        allTables.remove("TECHNICIANSTATUS");
 	}

	public void userUpdateHandler(APIRequest apiRequest, DataObject dObj, Entity entity) throws Exception {
		UserBean inputJSON = (UserBean) apiRequest.inputData.getCurrentBeanObject();
		Boolean isLoginEnabled = inputJSON.isLoginEnabled();
		Long userID  = apiRequest.inputData.getCurrentEntityID(); 
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		Row sdrow = dObj.getFirstRow("SDUser");
		String isFrom = inputJSON.optString("isFrom");
		if(isFrom != null && !"".equals(isFrom) && "LDAP".equals(isFrom))
		{
			sdrow.set("LDAP_ID",inputJSON.optString("ldap_id"));
			sdrow.set("USER_DN",inputJSON.optString("dn"));
		}
		// Telephony runs before updateRow so the cleared SIPUSER and EXTENSION are part of this
		// update.
		handleTelephonyForUser(inputJSON,sdrow);
		dObj.updateRow(sdrow);
		if(dObj.containsTable("SDUserProfile")){
			Row row = dObj.getFirstRow("SDUserProfile");
			if(row.get("TIMEZONEID") == null){
				// Raw offset excludes daylight saving, so the zone chosen reflects standard time
				// only.
				TimeZone defaultTime = TimeZone.getDefault();
				row.set("TIMEZONEID",ServiceDeskUtil.getInstance().getTimeZoneId(defaultTime.getRawOffset()));
				dObj.updateRow(row);
			}
		}
		// Approver details are removed only when the key is present, non-null and false. Both the
		// rows in dObj and the stored details are deleted.
		if( (inputJSON.has("service_request_approver")) && (!inputJSON.isNull("service_request_approver")) && (!inputJSON.getBoolean("service_request_approver")) ) 
		{
			 if(dObj.containsTable("SRApproverDetails") ) {
	            	dObj.deleteRows("SRApproverDetails", new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"), userID, 0));
	            }
	            List<Long> users = new ArrayList<Long>(1);
	            users.add(new Long(userID));
	            UserAdminUtil.getInstance().deleteApproverDetails(users);
		}

		if (inputJSON.isPOApprover() == false && dObj.containsTable("POApproverDetails")) {
			Row row = dObj.getFirstRow("POApproverDetails");
			// The PO approver row is kept, with its limit reset to -1.00.
			row.set("CEILINGLIMIT", "-1.00");
			dObj.updateRow(row);
		}
		if(!ServiceDeskUtil.getInstance().isAssetBuild()){ 
			AeSdpBridgeInterface sdpBridge;
			sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			if (!ServiceDeskUtil.getInstance().isAssetBuild() && !"technician".equals(entity.getName())) {
					if ((inputJSON.has("requester_allowed_to_view")) && (!inputJSON.isNull("requester_allowed_to_view"))) {
						// Manager links are removed when the requester's view level equals the
						// own-request level.
						if (sdpBridge.getMANAGERROLE_OWN_REQUEST().intValue() == inputJSON.getInt("requester_allowed_to_view")) {
							dObj.deleteRows("UserManager",
									new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0));
						}
					}
			}
		}
		// Sessions are invalidated and the account-ID cache dropped before the login row is
		// deleted. Helpdesk ownership is removed only outside an MDH setup.
		if (isLoginEnabled == false) {
			if (dObj.containsTable("AaaAccount")) {
				UserAdminUtil.getInstance().invalidateSessions((Long) dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
				MDHUsers.getInstance().removeAccountIdCache(userID);
			}
			dObj.deleteRows("AaaLogin",
					new Criteria( Column.getColumn("AaaLogin", "USER_ID"), apiRequest.inputData.getCurrentEntityID(), 0));
			if (!MDHSettings.getInstance().isMDHSetup()) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), apiRequest.inputData.getCurrentEntityID(), 0));
			}

		}
		// Only an explicit null for project_roles clears roles, and only the first row is deleted.
		if (inputJSON.has("project_roles") && inputJSON.isNull("project_roles") && dObj.containsTable("SDUserProjectRoles")){
				dObj.deleteRow(dObj.getFirstRow("SDUserProjectRoles"));
		}
		if (MDHSettings.getInstance().isMDHSetup() && isEsmDirectory(entity.getName()) && dObj.containsTable("PortalUsers")) {
			dObj.deleteRow(dObj.getFirstRow("PortalUsers"));
		}
		
		if(dObj.containsTable("AaaLogin")){
			setAccountInfo(inputJSON, dObj, entity);
		}
		Row aaaRow = dObj.getFirstRow("AaaUser");
		if(aaaRow.get("DESCRIPTION") == null)
		{
			// A null description is replaced with "-".
			aaaRow.set("DESCRIPTION","-");
			dObj.updateRow(aaaRow);
		}
		if(!MDHSettings.getInstance().isMDHSetup()) {
			addDynamicUsers(dObj);
		}
		if (inputJSON.has("department")) {
			handleDepartmentChanges(inputJSON, oldBean, dObj, userID);
		}
		// The Datacenter role is pushed only when login was enabled both before and after this
		// update. The DC flags are removed afterwards so they stay out of the bean.
		if(isEsmDirectory(entity.getName())){
			if(inputJSON.isLoginEnabled() && ( (UserBean) oldBean ).isLoginEnabled() ) // dynamic privilege changes need to update role info for Datacenter
			{
				if (MDHUsers.getInstance().isPortalTechnician(userID, MDHSettings.getInstance().getDefaultHelpdeskId()) ) { // it should be tech in helpdesk
					Long accID = (Long) dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID");
					String roleName = isDCRoleExistForUser(accID); // check if a DC role exists for the user
					if(roleName != null) {
						inputJSON.setEnableDCLogin(true);
						inputJSON.setDCRole(roleName);
						updateUserInfoToIntegrationApp(apiRequest, inputJSON, dObj);
						inputJSON.remove("enableDCLogin");
						inputJSON.remove("dc_role");
					}
				}
			}
			
		}
	}

	private void handleTelephonyForUser(UserBean inputJSON, Row sdRow) throws Exception {
		if(inputJSON.has("enable_telephony") && inputJSON.getBoolean("enable_telephony")){
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
	    	sdpBridge.registerExtension(inputJSON.get("sip_user").toString());
		}
		else
		{
			sdRow.set("SIPUSER",null);
			sdRow.set("EXTENSION",null);
		}
	}

	/**
	 * The role lookup runs against the default helpdesk, and the caller's helpdesk is restored
	 * even on failure. An admin role outranks a guest role; null means neither is held.
	 */
	private String isDCRoleExistForUser(Long accID) throws Exception
	{
		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
		String toReturn = null;
		try{
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			Hashtable userRoles = getAllRolesForUser(accID);
			if( (userRoles.containsKey(getRoleId("DCAdmin"))) || (userRoles.containsKey(getRoleId("MDMPAdmin"))) )
			{
				toReturn = "DCAdmin";
			}
			else if((userRoles.containsKey(getRoleId("DCGuest"))) || (userRoles.containsKey(getRoleId("MDMPGuest"))))
			{
				toReturn = "DCGuest";
			}
		}
		catch(Exception e ){
			e.printStackTrace();
			throw e;
		}
		finally{
			MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
		}
		return toReturn;
	}

	public void addDynamicUsers(DataObject userDO) throws Exception
    {
         try {
        	 DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        	 if(dObject !=null && dObject.containsTable("HelpDeskDetails")) {
        				 Long helpdeskId = null;
        				 boolean isAllUserAsReq = false;
        				 Long ownedBy = null;
        				 Row rowObj = null;
        				 Criteria cri = null;
        				 // Generated values are filled first so a new user has a USER_ID before it
        				 // is read. Only helpdesks with a non-null IS_ALLUSER_AS_REQUESTER are
        				 // processed, and each must have a HelpDeskOwners row.
        				 userDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().fillGeneratedValues(userDO);
        				 DataObject existUserDO = getUserDO((Long) userDO.getFirstRow("AaaUser").get("USER_ID"));
        				 Iterator it = dObject.getRows("HelpDeskDetails");
     					 while(it.hasNext()){
     						 rowObj = (Row)it.next();
     						 helpdeskId = (Long)rowObj.get("ID");
     						if(rowObj.get("IS_ALLUSER_AS_REQUESTER") != null) { 
         						isAllUserAsReq = (Boolean) rowObj.get("IS_ALLUSER_AS_REQUESTER");
         						cri = new Criteria(Column.getColumn("HelpDeskOwners","HELPDESKID"),helpdeskId,0);
         						ownedBy = (Long) dObject.getRow("HelpDeskOwners",cri).get("OWNEDBY");
         						checkDynamicUserCriteria(userDO, dObject, helpdeskId, ownedBy, isAllUserAsReq,existUserDO);
     						}
     					 }
        	 }
                
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

	/**
	 * For each SDUser row, the thread-local helpdesk and user are switched to the given helpdesk
	 * and its owner, and restored in the finally block. Exceptions inside the loop, including the
	 * null USERID one, are printed and not rethrown. A missing SDUser table does throw.
	 */
	private void checkDynamicUserCriteria(DataObject userDO, DataObject dObject, Long helpdeskID, Long ownedBy, boolean isAllUserAsReq,DataObject existUserDO) throws Exception {
		if(userDO.containsTable("SDUser")) {
			Row rowObj = null;
			Long userID = null;
			Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
			Long oldUserID = MDHThreadLocal.getUserId();
			DataObject reqDO = null;
			Long accID = getAccountID(userDO);
			try {
				Iterator it = userDO.getRows("SDUser");
				while(it.hasNext()){
					reqDO = ResourcesUtil.getInstance().constructDataObject();
					rowObj = (Row)it.next();
					userID = (Long)rowObj.get("USERID");
					if(userID == null) {
						throw new Exception("USERID and CIID cannot be NULL.");
					}
					MDHThreadLocal.setHelpdeskId(helpdeskID);
					MDHThreadLocal.setUserId(ownedBy);
					// When not all users are requesters, a user who fails the helpdesk's dynamic
					// criteria is removed. A requester is removed only if not a portal technician,
					// and a technician only if not the portal owner. User validation is skipped
					// only for this step and restored afterwards.
					if(!isAllUserAsReq){
						if(applyDynamicUserCriteria(userDO, dObject, helpdeskID, userID)) {
							reqDO =addOrUpdatePortalRequesterEntry(userID,accID,userDO,existUserDO);
						}
						else{
							Boolean isPortalTech = MDHSettings.getInstance().isPortalTechnicianAlreadyExist(userID);
							Boolean skipUserValidation  = MDHThreadLocal.skipUserValidation();
							try{
								MDHThreadLocal.setUserSkipValidation(true);
								if(isPortalRequesterAlreadyExist(userID,helpdeskID) && (!isPortalTech) ) {
									deleteUserDetails1(userID ,"SDUser", APIContext.getLoggedInUserId(), true );
								}
								else if( isPortalTech && (!MDHSettings.getInstance().isPortalOwner(userID))) {
									deleteTechnicianFromAction(new String[]{ userID.toString() }, true);
								}
							}
							catch(Exception e){
								e.printStackTrace();
								throw e;
							}
							finally{
								MDHThreadLocal.setUserSkipValidation(skipUserValidation);
							}
						}
	        		} else {
	        			 reqDO =addOrUpdatePortalRequesterEntry(userID,accID,userDO,existUserDO);
	                }
					if(reqDO != null) {
						// If userDO already holds the same SDAuthorizedRole row (same account,
						// role and helpdesk), that row is dropped from reqDO first, so the merge
						// below does not add it twice.
						if(userDO.containsTable("SDAuthorizedRole") && reqDO.containsTable("SDAuthorizedRole")) {
							Row row = reqDO.getFirstRow("SDAuthorizedRole");
							Criteria cri = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"),row.get("ACCOUNT_ID"),0);
							cri = cri.and(new Criteria(Column.getColumn("SDAuthorizedRole","ROLE_ID"),row.get("ROLE_ID"),0));
							cri = cri.and(new Criteria(Column.getColumn("SDAuthorizedRole","HELPDESKID"),row.get("HELPDESKID"),0));
							Row sdRow = userDO.getRow("SDAuthorizedRole",cri);
							if(sdRow != null ) {
								reqDO.deleteRow(row);
							}
						}
						userDO.merge(reqDO);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
				MDHThreadLocal.setUserId(oldUserID);
			}
		}
		else {
			throw new Exception("SDUser table is not exists in userDO.");
		}
	}

	public Boolean isUserAssociatedManually(Long userID ) throws Exception
	{
		Boolean toReturn = false ; 
		SelectQuery sql = new SelectQueryImpl( Table.getTable("PortalUserAssociation"));
		sql.addSelectColumn(Column.getColumn("PortalUserAssociation","*"));
		sql.setCriteria(new Criteria(Column.getColumn("PortalUserAssociation", "USERID"),userID,0));
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		if(dObj != null && dObj.containsTable("PortalUserAssociation") )
		{
			toReturn = true;
		}
		return toReturn;
	}

	/**
	 * A null userDO means an existing user, so rows are written directly. Otherwise they are
	 * merged into userDO for the caller to persist. A null IS_ALLUSER_AS_REQUESTER counts as
	 * false.
	 */
	public void associatePortalUsers(Long userID , DataObject userDO) throws Exception {
		Long accID = null;
		Boolean isPortalAdd = false;
		if(userDO != null) {
			accID = getAccountID(userDO);
			isPortalAdd = true;
		}
		DataObject reqDO = addOrUpdatePortalRequesterEntry(userID,accID,userDO,isPortalAdd);
		DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
		Boolean isAllUserAsReq = (Boolean) DBUtilities.getInstance().getResultObject("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"),MDHThreadLocal.getHelpdesk(),0), "IS_ALLUSER_AS_REQUESTER");
		if((isAllUserAsReq == null) || (!isAllUserAsReq)) {
			// A manual association row is recorded only when no dynamic criterion already matches
			// the user.
			if(userDO == null || (!applyDynamicUserCriteria(userDO, dObject, MDHThreadLocal.getHelpdesk(), userID))) {
				DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
				Row portalAssRow = new Row("PortalUserAssociation");
				portalAssRow.set("CRITERIAID", handleDynamicCriteriaForUser("is","OR"));
				portalAssRow.set("USERID", userID);	
				dObj.addRow(portalAssRow);
				if(isPortalAdd) {
					reqDO.merge(dObj);
				}
				else{
					ResourcesUtil.getInstance().add(dObj);
				}
			}
		}
		if(isPortalAdd) {
			// Additions by anyone other than the portal owner get a VerifyUsers row. The system
			// user is used when no user is set on the thread. This expects reqDO to hold a
			// PortalUsers row.
			if(!MDHSettings.getInstance().isPortalOwner(MDHThreadLocal.getUserId()) && ( (isAllUserAsReq == null) || (!isAllUserAsReq) ) ) {
				Long loggUserID = MDHThreadLocal.getUserId();
				if(loggUserID == null) {
					loggUserID = ServiceDeskUtil.getInstance().getSystemUser();
				}
				Row portalRow = reqDO.getFirstRow("PortalUsers");
				Row row = new Row("VerifyUsers");
				row.set("ID",portalRow.get("ID"));
				row.set("USERID",portalRow.get("USERID"));
				row.set("CREATEDBY",loggUserID);
				row.set("CREATEDTIME",new Long(System.currentTimeMillis()));
				userDO.addRow(row);
			}
			userDO.merge(reqDO);
		}
	}

	/**
	 * Errors are returned as a failed 4004 response rather than thrown. The transaction is always
	 * ended, but is committed only on success.
	 */
	public JSONObject associatePortalUsers(APIRequest apiRequest) throws Exception {
		JSONObject jObj = new JSONObject();
		try{
			apiRequest.beginTxn();
	        Long userID = apiRequest.inputData.getEntityId();
	        if( (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")  || ServiceDeskUtil.getInstance().isRestrictedAccess() ) && !isSiteAdminAllowedForUser(userID) ) // Add restricted site filter
	        {
	        	throw new SDPAPIException(4002);
	        }
	        if(isUserExcludedFromPortal(userID)) {
	        	throw new SDPAPIException("sdp.api.user.associate.user.in.excluded.list", 4001,"associate_to_instance");
	    	}
	        if(!MDHUsers.getInstance().isPortalUser(userID)) {
	        	associatePortalUsers(userID,null);
	        	apiRequest.commitTxn();
	        	jObj = getAPIResponse("success" ,2000,new com.adventnet.servicedesk.utils.SDResourceBundle(apiRequest.userId).getString("sdp.purchase.request.associate.pr.success"));
	        }
	        else { 
	        	// An existing portal user is reported as a failure and nothing is committed.
	        	jObj = getAPIResponse("failed" ,4001,new com.adventnet.servicedesk.utils.SDResourceBundle(apiRequest.userId).getString("sdp.api.user.associate.exist.in.portal"));
	        }
		}   
		catch (Exception e) {
			logger.log(Level.INFO, "Exception while association portalusers : "+e.getMessage() );
			e.printStackTrace();
			jObj = getAPIResponse("failed" ,4004,e.getMessage());
        } 
    	finally{
    		apiRequest.endTxn();
    	}
        return jObj;
	}

	/**
	 * Returns false when no "is not" user criterion exists.
	 */
	public Boolean isUserExcludedFromPortal(Long userID) throws Exception
	{
		Long criteriaID = getDynamicCriteriaID("is not","User");
		if(criteriaID != null)
		{
			SelectQuery sql = new SelectQueryImpl( Table.getTable("PortalUserAssociation"));
			sql.addSelectColumn(Column.getColumn("PortalUserAssociation","*"));
			Criteria cri = new Criteria ( Column.getColumn("PortalUserAssociation", "CRITERIAID"), criteriaID , 0); 
			cri = cri.and(new Criteria(Column.getColumn("PortalUserAssociation", "USERID"),userID,0));
			sql.setCriteria(cri);
			DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
			if(dObj != null && dObj.containsTable("PortalUserAssociation") )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the portal owner may dissociate. Any exception, including the 4002 check, is rethrown
	 * as 4004.
	 */
	public APIResult dissociatePortalusers(APIRequest apiRequest) throws Exception
	{
		try{
			if( !MDHSettings.getInstance().isPortalOwner() ) 
    		{
				throw new SDPAPIException(4002);
    		}
			Long [] userIDs = null;
			if(apiRequest.isBulkOperation())
			{
				 userIDs = apiRequest.inputData.getEntityIDs();
			}
			else
			{
				userIDs = new Long[1];
				userIDs[0] = apiRequest.inputData.getEntityId();
			}
			dissociatePortalUsers(userIDs,apiRequest);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while dissociating user from instancce : "+e.getMessage() );
			e.printStackTrace();
			throw new SDPAPIException(4004 ,"dissociate_from_instance");
		}
		return new APIResult(apiRequest.er);
	}

    public void dissociatePortalUsers(Long[] userIDs, APIRequest apiRequest) throws Exception {
        Boolean isAllUserAsReq = (Boolean) DBUtilities.getInstance().getResultObject("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL), "IS_ALLUSER_AS_REQUESTER");
        // The else branch also catches a null flag. Dissociation goes ahead only when the flag is
        // explicitly false.
        if (isAllUserAsReq != null && !isAllUserAsReq) {
            ArrayList<Long> userList = new ArrayList<>();
            Collections.addAll(userList, userIDs);
            ArrayList<Long> matchedUserIDs = getMatchedUserListForPortalCriteria(userList, MDHThreadLocal.getHelpdesk(), false);
            Long criteriaID = null;
            // The "is not" criterion is fetched or created only when some user matches. criteriaID
            // stays null otherwise, but it is read only in the matched branch, so null is never
            // written to PortalUserAssociation.
            if (matchedUserIDs.size() > 0) {
                criteriaID = handleDynamicCriteriaForUser("is not", "AND");
            }
            EntityMessages messages = null;
            for (Long userID : userIDs) {
                // Each user gets a separate transaction. A failure rolls back only that user, and
                // the loop carries on with the rest.
                apiRequest.beginTxn();
                try {
                    messages = new EntityMessages(userID);
                    if (matchedUserIDs.contains(userID)) {
                        handlePortalCriteriaForUser(userID, true, criteriaID);
                    } else {
                        handlePortalCriteriaForUser(userID, false, criteriaID);
                    }
                    // Portal technicians go through technician removal rather than SDUser
                    // deletion.
                    if (!MDHUsers.getInstance().isPortalTechnician(userID)) {
                        deleteUserDetails1(userID, "SDUser", MDHThreadLocal.getUserId(), Boolean.valueOf(true));
                    } else {
                        deleteTechnicianFromAction(new String[]{userID.toString()}, true);
                    }
                    // Removing the VerifyUsers row takes the user out of the
                    // pending-acknowledgement list.
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("VerifyUsers", "USERID"), userID, QueryConstants.EQUAL));
                    apiRequest.commitTxn();
                } catch (Exception e) {
                    logger.log(Level.INFO, "UserID : " + userID);
                    logger.log(Level.INFO, "Exception while dissociating user from instance : " + e.getMessage());
                    messages.addFailure(e);
                    e.printStackTrace();
                } finally {
                    // This runs in finally, so a failed user's failure message is reported too.
                    apiRequest.er.addMessages(messages);
                    apiRequest.endTxn();
                }
            }
            // Runs after every user is processed. A "User" criterion is dropped only once no
            // association refers to it any more.
            deleteDynamicUserCrieria("is", "User");
            deleteDynamicUserCrieria("is not", "User");
        } else {
            throw new SDPAPIException("sdp.api.user.dissociate.user.from.instance.not.allowed", 4002);
        }
    }

    /**
     * Removes the DynamicUserCriteria row for this condition only when no PortalUserAssociation
     * row still points at it.
     */
    private void deleteDynamicUserCrieria(String condition, String field) throws Exception {
        Long criteriaID = getDynamicCriteriaID(condition, field);
        if (criteriaID != null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUserAssociation"));
            sql.addSelectColumn(Column.getColumn("PortalUserAssociation", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("PortalUserAssociation", "CRITERIAID"), criteriaID, QueryConstants.EQUAL));
            // Existence is all that matters here, so one row is enough.
            Range range = new Range(0, 1);
            sql.setRange(range);
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if (dObj == null || dObj.isEmpty()) {
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DynamicUserCriteria", "ID"), criteriaID, QueryConstants.EQUAL));
            }
        }
    }

    /**
     * True points the user's association at criteriaID, updating the first existing row or
     * inserting one. False removes every association row of the user.
     */
    public void handlePortalCriteriaForUser(Long userID, Boolean isUserMatchPUCri, Long criteriaID) throws Exception {
        if (isUserMatchPUCri) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUserAssociation"));
            sql.addSelectColumn(Column.getColumn("PortalUserAssociation", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("PortalUserAssociation", "USERID"), userID, QueryConstants.EQUAL));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if (dObj != null && dObj.containsTable("PortalUserAssociation")) {
                Row row = dObj.getFirstRow("PortalUserAssociation");
                row.set("CRITERIAID", criteriaID);
                dObj.updateRow(row);
                ResourcesUtil.getInstance().update(dObj);
            } else {
                dObj = DataAccessUtil.getInstance().constructDataObject();
                Row row = new Row("PortalUserAssociation");
                row.set("USERID", userID);
                row.set("CRITERIAID", criteriaID);
                dObj.addRow(row);
                ResourcesUtil.getInstance().add(dObj);
            }
        } else {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PortalUserAssociation", "USERID"), userID, QueryConstants.EQUAL));
        }
    }

    /**
     * Finds or creates the "User" DynamicUserCriteria row for the given type in the current
     * helpdesk settings. The operator is stored only when the row is created. An existing row is
     * returned as it is. The "User" field row and the type row must both exist in the settings
     * objects.
     */
    public Long handleDynamicCriteriaForUser(String criteriaType, String operator) throws Exception {
        DataObject criteriaFieldsDO = MDHSettings.getInstance().getDynamicCriteriaFieldsDO();
        DataObject criteriaTypeDO = MDHSettings.getInstance().getDynamicCriteriaTypeDO();
        Criteria cri = new Criteria(Column.getColumn("UserCriteriaFields", "NAME"), "User", QueryConstants.EQUAL);
        Row row = criteriaFieldsDO.getRow("UserCriteriaFields", cri);
        Long fieldID = (Long) row.get("ID");
        Row typeRow = criteriaTypeDO.getRow("UserCriteriaType", new Criteria(Column.getColumn("UserCriteriaType", "NAME"), criteriaType, QueryConstants.EQUAL));
        Long criteriaID = (Long) typeRow.get("ID");
        cri = new Criteria(Column.getColumn("DynamicUserCriteria", "FIELDID"), fieldID, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("DynamicUserCriteria", "CRITERIAID"), criteriaID, QueryConstants.EQUAL);
        Object id = DBUtilities.getInstance().getResultObject("DynamicUserCriteria", cri, "ID");
        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        if (id != null) {
            return (Long) id;
        } else {
            Row rowObj = new Row("DynamicUserCriteria");
            rowObj = new Row("DynamicUserCriteria");
            rowObj.set("FIELDID", fieldID);
            rowObj.set("CRITERIAID", criteriaID);
            rowObj.set("OPERATOR", operator);
            rowObj.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            dObj.addRow(rowObj);
            // The row is read back after the add to get its ID.
            dObj = ResourcesUtil.getInstance().add(dObj);
            rowObj = dObj.getFirstRow("DynamicUserCriteria");
            return (Long) rowObj.get("ID");
        }
    }

    /**
     * Wraps status, code and message under "response_status".
     */
    private JSONObject getAPIResponse(String status, int status_code, String message) {
        JSONObject toReturn = new JSONObject();
        JSONObject jObj = new JSONObject();
        jObj.put("status", status);
        jObj.put("status_code", status_code);
        jObj.put("message", message);
        toReturn.put("response_status", jObj);
        return toReturn;
    }

    /**
     * Only a portal owner on an MDH setup may acknowledge. Any failure inside is reported as error
     * 4004.
     */
    public APIResult acknowledgeUser(APIRequest apiRequest) throws Exception {
        if (MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isPortalOwner()) {
            try {
                JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                JSONArray userList = inputJSON.getJSONArray("acknowledge");
                ArrayList<Long> list = getIDsList(userList);
                // Rows are deleted before any message is added, so messages appear only after the
                // delete succeeds.
                removeVerifiedUsers(list);
                getAPIResponseForList(list, apiRequest);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while acknowledging the users : " + e.getMessage());
                e.printStackTrace();
                throw new SDPAPIException(4004, "acknowledge");
            }
            return new APIResult(apiRequest.er);
        } else {
            throw new SDPAPIException("sdp.common.noprivilege", 4002, "acknowledge");
        }
    }

    /**
     * Adds one plain message per ID, with no per-ID check.
     */
    private void getAPIResponseForList(ArrayList<Long> userIDs, APIRequest apiRequest) {
        EntityMessages message = null;
        for (int index = 0; index < userIDs.size(); index++) {
            message = new EntityMessages(userIDs.get(index));
            apiRequest.er.addMessages(message);
        }
    }

    private void removeVerifiedUsers(ArrayList<Long> approvedList) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("VerifyUsers", "USERID"), approvedList.toArray(), QueryConstants.IN));
    }

    private boolean applyDynamicUserCriteria(DataObject userDO, DataObject dObject, Long helpdeskID, Long userID) throws Exception {
        Row rowObj = null;
        Long id = null;
        Long fieldID = null;
        Long criteriaID = null;
        String operator = null;
        String fieldName = null;
        String criteriaType = null;
        String tableName = null;
        String columnName = null;
        boolean isUserRowMatch = false;
        boolean previousValue = false;
        boolean currentValue = false;
        ArrayList<Long> criteriaIDs = new ArrayList<>();
        Long userIsID = null;
        Long userIsNotID = null;
        Criteria cri = new Criteria(Column.getColumn("DynamicUserCriteria", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
        // "User" criteria are collected apart so that they are evaluated after all other criteria
        for (Iterator itr = dObject.getRows("DynamicUserCriteria", cri); itr.hasNext(); ) {
            Row row = (Row) itr.next();
            fieldID = row.getLong("FIELDID");
            criteriaID = row.getLong("CRITERIAID");
            id = row.getLong("ID");
            Row fieldRow = dObject.getRow("UserCriteriaFields", new Criteria(Column.getColumn("UserCriteriaFields", "ID"), fieldID, QueryConstants.EQUAL));
            Row criteriaTypeRow = dObject.getRow("UserCriteriaType", new Criteria(Column.getColumn("UserCriteriaType", "ID"), criteriaID, QueryConstants.EQUAL));
            if ("User".equals(fieldRow.getString("NAME"))) {
                if ("is".equals(criteriaTypeRow.getString("NAME"))) {
                    userIsID = id;
                } else {
                    userIsNotID = id;
                }
            } else {
                criteriaIDs.add(id);
            }
        }
        // "is" goes before "is not", so an explicit exclusion of the user is applied after an
        // explicit inclusion.
        if (userIsID != null) {
            criteriaIDs.add(userIsID);
        }
        if (userIsNotID != null) {
            criteriaIDs.add(userIsNotID);
        }
        for (int index = 0; index < criteriaIDs.size(); index++) {
            id = criteriaIDs.get(index);
            rowObj = dObject.getRow("DynamicUserCriteria", new Criteria(Column.getColumn("DynamicUserCriteria", "ID"), id, QueryConstants.EQUAL));
            id = (Long) rowObj.get("ID");
            fieldID = (Long) rowObj.get("FIELDID");
            criteriaID = (Long) rowObj.get("CRITERIAID");
            operator = (String) rowObj.get("OPERATOR");
            if (fieldID != null) {
                cri = new Criteria(Column.getColumn("UserCriteriaFields", "ID"), fieldID, QueryConstants.EQUAL);
                Row fieldRow = dObject.getRow("UserCriteriaFields", cri);
                if (fieldRow != null) {
                    fieldName = (String) fieldRow.get("NAME");
                    tableName = (String) fieldRow.get("TABLENAME");
                    columnName = (String) fieldRow.get("COLUMNNAME");
                }
            }
            if (criteriaID != null) {
                cri = new Criteria(Column.getColumn("UserCriteriaType", "ID"), criteriaID, QueryConstants.EQUAL);
                Row criteriaTypeRow = dObject.getRow("UserCriteriaType", cri);
                if (criteriaTypeRow != null) {
                    criteriaType = (String) criteriaTypeRow.get("NAME");
                }
            }
            ArrayList<Long> values = null;
            Row row = null;
            if ("Site".equals(fieldName)) {
                values = new ArrayList<>();
                cri = new Criteria(Column.getColumn("UserCriteriaSiteValues", "CRITERIAID"), id, QueryConstants.EQUAL);
                for (Iterator iter = dObject.getRows("UserCriteriaSiteValues", cri); iter.hasNext(); ) {
                    row = (Row) iter.next();
                    values.add((Long) row.get("VALUEID"));
                }
            } else if ("Department".equals(fieldName)) {
                values = new ArrayList<>();
                cri = new Criteria(Column.getColumn("UserCriteriaDepartmentValues", "CRITERIAID"), id, QueryConstants.EQUAL);
                for (Iterator iter = dObject.getRows("UserCriteriaDepartmentValues", cri); iter.hasNext(); ) {
                    row = (Row) iter.next();
                    values.add((Long) row.get("VALUEID"));
                }
            } else if ("User".equals(fieldName)) {
                values = new ArrayList<>();
                cri = new Criteria(Column.getColumn("PortalUserAssociation", "CRITERIAID"), id, QueryConstants.EQUAL);
                DataObject dObj = DBUtilities.getInstance().getRows("PortalUserAssociation", cri);
                for (Iterator iter = dObj.getRows("PortalUserAssociation"); iter.hasNext(); ) {
                    row = (Row) iter.next();
                    values.add((Long) row.get("USERID"));
                }
            }
            // Only Site, Department and User fields produce a values list. A row of any other
            // field is left out of the result.
            if (fieldName != null && tableName != null && columnName != null && criteriaType != null && values != null) {
                // If the user's data holds the criterion's table, the match runs against those
                // rows. Otherwise Department and Site are looked up from the stored department.
                if (userDO.containsTable(tableName)) {
                    currentValue = isUserCriteriaMatch(userDO, fieldName, tableName, columnName, criteriaType, values);
                } else if ("Department".equals(fieldName)) {
                    Long deptID = ServiceDeskUtil.getInstance().getUserDeptID(userID);
                    if ("is".equals(criteriaType)) {
                        currentValue = values.contains(deptID);
                    } else if ("is not".equals(criteriaType)) {
                        currentValue = !values.contains(deptID);
                    }
                    logger.log(Level.INFO, "UserDepartment table is not present in User DataObject, tableName : " + tableName + "; columnName : " + columnName + "; deptID : " + deptID + "; values : " + values + "; isContains : " + currentValue);
                } else if ("Site".equals(fieldName)) {
                    Long deptID = null;
                    Long siteID = null;
                    if (userDO.containsTable("UserDepartment")) {
                        deptID = Long.valueOf(userDO.getFirstValue("UserDepartment", "DEPTID").toString());
                    } else {
                        deptID = ServiceDeskUtil.getInstance().getUserDeptID(userID);
                    }
                    // Site is derived from the user's department. The department is read from
                    // userDO when that object carries it.
                    siteID = AssetUtil.getInstance().getSiteIdForDepartment(deptID);
                    if ("is".equals(criteriaType)) {
                        currentValue = values.contains(siteID);
                    } else if ("is not".equals(criteriaType)) {
                        currentValue = !values.contains(siteID);
                    }
                } else if ("User".equals(fieldName)) {
                    if ("is".equals(criteriaType)) {
                        currentValue = values.contains(userID);
                    } else if ("is not".equals(criteriaType)) {
                        currentValue = !values.contains(userID);
                    }
                }
                // The rows fold left to right: a "-" operator sets the result outright, AND can
                // only clear it and OR can only set it. For example, A(-) true, then B(AND) false,
                // then C(OR) true gives true. Because the "User" rows are appended last, they get
                // the final say.
                if ("-".equals(operator)) {
                    isUserRowMatch = currentValue;
                } else if (!"-".equals(operator) && "AND".equals(operator) && !currentValue) {
                    isUserRowMatch = false;
                } else if (!"-".equals(operator) && "OR".equals(operator) && currentValue) {
                    isUserRowMatch = true;
                }
            }
        }
        return isUserRowMatch;
    }

    /**
     * Returns null when userDO has no AaaLogin table.
     */
    private Long getAccountID(DataObject userDO) throws Exception {
        Long toReturn = null;
        if (userDO.containsTable("AaaLogin")) {
            Row row = userDO.getFirstRow("AaaAccount");
            toReturn = (Long) row.get("ACCOUNT_ID");
        }
        return toReturn;
    }

    /**
     * True when at least one row of tableName in userDO satisfies the criteria built from the
     * values. If no criteria can be built, the result is false.
     */
    private boolean isUserCriteriaMatch(DataObject userDO, String fieldName, String tableName, String columnName, String criteriaType, ArrayList<Long> value) throws Exception {
        boolean isUserRowMatch = false;
        Criteria cri = null;
        if (tableName != null && columnName != null) {
            cri = constructUserCriteria(fieldName, tableName, columnName, criteriaType, value);
        }
        if (cri != null) {
            Row rowObj = null;
            rowObj = userDO.getRow(tableName, cri);
            if (rowObj != null) {
                isUserRowMatch = true;
            }
        }
        logger.log(Level.INFO, "tableName : " + tableName + "; columnName : " + columnName + "; Criteria : " + cri + "; isUserRowMatch : " + isUserRowMatch);
        return isUserRowMatch;
    }

    private void handleDepartmentChanges(UserBean inputJSON, EntityBeanObject oldBean, DataObject dObj, Long userID) throws Exception {
        Long deprtID = null;
        // A department value of the string "null", or one without an id, counts as no department.
        // The UserDepartment rows then go from dObj, and the new ID stays null.
        if (!inputJSON.isNull("department") && !inputJSON.get("department").equals("null") && inputJSON.getJSONObject("department").has("id")) {
            deprtID = inputJSON.getJSONObject("department").getLong("id");
        } else {
            dObj.deleteRows("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userID, QueryConstants.EQUAL));
        }
        // Assets stay where they are unless the input asks otherwise.
        Boolean moveAssetsAlso = false;
        if (inputJSON.has("moveAssetsAlso")) {
            moveAssetsAlso = inputJSON.getBoolean("moveAssetsAlso");
        }
        Long oldDeprtID = null;
        if (oldBean.has("department") && !oldBean.isNull("department") && oldBean.getJSONObject("department").has("id")) {
            oldDeprtID = oldBean.getJSONObject("department").getLong("id");
        }
        // Department updates and the changed flag happen only on a real change. Clearing a
        // department that was set counts as a change.
        if (isIDChanged(deprtID, oldDeprtID)) {
            inputJSON.setIsDepartmentChanged(true);
            updateDeptForUsers(userID, deprtID, moveAssetsAlso, dObj, oldDeprtID);
        }
    }

    public Boolean isIDChanged(Long newID, Long oldID) throws Exception {
        // True when exactly one ID is null, or when both are set and differ. For example, (5,
        // null) gives true, while (null, null) and (5, 5) give false. The null checks come first,
        // so equals is reached only when both are non-null.
        return (newID != null || oldID != null) && (newID == null && oldID != null || newID != null && oldID == null || !newID.equals(oldID));
    }

    private void requesterAddHandler(DataObject dObj, APIRequest apiRequest) throws Exception {
        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        Boolean isAssetExplorer = ServiceDeskUtil.getInstance().isAssetBuild();
        // In asset builds, or when the requester may view only their own requests, the user's
        // UserManager rows are dropped from dObj. dObj must hold an AaaUser row.
        if (isAssetExplorer || inputJSON.has("requester_allowed_to_view") && inputJSON.getInt("requester_allowed_to_view") == UserAdminUtil.MANAGERROLE_OWN_REQUEST.intValue()) {
            dObj.deleteRows("UserManager", new Criteria(Column.getColumn("UserManager", "USERID"), dObj.getFirstRow("AaaUser").get("USER_ID"), QueryConstants.EQUAL));
        }
    }

    /**
     * Links the first AaaUser row to the first AaaContactInfo row. Both must already be in dObj.
     */
    void setContactInfo(DataObject dObj) throws Exception {
        Row row = new Row("AaaUserContactInfo");
        row.set("USER_ID", dObj.getFirstRow("AaaUser").get("USER_ID"));
        row.set("CONTACTINFO_ID", dObj.getFirstRow("AaaContactInfo").get("CONTACTINFO_ID"));
        dObj.addRow(row);
    }

    /**
     * Fills the AAA login, account, password and role rows of dObj for a user being saved. New
     * account rows are created only when dObj has no AaaAccount yet, and otherwise only the
     * password salt is refreshed.
     */
    /** setAccountInfo for the bean of a user entity's request (a UserBean, as the user handlers take it). */
    void setAccountInfo(EntityBeanObject inputJSON, DataObject dObj, Entity entity) throws Exception {
        setAccountInfo((UserBean) inputJSON, dObj, entity);
    }

    /**
     * A link at which the user of the request resets his password: a new reset id (uuid) on this server's
     * reset page, as the password mails make it (AuthenticationUtil).
     */
    public JSONObject generatePasswordResetLink(APIRequest apiRequest) throws Exception {
        return new JSONObject().put("password_reset_link", com.calvodex.servicedesk.utils.AuthenticationUtil.getPasswordResetLink(java.util.UUID.randomUUID().toString()));
    }

    private void setAccountInfo(UserBean inputJSON, DataObject dObj, Entity entity) throws Exception {
        Row aaaLoginRow = dObj.getFirstRow("AaaLogin");
        String domainName = inputJSON.getDomainName();
        if (domainName != null) {
            // The domain is stored upper-cased, and a missing domain is stored as "-".
            aaaLoginRow.set("DOMAINNAME", domainName.toUpperCase());
        } else {
            aaaLoginRow.set("DOMAINNAME", "-");
        }

        dObj.updateRow(aaaLoginRow);
        if (!dObj.containsTable("AaaAccount")) {
            Row aaaAcc = new Row("AaaAccount");
            aaaAcc.set("LOGIN_ID", dObj.getRow("AaaLogin").get("LOGIN_ID"));
            aaaAcc.set("SERVICE_ID", getServiceID("System"));
            aaaAcc.set("ACCOUNTPROFILE_ID", getAccAdminProfileID("Profile 2"));
            // created_time must be present. getJSONObject throws when the key is missing or is not
            // an object.
            aaaAcc.set("CREATEDTIME", inputJSON.getJSONObject("created_time").get("value"));
            dObj.addRow(aaaAcc);
            Row aaaAccStatus = new Row("AaaAccountStatus");
            // ACCOUNT_ID is read only after aaaAcc has been added to dObj, so the status row and
            // the password link below carry the same account id.
            aaaAccStatus.set("ACCOUNT_ID", aaaAcc.get("ACCOUNT_ID"));
            aaaAccStatus.set("EXPIREAT", new Long(-1L));
            aaaAccStatus.set("UPDATEDTIME", inputJSON.getJSONObject("created_time").get("value"));
            dObj.addRow(aaaAccStatus);
            Row aaaPass = dObj.getFirstRow("AaaPassword");
            // optString returns "" for an absent key, so this comparison never sees null. Only
            // REMOTEDATA input supplies its own salt and password, and other input takes the salt
            // from the request's transient value.
            if (inputJSON.optString("isFrom").equals("REMOTEDATA")) {
                aaaPass.set("SALT", inputJSON.optString("salt"));
                aaaPass.set("PASSWORD", inputJSON.optString("password"));
            } else {
                aaaPass.set("SALT", (String) APIContext.getAPIRequest().getTransientValue("SALT"));
            }
            aaaPass.set("PASSWDRULE_ID", getAaaPasswordRuleID("Normal"));
            aaaPass.set("PASSWDPROFILE_ID", getAaaPasswordProfileID("Profile 2"));
            aaaPass.set("CREATEDTIME", inputJSON.getJSONObject("created_time").get("value"));
            dObj.updateRow(aaaPass);
            Row aaaAccPwd = new Row("AaaAccPassword");
            aaaAccPwd.set("ACCOUNT_ID", aaaAcc.get("ACCOUNT_ID"));
            aaaAccPwd.set("PASSWORD_ID", aaaPass.get("PASSWORD_ID"));
            dObj.addRow(aaaAccPwd);
            Criteria pwdProfile = new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Profile 2", 0);
            DataObject pwdDataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("AaaPasswordProfile", pwdProfile);
            int expPeriod = -1;
            if (!pwdDataObject.isEmpty()) {
                Row passProfileRow = pwdDataObject.getRow("AaaPasswordProfile");
                expPeriod = ((Integer) passProfileRow.get("EXP_AFTER")).intValue();
            }
            Row aaaPwdStatus = new Row("AaaPasswordStatus");
            aaaPwdStatus.set("PASSWORD_ID", aaaPass.get("PASSWORD_ID"));
            aaaPwdStatus.set("UPDATEDTIME", inputJSON.getJSONObject("created_time").get("value"));
            // An expPeriod of -1 means either no "Profile 2" row was found or that value was
            // stored, and in both cases EXPIREAT is left unset.
            if (expPeriod != -1) {
                // The product up to seconds is int arithmetic and becomes long only at the 1000L
                // factor. For example, 90 days gives 90 * 86400 = 7,776,000 s, which is
                // 7,776,000,000 ms added to now.
                long expAt = System.currentTimeMillis() + expPeriod * 24 * 60 * 60 * 1000L;
                aaaPwdStatus.set("EXPIREAT", Long.valueOf(expAt));
            }
            dObj.addRow(aaaPwdStatus);
        } else {
            Row aaaPass = dObj.getFirstRow("AaaPassword");
            if (inputJSON.optString("isFrom").equals("REMOTEDATA")) {
                aaaPass.set("SALT", inputJSON.optString("salt"));
                aaaPass.set("PASSWORD", inputJSON.optString("password"));
            } else {
                // In the update path a missing transient salt leaves the stored password row
                // untouched.
                Object salt = APIContext.getAPIRequest().getTransientValue("SALT");
                if (salt != null) {
                    aaaPass.set("SALT", salt);
                    dObj.updateRow(aaaPass);
                }
            }
        }

        // These role steps run after the account rows exist, because each of them reads the first
        // AaaAccount row of dObj.
        if (dObj.containsTable("SDAuthorizedRole")) {
            setAccIDForSDAuthRoleTable(dObj);
        }
        if (dObj.containsTable("AaaAuthorizedRole") && isEsmDirectory(entity.getName())) {
            orgAdminRoleHandler(inputJSON, dObj);
        }
        if (!MDHSettings.getInstance().isMDHSetup() && "technician".equals(entity.getName())) {
            addOrDeleteOrgAdminInNonESM(inputJSON, dObj);
        }
    }

    /**
     * Loads the whole AaaPasswordProfile table once and caches it under a key tied to that table.
     * It returns the id whose NAME matches, or null when the table is empty or has no such name.
     */
    private Long getAaaPasswordProfileID(String profileName) throws Exception {
        Long toReturn = null;
        List tableNames = new ArrayList();
        tableNames.add("AaaPasswordProfile");
        DataObject aaaPasswdProfileDO = (DataObject) CacheManager.getCacheRepository().getFromCache("AAAPASSWORDPROFILE_DO", tableNames, true);
        if (aaaPasswdProfileDO == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaPasswordProfile"));
            sql.addSelectColumn(Column.getColumn("AaaPasswordProfile", "*"));
            aaaPasswdProfileDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("AAAPASSWORDPROFILE_DO", aaaPasswdProfileDO, tableNames);
        }
        if (aaaPasswdProfileDO != null && !aaaPasswdProfileDO.isEmpty()) {
            Row row = aaaPasswdProfileDO.getRow("AaaPasswordProfile", new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), profileName, 0));
            if (row != null)
                toReturn = (Long) row.get("PASSWDPROFILE_ID");
        }
        return toReturn;
    }

    /**
     * Same cached lookup as above, for AaaPasswordRule by NAME.
     */
    private Long getAaaPasswordRuleID(String ruleName) throws Exception {
        Long toReturn = null;
        List tableNames = new ArrayList();
        tableNames.add("AaaPasswordRule");
        DataObject aaaPasswdRuleDO = (DataObject) CacheManager.getCacheRepository().getFromCache("AAAPASSWORDRULE_DO", tableNames, true);
        if (aaaPasswdRuleDO == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
            sql.addSelectColumn(Column.getColumn("AaaPasswordRule", "*"));
            aaaPasswdRuleDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("AAAPASSWORDRULE_DO", aaaPasswdRuleDO, tableNames);
        }
        if (aaaPasswdRuleDO != null && !aaaPasswdRuleDO.isEmpty()) {
            Row row = aaaPasswdRuleDO.getRow("AaaPasswordRule", new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), ruleName, 0));
            if (row != null)
                toReturn = (Long) row.get("PASSWDRULE_ID");
        }
        return toReturn;
    }

    /**
     * Same cached lookup, for AaaAccAdminProfile by NAME.
     */
    private Long getAccAdminProfileID(String profileName) throws Exception {
        Long toReturn = null;
        List tableNames = new ArrayList();
        tableNames.add("AaaAccAdminProfile");
        DataObject aaaAccAdminDO = (DataObject) CacheManager.getCacheRepository().getFromCache("AAAACCADMINPROFILE_DO", tableNames, true);
        if (aaaAccAdminDO == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaAccAdminProfile"));
            sql.addSelectColumn(Column.getColumn("AaaAccAdminProfile", "*"));
            aaaAccAdminDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("AAAACCADMINPROFILE_DO", aaaAccAdminDO, tableNames);
        }
        if (aaaAccAdminDO != null && !aaaAccAdminDO.isEmpty()) {
            Row row = aaaAccAdminDO.getRow("AaaAccAdminProfile", new Criteria(Column.getColumn("AaaAccAdminProfile", "NAME"), profileName, 0));
            if (row != null)
                toReturn = (Long) row.get("ACCOUNTPROFILE_ID");
        }
        return toReturn;
    }

    /**
     * Same cached lookup, for AaaService by NAME.
     */
    private Long getServiceID(String serviceName) throws Exception {
        Long toReturn = null;
        List tableNames = new ArrayList();
        tableNames.add("AaaService");
        DataObject serNameDO = (DataObject) CacheManager.getCacheRepository().getFromCache("AAASERVICE_DO", tableNames, true);
        if (serNameDO == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaService"));
            sql.addSelectColumn(Column.getColumn("AaaService", "*"));
            serNameDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("AAASERVICE_DO", serNameDO, tableNames);
        }
        if (serNameDO != null && !serNameDO.isEmpty()) {
            Row serRow = serNameDO.getRow("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, 0));
            if (serRow != null)
                toReturn = (Long) serRow.get("SERVICE_ID");
        }
        return toReturn;
    }

    /**
     * Outside an MDH setup, holding SDAdmin grants SDOrgAdmin plus ownership of the default
     * helpdesk, and losing SDAdmin removes both. A grant is added only when no authorized-role row
     * exists, so a repeated save adds no duplicate.
     */
    private void addOrDeleteOrgAdminInNonESM(UserBean inputJSON, DataObject dObj) throws Exception {
        Long roleID = getRoleId("SDAdmin");
        Boolean isRoleExist = isDataExistInInput(roleID, inputJSON.getAssociatedRoles());
        if(isRoleExist.booleanValue() && !dObj.containsTable("AaaAuthorizedRole")){
            Row row = new Row("AaaAuthorizedRole");
            row.set("ACCOUNT_ID",dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
            row.set("ROLE_ID", getRoleId("SDOrgAdmin"));
            dObj.addRow(row);
            row = new Row("HelpDeskOwners");
            row.set("HELPDESKID", MDHSettings.getInstance().getDefaultHelpdeskId());
            row.set("OWNEDBY",dObj.getFirstRow("AaaUser").get("USER_ID"));
            dObj.addRow(row);
        }else if(!isRoleExist.booleanValue() && dObj.containsTable("AaaAuthorizedRole")){
            // This deletion goes straight through ResourcesUtil rather than through dObj.
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"),dObj.getFirstRow("AaaUser").get("USER_ID"),0));
            dObj.deleteRows("AaaAuthorizedRole",new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"),dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID"),0));
        }
    }

    /**
     * Points every SDAuthorizedRole row at the single account in dObj.
     */
    private void setAccIDForSDAuthRoleTable(DataObject dObj) throws Exception {
        Iterator itr = dObj.getRows("SDAuthorizedRole");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            row.set("ACCOUNT_ID", dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
            dObj.updateRow(row);
        }
    }

    /**
     * The caller ensures an AaaAuthorizedRole row exists. It is kept as SDOrgAdmin only for an org
     * admin with an account, and is deleted otherwise.
     */
    private void orgAdminRoleHandler(UserBean inputJSON,DataObject dObj) throws Exception{
        if(inputJSON.isOrgAdmin() && dObj.containsTable("AaaAccount")){
            Row orgRow = dObj.getFirstRow("AaaAuthorizedRole");
            orgRow.set("ACCOUNT_ID",dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
            orgRow.set("ROLE_ID",getRoleId("SDOrgAdmin"));
            dObj.updateRow(orgRow);
        }else{
            Row orgRow = dObj.getFirstRow("AaaAuthorizedRole");
            dObj.deleteRow(orgRow);
        }
    }

    /**
     * Expects PortalUsers and AaaUser rows in dObj. Queue rows are rewritten to the portal user's
     * USERID before sites and roles are handled.
     */
    public void technicianAddHandler(DataObject dObj,APIRequest apiRequest) throws Exception {
        dObj.getRow("AaaUser").get("USER_ID");
        UserBean inputJSON = (UserBean) apiRequest.inputData.getCurrentBeanObject();
        if (dObj.containsTable("Queue_Technician")) {
            Iterator itr = dObj.getRows("Queue_Technician");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                row.set("TECHNICIANID", dObj.getFirstRow("PortalUsers").get("USERID"));
                dObj.updateRow(row);
            }
        }
        if (dObj.containsTable("UserSiteMapping")) {
            associateSites(dObj, inputJSON);
        }
        portalTechnicianTableChanges(dObj, inputJSON);
        handleUserRoleDetails(dObj,apiRequest);
    }

    /**
     * Adds the PortalTechnicians row if dObj has none and otherwise updates it. Either way it
     * copies ID and USERID from the first PortalUsers row.
     */
    private void portalTechnicianTableChanges(DataObject dObj, EntityBeanObject inputJSON) throws Exception{
        Row techRow = null;
        Boolean isAdd = true;
        if(!dObj.containsTable("PortalTechnicians")){
            techRow = new Row("PortalTechnicians");
        }else{
            techRow = dObj.getFirstRow("PortalTechnicians");
            isAdd = false;
        }
        techRow.set("ID",dObj.getFirstRow("PortalUsers").get("ID"));
        techRow.set("USERID",dObj.getFirstRow("PortalUsers").get("USERID"));
        if(isAdd){
            dObj.addRow(techRow);
        }else{
            dObj.updateRow(techRow);
        }
    }

    /**
     * ESM directory entities get user-department history only, and others also get CI history. An
     * empty history gives an empty array.
     */
    public JSONObject[] getCIHistoryJSON(APIRequest apiRequest, Entity entity) throws Exception {
        JSONArray jArray = null;
        if (isEsmDirectory(entity.getName())) {
            jArray = CMDBUtil.getInstance().getUserDeptHistory(null, apiRequest.inputData.getEntityId(), true);
        } else {
            jArray = CMDBUtil.getInstance().getUDAndCIHistory(null, apiRequest.inputData.getEntityId(), true);
        }
        int len = jArray.length();
        JSONObject[] history = new JSONObject[len];
        for (int i = 0; i < len; i++) {
            history[i] = jArray.getJSONObject(i);
        }
        return history;
    }

    /**
     * Accepts a single "technician" object with an entity id, a "technicians" array, or a list of
     * entity ids with an optional shared "technician" object. Any other input is rejected.
     */
    public APIResult changeAsTechnicianHandler(APIRequest apiRequest) throws Exception{
        APIResult result = null;
        try{
            Long entityID = null;
        JSONArray inputArray = new JSONArray();
        JSONObject inputJSON = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON() : new JSONObject();
        JSONObject tempJSON = new JSONObject();
        Long userID = apiRequest.inputData.getEntityId();
        Long []userIDs = apiRequest.inputData.getEntityIDs();
         if (inputJSON.has("technician") && userID != null) {
             inputJSON = inputJSON.getJSONObject("technician");
             inputJSON.put("id", apiRequest.inputData.getEntityId());
             inputArray.put(inputJSON);
         } else if (inputJSON.has("technicians")) {
             inputArray = inputJSON.getJSONArray("technicians");
         } else if (userIDs != null && userIDs.length > 0) {
             // the shared "technician" object serves as a template for every listed id
             if(inputJSON.has("technician")){
                 inputJSON = inputJSON.getJSONObject("technician");
                 // Copies the template's keys so that each entry gets its own object rather than
                 // the shared one.
                 tempJSON = new JSONObject(inputJSON,JSONObject.getNames(inputJSON));
             }
             for(Long id : userIDs){
                 JSONObject copyJSON = new JSONObject();
                 copyJSON.put("id",id);
                 inputArray.put(copyJSON);
             }
         } else {
             throw new SDPAPIException("apicodes.4001", 4001, "change_as_technician");
         }
        int inputSize = inputArray.length();
        EntityMessages messages = null;
        for (int i = 0; i < inputSize; i++) {
            // Each entry runs in its own transaction. A failure is recorded in messages and the
            // loop moves on to the next entry, and endTxn runs in the finally block either way.
            apiRequest.beginTxn();
            try {
                inputJSON = inputArray.getJSONObject(i);
                entityID = inputJSON.getLong("id");
                messages = new EntityMessages(entityID);
                // An entry carrying nothing but its id is replaced by a fresh copy of the shared
                // template with that id put back. The template is only filled when a bare id list
                // comes with a "technician" object, so entries from a "technicians" array keep
                // their own fields.
                if(inputJSON.length() == 1 && tempJSON.length() > 0){
                    inputJSON = new JSONObject(tempJSON,JSONObject.getNames(tempJSON));
                    inputJSON.put("id", entityID);
                }
                // A license is needed only when the user already has a login or a non-null
                // login_name is being supplied. A user without either can be converted without
                // one.
                if (((getLoginIDForUserID(entityID) != null) || (inputJSON.has("login_name") && !inputJSON.isNull("login_name"))) && !isLicenseCountAvailable()) {
                    throw new SDPAPIException("sdp.api.user.license.technician.unavailable",
                            Integer.valueOf(UserAdminUtil.getInstance().getTechnicianCount()), 7001, "Technician add");
                }
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !isSiteAdminAllowedForUser(entityID)) {
                    throw new SDPAPIException("sdp.api.exception.unauthorized.for.change.as.technician",
                            4002, "Change_as_technician");
                }

                handleTechnicianEntries(entityID);
                // Records the manual change from User to Technician in the user-department history
                // before the update call.
                ArrayList arrayList = new ArrayList(Arrays.asList(new String[]{"Technician", "User", "sdp.history.manual"}));
                MDHThreadLocal.setAdditionalInfo("isUserHistoryInfo", "true");
                CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, entityID, "UserDeptHistory"
                        , 2, null, arrayList, 0);
                MDHThreadLocal.removeAdditionalInfo("isUserHistoryInfo");

                // Marks the nested technician update as an internal call for the duration of that
                // call.
                MDHThreadLocal.setAdditionalInfo("isInternalCall", "true");
                APIRequest request =SDPAPIUtil.invokeAPICall("technician",
                        entityID,
                        EntityOperation.UPDATE ,
                        inputJSON,
                        null,null,
                       null,
                        false,true,false,
                        apiRequest.userId,true,null,false);
                JSONObject response = request.er.getResultJSON(EntityOperation.UPDATE);
                MDHThreadLocal.removeAdditionalInfo("isInternalCall");
                if(response != null && response.has("response_status")){
                    JSONObject resJSON = response.getJSONObject("response_status");
                    // The transaction is committed only when response_status has a status other
                    // than "failed". On failure the technician cache entry is dropped, and the
                    // first message is rethrown so the catch below records it against this entry.
                    if(resJSON.has("status") && !"failed".equals(resJSON.getString("status"))){
                        apiRequest.commitTxn();
                    }else{
                        MDHUsers.getInstance().removeFromUserCache("PORTAL_TECHNICIANS_CACHE", "PortalTechnicians",entityID,MDHThreadLocal.getHelpdesk());
                        if(resJSON.has("messages")) {
                            JSONArray mesArray = resJSON.getJSONArray("messages");
                            if(mesArray != null && mesArray.length() > 0){
                                JSONObject statusObj = mesArray.getJSONObject(0);
                                String msg = "-";
                                String field = "-";
                                if(statusObj.has("message")){
                                    msg = statusObj.getString("message");
                                }
                                if(statusObj.has("field")){
                                    field = statusObj.getString("field");
                                }
                                throw new SDPAPIException(msg,statusObj.getInt("status_code"),field);
                            }
                        }
                    }
                }
                result = request.result;
                UserAdminUtil.getInstance().updateDeletedTechCountForPortal(MDHThreadLocal.getHelpdesk());
            }
            catch (Exception e) {
                logger.log(Level.INFO, "Exception while change as technician : " +e.getMessage());
                logger.log(Level.INFO, "UserID : " +entityID);
                messages.addFailure(e);
                e.printStackTrace();
            }
            finally {
                apiRequest.er.addMessages(messages);
                apiRequest.endTxn();
            }
        }
        // With several entries, or when no entry produced a result, the answer is built from the
        // messages gathered in apiRequest.er.
        if (inputSize > 1 || result == null) {
            result = new APIResult(apiRequest.er);
        }
            return result;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in change as technican method : " +e.getMessage());
            e.printStackTrace();
            throw new SDPAPIException(4004, "change_as_technician");
        }
    }

	/**
	 * Only the first PortalUsers row is used, and its ID is reused for the PortalTechnicians row.
	 * Nothing is added when the user has no PortalUsers row.
	 */
	private void handleTechnicianEntries(Long userID) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
		sql.addSelectColumn(Column.getColumn("PortalUsers","*"));
		sql.setCriteria(new Criteria(Column.getColumn("PortalUsers","USERID"),userID,0));
	    DataObject dObj = DataAccessUtil.getInstance().get(sql);

		if(dObj != null && dObj.containsTable("PortalUsers")) {
			Row row = dObj.getFirstRow("PortalUsers");
			
			DataObject addDO = DataAccessUtil.getInstance().constructDataObject();
			Row techRow = new Row("PortalTechnicians");
			techRow.set("ID",row.get("ID"));
			techRow.set("USERID",userID);
			addDO.addRow(techRow);

			if(ServiceDeskUtil.getInstance().isAssetBuild()) {
				SelectQuery aaaSql = new SelectQueryImpl(Table.getTable("AaaUser"));
				aaaSql.addSelectColumn(Column.getColumn("AaaUser","*"));
				aaaSql.setCriteria(new Criteria(Column.getColumn("AaaUser","USER_ID"),userID,0));
				dObj = DataAccessUtil.getInstance().get(aaaSql);

				Row r_user_status = new Row("AaaUserStatus");
				r_user_status.set("USER_ID", userID);
				// On asset builds, the status time is taken from the user's creation time.
				r_user_status.set("UPDATEDTIME", dObj.getFirstValue("AaaUser","CREATEDTIME"));
				addDO.addRow(r_user_status);
			}
			ResourcesUtil.getInstance().add(addDO);
		}
	}

	/*      change as user              */
    public JSONObject changeAsUserHandler(APIRequest apiRequest) throws Exception {
		Long[] techIdArray = apiRequest.inputData.getEntityIDs();
        Long loggedInUserId = apiRequest.userId;
		
		if(MDHSettings.getInstance().isMDHSetup()) {
            // Portal owners are collected first so that a single error names all of them.
            ArrayList portalOwners = new ArrayList();
            for (Long techId : techIdArray) {
                if (techId != null && MDHSettings.getInstance().isPortalOwner(techId)) {
                    portalOwners.add(ServiceDeskUtil.getInstance().getUserName(techId));
                }
            }
            if (portalOwners.size() > 0) {
                throw new SDPAPIException("sdp.api.user.unable.to.move.portal.owner.requester", portalOwners, 4001, "Change as User");
            }
        }
        // Every ID is validated before any user is changed, so one rejected ID leaves the whole
        // batch untouched.
        for(Long techId : techIdArray) {
			if(loggedInUserId.equals(techId)){
			    throw new SDPAPIException("sdp.api.user.change.as.user.not.allowed.loggedin.technician", ServiceDeskUtil.getInstance().getUserName(techId), 4001, "Change as User");
            }
			// A site admin may not demote an SDAdmin, and may only demote technicians that share
			// the admin's logical sites.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
				if(UserAdminUtil.getInstance().isUserHasRole(techId, "SDAdmin")) {
                    throw new SDPAPIException("sdp.api.exception.cannot.change.sdadmin.as.user", 4002, "change as user");
                }
				if(!isTechniciansMatchWithLogicalSites(loggedInUserId, techId)) {
					throw new SDPAPIException("sdp.admin.technician.change.as.user.nositeaccess", 4002);
                }
			}
		}
        String[] technicianIds = new String[techIdArray.length];
        for(int i=0; i< techIdArray.length; i++) {
            technicianIds[i] = techIdArray[i].toString();
            UserUtil.getInstance().updateUser(null, null, "change_as_user", techIdArray[i]);
        }
		// With no IDs, nothing is changed and the call still reports success.
		if(technicianIds.length > 0) {
			// Login names are read before the move and the deletes below, which depend on them.
			List<Row> techRows = DCBundlingUtil.getInstance().getSDPLoginName(technicianIds);
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                Long loggedUID = apiRequest.userId;
                sdpBridge.moveTechniciansAsRequesters(technicianIds, loggedUID);
				if(MDHSettings.getInstance().isITHelpdesk()) {
					// When the DC server and plugin are enabled, the local user cleanup runs
					// before the bridge removes the same users.
					if(sdpBridge.isDCSeverAndPluginEnabled()) {
						deleteUserDetails(techRows, sdpBridge);
					}
					sdpBridge.deleteUserDetails(techRows);
				}
				sdpBridge.deleteTimerEntriesForTechnicians(technicianIds);
			}
			else {
				DCBundlingUtil.getInstance().deleteUserDetails(techRows, "delete");
			}
			handleUserTypeChangesHistory(technicianIds);
			removeTechnicianEntries(technicianIds);
            // In an MDH setup, portal owners were already rejected above, so owner rows are
            // cleared only outside MDH.
            if(!MDHSettings.getInstance().isMDHSetup()) {
			    deleteHelpdeskOwners(technicianIds);
            }
			UserAdminUtil.getInstance().updateDeletedTechCountForPortal(MDHThreadLocal.getHelpdesk());
		}
        JSONObject jObj = new JSONObject();
        jObj.put("response", "success");
        return jObj;
    }

	private void handleUserTypeChangesHistory(String[] technicianIds) throws  Exception{
		try{
            // The flag is visible to history code on this thread only while this loop runs. It is
            // removed in finally, even on failure, so later work on the thread does not see it.
            MDHThreadLocal.setAdditionalInfo("isUserHistoryInfo", "true");
			for(String techId: technicianIds) {
				ArrayList arrayList = new ArrayList();
				arrayList.add("User");
				arrayList.add("Technician");
				arrayList.add("sdp.history.manual");
				CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, new Long(techId), "UserDeptHistory", 2, null, arrayList, 0);
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while trying to add history for user status change : "+e.getMessage());
			e.printStackTrace();
			// A failure, including a non-numeric ID, is rethrown with only its message.
			throw new Exception(e.getMessage());
		}
        finally {
            MDHThreadLocal.removeAdditionalInfo("isUserHistoryInfo");
		}
	}

    private void deleteHelpdeskOwners(String[] technicianIds) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskOwners","OWNEDBY"),technicianIds,8));
    }

    public JSONObject modifyCIType(APIRequest apiRequest) throws Exception {

		Long[] techIdArray = apiRequest.inputData.getEntityIDs();
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();

		Long ciTypeID = null;
		if(inputJSON != null && inputJSON.has("user")) {
			inputJSON = inputJSON.getJSONObject("user");
            ciTypeID = inputJSON.getLong("citype_id");
		}
		// The target CI type must map to "User". Otherwise the request is rejected before any user
		// is touched.
		if(!"User".equals(CMDBUtil.getInstance().getCITypeOtherMapTo(ciTypeID))) {
			throw new SDPAPIException("sdp.api.user.invalid.citype", 4001);
        }
		// Checks and updates alternate per user, so a site-access failure midway leaves earlier
		// users already updated.
		for(int i=0; i< techIdArray.length; i++) {
			if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) {
				// Portal technicians are checked against logical sites. Everyone else goes through
				// the site-admin check.
				if(MDHUsers.getInstance().isPortalTechnician(techIdArray[i])) {
                    if(!isTechniciansMatchWithLogicalSites(APIContext.getLoggedInUserId(), techIdArray[i])) {
                        throw new SDPAPIException("sdp.api.user.modify.citype.nositeaccess", 4002);
                    }
                } else if(!isSiteAdminAllowedForUser(techIdArray[i])) {
					throw new SDPAPIException("sdp.api.user.modify.citype.nositeaccess", 4002);
				}
			}
			Long ciId = CMDBUtil.getInstance().getCIIDForUser(techIdArray[i]);
			// Users without a CI are skipped.
			if(ciId != null) {
				DataObject dObject = CMDBUtil.getInstance().getCIDetailsDo(ciId);
				DataObject ciDo = CMDBUtil.getInstance().handleCITypeChange(ciId, ciTypeID, dObject);
				ciDo = ResourcesUtil.getInstance().update(ciDo);
			}
		}
        JSONObject jObj = new JSONObject();
        jObj.put("response", "success");
        return jObj;
	}

	/*********************************** Associate Helpdesk Owners ****************************************/

    public JSONObject associateHelpdeskOwners(APIRequest apiRequest) throws Exception {

        JSONObject inputJSON = apiRequest.inputData.getInputJSON().getJSONObject("associate_owners");
        JSONObject jObj = new JSONObject();
        // Missing fields return a message instead of throwing, and the response carries no
        // response_status.
        if (!inputJSON.has("helpdeskid") || !inputJSON.has("owners")) {
            jObj.put("response", "[helpdeskid,owners] are mandatory field");
            return jObj;
        }
        Long helpdeskID = inputJSON.getLong("helpdeskid");
        JSONArray jArray = inputJSON.getJSONArray("owners");

        JSONObject oldPortalJSON = MDHSettings.getInstance().getAllHelpdeskDetails(helpdeskID);//get old details
        // An existing helpdesk with stored details gets a diff of its owners. Otherwise all given
        // owners are added as new.
        if(!inputJSON.getBoolean("is_new_helpdesk") && oldPortalJSON != null) {
            updatePortalOwners(inputJSON, oldPortalJSON);
        }
        else {
            associateHelpdeskOwners(inputJSON, apiRequest);
        }        

        JSONObject statusObj = new JSONObject();
        statusObj.put("status", "success");
        jObj.put("response_status", statusObj);
        return jObj;
    } 

    private void associateHelpdeskOwners(JSONObject inputJSON, APIRequest apiRequest) throws Exception {

        Long helpdeskID = inputJSON.getLong("helpdeskid");
        JSONArray jArray = inputJSON.getJSONArray("owners");
        ArrayList<Long> ownerList = getJSONArrayObjIDsList(jArray);
        // Each owner is committed on its own, so a failure partway keeps the earlier owners added.
        for(Long ownedBy : ownerList) {
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            Row rowObj = new Row("HelpDeskOwners");
            rowObj.set("HELPDESKID", helpdeskID);
            rowObj.set("OWNEDBY", ownedBy);
            dObj.addRow(rowObj);

            /* add the owner's CI details along with the owner entry */
            DataObject dObject = addUserCIDetails(ownedBy, helpdeskID);
            // The owner row and the owner's CI details are added in one call.
            dObj.merge(dObject);
            ResourcesUtil.getInstance().add(dObj);

            associateUserSiteMapping(dObject, ownedBy, helpdeskID);

            // Every new owner is given the SDAdmin, SDChangeManager and SDReleaseManager roles
            // through an internal user update.
            JSONObject inputJson = new JSONObject("{associated_roles:[{id:"+getRoleId("SDAdmin")+"},{id:"+getRoleId("SDChangeManager")+"},{id:"+getRoleId("SDReleaseManager")+"}]}");
            
            
            APIRequest apiReq = SDPAPIUtil.invokeAPICall("user", ownedBy, EntityOperation.UPDATE, new JSONObject("{technician:"+inputJson+"}"), null, "change_as_technician", null, false, true, false,MDHThreadLocal.getUserId(),true,null,false);
            JSONObject jObj = apiReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status");
            if(apiReq == null || jObj.optString("status").equals("failed")) {
                // The inner call's messages are copied to the outer request before failing, so the
                // caller sees the cause.
                apiRequest.er.addMessages(apiReq.er.getMessages());
                throw new SDPAPIException(jObj.getString("messages"), 4001);
            }
        }
    }

	private void updatePortalOwners(JSONObject portalJSON,JSONObject oldPortalJSON) throws Exception {

        // Only the first stored portal entry is compared.
        oldPortalJSON = oldPortalJSON.getJSONArray("portal_details").getJSONObject(0);
        Long helpdeskID = portalJSON.getLong("helpdeskid");

        // Both the stored and the requested owner lists must be present and non-empty, so a portal
        // is never left without owners.
        if (oldPortalJSON.isNull("owners") || portalJSON.isNull("owners")) {
            throw new SDPAPIException("mdh.instance.field.empty", MDHSettings.getInstance().getHelpdeskName(helpdeskID), 4001, "Portal Owner Update");
        }
        String statusName = null;
            if(portalJSON.optJSONObject("status") != null) {
            JSONObject statusDetails = portalJSON.getJSONObject("status");
            if(!statusDetails.isNull("internal_name")) {
                statusName = statusDetails.getString("internal_name");
            }
        }

        Boolean isAllUserAsReq = oldPortalJSON.has("is_alluser_as_requester") ? oldPortalJSON.optBoolean("is_alluser_as_requester") : null;
        JSONArray existingOwnersDetails =  oldPortalJSON.getJSONArray("owners");
        JSONArray newOwnersDetails =  portalJSON.getJSONArray("owners");
        if (existingOwnersDetails.length() <= 0 || newOwnersDetails.length() <= 0) {
            throw new SDPAPIException("mdh.instance.field.empty", MDHSettings.getInstance().getHelpdeskName(helpdeskID), 4001, "Portal Owner Update");
        }
        ArrayList<Long> existingOwners = getJSONArrayObjIDsList(existingOwnersDetails),
                        newOwners = getJSONArrayObjIDsList(newOwnersDetails);

        ArrayList<Long> addUserIDs = new ArrayList<Long>(newOwners);
        addUserIDs.removeAll(existingOwners);
        // This check uses the helpdesk's stored status, while the removal checks below use the
        // status sent in the request.
        if(MDHSettings.getInstance().isOrganizationAdmin() && !"New".equals(MDHSettings.getInstance().getHelpdeskStatus())) { //check for secondary owners add
            if(addUserIDs.contains(ServiceDeskUtil.getInstance().getUserId())) {
                throw new SDPAPIException("mdh.owners.orgadmin.add", 11051);
            }
        }         
        String name = null;
        // Excluded users are gathered into one comma-separated list so the error names all of
        // them.
        for(Long id : addUserIDs){
            if(isUserExcludedFromPortal(id)) {
                if(name == null) {
                    name = ServiceDeskUtil.getInstance().getUserName(id);
                } else {
                    name = name + ","+ServiceDeskUtil.getInstance().getUserName(id);
                }
            }
        } 
        if(name != null) {
            throw new SDPAPIException("sdp.api.exception.owner.in.excluded.list", name, 4001, "Portal Owner");
        }
        ArrayList<Long> removeUserIDs = new ArrayList<Long>();
        Long ownedBy = null;
        for(int l=0; l< existingOwners.size(); l++) {
            ownedBy = existingOwners.get(l);
            if(!newOwners.contains(ownedBy)) {
                // Owners may remove themselves only while the request status is "New".
                if(!"New".equals(statusName) && ownedBy.equals(ServiceDeskUtil.getInstance().getUserId())) {  //Check for owner remove(self) - owner can remove self if the helpdesk is being created
                    throw new SDPAPIException("mdh.owners.selfremove", 4002);
                }
                 removeUserIDs.add(ownedBy);
            }
        }

        int notMatchedUsers = 0; //remove users not matching new criteria, should not be considered in license
        ArrayList<Long> criteriaMatchedUsers = null;

        if(removeUserIDs.size() > 0) {
            if(!"New".equals(statusName) && MDHSettings.getInstance().isOrganizationAdmin()) {
                // Outside "New", an organization admin who is not an owner cannot remove owners.
                if(!existingOwners.contains(ServiceDeskUtil.getInstance().getUserId())) { //if the logged in user is not owner, throw msg to remove owners by owner only
                    throw new SDPAPIException("mdh.owners.remove", 11050);
                }
            }
            // Without an "is_alluser_as_requester" value, every removed owner frees a seat. When
            // it is false, only owners outside the dynamic user criteria free one. When it is
            // true, notMatchedUsers stays 0.
            if(isAllUserAsReq == null ) {
                notMatchedUsers = removeUserIDs.size();
            } else if (!isAllUserAsReq) {
                DataObject criteriaDO = getDynamicCriteriaDO(helpdeskID);
				Criteria cri = constructDynamicUserCriteria(criteriaDO, helpdeskID);
                if(criteriaDO != null && cri != null) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
                    query.addJoin(new Join("PortalUsers","SDUser",new String[] {"USERID"},new String[] {"USERID"},1));
                    query.addJoin(new Join("PortalUsers","UserDepartment",new String[] {"USERID"},new String[] {"USERID"},1));
                    query.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[] {"DEPTID"},new String[] {"DEPTID"},1));
                    query.addSelectColumn(Column.getColumn("PortalUsers","ID"));
                    query.addSelectColumn(Column.getColumn("PortalUsers","USERID"));
                    query.addSelectColumn(Column.getColumn("UserDepartment","USERID"));
                    query.addSelectColumn(Column.getColumn("UserDepartment","DEPTID"));
                    query.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
                    query.addSelectColumn(Column.getColumn("DepartmentDefinition","SITEID"));
                    cri = cri.and(new Criteria(Column.getColumn("PortalUsers","USERID"),removeUserIDs.toArray(),8)); // ids only to remove
                    // The criteria match is looked up against the default helpdesk's portal users,
                    // not against helpdeskID.
                    cri = cri.and(new Criteria(Column.getColumn("PortalUsers","HELPDESKID"),MDHSettings.getInstance().getDefaultHelpdeskId(),0));
					query.setCriteria(cri);

                    DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(query);
                    criteriaMatchedUsers = new ArrayList<Long>();
                    if(dObj.containsTable("PortalUsers")){
                        Row row = null;
                        Iterator it = dObj.getRows("PortalUsers");
                        while(it.hasNext()) {
                            row = (Row)it.next();
                            criteriaMatchedUsers.add((Long)row.get("USERID"));
                        }
                    }
                    notMatchedUsers = removeUserIDs.size() - criteriaMatchedUsers.size();
                }
            }
        }

        JSONObject json = portalJSON.optJSONObject("license_details");
        // Without licence details, the limit is taken as one technician.
        String newLicenseTechCount = "1";
        if(json != null && !json.equals(JSONObject.NULL)) {
            newLicenseTechCount = MDHLicense.getInstance().getLicenseDetails(json.getString("name"), helpdeskID).get("NoOfUsers").toString();
        }
        // Removed owners who stop counting as technicians free a licence seat. For example, 10
        // technicians with 3 owners removed, 1 of whom still matches the portal criteria, gives 10
        // - 2 = 8. Adding 2 owners who are not yet technicians then brings the count back to 10,
        // which is what the licence check sees.
        Long currentTechCount = (long)(MDHLicense.getInstance().getTechnicianCount(helpdeskID) - notMatchedUsers);



        for(Long ownerUserId : addUserIDs) { // for firsttime users - license must be applied here
            if(!MDHUsers.getInstance().isPortalTechnician(ownerUserId)) {
                currentTechCount++;//not a technician
            }
        }         
        // Owners are deleted only after the licence check passes, so a rejected update leaves the
        // owner list unchanged.
        if(!isLicenseAvailableToAssociatePortalOwners(currentTechCount, newLicenseTechCount)) {
            throw new SDPAPIException("mdh.technicians.exceed", 7001);
        } else { //update the users from criteria
            if(removeUserIDs.size() > 0) {
                deletePortalOwnerEntries(removeUserIDs);
                // Owners still matching the criteria keep their technician details. When all users
                // are requesters, no removed owner loses them.
                if(isAllUserAsReq == null || Boolean.FALSE.equals(isAllUserAsReq)) {
                    if(criteriaMatchedUsers != null) {
                        removeUserIDs.removeAll(criteriaMatchedUsers);
                    }
                    if(removeUserIDs.size() > 0) {
                        deletePortalOwnerTechDetails(removeUserIDs, helpdeskID);
                    }
                }
                // After the removeAll above, this loop covers only the owners that lost their
                // technician details, or every removed owner when all users are requesters.
                for(Long userId : removeUserIDs) {
                    MDHSettings.getInstance().removeUserDefaultPortal(userId);
                }
            }
        }
        // Additions are applied after removals. The notification receives the owner list as it was
        // before this update.
        changeUserAsPortalOwner(addUserIDs, helpdeskID);
        
        notifyPortalOwner(existingOwners, addUserIDs, helpdeskID, statusName);
	}

	/*
	 * Notify Portal Owner When a new Owner Added
	 */
	private void notifyPortalOwner(ArrayList<Long> existingOwners, ArrayList<Long> newlyAddedOwnerIDs, Long helpdeskID, String helpdeskStatus){
		// The email step may switch the thread-local instance, so the caller's instance is saved
		// here and restored in finally.
		Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			// Nothing is sent for an instance whose status is "New", or when no owners were added.
			if(!"New".equals(helpdeskStatus) && newlyAddedOwnerIDs.size() > 0){
				//Update Broadcast Tables
				String portalOwnerNames = "";
				for(Long ownerId : newlyAddedOwnerIDs) {
					// Names are joined with " , ", so owners 5 and 7 give "name5 , name7".
					portalOwnerNames = "".equals(portalOwnerNames) ? ServiceDeskUtil.getInstance().getUserName(ownerId) : portalOwnerNames + " , " + ServiceDeskUtil.getInstance().getUserName(ownerId);
				}
				JSONObject broadcastObj = new JSONObject();
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				String userName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
				JSONObject created_by = new JSONObject();
				created_by.put("id", userId);
				created_by.put("name", userName);
				JSONObject timeObj = new JSONObject();
				timeObj.put("value",System.currentTimeMillis());
				timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, new Long(System.currentTimeMillis()), "N/A"));
				// The plural message key is used when more than one owner was added.
				if(newlyAddedOwnerIDs.size() > 1) {
					broadcastObj.put("message", new com.adventnet.servicedesk.utils.SDResourceBundle(userId).getString("mdh.instance.notify.multiple.portalowner",new String[] {portalOwnerNames,MDHSettings.getInstance().getHelpdeskName(helpdeskID)}));
				}else {
					broadcastObj.put("message", new com.adventnet.servicedesk.utils.SDResourceBundle(userId).getString("mdh.instance.notify.portalowner",new String[] {portalOwnerNames,MDHSettings.getInstance().getHelpdeskName(helpdeskID)}));
				}
				broadcastObj.put("user", created_by);
				broadcastObj.put("created_time",timeObj);
				broadcastObj.put("broadcast_id", helpdeskID.toString());
				DataObject broadcastDO = ResourcesUtil.getInstance().constructDataObject();
				Row broadcastRow = new Row("BROADCAST_MESSAGES");
				broadcastRow.set("MESSAGE", broadcastObj.getString("message"));
				broadcastRow.set("CREATED_BY", userId);
				broadcastRow.set("CREATED_TIME", System.currentTimeMillis());
				broadcastRow.set("TYPE", "broad_cast_mesg");
				broadcastDO.addRow(broadcastRow);
				broadcastDO = ResourcesUtil.getInstance().add(broadcastDO);
				Long broadCastId = (Long) broadcastDO.getFirstValue("BROADCAST_MESSAGES", "ID");
				// broadcast_id first holds the instance ID and is overwritten here with the
				// generated ID of the stored BROADCAST_MESSAGES row, so the realtime payload and
				// the DynamicNotifications row both point at that row.
				broadcastObj.put("broadcast_id",broadCastId);

				//Push RealtimeNotification
				ArrayList logged_in_techs=new ArrayList();
				// Only existing owners who are logged in get the realtime message.
				for (int i=0; i < existingOwners.size(); i++)
				{
					Long technicianId = existingOwners.get(i);
					if(NotificationUtil.getInstance().isUserLoggedIn(technicianId.toString()))
					{
						logged_in_techs.add(technicianId.toString());
					}
				}

				ServiceDeskUtil.getInstance().populateSystemLog("BroadcastMessage", "-", "Broadcast message sent for instance owners", "-", 2, 1);

				Message messageObj=new Message(broadcastObj.toString(),0L,userId.toString(),"GeneralNotifications","broad_cast_mesg",broadCastId.toString());
				NotificationServlet.sendUserMessage(logged_in_techs, messageObj,userId.toString());

				//Push Dynamic Notification
				DataObject dObject=com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
				Row dynamicNotificationRow = new Row("DynamicNotifications");
				dynamicNotificationRow.set("MODULE","BROADCAST");
				dynamicNotificationRow.set("MODULEID",broadCastId);
				dynamicNotificationRow.set("NOTIFY_TYPE","broadcast_message");
				dynamicNotificationRow.set("NOTIFY_TIME", System.currentTimeMillis());
				dynamicNotificationRow.set("OWNERID",ServiceDeskUtil.getInstance().getSystemUser());
				dObject.addRow(dynamicNotificationRow);
				List<Row> rowsToDelete = new ArrayList<Row>();
				for (Long ownerUserId : existingOwners)
				{
					// The acting user gets no UserNotifications row.
					if(ownerUserId.equals(userId)) {continue;}
					Row userNotificationRow = new Row("UserNotifications");
					// The ID is copied from the parent row in the same DataObject, so one add call
					// below stores the notification and all user rows together.
					userNotificationRow.set("DYNAMICNOTIFICATIONID", dynamicNotificationRow.get("DYNAMICNOTIFICATIONID"));
					userNotificationRow.set("USERID", ownerUserId);
					Boolean isRead = false;
					// Owners already reached over the websocket get their row marked read and
					// dropped from addedDO. The push below runs only if addedDO still holds
					// UserNotifications rows.
					if(logged_in_techs.contains(ownerUserId.toString()))
					{
						isRead = true; 
						rowsToDelete.add(userNotificationRow);
					}
					userNotificationRow.set("ISREAD", isRead);
					dObject.addRow(userNotificationRow);
				}
				DataObject addedDO = ResourcesUtil.getInstance().add(dObject);
				for(Iterator deleteItr = rowsToDelete.iterator(); deleteItr.hasNext(); ) {
					Row userRow = (Row)deleteItr.next();
					addedDO.deleteRow(userRow);
				}
				if(!addedDO.isEmpty() && addedDO.containsTable("UserNotifications")) {
					NotificationActionInvoker.getInstance().pushNotification(dObject);
					if(dObject.containsTable("DynamicNotifications")) {
						NotificationOperationHandler.getInstance().updateUserNotificationsCache(dObject);
					}
				}

				//Send Notification Email
				if(NotificationStringParser.getInstance().isNotificationEnabled("EMail_Portalowner_On_New_Owner_Add")){
					String emailIds = null;
					for(Long ownerUserId : existingOwners)
					{  
						String emailId = ServiceDeskUtil.getInstance().getUserEMailID(ownerUserId);
						// The acting user and owners without an email address are left out of the
						// recipients.
						if(emailId != null && !ownerUserId.equals(ServiceDeskUtil.getInstance().getUserId())){
							emailIds = emailIds == null ? emailId : (emailIds + "," + emailId);
						}
					}
					if(emailIds != null)
					{
						String subToUser = NotificationFactory.getInstance().getNotificationConfigEntry("Notify_PortalOwner", "SUBJECT");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser, MDHSettings.getInstance().getHelpdeskName(helpdeskID), "InstanceName");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser, portalOwnerNames, "OwnerName");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser, userName, "AddedBy");

						String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry("Notify_PortalOwner", "CONTENT");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser, MDHSettings.getInstance().getHelpdeskName(helpdeskID), "InstanceName");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser, portalOwnerNames, "OwnerName");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser, userName, "AddedBy");

						// If this instance has no outgoing mail and the default instance has none
						// either, the thread-local instance is switched to the first active
						// instance that has mail. If none has mail, it stays on the last active
						// one checked. Otherwise the common-notification flag is set. Both are
						// undone at the restore below and in finally.
						if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
							if(!ServiceDeskUtil.getInstance().isDefaultHelpDeskOutgoingMailConfigured())
							{
								for(Iterator iterator = MDHSettings.getInstance().getAllHelpdeskNames().keySet().iterator(); iterator.hasNext();)
								{
									Object keyObj = iterator.next();
									Long portalId = (Long)keyObj;
									if(!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId))
									{
										MDHThreadLocal.setHelpdeskId(portalId);
										if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {break;}
									}
								}
							}
							else
							{
								MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
							}
						}
						String messageId = NotificationFactory.getInstance().sendMailNotification(emailIds, subToUser, mesgToUser, null, "text/html", null,null,new HashMap());
						// Restored before the notification record is written, so that record
						// belongs to the caller's instance and not to the one borrowed for
						// sending.
						MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
						if(messageId != null)
						{
							NotificationFactory.getInstance().populateNotificationTable(null,ServiceDeskUtil.getInstance().getUserId(),subToUser,
									portalOwnerNames+" added as owner in " +MDHSettings.getInstance().getHelpdeskName(helpdeskID)+" Instance." , 
									null,messageId,emailIds,null,null,null);
		
						}
					} 
				}
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "Error while sending notification to portal owners");
			e.printStackTrace();
		}finally {
			MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
			MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
		}
	}

	/*
	 * Removed portal owners are removed from SDUserProjectRoles and deleted as technicians of the instance
	 */
	private void deletePortalOwnerTechDetails(ArrayList<Long> removeUserIDs, Long helpdeskID) throws Exception{
		// Work runs in the target instance's context, and the previous one is reloaded in finally
		// even when the exception is rethrown.
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try{
			MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
			//Remove from SDUserProjectRoles
			String[] stringArray = new String[removeUserIDs.size()];
			for(int index = 0;index < removeUserIDs.size(); index++) {
				stringArray[index] = removeUserIDs.get(index).toString();
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), removeUserIDs.get(index), 0));
			}

			//Remove the technician records
			deleteTechnicianFromAction(stringArray, true);

		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally{ MDHThreadLocal.loadHelpdeskDetails(oldHelpDeskID);	}
	}	

	/**
	 * Returns null for a null ID, a missing cache or any error. Otherwise returns the instance's
	 * criteria tables, with DynamicUserCriteria sorted by ID in ascending order.
	 */
	public DataObject getDynamicCriteriaDO(Long helpdeskID){
		try{
			if(helpdeskID == null) {
				return null;
			}
			DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			if(dObject == null  || !dObject.containsTable("HelpDeskDetails")) {	return null;}
			Row rowObj = dObject.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, 0));
			List<String> tableNames = new ArrayList<>();
			tableNames.add("DynamicUserCriteria");
			tableNames.add("UserCriteriaSiteValues");
			tableNames.add("UserCriteriaDepartmentValues");
			dObject = dObject.getDataObject(tableNames, rowObj);
			if(dObject.containsTable("DynamicUserCriteria")) {
				dObject.sortRows("DynamicUserCriteria",new SortColumn[] { new SortColumn(Column.getColumn("DynamicUserCriteria", "ID"), true) });
			}
			return dObject;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	private void deletePortalOwnerEntries(ArrayList<Long> removeUserIDs) throws Exception{
		Criteria cri = new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), removeUserIDs.toArray(), 8);
		ResourcesUtil.getInstance().delete(cri);
	}

	/**
	 * Every user is converted before any HelpDeskOwners row is stored. If one conversion throws,
	 * no owner rows are added, but users converted earlier stay converted.
	 */
	private void changeUserAsPortalOwner(ArrayList<Long> userIDs, Long helpdeskID) throws Exception{
		DataObject dOb = ResourcesUtil.getInstance().constructDataObject();
		for(Long userID : userIDs) {
			addOrUpdatePortalOwnerEntry(userID);
			Row rowObj = new Row("HelpDeskOwners");
			rowObj.set("HELPDESKID", helpdeskID);
			rowObj.set("OWNEDBY", userID);
			dOb.addRow(rowObj);
		}
		ResourcesUtil.getInstance().add(dOb);
	}

	/**
	 * The instance comes from the thread-local, not from a parameter, and must be set.
	 */
	private void addOrUpdatePortalOwnerEntry(Long userId) throws Exception{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if(helpdeskId == null){throw new Exception("Servicedesk instance ID cannot be NULL.");}

		/* Collect the user CI and site association rows for the new portal owner */
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		// Users that are already technicians of this instance skip the requester CI handling
		Boolean isPortalTech =  MDHSettings.getInstance().isPortalTechnicianAlreadyExist(userId);
		if(!isPortalTech){
			Boolean isUserAlreadyExists = isPortalRequesterAlreadyExist(userId, helpdeskId);
			Boolean isUserDeleted = isPortalRequesterDeleted(userId, helpdeskId);

			// A requester new to this instance gets a user CI. A deleted one gets a new CI, is
			// reactivated and gets department links. An existing active requester gets only the
			// site mapping.
			if(!isUserAlreadyExists && !isUserDeleted){
				DataObject dObj = addUserCIDetails(userId, helpdeskId);
				dObject.merge(dObj);
			}else if(isUserDeleted){
				JSONObject jObj = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("orguser"),userId);
				String ciName = jObj.get("name").toString();
				Long siteID = null;
				Long ciid=null;
				if(jObj.isNull("department") || !(jObj.length() > 0)){

				}
				else{
					JSONObject tempJSON = jObj.getJSONObject("department");
					if(!tempJSON.isNull("site")) {
						siteID = tempJSON.getJSONObject("site").getLong("id");
					}
				}
				Long ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
				DataObject dObj = CMDBUtil.getInstance().addCIDetails(ciName, ciTypeID, siteID);
				Row rowObj = dObj.getFirstRow("CI");
				rowObj.set("DESCRIPTION", DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0), "DESCRIPTION"));
				dObj.updateRow(rowObj);
				dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().add(dObj);
				ciid = (Long)dObj.getFirstValue("CI", "CIID");

				Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId,0);
				UpdateQuery uQuery = new UpdateQueryImpl("PortalUsers");
				uQuery.setCriteria(cri);
				uQuery.setUpdateColumn("CIID", ciid);
				uQuery.setUpdateColumn("STATUS", "ACTIVE");
				ResourcesUtil.getInstance().update(uQuery);


				DataObject deptDObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
				// getUserCIID runs after the PortalUsers update, so it reads the CIID just
				// created.
				deptDObj = CMDBUtil.getInstance().addUserDeptRelationships(deptDObj, UserAdminUtil.getInstance().getUserDepartment(userId), getUserCIID(userId));

				if(deptDObj != null && !deptDObj.isEmpty()){
					dObject.merge(deptDObj);
				}
			}

		}
		// Site mapping is added on every path, including users who are already technicians.
		associateUserSiteMapping(dObject,userId,helpdeskId);
		ResourcesUtil.getInstance().add(dObject);

		SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectRoles"));
		sql.addSelectColumn(Column.getColumn("ProjectRoles","ROLEID"));
		sql.addSelectColumn(Column.getColumn("ProjectRoles","ROLENAME"));
		sql.addSelectColumn(Column.getColumn("ProjectRoles","ISDELETED"));
		Criteria cri = new Criteria(Column.getColumn("ProjectRoles", "ROLENAME"),"Project Admin", 0);
		cri = cri.and(new Criteria(Column.getColumn("ProjectRoles", "HELPDESKID"), helpdeskId, 0));
		sql.setCriteria(cri);
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		APIRequest apiReq = null;
		// Grants three admin roles. Project Admin of this instance is added only when the Projects
		// module is enabled.
		JSONObject inputJson = new JSONObject("{associated_roles:[{id:"+getRoleId("SDAdmin")+"},{id:"+getRoleId("SDChangeManager")+"},{id:"+getRoleId("SDReleaseManager")+"}]}");
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
			JSONObject jObj = new JSONObject();
			jObj.put("id", dObj.getFirstValue("ProjectRoles","ROLEID"));
			inputJson.put("project_roles",jObj);
		}
		// Existing technicians are updated directly. Other users are converted through the user
		// update with change_as_technician.
		if(isPortalTech){
			apiReq = SDPAPIUtil.invokeAPICall("technician", userId, EntityOperation.UPDATE, inputJson, null, null, null, false, true, false, MDHThreadLocal.getUserId(), true, null, false);
		}else{
			apiReq = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.UPDATE, new JSONObject("{technician:"+inputJson+"}"), null, "change_as_technician", null, false, true, false, MDHThreadLocal.getUserId(), true, null, false);
		}
		// A null request fails with 4004. A response status of "failed" fails with 4001 and
		// carries the API messages.
		if(apiReq == null){
			logger.log(Level.INFO,"Error while adding portal owners");
			throw new SDPAPIException(4004);
		}
		JSONObject resultObj = apiReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status");
		if(resultObj.optString("status").equals("failed")){
			logger.log(Level.INFO,"Exception occurred while adding portal owner : "+resultObj.get("messages").toString());
			throw new SDPAPIException(resultObj.get("messages").toString(),4001);
		}
	}

	/**
	 * Builds the CI, per-parent-type and PortalUsers rows for a user in one DataObject and returns
	 * it without saving. If the User CI type has no id, the empty DataObject is returned.
	 */
	public DataObject addUserCIDetails(Long userId, Long helpdeskID) throws Exception
	{
		DataObject dObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
		Long ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
		
		if(ciTypeID != null)
		{
			Row rowObj = null;
			Long deptID = null;
			rowObj = new Row("CI");
			rowObj.set("CINAME", ServiceDeskUtil.getInstance().getUserName(userId));
			rowObj.set("CITYPEID", ciTypeID);
			
			DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
			if(userDO.containsTable("DepartmentDefinition"))
			{
				rowObj.set("SITEID", userDO.getFirstValue("DepartmentDefinition","SITEID"));
				deptID = (Long) userDO.getFirstValue("DepartmentDefinition","DEPTID");
			}
			
			rowObj.set("DESCRIPTION", userDO.getFirstValue("AaaUser","DESCRIPTION"));
			dObject.addRow(rowObj);
			// The same CIID from the CI row links every parent-type row and the PortalUsers row.
			Object ciID = dObject.getFirstRow("CI").get("CIID");
			
			Vector ciTypeIDs = CMDBUtil.getInstance().getParentCITypeIds(ciTypeID, null);
			for (int i = 0; i < ciTypeIDs.size(); i++)
			{
				String tableName = CMDBUtil.getCITypeTableName((Long) ciTypeIDs.get(i));
				rowObj = new Row(tableName);
				rowObj.set("CIID", ciID);
				dObject.addRow(rowObj);
			}

			rowObj = new Row("PortalUsers");
			rowObj.set("CIID", ciID);
			rowObj.set("USERID", userId);
			rowObj.set("HELPDESKID", helpdeskID);
			dObject.addRow(rowObj);
			
			if(deptID != null)
			{
				// Generated values are filled first so that the CIID read from PortalUsers can be
				// used for the department relationship rows.
				dObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().fillGeneratedValues(dObject);
				DataObject deptDObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
				deptDObj = CMDBUtil.getInstance().addUserDeptRelationships(deptDObj, deptID, (Long) dObject.getFirstRow("PortalUsers").get("CIID"));
				if(deptDObj != null && !deptDObj.isEmpty())
				{
					dObject.merge(deptDObj);
				}
			}
		}
		return dObject;
	}

	/**
	 * True only when a RESIGNED PortalUsers row exists for this user and helpdesk.
	 */
	boolean isPortalRequesterDeleted(Long userId, Long helpdeskId) throws Exception
	{
		Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", QueryConstants.EQUAL));

		DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData("PortalUsers", cri);
		return dObject.containsTable("PortalUsers");
	}

	private void associateUserSiteMapping(DataObject dObject, Long userID, Long helpdeskID) throws Exception
	{
		ArrayList<Long> siteIDs = new ArrayList<Long>();
		// The null entry makes the no-site mapping part of the set, along with every active site.
		siteIDs.add(null);
		Map siteMap = ServiceDeskUtil.getInstance().getAllActiveSites();

		if (siteMap != null && siteMap.size() > 0)
		{
			for (Object siteID: siteMap.keySet())
			{
				siteIDs.add(Long.valueOf(siteID.toString()));
			}
		}

		Criteria cri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userID, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("UserSiteMapping", "SITEID"), siteIDs.toArray(), QueryConstants.IN);
		cri = cri.and(Column.getColumn("UserSiteMapping", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);

		DataObject dObj = ResourcesUtil.getInstance().get("UserSiteMapping", cri);
		// Only missing user/site pairs are added to the caller's dObject. If the lookup returns
		// null, nothing is added.
		if (dObj != null)
		{
			Row rowObj = null;
			for(Long siteID : siteIDs)
			{
				rowObj = dObj.getRow("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteID, QueryConstants.EQUAL));
				if(rowObj == null)
				{
					rowObj = new Row("UserSiteMapping");
					rowObj.set("USERID", userID);
					rowObj.set("SITEID", siteID);
					rowObj.set("HELPDESKID", helpdeskID);
					dObject.addRow(rowObj);
				}
			}
		}
	}

	public DataTransferObject associatePortalUsers(JSONObject requesterDetails) throws Exception
	{
		DataTransferObject dto = new DataTransferObject();
		TransactionManager txnMgr = ResourcesUtil.getInstance().getUserTransaction();
		
		// The flag is read with getBoolean, so a request without "is_alluser_as_requester" fails
		// here, before any helpdesk context is switched.
		boolean isAllUserRequester = requesterDetails.getBoolean("is_alluser_as_requester");
		// When not every user is a requester, a non-null "requester_conditions" array is required,
		// since the criteria rows are rebuilt from it later.
		if(!isAllUserRequester && (!requesterDetails.has("requester_conditions") || requesterDetails.optJSONArray("requester_conditions") == null))
		{
			throw new SDPAPIException("mdh.instance.field.empty", "'requester_conditions'", 11011, new ArrayList<>());
		}
		
		if(!isAllUserRequester && requesterDetails.has("requester_conditions"))
		{
			JSONArray reqConditions = requesterDetails.getJSONArray("requester_conditions");
			ArrayList<Long> inList = new ArrayList<>();
			ArrayList<Long> exList = new ArrayList<>();
			
			for(int i =0; i < reqConditions.length(); i++)
			{
				String logicOperator = reqConditions.getJSONObject(i).getString("logical_operator");
				if("User".equals(reqConditions.getJSONObject(i).get("field")))
				{
					// Each matching "User" condition replaces the earlier list, so only the last
					// "is" list and the last other-condition list are checked below.
					if("is".equals(reqConditions.getJSONObject(i).get("condition")))
					{
						inList = convertJSONArrayToList(reqConditions.getJSONObject(i).getJSONArray("values"));
					}
					else
					{
						exList = convertJSONArrayToList(reqConditions.getJSONObject(i).getJSONArray("values"));
					}
				}
				
				// Only "AND", "OR" and "-" are accepted; the check runs for every condition, not
				// only "User" ones.
				if(!(logicOperator.equals("AND") || logicOperator.equals("OR") || logicOperator.equals("-")))
				{
					throw new SDPAPIException("mdh.instance.field.unknown", "'logical_operator' for requester condtitions", 11011, new ArrayList<>());
				}
			}
			
			// retainAll changes inList to the intersection; any user that is both included and
			// excluded rejects the request.
			inList.retainAll(exList);
			if(!inList.isEmpty())
			{
				throw new SDPAPIException("sdp.api.exception.same.users.in.include.exclude",4001);
			}
			
			ArrayList<Long> hdOwners = MDHSettings.getInstance().getHelpdeskOwnerIds(MDHThreadLocal.getHelpdesk());
			String name = null;
			// Every excluded helpdesk owner is gathered into one comma-separated name string, so
			// the error reports all of them at once.
			for(Long id : hdOwners)
			{
				if(exList.contains(id.toString()))
				{
					if(name == null)
					{
						name = ServiceDeskUtil.getInstance().getUserName(id);
					}
					else
					{
						name += ","+ServiceDeskUtil.getInstance().getUserName(id);
					}
				}
			}
			
			if(name != null)
			{
				throw new SDPAPIException("sdp.api.exception.cannot.add.owners.in.exclude.list", name, 4001, "Exclude_List");
			}
		}
		
		DataObject criteriaDO = null;
		Boolean old_isAllUserAsReq = null;
		Boolean new_isAllUserAsReq = null;
		Criteria cri = null;
		JSONArray criteriaDetails = null;
		Boolean isExceptionOccurs = false;
		
		// The caller's helpdesk and user are saved because loadHelpdeskDetails switches the thread
		// context; the outer finally restores both.
		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
		Long oldUserID = MDHThreadLocal.getUserId();
		
		try
		{
			Long helpdeskID = requesterDetails.getLong("id");
			MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
			JSONObject oldRequesterDetails = MDHSettings.getInstance().getAllHelpdeskDetails(helpdeskID).getJSONArray("portal_details").getJSONObject(0);
			// Returns an empty dto when the stored details have the flag key but opt gives null
			// for it.
			if(!(!oldRequesterDetails.has("is_alluser_as_requester") || oldRequesterDetails.opt("is_alluser_as_requester") != null))
			{
				return dto;
			}

			if(requesterDetails.opt("is_alluser_as_requester") == null)
			{
				return dto;
			}
			
			// Get the new configuration and old configuration
			old_isAllUserAsReq = (oldRequesterDetails.has("is_alluser_as_requester")) ? oldRequesterDetails.getBoolean("is_alluser_as_requester") : null;
			new_isAllUserAsReq = requesterDetails.getBoolean("is_alluser_as_requester");
			
			if(!new_isAllUserAsReq)
			{
				criteriaDetails = requesterDetails.getJSONArray("requester_conditions");
			}
			
			try
			{
				txnMgr.begin();
				// With the flag unchanged and true, nothing is written. With it unchanged and
				// false, the old criteria are deleted and rebuilt from the request.
				if (new_isAllUserAsReq.equals(old_isAllUserAsReq))
				{
					if (!new_isAllUserAsReq)
					{
						cri = new Criteria(Column.getColumn("DynamicUserCriteria", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
						ResourcesUtil.getInstance().delete(cri);
	
						updateRequesterConfiguration(helpdeskID, Boolean.FALSE);
						criteriaDO = addRequesterCriteria(criteriaDetails, helpdeskID);
					}
				}
				else if (new_isAllUserAsReq)
				{
					updateRequesterConfiguration(helpdeskID, Boolean.TRUE);
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DynamicUserCriteria", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
				}
				else
				{
					updateRequesterConfiguration(helpdeskID, Boolean.FALSE);
					criteriaDO = addRequesterCriteria(criteriaDetails, helpdeskID);
				}
				// Set last in the try, so any exception leaves the error status and the finally
				// rolls back.
				dto.statusCode = HttpServletResponse.SC_OK;
			}
			catch (Exception e)
			{
				isExceptionOccurs = true;
				e.printStackTrace();
				dto.statusCode = 11001;
				dto.message = new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId()).getString("mdh.instance.requesters.error");

				//Re-throwing the exception
				throw e;
			}
			finally
			{
				try
				{
					// The commit or rollback choice rests only on statusCode. A failing commit or
					// rollback is only printed.
					if (dto.statusCode != HttpServletResponse.SC_OK)
					{
						txnMgr.rollback();
					}
					else
					{
						txnMgr.commit();
						dto.statusCode = HttpServletResponse.SC_OK;
						dto.message = "success";
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// User import runs after the commit, outside the transaction, so a failure there does
			// not undo the configuration change.
			if (!isExceptionOccurs)
			{
				if (new_isAllUserAsReq)
				{
					dto = addAllOrganizationUserAsReq(helpdeskID);
				}
				else
				{
					dto = associateUsers(criteriaDO, helpdeskID);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			dto.statusCode = 11001;
			dto.message = new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId()).getString("mdh.instance.requesters.error");
		}
		finally
		{
			MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
			MDHThreadLocal.setUserId(oldUserID);
		}
		return dto;
	}

	private DataTransferObject addAllOrganizationUserAsReq(Long helpdeskID) throws Exception
	{
		DataTransferObject dto = new DataTransferObject();
		dto.statusCode = HttpServletResponse.SC_OK;

		// Retrieve the list of active organization/user who are not requester for the helpdesk
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
		subQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		Criteria sCriteria = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
		sCriteria = sCriteria.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		sCriteria = sCriteria.and(Column.getColumn("PortalUsers", "CIID"), null, QueryConstants.NOT_EQUAL);
		subQuery.setCriteria(sCriteria);
		DerivedColumn columnObj = new DerivedColumn("USERID", subQuery);
		Criteria cri = new Criteria(Column.getColumn("SDUser", "USERID"), columnObj, QueryConstants.NOT_IN);
		cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));

		query.setCriteria(cri);
		DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData(query);
		// With no such users, the dto is SC_OK with no message.
		if(dObject.containsTable("SDUser"))
		{
			Row rowObj = null;
			ArrayList<Long> userIDs = new ArrayList<>();
			for (Iterator it = dObject.getRows("SDUser"); it.hasNext();)
			{
				rowObj = (Row) it.next();
				userIDs.add((Long) rowObj.get("USERID"));
			}

			logger.log(Level.INFO,"Starting to add user list in portal");
			// The thread-local flag is set for the duration of importUsersIntoPortal and removed
			// only after the import succeeds.
			MDHThreadLocal.setAdditionalInfo("isNeedToUpdateSite", true);

			try
			{
				importUsersIntoPortal(userIDs);
				//Clearing the Verify User List
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("VerifyUsers","ID"),null,QueryConstants.NOT_EQUAL));
				dto.statusCode = HttpServletResponse.SC_OK;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				dto.statusCode = 11001;
				dto.message = new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId()).getString("mdh.instance.requesters.error");

				//Re-throwing the exception to retrieve it in an upper catch block
				throw e;
			}
			finally
			{
				if(dto.statusCode == HttpServletResponse.SC_OK)
				{
					dto.message = "success";
				}
			}
			MDHThreadLocal.removeAdditionalInfo("isNeedToUpdateSite");
			logger.log(Level.INFO,"SuccessFully added user list in portal");
		}
		return dto;
	}

	private void updateRequesterConfiguration(Long helpdeskID, boolean isAllUserAsRequester) throws Exception
	{
		UpdateQuery uquery = new UpdateQueryImpl("HelpDeskDetails");
		uquery.setCriteria(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, QueryConstants.EQUAL));
		uquery.setUpdateColumn("IS_ALLUSER_AS_REQUESTER", isAllUserAsRequester);
		ResourcesUtil.getInstance().update(uquery);
	}

	private void handleCIRelationshipChanges(ArrayList<Long> newUserList,ArrayList<Long> deletedUserList) throws Exception
	{
		if(newUserList!= null && newUserList.size()>0 )
		{
			for(Long userID: newUserList)
			{
				// A relationship is added only when the user has both a department and a CIID in
				// the current helpdesk.
				Long userCIID = getUserCIID(userID);
				Long deptID = getDeptIDForUser(userID);
				if(deptID != null && userCIID!=null)
				{
					DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
					dObj = CMDBUtil.getInstance().addUserDeptRelationships(dObj,deptID,userCIID);
					com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().add(dObj);
				}
				
			}
		}
		
		if(deletedUserList!= null && deletedUserList.size()>0 )
		{
			for(Long userID: deletedUserList)
			{
				Long userCIID = getUserCIID(userID);
				// Removes every relationship in which the user's CI is on either side.
				Criteria crit = new Criteria(Column.getColumn("CIRelationships","CIID"),userCIID,QueryConstants.EQUAL);
				crit = crit.or(new Criteria(Column.getColumn("CIRelationships","CIID2"),userCIID,QueryConstants.EQUAL));
				com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(crit);
			}
		}
	}

	public Long getDeptCIIDForUser(Long userID) throws Exception
	{
		Long toReturn = null;
		DataObject dObj = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		if(dObj != null && dObj.containsTable("PortalDepartments"))
		{
			// Scoped to the helpdesk on the current thread. Returns null when that helpdesk has no
			// row.
			Criteria cri = new Criteria(Column.getColumn("PortalDepartments","HELPDESKID"),MDHThreadLocal.getHelpdesk(),QueryConstants.EQUAL);
			Row row = dObj.getRow("PortalDepartments",cri);
			if(row != null)
			{
				toReturn = (Long)row.get("CIID");
			}
		}
		return toReturn;
	}

	public Long getDeptIDForUser(Long userID) throws Exception
	{
		Long toReturn = null;
		DataObject dObj = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		if(dObj != null && dObj.containsTable("UserDepartment"))
		{
			// Only the first UserDepartment row is used, without any helpdesk filter.
			Row row = dObj.getFirstRow("UserDepartment");
			toReturn = (Long)row.get("DEPTID");
		}
		return toReturn;
	}

	public Long getUserCIID(Long userID) throws Exception
	{
		Long toReturn = null;
		DataObject dObj = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		if(dObj != null && dObj.containsTable("PortalUsers"))
		{
			// Scoped to the helpdesk on the current thread, so the same user can give a different
			// CIID in another helpdesk.
			Criteria cri = new Criteria(Column.getColumn("PortalUsers","HELPDESKID"),MDHThreadLocal.getHelpdesk(),QueryConstants.EQUAL);
			Row row = dObj.getRow("PortalUsers",cri);
			if(row != null)
			{
				toReturn = (Long)row.get("CIID");
			}
		}
		return toReturn;
	}

	private ArrayList<Long> getExistingRequesterList(Long helpdeskID) throws Exception
	{
		ArrayList<Long> userIDList = new ArrayList<Long>();
		SelectQuery query =  new SelectQueryImpl(Table.getTable("PortalUsers"));
		query.addSelectColumn(Column.getColumn("PortalUsers","ID"));
		query.addSelectColumn(Column.getColumn("PortalUsers","USERID"));
		// Filters only on ACTIVE status. One entry is added per returned row.
		query.setCriteria(new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",QueryConstants.EQUAL));
		DataObject dObject = ResourcesUtil.getInstance().get(query);
		if(dObject.containsTable("PortalUsers"))
		{
			Row rowObj = null;
			for (Iterator it = dObject.getRows("PortalUsers"); it.hasNext();)
			{
				rowObj = (Row) it.next();
				userIDList.add((Long) rowObj.get("USERID"));
			}
		}
		return userIDList;
	}

    /**
     * Builds one DynamicUserCriteria row per entry in criteria_details, each with field,
     * condition, logical_operator and helpdeskID, plus value rows for Site, Department or User.
     * Everything is saved by the single add call after the loop. An empty array returns the newly
     * constructed DataObject without saving anything.
     */
    private DataObject addRequesterCriteria(JSONArray criteria_details, Long helpdeskID) throws Exception {
        DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        if (criteria_details.length() > 0) {
            DataObject criteriaFieldsDO = MDHSettings.getInstance().getDynamicCriteriaFieldsDO();
            DataObject criteriaTypeDO = MDHSettings.getInstance().getDynamicCriteriaTypeDO();
            JSONArray values = null;
            Row rowObj = null;
            JSONObject criteria = null;
            Long fieldID = null;
            String fieldName = null;
            String criteriaType = null;
            Long criteriaID = null;
            String operator = null;
            Criteria cri = null;
            for (int i = 0; i < criteria_details.length(); i++) {
                criteria = (JSONObject) criteria_details.get(i);
                fieldName = criteria.getString("field");
                cri = new Criteria(Column.getColumn("UserCriteriaFields", "NAME"), fieldName, 0);
                Row fieldRow = criteriaFieldsDO.getRow("UserCriteriaFields", cri);
                fieldID = (Long) fieldRow.get("ID");
                cri = new Criteria(Column.getColumn("UserCriteriaType", "NAME"), criteria.getString("condition"), 0);
                Row typeRow = criteriaTypeDO.getRow("UserCriteriaType", cri);
                criteriaType = (String) typeRow.get("NAME");
                criteriaID = (Long) typeRow.get("ID");
                operator = criteria.getString("logical_operator");
                values = criteria.getJSONArray("values");
                // An entry with no values throws before any row for it is built. Since add is only
                // reached after the loop, nothing from the whole array is saved.
                if (values.length() <= 0) {
                    throw new ValidationException(new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId())
                            .getString("mdh.instance.field.empty", new Object[]{"requester_conditions"}), 11010);
                }
                rowObj = new Row("DynamicUserCriteria");
                rowObj.set("FIELDID", fieldID);
                rowObj.set("CRITERIAID", criteriaID);
                rowObj.set("OPERATOR", operator);
                rowObj.set("HELPDESKID", helpdeskID);
                // The ID is read before the row is added. Value rows are written only when the new
                // criteria row already carries an ID, and they use it as their CRITERIAID.
                Object userCriteriaID = rowObj.get("ID");
                dObject.addRow(rowObj);
                if (userCriteriaID != null) {
                    Long value = null;
                    String tableName = null;
                    for (int j = 0; j < values.length(); j++) {
                        // Each value must be a numeric id. A non-numeric entry throws
                        // NumberFormatException.
                        value = Long.valueOf(values.get(j).toString());
                        // The field name picks the value table. Site and Department values are
                        // stored by VALUEID, User values by USERID in PortalUserAssociation. Any
                        // other field name leaves tableName null and throws mdh.data.not.exist.
                        if ("Site".equals(fieldName)) {
                            tableName = "UserCriteriaSiteValues";
                        } else if ("Department".equals(fieldName)) {
                            tableName = "UserCriteriaDepartmentValues";
                        } else if ("User".equals(fieldName)) {
                            tableName = "PortalUserAssociation";
                        }
                        if (tableName == null || value == null) {
                            throw new ValidationException(new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId())
                                    .getString("mdh.data.not.exist", new Object[]{"'" + value + "' : " + fieldName}),
                                    11010);
                        }
                        if ("PortalUserAssociation".equals(tableName)) {
                            rowObj = new Row(tableName);
                            rowObj.set("CRITERIAID", userCriteriaID);
                            rowObj.set("USERID", value);
                            dObject.addRow(rowObj);
                        } else {
                            // a site value of -1 is stored as no site
                            if ("Site".equals(fieldName) && value.longValue() == -1L) {
                                value = null;
                            }
                            rowObj = new Row(tableName);
                            rowObj.set("CRITERIAID", userCriteriaID);
                            rowObj.set("VALUEID", value);
                            dObject.addRow(rowObj);
                        }
                    }
                }
            }
            // One add call persists all criteria and value rows together. The returned DataObject
            // replaces the local one.
            dObject = ResourcesUtil.getInstance().add(dObject);
        }
        return dObject;
    }

    /**
     * Returns the DEPTID of the first non-deleted department with this name, or null when none
     * matches. With a null siteID the site is not checked, so a department of that name from any
     * site can be returned.
     */
    private Long getDeptId(String departmentName, Long siteID) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), departmentName, 0);
        if (siteID != null) {
            cri = cri.and(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, 0);
        }
        cri = cri.and(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.valueOf(false), 0));
        DataObject dObject = ResourcesUtil.getInstance().get("DepartmentDefinition", cri);
        if (dObject.containsTable("DepartmentDefinition")) {
            return (Long) dObject.getFirstRow("DepartmentDefinition").get("DEPTID");
        }
        return null;
    }

    /**
     * Brings portal membership in line with the criteria. It first imports matching organisation
     * users who are not yet portal users, then removes portal users who no longer match, but never
     * removes a helpdesk owner. Any failure sets status 11001 and a message and is rethrown.
     */
    private DataTransferObject associateUsers(DataObject criteriaDO, Long helpdeskID) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        dto.statusCode = 200;
        Criteria cri = constructDynamicUserCriteria(criteriaDO, helpdeskID);
        List<Long> orgUserIDs = getConditionBasedOrgUser(helpdeskID, cri);
        HashMap userDetails = getExistingPortalUserDetails(helpdeskID);
        ArrayList<Long> ownerIDs = MDHSettings.getInstance().getHelpdeskOwnerIds(helpdeskID);
        // userlist, reqlist and techlist are present in the map only when there is at least one
        // active portal user.
        ArrayList<Long> portalReqList = (ArrayList) userDetails.get("userlist");
        Row puaRow = null;
        if (orgUserIDs.size() > 0) {
            // users matching the criteria but not yet in the portal
            ArrayList<Long> userIDs = new ArrayList<>();
            for (Long userId : orgUserIDs) {
                if (!portalReqList.contains(userId)) {
                    userIDs.add(userId);
                }
            }
            MDHThreadLocal.setAdditionalInfo("isNeedToUpdateSite", true);
            try {
                importUsersIntoPortal(userIDs);
                dto.statusCode = 200;
            } catch (Exception e) {
                e.printStackTrace();
                dto.statusCode = 11001;
                dto.message = new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId())
                        .getString("mdh.instance.requesters.error");
                throw e;
            } finally {
                if (dto.statusCode.intValue() == 200) {
                    dto.message = "success";
                }
            }
            MDHThreadLocal.removeAdditionalInfo("isNeedToUpdateSite");
        }
        // Deletion is checked against this run's orgUserIDs, so users imported above are never
        // removed in the same call.
        if (portalReqList.size() > 0) {
            // portal users no longer matching the criteria, helpdesk owners excepted
            ArrayList<Long> deleteUserIDs = new ArrayList<>();
            for (Long userId : portalReqList) {
                if (!orgUserIDs.contains(userId) && !ownerIDs.contains(userId)) {
                    deleteUserIDs.add(userId);
                }
            }
            ArrayList<Long> reqList = (ArrayList) userDetails.get("reqlist");
            ArrayList<Long> techList = (ArrayList) userDetails.get("techlist");
            // Matching portal users and owners are never added to this list.
            if (deleteUserIDs.size() > 0) {
                try {
                    deleteUsersFromPortal(deleteUserIDs, reqList, techList);
                    dto.statusCode = 200;
                } catch (Exception e) {
                    e.printStackTrace();
                    dto.statusCode = 11001;
                    dto.message = new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId())
                            .getString("sdp.api.user.error.delete.from.portal");
                    throw e;
                } finally {
                    if (dto.statusCode.intValue() == 200) {
                        dto.message = "success";
                    }
                }
            }
        }
        return dto;
    }

    /**
     * Collects USERID from every PortalUserAssociation row. A null or empty DataObject gives an
     * empty list.
     */
    private ArrayList<Long> getManuallyAddedUserList(DataObject dObj) throws Exception {
        ArrayList<Long> userList = new ArrayList<>();
        if (dObj != null && !dObj.isEmpty()) {
            Iterator itr = dObj.getRows("PortalUserAssociation");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                userList.add((Long) row.get("USERID"));
            }
        }
        return userList;
    }

    /**
     * Each user is imported in its own transaction, so users already committed stay in the portal
     * if a later one fails. A failure rolls back only that user and rethrows, which stops the
     * loop. Errors from commit or rollback are only printed.
     */
    private void importUsersIntoPortal(ArrayList<Long> userIDs) throws Exception {
        for (int i = 0; i < userIDs.size(); i++) {
            DataTransferObject dto = new DataTransferObject();
            TransactionManager txnMgr = ResourcesUtil.getInstance().getUserTransaction();
            try {
                txnMgr.begin();
                addOrUpdatePortalRequesterEntry(new ArrayList<Long>(Arrays.asList(new Long[]{userIDs.get(i)})));
                dto.statusCode = 200;
            } catch (Exception e) {
                e.printStackTrace();
                dto.statusCode = 11001;
                throw e;
            } finally {
                try {
                    if (dto.statusCode.intValue() != 200) {
                        txnMgr.rollback();
                    } else {
                        txnMgr.commit();
                        dto.message = "success";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Follows the same per-user transaction rule as the import. The logged-in user is read once
     * and passed as the acting user for every requester deletion.
     */
    private void deleteUsersFromPortal(ArrayList<Long> deleteUserIDs, ArrayList<Long> reqList, ArrayList<Long> techList)
            throws Exception {
        Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
        for (int i = 0; i < deleteUserIDs.size(); i++) {
            DataTransferObject dto = new DataTransferObject();
            TransactionManager txnMgr = ResourcesUtil.getInstance().getUserTransaction();
            try {
                txnMgr.begin();
                Long userID = deleteUserIDs.get(i);
                // Requesters and technicians are removed through different paths. A user in
                // neither list is skipped but still counts as success.
                if (reqList.contains(userID)) {
                    deleteUserDetails1(userID, "SDUser", loggedInUserID, Boolean.valueOf(true));
                } else if (techList.contains(userID)) {
                    deleteTechnicianFromAction(new String[]{userID.toString()}, true);
                }
                dto.statusCode = 200;
            } catch (Exception e) {
                e.printStackTrace();
                dto.statusCode = 11001;
                dto.message = new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId())
                        .getString("sdp.api.user.error.delete.from.portal");
                throw e;
            } finally {
                try {
                    if (dto.statusCode.intValue() != 200) {
                        txnMgr.rollback();
                    } else {
                        txnMgr.commit();
                        dto.message = "success";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True when userId is the head of any department row in the department DataObject.
     */
    public boolean isDeptHeadUser(Long userId) throws Exception {
        DataObject deptObj = ServiceDeskUtil.getInstance().getDepartmentDO();
        Row deptHeadRow = deptObj.getRow("DepartmentDefinition",
                new Criteria(Column.getColumn("DepartmentDefinition", "DEPTHEADID"), userId, 0));
        if (deptHeadRow != null) {
            return true;
        }
        return false;
    }

    /**
     * Splits active portal users into technicians and requesters. A user counts as a technician
     * when a PortalTechnicians row shares its portal ID. userlist holds both groups. When there
     * are no active portal users, an empty map is returned with none of the three keys.
     */
    public HashMap getExistingPortalUserDetails(Long helpdeskID) throws Exception {
        HashMap toReturn = new HashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
        // PortalTechnicians is joined on ID so each portal user can be classified by looking up
        // that ID in the result.
        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
        DataObject dObject = ResourcesUtil.getInstance().get(query);
        if (dObject.containsTable("PortalUsers")) {
            ArrayList<Long> userList = new ArrayList<>();
            ArrayList<Long> techList = new ArrayList<>();
            ArrayList<Long> reqList = new ArrayList<>();
            Row rowObj = null;
            Iterator it = dObject.getRows("PortalUsers");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                Long userID = (Long) rowObj.get("USERID");
                userList.add(userID);
                Row techRow = dObject.getRow("PortalTechnicians",
                        new Criteria(Column.getColumn("PortalTechnicians", "ID"), rowObj.get("ID"), 0));
                if (techRow != null) {
                    techList.add(userID);
                    continue;
                }
                reqList.add(userID);
            }
            toReturn.put("userlist", userList);
            toReturn.put("techlist", techList);
            toReturn.put("reqlist", reqList);
        }
        return toReturn;
    }

    /**
     * Returns the USERIDs of matching portal user rows. A null helpdeskID returns an empty list
     * without querying.
     */
    private List<Long> getConditionBasedOrgUser(Long helpdeskID, Criteria cri) throws Exception {
        List<Long> userIDs = new ArrayList<>();
        if (helpdeskID != null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
            query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            query.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
            query.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
            query.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
            query.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
            query.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
            Join joinObj = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1);
            query.addJoin(joinObj);
            joinObj = new Join("PortalUsers", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, 1);
            query.addJoin(joinObj);
            joinObj = new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"},
                    1);
            query.addJoin(joinObj);
            // The active-status and default-helpdesk rules are added only when cri is given. With
            // a null cri the query has no criteria at all.
            if (cri != null) {
                // only active users of the default helpdesk
                cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
                cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"),
                        MDHSettings.getInstance().getDefaultHelpdeskId(), 0);
                query.setCriteria(cri);
            }
            DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData(query);
            if (dObject.containsTable("PortalUsers")) {
                Row rowObj = null;
                Iterator it = dObject.getRows("PortalUsers");
                while (it.hasNext()) {
                    rowObj = (Row) it.next();
                    userIDs.add((Long) rowObj.get("USERID"));
                }
            }
        }
        return userIDs;
    }

    /**
     * Every element must be an object with a numeric "id". For example, [{"id":5},{"id":7}] gives
     * [5, 7]. A non-object element throws.
     */
    public ArrayList<Long> getJSONArrayObjIDsList(JSONArray jArray) {
        ArrayList<Long> toReturn = new ArrayList<>();
        for (int index = 0; index < jArray.length(); index++) {
            toReturn.add(Long.valueOf(jArray.getJSONObject(index).getLong("id")));
        }
        return toReturn;
    }

    /**
     * The reverse mapping: [5, 7] gives [{"id":5},{"id":7}], and an empty list gives [].
     */
    public JSONArray getJSONArrayForAPI(ArrayList arrayList) {
        JSONObject jsObj = null;
        JSONArray jsonArray = new JSONArray();
        if (arrayList.size() > 0) {
            for (int i = 0; i < arrayList.size(); i++) {
                jsObj = new JSONObject();
                jsObj.put("id", arrayList.get(i));
                jsonArray.put(jsObj);
            }
        }
        return jsonArray;
    }

    /**
     * For each login row, the user is sent directly as move_tech_to_requester only when the plugin
     * is enabled and the server is both compatible and configured. Otherwise the user is queued in
     * the backlog. The first exception stops the remaining rows and is only logged.
     */
    public void deleteUserDetails(List<Row> userDetailsList, AeSdpBridgeInterface sdpBridge) {
        try {
            for (int i = 0; i < userDetailsList.size(); i++) {
                Row aaaLogInRow = userDetailsList.get(i);
                Properties props = new Properties();
                props.put("userID", aaaLogInRow.get("USER_ID"));
                props.put("userName", aaaLogInRow.get("NAME"));
                props.put("userDomain", aaaLogInRow.get("DOMAINNAME"));
                if (sdpBridge.isDCSeverAndPluginEnabled() && DCBundlingUtil.getInstance().isDCCompatible()
                        && DCBundlingUtil.getInstance().isDCConfigured(false)) {
                    sdpBridge.updateSDPUserToDC("move_tech_to_requester", props);
                } else {
                    getInstance().addUserToDCBacklog((Long) aaaLogInRow.get("USER_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception ", e);
        }
    }

    /**
     * For each portal user whose USERID is in ids, this deletes the PortalTechnicians row and
     * evicts the user from the current helpdesk's technician cache. It then deletes site mappings
     * for all ids, and on asset builds also the AaaUserStatus and AaaLogin rows.
     */
    private void removeTechnicianEntries(String[] ids) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), ids, 8));
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable("PortalUsers")) {
            Iterator itr = dObj.getRows("PortalUsers");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                ResourcesUtil.getInstance()
                        .delete(new Criteria(Column.getColumn("PortalTechnicians", "ID"), row.get("ID"), 0));
                ArrayList list = new ArrayList<>();
                list.add(row.get("USERID"));
                MDHUsers.getInstance()
                        .removeFromUserCache("PORTAL_TECHNICIANS_CACHE", "PortalTechnicians", list,
                        MDHThreadLocal.getHelpdesk());
            }
        }
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), ids, 8));
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), ids, 8));
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), ids, 8));
        }
    }

    /**
     * Queue association and site-association clearing are skipped on asset builds. This user's
     * UserManager rows are removed from dObj only, not deleted through a database call here.
     */
    public void technicianUpdateHandler(DataObject dObj, APIRequest apiRequest) throws Exception {
        UserBean newBean = (UserBean) apiRequest.inputData.getCurrentBeanObject();
        UserBean oldBean = (UserBean) apiRequest.authInfo.oldBean;
        Boolean isLoginEnabled = newBean.isLoginEnabled();
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            setQueueAssociation(dObj, apiRequest);
        }
        handleUserRoleDetails(dObj, apiRequest);
        if (dObj.containsTable("UserManager")) {
            dObj.deleteRows("UserManager",
                    new Criteria(Column.getColumn("UserManager", "USERID"), Long.valueOf(newBean.getLong("id")), 0));
        }
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
                    .newInstance();
            // login was revoked: clean up what belongs to the technician's login
            if (!MDHSettings.getInstance().isMDHSetup() && !isLoginEnabled && oldBean.isLoginEnabled()) {
                String[] techArray = {apiRequest.inputData.getEntityId().toString()};
                sdpBridge.moveScheduledReportsOwnership(new Long[]{newBean.getId()}, apiRequest.userId);
                sdpBridge.removeRegisteredDevices(techArray);
                List<Row> userDetailsList = DCBundlingUtil.getInstance().getSDPLoginName(techArray);
                sdpBridge.deleteUserDetails(userDetailsList);
                sdpBridge.deleteTimerEntriesForTechnicians(techArray);
            }
        }
        // Sites are re-associated only when the update carries UserSiteMapping rows.
        if (dObj.containsTable("UserSiteMapping")) {
            associateSites(dObj, newBean);
        }
        portalTechnicianTableChanges(dObj, newBean);
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            // The technician's association is cleared for the sites returned by getSiteDiff, which
            // receives the new sites first and the old sites second.
            Vector pre_asso_sites = getSiteDiff(newBean.getAssociatedSites(), oldBean.getAssociatedSites());
            Vector techVector = new Vector<>();
            techVector.add(newBean.getId());
            clearTechAssociation(pre_asso_sites, techVector);
        }
    }

    /**
     * Helpers for the user API that keep roles, sites, queues and escalations consistent when a user
     * is saved.
     */

	/**
	 * This method is used to clear technician association from site, group 
	 * @param vec	Site ids the business rules and SLAs are associated with
	 * @param techId 	User Ids
	 * @throws Exception 
	 */
	public void clearTechAssociation(Vector vec, Vector techId) throws Exception
	{		
		if(vec.size()==0){
			return;
		}
		logger.log(Level.FINE, "input for clearTechAssociation"+vec+"---"+techId);
		//for default site 
		Boolean defaultSite = false;
		// Only the String "-1" marks the default site; a numeric -1 is not matched. It is removed
		// from the caller's vector and matched as a null SITEID in both the rule and SLA queries.
		if(vec.contains("-1")){
			defaultSite=true;
			vec.remove("-1");
		}
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("RuleDefinition"));		
		String[] bCol = {"RULEID"};
		String[] rCol = {"RULEID"};
		Join j = new Join("RuleDefinition", "Rule_SelectQuery",bCol, rCol,1);	
		sqImpl.addJoin(j);			
		String[] bCol2 = {"RULEID"};
		String[] rCol2 = {"RULEID"};
		Join j1 = new Join("RuleDefinition", "Rule_ActionsMap",bCol2, rCol2,1);	
		sqImpl.addJoin(j1);

			
			Criteria c10 = null;
			if(vec.size()!=0){
				c10 = new Criteria(Column.getColumn("RuleDefinition", "SITEID"),(Object[])vec.toArray(),8);
			}
			if(defaultSite){
				if(c10 !=null){
					c10 = c10.or(new Criteria(Column.getColumn("RuleDefinition", "SITEID"),null,0));
				}else{
					c10 = new Criteria(Column.getColumn("RuleDefinition", "SITEID"),null,0);
				}
			}
			sqImpl.setCriteria(c10);
		
		sqImpl.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
		
		DataObject dob = DataAccessUtil.getInstance().get(sqImpl);
		logger.log(Level.FINE, "Business rule dob---->"+dob);
		//for each Rule id 
		if(dob.containsTable("Rule_SelectQuery")){
			Iterator itr = dob.getRows("Rule_SelectQuery");
			while(itr.hasNext())
			{
				Row rule_SQL = (Row)itr.next();
				if(rule_SQL.get("QUERYID")!=null){
					SelectQueryImpl sqi = (SelectQueryImpl)QueryUtil.getSelectQuery((Long)rule_SQL.get("QUERYID"));
					// The stored query is copied with techId taken out of its criteria and saved
					// as a new query row. The rule is then pointed at the new QUERYID; the old
					// query row is not touched here.
					sqi.setCriteria(UserAdminUtil.getInstance().processSelectQueryCriteria(sqi.getCriteria(), techId));
					DataObject tempDO1 = ResourcesUtil.getInstance().constructDataObject();
					Row tempRow1=QueryUtil.addSelectQueryIntoDO(sqi, tempDO1);
					ResourcesUtil.getInstance().add(tempDO1);
					Long queryID = (Long)tempRow1.get("QUERYID");
					rule_SQL.set("QUERYID",queryID);
					dob.updateRow(rule_SQL);
				}				
			}
		}
		
		DataObject dob32 = ResourcesUtil.getInstance().update(dob);

		logger.log(Level.FINE, "Business rule dob32---->"+dob32);
		
		SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("SLADefinition"));
		Join j11 = new Join("SLADefinition", "SLAEscalation",new String[]{"SLAID"}, new String[]{"SLAID"},1);	
		sqImpl2.addJoin(j11);
		Join j8 = new Join("SLAEscalation", "EscalateToMediator",new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"},1);	
		sqImpl2.addJoin(j8);
		Join j9 = new Join("EscalateToMediator", "EscalateToN",new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"},1);	
		sqImpl2.addJoin(j9);
		Join j10 = new Join("EscalateToN", "AaaUser",new String[]{"USERID"}, new String[]{"USER_ID"},1);	
		sqImpl2.addJoin(j10);


		Criteria c12 = null;
		if(vec.size()!=0){
			c12 = new Criteria(Column.getColumn("SLADefinition", "SITEID"),(Object[])vec.toArray(),8);
		}
		if(defaultSite){
			if(c12 !=null){
				c12 = c12.or(new Criteria(Column.getColumn("SLADefinition", "SITEID"),null,0));
			}else{
				c12 = new Criteria(Column.getColumn("SLADefinition", "SITEID"),null,0);
			}
		}
		sqImpl2.setCriteria(c12);
		sqImpl2.addSelectColumn(Column.getColumn("SLADefinition", "*"));
		sqImpl2.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
		sqImpl2.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
		sqImpl2.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		sqImpl2.addSelectColumn(Column.getColumn("AaaUser", "*"));

		DataObject dob2 = DataAccessUtil.getInstance().get(sqImpl2);
		logger.log(Level.FINE, "SLADefinition dob2---->"+dob2);
		HashSet hashset = new HashSet();
		if(dob2.containsTable("EscalateToN")){
			Iterator itr2 = dob2.getRows("EscalateToN");
			while(itr2.hasNext()) {
				Row sla_esc = (Row)itr2.next();
				Object techId1 = sla_esc.get("USERID");
				logger.log(Level.FINE, "SLADefinition techId1---->"+techId1);
				// Vector.contains uses equals, so techId must hold the same type as the USERID
				// values read from the row (a Long 5 does not match a String "5"); otherwise
				// nothing is collected.
				if(techId1!=null && techId.contains(techId1) ){
					hashset.add(sla_esc.get("ESCALATETOID"));
				}
			}			
			if(hashset != null) {
				// Deletes only those escalation rows whose ESCALATETOID was collected above and
				// whose USERID is one of the given technicians.
				Criteria c1 =new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),hashset.toArray(),8);

				c1 = c1.and(new Criteria(Column.getColumn("EscalateToN", "USERID"),(Object[])techId.toArray(),8));
				ResourcesUtil.getInstance().delete(c1);
				logger.log(Level.FINE, "SLADefinition c1---->"+c1);
			}
		}
	}

	/**
	 * This method is used to get difference of sites from two JSONArray
	 * @return 	Ids of the old sites that are not in the new sites
	 */
	private Vector getSiteDiff(JSONArray newSites, JSONArray oldSites){		
		Vector toReturn = new Vector();
		for(int i=0;i<oldSites.length();i++){
			toReturn.add(oldSites.getJSONObject(i).get("id"));
		}
		
		for(int i=0;i<oldSites.length();i++){
			for (int j=0;j<newSites.length();j++){
				if(oldSites.get(i) == JSONObject.NULL){
					break;
				}
				if(oldSites.getJSONObject(i).get("id").equals(newSites.getJSONObject(j).get("id"))){
					// Vector.remove drops only the first equal id.
					toReturn.remove(oldSites.getJSONObject(i).get("id"));
					break;
				}
			}
		}		
		return toReturn;
	}

	private void handleUserRoleDetails(DataObject dObj, APIRequest apiRequest) throws Exception{
		
		UserBean inputJSON = (UserBean) apiRequest.inputData.getCurrentBeanObject();
		// Guest role cleanup runs only when an account row is present.
		if (dObj.containsTable("AaaAccount")) {
			inputJSON.getAssociatedSites();
			dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID").toString();
			removeSDGuestForTechnician(dObj,apiRequest);
		}
		if (MDHSettings.getInstance().isITHelpdesk()) {
			updateUserInfoToIntegrationApp(apiRequest, inputJSON, dObj);
		}
	}

	private void updateUserInfoToIntegrationApp(APIRequest apiRequest, UserBean inputJSON, DataObject dObj) throws Exception {
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		// DC sync runs for every operation; oldBean may be null on add, which updateSDPUserToDC
		// allows.
		updateSDPUserToDC(dObj, apiRequest.inputData.getCurrentBeanObject(), oldBean);
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && EntityOperation.ADD != apiRequest.operation){
            JSONObject jObj = oldBean.optJSONObject("domain"); 
        	String oldDomain = null;
        	if(jObj !=null && jObj.has("name")){
            	oldDomain = jObj.optString("name");
            }		
        }
	}

	private void removeSDGuestForTechnician(DataObject dObj, APIRequest apiRequest) throws Exception{
		// This applies only to the technician entity, and only rows in the pending dObj are
		// removed.
		if("technician".equals(apiRequest.inputData.getEntity().getName())){
			UserBean inputJSON = (UserBean) apiRequest.inputData.getCurrentBeanObject();
			JSONArray rolesList = inputJSON.getAssociatedRoles();
			Long roleID = getRoleId("SDGuest");
			if(!isDataExistInInput(roleID,rolesList)){
				dObj.deleteRows("SDAuthorizedRole", new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), roleID, 0));
			}
		}
	}

	/**
	 * Returns false for a null id. Every entry needs a numeric "id", or getLong throws.
	 */
	public Boolean isDataExistInInput(Long id, JSONArray list) throws Exception{
		Boolean toReturn=false;
		if(id!=null){
		for(int i=0;i<list.length();i++){
			JSONObject jObj = list.getJSONObject(i);
			if(id.equals(jObj.getLong("id"))){
				toReturn=true;
			}
		}
		}
		return toReturn;
	}

	/**
	 * Sessions for the account are invalidated only when its role set changed.
	 */
	private void handleUserSession(UserBean inputJSON, Long entityID, Long accID) throws Exception {
		Boolean  inValid= isRoleChangedForUser(inputJSON, entityID, accID);
		if (inValid) {
			UserAdminUtil.getInstance().invalidateSessions(accID);
		}
	}

	/**
	 *	This method is used to check whether role is changed or not for given user 
	 * @param inputJSON
	 * @param entityID
	 * @param accID
	 * @throws Exception 
	 */
	private Boolean isRoleChangedForUser(UserBean inputJSON, Long entityID, Long accID) throws Exception{
		Boolean toReturn = false;
		
		JSONArray rolesJArray = inputJSON.getAssociatedRoles();
			// A missing or empty roles array reports no change, so sessions are kept.
			if((rolesJArray != null) && (rolesJArray.length() > 0)) {
				Hashtable userRoles = getAllRolesForUser(accID);
				ArrayList user_roles = Collections.list(userRoles.keys());
				Long resId = getRoleId("Resources not in any site");
				Long viewReqID = getRoleId("ViewRequestsNotInAnySite");
				Long viewRequester = getRoleId("ViewRequester");
				Long id = null;
				// These three roles are dropped from both the stored and the given lists, so
				// adding or removing only them never counts as a role change.
				user_roles.remove(resId); user_roles.remove(viewReqID); user_roles.remove(viewRequester);
				int len =rolesJArray.length();
				ArrayList givenRoles = new ArrayList();	
				for(int i=0;i<len;i++) {
					JSONObject jObj = rolesJArray.getJSONObject(i);
					id = jObj.getLong("id");
					if(!(resId.equals(id) || viewReqID.equals(id) || viewRequester.equals(id))){
						givenRoles.add(jObj.get("id").toString());
					}
				}
				toReturn =compareRoles(givenRoles, user_roles);
		}
		return toReturn;
	}

	/**
	 * Returns true when the role sets differ. Stored ids are compared as strings against the given
	 * ids, e.g. given ["5","7"] against stored {5,7} gives false, and against stored {5} gives
	 * true.
	 */
	private boolean compareRoles(ArrayList assigned_roles, ArrayList user_roles)throws Exception {
		if(user_roles.size()==assigned_roles.size()) {
			for(int r=0; r<user_roles.size(); r++) {
				if(!assigned_roles.contains(String.valueOf(user_roles.get(r)))) {
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * A null new array means no change. Otherwise, arrays of different length count as changed,
	 * and equal lengths count as changed only if some new id is missing from the old. For example,
	 * new [2,1] against old [1,2] gives false. oldJArray must be non-null whenever newJArray is.
	 */
	public Boolean compareJSONArray(JSONArray newJArray, JSONArray oldJArray) throws Exception{
		if(newJArray != null) {
			if(newJArray.length() == oldJArray.length()) {
				ArrayList oldList = new ArrayList();
				for(int i=0;i<oldJArray.length();i++){
					JSONObject jObj = oldJArray.getJSONObject(i);
					oldList.add(jObj.getLong("id"));
				}
				ArrayList newList = new ArrayList();
				for(int i=0;i<newJArray.length();i++){
					JSONObject jObj = newJArray.getJSONObject(i);
					newList.add(jObj.getLong("id"));
				}
				if(oldList.containsAll(newList)){
					return false;
				}else{ return true; }
			} else{ return true;}
		} else { return false; }
	}

	private void associateSites(DataObject dObj, UserBean inputJSON) throws Exception{
		ArrayList givenSiteList = getIDsList(inputJSON.getJSONArray("given_associated_sites"));	
		//for default site
		Row row = dObj.getRow("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), "-1", 0));
		if(row != null){
			row.set("SITEID", null);			
			dObj.updateRow(row);
			givenSiteList.add(null);
		}
		
		Iterator itr = dObj.getRows("UserSiteMapping");
		while(itr.hasNext()) {
			Row userSiteRow = (Row)itr.next();
			// Every mapping row is tied to the first AaaUser row's id.
			userSiteRow.set("USERID", dObj.getFirstRow("AaaUser").get("USER_ID"));
			// Sites not in given_associated_sites keep whatever ISADMIN they already had. The JSON
			// id and SITEID must be of the same type to match.
			if (givenSiteList.contains(userSiteRow.get("SITEID"))) {
				userSiteRow.set("ISADMIN", (boolean) true);
			}
			dObj.updateRow(userSiteRow);
		}
	}

	private ArrayList getIDsList(JSONArray jArray) throws Exception{
		ArrayList toReturn = new ArrayList();
		if(jArray != null) {
			for(int i=0;i<jArray.length();i++){
				JSONObject jObj = jArray.getJSONObject(i);
				toReturn.add(jObj.get("id"));
			}
		}
		return toReturn;
	}

	private void setQueueAssociation(DataObject dObj,  APIRequest apiRequest) throws Exception{
		String[] associatedQueues = null;
		Object userID = apiRequest.inputData.getCurrentEntityID();
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();;
		// Group ids are kept as strings for the queue criteria below.
		if(inputJSON.has("support_group")) {
			JSONArray jArray =inputJSON.getJSONArray("support_group");
			int len = jArray.length();
			associatedQueues = new String[len];
			for(int i=0;i<len;i++){
				JSONObject jObj = jArray.getJSONObject(i);
				associatedQueues[i] = jObj.get("id").toString();
			}

		}

		/*if there is no group with  selected sites, then give criteria to delete users assigned queues */ 
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sql.addJoin(new Join("QueueDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, 1));

		Criteria crittemp = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 0);
		crittemp = crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(4), 0));
		sql.setCriteria(crittemp);
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));

		DataObject dob1 = DataAccessUtil.getInstance().get(sql);

		Column dcolumn = new DerivedColumn("QUEUEID", sql);
		logger.log(Level.FINE,"sites for association :: : "+RelationalAPI.getInstance().getSelectSQL(sql)+"\nsq object:{0}",sql);

		Criteria cri = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"),userID, 0);
		// The queue condition is added only when the lookup returns no rows; otherwise all of this
		// technician's Queue_Technician rows are deleted.
		if(!dob1.getRows("QUEUEID").hasNext()){
			cri = cri.and(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), dcolumn, 9));
		}
		dObj.deleteRows("Queue_Technician",cri);


		//remove the user from escalation group 
		SelectQueryImpl subquery = new SelectQueryImpl(Table.getTable("QueueEscalation"));
		// With no support_group in the input the subquery has no criteria, so every queue's
		// escalation ids are used.
		if(associatedQueues !=null){
			subquery.setCriteria(new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), associatedQueues, 9));
		}
		subquery.addSelectColumn(Column.getColumn("QueueEscalation", "ESCALATETOID"));

		Column esctoID= new DerivedColumn("ESCALATETOID", subquery);

		Criteria delGrEscalationCri = new Criteria(Column.getColumn("EscalateToN", "USERID"),userID, 0);
		delGrEscalationCri = delGrEscalationCri.and(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), esctoID, 8));
		ResourcesUtil.getInstance().delete(delGrEscalationCri);

		Criteria groupRoleCrit = new Criteria(Column.getColumn("QueueRoleToUserMapping", "USERID"),userID, 0);
		// An absent or empty support_group removes all of the user's group role mappings.
		if(associatedQueues != null && associatedQueues.length >0){
			groupRoleCrit = groupRoleCrit.and(Column.getColumn("QueueRoleToUserMapping", "QUEUEID"),associatedQueues,9);
		}  
		ResourcesUtil.getInstance().delete(groupRoleCrit);

	}

	public String getDCRoleFromArray(JSONArray roles) throws Exception{
		String toReturn=null;
		Long dcAdminRoleID=getRoleId("DCAdmin");
		Long dcGuestRoleID=getRoleId("DCGuest");
		// Returns null unless both DC roles exist.
		if(dcAdminRoleID!=null && dcGuestRoleID!=null){
			for(int i=0;i<roles.length();i++){
				JSONObject jObj = roles.getJSONObject(i);
				// The Long unboxes against getLong's long, so ids compare by value. The first
				// matching entry in the array decides the result.
				if(dcAdminRoleID==jObj.getLong("id")){
					toReturn="DCAdmin";
					break;
				}
				else if(dcGuestRoleID==jObj.getLong("id")){
					toReturn="DCGuest";
					break;
				}
			}

		}
		return toReturn;
	}

	/**
	 * This API is to updated modified user details to Desktop Central, if updated details includes DC/ViewInventoryWS/AERemoteControl roles.
	 * @param inputJSON
	 * @throws Exception 
	 */
	private void updateSDPUserToDC(DataObject dObj, EntityBeanObject inputJSON, EntityBeanObject oldBean) throws Exception{
		((UserBean) inputJSON).getEnableDCLogin();
		JSONArray roles = ((UserBean) inputJSON).getAssociatedRoles();
		JSONArray oldRoles = null;
		String oldLoginName = null;
		if (oldBean != null) {
			oldRoles = ((UserBean) oldBean).getAssociatedRoles();
			oldLoginName = ((UserBean) oldBean).getLoginName();
		}
		String newLoginName = ((UserBean) inputJSON).getLoginName();
		ArrayList<String> newRoleList = null;
		ArrayList<String> oldRoleList = null;
		if (roles != null) {
			newRoleList = RoleUtils.getInstance().getImpliedRolesForList(roles);
		}
		if (oldRoles != null) {
			oldRoleList = RoleUtils.getInstance().getImpliedRolesForList(oldRoles);
		}
		// Asset roles are checked after expanding implied roles. A blank or null login name never
		// counts as an asset user.
		Boolean isNewRoleIsAsset = newLoginName != null
				&& !newLoginName.equalsIgnoreCase("")
				&& newRoleList != null
				&& (newRoleList.contains("ViewInventoryWS")
						|| newRoleList.contains("AERemoteControl")
						|| newRoleList.contains("DCAdmin") || newRoleList
						.contains("DCGuest"));
		Boolean isOldRoleIsAsset = oldLoginName != null
				&& !oldLoginName.equalsIgnoreCase("")
				&& oldRoleList != null
				&& (oldRoleList.contains("ViewInventoryWS")
						|| oldRoleList.contains("AERemoteControl")
						|| oldRoleList.contains("DCAdmin") || oldRoleList
						.contains("DCGuest"));
		// Users who hold an asset role after the change are always sent as "Save", even if
		// unchanged. Users who only lost such roles are sent as "delete", built from the old bean.
		// When DC is not configured, both cases go to the backlog.
		if (isNewRoleIsAsset) {
			if (DCBundlingUtil.getInstance().isDCConfigured(false)) {
				Properties props = new Properties();
				convertUserDetailsToProps(props, dObj, inputJSON);

				if (oldBean != null && oldBean != JSONObject.NULL) {
					JSONObject jObj = oldBean.optJSONObject("domain");
					if (jObj != null && jObj.has("name")) {
						// The previous domain name travels alongside the new details.
						props.put("oldDomainName",
								jObj.optString("name"));
					}
				}

				DCBundlingUtil.getInstance().updateSDPUserToDC(
						"Save", props, dObj);
			} else {
				getInstance().addUserToDCBacklog(dObj);
			}
		} else if (isOldRoleIsAsset && !isNewRoleIsAsset) {
			if (DCBundlingUtil.getInstance().isDCConfigured(false)) {
				Properties props = new Properties();
				convertUserDetailsToProps(props, dObj, oldBean);

				if (oldBean != null && oldBean != JSONObject.NULL) {
					JSONObject jObj = oldBean.optJSONObject("domain");
					if (jObj != null && jObj.has("name")) {
						props.put("oldDomainName",
								jObj.optString("name"));
					}
				}

				DCBundlingUtil.getInstance().updateSDPUserToDC(
						"delete", props);
			} else {
				getInstance().addUserToDCBacklog(dObj);
			}
		}
	}

	/**
	 * Adds a backlog row only when the user has none yet. The row joins the caller's DataObject,
	 * so it is saved together with the caller's own rows.
	 */
	public void addUserToDCBacklog(DataObject dObj) throws Exception {
		if (dObj.containsTable("PortalUsers")) {
			Long userId = (Long) dObj.getFirstValue("PortalUsers", "USERID");
			DataObject infoDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("SDPDCTechnicianSyncBacklog",
					new Criteria(Column.getColumn("SDPDCTechnicianSyncBacklog", "USERID"), userId, QueryConstants.EQUAL));
			if (infoDO != null & !infoDO.containsTable("SDPDCTechnicianSyncBacklog")) {
				Row backlogRow = new Row("SDPDCTechnicianSyncBacklog");
				backlogRow.set("USERID", userId);
				backlogRow.set("OPERATION", "DUMMY");
				dObj.addRow(backlogRow);
			}
		}
	}

	/**
	 * Same check as above, but the backlog row is written at once in its own DataObject.
	 */
	public void addUserToDCBacklog(Long userId) throws Exception {
		DataObject infoDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("SDPDCTechnicianSyncBacklog",
				new Criteria(Column.getColumn("SDPDCTechnicianSyncBacklog", "USERID"), userId, QueryConstants.EQUAL));
		if (infoDO != null & !infoDO.containsTable("SDPDCTechnicianSyncBacklog")) {
			DataObject updBacklogDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
			Row backlogRow = new Row("SDPDCTechnicianSyncBacklog");
			backlogRow.set("USERID", userId);
			backlogRow.set("OPERATION", "DUMMY");
			updBacklogDO.addRow(backlogRow);
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().add(updBacklogDO);
		}
	}

	/**
	 * Other password algorithms pass no hash or salt. Algorithm code "1" means MD5 and "2" means
	 * bcrypt. inputJSON must be a UserBean because of the cast below.
	 */
	private void convertUserDetailsToProps(Properties props, DataObject userDO, EntityBeanObject inputJSON)
			throws Exception {
		Row aaaUserRow = null;
		Long techID = null;
		String userName = null;
		Object domainName = null;

		if (userDO.containsTable("AaaUser")) {
			aaaUserRow = userDO.getRow("AaaUser");
			techID = (Long) aaaUserRow.get("USER_ID");
		}

		props.put("userID", techID);
		props.put("userName", inputJSON.optString("login_name"));

		JSONObject domainObj = inputJSON.optJSONObject("domain");
		if (domainObj != null) {
			props.put("userDomain", domainObj.optString("name"));
		} else {
			props.put("userDomain", "");
		}

		Row aaaPassRow = userDO.getFirstRow("AaaPassword");
		if (aaaPassRow != null && aaaPassRow.get("PASSWORD") != null) {
			// pass the stored password hash, salt and algorithm along
			if ("bcrypt".equals(aaaPassRow.get("ALGORITHM")) || "MD5".equals(aaaPassRow.get("ALGORITHM"))) {
				props.put("bpassword", aaaPassRow.get("PASSWORD"));
				props.put("bsalt", aaaPassRow.get("SALT"));
				if ("MD5".equals(aaaPassRow.get("ALGORITHM"))) {
					props.put("algorithm", "1");
				} else {
					props.put("algorithm", "2");
				}
			}
		}
		props.put("createdtime", aaaPassRow.get("CREATEDTIME"));
		props.put("email", inputJSON.opt("email_id"));
		props.put("phNumber", inputJSON.opt("phone"));
		UserBean bean = (UserBean) inputJSON;
		Boolean isEnabledDCLogin = bean.getEnableDCLogin();
		// A role is sent only when DC login is enabled. Otherwise the user is flagged hidden.
		if (isEnabledDCLogin) {
			props.put("role", bean.getDCRole()); // No I18N
		} else {
			props.put("isHiddenUser", "true"); // No I18N
		}

	}

	/**
	 * Sends the login's id, name and domain to the bridge as a "delete" operation.
	 */
	private void updateDeleteUserToDC(Row aaaLogInRow) throws Exception {
		Properties props = new Properties();
		props.put("userID", aaaLogInRow.get("USER_ID"));
		props.put("userName", aaaLogInRow.get("NAME"));
		props.put("userDomain", aaaLogInRow.get("DOMAINNAME"));
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class
				.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); //No I18N
		sdpBridge.updateSDPUserToDC("delete", props); // No I18N
	}

	/**
	 * With moveAssetsAlso, the AssetUtil path runs only when MDH is not set up. Without it, only
	 * ResourceOwner rows for this user are re-pointed. A null deptId also removes the user's
	 * UserDepartment rows.
	 */
	public void updateDeptForUsers(Long userId, Long deptId, boolean moveAssetsAlso, DataObject dObj, Long oldDeptID)
			throws Exception {
		if (moveAssetsAlso) {
			if (!MDHSettings.getInstance().isMDHSetup()) {
				updateDeptForUser(oldDeptID, userId, deptId);
			}
		} else {
			Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId,
					QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("ResourceOwner"); // No I18N
			updateQuery.setCriteria(criteria);
			if (deptId != null) {
				updateQuery.setUpdateColumn("DEPTID", new Long(deptId)); // No I18N
			} else {
				updateQuery.setUpdateColumn("DEPTID", null); // No I18N
			}
			MDHSettings.getInstance().updateAllHelpdeskData(updateQuery);
		}
		if (deptId == null) {
			// Deletes department for users
			ResourcesUtil.getInstance()
					.delete(new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL));
		}
	}

	public void updateDeptForUser(Long oldDeptId, Long userId, Long deptId) throws Exception {
		AssetUtil.getInstance().updateDepartmentForUsers(userId, deptId, oldDeptId);
	}

	/**
	 * Precedence: list_info filter_by.id, then the metainfo template id, then citype_id from the
	 * input. The edited "User" CI type is used when none of these is given.
	 */
	public Long getCITypeID(APIRequest apiRequest) throws Exception {

		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		Long ciTypeID = null;
		JSONObject listInfo = null;
		if (apiRequest.inputData!=null && apiRequest.inputData.listInfoObj!=null) {
			listInfo = apiRequest.inputData.listInfoObj.getListInfo();
		}
		if (listInfo !=null && listInfo.has("filter_by") && listInfo.getJSONObject("filter_by").has("id")) {
			ciTypeID = listInfo.getJSONObject("filter_by").getLong("id");
		} else if ("metainfo".equals(apiRequest.convenienceOperationName)) {
			JSONObject jObj = apiRequest.inputData.getInputJSON();
			if (jObj != null && jObj.has("template")) {
				ciTypeID = jObj.getJSONObject("template").getLong("id");
			}
		} else if (inputJSON != null && inputJSON.has("citype_id")) {
			ciTypeID = inputJSON.getLong("citype_id");
		}
		
		if (ciTypeID == null) {
			ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
		}
		return ciTypeID;
	}

	private DataObject getCIDOForUser(Long userID) throws Exception {
		Long ciid = CMDBUtil.getInstance().getCIIDForUser(userID);
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("CI",new Criteria(new Column("CI","CIID"),ciid,QueryConstants.EQUAL));
		return dObj;
	}

	/**
	 * Uses the bean id and falls back to the "id" key. Each returned field group overwrites any
	 * key of the same name in outputJSON.
	 */
	public void getCIAttributesData(EntityBeanObject outputJSON, Long ciTypeID) throws Exception {
		Long userID = outputJSON.getId();
		if (userID==null) {
			userID = outputJSON.getLong("id");
		}
		ArrayList userList = new ArrayList();
		userList.add(userID);
		JSONObject jObj = getCIAttributeDataArray(userList, ciTypeID,APIContext.getLoggedInUserId(),false,null);
		if (jObj.has(userID.toString())) {
			jObj = jObj.getJSONObject(userID.toString());
			Iterator itr = jObj.keys();
			while(itr.hasNext()) {
				String key = (String)itr.next();
				outputJSON.put(key, jObj.get(key));
			}
		}
	}

	/**
	 * Only rows whose id has CI data are changed. The fields_required entry in list_info, when
	 * present, limits which attributes are read.
	 */
	public void getAllCIAttributesData(APIRequest apiRequest, JSONArray toReturn, Long ciTypeID) throws Exception {

		ArrayList array = new ArrayList();
		for (int i=0;i<toReturn.length();i++) {
			JSONObject jObj = toReturn.getJSONObject(i);
			array.add(jObj.get("id"));
		}
		JSONObject fields_required = apiRequest.inputData.getListInfoJSON();
		ArrayList fieldRequired = null;
		if (fields_required != null && fields_required.has("fields_required")) {
			fieldRequired = convertJSONArrayToList(fields_required.getJSONArray("fields_required"));
		}
		JSONObject attrObj = getCIAttributeDataArray(array, ciTypeID,apiRequest.userId,false,fieldRequired);
		for (int i=0;i<toReturn.length();i++) {
			JSONObject jObj = toReturn.getJSONObject(i);
			String id = jObj.get("id").toString();
			if (attrObj.has(id)) {
				JSONObject temp = attrObj.getJSONObject(id);
				Iterator itr = temp.keys();
				while (itr.hasNext()) {
					String key = (String)itr.next();
					// getJSONObject fits here because non-meta results hold one object per group.
					jObj.put(key, temp.getJSONObject(key));
				}
				toReturn.put(i, jObj);
			}
		}
	}

	/**
	 * Returns an object keyed by user id string. For meta calls each value is an array of
	 * attribute descriptors. Otherwise each value maps a ci_..._fields group to API key/value
	 * pairs. If the CI type has no attributes, the result is empty.
	 */
	private JSONObject getCIAttributeDataArray(ArrayList userIDs, Long ciTypeID, Long loggedInUserID, Boolean isMetaCall, ArrayList fieldRequiredList) throws Exception {
		
		Vector parentTypeIdVec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeID, null);
		DataObject ciTypeAttributesDo = CMDBUtil.getInstance().getCITypeAttrDOFromCache(parentTypeIdVec);
		SelectQuery sql = getSelectQueryForCIAttributes(ciTypeAttributesDo);
		// Only users linked to a CI are fetched. Users without a CIID get no fields.
		Criteria cri = new Criteria(Column.getColumn("SDUser", "USERID"), userIDs.toArray(), QueryConstants.IN);
		cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "CIID"), null, QueryConstants.NOT_EQUAL));
		sql.setCriteria(cri);
		logger.log(Level.INFO, "The sql query is  : ", RelationalAPI.getInstance().getSelectSQL(sql));
		DataObject ciInfo = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		JSONObject toReturn = new JSONObject();
		if(ciTypeAttributesDo != null && !ciTypeAttributesDo.isEmpty()){
			for (int i=0;i<userIDs.size();i++) {
				Row sduserRow = ciInfo.getRow("PortalUsers",new Criteria(Column.getColumn("PortalUsers", "USERID"),userIDs.get(i),QueryConstants.EQUAL));
				JSONArray jArray = new JSONArray();
				JSONObject valObj = new JSONObject();
				Boolean isFieldUpdated = false;
				if ((sduserRow!=null) && sduserRow.get("CIID") != null) {
					Long ciid = (Long) sduserRow.get("CIID");
					// Only non-attachment attributes stored in ATTRIBUTE_* columns or in IMPACTID
					// are returned.
					Criteria cr1 = new Criteria(Column.getColumn("Attributes", "ISATTACHMENT"), Boolean.FALSE, QueryConstants.EQUAL);
					Criteria cri2 = new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), "ATTRIBUTE_*", QueryConstants.LIKE);
					cri2 = cri2.or(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), "IMPACTID", QueryConstants.EQUAL));
					cr1 = cr1.and(cri2);
					Iterator itr = ciTypeAttributesDo.getRows("Attributes",cr1);
					String citypeDefaultTableName = null;
					while(itr.hasNext()) {
						JSONObject jObj = new JSONObject();
						Row row = (Row) itr.next();

						// When an attribute has no CITypeAttribute row, citypeDefaultTableName
						// keeps the value from the previous attribute in this loop.
						Row ciTypeAttrRow = ciTypeAttributesDo.getRow("CITypeAttribute",new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"),row.get("ATTRIBUTEID"),QueryConstants.EQUAL));
						if(ciTypeAttrRow != null) {
							Long ciAttrTypeId = (Long) ciTypeAttrRow.get("CITYPEID");
							Row ciTypeRow = ciTypeAttributesDo.getRow("CIType",new Criteria(Column.getColumn("CIType", "TYPEID"),ciAttrTypeId,QueryConstants.EQUAL));
							citypeDefaultTableName = (String) ciTypeRow.get("TABLENAME");
							jObj.put("index", ciTypeAttrRow.get("ATTRIBUTE_INDEX")); // No I18N
						}
						jObj.put("name", row.get("ATTRIBUTE")); // No I18N
						String udfGroupName = citypeDefaultTableName; // No I18N
						if ("BaseElement".equals(udfGroupName)) { // No I18N
							udfGroupName = "default"; // No I18N
						}else if ("People".equals(udfGroupName)) { // No I18N
							udfGroupName = "user"; // No I18N
						}
						// Group names are derived from the table: "People" becomes
						// "ci_user_fields", "BaseElement" becomes "ci_default_fields", and any
						// other table is used as-is in lower case.
						udfGroupName = "ci_"+udfGroupName.toLowerCase()+"_fields"; // No I18N
						Object valueObj = null;
						String apiKeyName = null;
						if (ciInfo.containsTable(citypeDefaultTableName)) {
							Row ciRow = ciInfo.getRow(citypeDefaultTableName,new Criteria(Column.getColumn(citypeDefaultTableName, "CIID"),ciid,QueryConstants.EQUAL));
							String dataType = (String)ciTypeAttributesDo.getValue("Datatype" , "DATATYPE", new Criteria(Column.getColumn("Datatype","DATATYPEID"), (Integer) row.get("DATATYPEID"), QueryConstants.EQUAL));
							String columnName = row.get("COLUMNNAME").toString(); // No I18N
							jObj.put("columnName", columnName); // No I18N
							jObj.put("field_type", row.get("TYPEOFFIELD")); // No I18N
							apiKeyName = getAPIKeyName(dataType, row.get("TYPEOFFIELD").toString(), (Long)row.get("ATTRIBUTEID"), row.get("SOURCEFIELDID")); // No I18N
							// The filter key is the raw CI type table name in lower case plus
							// "_fields." plus the API key, e.g. "people_fields.udf_sline_12". It
							// is not the ci_..._fields group name. An attribute skipped here
							// leaves isFieldUpdated untouched.
							if (fieldRequiredList != null &&  !fieldRequiredList.contains(citypeDefaultTableName.toLowerCase()+"_fields."+apiKeyName)) {
								continue;
							}
							isFieldUpdated = true;
							if(ciRow != null && ciRow.get((String)row.get("COLUMNNAME"))!= null){
								valueObj = ciRow.get((String)row.get("COLUMNNAME"));
								if(row.get("SOURCEFIELDID") != null) {
									dataType = "pick list"; // No I18N
									Criteria cr = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), row.get("SOURCEFIELDID"), QueryConstants.EQUAL);
									Row sourcefieldRow = ciTypeAttributesDo.getRow("SourceFields", cr);
									String srcTableName = (String) sourcefieldRow.get("TABLENAME");
									String srcColumnName =(String) sourcefieldRow.get("COLUMNNAME");
									// The source row is looked up under the alias
									// table_COLUMNNAME, e.g. "DepartmentDefinition_ATTRIBUTE_3".
									// If ciInfo has no such table, the raw stored id is returned
									// instead of an id/name object.
									String tableAlias = srcTableName+"_"+row.get("COLUMNNAME");
									if (ciInfo.containsTable(tableAlias)) {
										String criColumn = null;
										// The alias is matched by source table name to pick the
										// key column that valueObj is compared against.
										if (tableAlias.contains("SDOrganization")) {
											criColumn = "ORG_ID"; // No I18N
										} else if (tableAlias.contains("DepartmentDefinition")) { // No I18N
											criColumn = "DEPTID"; // No I18N
										} else if (tableAlias.contains("RegionDefinition")) { // No I18N
											criColumn = "REGIONID"; // No I18N
										} else if (tableAlias.contains("AaaUser")) { // No I18N
											criColumn = "USER_ID"; // No I18N
										} else if (tableAlias.contains("ImpactDefinition")) {
											criColumn = "IMPACTID"; // No I18N
										}
										Row row1 = ciInfo.getRow(tableAlias,new Criteria(Column.getColumn(tableAlias, criColumn),valueObj,QueryConstants.EQUAL));
										JSONObject srcObj = new JSONObject();
										srcObj.put("id", valueObj); // No I18N
										srcObj.put("name", row1.get(srcColumnName)); // No I18N
										if (tableAlias.contains("DepartmentDefinition")) {
											//Add Site Details here
											Object siteID = row1.get("SITEID");
											if (siteID != null) {
												JSONObject json = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("site"), Long.valueOf(siteID.toString()));
												srcObj.put("site", json);
											} else {
												srcObj.put("site", JSONObject.NULL);
											}
										}
										valueObj = srcObj;		
									}
								}
								if((dataType != null) && dataType.equals("DateTime")) {
									valueObj = SDPAPIUtil.getDateTimeObject(valueObj);
								} else if ((dataType != null) && dataType.equals("Boolean")) {
									// Boolean values are sent as the strings "true" or "false".
									// Any stored value other than "true" becomes "false".
									if(valueObj != null && valueObj.toString().equals("true")){ //true in string format taken into consideration 								
										valueObj = "true"; // No I18N
									}else{ 
										valueObj = "false"; // No I18N
									}
								}
							} else {
								valueObj =  JSONObject.NULL;
							}
						} 
						JSONObject temp = null;
						if (valObj.has(udfGroupName)) {
							temp = valObj.getJSONObject(udfGroupName);
						} else {
							temp = new JSONObject();
						}
						temp.put(apiKeyName, valueObj); //No I18N
						valObj.put(udfGroupName, temp);
						if (isMetaCall) {
							jArray.put(jObj); 
						}
					}
				}
					// For meta calls every requested user gets an array, even one with no CI.
					// Otherwise a user appears only when at least one attribute passed the field
					// filter.
					if (isMetaCall) {
						toReturn.put(userIDs.get(i).toString(), jArray);	
					} else if (isFieldUpdated) {
							// Empty groups for every parent CI type are added only when no field
							// filter was given.
							if(fieldRequiredList==null){
								updateMissingCITypeAttribute(valObj, parentTypeIdVec);
							}

						toReturn.put(userIDs.get(i).toString(), valObj);
					}
				}
			}
		return toReturn;
		}

	/**
	 * Adds an empty group object for each CI type id that has none yet. Groups that already exist
	 * are kept unchanged.
	 */
	private void updateMissingCITypeAttribute(JSONObject valObj, Vector ciTypeIDs) throws Exception {
		for (int i =0;i<ciTypeIDs.size();i++) {
			String tableName = CMDBUtil.getInstance().getCITypeTableName((Long)ciTypeIDs.get(i));
			if ("BaseElement".equals(tableName)) { // No I18N
				tableName = "default"; // No I18N
			}
			tableName = "ci_"+tableName.toLowerCase()+"_fields"; // No I18N
			if (!valObj.has(tableName)) {
				 valObj.put(tableName, new JSONObject());
			}
		}
	}

	/**
	 * Builds the API key from data type, field type and attribute id. For example, a DateTime
	 * single-line attribute 42 gives "udf_date_42". A pick list with a source field gets
	 * "udf_pickref_" and one without gets "udf_pick_". Other combinations return null.
	 */
	private String getAPIKeyName(String dataType, String typeOfFieldId, Long attributeID, Object sourceFieldID) {
		String toReturn = null;
		if ("DateTime".equals(dataType) && "single-line".equals(typeOfFieldId)) {
			toReturn = "udf_date_"+attributeID;
		} else if ("String".equals(dataType) && "pick-list".equals(typeOfFieldId) && sourceFieldID == null) {
			toReturn = "udf_pick_"+attributeID;
		} else if ("String".equals(dataType) && "pick-list".equals(typeOfFieldId) && sourceFieldID != null) {
			toReturn = "udf_pickref_"+attributeID;
		}  else if ("String".equals(dataType) && "multi-line".equals(typeOfFieldId)) {
			toReturn = "udf_mline_"+attributeID;
		}  else if ("Long".equals(dataType) && "single-line".equals(typeOfFieldId)) {
			toReturn = "udf_long_"+attributeID;
		}  else if ("String".equals(dataType) && "single-line".equals(typeOfFieldId)) {
			toReturn = "udf_sline_"+attributeID;
		}
		return toReturn;
	}

	/**
	 * Unlike getAPIKeyName, pick lists are not split by source field here.
	 */
	private String getDisplayType(String dataType, String fieldType) {
		String toReturn = null;
		if ("DateTime".equals(dataType) && "single-line".equals(fieldType)) {
			toReturn = "Date/Time Field";
		} else if ("String".equals(dataType) && "pick-list".equals(fieldType)) {
			toReturn = "Pick List";
		} else if ("String".equals(dataType) && "multi-line".equals(fieldType)) {
			toReturn = "Multi Line";
		}  else if ("Long".equals(dataType) && "single-line".equals(fieldType)) {
			toReturn = "Numeric";
		}  else if ("String".equals(dataType) && "single-line".equals(fieldType)) {
			toReturn = "Single Line";
		}
		return toReturn;
	}

	/*
	 * Methods which helps in CIAttributes Get operations
	 */
	
	private SelectQuery getSelectQueryForCIAttributes(DataObject ciTypeAttributesDo) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
		sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sql.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
		sql.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
		sql.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		
		Join join = new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},1);
	    sql.addJoin(join);
	    
	    join = new Join("PortalUsers","CI",new String[]{"CIID"},new String[]{"CIID"},1);
	    sql.addJoin(join);
	    sql.addSelectColumn(Column.getColumn("CI", "CIID"));
	    
	    if(ciTypeAttributesDo != null){
		    Iterator ciTypeitr = ciTypeAttributesDo.getRows("CIType");
		    while(ciTypeitr.hasNext()){
		    	
		    	Row ciTypeRow = (Row) ciTypeitr.next();
		    	
		    	// CI types without a table add no join and no columns.
		    	if(ciTypeRow.get("TABLENAME") != null){
		    		String tableName = (String)ciTypeRow.get("TABLENAME");
		    		String[] ciid = {"CIID"};
		    		join = new Join("CI",tableName,ciid, ciid, 1);
		            sql.addJoin(join);
		            sql.addSelectColumn(Column.getColumn(tableName, "*"));
		    		
		    		Criteria commonFieldsCri = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"),ciTypeRow.get("TYPEID"),0);
		    		
		    		Iterator ciTypeAttrItr = ciTypeAttributesDo.getRows("CITypeAttribute", commonFieldsCri);
		    		while(ciTypeAttrItr.hasNext()){
		    			Row ciTypeAttrRow = (Row) ciTypeAttrItr.next();
		    			
		    			commonFieldsCri = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"),ciTypeAttrRow.get("ATTRIBUTEID"),0);
		    			
		    			// Only attributes that have both a column and a source field need a
		    			// reference join.
		    			commonFieldsCri = commonFieldsCri.and(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"),null,1));
		    			commonFieldsCri = commonFieldsCri.and(new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"),null,1));
		    			
		    			Row attributesRow = ciTypeAttributesDo.getRow("Attributes", commonFieldsCri);
				    	
		    			if(attributesRow != null) {
		    				String columnName = (String)attributesRow.get("COLUMNNAME");
		    		    	Long srcFieldId = (Long)attributesRow.get("SOURCEFIELDID");
		    		        	
		    		    	Criteria tableNameCri = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"),srcFieldId,0);
		    		    	String srcTableName = (String)ciTypeAttributesDo.getValue("SourceFields","TABLENAME",tableNameCri);
		    			
		    		    	String[] baseColumn = {columnName};
		    		    	String[] refColumn = null;
		    		    	String refTableAlias = null;
		    		    	
		    		    	if(srcTableName.equalsIgnoreCase("SDOrganization")){
		    		    		refColumn=new String[]{"ORG_ID"};
		    		    		// The alias lets one source table be joined once per referencing
		    		    		// column, e.g. "AaaUser" with column "OWNER" gives
		    		    		// "AaaUser_OWNER".
		    		    		refTableAlias = srcTableName+"_"+columnName;
		    		    	}else if(srcTableName.equalsIgnoreCase("DepartmentDefinition")){
		    		    		refColumn=new String[]{"DEPTID"};
		    		    		refTableAlias = srcTableName+"_"+columnName;
		    		    	}else if(srcTableName.equalsIgnoreCase("RegionDefinition")){
		    		    		refColumn=new String[]{"REGIONID"};
		    		    		refTableAlias = srcTableName+"_"+columnName;
		    		    	}else if(srcTableName.equalsIgnoreCase("AaaUser")){
		    		    		refColumn=new String[]{"USER_ID"};
		    		    		refTableAlias = srcTableName+"_"+columnName;
		    		    	}else if(srcTableName.equalsIgnoreCase("ImpactDefinition")){
		    		    		refColumn=new String[]{"IMPACTID"};
		    		    		refTableAlias = srcTableName+"_"+columnName;
		    		    	}
		    		    	
		    		    	// Source tables outside the five above get no join, so their
		    		    	// referenced rows are not fetched.
		    		    	if(refColumn != null){
					    		join = new Join(tableName, srcTableName, baseColumn, refColumn, tableName, refTableAlias, 1);
					    		sql.addJoin(join);
					    		sql.addSelectColumn(Column.getColumn(refTableAlias, "*"));
				    		}
		    			}
		    		}
		    	}
		    	
		    }
	    }
		return sql;
	}

	public void updateCIAttributesData(APIRequest apiRequest,Long ciTypeID,DataObject dObj) throws Exception{
		
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		
		Vector parentTypeVec = CMDBUtil.getInstance().getParentCITypeIds(new Long(ciTypeID.longValue()),null);
				
		JSONObject ciAttrObj = new JSONObject();
		for(int i=0;i<parentTypeVec.size();i++){
			
			String tableName = CMDBUtil.getInstance().getCITypeTableName((Long) parentTypeVec.get(i));
			
			if("BaseElement".equals(tableName)){
				tableName = "default";
			}else if("People".equals(tableName)){
				tableName = "user";
			}
			
			// Each CI type's input section is named from its table, e.g. "People" gives
			// "ci_user_fields", "BaseElement" gives "ci_default_fields" and "Workstation" gives
			// "ci_workstation_fields".
			tableName = "ci_"+tableName.toLowerCase()+"_fields";
			
			if(inputJSON.has(tableName)){
				JSONObject temp = inputJSON.getJSONObject(tableName);
				
				Iterator itr = temp.keys();
				while(itr.hasNext()){
					String key = (String) itr.next();
					// All sections are flattened into one object; a key present in two sections
					// keeps the value from the later type in parentTypeVec.
					ciAttrObj.put(key, temp.get(key));
				}
			}
			
		}
		
		// The user's CI rows are fetched only when some CI attribute was supplied.
		if(ciAttrObj != null && ciAttrObj.length()>0){
			
			DataObject attrDo = CMDBUtil.getInstance().getCITypeAttrDOFromCache(parentTypeVec);
			
			SelectQuery sql = getSelectQueryForCIAttributes(attrDo);
			// Limits the rows to the user being updated, matched on SDUser.USERID.
			sql.setCriteria(new Criteria(Column.getColumn("SDUser" ,"USERID"), apiRequest.inputData.getCurrentEntityID(), 0));
		
			DataObject ciDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get( sql );
			ciDO = addOrUpdateCIAttributesData(parentTypeVec,ciDO,ciAttrObj);
			
			if(ciDO != null && !ciDO.isEmpty()){
				dObj.merge(ciDO);
			}
		}
		
	}

	/**
	 * Writes straight into dObj, which must already hold the CI type table rows for the values to
	 * be applied.
	 */
	public void addCIAttributesData(EntityBeanObject inputJSON,Long ciTypeID,DataObject dObj) throws Exception{
				
		Vector parentTypeVec = CMDBUtil.getInstance().getParentCITypeIds(new Long(ciTypeID.longValue()),null);
		JSONObject ciAttrObj = new JSONObject();
		for(int i=0;i<parentTypeVec.size();i++){
			String tableName = CMDBUtil.getInstance().getCITypeTableName((Long)parentTypeVec.get(i));
			
			if("BaseElement".equals(tableName)){
				tableName = "default";
			}else if("People".equals(tableName)){
				tableName = "user";
			}
			
			tableName = "ci_"+tableName.toLowerCase()+"_fields";
			
			if(inputJSON.has(tableName)){
				JSONObject temp = inputJSON.getJSONObject(tableName);
				Iterator itr = temp.keys();
				while(itr.hasNext()){
					String key = (String) itr.next();
					ciAttrObj.put(key, temp.get(key));
				}
			}
			
		}
		
		addOrUpdateCIAttributesData(parentTypeVec,dObj,ciAttrObj);
	}

	private DataObject addOrUpdateCIAttributesData(Vector parentTypeVec,DataObject ciDO,JSONObject ciAttrObj) throws Exception{
		for(int i=0;i<parentTypeVec.size();i++){
			
			// Selects attributes with no source field, or with both a source field and a column,
			// and never attachments.
			Criteria criteria = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"),null,0);
	    	
	    	Criteria commonFieldsCri = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"),null,1);
	    	commonFieldsCri = commonFieldsCri.and(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"),null,1));
	    	criteria = criteria.or(commonFieldsCri);
	    	criteria = criteria.and(new Criteria(Column.getColumn("Attributes", "ISATTACHMENT"),Boolean.FALSE,0));
	    	
			Long citypeid = (Long) parentTypeVec.get(i);
			DataObject attrDo2 = CMDBUtil.getInstance().getCITypeAttrDOFromCache(citypeid);
			
			if(attrDo2 != null && attrDo2.containsTable("CIType")){
				Row citypeRow = attrDo2.getFirstRow("CIType");
				String citypeTableName = (String) citypeRow.get("TABLENAME");
				
				Row attrRow = null;
				// Only type tables already present in ciDO are written; a type whose table is
				// absent is skipped without error.
				if (ciDO.containsTable(citypeTableName)) {
					attrRow = ciDO.getFirstRow(citypeTableName);
					if (attrRow != null) {
				    		
						Iterator itr = attrDo2.getRows("Attributes",criteria);
								
						while (itr.hasNext()) {
							Row attRow = (Row) itr.next();
							String datatype = CMDBUtil.getInstance().getDataType((Integer)attRow.get("DATATYPEID"));
									        
							String columnName = (String) attRow.get("COLUMNNAME");
							Long sourceFieldId = (Long) attRow.get("SOURCEFIELDID");
							String keyString = getAPIKeyName(datatype, attRow.get("TYPEOFFIELD").toString(),
									(Long)attRow.get("ATTRIBUTEID"), attRow.get("SOURCEFIELDID"));
							// for reference fields, we need to update id value too
							String value = null;
							

							 // Only keys present in the input change a column; absent keys leave
							 // it as stored, while an explicit JSON null yields a null value
							 // before validation.
							 if (ciAttrObj.has(keyString)) {
								 // Reference pick fields arrive as an object, and only its "id"
								 // member is stored.
								 if (keyString.contains("udf_pickref_")) {
									 value = ciAttrObj.isNull(keyString) ? null : ciAttrObj.getJSONObject(keyString).get("id").toString();
								 }  else {
									value = ciAttrObj.isNull(keyString) ? null : ciAttrObj.get(keyString).toString();
								}
								 // DateTime input must be an object; its "value" member replaces
								 // the plain string taken above.
								 if("DateTime".equals(datatype) && value != null){
									 value = ciAttrObj.getJSONObject(keyString).get("value").toString();
								 }
								 if (attRow.get("SOURCEFIELDID") == null
										&& attRow.get("TYPEOFFIELD").toString().equalsIgnoreCase("pick-list")) {
									value = CMDBUtil.getInstance().validatePickListValue((Long) attRow.get("ATTRIBUTEID"),
											value, (String) attRow.get("ATTRIBUTE"));
					    		}
								
								Integer dataTypeId = null;
								if (sourceFieldId != null) {
					        		Criteria crr = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"),sourceFieldId,0);
					        		Row sourceFieldRow = attrDo2.getRow("SourceFields",crr);
					        		
					        		String sourceFieldTableName = (String) sourceFieldRow.get("TABLENAME");
					        		String sourceFieldColumnName = (String) sourceFieldRow.get("COLUMNNAME");
					        		
					        		// For these five name columns the stored value is the
					        		// referenced row's ID, so it is validated as a Long rather
					        		// than as the attribute's own type.
					        		if((sourceFieldTableName.equals("SDOrganization") && sourceFieldColumnName.equals("NAME"))
					        		   			||(sourceFieldTableName.equals("RegionDefinition") && sourceFieldColumnName.equals("REGIONNAME"))
					        		   				||(sourceFieldTableName.equals("DepartmentDefinition") && sourceFieldColumnName.equals("DEPTNAME"))
					        		   					||(sourceFieldTableName.equals("ImpactDefinition") && sourceFieldColumnName.equals("NAME"))
					        		   						||(sourceFieldTableName.equals("AaaUser") && sourceFieldColumnName.equals("FIRST_NAME"))) {
					        			
					        			dataTypeId = CMDBUtil.getInstance().getDataTypeId("Long");
					        		}
					        		
					    			if(dataTypeId == null){
					    				dataTypeId = (Integer)attRow.get("DATATYPEID");
					    			}
					    		
					    			String dataType = CMDBUtil.getInstance().getDataType(dataTypeId);
									if (dataType != null) {
										// Validation runs only for attributes with a source field;
										// other values are stored as given, apart from the
										// pick-list check above.
										value = validateData(dataType, value);
					    		}
								}
								attrRow.set(columnName,value);
							}
						}
						// The row is updated once per type table, even when no input key matched.
						ciDO.updateRow(attrRow);
					}
				}
			}
		}
		return ciDO;
	}

	private String validateData(String dataType, String value) throws Exception {
		String emptyValue = "";
		if (dataType.equals("DateTime") && value != null) {
			if (!emptyValue.equals(value)) {
				value = CMDBUtil.getInstance().validateDateFormat(value);
			} else {
				value = null;
			}
		} else if (dataType.equals("Long") && value != null) {
			if (!"".equals(value) && !value.equals("null") && !emptyValue.equals(value)) {
				// Non-numeric text throws here; a numeric string is normalised, e.g. "007" becomes
				// "7".
				value = new Long(value).toString();
			} else {
				value = null;
			}
		} else if (dataType.equals("Boolean")) {
			if (emptyValue.equals(value)) {
				value = null;
			}
			// Anything other than a case-insensitive "TRUE", including null, becomes "false", so a
			// Boolean never comes back null.
			if (value != null && "TRUE".equalsIgnoreCase(value)) {
				value = "true";
			} else {
				value = "false";
			}
		} else if (value == null || "".equals(value) || value.equals("null") || emptyValue.equals(value)) {
				value = null;
		}
		
		return value;
	}

	/**
	 * Resolves a pick-list value to the primary key of the matching source-table row; returns null
	 * when the source field itself is not found.
	 */
	private Long getCIAttributePicktListID(Integer sourceFieldID,String value) throws Exception{
		Long toReturn = null;
		SelectQuery sourcesql = new SelectQueryImpl(Table.getTable("SourceFields"));
	    sourcesql.addSelectColumn(Column.getColumn("SourceFields", "*"));
	    sourcesql.setCriteria(new Criteria(Column.getColumn("SourceFields" ,"SOURCEFIELDID"), sourceFieldID, 0));
	    
	    DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sourcesql);
	    if(dObj != null && dObj.containsTable("SourceFields")){
	    	
	    	Row row = dObj.getFirstRow("SourceFields");
	    	String tableName = row.get("TABLENAME").toString();
			String columnName = row.get("COLUMNNAME").toString(); 
	    	
	    	SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		    sql.addSelectColumn(Column.getColumn(tableName, "*"));
		    sql.setCriteria(new Criteria(Column.getColumn(tableName ,columnName), value, 0));
		    
		    DataObject attrDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		    
		    if(attrDO != null && attrDO.containsTable(tableName)){
		    	row = attrDO.getFirstRow(tableName);
		    	
		    	List<String> sdd = row.getPKColumns();
			    // Takes the first primary-key column and expects it to hold a Long.
			    toReturn =  (Long) row.get(sdd.get(0));
		    }else{
		    	// A value with no matching row is rejected with code 4001.
		    	throw new SDPAPIException("sdp.api.please.check.picklist.values",4001);
		    }
	    }
	    return toReturn;
	}

	/*
	 * Start of Methods which helps in META Info
	 */
	
	public void getMetaData(APIRequest apiRequest, JSONObject toReturn, Entity entity) throws Exception {
		
		Long ciTypeID = getCITypeID(apiRequest);
		
		String entityName = entity.getName();
		Long entityID = apiRequest.entityId;
		
		// CI attribute fields are added only when a CI type exists, CMDB is enabled, the entity is
		// not an ESM directory and the user is not a requester.
		if(ciTypeID != null && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && !isEsmDirectory(entityName) && !"Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
			JSONObject jObj = getMetaInfoForCITypeAttributes(ciTypeID,entity,entityID);
			JSONObject metaObj = jObj.getJSONObject("meta");
			
			JSONObject temp = toReturn.getJSONObject("fields");
			Iterator itr = metaObj.keys();
			while(itr.hasNext()){
				String key = (String) itr.next();
				temp.put(key, metaObj.get(key));
			}
			toReturn.put("fields", temp);
		}
		
		// Runs for every caller, whether or not CI fields were merged.
		modifyMetaInfo(toReturn,entityName,apiRequest);
	}

	private void modifyMetaInfo(JSONObject toReturn,String entityName,APIRequest apiRequest) throws Exception {
		Long entityID = apiRequest.entityId;
		JSONObject temp = toReturn.getJSONObject("fields");
		
		temp.remove("site_sys_attribute");
		temp.remove("technician_sys_attribute");
		temp.remove("region_sys_attribute");
		temp.remove("entity");
		temp.remove("portal_operation_type");
		
		// Runs before the MDH and asset-build steps, which can remove "searchable" from
		// is_technician again.
		enableSearchForDummyKey(temp);
		
		// Requesters enter this branch only when they are organisation admins.
		if(MDHSettings.getInstance().isMDHSetup() && (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()) || MDHSettings.getInstance().isOrganizationAdmin())) {
			if (!isEsmDirectory(entityName)) {
				//USER
				temp.remove("is_org_admin");
				if(temp.has("is_technician")){
					JSONObject isTechObj = temp.getJSONObject("is_technician");
					isTechObj.remove("searchable");
					temp.put("is_technician", isTechObj);
				}
				if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
					temp = removeUnwantedFieldsForRequesterEdit(temp);
				}else{
					// Fields stay editable only with ModifyOrgUser, or with CreateRequester while
					// creating, since an edit carries an entity ID.
					if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyOrgUser") && (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester") || entityID != null)){
						makeNonEditableForEsmDirFields(temp);
					}
				}
			}
		} else {
			
			if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
				temp = removeUnwantedFieldsForRequesterEdit(temp);
			}
			
		}
		
		removeFieldsBasedOnEdition(temp);
		
		if (ServiceDeskUtil.getInstance().isAssetBuild()) {
			modifyMetaInfoForAEBuild(temp,entityName);
		}
		
		// Cost fields are hidden on every entity except orguser when the logged-in user may not
		// view cost.
		if (!"orguser".equals(entityName) && !UserAPIUtil.getInstance().isTechAllowedToViewCost(APIContext.getLoggedInUserId())) {
			
			if (temp.has("cost_per_hour")) {
				temp.remove("cost_per_hour");
			}
			if (temp.has("allowed_to_view_cost")) {
				temp.remove("allowed_to_view_cost");
			}
			
		}
		
		toReturn.put("fields", temp);
	}

	private void enableSearchForDummyKey(JSONObject temp){
		String[] keys = {"type","is_technician"};
		for(String key : keys){
			if(temp.has(key)){
				JSONObject jObj = temp.getJSONObject(key);
				jObj.put("searchable",true);
				temp.put(key, jObj);
			}
		}
	}

	private void modifyMetaInfoForAEBuild(JSONObject temp,String entityName) throws Exception {
		if(temp.has("is_technician")){
			JSONObject isTechObj = temp.getJSONObject("is_technician");
			isTechObj.remove("searchable");
			temp.put("is_technician", isTechObj);
		}
		
		removeFieldsForAEBuild(temp,entityName);
	}

	private void removeFieldsForAEBuild(JSONObject temp,String entityName) throws Exception {
		
		temp.remove("is_org_admin");
		temp.remove("org_user_status");
		temp.remove("requester_allowed_to_view");
		temp.remove("is_vipuser");
		temp.remove("cost_per_hour");
		
		if (AssetUtil.isRemote) {
			temp.remove("purchase_approver");
			temp.remove("purchase_approval_limit");
			temp.remove("ci_default_fields");
		}
		
		// Any entity other than "user" is treated as a technician.
		if ("user".equals(entityName)) {
			temp.remove("associated_roles");
		} else {
			// Technician
			temp.remove("sip_user");
			temp.remove("allowed_to_view_cost");
			temp.remove("extension");
			temp.remove("support_group");
			temp.remove("enable_telephony");
			temp.remove("is_online");
		}
	}

	private void removeFieldsBasedOnEdition(JSONObject temp) throws Exception {
		
		JSONArray keyList = getRestrictedKeysBasedOnLicense();
		for(int i =0;i<keyList.length();i++) {
			temp.remove(keyList.getString(i));
		}
		
	}

	/**
	 * Lists field keys for modules that are disabled; the array is empty when all three are
	 * enabled.
	 */
	public JSONArray getRestrictedKeysBasedOnLicense() throws Exception {
		JSONArray keyList = new JSONArray();
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
			keyList.put("service_request_approver");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
			keyList.put("project_roles");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
			keyList.put("purchase_approver");
			keyList.put("purchase_approval_limit");
		}
			return keyList;
	}

	/**
	 * Builds the requester-edit view: only personal-info keys and the default skip keys survive.
	 * Removal goes on the copy while iterating the original, so the iterator is never disturbed.
	 */
	private JSONObject removeUnwantedFieldsForRequesterEdit(JSONObject temp) throws Exception
	{
		Set<String> personalInfoSet = getPersonalInfoAPIKeyList();
		Set<String> defaultAPIKeyList =getDefaultAttributeSkipList();
		JSONObject toReturn= new JSONObject(temp,JSONObject.getNames(temp));
		Iterator itr= temp.keys();
		while(itr.hasNext())
		{
			String key=(String)itr.next();
			if (!personalInfoSet.contains(key)&&!defaultAPIKeyList.contains(key))
				toReturn.remove(key);
		}
			
		String value=GlobalConfigUtil.getInstance().getGlobalConfigValue("requesterdetail", "RequesterFeatures"); //No I18N
		// User additional fields stay only when the requesterdetail setting is ShowAndEdit or
		// ShowTabWithAdditionalFields; a missing setting drops them.
		if(value==null||(!"ShowAndEdit".equals(value)&&!"ShowTabWithAdditionalFields".equals(value))) //No I18N
		   toReturn.remove("user_udf_fields"); //No I18N
		else if(MDHSettings.getInstance().isMDHSetup())
		{
			// On an MDH setup this branch requires user_udf_fields with a fields object;
			// getJSONObject throws if either is absent.
			JSONObject udfJSON= toReturn.getJSONObject("user_udf_fields");  //No I18N
			JSONObject udfFields=udfJSON.getJSONObject("fields");  //No I18N
			if(udfFields!=null&&udfFields.length()>0)
			{
				// Removal happens on a copy because udfFields is being iterated.
				JSONObject temp1= new JSONObject(udfFields,JSONObject.getNames(udfFields));
				ArrayList<Long> list=getCMAdditionFieldIDs();
				Iterator udfItr=udfFields.keys();
				while(udfItr.hasNext())
				{
					String key=(String)udfItr.next();
					JSONObject jObj=udfFields.getJSONObject(key);
                    // Drops fields mapped to the current helpdesk's user entity; the id is boxed
                    // to Long, so contains matches on value.
                    if(list.contains(jObj.getLong("id")))
                    	temp1.remove(key);
				}
				udfJSON.put("fields",temp1);
				temp.put("user_udf_fields",udfJSON);
			}
		}
		// reporting_to is always sent as read-only in this view.
		if(toReturn.has("reporting_to"))
		{
			JSONObject jObj=toReturn.getJSONObject("reporting_to");
			jObj.put("editable",false);
			toReturn.put("reporting_to",jObj);
		}
		// On MDH setups department must be present, otherwise getJSONObject throws.
		if(MDHSettings.getInstance().isMDHSetup())
		{
			JSONObject jObj=toReturn.getJSONObject("department");
			jObj.put("editable",false);
			toReturn.put("department",jObj);
		}
		
		return toReturn;
	}

	/**
	 * Counterpart of the requester-edit filter: default attributes become read-only, and so do
	 * additional fields not mapped to the current helpdesk.
	 */
	private void makeNonEditableForEsmDirFields(JSONObject temp) throws Exception
	{	
		// Called for its side effect of loading defaultAPIKeylist, which the loop below reads
		// directly.
		getDefaultAttributeList();
		Iterator itr= temp.keys();
		while(itr.hasNext())
		{
			String key=(String)itr.next();	
			if(defaultAPIKeylist.contains(key))
				{
					// Every default key present in temp must hold a JSON object, or getJSONObject
					// throws.
					JSONObject data=temp.getJSONObject(key);
					data.put("editable",false); 
					temp.put(key,data);
				}
		}
		// temp must carry user_udf_fields with a fields object, or this throws.
		JSONObject udfJSON= temp.getJSONObject("user_udf_fields");  //No I18N
		JSONObject udfFields=udfJSON.getJSONObject("fields");  //No I18N
		if(udfFields!=null&&udfFields.length()>0)
		{
			ArrayList<Long> list=getCMAdditionFieldIDs();
			Iterator udfItr=udfFields.keys();
			while(udfItr.hasNext())
			{
				String key=(String)udfItr.next();
				JSONObject jObj=udfFields.getJSONObject(key);
				if(!list.contains(jObj.getLong("id")))
				{
					jObj.put("editable",false);
					udfFields.put(key,jObj);
				}
			}
			udfJSON.put("fields",udfFields);
			temp.put("user_udf_fields",udfJSON);
		}
	}

	// Field ids of the user entity's additional fields mapped for the current helpdesk
	private ArrayList getCMAdditionFieldIDs() throws Exception
	{
		ArrayList<Long> toReturn= new ArrayList<Long>();
		SelectQuery sql= new SelectQueryImpl(Table.getTable("EntityDefinition"));  //No I18N
        sql.addJoin(new Join("EntityDefinition","EntityFieldMapping",new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"},1));  //No I18N
        sql.addSelectColumn(Column.getColumn("EntityDefinition","ENTITY_ID"));  //No I18N
        sql.addSelectColumn(Column.getColumn("EntityDefinition","API_NAME"));  //No I18N
        sql.addSelectColumn(Column.getColumn("EntityFieldMapping","*"));  //No I18N
        Criteria cri=new Criteria(Column.getColumn("EntityDefinition","API_NAME" ), "user" , 0);  //No I18N
        cri=cri.and(new Criteria(Column.getColumn("EntityFieldMapping","HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));  //No I18N
        sql.setCriteria(cri);
        DataObject dObj=com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
        // No mapping rows gives an empty list, never null.
        if(dObj!=null&&dObj.containsTable("EntityFieldMapping"))  //No I18N
        {
        	Iterator itr=dObj.getRows("EntityFieldMapping");  //No I18N
        	while(itr.hasNext())
        	{
        		Row row=(Row)itr.next();
        		toReturn.add(row.getLong("FIELD_ID"));  //No I18N
        	}
        }
		return toReturn;
	}

	/**
	 * Returns {"meta": {...}} with one entry per CI type in the hierarchy of ciTypeID, keyed by
	 * table name. BaseElement gives ci_default_fields, People gives ci_user_fields, and a table
	 * Workstation gives ci_workstation_fields.
	 */
	private JSONObject getMetaInfoForCITypeAttributes(Long ciTypeID, Entity entity, Long entityID) throws Exception
	{
		JSONObject toReturn=new JSONObject();
		Vector parentTypeIdVec=CMDBUtil.getInstance().getParentCITypeIds(ciTypeID,null);
		DataObject dObj=CMDBUtil.getInstance().getCITypeAttrDOFromCache(parentTypeIdVec);
		if(dObj!=null&&dObj.containsTable("CIType"))
		{
			String entityName=entity.getName();
			com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(APIContext.getLoggedInUserId());
			Iterator itr=dObj.getRows("CIType");
			JSONObject attMetaObj=new JSONObject();
			// Only Attributes rows matched on COLUMNNAME against "ATTRIBUTE_*" or "IMPACTID"
			// become fields; other attribute ids are skipped.
			Criteria commonCri=new Criteria(Column.getColumn("Attributes","COLUMNNAME"),"ATTRIBUTE_*",2);  //No I18N
			commonCri=commonCri.or(new Criteria(Column.getColumn("Attributes","COLUMNNAME"),"IMPACTID",0));  //No I18N
			String displayType=null;
			String attributeName= null;
			while(itr.hasNext())
			{
				Row ciTypeRow=(Row)itr.next();
				JSONObject ciTypeObj=new JSONObject();
				String tableName= ciTypeRow.get("TABLENAME").toString();
				if("BaseElement".equals(tableName))  //No I18N
					tableName="default";  //No I18N
				else if("People".equals(tableName))  //No I18N
					tableName="user";  //No I18N
				tableName= "ci_"+tableName.toLowerCase()+"_fields";  //No I18N
				Iterator ciTypeAtItr=dObj.getRows("CITypeAttribute",new Criteria(Column.getColumn("CITypeAttribute","CITYPEID"),ciTypeRow.get("TYPEID"),0));  //No I18N
				JSONObject fieldObj=new JSONObject();
				while(ciTypeAtItr.hasNext())
				{
					Row ciTypeAtRow=(Row)ciTypeAtItr.next();
					Criteria cri= new Criteria(Column.getColumn("Attributes","ATTRIBUTEID"),ciTypeAtRow.get("ATTRIBUTEID"),0);  //No I18N
					cri=cri.and(commonCri);
					Row row=dObj.getRow("Attributes",cri);  //No I18N
					if(row!=null)
					{
						JSONObject data=new JSONObject();
						data.put("id",row.get("ATTRIBUTEID"));  //No I18N
						attributeName=row.get("ATTRIBUTE").toString();  //No I18N
						// Only the business impact name is a resource key that is localised; other
						// names are sent as stored.
						if("ae.cmdb.base.businessImpact".equals(attributeName))  //No I18N
							attributeName= bnd.getString(attributeName);   
						data.put("display_name",attributeName);  //No I18N
						data.put("default_value",row.get("DEFAULT_VALUE"));  //No I18N
						String dataType=CMDBUtil.getInstance().getDataType((Integer)row.get("DATATYPEID"));  //No I18N
						String fieldType=row.get("TYPEOFFIELD").toString();  //No I18N
						displayType= getDisplayType(dataType,fieldType);
						// Normalises this one display label; every other label passes through
						// unchanged.
						if("Date/Time Field".equals(displayType))  //No I18N
							displayType="Date/Time";  //No I18N
						data.put("display_type",displayType);  //No I18N
						data.put("searchable",false);  //No I18N
						data.put("sortable",false);  //No I18N
						data.put("type",dataType.toLowerCase());  //No I18N
						if("Pick List".equals(displayType))  //No I18N
						{
							String tempTableName=null;
							// All per-type tables share the ci_citype_fields href segment; default
							// and user tables keep their own name.
							if(tableName.contains("citype_"))
								tempTableName="ci_citype_fields";  //No I18N
							else
								tempTableName=tableName;
							if(row.get("SOURCEFIELDID")!=null)
							{
								String refName=getRefEntityNameForSysAttribute(dObj.getRow("SourceFields",new Criteria(Column.getColumn("SourceFields","SOURCEFIELDID"),row.get("SOURCEFIELDID"),0)));  //No I18N
								// Attributes sourced from another entity become lookups. For
								// entity "user", id 5 and refName department, href is
								// "/users/5/department"; without an id it is "/users/department".
								// ImpactDefinition keeps a pick-list href to the attribute. A null
								// refName leaves the field without href.
								if(refName!=null&&!"ImpactDefinition".equals(refName))
								{
									if(entityID!=null)
										data.put("href","/"+entityName+"s/"+entityID+"/"+refName);  //No I18N
									else
										data.put("href","/"+entityName+"s/"+refName);  //No I18N
									data.put("fieldname",refName);  //No I18N
									data.put("type","lookup");  //No I18N
								}
								else if(refName!=null&&"ImpactDefinition".equals(refName))
									data.put("href","/"+entityName+"s/"+tempTableName+"/"+row.get("ATTRIBUTEID"));  //No I18N
							}
							else
								data.put("href","/"+entityName+"s/"+tempTableName+"/"+row.get("ATTRIBUTEID"));  //No I18N
						}
						// Lookups are keyed udf_pickref_<ATTRIBUTEID> in place of the computed
						// key. A later attribute with the same key overwrites the earlier one.
						String apiKeyName=getAPIKeyName(dataType,fieldType,(Long)row.get("ATTRIBUTEID"),row.get("SOURCEFIELDID")); //No I18N
						if(data.has("type")&&"lookup".equals(data.getString("type")))
							apiKeyName="udf_pickref_"+row.get("ATTRIBUTEID");
						fieldObj.put(apiKeyName,data);
					 }
				}
				ciTypeObj.put("fields",fieldObj);  //No I18N
				ciTypeObj.put("type","udf");  //No I18N
				attMetaObj.put(tableName,ciTypeObj);
			}
			toReturn.put("meta",attMetaObj);  //No I18N
		 }
			return toReturn;
		}

	/**
	 * Maps a source field's table to the reference name used in hrefs; a null row or an unlisted
	 * table gives null.
	 */
	private String getRefEntityNameForSysAttribute(Row row) throws Exception
	{
		String toReturn=null;
		if(row!=null)
		{
			String tableName= row.get("TABLENAME").toString();
			if("SDOrganization".equals(tableName))  //No I18N
				toReturn="site_sys_attribute";  //No I18N
			else if("RegionDefinition".equals(tableName))  //No I18N
				toReturn="region_sys_attribute";  //No I18N
			else if("DepartmentDefinition".equals(tableName))  //No I18N
				toReturn="department";  //No I18N
			else if("ImpactDefinition".equals(tableName))  //No I18N
				toReturn="ImpactDefinition";  //No I18N
			else if("AaaUser".equals(tableName))  //No I18N
				toReturn="technician_sys_attribute";  //No I18N
		}
		return toReturn;
	}

	/**
	 * An empty array yields null rather than an empty list; a null array throws.
	 */
	public ArrayList convertJSONArrayToList(JSONArray jArray)
	{
		ArrayList toReturn=null;
		if(jArray.length()>0)
		{
			toReturn= new ArrayList();
		for(int i=0;i<jArray.length();i++)
			toReturn.add(jArray.get(i));
		}
		return toReturn;
	}

	/**
	 * Drops CI attribute and technician field names by substring or prefix match. A null or empty
	 * list gives an empty list; a null element throws.
	 */
	public List<String> removeCIAttFromFieldsRequired(List<String> fields)
	{
		ArrayList<String> toReturn= new ArrayList<String>();
		if(fields!=null&&fields.size()>0)
		{
			int len=fields.size();
			for(int i=0;i<len;i++)
			{
				String field=fields.get(i);
				if(!field.contains("ci_user_fields")&&!field.contains("ci_default_fields")&&!field.contains("technician_fields")&&!field.startsWith("ci_citype_"))  //No I18N
					toReturn.add(field);
			}
		}
		return toReturn;
	}

	Set<String> defaultAPIKeylist = new HashSet<String>();

	public Set<String> getDefaultAttributeList() throws Exception
	{
		// && binds tighter than ||: reload when empty, or when the caller is a technician or
		// organization admin and the cached set lacks login_name.
		if(defaultAPIKeylist.size()==0||("Technician".equals(ServiceDeskUtil.getInstance().getUserType())||MDHSettings.getInstance().isOrganizationAdmin())&&!defaultAPIKeylist.contains("login_name"))  //No I18N
		{
			APIRequest apiRequest=SDPAPIUtil.invokeAPICall("orguser",null,EntityOperation.GET,null,null,"metainfo",Boolean.valueOf(true),null,Boolean.valueOf(false),null);  //No I18N
			JSONObject metainfo=apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo");  //No I18N
			// Without a fields object the previous set is kept, so an empty set is fetched again
			// on the next call.
			if(metainfo.has("fields"))  //No I18N
			{
				JSONObject jObj=metainfo.getJSONObject("fields");  //No I18N
				// The set becomes the key view of the fetched fields object.
				defaultAPIKeylist=jObj.keySet();
			}
		}
		return defaultAPIKeylist;
	}

	/**
	 * Filled once per instance and reused afterwards.
	 */
	public Set<String> getPersonalInfoAPIKeyList()
	{
		if(personalInfoAPIKeyList.size()==0)
		{
			personalInfoAPIKeyList.add("first_name");  //No I18N
			personalInfoAPIKeyList.add("middle_name");  //No I18N
			personalInfoAPIKeyList.add("last_name");  //No I18N
			personalInfoAPIKeyList.add("name");  //No I18N
			personalInfoAPIKeyList.add("employee_id");  //No I18N
			personalInfoAPIKeyList.add("description");  //No I18N
			personalInfoAPIKeyList.add("secondary_emailids");  //No I18N
			personalInfoAPIKeyList.add("phone");  //No I18N
			personalInfoAPIKeyList.add("mobile");  //No I18N
			personalInfoAPIKeyList.add("jobtitle");  //No I18N
			personalInfoAPIKeyList.add("department");  //No I18N
			personalInfoAPIKeyList.add("reporting_to");  //No I18N
			personalInfoAPIKeyList.add("email_id");  //No I18N
			personalInfoAPIKeyList.add("profile_pic");  //No I18N
		}
		return personalInfoAPIKeyList;
	}

	/**
	 * Filled once per instance and reused afterwards.
	 */
	public Set<String> getDefaultAttributeSkipList()
	{
		if(defaultAPIKeySkiplist.size()==0)
		{
			defaultAPIKeySkiplist.add("user_udf_fields");  //No I18N
			defaultAPIKeySkiplist.add("id");  //No I18N
			defaultAPIKeySkiplist.add("status");  //No I18N
			defaultAPIKeySkiplist.add("org_user_status");  //No I18N
			defaultAPIKeySkiplist.add("created_time");  //No I18N
		}
		return defaultAPIKeySkiplist;
	}

	Set<String> aeAPIKeySkipList = new HashSet<String>();

	public Set<String> getRestrickedKeysForAE()
	{
		// Rebuilt on every call, so the AssetUtil.isRemote extras always reflect the current
		// value.
		aeAPIKeySkipList= new HashSet<String>();
		if(aeAPIKeySkipList.size()==0)
		{
			aeAPIKeySkipList.add("project_roles");  //No I18N
			aeAPIKeySkipList.add("queue");  //No I18N
			aeAPIKeySkipList.add("service_request_approver");  //No I18N
			aeAPIKeySkipList.add("requester_allowed_to_view");  //No I18N
			aeAPIKeySkipList.add("is_online");  //No I18N
			aeAPIKeySkipList.add("org_user_status");  //No I18N
			aeAPIKeySkipList.add("support_group");  //No I18N
			aeAPIKeySkipList.add("is_vipuser");  //No I18N
			aeAPIKeySkipList.add("cost_per_hour");  //No I18N
			if(AssetUtil.isRemote)
			{
				aeAPIKeySkipList.add("purchase_approver");  //No I18N
				aeAPIKeySkipList.add("purchase_approval_limit");  //No I18N
				aeAPIKeySkipList.add("ci_default_fields");  //No I18N
			}
		}
		return aeAPIKeySkipList;
	}

	Set<String> userEntiyAPISkipList = new HashSet<String>();

	public Set<String> getUserEntiryRestrictedKeysForAE()
	{
		if(userEntiyAPISkipList.size()==0)
			userEntiyAPISkipList.add("associated_roles");  //No I18N
		return userEntiyAPISkipList;
	}

	/**
	 * Returns null when the user has no login row; with several rows the first is taken.
	 */
	public Long getLoginIDForUserID(Long userID) throws Exception
	{
		Long toReturn=null;
		SelectQuery sql= new SelectQueryImpl(Table.getTable("AaaLogin"));  //No I18N
		sql.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));  //No I18N
		sql.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));  //No I18N
		sql.setCriteria(new Criteria(Column.getColumn("AaaLogin","USER_ID"),userID,0));  //No I18N
		DataObject dObj=com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		if(dObj!=null&&dObj.containsTable("AaaLogin"))  //No I18N
		{
			Row row=dObj.getFirstRow("AaaLogin");  //No I18N
			toReturn=(Long)row.get("LOGIN_ID");  //No I18N
		}
		return toReturn;
	}

	/**
	 * Adds nothing when the user has no login or no technician key.
	 */
	public void getTechnicianKeyInfo(Long userID, JSONObject entityJSON) throws Exception
	{
		Long loginID=getLoginIDForUserID(userID);
		if(loginID!=null)
		{
			DataObject techKeyDefDO=TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);
			if(techKeyDefDO!=null&&!techKeyDefDO.isEmpty())
			{
				entityJSON.put("api_key_generated",true);  //No I18N
				Long validity=(Long)techKeyDefDO.getFirstValue("TechnicianKeyDefinition","VALIDITY");  //No I18N
				// A validity of -1 means the key never expires
				if(validity.longValue()==-1L)
					entityJSON.put("api_key_expireson","Never expires");  //No I18N
				else
				{
					// The validity is read as epoch milliseconds and formatted in the JVM default
					// time zone, so 0 gives 1970-01-01 in UTC.
					Date date=new Date(validity.longValue());
					SimpleDateFormat dataformat=new SimpleDateFormat("yyyy-MM-dd");  //No I18N
					entityJSON.put("api_key_expireson",dataformat.format(date));  //No I18N
				}
			}
		}
	}

	public JSONObject getBasicInfoForClientDev(Long userID) throws Exception
	{
		JSONObject toReturn=new JSONObject();
		// A null setting leaves the key out, since org.json put with null removes it.
		toReturn.put("display_locked_user_details",GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_BAD_LOGIN_CONFIGURED","SECURITY_SETTINGS"));  //No I18N
		toReturn.put("enable_user_deletion_popup",GlobalConfigUtil.getInstance().getGlobalConfigValue("USER_DEFINED","PII_GDPR_COMPLIANCE"));  //No I18N
		return toReturn;
	}

	public JSONObject getDCInfo(Long userID) throws Exception
	{
		JSONObject toReturn=new JSONObject();
		// Outside an IT helpdesk the result is an empty object.
		if(MDHSettings.getInstance().isITHelpdesk())
		{
			RememberMeUtil rmUtil=new RememberMeUtil();
			JSONObject jObj=DCBundlingUtil.getInstance().getDCLoginDetails(rmUtil.getAccountID(userID));
			toReturn.put("dc_login_details",jObj);  //No I18N
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				// Loaded by name through reflection, so the bridge class is needed only on service
				// desk builds.
				AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();  //No I18N
				jObj=sdpBridge.setMDMPIntegrationDetails(rmUtil.getAccountID(userID));
				toReturn.put("mdmp_login_details",jObj);  //No I18N
			}
		}
		return toReturn;
	}

	/**
	 * Single-user form with no portal add flag.
	 */
	public DataObject addOrUpdatePortalRequesterEntry(Long userID, Object accID, DataObject userDO, DataObject existUserDO) throws Exception
	{
		ArrayList<Long> userIDs=new ArrayList<Long>();
		userIDs.add(userID);
		return addOrUpdatePortalRequesterEntry(userIDs,accID,userDO,existUserDO,Boolean.valueOf(false));
	}

	/**
	 * Single-user form with no existing user DataObject.
	 */
	public DataObject addOrUpdatePortalRequesterEntry(Long userID, Object accID, DataObject userDO, Boolean isPortalAdd) throws Exception
	{
		ArrayList<Long> userIDs=new ArrayList<Long>();
		userIDs.add(userID);
		return addOrUpdatePortalRequesterEntry(userIDs,accID,userDO,null,isPortalAdd);
	}

	/**
	 * Bulk form with no account, DataObjects or portal add flag.
	 */
	public DataObject addOrUpdatePortalRequesterEntry(ArrayList<Long> userIDs) throws Exception
	{
		return addOrUpdatePortalRequesterEntry(userIDs,null,null,null,Boolean.valueOf(false));
	}

    //User API utility: portal requester creation/update, role mapping, and dynamic user criteria generation.

	/**
	 * Ensures each user has an active portal requester entry in the current thread's helpdesk. A
	 * SDGuest role is added when the account has none there. Throws when no helpdesk is set.
	 */
	public DataObject addOrUpdatePortalRequesterEntry(ArrayList<Long> userIDs,Object accID, DataObject addDO, DataObject existUserDO, Boolean isPortalAdd) throws Exception{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		DataObject dObject = null;
		if(helpdeskId != null) {
			dObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
			Boolean isRoleCheckDone = false;
			Long accountID = (Long) accID;
			
			Long userID = null;
			DataObject dObj = null;
			DataObject userDO = null;
			Long siteID = null;
			String ciName = null;
			String description = null;
			Row rowObj = null;
			Boolean isPortalUserImport = !(MDHThreadLocal.getAdditionalInfo("isNeedToUpdateSite") ==null);	
			
			for(int i=0;i<userIDs.size(); i++) {
				userID = (Long)userIDs.get(i);
				// addDO is replaced only while null, so after the first user every later user
				// takes name, site and department from the first DataObject. A caller-supplied
				// existUserDO is likewise reused for every user.
				userDO = (existUserDO==null? getUserDO(userID): existUserDO);
				addDO = (addDO==null? userDO: addDO);
				
				Criteria cri = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
				Criteria cri1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
				Criteria cri2 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", QueryConstants.EQUAL);
				
				if(userDO.containsTable("PortalTechnicians") && (userDO.getRow("PortalUsers", cri.and(cri1)) != null)){
					continue;
				}
				// Looked up per user when not supplied. It is reset to null after each user so the
				// next user looks up its own account.
				if(accID == null) {
				RememberMeUtil util = new RememberMeUtil();
				accID = util.getAccountID(userID);
				}
				logger.log(Level.INFO, "Adding users in portal. UserID :"+userID);
				
				// A PortalUsers row already in this helpdesk is reactivated only if RESIGNED. An
				// ACTIVE row for a non-technician adds nothing.
				if(userDO.containsTable("PortalUsers") && userDO.getRow("PortalUsers", cri) != null) {
					//portal availability entry exists with this userId in this helpdesk
					if(userDO.containsTable("PortalUsers") && userDO.getRow("PortalUsers", cri.and(cri2)) != null) {
						//to handled for resigned user. Resigned user have entry in this helpdesk. so status should updated from RESIGNED to ACTIVE
						Long ciid=changePortalUserStatus(userID, addDO);
						
						if(isPortalUserImport && (userDO!=null)){
							if(userDO.containsTable("UserDepartment")){
								DataObject relDObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
								relDObj = CMDBUtil.getInstance().addUserDeptRelationships(relDObj,(Long)userDO.getFirstValue("UserDepartment", "DEPTID"),ciid);
								dObject.merge(relDObj);
							} 
						}
						// Marks that role handling ran in the loop. The block after the loop runs
						// only when every user was skipped as an active technician.
						isRoleCheckDone = true;
								
						if((accID != null) && (!isSDAuthRoleAlreadyExist((Long)accID, helpdeskId))){
							DataObject sdDObj = addSDAuthRoleForRequester((Long)accID,helpdeskId);
							dObject.merge(sdDObj);
						}
					}
				}
				else {
					logger.log(Level.INFO, "Going to populate entries for user in portal. UserID : "+userID);
					ciName = addDO.getFirstValue("AaaUser", "FIRST_NAME").toString();
					if(isPortalUserImport) {
						if(addDO.containsTable("DepartmentDefinition")){
							siteID = (Long) addDO.getFirstValue("DepartmentDefinition", "SITEID");
						}
						description = (String)addDO.getFirstValue("AaaUser", "DESCRIPTION");
					}
					
					
					Long ciTypeID = null;
					// A citype_id in the thread context overrides the edited "User" CI type.
					if(MDHThreadLocal.getAdditionalInfo("citype_id") != null) {
						ciTypeID = Long.valueOf(MDHThreadLocal.getAdditionalInfo("citype_id").toString());
					}
					else 
					ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
					
					dObj = CMDBUtil.getInstance().addCIDetails(ciName, ciTypeID, siteID);
					
					//updating the description value in ci row
					rowObj = dObj.getFirstRow("CI");
					rowObj.set("DESCRIPTION", description);
					dObj.updateRow(rowObj);
					
					// Generated values are filled now so the CIID can be copied into the
					// PortalUsers row before anything is stored.
					dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().fillGeneratedValues(dObj);
					rowObj = new Row("PortalUsers");
					rowObj.set("CIID",dObj.getFirstRow("CI").get("CIID"));
					rowObj.set("USERID",userID);
					rowObj.set("HELPDESKID", helpdeskId);
					
					dObject.addRow(rowObj);
					if(isPortalUserImport && addDO!=null)
					{
						if(addDO.containsTable("UserDepartment")) //No I18N
						{
							 dObj = CMDBUtil.getInstance().addUserDeptRelationships(dObj,(Long)addDO.getFirstValue("UserDepartment","DEPTID"), null);
						}
					}
					dObject.merge(dObj);
					
					isRoleCheckDone = true;
					if((accID != null) && (!isSDAuthRoleAlreadyExist((Long)accID, helpdeskId))){
						DataObject sdDObj = addSDAuthRoleForRequester((Long)accID,helpdeskId);
						dObject.merge(sdDObj);
					}
				}
				
				accID = null;
				siteID = null;
				description = null;
				// Stored here only outside the portal-add flow on MDH setups. Otherwise the caller
				// gets dObject to store.
				if(!isPortalAdd && MDHSettings.getInstance().isMDHSetup() && dObject!=null && !dObject.isEmpty()){
					ResourcesUtil.getInstance().add(dObject);}
					
				logger.log(Level.INFO, "Entries populated SuccessFully. UserID : "+userID);
			}
			
			// Uses accountID, the original argument, because accID is changed inside the loop.
			if((MDHSettings.getInstance().isMDHSetup()) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) && (!isRoleCheckDone) && (accountID != null) && (!isSDAuthRoleAlreadyExist((Long)accountID, helpdeskId))){
				DataObject sdDObj = addSDAuthRoleForRequester((Long)accountID,helpdeskId);
				// Added directly, not merged into the returned dObject.
				com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().add(sdDObj);
			}
			
		} 
		else {
			throw new Exception("No servicedesk instance information is found. ");
		}
		return dObject;
	}

	/**
	 * Resolved from the cached role DataObject. Null when the name is not found or the cache lacks
	 * AaaRole.
	 */
	public Long getRoleId(String roleName) throws Exception
	{
		Long toReturn = null;
		DataObject roleDO = getRoleDOFromCache();
		if(roleDO != null && roleDO.containsTable("AaaRole"))
		{
			Row row = roleDO.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
			if(row != null)
			{
				toReturn = (Long)row.get("ROLE_ID");
			}
		}
		return toReturn;
	}

	public String getRoleName(Long roleID) throws Exception
	{
		String toReturn = null;
		DataObject roleDO = getRoleDOFromCache();
		if(roleDO != null && roleDO.containsTable("AaaRole"))
		{
			Row row = roleDO.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleID, QueryConstants.EQUAL));
			if(row != null)
			{
				toReturn = (String)row.get("NAME");
			}
		}
		return toReturn;
	}

	public DataObject getRoleDOFromCache() throws Exception
	{
		return MDHUsers.getInstance().getRoleDOFromCache();
	}

	private DataObject getUserDO(Long userID) throws Exception {
		// All joins are left joins, so a user with no department or portal rows is still returned.
		List<String> tables = Arrays.asList("AaaUser","SDUser","UserDepartment","DepartmentDefinition","PortalUsers","PortalTechnicians");
		Criteria condition = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL);
		boolean[] isLeftJoins = new boolean[tables.size()];
		Arrays.fill(isLeftJoins, true);
		SelectQuery sql = QueryConstructor.get(tables, isLeftJoins, condition);
		
		return MDHSettings.getInstance().getAllHelpdeskData(sql);
	}

	/**
	 * Creates and stores a new CI for the user, then sets STATUS to ACTIVE and links that CI on
	 * the user's PortalUsers rows. Returns the new CIID.
	 */
	private Long changePortalUserStatus(Long userID, DataObject addDO) throws Exception{
		String ciName = addDO.getFirstValue("AaaUser", "FIRST_NAME").toString();
		Long siteID = null;
		Long ciid=null;
		if(addDO.containsTable("DepartmentDefinition")){
			siteID = (Long) addDO.getFirstValue("DepartmentDefinition", "SITEID");
		}
		
		Long ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
		
		DataObject dObj = CMDBUtil.getInstance().addCIDetails(ciName, ciTypeID, siteID);
		Row rowObj = dObj.getFirstRow("CI");
		rowObj.set("DESCRIPTION", (String)addDO.getFirstValue("AaaUser", "DESCRIPTION"));
		dObj.updateRow(rowObj);
		dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().add(dObj);
		
		ciid = (Long)dObj.getFirstValue("CI","CIID");
		UpdateQuery updateQuery = new UpdateQueryImpl("PortalUsers");
		updateQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL));
		updateQuery.setUpdateColumn("STATUS","ACTIVE");
		updateQuery.setUpdateColumn("CIID",ciid);
		ResourcesUtil.getInstance().update(updateQuery);
		return ciid;
	}

	/**
	 * Builds, but does not store, an SDAuthorizedRole row giving the account the SDGuest role in
	 * the helpdesk. ROLE_ID is null if the role is not in the cache.
	 */
	private DataObject addSDAuthRoleForRequester(Long accID, Long helpDeskID) throws Exception {
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SDAuthorizedRole"); //No I18N
		row.set("ACCOUNT_ID", accID); //No I18N
		row.set("ROLE_ID", getRoleId("SDGuest"));
		row.set("HELPDESKID", helpDeskID); //No I18N
		dObj.addRow(row);
		
		return dObj;
	}

	/**
	 * True when the account already has any role row in this helpdesk.
	 */
	private boolean isSDAuthRoleAlreadyExist(Long accID, Long helpdeskId) throws Exception {
		
		Criteria cri = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accID, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);

		DataObject dObject  = MDHSettings.getInstance().getAllHelpdeskData("SDAuthorizedRole",cri);
		return dObject.containsTable("SDAuthorizedRole");
	}

	boolean isPortalRequesterAlreadyExist(Long userId, Long helpdeskId) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));

		DataObject dObject  = MDHSettings.getInstance().getAllHelpdeskData("PortalUsers",cri);
		return dObject.containsTable("PortalUsers");
	}

	/**
	 * Defaults to also appending the users listed in PortalUserAssociation.
	 */
	public Criteria constructDynamicUserCriteria(DataObject criteriaDO, Long helpdeskID) throws Exception{
		return constructDynamicUserCriteria(criteriaDO, helpdeskID, true);
	}

	//When isAppendUserCri is false, only the dynamic user criteria are built, without the users added in PortalUserAssociation.
	public Criteria constructDynamicUserCriteria(DataObject criteriaDO, Long helpdeskID,Boolean isAppendUserCri) throws Exception{
		Criteria returnCriteria = null;
		
	
		// Returns null when there are no criteria rows for the helpdesk.
		if(criteriaDO!=null && criteriaDO.containsTable("DynamicUserCriteria")){
			Criteria cri = null;
			Row rowObj = null;
			String tableName = null;
			String columnName = null;
			Long id = null;
			Long fieldID = null;
			String fieldName = null;
			Long criteriaID = null;
			String criteriaType = null;
			String operator = null;
			
			cri = new Criteria(Column.getColumn("DynamicUserCriteria", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
			// Rows are folded in iteration order with no precedence: "-" starts over, "or" and
			// "and" combine with the result so far. Rows A(-), B(or), C(and) give (A or B) and C.
			Iterator it = criteriaDO.getRows("DynamicUserCriteria", cri);
			
			while(it.hasNext()){
				rowObj = (Row)it.next();
				
				id = (Long)rowObj.get("ID");
				fieldID = (Long)rowObj.get("FIELDID");
				fieldName = getFieldName(fieldID);
				criteriaID = (Long)rowObj.get("CRITERIAID");
				criteriaType = getCriteriaType(criteriaID);
				operator = (String)rowObj.get("OPERATOR");
				
				if(fieldName!=null){
					ArrayList<Long> values = null;
					Row row = null;
					
					// Values are read from the value tables by this row's ID, not by its
					// CRITERIAID.
					if("Site".equals(fieldName)//No I18N
							|| "Department".equals(fieldName)) //No I18N
					{
						values = new ArrayList<Long>();
						
						if("Site".equals(fieldName)) //No I18N
						{
							cri = new Criteria(Column.getColumn("UserCriteriaSiteValues", "CRITERIAID"), id, QueryConstants.EQUAL);
							Iterator iter = criteriaDO.getRows("UserCriteriaSiteValues", cri);
							while(iter.hasNext()){
								row = (Row)iter.next();
								values.add((Long)row.get("VALUEID"));
							}
						}
						else if("Department".equals(fieldName)) //No I18N
						{	
							cri = new Criteria(Column.getColumn("UserCriteriaDepartmentValues", "CRITERIAID"), id, QueryConstants.EQUAL); //No I18N
							Iterator iter = criteriaDO.getRows("UserCriteriaDepartmentValues", cri); //No I18N
							while(iter.hasNext()){
								row = (Row)iter.next();
								values.add((Long)row.get("VALUEID")); //No I18N
							}
							
						}
					}
					else if("User".equals(fieldName)) //No I18N
					{
						//Users are handled below through the PortalUserAssociation criteria.
						continue;
					}
					
					tableName = getFieldTableName(fieldID);
					columnName = getFieldColumnName(fieldID);
					
					// A criteria is built only when the field lookups succeed and at least one
					// value was found.
					if(tableName!=null && columnName!=null && criteriaType!=null && values.size()>0){
						cri = constructUserCriteria(fieldName, tableName, columnName, criteriaType, values);
					}
				}
				if("-".equals(operator)) //No I18N
				{
					returnCriteria = cri;
				}
				else if("or".equalsIgnoreCase(operator)) //No I18N
				{
					if(returnCriteria != null){
						returnCriteria = returnCriteria.or(cri);
					}
					else{
						returnCriteria = cri;				
					}				
				}
				else if("and".equalsIgnoreCase(operator)) //No I18N
				{
					if(returnCriteria != null){
						returnCriteria = returnCriteria.and(cri);
					}else{
						returnCriteria = cri;				
					}
				}
			}
			
			if(isAppendUserCri){
				
				// Users listed for "is" are OR-ed in, so they match whatever the other rules say.
				// Users listed for "is not" are AND-ed last, so they are excluded even when also
				// listed under "is".
				criteriaID = getDynamicCriteriaID("is","User");
				if(criteriaID !=null){
					if(returnCriteria != null){
						returnCriteria = returnCriteria.or(getCriteriaForPortalUserAssociation(criteriaID, QueryConstants.IN));
					}else{
						returnCriteria = getCriteriaForPortalUserAssociation(criteriaID, QueryConstants.IN);
					}
				}
				
				criteriaID = getDynamicCriteriaID("is not","User");
				if(criteriaID !=null){
					if(returnCriteria != null){
						returnCriteria = returnCriteria.and(getCriteriaForPortalUserAssociation(criteriaID, QueryConstants.NOT_IN));
					}else{
						returnCriteria = getCriteriaForPortalUserAssociation(criteriaID, QueryConstants.NOT_IN);
					}
				}
			
			}
			
		}
		
		return returnCriteria;
	}

	/**
	 * Matches SDUser.USERID against a sub-select of the users associated with this criteria id.
	 * The sub-select is narrowed to the current helpdesk. condition is expected to be IN or
	 * NOT_IN.
	 */
	public Criteria getCriteriaForPortalUserAssociation(Long criteriaID, int condition) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUserAssociation")); //No I18N
		sql.addSelectColumn(Column.getColumn("PortalUserAssociation", "USERID")); //No I18N
		sql.setCriteria(new Criteria (Column.getColumn("PortalUserAssociation", "CRITERIAID"), criteriaID, QueryConstants.EQUAL));
		
		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		
		Column dc = new DerivedColumn("USERID",sql);
		Criteria subCri = new Criteria (Column.getColumn("SDUser", "USERID"), dc, condition);
		
		return subCri;
	}

	/**
	 * Maps field and type names to their ids through the cached lists, then returns the matching
	 * DynamicUserCriteria ID, or null when no such rule exists.
	 */
	public Long getDynamicCriteriaID(String criteriaType, String fieldName) throws Exception{
		DataObject criteriaFieldsDO = MDHSettings.getInstance().getDynamicCriteriaFieldsDO();
		DataObject criteriaTypeDO = MDHSettings.getInstance().getDynamicCriteriaTypeDO();
		Criteria cri = new Criteria(Column.getColumn("UserCriteriaFields", "NAME"), fieldName, QueryConstants.EQUAL); //No I18N
		Row row = criteriaFieldsDO.getRow("UserCriteriaFields", cri); //No I18N
		Long fieldID = (Long) row.get("ID");
		Row typeRow = criteriaTypeDO.getRow("UserCriteriaType", new Criteria(Column.getColumn("UserCriteriaType", "NAME"), criteriaType, QueryConstants.EQUAL)); //No I18N
		Long criteriaID = (Long) typeRow.get("ID");
		
		cri = new Criteria(Column.getColumn("DynamicUserCriteria", "FIELDID"), fieldID, QueryConstants.EQUAL); //No I18N
		cri = cri.and(Column.getColumn("DynamicUserCriteria", "CRITERIAID"), criteriaID, QueryConstants.EQUAL); //No I18N
		
		Object id = DBUtilities.getInstance().getResultObject("DynamicUserCriteria", cri, "ID");
		if(id != null){
			return (Long)id;
		}
		else{
			return null;
		}
	}

	/**
	 * One value uses EQUAL or NOT_EQUAL, several use IN or NOT_IN. [5] with "is" gives column = 5.
	 * [5,7] with "is not" gives column NOT IN (5,7) or column null. Any other type leaves the
	 * criteria null.
	 */
	private Criteria constructUserCriteria(String fieldName, String tableName, String columnName, String criteriaType, ArrayList<Long> values) throws Exception{
		Criteria cri = null;
		int comparator = -1;
		if(values.size()==1){
			if("is".equals(criteriaType)) //No I18N
					{
				comparator = QueryConstants.EQUAL;
					}
			else if("is not".equals(criteriaType)) //No I18N
			{
				comparator = QueryConstants.NOT_EQUAL;
			}
		}
		else{
			if("is".equals(criteriaType)) //No I18N
					{
				comparator = QueryConstants.IN;
					}
			else if("is not".equals(criteriaType)) //No I18N
			{
				comparator = QueryConstants.NOT_IN;
			}
		}
		
		if(comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
			cri = new Criteria(Column.getColumn(tableName, columnName), values.toArray(), comparator);
		}
		else if(comparator == QueryConstants.EQUAL || comparator == QueryConstants.NOT_EQUAL){
			cri = new Criteria(Column.getColumn(tableName, columnName), (Long)values.get(0), comparator);
		}
		
		// For "is not", users with no value also match, unless null is itself one of the values.
		if("is not".equals(criteriaType) && !values.contains(null)){ //No I18N
			if(cri == null){
				cri = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL);
			}
			else{
				cri = cri.or(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL);
			}
		}
		
		// A null site among "is" values also matches users whose department column, taken from the
		// "Department" field row, is null.
		if("Site".equals(fieldName) && values.contains(null)){ //No I18N
			DataObject dObj = MDHSettings.getInstance().getDynamicCriteriaFieldsDO();
			Row rowObj = dObj.getRow("UserCriteriaFields", new Criteria(Column.getColumn("UserCriteriaFields", "NAME"), "Department", QueryConstants.EQUAL)); //No I18N
			if(rowObj!=null){
				tableName = (String)rowObj.get("TABLENAME"); //No I18N
				columnName = (String) rowObj.get("COLUMNNAME"); //No I18N
				
				if("is".equals(criteriaType)){ //No I18N
					cri = cri.or(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL);
				}
			}
		}
		return cri;
		
	}

	/**
	 * These lookups read the cached UserCriteriaFields or UserCriteriaType by ID. They return null
	 * only when the cache lacks the table.
	 */
	private String getFieldName(Long fieldID) throws Exception
	{
		DataObject dObject = MDHSettings.getInstance().getDynamicCriteriaFieldsDO();
		if(dObject != null && dObject.containsTable("UserCriteriaFields"))
		{
			Criteria cri = new Criteria (Column.getColumn("UserCriteriaFields", "ID"), fieldID, QueryConstants.EQUAL); //No I18N
			return (String)dObject.getRow("UserCriteriaFields", cri).get("NAME"); //No I18N
		}
		return null;
	}

	private String getCriteriaType(Long criteriaID) throws Exception
	{
		DataObject dObject = MDHSettings.getInstance().getDynamicCriteriaTypeDO();
		if(dObject != null && dObject.containsTable("UserCriteriaType"))
		{
			Criteria cri = new Criteria (Column.getColumn("UserCriteriaType", "ID"), criteriaID, QueryConstants.EQUAL); //No I18N
			return (String)dObject.getRow("UserCriteriaType", cri).get("NAME"); //No I18N
		}
		return null;
	}

	private String getFieldTableName(Long fieldID) throws Exception
	{
		DataObject dObject = MDHSettings.getInstance().getDynamicCriteriaFieldsDO();
		if(dObject != null && dObject.containsTable("UserCriteriaFields"))
		{
			Criteria cri = new Criteria (Column.getColumn("UserCriteriaFields", "ID"), fieldID, QueryConstants.EQUAL); //No I18N
			return (String)dObject.getRow("UserCriteriaFields", cri).get("TABLENAME"); //No I18N
		}
		return null;
	}

	private String getFieldColumnName(Long fieldID) throws Exception
	{
		DataObject dObject = MDHSettings.getInstance().getDynamicCriteriaFieldsDO();
		if(dObject != null && dObject.containsTable("UserCriteriaFields"))
		{
			Criteria cri = new Criteria (Column.getColumn("UserCriteriaFields", "ID"), fieldID, QueryConstants.EQUAL); //No I18N
			return (String)dObject.getRow("UserCriteriaFields", cri).get("COLUMNNAME"); //No I18N
		}
		return null;
	}

	public void deleteUserHistory(Long[] userID) throws Exception{
		MDHSettings.getInstance().deleteAllHelpdeskData(new Criteria(Column.getColumn("UserDeptHistory","USERID"), userID, QueryConstants.IN)); //No I18N
	}

	public void deleteDepartmentHistory(Long deptID) throws Exception {
		com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UserDeptHistory","DEPTID"), deptID, QueryConstants.EQUAL)); //No I18N
	}

	public Boolean compareStringList(JSONObject newUserBean,JSONObject oldUserBean ,String key ) {
		// A missing or null key counts as an empty list, so absent against [] gives false.
		JSONArray newArray= !newUserBean.isNull(key)? newUserBean.getJSONArray(key):new JSONArray();
		JSONArray oldArray=!oldUserBean.isNull(key)? oldUserBean.getJSONArray(key):new JSONArray();
		int newLen =newArray.length(), oldLen = oldArray.length();
		if (newLen ==oldLen) {
			ArrayList<String> newList = new ArrayList<>(), oldList = new ArrayList<>();
			for (int index=0; index<newLen; index++) {
				newList.add(newArray.get(index).toString());
				oldList.add(oldArray.get(index).toString());
			}
			// Order is ignored, so ["a","b"] against ["b","a"] gives false. Elements are compared
			// by their string form.
			if (!(newList.containsAll(oldList))) {
			 	return true;
			}
		}
		else{
			return true;	
		}
		return false;
	}

	/**
	 * Returns true when the "id" of the two lookup objects differs. A missing or non-object value
	 * counts as id 0. getLong throws if an object has no "id".
	 */
	public Boolean compareLookUPFields(JSONObject newUserBean,JSONObject oldUserBean ,String key ) {
		JSONObject newVal = newUserBean.optJSONObject(key);
		JSONObject oldVal = oldUserBean.optJSONObject(key);
		Long newId=0L,oldId=0L;
		if(newVal!=null){
			newId=newVal.getLong("id");
		}
		if(oldVal!=null){
			oldId=oldVal.getLong("id");
		}
		
		// equals compares the boxed values; == would compare Long references.
		if(!newId.equals(oldId)){
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the "value" strings differ. An absent object counts as "", and get throws
	 * if an object lacks "value".
	 */
	public Boolean compareDateFields(JSONObject newUserBean,JSONObject oldUserBean ,String key ) {
		JSONObject newVal = newUserBean.optJSONObject(key);
		JSONObject oldVal = oldUserBean.optJSONObject(key);
		String newDate="", oldDate ="";
		if(newVal!=null){
			newDate=newVal.get("value").toString();
		}
		if(oldVal!=null){
			oldDate=oldVal.get("value").toString();
		}
		
		if(!newDate.equals(oldDate)){
			return true;
		}
		return false;
	}

    public JSONObject getTechnicianDetails(Long userID) throws Exception{
    	EntityOrRelationshipResponse er = getTechnicianDetailsERResponse(userID);
    	return er.getResultJSON(EntityOperation.GET);
    }

    /**
     * associated_sites must be present or getJSONArray throws. The derived refer-site ids are
     * added to the technician as associated_refer_sites.
     */
    public EntityOrRelationshipResponse getTechnicianDetailsERResponse(Long userID) throws Exception{
    	APIRequest request = SDPAPIUtil.invokeAPICall("technician", userID, EntityOperation.GET, null, null, null, null, true, true, false, MDHThreadLocal.getUserId(), true, null, false );
    	JSONObject jsonObject = request.result.getResultJSON(EntityOperation.GET);
    	JSONObject techJSON = jsonObject.getJSONObject("technician");
    	techJSON.put("associated_refer_sites", getReferSitesArray(techJSON.getJSONArray("associated_sites")));
    	EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("technician", false);
    	er.setData(techJSON);
    	EntityMessages messages = new EntityMessages(userID);
    	er.addMessages(messages);
    	return er;
    }

	/**
	 * Ids come back as strings, appended in the order of the given sites with no removal of
	 * repeats.
	 */
	private JSONArray getReferSitesArray(JSONArray associated_sites) throws Exception {
		JSONArray toReturnArray = new JSONArray();
		for(int index=0;index<associated_sites.length();index++){
			JSONObject jObj = associated_sites.getJSONObject(index);
			ArrayList<Long> referList =  SiteUtil.getInstance().getSitesForConfig(7, "refer", jObj.getLong("id"));
			for (Long id : referList)
			{
				toReturnArray.put(id.toString());
			}
		}
		return toReturnArray;
	}

	/**
	 * Matching is exact and case-sensitive. Only one flag is set, and any other value, null
	 * included, goes to setFromModule.
	 */
	public void setOperationMode(AddCIForm form, String editMode) throws Exception {
		if("dynamicUser".equals(editMode)){
			form.setDataFromDynamicUserAdd(true);
		}
		else if("API".equals(editMode)){
			form.setIsDataFromApi(true);
		}
		else if("ADHandler".equals(editMode)){
			form.setDataFromADImport(true);
		}
		else if("MailAPI".equals(editMode)){
			form.setDataFromMailAPI(true);
		}
		else if("LDAP".equals(editMode)){
			form.setDataFromLDAPImport(true);
		}
		else if("csvImport".equals(editMode)){
			form.setDataFromCSVFile(true);
		}
		else{
			form.setFromModule(editMode);	
		}
	}

	public DataObject handleHistoryForAddOperation(AddCIForm form,Object userID, String userName) throws Exception {
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
		Long operationTime = new Long(System.currentTimeMillis());
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Falls back to the system user when no user is set for the call.
		if(userId == null){userId = ServiceDeskUtil.getInstance().getSystemUser();}
		Row userHistory = new Row("UserDeptHistory");
		userHistory.set("USERID", userID);
		userHistory.set("EDITMODE", CMDBUtil.getInstance().getI18nKeyForEditMode(form));
		userHistory.set("OPERATIONTIME",operationTime);//No I18N
		userHistory.set("UPDATEDBY",userId);//No I18N
		dObj.addRow(userHistory);
		// The history row must be in dObj before HISTORYID is read back, because the detail row is
		// built from that value.
		Row row = CMDBUtil.getInstance().constructRowForCIHistory(dObj.getFirstValue("UserDeptHistory", "HISTORYID"), "User", "added", "-", "-", "-", "-", 1, userName, "UserDeptHistoryDetails");
		dObj.addRow(row);
		return dObj;
	}

	/**
	 * Every table is left-joined so users without contact rows still match. A null argument drops
	 * its filter. Only ACTIVE users match, and the email may be the contact email or a requester
	 * email. The first AaaUser row wins when several match, and null is returned when none match.
	 */
	public Long getUserID(String emailId, String first_name) throws Exception {
		Long toReturnId = null;
		List<String> tables = Arrays.asList(new String[]{"AaaUser", "SDUser", "AaaUserContactInfo", "AaaContactInfo", "RequesterEMailIDs"});
		boolean[] isLeftJoins = new boolean[tables.size()];
		Arrays.fill(isLeftJoins, true);
		Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE", 0);
		if (first_name != null) {				
			cri = cri.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),first_name, 0, false));
		}
		if (emailId != null) {
			Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),emailId, 0, false);
			emailCriteria = emailCriteria.or(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"),emailId, 0, false));//No I18N
			cri = cri.and(emailCriteria);
		}
		cri = cri.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		SelectQuery sql = QueryConstructor.get(tables, isLeftJoins, cri);
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		if (dObj != null && dObj.containsTable("AaaUser")) {
			Row row = dObj.getFirstRow("AaaUser");
			toReturnId = (Long) row.get("USER_ID");
		}
		return toReturnId;
	}

	/**
	 * True whenever no HELPDESKID is found, which includes an attachment id with no row at all.
	 */
	public Boolean isCommonAttachment(String id) throws Exception {
		Boolean toReturnBoolean = false;
		Criteria cri = new Criteria(Column.getColumn("UserAttachments", "ATTACHMENTID"), id, 0);
		Object helpdeskID = DBUtilities.getInstance().getResultObject("UserAttachments", cri, "HELPDESKID");
		if(helpdeskID == null){
			toReturnBoolean = true;
		}
		return toReturnBoolean;
	}

    public String associateSiteToTech(String[] techIdArray, Long siteID) throws Exception
    {
    	for(int i=0;i<techIdArray.length;i++){
    		// Technicians already mapped to siteID are skipped. A null site is sent to the API as
    		// id "-1", both for a null siteID and for a null entry in the cached list.
    		Vector<Long> siteIds = ServiceDeskUtil.getInstance().getUserSiteMappingCache(Long.valueOf(techIdArray[i]));
    		if(!siteIds.contains(siteID)){
    			JSONObject inputJSON = new JSONObject();
    			JSONObject siteObj = new JSONObject();
				if(siteIds.contains(null)){
					siteIds.remove(null);
					siteObj.put("id","-1");
				}
				JSONArray jArray = UserAPIUtil.getInstance().getJSONArrayForAPI(new ArrayList<>(siteIds));
				if(siteID == null){
					jArray.put(new JSONObject().put("id", "-1"));
				}
				else{
					jArray.put(new JSONObject().put("id", siteID));	
				}
				if(siteObj.has("id")){
					jArray.put(siteObj);
				}
				inputJSON.put("associated_sites", jArray); 
				APIRequest apiRequest = SDPAPIUtil.invokeAPICall("technician", Long.valueOf(techIdArray[i]), EntityOperation.UPDATE, inputJSON, null, null, null, true, true, false, ServiceDeskUtil.getInstance().getUserId(), true, null, false );
				// Stops at the first failed update and returns its first message, so earlier
				// technicians in the array keep the change. Null means every update succeeded.
				if(apiRequest.er.getFinalStatus().equals(MessageType.FAILED)){
					logger.log(Level.INFO, "Error while associating sites in SDTechnicianDefAction :"+((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages") );
					return  ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
				}
    		}
    	}
    	return null;
    }

    public String dissociateSiteToTech(String[] techIdArray, Long siteID) throws Exception
    {
    	for(int i=0;i<techIdArray.length;i++){
    		Vector<Long> siteIds = ServiceDeskUtil.getInstance().getUserSiteMappingCache(Long.valueOf(techIdArray[i]));
    		// Only technicians mapped to siteID are touched. In the service desk build, sites
    		// whose refer value equals siteID are also dropped. When siteID is null, sites with a
    		// null refer value are dropped instead.
    		if(siteIds.contains(siteID)){
    			siteIds.remove(siteID);
    			
    			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
    				Map referSites = ServiceDeskUtil.getInstance().getPureReferedSites(new Integer(7));
        			Set referSitesSet = referSites.keySet();
        			if(referSites.size() > 0){
        				if(siteID == null){
        					Long siteReferValue = null;
        					for (Object id : referSitesSet){
        						siteReferValue = (Long) referSites.get(id);
        						if(siteReferValue == null){
        							siteIds.remove(id);
        						}
        					}
        				}
        				else{
        					Long siteReferValue = null;
        					for (Object id : referSitesSet){
        						siteReferValue = (Long) referSites.get(id);
        						if(siteID.equals(siteReferValue)){
        							siteIds.remove(id);
        						}
        					}
        				}
        			}
    			}
    			// Queues are collected from siteID alone, so mapping rows for queues of the
    			// dropped refer sites are left in place.
    			ArrayList<Long> roleAssociationforGroups = this.getTechSupportGroupForSite(new Vector<Long>(Collections.singleton(siteID)), Long.valueOf(techIdArray[i]));
	    			
    			JSONObject inputJSON = new JSONObject();
    			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
    				//Associate the Support Groups of the Sites  - starts
    				JSONArray sgArray = this.getJSONArrayForAPI(this.getTechSupportGroupForSite(siteIds, Long.valueOf(techIdArray[i])));
    				inputJSON.put("support_group", sgArray); 
    				//Associate the Support Groups of the Sites  - ends
    			}
    			JSONObject siteObj = new JSONObject();
				if(siteIds.contains(null)){
					siteIds.remove(null);
					siteObj.put("id","-1");
				}
				JSONArray jArray = UserAPIUtil.getInstance().getJSONArrayForAPI(new ArrayList<>(siteIds));
				if(siteObj.has("id")){
					jArray.put(siteObj);
				}
				inputJSON.put("associated_sites", jArray); 
    			
				APIRequest apiRequest = SDPAPIUtil.invokeAPICall("technician", Long.valueOf(techIdArray[i]), EntityOperation.UPDATE, inputJSON, null, null, null, true, true, false, ServiceDeskUtil.getInstance().getUserId(), true, null, false );
				if(apiRequest.er.getFinalStatus().equals(MessageType.FAILED)){
					logger.log(Level.INFO, "Error while Dissociating sites in SDTechnicianDefAction :"+((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages") );
					return  ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
				}
				// Role mappings are deleted only after the update succeeded, so a failed update
				// leaves them untouched.
				Criteria delCrit = new Criteria(Column.getColumn("QueueRoleToUserMapping", "QUEUEID"), roleAssociationforGroups.toArray(), 8);
				delCrit = delCrit.and(new Criteria(Column.getColumn("QueueRoleToUserMapping", "USERID"), Long.valueOf(techIdArray[i]), 0));
				ResourcesUtil.getInstance().delete(delCrit);
				
    		}
    	}
    	return  null;
    }

	/**
	 * Returns the technician's support groups that belong to the given sites
	 */
	private ArrayList<Long> getTechSupportGroupForSite(Vector<Long> siteIds, Long techID) throws Exception {
			ArrayList<Long> toReturnList = new ArrayList<Long>();
			Long siteID = null;
			DataObject dObj2 = ServiceDeskUtil.getInstance().getQueueTechnicianCache();
			DataObject quDO = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
			// A queue is kept when its SITEID is in siteIds. A null SITEID matches only if siteIds
			// holds null.
			Iterator itr = dObj2.getRows("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techID, 0));
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				Row quRow = quDO.getRow("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), row.get("QUEUEID"), 0));
				if(siteIds.contains(quRow.get("SITEID"))){
					toReturnList.add((Long)row.get("QUEUEID"));
				}
			}
			return toReturnList;
	}

	public Boolean isUserExistInDomain(Long domainId) throws  Exception {
		Boolean toReturn = false;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
		sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sql.addSelectColumn(Column.getColumn("SDUser", "DOMAIN_ID"));
		Criteria cri = new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainId, 0);
		cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
		sql.setCriteria(cri);
		// One row is enough to prove existence.
		Range range = new Range(0,1);
		sql.setRange(range);
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		if(dObj!= null && dObj.containsTable("SDUser")){
			toReturn = true;
		}
		return toReturn;
	}

	public Boolean isValidEmail(String email) throws Exception{
		Boolean toReturn  = false;
		if(email != null && email.contains("@") && email.contains("."))
		{
			Long atTheRateCount = email.codePoints().filter(ch -> ch == '@').count();
			if(atTheRateCount > 1){
				return toReturn;
			}
			String subString = email.substring(email.indexOf("@"),email.length());
			if(subString.contains("."))
			{
				toReturn = true;
			}
		}
		return toReturn;
	}

	/**
	 * Builds a user_suggestions filter from whichever identifiers are present. The first child is
	 * always joined with "and", and later ones use operator, which defaults to "and". Keys other
	 * than domain use "contains".
	 */
	private JSONObject getListInfoForUserImport(JSONObject jObj, String operator) throws Exception{
		String[] uniqueIdentifies = { "name", "email_id", "secondary_emailids", "login_name", "domain"};
		JSONArray childArray = new JSONArray();
		Boolean isFirstCondition = true;
		if(operator == null){
			operator = "and";
		}
		for (String key : uniqueIdentifies) {
			if (!jObj.isNull(key)) {
				JSONObject childObj = new JSONObject();
				// Domain id uses "equal", and only when there is no id does the name fall back to
				// "contains". A domain with neither still adds a child holding only
				// logical_operator.
				if("domain".equals(key)){
					JSONObject domainJSON = jObj.getJSONObject("domain");
					if(!domainJSON.isNull("id")){
						childObj.put("field", "domain.id");
						childObj.put("value", domainJSON.getLong("id"));
						childObj.put("condition", "equal");
					}
					else if(!domainJSON.isNull("name")){
						childObj.put("field", "domain.name");
						childObj.put("value", domainJSON.get("name").toString());
						childObj.put("condition", "contains");
					}
				}
				else{
					childObj.put("condition", "contains");
					childObj.put("field", key);
					childObj.put("value", jObj.get(key).toString());	
				}
				if (!isFirstCondition) {
					childObj.put("logical_operator", operator);
				} else {
					childObj.put("logical_operator", "and");
					isFirstCondition = false;
				}	
				childArray.put(childObj);
			}
		}
		JSONObject parentObj = new JSONObject();
		parentObj.put("field", "operation_type");
		parentObj.put("condition", "contains");
		parentObj.put("value", "user_suggestions");
		parentObj.put("children", childArray);
		return parentObj;
	}

	/**
	 * Returns userID only when the associate_to_instance status is "success". Otherwise it returns
	 * null, and it logs only when that key is present.
	 */
	private Long associateUserToInstance(Long userID ) throws Exception {
		Long toReturn = null;
		APIResult result = SDPAPIUtil.invokeAPICall("user",userID, EntityOperation.ADD,null, null, "associate_to_instance",false,   null, false, null ).result;
		JSONObject statusObj = result.er.getResultJSON(EntityOperation.ADD);
		if(statusObj.has("associate_to_instance")){
			JSONObject resStatus = statusObj.getJSONObject("associate_to_instance").getJSONObject("response_status");
			if("success".equals(resStatus.getString("status"))){
				toReturn = userID;
			}
			else { 
				logger.log(Level.INFO, "PORTALID : "+MDHThreadLocal.getHelpdesk());
				logger.log(Level.INFO, "USERID : "+userID);
				logger.log(Level.INFO, "Exception while trying to import users into the instance : "+ resStatus.getString("message"));
				Thread.dumpStack();
			}
		}
		return  toReturn;
	}

	/**
	 * Returns the new user's id on success and null on any other final status.
	 */
	private Long addNewUser(JSONObject inputJSON ) throws Exception {
		Long toReturn = null;

		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("user",null, EntityOperation.ADD, inputJSON, null,null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true );
		JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.ADD);
		if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
			JSONObject userResponseJSON = (JSONObject) resultJSON.opt("user");
			toReturn = userResponseJSON.getLong("id");
		}
		else{
			logger.log(Level.INFO, "PORTALID : "+MDHThreadLocal.getHelpdesk());
			logger.log(Level.INFO,"User add failed in from the instance");
			logger.log(Level.INFO, "Error while adding user :"+((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages") );
			Thread.dumpStack();
		}
		return toReturn;
	}

	public Long importNewUserInSchedule(JSONObject jObj) throws Exception {
		Long toReturn = null;
		// Runs only when there is no user in the thread but a helpdesk is set, and the
		// CreateRequester role must be allowed for the helpdesk. Otherwise it returns null.
		if(MDHThreadLocal.getUserId()==null && MDHThreadLocal.getHelpdesk()!=null){
			DataObject dObj = DBUtilities.getInstance().getRows("HelpdeskAllowedRoles", new Criteria(Column.getColumn("HelpdeskAllowedRoles", "ROLE_ID"),getRoleId("CreateRequester"),0));
			if (dObj != null && dObj.containsTable("HelpdeskAllowedRoles")) {
				toReturn = addOrAssociateUserIntoInstance(jObj,true,true);
			}
		}
		else{
			logger.log(Level.INFO, "MDHThreadLocal.getUserId() : "+MDHThreadLocal.getUserId());
			logger.log(Level.INFO, "MDHThreadLocal.getHelpdesk() : "+MDHThreadLocal.getHelpdesk());
			logger.log(Level.INFO, "User id is present in threadlocal or helpdeskid is mandatory to add user. So it is not schedule call. Hence ignoring the user add");
			Thread.dumpStack();
		}
		return toReturn;
	}

	/**
	 * Builds up to four searches from the input and returns the first non-empty result. With
	 * neither "name" nor "email_id" no search runs and an empty array is returned. If every search
	 * is empty, the last (empty) result is returned.
	 */
	private JSONArray getIdenticalUsersFromESMInSchedule(JSONObject jObj) throws Exception {
		logger.log(Level.INFO, "Finding identical users from esm directory in schedule call");
		JSONArray toReturnArray = new JSONArray();
		ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>();
		JSONObject inputJSON = new JSONObject();
		if (jObj.has("name")) {
			inputJSON.put("name", jObj.get("name").toString());
			inputJSON.put("logical_operator", "and");
			arrayList.add(inputJSON);
		}
		if (jObj.has("email_id")) {
			String email = jObj.get("email_id").toString();
			inputJSON.put("logical_operator", "and");
			inputJSON.put("email_id", email);
			// The name entry added above is this same object, now holding email too. Clearing
			// keeps it from being listed twice, so the first search is name AND email.
			arrayList.clear();
			arrayList.add(inputJSON);

			// Fallbacks tried in order: primary email, secondary email ids, login name.
			inputJSON = new JSONObject();
			inputJSON.put("email_id", email);
			inputJSON.put("logical_operator", "and");
			arrayList.add(inputJSON);
			inputJSON = new JSONObject();
			inputJSON.put("secondary_emailids", email);
			inputJSON.put("logical_operator", "and");
			arrayList.add(inputJSON);
			inputJSON = new JSONObject();
			inputJSON.put("login_name", email);
			inputJSON.put("logical_operator", "and");
			arrayList.add(inputJSON);
		}

		// Try each search in turn and stop at the first one that finds users
		for (int index = 0; index < arrayList.size(); index++) {
			inputJSON = arrayList.get(index);
			JSONObject searchRule = getListInfoForUserImport(inputJSON, inputJSON.getString("logical_operator"));
			JSONObject listInfo = new JSONObject().put("search_criteria", searchRule);
			APIResult apiResult = SDPAPIUtil
					.invokeListAPICall("orguser", listInfo, null, null, Boolean.valueOf(false), Boolean.valueOf(false))
					.result;
			JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
			toReturnArray = (JSONArray) resultJSON.get("orgusers");
			if (toReturnArray.length() > 0) {
				break;
			}
		}
		return toReturnArray;
	}

	private JSONArray getIdenticalUsersFromESM(JSONObject jObj) throws Exception {
		logger.log(Level.INFO, "Finding identical users from esm directory");
		JSONArray toReturnArray = new JSONArray();
		JSONObject searchRule = getListInfoForUserImport(jObj, "and");
		JSONObject listInfo = new JSONObject().put("search_criteria", searchRule);
		APIResult apiResult = SDPAPIUtil
				.invokeListAPICall("orguser", listInfo, null, null, Boolean.valueOf(false), Boolean.valueOf(false)).result;
		JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
		toReturnArray = (JSONArray) resultJSON.get("orgusers");
		return toReturnArray;
	}

	public Long addOrAssociateUserIntoInstance(JSONObject jObj) throws Exception {
		return addOrAssociateUserIntoInstance(jObj, Boolean.valueOf(false));
	}

	public Long addOrAssociateUserIntoInstance(JSONObject jObj, Boolean isMultiLevelSearchReq) throws Exception {
		return addOrAssociateUserIntoInstance(jObj, Boolean.valueOf(false), isMultiLevelSearchReq);
	}

	private Long addOrAssociateUserIntoInstance(JSONObject jObj, Boolean isSheduleCall, Boolean isMultiLevelSearchReq)
			throws Exception {
		logger.log(Level.INFO, "Inside the method addOrAssociateUserIntoInstance");
		Long toReturn = null;
		// Public overloads always pass false for the schedule flag, so for them only the
		// CreateRequester role lets this proceed.
		if (jObj != null && jObj.length() > 0 && (ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")
				|| isSheduleCall.booleanValue() == true)) {
			Boolean isAllUserAsReq = (Boolean) DBUtilities.getInstance().getResultObject("HelpDeskDetails",
					new Criteria(Column.getColumn("HelpDeskDetails", "ID"), MDHThreadLocal.getHelpdesk(), 0),
					"IS_ALLUSER_AS_REQUESTER");
			// When every user counts as a requester, no directory lookup is done and a new user is
			// always added.
			if (isAllUserAsReq != null && isAllUserAsReq.booleanValue() == true) {
				toReturn = addNewUser(jObj);
			} else {
				logger.log(Level.INFO, "Inside the method addOrAssociateUserIntoInstance");
				JSONArray jArray = new JSONArray();
				// Only a plain call with no multi-level search uses the single AND search.
				// Anything else uses the staged searches.
				if (isSheduleCall.booleanValue() == false && isMultiLevelSearchReq.booleanValue() == false) {
					jArray = getIdenticalUsersFromESM(jObj);
				} else {
					jArray = getIdenticalUsersFromESMInSchedule(jObj);
				}
				if (jArray.length() > 0) {
					// The first match wins. This cast assumes the list call returns bean objects,
					// not plain JSON.
					EntityBeanObject beanObj = (EntityBeanObject) jArray.getJSONObject(0);
					toReturn = associateUserToInstance(beanObj.getId());
				} else {
					toReturn = addNewUser(jObj);
				}
			}
		} else {
			// Returns null in this branch; the stack dump shows which caller was refused.
			logger.log(Level.INFO,
					"The given input json is empty or currently logged in user does not have permission to create new user");
			Thread.dumpStack();
		}
		return toReturn;
	}

	public JSONObject getUserProfilePicPath(Long userID, String entityName) throws Exception {
		JSONObject toReturnJSON = null;
		List tableNames = new ArrayList();
		tableNames.add("SDUserProfile");
		// The whole SDUserProfile table is cached under one key. On a miss it is loaded in full
		// and cached, then looked up by user id.
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("USERPROFILE_PIC_DO", tableNames,
				true);
		if (dObj == null) {
			boolean[] isLeftJoins = new boolean[tableNames.size()];
			Arrays.fill(isLeftJoins, true);
			SelectQuery sql = QueryConstructor.get(tableNames, isLeftJoins, null);
			dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("USERPROFILE_PIC_DO", dObj, tableNames);
		}
		if (dObj != null && dObj.containsTable("SDUserProfile")) {
			Row row = dObj.getRow("SDUserProfile",
					new Criteria(Column.getColumn("SDUserProfile", "USERID"), userID, 0));
			if (row != null && row.get("PROFILE_PIC_PATH") != null) {
				// PROFILE_PIC_PATH holds JSON text, not a bare path.
				JSONObject jObj = new JSONObject(row.get("PROFILE_PIC_PATH").toString());
				toReturnJSON = (JSONObject) SDPAPIUtil.getImageValueToDisplay(Entity.getByName(entityName), userID,
						"profile_pic", null, jObj, false, (ServiceDeskUtil.getInstance().getUserId() != null));
			}
		}
		// A missing row, an empty path or a null image lookup all fall back to the default
		// picture.
		if (toReturnJSON == null) {
			toReturnJSON = new JSONObject();
			toReturnJSON.put("content-url", "/images/default-profile-pic2.svg");
			toReturnJSON.put("name", "default-profile-pic2.svg");
		}
		return toReturnJSON;
	}

	public JSONObject updateUserProfilePicUrl(JSONObject upRes, String entityName, Long entityID) throws Exception {

		JSONObject imageJObj = upRes.getJSONObject("image");

		JSONObject inputData = new JSONObject();
		// The stored picture is referenced by the upload's unique file name.
		inputData.put("profile_pic", new JSONObject().put("name", imageJObj.getString("unique_file_name")));

		APIResult apiResult = SDPAPIUtil
				.invokeAPICall(entityName, entityID, EntityOperation.UPDATE, inputData, null, null, null,
						Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), MDHThreadLocal.getUserId(),
						Boolean.valueOf(true), null, Boolean.valueOf(false))
				.result;

		JSONObject updateRes = apiResult.getResultJSON(EntityOperation.UPDATE);

		// A response with no response_status is treated as success. Any other status fails with
		// 4004.
		if (updateRes.has("response_status")) {
			if (!"success".equals(updateRes.getJSONObject("response_status").get("status"))) {
				logger.log(Level.INFO, updateRes.getJSONObject("response_status").toString());
				throw new SDPAPIException(4004);
			}
		}

		JSONObject toReturnJSON = new JSONObject();
		toReturnJSON.put(entityName,
				new JSONObject().put("profile_pic", updateRes.getJSONObject(entityName).getJSONObject("profile_pic")));

		return toReturnJSON;

	}

	public void removeProfilePic(String entityName, Long entityID) throws Exception {

		JSONObject inputData = new JSONObject();
		// JSONObject.NULL sends an explicit null to clear the field. put with plain null would
		// drop the key and leave the picture unchanged.
		inputData.put("profile_pic", JSONObject.NULL);

		APIResult apiResult = SDPAPIUtil
				.invokeAPICall(entityName, entityID, EntityOperation.UPDATE, inputData, null, null, null,
						Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), MDHThreadLocal.getUserId(),
						Boolean.valueOf(true), null, Boolean.valueOf(false))
				.result;

		JSONObject updateRes = apiResult.getResultJSON(EntityOperation.UPDATE);

		if (updateRes.has("response_status")) {
			if (!"success".equals(updateRes.getJSONObject("response_status").get("status"))) {
				logger.log(Level.INFO, updateRes.getJSONObject("response_status").toString());
				throw new SDPAPIException(4004);
			}
		}

	}

	public String getTimeAsString(Long userId, Long time, String defaultValue, String timeFormat) throws Exception {
		if (time == null) {
			return defaultValue;
		}
		// An unrecognised zone id makes TimeZone fall back to GMT.
		String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
		TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
		GregorianCalendar gC = new GregorianCalendar(stm);
		gC.setTime(new Date(time.longValue()));
		// A null or blank format falls back to the user's date format. For example, time 0 in UTC
		// with "yyyy-MM-dd" gives "1970-01-01".
		if (timeFormat == null || timeFormat.trim().equals("")) {
			timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
		}
		logger.log(Level.FINE, "timeFormat is " + timeFormat);
		SimpleDateFormat format = new SimpleDateFormat(timeFormat, java.util.Locale.US);
		// The formatter's zone, not the calendar's, decides the printed time. Locale.US keeps
		// month and day names fixed.
		format.setTimeZone(stm);
		return format.format(gC.getTime());

	}

	public JSONObject getResultObject(Object value, String displayVal) {
		JSONObject obj = new JSONObject();
		// A null value becomes the string "null", not JSON null.
		obj.put("value", String.valueOf(value));
		obj.put("display_value", displayVal);
		return obj;
	}

    /** Whether the technician is the user an AI agent (ZiaAgentDefinition) works as. */
    public boolean isAIAgentTech(Long technicianId) throws Exception {
        return DBUtilities.getInstance().getResultObject("ZiaAgentDefinition", new Criteria(Column.getColumn("ZiaAgentDefinition", "USERID"), technicianId, 0), "AGENTID") != null;
    }

	/**
	 * The user's mail addresses: no secondary address without a primary one, none the same as the primary, each
	 * secondary and the SMS address valid.
	 */
	public void emailValidation(EntityBeanObject newBean) throws Exception {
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

	/**
	 * The password policy on a user's new password (under its login name); a web client's password comes
	 * RSA-encrypted and is decrypted in the bean first.
	 */
	public void doPasswordPolicyCheck(EntityBeanObject newBean, EntityBeanObject oldBean, APIRequest apiRequest) throws Exception {
		// A web client sends the password RSA-encrypted. It is decrypted before the length and
		// rule checks, and the plain text replaces the input so both those checks and later
		// steps see it. Only a Boolean true transient flag triggers this.
		if(apiRequest.getTransientValue("fromWebClient") != null && (Boolean)apiRequest.getTransientValue("fromWebClient")) {
			String plainText = com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(newBean.get("password").toString());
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
}
