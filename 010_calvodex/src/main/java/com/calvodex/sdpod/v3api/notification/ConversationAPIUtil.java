/*
 * Builds the conversation history of a module record (a request or other entity) as JSON: email
 * notifications and, on request, notes, merged into one sorted and paged list.
 * getAllConversationDetails takes either an APIRequest or an SDPAPIForm and normalizes the input
 * through getInputJSON. It builds a notification query with getNotifySQL and, when notes are
 * wanted, unions it with getNotesSQL, whose selected columns carry the same aliases. The query
 * runs with one extra row, and getDetailsAsJson uses that row to set has_more_rows. Other helpers
 * validate list parameters, count notifications and turn single notification rows into JSON. The
 * class holds no per-call state; only the static type map ALLOWEDNOTIFICATIONTYPES and the
 * singleton are shared.
 */
package com.calvodex.sdpod.v3api.notification;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.RebrandUtil;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationAPIUtil implements ConversationConstants{
	
	private static final Logger LOGGER = Logger.getLogger(ConversationAPIUtil.class.getName());
    
	/**
	 * Created eagerly; the constructor is private, so callers reach this instance through
	 * getInstance.
	 */
	private static final ConversationAPIUtil CONVUTIL = new ConversationAPIUtil();
	private static final MessageUtil MSGUTIL = MessageUtil.getInstance();
	private ConversationAPIUtil() {
		
	}
	
	public static ConversationAPIUtil getInstance() {
		return CONVUTIL;
	}
	
	/**
	 * A system user is never reported as a technician, even if its ID belongs to one, so system
	 * users get the same public-only filtering as requesters.
	 */
	public boolean isTechnician(SDPAPIForm apiForm) throws Exception{
		boolean is_Tech = false;
		Long userId = apiForm.getTechnicianID();
		boolean is_SystemUser = apiForm.getSystemUser();
		if(!is_SystemUser) {
			is_Tech = ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
		}
		return is_Tech;
	}
	
	/**
	 * Every key read here must be present in queryAttr, or getString/getBoolean/getLong throws
	 * JSONException. The select aliases (ID, ROW_NUM, CREATED_BY, ISPUBLIC, TYPE, title,
	 * has_attachments) mirror those in getNotesSQL, so both queries can be unioned and read by
	 * alias in getDetailsAsJson. ROW_NUM holds the notification date, which lets one sort column
	 * order notifications and notes together.
	 */
	private SelectQuery getNotifySQL(JSONObject queryAttr) throws Exception {
		String notificationTable = queryAttr.getString("conversationTable");
		String moduleMappingTable = queryAttr.getString("moduleMappingTable");
		String moduleMappedInstanceColumn = queryAttr.getString("mappingColumn");
		String moduleMappedNotificationColumn = queryAttr
				.getString("mappedConversationColumn");
		
		Boolean isTech = queryAttr.getBoolean("is_Tech");
		Boolean isSystemUser = queryAttr.getBoolean("is_system_user");
		
		Long entityId = queryAttr.getLong("entity_id");

		SelectQuery notificationSQL = new SelectQueryImpl(
				Table.getTable(notificationTable));

		Join main_map_table_join = new Join(
				notificationTable,
				moduleMappingTable,
				new String[] { "NOTIFICATIONID" },
				new String[] { moduleMappedNotificationColumn },
				Join.INNER_JOIN);

		notificationSQL.addJoin(main_map_table_join);
		
		// Limits the rows to notifications mapped to the one parent record identified by
		// entity_id.
		Criteria crit = new Criteria(Column.getColumn(moduleMappingTable, moduleMappedInstanceColumn), entityId, QueryConstants.EQUAL);
		// Requesters and system users see public notifications only. For example, isTech=false
		// adds ISPUBLIC=TRUE, while isTech=true with isSystemUser=false adds no visibility filter.
		if(!isTech || isSystemUser) {
			Criteria publicCrit = new Criteria(Column.getColumn(notificationTable, "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
			crit = crit.and(publicCrit);
		}
		
		
		// The has check treats a missing flag as false; input built by getInputJSON always carries
		// it.
		boolean inclueSystemNotification = queryAttr.getJSONObject("input_data")
				.has("system_notifications")
				&& queryAttr.getJSONObject("input_data").getBoolean(
						"system_notifications");

		if (!inclueSystemNotification) {
			
			crit = crit.and(new Criteria(
					new Column(notificationTable, "IS_SYSTEM_NOTIFICATION"),
					false, QueryConstants.EQUAL));
		}
		
		// Drafts are excluded in every case, whatever the caller asked for.
		crit = crit.and(new Criteria(Column.getColumn(notificationTable, "IS_DRAFT"), Boolean.FALSE, QueryConstants.EQUAL));

		notificationSQL.setCriteria(crit);
		
		notificationSQL.addSelectColumn(Column.getColumn(notificationTable, "NOTIFICATIONID", "ID"));
		notificationSQL.addSelectColumn(Column.getColumn(notificationTable, "NOTIFICATIONDATE", "ROW_NUM"));
		notificationSQL.addSelectColumn(Column.getColumn(notificationTable, "SENDERID", "CREATED_BY"));
		notificationSQL.addSelectColumn(Column.getColumn(notificationTable, "ISPUBLIC", "ISPUBLIC"));
		notificationSQL.addSelectColumn(Column.getColumn(notificationTable, "NOTIFICATIONTYPE", "TYPE"));
		notificationSQL.addSelectColumn(Column.getColumn(notificationTable, "NOTIFICATIONTITLE", "title"));
		notificationSQL.addSelectColumn(Column.getColumn(notificationTable, "HASATTACHMENT", "has_attachments"));
		
		
		// SENTIMENTID is selected only for technicians on a non-rebranded install; getNotesSQL
		// adds a placeholder column under the same condition so both union branches keep the same
		// column count.
		if(!RebrandUtil.getInstance().isRebrand() && isTech) {
            notificationSQL.addSelectColumn(Column.getColumn(notificationTable, "SENTIMENTID", "SENTIMENTID"));
		}
		
		return notificationSQL;
	}
	
	
	/**
	 * Any failure is recorded in the EntityMessages, and an empty ListResponse named after the
	 * entity is returned instead of an exception. getAllConversationDetails swallows its own
	 * errors and may return an empty object, so that case becomes an empty array.
	 */
	public APIResult getAllConversationDetailsAsListResponse(APIRequest apiRequest){
		
		EntityMessages em = new EntityMessages();
		ListResponse lr = new ListResponse(apiRequest.entity.getName());
		try{
			JSONObject conversationJson = getInstance().getAllConversationDetails(apiRequest, null);
			JSONArray conversationArray = !conversationJson.isEmpty()?conversationJson.optJSONArray("conversation"):new JSONArray();
			Boolean hasMoreRows = conversationJson.optBoolean("has_more_rows");
			
			ListInfo listInfo = apiRequest.inputData.getListInfo();

			// A ListInfo is stored back on the request before the ListResponse reads it, so the
			// response always has one.
			listInfo = listInfo == null ? new ListInfo() : listInfo;

			apiRequest.inputData.setListInfo(listInfo);
			
			lr = new ListResponse(apiRequest.convenienceOperationName, conversationArray, apiRequest.inputData.getListInfo(), em, conversationArray.length(), hasMoreRows);
		}catch(Exception ex){
			em.addFailure(ex);
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			ex.printStackTrace();
		}
		
		return new APIResult(lr);
	}
	
	/**
	 * Exactly one of apiRequest or apiForm must be given, and the form path only accepts the
	 * "requests" parent. Every exception inside the try, including the 4001 SDPAPIException for
	 * invalid input, is printed and swallowed, so callers receive an empty or partial object. The
	 * connection and dataset are closed in finally.
	 */
	public JSONObject getAllConversationDetails(APIRequest apiRequest, SDPAPIForm apiForm) throws Exception {
		Connection conn = null;
        DataSet resultDataset = null;
        JSONObject finalJson = new JSONObject();
        try {
			conn = RelationalAPI.getInstance().getConnection();
			
			JSONObject inputData;
			
			Boolean isSystemUser;
			Boolean isTech;
			
			if(apiRequest != null && apiForm == null) {
				inputData = apiRequest.inputData.getInputJSON();
				inputData = (inputData == null) ? new JSONObject() : inputData;
				
				isSystemUser = ServiceDeskUtil.getInstance().isSystemUserInAPI();
				isTech = ServiceDeskUtil.getInstance().isTechnicianInAPIContext();
				
			}else if(apiRequest == null && apiForm != null && "requests".equalsIgnoreCase(apiForm.getParentEntity())) {
				inputData = apiForm.getAPIInputData();
				inputData = (inputData == null)?new JSONObject():inputData;
				
				isSystemUser = apiForm.getSystemUser();
				isTech = this.isTechnician(apiForm);
			}else{
				LOGGER.log(Level.FINE, "Invalid input given :: Either ApiRequest or SDPApiForm needed");
				throw new SDPAPIException(4001);
			}
			
			// is_system_user must be put in before getInputJSON, which reads it with getBoolean.
			// inputData is then replaced by the normalized copy, so later puts do not touch the
			// caller's JSON.
			if(!JSONObject.NULL.equals(inputData)) {
				inputData.put("is_system_user", isSystemUser);
				inputData = getInputJSON(inputData);
			}
			
			
			Boolean sortOrder = inputData.getBoolean("sort_order");
			int startIndex = (int) inputData.getLong("start_index");
			// One row more than requested is fetched. With row_count 25, the range asks for 26
			// rows; if 26 come back, getDetailsAsJson emits 25 and sets has_more_rows to true.
			// inputData keeps the original 25, which getDetailsAsJson uses as its limit.
			int rowCount = (int) inputData.getLong("row_count") + 1;
			// Starts as false so the flag is present even when no extra row exists.
			inputData.put("has_more_rows", false);
			
			// The form path always resolves against the request entity and the form's parent ID.
			Entity entity = (apiRequest != null)?apiRequest.entity:Entity.getByName("request");
			Long entityID = (apiRequest != null)?apiRequest.entityId:apiForm.getParentEntityID();
			
			Field notificationField = EntityFields.getFieldByName(entity, "notifications");
			Entity notifyEntity = notificationField.getRefEntity();
			
			JSONObject queryAttr = new JSONObject();
			String notificationTable = notifyEntity.getIdentifierField().getTableName();
			queryAttr.put("conversationTable", notificationTable);
			queryAttr.put("descTableName", EntityFields.getFieldByName(notifyEntity, "description").getTableName());
			queryAttr.put("entity", entity.getName());
			queryAttr.put("entity_id", entityID);
			queryAttr.put("moduleMappingTable", notificationField.getTableName());
			queryAttr.put("mappedConversationColumn", "NOTIFICATIONID");
			queryAttr.put("mappingColumn", entity.getIdentifierField().getColumnName());
			queryAttr.put("input_data", inputData);
			queryAttr.put("is_system_user", isSystemUser);
			queryAttr.put("is_Tech", isTech);
			
			// Entities whose names start with cm_ use different mapping-table column names.
			if (  entity.getName().startsWith("cm_")) {
				queryAttr.put("mappedConversationColumn", "NOTIFICATIONID_C_REF");
				queryAttr.put("mappingColumn", "INSTANCE_ID_P_REF");
			}
			
			SelectQuery notifyQuery = getNotifySQL(queryAttr);
			UnionQueryImpl uqNotifyConvsnNotes= null;
			
			// queryAttr is reused and overwritten for the notes query. notifyQuery is already
			// built, so these changes do not affect it.
			if(inputData.getBoolean("notes")){
				Field notesField = EntityFields.getFieldByName(entity, "notes");
				Entity notesEntity = notesField.getRefEntity();
				queryAttr.put("conversationTable", notesEntity.getIdentifierField().getTableName());
				queryAttr.put("moduleMappingTable",entity.getFieldByName("notes").getTableName());
				queryAttr.put("mappingColumn", entity.getIdentifierField().getColumnName());
				queryAttr.put("mappedConversationColumn", "NOTESID");
				SelectQuery notesQuery = getNotesSQL(queryAttr);
				uqNotifyConvsnNotes = new UnionQueryImpl(notifyQuery, notesQuery, true);
			}
			Query finalUnionQuery = notifyQuery;
			if (uqNotifyConvsnNotes != null) {
				finalUnionQuery = uqNotifyConvsnNotes;
			}
			
			// Sorts the combined result on the ROW_NUM alias (notification date or note creation
			// time); sort_order is true only when the client asked for ascending order.
			SortColumn sc = new SortColumn(Column.getColumn(notificationTable, "NOTIFICATIONDATE", "ROW_NUM"), sortOrder);
			finalUnionQuery.addSortColumn(sc);
			// start_index defaults to 1 from getInputJSON; rowCount already includes the extra
			// look-ahead row.
			finalUnionQuery.setRange(new Range(startIndex, rowCount));

			resultDataset = RelationalAPI.getInstance().executeQuery(finalUnionQuery, conn);
			
			// getDetailsAsJson needs the parent ID to build each content_url.
			inputData.put("entity_id", entityID);
			
			JSONArray resultJson =  getDetailsAsJson(resultDataset,inputData, entity.getName());
			inputData.put("row_count", resultJson.length());
			if(inputData.has("has_more_rows")) {
				finalJson.put("has_more_rows", inputData.getBoolean("has_more_rows"));
			}
			finalJson.put("conversation", resultJson);
			
        }catch(Exception e){
        	e.printStackTrace();
        } finally {
        	// The dataset is closed before the connection it was read from; each close failure is
        	// only printed.
        	if(resultDataset != null ) {try { resultDataset.close(); } catch(Exception e) { e.printStackTrace(); }}
        	if(conn != null) {try { conn.close(); } catch(Exception e) { e.printStackTrace(); } }
		}
        
        return finalJson;
	}	
	
	
	/**
	 * Mirrors getNotifySQL for notes: the same aliases in the same order, with ROW_NUM holding the
	 * note's creation time. The ISPUBLIC column comes from the mapping table, not the notes table,
	 * and is selected only for the request entity.
	 */
	private SelectQueryImpl getNotesSQL(JSONObject queryAttr) throws Exception {

		String notesTable = queryAttr.getString("conversationTable");
		String moduleMappingTableName = queryAttr.getString("moduleMappingTable");
		String moduleMappingInstanceColumnName = queryAttr.getString("mappingColumn");
		String moduleMappingNotesColumnName = queryAttr.getString("mappedConversationColumn");
		Long entityId = queryAttr.getLong("entity_id");
		Boolean isTech = queryAttr.getBoolean("is_Tech");
		String entity = queryAttr.getString("entity");
		SelectQueryImpl noteSQL = new SelectQueryImpl(Table.getTable(notesTable));

		Join entity_NotesJoin = new Join(notesTable, moduleMappingTableName,
				new String[] { "NOTESID" },
				new String[] { moduleMappingNotesColumnName }, Join.INNER_JOIN);

		noteSQL.addJoin(entity_NotesJoin);
		
		Criteria Crit = new Criteria(Column.getColumn(moduleMappingTableName,
				moduleMappingInstanceColumnName), entityId, QueryConstants.EQUAL);
		
		noteSQL.addSelectColumn(Column.getColumn(notesTable, "NOTESID", "ID"));
		noteSQL.addSelectColumn(Column.getColumn(notesTable, "CREATEDTIME", "ROW_NUM"));
		noteSQL.addSelectColumn(Column.getColumn(notesTable, "CREATEDBY", "CREATED_BY"));
        if(entity.equalsIgnoreCase("request")) {
			noteSQL.addSelectColumn(Column.getColumn(moduleMappingTableName, "ISPUBLIC", "ISPUBLIC"));       	
        }
		noteSQL.addSelectColumn(Column.getColumn(notesTable, "NOTESTYPE", "TYPE"));
		noteSQL.addSelectColumn(Column.getColumn(notesTable, "NOTESTEXT", "title"));
		noteSQL.addSelectColumn(Column.getColumn(notesTable, "HASATTACHMENT", "has_attachments"));
		
		if(!RebrandUtil.getInstance().isRebrand() && isTech) {
	        // A constant -1 BIGINT column aliased SENTIMENTID keeps this branch's columns in line
	        // with the notification branch; getDetailsAsJson skips sentiment when it reads -1.
	        Column typeCol = Column.createFunction("DUMMY_COL", new Object[] { -1L });
			typeCol.setDataType("BIGINT");
	        typeCol.setColumnAlias("SENTIMENTID");
            noteSQL.addSelectColumn(typeCol);
		}
		
		
		// The system-user flag is read from the normalized input_data here, whereas getNotifySQL
		// reads it from queryAttr; getAllConversationDetails puts the same value in both.
		if(!isTech || queryAttr.getJSONObject("input_data").getBoolean("is_system_user")) {
			Criteria publicCrit = new Criteria(Column.getColumn(moduleMappingTableName, "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
			Crit =	Crit.and(publicCrit);
			
		}
		noteSQL.setCriteria(Crit);

	
		return noteSQL;
	}
	
	/**
	 * Returns false and records an error status on the form when row_count exceeds the configured
	 * maximum or when any of the three flags is not a JSON boolean. For example,
	 * {"notes":"yes","email":1} collects [notes, email] and reports both in one setException call.
	 * Both checks can fail and add a status each.
	 */
	public boolean validateListInfo(SDPAPIForm apiForm) throws Exception{		
		boolean validInput = true;
		List paramsList = new LinkedList();		
		JSONObject inputCrit = apiForm.getAPIInputData();		
		if(inputCrit.has("list_info")){			
			JSONObject listInfo = (JSONObject)inputCrit.get("list_info");			
			if(listInfo.has("row_count")){
				
				// The limit comes from global configuration as a string; parseInt throws
				// NumberFormatException if it is not numeric, and so does the row_count parse
				// below.
				String max_row_count = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_Conversation_GETALL_row_count", "conversation_max_limit");
				Integer max_countI = Integer.parseInt(max_row_count);
				if(Integer.parseInt(listInfo.get("row_count").toString())>max_countI.intValue()){
					validInput = false;					
					apiForm.addOperationStatus("0",MSGUTIL.constructMSGForm("error", "sdp.admin.errormessage.rowcount.limit",Arrays.asList(max_row_count)));
	        		apiForm.setListInfoJson(null);
				}
						
			}			
		}		
		if(inputCrit.has("system_notifications") && !(inputCrit.get("system_notifications") instanceof Boolean)){
			paramsList.add("system_notifications");				
		}
		if(inputCrit.has("notes") && !(inputCrit.get("notes") instanceof Boolean)){
			paramsList.add("notes");
		}
		if(inputCrit.has("email") && !(inputCrit.get("email") instanceof Boolean)){
			paramsList.add("email");		
		}
		if(paramsList.size()>0){
			this.setException(paramsList,apiForm);
			validInput = false;
		}
		return validInput;	
	}
	
	/**
	 * Maps change-module and approval codes to API names, case-insensitively. Any other code
	 * becomes system_notification; for example, REQREPLY maps to system_notification here.
	 */
	private String modifyNotificationType(String type) {
		if (type.equalsIgnoreCase("CHG_INCOMING")) {
			return "change_incoming";
		} else if (type.equalsIgnoreCase("CHG_REPLY")) {
			return "change_reply";
		} else if (type.equalsIgnoreCase("CHG_FORWARD")) {
			return "change_forward";
		} else if (type.equalsIgnoreCase("REQ_APPROVAL")) {
			return "approval_request";
		} else if (type.equalsIgnoreCase("Notify_Change")) {
			return "change_notify";
		} else {
			return "system_notification";
		}
	}
	
	/**
	 * descRow is read only when isConcise is false, so concise callers may pass null. A
	 * change_notify entry sent by the system user is reported as system_notification. Only
	 * JSONException is caught; a ClassCastException or NullPointerException from the row casts
	 * still propagates.
	 */
	public JSONObject notificationRowToJSONObject(Row row, Row descRow, boolean isConcise) throws Exception{
		JSONObject notificationJSONObject = new JSONObject();
		try{
			
			notificationJSONObject.put("id",Long.parseLong(row.get("NOTIFICATIONID").toString()));
			if(!isConcise){
				notificationJSONObject.put("title",row.get("NOTIFICATIONTITLE").toString());
				notificationJSONObject.put("description",descRow.get("DESCRIPTION").toString());
			}
			
			// NOTIFICATIONDATE must hold a Long; the cast fails otherwise.
			Long milli = new Long(((Long)row.get("NOTIFICATIONDATE")).longValue());
			notificationJSONObject.put("time", milli);
			
			Long senderId = (Long)row.get("SENDERID");			
			
			notificationJSONObject.put("from", senderId);			
			String type = row.get("NOTIFICATIONTYPE").toString();
			type = modifyNotificationType(type);
			if(senderId.equals(ServiceDeskUtil.getInstance().getSystemUser()) && "change_notify".equals(type)){
				type = "system_notification";				
			}
			notificationJSONObject.put("type",type);			
			Boolean hasAttachment;
			// The cast unboxes the value, so HASATTACHMENT must be a non-null Boolean.
			if((Boolean)row.get("HASATTACHMENT")){
				hasAttachment = true;
			}else{
				hasAttachment = false;
			}
			notificationJSONObject.put("has_attachments",hasAttachment);
		}
		catch(JSONException e1){
			e1.printStackTrace();
		}
		
		return notificationJSONObject;
	}
	
	/**
	 * Fetches one page of Notification rows through NotificationFactory and adds a content_url to
	 * each concise entry. The URL is relative (no leading slash) and uses the module argument
	 * exactly as given.
	 */
	public JSONObject getConversationAsJSON(String module, Long moduleId, Long startIndex, Long rowCount, boolean needSystemNotification, boolean isAscending) throws Exception {		
		JSONObject conversationJSONObject = new JSONObject();
		JSONArray notificationJSONArray = new JSONArray();
		NotificationFactory notificationFactory=null;
		try{
			notificationFactory = NotificationFactory.getInstance();
		}
		catch(Exception e1){
			e1.printStackTrace();
		}
		DataObject conversationDO =  notificationFactory.getGivenRangeOfConversationDO(module, moduleId, startIndex, rowCount, needSystemNotification, isAscending);		
		Iterator notificationDOIterator  = null;		
		Row notificationRow,notificationDescRow = null;
		JSONObject notification;		
		try{			
			notificationDOIterator = conversationDO.getRows( "Notification");
			while(notificationDOIterator.hasNext()){
				notificationRow = (Row)notificationDOIterator.next();
				// Concise mode never reads the description row, so passing the null
				// notificationDescRow is fine here.
				notification = notificationRowToJSONObject(notificationRow, notificationDescRow, true);
				long notificationId = notification.getLong("id");
				String contentURL = "api/v3/"+module+"/"+moduleId+"/notifications/"+notificationId;
				notification.put("content_url", contentURL);
				notificationJSONArray.put(notification);					
			}
			conversationJSONObject.put("conversations", notificationJSONArray);			
		}
		catch(DataAccessException e){
			e.printStackTrace();
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return conversationJSONObject;		
	}		
	
	/**
	 * Counts the notifications mapped to one record. The module is matched case-insensitively in
	 * singular or plural form, and requests count from RequestNotification instead of
	 * Notification. An unknown module or any query failure yields null. When system notifications
	 * are not wanted, rows sent by the system user are excluded.
	 */
	public Integer getTotalCount(String module, Long moduleId, boolean needSystemNotification) throws Exception
	{		
		Integer count = null;
		String moduleTable = null;
		String moduleIdColoumn = null;	
		String moduleNotificationId = null;
		String baseTable = "Notification"; 

		if (module.equalsIgnoreCase("Change") || module.equalsIgnoreCase("Changes")) {
			moduleTable = "Notify_Change";
			moduleIdColoumn = "CHANGEID";
			moduleNotificationId = "NOTIFICATIONID";
		}

		if (module.equalsIgnoreCase("Request") || module.equalsIgnoreCase("Requests")) {
			moduleTable = "Notify_WorkOrder";
			moduleIdColoumn = "WORKORDERID";
			moduleNotificationId = "NOTIFICATIONID";
			baseTable = "RequestNotification";
		}
		
		if (module.equalsIgnoreCase("Problem") || module.equalsIgnoreCase("Problems")) {
			moduleTable = "Notify_Problem";
			moduleIdColoumn = "PROBLEMID";
			moduleNotificationId = "NOTIFICATIONID";
		}

		if (moduleTable != null) {
			SelectQueryImpl selectQueryImpl = new SelectQueryImpl(new Table(baseTable));
			selectQueryImpl.addJoin(new Join(baseTable, moduleTable,new String[] { "NOTIFICATIONID" },new String[] {moduleNotificationId}, Join.INNER_JOIN));
			Column notificationIdColumn = new Column(baseTable, "NOTIFICATIONID");
			notificationIdColumn = notificationIdColumn.count();
			// The COUNT column is renamed and aliased NOTIFICATIONID under the base table's alias
			// so its value can be read back from the first row as an Integer.
			notificationIdColumn.setColumnName("NOTIFICATIONID");
			notificationIdColumn.setColumnAlias("NOTIFICATIONID");
			notificationIdColumn.setTableAlias(baseTable);
			selectQueryImpl.addSelectColumn(notificationIdColumn);
			Criteria criteria = new Criteria(new Column(moduleTable, moduleIdColoumn), moduleId, QueryConstants.EQUAL);
			if (!needSystemNotification) {
				criteria = criteria.and(new Criteria(Column.getColumn(baseTable,
						"SENDERID"), ServiceDeskUtil.getInstance()
						.getSystemUser(), QueryConstants.NOT_EQUAL));
			}
			selectQueryImpl.setCriteria(criteria);
			try {

				DataObject DO = DataAccessUtil.getInstance().get(
						selectQueryImpl);
				count =  (Integer) DO.getFirstRow(baseTable).get("NOTIFICATIONID");
			} catch (DataAccessException e) {

				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		return count;
	}
	
	/**
	 * Clears the form's list info and reports every invalid parameter name in one error status.
	 */
	private void setException(List paramsList,SDPAPIForm apiForm) throws Exception{
		apiForm.setListInfoJson(null);
		apiForm.addOperationStatus("0",MSGUTIL.constructMSGForm("error", "sdp.api.validation.invalid",Arrays.asList(paramsList)));
	}
	
	/**
	 * Maps stored notification codes to API type names for getDetailsAsJson. Keys are
	 * case-sensitive, which is why both Notify_Release and Notify_release appear; a code not
	 * listed is just lowercased.
	 */
	private static final HashMap ALLOWEDNOTIFICATIONTYPES = new HashMap();
	  static{
		ALLOWEDNOTIFICATIONTYPES.put("REQREPLY","reply");
		ALLOWEDNOTIFICATIONTYPES.put("REQFORWARD","forward");
		ALLOWEDNOTIFICATIONTYPES.put("REQTECH","email_technician");
		ALLOWEDNOTIFICATIONTYPES.put("REQ_APPROVAL","approval");
		ALLOWEDNOTIFICATIONTYPES.put("RESEND","resend");
		ALLOWEDNOTIFICATIONTYPES.put("SYSTEM","system_notification");
		ALLOWEDNOTIFICATIONTYPES.put("REQ_CONVERSATION","conversation");
		ALLOWEDNOTIFICATIONTYPES.put("RLS_REPLY","reply");
		ALLOWEDNOTIFICATIONTYPES.put("RLS_FORWARD","forward");
		ALLOWEDNOTIFICATIONTYPES.put("Notify_Release","notify_release");
		ALLOWEDNOTIFICATIONTYPES.put("RLS_INCOMING","notify_incoming");
		ALLOWEDNOTIFICATIONTYPES.put("Notify_release","Notify_release");		
	}	
	/**
	 * Returns an empty object for a null or zero time; otherwise it gives the raw milliseconds
	 * plus a display string formatted for the logged-in user.
	 */
	public JSONObject getTimeObj(Long time)throws Exception{
		JSONObject timeJson = new JSONObject();
		if(time != null && time.longValue() != 0L) {
			timeJson.put("display_value",ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(),Long.valueOf(Long.parseLong(time.toString())),"-"));
			timeJson.put("value",time);
		}		
		return timeJson;
	}
	
	/**
	 * Builds a fresh condition object instead of editing the input. The defaults are start_index
	 * 1, row_count 25, descending order and no total count. Precondition: is_system_user must be
	 * present. Only the three flags, is_system_user and list_info are read from the input.
	 */
	public JSONObject getInputJSON(JSONObject inputCrit) throws Exception{
		JSONObject conditionJSON = new JSONObject();
		conditionJSON.put("start_index",Long.valueOf(1));
		conditionJSON.put("row_count",Long.valueOf(25));
		conditionJSON.put("sort_order",false);
		conditionJSON.put("get_total_count",false);
		
		boolean is_SystemUser = inputCrit.getBoolean("is_system_user");
		boolean include_sys_notification = inputCrit.has("system_notifications") ? inputCrit.getBoolean("system_notifications") : false;
		// When notes is missing and the caller is not a system user, notes defaults to false; when
		// notes is present, its given value is used.
		boolean include_notes = (!inputCrit.has("notes") && !is_SystemUser) ? false : inputCrit.getBoolean("notes");
		// Emails are included unless the client sends email=false.
		boolean include_email = inputCrit.has("email") ? inputCrit.getBoolean("email") : true;
		
		if(inputCrit.has("list_info")){
			JSONObject listInfo = (JSONObject)inputCrit.get("list_info");
			
			// A start_index of 0 is ignored, so paging still starts at the default 1.
			if(listInfo.has("start_index") && listInfo.getLong("start_index")!=0){
				conditionJSON.put("start_index",listInfo.getLong("start_index"));
			}
			
			if(listInfo.has("row_count")){
				conditionJSON.put("row_count",listInfo.getLong("row_count"));
			}
			
			// Only A or ASC (any case) switches to ascending; any other or missing value keeps the
			// descending default.
			String isAsc = listInfo.optString("sort_order");
			if("A".equalsIgnoreCase(isAsc) || "ASC".equalsIgnoreCase(isAsc)){
				conditionJSON.put("sort_order",true);
			}
			
		}
		
		conditionJSON.put("system_notifications", include_sys_notification);
		conditionJSON.put("notes", include_notes);
		conditionJSON.put("email", include_email);
		conditionJSON.put("is_system_user", is_SystemUser);
		
		return conditionJSON;
	}
	
	/**
	 * Turns query rows into API entries and stops after row_count entries. The extra look-ahead
	 * row fetched by the caller only sets has_more_rows. For a union query, the result adapter is
	 * marked as having its range handled already.
	 */
	public JSONArray getDetailsAsJson(DataSet convsnData, JSONObject inputData, String module) throws Exception{
		
		JSONArray detailsArray = new JSONArray();
		
		int rowCount = inputData.getInt("row_count");
		Long woId = inputData.getLong("entity_id");
		int convsnCnt = 0;
		if(convsnData.getSelectQuery() instanceof UnionQueryImpl){
			convsnData.getResultSetAdapter().setRangeHandled(true);
		}
		
		while(convsnData.next()) {
			if(convsnCnt >= rowCount) {
				inputData.put("has_more_rows", true);
				break;
			}
			
			String type = convsnData.getAsString("TYPE");
			Long senderID = convsnData.getAsLong("CREATED_BY");
			
			JSONObject detailJSON = new JSONObject();
			
			// Rows whose TYPE is notes report performed_by and performed_time; every other row
			// reports from and sent_time. Both resolve the creator through the user entity
			// handler.
			if(type.equals("notes")) {
				detailJSON.put("performed_by", ((DefaultEntityHandler)Entity.getByName("user").getHandlerInstance()).getPartialData(senderID));
				detailJSON.put("performed_time", getTimeObj(convsnData.getAsLong("ROW_NUM")));
			}else {
				detailJSON.put("from", ((DefaultEntityHandler)Entity.getByName("user").getHandlerInstance()).getPartialData(senderID));
				detailJSON.put("sent_time", getTimeObj(convsnData.getAsLong("ROW_NUM")));
			}
			detailJSON.put("id", convsnData.getAsLong("ID"));
			
			// ISPUBLIC is not selected for every row source, so show_to_requester is added only
			// when the column exists.
			if(convsnData.indexOf("ISPUBLIC") != -1) {
				detailJSON.put("show_to_requester", convsnData.getAsBoolean("ISPUBLIC"));
			}
			
			//Adding Stage
			if(convsnData.indexOf("stage")!=-1 && !convsnData.getAsLong("stage").equals(-1L)) {
				Long stageId = convsnData.getAsLong("stage");
				
				if(stageId.equals(0L)){
					detailJSON.put("stage", JSONObject.NULL);
				}else{
					Entity moduleStageEntity = Entity.getByName(module).getFieldByName("stage").getRefEntity();
					detailJSON.put("stage", ((DefaultEntityHandler)moduleStageEntity.getHandlerInstance()).getPartialData(stageId));
				}
				
			}

			// Notification codes are mapped through ALLOWEDNOTIFICATIONTYPES or lowercased. A row
			// sent by the system user then becomes system_notification unless it is a chat or
			// conversation entry or its type contains "incoming". For example, REQREPLY from the
			// system user maps to reply and then to system_notification, while RLS_INCOMING stays
			// notify_incoming.
			if (!(type.equals("notes") || type.equals("conversation"))) {
				if (ALLOWEDNOTIFICATIONTYPES.containsKey(type)) {
					type = (String) ALLOWEDNOTIFICATIONTYPES.get(type);
				} else {
					type = type.toLowerCase();
				}

				Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
				if (systemUser.equals(senderID)
						&& !"CHAT_CONVERSATION".equalsIgnoreCase(type)
						&& !"conversation".equalsIgnoreCase(type)
						&& type != null
						&& type.toLowerCase().indexOf("incoming") == -1) {
					type = "system_notification";
				}

			}
			// -1 is the placeholder from the notes query and is skipped; 0 gives JSON null and any
			// other ID gives the sentiment's partial data.
			if (convsnData.indexOf("SENTIMENTID") != -1 && !convsnData.getAsLong("SENTIMENTID").equals(-1L)) {

				Long sentimentID = convsnData.getAsLong("SENTIMENTID");

				if(sentimentID.equals(0L)){
					detailJSON.put("sentiment", JSONObject.NULL);
				}else{
					detailJSON.put("sentiment", ((DefaultEntityHandler)Entity.getByName("sentiment").getHandlerInstance()).getPartialData(sentimentID));
				}
			}
			
			detailJSON.put("type", type);
			
			// The URL is built from the mapped type and the entity's plural name, so only rows
			// typed notes point to the notes path.
			String contentURL = getURL(convsnData.getAsLong("ID"), woId, type, Entity.getByName(module).getPluralName());
			
			detailJSON.put("content_url", contentURL);
			
			detailJSON.put("has_attachments", convsnData.getAsBoolean("has_attachments"));
			
			detailsArray.put(detailJSON);
			    
			convsnCnt++;
		}
		
		return detailsArray;
	}
	
	/**
	 * Example: id 7, entityId 100, module requests and type reply give
	 * /api/v3/requests/100/notifications/7; type notes gives /api/v3/requests/100/notes/7.
	 */
	private String getURL(Long id, Long entityId, String type, String module) throws Exception {
		String moduleUrl =   "/api/v3/"+module+"/";
		StringBuffer urlBuff = new StringBuffer(moduleUrl);
		urlBuff.append(entityId).append("/");
		if("notes".equals(type)) {
			urlBuff.append("notes").append("/").append(id);
		}else {
			urlBuff.append("notifications").append("/").append(id);
		}
		
		return urlBuff.toString();
	}
	

}
