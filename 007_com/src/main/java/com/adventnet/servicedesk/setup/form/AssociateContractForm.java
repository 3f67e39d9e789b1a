package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * A request's contract as the MSP edition's billing takes it, which no file of the tree held: the contract and
 * whether the request's worklogs are converted to its charges ("on").
 */
public class AssociateContractForm extends ActionForm {

	private String contractId;
	private String convertWorklogs;

	public String getContractId() {
		return contractId;
	}

	public void setContractId(String contractId) {
		this.contractId = contractId;
	}

	public String getConvertWorklogs() {
		return convertWorklogs;
	}

	public void setConvertWorklogs(String convertWorklogs) {
		this.convertWorklogs = convertWorklogs;
	}
}
