/*
 * Stores and lists history-diff records that sit under a module entity's history entry. The
 * navigation chain's grandparent names the module entity, which supplies the history and history
 * diff tables. The constructor maps each field name to a table and column; a null table stands for
 * the module entity's history diff table and is resolved on each request. Writes turn request
 * input into rows through that map and then set the history link from the parent id. Reads join
 * the history diff and history tables, keep only diffs of the module entity's id, and map the
 * first row of each table back into a bean.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultHistoryDiffHandler extends PreDefaultEntityHandler {
	public static final String COLUMNNAME = "COLUMNNAME";
	public static final String PREV_VALUE = "PREV_VALUE";
	public static final String CURRENT_VALUE = "CURRENT_VALUE";
	public static final String ISENCRYPTED = "ISENCRYPTED";
	
	/**
	 * Default column names by API field name, used only for fields that declare neither a table
	 * nor a column; the map is read-only once the static block finishes.
	 */
	private static Map<String, String> defaultHistoryDiffFields;
	static {
		Map<String, String> map = new HashMap<String, String>(4);
		map.put("id", "HISTORYDIFFID");
		map.put("history", "HISTORYID");
		map.put("field", COLUMNNAME);
		map.put("previous_value", PREV_VALUE);
		map.put("current_value", CURRENT_VALUE);
		map.put("is_encrypted", ISENCRYPTED);
		defaultHistoryDiffFields = Collections.unmodifiableMap(map);
	}

	/**
	 * Filled once per handler in the constructor. Fields with no mapping are absent from it, so
	 * they are never stored, selected or read back.
	 */
	private Map<String, Pair<String, String>> historyDiffFields = new HashMap<>();

	public DefaultHistoryDiffHandler(Entity entity) {
		super(entity);
		// A field's own table and column take precedence over the defaults; for example, a field
		// named field with no table becomes (null, COLUMNNAME).
		for (Field field : EntityFields.getFields(this.entity)) {
			if (field.getTableName() != null && field.getColumnName() != null) {
				historyDiffFields.put(field.getName(), Pair.of(field.getTableName(), field.getColumnName()));
			} else if (defaultHistoryDiffFields.containsKey(field.getName())) {
				historyDiffFields.put(field.getName(), Pair.of(null, defaultHistoryDiffFields.get(field.getName())));
			}
		}
	}

	@Override
	public EntityBeanObject get(Long id) throws Exception {
		return null;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		EntityBeanObject eObj = apiRequest.inputData.getCurrentBeanObject();

		// The grandparent's parent entity is the module entity, and its history diff table
		// resolves every mapping whose table is null.
		NavigationInfo navInfo = apiRequest.navigationInfo.getGrandParentInfo();
		Entity parentEntity = navInfo.getParentEntity();
		String historyDiffTable = parentEntity.getHistoryDiffTable();

		Iterator keys = eObj.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Field f = EntityFields.getFieldByName(entity, key);
			// The identifier is never written from input, and names that match no field are
			// skipped.
			if (f != null && !f.isIdentifier()) {
				Object valToStore = entity.getTransformer().getValueToStore(f, eObj.opt(f.getName()));
				// For reference fields the transformed value is treated as a JSONObject, and only
				// the value stored under the identifier field's name is kept.
				if (f.getRefEntity() != null) {
					valToStore = ((JSONObject)valToStore).opt(EntityFields.getIdentifierField(entity).getName());
				}
				
				Pair<String, String> tableColumnName = historyDiffFields.get(f.getName());
				if (tableColumnName != null) {
					String tableName = tableColumnName.getLeft() == null ? historyDiffTable : tableColumnName.getLeft();
					// Reusing the row already in the data object gathers every column of one table
					// into a single row.
					Row r = dObj.getRow(tableName);
					if (r == null) {
						r = new Row(tableName);
						PersistenceUtil.addChildRowIntoDO(dObj, r);
					}
					r.set(tableColumnName.getRight(), valToStore);
				}
			}
		}
		// This must run after the loop, because it sets a column on the history diff row and
		// therefore relies on that row already being present in dObj.
		fillHistoryDiffFKColumn(dObj, apiRequest.navigationInfo);
		return dObj;
	}

	/**
	 * The parent id in the navigation chain is the history entry's id, so storing it in the
	 * history column links the diff to its entry.
	 */
	protected void fillHistoryDiffFKColumn(DataObject dObj, NavigationInfo navInfo) throws DataAccessException {
		Entity parentEntity = navInfo.getGrandParentInfo().getParentEntity();
		String historyColName = getHistoryDiffHistoryColumn(parentEntity);
		String historyDiffTable = parentEntity.getHistoryDiffTable();
		dObj.getRow(historyDiffTable).set(historyColName, navInfo.getParentId());
	}

	@Override
	protected Object getValue(DataObject dobj, Field field) throws DataAccessException {
		/* The identifier is read from the module entity's history diff table */
		NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
		// Only the identifier is redirected to the history diff ID column; without navigation or a
		// grandparent, the default lookup is used.
		if (navInfo != null) {
			if (field.isIdentifier() == true) {
				navInfo = navInfo.getGrandParentInfo();
				if (navInfo != null) {
					return dobj.getFirstValue(navInfo.getParentEntity().getHistoryDiffTable(), getHistoryDiffIDColumn());
				}
			}
		}
		return super.getValue(dobj, field);
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Without navigation, the default conversion applies.
		if (apiRequest.navigationInfo != null) {
			EntityBeanObject eObj = entity.getNewBeanObject();
			EntityTransformer et = entity.getTransformer();
			Entity parentEntity = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity();
			String historyTable = parentEntity.getHistoryDiffTable();
			for (Map.Entry<String, Pair<String, String>> entry : historyDiffFields.entrySet()) {
				Pair<String, String> tableColumnPair = entry.getValue();
				String table = tableColumnPair.getLeft() == null ? historyTable : tableColumnPair.getLeft();
				// Only the first row of each table is read, so each data object yields a single
				// bean.
				Object val = dobj.getFirstRow(table).get(tableColumnPair.getRight());
				Field field = EntityFields.getFieldByName(entity, entry.getKey());
				eObj.put(field.getName(), et.getTransformedValue(field, val, null));
			}
			return eObj;
		} else {
			return super.convertToJSON(apiRequest, dobj);
		}
	}

	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
		if (navInfo != null) {
			NavigationInfo moduleEntityInfo = navInfo.getGrandParentInfo();
			if (moduleEntityInfo != null) {
				Entity parentEntity = moduleEntityInfo.getParentEntity();
				String historyTable = parentEntity.getHistoryTable();
				String historyDiffTable = parentEntity.getHistoryDiffTable();
				// Insertion order puts the history diff table first and the history table second,
				// and the set drops repeats when the list-view tables include either one.
				Set<String> tables = new LinkedHashSet<>();
				tables.add(historyDiffTable);
				tables.add(historyTable);
				List<String> defListTables = entity.getAllTablesForListView();
				if (defListTables != null && defListTables.isEmpty() == false) {
					tables.addAll(defListTables);
				}
				return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(new ArrayList<>(tables));
			}
		}
		return super.getSelectQueryWithoutSelectColumns();
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo info) throws SDPAPIException {
		// The filter input is parsed as a JSON array of history ids; for example, [11,12] becomes
		// the history column IN (11, 12). When info is null, no criteria are returned.
		JSONArray filterBy = new JSONArray(input.getFilterBy());
		List<Object> ids = jsonArrayToList(filterBy);
		Criteria filterCriteria = null;
		if (info != null && ids != null) {
			Entity parentEntity = info.getGrandParentInfo().getParentEntity();
			// The history column is this handler's mapping of the history field, and its table is
			// that mapping's table or, when it names none, the module entity's history diff table.
			String table = historyDiffFields.get(parentEntity.getHistoryField()).getLeft();
			table = table == null ? parentEntity.getHistoryDiffTable() : table;
			// The column name comes from getHistoryDiffHistoryColumn, which keys the same mapping
			// by the module entity's history field.
			filterCriteria = new Criteria(Column.getColumn(table, getHistoryDiffHistoryColumn(parentEntity)) ,ids.toArray() , QueryConstants.IN);
		}
		return filterCriteria;
	}

	/**
	 * Elements are copied in order, and an empty array gives an empty list.
	 */
	private List<Object> jsonArrayToList(JSONArray arr){
		List<Object> list = new ArrayList<Object>();
		for(int i = 0; i < arr.length(); i ++) {
			list.add(arr.get(i));
		} 
		return list;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if (navInfo != null) {
			NavigationInfo moduleEntityInfo = navInfo.getGrandParentInfo();
			if (moduleEntityInfo != null) {
				Entity parentEntity = moduleEntityInfo.getParentEntity();

				/* Fetch only history diffs related to the module entity's id */
				Criteria filterCriteria = new Criteria(Column.getColumn(parentEntity.getHistoryTable(), parentEntity.getHistoryFKCol()), moduleEntityInfo.getParentId(), QueryConstants.EQUAL);
				// The scope is ANDed with any existing criteria instead of replacing it, so
				// filters added earlier still apply.
				Criteria criteria = query.getCriteria();
				if (criteria == null) {
					criteria = filterCriteria;
				} else {
					criteria = criteria.and(filterCriteria);
				}
				query.setCriteria(criteria);
			}
		}
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
		if (navInfo != null && navInfo.getGrandParentInfo() != null) {
			Entity parentEntity = navInfo.getGrandParentInfo().getParentEntity();
			String historyDiffTable = parentEntity.getHistoryDiffTable();
			for (Map.Entry<String, Pair<String, String>> entry : historyDiffFields.entrySet()) {
				Field f = EntityFields.getFieldByName(entity, entry.getKey());
				// Only fields marked default in the list view and not collections are selected.
				if (f.isDefaultFieldInListView() && !f.isCollection()) {
					Pair<String, String> tableColumnPair = entry.getValue();
					String table = tableColumnPair.getLeft() == null ? historyDiffTable : tableColumnPair.getLeft();
					String alias = entry.getKey();
					// A reference without a cache key gets an alias that ends in its identifier
					// field; for example, field history whose reference identifier is id is
					// aliased history#id.
					if (f.getRefEntity() != null && f.getRefEntity().getCacheKey() == null) {
						alias += "#"+f.getRefEntity().getIdentifierField().getName();
					}
					query.addSelectColumn(Column.getColumn(table, tableColumnPair.getRight(), alias));
				}
			}
		} else {
			super.addSelectColumnsToSelectQuery(query, input);
		}
	}

	/**
	 * Overridden so that adding a diff records no history on its parent.
	 */
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info,
			List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		/* Do Nothing - Parent History is not updated */
	}

	/**
	 * The identifier field must have a mapping; otherwise get returns null and getRight fails.
	 */
	protected String getHistoryDiffIDColumn() {
		Field idField = EntityFields.getIdentifierField(entity);
		return historyDiffFields.get(idField.getName()).getRight();
	}

	/**
	 * The module entity's history field name must match one of this entity's mapped field names,
	 * because its column is taken from that mapping.
	 */
	protected String getHistoryDiffHistoryColumn(Entity parentEntity) {
		return historyDiffFields.get(parentEntity.getHistoryField()).getRight();
	}
}
