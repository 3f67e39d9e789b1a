/*
 * Holds the worklog (time entry) helpers used by the v3 API: time arithmetic, parent lookups,
 * summary totals, owner defaults and history formatting. One shared instance is resolved once
 * through a pluggable utility lookup, so a registered subclass can override any method, including
 * the empty MSP hooks near the end. Many methods read the current request from APIContext, so they
 * need an API request in progress. Durations are in milliseconds and use either plain wall-clock
 * arithmetic or operational-hours calculators that need the parent's site and group from
 * getParentSiteAndGroupID. Summary and existence queries find a worklog's owner through the
 * mapping arrays from getWorkLogToEntityMappingTableDetails, whose element order callers index
 * directly.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.WorklogRuleValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorklogUtil
{
	private static WorklogUtil instance;
	private static Logger logger = Logger.getLogger(WorklogUtil.class.getName());
	
	/**
	 * Returns the instance built by the holder class; because the holder is initialised only on
	 * first access, the utility lookup runs lazily and once, with class loading guarding it. If
	 * that lookup throws, the error is only logged and this returns null.
	 */
	public static WorklogUtil getInstance() throws Exception
	{
		return ObjectHolder.instance;
	}
	private static class ObjectHolder
	{
		public static WorklogUtil instance;
		static {
			try {
				ServiceDeskUtil.getInstance();
				// A class registered under WORKLOGAPI_UTIL replaces the default, which is how
				// overriding subclasses get in; a plain WorklogUtil is the fallback when nothing
				// is registered.
				instance = ((WorklogUtil)ServiceDeskUtil.getUtilClassInstance("WORKLOGAPI_UTIL", null));
				if (instance == null) {
					instance = new WorklogUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for WorklogUtil:", e);
			}
		}
	}
	
	/**
	 * The bean is ignored; the answer depends only on the parent entity of the current request.
	 */
	public Boolean isNullTimeEntryAllowed(EntityBeanObject currentBean)
	{
		return isNullTimeEntryAllowed();
	}
	public Boolean isNullTimeEntryAllowed()
	{
		try
		{
			// Reads the allowNullTimeEntry setting for the worklogs field of the parent entity in
			// the navigation path. Any failure, such as a request with no navigation info, is
			// logged and treated as not allowed.
			return this.isConfigSupported("allowNullTimeEntry", APIContext.getAPIRequest().navigationInfo.getParentEntity().getName(), "worklogs");
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while fetching AllowNullTimeEntry from Global Config", ex);
			return false;
		}
	}
	
	/**
	 * Returns null for a null duration; otherwise formats the TIMEDIFF display JSON as "<hours>
	 * Hrs <minutes> Mins", for example "2 Hrs 30 Mins", the same shape translateTimeSpent later
	 * parses.
	 */
	public String getTimeSpentDisplayString(Long milliSecTime, Field field) throws Exception
	{
		String dispVal = null;
		if(milliSecTime != null)
		{
			JSONObject timeSpentJSON = (JSONObject) FieldType.TIMEDIFF.getValueToDisplay((Object)milliSecTime, field);
			dispVal = timeSpentJSON.getString("hours") + " Hrs " +timeSpentJSON.getString("minutes") + " Mins";
		}
		return dispVal;
	}

	/**
	 * With non-operational hours included the result is the raw difference, e.g. start 1000 and
	 * end 3601000 give 3600000 ms (one hour). Otherwise only operational hours for the given site
	 * and group are counted, so the same span overnight can yield less or zero.
	 */
	public Long calculateTimeSpent(Long startTime, Long endTime, boolean includeNonOpHrs, Long parentSiteID, Long parentGrpId)
	throws Exception 
	{
		// time taken is in millis
		Long calcTimeSpent = 0L;
		if (includeNonOpHrs) {
			calcTimeSpent = endTime - startTime;
		} else {
			calcTimeSpent = WorkOrderTimerUtil.getInstance().getOperationalHours(startTime, endTime, parentSiteID, parentGrpId, false, false, false);
		}
		return calcTimeSpent;
	}
	/**
	 * Inverse of calculateTimeSpent going forward: plain addition when non-operational hours
	 * count, else SLAUtil walks the duration through operational hours for the site and group, so
	 * the end can land on a later working day.
	 */
	public Long calculateEndTime(Long startTime, Long timeSpent, boolean includeNonOpHrs, Long parentSiteID, Long parentGrpId) throws Exception {
		Long endTime = null;
		if (includeNonOpHrs)
			endTime = startTime + timeSpent;
		else
			endTime = SLAUtil.getInstance().findTime(startTime, timeSpent, parentSiteID, parentGrpId, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
		return endTime;
	}
	/**
	 * Mirror of calculateEndTime going backward: plain subtraction, or the operational-hours walk
	 * started at endTime with the duration negated.
	 */
	public Long calculateStartTime(Long endTime, Long timeSpent, boolean includeNonOpHrs, Long parentSiteID, Long parentGrpId) throws Exception {
		Long startTime = null;
		if (includeNonOpHrs)
			startTime = endTime - timeSpent;
		else
			startTime = SLAUtil.getInstance().findTime(endTime, -timeSpent, parentSiteID, parentGrpId, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, true);
		return startTime;
	}
	
	/**
	 * Finds the task a worklog is charged to through TaskToCharge, keyed by CHARGEID; null when
	 * the worklog is not linked to a task.
	 */
	public Long getParentTaskID(Long worklogID) throws Exception{
		return getTaskIDMilestoneID(worklogID, "TaskToCharge", "TASKID", "CHARGEID");
	}
	/**
	 * Finds the milestone of a task through TaskToProjects, keyed by TASKID; null when there is no
	 * row.
	 */
	public Long getParentMilestoneID(Long taskID) throws Exception{
		return getTaskIDMilestoneID(taskID, "TaskToProjects", "MILESTONEID", "TASKID");
	}
	
	/**
	 * Shared single-row lookup: selects every column of the table, filters on entityIDColumn
	 * against entityID and returns selectColumn from the first row, or null when nothing matched.
	 */
	public Long getTaskIDMilestoneID(Long entityID, String table, String selectColumn, String entityIDColumn) throws Exception
	{
		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		sq.setCriteria(new Criteria(Column.getColumn(table, entityIDColumn), entityID, 0));
		DataObject dob=com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
		if(dob.isEmpty())
		{
			return null;
		}
		else
		{
			return (Long) dob.getFirstValue(table, selectColumn);
		}
	}
	
	/**
	 * Get SiteID and GroupID of the current parent entity
	 * @return HashMap having SiteID and GroupID 
	 * @throws Exception
	 */
	public HashMap<String, Long> getParentSiteAndGroupID(Long userId) throws Exception
	{
		// Returns null outright for standalone worklog paths, where there is no parent entity to
		// take a site or group from.
		if(APIContext.getAPIRequest().firstTokenInPath.equals("worklogs"))
		{
			return null;
		}
		NavigationInfo navInfo = APIContext.getNavigationInfo();
		// Both keys start as null so callers always find them present, even on the early return
		// below.
		HashMap<String, Long> siteGrpMap=new HashMap<>();
		siteGrpMap.put("site", null);
		siteGrpMap.put("group", null);
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null) {
			// When the top-level module has no site field that refers to the site entity, the map
			// goes back with both values null.
			Field siteField = SDModuleUtil.getModuleDetailByApiPluralName(apiRequest.firstTokenInPath).getFieldByName("site");
			if(siteField == null ||	!(siteField.getRefEntity() !=null && "site".equals(siteField.getRefEntityName()))) {
				return siteGrpMap;
			}
		}
		
		EntityBeanObject parentBean = navInfo.getParentBean();
		
		// The parent bean is used only when it carries both keys; a JSON null for either leaves
		// that entry null. Unlike the query path below, this group is not checked against the
		// user's queues.
		if(parentBean.has("group") && parentBean.has("site"))
		{
			if(parentBean.get("site")!= JSONObject.NULL){
				siteGrpMap.put("site" ,parentBean.getJSONObject("site").getLong("id"));
			}
			if(parentBean.get("group")!= JSONObject.NULL){
				siteGrpMap.put("group" ,parentBean.getJSONObject("group").getLong("id"));
			}
			return siteGrpMap;
		}
		
		// Fallback: query the parent's own table by its identifier column for SITEID and the group
		// column.
		Field identifierField = navInfo.getParentEntity().getIdentifierField();
		String parentTableName = identifierField.getTableName();
		String identifierColName = identifierField.getColumnName();;
		Long parentID = navInfo.getParentId();
		String groupTableName = parentTableName;
		String columnForGroup = "GROUPID";
		
		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable(parentTableName));
		sq.addSelectColumn(Column.getColumn(parentTableName, identifierColName));
		sq.addSelectColumn(Column.getColumn(parentTableName, "SITEID"));
		// Requests and problems keep the group on the table of their group field, so it is
		// left-joined on the identifier column; other parents read GROUPID straight from their own
		// table.
		if(parentTableName.equalsIgnoreCase("WorkOrder") || parentTableName.equalsIgnoreCase("Problem"))
		{
			Field groupField = navInfo.getParentEntity().getFieldByName("group");
			groupTableName = groupField.getTableName();
			columnForGroup = groupField.getColumnName();
			sq.addJoin(new Join(parentTableName, groupTableName, new String[]{identifierColName}, new String[]{identifierColName}, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(groupTableName, identifierColName));
			sq.addSelectColumn(Column.getColumn(groupTableName, columnForGroup));
		}
		else
		{
			sq.addSelectColumn(Column.getColumn(parentTableName, columnForGroup));;
		}
		sq.setCriteria(new Criteria(Column.getColumn(parentTableName, identifierColName), parentID, 0));
		DataObject dob=com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
		siteGrpMap.put("site", (Long)dob.getFirstValue(parentTableName, "SITEID"));
		Long groupId = null;
		// In the non-joined case the group table is the parent table itself, so this check also
		// covers parents that store GROUPID directly.
		if(dob.containsTable(groupTableName))
		{
			groupId = (Long) dob.getFirstValue(groupTableName, columnForGroup);
			// Only keep the group if the user is a member of it
			if(groupId != null) {
				// The group is dropped unless it is among the queue keys of the given user, so
				// operational hours are figured only with groups the user belongs to.
				if(!QueueUtil.getInstance().getQueuesOfTech(userId).containsKey(groupId)) {
					groupId = null;
				}
			}
		}
		siteGrpMap.put("group", groupId);
		return siteGrpMap;
	}
	/**
	 * Builds the summary response for a module's worklogs: total time spent plus, where allowed,
	 * cost totals. Task variants whose names end in "_task" are folded into "task" so they share
	 * its mapping table.
	 */
	public APIResult getSummary(String module, Long moduleId) throws Exception
	{
		module = module.endsWith("_task") ? "task" : module;
		APIRequest apiRequest = APIContext.getAPIRequest();
		SelectQuery sql = getSelectQueryForSummary(module, moduleId,apiRequest);
		
		CVTableModelImpl model = (CVTableModelImpl)(HdAdminSelectQueryUtil.getInstance().getCVModel(sql));
		JSONObject summaryJSON = new JSONObject();
		// Column 0 is the TIMESPENT sum; a null sum, when no worklog matched, is reported as zero
		// hours and zero minutes.
		if (model.getValueAt(0, 0) != null) {
			summaryJSON.put("time_spent", com.calvodex.servicedesk.utils.CommonUtil.getInstance().getHrs_MinsAsJsonFromMillis((Long)model.getValueAt(0, 0), null));
		}
		else {
			summaryJSON.put("time_spent", new JSONObject().put("hours", 0).put("minutes", 0));
		}
		// Without navigation info the config is looked up as for project tasks, the same default
		// the summary query uses.
		String parentName = (apiRequest.navigationInfo != null)?apiRequest.navigationInfo.getParentEntity().getName() : "project_task";
        Boolean includeCostFields = this.isConfigSupported("include_cost_fields", parentName, "worklogs");
		
        if(includeCostFields && com.calvodex.servicedesk.utils.CommonUtil.getInstance().isAllowedToViewCostPerHour())
        {
        	// Under an MSP or SCP setup, request totals also need billing permission to view total
        	// cost; other modules and other setups skip that check.
        	if (!ServiceDeskUtil.isMSPOrSCP() || (!"request".equals(module) || (MSPFactory.getMSPBillingUtil().isAllowedToViewTotalCost())))
			{			
				// Columns 1 to 3 are the TOTAL_CHARGE, TECH_CHARGE and OTHER_CHARGE sums in the
				// order getSelectQueryForSummary adds them, so the two must stay in step. Values
				// print with two decimals, e.g. 12.5 becomes "12.50", and null becomes "0.00".
				summaryJSON.put("total_cost", model.getValueAt(0, 1) == null ? "0.00" : String.format("%.2f", model.getValueAt(0, 1)));
				// The owner and other cost split is only returned on worklogs paths, the case
				// where the query adds those two columns.
				if("worklogs".equals(APIContext.getAPIRequest().firstTokenInPath))
				{
					summaryJSON.put("owner_cost", model.getValueAt(0, 2) == null ? "0.00" : String.format("%.2f", model.getValueAt(0, 2)));
					summaryJSON.put("other_cost", model.getValueAt(0, 3) == null ? "0.00" : String.format("%.2f", model.getValueAt(0, 3)));
				}
			}
        }

        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("summary");
		er.setData(summaryJSON);
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/**
	 * Builds the aggregate query over ChargesTable used by getSummary; the order in which sum
	 * columns are added sets the indexes getSummary reads.
	 */
	public SelectQuery getSelectQueryForSummary(String module, Long moduleId,APIRequest apiRequest) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChargesTable"));
		sql.addSelectColumn(Column.getColumn("ChargesTable", "TIMESPENT").summation());
		// For the timesheet operation the sums are grouped per technician by joining the worklog's
		// TECHNICIANID to AaaUser.
		if("timesheet".equals(apiRequest.convenienceOperationName)){
			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addJoin(new Join("ChargesTable", "AaaUser", new String[] { "TECHNICIANID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
			List groupBy= new ArrayList(2);
			groupBy.add(Column.getColumn("AaaUser", "USER_ID"));
			groupBy.add(Column.getColumn("AaaUser", "FIRST_NAME"));
			sql.setGroupByClause(new GroupByClause(groupBy));
		}

		String parentName = "project_task";
		if(!"timesheet".equals(apiRequest.convenienceOperationName) && apiRequest.navigationInfo != null){
			parentName = (apiRequest.navigationInfo.getParentEntity().getName());
		}

		// Cost sums are added only when the cost-fields config holds for the parent and the user
		// may view cost per hour, the same gate getSummary applies before reading them.
		Boolean includeCostFields = this.isConfigSupported("include_cost_fields", parentName, "worklogs");
		if (includeCostFields && com.calvodex.servicedesk.utils.CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
			sql.addSelectColumn(Column.getColumn("ChargesTable", "TOTAL_CHARGE").summation());
			if("worklogs".equals(apiRequest.firstTokenInPath) || "timesheet".equals(apiRequest.convenienceOperationName))
			{
				sql.addSelectColumn(Column.getColumn("ChargesTable", "TECH_CHARGE").summation());
				sql.addSelectColumn(Column.getColumn("ChargesTable", "OTHER_CHARGE").summation());
			}
		}

        // For ordinary modules the array is mapping table, entity id column, charge column; the
        // worklogs are left-joined through it and filtered on the entity id, e.g. request uses
        // WorkOrderToCharge.WORKORDERID.
        String[] worklogToEntityMap = getWorkLogToEntityMappingTableDetails(module);
		sql.addJoin(new Join("ChargesTable", worklogToEntityMap[0], new String[] { "CHARGEID" }, new String[] { worklogToEntityMap[2] }, Join.LEFT_JOIN));
		if(!module.equals("project") && !module.equals("milestone")) {
            sql.setCriteria(new Criteria(Column.getColumn(worklogToEntityMap[0], worklogToEntityMap[1]), moduleId, QueryConstants.EQUAL));
        }
		else {
			// Project and milestone arrays name TaskToCharge and TaskToProjects instead, so
			// worklogs are reached through their task and filtered on PROJECTID or MILESTONEID of
			// TaskToProjects.
			sql.addJoin(new Join("TaskToCharge", worklogToEntityMap[1], new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN));
			sql.setCriteria(new Criteria(Column.getColumn(worklogToEntityMap[1], worklogToEntityMap[3]), moduleId, QueryConstants.EQUAL));
		}
		// For releases with workflow-driven stages, only the stage's worklogs are summarised unless inactive values are included.
		if(module.equals("release") && !apiRequest.inputData.isIncludeInactiveValueEnabled() ) {
			// This runs after the main criteria is set because it ANDs onto sql.getCriteria().
			EntityBeanObject releaseObj = ReleaseUtil.getInstance().getParentReleaseObject(apiRequest);
			if (ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseObj)) {
				Criteria stageCriteria = ReleaseUtil.getInstance().getStageScopedWorklogCriteria(releaseObj);
				sql.setCriteria(sql.getCriteria().and(stageCriteria));
			}
		}
		// For changes with workflow-driven stages, only the stage's worklogs are summarised unless inactive values are included.
		if(module.equals("change") && !apiRequest.inputData.isIncludeInactiveValueEnabled()) {
			EntityBeanObject entityBean = (EntityBeanObject) ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null, Boolean.TRUE);
			if (WorkflowUtil.getInstance(module).isWFDrivenStageEnabled(entityBean)) {
				// The change path is joined to ChangeToCharge only, so TaskToCharge and
				// ChangeToTaskDetails are joined here, presumably for the stage criteria to
				// reference task-level stage data.
				sql.addJoin(new Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
				sql.addJoin(new Join("TaskToCharge", "ChangeToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
				Criteria stageCriteria = ChangeODAPIUtil.getInstance().getStageScopedWorklogCriteria(entityBean);
				sql.setCriteria(sql.getCriteria().and(stageCriteria));
			}
		}

		return sql;
	}

	/**
	 * Sets owner.default_value to the current user's record, fetched through the allowed_values
	 * convenience operation on the owner field's href with a search for id equal to the user id.
	 */
	public void addDefaultValueForOwner(APIRequest apiRequest, JSONObject owner) throws Exception
     {		 
    	JSONObject listInfo = new JSONObject();
    	JSONObject searchCriteria = new JSONObject().put("field", "id").put("condition", "is").put("value", apiRequest.userId);
    	if(SDPAPIUtil.isRequestFromOurOwnClient(apiRequest))
    	{
    		// Cost per hour and name are requested explicitly only for the product's own client.
    		listInfo.put("fields_required", new JSONArray().put("cost_per_hour").put("name"));
    	}
    	listInfo.put("search_criteria", searchCriteria);
    	listInfo = new JSONObject().put("list_info", listInfo);
    	
        String entity = "user";
        // SCP licenses look the user up as a technician; other licenses use the generic user
        // entity.
        if(ServiceDeskUtil.isSCPLicense())
        {
        	entity = "technician";
        }
        APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation(entity, null, owner.getString("href"), EntityOperation.GET, listInfo, apiRequest.userId, "allowed_values", null, true, true,false,false, null, Boolean.FALSE);
        JSONObject ownerJSON  = ((AllowedValues) (Object) apiReq.result.er).getAllowedValuesAsJSON();
        // The first matching owner becomes the default; an empty list yields JSON null rather than
        // an error.
        owner.put("default_value", ownerJSON.getJSONArray("owner").length() == 0 ? JSONObject.NULL : ownerJSON.getJSONArray("owner").getJSONObject(0));
    }
	
	/**
	 * Lists the worklog attribute aliases whose stored values are epoch times: the three fixed
	 * timestamp columns plus every user-defined worklog field of type Date/Time or Date.
	 * transformParentHistoryDiffEntry uses it to decide which history values to render as dates.
	 */
	public List<String> getDateTimeAttributes() throws Exception
	{
		String[] dateTimeAttributes = {"Ts_endtime", "Ts_starttime", "Createdtime"};
		List<String> dateTimeAttr = new ArrayList<String>(Arrays.asList(dateTimeAttributes));

		Map udfAsMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"));
		for (Iterator itr = udfAsMap.keySet().iterator(); itr.hasNext();) {
			String key = (String) itr.next();
			HashMap udfValues = (HashMap) udfAsMap.get(key);
			String fieldType = (String) udfValues.get("field_type");
			if("Date/Time".equals(fieldType) || "Date".equals(fieldType))
			{
				dateTimeAttr.add((String)udfValues.get("alias"));
			}
		}
		return dateTimeAttr;
	}
	/**
	 * Left joins keep worklogs that lack a row in any one mapping table, so a worklog under a
	 * request still comes back with empty problem and change columns.
	 */
	private void addWorkLogSelectQueryJoins(SelectQueryImpl worklogDetailsQuery, Boolean addTaskJoin,String associatedEntity) throws Exception{
		
		worklogDetailsQuery.addJoin(new Join("ChargesTable", "ProblemToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("ProblemToCharge", "*"));
		worklogDetailsQuery.addJoin(new Join("ChargesTable", "ChangeToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("ChangeToCharge", "*"));
		worklogDetailsQuery.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
		if(addTaskJoin){
			worklogDetailsQuery.addJoin(new Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
			worklogDetailsQuery.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
		}
		String udfTableName = MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields");
		// The user-defined field table keys its rows by WORKLOGID, which is joined to the
		// worklog's CHARGEID.
		worklogDetailsQuery.addJoin(new Join("ChargesTable",udfTableName, new String[] { "CHARGEID" }, new String[] { "WORKLOGID" }, Join.LEFT_JOIN));
		worklogDetailsQuery.addSelectColumn(Column.getColumn(udfTableName, "*"));
	}
	public SelectQueryImpl getWorkLogSelectQuery() throws Exception
	{
		return getWorkLogSelectQuery(null);
	}

	public SelectQueryImpl getWorkLogSelectQuery(String associatedEntity) throws Exception
	{
		// CHARGEID is selected once under the alias "Chargeid" and again through the "*" selection
		// of ChargesTable.
		SelectQueryImpl worklogDetailsQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID", "Chargeid"));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		addWorkLogSelectQueryJoins(worklogDetailsQuery, true, associatedEntity);
		return worklogDetailsQuery;
	}

	/**
	 * Loads one worklog with all its mapping rows and user-defined fields through the joined
	 * query.
	 */
	public DataObject getWorkLogDO(Long worklogId) throws Exception
	{
		SelectQueryImpl sql = getWorkLogSelectQuery();
		sql.setCriteria(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), worklogId, QueryConstants.EQUAL));
		return com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * True when at least one TaskToCharge row links a worklog to the task; the table is absent
	 * from the data object when nothing matched.
	 */
	public Boolean hasWorkLogForTask(Long taskID) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("TaskToCharge", "TASKID"), taskID, QueryConstants.EQUAL);
		DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("TaskToCharge", crit);
		return dob.containsTable("TaskToCharge");
	}

	public boolean isWorklogAddedForEntity(String entity, Long entityID) throws Exception
	{
		// The entity name is lowercased first, so "Request" and "request" find the same mapping
		// table.
		String[] mappingTableDetails = getWorkLogToEntityMappingTableDetails(entity.toLowerCase());
		Criteria mappingEntryCriteria = new Criteria(Column.getColumn(mappingTableDetails[0], mappingTableDetails[1]), entityID, QueryConstants.EQUAL);
		DataObject mappingEntryDOB = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(mappingTableDetails[0], mappingEntryCriteria);
		return mappingEntryDOB.containsTable(mappingTableDetails[0]);
	}

	/**
	 * For custom modules (prefix "cm_") the mapping table comes from the module's worklogs field,
	 * with reference columns as entity id and charge id. For built-in modules a name with no entry
	 * yields null.
	 */
	public String[] getWorkLogToEntityMappingTableDetails(String module)  throws Exception{
        if(module.startsWith("cm_")) {
            return new String[]{EntityFields.getFieldByName(Entity.getByName(module), "worklogs").getTableName(), "INSTANCE_ID_P_REF", "CHARGEID_C_REF"};
        } else {
            Map worklogMappingTableDetails = new HashMap();
            worklogMappingTableDetails.put("task", new String[]{"TaskToCharge", "TASKID", "CHARGEID"});
            worklogMappingTableDetails.put("change", new String[]{"ChangeToCharge", "CHANGEID", "CHARGEID"});
            worklogMappingTableDetails.put("problem", new String[]{"ProblemToCharge", "PROBLEMID", "CHARGEID"});
            worklogMappingTableDetails.put("request", new String[]{"WorkOrderToCharge", "WORKORDERID", "CHARGEID"});
            // Release mappings carry STAGEID as a fourth element; the project and milestone rows
            // below use a different layout, with the second table in place of the id column and
            // the filter column fourth.
            worklogMappingTableDetails.put("release", new String[]{"ReleaseToCharge", "RELEASEID", "CHARGEID", "STAGEID"});//STAGEID ADDED FOR RELEASE ENTITY
            worklogMappingTableDetails.put("project", new String[]{"TaskToCharge", "TaskToProjects", "CHARGEID", "PROJECTID"});
            worklogMappingTableDetails.put("milestone", new String[]{"TaskToCharge", "TaskToProjects", "CHARGEID", "MILESTONEID"});

            return (String[]) worklogMappingTableDetails.get(module);
        }
	}

	/**
	 * Null timesheet id, meaning the worklog is on no timesheet, returns false; otherwise true
	 * only for the approved or submitted status.
	 */
	public boolean checkIsTimesheetSubmittedOrApproved(Long timesheetId) throws Exception
	{
		if(timesheetId != null)
		{
			Long statusId = com.calvodex.servicedesk.utils.TimesheetUtil.getInstance().getTimesheetStatus(timesheetId);
			if(com.calvodex.servicedesk.utils.TimesheetUtil.APPROVED.equals(statusId) || com.calvodex.servicedesk.utils.TimesheetUtil.SUBMITTED.equals(statusId)){
				return true;
			}
		}
		return false;
	}
	
	public Boolean isWorkLogTypeMandatory() throws Exception
	{
		return ((ServiceDeskUtil.getInstance()).getGlobalConfigParamValueAsBooleanLiteral("Worklog","Mandate_WorklogType"));
	}
	
	/**
	 * A worklog may be deleted unless its timesheet has been submitted or approved; with no
	 * timesheet id, deletion is allowed.
	 */
	public boolean isAllowedToDeleteWorklog(Long worklogId) throws Exception
	{
		Long timesheetId = TimesheetUtil.getInstance().getWorklogTimesheetId(worklogId);
		return !checkIsTimesheetSubmittedOrApproved(timesheetId);
	}

	/**
	 * Counts the worklogs of a request or problem, the only two modules this method maps, by
	 * inner-joining ChargesTable to the mapping table and filtering on the entity id.
	 */
	public int getWorklogCount(String module, Long entityId) throws Exception 
	{
		HashMap<String, String[]> hash = new HashMap<>();
		hash.put("request", new String[]{"WorkOrderToCharge", "CHARGEID", "WORKORDERID"});
		hash.put("problem", new String[]{"ProblemToCharge", "CHARGEID", "PROBLEMID"});
		SelectQuery chargesQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
		chargesQuery.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID").count());
		chargesQuery.addJoin(new Join("ChargesTable", hash.get(module)[0], new String[]{"CHARGEID"}, new String[]{hash.get(module)[1]}, Join.INNER_JOIN));
		chargesQuery.setCriteria(new Criteria(Column.getColumn(hash.get(module)[0], hash.get(module)[2]), entityId, QueryConstants.EQUAL));
		int count = 0;
		logger.log(Level.INFO, "Database connection Is Requested :getWorklogCountForHeader ");
		// There is no group-by, so a single COUNT row is expected; the transformer still adds up
		// every row, which yields 0 when the data set is empty.
		count = ((Integer) SDQueryExecutor.execQuery(chargesQuery, new SDQueryExecutor.SDDataSetTransformer() {
			public Object transform(DataSet ds) throws SQLException {
				Integer tempCount = 0;
				while (ds.next())
				{
					tempCount = Integer.valueOf(tempCount + ds.getInt(1));
				}
				return tempCount;
			}
		}));
		return count;
	}
	/**
	 * Extension points for MSP setups: these do nothing here, and meta info is returned unchanged,
	 * for a subclass registered under WORKLOGAPI_UTIL to override.
	 */
	public void handleConvertToDOForMSP(APIRequest apiRequest, DataObject dob) throws Exception
	{
	}
	public void handleUpdateDOForEditForMSP(APIRequest apiRequest, DataObject dob) throws Exception
	{
	}
    public JSONObject handleMetaInfoForMSP(APIRequest apiRequest, JSONObject metaInfo) throws Exception
    {
        return metaInfo;
    }
    
    /**
     * Each call builds a new WorklogRuleValidator for the given entity, bean and rule context.
     */
    public RuleValidator getRuleValidator(Entity entityForRule, EntityBeanObject currentBean, String ruleContext)
	{
		return new WorklogRuleValidator(entityForRule, currentBean, ruleContext);
	}
    
    /**
     * Fills a history diff entry for a worklog change with a localized column name for the current
     * user; timestamp attributes are shown as display times and Technicianid values as user names.
     * Each value is parsed from its string form, and a null side is left untouched.
     */
    public void transformParentHistoryDiffEntry(JSONObject transformedObj, String fieldOrColumnName, Object previousValue, Object currentValue) throws Exception {
        transformedObj.put("COLUMNNAME", ProjectHistoryUtils.getInstance().getHistoryAttributeI18N("worklog", fieldOrColumnName, null, new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId())));
        // The date list is read through getInstance(), so a registered subclass's list is used
        // even when this runs on another instance.
        if(getInstance().getDateTimeAttributes().contains(fieldOrColumnName)) {
            if(previousValue!=null) {
                transformedObj.put("PREV_VALUE", com.calvodex.servicedesk.utils.CommonUtil.getInstance().getDispTimeFromLong(new Long(previousValue.toString())));
            }
            if(currentValue!=null) {
                transformedObj.put("CURRENT_VALUE", com.calvodex.servicedesk.utils.CommonUtil.getInstance().getDispTimeFromLong(new Long(currentValue.toString())));
            }
        }
        if(fieldOrColumnName.equals("Technicianid")) {
        	 if(previousValue!=null) {
                 transformedObj.put("PREV_VALUE", com.calvodex.servicedesk.utils.CommonUtil.getInstance().getDispUserName(Long.valueOf(previousValue.toString())));
             }
             if(currentValue!=null) {
                 transformedObj.put("CURRENT_VALUE", com.calvodex.servicedesk.utils.CommonUtil.getInstance().getDispUserName(Long.valueOf(currentValue.toString())));
             }
        }
    }

    /**
     * Config checks for "base_task" are made against the grandparent entity when that entity has a
     * worklogs field, so a task under a request takes the request's settings. Otherwise the name
     * passes through unchanged.
     */
    public Boolean isConfigSupported(String config, String entityName, String fieldName) throws Exception {
    	if(entityName.equals("base_task")){
    		APIRequest apiRequest = APIContext.getAPIRequest();
			Entity parentEntity = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity();
			entityName = (parentEntity.getFieldByName("worklogs") != null )?parentEntity.getName():entityName;
		}
    	return com.calvodex.servicedesk.utils.CommonUtil.getInstance().isConfigSupported(config, entityName, fieldName);
	}

	/**
	 * Relabels a duration written as "<h> Hrs <m> Mins" with localized units, e.g. "2 Hrs 30 Mins"
	 * becomes 2, the localized hours label, 30 and the localized minutes label. A null string, or
	 * one without "hrs" in any case, comes back unchanged.
	 */
	public String translateTimeSpent(String timeSpent){
		if(timeSpent!=null && timeSpent.toLowerCase().contains("hrs")){
			String hours = timeSpent.split("Hrs")[0].trim();
			String minutes = timeSpent.split("Hrs")[1].split("Mins")[0].trim();
			timeSpent = hours + " " + SDPAPIUtil.getI18NString("common.hrs") + " " + minutes + " " + SDPAPIUtil.getI18NString("common.mins");
		}
		return timeSpent;
	}
}
