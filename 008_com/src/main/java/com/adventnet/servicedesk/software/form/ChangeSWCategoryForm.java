package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * The category given to the chosen software (their ids, separated by ';').
 */
public class ChangeSWCategoryForm extends ActionForm {

	private String swCategory = null;
	private String softwareIds = null;

	public String getSwCategory() {
		return swCategory;
	}

	public void setSwCategory(String swCategory) {
		this.swCategory = swCategory;
	}

	public String getSoftwareIds() {
		return softwareIds;
	}

	public void setSoftwareIds(String softwareIds) {
		this.softwareIds = softwareIds;
	}
}
