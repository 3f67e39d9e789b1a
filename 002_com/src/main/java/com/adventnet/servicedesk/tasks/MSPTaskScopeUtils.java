/*
 * Narrows which tasks and report subqueries the current user sees, on top of the inherited
 * TaskScopeUtils rules. getInstance lazily builds one shared instance and, on that same first
 * call, fetches the MessageUtil instance. getScopeCriteriaForUser skips scoping for SDAdmin users
 * and otherwise widens the inherited criteria with a general-module clause.
 * getDerivedColumnForModuleReports rebuilds the inherited report subquery through the report
 * designer unless an SCP license is active.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.reports.utils.MSPCustomReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPTaskScopeUtils extends TaskScopeUtils {

    private static Logger logger = Logger.getLogger(MSPTaskScopeUtils.class.getName());
	/**
	 * Shared instance, created only inside getInstance.
	 */
	private static MSPTaskScopeUtils mspTaskScopeUtils = null;
	private static MessageUtil messageUtil=null;

	/**
	 * Synchronized on the class so that concurrent first calls still create a single instance and
	 * assign messageUtil once.
	 */
	public static synchronized MSPTaskScopeUtils getInstance() {
        if (mspTaskScopeUtils == null) {
        	mspTaskScopeUtils = new MSPTaskScopeUtils();
        	messageUtil=MessageUtil.getInstance();
        }

        return mspTaskScopeUtils;
    }

	@Override
	public Criteria getScopeCriteriaForUser() throws Exception {
		// SDAdmin users get null back before the inherited criteria is ever built.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			return null;
		}
		Criteria mspScopeCriteria = super.getScopeCriteriaForUser();

        // A null from the parent stays null, so no general-module clause is added and null is
        // logged.
        if(mspScopeCriteria != null) {
			// Tasks of the general module stay visible in addition to the user's scope
			Criteria generalCrit = new Criteria(Column.getColumn("TaskDetails","MODULE"),"general",2);
			mspScopeCriteria = mspScopeCriteria.or(generalCrit);
		}

        logger.log(Level.FINE,"User scope criteria"+ mspScopeCriteria);
        return mspScopeCriteria;
	}

   @Override
   public DerivedColumn getDerivedColumnForModuleReports(String[] entityTableDetails, String baseTable, String module) throws Exception{
		DerivedColumn dc = super.getDerivedColumnForModuleReports(entityTableDetails, baseTable,module);

		// Only a non-null parent column is rewritten, and only without an SCP license; otherwise
		// the parent's result is returned unchanged.
		if(dc!=null && !ServiceDeskUtil.isSCPLicense()) {
			SelectQueryImpl query =(SelectQueryImpl)dc.getSubQuery();
			// The designer is looked up for the current user with the servlet request held in
			// MSPThreadLocal's map under key "15".
			MSPCustomReportDesigner crd = (MSPCustomReportDesigner)ReportUtil.getInstance().getDesignerObject(ServiceDeskUtil.getInstance().getUserId(), (HttpServletRequest)MSPThreadLocal.get().get("15"));
			// Requires entityTableDetails to have at least five elements, since index 4 is read
			// here.
			SelectQueryImpl sql = (SelectQueryImpl)crd.addMSPCrit(entityTableDetails[4], query, ServiceDeskUtil.getInstance().getUserId(),null);
			// Keeps the parent's column name but swaps in the subquery returned by addMSPCrit.
			dc = new DerivedColumn(dc.getColumnName(), sql);
			return dc;
		}
		return dc;
	}
}
