package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil  {

private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	/**
	 * Returns the last position used by the given fields, counting a field spanning two columns as taking the next position too.
	 */
	protected Integer getMaxPosition(ArrayList fields) {
		Integer maxPos = 0;
		Iterator fdIter = fields.iterator();
		while(fdIter.hasNext()){
			FieldDetail fd = (FieldDetail)fdIter.next();
			Integer pos = fd.getPosition();
			if(pos.intValue() > maxPos.intValue()){
				// A field spanning two columns also takes the next position. For example, fields
				// at 1, and at 3 with colspan 2, give 4. Only a position above the current maximum
				// is considered. An empty list gives 0, and a null position fails on unboxing.
				maxPos = (fd.getColspan() == 2) ? pos.intValue() + 1 : pos.intValue();
			}
		}
		return maxPos;
	}

	public String getSetter(String property) {
		StringBuffer setter = new StringBuffer("set");
		// The property must be non-empty, or substring throws. For example, "status" gives
		// "setStatus".
		setter.append(property.substring(0, 1).toUpperCase());
		setter.append(property.substring(1, property.length()));
		return setter.toString();
	}

	public String getGetter(String property) {
		StringBuffer getter = new StringBuffer("get");
		// The property must be non-empty, or substring throws. For example, "status" gives
		// "getStatus".
		getter.append(property.substring(0, 1).toUpperCase());
		getter.append(property.substring(1, property.length()));
		return getter.toString();
	}

	public void setTemplateTasks(String reqtemplate, Boolean selectAll, String woid, HttpServletRequest request) throws Exception{
		logger.log(Level.FINE, "in setTemplateTasks for template {0}  woid {1}", new Object[]{reqtemplate, woid});
		DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(reqtemplate);
		if(templateTaskDO.containsTable("TaskTemplateDetails")){
			request.setAttribute("TemplateTasksPresent", "true");
			DataObject woTTaskDO=null;
			if(woid != null){
				SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
				// woid and reqtemplate must be numeric strings, or new Long throws
				// NumberFormatException.
				Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks","WORKORDERID"),new Long(woid),0);
				cr=cr.and(new Criteria(Column.getColumn("WO_Template_Tasks","WO_TEMPLATEID"),new Long(reqtemplate),0));
				sql.setCriteria(cr);
				sql.addSelectColumn(Column.getColumn("WO_Template_Tasks","*"));
				woTTaskDO = DataAccessUtil.getInstance().get(sql);
				if(woTTaskDO.containsTable("WO_Template_Tasks")){
					request.setAttribute("tasksForTemplate", reqtemplate);
				}
			}
			Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
			ArrayList taskList = new ArrayList();
			while(iter.hasNext()){
				Vector taskDetails = new Vector();
				Row ttRow = (Row)iter.next();
				// Each entry is a Vector holding the template task id, its title, and "true" or
				// "false" for the selection, in that order.
				taskDetails.add(ttRow.get("TEMPLATEID"));
				taskDetails.add(ttRow.get("TITLE"));
				// Without a work order id every template task starts selected. woTTaskDO is
				// queried only when an id is given, so the else branch never sees it null.
				if(woid==null){
					taskDetails.add("true");
				}
				else{
					if(woTTaskDO.containsTable("WO_Template_Tasks")){
						// A task counts as selected when a saved row's TEMPLATE_TASKID equals the
						// template task's TEMPLATEID.
						Row wttRow=(Row)woTTaskDO.getRow("WO_Template_Tasks",new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), ttRow.get("TEMPLATEID"), 0));
						if(wttRow==null){
							taskDetails.add("false");
						}
						else{
							taskDetails.add("true");
						}
					}
					else{
						// When no selection has been saved for this work order, the default comes
						// from selectAll. It must then be non-null, or unboxing fails.
						if(selectAll){
							taskDetails.add("true");
						}
						else{
							taskDetails.add("false");
						}
					}
				}
				taskList.add(taskDetails);
			}
			request.setAttribute("TaskList", taskList);
			// The tasks are shown only to technician users, compared ignoring case. The task list
			// itself is set for every user.
			if("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())){
				request.setAttribute("ShowTemplateTasks", "true");
			}
		}
	}
	
	/**
	 * Returns the SQL object to find the details of a work order including its UDF values
	 * @throws Exception
	 */
	protected SelectQuery getWorkOrderSQL(String woID) throws Exception{
		return getWorkOrderSQL(woID, RequestUDFUtil.getInstance().getUDFTableList(Boolean.valueOf(false), Boolean.valueOf(false), true, false));
	}
	
	/**
	 * Returns the SQL object to find the details of a work order including the values of the given UDF tables
	 * @throws Exception
	 */
	protected SelectQuery getWorkOrderSQL(String woID, ArrayList<String> udfTableList) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String[] woColumnName = {"WORKORDERID"};
		Join join_WO_States = new Join("WorkOrder","WorkOrderStates", woColumnName,woColumnName, 2);
		Join join_Resolution=new Join("WorkOrder","RequestResolution",woColumnName,new String[]{"REQUESTID"},1);
		Join join_Group =new Join("WorkOrder","WorkOrder_Queue",woColumnName, new String[]{"WORKORDERID"},1);
		Join join_Desc =new Join("WorkOrder","WorkOrderToDescription",woColumnName,woColumnName,1);
		Join joinWorkFlowFields= new Join("WorkOrder","WorkOrderToFlowInstance",woColumnName,new String[]{"ENTITY_ID"},1);
		Criteria wocr = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(woID), 0);
		sql.setCriteria(wocr);
	    sql.addJoin(join_WO_States);
	    sql.addJoin(join_Resolution);
		sql.addJoin(join_Group);
		sql.addJoin(join_Desc);
		sql.addJoin(joinWorkFlowFields);
		
		Join join_udfFields = null;
		// Each UDF table is joined on WORKORDERID and all of its columns are selected. An empty
		// list adds no UDF joins.
		for(String udfTableName : udfTableList){
			join_udfFields = new Join("WorkOrder", udfTableName, woColumnName, woColumnName, 1);
			sql.addJoin(join_udfFields);
			sql.addSelectColumn(Column.getColumn(udfTableName, "*"));
		}
		sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
		// Only these columns of RequestResolution and WorkOrder_Queue are selected. A new mapping
		// in setTableColumn to another column of these tables needs a matching select column here.
		sql.addSelectColumn(Column.getColumn("RequestResolution", "RESOLUTION"));
		sql.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToFlowInstance", "*"));
		logger.log(Level.FINE, "getWorkOrderSQL >>> {0}", sql);
		return sql;
	}
	
	/**
	 * Sets the tablename and column name for the given field name argument
	 */
	protected void setTableColumn(StringBuffer tableName, StringBuffer columnName, String fieldName) throws Exception {
		// Appends to the caller's buffers, so they must be empty on entry. Field aliases map onto
		// stored columns: GROUPID to QUEUEID, TECHNICIANID to OWNERID, SERVICE to SERVICEID, and
		// each *DATE name to its *TIME column.
		if("GROUPID".equals(fieldName) || "QUEUEID".equals(fieldName)){
			tableName.append("WorkOrder_Queue");
			columnName.append("QUEUEID");
		}		
		else if("TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)){
			tableName.append("WorkOrderStates");
			columnName.append("OWNERID");
		}		
		else if("RESOLUTION".equals(fieldName)){
			tableName.append("RequestResolution");
			columnName.append("RESOLUTION");
		}		
		else if("REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)){
			tableName.append("WorkOrder");
			columnName.append("REQUESTERID");
		}
		else if("TITLE".equals(fieldName)
				|| "MODEID".equals(fieldName)
				|| "CREATEDBYID".equals(fieldName)
				|| "CREATEDTIME".equals(fieldName)
				|| "RESPONDEDTIME".equals(fieldName)
				|| "DUEBYTIME".equals(fieldName)
				|| "COMPLETEDTIME".equals(fieldName)
				|| "RESOLVEDTIME".equals(fieldName)
				|| "WORKSTATIONID".equals(fieldName)
				|| "TIMESPENTONREQ".equals(fieldName)
				|| "SITEID".equals(fieldName)
				|| "TEMPLATEID".equals(fieldName)
				|| "SLAID".equals(fieldName)
				|| "DEPTID".equals(fieldName)
				|| "SERVICE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			if("SERVICE".equals(fieldName)) {
				columnName.append("SERVICEID");
			}
			else {
				columnName.append(fieldName);
			}
		}
		else if("DESCRIPTION".equals(fieldName)) {
			tableName.append("WorkOrderToDescription");
			columnName.append("FULLDESCRIPTION");
		}
		else if("CATEGORYID".equals(fieldName)
				|| "SUBCATEGORYID".equals(fieldName)
				|| "ITEMID".equals(fieldName)
				|| "PRIORITYID".equals(fieldName)
				|| "LEVELID".equals(fieldName)
				|| "STATUSID".equals(fieldName)
				|| "REQUESTTYPEID".equals(fieldName)
				|| "IMPACTDETAILS".equals(fieldName)
				|| "IMPACTID".equals(fieldName)
				|| "URGENCYID".equals(fieldName)
				|| "CLOSURECODEID".equals(fieldName)
				|| "CLOSURECOMMENTS".equals(fieldName)
				|| "LAST_TECH_UPDATE".equals(fieldName))
		{
			tableName.append("WorkOrderStates");
			columnName.append(fieldName);
		}
		else if("EMAILCC".equals(fieldName))
		{
			tableName.append("WorkOrderStates");
			columnName.append("EMAIL_CC");
		}
		else if("EDITORID".equals(fieldName))
		{
			tableName.append("WorkOrderStates");
			columnName.append("EDITORID");
		}
		else if("CREATEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("CREATEDTIME");
		}
		else if("DUEBYDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("DUEBYTIME");
		}
		else if("FR_DUETIME".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("FR_DUETIME");
		}
		else if("RESOLVEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("RESOLVEDTIME");
		}
		else if("COMPLETEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("COMPLETEDTIME");
		}
		else if("RESPONDEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("RESPONDEDTIME");
		}
		else if("SCHEDULEDSTARTTIME".equals(fieldName)) {
			tableName.append("WorkOrder");
			columnName.append("SCHEDULEDSTARTTIME");
		}
		else if("SCHEDULEDENDTIME".equals(fieldName)) {
			tableName.append("WorkOrder");
			columnName.append("SCHEDULEDENDTIME");
		}
		else
		{
			// An unknown field leaves both buffers empty, and callers can detect this by their
			// length.
			logger.log(Level.WARNING, "No column found for  Field {0}", fieldName);
		}
	}
	
	/**
	 * To set the attribute values to the WorkorderForm bean object through reflection api from the given field details list.
	 */
	public void setWorkorderFormValues(WorkOrderForm woForm, ArrayList fields) throws Exception{
		java.util.Iterator fdIter = fields.iterator();
		while(fdIter.hasNext()){
			FieldDetail fd = (FieldDetail)fdIter.next();
			fd.getName();
			String beanName = fd.getFormName(); 
			String value = ( fd.getValue() != null ) ? fd.getValue().toString() : "";
			Method method = null;
	    	// Null or empty values are skipped, so an empty value never clears a bean property.
	    	// The form name "noProperty" marks fields that have no bean property.
	    	if( !"".equals(value) && !"noProperty".equals(beanName) ) {
	    		try {
	    			String methodName = getSetter(beanName);
	    			// Only a public setter taking one String is found. A failure for one field is
	    			// logged and the remaining fields are still set.
	    			method = woForm.getClass().getMethod(methodName, "String".getClass());
	    			method.invoke(woForm, value);
	    			logger.log(Level.FINE, "invoked method {0} with value {1}", new Object[]{method, value});
	    		} catch(Exception ce) {
	    			logger.log(Level.SEVERE, "setWorkorderFormValues >> Unable to set value: {0} for Bean Property: {1} through method {2}.\n{3}", new Object[]{value, beanName, method, ce.getMessage()});
	    		}
			}
		}
	}
	
	/**
	 * Method to get the set of fields configured in the given template
	 * @param reqTemplateName
	 * @throws Exception
	 */
	public Set getTemplateFieldSet(String reqTemplateName) throws Exception {
		return getTemplateFieldSet(reqTemplateName, (String) null);
	}
	/**
	 * Method to get the set of fields configured in the given template, only the viewable ones for the requester
	 * @param reqTemplateName
	 * @param userType user type for filtering required fields
	 * @throws Exception
	 */
	public Set getTemplateFieldSet(String reqTemplateName, String userType) throws Exception {		
		ArrayList tableNames = new ArrayList(2);
		tableNames.add("Form_Customizer");
		tableNames.add("ColumnAliases");
		
		// A null template name throws on concat before any lookup.
		String cacheName = reqTemplateName.concat("_FCDO");
		Set templateFieldSet = new HashSet();
		
		String formName = "WorkOrder_"+reqTemplateName;
		Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName, 0);
		// The cached data object holds every Form_Customizer row of the form, fetched with the
		// FORM_NAME criterion alone. A miss, or a cached object without that table, reloads it and
		// stores it again under the template name plus "_FCDO".
		DataObject fcDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, tableNames, Boolean.TRUE.booleanValue());
		if( fcDO == null || !fcDO.containsTable("Form_Customizer") ) {
			fcDO  = DataAccessUtil.getInstance().get("Form_Customizer", crit);
			CacheManager.getCacheRepository().addToCache(cacheName, fcDO, tableNames);
		}
		
		// The INDEX_TECH and VIEWABLE conditions are added only after the fetch and applied to the
		// cached rows in memory. This lets one cached object serve every user type. Moving them
		// before the fetch would cache a filtered set for all callers.
		crit = crit.and(new Criteria(Column.getColumn("Form_Customizer","INDEX_TECH"), Integer.valueOf(-1), 1));
		// The match is exact and case sensitive. A null user type, as passed by the one-argument
		// overload, skips the VIEWABLE filter.
		if("Requester".equals(userType)) {
			crit = crit.and( new Criteria(Column.getColumn("Form_Customizer","VIEWABLE"), Boolean.TRUE, 0));
		}
		
		Iterator fcRows = fcDO.getRows("Form_Customizer", crit);
		while(fcRows.hasNext()) {
			Row fcRow = (Row) fcRows.next();
			String fieldName = (String) fcRow.get("FIELD_NAME");
			templateFieldSet.add(fieldName);
		}
		
		logger.log(Level.FINE, "templatefield set for {0} is {1}", new Object[]{userType, templateFieldSet});
		return templateFieldSet;
	}
	
	public Set getAllTemplateFieldSet() throws Exception{
		Set allFieldSet = new HashSet();
		// These lower-case names are the ones resetRemovedTemplateFields checks, not the
		// upper-case names used by setTableColumn.
		String[] basefieldList = {"status","mode","level","priority","technician","group","category","subcategory","item","requesttype","impact","impactdetails","urgency","service"};
		for(int i=0;i<basefieldList.length;i++){
			allFieldSet.add(basefieldList[i]);
		}
		return allFieldSet;
	}
	
	public ArrayList getTemplateFieldList(ArrayList fieldDetails) throws Exception{
		ArrayList fieldNameList = new ArrayList(25);
		// Keeps the order of the field details, and duplicates are kept.
		Iterator fdIter = fieldDetails.iterator();
		while(fdIter.hasNext()){
			FieldDetail fd = (FieldDetail)fdIter.next();
			fieldNameList.add(fd.getName());			
		}			
		return fieldNameList;
	}

	/**
	 * Returns the field details of the given work order based on mode(add/edit).
	 * @param mode
	 * @throws Exception
	 */
	public ArrayList getWOFieldDetails(HttpServletRequest request,String woID, String mode) throws Exception{	
		boolean isArchiveMode = false;
		return getWOFieldDetails(request, woID, mode, isArchiveMode);	
	}
	
	/**
	 * Returns the field details of the given work order, or of the archived one, based on mode(add/edit).
	 * @param mode
	 * @param isArchiveMode
	 * @throws Exception
	 */
	public ArrayList getWOFieldDetails(HttpServletRequest request,String woID, String mode, boolean isArchiveMode) throws Exception{	
		DataObject woDO =null;
		Object templateId =null;
		if( !isArchiveMode ){
			woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woID));
			templateId = woDO.getFirstValue("WorkOrder", "TEMPLATEID");
			
		}else{
			// Archived work orders keep their template id in Arc_WorkOrder rather than WorkOrder.
			woDO = SDArchiveWOUtil.getInstance().getArchiveWorkOrder(new Long(woID), true);
			templateId = woDO.getFirstValue("Arc_WorkOrder", "TEMPLATEID");			
		}
		String userType = HdServiceDeskUtil.getInstance().getUserType();
		return getWorkOrderFieldDetails(request, templateId, userType, woID, mode, woDO, isArchiveMode);	
	}
	
	/**
	 * Returns the ArrayList of the fields of the old template that are not in the new template.
	 * @param oldReqTemplateID
	 * @param newReqTemplateID
	 * @throws Exception
	 */
	public ArrayList getRemovedTemplateFields(Long oldReqTemplateID, Long newReqTemplateID) throws Exception{
		
		ArrayList unUsedFields = new ArrayList(5);
		String oldReqTemplateName = getTemplateName(oldReqTemplateID);
		String newReqTemplateName = getTemplateName(newReqTemplateID);
		
		Set oldFieldSet = getTemplateFieldSet(oldReqTemplateName);
		Set newFieldSet = getTemplateFieldSet(newReqTemplateName);
		// The set from getTemplateFieldSet is built fresh on each call, so removing from it leaves
		// the cache untouched. The same template on both sides gives an empty list. The order of
		// the result follows the HashSet, so it is not fixed.
		oldFieldSet.removeAll(newFieldSet);
		Iterator setIter = oldFieldSet.iterator();
		
		while(setIter.hasNext()){
			unUsedFields.add(setIter.next().toString());
		}
		
		return unUsedFields;
	}

	/**
	 * Resets the field values in DB, or in the given data object when present, for the specified list of fields in the array list.
	 * @param woIDs
	 * @param fieldNames
	 * @throws Exception
	 */
	public void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception{
		
		logger.log(Level.INFO, "In resetRemovedTemplateFields for fields {0}", fieldNames);
		// A null or empty list returns before anything is changed, including UDF fields.
		if( fieldNames == null || fieldNames.size() == 0) {
			return;
		}
		// Missing tables are only logged and processing continues, so the caller must supply
		// WorkOrder and WorkOrderStates rows for the fields it resets.
		if(dobj != null && (!dobj.containsTable("WorkOrder") || !dobj.containsTable("WorkOrderStates"))) {
			logger.log(Level.WARNING, "resetRemovedTemplateFields >> Data object does not contain all required tables {0}", dobj);
		}
		
		//Reset Group
		if ( fieldNames.contains("group") ) {
			// Without a data object the change is written straight to the database for all given
			// ids. With one, only that object's rows are changed and the ids are not used. The
			// group is held as a separate WorkOrder_Queue row, so it is reset by deleting the row
			// rather than nulling a column.
			if(dobj == null) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woIDs, 8));
			}
			else {
				Row groupRow = dobj.getRow("WorkOrder_Queue");
				if(groupRow != null) {
					dobj.deleteRow(groupRow);
				}
			}
		}
		
		//Reset Mode
		if ( fieldNames.contains("mode") ) {
			if(dobj == null) {
				Criteria getWOs = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDs, 8);
				UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder");
				updateQuery.setCriteria(getWOs);
				updateQuery.setUpdateColumn("MODEID", null);
				ResourcesUtil.getInstance().update(updateQuery);
			}
			else {
				Row woRow = dobj.getRow("WorkOrder");
				woRow.set("MODEID", null);
				dobj.updateRow(woRow);
			}
		}
		
		if ( fieldNames.contains("category") || fieldNames.contains("subcategory") || fieldNames.contains("item") 
				|| fieldNames.contains("priority") || fieldNames.contains("level") || fieldNames.contains("technician")
				|| fieldNames.contains("impact") || fieldNames.contains("impactdetails")|| fieldNames.contains("urgency") 
				|| fieldNames.contains("requesttype")
				) {
			
			//Update Column values in WorkorderStates
			if(dobj == null) {
				// One update statement nulls every requested column together. The enclosing
				// condition guarantees at least one column is set.
				Criteria getWOs = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIDs, 8);				
				UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderStates");
				updateQuery.setCriteria(getWOs);
				
				if ( fieldNames.contains("category") ) {
					updateQuery.setUpdateColumn("CATEGORYID", null);
				}
				if ( fieldNames.contains("subcategory") ) {
					updateQuery.setUpdateColumn("SUBCATEGORYID", null);
				}
				if ( fieldNames.contains("item") ) {
					updateQuery.setUpdateColumn("ITEMID", null);
				}
				if ( fieldNames.contains("priority") ) {
					updateQuery.setUpdateColumn("PRIORITYID", null);
				}
				if ( fieldNames.contains("level") ) {
					updateQuery.setUpdateColumn("LEVELID", null);
				}
				if ( fieldNames.contains("technician") ) {
					updateQuery.setUpdateColumn("OWNERID", null);
				}
				if ( fieldNames.contains("impact") ) {
					updateQuery.setUpdateColumn("IMPACTID", null);
				}
				if ( fieldNames.contains("impactdetails") ) {
					updateQuery.setUpdateColumn("IMPACTDETAILS", null);
				}
				if ( fieldNames.contains("urgency") ) {
					updateQuery.setUpdateColumn("URGENCYID", null);
				}
				if ( fieldNames.contains("requesttype") ) {
					updateQuery.setUpdateColumn("REQUESTTYPEID", null);
				}
				logger.log(Level.FINE, "resetRemovedTemplateFields >> update query for WORKORDERSTATES {0}", updateQuery);
				DataAccessUtil.getInstance().update(updateQuery);
			}
			else {
				Row wosRow = dobj.getRow("WorkOrderStates");
				if ( fieldNames.contains("category") ) {
					wosRow.set("CATEGORYID", null);
				}
				if ( fieldNames.contains("subcategory") ) {
					wosRow.set("SUBCATEGORYID", null);
				}
				if ( fieldNames.contains("item") ) {
					wosRow.set("ITEMID", null);
				}
				if ( fieldNames.contains("priority") ) {
					wosRow.set("PRIORITYID", null);
				}
				if ( fieldNames.contains("level") ) {
					wosRow.set("LEVELID", null);
				}
				if ( fieldNames.contains("technician") ) {
					wosRow.set("OWNERID", null);
				}
				if ( fieldNames.contains("impact") ) {
					wosRow.set("IMPACTID", null);
				}
				if ( fieldNames.contains("impactdetails") ) {
					wosRow.set("IMPACTDETAILS", null);
				}
				if ( fieldNames.contains("urgency") ) {
					wosRow.set("URGENCYID", null);
				}
				if ( fieldNames.contains("requesttype") ){
					wosRow.set("REQUESTTYPEID", null);
				}
				logger.log(Level.FINE, "resetRemovedTemplateFields >> updated row for WORKORDERSTATES {0}", wosRow);
				dobj.updateRow(wosRow);
			}					
		}
		
		// UDF fields
		resetUDFFields(woIDs, fieldNames, dobj);
	}
	
}
