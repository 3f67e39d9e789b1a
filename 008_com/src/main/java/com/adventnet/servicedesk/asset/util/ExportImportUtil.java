/*
 * Moves asset scan data between servers as zipped XML. exportDevices writes build information, IT
 * product types, workstations, network devices, users and VM relationships into a timestamped
 * folder and zips it, and sendDataToServer uploads that zip to a central server. importDevices
 * checks a received zip's location, entries and build number, extracts it, then imports domains,
 * product types, workstations, network devices, users and VM relationships in that order, counting
 * failures per kind and deleting the folder afterwards. One shared instance holds the persistence
 * helpers and the static logger, so getInstance must run before any method logs. The remaining
 * methods keep push and import status rows.
 */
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
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.update.installer.JarExtractor;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.utils.MSPFactory;
import java.util.Properties;
import java.util.Vector;
import com.adventnet.servicedesk.asset.discovery.NetworkEntitiesAuditUtil;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.HashMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import org.json.JSONObject;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Obtained only through getInstance. Export methods read from the database and write files, and
 * import methods read those files and write to the database, so the two sides agree only through
 * the shared file names, root element names and table names used below.
 */
public class ExportImportUtil
{
    /**
     * Lazily created shared instance, guarded by the synchronized getInstance.
     */
    private static ExportImportUtil util=null;
    /**
     * The static logger is assigned here and nowhere else, so it stays null until the first
     * getInstance call builds an instance.
     */
    private ExportImportUtil() throws Exception 
    {
        logger = Logger.getLogger(ExportImportUtil.class.getName());

        // Runs after the logger is set, so the helpers it fetches can be used by any method that
        // also logs.
        init();
    }

    private void init() throws Exception
    {
      
        // persistenceRemote carries the gets, adds and updates of the import side; dbUtils serves
        // getDomainId.
        persistenceRemote = ResourcesUtil.getInstance();
        dbUtils =DBUtilities.getInstance();
    }

   
    /**
     * Synchronized, so concurrent first calls build one instance. If the constructor throws, util
     * stays null and the next call tries again.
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
    	// One timestamp serves both the folder name and the elapsed-time log at the end.
    	long currentTime = System.currentTimeMillis();
        // The name resolves only to the minute, so two exports started within the same minute
        // share one folder and one zip name.
        String dateTime = DateTime.longdateToString( currentTime, "yyyy_MM_dd_HH_mm" );

        // No separator is added between the root directory string and "exportimport", so the
        // folder lands wherever that string's ending puts it. importDevices and sendDataToServer
        // build the same path the same way.
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";

        // mkdir creates only the last level, so the root directory itself must already exist.
        if (!new File(exportDir).exists()) {
            new File(exportDir).mkdir();
        }
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        File file = new File(directory);
        // The result of mkdir is not checked; if the folder cannot be made, the first
        // FileOutputStream below fails instead.
        file.mkdir();

        // copyFile takes the destination first. The copied buildInfo.xml is what importDevices
        // reads back through getBuildNumber to check build compatibility. The exports then run in
        // a fixed order, each writing files whose names the matching import method looks for.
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
        // The canonical host name goes into the zip name. A fully qualified name returned with a
        // trailing dot, such as "host.example.", becomes "host.example", so the zip name does not
        // hold ".." before ".zip".
        String nodeName =ipAddress.getCanonicalHostName();
        if(nodeName.endsWith(".")) {
            nodeName =nodeName.substring(0, nodeName.length()-1);
        }
        // The returned name is relative to the export folder, which is the form sendDataToServer
        // expects for its fileName argument.
        String zipFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars("scandata_"+dateTime+"_"+nodeName)+".zip";
        // The unzipped folder is left in place beside the zip; only the import side deletes its
        // working folder.
        JarCompressor.compress(new File(directory), new File(exportDir + File.separator +zipFileName));
        logger.log(Level.INFO,"Time taken to export devices "+(System.currentTimeMillis()-currentTime));
        return zipFileName;
    }
    
    // Copies a file to the given path (the export carries this server's build information)
    private void copyFile(String toFile, String fromFile) throws Exception {
        // REPLACE_EXISTING lets a rerun within the same minute overwrite the copy instead of
        // failing on the existing file.
        java.nio.file.Files.copy(new File(fromFile).toPath(), new File(toFile).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    // Drops the characters that an XML file can't hold from the rows' text values, so that the exported files parse on import
    private DataObject removeAllUnwantedCharacters(DataObject dataObject) throws Exception {
        // Works on every table and every column of the DataObject in place and returns the same
        // object. Only String values are touched.
        for (Object tableName : dataObject.getTableNames()) {
            Iterator rows = dataObject.getRows((String) tableName);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    if (value instanceof String) {
                        String cleaned = ((String) value).replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD]", "");
                        // Only a changed value is written back, so rows whose text is already
                        // valid are left as they are.
                        if (!cleaned.equals(value)) {
                            row.set((String) column, cleaned);
                        }
                    }
                }
            }
        }
        return dataObject;
    }

    // Generate xml of the IT product types
    private void exportITAssetProductTypes(String directory) throws Exception {
    	
    	// Reads every IT asset product type with its resource type, category and internal type.
    	// importITAssetProductTypes later reads the ComponentType and InternalComponentType rows
    	// of this file.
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
        
        // The type must be "Asset" and the category "IT"; both conditions are combined with and.
        Criteria criteria = new Criteria(new Column("ResourceType", "TYPE"), "Asset", 0);
        criteria = criteria.and(new Criteria(new Column("ResourceCategory", "CATEGORY"), "IT", 0));
        sqImpl.setCriteria(criteria);

        DataObject componentTypeDO = DataAccessUtil.getInstance().get(sqImpl);
        componentTypeDO = removeAllUnwantedCharacters(componentTypeDO);
        // The root element is "scandata"; the import side parses the file with Xml2DoConverter and
        // does not depend on this name.
        Do2XmlConverter.transform( componentTypeDO,
                new FileOutputStream(directory + File.separator + "ProductTypes.xml"), "scandata",
                false, null, true, "UTF-8");
    }

    // Generate network devices xml
    public void exportNetworkDevices(String directory) throws Exception {

        System.currentTimeMillis();
        // Builds one query over CI types joined through MAPTO to their product type, limited to
        // the IT asset category and further narrowed by two conditions on the product type names
        // "Workstation" and "Server". Each resulting CI type is exported separately by
        // exportEachNetworkDevices.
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
        // All SNMP table mappings are read once here and filtered per CI type in memory below.
        DataObject productTypeSnmpMappingDO = DataAccessUtil.getInstance().get("ProductTypeToSnmpMapping", (Criteria)null);
        if (ciTypesDO.containsTable("CIType")) {
            Iterator ciTypeRows = ciTypesDO.getRows("CIType");
           // Each ciType /networkdevice type
            while (ciTypeRows.hasNext()) { 
                // A fresh list per CI type: the base table first, then each SNMP table mapped to
                // the CI type's product type. exportEachNetworkDevices joins every table in this
                // list to CI by CIID.
                List<String> tableNames = new ArrayList<>();
                Row ciTypeRow = (Row) ciTypeRows.next();
                String baseTableName = (String) ciTypeRow.get("TABLENAME");
                String ciType = (String) ciTypeRow.get("TYPENAME"); 
                tableNames.add(baseTableName);
                Long ciTypeId = (Long) ciTypeRow.get("TYPEID");
                Long mapTo = (Long) ciTypeRow.get("MAPTO");
                // A CI type without MAPTO gets only its base table.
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
        // Reads every row of the CI type's base table and exports the devices in batches of 25
        // CIIDs, writing one XML file per batch.
        logger.log(Level.INFO,"ciType "+ciType);
        // Fetch all rows of the ciType's base table
        DataObject networkDeviceDO = DataAccessUtil.getInstance().get(baseTableName, (Criteria) null);
        // With no rows in the base table nothing is written for this CI type.
        if (networkDeviceDO.containsTable(baseTableName)) {
            int totalRowsCount = networkDeviceDO.size(baseTableName);
            int totalCount=0;
            
            // Initialize for fetching only 25 ciids
            int count = 0;
            // The batch array always has 25 slots; a final short batch leaves the unused slots
            // null in the array passed to the query.
            Long[] wsIdArray = new Long[25];
            Iterator routerRows = networkDeviceDO.getRows(baseTableName);
            while (routerRows.hasNext()) {
                Row routerRow = (Row) routerRows.next();
                Long routerciId = (Long) routerRow.get("CIID");
                
                // Fetch only 25 network device CIIDs
                if (count < 25) {
                    // count is reset to zero after each flush, so this guard always holds at this
                    // point.
                    wsIdArray[count] = routerciId;
                }
                count++;
                totalCount++;
                // A batch flushes when 25 ids are gathered or the last row is reached. For 60 rows
                // the batches hold 25, 25 and 10 ids, and each file is named after the CIID of the
                // batch's last row.
                if (count == 25 || totalCount == totalRowsCount) {
                // For each batch of network device ids generate the scandata
            
                    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CI"));
    
                    // CI -> Resources Join
                    String[] ciId = new String[]{"CIID"};
                    // Each device is read with its CI, resource, product, product type and
                    // NetworkInfo rows; NetworkInfo joins on WORKSTATIONID equal to the resource's
                    // RESOURCEID, and importNetworkDevices looks NetworkInfo up the same way.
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
                         // Every table in the list, the base table included, is joined to CI on
                         // CIID, so the file carries each device's row from each SNMP table.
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
                    
                    // The criteria takes the whole batch array, so the query covers exactly the
                    // CIIDs collected for this batch.
                    Criteria criteria = new Criteria(Column.getColumn("CI", "CIID"), wsIdArray, 8);
                    sqImpl.setCriteria(criteria);
                    logger.log(Level.INFO,"SelectQuery for fetching networkdevices "+RelationalAPI.getInstance().getModifiedQuery(sqImpl));
                    DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);
                    logger.log(Level.INFO, "DataObject obatined for networkdevices "+scanDO);
                    scanDO=removeAllUnwantedCharacters(scanDO);
                    logger.log(Level.INFO, "Final DataObject obatined for networkdevices "+scanDO);
                    // The underscore form of the type name appears only in the log lines; the file
                    // name uses the numeric type id.
                    if(ciType.indexOf(" ")!=-1)
                    {
                        ciType = ciType.replace(" ", "_");
                    }
                    logger.log(Level.INFO, "ciType "+ciType);
                    logger.log(Level.INFO, "directory "+directory + File.separator + "scandata_" + ciTypeId + "_" + routerciId + ".xml");
                    logger.log(Level.INFO, "element name "+"scandata_" + ciType + "_" + routerciId);
                    scanDO = removeAllUnwantedCharacters(scanDO);
                    // The name holds "_networkdevices_", which is what importNetworkDevices
                    // selects files by, and the root element "scandata" is the element
                    // manipulateAttributeNames appends rewritten rows to.
                    Do2XmlConverter.transform(scanDO,
                        new FileOutputStream(directory + File.separator + "scandata_networkdevices_" + ciTypeId + "_" + routerciId + ".xml"), "scandata",
                        true, null, true, "UTF-8");
                    
                    // Reset for fetching next 25 ciids
                    count =0;
                    // A new array for the next batch, so ids of the previous batch do not linger
                    // in slots the next, shorter batch leaves unused.
                    wsIdArray = new Long[25];
                }
            }
            
        }
    }

    /**
     * Used by getDomainId to read a single DOMAINID value.
     */
    private DBUtilities dbUtils;
    private String baseTable = "SystemInfo";
    private String idColumn = "WORKSTATIONID";
    /**
     * Set by init; the import path reads, adds and updates through it.
     */
    private ResourcesUtil persistenceRemote;
    /**
     * Static and assigned in the constructor, so it is shared by every call on the single
     * instance.
     */
    private static Logger logger;


