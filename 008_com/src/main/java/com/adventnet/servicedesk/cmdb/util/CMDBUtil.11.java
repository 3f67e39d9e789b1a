package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.client.cache.web.ClientDataObjectCache;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil 
{
	private static Logger logger;
	
	
	public static void addColumnToViewConfig(String viewName, String colAlias, String displayName, boolean sortEnable, boolean isDateTime, boolean forCIType) throws DataAccessException, Exception
	{
		try
		{
			logger.log(Level.FINE, "viewName="+viewName+"=colAlias="+colAlias+"=displayName="+displayName+" sortEnable "+sortEnable+" isDateTime "+isDateTime+" forCIType "+forCIType);
			SelectQuery sq = new SelectQueryImpl(new Table("ACTableColumns"));
			viewName.split("_");
			logger.log(Level.FINE, "viewName changed="+viewName);
			
			// Each select column is a MAX aggregate and rows are grouped by VIEWNAME, so the query
			// returns one row per view configuration holding that view's highest COLUMNINDEX.
			sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ACTableColumns", "VIEWNAME")));
			sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ACTableColumns", "COLUMNALIAS")));
			Column col = Column.getColumn("ACTableColumns", "COLUMNINDEX");
			col = col.maximum();
			col.setColumnName("COLUMNINDEX");
			col.setColumnAlias("COLUMNINDEX");
			col.setTableAlias("ACTableColumns");
			sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(col));
			
			// Fetch the view configurations, personalized ones included, and add the column only to those views.
			String vName = viewName;
			// Keys are view configuration ids and values are view names; the names are used below
			// to clear each view's cache.
			HashMap<Long, String> viewConfIdMap = ServiceDeskUtil.getAllViewConfigurationMapIncludingPersonalized(viewName);
			ArrayList<Long> viewConfIds = new ArrayList<Long>();
			Set viewConfIdSet = viewConfIdMap.keySet();
			if(viewConfIdSet != null)
			{
				for(Iterator<Long> viewConfIdIter = viewConfIdSet.iterator(); viewConfIdIter.hasNext();)
				{
					viewConfIds.add(viewConfIdIter.next());
				}
			}
			Criteria cr = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewConfIds.toArray(), 8);
			sq.setCriteria(cr);
			List list = new ArrayList(1);
			list.add(Column.getColumn("ACTableColumns", "VIEWNAME"));
			GroupByClause gbc = new GroupByClause(list);
			sq.setGroupByClause(gbc);
			DataObject daob = DataAccessUtil.getInstance().get(sq);
			logger.log(Level.FINE, "daob="+daob);
			logger.log(Level.FINE, "daob="+daob.isEmpty());
			
			// Initial index; replaced below by the view's current maximum column index where one is found.
			Integer colIndex= new Integer(new SecureRandom().nextInt(10000000));
			DataObject daob1=ResourcesUtil.getInstance().constructDataObject();
			boolean isVisible = true;
			// Columns added for CI types or for these view families start hidden, in both
			// ACTableColumns and ACColumnConfiguration.
			if(forCIType || viewName.startsWith("RequestsView") || viewName.startsWith("RequesterReqView") || viewName.startsWith("ArchiveRequestsView") || viewName.startsWith("AssociatedProjectRequests") || viewName.startsWith("AssociatedChangeIncidents") || viewName.startsWith("AssociatedIncidents") || viewName.startsWith("ProjectListView") || viewName.startsWith("WorkLogListView"))
			{
				isVisible = false;
			}
			
			if(!daob.isEmpty())
			{
				Iterator it = daob.getRows("ACTableColumns");
				while(it.hasNext()){
					Row row = (Row)it.next();
					Long viewId = (Long)row.get("VIEWNAME");
					// This is overwritten on every row, so after the loop colIndex holds the last
					// view's maximum, which is then used for the ACColumnConfiguration row and for
					// updateRelatedViews.
					colIndex = (Integer)row.get("COLUMNINDEX");
					logger.log(Level.FINE, "colIndex==="+colIndex);
					Row addRow = new Row("ACTableColumns");
					addRow.set("VIEWNAME", viewId);
					// The new column goes after the current last one: a view whose highest index
					// is 7 gets the column at 8.
					addRow.set("COLUMNINDEX", new Integer(colIndex.intValue()+1));
					addRow.set("COLUMNALIAS", colAlias);
					addRow.set("DISPLAYNAME", displayName);
					addRow.set("VISIBLE", isVisible);
					String viewNameFromViewConfiguration = (String) viewConfIdMap.get(viewId);
					// Cleared per configuration name so that personalized copies also reload with
					// the new column.
					ClientDataObjectCache.clearCacheForView(viewNameFromViewConfiguration);
					daob1.addRow(addRow);
				}
			}
			else if(!forCIType)
			{
				// Used only when no table columns matched and the column is not for a CI type.
				colIndex = getColumnIndexforViewConfig(viewName);
			}
			
			
			Row addRow = new Row("ACColumnConfiguration");
			Long viewNo = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList","NAME","NAME_NO",viewName);
			addRow.set("CONFIGNAME", viewNo);
			addRow.set("COLUMNALIAS", colAlias);
			addRow.set("DISPLAYNAME", displayName);
			addRow.set("COLUMNINDEX", new Integer(colIndex.intValue()+1));
			addRow.set("SORTENABLED", sortEnable);
			// Searching is enabled exactly when sorting is; the view-specific branches below may
			// turn it off for date columns.
			addRow.set("SEARCHENABLED", sortEnable);
			addRow.set("VISIBLE", isVisible);
			if(sortEnable && !viewName.startsWith("RequestsView"))
			{
				addRow.set("TRIM_MSG_LINK", "showTrimmedMessage");
				addRow.set("TRIM_LENGTH", new Integer("22"));
			}
			else
			{
				addRow.set("TRIM_MSG_LINK", "defaultTrimmedMessageDisplayer");
			}
			// This is a default; the view-name checks below may replace the transformer, and the
			// later checks win.
			if(forCIType)
			{
				addRow.set("TRANSFORMER", "com.adventnet.servicedesk.cmdb.action.CIListViewsTransformer");
			}
			else
			{
				addRow.set("TRANSFORMER", "com.adventnet.servicedesk.cmdb.action.CIRelationshipViewsTransformer");
			}
			if(isDateTime)
			{
				addRow.set("DATE_FORMAT", "MMM d, yyyy hh:mm a");
			}
			if(viewName.startsWith("RequestsView") || viewName.startsWith("RequesterReqView") || viewName.startsWith("ArchiveRequestsView") || viewName.startsWith("AssociatedProjectRequests") || viewName.startsWith("AssociatedChangeIncidents") || viewName.startsWith("AssociatedIncidents"))
			{
				addRow.set("TRANSFORMER", "com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderColumnTransformer");
				addRow.set("VISIBLE", false);
				addRow.set("ISHEADERVISIBLE", true);
				addRow.set("DEFAULT_TEXT", "-");
				if(isDateTime)
				{
					addRow.set("SEARCHENABLED", false);
				}
				if(viewName.startsWith("AssociatedProjectRequests") || viewName.startsWith("AssociatedChangeIncidents") || viewName.startsWith("AssociatedIncidents"))
				{
					addRow.set("TRIM_LENGTH", new Integer("20"));
					addRow.set("TRIM_MSG_LINK", "showTrimmedMessage");
				}
			}
			else if(viewName.startsWith("WorkLogListView"))
			{
				addRow.set("TRANSFORMER", "com.calvodex.servicedesk.common.action.WorkLogTransformer");
				if(isDateTime)
				{
					addRow.set("SEARCHENABLED", false);
				}
			}
			else if(isDateTime){
				// The renderer row is added only for date columns outside the request and work log
				// view families.
				Row acRenderConfigRow = new Row("ACRendererConfiguration");
				Long viewNameNo = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList","NAME","NAME_NO",viewName);
				acRenderConfigRow.set("CONFIGNAME", viewNameNo);
				acRenderConfigRow.set("COLUMNALIAS", colAlias);
				acRenderConfigRow.set("PROPERTYNAME", "DATE_TIME_FORMAT");
				acRenderConfigRow.set("PROPERTYVALUE", "DATE");
				daob1.addRow(acRenderConfigRow);
			}
			if(viewName.startsWith("ProjectListView") || viewName.startsWith("ProjectTemplateListView"))
			{
				String transformer = "com.calvodex.servicedesk.project.action.ProjectTransformer";
				if(viewName.startsWith("ProjectTemplateListView")){
					transformer = "com.adventnet.servicedesk.common.listview.SDDefaultTransformer";
					// Template views drop the date format, including one set above for date
					// columns.
					addRow.set("DATE_FORMAT", null);
				}
				addRow.set("TRANSFORMER", transformer);
				addRow.set("VISIBLE", false);
				addRow.set("ISHEADERVISIBLE", true);
				if(isDateTime)
				{
					addRow.set("SEARCHENABLED", false);
				}
			}
			// Added last so that every override above is already on the row; both tables are
			// written in one add call.
			daob1.addRow(addRow);
			ResourcesUtil.getInstance().add(daob1);
			// Related views and caches are updated only after the rows are stored, so a failed add
			// leaves them unchanged.
			updateRelatedViews(viewName,colAlias,colIndex);
			ClientDataObjectCache.clearCacheForView(viewName);
			CMDBUtil.getInstance().clearMickeyCache();
		}
		catch(DataAccessException e) 
		{
			e.printStackTrace();
			// Error code 1001 is logged as an already added configuration, but the exception is
			// still rethrown.
			if(e.getErrorCode()== 1001)
				logger.log(Level.INFO, "The config is already added for view="+displayName);
			else {
				e.printStackTrace();
				logger.log(Level.INFO, "Cant able to add View Config for displayName="+displayName+" code="+e.getErrorCode());
			}
			throw e;
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Cant able to add View Config for displayName="+displayName);
			e.printStackTrace();
			throw e;
		}
	}
	
	
 
	/**
	 * Returns null when ciId is null or no Resources row matches; if several rows match, only the
	 * first is read.
	 */
	public Long getResourceID(Long ciId) throws Exception {
		Long resourceid=null;
		if(ciId!=null){
			Criteria c = new Criteria(Column.getColumn("Resources","CIID"), ciId , 0);
			DataObject dO=DataAccessUtil.getInstance().get("Resources", c);
			if(dO.containsTable("Resources")){
				Row r1=dO.getFirstRow("Resources");
				resourceid=(Long) r1.get("RESOURCEID");
				return resourceid;
			}
		}
		return resourceid;
	}
	
	/**
	 * Returns null when ciId is null or no ServiceDefinition row matches; if several rows match,
	 * only the first is read.
	 */
	public Long getServiceID(Long ciId) throws Exception {
		Long serviceid=null;
		if(ciId!=null){
			Criteria c = new Criteria(Column.getColumn("ServiceDefinition","CIID"), ciId , 0);
			DataObject dO=DataAccessUtil.getInstance().get("ServiceDefinition", c);
			if(dO.containsTable("ServiceDefinition")){
				Row r1=dO.getFirstRow("ServiceDefinition");
				serviceid=(Long) r1.get("SERVICEID");
				return serviceid;
			}
		}
		return serviceid;
	}
	
	/**
	 * Looks the id up in the data object from getAttributesDO, without running a new query;
	 * returns null when there is no match.
	 */
	public String getAttributeColumnName(Long attributeID) throws Exception{
		String toReturn = null;
		DataObject dObj = getAttributesDO();
		Row row = dObj.getRow("Attributes", new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attributeID, 0));
		if(row != null){
			toReturn = (String)row.get("COLUMNNAME");
		}
		return toReturn;
	}
	
	public Vector getCITypeAttributes(Long ciTypeId, HttpServletRequest request) throws Exception
	{
		// Delegates with an empty selection list and false as the last flag.
		return getCITypeAttributes(ciTypeId, request, new ArrayList(), false);
	}
	
	public Vector getCITypeAttributes(Long ciTypeId, HttpServletRequest request,ArrayList selectedCols) throws Exception
	{
		return getCITypeAttributes(ciTypeId, request, selectedCols, false);
	}
}
