/*
 * Builds the SelectQuery objects behind the SCP dashboard widgets for accounts, contacts,
 * products, contracts and portals; each method only assembles and returns a query, and the caller
 * runs it. Most follow one pattern: joins from a base table, an aggregate count in the select
 * list, a criterion, and then the inherited setFilterCriteria, which applies the period named by
 * type to a date column. Several also add a group-by, a descending sort on the count, and a range
 * starting at 0 with size 10. Portal-scoped queries take the accessible portal map from
 * MDHSettings. The product and contract queries take their queue criteria from
 * HdDashBoardQueryUtil, optionally narrowed by DashBoardQueryUtil's role restriction.
 */
package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class SCPHdDashBoardQueryUtil extends MSPHdDashBoardQueryUtil {

	private static SCPHdDashBoardQueryUtil scpHDQryUtil = null;

	private static Logger logger = Logger.getLogger(SCPHdDashBoardQueryUtil.class.getName());

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static SCPHdDashBoardQueryUtil getInstance() {
		if (scpHDQryUtil == null) {
			try {
				scpHDQryUtil = new SCPHdDashBoardQueryUtil();
			} catch (Exception e) {
				// If construction throws, the stack trace is printed and this call returns null.
				e.printStackTrace();
			}
		}
		return scpHDQryUtil;
	}

	/**
	 * Ranks accounts of the current helpdesk by how many Sale rows reference them as customer.
	 */
	public SelectQuery getAccountsMaxProductsql(String type) throws Exception {
		Long defaultHelpDeskId = MDHThreadLocal.getHelpdesk();
		SelectQuery sq = new SelectQueryImpl(new Table("AccountDefinition"));
		Join joinMap1 = new Join("AccountDefinition", "PortalAccounts", new String[] { "ORG_ID" },
				new String[] { "ACCOUNTID" }, 1);
		sq.addJoin(joinMap1);
		Join joinMap = new Join("AccountDefinition", "Sale", new String[] { "ORG_ID" }, new String[] { "CUSTOMER_ID" },
				1);
		sq.addJoin(joinMap);
		Column col = new Column("AccountDefinition", "ORG_NAME");
		sq.addSelectColumn(col);
		Column col1 = Column.getColumn("Sale", "SALE_ID").count();
		sq.addSelectColumn(col1);
		Column col3 = new Column("AccountDefinition", "ORG_ID");
		sq.addSelectColumn(col3);
		Column col2 = new Column("PortalAccounts", "ID");
		sq.addSelectColumn(col2);

		// The helpdesk ID comes from the thread-local MDH context, so the result depends on the
		// thread that builds the query.
		Criteria c1 = new Criteria(new Column("PortalAccounts", "HELPDESKID"), defaultHelpDeskId, 0);
		sq.setCriteria(c1);

		// setFilterCriteria returns the query that is used from here on, so its result must
		// replace sq.
		sq = setFilterCriteria(type, "Sale", "SOLD_DATE", sq);

		// Sorting the count descending before the range of size 10 keeps the accounts with the
		// most sales.
		SortColumn sc = new SortColumn(col1, false);
		sq.addSortColumn(sc);

		// Every non-aggregated select column must appear in the group-by. That means
		// PortalAccounts.ID, ORG_NAME and ORG_ID here, while the Sale count is the aggregate; the
		// list grows past its initial capacity of 2.
		ArrayList<Column> list = new ArrayList<Column>(2);
		list.add(col2);
		list.add(col);
		list.add(col3);

		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);
		Range range = new Range(0, 10);
		sq.setRange(range);
		return sq;

	}

	/**
	 * Counts parent work orders per account through WorkOrderAccountMapping, with no helpdesk
	 * criterion of its own.
	 */
	public SelectQuery getAccountsMaxRequestsql(String type) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("AccountDefinition"));
		Join joinMap = new Join("AccountDefinition", "WorkOrderAccountMapping", new String[] { "ORG_ID" },
				new String[] { "ACCOUNTID" }, 1);
		sq.addJoin(joinMap);
		Join joinMap2 = new Join("WorkOrderAccountMapping", "WorkOrder", new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, 1);
		sq.addJoin(joinMap2);
		Column col = new Column("AccountDefinition", "ORG_NAME");
		sq.addSelectColumn(col);
		Column col1 = Column.getColumn("WorkOrderAccountMapping", "WORKORDERID").count();
		sq.addSelectColumn(col1);
		Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),
				Boolean.valueOf(true), 0);
		sq.setCriteria(crit);

		sq = setFilterCriteria(type, "WorkOrder", "CREATEDTIME", sq);

		SortColumn sc = new SortColumn(col1, false);
		sq.addSortColumn(sc);

		// Grouping is by ORG_NAME only, so two accounts with the same name would be counted as one
		// row.
		ArrayList<Column> list = new ArrayList();
		list.add(col);

		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);

		Range range = new Range(0, 10);
		sq.setRange(range);
		return sq;
	}

	/**
	 * Ranks requesters by the number of work orders they raised. Grouping is by FIRST_NAME alone,
	 * so requesters sharing a first name add up into one row.
	 */
	public SelectQuery getContactsMaxReqsql(String type) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("WorkOrder"));
		Join joinMap = new Join("WorkOrder", "AaaUser", new String[] { "REQUESTERID" }, new String[] { "USER_ID" },
				1);
		sq.addJoin(joinMap);
		Column col = new Column("AaaUser", "FIRST_NAME");
		sq.addSelectColumn(col);
		Column col1 = Column.getColumn("WorkOrder", "WORKORDERID").count();
		sq.addSelectColumn(col1);

		sq = setFilterCriteria(type, "WorkOrder", "CREATEDTIME", sq);

		SortColumn sc = new SortColumn(col1, false);
		sq.addSortColumn(sc);

		ArrayList<Column> list = new ArrayList();
		list.add(col);

		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);

		Range range = new Range(0, 10);
		sq.setRange(range);
		return sq;
	}

	/**
	 * Returns one row of totals, since there is no group-by: the count of work orders, and the
	 * count of their product links, within the visible queues.
	 */
	public SelectQuery getRequestsVsProductssql(String type) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("WorkOrder"));
		Join join1 = new Join("WorkOrder", "WorkOrder_Product",
				new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
				1);
		Join join2 = new Join("WorkOrder", "WorkOrder_Queue",
				new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
				1);
		Join join3 = new Join("WorkOrder", "WorkOrderStates",
				new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
				1);

		sq.addJoin(join1);
		sq.addJoin(join2);
		sq.addJoin(join3);

		Column col = Column.getColumn("WorkOrder", "WORKORDERID").count();
		sq.addSelectColumn(col);

		Column col1 = Column.getColumn("WorkOrder_Product", "PRODUCT_ID").count();
		sq.addSelectColumn(col1);

		// The support-group criterion may be replaced by a role-restricted one; if the result is
		// null, no queue criterion is set and only the period filter and helpdesk criteria apply.
		Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			dashboardQueueCrit = DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(dashboardQueueCrit,
					false);
		}
		if (dashboardQueueCrit != null) {
			sq.setCriteria(dashboardQueueCrit);
		}
		sq = setFilterCriteria(type, "WorkOrder", "CREATEDTIME", sq);
		// MDHSettings then adds its helpdesk criteria to the finished query.
		MDHSettings.getInstance().updateHelpdeskCriteria(sq);
		return sq;
	}

	/**
	 * Has the same shape as the product query but counts CONTRACTID links from
	 * WorkorderToContract, and it does not call updateHelpdeskCriteria.
	 */
	public SelectQuery getRequestsVsContractssql(String type) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("WorkOrder"));
		Join join1 = new Join("WorkOrder", "WorkorderToContract",
				new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
				1);
		Join join2 = new Join("WorkOrder", "WorkOrder_Queue",
				new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
				1);
		Join join3 = new Join("WorkOrder", "WorkOrderStates",
				new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
				1);

		sq.addJoin(join1);
		sq.addJoin(join2);
		sq.addJoin(join3);

		Column col = Column.getColumn("WorkOrder", "WORKORDERID").count();
		sq.addSelectColumn(col);

		Column col1 = Column.getColumn("WorkorderToContract", "CONTRACTID").count();
		sq.addSelectColumn(col1);

		Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			dashboardQueueCrit = DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(dashboardQueueCrit,
					false);
		}
		if (dashboardQueueCrit != null) {
			sq.setCriteria(dashboardQueueCrit);
		}
		sq = setFilterCriteria(type, "WorkOrder", "CREATEDTIME", sq);
		return sq;
	}

	/**
	 * Gives one row per portal display name with two sums over its pending parent requests:
	 * requests not overdue and requests overdue. A portal with 3 pending requests, 1 of them
	 * overdue, yields SLA Compliant 2 and OverDue 1.
	 */
	public SelectQuery getBURequestsBySLAsql(String type) throws Exception {

		Map allowedPortals = MDHSettings.getInstance().getAccessiblePortals();
		// Only the keys of the accessible-portal map are used, as the portal IDs to match against
		// HelpDeskDetails.ID.
		Set<Long> allowedKeySet = allowedPortals.keySet();

		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sq.addJoin(new Join("WorkOrder", "HelpDeskDetails",
				new String[] { "HELPDESKID" },
				new String[] { "ID" }, 2));
		sq.addJoin(new Join("WorkOrder", "WorkOrderStates",
				new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, 2));
		sq.addJoin(new Join("WorkOrderStates", "StatusDefinition",
				new String[] { "STATUSID" }, new String[] { "STATUSID" }, 2));
		Criteria crit = new Criteria(
				Column.getColumn("WorkOrder", "ISPARENT"),
				Boolean.valueOf(true), 0);
		crit = crit.and(
				new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.valueOf(true), 0));

		// restrict to the portals the current user can access
		crit = crit.and(new Criteria(Column.getColumn("HelpDeskDetails",
				"ID"), allowedKeySet.toArray(), 8));
		sq.setCriteria(crit);
		sq = setFilterCriteria(type, "WorkOrder", "CREATEDTIME", sq);

		Column col1 = Column.getColumn("HelpDeskDetails",
				"DISPLAYNAME");
		sq.addSelectColumn(col1);

		CaseExpression ce = new CaseExpression("SLA Compliant");
		// crit is reused here for the CASE condition. setCriteria was already called, so the
		// query's WHERE criteria stay as set above.
		crit = new Criteria(
				Column.getColumn("WorkOrderStates", "ISOVERDUE"),
				Boolean.valueOf(false), 0);

		ce.addWhen(crit, 1);
		ce.elseVal(0);
		// Each CASE yields 1 or 0 per row, and summing it per group turns it into a count.
		sq.addSelectColumn(ce.summation());

		ce = new CaseExpression("OverDue");
		crit = new Criteria(
				Column.getColumn("WorkOrderStates", "ISOVERDUE"),
				Boolean.valueOf(true), 0);
		ce.addWhen(crit, 1);
		ce.elseVal(0);
		sq.addSelectColumn(ce.summation());

		ArrayList<Column> list = new ArrayList<Column>(1);
		list.add(col1);

		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);

		return sq;
	}

	/**
	 * Counts parent work orders per accessible portal, grouped by display name.
	 */
	public SelectQuery getBUInboundRequestssql(String type) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("HelpDeskDetails"));
		Join joinMap1 = new Join("HelpDeskDetails", "WorkOrder",
				new String[] { "ID" }, new String[] { "HELPDESKID" },
				1);
		sq.addJoin(joinMap1);

		Column col = Column.getColumn("HelpDeskDetails",
				"ID").count();
		// The count column is renamed and aliased to ID under HelpDeskDetails, so readers of the
		// result find the count under that name.
		col.setColumnName("ID");
		col.setColumnAlias("ID");
		col.setTableAlias("HelpDeskDetails");
		sq.addSelectColumn(col);

		Column col1 = Column.getColumn("HelpDeskDetails",
				"DISPLAYNAME");
		sq.addSelectColumn(col1);

		Criteria c1 = new Criteria(new Column("WorkOrder", "ISPARENT"),
				Boolean.valueOf(true), 0);

		Map portalids = MDHSettings.getInstance().getAccessiblePortals();

		c1 = c1.and(new Criteria(new Column("WorkOrder", "HELPDESKID"),
				portalids.keySet().toArray(), 8));
		sq.setCriteria(c1);

		sq = setFilterCriteria(type, "WorkOrder", "CREATEDTIME", sq);

		ArrayList<Column> list = new ArrayList<Column>(1);
		list.add(col1);

		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);

		// There is no sort column, so the ten rows kept by the range are not chosen by their
		// count.
		Range range = new Range(0, 10);
		sq.setRange(range);

		return sq;
	}
	
	/**
	 * Counts accounts per time zone, grouped by the time zone's DISPLAYNAME.
	 */
	public SelectQuery getAccountsByTimeZonesql(String type) throws Exception {
		return getTimeZoneindustryRelatedQuery(type, "TimeZoneDefinition", "TIMEZONEID", "DISPLAYNAME");
	}

	public SelectQuery getAccountsByIndustrysql(String type) throws Exception {
		return getTimeZoneindustryRelatedQuery(type, "IndustryDefinition", "INDUSTRYID","INDUSTRY_NAME");
	}
	
	/**
	 * Counts organizations that have an AccountDefinition and a PortalAccounts row, grouped by the
	 * display column of the given lookup table. That table is joined to AccountDefinition on a
	 * column of the same name on both sides; for industry that is INDUSTRYID, grouped by
	 * INDUSTRY_NAME. The query has no range and no helpdesk criterion, and it filters by
	 * SDOrganization.CREATEDTIME.
	 */
	private SelectQuery getTimeZoneindustryRelatedQuery(String type, String tableName, String mappingColumnName, String displayColumnName) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
		Join j1 = new Join("SDOrganization", "AccountDefinition",
				new String[] { "ORG_ID" }, new String[] { "ORG_ID" },
				"SDOrganization", "AccountDefinition", 2);
		sq.addJoin(j1);
		
		Join j2 = new Join("AccountDefinition", "PortalAccounts",
				new String[] { "ORG_ID" }, new String[] { "ACCOUNTID" },
				"AccountDefinition", "PortalAccounts", 2);
				sq.addJoin(j2);

		Join joinMap = new Join("AccountDefinition", tableName, new String[] { mappingColumnName }, new String[] { mappingColumnName },
				1);
		sq.addJoin(joinMap);
		Column col = new Column(tableName, displayColumnName);
		sq.addSelectColumn(col);
		
		Column col1 = Column.getColumn("SDOrganization", "ORG_ID").count();
		sq.addSelectColumn(col1);
		
		sq = setFilterCriteria(type, "SDOrganization", "CREATEDTIME", sq);
		
		SortColumn sc = new SortColumn(col1, false);
		sq.addSortColumn(sc);

		ArrayList<Column> list = new ArrayList<Column>();
		list.add(col);

		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);
		
		return sq;
	}
	
}
