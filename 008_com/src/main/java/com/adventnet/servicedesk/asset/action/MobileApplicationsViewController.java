/*
 * Supplies the query behind a list view of the applications installed on one mobile device.
 * fetchAndCacheSelectQuery finds the device id and stores it as a view state parameter so later
 * requests on the same view reuse it. It then builds a query joining MobileDevices through
 * MobileAppInfo to MobileApplications and returns it after RelationalAPI's query modification.
 * setRange drops paging for print preview and otherwise defers to the base class.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.ClientException;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MobileApplicationsViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(MobileApplicationsViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
        if (forwardedFrom == null) {
            forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
        }
        HttpServletRequest request = viewCtx.getRequest();
        String isPrintPreview = (String) request.getAttribute("isPrintPreview");
        if (isPrintPreview == null) {
            isPrintPreview = request.getParameter("isPrintPreview");
        }

        Long wsId = null;
        // The device id is looked up in this order: state parameter wsId, request attribute
        // wsIdStr, request attribute wsId; the first non-null value wins.
        String wsIdStr = (String) viewCtx.getStateParameter("wsId");
        if (wsIdStr == null) {
            wsIdStr = (String) viewCtx.getRequest().getAttribute("wsIdStr");
        }
        if (wsIdStr == null) {
            wsIdStr = (String) viewCtx.getRequest().getAttribute("wsId");
        }

        // Storing the id as a state parameter keeps it for later requests on this view that carry
        // no attribute. A non-numeric string makes the Long constructor throw. If no id is found,
        // wsId stays null and the criteria compares RESOURCEID with null.
        if (wsIdStr != null) {
            wsId = new Long(wsIdStr);
            viewCtx.setStateParameter("wsId", wsIdStr);
        }

        SelectQuery sqImpl = getSelectQuery(wsId);
        logger.log(Level.INFO, "Select Query framed to get sw : {0}", sqImpl);

        // The query returned is the one produced by getModifiedQuery, not sqImpl itself.
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        RelationalAPI.getInstance().getSelectSQL(qry);

        return qry;
    }

    /**
     * Each result row pairs an application with its record for this device: name, version,
     * identifier and bundle size come from MobileApplications, and dynamic size comes from
     * MobileAppInfo.
     */
    private SelectQuery getSelectQuery(Long resourceId) throws Exception {

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("MobileDevices"));

        String[] rId = { "RESOURCEID" };
        Join mobileDevicesJoin = new Join("MobileDevices", "MobileAppInfo", rId, rId, 1);
        sqImpl.addJoin(mobileDevicesJoin);

        String[] appId = { "APPID" };
        Join mobileApplicationsJoin = new Join("MobileAppInfo", "MobileApplications", appId, appId, 1);
        sqImpl.addJoin(mobileApplicationsJoin);

        Criteria criteria = new Criteria(Column.getColumn("MobileDevices", "RESOURCEID"), resourceId, 0);
        sqImpl.setCriteria(criteria);

        sqImpl.addSelectColumn(Column.getColumn("MobileApplications", "APPNAME", "Application_Name"));
        sqImpl.addSelectColumn(Column.getColumn("MobileApplications", "APPVERSION", "Version"));
        sqImpl.addSelectColumn(Column.getColumn("MobileApplications", "IDENTIFIER", "Identifier"));
        sqImpl.addSelectColumn(Column.getColumn("MobileApplications", "BUNDLESIZE", "Bundle_Size"));
        sqImpl.addSelectColumn(Column.getColumn("MobileAppInfo", "DYNAMICSIZE", "Dynamic_Size"));

        return sqImpl;
    }

    /**
     * The title is the product name, whatever device is shown.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

    @Override
    public void setRange(SelectQuery sqImpl, ViewContext viewCtx) throws DataAccessException, ClientException {
        HttpServletRequest request = viewCtx.getRequest();
        String isPrintPreview = (String) request.getAttribute("isPrintPreview");
        if (isPrintPreview == null) {
            isPrintPreview = request.getParameter("isPrintPreview");
        }
        // Only the exact string "true" disables paging. The request attribute takes precedence,
        // and the parameter is read only when the attribute is absent.
        if (isPrintPreview != null && isPrintPreview.equals("true")) {
            // Print preview lists all rows
            Range fullRange = new Range(0, -1);
            sqImpl.setRange(fullRange);
        }
        else {
            super.setRange(sqImpl, viewCtx);
        }
    }
}
