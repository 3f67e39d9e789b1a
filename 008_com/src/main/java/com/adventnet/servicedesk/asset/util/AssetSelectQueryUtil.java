/*
 * Builds select queries over the asset, workstation, software, license, hotfix and network-device
 * tables, and in several places runs them to return a custom view table model, a DataObject or a
 * list of ids. A typical builder roots a SelectQueryImpl on one table, chains joins outward, picks
 * columns, sets criteria and sets a range. Many builders wrap columns in MAX and add a GROUP BY,
 * so one row per key survives the join fan-out. Workstation queries start from a CMDB view query,
 * get their joins from getWSBaseQuery, then get their columns from addAggregateSelectColumn or
 * addSelectColumnList. The global search methods run several id-collecting queries and fold the
 * ids into one list criterion. The only state is a lazily created shared instance and its logger.
 */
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
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import java.util.Vector;
import java.util.HashMap;
import java.util.HashSet;

// Builds asset-related select queries and custom view models: contracts, asset counts,
// workstations, installed software and global asset views.
public class AssetSelectQueryUtil {
    /**
     * The one shared instance. It stays null until the first getInstance call creates it and is
     * not replaced afterwards.
     */
    private static AssetSelectQueryUtil util;
    /**
     * Instance logger. Callers that go through getInstance share one instance, so they write
     * through this one logger.
     */
    private Logger logger = Logger.getLogger(AssetSelectQueryUtil.class.getName());

    /**
     * Private, so callers obtain the instance through getInstance.
     */
    private AssetSelectQueryUtil() {
    }

    /**
     * Synchronized on the class, so two threads racing on the first call still get one instance.
     * Every later call returns that same object.
     */
    public static synchronized AssetSelectQueryUtil getInstance() throws Exception {
        if (util == null) {
            util = new AssetSelectQueryUtil();
        }
        return util;
    }

    /**
     * Resolves the task name to a query through getSelectQuery(String) and renders it through
     * getCVModel. A task name outside the four handled there yields a null query, which is passed
     * on as it is.
     */
    public CVTableModel getCVModel(String task) throws Exception {
        SelectQuery sqImpl = getSelectQuery(task);
        CVTableModel model = this.getCVModel(sqImpl);
        return model;
    }

    /**
     * Per-domain workstation counts with a range size of 50, instead of the 25 that the
     * one-argument setRange applies elsewhere.
     */
    public CVTableModel get_CV_Model_For_WS_Count_Domain() throws Exception {
        SelectQuery sq = this.getCVModelForWSCount();
        // getCVModelForWSCount sets no range itself, so this is the only range on the query.
        setRange(sq, 50);
        CVTableModel model = this.getCVModel(sq);
        return model;
    }


    /**
     * Per-product-type asset counts, also with a range size of 50.
     */
    public CVTableModel get_CV_Model_For_Asset_Count_ProductType() throws Exception {
        SelectQuery sq = this.getCVModelForAssetCount();
        setRange(sq, 50);
        CVTableModel model = this.getCVModel(sq);
        return model;
    }

    /**
     * Contract list query: each MaintenanceContract row with its vendor organization, status,
     * creator, category and user-defined fields, ordered by end date. The query handed back is the
     * one returned by RelationalAPI.getModifiedQuery, not the SelectQueryImpl built here.
     */
    private SelectQuery getContractSelectQuery() throws Exception {
        // Select * from MaintenanceContract
        Table tb = Table.getTable("MaintenanceContract");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

        //Range
        Range range = new Range(1, 25);
        // Range(1, 25), the same window that setRange(SelectQueryImpl) applies in the other list
        // builders.
        sqImpl.setRange(range);

        // SDOrganization
        String[] baseTableColumns1 = {"MAINTENANCEVENDOR"};
        String[] referencedTableColumns1 = {"ORG_ID"};
        // MAINTENANCEVENDOR holds an SDOrganization ORG_ID, so the vendor's name is read from
        // SDOrganization.NAME under the alias MaintenanceVendor.
        Join join_sla1_pri1 = new Join("MaintenanceContract", "SDOrganization", baseTableColumns1, referencedTableColumns1, 1);
        sqImpl.addJoin(join_sla1_pri1);

        // ContractStatus
        String[] baseTableColumns2 = {"STATUSID"};
        String[] referencedTableColumns2 = {"STATUSID"};
        // The status table supplies both STATUSID and the display name selected as Status.
        Join join_sla1_pri2 = new Join("MaintenanceContract", "ContractStatus", baseTableColumns2, referencedTableColumns2, 1);
        sqImpl.addJoin(join_sla1_pri2);

        String[] baseTableColumns3 = {"CONTRACTID"};
        String[] referencedTableColumns3 = {"CONTRACTID"};

        String[] baseTableColumns4 = {"RESOURCEID"};
        String[] referencedTableColumns4 = {"RESOURCEID"};

        // AaaUser
        String[] baseTableColumns5 = {"CREATEDBY"};
        String[] referencedTableColumns5 = {"USER_ID"};
        // CREATEDBY points at AaaUser.USER_ID. Only USER_ID is selected from this join.
        Join join_sla1_pri5 = new Join("MaintenanceContract", "AaaUser", baseTableColumns5, referencedTableColumns5, 1);
        sqImpl.addJoin(join_sla1_pri5);

        //Contract_Fields UDF table
        String[] baseTableColumns6 = {"CONTRACTID"};
        String[] referencedTableColumns6 = {"CONTRACTID"};
        // Contract_Fields holds the contract's user-defined fields under the same CONTRACTID, and
        // all of its columns are selected below with "*".
        Join join_as_udf = new Join("MaintenanceContract", "Contract_Fields", baseTableColumns6, referencedTableColumns6, 1);
        sqImpl.addJoin(join_as_udf);

        // ContractCategory
        String categoryId[] = {"CATEGORYID"};
        // One array serves both sides because the key is named CATEGORYID in both tables. The
        // category name becomes the ContractType column.
        Join join_as_category = new Join("MaintenanceContract", "ContractCategory", categoryId, categoryId, 1);
        sqImpl.addJoin(join_as_category);

        // Select Columns
        sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract", "CUSTOMCONTRACTID", "CustContractId"));
        sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTNAME", "ContractName"));
        sqImpl.addSelectColumn(Column.getColumn("ContractCategory", "CATEGORYNAME", "ContractType"));
        sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract", "FROMDATE", "FromDate"));
        sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract", "TODATE", "ToDate"));
        // STATUSID is selected without an alias next to the aliased Status name, so callers get
        // both the id and the text.
        sqImpl.addSelectColumn(Column.getColumn("ContractStatus", "STATUSID"));
        sqImpl.addSelectColumn(Column.getColumn("ContractStatus", "STATUSNAME", "Status"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "MaintenanceVendor"));
        sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract", "TOTALPRICE", "Cost"));
        sqImpl.addSelectColumn(Column.getColumn("Contract_Fields", "*"));
        // The internal contract id is selected under the alias ContractId, alongside the
        // user-facing CUSTOMCONTRACTID selected first.
        sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTID", "ContractId"));
        // Sort Columns
        Column col = Column.getColumn("MaintenanceContract", "TODATE", "ToDate");
        // The flag true is the value the domain query below marks as ascending, so contracts with
        // the earliest TODATE come first.
        SortColumn sortCol = new SortColumn(col, true);
        sqImpl.addSortColumn(sortCol);
        // The caller receives the query returned by getModifiedQuery, so any change the relational
        // layer makes to it is part of the result.
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        RelationalAPI.getInstance().getSelectSQL(qry);

        return qry;
    }

    /**
     * Public entry for contracts. setCriteria replaces whatever criteria the built query holds,
     * and the private builder sets none, so c (null included) becomes the whole filter.
     */
    public SelectQuery getContractSelectQuery(Criteria c) throws Exception {
        SelectQuery sq = this.getContractSelectQuery();
        sq.setCriteria(c);
        return sq;
    }

    /**
     * Counts assets per product type. ComponentType is joined to its ComponentDefinition rows,
     * those are joined to Resources, and Resources.RESOURCEID is counted per COMPONENTTYPENAME.
     * Example: type "Printer" with one component of 3 resources and another of 2 gives one row
     * with RESOURCEID = 5.
     */
    public SelectQuery getCVModelForAssetCount() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentType"));

        // The id is not in the GROUP BY, so it is wrapped in MAX to stay legal in the grouped
        // select. Its name is set back to COMPONENTTYPEID so the view layer finds the value under
        // the plain column name.
        Column col1 = Column.getColumn("ComponentType", "COMPONENTTYPEID").maximum();
        col1.setColumnName("COMPONENTTYPEID");
        sq.addSelectColumn(col1);
        sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        Column c = Column.getColumn("Resources", "RESOURCEID");
        // count() returns a new column, hence the reassignment. The count is renamed RESOURCEID,
        // so in the result that name carries a number of resources, not an id.
        c = c.count();
        c.setColumnName("RESOURCEID");
        sq.addSelectColumn(c);
        String[] base = {"COMPONENTTYPEID"};
        String[] derived = {"COMPONENTTYPEID"};
        // ComponentDefinition sits between type and resource, so a resource is counted under the
        // type of its component.
        Join j1 = new Join("ComponentType", "ComponentDefinition", base, derived, 1);
        sq.addJoin(j1);
        base = new String[]{"COMPONENTID"};
        derived = new String[]{"COMPONENTID"};
        Join j2 = new Join("ComponentDefinition", "Resources", base, derived, 1);
        sq.addJoin(j2);
        logger.log(Level.FINE, "Going to add Group by column for domain workstation count");
        // Grouping is by name only. Two component types sharing a name therefore fold into one
        // row, whose id is the larger of the two. The 2 is only the list's initial capacity.
        List list = new ArrayList(2);
        list.add(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        GroupByClause gbc = new GroupByClause(list);
        sq.setGroupByClause(gbc);
        return sq;
    }

    /**
     * Same shape as the asset count, for domains: DomainInfo → SystemInfoDomain → SystemInfo,
     * counting WORKSTATIONID per DOMAINNAME. Example: a domain linked to workstations 11, 12 and
     * 13 gives one row with WORKSTATIONID = 3 and DOMAINID = the MAX of that domain's ids.
     */
    public SelectQuery getCVModelForWSCount() throws Exception {
        // select count(WorkstationId), DomainName from DomainInfo where 
        // DOMAININFO.DOMAINID=SYSTEMINFODOMAIN.DOMAINID 
        // and SYSTEMINFODOMAIN.WORKSTATIONID=SYSTEMINFO.WORKSTATIONID 
        // group by domainname;

        SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainInfo"));

        // MAX keeps the ungrouped id legal in the select, and renaming it back to DOMAINID lets
        // consumers read it by its column name.
        Column col1 = Column.getColumn("DomainInfo", "DOMAINID").maximum();
        col1.setColumnName("DOMAINID");
        sq.addSelectColumn(col1);
        sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME"));
        Column c = Column.getColumn("SystemInfo", "WORKSTATIONID");
        c = c.count();
        // The count takes over the name WORKSTATIONID, so that name carries the number of
        // workstations in the domain.
        c.setColumnName("WORKSTATIONID");
        sq.addSelectColumn(c);
        String[] base = {"DOMAINID"};
        String[] derived = {"DOMAINID"};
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

    /**
     * One-argument form, used by get_CV_Model_For_WS.
     */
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
     * Builds the workstation query through getWSSelectQuery. With fromListView true it is the
     * list-view form (plain columns, sorted, no grouping) and receives fromTab. Otherwise it is
     * the grouped detail form and receives an empty fromTab. A null ciTypeID lets getWSSelectQuery
     * fall back to the Workstation CI type.
     */
    public SelectQuery getSelectQuery(Criteria c, boolean fromListView, Long ciTypeID, String fromTab) throws Exception {
        logger.log(Level.FINE, "Select criteria for the query : {0}", c);
        SelectQuery sqImpl = null;
        if (fromListView == true) {
            sqImpl = this.getWSSelectQuery(true, ciTypeID, fromTab);
        } else {
            sqImpl = this.getWSSelectQuery(false, ciTypeID, "");
        }
        // A null criteria leaves the built query's criteria untouched and adds no extra joins.
        if (c != null) {
            // setCriteria replaces any criteria on the query from getWSSelectQuery, so the
            // caller's criteria is the whole filter.
            sqImpl.setCriteria(c);
            if (fromListView == false) {
                // Only the grouped form gets the hardware joins from addWorkstationJoin, and only
                // alongside a criteria.
                this.addWorkstationJoin(sqImpl, c);
            }
        }
        logger.log(Level.FINE, "SelectQuery to fetch workstation : {0}", sqImpl);
        return sqImpl;
    }

    /**
     * Grouped workstation query for the given criteria, rendered as a custom view model. The range
     * of 25 comes from getWSSelectQuery.
     */
    public CVTableModel get_CV_Model_For_WS(Criteria c) throws Exception {
        SelectQuery sqImpl = this.getSelectQuery(c);
        CVTableModel model = this.getCVModel(sqImpl);
        return model;
    }

    /**
     * Joins SystemInfo to the processor, keyboard, monitor, mouse and network tables on
     * WORKSTATIONID, so columns of those tables are available to the query.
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
            // The same one-element array is passed as base and referenced columns because the key
            // is named WORKSTATIONID in every one of these tables.
            sqImpl.addJoin(new Join(baseTable, tablesList.get(i).toString(), baseTableColumns1, baseTableColumns1, 1));
        }
    }

    /**
     * License rows for a software id as a custom view model. getSelectQueryForSWLicense sets no
     * range, so with notToSetRange false the query goes to the view manager without one; with true
     * it gets a range of size 0.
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

    /**
     * Workstations with owner name and e-mail, for the workstation ids found in dObject's
     * SystemInfo rows. Example: rows with WORKSTATIONID 5 and 9 give the criterion (WORKSTATIONID,
     * 5) OR (WORKSTATIONID, 9).
     */
    public CVTableModel get_CV_Model_For_Unlicensed_SW(DataObject dObject, boolean notToSetRange) throws Exception {
        Criteria c = null;
        // An empty DataObject becomes a single criterion on -1, the value the hotfix builder below
        // uses to return zero rows. A non-empty DataObject without SystemInfo rows leaves c null,
        // and the query then gets a null criteria.
        if (dObject.isEmpty()) {
            c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), new Long(-1), 0);
        } else {
            Iterator iterator = dObject.getRows("SystemInfo");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long wsId = (Long) row.get("WORKSTATIONID");
                // Comparator 0 is used for every id, and the terms are chained with or() one at a
                // time, so n rows give n ORed terms.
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

        // notToSetRange true passes 0 as the range size. Otherwise the range size is 50.
        if (notToSetRange) {
            this.setRange(sqImpl, 0);
        } else {
            this.setRange(sqImpl, 50);
        }
        // The workstation's id and name come from SystemInfo; the owner's id and first name and
        // the contact id and e-mail come from the joined user tables below.
        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONNAME"));
        //Add user join
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

        String baseColumns[] = {"WORKSTATIONID"};
        String resourceId[] = {"RESOURCEID"};
        // A workstation's WORKSTATIONID is joined to Resources.RESOURCEID, so the two keys carry
        // the same value. The rest of the class relies on the same pattern.
        Join j2 = new Join(tableName, "Resources", baseColumns, resourceId, 1);
        sqImpl.addJoin(j2);
        // Owner chain: Resources → ResourceOwner → SDUser → AaaUser → AaaUserContactInfo →
        // AaaContactInfo. It supplies the FIRST_NAME and EMAILID columns selected above.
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

        // c comes from the loop above and replaces any criteria on the query.
        sqImpl.setCriteria(c);
        CVTableModel model = this.getCVModel(sqImpl);
        return model;
    }

