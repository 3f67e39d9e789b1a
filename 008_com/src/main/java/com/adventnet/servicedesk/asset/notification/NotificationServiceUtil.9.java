package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationServiceUtil 
{
	private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());

	
	/**
	 * Sums CAL-tracked, non-downgrade, non-disposed licenses of one software. The result map
	 * always holds PURCHASED and AVAILABLE, both 0 when nothing matches.
	 */
	private Map<String,Long> getPurchasedAndAvailableCount(Long siteId,Long componentId,boolean isSoftware) throws Exception 
	{
	    Map data = new LinkedHashMap();
	    Long softwareId = null;
	    Long purchased = 0L;
	    Long available = 0L;
	    
	    // A component id is first turned into its software id. When isSoftware is true, the id
	    // passed in is used as is.
	    if(isSoftware){ softwareId = componentId; }
	    else{ softwareId = getSoftwareId(componentId); }
	    
	    SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
	    String[] resId  = new String[] { "RESOURCEID" };
	    
	    Join join1 = new Join("SoftwareLicenses", "Resources", resId, resId, 1);
	    sql.addJoin(join1);
	    
	    String[] licenseTypeId  = new String[] { "LICENSETYPEID" };
	    Join join2 = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, 1);
	    sql.addJoin(join2);
	    
	    String[] installationTypeId  = new String[] { "INSTALLATIONTYPEID" };
	    Join join3 = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId, installationTypeId, 1);
	    sql.addJoin(join3);
	    
	    String[] trackById  = new String[] { "TRACKBYID" };
	    Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, 1);
	    sql.addJoin(trackBy);
	    
	    
	    String[] compId  = new String[] { "COMPONENTID" };
	    Join join4 = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, 1);
	    sql.addJoin(join4);
	    
	    Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
	    cri = cri.and(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
	    
	    // A positive siteId limits licenses to that site. -1 selects licenses whose SITEID is
	    // null. A null siteId or any other value applies no site filter.
	    if(siteId != null && siteId > 0L)
	    {
	        Join resLoc = new Join("Resources", "ResourceLocation", resId, resId, 1);
	        sql.addJoin(resLoc);
	        cri = cri.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, 0);
	    }
	    else if(siteId != null && siteId.longValue() == -1L)
	    {
	        Join resLoc = new Join("Resources", "ResourceLocation", resId, resId, 1);
	        sql.addJoin(resLoc);
	        cri = cri.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
	    }
	    cri = cri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 1);
	    cri = cri.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);
	    sql.setCriteria(cri);
	    sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
	    sql.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "INSTALLATIONTYPEID"));
	    sql.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "NAME"));
	    sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
	    sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
	    sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
	    
	    
	    DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
	    if(dObj.containsTable("Resources"))
	    {
	        
	        // If any matching license has the "Unlimited" installation type, the count of every
	        // license is ignored.
	        Row insType = dObj.getRow("SoftwareInstallationTypes",new Criteria(Column.getColumn("SoftwareInstallationTypes","NAME"),"Unlimited",0));
	        if(insType == null){
	            
	            Iterator it = dObj.getRows("SoftwareLicenses");
	            while(it.hasNext())
	            {
	                Row row = (Row)it.next();
	                
	                Long liceInstallCount = (Long)row.get("INSTALLATIONSCOUNT");
	                Long liceAllocated = (Long)row.get("ALLOCATED");
	                
	                // A license with a null INSTALLATIONSCOUNT adds nothing. One with a null
	                // ALLOCATED counts toward purchased but not available. For example, licenses
	                // 10/4 and 5/5 give PURCHASED 15 and AVAILABLE 6.
	                if(liceInstallCount != null)
	                {
	                    purchased = purchased +liceInstallCount;
	                }
	                if(liceInstallCount != null && liceAllocated != null)
	                {
	                    available = available + (liceInstallCount - liceAllocated);
	                }
	            }
	            
	            data.put("PURCHASED", purchased);	
	            data.put("AVAILABLE", available);
	            
	        }
	        else{
	            
	            
	            // AVAILABLE stays 0 in this case, so callers must check PURCHASED == -1 before
	            // using it.
	            data.put("PURCHASED", -1L);	//Unlimited
	            
	            data.put("AVAILABLE", available);
	        }
	    }
	    else{
	        data.put("PURCHASED", purchased);	
	        data.put("AVAILABLE", available);
	    }
	    return data;
	    
	}
	
	
	/**
	 * Returns the first WmiSWUsageInfo row among the operations whose operation index is 3 and
	 * whose SOFTWAREINFOID matches swInfoRow. Returns null when none matches or when any exception
	 * is thrown, including a null SOFTWAREINFOID.
	 */
	public Row getSoftwareUsageInformation(Row swInfoRow,List operations)
	{
		try {
			Long swInfoId = (Long) swInfoRow.get("SOFTWAREINFOID");
			for (Object obj : operations) {
				ActionInfo actinfo = (ActionInfo) obj;
				Row involvedRow = (Row) actinfo.getValue();
				if (involvedRow.getOperationIndex() == 3) 
				{
					String involvedTable = involvedRow.getOriginalTableName();
					if ("WmiSWUsageInfo".equals(involvedTable)) 
					{
						Long usageSwInfoID = (Long)involvedRow.get("SOFTWAREINFOID");
						if(usageSwInfoID.longValue() == swInfoId.longValue())
						{
							return involvedRow;
						}
					}
				}
			}
			return null;
		}
		catch (Exception exp) 
		{
			exp.printStackTrace();
			logger.log(Level.SEVERE, "Error while getting software usage information : "+exp.getMessage(), exp);
			return null;
		}
	}

	/**
	 * Writes one PRHistory row and one PRHistoryDiff row in a single add. Exceptions are printed
	 * and not passed to the caller, despite the throws clause.
	 */
	public void updatePurchaseRequestHistory(Row involvedRow) throws Exception
	{
		try 
		{
			DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
			
			Row prhistory = new Row("PRHistory");
			prhistory.set("REQUESTID", involvedRow.get("REQUESTID"));
			prhistory.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
			prhistory.set("OPERATIONTIME", System.currentTimeMillis());
			prhistory.set("COMMENTS", new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId())
					.getString("sdp.purchase.request.history.detached.frompo",new Object[]{involvedRow.get("PURCHASEORDERID")}));
			
			dObj.addRow(prhistory);
			
			Row prhistorydiff = new Row("PRHistoryDiff");
			// This runs after the history row is added, so the diff takes whatever HISTORYID the
			// history row holds at that point.
			prhistorydiff.set("HISTORYID", prhistory.get("HISTORYID"));
			prhistorydiff.set("COLUMNNAME", "PURCHASEORDERID");
			prhistorydiff.set("CURRENT_VALUE", involvedRow.get("PURCHASEORDERID"));
			prhistorydiff.set("OPERATION", "R");
			prhistorydiff.set("RELATIVECOLUMN", "POCUSTOMID");
			// Null when the purchase order no longer exists.
			prhistorydiff.set("RELATIVECOLUMN_VALUE", getPOCustomID((Long) involvedRow.get("PURCHASEORDERID")));
			dObj.addRow(prhistorydiff);
			
			ResourcesUtil.getInstance().getPersistenceLite().add(dObj);
			
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}
	
	private String getPOCustomID(Long purchaseOrderId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		query.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
		query.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));
		query.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0));
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceLite().get(query);
		if(dObject.containsTable("PurchaseOrder"))
		{
			return (String) dObject.getFirstRow("PurchaseOrder").get("POCUSTOMID");
		}
		return null;
	}

	/**
	 * Only ColumnAliases rows of PurchaseQuotes are handled. The column is removed under its
	 * lower-cased name, the same key updateFrameworkCache uses as alias.
	 */
	public void updateAdditionalFieldsInListview(Row deletedRow)
	throws Exception
	{
		if ("ColumnAliases".equals(deletedRow.getTableName())) {
			Row row = null;
			
			String tableName = (String) deletedRow.get("TABLENAME");
			//If its additional fields in filter view
			if("PurchaseQuotes".equals(tableName))
			{
				AQBManager.getInstance().removeColumn("quotes", "udf_fields",
						((String) deletedRow.get("COLUMNNAME")).toLowerCase());
			}
		}
	}

	public void updateFrameworkCache(Row deletedRow) 
	throws Exception 
	{
	}
	
	
	/**
	 * This method is used to add modified udf columns into framework cache.
	 */
	public void updateFrameworkCache(DataObject dObj)
        throws Exception
    {
        // A single ColumnAliases row is added to the cached udf_fields columns on its own. Several
        // rows replace the whole cached set. Only PurchaseRequest_Fields and PurchaseQuotes are
        // handled, and errors are printed and swallowed.
        try{
            Row row = null;
            List addedColumns = null;
            
            // The first row decides the table for every row in dObj.
            String tableName = (String) dObj.getFirstRow("ColumnAliases").get("TABLENAME");
            
            if("PurchaseRequest_Fields".equals(tableName) || "PurchaseQuotes".equals(tableName))
            {
                String moduleName = "PurchaseRequest_Fields".equals(tableName) ? "purchaseRequest" : "quotes";
                addedColumns = new ArrayList();
                
                if((dObj.size("ColumnAliases") == 1))
                {
                    row = dObj.getFirstRow("ColumnAliases");
                    
                    ColumnDetails colObj = new ColumnDetails();
                    colObj.name = (String)row.get("COLUMNNAME");
                    colObj.alias = colObj.name.toLowerCase();    
                    colObj.displayname = (String)row.get("ALIASNAME");
                    colObj.inputField = colObj.alias;
                    
                    // The match is case-sensitive on "Date". A null ADMINLABEL throws here and
                    // ends the whole update through the catch.
                    if(row.get("ADMINLABEL").toString().indexOf("Date") >= 0){
                        colObj.type = "date";
                    }
                    addedColumns.add(colObj);
                }
                else
                {
                    TableDetails tableObj = (TableDetails)AQBManager.getInstance().getModuleDetails(moduleName).tableDetails.get("udf_fields");
                    if(tableObj.columns != null)
                    {
                        ColumnDetails columnObj = null;
                        // The keys are copied first so removeColumn never changes the map being
                        // iterated.
                        LinkedHashMap new_hash_map = new LinkedHashMap();
                        new_hash_map.putAll(tableObj.columns);
                        
                        Iterator itr = new_hash_map.keySet().iterator();
                        while(itr.hasNext())
                        {
                            AQBManager.getInstance().removeColumn(moduleName,"udf_fields",(String)itr.next());
                        }
                    }
                    
                    Iterator it = dObj.getRows("ColumnAliases");
                    while(it.hasNext())
                    {
                        row = (Row)it.next();
                        
                        ColumnDetails colObj = new ColumnDetails();
                        colObj.name = (String)row.get("COLUMNNAME");
                        colObj.alias = colObj.name.toLowerCase();    
                        colObj.displayname = (String)row.get("ALIASNAME");
                        colObj.inputField = colObj.alias;
                        
                        if(row.get("ADMINLABEL").toString().indexOf("Date") >= 0){
                            colObj.type = "date";
                        }
                        addedColumns.add(colObj);
                    }
                }
                
                if(addedColumns.size() > 0){
                    AQBManager.getInstance().addNewColumn(moduleName,"udf_fields", addedColumns);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateAdditionalFieldsInListview(DataObject dObj) throws Exception {
        
        Iterator it = null;
        Row row = null;
        
        // In the single-row PurchaseRequest_Fields case, the map is seeded with every existing
        // UDF. Without that, updateModifiedColumns would delete every other column. Rows from dObj
        // are put later, so their ALIASNAME wins.
        String tableName = (String) dObj.getFirstRow("ColumnAliases").get("TABLENAME");
        // Insertion order is kept, so new columns are added in the order they were read.
        HashMap<String, String> latestColumns = new LinkedHashMap<String, String>(dObj.size("ColumnAliases"));
        
        if("PurchaseRequest_Fields".equals(tableName) && (dObj.size("ColumnAliases") == 1))
        {
            DataObject existingDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
            it = existingDO.getRows("ColumnAliases");
            while(it.hasNext()) 
            {
                row = (Row)it.next();
                latestColumns.put((String)row.get("COLUMNNAME"), (String)row.get("ALIASNAME"));
            }
        }
        
        it = dObj.getRows("ColumnAliases");
        while(it.hasNext())
        {
            row = (Row)it.next();
            latestColumns.put((String)row.get("COLUMNNAME"), (String)row.get("ALIASNAME"));
        }
        
        updateModifiedColumns(tableName, latestColumns);
    }

    /**
     * Brings each FlexiColumn of the named FlexiTable in line with latestColumns. A name in the
     * map with a different display name is updated. A name with the same display name is kept. A
     * name not in the map is deleted. Names left in the map become new columns. Everything is
     * saved in one update at the end.
     */
    private void updateModifiedColumns(String tableName, HashMap<String, String> latestColumns)
            throws Exception {
        SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("FlexiTable"));

        String[] flexiTableId = new String[] { "FLEXITABLEID" };
        Join column = new Join("FlexiTable", "FlexiColumn", flexiTableId, flexiTableId, 1);
        sql.addJoin(column);

        Criteria cri = new Criteria(Column.getColumn("FlexiTable", "NAME"), tableName, 0, false);

        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("FlexiTable", "FLEXITABLEID"));
        sql.addSelectColumn(Column.getColumn("FlexiTable", "VIEWID"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "FLEXICOLUMNID"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "FLEXITABLEID"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "NAME"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "DISPLAYNAME"));

        DataObject dObj = (DataObject) ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        if (dObj.containsTable("FlexiTable")) {
            Long tableId = null;
            Long viewId = null;
            String columnName = null;
            String displayName = null;
            Row row = null;
            Iterator it = null;

            ArrayList<String> updatedColumns = new ArrayList<String>();

            it = dObj.getRows("FlexiTable");
            while (it.hasNext()) {
                row = (Row) it.next();
                tableId = (Long) row.get("FLEXITABLEID");
                viewId = (Long) row.get("VIEWID");

                //Existing columns get and update
                cri = new Criteria(Column.getColumn("FlexiColumn", "FLEXITABLEID"), tableId, 0);
                Iterator itObj = dObj.getRows("FlexiColumn", cri);
                while (itObj.hasNext()) {
                    row = (Row) itObj.next();
                    columnName = (String) row.get("NAME");
                    displayName = (String) row.get("DISPLAYNAME");

                    if (latestColumns != null && latestColumns.containsKey(columnName)
                            && !(latestColumns.get(columnName).toString().equals(displayName))) {
                        row.set("DISPLAYNAME", latestColumns.get(columnName));
                        dObj.updateRow(row);
                        if (!updatedColumns.contains(columnName)) {
                            updatedColumns.add(columnName);
                        }
                    }
                    else if (latestColumns != null && latestColumns.containsKey(columnName)) {
                        if (!updatedColumns.contains(columnName)) {
                            updatedColumns.add(columnName);
                        }
                    }
                    else {
                        dObj.deleteRow(row);
                    }
                }
            }

            //New columns
            for (String name : updatedColumns) {
                // After this, only names with no existing FlexiColumn remain in latestColumns.
                latestColumns.remove(name);
            }

            if (latestColumns != null && latestColumns.size() > 0) {
                // viewId holds the value from the last FlexiTable row read above, so only that
                // view's users are used for every table.
                ArrayList<Long> personalizedUsers = getPersonalizedUsers(viewId);

                it = dObj.getRows("FlexiTable");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    tableId = (Long) row.get("FLEXITABLEID");

                    Iterator itr = latestColumns.keySet().iterator();
                    while (itr.hasNext()) {
                        columnName = (String) itr.next();
                        displayName = latestColumns.get(columnName);

                        Row rowObj = new Row("FlexiColumn");
                        rowObj.set("FLEXITABLEID", tableId);
                        rowObj.set("NAME", columnName);
                        rowObj.set("DISPLAYNAME", displayName);
                        // Names are tested for upper-case "DATE" here, unlike the "Date" label
                        // test in updateFrameworkCache.
                        if (columnName.indexOf("DATE") >= 0) {
                            rowObj.set("SEARCHABLE", Boolean.valueOf(false));
                            rowObj.set("ISDATECOLUMN", Boolean.valueOf(true));
                        }
                        // New columns start hidden, both in the table and for each personalized
                        // user.
                        rowObj.set("ISVISIBLE", Boolean.valueOf(false));
                        dObj.addRow(rowObj);

                        if (personalizedUsers != null) {
                            for (Long personalizedUserId : personalizedUsers) {
                                addToPersonalizedColumn(dObj, rowObj, viewId, personalizedUserId,
                                        columnName, displayName);
                            }
                        }
                    }
                }
            }

            ResourcesUtil.getInstance().update(dObj);
        }
    }

    /**
     * Returns each user with DisplayColumnDetails for the view, once per user because of the
     * USERID grouping. Returns null, not an empty list, when there are none.
     */
    private ArrayList getPersonalizedUsers(Long viewId) throws Exception {
        java.util.ArrayList usersList = null;

        SelectQuery sql = (SelectQuery) new SelectQueryImpl(
                Table.getTable("DisplayColumnDetails"));

        Column userColumn = Column.getColumn("DisplayColumnDetails", "USERID");
        sql.addSelectColumn(userColumn);

        // The aggregate is aliased back to PKCOLUMNID on DisplayColumnDetails so the result rows
        // read as that table.
        Column column = Column.getColumn("DisplayColumnDetails", "PKCOLUMNID").maximum();
        column.setColumnName("PKCOLUMNID");
        column.setColumnAlias("PKCOLUMNID");
        column.setTableAlias("DisplayColumnDetails");

        sql.setCriteria(new Criteria(Column.getColumn("DisplayColumnDetails", "VIEWID"), viewId, 0));

        sql.addSelectColumn(column);
        sql.addGroupByColumn(userColumn);

        DataObject dObj = (DataObject) ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        if (dObj.containsTable("DisplayColumnDetails")) {
            usersList = new ArrayList(dObj.size("DisplayColumnDetails"));
            Iterator it = dObj.getRows("DisplayColumnDetails");
            while (it.hasNext()) {
                usersList.add(((Row) it.next()).get("USERID"));
            }
        }
        return usersList;
    }

    private void addToPersonalizedColumn(DataObject dObj, Row rowObj, Long viewId, Long userId,
            String columnName, String displayName) throws Exception {

        Row row = new Row("DisplayColumnDetails");
        row.set("VIEWID", viewId);
        row.set("USERID", userId);
        // The id comes from the FlexiColumn row just added to the same dObj, so this row must be
        // added after it.
        row.set("COLUMNID", rowObj.get("FLEXICOLUMNID"));
        row.set("ISVISIBLE", Boolean.valueOf(false));
        dObj.addRow(row);
    }
    
    public Boolean isActiveComputer(Long workstationId)
        throws Exception
    {
        // A computer counts as active unless it is in the expired list.
        return !(ComplianceCalculationUtil.getInstance().getExpiredComputersList().contains(workstationId));
    }
    
    public void techTimerUpdate(DataObject dObj)throws Exception{
    	
    	List operations=dObj.getOperations();
    	// The iterator is created once, outside the loop. Only the first matching update on
    	// WorkOrderStates walks the rows; later matches find it exhausted.
    	Iterator iter=dObj.getRows("WorkOrderStates");
    	for(Object obj:operations)
		{
			ActionInfo actinfo = (ActionInfo)obj;
			Row involvedRow = (Row)actinfo.getValue();
			if(involvedRow.getOperationIndex() == 2)
			{
				String involvedTable = involvedRow.getOriginalTableName();
				if(involvedTable.equals("WorkOrderStates"))
				{
					// Stop the technician mark timer for every request state carrying a status
	    			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					// States with a null STATUSID are skipped.
					while(iter.hasNext()){
						Row workorderStatesRow=(Row)iter.next();
						Long statusId=(Long)workorderStatesRow.get("STATUSID");
						if(statusId!=null){
							Long reqId=(Long) workorderStatesRow.get("WORKORDERID");
	        			    sdpBridge.stopTechMarkTimer(reqId,statusId);
						}
					}
				}
			}
    	}
    }
}
