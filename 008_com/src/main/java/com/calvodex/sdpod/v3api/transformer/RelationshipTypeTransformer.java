/*
 * Adds the inverse of a relationship type to its API record. The hierarchy table pairs a parent
 * type with a child type. When this type is a parent, its child is reported as inverse_type with
 * is_inverse false. Otherwise this type is looked up as a child, and its parent is reported with
 * is_inverse true. Both lookups run over one data object that holds all relationship types and
 * hierarchy rows.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RelationshipTypeTransformer extends EntityTransformer {

	public RelationshipTypeTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		List<String> requiredFields = new ArrayList<String>();
		if (listInfo != null) {
			requiredFields = listInfo.getRequiredFields();
		}
		// The id arrives as a string in the entity JSON and is parsed to a long here; a
		// non-numeric id throws NumberFormatException.
		long relId = new Long((String)entityJSON.get("id")).longValue();
		Criteria criteriaSearchParentId = new Criteria(Column.getColumn("RelationshipTypeHierarchy", "PARENTRTID"), Long.valueOf(relId), 0);
		CMDBUtil.getInstance();
		DataObject dataObjectRelationshipType = CMDBUtil.getAllRelationshipTypes();
		Iterator iterator = dataObjectRelationshipType.getRows("RelationshipTypeHierarchy", criteriaSearchParentId);
		// Only the first matching hierarchy row is used when this type is parent of several
		// children.
		if (iterator.hasNext()) {
			Row rowChildId = (Row)iterator.next();
			long childId = ((Long)rowChildId.get("CHILDRTID")).longValue();
			Criteria criteriaFindChild = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), Long.valueOf(childId), 0);
			Iterator iteratorRelationshipType = dataObjectRelationshipType.getRows("RelationshipType", criteriaFindChild);
			// next() is called without hasNext(), so the child type must exist in the
			// RelationshipType rows.
			Row rowRelationshipType = (Row)iteratorRelationshipType.next();
			String relTypeName = (String)rowRelationshipType.get("RELATIONSHIP");
			long inverseId = ((Long)rowRelationshipType.get("RELATIONSHIPTYPEID")).longValue();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", inverseId);
			jsonObject.put("name", relTypeName);
			entityJSON.put("is_inverse", false);
			entityJSON.put("inverse_type", jsonObject);
		} else {
			Criteria criteriaGetChildId = new Criteria(Column.getColumn("RelationshipTypeHierarchy", "CHILDRTID"), Long.valueOf(relId), 0);
			Iterator iteratorChildId = dataObjectRelationshipType.getRows("RelationshipTypeHierarchy", criteriaGetChildId);
			// This branch expects the type to appear as a child when it is not a parent; with no
			// matching row, next() throws NoSuchElementException.
			Row rowParentId = (Row)iteratorChildId.next();
			long parentId = ((Long)rowParentId.get("PARENTRTID")).longValue();
			Criteria criteriaFindParent = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), Long.valueOf(parentId), 0);
			Iterator iteratorForRelationshipType = dataObjectRelationshipType.getRows("RelationshipType", criteriaFindParent);
			Row rowParent = (Row)iteratorForRelationshipType.next();
			String relTypeName = (String)rowParent.get("RELATIONSHIP");
			long inverseId = ((Long)rowParent.get("RELATIONSHIPTYPEID")).longValue();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", inverseId);
			jsonObject.put("name", relTypeName);
			entityJSON.put("is_inverse", true);
			entityJSON.put("inverse_type", jsonObject);
		}
	}
}
