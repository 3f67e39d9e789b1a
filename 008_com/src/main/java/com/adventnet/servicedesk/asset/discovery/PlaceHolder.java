package com.adventnet.servicedesk.asset.discovery;

import java.util.Hashtable;

/**
 * The object ids to ask an SNMP agent for, for one table: each column's name with its object id
 * (SnmpXMLUtil reads them, SnmpDataFetcher fills the table's rows with the answers).
 */
public class PlaceHolder {

	private final String tableName;
	private final Hashtable entries = new Hashtable();

	public PlaceHolder(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	/** Column name to object id. */
	public Hashtable getEntries() {
		return entries;
	}
}
