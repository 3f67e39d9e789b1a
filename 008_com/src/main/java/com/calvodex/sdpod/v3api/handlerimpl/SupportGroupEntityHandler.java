/*
 * Serves the REST handler for support groups, which are rows of QueueDefinition. The handler
 * narrows inherited authorization and list scoping by site. It builds the single-record and list
 * queries, and leaves out the Queue_Technician and Queue_Email tables and columns on asset builds.
 * It resolves a support group that a request or release refers to, by id or by name, against a
 * cached DataObject of queues. Every lookup goes through getAllQueuesDO, which loads
 * QueueDefinition rows once per cache key and filters them in memory by site.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportGroupEntityHandler extends PartialDataHandler
{


	public SupportGroupEntityHandler(Entity entity) {
		super(entity);
	}


	/**
	 * Non-admin users fetching a single support group must be allowed to view that group.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		// The parent check runs first and is the only check for admins, for operations other than
		// GET, and when there is no bean or id. In those cases its result is returned unchanged.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(isAuthorized && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && eob != null)
		{
			EntityOperation oper = info.originalEntityOperation;
			if(oper == EntityOperation.GET && eob.getId() != null)
			{
				return SDPAPIUtil.isUserAllowedToViewSupportGroup(apiRequest.userId, eob.getId());
			}
		}
		return isAuthorized;
	}


	/**
	 * Adds the site criteria to the query when one applies.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception 
	{
		Criteria siteCriteria = SDPAPIUtil.getSiteCriteria("QueueDefinition","SITEID");
		if(siteCriteria != null)
		{
			Criteria origCriteria = query.getCriteria();
			if(origCriteria != null)
			{
				origCriteria = origCriteria.and(siteCriteria);
			}
			else
			{
				origCriteria = siteCriteria;
			}
			query.setCriteria(origCriteria);
		}
	}


	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception
	{
		// The record is matched on the entity's identifier column, so the criteria is
		// identifierColumn = id.
		Field field = EntityFields.getIdentifierField(entity);
		String tableName = field.getTableName();
		String colName = field.getColumnName();
		Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, QueryConstants.EQUAL);

		SelectQuery query = null;
		List<String> allTables = entity.getAllTables();

		if(ServiceDeskUtil.getInstance().isAssetBuild() && allTables.size()>0)
		{
			allTables.remove("Queue_Technician");
			allTables.remove("Queue_Email");
		}
		List<String> allTables1 = new ArrayList<>();
		allTables1.addAll(allTables);

		// Every table is left-joined, so a group with no technicians, emails or UDF rows still
		// returns its QueueDefinition row.
		boolean[] isLeftJoins = new boolean[allTables1.size()];
		Arrays.fill(isLeftJoins, true);

		query = QueryConstructor.get(allTables1, isLeftJoins, crit);
		List<Field> fields = EntityFields.getUDFHolderFields(entity);
		for (Field udfField : fields)
		{
			// Each UDF holder field adds its own table to the query, so custom field values come
			// back with the group.
			UDFValueHandler.appendTableToQuery(query, udfField, true);
		}

		Criteria cr = query.getCriteria();
		query.setCriteria(cr);

		return query;
	}

	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception
	{
		List listViewTables = entity.getAllTablesForListView();

		if(ServiceDeskUtil.getInstance().isAssetBuild() && listViewTables.size()>0) {
			listViewTables.remove("Queue_Technician");
			listViewTables.remove("Queue_Email");
		}

		SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
		return query;
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
	{
		// The parent adds columns for every list-view table first. On asset builds the two queue
		// columns are then taken out again, to match the tables dropped in
		// getSelectQueryWithoutSelectColumns.
		super.addSelectColumnsToSelectQuery(query,input);

		if(ServiceDeskUtil.getInstance().isAssetBuild()) {
			query.removeSelectColumn(Column.getColumn("Queue_Technician","TECHNICIANID"));
			query.removeSelectColumn(Column.getColumn("Queue_Email", "EMAIL"));
		}
	}



	/**
	 * This method is used to return System generated entity id of given entity object for which we get unique non-ID data
	 * For Ex, if reference support_group is passed, then it can either have ID or name of support group. In this method, we will give
	 * SystemID of support group. This method can be overridden by concrete Handler classes which provide non unique reference 
	 * of this entity. This can be called in 2 cases. 
	 * 1. when get Request is sent for this entity with 	manual entity id. 
	 * 2. when this entity is referred by other entity.
	 * @param thisEntityJSON
	 * @return
	 * @throws Exception
	 */
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB ) throws Exception 
	{
		// Only request and release references get site-aware resolution here; all other referring
		// entities use the parent logic.
		if("request".equals(referringEntity.getName()) || "release".equals(referringEntity.getName())) 
		{
			if(thisEntityJSON == null)
			{
				// A null reference clears the field. An empty object such as {} is an error,
				// because it names no group.
				return null;
			}
			else if(thisEntityJSON.length() == 0)
			{
				throw new SDPAPIException(4001, referringField.getName()); //No Need to translate

			}

			Field identifierField = EntityFields.getIdentifierField(entity);
			// optLong returns 0 when the identifier is missing. Example: stored group 5 and
			// {"id":5} gives "5" equals "5", so 5 is returned without any site or deleted check.
			Long entityId = thisEntityJSON.optLong(identifierField.getName());
			if(String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) {
				return currentValueInDB;
			}
			// The site module comes from the referring entity's name and drives the
			// restricted-access check in validateAndGetGroupId.
			Long groupId = validateAndGetGroupId(thisEntityJSON, currentValueInDB, APIContext.getLoggedInUserId(), SiteUtil.entityVsSiteModule.get(referringEntity.getName()));
			if(groupId == null) {
				throw new SDPAPIException(4001, referringField.getName()); //No Need to translate 
			}
			return groupId;
		}
		return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
	}


	/**
	 * An id wins over a name when both are present. A null result means no visible group matched,
	 * and the caller turns that into error 4001.
	 */
	private Long validateAndGetGroupId(JSONObject groupJson, Long currentValueInDB, Long userId, String siteModule) throws Exception {
		Long groupIdToReturn = null;
		// The system user skips the site restriction in both branches.
		Boolean isSystemUser = ServiceDeskUtil.getInstance().getSystemUser().equals(APIContext.getLoggedInUserId());
		if(groupJson.has("id")) {
			Long groupId = groupJson.optLong("id");
			// Id lookup uses the active-only cache (onlyActive true) for all sites (-1), so a
			// deleted group is not found by id.
			DataObject allQueuesDO = getAllQueuesDO(-1L);
			Criteria groupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL);
			if(!isSystemUser && ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && ServiceDeskUtil.getInstance().isRestrictedAccess(siteModule))
			{
				//Giving rights for site restricted user to support groups not assigned to site.
				Map userSites = ServiceDeskUtil.getInstance().getUserSites(userId, siteModule);
				// The user's site ids become an IN list. With the ViewRequestsNotInAnySite role,
				// groups with no site are also allowed.
				Criteria siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), userSites.keySet().toArray(), QueryConstants.IN);
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
					siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL));
				}
				groupCriteria = groupCriteria.and(siteCriteria);
			}
			groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
			Row row = allQueuesDO.getRow("QueueDefinition", groupCriteria);
			if(row != null) {
				return groupId;
			}
		} else if(groupJson.has("name")) {
			String groupName = groupJson.optString("name");
			// Name lookup uses the cache that includes deleted groups, so the currently stored
			// group can still be matched even if it was deleted since.
			DataObject allQueuesDO = getAllQueuesDO(-1L, false);
			Criteria groupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName, QueryConstants.EQUAL, false);
			if(!isSystemUser && ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && ServiceDeskUtil.getInstance().isRestrictedAccess(siteModule))
			{
				//Giving rights for site restricted user to support groups not assigned to site.
				Criteria siteCriteria = getSiteCriteria(userId,"QueueDefinition","SITEID");
				groupCriteria = groupCriteria.and(siteCriteria);
			}
			groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
			// The OR is applied last, so the stored group's row is always a candidate, whatever
			// its site or deleted flag.
			groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), currentValueInDB, QueryConstants.EQUAL));
			Iterator<Row> rowIterator = allQueuesDO.getRows("QueueDefinition", groupCriteria);
			while(rowIterator.hasNext()) {
				Row groupRow = rowIterator.next();
				Long groupId = (Long)groupRow.get("QUEUEID");
				// The stored group is kept when its name equals the given name ignoring case.
				// Otherwise the first other matching row is remembered and returned after the
				// loop. Example: stored 7 "Network" and {"name":"network"} returns 7.
				if(groupId.equals(currentValueInDB)) {
					String queueName = (String)groupRow.get("QUEUENAME");
					if(queueName.equalsIgnoreCase(groupName)) {
						return currentValueInDB;
					}
				} else if(groupIdToReturn == null) {
					groupIdToReturn = groupId;
				}
			}
		}
		return groupIdToReturn;
	}


	public EntityBeanObject getPartialData(Long id) throws Exception
	{
		// Builds a small bean of id, name and site from the cache of all groups, deleted ones
		// included. An unknown id raises error 4001.
		EntityBeanObject partialData = EntityBeanObject.getNewBeanObject(Entity.getByName("support_group"));
		DataObject allGroupsDO = getAllQueuesDO(-1L, false);
		Criteria groupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), id, QueryConstants.EQUAL);
		Row row = allGroupsDO.getRow("QueueDefinition", groupCriteria);
		if(row == null) {
			throw new SDPAPIException(4001, "Support group"); //No Need to translate 

		}
		partialData.put("id", String.valueOf(id));
		partialData.put("name", row.get("QUEUENAME"));


		EntityBeanObject jObj = null;
		// A group without a site gets a null site instead of an empty site bean.
		if( row.get("SITEID") != null) {
			jObj = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
			jObj.put("id", row.get("SITEID"));
		}


		partialData.put("site", jObj);
		return partialData;

	}

	/**
	 * The single-argument form returns only active (not deleted) groups.
	 */
	public DataObject getAllQueuesDO(Long siteID) throws Exception
	{
		return getAllQueuesDO(siteID, true);

	}

	public DataObject getAllQueuesDO(Long siteID, Boolean onlyActive) throws Exception
	{

		DataObject cachedQueueDO = getAllQueuesDOFromCache(onlyActive);

		Criteria queueCriteria = null;
		// A site id of 0 is treated as no site, so 0 and null both select rows whose SITEID is
		// null.
		if(siteID != null && siteID.equals(0L))
		{
			siteID = null;
		}

		// -1 means all sites
		if(siteID!= null &&(siteID.longValue() == -1)){
			// With -1 the whole cached DataObject itself is returned, not a filtered copy.
			return cachedQueueDO;

		}
		queueCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteID, QueryConstants.EQUAL);


		// Matching rows are copied into a new DataObject. Example: siteID 3 returns only
		// QueueDefinition rows whose SITEID is 3.
		Iterator itr = cachedQueueDO.getRows("QueueDefinition", queueCriteria);
		DataObject modifiedQueueDOForSite = ResourcesUtil.getInstance().constructDataObject();
		while(itr.hasNext()) {
			Row queueRow = (Row)itr.next();
			modifiedQueueDOForSite.addRow(queueRow);
		}
		return modifiedQueueDOForSite;
	}

	private DataObject getAllQueuesDOFromCache(Boolean onlyActive) throws Exception {
		DataObject queueDO=null;
		// Both tables are registered with the cache entries, which ties each entry to
		// QueueDefinition and SiteConfigSettings.
		List tableNames = new ArrayList(2);
		tableNames.add("QueueDefinition");
		tableNames.add("SiteConfigSettings");
		if(onlyActive) {
			queueDO = (DataObject) CacheUtil.getFromCache("QUEUEDEF_DO", tableNames,false);
		} else {
			queueDO = (DataObject) CacheUtil.getFromCache("ALLQUEUES_DO", tableNames,false);
		}
		if(queueDO==null)
		{
			// The cache is checked again inside the lock, so two threads on the same handler
			// instance do not both run the query. The lock is this instance, so separate handler
			// instances are not serialized against each other.
			synchronized (this) {
				if(onlyActive) {
					queueDO = (DataObject) CacheUtil.getFromCache("QUEUEDEF_DO", tableNames,false);
				} else {
					queueDO = (DataObject) CacheUtil.getFromCache("ALLQUEUES_DO", tableNames,false);
				}
				if(queueDO==null)
				{
					SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
					sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
					sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
					sq.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
					sq.addSelectColumn(Column.getColumn("QueueDefinition", "ISDELETED"));
					// QUEUEDEF_DO holds only rows with ISDELETED false, while ALLQUEUES_DO holds
					// every row. Both are sorted by QUEUENAME ascending.
					if(onlyActive){
						sq.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
					}
					sq.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
					queueDO = (DataObject) DataAccessUtil.getInstance().get(sq);

					if(onlyActive) {
						CacheUtil.addToCache("QUEUEDEF_DO", queueDO, tableNames);
					} else {
						CacheUtil.addToCache("ALLQUEUES_DO", queueDO, tableNames);
					}
				}
			}
		}
		return queueDO;
	}


	/**
	 * Builds SITEID IN (a subquery of the user's UserSiteMapping sites) for any table and column.
	 * The ViewRequestsNotInAnySite role widens it to also allow a null site.
	 */
	public Criteria getSiteCriteria(Long loggedInUserId,String tableName, String columnName) throws Exception {
		SelectQueryImpl siteSq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		Criteria userCri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), loggedInUserId, QueryConstants.EQUAL);
		siteSq.setCriteria(userCri);
		siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
		Column siteSubColumn = new DerivedColumn("SITEID", siteSq);
		Criteria siteCrit = new Criteria(Column.getColumn(tableName, columnName), siteSubColumn, QueryConstants.IN);
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
			Criteria noSiteCrit = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL);
			siteCrit = siteCrit.or(noSiteCrit);
		}
		return siteCrit;
	}



	/**
	 * this method can be overridden by sub classes to get multiple columns
	 * @return
	 */
	@Override
	protected String[] getFieldsForAllowedValues()
	{
		// Allowed-value responses for support groups carry id, name and site.
		return new String[] { "id", "name","site" };
	}


	/**
	 * Restricts allowed support groups to the sites mapped to the logged in user.
	 * @return
	 * @throws Exception
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		// Applies only to site admins or under restricted access; otherwise the incoming criteria
		// comes back unchanged.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			Vector<Long> siteIDs = ServiceDeskUtil.getInstance().getUserSiteMappingCache(APIContext.getLoggedInUserId());
			// Null entries are taken out of the site list before it is used in the IN criteria.
			siteIDs.remove(null);
			Criteria cri = new Criteria(Column.getColumn("QueueDefinition","SITEID"), siteIDs.toArray(), QueryConstants.IN);
			// The "Resources not in any site" role also admits groups whose SITEID is null. The
			// result is ANDed onto any criteria passed in.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
				cri = cri.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"),null,QueryConstants.EQUAL));
			}
			if(toReturn == null) {
				toReturn = cri;
			}
			else {
				toReturn = toReturn.and(cri);
			}
		}
		return toReturn;
	}


	/***
	 * For a search on site, the given site id is replaced by the referred site id before the criteria is built.
	 */
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception 
	{
		if(input.getSearchRule()!=null && input.getSearchRule().toString().contains("site")) 
		{
			Object searchObj = input.getListInfo().get("search_criteria");

			// Only a single search object is rewritten; a JSONArray of search criteria goes to the
			// parent unchanged.
			if(!(searchObj instanceof JSONArray))
			{
				String fieldName = ((JSONObject)searchObj).optString("field");
				String fieldValue = ((JSONObject)searchObj).optString("value");
				if(!fieldName.isEmpty() && !fieldValue.isEmpty() && "site".equals(fieldName))
				{
					// A non-numeric value makes Long.valueOf throw NumberFormatException. If the
					// referred site differs from the given one, the value is replaced (JSON null
					// when there is none) and the rule is parsed again from the changed object.
					Long referSiteId = ServiceDeskUtil.getInstance().getReferedSiteID(Long.valueOf(fieldValue), 5);
					if(!Long.valueOf(fieldValue).equals(referSiteId))
					{
						((JSONObject)searchObj).put("value", referSiteId != null ? referSiteId.toString(): JSONObject.NULL);
						input.setSearchRule(RuleParser.getRule((JSONObject)searchObj));
					}
				}
			}
		}
		return super.getSearchCriteria(input, sq);
	}

}
