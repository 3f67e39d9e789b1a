/*
 * Adds site-visit handling to task summaries. The task-detail query always gains the ISSITEVISIT
 * column. Four site-visit filter names get display keys in getMSPModifiedTaskFilterDispames and
 * matching criteria in getTaskCriteriaForType. For the "Reports" entity, project scope criteria
 * are further passed through the report designer's MSP criteria. getInstance lazily creates the
 * shared instance on first use.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.reports.utils.MSPCustomReportDesigner;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPTaskSummaryUtils extends TaskSummaryUtils{

	private static MSPTaskSummaryUtils mspTaskSummaryUtils =  null;
	private static Logger logger = Logger.getLogger(MSPTaskSummaryUtils.class.getName());
	/**
	 * Any exception during creation is logged at INFO, and whatever the field holds, possibly
	 * null, is returned.
	 */
	public static MSPTaskSummaryUtils getInstance() {
		try {
			if(mspTaskSummaryUtils == null) {
				mspTaskSummaryUtils = new MSPTaskSummaryUtils();
			}
		} catch (Exception ex) {
			logger.log(Level.INFO,ex.getMessage(),ex);
		}
		return mspTaskSummaryUtils;
	}


	 @Override
	 public SelectQuery getSelectQueryForTaskDetails(boolean allColumns){
	        SelectQuery sq = super.getSelectQueryForTaskDetails(allColumns);
	        // ISSITEVISIT is appended after the parent's columns whether or not allColumns is set.
	        sq.addSelectColumn(Column.getColumn("TaskDetails", "ISSITEVISIT"));
	        return sq;
	    }

	    /**
	     * Mutates and returns the caller's map; its four keys are the same type strings that
	     * getTaskCriteriaForType recognises.
	     */
	    public static HashMap getMSPModifiedTaskFilterDispames(HashMap keyHash){
		        keyHash.put("MYSITEVISITTODAY","sdp.tasks.globle.MySiteVisitsToday"); //No I18N
		        keyHash.put("MYSITEVISIT","sdp.tasks.globle.MySiteVisits"); //No I18N
		        keyHash.put("TODAYSITEVISIT","sdp.tasks.globle.SiteVisitsToday"); //No I18N
		        keyHash.put("SITEVISIT","sdp.tasks.globle.SiteVisits");
		        return keyHash;	        
	    }

	    @Override
	    public Criteria getTaskCriteriaForType(String type) throws Exception{
		        // The parent's criteria is kept only for types other than the four site-visit
		        // names, which replace it entirely.
		        Criteria newCriteria = super.getTaskCriteriaForType(type);
		        Long userId = HdServiceDeskUtil.getInstance().getUserId();

		        // A null type throws NullPointerException here if the parent call returned
		        // normally.
		        if(type.equals("SITEVISIT"))
		        {
		            newCriteria = new Criteria(Column.getColumn("TaskDetails","ISSITEVISIT"),Boolean.TRUE,0);
		        }
		        else if(type.equals("TODAYSITEVISIT"))
		        {
		            newCriteria = new Criteria(Column.getColumn("TaskDetails","ISSITEVISIT"),Boolean.TRUE,0);
		            // Today's site visits for everyone: the parent's "All"/"Today" criteria is
		            // built with a null user.
		            newCriteria = newCriteria.and(super.getCriteriaForType("All","Today",null));
		        }
		        else if(type.equals("MYSITEVISIT"))
		        {
		            newCriteria = new Criteria(Column.getColumn("TaskDetails","ISSITEVISIT"),Boolean.TRUE,0);
		            // The owner filter is a direct OWNERID equality on the current user's id.
		            newCriteria = newCriteria.and(new Criteria(Column.getColumn("TaskDetails","OWNERID"),userId,0));
		        }
		        else if(type.equals("MYSITEVISITTODAY"))
		        {
		            newCriteria = new Criteria(Column.getColumn("TaskDetails","ISSITEVISIT"),Boolean.TRUE,0);
		            // Unlike MYSITEVISIT, ownership is left to the parent by passing userId into
		            // its "Today" criteria.
		            newCriteria = newCriteria.and(super.getCriteriaForType("All","Today",userId));
		        }
		        return newCriteria;
		    
	    }
	    
	    @Override
        public Criteria getProjectScopeCriteria(Criteria scopeCriteria, String entity)	throws Exception {
			Criteria cri = super.getProjectScopeCriteria(scopeCriteria,entity);
			// Constant-first comparison, so a null entity simply skips the extra criteria.
			if("Reports".equals(entity)) {
			 	// The designer is resolved with the request stored in MSPThreadLocal's map under
			 	// key "15", as in MSPTaskScopeUtils.
			 	MSPCustomReportDesigner crd = (MSPCustomReportDesigner)com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().getDesignerObject(ServiceDeskUtil.getInstance().getUserId(), (HttpServletRequest)MSPThreadLocal.get().get("15"));
				// The parent's criteria is handed to getMSPCrit for TaskDetails, and its result
				// replaces cri.
				cri = crd.getMSPCrit("TaskDetails",cri,null,null,true);
			}
			return cri;
	}
}
