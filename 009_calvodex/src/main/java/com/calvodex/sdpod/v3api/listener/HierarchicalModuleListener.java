/*
 * Keeps a module hierarchy consistent when a module entity is updated or deleted. On update,
 * before the base listener runs, it queues pre-DB operations on the request. These drop this
 * entity's mappings for custom fields found through its first layout, and strip the parent's
 * layout fields from each child module's field mappings and default-layout sections. On delete,
 * child ids are gathered before the parent row goes and stored on the request as the transient
 * value "childModules". afterDBEvent then reads that value and deletes each child through the
 * delete API.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HierarchicalModuleListener extends ModuleListener 
{
	private static final Logger LOGGER = Logger.getLogger(HierarchicalModuleListener.class.getName());
	
	/**
	 * Update work is queued on the request before the base listener runs. Report association
	 * cleanup runs only after the base listener returns.
	 */
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		EventType eventType = event.getType();
		if (EventType.UPDATE.equals(eventType)) 
		{
			disassociateFieldRemovedFromLayout(event.request, event.new_beanobj);
			removeFieldsFromChild(event.new_beanobj, event.request);
		}
		else if (EventType.DELETE.equals(eventType)) 
		{
			// Children must be read now, while the parent still exists; afterDBEvent runs only
			// after the parent is deleted.
			setChildModules(event);
		}
		super.beforeDBEvent(event);
		if (EventType.UPDATE.equals(eventType))
		{
			ReportDataUtil.getInstance().handleAPIUDFAssociationRemoval(event.new_beanobj);
		}
	}
	
	/**
	 * Retrieving the child entities in a certain hierarchy of parent
	 * This needs to be done before deleting the parent itself
	 * @param event
	 */
	protected void setChildModules(EntityEvent event)
	{
		EntityBeanObject entityJson = event.old_ro_beanobj;
		SDModule moduleDetails = SDModuleUtil.getModuleDetails(entityJson.getId());
		
		Set<Long> childModuleIds = new HashSet<Long>();
		for (SDModule sdModule : moduleDetails.getChildEntities()) {
			childModuleIds.add(sdModule.getId());
		}
		
		// The set is stored even when empty, in which case the delete loop in deleteChildModules
		// simply does nothing.
		event.request.setTransientValue("childModules", childModuleIds);
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception 
	{
		EventType eventType = event.getType();
		if (EventType.DELETE.equals(eventType)) {
			deleteChildModules(event);
		}
		super.afterDBEvent(event);
	}
	
	/**
	 * Deleting the child entities in a certain hierarchy when it's parent is deleted
	 * This needs to be done after deleting the parent
	 * @param event
	 */
	private void deleteChildModules(EntityEvent event) throws Exception
	{
		Set<Long> childModuleIds = (Set<Long>) event.request.getTransientValue("childModules");
		// Null means setChildModules never ran for this request, so there are no children to
		// delete.
		if (childModuleIds == null) {
			return;
		}
		
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		EntityBeanObject ebo = event.old_ro_beanobj;
		for (Long childModuleId : childModuleIds) 
		{
			// Each child is deleted through the delete API of the same entity, acting as the
			// current user.
			APIRequest deleteRequest = SDPAPIUtil.invokeDeleteAPI(event.request.entity.getName(), childModuleId, null, userId, false, false, false, null);
			if (!SDPAPIUtil.isAPICallSuccessfull(deleteRequest)) {
				LOGGER.log(Level.SEVERE, "Error in deleting child module id {0}", childModuleId);
				// The first failing child stops the loop and throws with the parent's name; later
				// children are not attempted.
				throw new SDPAPIException(4004, ebo.getString("name"));
			}
		}
	}
	
	/**
	 * Reads only the first layout, so getJSONArray throws if "layouts" is absent.
	 */
	private void disassociateFieldRemovedFromLayout(APIRequest request, EntityBeanObject entityJSON) throws Exception 
	{
		Layout layout = Layout.parse(entityJSON.getJSONArray("layouts").getJSONObject(0));
		List<String> fieldNames = layout.getFieldNames();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		Join join = new Join("ColumnAliases", "EntityFieldMapping", new String[] {"COLUMNALIASESID"}, new String[] {"FIELD_ID"}, 1);
		query.addJoin(join);
		query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
		query.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
		query.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
		// The query matches custom (IS_UDF true) field aliases mapped to this entity against the
		// first layout's API names, with IS_REMOVABLE compared to false.
		Criteria crit = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityJSON.getId(), 0);
		crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "IS_REMOVABLE"), false, 1));
		crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldNames.toArray(), 9));
		crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0));
		query.setCriteria(crit);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		Map<Long, String> removedFields = new HashMap<>();
		// Guards the case where no row matched, which leaves removedFields empty and queues
		// nothing.
		if (dobj.containsTable("ColumnAliases")) {
			Iterator<Row> rows = dobj.getRows("ColumnAliases");
			while (rows.hasNext()) {
				Row row = rows.next();
				removedFields.put(row.getLong("COLUMNALIASESID"), row.getString("API_NAME"));
			}
		}
		if (!removedFields.isEmpty()) {
			SDModule currentModule = SDModuleUtil.getModuleDetails(entityJSON.getId());
			// Every field is checked before the delete criteria is queued, so a check that throws
			// leaves nothing queued by this method.
			for (String fieldName : removedFields.values()) {
				AdditionalFieldUtil.checkFieldUsageInFeature(currentModule, fieldName);
			}
			// The map keys are COLUMNALIASESID values, which the join equates with
			// EntityFieldMapping.FIELD_ID.
			Criteria deleteCriteria = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), removedFields.keySet().toArray(), 8);
			deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityJSON.getId(), 0));
			request.addToPreDBOperations(deleteCriteria);
		}
	}
	
	/**
	 * Collects fields from every layout of the parent, then queues a mapping delete for the child
	 * modules and rewrites or removes their affected default-layout sections.
	 */
	public void removeFieldsFromChild(EntityBeanObject entityBeanObject, APIRequest request) throws Exception {
		com.adventnet.ds.query.Criteria deleteCriteria;
		Long currentTypeId = entityBeanObject.getId();
		List<Long> childModules = SDModuleUtil.getChildModules(currentTypeId);
		
		JSONArray layoutArray = entityBeanObject.optJSONArray("layouts");
		Set<Long> fieldIds = new HashSet<>();
		Set<String> fieldNames = new HashSet<>();
		
		deleteCriteria = null;
		for(int i = 0; i< layoutArray.length(); i++) {
			Layout.parse(layoutArray.getJSONObject(i)).getFields().stream().forEach(layoutField -> {
				// A field with a null or 0 id is matched by name, any other by id; for example
				// fields 12 and a new "txt_x" with id 0 give fieldIds {12} and fieldNames
				// {"txt_x"}.
				if(layoutField.getId() == null || layoutField.getId() == 0){
					fieldNames.add(layoutField.getName());
				} else {
					fieldIds.add(layoutField.getId());
				}
			});
		}
		deleteCriteria = new Criteria(new Column("EntityFieldMapping", "FIELD_ID"),fieldIds.toArray(),8);
		// Chained calls group the id-or-name match first, then AND the child entity ids and the
		// IS_REMOVABLE condition onto it.
		deleteCriteria = deleteCriteria.or(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldNames.toArray(), 8));
		deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), childModules.toArray(), 8));
		deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "IS_REMOVABLE"), false, 1));
		DeleteQuery deleteQuery = new DeleteQueryImpl("EntityFieldMapping");
		// The join lets the name condition on ColumnAliases.API_NAME filter rows deleted from
		// EntityFieldMapping.
		deleteQuery.addJoin(new Join("EntityFieldMapping",
				"ColumnAliases", 
				new String[]{ "FIELD_ID"},
				new String[]{ "COLUMNALIASESID"},
				1));
		deleteQuery.setCriteria(deleteCriteria);
		request.addToPreDBOperations(deleteQuery);

		HashMap<Long, JSONArray> changedSections = new HashMap<>();
		JSONArray modifiedFieldArray = null;
		boolean canUpdate = false;
		for (Long childId:childModules){
			JSONObject layoutObj = SDModuleUtil.getDefaultLayout(request.entity, childId);
			// Children without a default layout are skipped.
			if(layoutObj == null) {
				continue;
			}
			JSONArray sections = layoutObj.optJSONArray("sections");

			for (Object section : sections) {
				JSONObject sectionObj = (JSONObject) section;

				// Subform sections are left untouched.
				if (sectionObj.has("is_subform") && sectionObj.getBoolean("is_subform")) {
					continue;
				}

				// Reset per section: the array collects only the fields the section keeps.
				modifiedFieldArray = new JSONArray();
				canUpdate = false;

				JSONArray fields = sectionObj.optJSONArray("fields");

				for (Object field : fields) {
					JSONObject fieldObj = (JSONObject) field;
					// A field is dropped when its id is in fieldIds, or else its name is in
					// fieldNames; e.g. fields [12, 30] with fieldIds {12} flag the section and
					// keep [30].
					if (fieldObj.optLong("id") != 0 && fieldIds.contains(fieldObj.getLong("id"))) {
						canUpdate = true;
					}
					else if (fieldObj.optString("name") != null && fieldNames.contains(fieldObj.getString("name"))) {
						canUpdate = true;
					}
					else {
						modifiedFieldArray.put(fieldObj);
					}
				}
				if (canUpdate) {
					// Keyed by section id, and only sections that lost at least one field are
					// recorded.
					changedSections.put(sectionObj.optLong("id"), modifiedFieldArray);
				}
			}
		}

		UpdateQuery updateQuery = null;
		DeleteQuery sectionDeleteQuery = null;
		for (Map.Entry<Long, JSONArray> entry :changedSections.entrySet()){
			updateQuery = new UpdateQueryImpl("SectionConfig");
			JSONArray section = entry.getValue();
			// A section left with no fields is deleted rather than updated; e.g. a section holding
			// only field 12 is removed.
			if(section.isEmpty()) {
				sectionDeleteQuery = new DeleteQueryImpl("SectionConfig");
				deleteCriteria = new Criteria(new Column("SectionConfig", "SECTION_ID"), entry.getKey(), 0);
				sectionDeleteQuery.setCriteria(deleteCriteria);
				request.addToPreDBOperations(sectionDeleteQuery);
				continue;
			}
			// The section's FIELDATTRIBUTES is replaced with the JSON of the fields it kept.
			updateQuery.setUpdateColumn("FIELDATTRIBUTES",section.toString());
			updateQuery.setCriteria(new Criteria(new Column("SectionConfig","SECTION_ID"),entry.getKey(),0));
			request.addToPreDBOperations(updateQuery);
		}
	}
}
