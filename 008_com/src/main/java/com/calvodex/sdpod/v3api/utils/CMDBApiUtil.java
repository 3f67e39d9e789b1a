/*
 * Provides the configuration item (CI) helpers behind the v3 API: working out a request's CI type,
 * limiting queries to the user's sites, reading and writing custom attribute values across a CI
 * type's inheritance chain, building history and field metadata, and changing a CI's type or
 * relationships. Reads build one query with getSelectQueryForCIAttributes, which joins CI to every
 * type table and lookup table. getCIAttributeDataArray then turns the rows into JSON groups named
 * ci_<table>_fields, whose keys come from getAPIKeyName. Writes flatten the same groups from the
 * input and pass them to addOrUpdateCIAttributesData, which calls getAPIKeyName again, so keys
 * from a response are accepted on update. Callers get the class through the lazily created
 * instance from getInstance, which also sets the shared static logger; the static getClientTime
 * logs through that logger, so getInstance must run before it.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance fields, so every method works from its arguments, the request context objects
 * and the database; the only shared state is the two static fields below.
 */
public class CMDBApiUtil
{
	/**
	 * Stays null until the first getInstance call.
	 */
	private static Logger	logger;
	/**
	 * Holds the lazily created shared instance handed out by getInstance.
	 */
	private static CMDBApiUtil	util	= null;

	/**
	 * The first call creates the instance and the logger together; every later call returns the
	 * same object. Methods inside the class, such as getCIHistoryJSON and handleCIRelationships,
	 * also go through getInstance rather than reading this field directly.
	 */
	public static CMDBApiUtil getInstance() throws Exception
	{
		if ( util == null )
		{
			util = new CMDBApiUtil( );
			logger = Logger.getLogger( CMDBApiUtil.class.getName( ) );
		}

		return util;
	}

	/**
	 * If filter_by contains a CI type id, it is taken. Otherwise the CI type id is taken from the input data or from the entity id.
	 */
	public Long getCITypeID( APIRequest apiRequest ) throws Exception
	{
		// Runs before the null test below, so apiRequest.inputData must not be null here; the bean
		// is only used in the ci_type branch.
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject( );
		Long ciTypeID = null;
		JSONObject listInfo = null;
		if ( apiRequest.inputData != null && apiRequest.inputData.listInfoObj != null )
		{
			// The list info holds the filter_by object of list requests; for other requests
			// listInfo stays null and the later branches decide.
			listInfo = (JSONObject) apiRequest.inputData.listInfoObj.getListInfo( );
		}

		// The sources are tried in a fixed order and the first match wins: filter_by.id, then the
		// template id or stored type of a metainfo request, then ci_type.id in the body, then the
		// stored CI's own type. For example, a list request with filter_by {"id": 7} yields 7 even
		// when the body also names a ci_type.
		if ( listInfo != null && listInfo.has( "filter_by" ) && listInfo.getJSONObject( "filter_by" ).has( "id" ) )
		{
			ciTypeID = listInfo.getJSONObject( "filter_by" ).getLong( "id" );
		}
		else if ( "metainfo".equals( apiRequest.convenienceOperationName ) )
		{
			// For metainfo calls the raw input JSON is read instead of the bean, because the type
			// arrives there as template.id.
			JSONObject jObj = (JSONObject) apiRequest.inputData.getInputJSON( );
			if ( jObj != null && jObj.has( "template" ) )
			{
				ciTypeID = jObj.getJSONObject( "template" ).getLong( "id" );
			}
			// This lookup runs after the template read, so for assetci and workstationci with an
			// entity id the stored type replaces any template id.
			Long entityID = apiRequest.entityId;
			if ( entityID != null && ( apiRequest.entity.getName( ).equals( "assetci" ) || apiRequest.entity.getName( ).equals( "workstationci" ) ) )
			{
				// For the asset and workstation CI variants the CI type comes from the entity itself
				ciTypeID = CMDBUtil.getInstance( ).getCITypeId( apiRequest.entityId );
			}
		}
		else if ( inputJSON != null && inputJSON.has( "ci_type" ) )
		{
			ciTypeID = (Long) inputJSON.getJSONObject( "ci_type" ).getLong( "id" );
		}
		else if ( apiRequest.entityId != null )
		{
			// This is the last fallback; when no branch applies, the method returns null and
			// callers must handle that.
			ciTypeID = CMDBUtil.getInstance( ).getCITypeId( apiRequest.entityId );
		}
		return ciTypeID;
	}

	public boolean isUserAllowedForCI( Long userId, Long ciId ) throws Exception
	{
		// Loads the CI row by id; when no row matches, the CI table is absent from the DataObject
		// and the method falls through to false.
		Criteria criteria = new Criteria( Column.getColumn( "CI" , "CIID" ) , ciId , 0 );
		DataObject ciDO = DataAccessUtil.getInstance( ).get( "CI" , criteria );

		if ( ciDO.containsTable( "CI" ) )
		{
			// A null SITEID marks a CI that belongs to no site; that case is decided without
			// looking at the user's site list.
			Long siteId = (Long) ciDO.getFirstValue( "CI" , "SITEID" );
			{
				if ( siteId == null )
				{
					// Without restricted access, any user may see CIs that belong to no site.
					if ( !ServiceDeskUtil.getInstance( ).isRestrictedAccess( ) )
					{
						return true;
					}
					// Checking whether the user contained in a role that can manage resources not in any site
					return ServiceDeskUtil.getInstance( ).isUserContainsRole( "Resources not in any site" , userId );
				}
				// The user's sites come back as a map, and only its keys are compared with the
				// CI's site. For example, a CI with SITEID 4 is allowed when the map holds key 4
				// and refused otherwise.
				Map siteDetails = ServiceDeskUtil.getInstance( ).getUserSites( userId );
				if ( siteId != null && siteDetails.containsKey( siteId ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds empty rows (with the CI id) in the attribute tables of the CI type and its parent CI types
	 */
	public DataObject addCIDetails( Object ciid , Long ciTypeID ) throws Exception
	{
		// Starts from an empty DataObject, so the caller can merge the result into a larger add.
		DataObject dObj = DataAccessUtil.getInstance( ).constructDataObject( );
		if ( ciTypeID != null )
		{
			// The hierarchy of CI types based on inheritance is obtained, so that a row is created for each attribute table
			Vector ciTypeIDs = CMDBUtil.getInstance( ).getParentCITypeIds( ciTypeID , null );
			// Adds one Row per type in the chain, each holding only CIID; the attribute columns
			// stay unset until addCIAttributesData fills them. addOrUpdateCIAttributesData only
			// writes to type tables that already have a row, so these rows must exist before
			// attribute values are applied on create.
			for ( int i = 0 ; i < ciTypeIDs.size( ); i++ )
			{
				String tableName = CMDBUtil.getInstance( ).getCITypeTableName( (Long) ciTypeIDs.get( i ) );
				Row row = new Row( tableName );
				row.set( "CIID" , ciid );
				dObj.addRow( row );
			}
			return dObj;
		}
		else
		{
			// A null type id yields null rather than an empty DataObject, so callers must test the
			// result before merging it.
			return null;
		}
	}

	/**
	 * Based on the software ID, citypeid of the software is returned
	 */
	public Long getSWCitypeId( Long swId ) throws Exception
	{
		// Looks up the SoftwareList row by SOFTWAREID; only the first matching row is read.
		DataObject dObj = DataAccessUtil.getInstance( ).get( "SoftwareList" , new Criteria( Column.getColumn( "SoftwareList" , "SOFTWAREID" ) , swId , 0 ) );
		Long ciTypeId = null;

		if ( dObj != null && dObj.containsTable( "SoftwareList" ) )
		{
			Row swRow = dObj.getFirstRow( "SoftwareList" );
			// Returns null both when the software is unknown and when its CITYPEID column is
			// empty.
			if ( swRow.get( "CITYPEID" ) != null )
			{
				ciTypeId = (Long) swRow.get( "CITYPEID" );
			}
		}
		return ciTypeId;
	}

	/**
	 * site, name, description are updated to ci table
	 */
	public void updateCIRow(Row ciRow, EntityBeanObject inputJSON) throws Exception
	{
		// A field is copied only when isNull reports false for it, so fields for which isNull is
		// true keep whatever the row already holds.
		if (!inputJSON.isNull("name"))
		{
			ciRow.set("CINAME", inputJSON.getString("name"));
		}

		if (!inputJSON.isNull("site"))
		{
			// The site arrives as an object, and only its id is stored in SITEID.
			ciRow.set("SITEID", inputJSON.getJSONObject("site").getLong("id"));
		}
		if (!inputJSON.isNull("sys_description"))
		{
			ciRow.set("DESCRIPTION", inputJSON.getString("sys_description"));
		}
	}

	/**
	 * Based on filterby CI type id, CI types are filtered. also the member CI types are filtered while querying the CI types.
	 */
	public Criteria getCriteriaForGetList(ListInfo input, Criteria cri, Entity entity) throws Exception
	{
		// The list info must be a JSONObject, or this cast fails.
		JSONObject jObj = (JSONObject) input.getListInfo( );
		Long ciTypeID = null;

		if (jObj.has("filter_by") && jObj.getJSONObject("filter_by").has("id"))
		{
			ciTypeID = (Long) jObj.getJSONObject("filter_by").getLong("id");
		}
		else if("workstationci".equals(entity.getName()))
		{
			// Giving default filterby for workstation variant, to fetch all types of workstation CIs
			ciTypeID = (Long) CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
		}
		// Workstation lists accept only types whose top-most parent is the Workstation type or the
		// Server type. A filter_by id whose top-most parent is any other type raises
		// SDPAPIException 4001 naming filter_by; a null top-most parent passes the check.
		if ("workstationci".equals(entity.getName()) && ciTypeID != null) 
		{
			Long parentTypeId = (Long) CMDBUtil.getInstance().getTopMostParentCITypeID(ciTypeID);
			Long wsCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
            Long serverTypeId=CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server"));
			if (parentTypeId != null && !parentTypeId.equals(wsCITypeId)&&!parentTypeId.equals(serverTypeId)) {
				throw new SDPAPIException(4001, "filter_by");
            }
		}
		if (ciTypeID != null)
		{
			try
			{
				Vector vec = CMDBUtil.getInstance( ).getChildCITypeIds( ciTypeID , null ); // Getting the child or inherited CI types in order to get the member CIS of the CI type being queried.
				// The type criterion is ANDed onto the caller's criteria when there is one, so
				// existing filters still apply; otherwise it becomes the whole criteria. Its value
				// is the array returned by getChildCITypeIds for the queried type.
				if ( cri != null )
				{
					cri = cri.and( new Criteria( Column.getColumn( "CIType" , "TYPEID" ) , vec.toArray( ) , 8 ) );
				}
				else
				{
					cri = new Criteria( Column.getColumn( "CIType" , "TYPEID" ) , vec.toArray( ) , 8 );
				}

			}
			catch (Exception e)
			{
				// The exception is printed and then rethrown unchanged, so callers still see the
				// original failure.
				e.printStackTrace( );
				throw e;
			}
		}
		// Without a type id, the caller's criteria come back unchanged, and may be null.
		return cri;
	}
	
	/**
	 * Scoping applies only under restricted access; otherwise the query is left as it is. The site
	 * criterion is ANDed after any existing criteria, so the query's own filters stay in force.
	 */
	public void applyScopingRulesForSelectQuery( SelectQuery sql, Entity entity ) throws Exception
	{		
		if ( ServiceDeskUtil.getInstance( ).isRestrictedAccess( ) )
		{
			Criteria scopeCri = getCriteriaForSiteRestrictedAccess();
			Criteria criteria = sql.getCriteria();
			if(criteria != null) {
				criteria = criteria.and(scopeCri);
			}
			else {
				criteria = scopeCri;
			}
			sql.setCriteria(criteria);
		}
	}
	
	public Criteria getCriteriaForSiteRestrictedAccess() throws Exception {
		Criteria toReturnCri= null;
        // Builds a subquery that selects the logged-in user's SITEID values from UserSiteMapping.
        // It is not run here; it is wrapped into the returned criteria as a derived column, so it
        // is evaluated as part of the outer query.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
        sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), APIContext.getLoggedInUserId(), 0));
        sq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
        // The subquery is passed to updateHelpdeskCriteria before it is wrapped, so any condition
        // that call adds becomes part of it.
        MDHSettings.getInstance().updateHelpdeskCriteria(sq);
        Column dc = new DerivedColumn("SITEID", sq);
        // The criterion compares CI.SITEID with the derived column, so the outer query must
        // include the CI table.
        toReturnCri = new Criteria(Column.getColumn("CI", "SITEID"), dc, 8);
        return toReturnCri;
	}
	
	/**
	 * Deletes the relationship between the host and the WS, in both directions (runs and runs on).
	 */
	public void deleteOldVMRelationship( Long ciId, Long oldHostId ) throws Exception
	{

		// The parameter arrives as a resource id and is replaced by that resource's CI id, because
		// CIRelationships rows link CI ids.
		oldHostId = CMDBUtil.getInstance( ).getCIIDForResourceId( oldHostId );
		Long runsRelationshipTypeId = null;
		Long runsOnRelationshipTypeId = null;

		CMDBUtil.getInstance( );
		// One DataObject supplies both the RelationshipType rows and the RelationshipTypeHierarchy
		// rows used below.
		DataObject relTypesDO = CMDBUtil.getAllRelationshipTypes( );
		// The runs-on type is the one whose internal relationship name is Virtualized by; its
		// inverse, the runs type, is found through the hierarchy table.
		Criteria cr1 = new Criteria( Column.getColumn( "InternalRelationshipType" , "RELATIONSHIP" ) , "Virtualized by" , 0 );
		Row relTypeRow = relTypesDO.getRow( "RelationshipType" , cr1 );
		runsOnRelationshipTypeId = (Long) relTypeRow.get( "RELATIONSHIPTYPEID" );

		Criteria cr2 = new Criteria( Column.getColumn( "RelationshipTypeHierarchy" , "PARENTRTID" ) , runsOnRelationshipTypeId , 0 );
		cr2 = cr2.or( new Criteria( Column.getColumn( "RelationshipTypeHierarchy" , "CHILDRTID" ) , runsOnRelationshipTypeId , 0 ) );
		Row relTypeHierarchyRow = relTypesDO.getRow( "RelationshipTypeHierarchy" , cr2 );
		Long relTypeHierParent = (Long) relTypeHierarchyRow.get( "PARENTRTID" );
		Long relTypeHierChild = (Long) relTypeHierarchyRow.get( "CHILDRTID" );
		// A hierarchy row pairs a type with its inverse, and the pair may sit in either column, so
		// whichever side is not the runs-on id is taken as the runs id. For example, a row with
		// PARENTRTID equal to the runs-on id and CHILDRTID 31 gives a runs id of 31.
		if ( relTypeHierParent.equals( runsOnRelationshipTypeId ) )
		{
			runsRelationshipTypeId = relTypeHierChild;
		}
		else
		{
			runsRelationshipTypeId = relTypeHierParent;
		}

		// Both the runs and the runsOn relationship between the hosts are searched for and deleted.
		Criteria delRelCri1 = new Criteria( Column.getColumn( "CIRelationships" , "CIID" ) , oldHostId , 0 );
		delRelCri1 = delRelCri1.and( new Criteria( Column.getColumn( "CIRelationships" , "CIID2" ) , ciId , 0 ) );
		delRelCri1 = delRelCri1.and( new Criteria( Column.getColumn( "CIRelationships" , "RELATIONSHIPTYPEID" ) , runsRelationshipTypeId , 0 ) );
		Criteria delRelCri2 = new Criteria( Column.getColumn( "CIRelationships" , "CIID" ) , ciId , 0 );
		delRelCri2 = delRelCri2.and( new Criteria( Column.getColumn( "CIRelationships" , "CIID2" ) , oldHostId , 0 ) );
		delRelCri2 = delRelCri2.and( new Criteria( Column.getColumn( "CIRelationships" , "RELATIONSHIPTYPEID" ) , runsOnRelationshipTypeId , 0 ) );

		// Two directed rows are matched, host to CI with the runs type and CI to host with the
		// runs-on type, and both are removed by one delete over their OR.
		ResourcesUtil.getInstance( ).delete( delRelCri1.or( delRelCri2 ) );
	}	
	
	/**
	 * Adds the VM relationships for the host CI.
	 */
	public void handleVMRelationships(DataObject dObj, boolean isUpdate, JSONObject vmHost) throws Exception
	{
		Long hostCIID = null;
		// optLong returns 0 when id is missing, so a host object without an id leads to a lookup
		// of resource 0.
		Long hostId = (Long) vmHost.optLong("id");
		boolean addRelation = true;
		hostCIID = CMDBUtil.getInstance().getCIIDForResourceId(hostId);
		
		//While update if the input VM information is same as the existing VM information then we don't need to update the VM info and hence the VM relationship 
		if(isUpdate && dObj.containsTable("VMInfo")){
			// On update, the existing VMInfo row names the current host in WORKSTATIONID, and that
			// value is compared with the incoming host resource id; equal ids mean the host is
			// unchanged and no relationship work is done.
			Row vmRow = dObj.getFirstRow("VMInfo");
			Long vmId = (Long) vmRow.get("WORKSTATIONID");
			if(vmId != null &&  vmId.equals(hostId)) {
				addRelation = false;
			}
		}
		
		// addRelation is always true on create, so both CMDBUtil calls then run against the
		// caller's DataObject, which is changed in place; nothing is returned.
		if(addRelation){
			CMDBUtil.getInstance().addVMRelationships(dObj, null, hostCIID, null, false, isUpdate);
			CMDBUtil.getInstance().updateVMRelationship(dObj);
		}
	}
	
	public JSONObject[] getCIHistoryJSON(APIRequest apiRequest, Entity entity) throws Exception 
	{
		//There is no get start_time option with ci history, so passing null.
		JSONArray jArray = getInstance().getCIHistoryInAPIFormat(null, apiRequest.inputData.getEntityId());
		// The JSONArray is copied element by element into a plain array, keeping the order in
		// which the history query sorted the rows.
		int len = jArray.length();
		JSONObject[] history = new JSONObject[len];
		
		for(int i=0; i<len; i++) 
		{
			history[i] = jArray.getJSONObject(i);
		}
		return history;
	}
	
	public JSONArray getCIHistoryInAPIFormat(Long operationTime, Long id) throws Exception
	{
		JSONArray toReturn = new JSONArray();
		// getCompletedCIHistory sets CIData only when history rows exist, so a CI without history
		// yields an empty array rather than an error.
		JSONObject jObj = getCompletedCIHistory(operationTime, id);
		if(jObj.has("CIData")) 
		{
			JSONArray ciArray = jObj.getJSONArray("CIData");
			for(int i=0; i<ciArray.length(); i++)
			{
				// Each internal history object is reshaped into the API form by
				// convertTOAPIFormat.
				toReturn.put(convertTOAPIFormat(ciArray.getJSONObject(i)));
			}
		}
		return toReturn;
	}
	
	public JSONObject getCompletedCIHistory(Long operationTime, Long ciId) throws Exception 
	{
		JSONObject toReturn = new JSONObject();
		JSONArray jsnArray = new JSONArray();
		ArrayList<Long> operationTimes = new ArrayList<Long>();
		// The bundle is tied to the current user's id, so the added, changed and removed phrases
		// come out in that user's language.
		SDResourceBundle bnd= new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		
		// A null or 0 cutoff means now, so a call without a start time reads the latest entries.
		if( operationTime == null || operationTime == 0) 
		{
			operationTime = new Long(System.currentTimeMillis());
		}
		
		// First step: choose which operation times to show. The subquery filters this CI's history
		// against operationTime and sorts by OPERATIONTIME with the sort flag false. Range(0, 15)
		// then keeps only the first window of that order, so the main query works on a bounded set
		// of operation times.
		SelectQuery subSql = new SelectQueryImpl(Table.getTable("CIHistory"));
		subSql.addSelectColumn(Column.getColumn("CIHistory", "HISTORYID"));
		subSql.addSelectColumn(Column.getColumn("CIHistory", "OPERATIONTIME"));
		Criteria cri = new Criteria(Column.getColumn("CIHistory", "CIID"), ciId, 0);
		cri = cri.and(new Criteria(Column.getColumn("CIHistory", "OPERATIONTIME"), operationTime, 7));
		subSql.setCriteria(cri);
		subSql.setRange(new Range(0, 15));
		subSql.addSortColumn(new SortColumn(new Column("CIHistory", "OPERATIONTIME"), false));
		DataObject dObject = DataAccessUtil.getInstance().get(subSql);
			
		if(dObject != null && !dObject.isEmpty() && dObject.containsTable("CIHistory")) 
		{
			// Only the OPERATIONTIME values are kept. If two history rows share a time, the value
			// appears twice, and the main query simply matches both rows.
			Iterator itr = dObject.getRows("CIHistory");
				
			while(itr.hasNext()) 
			{
				Row ciRow = (Row) itr.next();
				operationTimes.add((Long) ciRow.get("OPERATIONTIME"));
			}
		}
		// Second step: load the full history rows together with their detail rows for the
		// collected times, joined on HISTORYID.
		SelectQuery mainSql = new SelectQueryImpl(Table.getTable("CIHistory"));
		mainSql.addSelectColumn(Column.getColumn("CIHistory", "*"));
		mainSql.addSelectColumn(Column.getColumn("CIHistoryDetails", "*"));
		
		String[] ciHistoryIds = {"HISTORYID"};
		Join ciHisJoin = new Join("CIHistory", "CIHistoryDetails", ciHistoryIds, ciHistoryIds, 1);
		mainSql.addJoin(ciHisJoin);
		
		// The collected times become the value array of the OPERATIONTIME criterion. The CIID
		// condition is added again because other CIs can have history at the same instants.
		Long times[] = operationTimes.toArray(new Long[operationTimes.size()]);
		Criteria mainCri = new Criteria(Column.getColumn("CIHistory", "OPERATIONTIME"), times, 8);
		mainCri = mainCri.and(new Criteria(Column.getColumn("CIHistory", "CIID"), ciId, 0));
		
		mainSql.setCriteria(mainCri);
		mainSql.addSortColumn(new SortColumn(new Column("CIHistory", "OPERATIONTIME"), false));	
		DataObject dObj = DataAccessUtil.getInstance().get(mainSql);
		// Logs the generated SQL at FINE after the query has already run.
		logger.log(Level.FINE, "CI History SelectQuery ==> "+RelationalAPI.getInstance().getSelectSQL(mainSql));
			
		if(dObj != null && !dObj.isEmpty() && dObj.containsTable("CIHistory")) 
		{
			Iterator itr = dObj.getRows("CIHistory");
		
			// count numbers one history row's data entries with the keys "0", "1" and so on; it is
			// reset after each history row.
			int count = 0;
			while(itr.hasNext()) 
			{
				JSONObject jData = new JSONObject();
				JSONObject jObj = new JSONObject();
				JSONArray temp = new JSONArray();
				Row ciRow = (Row) itr.next();
				operationTime = (Long) ciRow.get("OPERATIONTIME");
				String field =null;
				String operationName=null;
				String current_value=null;
				String previous_value=null;
				
				// Detail rows are taken from the DataObject already loaded, filtered by HISTORYID,
				// so no further query runs per history row.
				Iterator itrtr = dObj.getRows("CIHistoryDetails", new Criteria(Column.getColumn("CIHistoryDetails", "HISTORYID"), (Long) ciRow.get("HISTORYID"), 0));
				
				while (itrtr.hasNext())
				{
					Row row = (Row) itrtr.next();
					String data = null;
					Long operation = (Long) row.get("OPERATION");
					// OPERATION 1 is treated as an addition. The text is the table name, the
					// localized added phrase and ADDITIONALINFO. The diff shows ADDITIONALINFO as
					// the current value and "-" as the previous value.
					if (operation == 1)
					{
						data = (String) row.get("TABLENAME") + " " + bnd.getString("sdp.history.added") + " - " + (String) row.get("ADDITIONALINFO");
						// For these three table names the message is ADDITIONALINFO alone, without
						// the table-name prefix.
						if ("VMHosts".equals((String) row.get("TABLENAME")) || "-".equals((String) row.get("TABLENAME")) || "VMInfo".equals((String) row.get("TABLENAME")))
						{
							data = (String) row.get("ADDITIONALINFO");
						}
						field= (String) row.get("TABLENAME");
						operationName="Added";
						current_value=(String) row.get("ADDITIONALINFO");
						previous_value="-";
					}
					else if (operation == 2)
					{
						// OPERATION 2 is a field change; an empty OLDVALUE is shown as "-".
						String oldValue = "".equals(row.get("OLDVALUE")) ? "-" : (String) row.get("OLDVALUE");
						String newValue = (String) row.get("NEWVALUE");

						// For the Date conversion type, both values are stored as millisecond
						// strings and are turned into display dates; "-" placeholders are left as
						// they are. For example, a NEWVALUE of "1700000000000" passes through
						// Long.valueOf and then convertLongToDate.
						if ("Date".equals((String) row.get("CONVERSIONTYPE")))
						{
							if (!"-".equals(newValue))
							{
								newValue = ServiceDeskUtil.getInstance().convertLongToDate(Long.valueOf(newValue));
							}
							if (!"-".equals(oldValue))
							{
								oldValue = ServiceDeskUtil.getInstance().convertLongToDate(Long.valueOf(oldValue));
							}
						}

						// An empty or null new value shows as "-", both in the message and in
						// current_value.
						if ("".equals(newValue) || newValue == null)
						{
							newValue = "-";
						}

						if ("".equals(oldValue))
						{
							oldValue = "-";
						}
						// The message reads: attribute, changed-from phrase, old value, to phrase,
						// new value. The phrases are localized and the values are not.
						data = (String) row.get("ATTRIBUTE") + " " + bnd.getString("sdp.purchase.history.changedfrom") + " " + oldValue + " " + bnd.getString("sdp.project.history.to") + " " + newValue;
						field=(String) row.get("ATTRIBUTE");
						operationName="Updated";
						current_value=newValue;
						previous_value=oldValue;
					}
					else if (operation == 3)
					{
						// OPERATION 3 is a removal. For QueueDefinition rows, ADDITIONALINFO holds
						// a bundle key, and the message is that key's localized text.
						data = (String) row.get("TABLENAME") + " " + bnd.getString("sdp.history.removed") + " - " + (String) row.get("ADDITIONALINFO");
						if ("VMHosts".equals((String) row.get("TABLENAME")) || "VMInfo".equals((String) row.get("TABLENAME")))
						{
							data = (String) row.get("ADDITIONALINFO");
						}
						else if ("QueueDefinition".equalsIgnoreCase((String) row.get("TABLENAME")))
						{
							String dataKey = (String) row.get("ADDITIONALINFO");
							data = bnd.getString(dataKey);
						}
						field=(String) row.get("TABLENAME");
						operationName="Deleted";
						current_value="-";
						previous_value=(String) row.get("ADDITIONALINFO");
					}
					// Adds one diff entry per detail row. operationName is overwritten by each
					// detail, so the history row reports the operation of its last detail; for
					// example, a history with an update detail followed by an addition detail is
					// reported as Added.
					JSONObject dataDiff = new JSONObject();
					dataDiff.put("field",field);
					dataDiff.put("current_value",current_value);
					dataDiff.put("previous_value",previous_value);
					temp.put(dataDiff);
					jData.put(String.valueOf(count), data);
					count++;
				}
				jObj.put("operation", (String) operationName);
				jObj.put("time", (Long) ciRow.get("OPERATIONTIME"));
				jObj.put("id", (Long) ciRow.get("HISTORYID"));
				// operationTime holds the time formatted for the current user, with N/A as the
				// fallback, while time holds the raw milliseconds.
				jObj.put("operationTime", ServiceDeskUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) ciRow.get("OPERATIONTIME"), "N/A"));
				// EDITMODE is itself a bundle key, and the localized text is what goes into the
				// response.
				jObj.put("editMode", bnd.getString((String) ciRow.get("EDITMODE")));
				jObj.put("data", jData);
				jObj.put("diff",temp );
				
				Long userId = (Long) ciRow.get("USERID");
				String userName = ServiceDeskUtil.getInstance().getUserName(userId);
				jObj.put("userid", userId);
				// Rows with no user name, or an empty one, are attributed to System.
				if(userName == null || "".equals(userName)) {
					userName = "System";
				}
				jObj.put("userName",userName);
				jObj.put("tempTime", (Long) ciRow.get("OPERATIONTIME"));
				jsnArray.put(jObj);
				count = 0;	
			}
			// LastOperationTime is the OPERATIONTIME of the last row iterated, which is the end of
			// the sorted list. Both keys are absent when no history rows were found.
			toReturn.put("CIData", jsnArray);
			toReturn.put("LastOperationTime", operationTime);
		}	
		return toReturn;
	}
	
