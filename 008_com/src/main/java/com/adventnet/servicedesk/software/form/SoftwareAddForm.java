/*
 * Struts form bean that carries the fields of a software entry: id, name, version, type, category,
 * description, manufacturer, cost, and whether the entry is a suite. It also carries the selected
 * suite software ids, a suite rule id, workstation ids and image names. Each value is a plain
 * property with no checks, except cost, whose setter ignores null. Arrays are stored and returned
 * as the same reference.
 */
package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

public class SoftwareAddForm extends ActionForm {
	
	private String softwareId;
	private String softwareName;
	private String version;
	private String type;
	private String category;
	private String desc;
	private String swAdd;
	private String cancel;
	
	public void setSoftwareId(String softwareIdArg)
	{
		softwareId=softwareIdArg;
	} 
	public String getSoftwareId()
	{
		 return softwareId;
	}
	
	public void setSoftwareName(String softwareNameArg)
	{
		softwareName=softwareNameArg;
	} 
	public String getSoftwareName()
	{
		 return softwareName;
	}
	
	public void setVersion(String versionArg)
	{
		version=versionArg;
	} 
	public String getVersion()
	{
		 return version;
	}
	
	public void setType(String typeArg)
	{
		type=typeArg;
	} 
	public String getType()
	{
		 return type;
	}
	
	public void setCategory(String category)
	{
		this.category = category;
	} 
	public String getCategory()
	{
		 return category;
	}
	
	public void setDesc(String descArg)
	{
		desc=descArg;
	} 
	public String getDesc()
	{
		 return desc;
	}
	
	public void setSwAdd(String addArg)
	{
		swAdd = addArg;
	} 
	public String getSwAdd()
	{
		 return swAdd;
	}

	public void setCancel(String cancelArg)
	{
		cancel = cancelArg;
	} 
	public String getCancel()
	{
		 return cancel;
	}
	
	/**
	 * This manufacturer starts as null, unlike the admin console form, where it starts at -1.
	 */
	private Long softwareManufacturer= null;

    public void setSoftwareManufacturer(Long softwareManufacturer) {
        this.softwareManufacturer = softwareManufacturer;
    }

    public Long getSoftwareManufacturer() {
        return softwareManufacturer;
    }
    
    /**
     * Defaults to false, so the getter returns a non-null Boolean until a setter stores null.
     */
    private Boolean isSuiteSoftware = false;

    public void setIsSuitSoftware(Boolean isSuiteSoftware) {
        this.isSuiteSoftware = isSuiteSoftware;
    }

    public Boolean getIsSuiteSoftware() {
        return isSuiteSoftware;
    }
    
    private Long[] suitesoftwareIds = null;  //software ids selected for suite software
    
    /**
     * The bean property here is named suitesoftwares, not the field name. The array is kept by
     * reference, so a caller that changes it after the set call changes the form's copy too.
     */
    public void setSuitesoftwares(Long[] suitesoftwareIds) {
        this.suitesoftwareIds = suitesoftwareIds;
    }

    public Long[] getSuitesoftwares() {
        return suitesoftwareIds;
    }
   
    private Long suiteRuleId = null;
    
    public void setSuiteRuleId(Long suiteRuleId) {
        this.suiteRuleId = suiteRuleId;
    }

    public Long getSuiteRuleId() {
        return suiteRuleId;
    }
    
    private Long[] workstationIds = null;
    
    /**
     * Kept by reference, the same as the suite software array.
     */
    public void setWorkstationIds(Long[] workstationIds) {
        this.workstationIds = workstationIds;
    }
    
    public Long[] getWorkstationIds() {
        return workstationIds;
    }
    
    /**
     * Starts at 0.0, and the setter below keeps it from becoming null.
     */
    private Double cost = 0.0;
    
    public void setCost(Double cost) {
    	// A null argument leaves the current value in place, for example 0.0 on a new form, so
    	// getCost never returns null.
    	if (cost != null) {
    		this.cost = cost;
    	}
    }
    
    public Double getCost() {
        return cost;
    }
    
	private String[] images = null;
	
	public void setImages(String[] images){
		this.images = images;
	}

	public String[] getImages() {
		return images;
	}
}
