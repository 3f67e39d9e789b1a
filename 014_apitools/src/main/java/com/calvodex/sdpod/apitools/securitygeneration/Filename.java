/*
 * Maps the XML filename element's regex and max-len attributes to string fields, seeded from
 * SecurityGen's attribute defaults at construction.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="filename")
@XmlAccessorType(XmlAccessType.FIELD)
class Filename {
	
    @XmlAttribute(name="regex")
	String fileNameRegex;
	
    @XmlAttribute(name="max-len")
	String fileNameMaxLen;
	
	/**
	 * JAXB calls this no-argument constructor and then sets fields only for attributes present in
	 * the XML, so an absent attribute keeps its default.
	 */
	public Filename(){
		fileNameRegex = (String) SecurityGen.getAttrDefaults().get("filename_regex");
		fileNameMaxLen = (String) SecurityGen.getAttrDefaults().get("filename_max_len");
	}

	public String getRegex() {
		return fileNameRegex;
	}

	public void setRegex(String regex) {
		this.fileNameRegex = regex;
	}

	public String getMaxLen() {
		return fileNameMaxLen;
	}

	public void setMaxLen(String maxLen) {
		this.fileNameMaxLen = maxLen;
	}
}
