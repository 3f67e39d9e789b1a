/*
 * Handles attachment field entities by handing module-specific work to an implementation chosen by
 * the entity's name through AttachmentFieldsByModules. That implementation gets the final say on
 * authorization after the inherited check. It also adds its details to the DataObject built from a
 * request, scopes list results after they are built, and records history for child entities.
 * History diffs are computed here: deletes are skipped, and update-timestamp and updater fields
 * are dropped.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.AttachmentFieldsByModules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class AttachmentFieldHandler extends DefaultEntityHandler {
	
	public AttachmentFieldHandler(Entity entity) throws Exception {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean parentIsAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// A failed inherited check returns false without consulting the module implementation.
		if(!parentIsAuth) {
			return false;
		}
		return AttachmentFieldsByModules.getAttachmentFieldsImpl(entity.getName()).isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception{
		DataObject attachmentFieldDO = super.convertToDO(apiRequest);
		AttachmentFieldsByModules.getAttachmentFieldsImpl(entity.getName()).addDetailsInDO(apiRequest, attachmentFieldDO);
		return attachmentFieldDO;
	}
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray result = super.converToJSONArray(apiRequest, query, listInfo);
		AttachmentFieldsByModules.getAttachmentFieldsImpl(entity.getName()).scopeListData(apiRequest, query, listInfo, result);
		return result;
	}
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		List<FieldDiff> historyDiffValues = null;
		// Deletes produce no diff. A diff is built only when this entity or the navigation parent
		// keeps history; otherwise null is returned, not an empty list.
		if(!operation.equals("delete") && (entity.isHistoryNeeded() || (info !=null && info.getParentEntity().isHistoryNeeded())) ) {
			historyDiffValues = getDiff(olddo, newdo);
		}
		return historyDiffValues;
	}
	
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject oldObj, Map<String, Long> entityIDMap) throws Exception{
		AttachmentFieldsByModules.getAttachmentFieldsImpl(entity.getName()).handleHistoryForSubEntity(parentId, childEntity, operation, desc, childObj, oldObj, entityIDMap);
	}
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception{
		List<FieldDiff> diffs = super.getDiff(olddo, newdo);
		List<FieldDiff> toRemove = new ArrayList();
		for(FieldDiff diff : diffs) {
			String fieldName = diff.getFieldOrColName();
			// Any field whose name ends in updated_on or updated_by is dropped. For example, a
			// change that touches only those two fields yields an empty list.
			if(fieldName.endsWith("updated_on") || fieldName.endsWith("updated_by")) {
				toRemove.add(diff);
			}
		}
		// Matches are gathered in a separate list and removed after the loop rather than during
		// iteration.
		diffs.removeAll(toRemove);
		return diffs;
	}
	
	
	
}
