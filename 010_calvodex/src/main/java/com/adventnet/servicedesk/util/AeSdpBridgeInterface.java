package com.adventnet.servicedesk.util;

import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import java.util.HashMap;

import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.List;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * What the v3 API's common parts ask of the service desk's request side, through the implementation
 * that the service desk loads by name (com.adventnet.servicedesk.utils.AeSdpBridgeImpl): working time
 * by sites' operational hours, statuses, templates, notifications and the AI features.
 */
public interface AeSdpBridgeInterface {

    /** The time that lies the given days, hours and minutes of working time after (or before) the start. */
    Long findTime(Long startTime, Long days, Long hours, Long minutes, Long siteId, Long groupId, boolean overrideOperationalHours, boolean overrideHolidays, boolean overrideWeekends);

    /** As findTime, for a percent of the duration, leaving out the time the entity was on hold. */
    Long findOnHoldAwareTime(Long startTime, Long durationInMillis, Long siteId, Long groupId, boolean overrideOperationalHours, boolean overrideHolidays, boolean overrideWeekends, boolean skipOnHold, String module, Long entityId);

    /** The working time between the two times. */
    Long getWorkingDuration(Long startTime, Long endTime, Long siteId, Long groupId, boolean overrideOperationalHours, boolean overrideHolidays, boolean overrideWeekends, boolean skipOnHold, String module, Long entityId);

    Long getTimeDuration(Long startTime, Long endTime, Long siteId, Long groupId, boolean overrideOperationalHours, boolean overrideHolidays, boolean overrideWeekends);

    /** The statuses that complete a request, by id with their names. */
    HashMap getAllCompletedStatus(boolean includeStopTimer);

    Long getStatusId(String statusName);

    Long getApprovalStatusId(String statusName);

    Long getDefaultTemplateID();

    DataObject getRequestTemplateDO(long templateId);

    /** Whether the user may raise a request with the template. */
    boolean checkTemplateAvailability4User(Long templateId, Long userId) throws Exception;

    /** Whether no default request template is left to raise requests with. */
    boolean isDefaultRequestTemplateDisabled();

    JSONObject getTemplateFieldsJSON(Long templateId, String mode, String userType);

    Criteria getAdditionalEntityCriteria(Entity entity, boolean forList);

    boolean isGTRelated(Long groupId, Long technicianId);

    String getFullPath(String entityName, Long recordId);

    String getFirstMailContentFromPlainText(String content);

    void handleBackwardCompatibilityForReqCF(APIRequest apiRequest, JSONObject result, JSONObject entityJSON);

    boolean isUserAllowedToViewProjectsTab();

