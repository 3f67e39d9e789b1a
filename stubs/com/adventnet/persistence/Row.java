/*
 * Stand-in for the maker's data platform (persistence): a row of one table, its values by column
 * name (names are matched ignoring case). A new Row holds a UniqueValueHolder in each generated
 * key column until it is written; a Row read from the database remembers the values read, so an
 * update writes only what changed. A new Row reads its table's default value in a column not set
 * (a number, TRUE/FALSE or a quoted text), which it does not write: the database puts it in.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Row implements Cloneable, java.io.Serializable {
    private final String tableName;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private LinkedHashMap<String, String> names = new LinkedHashMap<>();
    private Map<String, Object> original;
    /** A new row's table defaults, read in the columns it does not hold. */
    private Map<String, Object> defaults;
    private int operationIndex;

    public Row(String tableName) {
        this.tableName = tableName;
        TableDefinition td = definition();
        if (td != null) {
            defaults = new HashMap<>();
            for (Object o : td.getColumnList()) {
                ColumnDefinition cd = (ColumnDefinition) o;
                if (cd.isAutoIncrement()) {
                    set(cd.getColumnName(), new UniqueValueHolder(td.getTableName(), cd.getColumnName()));
                } else if (cd.getDefaultValue() != null) {
                    Object value = defaultValue(cd);
                    if (value != null) {
                        defaults.put(cd.getColumnName().toUpperCase(), value);
                    }
                }
            }
        }
    }

    /** The column's default as the database gives it (e.g. 0, TRUE, 'ACTIVE'); null for one computed (a function). */
    private static Object defaultValue(ColumnDefinition cd) {
        String text = cd.getDefaultValue().toString().trim();
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        if (text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE")) {
            return Boolean.valueOf(text);
        }
        try {
            switch (cd.getSQLType()) {
            case java.sql.Types.INTEGER: case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT:
                return Integer.valueOf(text);
            case java.sql.Types.BIGINT:
                return Long.valueOf(text);
            case java.sql.Types.DOUBLE: case java.sql.Types.FLOAT: case java.sql.Types.REAL:
                return Double.valueOf(text);
            default:
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** An empty row of no table yet (callers replace it with a row read from a data object). */
    public Row() {
        this.tableName = null;
    }

    /** A row as read from the database. */
    static Row read(String tableName, Map<String, Object> read) {
        Row r = new Row(tableName, true);
        for (Map.Entry<String, Object> e : read.entrySet()) {
            r.set(e.getKey(), e.getValue());
        }
        r.markWritten();
        return r;
    }

    /** A row of the table to find rows by (a condition on the column named, which the caller sets): nothing is generated for it. */
    public Row(String tableName, String columnName) {
        this.tableName = tableName;
    }

    private Row(String tableName, boolean read) {
        this.tableName = tableName;
    }

    TableDefinition definition() {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            return null;
        }
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        Object v = values.get(columnName.toUpperCase());
        if (v == null && defaults != null && !values.containsKey(columnName.toUpperCase())) {
            return defaults.get(columnName.toUpperCase());
        }
        return v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null ? ((UniqueValueHolder) v).getValue() : v;
    }

    public Long getLong(String columnName) {
        Object v = get(columnName);
        return v == null || v instanceof UniqueValueHolder ? null : v instanceof Number ? (Long) ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Integer getInt(String columnName) {
        Object v = get(columnName);
        return v == null || v instanceof UniqueValueHolder ? null : v instanceof Number ? (Integer) ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    public String getString(String columnName) {
        Object v = get(columnName);
        return v == null || v instanceof UniqueValueHolder ? null : v.toString();
    }

    public Boolean getBoolean(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
    }

    public java.sql.Date getDate(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof java.sql.Date ? (java.sql.Date) v
                : new java.sql.Date(v instanceof java.util.Date ? ((java.util.Date) v).getTime() : ((Number) v).longValue());
    }

    /** Sets each column of the map to its value. */
    public void setAll(Map<String, ?> columnValues) {
        for (Map.Entry<String, ?> e : columnValues.entrySet()) {
            set(e.getKey(), e.getValue());
        }
    }

    /** The table as the row was read (a row read through a table alias is still of its table). */
    public String getOriginalTableName() {
        return tableName;
    }

    /**
     * The values by column name in lower case, as the callers read them (e.g. "primary_field"); an
     * empty column is left out (callers test a key with has before getString).
     */
    public org.json.JSONObject getAsJSON() {
        org.json.JSONObject json = new org.json.JSONObject();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = unwrap(e.getValue());
            if (v != null && !(v instanceof UniqueValueHolder)) {
                json.put(names.get(e.getKey()).toLowerCase(), v);
            }
        }
        return json;
    }

    /** The 1-based indexes, in the table's column order, of the columns that changed. */
    public List getChangedColumnIndices() {
        List<Integer> l = new ArrayList<>();
        TableDefinition td = definition();
        if (td != null) {
            List<?> changed = getChangedColumns();
            List<?> cols = td.getColumnNames();
            for (int i = 0; i < cols.size(); i++) {
                for (Object c : changed) {
                    if (((String) c).equalsIgnoreCase((String) cols.get(i))) {
                        l.add(i + 1);
                    }
                }
            }
        }
        return l;
    }

    /** The operation pending on the row in its DataObject: 1 insert, 2 update, 3 delete, 0 none. */
    public int getOperationIndex() {
        return operationIndex;
    }

    void setOperationIndex(int operationIndex) {
        this.operationIndex = operationIndex;
    }

    public List getPKColumns() {
        TableDefinition td = definition();
        return td == null || td.getPrimaryKey() == null ? new ArrayList<>() : new ArrayList<>(td.getPrimaryKey().getColumnList());
    }

    /** The data type (BIGINT, CHAR, ...) of the column in the table's definition; null for a column the table lacks. */
    public String getColumnType(String columnName) {
        TableDefinition td = definition();
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        return cd == null ? null : cd.getDataType();
    }

    /** The value of the table's column at the 1-based index, in the table's column order. */
    public Object get(int columnIndex) {
        TableDefinition td = definition();
        return td == null ? null : get(((ColumnDefinition) td.getColumnList().get(columnIndex - 1)).getColumnName());
    }

    public void set(String columnName, Object value) {
        String key = columnName.toUpperCase();
        names.putIfAbsent(key, columnName);
        values.put(key, value);
    }

    public void set(int columnIndex, Object value) {
        TableDefinition td = definition();
        if (td == null) {
            throw new IllegalArgumentException("Unknown table " + tableName);
        }
        set(((ColumnDefinition) td.getColumnList().get(columnIndex - 1)).getColumnName(), value);
    }

    /** The names of the columns that have been set or read. */
    public List getColumns() {
        return new ArrayList<>(names.values());
    }

    public Object getOriginalValue(String columnName) {
        return original == null ? null : original.get(columnName.toUpperCase());
    }

    /** The value that the column at the 1-based index had when read or last written. */
    public Object getOriginalValue(int columnIndex) {
        TableDefinition td = definition();
        return td == null ? null : getOriginalValue(((ColumnDefinition) td.getColumnList().get(columnIndex - 1)).getColumnName());
    }

    public Long getLong(int columnIndex) {
        TableDefinition td = definition();
        return td == null ? null : getLong(((ColumnDefinition) td.getColumnList().get(columnIndex - 1)).getColumnName());
    }

    /** True for a row that has not been written to (or read from) the database. */
    public boolean isNew() {
        return original == null;
    }

    /** The columns whose values differ from those read or last written. */
    public List getChangedColumns() {
        List<String> l = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (original == null || !Objects.equals(unwrap(e.getValue()), original.get(e.getKey()))) {
                l.add(names.get(e.getKey()));
            }
        }
        return l;
    }

    /** For a blind update: the row counts as read with no value, so every column it holds is written. */
    void markUnread() {
        original = new HashMap<>();
        TableDefinition td = definition();
        if (td != null && td.getPrimaryKey() != null) {
            for (Object c : td.getPrimaryKey().getColumnList()) {
                original.put(((String) c).toUpperCase(), unwrap(get((String) c)));
            }
        }
    }

    /** After a write: the values now stand in the database. */
    void markWritten() {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            e.setValue(unwrap(e.getValue()));
        }
        original = new HashMap<>(values);
    }

    static Object unwrap(Object v) {
        return v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null ? ((UniqueValueHolder) v).getValue() : v;
    }

    /** The primary key's values, or null when the table has no key or a key value is not known yet. */
    public List getPKValues() {
        TableDefinition td = definition();
        if (td == null || td.getPrimaryKey() == null) {
            return null;
        }
        List<Object> l = new ArrayList<>();
        for (Object c : td.getPrimaryKey().getColumnList()) {
            Object v = get((String) c);
            if (v == null || v instanceof UniqueValueHolder) {
                return null;
            }
            l.add(v);
        }
        return l;
    }

    /** Same table and the same values in every column of the other row that is set. */
    public boolean matches(Row condition) {
        if (!tableName.equalsIgnoreCase(condition.tableName)) {
            return false;
        }
        for (Map.Entry<String, Object> e : condition.values.entrySet()) {
            if (e.getValue() != null && !(e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() == null)
                    && !valueEquals(unwrap(e.getValue()), get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    static boolean valueEquals(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue() && ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    /** A new row (to be inserted) with the other row's values. */
    static Row copyAsNew(Row other) {
        Row r = new Row(other.tableName, true);
        r.values = new LinkedHashMap<>(other.values);
        r.names = new LinkedHashMap<>(other.names);
        return r;
    }

    /** Whether the two rows hold the same values in the columns either has. */
    static boolean sameValues(Row a, Row b) {
        java.util.Set<String> keys = new java.util.HashSet<>(a.values.keySet());
        keys.addAll(b.values.keySet());
        for (String k : keys) {
            if (!valueEquals(unwrap(a.values.get(k)), unwrap(b.values.get(k)))) {
                return false;
            }
        }
        return true;
    }

    Map<String, Object> getSetValuesWithNulls() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            m.put(names.get(e.getKey()), unwrap(e.getValue()));
        }
        return m;
    }

    /** Only the values that are set, for a criteria of matching rows. */
    Map<String, Object> getSetValues() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = unwrap(e.getValue());
            if (v != null && !(v instanceof UniqueValueHolder)) {
                m.put(names.get(e.getKey()), v);
            }
        }
        return m;
    }

    Map<String, Object> getValues() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            m.put(names.get(e.getKey()), e.getValue());
        }
        return m;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            Row r = (Row) super.clone();
            r.values = (LinkedHashMap<String, Object>) values.clone();
            r.names = (LinkedHashMap<String, String>) names.clone();
            r.original = original == null ? null : new HashMap<>(original);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + getValues();
    }
}
