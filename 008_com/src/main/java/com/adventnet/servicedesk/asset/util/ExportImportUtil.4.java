package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Imports exported scan data from XML files in a directory into the destination database.
 */
public class ExportImportUtil {

    private ResourcesUtil persistenceRemote; 
    private static Logger logger;

    /**
     *
     * To import domain details.
     *
     * @return the site id, replaced by the id of the site named in the scan data when that site exists.
     */
    
    public Long importDomains(File file, String directory, Long siteID, Long moniteID) throws Exception {
        
    System.out.println("Starting importDomains");
    long currentTime = System.currentTimeMillis();

    //Import Domain Info
    String domainInfoFilePath =directory+ File.separator+"scandata_domainInfo.xml";
    File domainFile = new File(domainInfoFilePath);
    // Without the domain info file, siteID is returned unchanged.
    if(domainFile.exists()) {
        DataObject domainDO = Xml2DoConverter.transform(domainInfoFilePath);
        //get site name
        if(domainDO.containsTable("ServerConfiguration")) {
            Row serverConfigRow = domainDO.getFirstRow("ServerConfiguration");
            // The site name is taken from the first ServerConfiguration row.
            String site = (String) serverConfigRow.get("VALUE");
            if(site!=null) {
                Criteria c = new Criteria(new Column("SDOrganization", "NAME"), site,0);
                DataObject siteDO = DataAccessUtil.getInstance().get("SDOrganization", c);
                // siteID is replaced only when the named site exists in the destination, otherwise
                // the caller's value is kept.
                if(siteDO.containsTable("SDOrganization")) {// this site really exists in destination database
                    siteID = (Long) siteDO.getFirstValue("SDOrganization","ORG_ID");
                }
            } 
        }
        if(domainDO.containsTable("DomainInfo")) {
            // Under an MSP license, domain info is attached to the account that owns the site, not
            // to the site itself.
            if(ServiceDeskUtil.getInstance().isMSPLicense()){
                addDomainInfo(domainDO, MSPFactory.getAccountUtil().getAccountForSite(siteID));
            } else {
                addDomainInfo(domainDO, siteID);
            }
        }
    }
    return siteID;
    
    }
    
     /**
     * To import Product types from scan xmls.
     *
     * @return number of product types that failed to import.
     */
    private int importITAssetProductTypes(String directory) throws Exception{
    int failedImportProductTypesCount  = 0;
        String productTypeFilePath =directory+ File.separator+"ProductTypes.xml";
        File productTypeFile = new File(productTypeFilePath);
        if(productTypeFile.exists()) {
            DataObject productTypeDO = Xml2DoConverter.transform(productTypeFilePath);
            if(productTypeDO.containsTable("ComponentType")) { 
                // Category and resource type are looked up once for all product types in the file.
                String category = AssetUtil.getInstance().getCategoryId("IT").toString();
                String type = AssetUtil.getInstance().getResourceTypeId("Asset").toString();
                Iterator productTypeRows = productTypeDO.getRows("ComponentType");
                while(productTypeRows.hasNext()) {
                    String componentTypeName = null;
                    try {
                        Row productTypeRow = (Row) productTypeRows.next();
                        Object componentTypeId = productTypeRow.get("COMPONENTTYPEID");
                        componentTypeName = (String) productTypeRow.get("COMPONENTTYPENAME");
                        Criteria criteria = new Criteria(Column.getColumn("InternalComponentType","COMPONENTTYPEID"),componentTypeId,QueryConstants.EQUAL);
                        // The internal name is optional. It comes from the file's
                        // InternalComponentType row with the same COMPONENTTYPEID.
                        Row internalComponentTypeRow = productTypeDO.getRow("InternalComponentType", criteria);
                        String internalComponentType = null;
                        if(internalComponentTypeRow!=null){
                            internalComponentType = (String)internalComponentTypeRow.get("COMPONENTTYPENAME");
                        }
                        // The check returns true when the type already exists, so a type is added
                        // only when neither its internal name nor its display name is found.
                        if(!checkIfProductTypeToBeAdded(componentTypeName,internalComponentType)){
                            SetUpCommonForm f= new SetUpCommonForm();
                            f.setName(componentTypeName);
                            f.setCategory(category);
                            f.setResourceType(type);
                            DataObject prodTypeDO = CommonAssetUtil.getInstance().addProductTypeInfo(f);
                            CMDBUtil.getInstance().createCITypeFormProductType(prodTypeDO);
                        }
                    }
                    catch(Exception e){
                        failedImportProductTypesCount = failedImportProductTypesCount + 1;
                        DistributedScanLoggerAction.importLog("Asset Product Type : " + componentTypeName ,e);
                        
                    }
                }
            }
        }
       return failedImportProductTypesCount;
    }
    
