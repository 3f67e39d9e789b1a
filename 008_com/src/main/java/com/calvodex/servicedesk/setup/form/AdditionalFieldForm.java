/*
 * Carries the values submitted from the additional-field setup form, filled and read by Struts
 * through the getters and setters. It covers the field name, description, field and data types,
 * pick-list JSON with add and remove values, default values for single-line and multi-line fields,
 * the encrypt flag, the PII flag, CI type and template id.
 */
package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Every property except isPii starts as null, so code reading this form must treat an absent
 * request parameter as null.
 */
public class AdditionalFieldForm extends ActionForm {

	private static final long serialVersionUID = 1L;
	private String fieldName= null;
	private String description= null;
	private String fieldType = null;
	private String dataType = null;
	private String pickListJSON = null;
	private String singleLineDefaultValue = null;
	private String multiLineDefaultValue = null;
	private String addPick = null;
	private String removePick = null;
	private String encryptValue = null;
	/**
	 * Starts as false rather than null, and the setter keeps it non-null.
	 */
	private Boolean isPii = false;
	private String ciType = null;
	private Long templateId = null;
	
	
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getSingleLineDefaultValue() {
		return singleLineDefaultValue;
	}
	public void setSingleLineDefaultValue(String singleLineDefaultValue) {
		this.singleLineDefaultValue = singleLineDefaultValue;
	}
	public String getMultiLineDefaultValue() {
		return multiLineDefaultValue;
	}
	public void setMultiLineDefaultValue(String multiLineDefaultValue) {
		this.multiLineDefaultValue = multiLineDefaultValue;
	}
	public String getEncryptValue() {
		return encryptValue;
	}
	public void setEncryptValue(String encryptValue) {
		this.encryptValue = encryptValue;
	}
	public Boolean getIsPii() {
		return isPii;
	}
	public void setIsPii(Boolean isPii) {
		// A null from the request is turned into false, so getIsPii never returns null and callers
		// can unbox it without a null check.
		if(isPii == null) {
			isPii = false;
		}
		this.isPii = isPii;
	}
	public String getCiType() {
		return ciType;
	}
	public void setCiType(String ciType) {
		this.ciType = ciType;
	}
	public Long getTemplateId() {
		return templateId;
	}
	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}
	public String getFieldType() {
		return fieldType;
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
	public String getPickListJSON() {
		return pickListJSON;
	}
	public void setPickListJSON(String pickListJSON) {
		this.pickListJSON = pickListJSON;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public void setAddPick(String addPick) {
		this.addPick = addPick;
	}
	public String getAddPick() {
		return addPick;
	}
	public void setRemovePick(String removePick) {
		this.removePick = removePick;
	}
	public String getRemovePick() {
		return removePick;
	}
}
