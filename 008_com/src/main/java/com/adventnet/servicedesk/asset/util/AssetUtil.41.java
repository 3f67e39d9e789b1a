package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.remote.RemoteControlAgent;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHSettings;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {
    private static Logger logger;
    
    /**
     * Remote control is on only when all five checks pass: the stored setting allows it, the
     * license type is not "F", the user holds the AERemoteControl role, the RemoteDesktop module
     * is enabled, and this is not a demo build.
     */
    public boolean isRemoteControlEnabled() throws Exception{
        boolean isEnabled = false;
        DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria crit11           = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Role", 0);
        Criteria crit22           = crit11.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Allow Remote Control Access", 0));
        
        Row row = gcDO.getRow("GlobalConfig", crit22);
        String rda = (String) row.get("PARAMVALUE");
        // A missing PARAMVALUE counts as allowed. A present value enables only when it reads
        // "true" in any case, so "yes" or "1" disables.
        boolean rdaCtrl = true;
        if (rda != null){
            rdaCtrl = Boolean.valueOf(rda);
        }
        Wield w = Wield.getInstance();
	String licType = w.getUserType();
        boolean isFreeVersion = false; 
        if(licType != null && licType.equals("F"))
        {
            isFreeVersion = true;                                                               
        }        
        if(rdaCtrl && !isFreeVersion && (ServiceDeskUtil.getInstance().isUserContainsRole("AERemoteControl")) && ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop") && !SDDataManager.getInstance().isDemoBuild()) {
            isEnabled = true;
        }        
        return isEnabled;
    }

   
    /**
     * Tries progressively looser names and returns the first RESOURCEID found, or null. For
     * "pc01.corp.local" the order is the exact name, then "pc01", then "pc01.*" under comparator
     * 2.
     */
    public Long getDeviceIdForScan(String deviceName) throws Exception{
	Long deviceId = null;
        if(deviceName != null)
        {
            // This exact lookup sits outside the try below, so its exceptions reach the caller.
            // Failures in the fallback lookups are only logged and yield null.
            deviceId = (Long) DBUtilities.getInstance().getResultObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCENAME"),deviceName,0,false),"RESOURCEID");
            if(deviceId == null){
	            try{
	                if(!getInstance().isValidIp(deviceName)){
	                    if(deviceName.contains("."))
                            {
	                        // Only the first dot-separated label is kept. A name made only of
	                        // dots, such as ".", gives no token and leaves the id null.
	                        StringTokenizer st = new StringTokenizer(deviceName, ".");
							if (st.hasMoreTokens()) {
								String simpleName =(String) st.nextElement();
	                            simpleName = simpleName.trim();
	                            deviceId = (Long) DBUtilities.getInstance().getResultObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCENAME"),simpleName,0,false),"RESOURCEID");
								if (deviceId == null) {
									String fqdn = simpleName + ".*";                  
									deviceId = (Long) DBUtilities.getInstance().getResultObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCENAME"),fqdn,2,false),"RESOURCEID");
	                            }
							}
                         }else{
                            // A name without a dot is retried as "name.*", so a short name can
                            // find a resource stored under a longer dotted name.
                            String fqdn = deviceName + ".*";                            
                            deviceId = (Long) DBUtilities.getInstance().getResultObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCENAME"),fqdn,2,false),"RESOURCEID"); 
                         }
	                }else{
	                    // An IP is turned into a host name by reverse lookup, and the same exact,
	                    // short-name and ".*" steps run on that name.
	                    InetAddress ip = InetAddress.getByName(deviceName);
	                    String tmpWS = ip.getHostName();
	                    logger.log(Level.INFO, "Canonical name of the IP {0} is {1}", new Object[] {deviceName,tmpWS});
                            deviceId = (Long) DBUtilities.getInstance().getResultObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCENAME"),tmpWS,0,false),"RESOURCEID");
	                    if(deviceId == null){
	                	// If the lookup gave back the IP text itself, it is not split on its dots.
	                	// It goes to the ".*" branch instead.
	                	if(tmpWS.contains(".") && !getInstance().isValidIp(tmpWS)){
	                	    StringTokenizer st = new StringTokenizer(tmpWS, ".");
							if (st.hasMoreTokens()) {
								String simpleName =(String) st.nextElement();
	                            simpleName = simpleName.trim();
	                            deviceId = (Long) DBUtilities.getInstance().getResultObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCENAME"),simpleName,0,false),"RESOURCEID");
								if (deviceId == null) {
									String fqdn = simpleName + ".*";
									deviceId = (Long) DBUtilities.getInstance().getResultObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCENAME"),fqdn,2,false),"RESOURCEID");
	                            }
							}
                         }  else{
                             String fqdn = tmpWS + ".*";                            
                             deviceId = (Long) DBUtilities.getInstance().getResultObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCENAME"),fqdn,2,false),"RESOURCEID");
                        }  
	                    }
	                }
	            }catch(Exception e){
	            	logger.log(Level.SEVERE, "Exception while get FQDN from host name: {0}", e.getMessage());
	            }
            }
        }
        return deviceId;
    }
    
    public boolean isAgentRemoteDesktopEnabled() throws Exception{
        logger.log(Level.INFO, "DEBUG : isAgentRemoteDesktopEnabled");
        DataObject dObj= DataAccessUtil.getInstance().get("RdsMethods", new Criteria(Column.getColumn("RdsMethods","NAME"), "Agent", 0));
        if(dObj != null && dObj.containsTable("RdsMethods")){
            return (Boolean)dObj.getFirstRow("RdsMethods").get("ISENABLED");
        }
        return false; 
    }
    
    public String getIpAddress(Long wsId) throws Exception{
        String ipAddress = null;
        if(wsId != null){
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
            Join join = new Join("Resources", "NetworkInfo", new String[] {"RESOURCEID"}, new String[] {"WORKSTATIONID"}, 1);
            sqImpl.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, 0);
            sqImpl.setCriteria(criteria);
            sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "WORKSTATIONID"));
            sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "IPADDRESS"));
            sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORKID"));
            DataObject dObj=DataAccessUtil.getInstance().get(sqImpl);
            if(dObj.containsTable("NetworkInfo")){
                for (Iterator itr = dObj.getRows("NetworkInfo"); itr.hasNext();) {
                    Row r = (Row) itr.next();
                    String ip = (String)r.get("IPADDRESS");
                    if(ip != null){
	                if("0.0.0.0".equals(ip.split(",")[0]) || "127.0.0.1".equals(ip.split(",")[0])){
	                    continue;
	                }
	                ipAddress = ip;
	                break;
                    }
                }
            }
        }
        return ipAddress;
    }
    
    /**
     * Builds and stores one RdsSummary row. Any exception, such as a missing userId or wsIdStr or
     * a non-numeric time, is logged and swallowed. The returned DataObject may then lack the row,
     * or be null if construction itself failed.
     */
    public DataObject addRDSSummary(Properties rdsSummaryProps, boolean isSuccess) {
	DataObject rdsDO = null;
        try {            
            rdsDO = ResourcesUtil.getInstance().constructDataObject();
	    String userIdStr = (String) rdsSummaryProps.get("userId");
	    Long userId = Long.valueOf(userIdStr);
            Long defaultRdsId = new RemoteControlAgent().getDefaultRDSId();
            logger.log(Level.INFO, "defaultRdsId : {0}", new Object[] {defaultRdsId});
	    String rdsId = (String) rdsSummaryProps.get("rdsId");
	    // Without an rdsId in the properties, the session is recorded against the default RDS id.
	    Long rdsIdL = rdsId != null ? Long.parseLong(rdsId) : defaultRdsId.longValue();
	    String startTime = (String) rdsSummaryProps.get("STARTTIME");	    
	    String clientIP = (String) rdsSummaryProps.get("clientIP");
	    String clientDevice = getClientDeviceName(clientIP);
	    String wsIdStr = (String) rdsSummaryProps.get("wsIdStr");
            Row rdsSummaryRow = new Row("RdsSummary");
            rdsSummaryRow.set("RDSID", rdsIdL);
            rdsSummaryRow.set("USERID", userId);
            rdsSummaryRow.set("WORKSTATIONID", Long.parseLong(wsIdStr));
            rdsSummaryRow.set("STARTTIME", Long.parseLong(startTime));
            rdsSummaryRow.set("REMOTEFROM", clientDevice);            
            String endTime = (String) rdsSummaryProps.get("ENDTIME");
            if (endTime != null) {
                rdsSummaryRow.set("ENDTIME", Long.parseLong(endTime));
            }
            // A successful session always stores "-" as COMMENTS. A failed one stores errorStr,
            // which may be null.
            if(isSuccess){
                rdsSummaryRow.set("ISSUCCESS", Boolean.valueOf(true));
                rdsSummaryRow.set("COMMENTS", "-");
            }
            else{
                String errorStr = (String) rdsSummaryProps.get("errorStr");
                rdsSummaryRow.set("ISSUCCESS", Boolean.valueOf(false));
                rdsSummaryRow.set("COMMENTS", errorStr);
            }
	    String userComment = (String) rdsSummaryProps.get("userComment");
	    // USERCOMMENT is never left unset; "-" stands in when none was given.
	    if (userComment != null) {
                rdsSummaryRow.set("USERCOMMENT", userComment);	                
            } else {
		rdsSummaryRow.set("USERCOMMENT", "-");
		
	    }            
            rdsDO.addRow(rdsSummaryRow);
            ResourcesUtil.getInstance().add(rdsDO);
        }catch(Exception e) {
	    logger.log(Level.INFO, "Exception occurred while updating rdsSummaryProps", e);
	}
        return rdsDO;
    }
    
    private String getClientDeviceName(String clientIP) throws Exception{ 
	String clientDevice = "-";
	String clientFQDN = null;
	if(getInstance().isValidIp(clientIP)){
	    try {
                InetAddress inet = InetAddress.getByName(clientIP);
                String tmpHost = inet.getCanonicalHostName();
                // A canonical name that is itself an IP literal, as when reverse lookup fails, is
                // not treated as an FQDN.
                if(tmpHost != null && !getInstance().isValidIp(tmpHost)){
		    clientFQDN = tmpHost;
	        }
	    } catch (Exception e) {
		logger.log(Level.SEVERE, "Error while getting the fqdn of the client machine - {0}", e.getMessage());
	    }	    
	    if(clientFQDN != null){
		clientDevice = clientFQDN + " ("+clientIP+")";
	    }else{
		clientDevice = clientIP;
	    }
	}
	logger.log(Level.SEVERE, "getClientDeviceName() clientIP - {0}, clientDevice - {1}",new Object[] {clientIP, clientDevice});
	
	return clientDevice;
    }
    
    /**
     * Defaults to true when the workstation has no AgentInfo row or IS_RDS_PROMPT is null, so the
     * user is prompted unless told otherwise.
     */
    public Boolean getIsPromptUser(Long wsId) throws Exception { 
	Boolean isPromptUser = (Boolean) DBUtilities.getInstance().getResultObject("AgentInfo",new Criteria(Column.getColumn("AgentInfo", "WORKSTATIONID"),wsId,0),"IS_RDS_PROMPT");
	if(isPromptUser == null){
	    isPromptUser = true;
	}
	return isPromptUser;
    }
    
    public String getDomainNameForWSid(Long wsId) throws Exception {
    	Long domainid = (Long) DBUtilities.getInstance().getResultObject("SystemInfoDomain",new Criteria(Column.getColumn("SystemInfoDomain", "WORKSTATIONID"),wsId,0),"DOMAINID");
    	String domainName = (String) DBUtilities.getInstance().getResultObject("DomainInfo",new Criteria(Column.getColumn("DomainInfo", "DOMAINID"),domainid,0),"DOMAINNAME");
    	return domainName;
    }
    
    /**
     * The list must hold only Long ids, or the cast throws. Ids with no Resources row are simply
     * absent from the returned map.
     */
    public HashMap getAssetNames(ArrayList aList) throws Exception {
    	Long[] idArray = new Long[aList.size()];
    	for (int i = 0; i < idArray.length; i++) {
    	    idArray[i] = (Long)aList.get(i);
    	}
    	HashMap idVsName = new HashMap();
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
    	sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
    	sql.addSelectColumn(Column.getColumn("Resources","RESOURCENAME"));
    	Criteria crit = new Criteria(Column.getColumn("Resources", "RESOURCEID"),idArray,8);
    	sql.setCriteria(crit);
    	DataObject dObj = DataAccessUtil.getInstance().get(sql);
    	Iterator vals=dObj.getRows("Resources");
    	while(vals.hasNext()){
    	    Row val=(Row)vals.next();
    	    idVsName.put(val.get("RESOURCEID"), val.get("RESOURCENAME"));
    	}
    	return idVsName;
        }
       
    public boolean isVMHost(Long resId) throws Exception {        
	boolean res = false;
	DataObject dObj = DataAccessUtil.getInstance().get("VMHosts", new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), resId, 0));
	if (!dObj.isEmpty()) {
	    res = true;
	}
	return res;
    }    
    
    /**
     * If several association rows exist, the last one iterated wins. Returns null when there is
     * none or childResId is null.
     */
    public Long getParentResourceID(Long childResId) throws Exception{                        
        DataObject dObj                       = null;        
        Long parentResId                  = null;
        if(childResId != null){            
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));         
            Criteria cri= new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"),childResId,0);
            sql.setCriteria(cri);
            sql.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
            dObj=DataAccessUtil.getInstance().get(sql);
            if(dObj.containsTable("ResourceAssociation")){
                for (Iterator resAssRows = dObj.getRows("ResourceAssociation"); resAssRows.hasNext(); ) 
                {
                    Row resAssRow = (Row) resAssRows.next();                    
                    parentResId = (Long)resAssRow.get("ASSTTORESOURCEID");                    
                }
            }            
        }
	return parentResId;
    }
    
    /**
     * Returns null for a null id or an unknown resource.
     */
    public Long getResourceStateId(Long resourceId) throws Exception{                        
        DataObject dObj                       = null;        
        Long stateId                = null;
        if(resourceId != null){            
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));         
            Criteria cri= new Criteria(Column.getColumn("Resources", "RESOURCEID"),resourceId,0);
            sql.setCriteria(cri);
            sql.addSelectColumn(Column.getColumn("Resources", "*"));
            dObj=DataAccessUtil.getInstance().get(sql);
            if(dObj.containsTable("Resources")){
                for (Iterator resRows = dObj.getRows("Resources"); resRows.hasNext(); ) 
                {
                    Row resRow = (Row) resRows.next();                    
                    stateId = (Long)resRow.get("RESOURCESTATEID");                    
                }
            }            
        }
	return stateId;
    }
    
    /**
     * False when the id is null or the resource has no state id.
     */
    public boolean isDisposedORExpired(Long resourceId) throws Exception{
        boolean res = false;
        if(resourceId != null){
            Long resStateId = getResourceStateId(resourceId);
            if(resStateId != null){
                res = ResourceStateInfoUtil.getInstance().isDisposedORExpiredStateId(resStateId);
            }
        }
        return res;
    }
    
    public Long getCIIDForDepartment(Long deptId) throws Exception{
        return CMDBUtil.getInstance().getCIIDForDepartment(deptId);
    }
    
    /**
     * The map from PATTERN to MANUFACTURERNAME is cached under "MANUFACTURER_LIST", tied to the
     * ManufacturerIdentification table. An empty map is cached too, so an empty table is not
     * re-queried on each call.
     */
    public HashMap getManufacturerList() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("ManufacturerIdentification");
        HashMap<String,String> manufacturerList = new HashMap<String,String>();
        manufacturerList = (HashMap) CacheManager.getCacheRepository().getFromCache("MANUFACTURER_LIST", tableNames, true);
        if(manufacturerList == null){
            manufacturerList     = new HashMap();
            DataObject manufacturerListDO = DataAccessUtil.getInstance().get("ManufacturerIdentification", (Criteria)null);
            if(manufacturerListDO != null && manufacturerListDO.containsTable("ManufacturerIdentification")){
                new LinkedList();
                Iterator manufacturerListRows = manufacturerListDO.getRows("ManufacturerIdentification");
                while(manufacturerListRows.hasNext()){
                    Row manufacturerListRow = (Row)manufacturerListRows.next();
                    String pattern = (String)manufacturerListRow.get("PATTERN");
                    String manufacturerName = (String)manufacturerListRow.get("MANUFACTURERNAME");
                    // Duplicate patterns collapse; the last row read wins.
                    manufacturerList.put(pattern, manufacturerName);
                }
            }
            CacheManager.getCacheRepository().addToCache("MANUFACTURER_LIST", manufacturerList, tableNames);
        }
        return manufacturerList;
    }
    
    /**
     * Returns the name for the first pattern that model starts with, matched case-sensitively.
     * HashMap order is unspecified, so when patterns overlap, such as "HP" and "HPE", which one
     * wins is not fixed.
     */
    public String getManufacturerName(String model) throws Exception{
        String manufacturerName = null;
        if(model != null){
            HashMap manufacturerList = getManufacturerList();
            if(!manufacturerList.isEmpty()){
                Iterator itr = manufacturerList.keySet().iterator();
                while(itr.hasNext()){
                    String key = (String)itr.next();
                    if(model.startsWith(key)){
                        manufacturerName = (String)manufacturerList.get(key);
                        break;
                    }
                }
            }
        }
        return manufacturerName;
    }

    /**
     * Returns component id to name, in query row order, for components whose type relates to the
     * Consumable resource type via comparator 9 and the subquery below. In IT helpdesk mode,
     * software components are also excluded.
     */
    public HashMap getAllComponentsForBarcodes() throws Exception{
        HashMap ht = new LinkedHashMap();
        Criteria c = null;
        if(MDHSettings.getInstance().isITHelpdesk()){
	 Long softwareTypeId = getComponentTypeId(getEditedProductType("Software"));
	 c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), softwareTypeId, 1);
        }
        DataObject dObj = DataAccessUtil.getInstance().get("ResourceType", new Criteria(Column.getColumn("ResourceType", "TYPE"), "Consumable", 0));
        Long consumableTypeId = null;
        if(dObj != null && dObj.containsTable("ResourceType")){
            Row resTypeRow = dObj.getFirstRow("ResourceType");
            consumableTypeId = (Long)resTypeRow.get("RESOURCETYPEID");
        }
        
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ComponentType"));
        sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sq.setCriteria(new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"), consumableTypeId, 0));
        // The subquery yields the component type ids whose resource type is Consumable.
        Column consumableProducts = new DerivedColumn("COMPONENTTYPEID", sq);
        if(c != null){
            c = c.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), consumableProducts, 9));
        }else{
            c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), consumableProducts, 9);
        }
        
        DataObject componentsDO = DataAccessUtil.getInstance().get("ComponentDefinition", c);
        if(componentsDO.containsTable("ComponentDefinition")){
            Iterator rows = componentsDO.getRows("ComponentDefinition");
            while(rows.hasNext()){
                Row row = (Row) rows.next();
                Long compId = (Long)row.get("COMPONENTID");
                String componentName = (String)row.get("COMPONENTNAME");
                ht.put(compId, componentName);
            }
        }
        return ht;
    }
 
    /**
     * Filters the full component set in memory. In IT helpdesk mode, software is excluded, and a
     * non-null productTypeId narrows to that type. With neither filter, c stays null.
     */
    public HashMap getAllComponentsWithoutSoftware(Long productTypeId) throws Exception{
        HashMap ht = new LinkedHashMap();
        DataObject compDO = getAllComponentsDO();
        if(compDO.containsTable("ComponentDefinition")){
            Criteria c = null;
            if(MDHSettings.getInstance().isITHelpdesk()){
 	     Long softwareTypeId = getComponentTypeId(getEditedProductType("Software"));
 	     c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), softwareTypeId, 1);
            }
            
            if(productTypeId != null){
                if(c != null){
                    c = c.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), productTypeId, 0));
                }else{
                    c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), productTypeId, 0);
                }
            }
            
            
            Iterator rows = compDO.getRows("ComponentDefinition",c);
            while(rows.hasNext()){
                Row row = (Row) rows.next();
                Long compId = (Long)row.get("COMPONENTID");
                String componentName = (String)row.get("COMPONENTNAME");
                ht.put(compId, componentName);
            }
        }
        return ht;
    }
    public Hashtable getAllComponentTypeWithoutSW() throws Exception{
        Hashtable ht = new Hashtable<>();
        DataObject compDO = getAllComponentTypes();
        if(compDO.containsTable("ComponentType")){
            // Types named like the edited "Software" product type are left out.
            Criteria c     = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Software"), 1);
            Iterator rows = compDO.getRows("ComponentType",c);
            while(rows.hasNext()){
                Row row = (Row) rows.next();
                Long compId = (Long)row.get("COMPONENTTYPEID");
                String componentName = (String)row.get("COMPONENTTYPENAME");
                ht.put(compId, componentName);
            }
        }
        return ht;
    }
    
    /**
     * isSoftwareNedded must be non-null because it is unboxed. When it is true, the map stays
     * empty and the result is just "<product_types></product_types>". Otherwise, each type adds
     * "<records><id>5</id><name>Printer</name></records>".
     */
    public String getAllComponentTypeForMobile(Boolean isSoftwareNedded) throws Exception {   
        Hashtable ht = new Hashtable<>();
	String returnXml="<product_types>";
	if(!isSoftwareNedded){
	    ht = getAllComponentTypeWithoutSW();
	}
        Set<Long> keys = ht.keySet();
        for(Long key: keys){
            // escape the type name so it cannot break the XML markup
            String name = String.valueOf(ht.get(key)).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            // The string is built by repeated concatenation, so its cost grows with the square of
            // the number of types.
            returnXml= returnXml+"<records><id>"+key+"</id><name>"+name+"</name></records>";
        }
       returnXml= returnXml+"</product_types>";
    return returnXml; 
    }
   
}
