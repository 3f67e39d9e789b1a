package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Asset helpers: check ownership and association changes, license availability,
 * and build search and filter criteria for asset queries.
 */
public class AssetUtil {
	
	private static Logger logger;
	
	/**
	 * Returns true whenever any ResourceAssociation row exists for the resource, or when it has no
	 * ResourceOwner row. Otherwise it compares the stored owner and state with the given values.
	 */
	public boolean hasOwnerChanged(Long resourceId,String userIdStr,String departmentIdStr,String resourceStateId) throws Exception{
		com.adventnet.persistence.DataObject currentOwnerObject = DataAccessUtil.getInstance().get("ResourceOwner",new Criteria(Column.getColumn("ResourceOwner","RESOURCEID"),resourceId,0));
		boolean hasAssociationChanged=false;
		
		com.adventnet.persistence.DataObject currentAssetAssociationObject = DataAccessUtil.getInstance().get("ResourceAssociation",new Criteria(Column.getColumn("ResourceAssociation","RESOURCEID"),resourceId,0));
		if(currentAssetAssociationObject != null && currentAssetAssociationObject.containsTable("ResourceAssociation"))
		{
			hasAssociationChanged=true;
		}
		else if(currentOwnerObject!=null && currentOwnerObject.containsTable("ResourceOwner")){
			if(currentOwnerObject!=null && currentOwnerObject.containsTable("ResourceOwner")){
				
				Row resOwnerRow = currentOwnerObject.getFirstRow("ResourceOwner");
				Long oldUserId = (Long)resOwnerRow.get("USERID");
				Long oldDeptId = (Long)resOwnerRow.get("DEPTID");
				
				// A null user or department, or the literal text "null", becomes -1, matching the
				// -1 used for null stored ids. So "no owner before, no owner now" compares equal.
				// Any other non-numeric text throws NumberFormatException.
				if(userIdStr == null || "null".equals(userIdStr)) {
					userIdStr = "-1";
				}
				
				if(departmentIdStr == null || "null".equals(departmentIdStr)) {
					departmentIdStr = "-1";
				}
				
				if(oldUserId == null) {
					oldUserId = (long)-1;
				}
				if(oldDeptId == null) {
					oldDeptId = (long)-1;
				}
				// The state is consulted only when user and department are both unchanged. A state
				// change counts only when both the stored and the given state are non-null.
				if(new Long(userIdStr).equals(oldUserId) && new Long(departmentIdStr).equals(oldDeptId)){
					DataObject resourceObject = DataAccessUtil.getInstance().get("Resources",new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceId,0));
					if(resourceObject!=null && resourceObject.containsTable("Resources")){
						Row resourceRow = resourceObject.getFirstRow("Resources");
						Long oldStateId = (Long)resourceRow.get("RESOURCESTATEID");
						if(oldStateId!=null && resourceStateId!=null && !oldStateId.equals(new Long(resourceStateId))){
							hasAssociationChanged=true;
						}
					}
				}
				else{
					hasAssociationChanged=true;
				}
			}
		}else{
			hasAssociationChanged=true;
		}
		return hasAssociationChanged;
	}
		
	/**
	 * Returns false once the workstation count reaches the licensed number. For example, 100
	 * allowed with 100 counted gives false. "unlimited" in any case skips the count entirely.
	 */
	public boolean isLicenseCountAvailable() throws Exception {
		java.util.concurrent.ConcurrentHashMap licenseProps =ServiceDeskUtil.getInstance().getLicenseProperties();
		String allowedWS = (String) licenseProps.get("NoOfDevices");
		// A missing NoOfDevices entry makes allowedWS null and this call throws. A non-numeric,
		// non-unlimited value fails in parseLong.
		if(!allowedWS.equalsIgnoreCase("unlimited")) {
			long allowedWSCount = Long.parseLong(allowedWS);
			long wsCount = this.getWorkstationCount();
			if(allowedWSCount <= wsCount) {
				return false;
			}
		}
		return true;
	}
	/**
	 * The column must be given as "Table.COLUMN". Without a dot, or with operator "000", this
	 * returns null. The operator is parsed first, so non-numeric operator text throws even then.
	 */
	public static Criteria getCriteria(String column,String operatorStr,String value) throws Exception{
		int indexOf=column.indexOf(".");
		Object objectValue=value;
		int operator=Integer.parseInt(operatorStr);
		if(indexOf!=-1 && !operatorStr.equals("000")){
			String tableName=column.substring(0,indexOf);
			column=column.substring(indexOf+1);
			// Size and speed filters are scaled before comparison. TOTALMEMORY 4 becomes 4194304
			// and CAPACITY 2 becomes 2147483648, both in long arithmetic. Values of 8589934592 and
			// above overflow for CAPACITY and FREESPACE.
			if(column.equalsIgnoreCase("TOTALMEMORY")){
				objectValue=new Long((new Long(value)*1024*1024));
			}else if(column.equalsIgnoreCase("CAPACITY") || column.equalsIgnoreCase("FREESPACE")){
				objectValue=new Long((new Long(value)*1024*1024*1024));
			}else if(column.equalsIgnoreCase("SPEED")){
				// Speed 2.4 becomes 2400.0. The value is parsed as a double, so fractions are
				// kept.
				objectValue=new Double((new Double(value)*1000));
			}else if(column.equalsIgnoreCase("ENDTIME")){
				objectValue=new Long(value);
			}else if(operator==2 || operator==3){
				objectValue="*"+objectValue+"*";
			}
			Criteria c=new Criteria(Column.getColumn(tableName,column),objectValue,operator,false);
			// For operators 1 and 3, rows whose column is null are OR'd in, so they are not
			// dropped from the result.
			if(operator==3 || operator==1){
				Criteria c1=new Criteria(Column.getColumn(tableName,column),null,0,false);
				c=c.or(c1);
			}
			return c;
		}else{
			return (null);
		}
	}
	/**
	 * The search text is wrapped in "*" and matched with operator 2 against every listed column,
	 * all OR'd together. Each table named here must be part of the query this criteria is applied
	 * to. A null argument becomes the text "*null*".
	 */
	public static Criteria getSearchCriteria(String searchStr) throws Exception{
		searchStr="*"+searchStr+"*";
		String baseTable="SystemInfo";
		Criteria c=new Criteria(Column.getColumn(baseTable,"WORKSTATIONNAME"),searchStr,2,false);
		Criteria c1=new Criteria(Column.getColumn(baseTable,"MANUFACTURER"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn(baseTable,"SERVICETAG"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn(baseTable,"MODEL"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn(baseTable,"LOGGEDUSER"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("OsInfo","OSNAME"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("ProcessorInfo","CPUNAME"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("ProcessorInfo","VENDOR"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("NetworkInfo","NICNAME"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("NetworkInfo","NICDESCRIPTION"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("NetworkInfo","IPADDRESS"),searchStr,2,false);
		c=c.or(c1);		
		c1=new Criteria(Column.getColumn("NetworkInfo","MACADDRESS"),searchStr,2,false);
		c=c.or(c1);
		// All 24 UDF_CHAR columns of Workstation_Fields and of Resource_Fields are searched. A new
		// user-defined column is not matched unless added here.
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR1"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR2"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR3"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR4"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR5"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR6"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR7"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR8"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR9"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR10"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR11"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR12"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR13"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR14"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR15"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR16"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR17"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR18"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR19"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR20"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR21"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR22"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR23"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR24"),searchStr,2,false);
		c=c.or(c1);
		
		
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR1"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR2"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR3"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR4"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR5"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR6"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR7"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR8"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR9"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR10"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR11"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR12"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR13"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR14"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR15"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR16"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR17"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR18"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR19"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR20"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR21"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR22"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR23"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR24"),searchStr,2,false);
		c=c.or(c1);
		
		
		c1=new Criteria(Column.getColumn("Barcodes","BARCODE"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resources","ASSETTAG"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("Resources","SERIALNO"),searchStr,2,false);
		c=c.or(c1);
		c1=new Criteria(Column.getColumn("ResourceLocation","LOCATION"),searchStr,2,false);
		c=c.or(c1);
		
		c1=new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),searchStr,2,false);
		c=c.or(c1);
		
		c1=new Criteria(Column.getColumn("DepartmentDefinition","DEPTNAME"),searchStr,2,false);
		c=c.or(c1);
		
		c1=new Criteria(Column.getColumn("DomainInfo","DOMAINNAME"),searchStr,2,false);
		c=c.or(c1);
		
		return c;
	}
	
	/**
	 * Returns null when neither argument gives a filter. When both do, they are ANDed. A
	 * non-numeric wsType or domainType throws NumberFormatException.
	 */
	public static Criteria getCriteriaForWsType(String wsType, String domainType) throws Exception{
		Criteria c = null;
		// wsType null, "null" or "0" adds no computer-group filter.
		if(wsType!=null && !wsType.equals("null") && !wsType.equals("0")){
			c = new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPUTERGROUPID"),Long.valueOf(wsType),0);
		}
		// domainType "0" adds no domain filter. "-1" selects rows whose DOMAINID is null, and any
		// other value must be a numeric domain id.
		if(domainType!=null && !domainType.equals("0")){
			if(domainType.equals("-1")) {
				Criteria c1 = new Criteria(Column.getColumn("SystemInfoDomain", "DOMAINID"),null,0);
				if(c==null){
					c=c1;
				}else{
					c=c.and(c1);
				}
			}
			else {
				Criteria c1 = new Criteria(Column.getColumn("SystemInfoDomain", "DOMAINID"),new Long(domainType),0);
				if(c==null){
					c=c1;
				}else{
					c=c.and(c1);
				}
			}
		}
		return c;
	}
	
	/**
	 * Numeric codes and state names are both accepted for 4 to 8. Other text falls through to the
	 * state-name lookup near the end. Unmatched input and "0" return null, meaning no filter.
	 */
	public static Criteria getCriteriaForAssetType(String assetType) throws Exception {
		Criteria criteria = null;
		if(assetType != null) {
			if(assetType.equals("0")) {
				logger.log(Level.INFO,"No Operation - All Assets");
			} else if(assetType.equals("1")) {
				// Assets with no ResourceOwner row, excluding those in a disposed or expired
				// state.
				criteria = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), null, 0);
				ArrayList stateIds = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
				criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), stateIds.toArray(), 9));
			} else if(assetType.equals("2")) {
				criteria = new Criteria(Column.getColumn("ContractDetails", "CONTRACTID"), null, 0);
			} else if(assetType.equals("3")) {
				// Operator 1 with null is the opposite of the null tests used for codes 1, 2 and
				// 10.
				criteria = new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"), null, 1);
			} else if(assetType.equals("4") || assetType.equals("In Store")) {
				criteria = new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), CommonAssetUtil.getInstance().getAssetStateId("In Store"), 0);
			} else if(assetType.equals("5") || assetType.equals("In Use")) {
				criteria = new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), CommonAssetUtil.getInstance().getAssetStateId("In Use"), 0);
			} else if(assetType.equals("6") || assetType.equals("In Repair")) {
				criteria = new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), CommonAssetUtil.getInstance().getAssetStateId("In Repair"), 0);
			} else if(assetType.equals("7") || assetType.equals("Expired")) {
				criteria = new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), CommonAssetUtil.getInstance().getAssetStateId("Expired"), 0);
			} else if(assetType.equals("8") || assetType.equals("Disposed")) {
				criteria = new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), CommonAssetUtil.getInstance().getAssetStateId("Disposed"), 0);
			}else if(assetType.equals("9")) {
				Column column = Column.getColumn("Resources_OtherAppsMap", "SCANTYPE");
				NodeDiscovery.getInstance();
				criteria = new Criteria(column, NodeDiscovery.getDiscoveryTypeConstant("DC Agent"), 0);
			}else if(assetType.equals("10")) {
				criteria = new Criteria(Column.getColumn("Resources_OtherAppsMap", "MAPPINGID"), null, 0);
			}else if(assetType.equals("depreciation_calculated")) {
				criteria = new Criteria(Column.getColumn("Resources", "ISDEPRECIATIONCALCULATED"), Boolean.valueOf(true), 0);
			}else if(assetType.equals("depreciation_notcalculated")) {
				criteria = new Criteria(Column.getColumn("Resources", "ISDEPRECIATIONCALCULATED"), Boolean.valueOf(false), 0);
			}else if(assetType.equalsIgnoreCase("rds_prompt")){
				// Rows with no AgentInfo workstation are counted as prompting, along with those
				// whose flag is TRUE.
				Criteria c1 = new Criteria(Column.getColumn("AgentInfo","WORKSTATIONID"),null,0);
				criteria = c1.or(new Criteria(Column.getColumn("AgentInfo", "IS_RDS_PROMPT"),Boolean.TRUE, 0));
			}
			else if(assetType.equalsIgnoreCase("rds_noprompt")){
				criteria = new Criteria(Column.getColumn("AgentInfo", "IS_RDS_PROMPT"),Boolean.FALSE, 0);
			}
			else if(CommonAssetUtil.getInstance().getAssetStateId(assetType) != null) {
				criteria = new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), CommonAssetUtil.getInstance().getAssetStateId(assetType), 0);
			}
		}
		return criteria;
	}

}
