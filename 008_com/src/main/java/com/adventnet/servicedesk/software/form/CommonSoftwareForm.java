package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * A software as a choice in a list: its id and name.
 */
public class CommonSoftwareForm extends ActionForm {

	private String swId = null;
	private String softwareName = null;

	public String getSwId() {
		return swId;
	}

	public void setSwId(String swId) {
		this.swId = swId;
	}

	public String getSoftwareName() {
		return softwareName;
	}

	public void setSoftwareName(String softwareName) {
		this.softwareName = softwareName;
	}
}
