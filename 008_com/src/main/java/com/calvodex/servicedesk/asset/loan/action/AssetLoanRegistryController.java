/*
 * Builds the list-view query for the loan registry, with one row per loan showing its borrower,
 * department, site, creator, dates and aggregated resource data. fetchAndCacheSelectQuery resolves
 * the loanStatus and site filters from the request or from saved view state, saves them back, and
 * passes them to getLoanRegistrySQ. That method joins loans to resources, users, sites and
 * departments, groups by the loan columns, and adds status and site criteria. It then caps the
 * page at 25 rows and returns the query as modified by RelationalAPI.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetLoanRegistryController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(AssetLoanRegistryController.class.getName());

	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		logger.log(Level.FINE, "Fetching select query called for Loan Registry List view.");
		String loanStatus = viewCtx.getRequest().getParameter("loanStatus");
		String site = viewCtx.getRequest().getParameter("site");
		// A request parameter wins over the saved state value, and the result is stored back so
		// that later requests without the parameter keep the same filter.
		if (loanStatus == null) {
			loanStatus = (String) viewCtx.getStateParameter("loanStatus");
		}
		if (loanStatus != null) {
			viewCtx.setStateParameter("loanStatus", loanStatus);
		}
		if (site == null) {
			site = (String) viewCtx.getStateParameter("site");
		}
		if (site != null) {
			viewCtx.setStateParameter("site", site);
		}
		SelectQuery sQuery = getLoanRegistrySQ(loanStatus, site);
		return sQuery;
	}

	public SelectQuery getLoanRegistrySQ(String loanStatus, String site) throws Exception {
		Column resCol;
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Loan"));
		String[] loanId = {"LOANID"};
		String[] userId = {"USERID"};
		// userId holds USERID and user_Id holds USER_ID, so the user joins read SDUser.USERID =
		// AaaUser.USER_ID.
		String[] user_Id = {"USER_ID"};
		String[] createdBy = {"CREATEDBY"};
		String[] orgId = {"ORG_ID"};
		String[] siteId = {"SITEID"};
		String[] deptId = {"DEPTID"};
		String[] resId = {"RESOURCEID"};
		sQuery.addJoin(new Join("Loan", "LoanResources", loanId, loanId, 1));
		sQuery.addJoin(new Join("LoanResources", "Resources", resId, resId, 1));
		sQuery.addJoin(new Join("Loan", "SDUser", userId, userId, 1));
		sQuery.addJoin(new Join("SDUser", "AaaUser", userId, user_Id, 1));
		sQuery.addJoin(new Join("Loan", "SiteDefinition", siteId, siteId, 1));
		sQuery.addJoin(new Join("SiteDefinition", "SDOrganization", siteId, orgId, 1));
		sQuery.addJoin(new Join("Resources", "ResourceLocation", siteId, siteId, 1));
		sQuery.addJoin(new Join("Loan", "DepartmentDefinition", deptId, deptId, 1));
		// The creator is a second SDUser/AaaUser pair, told apart by the aliases createdBy and
		// createdByUser, which the CreatedBy column and the group-by refer to.
		sQuery.addJoin(new Join("Loan", "SDUser", createdBy, userId, "Loan", "createdBy", 1));
		sQuery.addJoin(new Join("SDUser", "AaaUser", userId, user_Id, "createdBy", "createdByUser", 1));
		sQuery.addSelectColumn(Column.getColumn("Loan", "LOANID", "LOANID"));
		sQuery.addSelectColumn(Column.getColumn("Loan", "LOANCUSTOMID", "LOANCUSTOMID"));
		sQuery.addSelectColumn(Column.getColumn("Loan", "LOANID", "LoanNumber"));

		// Resource data is aggregated, not grouped, so each loan stays on one row however many
		// assets it has: AssetNames is the largest name, Count the number of joined resource rows,
		// and Min_EndTime/Max_EndTime the earliest and latest end times.
		resCol=Column.getColumn("Resources", "RESOURCENAME").maximum();
		resCol.setColumnName("RESOURCENAME");
                resCol.setColumnAlias("AssetNames");
		resCol.setTableAlias("Resources");
		sQuery.addSelectColumn(resCol);
		sQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "User"));
		sQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "Department"));
		sQuery.addSelectColumn(Column.getColumn("Loan", "STARTTIME", "LoanStart"));
		sQuery.addSelectColumn(Column.getColumn("Loan", "EXTENDEDTO", "LoanEnd"));
		sQuery.addSelectColumn(Column.getColumn("Loan", "RETURNEDON", "ReturnedOn"));
		sQuery.addSelectColumn(Column.getColumn("createdByUser", "FIRST_NAME", "CreatedBy"));
		sQuery.addSelectColumn(Column.getColumn("Loan", "CREATEDON", "CreatedOn"));
		sQuery.addSelectColumn(Column.getColumn("Loan", "COMMENTS", "Comments"));
		sQuery.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));
		sQuery.addSelectColumn(Column.getColumn("Loan", "STATUS", "Status"));
		resCol=Column.getColumn("Resources", "RESOURCENAME").count();
		resCol.setColumnName("RESOURCENAME");
                resCol.setColumnAlias("Count");
                resCol.setTableAlias("Resources");
                sQuery.addSelectColumn(resCol);
		resCol=Column.getColumn("LoanResources", "ENDTIME").minimum();
		resCol.setColumnName("ENDTIME");
                resCol.setColumnAlias("Min_EndTime");
                resCol.setTableAlias("ENDTIME");
                sQuery.addSelectColumn(resCol);
		resCol=Column.getColumn("LoanResources", "ENDTIME").maximum();
		resCol.setColumnName("ENDTIME");
                resCol.setColumnAlias("Max_EndTime");
                resCol.setTableAlias("ENDTIME");
                sQuery.addSelectColumn(resCol);

		// Every non-aggregated selected column must appear here for the grouped SQL to be valid,
		// so a new display column needs a matching entry.
		List<Column> columns=new ArrayList<Column>(12);
		columns.add(Column.getColumn("Loan", "LOANID"));
		columns.add(Column.getColumn("Loan", "LOANCUSTOMID"));
		columns.add(Column.getColumn("Loan", "STATUS"));
		columns.add(Column.getColumn("Loan", "EXTENDEDTO"));
		columns.add(Column.getColumn("Loan", "RETURNEDON"));
		columns.add(Column.getColumn("Loan", "COMMENTS"));
		columns.add(Column.getColumn("Loan", "CREATEDBY"));
		columns.add(Column.getColumn("Loan", "STARTTIME"));
		columns.add(Column.getColumn("Loan", "CREATEDON"));
		columns.add(Column.getColumn("AaaUser", "FIRST_NAME"));
		columns.add(Column.getColumn("createdByUser", "FIRST_NAME"));
		columns.add(Column.getColumn("SDOrganization", "NAME"));
		columns.add(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sQuery.addGroupByColumns(columns);

		sQuery.addSortColumn(new SortColumn(Column.getColumn("Loan", "LOANID"), true));
		// Default filter: Loan.STATUS tested against "On Loan", and only LoanResources rows whose
		// ISRETURNED is false.
		Criteria cri = new Criteria(Column.getColumn("Loan", "STATUS"), "On Loan", 12);
		cri = cri.and(new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), false, 0));
		// Status "3" replaces the default filter entirely, so closed loans are listed with
		// returned resources too. Status "2" keeps the default and adds a test of EXTENDEDTO
		// against the start of today.
		if ("3".equals(loanStatus)) {
			cri = new Criteria(Column.getColumn("Loan", "STATUS"), "Closed", 0);
		} else if ("2".equals(loanStatus)) {
			// Start of today in the JVM default time zone, with hours, minutes and seconds zeroed
			// and passed as epoch milliseconds.
			Date now = new Date();
			now.setHours(0);
			now.setMinutes(0);
			now.setSeconds(0);
			long todaysTime = now.getTime();
			cri = cri.and(new Criteria(Column.getColumn("Loan", "EXTENDEDTO"), todaysTime, 7));
		}
		// With restricted access, the user's sites bound the result. For example, with sites [3,
		// 5], site "5" filters SITEID = 5. Site null or "-1" maps to 0, which is not in the list,
		// so SITEID is limited to 3 or 5, plus loans without a site when the user has the
		// "Resources not in any site" role.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			java.util.Vector sites = ServiceDeskUtil.getInstance()
					.getSites(ServiceDeskUtil.getInstance().getUserId());
			if (!sites.isEmpty()) {
				Long siteLong=Long.valueOf("0");
				if (site!=null && !"-1".equals(site)) {
					// A non-numeric site throws NumberFormatException.
					siteLong= new Long(site);
				}
				if (sites.contains(siteLong)) {
					cri = cri.and(new Criteria(Column.getColumn("Loan", "SITEID"), site, 0));
				} else if (site!=null && !"-1".equals(site)
						&& ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
					// A specific site outside the user's list, combined with the no-site role,
					// narrows the result to loans with a null SITEID.
					cri = cri.and(new Criteria(Column.getColumn("Loan", "SITEID"), null, 0));
				} else {
					Criteria siteCri = new Criteria(Column.getColumn("Loan", "SITEID"), sites.toArray(), 8);
					if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
						siteCri = siteCri.or(new Criteria(Column.getColumn("Loan", "SITEID"), null, 0));
					}
					cri = cri.and(siteCri);
				}
			}
		} else {
			// Unrestricted users get no site filter for null or "-1", while "0" becomes null so
			// that it matches loans without a site.
			if (site != null && !"-1".equals(site)) {
				if ("0".equals(site)) {
					site = null;
				}
				cri = cri.and(new Criteria(Column.getColumn("Loan", "SITEID"), site, 0));
			}
		}
		sQuery.setCriteria(cri);
		Range range = new Range(1, 25);
		sQuery.setRange(range);
		// The query returned here replaces the built one, and it is what is logged and returned.
		sQuery = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sQuery);
		logger.log(Level.FINE, "SelectQuery framed for fetching For Loan Registry Assets view : {0}",
				RelationalAPI.getInstance().getSelectSQL(sQuery));
		return sQuery;
	}

	public java.lang.String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}
}
