package com.adventnet.servicedesk.asset.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

// Builds asset-related select queries and custom view models: contracts, asset counts,
// workstations, installed software and global asset views.
public class AssetSelectQueryUtil {
    private static AssetSelectQueryUtil util;
    private Logger logger = Logger.getLogger(AssetSelectQueryUtil.class.getName());

    private AssetSelectQueryUtil() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AssetSelectQueryUtil getInstance() throws Exception {
        if (util == null) {
            util = new AssetSelectQueryUtil();
        }
        return util;
    }

    public CVTableModel getCVModel(String task) throws Exception {
        SelectQuery sqImpl = getSelectQuery(task);
        CVTableModel model = this.getCVModel(sqImpl);
        return model;
    }

    public CVTableModel get_CV_Model_For_WS_Count_Domain() throws Exception {
        SelectQuery sq = this.getCVModelForWSCount();
        // The count query carries no range of its own, so size 50 is set here before the model is
        // built.
        setRange(sq, 50);
        CVTableModel model = this.getCVModel(sq);
        return model;
    }


    public CVTableModel get_CV_Model_For_Asset_Count_ProductType() throws Exception {
        SelectQuery sq = this.getCVModelForAssetCount();
        // Same range size as the domain workstation count.
        setRange(sq, 50);
        CVTableModel model = this.getCVModel(sq);
        return model;
    }

    private SelectQuery getContractSelectQuery() throws Exception {
        // Select * from MaintenanceContract
        Table tb = Table.getTable("MaintenanceContract");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

        //Range
        Range range = new Range(1, 25);
        sqImpl.setRange(range);

        // SDOrganization
        String[] baseTableColumns1 = {"MAINTENANCEVENDOR"};
        String[] referencedTableColumns1 = {"ORG_ID"};
        Join join_sla1_pri1 = new Join("MaintenanceContract", "SDOrganization", baseTableColumns1, referencedTableColumns1, 1);
        sqImpl.addJoin(join_sla1_pri1);

        // ContractStatus
        String[] baseTableColumns2 = {"STATUSID"};
        String[] referencedTableColumns2 = {"STATUSID"};
        Join join_sla1_pri2 = new Join("MaintenanceContract", "ContractStatus", baseTableColumns2, referencedTableColumns2, 1);
        sqImpl.addJoin(join_sla1_pri2);

        String[] baseTableColumns3 = {"CONTRACTID"};
        String[] referencedTableColumns3 = {"CONTRACTID"};

        String[] baseTableColumns4 = {"RESOURCEID"};
        String[] referencedTableColumns4 = {"RESOURCEID"};

        // AaaUser
        String[] baseTableColumns5 = {"CREATEDBY"};
        String[] referencedTableColumns5 = {"USER_ID"};
        Join join_sla1_pri5 = new Join("MaintenanceContract", "AaaUser", baseTableColumns5, referencedTableColumns5, 1);
        sqImpl.addJoin(join_sla1_pri5);

        //Contract_Fields UDF table
        String[] baseTableColumns6 = {"CONTRACTID"};
        String[] referencedTableColumns6 = {"CONTRACTID"};
        Join join_as_udf = new Join("MaintenanceContract", "Contract_Fields", baseTableColumns6, referencedTableColumns6, 1);
        sqImpl.addJoin(join_as_udf);

        // ContractCategory
        String categoryId[] = {"CATEGORYID"};
        // The column name is the same on both sides, so one array serves as both base and
        // referenced columns.
        Join join_as_category = new Join("MaintenanceContract", "ContractCategory", categoryId, categoryId, 1);
        sqImpl.addJoin(join_as_category);

        // Select Columns
        sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract", "CUSTOMCONTRACTID", "CustContractId"));
        sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTNAME", "ContractName"));
        sqImpl.addSelectColumn(Column.getColumn("ContractCategory", "CATEGORYNAME", "ContractType"));
        sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract", "FROMDATE", "FromDate"));
        sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract", "TODATE", "ToDate"));
        sqImpl.addSelectColumn(Column.getColumn("ContractStatus", "STATUSID"));
        sqImpl.addSelectColumn(Column.getColumn("ContractStatus", "STATUSNAME", "Status"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "MaintenanceVendor"));
        sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract", "TOTALPRICE", "Cost"));
        // Selects every column of the Contract_Fields user-defined table, so fields added there
        // appear without code changes.
        sqImpl.addSelectColumn(Column.getColumn("Contract_Fields", "*"));
        sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTID", "ContractId"));
        // Sort Columns
        Column col = Column.getColumn("MaintenanceContract", "TODATE", "ToDate");
        SortColumn sortCol = new SortColumn(col, true);
        sqImpl.addSortColumn(sortCol);
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        RelationalAPI.getInstance().getSelectSQL(qry);

        return qry;
    }

