/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.sqlbuilder.SortDetails): a field of a module's list to sort by, and its direction.
 */
package com.calvodex.framework.sqlbuilder;

public class SortDetails {

    public final String field;
    public final boolean ascending;

    public SortDetails(String field, boolean ascending) {
        this.field = field;
        this.ascending = ascending;
    }
}
