package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

/** 
* This enum represents the experimental features.
*/
public enum ExperimentalFeature{
	INTEGER_IN_EBO,
	CLONE_REQUEST_POLICY,
	DYNAMIC_TABLE_JOIN,
	LOCATION_HEADER,
	LOCALIZATION,
	RETAIN_NUMERIC_BASETYPE,
	COLLECTION_NEW_CRITI_IMPL,
	PRIMITIVE_COLLECTION_SEARCH,
	USE_SECONDARY_DB;

	/**
	 * Checks if experimental feature is enabled for a specific entity.
	 *
	 * @param entity the entity
	 * @return true, if enabled for entity
	 */
	public boolean isEnabledForEntity(Entity entity)
	{
		// Every feature reports disabled while no API implementation is registered.
		if( ApiInterfaceUtil.getApiInterfaceImpl() != null )
		{
			return ApiInterfaceUtil.getApiInterfaceImpl().isExperimentalFeatureEnabled(this,entity);
		}
		return false;
	}
	
	public boolean isEnabled()
	{
		// Asks without an entity, passing null through to the implementation.
		return isEnabledForEntity(null);
	}
}
