package com.calvodex.flexilistview.util;

/** A filter of a flexible list view's custom view (FlexiFilterColumns): a column, its criteria and value. */
public class FilterColumn {
    public Long columnId;
    public Long criteriaId;
    /** How the filter joins the previous ones ("and", "or"); orginalMatchCriteria is the one stored. */
    public String matchCriteria;
    public String orginalMatchCriteria;
    public String value;
    public String tableName;
    public String columnName;
}
