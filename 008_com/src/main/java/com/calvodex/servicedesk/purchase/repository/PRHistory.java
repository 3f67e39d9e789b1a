/*
 * Public-field holder with no behaviour; every field starts null and callers assign them directly.
 */
package com.calvodex.servicedesk.purchase.repository;

public class PRHistory {
    public String relativeColumn = null;
    public Object relativeColumnValue = null;
    public String columnName = null;
    public Object previousValue = null;
    public Object currentValue = null;
    public Object operation = null;
    public Long requestId = null;
}
