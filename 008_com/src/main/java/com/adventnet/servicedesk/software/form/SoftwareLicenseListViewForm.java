package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * The form of the licence list: the checked licences and the delete button.
 */
public class SoftwareLicenseListViewForm extends ActionForm {

	private Long[] checkbox = null;
	private String delete = null;

	public Long[] getCheckbox() {
		return checkbox;
	}

	public void setCheckbox(Long[] checkbox) {
		this.checkbox = checkbox;
	}

	public String getDelete() {
		return delete;
	}

	public void setDelete(String delete) {
		this.delete = delete;
	}
}
