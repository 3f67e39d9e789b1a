/*
 * Stand-in for the maker's data platform (metadata): a column of a table, as the database's own
 * metadata (JDBC DatabaseMetaData) describes it.
 */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition implements java.io.Serializable {
    private String tableName;
    private String columnName;
    private String dataType;
    private int sqlType;
    private int maxLength;
    private boolean nullable = true;
    private boolean generated;
    private Object defaultValue;
    private String displayName;

    public ColumnDefinition() {
    }

    public ColumnDefinition(String tableName, String columnName, String dataType, int sqlType, int maxLength,
            boolean nullable, boolean generated, Object defaultValue) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.dataType = dataType;
        this.sqlType = sqlType;
        this.maxLength = maxLength;
        this.nullable = nullable;
        this.generated = generated;
        this.defaultValue = defaultValue;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /** The type name as the database gives it (e.g. BIGINT, CHARACTER VARYING, BOOLEAN). */
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** The java.sql.Types code. */
    public int getSQLType() {
        return sqlType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    /** True for an identity / auto-increment column: the data layer generates its values. */
    public boolean isAutoIncrement() {
        return generated;
    }

    public String getDisplayName() {
        return displayName == null ? columnName : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return tableName + "." + columnName + " " + dataType;
    }
}
