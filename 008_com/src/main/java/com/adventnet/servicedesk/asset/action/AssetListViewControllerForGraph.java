/*
 * Builds the database query behind an asset list opened from a graph, choosing it from a "type"
 * and a "criteria" value. Each value is read from the request first and otherwise from the view's
 * saved state, then stored back into state so later loads of the same view keep it. Only the
 * criteria "SiteNotKnown" and "RegionNotKnown" produce a query, which AssetListViewController
 * builds; any other or absent criteria returns null.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetListViewControllerForGraph extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(WorkstationListViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.INFO, "Fetching select query called.");
        String type = (String) viewCtx.getRequest().getAttribute("type");
        if (type == null) {
            type = (String) viewCtx.getStateParameter("type");
        }
        // Writing back only when non-null keeps an earlier saved value rather than clearing it.
        if (type != null) {
            viewCtx.setStateParameter("type", type);
        }
        System.out.println("type " + type);

        SelectQuery sql = null;
        String criteria = (String) viewCtx.getRequest().getAttribute("criteria");
        if (criteria == null) {
            criteria = (String) viewCtx.getStateParameter("criteria");
        }
        if (criteria != null) {
            viewCtx.setStateParameter("criteria", criteria);
        }
        System.out.println("criteria " + criteria);
        // With a null or unrecognised criteria, sql stays null and is returned as is.
        if (criteria != null) {
            if ((criteria.equals("SiteNotKnown"))) {//no I18N
                // Compares SITEID against null with comparator 0, narrowing the list by site.
                Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), null, 0);
                sql = getSelectQuery(c, type);
            } else if ((criteria.equals("RegionNotKnown"))) {//no I18N
                Criteria c = new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), null, 0);
                sql = getSelectQuery(c, type);
            }
        }
        return sql;
    }

    private SelectQuery getSelectQuery(Criteria criteria, String type) throws Exception {
        logger.log(Level.INFO, "Before getting SelectQuery");
        System.out.println("criteriaaaaaaaa " + criteria);
        SelectQueryUtil.getInstance();
        // The type may be null here if neither request nor state supplied it.
        SelectQuery sq = new AssetListViewController().getSelectQueryForGraph(criteria, type, null);
        return sq;
    }

    /**
     * The title is the product name, whatever the type or criteria.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

}
