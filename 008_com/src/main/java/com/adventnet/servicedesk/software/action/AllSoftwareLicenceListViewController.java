/*
 * Builds the select query behind the software license list view. In license-agreement search mode
 * (the request has fromLALicenseSearch), the software and site come from the request or from the
 * view's saved state parameters, and the site is checked for access. Otherwise all licenses are
 * queried with the licenseCategory parameter. Further conditions are then ANDed onto the query's
 * criteria: manufacturer, and an upgrade, downgrade or suite condition chosen by licenseCategory.
 * The range is set, and the query is passed through RelationalAPI.getModifiedQuery before it is
 * returned.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AllSoftwareLicenceListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(AllSoftwareLicenceListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		SelectQuery sqImpl = null;

		if(viewCtx.getRequest().getParameter("fromLALicenseSearch") != null){
			
			Long swId = null;
			Long siteId = null;

			// A request coming from the search filter clears the saved software and site. A new
			// search then does not reuse values left from an earlier request on the same view.
			if(viewCtx.getRequest().getParameter("fromSearchFilter") != null){
				viewCtx.setStateParameter("swId", null);
				viewCtx.setStateParameter("siteId", null);
			}

			// A request parameter takes precedence over the saved state. Whichever value wins is
			// written back to state, so later requests on the view that omit the parameter still
			// use it.
			if(viewCtx.getRequest().getParameter("softwareId") != null){
				swId = new Long(viewCtx.getRequest().getParameter("softwareId"));
			}
			if(swId == null && viewCtx.getStateParameter("swId") != null){
				swId = new Long(viewCtx.getStateParameter("swId").toString());
			}
			if(swId != null){
				viewCtx.setStateParameter("swId", swId.toString());
			}

			if(viewCtx.getRequest().getParameter("siteId") != null){
				siteId = new Long(viewCtx.getRequest().getParameter("siteId"));
			}
			if(siteId == null && viewCtx.getStateParameter("siteId") != null){
				siteId = new Long(viewCtx.getStateParameter("siteId").toString());
			}
			// The site is checked whether it came from the request or from state. A site the user
			// cannot access aborts the query with an exception instead of returning rows.
			if(siteId != null){
				if(! SoftwareUtil.getInstance().isUserCanAccessSite(siteId)){
					throw new Exception("SITE_CHECK_FAILED");
				}
				viewCtx.setStateParameter("siteId", siteId.toString());
			}
			
			sqImpl = 
				AssetSelectQueryUtil.getInstance().searchAllLicensesForSoftware(swId,siteId);
			logger.log(Level.FINE, "Select Query framed to get sw licences: {0}", RelationalAPI.getInstance().getSelectSQL(sqImpl));
		}
		else{
			sqImpl = 
				AssetSelectQueryUtil.getInstance().getAllLicensesForSoftware(null,null,viewCtx.getRequest().getParameter("licenseCategory"));

		}
		Long swManufacturerId =null;
		if(viewCtx.getRequest().getParameter("softwareManufacturer")!=null){
			swManufacturerId = new Long(viewCtx.getRequest().getParameter("softwareManufacturer"));
		}
		// Only a positive manufacturer id adds a filter. The condition is ANDed onto any existing
		// criteria, or becomes the criteria if there is none.
		if(swManufacturerId!=null && swManufacturerId>0){ // No I18N
			Criteria cri = sqImpl.getCriteria();
			if(cri!=null){
				cri = cri.and(Column.getColumn("SoftwareList","SWMANUFACTURERID"),swManufacturerId,0); //No I18N
			}
			else{
				cri = new Criteria(Column.getColumn("SoftwareList","SWMANUFACTURERID"),swManufacturerId,0); //No I18N
			}
			// These extra conditions apply only in search mode and only when a manufacturer filter
			// was given. They are a condition on LAAssociation.AGREEMENTID against null and, for a
			// non-blank addedlicenses value such as "12,15", a condition on
			// SoftwareLicenses.RESOURCEID against the split values ["12","15"].
			if(viewCtx.getRequest().getParameter("fromLALicenseSearch") != null){

				cri = cri.and(Column.getColumn("LAAssociation", "AGREEMENTID"), null, 0);
				String addedlicenses = viewCtx.getRequest().getParameter("addedlicenses");
				if(addedlicenses != null && ! addedlicenses.trim().equals("")){
					String[] tmp = addedlicenses.split(",");
					cri = cri.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), tmp, 9);
				}
			}

			sqImpl.setCriteria(cri);
		}
		String licenseCategory = viewCtx.getRequest().getParameter("licenseCategory");
		// An "upgrade" or "downgrade" category requires the matching boolean flag on
		// SoftwareLicenses to be TRUE. Other category values either take the suite branch or leave
		// the criteria unchanged here.
		if("upgrade".equals(licenseCategory)){ //No I18N
			Criteria cri = sqImpl.getCriteria();
			if(cri!=null){
				cri = cri.and(Column.getColumn("SoftwareLicenses","ISUPGRADELICENSE"),Boolean.TRUE,0); //No I18N
			}
			else{
				cri = new Criteria(Column.getColumn("SoftwareLicenses","ISUPGRADELICENSE"),Boolean.TRUE,0); //No I18N
			}
			sqImpl.setCriteria(cri);
		}
		else if("downgrade".equals(licenseCategory)){ //No I18N
			Criteria cri = sqImpl.getCriteria();
			if(cri!=null){
				cri = cri.and(Column.getColumn("SoftwareLicenses","ISDOWNGRADELICENSE"),Boolean.TRUE,0); // No I18N
			}
			else{
				cri = new Criteria(Column.getColumn("SoftwareLicenses","ISDOWNGRADELICENSE"),Boolean.TRUE,0); //No I18N
			}
			sqImpl.setCriteria(cri);
		}
		else if("suite".equals(licenseCategory)){ //No I18N
			DataObject dObj = new SoftwareUtil().getSuiteSoftwares(null);
			ArrayList suites = null;
			if(dObj.containsTable("SuiteSoftwares")){ //No I18N
				Row row = null;
				suites = new ArrayList(dObj.size("SuiteSoftwares")); //No I18N
				Iterator it = dObj.getRows("SuiteSoftwares"); //No I18N
				while(it.hasNext()){
					row =(Row) it.next();
					suites.add(row.get("SOFTWAREID"));
				}
			}
			else{
				suites = new ArrayList(1);
			}
			Criteria cri = sqImpl.getCriteria();
			if(cri!=null){
				cri = cri.and(Column.getColumn("SoftwareList","SOFTWAREID"),Long.valueOf(-1),0); //No I18N
			}
			else{
				cri = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),Long.valueOf(-1),0); //No I18N
			}
			sqImpl.setCriteria(cri);
		}
		
		// Limits the query to rows starting at 1, 25 rows long.
		Range range = new Range(1, 25);
		sqImpl.setRange(range);
		logger.log(Level.FINE, "Select Query framed to get sw licences: {0}", sqImpl);
		// The query returned to the view is the one produced by getModifiedQuery, not sqImpl
		// itself.
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
		return qry;
	}

	/**
	 * Uses the product name as the view title.
	 */
	public String getTitle(ViewContext vc)
    {
		return SDDataManager.getInstance().getProductName();
    }

}
