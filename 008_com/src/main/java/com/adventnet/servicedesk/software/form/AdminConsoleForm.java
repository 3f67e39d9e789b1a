/*
 * Struts form bean that holds the filter state of a software admin console: a manufacturer id and
 * a site id, a software type and a compliance type, a console filter, and the name of the page the
 * request was forwarded from. Each field is reached only through its getter and setter.
 */
package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

public class AdminConsoleForm extends ActionForm {
	/**
	 * Starts at -1 instead of null, so the getter returns a non-null Long until a setter stores
	 * something else, null included.
	 */
	private Long softwareManufacturer= Long.valueOf(-1);

    public void setSoftwareManufacturer(Long softwareManufacturer) {
        this.softwareManufacturer = softwareManufacturer;
    }

    public Long getSoftwareManufacturer() {
        return softwareManufacturer;
    }
	/**
	 * Starts at -1, the same as the manufacturer field.
	 */
	private Long site = Long.valueOf(-1);
	public void setSite(Long site) {
        this.site = site;
    }

    public Long getSite () {
        return site;
    }
	
	private String swType;
	
	/**
     * Sets the <code>Software Type</code> value.
     * @param swTypeArg the set parameter
	 */
	public void setSwType(String swTypeArg)
	{
		swType=swTypeArg;
	} 
	
	private String swComplianceType;

	public void setSwComplianceType(String swComplianceType) {
		this.swComplianceType = swComplianceType;
	}

	public String getSwComplianceType() {
		return swComplianceType;
	}

	/**
     * Method used to get the value of <code>Software Type</code> property.
     * @return String <code>Software Type</code>
	 */
	public String getSwType( )
	{
		 return swType;
	}
	private String forwardedFrom;

	public void setForwardedFrom(String forwardedFromArg) {
        this.forwardedFrom = forwardedFromArg;
    }

    public String getForwardedFrom() {
        return forwardedFrom;
    }
    
    /**
     * This value is used until a setter replaces it, and the setter will store null too.
     */
    private String consoleFilter = "newlyDiscoveredSoftware" ;
    
    public void setConsoleFilter (String consoleFilter)
    {
    	this.consoleFilter = consoleFilter;
    }
    
    public String getConsoleFilter ()
    {
    	return consoleFilter;
    }
}
