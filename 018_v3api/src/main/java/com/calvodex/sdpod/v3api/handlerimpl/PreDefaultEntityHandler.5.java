package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

	/**
	 * Adds the joins and select columns needed for the partial data of the referenced entity, aliased by the referring field name.
	 * */
	protected void addPartialDataColumnsForRefEntity(SelectQuery query, Entity refEntity, Field referringField) throws Exception{


		APIRequest apiRequest = APIContext.getAPIRequest();
		List<Field> partialFields = EntityFields.getPartialFields(refEntity);
		
		//To retrieve only the required partial data fields mentioned in fields_required.
		List<String> requiredFieldsList = getPartialFieldsRequiredForField(referringField, apiRequest.inputData != null ? apiRequest.inputData.listInfoObj:null);
		
		/*Start: The below code will add the join between main table and child (referring) table.
		instead of ref table name we are adding referring field name alias for table to make them unique*/
		
		Field identifierfield = EntityFields.getIdentifierField(refEntity);
		// Table alias for the referenced entity, made unique per referring field. Field "f" and
		// table "T" give "f_T".
		String refAlias = referringField.getName()+"_"+identifierfield.getTableName();
		Table refBaseTable = Table.getTable(identifierfield.getTableName(),refAlias);
		Join j = new Join(Table.getTable(referringField.getTableName()),refBaseTable, new String[] {referringField.getColumnName()}, new String[] {identifierfield.getColumnName()}, 1);
		List<Join> joins = null;
		List<Column> selectColumns = null;
		// check from request policy for new partial fields operation additional fields info required
		if((APIFrameworkUtil.isDynamicTableJoinAllowed(refEntity) && apiRequest.requestPolicy.fromReport) || requiredFieldsList != null) {
			//this will make sure only identifier and required partial fields available in select query thru joins
			if(apiRequest.requestPolicy.fromReport && requiredFieldsList == null){
				requiredFieldsList = new ArrayList<String>();
				requiredFieldsList.add(identifierfield.getName());
			}
			
			
			APIHandler handler = refEntity.getHandlerInstance();
			// The referenced entity's handler must be a PreDefaultEntityHandler, or this cast
			// fails.
			SelectQuery partialDataSQL = ((PreDefaultEntityHandler) handler).getSelectQueryForPartialData(entity, referringField, requiredFieldsList);
			ListInfo listInfo = new ListInfo();
			InputData inputData = new InputData(refEntity, listInfo);
			listInfo.setFieldsRequired(requiredFieldsList);
			APIRequest tempAPIRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.GET);
			// Copied so the referenced handler sees the input as coming from reports, as the outer
			// request does.
			tempAPIRequest.requestPolicy.fromReport = apiRequest.requestPolicy.fromReport; //To make sure it reflect the input is from reports
			try {
				// The referenced entity's columns are built under a temporary GET request. The
				// finally block always removes it, even when building fails.
				APIContext.setAPIrequest(tempAPIRequest); // temporary GET request for the referenced entity while building its columns
				((PreDefaultEntityHandler) handler).addSelectColumnsToSelectQuery(partialDataSQL, listInfo);				
				joins = partialDataSQL.getJoins();		//This contains all required joins including udf joins
				selectColumns = partialDataSQL.getSelectColumns();
			} finally {
				APIContext.removeAPIRequest();
			}
		}else {
			// selectColumns stays null on this path, so the columns come from partialFields
			// further down.
			List<String> partialFieldTables = APIFrameworkUtil.getPartialFieldTables(refEntity);
			joins = QueryConstructor.getJoins(partialFieldTables);	
			for (Field field : partialFields) {
				if(field.isDynamicField()) {
					joins.add(UDFValueHandler.getJoinForDynamicField((DynamicField) field));
				}
			}
		}
		
		/*
		 * Need to alias both reference table name and referred table name with the referring field name to keep them unique.
		 */
		HashMap<String, String> refMap = new HashMap<String, String>();
		// The identifier table is mapped up front to the alias of the join built above, so the
		// copied joins that start from it chain onto that join instead of getting a second alias.
		refMap.put(identifierfield.getTableName(), refAlias);

		// When this exact join is already on the query, nothing is added: no further joins and no
		// select columns, so a second call for the same referring field leaves the query
		// unchanged.
		if(!query.getJoins().contains(j)) {
			query.addJoin(j);
			for (int i = 0; i < joins.size(); i++) {
				Join join = joins.get(i);
				// Every table alias not yet seen is prefixed with the referring field name, for
				// example field "f" and alias "T" give "f_T". An alias reused across joins maps to
				// the same prefixed name.
				String baseTable = refMap.get(join.getBaseTableAlias());
				if(baseTable == null) {
					String baseTableAliasName = join.getBaseTableAlias();
					baseTable = referringField.getName()+"_"+baseTableAliasName;
					refMap.put(baseTableAliasName, baseTable);
				}
				String refTable = refMap.get(join.getReferencedTableAlias());
				if(refTable == null) {
					String refTableAliasName = join.getReferencedTableAlias();
					refTable = referringField.getName()+"_"+refTableAliasName;
					refMap.put(refTableAliasName, refTable);
				}
				j = new Join(Table.getTable(join.getBaseTableName(),baseTable),Table.getTable(join.getReferencedTableName(), refTable), join.getBaseTableColumns(),
						join.getReferencedTableColumns(),1);
				query.addJoin(j);
			}
			
			//from report we are handling to select dynamic field as well
			if(selectColumns != null) {
				for (Column column : selectColumns) {
					// Column alias is "f#alias". For a dynamic referring field the holder name is
					// put in front, giving "h.f#alias".
					String colAlias = referringField.getName()+ "#" + column.getColumnAlias();
					if(referringField.isDynamicField()) {
						colAlias = ((DynamicField) referringField).getUdfHolder().getName() + "." + colAlias;
					}
					query.addSelectColumn(Column.getColumn(refMap.get(column.getTableAlias()), column.getColumnName(), colAlias));
				}
			}else {
				for (Field field:partialFields) {

					String colAlias=  referringField.getName()+"#"+EntityFields.getAbsoluteName(field);
					if(referringField.isDynamicField()) {
						colAlias = ((DynamicField) referringField).getUdfHolder().getName() + "." + colAlias;
					}
					// Reference fields get the referenced identifier name added at the end, for
					// example "f#g#id".
					if (field.getRefEntityName() != null){
						colAlias +=  "#"+field.getRefEntity().getIdentifierField().getName();
					}
					String tableName = field.getTableName();
					// Collection fields and fields without a table get no select column.
					if(tableName != null && !field.isCollection())   // only non-collection fields are selected here
					{ 
						String tabAlias = refMap.get(tableName);
					query.addSelectColumn(Column.getColumn(tabAlias,field.getColumnName(),colAlias));
					}
				}
			}
			
		}

	}

	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException,Exception 
	{
		// A matching convenience operation takes over. Otherwise the parent handler handles the
		// request.
		DefaultOperations op = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
		if(op!=null)
		{
			return op.doOperation(apiRequest);
		}
		return super.handleOperation(apiRequest);
		
	}
	


	
	
	/**
	 * Returns null when the field has no allowed values. Otherwise each entry is copied key by key
	 * into a map.
	 */
	protected AllowedValues getAllowedValuesForDynamicField(DynamicField field, ListInfo info) 
	{
		JSONArray allowedValuesArr = field.getAllowedValues();
		if(allowedValuesArr != null && allowedValuesArr != JSONObject.NULL) {
			AllowedValues allowedValues = new AllowedValues(field.getName(), info);
			if(allowedValuesArr!= null) {
				int len = allowedValuesArr.length();
				for (int i = 0; i < len; i++) {
					JSONObject jobj = allowedValuesArr.getJSONObject(i);
					Iterator keys = jobj.keys();
					HashMap<String, Object> tempMap = null;
					tempMap = new HashMap<String, Object>();
					while(keys.hasNext())
					{
						String key = keys.next().toString();
						tempMap.put(key, jobj.opt(key));
					}
					allowedValues.add(tempMap);
				}
			}
			return allowedValues;
		}
		return null;
	}
	protected void fillUDFAllowedValues(Field udfHolder,EntityOrRelationshipResponse er, ListInfo info) throws Exception
	{
		if(udfHolder.isUDFFieldHolder()) {
			Map<String,Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
			for (Map.Entry<String,Field> udfEntry : udfFields.entrySet()){
				Field udfField = udfEntry.getValue();
				String listInfoStr = info.getListInfo().toString();
				// Each dynamic field gets its own ListInfo parsed from text, so changes made for
				// one field do not carry over to the next.
				ListInfo newListInfo = new ListInfo(null, new JSONObject(listInfoStr));
				AllowedValues allowedValues = getAllowedValuesForDynamicField((DynamicField) udfField,newListInfo);
				if(allowedValues != null)
				{
					er.addAllowedValues(((DynamicField)udfField).getName(), allowedValues , udfHolder.getName()); 
				}
			}

		}
	}
	protected void fillAllowedValues(InputData inputData,EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws Exception 
	{
		Long id = inputData.getEntityId();
		List<Field> fields = getFieldListToGenerateAllowedValues(thisEntityJSON, id);
		if(inputData.listInfoObj == null)
		{
			inputData.listInfoObj = new ListInfo();
		}
		// Snapshot of list_info taken once, so every field starts from the same original settings.
		String listInfo = inputData.getListInfo().getListInfo().toString();
		for (Field field : fields) 
		{
			if(field.isUDFFieldHolder())
			{
				fillUDFAllowedValues(field,er,new ListInfo(null, new JSONObject(listInfo)));
			}else if(field.getRefEntity() != null && field.canFillAllowedValues())
			{

				// Replaced for each field. After the loop it holds the copy made for the last
				// reference field.
				inputData.listInfoObj = new ListInfo(null, new JSONObject(listInfo));

				// Input JSON, when present, must contain list_info. Row count defaults to 100 when
				// no input JSON is given or no row_count is set.
				if(inputData.getInputJSON() == null || inputData.getInputJSON().getJSONObject("list_info").isNull("row_count"))
				{
					inputData.listInfoObj.setRowCount(100);
				}
				AllowedValues allowedValues = fillAllowedValueForField(inputData, id, entity, field,er,thisEntityJSON);
				er.addAllowedValues(field.getName(), allowedValues,field.getGroup());
				er.addListInfoForAllowedValues(field.getName(), inputData.getListInfo());
			}
		}

		//Fill Default Values
		JSONObject obj = fillDefaultValues(fields);

		if(obj.length() != 0) // avoid to add default value object if there is no default values
		{
			er.addAllowedValues("default_values", obj);
		}
	}
	protected JSONObject fillDefaultValues(List<Field> fields) throws Exception 
	{
		JSONObject obj = new JSONObject();
		for (Field field : fields)
		{
			if(field.isUDFFieldHolder())
			{
				 // Dynamic field defaults go into the same object, keyed by field name, as
				 // {"name": default}.
				 obj = fillUDFDefaultValues(field,obj);
			}else if(field.hasDefaultValue() && (field.getRefEntity() != null && field.canFillAllowedValues())){
				String placeHolderString = field.getDefaultValue();

				obj.put(field.getName(), ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(placeHolderString, field, EntityOperation.ADD));
			}
		}
		return obj;
	}
	protected JSONObject fillUDFDefaultValues(Field udfHolder,JSONObject obj) throws Exception
	{
		Map<String,Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
		for (Map.Entry<String,Field> udfEntry : udfFields.entrySet())
		{
			JSONObject udfObj = new JSONObject();
			Field udfField = udfEntry.getValue();
			String name = udfField.getName();
			String defaultValue = udfField.getDefaultValue();
			if (defaultValue != null)
			{
				udfObj.put("name", udfField.getDefaultValue());
				obj.put(name, udfObj);
			}
		}
		return obj;

	}
	protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON,Long entityID)
	{
		return EntityFields.getFieldsToFillAllowedValues(entity);
	}
	protected AllowedValues fillAllowedValueForField(InputData inputData,Long id,Entity entity,Field field,EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException 
	{

		EntityHandler handler = (EntityHandler) field.getRefEntity().getHandlerInstance();
		AllowedValues allowedValues = null;
		if(thisEntityJSON != null)
		{
			Object refEntityJSON = thisEntityJSON.opt(field);
			Long refEntityId = null;
			// Collections pass no current id. optLong gives 0 when the object has no "id".
			if(refEntityJSON != null && refEntityJSON != JSONObject.NULL && !field.isCollection())
			{
				refEntityId = ((JSONObject)refEntityJSON).optLong("id");
			}
			allowedValues = handler.getAllowedValues(entity,field,id, null, refEntityId, inputData.listInfoObj);
		}
		else
		{
			allowedValues = handler.getAllowedValues(entity,field,id, null, null, inputData.listInfoObj);
		}
		return allowedValues;
	}


	protected APIResult fillAllowedValuesForFields(InputData inputData,EntityOrRelationshipResponse er ) throws Exception
	{
		Long id = inputData.getEntityId();
		EntityBeanObject eob = null;
		// The stored object is loaded only when an entity id is given.
		if(id != null) {
			eob = EntityBeanUtil.getTempObject(entity, id);
		}
		fillAllowedValues(inputData,er,eob);
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	
	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception 
	{
		ListInfo listInfo = null;
		if(apiRequest != null && apiRequest.inputData != null) {
			listInfo = apiRequest.inputData.getListInfo();
		}
		if(listInfo == null) {
			listInfo = new ListInfo();
		}
		// With dynamic table joins, only the required fields from list_info are selected.
		// Otherwise the query has no select columns.
		if(APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
			return getSelectQueryWithRequiredFields(this.getRequiredFieldsForSelectQuery(listInfo));
		}else {
			return getSelectQueryWithoutSelectColumns();
		}
	}


	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		

		// A null object means no value and returns null. An empty object is rejected with 4001.
		if (thisEntityJSON == null) {
			return null;
		} else if (thisEntityJSON.length() == 0) {
			throw new SDPAPIException(4001, referringField.getName());
		} else {
			Field identifierField = EntityFields.getIdentifierField(entity);
			Long entityId = thisEntityJSON.optLong(identifierField.getName());
			// Compared as strings so that a null value in the DB gives "null" and never matches. A
			// missing identifier reads as 0.
			if (String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) {
				return currentValueInDB;
			} else {
				try {
					SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB,APIContext.getAPIRequest());
					Field field = EntityFields.getIdentifierField(entity);
					// Inserted at index 0 so that row[0] below is the identifier.
					query.addSelectColumn(Column.getColumn(field.getTableName(),field.getColumnName(),field.getName()),0);
					addMissingJoins(query);
					List<Object[]> list = DButilities.getInstance().executeAndGetValueFromDB(query, false);
					if (list.isEmpty()) {
						LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[]{referringEntity, referringField, referringEntityId, currentValueInDB});
						throw new SDPAPIException(4001, referringField.getName());
					}
					Object[] row = list.get(0);
					return (Long) row[0];
				} catch (SDPAPIException apiex) {
						throw apiex;
					} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error in checkAllowedValueAndGetID", e);
					throw new SDPAPIException(4004);
				}
			}
		}
	}
	
	@Override
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId,  JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
		JSONArray jsonArray = new JSONArray();
		try{
			Field identifierField = EntityFields.getIdentifierField(entity);
			JSONArray clonedArray = new JSONArray();
			// Items whose id is already stored are kept without a query. When nothing is stored,
			// every item is checked against the DB.
			if(thisEntityJSONArray != null && thisEntityJSONArray.length() > 0 && currentValuesInDB != null && !currentValuesInDB.isEmpty()) {
				int len = thisEntityJSONArray.length();
				for (int i = 0; i < len; i++) {
					// Each element must be an EntityBeanObject.
					EntityBeanObject thisBean = (EntityBeanObject)thisEntityJSONArray.getJSONObject(i);
					Long thisId = thisBean.getId();
					if(currentValuesInDB.contains(thisId)) {
						jsonArray.put(thisBean);
					}else {
						clonedArray.put(thisBean);
					}
				}
			}else {
				clonedArray = thisEntityJSONArray;
			}
			// Queries only when some items are not already stored. A null input array returns an
			// empty array.
			if(thisEntityJSONArray != null && jsonArray.length() != thisEntityJSONArray.length()) {
				
				SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, clonedArray, currentValuesInDB,APIContext.getAPIRequest());
				query.addSelectColumn(Column.getColumn(identifierField.getTableName(),identifierField.getColumnName()));
				DataObject dataObject = DataAccessUtil.getInstance().get(query);
				Iterator iterator = dataObject.getRows(identifierField.getTableName());
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					jsonArray.put(EntityBeanUtil.getTempObject(entity,(Long)row.get(identifierField.getColumnName())));
				}
				// The number of matched rows must equal the input length, so an unknown id fails
				// with 4001.
				if(jsonArray.length() != thisEntityJSONArray.length()) {
					throw new SDPAPIException(4001,referringField.getName());
				}
				return jsonArray;
			}else {
				return jsonArray;
			}
		} catch (SDPAPIException sdpAPIException) {
			throw sdpAPIException;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE,"Unexpected error occurred in checkAllowedValueAndGetIDs",exception);
			throw new SDPAPIException(4004);
		}
      
	}

	protected void handleHTMLContent(EntityBeanObject entityJSON,DataObject dobj,APIRequest apiRequest) throws Exception {

		List<Field> fields = EntityFields.getHtmlFields(entity);
		Field identifierField = EntityFields.getIdentifierField(entity);
		String identifierTable = identifierField.getTableName();
		for (Field field : fields) {
			// Only HTML fields with a DFS module name that are present in the JSON are stored. The
			// id comes from the first identifier-table row of the data object.
			if(field.getDfsModuleName() != null && entityJSON != null && entityJSON.has(field)){
				Row r = dobj.getFirstRow(identifierTable);
				Long id = (Long) r.get(identifierField.getColumnName());
				ApiInterfaceUtil.getApiInterfaceImpl().storeHTMLContentInFile(entity, id, field, entityJSON);
			}
		}
	}
		
	
	protected String getAttachmentModule() {
	
		return entity.getAttachmentModuleName();
	}
	
	protected String getHistoryDescription(String operation, EntityBeanObject entityJson)
	{
		return null;
	}
	
	@Override
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception
	{
		// Mapping rows are added only on ADD.
		if(ep.equals(EntityOperation.ADD)) {
			JSONDOConverter.addMappingRowInMappingTable(navigationInfo, entity, entityDO, idValue);
		}
	}
	
	public EntityBeanObject searchAndGet(Rule rule) throws Exception {
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		// Scoping rules and entity scope are applied before the rule's criteria, which are ANDed
		// onto them.
		applyScopingRulesForSelectQuery(query,null);
		Field idField = EntityFields.getIdentifierField(entity);
		query.addSelectColumn(Column.getColumn(idField.getTableName(),idField.getColumnName(),idField.getName()));
		applyEntityScope(query);
		Criteria origCriteria = query.getCriteria();
		Criteria searchCriteria = null;
		if(rule != null) {
			searchCriteria = getCriteria(rule, query);
		}
		if(origCriteria == null) {
			origCriteria = searchCriteria;
		}else if(searchCriteria != null) {
			origCriteria = origCriteria.and(searchCriteria);
		}
		if(origCriteria != null) {
			query.setCriteria(origCriteria);
		}
		query.setRange(new Range(1,2));
		DataObject dob = DataAccessUtil.getInstance().get(query);
		// No matching row returns null. Otherwise only the first id is used.
		if(dob.containsTable(idField.getTableName())){
			Long id = (Long)dob.getFirstValue(idField.getTableName(),idField.getColumnName());
			return get(id);
		}

		return null;
		
	}
	
	protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String,Long> entityIDMap, JSONObject additionalInfo) throws Exception{

	}
	
	protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj,DataObject childDO,Map<String,Long> entityIDMap) throws Exception{
		// History is written only when both flags are set and a history table exists.
		if(entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded()) {
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			Long userId = APIContext.getLoggedInUserId();
			String historyTable = entity.getHistoryTable();
			String hisdiff = entity.getHistoryDiffTable();
			if(historyTable == null) {
				return;
			}
			if(dobj != null) {
				Row r = new Row(historyTable);
				// With no diff table, the child object's JSON text is the description, otherwise
				// desc.
				fillHistoryRow(r, operation, userId, hisdiff == null && childObj != null ? childObj.toString() : desc, childDO, childObj,entityIDMap,null);
				r.set(entity.getHistoryFKCol(), id);
				dobj.addRow(r);
				if(hisdiff != null && childObj != null) {
					Iterator iter = childObj.keys();
					while(iter.hasNext())
					{
						String key = iter.next().toString();
						Row diffRow = new Row(hisdiff);
						// Diff column is the field's DB column unless the child entity records
						// field names.
						if(!childEntity.isFieldNameInHistoryDiff()) {
							Field field = EntityFields.getFieldByName(childEntity, key);
							diffRow.set("COLUMNNAME",field.getColumnName());
						}else {
							diffRow.set("COLUMNNAME",key);
						}
						Object newVal = childObj.get(key);
						// Operations whose name contains "add" store the value as current, all
						// others as previous.
						if(operation.contains("add")) {
							diffRow.set("CURRENT_VALUE",newVal);
						}else {
							diffRow.set("PREV_VALUE",newVal);
						}
						// Links each diff row to the history row filled above.
						diffRow.set("HISTORYID",r.get("HISTORYID"));
						dobj.addRow(diffRow);
					}
				}
				// History and diff rows are added together in one call.
				DataAccessUtil.getInstance().add(dobj);
			}
		}
	}
	

}
