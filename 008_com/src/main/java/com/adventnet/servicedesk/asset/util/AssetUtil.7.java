package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {

    private static Logger logger;

    public Long getVMServerTypeId(String tableName, String columnName, String value) throws Exception {
        Long serTypeId = null;
        DataObject vmSerTypeDO = getVMServerIdentificationDO();
        if(vmSerTypeDO.containsTable("VMServerIdentification")){
            if(tableName != null && columnName != null && value != null) {
                Criteria c = new Criteria(Column.getColumn("VMServerIdentification", "CRITERIATABLE"), tableName, 0, false);
                c = c.and(new Criteria(Column.getColumn("VMServerIdentification", "CRITERIACOLUMN"), columnName, 0, false));
                Iterator vmServerIdentificationRows = vmSerTypeDO.getRows("VMServerIdentification", c);
                while(vmServerIdentificationRows.hasNext()){
                    Row vmServerIdentificationRow = (Row) vmServerIdentificationRows.next();
                    String criteriaValue = (String) vmServerIdentificationRow.get("CRITERIAVALUE");
                    // This is a substring match against the lowercased value. The stored criteria
                    // values are used as they are, so only lowercase criteria can match. The first
                    // matching row wins.
                    if (value.toLowerCase().indexOf(criteriaValue) != -1) {
                        serTypeId = (Long) vmServerIdentificationRow.get("SERVERTYPEID");
                        break;
                    }
                }
            }
            // A missing or non-matching value falls back to the "Others" server type. When the
            // DataObject has no VMServerIdentification table, null is returned instead.
            serTypeId = (serTypeId != null) ? serTypeId : getVMServerTypeId("Others");
        }
        return serTypeId;
    }

    public DataObject getVMServerIdentificationDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("VMServerIdentification");
        // The cache entry is registered against the VMServerIdentification table. A null criteria
        // on a cache miss loads every row of that table.
        DataObject serverIdentificationDO = (DataObject) CacheManager.getCacheRepository().getFromCache("VMSERVER_IDENTIFICATION_CRITERIA", tableNames, true);
        if(serverIdentificationDO == null){
            serverIdentificationDO = DataAccessUtil.getInstance().get("VMServerIdentification", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("VMSERVER_IDENTIFICATION_CRITERIA", serverIdentificationDO, tableNames);
        }
        return serverIdentificationDO;
    }

    public Long getVMServerTypeId(String serverType) throws Exception {
        Long serverId = null;
        // A null type returns null. An unknown type is also left null.
        if (serverType != null) {
            DataObject dObj = getVMServerTypeDO();
            if ((dObj != null) && (dObj.containsTable("VMServerTypes"))) {
                serverId = (Long) dObj.getValue("VMServerTypes", "TYPEID",new Criteria(Column.getColumn("VMServerTypes", "SERVERTYPE"),serverType, 0, false));
            }
        }
        return serverId;
    }

    public Long getVMHostsServerTypeId(Long wsId) throws Exception {
        Long serverTypeId = null;
        // Null is returned when wsId is null or no VMHosts row matches.
        if (wsId != null) {
            DataObject dObj = getVMHostsDO();
            if ((dObj != null) && (dObj.containsTable("VMHosts"))) {
                serverTypeId = (Long) dObj.getValue("VMHosts", "SERVERTYPEID",new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"),wsId, 0, false));
            }
        }
        return serverTypeId;
    }

    public DataObject getVMServerTypeDO() throws Exception {
        DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("VM_SERVER_TYPE");
        if(dObj == null) {
            List tableNames = new ArrayList();
            tableNames.add("VMServerTypes");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("VMServerTypes"));
            sq.addSelectColumn(Column.getColumn("VMServerTypes", "*"));
            dObj = DataAccessUtil.getInstance().get(sq);
            CacheManager.getCacheRepository().addToCache("VM_SERVER_TYPE",dObj,tableNames);
        }
        return dObj;
    }

    public DataObject getVMHostsDO() throws Exception {
        DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("VM_HOSTS");
        if(dObj == null) {
            List tableNames = new ArrayList();
            tableNames.add("VMHosts");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("VMHosts"));
            sq.addSelectColumn(Column.getColumn("VMHosts", "*"));
            dObj = DataAccessUtil.getInstance().get(sq);
            CacheManager.getCacheRepository().addToCache("VM_HOSTS",dObj,tableNames);
        }
        return dObj;
    }

    private DataObject getOwnerDetails(AddWorkstationForm userForm, Long userID, Row resourceRow) throws Exception {
    	DataObject ownerDO = ResourcesUtil.getInstance().constructDataObject();

        String isLeased = userForm.getIsLeased();
        boolean isLease = false;
        Long leaseStartLong = null;
        Long leaseEndLong   = null;
        String assignedType = userForm.getAssignedType();
        String user = userForm.getUser();
        String department = userForm.getDepartment();
        String resourceState = userForm.getResourceState();

        // The value "0" from the form means "none" for user, department and state.
        if("0".equals(user)){
        	user = null;
        }
        if("0".equals(department)){
        	department = null;
        }
        if("0".equals(resourceState)){
        	resourceState = null;
        }

        
        Long ownerUserId     = null;
        Long deptId          = null; 
        Long resourceStateId = null;
        if(user != null){
            // Any other value must be numeric, otherwise new Long throws NumberFormatException.
            ownerUserId = new Long(user);
        }
        if(department != null){
        	deptId = new Long(department);
        }
        if(resourceState != null){
        	resourceStateId = new Long(resourceState);
        }        
        // Any non-null isLeased value counts as leased. Both lease dates must then parse as
        // yyyy-MM-dd.
        if(isLeased != null) {
            String leaseStart = userForm.getLeaseStart();
            String leaseEnd = userForm.getLeaseEnd();
            leaseStartLong = new Long(DateTime.dateInLong(leaseStart,"yyyy-MM-dd"));
            leaseEndLong = new Long(DateTime.dateInLong(leaseEnd,"yyyy-MM-dd"));
            isLease  = true;
        }

        String asset = userForm.getAsset();

        // Rows are built only when a user, department or associated asset is given. Otherwise an
        // empty DataObject is returned.
        if(ownerUserId != null || deptId != null || asset != null){
        	Long time = System.currentTimeMillis();
        	Row resourceStateHistoryRow = new Row("ResourceStateHistory");
    		resourceStateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
    		resourceStateHistoryRow.set("RESOURCESTATEID", resourceStateId);
    		resourceStateHistoryRow.set("STARTTIME", time);
    		resourceStateHistoryRow.set("USERID", userID);
    		ownerDO.addRow(resourceStateHistoryRow);
    		if(isLease){
                Row rlRow = new Row("ResourceLease");
                rlRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                rlRow.set("STARTTIME", leaseStartLong);
                rlRow.set("ENDTIME", leaseEndLong);
                ownerDO.addRow(rlRow);
        	}
        	// When assignedType is null, only the state history row and any lease row are
        	// produced.
        	if(assignedType != null){
                Row row = new Row("ResourceOwner");
                row.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                Row assetOwnerHistoryRow = new Row("ResourceOwnerHistory");
        		assetOwnerHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
        		assetOwnerHistoryRow.set("STARTTIME", time);
        		// The owner history is linked to the state history row built above in the same
        		// DataObject.
        		assetOwnerHistoryRow.set("STATEHISTORYID", resourceStateHistoryRow.get("STATEHISTORYID"));
        		assetOwnerHistoryRow.set("ISLEASED", new Boolean(isLease));
                assetOwnerHistoryRow.set("TASKUSERID", userID);

                // Any type other than "Associate" copies the form's user and department onto the
                // owner.
                if(!"Associate".equals(assignedType) ){
                    row.set("USERID", ownerUserId);
                    row.set("DEPTID", deptId);
                    assetOwnerHistoryRow.set("USERID", ownerUserId);
                    assetOwnerHistoryRow.set("DEPTID", deptId);
                }
                else{
                    // In the association path, asset must be a numeric id, because it is parsed
                    // with new Long here and below.
                    Row resoAssoRow = new Row("ResourceAssociation");
                    resoAssoRow.set("RESOURCEOWNERID", row.get("RESOURCEOWNERID"));
                    resoAssoRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                    resoAssoRow.set("ASSTTORESOURCEID", new Long(asset));
                    ownerDO.addRow(resoAssoRow);
                    DataObject associatedOwnerDO = DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), new Long(asset), 0));
                    // The owner is inherited from the associated asset's first ResourceOwner row.
                    // If that asset has no owner, USERID and DEPTID stay unset.
                    if(!associatedOwnerDO.isEmpty()){
                        Row assoOwnerRow = associatedOwnerDO.getFirstRow("ResourceOwner");
                        Long assoOwnerId = (Long) assoOwnerRow.get("USERID");
                        Long assoDeptId = (Long) assoOwnerRow.get("DEPTID");
                        row.set("USERID", assoOwnerId);
                        row.set("DEPTID", assoDeptId);
                        assetOwnerHistoryRow.set("USERID", assoOwnerId);
                        assetOwnerHistoryRow.set("DEPTID", assoDeptId);
                    }
                    Row asOwnerHisRow = new Row("ResourceAssociationHistory");
                    asOwnerHisRow.set("RESOURCEOWNERID", assetOwnerHistoryRow.get("RESOURCEOWNERID"));
                    asOwnerHisRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                    asOwnerHisRow.set("ASSTTORESOURCEID", new Long(asset));
                    ownerDO.addRow(asOwnerHisRow);
                }
                ownerDO.addRow(row);
                ownerDO.addRow(assetOwnerHistoryRow);
        	}
        }
    	return ownerDO;
    }

    public DataObject getOwnerDetails(AssetDefForm userForm, Long userID, Row resourceRow) throws Exception {
    	DataObject ownerDO = ResourcesUtil.getInstance().constructDataObject();

        String isLeased = userForm.getIsLeased();
        boolean isLease = false;
        Long leaseStartLong = null;
        Long leaseEndLong   = null;
        String assignedType = userForm.getAssignedType();
        String user = userForm.getUser();
        String department = userForm.getDepartment();
        String resourceState = userForm.getResourceState();

        if("0".equals(user)){
        	user = null;
        }
        if("0".equals(department)){
        	department = null;
        }
        if("0".equals(resourceState)){
        	resourceState = null;
        }

        
        Long ownerUserId     = null;
        Long deptId          = null; 
        Long resourceStateId = null;
        if(user != null){
            ownerUserId = new Long(user);
        }
        if(department != null){
        	deptId = new Long(department);
        }
        if(resourceState != null){
        	resourceStateId = new Long(resourceState);
        }        
        if(isLeased != null) {
            String leaseStart = userForm.getLeaseStart();
            String leaseEnd = userForm.getLeaseEnd();
            leaseStartLong = new Long(DateTime.dateInLong(leaseStart,"yyyy-MM-dd"));
            leaseEndLong = new Long(DateTime.dateInLong(leaseEnd,"yyyy-MM-dd"));
            isLease  = true;
        }

        String asset = userForm.getAsset();

        // Same rules as the form-based overload above. Here assignedType must be non-null once
        // this block is reached, because equals is called on it directly.
        if(ownerUserId != null || deptId != null || asset != null){
        	Long time = System.currentTimeMillis();
        	Row resourceStateHistoryRow = new Row("ResourceStateHistory");
    		resourceStateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
    		resourceStateHistoryRow.set("RESOURCESTATEID", resourceStateId);
    		resourceStateHistoryRow.set("STARTTIME", time);
    		resourceStateHistoryRow.set("USERID", userID);
    		ownerDO.addRow(resourceStateHistoryRow);
    		if(isLease){
                Row rlRow = new Row("ResourceLease");
                rlRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                rlRow.set("STARTTIME", leaseStartLong);
                rlRow.set("ENDTIME", leaseEndLong);
                ownerDO.addRow(rlRow);
        	}
        	Row row = new Row("ResourceOwner");
            row.set("RESOURCEID", resourceRow.get("RESOURCEID"));
            Row assetOwnerHistoryRow = new Row("ResourceOwnerHistory");
    		assetOwnerHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
    		assetOwnerHistoryRow.set("STARTTIME", time);
    		assetOwnerHistoryRow.set("STATEHISTORYID", resourceStateHistoryRow.get("STATEHISTORYID"));
    		assetOwnerHistoryRow.set("ISLEASED", new Boolean(isLease));
            assetOwnerHistoryRow.set("TASKUSERID", userID);

            // "Assign" adds owner rows only when a user or a department is given. Any other type
            // adds no owner rows.
            if(assignedType.equals("Assign") && (ownerUserId !=null || deptId !=null) ){
                row.set("USERID", ownerUserId);
                row.set("DEPTID", deptId);
                assetOwnerHistoryRow.set("USERID", ownerUserId);
                assetOwnerHistoryRow.set("DEPTID", deptId);
                ownerDO.addRow(row);
                ownerDO.addRow(assetOwnerHistoryRow);
            }
        	// Owner rows for "Associate" are added only after the inherited owner has been copied
        	// onto them.
        	if(assignedType.equals("Associate")){
                Row resoAssoRow = new Row("ResourceAssociation");
                resoAssoRow.set("RESOURCEOWNERID", row.get("RESOURCEOWNERID"));
                resoAssoRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                resoAssoRow.set("ASSTTORESOURCEID", new Long(asset));
                ownerDO.addRow(resoAssoRow);
                DataObject associatedOwnerDO = DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), new Long(asset), 0));
                if(!associatedOwnerDO.isEmpty()){
                    Row assoOwnerRow = associatedOwnerDO.getFirstRow("ResourceOwner");
                    Long assoOwnerId = (Long) assoOwnerRow.get("USERID");
                    Long assoDeptId = (Long) assoOwnerRow.get("DEPTID");
                    row.set("USERID", assoOwnerId);
                    row.set("DEPTID", assoDeptId);
                    assetOwnerHistoryRow.set("USERID", assoOwnerId);
                    assetOwnerHistoryRow.set("DEPTID", assoDeptId);
                }
                Row asOwnerHisRow = new Row("ResourceAssociationHistory");
                asOwnerHisRow.set("RESOURCEOWNERID", assetOwnerHistoryRow.get("RESOURCEOWNERID"));
                asOwnerHisRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                asOwnerHisRow.set("ASSTTORESOURCEID", new Long(asset));
                ownerDO.addRow(asOwnerHisRow);
                ownerDO.addRow(row);
                ownerDO.addRow(assetOwnerHistoryRow);
            }
        }
    	return ownerDO;
    }

    /**
     * A null or empty string leaves the column untouched and returns false, so the result can be
     * passed to addIfNeeded.
     */
    public boolean setStringColumn(Row row, String columnName, String tempStr) {
        if(tempStr!=null && !tempStr.equals("")) {
            row.set(columnName, tempStr);
            return true;
        }
        return false;
    }

    public boolean setIntegerColumn(Row row, String columnName, String tempStr) {
        if(tempStr!=null && !tempStr.equals("")) {
            // Non-numeric text throws NumberFormatException. The same applies to the Long and
            // Double setters.
            row.set(columnName, new Integer(tempStr));
            return true;
        }
        return false;
    }

    public boolean setLongColumn(Row row, String columnName, String tempStr) {
        if(tempStr!=null && !tempStr.equals("")) {
            row.set(columnName, new Long(tempStr));
            return true;
        }
        return false;
    }

    public boolean setDoubleColumn(Row row, String columnName, String tempStr) {
        if(tempStr!=null && !tempStr.equals("")) {
            row.set(columnName, new Double(tempStr));
            return true;
        }
        return false;
    }

    public void addIfNeeded(DataObject dObject, Row row, boolean toAdd) throws Exception {
        if(toAdd) {
            dObject.addRow(row);
        }
    }

    public long convertIntoBytes(long mb) {
        // For example, 2 MB gives 2097152 bytes. Inputs above about 8.8 trillion MB overflow the
        // long.
        return (mb * 1024 * 1024);
    }

    public long convertIntoBytes(Double gb) {

        // For example, 1.5 GB gives 1610612736 bytes. The result is rounded to the nearest byte,
        // and a null gb throws.
        return (Math.round(gb.doubleValue() * 1024 * 1048576.0));
    }

    public String convertIntoGB(long bytes) {
        // The float keeps only about 7 significant digits, so large byte counts lose precision
        // before the division.
        float f = bytes;
        // For example, 1610612736 bytes gives 1.5 before truncation. The string is then truncated
        // to 2 decimal places.
        String valueStr = ""+ ServiceDeskUtil.truncate( ( f/(1024*1024*1024) )+"", 2 );
        return valueStr;
    }

