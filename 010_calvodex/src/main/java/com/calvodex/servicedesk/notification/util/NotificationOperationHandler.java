/*
 * Reads notification rules from conf/NotificationHandler.xml under the server root directory and
 * uses them to derive notification rows from data being saved. The constructor parses the XML once
 * into three maps keyed by table name: which tables are watched, which change-column rules apply
 * to each, and which custom handler class to run. addNotificationDO takes an incoming DataObject,
 * keeps the tables that have rules, and checks each row's watched column. It builds rows into a
 * separate notification DataObject, persists it and pushes it. When DynamicNotifications rows were
 * added, updateUserNotificationsCache refreshes per-user counts in an LRU cache and sends
 * websocket and bridge messages.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.notification.persistence.ChangeColumnHandler;
import com.calvodex.servicedesk.notification.persistence.ColumnHandler;
import com.calvodex.servicedesk.notification.persistence.CustomNotificationHandler;
import com.calvodex.servicedesk.notification.persistence.RowHandler;
import com.calvodex.servicedesk.notification.persistence.TableHandler;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps rules loaded once per instance and shared through the static singleton, so rule changes in
 * the XML are seen only by a newly built instance.
 */
public class NotificationOperationHandler {
    private static Logger logger;
    
    /**
     * Loads the rules eagerly. Any exception is only printed, so the instance keeps whatever
     * collections loadXML had assigned before the failure.
     */
    public NotificationOperationHandler() {
        this.rootElement = null;
        try {
            this.loadXML();
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Lazy singleton, synchronized so concurrent first calls build one instance. It first asks
     * ServiceDeskUtil for the class registered under "NOTIF_OPERATION". It falls back to this
     * class's own constructor when that lookup throws or yields null.
     */
    public static synchronized NotificationOperationHandler getInstance() {
        if (NotificationOperationHandler.notif == null) {
            try {
                ServiceDeskUtil.getInstance();
                NotificationOperationHandler.notif = (NotificationOperationHandler)ServiceDeskUtil.getUtilClassInstance("NOTIF_OPERATION", null);
            }
            catch (final Exception e) {
                e.printStackTrace();
            }
            if (NotificationOperationHandler.notif == null) {
                NotificationOperationHandler.notif = new NotificationOperationHandler();
            }
        }
        return NotificationOperationHandler.notif;
    }
    
    /**
     * Parses the rule file only on the first call and caches the root element, so later calls
     * return the same tree without touching the disk.
     */
    private Element getRootElement() throws Exception {
        if (this.rootElement != null) {
            return this.rootElement;
        }
        FileInputStream fileStream = null;
        try {
        	// Path is <rootDir>/conf/NotificationHandler.xml, built with the platform separator.
        	final StringBuffer filePath = new StringBuffer(SDDataManager.getInstance().getRootDir());
            filePath.append(File.separator);
            filePath.append("conf");
            filePath.append(File.separator);
            filePath.append("NotificationHandler.xml");
            final Document document = CommonUtil.getInstance().getXmlDocument(filePath.toString());
            return this.rootElement = document.getDocumentElement();
        }
        finally {
            if (fileStream != null) {
                fileStream.close();
            }
        }
    }
    
    /**
     * Scans the node's attributes linearly and returns the first whose name matches ignoring case,
     * so "Name" and "name" both match. It returns null when none matches.
     */
    private String getNodeAttributeValue(final String attrName, final Node childNode) {
        final NamedNodeMap attrs = childNode.getAttributes();
        for (int y = 0; y < attrs.getLength(); ++y) {
            final Node attr = attrs.item(y);
            if (attr.getNodeName().equalsIgnoreCase(attrName)) {
                return attr.getNodeValue();
            }
        }
        return null;
    }
    
    /**
     * Expected nesting is Table > ChangeColumn > (AddTable > AddRow > AddColumn | Handler). The
     * three collections are recreated on every call, so a reload replaces earlier rules rather
     * than merging with them.
     */
    private void loadXML() throws Exception {
        Node tableNode = null;
        this.tableNames = new HashSet<String>();
        this.tableMap = new HashMap<String, ArrayList>();
        this.handlersMap = new HashMap<String, String>();
        final NodeList tableList = this.getRootElement().getChildNodes();
        for (int i = 0; i < tableList.getLength(); ++i) {
            tableNode = tableList.item(i);
            // The exact-name check also skips the whitespace text nodes that sit between elements
            // in the child list.
            if (tableNode.getNodeName().equals("Table")) {
                final String tableName = this.getNodeAttributeValue("name", tableNode);
                this.tableNames.add(tableName);
                final NodeList chgColumns = tableNode.getChildNodes();
                final ArrayList chgColumnsList = new ArrayList();
                for (int k = 0; k < chgColumns.getLength(); ++k) {
                    final Node chgColumnNode = chgColumns.item(k);
                    if (chgColumnNode.getNodeName().equals("ChangeColumn")) {
                        final HashMap chgAttrMap = this.getAttributesMap(chgColumnNode);
                        final String chgColumn = (String) chgAttrMap.get("name");
                        final String mappingTable = (String) chgAttrMap.get("mappingTable");
                        final String mappingColumn = (String) chgAttrMap.get("mappingColumn");
                        final String condColumn = (String) chgAttrMap.get("condColumn");
                        final Object condValue = chgAttrMap.get("condValue");
                        ChangeColumnHandler chgcolHandler = null;
                        // With a non-empty mappingTable the rule becomes conditional on
                        // condColumn/condValue; otherwise it fires on any change of the column.
                        // The condition values are the raw attribute strings from the XML.
                        if (mappingTable != null && !mappingTable.equals("")) {
                            chgcolHandler = new ChangeColumnHandler(tableName, chgColumn, mappingTable, mappingColumn, condColumn, condValue);
                        }
                        else {
                            chgcolHandler = new ChangeColumnHandler(tableName, chgColumn);
                        }
                        chgColumnsList.add(chgcolHandler);
                        final NodeList addTablesList = chgColumnNode.getChildNodes();
                        this.addTableHandlers(addTablesList, chgColumn, chgcolHandler);
                    }
                }
                // A second Table element with the same name replaces the first one's rule list
                // here, while tableNames is a set and is unaffected.
                this.tableMap.put(tableName, chgColumnsList);
            }
        }
    }
    
    /**
     * Copies every attribute into a raw map of name to string value. Attributes absent from the
     * element simply yield null on lookup, which callers use to pick a handler variant.
     */
    private HashMap getAttributesMap(final Node attrNode) {
        final HashMap attrMap = new HashMap();
        final NamedNodeMap attrs = attrNode.getAttributes();
        for (int i = 0; i < attrs.getLength(); ++i) {
            final Attr attribute = (Attr) attrs.item(i);
            attrMap.put(attribute.getName(), attribute.getValue());
        }
        return attrMap;
    }
    
    /**
     * Builds TableHandler, RowHandler and ColumnHandler objects under one ChangeColumnHandler and
     * records any Handler element's class for that rule's table. It recurses for AddTable elements
     * nested among another AddTable's children.
     */
    private void addTableHandlers(final NodeList addTablesList, final String chgColumn, final ChangeColumnHandler chgcolHandler) {
        for (int j = 0; j < addTablesList.getLength(); ++j) {
            final Node addTableNode = addTablesList.item(j);
            if (addTableNode.getNodeName().equals("AddTable")) {
                final String addTblName = this.getNodeAttributeValue("name", addTableNode);
                // The TableHandler is registered under the change column's name, while the target
                // table name is passed to each RowHandler below.
                final TableHandler tbHandler = chgcolHandler.addTableHandler(chgColumn);
                final NodeList rowList = addTableNode.getChildNodes();
                for (int l = 0; l < rowList.getLength(); ++l) {
                    final Node rowNode = rowList.item(l);
                    if (rowNode.getNodeName().equals("AddRow")) {
                        final RowHandler rowHandler = tbHandler.addRowHandler(addTblName);
                        final NodeList columnList = rowNode.getChildNodes();
                        for (int m = 0; m < columnList.getLength(); ++m) {
                            final Node colNode = columnList.item(m);
                            if (colNode.getNodeName().equals("AddColumn")) {
                                final HashMap colAttrMap = this.getAttributesMap(colNode);
                                final String colName = (String) colAttrMap.get("name");
                                final Object colValue = colAttrMap.get("value");
                                final String colRefTable = (String) colAttrMap.get("refTable");
                                final String colRefColumn = (String) colAttrMap.get("refColumn");
                                final String colQryTable = (String) colAttrMap.get("qryTable");
                                final String colQryColumn = (String) colAttrMap.get("qryColumn");
                                // Precedence for a column's value is: a query table (resolve a
                                // reference, then look it up), else a reference table (copy a
                                // value), else the literal value attribute, which may be null.
                                if (colQryTable != null && !"".equals(colQryTable)) {
                                    rowHandler.addColumnHandler(colName, colRefTable, colRefColumn, colQryTable, colQryColumn);
                                }
                                else if (colRefTable != null && !"".equals(colRefTable)) {
                                    rowHandler.addColumnHandler(colName, colRefTable, colRefColumn);
                                }
                                else {
                                    rowHandler.addColumnHandler(colName, colValue);
                                }
                            }
                        }
                    }
                    else if (rowNode.getNodeName().equals("AddTable")) {
                        // Recursion rescans this AddTable's child list, where it acts only on
                        // AddTable and Handler elements; AddRow elements at this level were
                        // handled by the enclosing loop.
                        this.addTableHandlers(rowList, chgColumn, chgcolHandler);
                    }
                }
            }
            else if (addTableNode.getNodeName().equals("Handler")) {
                // The handler class is stored under the ChangeColumnHandler's table, so a later
                // Handler element for the same table overwrites the earlier class name.
                final String handlerClass = this.getNodeAttributeValue("className", addTableNode);
                this.handlersMap.put(chgcolHandler.getTableName(), handlerClass);
            }
        }
    }
    
    /**
     * Main entry, called with the DataObject being saved. Rows whose watched column is set and
     * changed, or newly inserted, trigger the configured templates. Those templates build rows in
     * notifDO, resolving references from the incoming data or from rows already built. The result
     * is persisted only if nothing vetoed it through persistDO.
     */
    public void addNotificationDO(final DataObject daob,final Persistence proxy) throws Exception {
        final List tablesList = daob.getTableNames();
        // Narrows the incoming table names to those that have rules, so later loops never meet a
        // table without a tableMap entry.
        tablesList.retainAll(this.tableNames);
        final DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
        // WorkOrderHistory and Notify_WorkOrder are processed only by their custom handlers and
        // are then removed, so the generic rule loop below skips them.
        if (tablesList.contains("WorkOrderHistory")) {
            final String handlerClass = this.handlersMap.get("WorkOrderHistory");
            if (handlerClass != null) {
                CustomNotificationHandler customHandler = null;
                // The configured class is instantiated reflectively on every call and must have a
                // public no-argument constructor and implement CustomNotificationHandler. Any
                // reflection failure propagates to the caller.
                customHandler = (CustomNotificationHandler) Class.forName(handlerClass).newInstance();
                customHandler.handleDataObject(daob, notifDO);
            }
            tablesList.remove("WorkOrderHistory");
        }
        if (tablesList.contains("Notify_WorkOrder")) {
            final String handlerClass = this.handlersMap.get("Notify_WorkOrder");
            if (handlerClass != null) {
                CustomNotificationHandler customHandler = null;
                customHandler = (CustomNotificationHandler) Class.forName(handlerClass).newInstance();
                customHandler.handleDataObject(daob, notifDO);
            }
            tablesList.remove("Notify_WorkOrder");
        }
        // All remaining processing, including persisting notifDO, happens only when technician
        // space is enabled; otherwise only the two custom handlers above run.
        if (TechnicianSpaceUtil.getInstance().isTSEnabled()) {    
            if (tablesList.contains("WorkOrderNotes")) {
            	Row workorderNotesRow = daob.getRow("WorkOrderNotes");
            	boolean is_public = workorderNotesRow.getBoolean("ISPUBLIC");
                // Only public notes trigger the separate notes-add notification to the request's
                // requester. The note text goes along when the Notes table and row are present.
                if (is_public) {
					Long requestId = workorderNotesRow.getLong("WORKORDERID");
					Long ownerID = ServiceDeskUtil.getInstance().getUserId();
					JSONObject notes = new JSONObject();
					if(daob.containsTable("Notes")) {
						Row notesRow = daob.getRow("Notes");
						if(notesRow != null) {
							String notesText = notesRow.getString("NOTESTEXT");
							notes.put("note", notesText);
						}
					}
					initmiatePublicNote(ownerID, requestId, notes);
				}
            }
            // Shared veto across every table and row in this call. Once false, it stops the
            // row-handler loops, skips the remaining per-table custom handlers and blocks the
            // final add.
            boolean persistDO = true;
            // Records the reference values already taken from notifDO, so successive template rows
            // that reference the same built table each pick a different row.
            final List alreadyAddedValues = new ArrayList();
            for (int i = 0; i < tablesList.size(); ++i) {
                final String tbName = (String) tablesList.get(i);
                for (Iterator rowItr = daob.getRows(tbName); rowItr.hasNext();) {
                    final Row daobRow = (Row) rowItr.next();
                    final ArrayList chgcolHandlerList = this.tableMap.get((String) tablesList.get(i));
                    for (int j = 0; j < chgcolHandlerList.size(); ++j) {
                        final ChangeColumnHandler chgcolHandler = (ChangeColumnHandler) chgcolHandlerList.get(j);
                        final String chgColumn = chgcolHandler.getInterestedColumn();
						boolean canAdd = false;
						Object condMatchValue = null;
						final Object condValue = chgcolHandler.getCondValue();
						// operation index 1 marks a newly inserted row
						if (daobRow.get(chgColumn) != null && (daobRow.getOriginalValue(chgColumn) != daobRow.get(chgColumn) || daobRow.getOperationIndex() == 1)) {
							// A conditional rule resolves the required value through the mapping
							// table via getColValue. For condColumn C and condValue "x", the row
							// qualifies only if its watched column equals mappingColumn of the
							// mapping-table row whose C is "x".
							if (condValue != null) {
								final String mappingTable = chgcolHandler.getMappingTable();
								final String mappingColumn = chgcolHandler.getMappingColumn();
								final String condColumn = chgcolHandler.getCondColumn();
								condMatchValue = this.getColValue(mappingTable, mappingColumn, condColumn, condValue);
								// Uses equals, so the looked-up value must have the same type as
								// the row's column value; for example, a Long never equals an
								// Integer with the same number.
								if (daobRow.get(chgColumn).equals(condMatchValue)) {
									canAdd = true;
								}
							} else {
								canAdd = true;
							}
						} 
                        if (canAdd) {
                            final ArrayList tableHandlersList = chgcolHandler.getTableHandlers();
                            for (int k = 0; k < tableHandlersList.size(); ++k) {
                                final TableHandler tbHandler = (TableHandler) tableHandlersList.get(k);
                                final ArrayList rowHandlersList = tbHandler.getRowHandlers();
                                boolean allOrNone = true;
                                // For ApprovalDetails an incomplete template row is just skipped.
                                // For every other table one incomplete row vetoes the whole
                                // notification.
                                if (tbName.equals("ApprovalDetails")) {
                                    allOrNone = false;
                                }
                                for (int l = 0; l < rowHandlersList.size() && persistDO; ++l) {
                                    final RowHandler rowHandler = (RowHandler) rowHandlersList.get(l);
                                    final Row addRow = new Row(rowHandler.getTableName());
                                    final ArrayList columnHandlersList = rowHandler.getColumnHandlers();
                                    boolean persistRow = true;
                                    for (int m = 0; m < columnHandlersList.size(); ++m) {
                                        final ColumnHandler colHandler = (ColumnHandler) columnHandlersList.get(m);
                                        final String colName = colHandler.getColumnName();
                                        Object colValue = colHandler.getColValue();
                                        final String colRefTable = colHandler.getColRefTable();
                                        final String colRefColumn = colHandler.getColRefColumn();
                                        final String colQryTable = colHandler.getColQryTable();
                                        final String colQryColumn = colHandler.getColQryColumn();
                                        // A reference is read first from the incoming data (first
                                        // row's value). Otherwise it comes from rows already built
                                        // in notifDO, distinct per call. With a query table it is
                                        // then translated, for example refColumn ID with value 5
                                        // becomes qryColumn NAME of the qryTable row whose ID is
                                        // 5.
                                        if (colRefTable != null) {
                                            Object colRefValue = null;
                                            if (daob.containsTable(colRefTable)) {
                                                colRefValue = daob.getFirstValue(colRefTable, colRefColumn);
                                            }
                                            else if (notifDO.containsTable(colRefTable)) {
                                                colRefValue = this.getReferenceValue(notifDO, alreadyAddedValues, colRefTable, colRefColumn);
                                            }
                                            if (colQryTable != null) {
                                                colRefValue = this.getColValue(colQryTable, colQryColumn, colRefColumn, colRefValue);
                                            }
                                            colValue = colRefValue;
                                        }
                                        // A missing value, whether an unresolved reference or a
                                        // literal column with no value attribute, makes the row
                                        // unusable; what that means depends on allOrNone.
                                        if (colValue == null) {
                                            persistRow = false;
                                            break;
                                        }
                                        addRow.set(colName, colValue);
                                    }
                                    if (persistRow) {
                                    	String module = null, notifyType = null;
                                    	String rowTableName = addRow.getTableName();
                                    	// Only DynamicNotifications rows carry the MODULE and
                                    	// NOTIFY_TYPE used for the bell-preference check below.
                                    	if("DynamicNotifications".equalsIgnoreCase(rowTableName)) {
                                    		module = (String) addRow.getString("MODULE");
                                    		notifyType = (String) addRow.getString("NOTIFY_TYPE");
                                    	}
                                    	
                                    	// The owner for the preference check comes from
                                    	// WorkOrderStates.OWNERID. For the task module without
                                    	// WorkOrderStates it comes from TaskDetails instead.
                                    	Row rowData =daob.getRow( "WorkOrderStates");
                                        
                                        Long ownerId = null;
                                        
                                        if(rowData != null) {
                                        	ownerId = rowData.getLong("OWNERID");
                                        }
                                        
                                        if(rowData == null && "task".equalsIgnoreCase(module)) {
                                        	rowData =daob.getRow("TaskDetails");
                                        	ownerId = rowData.getLong("OWNERID");
                                        }
                                        
                                    	// If the owner has bell notifications off for this type,
                                    	// persistDO becomes false. The row is still added to
                                    	// notifDO below, but the final add is then skipped.
                                    	if(notifyType != null) {
                                    		persistDO = TechnicianSpaceUtil.getInstance().isNotificationPreferenceEnabled(module.toLowerCase(), "bell", ownerId, notifyType, null);
                                    	}
                                    	
                                        notifDO.addRow(addRow);
                                    }
                                    else if (allOrNone) {
                                        persistDO = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // The table's custom handler runs after all its rows were processed, and only
                // while no veto has occurred.
                if (persistDO) {
                    final String handlerClass2 = this.handlersMap.get(tbName);
                    if (handlerClass2 != null) {
                        CustomNotificationHandler customHandler2 = null;
                        customHandler2 = (CustomNotificationHandler) Class.forName(handlerClass2).newInstance();
                        customHandler2.handleDataObject(daob, notifDO);
                    }
                }
            }
            // Persists the built rows and pushes the stored result. The user-cache update receives
            // notifDO together with details taken from the incoming data.
            if (!notifDO.isEmpty() && persistDO) {
                final DataObject addedDO = DataAccessUtil.getInstance().add(notifDO);
                NotificationActionInvoker.getInstance().pushNotification(addedDO);
                if(addedDO.containsTable("DynamicNotifications")) {
                	JSONObject additional_information = getNotificationAdditionalInformation(daob);
                	updateUserNotificationsCache(notifDO, additional_information);
                }
            }
        }
    }
    
    /**
     * Collects note text and approval identifiers from the DataObject it is given (the incoming
     * data) for the add_info payload. A DataAccessException is printed and whatever was collected
     * so far is returned.
     */
    private JSONObject getNotificationAdditionalInformation(DataObject notifDO) {
		JSONObject additional_information = new JSONObject();
		try {
			if(notifDO.containsTable("Notes")) {
				Row notes = notifDO.getRow("Notes");
				additional_information.put("note", notes.getString("NOTESTEXT"));
			}
			if(notifDO.containsTable("ApprovalDetails")) {
				Row approvalDetails = notifDO.getRow("ApprovalDetails");
				additional_information.put("approval_level_id", approvalDetails.getLong("approval_level_id"));
			    additional_information.put("approval_id", approvalDetails.getLong("APPROVALID"));
				additional_information.put("sender_id", approvalDetails.getLong("sender_id"));
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return additional_information;
	}

	/**
	 * Reads REQUESTERID of the WorkOrder row with the given WORKORDERID through a select on
	 * WorkOrder. The Long result is unboxed into the primitive return value.
	 */
	private long getWorkOrderRequesterID(long workorderid) throws Exception {
        Long userID = null;
        final SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        final Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(workorderid), 0);
        sql.setCriteria(woCrit);
        final DataObject woDO = DataAccessUtil.getInstance().get(sql);
        if (!woDO.isEmpty()) {
            userID = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
        }
        return userID;
    }
    
    /**
     * Hands out values of one column from rows in the built notification DataObject, each value
     * once per call of addNotificationDO. Keys are table + column + value concatenated. Example
     * with rows valued 5 and 7: the first call records "TC5" and returns 5, the next skips 5 and
     * returns 7, and a third returns null.
     */
    private Object getReferenceValue(final DataObject daob, final List alreadyAddedValues, final String colRefTable, final String colRefColumn) throws Exception {
        if (alreadyAddedValues.size() > 0) {
            Row rowObj = null;
            final Iterator it = daob.getRows(colRefTable);
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                if (!alreadyAddedValues.contains(colRefTable + colRefColumn + rowObj.get(colRefColumn))) {
                    alreadyAddedValues.add(colRefTable + colRefColumn + rowObj.get(colRefColumn));
                    return rowObj.get(colRefColumn);
                }
            }
            return null;
        }
        // With nothing recorded yet, the first row's value is taken and recorded without scanning.
        alreadyAddedValues.add(colRefTable + colRefColumn + daob.getFirstValue(colRefTable, colRefColumn));
        return daob.getFirstValue(colRefTable, colRefColumn);
    }
    
    /**
     * Returns colQryColumn of the first colQryTable row whose colRefColumn equals colRefValue, or
     * null if no row matches. The approval-level tables store the level under LevelID, so
     * approval_level_id is renamed before the lookup. Resolution through getColValueFromCache is
     * tried before any database query.
     */
    private Object getColValue(String colQryTable, final String colQryColumn, String colRefColumn, final Object colRefValue) throws Exception {
        if ((colQryTable.equalsIgnoreCase("Request_ApprovalLevel") || colQryTable.equalsIgnoreCase("PR_ApprovalLevel")) && colRefColumn.equalsIgnoreCase("approval_level_id")) {
            colRefColumn = "LevelID";
        }
        Object colValue = this.getColValueFromCache(colQryTable, colQryColumn, colRefColumn, colRefValue);
        if (colValue == null) {
            final Criteria colCrit = new Criteria(Column.getColumn(colQryTable, colRefColumn), colRefValue, 0);
            final DataObject coldaob = DataAccessUtil.getInstance().get(colQryTable, colCrit);
            if (!coldaob.isEmpty()) {
                colValue = coldaob.getFirstValue(colQryTable, colQryColumn);
            }
        }
        return colValue;
    }
    
    /**
     * Resolves only two cases through the reflectively loaded bridge: approval status names and
     * status internal names. Any other pair, or any exception (printed), returns null so the
     * caller falls back to a database query.
     */
    private Object getColValueFromCache(final String colQryTable, final String colQryColumn, final String colRefColumn, final Object colRefValue) {
        Object colValue = null;
        try {
            if ("ApprovalStatusDefinition".equalsIgnoreCase(colQryTable) && "STATUSNAME".equalsIgnoreCase(colRefColumn)) {
                final AeSdpBridgeInterface sdpBridgeInterface = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                colValue = sdpBridgeInterface.getApprovalStatusId((String)colRefValue);
            }
            else if ("StatusDefinition".equals(colQryTable) && "INTERNALNAME".equalsIgnoreCase(colRefColumn)) {
                final AeSdpBridgeInterface sdpBridgeInterface = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                colValue = sdpBridgeInterface.getStatusId((String)colRefValue);
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        return colValue;
    }
    
    /**
     * Convenience overload for callers without extra payload; it sends null add_info.
     */
    public void updateUserNotificationsCache(final DataObject notifDO) throws Exception {
        updateUserNotificationsCache(notifDO, null);
    }
    
    /**
     * For each UserNotifications row it finds the matching DynamicNotifications row and loads that
     * type's attributes and the user's bell preference. It updates the user's count and sends
     * count and desktop messages over the websocket servlet. On service desk builds it also
     * forwards the payload through the bridge. The whole loop sits in one try, so an exception for
     * one user stops processing of the remaining rows and is only printed.
     */
    public void updateUserNotificationsCache(final DataObject notifDO, JSONObject additional_information) throws Exception {
        JSONObject notifJSON = null;
        String notifType = null;
        Row userNotifRow = null;
        Long userId = null;
        Long ownerId = null;
        Long dynamicNotifId = null;
        Long moduleID = null;
        String module = null;
        try {
            final Iterator userItr = notifDO.getRows("UserNotifications");
            while (userItr.hasNext()) {
                userNotifRow = (Row) userItr.next();
                userId = (Long) userNotifRow.get("USERID");
                dynamicNotifId = (Long) userNotifRow.get("DYNAMICNOTIFICATIONID");
                final Criteria dynamicNotifCrit = new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), dynamicNotifId, 0);
                final Row dynamicNotifRow = notifDO.getRow("DynamicNotifications", dynamicNotifCrit);
                ownerId = (Long) dynamicNotifRow.get("OWNERID");
                notifType = (String) dynamicNotifRow.get("NOTIFY_TYPE");
                // the owner is not notified of their own actions, except for throttle alerts
                if (ownerId == null || !ownerId.equals(userId) || "throttle-exceed".equalsIgnoreCase(notifType)) {
                	moduleID = (Long) dynamicNotifRow.get("MODULEID");
                	module = (String) dynamicNotifRow.getString("MODULE");
                	
                    final DataObject notifAttrDO = TechnicianSpaceUtil.getInstance().getNotificationAttributesDO();
                    // The NotificationAttributes row matching the notify type supplies the message
                    // key and whether the notification is common to all helpdesks.
                    final Row notifAtrrRow = notifAttrDO.getRow("NotificationAttributes", new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notifType, 0));
                    boolean isBellNotificationPermitted = TechnicianSpaceUtil.getInstance().isNotificationPreferenceEnabled(module.toLowerCase(), "bell", userId,notifType, null); 
                    final String notificationMsg = (String) notifAtrrRow.get("MESSAGE_KEY");
                    final boolean isCommonNotif = (Boolean) notifAtrrRow.get("ISCOMMONNOTIFICATION");
                    // The cached entry is read only to decide whether the fresh count gets
                    // incremented.
                    final JSONObject cacheNotifJSON = (JSONObject)CacheUtil.getFromLRUCommonCache("USER_NOTIFICATION_COUNT", userId);
                    notifJSON = TechnicianSpaceUtil.getInstance().getNotificationCount(userId);
                    if (notifJSON != null) {
                        JSONObject is_dont_disturb_enabled = TechnicianSpaceUtil.getInstance().getUserDontDisturbOption(userId);
                        if(is_dont_disturb_enabled == null) {
                        	is_dont_disturb_enabled = new JSONObject();
                        	is_dont_disturb_enabled.put("is_enabled", false);
                        }
                        // Do-not-disturb is carried as the string form of is_enabled. It defaults
                        // to "false" when the user has no stored option.
                        final String dont_disturb = is_dont_disturb_enabled.get("is_enabled").toString(); 
                        Integer notifCount = (Integer)notifJSON.get("notifCount");
                        if (cacheNotifJSON != null) {
                            // Example: getNotificationCount reports 3; if the cache already held
                            // an entry, 4 is stored and sent, otherwise 3.
                            notifCount = notifCount + 1;
                        }
                        notifJSON.put("notifCount", notifCount);
                        // Messages are built and sent only with technician space enabled, but the
                        // cache write after this block happens regardless.
                        if (TechnicianSpaceUtil.getInstance().isTSEnabled()) {
                            final JSONObject notifObj = new JSONObject();
                            notifObj.put("COUNT", notifCount);
                            notifObj.put("is_dont_disturb_enabled", dont_disturb);

                            final String from = "dynNotif";
                            // The count message goes out only when bell notifications are
                            // permitted for this user and type and do-not-disturb is off.
                            if(isBellNotificationPermitted) {
                                if("false".equalsIgnoreCase(dont_disturb)) {
                                    final Message notifCountMessage = new Message(notifObj.toString(), 0L, from, "DynamicNotifications", "notifCount", userId.toString());
                                    NotificationServlet.sendUserMessage(userId.toString(), notifCountMessage);
                                }
                            }
                            JSONObject desktopObj = new JSONObject();
                            desktopObj.put("notif_mesg", notificationMsg);
                            desktopObj.put("id", dynamicNotifId);
                            desktopObj.put("type", notifType);
                            desktopObj.put("module_id", moduleID);
                            desktopObj.put("module", module);
                            final Long helpdeskId = MDHSettings.getInstance().getHelpdeskId(moduleID);
                            final JSONObject helpdesk = new JSONObject();
                            final JSONObject data = TechnicianSpaceUtil.getInstance().getDisplayMessage(ServiceDeskUtil.getInstance().getUserName(ownerId), moduleID, notifType, userId);
                            final Boolean isHelpdeskOwner = MDHSettings.getInstance().isPortalOwnerForHelpdesk(helpdeskId, userId);
                            String display_message = data.getString("display_message");
                            final String portalName = MDHSettings.getInstance().getHelpdeskName(helpdeskId);
                            // In a multi-helpdesk setup, non-common notifications get the helpdesk
                            // name appended, so "X" becomes "X - Name".
                            if (MDHSettings.getInstance().isMDHSetup() && !((Boolean)notifAtrrRow.getBoolean("ISCOMMONNOTIFICATION"))) {
                                display_message = display_message + " - " + MDHSettings.getInstance().getHelpdeskName(helpdeskId);
                            }
                            // The display data may override module_id; the value is then stored as
                            // a string.
                            if (data.has("module_id")) {
                                desktopObj.put("module_id", data.get("module_id").toString());
                            }
                            desktopObj.put("display_message", display_message);
                            helpdesk.put("is_owner", isHelpdeskOwner);
                            helpdesk.put("name", portalName);
                            helpdesk.put("status", MDHSettings.getInstance().getHelpdeskStatus(helpdeskId));
                            helpdesk.put("id", helpdeskId);
                            desktopObj.put("helpdesk", helpdesk);
                            if("account-locked".equals(notifType)) {
                            	if(data.has("is_account_locked")) {
                            		desktopObj.put("is_account_locked", data.getBoolean("is_account_locked"));
                            	}
                            }
                            // Any notify type containing "comment" names the notification's owner
                            // as the sender.
                            if (notifType.contains("comment")) {
                                final Long senderId = (Long) dynamicNotifRow.get("OWNERID");
                                final String senderName = ServiceDeskUtil.getInstance().getUserName(senderId);
                                desktopObj.put("sender_name", senderName);
                            }
                            // For account-locked notifications MODULEID holds the lock id, used to
                            // fetch the locked user name and IP address.
                            if("account-locked".equals(notifType)) {
                            	Criteria crit = new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), moduleID, 0);
                            	SelectQuery query = TechnicianSpaceUtil.getInstance().getSelectQueryforLockedAccount();
                            	query.setCriteria(crit);
                            	DataObject accountLockDO = DataAccessUtil.getInstance().get(query);
                            	if(accountLockDO.containsTable("LockedAccountDetails")) {
                            		JSONObject lockedUserInfoObj = TechnicianSpaceUtil.getInstance().getLockedAccountDetails(moduleID, accountLockDO);
                            		desktopObj.put("locked_username", lockedUserInfoObj.getString("locked_username"));
                            		desktopObj.put("locked_ipaddress", lockedUserInfoObj.getString("locked_ipaddress"));
                            	}
                            }
                            if(!isCommonNotif && MDHSettings.getInstance().isMDHSetup()) {
                                Long helpdeskID = MDHSettings.getInstance().getHelpdeskId(moduleID);  
                                desktopObj.put("helpdesk_name", MDHSettings.getInstance().getHelpdeskName(helpdeskID));
                            }
                            // Request notifications fetch the request through the v3 GET API to
                            // fill the desktop payload with subject, requester, due-by, priority
                            // and description.
                            if("Request".equals(module)) {
                            	APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("request", moduleID, null, null, true, true, false, null);
                        		JSONObject request =apiRequest.er.getResultJSON(EntityOperation.GET)
                        					.getJSONObject("request");
                            	if(request.has("image_token") && request.has("requester")) {
									String imageToken = request.getString("image_token");
									JSONObject requester = request.getJSONObject("requester");	
									if(requester.has("profile_pic")) {
										JSONObject profilePic = requester.getJSONObject("profile_pic");
										String contentUrl = profilePic.optString("content-url", "");
										// Only API-relative picture paths get the image token
										// appended, for example "/api/v3/users/1/photo" becomes
										// "/api/v3/users/1/photo?key=abc". additional_information
										// is created on demand for this.
										if(contentUrl.startsWith("/api/v3")) {
											if(additional_information == null) {
												additional_information = new JSONObject();
											}
											additional_information.put("content-url", contentUrl+"?key="+imageToken);
										}
									}
                            	}
                                String sub = request.getString("subject");
                                String desc = "";
                                // org.json renders JSONObject.NULL as "null", so this string check
                                // detects fields present but set to null.
                                if(!"null".equals(request.get("description")
                                		.toString()) )	{
                                	desc = request.getString("description");
                                }
                                String req_name = request.getJSONObject("requester")
                                						.getString("name");
                                Long dueby_unix_time = null;
                                if (!"null".equals(request.get("due_by_time")
                                    		.toString())) {
                                	dueby_unix_time = request.getJSONObject("due_by_time")
                                						.getLong("value");
                                }
                                JSONObject priority = null;
                                if (request.has("priority")
                                		&& !"null".equals(request.get("priority")
                                    		.toString())) {
                                	priority = request.getJSONObject("priority");
                                }
                                String notifTitle = null; 
                                String notifActionId = null;
                                Long ownerID = null;
                                
                                if(request.has("technician")
                                		&& !"null".equals(request.get("technician")
                                    		.toString())) {
									ownerID = request.getJSONObject("technician")
															.getLong("id");
								}
                                String dueby = ServiceDeskUtil.getTimeAsString(ownerID, dueby_unix_time, "-");
                                // Strips HTML from the description and trims it to at most 100
                                // characters for the desktop card.
                                desc = StringUtil.getInstance().getUnHTMLTrimmedString(StringUtil.getInstance().getCleanHTML(desc), 100);
 
                                // Sets a localized title and action-id prefix for five types, the
                                // three approval outcomes sharing "wo_appr_". Other types leave
                                // both null.
                                if("notes-add".equals(notifType)) {
                                	notifTitle =  (String) SDResourceBundle.getI18nMsg("sdp.notification.note.added");
                                	notifActionId = "wo_na_";
                                } else if("req-assign".equals(notifType)) {
                                	notifTitle = (String) SDResourceBundle.getI18nMsg("sdp.notification.request.assigned");
                                	notifActionId = "wo_ra_";
                                } else if ("req-approval".equals(notifType)) {
                                	notifTitle = (String) SDResourceBundle.getI18nMsg("sdp.notification.request.for.approval");
                                	notifActionId = "wo_appr_";
                                } else if ("req-rejected".equals(notifType)) {
                                   	notifTitle = (String) SDResourceBundle.getI18nMsg("sdp.request.reject.success");
                                    notifActionId = "wo_appr_";
                                } else if ("req-approved".equals(notifType)) {
                                	notifTitle = (String) SDResourceBundle.getI18nMsg("sdp.request.approval.success");
                                    notifActionId = "wo_appr_";
                                } 
                                // Subject is shown with the request id, for example "#42 Printer
                                // down".
                                desktopObj.put("sub", "#" + moduleID + " " + sub);
                                desktopObj.put("req", req_name);
                                desktopObj.put("dueby", dueby);
                                desktopObj.put("priority", priority);
                                desktopObj.put("title", notifTitle);
                                desktopObj.put("actionId", notifActionId);
                                desktopObj.put("desc", desc);
                                loadAccObjInDesktopObj(request, desktopObj);
                            }
                            // The desktop message follows the same bell-preference and
                            // do-not-disturb rule as the count message and is keyed by the dynamic
                            // notification id.
                            if (("false".equals(dont_disturb) || dont_disturb == null) && isBellNotificationPermitted) {   
                                final Message desktopMesg = new Message(desktopObj.toString(), 0L, from, "DynamicNotifications", "desktop_notif", dynamicNotifId.toString());
                                NotificationServlet.sendUserMessage(userId.toString(), desktopMesg);
                            }
                            // On service desk builds the payload is also sent through the bridge,
                            // with add_info attached, and as a plugin notification.
                            if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {			
								AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class
										.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
										.newInstance();
								sdpBridge.sendUserNotifications(
										new JSONObject().put("notification", desktopObj).put("add_info", additional_information), 
										userId);
								sdpBridge.sendPluginNotification(desktopObj,userId);
						  } 
                        }
                        // Stores the recomputed count, so the next notification for this user
                        // finds a cached entry and increments.
                        CacheUtil.updateToLRUCommonCache("USER_NOTIFICATION_COUNT", userId, notifJSON, null);
                    }
                }
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Public and non-final, so an overriding class can add fields from the request to desktopObj.
     * This body leaves desktopObj unchanged.
     */
    public void loadAccObjInDesktopObj(JSONObject request,JSONObject desktopObj) {
    	
    }
   
    static {
        logger = Logger.getLogger(NotificationOperationHandler.class.getName());
        // Starts without an instance so the first getInstance call builds one.
        NotificationOperationHandler.notif = null;
    }
    
    /**
     * Parsed root of the rule file, cached by getRootElement.
     */
    private Element rootElement;
    /**
     * Names of all Table elements; used to filter the incoming DataObject's tables.
     */
    private HashSet<String> tableNames;
    /**
     * Table name to its list of ChangeColumnHandler rules, in document order.
     */
    private HashMap<String, ArrayList> tableMap;
    /**
     * Table name to the custom handler class name; the last Handler element for a table wins.
     */
    private HashMap<String, String> handlersMap;
    /**
     * Shared instance handed out by getInstance.
     */
    private static NotificationOperationHandler notif;

	/**
	 * Sends a notes-add notification for the request to its requester only, with the note JSON as
	 * extra information. Failures, including a missing work order, are printed and swallowed so
	 * saving continues.
	 */
	private void initmiatePublicNote(Long ownerID, Long requestId, JSONObject additional_information) throws Exception {
		try {
			Long requesterID = this.getWorkOrderRequesterID(requestId);
			ArrayList usersList = new ArrayList();
			usersList.add(requesterID);
			TechnicianSpaceUtil.getInstance().addUsersNotification("Request", requestId, "notes-add", ownerID, usersList, additional_information);
		} catch (Exception e) {
			e.printStackTrace();
		} 
    }
    
 
}
