package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Template helpers for work orders: reads archived work order values into template fields, and
 * answers template questions from cached table snapshots.
 */
public class WOTemplateUtil
{
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	/*
	* This method is called from any place where get/edit action is to be performed to get the data from the DB for the fields specified in the template.
	*/
	public HashMap setArcWorkOrderValues(ArrayList fields,String woID, DataObject woPersonality) throws Exception{
		logger.log(Level.FINE, "woPersonality in setArcWorkOrderValues(...) : {0}", woPersonality);
		logger.log(Level.FINE, "in setArcWorkOrderValues for woID {0}. Field Size is {1}", new Object[]{woID, fields.size()});
		HashMap fieldValues = new HashMap(25);
		StringBuffer tableName = null;
		StringBuffer columnName = null;
		Object value = null;
		Map locals = SDPThreadLocal.get();
		locals.get("SERVICEID");
		Iterator fdIter = fields.iterator();
		while(fdIter.hasNext()){
			tableName = new StringBuffer();
			columnName = new StringBuffer();
			FieldDetail fd = (FieldDetail)fdIter.next();
			String fieldName = fd.getName();
			if(fd.getIsUDF()){ // construct the column name
					// UDF values are read from the archive copy of the dynamic table, named with
					// the "Arc_" prefix.
					tableName.append("Arc_"+MDHSettings.getInstance().getDynamicTableName(fd.getUDFTableName()));
					columnName.append(fd.getUDFColName());
			}else{
				// If the field has no mapping, both buffers stay empty and the lookup below still
				// runs with empty names.
				setArcTableColumn(tableName, columnName, fieldName); // No I18N  
			}
			try{
				value = woPersonality.getValue(tableName.toString(), columnName.toString(), (Criteria)null);
				logger.log(Level.FINE, "tableName : {0}", tableName);
				logger.log(Level.FINE, "columnName : {0}", columnName);
				logger.log(Level.FINE, "value : {0}", value);
				/* date and time values come as a Long */
				if(columnName.indexOf("LAST_TECH_UPDATE")>=0){
					value = SDUtil.getTimeAsString((Long) value, " "); // No I18N  
				}
				else if(value != null && !fieldName.equals("TIMESPENTONREQ") && (columnName.indexOf("DATE") >=0 || columnName.indexOf("TIME") >=0)){ // No I18N
					// Values 0 and -1 stay as Long objects. Any other Long becomes its decimal
					// string, e.g. 1500L -> "1500". Callers therefore see either a Long or a
					// String for these fields.
					if(!value.equals(new Long("0")) && !value.equals(new Long("-1"))){ // No I18N
						Long date = (Long) value;
						value = ""+date.longValue();
					}
				}
				// The display name may hold the HTML entity for an apostrophe. It is decoded on
				// the shared FieldDetail, so the change persists for later users of fd.
				if(fieldName.equals("RESPONDEDTIME")){
					String respondedTime = fd.getDisplayName();
					if(respondedTime.contains("&#39;")){
						respondedTime = respondedTime.replaceAll("&#39;", "\'");
						fd.setDisplayName(respondedTime);
					}
				}
				if("CIID".equals(fieldName)){
					StringBuffer assetNames = new StringBuffer();
					try{
						if(woPersonality.containsTable("Arc_WorkOrderToAsset")){ // No I18N
							Iterator rows = woPersonality.getRows("Arc_WorkOrderToAsset"); // No I18N
							while(rows.hasNext()){
								com.adventnet.persistence.Row temp = (com.adventnet.persistence.Row)rows.next();
								String assetName = temp.get("RESOURCENAME").toString(); // No I18N
								assetNames.append(assetName);
								assetNames.append(", "); // No I18N 
							}
						}
						if(woPersonality.containsTable("Arc_WOToDeletedAsset")){ // No I18N
							Iterator deletedCIRows = woPersonality.getRows("Arc_WOToDeletedAsset"); // No I18N
							while(deletedCIRows.hasNext()){
								com.adventnet.persistence.Row deletedCIRow = (com.adventnet.persistence.Row) deletedCIRows.next();
								String assetName = (String)deletedCIRow.get("ASSETNAME"); // No I18N
								assetNames.append(assetName);
								assetNames.append(", "); // No I18N 
							}
						}
						// Trims the trailing ", " left by the loop: "A, B, " (length 6) becomes
						// "A, B". With no asset rows the buffer is empty, substring(0, -2) throws,
						// and the empty catch leaves value as read from the CIID column lookup.
						value = assetNames.substring(0, assetNames.length() - 2);   				
					}catch (Exception e){
					}
				}
				if("SPACEID".equals(fieldName)){
					StringBuffer spaceNames =new StringBuffer();
					try{
						if(woPersonality.containsTable("Arc_SpaceToWorkOrderMapping")){ // No I18N
							Iterator rows = woPersonality.getRows("Arc_SpaceToWorkOrderMapping");
							while(rows.hasNext()){
								 com.adventnet.persistence.Row temp = (com.adventnet.persistence.Row)rows.next();
								String spaceName = temp.get("INSTANCE_NAME").toString();
								spaceNames.append(spaceName);
								spaceNames.append(", ");
							 }
						}
						// Same trailing ", " trim as for assets. With no space rows the substring
						// throws and value stays as read from the column.
						value = spaceNames.substring(0, spaceNames.length() - 2);   				
					}catch (Exception e){
					}
				}
				if("CONFIGURATION_ITEMS".equals(fieldName)){
					StringBuffer ciNames = new StringBuffer();
					try{
						 if(woPersonality.containsTable("Arc_WorkOrderToCI")){ // No I18N
							Iterator rows = woPersonality.getRows("Arc_WorkOrderToCI"); //No I18N
							while(rows.hasNext()){
								com.adventnet.persistence.Row temp = (com.adventnet.persistence.Row)rows.next();
								String ciName = temp.get("CINAME").toString(); //No I18N
								ciNames.append(ciName);
								ciNames.append(", ");
							}
						}	
						// Same trailing ", " trim. With no CI rows the empty catch keeps the
						// column value.
						value = ciNames.substring(0, ciNames.length() - 2);   				
					}catch (Exception e){
					}
				}
				logger.log(Level.FINE, "value of {0} is {1}", new Object[]{fd.getName(), value});
				// The FieldDetail is updated in place, so the caller's list carries the values as
				// well as the returned map.
				fd.setValue(value);
				if(value != null){
					fd.setDisplayValue(value.toString());
				}
				// Keyed by the form name, not the field name. A null value is still put into the
				// map.
				fieldValues.put(fd.getFormName(), value);
			}catch(Exception se){
				logger.log(Level.SEVERE,"setWorkOrderValuesForArc: Exception setting value ["+value+"] for field:"+fieldName+ " from table:"+tableName+" and column:"+columnName,se);
			}
		}
		logger.log(Level.FINE, "setWorkOrderValues >> FieldDetails : {0}", fieldValues);
		return fieldValues;
	}
	
