package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * The form of the hotfix list: the checked hotfixes.
 */
public class HotfixListViewForm extends ActionForm {

	private Long[] checkbox = null;

	public Long[] getCheckbox() {
		return checkbox;
	}

	public void setCheckbox(Long[] checkbox) {
		this.checkbox = checkbox;
	}
}
