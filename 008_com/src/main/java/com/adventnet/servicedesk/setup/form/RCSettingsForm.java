/*
 * Holds an rds entry's id, name and description plus the posted save value, each stored and
 * returned unchanged by its own accessor pair.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class RCSettingsForm extends ActionForm
{
	
	private String rdsId;
	private String rdsName;
	private String description;
	/**
	 * Stores the save control's posted value; this class never interprets it.
	 */
	private String saveRds;
	
	public void setRdsId(String rdsId)
	{
		this.rdsId=rdsId;
	}
	
	public String getRdsId()
	{
		return(this.rdsId);
	}
	
	public void setRdsName(String rdsName)
	{
		this.rdsName=rdsName;
	}
	
	public String getRdsName()
	{
		return(this.rdsName);
	}
	
	public void setDescription(String description)
	{
		this.description=description;
	}
	
	public String getDescription()
	{
		return(this.description);
	}
	
	public void setSaveRds(String saveRds)
	{
		this.saveRds=saveRds;
	}
	
	public String getSaveRds()
	{
		return(this.saveRds);
	}
		
}
