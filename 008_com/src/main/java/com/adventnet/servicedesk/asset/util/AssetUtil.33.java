package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {

    private static Logger logger;

    /**
     * Counts distinct resources filtered on ResourceType.TYPE against "Software" and, when state
     * is not null, on the exact state description. A null state counts every state.
     */
    public int getResourcesCountByState(String state) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));

        String[] resourceStateId = {"RESOURCESTATEID"};
        Join resourceJoin = new Join("Resources", "ResourceState", resourceStateId, resourceStateId, 1);
        sql.addJoin(resourceJoin);
        String[] componentId = {"COMPONENTID"};
        Join join_CompDef = new Join("Resources", "ComponentDefinition", componentId, componentId, 1);
        sql.addJoin(join_CompDef);
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join join_CompType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 1);
        sql.addJoin(join_CompType);
        String[] resourceTypeId = {"RESOURCETYPEID"};
        Join join_TypeCatg = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1);
        sql.addJoin(join_TypeCatg);

        Range range = new Range(1, 0);
        sql.setRange(range);

        Column c = Column.getColumn("Resources", "RESOURCEID");
        c = c.distinct();
        c = c.count();
        c.setColumnName("ResourceCount");
        sql.addSelectColumn(c);

        Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Software", 1);
        if (state != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "STATEDESC"), state, 0));
        }
        sql.setCriteria(criteria);
        // Under restricted access only the current user's sites are counted.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
            ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
        }
        Integer resourceCount = new Integer(0);
        CVTableModel cvModel1 = AssetSelectQueryUtil.getInstance().getCVModel(sql);
        Hashtable htTable1 = new Hashtable();
        int rowCount1 = cvModel1.getRowCount();

        // The count is read from the column named ResourceCount. With no rows the result stays 0.
        // A null value there would fail when unboxed at return.
        for (int i = 0; i < rowCount1; i++) {
            HashMap row = (HashMap) cvModel1.getRow(i);
            Set set1 = row.entrySet();
            Iterator it1 = set1.iterator();
            while (it1.hasNext()) {
                Map.Entry entry1 = (Map.Entry) it1.next();
                Column theCol1 = (Column) entry1.getKey();
                String colName = theCol1.getColumnName();
                if (colName.equals("ResourceCount")) {
                    resourceCount = (Integer) row.get(theCol1);
                }
            }
        }
        return resourceCount;
    }

    /**
     * Counts distinct resources by comparing lease ENDTIME with the start of today. Under
     * restricted access the count covers only the current user's sites.
     */
    public int getLeaseExpiredAssets() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        String[] columns = {"RESOURCEID"};
        sq.addJoin(new Join("Resources", "ResourceLease", columns, columns, 1));
        sq.addJoin(new Join("Resources", "ResourceOwner", columns, columns, 1));
        String[] userid1 = {"USERID"};
        String[] userid2 = {"USER_ID"};

        // Sets the time to midnight today in the JVM's local zone. Milliseconds are not cleared,
        // so at 14:37:22.458 the value becomes 00:00:00.458.
        Date now = new Date();
        now.setHours(0);
        now.setMinutes(0);
        now.setSeconds(0);
        long todaysTime = now.getTime();
        Criteria criteria = new Criteria(Column.getColumn("ResourceLease", "ENDTIME"), new Long(todaysTime), 7);
        sq.setCriteria(criteria);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteTables(sq, "RESOURCEID", "Resources");
            ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
        }
        Range range = new Range(1, 0);
        sq.setRange(range);

        Column c = Column.getColumn("Resources", "RESOURCEID");
        c = c.distinct();
        c = c.count();
        c.setColumnName("LeasedAssetsCount");
        sq.addSelectColumn(c);

        Integer leasedAssetsCount = new Integer(0);
        CVTableModel cvModel1 = AssetSelectQueryUtil.getInstance().getCVModel(sq);
        Hashtable htTable1 = new Hashtable();
        int rowCount1 = cvModel1.getRowCount();

        // Same read as in getResourcesCountByState: 0 with no rows, and the value must be a
        // non-null Integer.
        for (int i = 0; i < rowCount1; i++) {
            HashMap row = (HashMap) cvModel1.getRow(i);
            Set set1 = row.entrySet();
            Iterator it1 = set1.iterator();
            while (it1.hasNext()) {
                Map.Entry entry1 = (Map.Entry) it1.next();
                Column theCol1 = (Column) entry1.getKey();
                String colName = theCol1.getColumnName();
                if (colName.equals("LeasedAssetsCount")) {
                    leasedAssetsCount = (Integer) row.get(theCol1);
                }
            }
        }
        return leasedAssetsCount;
    }

    /**
     * Marks the workstation as having no agent when the agent software is absent from its
     * SoftwareInfo, clearing ISAGENTINSTALLED, AGENTPORT and AGENTVERSION. It never sets the flag
     * to true. A null wsId, or an agent missing from SoftwareList, changes nothing.
     */
    public void updateAgentInstallationStatus(Long wsId) throws Exception {
        try {
            if (wsId != null) {
                List tableNames = new ArrayList();
                tableNames.add("SoftwareList");
                // The cached name-to-id table is tried first, and the database is queried only
                // when the cache has no id.
                Hashtable softwareHash = (Hashtable) CacheManager.getCacheRepository().getFromCache("Software_List", tableNames, true);
                Long swId = null;
                if (softwareHash != null) {
                    swId = (Long) (softwareHash.get("CalvoDex AssetExplorer Agent"));
                }
                if (swId == null) {
                    swId = (Long) DBUtilities.getInstance().getResultObject("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), "CalvoDex AssetExplorer Agent", 0, false), "SOFTWAREID");
                }
                if (swId != null) {
                    Criteria swcri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), swId, 0);
                    swcri = swcri.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), wsId, 0));
                    DataObject swDO = DataAccessUtil.getInstance().get("SoftwareInfo", swcri);
                    UpdateQuery uq = new UpdateQueryImpl("SystemInfo");
                    uq.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, 0));
                    if (swDO == null || swDO.isEmpty()) {
                        uq.setUpdateColumn("ISAGENTINSTALLED", Boolean.FALSE);
                        uq.setUpdateColumn("AGENTPORT", null);
                        ResourcesUtil.getInstance().getPersistenceLite().update(uq);
                        UpdateQuery uq1 = new UpdateQueryImpl("AgentInfo");
                        uq1.setCriteria(new Criteria(Column.getColumn("AgentInfo", "WORKSTATIONID"), wsId, 0));
                        uq1.setUpdateColumn("AGENTVERSION", null);
                        ResourcesUtil.getInstance().update(uq1);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating agent installation status.");
            throw e;
        }
    }

    /**
     * Returns true for a null wsId, and a null, empty or "-" OS name counts as Windows. Matching
     * is a case-insensitive substring test: "Microsoft Windows Server" gives false, "Ubuntu Linux"
     * gives true.
     */
    public boolean isNonWindowOS(Long wsId) throws Exception {
        boolean res = true;
        if (wsId != null) {
            String os = (String) DBUtilities.getInstance().getResultObject("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), wsId, 0), "OSNAME");
            if (os == null || "".equals(os) || "-".equals(os) || os.toLowerCase().indexOf("microsoft") != -1 || os.toLowerCase().indexOf("windows") != -1) {
                res = false;
            }
        }
        return res;

    }

    /**
     * Uses an exact string match against the configured version, so "6.1" and "6.1.0" differ. A
     * missing agent version or configured version gives false.
     */
    public boolean isAgentInLatestVersion(Long wsId) throws Exception {
        boolean res = false;
        if (wsId != null) {
            String agentVersion = (String) DBUtilities.getInstance().getResultObject("AgentInfo", new Criteria(Column.getColumn("AgentInfo", "WORKSTATIONID"), wsId, 0, false), "AGENTVERSION");
            String latestAgentVersion = (String) DBUtilities.getInstance().getResultObject("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AGENTVERSION", 0, false), "PARAMVALUE");
            if (agentVersion != null && latestAgentVersion != null && agentVersion.equals(latestAgentVersion)) {
                res = true;
            }
        }
        return res;
    }

    public Hashtable getAllManagedSW() throws Exception {
        return getAllManagedSW(null);
    }

    /**
     * Maps SOFTWAREID to SOFTWARENAME for all SoftwareList rows, or only those of one CI type when
     * ciTypeId is not null. No software type filter is applied. A null name would make
     * Hashtable.put throw.
     */
    public Hashtable getAllManagedSW(Long ciTypeId) throws Exception {
        Hashtable swHt = new Hashtable();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
        String[] swTypeId = {"SOFTWARETYPEID"};
        Join join = new Join("SoftwareList", "SoftwareType", swTypeId, swTypeId, 2);
        sqImpl.addJoin(join);

        if (ciTypeId != null) {
            Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "CITYPEID"), ciTypeId, 0);
            sqImpl.setCriteria(criteria);
        }
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "*"));
        DataObject softwareDO = DataAccessUtil.getInstance().get(sqImpl);

        if (softwareDO.containsTable("SoftwareList")) {
            Iterator swListRows = softwareDO.getRows("SoftwareList");
            while (swListRows.hasNext()) {
                Row swListRow = (Row) swListRows.next();
                Long swId = (Long) swListRow.get("SOFTWAREID");
                String software = (String) swListRow.get("SOFTWARENAME");
                swHt.put(swId, software);
            }
        }
        return swHt;
    }

    /**
     * Creates or updates the CI for a resource, then adds a CI for each of its software entries.
     * Operation "add" creates; any other value takes the update path. A Resources row must come
     * from dObject or resRow, otherwise the get below fails.
     */
    private void handleCIInfo(String operation, DataObject dObject, DataObject scannedDO, Vector addedSWList, Row resRow, Long ciTypeId, String siteIdStr) throws Exception {
        AddCIForm form = new AddCIForm();

        Row resourceRow = null;
        if (dObject.containsTable("Resources")) {
            resourceRow = dObject.getFirstRow("Resources");
        }
        // Fall back to the given resource row when the data object holds none
        if (resourceRow == null && resRow != null) {
            resourceRow = resRow;
        }

        Long componentId = (Long) resourceRow.get("COMPONENTID");

        String resourceName = (String) resourceRow.get("RESOURCENAME");

        form.setCiName(resourceName);

        Object resourceId = resourceRow.get("RESOURCEID");

        boolean isServer = false;
        // When SystemInfo is present, ISSERVER must hold a value, because it is unboxed into a
        // boolean.
        if (scannedDO != null && scannedDO.containsTable("SystemInfo")) {
            Row siRow = scannedDO.getFirstRow("SystemInfo");
            isServer = (Boolean) siRow.get("ISSERVER");
        }

        Long componentTypeId = null;
        // A server is typed by the edited "Server" product type instead of by its own component.
        if (isServer) {
            componentTypeId = getComponentTypeId(getEditedProductType("Server"));
        } else {
            componentTypeId = getComponentTypeId(componentId);
        }

        Object workstationCIID = null;

        if (operation.equals("add")) {
            // add new CI
            if (ciTypeId == null) {
                ciTypeId = getMappedCITypedForComponent(componentTypeId, dObject, null);
            }
            form.setCiTypeId(ciTypeId.toString());
            if (siteIdStr != null) {
                form.setCiSite(siteIdStr);
            }
            dObject = CMDBUtil.getInstance().handleAddCI(form, dObject, true);
            workstationCIID = dObject.getFirstValue("CI", "CIID");
        } else {
            // update details
            workstationCIID = resourceRow.get("CIID");
            Long oldCiTypeId = CMDBUtil.getInstance().getCITypeId((Long) resourceRow.get("CIID"));
            ciTypeId = getMappedCITypedForComponent(componentTypeId, scannedDO, oldCiTypeId);
            form.setCiTypeId(ciTypeId.toString());
            form.setCiId(workstationCIID.toString());
            Long siteId = getSiteId(workstationCIID);
            if (siteId != null) {
                form.setCiSite(siteId.toString());
            }
            dObject = CMDBUtil.getInstance().updateCIDetails(form, dObject, true);
        }
        // Create software CIs for a newly added CI or for newly added software.
        boolean addSWCI = false;
        if (dObject.containsTable("SoftwareInfo") && operation.equals("add")) {
            addSWCI = true;
        }
        // Only the exact string "update" adds software CIs here, so other non-add operations
        // update the CI alone.
        if (addedSWList != null && addedSWList.size() > 0 && operation.equals("update")) {
            addSWCI = true;
        }

        if (addSWCI) {
            DataObject allSoftwareDO = getAllSoftware();

            // Rows are filtered on CITYPEID against null, and swCITypeId.toString() below relies
            // on these rows carrying a type.
            Criteria swCriteria = new Criteria(new Column("SoftwareList", "CITYPEID"), null, 1);
            Iterator ciTypeMappedSoftware = allSoftwareDO.getRows("SoftwareList", swCriteria);
            while (ciTypeMappedSoftware.hasNext()) {
                Row swRow = (Row) ciTypeMappedSoftware.next();

                String swName = (String) swRow.get("SOFTWARENAME");
                Long swCITypeId = (Long) swRow.get("CITYPEID");
                Long softwareId = (Long) swRow.get("SOFTWAREID");

                Criteria swInfoCriteria = new Criteria(new Column("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
                // getRow yields a single row, so each software gets at most one CI per call.
                Row swInfoRow = dObject.getRow("SoftwareInfo", swInfoCriteria);

                // Software with no SoftwareInfo row in dObject is skipped. The new CI is named
                // "name (resource)", for example "Editor (WS-12)". Its id is written back to the
                // SoftwareInfo row before cidObject is merged into dObject.
                if (swInfoRow != null) {
                    AddCIForm swInsForm = new AddCIForm();
                    swInsForm.setCiName(swName + " (" + resourceName + ")");
                    swInsForm.setCiTypeId(swCITypeId.toString());
                    if (siteIdStr != null) {
                        swInsForm.setCiSite(siteIdStr);
                    }
                    HashMap swInsMap = new HashMap();
                    swInsMap.put("isSWIns", "true");
                    swInsMap.put("CI_SoftwareInfo_SOFTWAREID", softwareId.toString());
                    swInsMap.put("SWWorkstationId", resourceId);
                    swInsMap.put("SWWorkstationCIID", workstationCIID);
                    swInsMap.put("SWWorkstationCITypeId", ciTypeId);
                    swInsMap.put("SoftwareInfoAdded", "true");
                    swInsForm.setAllCIDataHash(swInsMap);

                    DataObject cidObject = CMDBUtil.getInstance().handleAddCI(swInsForm, null, true);
                    Object swCIID = cidObject.getFirstValue("CI", "CIID");
                    swInfoRow.set("CIID", swCIID);
                    dObject.updateRow(swInfoRow);
                    dObject.merge(cidObject);
                }
            }
        }
    }

    /**
     * Logs the site at INFO on every call.
     */
    public Long getSiteId(Object ciId) throws Exception {
        Long siteId = (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, 0), "SITEID");
        logger.log(Level.INFO, "siteId set as :" + siteId);
        return siteId;
    }

    /**
     * Picks the CI type for a component type. Discovery rules for productTypeId are matched
     * against basicData, and ciType_Id is the CI's current type (null for a new CI). Later steps
     * choose between the discovered and current types, fall back to the component type's own
     * mapping when neither exists, and swap a hidden result for a visible parent.
     */
    public Long getMappedCITypedForComponent(Long productTypeId, DataObject basicData, Long ciType_Id) throws Exception {

        Long citypeId = null;
        logger.log(Level.INFO, "Inside getMappedCITypedForComponent : {0}", new Object[]{productTypeId});
        DataObject discoveryRulesDO = getAllDiscoveryRules();

        Criteria c = new Criteria(Column.getColumn("DiscoveryRules", "COMPONENTTYPEID"), productTypeId, 0);
        Iterator itr = discoveryRulesDO.getRows("DiscoveryRules", c);
        // Each matching rule overwrites citypeId, so when several rules match, the last one in row
        // order wins.
        while (itr.hasNext()) {
            Row ruleRow = (Row) itr.next();
            String criteriaColumn = (String) ruleRow.get("CRITERIACOLUMN");
            String criteriaTable = (String) ruleRow.get("CRITERIATABLE");
            String criteriaValue = (String) ruleRow.get("CRITERIAVALUE");
            Long ciTypeId = (Long) ruleRow.get("CITYPEID");
            logger.log(Level.FINE, "Inside getMappedCITypedForComponent  tableName : {0}", new Object[]{criteriaTable});
            if (basicData.containsTable(criteriaTable)) {
                // The rule value is wrapped in asterisks, so it matches wherever it appears in the
                // scanned column.
                c = new Criteria(Column.getColumn(criteriaTable, criteriaColumn), "*" + criteriaValue + "*", 2, false);
                logger.log(Level.FINE, "Inside getMappedCITypedForComponent  dataValue : {0}", new Object[]{c.toString()});

                Object dataValue = basicData.getValue(criteriaTable, criteriaColumn, c);
                logger.log(Level.FINE, "Inside getMappedCITypedForComponent  dataValue : {0}", new Object[]{dataValue});
                if (dataValue != null) {
                    citypeId = ciTypeId;
                }
            }
        }

        if (ciType_Id != null) {
            if (citypeId != ciType_Id) {
                Long ciType_childLevel = CMDBUtil.getInstance().getChildLevelForCITypeID(ciType_Id);
                Long current_ciTypeId = CMDBUtil.getInstance().getParentTypeIdForCITypeID(ciType_Id);
                // Walks up from the current type's parent. If the discovered type is one of its
                // ancestors, the current, more specific type is kept. The walk ends at a level-1
                // type, a missing parent or a missing level.
                while (true) {
                    if ((ciType_childLevel != 1) && (current_ciTypeId != null) && (ciType_childLevel != null)) {
                        if (current_ciTypeId.equals(citypeId)) {
                            citypeId = ciType_Id;
                            break;
                        }
                        ciType_childLevel = CMDBUtil.getInstance().getChildLevelForCITypeID(current_ciTypeId);
                        current_ciTypeId = CMDBUtil.getInstance().getParentTypeIdForCITypeID(current_ciTypeId);
                    } else {
                        break;
                    }
                }
            }
        }

        if (citypeId == null && ciType_Id != null) {
            citypeId = ciType_Id;
        }

        // The current type wins unless both types are defaults and the current one is OS based or
        // an ancestor of an OS-based type. In that case the discovered type replaces it, so a scan
        // can refine a generic default type.
        if (citypeId != null && ciType_Id != null) {
            if (CMDBUtil.getInstance().isDefaultCIType(ciType_Id) && CMDBUtil.getInstance().isDefaultCIType(citypeId)
                    && (isOSBasedCIType(ciType_Id) || isParentOfAnOSBasedCIType(ciType_Id))) {
                /*
                 * Both CI types are default ones and the existing CI type
                 * ciType_Id is OS based or a parent of an OS based type:
                 * keep the discovered CI type.
                 */
            } else {
                citypeId = ciType_Id;
            }
        }

        if (citypeId == null && ciType_Id == null) {
            CMDBUtil.getInstance();
            citypeId = CMDBUtil.getCITypeIdForComponentTypeID(productTypeId);
        }

        // Applies to every result, including one taken from the current CI.
        if (CMDBUtil.getInstance().isCITypeHidden(citypeId)) {
            citypeId = CMDBUtil.getInstance().getVisibleParentCIType(citypeId);
        }

        return citypeId;
    }

    /**
     * True when ciType is a strict ancestor of some rule's CI type, root included. For a rule type
     * at level 3 the list holds its level-2 and level-1 ancestors, and a rule type at level 1 adds
     * nothing. With no rules the result is false.
     */
    private boolean isParentOfAnOSBasedCIType(Long ciType) throws Exception {
        DataObject discoveryRulesDO = getAllDiscoveryRules();

        Iterator iter = discoveryRulesDO.getRows("DiscoveryRules");

        while (iter.hasNext()) {
            Row discoveryRow = (Row) iter.next();
            Long ciTypeId = (Long) discoveryRow.get("CITYPEID");
            ArrayList<Long> ciTypesList = new ArrayList<>();

            Long ciType_childLevel = CMDBUtil.getInstance().getChildLevelForCITypeID(ciTypeId);
            Long current_ciTypeId = CMDBUtil.getInstance().getParentTypeIdForCITypeID(ciTypeId);
            while (ciType_childLevel != null && ciType_childLevel > 1) {
                ciTypesList.add(current_ciTypeId);
                ciType_childLevel = CMDBUtil.getInstance().getChildLevelForCITypeID(current_ciTypeId);
                current_ciTypeId = CMDBUtil.getInstance().getParentTypeIdForCITypeID(current_ciTypeId);
            }

            if (ciTypesList.contains(ciType)) {
                return true;
            }

        }
        return false;
    }

    /**
     * True when a discovery rule maps to ciType or one of its ancestors above level 1. For a
     * level-4 type the list holds that type and its level-3 and level-2 ancestors, and the level-1
     * root is left out. The level lookup must not return null, because the loop unboxes it.
     */
    private boolean isOSBasedCIType(Long ciType) throws Exception {
        DataObject discoveryRulesDO = getAllDiscoveryRules();

        ArrayList<Long> ciTypesList = new ArrayList<>();
        ciTypesList.add(ciType);
        Long ciType_childLevel = CMDBUtil.getInstance().getChildLevelForCITypeID(ciType);
        Long current_ciTypeId = CMDBUtil.getInstance().getParentTypeIdForCITypeID(ciType);
        while (ciType_childLevel > 2l) {
            ciTypesList.add(current_ciTypeId);
            ciType_childLevel = CMDBUtil.getInstance().getChildLevelForCITypeID(current_ciTypeId);
            current_ciTypeId = CMDBUtil.getInstance().getParentTypeIdForCITypeID(current_ciTypeId);
        }
        Row discoveryRow = discoveryRulesDO.getRow("DiscoveryRules",
                new Criteria(Column.getColumn("DiscoveryRules", "CITYPEID"), ciTypesList.toArray(), 8));
        if (discoveryRow == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns only software whose type is "Managed", with the id, name and manufacturer columns.
     */
    public DataObject getManagedSoftware() throws Exception {
        // Get all Managed software
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SoftwareList"));
        String[] swlId = {"SOFTWAREID"};
        String[] swTypeId = {"SOFTWARETYPEID"};
        Join j1 = new Join("SoftwareList", "SoftwareType", swTypeId, swTypeId, 1);
        sq.addJoin(j1);
        Criteria wsCrit = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", 0);
        sq.setCriteria(wsCrit);
        sq.addSelectColumn(new Column("SoftwareList", "SOFTWAREID"));
        sq.addSelectColumn(new Column("SoftwareList", "SOFTWARENAME"));
        sq.addSelectColumn(new Column("SoftwareList", "SWMANUFACTURERID"));
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Returns null for a null swID.
     */
    public static String getSwCIType(Long swID) throws Exception {
        String ciTypeName = null;
        if (swID != null) {
            Long ciTypeId = (Long) DBUtilities.getInstance().getResultObject("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swID, 0), "CITYPEID");
            ciTypeName = CMDBUtil.getInstance().getCIType(ciTypeId);
        }
        return ciTypeName;

    }

}
