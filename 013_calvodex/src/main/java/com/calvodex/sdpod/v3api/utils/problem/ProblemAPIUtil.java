package com.calvodex.sdpod.v3api.utils.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.SettingsAPIHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.ConversationAPIUtil;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.problem.util.ProblemConstants;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemAPIUtil {

	private final Logger logger = Logger.getLogger(ProblemAPIUtil.class.getName());
	private static ProblemAPIUtil problemAPIUtil = null;
	public static ProblemAPIUtil getInstance(){
		if(problemAPIUtil ==null){
			problemAPIUtil = new ProblemAPIUtil();
		}
		return problemAPIUtil;
	}
	
	public boolean validateUserRoleForAttachments(APIRequest apiRequest) throws Exception{
		ArrayList<String> allowedRolesForRequest	= new ArrayList();
		// Upload compares the name case-insensitively; download compares it exactly. Uploads and
		// deletes flagged fromNotes skip the role check.
		if(("upload").equalsIgnoreCase(apiRequest.convenienceOperationName) && apiRequest.getTransientValue("fromNotes") == null){
			allowedRolesForRequest.add("CreateProblems");
			allowedRolesForRequest.add("ModifyProblems");
		}
		else if(("download").equals(apiRequest.convenienceOperationName)){
			 allowedRolesForRequest.add("ViewProblems");
		}
		else if((apiRequest.entity.getName().equals("attachment") && (apiRequest.operation.name().equalsIgnoreCase("GET")))){
			allowedRolesForRequest.add("ViewProblems");
		}
		else if((apiRequest.entity.getName().equals("attachment") && (apiRequest.operation.name().equalsIgnoreCase("DELETE")) && apiRequest.getTransientValue("fromNotes") == null)){
			allowedRolesForRequest.add("ModifyProblems");
		}

		// Operations that match none of the cases above need no problem role.
		if(allowedRolesForRequest.isEmpty()){
			return true;
		}
		for(String role : allowedRolesForRequest){
			if(apiRequest.isUserInRole(role)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps UDF display labels to the short type codes.
	 */
	public static HashMap getUDFTypesDisplayNameMap() throws Exception{
		HashMap completeTypes =  new HashMap();
		completeTypes.put("Single Line","sline");
		completeTypes.put("Multi Line","mline");
		completeTypes.put("Pick List","pick");
		completeTypes.put("Date/Time Field","date");
		completeTypes.put("Numeric Field","long");
		return completeTypes;
	}

	public JSONObject fillFKMappingsForProblemSubModuleAttachment(Map<String, Long> entityIDMap) {
		JSONObject additionalInfo = new JSONObject();
        for(Map.Entry<String,Long> entry : entityIDMap.entrySet()){
            String key = entry.getKey();
			// Only the problem id becomes a foreign key, stored as PROBLEMID.
			if(key.equals("problem"))
				additionalInfo.put(key.toUpperCase()+"ID", entry.getValue());
		}
		return additionalInfo;
	}

	public String getOperationNameForProblemSubModuleAttachmentHistory(String operation, Map<String, Long> entityIDMap) {
		String operationName = operation;
		// Any name containing "add" maps to _add and everything else to _delete. For example,
		// "add" with root_cause gives "rootcause_attachment_add". impact_details wins over
		// root_cause, which wins over symptoms. With none present, the name is returned unchanged.
		operation = operation.contains("add")?"_add":"_delete";
		if( entityIDMap.containsKey("impact_details") )
			operationName = "impact_attachment"+operation;
		else if( entityIDMap.containsKey("root_cause") )
			operationName = "rootcause_attachment"+operation;
		else if( entityIDMap.containsKey("symptoms") )
			operationName = "symptom_attachment"+operation;
		return operationName;
	}

	private boolean isNotificationEnabled(String type) throws Exception
	{
		HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
		// SMS types pass when SMS-by-mail is configured, even without an outgoing mail server. For
		// SMS types the map must hold "smsMail", or toString throws.
		boolean isMailServerConfigured = (type.contains("SMS") && hmp.get("smsMail").toString().equals("true")) || HdServiceDeskUtil.getInstance().isOutgoingMailConfigured();
		if (!isMailServerConfigured) {
			logger.log(Level.WARNING,"Oops!!! Outgoing mail server is not configured. Not sending mail.");
			return false;
		}
		return NotificationUtil.getInstance().isNotificationEnabled(type);
	}

	public void checkAndTriggerNotification(Long problemLid, Map<String, FieldDiff> differingValues) throws Exception {
		ArrayList notTypes = new ArrayList();
		Long closeID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
		if(differingValues.containsKey("technician")) {
			notTypes.add("ProblemAssigned");
			notTypes.add("ProblemAssigned_SMS");
		}
		// Closed notices fire only when the new status equals the Closed status id as a Long.
		if(differingValues.containsKey("status") && closeID.equals(differingValues.get("status").getNewValue())){
			notTypes.add("ProblemClosed");
		}
		checkAndTriggerNotification(problemLid, notTypes);
	}

	public void checkAndTriggerNotification(Long problemID) throws Exception {
		ArrayList notTypes = new ArrayList();
		notTypes.add("ProblemCreated");
		notTypes.add("ProblemCreated_SMS");
		notTypes.add("ProblemAssigned");
		notTypes.add("ProblemAssigned_SMS");
		checkAndTriggerNotification(problemID, ProblemManagementUtil.getInstance().getProblemDO(problemID.toString()), notTypes);
	}

	private void checkAndTriggerNotification(Long problemID, ArrayList notTypes) throws Exception {
		checkAndTriggerNotification(problemID, ProblemManagementUtil.getInstance().getProblemDO(problemID.toString()), notTypes);
	}

	private void checkAndTriggerNotification(Long problemID, DataObject newDO, ArrayList notTypes) throws Exception
	{
		HashMap<String, String> mailContentMap = new HashMap<String, String>();
		for (int count = 0; count < notTypes.size(); count++) {
			String notType = (String) notTypes.get(count);
			if (isNotificationEnabled(notType)) {
				mailContentMap = makeMail(problemID, newDO, notType);
				String toIds = mailContentMap.get("TO_ID");
				// makeMail returns an empty map when there are no recipients, so TO_ID is absent
				// and nothing is sent.
				if (toIds != null) {
					logger.log(Level.FINE, "MailMap for the mail to be sent: \n {0} \n  Notification Type: {1}", new Object[] { SecurityUtil.getInstance().getMaskedContent(toIds), notType });
					if (mailContentMap != null) {
						// SMS never gets a content type. Mail is sent as HTML only when HTML
						// notifications are enabled.
						String contentType = notType.contains("_SMS") ? null : ServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : null;
						NotificationV3APIUtil.getInstance("problem").sendNotificationsUsingAPI(mailContentMap.get("TITLE"), mailContentMap.get("SUBJECT"),
								"problem", true, problemID, NotificationV3APIUtil.getInstance().getNotificationEntityBasedOnChild("problem"),
								notType, toIds, contentType, null, mailContentMap.get("TYPE"));
					} else {
						this.logger.log(Level.WARNING, "Oops!!! No To Address found for the Technician.Not sending mail.");
					}
				}
			}
		}
	}

	private HashMap<String, String> makeMail(Long problemId, DataObject newDO, String notType) throws Exception {
		HashMap<String, String> mailMap = new HashMap<String, String>();
		NotificationUtil nUtil = NotificationUtil.getInstance();
		DataObject notDO = nUtil.getNotificationDetails(notType);
		Row notRow = notDO.getRow("NotificationContent");
		Object escid = notRow.get("ESCALATETOID");
		ArrayList replaceList = nUtil.getReplaceListForProblem();
		Long ownerId = (Long)newDO.getRow("Problem").getLong("OWNERID");
		String toIds = getRecipientEmailAddresses(notType, escid, ownerId);
		// "_SMS" must appear after the first character to count, matching the suffix form such as
		// ProblemAssigned_SMS.
		String type = notType.indexOf("_SMS") > 0 ? "SMS" : "E-Mail";
		logger.log(Level.FINE, "In problem sent notification and notType is {0}", notType);
		if ((toIds != null) && (!toIds.equals(""))) {
			String title = (String)notRow.get("SUBJECT");
			String subject = (String)notRow.get("CONTENT");
			title = nUtil.getReplacedString(title, newDO, replaceList, true);
			title = ProblemAndChangeUtil.getInstance().replaceLink(title, problemId, "Problem");
			subject = nUtil.getReplacedString(subject, newDO, replaceList, true);
			subject = ProblemAndChangeUtil.getInstance().replaceLink(subject, problemId, "Problem");
			mailMap.put("TITLE", title);
			mailMap.put("SUBJECT", subject);
			mailMap.put("TYPE", type);
			mailMap.put("TO_ID", toIds);
		}
		return mailMap;
	}

	private String getRecipientEmailAddresses(String notType, Object escid, Long ownerId) throws Exception {
		// Created and Closed notices go to everyone on the escalation list; the passed ownerId is
		// ignored on this path. All other types go to the problem owner only.
		if ((notType.contains("ProblemCreated")) || (notType.contains("ProblemClosed")))
		{
			String emailIds = null;

			SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
			sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
			Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, 0);
			sqlimpl.setCriteria(escCrit);
			DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);
			Iterator iter = escDo.getRows("EscalateToN");
			emailIds = "";
			String type = "E-Mail";
			while (iter.hasNext()) {
				Row escRow = (Row)iter.next();
				String mailId = null;
				ownerId = (Long)escRow.get("USERID");
				if (notType.indexOf("_SMS") > 0) {
					mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "SMS");
					type = "SMS";
				} else {
					mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "E-Mail");
				}
				if ((mailId != null) && (!mailId.equals(""))) {
					// Builds a comma-separated list and skips users without an address. For
					// example, two users give "a,b". No escalation rows give "".
					if ((emailIds != null) && (!emailIds.equals(""))) {
						emailIds = emailIds + ",";
					}
					emailIds = emailIds + mailId;
				}
			}
			return emailIds;
		}
		String mailId = null;
		if (notType.indexOf("_SMS") > 0) {
			mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "SMS");
		} else {
			mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "E-Mail");
		}
		return mailId;
	}

	private void notifyProblemAssociates(String notifyType, String probID) throws Exception {
		HashMap notifyAssociates = ProblemManagementUtil.getInstance().getProbNotification(notifyType, probID);
		String sendTo = (String)notifyAssociates.get("TO");
		String subject = (String)notifyAssociates.get("SUBJECT");
		String content = (String)notifyAssociates.get("CONTENT");
		String ccAddress = null;
		// Both an empty string and the literal text "null" count as no recipients and raise 10005.
		if (!"".equals(sendTo) && !"null".equals(sendTo)) {
			String contentType = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : null;
			NotificationV3APIUtil.getInstance("problem").sendNotificationsUsingAPI(subject, content, "problem", true, Long.valueOf(probID), NotificationV3APIUtil.getInstance().getNotificationEntityBasedOnChild("problem"), notifyType,sendTo, contentType, null,"E-Mail");
		} else {
			throw new SDPAPIException("sdp.problem.actions.notify.mailIdErr", 10005);
		}
	}
	
	public Long validateAndGetSubCategoryIdForAPI(JSONObject subcatJSON, Long catId, Long currentSubcatId) throws Exception
	{
		if(catId != null) {
			Long subCatIdIp = subcatJSON.optLong("id", -1L);
			String subcatNameIp = subcatJSON.optString("name",null);
			if(!subCatIdIp.equals(-1L)) {
				JSONObject csiModel = WorkOrderUtil.getInstance().getCSIModel();
				// The CSI model maps a category id to an array whose element 1 holds the
				// subcategories by id. Each definition's element 2 is the deleted flag. A category
				// id not in the model throws.
				JSONObject subcategories = csiModel.getJSONArray(catId.toString()).getJSONObject(1);
				JSONArray subcatDef = subcategories.optJSONArray(subCatIdIp.toString());
				if(subcatDef != null) {
					Boolean deleted = subcatDef.getBoolean(2);
					// The value already stored is kept even if it is now deleted. Any other id
					// must be live. The name in the input is never used for lookup.
					if (currentSubcatId != null && currentSubcatId.equals(subCatIdIp)) { 
						return currentSubcatId;
					}else if (!deleted) {
						return subCatIdIp;
					}
				}
			}
		}
		return null;
	}
	
	public Long validateAndGetGroupId(JSONObject groupJSON, Long siteId, Long currentGroupId) throws Exception
	{
		
		// Only the id is checked, against the queues of the resolved site. A missing or unknown id
		// yields null.
		Long groupId = groupJSON.optLong("id", -1L);
		String groupName = groupJSON.optString("name", null);
		siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4);
		Long groupIdToReturn = null;
		if (!groupId.equals(-1L)) {
			DataObject activeQueueDO = QueueUtil.getInstance().getAllQueuesDO(siteId);
			Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0);
			Row row = activeQueueDO.getRow("QueueDefinition", cr);
			if (row != null) {
				groupIdToReturn = groupId;
			}
		} 
		return groupIdToReturn;
	}
	
	public Long validateAndGetItemIdForAPI(JSONObject itemJSON, Long catId, Long subCatId, Long currentItemId) throws Exception
	{
		if(catId != null && subCatId != null) {
			Long itemIdIp = itemJSON.optLong("id", -1L);
			String itemNameIp = itemJSON.optString("name",null);
			if(!itemIdIp.equals(-1L)) {
				JSONObject csiModel = WorkOrderUtil.getInstance().getCSIModel();
				// Same model layout one level deeper: category, then subcategory, then item
				// definitions.
				JSONObject items = csiModel.getJSONArray(catId.toString()).getJSONObject(1).getJSONArray(subCatId.toString()).getJSONObject(1);
				JSONArray itemDef = items.optJSONArray(itemIdIp.toString());
				if(itemDef != null) {
					Boolean deleted = itemDef.getBoolean(2);
					if (currentItemId != null && currentItemId.equals(itemIdIp)) { 
						return currentItemId;
					}else if (!deleted) {
						return itemIdIp;
					}
				}
			}
		}
		return null;
	}
	
	private ArrayList<Long> getAssociatedIncidentIdAsList(String url, Long userId) throws Exception
	{
		ArrayList<Long> associatedIncidentIdList = new ArrayList<>();
		int start_index = 0;
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", 100);
		listInfo.put("start_index", start_index);
		APIRequest associationGet;
		while (true) {
			associationGet = SDPAPIUtil.invokeListAPICall("problem_request_association", listInfo, url, userId, false, false);
			checkForFailureAndThrowException(associationGet);
			if (associationGet.er.getFinalStatus().equals(MessageType.FAILED)) {
				 return null;
			}
			JSONArray responseArray = associationGet.result.getResultJSON(EntityOperation.GET).optJSONArray("associated_incidents");
			boolean hasMoreRows = associationGet.result.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optBoolean("has_more_rows");
			for (int i = 0; i < responseArray.length(); i++) {
				JSONObject incident = responseArray.optJSONObject(i);
				if (incident != null) {
					// An entry carries the incident id either inside a nested "request" object or
					// directly as "id"; entries with neither are skipped.
					if (incident.has("request")) {
						Long id = incident.optJSONObject("request").optLong("id");
						associatedIncidentIdList.add(id);
					} else if (incident instanceof JSONObject && incident.has("id")) {
						associatedIncidentIdList.add(incident.optLong("id"));
					}
				}
			}
			if (!hasMoreRows) {
				break;
			}
			// Pages 100 rows at a time until the listing reports no more rows.
			start_index+=100;
			listInfo.put("start_index", start_index);
		}
		return associatedIncidentIdList;
	}
	
	private ArrayList<Long> getAssociatedIncidentIdAsList(APIRequest apiRequest) throws Exception
	{
		String fromEntity = apiRequest.getEntityOrRelationshipName();
		Long fromEntityId = apiRequest.entityId;
		String url = "/"+fromEntity+"s/"+fromEntityId+"/associated_incidents";
		return getAssociatedIncidentIdAsList(url, apiRequest.userId);
	}

	private ArrayList<Long> getAssociatedIncidentIdAsList(Long problemId,Long userId) throws Exception
	{
		String fromEntity = "problem";
		Long fromEntityId = problemId;
		String url = "/"+fromEntity+"s/"+fromEntityId+"/associated_incidents";
		return getAssociatedIncidentIdAsList(url, userId);
	}
	
	public ArrayList<String> getEnabledClosureActions() throws Exception
	{
		EntityOrRelationshipResponse settingsResponse = new EntityOrRelationshipResponse("problem_closure_fields");
		((SettingsAPIHandler) Entity.getByName("problem_closure_fields").getHandlerInstance()).getSettings(settingsResponse);
		JSONObject[] closureSettings = (JSONObject[])(settingsResponse.getData());
		ArrayList<String> enabledClosureSettings = new ArrayList<>();
		if (closureSettings != null) {
			for (int i = 0; i < closureSettings.length; i++) {
				// An action is offered only when its settings entry is mandatory and its
				// lowercased name is a known closure action.
				if (closureSettings[i].getBoolean("mandatory") && ProblemConstants.PROBLEM_CLOSURE_ACTION_LIST.contains(closureSettings[i].getString("field_name").toLowerCase())) {
					enabledClosureSettings.add(closureSettings[i].getString("field_name").toLowerCase());
				}
			}
		}
		return enabledClosureSettings;
	}
	
	private JSONArray problemIncidentClose(Long userId, List<Long> associatedIncidentIdList) throws Exception
	{
		JSONArray responseArray = new JSONArray();
		for (Long incidentId : associatedIncidentIdList) {
			JSONObject response = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(incidentId, ServiceDeskUtil.getInstance().getSystemUser(), HdServiceDeskUtil.getInstance().getStatusID("Closed"), null, true, null, WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_CLOSE);
			// Only failed closes are returned, so an empty array means every incident closed. The
			// close always runs as the system user.
			if (response.getString("operation_status").equals("failed")) {
				// For 4003 and 4012, the field names are expanded to {name, display_name}.
				// display_name stays null when the request entity has no such field.
				if ((response.getLong("status_code") == 4003L || response.getLong("status_code") == 4012L) && response.has("fields")) {
					JSONArray array = response.getJSONArray("fields");
					JSONArray newArray = new JSONArray();
					for (int i = 0; i < array.length(); i++) {
						JSONObject field = new JSONObject();
						field.put("name", array.getString(i));
						String display_name = null;
						if (Entity.getByName("request").getFieldByName(array.getString(i)) != null) {
							display_name = Entity.getByName("request").getFieldByName(array.getString(i)).getDisplayValue();
						}
						field.put("display_name", display_name);
						newArray.put(field);
					}
					response.put("fields",newArray);
				}
				response.put("id", incidentId);
				responseArray.put(response);
			}
		}
		return responseArray;
	}
	
	public HashMap<String, String> getDescriptionFromSolutionId(Long resolution, Long workaround, Long userId) throws Exception
	{
		HashMap<String, String> solutionTypeToDescriptionMap = new HashMap<String, String>();
		if (resolution != null) {
			APIRequest resolutionGet = SDPAPIUtil.invokeGetAPI("solution",resolution, "/solutions/"+resolution+"/", userId, true, true, false, null);
			checkForFailureAndThrowException(resolutionGet, true, true);
			if(MessageType.SUCCESS.equals(resolutionGet.er.getFinalStatus())){
				EntityBeanObject eobj = (EntityBeanObject)resolutionGet.result.er.getData();
				// The map keys double as the labels printed in front of each description in the
				// incident resolution.
				solutionTypeToDescriptionMap.put("Problem Resolution",eobj.getString("description"));
			}
		}
		if (workaround != null) {
			APIRequest workaroundGet = SDPAPIUtil.invokeGetAPI("solution",workaround, "/solutions/"+workaround+"/", userId, true, true, false, null);
			checkForFailureAndThrowException(workaroundGet, true, true);
			if(MessageType.SUCCESS.equals(workaroundGet.er.getFinalStatus())){
				EntityBeanObject eobj = (EntityBeanObject)workaroundGet.result.er.getData();
				solutionTypeToDescriptionMap.put("Problem Workaround", eobj.getString("description"));
			}
		}
		
		return solutionTypeToDescriptionMap;
	}
		
		
	private void copyToIncidentResolution(Long incidentId, Long userId, HashMap<String, String> resolutionToContentMap) throws Exception
	{
		APIRequest incidentResolutionGet = SDPAPIUtil.invokeGetAPI("request", incidentId, "/requests/"+incidentId+"/resolutions", userId, true, true, false, null);
		checkForFailureAndThrowException(incidentResolutionGet,true,false);
		JSONObject resolutionJSON = ((WorkOrder)incidentResolutionGet.result.er.getData()).getResolution();
		String currentResolution = resolutionJSON == null ? null : resolutionJSON.optString("content", null);
		if(currentResolution == null){   
			currentResolution = "";
		}
		for(String resolutionField: resolutionToContentMap.keySet()){
			// Each entry is appended after a blank line. For example, "x" with one workaround
			// becomes "x<div><br/></div>Problem Workaround : <text>". HashMap order decides
			// whether resolution or workaround text comes first.
			currentResolution += "<div><br/></div>" + resolutionField + " : " + resolutionToContentMap.get(resolutionField);
		}
		JSONObject inputData = new JSONObject();
		JSONObject contentJSON = new JSONObject();
		contentJSON.put("content", currentResolution);
		inputData.put("resolution", contentJSON);
		// The current resolution is read as the calling user, but the combined text is written
		// back as the system user.
		APIRequest incidentResolutionPOST = SDPAPIUtil.invokeConvenienceOperation("request", incidentId, "/requests/"+incidentId+"/resolutions", EntityOperation.ADD,inputData,ServiceDeskUtil.getInstance().getSystemUser(),"resolutions",null,true,true,false, false, null, false);
		checkForFailureAndThrowException(incidentResolutionPOST,true,false);
	}

	public void addProblemSolutionToAssociatedIncidents(Long probID,  Long userId) throws Exception
	{
		// Solution ids are read from the bean of the request in context, not looked up from
		// probID.
		Problem currentBean = (Problem) APIContext.getAPIRequest().inputData.getCurrentBeanObject();

		Long resolution = currentBean.getResolutionID();
		Long workaround = currentBean.getWorkaroundID();

		JSONArray solutionIds = new JSONArray();

		if (resolution != null) {
			JSONObject idObj = new JSONObject();
			solutionIds.put(idObj.put("id", resolution));
		}
		if (workaround != null) {
			JSONObject idObj = new JSONObject();
			solutionIds.put(idObj.put("id", workaround));
		}
		// At least one of resolution and workaround must be set; otherwise 10006 is raised before
		// any incident is touched.
		if(solutionIds.length() == 0){
			throw new SDPAPIException("problem.closureaction.nosolution", 10006);
		}
		HashMap<String, String> solutionTypeToDescriptionMap = getDescriptionFromSolutionId(resolution,workaround,userId);
		ArrayList<Long> associatedIncidentIdList = getAssociatedIncidentIdAsList(probID,userId);
		boolean hasThrownException = false;
		// A failure while associating solutions propagates at once. A failure while copying
		// resolution text is only noted, so the remaining incidents are still processed. One
		// failure is then raised at the end.
		for (Long incidentId : associatedIncidentIdList) {
			WorkOrderAPIUtil.getInstance().associateSolutionsToRequest(incidentId, solutionIds, userId,null, false);
			try{
				copyToIncidentResolution(incidentId,userId,solutionTypeToDescriptionMap);
			}catch (SDPAPIException e){
				hasThrownException = true;
			}
		}
		if(hasThrownException){
			throw new SDPAPIException(MessageType.FAILED.getStatusCode());
		}
	}
	
	private void checkForFailureAndThrowException(APIRequest apiRequest) throws SDPAPIException,Exception
	{
		checkForFailureAndThrowException(apiRequest,false,false);
	}
	
	private void checkForFailureAndThrowException(APIRequest apiRequest,boolean isEntityIdNeeded,boolean isEntityNameNeeded) throws SDPAPIException,Exception
	{
		if (MessageType.FAILED.equals(apiRequest.er.getFinalStatus())) {
			if (apiRequest.er.getMessages() != null) {
				// The caller must already have stored a JSONArray under
				// ProblemClosureActionErrorMsgs. handleClosureAction does this only before
				// copyresolution.
				JSONArray outputJsonArray = (JSONArray) APIContext.getAPIRequest().getTransientValue("ProblemClosureActionErrorMsgs");
				JSONObject outputJson = new JSONObject();
				// Only the first message is turned into an entry. If that message is not a
				// failure, or it carries no messages, an empty object is still appended.
				EntityMessages msg = (EntityMessages) apiRequest.er.getMessages().get(0);
				if (MessageType.FAILED == msg.getFinalStatus()) {
					JSONObject errMessage = msg.getMessagesJSON(apiRequest.operation, false);
					
					JSONArray messageArray = (JSONArray) errMessage.get("messages");
					if (messageArray.length() > 0) {
						JSONObject messageJson = (JSONObject) messageArray.get(0);
						outputJson.put("operation_status", MessageType.FAILED.toString());
						outputJson.put("message", (String)messageJson.opt("message"));
						outputJson.put("status_code", (Integer)messageJson.opt("status_code"));
						if(messageJson.has("fields")){
							JSONArray fields = (JSONArray) messageJson.get("fields");
							outputJson.put("fields", fields);
						}
						if(isEntityIdNeeded){
							 outputJson.put("id",apiRequest.entityId);
						}
						if(isEntityNameNeeded){
							outputJson.put("name",apiRequest.getEntityOrRelationshipName());
						}
					}
				}
				outputJsonArray.put(outputJson);
				APIContext.getAPIRequest().setTransientValue("ProblemClosureActionErrorMsgs",outputJsonArray);
			}
			// This throw happens on every FAILED status, whether or not any message was recorded.
			throw new SDPAPIException(MessageType.FAILED.getStatusCode());
		}
	}


	private JSONObject getJSONObjectFromSDPAPIException(SDPAPIException e) throws Exception{
		JSONObject outputJson = new JSONObject();
		outputJson.put("status_code",e.getErrorCode());
		// 10005 is the missing-recipient error from notifyProblemAssociates; it is reported as a
		// warning rather than a failure.
		outputJson.put("operation_status",e.getErrorCode() == 10005 ? "warning": "failed");
		outputJson.put("message",e.getMessage() != null ? e.getMessage() : (SDPAPIUtil.getI18NString("sdp.api.internalerror")));		

		return outputJson;
	}

	public void handleClosureAction(APIRequest apiRequest) throws Exception
	{
		EntityMessages em = new EntityMessages();
		List<Long> associatedIncidentIdList = getAssociatedIncidentIdAsList(apiRequest);
		if (associatedIncidentIdList == null) {
			 throw new SDPAPIException(4002);
		}
		// Notification and copy failures surface as SDPAPIException and are turned into response
		// data here. Any other exception aborts the remaining actions and is recorded as a failure
		// message. The finally block always attaches em, even when it is empty.
		try {
			JSONObject inputJson = apiRequest.inputData.getInputJSON(); 
			Long problemId = apiRequest.entityId;
			JSONArray actions = new JSONArray();
			if (inputJson.has("closure_action")) {
				actions = inputJson.getJSONArray("closure_action");
			}
			ArrayList<String> actionsList = new ArrayList<>();
			actions.forEach((actionObj)->actionsList.add(((JSONObject) actionObj).optString("name")));
			if (actionsList.contains("pr_not_tech")) {
				try {
					notifyProblemAssociates("pr_not_tech".toUpperCase(), problemId.toString());
				} catch (SDPAPIException e) {
					JSONObject exceptionResponse = getJSONObjectFromSDPAPIException(e);
					JSONObject notifyTechResponse = new JSONObject();
					notifyTechResponse.put("pr_not_tech",exceptionResponse);
					apiRequest.er.setData(notifyTechResponse);
				}
			}
			if (actionsList.contains("pr_not_req")) {
				try {
					notifyProblemAssociates("pr_not_req".toUpperCase(), problemId.toString());
				} catch (SDPAPIException e) {
					JSONObject exceptionResponse = getJSONObjectFromSDPAPIException(e);
					JSONObject notifyrequesterResponse = new JSONObject();
					notifyrequesterResponse.put("pr_not_req",exceptionResponse);
					apiRequest.er.setData(notifyrequesterResponse);
				}
			}
			// copyresolution runs before closeincidents, so an incident that needs a resolution to
			// close can already carry the problem's one.
			if (actionsList.contains("copyresolution")) {
				// Starts a fresh error list so that only failures from copying solutions are
				// reported under copyresolution.
				apiRequest.setTransientValue("ProblemClosureActionErrorMsgs", new JSONArray());
				try {
					addProblemSolutionToAssociatedIncidents(problemId, apiRequest.userId);
				} catch (SDPAPIException e) {
					JSONArray errorMsgArray = (JSONArray) ((JSONArray)apiRequest.getTransientValue("ProblemClosureActionErrorMsgs"));
					// An empty list means the exception did not come from a failed sub-call, for
					// example the no-solution error 10006. That exception is reported instead.
					if (!errorMsgArray.isEmpty()){
						JSONObject copyresolutionResponse = new JSONObject();
						copyresolutionResponse.put("copyresolution",errorMsgArray);
						apiRequest.er.setData(copyresolutionResponse);
					}else{
						JSONObject exceptionResponse = getJSONObjectFromSDPAPIException(e);
						JSONObject copyresolutionResponse = new JSONObject();
						copyresolutionResponse.put("copyresolution",exceptionResponse);
						apiRequest.er.setData(copyresolutionResponse);
					}
				}
			}
			if (actionsList.contains("closeincidents")) {
				JSONArray responseArray = problemIncidentClose(apiRequest.userId, associatedIncidentIdList);
				if (!responseArray.isEmpty()) {
					JSONObject closureResponse = new JSONObject();
					closureResponse.put("closeincidents",responseArray);
					apiRequest.er.setData(closureResponse);
				}
			}
		} catch (Exception ex) {
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			apiRequest.er.addMessages(em);
		}
	}
	public void handleClosureActionGet(APIRequest apiRequest) throws Exception
	{
		ArrayList<String> enabled_actions = this.getEnabledClosureActions();
		ArrayList closureResponseArray = new ArrayList();
		for(String action_name: enabled_actions){
			JSONObject actionJson = new JSONObject();
			actionJson.put("name", action_name);
			actionJson.put("display_name", ProblemConstants.PROBLEM_CLOSURE_ACTION_TO_DISPLAY_KEY_MAP.get(action_name));
			actionJson.put("type", "boolean");
			actionJson.put("default_value", "true");
			closureResponseArray.add(actionJson);
		}
		apiRequest.er.setData((JSONObject[])closureResponseArray.toArray(new JSONObject[0]));
	}
	
	public void appendSpecialCriteriaConditionsInMeta(Field field,JSONObject fieldInfo,String forStr,Field parentField) throws Exception{
		String field_name = field.getName();
		ArrayList allowedFieldsList = getAllowedFieldsForRulePreviousValueCondition(forStr);
		String entityName = field.getEntity() != null ? field.getEntity().getName() : null;
		if(entityName == null){
			return;
		}
		JSONArray splCriteriaConditions=new JSONArray();  

		// Fields of the problem are matched by field name; fields of other entities are matched by
		// entity name. Previous-value conditions are offered for the whole related entity.
		// associated_assets gets previous_value only.
		if((entityName.equals("problem") && allowedFieldsList.contains(field_name)) || (!entityName.equals("problem") && allowedFieldsList.contains(entityName))) {
			splCriteriaConditions.put("previous_value");
			if(!"associated_assets".equals(field_name)){
				splCriteriaConditions.put("is_changed");
				splCriteriaConditions.put("is_not_changed");
			}
		}
		else if(field_name.startsWith("udf_")&&allowedFieldsList.contains("udf_fields")){
			 splCriteriaConditions.put("previous_value");
			 splCriteriaConditions.put("is_changed");
			 splCriteriaConditions.put("is_not_changed");
		}
		else if(parentField != null && parentField.isDynamicField() && parentField.getName().startsWith("udf_pick_")){
			 splCriteriaConditions.put("previous_value");
			 splCriteriaConditions.put("is_changed");
			 splCriteriaConditions.put("is_not_changed");
		}
		if(splCriteriaConditions.length()>0){
			fieldInfo.put("spl_criteria_conditions", splCriteriaConditions);
		}
	}

	private ArrayList getAllowedFieldsForRulePreviousValueCondition(String type){
		ArrayList allowedFields = new ArrayList();
		allowedFields.add("reported_by");
		allowedFields.add("technician");
		allowedFields.add("title");
		allowedFields.add("description");
		allowedFields.add("associated_asset");
		allowedFields.add("affected_service");
		allowedFields.add("priority");
		allowedFields.add("status");
		allowedFields.add("category");
		allowedFields.add("subcategory");
		allowedFields.add("item");
		allowedFields.add("urgency");
		allowedFields.add("impact");
		allowedFields.add("impact_details");
		allowedFields.add("root_cause");
		allowedFields.add("symptoms");
		allowedFields.add("site");
		allowedFields.add("udf_fields");
		allowedFields.add("group");
		allowedFields.add("is_known_error");
		allowedFields.add("configuration_items");		
		return allowedFields;
	}

	public List getProblemTaskOwnerIds(Long problemId) throws Exception {
		APIRequest taskListGet = SDPAPIUtil.invokeGetAPI("problem_task", null, "/problems/"+problemId+"/tasks", null, false, false, false, null);
		ArrayList<Long> associatedTaskOwnerIdList = new ArrayList<>();
		if (!taskListGet.er.getFinalStatus().equals(MessageType.FAILED)) {
			JSONArray responseArray = taskListGet.result.getResultJSON(EntityOperation.GET).optJSONArray("tasks");
			for(int i = 0; i < responseArray.length(); i++){
				JSONObject task = responseArray.optJSONObject(i);
				if(task != null && !task.isNull("owner")){
					Long task_owner_Id = task.optJSONObject("owner").optLong("id");
					associatedTaskOwnerIdList.add(task_owner_Id);
				}
			}
		}

		return associatedTaskOwnerIdList;
	}

	private SelectQuery getSelectQueryForProblemAssociatedEntity(Long problemId) throws Exception {
		SelectQuery squery = new SelectQueryImpl(Table.getTable("Problem"));
		squery.addSelectColumn(Column.getColumn("Problem", "*"));
		squery.setCriteria(new Criteria(Column.getColumn("Problem", "PROBLEMID"), problemId, 0));
		return squery;
	}

	private SelectQuery getSelectQueryForProblemAssociatedEntity(HashMap<Column,Column> joinmap, Long problemId) throws Exception {
		SelectQuery squery = getSelectQueryForProblemAssociatedEntity(problemId);
		// Each key is the column on the table being joined and each value is the column already in
		// the query. The LinkedHashMap order must add a table before it is joined to.
		for(Column baseColumn : joinmap.keySet()) {
			String baseTableName = joinmap.get(baseColumn).getDefinition() != null ? joinmap.get(baseColumn).getDefinition().getTableName() : joinmap.get(baseColumn).getTableAlias();
			String refTableName = baseColumn.getDefinition() !=	null ? baseColumn.getDefinition().getTableName() : baseColumn.getTableAlias();
			Join join = new Join(baseTableName, refTableName, new String[] { baseColumn.getColumnName() }, new String[] { joinmap.get(baseColumn).getColumnName() }, 2);
			Column baseSelectCol = Column.getColumn(baseTableName, "*");
			Column refSelectCol = Column.getColumn(refTableName, "*");
			if (!squery.getSelectColumns().contains(baseSelectCol)) {
				squery.addSelectColumn(baseSelectCol);
			}
			if (!squery.getSelectColumns().contains(refSelectCol)) {
				squery.addSelectColumn(refSelectCol);
			}
			squery.addJoin(join);
		}
		return squery;
	}

	public Long getAssociatedChangeOwner(Long problemId) throws Exception {
		HashMap<Column,Column> joinmap = new LinkedHashMap<Column,Column>();
		joinmap.put(Column.getColumn("ProblemToChangeMapping","PROBLEMID"),Column.getColumn("Problem","PROBLEMID"));
		joinmap.put(Column.getColumn("ChangeDetails","CHANGEID"),Column.getColumn("ProblemToChangeMapping","CHANGEID"));
		SelectQuery query = getSelectQueryForProblemAssociatedEntity(joinmap,problemId);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		if(!dobj.isEmpty()) {
			// Only the first change row is used when several changes are linked.
			Long ownerid = (Long)dobj.getFirstValue("ChangeDetails", "TECHNICIANID");
			return ownerid != null ? ownerid : null;
		}
		return null;
	}

	public List getAssociatedIncidentsRequesterList(Long problemId) throws Exception {
		HashMap<Column,Column> joinmap = new LinkedHashMap<Column,Column>();
		joinmap.put(Column.getColumn("ProblemToIncidentMapping","PROBLEMID"),Column.getColumn("Problem","PROBLEMID"));
		joinmap.put(Column.getColumn("WorkOrder","WORKORDERID"),Column.getColumn("ProblemToIncidentMapping","WORKORDERID"));
		SelectQuery query = getSelectQueryForProblemAssociatedEntity(joinmap,problemId);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		List<Long> requesterList = new ArrayList<>();
		if(!dobj.isEmpty()) {
			Iterator it = dobj.getRows("WorkOrder");
			while(it.hasNext()){
				Row row = (Row)it.next();
				requesterList.add(row.getLong("REQUESTERID"));
			}
		}
		return requesterList;
	}

	public List getAssociatedIncidentsTechnicianList(Long problemId) throws Exception {
		HashMap<Column,Column> joinmap = new LinkedHashMap<Column,Column>();
		joinmap.put(Column.getColumn("ProblemToIncidentMapping","PROBLEMID"),Column.getColumn("Problem","PROBLEMID"));
		joinmap.put(Column.getColumn("WorkOrderStates","WORKORDERID"),Column.getColumn("ProblemToIncidentMapping","WORKORDERID"));
		SelectQuery query = getSelectQueryForProblemAssociatedEntity(joinmap,problemId);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		List<Long> technicianList = new ArrayList<>();
		if(!dobj.isEmpty()) {
			Iterator it = dobj.getRows("WorkOrderStates");
			while(it.hasNext()){
				Row row = (Row)it.next();
				if(row.getLong("OWNERID") != null) {
					technicianList.add(row.getLong("OWNERID"));
				}
			}
		}
		return technicianList;
	}

	public JSONObject fetchWFPlacholderValuesMapForProblemAssociations(Long problemId) throws Exception {
		JSONObject wfPlacholderValueMap = new JSONObject();
		//Fetch task owners
		wfPlacholderValueMap.put("task_owners",new JSONArray(getProblemTaskOwnerIds(problemId)));
		//Fetch associated incident technicians
		wfPlacholderValueMap.put("associated_incident_techs",new JSONArray(getAssociatedIncidentsTechnicianList(problemId)));
		//Fetch associated incident requesters
		wfPlacholderValueMap.put("associated_incident_requesters",new JSONArray(getAssociatedIncidentsRequesterList(problemId)));
		//Fetch Associated change owner
		Long associatedChangeOwner = getAssociatedChangeOwner(problemId);
		// A missing owner is written as JSON null so the key is always present.
		wfPlacholderValueMap.put("associated_change_owner",associatedChangeOwner == null ? JSONObject.NULL : associatedChangeOwner);
		return wfPlacholderValueMap;
	}

	public JSONObject modifyMetaInfoObject(String forStr, JSONObject metaInfoObj) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		metaInfoObj = removeFieldsFromMeta(forStr, metaInfoObj);
		metaInfoObj = modifyMetaOfSubEntityChildFields(forStr, metaInfoObj, "updated_by", "href");
		if("problem_custom_trigger.criteria".equals(forStr)){
			JSONObject fieldMetaInfoObj = metaInfoObj.getJSONObject("fields"); 
			Iterator metaInfoIterator=fieldMetaInfoObj.keySet().iterator();
			while(metaInfoIterator.hasNext()){
				String fieldKey=(String)metaInfoIterator.next();
				// udf_fields is skipped; for every other field with nested fields, the "name"
				// child gets the localized display name.
				if (!"udf_fields".equals(fieldKey)) {
					JSONObject fieldMetaObject = fieldMetaInfoObj.optJSONObject(fieldKey);
					if(!JSONObject.NULL.equals(fieldMetaObject) && fieldMetaObject.has("fields") && !JSONObject.NULL.equals(fieldMetaObject.optJSONObject("fields"))){
						JSONObject fieldsObject = fieldMetaObject.optJSONObject("fields");
						if (fieldsObject.has("name") && !JSONObject.NULL.equals(fieldsObject.optJSONObject("name"))) {
							JSONObject nameObject = fieldsObject.optJSONObject("name");
							nameObject.put("display_name", bnd.getString("sdp.common.name"));
							fieldsObject.put("name", nameObject);
							fieldMetaObject.put("fields", fieldsObject);
							fieldMetaInfoObj.put(fieldKey, fieldMetaObject);
							metaInfoObj.put("fields",fieldMetaInfoObj);
						}
					}
				}
			}
		}
		return metaInfoObj;
	}

	private JSONObject removeFieldsFromMeta(String forStr, JSONObject metaInfoObj) throws Exception {
		// Assumes fields.udf_fields exists; only its nested fields object may be null.
		if("problem_custom_trigger.criteria".equals(forStr) && !metaInfoObj.getJSONObject("fields").getJSONObject("udf_fields").isNull("fields")){
			JSONObject udfFields = metaInfoObj.getJSONObject("fields").getJSONObject("udf_fields").getJSONObject("fields");
			// Keys are collected first and removed afterwards, because the keySet of a JSONObject
			// is a live view of its map.
			List<String> udfDateKeys = udfFields.keySet().stream().filter(key -> key.startsWith("udf_date_")).collect(Collectors.toList());
			udfDateKeys.stream().forEach(udfDateKey -> metaInfoObj.getJSONObject("fields").getJSONObject("udf_fields").getJSONObject("fields").remove(udfDateKey));
		}
		return metaInfoObj;
	}

	private JSONObject modifyMetaOfSubEntityChildFields(String forStr, JSONObject metaInfoObj, String subentityChildFieldToModify, String metaFieldToModfiy) throws Exception {
		if("problem_custom_trigger.criteria".equals(forStr)){
			List<String> subEntityList = Arrays.asList("root_cause","symptoms","impact_details");
			for(String subEntityField: subEntityList){
				// Each of root_cause, symptoms and impact_details must be present with the named
				// child field, or getJSONObject throws.
				JSONObject subEntityChildFields = metaInfoObj.getJSONObject("fields").getJSONObject(subEntityField).getJSONObject("fields");
				subEntityChildFields.getJSONObject(subentityChildFieldToModify).put(metaFieldToModfiy, "/problems/"+subEntityField+"/"+subentityChildFieldToModify);
				metaInfoObj.getJSONObject("fields").getJSONObject(subEntityField).put("fields", subEntityChildFields);
			}
		}
		return metaInfoObj;
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query, Long userId) throws Exception {
		// The system user is never restricted. For others, the site and group restrictions are
		// ANDed onto any existing criteria.
		if((ServiceDeskUtil.getInstance().getSystemUser()).equals(userId)) {
			return;
		}
		Criteria queryCriteria=query.getCriteria();
		Criteria siteCrit = ProblemAndChangeUtil.getInstance().getSiteRestrictionCritWithOper(userId, "Problem", "IN", true);
                if(siteCrit != null){
                	queryCriteria = (queryCriteria != null) ? queryCriteria.and(siteCrit) : siteCrit;
                }
		Criteria groupCrit = ProblemAndChangeUtil.getInstance().getGroupRestrictionCriteria();
		if(groupCrit != null) {
			queryCriteria = (queryCriteria != null) ? queryCriteria.and(groupCrit) : groupCrit;
		}
		query.setCriteria(queryCriteria); 
	}
	
	public JSONObject getAllConversationDetails(Long entityId,JSONObject inputData) throws Exception{
		JSONObject finalJson=new JSONObject();
		UnionQueryImpl uqNotifyConvsnNotes = null;
		int startIndex = inputData.getInt("start_index");
		// One row more than the caller asked for is fetched; for example, row_count 10 queries 11
		// rows. This lets a further page be detected without a separate count query. row_count is
		// then overwritten with the number of rows actually returned.
		int rowCount = inputData.getInt("row_count") + 1;
		boolean sortOrder = inputData.getBoolean("sort_order");
		// has_more_rows starts false on the shared input object and is read back from it after
		// execution. Whatever the result builder sets there is what the response reports.
		inputData.put("has_more_rows", false);
		inputData.put("entity_id", entityId);
		SelectQuery notifyQuery= getNotificationSQL(entityId,inputData);
		if(inputData.getBoolean("notes")){
			SelectQuery notesQuery= getNotesSQL(entityId,inputData);
			uqNotifyConvsnNotes = new UnionQueryImpl(notifyQuery, notesQuery, true);
		}
		Query finalUnionQuery=notifyQuery;
		if(uqNotifyConvsnNotes != null){
			finalUnionQuery=uqNotifyConvsnNotes;
		}
		// Both halves of the union alias their date column as ROW_NUM, so this one sort column
		// orders notifications and notes together by date.
		SortColumn sc = new SortColumn( Column.getColumn("Notification", "NOTIFICATIONDATE", "ROW_NUM"), sortOrder);
		DataAccessUtil.setRangeWithSort(finalUnionQuery, new Range(startIndex, rowCount), new SortColumn[]{sc});
		JSONObject finalInputData = inputData;
		// A checked exception cannot leave the lambda. It is captured in this one-element array
		// and rethrown once the executor returns, so a builder failure is not hidden behind an
		// empty result.
		Exception[] executeException = new Exception[1];
		JSONArray resultJson =(JSONArray) SDQueryExecutor.execQuery(finalUnionQuery, (ds)->{
			try {
				return ConversationAPIUtil.getInstance().getDetailsAsJson(ds,finalInputData,"problem");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in getting conversation details", e);
				executeException[0] = e;
				return new JSONArray();
			}
		});
		if(executeException[0] != null) {
			throw executeException[0];
		}
		inputData.put("row_count", resultJson.length());
		if(inputData.has("has_more_rows")){
			finalJson.put("has_more_rows", inputData.getBoolean("has_more_rows"));
		} 
		finalJson.put("conversation", resultJson);
		return finalJson;
	}

	private SelectQuery getNotificationSQL(Long entityId,JSONObject inputData) throws Exception{
		SelectQuery notificationSQL=new SelectQueryImpl(Table.getTable("Notification"));
		notificationSQL.addJoin(new Join("Notification", "Notify_Problem", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, Join.INNER_JOIN));
		Criteria woCrit = new Criteria(Column.getColumn("Notify_Problem", "PROBLEMID"), entityId, 0);
		// system_notifications=false keeps only rows whose sender is not the system user
		// (comparator 1). email=false keeps only rows whose sender is the system user (comparator
		// 0). If both are false the two conditions exclude each other and only notes can come
		// back.
		boolean excludeSystemNotifications=inputData.has("system_notifications") && (inputData.getBoolean("system_notifications")==false);
		if(excludeSystemNotifications) {
			woCrit = woCrit.and(new Criteria(new Column("Notification", "SENDERID"), (Object)HdServiceDeskUtil.getInstance().getSystemUser(), 1));	
		}
		boolean excludeEmail=inputData.has("email") && (inputData.getBoolean("email")==false);
		if(excludeEmail) {
			woCrit = woCrit.and(new Criteria(new Column("Notification", "SENDERID"), (Object)HdServiceDeskUtil.getInstance().getSystemUser(), 0));	
		}
		notificationSQL.setCriteria(woCrit);
		// The select list order and aliases (ID, ROW_NUM, CREATED_BY, TYPE, title,
		// has_attachments) must match getNotesSQL column for column, or the union no longer lines
		// up.
		notificationSQL.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID","ID"));
		notificationSQL.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONDATE","ROW_NUM"));
		notificationSQL.addSelectColumn(Column.getColumn("Notification", "SENDERID","CREATED_BY"));
		notificationSQL.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONTYPE","TYPE"));
		notificationSQL.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONTITLE","title"));
		notificationSQL.addSelectColumn(Column.getColumn("Notification", "HASATTACHMENT","has_attachments"));
		return notificationSQL;
	}


	private SelectQueryImpl getNotesSQL(Long entityId,JSONObject inputData) throws Exception { 
		SelectQueryImpl noteSQL = new SelectQueryImpl(Table.getTable("ProblemNotes"));
		noteSQL.addJoin(new Join("ProblemNotes", "ProblemToNotes", new String[]{"NOTESID"}, new String[]{"NOTESID"}, Join.INNER_JOIN));
		Criteria problemCriteria = new Criteria(Column.getColumn("ProblemToNotes", "PROBLEMID"), entityId, 0);
		noteSQL.addSelectColumn(Column.getColumn("ProblemNotes", "NOTESID",  "ID"));
		noteSQL.addSelectColumn(Column.getColumn("ProblemNotes", "RECORDEDDATE" ,  "ROW_NUM"));
		noteSQL.addSelectColumn(Column.getColumn("ProblemNotes", "USERID",  "CREATED_BY"));
		// Notes have no type column, so a constant "notes" is selected and aliased TYPE to fill
		// the fourth union column.
		Column typeCol=Column.createFunction("DUMMY_COL",new Object[]{"notes"});
		typeCol.setDataType("CHAR");
		typeCol.setColumnAlias("TYPE");
		noteSQL.addSelectColumn(typeCol);
		noteSQL.addSelectColumn(Column.getColumn("ProblemNotes", "DESCRIPTION", "title"));
		noteSQL.addSelectColumn(Column.getColumn("ProblemNotes", "HASATTACHMENT", "has_attachments"));
		noteSQL.setCriteria(problemCriteria);
		return noteSQL;	
	}
	