	public JSONObject convertTOAPIFormat(JSONObject jObj) throws Exception
	{
		Long userID= ServiceDeskUtil.getInstance().getUserId();
		JSONObject toReturn = new JSONObject();
		toReturn.put("id", jObj.get("id"));
		JSONObject time = new JSONObject();
		// The API time object pairs the formatted display value with the raw milliseconds.
		time.put("display_value",jObj.get("operationTime"));
		time.put("value",jObj.get("time"));
		toReturn.put("time",time);
		jObj.getString("operation");
		toReturn.put("operation","UPDATED");
		toReturn.put("operation_name",getI18NOperatioName("Updated",userID));
		// client_time splits the same instant into the user's date format and an HH:mm clock
		// string, through getClientTimeObj.
		toReturn.put("client_time",getClientTimeObj(userID, jObj.getLong("time")));
		toReturn.put("className","sdp-glyph sdp-glyph-edit2");
		toReturn.put("diff",jObj.get("diff"));
		JSONObject updatedBy = new JSONObject();
		// The by object carries the user id and name resolved in getCompletedCIHistory, including
		// the System fallback.
		updatedBy.put("id",jObj.get("userid"));
		updatedBy.put("name",jObj.get("userName"));
		toReturn.put("by",updatedBy);
		toReturn.put("editmode",jObj.get("editMode"));
		return toReturn;
	}
	
	/**
	 * Maps the three internal operation names to bundle keys for the given user; any other name
	 * returns null.
	 */
	private String getI18NOperatioName(String operation,Long userID) throws Exception
	{
		SDResourceBundle bnd= new SDResourceBundle(userID);		
		String toReturn=null;
		if("Updated".equals(operation)) 
		{
			toReturn=bnd.getString("sdp.requests.history.updated");
		}
		else if("Added".equals(operation))
		{
			toReturn=bnd.getString("sdp.itil.propview.added");
		}
		else if("Deleted".equals(operation))
		{
			toReturn=bnd.getString("sdp.itil.propview.deleted");
		}
		return toReturn;
	}
	
	private JSONObject getClientTimeObj(Long userID, Long time) throws Exception
	{
		// Both strings render the same instant in the user's time zone; a null or non-positive
		// time gives N/A for both.
		String dateFormat=ServiceDeskUtil.getInstance().getDateFormatForUser(userID);
		String date=getClientTime(userID, time, "N/A",dateFormat );	
		String timeInHr=getClientTime(userID, time, "N/A","HH:mm" );
		JSONObject client_time_Object= new JSONObject();
		client_time_Object.put("date",date);
		client_time_Object.put("time",timeInHr);
		return client_time_Object;
	}
	
	/**
	 * This method will return the client time in specific time format. For eg, dd-MM-yyyy or dd/MM/yyyy.
	 *
	 * @param : userId - id of the user.
	 * @param : time - time value in timestamps - long value
	 * @param :defaltValue the defalt value
	 * @return : time in dd-MM-yyyy or similar format - string value
	 */

	public static String getClientTime( Long userId , Long time , String defaltValue, String timeFormat ) throws Exception 
	{
		// Null, zero and negative times all return the default value unchanged.
		if ( time != null && time > 0 ) 
		{
			String timeZoneCode = ResourcesUtil.getInstance( ).getUserTimeZone( userId );
			// TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so an
			// unknown user zone formats in GMT.
			TimeZone stm = TimeZone.getTimeZone( timeZoneCode );
			GregorianCalendar gC = new GregorianCalendar( stm );
			gC.setTime( new Date( time ) );
            // A null or blank format falls back to the user's configured date format.
            if(timeFormat == null || timeFormat.trim().equals("")){
                timeFormat = ResourcesUtil.getInstance( ).getUserDateFormat( userId );
            }
            logger.log(Level.FINE,"timeFormat is "+timeFormat);
			// The formatter, not the calendar, decides the output zone, which is why setTimeZone
			// is applied to it; Locale.US keeps month and day names in English. For example, a
			// time of 3600000 formatted with HH:mm in zone UTC gives 01:00.
			SimpleDateFormat format = new SimpleDateFormat( timeFormat , Locale.US );
			format.setTimeZone( stm );
			return format.format( gC.getTime( ) );
		}
		else 
		{
			return defaltValue;
		}
	}

	/**
	 * Returns null, not an empty list, for an empty array. getAllCIAttributesData passes that null
	 * on, and the attribute loaders read null as no field filter.
	 */
	private ArrayList convertJSONArrayToList( JSONArray jArray )
	{
		ArrayList toReturn = null;
		if ( jArray.length( ) > 0 )
		{
			toReturn = new ArrayList( );
			for ( int i = 0 ; i < jArray.length( ) ; i++ )
			{
				toReturn.add( jArray.get( i ) );
			}
		}
		return toReturn;
	}
	
