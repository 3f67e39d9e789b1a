package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * The form of the software list: the checked software and the button pressed (add, delete, list workstations).
 */
public class SWListViewForm extends ActionForm {

	private Long[] checkbox = null;
	private String add = null;
	private String delete = null;
	private String listws = null;

	public Long[] getCheckbox() {
		return checkbox;
	}

	public void setCheckbox(Long[] checkbox) {
		this.checkbox = checkbox;
	}

	public String getAdd() {
		return add;
	}

	public void setAdd(String add) {
		this.add = add;
	}

	public String getDelete() {
		return delete;
	}

	public void setDelete(String delete) {
		this.delete = delete;
	}

	public String getListws() {
		return listws;
	}

	public void setListws(String listws) {
		this.listws = listws;
	}
}
