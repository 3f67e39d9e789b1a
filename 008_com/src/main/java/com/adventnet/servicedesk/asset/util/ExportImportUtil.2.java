package com.adventnet.servicedesk.asset.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportImportUtil {

    private static Logger logger;

    /**
     * Writes one scandata_domainInfo.xml file and then one scandata_workstation_<id>.xml file per
     * batch of up to 25 SystemInfo rows into the given directory. Any query or write failure
     * aborts the export, and files already written stay on disk.
     */
    public void exportWorkstations(String directory) throws Exception {
        System.out.println("exportWorkstations called");
        long currentTime = System.currentTimeMillis();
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
        // Left joins keep domains that have no organizational units, and units that have no
        // relation rows, so every DomainInfo row is exported.
        DataObject domainDO = DataAccessUtil.getInstance().get(sqImpl_domain);
        //Adding Site to DomainDO
        Criteria serverConfigCriteria = new Criteria(new Column("ServerConfiguration","SERVERPARAMETER"),"Site",0);
        // Site rows are merged before the emptiness check, so a Site row alone is enough to
        // produce the domain file.
        DataObject serverConfigDO = DataAccessUtil.getInstance().get("ServerConfiguration", serverConfigCriteria);
        if(!serverConfigDO.isEmpty()){
            domainDO.merge(serverConfigDO);
        }
        // With no domains and no Site row, no domain file is written at all.
        if (!domainDO.isEmpty()) {
            domainDO = removeAllUnwantedCharacters(domainDO);
            Do2XmlConverter.transform(domainDO, new FileOutputStream(directory + File.separator + "scandata_domainInfo.xml"), "scandata_domainInfo", false, null, true, "UTF-8");
        }
        // A null criteria fetches every SystemInfo row, and the batching below relies on this full
        // list.
        DataObject systemInfoDO = DataAccessUtil.getInstance().get("SystemInfo", (Criteria) null);

        // With no SystemInfo rows, the table is absent and no workstation file is written.
        if (systemInfoDO.containsTable("SystemInfo")) {
            int totalRowsCount = systemInfoDO.size("SystemInfo");
            int totalCount = 0;
            int count = 0;
            // Workstations are exported in batches of 25, one XML file per batch
            Long[] wsIdArray = new Long[25];
            Iterator systemInfoRows = systemInfoDO.getRows("SystemInfo");
            while (systemInfoRows.hasNext()) {
                Row systemInfoRow = (Row) systemInfoRows.next();
                Long wsId = (Long) systemInfoRow.get("WORKSTATIONID");
                // count is reset to 0 after every flush, so at this point it ranges from 0 to 24.
                if(count < 25)
                    wsIdArray[count] = wsId;
                count++;
                totalCount++;
                // A batch is flushed when it is full or when the last row has been read. For
                // example, 60 rows give three files: after rows 25 and 50 with 25 ids each, and
                // after row 60 with 10 ids. In that last batch the remaining 15 slots stay null.
                if (count == 25 || totalCount == totalRowsCount) {
                    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    String[] workstationId = {"WORKSTATIONID"};
                    Join join = new Join("SystemInfo", "SystemInfoDomain", workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(join);
                    String[] domainId = {"DOMAINID"};
                    Join domainJoin = new Join("SystemInfoDomain", "DomainInfo", domainId, domainId, Join.LEFT_JOIN);
                    sqImpl.addJoin(domainJoin);
                    String[] resourceId = {"RESOURCEID"};
                    // Resources is matched on RESOURCEID equal to the workstation id, not on a
                    // WORKSTATIONID column.
                    Join resourceJoin = new Join("SystemInfo", "Resources", workstationId, resourceId, Join.LEFT_JOIN);
                    sqImpl.addJoin(resourceJoin);
                    String[] componentId = {"COMPONENTID"};
                    Join compDefJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
                    sqImpl.addJoin(compDefJoin);
                    String[] componentComputerId = {"COMPONENTID"};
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
                    // This criteria is shared by every SystemInfo-based query in the batch, so all
                    // of them are limited to the same ids.
                    Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsIdArray, QueryConstants.IN);
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);

                    // Left-joining many one-to-many child tables from one SystemInfo row
                    // multiplies result rows: 4 memory modules and 3 network cards already give 12
                    // rows. Child tables are therefore fetched in several narrower queries, and
                    // the results are merged into scanDO.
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

                    // DriveInfo, HardDiskInfo and PhysicalDriveInfo carry WORKSTATIONID
                    // themselves, so they are filtered directly on that column without a join.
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
                    String[] typeId = {"SERVERTYPEID"};
                    String[] serverTypeId = {"TYPEID"};
                    // VMHosts.SERVERTYPEID is matched against VMServerTypes.TYPEID, not against a
                    // column of the same name.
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
                    logger.log(Level.INFO, "DEBUG : vminfo select query - {0}", RelationalAPI.getInstance().getSelectSQL(sqImpl));
                    DataObject scanDO_hw3 = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(scanDO_hw3);


                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    // ADOrganizationalUnits is reached here through SystemADOUInfo, so only units
                    // linked to workstations in this batch are included. The domain file carries
                    // the full set.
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

                    // SoftwareList is also selected by the hotfix query below, reached through
                    // HotFixSoftwareInfo. Both results are merged into scanDO.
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
                    // Usage and installation key rows hang off SOFTWAREINFOID, not WORKSTATIONID,
                    // so they are joined through SoftwareInfo. MaxUsedSwInfo is joined through
                    // WmiSWUsageInfo.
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

                    // Hotfixes are chained SystemHotFixInfo -> HotFixList -> HotFixSoftwareInfo ->
                    // SoftwareList, and every link is a left join, so a hotfix without software
                    // rows is still exported.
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
                    sqImpl2.addJoin(auditHistoryJoin);
                    String[] auditid = {"AUDITID"};
                    String[] last_auditid = {"LAST_AUDITID"};
                    // LastAuditInfo.LAST_AUDITID points to AuditHistory.AUDITID, so only each
                    // workstation's latest audit is fetched. Only AuditHistory columns are
                    // selected.
                    Join hwAuditHistoryJoin = new Join("LastAuditInfo","AuditHistory",last_auditid,auditid,Join.LEFT_JOIN);
                    sqImpl2.addJoin(hwAuditHistoryJoin);
                    sqImpl2.addSelectColumn(Column.getColumn("AuditHistory", "*"));
                    sqImpl2.setCriteria(criteria);
                    DataObject scanDO2 = DataAccessUtil.getInstance().get(sqImpl2);
                    scanDO.merge(scanDO2);

                    scanDO = removeAllUnwantedCharacters(scanDO);
                    // The file and root element are named after wsId, which is the id of the last
                    // row in the batch, not the first. For example, a batch holding ids 101..125
                    // is written as scandata_workstation_125.xml.
                    Do2XmlConverter.transform(scanDO, new FileOutputStream(directory + File.separator + "scandata_workstation_" + wsId + ".xml"), "scandata_workstation_" + wsId, false, null, true, "UTF-8");
                    count = 0;
                    // Each batch gets a fresh array, so ids from the previous batch never reach
                    // the next query.
                    wsIdArray = new Long[25];
                }
            }
        }
        // The elapsed time is printed in milliseconds.
        System.out.println("Time taken to export workstations " + (System.currentTimeMillis() - currentTime));
    }
}