	/**
	 * Method to populate attribute details for CI Types. Csutom attributes in CI type tables (for multiple CI types as well like CI types - CI type1, CI type 2, CI Type2- CI Type 3, CI Type3 will have data)
	 */
	public void getCIAttributesData( EntityBeanObject outputJSON, Long ciTypeID, Entity entity ) throws Exception
	{
		// The CI id comes from the bean's own id when it is set, and otherwise from its id key.
		Long ciid = outputJSON.getId();
		if(ciid == null) {
			ciid = (Long) outputJSON.getLong("id");
		}
		
		// A one-element list lets this single-CI read reuse the bulk loader.
		ArrayList ciidList = new ArrayList();
		ciidList.add(ciid);
		JSONObject jObj = getCIAttributeDataArray(ciidList, ciTypeID, APIContext.getLoggedInUserId( ), false, null);
		
		// The loader keys its result by CI id as a string. Each group object for this CI is copied
		// onto the output, replacing any key with the same name.
		if ( jObj.has( ciid.toString() ) )
		{
			jObj = jObj.getJSONObject( ciid.toString() );
			Iterator itr = jObj.keys( );
			while ( itr.hasNext( ) )
			{
				String key = (String) itr.next( );
				outputJSON.put( key , jObj.get(key) );
			}
		}
		// Scan attributes are merged only for the asset and assetci entities.
		if ( "assetci".equals( entity.getName( ) ) || "asset".equals( entity.getName( ) ) )
		{
			Vector ciTypeIds = CMDBUtil.getInstance( ).getParentCITypeIds( ciTypeID , null );
			// The Base Element type id is removed from the chain, so no scan lookup runs for it.
			ciTypeIds.remove( CMDBUtil.getInstance( ).getInternalCITypeId( "Base Element" ) );
			for ( int i = 0 ; i < ciTypeIds.size( ); i++ )
			{
				Long typeID = (Long) ciTypeIds.get( i );
				CMDBUtil.getInstance( ).getCITypeName( typeID ).toLowerCase( );
				String tableName = CMDBUtil.getInstance( ).getCITypeTableName( typeID ).toLowerCase( );
				
				// scan attribute object
				jObj = getScanAttributeJSONObj(ciid, typeID);
				
				// For a default type outside the default helpdesk, the ci_<table>_fields group
				// written by the loader is moved under a name without the table's last underscore
				// suffix. For example, a table abc_7 moves its keys from ci_abc_7_fields into
				// ci_abc_fields, merged with any keys already there.
				if ( !tableName.startsWith( "CIType" ) && ( CMDBUtil.getInstance( ).isDefaultCIType( typeID ) ) && !MDHSettings.getInstance( ).isDefaultHelpdesk( MDHThreadLocal.getHelpdesk( ) )  )
				{
					String tableNameString=tableName.substring( 0 , tableName.lastIndexOf( "_" ) );
					tableNameString=tableNameString+"_fields";
				   JSONObject ciAttributes = (JSONObject)outputJSON.opt("ci_"+tableName+"_fields");
				   outputJSON.remove("ci_"+tableName+"_fields");
				   if(ciAttributes != JSONObject.NULL && ciAttributes.length()>0)
				   {
					   JSONObject attrObj = (JSONObject) outputJSON.optJSONObject("ci_"+tableNameString);
					   attrObj = (attrObj == JSONObject.NULL) ? (new JSONObject()) : attrObj;
					   Iterator itr=ciAttributes.keys();
					   while(itr.hasNext())
					   {
						   String key=(String)itr.next();
						   attrObj.put(key, ciAttributes.get(key));
					   }
					   outputJSON.put("ci_"+tableNameString, attrObj);
				   }
				}
				// appending scan attributes fields 
				String tableNameString=tableName;
				// for default CI types in a non-default helpdesk the suffix after the last "_" is removed
				if( !tableName.startsWith( "CIType" ) && ( CMDBUtil.getInstance( ).isDefaultCIType( typeID ) ) && !MDHSettings.getInstance( ).isDefaultHelpdesk( MDHThreadLocal.getHelpdesk( ) ) )
				{
					tableNameString=tableName.substring( 0 , tableName.lastIndexOf( "_" ) );
				}

				// getScanAttributeJSONObj keys its result by the type table name with a trailing
				// ci cut off. For example, workstationci maps to workstation_fields, and that
				// object's keys are copied into the output group.
				if(jObj != null)
				{
					String fieldName = tableName;
					if(tableName.endsWith("ci"))
					{
						fieldName = tableName.split("ci")[0];
					}					
					jObj = jObj.optJSONObject(fieldName+"_fields");
						if(jObj != null && jObj.length() >0)
						{
						Iterator itr = jObj.keys();
						while(itr.hasNext())
						{
							String key = (String) itr.next();
							((JSONObject)outputJSON.optJSONObject("ci_"+tableNameString+"_fields")).put(key, jObj.get(key));
						}
					}
				}			
			}
		}
	}
	
	/**
	 * Method to populate attribute details for CI Types in bulk (In listAll call). Csutom attributes in CI type tables (for multiple CI types as well like CI types - CI type1, CI type 2, CI Type2- CI Type 3, CI Type3 will have data)
	 */
	public void getAllCIAttributesData( APIRequest apiRequest, JSONArray toReturn , Long ciTypeID ) throws Exception
	{
		ArrayList array = new ArrayList();
		for (int i = 0; i < toReturn.length(); i++)
		{
			JSONObject jObj = toReturn.getJSONObject(i);
			// List rows carry id as a string, so it is parsed before use.
			Long ciID = Long.parseLong((String) jObj.get("id"));
			// Asset and workstation rows carry a resource id. The CI id comes from the embedded ci
			// object when present, and otherwise from a resource-to-CI lookup. array keeps the
			// same order as toReturn.
			if ( apiRequest.entity.getName( ).equals( "asset" ) || apiRequest.entity.getName( ).equals( "workstation" ) )
			{
				if (jObj.has("ci") && jObj.get("ci") != null)
				{
					ciID = jObj.getJSONObject("ci").getLong("id");
				}
				else
				{
					ciID = CMDBUtil.getInstance().getCIIDForResourceId(ciID);
				}
			}
			array.add(ciID);
		}
		
		// Get attribute data for all CIS in a single SQl query to optimize the performance.
		
		JSONObject fields_required = apiRequest.inputData.getListInfoJSON( );
		ArrayList fieldRequired = null;
		if(fields_required != null && fields_required.has("fields_required"))
		{	
			
			// A missing fields_required leaves fieldRequired null, and an empty one also becomes
			// null through convertJSONArrayToList; in both cases every attribute is returned.
			fieldRequired = convertJSONArrayToList(fields_required.getJSONArray("fields_required"));
		}
		
		// One query covers all listed CIs. The scan step then adds the description, and any
		// requested scan fields, to the same result keyed by CI id.
		JSONObject attrObj = getCIAttributeDataArray(array, ciTypeID, apiRequest.userId, false, fieldRequired);
		attrObj = getScanAttributeDataArray(attrObj,ciTypeID, array,  fieldRequired);
		
		for (int i = 0; i < toReturn.length(); i++)
		{
			JSONObject jObj = toReturn.getJSONObject(i);
			// The id mapping from the first loop is repeated here, as a string, to find each row's
			// entry in attrObj.
			String id = jObj.getString("id");
			if ( apiRequest.entity.getName( ).equals( "asset" ) || apiRequest.entity.getName( ).equals( "workstation" ) )
			{
				if ( jObj.has( "ci" )  && jObj.get("ci") != null )
				{
					id = jObj.getJSONObject( "ci" ).get( "id" ).toString();
				}
				else
				{
					id = CMDBUtil.getInstance( ).getCIIDForResourceId( Long.valueOf( id ) ).toString( );
				}
			}
			
			if ( attrObj.has( id ) )
			{
				JSONObject temp = attrObj.getJSONObject( id );
				
				Iterator itr = temp.keys( );
				while ( itr.hasNext( ) )
				{
					String key = (String) itr.next( );
					// description is a plain string and is copied as it is. Every other key must
					// hold a JSONObject group, which replaces the row's existing value for that
					// key.
					if(key.equalsIgnoreCase("description") && !(temp.get( key ) instanceof JSONObject))
					{
						jObj.put( key , temp.get( key ) );
					}
					else
					{
						jObj.put( key , temp.getJSONObject( key ));
					}	
				}
				// Writing back at index i keeps the order of the list.
				toReturn.put(i, jObj);
			}
		}
	}
	/**
	 * Method to populate scan attribute details (and the description) for the given CIs
	 */
	
private JSONObject getScanAttributeDataArray(JSONObject attrObj, Long ciTypeID, ArrayList ciIds , ArrayList fieldsRequired) throws Exception
	{
		CMDBUtil.getInstance( ).getCITypeName( ciTypeID ).toLowerCase( );
		// Only the requested type's own table is used here, not the tables of its parent types.
		String tableName = CMDBUtil.getInstance( ).getCITypeTableName( ciTypeID ).toLowerCase( );
		JSONObject toReturnJSON = new JSONObject();
		Vector ciTypeIDs = new Vector();
		ciTypeIDs.add(ciTypeID);
		DataObject ciTypeAttributesDo = CMDBUtil.getInstance( ).getCITypeAttrDOFromCache( ciTypeIDs );
		// Resources and NetworkInfo are joined onto the attribute query, so their columns are
		// present in ciInfo for the source-field lookups below.
		SelectQuery sql = getSelectQueryForCIAttributes( ciTypeAttributesDo );
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "CIID"));
		sql.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
		sql.addJoin(new Join("CI" , "Resources" , new String[] { "CIID" } , new String[] { "CIID" } , 1));
		sql.addJoin(new Join("Resources" , "NetworkInfo" , new String[] { "RESOURCEID" } , new String[] { "WORKSTATIONID" } , 1));
		sql.setCriteria(new Criteria ( Column.getColumn( "CI" , "CIID" ) , ciIds.toArray() , 8 ));
		logger.log( Level.INFO , "The sql query is  : " , RelationalAPI.getInstance( ).getSelectSQL( sql ) );
		
		DataObject ciInfo = DataAccessUtil.getInstance( ).get( sql );
		if ( ciTypeAttributesDo != null && !ciTypeAttributesDo.isEmpty( ) )
		{
			// Each CI in the list is handled in turn against the same result set.
			for(int i=0; i<ciIds.size(); i++) {
			Long ciId = (Long) ciIds.get(i);	
			Row ciTypeRow = ciTypeAttributesDo.getRow( "CIType" , new Criteria( Column.getColumn( "CIType" , "TYPEID" ) , ciTypeID , 0 ) );
			if ( ciTypeRow != null )
			{
				String citypeDefaultTableName = (String) ciTypeRow.get( "TABLENAME" );
				String udfGroupName= citypeDefaultTableName.toLowerCase( );
				// The group name is the type table name in lower case, cut before the first ci
				// when the name ends in ci, plus _fields; for example, workstationci gives
				// workstation_fields.
				if(udfGroupName.endsWith("ci")) {
					udfGroupName = udfGroupName.split("ci")[0];				
				}
				udfGroupName = udfGroupName+ "_fields";			
				JSONObject jObj = new JSONObject();
				if ( ciInfo.containsTable( citypeDefaultTableName ) )
				{
					Row ciRow = ciInfo.getRow( citypeDefaultTableName , new Criteria( Column.getColumn( "CI" , "CIID" ) , ciId , 0 ) );
					Row ciRowData = ciInfo.getRow( "CI" , new Criteria( Column.getColumn( "CI" , "CIID" ) , ciId , 0 ) );
					// A missing description becomes "-". It is stored on the CI's entry in
					// attrObj, and the entry is created when the bulk loader produced none.
					String desc = (String)ciRowData.getString("DESCRIPTION");
					if (desc == null) {
						desc = "-";
					}
					if(!(attrObj.isEmpty()) && attrObj.has(ciIds.get(i).toString())) {
					JSONObject roeObject = (JSONObject)attrObj.getJSONObject( ciIds.get(i).toString() );
					roeObject.put("description",desc);
					}
					else {
						attrObj.put(ciIds.get(i).toString(),new JSONObject().put("description", desc));
					}
					// The attribute rows are chosen as ISATTACHMENT false AND ((COLUMNNAME against
					// the ATTRIBUTE_* pattern OR COLUMNNAME null) AND SOURCEFIELDID null),
					// following the order in which the and and or calls are chained.
					Criteria cr1 = new Criteria( Column.getColumn( "Attributes" , "ISATTACHMENT" ) , Boolean.FALSE , 0 );
					Criteria cri2 = new Criteria( Column.getColumn( "Attributes" , "COLUMNNAME" ) , "ATTRIBUTE_*" , 3 );
					cri2 = cri2.or( new Criteria( Column.getColumn( "Attributes" , "COLUMNNAME" ) , null , 0 ) );
					cri2 = cri2.and( new Criteria( Column.getColumn( "Attributes" , "SOURCEFIELDID" ) , null , 0 ) );
					cr1 = cr1.and( cri2 );
					Iterator itr = ciTypeAttributesDo.getRows( "Attributes" , cr1 );
					String columnName = null;
					String apiKeyName = null;
					Object valueObj = null;
					while ( itr.hasNext( ) )
					{
						Row row = (Row) itr.next( );				
						// Three attribute shapes are handled: a plain column, a source field
						// without a column, and a column whose value refers to a source table.
						if ( row.get( "COLUMNNAME" ) != null && row.get( "SOURCEFIELDID" ) == null )
						{
							String dataType = CMDBUtil.getInstance( ).getDataType( (Integer) row.get( "DATATYPEID" ) );
							String fieldType = row.get( "TYPEOFFIELD" ).toString( );
							columnName = row.get( "COLUMNNAME" ).toString( );
							apiKeyName = getAPIKeyName( dataType , fieldType , (Long) row.get( "ATTRIBUTEID" ), row.get( "SOURCEFIELDID" ));
						
							if(ciRow.get(columnName) != null) {
								valueObj = ciRow.get(columnName);
							}
						}
						else if ( row.get( "SOURCEFIELDID" ) != null && row.get( "COLUMNNAME" ) == null )
						{
							Criteria cr = new Criteria( Column.getColumn( "SourceFields" , "SOURCEFIELDID" ) , row.get( "SOURCEFIELDID" ) , 0 );
							Row sourcefieldRow = ciTypeAttributesDo.getRow( "SourceFields" , cr );
							String srcTableName = (String) sourcefieldRow.get( "TABLENAME" );
							String srcColumnName = (String) sourcefieldRow.get( "COLUMNNAME" );
							if ( ciInfo.containsTable( srcTableName ) )
							{
								Row tempRow = ciInfo.getFirstRow( srcTableName );
								apiKeyName = srcColumnName.toLowerCase( );
								if ( tempRow.get( srcColumnName ) != null )
								{
									valueObj = tempRow.get( srcColumnName );
								}
							}
						}
						else if ( row.get( "COLUMNNAME" ) != null && row.get( "SOURCEFIELDID" ) != null )
						{
							columnName = row.get( "COLUMNNAME" ).toString( );
							valueObj = ciRow.get( columnName );
							apiKeyName = columnName.toLowerCase( );
							Criteria cr = new Criteria( Column.getColumn( "SourceFields" , "SOURCEFIELDID" ) , row.get( "SOURCEFIELDID" ) , 0 );
							Row sourcefieldRow = ciTypeAttributesDo.getRow( "SourceFields" , cr );
							String srcTableName = (String) sourcefieldRow.get( "TABLENAME" );
							String srcColumnName = (String) sourcefieldRow.get( "COLUMNNAME" );
							// The alias srcTable_COLUMN matches the alias built in
							// getSelectQueryForCIAttributes, and the key column chosen for each
							// table matches the join made there.
							String tableAlias = srcTableName + "_" + row.get( "COLUMNNAME" );
							if ( ciInfo.containsTable( tableAlias ) )
							{
								String criColumn = null;
								if ( tableAlias.contains( "SDOrganization" ) )
								{
									criColumn = "ORG_ID";
								}
								else if ( tableAlias.contains( "DepartmentDefinition" ) )
								{
									criColumn = "DEPTID";
								}
								else if ( tableAlias.contains( "RegionDefinition" ) )
								{
									criColumn = "REGIONID";
								}
								else if ( tableAlias.contains( "AaaUser" ) )
								{
									criColumn = "USER_ID";
								}
								else if ( tableAlias.contains( "ImpactDefinition" ) )
								{
									criColumn = "IMPACTID";
								}
								// The value becomes an object holding the stored id, the display
								// name from the source column and, for departments, the
								// department's site.
								Row row1 = ciInfo.getRow( tableAlias , new Criteria( Column.getColumn( tableAlias , criColumn ) , valueObj , 0 ) );
								JSONObject srcObj = new JSONObject( );
								srcObj.put( "id" , valueObj );
								srcObj.put( "name" , row1.get( srcColumnName ) );
								if(tableAlias.contains("DepartmentDefinition")) {
									Object siteID = row1.get("SITEID");
									if(siteID != null) {
									JSONObject json = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("site"), Long.valueOf(siteID.toString()));
									srcObj.put("site", json);
									}
									else {
										srcObj.put("site", JSONObject.NULL);
									}
								}
								valueObj = srcObj;
							}
						}
						// An attribute with a key but no value is written as JSONObject.NULL, so
						// the key is still present in the output.
						if ( apiKeyName != null )
						{
							if ( valueObj != null )
							{
								jObj.put( apiKeyName , valueObj );
										
							}
							else
							{
								 jObj.put( apiKeyName , JSONObject.NULL );
							}
						}					
						// Both are reset for each attribute, so a value or key from the previous
						// row is never reused.
						valueObj = null;
						apiKeyName = null;
					}					
				}
				toReturnJSON.put( udfGroupName , jObj );
				
			}
			// Scan fields reach attrObj only when fieldsRequired lists them as
			// ci_<table>_fields.<key>; without a field list, only the description is added.
			if(toReturnJSON != null)
			{
				String fieldName = tableName;
				if(tableName.endsWith("ci"))
				{
					fieldName = tableName.split("ci")[0];
				}
                toReturnJSON = (toReturnJSON.optJSONObject(fieldName + "_fields"));
				if(toReturnJSON != null && toReturnJSON.length() >0)
				{
					Iterator itr = toReturnJSON.keys();
					while(itr.hasNext())
					{
						String key = (String) itr.next();
						if(fieldsRequired != null && fieldsRequired.contains("ci_" +tableName+ "_fields."+key))
						{
							JSONObject ciObj = attrObj.optJSONObject(ciIds.get(i).toString());
							if(ciObj != null)
							{
								if(ciObj.optJSONObject("ci_" + tableName + "_fields") != null)
								{
									((JSONObject)ciObj.optJSONObject("ci_" +tableName+ "_fields")).put(key, toReturnJSON.get(key));
								}
								else
								{
									attrObj.getJSONObject(ciId.toString()).put("ci_" + tableName+ "_fields", new JSONObject().put(key, toReturnJSON.get(key)));
								}
							}
							else
							{
								attrObj.put(ciId.toString(),new JSONObject().put("ci_" + tableName+ "_fields",new JSONObject().put(key, toReturnJSON.get(key))));
							}
						}
					}
				}
			}
		}
		}
		return attrObj;
	}
	
	
	/**
	 * Single-CI counterpart of the scan loader. It returns {group: {key: value}} for one CI and
	 * one type, or an empty object when the type has no attribute data or no CIType row.
	 */
	private JSONObject getScanAttributeJSONObj(Long ciid, Long ciTypeID) throws Exception 
	{
		JSONObject toReturnJSON = new JSONObject();
		Vector ciTypeIDs = new Vector();
		ciTypeIDs.add(ciTypeID);
		DataObject ciTypeAttributesDo = CMDBUtil.getInstance( ).getCITypeAttrDOFromCache( ciTypeIDs );
		SelectQuery sql = getSelectQueryForCIAttributes( ciTypeAttributesDo );
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "CIID"));
		sql.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
		sql.addJoin(new Join("CI" , "Resources" , new String[] { "CIID" } , new String[] { "CIID" } , 1));
		sql.addJoin(new Join("Resources" , "NetworkInfo" , new String[] { "RESOURCEID" } , new String[] { "WORKSTATIONID" } , 1));
		// Filters on a single CI id, so the getFirstRow calls below read that CI's rows.
		sql.setCriteria(new Criteria ( Column.getColumn( "CI" , "CIID" ) , ciid , 0 ));
		logger.log( Level.INFO , "The sql query is  : " , RelationalAPI.getInstance( ).getSelectSQL( sql ) );
		
		DataObject ciInfo = DataAccessUtil.getInstance( ).get( sql );
		if ( ciTypeAttributesDo != null && !ciTypeAttributesDo.isEmpty( ) )
		{
			ciInfo.getFirstRow("CI");
			Row ciTypeRow = ciTypeAttributesDo.getRow( "CIType" , new Criteria( Column.getColumn( "CIType" , "TYPEID" ) , ciTypeID , 0 ) );
			if ( ciTypeRow != null )
			{
				String citypeDefaultTableName = (String) ciTypeRow.get( "TABLENAME" );
				String udfGroupName= citypeDefaultTableName.toLowerCase( );
				if(udfGroupName.endsWith("ci")) {
					udfGroupName = udfGroupName.split("ci")[0];				
				}
				udfGroupName = udfGroupName+ "_fields";			
				JSONObject jObj = new JSONObject();
				// When this CI has no row in the type table, the group is left as an empty object.
				if ( ciInfo.containsTable( citypeDefaultTableName ) )
				{
					Row ciRow = ciInfo.getFirstRow( citypeDefaultTableName );
					Criteria cr1 = new Criteria( Column.getColumn( "Attributes" , "ISATTACHMENT" ) , Boolean.FALSE , 0 );
					Criteria cri2 = new Criteria( Column.getColumn( "Attributes" , "COLUMNNAME" ) , "ATTRIBUTE_*" , 3 );
					cri2 = cri2.or( new Criteria( Column.getColumn( "Attributes" , "COLUMNNAME" ) , null , 0 ) );
					cri2 = cri2.and( new Criteria( Column.getColumn( "Attributes" , "SOURCEFIELDID" ) , null , 0 ) );
					cr1 = cr1.and( cri2 );
					Iterator itr = ciTypeAttributesDo.getRows( "Attributes" , cr1 );
					String columnName = null;
					String apiKeyName = null;
					Object valueObj = null;
					while ( itr.hasNext( ) )
					{
						Row row = (Row) itr.next( );				
						if ( row.get( "COLUMNNAME" ) != null && row.get( "SOURCEFIELDID" ) == null )
						{
							String dataType = CMDBUtil.getInstance( ).getDataType( (Integer) row.get( "DATATYPEID" ) );
							String fieldType = row.get( "TYPEOFFIELD" ).toString( );
							columnName = row.get( "COLUMNNAME" ).toString( );
							apiKeyName = getAPIKeyName( dataType , fieldType , (Long) row.get( "ATTRIBUTEID" ), row.get( "SOURCEFIELDID" ));
						
							if(ciRow.get(columnName) != null) {
								valueObj = ciRow.get(columnName);
							}
						}
						else if ( row.get( "SOURCEFIELDID" ) != null && row.get( "COLUMNNAME" ) == null )
						{
							Criteria cr = new Criteria( Column.getColumn( "SourceFields" , "SOURCEFIELDID" ) , row.get( "SOURCEFIELDID" ) , 0 );
							Row sourcefieldRow = ciTypeAttributesDo.getRow( "SourceFields" , cr );
							String srcTableName = (String) sourcefieldRow.get( "TABLENAME" );
							String srcColumnName = (String) sourcefieldRow.get( "COLUMNNAME" );
							if ( ciInfo.containsTable( srcTableName ) )
							{
								Row tempRow = ciInfo.getFirstRow( srcTableName );
								apiKeyName = srcColumnName.toLowerCase( );
								if ( tempRow.get( srcColumnName ) != null )
								{
									valueObj = tempRow.get( srcColumnName );
								}
							}
						}
						else if ( row.get( "COLUMNNAME" ) != null && row.get( "SOURCEFIELDID" ) != null )
						{
							columnName = row.get( "COLUMNNAME" ).toString( );
							valueObj = ciRow.get( columnName );
							apiKeyName = columnName.toLowerCase( );
							Criteria cr = new Criteria( Column.getColumn( "SourceFields" , "SOURCEFIELDID" ) , row.get( "SOURCEFIELDID" ) , 0 );
							Row sourcefieldRow = ciTypeAttributesDo.getRow( "SourceFields" , cr );
							String srcTableName = (String) sourcefieldRow.get( "TABLENAME" );
							String srcColumnName = (String) sourcefieldRow.get( "COLUMNNAME" );
							String tableAlias = srcTableName + "_" + row.get( "COLUMNNAME" );
							if ( ciInfo.containsTable( tableAlias ) )
							{
								String criColumn = null;
								if ( tableAlias.contains( "SDOrganization" ) )
								{
									criColumn = "ORG_ID";
								}
								else if ( tableAlias.contains( "DepartmentDefinition" ) )
								{
									criColumn = "DEPTID";
								}
								else if ( tableAlias.contains( "RegionDefinition" ) )
								{
									criColumn = "REGIONID";
								}
								else if ( tableAlias.contains( "AaaUser" ) )
								{
									criColumn = "USER_ID";
								}
								else if ( tableAlias.contains( "ImpactDefinition" ) )
								{
									criColumn = "IMPACTID";
								}
								Row row1 = ciInfo.getRow( tableAlias , new Criteria( Column.getColumn( tableAlias , criColumn ) , valueObj , 0 ) );
								JSONObject srcObj = new JSONObject( );
								srcObj.put( "id" , valueObj );
								srcObj.put( "name" , row1.get( srcColumnName ) );
								if(tableAlias.contains("DepartmentDefinition")) {
									Object siteID = row1.get("SITEID");
									if(siteID != null) {
									JSONObject json = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("site"), Long.valueOf(siteID.toString()));
									srcObj.put("site", json);
									}
									else {
										srcObj.put("site", JSONObject.NULL);
									}
								}
								valueObj = srcObj;
							}
						}
						if ( apiKeyName != null )
						{
							if ( valueObj != null )
							{
								jObj.put( apiKeyName , valueObj );
										
							}
							else
							{
								 jObj.put( apiKeyName , JSONObject.NULL );
							}
						}					
						valueObj = null;
						apiKeyName = null;
					}					
				}
				// The group is stored even when empty, so callers can test for its key.
				toReturnJSON.put( udfGroupName , jObj );
			}
		}
		return toReturnJSON;
	}
