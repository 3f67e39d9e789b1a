/*
 * Carries the chosen type and the software ids unchecked; getSwId returns the stored array itself,
 * so callers share it with the form.
 */
package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * The software type given to the chosen software.
 */
public class ChangeSWTypeForm extends ActionForm {

	private Long swType = null;
	private Long[] swId = null;

	public Long getSwType() {
		return swType;
	}

	public void setSwType(Long swType) {
		this.swType = swType;
	}

	public Long[] getSwId() {
		return swId;
	}

	public void setSwId(Long[] swId) {
		this.swId = swId;
	}
}
