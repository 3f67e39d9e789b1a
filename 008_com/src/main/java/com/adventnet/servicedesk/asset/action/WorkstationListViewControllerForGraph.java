/*
 * Builds the workstation list query opened from graph details. When a wsType attribute is present,
 * it returns a query for failed audits in the last seven days for that computer group, with an
 * ISSERVER test added. Otherwise a "criteria" key, kept in view state, picks one of the "NotKnown"
 * filters, each ANDed with the same ISSERVER test. Those queries pass through a restricted-access
 * site filter, and are MAX-wrapped when they have a GROUP BY.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Builds the workstation list query for the details shown from graphs.
 */

public class WorkstationListViewControllerForGraph extends SDTableRetrieverAction {
	
	/**
	 * Records are logged under the WorkstationListViewController logger name, so both controllers
	 * share one logger.
	 */
	private static Logger logger = Logger.getLogger(WorkstationListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		
		logger.log(Level.INFO,"Fetching select query called.");
		//Default it to display workstation and not server
		Boolean isServerCheck = new Boolean(false);
		String isServer = (String)viewCtx.getRequest().getAttribute("isServer");
		System.out.println("isServerrrrrrrrrrrrrr 11111111"+isServer);
		if(isServer == null){
			isServer = (String)viewCtx.getStateParameter("isServer");
		}
		System.out.println("isServerrrrrrrrrrrrrr 222222222"+isServer);
		// Stored in state so that paging and sorting requests keep the server or workstation
		// choice.
		if(isServer!=null) {
			viewCtx.setStateParameter("isServer", isServer);
		}
		System.out.println("isServerrrrrrrrrrrrrr "+isServer);
		// Only the exact string "true" selects servers.
		if("true".equals(isServer)){
			isServerCheck = new Boolean(true);
		}
		//Check if type of workstation is available
		String wsType =(String) viewCtx.getRequest().getAttribute("wsType");
		System.out.println("wsType "+wsType);
		// Graph labels are plural. "Desktops" and "Laptops" map to the singular group names, and
		// any other value passes through unchanged.
		if(wsType != null){
				if(wsType.equals("Desktops")){
					wsType = "Desktop";
				}
				else if(wsType.equals("Laptops")){
					wsType = "Laptop";
				}
				if(wsType == null){
					wsType = "Desktop";
				}
				// This branch returns early, without the site restriction or the MAX wrapping
				// applied further down.
				SelectQuery sq =  getSelectQuery(wsType);
				Criteria c = sq.getCriteria();
				if(c == null){
					c = new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), isServerCheck, 0);
				}
				else{
					c=c.and(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), isServerCheck, 0));
				}
				sq.setCriteria(c);
				return sq;
		}
		SelectQuery sql = null;
		String criteria = (String)viewCtx.getRequest().getAttribute("criteria");
		if(criteria == null){
				criteria = (String)viewCtx.getStateParameter("criteria");
		}
		if(criteria!=null){
			viewCtx.setStateParameter("criteria", criteria);
		}
		System.out.println("criteria "+criteria);
		if(criteria != null){
			if(criteria.equals("OSNotKnown"))
			{
				// Built step by step, so ISSERVER applies to the whole OR. A workstation counts as
				// OS-unknown when it has no OsInfo row or its OSNAME is "-".
				Criteria c = new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"),null,0);
					c=c.or(new Criteria(Column.getColumn("OsInfo","OSNAME"),"-",0));
					 c=c.and(new Criteria(Column.getColumn("SystemInfo","ISSERVER"),isServerCheck,0));
					sql =  getSelectQuery(c);
					System.out.println("sqllllllll "+sql);
			}
			
			else if(criteria.equals("DepartmentNotKnown"))
			{
				// Matches workstations with no department; the site, region and manufacturer cases
				// below follow the same pattern.
				Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),null,0);
				 c=c.and(new Criteria(Column.getColumn("SystemInfo","ISSERVER"),isServerCheck,0));
					sql =  getSelectQuery(c);
			}
			
			else if(criteria.equals("SiteNotKnown"))
			{
				Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"),null,0);
				 c=c.and(new Criteria(Column.getColumn("SystemInfo","ISSERVER"),isServerCheck,0));
					sql =  getSelectQuery(c);
			}
			else if(criteria.equals("RegionNotKnown"))
			{
				Criteria c = new Criteria(Column.getColumn("RegionDefinition", "REGIONID"),null,0);
				 c=c.and(new Criteria(Column.getColumn("SystemInfo","ISSERVER"),isServerCheck,0));
					sql =  getSelectQuery(c);
			}
			
			else if(criteria.equals("ManufacturerNotKnown"))
			{
				Criteria c = new Criteria(Column.getColumn("SystemInfo", "MANUFACTURER"),null,0);
				c=c.or(new Criteria(Column.getColumn("SystemInfo","MANUFACTURER"),"-",0));
				 c=c.and(new Criteria(Column.getColumn("SystemInfo","ISSERVER"),isServerCheck,0));
					sql =  getSelectQuery(c);
			}
			
			//for displaying count for unknown processor info
			else if(criteria.equals("ProcessorInfoNotKnown"))
			{
				// ProcessorInfo needs its own join, so this case uses getProcessorInfoSelectQuery
				// rather than getSelectQuery.
				Criteria c = new Criteria(Column.getColumn("ProcessorInfo", "WORKSTATIONID"),null,0);
					c=c.or(new Criteria(Column.getColumn("ProcessorInfo","CPUNAME"),"-",0));
					 c=c.and(new Criteria(Column.getColumn("SystemInfo","ISSERVER"),isServerCheck,0));
					sql =  getProcessorInfoSelectQuery(c);
			}
			
			
			if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
				ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
			}
		}
		// A grouped query needs every select column aggregated, so each column is swapped for its
		// MAX form.
		if(sql.getGroupByClause() != null){
			List colsList = sql.getSelectColumns();
			Iterator itr = colsList.iterator();
			while(itr.hasNext()){
				Column c = (Column)itr.next();
				sql.removeSelectColumn(c);
				Column cc1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(c);
				sql.addSelectColumn(cc1);
			}
		}
		return sql;
	}
	
	//for displaying count for unknown processor info
	private SelectQuery getProcessorInfoSelectQuery(Criteria criteria) throws Exception{
		logger.log(Level.INFO,"Before getting SelectQuery");
		System.out.println("criteriaaaaaaaa "+criteria);
		SelectQuery sq =  AssetSelectQueryUtil.getInstance().getSelectQuery((Criteria) null);
		System.out.println("sqqqqqqqqqqqqqqq "+sq);
		String[] workstationId               ={"WORKSTATIONID"};
		Join processorInfoJoin       
		 =new Join("SystemInfo","ProcessorInfo",workstationId,workstationId, 1);
		sq.addJoin(processorInfoJoin);
		sq.setCriteria(criteria);
		System.out.println("sqqqqqqqqqqqq "+sq);
		logger.log(Level.FINE,"SelectQuery framed for fetching workorder view : {0}",sq);
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
		System.out.println("sqqqqqqqqqqqqyyyyyyyyy "+qry);
		return qry;
	}
	
	/**
	 * The given criteria replace the base query's criteria outright, and are not ANDed with them.
	 */
	private SelectQuery getSelectQuery(Criteria criteria) throws Exception {
		logger.log(Level.INFO,"Before getting SelectQuery");
		System.out.println("criteriaaaaaaaa "+criteria);
		SelectQuery sq =  AssetSelectQueryUtil.getInstance().getSelectQuery((Criteria) null);
		System.out.println("sqqqqqqqqqqqq "+sq);
		sq.setCriteria(criteria);
		logger.log(Level.FINE,"SelectQuery framed for fetching workorder view : {0}",sq);
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
		System.out.println("sqqqqqqqqqqqqyyyyyyyyy "+qry);
		return qry;
	}
	
	/**
	 * Joins AuditHistory on WORKSTATIONID and keeps rows where four conditions hold: the component
	 * type is the edited "Workstation" product type, the computer group matches wsType, the audit
	 * status is "FAILED", and the audit time is compared against a point seven days back.
	 */
	private SelectQuery getSelectQuery(String wsType) throws Exception {
		logger.log(Level.INFO,"Before getting SelectQuery");
		//For getting AuditTime
		Criteria crit = null;
		SelectQuery sq =  AssetSelectQueryUtil.getInstance().getSelectQuery(crit);
		String[] workstationId               ={"WORKSTATIONID"};
		Join join_auditHistory               = new Join("SystemInfo",
				"AuditHistory", workstationId, workstationId, 2);
		sq.addJoin(join_auditHistory);
		Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),AssetUtil.getInstance().getEditedProductType("Workstation"), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPUTERGROUPID"),ComputerGroupAssigner.getIdBasedOnComputerGroup(wsType), 0));
        Calendar cal = Calendar.getInstance();
		logger.log(Level.FINE,"DAY_OF_MONTH "+cal.get(Calendar.DAY_OF_MONTH));
		// Calendar is lenient, so a day before the 1st rolls into the previous month. On the 3rd,
		// for example, the day becomes -4, which normalises to the last week of the prior month.
		// The time of day is kept from now.
		cal.set(Calendar.DAY_OF_MONTH, (cal.get(Calendar.DAY_OF_MONTH)-7));
		long time = cal.getTimeInMillis();
		logger.log(Level.FINE,"Date : "+cal.getTime());
		System.out.println("timeeeeeeeeee "+time);
		criteria = criteria.and(new Criteria(Column.getColumn("AuditHistory", "AUDITTIME"),new Long(time),5));
		criteria = criteria.and(new Criteria(Column.getColumn("AuditHistory", "AUDITSTATUS"), "FAILED",0));
		sq.setCriteria(criteria);
		logger.log(Level.FINE,"SelectQuery framed for fetching workorder view : {0}",sq);
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
		return qry;
	}
	
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

}
