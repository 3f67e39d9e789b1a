/*
 * Builds the software list query from filters carried either as request attributes or as view
 * state parameters saved by an earlier call. Each filter found is written back into the state, so
 * later calls on the same view without the attributes reuse it. A forwardedFrom value takes
 * precedence and drops the other filters. Otherwise type, compliance type, site and manufacturer
 * are passed together. The query is then rewritten with getModifiedQuery before being returned.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to display the Software in List View.
 */
public class SoftwareListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(SoftwareListViewController.class.getName());
    private ArrayList pkValues = null;
    /**
     * Overwritten on every call, so these hold the manufacturer and site of the most recently
     * built query.
     */
    private Long softwareManufacturer = null;
    private Long site = null;
    private ArrayList filterSoftwares = null;

    /**
     * This Method gets the individual parameters from request and pass the
     * parameters to getSoftwareSelectQuery method in SoftwareUtil
     */
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
        // A request attribute wins over the saved state value.
        if (forwardedFrom == null) {
            forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
        }
        SelectQuery sq = null;
        // Only forwardedFrom is passed here, and manufacturer and site are cleared. Any saved
        // manufacturer, site or type state parameters are left in the view state but not read in
        // this branch.
        if (forwardedFrom != null) {
            viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
            sq = new SoftwareUtil().getSoftwareSelectQuery(null, forwardedFrom, null, null, null);
            softwareManufacturer = null;
            site = null;
            logger.log(Level.INFO, "forwarded from : {0}", forwardedFrom);
        } else {
            if (viewCtx.getRequest().getAttribute("softwareManufacturer") != null) {
                // The request attribute must already be a Long, while the state copy is stored as
                // a string and parsed back.
                softwareManufacturer = (Long) viewCtx.getRequest().getAttribute("softwareManufacturer");
            } else {
                softwareManufacturer = null;
            }
            if (softwareManufacturer == null) {
                if (viewCtx.getStateParameter("softwareManufacturer") != null) {
                    softwareManufacturer = new Long(viewCtx.getStateParameter("softwareManufacturer").toString());
                }
            }
            if (softwareManufacturer != null) {
                viewCtx.setStateParameter("softwareManufacturer", softwareManufacturer.toString());
            }
            if (viewCtx.getRequest().getAttribute("siteId") != null) {
                site = (Long) viewCtx.getRequest().getAttribute("siteId");
            } else {
                site = null;
            }
            if (site == null) {
                if (viewCtx.getStateParameter("siteId") != null) {
                    site = new Long(viewCtx.getStateParameter("siteId").toString());
                }
            }
            if (site != null) {
                viewCtx.setStateParameter("siteId", site.toString());
            }
            // SwType and SWCompType arrive as strings and are parsed with new Long, so "3" becomes
            // 3L and a non-numeric value throws NumberFormatException.
            String swType = (String) viewCtx.getRequest().getAttribute("SwType");
            Long swTypeId = null;
            Long swComplianceTypeId = null;
            if (swType == null) {
                swType = (String) viewCtx.getStateParameter("SwType");
            }
            if (swType != null) {
                viewCtx.setStateParameter("SwType", swType);
                swTypeId = new Long(swType);
            }
            String swCompType = (String) viewCtx.getRequest().getAttribute("SWCompType");
            if (swCompType == null) {
                swCompType = (String) viewCtx.getStateParameter("SWCompType");
            }
            if (swCompType != null) {
                swComplianceTypeId = new Long(swCompType);
                viewCtx.setStateParameter("SWCompType", swCompType);
            }
            // The arguments are type, forwardedFrom (null here), compliance type, site and
            // manufacturer. Any filter absent from both the request and the state is passed as
            // null.
            sq = new SoftwareUtil().getSoftwareSelectQuery(swTypeId, null, swComplianceTypeId, site, softwareManufacturer);
            logger.log(Level.INFO, "swType : {0}", swType);
        }

        System.out.println("->>Select Query framed to get sw : " + RelationalAPI.getInstance().getSelectSQL(sq));
        // The rewritten query from getModifiedQuery is the one returned. The SQL string produced
        // on the next line is discarded.
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
        RelationalAPI.getInstance().getSelectSQL(qry);
        return qry;
    }

    public String getTitle(com.adventnet.client.view.web.ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
