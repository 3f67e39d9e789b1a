package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NetworkDiscoveryThread;
import com.adventnet.servicedesk.asset.discovery.SnmpDataFetcher;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AssetUtil
{
	private static Logger logger;

	public DataObject getWSDetailsForScanNowOption(Long wsId, boolean isHost) throws Exception
	{
		List<String> tablesList = new ArrayList<String>();
		tablesList.add("SystemInfoDomain");
		tablesList.add("SystemInfoNetwork");
		tablesList.add("OsInfo");
		tablesList.add("MemoryInfo");
		tablesList.add("ProcessorInfo");
		tablesList.add("KeyboardInfo");
		tablesList.add("MonitorInfo");
		tablesList.add("SoundCardInfo");
		tablesList.add("Resources");
		tablesList.add("ResourceOwner");
		tablesList.add("Barcodes");
		if(isHost)
		{
			// VMHosts takes the generic WORKSTATIONID join in getHWInfo.
			tablesList.add("VMHosts");
		}
		String[] tableArray = new String[tablesList.size()];
		tablesList.toArray(tableArray);
		DataObject wsDO =  getWorkstationDetails(tableArray,wsId);
		return wsDO;
	}

	/**
	 * Returns all the details about the workstation with all the details for showing the workstation summary.
	 * @param wsId  long  id of the workstation
	 * @return  DataObject
	 * @throws Exception
	 */
	public DataObject getWorkstationInfo(Long wsId) throws Exception
	{
		String[] tableArray = {"SystemInfoDomain", "SystemInfoNetwork", "OsInfo", "MemoryInfo",
				"ProcessorInfo", "KeyboardInfo", "MonitorInfo", "SoundCardInfo","Resources","ResourceLocation","ResourceOwner","ChassisTypes","ComputerGroups","Barcodes"};
		return getWorkstationDetails(tableArray,wsId);
	}

	/**
	 * Returns workstation details based on the tables asked for the workstation with the specified id.
	 * @param tableArray  String[] tables to be fetched.
	 * @param wsId   Long    Id of the workstation
	 * @return  DataObject of the workstation details
	 * @throws Exception
	 */
	private DataObject getWorkstationDetails(String[] tableArray, Long wsId) throws Exception
	{
		// Each further group is fetched as its own query for the same workstation and merged in.
		// These tables are added whatever tableArray asks for.
		DataObject dObject = getHWInfo(tableArray, wsId);
		String[] physicalTables = {"PhysicalDriveInfo", "PortInfo"};
		DataObject physicalDO = getHWInfo(physicalTables, wsId);
		dObject.merge(physicalDO);
		String[] networkTables = {"NetworkInfo", "NetworkDomainInfo"};
		DataObject networkDO = getHWInfo(networkTables, wsId);
		dObject.merge(networkDO);
		String[] usbTables = {"UsbInfo", "MemoryModuleInfo"};
		DataObject usbDO = getHWInfo(usbTables, wsId);
		dObject.merge(usbDO);
		String[] mouseTables = {"MouseInfo", "MultiMediaInfo"};
		DataObject mouseDO = getHWInfo(mouseTables, wsId);
		dObject.merge(mouseDO);
		String[] driveTables = {"DriveInfo", "HardDiskInfo"};
		DataObject driveDO = getHWInfo(driveTables, wsId);
		dObject.merge(driveDO);
		String[] dnsTables = {"NetworkDnsInfo", "PrinterInfo", "SystemADOUInfo"};
		DataObject dnsDO = getHWInfo(dnsTables, wsId);
		dObject.merge(dnsDO);
		String[] agentTables = {"AgentInfo", "UsersAccountInfo"};
		DataObject agentDO = getHWInfo(agentTables, wsId);
		dObject.merge(agentDO);
		return dObject;
	}

	/**
	 * Returns a DataObject for the specified tables for the workstation with specified id.
	 * @param tableArray  Object[] of the Strings containing the table names.
	 * @param wsId  Long  id of the workstation
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getHWInfo(Object[] tableArray, Long wsId) throws Exception
	{
		String baseTableName = "SystemInfo";
		SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTableName));
		sq.addSelectColumn(Column.getColumn("SystemInfo","*"));
		String[] baseColumn = {"WORKSTATIONID"};
		// Each name in tableArray must be a String, or the cast fails. The SystemInfo row is
		// always selected in addition to these tables.
		for(int i=0; i < tableArray.length; i++)
		{
			String table = (String) tableArray[i];
			sq.addSelectColumn(Column.getColumn(table,"*"));
			// The Resources tables match SystemInfo.WORKSTATIONID against their own RESOURCEID
			// column. Every other plain table reuses WORKSTATIONID on both sides.
			if(table.equals("Resources") || table.equals("ResourceLease") || table.equals("ResourceLocation") || table.equals("ResourceOwner"))
			{
				String[] resourceId = {"RESOURCEID"};
				Join j = new Join(baseTable, table, baseColumn, resourceId, 1);
				sq.addJoin(j);
			}
			else if(table.equals("Barcodes"))
			{
				String[] barcodeId = {"BARCODEID"};
				// Barcodes joins from Resources, not SystemInfo, so "Resources" must come earlier
				// in tableArray. ChassisTypes and ComputerGroups below have the same requirement.
				Join j = new Join("Resources", table, barcodeId, barcodeId, 1);
				sq.addJoin(j);
			}
			else if(table.equalsIgnoreCase("VMInfo"))
			{
				String[] hostid = {"HOSTID"};
				Join j = new Join("SystemInfo", table, baseColumn, hostid, 1);
				sq.addJoin(j);
			}
			else if(table.equals("ChassisTypes"))
			{
				sq.addJoin(new Join("Resources","ChassisTypes",new String[]{"CHASSISTYPEID"},new String[]{"ID"},1));
			}
			else if(table.equals("ComputerGroups"))
			{
				// ComputerGroups is reached through two link tables, whose columns are selected as
				// well. Each join depends on the one before it.
				sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
				sq.addSelectColumn(Column.getColumn("ComponentDefinitionComputer", "*"));
				sq.addJoin(new Join("Resources","ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1));
				sq.addJoin(new Join("ComponentDefinition","ComponentDefinitionComputer", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1));
				sq.addJoin(new Join("ComponentDefinitionComputer","ComputerGroups", new String[]{"COMPUTERGROUPID"}, new String[]{"ID"}, 1));
			}
			else
			{
				Join j = new Join(baseTable, table, baseColumn, baseColumn, 1);
				sq.addJoin(j);
			}
		}
		Criteria c = new Criteria(Column.getColumn(baseTableName, "WORKSTATIONID"), wsId, 0);
		sq.setCriteria(c);
		DataObject resultDO = DataAccessUtil.getInstance().get(sq);
		return resultDO;
	}

	/**
	 * Sets the software metering flag in the SoftwareList table for the softwares with the specified ids.
	 * @param swIdArg    String[]  IDs of the software to be set.
	 * @param start  boolean  to set the flag
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject updateSWList(String[] swIdArg, boolean start) throws Exception
	{
		if(swIdArg==null || swIdArg.length == 0)
		{
			return null;
		}
		Long[] swIdList = new Long[swIdArg.length];
		for(int i=0; i < swIdArg.length; i++)
		{
			// A non-numeric id throws NumberFormatException before any database access.
			swIdList[i] = new Long(swIdArg[i]);
		}
		return updateSWList(swIdList, start);
	}

	/**
	 * Sets the software metering flag in the SoftwareList table for the softwares with the specified ids.
	 * @param swIdArg  Long[]  IDs of the software
	 * @param start  boolean value to set the flag
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject updateSWList(Long[] swIdArg, boolean start) throws Exception
	{
		// Null or empty input returns null without touching the database.
		if(swIdArg==null || swIdArg.length == 0)
		{
			return null;
		}
		Criteria c = null;
		for(int i=0; i < swIdArg.length; i++)
		{
			// One equality term is ORed in per id, so duplicate ids just repeat a term.
			Criteria tempC = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swIdArg[i], 0);
			if(c==null)
			{
				c = tempC;
			}
			else
			{
				c = c.or(tempC);
			}
		}
		logger.log(Level.FINE,"Going to fetch data matching the criteria : {0}",c);
		DataObject dObject = DataAccessUtil.getInstance().get("SoftwareList",c);
		// Every fetched SoftwareList row gets the same CURRENTLYMETERED value.
		dObject.set("SoftwareList", "CURRENTLYMETERED",new Boolean(start));
		dObject=ResourcesUtil.getInstance().update(dObject);
		return dObject;
	}

	/**
	 * getHWInfo uses this as the left side of its joins, so it must name the same table as the
	 * query base there.
	 */
	private String baseTable = "SystemInfo";

	public void handleSWMeter(String[] sw) throws Exception
	{
		if(sw == null || sw.length == 0)
		{
			return;
		}
		Long[] swId = new Long[sw.length];
		for(int i=0; i < sw.length; i++)
		{
			// Ids are parsed and passed on; a non-numeric entry throws NumberFormatException.
			swId[i] = new Long(sw[i]);
		}
		handleSWMeter(swId);
	}

	public void handleSWMeter(Long[] sw) throws Exception
	{}

	public void getSWMeter(List criteria) throws Exception
	{
		logger.log(Level.FINE,"Software Metering data fetching invoked.");
		Criteria c = null;
		Criteria swC = null;
		String tableName = "SystemInfo";
		String cumulativeTableName = "SWMeter";
		if(criteria!=null)
		{
			int length = criteria.size();
			Column column = Column.getColumn(tableName,"WORKSTATIONID");
			Column column1 = Column.getColumn(cumulativeTableName, "WORKSTATIONID");
			for(int i=0; i<length; i++)
			{
				// Each element must be a Long workstation id, or the cast fails. The same ids
				// filter both SystemInfo (c) and SWMeter (swC).
				Long wsId = (Long) criteria.get(i);
				Criteria c1 = new Criteria(column, wsId, 0);
				if(c==null)
				{
					c = c1;
				}
				else
				{
					c = c.or(c1);
				}
				Criteria swC1 = new Criteria(column1, wsId, 0);
				if(swC==null)
				{
					swC = swC1;
				}
				else
				{
					swC = swC.or(swC1);
				}
			}
		}

		DataObject dObject = DataAccessUtil.getInstance().get(tableName, c);
		Iterator iterator = dObject.getRows(tableName);
		SnmpDataFetcher sdf = SnmpDataFetcher.getInstance();
		sdf.init(NetworkDiscoveryThread.AGENTPORT);
		DataObject cumulativeDO = DataAccessUtil.getInstance().get(cumulativeTableName, swC);
		while(iterator.hasNext())
		{
			Row row = (Row) iterator.next();
			String wsName = (String) row.get("WORKSTATIONNAME");
			Long wsId = (Long) row.get("WORKSTATIONID");
			logger.log(Level.FINE,"Software Metering data fetching invoked for {0}",wsName);
			DataObject tempDO = null;
			try
			{
				// A workstation whose fetch throws ServiceDeskException, or which returns no data,
				// is skipped without stopping the others.
				tempDO = sdf.getSWMeter(wsName);
			}
			catch(ServiceDeskException ae)
			{
				continue;
			}
			if(tempDO.isEmpty())
			{
				continue;
			}
			String historyTableName = "SWMeterHistory";
			// The workstation id is stamped on every SWMeterHistory row before the add, because
			// the fetched data is keyed only by workstation name.
			tempDO.set(historyTableName, "WORKSTATIONID", wsId);
			// History rows are stored at once for each workstation, but the cumulative SWMeter
			// totals are written only by the single update at the end. An exception that is not a
			// ServiceDeskException leaves stored history without matching totals.
			tempDO = ResourcesUtil.getInstance().add(tempDO);
			Iterator tempIterator = tempDO.getRows(historyTableName);
			while(tempIterator.hasNext())
			{
				Row tempRow = (Row) tempIterator.next();
				Long swId = (Long) tempRow.get("SOFTWAREID");
				Long startTime = (Long) tempRow.get("SWSTARTTIME");
				Long endTime = (Long) tempRow.get("SWENDTIME");
				// Each history entry adds its run length to SWMETER. For example, start 1000 and
				// end 4000 add 3000 to the stored total.
				long time = endTime.longValue() - startTime.longValue();
				// This reuses c. The SystemInfo fetch has already consumed its workstation filter.
				c = new Criteria(Column.getColumn(cumulativeTableName, "SOFTWAREID"), swId, 0);
				Criteria c1 = new Criteria(Column.getColumn(cumulativeTableName, "WORKSTATIONID"), wsId, 0);
				c = c.and(c1);
				// cumulativeDO is fetched once before the loop, so a row added here for one
				// history entry is found by later entries for the same software and workstation.
				// Their times add up in that single row.
				Iterator localIterator = cumulativeDO.getRows(cumulativeTableName, c);
				if(localIterator.hasNext())
				{
					Row meterRow = (Row) localIterator.next();
					Long cumulativeTime = (Long) meterRow.get("SWMETER");
					long currentValue = cumulativeTime.longValue();
					cumulativeTime = new Long(currentValue + time);
					meterRow.set("SWMETER", cumulativeTime);
					cumulativeDO.updateRow(meterRow);
				}
				else
				{
					Row meterRow = new Row(cumulativeTableName);
					meterRow.set("SOFTWAREID", swId);
					meterRow.set("WORKSTATIONID", wsId);
					meterRow.set("SWMETER", new Long(time));
					cumulativeDO.addRow(meterRow);
				}
			}
		}
		logger.log(Level.FINE,"The DB is going to be updated with SW metering : {0}",cumulativeDO);
		ResourcesUtil.getInstance().update(cumulativeDO);
	}


	/**
	 * Returns the details about the user using the specified workstation having specified id.
	 * @param wsId  long id of the workstation.
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getUserInfoForWS(Long wsId) throws Exception
	{
		Row row = new Row("SystemInfo");
		row.set("WORKSTATIONID", wsId);
		// The lookup is keyed by a SystemInfo row holding only WORKSTATIONID.
		DataObject dObject = DataAccessUtil.getInstance().getForPersonality("SystemUserInfo", row);
		return dObject;
	}

	/**
	 * Returns user details for the given user id
	 * @param userId  long id of the user
	 * @return  DataObject of user details
	 * @throws Exception
	 */
	public DataObject getUserInfo(Long userId) throws Exception
	{
		String tableName = "AaaUser";
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, "USER_ID"));
		sq.addSelectColumn(Column.getColumn(tableName, "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
		String[] baseTable = {"USER_ID"};
		Join j1 = new Join(tableName, "AaaUserContactInfo", baseTable, baseTable, 1);
		sq.addJoin(j1);
		baseTable = new String[] {"CONTACTINFO_ID"};
		// This join starts from AaaUserContactInfo and so must come after j1. The local baseTable
		// array hides the field of the same name.
		Join j2 = new Join("AaaUserContactInfo", "AaaContactInfo", baseTable, baseTable, 1);
		sq.addJoin(j2);
		Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
		sq.setCriteria(c);
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		return dObject;
	}

	/**
	 * Returns the string representation for the operation
	 * @param operation  int  code of the operation
	 * @return String naming the operation
	 */
	public String getOperationString(int operation)
	{
		String returnStr = null;
		// Codes 1, 2 and 3 map to Insert, Update and Delete. Any other code gets a fixed text,
		// never null.
		if(operation == 1)
			returnStr = "Insert";
		else if(operation == 3)
			returnStr = "Delete";
		else if(operation == 2)
			returnStr = "Update";
		else
			returnStr = "UnKnown Operation";
		return returnStr;
	}

	/**
	 * Adds the specified success message to the request.
	 * @param request  HttpServletRequest
	 * @param message   String
	 * @throws Exception
	 */
	public static void addSuccessMessage(HttpServletRequest request, String message) throws Exception
	{
		// The localized sdp.success text is prefixed with no separator. Each call replaces the
		// previous message on the request.
		request.setAttribute("operation_success",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success") + message);
	}

	/**
	 * Adds the specified failure message to the request.
	 * @param request  HttpServletRequest
	 * @param message   String
	 */
	public static void addFailureMessage(HttpServletRequest request, String message)
	{
		// These prefixes are literal, not localized.
		request.setAttribute("operation_failed", "FAILURE : " + message);
	}

	/**
	 * Adds the specified information to the request.
	 * @param request  HttpServletRequest
	 * @param message    String
	 */
	public static void addInfoMessage(HttpServletRequest request, String message)
	{
		request.setAttribute("operation_info", "INFO : " + message);
	}

	/**
	 * Returns the id of the workstation having the specified name.
	 * @param nodeName  String  name of the workstation
	 * @return  Long     id of the workstation
	 * @throws Exception
	 */
	public Long getWSId(String nodeName) throws Exception
	{
		// The name is tried first. The IP address in NetworkInfo is used only when no workstation
		// name matches. The first matching row wins, and null is returned when neither matches.
		Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), nodeName, 2,false);
		DataObject dObject = DataAccessUtil.getInstance().get("SystemInfo", c);
		Long id = null;
		if(dObject.isEmpty())
		{
			//Check for Network Ip Address
			c = new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), nodeName, 12);
			dObject = DataAccessUtil.getInstance().get("NetworkInfo", c);
			if(!dObject.isEmpty())
			{
				id = (Long) dObject.getFirstRow("NetworkInfo").get("WORKSTATIONID");
			}
		}
		else
		{
			id = (Long) dObject.getFirstRow("SystemInfo").get("WORKSTATIONID");
		}
		return id;
	}

	/**
	 * Returns select query to fetch domain details.
	 * @return SelectQuery
	 */
	public SelectQuery getDomainInfoQuery() throws Exception
	{
		String tableName = "DomainInfo";
		String tableName1 = "SDActiveDirectoryInfo";
		String tableName2 = "DomainLoginInfo";
		String tableName3 = "PasswordInfo";
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
		sq.addSelectColumn(Column.getColumn(tableName, "COMMENTS"));
		sq.addSelectColumn(Column.getColumn(tableName, "DOMAINNAME"));
		sq.addSelectColumn(Column.getColumn(tableName, "DISCOVERYSTATUS"));
		sq.addSelectColumn(Column.getColumn(tableName, "ISPUBLIC"));
		sq.addSelectColumn(Column.getColumn(tableName1, "AD_ID"));
		sq.addSelectColumn(Column.getColumn(tableName1, "DOMAIN_ID"));
		sq.addSelectColumn(Column.getColumn(tableName1, "SERVER_NAME"));
		sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINID"));
		sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINLOGINNAME"));
		sq.addSelectColumn(Column.getColumn(tableName2, "PASSWORDID"));
		sq.addSelectColumn(Column.getColumn(tableName3, "PASSWORDID"));
		sq.addSelectColumn(Column.getColumn(tableName3, "DOMAINPASSWORD"));
		String[] baseColumns = {"DOMAINID"};
		// SDActiveDirectoryInfo names its key DOMAIN_ID, unlike DOMAINID in the other tables.
		String[] referenceColumns = {"DOMAIN_ID"};
		Join j1 = new Join(tableName, tableName1, baseColumns, referenceColumns, 1);
		sq.addJoin(j1);
		Join j2 = new Join(tableName, tableName2, baseColumns, baseColumns, 1);
		sq.addJoin(j2);
		baseColumns = new String[] {"PASSWORDID"};
		// PasswordInfo hangs off DomainLoginInfo, so this join must follow j2. No criteria are set
		// here; callers add their own.
		Join j3 = new Join(tableName2, tableName3, baseColumns, baseColumns, 1);
		sq.addJoin(j3);
		return sq;
	}

	/**
	 * Returns details about the domain having the specified id.
	 * @param domainId  Long  id of the domain
	 * @return DataObject
	 */
	public DataObject getDomainInfo(Long domainId) throws Exception
	{
		DataObject dObject = null;
		List tableNames = new ArrayList();
		tableNames.add("DomainInfo");
		tableNames.add("SDActiveDirectoryInfo");
		tableNames.add("DomainLoginInfo");
		tableNames.add("PasswordInfo");
		// The four table names are both the cache key and the table set for slicing out one
		// domain.
		DataObject domconfDO = (DataObject) CacheManager.getCacheRepository().getFromCache("DOMAINS_CONF", tableNames, true);
		if(domconfDO==null)
		{
			SelectQuery sq = getDomainInfoQuery();
			domconfDO = DataAccessUtil.getInstance().get(sq);
			// Only a result holding DomainInfo rows is cached, so an empty domain table is queried
			// again on every call.
			if(domconfDO.containsTable("DomainInfo"))
			{
				CacheManager.getCacheRepository().addToCache("DOMAINS_CONF", domconfDO, tableNames);
			}
		}
		if(domconfDO.containsTable("DomainInfo"))
		{
			if(domainId!=null)
			{
				Criteria c = new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, 0);
				dObject = domconfDO.getDataObject(tableNames, domconfDO.getRow("DomainInfo", c));
			}
			else
			{
				// A null id returns the whole cached DataObject with all domains. The method
				// returns null whenever no DomainInfo rows exist.
				dObject = domconfDO;
			}
		}
		return dObject;
	}

	/**
	 * Returns details about the domain having the specified name.
	 * @param domainName  String  name of the domain
	 * @return DataObject
	 */
	public DataObject getDomainInfo(String domainName) throws Exception
	{
		// This overload bypasses the cache and always queries. A null name returns every domain.
		SelectQuery sq = getDomainInfoQuery();
		if(domainName!=null)
		{
			Criteria c = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, 2,false);
			sq.setCriteria(c);
		}
		logger.log(Level.FINE,"SelectQuery to fetch domain details : {0}",sq);
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		return dObject;
	}

	/**
	 * Returns all the domain details
	 * @throws Exception
	 * @return TreeMap
	 */
	public TreeMap getAllDomainInfo() throws Exception
	{
		// This is a typed local because a bare null literal would be ambiguous between the Long
		// and String overloads.
		Long id = null;
		DataObject dObject = this.getDomainInfo(id);
		return getDomainTree(dObject);
	}

	/**
	 * Returns TreeMap with the domain details for login
	 * @param dObject
	 * @return
	 */
	public TreeMap getDomainTree(DataObject dObject) throws Exception
	{
		// the domain data holds passwords, so only its emptiness is logged
		logger.log(Level.FINE,"Domain info empty : {0}",dObject==null || dObject.isEmpty());
		// The map is keyed by domain name in AlphabeticSortImpl order. A repeated name replaces
		// the earlier form.
		TreeMap tm = new TreeMap(new AlphabeticSortImpl());
		if(dObject==null || dObject.isEmpty())
		{
			return tm;
		}
		Iterator domains = dObject.getRows("DomainInfo");
		while(domains.hasNext())
		{
			Row row = (Row) domains.next();
			String domainName = (String) row.get("DOMAINNAME");
			Long domainId = (Long) row.get("DOMAINID");
			CommonListForm clf = new CommonListForm();
			try
			{
				Row loginRow = dObject.getFirstRow("DomainLoginInfo", row);
				String loginName = (String) loginRow.get("DOMAINLOGINNAME");
				// The login name goes into the form's id and the password into its name.
				clf.setId(loginName);
				Long passwordId = (Long) loginRow.get("PASSWORDID");
				Row passRow = new Row("PasswordInfo");
				passRow.set("PASSWORDID", passwordId);
				try
				{
					// If this lookup throws, passRow stays the probe row that holds only
					// PASSWORDID.
					passRow = dObject.getFirstRow("PasswordInfo", passRow);
				}
				catch(DataAccessException dae1)
				{
					logger.log(Level.SEVERE,"No password row present for the domain : {0}",domainName);
				}
				String password = (String) passRow.get("DOMAINPASSWORD");
				clf.setName(password);
			}
			catch(DataAccessException dae)
			{
				// A domain without a login row is still put in the map with an empty form.
				logger.log(Level.SEVERE,"No login row present for the domain : {0}",domainName);
			}
			tm.put(domainName,clf);
		}
		return tm;
	}

	/**
	 * Returns the domain details for login
	 * @return
	 * @throws Exception
	 */
	public TreeMap getAllDomainForLogin() throws Exception
	{
		// Defaults to public domains only.
		return this.getAllDomainForLogin(true);
	}

	public TreeMap getAllDomainForLogin(boolean onlyPublic) throws Exception
	{
		Long id = null;
		SelectQuery sq = this.getAllDomainForLoginSQL(onlyPublic);
		logger.log(Level.FINE,"SelectQuery to fetch domain details : {0}",sq);
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.FINE,"Details of the domain : {0}",dObject);
		TreeMap tm = new TreeMap(new AlphabeticSortImpl());
		if(dObject.isEmpty())
		{
			return tm;
		}
		Iterator domains = dObject.getRows("DomainInfo");
		while(domains.hasNext())
		{
			Row row = (Row) domains.next();
			String domainName = (String) row.get("DOMAINNAME");
			Long domainId = (Long) row.get("DOMAINID");
			CommonListForm clf = new CommonListForm();
			// Login listing needs only names, so each form is left empty.
			tm.put(domainName,clf);
		}
		return tm;
	}

	/**
	 * Returns select query for getting domain details for login.
	 * @param onlyPublic
	 * @return
	 * @throws Exception
	 */
	public SelectQuery getAllDomainForLoginSQL(Boolean onlyPublic) throws Exception
	{
		String tableName = "DomainInfo";
		String tableName1 = "SDActiveDirectoryInfo";
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
		sq.addSelectColumn(Column.getColumn(tableName, "DOMAINNAME"));
		// A null onlyPublic fails on unboxing here. false adds no criteria and lists every domain.
		if(onlyPublic)
		{
			Boolean isPublic = Boolean.TRUE;
			Criteria c = new Criteria(Column.getColumn("DomainInfo", "ISPUBLIC"), isPublic, 0);
			sq.setCriteria(c);
		}
		return sq;
	}

	/**
	 * Returns details about the other domains except the one having the specifies id.
	 * @param domainId  Long  Id of the domain
	 * @return DataObject having the details about the other domains
	 * @throws Exception
	 */
	public DataObject getOtherDomains(Long domainId) throws Exception
	{
		Criteria c = new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, 1);
		DataObject dObject = DataAccessUtil.getInstance().get("DomainInfo", c);
		logger.log(Level.FINE,"Other domains : {0}",dObject);
		return dObject;
	}
}
