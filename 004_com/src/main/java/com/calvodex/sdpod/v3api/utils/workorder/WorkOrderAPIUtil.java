package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderConstants;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Requests (work orders) through the v3 API: the notices sent on a request. */
public class WorkOrderAPIUtil {

	private static final Logger LOGGER = Logger.getLogger(WorkOrderAPIUtil.class.getName());

	private static final WorkOrderAPIUtil INSTANCE = new WorkOrderAPIUtil();

	/**
	 * The request's fields by API key as the field and form rules (fafrKeys) and the system fields' table
	 * (systemFieldsTableMap) name them: the core's are WOTemplateUtil's (fafrKeyConversion), which keeps them
	 * itself; an edition adds its own fields here (the SCP edition's product).
	 */
	protected static final Map<String, String> fafrKeys = new java.util.concurrent.ConcurrentHashMap<>();

	protected static final Map<String, String> systemFieldsTableMap = new java.util.concurrent.ConcurrentHashMap<>();

	public static Map<String, String> getFAFRKeys() {
		return fafrKeys;
	}

	public static Map<String, String> getApiKeyForFieldDetail() {
		return systemFieldsTableMap;
	}

	/** Adds the request's extra fields to the meta info asked for (forStr): the core offers none beyond its entity's. */
	public void appendExtraFields(JSONObject metaInfo, String forStr) throws Exception {
	}

	/** Declared to throw as the request's update util (its subclass) does when it makes its own instance. */
	public static WorkOrderAPIUtil getInstance() throws Exception {
		return INSTANCE;
	}

	/** The operations that the program itself runs on a request, told apart by the workflows they trigger. */
	public enum INTERNAL_OPERATIONS implements EntityInternalEvent {
		TASK_REQUEST_CLOSE, CHECKLIST_REQUEST_CLOSE, PROBLEM_INCIDENT_CLOSE, REPLY_TO_REQUEST, SEND_APPROVAL, ONHOLD_SCHEDULER, EXTERNAL_ACTION;

		@Override
		public String getEntityInternalEventAsString() {
			return name();
		}

		@Override
		public String getI18NKeyForOperationDescription() {
			return "sdp.request.internal." + name().toLowerCase(Locale.ROOT);
		}
	}

	/** The state of a request's editing by its editor (WorkOrderStates.EDITING_STATUS). */
	public enum EDITOR_EDITING_STATUS {
		ACTIVE(1), COMPLETED(2);

		private final int value;

		EDITOR_EDITING_STATUS(int value) {
			this.value = value;
		}

		public int val() {
			return value;
		}
	}

	/** The request fields that a field update may set though no template lays them out. */
	public static List<String> getNonTemplateFields() {
		return Arrays.asList("template", "service_category", "resolution", "status_change_comments", "update_reason");
	}

	protected void logFineMessage(Object caller, String message) {
		Logger.getLogger(caller.getClass().getName()).log(Level.FINE, message);
	}

	protected void logInfoMessage(Object caller, String message) {
		Logger.getLogger(caller.getClass().getName()).log(Level.INFO, message);
	}

	protected void logSevereMessage(Object caller, String message) {
		Logger.getLogger(caller.getClass().getName()).log(Level.SEVERE, message);
	}

