package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

public class CMDBUtil
{
    private void handleHistoryUserScope(DataObject dObj,DataObject oldDO,String editMode,Long operationTime) throws Exception
    {
        DataObject addDO=DataAccessUtil.getInstance().constructDataObject();
        Long userID=null;
        Long deptID=null;
        if(dObj.containsTable("AaaUser")){
            userID = (Long)dObj.getFirstRow("AaaUser").get("USER_ID");
        }
        // The user history header is built first, so that its id can be put on every detail row.
        DataObject userDeptDO=constructDOForUserDeptHistory(userID,deptID,editMode,operationTime); // User dept history row
        Object userDeptHistoryID=getUserDeptHistoryId(userDeptDO); //User dept history row
        String[] tableList={"SDAuthorizedRole","UserSiteMapping","Queue_Technician"};
        String[] columnList={"ROLE_ID","SITEID","QUEUEID"};
        String[] fields={"Roles","Sites","Support Groups"};
        String tableName=null;
        String columnName=null;
        String additionalInfo=null;
        String fieldName=null;
        String value=null;
        for(int index=0;index<tableList.length;index++){
            tableName = tableList[index];
            columnName = columnList[index];
            fieldName = fields[index];
            // Rows present in the new data but not the old are logged as added (operation 1);
            // swapping the two objects below logs rows only in the old data as removed (operation
            // 3).
            additionalInfo = constructHistoryForUserScope(dObj, oldDO, "added", tableName, columnName, fieldName);
            constructHistoryRowForUserScope(additionalInfo,addDO,tableName,userDeptHistoryID,1);

            additionalInfo = constructHistoryForUserScope(oldDO, dObj, "removed", tableName, columnName, fieldName);
            constructHistoryRowForUserScope(additionalInfo,addDO,tableName,userDeptHistoryID,3);
        }
        try
        {
            // The flag is set only around this add and cleared in finally, so it never leaks to
            // later work on the same thread, even when the add throws.
            MDHThreadLocal.setAdditionalInfo("isUserHistoryInfo","true");
            addHistoryDO(null,userDeptDO,addDO); 
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            MDHThreadLocal.removeAdditionalInfo("isUserHistoryInfo");
        }
    }

    private void constructHistoryRowForUserScope(String additionalInfo, DataObject addDO, String tableName, Object userDeptHistoryID, int operation) throws Exception
    {

        if (additionalInfo != null) {
            // The "-" values fill the unused columns; the joined names go into ADDITIONALINFO.
            Row row = constructRowForCIHistory(userDeptHistoryID, tableName, "-", "-", "-", "-", "-", operation, additionalInfo, "UserDeptHistoryDetails");
            addDO.addRow(row);
        }
    }

