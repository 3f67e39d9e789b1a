/*
 * Struts form bean that carries two request values, an asset type and a view name, each held as a
 * plain string with its own getter and setter.
 */
package com.calvodex.servicedesk.asset.loan.form;

import org.apache.struts.action.ActionForm;

public class AssetLoanForm extends ActionForm
{
	
	private static final long serialVersionUID = 1L;
	private String assetType;
	
	private String viewName;
	
	public void setAssetType(String assetType) 
	{
		this.assetType = assetType;
	}
	
	public String getAssetType() 
	{
		return assetType;
	}

	public void setViewName(String viewNameArg)
	{
		viewName=viewNameArg;
		
	}
	
	public String getViewName()
	{
		return viewName;
	}


}
