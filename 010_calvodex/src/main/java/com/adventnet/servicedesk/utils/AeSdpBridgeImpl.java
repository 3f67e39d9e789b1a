package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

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

    /**
     * The solution goes back to UnApproved: its status is the SolutionStatus row of that name.
     */
    @Override
    public void updateSolutionStatus(Long solutionId) throws Exception {
        Object statusId = value("SolutionStatus", new Criteria(Column.getColumn("SolutionStatus", "STATUSNAME"), "UnApproved", 0), "STATUSID");
        UpdateQuery query = new UpdateQueryImpl("Solution");
        query.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, 0));
        query.setUpdateColumn("STATUSID", statusId);
        DataAccessUtil.getInstance().update(query);
    }

    /**
     * Without an id, the setting of the solutions' non-login view decides. A solution's own openness is kept by the
     * solutions module (its details util), which no file of the tree holds, and no solution entity is served: no
     * solution record is open to a non-login user.
     */
    @Override
    public boolean solutionAuthorizationForNonLogin(Long id) throws Exception {
        return id == null && com.calvodex.servicedesk.utils.NonLoginAPIUtil.isNonLoginSupported("solution");
    }

    /** No solution record reaches a non-login user (solutionAuthorizationForNonLogin): the answer stays as it is. */
    @Override
    public void modifySolutionResultForNonLoginUser(Long id, com.calvodex.sdpod.v3api.URIParseResult uriParseResult, APIRequest apiRequest) {
    }

    /** The request module's notification rules are not in the build: no type has image-supported templates. */
    @Override
    public List<String> getImageSupportedNotifyTypeFromRules() {
        return new ArrayList<>();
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
}
