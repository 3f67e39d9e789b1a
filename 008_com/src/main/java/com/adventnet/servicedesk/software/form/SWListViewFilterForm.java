/*
 * Holds the filter's values unchecked, each null until set; a null field means no value was given
 * for it, and handling that is left to the caller.
 */
package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * The filter of the software list: the site, the manufacturer, the software type and the search text.
 */
public class SWListViewFilterForm extends ActionForm {

	private Long site = null;
	private Long softwareManufacturer = null;
	/**
	 * A String while site and softwareManufacturer are Long; no conversion of it happens here.
	 */
	private String swType = null;
	/**
	 * Nothing in this class sets it; it holds whatever its setter was given.
	 */
	private String forwardedFrom = null;

	public Long getSite() {
		return site;
	}

	public void setSite(Long site) {
		this.site = site;
	}

	public Long getSoftwareManufacturer() {
		return softwareManufacturer;
	}

	public void setSoftwareManufacturer(Long softwareManufacturer) {
		this.softwareManufacturer = softwareManufacturer;
	}

	public String getSwType() {
		return swType;
	}

	public void setSwType(String swType) {
		this.swType = swType;
	}

	public String getForwardedFrom() {
		return forwardedFrom;
	}

	public void setForwardedFrom(String forwardedFrom) {
		this.forwardedFrom = forwardedFrom;
	}
}
