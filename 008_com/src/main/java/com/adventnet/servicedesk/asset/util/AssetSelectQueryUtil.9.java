package com.adventnet.servicedesk.asset.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

// Builds the global asset search queries (by unique info, owner info and asset info) that
// collect matching resource IDs, and provides a helper that fetches a custom view's table model.
public class AssetSelectQueryUtil {

	private Logger logger = Logger.getLogger(AssetSelectQueryUtil.class.getName());

	/**
	 * Returns the IDs of resources whose name, IP address, service tag or barcode contains the
	 * search string. The list is empty when nothing matches, and query failures propagate to the
	 * caller.
	 */
	private ArrayList<Long> getAssetIDs_UniqueInfo(String searchString) throws Exception
	{
		ArrayList<Long> resourceIDs = new ArrayList<Long>();

		String tableName = ("Resources");
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		sqImpl.addSelectColumn(new Column(tableName, "RESOURCEID"));

		String[] resourceId = {"RESOURCEID"};
		// NetworkInfo and SystemInfo hold their key in WORKSTATIONID, which is matched against
		// Resources.RESOURCEID.
		sqImpl.addJoin(new Join("Resources", "NetworkInfo", resourceId, new String[]{"WORKSTATIONID"}, 1));
		sqImpl.addJoin(new Join("Resources", "SystemInfo", resourceId, new String[]{"WORKSTATIONID"}, 1));
		// Barcodes is linked through Resources.BARCODEID rather than RESOURCEID, so only a
		// resource whose barcode ID is set can match on BARCODE.
		sqImpl.addJoin(new Join("Resources", "Barcodes", new String[]{"BARCODEID"}, new String[]{"BARCODEID"}, 1));

		// Wrapping the term in asterisks turns the wildcard comparator into a contains match, so
		// "lap" becomes "*lap*" and matches "Dell laptop 01".
		searchString = "*"+searchString+"*";
	
		// comparator 2: wildcard (like) match, case-insensitive
		Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), searchString, 2,false);
		Criteria c1 = new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), searchString, 2,false);
		criteria = criteria.or(c1);
		
		c1 = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), searchString, 2,false);
		criteria = criteria.or(c1);
		
		c1 = new Criteria(Column.getColumn("Barcodes", "BARCODE"), searchString, 2,false);
		criteria = criteria.or(c1);
		
		sqImpl.setCriteria(criteria);

		logger.log(Level.FINE,"GLOBAL SEARCH (Asset) : sql query (getAssetIDs_UniqueInfo) : {0}",RelationalAPI.getInstance().getSelectSQL(sqImpl));
		DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
		// Only Resources rows are read, so the joined tables serve purely as filters and none of
		// their columns reach the result.
		Iterator it = dObj.getRows("Resources");
		while(it.hasNext()){
			Row row = (Row)it.next();
			// The cast assumes RESOURCEID comes back as a Long; any other type throws
			// ClassCastException.
			resourceIDs.add((Long)row.get("RESOURCEID"));
		}
		logger.log(Level.FINE,"GLOBAL SEARCH (Asset) : to Return ids : {0}",resourceIDs.toString());
		return resourceIDs;
	}

	/**
	 * Returns the IDs of resources whose owner's first name, owner's department name or component
	 * name contains the search string. The list is empty when nothing matches.
	 */
	private ArrayList<Long> getAssetIDs_OwnerInfo(String searchString) throws Exception
	{
		ArrayList<Long> resourceIDs = new ArrayList<Long>();

		String tableName = ("Resources");
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		sqImpl.addSelectColumn(new Column(tableName, "RESOURCEID"));

		String[] resourceId = {"RESOURCEID"};
		sqImpl.addJoin(new Join("Resources", "ResourceOwner", resourceId, new String[]{"RESOURCEID"}, 1));
		sqImpl.addJoin(new Join("ResourceOwner", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1));
		sqImpl.addJoin(new Join("ResourceOwner", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 1));
		// ComponentDefinition hangs off Resources, not ResourceOwner, so a component name can
		// match even for a resource with no owner row.
		sqImpl.addJoin(new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1));
		
		searchString = "*"+searchString+"*";
	
		Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchString, 2,false);
		Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), searchString, 2,false);
		c = c.or(c1);
		
		c1 = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), searchString, 2,false);
		c = c.or(c1);
		
		sqImpl.setCriteria(c);
		
		logger.log(Level.FINE,"GLOBAL SEARCH (Asset) : sql query (getAssetIDs_OwnerInfo) : {0}",RelationalAPI.getInstance().getSelectSQL(sqImpl));
		DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
		Iterator it = dObj.getRows("Resources");
		while(it.hasNext()){
			Row row = (Row)it.next();
			resourceIDs.add((Long)row.get("RESOURCEID"));
		}
		logger.log(Level.FINE,"GLOBAL SEARCH (Asset) : to Return ids : {0}",resourceIDs.toString());
		return resourceIDs;
	}

	/**
	 * Returns the IDs of resources whose asset tag, serial number or any of UDF_CHAR1 to
	 * UDF_CHAR24 contains the search string.
	 */
	private ArrayList<Long> getAssetIDs_AssetInfo(String searchString) throws Exception
	{
		ArrayList<Long> resourceIDs = new ArrayList<Long>();

		String tableName = ("Resources");
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		sqImpl.addSelectColumn(new Column(tableName, "RESOURCEID"));

		String[] resourceId = {"RESOURCEID"};
		sqImpl.addJoin(new Join("Resources", "Resource_Fields", resourceId, new String[]{"RESOURCEID"}, 1));

		searchString = "*"+searchString+"*";	

		Criteria c = new Criteria(Column.getColumn("Resources", "ASSETTAG"), searchString, 2,false);
		
		Criteria c1 = new Criteria(Column.getColumn("Resources", "SERIALNO"), searchString, 2,false);
		c = c.or(c1);
		
		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR1"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR2"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR3"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR4"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR5"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR6"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR7"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR8"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR9"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR10"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR11"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR12"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR13"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR14"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR15"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR16"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR17"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR18"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR19"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR20"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR21"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR22"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR23"), searchString, 2,false);
		c = c.or(c1);

		c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR24"), searchString, 2,false);
		c = c.or(c1);

		// Only the 24 character user-defined fields listed above are searched; a further field is
		// matched only once its own or-term is added here.
		sqImpl.setCriteria(c);

		logger.log(Level.FINE,"GLOBAL SEARCH (Asset) : sql query (getAssetIDs_AssetInfo) : {0}",RelationalAPI.getInstance().getSelectSQL(sqImpl));
		DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
		Iterator it = dObj.getRows("Resources");
		while(it.hasNext()){
			Row row = (Row)it.next();
			resourceIDs.add((Long)row.get("RESOURCEID"));
		}
		logger.log(Level.FINE,"GLOBAL SEARCH (Asset) : to Return ids : {0}",resourceIDs.toString());
		return resourceIDs;
	}

	/**
	 * Runs the given query through the custom view manager and returns its table model. The cast
	 * requires the view to produce a CVTableModel.
	 */
	public CVTableModel getModuleTableModel(SelectQuery sqImpl) throws Exception{

		// Entry and exit are logged under the name getTableModel, so log searches must use that
		// name.
		logger.entering("AssetSelectQueryUtil", "getTableModel", new Object[]{sqImpl});
		CVTableModel model = null;

		CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
		ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));
		logger.log(Level.FINEST,"View Data : {0}",viewData);

		model = (CVTableModel)viewData.getModel();

		logger.exiting("AssetSelectQueryUtil", "getTableModel",model);
		return model;
	}
}
