/*
 * Feature flags whose on or off state for a given entity is decided by the configured API
 * interface implementation.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

public enum ExperimentalFeature 
{
	INTEGER_IN_EBO,
	CLONE_REQUEST_POLICY,
	DYNAMIC_TABLE_JOIN;
	
	public boolean isEnabledForEntity(Entity entity)
	{
		return ApiInterfaceUtil.getApiInterfaceImpl().isExperimentalFeatureEnabled(this, entity);
	}
}
