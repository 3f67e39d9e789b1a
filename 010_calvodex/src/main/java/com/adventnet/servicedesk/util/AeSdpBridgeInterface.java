package com.adventnet.servicedesk.util;

import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import java.util.HashMap;

import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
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

    /** Whether a non-login user may read the solution (or, without an id, the solutions). */
    boolean solutionAuthorizationForNonLogin(Long id) throws Exception;

    /** A non-login user's answer of the solutions, less what only a signed-in user sees. */
    void modifySolutionResultForNonLoginUser(Long id, com.calvodex.sdpod.v3api.URIParseResult uriParseResult, APIRequest apiRequest);

    /** The notification types of the request rules whose templates may hold images. */
    java.util.List<String> getImageSupportedNotifyTypeFromRules();
}
