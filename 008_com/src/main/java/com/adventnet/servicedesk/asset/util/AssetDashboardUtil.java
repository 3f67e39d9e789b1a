/*
 * Builds the data behind the asset dashboard widgets: getChartDataForWidget maps a widget name to
 * a WidgetDataFetcher constant, whose method calls one private chart builder on the singleton.
 * Most builders take a SelectQueryImpl from a public getQueryFor... method, run it through
 * SelectQueryUtil or RelationalAPI, and turn each row into a PieDataProperties slice or a
 * StackedJsonDataProperties entry with a label, a count, a colour and a drill-down link. Other
 * builders read counts from purchase order, contract, audit or software-compliance helpers. The
 * only shared state is the label-to-colour map, filled once in the constructor and only read
 * afterwards. When access is restricted, the queries are narrowed to the current user's sites.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.contract.action.ContractViewAction;
import com.adventnet.servicedesk.purchase.action.PurchaseOrderListAction;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.dashboard.util.PieDataProperties;
import com.calvodex.servicedesk.dashboard.util.StackedJsonDataProperties;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.jfree.data.general.DefaultPieDataset;

/**
 * A singleton: the private constructor and the holder class below allow only one instance, and all
 * chart building goes through that instance.
 */
public class AssetDashboardUtil {

	/**
	 * Shared by every builder here for query traces and for failures in widget lookup and getX_Y.
	 */
	private static Logger logger = Logger.getLogger(AssetDashboardUtil.class.getName());

	/**
	 * Holder idiom: the JVM initialises this nested class, and so creates the one instance, on the
	 * first getInstance call, and class initialisation is thread-safe, so no locking is needed.
	 */
	private static class AssetDashboardUtilObjectHolder {
		public static final AssetDashboardUtil INSTANCE = new AssetDashboardUtil();
	}

	/**
	 * Maps a state, compliance or category label to a colour code string. Only the constructor
	 * writes it. After that it is only read, by getColor and through the unmodifiable view handed
	 * to the stacked charts.
	 */
	private Map<String, String> categoryVsColorMap = null;

	/**
	 * The map must exist before initColorMap fills it, so the order of these two steps matters.
	 */
	private AssetDashboardUtil() {
		this.categoryVsColorMap = new HashMap<>();
		initColorMap();
	}

	/**
	 * Declares Exception but only returns the holder's instance. Callers such as the enum
	 * constants still have to let it propagate.
	 */
	public static AssetDashboardUtil getInstance() throws Exception {
		return AssetDashboardUtilObjectHolder.INSTANCE;
	}

	/**
	 * Each block reassigns color, then puts every label of one group, so labels in a block share a
	 * code. getColor matches keys exactly and case-sensitively, so a label like "Under Licensed"
	 * must equal the text that comes back from the database or the dataset. Labels absent here get
	 * getColor's default.
	 */
	private void initColorMap() {
		String color = "#33CC33";
		this.categoryVsColorMap.put("Compliant", color);
		this.categoryVsColorMap.put("In Use", color);
		this.categoryVsColorMap.put("IT Asset", color);
		this.categoryVsColorMap.put("Completed", color);

		color = "#7d9cca";
		this.categoryVsColorMap.put("Over Licensed", color);
		this.categoryVsColorMap.put("In Store", color);
		this.categoryVsColorMap.put("Non-IT Asset", color);
		this.categoryVsColorMap.put("Inbound", color);
		this.categoryVsColorMap.put("Created", color);

		color = "#FF6633";
		this.categoryVsColorMap.put("Under Licensed", color);
		this.categoryVsColorMap.put("In Repair", color);
		this.categoryVsColorMap.put("Components", color);

		color = "#E80000";
		this.categoryVsColorMap.put("Expired", color);
		this.categoryVsColorMap.put("OverDue", color);
		this.categoryVsColorMap.put("Backlog", color);

		color = "#FFFF99";
		this.categoryVsColorMap.put("Disposed", color);
	}

	/**
	 * Returns a read-only view backed by the live map, not a copy. StackedJsonDataProperties sees
	 * every entry but cannot change any.
	 */
	public Map getUnmodifiableColorCodeMap() {
		return Collections.unmodifiableMap(this.categoryVsColorMap);
	}

	/**
	 * Entry point for one widget request. widgetName must equal a WidgetDataFetcher constant name
	 * exactly, for example "WSByOS" or "ResourcesBySite". The result is the map built by that
	 * constant, or an empty LinkedHashMap when no constant matches.
	 */
	public Map getChartDataForWidget(HttpServletRequest request, String widgetName) throws Exception {
		// Localised slice labels and the unknown or none texts all come from this bundle, which is
		// built from the request.
		SDResourceBundle bnd = new SDResourceBundle(request);
		try {
			// Drill-down linking is on for users with the SDAdmin role or the ViewInventoryWS
			// permission. Only the ResourcesBySite and ResourcesByRegion fetchers pass this flag
			// on.
			boolean provideLinking = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
					|| ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewInventoryWS");
			boolean isViewAllData = false;
			// Only the exact text "true" turns view-all on. A missing parameter, "TRUE" or "1"
			// leaves it false. When it is true, the workstation queries run with no row range.
			String isViewAllDataStr = request.getParameter("viewall");
			if ("true".equals(isViewAllDataStr)) {
				isViewAllData = true;
			}

			// Enum.valueOf throws IllegalArgumentException for an unknown name and
			// NullPointerException for a null one. Only the first is caught below, so a null
			// widgetName propagates to the caller.
			return WidgetDataFetcher.valueOf(widgetName).getChartDataInMap(bnd, provideLinking, isViewAllData);
		} catch (IllegalArgumentException argExe) {
			logger.log(Level.SEVERE,
					"Given widgetName : {0} is not implemented in Enum where the possible implemented list are {1}",
					new Object[] { widgetName, Arrays.asList(WidgetDataFetcher.values()) });
			// A LinkedHashMap with no chart key is what callers get for an unknown widget.
			return new LinkedHashMap<>();
		}
	}


	/**
	 * Counts distinct non-server workstations per owning department, largest first. The path runs
	 * from SystemInfo to Resources (WORKSTATIONID = RESOURCEID), then ResourceOwner, then
	 * DepartmentDefinition. Every join is a left join, so workstations with no owner or department
	 * stay in as a null-department group. The builder merges that group into the unknown slice.
	 */
	public SelectQueryImpl getQueryForWSByDepartment(boolean loadGraphInDialog) throws Exception {

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SystemInfo"));

		String[] workstationId = { "WORKSTATIONID" };
		Join wsJoin = new Join("SystemInfo", "OsInfo", workstationId, workstationId, Join.LEFT_JOIN);
		sq.addJoin(wsJoin);

		String[] resourceId = { "RESOURCEID" };
		Join resourceJoin = new Join("SystemInfo", "Resources", workstationId, resourceId, Join.LEFT_JOIN);
		sq.addJoin(resourceJoin);

		Join resourceOwnerJoin = new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.LEFT_JOIN);
		sq.addJoin(resourceOwnerJoin);

		String[] deptId = { "DEPTID" };
		Join deptJoin = new Join("ResourceOwner", "DepartmentDefinition", deptId, deptId, Join.LEFT_JOIN);
		sq.addJoin(deptJoin);

		Join resloc = new Join("Resources", "ResourceLocation", resourceId, resourceId, Join.LEFT_JOIN);
		sq.addJoin(resloc);

