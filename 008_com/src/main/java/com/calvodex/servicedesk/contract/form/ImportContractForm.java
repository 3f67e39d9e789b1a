package com.calvodex.servicedesk.contract.form;

import org.apache.struts.action.ActionForm;

/**
 * The form of the contracts' import from a CSV file: the operation asked for and the contract.
 */
public class ImportContractForm extends ActionForm {

	private String operation = null;
	private String contractID = null;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getContractID() {
		return contractID;
	}

	public void setContractID(String contractID) {
		this.contractID = contractID;
	}
}
