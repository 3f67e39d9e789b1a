/*
 * Provides the task helpers behind the v3 API: validation and defaulting while a task is added or
 * updated, completion and reopening rules, reminders, escalation, notification data, history
 * labels, parent lookups and query builders for the task mapping tables. One shared instance comes
 * from getInstance, and its constructor fills two static maps that canCompleteTask and
 * getTaskAttributeToKey read. Per-request state travels through APIRequest transient values.
 * setModuleAndSiteID records associated_entity, associated_entityID and site,
 * validateMarkAssignGroupTech stores markOrAssign, which validateAndSetSGT reads and so must run
 * after it, and setScheduleAndEstimationUpdates sets the flags that calculateTaskEstimation and
 * setEndTimeBasedOnEstimation check. taskCompletionUpdates chains canCompleteTask, the dependency
 * guards and addWarningMessage, which allows only one warning per non-bulk request.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskNotifyUtil;
import com.adventnet.servicedesk.tasks.TaskReminderUtils;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.TaskHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.signal.DefaultSignal;
import com.calvodex.sdpod.v3api.workflow.signal.Signal;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields, so one shared object serves every request; request-scoped data is passed
 * in as arguments or read from the current APIRequest through APIContext.
 */
public class TaskUtil {

    /**
     * Filled by the first getInstance call and returned unchanged by every later call.
     */
    private static TaskUtil instance;
    private static final Logger LOGGER = Logger.getLogger(TaskUtil.class.getName());
    /**
     * Maps a closing-rule field name to the suffix of a TaskBean getter; invokeMethodToGetValue
     * adds the "get" prefix, so "priority" ends up calling getPriorityId and "comments" calls
     * getHasComment.
     */
    private static final Map<String, String> CLOSINGRULESMANDATORYFIELDSMAPPING = new HashMap<>();
    /**
     * Maps a TaskDetails column name to the label used in task history rows; read through
     * getTaskAttributeToKey, which returns null for any column not listed.
     */
    private static final Map<String, String> COLUMNVSHISTORYCOLUMNNAME = new HashMap<>();
    /**
     * Chosen once when the class loads from the license check, then reused as the history label
     * for MARKEDTECHNICIAN and as the column name when a removed mark is split into its own
     * history row.
     */
    public static String marked_technician = ServiceDeskUtil.isSCPLicense() ? "Marked SupportRep" : "Marked Technician";

    /**
     * Both maps are static, so they are shared by all callers; they are filled here, which means
     * they stay empty until getInstance has been called at least once.
     */
    private TaskUtil() {
        initializeClosingRulesFieldsMap();
        initializeHistoryColumnNames();
    }

