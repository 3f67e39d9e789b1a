/*
 * Builds the list-view query offering assets for a loan, with one row per resource showing its
 * owner, department, site, service tag, asset tag, serial number and barcode.
 * fetchAndCacheSelectQuery resolves productType, product and searchString from the request or
 * saved view state, saves them back, and passes them to getLoanableAssets. That method joins
 * Resources to ownership, location, product, lease and barcode tables. It filters by the loanable
 * flag, the asset type, and either the name search or the product choices, then groups by
 * RESOURCEID. It also adds the user's site limits when access is restricted.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.client.view.web.ViewContext;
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
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoanSelectResourcesController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(LoanSelectResourcesController.class.getName());

	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		logger.log(Level.FINE, "Fetching select query called for Loan Select Resources List view.");
		String productType = viewCtx.getRequest().getParameter("productType");
		if (productType == null) {
			productType = (String) viewCtx.getStateParameter("productType");
		}
		if (productType != null) {
			viewCtx.setStateParameter("productType", productType);
		}
		String product = viewCtx.getRequest().getParameter("product");
		if (product == null) {
			product = (String) viewCtx.getStateParameter("product");
		}
		if (product != null) {
			viewCtx.setStateParameter("product", product);
		}
		String searchString = viewCtx.getRequest().getParameter("searchString");
		// An empty searchString counts as missing and falls back to the saved value, so a blank
		// search box does not clear an earlier search.
		if (searchString == null || "".equals(searchString)) {
			searchString = (String) viewCtx.getStateParameter("searchString");
		}
		if (searchString != null) {
			viewCtx.setStateParameter("searchString", searchString);
		}
		SelectQuery sQuery = getLoanableAssets(productType, product, searchString);
		return sQuery;
	}

	private SelectQuery getLoanableAssets(String productType, String product, String searchString) throws Exception {
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Resources"));
		// userId holds USER_ID and usedId holds USERID, so the owner join reads
		// ResourceOwner.USERID = AaaUser.USER_ID.
		String[] userId = { "USER_ID" };
		String[] deptId = { "DEPTID" };
		String[] usedId = { "USERID" };
		String[] org_Id = { "ORG_ID" };
		String[] barcodeId = { "BARCODEID" };
		String[] siteId = { "SITEID" };
		String[] resourceId = { "RESOURCEID" };
		String[] componentId = { "COMPONENTID" };
		String[] workstationId = { "WORKSTATIONID" };
		String[] componentTypeId = { "COMPONENTTYPEID" };
		String[] resTypeId = { "RESOURCETYPEID" };

		Join ownerJoin = new Join("Resources", "ResourceOwner", resourceId, resourceId, 1);
		sQuery.addJoin(ownerJoin);
		Join locationJoin = new Join("Resources", "ResourceLocation", resourceId, resourceId, 1);
		sQuery.addJoin(locationJoin);
		Join userJoin = new Join("ResourceOwner", "AaaUser", usedId, userId, 1);
		sQuery.addJoin(userJoin);
		Join deptJoin = new Join("ResourceOwner", "DepartmentDefinition", deptId, deptId, 1);
		sQuery.addJoin(deptJoin);
		Join siteJoin = new Join("ResourceLocation", "SiteDefinition", siteId, siteId, 1);
		sQuery.addJoin(siteJoin);
		// Site names come from SDOrganization, whose ORG_ID is matched to SiteDefinition.SITEID.
		Join orgJoin = new Join("SiteDefinition", "SDOrganization", siteId, org_Id, 1);
		sQuery.addJoin(orgJoin);
		// SystemInfo is matched on WORKSTATIONID = RESOURCEID to supply the service tag.
		Join sysInfoJoin = new Join("Resources", "SystemInfo", resourceId, workstationId, 1);
		sQuery.addJoin(sysInfoJoin);
		Join productJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, 1);
		sQuery.addJoin(productJoin);
		Join productTypeJoin = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 1);
		sQuery.addJoin(productTypeJoin);
		Join assetTypeJoin=new Join("ComponentType", "ResourceType",resTypeId, resTypeId, 1);
		sQuery.addJoin(assetTypeJoin);
		Join leaseJoin = new Join("Resources", "ResourceLease", resourceId, resourceId, 1);
		sQuery.addJoin(leaseJoin);
		Join barcodeJoin = new Join("Resources", "Barcodes", barcodeId, barcodeId, 1);
		sQuery.addJoin(barcodeJoin);
		sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME", "RESOURCENAME"));
		sQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "User"));
		sQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "Department"));
		sQuery.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));
		sQuery.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG", "ServiceTag"));
		sQuery.addSelectColumn(Column.getColumn("Resources", "ASSETTAG", "AssetTag"));
		sQuery.addSelectColumn(Column.getColumn("Resources", "SERIALNO", "SerialNumber"));
		sQuery.addSelectColumn(Column.getColumn("Barcodes", "BARCODE", "Barcode"));

		// Grouping on RESOURCEID alone keeps one row per resource even when a joined table holds
		// several rows for it.
		List list = new ArrayList(2);
		list.add(Column.getColumn("Resources", "RESOURCEID"));
		GroupByClause gbc = new GroupByClause(list);
		sQuery.setGroupByClause(gbc);
		sQuery.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCEID"), true));
		// Two tests are always applied: Resources.ISLOANABLE against false, and ResourceType.TYPE
		// against "Asset".
		Criteria criteria = new Criteria(Column.getColumn("Resources", "ISLOANABLE"), false, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 0));
		// The name search applies only when productType and product are both null or "0", and the
		// text is wrapped as "*lap*" for input "lap". If either product filter is set,
		// searchString is ignored: productType "4" with "lap" filters COMPONENTTYPEID by 4 and
		// skips the name match.
		if (searchString != null && !"".equals(searchString) && (productType == null || "0".equals(productType))
				&& (product == null || "0".equals(product))) {
			criteria = criteria.and(new Criteria(Column.getColumn("Resources", "RESOURCENAME"),
					new StringBuilder().append("*").append(searchString).append("*").toString(),
					2, false));
		} else {
			if (productType != null && !"0".equals(productType)) {
				criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),
						productType, 0, false));
			}
			if (product != null && !"0".equals(product)) {
				criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), product,
						0, false));
			}
		}
		sQuery.setCriteria(criteria);
		// Caps the page at 25 rows.
		sQuery.setRange(new Range(0, 25));
		List colsList = sQuery.getSelectColumns();
		Iterator itr = colsList.iterator();
		// Wrap every select column in a MAX aggregate so it fits the GROUP BY on RESOURCEID
		while (itr.hasNext()) {
			Column c = (Column) itr.next();
			sQuery.removeSelectColumn(c);
			Column cc1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(c);
			sQuery.addSelectColumn(cc1);
		}
		// Site limits for the current user are added only under restricted access, once the
		// criteria, grouping and aggregated columns are all in place.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			ServiceDeskUtil.getInstance().addSiteCriteria(sQuery, null, ServiceDeskUtil.getInstance().getUserId());
		}
		// The query returned here replaces the built one, and it is what is logged and returned.
		sQuery = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sQuery);
		logger.log(Level.FINE,
				new StringBuilder().append("Select Loanable Assets Query")
						.append(RelationalAPI.getInstance().getSelectSQL(sQuery)).toString());
		return sQuery;
	}

	public java.lang.String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}
}