/**
 * Method that gets attribute data 
 */
	
	private JSONObject getCIAttributeDataArray( ArrayList ciIds , Long ciTypeID , Long loggedInUserID, Boolean isMetaCall, ArrayList fieldRequiredList ) throws Exception
	{
		// The attribute definitions for the whole inheritance chain come from one cached
		// DataObject, and one query fetches every type table for all the requested CIs.
		Vector parentTypeIdVec = CMDBUtil.getInstance( ).getParentCITypeIds( ciTypeID , null );
		DataObject ciTypeAttributesDo = CMDBUtil.getInstance( ).getCITypeAttrDOFromCache( parentTypeIdVec );
		SelectQuery sql = getSelectQueryForCIAttributes( ciTypeAttributesDo );
		Criteria cri = new Criteria( Column.getColumn( "CI" , "CIID" ) , ciIds.toArray( ), 8 );
		sql.setCriteria( cri );
		logger.log( Level.INFO , "The sql query is  : " , RelationalAPI.getInstance( ).getSelectSQL( sql ) );
		// Fetch data of all CIS requested
		DataObject ciInfo = DataAccessUtil.getInstance( ).get( sql );
		JSONObject toReturn = new JSONObject( );
		
		if ( ciTypeAttributesDo != null && !ciTypeAttributesDo.isEmpty( ) )
		{
			// Construct a JSONObject specific for each CI
			for ( int i = 0 ; i < ciIds.size( ) ; i++ )
			{
				// A CI id with no CI row gets no entry in the result.
				Row rowCI = ciInfo.getRow( "CI" , new Criteria( Column.getColumn( "CI" , "CIID" ) , ciIds.get( i ) , 0 ) );
				JSONArray jArray = new JSONArray();
				JSONObject valObj = new JSONObject( );//entity Dervied from CITypes 
				// Set when at least one attribute passes the field filter; a non-meta call leaves
				// out any CI for which it stays false.
				Boolean isFieldUpdated = false;						
				if ( rowCI != null )
				{
					Long ciid = (Long) rowCI.get( "CIID" );

					// Loops through the custom attributes of the CI type and of its parent types
					Criteria cr1 = new Criteria( Column.getColumn( "Attributes" , "ISATTACHMENT" ) , Boolean.FALSE , 0 );
					// The attribute rows are ISATTACHMENT false AND (COLUMNNAME against the
					// ATTRIBUTE_* pattern OR COLUMNNAME compared with IMPACTID).
					Criteria cri2 = new Criteria( Column.getColumn( "Attributes" , "COLUMNNAME" ) , "ATTRIBUTE_*" , 2 );
					cri2 = cri2.or( new Criteria( Column.getColumn( "Attributes" , "COLUMNNAME" ) , "IMPACTID" , 0 ) );
					cr1 = cr1.and( cri2 );
					Iterator itr = ciTypeAttributesDo.getRows( "Attributes" , cr1 );
					String citypeDefaultTableName = null;
					while ( itr.hasNext( ) )
					{
						JSONObject jObj = new JSONObject( );
						Row row = (Row) itr.next( );
						// The CITypeAttribute row names the type that owns the attribute, and that
						// type's TABLENAME is where the value is stored. citypeDefaultTableName
						// keeps its previous value when no owner row is found.
						Row ciTypeAttrRow = ciTypeAttributesDo.getRow( "CITypeAttribute" , new Criteria( Column.getColumn( "CITypeAttribute" , "ATTRIBUTEID" ) , row.get( "ATTRIBUTEID" ) , 0 ) );
						Long ciAttrTypeId;
						if ( ciTypeAttrRow != null )
						{
							ciAttrTypeId = (Long) ciTypeAttrRow.get( "CITYPEID" );
							Row ciTypeRow = ciTypeAttributesDo.getRow( "CIType" , new Criteria( Column.getColumn( "CIType" , "TYPEID" ) , ciAttrTypeId , 0 ) );
							citypeDefaultTableName = (String) ciTypeRow.get( "TABLENAME" );
							jObj.put( "index" , ciTypeAttrRow.get( "ATTRIBUTE_INDEX" ) );
						}
						jObj.put( "name" , row.get( "ATTRIBUTE" ) );
						String udfGroupName =citypeDefaultTableName;
						String tableNameString = udfGroupName;
						ciAttrTypeId = (Long) ciTypeAttrRow.get("CITYPEID");
						// For default types outside the default helpdesk, tableNameString becomes
						// the group name without the table's last underscore suffix. For example,
						// TABLENAME abc_7 gives ci_abc_fields, while udfGroupName becomes
						// ci_abc_7_fields.
						if ( !tableNameString.startsWith( "CIType" ) && !udfGroupName.equalsIgnoreCase("BaseElement") && ( CMDBUtil.getInstance( ).isDefaultCIType( ciAttrTypeId )) && !MDHSettings.getInstance( ).isDefaultHelpdesk( MDHThreadLocal.getHelpdesk( )) )
						{
							
						    tableNameString=udfGroupName.substring( 0 , udfGroupName.lastIndexOf( "_" ) ).toLowerCase() ;
						    tableNameString = "ci_"+tableNameString + "_fields";
						}
						// BaseElement and People tables are exposed as default and user, so
						// BaseElement attributes land in ci_default_fields.
						if ( "BaseElement".equals( udfGroupName ) )
						{
							udfGroupName = "default";
						}
						else if ( "People".equals( udfGroupName ) )
						{
							udfGroupName = "user";
						}
						udfGroupName = "ci_" + udfGroupName.toLowerCase( ) + "_fields";
						
						Object valueObj = null;
						String apiKeyName = null;
						 // Not all CIS have a row in all the tables of the inherited table hierarchy, so checking whether the table is present
						if ( ciInfo.containsTable( citypeDefaultTableName ) )
						{
							// This CI's row in the type table may be missing; the value then
							// becomes JSONObject.NULL.
							Row ciRow = ciInfo.getRow( citypeDefaultTableName , new Criteria( Column.getColumn( citypeDefaultTableName , "CIID" ) , ciid , 0 ) );
							String dataType = (String) ciTypeAttributesDo.getValue( "Datatype" , "DATATYPE" , new Criteria( Column.getColumn( "Datatype" , "DATATYPEID" ) , (Integer) row.get( "DATATYPEID" ) , 0 ) );
							String columnName = row.get( "COLUMNNAME" ).toString( ); 
							jObj.put( "columnName" , columnName );
							jObj.put( "field_type" , row.get( "TYPEOFFIELD" ) );
							apiKeyName = getAPIKeyName( dataType , row.get( "TYPEOFFIELD" ).toString(), (Long) row.get( "ATTRIBUTEID" ), row.get( "SOURCEFIELDID" ) );
							// With a field list, an attribute is kept only when one of the two
							// group names joined to its key is listed. For example,
							// ci_default_fields.udf_sline_12 keeps the single-line string
							// attribute 12 of BaseElement.
							if ( fieldRequiredList != null && ( !fieldRequiredList.contains( udfGroupName + "." + apiKeyName ) && !fieldRequiredList.contains( tableNameString + "." + apiKeyName ) ) )
							{
								continue;
							}
							isFieldUpdated = true;
							if ( ciRow != null && ciRow.get( (String) row.get( "COLUMNNAME" ) ) != null )
							{
								valueObj = ciRow.get( (String)row.get( "COLUMNNAME" ) );
								
								// Source-field values become lookup objects. Setting dataType to
								// pick list keeps them out of the DateTime and Boolean conversions
								// below.
								if ( row.get( "SOURCEFIELDID" ) != null )
								{
									dataType = "pick list";
									Criteria cr = new Criteria( Column.getColumn( "SourceFields" , "SOURCEFIELDID" ) , row.get( "SOURCEFIELDID" ) , 0 );
									Row sourcefieldRow = ciTypeAttributesDo.getRow( "SourceFields" , cr );
									String srcTableName = (String) sourcefieldRow.get( "TABLENAME" );
									String srcColumnName = (String) sourcefieldRow.get( "COLUMNNAME" );
									String tableAlias = srcTableName + "_" + row.get( "COLUMNNAME" );
									if ( ciInfo.containsTable( tableAlias ) )
									{
										String criColumn = null;
										if ( tableAlias.contains( "SDOrganization" ) )
										{
											criColumn = "ORG_ID";
										}
										else if ( tableAlias.contains( "DepartmentDefinition" ) )
										{
											criColumn = "DEPTID";
										}
										else if ( tableAlias.contains( "RegionDefinition" ) )
										{
											criColumn = "REGIONID";
										}
										else if ( tableAlias.contains( "AaaUser" ) )
										{
											criColumn = "USER_ID";
										}
										else if ( tableAlias.contains( "ImpactDefinition" ) )
										{
											criColumn = "IMPACTID";
										}
										Row row1 = ciInfo.getRow( tableAlias , new Criteria( Column.getColumn( tableAlias , criColumn ) , valueObj , 0 ) );
										JSONObject srcObj = new JSONObject( );
										srcObj.put( "id" , valueObj );
										srcObj.put( "name" , row1.get( srcColumnName ) );
										if(tableAlias.contains("DepartmentDefinition")) {
									
											Object siteID = row1.get("SITEID");
											
											if(siteID != null) {
											JSONObject json = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("site"), Long.valueOf(siteID.toString()));
											srcObj.put("site", json);
											}
											else {
												srcObj.put("site", JSONObject.NULL);
											}
										}
										valueObj = srcObj;
									}
								}
								// DateTime values become {display_value, value}; the display value
								// is formatted for the logged-in user, with "-" as the fallback.
								if ( dataType != null && dataType.equals( "DateTime" ) )
								{
									JSONObject temp = new JSONObject( );
									temp.put( "display_value" , ServiceDeskUtil.getDateAsString( loggedInUserID , (Long)valueObj , "-" ) );
									temp.put( "value" , valueObj );
									valueObj = temp;
								}
								else if ( dataType != null && dataType.equals( "Boolean" ) )
								{

									// Booleans are sent as the strings true or false; any value
									// whose text is not true reads as false.
									if ( valueObj != null && (valueObj.toString( )).equals( "true" ) )
									{
										valueObj = "true";
									}
									else
									{
										valueObj = "false";
									}
								}
							}
							else
							{
								valueObj = JSONObject.NULL;
							}
						}
						// Values build up per group, so several attributes of one type end up in
						// one object.
						JSONObject temp = null;
						if ( valObj.has( udfGroupName ) )
						{
							temp = valObj.getJSONObject( udfGroupName );
						}
						else
						{
							temp = new JSONObject( );						
						}						
						temp.put( apiKeyName , valueObj );
						// The same test as above picks the outer key: the stripped name for
						// default types outside the default helpdesk, and udfGroupName otherwise.
						if ( !tableNameString.startsWith( "CIType" ) && !tableNameString.equalsIgnoreCase("BaseElement") && ( CMDBUtil.getInstance( ).isDefaultCIType( ciAttrTypeId )) && !MDHSettings.getInstance( ).isDefaultHelpdesk( MDHThreadLocal.getHelpdesk( )) )
						{
							if(valObj.optJSONObject(tableNameString) != null)
							{
								valObj.optJSONObject(tableNameString).put(apiKeyName, valueObj);
							}
							else
							{
								valObj.put( tableNameString, temp );
							}							
						}
						else
						{
						    valObj.put( udfGroupName, temp );
						}
					    // Meta calls collect the name, index, column name and field type
					    // descriptors instead of values.
					    if(isMetaCall){
					    	jArray.put(jObj);
					    }
					}
				}
				if(isMetaCall){
					toReturn.put(ciIds.get( i ).toString( ), jArray);
				}
				else if(isFieldUpdated) {
					// Without a field filter, every type in the chain gets a group, which is empty
					// when it had no values.
					if(fieldRequiredList == null) {
							updateMissingCITypeAttribute(valObj, parentTypeIdVec);
					}
					toReturn.put( ciIds.get( i ).toString( ) , valObj );
				}
			}
		}
		return toReturn;
	}
	/**
	 * Creates og select query for CI attributes (depends on source field and atributes)
	 */
	private SelectQuery getSelectQueryForCIAttributes( DataObject ciTypeAttributesDo ) throws Exception
	{
		// Every query starts from CI with all its columns; type tables and lookup tables are
		// joined as they are found in the attribute DataObject.
		SelectQuery sql = new SelectQueryImpl( Table.getTable( "CI" ) );
		sql.addSelectColumn( Column.getColumn( "CI" , "*" ) );
		if ( ciTypeAttributesDo != null )
		{
			Iterator ciTypeitr = ciTypeAttributesDo.getRows( "CIType" );
			while ( ciTypeitr.hasNext( ) )
			{
				Row ciTypeRow = (Row) ciTypeitr.next( );
				if ( ciTypeRow.get( "TABLENAME" ) != null )
				{
					String tableName = (String) ciTypeRow.get( "TABLENAME" );
					String[] ciid = { "CIID" };
					// Each type table that has a TABLENAME is joined on CIID, so one result row
					// per CI carries the columns of every table in the chain.
					Join join2 = new Join( "CI" , tableName , ciid , ciid , 1 );
					sql.addJoin( join2 );
					sql.addSelectColumn( Column.getColumn( tableName , "*" ) );
					Criteria commonFieldsCri = new Criteria( Column.getColumn( "CITypeAttribute" , "CITYPEID" ) , ciTypeRow.get( "TYPEID" ) , 0 );
					Iterator ciTypeAttrItr = ciTypeAttributesDo.getRows( "CITypeAttribute" , commonFieldsCri );
					while ( ciTypeAttrItr.hasNext( ) )
					{
						Row ciTypeAttrRow = (Row) ciTypeAttrItr.next( );
						// For each attribute of this type, the row is looked up with both
						// COLUMNNAME and SOURCEFIELDID tested against null. A match is treated as
						// a column whose value is a key into a source table.
						commonFieldsCri = new Criteria( Column.getColumn( "Attributes" , "ATTRIBUTEID" ) , ciTypeAttrRow.get( "ATTRIBUTEID" ) , 0 );
						commonFieldsCri = commonFieldsCri.and( new Criteria( Column.getColumn( "Attributes" , "COLUMNNAME" ) , null , 1 ) );
						commonFieldsCri = commonFieldsCri.and( new Criteria( Column.getColumn( "Attributes" , "SOURCEFIELDID" ) , null , 1 ) );
						Row attributesRow = ciTypeAttributesDo.getRow( "Attributes" , commonFieldsCri );
						if ( attributesRow != null )
						{
							String columnName = (String) attributesRow.get( "COLUMNNAME" );
							Long srcFieldId = (Long) attributesRow.get( "SOURCEFIELDID" );
							Criteria tableNameCri = new Criteria( Column.getColumn( "SourceFields" , "SOURCEFIELDID" ) , srcFieldId , 0 );
							String srcTableName = (String) ciTypeAttributesDo.getValue( "SourceFields" , "TABLENAME" , tableNameCri );
							String[] baseColumn = { columnName };
							String[] refColumn = null;
							String refTableAlias = null;
							// Only these five source tables get a join, each on its own key
							// column. Any other source table is not joined, and readers then
							// return the raw column value.
							if ( srcTableName.equalsIgnoreCase( "SDOrganization" ) )
							{
								refColumn = new String[] { "ORG_ID" };
								refTableAlias = srcTableName + "_" + columnName;
							}
							else if ( srcTableName.equalsIgnoreCase( "DepartmentDefinition" ) )
							{
								refColumn = new String[] { "DEPTID" };
								refTableAlias = srcTableName + "_" + columnName;
							}
							else if ( srcTableName.equalsIgnoreCase( "RegionDefinition" ) )
							{
								refColumn = new String[] { "REGIONID" };
								refTableAlias = srcTableName + "_" + columnName;
							}
							else if ( srcTableName.equalsIgnoreCase( "AaaUser" ) )
							{
								refColumn = new String[] { "USER_ID" };
								refTableAlias = srcTableName + "_" + columnName;
							}
							else if ( srcTableName.equalsIgnoreCase( "ImpactDefinition" ) )
							{
								refColumn = new String[] { "IMPACTID" };
								refTableAlias = srcTableName + "_" + columnName;
							}
							if ( refColumn != null )
							{
								// The alias srcTable_COLUMN lets the same source table be joined
								// once per attribute column. For example, DepartmentDefinition
								// joined for ATTRIBUTE_3 gets the alias
								// DepartmentDefinition_ATTRIBUTE_3, the same name the readers
								// build to find it.
								Join join = new Join( tableName , srcTableName , baseColumn , refColumn , tableName , refTableAlias , 1 );
								sql.addJoin( join );
								sql.addSelectColumn( Column.getColumn( refTableAlias , "*" ) );
							}
						}
					}
				}
			}
		}
		return sql;
	}
	
	/**
	 * Builds a field key from the data type, the field type and the attribute id. Reading and
	 * writing both use it, so a key returned in a response is accepted back on update. For
	 * example, attribute 42 of type String multi-line gives udf_mline_42, and a pick list with a
	 * source field gives udf_pickref_42. Combinations not listed here return null.
	 */
	String getAPIKeyName( String dataType , String typeOfFieldId , Long attributeID, Object sourceFieldID )
	{
		String toReturn = null;
		if ( "DateTime".equals( dataType ) && "single-line".equals( typeOfFieldId ) )
		{
			toReturn = "udf_date_" + attributeID;
		}
		else if ( "String".equals( dataType ) && "pick-list".equals( typeOfFieldId ) && sourceFieldID == null)
		{
			toReturn = "udf_pick_" + attributeID;
		}
		else if ( "String".equals( dataType ) && "pick-list".equals( typeOfFieldId ) && sourceFieldID != null )
		{
			toReturn = "udf_pickref_" + attributeID;
		}
		else if ( "String".equals( dataType ) && "multi-line".equals( typeOfFieldId ))
		{
			toReturn = "udf_mline_" + attributeID;
		}
		else if ( "Long".equals( dataType ) && "single-line".equals( typeOfFieldId ) )
		{
			toReturn = "udf_long_" + attributeID;
		}
		else if ( "String".equals( dataType ) && "single-line".equals( typeOfFieldId ))
		{
			toReturn = "udf_sline_" + attributeID;
		}
		return toReturn;
	}

	/**
	 * Methhod to update missing CI type attributes to the response (even if no data exists, we send the group and empty data)
	 */
	private void updateMissingCITypeAttribute( JSONObject valObj, Vector ciTypeIDs ) throws Exception
	{
		// Adds an empty group for each type in the chain that has none; existing groups are never
		// replaced. Only BaseElement is renamed here, to default.
		for ( int i = 0 ; i < ciTypeIDs.size( ) ; i++ )
		{
			String tableName = CMDBUtil.getInstance( ).getCITypeTableName( (Long) ciTypeIDs.get( i ) );
			if ( "BaseElement".equals( tableName ) )
			{
				tableName = "default";
			}
			tableName = "ci_" + tableName.toLowerCase( ) + "_fields";
			if ( !valObj.has( tableName ) )
			{
				valObj.put( tableName , new JSONObject( ) );
			}
		}
	}
	/**
	 * While creating CI
	 */
	public void addCIAttributesData( EntityBeanObject inputJSON, Long ciTypeID, DataObject dObj ) throws Exception 
	{	
		// The chain comes from the requested type, and the input groups of every type in it are
		// flattened into one key map. Keys carry the attribute id, so entries from different
		// groups do not overwrite each other.
		Vector parentTypeVec = CMDBUtil.getInstance( ).getParentCITypeIds( new Long( ciTypeID ) , null ); 
		JSONObject ciAttrObj = new JSONObject();
		for ( int i = 0 ; i < parentTypeVec.size( ) ; i++ )
		{
			// Values of all the CI types in the hierarchy of the given CI type are collected
			
			String tableName = CMDBUtil.getInstance( ).getCITypeTableName( (Long) parentTypeVec.get(i) );
			if ( "BaseElement".equals( tableName ) )
			{
				tableName = "default";
			}
			else if ( "People".equals( tableName ) )
			{
				tableName = "user";
			}
			
			// Outside the IT helpdesk, when the requested type is a default type, group names
			// other than CIType tables, user and default lose their last underscore suffix; for
			// example, abc_7 is looked up as ci_abc_fields. The default-type test uses the
			// requested ciTypeID, not each parent type.
			if ( !MDHSettings.getInstance( ).isITHelpdesk( ) && (CMDBUtil.getInstance( ).isDefaultCIType( ciTypeID ) && ( !tableName.startsWith( "CIType" ) && !tableName.equals( "user" ) && !tableName.equals( "default" ))) )
			{
					tableName = tableName.substring( 0 , tableName.lastIndexOf( "_" ) );
			}
			
			tableName = "ci_" + tableName.toLowerCase( ) + "_fields";
			if ( inputJSON.has( tableName ) )
			{
				JSONObject temp = inputJSON.getJSONObject( tableName );
				
				Iterator itr = temp.keys( );
				while ( itr.hasNext( ) )
				{
					
					String key = (String) itr.next( );
					ciAttrObj.put( key , temp.get( key ) );
				}
			}
		}
		
		// Values are written into the type-table rows already in dObj, such as those built by
		// addCIDetails; types with no row there are skipped.
		addOrUpdateCIAttributesData(parentTypeVec,dObj,ciAttrObj);
	}
	
	/**
	 * While updating CI
	 */
	public void updateCIAttributesData( APIRequest apiRequest, Long ciTypeID, DataObject dObj ) throws Exception
	{
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject( );
		Vector parentTypeVec = CMDBUtil.getInstance( ).getParentCITypeIds( new Long( ciTypeID ) , null ); 
		JSONObject ciAttrObj = new JSONObject();
		for ( int i = 0 ; i < parentTypeVec.size( ) ; i++ )
		{
			// Values of all the CI types in the hierarchy of the given CI type are collected
			String tableName = CMDBUtil.getInstance( ).getCITypeTableName( (Long) parentTypeVec.get(i) );
			if ( "BaseElement".equals( tableName ) )
			{
				tableName = "default";
			}
			else if ( "People".equals( tableName ) )
			{
				tableName = "user";
			}
			
			// Applies the same naming rule as addCIAttributesData, with its conditions written in
			// a different order.
			if ( !MDHSettings.getInstance( ).isITHelpdesk( ) && (!( tableName.equals( "default" ) || tableName.equals( "user" ) ) && CMDBUtil.getInstance( ).isDefaultCIType( ciTypeID ) && !(tableName.startsWith( "CIType" ))) )
			{
				tableName = tableName.substring( 0 , tableName.lastIndexOf( "_" ) );
			}
			
			tableName = "ci_" + tableName.toLowerCase( ) + "_fields";
			if ( inputJSON.has( tableName ) )
			{
				JSONObject temp = inputJSON.getJSONObject( tableName );
				
				Iterator itr = temp.keys( );
				while ( itr.hasNext( ) )
				{
					
					String key = (String) itr.next( );
					ciAttrObj.put( key , temp.get( key ) );
				}
			}
		}
		// When the input has no attribute groups, nothing is loaded or changed.
		if ( ciAttrObj != null && ciAttrObj.length( ) > 0 )
		{
			DataObject attrDo = CMDBUtil.getInstance( ).getCITypeAttrDOFromCache( parentTypeVec );
			SelectQuery sql = getSelectQueryForCIAttributes( attrDo );
			// The stored rows of the CI being updated are loaded with the same attribute query
			// used for reads, so every type table that has a row is present to update.
			sql.setCriteria( new Criteria( Column.getColumn( "CI" , "CIID" ) , apiRequest.inputData.getCurrentEntityID( ) , 0 ) );
			DataObject ciDO = DataAccessUtil.getInstance( ).get( sql );
			ciDO = addOrUpdateCIAttributesData(parentTypeVec,ciDO,ciAttrObj);
			if ( ciDO != null && !ciDO.isEmpty( ) )
			{
				// The modified rows are merged into the caller's DataObject, which then carries
				// the attribute changes alongside the rest of the update.
				dObj.merge( ciDO );
			}
		}
	}

	/**
	 * All insert & updation calls of attributes end here.
	 */
	private DataObject addOrUpdateCIAttributesData( Vector parentTypeVec, DataObject ciDO, JSONObject ciAttrObj  )throws Exception
	{
		for ( int i = 0 ; i < parentTypeVec.size( ) ; i++ )
		{
			// Built as (SOURCEFIELDID null test OR both SOURCEFIELDID and COLUMNNAME tests) AND
			// ISATTACHMENT false; the same selection is used for every type in the loop.
			Criteria criteria = new Criteria( Column.getColumn( "Attributes" , "SOURCEFIELDID" ) , null , 0 );
			Criteria commonFieldsCri = new Criteria( Column.getColumn( "Attributes" , "SOURCEFIELDID" ) , null , 1 );
			commonFieldsCri = commonFieldsCri.and( new Criteria( Column.getColumn( "Attributes" , "COLUMNNAME" ) , null , 1 ) );
			criteria = criteria.or( commonFieldsCri );
			criteria = criteria.and( new Criteria( Column.getColumn( "Attributes" , "ISATTACHMENT" ) , Boolean.FALSE , 0 ) );//Attachments will be removed
			Long citypeid = (Long) parentTypeVec.get( i );
			// Each type's definitions come from their own cached DataObject, whose first CIType
			// row names the table to write.
			DataObject attrDo2 = CMDBUtil.getInstance( ).getCITypeAttrDOFromCache( citypeid );
			if ( attrDo2 != null && attrDo2.containsTable( "CIType" ) )
			{
				Row citypeRow = attrDo2.getFirstRow( "CIType" );
				String citypeTableName = (String) citypeRow.get( "TABLENAME" );
				Row attrRow = null;
				// Types with no row in ciDO are skipped, so addCIDetails or the update query must
				// have supplied the rows first.
				if ( ciDO.containsTable( citypeTableName ) )
				{
					attrRow = ciDO.getFirstRow( citypeTableName );
					if ( attrRow != null )
					{
						Iterator itr = attrDo2.getRows( "Attributes" , criteria );
						while ( itr.hasNext( ) )
						{
							Row attRow = (Row) itr.next( );
							String datatype = CMDBUtil.getInstance( ).getDataType( (Integer) attRow.get( "DATATYPEID" ) );
							String columnName = (String)attRow.get( "COLUMNNAME" );
							Long sourceFieldId = (Long)attRow.get( "SOURCEFIELDID" );
							String keyString = getAPIKeyName(datatype,attRow.get( "TYPEOFFIELD" ).toString(), (Long)attRow.get( "ATTRIBUTEID" ),attRow.get("SOURCEFIELDID"));
							
							String value = null;
							// Only keys present in the input are written; a missing key leaves the
							// column as stored, while a key present with a null value stores null.
							if ( ciAttrObj.has( keyString ) )
							{
								// Lookup values arrive as objects, and only their id is stored;
								// other values are stored through toString.
								if ( keyString.contains("udf_pickref_") )
								{
									value = ciAttrObj.isNull( keyString ) ? null : ((JSONObject)ciAttrObj.getJSONObject( keyString )).get( "id" ).toString( );
								}
								else
								{
									 value = ciAttrObj.isNull( keyString ) ? null : ciAttrObj.get( keyString ).toString( );
								}
								// DateTime values arrive as objects, and their value member is
								// what gets stored.
								if ( "DateTime".equals( datatype ) && value != null )
								{
									value = ciAttrObj.getJSONObject( keyString ).get( "value" ).toString( );
								}
								if ( attRow.get( "SOURCEFIELDID" ) == null && attRow.get( "TYPEOFFIELD" ).toString( ).equalsIgnoreCase( "pick-list" )  )
								{
									// Local pick lists pass through validatePickListValue, with
									// the attribute id and name, before the value is stored.
									value = CMDBUtil.getInstance( ).validatePickListValue( (Long) attRow.get( "ATTRIBUTEID" ) , value , (String)attRow.get("ATTRIBUTE") );
								}
								Integer dataTypeId=null;
								if ( sourceFieldId != null )
								{
									Criteria crr = new Criteria( Column.getColumn( "SourceFields" , "SOURCEFIELDID" ) , sourceFieldId , 0 );
									Row sourceFieldRow = attrDo2.getRow( "SourceFields" , crr );
									String sourceFieldTableName = (String) sourceFieldRow.get( "TABLENAME" );
									String sourceFieldColumnName = (String) sourceFieldRow.get( "COLUMNNAME" );
									// Lookups on a display column are stored as the numeric id, so
									// the value is checked as a Long. For example, {"id": "15"}
									// stores 15, and an empty id stores null.
									if ( sourceFieldTableName.equals( "SDOrganization" ) && sourceFieldColumnName.equals( "NAME" ) 
											|| ( sourceFieldTableName.equals( "RegionDefinition" ) && sourceFieldColumnName.equals( "REGIONNAME" ) ) 
											|| ( sourceFieldTableName.equals( "DepartmentDefinition" ) && sourceFieldColumnName.equals( "DEPTNAME" ) ) 
											|| ( sourceFieldTableName.equals( "ImpactDefinition" ) && sourceFieldColumnName.equals( "NAME" ) )
											|| (sourceFieldTableName.equals( "AaaUser" ) && sourceFieldColumnName.equals( "FIRST_NAME" )) )
									{
										dataTypeId = CMDBUtil.getInstance( ).getDataTypeId( "Long" );										
									}
									if(dataTypeId == null){
										dataTypeId = (Integer) attRow.get( "DATATYPEID" );
									}									
									
									String dataType = CMDBUtil.getInstance( ).getDataType( dataTypeId );
									if ( dataType != null )
									{
										value = validateData(dataType, value);
									}
								}
									attrRow.set( columnName, value );
							}
						}
						// The row is marked as updated once, after all its attributes are set.
						ciDO.updateRow( attrRow );
					}
				}
			}
		}
		return ciDO;
	}
	
	private DataObject addOrUpdateScanAttributesData(Long ciTypeID, DataObject ciDO, JSONObject ciAttrObj  )throws Exception
	{
		Criteria cr1 = new Criteria( Column.getColumn( "Attributes" , "ISATTACHMENT" ) , Boolean.FALSE , 0 );
		Criteria cri2 = new Criteria( Column.getColumn( "Attributes" , "COLUMNNAME" ) , "ATTRIBUTE_*" , 3 );
		cri2 = cri2.or( new Criteria( Column.getColumn( "Attributes" , "COLUMNNAME" ) , null , 0 ) );
		cr1 = cr1.and( cri2 );
			DataObject attrDo2 = CMDBUtil.getInstance( ).getCITypeAttrDOFromCache( ciTypeID );
			if ( attrDo2 != null && attrDo2.containsTable( "CIType" ) )
			{
				Row citypeRow = attrDo2.getFirstRow( "CIType" );
				String citypeTableName = (String) citypeRow.get( "TABLENAME" );
				Row attrRow = null;
				if ( ciDO.containsTable( citypeTableName ) )
				{
					attrRow = ciDO.getFirstRow( citypeTableName );
					if ( attrRow != null )
					{
						Iterator itr = attrDo2.getRows( "Attributes" , cr1 );
						while ( itr.hasNext( ) )
						{
							Row attRow = (Row) itr.next( );
							String datatype = CMDBUtil.getInstance( ).getDataType( (Integer) attRow.get( "DATATYPEID" ) );
							Object  columnName = attRow.get( "COLUMNNAME" );
							Object sourceFieldId = (Long)attRow.get( "SOURCEFIELDID" );
							String keyString = null;
							if(attRow.get("COLUMNNAME") != null) {
								 keyString = (attRow.get( "COLUMNNAME" )).toString().toLowerCase();
							}else if(attRow.get("SOURCEFIELDID") != null) {
								Row srFieldRow  = attrDo2.getRow("SourceFields" , new Criteria( Column.getColumn( "SourceFields" , "SOURCEFIELDID" ) , attRow.get( "SOURCEFIELDID" ) , 0 ));
								keyString = srFieldRow.get("COLUMNNAME").toString().toLowerCase();
							}
							String value = null;
							if ( ciAttrObj.has( keyString ) )
							{
								if (columnName !=null && sourceFieldId != null) {
									value = ciAttrObj.isNull( keyString ) ? null : ((JSONObject)ciAttrObj.getJSONObject( keyString )).get( "id" ).toString( );
								}
								else {
								 value = ciAttrObj.isNull( keyString ) ? null : ciAttrObj.get( keyString ).toString( );
								}
								if ( "DateTime".equals( datatype ) && value != null )
								{
									value = ciAttrObj.getJSONObject( keyString ).get( "value" ).toString( );
								}
								if ( attRow.get( "SOURCEFIELDID" ) == null && attRow.get( "TYPEOFFIELD" ).toString( ).equalsIgnoreCase( "pick-list" )  )
								{
									value = CMDBUtil.getInstance( ).validatePickListValue( (Long) attRow.get( "ATTRIBUTEID" ) , value , (String)attRow.get("ATTRIBUTE") );
								}
								Integer dataTypeId=null;
								if ( sourceFieldId != null )
								{
									Criteria crr = new Criteria( Column.getColumn( "SourceFields" , "SOURCEFIELDID" ) , sourceFieldId , 0 );
									Row sourceFieldRow = attrDo2.getRow( "SourceFields" , crr );
									String sourceFieldTableName = (String) sourceFieldRow.get( "TABLENAME" );
									String sourceFieldColumnName = (String) sourceFieldRow.get( "COLUMNNAME" );
									if ( sourceFieldTableName.equals( "SDOrganization" ) && sourceFieldColumnName.equals( "NAME" ) 
											|| ( sourceFieldTableName.equals( "RegionDefinition" ) && sourceFieldColumnName.equals( "REGIONNAME" ) ) 
											|| ( sourceFieldTableName.equals( "DepartmentDefinition" ) && sourceFieldColumnName.equals( "DEPTNAME" ) ) 
											|| ( sourceFieldTableName.equals( "ImpactDefinition" ) && sourceFieldColumnName.equals( "NAME" ) )
											|| (sourceFieldTableName.equals( "AaaUser" ) && sourceFieldColumnName.equals( "FIRST_NAME" )) )
									{
										dataTypeId = CMDBUtil.getInstance( ).getDataTypeId( "Long" );										
									}
									if(dataTypeId == null){
										dataTypeId = (Integer) attRow.get( "DATATYPEID" );
									}
									String dataType = CMDBUtil.getInstance( ).getDataType( dataTypeId );
									if ( dataType != null )
									{
										value = validateData(dataType, value);
									}
								}
								if (columnName != null) {
									attrRow.set( columnName.toString( ), value );
								}
								else if(sourceFieldId != null) {
									Criteria srFdCri = new Criteria(Column.getColumn( "SourceFields" , "SOURCEFIELDID"), sourceFieldId, 0);
									Row sourceFieldRow = attrDo2.getRow("SourceFields", srFdCri);
									String sourceFieldTableName = (String) sourceFieldRow.get( "TABLENAME" );
									String sourceFieldColumnName = (String) sourceFieldRow.get("COLUMNNAME");
																													
									if(ciDO.containsTable( sourceFieldTableName )) {
											Row row = ciDO.getFirstRow(sourceFieldTableName);
											row.set(sourceFieldColumnName, value);
											ciDO.updateRow(row);
										}
									}
								
							}
						}
						ciDO.updateRow( attrRow );
					}
				}
			}
		
		return ciDO;
	}
	
	/**
	 * Normalises a string value by data type. DateTime: an empty value becomes null, others go
	 * through validateDateFormat. Long: empty or "null" becomes null, others are parsed again, so
	 * "007" becomes "7" and non-numeric text throws NumberFormatException. Boolean: only a
	 * case-insensitive true gives "true"; null, empty and anything else give "false". Other types:
	 * null, empty and "null" become null.
	 */
	private String validateData(String dataType, String value) throws Exception
	{
		String emptyValue="";
		if ( dataType.equals( "DateTime" ) && value != null )
		{
			if ( !emptyValue.equals( value ) )
			{
				value = CMDBUtil.getInstance( ).validateDateFormat( value );
			}
			else
			{
				value = null;
			}
		}
		else if ( dataType.equals( "Long" ) && value != null )
		{
			if ( (!"".equals( value )) && ( !value.equals( "null" ) ) && ( !emptyValue.equals( value ) ) )
			{
				value = (new Long( value )).toString( );
			}
			else
			{
				value = null;
			}
		}
		else if ( dataType.equals( "Boolean" ) )
		{
			if ( emptyValue.equals( value ) )
			{
				value = null;
			}
			if ( value != null && "TRUE".equalsIgnoreCase( value ) )
			{
				value = "true";
			}
			else
			{
				value = "false";
			}

		}
		else
		{
			if ( ( value == null ) || ( "".equals( value ) ) || ( value.equals( "null" ) ) || ( emptyValue.equals( value ) ) )
			{
				value = null;
			}
		}
		return value;
	}
	/**
	 *Method to populate the udf type in metinfo based on the FIELD_TYPE in CIType attribute 
	 */
	public void getMetaData(APIRequest apiRequest, JSONObject toReturn, Entity entity, Long ciTypeID) throws Exception
	{
		entity.getName();
		Long entityID = apiRequest.entityId;
		// For asset and workstation, the entity id is replaced by the CI type id of that resource
		// before it appears in lookup hrefs.
		if (entity.getName().equals("asset") || entity.getName().equals("workstation"))
		{
			entityID = CMDBUtil.getInstance().getCITypeIdForResource(entityID);
		}

		if (ciTypeID != null)
		{			
			JSONObject jObj = getMetaInfoForCITypeAttributes(ciTypeID, entity, entityID);// custom call here - Return udf
			JSONObject metaObj = jObj.getJSONObject("meta");
			JSONObject temp = toReturn.getJSONObject("fields");
			Iterator itr = metaObj.keys();
			while (itr.hasNext())
			{
				String key = (String) itr.next();
				// Each group from the type metadata is added to fields, replacing any standard
				// field with the same name.
				temp.put(key, metaObj.get(key));// Update the Meta.fields object with custom attributes
			}

			toReturn.put("fields",temp);
		}

	}
	/**
	 * Method to get the udf meta data for CI type based on the FIELD_TYPE
	 */
	private JSONObject getMetaInfoForCITypeAttributes(Long ciTypeID, Entity entity, Long entityID) throws Exception
	{
		JSONObject toReturn = new JSONObject();
		Vector parentTypeIdVec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeID, null);// Includes the inherited CI types
		DataObject dObj = CMDBUtil.getInstance().getCITypeAttrDOFromCache(parentTypeIdVec);
		if (dObj != null && dObj.containsTable("CIType"))
		{
			String entityName = entity.getName();
			SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
			Iterator itr = dObj.getRows("CIType");// All custom attribute tables are checked & added in response
			JSONObject attMetaObj = new JSONObject();
			JSONObject ciTypeObj = null;
			JSONObject fieldObj = null;
			JSONObject maxLenObj;
			String displayType = null;
			String attributeName = null;
			while (itr.hasNext())
			{
				Row ciTypeRow = (Row) itr.next();
				ciTypeObj = new JSONObject();
				String tableName = ciTypeRow.get("TABLENAME").toString();
				// Group naming: BaseElement becomes default and People becomes user. Outside the
				// default helpdesk, other tables not starting with CIType lose their last
				// underscore suffix; for example, abc_7 gives ci_abc_fields.
				if ("BaseElement".equals(tableName))
				{
					tableName = "default";
				}
				else if ("People".equals(tableName))
				{
					tableName = "user";
				}
				else
				{
					 if(!tableName.startsWith("CIType") && !MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
					tableName = tableName.substring(0, tableName.lastIndexOf("_"));}
				}
				
				tableName="ci_" + tableName.toLowerCase() + "_fields";
				Iterator ciTypeAtItr = dObj.getRows("CITypeAttribute", new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), ciTypeRow.get("TYPEID"), 0));
				fieldObj = new JSONObject();
				while (ciTypeAtItr.hasNext())
				{
					Row ciTypeAtRow = (Row) ciTypeAtItr.next();
					Criteria cri = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), ciTypeAtRow.get("ATTRIBUTEID"), 0);
					Row row = dObj.getRow("Attributes", cri);

					if (row != null)
					{
						JSONObject data = new JSONObject();
						data.put("id", row.get("ATTRIBUTEID"));
						attributeName = row.get("ATTRIBUTE").toString();

						// Attributes with a source field but without a column name are skipped

						if ( row.get("SOURCEFIELDID") != null && row.get("COLUMNNAME") == null )
						{
							continue;
						}
						// Both branches look the name up in the bundle. Only the businessImpact
						// lookup can throw out of the method; other names keep their raw text when
						// the lookup fails.
						if ("ae.cmdb.base.businessImpact".equals(attributeName))
						{
							attributeName = bnd.getString(attributeName);

						}
						else
						{
							try
							{
								attributeName = bnd.getString(attributeName);
							}
							catch (Exception e)
							{
							}
						}

						data.put("display_name", attributeName);
						data.put("default_value", row.get("DEFAULT_VALUE")); // No I18N
						String dataType = CMDBUtil.getInstance().getDataType((Integer) row.get("DATATYPEID"));
						String fieldType = row.get("TYPEOFFIELD").toString();
						displayType = getDisplayType(dataType, fieldType);

						// Single-line strings get max_length 250 and multi-line strings get 3500;
						// other types get no constraints.
						maxLenObj = getMaxLen(dataType, fieldType);
						if (maxLenObj != null)
						{
							data.put("constraints", maxLenObj);
						}
						if ("Date/Time Field".equals(displayType))
						{
							displayType = "Date/Time";
						}
						data.put("display_type", displayType);
						
						// Only String and Long fields are searchable; sorting is disabled for UDF fields
						
						boolean searchable;
						if(dataType.equals("String") || dataType.equals("Long"))
						searchable=true;
						else 
						{
							searchable=false;
						}
						data.put("searchable", searchable);
						boolean sortable=false;
						data.put("sortable", sortable);
						data.put("type", dataType.toLowerCase( ));
						
						// Local pick lists get the href /<entity>s/<group>/<attribute id>, and
						// groups containing citype_ use ci_citype_fields as the group. For entity
						// ci, group ci_default_fields and attribute 12, the href is
						// /cis/ci_default_fields/12. Lookups point at /<entity>s/<entity id>/<ref
						// name> and get type lookup.
						if ( "Pick List".equals( displayType ) )
						{
							String tableNameForURL = null;
							 if(tableName.contains("citype_")) {
								 tableNameForURL = "ci_citype_fields";
							 }
							 else {
								 tableNameForURL = tableName;
							 }
							 
							if ( row.get( "SOURCEFIELDID" ) != null )
							{
								String refName = getRefEntityNameCIForSysAttribute(dObj.getRow("SourceFields",new Criteria( Column.getColumn("SourceFields", "SOURCEFIELDID"), row.get("SOURCEFIELDID"), 0 )));
								if ( refName != null && !"ImpactDefinition".equals(refName) )
								{
									if ( entityID != null )
									{
										data.put("href", "/" + entityName + "s/" + entityID + "/" + refName);
									}
									else
									{
										data.put("href", "/" + entityName + "s/" + refName);
									}					
									data.put("fieldname", refName);
									data.put("type", "lookup");
								}
								else if ( refName != null && "ImpactDefinition".equals(refName) )
								{
									data.put("href","/" + entityName + "s/" + tableNameForURL + "/" + row.get("ATTRIBUTEID"));
								}
							}
							else
							{
								data.put("href","/" + entityName + "s/" + tableNameForURL + "/" + row.get("ATTRIBUTEID"));
								
							}
						}
						String apiKeyName = getAPIKeyName(dataType, fieldType, (Long) row.get("ATTRIBUTEID"), row.get("SOURCEFIELDID"));
						
						// Lookup fields use the key udf_pickref_<attribute id>
						if(data.has("type")&&"lookup".equals(data.getString("type"))) {
							 apiKeyName = "udf_pickref_"+row.get("ATTRIBUTEID");
						}
						// Fields are keyed as in getAPIKeyName, so metadata keys line up with the
						// attribute keys in responses.
						fieldObj.put(apiKeyName, data);
					}
				}
				// Each group is stored as {fields, type: udf} under its ci_<name>_fields key.
				ciTypeObj.put("fields", fieldObj);
				ciTypeObj.put("type", "udf");
				attMetaObj.put(tableName, ciTypeObj);
			}
			toReturn.put("meta", attMetaObj);
		}		
		return toReturn;
	}
	
	private JSONObject getMetaInfoForScanAttributes(Long ciTypeID, Entity entity, Long entityID) throws Exception
	{
		JSONObject toReturn = new JSONObject();
		Vector ciTypeIDs = new Vector();
		ciTypeIDs.add(ciTypeID);
		DataObject dObj = CMDBUtil.getInstance( ).getCITypeAttrDOFromCache( ciTypeIDs );
		if (dObj != null && dObj.containsTable("CIType"))
		{
			String entityName = entity.getName();
			SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
			Iterator itr = dObj.getRows("CIType");// All custom attribute tables are checked & added in response
			JSONObject attMetaObj = new JSONObject();
			JSONObject fieldObj = null;
			String displayType = null;
			String attributeName = null;
			Criteria commonCri = new Criteria( Column.getColumn( "Attributes" , "COLUMNNAME" ) , "ATTRIBUTE_*" , 3 );
			while (itr.hasNext())
			{
				Row ciTypeRow = (Row) itr.next();
				
				String tableName = ciTypeRow.get("TABLENAME").toString().toLowerCase();
				// removing Base element fields
				if ( "baseelement".equalsIgnoreCase( tableName ) )
				{
					continue;
				}
				if(tableName.endsWith("ci")) {
					tableName = tableName.split("ci")[0];
				}
				tableName = tableName.toLowerCase()+"_fields";			
				Iterator ciTypeAtItr = dObj.getRows("CITypeAttribute", new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), ciTypeRow.get("TYPEID"), 0));
				fieldObj = new JSONObject();
				while (ciTypeAtItr.hasNext())
				{
					Row ciTypeAtRow = (Row) ciTypeAtItr.next();
					Criteria cri = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), ciTypeAtRow.get("ATTRIBUTEID"), 0);
					cri = cri.and( commonCri );
					Row row = dObj.getRow("Attributes", cri);
					

					if (row != null)
					{
						JSONObject data = new JSONObject();
						data.put("id", row.get("ATTRIBUTEID"));
						attributeName = row.get("ATTRIBUTE").toString();
						
						try
						{
							attributeName = bnd.getString(attributeName);
						}
						catch (Exception e)
						{
						}
						data.put("display_name", attributeName);
						data.put("default_value", row.get("DEFAULT_VALUE")); // No I18N
						String dataType = CMDBUtil.getInstance( ).getDataType( (Integer) row.get( "DATATYPEID" ) );
						String fieldType = row.get("TYPEOFFIELD").toString();
						displayType = getDisplayType(dataType, fieldType);
						
						if ("Date/Time Field".equals(displayType))
						{
							displayType = "Date/Time";
						}
						data.put("display_type", displayType);
						
						// Searching and sorting are disabled for scan attributes
						data.put("searchable", false);
						data.put("sortable", false);
						data.put("type", dataType.toLowerCase( ));
						
						if ( "Pick List".equals( displayType ) )
						{
							if ( row.get( "SOURCEFIELDID" ) != null )
							{
								String refName = getRefEntityNameForSysAttribute(dObj.getRow("SourceFields", new Criteria(Column
										.getColumn("SourceFields", "SOURCEFIELDID"), row
										.get("SOURCEFIELDID"), 0)));
								if ( refName != null && !"ImpactDefinition".equals(refName) )
								{
									if ( entityID != null )
									{
										data.put("href", "/" + entityName + "s/" + entityID + "/" + refName);
									}
									else
									{
										data.put("href", "/" + entityName + "s/" + refName);
									}					
									data.put("fieldname", refName);
									data.put("type", "lookup");
								}
								else if ( refName != null && "ImpactDefinition".equals(refName) )
								{
									data.put("href","/" + entityName + "s/" + tableName + "/" + row.get("ATTRIBUTEID"));
								}
							}
							else
							{
								data.put("href","/" + entityName + "s/" + tableName + "/" + row.get("ATTRIBUTEID"));
								
							}
						}
						String apiKeyName = null;
						if(row.get("COLUMNNAME") != null) {
							 apiKeyName = (row.get("COLUMNNAME")).toString().toLowerCase();
						}else if(row.get("SOURCEFIELDID") != null) {
							Row srFieldRow  = dObj.getRow("SourceFields" , new Criteria( Column.getColumn( "SourceFields" , "SOURCEFIELDID" ) , row.get( "SOURCEFIELDID" ) , 0 ));
							 apiKeyName = srFieldRow.get("COLUMNNAME").toString().toLowerCase();
						}
						fieldObj.put(apiKeyName, data);
					}
				}
				attMetaObj.put(tableName, fieldObj);
			}
			toReturn.put("meta", attMetaObj);
		}
		return toReturn;
	}
	
	/**
	 * Uses the same data type and field type pairs as getAPIKeyName, but both pick-list variants
	 * map to Pick List; unknown pairs give null.
	 */
	private String getDisplayType( String dataType , String fieldType )
	{
		String toReturn = null;
		if ( "DateTime".equals( dataType ) && "single-line".equals( fieldType ) )
		{
			toReturn = "Date/Time Field";
		}
		else if ( "String".equals( dataType ) && "pick-list".equals( fieldType ) )
		{
			toReturn = "Pick List";
		}
		else if ( "String".equals( dataType ) && "multi-line".equals( fieldType ) )
		{
			toReturn = "Multi Line";
		}
		else if ( "Long".equals( dataType ) && "single-line".equals( fieldType ) )
		{
			toReturn = "Numeric";
		}
		else if ("String".equals(dataType) && "single-line".equals(fieldType) )
		{
			toReturn = "Single Line";
		}
		return toReturn;
	}
	
	private JSONObject getMaxLen( String dataType , String fieldType )
	{
		if ( "String".equals( dataType ) && "multi-line".equals( fieldType ) )
		{
			return new JSONObject().put("max_length", 3500);
		}
		
		if ( "String".equals( dataType ) && "single-line".equals( fieldType ) )
		{
			return new JSONObject().put("max_length", 250  );
		}
		return null;
	}
	
	private String getRefEntityNameForSysAttribute(Row row) throws Exception
	{
		String toReturn = null;
		if ( row != null )
		{
			String tableName = row.get("TABLENAME").toString();
			if ( "SDOrganization".equals(tableName) )
			{
				toReturn = "site_sys_attribute";
			}
			else if ( "RegionDefinition".equals(tableName) )
			{
				toReturn = "region_sys_attribute";
			}
			else if ( "DepartmentDefinition".equals(tableName) )
			{
				toReturn = "department";
			}
			else if ( "ImpactDefinition".equals(tableName) )
			{
				toReturn = "ImpactDefinition";
			}
			else if ( "AaaUser".equals(tableName) )
			{
				toReturn = "technician_sys_attribute";
			}
		}
		return toReturn;
	}
	
	/**
	 * Maps a SourceFields row's TABLENAME to the lookup name used in hrefs; a null row or any
	 * other table gives null. ImpactDefinition maps to itself, and the caller then treats it as a
	 * local pick list.
	 */
	private String getRefEntityNameCIForSysAttribute(Row row) throws Exception
	{
		String toReturn = null;
		if ( row != null )
		{
			String tableName = row.get("TABLENAME").toString();
			if ( "SDOrganization".equals(tableName) )
			{
				toReturn = "site_sys_attribute";
			}
			else if ( "RegionDefinition".equals(tableName) )
			{
				toReturn = "region_sys_attribute";
			}
			else if ( "DepartmentDefinition".equals(tableName) )
			{
				toReturn = "department";
			}
			else if ( "ImpactDefinition".equals(tableName) )
			{
				toReturn = "ImpactDefinition";
			}
			else if ( "AaaUser".equals(tableName) )
			{
				toReturn = "technician_sys_attribute";
			}
		}
		return toReturn;
	}
	
	/**
	 * Moves the given CIs to the CI type passed in the input
	 */
	public JSONObject modifyCIType(APIRequest apiRequest, String entityName) throws Exception
	{
		// Bulk calls pass entity ids; otherwise the single entity id is wrapped into a one-element
		// array.
		Long ciIDs[] = (Long[]) apiRequest.inputData.getEntityIDs();
		if(ciIDs == null){
			ciIDs = new Long[]{(Long) apiRequest.inputData.getEntityId()};
		}
		JSONObject inputJSON = (JSONObject) apiRequest.inputData.getInputJSON( );
		Long ciTypeID = null;
		Long selectedCIsTypeId=null;
		// The target type is read from {<entityName>: {ci_type: {id}}}; without that shape,
		// ciTypeID stays null.
		if(inputJSON != null && inputJSON.has(entityName)) 
		{
			inputJSON = inputJSON.getJSONObject(entityName);			
			inputJSON = inputJSON.getJSONObject("ci_type");
			ciTypeID = inputJSON.getLong("id");
		}
		Long productTypeId = null;
		Long newCompDefId = null;
		String productTypeName= null;
		// The product type linked to the target CI type through MAPTO supplies the component type
		// id, its name and its resource type.
		DataObject productTypeDO = getProductTypeDetails(ciTypeID);
		
		
		if(!productTypeDO.isEmpty() && productTypeDO.containsTable("ComponentType")){
			Row productTypeRow = productTypeDO.getFirstRow("ComponentType");
			productTypeId = (Long) productTypeRow.get("COMPONENTTYPEID");
			productTypeName = (String) productTypeRow.get("COMPONENTTYPENAME");
			// Unless the call comes from the asset side, assetci and workstationci may only move
			// to a type whose product type has the Asset resource type; otherwise
			// sdp.cmdb.citype.change.error is raised with 4001.
			Long resourceTypeId = (Long) productTypeRow.get("RESOURCETYPEID");
			
			//Here product type for the ciType ID selected is checked against the resource type asset.
			if((apiRequest.getTransientValue("parentInfo") == null || !"from_asset".equals(apiRequest.getTransientValue("parentInfo")))&& (entityName.equals("assetci") || entityName.equals("workstationci")) && resourceTypeId.longValue() != AssetUtil.getInstance().getResourceTypeId("Asset").longValue())
		    {
				throw new SDPAPIException("sdp.cmdb.citype.change.error", 4001);
		    }
		}
		APIRequest request = null;
		for (int i = 0 ; i < ciIDs.length ; i++ )
		{
			if (ciIDs[i] != null)
			{
				// Calls that did not start from the asset side first move the CI's asset to a
				// product of the new type.
				if(apiRequest.getTransientValue("parentInfo") == null || !apiRequest.getTransientValue("parentInfo").equals("from_asset")){
					Long resourceId=null;
					DataObject resourcesDO = getResourceDetails(ciIDs[i]);
					if(!resourcesDO.isEmpty()){
						Row resourceRow = resourcesDO.getFirstRow("Resources");
						resourceId = (Long)resourceRow.get("RESOURCEID");
						Row compDefRow = resourcesDO.getFirstRow("ComponentDefinition");
						Long componentId = (Long)compDefRow.get("COMPONENTID");
						Row ciTypeRow = resourcesDO.getFirstRow("CIType");
						Row resourceTypeRow = resourcesDO.getFirstRow("ResourceType");
						// Resources of type Component cannot change CI type.
						if(resourceTypeRow.getString("TYPE").equals("Component")){
							throw new SDPAPIException("sdp.cmdb.citype.change.error", 4001);
						}		
						// The product is chosen once, from the first CI that has a resource. If
						// that CI's current type and the target type share the same top-most
						// parent, its current component definition is kept; otherwise the
						// definition named Unknown followed by the product type name is used.
						// Every later CI gets the same product.
						if(selectedCIsTypeId == null){
							selectedCIsTypeId = (Long) ciTypeRow.get("TYPEID");
							Long parentOfselectedCIsTypeId = CMDBUtil.getInstance().getTopMostParentCITypeID(selectedCIsTypeId);
							Long parentOfMoveToCIType = CMDBUtil.getInstance().getTopMostParentCITypeID(ciTypeID);
							if(parentOfMoveToCIType.longValue() == parentOfselectedCIsTypeId.longValue()){
								newCompDefId = componentId;
							}
							else{
								newCompDefId = AssetUtil.getInstance().getComponentDefId("Unknown " + productTypeName, productTypeId);
							}
						}
						JSONObject jObj=new JSONObject();
						jObj.put("product",new JSONObject().put("id",newCompDefId));
						// The asset is updated through the API as an asset UPDATE whose body holds
						// only the product id.
						request=SDPAPIUtil.invokeAPICall("asset", resourceId, EntityOperation.UPDATE, jObj, null,
								null, null, false,false, false, apiRequest.userId, true, null, false);
						
					}
					if(request != null){
					// A failed status in the update response aborts with 4004 before the CI type
					// is changed.
					JSONObject response = (JSONObject) request.er.getResultJSON(EntityOperation.UPDATE);
						if(response != null && response.has("response_status")){
							JSONObject resJSON = response.getJSONObject("response_status");
							if(resJSON.has("status") && "failed".equals(resJSON.getString("status"))){
								throw new SDPAPIException("sdp.api.cmdb.exception.update.product.details", 4004);
							}
						}
					}
				}
				DataObject dObject=CMDBUtil.getInstance().getCIDetailsDo(ciIDs[i]);
				// handleCITypeChange builds the changed rows from the CI's current details;
				// ResourcesUtil.update saves them at the end of this iteration.
				DataObject ciDo = CMDBUtil.getInstance( ).handleCITypeChange( ciIDs[i] , ciTypeID, dObject );
				
				// A transient isServerValue of false clears ISSERVER on the SystemInfo row.
				if(apiRequest.getTransientValue("isServerValue") != null && "false".equals(apiRequest.getTransientValue("isServerValue")) && ciDo.containsTable("SystemInfo")){
					Row sysInfoRow = ciDo.getFirstRow("SystemInfo");
					sysInfoRow.set("ISSERVER",false);
					ciDo.updateRow(sysInfoRow);
				}
				
				// Only CIs under the Server CI type stay marked as server
				Long parentCITypeId = CMDBUtil.getInstance( ).getTopMostParentCITypeID(ciTypeID);
				if(!"Server".equals(getInternalCITypeName(parentCITypeId)) && ciDo.containsTable("SystemInfo")){
					Row sysInfoRow = ciDo.getFirstRow("SystemInfo");
					sysInfoRow.set("ISSERVER",false);
					ciDo.updateRow(sysInfoRow);
				}
				
				// Each CI is saved separately, so an exception on a later CI leaves the earlier
				// CIs already changed.
				ciDo = ResourcesUtil.getInstance( ).update( ciDo );
			}
		}
		JSONObject jObj=new JSONObject();
		// The result is a fixed success object; errors only surface as exceptions.
		jObj.put("response","success");
		return jObj;
	}
	
	
	/**
	 * Based on the software ID and Workstation ID, the SOFTWAREINFOID is returned.
	 */
	public Long getSoftwareInfoID( Long softwareID, Long workstationId) throws Exception
	{
		// Matches the installation of one software on one workstation by both ids and returns its
		// SOFTWAREINFOID.
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareID, 0);
		cri = cri.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, 0));
		return (Long) DBUtilities.getInstance().getResultObject("SoftwareInfo", cri, "SOFTWAREINFOID");
	}
	
	public String getSoftwareName( Long softwareID) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareID, 0), "SOFTWARENAME");
	}
	 
	private DataObject getResourceDetails(Long ciid) throws Exception{
		// Reads a CI's resource together with its component definition, component type, mapped CI
		// type and resource type. The join chain is Resources, ComponentDefinition, ComponentType,
		// then CIType through MAPTO and ResourceType through RESOURCETYPEID.
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
		sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
	    sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
	    sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
	    sqImpl.addSelectColumn(Column.getColumn("CIType", "*"));
	    sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
	    
	    String[] componentId = {"COMPONENTID"};
		Join resourcesJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, 1);
		sqImpl.addJoin(resourcesJoin);
		String[] componentTypeId = {"COMPONENTTYPEID"};
		Join compDefJoin = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 1);
		sqImpl.addJoin(compDefJoin);
		String[] mapTo = {"MAPTO"};
		Join ciTypeJoin = new Join("ComponentType", "CIType", componentTypeId, mapTo, 1);
		sqImpl.addJoin(ciTypeJoin);
		sqImpl.addJoin(new Join("ComponentType","ResourceType",new String[]{"RESOURCETYPEID"},new String[]{"RESOURCETYPEID"}, 1));
		Criteria cri = new Criteria(Column.getColumn("Resources", "CIID"),ciid , 0);
		sqImpl.setCriteria(cri);
		DataObject resourceDO = DataAccessUtil.getInstance().get(sqImpl);
		return resourceDO;
	}
	
	private DataObject getProductTypeDetails(Long ciTypeId) throws Exception{
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("CIType"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
		sqImpl.addSelectColumn(Column.getColumn("CIType", "*"));
		
		String[] mapTo = {"MAPTO"};
		String[] componentTypeId = {"COMPONENTTYPEID"};
		// CIType.MAPTO is joined to ComponentType.COMPONENTTYPEID, which gives the product type
		// tied to a CI type.
		Join ciTypeJoin = new Join("CIType", "ComponentType", mapTo, componentTypeId, 1);
		sqImpl.addJoin(ciTypeJoin);
		Criteria cri = new Criteria(Column.getColumn("CIType", "TYPEID"),ciTypeId,
				0);
		sqImpl.setCriteria(cri);
		DataObject productTypeDO = DataAccessUtil.getInstance().get(sqImpl);
		return productTypeDO;
	}
	/**
	 * Replaces the relationship between ciId1 and the owner, department or asset CI with a "Uses" relationship
	 */
	public void handleCIRelationshipsForAssetUpdation(Long ciId1 , Long ownerID , Long deptID, Long assetId, Long loggedInUserId, Long ciTypeId1 , DataObject dObj) throws Exception
	{
		// The counterpart CI is chosen by priority: the owner first, then the department, then the
		// asset's CI.
		Long ciId2 = null;
		if ( ownerID != null )
		{
			ciId2 = CMDBUtil.getInstance( ).getCIIDForUser( ownerID );
		}
		else if ( deptID != null )
		{
			ciId2 = AssetUtil.getInstance( ).getCIIDForDepartment( deptID );
		}
		else
		{
			ciId2 = CMDBUtil.getInstance( ).getConfigurationItemID( assetId );
		}
		// Nothing is changed when either end has no CI.
		if ( ciId1 == null || ciId2 == null )
		{
			return;
		}

		// Only a relationship from ciId1 to ciId2 is searched for, and only the first one found is
		// deleted through the API.
		Criteria crit = new Criteria( Column.getColumn( "CIRelationships" , "CIID" ) , ciId1 , 0 );
		crit = crit.and( new Criteria( Column.getColumn( "CIRelationships" , "CIID2" ) , ciId2 , 0 ) );
		DataObject dObject = DataAccessUtil.getInstance( ).get( "CIRelationships" , crit );

		if ( dObject != null && dObject.containsTable( "CIRelationships" ) )
		{
			Long ciRelId = (Long) dObject.getFirstValue( "CIRelationships" , "CIRELATIONSHIPID" );

			APIRequest subReq = SDPAPIUtil.invokeDeleteAPI( "ci_relationship" , ciRelId , null , loggedInUserId , true , true , false , null );
			// Any status code other than 2000 aborts with 4004.
			if ( (long)subReq.result.getResultJSON( EntityOperation.DELETE ).getJSONObject( "response_status" ).getLong( "status_code" ) != 2000L )
			{
				throw new SDPAPIException( 4004 , "Deletion of the CI relationship ID " + ciRelId + " failed." );
			}
		}
		CMDBUtil.getInstance( ).getCITypeId( ciId2 );
		// The type pair is found by joining the hierarchy to InternalRelationshipType twice, under
		// the aliases parentRelationship and childRelationship, matching Uses on the parent side
		// and Used by on the child side.
		SelectQuery sq = new SelectQueryImpl( Table.getTable( "RelationshipTypeHierarchy" ) );
		String[] parentId = { "PARENTRTID" };
		String[] relTypeId = { "RELATIONSHIPTYPEID" };
		Join parentJoin = new Join( "RelationshipTypeHierarchy" , "InternalRelationshipType" , parentId , relTypeId , "RelationshipTypeHierarchy" ,
				"parentRelationship" , 1 );
		sq.addJoin( parentJoin );
		String[] childId = { "CHILDRTID" };
		Join childJoin = new Join( "RelationshipTypeHierarchy" , "InternalRelationshipType" , childId , relTypeId , "RelationshipTypeHierarchy" ,
				"childRelationship" , 1 );
		sq.addJoin( childJoin );
		Criteria cr1 = new Criteria( Column.getColumn( "parentRelationship" , "RELATIONSHIP" ) , "Uses" , 0, false );
		cr1 = cr1.and( new Criteria( Column.getColumn( "childRelationship" , "RELATIONSHIP" ) , "Used by" , 0, false ) );
		sq.setCriteria( cr1 );
		sq.addSelectColumn( Column.getColumn( "RelationshipTypeHierarchy" , "*" ) );
		sq.addSelectColumn( Column.getColumn( "parentRelationship" , "*" ) );
		sq.addSelectColumn( Column.getColumn( "childRelationship" , "*" ) );
		DataObject relationshipTypeDo = DataAccessUtil.getInstance( ).get( sq );

		Long relationshipTypeId1 = null;
		Long relationshipTypeId2 = null;
		if ( relationshipTypeDo.containsTable( "RelationshipTypeHierarchy" ) )
		{
			// CHILDRTID, the Used by side, is the type given to the new relationship, with ciId1
			// as the parent CI and ciId2 as the child CI.
			relationshipTypeId1 = (Long) relationshipTypeDo.getFirstValue( "RelationshipTypeHierarchy" , "CHILDRTID" );
			relationshipTypeId2 = (Long) relationshipTypeDo.getFirstValue( "RelationshipTypeHierarchy" , "PARENTRTID" );
		}
		CMDBUtil.getAllRelationships( );
		
		Long ciRelationshipId = null;
		HashMap transientMap=new HashMap();
		// from_asset_api is passed to the add call as a transient value.
		transientMap.put("from_asset_api",true);
		JSONObject inputData=new JSONObject();
		inputData.put("parent_ci",new JSONObject().put("id", ciId1));
		inputData.put("child_ci", new JSONObject().put("id", ciId2));
		inputData.put("type", new JSONObject().put("id",relationshipTypeId1));
		APIRequest relationAddRequest =SDPAPIUtil.invokeAddAPI("ci_relationship",null,inputData,loggedInUserId,true,true,false,false,transientMap,false);
		JSONObject responseObject=relationAddRequest.er.getResultJSON( EntityOperation.ADD );	
		
		// A failed add raises 4001 with the first message from the response.
		if((long)(responseObject.getJSONObject("response_status").getLong("status_code"))!=2000L){
			JSONArray responseMessages=responseObject.getJSONObject("response_status").getJSONArray("messages");
			throw new SDPAPIException(4001,responseMessages.getJSONObject(0).getString("message"));
		}
		String id=(responseObject.getJSONObject("ci_relationship")).get("id").toString();
		ciRelationshipId=(Long.parseLong(id));
		// The new relationship id is stored on the first ResourceOwner row of the caller's
		// DataObject, when that table is present.
		if(dObj.containsTable("ResourceOwner")){
			Row userDeptRow=dObj.getFirstRow("ResourceOwner");
			userDeptRow.set("CIRELATIONSHIPID",ciRelationshipId);
			dObj.updateRow(userDeptRow);
		}
		
	}
	
	/**
	 * Finds the inverse of a relationship type by searching the hierarchy first with the id as
	 * parent, then with it as child; returns null when the id appears in neither column.
	 */
	public Long fetchInverseRelationshipTypeId(Long relTypeId) throws Exception
	{
		DataObject dObj;
		dObj = DataAccessUtil.getInstance( ).get( "RelationshipTypeHierarchy" , new Criteria( Column.getColumn( "RelationshipTypeHierarchy" , "PARENTRTID" ) , relTypeId , 0 ) );
		if ( dObj != null && dObj.containsTable( "RelationshipTypeHierarchy" ) )
		{
			Row relTypeRow = dObj.getFirstRow( "RelationshipTypeHierarchy" );
			return (Long) relTypeRow.get( "CHILDRTID" );
		}

		dObj = DataAccessUtil.getInstance( ).get( "RelationshipTypeHierarchy" , new Criteria( Column.getColumn( "RelationshipTypeHierarchy" , "CHILDRTID" ) , relTypeId , 0 ) );
		if ( dObj != null && dObj.containsTable( "RelationshipTypeHierarchy" ) )
		{
			Row relTypeRow = dObj.getFirstRow( "RelationshipTypeHierarchy" );
			return (Long) relTypeRow.get( "PARENTRTID" );
		}
		return null;
	}
	public DataObject handleCIRelationships( Long ciId1 , Long ownerID , Long deptID, Long assetId, DataObject newDO ) throws Exception
	{
		// The existing relationship between the CI and the owner, department or asset CI is deleted and the owner details are added again

		Long ciId2 = null;
		// The counterpart is chosen with the same owner, department, then asset priority as in
		// handleCIRelationshipsForAssetUpdation.
		if ( ownerID != null )
		{
			ciId2 = CMDBUtil.getInstance( ).getCIIDForUser( ownerID );
		}
		else if ( deptID != null )
		{
			ciId2 = AssetUtil.getInstance( ).getCIIDForDepartment( deptID );
		}
		else
		{
			ciId2 = CMDBUtil.getInstance( ).getConfigurationItemID( assetId );
		}
		// getRelationshipId matches only ciId1 as CIID and ciId2 as CIID2, so a relationship
		// stored in the other direction is not deleted.
		Long ciRelationshipId = getInstance( ).getRelationshipId( ciId1 , ciId2 );
		Long userId = ServiceDeskUtil.getInstance( ).getUserId( );
		if ( ciRelationshipId != null )
		{
			APIRequest subReq = SDPAPIUtil.invokeDeleteAPI( "ci_relationship" , ciRelationshipId , null , userId , true , true , false , null );
			if ( (long)subReq.result.getResultJSON( EntityOperation.DELETE ).getJSONObject( "response_status" ).getLong( "status_code" ) != 2000L )
			{
				throw new SDPAPIException( 4004 , "Deletion of the CI relationship ID " + ciRelationshipId + " failed." );
			}
		}
		newDO = addAssetOwnerDetails( newDO , ciId1 , ciId2 );
		return newDO;

	}
	public DataObject addAssetOwnerDetails( DataObject ciDo , Long ciId1 , Long ciId2 ) throws Exception
	{
		// The type comes from the stored CI; for a CI that is not stored yet, it is read from the
		// matching CI row in ciDo.
		Long ciTypeId1 = CMDBUtil.getInstance( ).getCITypeId( ciId1 );
		if ( ciDo != null && ciDo.containsTable( "CI" ) && ciTypeId1 == null )
		{
			Iterator it = ciDo.getRows( "CI" );
			while ( it.hasNext( ) )
			{
				Row ciRow = (Row) it.next( );
				Long ciId = (Long) ciRow.get( "CIID" );
				Long ciType = (Long) ciRow.get( "CITYPEID" );
				if ( ciId1.equals( ciId ) )
				{
					ciTypeId1 = ciType;
					break;
				}
			}
		}
		CMDBUtil.getInstance( ).getCITypeId( ciId2 );

		// When either CI id is missing, the DataObject is returned unchanged.
		if ( ciId1 == null || ciId2 == null )
		{
			return ciDo;
		}
		return CMDBUtil.getInstance( ).addAssetOwnerDetails( ciDo , ciId1 , ciId2 , ciTypeId1 );
	}

	public void handleDelete( Long ciid ) throws Exception
	{
		// Business view statistics are updated only when isServiceDeskBuild is true; a failure
		// there is logged at INFO and swallowed, so the delete continues.
		if ( ServiceDeskUtil.getInstance( ).isServiceDeskBuild( ) )
		{
			List<Long> businessViews = BusinessViewUtil.getInstance( ).getViewsContainingCIs( new Long[] { ciid } );

			//Updating the CI count for the affected business views
			try
			{
				BusinessViewUtil.getInstance( ).updateBusinessViewStats( businessViews.toArray( new Long[businessViews.size( )] ) );
			}
			catch ( Exception e )
			{
				logger.log(Level.INFO, "Failed to update businessviewstats "+e);
			}
		}
	}
	/**
	 * Based on CI ID (dependent CI) and the host CI (independent CI), the relationship ID is retrieved
	 */
	public Long getRelationshipId( Long ciId , Long oldHostId ) throws Exception
	{
		// Direction matters: ciId must be CIID and oldHostId must be CIID2. The id of the first
		// matching row is returned, or null when there is none.
		Criteria criteria = new Criteria( Column.getColumn( "CIRelationships" , "CIID" ) , ciId , 0 );
		criteria = criteria.and( new Criteria( Column.getColumn( "CIRelationships" , "CIID2" ) , oldHostId , 0 ) );
		DataObject relationshipObj = DataAccessUtil.getInstance( ).get( "CIRelationships" , criteria );
		if ( relationshipObj.containsTable( "CIRelationships" ) )
		{
			Row row = relationshipObj.getFirstRow( "CIRelationships" );
			return (Long) row.get( "CIRELATIONSHIPID" );
		}
		return null;
	}
	
	/**
	 * Based on the CITypeId, gets the citypename
	 */
	public String getInternalCITypeName( Long ciTypeID ) throws Exception
	{
		CMDBUtil.getInstance( );
		// Only internal CI types have an InternalCIType row, so other ids give null; modifyCIType
		// compares the result with Server.
		DataObject allCITypesDO = CMDBUtil.getAllCITypes( );
		Criteria criteria = new Criteria( Column.getColumn( "InternalCIType" , "TYPEID" ) , ciTypeID , 0 );
		Row internalCitype = allCITypesDO.getRow( "InternalCIType" , criteria );
		if ( internalCitype != null )
		{
			return internalCitype.getString( "TYPENAME" );
		}
		return null;
	}
	
	/**
	 * Drops requested fields that belong to CI attribute groups: any field containing
	 * ci_user_fields, ci_default_fields or technician_fields, any starting with ci_citype_, and
	 * any containing a skip-holder group name. For example, ci_server_fields.udf_sline_3 is
	 * dropped and name is kept. Null or empty input gives an empty list.
	 */
	public List<String> removeCIAttFromFieldsRequired(List<String> fields)
	{
		List<String> toReturn = new ArrayList<String>();
		ArrayList holderList = getCISkipHolders();
		if(fields != null && fields.size() > 0)
		{
			int len = fields.size();
			
			for(int i=0; i<len; i++)
			{
				String field = fields.get(i);
				if((!field.contains("ci_user_fields")) && (!field.contains("ci_default_fields")) && (!field.contains("technician_fields")) && (!field.startsWith("ci_citype_")) && (!holderList.contains(field)))
				{
					Boolean isExist = false;
					// to remove ws, server, asset and other groups from fields required
					for(int index=0; index<holderList.size(); index++) 
					{
						if(field.contains(holderList.get(index).toString())) 
						{
							isExist = true;
							break;
						}
					}
					if(!isExist) 
					{
						toReturn.add(field);
					}
				}
			}
		}
		return toReturn;
	}
	
	private ArrayList getCISkipHolders() 
	{
		// Builds a fresh list of group names on each call; removeCIAttFromFieldsRequired matches
		// these names as substrings.
		ArrayList toReturn = new ArrayList();
		toReturn.add("ci_accesspoint_fields");
		toReturn.add("ci_printerci_fields");
		toReturn.add("ci_routerci_fields");
		toReturn.add("ci_switchci_fields");
		toReturn.add("ci_workstationci_fields");
		toReturn.add("ci_server_fields");
		toReturn.add("ci_firewall_fields");
		toReturn.add("ci_ipphone_fields");
		toReturn.add("ci_ips_fields");
		toReturn.add("ci_ntp_fields");
		toReturn.add("ci_roomsensor_fields");
		toReturn.add("ci_rack_fields");
		toReturn.add("ci_smartphone_fields");
		toReturn.add("ci_storagedevice_fields");
		toReturn.add("ci_tablet_fields");
		toReturn.add("ci_ups_fields");
		toReturn.add("ci_videoencoder_fields");
		toReturn.add("ci_softwareinstallation_fields");
		toReturn.add("ci_unixserver_fields");
		toReturn.add("ci_windowsserver_fields");
		toReturn.add("ci_linuxserver_fields");
		toReturn.add("ci_hpuxserver_fields");
		toReturn.add("ci_solarisserver_fields");
		toReturn.add("ci_webserver_fields");
		toReturn.add("ci_macserver_fields");
		toReturn.add("ci_fileserver_fields");
		toReturn.add("ci_applicationserver_fields");
		toReturn.add("ci_databaseserver_fields");
		toReturn.add("ci_aixerver_fields");
		toReturn.add("ci_unixworkstation_fields");
		toReturn.add("ci_windowsworkstation_fields");
		toReturn.add("ci_ibmworkstation_fields");
		toReturn.add("ci_hpuxworkstation_fields");
		toReturn.add("ci_solarisworkstation_fields");
		toReturn.add("ci_aixworkstation_fields");
		toReturn.add("ci_macworkstation_fields");
		toReturn.add("ci_linuxworkstation_fields");
		toReturn.add("ci_ciscoipphone_fields");
		toReturn.add("ci_switchportci_fields");
		toReturn.add("ci_airconditionersci_fields");
		toReturn.add("ci_transformersci_fields");
		toReturn.add("ci_powergeneratorsci_fields");
		toReturn.add("ci_powerbackupci_fields");
		toReturn.add("ci_pduci_fields");
		toReturn.add("ci_electricalpanelsci_fields");
		toReturn.add("ci_electricalheatersci_fields");
		toReturn.add("ci_coolingfansci_fields");
		toReturn.add("ci_boilersci_fields");
		toReturn.add("ci_warmairfurnaceci_fields");
		toReturn.add("ci_environmentalcontrolconsolesci_fields");
		toReturn.add("ci_pumpsci_fields");
		toReturn.add("ci_compressorsandfansci_fields");
		toReturn.add("ci_chillersci_fields");
		toReturn.add("ci_windowairconditionerci_fields");
		toReturn.add("ci_fireextinguishersci_fields");
		toReturn.add("ci_smokedetectorsci_fields");
		toReturn.add("ci_firealarmci_fields");
		toReturn.add("ci_flashlightingci_fields");
		toReturn.add("ci_survelliancecameraci_fields");
		toReturn.add("ci_safetymirrorsci_fields");
		toReturn.add("ci_alarmsanddetectorsci_fields");
		toReturn.add("ci_communicatorsci_fields");
		toReturn.add("ci_trayci_fields");
		toReturn.add("ci_laddersci_fields");
		toReturn.add("ci_climbingequipmentci_fields");
		toReturn.add("ci_receptaclesandcontainersci_fields");
		toReturn.add("ci_carpetsweeperci_fields");
		toReturn.add("ci_dishwasherci_fields");
		toReturn.add("ci_sofaci_fields");
		toReturn.add("ci_housekeepingtrolleyci_fields");
		toReturn.add("ci_tableci_fields");
		toReturn.add("ci_chairci_fields");
		toReturn.add("ci_drawersci_fields");
		toReturn.add("ci_elevatorsci_fields");
		toReturn.add("ci_escalatorsci_fields");
		toReturn.add("ci_lockersci_fields");
		toReturn.add("ci_refrigeratorsci_fields");
		toReturn.add("ci_stovesci_fields");
		toReturn.add("ci_sawci_fields");
		toReturn.add("ci_drillersci_fields");
		toReturn.add("ci_lawnmowersci_fields");
		toReturn.add("ci_leafblowersci_fields");
		toReturn.add("ci_vacuumcleanerci_fields");
		toReturn.add("ci_forkliftci_fields");
		toReturn.add("ci_groundskeepingequipmentci_fields");
		toReturn.add("ci_floorpolisherci_fields");
		toReturn.add("ci_earthmoverci_fields");
		toReturn.add("ci_craneci_fields");
		toReturn.add("ci_faucetsci_fields");
		toReturn.add("ci_switchesci_fields");
		toReturn.add("ci_fusesci_fields");
		toReturn.add("ci_plugsci_fields");
		toReturn.add("ci_airfiltersci_fields");
		toReturn.add("ci_hotwaterheaterci_fields");
		toReturn.add("ci_firstaidkitci_fields");
		toReturn.add("ci_signsci_fields");
		toReturn.add("ci_padlocksci_fields");
		toReturn.add("ci_badgesci_fields");
		toReturn.add("ci_lanyardsci_fields");
		toReturn.add("ci_brushesci_fields");
		toReturn.add("ci_rollersci_fields");
		toReturn.add("ci_plasticandsheetingci_fields");
		toReturn.add("ci_painterswearci_fields");
		toReturn.add("ci_sprayequipmentci_fields");
		toReturn.add("ci_broomsci_fields");
		toReturn.add("ci_pipefittingsandcouplingsci_fields");
		toReturn.add("ci_plumbingtoolsci_fields");
		toReturn.add("ci_servicesci_fields");
		toReturn.add("ci_batteryci_fields");
		toReturn.add("ci_walkietalkieci_fields");
		toReturn.add("ci_biometricci_fields");
		toReturn.add("ci_coffeevendingmachineci_fields");
		toReturn.add("ci_televisionsci_fields");
		toReturn.add("ci_waterdispenserci_fields");
		toReturn.add("ci_speakersci_fields");
		toReturn.add("ci_gymequipmentsci_fields");
		toReturn.add("ci_restroomfittingsci_fields");
		toReturn.add("ci_supportgroupci_fields");
		toReturn.add("ci_keyboardci_fields");
		toReturn.add("ci_projectorci_fields");
		toReturn.add("ci_scannerci_fields");
		
		return toReturn;
	}
	
	/**
	 * Gets software ID from the installation ID
	 */
	public Long getSoftwareIDfromSoftwareInfoID(Long softwareInfoID) throws Exception
	{
		// Returns the SOFTWAREID of the installation row, or null when no row matches.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));

		sql.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), softwareInfoID, 0));

		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		if (dObj != null && dObj.containsTable("SoftwareInfo"))
		{
			Row row = dObj.getFirstRow("SoftwareInfo");
			return row.getLong("SOFTWAREID");
		}
		return null;
	}
}
