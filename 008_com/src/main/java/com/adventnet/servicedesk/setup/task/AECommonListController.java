/*
 * Builds the select query for a list view chosen by the forwardTo request parameter, which
 * defaults to "service". The parameter picks a String array from the configuration map holding the
 * table, id column, name column and description column, in that order. For "impact" the query
 * reads that one table directly. For any other view it starts from the CMDB detail query for a CI
 * type, inner-joins the view table on CIID, sorts by name and may add a site filter. The aliases
 * ServiceNAME and ServiceISDELETED are the names AEEditDetailsTransformer reads.
 */
package com.adventnet.servicedesk.setup.task;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

//this class selects all the required fields and generates SelectQuery.
public class AECommonListController extends SDTableRetrieverAction
{
	private static Logger logger = Logger.getLogger(AECommonListController.class.getName());

	//Constructing the Query for CommomList View 
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception{

		viewCtx.getRequest();
		String viewName = null;
		if(viewCtx.getRequest().getParameter("forwardTo") != null)
		{
			viewName = viewCtx.getRequest().getParameter("forwardTo");
		}
		if(viewName == null)
		{
			viewName = "service";
		}
		HashMap map = ServiceDeskUtil.getInstance().getConfModelDetails();
		// A forwardTo value with no entry in the map leaves detailsArray null, so the indexing
		// below throws a NullPointerException out of the method.
		String[] detailsArray = (String[])map.get(viewName);
		if("impact".equals(viewName))
		{
			SelectQuery sqImpl;
			String tableName = detailsArray[0];
			sqImpl = new SelectQueryImpl(Table.getTable(tableName));
			// The id column is selected twice, as COMMONID and as Edit, so the view can show it in
			// two separate columns.
			sqImpl.addSelectColumn(Column.getColumn(tableName, detailsArray[1], "COMMONID"));
			sqImpl.addSelectColumn(Column.getColumn(tableName, detailsArray[1],"Edit"));
			sqImpl.addSelectColumn(Column.getColumn(tableName, detailsArray[2], "NAME"));
			sqImpl.addSelectColumn(Column.getColumn(tableName, detailsArray[3], "DESCRIPTION"));
			sqImpl.addSelectColumn(Column.getColumn(tableName, "ISDELETED", "ServiceISDELETED"));
			SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
			RelationalAPI.getInstance().getSelectSQL(qry);
			return qry;
		}
		else
		{
			SelectQuery sqImpl;
			String tableName = detailsArray[0];
			Long ciTypeId=null;
			if(viewCtx.getRequest().getParameter("ciTypeId") != null)
			{
				// A non-numeric ciTypeId makes the Long constructor throw NumberFormatException,
				// which leaves the method.
				ciTypeId=new Long(viewCtx.getRequest().getParameter("ciTypeId"));
			}
			if(ciTypeId == null)
			{
				// Without ciTypeId in the request, the CI type defaults by edition: the edited
				// name of "IT Service" when isITHelpdesk is true, otherwise the edited name of
				// "Services".
				if(MDHSettings.getInstance().isITHelpdesk()){
				ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("IT Service"));
				}
				else{
				ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Services"));
				}
			}
			sqImpl=CMDBUtil.getInstance().getCIDetailsSQLForView(ciTypeId,new ArrayList());
			String[] base_join={"CIID"};
			// Inner join on CIID, so only CI rows that also have a row in the view table appear in
			// the list.
			Join join_CIBaseEl= new Join("CI",tableName,base_join,base_join,Join.INNER_JOIN);
			sqImpl.addJoin(join_CIBaseEl);
			sqImpl.addSelectColumn(Column.getColumn(tableName, detailsArray[1],"COMMONID"));
			sqImpl.addSelectColumn(Column.getColumn(tableName, detailsArray[1],"Edit"));
			sqImpl.addSelectColumn(Column.getColumn(tableName, detailsArray[3],"DESCRIPTION"));
			sqImpl.addSelectColumn(Column.getColumn(tableName, detailsArray[2], "ServiceNAME"));
			sqImpl.addSelectColumn(Column.getColumn(tableName, "ISDELETED", "ServiceISDELETED"));
			sqImpl.addSelectColumn(Column.getColumn(tableName, "CIID", "CICIID"));
			sqImpl.addSortColumn(new SortColumn(Column.getColumn(tableName, detailsArray[2], "ServiceNAME"), true));
			// With restricted access, the query is narrowed by site for the current user, applied
			// on the CI table.
			if(ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId() , "CI", false );
			}
			
			SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
			logger.log(Level.FINE,"Stage List Query : {0}" , RelationalAPI.getInstance().getSelectSQL(qry));
			return qry;
		}
	}

	/**
	 * Title for the list page
	 */
	public String getTitle(ViewContext vc){
		return SDDataManager.getInstance().getProductName();
	}
}