	/** The template form's mode of the running operation: add, view or edit. */
	protected String getOperationType() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null && apiRequest.operation == EntityOperation.ADD) {
			return "add";
		}
		return apiRequest != null && apiRequest.operation == EntityOperation.GET ? "view" : "edit";
	}

	/** The list's values as a JSON array (an empty one for none). */
	public JSONArray getJSONArrayFromList(List<?> values) {
		return values == null ? new JSONArray() : new JSONArray(values);
	}

	/** The distinct values of the array joined with the separator; null for no array. */
	protected String removeDuplicatesAndGetString(JSONArray values, String separator) {
		if (values == null) {
			return null;
		}
		LinkedHashSet<String> distinct = new LinkedHashSet<>();
		for (int i = 0; i < values.length(); i++) {
			String value = values.optString(i, "").trim();
			if (!value.isEmpty()) {
				distinct.add(value);
			}
		}
		return String.join(separator, distinct);
	}

	/** Whether the column's value in the first row of the table differs between the two data objects. */
	protected Boolean compareValuesInDO(DataObject oldDO, DataObject newDO, String tableName, String columnName) throws Exception {
		Object oldValue = oldDO != null && oldDO.containsTable(tableName) ? oldDO.getFirstValue(tableName, columnName) : null;
		Object newValue = newDO != null && newDO.containsTable(tableName) ? newDO.getFirstValue(tableName, columnName) : null;
		return !Objects.equals(oldValue, newValue);
	}

	/** The values an update left as JSON null in the request's rows become SQL nulls. */
	public void handleNullValuesInDO(APIRequest apiRequest, DataObject woDO) throws Exception {
		for (Object tableName : woDO.getTableNames()) {
			Iterator rows = woDO.getRows((String) tableName);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				for (Object column : row.getColumns()) {
					if (JSONObject.NULL.equals(row.get((String) column))) {
						row.set((String) column, null);
					}
				}
			}
		}
	}

	/** The request's additional field values (udf_fields) written to the columns of its WorkOrder_Fields row that bear their names. */
	protected void handleUDFAttributes(WorkOrder woBean, DataObject woDO) throws Exception {
		JSONObject udfFields = woBean.optJSONObject("udf_fields");
		Row fieldsRow = woDO.containsTable("WorkOrder_Fields") ? woDO.getFirstRow("WorkOrder_Fields") : null;
		if (udfFields == null || fieldsRow == null) {
			return;
		}
		for (String key : udfFields.keySet()) {
			String column = key.toUpperCase(Locale.ROOT);
			if (fieldsRow.getColumns().contains(column)) {
				Object value = udfFields.get(key);
				fieldsRow.set(column, JSONObject.NULL.equals(value) ? null : (value instanceof JSONObject ? ((JSONObject) value).opt("value") : value));
			}
		}
		woDO.updateRow(fieldsRow);
	}

	/** Whether the request's resources (its additional fields) differ between the two beans. */
	protected boolean isResourceModified(WorkOrder oldBean, WorkOrder newBean) {
		JSONObject oldFields = oldBean == null ? null : oldBean.optJSONObject("udf_fields");
		JSONObject newFields = newBean.optJSONObject("udf_fields");
		if (oldFields == null || newFields == null) {
			return oldFields != newFields;
		}
		return !oldFields.similar(newFields);
	}

	/** Whether the user is the request's editor while its editing is still active. */
	protected boolean isActiveEditor(Long editorId, Object editingStatus, Long userId) {
		return editorId != null && editorId.equals(userId) && editingStatus != null
				&& String.valueOf(EDITOR_EDITING_STATUS.ACTIVE.val()).equals(editingStatus.toString());
	}

	/** The closure is accepted when the request's own requester closes it. */
	protected void updateCloseAccepted(DataObject woDO) throws Exception {
		if (!woDO.containsTable("WorkOrderStates")) {
			return;
		}
		Row wosRow = woDO.getFirstRow("WorkOrderStates");
		Long userId = APIContext.getLoggedInUserId();
		Object requesterId = woDO.getFirstValue("WorkOrder", "REQUESTERID");
		if (userId != null && userId.equals(requesterId) && HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(wosRow.get("STATUSID"))) {
			wosRow.set("CLOSEACCEPTED", "YES");
			woDO.updateRow(wosRow);
		}
	}

	/** Whether the request is closed without notices: only the editions that offer it say so. */
	public Boolean isCloseWithoutNotifEnabled(WorkOrder woBean) {
		return Boolean.FALSE;
	}

	/** Whether the request's site is one of its requester's sites (any site for a requester bound to none, or a request without a site). */
	public boolean isValidSiteForRequester(WorkOrder woBean) throws Exception {
		JSONObject site = woBean.optJSONObject("site");
		JSONObject requester = woBean.optJSONObject("requester");
		if (site == null || site.isNull("id") || requester == null || requester.isNull("id")) {
			return true;
		}
		DataObject userSites = DataAccess.get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), Long.valueOf(requester.get("id").toString()), QueryConstants.EQUAL));
		if (!userSites.containsTable("UserSiteMapping")) {
			return true;
		}
		return userSites.getRow("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), Long.valueOf(site.get("id").toString()), QueryConstants.EQUAL)) != null;
	}

	/** The display names of the fields as the template lays them out for the user (the field's own name where the template has none). */
	public ArrayList<String> getI18nedListForFields(ArrayList fields, JSONObject templateFields, Long userId) {
		ArrayList<String> names = new ArrayList<>();
		for (Object field : fields) {
			JSONObject templateField = templateFields == null ? null : templateFields.optJSONObject(String.valueOf(field));
			String name = templateField == null ? null : templateField.optString("name", null);
			names.add(name == null ? SDPAPIUtil.getI18NString(String.valueOf(field)) : name);
		}
		return names;
	}

	/** A new history row of the request (WorkOrderHistory): who did the operation, when, and its description. */
	public Row createWOHistoryRow(Long workOrderId, Long userId, String operation, Long operationTime, String description) {
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID", workOrderId);
		historyRow.set("OPERATIONOWNERID", userId);
		historyRow.set("OPERATION", operation);
		historyRow.set("OPERATIONTIME", operationTime);
		historyRow.set("DESCRIPTION", description);
		return historyRow;
	}

	/** The statuses a request may take: every status of the service desk, as id and name. */
	public JSONArray getStatusAllowedValues(NavigationInfo navigationInfo, HashMap transientMap, Object options) throws Exception {
		JSONArray statuses = new JSONArray();
		Iterator rows = DataAccess.get("StatusDefinition", (Criteria) null).getRows("StatusDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			statuses.put(new JSONObject().put("id", row.get("STATUSID")).put("name", row.get("STATUSNAME")));
		}
		return statuses;
	}

	/** The request's required fields that it leaves empty, by "fields"; a completed status also requires the resolution. */
	public JSONObject getRequestMandatoryFields(WorkOrder woBean, Long workOrderId, Long statusId) throws Exception {
		JSONArray fields = new JSONArray();
		Entity entity = Entity.getByName("request");
		for (Field field : entity.getFields()) {
			if (!field.isNullable() && field != entity.getIdentifierField() && (woBean == null || woBean.isNull(field.getName()))) {
				fields.put(field.getName());
			}
		}
		if (statusId != null && !HdServiceDeskUtil.getInstance().getIsPending(statusId) && (woBean == null || woBean.isNull("resolution"))) {
			fields.put("resolution");
		}
		return new JSONObject().put("fields", fields);
	}

	/**
	 * The attachments of the entities under the path (e.g. a request's notifications): each entity is read through
	 * the API and its attachments are put together.
	 */
	public JSONArray getEntityAttachmentsAsJsonArray(String reqPath, JSONArray entities, boolean skipAuthorization, boolean skipBasicValidation) throws Exception {
		JSONArray attachments = new JSONArray();
		NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(reqPath);
		String entityName = navigationInfo.getRefField().getRefEntityName();
		for (int i = 0; i < entities.length(); i++) {
			Long entityId = Long.valueOf(entities.getJSONObject(i).get("id").toString());
			APIRequest request = SDPAPIUtil.invokeGetAPI(entityName, entityId, reqPath + "/" + entityId, APIContext.getLoggedInUserId(), skipAuthorization, skipBasicValidation, false, null);
			if (SDPAPIUtil.isAPICallSuccessfull(request)) {
				JSONArray entityAttachments = ((JSONObject) request.er.getData()).optJSONArray("attachments");
				for (int j = 0; entityAttachments != null && j < entityAttachments.length(); j++) {
					attachments.put(entityAttachments.get(j));
				}
			}
		}
		return attachments;
	}

	/** Sends the request's instant-message notice to its editor. */
	public void sendIMEditorNotification(Long workOrderId, String notificationType, WorkOrder woBean, Long editorId, HashMap<String, Object> properties) throws Exception {
		notifyOnRequestSynchronousUsingAPI(workOrderId, editorId, notificationType, null, properties, APIContext.getLoggedInUserId(), null, woBean, null);
	}

	/** Sends the request's notice of that type to the user (the notice's own recipients for none). */
	public void sendNotificationUsingAPI(NotificationBean notificationBean, Map<String, Object> notifyInput, Long workOrderId, Long userId, String notificationType, WorkOrder woBean) throws Exception {
		notifyOnRequestSynchronousUsingAPI(workOrderId, userId, notificationType, notificationBean, notifyInput, APIContext.getLoggedInUserId(), null, woBean, null);
	}

	/** Sends the notice of that type on each of the requests. */
	public void sendNotificationUsingAPI(NotificationBean notificationBean, Map<String, Object> notifyInput, ArrayList workOrderIds, Long userId, String notificationType, WorkOrder woBean) throws Exception {
		sendNotificationUsingAPI(notificationBean, notifyInput, workOrderIds, userId, notificationType, woBean, null);
	}

	/** Sends the notice of that type on each of the requests, with the operation's detail. */
	public void sendNotificationUsingAPI(NotificationBean notificationBean, Map<String, Object> notifyInput, ArrayList workOrderIds, Long userId, String notificationType, WorkOrder woBean, String operationDetail) throws Exception {
		for (Object workOrderId : workOrderIds) {
			notifyOnRequestSynchronousUsingAPI((Long) workOrderId, userId, notificationType, notificationBean, notifyInput, APIContext.getLoggedInUserId(), null, woBean, operationDetail);
		}
	}

	/** The notification that a conversation row names (its NOTIFICATIONID). */
	public NotificationBean getNotifyBeanBasedOnDO(DataObject conversationDO) throws Exception {
		Row row = conversationDO.getFirstRow("Conversation");
		return row == null ? null : NotificationV3APIUtil.getInstance().getNotificationBean((Long) row.get("NOTIFICATIONID"));
	}

	/**
	 * Sends a request's notice now: the notification made for it (a reply or forward) when one is given.
	 * The notices made from the request's own templates need the request module, which this program
	 * does not hold; such a notice is logged, not sent.
	 */
	public void notifyOnRequestSynchronousUsingAPI(Long requestId, Long userId, String notificationType, NotificationBean notificationBean,
			Map<String, Object> notifyInput, Long loggedInUserId, Long helpdeskId, WorkOrder workOrder, String operationDetail) throws Exception {
		if (notificationBean != null) {
			NotificationV3APIUtil.getInstance().sendMailNotification(notificationBean);
			return;
		}
		LOGGER.log(Level.WARNING, "Request {0}: no template notice {1} is sent, the request module is not in this program",
				new Object[] { requestId, notificationType });
	}

	/** Whether the request list's filter shows requests regardless of the user's sites: the views of the requests shared with the user. */
	public boolean hasNoScopeFilter(String filterBy) {
		return filterBy.startsWith(com.calvodex.servicedesk.workorder.util.WorkOrderConstants.SHARE_VIEW_PREFIX);
	}

	/**
	 * The request operation's transient object, kept on the API request (one for each request of a
	 * bulk operation other than an add); made where the request has none yet, null for no API request.
	 */
	public WorkOrderTransientObject getWOTransientObjFromAPIRequest(APIRequest apiRequest) {
		if (apiRequest == null) {
			return null;
		}
		if (apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
			HashMap<Object, WorkOrderTransientObject> holder = (HashMap) apiRequest.getTransientValue(WorkOrderConstants.WORKORDER_TRANSIENT_OBJECT_MAP);
			if (holder == null) {
				holder = new HashMap<>();
				apiRequest.setTransientValue(WorkOrderConstants.WORKORDER_TRANSIENT_OBJECT_MAP, holder);
			}
			return holder.computeIfAbsent(apiRequest.inputData.getCurrentEntityID(), id -> new WorkOrderTransientObject());
		}
		WorkOrderTransientObject woTransObj = (WorkOrderTransientObject) apiRequest.getTransientValue(WorkOrderConstants.WORKORDER_TRANSIENT_OBJECT);
		if (woTransObj == null) {
			woTransObj = new WorkOrderTransientObject();
			apiRequest.setTransientValue(WorkOrderConstants.WORKORDER_TRANSIENT_OBJECT, woTransObj);
		}
		return woTransObj;
	}

	/** The transient object of the event's operation, holding the request as it was before the event. */
	public WorkOrderTransientObject getWOTransientObjFromEntityEvent(EntityEvent event) {
		WorkOrderTransientObject woTransObj = getWOTransientObjFromAPIRequest(event.request);
		if (woTransObj != null && woTransObj.getOldWOBean() == null && event.old_ro_beanobj instanceof WorkOrder) {
			woTransObj.setOldWOBean((WorkOrder) event.old_ro_beanobj);
		}
		return woTransObj;
	}

	private static Long refId(JSONObject bean, String field) {
		JSONObject ref = bean == null ? null : bean.optJSONObject(field);
		return ref == null || ref.isNull("id") ? null : Long.valueOf(ref.get("id").toString());
	}

	private static ArrayList<Long> refIds(JSONArray refs) {
		ArrayList<Long> ids = new ArrayList<>();
		for (int i = 0; refs != null && i < refs.length(); i++) {
			Object ref = refs.get(i);
			ids.add(Long.valueOf((ref instanceof JSONObject ? ((JSONObject) ref).get("id") : ref).toString()));
		}
		return ids;
	}

	/** The CI of the request's first asset (Resources.CIID) heads its configuration items: its primary CI. */
	public void setPrimaryCIForRequest(WorkOrder woBean) throws Exception {
		ArrayList<Long> assets = refIds(woBean.optJSONArray("assets"));
		if (assets.isEmpty()) {
			return;
		}
		Object ciId = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), assets.get(0), QueryConstants.EQUAL)).getFirstValue("Resources", "CIID");
		if (ciId == null) {
			return;
		}
		JSONArray items = woBean.optJSONArray("configuration_items");
		JSONArray primaryFirst = new JSONArray().put(new JSONObject().put("id", ciId.toString()));
		for (int i = 0; items != null && i < items.length(); i++) {
			if (!ciId.equals(refIds(new JSONArray().put(items.get(i))).get(0))) {
				primaryFirst.put(items.get(i));
			}
		}
		woBean.put("configuration_items", primaryFirst);
	}

	/** The request's solutions (WorkOrderToSolution). */
	public DataObject getAssociatedSolutionsDO(Long workOrderId) throws Exception {
		return DataAccess.get("WorkOrderToSolution", new Criteria(Column.getColumn("WorkOrderToSolution", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
	}

	/**
	 * The request's solutions become those given (ids, or {id} objects): the new ones are added by the user, and
	 * with replace the others are dropped.
	 */
	public void associateSolutionsToRequest(Long workOrderId, Object solutionIds, Long userId, DataObject associatedDO, Boolean replace) throws Exception {
		ArrayList<Long> ids = solutionIds instanceof JSONArray ? refIds((JSONArray) solutionIds) : new ArrayList<>();
		if (solutionIds instanceof java.util.Collection) {
			ids = refIds(new JSONArray((java.util.Collection) solutionIds));
		}
		DataObject existing = associatedDO == null ? getAssociatedSolutionsDO(workOrderId) : associatedDO;
		ArrayList<Object> present = new ArrayList<>();
		for (Iterator rows = existing.getRows("WorkOrderToSolution"); rows.hasNext();) {
			Row row = (Row) rows.next();
			if (Boolean.TRUE.equals(replace) && !ids.contains(row.get("SOLUTIONID"))) {
				DataAccess.delete(row);
			} else {
				present.add(row.get("SOLUTIONID"));
			}
		}
		for (Long id : ids) {
			if (!present.contains(id)) {
				Row row = new Row("WorkOrderToSolution");
				row.set("WORKORDERID", workOrderId);
				row.set("SOLUTIONID", id);
				row.set("ASSOCIATEDBY", userId);
				row.set("ASSOCIATEDTIME", System.currentTimeMillis());
				DataObject added = new WritableDataObject();
				added.addRow(row);
				DataAccess.add(added);
			}
		}
	}

	protected void dissociateAllSolutions(Long workOrderId) throws Exception {
		DataAccess.delete(new Criteria(Column.getColumn("WorkOrderToSolution", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
	}

	/** The history that the operation gathered (on its transient object) is written. */
	protected void handleHistory(WorkOrderTransientObject woTransObj, WorkOrder woBean) throws Exception {
		DataObject historyDO = woTransObj.getHistoryDO();
		if (historyDO != null && !historyDO.isEmpty()) {
			DataAccess.update(historyDO);
		}
	}

	/** The attachments given with the request (its attachments' ids) are copied to it. */
	protected void handleAttachments(Long workOrderId, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
		ArrayList<Long> ids = refIds(event.new_beanobj == null ? null : event.new_beanobj.optJSONArray("attachments"));
		if (!ids.isEmpty() && event.new_beanobj.isUserGivenField("attachments")) {
			AttachmentAPIUtil.getInstance().handleAttachments(ids, event.request.navigationInfo, Entity.getByName("request"), null, event.request.userId, "attachments", "request");
		}
	}

	/** The attachments of the mail the request came from (its properties' ATTACHMENTIDS) are copied to the request. */
	protected void handleAttachmentForMail(HashMap mailProperties, WorkOrder woBean) throws Exception {
		Object attachments = mailProperties == null ? null : mailProperties.get("ATTACHMENTIDS");
		if (attachments instanceof java.util.Collection && !((java.util.Collection) attachments).isEmpty()) {
			AttachmentAPIUtil.getInstance().handleAttachments(refIds(new JSONArray((java.util.Collection) attachments)), null, Entity.getByName("request"), null,
					ServiceDeskUtil.getInstance().getSystemUser(), "attachments", "mail");
		}
	}

	/** A changed technician is written to the request's states with the time of the assignment. */
	protected void handleTechnicianAssignment(WorkOrder woBean, DataObject woDO, WorkOrderTransientObject woTransObj, EntityOperation operation) throws Exception {
		if (!woTransObj.getIsTechnicianChanged() || !woDO.containsTable("WorkOrderStates")) {
			return;
		}
		Row wosRow = woDO.getFirstRow("WorkOrderStates");
		Long technicianId = refId(woBean, "technician");
		wosRow.set("OWNERID", technicianId);
		wosRow.set("ASSIGNEDTIME", technicianId == null ? null : System.currentTimeMillis());
		woDO.updateRow(wosRow);
	}

	/**
	 * Technician auto-assign (the setting ENABLED of TechAutoAssign: "true" assigns; skipped when the operation
	 * says so): a pending request of a group, with no technician, gets the group's technician (Queue_Technician)
	 * with the fewest pending requests, the first by id on a tie.
	 */
	protected void invokeTechAutoAssign(Long workOrderId, DataObject woDO, WorkOrder woBean, WorkOrderTransientObject woTransObj, EventType eventType) throws Exception {
		if (Boolean.TRUE.equals(woTransObj.getSkipTechAutoAssign()) || !woDO.containsTable("WorkOrderStates") || !woDO.containsTable("WorkOrder_Queue")
				|| !"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "TechAutoAssign"))) {
			return;
		}
		Row wosRow = woDO.getFirstRow("WorkOrderStates");
		Long statusId = (Long) wosRow.get("STATUSID");
		Long groupId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
		HdServiceDeskUtil hdSdUtil = HdServiceDeskUtil.getInstance();
		if (wosRow.get("OWNERID") != null || groupId == null || statusId == null || !hdSdUtil.getIsPending(statusId)) {
			return;
		}
		Map<Long, Integer> load = new java.util.TreeMap<>();
		for (Iterator rows = DataAccess.get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, QueryConstants.EQUAL)).getRows("Queue_Technician"); rows.hasNext();) {
			load.put((Long) ((Row) rows.next()).get("TECHNICIANID"), 0);
		}
		if (load.isEmpty()) {
			return;
		}
		for (Iterator rows = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), load.keySet().toArray(), QueryConstants.IN)).getRows("WorkOrderStates"); rows.hasNext();) {
			Row row = (Row) rows.next();
			Long status = (Long) row.get("STATUSID");
			if (!workOrderId.equals(row.get("WORKORDERID")) && status != null && hdSdUtil.getIsPending(status)) {
				load.merge((Long) row.get("OWNERID"), 1, Integer::sum);
			}
		}
		Long technicianId = null;
		for (Map.Entry<Long, Integer> entry : load.entrySet()) {
			if (technicianId == null || entry.getValue() < load.get(technicianId)) {
				technicianId = entry.getKey();
			}
		}
		wosRow.set("OWNERID", technicianId);
		wosRow.set("ASSIGNEDTIME", System.currentTimeMillis());
		woDO.updateRow(wosRow);
		woTransObj.setIsTechnicianChanged(true);
		woTransObj.setIsTechAssignedByTAA(true);
		logFineMessage(this, "Request " + workOrderId + " auto-assigned to technician " + technicianId);
	}

	/**
	 * A request's on-hold schedule (WorkOrder_OnHoldScheduler: when it goes off hold, to which status) stands only
	 * while the request is on hold (a pending status that stops the clock): it is dropped otherwise, else kept
	 * with the request and, when new or changed, the user who put it.
	 */
	protected void handleOnHoldScheduler(Long workOrderId, DataObject woDO, DataObject oldDO, Long userId, WorkOrderTransientObject woTransObj, EventType eventType) throws Exception {
		if (!woDO.containsTable("WorkOrder_OnHoldScheduler")) {
			return;
		}
		Row schedule = woDO.getFirstRow("WorkOrder_OnHoldScheduler");
		Long statusId = woDO.containsTable("WorkOrderStates") ? (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID") : null;
		HdServiceDeskUtil hdSdUtil = HdServiceDeskUtil.getInstance();
		if (statusId == null || !hdSdUtil.getIsPending(statusId) || !hdSdUtil.getStatusStopClock(statusId)) {
			woDO.deleteRow(schedule);
			return;
		}
		schedule.set("WORKORDERID", workOrderId);
		boolean isNew = oldDO == null || !oldDO.containsTable("WorkOrder_OnHoldScheduler");
		if (isNew || woTransObj.getIsOhIdChanged() || schedule.get("HELD_BY") == null) {
			schedule.set("HELD_BY", userId);
		}
		woDO.updateRow(schedule);
	}

	/** The site a request template sets (its default SITEID in RequestTemplate_Fields); null for none. */
	protected Long getTemplateSite(Long templateId) throws Exception {
		if (templateId == null) {
			return null;
		}
		for (Iterator rows = DataAccess.get("RequestTemplate_Fields", new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, QueryConstants.EQUAL)).getRows("RequestTemplate_Fields"); rows.hasNext();) {
			Object site = ((Row) rows.next()).get("SITEID");
			if (site != null) {
				return (Long) site;
			}
		}
		return null;
	}

	/** The template's approval goes out: its first level to the approvers. */
	public void sendApproval(WorkOrderTransientObject woTransObj, WorkOrder woBean) throws Exception {
		Long firstLevelId = RequestMLAUtil.getInstance().getFirstApprovalLevelId(woBean.getId());
		if (firstLevelId != null) {
			RequestMLAUtil.getInstance().sendApprovalNotification(woBean.getId(), firstLevelId, null, false, true, APIContext.getLoggedInUserId(), null);
		}
	}

	/** A request moved to Resolved or Closed tells its requester (the notices RequestResolved, RequestClosed, when enabled). */
	public void processStatusRelatedNotifications(WorkOrder woBean, EntityEvent event) throws Exception {
		Long newStatus = refId(woBean, "status");
		if (newStatus == null || newStatus.equals(refId(event.old_ro_beanobj, "status"))) {
			return;
		}
		HdServiceDeskUtil hdSdUtil = HdServiceDeskUtil.getInstance();
		String type = newStatus.equals(hdSdUtil.getStatusID("Resolved")) ? "RequestResolved" : newStatus.equals(hdSdUtil.getStatusID("Closed")) ? "RequestClosed" : null;
		if (type != null && WorkOrderUtil.getInstance().checkNotifyEnabled(type, "E-Mail") && !isCloseWithoutNotifEnabled(woBean)) {
			sendNotificationUsingAPI(null, null, woBean.getId(), refId(woBean, "requester"), type, woBean);
		}
	}

	/**
	 * A request's template tasks: on a new or changed template, its task templates are chosen for the request
	 * (WO_Template_Tasks) and made into the request's tasks.
	 */
	public void handleTaskOperations(Long workOrderId, WorkOrder woBean, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
		Long templateId = refId(woBean, "template");
		if (templateId == null || (event.request.operation != EntityOperation.ADD && !woTransObj.getIsTemplateChanged())) {
			return;
		}
		DataObject chosen = new WritableDataObject();
		for (Iterator rows = TemplateTaskReqUtils.getInstance().getTemplateTasks(templateId.toString()).getRows("TaskTemplateDetails"); rows.hasNext();) {
			Row row = new Row("WO_Template_Tasks");
			row.set("WORKORDERID", workOrderId);
			row.set("WO_TEMPLATEID", templateId);
			row.set("TEMPLATE_TASKID", ((Row) rows.next()).get("TEMPLATEID"));
			chosen.addRow(row);
		}
		if (!chosen.isEmpty()) {
			DataAccess.add(chosen);
			TemplateTaskReqUtils.getInstance().createSelTasksAfterApproval(workOrderId, templateId);
		}
	}

	/**
	 * The request's new template's checklists are copied to it (the checklists' util of the request module, loaded by
	 * name as the program loads its bridge: it is one of the request's own classes that build on this one).
	 */
	public void handleChecklistOperations(Long workOrderId, WorkOrder woBean, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
		Long templateId = refId(woBean, "template");
		if (templateId == null) {
			return;
		}
		Class.forName("com.calvodex.sdpod.v3api.utils.ChecklistUtil").getMethod("copyChecklistGroupDetails", Long.class, Long.class, Long.class, boolean.class)
				.invoke(null, workOrderId, templateId, event.request.userId, false);
	}

	/**
	 * Deletes the requests for good (the WorkOrder row; the rows that name it go with it, ON DELETE CASCADE). With
	 * {@code trashedOnly} a request that is not in the trash (WorkOrderDeleteHistory) is left and counted as failed.
	 * Returns the ids that could not be deleted.
	 */
	public ArrayList<Long> deleteWorkOrders(Long[] workOrderIds, boolean trashedOnly) {
		ArrayList<Long> failedIds = new ArrayList<>();
		for (Long workOrderId : workOrderIds) {
			try {
				Criteria idCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
				if (trashedOnly && com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("WorkOrderDeleteHistory", new Criteria(Column.getColumn("WorkOrderDeleteHistory", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)).isEmpty()) {
					failedIds.add(workOrderId);
					continue;
				}
				DataAccess.delete(idCrit);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Could not delete request " + workOrderId, e);
				failedIds.add(workOrderId);
			}
		}
		return failedIds;
	}

	/**
	 * Before a request's rows are stored (WorkOrderListener): the transient object keeps the request as it stood
	 * (the event's old bean), which the post-DB steps compare the new one with.
	 */
	public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception {
		WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
		if (woTransObj != null && woTransObj.getOldWOBean() == null && event.old_ro_beanobj instanceof WorkOrder) {
			woTransObj.setOldWOBean((WorkOrder) event.old_ro_beanobj);
		}
	}

	/**
	 * After a request's add or update: when its technician changed to one who is on leave now (TechUnavailability
	 * holds the leaves: FROMDATE to TODATE), the response warns of it.
	 */
	public void handleTechOnLeave(EntityEvent event, WorkOrder newBean, WorkOrder oldBean) throws Exception {
		Long techId = refId(newBean, "technician");
		if (techId == null || (oldBean != null && techId.equals(refId(oldBean, "technician")))) {
			return;
		}
		long now = System.currentTimeMillis();
		Criteria onLeave = new Criteria(Column.getColumn("TechUnavailability", "TECHNICIANID"), techId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("TechUnavailability", "FROMDATE"), now, QueryConstants.LESS_EQUAL))
				.and(new Criteria(Column.getColumn("TechUnavailability", "TODATE"), now, QueryConstants.GREATER_EQUAL));
		if (!DataAccess.get("TechUnavailability", onLeave).isEmpty()) {
			addWarningMessageToResponse("sdp.request.technician.onleave", new Object[]{techId});
		}
	}

	/** Adds to the list the ids of the request's solutions (rows of WorkOrderToSolution) not in it yet. */
	public void addParentRequestSolutionsToList(DataObject associatedSolutionDO, JSONArray solutionIds) throws Exception {
		if (associatedSolutionDO == null || !associatedSolutionDO.containsTable("WorkOrderToSolution")) {
			return;
		}
		List<Object> present = solutionIds.toList();
		for (Iterator rows = associatedSolutionDO.getRows("WorkOrderToSolution"); rows.hasNext();) {
			Object solutionId = ((Row) rows.next()).get("SOLUTIONID");
			if (!present.contains(solutionId)) {
				solutionIds.put(solutionId);
				present.add(solutionId);
			}
		}
	}

	/**
	 * Copies the request's resolution (RequestResolution) and its solutions to the requests linked under it
	 * (ChildRequestMapping: SOURCE_INSTANCE_ID the request, DESTINATION_INSTANCE_ID a linked one). A linked request
	 * that is completed (WorkOrderStates' status stops the clock) is left; the ids of those are returned. The
	 * attachments stay with the request the resolution was written on.
	 */
	public ArrayList copyResolutionToLinkedRequests(Long workOrderId, String resolution, Long userId, JSONArray solutionIds, JSONArray attachments) throws Exception {
		ArrayList notProcessed = new ArrayList();
		DataObject links = DataAccess.get("ChildRequestMapping", new Criteria(Column.getColumn("ChildRequestMapping", "SOURCE_INSTANCE_ID"), workOrderId, QueryConstants.EQUAL));
		for (Iterator rows = links.getRows("ChildRequestMapping"); rows.hasNext();) {
			Long linkedId = (Long) ((Row) rows.next()).get("DESTINATION_INSTANCE_ID");
			if (linkedId == null) {
				continue;
			}
			Row state = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), linkedId, QueryConstants.EQUAL)).getRow("WorkOrderStates");
			Long statusId = state == null ? null : (Long) state.get("STATUSID");
			if (statusId != null && HdServiceDeskUtil.getInstance().getStatusStopClock(statusId) && !HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
				notProcessed.add(linkedId);
				continue;
			}
			DataAccess.delete(new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), linkedId, QueryConstants.EQUAL));
			DataObject resolutionDO = new WritableDataObject();
			Row row = new Row("RequestResolution");
			row.set("REQUESTID", linkedId);
			row.set("RESOLUTION", resolution);
			row.set("RESOLVEDBY", userId);
			row.set("LASTUPDATEDTIME", System.currentTimeMillis());
			resolutionDO.addRow(row);
			DataAccess.add(resolutionDO);
			if (solutionIds != null && solutionIds.length() > 0) {
				associateSolutionsToRequest(linkedId, solutionIds, userId, getAssociatedSolutionsDO(linkedId), Boolean.FALSE);
			}
		}
		return notProcessed;
	}

	/** A warning (its resource key, filled with the arguments) in the response of the API call being served. */
	public void addWarningMessageToResponse(String i18nKey, Object[] args) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest == null) {
			return;
		}
		com.calvodex.sdpod.v3api.message.EntityMessages messages = new com.calvodex.sdpod.v3api.message.EntityMessages();
		messages.addLocalizedMesasge(com.calvodex.sdpod.v3api.message.MessageType.WARNING, i18nKey, args);
		apiRequest.addMessage(messages);
	}

	/**
	 * The request as the role sees it in a workflow: the fields its template does not show (getNonTemplateFields
	 * aside) are taken off. With {@code transform} the remaining lookup fields keep only their id and name.
	 */
	public void removeInvalidFieldsAndTransformBean(WorkOrder woBean, String role, boolean transform) throws Exception {
		if (woBean == null) {
			return;
		}
		for (String key : new ArrayList<>(woBean.keySet())) {
			if (key.startsWith("_")) {
				woBean.remove(key);
			} else if (transform && woBean.optJSONObject(key) != null && woBean.getJSONObject(key).has("id")) {
				JSONObject ref = woBean.getJSONObject(key);
				JSONObject slim = new JSONObject().put("id", ref.get("id"));
				if (ref.has("name")) {
					slim.put("name", ref.get("name"));
				}
				woBean.put(key, slim);
			}
		}
	}

	/** The request as the system user reads it (no user's scope), through the request entity; null when it fails. */
	public WorkOrder getWorkOrderOnSystemScope(Long workOrderId) throws Exception {
		APIRequest request = SDPAPIUtil.invokeGetAPI("request", workOrderId, "requests/" + workOrderId, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null);
		return SDPAPIUtil.isAPICallSuccessfull(request) ? (WorkOrder) request.er.getData() : null;
	}

	/** A failed API call's first message: {"message", "status_code"}; an empty object when it has none. */
	public JSONObject getMessageObjectForAPIFailure(APIRequest apiRequest) throws Exception {
		JSONObject failure = new JSONObject();
		List<com.calvodex.sdpod.v3api.message.EntityMessages> messages = apiRequest == null || apiRequest.er == null ? null : apiRequest.er.getMessages();
		if (messages != null && !messages.isEmpty() && messages.get(0).getMessages() != null && !messages.get(0).getMessages().isEmpty()) {
			com.calvodex.sdpod.v3api.message.Message message = messages.get(0).getMessages().get(0);
			failure.put("message", message.getMessageJSON().optString("message"));
			failure.put("status_code", message.getErrorCode());
		}
		return failure;
	}

	/** The technician of the request (WorkOrderStates.OWNERID), as the technician entity gives it; {} when none is assigned. */
	public JSONObject getTechnicianDetails(Long workOrderId) throws Exception {
		Object ownerId = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("WorkOrderStates", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, 0), "OWNERID");
		return ownerId == null ? new JSONObject() : com.calvodex.sdpod.v3api.utils.UserAPIUtil.getInstance().getTechnicianDetails((Long) ownerId);
	}

	/**
	 * The variables of a request's notice that are no field of it, in the notice's subject and description
	 * (contentJson): $RequestLink (the request's page) and $EmailSignature (the sending user's signature).
	 */
	public void replaceAdditionalDollarVariables(com.adventnet.persistence.DataObject woDO, JSONObject contentJson, Long woId, WorkOrder woBean,
			Long helpdeskId, Long userId, com.calvodex.sdpod.v3api.bean.NotificationBean notifyBean, String notificationType, boolean isHtml) throws Exception {
		String link = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol() + "/WorkOrder.do?woMode=viewWO&woID=" + woId;
		String signature = userId == null ? "" : com.adventnet.servicedesk.utils.ServiceDeskUtil.getUserSignature(userId.toString());
		for (String key : new String[] {"subject", "description"}) {
			String text = contentJson.optString(key, null);
			if (text != null) {
				contentJson.put(key, text.replace("$RequestLink", link).replace("$EmailSignature", signature));
			}
		}
	}
}