	/*
	Map the form fields with the column names in the archive tables. eg. fieldName "QUEUEID" will map to Arc_WorkOrder.QUEUENAME. 
	But, for certain fields, there is separate logic :
	eg. 1. values of the "GROUPID" and "QUEUEID" fields map to the "QUEUENAME" column, "TECHNICIANID" and "OWNERID" map to the "OWNERID" column
	2. values in the field RESOLUTION will be got from the separate resolution table
	<param>
	StringBuffer tableName - Empty StringBuffer
	StringBuffer columnName - Empty StringBuffer.
	String fieldName - the value of name attribute in the fd. eg. fd.getName
	</params>
	Returns the tableName and ColumnName in the StringBuffer params
	*/
	protected void setArcTableColumn(StringBuffer tableName,StringBuffer columnName,String fieldName) throws Exception{
		// Both buffers are appended to, so they must be empty on entry or the names get
		// concatenated.
		if("GROUPID" .equals (fieldName) || "QUEUEID" .equals (fieldName) ) {
			tableName.append("Arc_WorkOrder");
			columnName.append("QUEUENAME");
		}else if("TECHNICIANID".equals(fieldName)||"OWNERID".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append("OWNERID");
		}else if("RESOLUTION".equals(fieldName)){
			tableName.append("Arc_RequestResolution");
			columnName.append("RESOLUTION");
		}else if("REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append("REQUESTERID");
		}else if("TEMPLATEID".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append(fieldName);
		}else if("TITLE".equals(fieldName)|| "DESCRIPTION".equals(fieldName)|| "CREATEDBYID".equals(fieldName)|| "CREATEDTIME".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
			columnName.append(fieldName);
		}else if("RESPONDEDTIME".equals(fieldName)||"DUEBYTIME".equals(fieldName)||"RESOLVEDTIME".equals(fieldName)
											||"COMPLETEDTIME".equals(fieldName)||"TIMESPENTONREQ".equals(fieldName)||"IMPACTDETAILS".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append(fieldName);
		}else if("MODEID".equals(fieldName)||"SITEID".equals(fieldName)||"CATEGORYID".equals(fieldName)||"SUBCATEGORYID".equals(fieldName)||
							"ITEMID".equals(fieldName)||"LEVELID".equals(fieldName)||"STATUSID".equals(fieldName)||"PRIORITYID".equals(fieldName)||
							"URGENCYID".equals(fieldName)||"IMPACTID".equals(fieldName)||"SLAID".equals(fieldName)||"DEPTID".equals(fieldName)||
							"CLOSURECODEID".equals(fieldName)||"CLOSURECOMMENTS".equals(fieldName)||"SERVICEID".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			// Every "ID" in the name is replaced, giving e.g. CATEGORYID -> CATEGORYNAME,
			// SUBCATEGORYID -> SUBCATEGORYNAME, SLAID -> SLANAME. CLOSURECOMMENTS has no "ID" and
			// is used unchanged.
			String newColumnName = fieldName.replace("ID","NAME");		
			columnName.append(newColumnName);
		}else if("SERVICE".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append("SERVICENAME");
		}else if("REQUESTTYPEID".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append("REQUESTTYPE");
		}else if("FR_DUETIME".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append(fieldName);
		}else if("EMAILCC".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append("EMAIL_CC");
		}else if("EDITORID".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append("EDITORID");
		}else if("LAST_TECH_UPDATE".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append("LAST_TECH_UPDATE");
		}		
		else if("HASPROJECT".equals(fieldName)) {
			tableName.append("Arc_WorkOrder");
			columnName.append("HASPROJECT");
		}else{
			// no archive column is mapped for this field
			logger.log(Level.WARNING, "No column found for  Field {0}", fieldName);
		}
	}