    /**
     * Joins, with commas, the display values of rows in dObj whose columnName value has no
     * matching row in oldDO. Returns null when the table is absent or every row matches. For
     * example, two unmatched roles named A and B give "A,B".
     */
    private String constructHistoryForUserScope(DataObject dObj, DataObject oldDO, String operation, String tableName, String columnName, String fieldName) throws Exception
    {

        String additionalInfo = null;
        String value = null;
        if (dObj.containsTable(tableName)) {
            Iterator itr = dObj.getRows(tableName);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Row oldRow = oldDO.getRow(tableName, new Criteria(Column.getColumn(tableName, columnName), row.get(columnName), 0));
                if(oldRow==null){
                        
		    if("SDAuthorizedRole".equals(tableName)){
                        value = UserAPIUtil.getInstance().getRoleName(row.getLong("ROLE_ID"));
		    }
		    else if ("Queue_Technician".equals(tableName)) {
                        // The bridge is loaded by class name and a new instance is made for each
                        // unmatched queue row.
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        Long queueID = (Long) row.get("QUEUEID");
                        String siteName = ServiceDeskUtil.getInstance().getSiteName(sdpBridge.getSiteIDForQueueID(queueID));
                        if (siteName != null) {
                            // The queue and site names are joined with the same comma that
                            // separates entries, so one queue adds two comma-separated parts, such
                            // as "Q1,Site1".
                            value = sdpBridge.getQueueName(queueID) + "," + siteName;
                        } else {
                            value = sdpBridge.getQueueName(queueID);
                        }
                    } else if("UserSiteMapping".equals(tableName)){
                        value = ServiceDeskUtil.getInstance().getSiteName(row.getLong("SITEID"));
                        if(value == null){
                            value = "Not associated to any site";
			}
		    }	
                        if (additionalInfo== null)
                            additionalInfo = value;
                        else 
                            additionalInfo += "," + value;
                    }
		} 
            }
        return additionalInfo;
    }

    private String getProjectRoleName(Long roleID) throws Exception
    {
        // JSONObject.getString throws when the returned data has no "name" key.
        JSONObject json = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("project_role"), Long.valueOf(roleID.toString()));
        return json.getString("name");
    }

    /**
     * A header DataObject is merged only when addDO holds its matching detail table, and nothing
     * is written unless a header was merged. A header with no detail rows is therefore never
     * persisted.
     */
    private void addHistoryDO(DataObject ciHistoryDO,DataObject userDeptHistoryDO,DataObject addDO) throws Exception
    {
        DataObject dObj=DataAccessUtil.getInstance().constructDataObject();
        if( ciHistoryDO!=null && ciHistoryDO.containsTable("CIHistory") && addDO.containsTable("CIHistoryDetails"))
        {
            dObj.merge(ciHistoryDO);
        }
        if( userDeptHistoryDO!=null && userDeptHistoryDO.containsTable("UserDeptHistory") && addDO.containsTable("UserDeptHistoryDetails"))
        {
            dObj.merge(userDeptHistoryDO);
        }
        if( addDO!=null && (addDO.containsTable("UserDeptHistoryDetails") || addDO.containsTable("CIHistoryDetails")) && !dObj.isEmpty())
        {
            dObj.merge(addDO);
            DataAccessUtil.getInstance().add(dObj);
        }
    }

   /**
    * Builds one detail row for the four hardware tables; any other table returns null.
    */
   private Row getRowForCIHistory(Object ciHistoryId,Row tempRow,String tableName,int operation) throws Exception
   {	
       Row ciHistory=null;
       String columnValue="";
       if("ProcessorInfo".equals(tableName))
       {
           // SPEED is divided by 1000 for display in GHz, so "2400.0" becomes "2.4"; "0.0" is
           // shown unchanged. SPEED and CPUNAME must be non-null, because toString is called on
           // them.
           String processorSpeed = tempRow.get("SPEED").toString();
           if(processorSpeed != null && !"0.0".equals(processorSpeed)){
           	processorSpeed =String.valueOf( Double.valueOf(processorSpeed) / 1000);
           }
           // Only VENDOR and NUMBEROFCORES fall back to "-" when null.
           columnValue = "Processor name - "+tempRow.get("CPUNAME").toString()+","+"Manufacturer - "+(tempRow.get("VENDOR")==null ? "-" : tempRow.get("VENDOR").toString())+","+"Cpu speed - "+processorSpeed+"GHz,"+"Number of Cores - "+(tempRow.get("NUMBEROFCORES")==null ? "-" : tempRow.get("NUMBEROFCORES").toString());
           ciHistory=constructRowForCIHistory(ciHistoryId,"Processor","Processor","-","-","-",(String)tempRow.get("CPUNAME"),operation,columnValue, "CIHistoryDetails");
        }
        else if("HardDiskInfo".equals(tableName))
        {
            // MODELNUMBER and SERIALNUMBER must be non-null. A null CAPACITY shows "-" and skips
            // the GB conversion.
            columnValue = "Model - "+tempRow.get("MODELNUMBER").toString()+","+"Serial number - "+tempRow.get("SERIALNUMBER").toString()+","+"Capacity - "+(tempRow.get("CAPACITY")==null ? "-" : (AssetUtil.getInstance().convertIntoGB(Long.valueOf(tempRow.get("CAPACITY").toString()))+"GB"));
            ciHistory=constructRowForCIHistory(ciHistoryId,"HardDisk","HardDisk","-","-","-",(String)tempRow.get("MODELNUMBER"),operation,columnValue, "CIHistoryDetails");
        }
        else if("NetworkInfo".equals(tableName))
        {
            // Every one of these eight columns must be non-null, because toString is called on
            // each.
            columnValue = "IP Address - "+tempRow.get("IPADDRESS").toString()+","+"Mac Address - "+tempRow.get("MACADDRESS").toString()+","+"NIC - "+tempRow.get("NICNAME").toString()+","+"Default Gateway - "+tempRow.get("GATEWAY").toString()+","+"Network - "+tempRow.get("NETWORK").toString()+","+"SubNetMask - "+tempRow.get("IPNETMASK").toString()+","+"DHCP Enabled - "+tempRow.get("ISDHCP").toString()+","+"DHCP Server - "+tempRow.get("DHCPSERVER").toString();
            ciHistory=constructRowForCIHistory(ciHistoryId,"Network","NetWork","-","-","-",(String)tempRow.get("MACADDRESS"),operation,columnValue, "CIHistoryDetails");
        }
        else if("MonitorInfo".equals(tableName))
        {
            // SERIALNUMBER is concatenated without toString, so a null value appears as the text
            // "null".
            columnValue = "Monitor Type - "+tempRow.get("MONITORTYPE").toString()+","+"Manufacturer - "+tempRow.get("MANUFACTURER").toString()+","+"Serial Number - "+tempRow.get("SERIALNUMBER");
            ciHistory=constructRowForCIHistory(ciHistoryId,"Monitor","Monitor","-","-","-",(String)tempRow.get("MONITORTYPE"),operation,columnValue, "CIHistoryDetails");
        }
        return ciHistory;
   }
	
    /**
     * A new list is built on each call, so callers may change the one they get.
     */
    private ArrayList getAddOperationSkipTables()
    {
        ArrayList tableNames=new ArrayList();
        tableNames.add("ProcessorInfo");
        tableNames.add("HardDiskInfo");
        tableNames.add("NetworkInfo");
        tableNames.add("MonitorInfo");
        tableNames.add("Queue_Technician");
        tableNames.add("AaaPassword");

        tableNames.add("AaaAccountStatus");
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaPasswordStatus");
        tableNames.add("AaaAccPassword");
        tableNames.add("AaaAccount");
        tableNames.add("CIRelationships");
        tableNames.add("CIRelationshipsHierarchy");
        tableNames.add("EscalateToN");
        tableNames.add("Queue_Email");
        tableNames.add("SystemUserInfo");
        tableNames.add("AaaUserStatus");
        tableNames.add("UserSiteMapping");
        tableNames.add("HelpDeskOwners");
        tableNames.add("ResourceOwner");
        tableNames.add("ResourceState");
        tableNames.add("ResourceToCost");
        tableNames.add("ResourceAssociation");
        tableNames.add("LoanResources");
        tableNames.add("ResourceDepreciationValue");
        tableNames.add("SystemInfo");
        tableNames.add("SDUserProfile");
        tableNames.add("SDPDCTechnicianSyncBacklog");
        return tableNames;
        
    }
	
    private ArrayList getUpdateOperationSkipTables() throws Exception
    {
            ArrayList toReturn=new ArrayList();
            // DepartmentDefinition is listed unless MDH is set up and the current user holds
            // SDOrgAdmin.
            if(!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
                toReturn.add("DepartmentDefinition");
            toReturn.add("QueueEscalation");
            toReturn.add("ServiceDefinition");
            toReturn.add("QueueDefinition");
            toReturn.add("AaaPassword");
            toReturn.add("UserSiteMapping");
            toReturn.add("ResourceOwner");
            toReturn.add("ResourceState");
            toReturn.add("ResourceToCost");
            toReturn.add("LoanResources");
            toReturn.add("HelpDeskOwners");
            toReturn.add("ResourceDepreciationValue");
            toReturn.add("SDUserProfile");
            toReturn.add("SDPDCTechnicianSyncBacklog");
            return toReturn;
    }
	
    /**
     * Maps manager role codes 0, 1, 2 and 4 to labels in the current user's bundle; any other code
     * returns null.
     */
    private String getUserManagerRole(int roleId) throws Exception
    {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if(roleId==0)
	return bnd.getString("sdp.admin.requesterDef.allowOwnRequests");
        else if(roleId==1)
            return bnd.getString("sdp.admin.requesterDef.allowDeptRequests");
        else if(roleId==2)
            return bnd.getString("sdp.admin.requesterDef.allowSiteRequests");
        else if(roleId==4)
            return bnd.getString("sdp.admin.requesterDef.allowallRequests");
        else
	return null;
    } 
    private int getUserManagerRoleForUser(Long userID) throws Exception
    {
        // The result is unboxed to int, so a null result throws NullPointerException.
        return (Integer)DBUtilities.getInstance().getResultObject("UserManager", new Criteria(Column.getColumn("UserManager","USERID"), userID, 0), "MANAGERROLE");
    }
    
    /**
     * Returns null when the secondary e-mail lists are equal, and a single history row otherwise.
     */
    private Row handleHistoryForSecondaryEmailIds(DataObject newDO, DataObject oldDO,Object historyID,Long userID,Long operationTime)throws Exception
    {
        ArrayList newEmails=new ArrayList();
        ArrayList oldEmails=new ArrayList();
        if(newDO.containsTable("RequesterEMailIDs")){
            Iterator itr=newDO.getRows("RequesterEMailIDs");
            while(itr.hasNext()){
                Row row=(Row)itr.next();
                newEmails.add(row.get("EMAILID"));
            }
        }
        if(oldDO.containsTable("RequesterEMailIDs")){
            Iterator itr=oldDO.getRows("RequesterEMailIDs");
            while(itr.hasNext()){
                Row row=(Row)itr.next();
                oldEmails.add(row.get("EMAILID"));
            }
        }
        // ArrayList.equals compares in order, so the same addresses returned in a different row
        // order still count as a change.
        if(!newEmails.equals(oldEmails)){
            return getHistoryRowForSecondaryEmail(newEmails,oldEmails,historyID);
        }
        return null;
    }
    /**
     * The outer loop runs twice: first over the new list, which fills newValue, then over the old
     * list, which fills oldValue. For example, new [a, b] and old [a] give newValue "a,b" and
     * oldValue "a".
     */
    private Row getHistoryRowForSecondaryEmail(ArrayList newEmails,ArrayList oldEmails,Object historyID)throws Exception
    {
        int count=0;
        String columnValue="";
        String newValue="";
        String oldValue="";
        Boolean isUpdated=true;
        Row historyRow=null;
        for(int j=0;j<2;j++)
        {
            for(int i=0;i<newEmails.size();i++)
            {
                if(count==0)
                    columnValue = (String)newEmails.get(i);
                else
                    columnValue += ","+(String)newEmails.get(i);
                count++;
            }
            count=0;
            newEmails=oldEmails;
            if(isUpdated)
            {
                newValue=columnValue;
                isUpdated=false;
            }
            else
                oldValue=columnValue;
            columnValue="";
        }
        // A row is made only when at least one side is non-empty. It is logged as operation 2
        // under the "Secondary E-mail ID(s)" attribute.
        if(!"".equals(newValue) || !"".equals(oldValue))
        {
            historyRow=constructRowForCIHistory(historyID,"RequesterEMailIDs","Secondary E-mail ID(s)", "-",newValue,oldValue,"-",2,null,"UserDeptHistoryDetails");
        }
        return historyRow;
    }

    /**
     * Picks the key value to filter on. CI and cost keys and InstanceAttributes use ciId directly.
     * UserManager uses the user id and stays 0 when none is found. Every other table uses
     * getResourceID.
     */
    private DataObject getDataObjectForCIHistory(String tableName,String primaryKeyName,Long ciId) throws Exception{

        Long resId=0L;
        if("CIID".equals(primaryKeyName) || "InstanceAttributes".equals(tableName) || "RESOURCECOSTID".equals(primaryKeyName)){
                resId=ciId;
        }
        else if("UserManager".equals(tableName)){
            Object userId=this.getUserId(ciId);
            if(userId!=null){
                resId=(Long)userId;
            }
        }
        else if("QueueDefinition".equals(tableName)){
            // QueueDefinition is always filtered on CIID, whatever key name was passed.
            primaryKeyName="CIID";
            resId=ciId;
        }else{
            resId=getResourceID(ciId);
        }
        SelectQuery sql=new SelectQueryImpl(Table.getTable(tableName));
        Criteria cri=new Criteria(Column.getColumn(tableName, primaryKeyName), resId, 0);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        DataObject oldDO=DataAccessUtil.getInstance().get(sql);
        return oldDO;
    }
    
    public DataObject getAttributesDO() throws Exception{
        List<String> tableNames=new ArrayList<>();
        tableNames.add("Attributes");
        // On a cache miss the whole Attributes table is loaded and cached under ATTRIBUTES_DO.
        DataObject dObj=(DataObject)CacheManager.getCacheRepository().getFromCache("ATTRIBUTES_DO", tableNames, true);
        if(dObj==null){
            SelectQuery sql=new SelectQueryImpl(Table.getTable("Attributes"));
            sql.addSelectColumn(Column.getColumn("Attributes", "*"));
            dObj=DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("ATTRIBUTES_DO",dObj,tableNames);
        }
        return dObj;
    }
    /**
     * Returns the SourceFields TABLENAME for the attribute whose COLUMNNAME matches, under the
     * CIType with the given TABLENAME. Returns "" when nothing matches, and the last match when
     * several do.
     */
    public String getReferenceTableName(String tableName,String columnName) throws Exception{
        
        List<String> tableNames=new ArrayList<>();
        String toReturn="";
        tableNames.add("CIType");
        tableNames.add("CITypeAttribute");
        tableNames.add("Attributes");
        tableNames.add("SourceFields");
        // The joined result is cached under REFERENCE_TABLE_DO with these four tables listed. On a
        // miss it is loaded once and stored.
        DataObject dObj=(DataObject)CacheManager.getCacheRepository().getFromCache("REFERENCE_TABLE_DO",tableNames,true);
        if(dObj==null){
            SelectQuery sql=new SelectQueryImpl(new Table("CIType"));
            sql.addSelectColumn(Column.getColumn("CIType", "*"));
            sql.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
            sql.addSelectColumn(Column.getColumn("Attributes", "*"));
            sql.addSelectColumn(Column.getColumn("SourceFields", "*"));
            String[] typeIds = {"TYPEID"};
            String[] ciTypeIds = {"CITYPEID"};
            Join typeJoin=new Join("CIType","CITypeAttribute",typeIds, ciTypeIds, 1);
            sql.addJoin(typeJoin);
            String[] typeAttrIds = {"ATTRIBUTEID"};
            Join typeattr=new Join("CITypeAttribute","Attributes",typeAttrIds, typeAttrIds, 1);
            sql.addJoin(typeattr);
            String [] sourceFldIds = {"SOURCEFIELDID"};
            Join sFieldJoin=new Join("Attributes","SourceFields",sourceFldIds, sourceFldIds, 1);
            sql.addJoin(sFieldJoin);
            dObj=DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("REFERENCE_TABLE_DO", dObj, tableNames);
        }
        if(dObj!=null && !dObj.isEmpty()){
            Criteria cri=new Criteria(Column.getColumn("CIType", "TABLENAME"), tableName,0);
            String[] typeIds = {"TYPEID"};
            String[] ciTypeIds = {"CITYPEID"};
            // These joins must mirror the ones used to build the cached object, so that rows can
            // be filtered across its tables.
            Join typeJoin=new Join("CIType","CITypeAttribute",typeIds, ciTypeIds, 1);
            for(Iterator itr=dObj.getRows("CITypeAttribute",cri,typeJoin);itr.hasNext();){
                Row row=(Row)itr.next();
                Long attributeId=(Long)row.get("ATTRIBUTEID");
                Criteria attCri=new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attributeId, 0);
                attCri=attCri.and(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, 0));
                String [] sourceFldIds = {"SOURCEFIELDID"};
                Join srcFieldJoin=new Join("Attributes","SourceFields", sourceFldIds, sourceFldIds, 1);
                Row srcRow=dObj.getRow("SourceFields",attCri,srcFieldJoin);
                if(srcRow!=null){
                    toReturn=(String)srcRow.get("TABLENAME");
                }
            }
            
        }
        return toReturn;
    }

    public String getDataTypeIdFromAttributes(String columnName) throws Exception{
        String toReturn="";
        DataObject dObj=getAttributesDO();
        if(dObj!=null && !dObj.isEmpty()){
            Row row=dObj.getRow("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, 0));
            if(row!=null){
                // A missing DATATYPEID looks up data type id 0.
                int dataTypeId=row.get("DATATYPEID")!=null?(Integer)row.get("DATATYPEID"):0;
                toReturn=(String)DBUtilities.getInstance().getResultObject("Datatype", new Criteria(Column.getColumn("Datatype", "DATATYPEID"), dataTypeId, 0), "DATATYPE");
            }
        }
        return toReturn;
    }

        /* <method:: public Row constructRowForCIHistory(Object ciHistoryId,String tableName,String attribute,String convertType,String newValue,String oldValue,String primaryKey,int operation,String columnValue,String historyTableName)
         * @param Object ciHistoryId is Foreign key to CIHistory or UserDeptHistory
         * @param String tableName is table that going to log for history
         * @param String attribute is attribute of field which going to log for history
         * @param String convertType is value to which old values have to convert.ex:role_id to role_name
         *                    Here role_id is converted to role_name
         * @param String newValue holds the new value of the attribute
         * @param String oldValue holds the old value of the attribute
         * @param String primarykey holds primary key of table to get corresponding details in UI
         * @param int   operation is type of operation performed
         * @param String columnValue is stored as the additional info of the history row
         * @param String historyTableName is table into which we have to add history
         * @returns Row, is new row which have history info
         */
    public Row constructRowForCIHistory(Object ciHistoryId,String tableName,String attribute,String convertType,
                                        String newValue,String oldValue,String primaryKey,int operation,String columnValue,String historyTableName)throws Exception{
        Row  ciHistory=new Row(historyTableName);
        ciHistory.set("HISTORYID",ciHistoryId);
        ciHistory.set("TABLENAME",tableName);
        ciHistory.set("ATTRIBUTE",attribute);
        ciHistory.set("CONVERSIONTYPE",convertType);
        ciHistory.set("NEWVALUE",newValue);
        ciHistory.set("OLDVALUE",oldValue);
        ciHistory.set("PRIMARYKEY",primaryKey);
        ciHistory.set("OPERATION", operation);
        ciHistory.set("ADDITIONALINFO", columnValue);
        return ciHistory;
    }
    
    public DataObject handleCIHistoryForCIAdd(AddCIForm form, Object ciId,String editMode,String ciName) throws Exception
    {
        // When no edit mode is passed, it is derived from the form.
        if(editMode == null){
            editMode = getI18nKeyForEditMode(form);
        }
        DataObject dObj=ResourcesUtil.getInstance().constructDataObject();
        Long operationTime=new Long(System.currentTimeMillis());
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // With no current user, the history is recorded against user id 1.
        if(userId == null){
            userId = new Long(1L);
        }
        Row ciHistory=new Row("CIHistory");
        ciHistory.set("CIID", ciId);
        ciHistory.set("EDITMODE", editMode);
        ciHistory.set("OPERATIONTIME", operationTime);
        ciHistory.set("USERID", userId);
        ciHistory.set("USERNAME", userId != null ? ServiceDeskUtil.getInstance().getUserName(userId) : "-");
        dObj.addRow(ciHistory);
        // The detail row reads HISTORYID back from the CIHistory row, so that row must be added to
        // dObj first.
        Row row = constructRowForCIHistory(dObj.getFirstValue("CIHistory","HISTORYID"),"CI","added","-","-","-","-",1,ciName,"CIHistoryDetails");
        dObj.addRow(row);
        return dObj;
    }
}
