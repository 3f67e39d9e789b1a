/*
 * Builds the database query behind the asset loan list views, choosing between a list of loanable
 * assets and a list of loaned or overdue loans. fetchAndCacheSelectQuery works out the asset type
 * and four filter values from the request or, failing that, from the view's saved state. It saves
 * any values it finds back into that state and turns them into one Criteria through
 * getFilterCriteria. It then hands that Criteria to one of two query builders. Both builders start
 * from the Resources table, add joins and aliased columns, sort by resource name, set a fixed row
 * range, and narrow the query by site when access is restricted.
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
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetLoanListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(AssetLoanListViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.FINE, "Fetching select query called for Loan assets List view.");
        // The asset type is looked up in three places: request attribute, then request parameter,
        // then saved state parameter. The first non-null value wins, and it is stored back so a
        // later request that omits it still gets the same view.
        String assetType = (String) viewCtx.getRequest().getAttribute("assetType");
        if (assetType == null) {
            assetType = (String) viewCtx.getRequest().getParameter("assetType");
        }
        if (assetType == null) {
            assetType = (String) viewCtx.getStateParameter("assetType");
        }
        if (assetType != null) {
            viewCtx.setStateParameter("assetType", assetType);
        }
        // The four filters are read only from request parameters, never from request attributes,
        // before falling back to state.
        String expireIn = viewCtx.getRequest().getParameter("expireIn");
        String productType = viewCtx.getRequest().getParameter("productType");
        String product = viewCtx.getRequest().getParameter("product");
        String site = viewCtx.getRequest().getParameter("site");

        // State keys are prefixed with the asset type so each asset view keeps its own filters,
        // for example "LoanedAssets_expireIn". With a null asset type, string concatenation makes
        // the key "null_expireIn".
        if (expireIn == null) {
            expireIn = (String) viewCtx.getStateParameter(assetType + "_expireIn");
        }
        if (expireIn != null) {
            viewCtx.setStateParameter(assetType + "_expireIn", expireIn);
        }

        if (productType == null) {
            productType = (String) viewCtx.getStateParameter(assetType + "_productType");
        }
        if (productType != null) {
            viewCtx.setStateParameter(assetType + "_productType", productType);
        }
        if (product == null) {
            product = (String) viewCtx.getStateParameter(assetType + "_product");
        }
        if (product != null) {
            viewCtx.setStateParameter(assetType + "_product", product);
        }
        if (site == null) {
            site = (String) viewCtx.getStateParameter(assetType + "_site");
        }
        if (site != null) {
            viewCtx.setStateParameter(assetType + "_site", site);
        }
        SelectQuery sQuery = null;
        // The Criteria may come back null when no filter and no asset type apply, and it is passed
        // on unchanged in that case.
        Criteria criteria = getFilterCriteria(assetType, expireIn, productType, product, site);
        // Only the exact value "LoanableAssets" selects the loanable query; every other value,
        // null included, gets the loan query.
        if ("LoanableAssets".equals(assetType)) {
            sQuery = getLoanableListViewSQ(criteria);
        } else {
            sQuery = getLoanListViewSQ(criteria);
        }
        
        return sQuery;
    }

    /**
     * The filters are joined with AND in a fixed order: product type, product, site, then the
     * asset-type condition. A product type or product of "0" adds no condition, and the method
     * returns null when nothing was added.
     */
    private Criteria getFilterCriteria(String assetType, String expireIn, String productType, String product, String site) throws Exception {
        Criteria criteria = null;
        if (productType != null && !"0".equals(productType)) {
            criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productType, 0);
        }
        if (product != null && !"0".equals(product)) {
            Criteria productCri = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), product, 0);
            if (criteria != null) {
                criteria = criteria.and(productCri);
            } else {
                criteria = productCri;
            }
        }
        // A site of "-1" adds no site condition. A site of "0" is turned into null, so SITEID is
        // compared against null instead of a site id.
        if (site != null && !"-1".equals(site)) {
            // Site "0" selects assets without a site
            if ("0".equals(site)) {
                site = null;
            }
            Criteria siteCri = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), site, 0);
            if (criteria != null) {
                criteria = criteria.and(siteCri);
            } else {
                criteria = siteCri;
            }
        }
        // An expireIn of "1" takes the bounds of the current week and "2" those of the current
        // month. Any other value, null included, leaves expireTo null, so no end-date bound is
        // added. Only the "date2" entry of the returned table is used, as the upper bound.
        Long expireTo = null;
        Hashtable dateObj = null;
        if ("1".equals(expireIn)) { // No I18N

            dateObj = com.adventnet.servicedesk.common.DateTime.determine_From_To_Times("this_week");
        } else if ("2".equals(expireIn)) { // No I18N

            dateObj = com.adventnet.servicedesk.common.DateTime.determine_From_To_Times("this_month");
        }
        if (dateObj != null) {
            expireTo = (Long) dateObj.get("date2");
        }
        if (assetType != null) {
            Criteria assetTypeCri = null;
            // For loaned assets, the base condition requires a loan row that is not returned and a
            // Loan status of "On Loan". The OR then adds rows where the ResourceLease end time is
            // compared against null and the LoanResources resource id is null, so leases with no
            // matching LoanResources row can also appear.
            if ("LoanedAssets".equals(assetType)) {
                assetTypeCri = new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), false, 0);

                assetTypeCri = assetTypeCri.and(new Criteria(Column.getColumn("Loan", "STATUS"), "On Loan", 0));
                Criteria resCri = new Criteria(Column.getColumn("ResourceLease", "ENDTIME"), null, 1);
                resCri = resCri.and(new Criteria(Column.getColumn("LoanResources", "RESOURCEID"), null, 0));
                assetTypeCri = assetTypeCri.or(resCri);

            }
            if ("LoanExpiredAssets".equals(assetType)) {
                assetTypeCri = new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), false, 0);

                assetTypeCri = assetTypeCri.and(new Criteria(Column.getColumn("Loan", "STATUS"), "On Loan", 0));
                // Hours, minutes and seconds are zeroed so the cutoff is taken from the start of
                // the current day in the default time zone rather than the current time of day.
                Date now = new Date();
                now.setHours(0);
                now.setMinutes(0);
                now.setSeconds(0);
                Long today = now.getTime();
                // Overdue loans compare both the loan row's end time and, in the OR branch, the
                // lease end time against the same start-of-today value.
                assetTypeCri = assetTypeCri.and(new Criteria(Column.getColumn("LoanResources", "ENDTIME"), today, 7));
                Criteria resCri = new Criteria(Column.getColumn("ResourceLease", "ENDTIME"), today, 7);
                resCri = resCri.and(new Criteria(Column.getColumn("LoanResources", "RESOURCEID"), null, 0));
                assetTypeCri = assetTypeCri.or(resCri);
            }
            // The loanable view replaces any condition with a single ISLOANABLE true test; it does
            // not look at loan or lease state.
            if ("LoanableAssets".equals(assetType)) {
                assetTypeCri = new Criteria(Column.getColumn("Resources", "ISLOANABLE"), true, 0);
            }
            // The expiry bound from the week or month range is ANDed onto the asset-type condition
            // and is compared against LoanResources.ENDTIME.
            if (expireTo != null) {
                assetTypeCri = assetTypeCri.and(new Criteria(Column.getColumn("LoanResources", "ENDTIME"), expireTo, 6));
            }

            if (criteria != null) {
                criteria = criteria.and(assetTypeCri);
            } else {
                criteria = assetTypeCri;
            }
        }

        return criteria;
    }

    /**
     * Lists loanable assets with owner, department, product, site, barcode, current lease times
     * and loan frequency figures. User and department come from the resource owner, and the site
     * comes from the resource location.
     */
    public SelectQuery getLoanableListViewSQ(Criteria criteria) throws Exception {

        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Resources"));

        String[] userId = {"USERID"};
        String[] user_Id = {"USER_ID"};
        String[] orgId = {"ORG_ID"};
        String[] siteId = {"SITEID"};
        String[] barcodeId ={"BARCODEID"};
        String[] resourceId ={"RESOURCEID"};
        String[] deptId ={"DEPTID"};
        String[] componentId ={"COMPONENTID"};
        String[] componentTypeId ={"COMPONENTTYPEID"};

        sQuery.addJoin(new Join("Resources", "ResourceOwner", resourceId, resourceId, 1));
        sQuery.addJoin(new Join("Resources", "ResourceLease", resourceId, resourceId, 1));
        sQuery.addJoin(new Join("ResourceOwner", "SDUser", userId, userId, 1));
        // SDUser.USERID links to AaaUser.USER_ID; the column names differ, which is why two
        // separate arrays are used.
        sQuery.addJoin(new Join("SDUser", "AaaUser", userId, user_Id, 1));
        sQuery.addJoin(new Join("ResourceOwner", "DepartmentDefinition", deptId, deptId, 1));
        sQuery.addJoin(new Join("Resources", "ComponentDefinition", componentId, componentId, 1));
        sQuery.addJoin(new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 1));
        sQuery.addJoin(new Join("Resources", "ResourceLocation", resourceId, resourceId, 1));
        sQuery.addJoin(new Join("ResourceLocation", "SiteDefinition", siteId, siteId, 1));
        // SiteDefinition.SITEID is matched against SDOrganization.ORG_ID to reach the site's
        // display name.
        sQuery.addJoin(new Join("SiteDefinition", "SDOrganization", siteId, orgId, 1));
        sQuery.addJoin(new Join("Resources", "Barcodes", barcodeId, barcodeId, 1));
        sQuery.addJoin(new Join("Resources", "LoanFrequency", resourceId, resourceId, 1));

        sQuery.addSelectColumn(Column.getColumn("Resources", "CIID", "CI_CIID"));
        sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID", "RESOURCEID"));
        sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME", "CINAME"));
        sQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "User"));
        // RESOURCEID is selected twice, under the aliases RESOURCEID and WORKSTATIONID, so both
        // column names exist in the result.
        sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID", "WORKSTATIONID"));
        sQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "Department"));
        sQuery.addSelectColumn(Column.getColumn("Barcodes", "BARCODE", "Barcode"));
        sQuery.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME", "ProductTypeName"));
        sQuery.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME", "ProductName"));
        sQuery.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));
        sQuery.addSelectColumn(Column.getColumn("ResourceLease", "STARTTIME", "LoanStart"));
        sQuery.addSelectColumn(Column.getColumn("ResourceLease", "ENDTIME", "LoanEnd"));
        sQuery.addSelectColumn(Column.getColumn("LoanFrequency", "LOANFREQUENCY", "LoanFrequency"));
        sQuery.addSelectColumn(Column.getColumn("LoanFrequency", "DAYSLOANED", "DaysLoaned"));

        // Rows are sorted by resource name, with the flag set to true.
        sQuery.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        sQuery.setCriteria(criteria);
        // Every query begins with the same fixed Range(1, 25) window.
        Range range = new Range(1, 25);
        sQuery.setRange(range);

        // Under restricted access, addSiteCriteria is given the current user's id and narrows the
        // query to that user's sites.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(sQuery, null, ServiceDeskUtil.getInstance().getUserId());
        }
        // getSelectSQL is built as a log argument on every call, even when FINE logging is off.
        logger.log(Level.FINE, "SelectQuery framed for fetching For Loan Assets view : {0}", RelationalAPI.getInstance().getSelectSQL(sQuery)); //No I18N
        return sQuery;
    }

    /**
     * Lists resources together with their loan records. Unlike the loanable query, the user,
     * department and site come from the Loan row rather than from the resource owner and location.
     */
    public SelectQuery getLoanListViewSQ(Criteria criteria) throws Exception {
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Resources"));

        String[] loanId = {"LOANID"};
        String[] userId = {"USERID"};
        String[] user_Id = {"USER_ID"};
        String[] orgId = {"ORG_ID"};
        String[] siteId = {"SITEID"};
        String[] barcodeId = {"BARCODEID"};
        String[] resourceId = {"RESOURCEID"};
        String[] deptId = {"DEPTID"};
        String[] componentId = {"COMPONENTID"};
        String[] componentTypeId = {"COMPONENTTYPEID"};

        sQuery.addJoin(new Join("Resources", "ResourceLease", resourceId, resourceId, 1));
        sQuery.addJoin(new Join("Resources", "LoanResources", resourceId, resourceId, 1));
        // Loan is reached only through LoanResources. The ISRETURNED, STATUS and ENDTIME
        // conditions built in getFilterCriteria depend on these two joins.
        sQuery.addJoin(new Join("LoanResources", "Loan", loanId, loanId, 1));


        sQuery.addJoin(new Join("Loan", "SDUser", userId, userId, 1));
        sQuery.addJoin(new Join("SDUser", "AaaUser", userId, user_Id, 1));
        sQuery.addJoin(new Join("Loan", "DepartmentDefinition", deptId, deptId, 1));
        sQuery.addJoin(new Join("Resources", "ComponentDefinition", componentId, componentId, 1));
        sQuery.addJoin(new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 1));
        sQuery.addJoin(new Join("Loan", "SiteDefinition", siteId, siteId, 1));
        sQuery.addJoin(new Join("SiteDefinition", "SDOrganization", siteId, orgId, 1));
        // ResourceLocation is joined here, but no column from it is selected in this query.
        sQuery.addJoin(new Join("Resources", "ResourceLocation", resourceId, resourceId, 1));
        sQuery.addJoin(new Join("Resources", "Barcodes", barcodeId, barcodeId, 1));
        sQuery.addJoin(new Join("Resources", "LoanFrequency", resourceId, resourceId, 1));

        sQuery.addSelectColumn(Column.getColumn("Resources", "CIID", "CI_CIID"));
        sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME", "CINAME"));
        sQuery.addSelectColumn(Column.getColumn("Loan", "LOANID", "LOANID"));
 		sQuery.addSelectColumn(Column.getColumn("Loan", "LOANCUSTOMID", "LOANCUSTOMID"));
        sQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "User"));
        sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID", "WORKSTATIONID"));
        sQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "Department"));
        sQuery.addSelectColumn(Column.getColumn("LoanResources", "COMMENTS", "Comments"));
        sQuery.addSelectColumn(Column.getColumn("Barcodes", "BARCODE", "Barcode"));
        sQuery.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME", "ProductTypeName"));
        sQuery.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME", "ProductName"));
        sQuery.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));
        sQuery.addSelectColumn(Column.getColumn("ResourceLease", "STARTTIME", "LoanStart"));
        sQuery.addSelectColumn(Column.getColumn("ResourceLease", "ENDTIME", "LoanEnd"));
        sQuery.addSelectColumn(Column.getColumn("LoanResources", "LOANID", "LOANID"));
        // AaaUser.USER_ID is exposed under the alias USERID next to the user's first name.
        sQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "USERID"));

        sQuery.setCriteria(criteria);
        sQuery.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        Range range = new Range(1, 25);
        sQuery.setRange(range);

        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(sQuery, null, ServiceDeskUtil.getInstance().getUserId());
        }
        logger.log(Level.FINE, "SelectQuery framed for fetching For Loan Assets view : {0}", RelationalAPI.getInstance().getSelectSQL(sQuery)); //No I18N
        return sQuery;
    }

    /**
     * The title ignores the view context and always returns the product name from SDDataManager.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

}
