package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());
	protected String module = "";
	
	/**
	 * Strips a leading "$(" or "${" and the trailing closing character from the variable name.
	 */
	public static String removeParenthesis(String vname) {
		// Removes the two-character prefix and whatever the last character is. For example,
		// "$(due_by)" becomes "due_by" and "${a.b}" becomes "a.b". Names without either prefix are
		// returned unchanged.
		if (vname.startsWith("$(")) {
			vname = vname.substring(vname.indexOf("$(") + 2, vname.length() - 1);
		} else if (vname.startsWith("${")) {
			vname = vname.substring(vname.indexOf("${") + 2, vname.length() - 1);
		}
		return vname;
	}

	public Optional<HashMap> getSLADetails(EntityBeanObject bean, WorkFlowExecutionIO workFlowExecutionIO)
			throws Exception {
		return Optional.empty();
	}

	
	
	/**
	 * This method is to check whether the entity is equal to parent or descends from it
	 */
	public static boolean isChildEntity(Entity entity, Entity parent) {

		// Walks up the parent chain by name until a name matches or there is no parent. A null
		// entity or null parent gives false.
		if (entity != null && parent != null && parent.getName().equals(entity.getName())) {
			return true;
		} else if (entity != null && entity.getParentEntityName() != null && parent != null) {
			return isChildEntity(Entity.getByName(entity.getParentEntityName()), parent);
		}
		return false;
	}

	/**
	 * Checks whether the entity is a rule, flow builder, timer or timer stage entity,
	 * for which meta details can be given.
	 */
	public static boolean isValidEntityForMetaDetails(Entity entity) {
		return isRuleEntity(entity) || isFlowBuilderEntity(entity) || isChildEntity(entity, Entity.getByName("timer")) || isChildEntity(entity,Entity.getByName("timer_stage"));
	}

	/**
	 * THis Method validates the field name based on the meta
	 */
	public boolean validateFieldBasedOnMeta(String currentName, String fieldName, Entity fieldEntity, JSONObject fieldMeta,
	                                        boolean fieldExist) {
		// Walks the dotted path, growing a prefix one segment at a time until it matches a meta
		// key. For "a.b.c" it tries "a", then "a.b", then "a.b.c". Returns false if no prefix
		// leads to a full match.
		String[] tokens = currentName.split("\\.");
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < tokens.length; i++) {
			token.append(tokens[i]);
			if (fieldMeta.has(token.toString())) {
				if (i == tokens.length - 1) {
					if (fieldExist) {
						// The full name is checked against the entity only when fieldExist is set.
						// Otherwise a meta match alone is enough.
						return validateFieldFromEntity(fieldName, fieldEntity);
					}
					return true;
				} else {
					// A matched prefix whose meta has nested "fields" hands the remaining segments
					// to the nested meta. For "a.b.c" matched at "a", it recurses with "b.c".
					JSONObject subMeta = fieldMeta.getJSONObject(token.toString());
					if (subMeta.has("fields") && subMeta.getJSONObject("fields") != null) {
						StringBuilder newToken = new StringBuilder();
						for(int j=i+1;j<tokens.length;j++) {
							newToken.append(j==tokens.length-1? tokens[j] : tokens[j]+".");
						}
						return validateFieldBasedOnMeta(newToken.toString(), fieldName, fieldEntity,subMeta.getJSONObject("fields"),fieldExist);
					} else if (i == tokens.length - 2) {
						Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
						if (field != null) {
							if (field.isIdentifier()) {
								return true;
							}
							// The separator is added here because continue skips the one at the
							// end of the loop.
							token.append(".");
							continue;
						} else {
							return false;
						}
					}
				}
			}
			token.append(".");
		}
		return false;
	}

	public boolean isTicketInRunningStatus(EntityDOHolder bindings) {
		return true;
	}

	
	
	/** Get related workflow count for corresponding rule ID */
	public JSONObject getRelatedWorkflowCountForPrePostRules(Long ruleID,String module,String type) throws Exception {
		JSONObject related_workflow_count = new JSONObject();
		Long count = 0L;
		SelectQuery query = getTimerToRuleMapQuery(ruleID,module,type);
		// Each count is fetched separately. Either failure is logged and surfaces as
		// SDPAPIException 4004, so no partial result is returned.
		try {
			count = DButilities.getInstance().executeAndGetCountFromDB(query,1);
		} catch(Exception e) {
			WF_LOGGER.logSevere("Exception occurred while execute and get count from DB for timer action.",e);
			throw new SDPAPIException(4004);
		}
		related_workflow_count.put("timer_action", count);

		count = 0L;
		query = getWorkflowToRuleMapQuery(ruleID,module,type);
		try {
			count = DButilities.getInstance().executeAndGetCountFromDB(query,1);
		} catch(Exception e) {
			WF_LOGGER.logSevere("Exception occurred while execute and get count from DB for workflow.",e);
			throw new SDPAPIException(4004);
		}
		related_workflow_count.put("workflow", count);
		
		return related_workflow_count;
	}
	
	
	protected SelectQuery getTimerToRuleMapQuery(Long ruleID,String module,String type) throws Exception {
		// Any type other than "pre_rules" selects the after-rule map table.
		String ruleMapTable = type.equals("pre_rules") ? "TimerStageDuringRuleMap" : "TimerStageAfterRuleMap";
		SelectQuery query = new SelectQueryImpl(Table.getTable(ruleMapTable));
		
		Join actionMap = new Join(ruleMapTable,"WFRule",new String[]{"RULEID"},new String[]{"RULEID"},2);
		query.addJoin(actionMap);
		
		Criteria criteria = new Criteria(Column.getColumn("WFRule","RULE_TYPE"),type,0);
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule","IS_SUBRULE"),false,0));
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule","RULEID"),ruleID,0));
		query.setCriteria(criteria);
		// Counts distinct map rows that tie the given non-sub rule of this type to timer stages.
		query.addSelectColumn(Column.getColumn(ruleMapTable, "MAPID").distinct().count());
		
		return query;
	}
	
	protected SelectQuery getWorkflowToRuleMapQuery(Long ruleID,String module,String type) throws Exception {
		String ruleMapTable = type.equals("pre_rules") ? "Transition_PreRule" : "Transition_PostRule";
		SelectQuery query = new SelectQueryImpl(Table.getTable(ruleMapTable));
		
		Join actionMap = new Join(ruleMapTable,"WFRule",new String[]{"RULEID"},new String[]{"RULEID"},2);
		query.addJoin(actionMap);
		
		Criteria criteria = new Criteria(Column.getColumn("WFRule","RULE_TYPE"),type,0);
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule","IS_SUBRULE"),false,0));
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule","RULEID"),ruleID,0));
		query.setCriteria(criteria);
		// Counts distinct transition mappings for the given non-sub rule of this type.
		query.addSelectColumn(Column.getColumn(ruleMapTable, "ID").distinct().count());
		
		return query;
	}
	
	public static ListResponse getAssociatedWorkflows(Long ruleID,String module,String ruleType, String workflowType, ListInfo listInfo) throws Exception {
		int listLength = 0;
		boolean hasMoreRows = false;
		// One row more than requested is fetched so the caller can tell whether another page
		// exists. With a row count of 10 the range asks for 11 rows.
		Range range = new Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1);
		SelectQuery query = null;
		
		/** Timer Action when workflowType is timer_action */
		if (workflowType.equals("timer_action")) { 
				
			String ruleMapTable = ruleType.equals("pre_rules") ? "TimerStageDuringRuleMap" : "TimerStageAfterRuleMap";
			query = new SelectQueryImpl(Table.getTable("TimerAction"));
			
			Join stageJoin = new Join("TimerAction","TimerStages",new String[]{"TIMERID"},new String[]{"TIMERID"},2);
			query.addJoin(stageJoin);
						
			Join ruleMapTableJoin = new Join("TimerStages",ruleMapTable,new String[]{"ID"},new String[]{"STAGEID"},2);
			query.addJoin(ruleMapTableJoin);
			
			Join ruleTableJoin = new Join(ruleMapTable,"WFRule",new String[]{"RULEID"},new String[]{"RULEID"},1);
			query.addJoin(ruleTableJoin);
		} 
		/** Workflow Action when workflowType is workflow */
		else if (workflowType.equals("workflow")) {
			
			// Any rule type other than "pre_rules" uses the post-rule transition table.
			String ruleMapTable = ruleType.equals("pre_rules") ? "Transition_PreRule" : "Transition_PostRule";
			query = new SelectQueryImpl(Table.getTable("Flow_Builder"));
			
			Join flowStatementConnectorJoin = new Join("Flow_Builder","Flow_Statement_Connector",new String[]{"ID"},new String[]{"WORKFLOWID"},2);
			query.addJoin(flowStatementConnectorJoin);
			
			Join statementConnectorToTransitionJoin = new Join("Flow_Statement_Connector","Transition",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},2);
			query.addJoin(statementConnectorToTransitionJoin);
			
			Join ruleMapTableJoin = new Join("Transition",ruleMapTable,new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},2);
			query.addJoin(ruleMapTableJoin);
			
			Join ruleTableJoin = new Join(ruleMapTable,"WFRule",new String[]{"RULEID"},new String[]{"RULEID"},1);
			query.addJoin(ruleTableJoin);
		}
			
		Criteria criteria = new Criteria(Column.getColumn("WFRule","RULE_TYPE"),ruleType,0);
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule","IS_SUBRULE"),false,0));
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule","RULEID"),ruleID,0));
		query.setCriteria(criteria);
		
		List<SortColumn> sortColumnList = new ArrayList<SortColumn>();
		
		if (workflowType.equals("timer_action")) {
			query.addSelectColumn(Column.getColumn("TimerAction","*"));
			query.addSelectColumn(Column.getColumn("TimerStages","*"));
			SortColumn timerSortColumn = new SortColumn(Column.getColumn("TimerAction","CREATEDTIME"), true);
			// Timer results are ordered by timer creation time and then by stage number.
			SortColumn timerStageSortColumn = new SortColumn(Column.getColumn("TimerStages","STAGE_NO"), true);
			sortColumnList.add(timerSortColumn);
			sortColumnList.add(timerStageSortColumn);
		} else if (workflowType.equals("workflow")) {
			
			query.addSelectColumn(Column.getColumn("Flow_Builder","ID"));
			query.addSelectColumn(Column.getColumn("Flow_Builder","CREATEDTIME"));
			query.addSelectColumn(Column.getColumn("Flow_Builder","NAME"));
			query.addSelectColumn(Column.getColumn("Flow_Builder","DESCRIPTION"));
			
			query.addSelectColumn(Column.getColumn("Flow_Statement_Connector","CONNECTORID"));
			query.addSelectColumn(Column.getColumn("Flow_Statement_Connector","TRANSITIONID"));
			query.addSelectColumn(Column.getColumn("Flow_Statement_Connector","WORKFLOWID"));
			
			query.addSelectColumn(Column.getColumn("Transition","TRANSITIONID"));
			query.addSelectColumn(Column.getColumn("Transition","NAME"));
			
			SortColumn timerSortColumn = new SortColumn(Column.getColumn("Flow_Builder","CREATEDTIME"), true);
			// Workflow results are ordered by workflow creation time and then by transition ID.
			SortColumn timerStageSortColumn = new SortColumn(Column.getColumn("Transition","TRANSITIONID"), true);
			sortColumnList.add(timerSortColumn);
			sortColumnList.add(timerStageSortColumn);
		}
		
		DataAccessUtil.setRangeWithSort(query, range, sortColumnList.toArray(new SortColumn[0]));
		RelationalAPI.getInstance().getSelectSQL(query);
		DataObject workflowDO = DataAccessUtil.getInstance().get(query);
		
		JSONArray workflow_array = new JSONArray();
		
		// The result shape depends on the table that was fetched. The timer branch gives one entry
		// per stage with its timer nested. The workflow branch gives one entry per transition with
		// its workflow nested.
		if (workflowDO.containsTable("TimerStages")) {
			Iterator iter = workflowDO.getRows("TimerStages");
			while(iter.hasNext()) {
				Row row = (Row) iter.next();
				JSONObject stageJSON = new JSONObject();
				stageJSON.put("id",row.get("ID").toString());
				stageJSON.put("name",(String) row.get("NAME"));
				stageJSON.put("stage_number",(Long) row.get("STAGE_NO"));
				
				Criteria timerCrit = new Criteria(Column.getColumn("TimerStages", "TIMERID"), (Long) row.get("TIMERID"), 0);
				// Looks up the matching row inside the already fetched DataObject. No further
				// query runs here.
				Row timerRow = workflowDO.getRow("TimerAction",timerCrit);
				
				JSONObject timerJSON = new JSONObject();
				timerJSON.put("id",timerRow.get("TIMERID").toString());
				timerJSON.put("name",(String) timerRow.get("NAME"));
				timerJSON.put("description",(String) timerRow.get("DESCRIPTION"));
				stageJSON.put("timer", timerJSON);
				workflow_array.put(stageJSON);
			}
		} else if (workflowDO.containsTable("Transition")) {
			Iterator iter = workflowDO.getRows("Transition");
			while(iter.hasNext()) {
				Row transitionRow = (Row) iter.next();
				JSONObject transitionJSON = new JSONObject();
				transitionJSON.put("id",transitionRow.get("TRANSITIONID").toString());
				transitionJSON.put("name",transitionRow.get("NAME"));
				
				Criteria flowStatementConnectorCrit = new Criteria(Column.getColumn("Flow_Statement_Connector", "TRANSITIONID"), (Long) transitionRow.get("TRANSITIONID"), 0);
				// The connector row links the transition to its Flow_Builder row, which supplies
				// the nested workflow details.
				Row flowStatementConnectorRow = workflowDO.getRow("Flow_Statement_Connector",flowStatementConnectorCrit);
				
				Criteria transitionCrit = new Criteria(Column.getColumn("Flow_Builder", "ID"), (Long) flowStatementConnectorRow.get("WORKFLOWID"), 0);
				Row flowBuilderRow = workflowDO.getRow("Flow_Builder",transitionCrit);
				
				JSONObject workflowJSON = new JSONObject();
				workflowJSON.put("id",flowBuilderRow.get("ID").toString());
				workflowJSON.put("name",flowBuilderRow.get("NAME"));
				workflowJSON.put("description",flowBuilderRow.get("DESCRIPTION"));
				
				transitionJSON.put("workflow", workflowJSON);
				workflow_array.put(transitionJSON);
			}
		}
		
		int limit = range.getNumberOfObjects();
		listLength = workflow_array.length();
		// Getting exactly the extra row back means there is another page, so that row is dropped
		// before responding. With a limit of 11, 11 entries are cut to 10 and hasMoreRows becomes
		// true. The count is of stage or transition entries built below.
		if (listLength == limit) {
			hasMoreRows = true;
			workflow_array.remove(listLength - 1);
			listLength -= 1;
		}
		
		EntityMessages messages = new EntityMessages();
		return new ListResponse("associated_workflows", workflow_array, listInfo, messages, listLength, hasMoreRows);
	}
	public JSONArray modifyRuleCriteria(JSONArray ruleCriteria){
		JSONArray critToRet = new JSONArray();
		int ruleLen = ruleCriteria.length();
		for (int i=0;i<ruleLen;i++){
			JSONObject fieldCrit = ruleCriteria.getJSONObject(i);
			critToRet.put(modifyFieldCriteria(fieldCrit, Entity.getByName(module)));
		}
		return critToRet;
	}


	public JSONObject modifyFieldCriteria(JSONObject fieldCrit, Entity entity){
		JSONObject toRet = null;
		try {
			String fieldname = removeParenthesis(fieldCrit.getString("field"));

			Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldname);
			String condition = fieldCrit.getString("condition");
			if (field != null && FieldType.isDate(field.getFieldType())) {
				Long dateInMillis = null;
				Long dateInMillis2 = null;

				if (fieldCrit.opt("values") != null
						&& fieldCrit.opt("values") instanceof JSONArray) {
					JSONArray values = fieldCrit.optJSONArray("values");
					if (values.opt(0) instanceof JSONObject) {
						JSONObject dateValueObject = values.optJSONObject(0);
						if (!JSONObject.NULL.equals(dateValueObject) && dateValueObject.has("id") && dateValueObject.opt("id") != null
								&& dateValueObject.optString("id").startsWith("$(")
								&& dateValueObject.optString("id").endsWith(")")) {
							// Writes into the caller's values array, so fieldCrit itself is
							// changed. Even the catch path returns this modified object.
							values.put(0, dateValueObject.opt("id"));
						}
						// When both "id" and "value" are present, "value" wins because it is
						// written second.
						if (!JSONObject.NULL.equals(dateValueObject) && dateValueObject.has("value") && !dateValueObject.isNull("value")) {
							values.put(0, dateValueObject.opt("value"));
						}
					}

					// optString gives "" for a missing index, so a single-value array leaves
					// dateInMillis2 null. A non-numeric string makes Long.valueOf throw, and the
					// original criteria is returned from the catch.
					if(!values.optString(0).equals("")) {
						dateInMillis =  Long.valueOf(values.optString(0));
					}
					if(!values.optString(1).equals("")) {
						dateInMillis2 =  Long.valueOf(values.optString(1));
					}
				} else {
					if (fieldCrit.opt("value") != null && !fieldCrit.optString("value").equals("")) {
						dateInMillis = Long.valueOf(fieldCrit.optString("value"));
					}
				}
				// Single-date conditions are checked first. The between branch below is reached
				// only when both dates parsed and the condition is a between key.
				if(dateInMillis != null && Arrays.asList("on","not on","after","before","on or after","on or before").contains(condition)) {

					Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
					Long startTime = getDayStartTime(dateInMillis,userId);
					Long endTime = getDayEndTime(dateInMillis,userId);

					JSONObject modifiedCrit = new JSONObject();
					modifiedCrit.put("field", fieldCrit.getString("field"));
					modifiedCrit.put("logical_operator", fieldCrit.getString("logical_operator"));
					modifiedCrit.put("condition",condition);

					// "on" and "not on" become a between or not-between over the whole day. For
					// example, "on" with a value inside a day turns into values [start of day, end
					// of day].
					if(Arrays.asList("on","not on").contains(condition)){
						modifiedCrit.put("condition","on".equals(condition)? Operation.Conditions.BETWEEN.getKey() : Operation.Conditions.NOT_BETWEEN.getKey());
						modifiedCrit.put("values", new JSONArray().put(startTime.toString()).put(endTime.toString()));
					}
					else if(Arrays.asList("after","on or before").contains(condition)) {
						modifiedCrit.put("value", endTime);
					}
					else if(Arrays.asList("before","on or after").contains(condition)) {
						modifiedCrit.put("value", startTime);
					}
					toRet = modifiedCrit;
				}
				else if(dateInMillis != null && dateInMillis2 != null && Arrays.asList(Operation.Conditions.BETWEEN.getKey(),Operation.Conditions.NOT_BETWEEN.getKey()).contains(condition)) {
					Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();

					JSONObject modifiedCrit = new JSONObject();
					modifiedCrit.put("field", fieldCrit.getString("field"));
					modifiedCrit.put("logical_operator", fieldCrit.getString("logical_operator"));
					modifiedCrit.put("condition",condition);
					Long startTime = getDayStartTime(dateInMillis,userId);
					Long endTime = getDayEndTime(dateInMillis2,userId);
					modifiedCrit.put("values", new JSONArray().put(startTime.toString()).put(endTime.toString()));

					toRet = modifiedCrit;
				}
				else {
					// Copies by a JSON round trip so that putting "children" below does not alter
					// the input object.
					toRet = new JSONObject(fieldCrit.toString());
				}
			}
			else {
				toRet = new JSONObject(fieldCrit.toString());
			}

			// Children are rewritten recursively against the same entity as the parent.
			if (fieldCrit.has("children") && fieldCrit.optJSONArray("children") != null)	{
				JSONArray childCrit = fieldCrit.getJSONArray("children");
				JSONArray childrenToRet = new JSONArray();
				int childCritLen = childCrit.length();
				for (int i=0;i<childCritLen;i++){
					childrenToRet.put(modifyFieldCriteria(childCrit.getJSONObject(i), entity));
				}
				toRet.put("children", childrenToRet);
			}


			return toRet;
		}
		catch(Exception e){
			WF_LOGGER.logFiner("Exception occurred in modifyFieldCriteria",e);
		}
		return fieldCrit;
	}

	private static Long getDayStartTime(Long dateInMillis,Long userId){
		// Day boundaries are computed in the JVM default time zone. With HOUR_OF_DAY, MINUTE,
		// SECOND and MILLISECOND set to 0, the result is midnight of the day containing
		// dateInMillis.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(dateInMillis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private static Long getDayEndTime(Long dateInMillis,Long userId){
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(dateInMillis);
		// Gives 23:59:59.999 of the same day, the last millisecond before the next midnight.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTimeInMillis();
	}


	/** Gets the row of the entity's identifier table for the given ID, or null if there is none */
	public static Row getEntityBasicDetails(Entity entity, Long entityID) throws Exception {

		// The identifier field gives both the table and the key column, so only that table is
		// queried.
		String tableName = entity.getIdentifierField().getTableName();
		String identifierColumn = entity.getIdentifierField().getColumnName();

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
		Criteria idCrit = new Criteria(Column.getColumn(tableName, identifierColumn), entityID, 0);
		selectQuery.setCriteria(idCrit);
		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
		// When several rows match, only the first is returned. No match gives null.
		if (dob != null && dob.containsTable(tableName)) {
			return dob.getFirstRow(tableName);
		}
		return null;
	}
}
