/*
 * Stand-in for the maker's data platform (query API): an ORDER BY column.
 */
package com.adventnet.ds.query;

public class SortColumn implements Cloneable, java.io.Serializable {
    private Column column;
    private boolean ascending;
    private boolean caseSensitive = true;
    private Boolean nullsFirst;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(Column column, boolean ascending, boolean caseSensitive) {
        this(column, ascending);
        this.caseSensitive = caseSensitive;
    }

    /** With nullsFirst, rows without a value come first. */
    public SortColumn(Column column, boolean ascending, boolean caseSensitive, boolean nullsFirst) {
        this(column, ascending, caseSensitive);
        this.nullsFirst = nullsFirst;
    }

    public Boolean getNullsFirst() {
        return nullsFirst;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending);
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending, boolean caseSensitive, boolean nullsFirst) {
        this(Column.getColumn(tableAlias, columnName), ascending, caseSensitive, nullsFirst);
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SortColumn && column.equals(((SortColumn) o).column) && ascending == ((SortColumn) o).ascending;
    }

    @Override
    public int hashCode() {
        return column.hashCode() * 2 + (ascending ? 1 : 0);
    }

    @Override
    public Object clone() {
        return new SortColumn(column, ascending, caseSensitive);
    }
}