    public static TaskUtil getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new TaskUtil();
        return instance;
    }

    /**
     * Only raises flags and never clears them, so a flag set earlier in the same request stays
     * true; calculateTaskEstimation and setEndTimeBasedOnEstimation compare these transient values
     * against true, and a missing key counts as unchanged.
     */
    public void setScheduleAndEstimationUpdates(APIRequest apiRequest, Map<String, FieldDiff> diff) {
        if (diff.containsKey("days") || diff.containsKey("hours") || diff.containsKey("minutes")) {
            apiRequest.setTransientValue("isEstimationChanged", true);
        }
        if (diff.containsKey("scheduled_start_time")) {
            apiRequest.setTransientValue("isScheduleStartChanged", true);
        }
        if (diff.containsKey("scheduled_end_time")) {
            apiRequest.setTransientValue("isScheduleEndChanged", true);
        }
    }

    /**
     * Recomputes effort and end time only on ADD or when the start time or the estimate changed.
     * When the task sits under a request with a non-zero SLA id, the SLA's 24-hour, holiday and
     * weekend settings replace the defaults, which are all false, and are then passed to
     * applyOperHoursForTaskEstimation.
     */
    public void calculateTaskEstimation(APIRequest apiRequest, JSONObject inputJson) throws Exception {
        String parentModule = null;
        Long parentID = null;
        // With no navigation info, parentModule stays null, so the SLA lookup is skipped and
        // operational hours apply with no overrides.
        if (apiRequest.navigationInfo != null) {
            parentModule = apiRequest.navigationInfo.getParentEntity().getName();
            parentID = apiRequest.navigationInfo.getParentId();
        }

        // The cast needs inputJson to be a TaskBean at runtime; a plain JSONObject fails here with
        // a ClassCastException.
        TaskBean taskBean = (TaskBean) inputJson;
        Object isScheduleStartChanged = apiRequest.getTransientValue("isScheduleStartChanged");
        Object isEstimationChanged = apiRequest.getTransientValue("isEstimationChanged");
        Long siteid = taskBean.getSiteId();

        if (apiRequest.operation.equals(EntityOperation.ADD)
                || (isScheduleStartChanged != null && isScheduleStartChanged.equals(true))
                || (isEstimationChanged != null && isEstimationChanged.equals(true))) {
            WorkOrderTimerUtil timerUtil = WorkOrderTimerUtil.getInstance();
            boolean isOverRideOH = false, isOverRideHolidays = false, isOverRideWeekends = false;
            HashMap slaDetails = null;
            if ("request".equals(parentModule)) {
                Long slaID = null;
                JSONObject sla = apiRequest.navigationInfo.getParentBean().optJSONObject("sla");
                if (sla != null) {
                    slaID = sla.getLong("id");
                }
                // An SLA id of 0 is treated the same as no SLA, so no SLA details are fetched and
                // the override flags stay false.
                if (slaID != null && slaID != 0L) {
                    // The service-request flag is read from the parent request id, so the SLA
                    // details can differ between incident and service requests.
                    boolean isServiceRequest = HdServiceDeskUtil.getInstance().isServiceRequest(parentID);
                    slaDetails = timerUtil.getSLADetails(slaID, siteid, "SLA", null, isServiceRequest);
                }
            }
            if (slaDetails != null) {
                // Each cast unboxes a Boolean, so slaDetails must hold all three keys once it is
                // non-null.
                isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
            }
            applyOperHoursForTaskEstimation(apiRequest, inputJson, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
        }
    }

    /**
     * Turns the days, hours and minutes of the estimate into milliseconds, stores them as
     * estimated_effort_ms and then lets setEndTimeBasedOnEstimation derive the end time. The
     * minutes and hours values are unboxed in the sum and must be non-null. Example: 2 hours and
     * 30 minutes give 2*3,600,000 + 30*60,000 = 9,000,000 ms before any days are added.
     */
    public void applyOperHoursForTaskEstimation(APIRequest apiRequest, JSONObject inputJson, boolean isOverRideOH, boolean isOverRideHolidays, boolean isOverRideWeekends) throws Exception {
        TaskBean taskBean = (TaskBean) inputJson;
        Long scheduledStartTime = taskBean.getScheduledStartTime();
        Long siteid = taskBean.getSiteId();
        Long groupId = taskBean.getGroupId();
        Long estimatedEffortMinutes = taskBean.getEstimatedMinutes();
        Long estimatedEffortHours = taskBean.getEstimatedHours();
        Long estimatedEffortDays = taskBean.getEstimatedDays();
        long operStartTime = scheduledStartTime != null ? scheduledStartTime : 0;
        // The operational-hour configuration is looked up for the task's own site and group, so
        // two tasks with the same estimate can get different day lengths.
        OperationalHourUtil.OHConf oh = OperationalHourUtil.getAllOperationalHourData(siteid, groupId);
        long taskEstimation = (estimatedEffortMinutes * 60L * 1000L) + (estimatedEffortHours * 60L * 60L * 1000L);
        OperationalHourUtil.OperationalHour siteOH = oh.getBaseOperationalHours();
        if (estimatedEffortDays != null && !"0".equals(estimatedEffortDays)) {
            Long days = estimatedEffortDays;
            // Outside the 24-hour override, a day counts as the site's standard work time instead
            // of 24 hours. With an 8-hour working day, 1 day adds 28,800,000 ms; with the override
            // it adds 86,400,000 ms.
            Long operMinutes = siteOH.getStandardWorkTimeInMillis();
            taskEstimation += isOverRideOH ? (days * 24 * 60 * 60 * 1000L) : (days * operMinutes);
        }

        inputJson.put("estimated_effort_ms", taskEstimation);
        setEndTimeBasedOnEstimation(apiRequest, inputJson, isOverRideHolidays, isOverRideWeekends, isOverRideOH);
    }

    /**
     * Sets scheduled_end_time from the start time plus the effort by letting SLAUtil.findTime walk
     * through working time with the same override flags. It does nothing when the effort is null
     * or 0, or when no start time is set, so a task without a start never gets a computed end.
     */
    public void setEndTimeBasedOnEstimation(APIRequest apiRequest, JSONObject inputJson, boolean isOverRideHolidays, boolean isOverRideWeekends, boolean isOverRideOH) throws Exception {
        TaskBean taskBean = (TaskBean) inputJson;
        Long scheduledStartTime = taskBean.getScheduledStartTime();
        Long scheduledEndTime = taskBean.getScheduledEndTime();
        Long siteId = taskBean.getSiteId();
        Object isScheduleEndChanged = apiRequest.getTransientValue("isScheduleEndChanged");
        Long estimatedEffort = taskBean.getEstimatedEffort();
        // Comparing the text form means an effort of exactly 0 ms turns the calculation off.
        boolean calculateEstimation = (estimatedEffort != null && !"0".equals(estimatedEffort.toString()) && scheduledStartTime != null);
        // An end time that the caller set, either changed on update or supplied on add, takes
        // precedence and is never overwritten by the estimate.
        if (Boolean.TRUE.equals(isScheduleEndChanged) || (apiRequest.operation.equals(EntityOperation.ADD) && scheduledEndTime != null)) {
            calculateEstimation = false;
        }
        if (calculateEstimation) {
            Long dueByTime = new Long(SLAUtil.getInstance().findTime(scheduledStartTime, estimatedEffort, siteId, taskBean.getGroupId(), isOverRideOH, isOverRideHolidays, isOverRideWeekends));
            // The end is stored in the {"value": millis} shape that the other date fields of the
            // bean use.
            inputJson.put("scheduled_end_time", new JSONObject().put("value", dueByTime));
        }
    }

    /**
     * Outside the list-view filter context, the passed criteria are discarded and replaced by a
     * QUEUEID criteria over every queue of the parent's referred site; in that context, cri is
     * returned unchanged.
     */
    public Criteria getCriteriaForGroup(Criteria cri, APIRequest apiRequest, NavigationInfo navigationInfo, Object siteId) throws Exception {
        if (!"list_view_filter".equals(apiRequest.inputData.getContextParam())) {
            String parentName = navigationInfo.getParentEntity().getName();
            Long parentId = navigationInfo.getEntityIdInPath(parentName);
            // A site passed in by the caller wins; otherwise the parent record's stored site is
            // read from the database through the parent name and id in the path.
            Object siteObj = (siteId != null) ? siteId : SDPAPIUtil.getFieldValueFromDB(parentName, parentId, "site");
            ArrayList groupIds = new ArrayList();
            // A null site is passed straight to getAllQueues, so the parent record's missing site
            // decides which queue set is used.
            Long site = ((siteObj != null) ? ServiceDeskUtil.getInstance().getReferedSiteID(new Long(((Long) siteObj).longValue()), Integer.valueOf(4)) : null);
            Hashtable groupID = QueueUtil.getInstance().getAllQueues(site);
            // The queue ids are the keys of the returned Hashtable; the values are not used.
            Enumeration e = groupID.keys();
            while (e.hasMoreElements()) {
                groupIds.add(e.nextElement());
            }
            cri = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupIds.toArray(), 8);
        }
        return cri;
    }

    /**
     * Stores true in "overdue" when the scheduled end lies in an earlier minute than the actual
     * end, or than the current time while the task is still open; with no scheduled end it stores
     * false. The comparison works in whole minutes, so seconds never make a task overdue.
     */
    public void isOverDueTask(JSONObject inputJson) {
        TaskBean taskBean = (TaskBean) inputJson;

        Boolean isOverDue = false;
        Long scheduledEnd = taskBean.getScheduledEndTime();
        if (scheduledEnd != null) {
            Long actualEnd = taskBean.getActualEndTime();
            if (actualEnd == null) {
                actualEnd = (long) System.currentTimeMillis();
            }
            // The long division already drops the seconds. Example: scheduled 120,000 ms and
            // actual 179,999 ms are both minute 2, so not overdue, while an actual of 180,000 ms
            // is minute 3 and is overdue.
            scheduledEnd = new Long((long) Math.floor(scheduledEnd / 60000));
            actualEnd = new Long((long) Math.floor(actualEnd / 60000));
            if (scheduledEnd < actualEnd)
                isOverDue = true;
        }
        inputJson.put("overdue", isOverDue);
    }

    /**
     * Used by callers that handle completion; all the work happens in taskCompletionUpdates.
     */
    public void handleTaskCompletion(APIRequest apiRequest, EntityBeanObject currentBeanObject, Map<String, FieldDiff> diff) throws Exception {
        taskCompletionUpdates(apiRequest, currentBeanObject, diff);
    }

    /**
     * Begins with every mandatory closing field marked as unfulfilled and clears fields as they
     * are checked. Fields with a getter in CLOSINGRULESMANDATORYFIELDSMAPPING are read by
     * reflection and passed with the list to validateFormMethodValue; any other name is treated as
     * a user-defined field and counts as filled when udf_fields holds a non-null value for it. If
     * anything is left, one warning is added and false is returned.
     */
    public Boolean canCompleteTask(JSONObject inputJson) throws Exception {
        TaskBean taskBean = (TaskBean) inputJson;
        List<String> mandatoryFieldsList = getCloseMandatoryFields(taskBean);
        List<String> fieldsNotFullfilled = new ArrayList<>(mandatoryFieldsList);
        for (String field : mandatoryFieldsList) {
            if (CLOSINGRULESMANDATORYFIELDSMAPPING.containsKey(field)) {
                Object formMethodValue = invokeMethodToGetValue(CLOSINGRULESMANDATORYFIELDSMAPPING.get(field), taskBean);
                TaskClosingRulesUtil.getInstance().validateFormMethodValue(formMethodValue, field, fieldsNotFullfilled);
            } else if (!((JSONObject) taskBean.get("udf_fields")).isNull(field)) {
                fieldsNotFullfilled.remove(field);
            }
        }
        // The caller uses false to put the previous status, percentage and actual end back, so the
        // completion is undone rather than rejected.
        if (fieldsNotFullfilled.size() > 0) {
            handleNotFullfilledFields(fieldsNotFullfilled);
            return false;
        }
        return true;
    }

    /**
     * Builds the mandatory list from the cached task_closure_field entries, then drops
     * requirements that do not apply: group for general tasks or for modules without configurable
     * groups, and comments when the task already has one. Any exception is swallowed, so a failure
     * can return a partial or empty list, which then lets the task close.
     */
    private List<String> getCloseMandatoryFields(TaskBean taskBean) {
        List<String> toReturn = new ArrayList<>();
        try {
            CachedEntityHandler hdlr = (CachedEntityHandler) Entity.getByName("task_closure_field").getHandlerInstance();
            JSONArray array = hdlr.getPartialData(new Boolean[]{true}, "mandatory");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                toReturn.add(obj.get("field_name").toString());
            }
            String moduleName = taskBean.getAssociatedEntityName();
            if ("general".equals(moduleName) || !com.calvodex.servicedesk.utils.CommonUtil.getInstance().isConfigSupported("group", "fields", moduleName, "tasks")) {
                toReturn.remove("group");
            }
            if (taskBean.getHasComment()) {
                toReturn.remove("comments");
            }
        } catch (Exception e) {
        }
        // close_as_complete is a closing-rule option and not a field, so it is removed even when
        // the lookup failed.
        toReturn.remove("close_as_complete");
        return toReturn;
    }

    /**
     * Calls the no-argument getter "get" + suffix on the bean. getDeclaredMethod only sees methods
     * declared directly on the runtime class, so a getter defined only in a superclass is not
     * found and NoSuchMethodException reaches the caller.
     */
    public Object invokeMethodToGetValue(String getMethod, TaskBean taskBean) throws Exception {
        Class[] params = new Class[]{};
        Object[] paramsObj = new Object[]{};

        String formMethodStr = "get" + getMethod;
        Method formMethod = taskBean.getClass().getDeclaredMethod(formMethodStr, params);
        Object formValue = formMethod.invoke(taskBean, paramsObj);
        return formValue;
    }

    /**
     * The list's toString form uses brackets, which are swapped for parentheses so the message
     * reads, for example, "(Group, Owner)". The whole list is passed as the single parameter of
     * the 8002 warning.
     */
    private void handleNotFullfilledFields(List<String> fieldsNotFullfilled) throws Exception {
        String I18NKeys = TaskClosingRulesUtil.getInstance().getMandatoryFieldsI18NedValues(fieldsNotFullfilled, false).toString();
        I18NKeys = I18NKeys.replace("[", "(");
        I18NKeys = I18NKeys.replace("]", ")");
        ArrayList params = new ArrayList();
        params.add(I18NKeys);
        addWarningMessage(SDPAPIUtil.getI18NString("sdp.task.complete.mandatory.notfullfilled"), 8002, null, params.toArray());
    }

    /**
     * Closes or resolves the parent request once its last task completes. Every check has to pass:
     * the task is completed, the parent is a request, the request's workflow does not turn off the
     * setting, the global CLOSEPARENTREQUEST value is "true", no task of the request is still
     * pending and the request status is pending. Any exception is logged and the method returns
     * false.
     */
    public Boolean completeParentRequest(JSONObject jsonObject) throws Exception {
        TaskBean taskBean = (TaskBean) jsonObject;
        String module = taskBean.getAssociatedEntityName();
        if (!taskBean.isCompleted()) {
            return false;
        }

        if ("request".equals(module)) {
            Long associatedEntityId = taskBean.getAssociatedEntityId();
            try {
                Long flowId = RequestFlowBuilderUtil.getInstance().getWorkFlowIdFromEntity(associatedEntityId);
                // A request without a workflow has a null flowId, so only the global setting
                // decides.
                if (flowId != null && !RequestFlowBuilderUtil.isSettingEnabled(flowId, "complete_request_after_task_completion")) {
                    return false;
                }
                if (!"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEPARENTREQUEST", "Task"))) {
                    return false;
                }
                if (checkAsscoEntityAllTaskCompletion(jsonObject)) {
                    Boolean isPending = true;
                    String prevStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(associatedEntityId.toString());
                    // When the request status cannot be read, isPending stays true and the request
                    // is still closed.
                    if (prevStatus != null) {
                        isPending = HdServiceDeskUtil.getInstance().getIsPending(new Long(prevStatus));
                    }
                    if (isPending) {
                        return completeRequest(associatedEntityId, "sdp.tasks.parentrequest.closedescription", "tasks", WorkOrderAPIUtil.INTERNAL_OPERATIONS.TASK_REQUEST_CLOSE);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while updating request status", e);
            }
        }
        return false;
    }

    /**
     * Returns true when none of the parent's tasks matches the pending criteria. It first collects
     * the TASKIDs from the module's mapping table, then queries TaskDetails for pending rows among
     * them. Java picks between this method and the EntityBeanObject overload by the argument's
     * static type, so callers holding a JSONObject reach this one.
     */
    public Boolean checkAsscoEntityAllTaskCompletion(JSONObject jsonObject) throws Exception {
        TaskBean taskBean = (TaskBean) jsonObject;
        String module = taskBean.getAssociatedEntityName();
        Long associatedEntityId = taskBean.getAssociatedEntityId();
        // The module must be one that getTaskTableDetailsForModule knows; for any other name it
        // returns null and the next line fails.
        String[] tableDetails = getTaskTableDetailsForModule(module);
        SelectQueryImpl dcSQL = new SelectQueryImpl(new Table(tableDetails[0]));
        dcSQL.addSelectColumn(Column.getColumn(tableDetails[0], "*"));
        dcSQL.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), associatedEntityId, 0));
        ArrayList taskIds = new ArrayList();

        // The select uses every column of the mapping table, but only TASKID is read from each
        // row.
        DataObject taskTableDO = DataAccessUtil.getInstance().get(dcSQL);
        if (taskTableDO != null) {
            Iterator taskRows = taskTableDO.getRows(tableDetails[0]);
            while (taskRows.hasNext()) {
                Row taskRow = (Row) taskRows.next();
                taskIds.add(taskRow.get("TASKID"));
            }
        }
        Criteria crit = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, false);
        crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), 8));
        SelectQueryImpl sql = new SelectQueryImpl(new Table("TaskDetails"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        // Any returned row means at least one task is still pending, so the parent cannot count as
        // fully complete.
        if (dob.containsTable("TaskDetails")) {
            return false;
        }
        return true;
    }

    /**
     * Puts back the completion-related fields from the stored task so that a refused status change
     * leaves no partial effect. Without an old bean, as on add, it falls back to the Open status,
     * 0 percent and no actual end.
     */
    public void revertTaskCompletionUpdates(JSONObject oldInputJson, JSONObject inputJson) throws Exception {
        TaskBean oldBean = (oldInputJson != null) ? (TaskBean) oldInputJson : null;
        inputJson.put("status", (oldBean != null) ? EntityBeanUtil.getTempObject("status", oldBean.getStatusId()) : EntityBeanUtil.getTempObject("status", HdServiceDeskUtil.getInstance().getStatusID("Open")));
        inputJson.put("percentage_completion", (oldBean != null) ? oldBean.optLong("percentage_completion") : 0L);
        inputJson.put("actual_end_time", (oldBean != null) ? oldBean.optJSONObject("actual_end_time") : null);
    }

    /**
     * Replaces the task's reminder. On anything other than ADD, the existing reminder is deleted
     * first so rescheduling never leaves two. A new one is scheduled only when there is a start
     * time, a non-zero lead time and an owner, and only when the reminder moment is still in the
     * future.
     */
    public void addTaskReminder(JSONObject inputJson) throws Exception {
        TaskBean taskBean = (TaskBean) inputJson;
        if (APIContext.getAPIRequest().operation != EntityOperation.ADD) {
            TaskReminderUtils.getInstance().deleteTaskReminder(taskBean.getTaskID());
        }
        if (taskBean.getScheduledStartTime() != null && taskBean.getRemindBefore() != 0L) {
            if (taskBean.getOwner() != null) {
                Long dateDiff = null;
                int hrs = 0;
                int mins = 0;
                // The lead time is subtracted directly from the start in milliseconds. Example: a
                // start at 10:00 with 900,000 ms (15 minutes) gives a reminder at 9:45.
                dateDiff = new Long(taskBean.getScheduledStartTime()) - taskBean.getRemindBefore();
                if (dateDiff > System.currentTimeMillis()) {
                    Date dateObj = new Date(dateDiff);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateObj);
                    // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, so 9:45 becomes hrs 9
                    // and mins 45 for the scheduler.
                    hrs = cal.get(11);
                    mins = cal.get(12);
                    Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskBean.getTaskID(), 0);
                    taskReminder(taskBean.getTaskID().toString(), taskBean.getOwnerId().toString(), cal, new Integer(hrs), new Integer(mins));
                }
            }
        }
    }

    /**
     * Schedules a one-time event named "<taskId>_<ownerId>", for example "42_7", and stores the
     * scheduler's INSTANCE_ID next to the task id in TaskDetailsReminder to record which scheduled
     * instance belongs to which task.
     */
    public void taskReminder(String taskId, String ownerId, Calendar cal, Integer remHours, Integer remMinutes) throws Exception {
        String scheduleName = taskId + "_" + ownerId;
        DataObject schRem = TaskReminderUtils.getInstance().scheduleEventOnce(scheduleName, remHours, remMinutes, cal);
        // The Task_Input row of the returned schedule carries the instance id; if scheduling
        // returns no such row, the next line throws before anything is stored.
        Row schRow = schRem.getRow("Task_Input");
        String instanceId = schRow.get("INSTANCE_ID").toString();
        Row taskSchRemRow = new Row("TaskDetailsReminder");
        taskSchRemRow.set("TASKID", taskId);
        taskSchRemRow.set("INSTANCE_ID", instanceId);
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        dob.addRow(taskSchRemRow);
        ResourcesUtil.getInstance().add(dob);
    }

    /**
     * Brings percentage, actual end and escalation in line with the task's status. A status counts
     * as completed when it is not pending; under the "closed" closing rule, only the Closed status
     * counts. On UPDATE it runs the reopen and parent-dependency guards, which may revert and
     * stop, then applies the closing rules. On ADD it applies only the closing rules. In both
     * paths a pending task whose scheduled end moves into the future loses its escalation flag.
     */
    public void taskCompletionUpdates(APIRequest apiRequest, EntityBeanObject currentBeanObject, Map<String, FieldDiff> diff) throws Exception {
        EntityOperation operation = apiRequest.operation;
        Long statusId = currentBeanObject.getJSONObject("status").getLong("id");
        // Captured before anything is changed so the ADD path can put the caller's own values back
        // when the closing rules fail.
        Long prePercentageCompletion = currentBeanObject.optLong("percentage_completion");
        JSONObject preActualEnd = currentBeanObject.optJSONObject("actual_end_time");
        boolean newStatusisCompleted = !HdServiceDeskUtil.getInstance().getIsPending(statusId);
        String closeAsCompleted = TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus();
        String associated_entity = currentBeanObject.get("associated_entity").toString();
        // Example: under "closed", moving a task to Resolved, which is not pending, does not count
        // as completed, so no completion values are filled in.
        if ("closed".equals(closeAsCompleted)) {
            Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            newStatusisCompleted = closedStatusID.equals(statusId);
        }
        if (operation.equals(EntityOperation.UPDATE)) {
            JSONObject oldBeanObj = apiRequest.authInfo.oldBean;
            if (oldBeanObj != null) {
                Long oldStatusId = oldBeanObj.getJSONObject("status").getLong("id");
                boolean oldStatusisPending = HdServiceDeskUtil.getInstance().getIsPending(oldStatusId);
                if (diff.containsKey("status")) {
                    // The bean keeps its id as a String, so it is parsed here; the helper methods
                    // need a Long.
                    Long taskID = Long.parseLong((String) currentBeanObject.get("id"));
                    // Reopening a completed task, from non-pending to pending, is blocked when
                    // top-to-bottom propagation is off and a dependent child task is already
                    // completed; handleTaskReOpen reverts the fields and the method stops.
                    if (!AutoCalculationUtil.isTopBottomPropagation() && !newStatusisCompleted && !oldStatusisPending && handleTaskReOpen(oldBeanObj, currentBeanObject, taskID)) {
                        return;
                    }
                    // Completing a task is blocked while a parent task in the dependency chain is
                    // still open, unless auto-close is on; the fields are reverted and nothing
                    // else runs.
                    if (!AutoCalculationUtil.isAutoClose() && newStatusisCompleted && hasUnCompletedParentTask(oldBeanObj, currentBeanObject, taskID)) {
                        return;
                    }
                    if (newStatusisCompleted) {
                        // Failing the closing rules restores the stored status, percentage and
                        // actual end, so the update goes through without completing the task.
                        if (!canCompleteTask(currentBeanObject)) {
                            newStatusisCompleted = false;
                            currentBeanObject.put("status", EntityBeanUtil.getTempObject("status", oldBeanObj.getJSONObject("status").getLong("id")));
                            currentBeanObject.put("percentage_completion", oldBeanObj.optLong("percentage_completion"));
                            currentBeanObject.put("actual_end_time", oldBeanObj.optJSONObject("actual_end_time"));
                        } else {
                            // Cancelled is a completed status but keeps whatever percentage it
                            // had; every other completed status is forced to 100.
                            if (!statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                                currentBeanObject.put("percentage_completion", 100);
                            }
                            JSONObject actualEnd = new JSONObject();
                            // The actual end is taken in this order: the value in the request,
                            // then the stored value, then the current time, so an existing
                            // completion time is never moved forward.
                            if (!JSONObject.NULL.equals(currentBeanObject.opt("actual_end_time"))) {
                                actualEnd.put("value", currentBeanObject.optJSONObject("actual_end_time").optString("value"));
                            } else if (!JSONObject.NULL.equals(oldBeanObj.opt("actual_end_time"))) {
                                actualEnd.put("value", oldBeanObj.optJSONObject("actual_end_time").optString("value"));
                            } else {
                                actualEnd.put("value", System.currentTimeMillis());
                            }
                            currentBeanObject.put("actual_end_time", actualEnd);
                        }
                    } else if (!oldStatusisPending) {
                        currentBeanObject.put("status", EntityBeanUtil.getTempObject("status", currentBeanObject.getJSONObject("status").getLong("id")));
                        currentBeanObject.put("percentage_completion", 0);
                        if (!associated_entity.equals("project") && !associated_entity.equals("milestone")) {
                            currentBeanObject.put("actual_end_time", JSONObject.NULL);
                        }
                    }
                }
                if (diff.containsKey("scheduled_end_time")) {
                    Object oldScheduledEnd = oldBeanObj.opt("scheduled_end_time");
                    Long newScheduledEnd = currentBeanObject.optLong("scheduled_end_time");
                    // The escalation flag is reset only when an end existed before, the task is
                    // still pending and the new end lies in the future, so it can escalate again.
                    if (oldScheduledEnd != JSONObject.NULL && (!newStatusisCompleted && newScheduledEnd > System.currentTimeMillis())) {

                        currentBeanObject.put("is_escalated", false);
                    }
                }
            }
        } else if (operation.equals(EntityOperation.ADD)) {
            // On add there is no stored state to go back to, so a completed status that fails the
            // closing rules falls back to Open with the percentage and actual end the request
            // arrived with.
            if (newStatusisCompleted) {
                if (!canCompleteTask(currentBeanObject)) {
                    newStatusisCompleted = false;
                    currentBeanObject.put("status", EntityBeanUtil.getTempObject("status", HdServiceDeskUtil.getInstance().getStatusID("Open")));
                    currentBeanObject.put("percentage_completion", prePercentageCompletion);
                    currentBeanObject.put("actual_end_time", preActualEnd);
                } else {
                    if (!statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                        currentBeanObject.put("percentage_completion", 100);
                    }
                    // A completed task added without an actual end gets the current time; a
                    // supplied one is kept.
                    if (JSONObject.NULL.equals(currentBeanObject.opt("actual_end_time"))) {
                        currentBeanObject.put("actual_end_time", new JSONObject().put("value", System.currentTimeMillis()));
                    }
                }
            }

            // Uses the same future-end rule as the update path, but without the need for an
            // earlier end.
            long newScheduledEnd = currentBeanObject.optLong("scheduled_end_time");
            if (!newStatusisCompleted && newScheduledEnd > System.currentTimeMillis())
                currentBeanObject.put("is_escalated", false);
        }
    }

    /**
     * Returns true only when a completed dependent child exists, after adding the warning and
     * reverting the completion fields. An exception is printed and false is returned, so the
     * reopen goes ahead.
     */
    private boolean handleTaskReOpen(JSONObject oldBeanObject, JSONObject currentBeanObject, Long taskID) {
        try {
            Boolean hasCompletedChild = TaskDependencyUtil.getInstance().hasCompletedChildTask(taskID, false);
            String msg = "sdp.tasks.reopen.childcompleted.infomsg";
            if (!hasCompletedChild) {
                return false;
            }
            addWarningMessage(msg, 0, null, null);
            revertTaskCompletionUpdates(oldBeanObject, currentBeanObject);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true after adding a warning and reverting the fields when a parent task in the
     * dependency chain is still open. Modules whose task configuration does not support
     * dependencies, resolved from the first path token of the current request, skip the check. An
     * exception is printed and returns false.
     */
    public boolean hasUnCompletedParentTask(JSONObject oldBeanObject, JSONObject currentBeanObject, Long taskID) {
        try {
            if (!com.calvodex.servicedesk.utils.CommonUtil.getInstance().isConfigSupported("dependencies", "configuration", SDModuleUtil.getModuleDetailByApiPluralName(APIContext.getAPIRequest().firstTokenInPath).getName(), "tasks")) {
                return false;
            }
            Boolean hasUnCompletedTask = TaskDependencyUtil.getInstance().hasUnCompletedParentTask(taskID, false);
            if (!hasUnCompletedTask) {
                return false;
            }
            addWarningMessage("sdp.tasks.close.parentnotclosed.infomsg", 0, null, null);
            revertTaskCompletionUpdates(oldBeanObject, currentBeanObject);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds at most one warning per request: the first call stores "addedWarningMessage" and later
     * calls are ignored unless the request is a bulk operation. A code of 0 gives a plain
     * translated message, a non-null params array gives a formatted message with the code, and
     * otherwise the code is tied to the field name.
     */
    public void addWarningMessage(String msg, int errorcode, String field, Object[] params) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // True means no warning has been added yet; the combined condition that follows reduces to
        // "none yet, or bulk".
        boolean addedWarningMessage = apiRequest.getTransientValue("addedWarningMessage") == null;
        if (addedWarningMessage || (!addedWarningMessage && apiRequest.isBulkOperation())) {
            Message message = null;
            if (errorcode == 0) {
                message = new Message(MessageType.WARNING, SDPAPIUtil.getI18NString(msg));
            } else if (params != null) {
                message = new Message(MessageType.WARNING, errorcode, SDPAPIUtil.getI18NString(msg, params));
            } else {
                message = new Message(MessageType.WARNING, errorcode, SDPAPIUtil.getI18NString(msg), field);
            }
            EntityMessages entityMessages = new EntityMessages();
            entityMessages.addMessageObj(message);
            apiRequest.er.addMessages(entityMessages);
            apiRequest.setTransientValue("addedWarningMessage", "yes");
        }
    }

    /**
     * Makes sure one request does not both assign and mark a task, and returns "marked" or
     * "assigned", which it also stores as the markOrAssign transient value for validateAndSetSGT.
     * In owner-only mode only owner and marked_owner are compared; in group mode, group and
     * marked_group count too. Template-driven requests get their conflicts settled by removing the
     * template side; API requests get error 4001.
     */
    public String validateMarkAssignGroupTech(EntityBeanObject oldBean, EntityBeanObject currentBean, APIRequest apiRequest, boolean isFromTemplate) throws SDPAPIException {
        String parentModule = (String) apiRequest.getTransientValue("associated_entity");
        boolean modulePMGCheck = true;
        try {
            String parentEntity = parentModule;
            if (!"tasks".equals(apiRequest.firstTokenInPath)) {
                // Owner-only mode applies when the parent module does not support group fields on
                // its tasks; the /tasks endpoint and any lookup failure keep owner-only mode.
                modulePMGCheck = !com.calvodex.servicedesk.utils.CommonUtil.getInstance().isConfigSupported("group", "fields", parentEntity, "tasks");
            }
        } catch (Exception e) {
        }
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            JSONObject owner = currentBean.optJSONObject("owner");
            JSONObject marked_owner = currentBean.optJSONObject("marked_owner");
            JSONObject group = currentBean.optJSONObject("group");
            JSONObject marked_group = currentBean.optJSONObject("marked_group");
            boolean templateValidation = false;
            boolean isOwnerUserGivenField = currentBean.isUserGivenField("owner"), isMarkedOwnerUserGivenField = currentBean.isUserGivenField("marked_owner");
            if (modulePMGCheck) {
                if ((marked_owner != null && owner != null)) {
                    if (!isFromTemplate) {
                        throw new SDPAPIException(4001, "owner");
                    }
                    // For template input, the side the user typed in wins over the template's
                    // side; if the user typed both, the conflict is an error.
                    if (isOwnerUserGivenField && isMarkedOwnerUserGivenField) {
                        throw new SDPAPIException(4001, "owner");
                    } else if (isOwnerUserGivenField) {
                        currentBean.remove("marked_owner");
                    } else if (isMarkedOwnerUserGivenField) {
                        currentBean.remove("owner");
                    }
                }
            } else {
                // True exactly when at least one assigned value, owner or group, and at least one
                // marked value, marked_owner or marked_group, are present together. Example: owner
                // plus marked_group fails; group alone or marked_owner alone passes.
                if ((marked_owner != null || marked_group != null || group != null || owner != null) && (((marked_owner == null && marked_group == null) || (owner != null || group != null)) && ((owner == null && group == null) || (marked_owner != null || marked_group != null)))) {
                    templateValidation = true;
                    if (!isFromTemplate) {
                        throw new SDPAPIException(4001, "owner/group");
                    }
                }
                if (templateValidation) {
                    boolean isGroupUserGivenField = currentBean.isUserGivenField("group"), isMarkedGroupUserGivenField = currentBean.isUserGivenField("marked_group");
                    // Any mix of a user-given assigned field and a user-given marked field cannot
                    // be settled and is rejected; otherwise the template-provided side is removed.
                    if ((isOwnerUserGivenField && isMarkedOwnerUserGivenField) || (isGroupUserGivenField && isMarkedGroupUserGivenField) || (isOwnerUserGivenField && isMarkedGroupUserGivenField) || (isMarkedOwnerUserGivenField && isGroupUserGivenField)) {
                        throw new SDPAPIException(4001, "owner/group");
                    } else if (isOwnerUserGivenField || isGroupUserGivenField) {
                        currentBean.remove("marked_owner");
                        currentBean.remove("marked_group");
                    } else if (isMarkedOwnerUserGivenField || isMarkedGroupUserGivenField) {
                        currentBean.remove("owner");
                        currentBean.remove("group");
                    }
                }
            }
        }
        if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
            // Only keys present in the request body count as new values here, so fields that are
            // simply carried over from the stored task do not cause a conflict.
            List trackedJSONKeys = apiRequest.inputData.getCurrentBeanObject().getTrackedJSONKeys();
            boolean oldBeanOwner = oldBean.isNull("owner") ? false : true;
            boolean oldBeanMarkedOwner = oldBean.isNull("marked_owner") ? false : true;
            boolean newBeanMarkedOwner = trackedJSONKeys.contains("marked_owner");
            boolean newBeanOwner = trackedJSONKeys.contains("owner");
            boolean newBeanMarkedGroup = trackedJSONKeys.contains("marked_group");
            boolean newBeanGroup = trackedJSONKeys.contains("group");
            if (modulePMGCheck) {
                if (newBeanMarkedOwner && newBeanOwner) {
                    throw new SDPAPIException(4001, "owner");
                } else if (isFromTemplate) {
                    if (newBeanOwner) {
                        currentBean.put("marked_owner", JSONObject.NULL);
                    }
                    if (newBeanMarkedOwner) {
                        currentBean.put("owner", JSONObject.NULL);
                    }
                } else if ((oldBeanOwner && newBeanMarkedOwner)) {
                    if ("mark".equals(apiRequest.convenienceOperationName)) {
                        throw new SDPAPIException("sdp.api.v3.validation.markassign.invalid", 4001);
                    } else {
                        currentBean.remove("marked_owner");
                    }
                } else if ((oldBeanMarkedOwner && newBeanOwner)) {
                    currentBean.put("marked_owner", JSONObject.NULL);
                }
            } else {
                boolean oldBeanGroup = oldBean.isNull("group") ? false : true;
                boolean oldBeanMarkedGroup = oldBean.isNull("marked_group") ? false : true;
                // Both halves test the same thing: the body carries at least one marked key and at
                // least one assigned key. Example: a body with group and marked_owner is rejected.
                if (((newBeanMarkedOwner || newBeanMarkedGroup || newBeanOwner || newBeanGroup) && (((newBeanMarkedOwner || newBeanMarkedGroup) && (newBeanOwner || newBeanGroup)) || ((newBeanOwner || newBeanGroup) && (newBeanMarkedOwner || newBeanMarkedGroup))))) {
                    throw new SDPAPIException(4001, "owner/group");
                } else if (isFromTemplate) {
                    if (newBeanOwner || newBeanGroup) {
                        currentBean.put("marked_owner", JSONObject.NULL);
                        currentBean.put("marked_group", JSONObject.NULL);
                    }
                    if (newBeanMarkedOwner || newBeanMarkedOwner) {
                        currentBean.put("owner", JSONObject.NULL);
                        currentBean.put("group", JSONObject.NULL);
                    }
                } else if ((oldBeanGroup || oldBeanOwner) && (newBeanMarkedGroup || newBeanMarkedOwner)) {
                    if ("mark".equals(apiRequest.convenienceOperationName)) {
                        throw new SDPAPIException("sdp.api.v3.validation.markassign.invalid", 4001);
                    } else {
                        currentBean.remove("marked_owner");
                        currentBean.remove("marked_group");
                    }
                } else if ((oldBeanMarkedGroup || oldBeanMarkedOwner) && (newBeanGroup || newBeanOwner)) {
                    currentBean.put("marked_owner", JSONObject.NULL);
                    currentBean.put("marked_group", JSONObject.NULL);
                }
            }
        }
        // Decided from the bean after all the changes above; a task with neither a marked owner
        // nor a marked group counts as assigned.
        String markOrAssign = "assigned";
        if (!currentBean.isNull("marked_owner") || !currentBean.isNull("marked_group")) {
            markOrAssign = "marked";
        }
        apiRequest.setTransientValue("markOrAssign", markOrAssign);
        return markOrAssign;
    }

    /**
     * Returns the base index from which a new task's position is taken: a fixed -1 for general and
     * project tasks, the highest index within the task's stage for release and change tasks, and
     * the highest index under the parent for every other module.
     */
    public Long getNewTaskIndex(APIRequest apiRequest, String parentModule) throws Exception {
        Long maxIndex = null;
        if ("general".equals(parentModule) || "project".equals(parentModule)) {
            maxIndex = -(1L);
        } else if ("release".equals(parentModule) || "change".equals(parentModule)) {
            // Release and change tasks must carry a stage in the request body, because the index
            // is counted per stage.
            Long stageID = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject("stage").getId();
            Rule stageRule = RuleParser.getRule(RuleParser.getCriteriaObject("stage.id", stageID, 0));
            maxIndex = EntityOrganizeUtil.getInstance().getMaxIndex("index", apiRequest, stageRule);
        } else {
            maxIndex = EntityOrganizeUtil.getInstance().getMaxIndex("index", apiRequest);
        }
        return maxIndex;
    }

    /**
     * Works out the parent module, parent id and site of the task and stores them as the
     * associated_entity, associated_entityID and site transient values for later steps. On ADD
     * they come from the navigation path; otherwise the module comes from the stored
     * associated_entity and the site from the bean. Returns the module, which may replace the
     * parentModule argument.
     */
    public String setModuleAndSiteID(EntityBeanObject currentBean, APIRequest apiRequest, String parentModule) throws Exception {
        Long parentId = 0L;
        NavigationInfo nv = apiRequest.navigationInfo;
        Object siteObj = null;
        if (EntityOperation.ADD.equals(apiRequest.operation)) {
            if ((nv != null) && (nv.getParentEntity() != null)) {
                EntityBeanObject parentBean = nv.getParentBean();
                parentModule = nv.getParentEntity().getName();
                if ("release".equals(parentModule)) {
                    // A release parent bean is merged with the full release object and marked as
                    // not partial, so later reads see all release fields.
                    EntityBeanObject releaseObj = ReleaseUtil.getInstance().getParentReleaseObject(apiRequest);
                    parentBean.merge(releaseObj);
                    parentBean.setPartialObject(false);
                }
                if ((EntityFields.getFieldByName(nv.getParentEntity(), "description") != null)) {
                    parentBean.opt(EntityFields.getFieldByName(nv.getParentEntity(), "description"));
                }
                parentId = nv.getParentId();
                Object site = null;
                if ("milestone".equals(parentModule)) {
                    NavigationInfo grandParentInfo = nv.getGrandParentInfo();
                    // Milestone tasks record the project, the grandparent in the path, as their
                    // parent id and take the project's site.
                    parentId = grandParentInfo.getParentId();
                    site = grandParentInfo.getParentBean().opt("site");
                } else if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
                    site = parentBean.opt("site");
                }
                if ((site != JSONObject.NULL) && (site != null)) {
                    Long siteID = ((JSONObject) site).getLong("id");
                    // An inactive site is ignored, so the task is created without a site instead
                    // of inheriting it.
                    if (SiteUtil.getInstance().isActiveSite(siteID)) {
                        siteObj = EntityBeanUtil.getTempObject("site", siteID);
                    }
                }
            }
        } else {
            parentModule = (String) currentBean.get("associated_entity");
            if ("milestone".equals(parentModule)) {
                // On update the same milestone-to-project rule applies, but falls back to the
                // direct parent when the path has no grandparent.
                parentId = (nv.getGrandParentInfo() != null) ? nv.getGrandParentInfo().getParentId() : nv.getParentId();
            } else if (!("general".equals(parentModule)) && nv != null) {
                parentId = nv.getParentId();
            }
            siteObj = currentBean.optJSONObject("site");
        }
        apiRequest.setTransientValue("associated_entity", parentModule);
        apiRequest.setTransientValue("associated_entityID", parentId);
        // The site is written only when one was found, so an existing site on the bean is never
        // cleared here.
        if ((siteObj != null) && (siteObj != JSONObject.NULL)) {
            currentBean.put("site", siteObj);
            apiRequest.setTransientValue("site", siteObj);
        }
        return parentModule;
    }

    //validating user fields for technician validation is done here
    public void validateAndSetSGT(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, boolean isFromTemplate) throws Exception {
        EntityOperation operation = apiRequest.operation;
        String firstToken = apiRequest.firstTokenInPath;
        Entity entity = (firstToken != null) ? Entity.getByPath("/" + firstToken) : null;
        Object markOrAssign = apiRequest.getTransientValue("markOrAssign");
        String ownerKeyName = (markOrAssign.equals("marked")) ? "marked_owner" : "owner";
        String groupKeyName = (markOrAssign.equals("marked")) ? "marked_group" : "group";
        TaskBean newBean = (TaskBean) currentBean;
        boolean updateValues = true;
        // On update the stored task comes from the authorization info; on add oldBean stays null
        // and the old-id comparisons below see null.
        JSONObject oldBeanObject = operation.equals(EntityOperation.UPDATE) ? apiRequest.authInfo.oldBean : null;
        TaskBean oldBean = (TaskBean) oldBeanObject;
        if (operation.equals(EntityOperation.ADD) || diff.containsKey(ownerKeyName) || diff.containsKey(groupKeyName) || isFromTemplate) {
            Long oldGroupId = (oldBean == null) ? null : oldBean.getGroupId();
            Long oldTechId = (oldBean == null) ? null : oldBean.getOwnerId();
            boolean isCustomModule = (entity instanceof SDModule && ((SDModule) entity).isCustomModule());

            if (newBean.getGroupId() != null) {
                JSONObject groupJson = currentBean.optJSONObject(groupKeyName);
                Long groupId = null;
                // For custom modules the group must match the configured group criteria of the
                // parent module, or of the grandparent module when the path has one, instead of
                // the standard queue rules.
                if (isCustomModule) {
                    String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
                    if (apiRequest.navigationInfo.getGrandParentInfo() != null) {
                        parentEntity = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName();
                    }
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                    selectQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
                    // An id defaulting to -1 when missing matches no queue, so the lookup returns
                    // no row and groupId stays null.
                    Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupJson.optLong("id", -1l), QueryConstants.EQUAL);
                    cr = com.calvodex.servicedesk.utils.CommonUtil.getInstance().getCriteriaFromConfig("group_criteria", parentEntity, "tasks", Entity.getByName("support_group"), cr, apiRequest, false, null);
                    selectQuery.setCriteria(cr);
                    DataObject activeQueueDO = DataAccessUtil.getInstance().get(selectQuery);
                    Row row = activeQueueDO.getRow("QueueDefinition");
                    if (row != null) {
                        groupId = (Long) row.getLong("QUEUEID");
                    }
                } else {
                    groupId = QueueUtil.getInstance().validateAndGetGroupIdForWorkOrderAPI(groupJson, newBean.getSiteId(), oldGroupId);
                }
                // A group that cannot be resolved is an error only when it is new, on add or when
                // changed; an unchanged invalid group on update is accepted but becomes null.
                if (groupId == null && (operation.equals(EntityOperation.ADD) || !newBean.getGroupId().equals(oldGroupId)) && !isFromTemplate) {
                    throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), groupKeyName);
                }
                if (updateValues) {
                    newBean.setGroupId(groupId, groupKeyName);
                }
            }
            if (newBean.getOwnerId() != null) {
                updateValues = true;
                JSONObject techJson = currentBean.optJSONObject(ownerKeyName);
                Long technicianId = null;
                Long groupID = newBean.getGroupId();
                // For custom modules with a group, the owner must belong to that group's
                // technicians; with no group, the owner must appear in the user list that the
                // module's tasks/owner endpoint would offer.
                if (entity instanceof SDModule && ((SDModule) entity).isCustomModule()) {
                    long id = techJson.optLong("id", -1l);
                    if (groupID != null && groupID != -1) {
                        Hashtable technicians = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID.toString());
                        if (technicians != null && technicians.containsKey(id)) {
                            technicianId = id;
                        }
                    } else {
                        JSONObject searchCriteria = new JSONObject();
                        searchCriteria.put("field", "id").put("condition", "is").put("value", id);
                        JSONObject listInfo = new JSONObject();
                        listInfo.put("search_criteria", searchCriteria).put("row_count", 100);
                        // The list path is the current request path up to its first "tasks" plus
                        // "tasks/owner"; for example "/custom/5/tasks" becomes
                        // "/custom/5/tasks/owner".
                        List<Long> allowedTechs = com.calvodex.servicedesk.utils.CommonUtil.getInstance().getUserList("user", APIContext.getAPIRequest().reqPath.split("tasks")[0] + "tasks/owner", listInfo);
                        if (allowedTechs != null && allowedTechs.size() > 0) {
                            for (Long allowedTechid : allowedTechs) {
                                if (allowedTechid.equals(id)) {
                                    technicianId = allowedTechid;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    technicianId = HdUserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson, newBean.getSiteId(), groupID);
                }
                // Template-created tasks in standard modules get a second try without the group;
                // if the owner is valid on its own, the group is cleared so the pair stays
                // consistent.
                if (technicianId == null && isFromTemplate && operation.equals(EntityOperation.ADD) && !isCustomModule) {
                    technicianId = UserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson, newBean.getSiteId());
                    if (technicianId != null) {
                        newBean.setGroupId(null, groupKeyName);
                        updateValues = true;
                    }
                }
                if (technicianId == null && (operation.equals(EntityOperation.UPDATE))) {
                    // Comparing String.valueOf results treats two nulls as equal: "null" equals
                    // "null". oldBean must be present here, so this branch needs an update with a
                    // stored task.
                    Boolean isGroupChanged = !String.valueOf(newBean.getGroupId()).equals(String.valueOf(oldBean.getGroupId()));
                    Boolean isTechChanged = !String.valueOf(newBean.getOwnerId()).equals(String.valueOf(oldBean.getOwnerId()));
                    // An invalid owner is reported when only the owner changed; if the group
                    // changed too, the check on the following lines decides.
                    if (!isGroupChanged && isTechChanged) {
                        if (isCustomModule) {
                            throw new SDPAPIException(4001, ownerKeyName);
                        }
                        throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), ownerKeyName);
                    }
                }
                if (technicianId == null && (operation.equals(EntityOperation.ADD) || !newBean.getOwnerId().equals(oldTechId))) {
                    if (!isFromTemplate) {
                        throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), ownerKeyName);
                    }
                    // Template input with an owner that cannot be resolved loses the owner field
                    // instead of failing the whole request.
                    updateValues = false;
                    newBean.remove(ownerKeyName);
                }
                if (updateValues) {
                    newBean.setOwnerId(technicianId, ownerKeyName);
                }
            }
        }
    }

    /**
     * Returns the dependent tasks that may now start: those whose parent tasks are all closed. On
     * delete, the deleted task is removed from the open parents so it no longer holds back its
     * dependents.
     */
    public ArrayList<Long> getDependentsToNotify(DataObject dob, Long taskID, EventType operation) throws Exception {
        TaskNotifyUtil taskNotifyUtil = TaskNotifyUtil.getInstance();

        ArrayList dependList = taskNotifyUtil.getTaskDependentsList(dob, taskID);
        HashMap dependParentMap = taskNotifyUtil.getDependentsParentMap(dob, dependList);
        ArrayList unClosedParents = taskNotifyUtil.getPendingParents(dob, dependList);
        if (unClosedParents.contains(taskID) && operation.equals(EventType.DELETE)) {
            unClosedParents.remove(taskID);
        }
        ArrayList<Long> canNotifyList = TaskNotifyUtil.getInstance().getCanNotifyDependents(dependList, dependParentMap, unClosedParents);
        return canNotifyList;
    }

    /**
     * Reads the owner of the task's parent record from that module's own table and owner column;
     * modules not listed, such as general, return null.
     */
    public Long getAssociatedEntityOwnerID(JSONObject associatedEntityJSON, String associatedEntityName) throws Exception {
        Long ownerID = null;
        Long parentID = associatedEntityJSON.getLong("id");
        switch (associatedEntityName) {
            case "request":
                ownerID = getOwnerID(parentID, "WorkOrderStates", "WORKORDERID", "OWNERID");
                break;
            case "problem":
                ownerID = getOwnerID(parentID, "Problem", "PROBLEMID", "OWNERID");
                break;
            case "change":
                ownerID = getOwnerID(parentID, "ChangeDetails", "CHANGEID", "TECHNICIANID");
                break;
            case "release":
                ownerID = getOwnerID(parentID, "ReleaseDetails", "RELEASEID", "TECHNICIANID");
                break;
            case "project":
                ownerID = getOwnerID(parentID, "ProjectDetails", "PROJECTID", "OWNERID");
                break;
            case "milestone":
                ownerID = getOwnerID(parentID, "MileStoneDetails", "MILESTONEID", "OWNERID");
                break;
        }
        return ownerID;
    }

    /**
     * Returns the owner column of the first matching row, or null when no row has the id.
     */
    public Long getOwnerID(Long id, String tableName, String columName, String ownerColumnName) throws Exception {
        DataObject parentDO = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, columName), id, 0));
        if (parentDO.containsTable(tableName)) {
            return (Long) parentDO.getFirstValue(tableName, ownerColumnName);
        }
        return null;
    }

    /**
     * Writes ESTIMATEDEFFORT in milliseconds from the days, hours and minutes columns, counting a
     * day as a full 24 hours, unlike the operational-hour days in applyOperHoursForTaskEstimation.
     * If all three parts are null, the column is set to null; otherwise a missing part counts as
     * 0.
     */
    public void setEstimatedEffort(Row row) {
        Long estEffDays = (Long) row.get("ESTIMATEDEFFORTDAYS");
        Long estEffHours = (Long) row.get("ESTIMATEDEFFORTHOURS");
        Long estEffMinutes = (Long) row.get("ESTIMATEDEFFORTMINUTES");
        Long estEffort = null;
        if (estEffDays != null || estEffHours != null || estEffMinutes != null) {
            if (estEffDays == null) {
                estEffDays = 0L;
            }
            if (estEffHours == null) {
                estEffHours = 0L;
            }
            if (estEffMinutes == null) {
                estEffMinutes = 0L;
            }
            // Seconds are summed in int arithmetic, which holds up to 2,147,483,647 seconds, about
            // 24,855 days, before the multiply by 1000L widens to long. Example: 1 day, 2 hours
            // and 30 minutes give (86,400 + 7,200 + 1,800) * 1000 = 95,400,000 ms.
            estEffort = ((estEffDays.intValue() * 24 * 60 * 60) + (estEffHours.intValue() * 60 * 60) + (estEffMinutes.intValue() * 60)) * 1000L;
        }
        row.set("ESTIMATEDEFFORT", estEffort);
    }

    /**
     * Builds the API path of a task from its associated parent and resolves it into
     * NavigationInfo; a task without an association resolves "/tasks/<id>". Milestone and
     * milestone-template parents are nested under their project or project template. Any exception
     * is logged and null is returned.
     */
    public static NavigationInfo getTaskNavigationInfo(Long taskId) throws Exception {
        String taskLink = "";
        try {
            Map<Long, Pair<Entity, Long>> assocEntityId = SDPAPIUtil.getAssociatedEntityIds(Entity.getByName("task"), new Long[]{taskId});
            if (!assocEntityId.isEmpty()) {
                String parentModuleName = (assocEntityId.get(taskId)).getLeft().getName();
                Long parentID = assocEntityId.get(taskId).getRight();
                if (parentModuleName.equalsIgnoreCase("request")) {
                    taskLink = "/requests/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("problem")) {
                    taskLink = "/problems/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("change")) {
                    taskLink = "/changes/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("project")) {
                    taskLink = "/projects/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("milestone")) {
                    taskLink = "/milestones/" + parentID;
                    Map<Long, Pair<Entity, Long>> projectIDMap = SDPAPIUtil.getAssociatedEntityIds(Entity.getByName("milestone"), new Long[]{parentID});
                    if (!projectIDMap.isEmpty()) {
                        // Example: task 42 in milestone 9 of project 3 gives
                        // "/projects/3/milestones/9/tasks/42".
                        taskLink = "/projects/" + projectIDMap.get(parentID).getRight() + taskLink;
                    }
                } else if (parentModuleName.equalsIgnoreCase("project_template")) {
                    taskLink = "/project_templates/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("milestone_template")) {
                    taskLink = "/milestone_templates/" + parentID;
                    Map<Long, Pair<Entity, Long>> projectTemplateIDMap = SDPAPIUtil.getAssociatedEntityIds(Entity.getByName("milestone_template"), new Long[]{parentID});
                    if (!projectTemplateIDMap.isEmpty()) {
                        taskLink = "/project_templates/" + projectTemplateIDMap.get(parentID).getRight() + taskLink;
                    }
                }
            }
            taskLink = taskLink + "/tasks/" + taskId;
            return APIFrameworkUtil.getNavigationInfo(taskLink);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Returns null for columns with no history label, so callers must handle a missing key.
     */
    public String getTaskAttributeToKey(String columnName) {
        return COLUMNVSHISTORYCOLUMNNAME.get(columnName);
    }

    /**
     * Closable means no task that this task depends on is still pending. The query finds the
     * dependency rows that list the task as CHILD_TASKID, joined to the TaskDetails row of the
     * task on the other side. No rows gives true; a query failure gives false.
     */
    public boolean isTaskCloseable(Long taskId) {
        Column c0 = Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX");
        Column c1 = Column.getColumn("Task_Dependencies", "CHILD_TASKID");
        Column c2 = Column.getColumn("TaskDetails", "TASKID");
        Column c3 = Column.getColumn("TaskDetails", "TASKINDEX");
        Column c4 = Column.getColumn("TaskDetails", "STATUSID");
        Column c5 = Column.getColumn("TaskDetails", "TITLE");
        Criteria cri = new Criteria(c1, taskId, QueryConstants.EQUAL);
        Join taskJoin = new Join("Task_Dependencies", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
        SelectQuery sq = new SelectQueryImpl(new Table("Task_Dependencies"));
        sq.addSelectColumn(c0);
        sq.addSelectColumn(c1);
        sq.addSelectColumn(c2);
        sq.addSelectColumn(c3);
        sq.addSelectColumn(c4);
        sq.addSelectColumn(c5);
        sq.addJoin(taskJoin);
        sq.setCriteria(cri);
        try {
            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            if (!dobj.isEmpty()) {
                Iterator<?> itr = dobj.getRows("TaskDetails");
                Row r;
                // The loop stops at the first pending row and returns false; running out of rows
                // means all are completed, so it returns true.
                do {
                    if (!(itr.hasNext())) {
                        return true;
                    }
                    r = (Row) itr.next();
                } while (!HdServiceDeskUtil.getInstance().getIsPending((Long) r.get("STATUSID")));
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The mirror of isTaskCloseable: reopening is allowed only while every task that depends on
     * this one is still pending. Rows list the task as TASKID and join each child through
     * CHILD_TASKID. A failure gives false.
     */
    public boolean isTaskOpenable(Long taskId) {
        Column c0 = Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX");
        Column c1 = Column.getColumn("Task_Dependencies", "TASKID");
        Column c2 = Column.getColumn("TaskDetails", "TASKID");
        Column c3 = Column.getColumn("TaskDetails", "TASKINDEX");
        Column c4 = Column.getColumn("TaskDetails", "STATUSID");
        Column c5 = Column.getColumn("TaskDetails", "TITLE");
        Criteria cri = new Criteria(c1, taskId, QueryConstants.EQUAL);
        Join taskJoin = new Join("Task_Dependencies", "TaskDetails", new String[]{"CHILD_TASKID"}, new String[]{"TASKID"}, 2);
        SelectQuery sq = new SelectQueryImpl(new Table("Task_Dependencies"));
        sq.addSelectColumn(c0);
        sq.addSelectColumn(c1);
        sq.addSelectColumn(c2);
        sq.addSelectColumn(c3);
        sq.addSelectColumn(c4);
        sq.addSelectColumn(c5);
        sq.addJoin(taskJoin);
        sq.setCriteria(cri);
        try {
            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            if (!dobj.isEmpty()) {
                Iterator<?> itr = dobj.getRows("TaskDetails");
                Row r;
                do {
                    if (!(itr.hasNext())) {
                        return true;
                    }
                    r = (Row) itr.next();
                } while (HdServiceDeskUtil.getInstance().getIsPending((Long) r.get("STATUSID")));
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Notifies the tasks that can start now that this task is done. Each one is loaded through the
     * parent module's task handler and gets the owner e-mail notification when it has an owner, or
     * the group notification when it only has a group; tasks with neither are skipped.
     */
    public void notifyDependentTaskToStart(EntityBeanObject beanObject) throws Exception {
        Long assosiatedEntityID = null;
        String associated_entity = (String) beanObject.get("associated_entity");
        if (beanObject.has("associated_entity") & !"general".equals(associated_entity)) {
            // The parent reference keeps its id as a String; general tasks have no parent, so the
            // id stays null.
            assosiatedEntityID = Long.parseLong((String) ((JSONObject) beanObject.get(associated_entity)).get("id"));
        }
        DataObject dob = TaskNotifyUtil.getInstance().getNotifyDependsDO(associated_entity, assosiatedEntityID);
        ArrayList<?> canNotifyList = TaskNotifyUtil.getInstance().getDependentsToNotify(dob, Long.parseLong((String) beanObject.get("id")));
        ArrayList<String> notTypes = new ArrayList();
        notTypes.add("TaskCloseDepNotify_E-Mail");
        ArrayList<String> groupNotityTypes = new ArrayList();
        groupNotityTypes.add("TaskCloseDepGroupNotify");
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), canNotifyList.toArray(), 8);
        Iterator<?> itr = dob.getRows("TaskDetails", crit);
        // The handler belongs to the task entity that the parent module's tasks field refers to,
        // so custom modules load their own task type.
        TaskHandler taskHandler = (TaskHandler) Entity.getByName(associated_entity).getFieldByName("tasks").getRefEntity().getHandlerInstance();
        JSONObject jsonObject = new JSONObject();
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Long taskid = (Long) row.get("TASKID");
            Long owner = (Long) row.get("OWNERID");
            Long group = (Long) row.get("GROUPID");
            jsonObject.put("id", row.get("TASKID").toString());
            EntityBeanObject entityBeanObject = taskHandler.get(taskid);
            if (owner != null) {
                NotificationUtil.getInstance().sendNotification(entityBeanObject, null, notTypes);
            } else if (owner == null && group != null) {
                NotificationUtil.getInstance().sendNotification(entityBeanObject, null, groupNotityTypes);
            }
        }
    }

    /**
     * Same result as the JSONObject overload, but the task id column is read from the module's
     * tasks field instead of being fixed to TASKID, which also covers custom-module mapping
     * tables; it passes true as the second flag of the pending criteria.
     */
    public Boolean checkAsscoEntityAllTaskCompletion(EntityBeanObject beanObject) throws Exception {
        String associatedEntity = (String) beanObject.get("associated_entity");
        String[] tableDetails = getTaskTableDetailsForModule(associatedEntity);
        SelectQueryImpl dcSQL = new SelectQueryImpl(new Table(tableDetails[0]));
        dcSQL.addSelectColumn(Column.getColumn(tableDetails[0], "*"));
        // The parent reference keeps its id as a String, so it is parsed before it is used in the
        // criteria.
        Long associatedEntityId = Long.parseLong((String) ((JSONObject) beanObject.get(associatedEntity)).get("id"));
        dcSQL.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), associatedEntityId, 0));
        ArrayList<Object> taskIds = new ArrayList<Object>();
        DataObject taskTableDO = DataAccessUtil.getInstance().get(dcSQL);
        if (taskTableDO != null) {
            Iterator<?> taskRows = taskTableDO.getRows(tableDetails[0]);
            String columnName = Entity.getByName(associatedEntity).getFieldByName("tasks").getColumnName();
            while (taskRows.hasNext()) {
                Row taskRow = (Row) taskRows.next();
                taskIds.add(taskRow.get(columnName));
            }
        }
        Criteria crit = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
        crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), QueryConstants.IN));
        SelectQueryImpl sql = new SelectQueryImpl(new Table("TaskDetails"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("TaskDetails")) {
            return false;
        }
        return true;
    }

    /**
     * Builds the web address of the parent record's detail page; a milestone link also needs its
     * project id, which is looked up first. The portal of the current thread is appended as
     * PORTALID to every result.
     */
    public String getAssocEntityLink(String associatedModule, Long associatedID) throws Exception {
        String url = com.calvodex.servicedesk.utils.CommonUtil.getInstance().getBaseServerURL();
        if ("request".equals(associatedModule)) {
            url += "/WorkOrder.do?woMode=viewWO&woID=" + associatedID;
        } else if ("problem".equals(associatedModule)) {
            url += "/ui/problems?mode=detail&entity_id=" + associatedID;
        } else if ("change".equals(associatedModule)) {
            url += "/ui/changes?entity_id=" + associatedID + "&mode=detail";
        } else if ("release".equals(associatedModule)) {
            url += "/ui/releases?entity_id=" + associatedID + "&mode=detail";
        } else if ("project".equals(associatedModule)) {
            url += "/ProjectAction.do?submitaction=ViewProject&projectid=" + associatedID;
        } else if ("milestone".equals(associatedModule)) {
            Long projectID = MileStoneUtil.getInstance().getParentProjectID(associatedID);
            url += "/MileStoneAction.do?projectid=" + projectID + "&submitaction=ViewMileStone&milestoneid=" + associatedID;
        } else {
            url = "";
        }
        return url + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
    }

    /**
     * Builds the placeholder values for task notification templates. Missing values become "-".
     * Custom fields are keyed by their column name, and parent details are filled only for tasks
     * with a parent. Any exception is printed and the map is returned as far as it got, so a
     * template can miss later keys.
     */
    public HashMap<String, Object> getTaskVariableMap(EntityBeanObject entityBeanObject) {
        HashMap<String, Object> variables = new HashMap();
        try {
            variables.put("TaskId", entityBeanObject.get("id"));
            variables.put("TaskTitle", entityBeanObject.get("title"));
            variables.put("Status", ((JSONObject) entityBeanObject.get("status")).get("name"));
            String url = com.calvodex.servicedesk.utils.CommonUtil.getInstance().getBaseServerURL();
            url = url + "/ui/tasks?mode=detail&from=showAllTasks";
            // The link opens the task detail view from the all-tasks list in the current portal.
            variables.put("TaskLink", url + "&taskId=" + entityBeanObject.getId() + "&PORTALID=" + MDHThreadLocal.getHelpdesk());
            variables.put("TaskDescription", getStringValue("description", entityBeanObject));
            variables.put("Owner", getStringValue("owner", entityBeanObject));
            variables.put("CreatedBy", getStringValue("created_by", entityBeanObject));
            variables.put("Priority", getStringValue("priority", entityBeanObject));
            variables.put("TaskType", getStringValue("type", entityBeanObject));
            variables.put("ScheduleStart", getStringValue("scheduled_start_time", entityBeanObject));
            variables.put("ScheduleEnd", getStringValue("scheduled_end_time", entityBeanObject));
            variables.put("ActualStart", getStringValue("actual_start_time", entityBeanObject));
            variables.put("ActualEnd", getStringValue("actual_end_time", entityBeanObject));
            variables.put("CreatedDate", getStringValue("created_time", entityBeanObject));
            variables.put("PercentageOfComplition", getStringValue("percentage_completion", entityBeanObject));
            variables.put("AdditionalCost", getStringValue("additional_cost", entityBeanObject));
            String recentComment = CommentUtil.getInstance().getRecentComment("task", entityBeanObject.getId());
            variables.put("TaskComments", (recentComment != null) ? recentComment : "-"); //No I18N
            // Each dynamic custom field becomes its own variable, rendered by getUDFStringValue
            // according to its type.
            Map<String, Field> fields = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("task"), "udf_fields"));
            fields.forEach((name, field) -> {
                variables.put(field.getColumnName(), getUDFStringValue(field, entityBeanObject));
            });
            String estimatedEffort = "-"; //no I18N
            // A null estimate gives "-"; otherwise the days, hours and minutes parts are rendered
            // with translated unit names.
            if (!entityBeanObject.isNull("estimated_effort")) {
                JSONObject estimatedEffortJSON = entityBeanObject.optJSONObject("estimated_effort");
                estimatedEffort = getEstimatedEffortDisplayValue(estimatedEffortJSON.optLong("days"), estimatedEffortJSON.optLong("hours"), estimatedEffortJSON.optLong("minutes"));
            }
            variables.put("EstimatedEffort", estimatedEffort);
            if (entityBeanObject.has("associated_entity") && !entityBeanObject.get("associated_entity").equals("general")) {
                String associatedModule = entityBeanObject.get("associated_entity").toString();
                String associatedId = entityBeanObject.getJSONObject(associatedModule).get("id").toString(); //No I18N
                String associatedTitle = null;
                // Requests keep their title in "subject" and are the only parent that fills
                // ParentProperties; other modules use "title" and get "-".
                if ("request".equals(associatedModule)) { //No I18N
                    associatedTitle = entityBeanObject.getJSONObject(associatedModule).get("subject").toString(); //No I18N
                    variables.put("ParentProperties", TaskReqUtil.getInstance().getReplaceValueParentProperties(entityBeanObject.getId(), Long.parseLong(associatedId), null)); //No I18N
                } else {
                    associatedTitle = entityBeanObject.optJSONObject(associatedModule).get("title").toString();// No I18N
                    variables.put("ParentProperties", "-"); //No I18N
                }
                JSONObject assosiatedEntityJSON = entityBeanObject.getJSONObject(associatedModule);
                String associatedOwnerName = "-"; //No I18N
                String associatedLink = getAssocEntityLink(associatedModule, Long.parseLong(associatedId));
                Long assocEntityOwner = getInstance().getAssociatedEntityOwnerID(assosiatedEntityJSON, associatedModule);
                if (assocEntityOwner != null) {
                    associatedOwnerName = ServiceDeskUtil.getInstance().getUserName(assocEntityOwner);
                }
                variables.put("AssociatedModule", associatedModule);
                variables.put("AssociatedID", associatedId);
                variables.put("AssociatedTitle", associatedTitle);
                variables.put("AssociatedOwner", associatedOwnerName);
                variables.put("AssociatedLink", associatedLink);
            } else {
                variables.put("AssociatedModule", "-");
                variables.put("AssociatedID", "-");
                variables.put("AssociatedTitle", "-");
                variables.put("AssociatedOwner", "-");
                variables.put("AssociatedLink", "");
                variables.put("ParentProperties", "-"); //No I18N
            }
            // The group is shown by its display name, not by its id.
            if (entityBeanObject.has("group") && entityBeanObject.get("group") != null && entityBeanObject.get("group") != JSONObject.NULL) {
                Long groupID = entityBeanObject.getJSONObject("group").getLong("id");
                String groupName = com.calvodex.servicedesk.utils.CommonUtil.getInstance().getDispGroupName(groupID);
                variables.put("Group", groupName);
            } else {
                variables.put("Group", "-");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return variables;
    }

    /**
     * Turns a bean field into text for templates: reference fields give their "name", date fields
     * give their "display_value", and anything else is returned as stored. A missing or null value
     * gives "-".
     */
    public Object getStringValue(String variable, EntityBeanObject entityBeanObject) {
        if (entityBeanObject.get(variable) != null && JSONObject.NULL != entityBeanObject.get(variable)) {
            if (variable.equals("owner") || variable.equals("priority") || variable.equals("created_by") || variable.equals("type") || variable.equals("status")) {
                return entityBeanObject.getJSONObject(variable).get("name");
            } else if (variable.equals("scheduled_start_time") || variable.equals("scheduled_end_time") || variable.equals("actual_start_time") || variable.equals("actual_end_time") || variable.equals("created_time")) {
                return entityBeanObject.getJSONObject(variable).get("display_value");
            } else {
                return entityBeanObject.get(variable);
            }
        } else {
            return "-"; //No I18N
        }
    }

    /**
     * Renders one custom field by its type: strings as text, references by name, numbers as
     * stored, date-times by display value. A null value, an unknown type or any exception gives
     * "-".
     */
    public Object getUDFStringValue(Field field, EntityBeanObject entityBeanObject) {
        try {
            String variable = field.getName();
            if (JSONObject.NULL.equals(entityBeanObject.optJSONObject("udf_fields").get(variable))) {
                return "-"; //No I18N
            }
            if ("string".equals(field.getType())) {
                String value = (String) entityBeanObject.optJSONObject("udf_fields").get(variable);
                value = StringUtils.replace(value, "\\r\\n|\\n", "<br>");
                return value;
            } else if ("REFERED_FIELD".equals(field.getType())) {
                return ((EntityBeanObject) entityBeanObject.optJSONObject("udf_fields").get(variable)).get("name");
            } else if ("long".equals(field.getType()) || "double".equals(field.getType())) {
                return entityBeanObject.optJSONObject("udf_fields").get(variable);
            } else if ("datetime".equals(field.getType())) {
                return ((JSONObject) entityBeanObject.optJSONObject("udf_fields").get(variable)).get("display_value");
            } else {
                return "-"; //No I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting udf string value : {0}", e.getMessage());
            return "-"; //No I18N
        }
    }

    /**
     * Returns the user ids to notify for one recipient type. An owner is preferred over group
     * technicians for Owner_GroupTechs, the group's technician list replaces the result for the
     * group types, and an unknown type gives an empty list.
     */
    public List<Long> getUsersForTaskNotification(EntityBeanObject newBean, EntityBeanObject oldBean, String userType) throws JSONException, Exception {
        List<Long> userList = new ArrayList();
        if ("OwnerID".equals(userType)) {
            if (newBean.has("owner") && newBean.opt("owner") != null && newBean.opt("owner") != JSONObject.NULL) {
                userList.add(newBean.getJSONObject("owner").getLong("id"));
            }
        } else if ("PreviousOwner".equals(userType)) {
            if (oldBean.has("owner") && oldBean.opt("owner") != null && oldBean.opt("owner") != JSONObject.NULL) {
                userList.add(oldBean.getJSONObject("owner").getLong("id"));
            }
        } else if ("GroupTechnicians".equals(userType)) {
            if ((newBean.has("group") && newBean.opt("group") != null) && (newBean.opt("group") != JSONObject.NULL)) {
                userList = TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(newBean.getJSONObject("group").getLong("id"));
            }
        } else if ("Owner_GroupTechs".equals(userType)) {
            if (newBean.has("owner") && newBean.opt("owner") != null && newBean.opt("owner") != JSONObject.NULL) {
                userList.add(newBean.optJSONObject("owner").optLong("id"));
            } else if (newBean.has("group") && newBean.opt("group") != null && newBean.opt("group") != JSONObject.NULL) {
                userList = TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(newBean.getJSONObject("group").getLong("id"));
            }
        } else if ("AssocEntityOwner".equals(userType)) {
            if ((newBean.has("associated_entity")) && (newBean.opt("associated_entity") != null) && (newBean.opt("associated_entity") != JSONObject.NULL)) {
                String assosiatedEntity = newBean.optString("associated_entity");
                EntityBeanObject assosiatedObject = (EntityBeanObject) newBean.optJSONObject(assosiatedEntity);
                // A clone of the parent reference is passed to the owner lookup, so the lookup
                // works on the copy and not on the bean's own object.
                EntityBeanObject assosiatedJSONObj = (EntityBeanObject) assosiatedObject.clone();
                String referringField = null;
                Long assocEntityOwner = getInstance().getAssociatedEntityOwnerID(assosiatedJSONObj, assosiatedEntity);
                if (assocEntityOwner != null) {
                    userList.add(assocEntityOwner);
                }
            }
        }
        return userList;
    }

    /**
     * True only for a task that is not yet escalated, has a scheduled end already in the past and
     * is still in a pending status.
     */
    public Boolean canTriggerTaskEscalation(EntityBeanObject entityBeanObj) throws Exception {
        if (!(Boolean) entityBeanObj.get("is_escalated")) {
            Long schedEndTime = null;
            if (entityBeanObj.get("scheduled_end_time") != null && JSONObject.NULL != entityBeanObj.get("scheduled_end_time")) {
                schedEndTime = entityBeanObj.getJSONObject("scheduled_end_time").getLong("value");
            }
            if (schedEndTime != null && schedEndTime < System.currentTimeMillis() && HdServiceDeskUtil.getInstance().getIsPending(entityBeanObj.getJSONObject("status").getLong("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores ISESCALATED as true together with a freshly computed overdue flag in one update, then
     * sends the OVERDUE signal only when the task is actually overdue. isOverDueTask must run
     * first because it writes the "overdue" value that the update and the signal read.
     */
    public void markTaskAsEscalated(EntityBeanObject entityBeanObj) throws Exception {
        UpdateQuery updateQuery = getTaskDetailsUpdateQuery(Long.valueOf((String) entityBeanObj.get("id")));
        updateQuery.setUpdateColumn("ISESCALATED", true);
        isOverDueTask(entityBeanObj);
        updateQuery.setUpdateColumn("ISOVERDUE", (Boolean) entityBeanObj.get("overdue"));
        DataAccessUtil.getInstance().update(updateQuery);

        TaskBean taskBean = (TaskBean) entityBeanObj;
        if (taskBean.optBoolean("overdue")) {
            Signal.newSignal().setSignalSource(entityBeanObj.getEntityOrRelationName(), entityBeanObj.getId()).broadcast(DefaultSignal.OVERDUE);
        }
    }

    /**
     * Returns the id of the user in the given reference field of the bean, or null when the bean
     * or the reference is missing.
     */
    public Long getOwnerID(EntityBeanObject entityBeanToCheck, String referringField) {
        Long taskOwner = null;
        if (entityBeanToCheck != null) {
            EntityBeanObject owner = entityBeanToCheck.getEntityBeanObject(referringField);
            taskOwner = (owner != null) ? owner.getId() : null;
        }
        return taskOwner;
    }

    /**
     * Builds the history operation name as add, edit or delete, shown as ADD, UPDATE or DELETE,
     * followed by the first parent present in the order milestone, project, request, problem,
     * change, release, or "_general". Assign, mark, pickup, trigger and close replace the whole
     * name with "UPDATE_" plus the raw operation, adding "milestone" for milestone tasks. Example:
     * "edit" under a milestone gives "UPDATE_milestone", and "assign" gives
     * "UPDATE_assignmilestone".
     */
    public String transformOperationNameForHistory(String operation, Map<String, Long> entityIDMap) {
        String operationName = "";
        if (operation.contains("add")) {
            operationName = "ADD"; //NO I18N
        } else if (operation.contains("edit")) {
            operationName = "UPDATE"; //NO I18N
        } else if (operation.contains("delete")) {
            operationName = "DELETE"; //NO I18N
        }
        if (entityIDMap.containsKey("milestone")) { //NO I18N
            operationName = operationName + "_milestone"; //NO I18N
        } else if (entityIDMap.containsKey("project")) { //NO I18N
            operationName = operationName + "_project"; //NO I18N
        } else if (entityIDMap.containsKey("request")) { //NO I18N
            operationName = operationName + "_request"; //NO I18N
        } else if (entityIDMap.containsKey("problem")) { //NO I18N
            operationName = operationName + "_problem"; //NO I18N
        } else if (entityIDMap.containsKey("change")) { //NO I18N
            operationName = operationName + "_change"; //NO I18N
        } else if (entityIDMap.containsKey("release")) { //NO I18N
            operationName = operationName + "_release"; //NO I18N
        } else {
            operationName = operationName + "_general"; //NO I18N
        }
        if (operation.contains("assign") || operation.contains("mark") || operation.contains("pickup") || operation.contains("trigger") || operation.contains("close")) {
            operationName = "UPDATE_" + operation;
            if (entityIDMap.containsKey("milestone")) { //NO I18N
                operationName = operationName + "milestone"; //NO I18N
            }
        }
        return operationName;
    }

    /**
     * Loads the full TaskDetails rows for all given ids in one query; ids that do not exist simply
     * have no row.
     */
    public DataObject getTaskDetailsDO(Long[] ids) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TaskDetails"));
        query.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), ids, 8);
        query.setCriteria(crit);
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * Returns the mapping table and parent column used to reorder tasks. Custom modules also get
     * the child-reference column as a third element, which organizeTask uses for its join. Project
     * and general have no entry and return null.
     */
    public String[] getAssoEntityDetailsForIndexing(String parentEntity) {
        HashMap<String, String[]> assoEntityDetailsForIndexing = new HashMap();
        Entity cmEntity = Entity.getByName(parentEntity);
        if (cmEntity instanceof SDModule && ((SDModule) cmEntity).isCustomModule()) {
            return new String[]{EntityFields.getFieldByName(Entity.getByName(parentEntity), "tasks").getTableName(), "INSTANCE_ID_P_REF", "TASKID_C_REF"};
        }
        assoEntityDetailsForIndexing.put("request", new String[]{"WorkOrderToTaskDetails", "WORKORDERID"});
        assoEntityDetailsForIndexing.put("change", new String[]{"ChangeToTaskDetails", "CHANGEID"});
        assoEntityDetailsForIndexing.put("problem", new String[]{"ProblemToTaskDetails", "PROBLEMID"});
        assoEntityDetailsForIndexing.put("milestone", new String[]{"TaskToProjects", "MILESTONEID"});
        assoEntityDetailsForIndexing.put("release", new String[]{"ReleaseToTasks", "RELEASEID"});
        return assoEntityDetailsForIndexing.get(parentEntity);
    }

    /**
     * Labels that history rows use for each TaskDetails column; MARKEDTECHNICIAN takes the
     * license-dependent label.
     */
    private void initializeHistoryColumnNames() {
        COLUMNVSHISTORYCOLUMNNAME.put("COMMENT", "Comments");
        COLUMNVSHISTORYCOLUMNNAME.put("TASKID", "TaskID");
        COLUMNVSHISTORYCOLUMNNAME.put("TITLE", "Title");
        COLUMNVSHISTORYCOLUMNNAME.put("DESCRIPTION", "Description");
        COLUMNVSHISTORYCOLUMNNAME.put("SCHEDULEDSTARTTIME", "SchedStartTime");
        COLUMNVSHISTORYCOLUMNNAME.put("SCHEDULEDENDTIME", "SchedEndTime");
        COLUMNVSHISTORYCOLUMNNAME.put("ACTUALSTARTTIME", "ActualStartTime");
        COLUMNVSHISTORYCOLUMNNAME.put("ACTUALENDTIME", "ActualEndTime");
        COLUMNVSHISTORYCOLUMNNAME.put("PRIORITYID", "Priority");
        COLUMNVSHISTORYCOLUMNNAME.put("STATUSID", "StatusID");
        COLUMNVSHISTORYCOLUMNNAME.put("OWNERID", "OwnerID");
        COLUMNVSHISTORYCOLUMNNAME.put("GROUPID", "GroupID");
        COLUMNVSHISTORYCOLUMNNAME.put("TASKTYPEID", "TaskType");
        COLUMNVSHISTORYCOLUMNNAME.put("ISOVERDUE", "IsOverDue");
        COLUMNVSHISTORYCOLUMNNAME.put("PER_OF_COMPLETION", "PerOfCompletion");
        COLUMNVSHISTORYCOLUMNNAME.put("ADDTIONAL_COST", "AdditionalCost");
        COLUMNVSHISTORYCOLUMNNAME.put("MARKEDGROUP", "Marked Group"); //NO I18N
        COLUMNVSHISTORYCOLUMNNAME.put("MARKEDTECHNICIAN", marked_technician); //NO I18N
        COLUMNVSHISTORYCOLUMNNAME.put("DUEBYTIME", "DueByTime");
        COLUMNVSHISTORYCOLUMNNAME.put("REMINDBEFORE", "RemindBefore");
    }

    /**
     * Values are getter suffixes on TaskBean; canCompleteTask reads each mapped field through
     * them, and any field not listed is treated as a custom field.
     */
    private void initializeClosingRulesFieldsMap() {
        CLOSINGRULESMANDATORYFIELDSMAPPING.put("group", "Group");
        CLOSINGRULESMANDATORYFIELDSMAPPING.put("owner", "Owner");
        CLOSINGRULESMANDATORYFIELDSMAPPING.put("scheduled_start_time", "ScheduledStartTime");
        CLOSINGRULESMANDATORYFIELDSMAPPING.put("scheduled_end_time", "ScheduledEndTime");
        CLOSINGRULESMANDATORYFIELDSMAPPING.put("actual_start_time", "ActualStartTime");
        CLOSINGRULESMANDATORYFIELDSMAPPING.put("actual_end_time", "ActualEndTime");
        CLOSINGRULESMANDATORYFIELDSMAPPING.put("priority", "PriorityId");
        CLOSINGRULESMANDATORYFIELDSMAPPING.put("type", "TaskTypeId");
        CLOSINGRULESMANDATORYFIELDSMAPPING.put("additional_cost", "AdditionalCost");
        CLOSINGRULESMANDATORYFIELDSMAPPING.put("estimated_effort", "EstimatedEffortValue");
        CLOSINGRULESMANDATORYFIELDSMAPPING.put("comments", "HasComment");
        CLOSINGRULESMANDATORYFIELDSMAPPING.put("worklogs", "HasWorklog");
        CLOSINGRULESMANDATORYFIELDSMAPPING.put("description", "Description");
    }

    /**
     * Writes a new task order for one parent record. Release and change tasks are reordered within
     * one stage: the ids are listed grouped by stage, and anything other than exactly one entry is
     * rejected, so all ids must share a stage. Change tasks also need edit permission on that
     * stage. The new order is written by EntityOrganizeUtil, and a success message is returned.
     */
    public APIResult organizeTask(APIRequest apiRequest) throws Exception {
        NavigationInfo navInfo = apiRequest.navigationInfo;
        String[] assoTableDetails = getInstance().getAssoEntityDetailsForIndexing(navInfo.getParentEntity().getName());
        Criteria baseCrit = new Criteria(Column.getColumn(assoTableDetails[0], assoTableDetails[1]), navInfo.getParentId(), 0);
        boolean isCustomModule = (navInfo.getParentEntity() instanceof SDModule && ((SDModule) navInfo.getParentEntity()).isCustomModule());
        // Custom-module mapping tables link tasks through their child-reference column instead of
        // TASKID.
        Join join = new Join("TaskDetails", assoTableDetails[0], new String[]{"TASKID"}, new String[]{isCustomModule ? assoTableDetails[2] : "TASKID"}, 2);
        if ("release".equalsIgnoreCase(navInfo.getParentEntity().getName())) {
            JSONObject crit = RuleParser.getCriteriaObject("id", apiRequest.inputData.getEntityIDs(), 0);
            JSONObject listInfo = new JSONObject().put("search_criteria", crit).put("row_count", 100).put("group_by", Collections.singletonList("stage"));
            APIRequest tasksRequest = SDPAPIUtil.invokeListAPICall("release_task", listInfo, "releases/" + navInfo.getParentId() + "/tasks", null, true, false);
            JSONArray result = tasksRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("tasks");
            if (result.length() != 1) {
                throw new SDPAPIException("sdp.admin.common.organize.enterallids", 4001);
            }
            Criteria stageCrit = new Criteria(Column.getColumn("ReleaseToTasks", "STAGEID"), Long.valueOf(result.getJSONObject(0).getJSONObject("stage").getLong("id")), 0);
            baseCrit = baseCrit.and(stageCrit);
        }
        if ("change".equalsIgnoreCase(navInfo.getParentEntity().getName())) {
            JSONObject crit = RuleParser.getCriteriaObject("id", apiRequest.inputData.getEntityIDs(), 0);
            JSONObject listInfo = new JSONObject().put("search_criteria", crit).put("row_count", 100).put("group_by", Collections.singletonList("stage"));
            APIRequest tasksRequest = SDPAPIUtil.invokeListAPICall("change_task", listInfo, "changes/" + navInfo.getParentId() + "/tasks", null, true, false);
            JSONArray result = tasksRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("tasks");
            if (result.length() != 1) {
                throw new SDPAPIException("sdp.admin.common.organize.enterallids", 4001);
            }
            Long stageId = result.getJSONObject(0).getJSONObject("stage").getLong("id");
            JSONObject stagesPerm = AccessTheChange.getInstance().getmodifiedPermissionForAllStages(navInfo.getParentId(), apiRequest, false, false);
            JSONObject stagePerm = stagesPerm.getJSONObject(String.valueOf(stageId));
            // Missing edit permission on the stage gives error 4002 before anything is reordered.
            if (!stagePerm.optBoolean("edit")) {
                throw new SDPAPIException(4002);
            }
            Criteria stageCrit = new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID"), stageId, 0);
            baseCrit = baseCrit.and(stageCrit);
        }
        EntityOrganizeUtil.getInstance().reorderIndexInDB("task", apiRequest.inputData.getEntityIDs(), baseCrit, new ArrayList(Arrays.asList(new Join[]{join})));
        EntityMessages mgs = new EntityMessages();
        mgs.addLocalizedMesasge(MessageType.SUCCESS, "sdp.admin.common.organize.success", new String[]{ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("project.tasks")});
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName(), false);
        er.addMessages(mgs);
        return new APIResult(er);
    }

    /**
     * Prepares a trigger by building one input object per task from its stored row and replacing
     * the request's input data with them, so the update that follows applies those values.
     */
    public void triggerTask(APIRequest apiRequest, Long[] ids) throws Exception {
        JSONArray arr = new JSONArray();
        DataObject dob = getInstance().getTaskDetailsDO(ids);
        for (Long id : ids) {
            Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), id, 0);
            JSONObject obj = new JSONObject();
            setTriggerDetails(obj, dob.getRow("TaskDetails", crit));
            arr.put(obj);
        }
        apiRequest.inputData = new InputData(arr, apiRequest.entity, ids, false);
    }

    /**
     * Reads the values as stored in the row: a task with no start time gets the current time, and
     * a marked technician or group with no assigned counterpart becomes the assigned value, with
     * the mark cleared.
     */
    private void setTriggerDetails(JSONObject obj, Row row) throws Exception {
        if (row.getOriginalValue("SCHEDULEDSTARTTIME") == null) {
            obj.put("scheduled_start_time", SDPAPIUtil.getDateObject(System.currentTimeMillis()));
        }
        if (row.getOriginalValue("OWNERID") == null && row.getOriginalValue("MARKEDTECHNICIAN") != null) {
            obj.put("owner", APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), (Long) row.getOriginalValue("MARKEDTECHNICIAN")));
            obj.put("marked_owner", JSONObject.NULL);
        }
        if (row.getOriginalValue("GROUPID") == null && row.getOriginalValue("MARKEDGROUP") != null) {
            obj.put("group", APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("support_group"), (Long) row.getOriginalValue("MARKEDGROUP")));
            obj.put("marked_group", JSONObject.NULL);
        }
    }

    /**
     * Joins the non-zero parts with translated unit names; null and zero parts are left out, and
     * all parts empty give "-". Example: 1 day, 2 hours and 0 minutes give "1 <days> 2 <hour>",
     * with the trailing space trimmed.
     */
    public String getEstimatedEffortDisplayValue(Long estimated_days, Long estimated_hours, Long estimated_minutes) {
        StringBuilder displayValue = new StringBuilder();
        if (estimated_days != null && estimated_days > 0) {
            displayValue.append(estimated_days).append(" ");
            displayValue.append(SDPAPIUtil.getI18NString("common.days")).append(" ");
        }
        if (estimated_hours != null && estimated_hours > 0) {
            displayValue.append(estimated_hours).append(" ");
            displayValue.append(SDPAPIUtil.getI18NString("sdp.projects.daydiff.hour")).append(" ");
        }
        if (estimated_minutes != null && estimated_minutes > 0) {
            displayValue.append(estimated_minutes).append(" ");
            displayValue.append(SDPAPIUtil.getI18NString("sdp.projects.daydiff.minute")).append(" ");
        }
        if (displayValue.length() == 0) {
            displayValue.append("-"); //no I18N
        }
        return displayValue.toString().trim();
    }

    /**
     * Compares the old and new estimate through their rendered text, so null and 0 parts count as
     * equal. Returns null when nothing visible changed, and otherwise an EstimatedEffort diff
     * holding both display strings.
     */
    public FieldDiff getEstimatedEffortDiff(DataObject olddo, DataObject newdo) throws DataAccessException {
        Long old_estimated_days = null;
        Long old_estimated_hours = null;
        Long old_estimated_minutes = null;
        Long new_estimated_days = null;
        Long new_estimated_hours = null;
        Long new_estimated_minutes = null;
        if (olddo != null) {
            old_estimated_days = (Long) olddo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTDAYS");
            old_estimated_hours = (Long) olddo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTHOURS");
            old_estimated_minutes = (Long) olddo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTMINUTES");
        }
        if (newdo != null) {
            new_estimated_days = (Long) newdo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTDAYS");
            new_estimated_hours = (Long) newdo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTHOURS");
            new_estimated_minutes = (Long) newdo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTMINUTES");
        }

        String oldDisplayValue = getEstimatedEffortDisplayValue(old_estimated_days, old_estimated_hours, old_estimated_minutes);
        String newDisplayValue = getEstimatedEffortDisplayValue(new_estimated_days, new_estimated_hours, new_estimated_minutes);
        if (oldDisplayValue.equals(newDisplayValue)) {
            return null;
        }
        return new FieldDiff("EstimatedEffort", oldDisplayValue, newDisplayValue);
    }

    /**
     * Returns the full API path of a task or milestone: the parent path and parent id followed by
     * the entity path and id. A task is resolved through its stored MODULE and mapping table, with
     * milestones nested under their project; general tasks get no prefix. A task id with no row
     * gives null.
     */
    public String getFullPath(String module, Long moduleId) throws Exception {
        String path = "";
        Entity entity = Entity.getByName(module.toLowerCase());
        String entityName = entity.getName();
        if (entityName.equals("task")) {
            SelectQuery modulequery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            modulequery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            modulequery.addSelectColumn(Column.getColumn("TaskDetails", "MODULE"));
            modulequery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), moduleId, QueryConstants.EQUAL));
            DataObject taskdobj = DataAccessUtil.getInstance().get(modulequery);
            if (!taskdobj.containsTable("TaskDetails")) {
                return null;
            }
            String parentModule = (String) taskdobj.getFirstValue("TaskDetails", "MODULE");
            Entity parentEntity = Entity.getByName(parentModule);
            if (parentEntity instanceof SDModule && ((SDModule) parentEntity).isCustomModule()) {
                // Custom-module tasks read their parent instance id from the module's own mapping
                // table.
                path = parentEntity.getPath() + "/" + getParentIdForCMTask(parentModule, moduleId);
            } else {
                if (!"general".equals(parentModule)) {
                    Field parentField = EntityFields.getFieldByName(entity, parentModule);
                    DataObject moduledobj = DataAccessUtil.getInstance().get(parentField.getTableName(), new Criteria(Column.getColumn(parentField.getTableName(), "TASKID"), moduleId, QueryConstants.EQUAL));
                    path = parentField.getRefEntity().getPath() + "/" + moduledobj.getFirstValue(parentField.getTableName(), parentField.getColumnName());
                    if ("milestone".equals(parentModule)) {
                        path = "/projects/" + moduledobj.getFirstValue(parentField.getTableName(), "PROJECTID") + path;
                    }
                }
            }
        } else if (entityName.equals("milestone")) {
            // Milestones return early, so they never get a second copy of the entity path at the
            // end.
            path = "/projects/" + MileStoneUtil.getInstance().getParentProjectID(moduleId);
            return path + "/milestones/" + moduleId;
        }
        return path + entity.getPath() + "/" + moduleId;
    }

    /**
     * Tells whether history is skipped. Only "put" operations are recorded at all. Assign, mark,
     * close and trigger are skipped when they changed nothing relevant: owner and group, the
     * marked pair, the status, or for trigger the start time plus owner and group. Any other put
     * operation is always recorded.
     */
    public boolean isHistoryTobeSkipped(Entity entity, String operation, DataObject olddo, DataObject newdo) throws DataAccessException {
        if ("put".equals(SDPAPIUtil.getEntityOperation(entity, operation).getMethod())) {
            Boolean isOwnerAndGroupUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "OWNERID"), newdo.getFirstValue("TaskDetails", "OWNERID")) && Objects.equals(olddo.getFirstValue("TaskDetails", "GROUPID"), newdo.getFirstValue("TaskDetails", "GROUPID"));
            Boolean isMarkedOwnerAndGroupUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "MARKEDTECHNICIAN"), newdo.getFirstValue("TaskDetails", "MARKEDTECHNICIAN")) && Objects.equals(olddo.getFirstValue("TaskDetails", "MARKEDGROUP"), newdo.getFirstValue("TaskDetails", "MARKEDGROUP"));
            Boolean isStatusUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "STATUSID"), newdo.getFirstValue("TaskDetails", "STATUSID"));
            Boolean isScheduledStartUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "SCHEDULEDSTARTTIME"), newdo.getFirstValue("TaskDetails", "SCHEDULEDSTARTTIME"));
            if (("assign".equals(operation) && isOwnerAndGroupUnchanged) || ("mark".equals(operation) && isMarkedOwnerAndGroupUnchanged) || ("close".equals(operation) && isStatusUnchanged) || ("trigger".equals(operation) && isScheduledStartUnchanged && isOwnerAndGroupUnchanged)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Refines assign and mark into pickup or markown when the new owner is the logged-in user, and
     * into unassign or unmark when both values were cleared; custom modules never become
     * un-operations. For request, problem and change tasks, clearing only the owner or only the
     * group while the other stays the same is relabelled "edit"; clearing one side while the other
     * changes gets a separate history row for the removal.
     */
    public String checkAssignOrPickup(String operation, EntityBeanObject newBean, EntityBeanObject oldBean, DataObject newdo) throws DataAccessException {
        if ("assign".equals(operation) || "mark".equals(operation)) {
            String parent = (String) newdo.getFirstValue("TaskDetails", "MODULE");
            Boolean isAssign = "assign".equals(operation);
            String ownerField = isAssign ? "owner" : "marked_owner";
            String groupField = isAssign ? "group" : "marked_group";
            EntityBeanObject newOwner = newBean.getEntityBeanObject(ownerField);
            EntityBeanObject newGroup = newBean.getEntityBeanObject(groupField);
            EntityBeanObject oldOwner = oldBean.getEntityBeanObject(ownerField);
            EntityBeanObject oldGroup = oldBean.getEntityBeanObject(groupField);
            boolean isCustomModule = (Entity.getByName(parent) instanceof SDModule && ((SDModule) Entity.getByName(parent)).isCustomModule());
            if (isCustomModule) {
                if (newOwner != null) {
                    operation = Objects.equals(APIContext.getLoggedInUserId(), newOwner.getLong("id")) ? (isAssign ? "pickup" : "markown") : (isAssign ? "assign" : "mark");
                } else if (newGroup != null) {
                    operation = isAssign ? "assign" : "mark";
                }
            } else {
                if (newOwner == null && newGroup == null) {
                    operation = isAssign ? "unassign" : "unmark";
                } else if (newOwner != null) {
                    operation = Objects.equals(APIContext.getLoggedInUserId(), newOwner.getLong("id")) ? (isAssign ? "pickup" : "markown") : (isAssign ? "assign" : "mark");
                } else {
                    operation = isAssign ? "assign" : "mark";
                }
            }
            // This reduces to: not an un-operation, and the parent is a request, problem or
            // change.
            if (!(operation.startsWith("un") || !("request".equals(parent) || "problem".equals(parent) || "change".equals(parent)))) {
                Long oldGroupId = oldGroup != null ? oldGroup.getId() : null;
                Long newGroupId = newGroup != null ? newGroup.getId() : null;
                Long oldOwnerId = oldOwner != null ? oldOwner.getId() : null;
                Long newOwnerId = newOwner != null ? newOwner.getId() : null;
                // Example: the old group 5 with owner 8 becoming group 5 with no owner matches the
                // first case and is recorded as an edit.
                if (((oldGroupId != null && Objects.equals(oldGroupId, newGroupId)) && (!Objects.equals(oldOwnerId, newOwnerId) && newOwnerId == null)) || ((oldOwnerId != null && Objects.equals(oldOwnerId, newOwnerId)) && (!Objects.equals(oldGroupId, newGroupId) && newGroupId == null))) {
                    operation = "edit";
                } else if (oldOwnerId != null && newOwnerId == null && newGroupId != null) {
                    splitAssignAndUpdateForHistory("owner", oldOwner.get("name").toString(), newdo, isAssign, parent);
                } else if (oldGroupId != null && newGroupId == null && newOwnerId != null) {
                    splitAssignAndUpdateForHistory("group", oldGroup.get("name").toString(), newdo, isAssign, parent);
                }
            }
        }
        return operation;
    }

    /**
     * Adds a TaskDetailsHistory row named "UPDATE_<parent>task", for example "UPDATE_requesttask",
     * plus a diff row that records the field going from its old name to null. The removed field's
     * history label is stored as removeFieldForAssignMark in the request so that later history
     * steps can see which field was split out.
     */
    private void splitAssignAndUpdateForHistory(String nullField, String prevValue, DataObject newdo, Boolean isAssign, String parent) throws DataAccessException {
        String colName, fieldName;
        if ("owner".equals(nullField)) {
            colName = isAssign ? "Owner" : marked_technician;
            fieldName = isAssign ? "OWNERID" : "MARKEDTECHNICIAN";
        } else {
            colName = isAssign ? "Group" : "Marked Group";
            fieldName = isAssign ? "GROUPID" : "MARKEDGROUP";
        }
        APIContext.getAPIRequest().setTransientValue("removeFieldForAssignMark", getTaskAttributeToKey(fieldName));
        Row historyRow = new Row("TaskDetailsHistory");
        historyRow.set("TASKID", newdo.getFirstValue("TaskDetails", "TASKID"));
        historyRow.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
        historyRow.set("OPERATION", "UPDATE_" + parent + "task");
        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        newdo.addRow(historyRow);
        Row historyDiffRow0 = new Row("TaskDetailsHistoryDiff");
        // The diff row is tied to the history row through HISTORYID, read from the row after it
        // was added to newdo.
        historyDiffRow0.set("HISTORYID", historyRow.get("HISTORYID"));
        historyDiffRow0.set("COLUMNNAME", colName);
        historyDiffRow0.set("CURRENT_VALUE", null);
        historyDiffRow0.set("PREV_VALUE", prevValue);
        newdo.addRow(historyDiffRow0);
    }

    /**
     * Collects what the authorization step needs: owner and group, parent name and id, the
     * effective operation and the navigation info. The navigation comes from authInfo when there
     * is one, convenience operations on non-standalone task fields are mapped through
     * checkConvenienceOperation, and owner and group come from transient values for direct
     * requests or are loaded by task id.
     */
    public HashMap<String, Object> setDetailsForAuthorization(APIRequest apiRequest, AuthInfo authInfo, Entity entity, EntityBeanObject eob) throws Exception {
        NavigationInfo navigationInfo = authInfo != null ? authInfo.parentInfo : apiRequest.navigationInfo;
        boolean isConvenienceOp = (apiRequest.convenienceOperationName != null);
        EntityOperation operation = (authInfo != null) ? authInfo.originalEntityOperation : apiRequest.operation;
        Field field = entity.getFieldByName(navigationInfo.getRefField().getName());
        if (apiRequest.entity.getName().endsWith("task") && (field == null || !field.isStandaloneCRUD())) {
            if (isConvenienceOp) {
                operation = TaskUtil.getInstance().checkConvenienceOperation(apiRequest, authInfo);
            }
        }
        if (authInfo != null && authInfo.isFromLinks() == false && operation != EntityOperation.GET) {
            // A parent bean with at most one key is asked for its description field before use.
            if (navigationInfo.getParentBean() != null && navigationInfo.getParentBean().length() <= 1) {
                navigationInfo.getParentBean().opt(EntityFields.getFieldByName(navigationInfo.getParentEntity(), "description"));
            }
        }
        String parentName = navigationInfo.getParentEntity().getName();
        Long parentId = navigationInfo.getEntityIdInPath(parentName);
        Object ownerObj = null;
        Object groupObj = null;
        Long id = null;
        if (eob != null) {
            id = eob.getId();
        } else if (apiRequest.entityId != null) {
            id = apiRequest.entityId;
        }
        // For a direct request on this entity, owner and group were stored as transient values
        // earlier, so no query is needed.
        if (apiRequest.entity == entity && !isConvenienceOp) {
            ownerObj = apiRequest.getTransientValue("OwnerId");
            groupObj = apiRequest.getTransientValue("GroupId");
        } else if (id != null) {
            // The _links operation uses the per-request cache in getTaskOwner instead of querying
            // again.
            JSONObject ownerGroupObj = (JSONObject) TaskUtil.getInstance().getTaskOwner(id, true, apiRequest, "_links".equals(apiRequest.convenienceOperationName));
            ownerObj = ownerGroupObj.opt("owner");
            groupObj = ownerGroupObj.opt("group");
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("ownerId", ownerObj);
        map.put("groupId", groupObj);
        map.put("parentName", parentName);
        map.put("parentId", parentId);
        map.put("operation", operation);
        map.put("navigationInfo", navigationInfo);

        return map;
    }

    /**
     * Decides which operation a convenience call is authorized as. History without a task id and
     * allowed values for created_by give error 4007. Allowed values, upload, images and allowed
     * values for fields count as UPDATE when an id exists (the parent id for allowed values, the
     * entity id for the others) and as ADD otherwise; any other call keeps the original operation.
     */
    public EntityOperation checkConvenienceOperation(APIRequest apiRequest, AuthInfo authInfo) throws SDPAPIException {
        String convenienceOperation = apiRequest.convenienceOperationName;
        NavigationInfo nv = apiRequest.navigationInfo;
        String contextParam = apiRequest.inputData.getContextParam();
        EntityOperation operation = (authInfo != null) ? authInfo.originalEntityOperation : apiRequest.operation;
        if (("history".equals(convenienceOperation) && apiRequest.entityId == null) || ("allowed_values".equals(convenienceOperation) && authInfo != null && authInfo.referringField.getName().equals("created_by"))) {
            throw new SDPAPIException(4007);
        }
        List<String> authConvenienceOperations = Arrays.asList("allowed_values", "upload", "images", "allowed_values_for_fields");
        if (authConvenienceOperations.contains(convenienceOperation)) {
            Long entityID = convenienceOperation.equals("allowed_values") ? nv.getParentId() : apiRequest.entityId;
            operation = (entityID != null) ? EntityOperation.UPDATE : EntityOperation.ADD;
        }
        return operation;
    }

    /**
     * The translated unit and status words used by getDayDiff, keyed by short names.
     */
    public Map getSummaryKeys() {
        Map<String, String> keys = new HashMap();
        keys.put("days", SDPAPIUtil.getI18NString("sdp.projects.daydiff.days"));
        keys.put("day", SDPAPIUtil.getI18NString("sdp.projects.daydiff.day"));
        keys.put("late", SDPAPIUtil.getI18NString("sdp.projects.daydiff.late"));
        keys.put("passed", SDPAPIUtil.getI18NString("sdp.projects.daydiff.passed"));
        keys.put("before", SDPAPIUtil.getI18NString("sdp.projects.daydiff.before"));
        keys.put("left", SDPAPIUtil.getI18NString("sdp.projects.daydiff.left"));
        keys.put("ontime", SDPAPIUtil.getI18NString("sdp.projects.daydiff.ontime"));
        keys.put("today", SDPAPIUtil.getI18NString("sdp.projects.daydiff.today"));
        keys.put("hours", SDPAPIUtil.getI18NString("sdp.projects.daydiff.hours"));
        keys.put("hour", SDPAPIUtil.getI18NString("sdp.projects.daydiff.hour"));
        keys.put("minutes", SDPAPIUtil.getI18NString("sdp.projects.daydiff.minutes"));
        keys.put("minute", SDPAPIUtil.getI18NString("sdp.projects.daydiff.minute"));
        return keys;
    }

    /**
     * Describes how far the actual end was from the planned end, in whole minutes: the larger unit
     * only when at least a day apart, otherwise hours and minutes. diff_key says late or passed
     * when behind and before or left when ahead, depending on isClosed. Missing or zero times give
     * an empty object.
     */
    public JSONObject getDayDiff(Long plannedEnd, Long actualEnd, Boolean isClosed) {
        String diffString = "";
        String timeDiffKey = null;
        Map<String, String> keys = getSummaryKeys();
        JSONObject daysDiff = new JSONObject();
        if (plannedEnd == null || plannedEnd == 0 || actualEnd == null || actualEnd == 0) {
            return daysDiff;
        }
        // Java division truncates toward zero. Example: finishing 90 minutes late gives -90, so
        // days 0, hours -1 and minutes -30, shown as "1 hour 30 minutes" with key late.
        Long timeDiff = ((plannedEnd - actualEnd) / 60000);
        Long days = timeDiff / 1440;
        Long hours = timeDiff / 60 % 24;
        Long minutes = timeDiff % 60;
        if (timeDiff <= -1) {
            if (days < 0) {
                diffString = Math.abs(days) + " " + ((Math.abs(days) > 1) ? keys.get("days") : keys.get("day"));
            } else {
                if (hours > 0 || hours < 0) {
                    diffString = Math.abs(hours) + " " + ((Math.abs(hours) > 1) ? keys.get("hours") : keys.get("hour"));
                }
                diffString += " " + Math.abs(minutes) + " " + ((Math.abs(minutes) > 1) ? keys.get("minutes") : keys.get("minute"));
            }
            timeDiffKey = isClosed ? keys.get("late") : keys.get("passed");
        } else if (timeDiff >= 1) {
            timeDiffKey = isClosed ? keys.get("before") : keys.get("left");
            if (days > 0) {
                diffString = days + " " + ((Math.abs(days) > 1) ? keys.get("days") : keys.get("day"));
            } else {
                if (hours > 0 || hours < 0) {
                    diffString = Math.abs(hours) + " " + ((Math.abs(hours) > 1) ? keys.get("hours") : keys.get("hour"));
                }
                diffString += " " + Math.abs(minutes) + " " + ((Math.abs(minutes) > 1) ? keys.get("minutes") : keys.get("minute"));
            }
        } else {
            diffString = isClosed ? keys.get("ontime") : keys.get("today");
        }
        daysDiff.put("diff", diffString.trim());
        daysDiff.put("diff_key", timeDiffKey);
        return daysDiff;
    }

    /**
     * Open tasks are measured against the current time and closed tasks against their actual end.
     * The result is attached as days_diff inside scheduled_end_time, which exists whenever the
     * result is non-empty because an empty result is returned when the scheduled end is missing.
     */
    public void addSummary(EntityBeanObject entityJSON) throws Exception {
        TaskBean bean = (TaskBean) entityJSON;
        Long actualEnd = bean.getActualEndTime() != null ? bean.getActualEndTime() : System.currentTimeMillis();
        Boolean isClosed = bean.getActualEndTime() != null;
        JSONObject daysDiff = getDayDiff(bean.getScheduledEndTime(), actualEnd, isClosed);
        if (daysDiff.length() != 0 && !daysDiff.isEmpty()) {
            JSONObject scheduleEnd = entityJSON.getJSONObject("scheduled_end_time");
            scheduleEnd.put("days_diff", daysDiff);
        }
    }

    /**
     * Builds a task-list path with no leading slash. Milestones and milestone templates are nested
     * under grandParentId, custom modules use their path name, and other modules use their plural
     * name. Example: a milestone gives "projects/3/milestones/9". Null inputs give an empty
     * string; an exception is logged and gives null.
     */
    public static String getTaskListUrl(String moduleName, Long itemId, Long grandParentId) throws Exception {
        String taskLink = "";
        try {
            if (moduleName != null && itemId != null) {
                if (moduleName.equalsIgnoreCase("milestone")) {
                    taskLink = "projects/" + grandParentId + "/milestones/" + itemId;
                } else if ("milestone_template".equals(moduleName)) {
                    taskLink = "project_templates/" + grandParentId + "/milestone_templates/" + itemId;
                } else if ((Entity.getByPath("/" + moduleName) instanceof SDModule) && (((SDModule) Entity.getByPath("/" + moduleName)).isCustomModule())) {
                    taskLink = moduleName + "/" + itemId;
                } else {
                    taskLink = Entity.getByName(moduleName).getPluralName() + "/" + itemId;
                }
            }
            return taskLink;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * The first map entry must be the header row of field names, so the map's iteration order must
     * put it first; an empty map fails. Each later entry adds the value in the identifier column,
     * or null for every entry when the header lacks that column.
     */
    public static List<Long> getIDListFromResultObject(Entity entity, Map<Long, Object[]> resultObj) {
        ArrayList<Long> ids = new ArrayList<>();
        List<Map.Entry<Long, Object[]>> resultList = new ArrayList<>(resultObj.entrySet());
        Object[] headerObject = resultList.get(0).getValue();
        int index = -1;
        for (int j = 0; j < headerObject.length; j++) {
            if (headerObject[j].equals(entity.getIdentifierField().getName())) {
                index = j;
                break;
            }
        }
        for (int i = 1; i < resultList.size(); i++) {
            Long id = (index != -1) ? (Long) resultList.get(i).getValue()[index] : null;
            ids.add(id);
        }
        return ids;
    }

    /**
     * Counts the task's comments in the database; any failure is printed and treated as having no
     * comment.
     */
    public boolean hasTaskComment(Long taskID) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToComment"));
            selectQuery.addSelectColumn(Column.getColumn("TaskToComment", "COMMENTID").count());
            selectQuery.setCriteria(new Criteria(Column.getColumn("TaskToComment", "TASKID"), taskID, QueryConstants.EQUAL));
            return DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns every status definition except the one that the $(closed_status) placeholder
     * resolves to, each as {"id": key}.
     */
    public JSONArray getPendingStatuses(Field field) throws Exception {
        HashMap map = (HashMap) StatusUtil.getInstance().getStatusDefinition(false);
        map.remove(((JSONObject) ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue("$(closed_status)", field, EntityOperation.UPDATE)).getLong("id"));
        JSONArray pendingTaskIds = new JSONArray();
        for (Object key : map.keySet()) {
            pendingTaskIds.put(new JSONObject().put("id", key));
        }
        return pendingTaskIds;
    }

    /**
     * Loads a task through the GET API. A null path is rebuilt with getFullPath. A generic "task"
     * under a parent path is switched to the parent's own task entity, found from the first path
     * segment; for example "/requests/7/tasks/42" looks up the entity at "/requests". A failed
     * call returns an empty bean instead of throwing.
     */
    public TaskBean getTaskBean(String taskEntityName, Long taskId, String reqPath, Long userId, Boolean skipAuth, HashMap transMap) throws Exception {
        if (reqPath == null) {
            reqPath = getFullPath(taskEntityName, taskId);
        }
        if ("task".equals(taskEntityName) && !reqPath.startsWith("/tasks")) {
            Entity entityName = Entity.getByPath("/" + reqPath.substring(1, reqPath.indexOf("/", 1)));
            taskEntityName = entityName.getFieldByName("tasks").getRefEntityName();
        }
        APIRequest req = (APIRequest) SDPAPIUtil.invokeGetAPI(taskEntityName, taskId, reqPath, userId, skipAuth, true, false, transMap);
        if (SDPAPIUtil.isAPICallSuccessfull(req)) {
            return (TaskBean) (req.er.getData());
        }
        return (TaskBean) EntityBeanObject.getNewBeanObject(Entity.getByName(taskEntityName));
    }

    public TaskBean getTaskBean(String taskEntityName, Long taskId, String reqPath, Long userId, Boolean skipAuth) throws Exception {
        return getTaskBean(taskEntityName, taskId, reqPath, userId, skipAuth, null);
    }

    /**
     * Returns the parent's tasks that never appear as CHILD_TASKID in any dependency row, that is,
     * tasks that depend on no other task.
     */
    public ArrayList<Long> getAllNonDependentModuleTaskIds(Long parentModuleID, String module) throws Exception {
        String[] moduleDetails = getTaskTableDetailsForModule(module);
        Criteria crit = new Criteria(Column.getColumn(moduleDetails[0], moduleDetails[1]), parentModuleID, QueryConstants.EQUAL);
        SelectQuery nonDepSubQuery = new SelectQueryImpl(Table.getTable("Task_Dependencies"));
        nonDepSubQuery.addSelectColumn(Column.getColumn("Task_Dependencies", "CHILD_TASKID"));
        crit = crit.and(new Criteria(Column.getColumn(moduleDetails[0], "TASKID"), new DerivedColumn("CHILD_TASKID", nonDepSubQuery), QueryConstants.NOT_IN));
        return getTaskIDsFromCriteria(moduleDetails[0], crit);
    }

    /**
     * Missing table data in the result gives an empty list.
     */
    private ArrayList<Long> getTaskIDsFromCriteria(String tableName, Criteria crit) throws Exception {
        ArrayList<Long> taskIDs = new ArrayList<>();
        DataObject dob = DataAccessUtil.getInstance().get(tableName, crit);
        if (dob.containsTable(tableName)) {
            Iterator iter = dob.getRows(tableName);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                taskIDs.add((Long) row.get("TASKID"));
            }
        }
        return taskIDs;
    }

    /**
     * Every parent mapping table and the description table are joined with left joins, so tasks
     * without a row in one of them are still returned. TASKID is also selected under the alias
     * "Taskid".
     */
    public SelectQueryImpl getTaskSelectQuery() throws Exception {
        SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
        taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID", "Taskid"));
        taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "*")); //No I18N

        taskQuery.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
        taskQuery.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*")); //No I18N

        taskQuery.addJoin(new Join("TaskDetails", "ProblemToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
        taskQuery.addSelectColumn(Column.getColumn("ProblemToTaskDetails", "*")); //No I18N

        taskQuery.addJoin(new Join("TaskDetails", "ChangeToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
        taskQuery.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "*")); //No I18N

        taskQuery.addJoin(new Join("TaskDetails", "ReleaseToTasks", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
        taskQuery.addSelectColumn(Column.getColumn("ReleaseToTasks", "*")); //No I18N

        taskQuery.addJoin(new Join("TaskDetails", "TaskToProjects", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
        taskQuery.addSelectColumn(Column.getColumn("TaskToProjects", "*")); //No I18N

        taskQuery.addJoin(new Join("TaskDetails", "TaskDescription", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
        taskQuery.addSelectColumn(Column.getColumn("TaskDescription", "*")); //No I18N

        return taskQuery;
    }

    /**
     * Only sets the criteria for one task; callers add the columns to write and run the update.
     */
    public UpdateQuery getTaskDetailsUpdateQuery(Long taskID) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("TaskDetails");
        updateQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskID, QueryConstants.EQUAL));
        return updateQuery;
    }

    /**
     * Renders an estimate in the current user's language; the locale comes from the thread and is
     * then adjusted per user. A non-null field limits the output to "days", "hours" or "minutes".
     * Example: 2 days and 3 hours with no field give "2 <day> 3 <hrs> ", which, unlike
     * getEstimatedEffortDisplayValue, is not trimmed; nothing to show gives "-".
     */
    public String getEstimatedEffortDisplayString(Long estimatedDays, Long estimatedHours, Long estimatedMinutes, String field) throws Exception {
        String returnStr = "";
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale userLocale = ResourcesUtil.getInstance().convertLocaleForSDP((Locale) MDHThreadLocal.get().get("LOCALE"));
        userLocale = ResourcesUtil.getInstance().getLocale(userID, userLocale);
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(userLocale);
        if (estimatedDays != null && estimatedDays > 0 && (field == null || "days".equals(field))) {
            returnStr += estimatedDays.toString() + " " + bnd.getString("sdp.contract.printView.day") + " ";
        }
        if (estimatedHours != null && estimatedHours > 0 && (field == null || "hours".equals(field))) {
            returnStr += estimatedHours.toString() + " " + bnd.getString("sdp.common.hrs") + " ";
        }
        if (estimatedMinutes != null && estimatedMinutes > 0 && (field == null || "minutes".equals(field))) {
            returnStr += estimatedMinutes.toString() + " " + bnd.getString("sdp.common.mins");
        }
        if ("".equals(returnStr)) {
            returnStr = "-";
        }
        return returnStr;
    }

    /**
     * Replaces the parent reference in a task response with the full parent bean from the
     * navigation info. Project, request, change and custom-module parents copy the parent bean.
     * For milestones reached through the milestone path, the milestone and project come from the
     * parent and grandparent; otherwise the project is the parent and the milestone is fetched
     * through a GET call.
     */
    public void fillparentdetails(JSONObject entityJSON) throws Exception {
        String parentEntity = (String) entityJSON.get("associated_entity");
        NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
        if (APIContext.getAPIRequest().entity.getName().contains("task")) {
            boolean isCustomModule = (Entity.getByName(parentEntity) instanceof SDModule && ((SDModule) Entity.getByName(parentEntity)).isCustomModule());
            if ("project".equals(parentEntity) || "request".equals(parentEntity) || "change".equals(parentEntity) || isCustomModule) {
                JSONObject responseJSON = navInfo.getParentBean();
                entityJSON.put(parentEntity, (responseJSON != JSONObject.NULL) ? responseJSON : entityJSON.getJSONObject(parentEntity));
            } else if ("milestone".equals(parentEntity)) {
                if ("milestone".equals(navInfo.getParentEntity().getName())) {//getting parent bean from GNI as we might use parent bean
                    entityJSON.put(parentEntity, navInfo.getParentBean());
                    entityJSON.put("project", navInfo.getGrandParentInfo().getParentBean());
                } else {
                    entityJSON.put("project", navInfo.getParentBean());
                    String reqPath = "/projects/" + navInfo.getParentId() + "/milestones/" + entityJSON.getJSONObject(parentEntity).getLong("id");
                    entityJSON.put(parentEntity, ((APIRequest) SDPAPIUtil.invokeGetAPI(parentEntity, entityJSON.getJSONObject(parentEntity).getLong("id"), reqPath, null, true, true, false, null)).er.getData());
                }
            }
        }
    }

    /**
     * Reads owner, title and status of a parent record, plus the stage for change and release and
     * the project for milestone; the module must be one of the listed keys. Owner or status values
     * of 0 or -1 are returned as missing. For requests the title comes from the joined WorkOrder
     * row, and TrashedRequest is the negation of ISPARENT.
     */
    public JSONObject getAssocEntityDetails(Long entityId, String module) throws Exception {
        HashMap map = new HashMap();
        // Array layout: table, id column, owner column, title column, status column, then the
        // optional stage or project column at index 5.
        map.put("request", new String[]{"WorkOrderStates", "WORKORDERID", "OWNERID", "TITLE", "STATUSID"});
        map.put("problem", new String[]{"Problem", "PROBLEMID", "OWNERID", "TITLE", "STATUSID"});
        map.put("change", new String[]{"ChangeDetails", "CHANGEID", "TECHNICIANID", "TITLE", "WFSTATUSID", "WFSTAGEID"});
        map.put("release", new String[]{"ReleaseDetails", "RELEASEID", "TECHNICIANID", "TITLE", "STATUSID", "STAGEID"});
        map.put("project", new String[]{"ProjectDetails", "PROJECTID", "OWNERID", "TITLE", "STATUSID"});
        map.put("milestone", new String[]{"MileStoneDetails", "MILESTONEID", "OWNERID", "TITLE", "STATUSID", "PROJECTID"});
        String[] tableDetails = (String[]) map.get(module);
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableDetails[0]));
        if ("request".equals(module)) {
            sqImpl.addJoin(new Join(tableDetails[0], "WorkOrder", new String[]{tableDetails[1]}, new String[]{tableDetails[1]}, 1));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder", tableDetails[1]));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder", tableDetails[3]));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        } else if ("change".equals(module) || "release".equals(module) || "milestone".equals(module)) {
            sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[5]));
            sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[3]));
        } else {
            sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[3]));
        }
        sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1]));
        sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[2]));
        sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[4]));
        sqImpl.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityId, QueryConstants.EQUAL));
        DataObject dataObj = DataAccessUtil.getInstance().get(sqImpl);
        JSONObject returnJSON = new JSONObject();
        if (dataObj.containsTable(tableDetails[0])) {
            Long ownerId = (Long) dataObj.getFirstValue(tableDetails[0], tableDetails[2]);
            ownerId = ((ownerId != null) && (ownerId != 0) && (ownerId != -1)) ? ownerId : null;
            Long statusID = (Long) dataObj.getFirstValue(tableDetails[0], tableDetails[4]);
            statusID = ((statusID != null) && (statusID != 0) && (statusID != -1)) ? statusID : null;
            String title = null;
            if ("request".equals(module)) {
                title = (String) dataObj.getFirstValue("WorkOrder", tableDetails[3]);
            } else {
                title = (String) dataObj.getFirstValue(tableDetails[0], tableDetails[3]);
            }
            returnJSON.put("Owner", (ownerId != null) ? ownerId : JSONObject.NULL);
            returnJSON.put("Title", title);
            returnJSON.put("Status", statusID);
            if ("milestone".equals(module)) {
                returnJSON.put("projectID", (Long) dataObj.getFirstValue(tableDetails[0], tableDetails[5]));
            }
            if ("change".equals(module) || "release".equals(module)) {
                returnJSON.put("Stage", (Long) dataObj.getFirstValue(tableDetails[0], tableDetails[5]));
            }
        }
        if ("request".equals(module)) {
            returnJSON.put("TrashedRequest", !((Boolean) dataObj.getFirstValue("WorkOrder", "ISPARENT")));
        }
        return returnJSON;
    }

    /**
     * Returns the mapping table and parent column that link tasks to a module's records; custom
     * modules use their tasks field's table and INSTANCE_ID_P_REF. Any other module returns null.
     */
    public String[] getTaskTableDetailsForModule(String module) throws Exception {
        Entity cmEntity = Entity.getByName(module);
        if (cmEntity instanceof SDModule && ((SDModule) cmEntity).isCustomModule()) {
            return new String[]{EntityFields.getFieldByName(cmEntity, "tasks").getTableName(), "INSTANCE_ID_P_REF"};
        }
        HashMap map = new HashMap();
        map.put("request", new String[]{"WorkOrderToTaskDetails", "WORKORDERID"});  //No I18N
        map.put("problem", new String[]{"ProblemToTaskDetails", "PROBLEMID"});  //No I18N
        map.put("change", new String[]{"ChangeToTaskDetails", "CHANGEID"});  //No I18N
        map.put("project", new String[]{"TaskToProjects", "PROJECTID"});    //No I18N
        map.put("milestone", new String[]{"TaskToProjects", "MILESTONEID"});   //No I18N
        map.put("release", new String[]{"ReleaseToTasks", "RELEASEID"});   //No I18N
        map.put("request_template", new String[]{"RequestTaskTemplate", "REQTEMPLATEID"});   //No I18N
        map.put("milestone_template", new String[]{"ProjectTaskTemplate", "MILESTONETEMPLATEID"});   //No I18N
        map.put("project_template", new String[]{"ProjectTaskTemplate", "PROJECTTEMPLATEID"});   //No I18N
        map.put("problem_template", new String[]{"ProblemTaskTemplate","PROBLEM_TEMPLATE_ID"});
        return (String[]) map.get(module);
    }

    /**
     * Returns a query over the module's mapping table joined to TaskDetails and limited to one
     * parent record, or null for modules without a mapping table. Custom-module tables join
     * through TASKID_C_REF.
     */
    public SelectQueryImpl getTaskModuleBaseSQL(Long entityId, String module) throws Exception {
        String[] tableDetails = getTaskTableDetailsForModule(module);
        if (tableDetails != null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableDetails[0]));
            boolean isCustomModule = (Entity.getByName(module) instanceof SDModule && ((SDModule) Entity.getByName(module)).isCustomModule());
            sql.addJoin(new Join(tableDetails[0], "TaskDetails", new String[]{isCustomModule ? "TASKID_C_REF" : "TASKID"}, new String[]{"TASKID"}, 2));
            Criteria crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityId, QueryConstants.EQUAL);
            sql.setCriteria(crit);
            return sql;
        }
        return null;
    }

    /**
     * Moves a request to the status configured for task-driven closing: Closed when the setting is
     * the Closed status, otherwise Resolved, acting as the system user. Returns true on success; a
     * failure is written to the system log with the reason and returns false, as does a null
     * request id.
     */
    public Boolean completeRequest(Long requestID, String closeDescription, String module, WorkOrderAPIUtil.INTERNAL_OPERATIONS operation) throws Exception {
        if (requestID != null) {
            Long requestStatusID = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEREQUESTSTATUS", "Task"));
            Long systemUserID = HdServiceDeskUtil.getInstance().getSystemUser();
            JSONObject invokeAPI_output = null;
            WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
            woBean.setUpdateReason(closeDescription);
            if (requestStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
                invokeAPI_output = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(requestID, systemUserID, HdServiceDeskUtil.getInstance().getStatusID("Closed"), woBean, true, null, operation);
            } else {
                invokeAPI_output = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(requestID, systemUserID, HdServiceDeskUtil.getInstance().getStatusID("Resolved"), woBean, true, null, operation);
            }
            if (invokeAPI_output.has("operation_status") && invokeAPI_output.getString("operation_status").equalsIgnoreCase(MessageType.SUCCESS.name())) {
                return true;
            } else if (invokeAPI_output.has("operation_status") && invokeAPI_output.getString("operation_status").equalsIgnoreCase(MessageType.FAILED.name())) {
                String message = "Cannot complete request. ";
                // Codes 4012 and 4003 are reported as unfilled mandatory fields; for other
                // failures the API's own message is used.
                if (invokeAPI_output.has("status_code") && (invokeAPI_output.get("status_code").equals((4012)) || invokeAPI_output.get("status_code").equals(4003))) {
                    message += "Mandatory fields are not filled";
                } else if (invokeAPI_output.has("message")) {
                    message += invokeAPI_output.getString("message");
                }
                message += "\nReason to complete : All the associated " + module + " are closed";
                ServiceDeskUtil.getInstance().populateSystemLog("REQUEST", "-", message, "-", 2, 2);
            }
        }
        return false;
    }

    /**
     * The task must exist, because the first TaskDetails row is read without a check.
     */
    public Long getTaskSiteID(Long taskID) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "SITEID"));
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskID, QueryConstants.EQUAL);
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        Long siteID = dob.getRow("TaskDetails").getLong("SITEID");
        return siteID;
    }

    /**
     * Tells whether a user may appear as having reacted on a task: the user must be an active
     * portal user mapped to one of the allowed sites. parentID is the task id. The allowed sites
     * are the parent site of the task's site; for a general task with no site, the parent sites of
     * the user's own sites; otherwise only a null entry.
     */
    public boolean validateProfilePicURLForTaskReactedBy(Long userID, String parentModule, Long parentID) throws Exception {
        DataObject taskDO = DataAccessUtil.getInstance().get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), parentID, QueryConstants.EQUAL));
        Long assocEntitySite = taskDO.getRow("TaskDetails").getLong("SITEID");
        ArrayList siteIds = new ArrayList();
        if (assocEntitySite == null) {
            if ("general".equals(parentModule)) {
                for (Object site : SiteUtil.getInstance().getUserSites(MDHThreadLocal.getUserId(), "SDP_REQUEST").keySet()) {
                    siteIds.add(TechSiteMappingUtil.getInstance().getParentSiteID((Long) site));
                }
                // A parent site of 0 among the user's sites also allows tasks without a site, so
                // null is added.
                if (siteIds.contains(0L)) {
                    siteIds.add(null);
                }
            } else {
                siteIds.add(null);
            }
        } else {
            siteIds.add(TechSiteMappingUtil.getInstance().getParentSiteID(assocEntitySite));
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
        sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        Criteria showingActiveTechniciansCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        Criteria finalCriteria = showingActiveTechniciansCriteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL));
        // Only a general task for a user without sites leaves the list empty; then the site filter
        // is dropped.
        if (!siteIds.isEmpty()) {
            sq.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
            finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteIds.toArray(), QueryConstants.IN));
        }
        sq.setCriteria(finalCriteria);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if (dob.isEmpty() == false) {
            return true;
        }
        return false;
    }

    /**
     * The user qualifies through project-level rules or, failing those, by being the task's owner.
     */
    public boolean validateProfilePicURLForProjectTaskReactedBy(Long userID, Long projectID, Long taskID) throws Exception {
        boolean isValid = ProjectUtil.getInstance().validateProfilePicURLForProjReactedBy(userID, projectID);
        if (isValid == false) {
            isValid = userID.equals(CommentUtil.getInstance().getOwnerId("task", taskID)[0]);
        }
        return isValid;
    }

    /**
     * The user qualifies through milestone-level rules or, failing those, by being the task's
     * owner.
     */
    public boolean validateProfilePicURLForMilestoneTaskReactedBY(Long userID, Long milestoneID, Long projectID, Long taskID) throws Exception {
        boolean isValid = ProjectUtil.getInstance().validateProfilePicURLForMilestoneReactedBy(userID, milestoneID, projectID);
        if (isValid == false) {
            isValid = CommentUtil.getInstance().getOwnerId("task", taskID)[0].equals(userID);
        }
        return isValid;
    }

    /**
     * Returns the task's owner, and its group when asked, as an object with "owner" and "group"
     * keys; a missing task gives an empty object. Link calls keep the first result in the
     * request's ownerForLinks value, and later link calls in the same request return that object.
     */
    public JSONObject getTaskOwner(Long taskID, Boolean isGroupNeeded, APIRequest apiRequest, Boolean fromLinks) throws Exception {
        if (fromLinks != null && fromLinks) {
            Object obj = apiRequest.getTransientValue("ownerForLinks");
            if (obj != null) {
                return (JSONObject) obj;
            }
            JSONObject ownerObj = getTaskOwner(taskID, isGroupNeeded, null, null);
            apiRequest.setTransientValue("ownerForLinks", ownerObj);
            return ownerObj;
        }
        JSONObject obj = new JSONObject();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));
        if (isGroupNeeded) {
            sql.addSelectColumn(Column.getColumn("TaskDetails", "GROUPID"));
        }
        sql.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskID, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("TaskDetails")) {
            obj.put("owner", dob.getFirstValue("TaskDetails", "OWNERID"));
            if (isGroupNeeded) {
                obj.put("group", dob.getFirstValue("TaskDetails", "GROUPID"));
            }
        }
        return obj;
    }

    /**
     * Builds a partial bean holding the entity's partial fields from the given JSON and then
     * stores that JSON as the parent bean, or grandparent bean, of the current request's
     * navigation. A project under a milestone path is read from the grandparent bean, a request's
     * title is read from "subject", and a problem uses the current parent bean unless a
     * grandparent is requested.
     */
    public EntityBeanObject getPartialDataFromEntityJSON(Entity entity, EntityBeanObject entityJSON, NavigationInfo navInfo, Boolean isGrandParent) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        if (navInfo == null) {
            navInfo = apiRequest.navigationInfo;
        }
        if (entity.getName().equals("project") && navInfo.getParentEntity().getName().equals("milestone")) {
            entityJSON = navInfo.getGrandParentInfo().getParentBean();
        }
        EntityBeanObject beanObj = entity.getNewBeanObject();
        beanObj.setPartialObject(true);
        if ("problem".equals(entity.getName()) && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentBean() != null && !isGrandParent) {
            entityJSON = apiRequest.navigationInfo.getParentBean();
        }
        for (Field field : partialFields) {
            String fieldName = "title".equals(field.getName()) && "request".equals(entity.getName()) ? "subject" : field.getName();
            Object value = entityJSON.opt(fieldName);
            beanObj.put(fieldName, value);
        }
        // The milestone bean is put back before the write-back below, so a project lookup does not
        // replace the stored parent bean.
        if (entity.getName().equals("project") && navInfo.getParentEntity().getName().equals("milestone")) {
            entityJSON = navInfo.getParentBean();
        }
        if (isGrandParent) {
            apiRequest.navigationInfo.getGrandParentInfo().setParentBean(entityJSON);
        } else {
            apiRequest.navigationInfo.setParentBean(entityJSON);
        }
        return beanObj;
    }

    /**
     * The task must be mapped, because the first row of the custom module's mapping table is read
     * without a check.
     */
    public Long getParentIdForCMTask(String module, Long taskId) throws Exception {
        String tableName = EntityFields.getFieldByName(Entity.getByName(module), "tasks").getTableName();
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.setCriteria(new Criteria(Column.getColumn(tableName, "TASKID_C_REF"), taskId, QueryConstants.EQUAL));
        sql.addSelectColumn(Column.getColumn(tableName, "TASKID_C_REF"));
        sql.addSelectColumn(Column.getColumn(tableName, "INSTANCE_ID_P_REF"));
        Long parentId = DataAccessUtil.getInstance().get(sql).getFirstRow(tableName).getLong("INSTANCE_ID_P_REF");
        return parentId;
    }

    /**
     * Looks up a label in this order: a standard task field, the close_as_complete option (whose
     * wording depends on the flag), then a custom task field. Unknown names return null.
     */
    public String getTaskFieldDispName(String fieldName, boolean transfromEntity) {
        if (Entity.getByName("task").getFieldByName(fieldName) != null) {
            return Entity.getByName("task").getFieldByName(fieldName).getDisplayValue();
        } else if (fieldName.equalsIgnoreCase("close_as_complete")) {
            return transfromEntity ? SDPAPIUtil.getI18NString("sdp.selfservice.task.closedstatus") : SDPAPIUtil.getI18NString("sdp.task.closingrules.taskcompletionstatus");
        } else {
            Field field = UDFValueHandler.getDynamicField((EntityFields.getFieldByName(Entity.getByName("task"), "udf_fields")), fieldName);
            if (field != null) {
                return field.getDisplayValue();
            }
        }
        return null;
    }

    /**
     * Removes the group and marked_group entries from a filter criteria array, and also account
     * entries for base_task in MSP or SCP setups. The array is changed in place and the same
     * object is returned; JSON null is passed through unchanged.
     */
    public Object removeGroupCritInFilter(Object critObj, String associatedModule) {
        //removing group criteria in task frontend filter
        if (!JSONObject.NULL.equals(critObj)) {
            JSONArray arr = (JSONArray) critObj;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                Object field = obj.opt("field");
                if (field.equals("group") || field.equals("marked_group") || ((ServiceDeskUtil.isMSPOrSCP()) && (("base_task").equals(associatedModule) && field.equals("account")))) {
                    arr.remove(i);
                    // JSONArray.remove shifts later entries down by one, so the index steps back
                    // to check the entry that moved into this slot.
                    i--;
                }
            }
        }
        return critObj;
    }
    
    /**
     * Returns the modules the user may pick tasks from, always starting with general. Project and
     * milestone are added together when the projects tab is allowed, followed by change, release,
     * request and problem as the user's roles allow.
     */
    public JSONObject[] getAllowedModules() throws Exception {
        ArrayList<JSONObject> moduleList = new ArrayList<>();
        JSONObject gen = new JSONObject();
        gen.put("id", "general");
        gen.put("name", SDPAPIUtil.getI18NString("sdp.admin.settings.general"));
        moduleList.add(gen);
        if (ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
            JSONObject proj = new JSONObject();
            proj.put("id", "project");
            proj.put("name", SDPAPIUtil.getI18NString("sdp.project.heading.project"));
            JSONObject mile = new JSONObject();
            mile.put("id", "milestone");
            mile.put("name", SDPAPIUtil.getI18NString("sdp.project.heading.milestone"));
            moduleList.add(proj);
            moduleList.add(mile);
        }
        if (AccessTheChange.getInstance().toAccessChangeModule()) {
            JSONObject chg = new JSONObject();
            chg.put("id", "change");
            chg.put("name", SDPAPIUtil.getI18NString("common.change"));
            moduleList.add(chg);
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases")) {
            JSONObject rel = new JSONObject();
            rel.put("id", "release");
            rel.put("name", SDPAPIUtil.getI18NString("common.release"));
            moduleList.add(rel);
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
            JSONObject req = new JSONObject();
            req.put("id", "request");
            req.put("name", SDPAPIUtil.getI18NString("sdp.request.requesttab"));
            moduleList.add(req);
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems")) {
            JSONObject prob = new JSONObject();
            prob.put("id", "problem");
            prob.put("name", SDPAPIUtil.getI18NString("sdp.problem.problemtab"));
            moduleList.add(prob);
        }
        int i = 0;
        JSONObject[] modules = new JSONObject[moduleList.size()];
        for (Object module : moduleList) {
            modules[i++] = (JSONObject) module;
        }
        return modules;
    }

    /**
     * Builds criteria for tasks that are not completed. Under the "closed" closing rule that means
     * any status other than Closed; otherwise, any status outside the non-pending statuses. With
     * changingToUser, only general, request, problem, change and release tasks are included.
     */
    public Criteria getCriteriaForOwnerUpdate(boolean changingToUser) throws Exception {
        boolean onlyClosedStatus = "closed".equals(TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus());
        Criteria criteria = null;
        if (onlyClosedStatus) {
            Long statusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            criteria = new Criteria(Column.getColumn("TaskDetails", "STATUSID"), statusID, QueryConstants.NOT_EQUAL);
        } else {
            Criteria statusCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.FALSE, QueryConstants.EQUAL);
            DataObject statusDO = DataAccessUtil.getInstance().get("StatusDefinition", statusCrit);
            Iterator statusIt = statusDO.getRows("StatusDefinition");
            ArrayList statusIdList = new ArrayList();
            while (statusIt.hasNext()) {
                Row statusRow = (Row) statusIt.next();
                statusIdList.add((Long) statusRow.get("STATUSID"));
            }
            statusCrit = new Criteria(Column.getColumn("TaskDetails", "STATUSID"), statusIdList.toArray(), QueryConstants.NOT_IN);
            Criteria moduleCriteria = null;
            if (changingToUser) {
                moduleCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"general", "request", "problem", "change", "release"}, QueryConstants.IN);
            }
            criteria = SDPAPIUtil.mergeCriteria(statusCrit, moduleCriteria, true);
        }
        return criteria;
    }

    /**
     * Sets or clears DELETEDTIME on every task linked to the given parents in one UPDATE with a
     * subquery. Trashing uses the current time, and restoring writes null.
     */
    public void handleTrashForTask(Long[] parentIds, Entity entity, boolean isTrash) throws Exception {
        Long deletedTime = isTrash ? System.currentTimeMillis() : null;
        String mappingTable = entity.getFieldByName("tasks").getTableName();
        String mappingField = entity.getIdentifierField().getColumnName();

        SelectQuery taskQuery = new SelectQueryImpl(Table.getTable(mappingTable));
        taskQuery.addSelectColumn(Column.getColumn(mappingTable, "TASKID"));
        taskQuery.setCriteria(new Criteria(Column.getColumn(mappingTable, mappingField), parentIds, QueryConstants.IN));

        DerivedColumn dt = new DerivedColumn("TASKID", taskQuery);

        UpdateQuery updateQuery = new UpdateQueryImpl("TaskDetails");
        updateQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), dt, QueryConstants.IN));
        updateQuery.setUpdateColumn("DELETEDTIME", deletedTime);
        DataAccessUtil.getInstance().update(updateQuery);
    }

    //keeps only the highest group ID per group name so that duplicate groups are not repeated
    public Criteria getUniqueGroupCriteriaForTask(Criteria baseCrit) throws Exception {
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        // Example: two groups named "Network" with ids 10 and 14 give a grouped maximum of 14, so
        // only 14 passes the IN criteria.
        subQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID").maximum());
        subQuery.setCriteria(baseCrit);
        subQuery.setGroupByClause(new GroupByClause(Collections.singletonList(Column.getColumn("QueueDefinition", "QUEUENAME"))));
        // MDHSettings adjusts the subquery before it is wrapped as a derived column.
        MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
        DerivedColumn derivedColumn = new DerivedColumn("QUEUEID", subQuery);
        return new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), derivedColumn, QueryConstants.IN);
    }

    /**
     * Rewrites the task's image links after the task moves between milestones of a project. Old
     * and new paths are built with or without the milestone segment, and nothing happens when they
     * match. Example: milestone 5 to 6 turns "/projects/1/milestones/5/tasks/9" into
     * "/projects/1/milestones/6/tasks/9". The description is always rewritten; comments, worklogs
     * and history are rewritten only when isNavInfoChanged is false.
     */
    public void updateInlineImageURL(EntityBeanObject oldBean, EntityBeanObject newBean, Long projectId, Long taskId, Boolean isNavInfoChanged) throws Exception {
        Long newMilestoneID = newBean.isNull("milestone") ? null : newBean.getJSONObject("milestone").getLong("id");
        Long oldMilestoneID = (oldBean != null && !oldBean.isNull("milestone")) ? oldBean.getJSONObject("milestone").getLong("id") : null;
        String oldReqPath = (oldMilestoneID != null) ? "/projects/" + projectId + "/milestones/" + oldMilestoneID + "/tasks/" + taskId : "/projects/" + projectId + "/tasks/" + taskId;
        String newReqPath = (newMilestoneID != null) ? "/projects/" + projectId + "/milestones/" + newMilestoneID + "/tasks/" + taskId : "/projects/" + projectId + "/tasks/" + taskId;

        if (oldReqPath.equals(newReqPath)) {
            return;
        }

        // A task without a description skips the description update.
        String taskDesc = newBean.optString("description", null);
        if (taskDesc != null) {
            UpdateQuery updateQuery = new UpdateQueryImpl("TaskDescription");
            updateQuery.setCriteria(new Criteria(Column.getColumn("TaskDescription", "TASKID"), taskId, QueryConstants.EQUAL));
            // replaceAll reads the old path as a regular expression; these paths contain only
            // slashes, letters and digits, so it matches literally.
            updateQuery.setUpdateColumn("DESCRIPTION", taskDesc.replaceAll(oldReqPath, newReqPath));
            DataAccessUtil.getInstance().update(updateQuery);
        }

        // comments, worklogs and history are left untouched when the navigation info has changed
        if (isNavInfoChanged) {
            return;
        }

        // update the image URL in comment section
        SelectQuery commentQuery = new SelectQueryImpl(Table.getTable("CommentImages"));
        commentQuery.addSelectColumn(Column.getColumn("Comments", "COMMENTID"));
        commentQuery.addSelectColumn(Column.getColumn("Comments", "COMMENT"));

        commentQuery.addJoin(new Join("CommentImages", "Comments", new String[]{"COMMENTID"}, new String[]{"COMMENTID"}, 2));
        commentQuery.addJoin(new Join("Comments", "TaskToComment", new String[]{"COMMENTID"}, new String[]{"COMMENTID"}, 2));
        commentQuery.setCriteria(new Criteria(Column.getColumn("TaskToComment", "TASKID"), taskId, QueryConstants.EQUAL));

        DataObject dob = DataAccessUtil.getInstance().get(commentQuery);

        if (dob.containsTable("Comments")) {
            Iterator commentIt = dob.getRows("Comments");
            while (commentIt.hasNext()) {
                Row commentRow = (Row) commentIt.next();
                String commentContent = commentRow.getString("COMMENT");
                // Only comments that contain the old path are marked changed, so the single update
                // afterwards writes just those rows.
                if (commentContent.contains(oldReqPath)) {
                    commentContent = commentContent.replaceAll(oldReqPath, newReqPath);
                    commentRow.set("COMMENT", commentContent);
                    dob.updateRow(commentRow);
                }
            }
            DataAccessUtil.getInstance().update(dob);
        }

        // update the image URL in worklogs section
        SelectQuery worklogQuery = new SelectQueryImpl(Table.getTable("ChargesImages"));
        worklogQuery.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID"));
        worklogQuery.addSelectColumn(Column.getColumn("ChargesTable", "DESCRIPTION"));

        worklogQuery.addJoin(new Join("ChargesImages", "ChargesTable", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 2));
        worklogQuery.addJoin(new Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 2));
        worklogQuery.setCriteria(new Criteria(Column.getColumn("TaskToCharge", "TASKID"), taskId, QueryConstants.EQUAL));

        DataObject worklogDOB = DataAccessUtil.getInstance().get(worklogQuery);

        if (worklogDOB.containsTable("ChargesTable")) {
            Iterator worklogIt = worklogDOB.getRows("ChargesTable");
            while (worklogIt.hasNext()) {
                Row worklogRow = (Row) worklogIt.next();
                String worklogContent = worklogRow.getString("DESCRIPTION");
                // Only worklogs that contain the old path are marked changed before the single
                // update below.
                if (worklogContent.contains(oldReqPath)) {
                    worklogContent = worklogContent.replaceAll(oldReqPath, newReqPath);
                    worklogRow.set("DESCRIPTION", worklogContent);
                    worklogDOB.updateRow(worklogRow);
                }
            }
            DataAccessUtil.getInstance().update(worklogDOB);
        }

        // update the image URL in audit history section
        SelectQuery historyQuery = new SelectQueryImpl(Table.getTable("ProjectHistory"));
        historyQuery.addSelectColumn(Column.getColumn("ProjectHistory", "HISTORYID"));
        historyQuery.addSelectColumn(Column.getColumn("ProjectHistoryDiff", "HISTORYDIFFID"));
        historyQuery.addSelectColumn(Column.getColumn("ProjectHistoryDiff", "CURRENT_VALUE"));
        historyQuery.addSelectColumn(Column.getColumn("ProjectHistoryDiff", "PREV_VALUE"));

        historyQuery.addJoin(new Join("ProjectHistory", "ProjectHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, 2));
        // The criteria match diff rows where either value holds the old path, so each value is
        // checked again and replaced on its own below.
        Criteria crit = new Criteria(Column.getColumn("ProjectHistoryDiff", "CURRENT_VALUE"), "*" + oldReqPath + "*", QueryConstants.LIKE);
        crit = crit.or(new Criteria(Column.getColumn("ProjectHistoryDiff", "PREV_VALUE"), "*" + oldReqPath + "*", QueryConstants.LIKE));
        historyQuery.setCriteria(SDPAPIUtil.mergeCriteria(crit, new Criteria(Column.getColumn("ProjectHistory", "TASKID"), taskId, QueryConstants.EQUAL)));

        DataObject historyDOB = DataAccessUtil.getInstance().get(historyQuery);

        if (historyDOB.containsTable("ProjectHistoryDiff")) {
            Iterator historyIt = historyDOB.getRows("ProjectHistoryDiff");
            while (historyIt.hasNext()) {
                Row historyRow = (Row) historyIt.next();
                String currentValue = historyRow.getString("CURRENT_VALUE");
                String prevValue = historyRow.getString("PREV_VALUE");
                // A row is marked for update only when one of its two values was rewritten.
                boolean isUpdated = false;

                if (currentValue != null && currentValue.contains(oldReqPath)) {
                    currentValue = currentValue.replaceAll(oldReqPath, newReqPath);
                    historyRow.set("CURRENT_VALUE", currentValue);
                    isUpdated = true;
                }

                if (prevValue != null && prevValue.contains(oldReqPath)) {
                    prevValue = prevValue.replaceAll(oldReqPath, newReqPath);
                    historyRow.set("PREV_VALUE", prevValue);
                    isUpdated = true;
                }

                if (isUpdated) {
                    historyDOB.updateRow(historyRow);
                }
            }
            DataAccessUtil.getInstance().update(historyDOB);
        }
    }

}
