/*
 * Builds the query behind a list of managed software, optionally filtered by compliance type. The
 * base software query gets criteria on the manufacturer ID looked up for the name "Others", on the
 * software type "Managed" and, when the complianceType request attribute is present, on that
 * compliance type. The criteria are combined with AND, and the query is then rewritten by the
 * framework.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to display the Managed Softwares in List View,
 * optionally filtered by compliance type
 */
public class SoftwareListViewControllerForGraph extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(SoftwareListViewControllerForGraph.class.getName());

    /**
     * SelectQuery to retrieve data to be displayed in List View
     */
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.INFO, "Fetching select query called.");
        String complianceType = (String) viewCtx.getRequest().getAttribute("complianceType");
        SelectQuery sq = AssetSelectQueryUtil.getInstance().getSWSelectQuery();
        // The "Others" manufacturer ID is looked up by name on each call.
        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), new SoftwareUtil().getSoftwareManufacturerId("Others"), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", 0));
        // The compliance condition is added only when the request carries the attribute. Without
        // it, every compliance type matches.
        if (complianceType != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("SWComplianceType", "COMPLIANCETYPE"), complianceType, 0));
        }
        sq.setCriteria(criteria);
        logger.log(Level.INFO, "Select Query framed to get sw : {0}", sq);
        // The rewritten query is returned. The getSelectSQL result is discarded, and the query is
        // printed to standard output before and after that call.
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
        System.out.println("qryyyyyyyyy " + qry);
        RelationalAPI.getInstance().getSelectSQL(qry);
        System.out.println("qryyyyyyyyy " + qry);
        return qry;
    }

    public String getTitle(com.adventnet.client.view.web.ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

}
