package com.calvodex.sdpod.apitools.securitygeneration;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB holder of the JSON templates written into a security template file, as one
 * "jsontemplates" element with a "jsontemplate" child per template.
 */
@XmlRootElement(name = "jsontemplates")
@XmlAccessorType(XmlAccessType.FIELD)
public class SecurityTemplate {

	@XmlElement(name = "jsontemplate")
	ArrayList<JSONTemplate> templates = new ArrayList<JSONTemplate>();

	public void setTemplates(ArrayList<JSONTemplate> templates) {
		this.templates = templates;
	}

	public void addTemplates(ArrayList<JSONTemplate> templates) {
		this.templates.addAll(templates);
	}

	public ArrayList<JSONTemplate> getTemplates() {
		return templates;
	}
}
