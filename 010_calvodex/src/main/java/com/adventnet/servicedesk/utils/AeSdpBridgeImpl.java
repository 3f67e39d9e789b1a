package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service desk's answers to the v3 API's common parts (loaded by name wherever they need the request side):
 * working time under the operational hours of a site or group (OperationalHourUtil), request statuses
 * (StatusDefinition), approval statuses, request templates (RequestTemplate_List and the fields of their forms),
 * support groups' technicians, the paths of records, the AI predictions of modules (ZIA_PREDICTIONS) and the
 * settings that say what is configured. The projects tab keeps its licence check; the mobile app, the plugins and
 * the generative AI service are other programs that this one does not reach.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    private static final Logger LOGGER = Logger.getLogger(AeSdpBridgeImpl.class.getName());
    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;
    /** The mapper tables of custom modules that have AI predictions, by module id. */
    private static final Map<Long, String> ZIA_MAPPER_TABLES = new ConcurrentHashMap<>();

    // ---- working time ----

    /**
     * A day is the working time of the operational hours' standard day (a whole day when they are overridden or
     * round the clock); negative parts count back from the start.
     */
    @Override
    public Long findTime(Long startTime, Long days, Long hours, Long minutes, Long siteId, Long groupId, boolean overrideOperationalHours, boolean overrideHolidays, boolean overrideWeekends) {
        try {
            long millis = value(hours) * 60 * 60 * 1000 + value(minutes) * 60 * 1000;
            if (value(days) != 0) {
                OperationalHourUtil.OperationalHour hoursOfSite = OperationalHourUtil.getAllOperationalHourData(siteId, groupId).getBaseOperationalHours();
                long dayMillis = overrideOperationalHours || hoursOfSite.isRoundTheClock() ? DAY_IN_MILLIS : hoursOfSite.getStandardWorkTimeInMillis();
                millis += value(days) * dayMillis;
            }
            return OperationalHourUtil.getInstance().findTime(startTime, millis, siteId, groupId, overrideOperationalHours, overrideHolidays, overrideWeekends);
        } catch (Exception e) {
            throw new IllegalStateException("The working time after " + startTime + " could not be found", e);
        }
    }

    /** The build keeps no record of the periods an entity was on hold, so every working hour counts. */
    @Override
    public Long findOnHoldAwareTime(Long startTime, Long durationInMillis, Long siteId, Long groupId, boolean overrideOperationalHours, boolean overrideHolidays, boolean overrideWeekends, boolean skipOnHold, String module, Long entityId) {
        try {
            return OperationalHourUtil.getInstance().findTime(startTime, durationInMillis, siteId, groupId, overrideOperationalHours, overrideHolidays, overrideWeekends);
        } catch (Exception e) {
            throw new IllegalStateException("The working time after " + startTime + " could not be found", e);
        }
    }

    /** As findOnHoldAwareTime, no on-hold period is left out. */
    @Override
    public Long getWorkingDuration(Long startTime, Long endTime, Long siteId, Long groupId, boolean overrideOperationalHours, boolean overrideHolidays, boolean overrideWeekends, boolean skipOnHold, String module, Long entityId) {
        return getTimeDuration(startTime, endTime, siteId, groupId, overrideOperationalHours, overrideHolidays, overrideWeekends);
    }

    @Override
    public Long getTimeDuration(Long startTime, Long endTime, Long siteId, Long groupId, boolean overrideOperationalHours, boolean overrideHolidays, boolean overrideWeekends) {
        try {
            return OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(startTime, endTime, siteId, groupId, overrideOperationalHours, overrideWeekends, overrideHolidays, null);
        } catch (Exception e) {
            throw new IllegalStateException("The working time from " + startTime + " to " + endTime + " could not be found", e);
        }
    }

    private static long value(Long part) {
        return part == null ? 0 : part;
    }

    // ---- statuses and templates ----

    /** The statuses that are not pending, with those that stop the timer when asked. */
    @Override
    public HashMap getAllCompletedStatus(boolean includeStopTimer) {
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 0);
        if (includeStopTimer) {
            criteria = criteria.or(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), true, 0));
        }
        HashMap<Long, String> statuses = new HashMap<>();
        try {
            for (Row row : rows(DBUtilities.getInstance().getRows("StatusDefinition", criteria), "StatusDefinition")) {
                statuses.put((Long) row.get("STATUSID"), (String) row.get("STATUSNAME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching the completed statuses", e);
        }
        return statuses;
    }

    /** The status of the internal name. */
    @Override
    public Long getStatusId(String statusName) {
        return (Long) value("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), statusName, 0), "STATUSID");
    }

    @Override
    public Long getApprovalStatusId(String statusName) {
        try {
            return MultiLevelApprovalUtil.getApprStatusId(statusName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching the approval status " + statusName, e);
            return null;
        }
    }

    @Override
    public Long getDefaultTemplateID() {
        return (Long) value("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "ISDEFAULT"), true, 0)
                .and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, 0)), "TEMPLATEID");
    }

    @Override
    public DataObject getRequestTemplateDO(long templateId) {
        try {
            return DBUtilities.getInstance().getRows("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
        } catch (Exception e) {
            throw new IllegalStateException("The request template " + templateId + " could not be read", e);
        }
    }

    /** A template the user may use: one not deleted and, when it is kept to groups, of a group of the user. */
    @Override
    public boolean checkTemplateAvailability4User(Long templateId, Long userId) throws Exception {
        Criteria criteria = com.calvodex.servicedesk.utils.RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId)
                .and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
        return value("RequestTemplate_List", criteria, "TEMPLATEID") != null;
    }

    /** The default template is disabled when it is deleted, leaving no default to raise requests with. */
    @Override
    public boolean isDefaultRequestTemplateDisabled() {
        return getDefaultTemplateID() == null;
    }

    /**
     * The fields of the template's form by name, each with whether it is mandatory and what a requester may see and
     * set; a requester gets only the fields a requester sees, except in view mode.
     */
    @Override
    public JSONObject getTemplateFieldsJSON(Long templateId, String mode, String userType) {
        JSONObject fields = new JSONObject();
        try {
            boolean requesterForm = !"Technician".equalsIgnoreCase(userType) && !"view".equalsIgnoreCase(mode);
            for (Row row : rows(DBUtilities.getInstance().getRows("RequestTemplate_Fields", new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, 0)), "RequestTemplate_Fields")) {
                if (requesterForm && !Boolean.TRUE.equals(row.get("VIEWABLE"))) {
                    continue;
                }
                fields.put(((String) row.get("FIELD_NAME")).toLowerCase(), new JSONObject().put("is_mandatory", row.get("MANDATORY"))
                        .put("requester_can_view", row.get("VIEWABLE")).put("requester_can_set", row.get("EDIT")));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching the fields of the template " + templateId, e);
        }
        return fields;
    }

    // ---- entities, groups and paths ----

    /** The audit trail of a bot's action or button is kept with its bot's details and properties. */
    @Override
    public Criteria getAdditionalEntityCriteria(Entity entity, boolean forList) {
        List<String> entities = new ArrayList<>();
        if (forList) {
            entities.add(entity.getName());
        }
        if (!"zia_bot_detail".equals(entity.getName())) {
            entities.add("zia_bot_detail");
        }
        entities.add("zia_bot_property");
        return new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entities.toArray(), 8);
    }

    /** Whether the technician is in the support group. */
    @Override
    public boolean isGTRelated(Long groupId, Long technicianId) {
        return value("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, 0)
                .and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, 0)), "QUEUEID") != null;
    }

    /** The record's path in the API, e.g. /urgencies/4. */
    @Override
    public String getFullPath(String entityName, Long recordId) {
        Entity entity = Entity.getByName(entityName);
        String path = entity != null && entity.getPath() != null ? entity.getPath() : "/" + (entity != null ? entity.getPluralName() : entityName);
        return path + "/" + recordId;
    }

    /** The newest mail of a thread: the text before the first quoted earlier one ("From:" or "---- On" after its start). */
    @Override
    public String getFirstMailContentFromPlainText(String content) {
        if (content == null) {
            return null;
        }
        for (String marker : new String[]{"From:", "---- On"}) {
            int start = content.indexOf(marker);
            if (start > 0) {
                return content.substring(0, start);
            }
        }
        return content;
    }

    /** The tree names no older form of a request's fields for custom functions, so their JSON is kept as it is. */
    @Override
    public void handleBackwardCompatibilityForReqCF(APIRequest apiRequest, JSONObject result, JSONObject entityJSON) {
    }

    /** The projects tab needs the Projects module licensed, and is a technician's. */
    @Override
    public boolean isUserAllowedToViewProjectsTab() {
        try {
            return ApiInterfaceUtil.getApiInterfaceImpl().isModuleEnabled("Projects")
                    && ServiceDeskUtil.getInstance().isTechnician();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking the projects tab", e);
            return false;
        }
    }

    /**
     * A project plan's fields are read by the projects module, which no file of the tree holds: the call is refused
     * as a page of a module that isn't there.
     */
    @Override
    public void getAdditionalFieldsFromMpp(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws Exception {
        response.sendRedirect("/jsp/AuthError.jsp");
    }

    /** An SMS gateway is configured when the settings name the one that NotificationFactory sends through. */
    @Override
    public boolean isSMSGatewayConfigured() {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue("gateway", "sms_configurations") != null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The SMS gateway setting could not be read", e);
            return false;
        }
    }

    /** The mobile app is another program, which this one does not reach: nothing is sent. */
    @Override
    public void sendUserNotifications(JSONObject notification, Long userId) {
        LOGGER.log(Level.FINE, "No mobile app is reached for the notification of user {0}", userId);
    }

    /** The plugins are other programs, which this one does not reach: nothing is sent. */
    @Override
    public void sendPluginNotification(JSONObject notification, Long userId) {
        LOGGER.log(Level.FINE, "No plugin is reached for the notification of user {0}", userId);
    }

    // ---- the AI features ----

    /** The platform AI's settings (GlobalConfig, category PlatformAI), by parameter. */
    @Override
    public JSONObject getPlatformAIProperties() {
        JSONObject properties = new JSONObject();
        try {
            for (Row row : rows(DBUtilities.getInstance().getRows("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PlatformAI", 0)), "GlobalConfig")) {
                properties.put((String) row.get("PARAMETER"), row.get("PARAMVALUE"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching the platform AI settings", e);
        }
        return properties;
    }

    /** The LLM integrations are the platform AI's vendors, which are not in this build: none. */
    @Override
    public Map<String, String> getHideLLMIntegrationPrefixVendorMap() {
        return new HashMap<>();
    }

    /** Whether the prediction is enabled for all modules (its mapping without a module). */
    @Override
    public boolean isFeatureActiveInParent(String feature) {
        return isUseCaseEnabled(feature, true);
    }

    /** Whether the prediction is enabled for all modules, or (not global) for any module. */
    @Override
    public boolean isUseCaseEnabled(String useCase, boolean globalScope) {
        Long predictionId = getPredictionidforName(useCase);
        if (predictionId == null) {
            return false;
        }
        Criteria enabled = new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "PREDICTIONID"), predictionId, 0)
                .and(new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "ENABLED"), true, 0));
        if (globalScope) {
            enabled = enabled.and(new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "MODULEID"), null, 0));
        }
        return value("Zia_Module_Prediction_Mapping", enabled, "ID") != null;
    }

    /** The generative AI service is another program, which this one does not reach: the use case is not available. */
    @Override
    public JSONObject handleGenAISummaryOperation(APIRequest apiRequest, String summaryContent) throws Exception {
        throw new SDPAPIException("platformai.usecase.disabled", 4020);
    }

    @Override
    public Long getPredictionidforName(String predictionName) {
        return (Long) value("ZIA_PREDICTIONS", new Criteria(Column.getColumn("ZIA_PREDICTIONS", "INTERNALNAME"), predictionName, 0), "ID");
    }

    /** The prediction's display name; its internal name when it has none. */
    @Override
    public String getPredictionDisplayName(String internalName) {
        String name = (String) value("ZIA_PREDICTIONS", new Criteria(Column.getColumn("ZIA_PREDICTIONS", "INTERNALNAME"), internalName, 0), "DISPLAYNAME");
        return name != null ? name : internalName;
    }

    /** The entities of a bot's actions, buttons and embedding, and of its details. */
    @Override
    public boolean isZiaBotActionButtonEntity(Entity entity) {
        String name = entity.getName();
        return "zia_bot_action".equals(name) || "zia_bot_button".equals(name) || "embed_zia_bot".equals(name) || "zia_bot_detail".equals(name);
    }

    @Override
    public void addCustomModuleToZiaMapperCache(Long moduleId, String mapperTable) {
        ZIA_MAPPER_TABLES.put(moduleId, mapperTable);
    }

    @Override
    public void removeCustomModuleFromZiaMapperCache(Long moduleId) {
        ZIA_MAPPER_TABLES.remove(moduleId);
    }

    /**
     * The approvals still waiting on the deleted organisation role to be resolved to a user. Requests' approvals are
     * not in the build and the tree names no table where such approvals wait, so there are none to delete.
     */
    @Override
    public void deleteUnresolvedOrgRoleApprovals(Long orgRoleId) {
        LOGGER.log(Level.FINE, "No approvals wait on the organisation role {0}", orgRoleId);
    }

    /** The solution goes back to UnApproved (SolutionUtil). */
    @Override
    public void updateSolutionStatus(Long solutionId) throws Exception {
        com.adventnet.servicedesk.kbase.util.SolutionUtil.getInstance().updateSolutionStatus(solutionId);
    }

    /** Without an id, the setting of the solutions' non-login view decides; with one, also the solution's own openness (SolutionUtil). */
    @Override
    public boolean solutionAuthorizationForNonLogin(Long id) throws Exception {
        return com.adventnet.servicedesk.kbase.util.SolutionUtil.getInstance().solutionAuthorizationForNonLogin(id);
    }

    /** The fields a non-login user is not shown leave the answer (SolutionUtil). */
    @Override
    public void modifySolutionResultForNonLoginUser(Long id, com.calvodex.sdpod.v3api.URIParseResult uriParseResult, APIRequest apiRequest) {
        try {
            com.adventnet.servicedesk.kbase.util.SolutionUtil.getInstance().modifySolutionResultForNonLoginUser(id, uriParseResult, apiRequest);
        } catch (Exception e) {
            throw new IllegalStateException("The solutions could not be loaded", e);
        }
    }

    /** The request module's notification rules are not in the build: no type has image-supported templates. */
    @Override
    public List<String> getImageSupportedNotifyTypeFromRules() {
        return new ArrayList<>();
    }

    /** The chat bot (ziabot) is not in the build: no bot action uses a custom function. */
    @Override
    public JSONObject getCustomFunctionUsedInBot(Long customFunctionId) {
        return new JSONObject().put("is_action_in_use", false);
    }

    /** No chat bot action exists to remove (getCustomFunctionUsedInBot names none). */
    @Override
    public void deleteZiaBotAction(Long actionId) {
    }

    /** No chat bot action exists to update (the chat bot is not in the build). */
    @Override
    public void updateZiaBotAction(JSONObject customFunction) {
    }

    /**
     * The task input's variables name the scheduled request it runs: a Default_Task_Input row (SREQ_ID) on the task
     * input that the task engine added for the request's schedule.
     */
    @Override
    public void attachSReqAndTaskInput(Long pmTaskId, DataObject taskInput) throws Exception {
        if (taskInput == null || !taskInput.containsTable("Task_Input")) {
            return;
        }
        DataObject variable = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("Default_Task_Input");
        row.set("INSTANCE_ID", taskInput.getFirstValue("Task_Input", "INSTANCE_ID"));
        row.set("VARIABLE_NAME", "SREQ_ID");
        row.set("VARIABLE_VALUE", String.valueOf(pmTaskId));
        variable.addRow(row);
        DataAccessUtil.getInstance().add(variable);
    }

    /** The service catalog's fields are the service catalog module's, which no file of the build holds: none. */
    @Override
    public HashMap<String, String> getAllServiceUDFFields(String label) {
        return new HashMap<>();
    }

    /** A release's variables are the release module's, which no file of the build holds: none. */
    @Override
    public org.json.JSONArray getReleaseVariables(Long userId, String forModule, boolean forSubject) {
        return new org.json.JSONArray();
    }

    /** The trash of requests is WorkOrderDeleteHistory (WorkOrderUtil.checkTrash). */
    @Override
    public boolean checkTrash(Long requestId) throws Exception {
        return com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().checkTrash(requestId);
    }

    /** A release is the release module's, which no file of the build holds: none. */
    @Override
    public com.calvodex.sdpod.v3api.bean.EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> fields, boolean includeTrashed, Long userId) {
        return null;
    }

    /** The members of projects, milestones and their tasks are the projects module's, which no file of the build holds: none may be shown. */
    @Override
    public boolean validateProfilePicURLForReactedBy(String entityName, Long userId, Long milestoneId, Long projectId, Long taskId, String taskParentEntity) {
        return false;
    }

    /** A project's custom triggers are the projects module's, which no file of the build holds: none runs. */
    @Override
    public void invokeProjectCustomTrigger(String entityName, String operation, com.calvodex.sdpod.v3api.bean.EntityBeanObject oldProject, com.calvodex.sdpod.v3api.bean.EntityBeanObject project,
            Map<String, com.calvodex.sdpod.v3api.FieldDiff> differingValues, String subEntityName, com.calvodex.sdpod.v3api.bean.EntityBeanObject subEntityBean) {
    }

    /** A solution's public comment count goes up or down (SolutionUtil). */
    @Override
    public void updateCommentCount(Boolean isPublic, Long solutionId) throws Exception {
        com.adventnet.servicedesk.kbase.util.SolutionUtil.getInstance().updateCommentCount(isPublic, solutionId);
    }

    // ---- reads ----

    private static Object value(String table, Criteria criteria, String column) {
        try {
            return DBUtilities.getInstance().getResultObject(table, criteria, column);
        } catch (Exception e) {
            throw new IllegalStateException(table + "." + column + " could not be read", e);
        }
    }

    private static List<Row> rows(DataObject dataObject, String table) throws Exception {
        List<Row> rows = new ArrayList<>();
        if (dataObject != null && dataObject.containsTable(table)) {
            Iterator<?> iterator = dataObject.getRows(table);
            while (iterator.hasNext()) {
                rows.add((Row) iterator.next());
            }
        }
        return rows;
    }

    @Override
    public ActionInterface getActionInterface(String className) throws Exception {
        return (ActionInterface) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    // ---- support groups ----

    @Override
    public String getQueueName(Long queueId) {
        return (String) value("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, 0), "QUEUENAME");
    }

    @Override
    public Long getSiteIDForQueueID(Long queueId) {
        return (Long) value("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, 0), "SITEID");
    }

    @Override
    public void deleteFromTemplateGroupMapping(String queueName) {
        delete(new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), queueName, 0));
    }

    /** The build keeps no operational level agreements (the SLA module is not in it), so none names the group. */
    @Override
    public void deleteFromOLA(String queueName, Long siteId) {
        LOGGER.log(Level.FINE, "No operational level agreement names the group {0}", queueName);
    }

    /** The chat rooms are another program's (the chat server is not reached), so a group has none here. */
    @Override
    public void deleteSupportGroupChat(Long queueId, Long userId) {
        LOGGER.log(Level.FINE, "The group {0} has no chat room", queueId);
    }

    /** The group's technicians and the users of its roles (Queue_Technician, QueueRoleToUserMapping) go with it. */
    @Override
    public void handleGroupDeletion(Long queueId) {
        delete(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueId, 0));
        delete(new Criteria(Column.getColumn("QueueRoleToUserMapping", "QUEUEID"), queueId, 0));
    }

    /** The templates' links to the group's old name (as the group stood before) take its new name. */
    @Override
    public void renameTemplateToGroupMapping(com.adventnet.servicedesk.setup.form.QueueDefForm form, DataObject queueBefore) {
        try {
            String oldName = queueBefore == null || !queueBefore.containsTable("QueueDefinition") ? null : (String) queueBefore.getFirstValue("QueueDefinition", "QUEUENAME");
            if (oldName != null && form.getQueueName() != null && !oldName.equals(form.getQueueName())) {
                UpdateQuery query = new UpdateQueryImpl("TemplateToGroupMapping");
                query.setCriteria(new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), oldName, 0));
                query.setUpdateColumn("QUEUENAME", form.getQueueName());
                DataAccessUtil.getInstance().update(query);
            }
        } catch (Exception e) {
            throw new IllegalStateException("The templates of the group could not follow its new name", e);
        }
    }

    /** As deleteFromOLA: no operational level agreement names a group. */
    @Override
    public void renameOLAName(String oldGroupName, String newGroupName, Long siteId) {
        LOGGER.log(Level.FINE, "No operational level agreement names the group {0}", oldGroupName);
    }

    /** The requests' service category is the category's row; the build keeps no copy of its name on requests. */
    @Override
    public void updatingZRRenamedServiceCatagory(String oldName, String newName, Boolean isITService) {
        LOGGER.log(Level.FINE, "The service category {0} is now {1}", new Object[]{oldName, newName});
    }

    // ---- requests ----

    @Override
    public void updateWOTablesOnCIDeletion(ArrayList ciIds) {
        if (ciIds != null && !ciIds.isEmpty()) {
            delete(new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), ciIds.toArray(), QueryConstants.IN));
        }
    }

    /** The request's CIs as {id, text}; the flag asks for no more than the links, which is all there is. */
    @Override
    public JSONArray getAssociatedCIsAsJSON(Long workOrderId, boolean includeAll) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToCI"));
        query.addJoin(new Join("WorkOrderToCI", "CI", new String[]{"CIID"}, new String[]{"CIID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrderToCI", "*"));
        query.addSelectColumn(Column.getColumn("CI", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), workOrderId, 0));
        JSONArray cis = new JSONArray();
        try {
            for (Row row : rows(DBUtilities.getInstance().getRows(query), "CI")) {
                cis.put(new JSONObject().put("id", row.get("CIID")).put("text", row.get("CINAME")));
            }
        } catch (Exception e) {
            throw new IllegalStateException("The CIs of the request " + workOrderId + " could not be read", e);
        }
        return cis;
    }

    /** A Notes row of the request, tied to it by its WorkOrderNotes row (whether the requester sees it); its id. */
    @Override
    public Long addWorkOrderNotes(long workOrderId, String notesText, Long userId, String isPublic, String notifyTechnician, boolean fromAPI) {
        try {
            DataObject notes = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("Notes");
            row.set("USERID", userId);
            row.set("NOTESTEXT", notesText);
            row.set("NOTESDATE", System.currentTimeMillis());
            notes.addRow(row);
            Long notesId = (Long) DataAccessUtil.getInstance().add(notes).getFirstValue("Notes", "NOTESID");
            DataObject link = DataAccessUtil.getInstance().constructDataObject();
            Row linkRow = new Row("WorkOrderNotes");
            linkRow.set("WORKORDERID", workOrderId);
            linkRow.set("NOTESID", notesId);
            linkRow.set("ISPUBLIC", Boolean.valueOf(isPublic));
            link.addRow(linkRow);
            DataAccessUtil.getInstance().add(link);
            return notesId;
        } catch (Exception e) {
            throw new IllegalStateException("The note of the request " + workOrderId + " could not be added", e);
        }
    }

    /** Whether the signed-in user may see the request: a technician who views requests. */
    @Override
    public boolean checkUserAccessPersmission(Long workOrderId) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests");
    }

    /** The ids of the request's CIs (WorkOrderToCI). */
    @Override
    public Long[] getAssociatedCIIDs(Long workOrderId) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (Row row : rows(DBUtilities.getInstance().getRows("WorkOrderToCI", new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), workOrderId, 0)), "WorkOrderToCI")) {
            ids.add((Long) row.get("CIID"));
        }
        return ids.toArray(new Long[0]);
    }

    /** The build's timers are the workflow's (TimerAction), kept by rule and not by technician: no technician's timer runs for a status. */
    @Override
    public void stopTechMarkTimer(Long workOrderId, Long statusId) {
        LOGGER.log(Level.FINE, "No technician's timer runs for the request {0}", workOrderId);
    }

    @Override
    public void updateHasPRForWorkOrder(Long workOrderId, boolean hasPR) {
        try {
            UpdateQuery query = new UpdateQueryImpl("WorkOrder");
            query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0));
            query.setUpdateColumn("HASPR", hasPR);
            DataAccessUtil.getInstance().update(query);
        } catch (Exception e) {
            throw new IllegalStateException("The request " + workOrderId + " could not be updated", e);
        }
    }

    // ---- users ----

    /**
     * The condition on a user's column ("Table.COLUMN", else an SDUser column): is, is not, contains, not contains,
     * starts with, ends with, greater than, lesser than; joined to the criteria by OR or else AND.
     */
    @Override
    public Criteria getCriteria(String criteria, String condition, Criteria existing, String relation, String value) {
        String[] column = criteria.contains(".") ? criteria.split("\\.", 2) : new String[]{"SDUser", criteria};
        String name = condition.trim().toLowerCase(java.util.Locale.ROOT);
        int comparator = "is not".equals(name) ? QueryConstants.NOT_EQUAL : "contains".equals(name) ? QueryConstants.CONTAINS
                : "not contains".equals(name) ? QueryConstants.NOT_CONTAINS : "starts with".equals(name) ? QueryConstants.STARTS_WITH
                : "ends with".equals(name) ? QueryConstants.ENDS_WITH : "greater than".equals(name) ? QueryConstants.GREATER_THAN
                : "lesser than".equals(name) || "less than".equals(name) ? QueryConstants.LESS_THAN : QueryConstants.EQUAL;
        Criteria added = new Criteria(Column.getColumn(column[0], column[1]), value, comparator, false);
        return existing == null ? added : "or".equalsIgnoreCase(relation) ? existing.or(added) : existing.and(added);
    }

    /** A requester who may view his own requests only (the manager role of level 0). */
    @Override
    public Integer getMANAGERROLE_OWN_REQUEST() {
        return 0;
    }

    /** The directory management server is another product's and is not reached from this build: no build number is known. */
    public Integer getADMPBuildNumber() {
        return null;
    }

    /** With the Projects module (its licence), a new user takes the default project role (ProjectRoles ISDEFAULT). */
    @Override
    public void setUserDefaultProjectRole(com.adventnet.servicedesk.cmdb.form.AddCIForm form, DataObject userDO) {
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
            return;
        }
        try {
            Object roleId = value("ProjectRoles", new Criteria(Column.getColumn("ProjectRoles", "ISDEFAULT"), true, 0), "ROLEID");
            if (roleId != null && userDO.containsTable("AaaUser")) {
                Row row = new Row("SDUserProjectRoles");
                row.set("USERID", userDO.getFirstValue("AaaUser", "USER_ID"));
                row.set("PROJECTROLEID", roleId);
                userDO.addRow(row);
            }
        } catch (Exception e) {
            throw new IllegalStateException("The user's project role could not be set", e);
        }
    }

    /** The users leave the projects they are members of. */
    @Override
    public void updateProjectMembers(String[] userIds) {
        delete(new Criteria(Column.getColumn("ProjectMembers", "USERID"), ids(userIds), QueryConstants.IN));
    }

    /** The users leave the workflow notifications that name them (WF_Notify_Users). */
    @Override
    public void deleteCustomNotificationActions(Long[] userIds) {
        delete(new Criteria(Column.getColumn("WF_Notify_Users", "USERID"), userIds, QueryConstants.IN));
    }

    /** The technicians leave their support groups and the portal's technicians. */
    @Override
    public void deleteTechnicians(String[] technicianIds, Long loggedInUserId, Boolean isPortalDelete) {
        moveTechniciansAsRequesters(technicianIds, loggedInUserId);
    }

    /** As deleteTechnicians: a technician who becomes a requester is in no group and is no portal technician. */
    @Override
    public void moveTechniciansAsRequesters(String[] technicianIds, Long loggedInUserId) {
        Long[] ids = ids(technicianIds);
        delete(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), ids, QueryConstants.IN));
        delete(new Criteria(Column.getColumn("PortalTechnicians", "USERID"), ids, QueryConstants.IN));
    }

    /** The build's timers are the workflow's (TimerAction), kept by rule and not by technician: none is the technicians'. */
    @Override
    public void deleteTimerEntriesForTechnicians(String[] technicianIds) {
        LOGGER.log(Level.FINE, "No timer entry is kept by technician");
    }

    /** The build's reports (CustomReports) are not scheduled by an owner, so no scheduled report changes hands. */
    @Override
    public void moveScheduledReportsOwnership(Long[] userIds, Long newOwnerId) {
        LOGGER.log(Level.FINE, "No scheduled report is owned by {0}", java.util.Arrays.toString(userIds));
    }

    /** The mobile app's devices register with the app's service, which this program does not reach. */
    @Override
    public void removeRegisteredDevices(String[] technicianIds) {
        LOGGER.log(Level.FINE, "No mobile device is registered here");
    }

    /** The desktop-management plugin (which runs in that server) is not part of this program: never enabled. */
    @Override
    public boolean isDCSeverAndPluginEnabled() {
        return false;
    }

    /** The mobile device manager is another product that this program does not reach: no login details. */
    @Override
    public JSONObject setMDMPIntegrationDetails(Long accountId) {
        return new JSONObject();
    }

    /** Reached only with the desktop-management plugin enabled, which it never is. */
    @Override
    public void deleteUserDetails(List<Row> loginRows) {
        LOGGER.log(Level.FINE, "The desktop-management plugin is not enabled");
    }

    @Override
    public void updateSDPUserToDC(String operation, java.util.Properties userProperties) {
        LOGGER.log(Level.FINE, "The desktop-management plugin is not enabled");
    }

    /** Telephony extensions live in the telephony server, which this program does not reach. */
    @Override
    public void registerExtension(String sipUser) {
        LOGGER.log(Level.FINE, "No telephony server to register {0} with", sipUser);
    }

    @Override
    public void deregisterExtension(Long userId) {
        LOGGER.log(Level.FINE, "No telephony server holds an extension of {0}", userId);
    }

    @Override
    public void deregisterExtension(String sipUser) {
        LOGGER.log(Level.FINE, "No telephony server holds the extension {0}", sipUser);
    }

    /** The integrations (other products) are not reached: a deleted entity is nobody else's to forget. */
    @Override
    public void handleEntityDelete(String entityName, Long[] ids) {
        LOGGER.log(Level.FINE, "No integration keeps the {0} {1}", new Object[]{entityName, java.util.Arrays.toString(ids)});
    }

    @Override
    public void handleEntityForIntegration(String operation, Long id, com.calvodex.sdpod.v3api.bean.EntityBeanObject oldBean, com.calvodex.sdpod.v3api.bean.EntityBeanObject newBean) {
        LOGGER.log(Level.FINE, "No integration to tell of the {0} of {1}", new Object[]{operation, id});
    }

    /** The chat server is not reached: no chat holds a user, none is on, and no chat message is counted. */
    @Override
    public void addOrRemoveUserFromChats(JSONObject userBeans, APIRequest apiRequest, String entityName) {
        LOGGER.log(Level.FINE, "No chat room to update");
    }

    @Override
    public boolean isCollaboratorsChatEnabled() {
        return false;
    }

    @Override
    public void endCollaboratorsChat(Long id) {
        LOGGER.log(Level.FINE, "No chat of {0} to end", id);
    }

    @Override
    public void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) {
        LOGGER.log(Level.FINE, "No chat message to count");
    }

    /** The request's approval that waits on the signed-in user (pending, at a pending level of the request); null for none. */
    @Override
    public Long getApprovalIdForUser(Long requestId) throws Exception {
        Long pending = TechnicianSpaceUtil.getInstance().getPOApprovalStatusID("Pending Approval");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 2));
        sql.addJoin(new Join("ApprovalLevel", "Request_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 2));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, 0)
                .and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), pending, 0))
                .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), pending, 0))
                .and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), ServiceDeskUtil.getInstance().getUserId(), 0)));
        DataObject approvals = DataAccessUtil.getInstance().get(sql);
        return approvals.isEmpty() ? null : (Long) approvals.getFirstValue("ApprovalDetails", "APPROVALID");
    }

    /** Approvals by the AI assistant need the AI service, which this program does not reach. */
    @Override
    public boolean isZiaApprovalEnabled() {
        return false;
    }

    @Override
    public boolean isApprovalReminderEnabled() throws Exception {
        return AEApprovalReminderUtil.getInstance().isApprovalReminderEnabled();
    }

    /** The approval reminder's days (DaysToTakeAction) after the time; the same for every site. */
    @Override
    public Long getApprovalReminderTime(Long fromTime, Long siteId) throws Exception {
        return AEApprovalReminderUtil.getInstance().getApprovalRemindTime(fromTime);
    }

    /** A technician's field (technician, owner) takes only a technician: a user with a PortalTechnicians row. */
    @Override
    public boolean validateRequestUserField(DataObject userDO, com.calvodex.sdpod.v3api.entity.Field field, Long loggedInUserId) {
        String name = field == null || field.getName() == null ? "" : field.getName().toLowerCase(java.util.Locale.ROOT);
        if (!name.contains("technician") && !name.contains("owner")) {
            return true;
        }
        try {
            return userDO.containsTable("PortalTechnicians") || ServiceDeskUtil.getInstance().isTechnicianCheck((Long) userDO.getFirstValue("AaaUser", "USER_ID"));
        } catch (Exception e) {
            throw new IllegalStateException("The user could not be checked", e);
        }
    }

    @Override
    public boolean validateAssociatedAssetsForRequester(Long userId) {
        try {
            return userId != null && userId.equals(ServiceDeskUtil.getInstance().getUserId());
        } catch (Exception e) {
            throw new IllegalStateException("The signed-in user could not be read", e);
        }
    }

    // ---- sites ----

    /** Request templates belong to no site here (RequestTemplate_List has none). */
    @Override
    public boolean isRequestTemplateAssociated(Long siteId) {
        return false;
    }

    /** Scheduled requests (PM tasks) belong to no site here. */
    @Override
    public boolean isPMTaskAssociated(Long siteId) {
        return false;
    }

    /** Every site uses its own configurations (ServiceDeskUtil.getReferedSiteID), so none refers to another's. */
    @Override
    public JSONObject siteReferringEntities(Long siteId) {
        return new JSONObject();
    }

    @Override
    public Boolean isConfigurationReferenced(Long siteId) {
        return Boolean.FALSE;
    }

    /** Whether a help desk's user criteria name the site (UserCriteriaSiteValues). */
    @Override
    public Boolean siteUsedInPortalCriteria(Long siteId) {
        return value("UserCriteriaSiteValues", new Criteria(Column.getColumn("UserCriteriaSiteValues", "VALUEID"), siteId, 0), "CRITERIAID") != null;
    }

    /** The deleted sites and departments that help desks' user criteria still name: {sites: [...], departments: [...]}. */
    @Override
    public JSONObject inActiveEntityUsedInPortalCriteria() {
        JSONObject inactive = new JSONObject();
        try {
            inactive.put("sites", inactive("UserCriteriaSiteValues", "SiteDefinition", "SITEID"));
            inactive.put("departments", inactive("UserCriteriaDepartmentValues", "DepartmentDefinition", "DEPTID"));
        } catch (Exception e) {
            throw new IllegalStateException("The help desks' user criteria could not be read", e);
        }
        return inactive;
    }

    private static JSONArray inactive(String valuesTable, String entityTable, String idColumn) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(valuesTable));
        query.addJoin(new Join(valuesTable, entityTable, new String[]{"VALUEID"}, new String[]{idColumn}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(valuesTable, "*"));
        query.addSelectColumn(Column.getColumn(entityTable, "*"));
        query.setCriteria(new Criteria(Column.getColumn(entityTable, "ISDELETED"), true, 0));
        JSONArray ids = new JSONArray();
        for (Row row : rows(DBUtilities.getInstance().getRows(query), entityTable)) {
            ids.put(row.get(idColumn));
        }
        return ids;
    }

    /** The sites and departments that the new criteria name, to be checked: the sites by id or name, the departments by id. */
    @Override
    public void validatePortalUserCriteria(JSONObject input, HashMap<String, Object> criteria) {
        java.util.HashSet<Long> siteIds = new java.util.HashSet<>();
        java.util.HashSet<String> siteNames = new java.util.HashSet<>();
        java.util.HashSet<Long> deptIds = new java.util.HashSet<>();
        for (String key : input.keySet()) {
            JSONArray values = input.optJSONArray(key);
            for (int i = 0; values != null && i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value == null) {
                    continue;
                }
                if (key.toLowerCase(java.util.Locale.ROOT).contains("department")) {
                    deptIds.add(value.optLong("id"));
                } else {
                    addSite(siteIds, siteNames, value);
                }
            }
        }
        putIfAny(criteria, "ID_updatePortalUserCriteria", siteIds);
        putIfAny(criteria, "NAME_updatePortalUserCriteria", siteNames);
        putIfAny(criteria, "DeptID_updatePortalUserCriteria", deptIds);
    }

    /** The sites whose configurations the deleted site's are to refer to, by configuration: ID_refer_… and NAME_refer_…. */
    @Override
    public void fetchSiteReferringConfigsSiteForValidation(JSONObject input, HashMap<String, Object> criteria, String siteId) {
        for (String key : input.keySet()) {
            JSONObject site = input.optJSONObject(key);
            if (site != null && site.length() != 0) {
                java.util.HashSet<Long> ids = new java.util.HashSet<>();
                java.util.HashSet<String> names = new java.util.HashSet<>();
                addSite(ids, names, site);
                putIfAny(criteria, "ID_refer_" + key + "_" + siteId, ids);
                putIfAny(criteria, "NAME_refer_" + key + "_" + siteId, names);
            }
        }
    }

    /** As SiteUtil reads a site object: its id (-1 is none), else its name in lower case. */
    private static void addSite(java.util.HashSet<Long> ids, java.util.HashSet<String> names, JSONObject site) {
        long id = site.optLong("id");
        if (id != 0L) {
            if (id != -1L) {
                ids.add(id);
            }
        } else if (!site.optString("name").isEmpty()) {
            names.add(site.optString("name").toLowerCase(java.util.Locale.ROOT));
        }
    }

    private static void putIfAny(HashMap<String, Object> criteria, String key, java.util.Set<?> values) {
        if (!values.isEmpty()) {
            criteria.put(key, values);
        }
    }

    /** Templates and scheduled requests carry no site here, so moving them moves nothing; no other entity is the bridge's. */
    @Override
    public void moveEntityToAnotherSite(String entityMovementKey, Long fromSiteId, Long toSiteId) throws Exception {
        if (!"move_template_to".equals(entityMovementKey) && !"move_pm_task_to".equals(entityMovementKey)) {
            throw new Exception("Wrong Input, Mentioned Entity movement is not possible ");
        }
    }

    /** The help desks' user criteria name the new site instead of the old: {"from": id, "to": id} (to -1 for none). */
    @Override
    public void updatePortalUserCriteria(JSONObject portalUserCriteria) {
        if (!portalUserCriteria.has("from")) {
            return;
        }
        long to = portalUserCriteria.optLong("to", -1L);
        try {
            UpdateQuery query = new UpdateQueryImpl("UserCriteriaSiteValues");
            query.setCriteria(new Criteria(Column.getColumn("UserCriteriaSiteValues", "VALUEID"), portalUserCriteria.getLong("from"), 0));
            query.setUpdateColumn("VALUEID", to == -1L ? null : to);
            DataAccessUtil.getInstance().update(query);
        } catch (Exception e) {
            throw new IllegalStateException("The help desks' user criteria could not be updated", e);
        }
    }

    /** The sites that a deleted site's configurations may go to: the standing ones, by id with their names. */
    @Override
    public JSONObject getValidSiteForConfigEntity(DataObject siteDO) {
        JSONObject valid = new JSONObject();
        try {
            for (Row row : rows(siteDO, "SDOrganization")) {
                valid.put(String.valueOf(row.get("ORG_ID")), row.get("NAME"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("The sites could not be read", e);
        }
        return valid;
    }

    // ---- personal data fields: the service desk keeps them in the additional fields (ColumnAliases) only ----

    @Override
    public ArrayList getDependantTablesForPIIFields(ArrayList tables) {
        return tables;
    }

    /** The module's entry of the fields ({module: …}); null when none is the module's. */
    @Override
    public JSONObject getJSONObjectForModule(JSONArray piiFields, String module) {
        for (int i = 0; piiFields != null && i < piiFields.length(); i++) {
            JSONObject entry = piiFields.optJSONObject(i);
            if (entry != null && entry.has(module)) {
                return entry;
            }
        }
        return null;
    }

    /** No table but ColumnAliases holds personal data fields: an empty DataObject. */
    @Override
    public DataObject getPIIFieldsDataObject(String baseTable, ArrayList fieldIds) {
        try {
            return DataAccessUtil.getInstance().constructDataObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public HashMap getPIIFieldsInfo() {
        return new HashMap();
    }

    @Override
    public JSONArray getPIIFieldsJSONArray(String baseTable, DataObject dataObject, com.adventnet.servicedesk.utils.SDResourceBundle bundle, String consumer) {
        return new JSONArray();
    }

    /** Nothing but ColumnAliases has such fields, so nothing of another table is marked. */
    @Override
    public boolean updateAndPersistPIIToDeleteStatus(String tableName, HashMap idMap) {
        return false;
    }

    @Override
    public String getUserDefaultProjectRoleString(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDUserProjectRoles"));
        query.addJoin(new Join("SDUserProjectRoles", "ProjectRoles", new String[]{"PROJECTROLEID"}, new String[]{"ROLEID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ProjectRoles", "*"));
        query.setCriteria(new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), userId, 0));
        DataObject roles = DBUtilities.getInstance().getRows(query);
        return roles.containsTable("ProjectRoles") ? (String) roles.getFirstValue("ProjectRoles", "ROLENAME") : "";
    }

    @Override
    public Long getUserDefaultProjectRole(Long userId) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("SDUserProjectRoles", new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), userId, 0), "PROJECTROLEID");
    }

    @Override
    public ArrayList getRolesWithPermission(String permission) throws Exception {
        ArrayList roleIds = new ArrayList();
        for (java.util.Iterator rows = DBUtilities.getInstance().getRows("ProjectRolePermissions", new Criteria(Column.getColumn("ProjectRolePermissions", "PERMISSION"), permission, 0)).getRows("ProjectRolePermissions"); rows.hasNext();) {
            roleIds.add(((Row) rows.next()).get("ROLEID"));
        }
        return roleIds;
    }

    /** The requests name their service by its ServiceDefinition row: the request side keeps no table of a service's own. */
    @Override
    public void createTableForService(Long serviceId) {
        LOGGER.log(Level.FINE, "No table is kept for the service {0}", serviceId);
    }

    /** No table is kept for a service (createTableForService), so no table holds a service's additional fields. */
    @Override
    public Long getUDFServiceId(String tableName) {
        return null;
    }

    /** A service is a CI with its ServiceDefinition row: deleting the CIs takes their services with them. */
    @Override
    public JSONObject deleteServiceCategories(String[] ids, boolean isCIIds) throws Exception {
        Object[] ciIds = ids(ids);
        if (!isCIIds) {
            DataObject services = DBUtilities.getInstance().getRows("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), ciIds, QueryConstants.IN));
            List<Object> serviceCIs = new ArrayList<>();
            for (Iterator rows = services.getRows("ServiceDefinition"); rows.hasNext();) {
                serviceCIs.add(((Row) rows.next()).get("CIID"));
            }
            ciIds = serviceCIs.toArray();
        }
        JSONObject result = new JSONObject();
        try {
            delete(new Criteria(Column.getColumn("CI", "CIID"), ciIds, QueryConstants.IN));
            result.put("result", "SUCCESS").put("i18n_key", "sdp.admin.service.delete.success");
        } catch (IllegalStateException e) {
            LOGGER.log(Level.SEVERE, "The services could not be deleted", e);
            result.put("result", "FAILED").put("i18n_key", "ae.cmdb.ciListviewAction.ciDeletedProblemMsg");
        }
        return result;
    }

    // ---- the user merge ----

    @Override
    public void deleteOrphanEntriesForRequester(Long userId) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RecentItems", "USERID"), userId, QueryConstants.EQUAL));
    }

    /** With one help desk the service desk has no special case: the rows' user columns carry the merge. */
    @Override
    public void handleSpecialCasesForUserMerge(Long parentId, Long childId, ArrayList<Long> childPortalIds) {
        LOGGER.log(Level.FINE, "No service desk special case for the merge of {0} into {1}", new Object[]{childId, parentId});
    }

    /** The service desk keeps no row of its own per user that the merge must leave: none. */
    @Override
    public HashMap getExcludeColumns(String baseTable) {
        return new HashMap();
    }

    /** The requests' history rows (WorkOrderHistory's OPERATIONOWNERID) go to the kept user, as the purchase orders' do. */
    @Override
    public HashMap getAppendColumns(String baseTable) {
        HashMap appendColumns = new HashMap();
        if ("AaaUser".equals(baseTable)) {
            ArrayList<String> columns = new ArrayList<>();
            columns.add("OPERATIONOWNERID");
            appendColumns.put("WorkOrderHistory", columns);
        }
        return appendColumns;
    }

    /** The shared records' access: a user or a department that it is shared to (DefaultAccessControlManager). */
    @Override
    public com.calvodex.servicedesk.accesscontrol.DefaultAccessControlManager getSDAccessControlManager() {
        return new com.calvodex.servicedesk.accesscontrol.DefaultAccessControlManager();
    }

    /** The module and record of the call's input_data ({"module", "module_id"}), as the bulk approvals name them. */
    @Override
    public HashMap<String, String> getEntityMapForZiaApprovalAction(javax.servlet.http.HttpServletRequest request) {
        JSONObject input = new JSONObject(request.getParameter("input_data"));
        HashMap<String, String> entityMap = new HashMap<>();
        entityMap.put("entity", input.optString("module"));
        entityMap.put("entityId", String.valueOf(input.optLong("module_id")));
        return entityMap;
    }

    // ---- writes ----

    private static void delete(Criteria criteria) {
        try {
            DataAccessUtil.getInstance().delete(criteria);
        } catch (Exception e) {
            throw new IllegalStateException("The rows could not be deleted", e);
        }
    }

    private static Long[] ids(String[] ids) {
        Long[] values = new Long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = Long.valueOf(ids[i]);
        }
        return values;
    }

    // ---- changes (the pick lists of a change's users and groups) ----

    @Override
    public Long getChangeStageID(String stageName) throws Exception {
        return (Long) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("Change_StageDefinition", new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), stageName, 0), "WFSTAGEID");
    }

    /** The changes' roles and their stages' permissions come from the changes' module, which the tree lacks: none. */
    @Override
    public Map getUIPermissionsForChange(DataObject changeDetails, Long templateId, String changeId, Long stageId, Long userId) throws Exception {
        java.util.Hashtable<String, Boolean> main = new java.util.Hashtable<>();
        main.put("edit", false);
        main.put("view", false);
        HashMap permissions = new HashMap();
        permissions.put("MAIN", main);
        return permissions;
    }

    /** An administrator (role SDAdmin) may do all on every change. */
    @Override
    public boolean isSuperUserInChange(String userId, String changeId) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", Long.valueOf(userId));
    }

    @Override
    public boolean isUserPermittedTo(String permission) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole(permission)) {
            throw new com.adventnet.servicedesk.ServiceDeskException("User does not have permission.");
        }
        return true;
    }

    /** The group's technicians (Queue_Technician), by id with their names. */
    @Override
    public java.util.Hashtable getQueueTechnicians(String queueId) throws Exception {
        java.util.Hashtable technicians = new java.util.Hashtable();
        java.util.Hashtable all = ServiceDeskUtil.getInstance().getAllTechnician();
        Iterator rows = com.adventnet.persistence.DataAccess.get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), Long.valueOf(queueId), 0)).getRows("Queue_Technician");
        while (rows.hasNext()) {
            Object technicianId = ((Row) rows.next()).get("TECHNICIANID");
            if (all.containsKey(technicianId)) {
                technicians.put(technicianId, all.get(technicianId));
            }
        }
        return technicians;
    }

    /** The chat rooms are another program's (the chat server is not reached), so a group has none to follow its technicians. */
    @Override
    public void updateUsersForGroupChat(Long queueId, Long userId, java.util.Hashtable oldUsers, java.util.Hashtable newUsers) {
        LOGGER.log(Level.FINE, "The group {0} has no chat room", queueId);
    }

    /** Whether requesters see the solutions (the setting HideToRequester of category Solutions is not true). */
    @Override
    public boolean canRequesterAccessSolution() throws Exception {
        return !Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("HideToRequester", "Solutions"));
    }

    /** Whether requesters may forward a solution (the setting HideForwardToRequester of category Solutions is not true). */
    @Override
    public boolean canRequesterAccessForward() throws Exception {
        return !Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("HideForwardToRequester", "Solutions"));
    }

    @Override
    public void setSolutionToRequester(Boolean hide) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("HideToRequester", "Solutions", String.valueOf(hide));
    }

    @Override
    public void setForwardSolutionToRequester(Boolean hide) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("HideForwardToRequester", "Solutions", String.valueOf(hide));
    }

    /** The requests' closure codes (ClosureCode), by id with their names. */
    @Override
    public java.util.Hashtable getAllActiveRequestClosureCodes() throws Exception {
        java.util.Hashtable codes = new java.util.Hashtable();
        for (Row row : rows(DBUtilities.getInstance().getRows("ClosureCode", null), "ClosureCode")) {
            codes.put(row.get("CLOSURECODEID"), row.get("CLOSURECODENAME"));
        }
        return codes;
    }

    /** Whether the prediction approvalprediction (approvals by replying to their mail) is enabled for any module. */
    @Override
    public String getApprovalPrediction() {
        return String.valueOf(isUseCaseEnabled("approvalprediction", false));
    }

    /** The prediction approvalprediction is enabled ("true") or not for every module it is mapped to. */
    @Override
    public void updateApprovalPrediction(String option) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("Zia_Module_Prediction_Mapping");
        query.setCriteria(new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "PREDICTIONID"), getPredictionidforName("approvalprediction"), 0));
        query.setUpdateColumn("ENABLED", Boolean.valueOf(option));
        DataAccessUtil.getInstance().update(query);
    }

    /**
     * The catalog's own order is kept by no table of the tree (ServiceCatalogUtil, which orders it, is held by no file),
     * so there is none to give up; the caller turns the order's setting off.
     */
    @Override
    public void resetReorderData() {
        LOGGER.log(Level.FINE, "The request catalog keeps no order of its own");
    }

    // ---- what the data layer's listener (NotificationService) hands on after each write ----

    /**
     * The lookup tables whose values a workflow's switch can branch on, with the field (the switch's "field"
     * attribute) and the id column, as NotificationService names them for the rows it sees changed.
     */
    private static final Map<String, String[]> WF_LOOKUP_TABLES = new HashMap<>();
    static {
        String[][] lookups = {{"CategoryDefinition", "category", "CATEGORYID"}, {"SubCategoryDefinition", "subcategory", "SUBCATEGORYID"},
            {"ImpactDefinition", "impact", "IMPACTID"}, {"UrgencyDefinition", "urgency", "URGENCYID"}, {"PriorityDefinition", "priority", "PRIORITYID"},
            {"ChangeTypeDefinition", "change_type", "CHANGETYPEID"}, {"Change_ClosureCode", "change_closure_code", "ID"}, {"SDOrganization", "site", "ORG_ID"},
            {"QueueDefinition", "support_group", "QUEUEID"}, {"ItemDefinition", "item", "ITEMID"}, {"RiskDefinition", "risk", "RISKID"},
            {"ReasonForChangeDetails", "reason_for_change", "ID"}, {"ServiceDefinition", "service_category", "SERVICEID"},
            {"Change_StageDefinition", "change_stage", "WFSTAGEID"}, {"ChangeTemplate", "change_template", "TEMPLATEID"}, {"ClosureCode", "closure_code", "CLOSURECODEID"}};
        for (String[] lookup : lookups) {
            WF_LOOKUP_TABLES.put(lookup[0], new String[]{lookup[1], lookup[2]});
        }
    }

    /** The requests whose group (WorkOrder_Queue) or status (WorkOrderStates.STATUSID) the write set. */
    @Override
    public void workOrderAssessment(DataObject dataObject) throws Exception {
        java.util.Set<Long> workOrderIds = new java.util.LinkedHashSet<>();
        for (Object operation : dataObject.getOperations()) {
            Row row = ((com.adventnet.persistence.ActionInfo) operation).getValue();
            String table = row.getOriginalTableName();
            if ("WorkOrder_Queue".equals(table) || ("WorkOrderStates".equals(table) && row.getOperationIndex() != 3
                    && (row.getOperationIndex() == 1 || row.getChangedColumns().contains("STATUSID")))) {
                workOrderIds.add((Long) row.get("WORKORDERID"));
            }
        }
        for (Long workOrderId : workOrderIds) {
            assessGroupTime(workOrderId);
        }
    }

    @Override
    public void updateGroupInfoAssessment(Long workOrderId) throws Exception {
        assessGroupTime(workOrderId);
    }

    /**
     * The request's time with its groups as WorkOrderUtil keeps it (WorkOrder_GroupTime): the time with its current
     * group runs unless its status stops the clock; every other group's running time is closed.
     */
    private void assessGroupTime(Long workOrderId) throws Exception {
        Criteria byRequest = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        DataObject woDO = com.adventnet.persistence.DataAccess.get("WorkOrder", byRequest);
        if (!woDO.containsTable("WorkOrder")) {
            return;
        }
        Long groupId = (Long) value("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "QUEUEID");
        Long statusId = (Long) value("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "STATUSID");
        boolean runs = groupId != null && (statusId == null || !HdServiceDeskUtil.getInstance().getStatusStopClock(statusId));
        boolean running = false;
        WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
        for (Row time : rows(DBUtilities.getInstance().getRows("WorkOrder_GroupTime", new Criteria(Column.getColumn("WorkOrder_GroupTime", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)), "WorkOrder_GroupTime")) {
            if (time.get("STARTTIME") == null) {
                continue;
            }
            if (runs && groupId.equals(time.get("QUEUEID"))) {
                running = true;
            } else {
                woUtil.updateGroupTimeSpent(woDO, (Long) time.get("QUEUEID"), Boolean.FALSE);
            }
        }
        if (runs && !running) {
            woUtil.updateGroupTimeSpent(woDO, groupId, Boolean.TRUE);
        }
    }

    /**
     * A request moved from a completed status back to a pending one (reopened) while still marked as resolved at
     * first call: the mark goes, as the request's update clears it on a reopen, and the request's history tells it
     * (WorkOrderUpdateAPIUtil.updateHistoryRowWrtReplyFlow).
     */
    @Override
    public void unmarkFCRStatus(DataObject dataObject) throws Exception {
        Iterator<Row> states = dataObject.getUpdatedRows("WorkOrderStates");
        while (states.hasNext()) {
            Row row = states.next();
            Long statusId = (Long) row.get("STATUSID");
            Long oldStatusId = (Long) row.getOriginalValue("STATUSID");
            HdServiceDeskUtil hdUtil = HdServiceDeskUtil.getInstance();
            if (statusId == null || oldStatusId == null || statusId.equals(oldStatusId) || hdUtil.getIsPending(oldStatusId) || !hdUtil.getIsPending(statusId)) {
                continue;
            }
            Long workOrderId = (Long) row.get("WORKORDERID");
            Criteria marked = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("WorkOrderStates", "ISFCR"), Boolean.TRUE, QueryConstants.EQUAL));
            UpdateQuery unmark = new UpdateQueryImpl("WorkOrderStates");
            unmark.setCriteria(marked);
            unmark.setUpdateColumn("ISFCR", Boolean.FALSE);
            if (com.adventnet.persistence.DataAccess.update(unmark) > 0) {
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil.getInstance().updateHistoryRowWrtReplyFlow(historyDO, System.currentTimeMillis(), Boolean.TRUE, workOrderId);
                DataAccessUtil.getInstance().add(historyDO);
            }
        }
    }

    /**
     * A lookup row renamed or made inactive: the workflows' switches on the field that branch on it keep the branch
     * (the requests that hold the value still take it; the builder greys an inactive value out when it shows the
     * switch, WorkFlowRuleUtil) and their option takes the row's name.
     */
    @Override
    public void CheckAndHandleInactiveFieldForWF(String fieldName, DataObject dataObject, String tableName, String idColumn, String nameColumn) throws Exception {
        Iterator<Row> changed = dataObject.getUpdatedRows(tableName);
        while (changed.hasNext()) {
            Row row = changed.next();
            Object name = row.get(nameColumn);
            if (name == null) {
                continue;
            }
            String id = String.valueOf(row.get(idColumn));
            for (Row attribute : switchOptionsOn(fieldName)) {
                JSONArray optionArr = new JSONArray(String.valueOf(attribute.get("ATTRIBUTE_VALUE")));
                boolean renamed = false;
                for (int i = 0; i < optionArr.length(); i++) {
                    JSONObject option = optionArr.getJSONObject(i);
                    if (id.equals(String.valueOf(option.opt("id"))) && !name.toString().equals(option.optString("name"))) {
                        option.put("name", name.toString());
                        renamed = true;
                    }
                }
                if (renamed) {
                    setAttributeValue(attribute, optionArr);
                }
            }
        }
    }

    /**
     * A lookup row deleted: no record can hold its value any more, so each workflow switch on its field drops the
     * option (FlowFactory builds a port of each option; the builder refuses an option whose record is gone,
     * FlowBuilderUtil.validateFieldAllowedValues) and the branch that left that port (its connectors, ISDELETED).
     */
    @Override
    public void CheckAndHandleDeletedFieldForWF(String tableName, Row deletedRow) throws Exception {
        String[] lookup = WF_LOOKUP_TABLES.get(tableName);
        if (lookup == null || deletedRow.get(lookup[1]) == null) {
            return;
        }
        String id = String.valueOf(deletedRow.get(lookup[1]));
        for (Row attribute : switchOptionsOn(lookup[0])) {
            JSONArray optionArr = new JSONArray(String.valueOf(attribute.get("ATTRIBUTE_VALUE")));
            JSONArray kept = new JSONArray();
            for (int i = 0; i < optionArr.length(); i++) {
                if (!id.equals(String.valueOf(optionArr.getJSONObject(i).opt("id")))) {
                    kept.put(optionArr.get(i));
                }
            }
            if (kept.length() == optionArr.length()) {
                continue;
            }
            setAttributeValue(attribute, kept);
            UpdateQuery branch = new UpdateQueryImpl("Flow_Statement_Connector");
            branch.setCriteria(new Criteria(Column.getColumn("Flow_Statement_Connector", "SOURCE_STATEMENTID"), attribute.get("STATEMENTID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Flow_Statement_Connector", "SOURCE_PORT"), id, QueryConstants.EQUAL)));
            branch.setUpdateColumn("ISDELETED", Boolean.TRUE);
            com.adventnet.persistence.DataAccess.update(branch);
        }
    }

    private static void setAttributeValue(Row attribute, JSONArray value) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("Flow_Statement_Attribute");
        query.setCriteria(new Criteria(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTEID"), attribute.get("ATTRIBUTEID"), QueryConstants.EQUAL));
        query.setUpdateColumn("ATTRIBUTE_VALUE", value.toString());
        com.adventnet.persistence.DataAccess.update(query);
    }

    /**
     * The "options" attributes (a JSON array of {id, name}) of the workflows' switch statements, not deleted, whose
     * "field" attribute names the field.
     */
    private static List<Row> switchOptionsOn(String fieldName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Flow_Statement_Attribute"));
        query.addSelectColumn(Column.getColumn("Flow_Statement_Attribute", "*"));
        query.addJoin(new Join("Flow_Statement_Attribute", "Flow_Statement", new String[]{"STATEMENTID"}, new String[]{"STATEMENTID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Flow_Statement", "Flow_Statement_Type", new String[]{"STATEMENTTYPEID"}, new String[]{"STATEMENTTYPEID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("Flow_Statement_Type", "NAME"), "SWITCH", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Flow_Statement", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTE_KEY"), new String[]{"field", "options"}, QueryConstants.IN)));
        DataObject attributes = com.adventnet.persistence.DataAccess.get(query);
        List<Object> onField = new ArrayList<>();
        for (Row attribute : rows(attributes, "Flow_Statement_Attribute")) {
            if ("field".equals(attribute.get("ATTRIBUTE_KEY")) && fieldName.equals(String.valueOf(attribute.get("ATTRIBUTE_VALUE")))) {
                onField.add(attribute.get("STATEMENTID"));
            }
        }
        List<Row> options = new ArrayList<>();
        for (Row attribute : rows(attributes, "Flow_Statement_Attribute")) {
            if ("options".equals(attribute.get("ATTRIBUTE_KEY")) && onField.contains(attribute.get("STATEMENTID"))) {
                options.add(attribute);
            }
        }
        return options;
    }

    @Override
    public void deleteZiaNotification(DataObject dataObject) {
        com.calvodex.servicedesk.sdpai.utils.AIUtil.deleteZiaNotification(dataObject);
    }

    /** The user's user groups (UserGroupMembers). */
    @Override
    public java.util.ArrayList<Long> getUserGroupsForUser(Long userId) throws Exception {
        return com.calvodex.servicedesk.utils.UserGroupUtil.getInstance().getUserGroupsForUser(userId);
    }

    /** The groups whose technician the user is (Queue_Technician). */
    @Override
    public Object[] getUserQueueIDs(Long userId) throws Exception {
        java.util.List<Object> queues = new java.util.ArrayList<>();
        Iterator rows = com.adventnet.persistence.DataAccess.get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, 0)).getRows("Queue_Technician");
        while (rows.hasNext()) {
            queues.add(((Row) rows.next()).get("QUEUEID"));
        }
        return queues.toArray();
    }

    /** The user's organization roles, as the roles' page lists them (RoleUtils, from its cached roles). */
    @Override
    public JSONObject getOrgRolesForUserId(Long userId, boolean fromCache) throws Exception {
        return com.adventnet.servicedesk.orgroles.util.RoleUtils.getInstance().getOrgRolesForUserId(new JSONObject(), userId);
    }

    /** The requests as the table "wo" whose subject holds the search text (SearchStr); every request without one. */
    @Override
    public SelectQuery getSelectQuery(String viewName, String searchName, Criteria criteria, HashMap<String, String> searchValues, Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("WorkOrder", "wo"));
        query.addSelectColumn(Column.getColumn("wo", "*"));
        String text = searchValues == null ? null : searchValues.get("SearchStr");
        Criteria search = text == null || text.isEmpty() ? null : new Criteria(Column.getColumn("wo", "TITLE"), "*" + text + "*", QueryConstants.LIKE, false);
        Criteria all = criteria == null ? search : search == null ? criteria : criteria.and(search);
        if (all != null) {
            query.setCriteria(all);
        }
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("wo", "WORKORDERID"), false));
        return query;
    }

    @Override
    public SelectQuery getSolutionsSelectQuery() {
        return com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil.getInstance().getSolutionsSelectQuery();
    }

    @Override
    public void applyRequesterCriteria(SelectQuery solutionQuery, Long userId) throws Exception {
        com.adventnet.servicedesk.kbase.util.SolutionUtil.getInstance().applyRequesterCriteria(solutionQuery, userId);
    }

    @Override
    public ArrayList<Long> getAnnouncementIds(String searchText, int count, Long userId) throws Exception {
        return SuggestUtil.getInstance().getAnnouncementIds(searchText, count, userId);
    }

    @Override
    public JSONObject getAnnouncementDetailsAsJSON(ArrayList<Long> announcementIds, boolean trimmed) throws Exception {
        return SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(announcementIds, trimmed);
    }

    @Override
    public boolean checkRoleTOPermisson(Long projectRoleId, String permission) throws Exception {
        return getRolesWithPermission(permission).contains(projectRoleId);
    }

    /** The requests' notifications (RequestNotification, tied by Notify_WorkOrder, its text in RequestNotificationToDesc). */
    @Override
    public JSONObject getDetails(Long requestId, Long notificationId, com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm apiForm, String type) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestNotification"));
        query.addJoin(new Join("RequestNotification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN));
        query.addJoin(new Join("RequestNotification", "RequestNotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("RequestNotification", "*"));
        query.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"), type, QueryConstants.EQUAL, false)));
        DataObject notification = DataAccessUtil.getInstance().get(query);
        JSONObject details = new JSONObject();
        Row row = notification.getRow("RequestNotification");
        if (row != null) {
            Row desc = notification.getRow("RequestNotificationToDesc");
            details.put("id", row.get("NOTIFICATIONID")).put("title", row.get("NOTIFICATIONTITLE"))
                    .put("description", desc == null ? null : desc.get("DESCRIPTION")).put("from", row.get("SENDERID"))
                    .put("time", row.get("NOTIFICATIONDATE")).put("type", row.get("NOTIFICATIONTYPE"));
        }
        return details;
    }

    /** Behind the Requests licence: a user who views requests (ViewRequests) or the request's requester. */
    @Override
    public boolean checkUserPermission(Long requestId) throws Exception {
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        if (!util.isModuleEnabled("Requests")) {
            return false;
        }
        Object requester = DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL), "REQUESTERID");
        return util.isUserContainsRole("ViewRequests") || util.getUserId().equals(requester);
    }

    /** The requests' approvals come from a module that no file holds: no approval key is handed out, so none is valid. */
    @Override
    public boolean canViewApproval(Long requestId, String approvalKey) {
        return false;
    }

    /** A change's notifications, behind the ChangeModule licence, to a user who views changes (ViewChanges); other modules' none. */
    @Override
    public boolean hasNotificationAuthorization(String operation, Long userId, String module, String nonLoginKey, Long moduleId) throws Exception {
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        return "changes".equalsIgnoreCase(module) && util.isModuleEnabled("ChangeModule") && userId != null && util.isUserContainsRole("ViewChanges", userId);
    }

    /** The keys that a change's mails would carry are kept by the changes' module, which no file holds: none lets a user in. */
    @Override
    public Boolean hasChangeNonloginAuthorization(String nonLoginKey, Long userId, Long changeId) {
        return Boolean.FALSE;
    }

    @Override
    public boolean isValidEntity(String module, Long moduleId) throws Exception {
        String[] table = "requests".equalsIgnoreCase(module) ? new String[]{"WorkOrder", "WORKORDERID"}
                : "changes".equalsIgnoreCase(module) ? new String[]{"ChangeDetails", "CHANGEID"} : null;
        return table != null && DBUtilities.getInstance().getResultObject(table[0], new Criteria(Column.getColumn(table[0], table[1]), moduleId, QueryConstants.EQUAL), table[1]) != null;
    }

    // ---- the web client's header ----

    /** The service catalog is a licensed module (ServiceCatalog). */
    @Override
    public boolean isServiceCatalogModuleEnabled() {
        return ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
    }

    /** Request and service catalog templates are kept apart (RequestTemplate_List.IS_CATALOG_TEMPLATE). */
    @Override
    public boolean isIncidentAndServiceMerged() {
        return false;
    }

    @Override
    public boolean isIncidentTemplatesAvailable() {
        return templateAvailable(false);
    }

    @Override
    public boolean isServiceTemplatesAvailable() {
        return templateAvailable(true);
    }

    private static boolean templateAvailable(boolean catalog) {
        return value("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), catalog, 0)
                .and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, 0)), "TEMPLATEID") != null;
    }

    /** A new request's page is the one the user asked for: no setting sends him on to another. */
    @Override
    public boolean isRedirectedToNewRequest() {
        return false;
    }

    /** No table ties a template to a service category. */
    @Override
    public boolean isDefaultTemplateAssocToSCategory() {
        return false;
    }

    /** A request's quick creation is the request module's, which this program does not hold. */
    @Override
    public boolean isQuickCreateEnabled() {
        return false;
    }

    /** No technician's presence is kept (no chat or telephony server is reached). */
    @Override
    public boolean isTechnicianOnline(Long userId) {
        return false;
    }

    @Override
    public boolean isTechAvailabilityMarkingEnabled() {
        return false;
    }

    /** The maker's store's offer of a free edition: not this program's. */
    @Override
    public boolean showStandardFreeLicenseUrl() {
        return false;
    }

    @Override
    public Object showTask() throws Exception {
        return ServiceDeskUtil.getInstance().showTask();
    }

    /** The other products' integration services are not reached: none is on and none has actions. */
    @Override
    public JSONObject getIntegrationService(String serviceName) {
        return new JSONObject().put("name", serviceName).put("isEnabled", false).put("actions", new JSONArray());
    }

    @Override
    public Object getDCPluginOption() throws Exception {
        return ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", "DC_PLUGIN_MODE");
    }

    @Override
    public boolean isWindows() {
        return com.zoho.framework.utils.OSCheckUtil.isWindows(com.zoho.framework.utils.OSCheckUtil.getOS());
    }

    /** The directory manager is another product that this program does not reach: no menus. */
    @Override
    public JSONObject getAllowedAdmpMenus(javax.servlet.http.HttpServletRequest request) {
        return new JSONObject();
    }

    /** No chat server is reached (as ChatUtil says). */
    @Override
    public boolean isChatEnabled(Long userId, String userType) {
        return false;
    }

    /** The telephony service is not reached (ZohoTelephonyUtil). */
    @Override
    public boolean isTelephonyEnabled(Long userId) {
        return false;
    }

    @Override
    public boolean isCallActive(Long userId) {
        return false;
    }

    /** The name's value in the personalization kept under the key (UserPersonalize, a JSON); null when there is none. */
    @Override
    public Object getUserPersonalization(String key, String name) {
        Object data = value("UserPersonalize", new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, 0), "PERSONALIZEDDATA");
        return data == null ? null : new JSONObject(String.valueOf(data)).opt(name);
    }

    /** The releases come with the change module, which the program is not licensed for. */
    @Override
    public boolean toAccessReleaseModule() {
        return false;
    }

    /** No table keeps the records a user viewed. */
    @Override
    public boolean isRecentItemsDisabled() {
        return true;
    }

    @Override
    public java.util.Vector getAllRecentItems(Long userId, javax.servlet.http.HttpServletRequest request) throws Exception {
        return ServiceDeskUtil.getInstance().getAllRecentItems(userId, request);
    }

    @Override
    public boolean isSite24x7Integrated() {
        return com.calvodex.servicedesk.utils.ApplicationsUtil.getInstance().isProductIntegrated("Site24x7");
    }

    /** The desktop-management server's sign-in is its own: the link stays as given. */
    @Override
    public StringBuffer getDCJumpToURL(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, StringBuffer jumpUrl) {
        return jumpUrl;
    }

    /** The mobile device manager is not reached (setMDMPIntegrationDetails): nothing to add. */
    @Override
    public void setMDMPURLParams(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, StringBuffer jumpUrl) {
    }

    /** The chat bot (ziabot) is not in the build: a new help desk has no bot to load. */
    @Override
    public void loadZiaBot(Long helpdeskId) {
        LOGGER.log(Level.FINE, "No chat bot is loaded for the help desk {0}", helpdeskId);
    }

    /** The help desks share their GlobalConfig (no several-help-desk setup), so a new one has the platform AI's settings already. */
    @Override
    public void copyPlatformAIConfForPortal(Long helpdeskId) {
        LOGGER.log(Level.FINE, "The help desk {0} shares the platform AI settings", helpdeskId);
    }

    /** The AI models' runtime (ONNX) is not in the build: nothing to turn on. */
    @Override
    public void checkAndSetOnnxJarEnabled(Long helpdeskId) {
        LOGGER.log(Level.FINE, "No AI model runtime for the help desk {0}", helpdeskId);
    }

    /** The approval prediction is trained by the AI service, which this build does not reach (ApprovalPrediction, stubs/): none is trained. */
    @Override
    public void defaultTrainingForApprovalPrediction() {
        LOGGER.log(Level.FINE, "No AI service trains the approval prediction");
    }

    /** The platform AI's settings are shared by the help desks (copyPlatformAIConfForPortal): none is the deleted one's alone. */
    @Override
    public void deletePlatformAIConfForPortal(Long helpdeskId) {
        LOGGER.log(Level.FINE, "The help desk {0} had no platform AI settings of its own", helpdeskId);
    }

    /** The credential library's protocols, every row of Protocols. */
    @Override
    public DataObject getCredProtocolsDO() throws Exception {
        return DBUtilities.getInstance().getRows("Protocols", null);
    }

    /** Requests by chat go to the chat server, which is not reached (no chat in the build): no support group is set for it. */
    @Override
    public boolean checkIfINCLUDEEXCLUDESGConfigured() {
        return false;
    }

    /** Whether the integration service of that name is enabled (IntegrationUtil). */
    @Override
    public boolean getIsIntegrationServiceEnabled(String serviceName) throws Exception {
        return com.calvodex.sdpod.v3api.integrations.IntegrationUtil.getInstance().isServiceEnabled(serviceName);
    }
    /** The request's additional fields (ColumnAliases of the request's additional field tables): column name to field name. */
    @Override
    public Map<String, String> getUDFFieldsForRequest() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil.getInstance().getUDFTableList(true, false, true, false).toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, QueryConstants.EQUAL));
        DataObject aliases = DataAccessUtil.getInstance().get("ColumnAliases", criteria);
        Map<String, String> fields = new HashMap<>();
        for (Iterator<?> it = aliases.getRows("ColumnAliases"); it.hasNext();) {
            Row row = (Row) it.next();
            fields.put((String) row.get("COLUMNNAME"), (String) row.get("ALIASNAME"));
        }
        return fields;
    }

    /**
     * A project is added or edited behind the Projects licence by a technician, or by a user whose project role
     * (SDUserProjectRoles) grants AddProject (no project given) or EditProject (ProjectRolePermissions).
     */
    @Override
    public boolean canUserAddOrEditProject(Long projectId) throws Exception {
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        if (!util.isModuleEnabled("Projects")) {
            return false;
        }
        if (util.isTechnician()) {
            return true;
        }
        Long role = getUserDefaultProjectRole(util.getUserId());
        return role != null && getRolesWithPermission(projectId == null ? "AddProject" : "EditProject").contains(role);
    }

    /** The user groups here are lists of their members (UserGroupMembers), none picked by a criteria, so none uses a field. */
    @Override
    public java.util.ArrayList<Long> getGroupIdsForField(String fieldName) throws Exception {
        return new java.util.ArrayList<>();
    }
}