    /**
     * Component list with per-component asset counts, optionally limited to one component type. It
     * is fetched through the custom view manager with the same steps as getCVModel, plus extra
     * logging of the view data.
     */
    public CVTableModel getAssetGlobalCVModel(Long componentTypeId) throws Exception {
        SelectQuery sqImpl = this.getSelectQueryForGlobalAssetView(componentTypeId);
        logger.log(Level.FINE, "SelectQuery for Asset global view : {0}", sqImpl);
        logger.log(Level.FINE, "Going to fetch CV DataModel.");
        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        // The request wraps the select query. The returned ViewData's model is then cast to
        // CVTableModel, so a model of another type would fail here with ClassCastException.
        ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));
        logger.log(Level.FINE, "ViewData : " + viewData);
        logger.log(Level.FINE, "View Datamodel : " + viewData.getModel());
        CVTableModel model = (CVTableModel) viewData.getModel();
        logger.log(Level.FINE, "Model for SW : {0}", model);
        return model;
    }

    /**
     * Maps a task name to a builder: "software", "listviewws", "listviewswmeter" or "domain". Any
     * other name returns null. A null task throws NullPointerException, because equals is called
     * on task.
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

    /**
     * Software catalog: each SoftwareList row with manufacturer, type, category and compliance
     * type. It also carries the purchased, installed, available and usage-frequency figures from
     * SWComplianceDetails, sorted by name.
     */
    public SelectQuery getSWSelectQuery() throws Exception {
        // Select * from SoftwareList
        String tableName = "SoftwareList";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

        //Range
        this.setRange(sqImpl);

        // Select Columns
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        // Aliases such as Software, Manufacturer and Type are the names the view layer exposes for
        // these columns.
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
        // SWComplianceDetails is keyed by SOFTWAREID, hence the softwareId array on both sides.
        Join j6 = new Join("SoftwareList", "SWComplianceDetails", softwareId, softwareId, 1);
        sqImpl.addJoin(j6);

        // SWComplianceType
        baseTableColumns = new String[]{"SWCOMPLIANCETYPEID"};
        // The compliance type hangs off SWComplianceDetails rather than SoftwareList, so this join
        // starts from the table the previous join brought in.
        Join j7 = new Join("SWComplianceDetails", "SWComplianceType", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(j7);

        // SoftwareCategory
        baseTableColumns = new String[]{"SOFTWARECATEGORYID"};
        Join j4 = new Join("SoftwareList", "SoftwareCategory", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(j4);

        // SoftwareManufacturer
        String mfgId[] = {"SWMANUFACTURERID"};
        // SWMANUFACTURERID, named the same in both tables, leads to the manufacturer name selected
        // as Manufacturer.
        Join j8 = new Join("SoftwareList", "SoftwareManufacturer", mfgId, mfgId, 1);
        sqImpl.addJoin(j8);

        return sqImpl;
    }


    /**
     * Builds and adjusts select queries for workstations, software meters,
     * domains and software licenses.
     */

	public SelectQuery getWSBaseQuery(SelectQuery sqImpl) throws Exception
    {
        // The joins below start from Resources and SystemInfo, or from tables they add themselves.
        // The incoming query must therefore already contain SystemInfo and Resources;
        // getSearchWSAndServerSelectQuery joins them before calling. Every join added here is a
        // left join, so workstations without owner, site, domain or cost data stay in the result
        // with nulls.
        String tableName = "SystemInfo";
        Table.getTable(tableName);
        String[] baseColumns = {"WORKSTATIONID"};
        // The table list is read before any join is added. It is consulted only for the OsInfo
        // check further down.
        List tablesList = sqImpl.getTableList();
        
        //join Resources to ResourceOwner
        String baseTableName = "Resources";
        String referencedTableName = "ResourceOwner";
        String[] referencedTableColumns = {"RESOURCEID"};
        String[] baseTableColumns = referencedTableColumns; // RESOURCEID
        // One join-type variable holding Join.LEFT_JOIN is reused by several of the joins below.
        int joinType = Join.LEFT_JOIN;
        Join join_resourceOwner = new Join(baseTableName, referencedTableName,
                baseTableColumns, referencedTableColumns, joinType);
        sqImpl.addJoin(join_resourceOwner);
        
        //Joins with ComputerGroups in order to find the Domain
        
        //join Resources to ComponentDefinitionComputer
        baseTableName = "Resources";
        referencedTableName = "ComponentDefinitionComputer";
        String[] baseTableColumns2 = { "COMPONENTID" };
        String[] referencedTableColumns2 = { "COMPONENTID" };
        Join join_compDefComputer = new Join(baseTableName,
                referencedTableName, baseTableColumns2, referencedTableColumns2, joinType);
        // ComponentDefinitionComputer is reached through the resource's COMPONENTID and carries
        // COMPUTERGROUPID, the link to ComputerGroups.
        sqImpl.addJoin(join_compDefComputer);
        
        //join ComputerGroups to ComponentDefinitionComputer Table 
        //to find the Domain name
        baseTableName = "ComponentDefinitionComputer";
        String[] baseTableColumns3 = { "COMPUTERGROUPID" };
        String[] referencedTableColumns3 = { "ID" };
        // COMPUTERGROUPID matches ComputerGroups.ID. ComputerGroups.NAME becomes the ComputerGroup
        // column in addAggregateSelectColumn.
        Join join_systemInfo = new Join(baseTableName, "ComputerGroups",
                baseTableColumns3, referencedTableColumns3, joinType);
        sqImpl.addJoin(join_systemInfo);
        
        //Join with ChassisTypes to find the CHASSIS TYPE
        String[] baseTableColumns17 = {"CHASSISTYPEID"};
        String[] referencedTableColumns17 = {"ID"};
        // CHASSISTYPEID on Resources matches ChassisTypes.ID, which supplies the ChassisType
        // column.
        Join join_chassistype = new Join("Resources", "ChassisTypes",
                baseTableColumns17, referencedTableColumns17, joinType);
        sqImpl.addJoin(join_chassistype);
        
        //join ResourceOwner to ResourceAssociation table
        baseTableName = "ResourceOwner";
        referencedTableName = "ResourceAssociation";
        String[] baseTableColumns4 = { "RESOURCEOWNERID" };
        String[] referencedTableColumns4 = baseTableColumns4;
        Join join_resourceAssociation = new Join(baseTableName,
                referencedTableName, baseTableColumns4, referencedTableColumns4, joinType);
        // ResourceAssociation rows belong to an owner record through RESOURCEOWNERID and name, in
        // ASSTTORESOURCEID, the resource the asset is associated to.
        sqImpl.addJoin(join_resourceAssociation);
        
        //join with Resources to include assttoresourceid
        baseTableName = "ResourceAssociation";        
        referencedTableName = "Resources";
        String owner_table_name = "OwnerResource";
        baseTableColumns4 = new String[] {"ASSTTORESOURCEID"};
        referencedTableColumns4 = new String[] {"RESOURCEID"};
        // Joins Resources a second time under the alias OwnerResource. This keeps the associated
        // resource's RESOURCEID and RESOURCENAME (read as OwnerResourceId and AssociatedTo) apart
        // from the workstation's own Resources row.
        Join join_ownerResource = new Join(baseTableName, referencedTableName, baseTableColumns4, referencedTableColumns4,baseTableName,owner_table_name, Join.LEFT_JOIN);
        sqImpl.addJoin(join_ownerResource);
        
        //join ResourceOwner to AaaUser
        baseTableName = "ResourceOwner";
        referencedTableName = "AaaUser";
        String base_join = "USERID";
        String referenced_join = "USER_ID";
        // The owner's USERID matches AaaUser.USER_ID. The user's id and first name feed the
        // AllocatedTo and User columns.
        Join join_aaauser = new Join(baseTableName, referencedTableName, new String[]{base_join}, new String[]{referenced_join}, joinType);
        sqImpl.addJoin(join_aaauser);
        
        //join AaaUser to SDUser
        baseTableName = "AaaUser";
        referencedTableName = "SDUser";
        baseTableColumns = new String[] {"USER_ID"};
        referencedTableColumns = new String[] {"USERID"};
        
        // SDUser is reached from AaaUser; the key is USER_ID on one side and USERID on the other.
        Join join_aaauser4 = new Join(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns, joinType);
        sqImpl.addJoin(join_aaauser4);
        
        //department join
        baseTableName = "ResourceOwner";
        referencedTableName = "DepartmentDefinition";
        referencedTableColumns = new String[] {"DEPTID"};
        // DEPTID, named the same on ResourceOwner and DepartmentDefinition, leads to the
        // Department column.
        Join join_department = new Join(baseTableName, referencedTableName, referencedTableColumns, referencedTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join_department);
                
        baseTableName = "Resources";
        referencedTableName = "ResourceLocation";
        referencedTableColumns = new String[] {"RESOURCEID"};
        // The resource's location row. Its LOCATION becomes the Location column, and its SITEID
        // leads to the site tables.
        Join join_loc = new Join(baseTableName,referencedTableName,
                referencedTableColumns,referencedTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join_loc);
        
        baseTableColumns=new String[]{"SITEID"};
        referencedTableColumns=new String[]{"SITEID"};
        baseTableName="ResourceLocation";
        referencedTableName="SiteDefinition";
        Join join_site=new Join(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join_site);
        
        //join site To organization
        baseTableColumns=new String[]{"SITEID"};
        referencedTableColumns=new String[]{"ORG_ID"};
        baseTableName="SiteDefinition";
        referencedTableName="SDOrganization";
        // Sites are SDOrganization rows: SiteDefinition.SITEID equals SDOrganization.ORG_ID. This
        // unaliased SDOrganization is the site's organization, read as ORG_ID and Site in
        // addAggregateSelectColumn.
        Join joinSite = new Join(baseTableName, referencedTableName,
                baseTableColumns, referencedTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(joinSite);
        
        //join site to region
        baseTableColumns = new String[]{"REGIONID"};
        referencedTableColumns = new String[]{"REGIONID"};
        baseTableName="SiteDefinition";
        referencedTableName="RegionDefinition";
        // The region comes from the site, not from the resource.
        Join join_region = new Join(baseTableName,referencedTableName,baseTableColumns,referencedTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join_region);

        //join Resources to ResourceState
        baseTableColumns = new String[] {"RESOURCESTATEID"};
        referencedTableColumns = new String[] {"RESOURCESTATEID"};        
        baseTableName = "Resources";
        referencedTableName="ResourceState";
        // ResourceState supplies DISPLAYSTATE, read as AssetState.
        Join join_as_asState = new Join(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join_as_asState);
        
        //join Resources to the vendor organization
        baseTableColumns = new String[] {"VENDORID"};
        referencedTableColumns=new String[] {"ORG_ID"};
        baseTableName = "Resources";
        referencedTableName="SDOrganization";
        owner_table_name="Vendorname";
        // SDOrganization is joined again for the vendor under the alias Vendorname. This keeps the
        // vendor apart from the site organization joined above.
        Join join_Vendor_name = new Join(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns,baseTableName,owner_table_name, Join.LEFT_JOIN);
        sqImpl.addJoin(join_Vendor_name);
        
        //join WS to SystemInfoDomain and DomainInfo
        baseColumns = new String[]{"WORKSTATIONID"};
        // The domain comes through SystemInfoDomain and then DomainInfo. A workstation in no
        // domain keeps null Domain and DOMAINID values.
        Join j2a = new Join(tableName, "SystemInfoDomain", baseColumns, baseColumns,Join.LEFT_JOIN);
        sqImpl.addJoin(j2a);
        baseColumns = new String[] {"DOMAINID"};
        Join j3 = new Join("SystemInfoDomain","DomainInfo",baseColumns,baseColumns,Join.LEFT_JOIN);
        sqImpl.addJoin(j3);
        
        //join Barcodes and its corresponding table 
        String baseRefColumn = "BARCODEID";
        // Built up front, but added only after the check below.
        Join join_barcodes = new Join("Resources", "Barcodes", new String[]{baseRefColumn}, new String[]{baseRefColumn}, Join.LEFT_JOIN);
        
        //add the Barcodes join only if the query does not have it yet
        Boolean isBarcodesJoined = false;
        List<Join> joins =  sqImpl.getJoins();
        for (Join join : joins) {
            if ("Barcodes".equals(join.getReferencedTableName())) {
                isBarcodesJoined = true;
                break;
            }
        }
        if ( ! isBarcodesJoined) {
            sqImpl.addJoin(join_barcodes);
        }
        
        //Join WS to OsInfo
        if(!tablesList.contains(Table.getTable("OsInfo"))) {  
            baseColumns = new String[] {"WORKSTATIONID"};
            Join j4 = new Join(tableName, "OsInfo", baseColumns, baseColumns,Join.LEFT_JOIN);
            sqImpl.addJoin(j4);
        }
        
        //join WS to VMHosts
        baseColumns = new String[] {"WORKSTATIONID"};  
        
        // VMHosts is joined under the alias VMHOSTDEVICES.
        Join j5 = new Join(tableName, "VMHosts", baseColumns, baseColumns, tableName, "VMHOSTDEVICES", Join.LEFT_JOIN);
        sqImpl.addJoin(j5);
        
        
        baseColumns = new String[] {"WORKSTATIONID"};
        String[] derivedColumns = new String[] {"WORKSTATIONID"};
        // Workstation user-defined fields, read as UDF_CHAR1… in addAggregateSelectColumn.
        Join j9 = new Join("SystemInfo", "Workstation_Fields",
                baseColumns, derivedColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(j9);
        
        baseColumns = new String[] {"WORKSTATIONID"};
        Join j10 = new Join("SystemInfo", "AgentInfo", baseColumns,
                baseColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(j10);
        
        baseColumns = new String[] {"WORKSTATIONID"};
        String[] derivedColumns1 = new String[] {"RESOURCEID"};
        
        baseTableColumns = new String[] {"RESOURCEID"};
        // Asset-level user-defined fields, keyed by the resource id on both sides.
        // addAggregateSelectColumn reads them under ASSET_UDF_* aliases.
        Join j11 = new Join("Resources", "Resource_Fields",
                baseTableColumns, derivedColumns1, Join.LEFT_JOIN);
        sqImpl.addJoin(j11);
        // display cost on detail view
        referencedTableColumns = baseTableColumns;
        baseTableName = "Resources";
        referencedTableName = "ResourceToCost";
        Join cost_join = new Join(baseTableName, referencedTableName,
                baseTableColumns, referencedTableColumns, joinType);
        // ResourceToCost supplies the TCO, purchase, current and operational cost columns. Its
        // RESOURCEID is also a GROUP BY key in getSearchWSAndServerSelectQuery.
        sqImpl.addJoin(cost_join);
        // Returns the query object it was given, now carrying the joins.
        return sqImpl;
    }

	/**
	 * Grouped detail form for the default Workstation CI type.
	 */
	public SelectQuery getWSSelectQuery()throws Exception{
        return getWSSelectQuery(false, null, null);
    }

	public SelectQuery getWSSelectQuery(boolean fromListView)throws Exception
    {
        return getWSSelectQuery(fromListView, null, null);
    }

	/**
	 * Two shapes share one path. fromListView true gives plain columns sorted by workstation name
	 * with no GROUP BY. false gives MAX-wrapped columns grouped by WORKSTATIONID, plus contract
	 * and lease joins. Both get the getWSBaseQuery joins and Range(1, 25).
	 */
	public SelectQuery getWSSelectQuery(boolean fromListView, Long ciTypeID, String fromTab) throws Exception {
        String tableName = "SystemInfo";
        if (ciTypeID == null) {
            // A null CI type falls back to the id of the edited "Workstation" CI type from
            // CMDBUtil.
            ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
        }
        List excludeTableList = new ArrayList();
        // SiteDefinition is passed to the CMDB view builder as a table to exclude. getWSBaseQuery
        // then joins SiteDefinition itself through ResourceLocation.
        excludeTableList.add(Table.getTable("SiteDefinition"));
        SelectQuery sqImpl = CMDBUtil.getInstance().getCIDetailsSQLForView(ciTypeID, excludeTableList);
        
        sqImpl = getWSBaseQuery(sqImpl);
        
        // The cast requires the CMDB view query to be a SelectQueryImpl; another implementation
        // would throw ClassCastException here.
        this.setRange((SelectQueryImpl) sqImpl);

        // The column set follows the shape: addSelectColumnList for the ungrouped list,
        // addAggregateSelectColumn for the grouped form.
        if (fromListView) { //Which means it is from Workstation list view
            this.addSelectColumnList(sqImpl);
        } else {
           this.addAggregateSelectColumn(sqImpl);
        }
        
        logger.log(Level.FINE, "Going to add distinct column for id.");
        // A workstation can have several contract and lease rows. In the grouped form these joins
        // multiply its rows, which the GROUP BY on WORKSTATIONID and the MAX columns fold back to
        // one row per workstation.
        if (!fromListView) {
            //Join contractDetails
            String baseTableName = tableName;
            String referencedTableName = "ContractDetails";
            String[] baseTableColumns = { "WORKSTATIONID" };
            // ContractDetails.RESOURCEID holds the workstation's id, by the same WORKSTATIONID =
            // RESOURCEID rule used throughout.
            String[] referencedTableColumns = { "RESOURCEID" };
            int joinType = Join.LEFT_JOIN;
            Join join1 = new Join(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns, joinType);
            sqImpl.addJoin(join1);
            baseTableColumns = new String[]{"WORKSTATIONID"};
            // ResourceLease is keyed the same way, through RESOURCEID equal to the workstation id.
            referencedTableName = "ResourceLease";
            referencedTableColumns = new String[] {"RESOURCEID"};
            Join join2 = new Join(tableName, referencedTableName, baseTableColumns, referencedTableColumns, Join.LEFT_JOIN);
            sqImpl.addJoin(join2);
        }
        // The workstation name under the alias Workstation. In the grouped form it is wrapped in
        // MAX.
        Column col1 = new Column(tableName, "WORKSTATIONNAME", "Workstation");
        if (!fromListView) {
            col1 = col1.maximum();
        }
        // After maximum(), the table alias, column name and alias are set again, so the aggregate
        // carries the same names as the plain column.
        col1.setTableAlias(tableName);
        col1.setColumnName("WORKSTATIONNAME");
        col1.setColumnAlias("Workstation");
        sqImpl.addSelectColumn(col1);
        if (fromListView) {
            // Only the list view sorts, by workstation name, with the same flag used for ascending
            // order elsewhere.
            sqImpl.addSortColumn(new SortColumn(col1, true));
        }

        if (!fromListView) {
            // GROUP BY WORKSTATIONID gives one row per workstation. The WORKSTATIONID column added
            // by addAggregateSelectColumn is the one plain column beside the MAX columns.
            List list = new ArrayList(2);
            list.add(Column.getColumn(tableName, "WORKSTATIONID"));
            GroupByClause gbc = new GroupByClause(list);
            sqImpl.setGroupByClause(gbc);
        }
        
        return sqImpl;
    }

	/**
	 * Search query for workstations and servers that have a CI. SystemInfo is joined to Resources,
	 * and Resources to CI with an inner join, so workstations whose resource has no CI row drop
	 * out. The getWSBaseQuery joins, grouped columns and criteria follow.
	 */
	public SelectQuery getSearchWSAndServerSelectQuery(Criteria c) throws Exception {
	    String tableName  = "SystemInfo";
	    SelectQuery sqImpl = new SelectQueryImpl(Table.getTable(tableName));
	    String[] resBase_join = {"RESOURCEID"};
        String[] resBase = {"WORKSTATIONID"};
	    // This SystemInfo-to-Resources join has to be in place before getWSBaseQuery, whose joins
	    // start from Resources.
	    Join resJoin = new Join("SystemInfo", "Resources", resBase, resBase_join, Join.LEFT_JOIN);
        sqImpl.addJoin(resJoin);
        String[] resBase_join1 = {"CIID"};
        Join join_Resource = new Join("Resources", "CI", resBase_join1, resBase_join1, Join.INNER_JOIN);
        sqImpl.addJoin(join_Resource);
        // This Range(0, 25) is replaced by the Range(1, 25) that setRange sets further down.
        sqImpl.setRange(new Range(0, 25));
        // CI.CIID is selected twice, under the aliases CI_CIID and VIEWRELATIONSHIPS. Both copies
        // are MAX-wrapped because the query is grouped.
        Column ciidcol = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("CI", "CIID", "CI_CIID"));
        sqImpl.addSelectColumn(ciidcol);
        Column cirelcol = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("CI", "CIID", "VIEWRELATIONSHIPS"));
        sqImpl.addSelectColumn(cirelcol);
        Column cicol = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("CI", "CINAME"));
        sqImpl.addSelectColumn(cicol);
        sqImpl = getWSBaseQuery(sqImpl);
        
        this.setRange((SelectQueryImpl) sqImpl);
        // The grouped column list, the same one used by the detail form of getWSSelectQuery.
        this.addAggregateSelectColumn(sqImpl);
        logger.log(Level.FINE, "Going to add distinct column for id.");
        // Grouped by WORKSTATIONID and ResourceToCost.RESOURCEID. The second key is either the
        // workstation's own id or null from the left join, so grouping still gives one row per
        // workstation.
        List list = new ArrayList(2);
        list.add(Column.getColumn(tableName, "WORKSTATIONID"));
        list.add(Column.getColumn("ResourceToCost", "RESOURCEID"));
        GroupByClause gbc = new GroupByClause(list);
        sqImpl.setGroupByClause(gbc);
        // With a criteria, it replaces any existing one and the hardware joins from
        // addWorkstationJoin are added. Without one, neither happens.
        if (c != null) {
            sqImpl.setCriteria(c);
            addWorkstationJoin(sqImpl, c);
        }
        return sqImpl;
    }

	/**
	 * Software metering rows: each SWMeter row with its software name, workstation name and the
	 * SWMETER value, read under the alias Usage_in_millis.
	 */
	private SelectQuery getSWMeterSelectQuery() throws Exception
    {
        String tableName = "SWMeter";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        
        
        this.setRange(sqImpl);
        sqImpl.addSelectColumn(Column.getColumn(tableName, "SWMETERID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME", "Software"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME","Workstation"));
        
        sqImpl.addSelectColumn(Column.getColumn(tableName, "SWMETER", "Usage_in_millis"));
        
        //Join 1 SWMeter to SoftwareList
        String[] baseTableColumns = {"SOFTWAREID"};
        // Left joins keep meter rows whose software or workstation row is missing, with null
        // names.
        Join join1 = new Join(tableName, "SoftwareList", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        baseTableColumns=new String[]{"WORKSTATIONID"};
        Join join2 = new Join(tableName, "SystemInfo", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
       
        return sqImpl;
    }

	/**
     * 
     * @return select query for domain details
     * @throws Exception
     */
    private SelectQuery getDomainSelectQuery() throws Exception {
        // Domain list with domain controller, comments, public flag, discovery status and login
        // name.
        String tableName = "DomainInfo";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        this.setRange(sqImpl);
        //Sort column for ascending order sort. 
        SortColumn sc = new SortColumn(Column.getColumn("DomainInfo","DOMAINNAME"), true);
        SortColumn sc1 = new SortColumn(Column.getColumn("DomainInfo","ISPUBLIC"), true);
        // The ISPUBLIC sort is added before the name sort, so it is the primary key. Example:
        // domains sharing one ISPUBLIC value form a block, and each block is ordered by
        // DOMAINNAME.
        sqImpl.addSortColumn(sc1);
        sqImpl.addSortColumn(sc);
        sqImpl.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "DOMAINNAME","DomainName"));
        sqImpl.addSelectColumn(Column.getColumn("SDActiveDirectoryInfo", "SERVER_NAME", "DomainController"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "COMMENTS","Comments"));
        sqImpl.addSelectColumn(Column.getColumn("DomainInfo", "ISPUBLIC", "Is_Public"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "DISCOVERYSTATUS","Discovery_Status"));
        sqImpl.addSelectColumn(Column.getColumn("DomainLoginInfo", "DOMAINLOGINNAME", "Login_Name"));
        
        
        String[] baseColumns = {"DOMAINID"};
        String[] referencedColumns = {"DOMAIN_ID"};
        // SDActiveDirectoryInfo keys the domain as DOMAIN_ID, so base and referenced columns
        // differ here. The DomainLoginInfo join below uses DOMAINID on both sides.
        Join join1 = new Join(tableName, "SDActiveDirectoryInfo", baseColumns, referencedColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        
        Join join2 = new Join(tableName, "DomainLoginInfo", baseColumns, baseColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        
        return sqImpl;
    }

    /**
     * 
     * @param swId
     * @return SW license select query
     * @throws Exception
     */
    public SelectQuery getSelectQueryForSWLicense(Long swId)
            throws Exception {
        // Works in two steps. First, the SoftwareInfo rows for swId are read to collect the
        // workstations that have the software installed. Second, license resources for swId are
        // selected whose association target is one of those workstations, together with install
        // usage and product-key details.
        Criteria c = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), swId, QueryConstants.EQUAL);
        DataObject swInfoDO = DataAccessUtil.getInstance().get("SoftwareInfo", c);
        List wsIdList = new ArrayList();
        SelectQuery sq;
        // Without SoftwareInfo rows the id list stays empty, and the IN criterion below receives
        // an empty array.
        if(swInfoDO.containsTable("SoftwareInfo")) {
            long count = swInfoDO.size("SoftwareInfo");
            Iterator rows = swInfoDO.getRows("SoftwareInfo");
            while(rows.hasNext()) {
                Row swInfoRow = (Row) rows.next();
                Long wsId = (Long)swInfoRow.get("WORKSTATIONID");
                wsIdList.add(wsId);
            }
        }
        // The license query is rooted on the software's component definition rows.
        sq = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        
        String[] componentId = {"COMPONENTID"};
        // From the component definition to its license resources. The SoftwareLicenses inner join
        // keeps only resources that have a license row.
        Join j_resource = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, Join.LEFT_JOIN);
        sq.addJoin(j_resource);
        
        String[] resourceId = {"RESOURCEID"};
        Join j1 = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, Join.INNER_JOIN);
        sq.addJoin(j1);
        
        // Inner joins to ResourceOwner and ResourceAssociation keep only licenses that are
        // associated to some resource.
        Join j9 = new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.INNER_JOIN);
        sq.addJoin(j9);
        String[] baseColumns = { "RESOURCEOWNERID" };
        Join j_resourceOwner = new Join("ResourceOwner", "ResourceAssociation", baseColumns, baseColumns, Join.INNER_JOIN);
        sq.addJoin(j_resourceOwner);
        
        String[] asstToResourceId = {"ASSTTORESOURCEID"};
        // Resources is joined a second time as OwnerResource, through ASSTTORESOURCEID. This is
        // the resource the license is associated to, shown as WORKSTATIONID and WORKSTATIONNAME.
        Join resourceJoin = new Join("ResourceAssociation","Resources",asstToResourceId, resourceId, "ResourceAssociation","OwnerResource", Join.INNER_JOIN);
        sq.addJoin(resourceJoin);
        
        Criteria c1 = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), swId, QueryConstants.EQUAL);
                // ANDs the software match with ASSTTORESOURCEID IN the collected workstation ids.
                // Example: software installed on workstations 5 and 9 keeps only licenses
                // associated to 5 or 9.
                c1 = c1.and(new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), wsIdList.toArray(), QueryConstants.IN));
        
        // The aliases RESOURCEID and RESOURCENAME belong to the license resource. The WORKSTATION*
        // aliases belong to the OwnerResource alias.
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID", "RESOURCEID"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME", "RESOURCENAME"));
        sq.addSelectColumn(Column.getColumn("OwnerResource", "RESOURCEID", "WORKSTATIONID"));
        sq.addSelectColumn(Column.getColumn("OwnerResource", "RESOURCENAME", "WORKSTATIONNAME"));
        sq.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        
        String[] baseColumns1 = {"RESOURCEID"};
        String[] swInfoColumns = {"WORKSTATIONID"};
        // SoftwareInfo is reached from the associated workstation through OwnerResource.RESOURCEID
        // = WORKSTATIONID. Usage and key details then follow from SOFTWAREINFOID.
        Join j10 = new Join("OwnerResource", "SoftwareInfo", baseColumns1,swInfoColumns,Join.LEFT_JOIN);
        sq.addJoin(j10);
        
        sq.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "SOFTWAREINFOID", "Usage_ID"));
        sq.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "SOFTWAREUSAGE", "Software_Usage"));
        sq.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID", "Key_ID"));
        sq.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTID", "Software_ID"));
        sq.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTKEY", "Software_Key"));
        
        baseColumns = new String[]{"SOFTWAREINFOID"};
        Join j11 = new Join("SoftwareInfo","WmiSWUsageInfo",baseColumns,baseColumns,Join.LEFT_JOIN);
        sq.addJoin(j11);
        Join j12 = new Join("SoftwareInfo","SWInstallationKeyInfo",baseColumns,baseColumns,Join.LEFT_JOIN);
        sq.addJoin(j12);
        
        // Set once, after all joins, replacing any earlier criteria.
        sq.setCriteria(c1);
       
        this.logger.log(Level.FINE,"SelectQuery to fetch authorized sw installations : {0}", sq);
        
        return sq;
    }


    /**
     * License list for one software, or for all software when softwareId is null, with one row per
     * license. Each row carries type, option, key, counts, site, region, agreement, user-license
     * and purchase lot details, plus the license UDFs, and site access adds further criteria.
     * Unlike getAllLicensesForSoftware, the upgrade/standard filter at the end is applied in every
     * case.
     */
    public SelectQuery searchAllLicensesForSoftware(Long softwareId, Long selectedSiteId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        String[] componentId = {
            "COMPONENTID"
        };
        Join j_resource = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, 1);
        sq.addJoin(j_resource);
        String[] resourceId = {
            "RESOURCEID"
        };
        Join j1 = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, 2);
        sq.addJoin(j1);
        Join j2 = new Join("Resources", "ResourceLocation", resourceId, resourceId, 1);
        sq.addJoin(j2);
        String[] purchaseLotId = {
            "PURCHASELOTID"
        };
        // Purchase path: Resources → PurchaseLot → PurchaseOrderItem → PurchaseOrder. Only
        // Resources.PURCHASELOTID is selected from it here.
        Join p1 = new Join("Resources", "PurchaseLot", purchaseLotId, purchaseLotId, 1);
        sq.addJoin(p1);
        String[] poItemId = {
            "PURCHASEORDERITEMID"
        };
        Join p2 = new Join("PurchaseLot", "PurchaseOrderItem", poItemId, poItemId, 1);
        sq.addJoin(p2);
        String[] poOrdId = {
            "PURCHASEORDERID"
        };
        Join p3 = new Join("PurchaseOrderItem", "PurchaseOrder", poOrdId, poOrdId, 1);
        sq.addJoin(p3);
        String[] siteCol = {
            "SITEID"
        };
        String[] orgCol = {
            "ORG_ID"
        };
        // ResourceLocation.SITEID matches SDOrganization.ORG_ID, so the Site column is the site
        // organization's name.
        Join j3 = new Join("ResourceLocation", "SDOrganization", siteCol, orgCol, 1);
        sq.addJoin(j3);
        String[] regionId = {
            "REGIONID"
        };
        Join j4 = new Join("ResourceLocation", "RegionDefinition", regionId, regionId, 1);
        sq.addJoin(j4);
        String[] licenseId = {
            "LICENSEID"
        };
        // Installations and user licenses point at the license through a LICENSEID equal to the
        // license's RESOURCEID.
        Join j_swInfo = new Join("SoftwareLicenses", "SoftwareInfo", resourceId, licenseId, 1);
        sq.addJoin(j_swInfo);
        Join j_ulic = new Join("SoftwareLicenses", "UserLicenses", resourceId, licenseId, 1);
        sq.addJoin(j_ulic);
        String[] licenOp = {
            "LICENSEOPTIONID"
        };
        Join j22 = new Join("SoftwareLicenses", "SoftwareLicenseOptions", licenOp, licenOp, 1);
        sq.addJoin(j22);
        String[] resId = {
            "RESOURCEID"
        };
        String[] licId = {
            "LICENSEID"
        };
        // License agreements link through LAAssociation, whose LICENSEID equals the license's
        // RESOURCEID.
        Join join23 = new Join("SoftwareLicenses","LAAssociation", resId, licId, 1);
        sq.addJoin(join23);
        String[] aggId = {
            "AGREEMENTID"
        };
        Join join24 = new Join("LAAssociation", "LicenseAgreement", aggId, aggId, 1);
        sq.addJoin(join24);
        // If softwareId is not given then include the CALUsageInfo table in the query
        if (softwareId == null) {
            Join cal = new Join("SoftwareLicenses", "CALUsageInfo", resourceId, licenseId, 1);
            sq.addJoin(cal);
        }
        String[] sId = {
            "SOFTWAREID"
        };
        // SoftwareList supplies the software name and id for each license through the component
        // definition's SOFTWAREID.
        Join j_swList = new Join("ComponentDefinitionSoftware", "SoftwareList", sId, sId, 1);
        sq.addJoin(j_swList);
        String[] licenseTypeId = {
            "LICENSETYPEID"
        };
        Join ltype = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, 1);
        sq.addJoin(ltype);
        String[] installationTypeId = {
            "INSTALLATIONTYPEID"
        };
        // Installation type hangs off the license type. Its NAME is the value tested against
        // "Unlimited" in the site criteria below.
        Join swtype = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId, installationTypeId, 1);
        sq.addJoin(swtype);
        String[] trackId = {
            "TRACKBYID"
        };
        // SoftwareComplianceTracking, reached through TRACKBYID, carries the TRACKBY value.
        Join join_swList = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId, trackId, 1);
        sq.addJoin(join_swList);
        // OrganizationLicenses matches a license on RESOURCEID. The site criteria below compare
        // its RESOURCEID with null.
        Join orglic = new Join("SoftwareLicenses", "OrganizationLicenses", resourceId, resourceId, 1);
        sq.addJoin(orglic);
        String[] udfbaseColumns = {"RESOURCEID"};
        String[] udfderivedColumns = {"LICENSEID"};
        Join j_udf = new Join("SoftwareLicenses", "SoftwareLicense_Fields", udfbaseColumns, udfderivedColumns, 1);
        sq.addJoin(j_udf);
        //Adding criterias
        Criteria c = new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
        if (softwareId != null) {
            c = c.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
        }
        if (c != null) {
            sq.setCriteria(c);
        }
        /*****Giving the select columns******/
        Column col1 = Column.getColumn("Resources", "RESOURCEID", "ASSETID").maximum();
        col1.setColumnName("RESOURCEID");
        col1.setColumnAlias("ASSETID");
        col1.setTableAlias("Resources");
        sq.addSelectColumn(col1);
        Column col2 = Column.getColumn("Resources", "RESOURCENAME", "AssetName").maximum();
        col2.setColumnName("RESOURCENAME");
        col2.setColumnAlias("AssetName");
        col2.setTableAlias("Resources");
        sq.addSelectColumn(col2);
        Column col3 = Column.getColumn("SoftwareLicenseTypes", "DISPLAYNAME", "License Type").maximum();
        col3.setColumnName("DISPLAYNAME");
        col3.setColumnAlias("License Type");
        col3.setTableAlias("SoftwareLicenseTypes");
        sq.addSelectColumn(col3);
        Column col31 = Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME", "License Option").maximum();
        col31.setColumnName("OPTIONNAME");
        col31.setColumnAlias("License Option");
        col31.setTableAlias("SoftwareLicenseOptions");
        sq.addSelectColumn(col31);
        Column col4 = Column.getColumn("SoftwareLicenses", "LICENSEKEY", "LicenseKey").maximum();
        col4.setColumnName("LICENSEKEY");
        col4.setColumnAlias("LicenseKey");
        col4.setTableAlias("SoftwareLicenses");
        sq.addSelectColumn(col4);
        // INSTALLATIONSCOUNT is created with the alias "Installation(s) Allowed" and then
        // re-aliased "License Purchased", which is the alias the result carries.
        Column col4a = new Column("SoftwareLicenses", "INSTALLATIONSCOUNT", "Installation(s) Allowed").maximum();
        col4a.setColumnName("INSTALLATIONSCOUNT");
        col4a.setColumnAlias("License Purchased");
        col4a.setTableAlias("SoftwareLicenses");
        sq.addSelectColumn(col4a);
        Column col5 = Column.getColumn("SoftwareLicenses", "PRODUCTID", "ProductID").maximum();
        col5.setColumnName("PRODUCTID");
        col5.setColumnAlias("ProductID");
        col5.setTableAlias("SoftwareLicenses");
        sq.addSelectColumn(col5);
        Column col7 = Column.getColumn("SoftwareList", "SOFTWARENAME", "SoftwareName").maximum();
        col7.setColumnName("SOFTWARENAME");
        col7.setColumnAlias("SoftwareName");
        col7.setTableAlias("SoftwareList");
        sq.addSelectColumn(col7);
        Column col8 = Column.getColumn("SoftwareList", "SOFTWAREID", "SOFTWAREID").maximum();
        col8.setColumnName("SOFTWAREID");
        col8.setColumnAlias("SOFTWAREID");
        col8.setTableAlias("SoftwareList");
        sq.addSelectColumn(col8);
        Column col9 = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").maximum();
        col9.setColumnName("SOFTWAREINFOID");
        col9.setTableAlias("SoftwareInfo");
        sq.addSelectColumn(col9);
        // distinct() before count() counts each installation once per license. Example: a license
        // with 3 SoftwareInfo rows and 2 UserLicenses rows yields 6 joined rows; COUNT(DISTINCT
        // SOFTWAREINFOID) gives 3, where a plain count would give 6.
        Column col = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID");
        col = col.distinct();
        col = col.count();
        col.setColumnAlias("Installed");
        col.setColumnName("SOFTWAREINFOID");
        sq.addSelectColumn(col);
        Column col10 = Column.getColumn("SDOrganization", "NAME", "Site").maximum();
        col10.setColumnName("NAME");
        col10.setColumnAlias("Site");
        col10.setTableAlias("SDOrganization");
        sq.addSelectColumn(col10);
        Column col11 = Column.getColumn("RegionDefinition", "REGIONNAME", "Region").maximum();
        col11.setColumnName("REGIONNAME");
        col11.setColumnAlias("Region");
        col11.setTableAlias("RegionDefinition");
        sq.addSelectColumn(col11);
        Column col22 = Column.getColumn("LicenseAgreement", "AGREEMENTID").maximum();
        col22.setColumnName("AGREEMENTID");
        col22.setTableAlias("LicenseAgreement");
        sq.addSelectColumn(col22);
        Column col23 = Column.getColumn("LicenseAgreement", "AGREEMENTNUMBER").maximum();
        col23.setColumnName("AGREEMENTNUMBER");
        col23.setColumnAlias("agreementNumber");
        col23.setTableAlias("LicenseAgreement");
        sq.addSelectColumn(col23);
        Column col24 = Column.getColumn("LicenseAgreement", "SWMANUFACTURERID").maximum();
        col24.setColumnName("SWMANUFACTURERID");
        col24.setTableAlias("LicenseAgreement");
        sq.addSelectColumn(col24);
        // The user-license id and NOOFUSERS are read under the aliases UserLicenseId and Users.
        Column col25 = Column.getColumn("UserLicenses", "LICENSEID").maximum();
        col25.setColumnName("LICENSEID");
        col25.setColumnAlias("UserLicenseId");
        col25.setTableAlias("UserLicenses");
        sq.addSelectColumn(col25);
        Column col26 = Column.getColumn("UserLicenses", "NOOFUSERS").maximum();
        col26.setColumnName("NOOFUSERS");
        col26.setColumnAlias("Users");
        col26.setTableAlias("UserLicenses");
        sq.addSelectColumn(col26);
        Column col27 = Column.getColumn("Resources", "PURCHASELOTID", "PurchaseLotId").maximum();
        col27.setColumnName("PURCHASELOTID");
        col27.setColumnAlias("PurchaseLotId");
        col27.setTableAlias("Resources");
        sq.addSelectColumn(col27);
        // The 24 license user-defined fields: UDF_CHAR1–12, UDF_LONG1–4, UDF_DATE1–4 and
        // UDF_COST1–4, each MAX-wrapped through ServiceDeskUtil for the grouped select.
        Column u1=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR1"));
        Column u2=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR2"));
        Column u3=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR3"));
        Column u4=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR4"));
        Column u5=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR5"));
        Column u6=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR6"));
        Column u7=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR7"));
        Column u8=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR8"));
        Column u9=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR9"));
        Column u10=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR10"));
        Column u11=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR11"));
        Column u12=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR12"));
        Column u13=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_LONG1"));
        Column u14=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_LONG2"));
        Column u15=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_LONG3"));
        Column u16=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_LONG4"));
        Column u17=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_DATE1"));
        Column u18=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_DATE2"));
        Column u19=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_DATE3"));
        Column u20=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_DATE4"));
        Column u21=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_COST1"));
        Column u22=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_COST2"));
        Column u23=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_COST3"));
        Column u24=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_COST4"));
        sq.addSelectColumn(u1);
        sq.addSelectColumn(u2);
        sq.addSelectColumn(u3);
        sq.addSelectColumn(u4);
        sq.addSelectColumn(u5);
        sq.addSelectColumn(u6);
        sq.addSelectColumn(u7);
        sq.addSelectColumn(u8);
        sq.addSelectColumn(u9);
        sq.addSelectColumn(u10);
        sq.addSelectColumn(u11);
        sq.addSelectColumn(u12);
        sq.addSelectColumn(u13);
        sq.addSelectColumn(u14);
        sq.addSelectColumn(u15);
        sq.addSelectColumn(u16);
        sq.addSelectColumn(u17);
        sq.addSelectColumn(u18);
        sq.addSelectColumn(u19);
        sq.addSelectColumn(u20);
        sq.addSelectColumn(u21);
        sq.addSelectColumn(u22);
        sq.addSelectColumn(u23);
        sq.addSelectColumn(u24);

        // If softwareId is not given, then include computation of Installed CAL count in the select query
        if (softwareId == null) {
            Column col13 = Column.getColumn("CALUsageInfo", "USAGEINFOID");
            col13 = col13.distinct();
            col13 = col13.count();
            col13.setColumnAlias("InstalledCAL");
            col13.setTableAlias("CALUsageInfo");
            sq.addSelectColumn(col13);
        }
        // One row per license
        List list = new ArrayList(2);
        list.add(com.adventnet.ds.query.Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        GroupByClause gbc = new GroupByClause(list);
        sq.setGroupByClause(gbc);

        // Under restricted access, a positive site id filters by that site and -2 filters to
        // licenses without a site. Anything else (null, 0, other negatives) filters by the current
        // user's sites. Whichever site filter applies, the criteria is then ORed with the
        // Unlimited and OrganizationLicenses terms.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            if (selectedSiteId != null && selectedSiteId > 0) {
                // addSiteCriteria puts the site condition onto the query's criteria, which is read
                // back with getCriteria below.
                ServiceDeskUtil.getInstance().addSiteCriteria(sq, selectedSiteId);
            } else if (selectedSiteId != null && selectedSiteId == -2L) {
                Criteria criteria = sq.getCriteria();
                // The query here still holds the base criteria set above, which is not null. It is
                // ANDed with a null test on ResourceLocation.SITEID, the -2 case.
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                sq.setCriteria(criteria);
            } else {
                ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
            }

            Criteria cri = sq.getCriteria();

            // Extra term: licenses whose installation type NAME is "Unlimited", limited to the
            // same software when one is given.
            Criteria addCri = new Criteria(com.adventnet.ds.query.Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);

            if (softwareId != null) {
                addCri = addCri.and(com.adventnet.ds.query.Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
            }

            // With a software id, the OR adds software match AND OrganizationLicenses.RESOURCEID
            // compared with null by comparator 1. Without one, only that OrganizationLicenses test
            // is ORed.
            if (softwareId != null) {
                Criteria cds = new Criteria(com.adventnet.ds.query.Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
                cds = cds.and(com.adventnet.ds.query.Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
                addCri = addCri.or(cds);
            } else {
                addCri = addCri.or(new Column("OrganizationLicenses", "RESOURCEID"), null, 1);
            }

            // The site-filtered criteria and the extra terms are ORed. Example with software 40
            // and site 7: (status test AND software 40 AND site 7) OR (Unlimited AND software 40)
            // OR (software 40 AND OrganizationLicenses test).
            if (cri != null) {
                cri = cri.or(addCri);
            } else {
                cri = addCri;
            }
            sq.setCriteria(cri);
        } else {
            // Without restricted access, only a positive site id or -2 changes the criteria. Null,
            // 0 and other values leave the base criteria alone, so no Unlimited or
            // OrganizationLicenses term is ORed in.
            if (selectedSiteId != null && selectedSiteId > 0) {

                // The explicit site is filtered first, then ORed with the same Unlimited and
                // OrganizationLicenses terms as in the restricted branch.
                ServiceDeskUtil.getInstance().addSiteCriteria(sq, selectedSiteId);

                Criteria cri = sq.getCriteria();

                Criteria addCri = new Criteria(com.adventnet.ds.query.Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);

                if (softwareId != null) {
                    addCri = addCri.and(com.adventnet.ds.query.Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
                }

                if (softwareId != null) {
                    Criteria cds = new Criteria(com.adventnet.ds.query.Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
                    cds = cds.and(com.adventnet.ds.query.Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
                    addCri = addCri.or(cds);
                } else {
                    addCri = addCri.or(new Column("OrganizationLicenses", "RESOURCEID"), null, 1);
                }

                if (cri != null) {
                    cri = cri.or(addCri);
                } else {
                    cri = addCri;
                }
                sq.setCriteria(cri);

            } else if (selectedSiteId != null && selectedSiteId == -2L) {
                Criteria criteria = sq.getCriteria();
                // The null check here is the only difference from the restricted -2 case. The base
                // criteria is then ANDed with the SITEID null test.
                if (criteria == null) {
                    criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                } else {
                    criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);

                }
                Criteria addCri = new Criteria(com.adventnet.ds.query.Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);

                if (softwareId != null) {
                    addCri = addCri.and(com.adventnet.ds.query.Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
                }

                if (softwareId != null) {
                    Criteria cds = new Criteria(com.adventnet.ds.query.Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
                    cds = cds.and(com.adventnet.ds.query.Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
                    addCri = addCri.or(cds);
                } else {
                    addCri = addCri.or(new Column("OrganizationLicenses", "RESOURCEID"), null, 1);
                }

                // The "no site" criteria is ORed with the same extra terms as above, then set on
                // the query.
                criteria = criteria.or(addCri);
                sq.setCriteria(criteria);
            }
        }
        // Keep upgrade and standard licenses, leave out downgrade licenses
        Criteria upgradeLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), true, 0);
        upgradeLicenses = upgradeLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), false, 0);

        Criteria standardLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), false, 0);
        standardLicenses = standardLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), false, 0);
        upgradeLicenses = upgradeLicenses.or(standardLicenses);

        // The filter is ANDed onto whatever the site branches produced, including the ORed extra
        // terms, so it binds every branch.
        Criteria finalCriteria = sq.getCriteria();
        if (finalCriteria != null) {
            finalCriteria = finalCriteria.and(upgradeLicenses);
        } else {
            finalCriteria = upgradeLicenses;
        }

        sq.setCriteria(finalCriteria);

        logger.log(Level.FINE, "SelectQuery to fetch component name : {0}", sq);

        return sq;
    }

    // selectedSiteId can be a site id, or -2 for licenses without a site
    public SelectQuery getAllLicensesForSoftware(Long softwareId, Long selectedSiteId) throws Exception {
        // Defaults: no license category, which is handled like "all", and the OrganizationLicenses
        // term included.
        return getAllLicensesForSoftware(softwareId, selectedSiteId, null, Boolean.TRUE);
    }

    public SelectQuery getAllLicensesForSoftware(Long softwareId, Long selectedSiteId, String licenseCategory) throws Exception {
        // Same defaults, with an explicit license category.
        return getAllLicensesForSoftware(softwareId, selectedSiteId, licenseCategory, Boolean.TRUE);
    }


    /**
     * Like searchAllLicensesForSoftware, with these differences. A softwareId adds a TRACKBY test
     * against "CAL". A licenseCategory of null or "all" adds upgrade/downgrade joins and columns.
     * The upgrade/standard filter applies only when softwareId is null and the category is null or
     * "all". The purchase order's POCUSTOMID replaces PURCHASELOTID. showOrganizationLicense is
     * unboxed, so it must not be null.
     */
    public SelectQuery getAllLicensesForSoftware(Long softwareId, Long selectedSiteId, String licenseCategory,
			Boolean showOrganizationLicense) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		String[] componentId = { "COMPONENTID" };
		Join j_resource = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, 1);
		sq.addJoin(j_resource);
		String[] resourceId = { "RESOURCEID" };
		Join j1 = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, 2);
		sq.addJoin(j1);
		// Associate Purchase Items to Software Association
		String[] purchaseLotId = { "PURCHASELOTID" };
		Join p1 = new Join("Resources", "PurchaseLot", purchaseLotId, purchaseLotId, 1);
		sq.addJoin(p1);

		String[] poItemId = { "PURCHASEORDERITEMID" };
		Join p2 = new Join("PurchaseLot", "PurchaseOrderItem", poItemId, poItemId, 1);
		sq.addJoin(p2);

		String[] poOrdId = { "PURCHASEORDERID" };
		Join p3 = new Join("PurchaseOrderItem", "PurchaseOrder", poOrdId, poOrdId, 1);
		sq.addJoin(p3);
		// The location join comes after the purchase joins here, but before the site and region
		// joins that start from ResourceLocation.
		Join j2 = new Join("Resources", "ResourceLocation", resourceId, resourceId, 1);
		sq.addJoin(j2);
		String[] siteCol = { "SITEID" };
		String[] orgCol = { "ORG_ID" };
		Join j3 = new Join("ResourceLocation", "SDOrganization", siteCol, orgCol, 1);
		sq.addJoin(j3);
		String[] regionId = { "REGIONID" };
		Join j4 = new Join("ResourceLocation", "RegionDefinition", regionId, regionId, 1);
		sq.addJoin(j4);
		String[] licenseId = { "LICENSEID" };
		Join j_swInfo = new Join("SoftwareLicenses", "SoftwareInfo", resourceId, licenseId, 1);
		sq.addJoin(j_swInfo);
		Join j_ulic = new Join("SoftwareLicenses", "UserLicenses", resourceId, licenseId, 1);
		sq.addJoin(j_ulic);
		String[] licenOp = { "LICENSEOPTIONID" };
		Join j22 = new Join("SoftwareLicenses", "SoftwareLicenseOptions", licenOp, licenOp, 1);
		sq.addJoin(j22);
		String[] resId = { "RESOURCEID" };
		String[] licId = { "LICENSEID" };
		// Associate Agreements to Software Association
		Join join23 = new Join("SoftwareLicenses", "LAAssociation", resId, licId, 1);
		sq.addJoin(join23);
		String[] aggId = { "AGREEMENTID" };
		Join join24 = new Join("LAAssociation", "LicenseAgreement", aggId, aggId, 1);
		sq.addJoin(join24);
		// The all-software listing also joins ClientAccessLicense and CALUsageInfo; the latter
		// feeds the InstalledCAL count.
		if (softwareId == null) {
			Join j11 = new Join("SoftwareLicenses", "ClientAccessLicense", resourceId, licenseId, 1);
			sq.addJoin(j11);
			Join cal = new Join("SoftwareLicenses", "CALUsageInfo", resourceId, licenseId, 1);
			sq.addJoin(cal);
		}
		// UpgradeLicenses and DowngradeLicenses are joined through BASELICENSEID equal to the
		// license's RESOURCEID. Their ids are selected under the same category condition further
		// down.
		if (licenseCategory == null || "all".equals(licenseCategory)) {
			String[] baseLicId = { "BASELICENSEID" };
			Join upgradeJoin = new Join("SoftwareLicenses", "UpgradeLicenses", resourceId, baseLicId, 1);
			sq.addJoin(upgradeJoin);
			Join downgradeJoin = new Join("SoftwareLicenses", "DowngradeLicenses", resourceId, baseLicId, 1);
			sq.addJoin(downgradeJoin);
		}
		String[] sId = { "SOFTWAREID" };
		Join j_swList = new Join("ComponentDefinitionSoftware", "SoftwareList", sId, sId, 1);
		sq.addJoin(j_swList);
		String[] licenseTypeId = { "LICENSETYPEID" };
		Join ltype = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, 1);
		sq.addJoin(ltype);
		String[] installationTypeId = { "INSTALLATIONTYPEID" };
		Join swtype = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId, installationTypeId, 1);
		sq.addJoin(swtype);
		String[] trackId = { "TRACKBYID" };
		Join join_swList = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId, trackId, 1);
		sq.addJoin(join_swList);
		Join orglic = new Join("SoftwareLicenses", "OrganizationLicenses", resourceId, resourceId, 1);
		// To check whether Organisation Wide.
		sq.addJoin(orglic);
		String[] udfbaseColumns = { "RESOURCEID" };
		String[] udfderivedColumns = { "LICENSEID" };
		Join j_udf = new Join("SoftwareLicenses", "SoftwareLicense_Fields", udfbaseColumns, udfderivedColumns, 1);
		sq.addJoin(j_udf);
		Criteria c = new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
		if (softwareId != null) {
			c = c.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
			// With a software id, rows are also compared on SoftwareComplianceTracking.TRACKBY
			// against "CAL" with comparator 1. The OrganizationLicenses term below repeats that
			// test.
			c = c.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 1);
		}
		if (c != null) {
			sq.setCriteria(c);
		}
		Column col1 = Column.getColumn("Resources", "RESOURCEID", "ASSETID").maximum();
		col1.setColumnName("RESOURCEID");
		col1.setColumnAlias("ASSETID");
		col1.setTableAlias("Resources");
		sq.addSelectColumn(col1);
		Column col2 = Column.getColumn("Resources", "RESOURCENAME", "AssetName").maximum();
		col2.setColumnName("RESOURCENAME");
		col2.setColumnAlias("AssetName");
		col2.setTableAlias("Resources");
		sq.addSelectColumn(col2);
		Column col3 = Column.getColumn("SoftwareLicenseTypes", "DISPLAYNAME", "License Type").maximum();
		col3.setColumnName("DISPLAYNAME");
		col3.setColumnAlias("License Type");
		col3.setTableAlias("SoftwareLicenseTypes");
		sq.addSelectColumn(col3);
		Column col31 = Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME", "License Option").maximum();
		col31.setColumnName("OPTIONNAME");
		col31.setColumnAlias("License Option");
		col31.setTableAlias("SoftwareLicenseOptions");
		sq.addSelectColumn(col31);
		Column col4 = Column.getColumn("SoftwareLicenses", "LICENSEKEY", "LicenseKey").maximum();
		col4.setColumnName("LICENSEKEY");
		col4.setColumnAlias("LicenseKey");
			col4.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col4);
		Column col4a = new Column("SoftwareLicenses", "INSTALLATIONSCOUNT", "Installation(s) Allowed").maximum();
		col4a.setColumnName("INSTALLATIONSCOUNT");
		col4a.setColumnAlias("License Purchased");
		col4a.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col4a);
		Column col5 = Column.getColumn("SoftwareLicenses", "PRODUCTID", "ProductID").maximum();
		col5.setColumnName("PRODUCTID");
		col5.setColumnAlias("ProductID");
		col5.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col5);
		Column col7 = Column.getColumn("SoftwareList", "SOFTWARENAME", "SoftwareName").maximum();
		col7.setColumnName("SOFTWARENAME");
		col7.setColumnAlias("SoftwareName");
			col7.setTableAlias("SoftwareList");
		sq.addSelectColumn(col7);
		Column col8 = Column.getColumn("SoftwareList", "SOFTWAREID", "SOFTWAREID").maximum();
		col8.setColumnName("SOFTWAREID");
		col8.setColumnAlias("SOFTWAREID");
		col8.setTableAlias("SoftwareList");
		sq.addSelectColumn(col8);
		Column col9 = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").maximum();
		col9.setColumnName("SOFTWAREINFOID");
		col9.setTableAlias("SoftwareInfo");
		sq.addSelectColumn(col9);
		// COUNT(DISTINCT SOFTWAREINFOID) per license. The distinct keeps the count from growing
		// with the number of user-license, agreement or upgrade rows joined to the same license.
		Column col = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID");
		col = col.distinct();
		col = col.count();
		col.setColumnAlias("Installed");
		col.setColumnName("SOFTWAREINFOID");
		sq.addSelectColumn(col);
		Column col10 = Column.getColumn("SDOrganization", "NAME", "Site").maximum();
		col10.setColumnName("NAME");
		col10.setColumnAlias("Site");
		col10.setTableAlias("SDOrganization");
		sq.addSelectColumn(col10);
		Column col11 = Column.getColumn("RegionDefinition", "REGIONNAME", "Region").maximum();
		col11.setColumnName("REGIONNAME");
		col11.setColumnAlias("Region");
		col11.setTableAlias("RegionDefinition");
		sq.addSelectColumn(col11);
		Column col22 = Column.getColumn("LicenseAgreement", "AGREEMENTID").maximum();
		col22.setColumnName("AGREEMENTID");
		col22.setTableAlias("LicenseAgreement");
		sq.addSelectColumn(col22);
		Column col23 = Column.getColumn("LicenseAgreement", "AGREEMENTNUMBER").maximum();
		col23.setColumnName("AGREEMENTNUMBER");
		col23.setColumnAlias("agreementNumber");
			col23.setTableAlias("LicenseAgreement");
		sq.addSelectColumn(col23);
		Column col24 = Column.getColumn("LicenseAgreement", "SWMANUFACTURERID").maximum();
		col24.setColumnName("SWMANUFACTURERID");
		col24.setTableAlias("LicenseAgreement");
		sq.addSelectColumn(col24);
		Column col25 = Column.getColumn("UserLicenses", "LICENSEID").maximum();
		col25.setColumnName("LICENSEID");
		col25.setColumnAlias("UserLicenseId");
		col25.setTableAlias("UserLicenses");
		sq.addSelectColumn(col25);
		Column col26 = Column.getColumn("UserLicenses", "NOOFUSERS").maximum();
		col26.setColumnName("NOOFUSERS");
		col26.setColumnAlias("Users");
		col26.setTableAlias("UserLicenses");
		sq.addSelectColumn(col26);
		// This listing shows the purchase order's POCUSTOMID where the search variant shows
		// Resources.PURCHASELOTID.
		Column col27 = Column.getColumn("PurchaseOrder", "POCUSTOMID", "POCUSTOMID").maximum();
		col27.setColumnName("POCUSTOMID");
		col27.setColumnAlias("POCUSTOMID");
		col27.setTableAlias("PurchaseOrder");
		sq.addSelectColumn(col27);
		// The same 24 license UDF columns as in searchAllLicensesForSoftware, MAX-wrapped.
		Column u1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR1"));
		Column u2 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR2"));
		Column u3 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR3"));
		Column u4 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR4"));
		Column u5 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR5"));
		Column u6 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR6"));
		Column u7 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR7"));
		Column u8 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR8"));
		Column u9 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR9"));
		Column u10 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR10"));
		Column u11 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR11"));
		Column u12 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR12"));
		Column u13 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG1"));
		Column u14 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG2"));
		Column u15 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG3"));
		Column u16 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG4"));
		Column u17 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE1"));
		Column u18 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE2"));
		Column u19 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE3"));
		Column u20 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE4"));
		Column u21 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST1"));
		Column u22 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST2"));
		Column u23 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST3"));
		Column u24 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST4"));
		sq.addSelectColumn(u1);
		sq.addSelectColumn(u2);
		sq.addSelectColumn(u3);
		sq.addSelectColumn(u4);
		sq.addSelectColumn(u5);
		sq.addSelectColumn(u6);
		sq.addSelectColumn(u7);
		sq.addSelectColumn(u8);
		sq.addSelectColumn(u9);
		sq.addSelectColumn(u10);
		sq.addSelectColumn(u11);
		sq.addSelectColumn(u12);
		sq.addSelectColumn(u13);
		sq.addSelectColumn(u14);
		sq.addSelectColumn(u15);
		sq.addSelectColumn(u16);
		sq.addSelectColumn(u17);
		sq.addSelectColumn(u18);
		sq.addSelectColumn(u19);
		sq.addSelectColumn(u20);
		sq.addSelectColumn(u21);
		sq.addSelectColumn(u22);
		sq.addSelectColumn(u23);
		sq.addSelectColumn(u24);
		if (softwareId == null) {
			Column col12 = Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME", "License Option").maximum();
			col12.setColumnName("OPTIONNAME");
			col12.setColumnAlias("License Option");
				col12.setTableAlias("SoftwareLicenseOptions");
			sq.addSelectColumn(col12);
			// For the all-software listing, InstalledCAL counts distinct CALUsageInfo rows per
			// license.
			Column col13 = Column.getColumn("CALUsageInfo", "USAGEINFOID");
			col13 = col13.distinct();
			col13 = col13.count();
			col13.setColumnAlias("InstalledCAL");			
			col13.setTableAlias("CALUsageInfo");			
			sq.addSelectColumn(col13);
		}
		if (licenseCategory == null || "all".equals(licenseCategory)) {
			// MAX of the upgraded and downgraded license ids. With several upgrade rows per base
			// license, only the largest id is returned; for example, a base license upgraded to
			// licenses 31 and 35 reports 35.
			Column upgrade = Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID").maximum();
			upgrade.setColumnName("UPGRADEDLICENSEID");
			upgrade.setColumnAlias("UPGRADEDLICENSEID");
			upgrade.setTableAlias("UpgradeLicenses");
			sq.addSelectColumn(upgrade);
			Column downgrade = Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID").maximum();
			downgrade.setColumnName("DOWNGRADEDLICENSEID");
			downgrade.setColumnAlias("DOWNGRADEDLICENSEID");
			downgrade.setTableAlias("DowngradeLicenses");
			sq.addSelectColumn(downgrade);
		}
		// The upgrade and downgrade flags are selected in every case, MAX-wrapped for the grouped
		// select.
		Column isupgrade = Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE").maximum();
		isupgrade.setColumnName("ISUPGRADELICENSE");
		isupgrade.setColumnAlias("ISUPGRADELICENSE");
		isupgrade.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(isupgrade);
		Column isdowngrade = Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE").maximum();
		isdowngrade.setColumnName("ISDOWNGRADELICENSE");
		isdowngrade.setColumnAlias("ISDOWNGRADELICENSE");
		isdowngrade.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(isdowngrade);
		List list = new ArrayList(2);
		// One row per license, as in the search variant.
		list.add(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);
		// Same site handling as the search variant: a positive id, -2, or the user's sites under
		// restricted access. The Unlimited term is then ORed in, with the OrganizationLicenses
		// term only when showOrganizationLicense is true.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			if (selectedSiteId != null && selectedSiteId > 0) {
			    ServiceDeskUtil.getInstance().addSiteCriteria(sq, selectedSiteId);
			} else if (selectedSiteId != null && selectedSiteId == -2) {
				Criteria criteria = sq.getCriteria();
				criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
				sq.setCriteria(criteria);
			} else {
			    ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
			}
           
			Criteria cri = sq.getCriteria();
			Criteria addCri = new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);
			if(softwareId!=null){
				addCri = addCri.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
			}              
			// Unboxing here throws NullPointerException for a null Boolean. With false, only the
			// Unlimited installation-type term is ORed in.
			if (showOrganizationLicense) {
				if(softwareId!=null){
					// The OrganizationLicenses term for one software also requires the TRACKBY
					// test against "CAL", the software match and the OrganizationLicenses test.
					Criteria cds = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 1);
					cds = cds.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
					cds = cds.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
					addCri = addCri.or(cds);
				} else {
					addCri = addCri.or(new Column("OrganizationLicenses", "RESOURCEID"), null, 1);
				}
			}             
			if (cri != null) {
				cri = cri.or(addCri);
			} else {
				cri = addCri;
			}
			sq.setCriteria(cri);
			
		} else {
			// Without restricted access, only a positive site id or -2 alters the criteria. Other
			// values keep the base criteria without the extra terms.
			if (selectedSiteId != null && selectedSiteId > 0) {
				ServiceDeskUtil.getInstance().addSiteCriteria(sq, selectedSiteId);
				Criteria cri = sq.getCriteria();
				Criteria addCri = new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);
				if(softwareId!=null){
					addCri = addCri.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
				}              
				if (showOrganizationLicense) {
					if(softwareId!=null){
						Criteria cds = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 1);
						cds = cds.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
						cds = cds.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
						addCri = addCri.or(cds);
					} else {
						addCri = addCri.or(new Column("OrganizationLicenses", "RESOURCEID"), null, 1);
					}
				}             
				if (cri != null) {
					cri = cri.or(addCri);
				} else {
					cri = addCri;
				}
				sq.setCriteria(cri);
			} else if (selectedSiteId != null && selectedSiteId == -2) {
				Criteria criteria = sq.getCriteria();
				// The criteria is tested for null before the SITEID test is ANDed; a null would
				// start the criteria from that test alone.
				if (criteria == null) {
					criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
				} else {
					criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
				}
				Criteria addCri = new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);
				if(softwareId!=null){
					addCri = addCri.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
				}              
				if (showOrganizationLicense) {
					if(softwareId!=null){
						Criteria cds = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 1);
						cds = cds.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
						cds = cds.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
						addCri = addCri.or(cds);
					} else {
						addCri = addCri.or(new Column("OrganizationLicenses", "RESOURCEID"), null, 1);
					}
				}             
				criteria = criteria.or(addCri);
				sq.setCriteria(criteria);
			}
		}
		// The upgrade/standard filter is limited to the all-software listing without a specific
		// category. A given software or a named category gets no filter on the downgrade flag.
		if (softwareId == null && (licenseCategory == null || "all".equals(licenseCategory))) {
			Criteria upgradeLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.TRUE, 0);
			upgradeLicenses = upgradeLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);
			Criteria standardLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.FALSE, 0);
			standardLicenses = standardLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);
			upgradeLicenses = upgradeLicenses.or(standardLicenses);
			Criteria finalCriteria = sq.getCriteria();
			if (finalCriteria != null) {
				finalCriteria = finalCriteria.and(upgradeLicenses);
			} else {
				finalCriteria = upgradeLicenses;
			}
			sq.setCriteria(finalCriteria);
		}
		logger.log(Level.FINE,"SelectQuery to fetch component name : {0}",sq);
		return sq;
	}

    /**
     * This method is used to form the select query bean for selecting the Software inventory details.
     * To get the details of all software, the swId has to be null.
     * @param swId Long 
     * @return SelectQuery
     * @throws java.lang.Exception
     */
    public SelectQuery getSelectQueryForSW(Long swId) throws Exception{
        // Installations per workstation with owner, e-mail and portal user, for one software or
        // for all. SystemInfo is left-joined to SoftwareInfo and SoftwareList, so each
        // installation gives a row.
        String tableName = "SystemInfo";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        String[] wsId ={"WORKSTATIONID"};
        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONNAME","Workstation"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","Workstation_Owner"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID","Email"));
        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
        
        String[] in_wsId = {"WORKSTATIONID"};
        // SoftwareInfo rows belong to the workstation through WORKSTATIONID, and SoftwareList is
        // reached through their SOFTWAREID.
        Join j3 = new Join(tableName, "SoftwareInfo", wsId , in_wsId, Join.LEFT_JOIN);
        sqImpl.addJoin(j3);
        
        in_wsId = new String[]{"SOFTWAREID"};
        Join j4 = new Join("SoftwareInfo", "SoftwareList", in_wsId , in_wsId, Join.LEFT_JOIN);
        sqImpl.addJoin(j4);
        
        String[] rId ={"RESOURCEID"};
        // SystemInfo.WORKSTATIONID is joined to Resources.RESOURCEID, which leads to the owner
        // tables.
        Join resourceJoin  = new Join("SystemInfo","Resources",wsId,rId,Join.LEFT_JOIN); 
        sqImpl.addJoin(resourceJoin);
        
        String[] roId ={"RESOURCEOWNERID"};
        Join j6 = new Join("Resources","ResourceOwner",rId,rId,Join.LEFT_JOIN);
        sqImpl.addJoin(j6);   
        
        String[] userId = {"USERID"};
        // The same USERID name serves both columns. SDUser then leads to AaaUser for the owner's
        // name and to PortalUsers.
        Join jsduser  = new Join("ResourceOwner","SDUser", new String[]{"USERID"}, userId,Join.LEFT_JOIN); 
        sqImpl.addJoin(jsduser);
        
        String[] uID = {"USER_ID"};
        Join j7  = new Join("SDUser","AaaUser", userId, uID,Join.LEFT_JOIN); 
        sqImpl.addJoin(j7);        
        
        String[] iuserId = {"USER_ID"};
        Join j7a = new Join("AaaUser", "AaaUserContactInfo", iuserId , iuserId, Join.LEFT_JOIN);
        sqImpl.addJoin(j7a);
        String[] iCid = {"CONTACTINFO_ID"};
        Join j8 = new Join("AaaUserContactInfo", "AaaContactInfo", iCid,iCid, Join.LEFT_JOIN);  
        sqImpl.addJoin(j8);
        
        Join j9 = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j9);
        // The STATUS = "ACTIVE" test sits on a left-joined table, so rows without a portal user
        // have a null STATUS and fail it. Example: a workstation with no owner drops out of the
        // result.
        Criteria portalUsersCrit = new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE", QueryConstants.EQUAL);
        Criteria cri = portalUsersCrit;       
        // A software id adds SoftwareList.SOFTWAREID = swId, ANDed in front of the status test.
        // Because SoftwareList is left-joined, this also drops workstations without that software.
        if (swId != null){
            Criteria c = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, QueryConstants.EQUAL);
            cri = c.and(cri);
        }
        sqImpl.setCriteria(cri);
        return sqImpl;
    }

    /**
     * Installed software of one workstation: name, location, type, category, metering flag, usage,
     * install date, file version, product key, and the license key allocated to the installation.
     * Rows are sorted by name, and a search string takes precedence over the type filter.
     */
    public SelectQuery getSWCVModel(Long wsId,Long swTypeId, String searchStr) throws Exception{
        String tableName = "SoftwareInfo";
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "SOFTWAREINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","Software_Name"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "LOCATION","Location"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE","Software_Type"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "CURRENTLYMETERED"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY","Software_Category"));            
        sqImpl.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "SOFTWAREINFOID","Usage_ID"));
        sqImpl.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "SOFTWAREUSAGE","Software_Usage"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "FILECREATEDTIME","Installation Date"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "FILEVERSION","File Version"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID","License ID"));
        
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo","SOFTWAREINFOID","Key_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo","PRODUCTID","Software_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo","PRODUCTKEY","Software_Key"));
        
        //For SW:Key Allocation
        sqImpl.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID","Software_Key_Allocated_ID"));
        // Key allocation: SoftwareInfo.LICENSEID points at a SoftwareLicenses RESOURCEID, whose
        // Resources row gives the license name under the alias Licence.
        sqImpl.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEKEY", "Software_Key_Allocated"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID","RESOURCEID"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME","Licence"));
        
        String [] baseTableColumns  = new String [] {"SOFTWAREID"};
        // Left joins keep installations whose software, type, category, usage, key or license rows
        // are missing.
        Join join1 = new Join(tableName, "SoftwareList",baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        
        baseTableColumns  = new String [] {"SOFTWARETYPEID"};
        Join join2 = new Join("SoftwareList", "SoftwareType",baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        
        baseTableColumns  = new String [] {"SOFTWAREINFOID"};
        Join join3 = new Join("SoftwareInfo","WmiSWUsageInfo",baseTableColumns, baseTableColumns,Join.LEFT_JOIN);
        sqImpl.addJoin(join3);
        
        Join join4 = new Join("SoftwareInfo","SWInstallationKeyInfo",baseTableColumns, baseTableColumns,Join.LEFT_JOIN);
        sqImpl.addJoin(join4);
        
        baseTableColumns  = new String [] {"SOFTWARECATEGORYID"};
        Join join5 = new Join("SoftwareList", "SoftwareCategory",baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join5); 
        
        //For SW:Key Allocation
        join5 = new Join("SoftwareInfo", "SoftwareLicenses",new String[]{"LICENSEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join5);
        
        join5 = new Join("SoftwareLicenses", "Resources",new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join5);
        
        Criteria c = new Criteria(Column.getColumn(tableName, "WORKSTATIONID"), wsId, QueryConstants.EQUAL);
        //ISSUITEINSTALLATION = false
        c = c.and(Column.getColumn(tableName, "ISSUITEINSTALLATION"), false, QueryConstants.EQUAL);
        if(searchStr!=null){
            // The search text is wrapped in "*" wildcards for a LIKE test. Example: "office"
            // becomes "*office*", matching software names that contain it.
            Criteria c1 = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), "*"+searchStr+"*", QueryConstants.LIKE,false);
            // SuiteSoftwares rows whose SOFTWAREID matches by name contribute their
            // SUITESOFTWAREID, ORed in as an IN list on SoftwareList.SOFTWAREID. getMatchedSuite
            // returns null when nothing matches, and then only the name test applies.
            List<Long> suiteSoftwareIds = getMatchedSuite(searchStr);
            if(suiteSoftwareIds!=null){
                c1 = c1.or(Column.getColumn("SoftwareList", "SOFTWAREID"), suiteSoftwareIds.toArray(), QueryConstants.IN);
            }
            c = c.and(c1);
        }else if(swTypeId !=null){
            // A positive type id filters on SOFTWARETYPEID, and -1 selects suite software. Other
            // values, such as 0, add no type test.
            if(swTypeId > 0){
                Criteria c1 = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), swTypeId, QueryConstants.EQUAL);
                c = c.and(c1);
            }else if(swTypeId == -1L){
                SelectQuery subquery = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
                subquery.addSelectColumn(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"));
                Column dc = new DerivedColumn("SUITESOFTWAREID",subquery);
                // IN against a derived column: installations whose SOFTWAREID appears among the
                // subquery's SuiteSoftwares.SUITESOFTWAREID values.
                c = c.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), dc, QueryConstants.IN);
            }
        }
        sqImpl.setCriteria(c);
         
        // Sorted by software name with the flag true.
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), true));
        logger.log(Level.FINE, "Select query for fetching SW details : {0}",RelationalAPI.getInstance().getSelectSQL(sqImpl));
        return sqImpl;
    }

	/**
	 * Runs a query at once: SuiteSoftwares left-joined to SoftwareList, with the name compared
	 * LIKE "*text*". It returns the SUITESOFTWAREID of each returned row. The result is null, not
	 * an empty list, when no SuiteSoftwares rows come back, and callers test for null.
	 */
	private List<Long> getMatchedSuite(String searchText) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		String[] softwareId = {"SOFTWAREID"};
		Join join = new Join("SuiteSoftwares", "SoftwareList", softwareId, softwareId, Join.LEFT_JOIN);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("SuiteSoftwares", "SWSUITEID"));
		sql.addSelectColumn(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"));
		sql.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), "*"+searchText+"*", QueryConstants.LIKE,false));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		List suiteIds = null;
		if (dObject.containsTable("SuiteSoftwares")) {
			// Sized to the number of returned rows before they are copied.
			suiteIds = new ArrayList<Long>(dObject.size("SuiteSoftwares"));
			Iterator it = dObject.getRows("SuiteSoftwares");
			while (it.hasNext()) {
				suiteIds.add((Long) ((Row) it.next()).get("SUITESOFTWAREID"));
			}
		}
		return suiteIds;
	}

    /**
     * Meter rows for the given workstations. A null list leaves the query unfiltered, while an
     * empty list leaves c null and sets a null criteria. Example: [5, 9] gives (WORKSTATIONID = 5)
     * OR (WORKSTATIONID = 9).
     */
    public CVTableModel getSWMeterCVModel(List wsList) throws Exception{
        SelectQuery sqImpl = getSWMeterSelectQuery();
        Criteria c = null;
        if(wsList!=null){
            int length = wsList.size();
            Column column = Column.getColumn("SWMeter", "WORKSTATIONID");
            for(int i = 0;i<length;i++){
                // Elements are cast to Long, so the list must hold Long values.
                Long wsId = (Long)wsList.get(i);
                Criteria c1 = new Criteria(column, wsId, QueryConstants.EQUAL);
                if(c== null){
                    c = c1;
                }else{
                    c = c.or(c1);
                }
            }
            sqImpl.setCriteria(c);
        }
        
        logger.log(Level.FINE, "Select Query for fetching SW Metering details : {0}",sqImpl);
        CVTableModel model = getCVModel(sqImpl);
        return  model;
    }

    /**
     * Shared renderer: wraps the query in a CustomViewRequest, fetches ViewData from the custom
     * view manager and casts its model to CVTableModel. Eight methods here end in this call;
     * getAssetGlobalCVModel and getModuleTableModel repeat its steps inline.
     */
    public  CVTableModel getCVModel(SelectQuery sqImpl)throws Exception{        
        CVTableModel model=null;       
        CustomViewManager cvMgr =ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData =cvMgr.getData(new CustomViewRequest(sqImpl));
        logger.log(Level.FINE, "ViewData : {0} ",viewData);
        logger.log(Level.FINE, "View Datamodel : {0} ",viewData.getModel());
        model = (CVTableModel) viewData.getModel();
        return model;
    }

    /**
     * Default range: Range(1, 25).
     */
    public void setRange(SelectQueryImpl sqImpl){
        int ran = 25 ;
        setRange(sqImpl, ran);
    }

    /**
     * Range starting at 1 with the given size, replacing any range on the query. Callers pass 25,
     * 50 or 0.
     */
    public void setRange(SelectQuery sq, int ran){
        Range range = new Range(1 , ran);
        sq.setRange(range);
    }

    /**
     * Component list with asset counts: ComponentDefinition inner-joined to Resources and
     * ComponentType, grouped by COMPONENTNAME. Example: a component with resources 1, 2 and 3
     * gives one row with Asset_Count 3.
     */
    private SelectQuery getSelectQueryForGlobalAssetView(Long componentTypeId) throws Exception{
        String tableName = "ComponentDefinition";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        setRange(sqImpl);
        sqImpl.addSelectColumn(Column.getColumn(tableName, "COMPONENTID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "COMPONENTNAME","Component_Name"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME","Component_Type"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        
        Column cc = Column.getColumn("Resources", "RESOURCEID");
        cc = cc.count();
        // The count is named Asset_Count, the name the view reads it under.
        cc.setColumnName("Asset_Count");
        logger.log(Level.FINE, "Column Name : {0}",cc.getColumnName());
        sqImpl.addSelectColumn(cc);

        String[] baseColumns = {"COMPONENTID"};
        // Inner joins drop components that have no resources or no type.
        Join j2 = new Join(tableName, "Resources", baseColumns, baseColumns, Join.INNER_JOIN);
        sqImpl.addJoin(j2);
        
        baseColumns = new String[]{"COMPONENTTYPEID"};
        Join j1 = new Join(tableName, "ComponentType", baseColumns, baseColumns, Join.INNER_JOIN);
        sqImpl.addJoin(j1);

        logger.log(Level.FINE,"Going to add Group by column for selecting global asset list view");
        List list = new ArrayList(1);
        // Grouping is by component name alone, so components sharing a name are counted together.
        list.add(Column.getColumn(tableName,"COMPONENTNAME"));
        GroupByClause gbc = new GroupByClause(list);
        sqImpl.setGroupByClause(gbc);

        // With a type id, only components of that type are counted. null lists every type.
        if(componentTypeId!=null){
            Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL);
            sqImpl.setCriteria(c);
        }
        
        return sqImpl;
    }

    /**
     * Return the Software Installation details of the given software, with or without a licence.
     * @param swId
     * @param isLicensed
     * @return DataObject
     */
    public DataObject getSWInstallations(Long swId, boolean isLicensed) throws Exception{
        // Installations of one software, split by license: isLicensed true keeps SoftwareInfo rows
        // whose LICENSEID is not null, false keeps those where it is null. Runs the query and
        // returns the DataObject.
        Table tb = Table.getTable("SystemInfo");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
        String[] baseColumns = {"WORKSTATIONID"};
        Join join1 = new Join("SystemInfo", "SoftwareInfo", baseColumns, baseColumns, Join.INNER_JOIN);
        sqImpl.addJoin(join1);
        //For Site based filter
        //If User is having access to the restricted Sites then we have to hide the other site computer informations
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            // Under restricted access, site tables are joined from SoftwareInfo.WORKSTATIONID. The
            // matching site criteria is added after setCriteria below.
            ServiceDeskUtil.getInstance().addSiteTables(sqImpl,"WORKSTATIONID","SoftwareInfo");   
        }
        
        String[] softwareId = {"SOFTWAREID"};
        // Inner join to SoftwareList, whose SOFTWAREID carries the software filter.
        Join join_swGM = new Join("SoftwareInfo", "SoftwareList", softwareId, softwareId, Join.INNER_JOIN);
        sqImpl.addJoin(join_swGM);
        
        Criteria c = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, QueryConstants.EQUAL);
        if(isLicensed){
           c = c.and(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.NOT_EQUAL));
        }else{
           c = c.and(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL));
        }
        sqImpl.setCriteria(c);
        // Added after setCriteria, because a later setCriteria would replace the criteria that
        // addSiteCriteria leaves on the query.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null ,ServiceDeskUtil.getInstance().getUserId());
        }
        
        // Runs the query at once through DataAccessUtil.
        DataObject resultDO = DataAccessUtil.getInstance().get(sqImpl);
        return resultDO;
    }

    /**
     * This method is used for fetching the software installations of Software Group Members 
     * @param swId
     * @param isLicensed
     * @return DataObject
     * @throws java.lang.Exception
     */
    public DataObject getSWGroupMemberInstallations(Long swId, boolean isLicensed) throws Exception{
        // Same license split as getSWInstallations, read straight from SoftwareInfo by software
        // id, with no site restriction.
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),swId, QueryConstants.EQUAL);
        if(isLicensed){
            criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.NOT_EQUAL));
        }else{
            criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL));
        }
        DataObject swInfoDO = DataAccessUtil.getInstance().get("SoftwareInfo", criteria);
        return swInfoDO;
    }

    /**
     * Hotfix list with installation counts: each HotFixList row left-joined to SystemHotFixInfo
     * and grouped by HOTFIXID. A hotfix installed nowhere still appears, with Installed 0, because
     * COUNT ignores the nulls from the left join.
     */
    public SelectQuery getHotfixListSelectQuery() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("HotFixList"));
        Column col1 = Column.getColumn("HotFixList", "HOTFIXID");
        sq.addSelectColumn(col1);
        // Name and description are MAX-wrapped, because only HOTFIXID is grouped.
        Column col2 = Column.getColumn("HotFixList", "HOTFIXNAME","Hotfix").maximum();
        col2.setColumnName("HOTFIXNAME");
        col2.setColumnAlias("Hotfix");
        col2.setTableAlias("HotFixList");
        sq.addSelectColumn(col2);
        Column col3 = Column.getColumn("HotFixList", "DESCRIPTION").maximum();
        col3.setColumnName("DESCRIPTION");
        sq.addSelectColumn(col3);
        
        // Distinct count of SYSTEMHOTFIXINFOID per hotfix, under the name Installed. Example: a
        // hotfix installed on 4 workstations shows 4.
        Column c = Column.getColumn("SystemHotFixInfo", "SYSTEMHOTFIXINFOID");
        c = c.distinct();
        c = c.count();
        c.setColumnName("Installed");
        sq.addSelectColumn(c);
        
        List list = new ArrayList(2);
        list.add(Column.getColumn("HotFixList", "HOTFIXID"));
        GroupByClause gbc = new GroupByClause(list);
        sq.setGroupByClause(gbc);
        
        String[] baseTableColumns  = {"HOTFIXID"};
        Join j2 = new Join("HotFixList", "SystemHotFixInfo",baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sq.addJoin(j2);
        
        // Under restricted access, the counts cover only workstations in the user's sites, joined
        // through SystemHotFixInfo.WORKSTATIONID.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteTables(sq,"WORKSTATIONID","SystemHotFixInfo");   
            ServiceDeskUtil.getInstance().addSiteCriteria(sq,null ,ServiceDeskUtil.getInstance().getUserId());
        }
        return sq;
    }

    /**
     * Workstations that have a hotfix, with owner name, OS, and installation date and user. The
     * rows are filtered to the hotfix id and, under restricted access, to the user's sites.
     */
    public SelectQuery getWsListSelectQueryForHotfix(Long hotfixId) throws Exception {

        //Preparing Workstation query

        String tableName = "SystemInfo";
        Table tb =  Table.getTable(tableName);
        SelectQueryImpl sqImpl =  new SelectQueryImpl(tb);

        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONNAME","Workstation"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","FullName"));

        String[] baseColumns = {"WORKSTATIONID"};
        String[] derivedColumns = {"RESOURCEID"};
        // ResourceOwner is joined straight from SystemInfo.WORKSTATIONID, relying on WORKSTATIONID
        // being equal to RESOURCEID.
        Join join1 = new Join("SystemInfo","ResourceOwner",baseColumns,derivedColumns,1);
        sqImpl.addJoin(join1);
        derivedColumns = new String[]{"USERID"};
        Join join2 = new Join("ResourceOwner", "SDUser", derivedColumns, derivedColumns, 1);
        sqImpl.addJoin(join2);
        baseColumns = new String[]{"USERID"};
        derivedColumns = new String[]{"USER_ID"};
        Join join3 = new Join("SDUser", "AaaUser", baseColumns, derivedColumns, 1);
        sqImpl.addJoin(join3);
        
        baseColumns = new String[]{"USER_ID"};
        Join join4 = new Join("AaaUser", "AaaUserContactInfo", baseColumns, baseColumns, 1);
        sqImpl.addJoin(join4);

        // OS name under the alias OS, through OsInfo on WORKSTATIONID.
        sqImpl.addSelectColumn(Column.getColumn("OsInfo", "OSNAME","OS"));
        baseColumns = new String[]{"WORKSTATIONID"};
        Join j5 = new Join(tableName,"OsInfo",baseColumns,baseColumns,1);
        sqImpl.addJoin(j5);

        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo","SYSTEMHOTFIXINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo","HOTFIXID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo","INSTALLEDON","InstalledOn"));
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo","INSTALLEDBY","InstalledBy"));

        baseColumns = new String[]{"WORKSTATIONID"};
        Join join5 = new Join("SystemInfo","SystemHotFixInfo",baseColumns,baseColumns,2);
        sqImpl.addJoin(join5);

        // Keeps the SystemHotFixInfo rows for hotfixId.
        Criteria c = new Criteria(Column.getColumn("SystemHotFixInfo", "HOTFIXID"),hotfixId,0);
        sqImpl.setCriteria(c);
        
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
        	ServiceDeskUtil.getInstance().addSiteTables(sqImpl, "WORKSTATIONID", "SystemHotFixInfo");
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
        }

        return sqImpl;
    }

    /*
    Returns SelectQuery to get workstations that do not have service pack installed
     */

   public SelectQuery getSelectQueryForWsToInstallSp(Long hotfixId, Long swId) throws Exception {

        // Builds two queries. The hotfix workstation list is run first, and its WORKSTATIONIDs
        // become a list criterion with comparator 9. The second query lists installations per
        // workstation with owner, usage, key and OS, narrowed to the hotfix's software.
        SelectQueryImpl wsSqImpl = (SelectQueryImpl)getWsListSelectQueryForHotfix(hotfixId);

        DataObject wsDO=DataAccessUtil.getInstance().get(wsSqImpl);
        Criteria c0 = null;
        // With no workstations, the fallback criterion uses -1 with comparator 0, as its inline
        // comment notes.
        if(!wsDO.isEmpty() && wsDO.containsTable("SystemInfo")) {
           ArrayList list = new ArrayList();
           // DataObject.get(table, column) iterates over that column's values, not over rows.
           Iterator wsItr=wsDO.get("SystemInfo","WORKSTATIONID");
           while(wsItr.hasNext()){
                Long str = (Long)wsItr.next();
                list.add(str);

           }
           if(list.size()>0){
            // Example: a hotfix on workstations 11 and 12 gives a criterion on WORKSTATIONID with
            // comparator 9 and values [11, 12].
            c0 = new Criteria (Column.getColumn("SystemInfo","WORKSTATIONID"),list.toArray(),9);

           }
       }
        else{
            c0=new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),-1,0);//return zero rows

        }

        String tableName = "SystemInfo";
        Table tb =  Table.getTable(tableName);
        SelectQueryImpl sqImpl =  new SelectQueryImpl(tb);

        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONNAME","Workstation"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","FullName"));

        String[] baseColumns = {"WORKSTATIONID"};
        String[] derivedColumns = {"RESOURCEID"};
        Join join1 = new Join("SystemInfo","ResourceOwner",baseColumns,derivedColumns,1);
        sqImpl.addJoin(join1);
        derivedColumns = new String[]{"USERID"};
        Join join2 = new Join("ResourceOwner", "SDUser", derivedColumns, derivedColumns, 1);
        sqImpl.addJoin(join2);
        baseColumns = new String[]{"USERID"};
        derivedColumns = new String[]{"USER_ID"};
        Join join3 = new Join("SDUser", "AaaUser", baseColumns, derivedColumns, 1);
        sqImpl.addJoin(join3);

        // SoftwareInfo id, software id and workstation id identify each installation row.
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
        baseColumns = new String[]{"WORKSTATIONID"};
        Join join6 = new Join("SystemInfo","SoftwareInfo",baseColumns,baseColumns,2);
        sqImpl.addJoin(join6);

        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","Software"));
        baseColumns = new String[]{"SOFTWAREID"};
        // SoftwareList supplies the software name, read as Software.
        Join join10 = new Join("SoftwareInfo", "SoftwareList", baseColumns, baseColumns, 1);
        sqImpl.addJoin(join10);

        sqImpl.addSelectColumn(Column.getColumn("WmiSWUsageInfo","SOFTWAREINFOID","Usage_ID"));
        sqImpl.addSelectColumn(Column.getColumn("WmiSWUsageInfo","SOFTWAREUSAGE","Software_Usage"));
        baseColumns = new String[]{"SOFTWAREINFOID"};
        // Usage and key details hang off SOFTWAREINFOID, like in the license query above.
        Join join7 = new Join("SoftwareInfo","WmiSWUsageInfo",baseColumns,baseColumns,1);
        sqImpl.addJoin(join7);

        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo","SOFTWAREINFOID","Product_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo","PRODUCTID","Software_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo","PRODUCTKEY","Software_Key"));
        Join join9 = new Join("SoftwareInfo","SWInstallationKeyInfo",baseColumns,baseColumns,1);
        sqImpl.addJoin(join9);

        sqImpl.addSelectColumn(Column.getColumn("OsInfo", "OSNAME","OS"));
        baseColumns = new String[]{"WORKSTATIONID"};
        Join j10 = new Join(tableName,"OsInfo",baseColumns,baseColumns,1);
        sqImpl.addJoin(j10);
        

        /*
        get softwareIds from hotfix which matches the sw id corresponding to the software installed on the workstation
         */
       if((swId!=null)) {
       Criteria c2 = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),swId,0);
       if(c0!=null && c2!=null){
          c0 = c0.and(c2);
       }
        }
        else{
        DataObject dataObject = new SoftwareRepository().getHotfixInfo(hotfixId);

        if(dataObject.containsTable("SoftwareList")){
        ArrayList swIdList = new ArrayList();
        // Iterates over the SOFTWAREID values of the hotfix's SoftwareList rows.
        Iterator itr = dataObject.get("SoftwareList", "SOFTWAREID");
        while(itr.hasNext()){
            Long str = (Long)itr.next();
            swIdList.add(str);
        }
           // The software list is ANDed in with comparator 8 only when it is non-empty and c0
           // exists. Example: a hotfix linked to software 40 and 41 adds SOFTWAREID with
           // comparator 8 over [40, 41].
           if(swIdList.size()>0 && c0!=null){
        Criteria c2 = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREID"),swIdList.toArray(),8);
        c0 = c0.and(c2);
           }
        }

        }
       // c0 is set only when built.
       if(c0 != null){
       sqImpl.setCriteria(c0);
       }
       
       // The site restriction here starts from SystemInfo.WORKSTATIONID and is added after
       // setCriteria, for the same reason as in getSWInstallations.
       if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
    	   ServiceDeskUtil.getInstance().addSiteTables(sqImpl, "WORKSTATIONID", "SystemInfo");
           ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
       }

        return sqImpl;

   }

    /**
     * Hotfixes installed on one workstation, each with the software it belongs to through
     * HotFixSoftwareInfo and that software's SoftwareInfo rows, sorted by hotfix name.
     */
    public SelectQuery getHotfixListQueryForWs(Long wsId) throws Exception {

        String tableName = "SystemHotFixInfo";
        Table tb =  Table.getTable(tableName);
        SelectQueryImpl sqImpl =  new SelectQueryImpl(tb);
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo", "SYSTEMHOTFIXINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo", "HOTFIXID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo", "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo", "INSTALLEDON","InstalledOn"));
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo", "INSTALLEDBY","InstalledBy"));

        sqImpl.addSelectColumn(Column.getColumn("HotFixList", "HOTFIXNAME","Hotfix"));
        sqImpl.addSelectColumn(Column.getColumn("HotFixSoftwareInfo", "SOFTWAREID"));

        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","Software"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));

        String[] base={"HOTFIXID"};
        String[] derived={"HOTFIXID"};
        // Chain: SystemHotFixInfo → HotFixList → HotFixSoftwareInfo → SoftwareList, all on
        // identically named keys.
        Join j1=new Join("SystemHotFixInfo","HotFixList",base,derived,1);
        sqImpl.addJoin(j1);
        base=new String[]{"HOTFIXID"};
        derived = new String[]{"HOTFIXID"};
        Join j2=new Join("HotFixList","HotFixSoftwareInfo",base,derived,1);
        sqImpl.addJoin(j2);
        base =new String[]{"SOFTWAREID"};
        derived=new String[]{"SOFTWAREID"};
        Join j3=new Join("HotFixSoftwareInfo","SoftwareList",base,derived,1);
        sqImpl.addJoin(j3);

        base =new String[]{"SOFTWAREID"};
        derived=new String[]{"SOFTWAREID"};
        // SoftwareList is joined to SoftwareInfo on SOFTWAREID alone, which matches installations
        // on every workstation; the criteria below narrow that side.
        Join j4=new Join("SoftwareList","SoftwareInfo",base,derived,1);
        sqImpl.addJoin(j4);

        // The hotfix rows are tied to wsId. The SoftwareInfo side is ORed between the same wsId
        // test and a null test, the null branch covering rows where no SoftwareInfo row joined.
        Criteria c = new Criteria(Column.getColumn("SystemHotFixInfo", "WORKSTATIONID"),wsId,0);
        Criteria c0= new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),wsId,0);
        Criteria c1 = new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),null,0);
        c0 = c0.or(c1);
        c = c.and(c0);
        sqImpl.setCriteria(c);
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("HotFixList","HOTFIXNAME"),true));
        return sqImpl;

    }

    /**
     * Router CIs: RouterCI joined to CI on CIID, with all columns of both. The caller's criteria,
     * null included, is set as given.
     */
    public SelectQuery getRouterSelectQuery(Criteria criteria) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RouterCI"));
        String[] ciId = {"CIID"};
        Join resourceTypeJoin = new Join("RouterCI","CI",ciId,ciId,1);
        sql.addJoin(resourceTypeJoin);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("RouterCI", "*"));
        sql.addSelectColumn(Column.getColumn("CI", "*"));



        return  sql;
    }

    /**
     * Switch CIs with their ports: SwitchCI joined to CI and to SwitchPort on CIID, so a switch
     * yields one row per joined port.
     */
    public SelectQuery getSwitchSelectQuery(Criteria criteria) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SwitchCI"));
        String[] ciId = {"CIID"};
        Join switchJoin = new Join("SwitchCI","CI",ciId,ciId,1);
        sql.addJoin(switchJoin);


        Join switchPortJoin = new Join("SwitchCI", "SwitchPort", ciId, ciId, 1);
        sql.addJoin(switchPortJoin);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("SwitchCI", "*"));
        sql.addSelectColumn(Column.getColumn("CI", "*"));
        sql.addSelectColumn(Column.getColumn("SwitchPort", "*"));



        return  sql;
    }

    /**
     * Resources with CI, network, owner, location, component, last audit and base element data,
     * optionally narrowed by resource id, name and CI type. A CI type adds its type-specific table
     * and the SNMP mapping tables for its product type.
     */
    public SelectQuery getNetworkDevicesSelectQuery(String resourceName, Long resId, Long ciTypeId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
        String[] resourceId = {"RESOURCEID"};
        String[] ciId = {"CIID"};
        Join resourcesJoin = new Join("Resources", "CI", ciId, ciId, 1);
        sql.addJoin(resourcesJoin);


        if (ciTypeId != null) {
            // Loads every ProductTypeToSnmpMapping row, using a null criteria. They are filtered
            // in memory below by component type.
            DataObject productTypeSnmpMappingDO = DataAccessUtil.getInstance().get("ProductTypeToSnmpMapping", (Criteria) null);

            // Parent CI type ids of the given type. A type counts as a switch, router or printer
            // when that CI type's id is in this vector, checked in that order, so the first match
            // wins.
            Vector ciTypeIdsVec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null);

            String ciTypeTableName = CMDBUtil.getInstance().getCITypeTableName(ciTypeId);            
            Long componentTypeId = CMDBUtil.getInstance().getComponentTypeIdForCITypeId(ciTypeId);

            if (ciTypeIdsVec.contains(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Switch")))) {
                Join switchJoin = new Join("CI", "SwitchCI", ciId, ciId, 1);
                sql.addJoin(switchJoin);

                sql.addSelectColumn(Column.getColumn("SwitchCI", "*"));
                // ciTypeTableName is overwritten with the chosen table, so the SNMP mapping joins
                // below start from the table actually joined.
                ciTypeTableName = "SwitchCI";
            } else if (ciTypeIdsVec.contains(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Router")))) {
                Join resourceTypeJoin = new Join("CI", "RouterCI", ciId, ciId, 1);
                sql.addJoin(resourceTypeJoin);

                //adding RouterCI table details
                sql.addSelectColumn(Column.getColumn("RouterCI", "*"));
                ciTypeTableName = "RouterCI";
            }
            else if (ciTypeIdsVec.contains(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Printer")))) {
                Join printerJoin = new Join("CI", "PrinterCI", ciId, ciId, 1);
                sql.addJoin(printerJoin);

                //adding PrinterCI table details
                sql.addSelectColumn(Column.getColumn("PrinterCI", "*"));
                ciTypeTableName = "PrinterCI";
            }
            else {
            	 // For other types, the table name CMDBUtil returns for the CI type is joined and
            	 // all of its columns selected.
            	 Join otherCIJoin = new Join("CI", ciTypeTableName, ciId, ciId, 1);
                 sql.addJoin(otherCIJoin);
                 sql.addSelectColumn(Column.getColumn(ciTypeTableName, "*"));
            }


            // Rows for the CI type's component type are picked from the loaded DataObject. Each
            // names a table in TABLENAME, which is joined from the CI type table on CIID. Example:
            // two mapping rows naming tables A and B add two joins and both tables' columns.
            Criteria snmpMappingCriteria = new Criteria(Column.getColumn("ProductTypeToSnmpMapping","COMPONENTTYPEID"), componentTypeId, 0);
            Iterator snmpMappingRows = productTypeSnmpMappingDO.getRows("ProductTypeToSnmpMapping", snmpMappingCriteria);

            while (snmpMappingRows.hasNext()) {
                Row snmpMappingRow = (Row)snmpMappingRows.next();
                String tableName = (String)snmpMappingRow.get("TABLENAME");

                Join snmpCIJoin = new Join(ciTypeTableName, tableName, ciId, ciId, 1);
                sql.addJoin(snmpCIJoin);
                sql.addSelectColumn(Column.getColumn(tableName, "*"));
            }
        }


        String[] workstationId = {"WORKSTATIONID"};
        // Resources.RESOURCEID matches NetworkInfo, SystemInfoNetwork and LastAuditInfo on
        // WORKSTATIONID.
        Join networkInfoJoin = new Join("Resources", "NetworkInfo", resourceId, workstationId, 1);
        sql.addJoin(networkInfoJoin);

        Join columnaliasesJoin = new Join("Resources", "Resource_Fields", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1);
        sql.addJoin(columnaliasesJoin);

        Join systemInfoNetworkJoin = new Join("Resources", "SystemInfoNetwork",resourceId, workstationId, 1);
        sql.addJoin(systemInfoNetworkJoin);

        Join resourceOwnerJoin = new Join("Resources", "ResourceOwner", resourceId, resourceId, 1);
        sql.addJoin(resourceOwnerJoin);

        Join resourceLocationJoin = new Join("Resources", "ResourceLocation", resourceId, resourceId, 1);
        sql.addJoin(resourceLocationJoin);

        String[] componentId = {"COMPONENTID"};
        // Component definition and type give the product data for each resource.
        Join componentDefJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, 1);
        sql.addJoin(componentDefJoin);

        String[] compTypeId = {"COMPONENTTYPEID"};
        Join componentTypeJoin = new Join("ComponentDefinition", "ComponentType", compTypeId, compTypeId, 1);
        sql.addJoin(componentTypeJoin);

        Join lastAuditInfoJoin = new Join("Resources","LastAuditInfo",resourceId,workstationId,1);
        sql.addJoin(lastAuditInfoJoin);

        Join baseElementJoin = new Join("CI","BaseElement",new String[]{"CIID"},new String[]{"CIID"},1);
        sql.addJoin(baseElementJoin);
        
        Criteria criteria = null;
        if (resId != null) {
            criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resId, 0);
        }
        if (resourceName != null) {
            criteria = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), resourceName, 0);
        }
        // The CI type test is ANDed onto any resource test, or stands alone.
        if (ciTypeId != null) {
            if (criteria == null) {
                criteria = new Criteria(Column.getColumn("CI", "CITYPEID"), ciTypeId, 0);
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("CI", "CITYPEID"), ciTypeId, 0));
            }
        }
        // Without any of the three filters, no criteria is set.
        if (criteria != null) {
            sql.setCriteria(criteria);
        }
        sql.addSelectColumn(Column.getColumn("Resources", "*"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
        sql.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sql.addSelectColumn(new Column("ResourceOwner", "*"));
        sql.addSelectColumn(new Column("ResourceLocation", "*"));
        sql.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
        sql.addSelectColumn(Column.getColumn("SystemInfoNetwork", "*"));
        sql.addSelectColumn(Column.getColumn("LastAuditInfo", "*"));

        sql.addSelectColumn(Column.getColumn("CI", "*"));
        sql.addSelectColumn(Column.getColumn("Resource_Fields", "*"));
        sql.addSelectColumn(Column.getColumn("BaseElement", "*"));

        return sql;
    }


    /*
     * Adds the aggregate (max) select columns for asset, workstation, user, location, cost and
     * user-defined field data to the given select query.
     */
    /**
     * The workstation list view's columns: those of addAggregateSelectColumn, each as the plain column under the same
     * alias, since the list view's query groups no rows.
     */
    public void addSelectColumnList(final SelectQuery sqImpl) throws Exception {
        // Builds a scratch SystemInfo query only to collect the aggregate column list; the scratch
        // query is not run here.
        final SelectQuery aggregated = new SelectQueryImpl(Table.getTable("SystemInfo"));
        addAggregateSelectColumn(aggregated);
        for (final Column column : aggregated.getSelectColumns()) {
            // For a MAX-wrapped column, getColumn() yields the inner column, whose table alias and
            // name are reused. A column with no inner one, such as WORKSTATIONID, is used as it
            // is. The alias comes from the outer column; for example, MAX(SystemInfo.MODEL) AS
            // AssetModel becomes SystemInfo.MODEL AS AssetModel.
            final Column plain = column.getColumn() != null ? column.getColumn() : column;
            sqImpl.addSelectColumn(new Column(plain.getTableAlias(), plain.getColumnName(), column.getColumnAlias()));
        }
    }

    /**
     * The grouped workstation column list: WORKSTATIONID plain, and every other column MAX-wrapped
     * through ServiceDeskUtil. Each table or alias read here is joined by getWSBaseQuery, so a new
     * column needs its table joined there too. addSelectColumnList copies this list, so changes
     * here also reach the list view.
     */
    private void addAggregateSelectColumn(final SelectQuery sqImpl) throws Exception {
        final String tableName = "SystemInfo";
        final Column column = new Column(tableName, "WORKSTATIONID");
        // WORKSTATIONID stays unaggregated, because the grouped queries group on it.
        sqImpl.addSelectColumn(column);
        final Column col1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column(tableName, "WORKSTATIONNAME", "Workstation"));
        sqImpl.addSelectColumn(col1);
        final Column col2 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column(tableName, "MODEL", "AssetModel" ));
        sqImpl.addSelectColumn(col2);
        final Column col3 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column(tableName, "MANUFACTURER","Manufacturer" ));
        sqImpl.addSelectColumn(col3);
        // Domain name and id come from the DomainInfo join added in getWSBaseQuery, and stay null
        // for workstations in no domain.
        final Column col4 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("DomainInfo", "DOMAINNAME","Domain"));
        sqImpl.addSelectColumn(col4);
        final Column col5 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column(tableName, "SERVICETAG","AssetServiceTag"));
        sqImpl.addSelectColumn(col5);
        final Column col51 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column(tableName, "LOGGEDUSER", "LastLoggedInUser"));
        sqImpl.addSelectColumn(col51);
        // DOMAINID has no alias, so it is read under its column name.
        final Column col6 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("DomainInfo", "DOMAINID"));
        sqImpl.addSelectColumn(col6);
        final Column col7 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("OsInfo", "OSNAME", "OS"));
        sqImpl.addSelectColumn(col7);
        // OwnerResource is the alias getWSBaseQuery gives to the associated resource.
        final Column col9 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("OwnerResource", "RESOURCEID", "OwnerResourceId"));
        sqImpl.addSelectColumn(col9);
        final Column col10 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("OwnerResource", "RESOURCENAME", "AssociatedTo"));
        sqImpl.addSelectColumn(col10);
        final Column col11 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("DepartmentDefinition", "DEPTID"));
        sqImpl.addSelectColumn(col11);
        final Column col12 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("DepartmentDefinition", "DEPTNAME", "Department"));
        sqImpl.addSelectColumn(col12);
        // USER_ID from AaaUser is exposed as AllocatedTo, the owning user's id.
        final Column col13 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("AaaUser", "USER_ID", "AllocatedTo"));
        sqImpl.addSelectColumn(col13);
        final Column col14 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("AaaUser", "FIRST_NAME", "User"));
        sqImpl.addSelectColumn(col14);
        final Column col15 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("ResourceState", "DISPLAYSTATE", "AssetState"));
        sqImpl.addSelectColumn(col15);
        // Barcodes is joined at most once by getWSBaseQuery, so this column reads that single
        // join.
        final Column col151 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Barcodes", "BARCODE", "Barcode"));
        sqImpl.addSelectColumn(col151);
        // This is the unaliased SDOrganization, the site organization joined through
        // SiteDefinition; the vendor join uses the alias Vendorname and is not read here.
        final Column col16 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SDOrganization", "ORG_ID" ));
        sqImpl.addSelectColumn(col16);
        final Column col17 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SDOrganization", "NAME", "Site" ));
        sqImpl.addSelectColumn(col17);
        final Column col18 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("RegionDefinition", "REGIONNAME", "Region" ));
        sqImpl.addSelectColumn(col18);
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "ASSETTAG", "AssetTag")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "ACQUISITIONDATE", "AcquisitionDate")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "EXPIRYDATE", "ExpiryDate")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "WARRANTYEXPIRY", "WarrantyExpiryDate")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceLocation", "LOCATION", "Location")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "SERIALNO", "SERIALNO")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SystemInfo", "BIOSDATE", "BiosDate" )));
        // Chassis type and computer group names come through the ChassisTypes and ComputerGroups
        // joins of getWSBaseQuery.
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChassisTypes", "NAME", "ChassisType" )));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ComputerGroups", "NAME", "ComputerGroup" )));
        // The 44 workstation UDFs: UDF_CHAR1–24, UDF_LONG1–10 and UDF_DATE1–10, under their plain
        // column names.
        final Column u1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR1"));
        final Column u2 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR2"));
        final Column u3 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR3"));
        final Column u4 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR4"));
        final Column u5 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR5"));
        final Column u6 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR6"));
        final Column u7 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR7"));
        final Column u8 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR8"));
        final Column u9 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR9"));
        final Column u10 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR10"));
        final Column u11 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR11"));
        final Column u12 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR12"));
        final Column u13 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG1"));
        final Column u14 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG2"));
        final Column u15 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG3"));
        final Column u16 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG4"));
        final Column u17 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE1"));
        final Column u18 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE2"));
        final Column u19 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE3"));
        final Column u20 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE4"));
        final Column u21 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR13"));
        final Column u22 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR14"));
        final Column u23 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR15"));
        final Column u24 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR16"));
        final Column u25 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR17"));
        final Column u26 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR18"));
        final Column u27 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR19"));
        final Column u28 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR20"));
        final Column u29 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR21"));
        final Column u30 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR22"));
        final Column u31 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR23"));
        final Column u32 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR24"));
        final Column u33 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG5"));
        final Column u34 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG6"));
        final Column u35 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG7"));
        final Column u36 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG8"));
        final Column u37 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG9"));
        final Column u38 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG10"));
        final Column u39 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE5"));
        final Column u40 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE6"));
        final Column u41 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE7"));
        final Column u42 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE8"));
        final Column u43 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE9"));
        final Column u44 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE10"));
        sqImpl.addSelectColumn(u1);
        sqImpl.addSelectColumn(u2);
        sqImpl.addSelectColumn(u3);
        sqImpl.addSelectColumn(u4);
        sqImpl.addSelectColumn(u5);
        sqImpl.addSelectColumn(u6);
        sqImpl.addSelectColumn(u7);
        sqImpl.addSelectColumn(u8);
        sqImpl.addSelectColumn(u9);
        sqImpl.addSelectColumn(u10);
        sqImpl.addSelectColumn(u11);
        sqImpl.addSelectColumn(u12);
        sqImpl.addSelectColumn(u13);
        sqImpl.addSelectColumn(u14);
        sqImpl.addSelectColumn(u15);
        sqImpl.addSelectColumn(u16);
        sqImpl.addSelectColumn(u17);
        sqImpl.addSelectColumn(u18);
        sqImpl.addSelectColumn(u19);
        sqImpl.addSelectColumn(u20);
        sqImpl.addSelectColumn(u21);
        sqImpl.addSelectColumn(u22);
        sqImpl.addSelectColumn(u23);
        sqImpl.addSelectColumn(u24);
        sqImpl.addSelectColumn(u25);
        sqImpl.addSelectColumn(u26);
        sqImpl.addSelectColumn(u27);
        sqImpl.addSelectColumn(u28);
        sqImpl.addSelectColumn(u29);
        sqImpl.addSelectColumn(u30);
        sqImpl.addSelectColumn(u31);
        sqImpl.addSelectColumn(u32);
        sqImpl.addSelectColumn(u33);
        sqImpl.addSelectColumn(u34);
        sqImpl.addSelectColumn(u35);
        sqImpl.addSelectColumn(u36);
        sqImpl.addSelectColumn(u37);
        sqImpl.addSelectColumn(u38);
        sqImpl.addSelectColumn(u39);
        sqImpl.addSelectColumn(u40);
        sqImpl.addSelectColumn(u41);
        sqImpl.addSelectColumn(u42);
        sqImpl.addSelectColumn(u43);
        sqImpl.addSelectColumn(u44);
        // Asset UDFs share the workstation UDFs' column names, so they carry ASSET_UDF_* aliases
        // to stay apart in the result.
        final Column au1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR1","ASSET_UDF_CHAR1"));
        final Column au2 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR2", "ASSET_UDF_CHAR2"));
        final Column au3 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR3", "ASSET_UDF_CHAR3"));
        final Column au4 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR4","ASSET_UDF_CHAR4"));
        final Column au5 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR5","ASSET_UDF_CHAR5"));
        final Column au6 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR6","ASSET_UDF_CHAR6"));
        final Column au7 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR7","ASSET_UDF_CHAR7"));
        final Column au8 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR8","ASSET_UDF_CHAR8"));
        final Column au9 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR9","ASSET_UDF_CHAR9"));
        final Column au10 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR10","ASSET_UDF_CHAR10"));
        final Column au11 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR11","ASSET_UDF_CHAR11"));
        final Column au12 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR12","ASSET_UDF_CHAR12"));
        final Column au13 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG1","ASSET_UDF_LONG1"));
        final Column au14 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG2","ASSET_UDF_LONG2"));
        final Column au15 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG3","ASSET_UDF_LONG3"));
        final Column au16 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG4","ASSET_UDF_LONG4"));
        final Column au17 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE1","ASSET_UDF_DATE1"));
        final Column au18 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE2","ASSET_UDF_DATE2"));
        final Column au19 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE3","ASSET_UDF_DATE3"));
        final Column au20 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE4","ASSET_UDF_DATE4"));
        final Column au21 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR13","ASSET_UDF_CHAR13"));
        final Column au22 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR14","ASSET_UDF_CHAR14"));
        final Column au23 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR15","ASSET_UDF_CHAR15"));
        final Column au24 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR16","ASSET_UDF_CHAR16"));
        final Column au25 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR17","ASSET_UDF_CHAR17"));
        final Column au26 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR18","ASSET_UDF_CHAR18"));
        final Column au27 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR19","ASSET_UDF_CHAR19"));
        final Column au28 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR20","ASSET_UDF_CHAR20"));
        final Column au29 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR21","ASSET_UDF_CHAR21"));
        final Column au30 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR22","ASSET_UDF_CHAR22"));
        final Column au31 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR23","ASSET_UDF_CHAR23"));
        final Column au32 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR24","ASSET_UDF_CHAR24"));
        final Column au33 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG5","ASSET_UDF_LONG5"));
        final Column au34 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG6","ASSET_UDF_LONG6"));
        final Column au35 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG7","ASSET_UDF_LONG7"));
        final Column au36 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG8","ASSET_UDF_LONG8"));
        final Column au37 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG9","ASSET_UDF_LONG9"));
        final Column au38 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG10","ASSET_UDF_LONG10"));
        final Column au39 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE5","ASSET_UDF_DATE5"));
        final Column au40 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE6","ASSET_UDF_DATE6"));
        final Column au41 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE7","ASSET_UDF_DATE7"));
        final Column au42 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE8","ASSET_UDF_DATE8"));
        final Column au43 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE9","ASSET_UDF_DATE9"));
        final Column au44 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE10","ASSET_UDF_DATE10"));
        sqImpl.addSelectColumn(au1);
        sqImpl.addSelectColumn(au2);
        sqImpl.addSelectColumn(au3);
        sqImpl.addSelectColumn(au4);
        sqImpl.addSelectColumn(au5);
        sqImpl.addSelectColumn(au6);
        sqImpl.addSelectColumn(au7);
        sqImpl.addSelectColumn(au8);
        sqImpl.addSelectColumn(au9);
        sqImpl.addSelectColumn(au10);
        sqImpl.addSelectColumn(au11);
        sqImpl.addSelectColumn(au12);
        sqImpl.addSelectColumn(au13);
        sqImpl.addSelectColumn(au14);
        sqImpl.addSelectColumn(au15);
        sqImpl.addSelectColumn(au16);
        sqImpl.addSelectColumn(au17);
        sqImpl.addSelectColumn(au18);
        sqImpl.addSelectColumn(au19);
        sqImpl.addSelectColumn(au20);
        sqImpl.addSelectColumn(au21);
        sqImpl.addSelectColumn(au22);
        sqImpl.addSelectColumn(au23);
        sqImpl.addSelectColumn(au24);
        sqImpl.addSelectColumn(au25);
        sqImpl.addSelectColumn(au26);
        sqImpl.addSelectColumn(au27);
        sqImpl.addSelectColumn(au28);
        sqImpl.addSelectColumn(au29);
        sqImpl.addSelectColumn(au30);
        sqImpl.addSelectColumn(au31);
        sqImpl.addSelectColumn(au32);
        sqImpl.addSelectColumn(au33);
        sqImpl.addSelectColumn(au34);
        sqImpl.addSelectColumn(au35);
        sqImpl.addSelectColumn(au36);
        sqImpl.addSelectColumn(au37);
        sqImpl.addSelectColumn(au38);
        sqImpl.addSelectColumn(au39);
        sqImpl.addSelectColumn(au40);
        sqImpl.addSelectColumn(au41);
        sqImpl.addSelectColumn(au42);
        sqImpl.addSelectColumn(au43);
        sqImpl.addSelectColumn(au44);
        // Cost columns come from the ResourceToCost left join, so a workstation without a cost row
        // shows nulls.
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","RESOURCEID")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","TOTALCOST","assetTCO")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","PURCHASECOST","purchaseCost")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","CURRENTCOST","currentCost")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","OPERATIONALCOST","operationalCost")));
    }

    // Asset and workstation search helpers that build select queries and criteria for global search.

    public CVTableModel getDomainCVModel() throws Exception {

        // Domain list through the "domain" task name, with Range(1, 25).
        SelectQuery sqImpl = getSelectQuery("domain");
        CVTableModel model = getCVModel(sqImpl);

        return model;
    }

	/**
	 * Virtual machines of a host. The host's Resources row is joined through CIRelationships to
	 * the VM resources under the alias RESOURCES_VMS, then on to their VMInfo and OsInfo; the
	 * host's SystemInfo comes along. Runs the query and returns the DataObject.
	 */
	public DataObject getVMsData(Long wsId) throws Exception {
		String[] columns={"CIID"};
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
        Join join = new Join("Resources", "CIRelationships",columns,columns, 1);
        sqImpl.addJoin(join);
        
        String[] columns1 = {"CIID2"};
        // Resources is joined again under RESOURCES_VMS, through the relationship's CIID2: the CI
        // at the other end of the relationship.
        Join join1 = new Join("CIRelationships", "Resources", columns1, columns, "CIRelationships", "RESOURCES_VMS", 1);
        sqImpl.addJoin(join1);
		
		String[] column_resource = {"RESOURCEID"};
        String[] column_workstation = {"WORKSTATIONID"};
        
        // VMInfo joins from the RESOURCES_VMS alias, not from the host's Resources row.
        Join join2 = new Join("Resources", "VMInfo", column_resource, column_workstation, "RESOURCES_VMS", "VMInfo", 1);
		sqImpl.addJoin(join2);    
		
		Join join3 = new Join("Resources", "SystemInfo", column_resource, column_workstation, 1);
		sqImpl.addJoin(join3);
		
		// OsInfo is keyed on VMInfo's WORKSTATIONID.
		Join join4 = new Join("VMInfo", "OsInfo", column_workstation,new String[] {"WORKSTATIONID"}, 1);
		sqImpl.addJoin(join4);
		
        // Only relationships with the text "VMHOST_VMS_SCAN", from the host whose RESOURCEID is
        // wsId, are followed.
        Criteria criteria = new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTEXT"),"VMHOST_VMS_SCAN",0);
		criteria = criteria.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"),wsId,0));
        sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("RESOURCES_VMS", "*"));
		sqImpl.addSelectColumn(Column.getColumn("VMInfo", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));		
		sqImpl.addSelectColumn(Column.getColumn("OsInfo", "*"));
		
		// Runs the query at once. The DataObject holds the RESOURCES_VMS, VMInfo, SystemInfo and
		// OsInfo rows selected above.
		DataObject vmsDO = DataAccessUtil.getInstance().get(sqImpl);
		
		return vmsDO;
	}

	/**
	 * Map from workstation id to name for VM hosts, with Range(1, 25). serverTypeId must not be
	 * null, since longValue() is called on it; 0 means no server type filter.
	 */
	public HashMap getVMHostsMap(String hostName, Long serverTypeId) throws Exception {
		HashMap<Long, String> resMap = new HashMap<Long, String>();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("VMHosts"));
		
		String[] wsIdCol = new String[]{"WORKSTATIONID"};
		Join viJoinSI = new Join("VMHosts", "SystemInfo", wsIdCol, wsIdCol, 2);
		sq.addJoin(viJoinSI);
		sq.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));
		sq.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONNAME"));
		
		if(serverTypeId.longValue() != 0L) {
			sq.setCriteria(new Criteria(Column.getColumn("VMHosts", "SERVERTYPEID"),serverTypeId,0));
		}
		if(hostName != null) {
			sq.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"),"*"+hostName+"*",2,false));
		}
		// Set directly rather than through setRange, to the same Range(1, 25).
		sq.setRange(new Range(1,25));
		logger.log(Level.INFO, "DEBUG : vmhost query - {0}", (RelationalAPI.getInstance().getSelectSQL(sq)));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		// A result without SystemInfo rows returns an empty map, not null.
		if (dObj.containsTable("SystemInfo")) {
			Iterator<Row> siRows = dObj.getRows("SystemInfo");
			while(siRows.hasNext()) {
				Row siRow = siRows.next();
				Long wsId = (Long) siRow.get("WORKSTATIONID");
				String wsName = (String) siRow.get("WORKSTATIONNAME");
				
				// Workstation ids are map keys, so a repeated id keeps the last name read.
				resMap.put(wsId, wsName);
			}
		}
		return resMap;
	}

    /**
     * Unions the workstation ids from the three searches in a HashSet, so an id found by several
     * searches appears once. Example: [3, 5], [5] and [7] give {3, 5, 7}, turned into one
     * criterion on SystemInfo.WORKSTATIONID with comparator 8. The set gives the ids no particular
     * order.
     */
    public Criteria getOptimiedWSSearchCriteria(String searchStr) throws Exception {
        HashSet<Long> toReturn = new HashSet<Long>();

        // WS info

        toReturn.addAll(getWsIDs_WsInfo(searchStr));

        // Owner info

        toReturn.addAll(getWsIDs_OwnerInfo(searchStr));

        toReturn.addAll(getWsIDs_AssetInfo(searchStr));

        return (new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), (Object[])toReturn.toArray(), 8));
    }

    /**
     * Finds workstations whose name, service tag, logged-on user, model, OS name, IP address or
     * any workstation UDF_CHAR1–24 matches the text. The match uses the comparator 2 described in
     * the asset search below.
     */
    public ArrayList<Long> getWsIDs_WsInfo(String searchStr) throws Exception {
        ArrayList<Long> toReturn = new ArrayList<Long>();
    
        String tableName = "SystemInfo";
        Column column = new Column(tableName,"WORKSTATIONID");
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(column);
    
        Table table = Table.getTable(tableName);
    
        String[] baseColumns = new String[]{"WORKSTATIONID"};
        sqImpl.getTableList();
        baseColumns = new String[]{"WORKSTATIONID"};
        // OsInfo, NetworkInfo and Workstation_Fields are joined so that their columns can take
        // part in the criteria.
        sqImpl.addJoin(new Join(tableName, "OsInfo", baseColumns, baseColumns, 1));
        sqImpl.addJoin(new Join("SystemInfo", "NetworkInfo", baseColumns, baseColumns, 1));
        String[] derivedColumns = new String[] {"WORKSTATIONID"};
        sqImpl.addJoin(new Join("SystemInfo", "Workstation_Fields", baseColumns, derivedColumns, 1));

        // String concatenation turns a null searchStr into "*null*". Otherwise, "abc" becomes
        // "*abc*".
        searchStr = "*"+searchStr+"*";
        //Construct the search query
        String baseTable = "SystemInfo";
        Criteria c = new Criteria(Column.getColumn(baseTable, "WORKSTATIONNAME"), searchStr, 2,false);
        Criteria c1 = new Criteria(Column.getColumn(baseTable, "SERVICETAG"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn(baseTable, "LOGGEDUSER"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn(baseTable, "MODEL"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("OsInfo", "OSNAME"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), searchStr, 2,false);
        c = c.or(c1);
	    
	    // Workstation UDF_CHAR1 through UDF_CHAR24 are each ORed in with the same pattern.
	    c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR1"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR2"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR3"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR4"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR5"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR6"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR7"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR8"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR9"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR10"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR11"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR12"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR13"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR14"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR15"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR16"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR17"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR18"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR19"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR20"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR21"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR22"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR23"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR24"), searchStr, 2,false);
        c = c.or(c1);

        sqImpl.setCriteria(c);

		logger.log(Level.FINE, "GLOBAL SEARCH (Workstation) : sql query (getWsIDs_WsInfo) : ", (RelationalAPI.getInstance().getSelectSQL(sqImpl)));
        // The query is run, and the WORKSTATIONID of each returned SystemInfo row is collected.
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("SystemInfo");
        while(it.hasNext()) {
            Row row = (Row)it.next();
            toReturn.add((Long) row.get("WORKSTATIONID"));
        }
        logger.log(Level.FINE, "GLOBAL SEARCH (Workstation) : to Return ids : ", toReturn.toString());
        return toReturn;
    }

    /**
     * Workstations whose location, owner first name or department name matches, reached through
     * Resources, ResourceOwner, AaaUser, DepartmentDefinition and ResourceLocation.
     */
    public ArrayList<Long> getWsIDs_OwnerInfo(String searchStr) throws Exception {

        ArrayList<Long> toReturn = new ArrayList<Long>();

        String tableName = "SystemInfo";
        Column column = new Column(tableName,"WORKSTATIONID");
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(column);

        Table table = Table.getTable(tableName);

        String[] baseColumns = new String[]{"WORKSTATIONID"};
        sqImpl.getTableList();
        String[] resourceId = new String[] {"RESOURCEID"};
        sqImpl.addJoin(new Join(tableName, "Resources", baseColumns, resourceId, 1));

        sqImpl.addJoin(new Join("Resources", "ResourceOwner", resourceId, resourceId, 1));

        String[] referencedTableColumns3 = new String[]{"USERID"};
        String[] referencedTableColumns4 = new String[]{"USER_ID"};
        sqImpl.addJoin(new Join("ResourceOwner", "AaaUser", referencedTableColumns3, referencedTableColumns4, 1));

        String[] referencedTableColumns5 = new String[]{"DEPTID"};
        Join join_department = new Join("ResourceOwner", "DepartmentDefinition", referencedTableColumns5, referencedTableColumns5, 1);
        sqImpl.addJoin(join_department);

        Join join_loc = new Join("Resources", "ResourceLocation",resourceId, resourceId, 1);
        sqImpl.addJoin(join_loc);



        // Same wildcard wrapping as in getWsIDs_WsInfo.
        searchStr= "*"+searchStr+"*";
        //Construct the search query
        Criteria c = new Criteria(Column.getColumn("ResourceLocation", "LOCATION"), searchStr, 2,false);
        Criteria c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), searchStr, 2,false);
        c = c.or(c1);

        sqImpl.setCriteria(c);


		logger.log(Level.FINE, "GLOBAL SEARCH (Workstation) : sql query (getWsIDs_OwnerInfo) : ", (RelationalAPI.getInstance().getSelectSQL(sqImpl)));

        // Runs the query and collects WORKSTATIONID from each SystemInfo row.
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("SystemInfo");

        while(it.hasNext()) {
            Row row = (Row)it.next();
            toReturn.add( (Long) row.get("WORKSTATIONID"));
        }

		logger.log(Level.FINE, "GLOBAL SEARCH (Workstation) : to Return ids : ", toReturn.toString());
        return toReturn;
    }

    /**
     * Workstations whose asset fields match: Resource_Fields UDF_CHAR2–24, barcode, asset tag or
     * serial number.
     */
    public ArrayList<Long> getWsIDs_AssetInfo(String searchStr) throws Exception {

        ArrayList<Long> toReturn = new ArrayList<Long>();

        String tableName = "SystemInfo";
        Column column = new Column(tableName,"WORKSTATIONID");
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(column);

        Table table = Table.getTable(tableName);

        String[] baseColumns = new String[]{"WORKSTATIONID"};
        sqImpl.getTableList();
        String[] resourceId = new String[] {"RESOURCEID"};
        sqImpl.addJoin(new Join(tableName, "Resources", baseColumns, resourceId, 1));

        String[] derivedColumns1 = new String[] {"RESOURCEID"};
        Join j11 = new Join("Resources", "Resource_Fields", resourceId, derivedColumns1, 1);
        sqImpl.addJoin(j11);
		
		String[] barcodeId = new String[] {"BARCODEID"};
		// Barcodes is joined on BARCODEID from Resources, so the barcode text can be matched.
		Join join_barcodes = new Join("Resources", "Barcodes", barcodeId, barcodeId, 1);
		sqImpl.addJoin(join_barcodes);

        searchStr= "*"+searchStr+"*";
        Criteria c = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR2"), searchStr, 2,false);
        Criteria c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR3"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR4"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR5"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR6"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR7"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR8"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR9"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR10"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR11"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR12"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR13"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR14"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR15"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR16"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR17"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR18"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR19"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR20"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR21"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR22"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR23"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR24"), searchStr, 2,false);
        c = c.or(c1);
		
		c1 = new Criteria(Column.getColumn("Barcodes", "BARCODE"), searchStr, 2,false);
        c = c.or(c1);
		
		c1 = new Criteria(Column.getColumn("Resources", "ASSETTAG"), searchStr, 2,false);
        c = c.or(c1);
		
		c1 = new Criteria(Column.getColumn("Resources", "SERIALNO"), searchStr, 2,false);
        c = c.or(c1);

        sqImpl.setCriteria(c);

		logger.log(Level.FINE, "GLOBAL SEARCH (Workstation) : sql query (getWsIDs_AssetInfo) : ", (RelationalAPI.getInstance().getSelectSQL(sqImpl)));

        // Runs the query and collects WORKSTATIONID from each SystemInfo row.
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("SystemInfo");
        while(it.hasNext()) {
            Row row = (Row)it.next();
            toReturn.add((Long) row.get("WORKSTATIONID"));
        }

		logger.log(Level.FINE, "GLOBAL SEARCH (Workstation) : to Return ids : ", toReturn.toString());
        return toReturn;
    }

	/**
	 * Resource ids matching the text in unique data, asset fields or owner data, returned as one
	 * criterion on Resources.RESOURCEID with comparator 8. The ids go into an ArrayList, so a
	 * resource found by two searches is listed twice; the workstation version uses a HashSet.
	 */
	public Criteria getOptimiedAssetSearchCriteria(String searchString)throws Exception
	{
		ArrayList<Long> resourceIDs = new ArrayList<Long>();
		
		resourceIDs.addAll(getAssetIDs_UniqueInfo(searchString));
		
		resourceIDs.addAll(getAssetIDs_AssetInfo(searchString)) ;
		
		resourceIDs.addAll(getAssetIDs_OwnerInfo(searchString));
		
		Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceIDs.toArray(),8);
		return criteria;
	}

    // Builds the global asset search queries (by unique info, owner info and asset info) that
    // collect matching resource IDs, and provides a helper that fetches a custom view's table model.

	private ArrayList<Long> getAssetIDs_UniqueInfo(String searchString) throws Exception
	{
		// Resources whose name, IP address, service tag or barcode matches. Resources.RESOURCEID
		// joins NetworkInfo and SystemInfo on WORKSTATIONID.
		ArrayList<Long> resourceIDs = new ArrayList<Long>();

		String tableName = ("Resources");
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		sqImpl.addSelectColumn(new Column(tableName, "RESOURCEID"));

		String[] resourceId = {"RESOURCEID"};
		sqImpl.addJoin(new Join("Resources", "NetworkInfo", resourceId, new String[]{"WORKSTATIONID"}, 1));
		sqImpl.addJoin(new Join("Resources", "SystemInfo", resourceId, new String[]{"WORKSTATIONID"}, 1));
		sqImpl.addJoin(new Join("Resources", "Barcodes", new String[]{"BARCODEID"}, new String[]{"BARCODEID"}, 1));

		// A null searchString becomes "*null*" by concatenation.
		searchString = "*"+searchString+"*";
	
		// comparator 2: wildcard (like) match, case-insensitive
		Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), searchString, 2,false);
		Criteria c1 = new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), searchString, 2,false);
		criteria = criteria.or(c1);
		
		c1 = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), searchString, 2,false);
		criteria = criteria.or(c1);
		
		c1 = new Criteria(Column.getColumn("Barcodes", "BARCODE"), searchString, 2,false);
		criteria = criteria.or(c1);
		
		sqImpl.setCriteria(criteria);

		logger.log(Level.FINE,"GLOBAL SEARCH (Asset) : sql query (getAssetIDs_UniqueInfo) : {0}",RelationalAPI.getInstance().getSelectSQL(sqImpl));
		// Runs the query and collects each returned Resources row's RESOURCEID.
		DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
		Iterator it = dObj.getRows("Resources");
		while(it.hasNext()){
			Row row = (Row)it.next();
			resourceIDs.add((Long)row.get("RESOURCEID"));
		}
		logger.log(Level.FINE,"GLOBAL SEARCH (Asset) : to Return ids : {0}",resourceIDs.toString());
		return resourceIDs;
	}

	/**
	 * Resources whose owner first name, department name or component name matches.
	 */
	private ArrayList<Long> getAssetIDs_OwnerInfo(String searchString) throws Exception
	{
		ArrayList<Long> resourceIDs = new ArrayList<Long>();

		String tableName = ("Resources");
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		sqImpl.addSelectColumn(new Column(tableName, "RESOURCEID"));

		String[] resourceId = {"RESOURCEID"};
		sqImpl.addJoin(new Join("Resources", "ResourceOwner", resourceId, new String[]{"RESOURCEID"}, 1));
		sqImpl.addJoin(new Join("ResourceOwner", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1));
		sqImpl.addJoin(new Join("ResourceOwner", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 1));
		// ComponentDefinition is joined so the component name can be matched too.
		sqImpl.addJoin(new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1));
		
		searchString = "*"+searchString+"*";
	
		Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchString, 2,false);
		Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), searchString, 2,false);
		c = c.or(c1);
		
		c1 = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), searchString, 2,false);
		c = c.or(c1);
		
		sqImpl.setCriteria(c);
		
		logger.log(Level.FINE,"GLOBAL SEARCH (Asset) : sql query (getAssetIDs_OwnerInfo) : {0}",RelationalAPI.getInstance().getSelectSQL(sqImpl));
		// Runs the query and collects RESOURCEID from each Resources row.
		DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
		Iterator it = dObj.getRows("Resources");
		while(it.hasNext()){
			Row row = (Row)it.next();
			resourceIDs.add((Long)row.get("RESOURCEID"));
		}
		logger.log(Level.FINE,"GLOBAL SEARCH (Asset) : to Return ids : {0}",resourceIDs.toString());
		return resourceIDs;
	}

	/**
	 * Resources whose asset tag, serial number or any Resource_Fields UDF_CHAR1–24 matches.
	 */
	private ArrayList<Long> getAssetIDs_AssetInfo(String searchString) throws Exception
	{
		ArrayList<Long> resourceIDs = new ArrayList<Long>();

		String tableName = ("Resources");
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		sqImpl.addSelectColumn(new Column(tableName, "RESOURCEID"));

		String[] resourceId = {"RESOURCEID"};
		sqImpl.addJoin(new Join("Resources", "Resource_Fields", resourceId, new String[]{"RESOURCEID"}, 1));

		searchString = "*"+searchString+"*";	

		// Unlike getWsIDs_AssetInfo, this list starts from the asset tag and serial number and
		// includes UDF_CHAR1.
		Criteria c = new Criteria(Column.getColumn("Resources", "ASSETTAG"), searchString, 2,false);
		
		Criteria c1 = new Criteria(Column.getColumn("Resources", "SERIALNO"), searchString, 2,false);
		c = c.or(c1);
		
		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR1"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR2"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR3"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR4"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR5"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR6"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR7"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR8"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR9"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR10"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR11"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR12"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR13"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR14"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR15"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR16"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR17"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR18"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR19"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR20"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR21"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR22"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR23"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR24"), searchString, 2,false);
		c = c.or(c1);

		sqImpl.setCriteria(c);

		logger.log(Level.FINE,"GLOBAL SEARCH (Asset) : sql query (getAssetIDs_AssetInfo) : {0}",RelationalAPI.getInstance().getSelectSQL(sqImpl));
		// Runs the query and collects RESOURCEID from each Resources row.
		DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
		Iterator it = dObj.getRows("Resources");
		while(it.hasNext()){
			Row row = (Row)it.next();
			resourceIDs.add((Long)row.get("RESOURCEID"));
		}
		logger.log(Level.FINE,"GLOBAL SEARCH (Asset) : to Return ids : {0}",resourceIDs.toString());
		return resourceIDs;
	}

	/**
	 * Same steps as getCVModel, plus Logger entering and exiting records, which java.util.logging
	 * writes at FINER; the records name the method getTableModel.
	 */
	public CVTableModel getModuleTableModel(SelectQuery sqImpl) throws Exception{

		logger.entering("AssetSelectQueryUtil", "getTableModel", new Object[]{sqImpl});
		CVTableModel model = null;

		CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
		ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));
		// The view data is logged at FINEST, below the FINE level used by getCVModel.
		logger.log(Level.FINEST,"View Data : {0}",viewData);

		model = (CVTableModel)viewData.getModel();

		logger.exiting("AssetSelectQueryUtil", "getTableModel",model);
		return model;
	}
}