    /** The additional fields of a project plan file (the import of a plan, ImportServlet's getAdditionalFieldsFromMpp). */
    void getAdditionalFieldsFromMpp(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws Exception;

    boolean isSMSGatewayConfigured();

    void sendUserNotifications(JSONObject notification, Long userId);

    void sendPluginNotification(JSONObject notification, Long userId);

    // ---- the AI features ----

    JSONObject getPlatformAIProperties();

    /** The LLM integrations that the settings may hide: their ids to their vendors' names. */
    java.util.Map<String, String> getHideLLMIntegrationPrefixVendorMap();

    boolean isFeatureActiveInParent(String feature);

    boolean isUseCaseEnabled(String useCase, boolean globalScope);

    JSONObject handleGenAISummaryOperation(APIRequest apiRequest, String summaryContent) throws Exception;

    Long getPredictionidforName(String predictionName);

    String getPredictionDisplayName(String internalName);

    boolean isZiaBotActionButtonEntity(Entity entity);

    void addCustomModuleToZiaMapperCache(Long moduleId, String mapperTable);

    void removeCustomModuleFromZiaMapperCache(Long moduleId);

    void deleteUnresolvedOrgRoleApprovals(Long orgRoleId);

    /** A new instance of the class that an action of type "execute class" (or a custom schedule) runs. */
    ActionInterface getActionInterface(String className) throws Exception;

    /** The solution goes back to UnApproved (its attachments changed). */
    void updateSolutionStatus(Long solutionId) throws Exception;

    /** The scheduled request (PM task) is the one that the schedule's task input (as the task engine added it) runs. */
    void attachSReqAndTaskInput(Long pmTaskId, DataObject taskInput) throws Exception;
    // ---- users, support groups, sites and requests, as the asset, CMDB and user parts ask ----

    /** The support group's name. */
    String getQueueName(Long queueId);

    /** The site of the support group. */
    Long getSiteIDForQueueID(Long queueId);

    /** The request templates' links to the support group of that name go. */
    void deleteFromTemplateGroupMapping(String queueName);

    /** The operational level agreements of the support group of that name (in the site) go. */
    void deleteFromOLA(String queueName, Long siteId);

    void deleteSupportGroupChat(Long queueId, Long userId);

    /** What the support group's configurations refer to (its technicians and roles) goes with the group. */
    void handleGroupDeletion(Long queueId);

    /** The request templates' links follow the support group's new name. */
    void renameTemplateToGroupMapping(com.adventnet.servicedesk.setup.form.QueueDefForm form, DataObject queueBefore);

    void renameOLAName(String oldGroupName, String newGroupName, Long siteId);

    /** The requests' service category follows the IT service's new name. */
    void updatingZRRenamedServiceCatagory(String oldName, String newName, Boolean isITService);

    /** The requests' links to the deleted CIs go. */
    void updateWOTablesOnCIDeletion(java.util.ArrayList ciIds);

    /** The CIs (name as text) that the request is linked to. */
    org.json.JSONArray getAssociatedCIsAsJSON(Long workOrderId, boolean includeAll);

    /** A note on the request, by the user. */
    Long addWorkOrderNotes(long workOrderId, String notesText, Long userId, String isPublic, String notifyTechnician, boolean fromAPI);

    boolean checkUserAccessPersmission(Long workOrderId) throws Exception;

    Long[] getAssociatedCIIDs(Long workOrderId) throws Exception;

    void stopTechMarkTimer(Long workOrderId, Long statusId) throws Exception;

    /** Whether the request has purchase requests (its HASPR). */
    void updateHasPRForWorkOrder(Long workOrderId, boolean hasPR);

    /** A user group's condition (on a user's column) joined to the criteria by the relation (AND, OR). */
    Criteria getCriteria(String criteria, String condition, Criteria existing, String relation, String value);

    /** The level of "own requests only" that a requester may view. */
    Integer getMANAGERROLE_OWN_REQUEST();

    /** The build number of the integrated directory management server, null when none is known. */
    Integer getADMPBuildNumber();

    void setUserDefaultProjectRole(com.adventnet.servicedesk.cmdb.form.AddCIForm form, DataObject userDO);

    void updateProjectMembers(String[] userIds);

    void deleteCustomNotificationActions(Long[] userIds);

    void deleteTechnicians(String[] technicianIds, Long loggedInUserId, Boolean isPortalDelete);

    void moveTechniciansAsRequesters(String[] technicianIds, Long loggedInUserId);

    void deleteTimerEntriesForTechnicians(String[] technicianIds);

    void moveScheduledReportsOwnership(Long[] userIds, Long newOwnerId);

    void removeRegisteredDevices(String[] technicianIds);

    boolean isDCSeverAndPluginEnabled();

    /** The mobile device manager's login details for the account. */
    JSONObject setMDMPIntegrationDetails(Long accountId);

    void deleteUserDetails(List<Row> loginRows);

    void updateSDPUserToDC(String operation, java.util.Properties userProperties);

    void registerExtension(String sipUser);

    void deregisterExtension(Long userId);

    void deregisterExtension(String sipUser);

    void handleEntityDelete(String entityName, Long[] ids);

    void handleEntityForIntegration(String operation, Long id, com.calvodex.sdpod.v3api.bean.EntityBeanObject oldBean, com.calvodex.sdpod.v3api.bean.EntityBeanObject newBean);

    void addOrRemoveUserFromChats(JSONObject userBeans, APIRequest apiRequest, String entityName);

    boolean isCollaboratorsChatEnabled();

    void endCollaboratorsChat(Long id);

    void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId);

    boolean isZiaApprovalEnabled();

    Long getApprovalIdForUser(Long requestId) throws Exception;

    /** Whether approvers are reminded of the approvals that wait for them. */
    boolean isApprovalReminderEnabled() throws Exception;

    /** When an approval that waits from the time, of a request of the site, is to be reminded. */
    Long getApprovalReminderTime(Long fromTime, Long siteId) throws Exception;

