package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssetUtil
  {
	private static Logger logger;
	
	/**
	 * Locale.US keeps '.' as the decimal separator in every server locale. The pattern always
	 * gives two decimals and no grouping, e.g. 1234.5 becomes "1234.50". A null number returns
	 * "0.0", with one decimal.
	 */
	public String getNumberInDecimalFormat(Double number) throws Exception
	{
		if(number != null)
		{
			DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
			NumberFormat nf = new DecimalFormat("###############0.00",dfs);							
			return nf.format(new Double(number.toString()));
		}
		else
		{
			return "0.0";
		}
	}	
	
	public List getVMDataForView(DataObject vmsData) throws Exception
	{
		Row vmRow;
		Iterator vmRowItr = vmsData.getRows("VMInfo");
		int count = 0;
		double totalMemShares = 0;
		double totalCPUShares = 0;
		// The first pass only sums the shares, because the percentages in the second pass need the
		// full totals first.
		while(vmRowItr.hasNext())
		{
			count++;
			vmRow = (Row) vmRowItr.next();
			Integer memoryShares = (Integer) vmRow.get("MEMORYSHARES");
			if(memoryShares != null)
			{
				totalMemShares = totalMemShares + memoryShares.intValue(); 
			}
			Integer cpuShares = (Integer) vmRow.get("CPUSHARES");
			if(cpuShares != null)
			{
				totalCPUShares = totalCPUShares + cpuShares.intValue(); 
			}
		}
		// Formats percentages as whole numbers with US separators.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(0);
		nf.setMinimumFractionDigits(0);
		
		Row sysInfo = vmsData.getRow("SystemInfo");
		Boolean isHyperV = false;
		if(sysInfo != null)
		{
			Long wsId = (Long)sysInfo.get("WORKSTATIONID");
			Long vmHostServerTypeId = AssetUtil.getInstance().getVMHostsServerTypeId(wsId);
			if(vmHostServerTypeId != null && vmHostServerTypeId.longValue() == AssetUtil.getInstance().getVMServerTypeId("HyperV").longValue())
			{				
				isHyperV = true;
			}
		}
		
		List vms = new ArrayList();
		// Fetches the rows again because the first pass used up the iterator.
		vmRowItr = vmsData.getRows("VMInfo");
		while(vmRowItr.hasNext())
		{
			Properties vmProp = new Properties();
			vmRow = (Row) vmRowItr.next();
			String name = "";
			String vmName = "";
			String os = "";
			String memReservation = "";
			String memLimit = "";
			String memShares = "";
			String memSharesLevel = "";
			String memSharesPercent = "";
			
			String cpuReservation = "";
			String cpuLimit = "";
			String cpuShares = "";
			String cpuSharesLevel = "";
			String cpuSharesPercent = "";
			
			Long vmId = (Long) vmRow.get("WORKSTATIONID");
			
			Criteria resource_VmsCriteria = new Criteria(Column.getColumn("RESOURCES_VMS","RESOURCEID"),vmId,0);
			// Every VMInfo row needs a matching RESOURCES_VMS row. If one is missing, the next
			// line throws.
			Row resourceRow = vmsData.getRow("RESOURCES_VMS",resource_VmsCriteria);
			name = (String)resourceRow.get("RESOURCENAME");
			Long resourceId = (Long)resourceRow.get("RESOURCEID");
			
			Row osRow = vmsData.getRow("OsInfo",new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), vmId, 0));
			logger.log(Level.INFO, "osRow : "+osRow);
			if(osRow != null)
			{
				os = (String)osRow.get("OSNAME");
			}
			
			vmName = (String)vmRow.get("VMNAME");
			if(vmName == null)
			{
				vmName = "-";
			}
			
			Long memoryReservation = (Long) vmRow.get("MEMORYRESERVATION");
			if(memoryReservation != null)
			{
				memReservation = memoryReservation.toString();				
			}
			Long memoryLimit = (Long) vmRow.get("MEMORYLIMIT");
			if(memoryLimit != null)
			{
				// A stored limit of -1 is shown as "Unlimited".
				if(memoryLimit.longValue() == -1)
				{
					memLimit = "Unlimited";
				}
				else
				{
					memLimit = memoryLimit.toString();		
				}
						
			}
			Integer memoryShares = (Integer) vmRow.get("MEMORYSHARES");
			if(memoryShares != null)
			{
				memShares = memoryShares.toString();
				// This is the share of the total over all VMs, floored to a whole number. For
				// example, 1000 shares out of 4000 gives 25.0, shown as "25". If every VM has 0
				// shares, 0/0 is NaN and the int cast turns it into 0.
				double memoryPercentage = ((new Double(memoryShares.intValue()) * 100) / totalMemShares);
				memSharesPercent = nf.format((int)Math.floor(memoryPercentage));
			}
			memSharesLevel = (String) vmRow.get("MEMORYSHARESLEVEL");
			
			Long cpulReservation = (Long) vmRow.get("CPURESERVATION");
			Long cpulLimit = (Long) vmRow.get("CPULIMIT");
			
			// For Hyper-V hosts, the percentage columns replace the CPU reservation and limit read
			// above. Both columns must be non-null here or the unboxing throws.
			if(isHyperV)
			{
				Integer cpuReserv = (Integer)vmRow.get("CPURESERVATIONINPERCENTAGE");
				Integer cpuLim = (Integer)vmRow.get("CPULIMITINPERCENTAGE");
				cpulReservation = cpuReserv.longValue();
				cpulLimit = cpuLim.longValue();
			}			
			if(cpulReservation != null)
			{
				cpuReservation = cpulReservation.toString();
			}
			if(cpulLimit != null)
			{
				if(cpulLimit.longValue() == -1)
				{
					cpuLimit = "Unlimited";
				}
				else
				{
					cpuLimit = cpulLimit.toString();
				}				
			}
			Integer cpulShares = (Integer) vmRow.get("CPUSHARES");
			if(cpulShares != null)
			{
				cpuShares = cpulShares.toString();
				double cpuPercentage = ((new Double(cpulShares.intValue()) * 100) / totalCPUShares);
				cpuSharesPercent = nf.format((int)Math.floor(cpuPercentage));
			}
			cpuSharesLevel = (String) vmRow.get("CPUSHARESLEVEL");
			// Every field reaches the view as "-" when it is null or empty, so each key is always
			// present.
			if(name != null && (!name.equals("")))
			{
				vmProp.put("Name",name);
			}
			else
			{
				vmProp.put("Name","-");
			}
			
			if(vmName != null && (!vmName.equals("")))
			{
				vmProp.put("VMName",vmName);
			}
			else
			{
				vmProp.put("VMName","-");
			}
			
			if(os != null && !os.equals(""))
			{
				vmProp.put("OS",os);
			}
			else
			{
				vmProp.put("OS","-");
			}
			if(memReservation != null && !memReservation.equals(""))
			{
				vmProp.put("Memory_Reservation",memReservation);
			}
			else
			{
				vmProp.put("Memory_Reservation","-");
			}
			if(memLimit != null && !memLimit.equals(""))
			{
				vmProp.put("Memory_Limit",memLimit);
			}
			else
			{
				vmProp.put("Memory_Limit","-");
			}
			if(memShares != null && !memShares.equals(""))
			{
				vmProp.put("Memory_Shares",memShares);
			}
			else
			{
				vmProp.put("Memory_Shares","-");
			}
			if(memSharesLevel != null && !memSharesLevel.equals(""))
			{
				vmProp.put("Memory_Shares_Level",memSharesLevel);
			}
			else
			{
				vmProp.put("Memory_Shares_Level","-");
			}
			if(memSharesPercent != null && !memSharesPercent.equals(""))
			{
				vmProp.put("Memory_Shares_Percent",memSharesPercent);
			}
			else
			{
				vmProp.put("Memory_Shares_Percent","-");
			}
			if(cpuReservation != null && !cpuReservation.equals(""))
			{
				vmProp.put("CPU_Reservation",cpuReservation);
			}
			else
			{
				vmProp.put("CPU_Reservation","-");
			}
			if(cpuLimit != null && !cpuLimit.equals(""))
			{
				vmProp.put("CPU_Limit",cpuLimit);
			}
			else
			{
				vmProp.put("CPU_Limit","-");
			}
			if(cpuShares != null && !cpuShares.equals(""))
			{
				vmProp.put("CPU_Shares",cpuShares);
			}
			else
			{
				vmProp.put("CPU_Shares","-");
			}
			if(cpuSharesLevel != null && !cpuSharesLevel.equals(""))
			{
				vmProp.put("CPU_Shares_Level",cpuSharesLevel);
			}
			else
			{
				vmProp.put("CPU_Shares_Level","-");
			}
			if(cpuSharesPercent != null && !cpuSharesPercent.equals(""))
			{
				vmProp.put("CPU_Shares_Percent",cpuSharesPercent);
			}
			else
			{
				vmProp.put("CPU_Shares_Percent","-");
			}
			
			if(resourceId != null)
			{
				// The guest link is added only when a resource id exists. It is the one key that
				// can be absent.
				vmProp.put("Guest_link","ViewWSDetails.do?wsId="+resourceId.toString());
			}				
			vms.add(vmProp);
		}
		return vms;
	}
	
	public DataObject getSystemDetails(Long wsId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
		sq.addSelectColumn(Column.getColumn("SystemInfo", "*"));
		sq.addSelectColumn(Column.getColumn("UsersAccountInfo", "*"));

		String[] baseColumn = { "WORKSTATIONID" };
		// Each system row is fetched together with its UsersAccountInfo rows, joined on
		// WORKSTATIONID.
		Join j = new Join("SystemInfo", "UsersAccountInfo", baseColumn, baseColumn, 1);
		sq.addJoin(j);

		Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, 0);
		sq.setCriteria(c);

		DataObject resultDO = DataAccessUtil.getInstance().get(sq);
		return resultDO;
	}

	
	/**
	 * Deletes in batches of at most 10000 values per criteria. For example, 25000 values give
	 * three deletes of 10000, 10000 and 5000, copied from offsets 0, 10000 and 20000. An empty
	 * array deletes nothing, and a null array throws.
	 */
	public void splitDeleteQuery(String tableName,String columnName,Object[] objArray,int comparator,boolean caseSensitive) throws Exception{
		
		int totalCount  = objArray.length;
		int limit = 10000;
		int itr = 0;
		while(totalCount > 0){
			int countInQuery = totalCount > limit ? limit : totalCount;
			totalCount = totalCount - countInQuery;
			Object[] objarrayDel = new Object[countInQuery];
			int beginIndex = limit * itr;
			itr++;
			System.arraycopy(objArray, beginIndex, objarrayDel,0, countInQuery);
			Criteria cr = new Criteria(Column.getColumn(tableName, columnName), objarrayDel,comparator,caseSensitive);			
			ResourcesUtil.getInstance().delete(cr);
		}
	}
	
	public boolean isLicenseExist(Long siteId) throws Exception
	{
		boolean isLicenseExist=false;
		SelectQuery sq1 = new SelectQueryImpl(Table.getTable("ResourceLocation"));
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		Column dc = new DerivedColumn("RESOURCEID", sqImpl);
		// Matches the site's ResourceLocation rows against the RESOURCEID subquery on
		// SoftwareLicenses. Any returned row makes the result true.
		Criteria slCri = new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"), dc, 8);
		Criteria siteCri = new Criteria(Column.getColumn("ResourceLocation","SITEID"), siteId, 0);
		sq1.setCriteria(slCri.and(siteCri));
		sq1.addSelectColumn(Column.getColumn("ResourceLocation","RESOURCEID"));				
		DataObject slDO = DataAccessUtil.getInstance().get(sq1);
		if (!slDO.isEmpty() && slDO.containsTable("ResourceLocation"))
		{
			isLicenseExist=true;
		}	
		return isLicenseExist;
	}
		
	public Boolean isDefaultProductType(Long productTypeId) throws Exception
	{
		Criteria cri = new Criteria(Column.getColumn("InternalComponentType","COMPONENTTYPEID"),productTypeId,0);
		DataObject dObj = DataAccessUtil.getInstance().get("InternalComponentType",cri);
		// True only when the id has a row in InternalComponentType.
		return dObj.containsTable("InternalComponentType");
	}
	
	public String getEditedProductType(String productTypeName) throws Exception
	{
		DataObject typeDO = getAllComponentTypes();
		// Looks up the internal type by name, ignoring case, then returns the ComponentType name
		// stored for the same id.
		Criteria cri = new Criteria(Column.getColumn("InternalComponentType","COMPONENTTYPENAME"),productTypeName,0,false);
		Long componentypeId = (Long) typeDO.getValue("InternalComponentType","COMPONENTTYPEID",cri);
	
		cri = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),componentypeId,0);
		String Type = (String) typeDO.getValue("ComponentType","COMPONENTTYPENAME",cri);
		return Type;
	}
	/**
	 * The class is looked up by name at run time, so nothing here depends on it at compile time.
	 * getInstance is static, so the target passed to invoke is ignored. Any failure is printed and
	 * null is returned.
	 */
	private static Object invokeConsoleAgentMethod(String methodName, Class[] partypes,Object[] arglist) {
		Object toReturn = null;
		try
		  {
		    Class consoleAgentClass = Class.forName("com.adventnet.console.agent.ConsoleAgent");
		    Method getInstanceMethod = consoleAgentClass.getMethod("getInstance");
		    Object o = getInstanceMethod.invoke(consoleAgentClass);
		    Method consoleAgentMethodToBeInvoked = consoleAgentClass.getMethod(methodName, partypes);
		    toReturn = consoleAgentMethodToBeInvoked.invoke(o, arglist);
		  }
		catch(Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}
	
	  /**
	   * A null or blank category returns null without calling the console agent. Null is also
	   * returned if the call fails or gives nothing.
	   */
	  public static Properties getLicCategProps(final String category){
		  Properties toReturn = null;
		  if(category!=null && !category.trim().equals("")){
			  try{
				  Class[] partypes = new Class[] {String.class};
				  Object[] arglist = new Object[] {new String(category)};
				  Object obj = AssetUtil.invokeConsoleAgentMethod("getLicCategProps",partypes,arglist);
				  toReturn = obj != null ? (Properties) obj : null;
			  }catch(Exception e){
				  e.printStackTrace();
			  }
		  }
		  return toReturn;
	  }
	  
	  /**
	   * A tag is valid only if it is absent from InvalidServiceTagList, compared
	   * case-insensitively. A null tag or a lookup failure gives false.
	   */
	  public boolean isValidServiceTag(String serviceTag){
		  boolean isValidServiceTag = false;
		  if(serviceTag!=null){
			  logger.log(Level.FINE,"serviceTag : {0}",serviceTag);
			  try {
				  Criteria c = new Criteria(Column.getColumn("InvalidServiceTagList", "SERVICETAG"),serviceTag,0,false);
				  String tmpStr = (String)DBUtilities.getInstance().getResultObject("InvalidServiceTagList", c, "SERVICETAG");
				  if(tmpStr==null){
					  isValidServiceTag =true;
				  }else {
					  logger.log(Level.FINE,"serviceTag - {0}  is present in the DB",serviceTag);
				  }
			  }catch(Exception e){
				  logger.log(Level.SEVERE,"Exception while processing ServiceTag - {0}",serviceTag);
				  e.printStackTrace();
			  }
		  }
		  return isValidServiceTag;
	  }
	  
	  /**
	   * Deletes only the conflict rows that match both the scanned and the received workstation
	   * id.
	   */
	  public void removeEntryFromPOConflictWS(Long scannedWSId, Long poReceivedWSId) throws Exception{
		  Criteria criteria = new Criteria(Column.getColumn("POConflictWS", "SCANNEDWSID"),scannedWSId,0);
		  criteria = criteria.and(Column.getColumn("POConflictWS", "RECEIVEDWSID"),poReceivedWSId,0);
		  ResourcesUtil.getInstance().delete(criteria);
	  }
	  
	  public DataObject getOsTypesDO() throws Exception
	  {
		  // On a cache miss the query is run and cached under "OSTYPES", with OSType listed as its
		  // table. Callers rely on the USAGE_ORDER sort for matching precedence.
		  DataObject osTypeDO = (DataObject)CacheUtil.getFromCache("OSTYPES");
		  if(osTypeDO == null)
		  {
			  SelectQuery osTypeSQ = new SelectQueryImpl(Table.getTable("OSType"));			  
			  osTypeSQ.addSelectColumn(Column.getColumn("OSType", "*"));
			  osTypeSQ.addSortColumn(new SortColumn(Column.getColumn("OSType", "USAGE_ORDER"), true));
			  osTypeDO = DataAccessUtil.getInstance().get(osTypeSQ);
			  ArrayList tableNames = new ArrayList(1);
			  tableNames.add("OSType");
			  CacheManager.getCacheRepository().addToCache("OSTYPES", osTypeDO, tableNames);
		  }		  
		  return osTypeDO;
	  }
	  
	  public Hashtable getOsTypeList() throws Exception
	  {
		  Hashtable osTypeMap = new Hashtable();
		  
		  DataObject osTypeDO = getOsTypesDO();
		  if(osTypeDO != null && osTypeDO.containsTable("OSType"))
		  {
			Iterator itr = osTypeDO.getRows("OSType");
			while(itr.hasNext())
			{
				Row osTypeRow = (Row)itr.next();
				Long osTypeId = (Long)osTypeRow.get("OSTYPEID");
				String osType = (String)osTypeRow.get("OSTYPE");
				osTypeMap.put(osTypeId, osType);
			}
		  }
		  return osTypeMap;
	  }
	  
	  /**
	   * PATTERN holds comma-separated regular expressions. Each one is matched case-insensitively
	   * anywhere in osName. Rows are tried in USAGE_ORDER, and the first match wins, so a broad
	   * pattern earlier in that order hides later types. A regex cannot contain a comma, and a
	   * null PATTERN throws. A null osName returns null.
	   */
	  public Long getOSTypeId(String osName) throws Exception
	  {
		  logger.log(Level.FINE,"osName {0}",osName);
		  Long osTypeId = null;
		  if(osName != null)
		  {
			  DataObject osTypesDO = getOsTypesDO();
			  if(osTypesDO != null && osTypesDO.containsTable("OSType"))
			  {
				  Iterator itr = osTypesDO.getRows("OSType");
				  while(itr.hasNext())
				  {
					  Row osTypeRow = (Row)itr.next();
					  String patternStr = (String)osTypeRow.get("PATTERN");
					  StringTokenizer tok = new StringTokenizer(patternStr,",");
					  
					  while(tok.hasMoreTokens())
					  {
						  String tokStr = tok.nextToken();
						  Pattern pat = Pattern.compile(tokStr,Pattern.CASE_INSENSITIVE);
						  
						  Matcher m1 = pat.matcher(osName);
						  if(m1.find())
						  {
							  osTypeId = (Long)osTypeRow.get("OSTYPEID");
							  break;
						  }
					  }
					  if(osTypeId != null)
					  {
						  break;
					  }					  
				  }				  
			  }
		  }
		  logger.log(Level.FINE,"osTypeId {0}",osTypeId);
		  return osTypeId;		  		  
	  }
	  
	  public DataObject getRDSMethodsDO() throws Exception
	  {
		  // Same caching scheme as the OS types, here with all three joined tables listed.
		  DataObject rdsDO = (DataObject)CacheUtil.getFromCache("RDS_METHODS");
		  if(rdsDO == null)
		  {
			  SelectQuery sq = new SelectQueryImpl(Table.getTable("RdsMethods"));
			  
			  Join join1 = new Join("RdsMethods", "RdsCommands", new String[]{"RDSID"}, new String[]{"RDSID"}, 1);
		      Join join2 = new Join("RdsCommands", "RdsTargetOS", new String[]{"RDSCOMMANDID"}, new String[]{"RDSCOMMANDID"}, 1);

		      sq.addJoin(join1);
		      sq.addJoin(join2);

		      sq.addSelectColumn(Column.getColumn("RdsMethods", "*"));
		      sq.addSelectColumn(Column.getColumn("RdsCommands", "*"));
		      sq.addSelectColumn(Column.getColumn("RdsTargetOS", "*"));
		      
		      // Sorted so that methods without the JRE plugin flag come first, then by name.
		      sq.addSortColumn(new SortColumn(Column.getColumn("RdsMethods", "ISJREPLUGINREQUIRED"), true));
		      sq.addSortColumn(new SortColumn(Column.getColumn("RdsMethods", "NAME"), true));

		      rdsDO = DataAccessUtil.getInstance().get(sq);
		      ArrayList tableNames = new ArrayList(3);
			  tableNames.add("RdsMethods");
			  tableNames.add("RdsCommands");
			  tableNames.add("RdsTargetOS");
			  CacheManager.getCacheRepository().addToCache("RDS_METHODS", rdsDO, tableNames);
		  }
		  
	      return rdsDO;
	  }
	  
	  /**
	   * Each list entry is a one-entry Hashtable from RDSID to a display label.
	   */
	  public ArrayList getRDSMethods(String userAgent,String targetOSType) throws Exception
	  {
		  Boolean isIEBrowser=false;
		  if(userAgent!=null && (userAgent.indexOf("MSIE")!=-1 || userAgent.indexOf("Trident")!=-1))
		  {
			  isIEBrowser=true;
		  }
		  Long clientOSTypeId = getOSTypeId(userAgent);
		  Long targetOSTypeId = getOSTypeId(targetOSType);
		  DataObject rdsDO = getRDSMethodsDO();
		  
		  ArrayList rdsList = new ArrayList();
		  ArrayList dcCategories = new ArrayList();
		  
		  Criteria rdsCri = null;
		  Row rdsRow = null;	
		  Long rdsId = null;
		  String name = null;	
		  
		  // The Desktop Central entry is offered only when a target OS is given. Only enabled rows
		  // are used.
		  if(targetOSType != null && !"".equals(targetOSType) && !"-".equals(targetOSType))
		  {
			  rdsCri = new Criteria(Column.getColumn("RdsMethods","NAME"),"Desktop Central",0);
			  rdsCri = rdsCri.and(new Criteria(Column.getColumn("RdsMethods","ISENABLED"),true,0));	      
		      Iterator itr = rdsDO.getRows("RdsMethods", rdsCri);
		      while(itr.hasNext())
		      {
		    	  rdsRow = (Row)itr.next();
		    	  rdsId = (Long)rdsRow.get("RDSID");
		    	  name = (String)rdsRow.get("NAME");
		    	  Hashtable rdsMap = new Hashtable();
		    	  rdsMap.put(rdsId, name);
		    	  rdsList.add(rdsMap);
		      }
		  }
		  
		  //Adding Web Remote Session; an unknown target OS is treated as Windows
		  boolean isNonWindowOS = true;
		  if(targetOSType == null || "".equals(targetOSType) || "-".equals(targetOSType)
				  || targetOSType.toLowerCase().indexOf("microsoft")!=-1 || targetOSType.toLowerCase().indexOf("windows")!=-1)
		  {
			  isNonWindowOS=false;
		  }
		  Long webrdsId = WebRemoteUtil.getInstance().getRDSId("Web Remote");
		  if(webrdsId!=null)
		  {
			  rdsCri = new Criteria(Column.getColumn("RdsMethods","RDSID"),webrdsId,0);
			  rdsCri = rdsCri.and(new Criteria(Column.getColumn("RdsMethods","ISENABLED"),true,0));	 
			  rdsRow = rdsDO.getRow("RdsMethods",rdsCri);
			  if(rdsRow!=null)
			  {
				  rdsId = (Long)rdsRow.get("RDSID");
				  Hashtable rdsMap;
				  // Only one web entry is ever added. Windows targets get "Web RDP" and others get
				  // "Web SSH", each only when its setting is the string "true". The label reuses
				  // the Web Remote RDSID.
				  if(!isNonWindowOS && WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.webRDPEnabled).equals("true"))
				  {
					  rdsMap = new Hashtable();
					  rdsMap.put(rdsId, "Web RDP");
					  rdsList.add(rdsMap);
				  }
				  else if(isNonWindowOS && WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.webSSHEnabled).equals("true"))
				  {
					  rdsMap = new Hashtable();
					  rdsMap.put(rdsId, "Web SSH");
					  rdsList.add(rdsMap);
				  }				  
			  }
		  }
		  logger.log(Level.INFO,"rdsList - {0}",rdsList);
	      return rdsList;
	  }
	  
	  public String getOSName(Long wsId) throws Exception {
			String osName = (String) DBUtilities.getInstance().getResultObject("OsInfo",
					new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), wsId, 0), "OSNAME");
			return osName;
		}
 }
