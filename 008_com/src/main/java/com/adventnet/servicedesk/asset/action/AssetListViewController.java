/*
 * Builds the database query behind the asset list view from request attributes and saved view
 * state. Each filter input is read from the request first, falls back to the view's state
 * parameters, and is written back to state so later requests on the same view reuse it.
 * fetchAndCacheSelectQuery picks one criteria source: global search, a context filter (which
 * overrides search), or an asset-type and component-type filter used only when there is neither a
 * search nor a purchase order. getSelectQuery then wraps that criteria in the CI and asset query.
 * A site or region graph criteria can swap in a query from getSelectQueryForGraph, and search mode
 * finally groups rows per resource.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AssetListViewController extends SDTableRetrieverAction
{
	/**
	 * Shared by every instance; used for query logging and for filter failures.
	 */
	private static Logger logger = Logger.getLogger(AssetListViewController.class.getName());

	@Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception 
	{
		// Stays null when no filter source applies, and getSelectQuery then gets no criteria.
		Criteria c = null;
		
		String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
		String poId = (String) viewCtx.getRequest().getAttribute("POID");
		boolean search = false;
		// A request attribute takes precedence; the state value only carries an earlier choice
		// forward when the request does not repeat it.
		if(forwardedFrom == null)
		{
			forwardedFrom = (String)viewCtx.getStateParameter("forwardedFrom");
		}
		if(forwardedFrom != null)
		{
			// Storing the value in state keeps the search active on later refreshes of the view,
			// such as paging, that do not resend the attribute.
			viewCtx.setStateParameter("forwardedFrom",forwardedFrom);
			c = AssetSelectQueryUtil.getInstance().getOptimiedAssetSearchCriteria(forwardedFrom);
			search = true;
		}
		
		String contextSearch = (String)viewCtx.getRequest().getAttribute("contextSearch");
		String filterColumn = null;
		String filterOperator = null;
		String filterValue = null;
		// All three filter values come from the same source as contextSearch, so request values
		// and saved state values are never mixed.
		if(contextSearch != null)
		{
			filterColumn = (String)viewCtx.getRequest().getAttribute("FilterColumn");
			filterValue = (String)viewCtx.getRequest().getAttribute("FilterValue");
			filterOperator = (String)viewCtx.getRequest().getAttribute("FilterOperator");
		}
		else
		{
			contextSearch = (String)viewCtx.getStateParameter("contextSearch");
			if(contextSearch != null)
			{
				filterColumn = (String)viewCtx.getStateParameter("FilterColumn");
				filterOperator = (String)viewCtx.getStateParameter("FilterOperator");
				filterValue = (String)viewCtx.getStateParameter("FilterValue");
			}
		}
		if(contextSearch != null)
		{
			viewCtx.setStateParameter("contextSearch", contextSearch);
			viewCtx.setStateParameter("FilterColumn", filterColumn);
			viewCtx.setStateParameter("FilterOperator", filterOperator);
			viewCtx.setStateParameter("FilterValue", filterValue);
			// Replaces any search criteria set above. getCriteria returns null when parsing fails,
			// so a bad filter yields the unfiltered list plus a failure message.
			c = getCriteria(viewCtx.getRequest(), filterColumn, filterOperator, filterValue);
			search = true;
		}		
		boolean useCriteria = true;
		// The purchase order id follows the same request-then-state lookup. A non-null value also
		// switches off the asset-type branch below.
		if(poId == null)
		{
			poId = (String)viewCtx.getStateParameter("POID");
		}
		if(poId != null)
		{
			viewCtx.setStateParameter("POID",poId);
		}
		// assetType is read here, outside the branch, because it is used later: "2" changes the
		// asset query and any value triggers the CIType join. In search or purchase order mode
		// only the request attribute is consulted, not state.
		String assetType = (String)viewCtx.getRequest().getAttribute("SelectedAssetType");
		// Asset-type filtering is used only for a plain listing. A search or purchase order view
		// ignores the saved AssetType, ComponentType, Type and TypeID.
		if(!search && poId == null)
		{
			String componentType = (String)viewCtx.getRequest().getAttribute("SelectedComponentType");
			if(assetType == null)
			{
				assetType = (String)viewCtx.getStateParameter("AssetType");
			}
			if(componentType == null)
			{
				componentType = (String)viewCtx.getStateParameter("ComponentType");
			}
			if(assetType != null)
			{
				viewCtx.setStateParameter("AssetType", assetType);
			}
			if(componentType != null)
			{
				viewCtx.setStateParameter("ComponentType", componentType);
			}
			String type = (String)viewCtx.getRequest().getAttribute("Type");
			if(type == null)
			{
				type = (String)viewCtx.getStateParameter("Type");
			}
			String typeID = (String)viewCtx.getRequest().getAttribute("TypeID");
			if (typeID == null) {
				typeID = (String) viewCtx.getStateParameter("TypeID");
			}
			if(type != null)
			{
				viewCtx.setStateParameter("Type", type);
			}
			
			if (typeID != null) {
				viewCtx.setStateParameter("TypeID", typeID);
			}
			
			// When set, the component definitions of the selected type are looked up
			String isFirst = (String)viewCtx.getRequest().getAttribute("isFirst");
			
			// useCriteria is always true at this call.
			c = getCriteriaForAssetType(assetType,componentType,type,typeID,isFirst,useCriteria);
			
			
		}	
		
		logger.log(Level.INFO, "ciTypeId==== : {0}", viewCtx.getRequest().getParameter("ciTypeId"));
		logger.log(Level.INFO, "ciTypeId====2 : {0}", (Object) viewCtx.getStateParameter("ciTypeId"));
		// Unlike the other inputs, this is a request parameter rather than an attribute, and it is
		// not written back to state here.
		String ciTypeId = viewCtx.getRequest().getParameter("ciTypeId");
		if (ciTypeId == null) {
			ciTypeId = (String) viewCtx.getStateParameter("ciTypeId");
		}

		SelectQuery sql = null;
		// An empty string or the literal text "null" counts as no CI type; any other value must
		// parse as a long or new Long throws NumberFormatException.
		if(ciTypeId != null && !ciTypeId.equals("") && !ciTypeId.equals("null")) {
			
			sql = getSelectQuery(c,poId, new Long(ciTypeId), assetType,search);
		} else {
			sql = getSelectQuery(c,poId, null, assetType,search);
		}
		 
		// Without a CI type, a search, asset-type or purchase order listing left-joins CIType to
		// add TYPENAME. For example, a global search with no ciTypeId gets this join.
		if ( (ciTypeId ==null || ciTypeId.equals("") || ciTypeId.equals("null") )&& (search || assetType != null || poId != null)) {
			String[] colCitypeId = {"CITYPEID"};
			String[] colTypeId = {"TYPEID"};
			
			Join join_ciType = new Join("CI", "CIType", colCitypeId, colTypeId, Join.LEFT_JOIN);
			sql.addJoin(join_ciType);
			sql.addSelectColumn(Column.getColumn("CIType", "TYPENAME", "TYPENAME"));
			
		}

		// This lowercase "type" is a separate input from the "Type" handled above and is used only
		// by the graph criteria.
		String type = (String) viewCtx.getRequest().getAttribute("type");
		if(type == null)
		{
			type = (String)viewCtx.getStateParameter("type");
		}
		if(type != null)
		{
			viewCtx.setStateParameter("type",type);
		}

		String criteria =(String)viewCtx.getRequest().getAttribute("criteria");
		if(criteria == null)
		{
			criteria = (String)viewCtx.getStateParameter("criteria");
		}
		if(criteria != null)
		{
			viewCtx.setStateParameter("criteria",criteria);
		}
		if(criteria != null)
		{
			// Either value discards the query built so far, including the CIType join, and builds
			// a graph query instead. type must be non-null here, since getSelectQueryForGraph
			// calls type.equals on it.
			if(criteria.equals("SiteNotKnown")){
				Criteria c1 = new Criteria(Column.getColumn("SiteDefinition", "SITEID"),null, QueryConstants.EQUAL);
				sql = getSelectQueryForGraph(c1,type,null);
			}
			else if(criteria.equals("RegionNotKnown")){
				Criteria c1 = new Criteria(Column.getColumn("RegionDefinition", "REGIONID"),null, QueryConstants.EQUAL);
				sql = getSelectQueryForGraph(c1,type,null);
			}
		}
		
		// Search joins can return several rows per resource. Grouping by RESOURCEID collapses them
		// to one, with ISVIPUSER and ISPERSONAL as the other grouped columns.
		if(search){
			List list = new ArrayList(3);
			list.add(Column.getColumn("Resources", "RESOURCEID"));
			list.add(Column.getColumn("SDUser", "ISVIPUSER"));
			list.add(Column.getColumn("Resources", "ISPERSONAL"));
			
			GroupByClause gbc = new GroupByClause(list);
			sql.setGroupByClause(gbc);
			
			List colsList = sql.getSelectColumns();
			Iterator itr = colsList.iterator();
			while(itr.hasNext()){
				Column column = (Column)itr.next();
				sql.removeSelectColumn(column);
				
				// Grouped columns stay as they are. Every other select column is wrapped in a MAX
				// aggregate so it is valid in the grouped query.
				if(column.getColumnName().equals("ISVIPUSER") || column.getColumnName().equals("ISPERSONAL"))
					sql.addSelectColumn(column);
				else
					sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(column));
			}
		    // With GROUP BY, sort columns must be aggregated too. Each one is removed and re-added
		    // as its maximum, keeping the original column name and aliases and the original
		    // direction.
		    List<SortColumn> sortColumns = sql.getSortColumns();
		    if(sortColumns != null) {
		        for(SortColumn sortColumn : sortColumns) {
		            sql.removeSortColumn(sortColumn);
		        }
		        for(SortColumn sortColumn : sortColumns) {
		            Column columnObj = sortColumn.getColumn();
		            Column tmpColumn = columnObj.maximum();
		            tmpColumn.setColumnName(columnObj.getColumnName());
		            tmpColumn.setColumnAlias(columnObj.getColumnAlias());
		            tmpColumn.setTableAlias(columnObj.getTableAlias());
		            sql.addSortColumn(new SortColumn(tmpColumn, sortColumn.isAscending()));
		        }
		    }
		}
	    logger.log(Level.INFO,"SelectQuery framed for fetching For Assets view : {0}", RelationalAPI.getInstance().getSelectSQL(sql));
	    RelationalAPI.getInstance().getSelectSQL(sql);
	    return sql;
	}
	
	private Criteria getCriteria(HttpServletRequest request, String column, String operator, String value){
		Criteria c = null;
		try
		{
			// AssetUtil parses the operator and value. Both catch blocks leave c null and record a
			// message on the request, differing only in the boolean passed.
			c = AssetUtil.getCriteria(column, operator, value);
		}
		catch(NumberFormatException nume)
		{
			String message = "Improper numeric value provided to filter column.";
			logger.log(Level.SEVERE, message, nume);
			ServiceDeskUtil.addFailureMessage(request, message, false);
		}
		catch(Exception e)
		{
			String message = "A runtime error occurred while filtering data.";
			logger.log(Level.SEVERE, message, e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}
		return c;
	}
	
	private SelectQuery getSelectQuery(Criteria c,String poId,Long ciTypeID,String assetType,boolean isGlobalSearch) throws Exception
	{
		logger.log(Level.INFO, "Before getting SelectQuery............");
		List excludeTableList = new ArrayList();
		// SiteDefinition is excluded from the CI details query built by CMDBUtil.
		excludeTableList.add(Table.getTable("SiteDefinition"));
		
		SelectQuery sq = CMDBUtil.getInstance().getCIDetailsSQLForView(ciTypeID, excludeTableList);
		
		SelectQueryUtil sqUtil = SelectQueryUtil.getInstance();
		// Asset type "2" selects the three-argument getAssetSQ variant with true. Every other
		// value, including null, uses the two-argument form.
		if("2".equals(assetType)){
			sq = sqUtil.getAssetSQ(c, sq, true);
		}else{
			sq = sqUtil.getAssetSQ(c, sq);
		}
		if(isGlobalSearch){
			// Only a global search left-joins NetworkInfo, matching its WORKSTATIONID to the
			// resource id.
			Join joinNetworkInfo = new Join("Resources","NetworkInfo",new String[]{"RESOURCEID"},new String[]{"WORKSTATIONID"},Join.LEFT_JOIN);
			sq.addJoin(joinNetworkInfo);
		}
		if(poId != null){
			String[] columns = {"PURCHASEORDERID"};
			String[] columns1 = {"PURCHASEORDERITEMID"};
			String[] columns2 = {"PURCHASELOTID"};
			String[] columns3 = {"CIID"};
			String[] columns4 = {"CIID"};
			// Links a resource to its order through PurchaseLot, PurchaseOrderItem and
			// PurchaseOrder. The criteria then keeps only rows whose PURCHASEORDERID equals poId.
			sq.addJoin(new Join("Resources","PurchaseLot", columns2,columns2,Join.LEFT_JOIN));			
			sq.addJoin(new Join("PurchaseLot","PurchaseOrderItem", columns1,columns1,Join.LEFT_JOIN));	
			sq.addJoin(new Join("PurchaseOrderItem","PurchaseOrder", columns,columns,Join.LEFT_JOIN));			
			sq.setCriteria(new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),poId,QueryConstants.EQUAL));
		}
		
		// ISPERSONAL is added to every asset query; the search grouping in
		// fetchAndCacheSelectQuery relies on it being a select column.
		sq.addSelectColumn(Column.getColumn("Resources", "ISPERSONAL"));
		sq.getCriteria();
			
		
		// When a CI type is given, all existing sort columns are dropped and the list is sorted by
		// CI name, ascending.
		if(ciTypeID != null && !"null".equals(ciTypeID))
		{
			List sortCOlList = sq.getSortColumns();
			Iterator sortColItr = sortCOlList.iterator();
			while(sortColItr.hasNext())
			{
				SortColumn sortCol = (SortColumn)sortColItr.next();
				sq.removeSortColumn(sortCol);
			}
			
			
			Column cc = new Column("CI","CINAME");
			sq.addSortColumn(new SortColumn(cc,true));
				
		}
		// The query returned is RelationalAPI's modified version of sq.
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
		logger.log(Level.INFO,"SelectQuery framed for fetching For Assets view : {0}", RelationalAPI.getInstance().getSelectSQL(sq));
		return qry;
	}

    public String getTitle(ViewContext vc) {
        // The view title is the product name, whatever the view context.
        return SDDataManager.getInstance().getProductName();
    }
    private Criteria getCriteriaForAssetType(String assetType,String componentType,String type,String typeID,String isFirst,boolean useCriteria) throws Exception
    {
    	Criteria criteria =null;
    	Long componentId =null; 
    	// Null, empty or "0" means no component filter. Any other value must be numeric, or new
    	// Long throws NumberFormatException.
    	if(componentType != null && !componentType.equals("") && !componentType.equals("0")){
    	 componentId = new Long(componentType);
    	}
    	// Both numeric codes and state names are accepted for the states, so "4" and "In Store"
    	// give the same criteria. Any other text is tried as a state name, and the final branch
    	// adds criteria only when CommonAssetUtil resolves an id for it.
    	if(assetType != null && !assetType.equals("0"))
    	{
    		if(assetType.equals("1"))
    		{
    			criteria = new Criteria(Column.getColumn("ResourceOwner","RESOURCEID"),null,QueryConstants.EQUAL);
    			
    			// Exclude the expired and disposed states as well.
    			ArrayList expiredAndDisposedStates = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
    			// Combines the null ResourceOwner match with a NOT IN over the states returned by
    			// ResourceStateInfoUtil.
    			criteria = criteria.and(new Criteria(Column.getColumn("ResourceState","RESOURCESTATEID"),expiredAndDisposedStates.toArray(),QueryConstants.NOT_IN));
    		}
    		else if(assetType.equals("2"))
    		{
    			criteria = new Criteria(Column.getColumn("ContractDetails","CONTRACTID"),null,QueryConstants.EQUAL);
    		}
    		else if(assetType.equals("3"))
    		{
    			criteria = new Criteria(Column.getColumn("ResourceLease","RESOURCEID"),null,QueryConstants.NOT_EQUAL);
    		}
    		else if(assetType.equals("4") || assetType.equals("In Store"))
    		{
    			criteria = new Criteria(Column.getColumn("ResourceState","RESOURCESTATEID"),CommonAssetUtil.getInstance().getAssetStateId("In Store"),QueryConstants.EQUAL);
    		}
    		else if(assetType.equals("5") || assetType.equals("In Use"))
    		{
    			criteria = new Criteria(Column.getColumn("ResourceState","RESOURCESTATEID"),CommonAssetUtil.getInstance().getAssetStateId("In Use"),QueryConstants.EQUAL);
    		}
    		else if(assetType.equals("6") || assetType.equals("In Repair"))
    		{
    			criteria = new Criteria(Column.getColumn("ResourceState","RESOURCESTATEID"),CommonAssetUtil.getInstance().getAssetStateId("In Repair"),QueryConstants.EQUAL);
    		}
    		else if(assetType.equals("7") || assetType.equals("Expired"))
    		{
    			criteria = new Criteria(Column.getColumn("ResourceState","RESOURCESTATEID"),CommonAssetUtil.getInstance().getAssetStateId("Expired"),QueryConstants.EQUAL);
    		}
    		else if(assetType.equals("8") || assetType.equals("Disposed"))
    		{
    			criteria = new Criteria(Column.getColumn("ResourceState","RESOURCESTATEID"),CommonAssetUtil.getInstance().getAssetStateId("Disposed"),QueryConstants.EQUAL);
    		}
    		else if(assetType.equals("depreciation_calculated"))
    		{
    			criteria = new Criteria(Column.getColumn("Resources","ISDEPRECIATIONCALCULATED"),true,QueryConstants.EQUAL);
    		}
    		else if(assetType.equals("depreciation_notcalculated"))
    		{
    			criteria = new Criteria(Column.getColumn("Resources","ISDEPRECIATIONCALCULATED"),false,QueryConstants.EQUAL);
    		}
    		else if(CommonAssetUtil.getInstance().getAssetStateId(assetType) != null)
    		{
    		    criteria = new Criteria(Column.getColumn("ResourceState","RESOURCESTATEID"), CommonAssetUtil.getInstance().getAssetStateId(assetType), QueryConstants.EQUAL);
    		}
    	}
    		// For the five category types with no component chosen, componentType becomes "0". The
    		// test below then fails and the component definitions are looked up. For example,
    		// isFirst null, type "Assets", componentType null leads to the lookup branch.
    		if(componentType == null)
    		{
    			if(type != null && (type.equals("Resources") || type.equals("Assets") || type.equals("Components") || type.equals("IT Asset") || type.equals("Non-IT Asset")))
    				componentType= "0";
    		}
    		
    		
    
    	
    		// The simple path applies only without isFirst and with no category-wide selection. It
    		// then ANDs a COMPONENTID match when a component id was given.
    		if(isFirst == null && ( type == null || componentType == null ||  !componentType.equals("0") ) ) 
    		{
    		
    			if(componentId != null)
    			{
    				Criteria c2 = new Criteria(Column.getColumn("Resources","COMPONENTID"),componentId,QueryConstants.EQUAL);
    				if(criteria == null)
    				{
    					criteria = c2;
    				}
    				else
    				{
    					criteria = criteria.and(c2);
    				}
        			
        	}
    		}
    		else
    			{
    			// Lookup branch: queries ComponentType left-joined to ComponentDefinition,
    			// filtered by type. type is dereferenced here, so a caller that reaches this
    			// branch through isFirst must supply it.
    			String[] columns = {"COMPONENTTYPEID"};
    			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
				Join join = new Join("ComponentType","ComponentDefinition", columns,columns,Join.LEFT_JOIN);
				sqImpl.addJoin(join);
    			if(type.equals("Resources"))
    			{
    				String[] typeId = {"RESOURCETYPEID"};
    				Join join_resType = new Join("ComponentType","ResourceType", typeId,typeId,Join.LEFT_JOIN);
    				sqImpl.addJoin(join_resType);
    				// "Resources" covers every resource type except Software.
    				sqImpl.setCriteria(new Criteria(Column.getColumn("ResourceType","TYPE"),"Software",QueryConstants.NOT_EQUAL));
    			}
    			else if(type.equals("Assets") || type.equals("Components") || type.equals("IT Asset") || type.equals("Non-IT Asset"))
    			{
    				String[] typeId = {"RESOURCETYPEID"};
    				Join join_resType = new Join("ComponentType","ResourceType", typeId,typeId,Join.LEFT_JOIN);
    				sqImpl.addJoin(join_resType);  
    				
    				String[] resourceCategoryId = {"RESOURCECATEGORYID"};
    				Join join_ResourceCategory = new Join("ComponentType","ResourceCategory", resourceCategoryId,resourceCategoryId,Join.LEFT_JOIN);
    				sqImpl.addJoin(join_ResourceCategory);
    				
    				if(type.equals("Assets")) // Hardware assets include both IT assets and Non-IT assets
    				{
    					sqImpl.setCriteria(new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",QueryConstants.EQUAL));
    				}
    				else if(type.equals("IT Asset")) // IT assets
    				{
    					Criteria tempCriteria = new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",QueryConstants.EQUAL);
    					tempCriteria = tempCriteria.and(new Criteria(Column.getColumn("ResourceCategory","CATEGORY"),"IT",QueryConstants.EQUAL));
    					sqImpl.setCriteria(tempCriteria);
    				}
    				else if(type.equals("Non-IT Asset")) // Non-IT assets
    				{
    					Criteria tempCriteria = new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",QueryConstants.EQUAL);
    					tempCriteria = tempCriteria.and(new Criteria(Column.getColumn("ResourceCategory","CATEGORY"),"Non-IT",QueryConstants.EQUAL));
    					sqImpl.setCriteria(tempCriteria);
    				}
    				else // Hardware except assets includes both IT and Non-IT components
    				{
    					sqImpl.setCriteria(new Criteria(Column.getColumn("ResourceType","TYPE"),"Component",QueryConstants.EQUAL));
    				}
    				
    				
    			}	
    			else
    			{
    				// Any other type narrows the lookup to the given component type id, when one
    				// is supplied.
    				if(typeID != null)
            		{
    					sqImpl.setCriteria(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),Long.parseLong(typeID),QueryConstants.EQUAL));
            			
            		}
    			}
    			sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition","*"));
    			// The rows are used only to check whether any ComponentDefinition exists for the
    			// lookup criteria.
    			DataObject compDO = DataAccessUtil.getInstance().get(sqImpl);
				Criteria sqCrit =sqImpl.getCriteria();
				// The subquery selects matching COMPONENTID values with inner joins to
				// ComponentType, ResourceCategory and ResourceType. It reuses the lookup's
				// criteria so it can serve as an IN list.
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
				subQuery.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTID"));
				subQuery.addJoin(new Join("ComponentDefinition","ComponentType",new String[] {"COMPONENTTYPEID"},new String[] {"COMPONENTTYPEID"},Join.INNER_JOIN));
				subQuery.addJoin(new Join("ComponentType","ResourceCategory",new String[] {"RESOURCECATEGORYID"},new String[] {"RESOURCECATEGORYID"},Join.INNER_JOIN));
				subQuery.addJoin(new Join("ComponentType","ResourceType",new String[] {"RESOURCETYPEID"},new String[] {"RESOURCETYPEID"},Join.INNER_JOIN));
				subQuery.setCriteria(sqCrit);
				if ( compDO.containsTable("ComponentDefinition") )    //component type exists for value..
				{
					Criteria c =null;
					ArrayList<String> tableNames = getInvolvedTablesInCriteria(sqCrit,null);
					// When the lookup criteria references ResourceCategory, it is applied through
					// the COMPONENTID IN subquery, which carries its own joins. Otherwise the
					// lookup criteria is ANDed into the result directly.
					if(tableNames !=null && tableNames.contains("ResourceCategory")){
						Column derColumn = new DerivedColumn("COMPONENTID", subQuery);
						 c =new Criteria(Column.getColumn("Resources","COMPONENTID"),derColumn,QueryConstants.IN);
						if(criteria == null)
						{
							criteria = c;
						}
						else
						{
							criteria = criteria.and(c);
						}
					}
					else{
						 c =sqCrit;
						if(criteria == null)
						{
							criteria = c;
						}
						else
						{
							criteria = criteria.and(c);
						}
					}
				}
				else //set the criteria to its COMPONENTTYPE and type
				if(typeID != null  && type != null && !type.equals("Resources") && !type.equals("Assets") && !type.equals("Component") && !type.equals("IT Asset") && !type.equals("Non-IT Asset"))
    			{
					if(criteria != null)
					{
						criteria = criteria.and(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),Long.parseLong(typeID),QueryConstants.EQUAL));
					}
					else
					{
						criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),Long.parseLong(typeID),QueryConstants.EQUAL);
					}
					useCriteria = false;
    			}
    			
    		}
    	
    	
    		// Last fallback: with no criteria built so far, a type id alone filters by
    		// COMPONENTTYPEID, and parseLong throws on a non-numeric id.
    		if(criteria == null && typeID != null)
    		{
    			criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),Long.parseLong(typeID),QueryConstants.EQUAL);
    		}
    		return criteria;
    		
    }
    /**
     * Walks a criteria tree and collects the table alias of each leaf column, keeping duplicates.
     * For example, TYPE = 'Asset' AND CATEGORY = 'IT' yields ["ResourceType", "ResourceCategory"].
     */
    private ArrayList getInvolvedTablesInCriteria(Criteria sqCrit,ArrayList existingList) throws Exception
    {
	    	ArrayList<String> tableNames= new ArrayList<String>();
	    	if(existingList != null && !existingList.isEmpty())
	    	{
	    		// Starts each call from a copy of the list passed in.
	    		tableNames = (ArrayList) existingList.clone();
	    	}
	    	if(sqCrit == null){return tableNames; } //recursive end.
			// A node with a left criteria is treated as compound and both sides are visited, left
			// first. Otherwise it is a leaf whose column names the table.
			if(sqCrit.getLeftCriteria()!= null)
			{
				tableNames = getInvolvedTablesInCriteria(sqCrit.getLeftCriteria(),tableNames); //left
				tableNames = getInvolvedTablesInCriteria(sqCrit.getRightCriteria(),tableNames);//right
			}
			else
			{
				String tableName = sqCrit.getColumn().getTableAlias();
				tableNames.add(tableName);
			}
			return tableNames;
	    
    }
   /**
    * Builds the graph listing query. criteria and type must be non-null, because both are
    * dereferenced below.
    */
   SelectQuery getSelectQueryForGraph(Criteria criteria,String type,Long ciTypeID) throws Exception
	{
		List excludeTableList = new ArrayList();
		excludeTableList.add(Table.getTable("SiteDefinition"));
		SelectQuery sq = CMDBUtil.getInstance().getCIDetailsSQLForView(ciTypeID, excludeTableList);
		SelectQueryUtil sqUtil = SelectQueryUtil.getInstance();
		sq = sqUtil.getAssetSQ(null, sq);
		
				String[] resourceCategoryId = {"RESOURCECATEGORYID"};
				// Left-joins ResourceCategory to ComponentType so the category can be filtered on.
				Join resourceCategory_Join = new Join("ComponentType","ResourceCategory", resourceCategoryId,resourceCategoryId,Join.LEFT_JOIN);
				sq.addJoin(resourceCategory_Join);
			
				
				// "IT Asset" and "Non-IT Asset" add the category plus TYPE 'Asset'; any other type
				// keeps only TYPE 'Component'. For example, SiteNotKnown with "IT Asset" becomes a
				// null SITEID comparison AND CATEGORY 'IT' AND TYPE 'Asset'.
				if(type.equals("IT Asset"))
					{
						criteria = criteria.and(new Criteria(Column.getColumn("ResourceCategory","CATEGORY"),"IT",QueryConstants.EQUAL));
						criteria = criteria.and(new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",QueryConstants.EQUAL));
					}
					else if(type.equals("Non-IT Asset"))
					{
						criteria = criteria.and(new Criteria(Column.getColumn("ResourceCategory","CATEGORY"),"Non-IT",QueryConstants.EQUAL));
						criteria = criteria.and(new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",QueryConstants.EQUAL));
					}
					else
					{
						criteria = criteria.and(new Criteria(Column.getColumn("ResourceType","TYPE"),"Component",QueryConstants.EQUAL));
					}
	    // ANDs the graph criteria onto any criteria the base asset query already holds, rather
	    // than replacing it.
	    Criteria cri = sq.getCriteria();
	    	if(cri == null)
	    	{
	    		sq.setCriteria(criteria);
	    	}
	    	else
	    	{
	    		cri = cri.and(criteria);
	    		sq.setCriteria(cri);
	    	}
		
    	SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
		RelationalAPI.getInstance().getSelectSQL(qry);
		
	    return qry;
	    
    	}
    
}