    /** Whether the user may be set in the request's field (a technician's field takes technicians only). */
    boolean validateRequestUserField(DataObject userDO, com.calvodex.sdpod.v3api.entity.Field field, Long loggedInUserId);

    /** Whether the signed-in requester may see the assets of that user (his own only). */
    boolean validateAssociatedAssetsForRequester(Long userId);

    // ---- sites: what refers to a site, and where it goes when the site is deleted ----

    boolean isRequestTemplateAssociated(Long siteId);

    boolean isPMTaskAssociated(Long siteId);

    JSONObject siteReferringEntities(Long siteId);

    Boolean isConfigurationReferenced(Long siteId);

    Boolean siteUsedInPortalCriteria(Long siteId);

    JSONObject inActiveEntityUsedInPortalCriteria();

    void validatePortalUserCriteria(JSONObject input, HashMap<String, Object> criteria);

    void fetchSiteReferringConfigsSiteForValidation(JSONObject input, HashMap<String, Object> criteria, String siteId);

    void moveEntityToAnotherSite(String entityMovementKey, Long fromSiteId, Long toSiteId) throws Exception;

    void updatePortalUserCriteria(JSONObject portalUserCriteria);

    JSONObject getValidSiteForConfigEntity(DataObject siteDO);

    // ---- personal data (PII) fields beyond the additional fields ----

    java.util.ArrayList getDependantTablesForPIIFields(java.util.ArrayList tables);

    JSONObject getJSONObjectForModule(org.json.JSONArray piiFields, String module);

    DataObject getPIIFieldsDataObject(String baseTable, java.util.ArrayList fieldIds);

    HashMap getPIIFieldsInfo();

    org.json.JSONArray getPIIFieldsJSONArray(String baseTable, DataObject dataObject, com.adventnet.servicedesk.utils.SDResourceBundle bundle, String consumer);

    boolean updateAndPersistPIIToDeleteStatus(String tableName, HashMap idMap);

    /** Whether a non-login user may read the solution (or, without an id, the solutions). */
    boolean solutionAuthorizationForNonLogin(Long id) throws Exception;

    /** A non-login user's answer of the solutions, less what only a signed-in user sees. */
    void modifySolutionResultForNonLoginUser(Long id, com.calvodex.sdpod.v3api.URIParseResult uriParseResult, APIRequest apiRequest);

    /** The service catalog's additional fields as notification variables: name, display name under the label given. */
    HashMap<String, String> getAllServiceUDFFields(String label) throws Exception;

    /** The variables of a release notification's subject (forSubject) or content, for the user. */
    org.json.JSONArray getReleaseVariables(Long userId, String forModule, boolean forSubject) throws Exception;
    /** The notification types of the request rules whose templates may hold images. */
    java.util.List<String> getImageSupportedNotifyTypeFromRules();

    /** Whether a chat bot action uses the custom function ("is_action_in_use"), with that action's id ("action_id"). */
    JSONObject getCustomFunctionUsedInBot(Long customFunctionId) throws Exception;

    /** Removes the chat bot action of a deleted custom function. */
    void deleteZiaBotAction(Long actionId) throws Exception;

    /** The chat bot action of a custom function takes its new name and description. */
    void updateZiaBotAction(JSONObject customFunction) throws Exception;

    /** The name of the user's default project role (SDUserProjectRoles, ProjectRoles); "" when the user has none. */
    String getUserDefaultProjectRoleString(Long userId) throws Exception;

    /** The id of the user's project role (SDUserProjectRoles); null when he has none. */
    Long getUserDefaultProjectRole(Long userId) throws Exception;

    /** The ids of the project roles that grant the permission (ProjectRolePermissions, e.g. "ViewProject"). */
    java.util.ArrayList getRolesWithPermission(String permission) throws Exception;

    /** Makes what the request side keeps of a new service (ServiceDefinition). */
    void createTableForService(Long serviceId) throws Exception;

    /** The service whose additional fields a service request's table (ServiceReq…) holds; null for none. */
    Long getUDFServiceId(String tableName) throws Exception;

    /**
     * Deletes the services (the service catalog's categories) of the ids, the CIs' ids (isCIIds) or the services' own:
     * "result" SUCCESS or FAILED, with the message's key ("i18n_key") and the services it names ("services").
     */
    JSONObject deleteServiceCategories(String[] ids, boolean isCIIds) throws Exception;

