/*
 * Limits the fields returned for time zone allowed values to id, timezone_code, display_name and
 * name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class SCPTimeZoneEntityHandler extends TimeZoneEntityHandler
{
	public SCPTimeZoneEntityHandler(Entity entity)
	{
		super(entity);
	}

	protected String[] getFieldsForAllowedValues()
	{
		return new String[] { "id", "timezone_code", "display_name", "name" };
	}
}
