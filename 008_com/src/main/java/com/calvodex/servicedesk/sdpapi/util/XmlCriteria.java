package com.calvodex.servicedesk.sdpapi.util;

/**
 * One condition of an XML API call's criteria (SDPAPIXMLUtil.getCriterias): the field's name, its condition ("is",
 * "is not", "contains", …) and its values (a comma-separated list).
 */
public class XmlCriteria {

	private final String name;

	private final String condition;

	private final String value;

	public XmlCriteria(String name, String condition, String value) {
		this.name = name;
		this.condition = condition;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getCondition() {
		return condition;
	}

	public String getValue() {
		return value;
	}
}