    /** Removes the service desk's entries of a requester merged into another that no longer mean anything (his recent items). */
    void deleteOrphanEntriesForRequester(Long userId) throws Exception;

    /** What the service desk merges of two users beyond their rows' user columns. */
    void handleSpecialCasesForUserMerge(Long parentId, Long childId, java.util.ArrayList<Long> childPortalIds) throws Exception;

    /** The service desk's tables and user columns (by table) that a merge of users leaves to the merged user, for the base table. */
    HashMap getExcludeColumns(String baseTable) throws Exception;

    /** The service desk's tables and user columns (by table) whose rows a merge of users moves to the kept user, for the base table. */
    HashMap getAppendColumns(String baseTable) throws Exception;

    /** The service desk's rules of who a shared record (a list view's filter) is open to. */
    com.calvodex.servicedesk.accesscontrol.DefaultAccessControlManager getSDAccessControlManager();

    /** The record that an approval of the AI assistant acts on: "entity" (its module) and "entityId". */
    HashMap<String, String> getEntityMapForZiaApprovalAction(javax.servlet.http.HttpServletRequest request) throws Exception;

    /** The id of the change stage of that name (Change_StageDefinition); null for none. */
    Long getChangeStageID(String stageName) throws Exception;

    /** The user's permissions on the change's stage, by part ("MAIN": "edit" and "view"). */
    java.util.Map getUIPermissionsForChange(DataObject changeDetails, Long templateId, String changeId, Long stageId, Long userId) throws Exception;

    /** Whether the user may do all on the change (null: a new change). */
    boolean isSuperUserInChange(String userId, String changeId) throws Exception;

    /** Whether the signed-in user holds the permission; refused (ServiceDeskException) when not. */
    boolean isUserPermittedTo(String permission) throws Exception;

    /** Whether the request is out of the trash (true) or in it. */
    boolean checkTrash(Long requestId) throws Exception;