    /**
     * The base contract query sets no criteria, so c becomes its only filter.
     */
    public SelectQuery getContractSelectQuery(Criteria c) throws Exception {
        SelectQuery sq = this.getContractSelectQuery();
        sq.setCriteria(c);
        return sq;
    }

    public SelectQuery getCVModelForAssetCount() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentType"));

        // Same pattern as the workstation count: the id is aggregated because the query groups
        // only by COMPONENTTYPENAME, and the count of Resources rows comes back under the name
        // RESOURCEID.
        Column col1 = Column.getColumn("ComponentType", "COMPONENTTYPEID").maximum();
        col1.setColumnName("COMPONENTTYPEID");
        sq.addSelectColumn(col1);
        sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        Column c = Column.getColumn("Resources", "RESOURCEID");
        c = c.count();
        c.setColumnName("RESOURCEID");
        sq.addSelectColumn(c);
        String[] base = {"COMPONENTTYPEID"};
        String[] derived = {"COMPONENTTYPEID"};
        // Resources is reached only through ComponentDefinition, so j1 has to be added before j2.
        Join j1 = new Join("ComponentType", "ComponentDefinition", base, derived, 1);
        sq.addJoin(j1);
        base = new String[]{"COMPONENTID"};
        derived = new String[]{"COMPONENTID"};
        Join j2 = new Join("ComponentDefinition", "Resources", base, derived, 1);
        sq.addJoin(j2);
        logger.log(Level.FINE, "Going to add Group by column for domain workstation count");
        List list = new ArrayList(2);
        list.add(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        GroupByClause gbc = new GroupByClause(list);
        sq.setGroupByClause(gbc);
        return sq;
    }

    public SelectQuery getCVModelForWSCount() throws Exception {
        // select count(WorkstationId), DomainName from DomainInfo where 
        // DOMAININFO.DOMAINID=SYSTEMINFODOMAIN.DOMAINID 
        // and SYSTEMINFODOMAIN.WORKSTATIONID=SYSTEMINFO.WORKSTATIONID 
        // group by domainname;

        SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainInfo"));

        // The query groups only by DOMAINNAME, so DOMAINID can be selected only as an aggregate.
        // Renaming it keeps the column name DOMAINID in the result.
        Column col1 = Column.getColumn("DomainInfo", "DOMAINID").maximum();
        col1.setColumnName("DOMAINID");
        sq.addSelectColumn(col1);
        sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME"));
        Column c = Column.getColumn("SystemInfo", "WORKSTATIONID");
        c = c.count();
        // The count is renamed to WORKSTATIONID, so that result column holds the number of
        // workstations per domain rather than an id.
        c.setColumnName("WORKSTATIONID");
        sq.addSelectColumn(c);
        String[] base = {"DOMAINID"};
        String[] derived = {"DOMAINID"};
        // SystemInfoDomain links domains to workstations. The second join, to SystemInfo, depends
        // on this one.
        Join j1 = new Join("DomainInfo", "SystemInfoDomain", base, derived, 1);
        sq.addJoin(j1);
        base = new String[]{"WORKSTATIONID"};
        derived = new String[]{"WORKSTATIONID"};
        Join j2 = new Join("SystemInfoDomain", "SystemInfo", base, derived, 1);
        sq.addJoin(j2);
        logger.log(Level.FINE, "Going to add Group by column for domain workstation count");
        List list = new ArrayList(2);
        list.add(Column.getColumn("DomainInfo", "DOMAINNAME"));
        GroupByClause gbc = new GroupByClause(list);
        sq.setGroupByClause(gbc);
        return sq;
    }

    public SelectQuery getSelectQuery(Criteria c) throws Exception {
        return this.getSelectQuery(c, false);
    }

    public SelectQuery getSelectQuery(Criteria c, boolean fromListView) throws Exception {
        logger.log(Level.FINE, "Select criteria for the query : {0}", c);
        return this.getSelectQuery(c, false, null, null);
    }

    public SelectQuery getSelectQuery(Criteria c, boolean fromListView, String fromTab) throws Exception {
        logger.log(Level.FINE, "Select criteria for the query : {0}", c);
        return this.getSelectQuery(c, false, null, fromTab);
    }

