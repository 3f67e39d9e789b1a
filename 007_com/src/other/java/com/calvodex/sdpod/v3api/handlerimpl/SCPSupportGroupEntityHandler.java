/*
 * Removes the site key from the partial support group data the parent returns, so callers of
 * getPartialData never receive it. All other keys pass through unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class SCPSupportGroupEntityHandler extends SupportGroupEntityHandler
{
	public SCPSupportGroupEntityHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception
	{
		EntityBeanObject partialData = super.getPartialData(id);
		partialData.remove("site");
		return partialData;
	}
}
