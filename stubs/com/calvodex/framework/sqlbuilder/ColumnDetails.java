/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.sqlbuilder.ColumnDetails): a
 * field of a module: its column, its alias in the module's JSON, the input field it is read from, its
 * label, type and checks.
 */
package com.calvodex.framework.sqlbuilder;

public class ColumnDetails {

    /** The column's name in its table. */
    public String name;
    /** The field's name in the module's JSON. */
    public String alias;
    public String jsonname;
    /** The name of the input field that gives the value, for error messages. */
    public String inputField;
    public String displayname;
    /** "date", "string", ...; a date field's value is a time. */
    public String type;
    /** The pattern the whole value must match, null for none. */
    public String regex;
    /** Whether the value is checked against the column's data type. */
    public boolean dbvalidation;
    /** Whether the value comes as an object (id, name) rather than as itself. */
    public boolean hasSubset;
    /** Whether a date field marks the end of its day. */
    public Boolean isenddate;
    /** The alias of the table that holds the column. */
    public String table;
    /** With hasSubset: the object of the module's JSON that the value goes into, under jsonname. */
    public String subsetname;
}
