package com.calvodex.servicedesk.sdpapi.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One record of an XML API call (SDPAPIXMLUtil.getAddRecords, getUpdateRecord): its fields (parameter name to value, in
 * their order) and its groups of sub-records by the group's name, each sub-record a java.util.Properties of its fields.
 */
public class XmlRecordDetails {

	private final HashMap<String, String> records = new LinkedHashMap<>();

	private final HashMap<String, ArrayList> subRecords = new LinkedHashMap<>();

	public HashMap<String, String> getRecords() {
		return records;
	}

	public HashMap<String, ArrayList> getSubRecords() {
		return subRecords;
	}
}
