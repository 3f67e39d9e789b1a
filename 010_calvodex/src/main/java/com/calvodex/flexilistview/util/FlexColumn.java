package com.calvodex.flexilistview.util;

/** A column of a flexible list view (FlexiColumn), as the view shows it to the user. */
public class FlexColumn {
    public Long id;
    public String name;
    public String alias;
    public String display;
    public String tablename;
    public Long tableid;
    public String type;
    public Integer width;
    /** The cell's alignment in the grid (left, right, center). */
    public String align;
    public Boolean sortable;
    public Boolean search;
    public Boolean editable;
    public Boolean hide;
    public Boolean ispkcolumn;
    public Boolean isdatecolumn;
    public Boolean istimecolumn;
    public Boolean isdefaultinselect;
    public Long orderid;
    public Long linkid;
    /** "asc" or "desc" for the view's sort column. */
    public String sortorder;
    /** The cell's link, `<a class='' href='…'>##DATA##</a>`, and the class attribute that replaces its empty one. */
    public String link;
    public String classname;
}