//    Delete the workstations for the given CI ids in the String array
//    passed

    public void deleteWorkstation(String[] ws) throws Exception{
    	// Null or empty input does nothing. Each entry must be a numeric CI id, because it is
    	// later parsed with new Long.
    	if((ws==null) || (ws.length==0)){
    		return;
    	}
    	// Barcode ids are collected before anything is deleted, but removed only at the end, after
    	// every resource has been deleted.
    	ArrayList barcodeIds = BarcodeUtil.getInstance().getBarcodesToDelete(ws);
    	// The comparator 8 is used as an IN match throughout this method. Resource ids come from
    	// the Resources rows whose CIID is one of the given ids.
    	Vector resIDs = DBUtilities.getInstance().getResultVector("Resources", new Criteria(Column.getColumn("Resources", "CIID"), ws, 8), "RESOURCEID");

        DataObject assetRIDO = DataAccessUtil.getInstance().get("AssetRI",new Criteria(Column.getColumn("AssetRI","ASSETID"),resIDs.toArray(),8));    	
        
        if(!assetRIDO.isEmpty()){    	
        	Iterator itr = assetRIDO.getRows("AssetRI");
        	// The array is sized from the row count, so each AssetRI row fills exactly one slot.
        	Long itemId[] = new Long[assetRIDO.size("AssetRI")];
        	Row assetRIRow = null;
        	int i = 0;
            while(itr.hasNext()){			
				assetRIRow = (Row)itr.next();
				itemId[i] = (Long)assetRIRow.get("ITEMID");
				i++;
			}
        	DeleteUtil.executeDelete("RecentItems", new Criteria(Column.getColumn("RecentItems", "ITEMID"),itemId,8));
        }
        ArrayList<Long> loans = new ArrayList<Long>();

        ArrayList<String> wsNameList = new ArrayList<String>(ws.length);
        ArrayList ciidList=new ArrayList();
        for(int i=0;i<ws.length;i++){
        	// Display names are read now, while the CIs still exist, so the system log can list
        	// them after deletion.
        	wsNameList.add(CMDBUtil.getInstance().getCINameToDisplay(new Long(ws[i])));
        	ciidList.add(ws[i]);
        }
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
        	// The bridge runs only in a ServiceDesk build. It is loaded by class name and given
        	// the CI ids before any resource row is removed.
        	AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        	sdpBridge.updateWOTablesOnCIDeletion(ciidList);
        }
        try{
            int wsListSize = resIDs.size();
            int notDeletedSize = 0;
            for(int i=0; i<wsListSize; i++) {
                Long resourceId = (Long)resIDs.get(i);
                // The active loan is looked up before the resource is deleted. The lookup cannot
                // run afterwards, and each loan is recorded once even when it covers several
                // resources.
                Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
               
                if(loanId != null && !(loans.contains(loanId))){
                	loans.add(loanId);
                }

                Criteria historyCriteria = new Criteria(Column.getColumn("AuditHistory","WORKSTATIONID"),resourceId,0);
				Criteria historyCriteria1 = null;
				SelectQuery sq = new SelectQueryImpl(Table.getTable("AuditHistory"));
				sq.addSelectColumn(Column.getColumn("AuditHistory","AUDITID"));
				sq.setCriteria(historyCriteria);
                // Range(1, 100) fetches at most 100 audit rows per pass. Rows deleted in one pass
                // drop out of the next query, so starting again at the first row each time walks
                // through all of them.
                sq.setRange(new Range(1, 100));

                // Delete the audit history in batches of 100 until none is left
                while(true){
                	// A clone is fetched on each pass so the shared query with its criteria and
                	// range is reused unchanged.
                	DataObject dObj =DataAccessUtil.getInstance().get((SelectQuery)sq.clone());
					List auditList = new ArrayList();
					// A result without the AuditHistory table means no rows are left for this
					// resource, which ends the loop.
					if(dObj.containsTable("AuditHistory")){
						Iterator it = dObj.getRows("AuditHistory");
						while(it.hasNext()){
							Row row = (Row) it.next();
							Long auditId = (Long)row.get("AUDITID");
							auditList.add(auditId);
						}

						// A failed batch delete is only printed. The loop then fetches again.
						try{
                            Criteria delCri = new Criteria(Column.getColumn("AuditHistory", "AUDITID"), auditList.toArray(), 8);
                            logger.log(Level.INFO, "Delete Workstation - delete query being executed for deleting audithistory " + delCri);
                            DataAccessUtil.getInstance().delete(delCri);
                            }catch(Exception ex){
                            	ex.printStackTrace();
                            	}
					}
					else{
						break;
					}
                }
                try{
                    // Installed software and CAL usage rows are deleted before the Resources row
                    // itself.
                    deleteInstalledSoftwares(resourceId);

                	Criteria c = new Criteria(Column.getColumn("CALUsageInfo", "WORKSTATIONID"), resourceId, 0);
                	ResourcesUtil.getInstance().delete(c);
                	c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0);
                	ResourcesUtil.getInstance().delete(c);
                }
                catch(Exception e){
                    // A failure here is counted and the loop moves on, so the remaining resources
                    // are still attempted.
                    notDeletedSize ++;
                	e.printStackTrace();
                }
            }
            if(notDeletedSize > 0){
                // This is thrown only after every resource has been tried. When it is thrown,
                // loans are not closed and barcodes are not deleted.
                throw new Exception(notDeletedSize+ " machines not deleted");
            }
            
            if(!loans.isEmpty()){
            	for (int i = 0; i < loans.size(); i++) {
					Long loanId = loans.get(i);
					AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
				}
            }
            if(!barcodeIds.isEmpty()){            	
                BarcodeUtil.getInstance().deleteBarcodes(barcodeIds);
            }
        }
        catch(Exception e){
        	logger.log(Level.SEVERE, "Exception while deleting workstations");
        	// The failure is logged and rethrown, so the system log entry below is written only
        	// when the whole deletion succeeds.
        	throw e;
        }

        Arrays.asList(ws);
        ServiceDeskUtil.getInstance().populateSystemLog("Asset", "Workstation or server",
                "Deleted the workstations or servers : "+wsNameList,
                "",2, 3);

    }
}
