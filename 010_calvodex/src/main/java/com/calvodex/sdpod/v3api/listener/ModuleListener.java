/*
 * Keeps related records in step when a custom module definition is added, updated or deleted.
 * Before a delete, beforeDBEvent rejects entities that other fields still reference. It also
 * stores the category config bean, the primary field's table name, the field ids and the
 * attachment and image ids in the request's transient values, while the metadata still exists.
 * After the change, afterDBEvent reads those values back to remove or retire fields, flag files as
 * deleted and drop report and XML entries, so both hooks must see the same request. Add and update
 * keep the report registration in line with the module's features, and the instance flag
 * reloadIntegFuncConfig decides whether integration function metadata is reloaded at the end.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;
import com.calvodex.deluge.integration.CFIntegTaskConfigProvider;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.utils.SDGlobalSearchUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;

public class ModuleListener implements EntityListener{
	
    /**
     * Transient-value key for column alias ids that deleteFieldAndFiles removes outright.
     */
    protected static final String FIELD_IDS_TO_DELETE = "FIELD_IDS_TO_DELETE";
    /**
     * Transient-value key for column alias ids that have child columns and are set to the retired
     * status instead of being removed.
     */
    protected static final String FIELD_IDS_TO_MARK_AS_DELETE = "FIELD_IDS_TO_MARK_AS_DELETE";
    /**
     * Transient-value key for attachment ids read from the module's file upload columns; they are
     * soft-deleted in batches after the module delete.
     */
    protected static final String UDF_FILE_IDS_TO_DELETE = "UDF_FILE_IDS_TO_DELETE";
    /**
     * Transient-value key for ids from the images field's column; they are flagged deleted in
     * MediaDetails after the module delete.
     */
    protected static final String INLINE_IMAGE_IDS_TO_DELETE = "INLINE_IMAGE_IDS_TO_DELETE";
    /**
     * Reset to false at the start of every afterDBEvent; the update and delete branches set it to
     * true, and it is checked after the module cache reset.
     */
    private Boolean reloadIntegFuncConfig;
    
	/**
	 * Runs before the database write: on DELETE it validates and gathers everything needed later,
	 * and on UPDATE it blocks unpublishing a configuration that is still referenced.
	 */
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

		EventType type = event.getType();
		if (type.equals(EventType.DELETE)) {

			// A delete has no new bean, so every value here comes from the read-only old bean.
			EntityBeanObject entityJSON = event.old_ro_beanobj;
			EntityBeanObject categoryBean = entityJSON.getEntityBeanObject("category");
			Long catId = categoryBean.getId();
			Long entityId = entityJSON.getId();

			EntityBeanObject configBean = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(catId, entityId);
			
			// Saved now because the category config row may no longer be readable once the entity
			// is gone.
			event.request.setTransientValue("categoryConfigBean", configBean);
			
			// The stored value is upper-cased to match the enum, so "sub_form" becomes SUB_FORM; a
			// value with no matching constant throws IllegalArgumentException and aborts the
			// delete.
			CustomEntityType entityType = CustomEntityType.valueOf(entityJSON.getString("entity_type").toUpperCase());
			
			// Fields of other entities can point at these types through
			// ColumnAliases.REFERENCE_ENTITY_ID; a single matching row rejects the delete with
			// code 4001.
			if (CustomEntityType.SUB_FORM.equals(entityType) || CustomEntityType.SUB_ENTITY.equals(entityType) || CustomEntityType.CONFIGURATION.equals(entityType)) {
				Criteria criteria = new Criteria(new Column("ColumnAliases","REFERENCE_ENTITY_ID"),entityId,QueryConstants.EQUAL);
				DataObject dataObject = null;
				// ESM entities are read through DataAccess directly, and all others through the
				// DataAccessUtil instance.
				if(entityJSON.optBoolean("is_esm")) {
					dataObject = DataAccess.get("ColumnAliases", criteria);
				}else {
					dataObject = DataAccessUtil.getInstance().get("ColumnAliases", criteria);
				}
				if(!dataObject.isEmpty()) {
					throw new SDPAPIException("custom.config.delete", 4001);
				}
			}
			
			// The primary field's table name is captured while its field metadata still resolves;
			// doDeleteOperations needs it to remove configuration entries from the XML.
			if(!entityJSON.isNull("primary_field")) {
				Field primaryField = EntityFields.getFieldByName(Entity.getByName(entityJSON.getString("name")), entityJSON.getString("primary_field"));
				event.request.setTransientValue("aPlusTableName", primaryField.getTableName());
			}
			// Field and file ids must be collected here, because their metadata and rows are gone
			// once the delete commits.
			setFieldsAndFilesToDelete(event);
		}
		
		// On update only configurations are checked, and only when the status changes.
		if(type.equals(EventType.UPDATE)) {
			EntityBeanObject entityJSON  = event.new_beanobj;
			Long entityId = entityJSON.getId();
			CustomEntityType  entityType = CustomEntityType.valueOf(entityJSON.getString("entity_type").toUpperCase());
			if(entityType == CustomEntityType.CONFIGURATION) {
				if(event.differingValues.containsKey("status")) {
					String oldStatus = event.old_ro_beanobj.getEntityBeanObject("status").getString("internal_name");
					// Moving away from published is refused with code 4001 while any ColumnAliases
					// row still references this entity. Other status transitions pass.
					if("published".equals(oldStatus)) {
						Criteria criteria = new Criteria(new Column("ColumnAliases","REFERENCE_ENTITY_ID"),entityId,QueryConstants.EQUAL);
						DataObject dataObject =DataAccess.get("ColumnAliases", criteria);
						if(!dataObject.isEmpty()) {
							throw new SDPAPIException("custom.config.status", 4001);
						}
		    		}
				}
			}
			
		}
		
	}

	private void setFieldsAndFilesToDelete(EntityEvent event) throws Exception {
		EntityBeanObject entityJSON  = event.old_ro_beanobj;
		Entity entity = Entity.getByName(entityJSON.getString("name"));
		APIRequest apiRequest = event.request;
		// Both calls only read data and store transient values; nothing is deleted here.
		setFieldsToBeDeleted(event);
		setFilesToDelete(entity, apiRequest);
	}

	/**
	 * Collects the module's dynamic fields whose referenced entity is "attachment", selects those
	 * columns plus INSTANCE_ID from their table, and gathers every non-null file id. It then
	 * gathers the images column values as well.
	 */
	protected void setFilesToDelete(Entity entity, APIRequest apiRequest) throws DataAccessException {
		List<String> fileUploadColumnNames = new ArrayList<>();	
        List<Field> fields = EntityFields.getRefEntityFields(entity);
        String tableName = null;
        List<Long> udfFileIdsToDelete = new ArrayList<>();
        for (Field field : fields) {
            if (field.isDynamicField() && field.getRefEntityName().equals("attachment")) {
                fileUploadColumnNames.add(field.getColumnName());
                // tableName keeps the last match, so the query assumes all attachment fields sit
                // in one table; with no match, no query runs.
                tableName = field.getTableName();
            }
        }
        if (tableName != null) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            for (String columnName : fileUploadColumnNames) {
                selectQuery.addSelectColumn(new Column(tableName, columnName));
            }
            selectQuery.addSelectColumn(new Column(tableName, "INSTANCE_ID"));
        	// The query has no criteria, so it reads every row of the table.
        	DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        	if(!dataObject.isEmpty()) {
        		Iterator<Row> rows = dataObject.getRows(tableName);
                while(rows.hasNext()) {
                	Row row = rows.next();
                	for(String columnName : fileUploadColumnNames) {
                		// An empty upload cell is null and is skipped, so a row with two upload
                		// columns adds zero, one or two ids.
                		if(row.getLong(columnName) != null) {
                			udfFileIdsToDelete.add(row.getLong(columnName));
                		}
                	}
                }
        	}
	    }
		// Stored even when the list is empty; deleteFieldAndFiles ignores an empty list.
		apiRequest.setTransientValue(UDF_FILE_IDS_TO_DELETE, udfFileIdsToDelete);
	    Field imageField = EntityFields.getFieldByName(entity, "images");
	    // Modules without an "images" field never set INLINE_IMAGE_IDS_TO_DELETE, so the later
	    // lookup returns nothing to process.
	    if(imageField != null) {
	    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(imageField.getTableName()));
	        // Every column of every row in the image table is read, and each row's image column
	        // value is collected.
	        selectQuery.addSelectColumn(Column.getColumn(imageField.getTableName(), "*"));
	        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
	        String columnName = imageField.getColumnName();
	        List<Long> inlineImageIdsToDelete = new ArrayList<>();
	        Iterator<Row> iterator = dataObject.getRows(imageField.getTableName());
	        while(iterator.hasNext()) {
	        	Row row = iterator.next();
	        	inlineImageIdsToDelete.add(row.getLong(columnName));
	        }  
	        apiRequest.setTransientValue(INLINE_IMAGE_IDS_TO_DELETE, inlineImageIdsToDelete);
	    }
	}

	/**
	 * Works only when the category's field_shareable config is exactly FALSE; a TRUE or null value
	 * stores no field ids, and the fields are left in place.
	 */
	protected void setFieldsToBeDeleted(EntityEvent event) throws Exception {
		EntityBeanObject entityJSON  = event.old_ro_beanobj;
		EntityBeanObject categoryBean = entityJSON.getEntityBeanObject("category");
		Boolean fieldShareable = (Boolean) AdditionalFieldUtil.getConfig(categoryBean.getString("name"), "field_shareable");
        if (Boolean.FALSE.equals(fieldShareable)) {
        	
    		EntityBeanObject entityJson = event.old_ro_beanobj;
    		// Only fields owned by this entity are considered, so fields shared with other
    		// entities are never in either list.
    		Set<Long> fieldIds = CustomModuleUtil.getFieldIdsOnlyForCurrentEntity(entityJson.getId());
    		List<Long> fieldIdsToMarkAsDelete = new ArrayList<>();
    		List<Long> fieldIdsToDelete = new ArrayList<>();
    		
    		APIRequest apiRequest = event.request;
    		// Maps a parent field id to its child column ids. For example, field 10 with children
    		// [11, 12] goes to the mark-as-deleted list, while field 20 with no entry goes to the
    		// delete list.
    		Map<Long, List<Long>> parentChildMap = AdditionalFieldUtil.getParentVsChildColumnsMap();
    		for (Long fieldId : fieldIds) {
    			
	            // Fields that have child aliases are only marked as deleted; the others are deleted outright.
	            if (parentChildMap.get(fieldId) != null) {
	                fieldIdsToMarkAsDelete.add(fieldId);
	            } else {
	                fieldIdsToDelete.add(fieldId);
	            }
	        }
	        // Each key is set only when its list is non-empty, so a missing key means there is
	        // nothing of that kind to process.
	        if(!fieldIdsToDelete.isEmpty()) {
	        	apiRequest.setTransientValue(FIELD_IDS_TO_DELETE, fieldIdsToDelete);
	        }
	        if(!fieldIdsToMarkAsDelete.isEmpty()) {
	        	apiRequest.setTransientValue(FIELD_IDS_TO_MARK_AS_DELETE, fieldIdsToMarkAsDelete);	        	
	        }
        }
	}

	/**
	 * Runs after the database write: handles translation for configurations, dispatches the
	 * operation-specific work, then resets the module cache, updates search and optionally reloads
	 * integration metadata.
	 */
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityOperation type = event.request.operation; 
		// A delete leaves no new bean, so name and entity_type come from the old one.
		EntityBeanObject entityBeanObject = type !=  EntityOperation.DELETE ? event.new_beanobj : event.old_ro_beanobj ;
		String name  = entityBeanObject.getString("name");
		String entityType = entityBeanObject.getString("entity_type");
		SDModule module = SDModuleUtil.getModuleDetails(name);
		// Translation handling applies only to the "configuration" entity type.
		if(entityType.equals("configuration")) {
			TranslationUtil.getInstance().handleCustomConfigTranslation(event , module);
		}	
		
		reloadIntegFuncConfig = false;
		// Each branch may set reloadIntegFuncConfig; delete always does.
		switch (type) {
			case ADD:
				doAddOperations(event);
				break;
			case UPDATE:
				doUpdateOperations(event);
				break;
			case DELETE:
				doDeleteOperations(event,entityType);
				break;
			default:
				break;
		}
		//invalidate module cache
		SDModuleUtil.resetSDModule(name);
		// Deletes are skipped here because doDeleteOperations has already removed the module from
		// the search index.
		if(!type.equals(EntityOperation.DELETE)) {
			SDGlobalSearchUtil.handleLuceneSearch(event);
		}
		if(reloadIntegFuncConfig) {
			CFIntegTaskConfigProvider.loadIntegrationFunctionMeta(true);
		}
		
	}

	 /**
	  * A new module is registered for reports only when the report feature or the category-level
	  * setting enables it.
	  */
	 private void doAddOperations(EntityEvent event) throws Exception {
		EntityBeanObject ebo = event.new_beanobj;
		boolean isReportSupported = checkReportSupportedInCurrentBean(ebo);
		if (isReportSupported) {
			addEntriesForReport(ebo);
		}
	}
	 
	/**
	 * Each feature entry holds a nested "feature" bean whose id is mapped to a name through the
	 * feature-name map, and the name "report" enables reporting. For example, features
	 * [{feature:{id:5}}] with 5 mapped to "report" return true. Otherwise the category-level
	 * report setting decides.
	 */
	private boolean checkReportSupportedInCurrentBean(EntityBeanObject ebo) throws Exception {
		boolean isReportSupported = false;
		if(!ebo.isNull("features") && !ebo.getJSONArray("features").isEmpty()) {
			JSONArray features = ebo.getJSONArray("features");
			BidiMap<Long, String> featureMap = SDConfigurationUtil.getFeatureNameMap();
			for(int i=0; i < features.length(); i++) {
				EntityBeanObject entityBeanObject = (EntityBeanObject) features.get(i);
				EntityBeanObject featureObject = entityBeanObject.getEntityBeanObject("feature");
				if(featureMap.get(featureObject.getId()).equals("report")) {
					isReportSupported = true;
					break;
				}
			}
		}
		if(!isReportSupported) {
			long categoryID = ebo.getEntityBeanObject("category").getId();
			isReportSupported = SDConfigurationUtil.isReportsEnabledAtCategoryLevel(categoryID);
		}
		return isReportSupported;
	}


	/**
	 * Keeps report registration in line with the report support computed now, renames the report
	 * module on display name changes, cleans up operation fields for web tabs, and decides whether
	 * integration metadata must reload.
	 */
	private void doUpdateOperations(EntityEvent event) throws Exception {
		Map<String, FieldDiff> diffValues = event.differingValues;
		EntityBeanObject entityJSON  = event.new_beanobj;
		CustomEntityType customEntityType = CustomEntityType.valueOf(entityJSON.getString("entity_type").toUpperCase());
		// A null reportId means the module was never registered for reports.
		Long reportId = CustomModuleUtil.getReportIdForModule(entityJSON.getString("name"));
		boolean isReportSupported = checkReportSupportedInCurrentBean(entityJSON);
		// Newly supported: the report entries are added. When the primary field also changed on a
		// configuration, its column and table are written to the XML as well.
		if (isReportSupported && reportId == null) {
			addEntriesForReport(entityJSON);
			if(diffValues.containsKey("primary_field")) {
				Field primaryField = EntityFields.getFieldByName(Entity.getByName(entityJSON.getString("name")), entityJSON.getString("primary_field"));
				if(CustomEntityType.CONFIGURATION.equals(customEntityType)) {
                    ZRUDFHandler zRUDFHandler = ZRUDFHandler.getInstance();
                    zRUDFHandler.updateCustomConfigurationEntriesInXml(primaryField.getColumnName(),entityJSON.getString("name"), primaryField.getTableName(), true);
                }
			}
		} else if (!isReportSupported && reportId != null) {
			// Support was switched off while a report module exists, so that module is removed.
			ReportAPI.getInstance().deleteReportModule(reportId);
		}
		//UPDATING MODULE NAME
		if ( isReportSupported && (diffValues != null && diffValues.containsKey("display_name")) ) {
			String displayName = entityJSON.getString("display_name");
			// Uses the reportId read at the start of the method.
			ReportAPI.getInstance().updateReportModuleName(reportId, displayName);
		}
		if(CustomEntityType.WEB_TAB.equals(customEntityType)) {
			// For web tabs, operation field attributes of fields no longer associated with the
			// entity are removed.
			handleDeletedFieldsInOperation(entityJSON);
		}
		if(CustomEntityType.WEB_TAB.equals(customEntityType) || CustomEntityType.CONFIGURATION.equals(customEntityType) ) {
			// Changes to sub entities or operations alter what integration functions can see, so
			// the metadata is reloaded.
			if(diffValues.containsKey("sub_entities") || diffValues.containsKey("operations")) {
				reloadIntegFuncConfig = true;
			}
			
			if(diffValues.containsKey("features")) {
				FieldDiff diffFeatures = diffValues.get("features");
				JSONArray newFeatures = (JSONArray)diffFeatures.getNewValue();
				JSONArray oldFeatures = (JSONArray)diffFeatures.getOldValue();
				// Both lists are checked, so adding or removing the custom_function feature
				// triggers a reload.
				if(containsCustomFunction(newFeatures) || containsCustomFunction(oldFeatures)) {
					reloadIntegFuncConfig = true;
				}
			}
			if(diffValues.containsKey("status")) {
				FieldDiff diffFeatures = diffValues.get("status");
				// The diff holds status ids, which are turned into names before comparing.
				String newStatus = CustomModuleUtil.getStatusName((Long)diffFeatures.getNewValue());
				String oldStatus = CustomModuleUtil.getStatusName((Long)diffFeatures.getOldValue());
				// Any transition into or out of published or draft triggers a reload.
				if("published".equals(newStatus) || "published".equals(oldStatus)) {
					reloadIntegFuncConfig = true;
				}
				if("draft".equals(newStatus) || "draft".equals(oldStatus)) {
					reloadIntegFuncConfig = true;
				}
			}
		}
	}


	/**
	 * Matches on the nested feature's "name" string, unlike checkReportSupportedInCurrentBean,
	 * which maps ids. A null or empty array returns false.
	 */
	private boolean containsCustomFunction(JSONArray features) {
		boolean conatinsCustom = false;
		if(features != null && !features.isEmpty()) {
			int noOfFeatures = features.length();
			for (int i=0; i < noOfFeatures; i++) {
				EntityBeanObject feature = (EntityBeanObject) ((EntityBeanObject) features.get(i)).get("feature");
				if("custom_function".equals(feature.getString("name"))) {
					conatinsCustom = true;
					break;
				}
			}
		}
		return conatinsCustom;
	}


	 /**
	  * Removes the report module (only when the delete succeeded), the search module,
	  * configuration XML entries and the collected fields and files, and always asks for an
	  * integration metadata reload.
	  */
	 private void doDeleteOperations(EntityEvent event,String entityType) throws Exception {
		 EntityBeanObject entityJSON  = event.old_ro_beanobj;
		 Long reportId = CustomModuleUtil.getReportIdForModule(entityJSON.getString("name"));
		 if(event.isDeleteSuccess() && reportId != null) {
			 ReportAPI.getInstance().deleteReportModule(reportId);
		 }
		 Entity entity = Entity.getByName(entityJSON.getString("name"));
		 LuceneIndexUtil.getInstance().deleteSearchModule(entity);
		 // Needs the table name that beforeDBEvent stored; without it the XML entries are left
		 // untouched.
		 if(!entityJSON.isNull("primary_field") && event.request.getTransientValue("aPlusTableName") != null) {
	         String aPlusTableName = (String) event.request.getTransientValue("aPlusTableName");
	         if("configuration".equals(entityType)) {                        
	             ZRUDFHandler zRUDFHandler = ZRUDFHandler.getInstance();
	             zRUDFHandler.removeCustomConfigurationEntriesInXml(entityJSON.getString("name"), aPlusTableName);
	         }
		 }
		 deleteFieldAndFiles(event);
		 reloadIntegFuncConfig = true;
	}
	 
	 /**
	  * Applies the ids that setFieldsToBeDeleted and setFilesToDelete stored. Alias ids are
	  * deleted or retired, and attachment and image ids are soft-deleted by setting ISDELETED.
	  */
	 private void deleteFieldAndFiles(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		List<Long> fieldIdsToDelete = (List<Long>) apiRequest.getTransientValue(FIELD_IDS_TO_DELETE);
		if (fieldIdsToDelete != null && !fieldIdsToDelete.isEmpty()) {
			// Every id in one IN criteria, removing the whole ColumnAliases rows.
			Criteria criteria = new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), fieldIdsToDelete.toArray(), QueryConstants.IN);
			DataAccessUtil.getInstance().delete(criteria);
		}
		List<Long> fieldIdsToMarkAsDelete = (List<Long>) apiRequest.getTransientValue(FIELD_IDS_TO_MARK_AS_DELETE);
		if (fieldIdsToMarkAsDelete != null && !fieldIdsToMarkAsDelete.isEmpty()) {
			UpdateQuery updateQuery = new UpdateQueryImpl("ColumnAliases");
			updateQuery.setCriteria(new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), fieldIdsToMarkAsDelete.toArray(), QueryConstants.IN));
			// Parent fields with child columns keep their rows but move to the "retired" status.
			updateQuery.setUpdateColumn("STATUS", AdditionalFieldUtil.getFieldStatusId("retired"));
			DataAccessUtil.getInstance().update(updateQuery);
		}
		List<Long> udfFileIdsToDelete = (List<Long>) event.request.getTransientValue(UDF_FILE_IDS_TO_DELETE);
		if(udfFileIdsToDelete != null && !udfFileIdsToDelete.isEmpty()) {
			//Updating List with maximum of 1000 records at a time
			int maxSublistSize = 1000;
	        // IN lists are capped at 1000 ids per update; 2500 ids run three updates, over
	        // [0,1000), [1000,2000) and [2000,2500).
	        for (int i = 0; i < udfFileIdsToDelete.size(); i += maxSublistSize) {
	            int toIndex = Math.min(i + maxSublistSize, udfFileIdsToDelete.size());
	            List<Long> sublist = udfFileIdsToDelete.subList(i, toIndex);
	            UpdateQuery updateQuery = new UpdateQueryImpl("SDeskAttachment");
	            updateQuery.setCriteria(new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), sublist.toArray(), QueryConstants.IN));
	            updateQuery.setUpdateColumn("ISDELETED", true);
	            DataAccessUtil.getInstance().update(updateQuery);
	        }
		}
		List<Long> inlineImageIdsToDelete = (List<Long>) event.request.getTransientValue(INLINE_IMAGE_IDS_TO_DELETE);
		if(inlineImageIdsToDelete != null && !inlineImageIdsToDelete.isEmpty()) {
			//Updating List with maximum of 1000 records at a time
			int maxSublistSize = 1000;
	        // Same 1000-id batching as for attachments, applied to MediaDetails rows.
	        for (int i = 0; i < inlineImageIdsToDelete.size(); i += maxSublistSize) {
	            int toIndex = Math.min(i + maxSublistSize, inlineImageIdsToDelete.size());
	            List<Long> sublist = inlineImageIdsToDelete.subList(i, toIndex);
	            UpdateQuery updateQuery = new UpdateQueryImpl("MediaDetails");
	            updateQuery.setCriteria(new Criteria(new Column("MediaDetails", "MEDIAID"), sublist.toArray(), QueryConstants.IN));
	            updateQuery.setUpdateColumn("ISDELETED", true);
	            DataAccessUtil.getInstance().update(updateQuery);
	        }
		}
	}


	/**
	 * Deletes OperationFieldAttributes rows, joined on FIELD_ID, whose EntityFieldMapping row
	 * belongs to this entity with ASSOCIATED false. It then removes custom operations left
	 * orphaned.
	 */
	private void handleDeletedFieldsInOperation(EntityBeanObject ebo) throws DataAccessException {
		 DeleteQuery deleteQuery = new DeleteQueryImpl("OperationFieldAttributes");
		 deleteQuery.addJoin(new Join("OperationFieldAttributes", "EntityFieldMapping", new String[]{"FIELD_ID"},
		                 new String[]{"FIELD_ID"}, 1));
		 Criteria criteria = new Criteria(new Column("EntityFieldMapping", "ENTITY_ID"), ebo.getId(), QueryConstants.EQUAL);
		 criteria = criteria.and(new Criteria(new Column("EntityFieldMapping", "ASSOCIATED"), false, QueryConstants.EQUAL));
		 deleteQuery.setCriteria(criteria);
		 DataAccessUtil.getInstance().delete(deleteQuery);
		 SDModuleUtil.deleteOrphanCustomOperations();
	}
	 
	
	/**
	 * Builds a Report_Modules row and a matching ReportModuleMapping row of the "Tabular Reports"
	 * type in one DataObject and adds them in a single call. The mapping takes MODULE_ID from the
	 * report row, which links the two rows.
	 */
	protected void addEntriesForReport(EntityBeanObject ebo) throws Exception {
		DataObject dob = DataAccessUtil.getInstance().constructDataObject();
		Row reportRow = new Row("Report_Modules");
		reportRow.set("MODULE_NAME", ebo.getString("display_name"));
		reportRow.set("ENTITY_NAME", ebo.getString("name"));
		if (!ebo.isNull("parent")) {
			// A child module points at its parent's report module through PARENT_ID, found by the
			// parent's name.
			Long parentReport = CustomModuleUtil.getReportIdForModule(ebo.getEntityBeanObject("parent").getString("name"));
			reportRow.set("PARENT_ID", parentReport);
		}
		reportRow.set("IS_API", true);
		Row reportModuleMapping = new Row("ReportModuleMapping");
		reportModuleMapping.set("TYPE_ID", Long.valueOf(ReportAPI.getInstance().getReportType("Tabular Reports")));
		reportModuleMapping.set("MODULE_ID", reportRow.get("MODULE_ID"));
		dob.addRow(reportRow);
		dob.addRow(reportModuleMapping);
		ResourcesUtil.getInstance().add(dob);
	}

}
