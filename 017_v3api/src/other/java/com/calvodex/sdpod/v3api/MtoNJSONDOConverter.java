/*
 * Moves many-to-many relationship data between request JSON and persistence DataObjects. For an
 * add, convertToDO checks nullable fields and then checkUniqueness. That check goes through
 * getRelationshipDO: fillRefEntityIds first resolves each reference field's id into the input
 * JSON, and the table is then queried with an AND of equality criteria over the combined unique
 * fields. Only after this does the add loop read the ids into a new row. updateDOForEdit
 * overwrites the first existing row of the table. convertToJSONArray runs a select and builds one
 * relationship bean per result row, grouping "field#subfield" columns per reference field.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MtoNJSONDOConverter {

	private static final Logger LOGGER = Logger.getLogger(MtoNJSONDOConverter.class.getName());
	
	/**
	 * Mutates inputJSON in place, writing a resolved "id" into each reference object. convertToDO
	 * and getCriteriaForUniqueness read those ids afterwards, so this must run first.
	 */
	public static void fillRefEntityIds(JSONObject inputJSON, NavigationInfo navInfo, Entity relationship, APIRequest apiRequest) throws Exception{

		List<Field> fields = EntityFields.getFields(relationship);

		for(Field field:fields){

			String fieldName = field.getName();
			Entity refEntity = field.getRefEntity();

			if(refEntity != null){

				Long refEntityId=null;
				JSONObject refEntityObj = null;
	
				if(inputJSON.has(fieldName) && !inputJSON.isNull(fieldName)){
					refEntityObj = inputJSON.getJSONObject(fieldName);
				}

				if(navInfo != null){
				
					Entity entityInNav = navInfo.getParentEntity();
					// A match means the navigation parent is the reference entity itself, or its
					// parent entity name equals the reference entity's name. The navigation parent
					// id then overrides any id in the input, and a fresh bean is inserted when the
					// field was absent or null.
					if(refEntity.equals(entityInNav) || (entityInNav != null && refEntity.getName().equals(entityInNav.getParentEntityName()))){

						refEntityId=navInfo.getParentId();
						if(refEntityObj != null){
							refEntityObj.put("id", refEntityId);
						}else{
							refEntityObj =  refEntity.getNewBeanObject();
							refEntityObj.put("id", refEntityId);
							inputJSON.put(fieldName, refEntityObj);
						}
					}
				}

				if(refEntityObj != null){ 

					Long currentValueinDB = null;
					// currentValueinDB is set only on an exact name match, which is narrower than
					// the test above. The id returned by checkAllowedValueAndGetId replaces
					// whatever id the object held.
					if(navInfo != null && navInfo.getParentEntity() != null && navInfo.getParentEntity().getName().equals(field.getRefEntity().getName())){
						currentValueinDB = navInfo.getParentId();
					}
					refEntityId=APIFrameworkUtil.checkAllowedValueAndGetId(relationship, field, null,refEntityObj, currentValueinDB);	
					refEntityObj.put("id", refEntityId);
				}
			}
		}

	}

	/**
	 * Any existing row matching the unique-field criteria means a duplicate. As a side effect, the
	 * reference ids end up filled into the input bean.
	 */
	public static void checkUniqueness(APIRequest apiReq)throws Exception{

		DataObject dobj = getRelationshipDO(apiReq);
		if(!dobj.isEmpty()){
			throw new SDPAPIException(SDPAPIException.NOT_UNIQUE);
		}
	}

	public static DataObject convertToDO(APIRequest apiRequest) throws Exception {

		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		NavigationInfo navInfo = apiRequest.navigationInfo;
		ManyToManyRelationship relationship = (ManyToManyRelationship)apiRequest.entity;

		EntityBeanUtil.checkNullableFields(relationship, inputJSON);
		
		// Must precede the loop: besides rejecting duplicates, it writes the resolved reference
		// ids that the loop reads from inputJSON.
		checkUniqueness(apiRequest);
		
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row(relationship.getTableName());


		List<Field> fields = EntityFields.getFields(relationship);
		
		for(Field field:fields) {

			// Dummy columns have no real column to set, so they are left out of the row.
			if(field.isDummyColumn()) {
				continue;
			}
			
			String table = field.getTableName();
			String colName = field.getColumnName();
			String fieldName = field.getName();

			Object valueToSet = inputJSON.opt(field.getName());
			if(field.getRefEntity() != null) {
				Long refEntityId=null;
				if(inputJSON.has(fieldName) && !inputJSON.isNull(fieldName)) {
					JSONObject obj = inputJSON.optJSONObject(fieldName);
					// org.json optLong yields 0 when "id" is missing or not numeric; an absent or
					// null field keeps refEntityId null.
					refEntityId=obj.optLong("id");
				}

				valueToSet = refEntityId;
			}
			row.set(colName, FieldTypes.valueOf(field, valueToSet));
		}
		dobj.addRow(row);

		return dobj;
	}

	private static Criteria getCriteriaForUniqueness(JSONObject inputJSON, NavigationInfo navInfo, ManyToManyRelationship relationship) throws Exception {

		// Example: unique fields a and b with input values x and y give (a = x) AND (b = y). An
		// empty list leaves the criteria null.
		List<Field> uniqueFields = relationship.getCombinedUniqueFields();

		Criteria uniqueCrit = null;
		for (Field field : uniqueFields) {

			String table = field.getTableName();
			String col = field.getColumnName();
			Entity refEntity = field.getRefEntity();
			String fieldName = field.getName();

			Object value = null;
			if(refEntity != null){

				if(inputJSON.has(fieldName) && !inputJSON.isNull(fieldName)){
					JSONObject obj = inputJSON.optJSONObject(fieldName);
					// A missing or null reference leaves value null, so that column is compared
					// against null.
					value = obj.optLong("id");
				}
			} else {
				value = inputJSON.opt(field.getName());
			}

			// 0 is the equality comparator
			Criteria crit = new Criteria(Column.getColumn(table, col), value, 0);
			uniqueCrit = uniqueCrit == null ? crit : uniqueCrit.and(crit);
		}
		return uniqueCrit;

	}

	public static void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {

		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		NavigationInfo navInfo = apiRequest.navigationInfo;
		ManyToManyRelationship relationship = (ManyToManyRelationship)apiRequest.entity;

		EntityBeanUtil.checkNullableFields(relationship, inputJSON);

		// Assumes dobj already holds a row of the relationship table. Unlike convertToDO, this
		// loop sets every field, dummy columns included, and does no uniqueness check.
		Row row = dobj.getFirstRow(relationship.getTableName());

		List<Field> fields = EntityFields.getFields(relationship);
		for(Field field:fields){

			String colName = field.getColumnName();
			String fieldName = field.getName();

			Object valueToSet = inputJSON.opt(field.getName());
			if(field.getRefEntity() != null) {
				Long refEntityId=null;
				if(inputJSON.has(field) && !inputJSON.isNull(field)) {
					JSONObject obj = inputJSON.optJSONObject(field);
					refEntityId=obj.optLong("id");
				}
				
				valueToSet = refEntityId;
			}
			row.set(colName, FieldTypes.valueOf(field, valueToSet));
		}
		
		// Records the modified row in the DataObject; writing it to the database is left to the
		// caller.
		dobj.updateRow(row);

	}

	public static DataObject getRelationshipDO(APIRequest apiRequest) throws Exception {

		JSONObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		NavigationInfo navInfo = apiRequest.navigationInfo;
		ManyToManyRelationship relationship = (ManyToManyRelationship)apiRequest.entity;

		fillRefEntityIds(inputJSON, navInfo, relationship, apiRequest);
		Criteria crit = getCriteriaForUniqueness(inputJSON, navInfo, relationship);
		DataObject dobj = DataAccessUtil.getInstance().get(relationship.getTableName(), crit);

		return dobj;
	}

	public static JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo)  throws Exception {

		Connection c = null;
		DataSet ds = null;
		JSONArray list = new JSONArray();

		try {

			// The generated SQL is logged at INFO level before the query runs.
			LOGGER.info(RelationalAPI.getInstance().getSelectSQL(query));
			c = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, c);

			// Tracks the reference fields already handed to handleRefEntityData for the current
			// row, so each one is processed once even when the select returns several of its
			// columns. It is cleared at the start of every row.
			Set<Field> refFields = new HashSet();
			while (ds.next()) {

				if(!refFields.isEmpty()){
					refFields.clear();
				}

				EntityBeanObject row = relationship.getNewBeanObject();
				int colCount = ds.getColumnCount();
				for (int i=1; i <= colCount; i++) {
					String colName = ds.getColumnName(i);
					Object value = ds.getValue(i);
					// Columns named "field#subfield" belong to a reference field. Example:
					// "requester#name" gives fieldName "requester". A name with no '#', or one
					// starting with '#', is stored as a plain value.
					int dotIndex = colName.indexOf('#');

					if (dotIndex > 0) {

						String fieldName = colName.substring(0, dotIndex);
						Field field = EntityFields.getFieldByName(relationship,fieldName);
						Entity refEntity=null;
						if(field != null){
							refEntity=field.getRefEntity();
						} else{
							refEntity = Entity.getByName(fieldName);
						}
						String refFieldName = colName.substring(dotIndex + 1);
						Field refexntityField = EntityFields.getFieldByName(refEntity,refFieldName);

						// Only the first column seen for each reference field reaches the
						// transformer, carrying that column's value; later columns of the same
						// field are skipped.
						if (!refFields.contains(field)) {
							handleRefEntityData(row, relationship, colName, value, listInfo);
							refFields.add(field);
						}
					} else {
						row.put(colName, value);
					}
				}

				list.put(row);
			}

		} catch (Exception e) {
			// Any failure, including from bean building, is logged with its stack trace and
			// rethrown as INTERNAL_ERROR. The finally block closes the data set and connection on
			// both paths.
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(SDPAPIException.INTERNAL_ERROR);
		} finally {
			DButilities.safeClose(ds, null, null, c);
		}

		return list;
	}

	/**
	 * Splits the column name at '#' to find the relationship field, then lets the entity's
	 * transformer write the value into the bean for that field.
	 */
	private static void handleRefEntityData(EntityBeanObject entityJSON, Entity entity, String colName, Object value, ListInfo listInfo) throws Exception{

		int hashIndex = colName.indexOf('#');
		String fieldName = colName.substring(0, hashIndex);
		String refEntityFieldName = colName.substring(hashIndex+1);

		Field currentField = EntityFields.getFieldByName(entity, fieldName);
		Entity refEntity = currentField.getRefEntity();
		Field refField = EntityFields.getFieldByName(refEntity, refEntityFieldName);
		entity.getTransformer().putInJSONObject(entityJSON, currentField, value, listInfo);

	}
}
