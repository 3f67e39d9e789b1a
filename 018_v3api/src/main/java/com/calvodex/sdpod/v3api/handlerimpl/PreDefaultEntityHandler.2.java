package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

	protected void addLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView)
			throws Exception {
		JSONArray links = getLinks(eid, apiRequest, eob, forListView);
		// Links are attached only in list view and only when an id is present.
		if ((eid != null) && forListView) {
			eob.put("_links", links);
		}
	}

	protected boolean canReturnPartialFieldsForUnauthorizedGet() {
		return false;
	}

	protected Object getPermissions(Long entityId, APIRequest apiReq) {
		return null;
	}

	@Override
	public EntityBeanObject get(APIRequest apiRequest) throws Exception {
		// get(Long, DataObject) reads the request from APIContext, so it is set first. The finally
		// block clears it so the thread does not keep it after the call.
		APIContext.setAPIrequest(apiRequest);
		try {
			return get(apiRequest.entityId);
		} finally {
			APIContext.removeAPIRequest();
		}
	}

	@Override
	public EntityBeanObject get(Long id) throws Exception {
		EntityBeanObject toRet = null;
		// A cache hit is returned as is. A miss loads from the database and then stores the result
		// in the cache under a GET operation.
		if (entity.isCacheable()) {
			toRet = (EntityBeanObject) ApiInterfaceUtil.getApiInterfaceImpl().getFromCache(entity, id);
			if (toRet != null) {
				return toRet;
			}
		}
		DataObject dobj = getEntityDO(id);
		toRet = get(id, dobj);
		if (entity.isCacheable()) {
			ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, toRet, id, EntityOperation.GET);
		}
		return toRet;
	}

	public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
		// An empty DataObject means no row for the id, reported as error 4001 naming the
		// identifier field.
		if (dobj.isEmpty()) {
			throw new SDPAPIException(4001, EntityFields.getIdentifierField(entity).getName());
		}
		EntityBeanObject obj = convertToJSON(APIContext.getAPIRequest(), dobj);
		return obj;
	}

	protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception {
		if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
			ListInfo listInfo = new ListInfo();
			listInfo.setFieldsRequired(partialFieldsRequired);
			return getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(listInfo));
		}
		return getSelectQueryWithoutSelectColumns();
	}

	protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
		Field field = EntityFields.getFieldByName(entity, colName);
		Entity refEntity = field.getRefEntity();
		// A reference value becomes a partial bean that holds only its id as a string. A null
		// reference is stored as JSONObject.NULL, so the key stays present.
		if (refEntity != null) {
			Long refEntityId = (Long) value;
			if (refEntityId == null) {
				obj.put(field, JSONObject.NULL);
			} else {
				EntityBeanObject refEntityBeanObj = refEntity.getNewBeanObject();
				refEntityBeanObj.setPartialObject(true);
				refEntityBeanObj.put("id", String.valueOf(refEntityId));
				obj.put(field, refEntityBeanObj);
			}
		} else {
			// Non-reference values pass through the entity's transformer before they are stored.
			EntityTransformer transformer = entity.getTransformer();
			value = transformer.getTransformedValue(field, value, null);
			obj.put(field, value);
		}
	}

	public JSONArray getPartialData(Long[] ids) throws Exception {
		return getPartialData(ids, EntityFields.getIdentifierField(entity).getName());
	}

	protected EntityBeanObject getPartialDataFromEntityJSON(Long id, JSONObject entityJSON) throws Exception {
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		EntityBeanObject beanObj = entity.getNewBeanObject();
		beanObj.setPartialObject(true);
		for (Field field : partialFields) {
			Object value = entityJSON.opt(field.getName());
			beanObj.put(field, value);
		}
		return beanObj;
	}

	public EntityBeanObject getPartialData(Long id) throws Exception {
		// A cached full object is cut down to the partial fields, so callers see the same shape as
		// a database read.
		if (entity.isCacheable()) {
			EntityBeanObject ebo = (EntityBeanObject) ApiInterfaceUtil.getApiInterfaceImpl().getFromCache(entity, id);
			if (ebo != null) {
				return getPartialDataFromEntityJSON(id, ebo);
			}
		}
		return getPartialData(id, EntityFields.getIdentifierField(entity).getName());
	}

	public EntityBeanObject getPartialData(Object val, String fieldName) throws Exception {
		Object[] valArr = new Object[] { val };
		JSONArray entityJSONArr = getPartialData(valArr, fieldName);
		// No matching row yields null, not an empty bean.
		if (entityJSONArr.length() == 0) {
			return null;
		}
		return (EntityBeanObject) entityJSONArr.get(0);
	}

	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		Field critField = EntityFields.getFieldByName(entity, fieldName);
		SelectQuery query = getSelectQueryForPartialData(entity, critField, null);
		JSONArray list = new JSONArray();
		// With no partial fields no query runs. One bean is built for every value given, whether
		// or not a record exists.
		if (partialFields.size() == 0) {
			// Without partial fields, each row holds only the lookup field value.
			for (int i = 0; i < valArr.length; i++) {
				EntityBeanObject row = entity.getNewBeanObject();
				row.setPartialObject(true);
				row.put(fieldName, valArr[i]);
				list.put(row);
			}
		} else {
			for (Field field : partialFields) {
				// A dynamic field's UDF table must be appended before its column can be selected.
				if (field.isDynamicField()) {
					UDFValueHandler.appendTableToQuery(query, ((DynamicField) field).getUdfHolder(), field, false);
				}
				Column col = getColumn(field);
				if (col != null) {
					query.addSelectColumn(col);
				}
			}
			Column critCol = Column.getColumn(critField.getTableName(), critField.getColumnName());
			Criteria crit = new Criteria(critCol, valArr, 8);
			// The lookup criterion is ANDed onto existing criteria, so it narrows the base query
			// instead of replacing it.
			Criteria origCrit = query.getCriteria();
			if (origCrit == null) {
				query.setCriteria(crit);
			} else {
				query.setCriteria(origCrit.and(crit));
			}
			list = JSONDOConverter.converToJSONArray(query, entity, null, null);
		}
		return list;
	}

	/**
	 * The result has one slot per requested id. Rows found fill the leading slots in query order,
	 * then each id with no row gets an id-only object. Example: ids [5,7,9] with rows for 9 and 5
	 * gives [{9,..},{5,..},{id:"7"}].
	 */
	public JSONObject[] getDisplayText(Long[] ids) throws Exception {
		JSONObject[] toRet = null;
		JSONArray entityJSONArr = getPartialData(ids);
		toRet = new JSONObject[ids.length];
		ArrayList<Long> existingIds = new ArrayList<Long>();
		List<Field> fields = EntityFields.getUniqueFields(entity);
		for (int i = 0; i < entityJSONArr.length(); i++) {
			EntityBeanObject eob = (EntityBeanObject) entityJSONArr.get(i);
			toRet[i] = new JSONObject();
			toRet[i].put("id", eob.getId().toString());
			existingIds.add(eob.getId());
			String displayName = null;
			// With no unique fields the display name is the plain "name" value. Otherwise non-null
			// unique values are joined with commas, e.g. code "A1" and email "B2" give "A1,B2". A
			// field called "name" discards what was collected and ends the loop, so a null name
			// leaves no "name" key.
			if (fields == null || fields.size() == 0) {
				displayName = eob.optString("name");
			} else {
				for (Field field : fields) {
					Object val = eob.opt(field);
					if (val != null) {
						displayName = displayName != null ? displayName + "," : "";
						displayName += val.toString();
					}
					if (field.getName().equals("name")) {
						displayName = val != null ? val.toString() : null;
						break;
					}
				}
			}
			if (displayName != null) {
				toRet[i].put("name", displayName);
			}
		}
		int index = entityJSONArr.length();
		for (Long id : ids) {
			if (!existingIds.contains(id)) {
				toRet[index] = new JSONObject();
				toRet[index].put("id", id.toString());
				index++;
			}
		}
		return toRet;
	}

	private SelectQuery getSelectQueryForMetrics(ListInfo input, NavigationInfo navigationInfo) throws Exception {
		SelectQuery query;
		if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
			query = getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(input));
		} else {
			query = getSelectQueryWithoutSelectColumns();
		}
		applyScopingRulesForSelectQuery(query, APIContext.getAPIRequest());
		// Scoping, filter, search and trash criteria are ANDed in that order. Null pieces are
		// skipped, and the query's criteria are set only if some piece is non-null.
		Criteria origCriteria = query.getCriteria();
		Criteria filterCriteria = getFilterCriteria(query, input, navigationInfo);
		if (origCriteria == null) {
			origCriteria = filterCriteria;
		} else {
			if (filterCriteria != null) {
				origCriteria = origCriteria.and(filterCriteria);
			}
		}
		Criteria searchCriteria = getSearchCriteria(input, query);
		if (origCriteria == null) {
			origCriteria = searchCriteria;
		} else {
			if (searchCriteria != null) {
				origCriteria = origCriteria.and(searchCriteria);
			}
		}
		Criteria trashCriteria = getCriteriaForTrashEntities(true);
		if (origCriteria == null) {
			origCriteria = trashCriteria;
		} else {
			if (trashCriteria != null) {
				origCriteria = origCriteria.and(trashCriteria);
			}
		}
		if (origCriteria != null) {
			query.setCriteria(origCriteria);
		}
		return query;
	}

	public long getTotalCount(ListInfo input, NavigationInfo navigationInfo) throws Exception {
		SelectQuery query = getSelectQueryForMetrics(input, navigationInfo);
		long total = getTotalCount(query);
		return total;
	}

	/**
	 * The alias is "field:fun" or "holder.field:fun" with fun lower-cased. Example: "cost" in
	 * group "finance" with "SUM" gives "finance.cost:sum". An unlisted function leaves the column
	 * unaggregated but still aliased with it.
	 */
	protected Column getFunctionalColumn(Field field, String fun) {
		Column toRet = Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
		if (fun != null) {
			fun = fun.toLowerCase();
			if (fun.equals("sum")) {
				toRet = toRet.summation();
			} else if (fun.equals("count")) {
				toRet = toRet.count();
			} else if (fun.equals("avg")) {
				toRet = toRet.average();
			} else if (fun.equals("max")) {
				toRet = toRet.maximum();
			} else if (fun.equals("min")) {
				toRet = toRet.minimum();
			}
			String holderName = null;
			if (field.isDynamicField()) {
				holderName = ((DynamicField) field).getUdfHolder().getName();
			} else if (field.getGroup() != null) {
				holderName = field.getGroup();
			}
			if (holderName == null) {
				toRet.setColumnAlias(field.getName() + ":" + fun);
			} else {
				toRet.setColumnAlias(holderName + "." + field.getName() + ":" + fun);
			}
		}
		return toRet;
	}

	private void handleGroupByClause(SelectQuery query, ListInfo input) throws Exception {
		List<String> groupby = input.getGroupByFields();
		List<String> joinedTables = new ArrayList<>();
		query.getTableList().stream().map(Table::getTableAlias).forEach(joinedTables::add);
		if (groupby != null) {
			List<Column> gcols = new ArrayList<Column>(groupby.size());
			for (String gfs : groupby) {
				// Each group-by entry is a dot path, and each segment may carry ":func". Only the
				// last segment's function applies, because func is reset for every segment.
				String[] gf = gfs.split("\\.");
				Entity par_entity = entity;
				Field gfield = null;
				String func = null;
				for (String gname : gf) {
					int idx = gname.indexOf(':');
					if (idx > 0) {
						func = gname.substring(idx + 1);
						gname = gname.substring(0, idx);
					} else {
						func = null;
					}
					// A reference field joins the referenced entity's table once, tracked through
					// joinedTables, and the next segment is resolved on that entity.
					if (gfield != null && gfield.getRefEntity() != null) {
						Entity refEntity = gfield.getRefEntity();
						Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
						String[] baseCols = {gfield.getColumnName()};
						String[] childCols = {refEntityIdField.getColumnName()};
						String refEntityTable = refEntityIdField.getTableName();
						if (!joinedTables.contains(refEntityTable)) {
							Join join = new Join(gfield.getTableName(), refEntityTable, baseCols, childCols, 1);
							query.addJoin(join);
							joinedTables.add(refEntityTable);
						}
						par_entity = refEntity;
					} else if (gfield != null && gfield.isUDFFieldHolder()) {
						Field udfGrpbyField = UDFValueHandler.getDynamicField(gfield, gname);
						if (udfGrpbyField == null) {
							throw new SDPAPIException(4001, gfield.getName() + "." + gname);
						}
						String refTableName = udfGrpbyField.getTableName();
						if (!joinedTables.contains(refTableName) && !query.getTableList().contains(Table.getTable(refTableName))) {
							String baseTableName = EntityFields.getIdentifierField(gfield.getEntity()).getTableName();
							String baseColumn = EntityFields.getIdentifierField(gfield.getEntity()).getColumnName();
							String refColumn = gfield.getUdfTemplateTablePK() == null ? par_entity.getIdentifierField().getColumnName() : gfield.getUdfTemplateTablePK();
							Join join = new Join(baseTableName, refTableName, new String[] { baseColumn }, new String[] { refColumn }, 1);
							query.addJoin(join);
							joinedTables.add(refTableName);
						}
						Column column = func != null ? getFunctionalColumn(udfGrpbyField, func) : Column.getColumn(udfGrpbyField.getTableName(), udfGrpbyField.getColumnName(), gfs);
						gcols.add(column);
						query.addSelectColumn(column);
					}
					gfield = EntityFields.getFieldByName(par_entity, gname);
					if (gfield != null) {
						if (par_entity.equals(entity)) {
							addJoinToQuery(query, gfield);
						} else {
							// Fields of a referenced entity are joined by that entity's own
							// handler, which must be a PreDefaultEntityHandler.
							PreDefaultEntityHandler handler = (PreDefaultEntityHandler) par_entity.getHandlerInstance();
							handler.addJoinToQuery(query, gfield);
						}
					}
				}
				if (gfield != null && !gfield.isDummyColumn() && gfield.getTableName() != null && !gfield.isCollection()) {
					// Plain group columns are aliased with the full requested path, so result keys
					// match what was asked for.
					Column column = func != null ? getFunctionalColumn(gfield, func) : Column.getColumn(gfield.getTableName(), gfield.getColumnName(), gfs);
					gcols.add(column);
					query.addSelectColumn(column);
				}
			}
			query.setGroupByClause(new GroupByClause(gcols));
		}
	}

	public ListResponse getMetrics(ListInfo input, APIRequest apiRequest) {
		ListResponse response = null;
		EntityMessages messages = new EntityMessages();
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		try {
			SelectQuery query = getSelectQueryForMetrics(input, navigationInfo);
			// Columns from the base query are removed, so the result holds only group-by columns
			// and requested or default aggregates.
			List<Column> cols = query.getSelectColumns();
			for (Column column : cols) {
				query.removeSelectColumn(column);
			}
			handleGroupByClause(query, input);
			handleSortField(input, query);
			List<String> neededFields = input.getRequiredFields();
			if (neededFields != null) {
				Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
				for (int i = 0, len = neededFields.size(); i < len; i++) {
					// Entries are "field[:fun]" or "holder.child[:fun]". Only a two-part path
					// through a group or UDF holder resolves the child, e.g.
					// "udf_fields.cost:sum".
					String colName = neededFields.get(i);
					String[] fNames = colName.split("\\.");
					String fun = null;
					int idx = colName.indexOf(":");
					if (idx > -1) {
						fun = colName.substring(idx + 1);
						colName = colName.substring(0, idx);
						fNames = colName.split("\\.");
					}
					colName = fNames[0];
					Field field = fieldMap.get(colName);
					String holderName = null;
					if (field != null && (field.isUDFFieldHolder() || field.isGroupHolder()) && (fNames.length == 2)) {
						if (field.isGroupHolder()) {
							holderName = field.getName();
							field = fieldMap.get(fNames[1]);
						} else if (field.isUDFFieldHolder()) {
							holderName = field.getName();
							field = UDFValueHandler.getDynamicField(field, fNames[1]);
						}
					}
					if (field == null) {
						throw new SDPAPIException(4001, colName);
					}
					// Dummy columns have no table column and are skipped without error.
					if (!field.isDummyColumn()) {
						query.addSelectColumn(getFunctionalColumn(field, fun));
					}
				}
			} else {
				// With no requested fields the metric is a count of the identifier column.
				addDefaultMetricColumns(query);
			}
			Range range = getRangeForMetrics(input, true);
			if (range != null) {
				query.setRange(range);
			}
			addMissingJoins(query);
			JSONArray array = JSONDOConverter.converToJSONArray(query, entity, input, apiRequest);
			boolean hasMoreRows = hasMoreRowsForMetrics(range, array);
			response = new ListResponse(getPluralName(navigationInfo), array, input, messages, array.length(), hasMoreRows);
		} catch (Exception ex) {
			response = new ListResponse(getPluralName(navigationInfo), new JSONArray(), input, messages, 0, false);
			messages.addFailure(ex);
		}
		return response;
	}

	/**
	 * The range asks for one row more than row_count. If that many rows arrive, the extra one is
	 * dropped and more rows are flagged. Example: row_count 10 gives limit 11; 11 rows return 10
	 * with hasMoreRows true.
	 */
	private boolean hasMoreRowsForMetrics(Range range, JSONArray array) {
		if (range != null) {
			int listLength = array.length();
			int limit = range.getNumberOfObjects();
			if (listLength == limit) {
				array.remove(listLength - 1);
				return true;
			}
		}
		return false;
	}

	private Range getRangeForMetrics(ListInfo listInput, boolean oneMoreRowRequired) {
		JSONObject listInpObj = listInput.getListInfo();
		if (!listInpObj.has("row_count") || (listInpObj.get("row_count") == null && listInpObj.getInt("row_count") == 0)) {
			return null;
		}
		int limit = oneMoreRowRequired ? listInpObj.getInt("row_count") + 1 : listInpObj.getInt("row_count");
		return new Range(listInput.getStartIndex(), limit);
	}

	protected void addDefaultMetricColumns(SelectQuery query) {
		query.addSelectColumn(getFunctionalColumn(EntityFields.getIdentifierField(entity), "count"));
	}

	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		navigationInfo = modifyNavigationInfo(null, navigationInfo);
		ListInfo modifiedListInfo = modifyListInfo(input);
		ListInfo originalListInfo = apiRequest.inputData.listInfoObj;
		// The modified list info is visible through the request while the list is built. The
		// finally block restores the caller's object once the query path succeeds or fails.
		apiRequest.inputData.listInfoObj = modifiedListInfo;
		if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
			APIFrameworkUtil.redirectRequest(apiRequest);
			return (ListResponse) apiRequest.er;
		}
		if (!apiRequest.isSubRequest() && !apiRequest.requestPolicy.skipAuthorization && !apiRequest.requestPolicy.skipBasicValidation) {
			AuthInfo authInfo = new AuthInfo(entity, EntityOperation.GET);
			authInfo.isGetList = true;
			authInfo.parentInfo = apiRequest.navigationInfo;
			authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
			apiRequest.authInfo = authInfo;
			// Requests carrying allowed-values info skip this authorization check.
			if (modifiedListInfo.getAllowedValuesInfo() == null && !isAuthorized(authInfo, null, null, apiRequest)) {
				throw new SDPAPIException(4002);
			}
		}
		// Group-by requests are answered as metrics only after authorization has run.
		if (modifiedListInfo.getGroupByFields() != null) {
			ListResponse resp = getMetrics(modifiedListInfo, apiRequest);
			apiRequest.er = resp;
			return resp;
		}
		EntityMessages messages = new EntityMessages();
		ListResponse response = null;
		try {
			SelectQuery query = getSelectQueryForList(modifiedListInfo, apiRequest, navigationInfo);
			// The range asks for one extra row, which is used below to detect whether more rows
			// exist and then removed.
			Range range = getRange(modifiedListInfo, true);
			query.setRange(range);
			addMissingJoins(query);
			JSONArray array = converToJSONArray(apiRequest, query, modifiedListInfo);
			int limit = range.getNumberOfObjects();
			int listLength = array.length();
			boolean hasMoreRows = false;
			if (listLength == limit) {
				hasMoreRows = true;
				array.remove(listLength - 1);
				listLength--;
			}
			response = new ListResponse(getPluralName(navigationInfo), array, input, messages, listLength, hasMoreRows);
			if (modifiedListInfo.getTotalCount()) {
				long total = getTotalCount(query);
				response.setTotalCount(total);
			}
			// Allowed-values lookups do not store their response on the request.
			if (modifiedListInfo.getAllowedValuesInfo() == null) {
				apiRequest.er = response;
			}
			if (apiRequest.inputData.isHateoasNeeded()) {
				JSONArray links = getLinks(null, apiRequest, null, true, null);
				response.setLinks(links);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			response = new ListResponse(getPluralName(navigationInfo), new JSONArray(), input, messages, 0, false);
			messages.addFailure(ex);
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			return response;
		} finally {
			apiRequest.inputData.listInfoObj = originalListInfo;
		}
		return response;
	}

	public SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest) throws Exception {
		SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, null, apiRequest);
		Criteria crit = null;
		// An ArrayList current value means a multi-valued field, so thisEntityData must be a
		// JSONArray. Otherwise it must be a JSONObject with a Long value. The new criteria replace
		// any on the base query.
		if (currentValueInDB instanceof ArrayList) {
			crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONArray) thisEntityData, (ArrayList) currentValueInDB, apiRequest);
		} else {
			crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject) thisEntityData, (Long) currentValueInDB, apiRequest);
		}
		query.setCriteria(crit);
		return query;
	}

	/**
	 * Declared final so subclasses keep the parent's required-field query building.
	 */
	@Override
	protected final SelectQuery getSelectQueryWithRequiredFields(List<Field> fields) throws Exception {
		return super.getSelectQueryWithRequiredFields(fields);
	}
}
