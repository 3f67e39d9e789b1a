/*
 * Uses WorkstationTransformer's behavior unchanged for its entity; the override only passes every
 * argument to the parent transform.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class WorkstationCITransformer extends WorkstationTransformer {
	public WorkstationCITransformer(Entity entity) {
		super( entity);
	}
	
	/**
	 * The override adds no steps of its own, so output matches WorkstationTransformer exactly.
	 */
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}
}
