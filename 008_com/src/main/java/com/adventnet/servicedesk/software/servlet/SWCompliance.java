/*
 * Recomputes software license compliance for given software ids by running CalculateCompliance
 * steps in a fixed order: allocated details, then the suite scan rule, then overall compliance.
 * Site-wise compliance runs last, and only when at least one site is defined. The site count is
 * the number of SiteDefinition rows.
 */
package com.adventnet.servicedesk.software.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SWCompliance 
{	
	private static Logger logger = Logger.getLogger(SWCompliance.class.getName());
	private static int complianceCalculatedCount=0;

	public void calculateCompliance(Long softwareId) {
	    // Wraps the single id in a one-element array and uses the array version.
	    calculateCompliance(new Long[]{softwareId});
	}
	
	public void calculateCompliance(Long[] softwareIds) {
		
		logger.log(Level.INFO, " SWCompliance's doPost called ... ");
		// An exception in any step skips the steps after it. The exception is printed, not passed
		// to the caller.
		try {
			CalculateCompliance swComplianceUtil = new CalculateCompliance();
            swComplianceUtil.updateAllocatedDetails(softwareIds);
            swComplianceUtil.applySuiteScanRule(softwareIds);//applying suite scan for the given softwares
            swComplianceUtil.updateOverallSoftwareCompliance(softwareIds);
            Integer totalSiteCount = getTotalSiteCount();
            // With zero sites the per-site step is skipped. Otherwise the total count is passed to
            // it.
            if(totalSiteCount > 0) {//Calculate site wise compliance only if sites are present.
                swComplianceUtil.updateSoftwareComplianceForSite(softwareIds, totalSiteCount);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Integer getTotalSiteCount() throws Exception {
	    SelectQuery sitequery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        sitequery.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
        DataObject dObject = DataAccessUtil.getInstance().get(sitequery);
        Integer siteCount=0;
        // When the result has no SiteDefinition table, the count stays 0, which skips per-site
        // compliance.
        if(dObject.containsTable("SiteDefinition")){
            siteCount = dObject.size("SiteDefinition");
        }
        return siteCount;

	}
}
