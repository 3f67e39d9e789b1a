/*
 * Holds one purchase order column change: previous and current value, operation and related
 * column.
 */
package com.calvodex.servicedesk.purchase.repository;

public class POHistory{
	public String relativeColumn = null;
    public String relativeColumnValue = null;
	public String columnName = null;
	public Object prev_value = null;
	public Object current_value = null;
	public Object operation = null;

}
