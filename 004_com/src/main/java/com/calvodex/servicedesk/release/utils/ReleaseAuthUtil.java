/*
 * Decides whether a user may view, edit, approve or delete a release, one of its stages, or a
 * child entity under it, and narrows release select queries to the releases a user may see. Most
 * checks go through getPermissionsForRelease, which combines the module licence, the system user,
 * helpdesk roles, per-release role permissions, workflow-allowed stages, trash and closed status
 * into a map whose "MAIN" entry holds view, edit and approve flags. That map is memoised as a
 * transient value on the current API request, keyed by stage, user and release. Whether a user
 * without a view role can see any release at all is kept in the HTTP session and invalidated
 * through a shared cache of role-modified users per helpdesk, which is synced to other servers.
 * The two helper utilities sit in static fields that each construction refills and every instance
 * reads.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseAuthUtil {

	private static final Logger LOGGER = Logger.getLogger(ReleaseAuthUtil.class.getName());

	private static ReleaseAuthUtil releaseAuthUtil = null;
	/**
	 * Shared helpers for stage metadata and release data; the constructor reassigns them and all
	 * instances read them.
	 */
	private static ReleaseAdminUtil releaseAdminUtil = null;
	private static ReleaseUtil releaseUtil = null;

	/**
	 * Prefix of the request-scoped key for task ownership results; the release id and user id are
	 * appended, and a null release id marks the "owner of a task in any release" check.
	 */
	private static final String IS_USER_TASK_OWNER_OF_THE_RELEASE = "isUserTaskOwnerOfTheRelease";

	/**
	 * Returns the held instance when one is set; otherwise builds a new one, which also refreshes
	 * the shared helper fields.
	 */
	public static ReleaseAuthUtil getInstance(){
		if(releaseAuthUtil == null){
			return new ReleaseAuthUtil();
		}
		else{
			return releaseAuthUtil;
		}
	}

	ReleaseAuthUtil(){
		releaseAdminUtil = ReleaseAdminUtil.getInstance();
		releaseUtil = ReleaseUtil.getInstance();
	}

	/**
	 * Passing a null stage makes getPermissionsForRelease return release-level flags from helpdesk
	 * roles only, without merging the user's per-stage release-role permissions.
	 */
	public boolean canView(EntityBeanObject release, Long userId) throws Exception {
		return this.canView(release, userId, null);
	}
	public boolean canView(EntityBeanObject release, Long userId, Long stageId) throws Exception {
		JSONObject permissions = (JSONObject) this.getPermissionsForRelease(release, userId, stageId).get("MAIN");
		// optBoolean yields false both for a missing key and for JSONObject.NULL, so a stage
		// blocked by the release workflow reads as not viewable.
		return permissions.optBoolean("view");
	}

	public boolean canView(Long releaseID, Long userId) throws Exception{
		// Loads the release bean by id and reuses the bean-based check with no stage.
		EntityBeanObject relBean = releaseUtil.getReleaseDetails(releaseID);
		return this.canView(relBean,userId,null);
	}

	public boolean canEditStage(EntityBeanObject releaseBean, String stageName, Long userId) throws Exception{
		// Resolves the stage bean from its internal name, then delegates to the stage-object
		// overload, which reads the stage's id.
		EntityBeanObject stage = stageName == null ? null :releaseAdminUtil.getStageDetailsByInternalName(stageName);
		return this.canEditStage(releaseBean,stage,userId);
	}

	public boolean canEditStage(EntityBeanObject releaseBean, JSONObject stage, Long userId) throws Exception{
		// optLong gives 0 when the stage object carries no "id", so the check then runs against
		// stage id 0.
		return this.canEditStage(releaseBean,stage.optLong("id"),userId);
	}

	public boolean canEditStage(EntityBeanObject releaseBean, Long stageId, Long userId) throws Exception{
		return this.canEditStage(releaseBean,stageId,userId,true);
	}

	/**
	 * With includeTrashCriteria false, the trashed-release branch in getPermissionsForRelease is
	 * skipped, so edit and approve are decided as for a live release.
	 */
	public boolean canEditStage(EntityBeanObject releaseBean, Long stageId, Long userId, boolean includeTrashCriteria) throws Exception{
		JSONObject permMap = (JSONObject)this.getPermissionsForRelease(releaseBean,userId,stageId,includeTrashCriteria).get("MAIN");
		return permMap.optBoolean("edit");
	}

	public boolean canEditRelease(Long releaseId, Long userId) throws Exception{
		return this.canEditRelease(releaseUtil.getReleaseDetails(releaseId),userId);
	}

	public boolean canEditRelease(Long releaseId , Long userId, boolean includeTrashCriteria) throws Exception{
		return this.canEditRelease(releaseUtil.getReleaseDetails(releaseId),userId,includeTrashCriteria);
	}

	public boolean canEditRelease(EntityBeanObject releaseBean, Long userId) throws Exception{
		// Stage id -1 means release-level permissions: it bypasses the workflow stage filter and
		// merges the user's role permissions across every stage before the final flags are chosen.
		return this.canEditStage(releaseBean, -1L,userId,true);
	}

	public boolean canEditRelease(EntityBeanObject releaseBean, Long userId, boolean includeTrashCriteria) throws Exception{
		return this.canEditStage(releaseBean,-1L,userId,includeTrashCriteria);
	}

	/**
	 * Dispatches on the operation name first and the generic entity operation afterwards, so named
	 * operations such as close or upload win over GET, ADD and UPDATE; a DELETE reaches the final
	 * canDeleteRelease call and any unmatched operation is denied.
	 */
	public boolean checkAuthForConvenienceOperation(AuthInfo authInfo, EntityBeanObject releaseBean, Long userId, APIRequest apiRequest) throws Exception{
		try
		{
			String operationName = authInfo.operationName;
			if("close".equals(operationName) && null != releaseBean )
			{
				// Close is allowed for a release manager, or for a user who may approve the close
				// stage while the release is currently in that stage; a null bean skips this
				// branch and is judged by the later ones.
				return isRM (releaseBean, userId) || (releaseUtil.getStageInternalName(releaseBean).equals(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()) && canApprove(releaseBean, userId, releaseAdminUtil.getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName())));
			}
			else if("pickup".equals(operationName))
			{
				// Pickup needs both the Technician user type and release-level edit permission.
				return ((ServiceDeskUtil.getInstance().getUserType(userId).equals("Technician"))  && (this.canEditRelease(releaseBean, userId)));
			}
			else if("assign".equals(operationName))
			{
				return this.canEditRelease(releaseBean, userId);
			}
			else if ("move_to_trash".equals(operationName) || "restore_from_trash".equals(operationName))
			{
				return this.canDeleteRelease(releaseBean,userId);
			}
			else if (authInfo.originalEntityOperation.equals(EntityOperation.GET) || "images".equals(operationName)){ //GET operation
				// Plain reads and image fetches only need view permission.
				return this.canView(releaseBean, userId);
			}
			else if ("upload".equals(operationName)){
				// The ternary groups as (ADD and no bean) ? role check : stage check; e.g.
				// uploading while creating a release with no bean yet only needs the
				// CreateReleases role, while any other upload needs edit permission on the
				// submission stage.
				return EntityOperation.ADD.equals(apiRequest.operation)  && releaseBean == null ? ServiceDeskUtil.getInstance().isUserContainsRole("CreateReleases")
						: this.canEditStage(releaseBean, ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(),userId);
			}
			else if("make_announcement".equals(operationName)){ //make announcement
				// Announcements need an untrashed release and the AddAnnouncements role;
				// release-level edit permission is not consulted.
				return (!releaseUtil.isTrashed(releaseBean)) && ServiceDeskUtil.getInstance().isUserContainsRole("AddAnnouncements");
			}
			else if(authInfo.originalEntityOperation.equals(EntityOperation.ADD)){ //ADD Operation
				return ServiceDeskUtil.getInstance().isUserContainsRole("CreateReleases");
			}
			else if(authInfo.originalEntityOperation.equals(EntityOperation.UPDATE)){ //UPDATE OPERATION
				return this.canEditRelease(releaseBean,userId);
			}
			else if(!authInfo.originalEntityOperation.equals(EntityOperation.DELETE)){ //DELETE OPERATION
				return false;
			}
			return this.canDeleteRelease(releaseBean,userId);
		}
		catch(Exception ex){
			// Any failure inside the checks is logged and turned into a denial rather than
			// propagated.
			LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
		}
		return false;
	}

	public boolean canApprove(EntityBeanObject release, Long userId, Long stageId) throws Exception{
		JSONObject permMap = (JSONObject) this.getPermissionsForRelease(release, userId, stageId).get("MAIN");
		return permMap.optBoolean("approve");
	}

	public boolean hasStageAccessPermission (EntityBeanObject release, Long stageId, Long userId, String operationName) throws Exception{
		JSONObject permMap = (JSONObject) this.getPermissionsForRelease(release, userId, stageId).get("MAIN");
		// operationName is used directly as the key into the flags; only "view", "edit" and
		// "approve" are ever stored, so any other name yields false.
		return permMap.optBoolean(operationName);
	}

	public boolean isRM(EntityBeanObject release, Long userId) throws Exception{
		// True when the user is among the users holding the release manager role on this
		// particular release.
		List<Long> userList = releaseUtil.getUsersFromRoleObj(release, ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName());
		return userList.contains(userId);
	}

	public boolean isRE(EntityBeanObject release, Long userId) throws Exception{
		List<Long> userList = releaseUtil.getUsersFromRoleObj(release, ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName());
		return userList.contains(userId);
	}

	public boolean isSuperUser(EntityBeanObject release, Long userId) throws Exception{
		// A release manager is always a super user; a release engineer only when the release
		// settings let engineers edit all stages.
		return isRM(release, userId) || (isRE(release, userId) && releaseUtil.canREeditAllStages());
	}

	public boolean canDeleteRelease(EntityBeanObject release, Long userId) throws Exception
	{
		// Deletion needs the DeleteReleases role plus view permission on the release; a denial is
		// logged, with the release id when a bean is present.
		boolean allowed = ServiceDeskUtil.getInstance().isUserContainsRole("DeleteReleases") && this.canView(release, userId);
		if (!allowed)
		{
			if (release == null)
			{
				LOGGER.log(Level.INFO, "User id: {0} is not allowed to delete release", new Object[]{userId});
			}
			else
			{
				LOGGER.log(Level.INFO, "User id: {0} is not allowed to delete release id: {1}", new Object[]{userId, release.getId()});
			}
		}
		return allowed;
	}

	public HashMap getPermissionsForRelease (EntityBeanObject releaseBean, Long userId, Long rel_StageId) throws Exception
	{
		// Defaults to applying the trash rule, so a trashed release never grants edit or approve
		// on a specific stage.
		return getPermissionsForRelease(releaseBean,userId,rel_StageId,true);
	}

	/**
	 * This method is used for getting permissions for a release for a particular stage
	 * @param releaseBean
	 * @param userId
	 * @param rel_StageId
	 * @param includeTrashCrit
	 * @return
	 * @throws Exception
	 */
	public HashMap<String, JSONObject> getPermissionsForRelease (EntityBeanObject releaseBean, Long userId, Long rel_StageId, boolean includeTrashCrit) throws Exception
	{
		// Builds the request cache key; e.g. stage 5, user 42 and release 1001 give
		// "release_get_permissions_5_42_1001", a null stage contributes "null", and the release id
		// is appended only when a bean is given.
		String permission_transKey = "release_get_permissions_" + rel_StageId + "_" + userId;	// No I18N
		if (!JSONObject.NULL.equals(releaseBean))
		{
			permission_transKey += "_" + releaseBean.getId();	// No I18N
		}
		// A partially loaded bean without "deleted_time" gets the fields needed for authorization
		// loaded before any check reads them.
		if(releaseBean != null && releaseBean.isPartialObject() && !releaseBean.has("deleted_time")){
			//Partially loaded bean: load the fields required for authorization into it
			releaseBean = releaseUtil.loadFieldsReqForAuthorizeIntoBean(releaseBean);
		}
		if((APIContext.getAPIRequest() != null) && (APIContext.getAPIRequest().getTransientValue(permission_transKey) != null))
		{
			// Returns the memoised map instance itself, so callers that change it also change what
			// later checks in the same request see.
			return (HashMap)APIContext.getAPIRequest().getTransientValue(permission_transKey);
		}
		LOGGER.log(Level.FINE,"getPermissionsForRelease: rel_StageId : {0} userid : {1}",Arrays.asList(rel_StageId,userId));

		// A disabled module is an error here, unlike canAccessRelease, which quietly answers
		// false.
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("release")) {
			throw new Exception("License Error : Release module is not enabled");
		}

		HashMap<String, JSONObject> permissionMap = new HashMap<>();
		Boolean permitToView = false, permitToEdit = false,permitToApprove = false;

		JSONObject relPermHT = new JSONObject();
		List userRoles =  ServiceDeskUtil.getInstance().getRolesForUser(userId) ;
		LOGGER.log(Level.FINE,"user roles list {0}",userRoles.toString());
		List<Long> allowedStages = null;
		// Allowed stage ids are fetched only when workflow-driven stages are on; the check below
		// tests that flag before reading the list, so the null list is never touched.
		boolean isWFDrivenStageEnabled = ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseBean);
		if(isWFDrivenStageEnabled){
			allowedStages = ReleaseUtil.getInstance().getAllowedStageIds(releaseBean);
		}if(rel_StageId != null && rel_StageId != -1 && isWFDrivenStageEnabled && !allowedStages.contains(rel_StageId)){
			//stage not allowed by the workflow driven stages of the release
			relPermHT.put("view", JSONObject.NULL);
			relPermHT.put("edit", JSONObject.NULL);
			relPermHT.put("approve", JSONObject.NULL);

			permissionMap.put("MAIN", relPermHT);
		}
		else if(userId.equals( (ServiceDeskUtil.getInstance().getSystemUser() ))){
			relPermHT.put("view", true);
			relPermHT.put("edit", true);
			relPermHT.put("approve", true);

			permissionMap.put("MAIN", relPermHT);
		}
		else if(releaseBean == null){
			//permissions without a specific release
			permitToView = canAccessRelease(null, userId, userRoles);
			permitToEdit = userRoles.contains("ModifyReleases") ? true : false ;
			permitToApprove = userRoles.contains("SDReleaseManager") ? true : false ;
			relPermHT.put("view", permitToView);
			relPermHT.put("edit", permitToEdit);
			relPermHT.put("approve", permitToApprove);

			permissionMap.put("MAIN", relPermHT);
		}
		else{
			// Base flags come from helpdesk roles; the stage branch below may widen or narrow
			// them.
			permitToView = canAccessRelease(releaseBean, userId, userRoles);
			permitToEdit = canEditRelease(releaseBean, userId, userRoles);
			permitToApprove = userRoles.contains("SDReleaseManager") ;
			// With no stage, the base flags are used as they are: no role merge, trash,
			// closed-status or super-user handling.
			if(rel_StageId == null){
				relPermHT.put("view", permitToView);
				relPermHT.put("edit", permitToEdit);
				relPermHT.put("approve", permitToApprove);
			}
			else{
				//combine with the permissions granted by the user's release roles for the stage
				HashMap<String, Boolean> relRole = getStageAccessPermFromBean(releaseBean, userId, rel_StageId);
				permitToView = permitToView || relRole.get("view");
				permitToEdit = permitToEdit || relRole.get("edit");
				permitToApprove = permitToApprove || relRole.get("approve");
				//dont allow edit for release in closed, success or failed status
				if(releaseUtil.isClosed_SuccessFailedStatus(releaseBean)) {
					permitToEdit = false;
				}
				boolean is_SuperUser = isSuperUser(releaseBean, userId);
				if(is_SuperUser){
					permitToEdit = true;
				}
				LOGGER.log(Level.FINE,"user roles list {0}",userRoles.toString());

				Long curr_stageId = releaseBean.getEntityBeanObject("stage").getId();

				// A trashed release keeps only view when trash is applied, taking priority even
				// over a super user.
				if(includeTrashCrit && releaseUtil.isTrashed(releaseBean)){
					relPermHT.put("view", permitToView);
					relPermHT.put("edit", false);
					relPermHT.put("approve", false);
				}
				else if(is_SuperUser){
					relPermHT.put("view", true);
					relPermHT.put("edit", true);
					relPermHT.put("approve", true);
				}
				else if(rel_StageId == -1){
					relPermHT.put("view", permitToView);
					relPermHT.put("edit", permitToEdit);
					relPermHT.put("approve", permitToApprove);
				}
				else if(rel_StageId.compareTo(curr_stageId) < 0){
					relPermHT.put("view", permitToView);
					relPermHT.put("edit", false);
					relPermHT.put("approve", false);
				}
				else if(rel_StageId.compareTo(curr_stageId) >= 0){
					relPermHT.put("view", permitToView);
					relPermHT.put("edit", permitToEdit);
					relPermHT.put("approve", permitToApprove);
				}
			}
			permissionMap.put("MAIN", relPermHT);
		}
		LOGGER.log(Level.FINE,"release permission map {0} : {1}",new String[]{permission_transKey, permissionMap.toString()});

		if(APIContext.getAPIRequest() != null) {
			// Memoises the map for the rest of the request under the key built above.
			APIContext.getAPIRequest().setTransientValue(permission_transKey, permissionMap);
		}
		return permissionMap;
	}
	public Boolean canAccessReleaseTab() throws Exception {
		// Checks access for the current user with no specific release, i.e. whether the release
		// area may be shown at all.
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
		return canAccessRelease(null, userId, userRoles);
	}
	public boolean canAccessRelease(Long releaseId, Long userId) throws Exception {
		// Loads the release and the user's helpdesk roles, then applies the same rules as the
		// bean-based checks.
		EntityBeanObject releaseObj = releaseUtil.getReleaseDetails(releaseId);
		List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
		return canAccessRelease(releaseObj, userId, userRoles);
	}

	/**
	 * Checks in order: module disabled gives false, system user or SDAdmin gives true, no release
	 * means ViewReleases or association with some release, ViewReleases without site restriction
	 * grants any release, and otherwise scope rules or direct involvement decide.
	 */
	private Boolean canAccessRelease(EntityBeanObject release, Long userId, List roles) throws Exception
	{
		if (!ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
			return false;
		}
		if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId) || roles.contains("SDAdmin")) {
			return true;
		}

		if (release == null)
		{
			return roles.contains("ViewReleases") || canViewAtleastOneRelease(userId);
		}
		else if (roles.contains("SDAdmin") || (!roles.contains("Restrict site access") && roles.contains("ViewReleases"))){
			return true;
		}
		else{
			// Restricted users pass if the scope rules of their view role admit the release;
			// failing that, being assigned, an approver or a task owner in this release still
			// grants access.
			if(canRestrictedUserAccessRelease(release, userId, roles)) {
				return true;
			}
			if(releaseUtil.isUserAssigned(release, userId) || releaseUtil.isUserPresentInApprovals(release.getId(), userId)
					|| isUserTaskOwnerInRelease(userId, release.getId())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Method to check if the given user is a task owner in the given release. If a request has only release in the scope,
	 * we should allow the user to view the release if the user is a task owner in the release.
	 *
	 * @param userId the user ID to check
	 * @param releaseId the release ID to check against, or null to check any release
	 * @return true if user is a task owner in the release, false otherwise
	 */
	private boolean isUserTaskOwnerInRelease(Long userId, Long releaseId) throws Exception {
		// The answer is memoised per request; e.g. user 42 checked against any release uses key
		// "isUserTaskOwnerOfTheRelease_null_42".
		APIRequest apiRequest = APIContext.getAPIRequest();
		String taskOwnerKey = IS_USER_TASK_OWNER_OF_THE_RELEASE + "_" + releaseId + "_" + userId; //No I18N
		if (apiRequest != null && apiRequest.getTransientValue(taskOwnerKey) != null) {
			return (Boolean) apiRequest.getTransientValue(taskOwnerKey);
		}

		SelectQuery taskOwnerQuery = new SelectQueryImpl(new Table("ReleaseToTasks"));
		Column releaseIdColumn = Column.getColumn("ReleaseToTasks", "RELEASEID"); //No I18N

		taskOwnerQuery.addSelectColumn(releaseIdColumn);
		taskOwnerQuery.addSelectColumn(Column.getColumn("ReleaseToTasks", "TASKID")); //No I18N

		taskOwnerQuery.addJoin(new Join("ReleaseToTasks", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2)); //No I18N

		// Matches tasks owned by the user, limited to the given release when an id is passed,
		// otherwise across all releases.
		Criteria ownerCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, 0); //No I18N

		if (releaseId != null) {
			ownerCriteria = ownerCriteria.and(new Criteria(releaseIdColumn, releaseId, 0));
		}

		taskOwnerQuery.setCriteria(ownerCriteria);

		// Only the existence of one matching row matters, so the query is cut to the first row.
		DataAccessUtil.setRangeWithSort(taskOwnerQuery, new Range(0, 1), new SortColumn[] {new SortColumn(Column.getColumn("ReleaseToTasks", "RELEASEID"), true)});

		boolean isTaskOwner = !DataAccessUtil.getInstance().get(taskOwnerQuery).isEmpty();
		if (apiRequest != null) {
			apiRequest.setTransientValue(taskOwnerKey, isTaskOwner);
		}

		return isTaskOwner;
	}

	/**
	 * SDAdmin can always edit; a site-restricted user is judged only by the scope rules, without
	 * consulting ModifyReleases; anyone else needs ModifyReleases.
	 */
	private boolean canEditRelease(EntityBeanObject release, Long userId, List roles) throws Exception
	{
		if(roles.contains("SDAdmin")) {
			return true;
		}

		if(roles.contains("Restrict site access"))
		{
			return canRestrictedUserAccessRelease(release, userId, roles);
		}
		else if (roles.contains("ModifyReleases"))
		{
			return true;
		}

		return false;
	}

	private boolean canViewAtleastOneRelease(Long userId) throws Exception {
		// The session key carries only the helpdesk id, so the cached answer is shared by every
		// check made in that session for that helpdesk.
		String permission_transKey = "isUserAssociatedToRelease_" + MDHThreadLocal.getHelpdesk();
		HttpServletRequest request = SecurityUtil.getCurrentRequest();
		HttpSession session = request.getSession();

		// The shared cache maps helpdesk id to the user ids whose release roles changed;
		// membership forces the session value to be recomputed.
		HashMap<Long, HashSet<Long>> releaseRoleModifiedUsers = (HashMap) CacheUtil.getFromCache("releaseRoleModifiedUsers", "role",null,false);
		HashSet<Long> releaseRoleModifiedUser_portal = null;
		if(releaseRoleModifiedUsers != null && releaseRoleModifiedUsers.containsKey(MDHThreadLocal.getHelpdesk())){
			releaseRoleModifiedUser_portal = releaseRoleModifiedUsers.get(MDHThreadLocal.getHelpdesk());
		}
		Boolean isUserAssociatedToRelease = (Boolean) session.getAttribute(permission_transKey);
		// The session value is trusted only when this user is not flagged as role-modified for the
		// current helpdesk.
		if (isUserAssociatedToRelease != null && (releaseRoleModifiedUser_portal == null || !releaseRoleModifiedUser_portal.contains(userId))) {
			LOGGER.log(Level.INFO,"Release permission is retrieved from the session", userId);	//No I18N
			return isUserAssociatedToRelease;
		}
		// Consumes the flag: the user is removed, the cache is written back, and the change is
		// synced to other servers before recomputing.
		if (releaseRoleModifiedUser_portal != null && releaseRoleModifiedUser_portal.contains(userId)) {
			releaseRoleModifiedUser_portal.remove(userId);
			CacheUtil.addToCache("releaseRoleModifiedUsers", "role",releaseRoleModifiedUsers,null);
			LoadbalancerUtil.getInstance().roleModificationSyncToServers("RELEASE", null, userId);
		}

		boolean isUserPermitted = false;
		try {
			SelectQuery releaseBaseQuery = new SelectQueryImpl(new Table("ReleaseDetails"));
			releaseBaseQuery.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));

			SelectQuery scopingQuery = new SelectQueryImpl(new Table("ReleaseRoleUserMapping"));
			scopingQuery.setDistinct(true);
			scopingQuery.addSelectColumn(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID"));
			scopingQuery.setCriteria(new Criteria(Column.getColumn("ReleaseRoleUserMapping", "USERID"), userId, 0));
			scopingQuery.setGroupByClause(new GroupByClause(Collections.singletonList((new GroupByColumn(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID"), false)))));
			// Matches any release whose id is among the distinct release ids in which the user
			// holds a release role.
			Criteria scopingQueryCriteria = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), new DerivedColumn("RELEASEID", scopingQuery), 8);
			releaseBaseQuery.setCriteria(scopingQueryCriteria);
			// One row is enough to prove association.
			releaseBaseQuery.setRange(new Range(0, 1));
			isUserPermitted = !DataAccessUtil.getInstance().get(releaseBaseQuery).isEmpty();
			if(!isUserPermitted) {
				// Falls back to releases where the user is an approver on an approval that is not
				// deleted.
				SelectQuery approvalSQL = new SelectQueryImpl(new Table("ReleaseApprovalLevel"));
				approvalSQL.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "EntityID"));
				approvalSQL.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "LevelID"));
				approvalSQL.setDistinct(true);
				approvalSQL.addJoin(new Join("ReleaseApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 2));
				Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0));
				approvalSQL.setCriteria(criteria);
				approvalSQL.setRange(new Range(0, 1));
				isUserPermitted = !DataAccessUtil.getInstance().get(approvalSQL).isEmpty();
			}
			if (!isUserPermitted) {
				// Last fallback: owning a task in any release.
				isUserPermitted = isUserTaskOwnerInRelease(userId, null);
			}
			// The session value is stored only when all queries finish; on an exception the result
			// so far is returned and nothing is cached.
			session.setAttribute(permission_transKey, isUserPermitted);
			LOGGER.log(Level.INFO,"Release permissions is being set in the session", userId);	//No I18N
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while checking if user can view atleast one release", ex);
		}
		return isUserPermitted;
	}

	/**
	 * Adds the given users to the current helpdesk's role-modified set in the shared cache and
	 * syncs it to other servers, so canViewAtleastOneRelease recomputes their session value; an
	 * empty set does nothing.
	 */
	public void updateReleaseRoleModifiedUsersInCache(HashSet<Long> modifiedUserIds) throws Exception {

		if(!modifiedUserIds.isEmpty()) {
			HashMap<Long, HashSet<Long>> releaseRoleModifiedUsers = (HashMap) CacheUtil.getFromCache("releaseRoleModifiedUsers", "role", null, false);
			if (releaseRoleModifiedUsers == null) {
				releaseRoleModifiedUsers = new HashMap<>();
			}
			if (!releaseRoleModifiedUsers.containsKey(MDHThreadLocal.getHelpdesk())) {
				releaseRoleModifiedUsers.put(MDHThreadLocal.getHelpdesk(), new HashSet<>());
			}
			HashSet<Long> releaseRoleModifiedUsers_portal = releaseRoleModifiedUsers.get(MDHThreadLocal.getHelpdesk());

			releaseRoleModifiedUsers_portal.addAll(modifiedUserIds);
			CacheUtil.addToCache("releaseRoleModifiedUsers", "role", releaseRoleModifiedUsers, null);

			LoadbalancerUtil.getInstance().roleModificationSyncToServers("RELEASE", modifiedUserIds, null);
		}
	}

	/**
	 * Method to get user access to a particular stage as
	 * he is acting a role in it.
	 * @param releaseBean
	 * @param userId
	 * @param forStageId
	 * @return {view:true, edit:true, approve:false}
	 * @throws Exception
	 */
	public HashMap<String, Boolean> getStageAccessPermFromBean(EntityBeanObject releaseBean, Long userId, Long forStageId) throws Exception{
		// ORs permissions over every release role the user holds; e.g. role A granting view on
		// stage 2 and role B granting edit on stage 2 yields view and edit true, approve false.
		boolean view = false, edit = false, approve = false;
		HashMap<String, Boolean> permHT = new HashMap<>();
		/** getting roles of the user association to the release */
		List<Long> userRoleIds = releaseUtil.getRoleIdsForUser(releaseBean, userId);
		/** getting all roles permissions of the release */
		HashMap<Long, JSONArray> rolePermissions = (HashMap<Long, JSONArray>) releaseAdminUtil.getAllReleaseRolePermissions();

		for (Long roleId : userRoleIds) {

			JSONArray permissions = rolePermissions.get(roleId);
			for (int i = 0; i < permissions.length(); i++)
			{
				JSONObject thisStagePermission = permissions.getJSONObject(i);
				long stageID = thisStagePermission.getLong("stage");

				// Stage -1 counts every stage entry; the comparison unboxes forStageId, so it must
				// be non-null, which getPermissionsForRelease ensures by calling this only with a
				// stage.
				if (forStageId == -1 || stageID == forStageId){
					// Once a flag is true it stays true; later entries can only raise flags.
					view = view? view : thisStagePermission.getBoolean("view");
					edit = edit? edit : thisStagePermission.getBoolean("edit");
					approve = approve? approve : thisStagePermission.getBoolean("approve");
				}
			}
			// Stops scanning further roles once all three flags are set, since nothing can change.
			if (view && edit && approve) {
				break; //To reduce the iterations
			}
		}
		permHT.put("view", view);
		permHT.put("edit", edit);
		permHT.put("approve", approve);
		return permHT;
	}

	public boolean isAssetConfigurableForUser( ) throws Exception{
		String userType = ServiceDeskUtil.getInstance().getUserType();
		// Technicians need ViewInventoryWS; holders of SDReleaseManager pass whatever their user
		// type.
		return ("Technician".equalsIgnoreCase(userType) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) || ServiceDeskUtil.getInstance().isUserContainsRole("SDReleaseManager");
	}

	/**
	 * A child entity operation is authorized only if the parent is already shared to that user
	 */
	public boolean isChildEntityOperationAuthorized(AuthInfo authInfo, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
		// Uses the parent bean already resolved in the path when present, otherwise loads the
		// release with the fields needed for checks; a missing release raises error 4013.
		Long userId = apiRequest.userId;
		Long releaseId = authInfo.parentInfo.getEntityIdInPath("release");
		EntityBeanObject releaseObj = authInfo.parentInfo.getParentBean() != null ? authInfo.parentInfo.getParentBean() : releaseUtil.getReleaseBeanWithReqFields(releaseId);
		if(null == releaseObj)
		{
			throw new SDPAPIException(4013);
		}
		// Stores the resolved release on the parent info for reuse by later steps; this happens
		// before the system-user shortcut.
		authInfo.parentInfo.setParentBean(releaseObj);
		if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId))
			return true;
		Field refField = authInfo.parentInfo.getRefField();
		// When the direct parent is not the release (a deeper child), the grandparent's reference
		// field names the relation to the release.
		if (!refField.getEntity().getName().equals("release"))
		{
			refField = authInfo.parentInfo.getGrandParentInfo().getRefField();
		}
		// For updates the stored bean is checked, so the stage the record already belongs to
		// governs, not the one being sent.
		EntityBeanObject entityBeanToCheck = authInfo.originalEntityOperation == EntityOperation.UPDATE ? authInfo.oldBean  : eob;

		return isChildEntityOperationAuthorized(releaseObj,refField.getName(),apiRequest.entity.getName(),apiRequest.entityId,entityBeanToCheck,authInfo.originalEntityOperation, userId, null, apiRequest);
	}

	public boolean isChildEntityOperationAuthorized(EntityBeanObject releaseBean, String refFieldName, String entityName, Long entityId, EntityBeanObject eob, EntityOperation operation, Long userId, Long stageId, APIRequest apiRequest) throws Exception{

		if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
			return true;
		}
		if (null == releaseBean) {
			throw new SDPAPIException(4013);
		}

		// A child counts as a task when the entity is release_task or it hangs off the release's
		// tasks field.
		boolean isTaskEntity = entityName.equals("release_task") || refFieldName.equals("tasks");
		boolean isGetOperation = EntityOperation.GET.equals(operation);
		// Takes the stage from the child bean's stage relation, by id or by resolving its unique
		// value, when no stage was passed in.
		if(stageId == null && eob != null && !eob.isNull("stage"))
		{
			//if stage relation is there in entity bean then just retrieve id from it
			EntityBeanObject stage = eob.getEntityBeanObject("stage");
			stageId = stage.has("id") ? stage.getId() :	APIFrameworkUtil.getIDForUniqueValue(Entity.getByName("release_stage"), stage);
		}

		/**
		 * When no stage information is present, permission validation happens without stage restrictions.
		 */
		if((isTaskEntity && isGetOperation) || stageId == null || !ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseBean) || ReleaseUtil.getInstance().getAllowedStageIds(releaseBean).contains(stageId)) {
			// Any write on a trashed release is refused before role checks.
			if (!isGetOperation && releaseUtil.isTrashed(releaseBean))
			{
				LOGGER.log(Level.INFO, "User id: {0} was not allowed to {1} {2} of release id: {3} as release is trashed", new Object[]{userId, operation, refFieldName, releaseBean.getId()});
				return false;
			}
			List<String> roles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
			/**
			 * Handle restricted user access for tasks before allowing any operation
			 */
			if (isTaskEntity && roles.contains("Restrict site access") && (roles.contains("ViewQueueReq") || roles.contains("ViewScopedReq"))) {
				boolean canAccessTask = checkTaskSpecificAccess(eob, entityId, userId, roles, apiRequest, operation, refFieldName, releaseBean);
				if (canAccessTask) {
					return true;
				}
			}
			if(isGetOperation) {
				boolean allowed = this.canView(releaseBean, userId);
				if (!allowed) {
					LOGGER.log(Level.INFO, "User id:{0} was not allowed to {1} {2} of release id:{3} as he/she does not have view permission", new Object[]{userId, operation, refFieldName, releaseBean.getId()});
				}
				return allowed;
			}
			// Approval levels cannot be added by hand while the release has a workflow.
			if (entityName.equals("release_approval_level") && EntityOperation.ADD.equals(operation) && !releaseBean.isNull("workflow")) {
				return false;
			}
			// Writes need edit on the known stage, or release-level edit when no stage is known.
			boolean allowed = stageId != null? this.canEditStage(releaseBean, stageId,userId) : this.canEditRelease(releaseBean, userId);
			if (!allowed) {
				LOGGER.log(Level.INFO, "User id:{0} was not allowed to {1} {2} of release id:{3} as he/she does not have edit permission for stage {4}", new Object[]{userId, operation, refFieldName, releaseBean.getId(), stageId});
			}
			return allowed;
		}else {
			/**
			 * A subentity operation performed that does not belong to stages configured in the workflow associated to the release
			 */
			String displayKey = "sdp.admin.change.stage";
			// Chooses the localized subject of the error: stage by default, task or worklog for
			// those entities.
			if(entityName.equals("release_task")) {
				displayKey = "common.task";
			}else if(entityName.equals("release_worklog")){
				displayKey = "sdp.requests.common.worklog";
			}
			// The operation label comes from the request held in APIContext, not from the
			// apiRequest parameter.
			String operationKey = ReleaseConstants.CUD_I18N_MAP.get(APIContext.getAPIRequest().operation.name());
			throw new SDPAPIException(SDPAPIUtil.getI18NString("subentity.operation.not.allowed", new Object[]{SDPAPIUtil.getI18NString(displayKey), SDPAPIUtil.getI18NString(operationKey)}), 4002);
		}
	}

	/**
	 * Check if restricted user has access to the task based on ownership or group restrictions
	 *
	 * @param eob         The EntityBeanObject (may be null, then the task details are fetched)
	 * @param entityId    The task entity ID
	 * @param userId      The user ID
	 * @param roles       The user roles
	 * @param apiRequest  The API request
	 * @param operation   The operation type
	 * @param refFieldName The reference field name
	 * @param releaseBean The release
	 * @return true if access is allowed, false otherwise
	 */
	private boolean checkTaskSpecificAccess(EntityBeanObject eob, Long entityId, Long userId, List<String> roles, APIRequest apiRequest, EntityOperation operation, String refFieldName, EntityBeanObject releaseBean) throws Exception {
		Long taskGroupId = null;
		Long taskOwnerId = null;

		// Group and owner come from the bean when one is given; otherwise they are fetched, and a
		// failed fetch leaves both null, so access is refused.
		if (eob != null) {
			if(!eob.isNull("group")) {
				taskGroupId = eob.getEntityBeanObject("group").getId();
			}
			if(!eob.isNull("owner")) {
				taskOwnerId = (eob.getEntityBeanObject("owner")).getId();
			}
		} else {
			/**
			 * eob is null, so the task details have to be fetched
			 */
			try {
				HashMap<String, Object> map = TaskUtil.getInstance().setDetailsForAuthorization(apiRequest, apiRequest.authInfo, apiRequest.entity, eob);
				taskGroupId = map.get("groupId") != null ? (Long) map.get("groupId") : null;
				taskOwnerId = map.get("ownerId") != null ? (Long) map.get("ownerId") : null;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Failed to get task authorization details for access check. EntityId: {0}, Error: {1}", new Object[]{entityId, e.getMessage()});
			}
		}

		/**
		 * Check ViewScopedReq (task ownership)
		 */
		if (roles.contains("ViewScopedReq") && (taskOwnerId!=null && userId.equals(taskOwnerId))) {
			LOGGER.log(Level.INFO,"User id:{0} was allowed to {1} {2} of release id:{3} based on ViewScopedReq - task ownership", new Object[]{userId, operation, refFieldName,releaseBean.getId()});
			return true;
		}

		// ViewQueueReq grants the owner as well as technicians mapped to the task's group.
		if (roles.contains("ViewQueueReq")) {
			if (taskOwnerId != null && userId.equals(taskOwnerId)) {
				LOGGER.log(Level.INFO,"User id:{0} was allowed to {1} {2} of release id:{3} based on ViewQueueReq - task ownership", new Object[]{userId, operation, refFieldName,releaseBean.getId()});
				return true;
			}
			if (taskGroupId != null) {
				boolean groupAccess = TechSiteMappingUtil.getInstance().validateGroupTech(taskGroupId, userId);
				if (groupAccess) {
					LOGGER.log(Level.INFO,"User id:{0} was allowed to {1} {2} of release id:{3} based on ViewQueueReq - group access for task group:{4}", new Object[]{userId, operation, refFieldName, releaseBean.getId(),taskGroupId});
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Applies only with ViewReleases and the first matching scope role: ViewScopedReq gives
	 * releases the user holds a role in, ViewQueueReq merges group-restricted criteria with that,
	 * and ViewAssociatedSiteData gives site-restricted criteria; otherwise null.
	 */
	public Criteria getRestrictedScopeCriteriaForUser(List roles, Long userID) throws Exception
	{
		Criteria restrictCriteria = null;
		if(roles.contains("ViewReleases"))
		{
			DerivedColumn roleDC = getReleaseRoleUserMappingDC(userID);
			Criteria ownerCrit = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"),roleDC, 8);

			if(roles.contains("ViewScopedReq"))
			{
				restrictCriteria = ownerCrit;
			}
			else if(roles.contains("ViewQueueReq"))
			{
				Criteria groupCrit = TechQueueMappingUtil.getInstance().getSupportGroupRestrictedCriteria(userID, "ReleaseDetails", "GROUPID");

				restrictCriteria = SDPAPIUtil.mergeCriteria(groupCrit, ownerCrit, false);
			}
			else if(roles.contains("ViewAssociatedSiteData"))
			{
				restrictCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userID, "ReleaseDetails", "SITEID");
			}
		}
		return restrictCriteria;
	}

	/**
	 * The system user, SDAdmin and users with ViewReleases and no site restriction see all
	 * releases, so the query is left unchanged for them.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, Long userId) throws Exception
	{
		if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
			return;
		}

		Criteria origCrit = query.getCriteria();
		List roles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
		if(!roles.contains("SDAdmin"))
		{
			if(roles.contains("Restrict site access") || !roles.contains("ViewReleases"))
			{
				// Builds an OR of releases where the user holds a release role, approves a
				// non-deleted approval, or owns a task, plus the restricted scope criteria when
				// there are any.
				DerivedColumn roleDC = getReleaseRoleUserMappingDC(userId);
				Criteria scopeCrit = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"),roleDC, 8);

				SelectQuery approvalSubQuery = new SelectQueryImpl(Table.getTable("ReleaseApprovalLevel"));
				approvalSubQuery.addJoin(new Join("ReleaseApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 2));
				approvalSubQuery.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "EntityID").distinct());
				Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0);
				crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0));
				approvalSubQuery.setCriteria(crit);
				scopeCrit = scopeCrit.or(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), new DerivedColumn("RELEASEID", approvalSubQuery), 8));

				DerivedColumn taskOwnerDC = getUserReleaseTaskMappingDC(userId);
				scopeCrit = scopeCrit.or(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), taskOwnerDC, 8));

				Criteria siteRestrictedCrit = getRestrictedScopeCriteriaForUser(roles, userId);
				if(siteRestrictedCrit != null){
					scopeCrit = scopeCrit.or(siteRestrictedCrit);
				}
				// The scope is ANDed onto any existing criteria, so it narrows a query and never
				// widens it; the query must involve ReleaseDetails.
				query.setCriteria(origCrit == null ? scopeCrit : origCrit.and(scopeCrit));
			}

		}
	}

	/**
	 * Without ViewReleases this always answers false; under ViewQueueReq or ViewAssociatedSiteData
	 * the release bean must be non-null.
	 */
	public boolean canRestrictedUserAccessRelease(EntityBeanObject release,Long userID, List roles) throws Exception
	{
		boolean canAccess=false;

		if(roles.contains("ViewReleases"))
		{
			if(roles.contains("ViewScopedReq"))
			{
				canAccess=releaseUtil.isUserAssigned(release, userID);
			}
			else if(roles.contains("ViewQueueReq"))
			{
				ArrayList groupList = TechQueueMappingUtil.getInstance().getGroupsForTechnician(userID);
				// With no release group or no groups for the technician, only assignment counts;
				// otherwise group membership or assignment.
				if(release.isNull("group") || groupList.isEmpty())
				{
					canAccess=releaseUtil.isUserAssigned(release, userID);
				}
				else
				{
					canAccess=groupList.contains(release.getEntityBeanObject("group").getId());
					canAccess=canAccess || releaseUtil.isUserAssigned(release, userID);
				}
			}
			else if(roles.contains("ViewAssociatedSiteData"))
			{
				// A release with no site is visible only with ViewRequestsNotInAnySite; otherwise
				// the technician's site mapping decides.
				if(!release.has("site") || release.isNull("site"))
				{
					canAccess = roles.contains("ViewRequestsNotInAnySite");
				}
				else
				{
					canAccess=TechSiteMappingUtil.getInstance().siteTechAccessibility((release.getEntityBeanObject("site")).getId(), userID);
				}
			}
		}
		return canAccess;
	}

	/**
	 * Subquery of distinct release ids in which the user owns at least one task, for IN-style
	 * criteria on release ids.
	 */
	public DerivedColumn getUserReleaseTaskMappingDC (Long userID) throws Exception{
		SelectQuery taskOwnerQuery = new SelectQueryImpl(new Table("ReleaseToTasks"));
		Column releaseIdColumn = Column.getColumn("ReleaseToTasks", "RELEASEID"); //No I18N

		taskOwnerQuery.setDistinct(true);

		taskOwnerQuery.addSelectColumn(releaseIdColumn);
		taskOwnerQuery.addJoin(new Join("ReleaseToTasks", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2)); //No I18N
		taskOwnerQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userID, 0)); //No I18N

		return new DerivedColumn("task_releaseid", taskOwnerQuery);
	}

	/**
	 * Subquery of distinct release ids in which the user holds a release role, grouped by release
	 * id.
	 */
	public DerivedColumn getReleaseRoleUserMappingDC(Long userID) throws Exception
	{
		SelectQuery roleSubQuery = new SelectQueryImpl(Table.getTable("ReleaseRoleUserMapping"));
		roleSubQuery.addSelectColumn(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID").distinct());
		roleSubQuery.setCriteria(new Criteria(Column.getColumn("ReleaseRoleUserMapping", "USERID"), userID, 0));
		List list = new ArrayList();
		list.add(Column.getColumn("ReleaseRoleUserMapping","RELEASEID"));
		GroupByClause gbc = new GroupByClause(list);
		roleSubQuery.setGroupByClause(gbc);
		return new DerivedColumn("role_releaseid", roleSubQuery);
	}

	/**
	 * <p>
	 *     This method is to get the release permissions for all the stages of the given release and the given user
	 * </p>
	 * @param releaseBean
	 * @param userId
	 * @return {"1":{"view":boolean,"edit":boolean,"approve":boolean},"2":{"view":boolean,"edit":boolean,"approve":boolean},...}
	 * @throws Exception
	 */

	public JSONObject getReleasePermissionsForAllStages(EntityBeanObject releaseBean, Long userId) throws Exception
	{
		// Each cached stage is checked with its own getPermissionsForRelease call, memoised per
		// request, and stored under its id as a string.
		JSONArray stagesArray = releaseAdminUtil.getAllReleaseStageDataFromCache();
		JSONObject stagePermissionJSON = new JSONObject();
		for(int i = 0 ; i < stagesArray.length(); i++){
			JSONObject permissionJSON = new JSONObject();
			JSONObject thisStage = (JSONObject) stagesArray.get(i);
			Long stageId = thisStage.getLong("id");
			JSONObject permissions = (JSONObject) this.getPermissionsForRelease(releaseBean, userId, stageId).get("MAIN");

			boolean hasStageViewPermission = permissions.optBoolean("view");
			boolean hasStageEditPermission = permissions.optBoolean("edit");
			boolean hasStageApprovePermission = permissions.optBoolean("approve");

			permissionJSON.put("view",hasStageViewPermission);
			permissionJSON.put("edit",hasStageEditPermission);
			permissionJSON.put("approve",hasStageApprovePermission);
			stagePermissionJSON.put(stageId.toString(),permissionJSON);
		}

		// The -1 permission holds the release level permissions (editing title, description, etc...)

		stagePermissionJSON.put("-1",this.getPermissionsForRelease(releaseBean, userId, -1L).get("MAIN"));
		return stagePermissionJSON;
	}

	public List<Long> getEditPermittedStageIds(EntityBeanObject releaseBean,Long userId) throws Exception
	{
		JSONObject stagePermissionDetails = getReleasePermissionsForAllStages(releaseBean, userId);
		List<Long> stageIds = new ArrayList<>();
		for(String stagePermission : stagePermissionDetails.keySet())
		{
			// The release-level "-1" entry is skipped, so only real stage ids are returned, in the
			// key order of the JSON object.
			if(stagePermission.equals("-1")){continue;}
			if(stagePermissionDetails.getJSONObject(stagePermission).optBoolean("edit")){
				stageIds.add(Long.parseLong(stagePermission));
			}
		}

		return stageIds;
	}
}
