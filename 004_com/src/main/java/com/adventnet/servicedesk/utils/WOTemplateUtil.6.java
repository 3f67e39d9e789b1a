package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class WOTemplateUtil
 { 
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	private static SDAuthorizationUtil sdAuthUtil = null;	

	/**
	 * @param woIDs
	 * @param fieldNames
	 * @param dobj: Can be null.
	 * @throws Exception
	 */
	protected void resetUDFFields(Long []woIDs, ArrayList fieldNames, DataObject dobj) throws Exception {
		logger.log(Level.FINE,"in resetUDFFields for fields : {0}",fieldNames);
		Iterator fnIter = fieldNames.iterator();

		// without a data object the UDF columns are cleared through update queries, one per UDF table
		if(dobj == null)
		{
			Map<String, UpdateQuery> updateQueryMap = new HashMap();
			UpdateQuery updateQuery = null;
			while(fnIter.hasNext())
			{
				String fName = (String)fnIter.next();

				// The name may contain "udf_" anywhere. The third "_"-separated part must parse as
				// a long, or the conversion throws.
				if(fName.indexOf("udf_") >= 0)
				{
					String arr[] = fName.split("_");
					Long columnAliasId = new Long(arr[2]);
					logger.log(Level.FINE, "Checking UDF field {0}", columnAliasId);
					JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);
					if(udfObj != null)
					{
						String tableName = (String)udfObj.get("table_name").toString();
						String colName = (String)udfObj.get("column_name").toString();
						String aliasName = (String)udfObj.get("alias_name").toString();

						// One update query per UDF table collects every column to clear, so each
						// table is updated once for all woIDs.
						updateQuery = updateQueryMap.get(tableName);
						if(updateQuery == null)
						{
							//WORKORDERS
							Criteria cri = new Criteria(Column.getColumn(tableName, "WORKORDERID"), woIDs, 8);                                
							updateQuery = new UpdateQueryImpl(tableName);
							updateQuery.setCriteria(cri);
							updateQueryMap.put(tableName, updateQuery);
						}
						updateQuery.setUpdateColumn(colName, null);						
					}
				}
			}
			Iterator updateQueryIter = updateQueryMap.keySet().iterator();
			while(updateQueryIter.hasNext())
			{				
				String key = (String) updateQueryIter.next();
				ResourcesUtil.getInstance().update(updateQueryMap.get(key));
			}

		}
		else
		{
			Map<String, Row> updateUDFRowMap = new HashMap();
			Row udfRow = null;
			while(fnIter.hasNext())
			{
				String fName = (String)fnIter.next();

				if(fName.indexOf("udf_") >= 0)
				{
					String arr[] = fName.split("_");
					Long columnAliasId = new Long(arr[2]);	
					logger.log(Level.FINE, "Checking UDF field {0}", columnAliasId);								
					JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);
					if(udfObj != null)
					{
						String tableName = (String)udfObj.get("table_name").toString();
						String colName = (String)udfObj.get("column_name").toString();
						String aliasName = (String)udfObj.get("alias_name").toString();

						// Each table's row is fetched from the data object once and updated once
						// after all its columns are cleared.
						udfRow = updateUDFRowMap.get(tableName);
						if(udfRow == null && dobj.containsTable(tableName))
						{
							udfRow = dobj.getRow(tableName);
							updateUDFRowMap.put(tableName, udfRow);
						}
						udfRow.set(colName, null);
					}
				}
			}

			Iterator updateRowIter = updateUDFRowMap.keySet().iterator();
			while(updateRowIter.hasNext())
			{				
				String key = (String) updateRowIter.next();
				dobj.updateRow(updateUDFRowMap.get(key));
			}
		}					
	}

	public void batchResetRemovedFields(String templateID, ArrayList removedFields) throws Exception
	{		
		logger.log(Level.FINE, "in batchResetRemovedFields >>>  removedFields : {0}",removedFields);

		//getting the woID's
		ArrayList<Long> woIDs = getWoidsToChange(templateID,removedFields);
		// size is batch size - dividing the woID's to 100 and processing it
		ArrayList<Long> processList = new ArrayList<Long>(100+1);
		int cnt = 0;
		int size = woIDs.size();
		int loops = 0 ;
		long t1 = System.currentTimeMillis();
		logger.log(Level.INFO, "batchResetRemovedFields >> fetched {0} items ",size);
		// Each pass resets the fetched work orders in batches of 100. The next fetch starts again
		// at offset 0, so it only moves forward if work orders already reset no longer match the
		// query. The loop ends when a fetch comes back empty.
		while(size>0){
			for(;cnt<size;cnt++){
				Long woID = woIDs.get(cnt);
				processList.add(woID);
				if(processList.size() == 100){
					logger.log(Level.FINE, "processList size is {0} processList first is {1}",new Object[]{new Integer(processList.size()),processList.get(0)});
					long t2 = System.currentTimeMillis();
					resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields,null);
					logger.log(Level.FINE, "resetRemovedTemplateFields took {0}",(System.currentTimeMillis()-t2));
					processList.clear();
					loops++;
				}
			}
			// A size divisible by 100 means every id went out in a full batch and more may be
			// waiting, so fetch again. For example, 50000 ids make 500 batches and trigger a
			// re-fetch. 250 ids make 2 batches and leave 50, which are flushed below before the
			// loop exits.
			if(size%100 == 0)
			{
				logger.log(Level.FINE, "batchResetRemovedFields :: get next lot of data");
				woIDs = getWoidsToChange(templateID,removedFields);
				size = woIDs.size();
				logger.log(Level.INFO, "batchResetRemovedFields >> fetched {0} items ", size);
				cnt = 0;
			}
			else
			{
				logger.log(Level.FINE, "batchResetRemovedFields >> not divisible by 100");
				if(processList.size()>0 ){
					resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields,null);
				}
				logger.log(Level.INFO, "batchResetRemovedFields >> Exiting. All data processed");
				break;
			}
		}
		logger.log(Level.INFO, "batchResetRemovedFields took {0} in {1} loops",new Object[]{(System.currentTimeMillis()-t1),loops});
		logger.log(Level.FINE, "batchResetRemovedFields >> processList last batch size is {0}",processList.size());
		woIDs = null;
	}

	private ArrayList<Long> getWoidsToChange(String templateID, ArrayList removedFields) throws Exception{
		long t1 = System.currentTimeMillis();
		// Kept a multiple of the batch size of 100, so a full fetch always lands on the re-fetch
		// branch of batchResetRemovedFields.
		int FETCH_SIZE = 50000;  
		SelectQuery woSql = getOptimizedFetchListquery(templateID,removedFields);                
		//setting the range
		Range range = new Range(0,FETCH_SIZE);
		woSql.setRange(range);
		CVTableModel mdl = HdAdminSelectQueryUtil.getInstance().getCVModel(woSql);        
		long t4 = System.currentTimeMillis();
		long totalCnt=mdl.getTotalRecordsCount();
		boolean allFetched  = false;
		int loop = 0;
		ArrayList<Long> woIDs = new ArrayList<Long>(new Integer(FETCH_SIZE));
		int cnt = 0;
		logger.log(Level.FINE,"range is {0}",range);
		long t2 = System.currentTimeMillis();
		// Reads at most FETCH_SIZE ids and stops at the first null. loop stays 0, so the count
		// fetched is simply cnt.
		for(;cnt<FETCH_SIZE;cnt++)
		{
			Long id = (Long)mdl.getValueAt(cnt,0);
			if(id==null){
				logger.log(Level.INFO, "id is null breaking loop at {0}",cnt);
				break;
			}
			woIDs.add(id);						
		}
		logger.log(Level.INFO, "added {0} wo till now to list in {1} ms",new Object[]{(loop*FETCH_SIZE+cnt),System.currentTimeMillis()-t2});
		allFetched = (loop*FETCH_SIZE+cnt) >= totalCnt; //loop*FETCH_SIZE+cnt is number of records currently fetched.

		logger.log(Level.FINE, "time taken set list of length :{0} time: {1}",new Object[]{(loop*FETCH_SIZE+cnt),(System.currentTimeMillis()-t1)});
		logger.log(Level.FINE, "first data set fetched in {0} ms",(t4-t1));
		logger.log(Level.FINE, " all data fetched in {0} loops. ",loop);
		logger.log(Level.INFO," woids to change {0}",woIDs.size());
		return woIDs;
	}

	private SelectQuery getOptimizedFetchListquery(String templateID, ArrayList removedFields) throws Exception
	{
		SelectQuery woSql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		woSql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		Criteria crit = null;
		Join joinWos = new Join("WorkOrder", "WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 2);
		Join joinWOQ_inner = new Join("WorkOrder", "WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 2);
		Join joinWOQ_left = new Join("WorkOrder", "WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 1);
		// With a single removed field, only that field's condition is used, so at most one colName
		// assignment applies. A field outside these lists adds no condition and matches on
		// template alone.
		if (removedFields.size() == 1)// To optimize the query if there was a single field removed
		{
			if(removedFields.contains("category") || removedFields.contains("subcategory") || 
					removedFields.contains("item") ||  removedFields.contains("priority") || removedFields.contains("level") || removedFields.contains("technician")
					|| removedFields.contains("impact") || removedFields.contains("impactdetails") || removedFields.contains("urgency")
					|| removedFields.contains("requesttype"))
			{
				woSql.addJoin(joinWos);
				String colName = null;
				if (removedFields.contains("category"))
				{
					colName = "CATEGORYID";
				}
				if(removedFields.contains("subcategory"))
				{
					colName = "SUBCATEGORYID";
				}
				if (removedFields.contains("item"))
				{
					colName = "ITEMID";
				}
				if (removedFields.contains("priority"))
				{
					colName = "PRIORITYID";
				}
				if (removedFields.contains("level"))
				{
					colName = "LEVELID";
				}
				if (removedFields.contains("technician"))
				{
					colName = "OWNERID";
				}
				if (removedFields.contains("impact"))
				{
					colName = "IMPACTID";
				}
				if (removedFields.contains("impactdetails"))
				{
					colName = "IMPACTDETAILS";
				}
				if (removedFields.contains("urgency"))
				{
					colName = "URGENCYID";
				}
				if (removedFields.contains("requesttype"))
				{
					colName = "REQUESTTYPEID";
				}
				crit = new Criteria(Column.getColumn("WorkOrderStates", colName), null, 1);                

			}
			else if (removedFields.contains("mode"))
			{
				crit = new Criteria(Column.getColumn("WorkOrder", "MODEID"), null, 1);                

			}
			else if (removedFields.contains("group"))
			{
				// For group alone there is no column condition. The joinWOQ_inner join itself
				// limits the rows.
				woSql.addJoin(joinWOQ_inner);
			}
		}
		else
                {
			// With several fields the per-field conditions are ORed together. Group uses the
			// joinWOQ_left join so that other conditions can still match work orders without a
			// queue row.
			woSql.addJoin(joinWos);

			if (removedFields.contains("group"))
			{
				woSql.addJoin(joinWOQ_left);
				String colName = "QUEUEID";
				if(crit == null)
				{
					crit = new Criteria(Column.getColumn("WorkOrder_Queue", colName), null, 1);
				}
				else
				{
					crit = crit.or(Column.getColumn("WorkOrder_Queue", colName), null, 1);
				}
			}

			if (removedFields.contains("mode"))
			{
				String colName = "MODEID";

				if(crit == null)
				{
					crit = new Criteria(Column.getColumn("WorkOrder", colName), null, 1);
				}
				else
				{
					crit = crit.or(Column.getColumn("WorkOrder", colName), null, 1);
				}                                        
			}

			Iterator iter = removedFields.iterator();
			while (iter.hasNext())
			{
				String fldName = (String) iter.next();
				String colName = "";

				if(fldName.equals("category"))
				{
					colName = "CATEGORYID";
				}
				if(fldName.equals("subcategory"))
				{
					colName = "SUBCATEGORYID";
				}
				if(fldName.equals("item"))
				{
					colName = "ITEMID";
				}
				if(fldName.equals("priority"))
				{
					colName = "PRIORITYID";
				}
				if(fldName.equals("level"))
				{
					colName = "LEVELID";
				}
				if(fldName.equals("technician"))
				{
					colName = "OWNERID";
				}
				if(fldName.equals("impact"))
				{
					colName = "IMPACTID";
				}
				if(fldName.equals("impactdetails"))
				{
					colName = "IMPACTDETAILS";
				}
				if(fldName.equals("urgency"))
				{
					colName = "URGENCYID";
				}
				if(fldName.equals("requesttype"))
				{
					colName = "REQUESTTYPEID";
				}
                                logger.log(Level.FINE,"getOptimizedFetchListquery >> fldName : {0} colName : {1}",new Object[]{fldName,colName});
				// Names with no column mapping, such as UDFs, add no condition.
				if(!colName.equals("")){
					if(crit == null)
					{
						crit = new Criteria(Column.getColumn("WorkOrderStates", colName), null, 1);
					}
					else
					{
						crit = crit.or(Column.getColumn("WorkOrderStates", colName), null, 1);
					}
				}
			}                         
		}
		// Every variant is restricted to the given template. templateID must be numeric, or
		// Long.valueOf throws.
		Criteria finalCrit = new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), Long.valueOf(templateID), 0);

		if(crit != null){
		logger.log(Level.FINE, "1112224344 criteria is {0}",crit);
		finalCrit = finalCrit.and(crit);
		}
		woSql.setCriteria(finalCrit);                
		// The SQL string is built only for logging.
		String query = RelationalAPI.getInstance().getSelectSQL(woSql);
		logger.log(Level.FINE,"optimized select obj {0}",woSql);
		logger.log(Level.FINE,"getOptimizedFetchListquery >> optimized select query {0}",query);           
		return woSql;
	}

	public ArrayList getWOBulkEditFields() throws Exception
	{
		return getWOBulkEditFields(null);
	}

	// to get list of static field string for field position
	protected String[] getBaseFLId() throws Exception{
		String[] baseFLId=null;
		if((HdServiceDeskUtil.getInstance().getAllSite()).size()>0){
			// Array order defines field positions. The site list adds SITEID and SERVICE, Assets
			// alone adds SERVICE, and GROUPID, ITEMID and TECHNICIANID shift accordingly.
			String[] temp = {"REQUESTTYPEID","STATUSID","IMPACTID","IMPACTDETAILS","URGENCYID","MODEID","PRIORITYID","LEVELID","CATEGORYID","SITEID","SUBCATEGORYID","GROUPID","ITEMID","TECHNICIANID","SERVICE"};
			baseFLId = temp;
		}
		else if (HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
			String[] temp = {"REQUESTTYPEID","STATUSID","IMPACTID","IMPACTDETAILS","URGENCYID","MODEID","PRIORITYID","LEVELID","CATEGORYID","GROUPID","SUBCATEGORYID","TECHNICIANID","ITEMID","SERVICE"};
			baseFLId = temp;
		}
		else{
			String[] temp = {"REQUESTTYPEID","STATUSID","IMPACTID","IMPACTDETAILS","URGENCYID","MODEID","PRIORITYID","LEVELID","CATEGORYID","GROUPID","SUBCATEGORYID","TECHNICIANID","ITEMID"};
			baseFLId = temp;
		}
		return baseFLId;
	}
	// uniform wo bulk edit field list
	public ArrayList getWOBulkEditFields(HttpServletRequest request) throws Exception
	{
		ArrayList fields = getDefaultFields();
		String[] baseFLId = getBaseFLId();
		sdAuthUtil.isUserPermitted(request,"AssigningTechnician");
		HashMap hash = new HashMap();
		for(int i=0;i<baseFLId.length;i++) {
			hash.put(baseFLId[i],i);
		}
		// The list is cloned shallowly, so fields can be dropped from posFields while iterating
		// fields. Allowed values and positions set on a FieldDetail still reach the returned list.
		ArrayList posFields = (ArrayList)fields.clone();
		Iterator fdIter = fields.iterator();
		int strLength=baseFLId.length;
		while(fdIter.hasNext())
		{
			FieldDetail fd = (FieldDetail)fdIter.next();
			if(fd.getName().equals("STATUSID")){
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request)));                        
			}
			String fieldName = fd.getName();

			if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "RESOLUTION".equals(fieldName)
					|| "REQUESTERDETAILS".equals(fieldName) || "EMAILCC".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)) {
				posFields.remove(fd);
			} else {
				// The position is the field's index in getBaseFLId. Names missing from that array
				// get a null position.
				fd.setPosition((Integer)hash.get(fieldName));
			}
			if("SERVICE".equals(fieldName) && !HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
				posFields.remove(fd);
			}
			if(fd.getName().equals("SITEID")){
				Map sites = WorkOrderUtil.getInstance().siteDefinition();
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));                        
			}
			ServiceDeskUtil.getInstance();
			// groups keep their values on MSP-only licenses; otherwise technician and group get the SGT allowed values
			if(!((ServiceDeskUtil.isMSPLicense() && !ServiceDeskUtil.isSCPLicense()) && fd.getName().equals("GROUPID")) &&
					(fd.getName().equals("TECHNICIANID") || fd.getName().equals("GROUPID"))){			
				addSGTAllowedValuesForFeildDetails(fd,false);
			}
		}
		Collections.sort(posFields, FieldDetail.FIELD_POSITION_ASC);
		fields = getUDFFields();
		ArrayList posFields1 = (ArrayList)fields.clone();
		Iterator fdIter1 = fields.iterator();
		while(fdIter1.hasNext())
		{
			FieldDetail fd = (FieldDetail)fdIter1.next();
			// UDF positions continue after the static fields. With 13 base ids, the UDFs get 14,
			// 15 and so on. After sorting by type they are appended after the static fields.
			strLength++;
			fd.setPosition(strLength);
		}
		Collections.sort(posFields1, FieldDetail.UDF_FIELD_TYPE_ASC);
		posFields.addAll(posFields1);
		return posFields;
	}
	// methods to check whether the field is to be renderable in the list or not
	public Boolean templateColRenderable(String templateID, String fieldName) throws Exception
	{
		String userType = HdServiceDeskUtil.getInstance().getUserType();

		return templateColRenderable(templateID,fieldName,userType);
	}
	public Boolean templateColRenderable(String templateID, String fieldName, String userType) throws Exception
	{
		Set allFieldSet = getAllTemplateFieldSet();
		String templateName = getTemplateName(new Long(templateID));
		Set templateFieldSet = getTemplateFieldSet(templateName, userType);
		// a field that is neither a template field nor a UDF is always renderable
		if(!allFieldSet.contains(fieldName.toLowerCase()) && fieldName.indexOf("UDF")<0){
			return true;
		}
		else
		{
			if((fieldName.indexOf("UDF")>=0)){
				// A UDF column name is mapped to its field name before checking the template set.
				HashMap udfMap = getDynamicFieldNameMap();
				fieldName = udfMap.get(fieldName).toString();     
			}
			fieldName = fieldName.toLowerCase();
			if(!templateFieldSet.contains(fieldName)){
				return false;
			}
			else{
				return true;
			}
		}

	}

	protected ArrayList getRequiredFieldsForArcWO(ArrayList fields, String mode) throws Exception{
		// The method iterates the original list and removes from a shallow clone, so removals
		// cannot disturb the iteration. The display values set on each FieldDetail are shared by
		// both lists.
		ArrayList posFields = (ArrayList)fields.clone();
		Iterator fdIter = fields.iterator();
		String displayVal=null;
		String status=null;
		while(fdIter.hasNext())
		{
			FieldDetail fd = (FieldDetail)fdIter.next();
			Integer pos = fd.getPosition();
			// Fields without a non-negative position are dropped, but they are still processed
			// below. Removing them again is a no-op.
			if(pos == null || pos <0)
			{
				posFields.remove(fd);
			}

			String fieldName = fd.getName();	
			if("view".equals(mode)){

				if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName)
						|| "REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)) {
					posFields.remove(fd);
				}

				else if ("CREATEDBYID".equals(fieldName) || "TECHNICIANID".equals(fieldName)
						|| "OWNERID".equals(fieldName)) {
					displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
					fd.setDisplayValue(displayVal);
				}
				else if ("CLOSURECODEID".equals(fieldName)) {
					fd.setDisplayValue((String)fd.getValue());
				}
				else if ("CLOSURECOMMENTS".equals(fieldName)) {
					fd.setDisplayValue((String)fd.getValue());
				}
				else if("STATUSID".equals(fieldName)){
					// status is known only once STATUSID has been visited. Fields that come before
					// it in the list see null and count as not Closed or Resolved.
					status = fd.getDisplayValue();
				}

				else if ("TEMPLATEID".equals(fieldName)) {
					displayVal = getTemplateName((Long)fd.getValue());
					fd.setDisplayValue(displayVal);
				}

				else if ("TIMESPENTONREQ".equals(fieldName) && fd.getValue() != null) {
					fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
				}

				if (("COMPLETEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName))
						&& (fd.getValue() == null || fd.getValue().equals(new Long("0")))) {
					posFields.remove(fd);
				}
				if (("TIMESPENTONREQ".equals(fieldName) || "COMPLETEDTIME".equals(fieldName))
						&& !"Closed".equalsIgnoreCase(status)) {
					posFields.remove(fd);
				}
				// closure fields are shown only to users allowed to close or resolve the request in its current status
				if (("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName))
						&& (!"Closed".equalsIgnoreCase(status) || !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))
						&& (!ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest")
						|| !"Resolved".equalsIgnoreCase(status) || !WorkOrderUtil.getInstance().isAgingEnabled())) {
					posFields.remove(fd);
				}

				if ("EDITORID".equals(fieldName)) {
					Long editor = (Long)fd.getValue();
					// A missing editor hides the field and skips the name lookup.
					if (editor == null || "".equals(editor)) {
						posFields.remove(fd);
						continue;
					}
					String editorName = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
					fd.setDisplayValue(editorName);
				} 
			}
		}
		return posFields;
	}
}
