/*
 * Migrates one module's UDF storage to an entity-based, per-portal layout, and separately converts
 * stored pick-list text into option ids. UDFMigration drives the first path. It makes sure the
 * EntityCategories, EntityDefinition and EntityCategoryConfig rows exist, copies each non-default
 * helpdesk's rows into a table suffixed with its id, and then, helpdesk by helpdesk, rewrites
 * ColumnAliases rows, options, entity mappings, field counts and report sub-modules. Last, it
 * drops base-table columns the default helpdesk does not use. pickListTextToIDConversion is the
 * batched second path: it swaps text columns for BIGINT option-id columns, creates deleted options
 * for unmatched text and adds foreign keys. Both drivers scope their work by switching
 * MDHThreadLocal's helpdesk id and setting it back afterwards.
 */
package com.calvodex.udfmigration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class UDFMigrationUtil
{
	
	private static final Logger LOGGER = Logger.getLogger(UDFMigrationUtil.class.getName());
	/**
	 * Created on the first getInstance call and returned on every later call, so statusVsIdMap
	 * below is shared by all callers of the singleton.
	 */
	private static UDFMigrationUtil udfMigrationUtil = null;
	/**
	 * Maps EntityStatusDefinition INTERNAL_NAME to STATUS_ID. getStatusId fills it completely the
	 * first time it is empty, and no code here clears or refreshes it afterwards.
	 */
	private Map<String, Long> statusVsIdMap = new HashMap<>();

	public static UDFMigrationUtil getInstance() 
	{
		if(udfMigrationUtil == null)	
		{
			udfMigrationUtil = new UDFMigrationUtil();
		}
		return udfMigrationUtil;
	}

	/**
	 * Runs the whole per-module migration. dbEntries supplies the category, definition and config
	 * values, keyed as "TABLE.COLUMN". saveOptionAsId chooses whether selectable values end up as
	 * option ids or stay text, and hasMultiselect turns on multi-select splitting. The
	 * per-helpdesk steps run in a fixed order: handlePickList sets STATUS before reportForPickList
	 * reads it. updateColumnAlias rewrites FIELD_TYPE only after the type checks in updateUDFField
	 * have already run on that row.
	 */
	public void UDFMigration(String module,String additionalFieldTable,String identifierFieldTable ,String additionalFieldTablePKColumn ,String idFieldTablePkColumn ,String submoduleName, String additionalFieldTableAlias ,HashMap<String, String > dbEntries,Long reportModuleId, boolean saveOptionAsId, boolean hasMultiselect) throws Exception
	{
		LOGGER.log(Level.INFO, "UDF Migration Started {0}", module); 

		DataObject udfRowsDO;

		ArrayList<Long> ids = getHelpDeskIds();
		// With null or empty dbEntries nothing is written and an empty DataObject comes back, so
		// the code below falls back to reading the category that already exists for this module
		// name.
		DataObject udfEntriesData = UDFEntriesDataPopulation(dbEntries,ids);	
		if(udfEntriesData.isEmpty())
		{
			// Reads the existing category joined to its entity definition. The two getRow calls
			// below assume the query returns at least one row of each table.
			SelectQuery squery = new SelectQueryImpl(Table.getTable("EntityCategories"));
			squery.addJoin(new Join("EntityCategories","EntityDefinition",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"}, 2));
			squery.setCriteria(new Criteria(Column.getColumn("EntityCategories", "NAME"), module,0));
			squery.addSelectColumn(Column.getColumn("EntityCategories", "CATEGORY_ID"));
			squery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
			udfEntriesData = DataAccess.get(squery);
		}
		
		Long categoryID = udfEntriesData.getRow("EntityCategories").getLong("CATEGORY_ID");
		Long entityID = udfEntriesData.getRow("EntityDefinition").getLong("ENTITY_ID");

		// Captured before migrateToPortalBased runs, because that method repoints
		// ColumnAliases.TABLENAME, and afterwards this same query would no longer find the
		// non-default helpdesks' columns on the base table.
		HashMap usedColsForEachPortal = getUsedColsForEachPortal(additionalFieldTable,ids);
		migrateToPortalBased(additionalFieldTable,usedColsForEachPortal,identifierFieldTable ,additionalFieldTablePKColumn,idFieldTablePkColumn);		
		
		// Saved so the thread's helpdesk scope can be set back once the loop has switched it to
		// each portal in turn.
		Long originalHelpdeskId = MDHThreadLocal.getHelpdesk();
		for(Long id : ids){
			MDHThreadLocal.setHelpdeskId(id);
			// Helpdesk id 1 keeps the base table name, and every other helpdesk gets the id
			// appended. For example, base table T and helpdesk 5 give T_5.
			String portalSpecificUDFTable = id == 1 ? additionalFieldTable : additionalFieldTable+"_"+id;
			udfRowsDO = getUDFRows(portalSpecificUDFTable);
			if(udfRowsDO.isEmpty())
			{
				LOGGER.log(Level.INFO, "No rows found for {0} table", portalSpecificUDFTable); 
				continue;
			}
			// The order here matters: field rows and options are rewritten and saved first, then
			// entity mappings are added, then TOTAL_FIELDS is counted, and report rows are created
			// last from the STATUS values that were set earlier.
			updateUDFField(udfRowsDO, portalSpecificUDFTable, additionalFieldTablePKColumn, categoryID, saveOptionAsId, hasMultiselect);
			entityFieldMapping(udfRowsDO,entityID);
			entityCategoryConfigTotalCount(portalSpecificUDFTable);	
			reportForPickList(udfRowsDO,reportModuleId,submoduleName,additionalFieldTableAlias,id);
		}
		MDHThreadLocal.setHelpdeskId(originalHelpdeskId);
		// Recomputed after the migration, when only the default helpdesk's ColumnAliases rows
		// still name the base table. That list decides which base-table columns survive.
		deleteUnusedColumn(additionalFieldTable,getUsedColsForEachPortal(additionalFieldTable,ids),additionalFieldTablePKColumn);

		LOGGER.log(Level.INFO, "UDF Migration Ended {0}", module); 
	}

	/**
	 * Builds one category, one entity definition and one EntityCategoryConfig row per helpdesk,
	 * then saves all of them in a single DataAccess.update. It returns the filled DataObject, or
	 * an empty one when data is null or empty. The definition and config rows take CATEGORY_ID
	 * from the unsaved category row, so they are linked to the category's generated key when all
	 * rows are written together.
	 */
	public DataObject  UDFEntriesDataPopulation(HashMap<String,String> data,ArrayList<Long> helpDeskIds) throws Exception 
	{
		LOGGER.log(Level.INFO, "UDF Data population Started");
			
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();

		if(data!=null && !data.isEmpty()){

			Row categoryRow = new Row("EntityCategories");	
			categoryRow.set("NAME",  data.get("ENTITYCATEGORIES.NAME"));
			categoryRow.set("BASE_TABLE",  data.get("ENTITYCATEGORIES.BASE_TABLE"));
			categoryRow.set("PK_COLUMN", data.get("ENTITYCATEGORIES.PK_COLUMN"));
			categoryRow.set("TEMPLATE_ENTITY", data.get("ENTITYCATEGORIES.TEMPLATE_ENTITY"));
			categoryRow.set("MAX_COLUMNS",   data.get("ENTITYCATEGORIES.MAX_COLUMNS"));
			dataObject.addRow(categoryRow);

			Row entityDefinition = new Row("EntityDefinition");
			entityDefinition.set("API_NAME", data.get("ENTITYDEFINITION.API_NAME"));
			entityDefinition.set("API_PLURAL_NAME", data.get("ENTITYDEFINITION.API_PLURAL_NAME"));
			entityDefinition.set("DISPLAY_NAME", data.get("ENTITYDEFINITION.DISPLAY_NAME"));
			entityDefinition.set("DISPLAY_PLURAL_NAME", data.get("ENTITYDEFINITION.DISPLAY_PLURAL_NAME"));
			entityDefinition.set("CREATED_BY",  1);
			entityDefinition.set("CREATED_TIME",  System.currentTimeMillis());
			entityDefinition.set("CATEGORY_ID",  dataObject.getRow("EntityCategories").get("CATEGORY_ID"));
			dataObject.addRow(entityDefinition);
			
			for(Long id : helpDeskIds){
				// Per-helpdesk table naming matches UDFMigration: id 1 uses TABLE_NAME as given,
				// and id 7 uses TABLE_NAME plus "_7".
				String tableName = id==1 ? data.get("ENTITYCATEGORYCONFIG.TABLE_NAME") : data.get("ENTITYCATEGORYCONFIG.TABLE_NAME")+"_"+id ;
				// Always null here, so no config row gets a multi-select table.
				String multiselectTableName = null;

				Row categoryConfigRow = new Row("EntityCategoryConfig");
				categoryConfigRow.set("CATEGORY_ID",dataObject.getRow("EntityCategories").get("CATEGORY_ID"));
				categoryConfigRow.set("CURRENT_TABLE",tableName); 
				categoryConfigRow.set("MAX_FIELDS",   data.get("ENTITYCATEGORYCONFIG.MAX_FIELDS"));
				categoryConfigRow.set("CURRENT_MULTISELECT_TABLE",multiselectTableName);
				categoryConfigRow.set("HELPDESKID",   id);
				dataObject.addRow(categoryConfigRow);
			}
			DataAccess.update(dataObject);

			LOGGER.log(Level.INFO, "UDF Data population Completed");

		}

		return dataObject;
	}

	/**
	 * Walks each ColumnAliases row of one portal table. Pick-list rows, and multi-select rows when
	 * hasMultiselect is set, get their options and values migrated first. Then every row is
	 * converted by updateColumnAlias. All row changes, together with the option rows merged in by
	 * the handlers, are saved in one update at the end.
	 */
	public void updateUDFField(DataObject udfRowsDO, String udfTableName, String additionalFieldTablePKColumn, Long categoryID, boolean saveAsId, boolean hasMultiselect ) throws Exception
	{
		LOGGER.log(Level.INFO, "Updating UDF ");
		if(!udfRowsDO.isEmpty())
		{
			Iterator i = udfRowsDO.getRows("ColumnAliases");
			while(i.hasNext())
			{
				Row udfRow = (Row)i.next(); 
				if("Pick List".equals(udfRow.getString("FIELD_TYPE")) )
				{
					handlePickList(udfRow,udfTableName,udfRowsDO, saveAsId);
				}
				if(hasMultiselect && ("Multi Select".equals(udfRow.getString("FIELD_TYPE"))) )
				{	
					handleMultiSelect(udfRow, udfTableName, udfRowsDO, additionalFieldTablePKColumn, saveAsId);
				}
				// Runs after the type handlers because updateColumnAlias replaces FIELD_TYPE with
				// the new field name, and the "Pick List" and "Multi Select" checks above compare
				// against the old value.
				udfRowsDO.updateRow(updateColumnAlias(udfRow, categoryID));
			}
			DataAccessUtil.getInstance().update(udfRowsDO);
		}
	}

	/**
	 * Loads every status on the first call and then answers from statusVsIdMap. A name missing
	 * from EntityStatusDefinition yields null, and unboxing that null into the long return throws
	 * NullPointerException.
	 */
	protected long getStatusId(String internalName) throws Exception {
		if(statusVsIdMap.isEmpty()){
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EntityStatusDefinition"));
			selectQuery.addSelectColumn(Column.getColumn("EntityStatusDefinition", "STATUS_ID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityStatusDefinition", "INTERNAL_NAME"));
			DataObject dataObject =  DataAccessUtil.getInstance().get(selectQuery);
			Iterator iterator = dataObject.getRows("EntityStatusDefinition");
			while (iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				statusVsIdMap.put(row.getString("INTERNAL_NAME"), row.getLong("STATUS_ID"));
			}
		}
		return statusVsIdMap.get(internalName);
	}

	/**
	 * Migrates one pick-list field. It repoints the field's options to the ColumnAliases id and
	 * sets STATUS to draft or published. When saveAsId is set, it also replaces the text column
	 * with a BIGINT column of option ids that keeps the same name. Finally it swaps DEFAULT_VALUE
	 * from option text to option id where the text matches.
	 */
	public void handlePickList(Row udfRow, String udfTableName, DataObject udfField, boolean saveAsId) throws Exception
	{
		LOGGER.log(Level.INFO, "Updating UDF PickList");
		DataObject  options;
		DataObject udfValues;

		Long udfId = udfRow.getLong("COLUMNALIASESID");
		String columnName = udfRow.getString("COLUMNNAME");
		
		options = getOptions(udfTableName, columnName);
		// The field is draft when every option is deleted or none exist. isOptionsEmpty ignores
		// deleted rows, unlike the isEmpty check further down.
		if(isOptionsEmpty(options))
		{
			udfRow.set("STATUS", getStatusId("draft"));
		}
		else
		{
			// Moves every option, including deleted ones, onto the ColumnAliases id. The merge
			// makes them part of the DataObject that updateUDFField saves.
			options = updateOptions(udfId, options);// change field_id
			udfField.merge(options);
			udfRow.set("STATUS", getStatusId("published"));
		}

		// Conversion runs whenever any option row exists, even if all of them are deleted. A field
		// with no option rows at all keeps its text column.
		if(saveAsId && !options.isEmpty())
		{
			// Adds a BIGINT TEMP column with a foreign key to UDF_PickListValues.PickListID. The
			// values read next include this column.
			addDynamicRow(udfTableName, "TEMP");
			udfValues = getUdfValues(udfTableName);
			Iterator j = udfValues.getRows(udfTableName);
			while(j.hasNext())
			{
				Row row = (Row)j.next();
				String value = row.getString(columnName);
				if(value == null || value.isEmpty()){
					continue;
				}
				// Matches the exact text against the loaded options. Text with no match becomes a
				// new deleted option. Options created here are not added to the options
				// DataObject, so each later row with the same text misses again.
				Long optionId = getOptionId(value, options);
				if(optionId == null){
					optionId = addNewOption(udfTableName, columnName, value, udfId);
				}
				row.set("TEMP", optionId);
				udfValues.updateRow(row);
			}
			// The order is required: ids are saved into TEMP first, then the text column is
			// dropped, then TEMP takes the original name. Renaming earlier would clash with the
			// column that still exists.
			DataAccessUtil.getInstance().update(udfValues);
			DynamicMetaDataUtil.removeColumn(udfTableName, columnName);
			renameColumn(udfTableName, columnName);
		}
		udfField.updateRow(updateDefaultOption(udfRow, options));
	}

	/**
	 * Returns true when the DataObject has no UDF_PickListValues rows or when every one has
	 * IS_DELETED true. It stops at the first live option.
	 */
	public boolean isOptionsEmpty(DataObject options) throws Exception
	{
		Iterator i = options.getRows("UDF_PickListValues");
		while(i.hasNext())
		{
			Row row = (Row) i.next();
			if(!row.getBoolean("IS_DELETED"))
			{
				return false; // at least one option is not deleted
			}	
		}
		return true;
	}

	/**
	 * Migrates one multi-select field by splitting each stored "a;b" value into separate rows. For
	 * example, a row with key 7 and value "Red;Blue" becomes two new rows (7, Red) and (7, Blue),
	 * in TEMP as option ids when saveAsId is set and as text otherwise, and the original row is
	 * deleted. Options are repointed to the field id, STATUS is set, and the text column is
	 * replaced by TEMP under the same name.
	 */
	public void handleMultiSelect(Row udfRow, String udfTableName, DataObject udfField, String additionalFieldTablePKColumn, boolean saveAsId) throws Exception
	{

		Long udfId = udfRow.getLong("COLUMNALIASESID");
		String columnName = udfRow.getString("COLUMNNAME");

		DataObject  options = getOptions(udfTableName, columnName);

		if(saveAsId){
			// With saveAsId, TEMP is a BIGINT column with a foreign key to the options table.
			// Otherwise it is a CHAR column that keeps the option text.
			addDynamicRow(udfTableName, "TEMP");
		}
		else{
			DynamicMetaDataUtil.addDynamicColumn(udfTableName, "TEMP", "CHAR", -1 , null, true);
		}
		
		// Read after TEMP exists, so the rows carry the new column. The iterator is taken before
		// the options are merged in, so it walks only the table's own rows.
		DataObject udfValues = getUdfValues(udfTableName);
		Iterator j = udfValues.getRows(udfTableName);
		if(options.isEmpty())
		{
			udfRow.set("STATUS", getStatusId("draft"));
		}
		else
		{
			options = updateOptions(udfId, options);// change field_id
			// Merges the options into udfValues so the repointed FIELD_ID values are saved
			// together with the split rows in the update below.
			udfValues.merge(options);
			udfRow.set("STATUS", getStatusId("published"));
		}	

		while(j.hasNext())
		{
			Row row = (Row)j.next();
			String value = row.getString(columnName);
			List<String> multiSelectList = Arrays.asList(value.split(";"));
			for(String opt : multiSelectList)
			{
				Row multiSelect = new Row(udfTableName);
				if(value != null && !value.isEmpty())
				{
					Long optionId = getOptionId(opt, options);
					if(optionId == null){
						optionId = addNewOption(udfTableName, columnName, opt, udfId);
					}
					if(saveAsId){
						multiSelect.set("TEMP", optionId);
					}
					else{
						multiSelect.set("TEMP", opt);
					}
					multiSelect.set(additionalFieldTablePKColumn, row.get(additionalFieldTablePKColumn)) ;
					udfValues.addRow(multiSelect);
				}
			}
		    // Each source row is removed once its split rows have been queued, so the table holds
		    // only one row per selected option.
		    udfValues.deleteRow(row);
		}
		udfField.updateRow(updateDefaultOption(udfRow, options));
		// Saves the new split rows, the deletions and the repointed options, then drops the old
		// column and renames TEMP to the original name, in that order.
		DataAccessUtil.getInstance().update(udfValues);
		DynamicMetaDataUtil.removeColumn(udfTableName, columnName);
		renameColumn(udfTableName, columnName);
	}

	/**
	 * Returns every HelpDeskDetails ID in the order the query yields them. Both drivers in this
	 * class loop over helpdesks from this list or from MDHSettings.
	 */
	public ArrayList<Long> getHelpDeskIds() throws Exception
	{
		SelectQuery helpdeskQuery = new SelectQueryImpl(Table.getTable( "HelpDeskDetails"));
		helpdeskQuery.addSelectColumn(Column.getColumn("HelpDeskDetails","ID"));
		DataObject helpdeskDao = DataAccessUtil.getInstance().get(helpdeskQuery);
		Iterator<Row> itrHD = helpdeskDao.getRows("HelpDeskDetails");
		ArrayList<Long> ids = new ArrayList<Long>();

		while(itrHD.hasNext())
		{
			Row row = itrHD.next();
			ids.add((Long) row.get("ID"));
		}
		return ids;
	}

	/**
	 * Swaps a non-empty DEFAULT_VALUE from option text to the matching option id, stored as a
	 * string. Text with no matching option is left unchanged.
	 */
	public Row updateDefaultOption(Row row, DataObject options) throws Exception
	{
		String defaultValue = row.getString("DEFAULT_VALUE");
		if(defaultValue != null && !(defaultValue.equals("")))
		{
			Long optionId = getOptionId(defaultValue, options);
			if(optionId!=null)
			{
				row.set("DEFAULT_VALUE", optionId.toString());
			}		
		}
		return row;
	}

	/**
	 * Converts a legacy ColumnAliases row to the entity model. API_NAME becomes the type's API
	 * name, an underscore and the row id, so id 301 gives "<apiName>_301". The row also gets the
	 * category and the new field name. Non-selectable types are published directly, while
	 * selectable types keep the STATUS their handler set.
	 */
	public Row updateColumnAlias(Row row, Long categoryId) throws Exception
	{
		String fieldType = row.getString("FIELD_TYPE");
		CustomFieldType customFieldType = CustomFieldType.getFieldType(fieldType);
		Long columnAliasesId = row.getLong("COLUMNALIASESID");
		String apiName = customFieldType.getApiName();
		row.set("API_NAME", apiName+"_"+columnAliasesId);
		row.set("CATEGORY_ID", categoryId);
		row.set("FIELD_TYPE",customFieldType.getFieldName());
		if(!customFieldType.isSelectable())
		{
			row.set("STATUS", getStatusId("published"));
		}
		updatePropertiesRelatedToDBModel(row,customFieldType,categoryId);
		return row;
	}

	/**
	 * Derives API_FIELD_TYPE and related flags. Selectable types with a reference entity get
	 * REFERED_FIELD. Without a reference entity, a category flagged to save selectable values as
	 * text gives MULTI_SELECT for multi-select and checkbox fields, and the other selectable types
	 * keep their own API type. A category without that flag gives REFERED_FIELD. Non-selectable
	 * types get REFERED_FIELD only when they have a reference entity.
	 */
	public static void updatePropertiesRelatedToDBModel(Row row, CustomFieldType customFieldType,long categoryId) throws Exception {
		// Queried anew on every call, so each field row triggers two selects. Categories without a
		// configuration default to false.
		Map<Long,Boolean> categoryIdVsSaveSelectableAsTextSupported = getCategoryVSSaveAsTextForRefEntitySupported();
		if(CustomFieldType.MULTI_SELECT.equals(customFieldType) || CustomFieldType.CHECK_BOX.equals(customFieldType)){
			// Multi-select and checkbox fields hold several values, so both are marked as
			// collections regardless of API type.
			row.set("COLLECTION", true);
		}
		Long refEntId = row.getLong("REFERENCE_ENTITY_ID");
		String apiName = row.getString("API_NAME");
		String apiFieldType = customFieldType.getApiType();
		if(customFieldType.isSelectable()){
			Boolean saveSelectableAsText = categoryIdVsSaveSelectableAsTextSupported.getOrDefault(categoryId, false);
			if (refEntId != null)
			{
				apiFieldType = FieldType.REFERED_FIELD.name();
			}
			else if(saveSelectableAsText)
			{
				if(CustomFieldType.MULTI_SELECT.equals(customFieldType) || CustomFieldType.CHECK_BOX.equals(customFieldType))
				{
					apiFieldType = FieldType.MULTI_SELECT.name();
				}
			}
			else
			{
				apiFieldType = FieldType.REFERED_FIELD.name();
			}
		}
		else if(refEntId != null){
			apiFieldType = FieldType.REFERED_FIELD.name();
		}
		row.set("API_FIELD_TYPE",apiFieldType);

		if(apiFieldType.equals(FieldType.REFERED_FIELD.name()))
			row.set("FILL_ALLOWED_VALUES", true);

		// Moves partial_field, unique and nullable out of CONFIG_JSON into their own columns and
		// writes back the JSON with any remaining keys. Keys that are absent or null stay
		// untouched.
		String additionalAttributeStr = row.getString("CONFIG_JSON");
		if(additionalAttributeStr != null && !additionalAttributeStr.isEmpty()){
			JSONObject obj = new JSONObject(additionalAttributeStr);
			if(!obj.isEmpty()) {
				if (!obj.isNull("partial_field")) {
					row.set("PARTIAL_FIELD", obj.getBoolean("partial_field"));
					obj.remove("partial_field");
				}
				if (!obj.isNull("unique")) {
					row.set("UNIQUE", obj.getBoolean("unique"));
					obj.remove("unique");
				}
				if (!obj.isNull("nullable")) {
					row.set("NULLABLE", obj.getBoolean("nullable"));
					obj.remove("nullable");
				}
				row.set("CONFIG_JSON", obj.toString());
			}
		}

		// For HTML fields this replaces CONFIG_JSON completely, including anything written just
		// above, with a JSON object that turns inline images off. A field whose API_NAME is
		// "description" is skipped.
		if(CustomFieldType.HTML.equals(customFieldType) && !"description".equals(apiName))
		{
			JSONObject job = new JSONObject();
			job.put("is_inline_image_supported",false);
			row.set("CONFIG_JSON",job);
		}
	}

	/**
	 * Finds the feature named "udf", then maps each of its configuration rows' CATEGORY_ID to the
	 * save_selectable_value_as_text flag. A null CONFIGURATIONS value or a missing key gives false
	 * through optBoolean. If a category has several rows, the last one read wins.
	 */
	public static Map<Long,Boolean> getCategoryVSSaveAsTextForRefEntitySupported() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FeatureDefinition"));
		query.addSelectColumn(Column.getColumn("FeatureDefinition", "FEATURE_ID"));
		query.setCriteria(new Criteria(Column.getColumn("FeatureDefinition", "NAME"), "udf", 0));
		Long udfFeatureID = (Long) DataAccess.get(query).getFirstValue("FeatureDefinition", "FEATURE_ID");
		Map<Long,Boolean> map = new HashMap<>();
		query = new SelectQueryImpl(Table.getTable("FeatureConfigurations"));
		query.addSelectColumn(Column.getColumn("FeatureConfigurations", "ID"));
		query.addSelectColumn(Column.getColumn("FeatureConfigurations", "CATEGORY_ID"));
		query.addSelectColumn(Column.getColumn("FeatureConfigurations", "CONFIGURATIONS"));
		query.setCriteria(new Criteria(Column.getColumn("FeatureConfigurations", "FEATURE_ID"), udfFeatureID, 0));
		DataObject dobj = DataAccess.get(query);
		Iterator<Row> rows = dobj.getRows("FeatureConfigurations");
		while(rows.hasNext()){
			Row row = rows.next();
			Long categoryID = row.getLong("CATEGORY_ID");
			JSONObject configurations = row.get("CONFIGURATIONS") != null ? new JSONObject(row.getString("CONFIGURATIONS")) : new JSONObject();
			map.put(categoryID, configurations.optBoolean("save_selectable_value_as_text"));
		}
		return map;
	}

	/**
	 * Adds one EntityFieldMapping row per ColumnAliases row, linking each field id to the entity,
	 * and saves them in one update.
	 */
	public void entityFieldMapping(DataObject udfField,Long entityId) throws Exception
	{
		LOGGER.log(Level.INFO, "Entry in entityFieldMapping for : {0}", entityId);
		if(!udfField.isEmpty())
		{
			Iterator i = udfField.getRows("ColumnAliases");
			DataObject dob = DataAccessUtil.getInstance().constructDataObject();
			while(i.hasNext())
			{
				Row udfRow = (Row)i.next();
				Long udfId = udfRow.getLong("COLUMNALIASESID");
				Row row = new Row("EntityFieldMapping");
				row.set("ENTITY_ID", entityId);
				row.set("FIELD_ID",udfId);
				dob.addRow(row);
			}
			DataAccessUtil.getInstance().update(dob);
		}
	}

	/**
	 * Counts the table's IS_UDF ColumnAliases rows and stores the count as TOTAL_FIELDS on the
	 * EntityCategoryConfig row whose CURRENT_TABLE equals the table name. This matches because
	 * config rows were created with the same per-helpdesk names.
	 */
	public void entityCategoryConfigTotalCount (String tableName) throws Exception
	{

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),tableName,0);
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"),true,0));
		selectQuery.setCriteria(criteria);
		
		long totalFields  = executeAndGetCountFromDB(selectQuery);

		UpdateQuery updateQuery = new UpdateQueryImpl("EntityCategoryConfig");
		updateQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CURRENT_TABLE"),tableName, 0));
		updateQuery.setUpdateColumn("TOTAL_FIELDS", totalFields);
		DataAccessUtil.getInstance().update(updateQuery);
	}

	/**
	 * Counts only the ColumnAliases rows returned, by iterating them, so it suits queries on that
	 * table only.
	 */
	public long executeAndGetCountFromDB(SelectQuery sql) throws Exception
	{
		long count = 0;
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		Iterator i = dob.getRows("ColumnAliases");
		while(i.hasNext())
		{
			i.next();
			count += 1;
		}
		return count;
	}

	/**
	 * Returns a map from helpdesk id to the ColumnAliases rows (id, column name, type) on the base
	 * table. Every helpdesk in the list gets an entry, and one with no columns gets an empty list.
	 */
	public HashMap<Long,ArrayList<Row>> getUsedColsForEachPortal(String baseTable,ArrayList<Long> helpdeskIds) throws Exception
	{		
		HashMap<Long,ArrayList<Row>> helpdeskIDUDFColsMap = new HashMap();
		
		for(Long helpdeskID: helpdeskIds)
		{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));

			Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"),helpdeskID, 0);
			crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),baseTable, 0));
			sql.setCriteria(crit);
			DataObject dob = DataAccess.get(sql);

			ArrayList<Row> udfCols = new ArrayList<>();

			Iterator<Row> itr = dob.getRows("ColumnAliases");
			while(itr.hasNext()){
				udfCols.add(itr.next());
			}
			
			helpdeskIDUDFColsMap.put(helpdeskID,udfCols);
		}

		return helpdeskIDUDFColsMap;
	}
	
	/**
	 * Gives each non-default helpdesk its own table. It adds that helpdesk's used columns to
	 * base_id, copies its rows there with INSERT ... SELECT, and repoints its ColumnAliases and
	 * UDF_PICKLISTVALUES rows to the new table name. After the loop it deletes base-table rows
	 * joined to the identifier table under a HELPDESKID criteria on the default helpdesk id. That
	 * delete runs only after all copies have read their rows.
	 */
	public void migrateToPortalBased(String additionalFieldTable,HashMap<Long,ArrayList<Row>> helpdeskIDUDFColsMap,String identifierFieldTable ,String additionalFieldTablePKColumn ,String idFieldTablePkColumn) throws Exception
	{
		LOGGER.log(Level.INFO,"Migrating UDF values to portal based Started");
		for(Map.Entry<Long,ArrayList<Row>> entry : helpdeskIDUDFColsMap.entrySet()){
			Long helpDeskID = entry.getKey();
			ArrayList<Row> colsUsed = entry.getValue();
			
			if(helpDeskID.equals(MDHSettings.getInstance().getDefaultHelpdeskId())){
				continue;
			}
			
			// The suffixed table must already exist. Only the ALTER TABLE to add columns happens
			// here.
			createNewColsInOtherPortalTables(helpDeskID,colsUsed,additionalFieldTable);
			if(!colsUsed.isEmpty()){
				String newTable1 = additionalFieldTable+"_"+helpDeskID;
				String insertQry = "INSERT into "+newTable1+" ( "+additionalFieldTablePKColumn +"," ;
				String selectQry = "SELECT "+additionalFieldTable+"."+additionalFieldTablePKColumn +"," ;
				for(int i=0;i < colsUsed.size();i++){
					String colName = (String)colsUsed.get(i).get("COLUMNNAME");
					insertQry += colName+" ";
					selectQry += additionalFieldTable+"."+colName+" ";
					if(i != colsUsed.size()-1){
						insertQry += ",";
						selectQry += ",";
					}
				}
				insertQry += " )";
				selectQry += "from "+additionalFieldTable+" INNER JOIN "+identifierFieldTable+" on "+additionalFieldTable+"."+additionalFieldTablePKColumn+"="+identifierFieldTable+"."+idFieldTablePkColumn+" WHERE "+identifierFieldTable+".HELPDESKID = "+helpDeskID +" ;";
				String insertFullQuery = insertQry+selectQry;
				SDQueryExecutor.execUpdate(insertFullQuery);		
				
			}
			if(!helpDeskID.equals(MDHSettings.getInstance().getDefaultHelpdeskId())){
				// Retargets this helpdesk's field and option metadata to the new table. Without
				// it, per-portal steps like getUDFRows and getOptions would still look at the base
				// table.
				String updateFullQuery1 = "UPDATE COLUMNALIASES set tablename = '"+additionalFieldTable+"_"+helpDeskID.toString()+"' WHERE COLUMNALIASES.helpdeskid = "+helpDeskID.toString()+" and COLUMNALIASES.tablename='"+additionalFieldTable+"'";
				String updateFullQuery2 = "UPDATE UDF_PICKLISTVALUES set tablename = '"+additionalFieldTable+"_"+helpDeskID.toString()+"' where UDF_PICKLISTVALUES.helpdeskid = "+helpDeskID.toString()+" and UDF_PICKLISTVALUES.tablename='"+additionalFieldTable+"'";
				SDQueryExecutor.execUpdate(updateFullQuery1);
				SDQueryExecutor.execUpdate(updateFullQuery2);	

			}
		}	

		DeleteQuery delQuery = new DeleteQueryImpl(additionalFieldTable);
		delQuery.addJoin(new Join(additionalFieldTable,identifierFieldTable,new String[]{additionalFieldTablePKColumn},new String[] {idFieldTablePkColumn},2));

		Criteria crit = new Criteria(Column.getColumn(identifierFieldTable, "HELPDESKID"),MDHSettings.getInstance().getDefaultHelpdeskId(), 1);

		delQuery.setCriteria(crit);
		DataAccess.delete(delQuery);
		LOGGER.log(Level.INFO,"Migrating UDF values to portal based Ended");
	}
	
	/**
	 * Drops every column of the base table that the default helpdesk's ColumnAliases rows do not
	 * name, always keeping the key column. If the default helpdesk uses no columns, everything
	 * except the key is dropped. Each column is removed with its own ALTER TABLE.
	 */
	public void deleteUnusedColumn (String baseTable,HashMap<Long,ArrayList<Row>> helpdeskIDUDFColsMap,String baseTableFKColumn) throws Exception{		
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(baseTable);
		List<String> colsInTable = tableDef.getColumnNames();
		
		ArrayList<Row> columnsUsed = helpdeskIDUDFColsMap.get(MDHSettings.getInstance().getDefaultHelpdeskId());
		if(!columnsUsed.isEmpty()){
			List<String> usedCols = new ArrayList<String>();
			for(Row row :  columnsUsed)
			{
				usedCols.add((String)row.get("COLUMNNAME"));
			}	
			colsInTable.removeAll(usedCols);
		}
		colsInTable.remove(baseTableFKColumn);
		ArrayList<String> colsInTable2 = new ArrayList<String>(colsInTable);
		
		if(!colsInTable2.isEmpty())
		{
			for(String colName : colsInTable2)
			{
				AlterTableQuery alterTableQuery = new AlterTableQueryImpl(baseTable);
				alterTableQuery.removeColumn(colName);
				DataAccessUtil.getInstance().alterTable(alterTableQuery);
			}
		}
		LOGGER.log(Level.INFO,"Migrating UDF : unused columns are deleted");
	}
	
	/**
	 * Adds each used column to base_helpdeskId. Names containing "LONG" or "DATE" become BIGINT
	 * with length 19, so "UDF_DATE1" becomes BIGINT, and every other name becomes CHAR with length
	 * 5000.
	 */
	public void createNewColsInOtherPortalTables(Long helpDeskID,ArrayList<Row> colsUsed,	String additionalFieldTable) throws Exception{
		String newTableName = additionalFieldTable+"_"+helpDeskID;
		
		Iterator itr= colsUsed.iterator();
		while(itr.hasNext())
		{
			Row row = (Row)itr.next();
			String columnName = (String)row.get("COLUMNNAME");
			String dataType = "CHAR";
			int maxSize = 5000;
			if(columnName.contains("LONG") || columnName.contains("DATE"))
			{
				dataType = "BIGINT";
				maxSize = 19;
			}
			
			ColumnDefinition columnDef = new ColumnDefinition();
			columnDef.setColumnName(columnName);
			columnDef.setDataType(dataType);
			columnDef.setDisplayName(columnName);
			columnDef.setMaxLength(maxSize);
			
			AlterTableQueryImpl alterTable = new AlterTableQueryImpl(newTableName);
			alterTable.addColumn(columnDef);
			DataAccessUtil.getInstance().alterTable(alterTable);
		}
	}

	/**
	 * Sets FIELD_ID on every option row in the DataObject, deleted or not, and returns the same
	 * DataObject.
	 */
	public DataObject updateOptions(Long udfId, DataObject dobj) throws DataAccessException
	{
		Iterator i = dobj.getRows("UDF_PickListValues");
		while(i.hasNext())
		{
			Row r = (Row)i.next();
			r.set("FIELD_ID", udfId);
			dobj.updateRow(r);
		}
		return dobj;
	}

	/**
	 * Renames the fixed TEMP column to columnName. The original column must be dropped first, or
	 * the names collide.
	 */
	public void renameColumn(String tableName, String columnName) throws Exception
	{
		AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);
		alterTableQuery.renameColumn("TEMP",columnName);
		DataAccessUtil.getInstance().alterTable(alterTableQuery);
	}

	/**
	 * Selects all columns of all rows of the table, so the whole table is loaded into memory.
	 */
	public DataObject getUdfValues(String tableName) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, "*"));
		return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * Saves one deleted option for unmatched text and returns its generated PickListID, read from
	 * the DataObject that the update returns.
	 */
	public long addNewOption(String tableName, String columName, String value, Long fieldId) throws Exception
	{
   		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		addDeletedOption(dobj, tableName, columName, value, fieldId);
		Row newRow = DataAccessUtil.getInstance().update(dobj).getRow("UDF_PickListValues");

		return newRow.getLong("PickListID");
	}

	/**
	 * Finds an option by exact, case-sensitive VALUE in the given in-memory DataObject, without
	 * querying the database. Returns null when no row matches.
	 */
	public Long getOptionId(String value,DataObject dobj) throws DataAccessException
	{
		Criteria c = new Criteria(new Column("UDF_PickListValues", "VALUE"), value, 0);
		Row r = dobj.getRow("UDF_PickListValues", c);
		if(r==null)
		{
			return null;
		}

		return r.getLong("PickListID");
	}

	/**
	 * Loads all option rows, deleted ones included, for one table and column.
	 */
	public DataObject getOptions(String tableName, String columnName) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
		sq.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
		Criteria c = new Criteria(new Column("UDF_PickListValues", "TABLENAME"), tableName, 0);
		Criteria c1 = new Criteria(new Column("UDF_PickListValues", "COLUMNNAME"), columnName, 0);
		sq.setCriteria(c.and(c1));

		return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * Adds a BIGINT column with a foreign key to UDF_PickListValues.PickListID. Any exception
	 * makes it return false, and the callers in this class do not check that result.
	 */
	public boolean addDynamicRow(String tableName, String columnName)
	{
		try 
		{
			DynamicMetaDataUtil.addDynamicColumn(tableName, columnName, "BIGINT", -1 , null, true);
			DynamicMetaDataUtil.addForeignKey(tableName, "UDF_PickListValues", columnName, "PickListID", 0);
		}	
		catch(Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Loads every ColumnAliases row, with all columns, for one table name.
	 */
	public DataObject getUDFRows(String udfTableName) throws Exception 
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sq.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		Criteria c = new Criteria(new Column("ColumnAliases", "TABLENAME"), udfTableName, 0);
		sq.setCriteria(c);

		return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * For the default helpdesk it only adds an EntityReportModule row with a null HELPDESKID. For
	 * other helpdesks it copies the report sub-module with this name and module onto the
	 * helpdesk's table, copies the first column detail mapped to it so it points at the copy, and
	 * moves this helpdesk's ReportColumnDetails from the old sub-module to the new one.
	 */
	public void handleReportRelatedChanges(Long entityId, Long reportModuleId, String submoduleName, String tableName, Long helpdeskId) throws Exception 
	{
		if(helpdeskId.equals(MDHSettings.getInstance().getDefaultHelpdeskId())){
		DataObject dob = DataAccessUtil.getInstance().constructDataObject();
		Row r1 = new Row("EntityReportModule");
		r1.set("ENTITY_ID", entityId);
		r1.set("REPORT_ID", reportModuleId);
		r1.set("HELPDESKID", null);
		dob.addRow(r1);
		DataAccess.update(dob);
			return;
		}
		DataObject dob = DataAccessUtil.getInstance().constructDataObject();

		SelectQuery sq = new SelectQueryImpl(new Table("ReportSubModules"));
		sq.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		Criteria c1 = new Criteria(new Column("ReportSubModules", "SUBMODULE_NAME"), submoduleName, 0);
		Criteria c2 = new Criteria(new Column("ReportSubModules", "MODULE_ID"), reportModuleId, 0);
		sq.setCriteria(c1.and(c2));
		// Assumes a matching sub-module exists. getFirstRow on an empty result gives no row to
		// copy from.
		Row r2 = DataAccessUtil.getInstance().get(sq).getFirstRow("ReportSubModules");
		Row r3 = new Row("ReportSubModules");
		r3.set("MODULE_ID", reportModuleId);
		r3.set("SUBMODULE_NAME", r2.get("SUBMODULE_NAME"));
		r3.set("TABLE_NAME", tableName);
		r3.set("TABLE_ALIAS", r2.get("TABLE_ALIAS"));
		r3.set("CRITERIA", r2.get("CRITERIA"));
		r3.set("JOIN_TYPE", r2.get("JOIN_TYPE"));
		r3.set("ONE2MANYRELATION", r2.get("ONE2MANYRELATION"));
		r3.set("CUSTOM_CRITERIA", r2.get("CUSTOM_CRITERIA"));
		r3.set("ISMULTIVALUE", r2.get("ISMULTIVALUE"));
		dob.addRow(r3);

		SelectQuery sq1 = new SelectQueryImpl(new Table("ReportColumnDetails"));
		sq1.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
		Criteria c3 = new Criteria(new Column("ReportColumnDetails", "MAP2SUBMODULE"), r2.get("SUBMODULE_ID"), 0);
		sq1.setCriteria(c3);
		Row r4 = DataAccessUtil.getInstance().get(sq1).getFirstRow("ReportColumnDetails");

		Row r5 = new Row("ReportColumnDetails");
		r5.set("SUBMODULE_ID", r4.get("SUBMODULE_ID"));
		r5.set("COLUMN_NAME", r4.get("COLUMN_NAME"));
		r5.set("COLUMN_ALIAS", r4.get("COLUMN_ALIAS"));
		r5.set("DISPLAY_NAME", r4.get("DISPLAY_NAME"));
		r5.set("APIDISPLAY_NAME", r4.get("APIDISPLAY_NAME"));
		r5.set("APIDISPLAY_STATUS", r4.get("APIDISPLAY_STATUS"));
		r5.set("DISPLAY_STATUS", r4.get("DISPLAY_STATUS"));
		// Uses the unsaved sub-module row's generated SUBMODULE_ID, which links the two rows when
		// they are written together.
		r5.set("MAP2SUBMODULE", r3.get("SUBMODULE_ID"));
		r5.set("DATA_TYPE", r4.get("DATA_TYPE"));
		r5.set("ORDERID", r4.get("ORDERID"));
		r5.set("PICKSTATUS", r4.get("PICKSTATUS"));
		r5.set("HREFID", r4.get("HREFID"));
		dob.addRow(r5);
		DataObject reportDob = DataAccessUtil.getInstance().update(dob);

		UpdateQuery uq = new UpdateQueryImpl("ReportColumnDetails");
		Criteria c = new Criteria(new Column("ReportColumnDetails", "HELPDESKID"), helpdeskId.intValue(), 0);
		Criteria c5 = new Criteria(new Column("ReportColumnDetails", "SUBMODULE_ID"), r2.getLong("SUBMODULE_ID"), 0);
		uq.setCriteria(c.and(c5));
		// Reads the saved sub-module id from the DataObject the update returned, so the moved
		// column details point at the real key.
		uq.setUpdateColumn("SUBMODULE_ID", reportDob.getRow("ReportSubModules").get("SUBMODULE_ID"));
		DataAccessUtil.getInstance().update(uq);
	}

	/**
	 * Runs handleReportForPickList for each ColumnAliases row whose FIELD_TYPE is "Pick List".
	 * Other types are skipped.
	 */
	public void reportForPickList(DataObject udfField, Long reportModuleId, String additionalFieldSubModuleName, String additionalFieldTableAlias, Long helpDeskId) throws Exception
	{
		if(!udfField.isEmpty())
		{
			Iterator i = udfField.getRows("ColumnAliases");
			while(i.hasNext())
			{
				Row udfRow = (Row)i.next();
				if("Pick List".equals(udfRow.getString("FIELD_TYPE")) )
				{
					handleReportForPickList(reportModuleId, udfRow, additionalFieldSubModuleName, additionalFieldTableAlias, helpDeskId);
				}
			}
		}
	}

	/**
	 * Makes a pick list reportable. It adds a LEFT-joined sub-module on UDF_PickListValues named
	 * "Report_<module>_<fieldId>" plus a VALUE column for it. It then repoints the old column
	 * detail for this column, if one exists, to the new sub-module and hides it. Finally, custom
	 * reports that used the old column id get the new one. For alias "wo" and column UDF_CHAR1,
	 * the join criteria is "wo.UDF_CHAR1=udf_char1.PickListID".
	 */
	public void handleReportForPickList(Long reportModuleId, Row udfRow, String subModuleName, String additionalFieldTableAlias, long helpdeskId) throws Exception
	{
		String tableAlias = udfRow.getString("COLUMNNAME").toLowerCase(Locale.ROOT);
		long statusId = udfRow.getLong("STATUS");
		String criteria = additionalFieldTableAlias+"."+udfRow.getString("COLUMNNAME") +"="+tableAlias + ".PickListID";
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row reportSubModule = new Row("ReportSubModules");
		reportSubModule.set("MODULE_ID", reportModuleId);
		reportSubModule.set("SUBMODULE_NAME","Report_"+ reportModuleId.toString()+"_"+udfRow.getLong("COLUMNALIASESID"));
		reportSubModule.set("TABLE_NAME", "UDF_PickListValues");
		reportSubModule.set("TABLE_ALIAS", tableAlias);
		reportSubModule.set("CRITERIA", criteria);
		reportSubModule.set("JOIN_TYPE", "LEFT");
		reportSubModule.set("ONE2MANYRELATION",false);
		reportSubModule.set("ISMULTIVALUE",false);
		dataObject.addRow(reportSubModule);

		Row reportColumn = new Row("ReportColumnDetails");
		reportColumn.set("SUBMODULE_ID",reportSubModule.get("SUBMODULE_ID"));
		reportColumn.set("COLUMN_NAME", "VALUE");
		reportColumn.set("DISPLAY_NAME", udfRow.getString("ALIASNAME"));
		reportColumn.set("APIDISPLAY_STATUS",false);
		// The new column is shown only when the field's STATUS equals the published or suspended
		// status id. A draft field's column starts hidden.
		reportColumn.set("DISPLAY_STATUS",statusId == getStatusId("published") || statusId == getStatusId("suspended"));
		reportColumn.set("MAP2SUBMODULE","-1");
		reportColumn.set("DATA_TYPE",4);
		reportColumn.set("ORDERID",999);
		reportColumn.set("PICKSTATUS",true);
		dataObject.addRow(reportColumn);
		DataAccessUtil.getInstance().update(dataObject);

		SelectQuery sq =  new SelectQueryImpl(new Table("ReportSubModules"));
		sq.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
		sq.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
		sq.addJoin(new Join("ReportSubModules","ReportColumnDetails",new String[]{"SUBMODULE_ID"},new String[]{"SUBMODULE_ID"}, 1));
		Criteria c1 = new Criteria(new Column("ReportSubModules","SUBMODULE_NAME"),subModuleName, 0);
		Criteria c2 = new Criteria(new Column("ReportSubModules","MODULE_ID"),reportModuleId, 0);
		Criteria c3 = new Criteria(new Column("ReportColumnDetails","COLUMN_NAME"),udfRow.getString("COLUMNNAME"), 0);
		sq.setCriteria(c1.and(c2).and(c3));
		// Looks up the old column detail for this UDF column under the additional-field
		// sub-module.
		DataObject colDetailsDO = DataAccessUtil.getInstance().get(sq);
		Row r2 = colDetailsDO.isEmpty() ? null : colDetailsDO.getFirstRow("ReportColumnDetails");
		// Stays 0 when no old column detail exists, and the custom report update then targets rows
		// holding column id 0.
		Long oldColumnId = 0l,newColumnId;
		// Reads the new COLUMN_ID from the DataObject that was just written.
		newColumnId = dataObject.getFirstRow("ReportColumnDetails").getLong("COLUMN_ID");
		if(r2 != null){
			oldColumnId = r2.getLong("COLUMN_ID");
			UpdateQuery uq = new UpdateQueryImpl("ReportColumnDetails");
			Criteria c4 = new Criteria(new Column("ReportColumnDetails","COLUMN_ID"),oldColumnId, 0);
			uq.setCriteria(c4);
			uq.setUpdateColumn("MAP2SUBMODULE",reportSubModule.getLong("SUBMODULE_ID"));
			uq.setUpdateColumn("DATA_TYPE",2);
			uq.setUpdateColumn("DISPLAY_STATUS",false);
			DataAccessUtil.getInstance().update(uq);
		}
		updatePickListNewColumnIDInCustomReport(udfRow.getString("TABLENAME"),oldColumnId,newColumnId);
	}

	/**
	 * Returns the id and column name of every pick-list or multi-select field on the table, sorted
	 * on COLUMNALIASESID, so the temp-column, parameter and foreign-key steps see the fields in
	 * the same order.
	 */
	public DataObject getSelectableFieldDetails(String tableName) throws Exception {
		LOGGER.log(Level.INFO, "Getting selectable udf field details");
		SelectQuery udfQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		udfQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		udfQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
		udfQuery.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),true));
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),tableName,0);
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), new String[]{CustomFieldType.PICK_LIST.getFieldName(), CustomFieldType.MULTI_SELECT.getFieldName()},8));
		udfQuery.setCriteria(criteria);
		return com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(udfQuery);
	}

	/**
	 * Builds the name the old text column carries during conversion. For example, "UDF_CHAR1"
	 * becomes "TEMP_UDF_CHAR1".
	 */
	public String getTempColumnName(String columnName) {
		return "TEMP_"+columnName;
	}

	/**
	 * Prepares conversion for each selectable field. It renames the text column to its TEMP_ name
	 * right away and queues a BIGINT column under the original name. It also adds the TEMP_ column
	 * to the data query, appends "col = ?, " to the UPDATE text, and maps "column+fieldId" to
	 * parameter index 1, 2 and so on. For fields UDF_CHAR1 (301) and UDF_CHAR2 (302) the result is
	 * "UPDATE T SET UDF_CHAR1 = ?, UDF_CHAR2 = ? WHERE K = ?" with map {UDF_CHAR1+301=1,
	 * UDF_CHAR2+302=2}.
	 */
	public void createTempColumnAndProcessMiscellaneous(DataObject fieldDetailsDO, String udfTable, String udfTablePK, SelectQuery udfDataQuery, StringBuilder updateQueryBuilder, Map<String, Integer> paramIndexMap) throws Exception
	{
		Iterator itr1 = fieldDetailsDO.getRows("ColumnAliases");
		int columnIndex=1;
		LOGGER.log(Level.INFO, "Creating temp column and processing miscellaneous");
		AlterTableQuery createColumn = new AlterTableQueryImpl(udfTable);
		while(itr1.hasNext())
		{
			Row row = (Row)itr1.next();

			String columnName = row.getString("COLUMNNAME");
			udfDataQuery.addSelectColumn(Column.getColumn(udfTable, getTempColumnName(columnName)));
			updateQueryBuilder.append(columnName).append(" = ").append('?').append(", ");
			paramIndexMap.put(columnName+"+"+row.getLong("COLUMNALIASESID"), columnIndex);
			columnIndex++;

			ColumnDefinition colDef = new ColumnDefinition();
			colDef.setColumnName(columnName);
			colDef.setTableName(udfTable);
			colDef.setDataType("BIGINT");
			colDef.setMaxLength(-1);
			createColumn.addColumn(colDef);

			AlterTableQuery renameColumn = new AlterTableQueryImpl(udfTable);
			renameColumn.renameColumn(columnName, getTempColumnName(columnName));
			// Each rename is applied at once and before the single add below, because the new
			// column takes the old name.
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().alterTable(renameColumn);
		}
		// Swaps the trailing ", " for the WHERE clause. It needs at least one field, which the
		// caller guarantees by skipping empty results.
		updateQueryBuilder.replace(updateQueryBuilder.length() - 2, updateQueryBuilder.length(),  " WHERE ").append(udfTablePK).append(" = ").append('?');
		com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().alterTable(createColumn);
		LOGGER.log(Level.INFO, "Temp columns created");
	}

	/**
	 * Adds a foreign key to UDF_PickListValues.PickListID for each selectable column, all in one
	 * ALTER TABLE. Names follow table_FK1, table_FK2 and so on, skipping names already in use.
	 * With T_FK1 present, the first new key is T_FK2 and the next is T_FK3.
	 */
	public void createFKConstraint(DataObject fieldDetailsDO, String udfTable) throws Exception
	{
		AlterTableQuery addFKConstraint = new AlterTableQueryImpl(udfTable);
		// Read once before the loop, so the BIGINT columns from
		// createTempColumnAndProcessMiscellaneous must already exist.
		TableDefinition localTableDef = MetaDataUtil.getTableDefinitionByName(udfTable);
		TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName("UDF_PickListValues");
		ColumnDefinition refCd = refTableDef.getColumnDefinitionByName("PickListID");

		List<ForeignKeyDefinition> foreignKeyList = localTableDef.getForeignKeyList();
		List<String> fkNames = foreignKeyList.stream().map(fkd -> fkd.getName()).collect(Collectors.toList());
		int count = 1;
		String partialName = udfTable + "_FK";

		Iterator itr2 = fieldDetailsDO.getRows("ColumnAliases");
		while(itr2.hasNext()) {
			Row row = (Row)itr2.next();

			String columnName = row.getString("COLUMNNAME");
			ColumnDefinition localCd = localTableDef.getColumnDefinitionByName(columnName);

			String fkName = partialName + count;
			while (fkNames.contains(fkName)){
				count++;
				fkName = partialName + count;
			}

			fkNames.add(fkName);
			ForeignKeyDefinition fkd = DynamicMetaDataUtil.getFK(fkName,0,localCd,refCd,"UDF_PickListValues");
			addFKConstraint.addForeignKey(fkd);
		}
		com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().alterTable(addFKConstraint);
		LOGGER.log(Level.INFO, "Foreign key constraints added");
	}

	/**
	 * Returns a map from column name to (lowercased option text → PickListID) for the table,
	 * scoped to the current helpdesk by updateHelpdeskCriteria. Lowercasing makes the later lookup
	 * case-insensitive. Texts that differ only in case share one key, and the last one read wins.
	 */
	public Map getPickListValuesMap(String udfTable) throws Exception
	{
		SelectQuery optionsQuery = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
		optionsQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "COLUMNNAME"));
		optionsQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));
		optionsQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));
		optionsQuery.setCriteria(new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), udfTable, 0));
		MDHSettings.getInstance().updateHelpdeskCriteria(optionsQuery);
		
		Map<String, HashMap<String, Long>> optionsMap = new HashMap<>();

		SDQueryExecutor.execQuery(optionsQuery, (SDQueryExecutor.SDDataSetTransformer<Long>) ds -> {
            while (ds.next()){
				String columnName = ds.getString("COLUMNNAME");
				String value = ds.getString("VALUE").toLowerCase();
				Map<String, Long> options = optionsMap.get(columnName);
				if(options == null) {
					options = new HashMap<>();
					optionsMap.put(columnName, (HashMap<String, Long>) options);
				}
				options.put(value, ds.getLong("PickListID"));
			}
			return null;
		});

		return optionsMap;
	}

	/**
	 * Queues a deleted option row (IS_DELETED true, VALUE_INDEX -1) in the given DataObject
	 * without saving it. Callers save the DataObject.
	 */
	public void addDeletedOption(DataObject dataObject, String tableName, String columnName, String value, Long fieldId) throws Exception
	{
		Row picklistRow = new Row("UDF_PickListValues");
		picklistRow.set("TABLENAME",  tableName);
		picklistRow.set("COLUMNNAME",  columnName);
		picklistRow.set("VALUE", value);
		picklistRow.set("IS_DELETED",  true);
		picklistRow.set("FIELD_ID",  fieldId);
		picklistRow.set("VALUE_INDEX",  -1);
		dataObject.addRow(picklistRow);
	}

	/**
	 * Splits each "fieldId|columnName" key, so "301|UDF_CHAR1" gives field 301 and column
	 * UDF_CHAR1. It queues one deleted option per distinct text under that field, saves all of
	 * them in one update, and returns the saved rows with their generated ids.
	 */
	public DataObject addDeletedOptions(String udfTable, Map<String, Map<String, List<Long>>> orphanOptions) throws Exception
	{
		DataObject dataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
		for (Map.Entry<String, Map<String, List<Long>>> entry : orphanOptions.entrySet()) {
			String[] key = entry.getKey().split("\\|");
			Long fieldId = Long.parseLong(key[0]);
			String columnName = key[1];
			Map<String, List<Long>> options = entry.getValue();
			for (Map.Entry<String, List<Long>> option : options.entrySet()) {
				addDeletedOption(dataObject, udfTable, columnName, option.getKey(), fieldId);
			}
		}
		return com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(dataObject);
	}

	/**
	 * For each option just created, it records the lowercased text in optionsMap so later pages
	 * resolve that text directly. It then updates the rows whose keys were collected for that
	 * exact text, setting the column named by getTempColumnName to the new PickListID. The orphan
	 * lookup uses FIELD_ID, column and original text, matching the keys addDeletedOptions used.
	 */
	public void updateOrphanOptions(DataObject deletedOptionsDO, String udfTable, String udfTablePK, Map<String, Map<String, List<Long>>> orphanOptions, Map<String, HashMap<String, Long>> optionsMap) throws Exception
	{
		Column pkColObj = Column.getColumn(udfTable, udfTablePK);
		Iterator<Row> rowIterator = deletedOptionsDO.getRows("UDF_PickListValues");
		while (rowIterator.hasNext())
		{
			Row row = rowIterator.next();
			Long pickListId = row.getLong("PickListID");
			String columnName = row.getString("COLUMNNAME");
			String value = row.getString("VALUE");
			HashMap<String, Long> fieldValuesMap = optionsMap.get(columnName);
			if (fieldValuesMap == null) {
				fieldValuesMap = new HashMap<>();
				optionsMap.put(columnName, fieldValuesMap);
			}
			fieldValuesMap.put(value.toLowerCase(), pickListId);
			UpdateQuery udfTableUpdateQuery = new UpdateQueryImpl(udfTable);
			udfTableUpdateQuery.setUpdateColumn(getTempColumnName(columnName), pickListId);
			Map<String, List<Long>> options = orphanOptions.get(row.getLong("FIELD_ID")+"|"+columnName);
			Criteria updateCriteria = new Criteria(pkColObj,options.get(value).toArray(),8);
			udfTableUpdateQuery.setCriteria(updateCriteria);
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(udfTableUpdateQuery);
		}
		LOGGER.log(Level.INFO, "Orphan options updated");
	}

	/**
	 * Converts selectable text values to option ids for every helpdesk known to MDHSettings. Rows
	 * are read in pages of 10000 ordered on the key, and all rows go through one batched
	 * PreparedStatement on the caller's connection. A noOfRowsToBeUpdated of -1 means no limit.
	 * Any other value stops after that many rows and stores progress in global config under
	 * PICKLIST_MIGRATION.
	 */
	public void pickListTextToIDConversion(String udfTable, String udfTablePK, int noOfRowsToBeUpdated, Connection connection) throws Exception
	{
		Long originalHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			Iterator helpdeskItr = MDHSettings.getInstance().getAllHelpdeskNames().keySet().iterator();
			while (helpdeskItr.hasNext()) {
				Long helpdeskId = (Long) helpdeskItr.next();
				MDHThreadLocal.setHelpdeskId(helpdeskId);

				LOGGER.log(Level.INFO, "UDF text to id processing for Helpdesk ID : "+helpdeskId);
				// Default progress record. It is overwritten after the paging loop with the last
				// key read and whether the run reached the end.
				JSONObject globalConfig = new JSONObject()
						.put("lastRecordId", 0)
						.put("isFullyMigrated", false);
				String instanceUdfTable = MDHSettings.getInstance().getDynamicTableName(udfTable);
				Column pkColObj = Column.getColumn(instanceUdfTable, udfTablePK);
				SelectQuery dataQuery = new SelectQueryImpl(Table.getTable(instanceUdfTable));
				dataQuery.addSelectColumn(pkColObj);

				StringBuilder updateQueryString = new StringBuilder("UPDATE ").append(instanceUdfTable).append(" SET ");
				Map<String, Integer> columnIndexMap = new HashMap<>();
				DataObject udfObj = getSelectableFieldDetails(instanceUdfTable);
				if (udfObj.isEmpty()) {
					LOGGER.log(Level.INFO, "Skipping migration for {0} table as there are no selectable fields in this portal", instanceUdfTable);
					continue;
				}

				// Must run before the statement is prepared. It builds the UPDATE text and
				// parameter map and renames the columns that dataQuery now reads as TEMP_ columns.
				createTempColumnAndProcessMiscellaneous(udfObj, instanceUdfTable, udfTablePK, dataQuery, updateQueryString, columnIndexMap);
				// The key parameter comes after one parameter per field. With two fields it is
				// index 3.
				int pkColumnIndex = columnIndexMap.size() + 1;

				Map<String, HashMap<String, Long>> optionsMap = getPickListValuesMap(instanceUdfTable);

				// Single-element arrays let the lambdas below change these values, because lambdas
				// may only capture effectively final locals.
				Long[] lastRecordId = {null}; Boolean isFullyMigrated = false;
				try (PreparedStatement preparedStatement = connection.prepareStatement(updateQueryString.toString())){
					MDHSettings.getInstance().updateHelpdeskCriteria(dataQuery);
					// Keeps the helpdesk criteria alone so that each page's key bound is merged
					// with it, not stacked on the previous page's bound.
					Criteria dataQueryCriteria = dataQuery.getCriteria();
					Criteria dataQueryRangeCriteria = null;
					Map<String, Map<String, List<Long>>> orphanOptions = new HashMap<>();
					int[] orphanOptionsCounter = {0};
					int noOfRows; int[] totalNoOfRecordsUpdated = {0};
					while (true) {
						DataAccessUtil.setRangeWithSort(dataQuery, new Range(1, 10000), new SortColumn(pkColObj, false));
						// Returns the rows read on this page, or -1 as soon as the running total
						// reaches noOfRowsToBeUpdated. For example, a limit of 25000 reads two
						// full pages and stops on the 5000th row of the third.
						noOfRows = (int) SDQueryExecutor.execQuery(dataQuery,
								(SDQueryExecutor.SDDataSetTransformer<Integer>) ds -> {
									int rowCount = 0;
									while (ds.next()) {
										totalNoOfRecordsUpdated[0]++;
										lastRecordId[0] = ds.getAsLong(udfTablePK);
										rowCount++;

										for (Map.Entry<String, Integer> entry1 : columnIndexMap.entrySet()) {
											Long pickListId = null;
											String[] key = entry1.getKey().split("\\+");
											String columnName = key[0];
											Long fieldId = Long.parseLong(key[1]);
											int columnIndex = entry1.getValue();
											String value = ds.getString(getTempColumnName(columnName));
											// A null text value makes the new id column NULL and
											// needs no option lookup.
											if (value == null) {
												preparedStatement.setNull(columnIndex, Types.BIGINT);
												continue;
											}

											HashMap<String, Long> fieldValuesMap = optionsMap.get(columnName);
											if (fieldValuesMap == null) {
												fieldValuesMap = new HashMap<>();
												optionsMap.put(columnName, fieldValuesMap);
												optionsMap.clear();
											}
											else{
												pickListId = fieldValuesMap.get(value.toLowerCase());
											}
											// Unmatched text is recorded as an orphan under
											// "fieldId|column" and then under its exact text, with
											// this row's key added to the list. The parameter
											// stays NULL until updateOrphanOptions writes the id
											// later.
											if (pickListId == null) {
												String fieldKey = fieldId+"|"+columnName;
												Map<String, List<Long>> options = orphanOptions.computeIfAbsent(fieldKey, k -> new HashMap<>());
												List<Long> idsToBeUpdated = options.computeIfAbsent(value, k -> new ArrayList<>());
												orphanOptionsCounter[0]+=1;
												idsToBeUpdated.add(ds.getAsLong(udfTablePK));
												options.put(value, idsToBeUpdated);
												preparedStatement.setNull(columnIndex, Types.BIGINT);
											}
											else {
												preparedStatement.setLong(columnIndex, pickListId);
											}
										}

										preparedStatement.setLong(pkColumnIndex, ds.getAsLong(udfTablePK));
										preparedStatement.addBatch();
										if(noOfRowsToBeUpdated != -1 && totalNoOfRecordsUpdated[0] >= noOfRowsToBeUpdated){
											return -1;
										}
									}
									return rowCount;
								});
						// Runs the batch after every page, including a partial page cut short by
						// the row limit.
						RelationalAPI.getInstance().executeBatch(preparedStatement);
						// Orphans are turned into deleted options once 5000 are pending, or on the
						// final empty page. A run that stops at the row limit with fewer pending
						// does not flush them in this call.
						if ((orphanOptionsCounter[0] >= 5000 || noOfRows == 0) && !orphanOptions.isEmpty()) {
							DataObject dataObject = addDeletedOptions(instanceUdfTable, orphanOptions);
							LOGGER.log(Level.INFO, "Orphan options added for Helpdesk ID : "+helpdeskId);
							updateOrphanOptions(dataObject, instanceUdfTable, udfTablePK, orphanOptions, optionsMap);
							orphanOptionsCounter[0] = 0;
						}
						if(noOfRows == 0 || noOfRows == -1)
							break;
						// Next page: the helpdesk criteria plus a bound on the last key read, so
						// pages never overlap.
						dataQueryRangeCriteria = new Criteria(pkColObj, lastRecordId[0], 7);
						dataQuery.setCriteria(SDPAPIUtil.mergeCriteria(dataQueryCriteria, dataQueryRangeCriteria));
						// Logs only when the running total is a multiple of 50000, which with full
						// pages happens every fifth page.
						if (totalNoOfRecordsUpdated[0] % 50000 == 0)
							LOGGER.log(Level.INFO, "{0} records updated.",totalNoOfRecordsUpdated[0]);
					}

					// Only a run that reached an empty page drops the TEMP_ text columns, and only
					// those that isColumnMigrated confirms. Limited runs keep them.
					if(noOfRows == 0)
					{
						LOGGER.log(Level.INFO, "Removing old text columns as all the records are migrated");
						for (Map.Entry<String, Integer> entry : columnIndexMap.entrySet()) {
							String columnName = entry.getKey().split("\\+")[0];
							if(isColumnMigrated(instanceUdfTable, udfTablePK, columnName)) {
								DynamicMetaDataUtil.removeColumn(instanceUdfTable, getTempColumnName(columnName));
							}
						}
						isFullyMigrated = true;
					}
					else {
						LOGGER.log(Level.INFO, "{0} records updated and moving to schedule", totalNoOfRecordsUpdated[0]);
					}
					globalConfig
							.put("lastRecordId", lastRecordId[0])
							.put("isFullyMigrated", isFullyMigrated);
				}

				// Foreign keys and the ColumnAliases FK_CONSTRAINT value are applied even when a
				// limited run stopped early.
				createFKConstraint(udfObj, instanceUdfTable);
				updateColumnAliasesCols(instanceUdfTable);
				// Progress is stored only for limited runs. Unlimited runs (-1) write no global
				// config.
				if (noOfRowsToBeUpdated != -1) {
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(instanceUdfTable, "PICKLIST_MIGRATION", globalConfig.toString(), null, helpdeskId);
				}
				LOGGER.log(Level.INFO, "UDF text to id processing completed for Helpdesk ID : "+helpdeskId);
			}
		}
		finally {
			// Restores the caller's helpdesk even when a portal fails partway through.
			MDHThreadLocal.setHelpdeskId(originalHelpdeskId);
		}
	}

	/**
	 * Joins the table's new id column to UDF_PickListValues under a criteria comparing each TEMP_
	 * text with the option VALUE. Any row returned makes the column count as not migrated, and
	 * those rows are logged. An empty result returns true.
	 */
	public boolean isColumnMigrated(String tableName, String pkColumn, String columnName) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, pkColumn));
		sql.addJoin(new Join(tableName, "UDF_PickListValues", new String[]{columnName}, new String[]{"PickListID"}, 1));
		sql.setCriteria(new Criteria(Column.getColumn(tableName, getTempColumnName(columnName)), Column.getColumn("UDF_PickListValues", "VALUE"), 1));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(dob.containsTable(tableName)) {
			LOGGER.log(Level.INFO, "Records that are not migrated in the column {0}. {1}", new Object[]{tableName + "." + columnName, dob});
			return false;
		}
		return true;
	}
	/**
	 * For every table and column pair from getCustomReportTableAndColumn, it replaces oldColumnId
	 * with newColumnId using a separate UPDATE per pair.
	 */
	public void updatePickListNewColumnIDInCustomReport(String tableName, Long oldColumnId, Long newColumnId) throws Exception {
		LOGGER.log(Level.INFO, "inside updatePickListNewColumnIDInCustomReport - {0}-{1}-{2}", new Object[]{tableName, oldColumnId, newColumnId});
		// each entry holds a table name and a column name
		ArrayList<String[]> tableAndColumns = getCustomReportTableAndColumn();
		LOGGER.log(Level.INFO, "Table and Column names: {0}", tableAndColumns.toString());
		for(String[] tableAndColumn:tableAndColumns){
			String customReportTable = tableAndColumn[0];
			String customReportColumn = tableAndColumn[1];
			LOGGER.log(Level.INFO, "customReportTable={0}, customReportColumn={1} ", new Object[]{customReportTable, customReportColumn});
			UpdateQuery updateQuery = new UpdateQueryImpl(customReportTable);
			updateQuery.setCriteria(new Criteria(Column.getColumn(customReportTable,customReportColumn), oldColumnId, 0));
			updateQuery.setUpdateColumn(customReportColumn,newColumnId);
			LOGGER.log(Level.INFO, "updateQuery : "+ updateQuery);
			DataAccess.update(updateQuery);
		}
	}

	/**
	 * Lists the report and chart columns that hold report column ids, as table and column pairs. A
	 * table appears once for each column it contributes.
	 */
	public ArrayList<String[]> getCustomReportTableAndColumn(){
		ArrayList<String[]> tableAndColumns = new ArrayList<>();
		tableAndColumns.add(new String[]{"CustomReport_DisplayCols", "COLUMN_ID"});
		tableAndColumns.add(new String[]{"CustomReportFilterColumns", "COLUMN_ID"});
		tableAndColumns.add(new String[]{"CustomReport_Grouping", "COLUMN_ID"});
		tableAndColumns.add(new String[]{"CustomReport_Sorting", "COLUMN_ID"});
		tableAndColumns.add(new String[]{"MatrixReportDetails", "GROUP_LEFT_COLUMN"});
		tableAndColumns.add(new String[]{"MatrixReportDetails", "GROUP_TOP_COLUMN"});
		tableAndColumns.add(new String[]{"AdvMatrixReportDetails", "ROW_GROUP1"});
		tableAndColumns.add(new String[]{"AdvMatrixReportDetails", "ROW_GROUP2"});
		tableAndColumns.add(new String[]{"AdvMatrixReportDetails", "ROW_GROUP3"});
		tableAndColumns.add(new String[]{"AdvMatrixReportDetails", "ROW_GROUP4"});
		tableAndColumns.add(new String[]{"AdvMatrixReportDetails", "ROW_GROUP5"});
		tableAndColumns.add(new String[]{"AdvMatrixReportDetails", "COLUMN_GROUP"});
		tableAndColumns.add(new String[]{"AdvMatrixReportDetails", "COLUMN_GROUP2"});
		tableAndColumns.add(new String[]{"AdvMatrixReportDetails", "COLUMN_GROUP3"});
		tableAndColumns.add(new String[]{"AdvMatrixReportDetails", "COLUMN_GROUP4"});
		tableAndColumns.add(new String[]{"AdvMatrixReportDetails", "COLUMN_GROUP5"});
		tableAndColumns.add(new String[]{"AreaChartProperties", "AREAXGROUP"});
		tableAndColumns.add(new String[]{"BarChartProperties", "BARXGROUP1"});
		tableAndColumns.add(new String[]{"BarChartProperties", "BARXGROUP2"});
		tableAndColumns.add(new String[]{"LineChartProperties", "LINEXGROUP"});
		tableAndColumns.add(new String[]{"PieChartProperties", "FIRST_GROUP_COLUMNID"});
		tableAndColumns.add(new String[]{"PieChartProperties", "SECOND_GROUP_COLUMNID"});
		tableAndColumns.add(new String[]{"PieChartProperties", "SECOND_GROUP_COLUMNID"});
		tableAndColumns.add(new String[]{"TimeChartProperties", "TIMEXGROUP"});
		return tableAndColumns;
	}

	/**
	 * Marks every pick-list and multi-select ColumnAliases row of the table with FK_CONSTRAINT
	 * "restrict", matching the foreign keys createFKConstraint has just added.
	 */
	public void updateColumnAliasesCols(String instanceUdfTable) throws Exception
	{
		LOGGER.log(Level.INFO, "Going to migrate columnaliases FK_CONSTRAINT column.");
		UpdateQuery fkConstraint = new UpdateQueryImpl("ColumnAliases");
		Criteria tableCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), instanceUdfTable, 0);
		fkConstraint.setCriteria(tableCrit.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), new String[]{CustomFieldType.PICK_LIST.getFieldName(), CustomFieldType.MULTI_SELECT.getFieldName()},8)));
		fkConstraint.setUpdateColumn("FK_CONSTRAINT", "restrict");
		DataAccessUtil.getInstance().update(fkConstraint);
		LOGGER.log(Level.INFO, "Migrated columnaliases FK_CONSTRAINT column.");
	}
}
