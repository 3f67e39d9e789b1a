/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.sqlbuilder.TableDetails): a table
 * of a module: its name and alias, the table it hangs under, and how its rows come in the module's JSON.
 */
package com.calvodex.framework.sqlbuilder;

public class TableDetails {

    public String name;
    public String alias;
    /** The alias of the table this one hangs under, null for the module's base table. */
    public String parenttable;
    /** Whether the table has many rows for one of its parent. */
    public boolean one2many;
    /** Whether the table's columns are set by the administrator (additional fields). */
    public boolean isDynamicTable;
    /** Whether the table's value comes as an object of its own in the JSON, under subsetname. */
    public boolean createsubset;
    public String subsetname;
    /** The columns that join it to its parent: the parent's column, then its own. */
    public String[] relationship;
    /** The table's fields by alias. */
    public java.util.Map<String, ColumnDetails> columns = new java.util.LinkedHashMap<>();
    /** The reports integration's settings of the table (e.g. parentModule, uniqueColumns); none given here. */
    public java.util.Map<String, String> otherDetails = new java.util.HashMap<>();
    /** Whether the table holds the values of a multi-select field. */
    public boolean isMultiSelectTable;
    /** The alias of the field that holds a row's creation time, null for none. */
    public String createdTime;
    /** Whether the table's rows are too many to clean up at once. */
    public Boolean hugeDataDump;
}
