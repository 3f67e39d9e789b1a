/*
 * Adds to a workstation bean the flags and previous host id that record a change in a
 * configuration item's type or virtual-machine host, each written with put and read back with
 * opt-style lookups.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

public class WorkstationCIBean extends WorkstationBean
{
	private static final Logger LOGGER = Logger.getLogger(AssetBean.class.getName());
	public void setCITypeChange(Boolean prodChange)
	{
		this.put("is_ci_type_modified", prodChange);
	}
	
	public void setOldHostId(Long oldHostId)
	{
		this.put("old_host_id", oldHostId);
	}
	
	public void setVMHostChange(Boolean hostChange)
	{
		this.put("has_host_changed", hostChange);
	}
	
	public Boolean getVMHostChange()
	{
		return optBoolean("has_host_changed");
	}
	
	public Long getOldHostId()
	{
		return optLong("old_host_id");
	}
}
