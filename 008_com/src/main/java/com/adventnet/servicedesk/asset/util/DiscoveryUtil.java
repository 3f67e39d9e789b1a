package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.WsScanSettingsForm;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Transaction;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DiscoveryUtil {
    /**
     * Single shared instance handed out by getInstance; it may be a subclass supplied by
     * configuration rather than DiscoveryUtil itself.
     */
    private static DiscoveryUtil util = null;

    private static Logger logger = Logger.getLogger(DiscoveryUtil.class.getName());

    /**
     * Names read once from ExcludeVirtualMachines.xml by isInVMExcludeList. It is held per
     * instance, so the singleton keeps one copy; after the first call it is never reloaded, even
     * when that load failed and left the set empty.
     */
    private HashSet excludedVms = null;

    /**
     * Static set of VM host names that must not be used to identify a virtual machine.
     * initiateInvalidHostNames fills it lazily; once it is non-null it is not reloaded for the
     * life of the class.
     */
    static HashSet invalidHostNames = null;

    /**
     * Protected so a configured subclass can be created in place of this class.
     */
    protected DiscoveryUtil() {
    }

    /**
     * ServiceDeskUtil.getUtilClassInstance may return a configured implementation under the key
     * DISCOVERY_UTIL; when it returns null, a plain DiscoveryUtil is built. The method is
     * synchronized, so concurrent first callers share one instance instead of each creating their
     * own.
     */
    public static synchronized DiscoveryUtil getInstance() throws Exception {
        if (util == null) {
            ServiceDeskUtil.getInstance();
            util = (DiscoveryUtil) ServiceDeskUtil
                    .getUtilClassInstance("DISCOVERY_UTIL", null);
            if (util == null) {
                util = new DiscoveryUtil();
            }
        }
        return util;
    }

    /**
     * The shorter overloads all end in the four-argument form, with no site and a full (non-delta)
     * scan by default.
     */
    public DataObject constructDataObject(Hashtable ht, String nodeName)
            throws Exception {
        return constructDataObject(ht, nodeName, null, false);
    }

    public DataObject constructDataObject(Hashtable ht, String nodeName,
            Long siteId) throws Exception {
        return constructDataObject(ht, nodeName, siteId, false);
    }

    public DataObject constructDataObject(Hashtable ht, String nodeName,
            boolean isDeltaScan) throws Exception {
        return constructDataObject(ht, nodeName, null, isDeltaScan);
    }

    /**
     * Builds one DataObject for a scanned machine. It holds a Resources row, an asset-state
     * history row, SystemInfo, and one or more rows for each hardware section present in ht. With
     * isDeltaScan set, agent-only fields such as ComputerName, serviceTag and MacAddress are
     * applied, and a machine whose SystemInfo has no model gets a bare Resources row instead of an
     * asset lookup. Returns an empty DataObject when ht is null or has no keys. nodeName is only
     * used when no SystemInfo can be built, and then as the new workstation's name.
     */
    public DataObject constructDataObject(Hashtable ht, String nodeName,
            Long siteId, boolean isDeltaScan) throws Exception {
        logger.log(Level.FINE, "Hashtable in constructDataObject : {0}", ht);

        DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        if (ht != null) {
            // The loop only checks whether ht has at least one key: the first element found clears
            // the flag, then the loop breaks.
            boolean isHashEmpty = true;
            Enumeration e = ht.keys();
            while (e.hasMoreElements()) {
                isHashEmpty = false;
                break;
            }
            String baseTable = "SystemInfo";
            if (isHashEmpty) {
                return dObject;
            } else {
                // The "Computer" entry must already be a ComputerSystemInfo.
                // constructAgentDataObject converts its raw list into one before calling here.
                ComputerSystemInfo csi = (ComputerSystemInfo)ht.get("Computer");
                String type = null;
                Row resourceRow = null;
                // getSystemInfo returns null when csi is absent, which sends both scan kinds down
                // the branch that creates a workstation named after nodeName.
                Row row = getSystemInfo(csi);
                logger.log(Level.FINE, "systeminfo rowwwwwww : {0}", row);
                if (isDeltaScan == false) {
                    // Full scan with no computer data: nodeName is resolved through DNS and
                    // replaced by its canonical host name in lowercase. On a lookup failure the
                    // given name is kept and only logged.
                    if (row == null) {
                        try {
                            InetAddress ipAddress = InetAddress
                                    .getByName(nodeName);
                            nodeName = (ipAddress.getCanonicalHostName())
                                    .toLowerCase();
                        } catch (Exception es) {
                            logger.log(Level.INFO, "Exception while getting fqdn during scan :"
                                            + es.getMessage());
                        }

                        // With only a name passed in, addAssetForWorkstation is left to pick the
                        // product and create the resource. Its RESOURCEID becomes the new
                        // SystemInfo row's WORKSTATIONID.
                        resourceRow = AssetUtil.getInstance()
                                .addAssetForWorkstation(null, null, nodeName,
                                        null, null);
                        row = new Row(baseTable);
                        row.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
                        row.set("WORKSTATIONNAME", nodeName);
                    } else {
                        // Existing computer data: the asset is matched or created from the scanned
                        // model, name, manufacturer and chassis type. The resulting product is
                        // then mapped to a computer group for that chassis.
                        String model = (String) row.get("MODEL");
                        String wsName = (String) row.get("WORKSTATIONNAME");
                        String manf = (String) row.get("MANUFACTURER");
                        String chassisType = csi.getChassisType();
                        resourceRow = AssetUtil.getInstance()
                                .addAssetForWorkstation(null, model, wsName,
                                        manf, chassisType);

                        Long componentID = (Long) resourceRow.get("COMPONENTID");
                        ComputerGroupAssigner.mapProductWithComputerGroup(componentID, chassisType);

                        String componentType = AssetUtil.getInstance()
                                .getComponentType(componentID);

                        // ISSERVER is set only when the product's component type equals the edited
                        // "Server" product type. checkIfServer may still set it later from other
                        // evidence.
                        if (componentType != null) {
                            if (componentType.equals(AssetUtil.getInstance()
                                    .getEditedProductType("Server"))) {
                                row.set("ISSERVER", Boolean.TRUE);
                            }
                        }

                        // In a full scan, the primary IP is copied onto the resource only in this
                        // branch. Workstations created from nodeName alone get none.
                        if (csi != null) {
                            String primaryIP = csi.getPrimaryIP();
                            if (primaryIP != null) {
                                resourceRow.set("PRIMARYIPADDRESS", primaryIP);
                            }
                        }
                    }
                } else {
                    // Delta scan with no computer data behaves like the full-scan case, except
                    // that the canonical host name is kept in its original case.
                    if (row == null) {
                        try {
                            InetAddress ipAddress = InetAddress
                                    .getByName(nodeName);
                            nodeName = (ipAddress.getCanonicalHostName());
                        } catch (Exception es) {
                            logger.log(Level.INFO, "Exception while getting fqdn during scan :"
                                            + es.getMessage());
                        }

                        resourceRow = AssetUtil.getInstance()
                                .addAssetForWorkstation(null, null, nodeName,
                                        null, null);
                        row = new Row(baseTable);
                        row.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
                        row.set("WORKSTATIONNAME", nodeName);
                    } else {
                        String model = (String) row.get("MODEL");
                        String wsName = (String) row.get("WORKSTATIONNAME");
                        String manf = (String) row.get("MANUFACTURER");
                        // A delta scan only calls the asset lookup when the agent reported a
                        // model. Otherwise the model-based product matching is skipped entirely.
                        if (model != null) {
                            String chassisType = csi.getChassisType();
                            resourceRow = AssetUtil.getInstance()
                                    .addAssetForWorkstation(null, model, wsName,
                                            manf, chassisType);
                            Long componentID = (Long) resourceRow.get("COMPONENTID");
                            ComputerGroupAssigner.mapProductWithComputerGroup(componentID, chassisType);
                            String componentType = AssetUtil
                                    .getInstance().getComponentType(componentID);
                            if (componentType != null) {
                                if (componentType.equals(AssetUtil
                                        .getInstance().getEditedProductType(
                                                "Server"))) {
                                    row.set("ISSERVER", Boolean.TRUE);
                                }
                            }
                        } else {
                            // With no model, a fresh Resources row is built, and
                            // fillGeneratedValues gives it its generated key values before use. It
                            // is named after the workstation and put in the "In Store" state, and
                            // no product is assigned.
                            DataObject tempDO = ResourcesUtil.getInstance()
                                    .constructDataObject();
                            resourceRow = new Row("Resources");
                            tempDO.addRow(resourceRow);
                            tempDO = DataAccessUtil.getInstance()
                                    .fillGeneratedValues(tempDO);
                            resourceRow = tempDO.getFirstRow("Resources");
                            resourceRow.set("RESOURCENAME", wsName);
                            resourceRow.set("RESOURCESTATEID", CommonAssetUtil
                                    .getInstance().getAssetStateId("In Store"));
                        }
                    }

                    // Unlike the full scan, a delta scan copies the primary IP for every resource
                    // row, whichever branch produced it.
                    if (csi != null) {
                        String primaryIP = csi.getPrimaryIP();
                        if (primaryIP != null) {
                            resourceRow.set("PRIMARYIPADDRESS", primaryIP);
                        }
                    }
                }

                // Only the first Resources_Info entry is read, and only its WarrantyExpiry value
                // is used, copied as is onto the resource.
                if (ht.containsKey("Resources_Info")) {
                    ArrayList list = (ArrayList) ht.get("Resources_Info");
                    if (list != null && list.size() != 0) {
                        Properties resProps = (Properties) list.get(0);
                        if (resProps != null) {
                            if (resProps.get("WarrantyExpiry") != null) {
                                resourceRow.set("WARRANTYEXPIRY",
                                        resProps.get("WarrantyExpiry"));
                            }
                        }

                    }
                }
                // Re-links SystemInfo to whichever resource row was chosen above. In the
                // existing-data branches the row had no WORKSTATIONID until this point.
                row.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
                dObject.addRow(resourceRow);
                // A state history row derived from the resource row is added next to it, so each
                // scan records the resource's state.
                dObject.addRow(AssetUtil.getInstance().getAssetStateHistoryRow (resourceRow));
                // Kept so that the loop near the end can stamp the same workstation id onto every
                // child table.
                Object wsId = row.get("WORKSTATIONID");

                // Only the first AgentTaskInfo entry is used. Its AgentId, LastScanTime and
                // AgentPort go onto SystemInfo, and a non-blank port also marks the agent as
                // installed.
                ArrayList list = (ArrayList) ht.get("AgentTaskInfo");
                Properties prop = null;
                if (list != null && list.size() != 0) {
                    prop = (Properties) list.get(0);
                    if (prop != null) {
                        String agentId = (String) prop.get("AgentId");
                        setIfNeeded(row, "AGENTID", agentId);

                        String lasTime = (String) prop.get("LastScanTime");
                        setIfNeeded(row, "LASTAGENTSCANTIME", lasTime);

                        String port = (String) prop.get("AgentPort");
                        setLongIfNeeded(row, "AGENTPORT", port);
                        if (port != null && !"".equals(port.trim())) {
                            row.set("ISAGENTINSTALLED", Boolean.TRUE);
                        }
                        // For delta scans, the agent's ComputerName replaces both the SystemInfo
                        // name and the resource name, while a null name leaves them unchanged.
                        if (isDeltaScan == true) {
                            String wsName = (String)prop.get("ComputerName");
                            setIfNeeded(row, "WORKSTATIONNAME", wsName);

                            String resName =(String)dObject.getFirstValue("Resources", "RESOURCENAME");
                            if(wsName != null){
                                dObject.set("Resources","RESOURCENAME", wsName);
                            }

                            String serviceTag = (String)prop.get("serviceTag");
                            setIfNeeded(row, "SERVICETAG", serviceTag);

                            String tmpStr = (String) prop.get("MacAddress");
                            // StringTokenizer treats each character of "###" as a delimiter, so
                            // any run of '#' splits MAC addresses: both "a###b" and "a#b" yield
                            // the tokens a and b. Each token becomes its own NetworkInfo row.
                            StringTokenizer st = new StringTokenizer(tmpStr, "###");
                            while (st.hasMoreTokens()) {
                                Row niRow = new Row("NetworkInfo");
                                String token = st.nextToken();
                                setIfNeeded(niRow, "MACADDRESS", token);
                                dObject.addRow(niRow);
                            }
                        }
                        // Exactly one AgentInfo row is added whenever AgentTaskInfo has a first
                        // entry, even when it carries no Version.
                        Row aiRow = new Row("AgentInfo");
                        String version = (String) prop.get("Version");
                        setIfNeeded(aiRow, "AGENTVERSION", version);
                        dObject.addRow(aiRow);
                    }
                }
                // ScanAgentInfo's currentScanTime is applied after AgentTaskInfo, so it wins when
                // both report a scan time.
                Properties scanAgentProp = (Properties) ht
                        .get("ScanAgentInfo");
                if (scanAgentProp != null && !scanAgentProp.isEmpty()) {
                    String lasTime = scanAgentProp
                            .getProperty("currentScanTime");
                    setIfNeeded(row, "LASTAGENTSCANTIME", lasTime);
                }

                Properties scanScriptInfo = (Properties) ht
                        .get("scanScriptInfo");
                if (scanScriptInfo != null) {
                    String scanScriptVersion = (String) scanScriptInfo
                            .get("Version");
                    setIfNeeded(row, "SCANSCRIPTVERSION", scanScriptVersion);
                }
                // SystemInfo is added only now, after every agent field has been set on it.
                dObject.addRow(row);

                // The domain row comes from getDomainInfo, which may insert a new DomainInfo
                // record as a side effect. The variable row is reused for each section from here
                // on.
                if (csi != null) {
                    String domainName = csi.getDomainName();
                    row = getDomainInfo(domainName);
                    if (row != null) {
                        dObject.addRow(row);
                    }
                }

                OperatingSystemInfo osi = (OperatingSystemInfo) ht
                        .get("OperatingSystem");
                row = getOsInfo(osi);
                addIfNeeded(dObject, row);

                // Each CPU entry becomes one ProcessorInfo row, and each row carries the entry
                // count as PROCESSORCOUNT. Two entries give two rows, each with count 2.
                list = (ArrayList) ht.get("CPU");
                Properties systemInfoProp = null;
                if (list != null && list.size() != 0) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        systemInfoProp = (Properties) list.get(i);
                        row = getCpuInfo(systemInfoProp, size);
                        dObject.addRow(row);
                    }
                }

                // getMemoryInfo returns null without OS data, so no MemoryInfo row is added then,
                // even if total physical memory is known.
                row = getMemoryInfo(csi, osi);
                addIfNeeded(dObject, row);

                list = (ArrayList) ht.get("HardDisk");
                if (list != null && list.size() != 0) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        systemInfoProp = (Properties) list.get(i);
                        row = getHDInfo(systemInfoProp);
                        dObject.addRow(row);
                    }
                }

                list = (ArrayList) ht.get("LogicDrive");
                if (list != null && list.size() != 0) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        systemInfoProp = (Properties) list.get(i);
                        row = getPartitionInfo(systemInfoProp);
                        dObject.addRow(row);
                    }
                }
                // Unlike the hard disk and drive loops above, physical drives are added only when
                // the converter returns a row.
                list = (ArrayList) ht.get("PhysicalDrive");
                if (list != null && list.size() != 0) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        systemInfoProp = (Properties) list.get(i);
                        row = getPhysicalDriveInfo(systemInfoProp);
                        if (row != null) {
                            dObject.addRow(row);
                        }
                    }
                }

                // IP strings from the NetworkInfo rows are collected, excluding rows from the
                // domain and DNS tables that getNicInfo also returns. They are then written to the
                // resource as one comma-separated IPADDRESSES value.
                ArrayList<String> ipAddresses = new ArrayList<String>();
                list = (ArrayList) ht.get("Network");
                ArrayList networkList = getNicInfo(list);
                if (networkList != null && networkList.size() != 0) {
                    int size = networkList.size();
                    for (int i = 0; i < size; i++) {
                        Row networkRow = (Row)networkList.get(i);
                        dObject.addRow(networkRow);
                        if("NetworkInfo".equals(networkRow.getTableName())){
                            ipAddresses.add((String)networkRow.get("IPADDRESS"));
                        }
                    }
                    if(ipAddresses != null && ipAddresses.size() != 0){
                        AssetUtil.getInstance().assignValuesInCommaSeparated(dObject,
                                    resourceRow, "IPADDRESSES", ipAddresses.toArray(new String[ipAddresses.size()]));
                    }
                }
                systemInfoProp = (Properties) ht.get("KeyBoard");
                row = getKeyboardInfo(systemInfoProp);
                addIfNeeded(dObject, row);

                systemInfoProp = (Properties) ht.get("Mouse");
                row = getMouseInfo(systemInfoProp);
                addIfNeeded(dObject, row);

                // Monitor data may arrive as a single Properties or as a list. The exact class
                // name is tested, and a single entry is wrapped in a one-element list.
                Object tempObj = ht.get("Monitor");
                if (tempObj != null) {
                    if (tempObj.getClass().getName().equals(
                            "java.util.Properties")) {
                        list = new ArrayList();
                        list.add((Properties) tempObj);
                    } else {
                        list = (ArrayList) tempObj;
                    }
                    ArrayList monitorList = getMonitorInfo(list);
                    if (monitorList != null && monitorList.size() != 0) {
                        int size = monitorList.size();
                        for (int i = 0; i < size; i++) {
                            dObject.addRow((Row) monitorList.get(i));
                        }
                    }
                }

                list = (ArrayList) ht.get("Printer");
                ArrayList printerList = getPrinterInfo(list);
                if (printerList != null && printerList.size() != 0) {
                    int size = printerList.size();
                    for (int i = 0; i < size; i++) {
                        dObject.addRow((Row) printerList.get(i));
                    }
                }
                list = (ArrayList) ht.get("VideoCard");
                ArrayList videoCardList = getMultiMediaInfo(list);
                if (videoCardList != null && videoCardList.size() != 0) {
                    int size = videoCardList.size();
                    for (int i = 0; i < size; i++) {
                        dObject.addRow((Row) videoCardList.get(i));
                    }
                }
                // The null check here is doubled by addIfNeeded; either way a sound card without a
                // name adds no row.
                systemInfoProp = (Properties) ht.get("SoundCard");
                row = getSoundCardInfo(systemInfoProp);
                if (row != null) {
                    addIfNeeded(dObject, row);
                }

                list = (ArrayList) ht.get("SerialPort");
                ArrayList portList = getSerialPortInfo(list);
                if (portList != null && portList.size() != 0) {
                    int size = portList.size();
                    for (int i = 0; i < size; i++) {
                        dObject.addRow((Row) portList.get(i));
                    }
                }

                list = (ArrayList) ht.get("ParallelPort");
                portList = getParallelPortInfo(list);
                if (portList != null && portList.size() != 0) {
                    int size = portList.size();
                    for (int i = 0; i < size; i++) {
                        dObject.addRow((Row) portList.get(i));
                    }
                }

                list = (ArrayList) ht.get("USB");
                portList = getUSBInfo(list);
                if (portList != null && portList.size() != 0) {
                    int size = portList.size();
                    for (int i = 0; i < size; i++) {
                        dObject.addRow((Row) portList.get(i));
                    }
                }

                list = (ArrayList) ht.get("MemoryModule");
                ArrayList memModuleList = getMemoryModuleInfo(list);
                if (memModuleList != null && memModuleList.size() != 0) {
                    int size = memModuleList.size();
                    for (int i = 0; i < size; i++) {
                        dObject.addRow((Row) memModuleList.get(i));
                    }
                }

                // discoverNode stores the discovery failure under SDP_Exception when it falls back
                // to directory data. Its mapped error string is recorded as a SystemUserInfo
                // comment so the reason stays with the workstation.
                ServiceDeskException sdp_Exception = (ServiceDeskException) ht
                        .get("SDP_Exception");
                if (sdp_Exception != null) {
                    String errorStr = ServiceDeskUtil.getInstance()
                            .getAdventNetErrorString(
                                    new Integer(sdp_Exception.getErrorCode()));
                    if (errorStr != null) {
                        Row row1 = new Row("SystemUserInfo");
                        row1.set("COMMENTS", errorStr);
                        setIfNeeded(row1, "COMMENTS", errorStr);
                        dObject.addRow(row1);
                    }
                }
                // The directory path is resolved to a known organisational unit. No row is added
                // when no unit matches.
                String adsPath = (String) ht.get("ADS_PATH");
                if (adsPath != null) {
                    Row adRow = getAdsPathInfo(adsPath);
                    if (adRow != null) {
                        dObject.addRow(adRow);
                    }
                }

                // For VM hosts, the isDelta marker put into ht tells addVMData not to overwrite
                // the installed-VM count.
                String isVMWareHost = (String)ht.get("VMHost");
                if(isVMWareHost != null && isVMWareHost.equals("true")){
                    if(isDeltaScan){
                        ht.put("isDelta", "true");
                    }
                    addVMData(ht, dObject, siteId);
                }

                list = (ArrayList) ht.get("UsersAccount");
                ArrayList usersList = getUsersAccountInfo(list);
                if (usersList != null && usersList.size() != 0) {
                    int size = usersList.size();
                    for (int i = 0; i < size; i++) {
                        dObject.addRow((Row) usersList.get(i));
                    }
                }
                logger.log(Level.FINE, "Discovery data for workstation : {0} is {1}", new Object[] { nodeName, dObject });

                // Add WorkstationId column to all tables
                List tableNames = dObject.getTableNames();
                int tableSize = tableNames.size();
                for (int k = 0; k < tableSize; k++) {
                    String tableName = (String) tableNames.get(k);
                    if (!tableName.equals(baseTable)
                            && !tableName.equals("ResourceStateHistory")
                            && !tableName.equals("Resources")
                            && !tableName.equals("CIRelationships")
                            && !tableName.equals("CIRelationshipsHierarchy")
                            && !tableName.equals("VMInfo")) {
                        dObject.set(tableName, "WORKSTATIONID", wsId);
                    }

                }
                // Runs after all sections are present, because the server rules inspect other
                // tables in this same DataObject.
                checkIfServer(dObject);

                return dObject;
            }
        }
        return dObject;
    }

    /**
     * Cache-aside lookup. The cached object is returned when present; otherwise every
     * DiscoveryTypeConstants row is read and stored under DISCOVERYTYPECONSTANTS_DO, registered
     * against that table.
     */
    public DataObject getDiscoveryTypeConstantsDO() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("DiscoveryTypeConstants");
        DataObject dObj = (DataObject)CacheUtil.getFromCache("DISCOVERYTYPECONSTANTS_DO", tableNames, true);
        if(dObj == null){
            SelectQuery sql =  new SelectQueryImpl(Table.getTable("DiscoveryTypeConstants"));
            sql.addSelectColumn(Column.getColumn("DiscoveryTypeConstants", "*"));
            dObj = DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("DISCOVERYTYPECONSTANTS_DO", dObj, tableNames);
        }
        return dObj;
    }

    /**
     * Decides ISSERVER in three steps, stopping at the first that applies. An existing TRUE flag
     * is kept. A VMHosts row with a workstation id marks the machine a server. Otherwise each
     * DeviceIdentification rule is tried against the first row of its table. Nothing happens
     * without a SystemInfo row.
     */
    private void checkIfServer(DataObject dObject) throws Exception {
        if (dObject.containsTable("SystemInfo")) {
            Row systemInfoRow = dObject.getFirstRow("SystemInfo");
            Boolean isServer = (Boolean) systemInfoRow.get("ISSERVER");
            if (isServer) {
                // already flagged as server, no need to evaluate
                return;
            }
            // Hosts of virtual machines are marked as servers
            if (dObject.containsTable("VMHosts")) {
                Row vmHostRow =  dObject.getFirstRow("VMHosts");
                Long vmHostId = (Long)vmHostRow.get("WORKSTATIONID");
                if (vmHostId != null) {
                    //mark as server and return
                    systemInfoRow.set("ISSERVER", Boolean.TRUE);
                    dObject.updateRow(systemInfoRow);
                    return;
                }
            }
            // Each rule names a table, a column and a value. It matches when that column of the
            // table's first row contains the value, case-sensitively: a rule on OsInfo OSNAME with
            // "Server" matches any OS name containing "Server".
            DataObject serverIdentificationDO = getServerIdentificationDO();
            Iterator serverIdentificationRows = serverIdentificationDO.getRows("DeviceIdentification");
            while (serverIdentificationRows.hasNext()) {
                Row serverIdentificationRow = (Row) serverIdentificationRows.next();
                String criteriaTable = (String) serverIdentificationRow.get("CRITERIATABLE");
                String criteriaColumn = (String) serverIdentificationRow.get("CRITERIACOLUMN");
                String criteriaValue = (String) serverIdentificationRow.get("CRITERIAVALUE");

                if (dObject.containsTable(criteriaTable)) {
                    Row criteriaRow = dObject.getFirstRow(criteriaTable);
                    String value = (String) criteriaRow.get(criteriaColumn);
                    if (value.indexOf(criteriaValue) != -1) {
                        systemInfoRow.set("ISSERVER", Boolean.TRUE);
                        dObject.updateRow(systemInfoRow);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Same cache-aside pattern as getDiscoveryTypeConstantsDO: all DeviceIdentification rows are
     * loaded once under SERVER_IDENTIFICATION_CRITERIA and reused by checkIfServer.
     */
    private DataObject getServerIdentificationDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("DeviceIdentification");
        DataObject serverIdentificationDO = (DataObject) CacheManager
                .getCacheRepository().getFromCache(
                        "SERVER_IDENTIFICATION_CRITERIA", tableNames, true);
        if (serverIdentificationDO == null) {
            serverIdentificationDO = DataAccessUtil.getInstance().get(
                    "DeviceIdentification", (Criteria) null);
            CacheManager.getCacheRepository().addToCache(
                    "SERVER_IDENTIFICATION_CRITERIA", serverIdentificationDO,
                    tableNames);
        }
        return serverIdentificationDO;
    }

    /**
     * Loads InvalidVMHostnames.xml from conf/Asset under the product root only on the first call.
     * The set is created before parsing, so a missing or broken file leaves it empty, and it is
     * not retried.
     */
    public void initiateInvalidHostNames() {
        if (invalidHostNames == null) {
            logger.log(Level.INFO, "Loading Invalid host names");
            String fileName = SDDataManager.getInstance().getRootDir()+ "conf" + File.separator + "Asset" + File.separator + "InvalidVMHostnames.xml";
            invalidHostNames = new HashSet();
            logger.log(Level.INFO, "fileName: " + fileName);
            File file = new File(fileName);
            try (FileInputStream is = new FileInputStream(file)) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(file);
                Element docEle = doc.getDocumentElement();
                // Takes the value of the first attribute of each VMhostname element, whatever that
                // attribute is named.
                NodeList vms = docEle.getElementsByTagName("VMhostname");
                if (vms != null) {
                    int length = vms.getLength();
                    for (int i = 0; i < length; i++) {
                        Node vm = vms.item(i);
                        logger.log(Level.INFO, "Node Added : " + vm
                                .getAttributes().item(0).getNodeValue());
                        invalidHostNames.add(vm.getAttributes().item(0)
                                .getNodeValue());
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while Loading virtual hostnames: "
                                + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * For a VM host scan, adds one VMInfo row and CI relationships per guest, and then a VMHosts
     * summary row. Guests that are excluded are dropped from the VirtualMachines list itself.
     * Failures for single guests are gathered into one error log entry and do not stop the scan.
     */
    private void addVMData(Hashtable vmHostData, DataObject dObject, Long siteId) throws Exception {
        ArrayList virtualMachines = (ArrayList) vmHostData.get("VirtualMachines");

        HashMap vmHostNames = new HashMap();
        int vmsCount = virtualMachines.size();

        Row resourcesRow = dObject.getFirstRow("Resources");
        Object hostId = resourcesRow.get("RESOURCEID");
        Object hostCIId = resourcesRow.get("CIID");

        StringBuilder errorMessage = new StringBuilder();
        for (int i = 0; i < vmsCount; i++) {
            Properties vmProp = (Properties) virtualMachines.get(i);
            String name = (String) vmProp.get("Name");
            String vmName = (String) vmProp.get("VMName");
            String vmIPaddress = (String) vmProp.get("VMIPAddress");

            if (name != null && !"".equals(name = name.trim()) && isInvalidName(name)) {
                if (vmHostNames.containsKey(name)) {
                    errorMessage.append("Skipping addition/update of the Virtual Machine ");
                    errorMessage.append(vmName);
                    errorMessage.append(" since it has the same VMHostname as that of ");
                    errorMessage.append(vmHostNames.get(name));
                    errorMessage.append("Please add the VMHostName ");
                    errorMessage.append(name);
                    errorMessage.append(" to invalid vmhostnames list.\n");
                }
            }
            // A guest is processed only when none of its host name, VM name or IP is on the scan
            // exclusion list and it is not in the XML VM exclude list.
            if (isExcludeFromScan(name) == false && isExcludeFromScan(vmName) == false && isExcludeFromScan(vmIPaddress) == false && (isInVMExcludeList(name, vmName, vmIPaddress)) == false) {
                Long guestCIID = null;
                Row vmInfoRow = null;
                DataObject vm = null;
                // A ServiceDeskException from matching or saving one guest only adds its message
                // to errorMessage. vm stays null, so no VMInfo row is added for that guest.
                try {
                    vm = addOrUpdateVMDetails(name, vmProp, siteId, (Long) hostId);
                } catch (ServiceDeskException sde) {
                    String message = sde.getMessage();
                    errorMessage.append(message);
                }

                if(vm != null){
                    Row resourceRow = vm.getFirstRow("Resources");
                    guestCIID = (Long)resourceRow.get("CIID");
                    vmInfoRow = vm.getRow("VMInfo");
                }
                if (vmInfoRow != null) {
                    dObject.addRow(vmInfoRow);
                }
                logger.log(Level.INFO, "DEBUG : vmRow added {0}", vmInfoRow);
                // addVMRelationships is called even when the guest failed, and then receives a
                // null guest CI id.
                dObject = CMDBUtil.getInstance().addVMRelationships(dObject, hostId, hostCIId, guestCIID, true, false);
            } else {
                // Removing in place and stepping i back keeps the loop on the element that moved
                // into slot i. With [A,B,C] and B excluded at i=1, i returns to 0 and the next
                // pass reads C. It also makes the VirtualMachines list count only kept guests.
                virtualMachines.remove(i);
                i--;
                vmsCount--;
            }
        }
        // All guest errors are reported together in one Inventory error row, headed with the
        // host's resource name.
        if (errorMessage.length() > 0) {
            String hostName = (String) resourcesRow.get("RESOURCENAME");
            String finalMessage = "ESXI scan : Error while adding updating Virtual Machines\n" + "ESXI Name : " + hostName + "\n";
            Row row = AssetUtil.getInstance().getErrorRow(finalMessage, "Inventory", errorMessage.toString());
            AssetUtil.getInstance().addErrorLog(row);
        }
        Row vmHostsRow = new Row("VMHosts");
        vmHostsRow.set("WORKSTATIONID", resourcesRow.get("RESOURCEID"));
        // INSTALLEDVMS is written only for full scans, because a delta scan's VM list may not be
        // complete.
        if ((vmHostData.get("isDelta") == null) || (!"true".equalsIgnoreCase((String) vmHostData.get("isDelta")))) {
            vmHostsRow.set("INSTALLEDVMS", new Integer(virtualMachines.size()));
        }

        // Picks one of two VM server type ids depending on whether ISHyperV is exactly "true".
        String isHyperVstr = (String) vmHostData.get("ISHyperV");
        boolean isHyperV = (isHyperVstr == null || !"true".equals(isHyperVstr))
                ? false
                : true;
        if (isHyperV) {
            vmHostsRow.set("SERVERTYPEID", AssetUtil.getInstance().getVMServerTypeId("HyperV"));
        } else {
            vmHostsRow.set("SERVERTYPEID", AssetUtil.getInstance().getVMServerTypeId("VMware"));
        }
        dObject.addRow(vmHostsRow);
    }

    /**
     * Same as the four-argument form without a site.
     */
    public DataObject addOrUpdateVMDetails(String name, Properties vmProp, Long hostId) throws Exception {
        return addOrUpdateVMDetails(name, vmProp, null, hostId);
    }

    /**
     * Returns the WORKSTATIONID of the VMInfo row whose VMNAME matches the trimmed name. null,
     * blank and "-" return null without a query.
     */
    public Long getWorkstationIdForVMName(String name) throws Exception {
        Long wsId = null;
        if (name == null) return null;
        name = name.trim();
        if (!"".equals(name) && !"-".equals(name)) {
            wsId = (Long) DBUtilities.getInstance().getResultObject("VMInfo", new Criteria(Column.getColumn("VMInfo", "VMNAME"), name, 0, false), "WORKSTATIONID");
        }
        return wsId;
    }

    /**
     * Makes sure the invalid-name set is loaded before testing membership, which is exact and
     * case-sensitive.
     */
    private boolean isInvalidName(String name) {
        initiateInvalidHostNames();
        if (invalidHostNames != null && invalidHostNames.contains(name)) {
            return true;
        }
        return false;
    }

    /**
     * Finds the workstation that already represents a guest and updates its CI, or creates a new
     * server CI for it. Candidates are tried by instance UUID under the host, then VM host name,
     * then VM IP, then VM name, and finally the looser scan lookups. Returns the saved DataObject,
     * and throws ServiceDeskException when the matches conflict or saving fails.
     */
    public DataObject addOrUpdateVMDetails(String name, Properties vmProp, Long siteId, Long hostId) throws Exception {
        DataObject vmDO = null;
        Long resourceId = null;

        String instanceUuid = (String) vmProp.get("instanceUuid");
        String vmHostName = (String) vmProp.get("Name");
        String vmIPAddress = (String) vmProp.get("VMIPAddress");
        String vmName = (String) vmProp.get("VMName");

        Long wsIDByUUID = null;
        Long wsIDByVMHost = null;
        Long wsIDByVMIPAddress = null;
        Long wsIDByVMName = null;
        boolean isAsset = false;
        //Validation of Virtual machine
        logger.log(Level.INFO, "instanceUuid: " + instanceUuid);
        logger.log(Level.INFO, "hostId :: " + hostId);
        // The UUID lookup is scoped to the given host, so it needs both a UUID and a host id.
        if (instanceUuid != null && !"".equals(instanceUuid) && hostId != null) {
            // Look up the workstation with this instance UUID under the given host
            resourceId = AssetUtil.getInstance().getWorkstationIdForUuid(instanceUuid, hostId);
            wsIDByUUID = resourceId;
            logger.log(Level.INFO, "wsID by instanceUuid: " + resourceId);
        }
        logger.log(Level.INFO, "vmHostName: " + vmHostName);
        // A host name listed as invalid is dropped entirely. It takes no part in matching and
        // cannot become the CI name, so the name falls back to VMName below.
        if (isInvalidName(vmHostName)) {
            logger.log(Level.INFO, "Invalid VMHostname found and ignored :: " + vmHostName);
            vmHostName = null;
            name = null;
        }
        // Host-name and IP lookups pass TRUE as the third argument, while the VM-name lookup
        // further down passes FALSE.
        if (vmHostName != null && !"".equals(vmHostName)) {
            wsIDByVMHost = AssetUtil.getInstance().getWorkstationId(vmHostName, null, new Boolean(true));
            logger.log(Level.INFO, "wsID by HostName: " + wsIDByVMHost);
        }
        if (resourceId == null) {
            resourceId = wsIDByVMHost;

        }
        logger.log(Level.INFO, "VMIPAddress: " + vmIPAddress);
        if (vmIPAddress != null && !"".equals(vmIPAddress)) {
            wsIDByVMIPAddress = AssetUtil.getInstance().getWorkstationId(vmIPAddress, null, new Boolean(true));
            logger.log(Level.INFO, "wsID by vmipaddress: " + wsIDByVMIPAddress);
        }
        if (resourceId == null) {
            resourceId = wsIDByVMIPAddress;
        }
        logger.log(Level.INFO, "VMname: " + vmName);
        wsIDByVMName = AssetUtil.getInstance().getWorkstationId(vmName, null, new Boolean(false));
        logger.log(Level.INFO, "wsID by VMName: " + resourceId);
        if (resourceId == null) {
 //need to get by vmname
            wsIDByVMName = getWorkstationIdForVMName(vmName);
        }
        wsIDByVMName = resourceId;

        if (resourceId == null) {
            resourceId = wsIDByVMName;
        }
        // When no earlier lookup matched, the scan lookups are tried by host name, then IP, then
        // VM name. A hit sets isAsset, which later forces the CI type to Server and the model to
        // "Unknown Server".
        if (resourceId == null) {
            if (vmHostName != null && !"".equals(vmHostName)) {
                resourceId = AssetUtil.getInstance().getResourceIdForScan(vmHostName, null, true);
            }
            if (resourceId == null) {
                if (vmIPAddress != null && !"".equals(vmIPAddress)) {
                    resourceId = AssetUtil.getInstance().getResourceIdForScan(vmIPAddress, null, true);
                }
            }
            if (resourceId == null) {
                resourceId = AssetUtil.getInstance().getResourceIdForScan(vmName, null, false);
            }
            if (resourceId != null) {
                isAsset = true;
            }
            logger.log(Level.INFO, "Resource ID of VM :: " + resourceId);
        }

        //Detect possible inconsistency in asset
        if (wsIDByUUID != null && wsIDByVMHost != null) {
            // A guest whose UUID and host name point to two different workstations is refused
            // rather than merged into either of them. The message suggests listing the host name
            // as invalid or deleting one workstation.
            if (!wsIDByUUID.equals(wsIDByVMHost)) {
                String message = "Skipping this VM since there is an inconsistency. It matches the workstation " + wsIDByUUID;
                message +=" by InstanceUUID and matched the workstation " + wsIDByVMHost + " by vmHostName.";
                message += "This can be resolved by either adding " + vmHostName + " to Invalid VMHosts list or by deleting one of" + "the two workstations.\n";
                throw new ServiceDeskException(message);
            }
        } else if (wsIDByUUID == null && wsIDByVMName != null && wsIDByVMHost != null) {
            if (wsIDByVMName.equals(wsIDByVMHost)) {
                String message = "Skipping this VM since there is an inconsistency. It matches the workstation " + wsIDByVMName;
                message +=" by VMName and matched the workstation " + wsIDByVMHost + " by vmHostName.";
                message += "This can be resolved by either adding " + vmHostName + " to Invalid VMHosts list or by deleting one of" + "the two workstations.\n";
                throw new ServiceDeskException(message);
            }
        }

        // Covers both a missing name argument and one cleared because the host name was invalid.
        if (name == null || "".equals(name)) {
            name = (String) vmProp.get("VMName");
        }
        logger.log(Level.INFO, "Final name: " + name);

        if (resourceId == null) {
            // New guests are created as server CIs in the "In Store" state, with the VM properties
            // attached and marked as coming from a scan.
            AddWorkstationForm wsForm = new AddWorkstationForm();
            wsForm.setInstanceUuid(instanceUuid);
            wsForm.setWsName(name);
            wsForm.setCiName(name);
            wsForm.setIsThroughScan("true");
            wsForm.setVMInfo(vmProp);
            wsForm.setResourceState(CommonAssetUtil.getInstance().getAssetStateId("In Store").toString());
            wsForm.setIsServer("true");
            wsForm.setCiTypeId(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server")).toString());
            ServiceDeskUtil.getInstance();
            // A site is attached only under an MSP license and when the caller gave one.
            if (ServiceDeskUtil.isMSPLicense() && siteId != null) {
                wsForm.setSite(siteId.toString());
            }
            // Any failure is wrapped in a ServiceDeskException whose message ends in a newline, so
            // addVMData can append several such messages together.
            try {
                vmDO = CMDBUtil.getInstance().handleAddCI(wsForm);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while adding vm :: " + ex.getMessage());
                ex.printStackTrace();
                throw new ServiceDeskException("Skipping the addition of the vm " + vmName + " since there was an exception : " + ex.getMessage() + "\n");
            }
        } else {
            // Update path: the form is keyed by the existing CI id and workstation id. The UUID is
            // only set when the scan reported one, so an empty UUID keeps whatever is stored.
            Long ciid = CMDBUtil.getInstance().getConfigurationItemID(resourceId);
            Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciid);
            AddWorkstationForm wsForm = new AddWorkstationForm();
            if (instanceUuid != null && !"".equals(instanceUuid)) {
                wsForm.setInstanceUuid(instanceUuid);
            }
            wsForm.setWsName(name);
            wsForm.setCiName(name);
            wsForm.setVMInfo(vmProp);
            wsForm.setIsThroughScan("true");
            // Matches from the looser scan lookup are moved to the Server CI type, while direct
            // matches keep their current CI type.
            if (isAsset) {
                wsForm.setCiTypeId(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server")).toString());
            } else {
                wsForm.setCiTypeId(ciTypeId.toString());
            }
            wsForm.setCiId(ciid.toString());
            wsForm.setWorkstationId(resourceId.toString());
            wsForm.setIsServer("true");
            ServiceDeskUtil.getInstance();
            if (ServiceDeskUtil.isMSPLicense() && siteId != null) {
                wsForm.setSite(siteId.toString());
            }
            // The model is sent as CI_SystemInfo_MODEL: "Unknown Server" for loose matches,
            // otherwise the resource's current COMPONENTID, which keeps the product unchanged.
            if (isAsset) {
                Long componentId = AssetUtil.getInstance().getComponentDefId("Unknown Server", AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server")));
                HashMap map = new HashMap();
                map.put("CI_SystemInfo_MODEL", componentId);
                wsForm.setAllCIDataHash(map);
            } else {
                Criteria resourceCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0);
                DataObject resourceDO = DataAccessUtil.getInstance().get("Resources", resourceCriteria);
                if (resourceDO.containsTable("Resources")) {
                    Row resourceRow = resourceDO.getFirstRow("Resources");
                    Long componentId = (Long) resourceRow.get("COMPONENTID");

                    HashMap map = new HashMap();
                    map.put("CI_SystemInfo_MODEL", componentId);
                    wsForm.setAllCIDataHash(map);
                }
            }
            // updateCIDetails only builds the changed DataObject; ResourcesUtil.update is what
            // saves it.
            try {
                DataObject vm = CMDBUtil.getInstance().updateCIDetails(wsForm);
                vmDO = ResourcesUtil.getInstance().update(vm);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while adding vm :: " + ex.getMessage());
                ex.printStackTrace();
                throw new ServiceDeskException("Skipping the update of the vm " + vmName + " since there was an exception : " + ex.getMessage() + "\n");
            }
        }
        return vmDO;
    }

    /**
     * Scans one node remotely and returns its hashtable of sections. On selected failures remote
     * administration and DCOM are enabled and the scan is retried once. If discovery still fails
     * on a node never discovered before, basic directory data is returned with the failure under
     * SDP_Exception; for known nodes the exception is rethrown.
     */
    public Hashtable discoverNode(String nodeName, String domainName, String userName, String password) throws Exception {

        Hashtable ht = null;
        try {
            try {
                ht = WorkStationDiscoverUtil.getInstance().discoverWorkStation(nodeName, domainName, userName, password);
            } catch (ServiceDeskException ae) {
                String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
                if (errorString == null) {
                    throw ae;
                }
                logger.log(Level.INFO, "Error  before Enabling Remote Admin and DCOM  :{0}", errorString);
                // Only these four error codes trigger the enabling step. Any other code, or a
                // failed enable, rethrows, and the outer catch then takes over.
                if (errorString.equals("ER_DISCOVERY_FAILURE") ||
                        errorString.equals("ER_COM_ACCESSDENIED") ||
                        errorString.equals("ER_SERVER_NOT_AVAILABLE") ||
                        errorString.equals("ER_CALL_REJECTED")) {
                    logger.log(Level.INFO, "Going to enable Remote Admin and DCOM : {0} ", nodeName);
                    boolean isSuccess = WorkStationDiscoverUtil.getInstance().enableRemoteAdminandDcom(nodeName, domainName, userName, password);
                    if (!isSuccess) {
                        throw ae;
                    }
                    logger.log(Level.INFO, "Succeed in enabling  Remote Admin or DCOM: {0} ", nodeName);
                    ht = WorkStationDiscoverUtil.getInstance().discoverWorkStation(nodeName, domainName, userName, password);
                } else {
                    throw ae;
                }
            }
            // The directory path is only an extra. Any failure fetching it is logged, and the scan
            // data is returned without it.
            try {
                Hashtable ht2 = getBasicSystemInfo(nodeName, domainName, userName, password);
                String adsPath = (String) ht2.get("ADS_PATH");
                ht.put("ADS_PATH", adsPath);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while getting Basic SystemInfo : {0} ", nodeName);
            }
            return ht;
        } catch (ServiceDeskException sdException1) {
            // An already discovered node keeps its stored data, and the error is passed up instead
            // of being replaced by thinner directory data.
            boolean isNodeAlreadyDiscoverd = AssetUtil.getInstance().isNodeAlreadyDiscovered(nodeName);
            if (isNodeAlreadyDiscoverd) {
                throw sdException1;
            } else {
                try {
                    logger.log(Level.INFO, "Exception while getting SystemInfo for Node : {0} . Fecthing BasicInfo from AD Server. ", nodeName);
                    ht = getBasicSystemInfo(nodeName, domainName, userName, password);
                    // The original exception travels inside the result, so constructDataObject can
                    // record its error string for the workstation.
                    ht.put("SDP_Exception", sdException1);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while getting Basic SystemInfo : {0} ", nodeName);
                    throw sdException1;
                }
            }
        }
        return ht;
    }

    /**
     * Reads basic information for a node from the Active Directory server configured for its
     * domain. Throws a ServiceDeskException naming the domain when there is no domain, no
     * directory record, an empty server name, or the server does not answer a ping.
     */
    Hashtable getBasicSystemInfo(String nodeName, String domainName, String userName, String password) throws Exception {
        String errorMsg = "No Domain Controller for the selected Domain : " + domainName;
        DataObject domainDO = null;
        if (domainName != null) {
            domainDO = AssetUtil.getInstance().getDomainInfo(domainName);
        }
        if (domainDO != null && !domainDO.isEmpty() && domainDO.containsTable("SDActiveDirectoryInfo")) {
            Row dcRow = domainDO.getRow("SDActiveDirectoryInfo");
            String adServerName = (String) dcRow.get("SERVER_NAME");
            IpUtil ipUtil = new IpUtil();
            if (adServerName != null && !adServerName.equals("") && ipUtil.ping(adServerName) == true) {
                Hashtable ht = WorkStationDiscoverUtil.getInstance().getBasicSystemInfo(adServerName, nodeName, userName, password);
                return ht;
            }
            ServiceDeskException sde = new ServiceDeskException(errorMsg);
            throw sde;
        }
        ServiceDeskException sde = new ServiceDeskException(errorMsg);
        throw sde;
    }

    /**
     * Discovery errors are logged and swallowed. The list stays null, and getSoftwareDataObject
     * then yields an empty DataObject.
     */
    public DataObject getSoftwareInfo(String nodeName, String domainName, String userName, String password, Properties osProp) throws Exception {
        ArrayList list = null;
        try {
            list = WorkStationDiscoverUtil.getInstance().getFinalProgramsInformation(nodeName, domainName, userName, password, osProp);
        } catch (ServiceDeskException sde) {
            logger.log(Level.INFO, "Software discovery Exception for workstation : {0}", nodeName);
            sde.printStackTrace();
        }
        return getSoftwareDataObject(nodeName, list);
    }

    /**
     * Same as the remote form, but the programs come from an agent XML document; the name
     * XML_IMPORT is used only in log lines.
     */
    public DataObject getSoftwareInfo(org.w3c.dom.Document xmlDocument, Properties osProp) throws Exception {
        String nodeName = "XML_IMPORT";
        ArrayList list = null;
        try {
            list = XMLUtil.getInstance().getSoftwareInfo(xmlDocument, osProp);
        } catch (ServiceDeskException sde) {
            logger.log(Level.INFO, "Software discovery Exception for workstation : {0}", nodeName);
            sde.printStackTrace();
        }
        return getSoftwareDataObject(nodeName, list);
    }

    /**
     * Wraps the rows from getSwInfo into one DataObject in list order: each SoftwareList row, then
     * its SoftwareInfo row, then any usage and key rows.
     */
    public DataObject getSoftwareDataObject(String nodeName, ArrayList list) throws Exception {
        ArrayList swList = getSwInfo(list);
        DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        if (swList != null && swList.size() != 0) {
            int size = swList.size();
            for (int i = 0; i < size; i++) {
                dObject.addRow((Row) swList.get(i));
            }
        }
        logger.log(Level.FINE, "Software discovery data for workstation : {0} is {1}", new Object[]{nodeName, dObject});
        return dObject;
    }

    /**
     * Derives the parent container of a directory object. It keeps everything up to and including
     * the last '/', and appends the text after the first ','. So "P/CN=a,OU=b" becomes "P/OU=b".
     * Returns a SystemADOUInfo row only when OUHandler knows that unit.
     */
    private Row getAdsPathInfo(String adsPath) throws Exception {
        Row resultRow = null;
        int lastIndex = adsPath.lastIndexOf('/');
        String ldapString = adsPath.substring(0, lastIndex + 1);
        int firstIndex = adsPath.indexOf(',');
        String parentPath = adsPath.substring(firstIndex + 1);
        String ou = ldapString + parentPath;
        OUHandler ouHandler = new OUHandler();
        DataObject adpDO = ouHandler.getOUInfo(ou);
        if (adpDO.isEmpty() == false) {
            Row ouRow = adpDO.getFirstRow("ADOrganizationalUnits");
            resultRow = new Row("SystemADOUInfo");
            resultRow.set("OUID", ouRow.get("OUID"));
        }
        return resultRow;
    }

    /**
     * Returns a SystemInfoDomain row pointing at the DomainInfo record for domainName, or null for
     * null, blank or "-". The name is matched first as a canonical name, then as a plain domain
     * name. When neither matches, a non-public DomainInfo row is inserted.
     */
    private Row getDomainInfo(String domainName) throws Exception {
        Row sidRow = null;
        if (domainName != null && !"".equals(domainName.trim()) && !"-".equals(domainName.trim())) {
            sidRow = new Row("SystemInfoDomain");
            Criteria c = new Criteria(Column.getColumn("DomainInfo", "CANONICALNAME"), domainName, 0, false);
            Long domainId = (Long) (DBUtilities.getInstance().getResultObject("DomainInfo", c, "DOMAINID"));
            if (domainId == null) {
                c = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, 0, false);
                domainId = (Long) (DBUtilities.getInstance().getResultObject("DomainInfo", c, "DOMAINID"));
            }
            // If the insert fails, the domain is read again by name. This covers a row that was
            // added between the lookup and the insert.
            if (domainId == null) {
                logger.log(Level.INFO, "domainid is null, so insert..........");
                try {
                    Row diRow = new Row("DomainInfo");
                    diRow.set("DOMAINNAME", domainName);
                    diRow.set("ISPUBLIC", false);
                    DataObject diDO = ResourcesUtil.getInstance().constructDataObject();
                    diDO.addRow(diRow);
                    diDO = ResourcesUtil.getInstance().add(diDO);
                    domainId = (Long) (diDO.getFirstValue("DomainInfo", "DOMAINID"));
                } catch (Exception e) {
                    c = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, 0, false);
                    domainId = (Long) (DBUtilities.getInstance().getResultObject("DomainInfo", c, "DOMAINID"));
                }
            }
            sidRow.set("DOMAINID", domainId);
        }
        return sidRow;
    }

    /**
     * Copies the computer fields into a new SystemInfo row. Blank text values are left unset by
     * setIfNeeded, while the logical CPU count is set directly even when null.
     */
    private Row getSystemInfo(ComputerSystemInfo csi) throws Exception {
        if (csi == null) {
            return null;
        }
        Row row = new Row("SystemInfo");
    	setIfNeeded(row, "WORKSTATIONNAME", csi.getName());
        setIfNeeded(row, "MANUFACTURER", csi.getManufacturer());
        setIfNeeded(row, "MODEL", csi.getModel());
        String serviceTag = csi.getServiceTag();
        // The service tag is stored only when AssetUtil accepts it as valid.
        if (AssetUtil.getInstance().isValidServiceTag(serviceTag)) {
    	    setIfNeeded(row, "SERVICETAG", serviceTag);
        }

        String lastloggedUser = csi.getUserName();
        
        // A blank user or the SYSTEM account, in any case, is not recorded as the logged-in user.
        if(lastloggedUser != null && !"".equalsIgnoreCase(lastloggedUser.trim()) && !"SYSTEM".equalsIgnoreCase(lastloggedUser.trim()) ){
	            setIfNeeded(row, "LOGGEDUSER", lastloggedUser);
	    }
        
        row.set("LOGICALCPUCOUNT", csi.getLogicalCPUCount());
        setIfNeeded(row, "BIOSMANUFACTURER", csi.getBiosManufacturer());
        setIfNeeded(row, "BIOSVERSION", csi.getBiosVersion());
        setIfNeeded(row, "SMBIOSVERSION", csi.getSmBiosVersion());
        setIfNeeded(row, "BIOSDATE", csi.getBiosDate());
        setIfNeeded(row, "RAMSLOTSCOUNT", csi.getMemorySlotsCount());
        setIfNeeded(row, "AGENTID",csi.getAgentId());
    	setIfNeeded(row, "LASTAGENTSCANTIME",csi.getLastAgentScanTime());  

        logger.log(Level.FINE, "SystemInfo data : {0}", row);
        return row;
    }

    /**
     * Returns null without OS data. Otherwise each non-blank OS field is copied, and the
     * architecture goes into SYSTEMTYPE.
     */
    private Row getOsInfo(OperatingSystemInfo osi) throws Exception {
        if (osi == null) {
            return null;
        }
        Row row = new Row("OsInfo");
        setIfNeeded(row, "OSNAME", osi.getName());
        setIfNeeded(row, "VERSION", osi.getVersion());
        setIfNeeded(row, "BUILDNUMBER", osi.getBuildNumber());
        setIfNeeded(row, "SERVICEPACK", osi.getServicePackMajor());
        setIfNeeded(row, "PRODUCTID", osi.getProductId());
        setIfNeeded(row, "SYSTEMTYPE", osi.getOsArchitecture());
        logger.log(Level.FINE, "OsInfo data : {0}", row);
        return row;
    }

    /**
     * cpuCount is the number of CPU entries in the scan and is stored on every row. The speed is
     * parsed as a Double, the core count as a Long; a value that doesn't parse is logged and left
     * unset.
     */
    private Row getCpuInfo(Properties prop, int cpuCount) throws Exception {
        logger.log(Level.FINE, "Processor properties : {0}", prop);
        if (prop == null || prop.isEmpty()) {
            return null;
        }
        Row row = new Row("ProcessorInfo");
        setIfNeeded(row, "CPUNAME", prop, "CPUName");
        // The CPU name fills both CPUNAME and CPUVENDORINFO.
        setIfNeeded(row, "CPUVENDORINFO", prop, "CPUName");
        setDoubleIfNeeded(row, "SPEED", prop, "CPUSpeed");
        setIfNeeded(row, "VENDOR", prop, "CPUManufacturer");
        setIfNeeded(row, "CPUMODEL", prop, "CPUModel");
        setIfNeeded(row, "CPUSTEPPING", prop, "CPUStepping");
        setIfNeeded(row, "CPUSERIALNUMBER", prop, "CPUSerialNo");
        row.set("PROCESSORCOUNT", new Long(cpuCount + ""));
        setLongIfNeeded(row, "NUMBEROFCORES", prop, "NumberOfCores");
        return row;
    }

    /**
     * Needs OS data to produce a row. Total memory comes from the computer data and virtual memory
     * from the OS data, each as a Long.
     */
    private Row getMemoryInfo(ComputerSystemInfo csi, OperatingSystemInfo osi)
            throws Exception {
        logger.log(Level.FINE, "Memory properties : {0}", osi);
        if (osi == null) {
            return null;
        }
        Row row = new Row("MemoryInfo");
        if (csi != null) {
            setLongIfNeeded(row, "TOTALMEMORY", csi.getTotalPhysicalMemory());
        }
        if (osi != null) {
            setLongIfNeeded(row, "VIRTUALMEMORY", osi.getTotalVirtualMemory());
        }
        return row;
    }

    /**
     * Normalises the entry in place before copying it, because the later setIfNeeded calls read
     * the same Properties.
     */
    private Row getHDInfo(Properties prop) throws Exception {
        logger.log(Level.FINE, "HardDisk properties : {0}", prop);
        if (prop == null || prop.isEmpty()) {
            return null;
        }
        String hdSno = (String) prop.get("HDSerialNumber");
        // Missing, blank, "-" or the literal "HardDiskSerialNumber" placeholder all become "-".
        // The serial column is therefore always set when prop is non-empty.
        if (hdSno == null || hdSno.equalsIgnoreCase("HardDiskSerialNumber")
                || hdSno.equals("") || hdSno.equals("-")) {
            prop.setProperty("HDSerialNumber", "-");
        }
        // The manufacturer is derived from the disk model through AssetUtil, and is added to prop
        // only when a name is found.
        String hdManufacturer = AssetUtil.getInstance().getManufacturerName(
                (String) prop.get("HDModel"));
        if (hdManufacturer != null) {
            prop.setProperty("HDManufacturer", hdManufacturer);
        }

        Row row = new Row("HardDiskInfo");
        setIfNeeded(row, "MODELNUMBER", prop, "HDModel");
        setLongIfNeeded(row, "CAPACITY", prop, "HDSize");
        setIfNeeded(row, "SERIALNUMBER", prop, "HDSerialNumber");
        setIfNeeded(row, "MANUFACTURER", prop, "HDManufacturer");
        return row;
    }

    /**
     * Copies one logical drive; capacity and free space are parsed as Longs.
     */
    private Row getPartitionInfo(Properties prop) throws Exception {
        logger.log(Level.FINE, "Partiton properties : {0}", prop);
        if (prop == null || prop.isEmpty()) {
            return null;
        }
        Row row = new Row("DriveInfo");
        setIfNeeded(row, "DRIVENAME", prop, "Name");
        setIfNeeded(row, "DRIVETYPE", prop, "Type");
        setLongIfNeeded(row, "CAPACITY", prop, "Size");
        setLongIfNeeded(row, "FREESPACE", prop, "FreeSpace");
        setIfNeeded(row, "SERIALNUMBER", prop, "SerialNumber");
        setIfNeeded(row, "FILESYSTEM", prop, "FileSystem");
        setIfNeeded(row, "REMOTEHOST", prop, "RemoteHost");
        setIfNeeded(row, "REMOTEPATH", prop, "RemotePath");
        return row;
    }

    /**
     * The manufacturer is derived from the drive name, and written into prop before the row is
     * built.
     */
    private Row getPhysicalDriveInfo(Properties prop) throws Exception {
        logger.log(Level.FINE, "PhysicalDrive properties : {0}", prop);
        if (prop == null || prop.isEmpty()) {
            return null;
        }
        String hdManufacturer = AssetUtil.getInstance().getManufacturerName((String) prop.get("Name"));
        if (hdManufacturer != null) {
            prop.setProperty("Manufacturer", hdManufacturer);
        }

        Row row = new Row("PhysicalDriveInfo");
        setIfNeeded(row, "DRIVENAME", prop, "Name");
        setIfNeeded(row, "DESCRIPTION", prop, "Description");
        setIfNeeded(row, "MANUFACTURER", prop, "Manufacturer");
        setIfNeeded(row, "DRIVERVERSION", prop, "Driver");
        return row;
    }

    /**
     * Converts NetworkInfo objects into rows: one NetworkInfo row per adapter that has at least
     * one usable IP, plus a NetworkDomainInfo row and NetworkDnsInfo rows for its domain and DNS
     * servers. Returns an empty list for no input.
     */
    private ArrayList getNicInfo(ArrayList list) throws Exception {
        logger.log(Level.FINE, "NIC details : {0}", list);
        if (list == null || list.size() == 0) {
            logger.log(Level.FINE, "No NIC details available.");
            return new ArrayList(0);
        }
        int size = list.size();
        ArrayList nicList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            NetworkInfo ni = (NetworkInfo) list.get(i);
            logger.log(Level.FINE, "NIC properties : {0}", ni);
            Row row = new Row("NetworkInfo");
            ArrayList tempList = ni.getIpAddress();
            // Adapters without any IP are skipped entirely, with no domain or DNS rows either.
            if (tempList == null || tempList.size() == 0) {
                continue;
            }

            String ipAddress = "";
            Iterator itr = tempList.iterator();
            while (itr.hasNext()) {
                String currIp = (String) itr.next();
                // Blank, loopback and any-address entries are left out. Null entries pass this
                // test and get appended as text.
                if (currIp != null && ("".equals(currIp.trim())
                        || "127.0.0.1".equals(currIp.trim())
                        || "0.0.0.0".equals(currIp.trim()))) {
                    continue;
                }
                ipAddress = ipAddress + currIp + ",";
            }
            if ("".equals(ipAddress)) {
                continue;
            }
            // Drops the trailing comma, so ["", "x", "y"] gives "x,y". An adapter whose entries
            // were all filtered out was skipped just above.
            ipAddress = ipAddress.substring(0, ipAddress.length() - 1);
            row.set("IPADDRESS", ipAddress);
            setIfNeeded(row, "NICNAME", ni.getName());
            setIfNeeded(row, "NICDESCRIPTION", ni.getName());
            setIfNeeded(row, "MACADDRESS", ni.getMacAddress());
            setIfNeeded(row, "ISDHCP", ni.getDhcpEnabled());
            setIfNeeded(row, "DHCPSERVER", ni.getDhcpServer());
            // The domain and DNS rows go into the list before the adapter's own NetworkInfo row.
            String domain = ni.getDomain();
            if (domain != null && !"".equals(domain)) {
                Row tempRow = new Row("NetworkDomainInfo");
                setIfNeeded(tempRow, "DOMAINNAME", domain);
                nicList.add(tempRow);
            }
            tempList = ni.getDnsServer();
            if (tempList != null && tempList.size() != 0) {
                for (int j = 0; j < tempList.size(); j++) {
                    String dnsServer = (String) tempList.get(j);
                    if (dnsServer != null && !"".equals(dnsServer)) {
                        Row dnsRow = new Row("NetworkDnsInfo");
                        setIfNeeded(dnsRow, "DNSSERVERNAME", dnsServer);
                        nicList.add(dnsRow);
                    }
                }
            }
            // Only the first gateway and the first subnet mask are kept.
            tempList = ni.getGateway();
            if (tempList != null && tempList.size() != 0) {
                String gateway = (String) tempList.get(0);
                setIfNeeded(row, "GATEWAY", gateway);
            }
            tempList = ni.getSubnet();
            if (tempList != null && tempList.size() != 0) {
                String netMask = (String) tempList.get(0);
                setIfNeeded(row, "IPNETMASK", netMask);

                // The network address is computed from the first IP of the list and the mask: for
                // "x,y" only x is used.
                String primaryIp = (String) row.get("IPADDRESS");
                if (primaryIp != null && netMask != null) {
                    if (primaryIp.contains(",")) {
                        primaryIp = primaryIp.substring(0, primaryIp.indexOf(','));
                    }
                    String netAddress = IpUtil.getNetAddr(primaryIp, netMask);
                    setIfNeeded(row, "NETWORK", netAddress);
                }
            }
            nicList.add(row);
        }
        return nicList;
    }

    /**
     * Returns null for missing data; the keyboard Name becomes KEYBOARDTYPE.
     */
    private Row getKeyboardInfo(Properties prop) throws Exception {
        logger.log(Level.FINE, "Keyboard properties : {0}", prop);
        if (prop == null || prop.isEmpty()) {
            return null;
        }
        Row row = new Row("KeyboardInfo");
        setIfNeeded(row, "KEYBOARDTYPE", prop, "Name");
        return row;
    }

    /**
     * The button count is parsed as a Long and skipped when it doesn't parse.
     */
    private Row getMouseInfo(Properties prop) throws Exception {
        logger.log(Level.FINE, "Mouse properties : {0}", prop);
        if (prop == null || prop.isEmpty()) {
            return null;
        }
        Row row = new Row("MouseInfo");
        setIfNeeded(row, "MOUSETYPE", prop, "Name");
        setLongIfNeeded(row, "MOUSEBUTTONS", prop, "ButtonsCount");
        setIfNeeded(row, "MOUSEMANUFACTURER", prop, "Manufacturer");
        return row;
    }

    /**
     * Returns null, not an empty list, when there are no monitors. The caller checks for null
     * before looping.
     */
    private ArrayList<Row> getMonitorInfo(ArrayList<Properties> list) throws Exception {
        logger.log(Level.FINE, "Monitor List : {0}", list);
        ArrayList<Row> returnList = new ArrayList<Row>();
        if (list == null || list.size() == 0) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            Properties prop = list.get(i);
            Row row = new Row("MonitorInfo");
            setIfNeeded(row, "MONITORTYPE", prop, "MonitorType");
            setIfNeeded(row, "MANUFACTURER", prop, "Manufacturer");
            setIfNeeded(row, "MAXRESOLUTION", prop, "Resolution");
            setIfNeeded(row, "SERIALNUMBER", prop, "SerialNumber");
            returnList.add(row);
        }
        return returnList;
    }

    /**
     * Converts program entries into SoftwareList and SoftwareInfo row pairs, with optional usage,
     * max-used and installation-key rows after each pair. Names are reconciled to their catalog
     * name, then de-duplicated case-insensitively, so only the first entry for a name is kept.
     * Returns an empty list for no input.
     */
    private ArrayList getSwInfo(ArrayList list) throws Exception {
        logger.log(Level.FINE, "Software details :");


        if (list == null || list.size() == 0) {
            return new ArrayList();
        }
        int size = list.size();
        ArrayList swList = new ArrayList(size);
        Hashtable refTable = new Hashtable();

        for (int i = 0; i < size; i++) {
            Properties prop = (Properties) list.get(i);
            logger.log(Level.FINE, "Software properties : {0}", prop);
            String swName = (prop.getProperty("Name")).trim();
            // A reconciled entry replaces the scanned name with the catalog name before
            // de-duplication. Two differently named programs that reconcile to the same catalog
            // entry therefore collapse into one.
            Long softwareId = SoftwareUtil.getInstance().getReconciledSwId(swName);
            if(softwareId != null){
                logger.log(Level.FINE, swName+" Has a reconciled Entry");
                swName = CommonAssetUtil.getInstance().getSoftwareName(softwareId);
                prop.setProperty("Name", swName);
            }
            String refKey = swName;

            refKey = refKey.toLowerCase();
            // Names already seen in any case, and empty names, are skipped. refTable is local, so
            // de-duplication applies only within one call.
            if (refTable.containsKey(refKey) || (swName == null || swName.equals(""))) {
                logger.log( Level.FINE, "Software: {0} - Already Exists. Hence not adding to SWInfo List", refKey);
                continue;
            }
            refTable.put(refKey, prop);
            Row listRow = new Row("SoftwareList");
            Row row = new Row("SoftwareInfo");
            // The SoftwareInfo row takes the SOFTWAREID value the new SoftwareList row already
            // carries. That value links the two rows when they are added to one DataObject.
            row.set("SOFTWAREID", listRow.get("SOFTWAREID"));
            setIfNeeded(listRow, "SOFTWARENAME", prop, "Name");
            String tempStr = (String) prop.get("Location");
            if (tempStr != null) {
                // The location keeps only the directory part: everything before the last
                // backslash.
                int lastIndexOf = tempStr.lastIndexOf("\\");
                if (lastIndexOf != -1) {
                    tempStr = tempStr.substring(0, lastIndexOf);
                }
                setIfNeeded(row, "LOCATION", tempStr);
            }

            setIfNeeded(row, "FILEVERSION", prop, "Version");

            // Vendor names are rewritten to one canonical string in prop: case-insensitively for
            // the first vendor (prefix or containing "windows"), case-sensitively by prefix for
            // the second. Both checks test the raw value, not the rewritten one.
            String fileVendor = prop.getProperty("Vendor");
            String msToken = "microsoft";
            if (fileVendor != null && (fileVendor.toLowerCase().startsWith(msToken) || fileVendor.toLowerCase().contains("windows"))) {
                String msString = "Microsoft Corporation";
                prop.setProperty("Vendor", msString);
            }

            String adobeToken = "Adobe";
            if (fileVendor != null && fileVendor.startsWith(adobeToken)) {
                String adobeString = "Adobe Systems, Inc.";
                prop.setProperty("Vendor", adobeString);
            }

            String tmpTime = prop.getProperty("InstallDate");
            if(tmpTime != null && tmpTime != "") {
                long date;
                String tmpDate = tmpTime.trim();
                // Eight characters are read as YYYYMMDD and rewritten to YYYY-MM-DD before
                // parsing.
                if (tmpDate.length() == 8) {
                    String fileCreatedTime = tmpDate.substring(0, 4) + "-"
                            + tmpDate.substring(4, 6) + "-"
                            + tmpDate.substring(6, 8);
                    date = DateTime.dateInLong(fileCreatedTime, "yyyy-MM-dd");
                    row.set("FILECREATEDTIME", new Long(date));
                }
                else if(tmpDate.indexOf("-") != -1 && tmpDate.length() == 10){
                    // Ten characters containing '-' are parsed with the field order picked by
                    // getDateFormat. A parse failure is logged and leaves FILECREATEDTIME unset.
                    try{
                        String format = getDateFormat(tmpDate);
                        date = DateTime.dateInLong(tmpDate, format);
                        row.set("FILECREATEDTIME", new Long(date));
                    }catch(Exception e){
                        logger.log(Level.INFO, "Installed date could not be added due to an error in the date format");
                    }
                }
                else if(tmpDate.length() == 9){
                    // Nine characters are taken as a one-digit first field with separators at
                    // positions 1 and 4. "D/MM/YYYY" becomes "0D-MM-YYYY", and getDateFormat then
                    // picks the order.
                    try{
                        String tmpDate2 = "0" + tmpDate.substring(0, 1) + "-"
                                + tmpDate.substring(2, 4) + "-"
                                + tmpDate.substring(5, 9);
                        String format = getDateFormat(tmpDate2);
                        date = DateTime.dateInLong(tmpDate2, format);
                        row.set("FILECREATEDTIME", new Long(date));
                    }catch(Exception e){
                        logger.log(Level.INFO, "Installed date could not be added due to an error in the date format");
                    }
                }
            }
            // The manufacturer id comes from the (possibly rewritten) vendor, or from "Others"
            // when no vendor is given.
            if(prop.get("Vendor") != null){
                listRow.set("SWMANUFACTURERID", new SoftwareUtil().getSoftwareManufacturerId(prop.get("Vendor").toString()));
            }
            else{
                listRow.set("SWMANUFACTURERID", new SoftwareUtil().getSoftwareManufacturerId("Others"));
            }
            String desc = prop.getProperty("Description");
            if(desc != null){
                listRow.set("DESCRIPTION", desc);
            }
            // Every scanned program is filed under the "Others" software category.
            listRow.set("SOFTWARECATEGORYID", new SoftwareUtil().getSWCategoryId("Others"));
            swList.add(listRow);
            swList.add(row);
            // Usage other than "Not known" adds a WmiSWUsageInfo row, and "Frequently" adds a
            // MaxUsedSwInfo row as well. Both are linked through SOFTWAREINFOID.
            String usageData = (String)prop.get("Usage");
            if(usageData != null && !usageData.equals("Not known")){
                Row usageRow = new Row("WmiSWUsageInfo");
                usageRow.set("SOFTWAREINFOID", row.get("SOFTWAREINFOID"));
                usageRow.set("SOFTWAREUSAGE", usageData);
                swList.add(usageRow);
                if(usageData.equals("Frequently")){
                    Row maxUsedRow = new Row("MaxUsedSwInfo");
                    maxUsedRow.set("SOFTWAREINFOID", usageRow.get("SOFTWAREINFOID"));
                    swList.add(maxUsedRow);
                }
            }
            // A product id or key adds an installation key row. A key also sets the software type
            // on the list row from the SoftwareType row matched by "Managed", and sets it to null
            // when no such row exists.
            String productID = (String) prop.get("ProductID");
            String productKey = (String) prop.get("ProductKey");
            if(productID != null || productKey != null){
                Row productKeyRow = new Row("SWInstallationKeyInfo");
                productKeyRow.set("SOFTWAREINFOID", row.get("SOFTWAREINFOID"));
                setIfNeeded(productKeyRow, "PRODUCTID", prop, "ProductID");
                setIfNeeded(productKeyRow, "PRODUCTKEY", prop, "ProductKey");
                swList.add(productKeyRow);
                if(productKey != null){
                    String tableName = "SoftwareType";
                    Criteria c = new Criteria(Column.getColumn(tableName,"SOFTWARETYPE"),"Managed", 2);
                    DataObject swType =  DataAccessUtil.getInstance().get(tableName, c);
                    Long swTypeId = null;
                    if(!swType.isEmpty()){
                        Row tempRow = swType.getFirstRow(tableName);
                        swTypeId = (Long)tempRow.get("SOFTWARETYPEID");
                    }
                    listRow.set("SOFTWARETYPEID", swTypeId);
                }
            }
        }
        return swList;
    }

    /**
     * Picks a date pattern for a ten-character date from where its dashes sit. Returns "" when the
     * first dash is at neither position 4 nor position 2.
     */
    private String getDateFormat(String dateString) throws Exception {
        String format = "";
        // For "YYYY-xx-yy", the choice depends only on whether the middle field is below 13:
        // "YYYY-25-03" gives yyyy-dd-MM.
        if (dateString.indexOf("-") == 4) {
            String monthText = dateString.substring(5, 7);
            String dayText = dateString.substring(8, 10);
            long month = new Long(monthText);
            long day = new Long(dayText);
            if ((month < 13 && day < 13) || (month < 13)) {
                format = "yyyy-MM-dd";
            } else {
                format = "yyyy-dd-MM";
            }
        } else if (dateString.indexOf("-") == 2) {
            // For "xx-yy-ZZZZ", a second field below 13 gives dd-MM-yyyy, otherwise MM-dd-yyyy.
            if ((dateString.indexOf("-", 3)) == 5) {
                String dayText = dateString.substring(0, 2);
                String monthText = dateString.substring(3, 5);
                long day = new Long(dayText);
                long month = new Long(monthText);
                if ((day < 13 && month < 13) || (month < 13)) {
                    format = "dd-MM-yyyy";
                } else {
                    format = "MM-dd-yyyy";
                }

            } else {
                // Remaining shape "xx-ZZZZ-yy": the last field below 13 gives dd-yyyy-MM,
                // otherwise MM-yyyy-dd.
                String firstText = dateString.substring(0, 2);
                String lastText = dateString.substring(8, 10);
                long first = new Long(firstText);
                long last = new Long(lastText);
                if ((first < 13 && last < 13) || (last < 13)) {
                    format = "dd-yyyy-MM";
                } else {
                    format = "MM-yyyy-dd";
                }
            }
        }
        return format;
    }

    /**
     * Converts printer entries into PrinterInfo rows. Entries without a name, duplicates by name
     * plus server, and a fixed list of document-writer, fax and loader names are dropped. The
     * printer name and server are then split out of UNC-style names, and the server is resolved to
     * its canonical host name.
     */
    private ArrayList getPrinterInfo(ArrayList list) throws Exception {
        logger.log(Level.FINE, "Printer details :");
        if (list == null || list.size() == 0) {
            return new ArrayList();
        }
        int size = list.size();
        ArrayList prList = new ArrayList(size);
        ArrayList printerNameList =new ArrayList();
        for (int i = 0; i < size; i++) {
            Properties prop = (Properties) list.get(i);
            logger.log(Level.FINE, "Printer properties : {0}", prop);

            // Removing the default pdf generating printers
            String printerName = prop.getProperty("Name");

            // Printers already added, keyed by printer name and server name
            String serverNameCheck = prop.getProperty("ServerName");

	    // The duplicate key joins the raw name and the server name. The same printer name on two
	    // servers is kept twice, while a repeat on one server is dropped.
	    String printerNameCheck = printerName;
	    if(serverNameCheck!= null) {
		printerNameCheck = printerName + serverNameCheck;
	    }
            if(printerName == null || (printerNameList.contains(printerNameCheck))){
                continue;
            }
            //None of the printer to be added with names given as below..

            if( (printerName != null &&(printerName.equals("Microsoft Print to PDF")||(printerName != null && printerName.equals("Microsoft XPS Document Writer")) ||
                    printerName.equals("Fax") || printerName.equals("PDF-XChange 3.0") || printerName.equals("WebEx Document Loader")||
                    printerName.equals("Symantec Fax Starter Edition") || printerName.equals("Microsoft Office Live Meeting Document Writer") ||
                    printerName.equals("QuickBooks PDF Converter") || printerName.equals("Microsoft Office Document Image Writer")||
                    printerName.equals("CutePDF Writer") || printerName.equals("SolidPDF XChange")||
                    printerName.equals("FRx Document Image Writer") || printerName.equals("ActiveTouch Document Loader")))){
                // Names in the fixed list above are matched exactly and case-sensitively, so a
                // renamed copy of one of them is still added.
                continue;
            }

	    printerNameList.add(printerNameCheck);

            // A name like "\\PS1\LaserQ" holds its server between the leading double backslash and
            // the last backslash. That example gives server "PS1" and printer "LaserQ". Otherwise
            // the server comes from ServerName with any leading backslashes removed.
            int nameindex = printerName.lastIndexOf("\\");
            int serverindex = printerName.lastIndexOf("\\\\");

            String server = "-";
            if (serverindex >= 0) {
                server = printerName.substring(serverindex + 2, nameindex);
                printerName = printerName.substring(nameindex + 1);
            } else {
                server = prop.getProperty("ServerName");
                if (server != null) {
                    serverindex = server.lastIndexOf("\\\\");
                    if (serverindex != -1) {
                        server = server.substring(serverindex + 2);
                    }
                }
                if (printerName != null) {
                    nameindex = printerName.lastIndexOf("\\");
                    if (nameindex != -1) {
                        printerName = printerName.substring(nameindex + 1);
                    }
                }
            }
            if(printerName != null){
                prop.put("Name", printerName);
            }
            // The server is replaced by its canonical host name in lowercase. If resolution fails
            // the name is kept and the error logged.
            if(server != null){
                try {
                    InetAddress serverAddress = InetAddress.getByName(server);
                    server = (serverAddress.getCanonicalHostName()).toLowerCase();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while finding the Canonical name of printer server.");
                }
                prop.put("ServerName", server);
            }
            // The Network flag becomes "Network" for "True" in any case, "Local" for any other
            // value, and "-" when it is missing.
            String isNetwork = prop.getProperty("Network");
            if (isNetwork != null) {
                if ("True".equalsIgnoreCase(isNetwork)) {
                    prop.put("Network", "Network");
                } else {
                    prop.put("Network", "Local");
                }
            } else {
                prop.put("Network", "-");
            }
            Row row = new Row("PrinterInfo");
            setIfNeeded(row, "PRINTERNAME", prop, "Name");
            setIfNeeded(row, "SERVERNAME", prop, "ServerName");
            setIfNeeded(row, "PRINTERTYPE", prop, "Network");
            setIfNeeded(row, "ISDEFAULTPRINTER", prop, "Default");
            setIfNeeded(row, "PRINTERMODEL", prop, "Model");
            setIfNeeded(row, "PRINTERLOCATION", prop, "Location");
            prList.add(row);
        }
        return prList;
    }

    /**
     * Only video cards reporting a chipset other than blank or "-" are kept. Video memory is
     * parsed as a Long.
     */
    private ArrayList getMultiMediaInfo(ArrayList list) throws Exception {
        logger.log(Level.FINE, "Multimedia details :");
        ArrayList returnList = new ArrayList();
        if (list == null || list.size() == 0) {
            return returnList;
        }
        for (int i = 0; i < list.size(); i++) {
            // One row per video card that reports a chipset
            Properties prop = (Properties) list.get(i);
            String chipSet = prop.getProperty("VideoCardChipset");
            if (chipSet == null || "".equals(chipSet.trim()) || "-".equals(chipSet.trim())) {
                continue;
            }
            Row row = new Row("MultiMediaInfo");
            setIfNeeded(row, "VIDOECARDNAME", prop, "VideoCardName");
            setIfNeeded(row, "VIDOECARDCHIPSET", prop, "VideoCardChipset");
            setLongIfNeeded(row, "VIDEOCARDMEMORY", prop, "VideoCardMemory");
            returnList.add(row);
        }
        return returnList;
    }

    /**
     * Returns a row only when SoundCardName is present; a blank name still yields an empty row.
     */
    private Row getSoundCardInfo(Properties prop) throws Exception {
        logger.log(Level.FINE, "Soundcard details : {0} ", prop);
        if (prop == null || prop.isEmpty()) {
            return null;
        }
        Row row = null;
        String soundCardName = prop.getProperty("SoundCardName");
        if (soundCardName != null) {
            row = new Row("SoundCardInfo");
            setIfNeeded(row, "SOUNDCARDNAME", prop, "SoundCardName");
        }
        return row;
    }

    /**
     * Serial ports need a non-empty name; others are skipped.
     */
    private ArrayList getSerialPortInfo(ArrayList list) throws Exception {
        logger.log(Level.FINE, "Serial Port details :");
        if (list == null || list.size() == 0) {
            return new ArrayList();
        }
        int size = list.size();
        ArrayList slList = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            Properties prop = (Properties) list.get(i);
            logger.log(Level.FINE, "Serial port properties : {0}", prop);
            Row row = new Row("PortInfo");
            String portName = prop.getProperty("Name");
            if (portName != null && !"".equals(portName)) {
                setIfNeeded(row, "PORTNAME", prop, "Name");
                setIfNeeded(row, "PORTSTATUS", prop, "Status");
                slList.add(row);
            }
        }
        return slList;
    }

    /**
     * Unlike serial ports, every parallel port entry becomes a row, even one without a name.
     */
    private ArrayList getParallelPortInfo(ArrayList list) throws Exception {
        logger.log(Level.FINE, "Parallel Port details :");
        if (list == null || list.size() == 0) {
            return new ArrayList();
        }
        int size = list.size();
        ArrayList slList = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            Properties prop = (Properties) list.get(i);
            logger.log(Level.FINE, "Parallel port properties : {0}", prop);
            Row row = new Row("PortInfo");
            setIfNeeded(row, "PORTNAME", prop, "Name");
            setIfNeeded(row, "PORTSTATUS", prop, "Status");
            slList.add(row);
        }
        return slList;
    }

    /**
     * USB entries without a Name are skipped.
     */
    private ArrayList getUSBInfo(ArrayList list) throws Exception {
        logger.log(Level.FINE, "Usb Port details :");
        if (list == null || list.size() == 0) {
            return new ArrayList();
        }
        int size = list.size();
        ArrayList slList = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            Properties prop = (Properties) list.get(i);
            logger.log(Level.FINE, "USB port properties : {0}", prop);
            String usbName = prop.getProperty("Name");
            if(usbName != null){
                Row row = new Row("UsbInfo");
                setIfNeeded(row, "USBNAME", prop, "Name");
                slList.add(row);
            }
        }
        return slList;
    }

    /**
     * One MemoryModuleInfo row per module. Capacity and speed are parsed as Longs, and the memory
     * type is resolved from two numeric codes.
     */
    private ArrayList getMemoryModuleInfo(ArrayList list) throws Exception {
        logger.log(Level.FINE, "Memory Module details :");
        if (list == null || list.size() == 0) {
            return new ArrayList();
        }
        int size = list.size();
        ArrayList slList = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            Properties prop = (Properties) list.get(i);
            logger.log(Level.FINE, "Memory Module properties : {0}", prop);
            Row row = new Row("MemoryModuleInfo");
            setIfNeeded(row, "NAME", prop, "Name");
            setLongIfNeeded(row, "CAPACITY", prop, "Capacity");
            setIfNeeded(row, "SOCKETLABEL", prop, "DeviceLocator");
            setIfNeeded(row, "BANKLABEL", prop, "BankLabel");
            // When MemoryType maps to "-" because it is missing, unknown or not a number,
            // TypeDetail is tried instead.
            String memoryType = getMemoryType(prop
                    .getProperty("MemoryType"));
            if ("-".equals(memoryType)) {
                memoryType = getTypeDetail(prop.getProperty("TypeDetail"));
            }
            setIfNeeded(row, "MEMORYTYPE", memoryType);
            setLongIfNeeded(row, "FREQUENCY", prop, "Speed");

            slList.add(row);
        }
        return slList;
    }

    /**
     * Maps the numeric memory type code to a name, for example 20 to "DDR" and 21 to "DDR-2".
     * Codes not listed, null, and non-numeric text all give "-", and a parse error is only logged.
     */
    private String getMemoryType(String memoryTypeId) {
        String res = "-";
        if (memoryTypeId != null) {
            try {
                int tmpId = Integer.parseInt(memoryTypeId);
                switch (tmpId) {
                    case 2:
                        res = "DRAM";
                        break;
                    case 3:
                        res = "Synchronous DRAM";
                        break;
                    case 4:
                        res = "Cache DRAM";
                        break;
                    case 5:
                        res = "EDO";
                        break;
                    case 6:
                        res = "EDRAM";
                        break;
                    case 7:
                        res = "VRAM";
                        break;
                    case 8:
                        res = "SRAM";
                        break;
                    case 9:
                        res = "RAM";
                        break;
                    case 10:
                        res = "ROM";
                        break;
                    case 11:
                        res = "Flash";
                        break;
                    case 12:
                        res = "EEPROM";
                        break;
                    case 13:
                        res = "FEPROM";
                        break;
                    case 14:
                        res = "EPROM";
                        break;
                    case 15:
                        res = "CDRAM";
                        break;
                    case 16:
                        res = "3DRAM";
                        break;
                    case 17:
                        res = "SDRAM";
                        break;
                    case 18:
                        res = "SGRAM";
                        break;
                    case 19:
                        res = "RDRAM";
                        break;
                    case 20:
                        res = "DDR";
                        break;
                    case 21:
                        res = "DDR-2";
                        break;
                }
            } catch (Exception e) {
                logger.log(Level.INFO,
                        "Exception while geting memory type : " + e.getMessage());
            }
        }
        return res;
    }

    /**
     * Maps a TypeDetail value to a name. Only the exact values listed match; a value combining
     * several of them, such as 128 plus 512, hits no case and gives "-". 2 and 4 also map to "-".
     */
    private String getTypeDetail(String typeDetail) {
        String res = "-";
        if (typeDetail != null) {
            try {
                int tmpId = Integer.parseInt(typeDetail);
                switch (tmpId) {
                    case 1:
                        res = "Reserved";
                        break;
                    case 2:
                        res = "-";
                        break;
                    case 4:
                        res = "-";
                        break;
                    case 8:
                        res = "Fast page mode DRAM (FPRAM)";
                        break;
                    case 16:
                        res = "Static column (SCRAM)";
                        break;
                    case 32:
                        res = "Pseudostatic RAM (PSRAM)";
                        break;
                    case 64:
                        res = "Rambus DRAM (RDRAM)";
                        break;
                    case 128:
                        res = "Synchronous (SDRAM)";
                        break;
                    case 256:
                        res = "CMOS";
                        break;
                    case 512:
                        res = "Extended Data Out DRAM (EDO)";
                        break;
                    case 1024:
                        res = "Window DRAM";
                        break;
                    case 2048:
                        res = "Cache DRAM";
                        break;
                    case 4096:
                        res = "Nonvolatile (NVRAM)";
                        break;
                }
            } catch (Exception e) {
                logger.log(Level.INFO,
                        "Exception while geting memory type : " + e.getMessage());
            }
        }
        return res;
    }

    /**
     * One UsersAccountInfo row per account entry, with blank text fields left unset.
     */
    private ArrayList getUsersAccountInfo(ArrayList list) throws Exception {
        if (list == null || list.size() == 0) {
            return new ArrayList();
        }
        int size = list.size();
        ArrayList slList = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            Properties prop = (Properties) list.get(i);
            logger.log(Level.FINE, "UsersAccount properties : {0}", prop);
            Row row = new Row("UsersAccountInfo");
            setIfNeeded(row, "SID", prop, "SID");
            setIfNeeded(row, "USERNAME", prop, "Name");
            setIfNeeded(row, "DOMAINNAME", prop, "Domain");
            setIfNeeded(row, "FULLNAME", prop, "FullName");
            setIfNeeded(row, "DESCRIPTION", prop, "Description");
            setIfNeeded(row, "STATUS", prop, "Status");
            // LocalAccount becomes FALSE for "false" in any case or "0", and TRUE for any other
            // non-empty value, so "yes" gives TRUE.
            setBooleanIfNeeded(row, "LOCALACCOUNT", prop.getProperty("LocalAccount"));
            slList.add(row);
        }
        return slList;
    }

    /**
     * Copies a property only when its trimmed value is non-empty, and stores the trimmed value.
     * Keys that are absent leave the column untouched.
     */
    private void setIfNeeded(Row row, String column, Properties prop, String key) {
        String str = (String) prop.get(key);
        if (str != null) {
            str = str.trim();
            if (!"".equals(str)) {
                row.set(column, str);
            }
        }
    }

    /**
     * Same rule for a value already in hand: null and blank are ignored, otherwise the trimmed
     * text is set.
     */
    private void setIfNeeded(Row row, String column, String str) {
        if (str != null) {
            str = str.trim();
            if (!"".equals(str)) {
                row.set(column, str);
            }
        }
    }

    /**
     * Values are not trimmed before parsing, so " 5" fails as a Long. Such failures are logged and
     * leave the column unset, and the row is still used.
     */
    private void setLongIfNeeded(Row row, String column, Properties prop,
                                 String strArg) {
        String str = null;
        try {
            str = (String) prop.get(strArg);
            if (str != null && !str.equals("")) {
                row.set(column, new Long(str));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while setting long value {0}.", str);
        }
    }

    /**
     * Same as setLongIfNeeded but parses a Double; "2.4" gives 2.4.
     */
    private void setDoubleIfNeeded(Row row, String column, Properties prop,
                                   String strArg) {
        String str = null;
        try {
            str = (String) prop.get(strArg);
            if (str != null && !str.equals("")) {
                row.set(column, new Double(str));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while setting double value {0}.", str);
        }
    }

    /**
     * Parses an untrimmed string as a Long, and logs and skips it when it doesn't parse.
     */
    private void setLongIfNeeded(Row row, String column, String str) {
        try {
            if (str != null && !str.equals("")) {
                row.set(column, new Long(str));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while setting long value {0}.", str);
        }
    }

    /**
     * Null or empty leaves the column unset, "false" in any case and "0" give FALSE, anything else
     * gives TRUE.
     */
    private void setBooleanIfNeeded(Row row, String column, String str) {
        try {
            if (str != null && !str.equals("")) {
                if ("false".equalsIgnoreCase(str) || "0".equals(str)) {
                    row.set(column, Boolean.FALSE);
                } else {
                    row.set(column, Boolean.TRUE);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while setting long value {0}.", str);
        }
    }

    /**
     * Lets callers pass converter results straight through, because the converters return null for
     * missing sections.
     */
    private void addIfNeeded(DataObject dObject, Row row) throws Exception {
        if (row != null) {
            dObject.addRow(row);
        }
    }

    /**
     * Adds SystemHotFixInfo rows to agentDO for the given entries, using the OS name from its
     * OsInfo row for the software lookup. Needs a SystemInfo row whenever at least one entry
     * resolves, because its WORKSTATIONID is copied onto each new row.
     */
    public DataObject getHotFixInfo(ArrayList list, DataObject agentDO)
            throws Exception {
        String osName = null;
        if (agentDO.containsTable("OsInfo")) {
            Row osRow = agentDO.getFirstRow("OsInfo");
            osName = (String) osRow.get("OSNAME");
        }

        ArrayList hotFixList = getHotFixList(list, osName);
        if (hotFixList != null && hotFixList.size() != 0) {
            Row systemRow = agentDO.getFirstRow("SystemInfo");
            int size = hotFixList.size();
            for (int i = 0; i < size; i++) {
                Row hotFixRow = (Row) hotFixList.get(i);
                hotFixRow.set("WORKSTATIONID", systemRow.get("WORKSTATIONID"));
                agentDO.addRow(hotFixRow);
            }
        }
        return agentDO;
    }

    /**
     * Resolves each distinct HotFixID to a HotFixList id and builds one SystemHotFixInfo row per
     * resolved entry. IDs that cannot be resolved are logged and skipped.
     */
    private ArrayList getHotFixList(ArrayList list, String osName)
            throws Exception {
        logger.log(Level.FINE, "HotFix details :");
        if (list == null || list.size() == 0) {
            return new ArrayList();
        }


        int size = list.size();
        ArrayList hotFixList = new ArrayList(size);
        Hashtable refTable = new Hashtable();

        // The lock on the shared instance serialises lookups and inserts of HotFixList entries
        // across concurrent scans. Without it, two scans could both miss the cache and insert the
        // same name.
        synchronized (this) {
            boolean shouldUpdateHotfixList = false;
            for (int i = 0; i < size; i++) {
                Properties prop = (Properties) list.get(i);
                logger.log(Level.FINE, "HotFix properties : {0}", prop);
                String hotFixName = prop.getProperty("HotFixID");
                // Blank and "-" IDs are skipped, and repeats are dropped case-insensitively after
                // trimming.
                if (hotFixName == null || "".equals(hotFixName.trim())
                        || "-".equals(hotFixName.trim())) {
                    continue;
                }
                String refKey = hotFixName.trim();
                refKey = refKey.toLowerCase();
                if (refTable.containsKey(refKey)) {
                    continue;
                }
                refTable.put(refKey, prop);

                // The OS name is added to each entry so that getSoftwareIdForHotFix can replace a
                // generic token with it.
                if (osName != null && !"".equals(osName.trim()) && !"-".equals(osName)) {
                    prop.setProperty("OS_NAME", osName);
                }
                // Any cache miss sets the flag, and the cached name-to-id map is then rebuilt once
                // after the whole list rather than once per entry.
                Hashtable hotfixIdResult = getHotFixId(prop);
                Long hotFixId = (Long)hotfixIdResult.get("HotfixId");
                boolean updatHotFixList = ((Boolean)hotfixIdResult.get("UpdatHotFixList")).booleanValue();
                if(shouldUpdateHotfixList == false && updatHotFixList == true) {
                    shouldUpdateHotfixList = true;
                }
                if (hotFixId != null) {
                    Row row = new Row("SystemHotFixInfo");
                    row.set("HOTFIXID", hotFixId);
                    setIfNeeded(row, "INSTALLEDON", prop, "InstalledOn");
                    setIfNeeded(row, "INSTALLEDBY", prop, "InstalledBy");
                    hotFixList.add(row);
                } else {
                    logger.log(Level.SEVERE, "Hot Fix Id is NULL for HotFix {0}.", hotFixName);
                }
            }
            if(shouldUpdateHotfixList) {
                updateHotfixHash();
            }
        }
        return hotFixList;
    }

    /**
     * Rebuilds the whole HOTFIXNAME to HOTFIXID map from the table and stores it under
     * Hotfix_List. The cache is left unchanged when the table has no rows.
     */
    private void updateHotfixHash() throws Exception {
        DataObject hotfixListDO = DataAccessUtil.getInstance().get("HotFixList", (Criteria)null);
        if (hotfixListDO.containsTable("HotFixList")) {
            Hashtable hotfixHash = new Hashtable();
            Iterator hotfixListRows = hotfixListDO.getRows("HotFixList");
            while (hotfixListRows.hasNext()) {
                Row hotfixListRow = (Row) hotfixListRows.next();
                Long hotfixId = (Long) hotfixListRow.get("HOTFIXID");
                String hotfixName = (String) hotfixListRow.get("HOTFIXNAME");
                hotfixHash.put(hotfixName, hotfixId);
            }
            List tableNames = new ArrayList();
            tableNames.add("HotFixList");
            CacheManager.getCacheRepository().addToCache("Hotfix_List", hotfixHash, tableNames);
        }
    }

    /**
     * Guesses the software a HotFix applies to from its lowercased description, and returns the id
     * of a SoftwareList name containing that text, or null.
     */
    private Long getSoftwareIdForHotFix(Properties prop) throws Exception {
        String hotFixDesc = prop.getProperty("Description");
        if (hotFixDesc != null) {
            hotFixDesc = hotFixDesc.toLowerCase();
        }
        String osName = prop.getProperty("OS_NAME");
        String softwareToken = null;
        String returnSoftwareToken = null;
        logger.log(Level.FINE, " HotFix Description - {0}.", hotFixDesc);
        // "\\n" in Java source is a literal backslash followed by n, so the description is cut at
        // that two-character text, not at a line break.
        int idx = hotFixDesc.indexOf("\\n");
        if (idx != -1) {
            hotFixDesc = hotFixDesc.substring(0, idx);
        }

        // The first phrase found wins. When it starts the description, the text after it is kept,
        // otherwise the text before it. "security update for foo bar (kb1)" keeps " foo bar
        // (kb1)". Longer phrases come before the shorter ones they end with, so "security update
        // for" is found before "update for".
        String[] removeTokens = {"hotfix for", "hotfix", "service pack", "security update is for", "security update for", "update for", "this security update is for "};

        for (int i = 0; i < removeTokens.length; i++) {
            int tokenIdx = hotFixDesc.indexOf(removeTokens[i]);
            if (tokenIdx == -1) {
                continue;
            }
            if (tokenIdx == 0) {
                softwareToken = hotFixDesc.substring(removeTokens[i].length());
            } else {
                softwareToken = hotFixDesc.substring(0, tokenIdx);
            }
            logger.log(Level.FINE, "  HotFix removeTokens[..] ==> {0}.", removeTokens[i]);
            logger.log(Level.FINE, "  HotFix softwareToken ==> {0}.", softwareToken);
            break;
        }

        // Words are kept up to the first one starting with '(', so " foo bar (kb1)" becomes "foo
        // bar".
        if (softwareToken != null && !"".equals(softwareToken)) {
            StringTokenizer st = new StringTokenizer(softwareToken);
            int count = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken(); // token will be with ( or without (

                if (token.charAt(0) == '(') {
                    logger.log(Level.FINE, " '(' found in the string ==> {0}.", token);
                    break;
                }
                if (count == 0) {
                    softwareToken = "" + token;
                } else {
                    softwareToken = softwareToken + " " + token;
                }
                count++;
            }
        }
        logger.log(Level.FINE, " softwareToken ==>  {0}.", softwareToken);
        logger.log(Level.FINE, " HotFix osName - {0}.", osName);

        Long softwareId = null;
        if (softwareToken != null && !"".equals(softwareToken)) {

            // A token equal to the literal checked here is too generic, so the entry's OS name is
            // used in its place.
            if ((softwareToken.equals("windows 2000")) && (osName != null)) {
                softwareToken = osName + "";
                logger.log(Level.FINE, " New softwareToken ==>  {0}.", softwareToken);
            }
            // The token is wrapped in '*' on both sides before it is matched against SOFTWARENAME.
            Criteria c1 = new Criteria(Column.getColumn("SoftwareList",
                    "SOFTWARENAME"), "*" + softwareToken + "*",
                    2, false);
            softwareId = (Long) DBUtilities.getInstance().getResultObject(
                    "SoftwareList", c1, "SOFTWAREID");
        }

        return softwareId;
    }

    /**
     * Returns a Hashtable holding HotfixId (the id, or null) and UpdatHotFixList (true when the
     * cache missed). The cache is tried first by exact name, then the table; an unknown name is
     * inserted as a new HotFixList row.
     */
    private Hashtable getHotFixId(Properties prop) throws Exception {
        Long hotFixId = null;
        boolean updateHotfixList = false;
        List tableNames = new ArrayList();
        tableNames.add("HotFixList");
        Hashtable hotfixHash = (Hashtable) CacheManager.getCacheRepository().getFromCache("Hotfix_List", tableNames, true);
        String hotFixName = prop.getProperty("HotFixID");
        String description = prop.getProperty("Description");
        if (hotfixHash != null) {
            hotFixId = (Long) hotfixHash.get(hotFixName);
        }
        if (hotFixId == null) {
            updateHotfixList = true;
            Criteria c = new Criteria(Column.getColumn("HotFixList", "HOTFIXNAME"), hotFixName, 2, false);
            DataObject tempDO = DataAccessUtil.getInstance().get("HotFixList", c);
            if (tempDO.isEmpty()) {
                tempDO = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("HotFixList");
                row.set("HOTFIXNAME", hotFixName);
                boolean isHotFix = true;
                Long softwareId = null;

                // A usable description is stored. ISHOTFIX is set only then: false when the
                // description mentions "Service Pack", true otherwise.
                if (description != null && !"".equals(description.trim()) && !"-".equals(description.trim())) {
                    row.set("DESCRIPTION", description);
                    if (description.indexOf("Service Pack") != -1) {
                        isHotFix = false;
                    }
                    row.set("ISHOTFIX", new Boolean(isHotFix));
                }
                tempDO.addRow(row);
                Transaction txn1 = null;
                logger.log(Level.INFO, "Transction is being suspended to add in HotfixList to avoid dead lock .....");
                // The insert runs outside the caller's transaction. If the insert fails, the error
                // is only logged, and the finally block still resumes the suspended transaction.
                txn1 = ResourcesUtil.getInstance().getUserTransaction().suspend();
                try {
                    tempDO = ResourcesUtil.getInstance().add(tempDO);
                    logger.log(Level.FINE, "Added DataObject For HotFix List : {0} ", tempDO);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while adding hotfix entry : ", row);
                    logger.log(Level.SEVERE, "Exception while adding hotfix entry in hotfixList table.", e);
                } finally {
                    if(txn1 != null) {
                    ResourcesUtil.getInstance().getUserTransaction().resume(txn1);
                    logger.log(Level.INFO, "Transaction is being resumed after adding in HotfixList .....");
                    }
                }
            }
            // The HotFix is linked to a software entry only when a usable description exists,
            // because the software guess is built from it.
            if (!tempDO.isEmpty()) {
                Row row = tempDO.getFirstRow("HotFixList");
                hotFixId = (Long) row.get("HOTFIXID");
                logger.log(Level.FINE, "HotFix Id ==> " + hotFixId);
                if (description != null && !"".equals(description.trim()) && !"-".equals(description.trim())) {
                    setSoftwareIdForHotfix(hotFixId, prop);
                }
            }
        }
        Hashtable hotfixIdResult = new Hashtable();
        hotfixIdResult.put("HotfixId", hotFixId);
        hotfixIdResult.put("UpdatHotFixList", new Boolean(updateHotfixList));
        return hotfixIdResult;
    }

    /**
     * Adds a HotFixSoftwareInfo pair when a software match is found and the pair is not stored
     * yet. Every exception is logged and swallowed, so a failed link never stops the HotFix scan.
     */
    private void setSoftwareIdForHotfix(Long hotfixId, Properties prop) {
        try {
            Long softwareId = getSoftwareIdForHotFix(prop);
            logger.log(Level.FINE, " softwareId in setSoftwareIdForHotfix(...) ==>  {0}.", softwareId);
            if (softwareId != null) {
                Criteria c = new Criteria(Column.getColumn("HotFixSoftwareInfo",
                        "HOTFIXID"), hotfixId, 0, false);
                Criteria c0 = new Criteria(Column.getColumn("HotFixSoftwareInfo",
                        "SOFTWAREID"), softwareId, 0, false);
                c = c.and(c0);
                Long hId = (Long) DBUtilities.getInstance().getResultObject("HotFixSoftwareInfo", c, "HOTFIXID");
                if (hId == null) {
                    DataObject hsDO = ResourcesUtil.getInstance().constructDataObject();
                    Row row = new Row("HotFixSoftwareInfo");
                    row.set("HOTFIXID", hotfixId);
                    row.set("SOFTWAREID", softwareId);
                    hsDO.addRow(row);
                    hsDO = ResourcesUtil.getInstance().add(hsDO);
                    logger.log(Level.FINE, "Added DataObject For HotFix-Software Info: {0} ", hsDO);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding hotfix-softwareInfo - {0}", e);
            e.printStackTrace();
        }
    }

    /**
     * Pulls the data under priNode out of the agent XML and, when there is any, passes it to
     * constructAgentDataObject. Otherwise it returns an empty DataObject.
     */
    public DataObject constructDataObject(String wsName, org.w3c.dom.Document agentDOC, String priNode)
            throws Exception {
        logger.log(Level.INFO, "Going to construct DataObject." + priNode);
        DataObject resDO = ResourcesUtil.getInstance().constructDataObject();
        Hashtable tempHash = null;

        tempHash = XMLUtil.getInstance().getPrimaryNodeData(agentDOC, priNode);
        logger.log(Level.FINE, "tempHash : " + tempHash);

        if (tempHash != null && !tempHash.isEmpty()) {
            resDO = constructAgentDataObject(wsName, tempHash, priNode);
        }
        return resDO;
    }

    /**
     * Reshapes the agent hashtable, where every section is a list of Properties, into the forms
     * constructDataObject expects, then builds the DataObject as a delta scan. HotFix and
     * installed-program rows are added afterwards. Returns null for a null or empty hashtable.
     */
    public DataObject constructAgentDataObject(String wsName, Hashtable ht, String operation)
            throws Exception {
        DataObject resDO = ResourcesUtil.getInstance().constructDataObject();

        if (ht != null) {
            boolean isHashEmpty = true;

            Enumeration e = ht.keys();
            while (e.hasMoreElements()) {
                isHashEmpty = false;
                break;
            }
            if (isHashEmpty == true && ht != null) {
                return null;
            }
        } else {
            return null;
        }

        DataObject tempDO = null;
        DataObject currDO = null;
        ArrayList list = null;
        Properties prop = null;
        Row row = null;
        Criteria crit = null;
        OperatingSystemInfo osi = null;
        ComputerSystemInfo csi = null;

        // When several Computer entries exist, the loop keeps only the last conversion.
        // OperatingSystem, KeyBoard, Mouse and SoundCard below also keep only their last entry.
        if(ht.containsKey("Computer")) {
            list = (ArrayList)ht.get("Computer");
            if (list != null && list.size() != 0) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    prop = (Properties)list.get(i);
                    csi = XMLUtil.getInstance().getComputerSystemInfo(prop);
                }
                if (csi != null) { // No I18N
                    ht.put("Computer", csi);
                }
            }
        }

        if(ht.containsKey("OperatingSystem")) {
            list = (ArrayList)ht.get("OperatingSystem");
            if (list != null && list.size() != 0) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    prop = (Properties)list.get(i);
                    osi = XMLUtil.getInstance().getOperatingSystemInfo(prop);
                }
                if (osi != null) { // No I18N
                    ht.put("OperatingSystem", osi);
                }
            }
        }

        if(ht.containsKey("KeyBoard")) {
            list = (ArrayList)ht.get("KeyBoard");
            if (list != null && list.size() != 0) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    prop = (Properties)list.get(i);
                }
                if (prop != null) { // No I18N
                    ht.put("KeyBoard", prop);
                }
            }
        }

        if(ht.containsKey("Mouse")) {
            list = (ArrayList)ht.get("Mouse");
            if (list != null && list.size() != 0) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    prop = (Properties)list.get(i);
                }
                if (prop != null) { // No I18N
                    ht.put("Mouse", prop);
                }
            }
        }

        // Monitors stay a list, which constructDataObject accepts as is.
        if(ht.containsKey("Monitor")) {
            list = (ArrayList)ht.get("Monitor");
            if (list != null && list.size() != 0) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    ht.put("Monitor", list);
                }
            }
        }

        if(ht.containsKey("SoundCard")) {
            list = (ArrayList)ht.get("SoundCard");
            if (list != null && list.size() != 0) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    prop = (Properties)list.get(i);
                }
                if (prop != null) { // No I18N
                    ht.put("SoundCard", prop);
                }
            }
        }

        // Network entries become NetworkInfo objects, and the raw list is kept when the conversion
        // yields none.
        if(ht.containsKey("Network")) {
            list = (ArrayList)ht.get("Network");
            if (list != null && list.size() != 0) {
                ArrayList resList = XMLUtil.getInstance().getNetworkInfo(list);
                if(resList != null && resList.size() != 0){
                    ht.put("Network", resList);
                }
            }
        }

        // Agent-reported virtual machines mark the machine as a VM host with the ISHyperV flag,
        // which addVMData reads.
        if(ht.containsKey("VirtualMachines")) {
            list = (ArrayList)ht.get("VirtualMachines");
            if (list != null && list.size() != 0) {
                ht.put("VMHost", "true"); // No I18N
                ht.put("ISHyperV", "true"); // No I18N
                ht.put("VirtualMachines", list); // No I18N
            }
        }

        // Always a delta scan, so agent-only fields such as ComputerName and MacAddress are
        // applied.
        resDO = constructDataObject(ht, wsName, true);
        if(resDO == null)
        {
            resDO = ResourcesUtil.getInstance().constructDataObject();
        }

        // HotFix rows need the SystemInfo row built just above for their workstation id.
        ArrayList hotFixList = (ArrayList) ht.get("HotFix");
        if (hotFixList != null && hotFixList.size() != 0) {
            resDO = getHotFixInfo(hotFixList, resDO);
        }

        // Any of these four sections triggers the software pass. Each one is copied into swhash
        // under the key WorkStationDiscoverUtil reads.
        if (ht.containsKey("InstalledProgramsList") || ht.containsKey("MicrosoftOfficeKeys") || ht.containsKey("WindowsKey") || ht.containsKey("OracleInfo")) {
            Hashtable swhash = new Hashtable();
            list= (ArrayList)ht.get("InstalledProgramsList");
            if (list != null) {
                swhash.put("InstalledProgramsList", list);
            }

            list= (ArrayList)ht.get("MicrosoftOfficeKeys");
            if(list != null && list.size() > 0)
            {
                System.out.println("@@@@@@@@@@@@@@@@@ list size ==> "+list.size());
                // Entries are keyed by their Key property, so a later entry with the same key
                // replaces an earlier one, and entries without a key are dropped.
                Hashtable keyTable = new Hashtable();
                for(int idx=0; idx<list.size(); idx++)
                {
                    prop = (Properties)list.get(idx);
                    String key = prop.getProperty("Key");
                    if(key != null) {
                        keyTable.put(key, prop);
                    }
                }
                swhash.put("MicrosoftOfficeKeys", keyTable);
            }

            // Only the first WindowsKey entry is passed on.
            list = (ArrayList)ht.get("WindowsKey");
            if(list != null && list.size() > 0)
            {
               Properties wkprop = (Properties)list.get(0);
               swhash.put("WindowsKey",wkprop);
            }

            list = (ArrayList)ht.get("OracleInfo");
            if(list != null) {
                swhash.put("OracleKey", list);
            }

            Properties osprop = new Properties();


            // An empty Properties is passed for the OS data. getSwInfo then de-duplicates and
            // converts the merged program list, and each resulting row is added to the same
            // DataObject.
            list = WorkStationDiscoverUtil.getInstance().getFinalProgramsInfoAsList(swhash, osprop);
            list = getSwInfo(list);
            if(list != null && list.size() > 0)
            {
                int size = list.size();
                for (int i = 0; i < size; i++)
                {
                    row = (Row)list.get(i);
                    if(row != null)
                      resDO.addRow(row);
                }
            }
        }
        return resDO;
    }

    /**
     * Returns the same list as the no-argument form.
     */
    public ArrayList getDomainsConfigured(String wsId, HttpServletRequest request) throws Exception {
        return getDomainsConfigured();
    }

    /**
     * ANDs three conditions on DOMAINLOGINNAME, one each for null, the empty string and "-", all
     * with the same comparator.
     */
    protected Criteria domainLoginCriteria() {
        Criteria cri = new Criteria(Column.getColumn("DomainLoginInfo", "DOMAINLOGINNAME"), null, 1);
        cri = cri.and(new Criteria(Column.getColumn("DomainLoginInfo", "DOMAINLOGINNAME"), "", 1));
        cri = cri.and(new Criteria(Column.getColumn("DomainLoginInfo", "DOMAINLOGINNAME"), "-", 1));
        return cri;
    }

    /**
     * Builds a key-to-value map from one table's rows, in which a repeated key keeps its last
     * value. ServiceDeskUtil then sorts the map and turns it into a list.
     */
    protected ArrayList DOtoArrayList(DataObject dObj, String table, String key, String value) throws Exception {
        HashMap<Object, Object> map = new HashMap<>();
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows(table);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Object k = (Object) row.get(key);
                Object v = (Object) row.get(value);
                map.put(k, v);
            }
        }
        LinkedHashMap sortedMap = ServiceDeskUtil.getInstance().getSortedMap(map);
        return ServiceDeskUtil.getAsArrayList(sortedMap);
    }

    /**
     * Lists configured domains as DOMAINID to DOMAINNAME pairs. The base query comes from
     * AssetUtil, and domainLoginCriteria limits it by login name.
     */
    public ArrayList getDomainsConfigured() throws Exception {
        SelectQuery sq = AssetUtil.getInstance().getDomainInfoQuery();
        sq.setCriteria(domainLoginCriteria());
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        return DOtoArrayList(dObj, "DomainInfo", "DOMAINID", "DOMAINNAME");
    }

    /**
     * Cache-aside read of every device type id and name, sorted by id ascending and cached under
     * DEVICE_TYPES against the DeviceTypes table.
     */
    public DataObject getDeviceTypeDO() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("DeviceTypes");
        DataObject devDO = (DataObject) CacheManager.getCacheRepository().getFromCache("DEVICE_TYPES", tableNames, true);
        if(devDO == null){
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DeviceTypes"));
            sq.addSelectColumn(Column.getColumn("DeviceTypes", "DEVICETYPEID"));
            sq.addSelectColumn(Column.getColumn("DeviceTypes", "DEVICETYPE"));
            sq.addSortColumn(new SortColumn("DeviceTypes", "DEVICETYPEID", true));
            devDO = DataAccessUtil.getInstance().get(sq);
            CacheManager.getCacheRepository().addToCache("DEVICE_TYPES", devDO, tableNames);
        }
        return devDO;
    }

    /**
     * Matches DEVICETYPE against the given name wrapped in '*' on both sides, within the cached
     * DataObject rather than by a new query.
     */
    public Long getDeviceTypeId(String deviceType) throws Exception{
        Long deviceTypeId = null;
        DataObject dObj = getDeviceTypeDO();
        if(dObj.containsTable("DeviceTypes")){
            deviceTypeId = (Long)dObj.getValue("DeviceTypes", "DEVICETYPEID", new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPE"), "*"+deviceType+"*", 2, false));
        }
        return deviceTypeId;
    }

    /**
     * Turns device types into id/name list forms, using the cached device types when no DataObject
     * is passed.
     */
    public ArrayList getDeviceTypeList(DataObject deviceTypesDO) throws Exception {
        ArrayList devTypeList = new ArrayList();
        DataObject dObj = deviceTypesDO;
        if(dObj == null){
            dObj = getDeviceTypeDO();
        }

        if (dObj.isEmpty() == false) {
            for (Iterator itr = dObj.getRows("DeviceTypes"); itr.hasNext(); ) {
                CommonListForm clForm = new CommonListForm();
                Row credRow = (Row) itr.next();
                Long devTypeId =  (Long)credRow.get("DEVICETYPEID");
                String devType = (String)credRow.get("DEVICETYPE");
                clForm.setId(devTypeId + "");
                clForm.setName(devType);
                devTypeList.add(clForm);
            }
        }
        return devTypeList;
    }

    public ArrayList getDeviceTypeList() throws Exception {
        return getDeviceTypeList(getDeviceTypeDO());
    }

    /**
     * Reads the discovery configurations of networks whose credentials carry the given device
     * type, joined on NETWORKID.
     */
    public DataObject getNetworkDO(Long devTypeId) throws Exception{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NetworkCredentials"));
        Join ncJoinDC = new Join("NetworkCredentials", "DiscoveryConfiguration", new String[]{"NETWORKID"}, new String[]{"NETWORKID"}, 2);
        sq.addJoin(ncJoinDC);
        sq.addSelectColumn(Column.getColumn("NetworkCredentials", "NETWORKID"));
        sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "NETWORKID"));
        sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "NETWORKADDRESS"));
        sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "ISRANGESCAN"));
        sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "FROMIPADDRESS"));
        sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "TOIPADDRESS"));
        sq.setCriteria(new Criteria(Column.getColumn("NetworkCredentials", "DEVICETYPEID"), devTypeId, 0));
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * One list form per discovery configuration: the id is NETWORKID, the label is the network
     * address.
     */
    public ArrayList getNetworkList(Long devTypeId) throws Exception {
        ArrayList list = new ArrayList();
        DataObject dObj = getNetworkDO(devTypeId);
        if (!dObj.isEmpty() && dObj.containsTable("DiscoveryConfiguration")) {
            for (Iterator itr = dObj.getRows("DiscoveryConfiguration"); itr.hasNext(); ) {
                Row nwRow = (Row) itr.next();
                Long nwId = (Long)nwRow.get("NETWORKID");
                String nwName = (String)nwRow.get("NETWORKADDRESS");
                // A range scan is labelled "start - end", built from NETWORKADDRESS and
                // TOIPADDRESS.
                boolean isRangeScan = (Boolean)nwRow.get("ISRANGESCAN");
                if (isRangeScan) {
                    nwName = (String)nwRow.get("NETWORKADDRESS") + " - " + (String)nwRow.get("TOIPADDRESS");
                }
                CommonListForm clf = new CommonListForm();
                clf.setId(nwId.toString());
                clf.setName(nwName);
                list.add(clf);
            }
        }
        return list;
    }

    /**
     * Saves the same domain, network, device type and credential choice for every selected
     * workstation, replacing each one's stored settings.
     */
    public void saveWsScanSettings(WsScanSettingsForm sForm, HttpServletRequest request) throws Exception{
        logger.log(Level.FINE, "#####################################################");
        logger.log(Level.FINE, "DEBUG : domainid - {0}",sForm.getDomainId());
        logger.log(Level.FINE, "DEBUG : nwid - {0}", sForm.getNetworkId());
        logger.log(Level.FINE, "DEBUG : cred id1 - {0}", sForm.getCredId1());
        logger.log(Level.FINE, "DEBUG : cred id2 - {0}", sForm.getCredId2());
        logger.log(Level.FINE, "#####################################################");

        String domainIdStr = sForm.getDomainId();
        String networkIdStr = sForm.getNetworkId();
        String credId1Str = sForm.getCredId1();
        String credId2Str = sForm.getCredId2();
        String isCI = sForm.getIsCI();
        String ciIdStr = sForm.getCiId();
        String wsIdStr = sForm.getWsId();
        String deviceTypeIdStr = sForm.getDeviceTypeId();

        StringUtil strUtil = new StringUtil();
        // Workstation ids arrive as one semicolon-separated string.
        Vector v = strUtil.makeVector(wsIdStr, ";");
        String isBulk = request.getParameter("isBulk");
        // In bulk mode with CI selection, the semicolon-separated CI ids replace the workstation
        // ids with the matching resource ids.
        if (isBulk != null && "true".equalsIgnoreCase(isBulk)) {
            if(isCI != null && isCI.equalsIgnoreCase("true")){
                if (ciIdStr != null && !"".equals(ciIdStr.trim())) {
                    Vector ciIdVec = strUtil.makeVector(ciIdStr, ";");
                    v = CMDBUtil.getInstance().getResourceIDVec(ciIdVec);
                    wsIdStr = strUtil.makeString(v, ";");
                }
            }
        }

        // "-1" means nothing chosen and is stored as null, and any other value must parse as a
        // long.
        Long domainId = (domainIdStr != null && !"-1".equals(domainIdStr)) ? Long.parseLong(domainIdStr) : null;
        Long networkId = (networkIdStr != null && !"-1".equals(networkIdStr)) ? Long.parseLong(networkIdStr) : null;
        Long deviceTypeId = (deviceTypeIdStr != null && !"-1".equals(deviceTypeIdStr)) ? Long.parseLong(deviceTypeIdStr) : null;
        Long credId = (credId1Str != null && !"-1".equals(credId1Str)) ? Long.parseLong(credId1Str) : null;

        // Each id is saved independently; a non-numeric id throws and stops the remaining saves.
        for (int i = 0; i < v.size(); i++) {
            Long wsId = new Long((String)v.get(i));
            saveScanCredential(wsId, domainId, networkId, deviceTypeId, credId);
        }
    }

    /**
     * For remote mode, true when any WsRdsCredentials row exists for the workstation. Otherwise
     * true when its DiscoveryDetails row has a domain, network or credential, or a device type
     * that isWindowsDeviceType accepts.
     */
    public boolean isCredentialAvailable(Long wsId, boolean isToRemote) throws Exception{
        boolean isAvail = false;
        if(isToRemote){
            SelectQuery sq = new SelectQueryImpl(Table.getTable("WsRdsCredentials"));
            sq.addSelectColumn(Column.getColumn("WsRdsCredentials", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("WsRdsCredentials", "RESOURCEID"), wsId, 0));
            DataObject credDO = DataAccessUtil.getInstance().get(sq);
            if (credDO.containsTable("WsRdsCredentials")) {
                isAvail = true;
            }
        } else {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DiscoveryDetails"));
            sq.addSelectColumn(Column.getColumn("DiscoveryDetails", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("DiscoveryDetails", "RESOURCEID"), wsId, 0));
            DataObject credDO = DataAccessUtil.getInstance().get(sq);
            if (credDO.containsTable("DiscoveryDetails")) {
                Long domainId = (Long)credDO.getFirstValue("DiscoveryDetails", "DOMAINID");
                Long nwId = (Long)credDO.getFirstValue("DiscoveryDetails", "NETWORKID");
                Long credId = (Long)credDO.getFirstValue("DiscoveryDetails", "CREDENTIALID");
                Long deviceTypeId = (Long)credDO.getFirstValue("DiscoveryDetails", "DEVICETYPEID");
                // The device type alone counts only for the type accepted by isWindowsDeviceType;
                // any other type with no domain, network or credential gives false.
                if(domainId != null || nwId != null || credId != null || (deviceTypeId != null && isWindowsDeviceType(deviceTypeId))){
                    isAvail = true;
                }
            }
        }
        return isAvail;
    }

    /**
     * Compares the id with the first DeviceTypes row selected by the name criteria; deviceTypeId
     * must not be null.
     */
    public boolean isWindowsDeviceType(Long deviceTypeId) throws Exception {
        return deviceTypeId.equals((Long)(DataAccessUtil.getInstance().get("DeviceTypes", new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPE"), "Windows", 12))
                                                        .getFirstValue("DeviceTypes", "DEVICETYPEID")));
    }

    /**
     * True when at least one NetworkCredentials row exists for the network.
     */
    public boolean isNwCredentialAvailable(Long nwId) throws Exception {
        boolean isAvail = false;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NetworkCredentials"));
        sq.addSelectColumn(Column.getColumn("NetworkCredentials", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("NetworkCredentials", "NETWORKID"), nwId, 0));
        DataObject credDO = DataAccessUtil.getInstance().get(sq);
        if (credDO.containsTable("NetworkCredentials")) {
            isAvail = true;
        }
        return isAvail;
    }

    /**
     * Deletes any existing DiscoveryDetails row for the resource before adding the new one, so
     * each call replaces the settings. Null arguments are stored as nulls.
     */
    public void saveScanCredential(Long resId, Long domainId, Long networkId, Long deviceTypeId, Long credId) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DiscoveryDetails", "RESOURCEID"), resId, 0));
        DataObject credDO = ResourcesUtil.getInstance().constructDataObject();
        Row ddR = new Row("DiscoveryDetails");
        ddR.set("RESOURCEID", resId);
        ddR.set("DEVICETYPEID", deviceTypeId);
        ddR.set("DOMAINID", domainId);
        ddR.set("NETWORKID", networkId);
        ddR.set("CREDENTIALID", credId);
        credDO.addRow(ddR);
        ResourcesUtil.getInstance().getPersistenceLite().add(credDO);
    }

    /**
     * Decides whether a machine name refers to this server: "localhost" in any case, the local
     * host's name, its toString form, its canonical name, or a dotted name whose first label
     * equals the local host name. Lookup errors are logged and give whatever was found before
     * them.
     */
    public static boolean isLocalHost(String mcName) {
        boolean isServer = false;
        if ("localhost".equalsIgnoreCase(mcName.trim())) {
            isServer = true;
        }
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String serverName = localHost.getHostName();
            // InetAddress.toString gives "name/address", so this clause matches only a name given
            // in exactly that form.
            if (localHost.toString().trim().equals(mcName.trim()) || serverName.trim().equalsIgnoreCase(mcName.trim())) {
                isServer = true;
            }
            serverName = localHost.getCanonicalHostName();
            if (serverName.trim().equalsIgnoreCase(mcName.trim())) {
                isServer = true;
            }
            // "pc1.corp" matches a local host named PC1: the text before the first dot is compared
            // case-insensitively.
            if (!isServer && (mcName.indexOf(".") != -1)) {
                serverName = localHost.getHostName();
                String tmpmcName = mcName.substring(0, mcName.indexOf("."));
                if (serverName.equalsIgnoreCase(tmpmcName)) {
                    isServer = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while checking the device is localhost or not - {0} ", e.getMessage());
        }
        return isServer;
    }

    //exclude discovery

    public LinkedList<String> getExcludedList() throws Exception {
        // Returns the exclusion entries from the ExcludeDevice table, cached under EXCLUDED_LIST.
        // When the table has no rows, null is returned and nothing is cached, so the next call
        // queries again.
        List tableNames = new ArrayList();
        tableNames.add("ExcludeDevice");
        LinkedList excluedDeviceList = (LinkedList) CacheManager.getCacheRepository().getFromCache("EXCLUDED_LIST", tableNames, true);
        if (excluedDeviceList == null) {
            DataObject excluedDeviceListDO = DataAccessUtil.getInstance().get("ExcludeDevice", (Criteria)null);
            if (excluedDeviceListDO != null && excluedDeviceListDO.containsTable("ExcludeDevice")) {
                LinkedList<String> temp = new LinkedList<String>();
                Iterator excluedDeviceListRows = excluedDeviceListDO.getRows("ExcludeDevice");
                while (excluedDeviceListRows.hasNext()) {
                    Row excluedDeviceListRow = (Row) excluedDeviceListRows.next();
                    String excluedDevice = (String) excluedDeviceListRow.get("DEVICENAME");
                    temp.add(excluedDevice);
                }
                if (temp != null) {
                    excluedDeviceList = temp;
                    CacheManager.getCacheRepository().addToCache("EXCLUDED_LIST", excluedDeviceList, tableNames);
                }
            }
        }
        return excluedDeviceList;
    }

    /**
     * Decides exclusion in stages, stopping at the first hit. It tries an exact case-insensitive
     * match of the name, then an address inside a listed range, then, for a non-IP name, its first
     * label. Last it resolves the name and tries the canonical name, its first label, the address,
     * and the address against the ranges.
     */
    public boolean isExcludeFromScan(String wsName) throws Exception {
        if (wsName != null) {
            LinkedList < String > excludeList = getExcludedList();
            if (excludeList != null) {

                if (StringUtil.getInstance().containsCaseInsensitive(wsName, excludeList)){
                    logger.log(Level.INFO, "In scan Excluded List before ping: {0}", wsName);
                    return true;
                }
                if(isIpAddressInRanges(excludeList,wsName))
                {
                    logger.log(Level.INFO, "In scan Excluded List before ping: {0}", wsName);
                    return true;
                }
                // "pc7.corp" is excluded when the list holds "PC7".
                if(AssetUtil.getInstance().isValidIp(wsName) == false) {
                    if(StringUtil.getInstance().containsCaseInsensitive(wsName.split("\\.")[0], excludeList)) {
                        logger.log(Level.INFO, "In scan Excluded List before ping: {0}", wsName);
                        return true;
                    }
                }

                // The local-host value is only a starting value; getByName replaces it before use.
                InetAddress ip = InetAddress.getLocalHost();
                try {
                    ip = InetAddress.getByName(wsName);
                    String fqdn = ip.getCanonicalHostName();
                    String simpleName = fqdn.split("\\.")[0];
                    String ipAddr = ip.getHostAddress();
                    logger.log(Level.INFO, "workstation fqdn: {0} simpleName: {1} ipaddress: {2} in LIST: {3}", new Object[]{fqdn, simpleName, ipAddr, excludeList});
                    if (StringUtil.getInstance().containsCaseInsensitive(fqdn, excludeList) || StringUtil.getInstance().containsCaseInsensitive(simpleName, excludeList) || StringUtil.getInstance().containsCaseInsensitive(ipAddr, excludeList) || isIpAddressInRanges(excludeList,ipAddr)) {
                        logger.log(Level.INFO, "In scan Excluded List after ping success: {0}", wsName);
                        return true;
                    }
                } catch (UnknownHostException ex) {
                    // When the name cannot be resolved, only the direct match is repeated, and it
                    // failed already in the first stage.
                    if (StringUtil.getInstance().containsCaseInsensitive(wsName, excludeList)) {
                        logger.log(Level.INFO, "In scan Excluded List after ping fail: {0}", wsName);
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Finds the resource by workstation name, falls back to the scan lookup, and checks its state.
     * Errors are printed and give false.
     */
    public boolean isScanDisabled(String wsName) {
        Boolean isScanDisabled = false;
        try {
            if (wsName != null) {
                Long resourceId = AssetUtil.getInstance().getWorkstationId(wsName);
                if (resourceId == null) {
                    resourceId = AssetUtil.getInstance().getResourceIdForScan(wsName, null, true);
                }
                if(resourceId != null){
                    isScanDisabled = isScanDisabled(resourceId);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isScanDisabled;
    }

    /**
     * True only when the resource's state details contain an isscanenabled key that is false. A
     * missing key, a missing state or any error gives false.
     */
    public boolean isScanDisabled(Long resourceId){
        Boolean isScanDisabled = false;
        try{
            if(resourceId != null){
                Long stateId = AssetUtil.getInstance().getResourceStateId(resourceId);
                if (stateId != null) {
                    JSONObject json = ResourceStateInfoUtil.getInstance().getResourceStateDetails(stateId);
                    if (json.has("ISSCANENABLED".toLowerCase())) {
                        isScanDisabled = !json.optBoolean("ISSCANENABLED".toLowerCase());
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isScanDisabled;
    }

    /**
     * Checks the resource name, then the first address of the first NetworkInfo row, then SYSNAME.
     * SYSNAME is checked only when a NetworkInfo table is present.
     */
    public boolean isExcludeFromScan(DataObject dObject) throws Exception {
        if (dObject != null && dObject.containsTable("Resources")) {
            Row sysInfoRow = null;
            sysInfoRow = dObject.getFirstRow("Resources");
            String wsName = (String) sysInfoRow.get("RESOURCENAME");

            if (wsName != null && isExcludeFromScan(wsName)) {
                return true;
            }

        }
        if (dObject != null && dObject.containsTable("NetworkInfo")) {
            Row netInfoRow = null;
            netInfoRow = dObject.getFirstRow("NetworkInfo");
            String wsName = (String) netInfoRow.get("IPADDRESS");
            // IPADDRESS may hold several comma-separated addresses; only the first is checked.
            if (wsName != null && isExcludeFromScan(wsName.split(",")[0])) {
                return true;
            }

            if (dObject != null && dObject.containsTable("Resources")) {
                Row sysInfoRow = null;
                sysInfoRow = dObject.getFirstRow("Resources");
                wsName = (String) sysInfoRow.get("SYSNAME");

                if (wsName != null && isExcludeFromScan(wsName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes the ExcludeDevice table match a comma-separated list: entries missing from the table
     * are added, and table entries missing from the list are deleted. With {a,b} stored and "b,c"
     * given, c is added and a deleted. Each change is logged to the system log.
     */
    public void addExcluedDeviceList(String excludeListString, Long currentLoginId) throws Exception
    {

        DataObject excludeDeviceDO = ResourcesUtil.getInstance().constructDataObject();
        Long currentTime = System.currentTimeMillis();
        if (excludeListString != null)
        {
            String tmp[] = excludeListString.split(",");
            Set<String> setA = new HashSet<String>(Arrays.asList(tmp));
            Set<String> setB = new HashSet<String>();

            Set<String> setInsert = new HashSet<String>();
            Set<String> setDelete = new HashSet<String>();

            DataObject excluedDeviceListDO = DataAccessUtil.getInstance().get("ExcludeDevice", (Criteria)null);
            if (excluedDeviceListDO != null && excluedDeviceListDO.containsTable("ExcludeDevice"))
            {
                Iterator excluedDeviceListRows = excluedDeviceListDO.getRows("ExcludeDevice");
                while (excluedDeviceListRows.hasNext())
                {
                    Row excluedDeviceListRow = (Row) excluedDeviceListRows.next();
                    String excluedDevice = (String) excluedDeviceListRow.get("DEVICENAME");
                    setB.add(excluedDevice);
                }
            }
            // To insert record in DB
            setInsert.addAll(setA);
            // Tokens are not trimmed, so "b, c" yields " c", which is not equal to a stored "c".
            setInsert.removeAll(setB);
            if(!setInsert.isEmpty()) {
                Iterator < String > i = setInsert.iterator();
                while (i.hasNext())
                {
                    String token = (String) i.next();
                    // Empty tokens, as in "a,,b", are not inserted, but an empty token still
                    // counts in the delete comparison.
                    if (token != null && !token.equals(""))
                    {
                        Row excludeDeviceRow = new Row("ExcludeDevice");
                        excludeDeviceRow.set("DEVICENAME", token);
                        excludeDeviceRow.set("USERID", currentLoginId);
                        excludeDeviceRow.set("EXCLUDEDTIME", currentTime);
                        excludeDeviceDO.addRow(excludeDeviceRow);
                    }
                }
                ResourcesUtil.getInstance().add(excludeDeviceDO);
                ServiceDeskUtil.getInstance().populateSystemLog("AESetting", "Scan Exclude",("Added device to Exclude IP/Device list : " + setInsert), "", 2, 1);
            }
            // To delete record from DB
            setDelete.addAll(setB);
            // An empty input string splits into one empty token, so every stored entry is deleted.
            setDelete.removeAll(setA);
            if(!setDelete.isEmpty()) {
                Iterator < String > i = setDelete.iterator();
                while (i.hasNext())
                {
                    String token = (String) i.next();
                    Criteria excludeDeviceDeleteCriteria = new Criteria(new Column("ExcludeDevice", "DEVICENAME"), token, 0);
                    ResourcesUtil.getInstance().delete(excludeDeviceDeleteCriteria);
                }
                ServiceDeskUtil.getInstance().populateSystemLog("AESetting", "Scan Exclude",("Deleted device from Exclude IP/Device list : " + setDelete), "", 2, 3);
            }
        }
    }

    /**
     * Adds the display name of each selected CI as its own ExcludeDevice row. Each add runs
     * separately, so a failing add, logged as a duplicate, does not stop the rest.
     */
    public void handleAddScanExclude(String selectedList[], Long currentLoginId) throws Exception
    {
        Long currentTime = System.currentTimeMillis();
        if (selectedList != null)
        {
            Set<String> setInsert= new HashSet<String>();
            for (int i = 0; i < selectedList.length; i++)
            {
                try
                {
                    DataObject excludeDeviceDO= ResourcesUtil.getInstance().constructDataObject();
                    String token = CMDBUtil.getInstance().getCINameToDisplay(new Long(selectedList[i]));
                    // The name joins the logged set before the add, so the system log lists names
                    // even when their insert failed.
                    setInsert.add(token);
                    Row excludeDeviceRow = new Row("ExcludeDevice");
                    excludeDeviceRow.set("DEVICENAME",token);
                    excludeDeviceRow.set("USERID",currentLoginId);
                    excludeDeviceRow.set("EXCLUDEDTIME", currentTime);
                    excludeDeviceDO.addRow(excludeDeviceRow);
                    ResourcesUtil.getInstance().add(excludeDeviceDO);
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO,"Exclude Duplicate value - {0} " ,e );
                }
            }
            ServiceDeskUtil.getInstance().populateSystemLog("AESetting", "Scan Exclude",("Added device to Exclude IP/Device list : " + setInsert), "", 2, 1);
        }
    }

    /**
     * True when a valid IP lies inside any entry written as "low-high" whose two ends are valid
     * IPs with high not below low. Both ends count as inside. Entries without a '-' are skipped.
     */
    public boolean isIpAddressInRanges(List<String> ranges,String ipAdd) throws Exception
    {
        if(AssetUtil.getInstance().isValidIp(ipAdd) == false)
        {
            return false;
        }
        Iterator <String> rangeIterator =  ranges.iterator();
        while(rangeIterator.hasNext())
        {
            String range = rangeIterator.next();
            String minIp;
            String maxIp;
            // Splits at the first '-' only, so "a-b-c" gives "a" and "b-c", and the second part
            // then fails the IP check.
            List <String> ips = new ArrayList<String>(Arrays.asList(range.split("-",2)));
            if(ips.size()!= 2)
            {
                    continue;
            }
            minIp = ips.get(0);
            maxIp = ips.get(1);
            if(AssetUtil.getInstance().isValidIp(minIp) && AssetUtil.getInstance().isValidIp(maxIp) && compareIPs(maxIp,minIp) && compareIPs(ipAdd, minIp) && (compareIPs(maxIp, ipAdd)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Both arguments must have four numeric parts separated by dots; callers check them with
     * isValidIp first.
     */
    public boolean compareIPs(String ip1, String ip2)
    {
        // return true if the first address is greater than or equal to the second.
        String [] ip1AsArray = ip1.split("\\.");
        String [] ip2AsArray = ip2.split("\\.");
        // Parts are compared as numbers from left to right, and the first unequal part decides. If
        // only the last parts differ, 5 against 12 gives false, and equal addresses give true.
        for(int i=0;i<4;i++)
        {
            int ip1Num = Integer.parseInt(ip1AsArray[i]);
            int ip2Num = Integer.parseInt(ip2AsArray[i]);
            if(ip1Num > ip2Num)
            {
                return true;
            }
            if(ip1Num < ip2Num)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads ExcludeVirtualMachines.xml from conf/Asset once, taking the first attribute of each
     * virtualMachine element. A missing or broken file leaves the set empty and is not retried.
     */
    private boolean isInVMExcludeList(String vmHostName, String vmName, String vmIPAddress){
        logger.log(Level.INFO, "is In isInVMExcludeList:");
        if(excludedVms == null){
            logger.log(Level.INFO, "Loading vmexcludeList");
            excludedVms = new HashSet();
            String fileName = SDDataManager.getInstance().getRootDir()+ "conf" + File.separator + "Asset" + File.separator + "ExcludeVirtualMachines.xml";
            logger.log(Level.INFO, "fileName: " + fileName);
            File file = new File(fileName);
            try (FileInputStream is = new FileInputStream(file)) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(file);
                Element docEle = doc.getDocumentElement();
                NodeList vms = docEle.getElementsByTagName("virtualMachine");
                if(vms != null) {
                    int length = vms.getLength();
                    for (int i = 0; i < length; i++) {
                        Node vm = vms.item(i);
                        logger.log(Level.FINE, "Node Added : " + vm.getAttributes().item(0).getNodeValue());
                        excludedVms.add(vm.getAttributes().item(0).getNodeValue());
                    }
                }                
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while checking for VM in VM Exclude List: " + e.getMessage());
                e.printStackTrace();
            }
        }
        // Matches are exact and case-sensitive, with the host name tried first, then the VM name,
        // then the IP.
        if(excludedVms != null) {
            if (excludedVms.contains(vmHostName)){
                logger.log(Level.INFO, "{0} in vm Exclude List.", vmHostName);    
                return true;
            } else if (excludedVms.contains(vmName)){
                logger.log(Level.INFO, "{0} in vm Exclude List.", vmName);    
                return true;
            } else if (excludedVms.contains(vmIPAddress)) {
                logger.log(Level.INFO, "{0} in vm Exclude List.", vmIPAddress);    
                return true;
            }
        }
        return false;
    }

    /**
     * Returns TOKENID for an exact audit token match, or null when there is none.
     */
    public Long getAuditTokenId(String auditToken) throws Exception {
        SelectQuery query= new SelectQueryImpl(Table.getTable("AuditTokens"));
        query.addSelectColumn(Column.getColumn("AuditTokens", "TOKENID"));
        query.addSelectColumn(Column.getColumn("AuditTokens", "AUDITTOKEN"));
        query.setCriteria(new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditToken, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        if (!dObj.isEmpty()) {
            return (Long)dObj.getFirstRow("AuditTokens").get("TOKENID");
        } else {
            return null;
        }
    }

    /**
     * Stores the network on the given audit token.
     */
    public void updateLastScanForNetwork(Long networkId, Long auditId) throws Exception {

        UpdateQuery upQuery= new UpdateQueryImpl("AuditTokens");
        upQuery.setUpdateColumn("NETWORKID", networkId);
        upQuery.setCriteria(new Criteria(Column.getColumn("AuditTokens", "TOKENID") , auditId, 0));
        DataAccessUtil.getInstance().update(upQuery);

    }

    /**
     * Stores the domain on the given audit token, in the same way as the network variant.
     */
    public void updateLastScanForDomain(Long domainId, Long auditId) throws Exception {
        UpdateQuery upQuery= new UpdateQueryImpl("AuditTokens");
        upQuery.setUpdateColumn("DOMAINID", domainId);
        upQuery.setCriteria(new Criteria(Column.getColumn("AuditTokens", "TOKENID") , auditId, 0));
        DataAccessUtil.getInstance().update(upQuery);
    }

    /**
     * Inserts an audit token marked IN_PROGRESS, with a zero total count and the current time as
     * start. Returns the TOKENID generated on insert.
     */
    public Long registerAuditToken(String auditToken, Long scanTypeId, String description) throws Exception {
        logger.log(Level.INFO, "Registering new scan with audit token: " + auditToken);
        Row atRow = new Row("AuditTokens");
        atRow.set("AUDITTOKEN", auditToken);
        atRow.set("SCANSTARTTIME", new Timestamp(System.currentTimeMillis()));
        atRow.set("DESCRIPTION", description);
        atRow.set("SCANTYPEID", scanTypeId);
        atRow.set("TOTALCOUNT", 0L);
        atRow.set("DISCOVERY_STATUS", "IN_PROGRESS");
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(atRow);
        dob = DataAccessUtil.getInstance().add(dob);
        return (Long)dob.getFirstRow("AuditTokens").get("TOKENID");
    }

    /**
     * Among IN_PROGRESS tokens for the network, returns the one with the latest SCANSTARTTIME, or
     * null when there is none.
     */
    public Long getLatestRunningScanForNetwork(Long networkId) throws Exception {
        SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AuditTokens"));
        selQuery.addSelectColumn(Column.getColumn("AuditTokens", "TOKENID"));
        selQuery.addSelectColumn(Column.getColumn("AuditTokens", "SCANSTARTTIME"));
        Criteria c = new Criteria(Column.getColumn("AuditTokens", "NETWORKID"), networkId, 0);
        c = c.and(new Criteria(Column.getColumn("AuditTokens", "DISCOVERY_STATUS"), "IN_PROGRESS", 0));
        selQuery.setCriteria(c);
        DataObject dObj = DataAccessUtil.getInstance().get(selQuery);
        Timestamp lowestTimestamp = new Timestamp(0);
        Long auditId = null;
        if (dObj.containsTable("AuditTokens")) {
            Iterator<Row> rowiter = dObj.getRows("AuditTokens");
            while (rowiter.hasNext()) {
                Row currRow = rowiter.next();
                Timestamp currTs = (Timestamp) currRow.get("SCANSTARTTIME");
                // A strict comparison keeps the first row read among equal start times. A start
                // time at the epoch itself never replaces the initial value.
                if (currTs.after(lowestTimestamp)) {
                    lowestTimestamp = currTs;
                    auditId = (Long) currRow.get("TOKENID");
                }
            }
            return auditId;
        } else {
            return null;
        }
    }
}
