/*
 * Serves a history entity that is reached only as a child of a parent entity; requests without
 * navigation info fail with code 4004. The constructor maps each field name to a table and column
 * pair, and that map drives how rows are built on add, which columns are selected and sorted in
 * lists, and how rows are read back into beans. A null table in a pair means the parent entity's
 * history table, resolved per request. List results are then enriched with diff records fetched in
 * pages from the diff field's entity handler and grouped by history id. Queries are scoped to rows
 * whose history foreign key column equals the parent id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultHistoryHandler extends PreDefaultEntityHandler
{
	public static final String OPERATIONOWNERID = "OPERATIONOWNERID";               // NO I18N
	public static final String OPERATIONTIME    = "OPERATIONTIME";                  // NO I18N
	public static final String OPERATION        = "OPERATION";                      // NO I18N
	public static final String DESCRIPTION = "ADDITIONAL_INFO";                     // NO I18N
	
	/**
	 * API field names mapped to default column names; used only for fields with no table and
	 * column of their own, and read-only after the static block.
	 */
	public static Map<String,String> defaultHistoryFieldProperties;
	/**
	 * Key is the field name; left is the table (null means the parent's history table) and right
	 * is the column. Fields absent here are never stored, selected or read by this handler.
	 */
	private Map<String, Pair<String, String>> historyFields = new HashMap<>();

	
	static
	{
		Map<String,String> map = new HashMap<>(4);
		map.put("id","HISTORYID");                                              //NO I18N
		map.put("by",OPERATIONOWNERID);                                         //NO I18N
		map.put("time",OPERATIONTIME);                                          //NO I18N
		map.put("operation",OPERATION);                                         //NO I18N
		map.put("description",DESCRIPTION);                                     //NO I18N
		defaultHistoryFieldProperties = Collections.unmodifiableMap(map);
	}

 	public DefaultHistoryHandler(Entity entity)
	{
		super(entity);
		// An explicit table and column on the field win over the default mapping; a field in
		// neither source is left out of the map.
		for(Field field : EntityFields.getFields(this.entity) ) 
		{
			if(field.getTableName() != null && field.getColumnName() != null) 
			{
				historyFields.put(field.getName(), Pair.of(field.getTableName(), field.getColumnName()));
			}

			else if(defaultHistoryFieldProperties.containsKey(field.getName()) )
			{
				historyFields.put(field.getName(), Pair.of(null, defaultHistoryFieldProperties.get(field.getName())));
			}
		}				
	}
	
	@Override
	public final void handleAPICall(APIRequest request) throws Exception
	{
		// Only navigated calls (history under a parent) go on to the shared handling; direct calls
		// get a failure message rather than an exception.
		if(request.navigationInfo != null)
		{
			super.handleAPICall(request);
		}
		else 
		{
			EntityMessages em=new EntityMessages();
			EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse(entity.getName());
			em.addFailure(new SDPAPIException(4004));
			entityOrRelationshipResponse.addMessages(em);
			request.setResult(new APIResult(entityOrRelationshipResponse));
		}
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest) throws Exception
	{
		// Allowed cases are ADD, list GET (no entity id), and the metainfo and _links convenience
		// operations; anything else throws 4007. Because && binds tighter than ||, ADD passes
		// whether or not an entity id is set.
		if(apiRequest.convenienceOperationName == null)
		{
			if(apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null)
			{
				return super.isAuthorized(info, definedRoles, eob, apiRequest);
			}
		}
		else if(apiRequest.convenienceOperationName.equals("metainfo") || apiRequest.convenienceOperationName.equals("_links"))
		{
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
		}

		throw new SDPAPIException(4007);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// Builds the rows to insert from the current input bean, one row per table, plus
		// sub-requests for diff arrays.
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();

		NavigationInfo navInfo = apiRequest.navigationInfo;
		
		String historyTable = navInfo.getParentEntity().getHistoryTable();
		EntityBeanObject eObj = apiRequest.inputData.getCurrentBeanObject();		

		for(Field field : EntityFields.getFields(entity))
		{
			// Identifier fields are not written from input.
			if(field.isIdentifier())
			{
				continue;
			}
			// Fields that add a referenced entity become ADD sub-requests carrying the whole
			// array; a missing or empty array adds no sub-request, and the field is never written
			// to a row.
			if(field.isAddRefEntityEnabled())
			{
				JSONArray diff = eObj.optJSONArray(field.getName());
				if( diff != null && diff.length() > 0)
				{
					APIRequest histDiffAPIReq = apiRequest.addSubRequest(field, new InputData(diff,field.getRefEntity(), null, true), true);
					histDiffAPIReq.operation = EntityOperation.ADD;
				}
				
				continue;
			}

			Object valToStore = entity.getTransformer().getValueToStore(field, eObj.opt(field.getName()));			
			if(field.getRefEntity() != null && valToStore != null) 
			{
				// For reference fields the stored value, cast to a JSON object, is reduced to the
				// entry named by this entity's identifier field.
				valToStore = ((JSONObject) valToStore).opt(EntityFields.getIdentifierField(entity).getName());
			}
			Pair<String, String> tableColumnName = historyFields.get(field.getName());
			if(tableColumnName != null)
			{
				String tableName = tableColumnName.getLeft() == null ? historyTable:tableColumnName.getLeft();
				// A table's row is created on first use and reused for later fields, so all fields
				// mapped to one table land in one row.
				Row row = dObj.getRow(tableName);
				if(row == null)
				{
					row =new Row(tableName);
					PersistenceUtil.addChildRowIntoDO(dObj,row);
				}
				row.set(tableColumnName.getRight(), valToStore);

			}
			
		}

		// Runs after the loop because it sets the foreign key on the history table row that the
		// loop must already have created.
		fillHistoryFKColumn(dObj, navInfo);
		return dObj;
	}
	
	protected void fillHistoryFKColumn(DataObject dObj, NavigationInfo navInfo) throws DataAccessException
	{
		Entity parentEntity = navInfo.getParentEntity();
		// Links the new history row to its parent by writing the parent id into the parent's
		// history foreign key column.
		dObj.getRow(parentEntity.getHistoryTable()).set(parentEntity.getHistoryFKCol(), navInfo.getParentId());
	}
	
	@Override
	protected Object getValue(DataObject dObj, Field field) throws DataAccessException
	{
		NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
		// Under navigation the identifier comes from the parent's history table at the mapped id
		// column, not from the default lookup.
		if(navInfo != null && field.isIdentifier())
		{
			return dObj.getFirstValue(navInfo.getParentEntity().getHistoryTable(), getHistoryIDColumn());
		}
		return super.getValue(dObj, field);
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception
	{
		if(apiRequest.navigationInfo != null)
		{
			EntityBeanObject eObj = entity.getNewBeanObject();
			EntityTransformer et = entity.getTransformer();
			Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
			String historyTable = parentEntity.getHistoryTable();
			// Each mapped field is read from the first row of its table; if that table is absent
			// from the data object the transformer receives null.
			for(Map.Entry<String, Pair<String,String>> entry : historyFields.entrySet())
			{
				
				Pair<String, String> tableColumnPair = entry.getValue();
				String table = tableColumnPair.getLeft() == null ? historyTable : tableColumnPair.getLeft();
				Object value = null;

                if(dObj.containsTable(table)) {
				    value = dObj.getFirstRow(table).get(tableColumnPair.getRight());
                }

				Field field = EntityFields.getFieldByName(entity, entry.getKey());
				eObj.put(field.getName(), et.getTransformedValue(field, value, null));
			}
			return eObj;
		}
		return super.convertToJSON(apiRequest, dObj);
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo,
			NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		// Returns no diffs, so adding a history entry records no history of its own.
		return null;
	}

	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception
	{
		NavigationInfo navInfo= APIContext.getAPIRequest().navigationInfo;
		if (navInfo != null)
		{
			String historyTable = navInfo.getParentEntity().getHistoryTable();
			// The history table goes first and stays unique even if the list view tables also name
			// it.
			Set<String> tables = new LinkedHashSet<>();
			tables.add(historyTable);
			List<String> defListTables = entity.getAllTablesForListView();
			if (defListTables != null && !defListTables.isEmpty())
			{
				tables.addAll(defListTables);
			}
			return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(new ArrayList(tables));
		}
		return super.getSelectQueryWithoutSelectColumns();
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if(navInfo != null)
		{
			Entity parentEntity = navInfo.getParentEntity();

			// Limits results to rows whose foreign key equals the parent id, combined by AND with
			// any criteria already on the query.
			Criteria filterCriteria = new Criteria(Column.getColumn(parentEntity.getHistoryTable(), parentEntity.getHistoryFKCol()), navInfo.getParentId(), 0);
			Criteria criteria = query.getCriteria();
			if(criteria == null)
			{
				criteria = filterCriteria;
			}
			else
			{
				criteria = criteria.and(filterCriteria);
			}

			query.setCriteria(criteria);
		}
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery query, ListInfo input, NavigationInfo navInfo) throws SDPAPIException
	{
		try
		{
			if(navInfo == null)
			{
				return null;
			}
			// Filter rules come from the parent entity's handler; any exception is logged and
			// turned into 4004.
			PreDefaultEntityHandler handler = (PreDefaultEntityHandler) navInfo.getParentEntity().getHandlerInstance();
			return handler.getHistoryFilterCriteria(input, navInfo.getParentId(), navInfo);
		}
		catch(Exception ex)
		{
			LOGGER.severe(ex.getMessage());
			throw new SDPAPIException(4004);
		}
	}
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
	{
		NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
		if(navInfo != null)
		{
			Entity parentEntity = navInfo.getParentEntity();
			String historyTable = parentEntity.getHistoryTable();
			for(Map.Entry<String, Pair<String,String>> entry : historyFields.entrySet())
			{
				Pair<String, String> tableColumnPair = entry.getValue();
				String table = tableColumnPair.getLeft() == null ? historyTable : tableColumnPair.getLeft();
				// Each column is aliased with its field name.
				query.addSelectColumn(Column.getColumn(table, tableColumnPair.getRight(), entry.getKey()));
			}
		}
		else
		{
			super.addSelectColumnsToSelectQuery(query, input);
		}
	}

	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
	{
		// Loads the history page, then attaches to each history the diffs that belong to it under
		// the parent's diff field name.
		JSONArray histories = super.converToJSONArray(apiRequest, query, listInfo);

		Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
		Field diffField = entity.getFieldByName(parentEntity.getHistoryDiffField());
		NavigationInfo diffInfo = new NavigationInfo(entity,null,diffField,apiRequest.navigationInfo);

		List<Long> ids = getHistoryIds(histories);
		JSONArray diffArray = new JSONArray();

		
		JSONObject listInfoObject = new JSONObject();
		// Diffs are fetched 100 at a time, filtered by the history ids of this page, advancing
		// start_index until has_more_rows is false.
		int row_count = 100;
		listInfoObject.put("row_count", row_count);
		listInfoObject.put("filter_by", ids);
		int startIndex = 0;
		boolean hasMoreRows= false;

		do {
			listInfoObject.put("start_index",startIndex);
			InputData inputData = new InputData(diffField.getRefEntity(), new ListInfo(listInfoObject));
			APIRequest diffReq = APIRequest.getInstance(inputData,diffInfo,true, EntityOperation.GET);
			diffField.getRefEntity().getHandlerInstance().handleAPICall(diffReq);
			JSONObject resultJSON = diffReq.result.getResultJSON(EntityOperation.GET);
			// The page is appended before the status is checked; a status other than 2000 then
			// aborts the whole call with 4004.
			diffArray = appendJSONArray(resultJSON.getJSONArray(parentEntity.getHistoryDiffField()),diffArray);
			if(resultJSON.getJSONArray("response_status").getJSONObject(0).getInt("status_code") != 2000)
			{
				throw new SDPAPIException(4004);
			}
			hasMoreRows = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
			startIndex += row_count;
		}while(hasMoreRows);

		Map<Long, JSONArray> historyDiffMap = groupDiffsByHistoryID(diffArray);

		// ids were read from histories in order, so index i in both refers to the same history.
		// For ids [7, 9] and a map {9: [d]}, history 0 gets an empty array and history 1 gets [d].
		Long[] historyIds= ids.toArray(new Long[ids.size()]);
		for(int i = 0; i < historyIds.length; i++)
		{
			JSONObject history = histories.getJSONObject(i);
			if(historyDiffMap.containsKey(historyIds[i]))
			{
				history.put(parentEntity.getHistoryDiffField(),historyDiffMap.get(historyIds[i]));
			}
			else
			{
				history.put(parentEntity.getHistoryDiffField(),new JSONArray());
			}
		}
		return histories;
	}

	/**
	 * Collects identifier values in array order; getLong throws if an entry lacks the identifier.
	 */
	protected List<Long> getHistoryIds(JSONArray filterBy) 
	{
		List<Long> ids = new ArrayList<>();
		for(int i = 0; i< filterBy.length(); i++) 
		{
			JSONObject historyRow = (JSONObject)filterBy.get(i);
			ids.add(historyRow.getLong(EntityFields.getIdentifierField(entity).getName()));
		}
		return ids;
	}

	protected Map<Long,JSONArray> groupDiffsByHistoryID(JSONArray diffArray)
	{
		Entity parentEntity = APIContext.getAPIRequest().navigationInfo.getParentEntity();
		Map<Long, JSONArray> historyDiffMap = new HashMap<>();
		for(int i = 0; i < diffArray.length(); i++)
		{
			JSONObject diff= diffArray.getJSONObject(i);
			String idField = EntityFields.getIdentifierField(entity).getName();
			// Each diff carries a nested object under the parent's history field whose identifier
			// names its history; ids of zero or less are dropped.
			Long histId = diff.getJSONObject(parentEntity.getHistoryField()).getLong(idField);
			if(histId > 0)
			{
				// Diffs for the same history keep the order in which they were appended.
				JSONArray historyDiffArray = historyDiffMap.get(histId);
				if(historyDiffArray == null)
				{
					historyDiffArray = new JSONArray();
					historyDiffMap.put(histId, historyDiffArray);
				}
				historyDiffArray.put(diff);
			}
		}
		return historyDiffMap;
	}
	/**
	 * Copies every element of diff onto the end of diffArray and returns that same array.
	 */
	protected JSONArray appendJSONArray(JSONArray diff,JSONArray diffArray)
	{
		for(int i = 0 ; i < diff.length() ; i++)
		{
			diffArray.put(diff.get(i));
		}
		return diffArray;
	}

	@Override
	protected SortColumn getSortColumn(String fieldName, boolean isAscending, SelectQuery sql) 
	{
		// Field names not in the mapping give no sort column.
		if(historyFields.containsKey(fieldName))
		{
			String historyTable = historyFields.get(fieldName).getLeft();
			String colName = historyFields.get(fieldName).getRight();
			return new SortColumn(Column.getColumn(historyTable , colName), isAscending);
		}
		return null;
	}
	
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,
			NavigationInfo navInfo, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		
	}

	/**
	 * Column mapped to the identifier field; the identifier must be present in the mapping.
	 */
	protected String getHistoryIDColumn()
	{
		Field idField = EntityFields.getIdentifierField(entity);
		return historyFields.get(idField.getName()).getRight();
	}
	
	@Override
	public EntityBeanObject get(Long id) throws Exception 
	{
		// Lookup of a single history by id yields null here.
		return null;
	}
}
