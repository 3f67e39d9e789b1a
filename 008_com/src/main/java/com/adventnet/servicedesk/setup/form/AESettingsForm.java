/*
 * Holds the values of a settings page as a Struts ActionForm, which the framework fills from
 * request parameters by matching each setter's property name and reads back through the getters
 * when the page is shown. No setter checks or converts its input, so any validation or parsing
 * falls to the code that reads the form. String fields start as null and stay null when their
 * parameter is absent from the request.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.Vector;

import org.apache.struts.action.ActionForm;

public class AESettingsForm extends ActionForm { 

	/**
	 * The setter keeps the caller's Vector reference, not a copy, so later changes to that Vector
	 * show through the getter; null is the starting value.
	 */
	private Vector invalidServiceTagList = null;
	
	public void setInvalidServiceTagList(Vector invalidServiceTagList) {
		this.invalidServiceTagList=invalidServiceTagList;
	}
	 
	public Vector getInvalidServiceTagList() {
		return invalidServiceTagList;
	}  
	
	
	private String save;
	
	public String getSave() {
		return save;
	}

	public void setSave(String save) {
		this.save = save;
	}
	
	private String selectedServiceTag = null;
	
	public String getSelectedServiceTag() {
		return selectedServiceTag;
	}

	public void setSelectedServiceTag(String selectedServiceTag) {
		this.selectedServiceTag = selectedServiceTag;
	} 

	
	private String serviceTagString = null;
	
	public String getServiceTagString() {
		return serviceTagString;
	}

	public void setServiceTagString(String serviceTagString) {
		this.serviceTagString = serviceTagString;
	} 


	private String macAddressCheckEnabled = null;
	
	public String getMacAddressCheckEnabled() {
		return macAddressCheckEnabled;
	}

	public void setMacAddressCheckEnabled(String macAddressCheckEnabled) {
		this.macAddressCheckEnabled = macAddressCheckEnabled;
	}


    private String oidParams = null;

    public String getOidParams() {
        return oidParams;
    }

    public void setOidParams(String oidParams) {
        this.oidParams = oidParams;
    }
    
    /**
     * Text fields that come from the page are stored exactly as submitted; an empty string and
     * null stay distinct for whoever reads them.
     */
    private String excludeDeviceSave = null;
    
    public String getExcludeDeviceSave() {
		return excludeDeviceSave;
	}

	public void setExcludeDeviceSave(String excludeDeviceSave) {
		this.excludeDeviceSave = excludeDeviceSave;
	}

    private String excludeListString = null;
	
	public String getExcludeListString() {
		return excludeListString;
	}

	public void setExcludeListString(String excludeListString) {
		this.excludeListString = excludeListString;
	}
	
	private String scanFromExclude = null;

    public String getScanFromExclude() {
        return scanFromExclude;
    }

    public void setScanFromExclude(String scanFromExclude) {
        this.scanFromExclude = scanFromExclude;
    }
    
    /**
     * A primitive flag read through an is-prefixed getter, so it is false until set and can never
     * be null, unlike the wrapper field below.
     */
    private boolean scheduleComplianceCalculation = false;
    
    public boolean isScheduleComplianceCalculation() {
		return scheduleComplianceCalculation;
	}

	public void setScheduleComplianceCalculation(
			boolean scheduleComplianceCalculation) {
		this.scheduleComplianceCalculation = scheduleComplianceCalculation;
	}

	/**
	 * A boxed Integer starting at 5, so readers get 5 when nothing was bound; the setter accepts
	 * null, after which the getter returns null and unboxing it would throw NullPointerException.
	 */
	private Integer timePeriod = 5;
    
	public Integer getTimePeriod() {
		return timePeriod;
	}

	public void setTimePeriod(Integer timePeriod) {
		this.timePeriod = timePeriod;
	}

	private String unitOfTime = null;
	
	public String getUnitOfTime() {
		return unitOfTime;
	}

	public void setUnitOfTime(String unitOfTime) {
		this.unitOfTime = unitOfTime;
	}
 
}