    /** The release with the fields asked for, as the user reads it (trashed ones too where includeTrashed); null for none. */
    com.calvodex.sdpod.v3api.bean.EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, java.util.List<String> fields, boolean includeTrashed, Long userId) throws Exception;

    /** Whether the user who reacted to a comment on the record (a project's, milestone's or task's) may be shown there. */
    boolean validateProfilePicURLForReactedBy(String entityName, Long userId, Long milestoneId, Long projectId, Long taskId, String taskParentEntity) throws Exception;

    /** The solution's count of public comments goes up (isPublic) or down as a comment's visibility changes. */
    void updateCommentCount(Boolean isPublic, Long solutionId) throws Exception;

    /** Runs the project's custom triggers of the operation (e.g. CommentAdded on a comment of the project). */
    void invokeProjectCustomTrigger(String entityName, String operation, com.calvodex.sdpod.v3api.bean.EntityBeanObject oldProject, com.calvodex.sdpod.v3api.bean.EntityBeanObject project,
            java.util.Map<String, com.calvodex.sdpod.v3api.FieldDiff> differingValues, String subEntityName, com.calvodex.sdpod.v3api.bean.EntityBeanObject subEntityBean) throws Exception;

    /** The group's technicians (Queue_Technician, by the group's id), by id with their names. */
    java.util.Hashtable getQueueTechnicians(String queueId) throws Exception;

    /** The group's chat room follows the change of its technicians (those before and after), made by the user. */
    void updateUsersForGroupChat(Long queueId, Long userId, java.util.Hashtable oldUsers, java.util.Hashtable newUsers) throws Exception;

    /** Whether requesters see the solutions. */
    boolean canRequesterAccessSolution() throws Exception;

    /** Whether requesters may forward a solution. */
    boolean canRequesterAccessForward() throws Exception;

    /** The solutions are hidden from requesters (true) or shown. */
    void setSolutionToRequester(Boolean hide) throws Exception;

    /** The solutions' forwarding is hidden from requesters (true) or shown. */
    void setForwardSolutionToRequester(Boolean hide) throws Exception;

    /** The closure codes of requests, by id with their names. */
    java.util.Hashtable getAllActiveRequestClosureCodes() throws Exception;

    /** Whether approvals may be given by replying to their mail ("true" or "false"). */
    String getApprovalPrediction() throws Exception;

    /** Approvals by replying to their mail are allowed ("true") or not. */
    void updateApprovalPrediction(String option) throws Exception;

    /** The request catalog's own order is given up again. */
    void resetReorderData() throws Exception;

    // ---- what the data layer's listener (NotificationService) hands on after each write ----

    /** The requests whose group or status the write changed: their groups' times follow (WorkOrder_GroupTime). */
    void workOrderAssessment(DataObject dataObject) throws Exception;

    /** A request reopened while marked as resolved at first call loses that mark (WorkOrderStates.ISFCR), with its history. */
    void unmarkFCRStatus(DataObject dataObject) throws Exception;

    /** The workflows' switches on the field follow the lookup rows that the write changed (renamed or made inactive). */
    void CheckAndHandleInactiveFieldForWF(String fieldName, DataObject dataObject, String tableName, String idColumn, String nameColumn) throws Exception;

    /** The workflows' switches drop the branch of the deleted lookup row. */
    void CheckAndHandleDeletedFieldForWF(String tableName, Row deletedRow) throws Exception;

    /** The request left its group: its groups' times follow (WorkOrder_GroupTime). */
    void updateGroupInfoAssessment(Long workOrderId) throws Exception;

    /** The AI notifications that the written requests, changes and purchases make stale go. */
    void deleteZiaNotification(DataObject dataObject);

    /** The ids of the user groups the user is a member of. */
    java.util.ArrayList<Long> getUserGroupsForUser(Long userId) throws Exception;

    /** The ids of the groups (queues) the technician belongs to. */
    Object[] getUserQueueIDs(Long userId) throws Exception;

    /** The organization roles the user holds ({"orgroles": [{"role_details": [{"id", ...}]}]}). */
    JSONObject getOrgRolesForUserId(Long userId, boolean fromCache) throws Exception;

    /**
     * The query of a request list view (e.g. "All_Requests") as its search (e.g. "SearchNWorkOrder") narrows it by the
     * search values (SearchStr: the text), its requests as the table "wo"; further criteria and the viewing user may be null.
     */
    com.adventnet.ds.query.SelectQuery getSelectQuery(String viewName, String searchName, Criteria criteria, HashMap<String, String> searchValues, Long userId) throws Exception;

    /** The query of the solutions with their details (Solution, SolutionInfo, keywords, topic). */
    com.adventnet.ds.query.SelectQuery getSolutionsSelectQuery() throws Exception;

    /** The solutions' query is narrowed to what a requester (the user, else the signed-in one) may read. */
    void applyRequesterCriteria(com.adventnet.ds.query.SelectQuery solutionQuery, Long userId) throws Exception;

    /** The ids of the announcements that the user may read and whose text holds the search text, at most that many. */
    java.util.ArrayList<Long> getAnnouncementIds(String searchText, int count, Long userId) throws Exception;

    /** The announcements of those ids, by id with their details (trimmed: their text shortened). */
    JSONObject getAnnouncementDetailsAsJSON(java.util.ArrayList<Long> announcementIds, boolean trimmed) throws Exception;

    /** Whether the project role grants the permission (e.g. "ViewAllProjects"). */
    boolean checkRoleTOPermisson(Long projectRoleId, String permission) throws Exception;

    /**
     * A request's conversation (its notification of that id, of that kind, e.g. "REQ_REPLY") as the older API answers it:
     * id, title, description, from, time, type; empty when the request has none such.
     */
    JSONObject getDetails(Long requestId, Long notificationId, com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm apiForm, String type) throws Exception;

    /** Whether the signed-in user may read the request's conversations. */
    boolean checkUserPermission(Long requestId) throws Exception;

    /** Whether the approval key lets its holder read the request (as its approver). */
    boolean canViewApproval(Long requestId, String approvalKey) throws Exception;

    /** Whether the user may do the operation (e.g. "view") on the notifications of the module's record (e.g. "changes"). */
    boolean hasNotificationAuthorization(String operation, Long userId, String module, String nonLoginKey, Long moduleId) throws Exception;

    /** Whether the key of a mail that asked the user about the change lets him read it without signing in. */
    Boolean hasChangeNonloginAuthorization(String nonLoginKey, Long userId, Long changeId) throws Exception;

    /** Whether the module's record (e.g. "requests", "changes") stands. */
    boolean isValidEntity(String module, Long moduleId) throws Exception;

    // ---- what the web client's header asks (HeaderUtil) ----

    /** Whether the service catalog is licensed. */
    boolean isServiceCatalogModuleEnabled() throws Exception;

    boolean isIncidentAndServiceMerged() throws Exception;

    /** Whether a request template (not of the service catalog) is there to pick. */
    boolean isIncidentTemplatesAvailable() throws Exception;

    /** Whether a service catalog template is there to pick. */
    boolean isServiceTemplatesAvailable() throws Exception;

    boolean isRedirectedToNewRequest() throws Exception;

    boolean isDefaultTemplateAssocToSCategory() throws Exception;

    /** Whether a user may create requests in one click from the header. */
    boolean isQuickCreateEnabled() throws Exception;

    boolean isTechnicianOnline(Long userId) throws Exception;

    boolean isTechAvailabilityMarkingEnabled() throws Exception;

    boolean showStandardFreeLicenseUrl() throws Exception;

    /** Whether the user sees tasks (as ServiceDeskUtil.showTask: "true" or "false"). */
    Object showTask() throws Exception;

    /** An integration service of another product by name: {isEnabled, actions}. */
    JSONObject getIntegrationService(String serviceName) throws Exception;

    /** The desktop-management server's plug-in mode ("true" when the service desk runs as its plug-in). */
    Object getDCPluginOption() throws Exception;

    boolean isWindows() throws Exception;

    /** The menus of the directory manager that the user may use. */
    JSONObject getAllowedAdmpMenus(javax.servlet.http.HttpServletRequest request) throws Exception;

    boolean isChatEnabled(Long userId, String userType) throws Exception;

    boolean isTelephonyEnabled(Long userId) throws Exception;

    boolean isCallActive(Long userId) throws Exception;

    /** A value (name) of the user's personalization of that key. */
    Object getUserPersonalization(String key, String name) throws Exception;

    /** Whether the user may reach the releases. */
    boolean toAccessReleaseModule() throws Exception;

    boolean isRecentItemsDisabled() throws Exception;

    /** The records the user last viewed. */
    java.util.Vector getAllRecentItems(Long userId, javax.servlet.http.HttpServletRequest request) throws Exception;

    boolean isSite24x7Integrated() throws Exception;

    /** The link to the desktop-management server's page, with what signs the user in there. */
    StringBuffer getDCJumpToURL(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, StringBuffer jumpUrl) throws Exception;

    /** Adds to the link to the mobile device manager what signs the user in there. */
    void setMDMPURLParams(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, StringBuffer jumpUrl) throws Exception;
    /** Loads the chat bot of a new help desk. */
    void loadZiaBot(Long helpdeskId) throws Exception;

    /** Gives a new help desk the platform AI's settings. */
    void copyPlatformAIConfForPortal(Long helpdeskId) throws Exception;

    /** Turns on the AI models' runtime for a new help desk where it can run. */
    void checkAndSetOnnxJarEnabled(Long helpdeskId) throws Exception;

    /** Trains the approval prediction on its default data. */
    void defaultTrainingForApprovalPrediction() throws Exception;

    /** Removes the platform AI's settings of a help desk that is deleted. */
    void deletePlatformAIConfForPortal(Long helpdeskId) throws Exception;

    /** The credential library's protocols (Protocols rows). */
    DataObject getCredProtocolsDO() throws Exception;

    /** Whether the support groups that requests by chat include or exclude are set. */
    boolean checkIfINCLUDEEXCLUDESGConfigured() throws Exception;

    /** Whether the integration service of that name (msTeams, msCalendar, outlookOffice) is enabled. */
    boolean getIsIntegrationServiceEnabled(String serviceName) throws Exception;
    /** The request's additional fields: each one's column (UDF_…) with its name as users see it. */
    java.util.Map<String, String> getUDFFieldsForRequest() throws Exception;

    /** Whether the signed-in user may add a project (none given) or edit the project of that id. */
    boolean canUserAddOrEditProject(Long projectId) throws Exception;

    /** The user groups whose members are picked by a criteria on the user's additional field of that name. */
    java.util.ArrayList<Long> getGroupIdsForField(String fieldName) throws Exception;
}
