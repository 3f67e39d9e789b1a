package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * The software added by hand to a workstation: the workstation, the chosen software and the add button.
 */
public class AssociateSWToWSForm extends ActionForm {

	private Long wsId = null;
	private Long[] selectedList = null;
	private String add = null;

	public Long getWsId() {
		return wsId;
	}

	public void setWsId(Long wsId) {
		this.wsId = wsId;
	}

	public Long[] getSelectedList() {
		return selectedList;
	}

	public void setSelectedList(Long[] selectedList) {
		this.selectedList = selectedList;
	}

	public String getAdd() {
		return add;
	}

	public void setAdd(String add) {
		this.add = add;
	}
}
