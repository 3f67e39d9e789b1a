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
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Maps database table and column names to the labels shown in the UI, using a built-in table plus
 * CI type attributes, user-defined field aliases and instance attributes.
 */
public class CMDBUtil{
	/**
	 * Keyed by table name, and each value maps column name to label. It is per instance, so every
	 * new CMDBUtil rebuilds it on its first call.
	 */
	Hashtable tableHash = new Hashtable();
	/**
	 * Label sources are applied in order, and a later one replaces an earlier one: built-in map,
	 * then CI type attribute, then UDF alias or instance attribute name. columnName must not be
	 * null, because contains() is called on it unconditionally. Returns null when no source gives
	 * a label.
	 */
	public String getUIFieldName(String tableName, String columnName, Long primaryKeyId,Long ciTypeId) throws Exception{
			String toReturn = "";
			Hashtable columnHash = new Hashtable();
			// The whole map is filled in one pass, so once it is non-empty it is never filled
			// again by this instance.
			if(tableHash.size() == 0){

				columnHash.put("BARCODE", "Barcode");
				tableHash.put("Barcodes", columnHash);

				columnHash = new Hashtable();
				columnHash.put("CINAME", "Name");
				columnHash.put("DESCRIPTION", "Description");
				columnHash.put("VERSION", "Version");
				columnHash.put("SITEID", "Site");
				tableHash.put("CI", columnHash);

				columnHash = new Hashtable();
				columnHash.put("DEPTID", "Department");
				tableHash.put("UserDepartment",columnHash);

				columnHash = new Hashtable();
				columnHash.put("RESOURCENAME", "resourcename");
				columnHash.put("ACQUISITIONDATE", "Acquisition Date");
				columnHash.put("WARRANTYEXPIRY", "Warranty Expiry Date");
				columnHash.put("EXPIRYDATE", "Expiry Date");
				columnHash.put("SERIALNO", "Serial Number");
				// Two different scan columns share one label, so a label does not identify a
				// single column.
				columnHash.put("SCANSERIALNUMBER", "Serial Number");
				columnHash.put("BARCODE", "Barcode");
				columnHash.put("VENDORID", "Vendor name");
				columnHash.put("ASSETTAG", "Asset Tag");
				columnHash.put("COMPONENTID", "Product Name");
				columnHash.put("ISPERSONAL", "Is Personal Asset");
				columnHash.put("ISDEPRECIATIONCALCULATED", "Is Depreciation Calculated");
				tableHash.put("Resources", columnHash);

				columnHash = new Hashtable();
				columnHash.put("WORKSTATIONNAME", "Name");
				columnHash.put("MANUFACTURER", "Manufacturer");
				columnHash.put("MODEL", "Model");
				columnHash.put("SERVICETAG", "Service Tag");
				columnHash.put("BIOSVERSION", "biosversion");
				columnHash.put("LOGICALCPUCOUNT", "Logical CPU Count");
				columnHash.put("RAMSLOTSCOUNT", "RAM Slots Count");
				columnHash.put("BIOSDATE", "Bios date");
				tableHash.put("SystemInfo", columnHash);

				columnHash = new Hashtable();
				columnHash.put("KEYBOARDTYPE", "Keyboard Type");
				columnHash.put("KEYBOARDSERIALNUMBER", "Keyboard Serial Number");
				columnHash.put("MANUFACTURER", "Keyboard Manufacturer");
				tableHash.put("Keyboard", columnHash);

				columnHash = new Hashtable();
				columnHash.put("TOTALMEMORY", "Total Memory");
				columnHash.put("FREEMEMORY", "Free Memory");
				columnHash.put("VIRTUALMEMORY", "Virtual Memory");
				columnHash.put("FREEVIRTUALMEMORY", "Free Virtual Memory");
				tableHash.put("MemoryInfo", columnHash);

				columnHash = new Hashtable();
				columnHash.put("MONITORTYPE", "Monitor Type");
				columnHash.put("MANUFACTURER", "Monitor Manufacturer");
				columnHash.put("SERIALNUMBER", "Monitor Serial Number");
				tableHash.put("Monitor", columnHash);

				columnHash = new Hashtable();
				columnHash.put("MOUSETYPE", "Mouse Type");
				columnHash.put("MOUSEMANUFACTURER", "Mouse Manufacturer");
				columnHash.put("MOUSESERIALNUMBER", "Mouse Serial Number");
				tableHash.put("Mouse", columnHash);

				columnHash = new Hashtable();
				columnHash.put("PROJECTROLEID", "Project Role");
				tableHash.put("SDUserProjectRoles", columnHash);

				columnHash = new Hashtable();
				columnHash.put("NAME", "Login Name");
				tableHash.put("AaaLogin", columnHash);

				columnHash = new Hashtable();
				columnHash.put("APPROVERSTATUS", "Purchase Approver");
				columnHash.put("CEILINGLIMIT", "Purchase Approver cost limit");
				tableHash.put("POApproverDetails", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("OSNAME", "Os");
				columnHash.put("VERSION", "Os Version");
				columnHash.put("SERVICEPACK", "Service Pack");
				tableHash.put("OsInfo", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("DOMAINID", "Domain Name");
				tableHash.put("SystemInfoDomain", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("IMPACTID", "Business Impact");
				tableHash.put("BaseElement", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("AVAILABILITYTARGET", "Availability Target(%)");
				columnHash.put("SUPPORTHOURS", "Service Support Hours");
				columnHash.put("RESTORATIONTARGET", "Incident restoration target");
				columnHash.put("COST", "Cost");
				columnHash.put("OWNEDBY", "Owned By");
				tableHash.put("BusinessService", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("IPADDRESS", " IP Address");
				columnHash.put("OWNEDBY", "Owned By");
				columnHash.put("CLUSTERTYPE", "Cluster Type");
				tableHash.put("Cluster", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("FLOORSPACE", "Floor space");
				columnHash.put("POWERCONSUMPTION", "Power consumption");
				columnHash.put("FLOORSPACEINUSE", "Floor space in use");
				columnHash.put("OWNEDBY", "Owned By");
				tableHash.put("Datacenter", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("DATE", "Date");
				columnHash.put("REVIEWPROCESS", "Review process");
				columnHash.put("VERSIONNUMBER", "Version number");
				columnHash.put("KEYWORDS", "Keywords");
				columnHash.put("TYPE", "Document type");
				columnHash.put("STATUS", "Status");
				tableHash.put("Document", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("IPADDRESS", "IP Address");
				columnHash.put("MACADDRESS", "Mac Address");
				columnHash.put("IPNETMASK", "Subnet Mask");
				tableHash.put("NetworkInfo", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("FIRMWARE", "Firmware Revision");
				tableHash.put("Firewall", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("SOFTWAREVERSION", "Software Version");
				columnHash.put("HARDWAREVERSION", "Hardware Version");
				tableHash.put("IPS", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("AVAILABILITYTARGET", "Availability Target(%)");
				columnHash.put("SUPPORTHOURS", "Service Support Hours");
				columnHash.put("COST", "Cost");
				columnHash.put("RESTORATIONTARGET", "Incident restoration target");
				columnHash.put("MANAGEDBY", "Managed By");
				columnHash.put("DEPARTMENTID", "Department");
				columnHash.put("BUSINESSCRITICALITY", "Business Criticality");
				tableHash.put("ITService", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("RANGEOFIPS", "Network or range");
				columnHash.put("BANDWIDTH", "Bandwidth");
				tableHash.put("Network", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("OSVERSION", "OS Version");
				columnHash.put("SYSTEMTYPE", "System Type");
				tableHash.put("NTP", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("EMPLOYEEID", "Employee ID");
				columnHash.put("ISVIPUSER", "VIP User");
				columnHash.put("COSTPERHOUR", "Cost");
				columnHash.put("JOBTITLE", "Job title");
				columnHash.put("REPORTINGTO", "Reporting To");
				columnHash.put("DOMAIN_ID", "Domain");
				columnHash.put("SMSMAILID", "SMS Mail ID");
				columnHash.put("LASTNAME", "Last Name");
				columnHash.put("MIDDLENAME", "Middle Name");
				columnHash.put("FIRSTNAME", "First Name");
				tableHash.put("SDUser", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("ALLOWEDTOVIEWCOST", "Allowed to view Cost per hour");
				tableHash.put("PortalTechnicians", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("EMAILID", "E-mail");
				tableHash.put("RequesterEMailIDs", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("SERIALNUMBER", "Printer Serial Number");
				tableHash.put("PrinterCI", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("POWERCONSUMPTION", "Power consumption");
				columnHash.put("FOOTPRINT", "Footprint");
				columnHash.put("RACKUNITS", "Rack units");
				columnHash.put("RACKUNITSINUSE", "Rack units in use");
				columnHash.put("ASSIGNEDTO", "Assigned To");
				tableHash.put("Rack", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("DRAMSIZE", "DRAM Size");
				columnHash.put("NVRAMSIZE", "NVRAM Size (in KB)");
				columnHash.put("OSTYPE", "IOS");
				columnHash.put("CPU", "CPU (in MB)");
				columnHash.put("FIRMWAREREVISION", "Firmware Revision");
				columnHash.put("FLASHSIZE", "Flash Size (in MB)");
				columnHash.put("ESTIMATEDBW", "Estimated bandwidth");	
				columnHash.put("CONFIGREGISTER", "Config Register");
				columnHash.put("CPUREVISION", "CPU Revision");
				columnHash.put("OSVERSION", "OSVersion");
				tableHash.put("RouterCI", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("AGGREGATES", "Total Aggregates");
				columnHash.put("FAILEDDISKS", "Failed Disks");
				columnHash.put("OSVERSION", "OS Version");
				columnHash.put("TOTALDISKS", "Total Disks");
				columnHash.put("NOOFDRIVES", "Number of drives");
				columnHash.put("MANUFACTURER", "Manufacturer");
				columnHash.put("ALLOCATEDDISKS", "Allocated Disks");
				columnHash.put("FIRMWARE", "Firmware");
				columnHash.put("SPAREDISKS", "Spare Disks");
				columnHash.put("VOLUMES", "Volumes");
				columnHash.put("CAPACITY", "Total capacity (GB)");
				columnHash.put("MODELNUMBER", "Model Number");
				columnHash.put("DEVICETYPE", "Device Type");
				tableHash.put("StorageDevice", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("OWNEDBY", "Owned By");
				tableHash.put("SupportGroup", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("NUMPORTS", "Number of ports");
				columnHash.put("FLASHSIZE", "Flash Size (in MB)");
				columnHash.put("ESTIMATEDBW", "Estimated bandwidth");	
				columnHash.put("CONFIGREGISTER", "Config Register");
				columnHash.put("FIRMWAREREVISION", "Firmware Revision");
				columnHash.put("PROCESSORBOARDID", "Processor BoardID");
				columnHash.put("DRAMSIZE", "DRAM Size");
				columnHash.put("NVRAMSIZE", "NVRAM Size (in KB)");
				columnHash.put("OSTYPE", "IOS");
				columnHash.put("CPU", "CPU (in MB)");
				columnHash.put("OSVERSION", "OSVersion");
				columnHash.put("CPUTYPE", "CPU Type");
				tableHash.put("SwitchCI", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("SPEED", "Speed  (Mbps)");
				columnHash.put("OPERATIONALSTATE", "Operational State");
				columnHash.put("ADMINSTATE", "Admin State");
				tableHash.put("SwitchPortCI", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("BATTERYCAPACITY", "Battery Capacity (%)");
				columnHash.put("BATTERYTIMEREMAINING", "Battery Remaining time (in hrs)");
				columnHash.put("BATTERYCURRENT", "Battery Current");
				columnHash.put("BATTERYVOLTAGE", "Battery Voltage (in volts)");
				columnHash.put("FIRMWAREVERSION", "Firmware");
				tableHash.put("UPS", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("FIRMWARE", "Firmware");
				tableHash.put("VideoEncoder", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("TIMEZONE", "Time Zone");
				columnHash.put("BOOTLOADID", "Boot Load ID");
				columnHash.put("HARDWAREREVISION", "Hardware Revision");
				columnHash.put("JAVAPOOLFREEMEMORY", "Java Pool Free Memory");
				columnHash.put("PHONEDN", "Phone DN");
				columnHash.put("VERSION", "Version");
				columnHash.put("UDI", "Unique Device Identifier");
				columnHash.put("APPLOADID", "App Load ID");
				columnHash.put("FIPSMODEENABLED", "Fips Mode Enabled");
				columnHash.put("JAVAHEAPFREEMEMORY", "Java Heap Free Memory");
				columnHash.put("MESSAGEWAITING", "Message Waiting");
				columnHash.put("SYSTEMFREEMEMORY", "System Free Memory");
				tableHash.put("CiscoIPPhone", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("FILECREATEDTIME", "Installed On");
				columnHash.put("FILEVERSION", "Version");
				columnHash.put("LOCATION", "Installation Path");				
				tableHash.put("SoftwareInfo", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("PRODUCTKEY", "License key");
				tableHash.put("SWInstallationKeyInfo", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("COST", "Purchase Cost");
				tableHash.put("ResourceCost", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("ALLOWEDVMS", "Allowed VMs");
				tableHash.put("VMHosts", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("DEPTHEADID", "Department Head");
				columnHash.put("DEPTDESC", "Description");
				tableHash.put("DepartmentDefinition", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("EMAILID", "Primary Email");
				columnHash.put("LANDLINE", "Phone");
				columnHash.put("MOBILE", "Mobile");
				tableHash.put("AaaContactInfo", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("HOSTID", "VM Host");
				tableHash.put("VMInfo", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("DESCRIPTION", "Description");
				columnHash.put("FIRST_NAME", "Display Name");
				// The same columnHash object is stored under AaaUser and then extended for
				// PortalUsers. Both tables therefore resolve DESCRIPTION, FIRST_NAME and
				// COSTPERHOUR.
				tableHash.put("AaaUser", columnHash);
				columnHash.put("COSTPERHOUR", "Cost Per Hour");
				tableHash.put("PortalUsers", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("MANAGERROLE", "Requester allowed to view");
				tableHash.put("UserManager", columnHash);
				
				columnHash = new Hashtable();
				columnHash.put("LOCATION", "Location");
				tableHash.put("ResourceLocation", columnHash);
				
			}
			columnHash = (Hashtable)tableHash.get(tableName);
			// Null when the table is not in the map or the column has no entry for it.
			toReturn =  (columnHash != null) ? (String)columnHash.get(columnName) : null;
			// A CI type id makes the CI type attribute label, including any inherited one, take
			// precedence over the built-in label.
			if(ciTypeId != null){
				String attribute = this.getAttributesName(ciTypeId,columnName,tableName);
				if(attribute == null){
					// If no attribute of this CI type matches, look for an ATTRIBUTE_ column by
					// name alone. When nothing is found, the built-in label stays.
					if(columnName.contains("ATTRIBUTE_")){
						DataObject dObj = this.getAttributesDO();
						if(dObj != null && !dObj.isEmpty()){
							// Matches on COLUMNNAME only, without regard to CI type.
							Row getRow = dObj.getRow("Attributes",new Criteria(Column.getColumn("Attributes","COLUMNNAME"),columnName,0));
							if(getRow!=null){

								toReturn= (String)getRow.get("ATTRIBUTE");
							}
						}
					}
				}else{
					toReturn = attribute;
				}
			}
			// UDF aliases override every earlier result. An alias row with a null ALIASNAME turns
			// the result into null, but a missing row keeps the earlier value.
			if(columnName.contains("UDF_")){
				DataObject dObj = ServiceDeskUtil.getInstance().getUDFDO(tableName);
				if(dObj != null && !dObj.isEmpty()){
					// The alias must match both the table and the column, since UDF column names
					// can repeat across tables.
					Criteria cri = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),tableName,0);
					cri = cri.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),columnName,0));
					Row colRow = dObj.getRow("ColumnAliases", cri);
					if(colRow != null){
						toReturn = colRow.get("ALIASNAME") != null ? (String)colRow.get("ALIASNAME"):null;
					}
				}
			}else if("ATTRIBUTEVALUE".equals(columnName) && "InstanceAttributes".equals(tableName) && primaryKeyId !=null ){
				List tableNames = new ArrayList();
				tableNames.add("InstanceAttributes");
				// The whole InstanceAttributes table is cached under UIINSTANCEATTRIBUTE and tied
				// to that table name. Only a cache miss queries the database.
				DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("UIINSTANCEATTRIBUTE", tableNames, true);
				if(dObj == null ){
					SelectQuery sql = new SelectQueryImpl(Table.getTable("InstanceAttributes"));
					// tableName is InstanceAttributes here, as the enclosing condition guarantees.
					sql.addSelectColumn(Column.getColumn(tableName,"*"));
					dObj = DataAccessUtil.getInstance().get(sql);
					// The freshly loaded table is cached so later calls skip the query.
					CacheManager.getCacheRepository().addToCache("UIINSTANCEATTRIBUTE", dObj, tableNames);
                }
				Criteria cri = new Criteria(Column.getColumn("InstanceAttributes","PRIMARYKEYID"),primaryKeyId,0);
				Row colRow = dObj.getRow("InstanceAttributes", cri);
				if(colRow != null){
					// A matching row with a null ATTRIBUTENAME yields null and replaces any
					// earlier label.
					toReturn = colRow.get("ATTRIBUTENAME") != null ? (String)colRow.get("ATTRIBUTENAME"):null;}
				}
			
		return toReturn;
	}
	/**
	 * Finds the label of the attribute bound to columnName for this CI type or for the ids
	 * returned by getParentCITypeIds. Returns null when none match.
	 */
	public String getAttributesName(Long ciTypeId, String columnName, String tableName) throws Exception
	{
		
		// Labels are translated into the current user's locale.
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		SDResourceBundle bnd = new SDResourceBundle(locale);
		String toReturn = null;
				List<String> tableNames = new ArrayList<String>();
				tableNames.add("CITypeAttribute");
				tableNames.add("Attributes");
				// The joined CI type, attribute and source field rows are cached under
				// ATTRIBUTES_NAME and tied to both listed tables.
				DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("ATTRIBUTES_NAME", tableNames, true);
				if(dObj == null ){
					// Starts from CITypeAttribute and joins Attributes on ATTRIBUTEID, then
					// SourceFields on SOURCEFIELDID, so a single DataObject answers every lookup
					// below.
					SelectQuery sql = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
					sql.addSelectColumn(Column.getColumn("CITypeAttribute","*"));
					sql.addSelectColumn(Column.getColumn("Attributes","*"));
					sql.addSelectColumn(Column.getColumn("SourceFields","*"));
					String[] attributeIds	=	{"ATTRIBUTEID"};
					String[] source_Ids		=	{"SOURCEFIELDID"};
					Join attr_join = new Join("CITypeAttribute","Attributes",attributeIds,attributeIds,1);
					sql.addJoin(attr_join);
					Join source_Join = new Join("Attributes","SourceFields",source_Ids,source_Ids,1);
					sql.addJoin(source_Join);
					dObj = DataAccessUtil.getInstance().get(sql);
					CacheManager.getCacheRepository().addToCache("ATTRIBUTES_NAME", dObj, tableNames);
                }
				if(dObj!= null){
					// The criterion below matches any id in this vector, so attributes from every
					// listed CI type are considered.
					Vector ciTypeIds = this.getParentCITypeIds(ciTypeId, null);
					Criteria cri = new Criteria(Column.getColumn("CITypeAttribute","CITYPEID"),ciTypeIds.toArray(),8);
					Iterator itr = dObj.getRows("CITypeAttribute",cri);
					// The loop never breaks, so when several rows match, the one visited last
					// decides the result.
					while(itr.hasNext()){

						Row row = (Row) itr.next();

						// Matches an attribute directly by this CI type row's ATTRIBUTEID and the
						// requested column name.
						Criteria attr_cri = new Criteria(Column.getColumn("Attributes","ATTRIBUTEID"),(Long)row.get("ATTRIBUTEID"),0);
						attr_cri = attr_cri.and(new Criteria(Column.getColumn("Attributes","COLUMNNAME"),columnName,0));
						Row attr_row = dObj.getRow("Attributes",attr_cri);
						if(attr_row!=null){
							try {
								// The stored ATTRIBUTE text is used as a resource key. When no
								// translation can be fetched, the raw text becomes the label.
								toReturn = bnd.getString((String)attr_row.get("ATTRIBUTE"));
							}
							catch (Exception e) {
								toReturn = (String)attr_row.get("ATTRIBUTE");
								continue;
							}
						}else{

							// attribute that is bound to a source field
							Criteria source_cri = new Criteria(Column.getColumn("Attributes","ATTRIBUTEID"),(Long)row.get("ATTRIBUTEID"),0);
							// Keeps only this attribute's row when it carries a SOURCEFIELDID.
							source_cri = source_cri.and(new Criteria(Column.getColumn("Attributes","SOURCEFIELDID"),null,1));
							Row source_row = dObj.getRow("Attributes",source_cri);
							if(source_row!=null){
								Long source_id = (Long)source_row.get("SOURCEFIELDID");
								Criteria srcFld_cri = new Criteria(Column.getColumn("SourceFields","SOURCEFIELDID"),source_id,0);
								// The source field must name both the requested column and the
								// requested table. The same column name under another table does
								// not count.
								srcFld_cri = srcFld_cri.and(new Criteria(Column.getColumn("SourceFields","COLUMNNAME"),columnName,0));
								srcFld_cri = srcFld_cri.and(new Criteria(Column.getColumn("SourceFields","TABLENAME"),tableName,0));
								Row srcFld_row = dObj.getRow("SourceFields",srcFld_cri);
								if(srcFld_row!=null){
									try {
										// The label comes from the attribute, not from the source
										// field, and is translated the same way as above.
										toReturn = bnd.getString((String)source_row.get("ATTRIBUTE"));
									}
									catch (Exception e) {
										toReturn = (String)source_row.get("ATTRIBUTE");
									}
								}
							}
						}	
					}

				}
		// Null when no attribute of the listed CI types resolves to columnName.
		return toReturn;
	}
	
}
