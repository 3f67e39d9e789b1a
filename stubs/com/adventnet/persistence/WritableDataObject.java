/*
 * Stand-in for the maker's data platform (persistence): the DataObject. Rows are kept by table in
 * the order added; a criteria on a DataObject is evaluated on its rows in memory.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps rows in memory per table, with table names matched without regard to case and listed in
 * the order the tables first appeared, and records pending inserts, updates and deletes in three
 * lists that getOperations reports and clearOperations empties after a write. Rows are looked up
 * first by identity, then by equal primary-key values, so updating or deleting a row with a known
 * key acts on the row already held. Criteria are evaluated in memory by matches and compare, and
 * rows of other tables are reached through a foreign key (linked) or an explicit join (joined).
 * After makeImmutable, addRow, updateRow, deleteRow, updateBlindly and merge throw
 * DataAccessException.
 */
public class WritableDataObject implements DataObject {
    private Map<String, List<Row>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** The aliases that a query gave its tables (PersistenceImpl.get): a table's rows are read under its alias too. */
    final Map<String, String> aliases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private List<String> order = new ArrayList<>();
    private List<Row> added = new ArrayList<>();
    private List<Row> updated = new ArrayList<>();
    private List<Row> deleted = new ArrayList<>();
    private boolean immutable;

    public WritableDataObject() {
    }

    private void check() throws DataAccessException {
        if (immutable) {
            throw new DataAccessException("The DataObject is immutable");
        }
    }

    /** From now on the DataObject refuses changes. */
    public void makeImmutable() {
        immutable = true;
    }

    private List<Row> list(String tableName) {
        List<Row> l = tables.get(tableName);
        if (l == null) {
            l = new ArrayList<>();
            tables.put(tableName, l);
            order.add(tableName);
        }
        return l;
    }

    /** A row read from the database: no operation is recorded. */
    void addReadRow(Row row) {
        list(row.getTableName()).add(row);
    }

    List<Row> updatedRows() {
        return updated;
    }

    List<Row> deletedRows() {
        return deleted;
    }

    /** All rows, table by table. */
    List<Row> allRows() {
        List<Row> l = new ArrayList<>();
        for (String t : order) {
            l.addAll(tables.get(t));
        }
        return l;
    }

    /** After a write: no operation is pending. */
    void clearOperations() {
        for (Row r : allRows()) {
            r.setOperationIndex(0);
        }
        added.clear();
        updated.clear();
        deleted.clear();
    }

    private static boolean contains(List<Row> l, Row r) {
        for (Row x : l) {
            if (x == r) {
                return true;
            }
        }
        return false;
    }

    private static void remove(List<Row> l, Row r) {
        l.removeIf(x -> x == r);
    }