	/*
	* This method will return the template id of the workorder.
	* @params woID. workorderid
	* @return Long - Template ID of Workorder
	*/
	public Long getTemplateForWorkOrder(String woID){
		try{
			Long templateID = null;
			// Null or empty IDs return null. A non-numeric ID makes parseLong throw, and the catch
			// below logs it and returns null.
			if(woID==null || woID.equals("")){
				return null;
			}
			Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(Long.parseLong(woID)), QueryConstants.EQUAL); // No I18N  
			DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", woCrit);
			if(woDO.isEmpty()){
				return null;
			}
			Row woRow = woDO.getRow("WorkOrder"); // No I18N  
			// Null when the work order has no template set.
			templateID = (Long) woRow.get("TEMPLATEID"); // No I18N  

			return templateID;
		}catch(Exception ex){
			logger.log(Level.SEVERE,"Exception while fetching templateid for WorkorderID: "+woID+ " is", ex);
			return null;
		}
	}

	public DataObject getCustomizerDataForTemplate(String templateName) throws Exception{
		DataObject fcDO = null;
		ArrayList arr = new ArrayList(1);
		arr.add("Form_Customizer");

		// Empty names get a fresh DataObject that is not cached. A null name throws before this
		// point.
		if(templateName.isEmpty()){
			fcDO = ResourcesUtil.getInstance().constructDataObject();
			return fcDO;
		}
		String cacheName = "FORM_CUSTOMIZER_DETAILS_" + templateName.toString(); // No I18N
		logger.log(Level.FINE, "getting templateFieldDetails from cache {0}",cacheName);
		// The entry is tied to the Form_Customizer table through arr, and a cached empty
		// DataObject is treated as a miss and reloaded.
		fcDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, arr, false);

		if((fcDO == null) || (fcDO.isEmpty())){
		// Form names are stored as "WorkOrder_" plus the template name, e.g. "WorkOrder_Default".
		Criteria fccr = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), new String("WorkOrder_" + templateName), QueryConstants.EQUAL, false); // No I18N
		logger.log(Level.FINE, "crit {0}", fccr);
		fcDO = DataAccessUtil.getInstance().get("Form_Customizer",fccr); //No I18N
		CacheManager.getCacheRepository().addToCache(cacheName, fcDO, arr);
		}
		return fcDO;
	}

	/*
	* Check if Software installed is enbled for the selected template.
	* @param templateId
	* @return boolean
	*/
	public boolean isSwInstallEnabled(Long templateId)throws Exception{
		boolean isEnabled = false;
		ArrayList tableNames = new ArrayList();
		tableNames.add("TemplateActions");

		// All TemplateActions rows are cached under one key shared with isRunScriptEnabled, then
		// filtered in memory per template.
		DataObject daob = (DataObject)CacheUtil.getFromCache("TEMPLATE_ACTIONS");
		if(daob ==null){
			SelectQuery sql = new SelectQueryImpl(new Table("TemplateActions"));
			sql.addSelectColumn(Column.getColumn("TemplateActions","*"));
			daob = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("TEMPLATE_ACTIONS",daob,tableNames);
		}
		Criteria installCrit = new Criteria(Column.getColumn("TemplateActions","TEMPLATEID"),templateId,QueryConstants.EQUAL);
			// ACTIONNAME must match "Software Install" exactly.
			installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions","ACTIONNAME"),"Software Install",QueryConstants.EQUAL));
		Row installRow = daob.getRow("TemplateActions",installCrit);
		if(installRow != null){
			isEnabled = true;
		}

		return isEnabled;
	}
	
	/*
	* Check if Run Script is enbled for the selected template.
	* @param templateId
	* @return boolean
	*/
	public boolean isRunScriptEnabled(Long templateId)throws Exception{
		boolean isEnabled = false;
		ArrayList tableNames = new ArrayList();
		tableNames.add("TemplateActions");

		DataObject daob = (DataObject)CacheUtil.getFromCache("TEMPLATE_ACTIONS");
		if(daob ==null) {
			SelectQuery sql = new SelectQueryImpl(new Table("TemplateActions"));
			sql.addSelectColumn(Column.getColumn("TemplateActions","*"));
			daob = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("TEMPLATE_ACTIONS",daob,tableNames);
		}
		Criteria installCrit = new Criteria(Column.getColumn("TemplateActions","TEMPLATEID"),templateId,QueryConstants.EQUAL);
			// ACTIONNAME must match "Run Script" exactly.
			installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions","ACTIONNAME"),"Run Script",QueryConstants.EQUAL));
		Row installRow = daob.getRow("TemplateActions",installCrit);
		if(installRow != null) {
			isEnabled = true;
		}

		return isEnabled;
	}

	/*
	* Gives all the Request Template details
	* @param none
	* @return DataObject of RequestTemplate_List table in RequestTemplate Form.
	*/
	public DataObject getRequestTemplateListDO() throws Exception{
		// The cached DataObject holds only these four columns, so readers of it cannot rely on any
		// other RequestTemplate_List column.
		Object cacheObj = SDCacheUtil.getFromCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE");
		DataObject stdo = null;
		if (cacheObj != null) {
			stdo = (DataObject)cacheObj;
		} else {
			SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"));

			stdo = DataAccessUtil.getInstance().get(sqlimpl);

			ArrayList tNames = new ArrayList(2);
			tNames.add("RequestTemplate_List");
			SDCacheUtil.addToCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE",stdo,tNames);
		}
		return stdo;
	}

	/*
	* Gives the parent service of the corresponding Template id. passed
	* @param Object. Contains the templateName or templateID
	* @return Long. Throws an exception for an empty value, when the template list is missing,
	* or when a catalog template has no parent service.
	*/
	public Long getParentService(Object templateNameOrID) throws Exception{
		if (templateNameOrID == null || "".equals(templateNameOrID.toString())){
			throw new Exception("Invalid template ID or Name - " + templateNameOrID);
		}

		Long serviceID = null;
		String templateName = null;
		Long templateID = null;
		Criteria templateCrit = null;
		try {
			// Any value that parses as a long is treated as a template ID, so a template whose
			// name is all digits is looked up by ID, not by name.
			templateID = new Long (Long.parseLong(templateNameOrID.toString()));
			templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, QueryConstants.EQUAL);
		}catch(NumberFormatException nfe){
			templateName = templateNameOrID.toString();
			templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, QueryConstants.EQUAL);
		}

		DataObject stdo = getRequestTemplateListDO();

		if(stdo.containsTable("RequestTemplate_List")){
			Row r = stdo.getRow("RequestTemplate_List", templateCrit);
			serviceID = (Long) r.get("PARENT_SERVICE");
			String serviceName = (String) r.get("TEMPLATENAME");
			Boolean isCatalogTemplate = (Boolean) r.get("IS_CATALOG_TEMPLATE");
			// Unboxing needs IS_CATALOG_TEMPLATE to be non-null. A catalog template must have a
			// parent service or this throws.
			if (isCatalogTemplate && serviceID == null){
				throw new Exception("No Parent service for this template  "+ serviceName +":"+ templateID);
			}
			return serviceID;
		}else{
			throw new Exception("No Template Entry found for this ID/Name: "+ templateNameOrID);
		}
	}
	
