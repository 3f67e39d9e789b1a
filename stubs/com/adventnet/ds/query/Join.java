/*
 * Stand-in for the maker's data platform (query API): a join of a referenced table to a base
 * table, on pairs of columns or on a criteria; INNER_JOIN or LEFT_JOIN (QueryConstants).
 */
package com.adventnet.ds.query;

public class Join implements QueryConstants, Cloneable, java.io.Serializable {
    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private Criteria criteria;
    private final int joinType;

    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.criteria = null;
        this.joinType = joinType;
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = new String[0];
        this.referencedTableColumns = new String[0];
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), baseTableColumns, referencedTableColumns, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            String baseTableAlias, String referencedTableAlias, int joinType) {
        this(Table.getTable(baseTable, baseTableAlias), Table.getTable(referencedTable, referencedTableAlias),
                baseTableColumns, referencedTableColumns, joinType);
    }

    public Join(String baseTable, String baseTableAlias, String referencedTable, String referencedTableAlias, Criteria criteria, int joinType) {
        this(Table.getTable(baseTable, baseTableAlias), Table.getTable(referencedTable, referencedTableAlias), criteria, joinType);
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), criteria, joinType);
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public String getBaseTableName() {
        return baseTable.getTableName();
    }

    public String getBaseTableAlias() {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableName() {
        return referencedTable.getTableName();
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }

    public String getBaseTableColumn(int index) {
        return baseTableColumns[index];
    }

    public String getReferencedTableColumn(int index) {
        return referencedTableColumns[index];
    }

    public int getNumberOfColumns() {
        return baseTableColumns.length;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    /** The join's condition (for a join on columns, added to them). */
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Join)) {
            return false;
        }
        Join j = (Join) o;
        return baseTable.equals(j.baseTable) && referencedTable.equals(j.referencedTable) && joinType == j.joinType
                && java.util.Arrays.equals(upper(baseTableColumns), upper(j.baseTableColumns))
                && java.util.Arrays.equals(upper(referencedTableColumns), upper(j.referencedTableColumns))
                && java.util.Objects.equals(criteria, j.criteria);
    }

    private static String[] upper(String[] cols) {
        String[] u = new String[cols.length];
        for (int i = 0; i < cols.length; i++) {
            u[i] = cols[i].toUpperCase();
        }
        return u;
    }

    @Override
    public int hashCode() {
        return baseTable.hashCode() * 31 + referencedTable.hashCode();
    }

    @Override
    public Object clone() {
        return this;
    }

    @Override
    public String toString() {
        return baseTable + (joinType == LEFT_JOIN ? " LEFT JOIN " : " JOIN ") + referencedTable;
    }
}
