/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.sqlbuilder.AggregateColumn): a field of a module's list and the function (SUMMATION, COUNT, ...) that sums it over a group.
 */
package com.calvodex.framework.sqlbuilder;

public class AggregateColumn {

    public final String field;
    public final String function;

    public AggregateColumn(String field, String function) {
        this.field = field;
        this.function = function;
    }
}