    /**
     * Writes the domain file first, then the workstations in batches of 25, each batch assembled
     * from several queries that all filter on the same WORKSTATIONID list and are merged into one
     * DataObject.
     */
    public void exportWorkstations(String directory) throws Exception {
        System.out.println("exportWorkstations called");
        long currentTime = System.currentTimeMillis();
        // Domains come with their organizational units and their relation rows through left joins,
        // so a domain without units is still exported.
        SelectQueryImpl sqImpl_domain = new SelectQueryImpl(Table.getTable("DomainInfo"));
        String[] dId = {"DOMAINID"};
        Join dJoin = new Join("DomainInfo", "ADOrganizationalUnits", dId, dId, Join.LEFT_JOIN);
        sqImpl_domain.addJoin(dJoin);
        String[] ouId = {"OUID"};
        Join adOUJoin = new Join("ADOrganizationalUnits", "ADOUsRelationInfo", ouId, ouId, Join.LEFT_JOIN);
        sqImpl_domain.addJoin(adOUJoin);
        sqImpl_domain.addSelectColumn(Column.getColumn("DomainInfo", "*"));
        sqImpl_domain.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
        sqImpl_domain.addSelectColumn(Column.getColumn("ADOUsRelationInfo", "*"));
        DataObject domainDO = DataAccessUtil.getInstance().get(sqImpl_domain);
        //Adding Site to DomainDO
        Criteria serverConfigCriteria = new Criteria(new Column("ServerConfiguration","SERVERPARAMETER"),"Site",0);
        // The "Site" row of ServerConfiguration is merged into the domain data. importDomains
        // reads its VALUE as the site name and maps it to a site of the receiving server.
        DataObject serverConfigDO = DataAccessUtil.getInstance().get("ServerConfiguration", serverConfigCriteria);
        if(!serverConfigDO.isEmpty()){
            domainDO.merge(serverConfigDO);
        }
        // The domain file is written only when there is something to write; importDomains and
        // importWorkstations both check for its existence.
        if (!domainDO.isEmpty()) {
            domainDO = removeAllUnwantedCharacters(domainDO);
            Do2XmlConverter.transform(domainDO, new FileOutputStream(directory + File.separator + "scandata_domainInfo.xml"), "scandata_domainInfo", false, null, true, "UTF-8");
        }
        // Every SystemInfo row is read to collect ids; the detail queries below then fetch per
        // batch.
        DataObject systemInfoDO = DataAccessUtil.getInstance().get("SystemInfo", (Criteria) null);

        if (systemInfoDO.containsTable("SystemInfo")) {
            int totalRowsCount = systemInfoDO.size("SystemInfo");
            int totalCount = 0;
            int count = 0;
            // Workstations are exported in batches of 25, one XML file per batch
            Long[] wsIdArray = new Long[25];
            // Batching works as in exportEachNetworkDevices: 60 workstations give batches of 25,
            // 25 and 10, each in one file.
            Iterator systemInfoRows = systemInfoDO.getRows("SystemInfo");
            while (systemInfoRows.hasNext()) {
                Row systemInfoRow = (Row) systemInfoRows.next();
                Long wsId = (Long) systemInfoRow.get("WORKSTATIONID");
                if(count < 25)
                    wsIdArray[count] = wsId;
                count++;
                totalCount++;
                // Every query in this block starts from SystemInfo or a table keyed by
                // WORKSTATIONID and uses the same id list, so after merging, scanDO holds each
                // table the importer looks up by WORKSTATIONID.
                if (count == 25 || totalCount == totalRowsCount) {
                    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    String[] workstationId = {"WORKSTATIONID"};
                    Join join = new Join("SystemInfo", "SystemInfoDomain", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(join);
                    String[] domainId = {"DOMAINID"};
                    Join domainJoin = new Join("SystemInfoDomain", "DomainInfo", domainId, domainId, Join.LEFT_JOIN);
                    sqImpl.addJoin(domainJoin);
                    String[] resourceId = {"RESOURCEID"};
                    // SystemInfo.WORKSTATIONID is joined to Resources.RESOURCEID; a workstation's
                    // id is its resource id. importWorkstations relies on this when it finds the
                    // Resources row by RESOURCEID equal to the workstation id.
                    Join resourceJoin = new Join("SystemInfo", "Resources", workstationId, resourceId, Join.LEFT_JOIN);
                    sqImpl.addJoin(resourceJoin);
                    String[] componentId = {"COMPONENTID"};
                    Join compDefJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
                    sqImpl.addJoin(compDefJoin);
                    String[] componentComputerId = {"COMPONENTID"};
                    // ComponentDefinitionComputer carries the product's COMPUTERGROUPID, which
                    // importWorkstations uses to place the product in the scanned computer group.
                    Join compDefComJoin = new Join("ComponentDefinition", "ComponentDefinitionComputer", componentComputerId, componentComputerId, Join.LEFT_JOIN);
                    sqImpl.addJoin(compDefComJoin);
                    String[] resourceStateId = {"RESOURCESTATEID"};
                    Join resourceStateJoin = new Join("Resources", "ResourceState", resourceStateId, resourceStateId, Join.LEFT_JOIN);
                    sqImpl.addJoin(resourceStateJoin);
                    Join systemUserInfoJoin = new Join("SystemInfo", "SystemUserInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(systemUserInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("ComponentDefinitionComputer", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("ResourceState", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("SystemUserInfo", "*"));
                    // This criteria object is reused by the SystemInfo-based queries below; the
                    // DriveInfo, HardDiskInfo and PhysicalDriveInfo queries build their own on
                    // those tables' WORKSTATIONID columns.
                    Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsIdArray, QueryConstants.IN);
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);

                    // Only the joined tables' columns are selected here; the SystemInfo columns
                    // already came with the first query.
                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join memoryInfoJoin = new Join("SystemInfo", "MemoryInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(memoryInfoJoin);
                    Join memoryModuleInfoJoin = new Join("SystemInfo", "MemoryModuleInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(memoryModuleInfoJoin);
                    Join osInfoJoin = new Join("SystemInfo", "OsInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(osInfoJoin);
                    Join osHotfixInfoJoin = new Join("SystemInfo","OsHotFixInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(osHotfixInfoJoin);
                    Join networkInfoJoin = new Join("SystemInfo", "NetworkInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(networkInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("MemoryInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("MemoryModuleInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("OsInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("OsHotFixInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
                    sqImpl.setCriteria(criteria);
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO_hw23 = DataAccessUtil.getInstance().get(sqImpl);

                    // merge adds the second query's rows to scanDO, so all tables end up in one
                    // DataObject and one file.
                    scanDO.merge(scanDO_hw23);

                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join processorInfoJoin = new Join("SystemInfo", "ProcessorInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(processorInfoJoin);
                    Join keyboardInfoJoin = new Join("SystemInfo", "KeyboardInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(keyboardInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("ProcessorInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("KeyboardInfo", "*"));
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO_hw1 = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(scanDO_hw1);

                    // These three tables are read directly by their own WORKSTATIONID rather than
                    // through a join from SystemInfo.
                    Criteria driveCriteria = new Criteria(Column.getColumn("DriveInfo", "WORKSTATIONID"), wsIdArray, QueryConstants.IN);
                    sqImpl = new SelectQueryImpl(Table.getTable("DriveInfo"));
                    sqImpl.addSelectColumn(Column.getColumn("DriveInfo", "*"));
                    sqImpl.setCriteria(driveCriteria);
                    DataObject driveInfoDO = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(driveInfoDO);

                    Criteria hdCriteria = new Criteria(Column.getColumn("HardDiskInfo", "WORKSTATIONID"), wsIdArray, QueryConstants.IN);
                    sqImpl = new SelectQueryImpl(Table.getTable("HardDiskInfo"));
                    sqImpl.addSelectColumn(Column.getColumn("HardDiskInfo", "*"));
                    sqImpl.setCriteria(hdCriteria);
                    DataObject hardDiskInfoDO = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(hardDiskInfoDO);

                    Criteria pdCriteria = new Criteria(Column.getColumn("PhysicalDriveInfo", "WORKSTATIONID"), wsIdArray, QueryConstants.IN);
                    sqImpl = new SelectQueryImpl(Table.getTable("PhysicalDriveInfo"));
                    sqImpl.addSelectColumn(Column.getColumn("PhysicalDriveInfo", "*"));
                    sqImpl.setCriteria(pdCriteria);
                    DataObject physicalDriveDO = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(physicalDriveDO);

                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join monitorInfoJoin = new Join("SystemInfo", "MonitorInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(monitorInfoJoin);
                    Join mouseInfoJoin = new Join("SystemInfo", "MouseInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(mouseInfoJoin);
                    Join networkDomainInfoJoin = new Join("SystemInfo", "NetworkDomainInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(networkDomainInfoJoin);
                    Join networkDnsInfoJoin = new Join("SystemInfo", "NetworkDnsInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(networkDnsInfoJoin);
                    Join printerInfoJoin = new Join("SystemInfo", "PrinterInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(printerInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("MonitorInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("MouseInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("NetworkDomainInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("NetworkDnsInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("PrinterInfo", "*"));
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO_hw2 = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(scanDO_hw2);

                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join portInfoJoin = new Join("SystemInfo", "PortInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(portInfoJoin);
                    Join multimediaInfoJoin = new Join("SystemInfo", "MultiMediaInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(multimediaInfoJoin);
                    Join soundCardInfoJoin = new Join("SystemInfo", "SoundCardInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(soundCardInfoJoin);
                    Join usbInfoJoin = new Join("SystemInfo", "UsbInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(usbInfoJoin);
                    Join agentInfoJoin = new Join("SystemInfo", "AgentInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(agentInfoJoin);
                    Join userAccountsJoin = new Join("SystemInfo", "UsersAccountInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(userAccountsJoin);
                    Join vmHostsJoin = new Join("SystemInfo", "VMHosts", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(vmHostsJoin);
                    // VMHosts.SERVERTYPEID is joined to VMServerTypes.TYPEID so the file holds the
                    // server type's name, which addVMInfo translates into the receiving server's
                    // id.
                    String[] typeId = {"SERVERTYPEID"};
                    String[] serverTypeId = {"TYPEID"};
                    Join vmServerTypeJoin = new Join("VMHosts","VMServerTypes", typeId, serverTypeId, Join.LEFT_JOIN);
                    sqImpl.addJoin(vmServerTypeJoin);
                    Join vmInfoJoin = new Join("SystemInfo","VMInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(vmInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("PortInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("MultiMediaInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("SoundCardInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("UsbInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("AgentInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("UsersAccountInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("VMHosts", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("VMServerTypes", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("VMInfo", "*"));
                    sqImpl.setCriteria(criteria);
                    // Logs the generated SQL of the VM query.
                    logger.log(Level.INFO, "DEBUG : vminfo select query - {0}", RelationalAPI.getInstance().getSelectSQL(sqImpl));
                    DataObject scanDO_hw3 = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(scanDO_hw3);


                    // Organizational unit membership and the discovery configuration of the
                    // workstation's network, both through left joins.
                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join systemADOUInfoJoin = new Join("SystemInfo","SystemADOUInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(systemADOUInfoJoin);
                    String[] ouid = {"OUID"};
                    Join ADOrgUnitsJoin = new Join("SystemADOUInfo", "ADOrganizationalUnits", ouid, ouid, Join.LEFT_JOIN);
                    sqImpl.addJoin(ADOrgUnitsJoin);
                    Join systemInfoNetworkJoin = new Join("SystemInfo","SystemInfoNetwork", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(systemInfoNetworkJoin);
                    String[] networkId = {"NETWORKID"};
                    Join discoveryConfJoin = new Join("SystemInfoNetwork","DiscoveryConfiguration", networkId, networkId, Join.LEFT_JOIN);
                    sqImpl.addJoin(discoveryConfJoin);
                    sqImpl.addSelectColumn(Column.getColumn("SystemADOUInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("SystemInfoNetwork", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "*"));
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO_hw4 = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(scanDO_hw4);

                    // Installed software with its catalogue entry, manufacturer, uninstalled
                    // entries, usage, installation keys and most-used information.
                    // handleSoftwareInfo matches software by SOFTWARENAME and the usage, key and
                    // most-used rows by SOFTWAREINFOID.
                    SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join softwareInfoJoin = new Join("SystemInfo", "SoftwareInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(softwareInfoJoin);
                    String[] softwareId = {"SOFTWAREID"};
                    Join softwareListJoin = new Join("SoftwareInfo", "SoftwareList", softwareId, softwareId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(softwareListJoin);
                    String[] swMfgIds = {"SWMANUFACTURERID"};
                    Join swMfg = new Join("SoftwareList","SoftwareManufacturer",swMfgIds,swMfgIds,Join.LEFT_JOIN);
                    sqImpl1.addJoin(swMfg);
                    Join unInsSoftwareInfoJoin = new Join("SystemInfo","UnInsSoftwareInfo",workstationId,workstationId,Join.LEFT_JOIN);
                    sqImpl1.addJoin(unInsSoftwareInfoJoin);
                    String[] softwareInfoId = {"SOFTWAREINFOID"};
                    Join wmiSWUsageInfoJoin = new Join("SoftwareInfo","WmiSWUsageInfo",softwareInfoId,softwareInfoId,Join.LEFT_JOIN);
                    sqImpl1.addJoin(wmiSWUsageInfoJoin);
                    Join maxUsedSWInfoJoin = new Join("WmiSWUsageInfo","MaxUsedSwInfo",softwareInfoId,softwareInfoId,Join.LEFT_JOIN);
                    sqImpl1.addJoin(maxUsedSWInfoJoin);
                    Join swInstallationKeyInfoJoin = new Join("SoftwareInfo","SWInstallationKeyInfo",softwareInfoId,softwareInfoId,Join.LEFT_JOIN);
                    sqImpl1.addJoin(swInstallationKeyInfoJoin);
                    sqImpl1.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("SoftwareList", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("UnInsSoftwareInfo", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("MaxUsedSwInfo", "*"));
                    sqImpl1.setCriteria(criteria);
                    DataObject scanDO1 = DataAccessUtil.getInstance().get(sqImpl1);
                    scanDO.merge(scanDO1);

                    // Hotfixes with their list entry, the software each hotfix belongs to and that
                    // software's catalogue row; handleHotfixInfo reads these by HOTFIXID and
                    // SOFTWAREID.
                    sqImpl1 = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join systemHotfixInfoJoin = new Join("SystemInfo", "SystemHotFixInfo", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(systemHotfixInfoJoin);
                    String[] hotfixId = {"HOTFIXID"};
                    Join hotfixListJoin = new Join("SystemHotFixInfo", "HotFixList", hotfixId, hotfixId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(hotfixListJoin);
                    Join hotfixSWInfoJoin = new Join("HotFixList", "HotFixSoftwareInfo", hotfixId, hotfixId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(hotfixSWInfoJoin);
                    Join swJoin = new Join("HotFixSoftwareInfo", "SoftwareList", softwareId, softwareId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(swJoin);
                    sqImpl1.addSelectColumn(Column.getColumn("SystemHotFixInfo", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("HotFixList", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("HotFixSoftwareInfo", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("SoftwareList", "*"));
                    sqImpl1.setCriteria(criteria);
                    DataObject scanDO_hotfixDO = DataAccessUtil.getInstance().get(sqImpl1);
                    scanDO.merge(scanDO_hotfixDO);


                    SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    //hw audit
                    Join auditHistoryJoin = new Join("SystemInfo","LastAuditInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    // Only AuditHistory columns are selected, reached through
                    // LastAuditInfo.LAST_AUDITID; handleAuditHistoryInfo later looks the row up by
                    // WORKSTATIONID.
                    sqImpl2.addJoin(auditHistoryJoin);
                    String[] auditid = {"AUDITID"};
                    String[] last_auditid = {"LAST_AUDITID"};
                    Join hwAuditHistoryJoin = new Join("LastAuditInfo","AuditHistory",last_auditid,auditid,Join.LEFT_JOIN);
                    sqImpl2.addJoin(hwAuditHistoryJoin);
                    sqImpl2.addSelectColumn(Column.getColumn("AuditHistory", "*"));
                    sqImpl2.setCriteria(criteria);
                    DataObject scanDO2 = DataAccessUtil.getInstance().get(sqImpl2);
                    scanDO.merge(scanDO2);

                    // Cleaning runs once on the merged data, after all queries of the batch.
                    scanDO = removeAllUnwantedCharacters(scanDO);
                    // The file and its root element are named after the last workstation id of the
                    // batch. The name holds "_workstation_", which importWorkstations selects
                    // files by.
                    Do2XmlConverter.transform(scanDO, new FileOutputStream(directory + File.separator + "scandata_workstation_" + wsId + ".xml"), "scandata_workstation_" + wsId, false, null, true, "UTF-8");
                    count = 0;
                    wsIdArray = new Long[25];
                }
            }
        }
        System.out.println("Time taken to export workstations " + (System.currentTimeMillis() - currentTime));
    }


    /**
     * get vm relationships that are created due to scan
     *
     * @param directory
     * @throws Exception
     */
    public void exportVMRelationships(String directory) throws Exception {
        // Finds hosts whose resources have relationships with the text "VMHOST_VMS_SCAN", the same
        // text addVMRelationships writes on import, then adds the VMs on the other end of those
        // relationships.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
        //join
        String[] resourceId = {"RESOURCEID"};
        String[] workstationId = {"WORKSTATIONID"};
        Join systemInfoJoin = new Join("SystemInfo", "Resources", workstationId, resourceId, 2);
        sqImpl.addJoin(systemInfoJoin);

        Join vmHostsJoin = new Join("SystemInfo", "VMHosts", workstationId, workstationId, 2);
        sqImpl.addJoin(vmHostsJoin);

        String[] ciId = {"CIID"};
        Join ciRelJoin = new Join("Resources", "CIRelationships", ciId, ciId, 2);
        sqImpl.addJoin(ciRelJoin);

        sqImpl.addSelectColumn(Column.getColumn("CIRelationships", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));

        // Only relationships carrying this exact text are exported.
        Criteria criteria = new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTEXT"), "VMHOST_VMS_SCAN", 0);
        sqImpl.setCriteria(criteria);
        DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);

        if (scanDO.containsTable("Resources")) {
            // Sized to the number of host Resources rows, so every host CIID fits.
            Long[] ciids = new Long[scanDO.size("Resources")];
            int count = 0;
            Iterator resourceRows = scanDO.getRows("Resources");

            while (resourceRows.hasNext()) {
                Row resourceRow = (Row) resourceRows.next();
                Long ciid = (Long) resourceRow.get("CIID");
                ciids[count] = ciid;
                count++;
            }
            String[] ciId2 = {"CIID2"};

            // The second query starts from the relationships of those hosts and joins Resources on
            // CIID2, so the file also holds each VM's resource row with its RESOURCENAME, which
            // importVMRelationships needs.
            SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("CIRelationships"));
            ciRelJoin = new Join("CIRelationships", "Resources", ciId2, ciId, 2);
            sqImpl1.addJoin(ciRelJoin);

            sqImpl1.addSelectColumn(Column.getColumn("CIRelationships", "*"));
            sqImpl1.addSelectColumn(Column.getColumn("Resources", "*"));

            // Repeats the text condition so that only scan-made relationships of these hosts are
            // read.
            criteria = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciids, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTEXT"), "VMHOST_VMS_SCAN", 0));
            sqImpl1.setCriteria(criteria);
            DataObject vmDO = DataAccessUtil.getInstance().get(sqImpl1);
            scanDO.merge(vmDO);
        }
        // Without any host resource row no file is written, and importVMRelationships finds
        // nothing to do.
        if (scanDO.containsTable("Resources")) {
            scanDO = removeAllUnwantedCharacters(scanDO);
            Do2XmlConverter.transform(scanDO, new FileOutputStream(directory + File.separator + "scandata_vmrelationships.xml"), "scandata_vmrelationships", false, null, true, "UTF-8");
        }
    }

    /**
     * Export software manufacturers to an XML file in the given directory
     *
     * @param directory
     * @throws Exception
     */
    public void exportSoftwaremanufacturers(String directory) throws Exception {
        // Reads every manufacturer row; the file is written only when there is at least one.
        DataObject swMfgDO = DataAccessUtil.getInstance().get("SoftwareManufacturer", (Criteria) null);

        if (!swMfgDO.isEmpty()) {
            swMfgDO = removeAllUnwantedCharacters(swMfgDO);
            Do2XmlConverter.transform(swMfgDO, new FileOutputStream(directory + File.separator + "scandata_softwaremanufacturer.xml"), "scandata_softwaremanufacturer", false, null, true, "UTF-8");
        }
    }

    /**
     * Export the active users, in batches of 50, to XML files in the given directory
     *
     * @param directory
     * @throws Exception
     */
    public void exportUsers(String directory) throws Exception {
        logger.log(Level.INFO, "exportUsers called");
        long currentTime = System.currentTimeMillis();
        // Starts from the list of active users returned by getAllActiveUser.
        DataObject aaaUserDO = ServiceDeskUtil.getInstance().getAllActiveUser(-1L);

        if (aaaUserDO.containsTable("AaaUser")) {
            int totalRowsCount = aaaUserDO.size("AaaUser");
            int totalCount = 0;
            int count = 0;
            // Users are exported in batches of 50; 120 users give files of 50, 50 and 20.
            Long[] wsIdArray = new Long[50];
            Iterator aaaUserRows = aaaUserDO.getRows("AaaUser");

            while (aaaUserRows.hasNext()) {

                Row aaaUserRow = (Row) aaaUserRows.next();
                Long aaaUserId = (Long) aaaUserRow.get("USER_ID");

                if (count < 50) {
                    wsIdArray[count] = aaaUserId;
                }
                count++;
                totalCount++;

                // Skips the query until the batch is full or the last user is reached; this is the
                // negated form of the flush condition used for devices and workstations.
                if ((count != 50) && (totalCount != totalRowsCount)) {
                    continue;
                }

                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
                String[] user_Id = {"USER_ID"};
                Join aaaUserJoin = new Join("AaaUser", "AaaUserStatus", user_Id, user_Id, 1);
                sqImpl.addJoin(aaaUserJoin);

                String[] userId = {"USERID"};
                // AaaUser.USER_ID is joined to SDUser.USERID; importUsers reads SDUser by USERID
                // equal to the user id.
                Join sdUserJoin = new Join("AaaUser", "SDUser", user_Id, userId, 1);
                sqImpl.addJoin(sdUserJoin);

                Join aaaUserContactInfoJoin = new Join("AaaUser", "AaaUserContactInfo", user_Id, user_Id, 1);
                sqImpl.addJoin(aaaUserContactInfoJoin);

                String[] contactInfo_Id = {"CONTACTINFO_ID"};
                Join aaaContactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", contactInfo_Id, contactInfo_Id, 1);
                sqImpl.addJoin(aaaContactInfoJoin);

                Join userDeptJoin = new Join("SDUser", "UserDepartment", userId, userId, 1);
                sqImpl.addJoin(userDeptJoin);

                String[] deptId = {"DEPTID"};
                Join deptDefJoin = new Join("UserDepartment", "DepartmentDefinition", deptId, deptId, 1);
                sqImpl.addJoin(deptDefJoin);

                Join aaaLoginJoin = new Join("AaaUser", "AaaLogin", user_Id, user_Id, 1);
                sqImpl.addJoin(aaaLoginJoin);

                String[] login_Id = {"LOGIN_ID"};
                Join aaaAccountJoin = new Join("AaaLogin", "AaaAccount", login_Id, login_Id, 1);
                sqImpl.addJoin(aaaAccountJoin);

                String[] account_Id = {"ACCOUNT_ID"};
                Join aaaAccountStatusJoin = new Join("AaaAccount", "AaaAccountStatus", account_Id, account_Id, 1);
                sqImpl.addJoin(aaaAccountStatusJoin);

                Join aaaAccPasswordJoin = new Join("AaaAccount", "AaaAccPassword", account_Id, account_Id, 1);
                sqImpl.addJoin(aaaAccPasswordJoin);

                String[] passwordId = {"PASSWORD_ID"};
                Join aaaPasswordJoin = new Join("AaaAccPassword", "AaaPassword", passwordId, passwordId, 1);
                sqImpl.addJoin(aaaPasswordJoin);

                String[] password_Id = {"PASSWORD_ID"};
                Join aaaPasswordStatusJoin = new Join("AaaPassword", "AaaPasswordStatus", password_Id, password_Id, 1);
                sqImpl.addJoin(aaaPasswordStatusJoin);

                sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
                sqImpl.addSelectColumn(Column.getColumn("UserDepartment", "*"));
                sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaAccount", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaPassword", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaAccPassword", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaPasswordStatus", "*"));

                // The batch array, with null slots in a short final batch, selects the users of
                // this batch.
                Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), wsIdArray, 8);
                sqImpl.setCriteria(criteria);
                DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);

                // Empty results write no file; otherwise the file is named after the last user id
                // of the batch and holds "_user_", which importUsers selects files by.
                if (!scanDO.isEmpty()) {
                    scanDO = removeAllUnwantedCharacters(scanDO);
                    Do2XmlConverter.transform(scanDO, new FileOutputStream(directory + File.separator + "scandata_user_" + aaaUserId + ".xml"), "scandata_user_" + aaaUserId, false, null, true, "UTF-8");
                }
                count = 0;
                wsIdArray = new Long[50];
            }
        }
        logger.log(Level.INFO, "Time taken to export users " + (System.currentTimeMillis() - currentTime));
    }

    public String importDevices(String zipFile, String site) throws Exception {
        // Passes a null request, so any resource bundle lookup further down gets a null request.
        return importDevices(zipFile, site, null);
    }

    /**
     * Import devices from the given zip file
     *
     * @param zipFile
     * @throws Exception
     */
    public String importDevices(String zipFile, String site, HttpServletRequest request) throws Exception {
        System.out.println("Starting import devices");
        // The same format serves the start and end lines of the import log.
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        DistributedScanLoggerAction.importLog("************Import Devices Started On : " + dateFormat.format(new Date()) + " with zipped file name : " + (new File(zipFile)).getName() + " ************");
        long currentTime = System.currentTimeMillis();
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Asset Scan", "Distributed scan import started.", "", 2, 4);
        // The working folder's name resolves to the millisecond, unlike the export's minute, so
        // imports started close together get separate folders.
        String dateTime = DateTime.longdateToString(currentTime, "yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";

        if (!(new File(exportDir)).exists()) {
            (new File(exportDir)).mkdir();
        }
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        File file = new File(directory);

        String homePath = SDDataManager.getInstance().getRootDir();
        // root is the root directory path without its last seven characters; the allowed zip
        // locations below are built from it.
        String root = homePath.substring(0, ((homePath.length()) - 7));

        String zipDirectory = zipFile;
        File zipFileDir = new File(zipDirectory);
        String zipCanonicalDestinationDirPath = zipFileDir.getCanonicalPath();
        String zipCanonicalDestinationDirPath1 = root + "bin" + File.separator + "exportimport" + File.separator;
        String zipCanonicalDestinationDirPath2 = root + "remotedata" + File.separator;

        // The zip itself must resolve, through its canonical path, to a place under root's
        // bin/exportimport folder or its remotedata folder; any other path is refused before the
        // zip is opened.
        if (!(zipCanonicalDestinationDirPath.startsWith(zipCanonicalDestinationDirPath1)) && !(zipCanonicalDestinationDirPath.startsWith(zipCanonicalDestinationDirPath2))) {
            throw new Exception("Entry is outside of the target directory for export ZIP");
        }

        // Every entry is checked before anything is extracted, so one bad entry rejects the whole
        // zip. The target folder does not exist yet, which getCanonicalPath allows.
        ZipInputStreamWrapper zis = new ZipInputStreamWrapper(new FileInputStream(zipFile));
        for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
            String canonicalDestinationDirPath = file.getCanonicalPath();
            String fileName = ze.getName();
            // The entry name passes through checkAndUpdateFileName before the check, so the check
            // applies to the name that name helper returns.
            fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(directory, fileName);
            File newFile = new File(directory + File.separator + fileName);
            String canonicalDestinationFile = newFile.getCanonicalPath();

            // An entry such as "../x.xml" resolves outside the target folder and fails this prefix
            // test. The trailing separator keeps a sibling folder with the same name prefix from
            // passing.
            if (!(canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator))) {
                throw new Exception("Entry is outside of the target dir: " + ze.getName());
            }
        }

        // The folder is created only after all entries passed, and the whole zip is then extracted
        // into it.
        file.mkdir();
        JarExtractor.extract(new File(zipFile), new File(directory));

        // buildInfo.xml comes from exportDevices; getBuildNumber reads the first BUILD element's
        // number attribute.
        String buildNumberInZipFile = getBuildNumber(directory + File.separator + "buildInfo.xml");
        System.out.println("buildNumberInZipFile " + buildNumberInZipFile);
        // Any nonzero result, older or newer than the allowed range, stops the import with a
        // localized message; the extracted folder is not deleted on this path.
        int isBuildCompatible = checkBuildCompatabilityForImport(buildNumberInZipFile);

        if (isBuildCompatible != 0) {
            String exceptionMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImport.centralData.exceptionMessage");
            throw new Exception(exceptionMessage);
        }

        Long siteId = null;
        Long regionId = null;

        // Null or "-1" means no site was chosen, and siteId and regionId stay null.
        if ((site != null) && (site != "-1") && !(site.equals("-1"))) {
            siteId = new Long(site);
            Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0);
            // The region comes from the chosen site's SiteDefinition row; an unknown site leaves
            // regionId null.
            DataObject siteDefDO = persistenceRemote.get("SiteDefinition", c);

            if (siteDefDO.containsTable("SiteDefinition")) {
                Row siteDefRow = siteDefDO.getFirstRow("SiteDefinition");
                regionId = (Long) siteDefRow.get("REGIONID");
            }
        }
        // importDomains returns the site id named in the zip when such a site exists here, and
        // otherwise the id passed in.
        Long siteIdInZipFile = importDomains(file, directory, siteId, regionId);

        // The zip's site is used only when the caller chose none; an explicit choice wins.
        if ((siteId == null) && (siteIdInZipFile != null)) {
            siteId = siteIdInZipFile;
        }
        String failedDeviceMessage = "";
        Hashtable failedCountHT = new Hashtable();

        try {
            // Marks a remote scan as running; the finally block always clears the mark and deletes
            // the working folder, whether the imports succeed or throw.
            CommonAssetUtil.getInstance().addRunningScanDetail("remotescan", (new Date()).toLocaleString());
            // Product types run first, so CI types created for new product types exist before
            // network devices look their CI type up by name. Workstations and network devices run
            // before VM relationships, which look up hosts and VMs by resource name.
            int failedPTCount = importITAssetProductTypes(directory);
            int failedWSCount = importWorkstations(file, directory, siteId, regionId);
            int failedNDCount = importNetworkDevices(file, directory, siteId, regionId);
            int failedUsersCount = importUsers(file, directory, siteId, regionId);
            int failedVMRelCount = importVMRelationships(file, directory, siteId, regionId);
            // Counts are boxed as Integer because getImportDeviceFailedMessage unboxes each by
            // key.
            failedCountHT.put("failedPTCount", new Integer(failedPTCount));
            failedCountHT.put("failedWSCount", new Integer(failedWSCount));
            failedCountHT.put("failedNDCount", new Integer(failedNDCount));
            failedCountHT.put("failedUsersCount", new Integer(failedUsersCount));
            failedCountHT.put("failedVMRelCount", new Integer(failedVMRelCount));
            failedDeviceMessage = getImportDeviceFailedMessage(request, failedCountHT);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exeception while Scan remote :" + e);
            // The exception is rethrown after logging, so the caller sees the failure; the system
            // log's completion entry below is then not written.
            throw e;
        } finally {
            // Deletes the whole extracted folder, which holds the XML files rewritten by
            // manipulateAttributeNames.
            recursiveDelete(new File(directory));
            CommonAssetUtil.getInstance().removeRunningScanDetail("remotescan");
        }
        System.out.println("Time taken to import devices " + (System.currentTimeMillis() - currentTime));
        DistributedScanLoggerAction.importLog("*****Import Devices Ends : " + dateFormat.format(new Date()) + " with zipped file name : " + (new File(zipFile)).getName() + " *****");
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Asset Scan", "Distributed scan import completed.", "", 2, 4);

        return failedDeviceMessage;
    }

    /**
     * Recursively delete the directory
     *
     * @param file
     */
    private void recursiveDelete(File file) {
        // Depth first: children are deleted before their folder, because File.delete removes only
        // empty directories.
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // listFiles returns null if the directory cannot be read, which would end the deletion
            // with an exception.
            for (File f : file.listFiles()) {
                recursiveDelete(f);
            }
        }

        // The delete result is not checked, so a file that cannot be deleted is left behind
        // silently.
        file.delete();
    }

    /**
     * Build the message about import devices which is failed
     *
     * @param request
     * @param failedCountHT
     * @return
     * @throws Exception
     */
    public String getImportDeviceFailedMessage(HttpServletRequest request, Hashtable failedCountHT) throws Exception {
        // Each nonzero count adds "count label", and parts are joined with ", ". For product types
        // 0, workstations 2, network devices 0, users 3 and VM relationships 0 the result is "2
        // <workstations label>, 3 <users label>"; all zero gives "".
        SDResourceBundle bnd = new SDResourceBundle(request);
        int failedImportProductTypesCount = (Integer) failedCountHT.get("failedPTCount");
        int failedImportWorkstationsCount = (Integer) failedCountHT.get("failedWSCount");
        int failedImportNetworkDevicesCount = (Integer) failedCountHT.get("failedNDCount");
        int failedImportUsersCount = (Integer) failedCountHT.get("failedUsersCount");
        int failedImportVMRelationshipsCount = (Integer) failedCountHT.get("failedVMRelCount");

        String failedDeviceMessage = "";

        // The first part needs no separator, since the message is still empty at this point.
        if (failedImportProductTypesCount != 0) {
            failedDeviceMessage = failedImportProductTypesCount + " " + bnd.getString("ae.scan.ditrbutedScan.productTypes");
        }

        // Later parts check whether earlier text exists to decide on the ", " separator.
        if (failedImportWorkstationsCount != 0) {
            if (!"".equals(failedDeviceMessage)) {
                failedDeviceMessage = failedDeviceMessage + ", " + failedImportWorkstationsCount + " " + bnd.getString("sdp.inventory.scan.heading.ws");
            } else {
                failedDeviceMessage = failedDeviceMessage + failedImportWorkstationsCount + " " + bnd.getString("sdp.inventory.scan.heading.ws");
            }
        }

        if (failedImportNetworkDevicesCount != 0) {
            if (!"".equals(failedDeviceMessage)) {
                failedDeviceMessage = failedDeviceMessage + ", " + failedImportNetworkDevicesCount + " " + bnd.getString("ae.scan.ditrbutedScan.networkDevices");
            } else {
                failedDeviceMessage = failedDeviceMessage + failedImportNetworkDevicesCount + " " + bnd.getString("ae.scan.ditrbutedScan.networkDevices");
            }
        }

        if (failedImportUsersCount != 0) {
            if (!"".equals(failedDeviceMessage)) {
                failedDeviceMessage = failedDeviceMessage + ", " + failedImportUsersCount + " " + bnd.getString("ae.scan.ditrbutedScan.users");
            } else {
                failedDeviceMessage = failedDeviceMessage + failedImportUsersCount + " " + bnd.getString("ae.scan.ditrbutedScan.users");
            }
        }

        if (failedImportVMRelationshipsCount != 0) {
            if (!"".equals(failedDeviceMessage)) {
                failedDeviceMessage = failedDeviceMessage + ", " + failedImportVMRelationshipsCount + " " + bnd.getString("ae.scan.ditrbutedScan.VMWares");
            } else {
                failedDeviceMessage = failedDeviceMessage + failedImportVMRelationshipsCount + " " + bnd.getString("ae.scan.ditrbutedScan.VMWares");
            }
        }

        return failedDeviceMessage;
    }

    /**
     * Check the build number in the zip file against the allowed build range.
     * Returns 0 when compatible, -1 when older and 1 when newer than the range.
     *
     * @param buildNumberInZipFile
     * @throws Exception
     */
    public int checkBuildCompatabilityForImport(String buildNumberInZipFile) throws Exception {
        // A build string that is not a whole number throws NumberFormatException, which stops the
        // import.
        int buildNoInZipFile = new Integer(buildNumberInZipFile);

        //Code for Old_scan_allowed
        String old_scan_allowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("OLD_SCAN_ENABLED", "DESKTOPCENTRAL", "false");

        // With the flag on, any build from 6800 up to this server's own build is accepted at once;
        // a build outside that span falls through to the configured range.
        if ("true".equals(old_scan_allowed)) {
            int baseBuildNumber = 6800;
            int currentBuildNumber = Integer.valueOf(SDDataManager.getInstance().getBuildNumber());

            if ((baseBuildNumber <= buildNoInZipFile) && (currentBuildNumber >= buildNoInZipFile)) {
                return 0;
            }
        }
        // The accepted range is the PARAMVALUE of the first DISTRIBUTEDASSETSCANINFO row in
        // GlobalConfig.
        Criteria criteria = new Criteria(new Column("GlobalConfig", "CATEGORY"), "DISTRIBUTEDASSETSCANINFO", 0);
        DataObject buildNodObj = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        String csbuildNumberOfCentralServer = null;

        if (buildNodObj.containsTable("GlobalConfig")) {
            Row row1 = buildNodObj.getFirstRow("GlobalConfig");
            csbuildNumberOfCentralServer = row1.get("PARAMVALUE").toString();
        }
        Integer lowerLimit = null;
        Integer upperLimit = null;
        // "9000-9100" gives limits 9000 and 9100; a single "9100" gives 9100 for both. Only the
        // first two parts of a split are read.
        if ((csbuildNumberOfCentralServer != null) && csbuildNumberOfCentralServer.contains("-")) {
            String[] csLimits = csbuildNumberOfCentralServer.split("-");
            lowerLimit = new Integer(csLimits[0]);
            upperLimit = new Integer(csLimits[1]);
        } else if (csbuildNumberOfCentralServer != null) {
            lowerLimit = new Integer(csbuildNumberOfCentralServer);
            upperLimit = new Integer(csbuildNumberOfCentralServer);
        }
        // Without a config row both limits stay null, and the comparisons below then throw a
        // NullPointerException when unboxing.
        logger.log(Level.INFO, "build no from zip : {0} ,lowerLimit is {1} upperLimit is {2} ", new Object[]{buildNoInZipFile, lowerLimit, upperLimit});

        // With limits 9000 and 9100, a zip from 8999 gives -1, 9101 gives 1 and 9050 gives 0.
        if (buildNoInZipFile < lowerLimit) {
            return -1;
        } else if (buildNoInZipFile > upperLimit) {
            return 1;
        } else {
            return 0;
        }
    }


    /**
     *
     * To import domain details.
     *
     * @return the site id, replaced by the id of the site named in the scan data when that site exists.
     */
    
    public Long importDomains(File file, String directory, Long siteID, Long moniteID) throws Exception {
        
    // Reads scandata_domainInfo.xml if present, resolves the site named in it, and adds the
    // domains this server lacks.
    System.out.println("Starting importDomains");
    long currentTime = System.currentTimeMillis();

    //Import Domain Info
    String domainInfoFilePath =directory+ File.separator+"scandata_domainInfo.xml";
    // An export whose domain query returned nothing has no domain file, and siteID is then
    // returned unchanged.
    File domainFile = new File(domainInfoFilePath);
    if(domainFile.exists()) {
        DataObject domainDO = Xml2DoConverter.transform(domainInfoFilePath);
        //get site name
        if(domainDO.containsTable("ServerConfiguration")) {
            // The first ServerConfiguration row is taken; exportWorkstations merged only the row
            // whose SERVERPARAMETER is "Site".
            Row serverConfigRow = domainDO.getFirstRow("ServerConfiguration");
            String site = (String) serverConfigRow.get("VALUE");
            if(site!=null) {
                // The site name is matched exactly against SDOrganization NAME.
                Criteria c = new Criteria(new Column("SDOrganization", "NAME"), site,0);
                DataObject siteDO = DataAccessUtil.getInstance().get("SDOrganization", c);
                if(siteDO.containsTable("SDOrganization")) {// this site really exists in destination database
                    // A name unknown here leaves siteID as passed in.
                    siteID = (Long) siteDO.getFirstValue("SDOrganization","ORG_ID");
                }
            } 
        }
        if(domainDO.containsTable("DomainInfo")) {
            // With an MSP license the account of the site is passed instead of the site id.
            if(ServiceDeskUtil.getInstance().isMSPLicense()){
                addDomainInfo(domainDO, MSPFactory.getAccountUtil().getAccountForSite(siteID));
            } else {
                addDomainInfo(domainDO, siteID);
            }
        }
    }
    // The returned id is what importDevices uses as the site when the caller chose none.
    return siteID;
    
    }

     /**
     * To import Product types from scan xmls.
     *
     * @return number of product types that failed to import.
     */
    private int importITAssetProductTypes(String directory) throws Exception{
    // Adds each product type of ProductTypes.xml that this server lacks, with its CI type, and
    // counts rows that failed.
    int failedImportProductTypesCount  = 0;
        String productTypeFilePath =directory+ File.separator+"ProductTypes.xml";
        File productTypeFile = new File(productTypeFilePath);
        if(productTypeFile.exists()) {
            // Without ComponentType rows the count stays zero.
            DataObject productTypeDO = Xml2DoConverter.transform(productTypeFilePath);
            if(productTypeDO.containsTable("ComponentType")) { 
                // The ids are turned into strings because the form setters below take strings.
                String category = AssetUtil.getInstance().getCategoryId("IT").toString();
                String type = AssetUtil.getInstance().getResourceTypeId("Asset").toString();
                Iterator productTypeRows = productTypeDO.getRows("ComponentType");
                while(productTypeRows.hasNext()) {
                    String componentTypeName = null;
                    try {
                        Row productTypeRow = (Row) productTypeRows.next();
                        Object componentTypeId = productTypeRow.get("COMPONENTTYPEID");
                        componentTypeName = (String) productTypeRow.get("COMPONENTTYPENAME");
                        // The internal type is matched within the file by COMPONENTTYPEID; a type
                        // without one leaves internalComponentType null.
                        Criteria criteria = new Criteria(Column.getColumn("InternalComponentType","COMPONENTTYPEID"),componentTypeId,QueryConstants.EQUAL);
                        Row internalComponentTypeRow = productTypeDO.getRow("InternalComponentType", criteria);
                        String internalComponentType = null;
                        if(internalComponentTypeRow!=null){
                            internalComponentType = (String)internalComponentTypeRow.get("COMPONENTTYPENAME");
                        }
                        // checkIfProductTypeToBeAdded returns true when the type already exists,
                        // so only missing types are created.
                        if(!checkIfProductTypeToBeAdded(componentTypeName,internalComponentType)){
                            SetUpCommonForm f= new SetUpCommonForm();
                            f.setName(componentTypeName);
                            f.setCategory(category);
                            f.setResourceType(type);
                            // The new product type is created first, and its DataObject is then
                            // used to create the matching CI type.
                            DataObject prodTypeDO = CommonAssetUtil.getInstance().addProductTypeInfo(f);
                            CMDBUtil.getInstance().createCITypeFormProductType(prodTypeDO);
                        }
                    }
                    catch(Exception e){
                        // A failure is counted and logged with the type name, and the loop moves
                        // to the next row.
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
       // The type counts as present if its internal name matches an internal type here, or failing
       // that its display name matches a product type. Both names null gives false, so the type is
       // created.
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
        return false;
    }

    /**
     *
     * To import workstations.
     *
     * @return number of workstations that failed in import.
     */
    public int importWorkstations(File file, String directory, Long siteID, Long moniteID) throws Exception {
    
    // Imports every workstation of every "_workstation_" file in the extracted folder and returns
    // how many rows failed.
    logger.log(Level.INFO, "Starting importWorkstations");
    int failedImportWorkstationsCount  = 0;    
    long currentTime = System.currentTimeMillis();


    //Import Domain Info
    String domainInfoFilePath =directory+ File.separator+"scandata_domainInfo.xml";
    // Domains are added here as well; addDomainInfo skips domains already present, so a second
    // pass after importDomains adds nothing new.
    File domainFile = new File(domainInfoFilePath);
    if(domainFile.exists()) {
        DataObject domainDO = Xml2DoConverter.transform(domainInfoFilePath);
        if(domainDO.containsTable("DomainInfo")) {
            addDomainInfo(domainDO, siteID);
          }
    }
    
        // Files are picked by name, so only files whose names hold "_workstation_" are read here.
        File[] files = file.listFiles();//get all the files available
        for (int i = 0; i < files.length; i++) {//for each file
            		
            File completefile = files[i];  // complete file
            String newFileName = completefile.getName();//new file name
            if (newFileName.indexOf("_workstation_") != -1) { // only workstationlist is imported
            
            String filePath =directory+ File.separator +newFileName;
	    DataObject scannedDO = Xml2DoConverter.transform(filePath);
            // A file without SystemInfo rows is skipped without counting failures.
            if(scannedDO.containsTable("SystemInfo")) {
                Iterator systemInfoRows = scannedDO.getRows("SystemInfo");
                while(systemInfoRows.hasNext()) {
                    String wsName = null;
                    try {
                        Row systemInfoRow = (Row) systemInfoRows.next();

                        Object wsId = systemInfoRow.get("WORKSTATIONID");
                        wsName = (String) systemInfoRow.get("WORKSTATIONNAME");
                        String serviceTag = (String) systemInfoRow.get("SERVICETAG");//service tag 
                        
                       //From newly scanned xml file get the ComponentId,IpAddress,Chassis type
                       Row resourceRowTmp  = new Row("Resources");
		       // The scanned Resources row is found by RESOURCEID equal to the workstation id,
		       // matching the export's join. A missing row makes the next line throw, and the
		       // catch counts the workstation as failed.
		       resourceRowTmp.set("RESOURCEID", wsId);
		       resourceRowTmp = scannedDO.findRow(resourceRowTmp);
		       Object componentId = resourceRowTmp.get("COMPONENTID");
		       Object ipAddress = resourceRowTmp.get("IPADDRESSES");
		       Object chassisType = resourceRowTmp.get("CHASSISTYPEID");
		      

		       //From newly scanned xml file get the ManufactureName,ComponentName 
		       Row componentDefinitionRow  = new Row("ComponentDefinition");
		       // The product's name and manufacturer come from the scanned ComponentDefinition
		       // row; they are used to find or create the product on this server.
		       componentDefinitionRow.set("COMPONENTID",componentId);
		       componentDefinitionRow  = scannedDO.findRow(componentDefinitionRow);
                       String componentName = (String) componentDefinitionRow.get("COMPONENTNAME");
                       String manufactureName = (String) componentDefinitionRow.get("MANUFACTURERNAME");

                       //criteria for the product type used for workstations
                       Criteria compTypeCriteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),AssetUtil.getInstance().getEditedProductType("Workstation"),0);
                       
                       //computer group of the product in the scanned data
                       Long componentComputerGroupID = null;
                       // The scanned computer group is optional; without a
                       // ComponentDefinitionComputer row it stays null and no group is applied.
                       Row componentDefinitionComputerRow  = new Row("ComponentDefinitionComputer");
                       componentDefinitionComputerRow.set("COMPONENTID",componentId);
                       componentDefinitionComputerRow  = scannedDO.findRow(componentDefinitionComputerRow);
                       if(componentDefinitionComputerRow!=null) {
                           componentComputerGroupID = (Long) componentDefinitionComputerRow.get("COMPUTERGROUPID");
                       }
                       
                       AssetUtil.getInstance().getResourceID(wsName);
                               
		           
                       // The workstation product type is read by its possibly edited name, and its
                       // first id is taken.
                       DataObject compTypeDO = persistenceRemote.get("ComponentType",compTypeCriteria);
                       Long compType = (Long)compTypeDO.getFirstValue("ComponentType","COMPONENTTYPEID");
                       
                       // The product counts as new unless a ComponentDefinition of the same name
                       // exists here; in that case its current computer group, if any, is read for
                       // the rule below.
                       Boolean isNewProduct = true;
                       //finds out wether it is new Product
                       SelectQuery sqlPro = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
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
		       // The group is moved only when both the product id and scanned group are known and
		       // the scanned group is not "Others". It is then applied when the product is new, or
		       // when the existing product's group is "Others". An existing product in another
		       // named group keeps its group.
		       if(!("Others".equals(ComputerGroupAssigner.getComputerGroupBasedOnId(componentComputerGroupID))))
		       {
	               if(isNewProduct || (!isNewProduct && componentComputerGroupOldID!=null && "Others".equals(ComputerGroupAssigner.getComputerGroupBasedOnId(componentComputerGroupOldID))))
		       {
                            // The update writes the scanned group onto the
                            // ComponentDefinitionComputer row of the product id returned for this
                            // workstation.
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
                       resourceRow.set("RESOURCESTATEID",getInStoreResourceStateId());
                       resourceRow.set("VENDORID", null);
                       resourceRow.set("CIID",null);
                       resourceRow.set("IPADDRESSES", ipAddress);
                       resourceRow.set("CHASSISTYPEID", chassisType);
                       // The name is trimmed here and in SystemInfo so both rows hold the same
                       // value.
                       resourceRow.set("RESOURCENAME", wsName.trim());
                        
                       // workstationDO collects every row for this workstation; handleScanData
                       // below receives it as one unit.
                       DataObject workstationDO = persistenceRemote.constructDataObject();
                       workstationDO.addRow(resourceRow);

                       // The scanned SystemInfo row is reused with its WORKSTATIONID replaced by
                       // the RESOURCEID held by the Resources row in workstationDO; every child
                       // row added below copies the same value, so all point at one resource.
                       systemInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
                       systemInfoRow.set("WORKSTATIONNAME", wsName.trim());
                       workstationDO.addRow(systemInfoRow);

                       // The domain link needs the domains added by importDomains, which runs
                       // before this method.
                       handleDomainInfo(wsId, scannedDO, workstationDO);

                       // Each listed table's rows for the scanned id are copied under the new
                       // resource id; a table missing from the file is skipped.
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

                       // With an MSP license the site id is passed on, so the VM's host is looked
                       // up within that site.
                       if(ServiceDeskUtil.getInstance().isMSPLicense()){
                         addVMInfo(wsId, scannedDO, workstationDO, siteID);
                       } else {
                         addVMInfo(wsId, scannedDO, workstationDO);
                       }

                       // Maps software names to this server's ids. handleSoftwareInfo fills it
                       // first, and handleHotfixInfo reuses it for the software each hotfix
                       // belongs to.
                       Hashtable softwareData = new Hashtable();
                       handleSoftwareInfo(wsId, scannedDO, workstationDO, softwareData);
                       handleHotfixInfo(wsId, scannedDO, workstationDO, softwareData);
                       // The scanned audit row is only read here, not added to workstationDO; it
                       // is passed separately below.
                       Row auditHistoryRow = handleAuditHistoryInfo(wsId, scannedDO, workstationDO);
                          
                       // handleScanData takes the site id as a string, and null when there is no
                       // site.
                       String siteIdStr = siteID == null? null : siteID + "";
                       
                       // The discovery type is "Distributed asset scan"; a null result means
                       // success.
                       Vector scanResult = AssetUtil.getInstance().handleScanData(workstationDO, siteIdStr, null, auditHistoryRow, false, null, NodeDiscovery.getInstance().getDiscoveryTypeConstant("Distributed asset scan"), null,false);
                        if (scanResult == null) { //would be null if success
                            logger.log(Level.INFO, "addWorkstation invoked, so  add audit .... ");
                            // The audit is added only after a successful scan import, with the id
                            // of the SystemInfo row in workstationDO.
                            if (auditHistoryRow != null) {       //adding audit
                                logger.log(Level.INFO, "addAudit was invoked . {0}", auditHistoryRow);
                                AssetUtil.getInstance().addAudit((Long) workstationDO.getFirstRow("SystemInfo").get("WORKSTATIONID"), (String) auditHistoryRow.get("AUDITSTATUS"), (String) auditHistoryRow.get("COMMENTS"), null, 0, NodeDiscovery.getInstance().getDiscoveryTypeConstant("Distributed asset scan"),null);

                            }
                        }
		    
                } catch(Exception exp) {
                    // A failed workstation is counted and logged, and the next row or file is
                    // processed.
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
     * Adds the domains of the scanned data (DomainInfo) that this server lacks by name, with their other columns. A
     * domain here is not kept per site or account, so the id is not stored.
     */
    private void addDomainInfo(DataObject domainDO, Long siteID) throws Exception {
        // Each new domain is added in its own DataObject, so a domain added earlier in the loop is
        // found by getDomainId and a repeated name in the file is skipped.
        Iterator domainRows = domainDO.getRows("DomainInfo");
        while (domainRows.hasNext()) {
            Row domainRow = (Row) domainRows.next();
            String domainName = (String) domainRow.get("DOMAINNAME");
            // Rows without a name are skipped, as are names already present here.
            if (domainName == null || getDomainId(domainName) != null) {
                continue;
            }
            DataObject newDomainDO = persistenceRemote.constructDataObject();
            // copyRow drops auto-increment columns, so this server assigns DOMAINID.
            newDomainDO.addRow(copyRow(domainRow));
            persistenceRemote.add(newDomainDO);
        }
    }

    // The id of this server's domain of that name (in any letter case), or null
    private Long getDomainId(String domainName) throws Exception {
        return (Long) dbUtils.getResultObject("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false), "DOMAINID");
    }

    /**
     * Links the workstation to this server's domain of the name that its SystemInfoDomain row names in the scanned
     * data (importDomains has added the domains this server lacked). Nothing is linked without such a row or domain.
     */
    private void handleDomainInfo(Object wsId, DataObject scannedDO, DataObject workstationDO) throws Exception {
        // The scanned DOMAINID is meaningful only inside the file; it is translated into a name
        // and then into this server's id.
        Row systemInfoDomainRow = scannedDO.getRow("SystemInfoDomain", new Criteria(Column.getColumn("SystemInfoDomain", "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
        if (systemInfoDomainRow == null) {
            return;
        }
        String domainName = (String) scannedDO.getValue("DomainInfo", "DOMAINNAME", new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), systemInfoDomainRow.get("DOMAINID"), QueryConstants.EQUAL));
        // A null name skips the lookup, so no link is made.
        Long domainId = domainName == null ? null : getDomainId(domainName);
        if (domainId != null) {
            Row newRow = copyRow(systemInfoDomainRow);
            // The copied link points at the new resource and this server's domain, replacing both
            // scanned ids.
            newRow.set("WORKSTATIONID", workstationDO.getFirstRow("Resources").get("RESOURCEID"));
            newRow.set("DOMAINID", domainId);
            workstationDO.addRow(newRow);
        }
    }

    /**
     * Copies the workstation's rows of the table in the scanned data into workstationDO, as new rows of the
     * workstation being imported.
     */
    private void addInfo(String tableName, Object wsId, DataObject scannedDO, DataObject workstationDO) throws Exception {
        // A table absent from the file adds nothing.
        if (!scannedDO.containsTable(tableName)) {
            return;
        }
        // All copies point at the resource id held by the workstation's Resources row, so this
        // must run after that row is added.
        Object resourceId = workstationDO.getFirstRow("Resources").get("RESOURCEID");
        // Only the rows whose WORKSTATIONID is the scanned id are copied; two MemoryInfo rows for
        // that id become two new rows.
        Iterator rows = scannedDO.getRows(tableName, new Criteria(Column.getColumn(tableName, "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            Row newRow = copyRow((Row) rows.next());
            // The scanned WORKSTATIONID, which copyRow keeps because it is not auto-increment, is
            // replaced by the new resource id.
            newRow.set("WORKSTATIONID", resourceId);
            workstationDO.addRow(newRow);
        }
    }

    // A new row of the row's table with its values, but for the ids that this server generates
    private Row copyRow(Row row) throws Exception {
        // Copies every column unless the table's metadata marks it auto-increment. When the table
        // definition cannot be found, every column is copied.
        Row newRow = new Row(row.getTableName());
        com.adventnet.db.persistence.metadata.TableDefinition td = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(row.getTableName());
        for (Object column : row.getColumns()) {
            com.adventnet.db.persistence.metadata.ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName((String) column);
            if (cd == null || !cd.isAutoIncrement()) {
                newRow.set((String) column, row.get((String) column));
            }
        }
        return newRow;
    }

    private void addVMInfo(Object wsId, DataObject xmlDO, DataObject wsDO)  throws Exception {
        // Passes a null site, so the host is looked up without a site.
        addVMInfo(wsId, xmlDO, wsDO, null);
    }

    private void addVMInfo(Object wsId, DataObject xmlDO, DataObject wsDO, Long siteId)  throws Exception {
        // The workstation's Resources row; its RESOURCEID and RESOURCENAME are used below.
        Row resourceRow = wsDO.getRow("Resources");
        if(xmlDO.containsTable("VMHosts")) {
            // Only the host row of this workstation is considered.
            Row vmHostRow = xmlDO.getRow("VMHosts", new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
            if(vmHostRow != null ) {
                Object serverTypeId = vmHostRow.get("SERVERTYPEID");
                // The server type is read from the file by its scanned id and translated by name
                // into this server's id.
                String serverType = (String) xmlDO.getValue("VMServerTypes", "SERVERTYPE", new Criteria(Column.getColumn("VMServerTypes", "TYPEID"), serverTypeId, QueryConstants.EQUAL));
                if(serverType != null) {
                    // The scanned row itself is reused with the translated type and new resource
                    // id. A type name missing from the file leaves the host row out.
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
                // HOSTID refers to the host's resource id within the file; the host's name is then
                // looked up here. If either step finds nothing, hostId stays null.
                Row vmHostRow = xmlDO.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), vmRow.get("HOSTID"), QueryConstants.EQUAL));
                Long hostId = null;
                if(vmHostRow != null) {
                     hostId = AssetUtil.getInstance().getResourceID((String) vmHostRow.get("RESOURCENAME"),siteId);
                }
                String resName = (String)resourceRow.get("RESOURCENAME");
                // setVMProp skips null values because Properties, a Hashtable, throws
                // NullPointerException on a null value.
                Properties vmProp = new Properties();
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

                // A ServiceDeskException from the VM update is written to the error log and the
                // workstation import goes on; other exceptions reach importWorkstations' catch and
                // count the workstation as failed.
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

    private void setVMProp(Properties prop, String key, Object value)throws Exception {
        // Only non-null values are stored.
        if(value != null) {
            prop.put(key, value);
        }
    }


    public int importVMRelationships(File file, String directory, Long siteId, Long regionId) throws Exception {
    	// Links each exported host to its VMs on this server and returns how many hosts failed.
    	int failedImportVMRelationshipsCount=0;
    	String vmInfoFilePath = directory + File.separator +"scandata_vmrelationships.xml";
    	File vmFile = new File(vmInfoFilePath);
    	
    	// No file means the export found no scan-made relationships.
    	if (vmFile.exists()) {
    		DataObject vmDO = Xml2DoConverter.transform(vmInfoFilePath);
    		if ( vmDO.containsTable("CIRelationships")) {
    			// Each SystemInfo row in the file is a host from the export's first query.
    			Iterator systemInfoRows = vmDO.getRows("SystemInfo");
    			while (systemInfoRows.hasNext()) {
    				String resourceName = null;
    				List resourceVMSList = new ArrayList();
    				try {
						Row systemInfoRow = (Row) systemInfoRows.next();
						Object workstationId = systemInfoRow.get("WORKSTATIONID");
						Criteria siCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), workstationId, 0);
						
						// The host's resource row is found by RESOURCEID equal to its workstation
						// id; a missing row makes the next line throw, counting the host as
						// failed.
						Row resourceRow = vmDO.getRow("Resources", siCriteria);
						Long ciId = (Long) resourceRow.get("CIID");
						resourceName = (String) resourceRow.get("RESOURCENAME");
						
						// The host's relationships in the file are matched by its CIID.
						Criteria criteria = new Criteria(Column.getColumn("CIRelationships", "CIID"),ciId, 0);
						
						Iterator ciRelRows = vmDO.getRows("CIRelationships", criteria);
						
						while (ciRelRows.hasNext()) {
							Row ciRelRow = (Row) ciRelRows.next();
							
							// Each related CIID2 is resolved to a VM name through the Resources
							// rows the export added for the VMs.
							Long ciId2= (Long) ciRelRow.get("CIID2");
							Criteria criteria1 = new Criteria(Column.getColumn("Resources", "CIID"),ciId2, 0);
							Row resourceRow_VM = vmDO.getRow("Resources", criteria1);							
							String resourceName_VM = (String) resourceRow_VM.get("RESOURCENAME");							
							resourceVMSList.add(resourceName_VM);
							
						}
						// Names, not ids, are passed, because ids in the file do not match this
						// server's.
						addVMRelationships(resourceName, resourceVMSList);
					}
    				catch (Exception e) {
    					// The failure is logged with the host name and the VM names gathered so
    					// far.
    					failedImportVMRelationshipsCount++;
    					DistributedScanLoggerAction.importLog("VMRelationships with HostName : " + resourceName + " VmNames : " + resourceVMSList, e);
    				}
    			}
    		}
    	}
    	return failedImportVMRelationshipsCount;
    }

    private void addVMRelationships(String hostName, List vmNames) throws Exception {
    	// Resolves host and VM names to this server's CIIDs, adds the relationship, and sets
    	// VMInfo.HOSTID of each VM to the host's resource id.
    	logger.log(Level.INFO," hostName "+hostName+" vmNames "+vmNames);
    	AddRelationshipForWSForm relForm = new AddRelationshipForWSForm();
    	List hostList = new ArrayList();
    	hostList.add(hostName);

    	// Only the first CIID found for the host name is used.
    	List hostCIIDList = CMDBUtil.getInstance().getCIIDForResources(hostList);
    	List vmCIIDList = CMDBUtil.getInstance().getCIIDForResources(vmNames);	
    	Long hostCIID = null;
    	logger.log(Level.INFO,"hostCIIDList "+hostCIIDList+" vmCIIDList "+vmCIIDList);

    	// Without a host CIID no CI id is set on the form; with no VM CIIDs no checkbox values are
    	// set.
    	if (hostCIIDList != null && hostCIIDList.size() > 0) {
    		hostCIID = (Long) hostCIIDList.get(0);
    		relForm.setciId(hostCIID.toString());
    	    if (vmCIIDList != null && vmCIIDList.size() > 0) {
    	    	String[] vmCIIDs = new String[vmCIIDList.size()];
    	        for (int i = 0; i < vmCIIDList.size(); i++) {
    	        	vmCIIDs[i] = ((Long) vmCIIDList.get(i)).toString();
    			}
    	        logger.log(Level.INFO,"vmCIIDs "+vmCIIDs);
    	    	relForm.setCheckbox(vmCIIDs);
    	    }
    	}
    	// The same text the export filters on, so relationships made here are exported again from
    	// this server.
    	relForm.setRelationshipText("VMHOST_VMS_SCAN");

    	// The relationship type is the internal type "Virtualizes".
    	relForm.setRelationshipTypeId(CMDBUtil.getInstance().getInternalRelTypeId("Virtualizes").toString());
    	
    	CMDBUtil.getInstance().addRelationshipForCI(relForm);
    	
    	Long hostId = CMDBUtil.getInstance().getResourceID(hostCIID);        
    	Vector<Long> vmIds = CMDBUtil.getInstance().getResourceIDVec(( ArrayList) vmCIIDList);
    	
		// Sets HOSTID on every VMInfo row whose WORKSTATIONID is one of the VMs' resource ids.
		UpdateQuery uq = new UpdateQueryImpl("VMInfo");
		uq.setUpdateColumn("HOSTID", hostId);
		uq.setCriteria( new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"),vmIds.toArray(), com.adventnet.ds.query.QueryConstants.IN ));
        persistenceRemote.update(uq);
    }

    public int importNetworkDevices(File file, String directory, Long siteId, Long regionId ) throws Exception {
    	// Imports each "_networkdevices_" file: attribute names are rewritten first, then each
    	// device is added or updated under this server's CI type.
    	logger.log(Level.INFO, "Starting to import Network Devices");
    	int failedImportNetworkDevicesCount=0;
    	long startTime = System.currentTimeMillis();
        // Files are picked by name only.
        File[]file1 = file.listFiles();
        for(int i=0;i<file1.length;i++)
		{
        	File completefile=file1[i];
        	String newFileName=completefile.getName();
        	if (newFileName.indexOf("_networkdevices_") != -1) {
        		String filePath = directory + File.separator + newFileName;
        		logger.log(Level.INFO, "Starting to parse XML " + filePath);
        		
        		// Must run before parsing, because it rewrites the file so the base table and
        		// attribute columns match this server's CI type.
        		manipulateAttributeNames(filePath);
        		DataObject scannedDO = Xml2DoConverter.transform(filePath);
        		
        		if (scannedDO.containsTable("CIType")) {
        			// Each export file holds one CI type, so the first CIType row describes the
        			// whole file.
        			Row ciTypeRow = (Row) scannedDO.getFirstRow("CIType");
        			Object ciTypeId = ciTypeRow.get("TYPEID");
        			String ciTypeName = (String) ciTypeRow.get("TYPENAME");
        			Boolean isDefault = (Boolean) ciTypeRow.get("ISDEFAULT");
        			
        			Boolean isCITypehidden = false;
        			// The scanned type is matched to a default CI type of this server by
        			// InternalCIType TYPEID; a type with no match counts as visible.
        			DataObject ciTypeDO = CMDBUtil.getInstance().getDefaultCITypes();
        			Row centralCITypeRow = ciTypeDO.getRow("CIType",  new Criteria(Column.getColumn("InternalCIType", "TYPEID"), ciTypeId ,0));
        			if (centralCITypeRow != null) {
        				isCITypehidden = !(Boolean)centralCITypeRow.get("ISVISIBLE");    				
        			}
        			// For a hidden type nothing is imported; each CI of the type counts as one
        			// failure and is logged with a localized message naming the type.
        			if(isCITypehidden)   {
        				if (scannedDO.containsTable("CI")) {
            				Iterator itr = scannedDO.getRows("CI", new Criteria(Column.getColumn("CI", "CITYPEID"), ciTypeId, 0));
                			
                			while (itr.hasNext()) {
                				Row ci = (Row)itr.next();   
                				// Message to be shown in result page                				
                				if (ci != null) {
                					failedImportNetworkDevicesCount++;
                						Object[] citypename = {centralCITypeRow.get("TYPENAME")};
                					    String err = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.scan.producttypehidden.localized.message", citypename);

                					ServiceDeskException se = new ServiceDeskException(err);
                					DistributedScanLoggerAction.importLog(ciTypeName +" : "+ci.get("CINAME"), se);   
                				}
                			}
            			}
    				}
        			else {
        				// A default type is found by its possibly edited name, and any other type
        				// by its plain name.
        				Long ciTyId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType(ciTypeName));
            			if (!isDefault) {
            				ciTyId = CMDBUtil.getInstance().getCITypeId(ciTypeName);
            			}
            			
            			// The base table and product type come from this server's CI type, not
            			// from the file.
            			String baseTableName = CMDBUtil.getInstance().getCITypeTableName(ciTyId);
            			Long mapTo = CMDBUtil.getInstance().getComponentTypeIdForCITypeId(ciTyId);
            			
            			// The SNMP tables are this server's mappings for the product type, so a
            			// table mapped only on the exporting server is not read from the file.
            			DataObject productTypeSnmpMappingDO = DataAccessUtil.getInstance().get("ProductTypeToSnmpMapping", (Criteria)null); 
                		List<String> tableNames = new ArrayList();

            			if (mapTo != null) {
                			Criteria snmpMappingCriteria = new Criteria(Column.getColumn("ProductTypeToSnmpMapping","COMPONENTTYPEID"), mapTo, 0);
                			Iterator snmpMappingRows = productTypeSnmpMappingDO.getRows("ProductTypeToSnmpMapping", snmpMappingCriteria);
                			while (snmpMappingRows.hasNext()) {
                				Row snmpMappingRow = (Row) snmpMappingRows.next();
                				String tableName = (String) snmpMappingRow.get("TABLENAME");
                				tableNames.add(tableName);
                			}
                		}

            			// Each base table row is one device, imported in its own DataObject so one
            			// failure does not affect the others.
            			if (scannedDO.containsTable(baseTableName)) {
            				Iterator baseTableRows = scannedDO.getRows(baseTableName);
            				while (baseTableRows.hasNext()) {
            					String deviceName=null;
            					try {
                				DataObject networkDeviceDO = DataAccessUtil.getInstance().constructDataObject();
            					Row baseTableRow = (Row) baseTableRows.next();
            					// The scanned CIID is kept to find the device's other rows in the
            					// file; the copies below drop it.
            					Long ciId = (Long) baseTableRow.get("CIID");

            					// getNewRow drops the id columns, so the new base row holds
            					// whatever CIID it gets in the DataObject, and the related rows
            					// copy that value.
            					Row baseTableNewRow = getNewRow(baseTableRow);
            					networkDeviceDO.addRow(baseTableNewRow);

            					// Each SNMP row of the device is copied and reattached to the new
            					// base row's CIID.
            					if (tableNames.size() > 0 )
            					{
            						for(int j=0; j < tableNames.size(); j++)
            						{
            							String tableName = tableNames.get(j);
            							Criteria criteria = new Criteria(Column.getColumn(tableName, "CIID"),ciId, 0);
            							Iterator rows = scannedDO.getRows(tableName, criteria);
            							while (rows.hasNext())
            							{
            								Row row = (Row) rows.next();
            								Row newRow = getNewRow(row);
            								newRow.set("CIID",baseTableNewRow.get("CIID"));
            								networkDeviceDO.addRow(newRow);
            							}
            						}
            					}
            					
            					
            					logger.log(Level.INFO, "networkDeviceDO "+networkDeviceDO);                				
            					Criteria resourceCriteria = new Criteria(Column.getColumn("Resources", "CIID"),ciId, 0);

            					String model = null;
            					// The device's resource row is normally found by the scanned CIID.
            					Row resourceRow = scannedDO.getRow("Resources", resourceCriteria);
            					Row newResourceRow = null;

            					if (resourceRow == null) {
            						// Otherwise the UVHValues row with pattern "CI:ciid:<id>"
            						// gives the value to search with; for CIID 301 the pattern is
            						// "CI:ciid:301". A missing UVHValues row makes the next line
            						// throw, counting the device as failed.
            						Criteria uvhValuesCriteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), "CI:ciid:"+ciId.toString(), 0);
            						Row uvhValuesRow = scannedDO.getRow("UVHValues", uvhValuesCriteria);
            						
            						Object genValues = uvhValuesRow.get("GENVALUES");
            						
            						resourceCriteria = new Criteria(Column.getColumn("Resources", "CIID"),genValues, 0);
                					resourceRow = scannedDO.getRow("Resources", resourceCriteria);
            					}

            					// The copied resource row is tied to the new base row's CIID.
            					if (resourceRow != null) {
            						newResourceRow = getNewRow(resourceRow);
            						newResourceRow.set("CIID", baseTableNewRow.get("CIID"));
            					}
            						
            					logger.log(Level.INFO, "Resource Row "+resourceRow+" newResourceRow "+newResourceRow);
            					
            					if(resourceRow!=null)
            					{
            						// deviceName and model come from the scanned resource and its
            						// product; without a resource row both stay null.
            						networkDeviceDO.addRow(newResourceRow);
                    				deviceName= (String) resourceRow.get("RESOURCENAME");
                   					Object componentId = resourceRow.get("COMPONENTID");
                					logger.log(Level.INFO, "deviceName "+deviceName+" componentId "+componentId);                				
                					Criteria componentCriteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),componentId, 0);
                					Row componentRow = scannedDO.getRow("ComponentDefinition", componentCriteria);		
                					model = (String) componentRow.get("COMPONENTNAME");
                					logger.log(Level.INFO, "componentRow "+componentRow+" model "+model);                				
            					}
            					
            					// NetworkInfo rows are found by the scanned resource id and
            					// repointed at the new resource row.
            					if(resourceRow !=null && scannedDO.containsTable("NetworkInfo")) {
            						Object resId = resourceRow.get("RESOURCEID");
            						Criteria networkInfoCriteria = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"),resId, 0);

            						Iterator networkInfoRows = scannedDO.getRows("NetworkInfo", networkInfoCriteria);
            						while (networkInfoRows.hasNext()) {
            							Row networkInfoRow = (Row) networkInfoRows.next();
            							Row newNetworkInfoRow = getNewRow(networkInfoRow);
            							newNetworkInfoRow.set("WORKSTATIONID", newResourceRow.get("RESOURCEID"));
            							networkDeviceDO.addRow(newNetworkInfoRow);
            						}
            					}

            					logger.log(Level.INFO, "deviceName "+deviceName+" model "+model);    
            					NetworkEntitiesAuditUtil neAuditUtil = new NetworkEntitiesAuditUtil();   
            					// An existing device of the same name is updated; otherwise a new
            					// asset is added. Both calls receive this server's product type id
            					// and the site.
            					Long availableResourceId = neAuditUtil.checkIfDeviceExists(deviceName, networkDeviceDO);
            					if (availableResourceId == null) {                					
            						neAuditUtil.addAsset(model, deviceName, networkDeviceDO, mapTo, siteId, true);
            					} else {                					
            						neAuditUtil.updateAsset(model, deviceName,availableResourceId, networkDeviceDO, mapTo, siteId, true);
            					}
            				}
            					catch (Exception e) {
            						failedImportNetworkDevicesCount++;
            						DistributedScanLoggerAction.importLog(ciTypeName +" : "+ deviceName, e);
            					}
            			}
            			}
        		}
        		}
        	}
		}
        return failedImportNetworkDevicesCount ;
	}

    private Row getNewRow(Row row) throws Exception {

    	// Unlike copyRow, which uses table metadata, this drops columns by name: CIID, RESOURCEID,
    	// WORKSTATIONID and NETWORKID in any letter case; every other column is copied.
    	String tableName = row.getTableName();
    	List pkColumns = row.getPKColumns();
    	List columns = row.getColumns();
    	
    	Row newRow = new Row(tableName);
    	for (int i=0;i<columns.size() ;i++ ) {
    		String column = (String) columns.get(i);
    		//Do not copy CIID, resourceid, workstationid and networkid.
    		if (column.equalsIgnoreCase("CIID") || column.equalsIgnoreCase("RESOURCEID") || column.equalsIgnoreCase("WORKSTATIONID") || column.equalsIgnoreCase("NETWORKID")) {
    		}
    		else {
    			newRow.set(column, row.get(column));
    		}
    	}
        return newRow;
    
    }

    private void manipulateAttributeNames(String filePath) throws Exception{
    	// Parses the network device file into a DOM, rewrites each base-table element into an
    	// element named after this server's table for the same CI type, with attribute columns
    	// translated through attribute labels, and writes the document back over the file.
    	DocumentBuilder builder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
    	Document document = builder.parse(new File(filePath));

    	String remoteCIType=null;
    	String remoteCITypeTableName = null;

    	// With several CIType elements the last one's type and table name are kept.
    	NodeList ciTypeNodeList = document.getElementsByTagName("CIType");
    	for(int i=0;i<ciTypeNodeList.getLength();i++){
    		Node node = ciTypeNodeList.item(i);
    		NamedNodeMap attributes = node.getAttributes();

    		Node ciTypeNameNode = attributes.getNamedItem("typename");
    		remoteCIType = ciTypeNameNode.getNodeValue();

    		Node ciTypeTableNameNode = attributes.getNamedItem("tablename");
    		remoteCITypeTableName = ciTypeTableNameNode.getNodeValue();

    	}

    	// The last "scandata" element is the parent the rewritten elements are added to and the
    	// old ones removed from.
    	Node baseNode = null;
    	NodeList baseNodeList = document.getElementsByTagName("scandata");
    	for(int i=0;i<baseNodeList.getLength();i++){
    		baseNode = baseNodeList.item(i);
    	}

    	NodeList attributesNodeList = document.getElementsByTagName("Attributes");

    	// Remote attribute definitions keyed by their column name, and this server's columns keyed
    	// by attribute label.
    	HashMap remoteAttributes = getRemoteAttributes(attributesNodeList);
    	HashMap centralAttributes = getCentralAttributes(remoteCIType);

    	List nodesToBeRemoved = new ArrayList();
    	List nodesToBeAdded = new ArrayList();
    	HashMap table =new HashMap();

    	// Every element named after the exporting server's base table is a device row to rewrite.
    	NodeList remoteCITyTableList =  document.getElementsByTagName(remoteCITypeTableName);
    	for (int i = 0; i < remoteCITyTableList.getLength(); i++) {
    		Node node = remoteCITyTableList.item(i);
    		NamedNodeMap attributes = node.getAttributes();
    		String citypeName = getCentralCITypeTableName(remoteCIType);

    		// If this server has no CI type of that name, the element is left unchanged.
    		if(citypeName !=null)
    		{
    			Element centralTable = document.createElement(citypeName);
    			for(int j=0;j<attributes.getLength();j++){
    				Node attributeNode = attributes.item(j);
    				String nodeName = attributeNode.getNodeName() ;
    				String nodeValue = attributeNode.getNodeValue();
    				// Only names holding "attribute_" are translated; other attributes keep their
    				// name, written in lower case.
    				if(nodeName.indexOf("attribute_") !=-1 )
    				{
    					// The lookup upper-cases the XML attribute name, so "attribute_3" looks up
    					// "ATTRIBUTE_3", which must equal the columnname value in the file.
    					HashMap infoMap = (HashMap) remoteAttributes.get(nodeName.toUpperCase());
    					String remoteAttributeName = (String) infoMap.get("attribute");

    					// Translation goes through the label: a remote "attribute_3" labelled
    					// "Rack" becomes whatever column "Rack" has on this server.
    					nodeName = (String) centralAttributes.get(remoteAttributeName);

    					if(nodeName ==null)
    					{
    						// A label this server lacks is created on its CI type, and the map is
    						// reloaded so later rows find it.
    						nodeName = addMissingRemoteServerAttribute(remoteCIType, infoMap);
    						//Populate once again as centralattributes should be changed in this flow.
    						centralAttributes = getCentralAttributes(remoteCIType);
    					}

    				}

    				// Attributes whose translated name or value is null are dropped.
    				if(nodeName != null && nodeValue !=null)
    				{
    					centralTable.setAttribute(nodeName.toLowerCase(), nodeValue);
    				}
    			}

    			// Only child elements that carry attributes are copied, one level deep and with
    			// their own names.
    			NodeList remoteNodeList = node.getChildNodes();
    			for(int k=0;k<remoteNodeList.getLength();k++)
    			{
    				Node remoteNodes = remoteNodeList.item(k);
    				if(remoteNodes.hasAttributes())
    				{
    					Element subNode = document.createElement(remoteNodes.getNodeName());

    					NamedNodeMap attrs = remoteNodes.getAttributes();
    					for(int l=0;l<attrs.getLength();l++)
    					{
    						Node attr = attrs.item(l);
    						String nName =  attr.getNodeName();
    						String nValue = attr.getNodeValue();
    						subNode.setAttribute(nName, nValue);
    					}
    					centralTable.appendChild(subNode);
    				}
    			}

    			// New elements are collected and inserted only after the loop, so the NodeList
    			// being walked is not changed while iterating.
    			nodesToBeAdded.add(centralTable);
    			nodesToBeRemoved.add(node);
    		}
    	}

    	// The new elements go under the base node, and each old element is then removed from it;
    	// removeChild throws if an old element is not a direct child of that node.
    	for(int i=0;i<nodesToBeAdded.size();i++)
    	{
    		Node newNode = (Node) nodesToBeAdded.get(i);
    		baseNode.appendChild(newNode);
    	}

    	for(int i =0;i<nodesToBeRemoved.size();i++)
    	{
    		baseNode.removeChild( (Node)nodesToBeRemoved.get(i) );
    	}

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // Empty values allow no protocols for external stylesheets and DTDs during the transform.
        transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet","");
        transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD","");
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(document);
        StreamResult result=new StreamResult(new StringWriter());
        // The document is serialized with indentation and written over the original file, which
        // Xml2DoConverter then reads.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(source,result);
        BufferedWriter writer = new BufferedWriter(new FileWriter(new File(filePath)));
        String xmlContent = result.getWriter().toString();
        writer.write(xmlContent, 0, xmlContent.length());
        writer.flush();
        writer.close();
    }

    private HashMap getRemoteAttributes(NodeList remoteAttributes) throws Exception {
    	// Keyed by the columnname attribute; elements without one are skipped. The attribute,
    	// datatypeid and typeoffield attributes must be present, or reading them throws;
    	// description is optional.
    	HashMap map = new HashMap();

    	for(int i=0;i<remoteAttributes.getLength();i++){
    		Node attributeNode = remoteAttributes.item(i);
    		NamedNodeMap nodeMap = attributeNode.getAttributes();

    		Node node = nodeMap.getNamedItem("columnname");
    		if(node !=null)
    		{
    			HashMap infoMap = new HashMap();
    			String nodeName = node.getNodeName();
    			String columnValue = node.getNodeValue();

    			Node attribute = nodeMap.getNamedItem("attribute");
    			String attributeValue = attribute.getNodeValue();

    			Node dataType = nodeMap.getNamedItem("datatypeid");
    			String dataTypeID = dataType.getNodeValue();

    			Node description = nodeMap.getNamedItem("description");
    			if(description !=null )
    			{
    				String descriptionValue = description.getNodeValue();
    				infoMap.put("description", descriptionValue);
    			}

    			Node typeoffield = nodeMap.getNamedItem("typeoffield");
    			String typeoffieldValue = typeoffield.getNodeValue();

    			infoMap.put("attribute", attributeValue);
    			infoMap.put("datatypeid", dataTypeID);
    			infoMap.put("typeoffield", typeoffieldValue);

    			map.put(columnValue, infoMap);
    		}

    	}

    	return map;
    }

    private HashMap getCentralAttributes(String ciTypeName) throws Exception {
    	// Maps attribute label to column name for this server's CI type of the given name.
    	HashMap map = new HashMap();
    	Long ciTypeIdInCentralServer = CMDBUtil.getInstance().getCITypeId(ciTypeName);
    	DataObject ciTypeAttributeDOInCentralServer = CMDBUtil.getInstance().getCITypeAttributesDo(ciTypeIdInCentralServer,null);

    	if(ciTypeAttributeDOInCentralServer.containsTable("Attributes"))
    	{
    		Iterator attributeRows = ciTypeAttributeDOInCentralServer.getRows("Attributes");
    		while(attributeRows.hasNext())
    		{
    			Row attributeRow = (Row) attributeRows.next();
    			String column = (String) attributeRow.get("COLUMNNAME");
    			String attribute = (String) attributeRow.get("ATTRIBUTE");
    			map.put(attribute, column);
    		}
    	}

    	return map;
    }

    private String addMissingRemoteServerAttribute(String ciTypeName, HashMap infoMap) throws Exception{
    	// Creates the attribute on this server's CI type with the remote label, description (empty
    	// when absent), data type and field type, and returns the column name assigned to it.
    	String toReturn =null;
    	Long ciTypeIdInCentralServer = CMDBUtil.getInstance().getCITypeId(ciTypeName);
    	String dataType = (String) infoMap.get("datatypeid");

    	String description = "";

    	if(infoMap.containsKey("description"))
    	{
    		description = (String) infoMap.get("description");
    	}
    	Long attributeId = CMDBUtil.getInstance().addCIAttribute((String)infoMap.get("attribute"), description, dataType,(String)infoMap.get("typeoffield"), null, ciTypeIdInCentralServer, null, null);

    	toReturn = CMDBUtil.getInstance().getAttributeColumnName(attributeId);

    	return toReturn;
    }


    /** This method returns the table name of the CIType in central i.e Target Server
     */
    private String getCentralCITypeTableName(String remoteCIType) throws Exception
    {
        // Returns null when this server has no CI type with that exact name.
        String centralCITypeTableName = null;
        DataObject ciTypesDO = CMDBUtil.getInstance().getAllCITypes();
        Criteria criteria = new Criteria(Column.getColumn("CIType", "TYPENAME"), remoteCIType, 0);
        Row ciTypeRow = ciTypesDO.getRow("CIType", criteria);
        if(ciTypeRow != null)
        {
            centralCITypeTableName = (String)ciTypeRow.get("TABLENAME");
        }
        return centralCITypeTableName;
    }

	 public int importUsers(File file, String directory,Long siteId,Long regionId) throws Exception {
	        // Imports each user of every "_user_" file through the user API, adding new users and
	        // updating ones found by email, login name and domain, and returns how many failed.
	        System.out.println("Starting importUsers");
	        int failedImportUsersCount = 0;
	        System.currentTimeMillis();
	        File[] files =  file.listFiles();
	        for(int i=0;i<files.length;i++) {
	            File f= files[i];
	            String fName = f.getName();
	            if( fName.indexOf("_user_")!=-1){
	            String filePath = directory + File.separator+ fName;
		        DataObject scannedDO = Xml2DoConverter.transform(filePath);
		        // Rows whose FIRST_NAME is "System" are skipped.
		        String sysUserName = "System";
		        if ( scannedDO.containsTable("AaaUser") ){	
                Iterator aaaUserRows = scannedDO.getRows("AaaUser");
                while(aaaUserRows.hasNext())
                {
                    String userName = null;
                    String domainName = null;
                    String emailId = null;
                    try {
                        Row aaaUserRow = (Row) aaaUserRows.next();
                        if( sysUserName.equals(aaaUserRow.get("FIRST_NAME")) ) continue;
                        Object user_Id = aaaUserRow.get("USER_ID");
                        // This stays false up to the department lookup, so getDepartmentId always
                        // takes its branch for users not yet available.
                        boolean isUserAlreadyAvailable = false;
                        Long userId = null;
                        Criteria c3  = new Criteria ( Column.getColumn("AaaLogin", "USER_ID"),user_Id, 0 );
                        // When several login rows match, the loop keeps the last one; the contact,
                        // account, password-link and password lookups below follow the same rule.
                        Iterator aaaLoginRows = scannedDO.getRows("AaaLogin",c3);
                        Row aaaloginRow = null;
	                        while(aaaLoginRows.hasNext()) {
	                            aaaloginRow = (Row) aaaLoginRows.next(); 	
	                        }
                        if(aaaloginRow != null){
                            userName = (String)aaaloginRow.get("NAME");
                            domainName = (String)aaaloginRow.get("DOMAINNAME");		
                        }		

                        Row aaaUserContactInfoRow = null;
                        Criteria aaaUserConInfoCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), user_Id,0);
                        Iterator aaaUserConInfoRows = scannedDO.getRows("AaaUserContactInfo", aaaUserConInfoCriteria);
                        while(aaaUserConInfoRows.hasNext()) {
                            aaaUserContactInfoRow = (Row) aaaUserConInfoRows.next(); 	
                        }		

                        Row aaaContactInfoRow = null;
                        if(aaaUserContactInfoRow != null){
                            Object contactInfo_Id = (Object)aaaUserContactInfoRow.get("CONTACTINFO_ID");
                            aaaContactInfoRow = new Row("AaaContactInfo");
                            aaaContactInfoRow.set("CONTACTINFO_ID", contactInfo_Id);
                            // The email found here is used both in the API input and to find an
                            // existing user.
                            aaaContactInfoRow = scannedDO.findRow(aaaContactInfoRow);
                            if(aaaContactInfoRow != null ){
                                emailId = (String)aaaContactInfoRow.get("EMAILID");
                            }
                        }
                        logger.log(Level.INFO,"DEBUG :email :"+emailId+" :: userName :"+userName+" :: domainName :"+domainName);
                        JSONObject userInputData = new JSONObject();
                        userInputData.put("name",(String)aaaUserRow.get("FIRST_NAME"));
                        // A null or empty description is sent as "-".
                        if(aaaUserRow.get("DESCRIPTION") != null && !"".equals((String)aaaUserRow.get("DESCRIPTION")) )
                            userInputData.put("description", (String)aaaUserRow.get("DESCRIPTION"));
                        else
                            userInputData.put("description", "-");
                        if(aaaContactInfoRow != null ){
                            userInputData.put("email_id",(String)aaaContactInfoRow.get("EMAILID"));            		
                            userInputData.put("phone",(String)aaaContactInfoRow.get("LANDLINE"));            		
                            userInputData.put("mobile",(String)aaaContactInfoRow.get("MOBILE"));
                        }

                        // Look up the user's department for the given site
                        Long userDeptId = getDepartmentId(scannedDO, siteId, user_Id,isUserAlreadyAvailable);
                        // The department is sent only when getDepartmentId finds or creates one.
                        if(userDeptId != null) {
                        	JSONObject deptJSON = new JSONObject();
                        	deptJSON.put("id", userDeptId.toString());
                        	userInputData.put("department", deptJSON);
                        }
                        
                        // SDUser is found by USERID equal to the scanned user id, matching the
                        // export's join.
                        Row sduser = scannedDO.getRow("SDUser",new Criteria(Column.getColumn("SDUser", "USERID"), user_Id, 0));
                        if(sduser != null ){
                            userInputData.put("employee_id",(String)sduser.get("EMPLOYEEID"));            		
                            userInputData.put("jobtitle",(String)sduser.get("JOBTITLE"));            		
                            userInputData.put("first_name",(String)sduser.get("FIRSTNAME"));            		
                            userInputData.put("middle_name",(String)sduser.get("MIDDLENAME"));            		
                            userInputData.put("last_name",(String)sduser.get("LASTNAME"));            		
                            userInputData.put("sms_mail_id",(String)sduser.get("SMSMAILID"));
                        }
	    
                        Criteria c  = new Criteria ( Column.getColumn("AaaLogin", "USER_ID"),user_Id, 0 );
                        Iterator aaaloginRows3 = scannedDO.getRows("AaaLogin",c);
                        Row aaalogin = null;
                        while(aaaloginRows3.hasNext()) {
                            aaalogin = (Row) aaaloginRows3.next();
                        }
                        // Without a login row the user is sent with no login name, password or
                        // domain.
                        if(aaalogin != null)
                        {
                            userInputData.put("login_name", (String) aaalogin.get("NAME"));
                            
                            // Carry over the stored password and salt of the login account.
                            String userPassword=null;
                            // Each step follows the login to its account, the account to its
                            // password link, and the link to its password row.
                            String salt=null;
                            Criteria accountCri  = new Criteria ( Column.getColumn("AaaAccount", "LOGIN_ID"),aaalogin.get("LOGIN_ID"), 0 );
                            Iterator aaaAccountRows = scannedDO.getRows("AaaAccount",accountCri);
                            Row aaaAccount=null;
                            while(aaaAccountRows.hasNext()) {
                                aaaAccount = (Row) aaaAccountRows.next();
                            }
                            if(aaaAccount!=null)
                            {
                                Criteria accountPassCri  = new Criteria ( Column.getColumn("AaaAccPassword", "ACCOUNT_ID"),aaaAccount.get("ACCOUNT_ID"), 0 );
                                Iterator aaaAccPasswordRows = scannedDO.getRows("AaaAccPassword",accountPassCri);
                                Row aaaAccPassword=null;
                                while(aaaAccPasswordRows.hasNext()) {
                                    aaaAccPassword = (Row) aaaAccPasswordRows.next();
                                }
                                if(aaaAccPassword!=null)
                                {
                                    Criteria passCri  = new Criteria ( Column.getColumn("AaaPassword", "PASSWORD_ID"),aaaAccPassword.get("PASSWORD_ID"), 0 );
                                    Iterator AaaPasswordRows = scannedDO.getRows("AaaPassword",passCri);
                                    Row AaaPassword=null;
                                    while(AaaPasswordRows.hasNext()) {
                                        AaaPassword = (Row) AaaPasswordRows.next();
                                    }
                                    if(AaaPassword!=null)
                                    {
                                        userPassword = (String) AaaPassword.get("PASSWORD");
                                        salt = (String) AaaPassword.get("SALT");
                                    }
                                }
                            }
                            // A login without both password and salt stops this user; the catch
                            // counts it as failed.
                            if( userPassword==null || salt==null)
                            {
                                throw new Exception("Password has not been set");
                            }
                            // The markers tell the user API that the input comes from remote data.
                            userInputData.put("isFrom", "REMOTEDATA");
                            userInputData.put("password", userPassword);
                            userInputData.put("salt", salt);
                            
                            String domainNameStr = (String) aaalogin.get("DOMAINNAME");
                            JSONObject domainJSON = new JSONObject();
                            // A domain of "-" or none is sent as JSON null; any other name is
                            // resolved to an id, which the boolean flag may allow to be created.
                            if(domainNameStr != null && !domainNameStr.equals("-"))
                            {
                        	   Long domainID = CSVAssetUtil.getInstance().getDomainId(domainNameStr,Boolean.TRUE);
                	        	
                	           domainJSON.put("id", domainID);           
                	           domainJSON.put("name", domainNameStr);
                	           userInputData.put("domain", domainJSON);
                            }
                            else if(domainNameStr == null || domainNameStr.equals("-"))
                            {	
                            	userInputData.put("domain", JSONObject.NULL);
                            }                  
                        }
		
                        // Decides between update and add: a found id means the user already exists
                        // here.
                        userId = UserAdminUtil.getInstance().getUserIdToUpdate(emailId,userName,domainName);
                        logger.log(Level.INFO,"DEBUG : USERID ExportImport : "+userId );
                        userInputData.put("dataFrom", "RemoteServer");
                        // Password and salt are kept out of the log
                        JSONObject loggedInputData = new JSONObject(userInputData, JSONObject.getNames(userInputData));
                        // The logged copy holds every key but password and salt.
                        loggedInputData.remove("password");
                        loggedInputData.remove("salt");
                        logger.log(Level.INFO, "Robin ExportImportUtil - userInputData : " +loggedInputData);  
                           
                        // Without a current user id the call is marked as scheduled; the finally
                        // block removes the mark under the same condition.
                        if(MDHThreadLocal.getUserId() == null)
                        {
                            MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
                        }
                        if (userId != null) 
                        {
                            logger.log(Level.INFO, "User Already Exists");
                            // The CI type id of the user's CI is added to the update input.
                            Long userCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getCIIDForUser(userId));
                            userInputData.put("citype_id", userCITypeId);
                            
                            APIRequest apiRequest=null;
                            // With MDH set up the "orguser" entity is used, otherwise "user"; the
                            // add path below makes the same choice.
                            if(MDHSettings.getInstance().isMDHSetup())
                            {
                                apiRequest = SDPAPIUtil.invokeAPICall("orguser", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null,true);  
                            }
                            else 
                            {
                                apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null,true);  
                            }
                            // A non-success status counts as a failure and logs the first
                            // message's details; no exception is thrown.
                            if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS))
                            {
                                logger.log(Level.INFO, "user Updated Successfully using API while processing Remote Data");
                            }
                            else
                            {
                                logger.log(Level.INFO, "user Update failed using API while processing Remote Data");
                                logger.log(Level.INFO,"Error while updating user :"+((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages")); 
                                failedImportUsersCount ++ ;
                                DistributedScanLoggerAction.importLog("User : "+userName+" DomainName : "+domainName+" EmailId : "+emailId);
                            }
                        }
                        else 
                        {
                            APIRequest apiRequest=null;
                            if(MDHSettings.getInstance().isMDHSetup())
                            {
                                apiRequest = SDPAPIUtil.invokeAPICall("orguser",null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null,true);
                            }
                            else 
                            {
                                apiRequest = SDPAPIUtil.invokeAPICall("user",null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null,true);
                            }
                            if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS))
                            {
                                logger.log(Level.INFO, "user Imported Successfully using API while processing Remote Data");
                            }
                            else
                            {
                                logger.log(Level.INFO, "user Imported failed using API while processing Remote Data");
                                logger.log(Level.INFO,"Error while addding user :"+((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages")); 
                                failedImportUsersCount ++ ;
                                DistributedScanLoggerAction.importLog("User : "+userName+" DomainName : "+domainName+" EmailId : "+emailId);
                            }
                        }
                    }
                    catch (Exception e) {
                        // Any exception, including the missing password, counts once and logs the
                        // user's name, domain and email.
                        failedImportUsersCount ++;
                        DistributedScanLoggerAction.importLog("User : "+userName+" DomainName : "+domainName+" EmailId : "+emailId, e);
                    }
                    finally
                    {
                        if(MDHThreadLocal.getUserId() == null)
                        {
                            MDHThreadLocal.removeAdditionalInfo("isSchedule");
                        }
                    }
                }	    
		        }
                }   
	        }
	         
	        return failedImportUsersCount;
	    }

	 private Row handleAuditHistoryInfo(Object wsId, DataObject xmlDO, DataObject workstationDO)
	            throws Exception
	    {
	        Row auditHistoryRow = null;
	        workstationDO.getFirstRow("Resources");
	        Criteria criteria = new Criteria(Column.getColumn("AuditHistory", "WORKSTATIONID"), wsId, 0);
	        // Returns the scanned audit row of the workstation, or null; nothing is added to
	        // workstationDO here.
	        auditHistoryRow = xmlDO.getRow("AuditHistory", criteria);
	        return auditHistoryRow;
	    }

	 private void handleHotfixInfo(Object wsId, DataObject xmlDO, DataObject workstationDO, Hashtable softwareData)
	            throws Exception
	    {
	        // The new resource id comes from the workstation's Resources row.
	        Row resourceRow = workstationDO.getFirstRow("Resources");
	        Criteria criteria = new Criteria(Column.getColumn("SystemHotFixInfo", "WORKSTATIONID"), wsId, 0);
	        Iterator systemHotfixInfoRows = xmlDO.getRows("SystemHotFixInfo", criteria);
	        // The do-while with a break acts as a while loop over the workstation's hotfix rows.
	        do
	        {
	            if(!systemHotfixInfoRows.hasNext())
	                break;
	            Row systemHotfixInfoRow = (Row)systemHotfixInfoRows.next();
	            Object hotfixId = systemHotfixInfoRow.get("HOTFIXID");
	            Row hotfixListRow = new Row("HotFixList");
	            hotfixListRow.set("HOTFIXID", hotfixId);
	            // The hotfix's list entry comes from the file; a hotfix without one is skipped.
	            hotfixListRow = xmlDO.findRow(hotfixListRow);
	            if(hotfixListRow == null)
	                continue;
	            String hotfixName = (String)hotfixListRow.get("HOTFIXNAME");
	            // Existing hotfixes are matched by name with the comparison flag set to false.
	            criteria = new Criteria(Column.getColumn("HotFixList", "HOTFIXNAME"), hotfixName, 0, false);
	            DataObject hfListDO = persistenceRemote.get("HotFixList", criteria);
	            // A hotfix known here only gets its link row, pointing at this server's id; its
	            // software rows are not added.
	            if(hfListDO.containsTable("HotFixList"))
	            {
	                Row hfListRow = hfListDO.getFirstRow("HotFixList");
	                Long hfId = (Long)hfListRow.get("HOTFIXID");
	                systemHotfixInfoRow.set("HOTFIXID", hfId);
	                systemHotfixInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
	                workstationDO.addRow(systemHotfixInfoRow);
	            } else
	            {
	                // An unknown hotfix's list row is added first, and the id read back from the
	                // added row is used for the link.
	                DataObject temDO = persistenceRemote.constructDataObject();
	                temDO.addRow(hotfixListRow);
	                temDO = persistenceRemote.add(temDO);
	                hotfixListRow = temDO.getFirstRow("HotFixList");
	                systemHotfixInfoRow.set("HOTFIXID", hotfixListRow.get("HOTFIXID"));
	                systemHotfixInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
	                workstationDO.addRow(systemHotfixInfoRow);
	                Object hofixId = hotfixListRow.get("HOTFIXID");
	                // Software rows of the new hotfix are those in the file whose HOTFIXID equals
	                // the id read back after adding.
	                Criteria hotfixSWInfoCriteria = new Criteria(Column.getColumn("HotFixSoftwareInfo", "HOTFIXID"), hofixId, 0);
	                Iterator hotfixSoftwareInfoRows = xmlDO.getRows("HotFixSoftwareInfo", hotfixSWInfoCriteria);
	                do
	                {
	                    if(!hotfixSoftwareInfoRows.hasNext())
	                        break;
	                    Row hotfixSoftwareInfoRow = (Row)hotfixSoftwareInfoRows.next();
	                    Object softwareId = hotfixSoftwareInfoRow.get("SOFTWAREID");
	                    Row swListRow = new Row("SoftwareList");
	                    swListRow.set("SOFTWAREID", softwareId);
	                    swListRow = xmlDO.findRow(swListRow);
	                    String softwareName = (String)swListRow.get("SOFTWARENAME");
	                    // Names resolved by handleSoftwareInfo come from the cache; others are
	                    // looked up here and cached.
	                    Long swId = (Long)softwareData.get(softwareName);
	                    if(swId == null)
	                    {
	                        criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareName, 0, false);
	                        DataObject swListDO = persistenceRemote.get("SoftwareList", criteria);
	                        if(swListDO.containsTable("SoftwareList"))
	                        {
	                            swListRow = swListDO.getFirstRow("SoftwareList");
	                            swId = (Long)swListRow.get("SOFTWAREID");
	                            softwareData.put(softwareName, swId);
	                        }
	                    }
	                    // Software unknown to this server leaves out the hotfix-to-software row.
	                    if(swId != null)
	                    {
	                        hotfixSoftwareInfoRow.set("SOFTWAREID", swId);
	                        workstationDO.addRow(hotfixSoftwareInfoRow);
	                    }
	                } while(true);
	            }
	        } while(true);
	    }

	   // The software type that a software not identified yet gets
	   private Long getUnidentifiedSWTypeId() throws Exception {
	       return new com.adventnet.servicedesk.software.repository.SoftwareRepository().getSoftwareTypeId("UnIdentified");
	   }

	   // The software category "Others"
	   private Long getOthersSWCategoryId() throws Exception {
	       return CommonAssetUtil.getInstance().getSoftwareCategoryId("Others");
	   }

	   // The state that an imported workstation starts in
	   private Long getInStoreResourceStateId() throws Exception {
	       return CommonAssetUtil.getInstance().getAssetStateId("In Store");
	   }

	   private void handleSoftwareInfo(Object wsId, DataObject xmlDO, DataObject workstationDO, Hashtable softwareData)
			   throws Exception {
	       // For each installed software, resolves its name to this server's software, adding an
	       // unidentified entry when none exists, and adds the install row with its usage, key and
	       // most-used rows.
	       Row resourceRow = workstationDO.getFirstRow("Resources");
	       // The type and category given to software added by this method.
	       Long swTypeId = getUnidentifiedSWTypeId();
	       Long swCategoryId = getOthersSWCategoryId();
	       Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), wsId, 0);
	       Iterator softwareInfoRows = xmlDO.getRows("SoftwareInfo", criteria);
	       while(softwareInfoRows.hasNext())
	       {
	           Row softwareInfoRow = (Row)softwareInfoRows.next();
	           Object softwareId = softwareInfoRow.get("SOFTWAREID");
	           Row softwareListRow = new Row("SoftwareList");
	           softwareListRow.set("SOFTWAREID", softwareId);
	           // An install row whose list entry is missing from the file is skipped.
	           softwareListRow = xmlDO.findRow(softwareListRow);
	           if(softwareListRow != null)
	           {
	               String softwareName = (String)softwareListRow.get("SOFTWARENAME");
	               
	               // checking for the ReconciledName
	               Long swId;
	               // When the name reconciles to known software, that software's name is used
	               // instead.
	               if ( (swId=SoftwareUtil.getInstance().getReconciledSwId(softwareName)) !=null ) {
	            	   softwareName = CommonAssetUtil.getInstance().getSoftwareName(swId);
	               }
	               
	               // The cached-name check also decides whether the row is imported: a name
	               // already cached for this workstation, such as a second install row of the same
	               // software, skips the whole block below.
	               swId = (Long)softwareData.get(softwareName);
	               if(swId == null)
	               {
	                   criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareName, 0, false);
	                   DataObject swListDO = persistenceRemote.get("SoftwareList", criteria);
	                   if(swListDO.containsTable("SoftwareList"))
	                   {
	                       Row swListRow = swListDO.getFirstRow("SoftwareList");
	                       swId = (Long)swListRow.get("SOFTWAREID");
	                       softwareData.put(softwareName, swId);
	                   }
	                   // Known software: the install row is linked to it, with CIID and LICENSEID
	                   // cleared.
	                   if(swId != null)
	                   {
	                       softwareInfoRow.set("SOFTWAREID", swId);
	                       softwareInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
	                       softwareInfoRow.set("CIID", null);
	                       softwareInfoRow.set("LICENSEID", null);
	                       workstationDO.addRow(softwareInfoRow);
	                   } else
	                   {
	                       // Unknown software: the manufacturer is resolved by name through the
	                       // file's manufacturer row, or left null without one.
	                       Row softwareMfgRow = new Row("SoftwareManufacturer");
	                       softwareMfgRow.set("SWMANUFACTURERID", softwareListRow.get("SWMANUFACTURERID"));
	                       softwareMfgRow = xmlDO.findRow(softwareMfgRow);
	                       Long swManufacturerId = null;
	                       if(softwareMfgRow != null)
	                           swManufacturerId = (new SoftwareUtil()).getSoftwareManufacturerId((String)softwareMfgRow.get("NAME"));
	                       // The new entry takes the unidentified type and the "Others" category
	                       // and is added first, so the install row can use its generated id.
	                       softwareListRow.set("SOFTWARETYPEID", swTypeId);
	                       softwareListRow.set("SOFTWARECATEGORYID", swCategoryId);
	                       softwareListRow.set("SWMANUFACTURERID", swManufacturerId);
	                       DataObject temDO = persistenceRemote.constructDataObject();
	                       temDO.addRow(softwareListRow);
	                       temDO = persistenceRemote.add(temDO);
	                       softwareListRow = temDO.getFirstRow("SoftwareList");
	                       softwareInfoRow.set("SOFTWAREID", softwareListRow.get("SOFTWAREID"));
	                       softwareInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
	                       softwareInfoRow.set("LICENSEID", null);
	                       workstationDO.addRow(softwareInfoRow);
	                   }
	                   // Usage, key and most-used rows are found in the file by SOFTWAREINFOID and
	                   // added as they are.
	                   Row wmiSWUsageInfoRow = new Row("WmiSWUsageInfo");
	                   wmiSWUsageInfoRow.set("SOFTWAREINFOID", softwareInfoRow.get("SOFTWAREINFOID"));
	                   wmiSWUsageInfoRow = xmlDO.findRow(wmiSWUsageInfoRow);
	                   if(wmiSWUsageInfoRow != null)
	                       workstationDO.addRow(wmiSWUsageInfoRow);
	                   Row swinstallationKeyInfoRow = new Row("SWInstallationKeyInfo");
	                   swinstallationKeyInfoRow.set("SOFTWAREINFOID", softwareInfoRow.get("SOFTWAREINFOID"));
	                   swinstallationKeyInfoRow = xmlDO.findRow(swinstallationKeyInfoRow);
	                   if(swinstallationKeyInfoRow != null)
	                       workstationDO.addRow(swinstallationKeyInfoRow);
	                   Row maxUsedSWInfoRow = new Row("MaxUsedSwInfo");
	                   maxUsedSWInfoRow.set("SOFTWAREINFOID", softwareInfoRow.get("SOFTWAREINFOID"));
	                   maxUsedSWInfoRow = xmlDO.findRow(maxUsedSWInfoRow);
	                   if(maxUsedSWInfoRow != null)
	                       workstationDO.addRow(maxUsedSWInfoRow);
	               }
	           }
	       }
	   }

    /**
     * Exchanges data with a central server through its RemoteDataServlet and records push and import
     * status in the RemoteDataInfo and CentralDataInfo tables. Failures reported by that server arrive
     * as marker text in the response's header lines, not as distinct status codes.
     */

    // Translates the failure markers sent back in the central server's response headers into exceptions
    private void sendErrorMessage(HttpURLConnection connection, String message, int resp) throws Exception {

        // Looks for known failure text in the response's header lines and throws the matching
        // message; it always throws, ending with a generic push failure when no marker is found.
        Map headerFields = connection.getHeaderFields();
        logger.log(Level.INFO, "Connection headers  {0} ", new Object[]{headerFields});
        String headerValue = null;
        String headerName = null;
        int headerFieldSize =  headerFields.size();
        // Index 0 of HttpURLConnection's headers is the status line, so counting starts at 1 and
        // goes up to the size of the header map.
        for (int i = 1 ; i <= headerFieldSize ; i++) {

            // The central server names its failure in the header's name (RemoteDataServlet), so each header is
            // read as its whole line, name and value.
            headerValue = connection.getHeaderField(i) == null ? null : connection.getHeaderFieldKey(i) + ": " + connection.getHeaderField(i);
            // A header with a null value, or an index past the last header, gives null and is
            // skipped.
            System.out.println("headerValue " + headerValue);
            if (headerValue != null) {
                // The first marker found decides the message, in the order checked here.
                if (headerValue.indexOf("Authentication Failed") != -1) {

                    throw new Exception(
                            "Authentication failed while trying to login in to central server with the credentials provided.");
                }
                else if (headerValue.indexOf("Not enough privilege to add") != -1) {
                    throw new Exception("SD Admin privilege is required to perform this action!!!");
                }

                else if (headerValue.indexOf("Site Not Available") != -1) {

                    throw new Exception("The site configured is not available in the central server.");
                }
                 else if (headerValue.indexOf("Illegal Access") != -1) {
                    throw new Exception("AssetExplorer server is denied to import the data because of illegal access.");
                }
                 else if (headerValue.indexOf("compliance running") != -1) {
                    throw new Exception("Calculating software compliance is in progress in central server. so please try again after some time.");
                }
                 else if (headerValue.indexOf("API Key Missing") != -1) {
                    throw new Exception("API Key not found in the request.");
                }
                else if (headerValue.indexOf("Build doesnt match, upgrade remote") != -1) {
                    int beginIndex = headerValue.indexOf("Build doesnt match, upgrade remote");
                    // Reads the text after the marker; 35 skips the marker's 34 characters and one
                    // more.
                    String centralBuildNumber = headerValue.substring((beginIndex + 35));
                    System.out.println("buildNumberString " + centralBuildNumber);
                    String remoteBuildNumber = SDDataManager.getInstance().getBuildNumber();

                    String failureMessage = "Remote server is in a older version(" + remoteBuildNumber + ").Kindly upgrade to the version compatible with central server(" + centralBuildNumber + ").";
                    throw new Exception(failureMessage);

                }
                else if (headerValue.indexOf("Build doesnt match, upgrade central") != -1) {
                    int beginIndex = headerValue.indexOf("Build doesnt match, upgrade central");
                    // The same for the central marker; 37 skips its 35 characters and two more.
                    String centralBuildNumber = headerValue.substring((beginIndex + 37));
                    String remoteBuildNumber = SDDataManager.getInstance().getBuildNumber();
                    String failureMessage = "Central server is in a older version(" + centralBuildNumber + ").Kindly upgrade to the version compatible with remote server(" + remoteBuildNumber + ").";
                    throw new Exception(failureMessage);
                }

                else if (headerValue.indexOf("Writing to file failed") != -1) {

                    throw new Exception("Pushing the file to the central server failed.");
                }
            }
        }
        // Reached when no header holds a known marker.
        throw new Exception("Pushing the file to the central server failed.");
    }

    // Returns HttpURLConnection object which is opened to central server
    private HttpURLConnection getHttpConnection(Properties serverProps, String operation) throws Exception {
        // Builds the RemoteDataServlet URL from the ServerConfiguration properties and sets the
        // content type for the operation.
        String serverName = (String) serverProps.get("ServerName");
        String serverPort = (String) serverProps.get("ServerPort");
        String serverProtocol = (String) serverProps.get("ServerProtocol");
        String apiKey = (String)serverProps.get("apiKey");
        String site = (String) serverProps.get("Site");
        String siteName = (String) serverProps.get("SiteName");
        String param = null;
        // A missing or empty key fails before any connection is opened.
        if(apiKey == null || "".equals(apiKey)){
            throw new Exception("API Key Missing");
        }

        // The key and site name are URL-encoded; the site id, build number and portal id are
        // appended as they are.
        param = "?apiKey=" + URLEncoder.encode(apiKey) + "&operation=" + operation;
        if (siteName != null) {
            param += "&siteName=" + URLEncoder.encode(siteName);
        }
        if (site != null) {
            param += "&siteId=" + site;
        }
        param += "&buildnumber=" + SDDataManager.getInstance().getBuildNumber();
        param += "&PORTALID=" + MDHSettings.getInstance().getDefaultHelpdeskId();
        String urlString = serverProtocol + "://" + serverName + ":" + serverPort + "/discoveryServlet/RemoteDataServlet";

        urlString += param;
        // Remaining spaces, such as in a port or protocol value, become %20.
        urlString = urlString.replaceAll(" ", "%20");

        HttpURLConnection connection = getHttpURLConnection(urlString, serverProps);
        // PushData gets a multipart type with a boundary built from the current time;
        // sendDataToServer reads the boundary back from this request property, so the two always
        // agree.
        String boundary = "===" + System.currentTimeMillis() + "===";
        if ("PushData".equalsIgnoreCase(operation)) {
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        } else {
            connection.setRequestProperty("Content-Type", "plain/text");
        }
        return connection;
    }

    //returns a HttpUrlConnection or a HttpsUrlConnection based on the URL passed
    public HttpURLConnection getHttpURLConnection(String urlString, Properties serverProps) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection connection = null;
        // An https URL yields an HttpsURLConnection; both go through the proxy from getProxy.
        if (urlString.startsWith("https")) {
            connection = (HttpsURLConnection) url.openConnection(getProxy(serverProps));
        } else {
            connection = (HttpURLConnection) url.openConnection(getProxy(serverProps));
        }

        // Output is enabled because both operations send a POST.
        connection.setDoInput(true);
        connection.setDoOutput(true);
        
        return connection;
    }

    //properties of Central server stored in ServerConfiguration table
    public Properties getServerProps(boolean throwException) throws Exception {
        // Every ServerConfiguration row becomes one property; a null parameter or value makes put
        // throw, since Properties rejects nulls.
        Properties prop = new Properties();
        Iterator serverConfigRows;
        DataObject serverConfigDO = DataAccessUtil.getInstance().get("ServerConfiguration", (Criteria) null);

        if (serverConfigDO.containsTable("ServerConfiguration")) {
            serverConfigRows = serverConfigDO.getRows("ServerConfiguration");
            while (serverConfigRows.hasNext()) {
                Row serverConfigRow = (Row) serverConfigRows.next();
                String serverParameter = (String) serverConfigRow.get("SERVERPARAMETER");
                String value = (String) serverConfigRow.get("VALUE");

                prop.put(serverParameter, value);
            }
        } else if (throwException) {
            // With no rows at all, throwing is optional; otherwise an empty set is returned.
            throw new Exception("Central Server Settings is not configured. This needs to be configured for pushing data to the central server");
        }
        return prop;
    }

    private void close(HttpURLConnection connection) {
        // Releases the connection; a null connection is ignored.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    //Returns a NO_PROXY instance in case of direct connection
    private Proxy getProxy(Properties serverProps) throws Exception {
        // Only the exact string "true" enables the proxy.
        if ("true".equals(serverProps.get("IsProxyEnabled"))) {
            ProxySettingsForm psf = ProxySettingsUtil.getInstance().getProxyDetails();
            Proxy proxyVal = null;
            String proxyServerName = psf.getProxyHost();
            String proxyServerPort = psf.getProxyPort();
            String proxyUserName = psf.getProxyUserName();
            String proxyPassword = psf.getProxyPassword();
            // Without a proxy host the connection is direct.
            if (proxyServerName != null) {

                final String proxyUsername = proxyUserName;
                final String proxypassword = proxyPassword;
                String proxyServer = proxyServerName;
                // A non-numeric proxy port throws NumberFormatException.
                int proxyPort = (new Integer(proxyServerPort)).intValue();
                SocketAddress sockAddress = new InetSocketAddress(proxyServer, proxyPort);
                proxyVal = new Proxy(Proxy.Type.HTTP, sockAddress);

                if (proxyUsername != null && proxyPassword != null) {
                    // The authenticator is set JVM-wide, so it applies to every connection in the
                    // process that asks for credentials.
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {

                            return new PasswordAuthentication(proxyUsername, proxypassword.toCharArray());
                        }
                    });
                }
                return proxyVal;
            }
        }
        return Proxy.NO_PROXY;
    }

    public void populateRemoteStatus(String status, String message) throws Exception {
        // Adds one RemoteDataInfo row per push attempt with the time, status and comment.
        DataObject remoteDataInfoDO = ResourcesUtil.getInstance().constructDataObject();
        Row remoteDataInfoRow = new Row("RemoteDataInfo");
        remoteDataInfoRow.set("DATAPUSHEDDATE", System.currentTimeMillis());
        remoteDataInfoRow.set("DATAPUSHSTATUS", status);
        remoteDataInfoRow.set("DATAPUSHCOMMENTS", message);
        remoteDataInfoDO.addRow(remoteDataInfoRow);
        ResourcesUtil.getInstance().add(remoteDataInfoDO);
    }

    public void populateCentralDetails(String fileName, Long siteId) throws Exception {
        // Records a received file with status "Received"; the added row is not returned.
        DataObject centralDataInfoDetailsDO = ResourcesUtil.getInstance().constructDataObject();
        Row centralDataInfoDetailsRow = new Row("CentralDataInfo");
        centralDataInfoDetailsRow.set("DATA", fileName);
        centralDataInfoDetailsRow.set("SITEID", siteId);
        centralDataInfoDetailsRow.set("RECEIVEDTIME", System.currentTimeMillis());
        centralDataInfoDetailsRow.set("IMPORTSTATUS", "Received");
        centralDataInfoDetailsDO.addRow(centralDataInfoDetailsRow);
        ResourcesUtil.getInstance().add(centralDataInfoDetailsDO);
    }

    public DataObject populateCentralDO(String fileName, Long siteId) throws Exception {
        // Records a file with status "Processing" and returns the added DataObject, whose row can
        // then be passed to the update methods.
        DataObject centralDataInfoDetailsDO = ResourcesUtil.getInstance().constructDataObject();
        Row centralDataInfoDetailsRow = new Row("CentralDataInfo");
        centralDataInfoDetailsRow.set("DATA", fileName);
        centralDataInfoDetailsRow.set("SITEID", siteId);
        centralDataInfoDetailsRow.set("IMPORTSTATUS", "Processing");
        centralDataInfoDetailsRow.set("RECEIVEDTIME", System.currentTimeMillis());
        centralDataInfoDetailsDO.addRow(centralDataInfoDetailsRow);
        centralDataInfoDetailsDO = ResourcesUtil.getInstance().add(centralDataInfoDetailsDO);
        return centralDataInfoDetailsDO;
    }

    public void updateCentralDataStatus(Row centralDataRow, String status, String message) throws Exception {
        // Reads the stored row again by CENTRALDATAID and updates it; a null row or a missing
        // record changes nothing.
        if (centralDataRow != null) {
            Long centralDataId = (Long) centralDataRow.get("CENTRALDATAID");
            Criteria criteria = new Criteria(new Column("CentralDataInfo", "CENTRALDATAID"), centralDataId, QueryConstants.EQUAL);
            DataObject cdsDO = DataAccessUtil.getInstance().get("CentralDataInfo", criteria);
            if (cdsDO.containsTable("CentralDataInfo")) {
            updateCentralDataStatus(cdsDO, status, message);
            }
        }
    }

    public void updateCentralDataStatus(DataObject centralDataDo, String status, String message) throws Exception {
        // Sets status, comment and import time on the first CentralDataInfo row and saves it.
        Row centralInfoRow = centralDataDo.getFirstRow("CentralDataInfo");
        centralInfoRow.set("IMPORTSTATUS", status);
        centralInfoRow.set("COMMENTS", message);
        centralInfoRow.set("IMPORTEDTIME", System.currentTimeMillis());
        centralDataDo.updateRow(centralInfoRow);
        ResourcesUtil.getInstance().update(centralDataDo);
    }

    public void updateCentralDataFileName(DataObject centralDataDo, String fileName) throws Exception {
        // Replaces the recorded file name on the first CentralDataInfo row and saves it.
        Row centralInfoRow = centralDataDo.getFirstRow("CentralDataInfo");
        centralInfoRow.set("DATA", fileName);
        centralDataDo.updateRow(centralInfoRow);
        ResourcesUtil.getInstance().update(centralDataDo);
    }

    //Returns department id of attached user department
    //In case no department is attached, then return general department id
    private Long getDepartmentId(DataObject scannedDO, Long siteId, Object user_Id, boolean isUserAlreadyAvailable) throws Exception {
        // The file's department, through UserDepartment and DepartmentDefinition, decides the
        // department here; without one, the site's "General" department is used when a site is
        // given.
        Long returnDeptId = null;
        Row userDepartmentRow = new Row("UserDepartment");
        userDepartmentRow.set("USERID", user_Id);

        userDepartmentRow = scannedDO.findRow(userDepartmentRow);
        Row deptDefRow = null;
        if (userDepartmentRow != null) {
            Object deptId = userDepartmentRow.get("DEPTID");
            deptDefRow = new Row("DepartmentDefinition");
            deptDefRow.set("DEPTID", deptId);
            deptDefRow = scannedDO.findRow(deptDefRow);
        }
        // Logs the current transaction status.
        logger.log(Level.INFO, "After transaction " + ResourcesUtil.getInstance().getUserTransaction().getStatus());
        // For a user not yet available, a named department is found here or created.
        if (!isUserAlreadyAvailable) {
            if (deptDefRow != null) {
                String deptName = (String) deptDefRow.get("DEPTNAME");
                // The department is matched by name with the comparison flag set to false, and by
                // site; no site matches departments whose SITEID is null.
                Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL, false);
                if (siteId != null) {
                    deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
                } else {
                    deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL));
                }
                DataObject deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
                // A missing department is created as a CI of the department type, tied to the site
                // when there is one.
                if (!deptDO.containsTable("DepartmentDefinition")) {
                    Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
                    DepartmentDefForm form = new DepartmentDefForm();
                    form.setDepartmentName(deptName);
                    form.setDescription("");
                    form.setCiTypeId(ciTypeId.toString());
                    form.setCiName(deptName);
                    if (siteId != null) {
                        form.setLocation(siteId.toString());
                        form.setCiSite(siteId.toString());
                    }
                    DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
                    return (Long) departmentDo.getFirstValue("DepartmentDefinition", "DEPTID");
                }
                return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
            } else if (deptDefRow == null && siteId != null) {
                // No department in the file with a given site uses, or creates, that site's
                // "General" department.
                SelectQuery sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
                sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
                Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "General", QueryConstants.EQUAL);
                deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
                sql.setCriteria(deptCriteria);
                DataObject deptDO = DataAccessUtil.getInstance().get(sql);
                if (deptDO.containsTable("DepartmentDefinition")) {
                    return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
                } else {
                    Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
                    DepartmentDefForm form = new DepartmentDefForm();
                    form.setDepartmentName("General");
                    form.setDescription("");
                    form.setCiTypeId(ciTypeId.toString());
                    form.setCiName("General");
                    if (siteId != null) {
                        form.setLocation(siteId.toString());
                        form.setCiSite(siteId.toString());
                    }
                    DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
                    return (Long) departmentDo.getFirstValue("DepartmentDefinition", "DEPTID");
                }


            }
        } else if (deptDefRow != null) {
            // For a user already available the same rules apply, with the lookup done through
            // persistenceRemote.
            String deptName = (String) deptDefRow.get("DEPTNAME");
            Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL, false);
            if (siteId != null) {
                deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
            } else {
                deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL));
            }
            DataObject deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
            if (!deptDO.containsTable("DepartmentDefinition")) {
                Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
                DepartmentDefForm form = new DepartmentDefForm();
                form.setDepartmentName(deptName);
                form.setDescription("");
                form.setCiTypeId(ciTypeId.toString());
                form.setCiName(deptName);
                if (siteId != null) {
                    form.setLocation(siteId.toString());
                    form.setCiSite(siteId.toString());
                }
                DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
                return (Long) departmentDo.getFirstValue("DepartmentDefinition", "DEPTID");
            }
            return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
        } else if (deptDefRow == null && siteId != null) {
            
                // Same "General" rule as above for a user already available.
                Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "General", QueryConstants.EQUAL);
                deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
                DataObject deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
                Row deptRow = null;
                if (!deptDO.containsTable("DepartmentDefinition")) {
                    Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
                    DepartmentDefForm form = new DepartmentDefForm();
                    form.setDepartmentName("General");
                    form.setDescription("");
                    form.setCiTypeId(ciTypeId.toString());
                    form.setCiName("General");
                    if (siteId != null) {
                        form.setLocation(siteId.toString());
                        form.setCiSite(siteId.toString());
                    }
                    DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
                    return (Long) departmentDo.getFirstValue("DepartmentDefinition", "DEPTID");
                }
                return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
            

        }
        // Reached only when the file names no department and no site is given, returning null.
        logger.log(Level.INFO, "returnDeptId ....." + returnDeptId);
        return returnDeptId;
    }

    private String getBuildNumber(String fileName) throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // The builder comes from applyXXEFix, which is applied before the file is parsed.
        DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docFactory);
        Document doc = docBuilder.parse(fileName);
        // The first BUILD element's number attribute; a missing element or attribute throws
        // NullPointerException.
        return doc.getElementsByTagName("BUILD").item(0).getAttributes().getNamedItem("number").getNodeValue();
    }

    /**
     * Pushes an exported zip (exportDevices' file, under the export folder) to the central server's RemoteDataServlet
     * as a multipart upload, and records the push in RemoteDataInfo ("Success", or "Failed" with the reason, which is
     * thrown on). Without central server settings it throws when asked to, else the push fails for want of the API key.
     */
    public void sendDataToServer(String fileName, boolean throwException) throws Exception {
        // Records "Success" only when the server answers 200.
        HttpURLConnection connection = null;
        try {
            // The file is taken from the export folder that exportDevices wrote to.
            File zipFile = new File(SDDataManager.getInstance().getRootDir() + "exportimport", fileName);
            connection = getHttpConnection(getServerProps(throwException), "PushData");
            connection.setRequestMethod("POST");
            String contentType = connection.getRequestProperty("Content-Type");
            // The boundary is read back from the Content-Type set in getHttpConnection, so body
            // and header use the same boundary.
            String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
            try (java.io.OutputStream out = connection.getOutputStream()) {
                // The part header names the form field "file" with the zip's name and type,
                // followed by a blank line before the bytes.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
                // The zip's bytes are streamed as they are, and the closing boundary follows.
                java.nio.file.Files.copy(zipFile.toPath(), out);
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            String message = connection.getResponseMessage();
            int resp = connection.getResponseCode();
            logger.log(Level.INFO, "Connection Response {0} ", new Object[]{resp});
            // Any other status goes to sendErrorMessage, which always throws.
            if (resp != HttpURLConnection.HTTP_OK) {
                sendErrorMessage(connection, message, resp);
            }
            populateRemoteStatus("Success", "");
        } catch (Exception e) {
            // Unknown host and connection failures get friendlier messages in the status row; the
            // original exception is rethrown either way.
            String message = e.getMessage();
            if (e instanceof UnknownHostException) {
                message = "Unknown host " + e.getMessage() + ", kindly check if the central server is exist or not!!!";
            } else if (e instanceof ConnectException) {
                message = "Unable to connect the central server, please check the host name and port number!!!";
            }
            populateRemoteStatus("Failed", message);
            throw e;
        } finally {
            close(connection);
        }
    }

    public JSONObject getRemoteSites() throws Exception {
        HttpURLConnection connection = null;
        String message = null;
        BufferedReader bstream = null;
        try {

            // Unlike sendDataToServer, missing settings always throw here, and the catch turns
            // that into a null result.
            Properties serverProps = getServerProps(true);
            // Removing the site name keeps the siteName parameter off the request.
            serverProps.remove("SiteName");
            connection = getHttpConnection(serverProps, "GetSites");
            connection.setRequestMethod("POST");
            message = connection.getResponseMessage();
            int resp = connection.getResponseCode();
            logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
            if (resp != HttpURLConnection.HTTP_OK) {
                sendErrorMessage(connection, message, resp);
            }
            // reading data
            connection.getHeaderField("SiteList");
            // The first line of the response body is parsed as the JSON result.
            bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            JSONObject jobj = new JSONObject(bstream.readLine());
            return jobj;
        } catch (Exception e) {
            if (e instanceof UnknownHostException) {
                message = "Unknown host " + e.getMessage() + ", kindly check if the central server is exist or not!!!";
            } else if (e instanceof ConnectException) {
                message = "Unable to connect the central server, please check the host name and port number!!!";
            } else {
                message = e.getMessage();
            }

            e.printStackTrace();
            // Any failure returns null after printing the stack trace; the message computed above
            // is not returned.
            return null;
        } finally {
            if (bstream != null) {
                try {
                    bstream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            close(connection);
        }
    }
}
