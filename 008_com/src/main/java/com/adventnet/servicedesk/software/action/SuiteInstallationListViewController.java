/*
 * Builds the suite installation list query from selected software IDs, a site and an optional
 * suite scan rule. On a call without request parameters, values come from view state parameters
 * (softwareCount, software_0 onward, siteId, suiteScanRuleId). Every call writes the values back
 * into that state, so later calls rebuild the same query. Without a scan rule, only the first
 * software ID is used; with one, all IDs and the rule are passed. Results are limited to 25 rows
 * from the start.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SuiteInstallationListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(SuiteInstallationListViewController.class.getName());

    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery sql = null;
        String[] swIds = viewCtx.getRequest().getParameterValues("softwareId");
        String tempSiteId = viewCtx.getRequest().getParameter("siteId");
        String suiteScanRuleId = viewCtx.getRequest().getParameter("suiteScanRuleId");
        // The count only matters when the IDs are rebuilt from state.
        Long softwareCount = 1L;
        // With no softwareId parameter, the IDs are rebuilt from state: softwareCount "2" reads
        // software_0 and software_1. This needs softwareCount to have been saved by an earlier
        // call.
        if (swIds == null) {
            softwareCount = Long.valueOf(viewCtx.getStateParameter("softwareCount").toString());
            swIds = new String[softwareCount.intValue()];
            for (int i = 0; i < softwareCount; i++) {
                swIds[i] = (String) viewCtx.getStateParameter("software_" + i);
            }
        }
        if (tempSiteId == null) {
            tempSiteId = (String) viewCtx.getStateParameter("siteId");
        }
        if (suiteScanRuleId == null) {
            suiteScanRuleId = (String) viewCtx.getStateParameter("suiteScanRuleId");
        }
        Long[] softwareIds = null;
        // A site of -1 is passed and saved when neither the request nor the state supplies one.
        Long siteId = -1L;
        if (swIds != null) {
            softwareIds = new Long[swIds.length];
            int i = 0;
            for (String id : swIds) {
                softwareIds[i++] = Long.valueOf(id);
            }
        }
        if (tempSiteId != null) {
            siteId = Long.valueOf(tempSiteId);
        }
        // Sets the selected softwares values to fetch the details in next page also
        viewCtx.setStateParameter("softwareCount", String.valueOf(swIds.length));
        int i = 0;
        for (String swId : swIds) {
            viewCtx.setStateParameter("software_" + i++, swId);
        }
        //Sets the site values in List View
        viewCtx.setStateParameter("siteId", siteId.toString());
        if (suiteScanRuleId != null) {
            viewCtx.setStateParameter("suiteScanRuleId", suiteScanRuleId.toString());
        }
        // The rule ID is parsed as a long only in the else branch, so a non-numeric rule throws
        // there.
        if (suiteScanRuleId == null) {
            sql = new SoftwareUtil().getSuiteInstallations(softwareIds[0], siteId);
        } else {
            sql = new SoftwareUtil().getSuiteInstallations(softwareIds, siteId, Long.valueOf(suiteScanRuleId));
        }
        // The range starts at index 0 and takes 25 rows.
        sql.setRange(new Range(0, 25));
        logger.log(Level.FINE, "Select Query framed : {0}", RelationalAPI.getInstance().getSelectSQL(sql));

        return (sql);
    }

}
