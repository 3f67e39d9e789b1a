package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * The form of the software home page: the checked software and workstations, the suite, the software type and whether a new suite is made.
 */
public class SoftwareHomeForm extends ActionForm {

	private Long[] softwareId = null;
	private Long[] wsId = null;
	private Long suiteId = null;
	private Long swTypeId = null;
	private boolean createNewSuite = false;

	public Long[] getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(Long[] softwareId) {
		this.softwareId = softwareId;
	}

	public Long[] getWsId() {
		return wsId;
	}

	public void setWsId(Long[] wsId) {
		this.wsId = wsId;
	}

	public Long getSuiteId() {
		return suiteId;
	}

	public void setSuiteId(Long suiteId) {
		this.suiteId = suiteId;
	}

	public Long getSwTypeId() {
		return swTypeId;
	}

	public void setSwTypeId(Long swTypeId) {
		this.swTypeId = swTypeId;
	}

	public boolean isCreateNewSuite() {
		return createNewSuite;
	}

	public void setCreateNewSuite(boolean createNewSuite) {
		this.createNewSuite = createNewSuite;
	}
}
