package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects the assets that are due for an asset expiry or warranty expiry notification, with the
 * owner, location, product, contract and additional-field details that go into each notification.
 */
public class AssetNotificationUtil 
{
	private Logger logger = null;
	
	/**
	 * Returns one map per qualifying asset. The list is empty when no NotificationContent row
	 * exists for notifType or when that row is disabled. Only the first matching configuration row
	 * is used.
	 */
	private ArrayList<HashMap<String,Object>> getAssetListForNotification(String notifType  ) throws Exception{
		
		ArrayList<HashMap<String,Object>> assetList = new ArrayList<HashMap<String,Object>>();
		DataObject assetsDO = null;
		logger.log(Level.INFO," Inside getAssetListForNotification for "+notifType);
		
		Criteria assetNotificationCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifType, 0);
		DataObject assetNotificationDO = DataAccessUtil.getInstance().get("NotificationContent",assetNotificationCriteria);
		if( assetNotificationDO.containsTable("NotificationContent") )
		{
			Row assetNotificationRow =  assetNotificationDO.getFirstRow("NotificationContent");
			Long escalateBefore = (Long) assetNotificationRow.get("ESCALATEBEFORE");
			Long escalateAfter = (Long) assetNotificationRow.get("ESCALATEAFTER");
			Boolean isEnabled = (Boolean)assetNotificationRow.get("ISENABLED");
			// ISENABLED is unboxed here, so the configuration row must carry a non-null value.
			if(isEnabled)
			{
				SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
				String[] columns = {"RESOURCEID"};
				sq.addJoin(new  Join("Resources","ResourceLocation",columns,columns, 1));
				sq.addJoin(new  Join("Resources","ResourceOwner",columns,columns, 1));
				sq.addJoin(new  Join("Resources","Resource_Fields",columns,columns, 1));
				String[] regionid1 = {"REGIONID"};
				String[] regionid2 = {"REGIONID"};
				sq.addJoin(new Join("ResourceLocation","RegionDefinition",regionid2,regionid1,1));
				String[] workstation1 = {"WORKSTATIONID"};
				String[] osid = {"WORKSTATIONID"};
				String[] addFieldsid = {"WORKSTATIONID"};
				sq.addJoin(new Join("Resources","SystemInfo",columns,workstation1,1));
				sq.addJoin(new Join("SystemInfo","OsInfo",workstation1,osid,1));
				sq.addJoin(new Join("SystemInfo","Workstation_Fields",workstation1,addFieldsid,1));
				String[] siteid1 = {"SITEID"};
				String[] siteid2 = {"SITEID"};
				sq.addJoin(new Join("ResourceLocation","SiteDefinition",siteid2,siteid1,1));
				String[] org_id1 = {"ORG_ID"};
				String[] org_id2 = {"SITEID"};
				sq.addJoin(new Join("SiteDefinition","SDOrganization",org_id2,org_id1,1));
				String[] userid1 = {"USERID"};
				String[] userid2 = {"USER_ID"};
				sq.addJoin(new Join("ResourceOwner","AaaUser",userid1,userid2,1));
				sq.addJoin(new Join("AaaUser","AaaUserContactInfo",userid2,userid2,1));
				String[] contactinfo_id = {"CONTACTINFO_ID"};
				sq.addJoin(new Join("AaaUserContactInfo","AaaContactInfo",contactinfo_id,contactinfo_id,1));
				String[] deptid={"DEPTID"};
				sq.addJoin(new Join("ResourceOwner","DepartmentDefinition",deptid,deptid,1));
				sq.addJoin(new Join("Resources","ContractDetails",columns,columns, 1));
				String[] contractid = {"CONTRACTID"};
				sq.addJoin(new Join("ContractDetails","MaintenanceContract",contractid,contractid,1));
				sq.addJoin(new Join("Resources","AssetNotificationsStatus",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},1));
				sq.addJoin(new Join("Resources","ComponentDefinition",new String[]{"COMPONENTID"},new String[]{"COMPONENTID"},1));
				sq.addJoin(new Join("ComponentDefinition","ComponentType",new String[]{"COMPONENTTYPEID"},new String[]{"COMPONENTTYPEID"},1));
				sq.addJoin(new Join("Resources","Barcodes",new String[]{"BARCODEID"},new String[]{"BARCODEID"},1));
				sq.addJoin(new Join("Resources","ResourceToCost",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},1));
				sq.addSelectColumn(Column.getColumn("ResourceToCost", "RESOURCEID"));
				sq.addSelectColumn(Column.getColumn("ResourceToCost", "PURCHASECOST"));
				sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
				sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
				sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
				sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
				sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
				sq.addSelectColumn(Column.getColumn("Barcodes", "*"));
				sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
				sq.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
				sq.addSelectColumn(Column.getColumn("SystemInfo", "MANUFACTURER"));
				sq.addSelectColumn(Column.getColumn("OsInfo", "WORKSTATIONID"));
				sq.addSelectColumn(Column.getColumn("OsInfo", "OSNAME"));
				sq.addSelectColumn(Column.getColumn("Resource_Fields", "*"));
				sq.addSelectColumn(Column.getColumn("Workstation_Fields", "*"));
				sq.addSelectColumn(Column.getColumn("Resources", "*"));
				sq.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));
				sq.addSelectColumn(Column.getColumn("ResourceLocation", "REGIONID"));
				sq.addSelectColumn(Column.getColumn("ResourceLocation", "SITEID"));
				sq.addSelectColumn(Column.getColumn("ResourceLocation", "LOCATION"));
				sq.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
				sq.addSelectColumn(Column.getColumn("SiteDefinition", "REGIONID"));
				sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME"));
				sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));
				sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
				sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
				sq.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
				sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
				sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
				sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
				sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
				sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
				sq.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE"));
				sq.addSelectColumn(Column.getColumn("AaaContactInfo", "MOBILE"));
				sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
				sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));
				sq.addSelectColumn(Column.getColumn("ContractDetails","CDID"));
				sq.addSelectColumn(Column.getColumn("ContractDetails","CONTRACTID"));
				sq.addSelectColumn(Column.getColumn("ContractDetails","RESOURCEID"));
				sq.addSelectColumn(Column.getColumn("MaintenanceContract","CONTRACTID"));
				sq.addSelectColumn(Column.getColumn("MaintenanceContract","CUSTOMCONTRACTID"));
				sq.addSelectColumn(Column.getColumn("MaintenanceContract","CONTRACTNAME"));
				sq.addSelectColumn(Column.getColumn("MaintenanceContract","TODATE"));
				
				Column condCol = null;
				Criteria notificationStatus = null;
					// Only these two types are handled. The chosen date column drives both the SQL
					// window below and the per-row endTime read further down.
					if( "Notify_Asset_Expiry".equals(notifType) )
					{
						condCol = Column.getColumn("Resources", "EXPIRYDATE");
						sq.addSelectColumn(condCol);
						// Outside periodic mode, the status column must be false or null. Assets
						// whose status for this notification type is already set are left out of
						// the query.
						if(!isNotifyPeriodically(notifType))
						{
												notificationStatus = new Criteria(Column.getColumn("AssetNotificationsStatus", "ASSETEXPIRYNOTIFICATIONSTATUS"),false, 0);
												notificationStatus = notificationStatus.or(new Criteria(Column.getColumn("AssetNotificationsStatus", "ASSETEXPIRYNOTIFICATIONSTATUS"),null, 0));
						}
					}
					else if( "Notify_Asset_Warranty_Expiry".equals(notifType) )
					{
						condCol = Column.getColumn("Resources", "WARRANTYEXPIRY");
						sq.addSelectColumn(condCol);
						if(!isNotifyPeriodically(notifType))
						{
														notificationStatus = new Criteria(Column.getColumn("AssetNotificationsStatus", "WARRANTYEXPIRYNOTIFICATIONSTATUS"),false, 0);
													 	notificationStatus = notificationStatus.or(new Criteria(Column.getColumn("AssetNotificationsStatus", "WARRANTYEXPIRYNOTIFICATIONSTATUS"),null, 0));
						}
					}
					
					
				// Today's local midnight is the reference point for every window. The deprecated
				// setters reset hours, minutes and seconds but keep the milliseconds.
				Date now = new Date();
		    	now.setHours(0);
		    	now.setMinutes(0);
		    	now.setSeconds(0);
		    	long todaysTime = now.getTime();
		    	// Drops the leftover milliseconds. For example, 00:00:00.437 becomes 00:00:00.000.
		    	todaysTime = todaysTime - (todaysTime % 1000);
		    	
		    	long escalationPeriodAfter = 0;
		    	// This increments only the local copy, which widens the window by one day. With
		    	// ESCALATEBEFORE = 3 the end time is midnight + 4 × 86,400,000 = 345,600,000 ms
		    	// ahead. The periodic check below re-reads the unincremented value from the row.
		    	++escalateBefore;
		    	// escalateBefore is a Long, so the product is computed in long arithmetic and
		    	// large day counts do not overflow int.
		    	long escalationPeriodEndTime = todaysTime + (Long.valueOf((escalateBefore)*24 * 60 * 60 * 1000));
		  
				// When no ESCALATEAFTER is configured, the window starts today and already-passed
				// dates are not picked up.
				if(escalateAfter != null){
					escalationPeriodAfter = todaysTime - (Long.valueOf(escalateAfter*24*60*60*1000));
				}
				else{
					escalationPeriodAfter = todaysTime;
				}
				
				//How far to fetch the alerts.
				
				Criteria criteria2 = new Criteria(condCol, new Long(escalationPeriodAfter), 4);
				criteria2 = criteria2.and(new Criteria(condCol, new Long(escalationPeriodEndTime),7));
				criteria2 = criteria2.and(notificationStatus);
				
				// Periodic mode drops the date window and the status filter from the query. Every
				// row is then filtered per asset below, using the frequency.
				if(isNotifyPeriodically(notifType)){
					Criteria cri = new Criteria(condCol,null,1);
				sq.setCriteria(cri);
				}
				else{
				sq.setCriteria(criteria2);
				}
				// Pages of 100 rows starting at index 1: 1, 101, 201 and so on. The loop stops
				// only after a page comes back empty, so the last query always returns nothing.
				int startIndex =1;
				do
				{
				Range range = new Range(startIndex,100);
				sq.setRange(range);
				assetsDO = DataAccessUtil.getInstance().get(sq);
				if( assetsDO.containsTable("Resources"))
				{
					
					// Prefixes for the additional-field keys in the result map. Each key is the
					// prefix followed by COLUMNALIASESID, so a Single Line field with id 5 becomes
					// "udf_sline_5".
					HashMap<String, String> udffield_map = new HashMap<String,String>();
					udffield_map.put("Single Line","udf_sline_");
					udffield_map.put("Pick List","udf_pick_");
					udffield_map.put("Numeric Field","udf_long_");
					udffield_map.put("Date/Time Field","udf_date_");
					
					
					// Loads the additional-field definitions for both field tables, leaving out
					// Multi Line fields. This runs once per non-empty page.
					SelectQuery query=new SelectQueryImpl(Table.getTable("ColumnAliases"));
					query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
					Criteria addCri =new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),new String[]{"Resource_Fields","Workstation_Fields"},8);
					addCri = addCri.and(new Criteria(Column.getColumn("ColumnAliases","FIELD_TYPE"), new String[]{"Multi Line"},9));
					query.setCriteria(addCri);
					DataObject addFieldsDob =DataAccessUtil.getInstance().get(query);
					
					JSONArray resourceAddFields = new JSONArray();
					JSONArray workstationAddFields = new JSONArray();
					
					if(addFieldsDob.containsTable("ColumnAliases"))
						{
						Iterator addFieldsRows = addFieldsDob.getRows("ColumnAliases");
						while(addFieldsRows.hasNext())
						{
							JSONObject fields = new JSONObject();
							Row addFieldsRow=(Row)addFieldsRows.next();
							fields.put("column_name", addFieldsRow.get("COLUMNNAME"));
							fields.put("id", addFieldsRow.get("COLUMNALIASESID"));
							fields.put("alias_name", addFieldsRow.get("ALIASNAME"));
							fields.put("field_type", addFieldsRow.get("FIELD_TYPE"));
							// Any definition not belonging to Resource_Fields is treated as a
							// Workstation_Fields definition.
							if(addFieldsRow.getString("TABLENAME").equalsIgnoreCase("Resource_Fields")){
								resourceAddFields.put(fields);
							}
							else{
								workstationAddFields.put(fields);
							}
							
						}	
						
					}
				Iterator resourceRows = assetsDO.getRows("Resources");	
				while(resourceRows.hasNext())
				{
					Row resourceRow = (Row)resourceRows.next();
					Long endTime = null;
					// Defaults to true because in non-periodic mode the query has already applied
					// the date window and status filter.
					Boolean isAssetExpired = true;
					if( "Notify_Asset_Expiry".equals(notifType) )
					{
						endTime = (Long) resourceRow.get("EXPIRYDATE");
					}
					else if( "Notify_Asset_Warranty_Expiry".equals(notifType) )
					{
						endTime = (Long) resourceRow.get("WARRANTYEXPIRY");
					}
					
					if(isNotifyPeriodically(notifType)){
						isAssetExpired = false;
						// This is the unincremented ESCALATEBEFORE, unlike the local variable
						// bumped earlier.
						Long escalatebefore = (Long) assetNotificationRow.get("ESCALATEBEFORE");
						Long frequency = (Long)assetNotificationRow.get("FREQUENCY");
						// A missing ESCALATEAFTER counts as zero days. The reassignment sticks for
						// the rest of the method.
						if(escalateAfter == null)
						{
							escalateAfter = 0l;
						}
						// These define the notification window: from endTime minus ESCALATEBEFORE
						// days to endTime plus ESCALATEAFTER days. For example, with before = 10,
						// after = 2 and endTime at day D, the window is day D-10 through day D+2.
						long endTimebefore = endTime+ (Long.valueOf((escalateAfter)*24 * 60 * 60 * 1000));
						long endTimeAfter = endTime- (Long.valueOf((escalatebefore)*24 * 60 * 60 * 1000));
						
						
						long daysDiff = AssetUtil.getInstance().printDiff(new Date(todaysTime),new Date(endTime), null, null);
						if(todaysTime <= endTimebefore && todaysTime >= endTimeAfter )
						{
							// Inside the window, an asset is reported only when the day difference
							// leaves the same remainder modulo FREQUENCY as ESCALATEBEFORE, or
							// when today is exactly the end date. With before = 10 and frequency =
							// 3, only differences whose absolute remainder is 1 qualify. FREQUENCY
							// must be non-zero, because a long remainder by zero throws
							// ArithmeticException.
							long val = Math.abs((daysDiff%frequency));
							long val2 = escalatebefore%frequency;
							
							
							if( val == val2 || endTime.longValue() == todaysTime )
							{
								isAssetExpired = true;
							}
						}
					}
					if(isAssetExpired)
					{
						HashMap<String,Object> resourceDetails = new HashMap<String,Object>();
						Long resourceId = (Long) resourceRow.get("RESOURCEID");
						String resourceName = (String) resourceRow.get("RESOURCENAME");
						
						resourceDetails.put("resourceName", resourceName);
						resourceDetails.put("ciId",resourceRow.get("CIID"));
						resourceDetails.put("resourceId",resourceId);
						resourceDetails.put("org_serial_number",resourceRow.get("SERIALNO"));
						resourceDetails.put("asset_tag",resourceRow.get("ASSETTAG"));
						resourceDetails.put("ip_addresses",resourceRow.get("IPADDRESSES"));
						resourceDetails.put("acquisition_date",resourceRow.get("ACQUISITIONDATE"));
						// endTime is kept as raw epoch milliseconds.
						resourceDetails.put("endTime", endTime);
						
						Criteria resourceLocationCriteria = new Criteria (Column.getColumn("ResourceLocation", "RESOURCEID"),resourceId, 0);
						// Every lookup below searches the rows of the current page in assetsDO
						// rather than issuing a new query.
						Row resourceLocationRow = assetsDO.getRow("ResourceLocation",resourceLocationCriteria);
						if( resourceLocationRow != null )
						{
							resourceDetails.put( "location", resourceLocationRow.get("LOCATION") );
							Long siteId = (Long)resourceLocationRow.get("SITEID");
							if(!"".equals(siteId)&& siteId != null){
								Criteria siteDefinitionCriteria = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0);
								Row siteDefinitionRow = assetsDO.getRow("SiteDefinition",siteDefinitionCriteria);
								Long org_id  = (Long)siteDefinitionRow.get("SITEID");
								if(org_id != null && !"".equals(org_id)){
									Criteria sdOrganizationCriteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), org_id, 0);
									Row sdOrganizationRow = assetsDO.getRow("SDOrganization",sdOrganizationCriteria);
									String siteName=(String) sdOrganizationRow.get("NAME");
									if( siteName != null && !"".equals(siteName) )
									{
										resourceDetails.put( "siteName", siteName);
									}
									else
									{
										// A "-" placeholder marks a missing value throughout the
										// result map.
										resourceDetails.put( "siteName", "-");
									}
								}
							}
							else{
								resourceDetails.put( "siteName", "-");
							}
							Long regionId = (Long)resourceLocationRow.get("REGIONID");
							if(!"".equals(regionId)&& regionId != null)
							{
								Criteria regionDefinitionCriteria = new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), regionId, 0);
								Row RegionDefinitionRow = assetsDO.getRow("RegionDefinition",regionDefinitionCriteria);
								if( RegionDefinitionRow != null )
								{
									String region=(String) RegionDefinitionRow.get("REGIONNAME");
									resourceDetails.put( "region", region);
								}
								else
								{
									resourceDetails.put( "region", "-");
								}
							}
							
						}
						else
						{
							resourceDetails.put( "siteName", "-");
							resourceDetails.put( "region", "-");
						}
							
						Criteria resourceOwnerCriteria =  new Criteria (Column.getColumn("ResourceOwner", "RESOURCEID"),resourceId, 0);
						Row resourceOwnerRow = assetsDO.getRow("ResourceOwner",resourceOwnerCriteria);
							
						if( resourceOwnerRow != null )
						{
							Long userId =  (Long) resourceOwnerRow.get("USERID");
							Long deptId = (Long)resourceOwnerRow.get("DEPTID");
							if( userId != null)
							{
								// RecipientID is set only when the asset has an owning user, not
								// when it belongs to a department alone.
								resourceDetails.put("RecipientID",userId);
								Row aaaUserRow = assetsDO.getRow("AaaUser",new Criteria (Column.getColumn("AaaUser", "USER_ID"),userId, 0));
								if( aaaUserRow != null )
								{
									String userName = (String) aaaUserRow.get("FIRST_NAME");
									resourceDetails.put("userName", userName);
								}
									
								Criteria aaaUserContactInfoCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"),userId, 0);
								Row aaaUserContactInfoRow = assetsDO.getRow("AaaUserContactInfo",aaaUserContactInfoCriteria);
								if( aaaUserContactInfoRow != null )
								{
									Long contactinfoId = (Long)aaaUserContactInfoRow.get("CONTACTINFO_ID");
									Criteria aaaContactInfoCriteria = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"),contactinfoId, 0);
									Row aaaContactInfoRow = assetsDO.getRow("AaaContactInfo",aaaContactInfoCriteria);
									if( aaaContactInfoRow != null )
									{
										String mailId = (String) aaaContactInfoRow.get("EMAILID");
										String landLine = (String) aaaContactInfoRow.get("LANDLINE");
										String mobile = (String) aaaContactInfoRow.get("MOBILE");
										if( mailId != null && !"".equals(mailId))
	     									{
     											resourceDetails.put("userMailId", mailId);
	     									}
										else
	            								{
            										resourceDetails.put("userMailId", "-");
	            								}
										if( landLine != null && !"".equals(landLine))
	     									{
     											resourceDetails.put("userLandLineNumber", landLine);
	     									}
										else
	            								{
            										resourceDetails.put("userLandLineNumber", "-");
	            								}
										if( mobile != null && !"".equals(mobile))
	     									{
     											resourceDetails.put("userMobileNumber", mobile);
	     									}
										else
	            								{
            										resourceDetails.put("userMobileNumber", "-");
	            								}
									}
										
									}
								else
								{
									resourceDetails.put("userMailId", "-");
									resourceDetails.put("userLandLineNumber", "-");
									resourceDetails.put("userMobileNumber", "-");
								}
							}
							else
							{
								resourceDetails.put("userMailId", "-");
								resourceDetails.put("userLandLineNumber", "-");
								resourceDetails.put("userMobileNumber", "-");
								resourceDetails.put("userName", "-");
							}
							// The department is found by matching DEPTID against the
							// DepartmentDefinition rows already in the page.
							if(deptId != null){
								Row deptDefinitionRow = new Row("DepartmentDefinition");
								deptDefinitionRow.set("DEPTID",deptId);
								deptDefinitionRow = assetsDO.findRow(deptDefinitionRow);
								if(deptDefinitionRow != null){
									String deptName = (String)deptDefinitionRow.get("DEPTNAME");
									if(deptName != null){
										resourceDetails.put("deptName",deptName);
									}
									else{
										resourceDetails.put("deptName", "-");
									}
								}
								else{
									resourceDetails.put("deptName", "-");
								}
							}
							else{
								resourceDetails.put("deptName", "-");
							}
						}
						else
						{
							resourceDetails.put("userMailId", "-");
							resourceDetails.put("userLandLineNumber", "-");
							resourceDetails.put("userMobileNumber", "-");
							resourceDetails.put("userName", "-");
							resourceDetails.put("deptName", "-");
						}
							
						Criteria productcriteria = new Criteria( Column.getColumn("ComponentDefinition","COMPONENTID"),(Long)resourceRow.get("COMPONENTID"),0  );
						Row productrow = assetsDO.getRow("ComponentDefinition",productcriteria);
						if( productrow!=null ){
							String product = (String) productrow.get("COMPONENTNAME");
							Long productypeid = (Long)productrow.get("COMPONENTTYPEID");
							if(product != null){
								resourceDetails.put("product", product);
								Criteria producttypecriteria =  new Criteria (Column.getColumn("ComponentType", "COMPONENTTYPEID"),productypeid, 0);
								Row producttyperow = assetsDO.getRow("ComponentType",producttypecriteria);
								if( producttyperow != null )
								{
									String producttype = (String) producttyperow.get("COMPONENTTYPENAME");
									resourceDetails.put("product_type", producttype);
								}
							}
							else{
								resourceDetails.put("product", "-");
								resourceDetails.put("product_type", "-");
							}
						}
							
						Criteria barcodecriteria = new Criteria( Column.getColumn("Barcodes","BARCODEID"),(Long)resourceRow.get("BARCODEID"), 0);
						Row barcoderow = assetsDO.getRow("Barcodes",barcodecriteria);
						if( barcoderow != null ){
							String barcode = (String) barcoderow.get("BARCODE");
							if(barcode != null)
							{
								resourceDetails.put("barcode", barcode);
							}
							else{
								resourceDetails.put("barcode", "-");
							}
						}
							
						Criteria purchaseCostCriteria = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), (Long)resourceRow.get("RESOURCEID"), 0);
						Row purchaseCostRow = assetsDO.getRow("ResourceToCost",purchaseCostCriteria);
					if( purchaseCostRow != null ){
							Object purchasecost = purchaseCostRow.get("PURCHASECOST");
							if(purchasecost != null)
							{
								resourceDetails.put("purchase_cost", purchasecost);
							}
							else{
								resourceDetails.put("purchase_cost", "-");
							}
						}
						
					
					// SystemInfo and Workstation_Fields are keyed by WORKSTATIONID, which the
					// query joins to RESOURCEID. The resource id is therefore the lookup value
					// here.
					Criteria systemInfoCriteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), (Long)resourceRow.get("RESOURCEID"), 0);
					Row systemInfoRow = assetsDO.getRow("SystemInfo",systemInfoCriteria);
					if( systemInfoRow != null ){
							resourceDetails.put("service_tag", (String)systemInfoRow.get("SERVICETAG"));
							resourceDetails.put("system_manufacturer",(String)(systemInfoRow.get("MANUFACTURER")));
							Long workstationId = (Long)systemInfoRow.get("WORKSTATIONID");
							if(workstationId != null){
									Criteria oscriteria = new Criteria( Column.getColumn("OsInfo", "WORKSTATIONID"), workstationId, 0 );
									Row osRow = assetsDO.getRow("OsInfo", oscriteria);
									if( osRow != null )
									{
											String osName = (String)osRow.get("OSNAME");
											resourceDetails.put("operating_system",osName);
									}
							}							
					}
							
					Criteria resourceAddFieldsCri = new  Criteria(Column.getColumn("Resource_Fields", "RESOURCEID"), (Long)resourceRow.get("RESOURCEID"), 0);
					Row resourceAddFieldsRow = assetsDO.getRow("Resource_Fields",resourceAddFieldsCri);
					if(resourceAddFieldsRow != null){
						for( int count=0;count<resourceAddFields.length();count++ )
							{
									JSONObject udf_field = resourceAddFields.getJSONObject(count); 
									// Keys follow the prefix-plus-id scheme built earlier. Fields
									// with a null value are left out of the map entirely instead
									// of getting "-".
									String key = udffield_map.get(udf_field.getString("field_type"))+udf_field.get("id");
									String leaseStartDate = null;
									
									Object value = resourceAddFieldsRow.get(udf_field.getString("column_name"));
									
									if(value != null)
									{
												if(udf_field.getString("field_type").equalsIgnoreCase("Date/Time Field"))
												{																							
																DateFormat dateFormat = DateFormat.getDateInstance();
																// Date/Time field values are read as epoch
																// milliseconds and rendered with the default-locale
																// medium date format. All additional-field values
																// are stored as strings.
																value = dateFormat.format(new Date((Long)value));
																
												}
												
												resourceDetails.put(key,value.toString());
									}
							}
					}
					
					Criteria workstationAddFieldsCri = new  Criteria(Column.getColumn("Workstation_Fields", "WORKSTATIONID"), (Long)resourceRow.get("RESOURCEID"), 0);
					Row workstationAddFieldsRow = assetsDO.getRow("Workstation_Fields",workstationAddFieldsCri);
					if(workstationAddFieldsRow!=null){
					for( int count=0;count<workstationAddFields.length();count++ )
					{
							JSONObject udf_field = workstationAddFields.getJSONObject(count); 
							String key = udffield_map.get(udf_field.getString("field_type"))+udf_field.get("id");
							String leaseStartDate = null;
							
							Object value = workstationAddFieldsRow.get(udf_field.getString("column_name"));
							
							if(value != null)
							{
										if(udf_field.getString("field_type").equalsIgnoreCase("Date/Time Field"))
										{																							
														DateFormat dateFormat = DateFormat.getDateInstance();
														value = dateFormat.format(new Date((Long)value));
														
										}
										
										resourceDetails.put(key,value.toString());
							}
					}
					}							
					// An asset can have several ContractDetails rows, and each becomes one JSON
					// entry.
					JSONArray contractDetails =new JSONArray();
					LinkedList<Long> toRemoveDuplicateContractDetails = new LinkedList<Long>();
					Criteria contractDetailsCriteria = new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"), resourceId, 0);
					Iterator it = assetsDO.getRows("ContractDetails",contractDetailsCriteria);
					while(it.hasNext())
					{	
						Row contractDetailsRow = (Row) it.next();
						if( contractDetailsRow != null )
						{
							Long contractId = (Long)contractDetailsRow.get("CONTRACTID"); 
							if(!toRemoveDuplicateContractDetails.contains(contractId)){
								JSONObject contractTemp = new JSONObject();
							// A row with no contract id still produces a placeholder entry with
							// contractID 0.
							if(contractId!=null && !"".equals(contractId)){
								contractTemp.put("contractID", contractId);
								Criteria maintenanceContractCriteria =  new Criteria (Column.getColumn("MaintenanceContract", "CONTRACTID"),contractId, 0);
								Row maintenanceContractRow = assetsDO.getRow("MaintenanceContract",maintenanceContractCriteria);
								String customcontractname = (String)(maintenanceContractRow.get("CONTRACTNAME"));
								contractTemp.put("contractName",customcontractname);
								Long contractExpiryDate = (Long)maintenanceContractRow.get("TODATE");
								if( contractExpiryDate != null && !"".equals(contractExpiryDate) )
								{
								// The expiry date is shown as a two-digit day, an abbreviated
								// month name and a four-digit year.
								String datedisplayedFormat = new SimpleDateFormat("dd MMM yyyy").format(new Date(contractExpiryDate));
								contractTemp.put("contractExpiryDate", datedisplayedFormat);
								}
								else
								{
									contractTemp.put("contractExpiryDate", "-");
								}
								String customContractID = (String)maintenanceContractRow.get("CUSTOMCONTRACTID");
								if( customContractID!=null && !"".equals(customContractID) ){
									contractTemp.put("contractCustomID", customContractID);
								}
								else
								{
									contractTemp.put("contractCustomID", "-");
								}
							}
							else{
								contractTemp.put("contractID", 0L);
								contractTemp.put("contractName",  "-");
								contractTemp.put("customContractID", "-");
								contractTemp.put("contractExpiryDate", "-");
							}
							contractDetails.put(contractTemp);
							}
						}
					}	
					// Assets with no contract rows get a null contractDetails entry rather than an
					// empty array.
					if(contractDetails.length()>0){
						resourceDetails.put( "contractDetails", contractDetails);
					}
					else{
						resourceDetails.put( "contractDetails", null);
						}
				assetList.add(resourceDetails);
						}
					}
				}
				startIndex = startIndex + 100;
				}while(!assetsDO.isEmpty());

			}
		}
	return assetList;
	}
}
