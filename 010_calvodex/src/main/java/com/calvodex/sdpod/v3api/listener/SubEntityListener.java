/*
 * Maintains the table storage behind a module's sub-entity links. Before an add, it points the new
 * sub-entity bean at its parent module, asks the sub-entity type for a mapping table name, and
 * either adds a child reference column and foreign key to an existing table or creates the table
 * with parent and child references plus a HELPDESKID column. Before a delete it checks the
 * sub-entity name against the parent module's feature usage; after a delete it drops the mapping
 * table named on the bean. After every event, the sub-entity type's postDB hook runs.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.SDSubEntityEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import org.json.JSONObject;

public class SubEntityListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType type = event.getType();
		// On delete only the old read-only bean holds the data; other events read the new bean.
		EntityBeanObject entityBeanObject = ( type!=EventType.DELETE ? event.new_beanobj : event.old_ro_beanobj );
		if(event.getType().equals(EventType.DELETE)) {
			// A sub-entity with no mapping table has a null table_name, and nothing is dropped.
			if(!entityBeanObject.isNull("table_name")){
				String tableName  = entityBeanObject.getString("table_name");
				DynamicMetaDataUtil.dropTable(tableName);
			}
		}
        String subEntityName = entityBeanObject.getJSONObject("sub_entity").getString("name");
        // Runs for every event type, after any table drop.
        SDSubEntityEnum.fromString(SDModuleUtil.getModuleDetails(subEntityName)).postDB(event);
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		if(eventType == EventType.ADD) {
			this.handleAddEvent(event);
		}
		else if (eventType == EventType.DELETE) {
			Long parentID = event.request.navigationInfo.getParentId();
			SDModule module = SDModuleUtil.getModuleDetails(SDModuleUtil.getEntityName(parentID));
			EntityBeanObject subEntityBean = event.old_ro_beanobj;
			AdditionalFieldUtil.checkFieldUsageInFeature(module, subEntityBean.getString("name"));
		}
	}
	
	private void handleAddEvent(EntityEvent event) throws Exception{
		Long parentID = event.request.navigationInfo.getParentId();
		EntityBeanObject subEntityBean = event.new_beanobj;
		// The parent is set as a module bean holding only the parent id taken from the request
		// path.
		subEntityBean.put("parent_entity", EntityBeanObject.getNewBeanObject(Entity.getByName("module"), 
				new JSONObject("{'id':"+parentID+"}")));
		String subEntityName = SDModuleUtil.getEntityName( subEntityBean.getJSONObject("sub_entity").getLong("id"));
		Field parentId = Entity.getByName(SDModuleUtil.getEntityName(parentID)).getIdentifierField();
		Field childId = Entity.getByName(subEntityName).getIdentifierField();
		// A null name means this sub-entity type has no mapping table, and all table steps are
		// skipped.
		String tableName = SDSubEntityEnum.fromString(SDModuleUtil.getModuleDetails(subEntityName)).getMappingTableName(parentID);
		if (tableName != null) {
			subEntityBean.put("table_name", tableName);
			// Child columns carry the _C_REF suffix and the parent column _P_REF, so an existing
			// table can take further child columns.
			subEntityBean.put("column_name", childId.getColumnName()+"_C_REF");
			// An existing mapping table only gains a BIGINT column of size 19 for the child and
			// its foreign key to the child table.
			if (MetaDataUtil.getTableDefinitionByName(tableName) != null) {
				DynamicMetaDataUtil.addDynamicColumn(tableName, childId.getColumnName() + "_C_REF", "BIGINT",
						19, null, false);
				DynamicMetaDataUtil.addForeignKey(tableName, childId.getTableName(),
						childId.getColumnName() + "_C_REF", childId.getColumnName(), 1);
			} else {
				DynamicMetaDataUtil.createMappingTable(tableName, parentId.getTableName(),
						childId.getTableName(), parentId.getColumnName() + "_P_REF",
						childId.getColumnName() + "_C_REF");
				Long helpDeskId = MDHThreadLocal.getHelpdesk();
				// A negative help desk id passes null and nullable true for the column; otherwise
				// the id itself and false.
				boolean isNullable = helpDeskId < 0;
				DynamicMetaDataUtil.addDynamicColumn(tableName, "HELPDESKID", "BIGINT", 19,
						helpDeskId < 0 ? null : helpDeskId, isNullable);
				DynamicMetaDataUtil.addForeignKey(tableName, "HelpDeskDetails", "HELPDESKID",
						"ID", 1);
			}
		}
		// Sub-form sub-entities get add_reference_entity set to after.
		if(SDModuleUtil.getModuleDetails(subEntityName).getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM) {
			subEntityBean.put("add_reference_entity" , "after");
		}
	}

}
