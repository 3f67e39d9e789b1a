/*
 * Holds the page's values unchecked, each null until its setter runs; an action reads them after a
 * request fills them, and the getters return the stored objects themselves, arrays included.
 */
package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * The form of a hotfix's page: the hotfix, its name, description and type, the software it applies to, the software type that filters them, the checked workstations and the save button.
 */
public class HotfixDetailViewForm extends ActionForm {

	private Long hotfixId = null;
	private String hotfixName = null;
	private String hotfixDesc = null;
	/**
	 * The type is kept as free text; no list of allowed values is enforced here.
	 */
	private String hotfixType = null;
	/**
	 * A single software id, beside swList, which can hold several.
	 */
	private Long swId = null;
	private Long[] swList = null;
	/**
	 * Nothing here ties this type to the ids in swList; any consistency between them is up to the
	 * caller.
	 */
	private Long swTypeId = null;
	/**
	 * The ids of the checked rows; null, not an empty array, when no setter has run.
	 */
	private Long[] checkbox = null;
	private String save = null;

	public Long getHotfixId() {
		return hotfixId;
	}

	public void setHotfixId(Long hotfixId) {
		this.hotfixId = hotfixId;
	}

	public String getHotfixName() {
		return hotfixName;
	}

	public void setHotfixName(String hotfixName) {
		this.hotfixName = hotfixName;
	}

	public String getHotfixDesc() {
		return hotfixDesc;
	}

	public void setHotfixDesc(String hotfixDesc) {
		this.hotfixDesc = hotfixDesc;
	}

	public String getHotfixType() {
		return hotfixType;
	}

	public void setHotfixType(String hotfixType) {
		this.hotfixType = hotfixType;
	}

	public Long getSwId() {
		return swId;
	}

	public void setSwId(Long swId) {
		this.swId = swId;
	}

	public Long[] getSwList() {
		return swList;
	}

	public void setSwList(Long[] swList) {
		this.swList = swList;
	}

	public Long getSwTypeId() {
		return swTypeId;
	}

	public void setSwTypeId(Long swTypeId) {
		this.swTypeId = swTypeId;
	}

	public Long[] getCheckbox() {
		return checkbox;
	}

	public void setCheckbox(Long[] checkbox) {
		this.checkbox = checkbox;
	}

	public String getSave() {
		return save;
	}

	public void setSave(String save) {
		this.save = save;
	}
}
