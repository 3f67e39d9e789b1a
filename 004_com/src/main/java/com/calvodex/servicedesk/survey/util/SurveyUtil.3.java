package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {

	private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
	private HdServiceDeskUtil sdUtil;
	private SDResourceBundle bnd;
	private int limitUserGroup;
	private int responseExpiry;
	private Map<Long, SurveyStatusEnum> surveyStatusEnumMap = null;
	private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;
	
	/**
	 * The ids match the STATUSID values stored in Survey_Main and Survey_Translation.
	 */
	private enum SurveyStatusEnum{
		RUNNING(1L), STOPPED(2L), DELETED(3L), SAVED(4L);
		
		private Long idVal;
		SurveyStatusEnum(Long id) {
			idVal = id;
		}
		
		public Long getStatusId(){
			return idVal;
		}
	};
	
	/**
	 * The ids match the TYPEID values stored on surveys, templates and responses.
	 */
	private enum SurveyTypeEnum{
		INCIDENT(1L), SERVICE(2L), INCIDENTNSERVICE(3L), PERIODIC(4L);
		
		private Long idVal;
		SurveyTypeEnum(Long id) {
			idVal = id;
		}
		
		public Long getTypeId(){
			return idVal;
		}
	};
	
	/**
	 * Wraps a Survey_Response_Main row together with whether it is still unanswered. A row built
	 * with one argument counts as unanswered.
	 */
	public class SurveyResponseRowData {
		
		private Row surveyMainRowObj = null;
		private boolean unanswered = true;
		private boolean operationSuccess = false;

		public SurveyResponseRowData(Row surveyMainRow) {
			surveyMainRowObj = surveyMainRow;
		}

		public SurveyResponseRowData(Row surveyMainRow, boolean unansweredSurvey) {
			surveyMainRowObj = surveyMainRow;
			unanswered = unansweredSurvey;
		}

		public boolean isUnAnsweredSurvey() {
			return unanswered;
		}
		
		public Long getSurveyTypeId() {
			return (Long) surveyMainRowObj.get("TYPEID");
		}
		
		public Long getSurveyId() {
			return (Long) surveyMainRowObj.get("SURVEYID");
		}
		
		void successOperation(boolean success) {
			operationSuccess = success;
		}
		
		public boolean isOperationSuccessful() {
			return operationSuccess;
		}
	}	//end of class
				
	private int getExpiryPeriod() throws Exception {
		// Loaded only while the field holds -1. Once set, later config changes are not seen by
		// this instance. A non-numeric PARAMVALUE makes parseInt throw.
		if (responseExpiry == -1) {
			Row globalRow = GlobalConfigUtil.getInstance().getGlobalConfigRow("survey", "ResponseExpiry");
			if(globalRow != null) {
				responseExpiry = Integer.parseInt((String) globalRow.get("PARAMVALUE"));
			}
			else {
				responseExpiry = 365; // the default fallback period if there is no config data yet
			}
		}
		return responseExpiry;
	}

	public JSONArray setCriteriaContents(Criteria queryCriteria, JSONArray critArr, String comp) throws Exception {
		logger.log(Level.FINE, "Inside setCriteriaContents");
		Criteria right_criteria = queryCriteria.getRightCriteria();
		Criteria left_criteria = queryCriteria.getLeftCriteria();
		if (queryCriteria.getOperator() != null) {
			comp = queryCriteria.getOperator().toLowerCase().trim();
		}
		if (comp == null) {
			comp = "and";
		}
		// Only leaves add an entry. A node with a left child adds nothing itself, and neither does
		// a node that has only a right child; only its children are walked.
		if (left_criteria == null && right_criteria == null) {
			critArr.put(getCriteriaJsonObject(queryCriteria, comp));
		} else if (left_criteria != null) {
			// The left subtree is passed a null operator, so its first leaf gets "and". The right
			// subtree gets this node's operator. For (A or B), A is tagged "and" and B "or". Each
			// leaf therefore carries the operator that joins it to the leaves before it.
			critArr = setCriteriaContents(left_criteria, critArr, null);
		}
		if (right_criteria != null) {
			critArr = setCriteriaContents(right_criteria, critArr, comp);
		}
		return critArr;
	}
	
	public JSONObject getCriteriaJsonObject(Criteria crit, String comp) throws Exception {
		logger.log(Level.FINE, "Inside getCriteriaJsonObject");
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("logical_operator", comp);
		String condVal = null;
		int compVal = crit.getComparator();
		Object obj = crit.getValue();
		String selcrit = null;
		String name = (crit.getColumn()).getColumnName();
		(crit.getColumn()).getTableAlias();
		if (name.equals("REQUESTERID")) {
			selcrit = "requester";
		} else if (name.equals("DEPTID")) {
			selcrit = "department";
		} else if (name.equals("PRIORITYID")) {
			selcrit = "priority";
		} else if (name.equals("CATEGORYID")) {
			selcrit = "category";
		} else if (name.equals("LEVELID")) {
			selcrit = "level";
		} else if (name.equals("SITEID")) {
			selcrit = "site";
		} else if (name.equals("URGENCYID")) {
			selcrit = "urgency";
		} else if (name.equals("IMPACTID")) {
			selcrit = "impact";
		} else if (name.equals("REQUESTTYPEID")) {
			selcrit = "request_type";
		} else if (name.equals("ISVIPUSER")) {
			selcrit = "is_vipuser";
		} else if (name.equals("QUEUEID")) {
			selcrit = "group";
		} else if (name.equals("SUBCATEGORYID")) {
			selcrit = "subcategory";
		} else if (name.equals("ITEMID")) {
			selcrit = "item";
		} else if (name.equals("SERVICEID")) {
			selcrit = "service_category";
		} else if (name.equals("MODEID")) {
			selcrit = "mode";
		} else if (name.equals("TEMPLATEID")) {
			selcrit = "template";
		} else {
			// Column names not in the list above give a null field unless the SCP license is on.
			if (ServiceDeskUtil.getInstance().isSCPLicense()) {
				selcrit = MSPFactory.getMSPDeskUtil().getColumnIdForSurveyCrit(name);
			}
		}
		logger.log(Level.INFO,"selcrit {0}",selcrit);
		jsonObj.put("field", selcrit);
		String finalVal = "";
		if (obj != null && obj instanceof String) {
			String value = (String) crit.getValue();
			// The position of '*' decides the condition. "abc*" gives begins with "abc", "*abc"
			// gives ends with "abc", and "*abc*" gives the text between the first and last '*'.
			int firstPerInd = value.indexOf("*");
			int lastPerInd = value.lastIndexOf("*"), valLength = value.length();
			if (compVal == 2) {
				if (firstPerInd == valLength - 1 && firstPerInd==lastPerInd) {
					condVal = "begins with";
					finalVal = value.substring(0, firstPerInd);
				} else if (firstPerInd == 0 && firstPerInd == lastPerInd) {
					condVal = "ends with";
					finalVal = value.substring(1, valLength);
				} else {
					condVal = "contains";
					finalVal = value.substring(firstPerInd + 1, lastPerInd);
				}

			} else if (compVal == 3) {
				if (firstPerInd == valLength - 1 && firstPerInd==lastPerInd) {
					condVal = "begins with";
					finalVal = value.substring(0, firstPerInd);
				} else if (firstPerInd == 0 && firstPerInd == lastPerInd) {
					condVal = "ends with";
					finalVal = value.substring(1, valLength);
				} else {
					condVal = "does not contain";
					finalVal = value.substring(firstPerInd + 1, lastPerInd);
				}
			}

			else if (compVal == 0) {
				condVal = "is";
				 
				
			} else if (compVal == 1) {
				condVal = "is not";
			}

		} else if (obj != null && obj.getClass().isArray()) {
			// The values are taken from the criteria's string form: the text between the first '('
			// found from index 1 and the first ')', split on commas. For each piece, the text
			// after its first quote is kept and its last character dropped, so "'5'" becomes "5".
			String vals = crit.toString();
			int startInd = vals.indexOf("(", 1); //start from atleast 1
			int endInd = vals.indexOf(")");
			vals = vals.substring(startInd + 1, endInd);
			String[] values = vals.split(",");
			String preVal = null;
			for (int i = 0; i < values.length; i++) {
				preVal = values[i];
				preVal=preVal.substring(preVal.indexOf("'")+1,preVal.length()-1);
				if(finalVal==null){
					finalVal=preVal;
				}else{
					finalVal=finalVal+","+preVal;
				}

			}

			if (compVal == 8) {
				condVal = "is";

			} else if (compVal == 9) {
				condVal = "is not";
			}
		} else if (obj == null) {
			crit.toString();
			// A marker for a null value. It skips the display-value lookup below and is sent as
			// the value.
			finalVal = "notAssignedVAL";//custom constraints
			if (compVal == 0) {
				condVal = "is";
			} else if (compVal == 1) {
				condVal = "is not";
			}
		}
		jsonObj.put("condition", condVal);
		ArrayList arrValue = CommonRuleUtil.getInstance().makeArrayList(finalVal,",");
		
		if(!"notAssignedVAL".equals(finalVal)){
			CommonRuleUtil.getInstance().getCriteriaDisplayValues(selcrit,arrValue,jsonObj);
		}
			// Keep the display values if getCriteriaDisplayValues already added them; otherwise
			// use the raw list.
			if(!jsonObj.has("values")){
		jsonObj.put("values", arrValue);
			}
		
		logger.log(Level.INFO," jsonObj :: {0}",jsonObj);
		return jsonObj;
	}

	public JSONObject getGlobalRules() throws Exception {
		JSONObject globalRuleObj = new JSONObject();
		JSONArray surveyCritJson = new JSONArray();
        DataObject RuleDO = DataAccessUtil.getInstance().get("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0));
        if (RuleDO.containsTable("CommonRule_SelectQuery")) {
            surveyCritJson = CommonRuleUtil.getInstance().getCommonRuleJSON("survey", RuleDO);
        }
        globalRuleObj.put("ruleArray", surveyCritJson);
        // The flags are sent as 1/0 rather than booleans.
        if (excludeTechnician() == true) {
            globalRuleObj.put("excludeTechnician", 1);
        } else {
            globalRuleObj.put("excludeTechnician", 0);
        }
        if (allowException() == true) {
            globalRuleObj.put("allowException", 1);
        } else {
            globalRuleObj.put("allowException", 0);
        }
        logger.log(Level.FINE, "globalRuleObj is {0}", globalRuleObj.toString());
        return globalRuleObj;
	}
	
	public void updateGlobalRules(JSONArray critVal, boolean excludeTech, boolean allowException) throws Exception {
		JSONObject oldJSON = new JSONObject();
		JSONObject newJSON = new JSONObject();
        // The snapshot is taken before the rules are replaced, so the audit can compare the old
        // state with the new one.
        oldJSON = getGlobalRules();
        DataObject RuleDO = DataAccessUtil.getInstance().get("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0));
        // Survey rule rows are replaced wholesale: the old ones are deleted, then critVal is saved
        // as a fresh set.
        if (RuleDO.containsTable("CommonRule_SelectQuery")) {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0));
        }
        RuleDO = ResourcesUtil.getInstance().constructDataObject();
        RuleDO = CommonRuleUtil.getInstance().saveCommonRuleSelectQuery(critVal, "survey", RuleDO);
        RuleDO = ResourcesUtil.getInstance().add(RuleDO);
        String oldExcludeTech = GlobalConfigUtil.getInstance().getGlobalConfigValue("ExcludeTechnician", "Survey");
        String oldAllowException = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowException", "Survey");
        // Config values are written only when they change.
        if (!String.valueOf(excludeTech).equals(oldExcludeTech)) {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("ExcludeTechnician", "Survey", String.valueOf(excludeTech));
        }
        if (!String.valueOf(allowException).equals(oldAllowException)) {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowException", "Survey", String.valueOf(allowException));
        }
        newJSON = getGlobalRules();
        this.addAdminAuditHistory(oldJSON, newJSON);
        // The log text reports only the ExcludeTechnician change.
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Exclude Rules", "Exclude rules updated. ExcludeTechnician is changed from " + oldExcludeTech + " to " + String.valueOf(excludeTech) + " by " + sdUtil.getUserName(), "", 2, 2);
	}
	
	public boolean checkGLobalRuleForPeriodic(Long userID) throws Exception {
		DataObject userDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		DataObject exclusionDO = getCommonRulesNew();
		// The first rule whose criteria match the user excludes them (returns false). Rules
		// without criteria are skipped. With no rules at all, the result is true.
		Iterator ruleRows = exclusionDO.getRows("CommonRule_SelectQuery");
		while (ruleRows.hasNext()) {
			Row critRows = (Row) ruleRows.next();
			Long queryID = (Long) critRows.get("QUERYID");
			SelectQuery sq = QueryUtil.getSelectQuery(queryID);
			Criteria queryCriteria = sq.getCriteria();
			if (queryCriteria != null) {
				boolean checkSurvey = matches(userDO, queryCriteria, true);
				if (checkSurvey) {
					logger.log(Level.FINE, "matches exclusion criteria");
					return false;
				} else {
					logger.log(Level.FINE, "matches no exclusion criteria");
				}
			}
		}
		return true;
	}
	
	public int getUserGroupLimit() throws Exception {
		// Cached after the first read. A missing or non-numeric config value makes parseInt throw.
		if (limitUserGroup == -1) {
			limitUserGroup = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("LimitUserGroup", "Survey"));
		}
		return limitUserGroup;
	}
	
	private boolean excludeTechnician() throws Exception {
		String param = GlobalConfigUtil.getInstance().getGlobalConfigValue("ExcludeTechnician", "Survey");
		// Only the exact string "true" enables the flag; null or any other text means false.
		if ("true".equals(param)) {
			return true;
		}
		return false;
	}

	private boolean allowException() throws Exception {
		String param = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowException", "Survey");
		if ("true".equals(param)) {
			return true;
		}
		return false;
	}
	
	SortColumn sc=new SortColumn(Column.getColumn("Survey_Config_Comment", "COMMENTTIME"),true);
	public JSONObject getTemplateList() throws Exception{
		logger.log(Level.INFO,"inside getTemplateList");
		APIResult templateGetAll = (SDPAPIUtil.invokeListAPICall("survey_template", null, null, ServiceDeskUtil.getInstance().getUserId(), true, false)).result;
		JSONObject resultJSON = templateGetAll.getResultJSON(EntityOperation.GET);
		JSONArray templateIdArray=(JSONArray)resultJSON.get("survey_templates");
		JSONObject tempObj =new JSONObject();
		JSONObject listObj =new JSONObject();
		JSONArray incidentArr = new JSONArray(); 
		JSONArray serviceArr = new JSONArray(); 
		JSONArray combineArr = new JSONArray();	
		JSONArray periodicArr = new JSONArray();
		SurveyTypeEnum typeEnum;
		for(int iter=0;iter<templateIdArray.length();iter++){
			// Templates whose type_id is not in surveyTypeEnumMap are left out of every list. The
			// map must be filled before this runs.
			typeEnum = surveyTypeEnumMap.get(templateIdArray.getJSONObject(iter).getLong("type_id"));
			if(typeEnum == SurveyTypeEnum.INCIDENT){
				incidentArr.put(templateIdArray.getJSONObject(iter));
			}
			else if(typeEnum == SurveyTypeEnum.SERVICE){
				serviceArr.put(templateIdArray.getJSONObject(iter));	
			}
			else if(typeEnum == SurveyTypeEnum.INCIDENTNSERVICE){
				combineArr.put(templateIdArray.getJSONObject(iter));	
			}
			else if(typeEnum == SurveyTypeEnum.PERIODIC){
				periodicArr.put(templateIdArray.getJSONObject(iter));	
			}
		}
		listObj.put("incident_template", incidentArr);
		listObj.put("service_template", serviceArr);
		listObj.put("combined_template", combineArr);
		listObj.put("periodic_template", periodicArr);
		tempObj.put("template_list", listObj);
		logger.log(Level.INFO,"inside getTemplateList returniing {0}",tempObj);
		return tempObj;
	}
	
	public String toggleTranslationStatus(DataObject surveyTranslationDO, Long translationID) throws Exception{
		String action = "";
		Row surveyTranslationRow = surveyTranslationDO.getFirstRow("Survey_Translation");
		Long languageId = (Long) surveyTranslationRow.getLong("LANGUAGEID");
		String languageName = SurveyUtil.getInstance().getLangNameFromId(languageId);
		Long statusId = (Long) surveyTranslationRow.getLong("STATUSID");
		// Only RUNNING and STOPPED are toggled. For any other status the row is saved unchanged
		// and history is recorded with an empty action.
		if(statusId.longValue() == SurveyStatusEnum.RUNNING.getStatusId().longValue()){
			surveyTranslationRow.set("STATUSID",SurveyStatusEnum.STOPPED.getStatusId());
			action = bnd.getString("sdp.admin.survey.translation.toggle.disable",new String[]{languageName});
		}	
		else if(statusId.longValue() == SurveyStatusEnum.STOPPED.getStatusId().longValue()){
			surveyTranslationRow.set("STATUSID",SurveyStatusEnum.RUNNING.getStatusId());
			action = bnd.getString("sdp.admin.survey.translation.toggle.enable",new String[]{languageName});
		}	
		surveyTranslationDO.updateRow(surveyTranslationRow);
		ResourcesUtil.getInstance().update(surveyTranslationDO);
		addHistory(translationID, action, "survey_translation", "edit");
		return action;
	}
	
	public Long addResponseEntry(Long surveyID, Long surveyeeID, Long ticketID, Long groupID, Boolean getExisting) throws Exception {
		if(surveyeeID == null){
			surveyeeID = WorkOrderUtil.getInstance().getWorkOrderRequesterID(ticketID);
		}
		DataObject userDO = sdUtil.getUserFromLRUCache(surveyeeID);
		Boolean containsEmail = false;
		if (userDO.containsTable("AaaContactInfo") && userDO.getRow("AaaContactInfo").get("EMAILID")!=null) {
			containsEmail = true;
		}
		// -1 means the surveyee has no email. 0 means either "already sent" or "not created".
		if (!containsEmail) {
			return -1L;
		}
		boolean newResponse = false;
		// groupID must be a known type id; anything else is rejected before any lookup.
		SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(groupID);
		if(typeEnum == null){
			throw new Exception("Given groupID is not an allowed value");
		}
		if(typeEnum != SurveyTypeEnum.PERIODIC){
			try {
				Long responseID = (Long) DBUtilities.getInstance().getResultObject("SurveyResponseRequestMapping", new Criteria(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"), ticketID, 0), "RESPONSEID");
				if(responseID != null){
					// With getExisting, the existing response is reused. Without it, a second
					// trigger for the same work order returns 0.
					if(getExisting){
						return responseID;
					}
					else{
						logger.log(Level.INFO,"survey already triggered for this woID");
						return 0l;
					}
				}
				// Reached only if the lookup did not throw. If it throws, newResponse stays false
				// and the method returns 0.
				newResponse = true;
			}
			catch (Exception e) {
				logger.log(Level.SEVERE," Exception while trying check whether the surver for the request has already be created.",e);
			}
		}
		else{
			newResponse = true; //always create new responses for periodic surveys
		}
		if(newResponse){
			DataObject surveyMainDO = getSurveyListDO();
			Criteria surveyMainCriteria = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyID, 0);
			Row surveyMainRow = surveyMainDO.getRow("Survey_Main", surveyMainCriteria);
			Long helpdeskId = (Long) surveyMainRow.getLong("HELPDESKID");
			// The thread's helpdesk is switched to the survey's own helpdesk for the insert. The
			// finally block always restores the caller's helpdesk, even on failure.
			Long currentHelpdeskId = (Long) MDHThreadLocal.getHelpdesk();
			try {
				MDHThreadLocal.setHelpdeskId(helpdeskId);
				DataObject responseDO = ResourcesUtil.getInstance().constructDataObject();
				Row responseRow = new Row("Survey_Response_Main");
				responseRow.set("SURVEYID", surveyID);
				responseRow.set("TYPEID", groupID);
				responseRow.set("HELPDESKID", helpdeskId);
				if(typeEnum != SurveyTypeEnum.PERIODIC){
					responseRow.set("SENDTIME", new Long(System.currentTimeMillis()));
				}
				else{
					responseRow.set("USERID", surveyeeID);
				}
				// Only non-periodic responses tied to a ticket get a work-order mapping. That
				// mapping is what the duplicate check above reads.
				if (ticketID != null && typeEnum != SurveyTypeEnum.PERIODIC) {
					Row requestMapRow = new Row("SurveyResponseRequestMapping");
					requestMapRow.set("RESPONSEID", responseRow.get("RESPONSEID"));
					requestMapRow.set("WORKORDERID", ticketID);
					responseDO.addRow(requestMapRow);
				}
				responseDO.addRow(responseRow);
				ResourcesUtil.getInstance().update(responseDO);
				Long responseID = (Long) responseRow.get("RESPONSEID");
				return responseID;
			}
			catch (Exception ex) {
				// Failures are logged and the method falls through to return 0.
				logger.log(Level.INFO,"Exception occurred while adding survey response row", ex.getMessage());
			}
			finally {
				MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
			}
		}
		return 0l;
	}
	
	/*
	 * Does the initial check Stage for the Response row given the responseID 
	 * 
	 * @params: responseID - the responseID of the response row to be loaded
	 * 
	 * @return: the response row data; invalid or expired responses throw an exception
	 */
	public SurveyResponseRowData preLoadCheck(Long responseID) throws Exception {
		return preLoadCheck(getSurveyResponseRow(responseID));
	}
	
	/*
	 * Does the initial check Stage for the Response row given the responseRow
	 * 
	 * @params: respRow - the response row to be loaded
	 * 
	 * @return: the response row data; invalid or expired responses throw an exception
	 */
	private SurveyResponseRowData preLoadCheck(Row respRow) throws Exception {

		if (respRow != null) {

			// An answered response is returned before the expiry and status checks, so it is
			// reported as answered even after it expires or its survey stops.
			if (respRow.get("RESPONSETIME") != null) {
				logger.log(Level.INFO,"returning false resptime");
				// response has already been answered by the user for a survey
				return new SurveyResponseRowData(respRow, false);
			}

			Long sendTime = (Long) respRow.get("SENDTIME");
			int expiryPeriod = getExpiryPeriod();
			Long curTime = System.currentTimeMillis();

			// A response with no SENDTIME is treated as an invalid link. addResponseEntry sets
			// SENDTIME only for non-periodic surveys.
			if (sendTime == null) {
				throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
			} else if ((sendTime + (new Long(expiryPeriod) * 24 * 60 * 60 * 1000) < curTime)){
				logger.log(Level.INFO,"returning false expiry");
				// submission time has elapsed with current time
				throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.expired"));	
			}
			Long surveyID = (Long) respRow.get("SURVEYID");
			DataObject surveyDO = getSurveyListDO();
			Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), surveyID, 0);
			Row surveyRow = surveyDO.getRow("Survey_Main", crit);
			Long statusID = (Long) surveyRow.get("STATUSID");
			Long typeID = (Long) surveyRow.get("TYPEID");
			// For periodic surveys, the status is checked only when LOOPINTERVAL is not -1. All
			// other types must be RUNNING.
			if(surveyTypeEnumMap.get(typeID) == SurveyTypeEnum.PERIODIC){
				int looptime = (Integer) surveyRow.get("LOOPINTERVAL");
				if(looptime != -1 && !statusID.equals(SurveyStatusEnum.RUNNING.getStatusId())){
					logger.log(Level.INFO,"returning false statusID");
					throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.expired"));
				}
			}
			else if(surveyStatusEnumMap.get(statusID) != SurveyStatusEnum.RUNNING){
				logger.log(Level.INFO,"returning false statusID");
				// survey not active
				throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.expired"));
			}

			return new SurveyResponseRowData(respRow, true);

		} else {
			throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
		}
	}
}
