/*
 * Handles create, edit and list for many-to-many relationship entities stored as rows of a single
 * table. On create, convertToDO checks mandatory fields and then calls checkUniqueness, which runs
 * getRelationshipDO. That method first calls fillRefEntityIds, which writes resolved reference ids
 * into the input bean, and then queries for an existing row matching the combined unique fields
 * before the new row is built. updateDOForEdit writes input values into the first row of a loaded
 * DataObject. For lists, convertToJSONArray turns query results into bean objects, delegating
 * "field#refField" columns to the entity transformer.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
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

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MtoNJSONDOConverter
{
	private static final Logger LOGGER = Logger.getLogger(MtoNJSONDOConverter.class.getName());
	
	/**
	 * Rejects the request with error 4008 when a row with the same combined unique field values
	 * already exists.
	 */
	public static void checkUniqueness(APIRequest apiReq) throws Exception
	{
		DataObject dobj = getRelationshipDO(apiReq);
		if(!dobj.isEmpty())
		{
			throw new SDPAPIException(4008);

		}

	}
	
	public static DataObject convertToDO(APIRequest apiRequest)	throws Exception {
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		ManyToManyRelationship relationship = (ManyToManyRelationship) apiRequest.entity;
		
		EntityBeanUtil.checkNullableFields(relationship, inputJSON);  //Mandatory field check
		// Must run before the row is built: it resolves reference ids, including ids taken from
		// the navigation parent, into the input bean that the loop below reads.
		checkUniqueness(apiRequest);
		
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();

		Row row = new Row(relationship.getTableName());

		List<Field> fields = EntityFields.getFields(relationship);

		for (Field field : fields)
		{
			// Dummy columns have no physical column in the table, so they are left out of the row.
			if (field.isDummyColumn())
			{
				continue;
			}

			String colName = field.getColumnName();
			String fieldName = field.getName();
			Object valueToSet = inputJSON.opt(field.getName());

			if (field.getRefEntity() != null)
			{
				// A reference is stored as the nested object's "id"; an absent or JSON-null field
				// stores null.
				Long refEntityId = null;
				if (inputJSON.has(fieldName) && inputJSON.isNull(fieldName) == false)
				{
					JSONObject obj = inputJSON.optJSONObject(fieldName);
					refEntityId = obj.optLong("id");
				}
				valueToSet = refEntityId;
			}
			row.set(colName, FieldTypes.valueOf(field, valueToSet));
		}
		dobj.addRow(row);
		return dobj;

	}

	/**
	 * ANDs one criterion per combined unique field, using the same value rules as convertToDO
	 * (nested "id" for references, the raw value otherwise). An empty unique-field list returns a
	 * null criteria.
	 */
	private static Criteria getCriteriaForUniqueness(JSONObject inputJSON, NavigationInfo navInfo, ManyToManyRelationship relationship) throws Exception {
		List<Field> uniqueFields = relationship.getCombinedUniqueFields();
		Criteria uniqueCrit = null;
		for(Field field : uniqueFields) {
			String table = field.getTableName();
			String col = field.getColumnName();
			Entity refEntity = field.getRefEntity();
			String fieldName = field.getName();
			Object value = null;
			if (refEntity != null) {
				if (inputJSON.has(fieldName) && inputJSON.isNull(fieldName) == false) {
					JSONObject obj = inputJSON.optJSONObject(fieldName);
					value = obj.optLong("id");
				}
			}
			else
			{
				value = inputJSON.opt(field.getName());
			}
			Criteria crit = new Criteria(Column.getColumn(table, col), value,
					0);
			uniqueCrit = uniqueCrit == null ? crit : uniqueCrit.and(crit);
		}
		return uniqueCrit;
	}


	public static void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		NavigationInfo navInfo = apiRequest.navigationInfo;
		ManyToManyRelationship relationship = (ManyToManyRelationship) apiRequest.entity;

		EntityBeanUtil.checkNullableFields(relationship, inputJSON);  //Mandatory field check
		
		// Edits the first row of the relationship table in the given DataObject; every field,
		// including reference ids, is overwritten from the input, with absent values becoming
		// null.
		Row row = dobj.getFirstRow(relationship.getTableName());
		List<Field> fields = EntityFields.getFields(relationship);
		for (Field field : fields)
		{
			String colName = field.getColumnName();
			Object valueToSet = inputJSON.opt(field.getName());
			if (field.getRefEntity() != null)
			{
				Long refEntityId = null;
				if (inputJSON.has(field) && inputJSON.isNull(field) == false)
				{
					JSONObject obj = inputJSON.optJSONObject(field);
					refEntityId = obj.optLong("id");
				}
				valueToSet = refEntityId;
			}
			
			row.set(colName,FieldTypes.valueOf(field, valueToSet));
		}

		dobj.updateRow(row);

	}

	public static DataObject getRelationshipDO(APIRequest apiRequest) throws Exception
	{
		JSONObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		NavigationInfo navInfo = apiRequest.navigationInfo;
		ManyToManyRelationship relationship = (ManyToManyRelationship) apiRequest.entity;

		fillRefEntityIds(inputJSON, navInfo, relationship, apiRequest);

		Criteria crit = getCriteriaForUniqueness(inputJSON, navInfo, relationship);
		DataObject dobj = DataAccessUtil.getInstance().get(relationship.getTableName(), crit);
		return dobj;

	}

	/**
	 * For each reference field, the navigation parent's id overrides or supplies the nested object
	 * when the parent is the referenced entity, has it as its parent entity by name, or is a
	 * dynamic entity based on it as a template. Each nested object then gets its id from
	 * checkAllowedValueAndGetId, with the parent id passed as the current DB value only for a
	 * direct or template match.
	 */
	public static void fillRefEntityIds(JSONObject inputJSON, NavigationInfo navInfo, Entity relationship, APIRequest apiRequest) throws Exception
	{
		List<Field> fields = EntityFields.getFields(relationship);
		for (Field field : fields)
		{
			String fieldName = field.getName();
			Entity refEntity = field.getRefEntity();
			if (refEntity != null)
			{
				Long refEntityId = null;
				EntityBeanObject refEntityObj = null;
				if (inputJSON.has(fieldName) && inputJSON.isNull(fieldName) == false)
				{
					refEntityObj = (EntityBeanObject) inputJSON.getJSONObject(fieldName);
				}
				if (navInfo != null)
				{
					Entity entityInNav = navInfo.getParentEntity();
					if (refEntity.equals(entityInNav) || (entityInNav != null && refEntity.getName().equals(entityInNav.getParentEntityName())) || (entityInNav != null && entityInNav.isDynamicEntity() && ((DynamicEntity) entityInNav).getTemplateEntity().equals(refEntity)))
					{
						refEntityId = navInfo.getParentId();
						if (refEntityObj != null)
						{
							refEntityObj.setId(refEntityId);
						}
						else
						{
							refEntityObj = refEntity.getNewBeanObject();
							refEntityObj.setId(refEntityId);
							// Creates the nested reference so later steps, the uniqueness criteria
							// and the row build, see the parent id even when the input omitted the
							// field.
							inputJSON.put(fieldName, (EntityBeanObject)refEntityObj);
						}
					}
				}
				if (refEntityObj != null)
				{
					Long currentValueinDB = null;
					if(navInfo != null && navInfo.getParentEntity() != null){
					    Entity entityInNav = navInfo.getParentEntity();
						if (entityInNav.equals(refEntity) || (entityInNav.isDynamicEntity() && ((DynamicEntity) entityInNav).getTemplateEntity().equals(refEntity)))
						{
							currentValueinDB = navInfo.getParentId();
						}
					}

					refEntityId = APIFrameworkUtil.checkAllowedValueAndGetId(relationship, field, null, refEntityObj, currentValueinDB);
					refEntityObj.setId(refEntityId);
				} 
			}
		}

	}

	/**
	 * The first result entry holds the column headers and is removed before the rows are read. An
	 * empty result, like any other failure, is logged and reported as error 4004.
	 */
	public static JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception
	{
		JSONArray list = new JSONArray();
		try
		{
			List<Object[]> resultObjects = DButilities.getInstance().executeAndGetValueFromDB(query, true);

			Object[] headers = resultObjects.get(0);
			resultObjects.remove(0);
			for (Object[] resultObject : resultObjects)
			{
				EntityBeanObject row = relationship.getNewBeanObject();
				for (int hIdx = 0; hIdx < headers.length; hIdx++)
				{
					String colName = (String) headers[hIdx];
					Object value = resultObject[hIdx];
					// A header such as "requester#name" is split into the relationship field
					// "requester" and the referenced field "name". A '#' at position 0 is not
					// treated as a split point, so that column is copied as is.
					int dotIndex = colName.indexOf('#');
					if (dotIndex > 0)
					{
						String fieldName = colName.substring(0, dotIndex);
						String refEntityFieldName = colName.substring(dotIndex + 1);

						Field field = EntityFields.getFieldByName(relationship, fieldName);
						Entity refEntity = null;
						if (field != null)
						{
							refEntity = field.getRefEntity();
						}
						else
						{
							// When the relationship has no field by that name, the prefix is taken
							// as an entity name, and field stays null in the call below.
							refEntity = Entity.getByName(fieldName);
						}
						Field refEntityField = EntityFields.getFieldByName(refEntity, refEntityFieldName);

						fillRefEntityDataForList(row, relationship, field, refEntityField, value, listInfo);

					}
					else
					{
						row.put(colName, value);
					}
				}
				
				/* When navigation gives a parent ID filter next to the M:N relationship, the parent entity
				is the same in every row, so the field referring to it is omitted from each row. */
                if(apiRequest.navigationInfo != null){
					Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
                	Long parentId = apiRequest.navigationInfo.getParentId();

                	// Only a positive parent id counts as a parent filter; rows are left untouched
                	// otherwise.
                	if(parentEntity != null && parentId != null && parentId > 0){ // If parent was present and it is a parent ID filter
						for(Field f : EntityFields.getFields(relationship)) { // Loop through all fields
							if (f.getRefEntity() != null									// If lookup 
									&& f.getRefEntity().equals(parentEntity)				// If ref entity is the parent passed in nav
									&& row.has(f.getName()) 								// If the JSON is present
									&& row.optJSONObject(f.getName()) != null				// If the ref obj JSON isn't NULL
									&& row.optJSONObject(f.getName()) != JSONObject.NULL	// If the ref obj JSON isn't NULL 
									&& row.getJSONObject(f.getName()).getLong("id") == parentId // If the parent entity and the one being fetched is same
								)  {
								row.remove(f.getName()); // Remove
								break; // No point in iterating after the hit
							}
						}
					}
                }

				list.put(row);
			}
		}
		catch (Exception e)
		{
		    LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
		}
		return list;
	}
	
	/**
	 * Puts a referenced value under the relationship field named before '#', using the entity's
	 * transformer.
	 */
	private static void handleRefEntityData(EntityBeanObject entityJSON, Entity entity, String colName, Object value, ListInfo listInfo) throws Exception
	{
		int hashIndex = colName.indexOf('#');
		String fieldName = colName.substring(0, hashIndex);
        String refEntityFieldName = colName.substring(hashIndex+1);
        Field currentField = EntityFields.getFieldByName(entity, fieldName);
		Entity refEntity = currentField.getRefEntity();
		EntityFields.getFieldByName(refEntity, refEntityFieldName);

		entity.getTransformer().putInJSONObject(entityJSON, currentField, value, listInfo);
	}
	
	/**
	 * The referenced field's own entity is passed, so the transformer builds the nested object for
	 * that entity rather than for the relationship.
	 */
	private static void fillRefEntityDataForList(EntityBeanObject entityJSON, Entity entity, Field field, Field refEntityField, Object value, ListInfo listInfo) throws Exception
	{
		entity.getTransformer().putRefObjectForListView(entityJSON, field, refEntityField.getEntity(), refEntityField, value, listInfo);
	}
}
