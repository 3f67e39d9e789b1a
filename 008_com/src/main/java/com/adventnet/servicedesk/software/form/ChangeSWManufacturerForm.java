/*
 * Carries two values between a page and an action, unchecked; the JavaBeans property for the ids
 * is softwareIdss, as its accessors are spelled, so a request parameter must use that spelling.
 */
package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * The manufacturer given to the chosen software (their ids, separated by ';').
 */
public class ChangeSWManufacturerForm extends ActionForm {

	private Long swManufacturer = null;
	private String softwareIdss = null;

	public Long getSwManufacturer() {
		return swManufacturer;
	}

	public void setSwManufacturer(Long swManufacturer) {
		this.swManufacturer = swManufacturer;
	}

	public String getSoftwareIdss() {
		return softwareIdss;
	}

	public void setSoftwareIdss(String softwareIdss) {
		this.softwareIdss = softwareIdss;
	}
}
