/*
 * Adds no behavior beyond MSPRoleEntityHandler; it only forwards the entity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class SCPRoleEntityHandler extends MSPRoleEntityHandler
{

	public SCPRoleEntityHandler(Entity entity)
	{
		super(entity);
	}

}
