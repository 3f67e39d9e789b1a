/*
 * Plain properties that a Struts request fills through the setters and an action reads through the
 * getters; nothing is checked or converted, so each value stays null until its setter runs.
 */
package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * The allocation of a licence to workstations: the licence, the software, the site, the workstations and the allocation option.
 */
public class AllocateSWLicenseForm extends ActionForm {

	private Long licenseId = null;
	private Long softwareId = null;
	private Long siteId = null;
	/**
	 * The getter returns this same array, not a copy, so a caller's changes to it show in the
	 * form.
	 */
	private Long[] wsId = null;
	private String allocateOption = null;

	public Long getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(Long licenseId) {
		this.licenseId = licenseId;
	}

	public Long getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(Long softwareId) {
		this.softwareId = softwareId;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public Long[] getWsId() {
		return wsId;
	}

	public void setWsId(Long[] wsId) {
		this.wsId = wsId;
	}

	public String getAllocateOption() {
		return allocateOption;
	}

	public void setAllocateOption(String allocateOption) {
		this.allocateOption = allocateOption;
	}
}
