package com.adventnet.servicedesk.asset.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.tools.update.installer.JarCompressor;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportImportUtil
{
    private static ExportImportUtil util=null;
    private ExportImportUtil() throws Exception 
    {
        // The logger is static but only assigned here, so it is null until the first getInstance()
        // call has succeeded.
        logger = Logger.getLogger(ExportImportUtil.class.getName());

        init();
    }

    private void init() throws Exception
    {
      
        persistenceRemote = ResourcesUtil.getInstance();
        dbUtils =DBUtilities.getInstance();
    }

   
    /**
     * This is a lazily created singleton, synchronized so only one instance is ever built. If the
     * constructor throws, util stays null and the next call tries again.
     */
    public static synchronized ExportImportUtil getInstance() throws Exception{
    	if(util==null)
    	{
    		util = new ExportImportUtil();
    	}
    	return util;
    }
    
    // To export devices to the export folder
    public String exportDevices() throws Exception
    {
    	long currentTime = System.currentTimeMillis();
        String dateTime = DateTime.longdateToString( currentTime, "yyyy_MM_dd_HH_mm" );

        // No separator is added after getRootDir(), so the root dir is expected to end with one.
        // The buildInfo.xml path below relies on the same thing. The directory is created with
        // mkdir, not mkdirs, so the root must already exist.
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";

        if (!new File(exportDir).exists()) {
            new File(exportDir).mkdir();
        }
        // The name only goes down to the minute, so two exports started within the same minute
        // share this directory. mkdir then leaves the existing directory alone, and the new files
        // overwrite the old ones.
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        File file = new File(directory);
        file.mkdir();

        copyFile(directory + File.separator + "buildInfo.xml" , SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"buildInfo.xml");
        
        // export IT Product types
        exportITAssetProductTypes(directory);
        
        // export workstations
        exportWorkstations(directory);
        
        // export network devices
        exportNetworkDevices(directory);
        
        // export users 
        exportUsers(directory);
        
        // export vm relationships
        exportVMRelationships(directory);
        
        // zip the exported xmls
        InetAddress ipAddress =InetAddress.getLocalHost();
        // The canonical host name can be a fully qualified name ending in the root dot, e.g.
        // "host.example.". Stripping the dot gives "host.example", which keeps "..zip" out of the
        // archive name.
        String nodeName =ipAddress.getCanonicalHostName();
        if(nodeName.endsWith(".")) {
            nodeName =nodeName.substring(0, nodeName.length()-1);
        }
        String zipFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars("scandata_"+dateTime+"_"+nodeName)+".zip";
        // Compression runs only after every export step has written its XML. The zip is placed in
        // exportDir, outside the compressed directory, so it never contains itself.
        JarCompressor.compress(new File(directory), new File(exportDir + File.separator +zipFileName));
        logger.log(Level.INFO,"Time taken to export devices "+(System.currentTimeMillis()-currentTime));
        // The caller gets only the zip's file name. The file itself sits in exportDir.
        return zipFileName;
    }
    
    // Generate xml of the IT product types
    private void exportITAssetProductTypes(String directory) throws Exception {
    	
    	// ComponentType is the base table, joined to its resource type, resource category and
    	// internal component type. All four tables' columns end up in ProductTypes.xml.
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));

        String[] resourceTypeId = new String[]{"RESOURCETYPEID"};
        Join resourceTypeJoin = new Join("ComponentType",  "ResourceType", resourceTypeId, resourceTypeId,  1);
        sqImpl.addJoin(resourceTypeJoin);
        
        String[] resourceCategoryId = new String[]{"RESOURCECATEGORYID"};
        Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
        sqImpl.addJoin(resourceCategoryJoin);
        
        String[] componentTypeId = new String[]{"COMPONENTTYPEID"};
        Join internalComponentTypeJoin = new Join("ComponentType", "InternalComponentType", componentTypeId, componentTypeId, 1);
        sqImpl.addJoin(internalComponentTypeJoin);

        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("InternalComponentType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
        
        Criteria criteria = new Criteria(new Column("ResourceType", "TYPE"), "Asset", 0);
        criteria = criteria.and(new Criteria(new Column("ResourceCategory", "CATEGORY"), "IT", 0));
        sqImpl.setCriteria(criteria);

        DataObject componentTypeDO = DataAccessUtil.getInstance().get(sqImpl);
        componentTypeDO = removeAllUnwantedCharacters(componentTypeDO);
        Do2XmlConverter.transform( componentTypeDO,
                new FileOutputStream(directory + File.separator + "ProductTypes.xml"), "scandata",
                false, null, true, "UTF-8");
    }

    // Generate network devices xml
    public void exportNetworkDevices(String directory) throws Exception {

        System.currentTimeMillis();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CIType"));
        String[] map_To = new String[]{"MAPTO"};
        String[] componentTypeId = new String[]{"COMPONENTTYPEID"};
        Join ciTypeJoin = new Join("CIType",  "ComponentType", map_To, componentTypeId,  1);
        sqImpl.addJoin(ciTypeJoin);
        String[] resourceTypeId = new String[]{"RESOURCETYPEID"};
        Join resourceTypeJoin = new Join("ComponentType",  "ResourceType", resourceTypeId, resourceTypeId,  1);
        sqImpl.addJoin(resourceTypeJoin);
        
        String[] resourceCategoryId = new String[]{"RESOURCECATEGORYID"};
        Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
        sqImpl.addJoin(resourceCategoryJoin);

        sqImpl.addSelectColumn(Column.getColumn("CIType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        
        Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), "IT", 0));
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), "Workstation", 1));
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), "Server", 1));
        sqImpl.setCriteria(criteria);
        
        DataObject ciTypesDO = DataAccessUtil.getInstance().get(sqImpl);
        // The SNMP mapping table is read once. It is then filtered in memory for each CI type,
        // rather than queried once per type.
        DataObject productTypeSnmpMappingDO = DataAccessUtil.getInstance().get("ProductTypeToSnmpMapping", (Criteria)null);
        if (ciTypesDO.containsTable("CIType")) {
            Iterator ciTypeRows = ciTypesDO.getRows("CIType");
           // Each ciType /networkdevice type
            while (ciTypeRows.hasNext()) { 
                // A fresh list is made for each CI type. The base table always comes first, so the
                // list is never empty.
                List<String> tableNames = new ArrayList<>();
                Row ciTypeRow = (Row) ciTypeRows.next();
                String baseTableName = (String) ciTypeRow.get("TABLENAME");
                String ciType = (String) ciTypeRow.get("TYPENAME"); 
                tableNames.add(baseTableName);
                Long ciTypeId = (Long) ciTypeRow.get("TYPEID");
                Long mapTo = (Long) ciTypeRow.get("MAPTO");
                // When MAPTO is null, only the base table is joined for this type.
                if(mapTo != null) {
                    Criteria snmpMappingCriteria =  new Criteria(Column.getColumn("ProductTypeToSnmpMapping", "COMPONENTTYPEID"), mapTo, 0);
                    Iterator snmpMappingRows = productTypeSnmpMappingDO.getRows("ProductTypeToSnmpMapping", snmpMappingCriteria);
                    while(snmpMappingRows.hasNext()) {
                        Row snmpMappingRow = (Row) snmpMappingRows.next();
                        String tableName = (String) snmpMappingRow.get("TABLENAME");
                        tableNames.add(tableName);
                    }
                }
               
                // Generate xml for each network device type
                exportEachNetworkDevices(tableNames, baseTableName, ciTypeId, mapTo, directory, ciType);
            
            }
        }
        
    }
    
    // Generate xml for each network device type
    private void exportEachNetworkDevices(List tableNames, String baseTableName, Long ciTypeId, Long componentTypeId, String directory, String ciType) throws Exception
    {
        logger.log(Level.INFO,"ciType "+ciType);
        // Fetch all rows of the ciType's base table
        DataObject networkDeviceDO = DataAccessUtil.getInstance().get(baseTableName, (Criteria) null);
        // If the base table has no rows, no XML is written for this CI type.
        if (networkDeviceDO.containsTable(baseTableName)) {
            int totalRowsCount = networkDeviceDO.size(baseTableName);
            int totalCount=0;
            
            // Initialize for fetching only 25 ciids
            int count = 0;
            Long[] wsIdArray = new Long[25];
            Iterator routerRows = networkDeviceDO.getRows(baseTableName);
            while (routerRows.hasNext()) {
                Row routerRow = (Row) routerRows.next();
                Long routerciId = (Long) routerRow.get("CIID");
                
                // Fetch only 25 network device CIIDs
                if (count < 25) {
                    wsIdArray[count] = routerciId;
                }
                count++;
                totalCount++;
                // A batch is flushed when it reaches 25, or when the last row of the table has
                // been read. For example, 60 rows give batches of 25, 25 and 10. In a final short
                // batch, the unused slots of wsIdArray are left null.
                if (count == 25 || totalCount == totalRowsCount) {
                // For each batch of network device ids generate the scandata
            
                    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CI"));
    
                    // CI -> Resources Join
                    String[] ciId = new String[]{"CIID"};
                    Join resourceJoin = new Join("CI",  "Resources", ciId, ciId,  1);
                    sqImpl.addJoin(resourceJoin);
    
                    // CI -> CIType Join
                    String[] ci_TypeId = new String[]{"CITYPEID"};
                    String[] typeId = new String[]{"TYPEID"};
                    Join ciTypeJoin = new Join("CI",  "CIType", ci_TypeId, typeId,  1);
                    sqImpl.addJoin(ciTypeJoin);
    
                    // Resource -> Component definition join
                    String[] componentId = new String[]{"COMPONENTID"};
                    Join compDefJoin = new Join("Resources",  "ComponentDefinition", componentId, componentId,  1);
                    sqImpl.addJoin(compDefJoin);
    
                    // Resources -> NetworkInfo
                    String[] workstationId = new String[]{"WORKSTATIONID"};
                    String[] resourceId = new String[]{"RESOURCEID"};
                    Join networkInfoJoin = new Join("Resources",  "NetworkInfo", resourceId, workstationId,  1);
                    sqImpl.addJoin(networkInfoJoin);
    
                    // ComponentDefinition -> ComponentType 
                    String[] component_TypeId = new String[]{"COMPONENTTYPEID"};
                    Join compTypeJoin = new Join("ComponentDefinition",  "ComponentType", component_TypeId, component_TypeId,  1);
                    sqImpl.addJoin(compTypeJoin);
                    sqImpl.addSelectColumn(Column.getColumn("CI", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("CIType", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
                            
                    // Join SNMP tables if any   
                    if(tableNames.size() > 0) {
                         // Every table in tableNames, including the base table, is joined to CI on
                         // CIID.
                         for(int i=0; i <tableNames.size(); i++) {
                             String tableName = (String) tableNames.get(i);
                           // CI -> SNMP Tables 
                              Join snmpCIJoin = new Join("CI",  tableName, ciId, ciId,  1);
                              sqImpl.addJoin(snmpCIJoin);
                              sqImpl.addSelectColumn(Column.getColumn(tableName, "*"));
                         }
                    }
                    
                    // CIType - CITypeAttribute join --> CI -> PROPERTIES
                    Join ciTypeAttributeJoin = new Join("CIType",  "CITypeAttribute", typeId, ci_TypeId,  1);
                    sqImpl.addJoin(ciTypeAttributeJoin);
                    // CITypeAttribute -> Attributes join --> CI -> PROPERTIES
                    String[] attributeId = new String[]{"ATTRIBUTEID"};
                    Join attributeJoin = new Join("CITypeAttribute",  "Attributes", attributeId, attributeId,  1);
                    sqImpl.addJoin(attributeJoin);
                    sqImpl.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("Attributes", "*"));
                    
                    Criteria criteria = new Criteria(Column.getColumn("CI", "CIID"), wsIdArray, 8);
                    sqImpl.setCriteria(criteria);
                    logger.log(Level.INFO,"SelectQuery for fetching networkdevices "+RelationalAPI.getInstance().getModifiedQuery(sqImpl));
                    DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);
                    logger.log(Level.INFO, "DataObject obatined for networkdevices "+scanDO);
                    scanDO=removeAllUnwantedCharacters(scanDO);
                    logger.log(Level.INFO, "Final DataObject obatined for networkdevices "+scanDO);
                    // The reassignment carries over to later batches of this type. ciType is only
                    // used in log output below.
                    if(ciType.indexOf(" ")!=-1)
                    {
                        ciType = ciType.replace(" ", "_");
                    }
                    logger.log(Level.INFO, "ciType "+ciType);
                    logger.log(Level.INFO, "directory "+directory + File.separator + "scandata_" + ciTypeId + "_" + routerciId + ".xml");
                    logger.log(Level.INFO, "element name "+"scandata_" + ciType + "_" + routerciId);
                    scanDO = removeAllUnwantedCharacters(scanDO);
                    // The file name uses the CIID of the last row in the batch, so every batch
                    // gets its own file. For example, with type 7 and a batch ending at CIID 350,
                    // the file is scandata_networkdevices_7_350.xml.
                    Do2XmlConverter.transform(scanDO,
                        new FileOutputStream(directory + File.separator + "scandata_networkdevices_" + ciTypeId + "_" + routerciId + ".xml"), "scandata",
                        true, null, true, "UTF-8");
                    
                    // Reset for fetching next 25 ciids
                    count =0;
                    wsIdArray = new Long[25];
                }
            }
            
        }
    }

    private DBUtilities dbUtils;
    private String baseTable = "SystemInfo";
    private String idColumn = "WORKSTATIONID";
    private ResourcesUtil persistenceRemote;
    private static Logger logger;

}