    /**
     * To check whether the product type is already available in the database or not.
     */
    private boolean checkIfProductTypeToBeAdded(String componentTypeName,String internalComponentType) throws Exception{
       // Component types are reloaded on every call, so types added earlier in the same import
       // count as existing.
       DataObject componentTypesDO = AssetUtil.getInstance().getComponentTypes();
       if(internalComponentType!=null){
           Criteria criteria = new Criteria(Column.getColumn("InternalComponentType","COMPONENTTYPENAME"),internalComponentType,QueryConstants.EQUAL);
           Row internalComponentTypeRow = componentTypesDO.getRow("InternalComponentType", criteria);
           if(internalComponentTypeRow!=null){
               return true;
           }
       }
        if(componentTypeName!=null){
            Criteria criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),componentTypeName,QueryConstants.EQUAL);
            Row componentTypeRow = componentTypesDO.getRow("ComponentType", criteria);
            if(componentTypeRow!=null){
                return true;
            }
        }
        // When both names are null this returns false.
        return false;
    }

    /**
     *
     * To import workstations.
     *
     * @return number of workstations that failed in import.
     */
    public int importWorkstations(File file, String directory, Long siteID, Long moniteID) throws Exception {
    
    logger.log(Level.INFO, "Starting importWorkstations");
    int failedImportWorkstationsCount  = 0;    
    long currentTime = System.currentTimeMillis();


    //Import Domain Info
    String domainInfoFilePath =directory+ File.separator+"scandata_domainInfo.xml";
    File domainFile = new File(domainInfoFilePath);
    if(domainFile.exists()) {
        DataObject domainDO = Xml2DoConverter.transform(domainInfoFilePath);
        if(domainDO.containsTable("DomainInfo")) {
            // The site id is passed as given, with no account lookup here.
            addDomainInfo(domainDO, siteID);
          }
    }
    
        // file must be a directory, since listFiles returns null otherwise and the loop would
        // throw before any workstation is counted.
        File[] files = file.listFiles();//get all the files available
        for (int i = 0; i < files.length; i++) {//for each file
            		
            File completefile = files[i];  // complete file
            String newFileName = completefile.getName();//new file name
            // Only files whose name contains "_workstation_" are read, so the domain info file and
            // others are skipped.
            if (newFileName.indexOf("_workstation_") != -1) { // only workstationlist is imported
            
            // The path is built from directory and not from completefile, so directory and file
            // must name the same folder.
            String filePath =directory+ File.separator +newFileName;
	    DataObject scannedDO = Xml2DoConverter.transform(filePath);
            if(scannedDO.containsTable("SystemInfo")) {
                Iterator systemInfoRows = scannedDO.getRows("SystemInfo");
                while(systemInfoRows.hasNext()) {
                    String wsName = null;
                    // Each SystemInfo row is imported in its own try block. A failing row adds one
                    // to the returned count, is logged, and the loop goes on. An exception from
                    // parsing a file, which happens outside this block, ends the whole import.
                    try {
                        Row systemInfoRow = (Row) systemInfoRows.next();

                        Object wsId = systemInfoRow.get("WORKSTATIONID");
                        wsName = (String) systemInfoRow.get("WORKSTATIONNAME");
                        String serviceTag = (String) systemInfoRow.get("SERVICETAG");//service tag 
                        
                       //From newly scanned xml file get the ComponentId,IpAddress,Chassis type
                       Row resourceRowTmp  = new Row("Resources");
		       resourceRowTmp.set("RESOURCEID", wsId);
		       // findRow matches on RESOURCEID. If the file has no Resources row for this
		       // workstation, the result is null, the next get throws, and the row counts as
		       // failed.
		       resourceRowTmp = scannedDO.findRow(resourceRowTmp);
		       Object componentId = resourceRowTmp.get("COMPONENTID");
		       Object ipAddress = resourceRowTmp.get("IPADDRESSES");
		       Object chassisType = resourceRowTmp.get("CHASSISTYPEID");
		      

		       //From newly scanned xml file get the ManufactureName,ComponentName 
		       Row componentDefinitionRow  = new Row("ComponentDefinition");
		       componentDefinitionRow.set("COMPONENTID",componentId);
		       componentDefinitionRow  = scannedDO.findRow(componentDefinitionRow);
                       String componentName = (String) componentDefinitionRow.get("COMPONENTNAME");
                       String manufactureName = (String) componentDefinitionRow.get("MANUFACTURERNAME");

                       //criteria for the product type used for workstations
                       Criteria compTypeCriteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),AssetUtil.getInstance().getEditedProductType("Workstation"),0);
                       
                       //computer group of the product in the scanned data
                       Long componentComputerGroupID = null;
                       Row componentDefinitionComputerRow  = new Row("ComponentDefinitionComputer");
                       componentDefinitionComputerRow.set("COMPONENTID",componentId);
                       componentDefinitionComputerRow  = scannedDO.findRow(componentDefinitionComputerRow);
                       // The scanned product may have no computer group, and then no group update
                       // happens below.
                       if(componentDefinitionComputerRow!=null) {
                           componentComputerGroupID = (Long) componentDefinitionComputerRow.get("COMPUTERGROUPID");
                       }
                       
                       AssetUtil.getInstance().getResourceID(wsName);
                               
		           
                       DataObject compTypeDO = persistenceRemote.get("ComponentType",compTypeCriteria);
                       Long compType = (Long)compTypeDO.getFirstValue("ComponentType","COMPONENTTYPEID");
                       
                       Boolean isNewProduct = true;
                       //finds out wether it is new Product
                       SelectQuery sqlPro = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
                       // Looks up existing definitions with the same component name in the
                       // destination. Any match marks the product as not new and records its
                       // current computer group, if it has one.
                       String[] componentComputerId = {"COMPONENTID"};
                       Join compDefComJoin = new Join("ComponentDefinition", "ComponentDefinitionComputer", componentComputerId, componentComputerId, 1);
                       sqlPro.addJoin(compDefComJoin);
                       sqlPro.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
                       sqlPro.addSelectColumn(Column.getColumn("ComponentDefinitionComputer", "*"));
                       sqlPro.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), componentName, QueryConstants.EQUAL));
                       DataObject dDobPro = DataAccessUtil.getInstance().get(sqlPro);
                       Long componentComputerGroupOldID = null;
                       
		       if(dDobPro!=null && dDobPro.containsTable("ComponentDefinition")){
		            Row comDefRow = dDobPro.getRow("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), componentName, QueryConstants.EQUAL));
	                    Long componentOldID = (Long)comDefRow.get("COMPONENTID");
		            isNewProduct = false;
		            if(dDobPro.containsTable("ComponentDefinitionComputer"))
		            {
		            Row comDefComRow = dDobPro.getRow("ComponentDefinitionComputer",new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPONENTID"), componentOldID, QueryConstants.EQUAL));
                            componentComputerGroupOldID = (Long)comDefComRow.get("COMPUTERGROUPID");
		            }
                       }
		       
		       //it grabs catalogue/or add the data about the workstation
		       Long compDefId = AssetUtil.getInstance().getComponentDefIdForDiscovery(componentName,manufactureName,compType);
		       
		       //Since catalogue data needs to be brought to the respective computer group
		       if(compDefId!=null && componentComputerGroupID!=null)
		       {
		       // The catalogue's computer group is overwritten only when the scanned group is not
		       // "Others", and only if the product is new or its existing group is "Others". A
		       // specific group already set in the destination is never replaced by scan data.
		       if(!("Others".equals(ComputerGroupAssigner.getComputerGroupBasedOnId(componentComputerGroupID))))
		       {
	               if(isNewProduct || (!isNewProduct && componentComputerGroupOldID!=null && "Others".equals(ComputerGroupAssigner.getComputerGroupBasedOnId(componentComputerGroupOldID))))
		       {
                            UpdateQuery uqComGrp = new UpdateQueryImpl("ComponentDefinitionComputer");
                            uqComGrp.setUpdateColumn("COMPUTERGROUPID",componentComputerGroupID);
                            uqComGrp.setCriteria(new Criteria(Column.getColumn("ComponentDefinitionComputer","COMPONENTID"),compDefId,QueryConstants.EQUAL));
                            DataAccessUtil.getInstance().update(uqComGrp);
                        }
		       }
		       }

		       //Build the Resources row for the workstation
                       Row resourceRow = new Row("Resources");
                       resourceRow.set("COMPONENTID",compDefId);
                       // Imported workstations start in the in-store state.
                       resourceRow.set("RESOURCESTATEID",getInStoreResourceStateId());
                       resourceRow.set("VENDORID", null);
                       resourceRow.set("CIID",null);
                       resourceRow.set("IPADDRESSES", ipAddress);
                       resourceRow.set("CHASSISTYPEID", chassisType);
                       // A null WORKSTATIONNAME throws here and is counted as a failed
                       // workstation.
                       resourceRow.set("RESOURCENAME", wsName.trim());
                        
                       DataObject workstationDO = persistenceRemote.constructDataObject();
                       workstationDO.addRow(resourceRow);

                       // SystemInfo is re-keyed to the new Resources row's RESOURCEID, so it links
                       // to the record being inserted and not to the scanned file's id. Later
                       // lookups in scannedDO still use the original wsId, because the detail rows
                       // in the file carry that id.
                       systemInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
                       systemInfoRow.set("WORKSTATIONNAME", wsName.trim());
                       workstationDO.addRow(systemInfoRow);

                       // Detail tables are copied from the file using the scanned wsId as the key.
                       handleDomainInfo(wsId, scannedDO, workstationDO);

                       addInfo("MemoryInfo", wsId, scannedDO, workstationDO);
                       addInfo("SoundCardInfo", wsId, scannedDO, workstationDO);
                       addInfo("PhysicalDriveInfo", wsId, scannedDO, workstationDO);
                       addInfo("MonitorInfo", wsId, scannedDO, workstationDO);
                       addInfo("UsbInfo", wsId, scannedDO, workstationDO);
                       addInfo("PortInfo", wsId, scannedDO, workstationDO);
                       addInfo("DriveInfo", wsId, scannedDO, workstationDO);
                       addInfo("NetworkInfo", wsId, scannedDO, workstationDO);
                       addInfo("ProcessorInfo", wsId, scannedDO, workstationDO);
                       addInfo("MultiMediaInfo", wsId, scannedDO, workstationDO);
                       addInfo("OsInfo", wsId, scannedDO, workstationDO);
                       addInfo("MemoryModuleInfo", wsId, scannedDO, workstationDO);
                       addInfo("HardDiskInfo", wsId, scannedDO, workstationDO);
                       addInfo("KeyboardInfo", wsId, scannedDO, workstationDO);
                       addInfo("NetworkDomainInfo", wsId, scannedDO, workstationDO);
                       addInfo("NetworkDnsInfo", wsId, scannedDO, workstationDO);
                       addInfo("MouseInfo", wsId, scannedDO, workstationDO);
                       addInfo("OsHotFixInfo", wsId, scannedDO, workstationDO);
                       addInfo("PrinterInfo", wsId, scannedDO, workstationDO);
                       addInfo("AgentInfo", wsId, scannedDO, workstationDO);
                       addInfo("UsersAccountInfo", wsId, scannedDO, workstationDO);

                       // Under an MSP license the VM host is resolved within siteID.
                       if(ServiceDeskUtil.getInstance().isMSPLicense()){
                         addVMInfo(wsId, scannedDO, workstationDO, siteID);
                       } else {
                         addVMInfo(wsId, scannedDO, workstationDO);
                       }

                       Hashtable softwareData = new Hashtable();
                       handleSoftwareInfo(wsId, scannedDO, workstationDO, softwareData);
                       // softwareData is shared with handleSoftwareInfo, so hotfix handling runs
                       // after software handling.
                       handleHotfixInfo(wsId, scannedDO, workstationDO, softwareData);
                       Row auditHistoryRow = handleAuditHistoryInfo(wsId, scannedDO, workstationDO);
                          
                       // A null site stays null instead of becoming the text "null".
                       String siteIdStr = siteID == null? null : siteID + "";
                       
                       Vector scanResult = AssetUtil.getInstance().handleScanData(workstationDO, siteIdStr, null, auditHistoryRow, false, null, NodeDiscovery.getInstance().getDiscoveryTypeConstant("Distributed asset scan"), null,false);
                        // handleScanData returns null on success. The audit is added only then,
                        // and it reads WORKSTATIONID back from workstationDO after the scan data
                        // has been handled.
                        if (scanResult == null) { //would be null if success
                            logger.log(Level.INFO, "addWorkstation invoked, so  add audit .... ");
                            if (auditHistoryRow != null) {       //adding audit
                                logger.log(Level.INFO, "addAudit was invoked . {0}", auditHistoryRow);
                                AssetUtil.getInstance().addAudit((Long) workstationDO.getFirstRow("SystemInfo").get("WORKSTATIONID"), (String) auditHistoryRow.get("AUDITSTATUS"), (String) auditHistoryRow.get("COMMENTS"), null, 0, NodeDiscovery.getInstance().getDiscoveryTypeConstant("Distributed asset scan"),null);

                            }
                        }
		    
                } catch(Exception exp) {
                    failedImportWorkstationsCount = failedImportWorkstationsCount + 1;
                    logger.log(Level.INFO, "Wsname : " + wsName);
                    exp.printStackTrace();
                    DistributedScanLoggerAction.importLog("Workstation : " + wsName + exp.getMessage());		    
                }
		}
	    }
        }
		
        }
            
            logger.log(Level.INFO, "Time taken to import workstations " + (System.currentTimeMillis() - currentTime));
            return failedImportWorkstationsCount;
    }
    

    /**
     * Passes a null site to the full overload.
     */
    private void addVMInfo(Object wsId, DataObject xmlDO, DataObject wsDO)  throws Exception {
        addVMInfo(wsId, xmlDO, wsDO, null);
    }
    
    /**
     * wsDO must already hold the Resources row, because its RESOURCEID and RESOURCENAME are used
     * below.
     */
    private void addVMInfo(Object wsId, DataObject xmlDO, DataObject wsDO, Long siteId)  throws Exception {
        Row resourceRow = wsDO.getRow("Resources");
        if(xmlDO.containsTable("VMHosts")) {
            Row vmHostRow = xmlDO.getRow("VMHosts", new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
            if(vmHostRow != null ) {
                Object serverTypeId = vmHostRow.get("SERVERTYPEID");
                // The scanned TYPEID is turned into a name and then into the destination's id. The
                // VMHosts row is added only when that name is found in the file.
                String serverType = (String) xmlDO.getValue("VMServerTypes", "SERVERTYPE", new Criteria(Column.getColumn("VMServerTypes", "TYPEID"), serverTypeId, QueryConstants.EQUAL));
                if(serverType != null) {
                    serverTypeId = AssetUtil.getInstance().getVMServerTypeId(serverType);
                    vmHostRow.set("SERVERTYPEID",serverTypeId);
                    vmHostRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
                    wsDO.addRow(vmHostRow);
                }
            }
        }
        
        if(xmlDO.containsTable("VMInfo")) {
            Row vmRow = xmlDO.getRow("VMInfo", new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
            if(vmRow != null) {
                // The host is located by its name in the scanned Resources table and then resolved
                // by that name and siteId in the destination. If the file lacks the host, hostId
                // stays null.
                Row vmHostRow = xmlDO.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), vmRow.get("HOSTID"), QueryConstants.EQUAL));
                Long hostId = null;
                if(vmHostRow != null) {
                     hostId = AssetUtil.getInstance().getResourceID((String) vmHostRow.get("RESOURCENAME"),siteId);
                }
                String resName = (String)resourceRow.get("RESOURCENAME");
                Properties vmProp = new Properties();
                // Name is always set. The optional values go through setVMProp, since Properties
                // rejects null values.
                vmProp.put("Name",resName);
                setVMProp(vmProp, "VMName", (String) vmRow.get("VMNAME"));
                setVMProp(vmProp, "VMIPAddress", (String) vmRow.get("VMIPADDRESS"));
                setVMProp(vmProp, "CPUReservation", (Long) vmRow.get("CPURESERVATION"));
                setVMProp(vmProp, "CPULimit", (Long) vmRow.get("CPULIMIT"));
                setVMProp(vmProp, "CPUReservationInPercentage", (Integer) vmRow.get("CPURESERVATIONINPERCENTAGE"));
                setVMProp(vmProp, "CPULimitInPercentage", (Integer) vmRow.get("CPULIMITINPERCENTAGE"));
                setVMProp(vmProp, "CPUShares", (Integer) vmRow.get("CPUSHARES"));
                setVMProp(vmProp, "CPUSharesLevel", (String) vmRow.get("CPUSHARESLEVEL")); 
                setVMProp(vmProp, "CPUConfigured", (String) vmRow.get("CPUCONFIGURED"));
                setVMProp(vmProp, "MemoryReservation", (Long) vmRow.get("MEMORYRESERVATION"));
                setVMProp(vmProp, "MemoryLimit", (Long) vmRow.get("MEMORYLIMIT"));
                setVMProp(vmProp, "MemoryShares", (Integer) vmRow.get("MEMORYSHARES"));
                setVMProp(vmProp, "MemorySharesLevel", (String) vmRow.get("MEMORYSHARESLEVEL"));
                setVMProp(vmProp, "MemoryConfigured", (String) vmRow.get("MEMORYCONFIGURED"));

                try {                  
                    if(ServiceDeskUtil.getInstance().isMSPLicense()){
                        DiscoveryUtil.getInstance().addOrUpdateVMDetails(resName, vmProp, siteId, hostId);                    
                    } else {
                        DiscoveryUtil.getInstance().addOrUpdateVMDetails(resName, vmProp, hostId);
                    }
                } catch(ServiceDeskException sde) {
                    Row row = AssetUtil.getInstance().getErrorRow("Error in updating virtual machine in Distributed scan", "Inventory", sde.getMessage());
                    AssetUtil.getInstance().addErrorLog(row);
                }
            }
        }
    }

    /**
     * Skips null values, which Properties.put would reject with a NullPointerException.
     */
    private void setVMProp(Properties prop, String key, Object value)throws Exception {
        if(value != null) {
            prop.put(key, value);
        }
    }
    
}
