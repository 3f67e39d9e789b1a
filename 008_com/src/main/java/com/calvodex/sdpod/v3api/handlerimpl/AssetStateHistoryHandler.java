/*
 * Narrows asset state history lookups reached through a relationship: when a referring entity is
 * present, rows are matched on ResourceStateHistory.RESOURCEID equal to that entity's id;
 * otherwise the inherited relationship criteria apply unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.QueryUtil;

public class AssetStateHistoryHandler extends DefaultEntityHandler {
	public AssetStateHistoryHandler(Entity entity) {
		super(entity);	
	}
	@Override
	protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
		// Only the referring id is used in this branch; the query and referring field are ignored.
		if(referringEntity != null) {
			return QueryUtil.getCriteria("ResourceStateHistory", "RESOURCEID", referringEntityId);
		}
		return super.getCriteriaForRelationship(sq, referringEntity, referringEntityId, referringField);
	}
	
}
