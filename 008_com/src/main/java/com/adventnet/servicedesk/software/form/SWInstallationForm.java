/*
 * Holds one installation's values as received, with no checks, each null until set; an action
 * reads them through the getters.
 */
package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * The form of a software installation's page: its product id and key, saved when saveSwIns is submitted.
 */
public class SWInstallationForm extends ActionForm {

	/**
	 * A String, not a Long like the ids of other forms, so turning it into a number and handling a
	 * bad one is the caller's job.
	 */
	private String swInstallationId = null;
	private String swName = null;
	private String productId = null;
	/**
	 * Stored and returned as given, without trimming or validation.
	 */
	private String productKey = null;
	private String saveSwIns = null;

	public String getSwInstallationId() {
		return swInstallationId;
	}

	public void setSwInstallationId(String swInstallationId) {
		this.swInstallationId = swInstallationId;
	}

	public String getSwName() {
		return swName;
	}

	public void setSwName(String swName) {
		this.swName = swName;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductKey() {
		return productKey;
	}

	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}

	public String getSaveSwIns() {
		return saveSwIns;
	}

	public void setSaveSwIns(String saveSwIns) {
		this.saveSwIns = saveSwIns;
	}
}
