/*
 * Builds the select query behind the additional field list so that it returns only the attributes
 * of one CI type, chosen through a filter type. The filter type is read from the request
 * parameter, then the request attribute, then the view's state parameter, with User as the
 * default. It is stored back as a state parameter, so later requests for the same view keep it.
 * Under MDH, extra HELPDESKID criteria are added depending on the user's role and the filter type.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This controller class customises the select Query.
 *
 *
 */
public class AdditionalFieldListViewController extends SDTableRetrieverAction 
{
	private static Logger logger = Logger.getLogger(AdditionalFieldListViewController.class.getName());
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
        SelectQuery query =  this.getSelectQuery(customViewId,viewCtx);
        String filterType = "User";
		// The request parameter has priority, then the request attribute set by the add action,
		// then the value saved in the view state.
		if(viewCtx.getRequest().getParameter("filterType")!=null) {
			filterType = viewCtx.getRequest().getParameter("filterType");
        }
		else if(viewCtx.getRequest().getAttribute("filterType")!=null) {
			filterType = (String)viewCtx.getRequest().getAttribute("filterType");
        }
		else if(viewCtx.getStateParameter("filterType")!=null) {
			filterType = (String)viewCtx.getStateParameter("filterType");
		}
		// Saving the choice lets later paging or sorting requests without a filterType still show
		// the same CI type.
		viewCtx.setStateParameter("filterType",filterType);
		
		Long ciTypeId;
		// User and Account are first mapped through getEditedCIType before the id lookup; any
		// other filter type is looked up by name directly.
		if("User".equalsIgnoreCase(filterType) || "Account".equalsIgnoreCase(filterType)){
			ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType(filterType));
		}else {
			ciTypeId = CMDBUtil.getInstance().getCITypeId(filterType);
		}
	    Criteria crit =  new Criteria(Column.getColumn("CITYPEATTRIBUTE", "CITYPEID"), ciTypeId,0);
	    // SDOrgAdmin users get HELPDESKID criteria against null on both CITYPEATTRIBUTE and
	    // Attributes; the people branch uses the same columns with a different comparison and is
	    // reached only for users without that role.
	    if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
	        crit = crit.and(new Criteria(Column.getColumn("CITYPEATTRIBUTE", "HELPDESKID"), null,0));
	        crit = crit.and(new Criteria(Column.getColumn("Attributes", "HELPDESKID"), null,0)); // Criteria to check for def attributes
	    }
	    else if(MDHSettings.getInstance().isMDHSetup() && "people".equalsIgnoreCase(filterType)) {
	        crit = crit.and(new Criteria(Column.getColumn("CITYPEATTRIBUTE", "HELPDESKID"), null,1));
			crit = crit.and(new Criteria(Column.getColumn("Attributes", "HELPDESKID"), null,1)); // Criteria to check for def attributes
	    }
	    query.setCriteria(crit);
	    // The full generated SQL is logged at INFO on every fetch.
	    logger.log(Level.INFO,"THE QUERYYYYYYYYYYCCCC =="+RelationalAPI.getInstance().getSelectSQL(query));
        return query;
    }

}
