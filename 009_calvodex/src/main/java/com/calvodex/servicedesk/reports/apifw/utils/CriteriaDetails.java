package com.calvodex.servicedesk.reports.apifw.utils;

/** A report's filter: a column, its condition (name and id), the values and how it joins the previous ones. */
public class CriteriaDetails {
    public String columnName;
    public String criteriaName;
    public Integer criteriaID;
    /** The values, a JSON array (or JSONObject.NULL for none). */
    public Object value;
    /** "AND" or "OR". */
    public String matchType;
}
