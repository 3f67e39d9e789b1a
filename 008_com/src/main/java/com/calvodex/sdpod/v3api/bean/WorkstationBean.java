/*
 * Exposes a workstation asset's hardware and virtual-machine details as keys on the bean. Getters
 * use opt-style lookups that tolerate missing keys, and setters write with put. Totals such as
 * processor counts, disk space and free slots are only written here. The processor, hard disk and
 * memory module lists are only read.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkstationBean extends AssetBean
{

	public JSONObject getComputerSystem()
	{
		return optJSONObject("computer_system");
	}
	
	public JSONObject getDomain()
	{
		return optJSONObject("domain");
	}
	
	public JSONObject getVMHost()
	{
		return optJSONObject("vm_host");
	}
	
	public String getVMName()
	{
		return optString("vm_name");
	}
	
	public Integer getAllowedVMs()
	{
		return optInt("allowed_vms");
	}
	
	public void setVMName(String vm_name)
	{
		this.put("vm_name", vm_name);
	}
	
	/**
	 * The device type is read from the vm_type key.
	 */
	public Integer getDeviceType()
	{
		return optInt("vm_type");
	}
	
	public void setAllowedVMs(Integer vm_count)
	{
		this.put("allowed_vms", vm_count);
	}
	
	public JSONArray getProcessorInfo()
	{
		return optJSONArray("processors");
	}
	
	public void setProcessors(String processors)
	{
		this.put("processor", processors);
	}
	
	public void setProcessorCount(int count)
	{
		this.put("total_processor_count", count);
	}
	
	public void setProcessorCoreCount(long count)
	{
		this.put("total_processor_core_count", count);
	}
	
	/**
	 * Stores the total as a single long under total_disk_space, with no unit conversion here.
	 */
	public void setDiskSpace(long totalSpace)
	{
		this.put("total_disk_space", totalSpace);
	}
	
	public JSONArray getHardDiskInfo()
	{
		return optJSONArray("hard_disks");
	}

	public JSONArray getMemoryModuleInfo()
	{
		return optJSONArray("memory_modules");
	}

	public void setFreeSlots(Long freeSlot)
	{
		this.put("free_slots", freeSlot);
	}
	
	public Long getRamSlotCount()
	{
		return optLong("ram_slots_count");
	}
}
