/*
 * Builds a Lucene search module definition for a module when an entity event fires, then creates
 * or updates it through LuceneIndexUtil. handleLuceneSearch groups the entity's searchable fields
 * by database table, calling populateTableToFieldMapping to pick the table each field is listed
 * under, and turns each group into comma-joined column strings. The resulting JSON holds
 * IndexTable, IndexColumn and SearchModule arrays, all rooted at the table named in the entity
 * category config.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDGlobalSearchUtil {

	private static final Logger LOGGER = Logger.getLogger(SDGlobalSearchUtil.class.getName());
	
	/**
	 * The event's new bean supplies the module name, category id and record id; modules without
	 * the lucene feature return before anything is built.
	 */
	public static void handleLuceneSearch(EntityEvent event) throws Exception {
		
	    Map<String, List<Field>> tableFieldsMap = new HashMap<>();
	    JSONArray indexTables = new JSONArray();
	    JSONArray indexColumns = new  JSONArray();
	    
	    SDModule entity = (SDModule)Entity.getByName((String)event.new_beanobj.get("name"));
	    
	    if(!entity.isFeatureEnabled("lucene")) {
	        return;
	    }
	    
	    EntityCategoryConfigHandler handler = (EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance();
	    EntityBeanObject configBean = handler.getEntityCategoryConfigBean(Long.valueOf(event.new_beanobj.getJSONObject("category").getLong("id")), Long.valueOf(event.new_beanobj.getLong("id")));
	    
	    String currentTable = configBean.getString("current_table");
	    
	    // The base table heads IndexTable with an empty parent alias; its field list is seeded
	    // empty, so it always gets an IndexColumn entry, with empty strings when no field
	    // qualifies.
	    JSONObject tableObj = new JSONObject();
	    tableObj.put("name", currentTable);
	    tableObj.put("alias", currentTable);
	    tableObj.put("parenttablealias", "");
	    indexTables.put(tableObj);	    	    
	    
	    List<Field> fieldMap = new ArrayList<>();
	    tableFieldsMap.put(currentTable, fieldMap);
	    
	    // A configured multiselect table joins as a child of the base table with its own empty
	    // field list.
	    if(configBean.has("current_multiselect_table")) {
	        String multiSelectTable = configBean.getString("current_multiselect_table");
	        JSONObject multiSelectTableObj = new JSONObject();
	        multiSelectTableObj.put("name", multiSelectTable);
	        multiSelectTableObj.put("alias", multiSelectTable);
	        multiSelectTableObj.put("parenttablealias", currentTable);
	        indexTables.put(multiSelectTableObj);
	        List<Field> multiSelectfieldMap = new ArrayList<>();
	        tableFieldsMap.put(multiSelectTable, multiSelectfieldMap);
	    }
		  
	    // For a searchable reference field the primary field of the referenced entity is passed
	    // too, and the referring field is listed only if that primary field is also searchable.
	    for(Field field : EntityFields.getFields(entity)) {
	        if(field.getRefEntity() != null && field.isSearchableColumn()) {
	            DefaultEntityHandler hdlr = (DefaultEntityHandler)field.getRefEntity().getHandlerInstance();
	            populateTableToFieldMapping(field, hdlr.getPrimaryField(field.getRefEntity()), tableFieldsMap);
	        }
	        else {
	            populateTableToFieldMapping(null, field, tableFieldsMap);
	        }
	    }
	    
	    // Table order follows HashMap iteration, so IndexColumn entries have no fixed order.
	    // Within one table all six strings list fields in the same order, each value followed by a
	    // comma, e.g. two fields A and B give columnname A,B, with the trailing comma.
	    for(String table : tableFieldsMap.keySet()) {
	        List<Field> fields = tableFieldsMap.get(table);
	        
	        JSONObject tableColumnObj = new JSONObject();
	        tableColumnObj.put("tablename", table);
	        
	        StringBuilder columnName = new StringBuilder();
	        StringBuilder columnDisplayName = new StringBuilder();
	        StringBuilder validColumnName = new StringBuilder();
	        StringBuilder tableAlias = new StringBuilder();
	        StringBuilder fieldTypes = new StringBuilder();
	        StringBuilder referModules = new StringBuilder();
	        
	        for(Field field  : fields) {
	            
	            columnName.append(field.getColumnName()).append(",");
	            // Each display name carries the current helpdesk after a dollar sign.
	            columnDisplayName.append(field.getName()).append("$").append(MDHThreadLocal.getHelpdesk()).append(",");
	            validColumnName.append(field.getColumnName()).append(",");
	            tableAlias.append(field.getTable().getTableName()).append(",");
	            // Long only for long-typed fields whose field type is not Numeric; every other
	            // field, Numeric longs included, is indexed as String.
	            fieldTypes.append(("long".equalsIgnoreCase(field.getType()) && !"Numeric".equalsIgnoreCase(field.getFieldType().getTypeAsStr()))? "Long" : "String");
	            fieldTypes.append(",");

		        // Reference fields name their referenced module, or option for option entities;
		        // plain fields name the base table.
		        if(field.getRefEntity() != null) {
		        	Entity refEntity = field.getRefEntity();
		        	if (LuceneIndexUtil.getInstance().isOption(refEntity)) {
						referModules.append("option").append(",");
					} else {
						String refName = refEntity.getName();
						referModules.append(refName).append(",");
					}
		        }
		        else {
		            referModules.append(currentTable).append(",");
		        }
	        }
	        tableColumnObj.put("columnname", columnName.toString());
	        tableColumnObj.put("displayname", columnDisplayName.toString());
	        tableColumnObj.put("validcolumn", validColumnName.toString());
	        tableColumnObj.put("tablealias", tableAlias.toString());
	        tableColumnObj.put("fieldtypes", fieldTypes.toString());
	        tableColumnObj.put("refermodules", referModules.toString());
	        
	        indexColumns.put(tableColumnObj);
	    }
	    
	    JSONObject JSONData = new JSONObject();
	    JSONData.put("IndexTable", indexTables);
	    JSONData.put("IndexColumn", indexColumns);
	    
	    JSONObject searchModuleObj = new JSONObject();
	    searchModuleObj.put("name", currentTable.toLowerCase());
	    searchModuleObj.put("basetable", currentTable);
	    searchModuleObj.put("isHelpdeskSpecific", false);
	    
	    JSONData.put("SearchModule", new JSONArray().put(searchModuleObj));
	    // An existing module is updated only on UPDATE events, and other non-ADD events change
	    // nothing. An ADD event, or any event when no module ID exists yet, creates the module and
	    // reindexes its data; e.g. an UPDATE for an unregistered table creates and reindexes.
	    if(LuceneIndexUtil.getInstance().getSearchModuleID(currentTable) != null && !event.getType().equals(EventType.ADD)) {
	    	
	    	if(event.getType().equals(EventType.UPDATE)) {
	    		LuceneIndexUtil.getInstance().updateSearchModule(JSONData, currentTable.toLowerCase());
	    	}
	    	
	    }else {
	    	LuceneIndexUtil.getInstance().createSearchModule(JSONData);
                String moduleName = currentTable.toLowerCase();
                LuceneIndexUtil.getInstance().reIndexData(moduleName);
	    	
	    }
	}
	
	/**
	 * A null or non-searchable field is ignored. The first containsKey check does not change the
	 * outcome: a searchable referField goes under its own table, otherwise field goes under its
	 * table, appended to an existing list or starting a new one.
	 */
	private static void populateTableToFieldMapping(Field referField, Field field, Map<String, List<Field>> tableFieldsMap) {
        if(field == null || !field.isSearchableColumn()) {
            return;
        }
        if(tableFieldsMap.containsKey(field.getTableName())) {            
            if(referField != null && referField.isSearchableColumn()) {
                if(tableFieldsMap.containsKey(referField.getTableName())) {
                    tableFieldsMap.get(referField.getTableName()).add(referField);
                }
                else {                
                    List<Field> fieldMap = new ArrayList<>();
                    fieldMap.add(referField);
                    tableFieldsMap.put(referField.getTableName(), fieldMap);
                }
            }
            else {
                tableFieldsMap.get(field.getTableName()).add(field);
            }
        }
        else {
            if(referField != null && referField.isSearchableColumn()) {                
                if(tableFieldsMap.containsKey(referField.getTableName())) {
                    tableFieldsMap.get(referField.getTableName()).add(referField);
                }
                else {                
                    List<Field> refferFieldMap = new ArrayList<>();
                    refferFieldMap.add(referField);
                    tableFieldsMap.put(referField.getTableName(), refferFieldMap);
                }
            }
            else {
                List<Field> fieldMap = new ArrayList<>();
                fieldMap.add(field);
                tableFieldsMap.put(field.getTableName(), fieldMap);
            }
        }
    }
	
}