/*
* Gives isCatalogTemplate boolean value of the corresponding Template id. passed
* @param Object. Contains the templateName or templateID
* @return boolean. Throws an exception for an empty value, when the template list is missing,
* or when a catalog template has no parent service.
*/
	public boolean isCatalogTemplate(Object templateNameOrID) throws Exception{
		if (templateNameOrID == null || "".equals(templateNameOrID.toString())){
			throw new Exception("Invalid template ID or Name - " + templateNameOrID);
		}

		Boolean isCatalogTemplate = null;
		String templateName = null;
		Long templateID = null;
		Criteria templateCrit = null;
		try {
			templateID = new Long (Long.parseLong(templateNameOrID.toString()));
			templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, QueryConstants.EQUAL);
		}catch(NumberFormatException nfe){
			templateName = templateNameOrID.toString();
			templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, QueryConstants.EQUAL);
		}

		DataObject stdo = getRequestTemplateListDO();

		if(stdo.containsTable("RequestTemplate_List")){
			Row r = stdo.getRow("RequestTemplate_List", templateCrit);
			Long serviceID = (Long) r.get("PARENT_SERVICE");
			String serviceName = (String) r.get("TEMPLATENAME");
			isCatalogTemplate = (Boolean) r.get("IS_CATALOG_TEMPLATE");
			// Same rule as getParentService: a catalog template without a parent service throws
			// instead of returning true.
			if (isCatalogTemplate && serviceID == null){
				throw new Exception("No Parent service for this template  "+ serviceName +":"+ templateID);
			}
			return isCatalogTemplate;
		}else{
			throw new Exception("No Template Entry found for this ID/Name: "+ templateNameOrID);
		}
	}
	
	
	/* 
	* Returns whether a field is present in a template.
	* @params fieldList. ArrayList of Fielddetails
	* @params fieldToCheck. String of the field name to be checked.
	* @returns boolean. true or false
	*/
	public boolean isFieldPresent(java.util.List<FieldDetail> fieldList , String fieldToCheck){
		FieldDetail fd = getFieldDetailObject(fieldList, fieldToCheck);
		return fd!=null;
	}
	
	/* 
	* Returns the Position of a field in a template.
	* @params fieldList. ArrayList of Fielddetails
	* @params fieldToCheck. String of the field name to be checked.
	* @returns int. Position of the field. -1 if the field is not present.
	*/
	public int getFieldPosition(java.util.List<FieldDetail> fieldList , String fieldToCheck){		
		FieldDetail fd = getFieldDetailObject(fieldList, fieldToCheck);
		if(fd != null){
			// Position as stored in the FieldDetail. -1 is reserved for an absent field.
			return fd.getPosition();		
		}
		return -1;
	}
	
	/* 
	* Returns the entered value of a field in a template.
	* @params fieldList. ArrayList of Fielddetails
	* @params fieldName. String of the field name to be checked.
	* @returns String. Value present in the fieldName. Null if Value is not present for the field.
	*/
	public String getFieldValue(java.util.List<FieldDetail> fieldList , String fieldName){		
		FieldDetail fd = getFieldDetailObject(fieldList, fieldName);
		if(fd != null){
			// A present field with no value and a missing field both give null, so callers cannot
			// tell them apart.
			if(fd.getValue() != null){
				return fd.getValue().toString();		
			}else{
				return null;				
			}
		}
		return null;
	}
	
	/* 
	* Finds the Field Detail with the given name in the list.
	* @param fieldList. List of the fields of the template.
	* @params fieldToCheck. String of field name to be checked.
	* @return FieldDetail Object. Null if the field is not present.
	*/	
	protected FieldDetail getFieldDetailObject(java.util.List<FieldDetail> fieldList , String fieldToCheck){
		Iterator<FieldDetail> fIter = fieldList.iterator();
		while(fIter.hasNext()){
			FieldDetail fd = fIter.next();
			// fieldToCheck must be non-null. If names repeat, the first matching field in list
			// order is returned.
			if(fieldToCheck.equals(fd.getName())){
					return fd;
			}
		}
		return null;
	}
	
		
	/*
	* This method is to get the create Only fields. Returns null here.
	*/
	protected ArrayList getCreateOnlyFields(Long templateId, DataObject woDO){
		// Always null here, so callers must handle a null list.
		return null;
	}
	
	/**
	 * Returns a copy with every field whose name is in fieldsToRemove dropped. Order is kept, and
	 * the input list is left unchanged.
	 */
	protected ArrayList removeFields(ArrayList fields, ArrayList fieldsToRemove){
		ArrayList posFields = (ArrayList)fields.clone();
		Iterator fdIter = fields.iterator();
		while(fdIter.hasNext()){
			FieldDetail fd = (FieldDetail) fdIter.next();
			String fieldName = fd.getName();
			if(fieldsToRemove.contains(fieldName)){
				posFields.remove(fd); // clone is used because concurrentModifiedException will be thrown if values are removed in loop
			}
		}
		return posFields;
	}
 	private void addSGTAllowedValuesForFeildDetails(FieldDetail fd, Boolean isFAFR) throws Exception{
		// The previous thread-local flag is saved so the finally block restores it on every exit
		// path, including the early return for a null fd and any exception.
		boolean prev = com.calvodex.mdh.MDHThreadLocal.isAIAgentEnabled();
		try {
			// The flag is changed only when isFAFR is false. isFAFR must be non-null, because
			// unboxing happens before the fd null check.
			if(!isFAFR)
				com.calvodex.mdh.MDHThreadLocal.setAIAgentEnabled(AIUtil.isZiaAgentEnabled());
			if (fd == null)
				return;
			String fieldName = fd.getName();
			if("SITEID".equals(fieldName)){
					Map sites = HdServiceDeskUtil.getInstance().getAllSite();
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
					// The full site list is set first and then replaced by an empty list for
					// non-technicians, unless the MSP license is on and the user holds the
					// SDAccountManager role.
					if(!ServiceDeskUtil.getInstance().isTechnician() && !(ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))){
						fd.setAllowedValues(new ArrayList());
					}
				}	
			else if("TECHNICIANID".equals(fieldName))
				{
					TreeMap techHash = HdServiceDeskUtil.getInstance().getAllTechnicianAsTree();
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListTM(techHash));
				}
			else if("GROUPID".equals(fieldName))
				{
					Map groupHash = QueueUtil.getInstance().getAllQueues();
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(groupHash));
				}
		}
		catch (Exception e) {
			throw e;
		}finally{
			com.calvodex.mdh.MDHThreadLocal.setAIAgentEnabled(prev);
		}
	}
	
}
