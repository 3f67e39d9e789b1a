/*
 * Tailors report metadata for the customer-portal edition, always starting from the inherited
 * result and then adding to it. It hides report folders when the Survey or Chat module is off or
 * the user lacks ViewAccounts, adds one alias to the request-metrics parent aliases, and merges
 * extra filters on report folder and report name into the folder query. It also adds account and
 * sub-account columns to the request column map, keyed by localized label.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class SCPReportDataUtil extends MSPReportDataUtil {
	
    
    private static Logger logger = Logger.getLogger(SCPReportDataUtil.class.getName());

   /**
    * The holder class is initialized on the first getInstance call, so the JVM's class
    * initialization creates the single instance lazily and once.
    */
   private static class ObjectHolder {
        public static SCPReportDataUtil instance = new SCPReportDataUtil();
    }

    public static SCPReportDataUtil getInstance() {
        return ObjectHolder.instance;
    }
    
    static SCPReportDataUtil scpReportDataUtil = null;
    
    protected SCPReportDataUtil(){}
    
    @Override
	public List hideReportFoldersBasedOnModules() throws Exception {
    	// Keys are added to the list returned by the parent, so this relies on that list being
    	// mutable.
    	List flist = super.hideReportFoldersBasedOnModules();
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) {
			flist.add("sdp.folder.surveyreports");
		}
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")){
			flist.add("sdp.folder.accountreports");
	    }
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Chat")) {
			flist.add("sdp.report.folder.chat");
		}
    	return flist;
	}

	@Override
	public void handleAllowedParentAliasesForRequestMetricsForMSP(ArrayList<String> allowedAliases) {
    	super.handleAllowedParentAliasesForRequestMetricsForMSP(allowedAliases);
    	allowedAliases.add("sad");
    }

    @Override
    public Criteria modifyCriteriaforReportFolders(Criteria sdpCrit) throws Exception {
        // The parent filter is applied first; the folder and report-name filter is merged after
        // it, and the product filter comes last.
        sdpCrit = super.modifyCriteriaforReportFolders(sdpCrit);
        Criteria criteria = new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"), "sdp.folder.userhistoryreport",1, false);
        criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_Details","REPORT_NAME"),"sdp.inventory.user.history",1));
        sdpCrit = APIFrameworkUtil.mergeCriteria(sdpCrit, criteria);
        sdpCrit = getProductCriteriaForReportItemsQuery(sdpCrit);            
        return sdpCrit;
    }
    
	public Criteria getProductCriteriaForReportItemsQuery(Criteria cri) throws Exception {
		// report.name.OperHrs is always in the list; the two product report names join it only
		// when the Product module is disabled.
		List list = new ArrayList();
		list.add("report.name.OperHrs");
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Product")){
			list.add("sdp.reports.report.product");
			list.add("sdp.reports.report.producttype");
		}    
		return APIFrameworkUtil.mergeCriteria(cri, new Criteria(Column.getColumn("CustomReport_Details", "REPORT_NAME") , list.toArray(), 9,false));
	}

	@Override
	protected void addRequestsColumnsInMap(HashMap<String, String> requestsColumns, SDResourceBundle bnd) {
		super.addRequestsColumnsInMap(requestsColumns, bnd);
		// Keys are localized labels and values are field paths, so if two bundle strings resolve
		// to the same text, the later put replaces the earlier one.
		requestsColumns.put(bnd.getString("sdp.admin.account.accmanager"), "account.account_manager.name");
		requestsColumns.put(bnd.getString("msp.report.industry"), "account.industry.name");
		requestsColumns.put(bnd.getString("msp.report.subaccount"), "subaccount.name");
		requestsColumns.put(bnd.getString("sdp.msp.account.timezone"), "account.timezone.display_name");
		requestsColumns.put(bnd.getString("account.report.inactive.status"), "account.inactive");
	}
	
}
