package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * The form of a software's workstations: the software (criteria, swId), the account's site, the checked workstations and the button pressed.
 */
public class SWWorkstationForm extends ActionForm {

	private String criteria = null;
	private String swId = null;
	private String accountId = null;
	private Long[] checkbox = null;
	private String showWS = null;

	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	public String getSwId() {
		return swId;
	}

	public void setSwId(String swId) {
		this.swId = swId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public Long[] getCheckbox() {
		return checkbox;
	}

	public void setCheckbox(Long[] checkbox) {
		this.checkbox = checkbox;
	}

	public String getShowWS() {
		return showWS;
	}

	public void setShowWS(String showWS) {
		this.showWS = showWS;
	}
}