    /**
     * The list view passes fromTab through to getWSSelectQuery, while other callers always pass
     * "". Workstation hardware joins are added only when a criteria is present and the caller is
     * not the list view.
     */
    public SelectQuery getSelectQuery(Criteria c, boolean fromListView, Long ciTypeID, String fromTab) throws Exception {
        logger.log(Level.FINE, "Select criteria for the query : {0}", c);
        SelectQuery sqImpl = null;
        if (fromListView == true) {
            sqImpl = this.getWSSelectQuery(true, ciTypeID, fromTab);
        } else {
            sqImpl = this.getWSSelectQuery(false, ciTypeID, "");
        }
        // A null criteria leaves the query as getWSSelectQuery built it, with no hardware joins.
        if (c != null) {
            sqImpl.setCriteria(c);
            if (fromListView == false) {
                this.addWorkstationJoin(sqImpl, c);
            }
        }
        logger.log(Level.FINE, "SelectQuery to fetch workstation : {0}", sqImpl);
        return sqImpl;
    }

    public CVTableModel get_CV_Model_For_WS(Criteria c) throws Exception {
        SelectQuery sqImpl = this.getSelectQuery(c);
        CVTableModel model = this.getCVModel(sqImpl);
        return model;
    }

    /**
     * Adds the five hardware tables (processor, keyboard, monitor, mouse, network) to SystemInfo
     * on WORKSTATIONID, so a criteria passed by the caller can refer to their columns. It is
     * applied only outside the list view and only when a criteria is given.
     */
    private void addWorkstationJoin(SelectQuery sqImpl, Criteria cri) throws Exception {
        String baseTable = "SystemInfo";
        ArrayList tablesList = new ArrayList();
        tablesList.add("ProcessorInfo");
        tablesList.add("KeyboardInfo");
        tablesList.add("MonitorInfo");
        tablesList.add("MouseInfo");
        tablesList.add("NetworkInfo");
        String[] baseTableColumns1 = {"WORKSTATIONID"};
        for (int i = 0; i < tablesList.size(); i++) {
            sqImpl.addJoin(new Join(baseTable, tablesList.get(i).toString(), baseTableColumns1, baseTableColumns1, 1));
        }
    }

    /**
     * With notToSetRange the range size is 0. The query comes from getSelectQueryForSWLicense for
     * the given swMatchId.
     */
    public CVTableModel get_CV_Model_For_SW(Long swMatchId, boolean notToSetRange) throws Exception {
        SelectQuery sqImpl = this.getSelectQueryForSWLicense(swMatchId);
        if (notToSetRange) {
            this.setRange(sqImpl, 0);
        }
        if (sqImpl == null) {
            return null;
        }
        CVTableModel model = this.getCVModel(sqImpl);
        return model;
    }