		// The ResourceState join supplies DISPLAYSTATE for the Disposed filter further down.
		sq.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.LEFT_JOIN));

		Column c = Column.getColumn("SystemInfo", "WORKSTATIONID");
		// The count is taken after distinct, so a workstation that appears on several joined rows
		// within one group is counted once.
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
		sq.addSelectColumn(c);
		// A descending sort on the count puts the largest groups first, so the range set at the
		// end keeps the biggest departments.
		sq.addSortColumn(new SortColumn(c, false));
		// The selected columns come out as Count, DEPTNAME, DEPTID.
		// constructPiePropertiesListForWS reads these as columns 0, 1 and 2, with the id as the
		// drill-down value.
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));

		List list = new ArrayList(2);
		list.add(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		list.add(Column.getColumn("DepartmentDefinition", "DEPTID"));
		// Grouping by both name and id keeps two departments with the same name as separate rows.
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);

		// ISSERVER = false keeps only workstations. Every workstation query here combines it with
		// a NOT LIKE "Disposed" test on the display state.
		Criteria isServerCriteria = new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), false, QueryConstants.EQUAL);
		Criteria criteria = isServerCriteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_LIKE));
		sq.setCriteria(criteria);

		// With restricted access, addSiteCriteria narrows the rows to the current user's sites.
		// The department, site and region queries join ResourceLocation themselves and call only
		// addSiteCriteria.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
		}
		// Callers pass their view-all flag as this argument. When it is false, Range(1, 5) keeps
		// the first five groups of the count-descending order. When it is true, every group is
		// returned.
		if (!loadGraphInDialog) {
			sq.setRange(new Range(1, 5));
		}
		return sq;
	}

	/**
	 * Counts distinct non-server workstations per site. Each site is labelled by its
	 * SDOrganization name, so the chart shows organisation names rather than site ids.
	 */
	public SelectQueryImpl getQueryForWSBySite(boolean loadGraphInDialog) throws Exception {

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SystemInfo"));

		String[] workstationId = { "WORKSTATIONID" };
		Join wsJoin = new Join("SystemInfo", "OsInfo", workstationId, workstationId, Join.LEFT_JOIN);
		sq.addJoin(wsJoin);

		String[] resourceId = { "RESOURCEID" };
		Join resourceJoin = new Join("SystemInfo", "Resources", workstationId, resourceId, Join.LEFT_JOIN);
		sq.addJoin(resourceJoin);

		Join resloc = new Join("Resources", "ResourceLocation", resourceId, resourceId, Join.LEFT_JOIN);
		sq.addJoin(resloc);

		String[] siteId = { "SITEID" };
		Join siteJoin = new Join("ResourceLocation", "SiteDefinition", siteId, siteId, Join.LEFT_JOIN);
		sq.addJoin(siteJoin);

		sq.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.LEFT_JOIN));

		// Under an MSP license, the name is reached through AccountSiteMapping with two inner
		// joins, so workstations whose site has no account mapping are left out of every count.
		// Otherwise SiteDefinition.SITEID joins SDOrganization.ORG_ID with a left join, which
		// keeps site-less workstations as a null-name group.
		if (ServiceDeskUtil.isMSPLicense()) {
			sq.addJoin(new Join("SiteDefinition", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[] { "ACCOUNTID" }, new String[] { "ORG_ID" }, Join.INNER_JOIN));
		} else {
			String[] baseTableColumns3 = { "SITEID" };
			String[] referencedTableColumns3 = { "ORG_ID" };
			Join join3 = new Join("SiteDefinition", "SDOrganization", baseTableColumns3, referencedTableColumns3, Join.LEFT_JOIN);
			sq.addJoin(join3);
		}

		Column c = Column.getColumn("SystemInfo", "WORKSTATIONID");
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
		sq.addSelectColumn(c);
		sq.addSortColumn(new SortColumn(c, false));
		// Wrapping SITEID in maximum() yields the group's id under the plain column name SITEID.
		Column col1 = Column.getColumn("SiteDefinition", "SITEID").maximum();
		col1.setColumnName("SITEID");
		// The third argument gives the organisation name the alias SITENAME.
		Column col3 = Column.getColumn("SDOrganization", "NAME", "SITENAME");
		// col3 is added before col1, so the result columns are Count, SITENAME, SITEID. That is
		// the name-then-id order constructPiePropertiesListForWS reads as columns 1 and 2.
		sq.addSelectColumn(col3);
		sq.addSelectColumn(col1);

		// Grouping by both name and SITEID keeps same-named organisations on different sites
		// apart.
		List list = new ArrayList(2);
		list.add(Column.getColumn("SDOrganization", "NAME"));
		list.add(Column.getColumn("SiteDefinition", "SITEID"));
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);

		Criteria isServerCriteria = new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), false, QueryConstants.EQUAL);
		Criteria criteria = isServerCriteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_LIKE));
		sq.setCriteria(criteria);

		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
		}
		if (!loadGraphInDialog) {
			sq.setRange(new Range(1, 5));
		}
		return sq;
	}

	/**
	 * Counts non-server workstations per region, reached through ResourceLocation, SiteDefinition
	 * and RegionDefinition. A workstation with no site, or a site with no region, keeps a null
	 * region name and ends up in the builder's unknown slice.
	 */
	public SelectQueryImpl getQueryForWSByRegion(boolean loadGraphInDialog) throws Exception {

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SystemInfo"));

		String[] workstationId = { "WORKSTATIONID" };
		Join wsJoin = new Join("SystemInfo", "OsInfo", workstationId, workstationId, Join.LEFT_JOIN);
		sq.addJoin(wsJoin);

		String[] resourceId = { "RESOURCEID" };
		Join resourceJoin = new Join("SystemInfo", "Resources", workstationId, resourceId, Join.LEFT_JOIN);
		sq.addJoin(resourceJoin);

		Join resloc = new Join("Resources", "ResourceLocation", resourceId, resourceId, Join.LEFT_JOIN);
		sq.addJoin(resloc);

		String[] siteId = { "SITEID" };
		Join siteJoin = new Join("ResourceLocation", "SiteDefinition", siteId, siteId, Join.LEFT_JOIN);
		sq.addJoin(siteJoin);

		String[] regionId = { "REGIONID" };
		Join regionJoin = new Join("SiteDefinition", "RegionDefinition", regionId, regionId, Join.LEFT_JOIN);
		sq.addJoin(regionJoin);

		sq.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.LEFT_JOIN));

		Column c = Column.getColumn("SystemInfo", "WORKSTATIONID");
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
		sq.addSelectColumn(c);
		sq.addSortColumn(new SortColumn(c, false));
		// The columns are Count, REGIONNAME, REGIONID, so the region id becomes the drill-down
		// value of each slice.
		sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME"));
		sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));

		List list = new ArrayList(2);
		list.add(Column.getColumn("RegionDefinition", "REGIONNAME"));
		list.add(Column.getColumn("RegionDefinition", "REGIONID"));
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);

		Criteria isServerCriteria = new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), false, QueryConstants.EQUAL);
		Criteria criteria = isServerCriteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_LIKE));
		sq.setCriteria(criteria);

		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
		}
		if (!loadGraphInDialog) {
			sq.setRange(new Range(1, 5));
		}
		return sq;
	}

	/**
	 * Counts non-server workstations per domain, through SystemInfoDomain and DomainInfo. A
	 * workstation linked to two domains falls into both domain groups, because each link gives its
	 * own joined row.
	 */
	public SelectQueryImpl getQueryForWSByDomain(boolean loadGraphInDialog) throws Exception {

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SystemInfo"));

		String[] workstationId = { "WORKSTATIONID" };
		Join join_sysinf1_sysdomaininf1 = new Join("SystemInfo", "SystemInfoDomain", workstationId, workstationId, Join.LEFT_JOIN);
		sq.addJoin(join_sysinf1_sysdomaininf1);

		Join join_sysinf1_dominf = new Join("SystemInfoDomain", "DomainInfo", new String[] { "DOMAINID" }, new String[] { "DOMAINID" }, Join.LEFT_JOIN);
		sq.addJoin(join_sysinf1_dominf);

		sq.addJoin(new Join("SystemInfo", "Resources", workstationId, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.LEFT_JOIN));

		Column c = Column.getColumn("SystemInfo", "WORKSTATIONID");
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
		sq.addSelectColumn(c);
		sq.addSortColumn(new SortColumn(c, false));
		// The columns are Count, DOMAINNAME, DOMAINID. The builder uses the id in the "domain.id"
		// search of each link.
		sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME"));
		sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID"));

		List list = new ArrayList(2);
		list.add(Column.getColumn("DomainInfo", "DOMAINNAME"));
		list.add(Column.getColumn("DomainInfo", "DOMAINID"));
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);

		Criteria isServerCriteria = new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), false, QueryConstants.EQUAL);
		Criteria criteria = isServerCriteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_LIKE));
		sq.setCriteria(criteria);

		// This query has no ResourceLocation join of its own. Unlike the department, site and
		// region queries, it calls addSiteTables with SystemInfo.WORKSTATIONID before
		// addSiteCriteria.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteTables(sq, "WORKSTATIONID", "SystemInfo");
			ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
		}
		if (!loadGraphInDialog) {
			sq.setRange(new Range(1, 5));
		}
		return sq;
	}

	/**
	 * Counts non-server workstations per ProcessorInfo.CPUNAME. A workstation whose processors
	 * have two different names counts once in each name group.
	 */
	public SelectQueryImpl getQueryForWSByProcessorType(boolean loadGraphInDialog) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SystemInfo"));

		String[] workstationId = { "WORKSTATIONID" };
		Join wsJoin = new Join("SystemInfo", "ProcessorInfo", workstationId, workstationId, Join.LEFT_JOIN);
		sq.addJoin(wsJoin);

		sq.addJoin(new Join("SystemInfo", "Resources", workstationId, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.LEFT_JOIN));

		Column c = Column.getColumn("SystemInfo", "WORKSTATIONID");
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
		sq.addSelectColumn(c);
		sq.addSortColumn(new SortColumn(c, false));
		// Only the count and the name are selected. Its builder passes isNameField true, so the
		// CPU name itself becomes the drill-down value, and column 2 is never read.
		sq.addSelectColumn(Column.getColumn("ProcessorInfo", "CPUNAME"));
		List list = new ArrayList(2);
		list.add(Column.getColumn("ProcessorInfo", "CPUNAME"));
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);

		Criteria isServerCriteria = new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), false, QueryConstants.EQUAL);
		Criteria criteria = isServerCriteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_LIKE));
		sq.setCriteria(criteria);

		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteTables(sq, "WORKSTATIONID", "SystemInfo");
			ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
		}
		if (!loadGraphInDialog) {
			sq.setRange(new Range(1, 5));
		}
		return sq;
	}

	/**
	 * Counts non-server workstations per OsInfo.OSNAME, selecting just the count and the name. The
	 * builder then uses the OS name as the search value.
	 */
	public SelectQueryImpl getQueryForWSByOS(boolean loadGraphInDialog) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SystemInfo"));

		String[] workstationId = { "WORKSTATIONID" };
		Join wsJoin = new Join("SystemInfo", "OsInfo", workstationId, workstationId, Join.LEFT_JOIN);
		sq.addJoin(wsJoin);

		sq.addJoin(new Join("SystemInfo", "Resources", workstationId, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.LEFT_JOIN));

		Column c = Column.getColumn("SystemInfo", "WORKSTATIONID");
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
		sq.addSelectColumn(c);
		sq.addSortColumn(new SortColumn(c, false));
		sq.addSelectColumn(Column.getColumn("OsInfo", "OSNAME"));
		List list = new ArrayList(2);
		list.add(Column.getColumn("OsInfo", "OSNAME"));
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);

		Criteria isServerCriteria = new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), false, QueryConstants.EQUAL);
		Criteria criteria = isServerCriteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_LIKE));
		sq.setCriteria(criteria);

		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteTables(sq, "WORKSTATIONID", "SystemInfo");
			ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
		}
		if (!loadGraphInDialog) {
			sq.setRange(new Range(1, 5));
		}
		return sq;
	}

	/**
	 * Counts non-server workstations per SystemInfo.MANUFACTURER. The manufacturer sits on
	 * SystemInfo itself, so only Resources and ResourceState are joined, and those only for the
	 * Disposed filter.
	 */
	public SelectQueryImpl getQueryForWSByManufacturer(boolean loadGraphInDialog) throws Exception {

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
		sq.addJoin(new Join("SystemInfo", "Resources", new String[] { "WORKSTATIONID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.LEFT_JOIN));

		Column c = Column.getColumn("SystemInfo", "WORKSTATIONID");
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
		sq.addSelectColumn(c);
		
		sq.addSortColumn(new SortColumn(c, false));
		sq.addSelectColumn(Column.getColumn("SystemInfo", "MANUFACTURER"));
		List list = new ArrayList(2);
		list.add(Column.getColumn("SystemInfo", "MANUFACTURER"));
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);

		Criteria isServerCriteria = new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), false, QueryConstants.EQUAL);
		Criteria criteria = isServerCriteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_LIKE));
		sq.setCriteria(criteria);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			// Like the domain, processor and OS queries, this one calls addSiteTables first
			// because it has no ResourceLocation join.
			ServiceDeskUtil.getInstance().addSiteTables(sq, "WORKSTATIONID", "SystemInfo");
			ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
		}
		if (!loadGraphInDialog) {
			sq.setRange(new Range(1, 5));
		}
		return sq;
	}

	/**
	 * Sums installations per software manufacturer for managed software. The columns are 0: count
	 * of SOFTWAREID, 1: sum of INSTALLED, 2: manufacturer NAME, 3: max SWMANUFACTURERID.
	 * getChartDataForSWVendorsByVolume reads them by these positions.
	 */
	public SelectQueryImpl getQueryForSWVendorsByVolume(boolean loadGraphInDialog) throws Exception {

		String tableName = "SWComplianceDetails";

		// Restricted access or an MSP license switches to the per-site compliance table. The same
		// test chooses the license columns at the end, so the column names always match the table
		// in use.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess() || (ServiceDeskUtil.isMSPLicense())) {
			tableName = "SWComplianceBySite";
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));

		String[] softwareId = { "SOFTWAREID" };
		Join softwareJoin = new Join(tableName, "SoftwareList", softwareId, softwareId, Join.LEFT_JOIN);
		sql.addJoin(softwareJoin);

		String[] mfgId = { "SWMANUFACTURERID" };
		Join swMfg = new Join("SoftwareList", "SoftwareManufacturer", mfgId, mfgId, Join.LEFT_JOIN);
		sql.addJoin(swMfg);

		String[] swTypeId = { "SOFTWARETYPEID" };
		Join softwareTypeJoin = new Join("SoftwareList", "SoftwareType", swTypeId, swTypeId, Join.LEFT_JOIN);
		sql.addJoin(softwareTypeJoin);

		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID").count());
		sql.addSelectColumn(Column.getColumn(tableName, "INSTALLED").summation());
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME"));
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID").maximum());
		// The sort is on the installation sum, descending, so the row window keeps the vendors
		// with the most installations.
		sql.addSortColumn(new SortColumn(Column.getColumn(tableName, "INSTALLED").summation(), false));
		List list = new ArrayList(2);
		list.add(Column.getColumn("SoftwareManufacturer", "NAME"));
		// Grouping is on the name only, so maximum() is needed to select one manufacturer id per
		// name.
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);
		// The widget gets five rows and the dialog fifteen.
		if (!loadGraphInDialog) {
			sql.setRange(new Range(1, 5));
		}
		else {
			sql.setRange(new Range(1, 15));
		}

		// Only software whose type is "Managed" counts.
		Criteria cri = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", QueryConstants.EQUAL);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			// The user's sites come back as a map whose keys are cast to Long site ids and turned
			// into an IN list on the compliance table's SITEID. A null or empty map adds no site
			// filter.
			Map restrictedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
			if (restrictedSites != null && (restrictedSites.size() > 0)) {
				ArrayList<Long> sites = new ArrayList<Long>(restrictedSites.size());
				for (Iterator it = restrictedSites.keySet().iterator(); it.hasNext();) {
					sites.add((Long) it.next());
				}
				cri = cri.and(Column.getColumn(tableName, "SITEID"), sites.toArray(), QueryConstants.IN);
			}

		}

		Criteria customCri = null;

		// A row is kept when its license count is above zero, equals -1, or its INSTALLED is above
		// zero. Rows with neither licenses nor installations drop out. The per-site table tests
		// TOTALSITELICENSES and the global one tests PURCHASED.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess() || (ServiceDeskUtil.isMSPLicense())) {
			customCri = new Criteria(Column.getColumn(tableName, "TOTALSITELICENSES"), 0L, QueryConstants.GREATER_THAN);
			customCri = customCri.or((Column.getColumn(tableName, "TOTALSITELICENSES")), -1L, QueryConstants.EQUAL);
			customCri = customCri.or((Column.getColumn(tableName, "INSTALLED")), 0L, QueryConstants.GREATER_THAN);
			cri = cri.and(customCri);
			sql.setCriteria(cri);
		}
		else {
			customCri = new Criteria(Column.getColumn(tableName, "PURCHASED"), 0L, QueryConstants.GREATER_THAN);
			customCri = customCri.or((Column.getColumn(tableName, "PURCHASED")), -1L, QueryConstants.EQUAL);
			customCri = customCri.or((Column.getColumn(tableName, "INSTALLED")), 0L, QueryConstants.GREATER_THAN);
			cri = cri.and(customCri);
			sql.setCriteria(cri);
		}
		return sql;
	}

	/**
	 * Counts, per software, the usage records marked "Rarely", for managed software that is not a
	 * suite installation. The columns are 0: RarelyUsedCount, 1: SOFTWARENAME, 2: SOFTWAREID.
	 */
	public SelectQueryImpl getQueryForSWRarelyUsed(boolean loadGraphInDialog) throws Exception {

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareList"));

		String[] softwareId = { "SOFTWAREID" };
		Join softwareJoin = new Join("SoftwareList", "SoftwareInfo", softwareId, softwareId, Join.LEFT_JOIN);
		sql.addJoin(softwareJoin);

		String[] softwareInfoId = { "SOFTWAREINFOID" };
		Join wmiSWUsageJoin = new Join("SoftwareInfo", "WmiSWUsageInfo", softwareInfoId, softwareInfoId, Join.LEFT_JOIN);
		sql.addJoin(wmiSWUsageJoin);

		String[] swTypeId = { "SOFTWARETYPEID" };
		Join softwareTypeJoin = new Join("SoftwareList", "SoftwareType", swTypeId, swTypeId, Join.LEFT_JOIN);
		sql.addJoin(softwareTypeJoin);

		// The count is of WmiSWUsageInfo.SOFTWAREINFOID, so the value is the number of
		// installations that have such a usage record. Rows without one drop out under the
		// "Rarely" criterion.
		Column c = Column.getColumn("WmiSWUsageInfo", "SOFTWAREINFOID");
		c = c.count();
		c.setColumnName("RarelyUsedCount");
		sql.addSelectColumn(c);
		sql.addSortColumn(new SortColumn(c, false));

		// Grouping is by SoftwareList.SOFTWAREID only, so maximum() lets the name and the id be
		// selected under that grouping.
		Column col1 = Column.getColumn("SoftwareList", "SOFTWARENAME", "SoftwareName").maximum();
		col1.setColumnName("SOFTWARENAME");
		col1.setColumnAlias("SoftwareName");

		Column col2 = Column.getColumn("SoftwareList", "SOFTWAREID", "SoftwareId").maximum();
		col2.setColumnName("SOFTWAREID");
		col2.setColumnAlias("SoftwareId");

		sql.addSelectColumn(col1);
		sql.addSelectColumn(col2);
		List list = new ArrayList(2);
		list.add(Column.getColumn("SoftwareList", "SOFTWAREID"));
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);
		// The widget gets five rows and the dialog fifteen, taken from the most-used end of the
		// descending count.
		if (!loadGraphInDialog) {
			sql.setRange(new Range(1, 5));
		}
		else {
			sql.setRange(new Range(1, 15));
		}

		Criteria criteria = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("WmiSWUsageInfo", "SOFTWAREUSAGE"), "Rarely", QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false, QueryConstants.EQUAL));
		sql.setCriteria(criteria);

		// SITE CRITERIA
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			// addSiteTables is keyed on SoftwareInfo.WORKSTATIONID, and the site test below
			// filters on ResourceLocation.SITEID.
			ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SoftwareInfo");
			Map restrictedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
			if (restrictedSites != null && (restrictedSites.size() > 0)) {
				ArrayList<Long> sites = new ArrayList<Long>(restrictedSites.size());
				for (Iterator it = restrictedSites.keySet().iterator(); it.hasNext();) {
					sites.add((Long) it.next());
				}
				Criteria tempCri = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), sites.toArray(), QueryConstants.IN);
				// Users with the "Resources not in any site" role also see rows whose SITEID is
				// null, OR-ed onto the IN list.
				if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
					tempCri = tempCri.or(Column.getColumn("ResourceLocation", "SITEID"), null, QueryConstants.EQUAL);
				}
				// The extended criteria is set again here. The setCriteria call above holds the
				// value from before the site filter was added.
				criteria = criteria.and(tempCri);
				sql.setCriteria(criteria);
			}
		}
		return sql;
	}

	/**
	 * Counts distinct managed software per category. The columns are 0: count and 1: category
	 * name. Grouping is by SOFTWARECATEGORYID, so two categories with the same name stay as
	 * separate rows.
	 */
	public SelectQueryImpl getQueryForSWByCategory(boolean loadGraphInDialog) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareList"));

		String[] swId = { "SOFTWAREID" };

		String[] swTypeId = { "SOFTWARETYPEID" };
		Join softwareTypeJoin = new Join("SoftwareList", "SoftwareType", swTypeId, swTypeId, Join.LEFT_JOIN);
		sql.addJoin(softwareTypeJoin);

		String[] swCategoryId = { "SOFTWARECATEGORYID" };
		// This join is built here but added only after the compliance join. Both are left joins
		// from SoftwareList, so the order of adding does not change which rows match.
		Join softwareCategoryJoin = new Join("SoftwareList", "SoftwareCategory", swCategoryId, swCategoryId, Join.LEFT_JOIN);

		String tableName = "SWComplianceDetails";

		if (ServiceDeskUtil.getInstance().isRestrictedAccess() || (ServiceDeskUtil.isMSPLicense())) {
			tableName = "SWComplianceBySite";
		}
		// The compliance table is joined so that the license-or-installation filter at the end can
		// apply. Its table choice follows the same restricted-access or MSP test as that filter.
		Join swComplianceJoin = new Join("SoftwareList", tableName, swId, swId, Join.LEFT_JOIN);
		sql.addJoin(swComplianceJoin);

		sql.addJoin(softwareCategoryJoin);
		Column c = Column.getColumn("SoftwareList", "SOFTWAREID");
		// The count is of distinct SOFTWAREID because the compliance and SoftwareInfo joins can
		// repeat a software row within one category.
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
		sql.addSelectColumn(c);
		sql.addSortColumn(new SortColumn(c, false));
		// maximum() picks the category name for the grouped id.
		sql.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY").maximum());
		List list = new ArrayList(2);
		list.add(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);

		if (!loadGraphInDialog) {
			sql.setRange(new Range(1, 5));
		}
		else {
			// The widget gets five rows and the dialog sixteen.
			sql.setRange(new Range(1, 16));
		}
		Criteria criteria = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", QueryConstants.EQUAL);
		// The criteria set here is replaced in either branch at the end of the method, once the
		// site and license conditions have been added to criteria.
		sql.setCriteria(criteria);
		// SITE CRITERIA
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			// The SoftwareInfo join is added only in this branch. addSiteTables is keyed on
			// SoftwareInfo.WORKSTATIONID and needs it.
			Join swinfo = new Join("SoftwareList", "SoftwareInfo", swId, swId, Join.LEFT_JOIN);
			sql.addJoin(swinfo);

			ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SoftwareInfo");
			Map restrictedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
			if (restrictedSites != null && (restrictedSites.size() > 0)) {
				ArrayList<Long> sites = new ArrayList<Long>(restrictedSites.size());
				for (Iterator it = restrictedSites.keySet().iterator(); it.hasNext();) {
					sites.add((Long) it.next());
				}
				Criteria tempCri = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), sites.toArray(), QueryConstants.IN);
				if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
					tempCri = tempCri.or(Column.getColumn("ResourceLocation", "SITEID"), null, QueryConstants.EQUAL);
				}
				// The site test is only folded into criteria here. It reaches the query through
				// the setCriteria call at the end of the method.
				criteria = criteria.and(tempCri);
			}
		}

		Criteria customCri = null;

		// The license filter is the same as in the vendor volume query: a positive or -1 license
		// count, or installations above zero.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess() || (ServiceDeskUtil.isMSPLicense())) {
			customCri = new Criteria(Column.getColumn(tableName, "TOTALSITELICENSES"), 0L, QueryConstants.GREATER_THAN);
			customCri = customCri.or((Column.getColumn(tableName, "TOTALSITELICENSES")), -1L, QueryConstants.EQUAL);
			customCri = customCri.or((Column.getColumn(tableName, "INSTALLED")), 0L, QueryConstants.GREATER_THAN);
			criteria = criteria.and(customCri);
			sql.setCriteria(criteria);
		}
		else {
			customCri = new Criteria(Column.getColumn(tableName, "PURCHASED"), 0L, QueryConstants.GREATER_THAN);
			customCri = customCri.or((Column.getColumn(tableName, "PURCHASED")), -1L, QueryConstants.EQUAL);
			customCri = customCri.or((Column.getColumn(tableName, "INSTALLED")), 0L, QueryConstants.GREATER_THAN);
			criteria = criteria.and(customCri);
			sql.setCriteria(criteria);
		}

		return sql;
	}

	/**
	 * Counts distinct resources per category, type and site organisation name, leaving out
	 * Software and Consumable types and disposed resources. The select order Count, CATEGORY,
	 * TYPE, SITENAME, SITEID is what getResourcesGraphPropInMap reads as values 1 to 5.
	 */
	public SelectQueryImpl getQueryForResourcesBySite(boolean loadGraphInDialog) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));

		String[] resourceId = { "RESOURCEID" };
		Join join_resourceLocation = new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_resourceLocation);

		Join join_loc = new Join("Resources", "ResourceLocation", resourceId, resourceId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_loc);

		String[] siteId = { "SITEID" };
		Join join_site = new Join("ResourceLocation", "SiteDefinition", siteId, siteId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_site);

		// The MSP branch uses inner joins, so resources whose site lacks an account mapping are
		// not counted. The other branch's left join keeps site-less resources under a null name.
		if (ServiceDeskUtil.isMSPLicense()) {
			sqImpl.addJoin(new Join("SiteDefinition", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.INNER_JOIN));
			sqImpl.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[] { "ACCOUNTID" }, new String[] { "ORG_ID" }, Join.INNER_JOIN));
		} else {
			String[] baseTableColumns3 = { "SITEID" };
			String[] referencedTableColumns3 = { "ORG_ID" };
			Join join3 = new Join("SiteDefinition", "SDOrganization", baseTableColumns3, referencedTableColumns3, Join.LEFT_JOIN);
			sqImpl.addJoin(join3);
		}

		String[] componentId = { "COMPONENTID" };
		Join join_CompDef = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_CompDef);

		String[] componentTypeId = { "COMPONENTTYPEID" };
		Join join_CompType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_CompType);

		String[] resourceCategoryId = { "RESOURCECATEGORYID" };
		Join join_ResoCatg = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_ResoCatg);

		String[] resourceTypeId = { "RESOURCETYPEID" };
		Join join_TypeCatg = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_TypeCatg);

		sqImpl.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.LEFT_JOIN));

		Column c = Column.getColumn("Resources", "RESOURCEID");
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
		sqImpl.addSelectColumn(c);
		// The count is the primary sort, descending. The later sort on organisation name only
		// orders rows with equal counts.
		sqImpl.addSortColumn(new SortColumn(c, false,false,false));

		Column col1 = Column.getColumn("ResourceCategory", "CATEGORY").maximum();
		col1.setColumnName("CATEGORY");

		Column col2 = Column.getColumn("ResourceType", "TYPE").maximum();
		col2.setColumnName("TYPE");

		// maximum() lets SITEID be selected without being one of the grouping columns.
		Column col3 = Column.getColumn("SiteDefinition", "SITEID").maximum();
		col3.setColumnName("SITEID");
		
		// The organisation name is a grouping column and is also wrapped in maximum(). It is
		// selected under the alias SITENAME.
		Column col5 = Column.getColumn("SDOrganization", "NAME", "SITENAME").maximum();
		col5.setColumnName("NAME");
		col5.setColumnAlias("SITENAME");
		
		sqImpl.addSelectColumn(col1);
		sqImpl.addSelectColumn(col2);
		sqImpl.addSelectColumn(col5);
		sqImpl.addSelectColumn(col3);
		
		Column c1 = Column.getColumn("SDOrganization", "NAME");
		sqImpl.addSortColumn(new SortColumn(c1, false,false,false));
		

		Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Software", QueryConstants.NOT_EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Consumable", QueryConstants.NOT_EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_LIKE));
		sqImpl.setCriteria(criteria);

		// The site restriction relies on the ResourceLocation join added above.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
		}

		// Grouping on category, type and organisation name gives one row per category-type pair at
		// each site, which the stacked chart adds as one segment.
		List list = new ArrayList(2);
		list.add(Column.getColumn("ResourceCategory", "CATEGORY"));
		list.add(Column.getColumn("ResourceType", "TYPE"));
		list.add(Column.getColumn("SDOrganization","NAME"));
		GroupByClause gbc = new GroupByClause(list);
		sqImpl.setGroupByClause(gbc);

		// The site chart always passes false, so only the first five rows of the count order reach
		// it.
		if (!loadGraphInDialog) {
			sqImpl.setRange(new Range(1, 5));
		}
		return sqImpl;
	}

	/**
	 * Counts distinct resources per category, type and region, with the same type and Disposed
	 * exclusions as the site query. The columns Count, CATEGORY, TYPE, REGIONNAME, REGIONID feed
	 * getResourcesGraphPropInMap.
	 */
	public SelectQueryImpl getQueryForResourcesByRegion(boolean loadGraphInDialog) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));

		String[] resourceId = { "RESOURCEID" };
		Join join_resourceLocation = new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_resourceLocation);

		Join join_dept = new Join("Resources", "ResourceLocation", resourceId, resourceId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_dept);

		String[] siteId = { "SITEID" };
		Join join_site = new Join("ResourceLocation", "SiteDefinition", siteId, siteId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_site);

		String[] regionId = { "REGIONID" };
		Join join_region = new Join("SiteDefinition", "RegionDefinition", regionId, regionId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_region);

		String[] componentId = { "COMPONENTID" };
		Join join_CompDef = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_CompDef);

		String[] componentTypeId = { "COMPONENTTYPEID" };
		Join join_CompType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_CompType);

		String[] resourceCategoryId = { "RESOURCECATEGORYID" };
		Join join_ResoCatg = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_ResoCatg);

		String[] resourceTypeId = { "RESOURCETYPEID" };
		Join join_TypeCatg = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
		sqImpl.addJoin(join_TypeCatg);

		sqImpl.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.LEFT_JOIN));

		Column c = Column.getColumn("Resources", "RESOURCEID");
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
		sqImpl.addSelectColumn(c);
		// No Range is set in this method, so every group is returned.
		sqImpl.addSortColumn(new SortColumn(c, false));

		sqImpl.addSelectColumn(Column.getColumn("ResourceCategory", "CATEGORY"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceType", "TYPE"));
		sqImpl.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME"));
		sqImpl.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));

		Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Software", QueryConstants.NOT_EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Consumable", QueryConstants.NOT_EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_LIKE));

		sqImpl.setCriteria(criteria);

		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
		}

		List list = new ArrayList(2);
		list.add(Column.getColumn("ResourceCategory", "CATEGORY"));
		list.add(Column.getColumn("ResourceType", "TYPE"));
		list.add(Column.getColumn("RegionDefinition", "REGIONNAME"));
		// REGIONID is grouped alongside the name, so same-named regions stay apart, and the id can
		// be used in the "region.id" search link.
		list.add(Column.getColumn("RegionDefinition", "REGIONID"));
		GroupByClause gbc = new GroupByClause(list);
		sqImpl.setGroupByClause(gbc);
		return sqImpl;
	}

	/**
	 * Counts distinct resources per component type and department name. Only five component types
	 * count: the names AssetUtil.getEditedProductType returns for Workstation, Printer, Router,
	 * Switch and Access Point.
	 */
	public SelectQueryImpl getQueryForITAssetsByDepartment(boolean loadGraphInDialog) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));

		String[] componentId = { "COMPONENTID" };
		Join compDefJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
		sql.addJoin(compDefJoin);

		String[] componentTypeId = { "COMPONENTTYPEID" };
		Join compTypeJoin = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
		sql.addJoin(compTypeJoin);

		String[] resourceId = { "RESOURCEID" };
		Join resourceOwnerJoin = new Join("Resources", "ResourceLocation", resourceId, resourceId, Join.LEFT_JOIN);
		sql.addJoin(resourceOwnerJoin);

		String[] siteId = { "SITEID" };
		Join deptJoin = new Join("ResourceLocation", "DepartmentDefinition", siteId, siteId, Join.LEFT_JOIN);
		sql.addJoin(deptJoin);

		sql.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.LEFT_JOIN));

		Column c = Column.getColumn("Resources", "RESOURCEID");
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
		sql.addSelectColumn(c);
		sql.addSortColumn(new SortColumn(c, false));

		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));

		// The five type tests are OR-ed one after another, and the Disposed test is then AND-ed
		// onto that chain.
		Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Workstation"), QueryConstants.EQUAL);

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Printer"), QueryConstants.EQUAL));

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Router"), QueryConstants.EQUAL));

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Switch"), QueryConstants.EQUAL));

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Access Point"), QueryConstants.EQUAL));
		
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_LIKE));
		
		sql.setCriteria(criteria);

		// Under restricted access, a UserSiteMapping join on ResourceLocation.SITEID is added
		// before addSiteCriteria narrows the rows to the user's sites.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			Join join_site = new Join("ResourceLocation", "UserSiteMapping", siteId, siteId, Join.LEFT_JOIN);
			sql.addJoin(join_site);

			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());

		}

		List list = new ArrayList(2);
		list.add(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		list.add(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);
		// The widget gets seven rows. When the flag is true, every row is returned.
		if (!loadGraphInDialog) {
			sql.setRange(new Range(1, 7));
		}
		return sql;
	}

	/**
	 * Counts distinct resources of the five edited component types per type and site organisation
	 * name. The columns are Count, COMPONENTTYPENAME, SITEID, ORG_ID and SITENAME, the last four
	 * selected through maximum().
	 */
	public SelectQueryImpl getQueryForITAssetsBySite(boolean loadGraphInDialog) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));

		String[] componentId = { "COMPONENTID" };
		Join compDefJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
		sql.addJoin(compDefJoin);

		String[] componentTypeId = { "COMPONENTTYPEID" };
		Join compTypeJoin = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
		sql.addJoin(compTypeJoin);

		String[] resourceId = { "RESOURCEID" };
		Join resourceLocationJoin = new Join("Resources", "ResourceLocation", resourceId, resourceId, Join.LEFT_JOIN);
		sql.addJoin(resourceLocationJoin);

		String[] siteId = { "SITEID" };
		Join siteJoin = new Join("ResourceLocation", "SiteDefinition", siteId, siteId, Join.LEFT_JOIN);
		sql.addJoin(siteJoin);
		
		String[] baseTableColumns3 = { "SITEID" };
		String[] referencedTableColumns3 = { "ORG_ID" };
		// This is an inner join, so resources whose site has no matching SDOrganization row,
		// including resources without a site, are not counted.
		Join join3 = new Join("SiteDefinition", "SDOrganization", baseTableColumns3, referencedTableColumns3, Join.INNER_JOIN);
		sql.addJoin(join3);

		Column c = Column.getColumn("Resources", "RESOURCEID");
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
		sql.addSelectColumn(c);
		sql.addSortColumn(new SortColumn(c, false));

		Column col1 = Column.getColumn("ComponentType", "COMPONENTTYPENAME").maximum();
		col1.setColumnName("COMPONENTTYPENAME");
		
		Column col2 = Column.getColumn("SiteDefinition", "SITEID").maximum();
		col2.setColumnName("SITEID");
		
		Column col3 = Column.getColumn("SDOrganization", "ORG_ID").maximum();
		col3.setColumnName("ORG_ID");
		
		Column col4 = Column.getColumn("SDOrganization", "NAME","SITENAME").maximum();
		col4.setColumnName("NAME");
		col4.setColumnAlias("SITENAME");
		
		sql.addSelectColumn(col1);
		sql.addSelectColumn(col2);
		sql.addSelectColumn(col3);
		sql.addSelectColumn(col4);
		

		Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Workstation"), QueryConstants.EQUAL);

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Printer"), QueryConstants.EQUAL));

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Router"), QueryConstants.EQUAL));

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Switch"), QueryConstants.EQUAL));

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Access Point"), QueryConstants.EQUAL));
		
		sql.setCriteria(criteria);
		
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
		
			// This is the same UserSiteMapping join as in the department query, added only when
			// access is restricted.
			Join join_site = new Join("ResourceLocation", "UserSiteMapping", siteId, siteId, Join.LEFT_JOIN);
			sql.addJoin(join_site);
		
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null,ServiceDeskUtil.getInstance().getUserId());
		}

		List list = new ArrayList(2);
		list.add(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		list.add(Column.getColumn("SDOrganization", "NAME"));
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);

		if (!loadGraphInDialog) {
			sql.setRange(new Range(1, 7));
		}
		return sql;
	}

	/**
	 * Counts distinct resources of the five edited component types per type and region name.
	 * Resources with no site or region stay in through the left joins, with a null region name.
	 */
	public SelectQueryImpl getQueryForITAssetsByRegion(boolean loadGraphInDialog) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));

		String[] componentId = { "COMPONENTID" };
		Join compDefJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
		sql.addJoin(compDefJoin);

		String[] componentTypeId = { "COMPONENTTYPEID" };
		Join compTypeJoin = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
		sql.addJoin(compTypeJoin);

		String[] resourceId = { "RESOURCEID" };
		Join resourceLocationJoin = new Join("Resources", "ResourceLocation", resourceId, resourceId, Join.LEFT_JOIN);
		sql.addJoin(resourceLocationJoin);

		String[] siteId = { "SITEID" };
		Join join_site = new Join("ResourceLocation", "SiteDefinition", siteId, siteId, Join.LEFT_JOIN);
		sql.addJoin(join_site);

		String[] regionId = { "REGIONID" };
		Join regionJoin = new Join("SiteDefinition", "RegionDefinition", regionId, regionId, Join.LEFT_JOIN);
		sql.addJoin(regionJoin);

		Column c = Column.getColumn("Resources", "RESOURCEID");
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
		sql.addSelectColumn(c);
		sql.addSortColumn(new SortColumn(c, false));

		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		sql.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME"));

		Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Workstation"), QueryConstants.EQUAL);

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Printer"), QueryConstants.EQUAL));

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Router"), QueryConstants.EQUAL));

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Switch"), QueryConstants.EQUAL));

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Access Point"), QueryConstants.EQUAL));

		sql.setCriteria(criteria);

		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			Join joinsite = new Join("ResourceLocation", "UserSiteMapping", siteId, siteId, Join.LEFT_JOIN);
			sql.addJoin(joinsite);

			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
		}

		List list = new ArrayList(2);
		list.add(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		list.add(Column.getColumn("RegionDefinition", "REGIONNAME"));
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);

		if (!loadGraphInDialog) {
			sql.setRange(new Range(1, 7));
		}
		return sql;
	}

	/**
	 * Counts distinct resources of the five edited component types per type and display state. No
	 * Disposed filter is applied, so disposed resources appear as a state group of their own.
	 */
	public SelectQueryImpl getQueryForITAssetsByState(boolean loadGraphInDialog) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));

		String[] componentId = { "COMPONENTID" };
		Join compDefJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
		sql.addJoin(compDefJoin);

		String[] componentTypeId = { "COMPONENTTYPEID" };
		Join compTypeJoin = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
		sql.addJoin(compTypeJoin);

		String[] resourceStateId = { "RESOURCESTATEID" };
		Join resourceStateJoin = new Join("Resources", "ResourceState", resourceStateId, resourceStateId, Join.LEFT_JOIN);
		sql.addJoin(resourceStateJoin);

		Column c = Column.getColumn("Resources", "RESOURCEID");
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
		sql.addSelectColumn(c);
		sql.addSortColumn(new SortColumn(c, false));

		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		sql.addSelectColumn(Column.getColumn("ResourceState", "DISPLAYSTATE"));

		Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Workstation"), QueryConstants.EQUAL);

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Printer"), QueryConstants.EQUAL));

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Router"), QueryConstants.EQUAL));

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Switch"), QueryConstants.EQUAL));

		criteria = criteria.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Access Point"), QueryConstants.EQUAL));

		sql.setCriteria(criteria);

		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			// The query has no location join, so addSiteTables is keyed on Resources.RESOURCEID
			// before the site criteria is added.
			ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
		}

		List list = new ArrayList(2);
		list.add(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		list.add(Column.getColumn("ResourceState", "DISPLAYSTATE"));
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);
		// Range(1, 11) is set whatever the flag, so at most eleven rows come back.
		sql.setRange(new Range(1, 11));
		return sql;
	}

	/**
	 * Counts, per software manufacturer, the distinct managed software whose compliance type is
	 * "Under Licensed". The table choice follows the same restricted-access or MSP rule as the
	 * other software queries.
	 */
	public SelectQueryImpl getQueryForSWVendorsByNonCompliance(boolean loadGraphInDialog) throws Exception {

		String tableName = "SWComplianceDetails";

		if (ServiceDeskUtil.getInstance().isRestrictedAccess() || (ServiceDeskUtil.isMSPLicense())) {
			tableName = "SWComplianceBySite";
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));

		String[] swId = { "SOFTWAREID" };
		Join softwareJoin = new Join(tableName, "SoftwareList", swId, swId, Join.LEFT_JOIN);
		sql.addJoin(softwareJoin);

		String[] swComplianceTypeId = { "SWCOMPLIANCETYPEID" };
		Join softwareJoin1 = new Join(tableName, "SWComplianceType", swComplianceTypeId, swComplianceTypeId, Join.LEFT_JOIN);
		sql.addJoin(softwareJoin1);

		String[] mfgId = { "SWMANUFACTURERID" };
		Join swMfg = new Join("SoftwareList", "SoftwareManufacturer", mfgId, mfgId, Join.LEFT_JOIN);
		sql.addJoin(swMfg);

		String[] swTypeId = { "SOFTWARETYPEID" };
		Join softwareTypeJoin = new Join("SoftwareList", "SoftwareType", swTypeId, swTypeId, Join.LEFT_JOIN);
		sql.addJoin(softwareTypeJoin);

		Column columnObj = null;
		// Each branch names its table directly, and each name matches the tableName chosen above,
		// so the count is always over the joined base table.
		if ((ServiceDeskUtil.getInstance().isRestrictedAccess()) || (ServiceDeskUtil.isMSPLicense())) {
			columnObj = Column.getColumn("SWComplianceBySite", "SOFTWAREID");
			columnObj = columnObj.distinct();
			columnObj = columnObj.count();
			columnObj.setColumnName("Count");
			sql.addSelectColumn(columnObj);
		}

		else {
			columnObj = Column.getColumn("SWComplianceDetails", "SOFTWAREID");
			columnObj = columnObj.distinct();
			columnObj = columnObj.count();
			columnObj.setColumnName("Count");
			sql.addSelectColumn(columnObj);
		}
		sql.addSortColumn(new SortColumn(columnObj, false));
		// Grouping is on SWMANUFACTURERID only, so the name is taken through maximum(). The
		// columns are 0: count, 1: name, 2: id, as getChartDataForSWVendorsByNonCompliance reads
		// them.
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME").maximum());
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"));
		Criteria cri = new Criteria(Column.getColumn("SWComplianceType", "COMPLIANCETYPE"), "Under Licensed", QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", QueryConstants.EQUAL));
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			// The user's site ids become an IN list on the table's SITEID. A null or empty site
			// map adds no site filter.
			Map restrictedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
			if (restrictedSites != null && (restrictedSites.size() > 0)) {
				ArrayList<Long> sites = new ArrayList<Long>(restrictedSites.size());
				for (Iterator it = restrictedSites.keySet().iterator(); it.hasNext();) {
					sites.add((Long) it.next());
				}
				Criteria tempCri = new Criteria(Column.getColumn(tableName, "SITEID"), sites.toArray(), QueryConstants.IN);

				// Holders of the "Resources not in any site" role also see rows with a null
				// SITEID.
				if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
					tempCri = tempCri.or(Column.getColumn(tableName, "SITEID"), null, QueryConstants.EQUAL);
				}
				cri = cri.and(tempCri);
			}

		}

		sql.setCriteria(cri);
		List list = new ArrayList(2);
		list.add(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"));
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);
		// The widget gets five rows and the dialog sixteen.
		if (!loadGraphInDialog) {
			sql.setRange(new Range(1, 5));
		}
		else {
			sql.setRange(new Range(1, 16));
		}
		return sql;
	}

	/**
	 * Builds a query over non-server, non-disposed workstations without select columns. getX_Y
	 * then adds display state as X and a count of workstation ids as Y. The result maps each state
	 * name to its count, or is null if the query fails.
	 */
	public Map getDataForWSByState(boolean loadGraphInDialog) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SystemInfo"));

		String[] resourceId = { "RESOURCEID" };
		String[] workstationId = { "WORKSTATIONID" };
		Join wsJoin = new Join("SystemInfo", "Resources", workstationId, resourceId, Join.LEFT_JOIN);
		sql.addJoin(wsJoin);

		String[] resourceStateId = { "RESOURCESTATEID" };
		Join resourceJoin = new Join("Resources", "ResourceState", resourceStateId, resourceStateId, Join.LEFT_JOIN);
		sql.addJoin(resourceJoin);
		// The log shows the query before the sort and the filters are added.
		logger.log(Level.INFO, "Basic query : {0}", sql);

		String columnAlias = "DisplayState";
		// The alias DisplayState is set on the X column that getX_Y selects and groups by.
		Column col_manuf = Column.getColumn("ResourceState", "DISPLAYSTATE", columnAlias);
		SortColumn scol_manuf = new SortColumn(col_manuf, true);
		String groupColumn = columnAlias;

		// This ascending state sort is added before getX_Y appends the descending count sort, so
		// the rows come out ordered by state name first.
		sql.addSortColumn(scol_manuf);
		logger.log(Level.INFO, "After adding sort column : {0}", sql);
		Criteria isServerCriteria = new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), false, QueryConstants.EQUAL);
		Criteria criteria = isServerCriteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_LIKE));
		sql.setCriteria(criteria);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
		}
		// Without view-all, only five rows are fetched.
		if (!loadGraphInDialog) {
			sql.setRange(new Range(1, 5));
		}
		Column xC = col_manuf;
		Column yC = Column.getColumn("SystemInfo", "WORKSTATIONID");
		// getX_Y works on a clone, so sql itself does not change.
		HashMap resultMap = getX_Y(sql, xC, yC);
		return resultMap;
	}

	/**
	 * Builds the same state-to-count map for all resources except Software and Consumable types
	 * and disposed ones, counting Resources.RESOURCEID per display state.
	 */
	public HashMap getDataForResourcesByStateInfoGraph(boolean loadGraphInDialog) throws Exception {

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));

		String[] resourceStateId = { "RESOURCESTATEID" };
		Join resourceJoin = new Join("Resources", "ResourceState", resourceStateId, resourceStateId, Join.LEFT_JOIN);
		sql.addJoin(resourceJoin);

		String[] componentId = { "COMPONENTID" };
		Join join_CompDef = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
		sql.addJoin(join_CompDef);

		String[] componentTypeId = { "COMPONENTTYPEID" };
		Join join_CompType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
		sql.addJoin(join_CompType);

		String[] resourceTypeId = { "RESOURCETYPEID" };
		Join join_TypeCatg = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
		sql.addJoin(join_TypeCatg);

		Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Software", QueryConstants.NOT_EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Consumable", QueryConstants.NOT_EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_LIKE));
		sql.setCriteria(criteria);

		// The query has no location join, so addSiteTables is keyed on Resources.RESOURCEID before
		// the site criteria.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
		}

		logger.log(Level.INFO, "Basic query : {0}", sql);
		String columnAlias = "DisplayState";
		Column col_manuf = Column.getColumn("ResourceState", "DISPLAYSTATE", columnAlias);
		SortColumn scol_manuf = new SortColumn(col_manuf, true);
		String groupColumn = columnAlias;

		sql.addSortColumn(scol_manuf);
		// The only caller passes false, so the chart gets five states.
		if (!loadGraphInDialog) {
			sql.setRange(new Range(1, 5));
		}
		logger.log(Level.INFO, "After adding sort column : {0}", sql);
		Column xC = col_manuf;
		Column yC = Column.getColumn("Resources", "RESOURCEID");
		HashMap resultMap = getX_Y(sql, xC, yC);
		return resultMap;
	}

	/* Below code is used to compute X and Y against a SQL DataModel ie. ResultSet */

	public HashMap getX_Y(com.adventnet.ds.query.SelectQueryImpl sqImpl1, com.adventnet.ds.query.Column xColumn, com.adventnet.ds.query.Column yColumn) throws Exception {
		// Runs a grouped count on a copy of the given query. It selects X and count(Y), groups by
		// X, and sorts by the count descending. It returns a HashMap from each X value, read as a
		// String, to its count, read as an Integer.
		logger.log(Level.INFO, "Inside getX_Y");
		// The columns, grouping and sort are added to a clone rather than to sqImpl1, so the
		// caller's query is left as it was.
		SelectQueryImpl sqImpl = (SelectQueryImpl) sqImpl1.clone();

		// Counting Y gives the number of non-null Y values per X group. With an id column as Y,
		// that is the number of records in each group.
		Column count_col = yColumn.count();
		SortColumn sortCount_Col = new SortColumn(count_col, false);

		// X is selected before the count. The loop below relies on that order: value 1 is the
		// label and value 2 the count.
		sqImpl.addSelectColumn(xColumn);
		sqImpl.addSelectColumn(count_col);
		sqImpl.addGroupByColumn(xColumn);
		sqImpl.addSortColumn(sortCount_Col);
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		String val1 = null;
		Integer val2 = null;

		HashMap resMap = new HashMap();
		try {
			conn = DBUtilities.getInstance().getConnection("Save Resource Graph");
			// The help desk criteria are applied to the cloned query just before it runs.
			MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
			ds = relapi.executeQuery(sqImpl, conn);
			logger.log(Level.INFO, "before the while loop");
			// Grouping makes each X unique, so nothing is overwritten. A null X becomes a null
			// key. A HashMap keeps no insertion order, so callers see the groups in hash order,
			// not in the sorted SQL order.
			while (ds.next()) {
				val1 = (String) ds.getValue(1);
				val2 = (Integer) ds.getValue(2);
				resMap.put(val1, val2);
			}

		}
		catch (Exception eetp) {
			logger.log(Level.SEVERE, "Error when accessing relapi/dataset methods...", eetp);
			// Any failure here, including a failed cast of a value, returns null rather than a
			// partial map. The finally block still closes the data set and the connection.
			return null;
		}
		finally {
			DBUtilities.closeQuietly(ds);
			DBUtilities.closeQuietly(conn);
		}
		return resMap;

	}

	/**
	 * A bundle key. Its localised text labels the merged slice of workstations with no value for
	 * the chart's attribute.
	 */
	private final String unknownLabelName = "sdp.dashboard.asset.graph.unknown";
	/**
	 * A bundle key used as the label for site-less workstations in the site chart.
	 */
	private final String unknownSiteLabelName = "sdp.admin.org.technician.organizationdefault";

	/**
	 * Runs the OS query and turns its rows into bar slices under the key "Column3DDataProperties".
	 * Null, empty or "-" OS names are summed into one unknown slice. That slice links to a search
	 * for exactly those three values among non-server workstations.
	 */
	private Map getChartDataMapForWSByOS(SDResourceBundle bnd, boolean isViewAllData) throws Exception {
		String baseUrl = "/WSDrillDownListView.do?columnNames=OS&columnValues=";
		// The JSON search is URL-encoded as UTF-8 so its quotes, braces and brackets survive as
		// the input_data parameter value.
		String unknownValLink = "/jsp/LoadListViews.jsp?module=assets&entity=workstations&input_data=" + URLEncoder.encode("{\"list_info\":{\"search_criteria\":{\"field\":\"operating_system.os\",\"condition\":\"is\",\"values\":[null,\"-\",\"\"],\"children\":[{\"field\":\"is_server\",\"condition\":\"is\",\"value\":\"false\",\"logical_operator\":\"and\"}]}}}","UTF-8");
		String fieldName = "operating_system.os";
		SelectQueryImpl sql = getQueryForWSByOS(isViewAllData);
		CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
		Map chartProperties = constructPiePropertiesListForWS(cvt, bnd, baseUrl, unknownLabelName, unknownValLink, false, fieldName, true);
		return chartProperties;
	}

	/**
	 * The domain id, column 2, is the search value here, so isNameField is false and each link
	 * filters on "domain.id".
	 */
	private Map getChartDataMapForWSByDomain(SDResourceBundle bnd, boolean isViewAllData) throws Exception {
		String baseUrl = "/WSDrillDownListView.do?columnNames=Domain&columnValues=";
		String unknownValLink = "/jsp/LoadListViews.jsp?module=assets&entity=workstations&input_data=" + URLEncoder.encode("{\"list_info\":{\"search_criteria\":{\"field\":\"domain\",\"condition\":\"is\",\"values\":[null],\"children\":[{\"field\":\"is_server\",\"condition\":\"is\",\"value\":\"false\",\"logical_operator\":\"and\"}]}}}","UTF-8");
		String fieldName = "domain.id";
		SelectQueryImpl sql = getQueryForWSByDomain(isViewAllData);
		CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
		Map chartProperties = constructPiePropertiesListForWS(cvt, bnd, baseUrl, unknownLabelName, unknownValLink, false, fieldName, false);
		return chartProperties;
	}

	/**
	 * As with OS, the manufacturer name itself is the search value, and blank or "-" names form
	 * the unknown slice.
	 */
	private Map getChartDataMapForWSByManufacturer(SDResourceBundle bnd, boolean isViewAllData) throws Exception {
		String baseUrl = "/WSDrillDownListView.do?filterColumn=SystemInfo.MANUFACTURER&filterValue=";
		String unknownValLink = "/jsp/LoadListViews.jsp?module=assets&entity=workstations&input_data=" + URLEncoder.encode("{\"list_info\":{\"search_criteria\":{\"field\":\"computer_system.system_manufacturer\",\"condition\":\"is\",\"values\":[null,\"-\",\"\"],\"children\":[{\"field\":\"is_server\",\"condition\":\"is\",\"value\":\"false\",\"logical_operator\":\"and\"}]}}}","UTF-8");
		String fieldName = "computer_system.system_manufacturer";
		SelectQueryImpl sql = getQueryForWSByManufacturer(isViewAllData);
		CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);		
		Map chartProperties = constructPiePropertiesListForWS(cvt, bnd, baseUrl, unknownLabelName, unknownValLink, false, fieldName, true);
		return chartProperties;
	}

	private Map getChartDataMapForWSByProcessorType(SDResourceBundle bnd, boolean isViewAllData) throws Exception {
		String baseUrl = "/WSDrillDownListView.do?filterColumn=ProcessorInfo.CPUNAME&filterValue=";
		// Here the unknown link uses a named filter, ws_for_unknown_processors, under the
		// is_server condition, instead of a search for null names.
		String unknownValLink = "/jsp/LoadListViews.jsp?module=assets&entity=workstations&input_data=" + URLEncoder.encode("{\"list_info\":{\"search_criteria\":{\"field\":\"is_server\",\"condition\":\"is\",\"value\":\"false\"},\"filter_by\":{\"name\":\"ws_for_unknown_processors\"}}}","UTF-8");
		String fieldName = "processors.name";
		SelectQueryImpl sql = getQueryForWSByProcessorType(isViewAllData);
		CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
		Map chartProperties = constructPiePropertiesListForWS(cvt, bnd, baseUrl, unknownLabelName, unknownValLink, false, fieldName, true);
		return chartProperties;
	}

	/**
	 * The department id, column 2, is the search value, and each link filters on "department.id".
	 */
	private Map getChartDataMapForWSByDepartment(SDResourceBundle bnd, boolean isViewAllData) throws Exception {
		String baseUrl = "/WSDrillDownListView.do?columnNames=Department&columnValues=";
		String unknownValLink = "/jsp/LoadListViews.jsp?module=assets&entity=workstations&input_data=" + URLEncoder.encode("{\"list_info\":{\"search_criteria\":{\"field\":\"department\",\"condition\":\"is\",\"values\":[null],\"children\":[{\"field\":\"is_server\",\"condition\":\"is\",\"value\":\"false\",\"logical_operator\":\"and\"}]}}}","UTF-8");
		String fieldName = "department.id";
		SelectQueryImpl sql = getQueryForWSByDepartment(isViewAllData);
		CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
		Map chartProperties = constructPiePropertiesListForWS(cvt, bnd, baseUrl, unknownLabelName, unknownValLink, false, fieldName, false);
		return chartProperties;
	}

	/**
	 * This is the only builder that passes isSite true. Each blank-named site row becomes its own
	 * slice, labelled with the site default text, instead of being merged. Under MSP, every slice
	 * links by account id.
	 */
	private Map getChartDataMapForWSBySite(SDResourceBundle bnd, boolean isViewAllData) throws Exception {
		String baseUrl = "/WSDrillDownListView.do?columnNames=Site&columnValues=";
		String unknownValLink = "/jsp/LoadListViews.jsp?module=assets&entity=workstations&input_data=" + URLEncoder.encode("{\"list_info\":{\"search_criteria\":{\"field\":\"site\",\"condition\":\"is\",\"values\":[null],\"children\":[{\"field\":\"is_server\",\"condition\":\"is\",\"value\":\"false\",\"logical_operator\":\"and\"}]}}}","UTF-8");
		String fieldName = "site.id";
		SelectQueryImpl sql = getQueryForWSBySite(isViewAllData);
		CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
		Map chartProperties = constructPiePropertiesListForWS(cvt, bnd, baseUrl, unknownSiteLabelName, unknownValLink, true, fieldName, false);
		return chartProperties;
	}

	/**
	 * The region id is the search value, and workstations without a region are merged into the
	 * unknown slice.
	 */
	private Map getChartDataMapForWSByRegion(SDResourceBundle bnd, boolean isViewAllData) throws Exception {
		String baseUrl = "/WSDrillDownListView.do?columnNames=Region&columnValues=";
		String unknownValLink = "/jsp/LoadListViews.jsp?module=assets&entity=workstations&input_data=" + URLEncoder.encode("{\"list_info\":{\"search_criteria\":{\"field\":\"region\",\"condition\":\"is\",\"values\":[null],\"children\":[{\"field\":\"is_server\",\"condition\":\"is\",\"value\":\"false\",\"logical_operator\":\"and\"}]}}}","UTF-8");
		String fieldName = "region.id";
		SelectQueryImpl sql = getQueryForWSByRegion(isViewAllData);
		CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
		Map chartProperties = constructPiePropertiesListForWS(cvt, bnd, baseUrl, unknownLabelName, unknownValLink, false, fieldName, false);
		return chartProperties;
	}

	/**
	 * Turns each row of cvt into a slice. Column 0 is the count and column 1 the label. The
	 * drill-down value is column 2, an id, unless isNameField is set, in which case it is the
	 * label. The returned map holds the list under "Column3DDataProperties".
	 */
	private Map constructPiePropertiesListForWS(CVTableModel cvt, SDResourceBundle bnd, String baseUrl, String unknownDataLabel, String unknownValLink, boolean isSite, String fieldName, boolean isNameField) throws Exception {

		ArrayList<PieDataProperties> piePropsList = new ArrayList<>();
		// getEndIndex bounds the loop, and rows are read by zero-based index.
		long count = cvt.getEndIndex();
		int unknownValCount = 0;
		for (int i = 0; i < count; i++) {
			Integer countVal = (Integer) cvt.getValueAt(i, 0);
			// A null count becomes 0, so it adds nothing to the unknown total and shows as "0" on
			// a slice.
			if (countVal == null) {
				countVal = 0;
			}
			String label = (String) cvt.getValueAt(i, 1);
			String columnValue = null;
			if (!isNameField) {
				// String.valueOf on a null id gives the text "null", which then becomes the search
				// value.
				columnValue = String.valueOf((Object) cvt.getValueAt(i, 2));
			} else {
				columnValue = label;
			}
			String linkingUrl = null;
			// Example: the rows ("-", 3), (null, 2) and ("Sales", 5) give a "Sales" slice of 5
			// and, after the loop, one unknown slice of 5. With isSite, the two blank rows would
			// each become a default-labelled slice.
			if (label == null || "".equals(label) || "-".equals(label)) {
				if (!isSite) { // (Unknown Data)
					unknownValCount = unknownValCount + countVal.intValue();
					continue;
				} else {
					label = bnd.getString(unknownDataLabel);
					linkingUrl = unknownValLink;
				}
			} else {
				// The value is put inside the JSON values array with an is_server false child
				// condition, then the whole JSON is encoded. For example, fieldName
				// "department.id" with id 301 searches values ["301"].
				linkingUrl = "/jsp/LoadListViews.jsp?module=assets&entity=workstations&input_data=" + URLEncoder.encode("{\"list_info\":{\"search_criteria\":{\"field\":\""+ fieldName + "\",\"condition\":\"is\",\"values\":[\""+ columnValue + "\"],\"children\":[{\"field\":\"is_server\",\"condition\":\"is\",\"value\":\"false\",\"logical_operator\":\"and\"}]}}}","UTF-8");

			}
			PieDataProperties pdp = new PieDataProperties();
			pdp.value = countVal.toString();
			pdp.label = label;
			// For a site chart under an MSP license, this link replaces any URL chosen above,
			// including the unknown one. It carries the MSP account id looked up by the slice
			// label.
			if (isSite && ServiceDeskUtil.isMSPLicense()) {
				pdp.link = "/WSDrillDownListView.do?persistentAccountId=" + MSPFactory.getAccountUtil().getMSPAccountId(label);
			} else {
				pdp.link = linkingUrl;
			}
			piePropsList.add(pdp);
		}
		// The unknown slice is added after the loop, so it is always last. It is omitted when no
		// blank rows were seen or when they all counted 0.
		if (unknownValCount > 0) {
			PieDataProperties pdp = new PieDataProperties();
			pdp.value = unknownValCount + "";
			pdp.label = bnd.getString(unknownDataLabel);
			pdp.link = unknownValLink;
			piePropsList.add(pdp);
		}
		Map chartProperties = new LinkedHashMap<>();
		chartProperties.put("Column3DDataProperties", piePropsList);
		return chartProperties;
	}

	/** Method for asset- software related charts **/
	private Map getChartDataForSWVendorsByVolume(SDResourceBundle bnd) throws Exception {
		// Builds one bar per vendor with installations, under "Column3DDataProperties".
		ArrayList<PieDataProperties> piePropsList = new ArrayList<>();

		// This always passes false, so the widget shows at most five vendors.
		SelectQueryImpl sql = getInstance().getQueryForSWVendorsByVolume(false);
		CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
		long count = cvt.getEndIndex();
		String baseUrl = "/SoftwareListView.do?site=-1&swType=2&swComplianceType=0&fromSoftwareHome=true&showZeroCount=false&softwareManufacturer=";
		for (int i = 0; i < count; i++) {
			// The columns are read by position: 0 software count, 1 installation sum as a Long, 2
			// vendor name, 3 vendor id.
			Long installationsCount = (Long) cvt.getValueAt(i, 1);
			String vendor = (String) cvt.getValueAt(i, 2);
			// A vendor is shown only when it is named (not null and not "-") and its installation
			// sum is above 0. The sum must not be null for this test to run.
			if ((vendor != null) && (!("-".equals(vendor))) && (installationsCount.intValue() > 0)) {
				Integer productCount = (Integer) cvt.getValueAt(i, 0);
				if (productCount == null) {
					productCount = 0;
				}
				Long vendorId = (Long) cvt.getValueAt(i, 3);
				PieDataProperties pdp = new PieDataProperties();
				pdp.value = installationsCount.toString();
				pdp.label = vendor;
				// An empty vendor name gets the plain list link and no tooltip. Otherwise the link
				// filters by vendor id, and for vendor V with 40 installations of 3 products the
				// tooltip reads "V : 40 Installations of 3 software".
				if (("").equals(vendor)) {
					pdp.link = "/SoftwareListView.do";
				}
				else {
					pdp.link = baseUrl + vendorId;
					pdp.toolTipText = vendor + " : " + installationsCount + " Installations of " + productCount + " software";
				}

				piePropsList.add(pdp);
			}
		}
		Map chartProperties = new LinkedHashMap<>();
		chartProperties.put("Column3DDataProperties", piePropsList);
		return chartProperties;
	}

	/** Method for home page: PO summary **/
	private Map getChartDataForPOSummary(SDResourceBundle bnd) throws Exception {
		// Builds three slices in a fixed order: overdue, due within 7 days and due within 30 days.
		// Each value is the total record count of a purchase order list model.
		ArrayList<PieDataProperties> piePropsList = new ArrayList<>();

		String baseUrl = "/PurchaseOrderList.do?status=";
		PurchaseOrderListAction pol = new PurchaseOrderListAction();

		// Each count comes from a list model fetched by view name, and the same name is reused as
		// the status of the link, for example "/PurchaseOrderList.do?status=OverduePOs".
		CVTableModelImpl cvt = pol.getDisplayModel("OverduePOs");
		long overduePOs = cvt.getTotalRecordsCount();
		PieDataProperties pieProp = new PieDataProperties();
		pieProp.label = bnd.getString("sdp.puchase.POListAct.select6");
		pieProp.value = overduePOs + "";
		pieProp.link = baseUrl + "OverduePOs";
		piePropsList.add(pieProp);

		cvt = pol.getDisplayModel("PODueFor7days");
		long poDueFor7Days = cvt.getTotalRecordsCount();
		pieProp = new PieDataProperties();
		pieProp.label = bnd.getString("sdp.puchase.POListAct.select7");
		pieProp.value = poDueFor7Days + "";
		pieProp.link = baseUrl + "PODueFor7days";
		piePropsList.add(pieProp);

		cvt = pol.getDisplayModel("PODueFor30days");
		long poDueFor30days = cvt.getTotalRecordsCount();
		pieProp = new PieDataProperties();
		pieProp.label = bnd.getString("sdp.puchase.POListAct.select8");
		pieProp.value = poDueFor30days + "";
		pieProp.link = baseUrl + "PODueFor30days";
		piePropsList.add(pieProp);

		Map chartProperties = new LinkedHashMap<>();
		// This list is stored under "pieDataProperties", unlike the vendor and workstation charts,
		// which use "Column3DDataProperties".
		chartProperties.put("pieDataProperties", piePropsList);
		return chartProperties;
	}

	/** Method for home page: Contract summary **/
	private Map getChartDataForContractSummary(SDResourceBundle bnd) throws Exception {
		// Builds three slices in a fixed order: expired recently, expiring within 7 days and
		// expiring within 30 days. Each value is the total record count of a contract list model
		// fetched by view name.
		ArrayList<PieDataProperties> piePropsList = new ArrayList<>();

		String baseUrl = "/ContractView.do?contractMode=contractListView&status=";
		ContractViewAction contPol = new ContractViewAction();

		// The view name also becomes the status parameter, for example
		// "/ContractView.do?contractMode=contractListView&status=Recent_Expired_Contract".
		CVTableModelImpl cvt = contPol.getDisplayModel("Recent_Expired_Contract");
		long contractsExpiredinlast30days = cvt.getTotalRecordsCount();
		PieDataProperties pieProp = new PieDataProperties();
		pieProp.label = bnd.getString("sdp.home.global.contract.expired.description");
		pieProp.value = contractsExpiredinlast30days + "";
		pieProp.link = baseUrl + "Recent_Expired_Contract";
		piePropsList.add(pieProp);

		cvt = contPol.getDisplayModel("Contract_Expiring_In_7days");
		long contractsExpiringin7Days = cvt.getTotalRecordsCount();
		pieProp = new PieDataProperties();
		pieProp.label = bnd.getString("sdp.home.global.contract.duenext7.title");
		pieProp.value = contractsExpiringin7Days + "";
		pieProp.link = baseUrl + "Contract_Expiring_In_7days";
		piePropsList.add(pieProp);

		cvt = contPol.getDisplayModel("Contract_Expiring_In_30days");
		long contractsExpiringin30Days = cvt.getTotalRecordsCount();
		pieProp = new PieDataProperties();
		pieProp.label = bnd.getString("sdp.home.global.contract.duenext30.title");
		pieProp.value = contractsExpiringin30Days + "";
		pieProp.link = baseUrl + "Contract_Expiring_In_30days";
		piePropsList.add(pieProp);

		Map chartProperties = new LinkedHashMap<>();
		// The contract chart uses the "Column3DDataProperties" key, while the purchase order chart
		// uses "pieDataProperties".
		chartProperties.put("Column3DDataProperties", piePropsList);
		return chartProperties;
	}

	/** Method for asset- WS related charts **/
	private Map getChartDataForWSUnaudited(SDResourceBundle bnd) throws Exception {
		// Builds four slices in the order desktop 7 days, desktop 30 days, laptop 7 days, laptop
		// 30 days. Each is taken from AssetUtil.getFailedWSCount for that type and number of days.
		// The link for laptops over 30 days is
		// "/FailedWsListView.do?mode=get&wsType=Laptop&auditFilter=30".
		String wsType1 = "Desktop";
		String wsType2 = "Laptop";
		String week = "7";
		String month = "30";
		String baseUrl = "/FailedWsListView.do?mode=get&";
		String wsTypeStr = "wsType=";
		String filterStr = "&auditFilter=";
		ArrayList<PieDataProperties> piePropsList = new ArrayList<>();

		PieDataProperties pieProp = new PieDataProperties();
		int desktopCount7days = AssetUtil.getInstance().getFailedWSCount(wsType1, week);
		pieProp.label = bnd.getString("sdp.inventory.assethome.wsunaudit.desktop7");
		pieProp.value = desktopCount7days + "";
		pieProp.link = baseUrl + wsTypeStr + wsType1 + filterStr + week;
		piePropsList.add(pieProp);

		pieProp = new PieDataProperties();
		int desktopCount30days = AssetUtil.getInstance().getFailedWSCount(wsType1, month);
		pieProp.label = bnd.getString("sdp.inventory.assethome.wsunaudit.desktop30");
		pieProp.value = desktopCount30days + "";
		pieProp.link = baseUrl + wsTypeStr + wsType1 + filterStr + month;
		piePropsList.add(pieProp);

		pieProp = new PieDataProperties();
		int laptopCount7days = AssetUtil.getInstance().getFailedWSCount(wsType2, week);
		pieProp.label = bnd.getString("sdp.inventory.assethome.wsunaudit.laptop7");
		pieProp.value = laptopCount7days + "";
		pieProp.link = baseUrl + wsTypeStr + wsType2 + filterStr + week;
		piePropsList.add(pieProp);

		pieProp = new PieDataProperties();
		int laptopCount30days = AssetUtil.getInstance().getFailedWSCount(wsType2, month);
		pieProp.label = bnd.getString("sdp.inventory.assethome.wsunaudit.laptop30");
		pieProp.value = laptopCount30days + "";
		pieProp.link = baseUrl + wsTypeStr + wsType2 + filterStr + month;
		piePropsList.add(pieProp);

		Map chartProperties = new LinkedHashMap<>();
		chartProperties.put("Column3DDataProperties", piePropsList);
		return chartProperties;
	}

	private Map getChartDataForWSByState(SDResourceBundle bnd, boolean isViewAllData) throws Exception {

		// Turns the state-to-count map into slices. Each slice gets the state as label, a colour
		// from the colour map, and a link that searches non-server workstations by state id.
		ArrayList<PieDataProperties> piePropsList = new ArrayList<>();
		// The map comes from getX_Y, so the slices follow hash order rather than count order.
		Map resultMap = getDataForWSByState(isViewAllData);
		Iterator it = resultMap.keySet().iterator();

		String baseUrl = "/jsp/LoadListViews.jsp?module=assets&entity=workstations&input_data=";
		String input_data = "{\"list_info\":{\"search_criteria\":{\"field\":\"is_server\",\"condition\":\"is\",\"value\":\"false\",\"children\":[{\"field\":\"state.id\",\"condition\":\"is\",\"value\":";
		while (it.hasNext()) {
			String state = (String) it.next();
			Integer count = (Integer) resultMap.get(state);
			PieDataProperties pieProp = new PieDataProperties();
			// A missing count is shown as "0".
			pieProp.value = count != null ? count.toString() : "0";
			pieProp.label = state;
			// The id is looked up by state name and joined into the JSON as a bare value, so a
			// null id becomes the JSON literal null. Id 2, for example, adds a child condition
			// "state.id is 2" under the is_server false search.
			Long stateId = AssetApiUtil.getInstance().getAssetStateId(state);
			pieProp.link = baseUrl + URLEncoder.encode(input_data + stateId + ",\"logical_operator\":\"and\"}]}}}","UTF-8");
			// The states "In Use", "In Store", "In Repair", "Expired" and "Disposed" have mapped
			// colours. Any other state name gets getColor's default.
			pieProp.color = getColor(state);
			piePropsList.add(pieProp);
		}
		Map chartProperties = new LinkedHashMap<>();
		chartProperties.put("pieDataProperties", piePropsList);
		return chartProperties;
	}

	private Map getChartDataForResourcesByStateInfoGraph(SDResourceBundle bnd) throws Exception {

		// Same pattern as the workstation state chart, but over all non-software, non-consumable
		// assets, with no is_server condition in the links.
		ArrayList<PieDataProperties> piePropsList = new ArrayList<>();
		// Passing false limits the chart to five states.
		Map resultMap = getDataForResourcesByStateInfoGraph(false);
		Iterator it = resultMap.keySet().iterator();

		String baseUrl = "/jsp/LoadListViews.jsp?module=assets&entity=assets&input_data=";
		String input_data = "{\"list_info\":{\"search_criteria\":{\"field\":\"state.id\",\"condition\":\"is\",\"value\":";
		while (it.hasNext()) {
			String state = (String) it.next();
			Integer count = (Integer) resultMap.get(state);
			PieDataProperties pieProp = new PieDataProperties();
			pieProp.value = count != null ? count.toString() : "0";
			pieProp.label = state;
			Long stateId = AssetApiUtil.getInstance().getAssetStateId(state);
			URLEncoder.encode(input_data + stateId + "}}}","UTF-8");
			// The JSON is a single state.id condition closed right after the value. Id 4, for
			// example, gives ..."value":4}}} before encoding.
			pieProp.link = baseUrl + URLEncoder.encode(input_data + stateId + "}}}","UTF-8");
			pieProp.color = getColor(state);
			piePropsList.add(pieProp);
		}
		Map chartProperties = new LinkedHashMap<>();
		chartProperties.put("pieDataProperties", piePropsList);
		return chartProperties;
	}

	private Map getChartDataForMicrosoftCompliance(SDResourceBundle bnd) throws Exception {
		// Looks up one fixed manufacturer's id by name and passes it to the shared compliance
		// builder. The same id is also placed in the list link.
		Long swManufacturerId = SoftwareUtil.getInstance().getSoftwareManufacturerId("Microsoft Corporation");
		String baseUrl = "/SoftwareListView.do?softwareManufacturer=" + swManufacturerId + "&site=-1&swType=2&fromSoftwareHome=true&showZeroCount=false&swComplianceType=";
		return getSoftwareComplianceChartData(swManufacturerId, baseUrl);
	}

	private Map getChartDataForAllSWCompliance(SDResourceBundle bnd) throws Exception {
		// A null manufacturer is passed on to SoftwareUtil.getPieDataset, and the link uses
		// softwareManufacturer=-1.
		String baseUrl = "/SoftwareListView.do?softwareManufacturer=-1&site=-1&swType=2&fromSoftwareHome=true&showZeroCount=false&swComplianceType=";
		return getSoftwareComplianceChartData(null, baseUrl);
	}

	private Map getSoftwareComplianceChartData(Long swManufacturerId, String baseUrl) throws Exception {
		// Builds one slice per key of the JFreeChart pie dataset from SoftwareUtil, in the
		// dataset's key order. Each compliance name supplies the label, the colour through
		// getColor, and the compliance type id appended to baseUrl.
		ArrayList<PieDataProperties> piePropsList = new ArrayList<>();

		DefaultPieDataset dataset = SoftwareUtil.getInstance().getPieDataset(null, swManufacturerId);
		// The keys are used as Strings, so the dataset must be keyed by compliance type names such
		// as "Under Licensed" or "Compliant". Those names also find their colours in the map.
		List<String> complianceNameList = dataset.getKeys();
		for (String complianceType : complianceNameList) {
			PieDataProperties pieProp = new PieDataProperties();
			// The slice is added to the list before its fields are set. The list holds that same
			// object, so it ends up with the filled values.
			piePropsList.add(pieProp);
			pieProp.value = dataset.getValue(complianceType).toString();
			pieProp.color = getColor(complianceType);
			pieProp.label = complianceType;
			// The compliance type id completes the link, so the list opens filtered to that
			// compliance type.
			pieProp.link = baseUrl + CommonAssetUtil.getInstance().getSWComplianceTypeId(complianceType);
		}

		Map chartProperties = new LinkedHashMap<>();
		chartProperties.put("pieDataProperties", piePropsList);
		return chartProperties;
	}

	private Map getChartDataForSWVendorsByNonCompliance(SDResourceBundle bnd) throws Exception {
		// Builds one bar per manufacturer that has under-licensed managed software. Every bar uses
		// the "Under Licensed" colour.
		ArrayList<PieDataProperties> piePropsList = new ArrayList<>();

		// This always passes false, so at most five manufacturers are shown.
		SelectQueryImpl sql = getInstance().getQueryForSWVendorsByNonCompliance(false);
		CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
		long count = cvt.getEndIndex();
		String baseUrl = "/SoftwareListView.do?site=-1&swType=2&swComplianceType=2&fromSoftwareHome=true&showZeroCount=false&softwareManufacturer=";
		for (int i = 0; i < count; i++) {
			// The columns are read by position: 0 count, 1 name, 2 manufacturer id. A null count
			// becomes 0.
			Integer underLicensedCount = (Integer) cvt.getValueAt(i, 0);
			if (underLicensedCount == null) {
				underLicensedCount = 0;
			}
			String manufacturerName = (String) cvt.getValueAt(i, 1);
			Long manufacturerId = (Long) cvt.getValueAt(i, 2);
			PieDataProperties pdp = new PieDataProperties();
			pdp.value = underLicensedCount.toString();
			pdp.label = manufacturerName;
			pdp.color = getColor("Under Licensed");
			// An empty manufacturer name gets the plain list link and no tooltip.
			if (("").equals(manufacturerName)) {
				pdp.link = "/SoftwareListView.do";
			}
			else {
				// Manufacturer id 12, for example, gives a link ending in
				// "softwareManufacturer=12" with swComplianceType=2 earlier in the query string.
				pdp.link = baseUrl + manufacturerId;
				// The bundle text may hold the &#39; entity, which is turned back into an
				// apostrophe for the tooltip.
				pdp.toolTipText = bnd.getString("sdp.asset.software.underlicensed").replaceAll("&#39;", "'") + " = " + underLicensedCount;
			}
			piePropsList.add(pdp);
		}

		Map chartProperties = new LinkedHashMap<>();
		chartProperties.put("Column3DDataProperties", piePropsList);
		return chartProperties;
	}

	private Map getChartDataForSWByCategory(SDResourceBundle bnd) throws Exception {
		// Builds one bar per software category, counting managed software, under
		// "Column3DDataProperties".
		ArrayList<PieDataProperties> piePropsList = new ArrayList<>();

		// This always passes false, so the query's range caps the rows at five.
		SelectQueryImpl sql = getInstance().getQueryForSWByCategory(false);
		CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
		long count = cvt.getTotalRecordsCount();
		String baseUrl = "/SoftwareListView.do?softwareManufacturer=-1&site=-1&swType=2&swComplianceType=0&fromSoftwareHome=true&showZeroCount=false&SC-SoftwareCategory-SOFTWARECATEGORY=";
		for (int i = 0; i < count; i++) {
			Integer productCount = (Integer) cvt.getValueAt(i, 0);
			if (productCount == null) {
				productCount = 0;
			}
			String swCategory = (String) cvt.getValueAt(i, 1);
			// Null, "-" or empty categories are shown under the bundle's "none" text. That same
			// text is what the link filters on.
			if ((swCategory == null) || ((swCategory.equals("-"))) || ((swCategory.equals("")))) {
				swCategory = bnd.getString("sdp.requests.dc.copy.none");
			}
			PieDataProperties pdp = new PieDataProperties();
			pdp.value = productCount.toString();
			pdp.label = swCategory;
			pdp.link = baseUrl + swCategory;
			piePropsList.add(pdp);
		}
		Map chartProperties = new LinkedHashMap<>();
		chartProperties.put("Column3DDataProperties", piePropsList);
		return chartProperties;
	}

	private Map getChartDataForSWRarelyUsed(SDResourceBundle bnd) throws Exception {
		// Builds one bar per software with rarely used installations, under
		// "Column3DDataProperties".
		ArrayList<PieDataProperties> piePropsList = new ArrayList<>();

		// This always passes false, so at most five software titles come back.
		SelectQueryImpl sql = getInstance().getQueryForSWRarelyUsed(false);
		CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
		long count = cvt.getEndIndex();
		String baseUrl = "/SWWorkstationListView.do?criteria=";
		for (int i = 0; i < count; i++) {
			Integer rarelyUsedCount = (Integer) cvt.getValueAt(i, 0);
			if (rarelyUsedCount == null) {
				rarelyUsedCount = 0;
			}
			String softwareName = (String) cvt.getValueAt(i, 1);
			// Only named titles (not null and not "-") with a count above 0 become bars.
			if ((softwareName != null) && (!("-".equals(softwareName))) && (rarelyUsedCount.intValue() > 0)) {
				Long swId = (Long) cvt.getValueAt(i, 2);

				PieDataProperties pdp = new PieDataProperties();
				pdp.value = rarelyUsedCount.toString();
				pdp.label = softwareName;
				// Software id 57, for example, links to "/SWWorkstationListView.do?criteria=57".
				// With name N and a count of 3, the tooltip reads "N rarely used in 3
				// installation(s)".
				pdp.link = baseUrl + swId;
				pdp.toolTipText = softwareName + " rarely used in " + rarelyUsedCount + " installation(s)";
				piePropsList.add(pdp);
			}
		}

		Map chartProperties = new LinkedHashMap<>();
		chartProperties.put("Column3DDataProperties", piePropsList);
		return chartProperties;
	}

	/*
	 * This method is to collect Resources count by site and build piechartinfogap object for widget-Site-Resources
	 */

	private Map getChartDataForResourcesBySite(SDResourceBundle bnd, boolean linkingReq) throws Exception {

		// Site-less resources are labelled with the bundle's default-organisation text, the same
		// key as unknownSiteLabelName.
		String noneSiteName = bnd.getString("sdp.admin.org.technician.organizationdefault");
		String noneBaseUrl = "/jsp/LoadListViews.jsp?module=assets&entity=assets&input_data=" + URLEncoder.encode("{\"list_info\":{\"search_criteria\":{\"field\":\"site\",\"condition\":\"is\",\"values\":[null]}}}","UTF-8");
		String fieldName = "site";
		// With fieldName "site", the builder searches "site" for null in site-less rows and
		// "site.id" for named sites.
		return getResourcesGraphPropInMap(getQueryForResourcesBySite(false), bnd, "/AssetDrillDownListView.do?columnNames=Site", noneSiteName, noneBaseUrl, true, linkingReq,fieldName);
	}

	private Map getChartDataForResourcesByRegion(SDResourceBundle bnd, boolean linkingReq) throws Exception {

		// Region-less resources are labelled with the bundle's "none" text, and their link
		// searches for a null region.
		String noneSiteName = bnd.getString("sdp.requests.dc.copy.none");
		String noneBaseUrl = "/jsp/LoadListViews.jsp?module=assets&entity=assets&input_data=" + URLEncoder.encode("{\"list_info\":{\"search_criteria\":{\"field\":\"region\",\"condition\":\"is\",\"values\":[null]}}}","UTF-8");
		String fieldName = "region";
		return getResourcesGraphPropInMap(getQueryForResourcesByRegion(false), bnd, "/AssetDrillDownListView.do?columnNames=Region", noneSiteName, noneBaseUrl, true, linkingReq,fieldName);
	}

	/**
	 * Runs sq directly and feeds each row into a StackedJsonDataProperties that holds the colour
	 * map. Each row becomes one entry per site or region and category-type series, with its count
	 * and drill-down link. Values 1 to 5 must be count, category, type, site or region name, and
	 * site or region id.
	 */
	private Map getResourcesGraphPropInMap(SelectQueryImpl sq, SDResourceBundle bnd, String baseUrl, String noneSiteName, String noneBaseUrl, boolean isSite, boolean linkingReq,String fieldName) throws Exception {
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		// The stacked chart receives the read-only colour view, not the mutable map.
		StackedJsonDataProperties stackedProp = new StackedJsonDataProperties(getUnmodifiableColorCodeMap());
		// The flag from getChartDataForWidget is stored here so the chart knows whether links are
		// wanted.
		stackedProp.setLinkingDataReq(linkingReq);
		try {
			conn = DBUtilities.getInstance().getConnection("Save Resource Graph");
			MDHSettings.getInstance().updateHelpdeskCriteria(sq);
			ds = relapi.executeQuery(sq, conn);
			while (ds.next()) {
				Integer resourceCount = (Integer) ds.getValue(1);
				String resourceCategory = (String) ds.getValue(2);
				String resourceType = (String) ds.getValue(3);
				String siteName = (String) ds.getValue(4);
				String origSiteName = siteName;
				Long siteId = (Long) ds.getValue(5);
				// if site is none we wont have the name
				if (siteName == null) {
					// origSiteName keeps "None" as the key and as the marker tested for the link
					// below, while siteName becomes the localised label shown.
					origSiteName = "None";
					siteName = noneSiteName;
				}
				
				String dataSeriesName = null;
				String displayName = null;				
				
		        String type=null;
			    // Resources typed "Component" share one "Components" series whatever their
			    // category. Others form a series named by category and type, for example "IT
			    // Printer". A null type or category throws here, and the catch below then ends the
			    // loop, keeping the rows already added.
			    if(resourceType.equals("Component")) {
			    	type="Components";
			    	dataSeriesName="Components";
			    	displayName = bnd.getString("sdp.inventory.listviewWS.components");
			    	
			    } else {	    
				dataSeriesName = resourceCategory + " " + resourceType;
				// Categories other than "IT" and "Non-IT" leave type and displayName null.
				if(resourceCategory.equals("IT")) {
					type="IT Asset";
					displayName = bnd.getString("sdp.asset.homepage.graph.it")+" "+ bnd.getString("sdp.header.inventory");
				}
				if(resourceCategory.equals("Non-IT")) {
					type="Non-IT Asset";
					displayName = bnd.getString("sdp.asset.homepage.graph.nonit")+" "+bnd.getString("sdp.header.inventory");
					// Outside an IT help desk, the Non-IT series is labelled with the inventory
					// text alone.
					if(!MDHSettings.getInstance().isITHelpdesk()) {
					displayName = bnd.getString("sdp.header.inventory");
					}
				}	
			    }
				String linkStr;
				// Under an MSP license, this link carries the account id looked up by the site
				// label, plus the series type.
				if (isSite && ServiceDeskUtil.isMSPLicense()) {
					linkStr = "/AssetDrillDownListView.do?persistentAccountId=" + MSPFactory.getAccountUtil().getMSPAccountId(siteName)+"&Type="+type;
				} else {
					// A site-less row links to a search for a null field with type and category
					// children. A named row searches fieldName.id for the id instead. For example,
					// region id 8 with type "Printer" and category "IT" gives region.id is ["8"]
					// with type.name and category.name conditions.
					if ("None".equals(origSiteName)) {
						linkStr = "/jsp/LoadListViews.jsp?module=assets&entity=assets&input_data=" + URLEncoder.encode("{\"list_info\":{\"search_criteria\":{\"field\":\""+fieldName+"\",\"condition\":\"is\",\"value\":null,\"children\":[{\"field\":\"type.name\",\"condition\":\"is\",\"value\":\""+resourceType+"\",\"logical_operator\":\"and\"},{\"field\":\"category.name\",\"condition\":\"is\",\"value\":\"" +resourceCategory + "\",\"logical_operator\":\"and\"}]}}}","UTF-8");
 					} else {
						String encodedSiteName = siteName;
						String idFieldName = fieldName+".id";
						linkStr = "/jsp/LoadListViews.jsp?module=assets&entity=assets&input_data=" + URLEncoder.encode("{\"list_info\":{\"search_criteria\":{\"field\":\""+idFieldName+"\",\"condition\":\"is\",\"values\":[\""+siteId+"\"],\"children\":[{\"field\":\"type.name\",\"condition\":\"is\",\"value\":\""+resourceType+"\",\"logical_operator\":\"and\"},{\"field\":\"category.name\",\"condition\":\"is\",\"value\":\""+resourceCategory+"\",\"logical_operator\":\"and\"}]}}}","UTF-8");
					}
				}
				// The key, label, series, display name, count and link are all handed over
				// together for one stacked segment.
				stackedProp.putData(origSiteName, siteName, dataSeriesName, displayName, resourceCount, linkStr);
			}
		} catch (Exception e) {
			// Failures are printed rather than rethrown, so the caller gets a chart holding the
			// rows read before the failure.
			e.printStackTrace();
		} finally {
			DBUtilities.closeQuietly(ds);
			DBUtilities.closeQuietly(conn);
		}
		Map chartProperties = new LinkedHashMap<>();
		chartProperties.put("StackedDataProperties", stackedProp);
		return chartProperties;
	}

	private String getColor(String key) {
		// HashMap.get accepts a null key and returns null for it, so a null label also falls back
		// to the default colour.
		String colorCode = this.categoryVsColorMap.get(key);
		if (colorCode == null) {
			// Any label not in the map gets this one fixed default colour.
			colorCode = "#33FF33";
		}
		return colorCode;
	}

	/**
	 * Each constant's name is a widget name that getChartDataForWidget accepts. Its body picks one
	 * private builder on the singleton and passes on only the arguments that builder uses.
	 */
	private enum WidgetDataFetcher {
		WSByOS {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				// The workstation charts receive isViewAllData, which removes their row range when
				// it is true.
				return AssetDashboardUtil.getInstance().getChartDataMapForWSByOS(bnd, isViewAllData);
			}
		},
		WSByManufacturer {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataMapForWSByManufacturer(bnd, isViewAllData);
			}
		},
		WSByProcessorType {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataMapForWSByProcessorType(bnd, isViewAllData);
			}
		},
		WSByDepartment {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataMapForWSByDepartment(bnd, isViewAllData);
			}
		},
		WSBySite {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataMapForWSBySite(bnd, isViewAllData);
			}
		},
		WSByRegion {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataMapForWSByRegion(bnd, isViewAllData);
			}
		},
		WSByDomain {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataMapForWSByDomain(bnd, isViewAllData);
			}
		},
		WSByStates {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				// The state chart also honours view-all, through getDataForWSByState.
				return AssetDashboardUtil.getInstance().getChartDataForWSByState(bnd, isViewAllData);
			}
		},
		WSUnaudited {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				// The unaudited chart ignores both flags. Its four counts are fixed per
				// workstation type and period.
				return AssetDashboardUtil.getInstance().getChartDataForWSUnaudited(bnd);
			}
		},
		SWVendorsByVolume {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				// The software charts ignore both flags and always build their widget-sized query.
				return AssetDashboardUtil.getInstance().getChartDataForSWVendorsByVolume(bnd);
			}
		},
		MicrosoftCompliance {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataForMicrosoftCompliance(bnd);
			}
		},
		AllSWCompliance {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataForAllSWCompliance(bnd);
			}
		},
		SWVendorNC {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataForSWVendorsByNonCompliance(bnd);
			}
		},
		SWByCategory {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataForSWByCategory(bnd);
			}
		},

		SWRarelyUsed {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataForSWRarelyUsed(bnd);
			}
		},
		ResourcesBySite {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				// Only the two resource charts receive linkingReq, which reaches
				// StackedJsonDataProperties.
				return AssetDashboardUtil.getInstance().getChartDataForResourcesBySite(bnd, linkingReq);
			}
		},
		ResourcesByRegion {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataForResourcesByRegion(bnd, linkingReq);
			}
		},
		ResourcesByState {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				// This always builds the five-state resource chart, whatever the flags.
				return AssetDashboardUtil.getInstance().getChartDataForResourcesByStateInfoGraph(bnd);
			}
		},
		POSummary {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				// The purchase order and contract summaries read list model counts, not a query
				// built here.
				return AssetDashboardUtil.getInstance().getChartDataForPOSummary(bnd);
			}
		},
		ContractSummary {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataForContractSummary(bnd);
			}
		};

		/**
		 * Every constant must implement this. A new widget needs a new constant whose name matches
		 * the requested widgetName exactly.
		 */
		abstract Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception;
	}

}
