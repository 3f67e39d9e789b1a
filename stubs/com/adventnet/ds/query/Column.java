/*
 * Stand-in for the maker's data platform (query API): a column of a table (by table name or
 * alias), optionally under an aggregate function and a column alias.
 */
package com.adventnet.ds.query;

import java.util.Objects;

public class Column implements Cloneable, java.io.Serializable {
    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private String function;
    private Column inner;
    private int type = java.sql.Types.OTHER;
    private Object[] arguments;
    private String dataType;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this(tableAlias, columnName);
        this.columnAlias = columnAlias;
    }

    /** The table's column at the position (from 1) that the database defines it at. */
    public Column(String tableAlias, int columnIndex) {
        this.tableAlias = tableAlias;
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                java.sql.ResultSet columns = c.getMetaData().getColumns(null, null, tableAlias, null)) {
            while (columns.next()) {
                if (columns.getInt("ORDINAL_POSITION") == columnIndex) {
                    this.columnName = columns.getString("COLUMN_NAME");
                }
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException("The columns of " + tableAlias + " could not be read", e);
        }
    }

    protected Column() {
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    /**
     * A function over columns and values, e.g. REPLACE(column, 'a', 'b'); DUMMY_COL of one value
     * selects that value.
     */
    public static Column createFunction(String functionName, Object[] arguments) {
        Column c = new Column();
        c.function = functionName;
        c.arguments = arguments;
        return c;
    }

    /** The operation between the two operands (a column or a value each), e.g. DUEBYTIME - 5. */
    public static Column createOperation(Operation.operationType type, Object left, Object right) {
        return createFunction("OPERATION " + type.getOperator(), new Object[] {left, right});
    }

    /** The arguments of a function made by createFunction, else null. */
    public Object[] getFunctionArguments() {
        return arguments;
    }

    /** On an aggregate (maximum(), minimum(), ...) the name is the aggregate's own: the column it is taken over keeps its table. */
    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /** The SQL type name the value is cast to, or null. */
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** The definition of the column in the database when its table alias is a table's name, else null. */
    public com.adventnet.db.persistence.metadata.ColumnDefinition getDefinition() {
        try {
            com.adventnet.db.persistence.metadata.TableDefinition td =
                    com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(getTableAlias());
            return td == null ? null : td.getColumnDefinitionByName(getColumnName());
        } catch (com.adventnet.db.persistence.metadata.MetaDataException e) {
            return null;
        }
    }

    public String getTableAlias() {
        return inner != null && tableAlias == null ? inner.getTableAlias() : tableAlias;
    }

    public String getColumnName() {
        return inner != null && columnName == null ? inner.getColumnName() : columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The aggregate function over this column (COUNT, SUM, ...), or null. */
    public String getFunctionName() {
        return function;
    }

    /** The function's code: 0 for a plain column, else above zero (COUNT 1, DISTINCT 2, SUM 3, AVG 4, MAX 5, MIN 6, any other 7). */
    public int getFunction() {
        int code = java.util.Arrays.asList("COUNT", "DISTINCT", "SUM", "AVG", "MAX", "MIN").indexOf(function);
        return function == null ? 0 : code >= 0 ? code + 1 : 7;
    }

    public Column getColumn() {
        return inner;
    }

    private Column function(String name) {
        Column c = new Column();
        c.function = name;
        c.inner = this;
        c.columnAlias = columnAlias;
        return c;
    }

    public Column count() {
        return function("COUNT");
    }

    public Column distinct() {
        return function("DISTINCT");
    }

    public Column summation() {
        return function("SUM");
    }

    public Column average() {
        return function("AVG");
    }

    public Column maximum() {
        return function("MAX");
    }

    public Column minimum() {
        return function("MIN");
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return eq(tableAlias, c.tableAlias) && eq(columnName, c.columnName) && eq(columnAlias, c.columnAlias)
                && Objects.equals(function, c.function) && Objects.equals(inner, c.inner) && java.util.Arrays.equals(arguments, c.arguments);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias == null ? null : tableAlias.toUpperCase(),
                columnName == null ? null : columnName.toUpperCase(), function, inner);
    }

    @Override
    public String toString() {
        String s = arguments != null ? function + java.util.Arrays.toString(arguments) : function != null ? function + "(" + inner + ")" : (tableAlias == null ? "" : tableAlias + ".") + columnName;
        return columnAlias == null ? s : s + " AS " + columnAlias;
    }
}