public static Row createHistoryDiffRow(Object historyId,String columnName,String prevValue,String currentValue)
    {
        String diffTable="ProblemHistoryDiff";
        Row updatedRow = new Row(diffTable);
        updatedRow.set("HISTORYID",historyId);
        updatedRow.set("COLUMNNAME",columnName);
        updatedRow.set("PREV_VALUE",prevValue);
        updatedRow.set("CURRENT_VALUE",currentValue);
        return updatedRow;
    }

	public static Row createHistoryRow(Long problemId,String operation,String description,Long userId) throws Exception
    {
        String historyTable="ProblemHistory";
        Row updatedRow = new Row(historyTable);
        updatedRow.set("PROBLEMID",problemId);
        updatedRow.set("OPERATION",operation);
        updatedRow.set("OPERATIONOWNERID",userId);
        updatedRow.set("DESCRIPTION",description);
        updatedRow.set("OPERATIONTIME", System.currentTimeMillis());
        return updatedRow;
    } 

	public HashSet getTemplateTasks(String templateId) throws Exception {
        // The cache key is the prefix plus the raw template id string. The cached set is
        // registered against both queried tables.
        HashSet templateTaskIdSetInDB = (HashSet) CacheUtil.getFromCache("PROBLEM_TASK_TEMPLATES"+templateId);
         if (templateTaskIdSetInDB == null) {     
                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
                Join join1 = new Join("TaskTemplateDetails", "ProblemTaskTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
                sqImpl.addJoin(join1);
                sqImpl.addSelectColumn(Column.getColumn("TaskTemplateDetails","TEMPLATEID"));
                sqImpl.addSelectColumn(Column.getColumn("ProblemTaskTemplate","MAPPINGID"));
                sqImpl.addSelectColumn(Column.getColumn("ProblemTaskTemplate","PROBLEM_TEMPLATE_ID"));
                sqImpl.addSelectColumn(Column.getColumn("ProblemTaskTemplate","TEMPLATEID"));
                // templateId must be numeric text; otherwise new Long throws NumberFormatException
                // before any query runs.
                sqImpl.setCriteria(new Criteria(Column.getColumn("ProblemTaskTemplate", "PROBLEM_TEMPLATE_ID"), new Long(templateId), 0));
                SortColumn sc = new SortColumn(Column.getColumn("ProblemTaskTemplate","TASKINDEX"), true);
                sqImpl.addSortColumn(sc);
                DataObject problemTemplateTaskDO = DataAccessUtil.getInstance().get(sqImpl);
                // A set is built and cached only when mapping rows come back. Otherwise null is
                // returned, nothing is cached, and the next call queries again.
                if (problemTemplateTaskDO != null && problemTemplateTaskDO.containsTable("ProblemTaskTemplate")) {
                    templateTaskIdSetInDB = new HashSet();
                    Iterator<Row> templateTaskIter = problemTemplateTaskDO.getRows("ProblemTaskTemplate");
                    while (templateTaskIter.hasNext()) {
                        Row reqTemplateTaskRow = templateTaskIter.next();
                        // The set holds the task-template ids linked to this problem template, in
                        // TASKINDEX order of reading. The HashSet itself keeps no order.
                        templateTaskIdSetInDB.add(reqTemplateTaskRow.get("TEMPLATEID"));
                    }
                    CacheUtil.addToCache("PROBLEM_TASK_TEMPLATES"+templateId,templateTaskIdSetInDB,Arrays.asList("TaskTemplateDetails","ProblemTaskTemplate"));
                }
             }
        return templateTaskIdSetInDB;
    }

    public void handleTaskOperations(EntityEvent event) throws Exception{
		ArrayList<Long> problemTemplateTaskList = (ArrayList<Long>) event.request.getTransientValue("problem_template_task_ids");
        if (problemTemplateTaskList != null){
	        logger.log(Level.FINE,"Inside handleTaskOperations method");
	        Problem problemBean = (Problem)event.new_beanobj;
	        Long templateId = problemBean.getTemplateID();
	        Long problemId = problemBean.getProbelmID();
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ProblemTemplateTasks"));
			sqImpl.addJoin(new Join("ProblemTemplateTasks", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
			sqImpl.addJoin(new Join("TaskDetails", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN));
			sqImpl.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
			sqImpl.addSelectColumn(Column.getColumn("TaskDetails", "TEMPLATEID"));
			sqImpl.addSelectColumn(Column.getColumn("ProblemTemplateTasks", "TASKID"));
			// Only tasks in a pending status are compared. Non-pending tasks are never removed
			// here, and a requested template whose only task is no longer pending gets a new task.
			Criteria c = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
			sqImpl.setCriteria(c.and(new Criteria(Column.getColumn("ProblemTemplateTasks", "PROBLEMID"), problemId, 0)));
			DataObject taskDO = DataAccessUtil.getInstance().get(sqImpl);

			// Collectors.toMap throws on a duplicate TASKID and on a null TEMPLATEID. Every
			// pending task row must therefore appear once and carry a template id.
			Map<Long, Long> taskToTemplateMap = taskDO.getRowsAsStream("TaskDetails").collect(Collectors.toMap(row->row.getLong("TASKID"), row->row.getLong("TEMPLATEID")));
			// Pending tasks whose template is no longer in the requested list are removed;
			// requested templates with no pending task are added. For example, existing {task 11
			// -> tpl 5, task 12 -> tpl 6} with request [6, 7] removes task 11 and adds tpl 7.
			List<Long> taskRemovalList = taskToTemplateMap.entrySet().stream()
					.filter(entry->!problemTemplateTaskList.contains(entry.getValue()))
					.map(Map.Entry::getKey)
					.collect(Collectors.toList());
			
			List<Long> taskAdditionList =  problemTemplateTaskList.stream().filter(id->!taskToTemplateMap.containsValue(id))
					.collect(Collectors.toList());
			if (!taskAdditionList.isEmpty()) {
			    JSONArray data = new JSONArray();
			    taskAdditionList.forEach((taskTemplateId)->{
			        JSONObject input_data = new JSONObject();
			        JSONObject templateObj = new JSONObject();
			        templateObj.put("id", taskTemplateId);
			        input_data.put("template",templateObj);
			        data.put(input_data);
			    });
			    HashMap transObj = new HashMap();            
			    transObj.put("PROBLEM_TEMPLATE",templateId);
			    APIRequest taskAddReq = SDPAPIUtil.invokeBulkAddAPI("problem_task", "problems/"+problemId+"/tasks", data, event.request.userId, false, false, true, false, transObj, false, false);
			    if(!taskAddReq.er.getFinalStatus().equals(MessageType.SUCCESS)) {
			        // A failed bulk add is recorded as a task_creation_failure history row
			        // carrying the add response, and the request itself carries on.
			        Row probHistory = new Row("ProblemHistory");
			        probHistory.set("OPERATION", "task_creation_failure");
			        probHistory.set("PROBLEMID", problemId);
			        probHistory.set("OPERATIONOWNERID", event.request.userId);
			        probHistory.set("OPERATIONTIME", System.currentTimeMillis());
			        probHistory.set("DESCRIPTION", taskAddReq.er.getResultJSON(EntityOperation.ADD));
			        DataObject historyObj = new WritableDataObject();
			        historyObj.addRow(probHistory);
			        DataAccessUtil.getInstance().add(historyObj);
			        logger.log(Level.SEVERE,"Exception occurred while creating task for ProblemId. The response is "+taskAddReq.er.getResultJSON(EntityOperation.ADD));
			    }else if(taskAdditionList.size() > 0)
			    {
			        ArrayList<JSONObject> addedTasks = new ArrayList<JSONObject>();
			        HashMap taskTemptoIdMap=new HashMap<>();
			        // Only a JSONObject[] payload is read. Any other payload leaves the list
			        // empty, and no template-to-task pairs are recorded.
			        if(taskAddReq.er.getData() instanceof JSONObject[]) {
			            addedTasks = new ArrayList<JSONObject>(Arrays.asList((JSONObject[])taskAddReq.er.getData()));
			        }
			        addedTasks.forEach(taskBean -> {
			          // Keys are task-template ids and values are the new task ids.
			          // handleTaskTemplateIDtoMappingId then re-keys this map before dependencies
			          // are copied.
			          taskTemptoIdMap.put(taskBean.getJSONObject("template").getLong("id"),taskBean.getLong("id"));  
			        });
			        if(handleTaskTemplateIDtoMappingId(taskTemptoIdMap, templateId)) {
			            try {
			                // A dependency failure is only logged. The tasks already added stay in
			                // place.
			                if(!TaskDependencyUtil.getInstance().replicateTaskDependencies(taskTemptoIdMap, "problem", templateId, problemId, ServiceDeskUtil.getInstance().getUserId(),"ProblemTaskTemplate")) {
			                    logger.log(Level.WARNING,"Task Dependency Creation failed");
			                }
			            } catch (Exception e) {
			                logger.log(Level.SEVERE,"Exception occurred while creating task dependencies for ProblemId." +problemId, e);
			            }
			        }
			    }
			}

			if (!taskRemovalList.isEmpty()) {
				Long []taskAdditionListArray =taskRemovalList.toArray(new Long[0]);
				SDPAPIUtil.invokeBulkDelete("problem_task", taskAdditionListArray, "problems/"+problemId+"/tasks", event.request.userId, false, false, false, null,false);
			}
        }
    }   
	
	public boolean handleTaskTemplateIDtoMappingId(HashMap taskTemptoIDMap,Long probTemplateId) throws Exception
    {
        SelectQuery mappingQuery=new SelectQueryImpl(Table.getTable("ProblemTaskTemplate"));
        mappingQuery.addSelectColumn(Column.getColumn("ProblemTaskTemplate", "MAPPINGID"));
        mappingQuery.addSelectColumn(Column.getColumn("ProblemTaskTemplate", "TEMPLATEID"));
        mappingQuery.setCriteria(new Criteria(Column.getColumn("ProblemTaskTemplate", "PROBLEM_TEMPLATE_ID"), probTemplateId, 0));
        DataObject mappingDO = DataAccessUtil.getInstance().get(mappingQuery);
        if(mappingDO.containsTable("ProblemTaskTemplate")) {
            Iterator itr=mappingDO.getRows("ProblemTaskTemplate");
            while(itr.hasNext()) {
                Row mappingRow=(Row)itr.next();
                // Moves each value from its template id to the mapping id. For example, {7: 100}
                // with a row MAPPINGID 3, TEMPLATEID 7 becomes {3: 100}. A mapping whose template
                // id is absent from the map is stored with a null value.
                taskTemptoIDMap.put(mappingRow.get("MAPPINGID"),taskTemptoIDMap.get(mappingRow.get("TEMPLATEID")));
                // When the two ids are equal, the entry was just rewritten in place, so removing
                // it would lose it.
                if(!mappingRow.get("MAPPINGID").equals(mappingRow.get("TEMPLATEID"))){
                    taskTemptoIDMap.remove(mappingRow.get("TEMPLATEID"));
                }
            }
            // true means at least one mapping row exists, which is the condition for replicating
            // task dependencies.
            return true;
        }
        return false;
    }

	public void deleteWOParams(Long problemId) throws Exception{
		APIRequest apiRequest = APIContext.getAPIRequest();
		List<Long> assWoList = (List<Long>)apiRequest.getTransientValue("ASSOCIATED_INCIDENTS_PROBLEM_"+problemId);
		// The list of incidents is staged in a transient keyed by problem id; without it nothing
		// is reset.
		if(assWoList != null){
			for(Long woId:assWoList){
				WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROBLEM", false, woId);
				ProblemAssociationUtil.getInstance().addToWOHistory("Dissociate_Problem", woId,problemId);
			}
		}
	}

	public void handleReqAssociationNotification(EntityEvent event) throws Exception{
		EntityBeanObject eob = ((event.new_beanobj != null) ? event.new_beanobj : event.old_ro_beanobj);
		NotificationUtil nUtil = NotificationUtil.getInstance();
		ProblemAndChangeUtil pcUtil = ProblemAndChangeUtil.getInstance();
		String idString = (String)eob.getJSONObject("request").get("id");
		String noticationAction = EventType.ADD.equals(event.getType()) ? "IncidentAssociated" : "IncidentDetached";
		Long problemId = null;
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		// When the call is nested under a problem, that parent id wins over the problem carried on
		// the bean.
		if(apiRequest.navigationInfo.getParentEntity().getName().equalsIgnoreCase("problem")){
			problemId = (Long)apiRequest.navigationInfo.getParentId();
		}
		else{
			problemId = (Long)eob.getEntityBeanObject("problem").getLong("id");
		}
		
		DataObject problemDO = ProblemManagementUtil.getInstance().getProblemDO(String.valueOf(problemId));
		if (nUtil.isNotificationEnabled(noticationAction)){
			DataObject notDO = nUtil.getNotificationDetails(noticationAction);
			Row notRow = notDO.getRow("NotificationContent");
			Long ownerId = (Long)problemDO.getFirstValue("Problem", "OWNERID");
			String emailId = HdServiceDeskUtil.getInstance().getUserEMailID(ownerId);
			if ((emailId != null) && (!emailId.equals(""))){
				String title = (String)notRow.get("SUBJECT");
				String subject = (String)notRow.get("CONTENT");

				// $IncidentsCount is replaced before $Incidents because $Incidents is a prefix of
				// it. The other order would turn "$IncidentsCount" into the request id followed by
				// "Count". The count is always "1" because each event carries one request.
				title = StringUtils.replace(title, "$IncidentsCount", "1");
				title = StringUtils.replace(title, "$Incidents", idString);

				title = nUtil.getReplacedString(title, problemDO, nUtil.getReplaceListForProblem(), true);
				title = pcUtil.replaceLink(title, new Long(problemId), "Problem");

				// Same order as for the title: the longer placeholder is replaced first so the
				// shorter one cannot eat part of it.
				subject = StringUtils.replace(subject, "$IncidentsCount", "1");
				subject = StringUtils.replace(subject, "$Incidents", idString);

				subject = nUtil.getReplacedString(subject, problemDO, nUtil.getReplaceListForProblem(), true);
				subject = pcUtil.replaceLink(subject, new Long(problemId), "Problem");

				pcUtil.sendNotification(new Long(problemId), emailId, title, subject, new Long(1L), null, "PR_NOT_TECH", "Problem");
			}
		}
	}

	public void addAuditLogsForProblemSubmoduleOperation(APIRequest apiRequest){
		try{
			String convenienceOperationName = apiRequest.convenienceOperationName;
			// Internal calls and reads are not audited. Any audit error is swallowed so the
			// operation itself still succeeds.
			if(!apiRequest.isInternalCall() && !apiRequest.operation.equals(EntityOperation.GET)){
				JSONObject userAuditObject = new JSONObject();
				userAuditObject.put("action", convenienceOperationName);
				userAuditObject.put("module", apiRequest.navigationInfo.getParentEntity().getName());
				userAuditObject.put("module_id", apiRequest.navigationInfo.getParentId());
				userAuditObject.put("sub_module", apiRequest.entity.getName());
				userAuditObject.put("sub_module_id", apiRequest.entityId);
				UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public JSONObject modifyMetaInfoForReports(JSONObject metainfoFields) throws Exception {
		logger.log(Level.INFO,"INSIDE modifyMetaInfoForReports");
		if(metainfoFields.has("short_description") && !JSONObject.NULL.equals(metainfoFields.optJSONObject("short_description"))){
			metainfoFields.optJSONObject("short_description").put("display_key","common.description");
			metainfoFields.optJSONObject("short_description").put("display_name",SDPAPIUtil.getI18NString("common.description"));
		}
		if(metainfoFields.has("id") && !JSONObject.NULL.equals(metainfoFields.optJSONObject("id"))){
			metainfoFields.optJSONObject("id").put("display_key","sdp.problem.problemId");
			metainfoFields.optJSONObject("id").put("display_name",SDPAPIUtil.getI18NString("sdp.problem.problemId"));
		}
		if(metainfoFields.has("known_error_details")){
			// Assumes known_error_details carries updated_by, updated_on and comments fields.
			JSONObject knownErrorDetails = metainfoFields.optJSONObject("known_error_details").getJSONObject("fields");
			knownErrorDetails.optJSONObject("updated_by").put("display_name", SDPAPIUtil.getI18NString("sdp.common.knownerrorupdatedBy"));
			knownErrorDetails.optJSONObject("updated_on").put("display_name", SDPAPIUtil.getI18NString("sdp.common.knownerrorupdatedOn"));
			knownErrorDetails.optJSONObject("comments").put("display_name", SDPAPIUtil.getI18NString("sdp.common.knownerrorcomments"));
		}
		return metainfoFields;
	}

    public void addProblemRowForUpdatedTime(APIRequest apiRequest, DataObject subEntityDO) throws Exception{
            // A DataObject that already holds the Problem row is left alone. Otherwise the parent
            // row is loaded so its UPDATEDTIME is saved along with the sub-entity.
            if(! subEntityDO.containsTable("Problem")){
                    Field probField = apiRequest.entity.getFieldByName("problem");
                    DataObject probObj = DataAccessUtil.getInstance().get("Problem", new Criteria(new Column("Problem", "PROBLEMID"), subEntityDO.getFirstValue(probField.getTableName(), probField.getColumnName()), 0));
                    Row probRow = probObj.getFirstRow("Problem");
                    probRow.set("UPDATEDTIME", System.currentTimeMillis());
                    subEntityDO.updateBlindly(probRow);
           }
    }

}