    public CVTableModel get_CV_Model_For_Unlicensed_SW(DataObject dObject, boolean notToSetRange) throws Exception {
        Criteria c = null;
        if (dObject.isEmpty()) {
            // An empty DataObject still gets a criteria, built on workstation id -1, so c is never
            // null when it is set on the query below.
            c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), new Long(-1), 0);
        } else {
            // Each SystemInfo row adds one criterion and the first one seeds c. For rows with ids
            // 5 and 7 the result is c5.or(c7).
            Iterator iterator = dObject.getRows("SystemInfo");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long wsId = (Long) row.get("WORKSTATIONID");
                Criteria c1 = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, 0);
                if (c == null) {
                    c = c1;
                } else {
                    c = c.or(c1);
                }

            }
        }
        String tableName = "SystemInfo";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

        // With notToSetRange the range size is 0, otherwise it is 50.
        if (notToSetRange) {
            this.setRange(sqImpl, 0);
        } else {
            this.setRange(sqImpl, 50);
        }
        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONNAME"));
        //Add user join
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

        String baseColumns[] = {"WORKSTATIONID"};
        String resourceId[] = {"RESOURCEID"};
        // The workstation id is matched against Resources.RESOURCEID, so a workstation and its
        // resource share one id.
        Join j2 = new Join(tableName, "Resources", baseColumns, resourceId, 1);
        sqImpl.addJoin(j2);
        // This chain runs Resources, ResourceOwner, SDUser, AaaUser, AaaUserContactInfo,
        // AaaContactInfo. Each join uses a table added by an earlier one, so they must stay in
        // this order for the owner's name and email columns selected above to resolve.
        Join join_resourceOwner = new Join("Resources", "ResourceOwner", resourceId, resourceId, 1);
        sqImpl.addJoin(join_resourceOwner);
        String derivedColumns[] = {"USERID"};
        Join j11 = new Join("ResourceOwner", "SDUser", derivedColumns, derivedColumns, 1);
        sqImpl.addJoin(j11);
        baseColumns = new String[]{"USERID"};
        derivedColumns = new String[]{"USER_ID"};
        Join j7 = new Join("SDUser", "AaaUser", baseColumns, derivedColumns, 1);
        sqImpl.addJoin(j7);
        baseColumns = new String[]{"USER_ID"};
        Join j7a = new Join("AaaUser", "AaaUserContactInfo", baseColumns, baseColumns, 1);
        sqImpl.addJoin(j7a);
        baseColumns = new String[]{"CONTACTINFO_ID"};
        Join j8 = new Join("AaaUserContactInfo", "AaaContactInfo", baseColumns, baseColumns, 1);
        sqImpl.addJoin(j8);

        sqImpl.setCriteria(c);
        CVTableModel model = this.getCVModel(sqImpl);
        return model;
    }

    /**
     * The query comes from getSelectQueryForGlobalAssetView for the given componentTypeId.
     */
    public CVTableModel getAssetGlobalCVModel(Long componentTypeId) throws Exception {
        SelectQuery sqImpl = this.getSelectQueryForGlobalAssetView(componentTypeId);
        logger.log(Level.FINE, "SelectQuery for Asset global view : {0}", sqImpl);
        logger.log(Level.FINE, "Going to fetch CV DataModel.");
        // The model is fetched through the CustomViewManager directly, and the returned model is
        // cast to CVTableModel.
        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));
        logger.log(Level.FINE, "ViewData : " + viewData);
        logger.log(Level.FINE, "View Datamodel : " + viewData.getModel());
        CVTableModel model = (CVTableModel) viewData.getModel();
        logger.log(Level.FINE, "Model for SW : {0}", model);
        return model;
    }

    /**
     * An unknown task returns null, and a null task throws NullPointerException on equals.
     * getCVModel(String) hands that null query straight on.
     */
    public SelectQuery getSelectQuery(String task) throws Exception {
        logger.log(Level.FINE, "Select query needed for the task : " + task);
        SelectQuery sq = null;
        if (task.equals("software")) {
            sq = this.getSWSelectQuery();
        } else if (task.equals("listviewws")) {
            sq = this.getWSSelectQuery();
        } else if (task.equals("listviewswmeter")) {
            sq = this.getSWMeterSelectQuery();
        } else if (task.equals("domain")) {
            sq = this.getDomainSelectQuery();
        }
        logger.log(Level.FINE, "SelectQuery : {0}", sq);
        return sq;
    }

    public SelectQuery getSWSelectQuery() throws Exception {
        // Select * from SoftwareList
        String tableName = "SoftwareList";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

        //Range
        this.setRange(sqImpl);

        // Select Columns
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME", "Software"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME", "Manufacturer"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE", "Type"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY", "Category"));
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceType", "COMPLIANCETYPE", "ComplianceType"));
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED", "Purchased"));
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "INSTALLED", "Installed"));
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "AVAILABLE", "Available"));
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "FREQUENTLYUSED", "FrequentlyUsed"));
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "OCCASIONALLYUSED", "OccasionallyUsed"));
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "RARELYUSED", "RarelyUsed"));

        // Sort Columns
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME", "Software"), true));

        // SoftwareType 
        String baseTableColumns[] = {"SOFTWARETYPEID"};
        Join j2 = new Join("SoftwareList", "SoftwareType", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(j2);

        // SWComplianceDetails 
        String[] softwareId = {"SOFTWAREID"};
        baseTableColumns = new String[]{"SWCOMPLIANCETYPEID"};
        // SWComplianceDetails is joined on SOFTWAREID before SWComplianceType, because the type
        // join starts from SWComplianceDetails.
        Join j6 = new Join("SoftwareList", "SWComplianceDetails", softwareId, softwareId, 1);
        sqImpl.addJoin(j6);

        // SWComplianceType
        baseTableColumns = new String[]{"SWCOMPLIANCETYPEID"};
        Join j7 = new Join("SWComplianceDetails", "SWComplianceType", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(j7);

        // SoftwareCategory
        baseTableColumns = new String[]{"SOFTWARECATEGORYID"};
        Join j4 = new Join("SoftwareList", "SoftwareCategory", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(j4);

        // SoftwareManufacturer
        String mfgId[] = {"SWMANUFACTURERID"};
        // SoftwareManufacturer uses SWMANUFACTURERID on both sides. It supplies the Manufacturer
        // column selected above.
        Join j8 = new Join("SoftwareList", "SoftwareManufacturer", mfgId, mfgId, 1);
        sqImpl.addJoin(j8);

        return sqImpl;
    }

}