    private Row find(Row row) {
        List<Row> l = tables.get(row.getTableName());
        if (l == null) {
            return null;
        }
        for (Row x : l) {
            if (x == row) {
                return x;
            }
        }
        List<?> pk = row.getPKValues();
        if (pk != null) {
            for (Row x : l) {
                List<?> xpk = x.getPKValues();
                if (xpk != null && xpk.size() == pk.size()) {
                    boolean same = true;
                    for (int i = 0; i < pk.size(); i++) {
                        same &= Row.valueEquals(pk.get(i), xpk.get(i));
                    }
                    if (same) {
                        return x;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void addRow(Row row) throws DataAccessException {
        check();
        if (find(row) == row) {
            return;
        }
        list(row.getTableName()).add(row);
        if (row.isNew()) {
            added.add(row);
            row.setOperationIndex(ActionInfo.INSERT);
        } else if (!contains(updated, row)) {
            updated.add(row);
            row.setOperationIndex(ActionInfo.UPDATE);
        }
    }

    /** The row (or the row with the same key) is changed: its new values are written on update. */
    @Override
    public void updateRow(Row row) throws DataAccessException {
        check();
        Row old = find(row);
        if (old == null) {
            throw new DataAccessException("No row of " + row.getTableName() + " with the key " + row.getPKValues() + " in the DataObject");
        }
        if (old != row) {
            List<Row> l = tables.get(row.getTableName());
            for (int i = 0; i < l.size(); i++) {
                if (l.get(i) == old) {
                    l.set(i, row);
                }
            }
            boolean wasAdded = contains(added, old);
            remove(added, old);
            remove(updated, old);
            if (wasAdded) {
                added.add(row);
                row.setOperationIndex(ActionInfo.INSERT);
                return;
            }
        }
        if (!contains(added, row) && !contains(updated, row)) {
            updated.add(row);
            row.setOperationIndex(ActionInfo.UPDATE);
        }
    }

    @Override
    public void deleteRow(Row row) throws DataAccessException {
        check();
        Row old = find(row);
        if (old == null) {
            old = row;
        } else {
            remove(tables.get(old.getTableName()), old);
        }
        boolean wasAdded = contains(added, old);
        remove(added, old);
        remove(updated, old);
        if (!wasAdded && !old.isNew()) {
            deleted.add(old);
            old.setOperationIndex(ActionInfo.DELETE);
        } else {
            old.setOperationIndex(0);
        }
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : matching(tableName, criteria)) {
            deleteRow(r);
        }
    }

    private List<Row> rows(String tableName) {
        List<Row> l = tableName == null ? null : tables.get(tableName); // no table has a null name
        if (l == null && tableName != null && aliases.containsKey(tableName)) {
            l = tables.get(aliases.get(tableName));
        }
        return l == null ? Collections.emptyList() : l;
    }

    private List<Row> matching(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> l = new ArrayList<>();
        for (Row r : rows(tableName)) {
            if (criteria == null || matchesJoined(criteria, r)) {
                l.add(r);
            }
        }
        return l;
    }

    /**
     * Whether the row matches the criteria, a column of another table of this object read from a row of that table that a
     * foreign key joins to it (an OrgRoles row found by RoleDefinition.ROLENAME); as matches where none is joined.
     */
    private boolean matchesJoined(Criteria criteria, Row row) throws DataAccessException {
        Set<String> others = new LinkedHashSet<>();
        joinedTables(criteria, row.getTableName(), others);
        List<Row> rows = new ArrayList<>();
        rows.add(row);
        for (String other : others) {
            for (Row o : rows(other)) {
                if (linked(o, Collections.singletonList(row))) {
                    rows.add(o);
                    if (matches(criteria, rows.toArray(new Row[0]))) {
                        return true;
                    }
                    rows.remove(o);
                }
            }
        }
        return matches(criteria, row);
    }

    private void joinedTables(Criteria criteria, String tableName, Set<String> others) {
        if (criteria.getOperator() != null) {
            joinedTables(criteria.getLeftCriteria(), tableName, others);
            joinedTables(criteria.getRightCriteria(), tableName, others);
        } else if (criteria.getColumn().getTableAlias() != null && !criteria.getColumn().getTableAlias().equalsIgnoreCase(tableName)
                && tables.containsKey(criteria.getColumn().getTableAlias())) {
            others.add(criteria.getColumn().getTableAlias());
        }
    }

    @Override
    public Row getRow(String tableName) {
        List<Row> l = rows(tableName);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> l = matching(tableName, criteria);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public Row getRow(String tableName, Row condition) throws DataAccessException {
        for (Row r : rows(tableName)) {
            if (related(r, condition)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Object getFirstValue(String tableName, int columnIndex) {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnIndex);
    }

    @Override
    public Iterator getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria) throws DataAccessException {
        return matching(tableName, criteria).iterator();
    }

    /** The table's rows that match the condition row or, when it is a row of another table, that a foreign key links to it. */
    @Override
    public Iterator getRows(String tableName, Row condition) throws DataAccessException {
        List<Row> l = new ArrayList<>();
        for (Row r : rows(tableName)) {
            if (related(r, condition)) {
                l.add(r);
            }
        }
        return l.iterator();
    }

    @Override
    public Iterator get(String tableName, String columnName) {
        List<Object> l = new ArrayList<>();
        for (Row r : rows(tableName)) {
            l.add(r.get(columnName));
        }
        return l.iterator();
    }

    @Override
    public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        for (Row r : matching(tableName, criteria)) {
            d.addReadRow(r);
        }
        return d;
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Object getValue(String tableName, String columnName, Row condition) throws DataAccessException {
        Row r = getRow(tableName, condition);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        for (Row r : matching(tableName, null)) {
            r.set(columnName, value);
            updateRow(r);
        }
    }

    @Override
    public void set(String tableName, int columnIndex, Object value) throws DataAccessException {
        for (Row r : matching(tableName, null)) {
            r.set(columnIndex, value);
            updateRow(r);
        }
    }

    @Override
    public void set(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException {
        for (Row r : matching(tableName, criteria)) {
            r.set(columnName, value);
            updateRow(r);
        }
    }

    @Override
    public Row getFirstRow(String tableName, Row condition) throws DataAccessException {
        return getRow(tableName, condition);
    }

    private List<Row> joined(String tableName, Criteria criteria, Row condition, com.adventnet.ds.query.Join join) throws DataAccessException {
        boolean base = join.getBaseTableName().equalsIgnoreCase(tableName);
        String other = base ? join.getReferencedTableName() : join.getBaseTableName();
        String[] mine = base ? join.getBaseTableColumns() : join.getReferencedTableColumns();
        String[] theirs = base ? join.getReferencedTableColumns() : join.getBaseTableColumns();
        List<Row> l = new ArrayList<>();
        for (Row r : rows(tableName)) {
            for (Row o : rows(other)) {
                boolean linked = true;
                for (int i = 0; i < mine.length; i++) {
                    linked &= r.get(mine[i]) != null && Row.valueEquals(r.get(mine[i]), o.get(theirs[i]));
                }
                if (linked && (condition == null || o.matches(condition))
                        && (criteria == null || matches(criteria, o, r))) {
                    l.add(r);
                    break;
                }
            }
        }
        return l;
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria, com.adventnet.ds.query.Join join) throws DataAccessException {
        return joined(tableName, criteria, null, join).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Row condition, com.adventnet.ds.query.Join join) throws DataAccessException {
        return joined(tableName, null, condition, join).iterator();
    }

    @Override
    public Row getRow(String tableName, Criteria criteria, com.adventnet.ds.query.Join join) throws DataAccessException {
        List<Row> l = joined(tableName, criteria, null, join);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public Row getRow(String tableName, Row condition, com.adventnet.ds.query.Join join) throws DataAccessException {
        List<Row> l = joined(tableName, null, condition, join);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public Row getLastRow(String tableName) {
        List<Row> l = rows(tableName);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    @Override
    public Iterator<Row> getUpdatedRows(String tableName) {
        List<Row> l = new ArrayList<>();
        for (Row r : updated) {
            if (r.getTableName().equalsIgnoreCase(tableName)) {
                l.add(r);
            }
        }
        return l.iterator();
    }

    /**
     * The row (not read from the database) is written as an update of the row with its primary
     * key: every column it holds is set.
     */
    @Override
    public void updateBlindly(Row row) throws DataAccessException {
        check();
        row.markUnread();
        if (find(row) == null) {
            list(row.getTableName()).add(row);
        }
        updateRow(row);
    }

    @Override
    public Row findRow(Row row) {
        return find(row);
    }

    @Override
    public void sortRows(String tableName, com.adventnet.ds.query.SortColumn... sortColumns) {
        List<Row> l = tables.get(tableName);
        if (l == null) {
            return;
        }
        l.sort((a, b) -> {
            for (com.adventnet.ds.query.SortColumn sc : sortColumns) {
                Object x = a.get(sc.getColumn().getColumnName());
                Object y = b.get(sc.getColumn().getColumnName());
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : order(x, y);
                if (c != 0) {
                    return sc.isAscending() ? c : -c;
                }
            }
            return 0;
        });
    }

    @Override
    public java.util.stream.Stream<Row> getRowsAsStream(String tableName) {
        return new ArrayList<>(rows(tableName)).stream();
    }

    @Override
    public java.util.stream.Stream<Row> getRowsAsStream(String tableName, Criteria criteria) throws DataAccessException {
        return matching(tableName, criteria).stream();
    }

    @Override
    public DataObject getDataObject(List tableNames, Row condition) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        List<Row> taken = new ArrayList<>();
        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = (String) tableNames.get(i);
            for (Row r : rows(tableName)) {
                if (i == 0 ? r.matches(condition) : linked(r, taken)) {
                    d.addReadRow(r);
                    taken.add(r);
                }
            }
        }
        return d;
    }

    /** Whether the row matches the condition row of its table, or is joined by a foreign key to the condition row of another table. */
    private static boolean related(Row row, Row condition) throws DataAccessException {
        return row.getTableName().equalsIgnoreCase(condition.getTableName()) ? row.matches(condition) : linked(row, Collections.singletonList(condition));
    }

    /** Whether a foreign key joins the row to one of the rows, in either direction. */
    private static boolean linked(Row row, List<Row> rows) throws DataAccessException {
        for (Row other : rows) {
            ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(other.getTableName(), row.getTableName());
            if (fk == null) {
                continue;
            }
            boolean slave = fk.getSlaveTableName().equalsIgnoreCase(row.getTableName());
            List<String> mine = slave ? fk.getFkColumns() : fk.getFkRefColumns();
            List<String> theirs = slave ? fk.getFkRefColumns() : fk.getFkColumns();
            boolean equal = true;
            for (int i = 0; i < mine.size(); i++) {
                equal &= row.get(mine.get(i)) != null && Row.valueEquals(row.get(mine.get(i)), other.get(theirs.get(i)));
            }
            if (equal) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<ActionInfo> getOperations() {
        List<ActionInfo> l = new ArrayList<>();
        for (Row r : added) {
            l.add(new ActionInfo(ActionInfo.INSERT, r));
        }
        for (Row r : updated) {
            l.add(new ActionInfo(ActionInfo.UPDATE, r));
        }
        for (Row r : deleted) {
            l.add(new ActionInfo(ActionInfo.DELETE, r));
        }
        return l;
    }

    @Override
    public DataObject diff(DataObject other) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        WritableDataObject o = (WritableDataObject) other;
        for (Row r : o.allRows()) {
            Row mine = find(r);
            if (mine == null) {
                Row copy = Row.copyAsNew(r);
                d.list(copy.getTableName()).add(copy);
                d.added.add(copy);
                copy.setOperationIndex(ActionInfo.INSERT);
            } else if (!Row.sameValues(mine, r)) {
                Row copy = (Row) mine.clone();
                copy.setAll(r.getSetValuesWithNulls());
                d.list(copy.getTableName()).add(copy);
                d.updated.add(copy);
                copy.setOperationIndex(ActionInfo.UPDATE);
            }
        }
        for (Row r : allRows()) {
            if (o.find(r) == null) {
                Row copy = (Row) r.clone();
                d.deleted.add(copy);
                copy.setOperationIndex(ActionInfo.DELETE);
            }
        }
        return d;
    }

    @Override
    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    @Override
    public List getTableNames() {
        List<String> l = new ArrayList<>();
        for (String t : order) {
            if (!tables.get(t).isEmpty()) {
                l.add(t);
            }
        }
        return l;
    }

    /** No rows, and no deletes pending. */
    @Override
    public boolean isEmpty() {
        return getTableNames().isEmpty() && deleted.isEmpty();
    }

    @Override
    public int size(String tableName) {
        List<Row> l = rows(tableName);
        return l.isEmpty() ? -1 : l.size();
    }

    /** The other DataObject's rows (those not here already) and its pending operations join this one. */
    @Override
    public void merge(DataObject dataObject) throws DataAccessException {
        check();
        if (!(dataObject instanceof WritableDataObject) || dataObject == this) {
            return;
        }
        WritableDataObject o = (WritableDataObject) dataObject;
        for (Row r : o.allRows()) {
            if (find(r) == null) {
                list(r.getTableName()).add(r);
            }
        }
        for (Row r : o.added) {
            if (!contains(added, r)) {
                added.add(r);
            }
        }
        for (Row r : o.updated) {
            if (!contains(updated, r)) {
                updated.add(r);
            }
        }
        for (Row r : o.deleted) {
            if (!contains(deleted, r)) {
                deleted.add(r);
            }
        }
    }

    /** A deep copy: its rows are copies, so changes to either one leave the other as it was. */
    @Override
    public Object clone() {
        WritableDataObject c = new WritableDataObject();
        Map<Row, Row> copies = new java.util.IdentityHashMap<>();
        for (String t : order) {
            List<Row> l = c.list(t);
            for (Row r : tables.get(t)) {
                Row copy = (Row) r.clone();
                copies.put(r, copy);
                l.add(copy);
            }
        }
        for (Row r : added) {
            c.added.add(copies.getOrDefault(r, r));
        }
        for (Row r : updated) {
            c.updated.add(copies.getOrDefault(r, r));
        }
        c.deleted.addAll(deleted);
        return c;
    }

    @Override
    public String toString() {
        Map<String, List<Row>> m = new LinkedHashMap<>();
        for (String t : order) {
            m.put(t, tables.get(t));
        }
        return "DataObject" + m;
    }

    /**
     * Evaluates the criteria in memory on the rows, each column on the row of its table (the first
     * row for a column without table); a column of a table that none of the rows is of is read from the
     * first row that has a value of that column (a Schedule row found by Custom_Schedule.SCHEDULE_ID), else
     * it does not match.
     */
    static boolean matches(Criteria c, Row... rows) throws DataAccessException {
        boolean result;
        if (c.getOperator() != null) {
            boolean l = matches(c.getLeftCriteria(), rows);
            result = c.getOperator().trim().equalsIgnoreCase("AND") ? l && matches(c.getRightCriteria(), rows)
                    : l || matches(c.getRightCriteria(), rows);
        } else {
            Column col = c.getColumn();
            Row row = null;
            for (Row r : rows) {
                if (col.getTableAlias() == null || col.getTableAlias().equalsIgnoreCase(r.getTableName())) {
                    row = r;
                    break;
                }
            }
            for (int i = 0; row == null && i < rows.length; i++) {
                if (rows[i].get(col.getColumnName()) != null) {
                    row = rows[i];
                }
            }
            if (row == null) {
                return false;
            }
            Object v = Row.unwrap(row.get(col.getColumnName()));
            Object x = c.getValue() instanceof Column ? row.get(((Column) c.getValue()).getColumnName()) : c.getValue();
            result = compare(v, x, c.getComparator(), c.isCaseSensitive());
        }
        return c.isNegate() != result;
    }

    private static List<Object> values(Object x) {
        List<Object> l = new ArrayList<>();
        if (x instanceof Collection) {
            l.addAll((Collection<?>) x);
        } else if (x != null && x.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(x); i++) {
                l.add(java.lang.reflect.Array.get(x, i));
            }
        } else {
            l.add(x);
        }
        return l;
    }

    private static boolean equal(Object v, Object x, boolean cs) {
        if (v == null || x == null) {
            return v == x;
        }
        if (v instanceof Number || x instanceof Number || v instanceof Boolean) {
            return order(v, x) == 0;
        }
        return cs ? v.toString().equals(x.toString()) : v.toString().equalsIgnoreCase(x.toString());
    }

    private static int order(Object v, Object x) {
        try {
            if (v instanceof Number || x instanceof Number) {
                return new java.math.BigDecimal(v.toString()).compareTo(new java.math.BigDecimal(x.toString()));
            }
        } catch (NumberFormatException e) {
            // compared as text
        }
        return v.toString().compareTo(x.toString());
    }

    private static boolean like(String v, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '*' ? ".*" : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return v.matches(re.toString());
    }

    private static boolean compare(Object v, Object x, int cmp, boolean cs) throws DataAccessException {
        String sv = v == null ? null : cs ? v.toString() : v.toString().toLowerCase();
        String sx = x == null ? null : cs ? x.toString() : x.toString().toLowerCase();
        switch (cmp) {
            case QueryConstants.EQUAL:
                return equal(v, x, cs);
            case QueryConstants.NOT_EQUAL:
                return !equal(v, x, cs);
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                boolean in = false;
                for (Object o : values(x)) {
                    in |= equal(v, o, cs);
                }
                return in == (cmp == QueryConstants.IN);
            case QueryConstants.GREATER_EQUAL:
                return v != null && x != null && order(v, x) >= 0;
            case QueryConstants.GREATER_THAN:
                return v != null && x != null && order(v, x) > 0;
            case QueryConstants.LESS_EQUAL:
                return v != null && x != null && order(v, x) <= 0;
            case QueryConstants.LESS_THAN:
                return v != null && x != null && order(v, x) < 0;
            case QueryConstants.LIKE:
                return sv == null ? sx == null : sx != null && like(sv, sx);
            case QueryConstants.NOT_LIKE:
                return sv == null ? sx != null : sx == null || !like(sv, sx);
            case QueryConstants.STARTS_WITH:
                return sv != null && sx != null && sv.startsWith(sx);
            case QueryConstants.ENDS_WITH:
                return sv != null && sx != null && sv.endsWith(sx);
            case QueryConstants.CONTAINS:
                return sv != null && sx != null && sv.contains(sx);
            case QueryConstants.NOT_CONTAINS:
                return sv != null && sx != null && !sv.contains(sx);
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN:
                List<Object> b = values(x);
                boolean between = v != null && b.size() == 2 && order(v, b.get(0)) >= 0 && order(v, b.get(1)) <= 0;
                return between == (cmp == QueryConstants.BETWEEN);
            default:
                throw new DataAccessException("Unknown comparator " + cmp);
        }
    }
}
