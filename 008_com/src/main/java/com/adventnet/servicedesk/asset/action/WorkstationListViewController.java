/*
 * Builds the SelectQuery behind the workstation and server list view. Each setting is read from a
 * request attribute first and, if absent, from the view's state parameters, then written back to
 * state so later requests on the same view keep the filter. Criteria come from one of three
 * sources: a forwarded-from search, a column filter (context search), or the workstation, domain
 * and asset type selections. An ISSERVER test and a CI type ID are then added before
 * getSelectQuery builds the base query. Extra joins, and MAX wrapping of every column when
 * searching, are applied last.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkstationListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(WorkstationListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		logger.log(Level.INFO,"============================SSL Fetching select query called.");
		Criteria c = null;
		viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
		String displayScannedWSAlone = (String) viewCtx.getRequest().getAttribute("displayScannedWSAlone");
		if(displayScannedWSAlone == null){
			displayScannedWSAlone = (String) viewCtx.getStateParameter("displayScannedWSAlone");
		}
		String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
		boolean search = false;
		if(forwardedFrom == null){
			forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
		}
		if(forwardedFrom != null){
			viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
			c = AssetUtil.getSearchCriteria(forwardedFrom);
			search = true;
		}
		logger.log(Level.INFO,"forwarded from : {0}",forwardedFrom);
		String selectedWsType = viewCtx.getRequest().getParameter("selectedWsType");
		
		// Lookup order is request parameter, then the "SelectedWsType" state key, then request
		// attribute; note the state key is capitalised differently from the request name.
		if(selectedWsType == null){
			selectedWsType = (String)viewCtx.getStateParameter("SelectedWsType");
			}
		
			
			if(selectedWsType == null){
				selectedWsType  = (String)viewCtx.getRequest().getAttribute("selectedWsType");
			
			
		}
		if(selectedWsType != null){
			viewCtx.setStateParameter("SelectedWsType", selectedWsType);
		}
		String contextSearch = (String) viewCtx.getRequest().getAttribute("contextSearch");
		String filterColumn = null;
		String filterOperator = null;
		String filterValue = null;
		if(contextSearch != null){
			filterColumn = (String) viewCtx.getRequest().getAttribute("FilterColumn");
			filterValue = (String) viewCtx.getRequest().getAttribute("FilterValue");
			filterOperator = (String) viewCtx.getRequest().getAttribute("FilterOperator");
		}
		else{
			contextSearch = (String) viewCtx.getStateParameter("contextSearch");
			if(contextSearch != null){
				filterColumn = (String) viewCtx.getStateParameter("FilterColumn");
				filterOperator = (String) viewCtx.getStateParameter("FilterOperator");
				filterValue = (String) viewCtx.getStateParameter("FilterValue");
			}
		}
		// A column filter replaces any criteria built from forwardedFrom above, since c is
		// reassigned here.
		if(contextSearch != null){
			viewCtx.setStateParameter("contextSearch", contextSearch);
			viewCtx.setStateParameter("FilterColumn", filterColumn);
			viewCtx.setStateParameter("FilterOperator", filterOperator);
			viewCtx.setStateParameter("FilterValue", filterValue);
			c = getCriteria(viewCtx.getRequest(), filterColumn, filterOperator, filterValue);
			// "0" means no workstation type filter; any other value must parse as a Long or
			// Long.valueOf throws out of this method.
			if(selectedWsType != null && !selectedWsType.equals("0")){
				Criteria wsTypeCriteria = new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPUTERGROUPID"), Long.valueOf(selectedWsType), 0);
				//filter criteria is null when it could not be built
				c = (c == null) ? wsTypeCriteria : c.and(wsTypeCriteria);
			}
			search = true;
		}
		logger.log(Level.INFO,"Context search {0}, Filter column : {1}, Operator : {2}, Value : {3}",new Object[]{contextSearch,filterColumn,filterOperator,filterValue});
		// This branch runs only when neither forwardedFrom nor contextSearch was found, so c is
		// still null here.
		if(!search){//to avoid adding criteria when coming from custom view
			//calc assetType & domainType Criteria only when not searching
			String assetType = (String)viewCtx.getRequest().getAttribute("SelectedAssetType");
			String domainType = (String)viewCtx.getRequest().getAttribute("SelectedDomainType");
			if(assetType == null){
				assetType= (String)viewCtx.getStateParameter("SelectedAssetType");
			}
			if(domainType == null){
				domainType = (String)viewCtx.getStateParameter("SelectedDomainType");
			}
			if(assetType != null){
				viewCtx.setStateParameter("SelectedAssetType", assetType);
			}
			if(domainType != null){
				viewCtx.setStateParameter("SelectedDomainType", domainType);
			}
			c = AssetUtil.getCriteriaForWsType(selectedWsType, domainType);		
			Criteria c1 = AssetUtil.getCriteriaForAssetType(assetType);
			if(c1!=null){
				if(c!= null){
					c = c.and(c1);
				}
				else{
					c=c1;
				}
			}
		}
		logger.log(Level.INFO,"select query criteria : {0}",c);
		String displayAll = (String) viewCtx.getRequest().getAttribute("displayAll");
		if(displayAll == null){
			displayAll = (String) viewCtx.getStateParameter("displayAll");
		}
		// Any non-null value is stored as "true", so only its presence matters on later requests.
		if(displayAll != null){
			viewCtx.setStateParameter("displayAll", "true");
		}
		Boolean isServerCheck = Boolean.FALSE;
		if(displayAll == null){//add the isserver check to criteria only if not display all
			// Lookup order is request attribute, then state, then request parameter.
			String isServer = (String) viewCtx.getRequest().getAttribute("isServer");
			if(isServer == null){
				isServer = (String)viewCtx.getStateParameter("isServer");
			}
			if(isServer == null){
				isServer = (String) viewCtx.getRequest().getParameter("isServer");
			}
			if(isServer != null) {
				viewCtx.setStateParameter("isServer", isServer);
			}
			// Only the exact string "true" selects servers; anything else, including null, leaves
			// the check at false.
			if("true".equals(isServer)){
				isServerCheck = new Boolean(true);
			}
			// When forwardedFrom is set no ISSERVER criterion is added at all. Otherwise it is
			// ANDed on, or becomes the whole criteria when c is null; for example isServer "true"
			// with no other filter yields just ISSERVER equal to true.
			if(c == null){
				if(forwardedFrom == null){
					c = new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), isServerCheck, 0);
				}
			}
			else if(forwardedFrom == null){//if forwarded from some other place don't add isServer criteria
				c=c.and(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), isServerCheck, 0));
			}
		}
		
		Long ciTypeID = null;
		
		// A non-numeric ciTypeId makes new Long throw out of this method; the parsed value is
		// stored back as a request attribute.
		if (viewCtx.getRequest().getParameter("ciTypeId") != null) {
			ciTypeID = new Long(viewCtx.getRequest().getParameter("ciTypeId"));
			viewCtx.getRequest().setAttribute("ciTypeId", ciTypeID.toString());
		}
		// Without an explicit ID, the CI type follows isServerCheck, using the edited "Server" or
		// "Workstation" CI type names.
		if (ciTypeID == null) { 
			if(isServerCheck){
				ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server"));
			}
			else {
				ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
			}
			viewCtx.getRequest().setAttribute("ciTypeId", ciTypeID.toString());
		}
		SelectQuery sql = null;
		// Re-read here because the earlier assetType variable is scoped to the non-search block;
		// this lookup runs on every path.
		String assetType = (String)viewCtx.getRequest().getAttribute("SelectedAssetType");
		if(assetType == null){
			assetType= (String)viewCtx.getStateParameter("SelectedAssetType");
		}
		// Asset types "2" and "3" force search mode, which changes fromListView below and triggers
		// the MAX wrapping.
		if(assetType!= null && (assetType.equals("2") || assetType.equals("3"))){
			search = true;
		}
		// fromListView is passed as the inverse of search.
		if(search){
			sql = getSelectQuery(c,false,contextSearch,filterColumn,ciTypeID);	
		}
		else{
			sql = getSelectQuery(c,true,contextSearch,filterColumn,ciTypeID);	
		}
		// Asset types "9" and "10" both join Resources to Resources_OtherAppsMap on RESOURCEID,
		// and differ only in the join type passed.
		if("9".equals(assetType) || "10".equals(assetType)){//No I18N
			//Adding a join for displaying only DC related WS/Servers
			String[] baseCol = new String[]{"RESOURCEID"};//No I18N
			String[] refCol = new String[]{"RESOURCEID"};//No I18N
			int joinType = "9".equals(assetType) ? 2 : 1;//No I18N
			Join j0 = new Join("Resources", "Resources_OtherAppsMap", baseCol, refCol, joinType);//No I18N
			sql.addJoin(j0);
			logger.log(Level.INFO,"DC join added");//No I18N
		}
		
		// Joins SystemInfo to LastAuditInfo on WORKSTATIONID and adds a test on
		// LAST_SUCCESS_AUDITID, ANDed with any existing criteria or used alone.
		if(displayScannedWSAlone!=null){
			viewCtx.setStateParameter("displayScannedWSAlone", displayScannedWSAlone);
			//Addition of the join condition is for getting the last scanned workstations which is fetched from LastAuditInfo table.
				Criteria cri =	sql.getCriteria();
				String[] baseCol = new String[]{"WORKSTATIONID"};
				Join j0 = new Join("SystemInfo", "LastAuditInfo", baseCol, baseCol, 2);
				sql.addJoin(j0);
				if(cri != null){
						Criteria criteria = new Criteria(new Column("LastAuditInfo","LAST_SUCCESS_AUDITID"), null, 1);
						sql.setCriteria(cri.and(criteria));
					}
			else{
				Criteria criteria = new Criteria(new Column("LastAuditInfo","LAST_SUCCESS_AUDITID"), null, 1);
				sql.setCriteria(criteria);
				}
			}
		sql.getCriteria();
		// In search mode each select column is removed and re-added in its MAX aggregate form.
		if(search){
			sql = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sql);
			List colsList = sql.getSelectColumns();
			Iterator itr = colsList.iterator();
			while(itr.hasNext()){
				Column col = (Column)itr.next();
				sql.removeSelectColumn(col);
				Column cc1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(col);
				sql.addSelectColumn(cc1);
			}
	}
		// The final query goes through getModifiedQuery again, after all joins and column changes,
		// before being logged and returned.
		sql = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sql);
		logger.log(Level.INFO, "WS Select query :: "+RelationalAPI.getInstance().getSelectSQL(sql));
		return sql;
	}

	/**
	 * Returns null when the filter cannot be built, and the caller handles null. A bad number adds
	 * a failure message flagged false; any other exception adds one flagged true.
	 */
	private Criteria getCriteria(HttpServletRequest request, String column, String operator, String value) {
		Criteria c = null;
		try {
			c = AssetUtil.getCriteria(column, operator, value);
		} catch (NumberFormatException nume) {
			String message = "Improper numeric value provided to filter column.";
			logger.log(Level.SEVERE, message, nume);
			ServiceDeskUtil.addFailureMessage(request, message, false);
		} catch (Exception e) {
			String message = "A runtime error occurred while filtering data.";
			logger.log(Level.SEVERE, message, e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}
		return c;
	}
	/**
	 * The restricted-access site criteria and the filter joins are applied to qry, the modified
	 * copy that is returned.
	 */
	private SelectQuery getSelectQuery(Criteria c,boolean fromListView,String contextSearch,String filterColumn,Long ciTypeID)
			throws Exception {
		logger.log(Level.INFO,"Before getting SelectQuery");
		SelectQuery sq = AssetSelectQueryUtil.getInstance().getSelectQuery(c,fromListView,ciTypeID,null);
		logger.log(Level.FINE,"SelectQuery framed for fetching workorder view : {0}",sq);
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(qry, null, ServiceDeskUtil.getInstance()
					.getUserId());
		}
		if(contextSearch != null){
			addWorkstationJoin(qry,fromListView,filterColumn);
		}
		// From fetchAndCacheSelectQuery, ciTypeID is always set by this point, because a null ID
		// would already have failed at toString. Existing sort columns on sq are replaced by
		// MAX(CI.CINAME), aliased back to CINAME on table alias CI.
		if(ciTypeID != null){
			List sortCOlList = sq.getSortColumns();
			Iterator sortColItr = sortCOlList.iterator();
			while(sortColItr.hasNext()){
				SortColumn sortCol = (SortColumn)sortColItr.next();
				sq.removeSortColumn(sortCol);
			}
			Column cc = new Column("CI", "CINAME");
			cc = cc.maximum();
			cc.setColumnAlias("CINAME");
			cc.setColumnName("CINAME");
			cc.setTableAlias("CI");
			sq.addSortColumn(new SortColumn(cc, true));
		}
		return qry;
	}

	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}
	/**
	 * Adds joins only in search mode (fromListView false). The filter column name is matched by
	 * substring: for example "DriveInfo.X" adds a DriveInfo join on WORKSTATIONID, and a name
	 * containing both table names adds both joins.
	 */
	private void addWorkstationJoin(SelectQuery sqImpl, boolean fromListView,String filterColumn) throws Exception {
		String baseTable="SystemInfo";
		ArrayList tablesList = new ArrayList();
		if(!fromListView){
			if(filterColumn != null){
				if(filterColumn.indexOf("HardDiskInfo") != -1){
					tablesList.add("HardDiskInfo");
				}
				if(filterColumn.indexOf("DriveInfo") != -1){
					tablesList.add("DriveInfo");
				}
			}
		}
		String[] baseTableColumns1 ={"WORKSTATIONID"};
		for (int i = 0; i < tablesList.size(); i++)
		{
			sqImpl.addJoin(new Join(baseTable, tablesList.get(i).toString(), baseTableColumns1, baseTableColumns1, 1));
		}
	}
}
