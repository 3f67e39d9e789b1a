/*
 * Stand-in for the maker's data platform (persistence): the Persistence service over the embedded
 * database. Reads run a SelectQuery through RelationalAPI and group each result row's values into
 * Rows by table (one Row per primary key; a table joined more than once, by each join's alias; a join's
 * column that the query doesn't select holds the value of the column it is joined on, where that is selected);
 * writes turn the DataObject's rows into INSERT, UPDATE and DELETE statements with parameters, in
 * one transaction (or in the thread's open one).
 * Generated key columns get their values from Counter (starting after the table's highest value)
 * and those values come back into the rows. A write drops the cached values of its tables.
 * A new row of a table with a HELPDESKID column, whose code sets none, takes the thread's help desk (MDHThreadLocal).
 * While anyone listens on the messenger's PersistenceTopic, each write of a DataObject and each delete
 * is published there (OperationInfo) right after it is written; a write by an UpdateQuery is not.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PersistenceImpl implements Persistence {
    private static final PersistenceImpl INSTANCE = new PersistenceImpl();
    private static final Map<String, DataDictionary> MODULES = new ConcurrentHashMap<>();
    private static final String TOPIC = "PersistenceTopic";
    private static final String COMMIT_TOPIC = Messenger.Topics.COMMIT_TOPIC.get();

    public static PersistenceImpl getInstance() {
        return INSTANCE;
    }

    static void addDataDictionary(DataDictionary dictionary) {
        MODULES.put(dictionary.getName(), dictionary);
    }

    private static RelationalAPI rel() {
        return RelationalAPI.getInstance();
    }

    // ---- reads

    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        return get(query, false);
    }

    /**
     * The rows of the query under the aliases of their tables (a table joined twice gives two sets
     * of rows), as the repository framework's module queries answer them.
     */
    public DataObject getByTableAlias(SelectQuery query) throws DataAccessException {
        return get(query, true);
    }

    private DataObject get(SelectQuery query, boolean keyByAlias) throws DataAccessException {
        WritableDataObject dobj = new WritableDataObject();
        try (Connection c = rel().getConnection(); DataSet ds = rel().executeQuery(query, c)) {
            List<Column> cols = rel().getSelectColumns(query);
            Map<String, List<String>> pkOfAlias = new LinkedHashMap<>();
            Map<String, String> tableOfAlias = new LinkedHashMap<>();
            Map<String, Integer> timesJoined = new HashMap<>();
            for (Object o : query.getTableList()) {
                timesJoined.merge(((Table) o).getTableName().toUpperCase(), 1, Integer::sum);
            }
            for (Object o : query.getTableList()) {
                Table t = (Table) o;
                // a table joined more than once keeps each join's rows apart, under its alias
                boolean byAlias = keyByAlias || timesJoined.get(t.getTableName().toUpperCase()) > 1;
                tableOfAlias.put(t.getTableAlias().toUpperCase(), byAlias ? t.getTableAlias() : t.getTableName());
                dobj.aliases.put(t.getTableAlias(), byAlias ? t.getTableAlias() : t.getTableName());
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
                pkOfAlias.put(t.getTableAlias().toUpperCase(), td == null || td.getPrimaryKey() == null ? null : td.getPrimaryKey().getColumnList());
            }
            // a join's columns hold the same value: a table's join column that the query doesn't select holds its partner's
            List<String[]> joined = new ArrayList<>();
            for (Join j : query.getJoins()) {
                for (int i = 0; i < j.getNumberOfColumns(); i++) {
                    implied(joined, cols, j.getBaseTableAlias(), j.getBaseTableColumn(i), j.getReferencedTableAlias(), j.getReferencedTableColumn(i));
                    implied(joined, cols, j.getReferencedTableAlias(), j.getReferencedTableColumn(i), j.getBaseTableAlias(), j.getBaseTableColumn(i));
                }
            }
            Set<List<Object>> seen = new HashSet<>();
            while (ds.next()) {
                Map<String, Map<String, Object>> byAlias = new LinkedHashMap<>();
                for (int i = 0; i < cols.size(); i++) {
                    Column col = cols.get(i);
                    String name = col.getColumnName();
                    if (keyByAlias && col.getFunctionName() != null && col.getColumn() != null && col.getColumnAlias() != null) {
                        // an aggregate of a grouped module query: its value under its alias, in its column's table
                        name = col.getColumnAlias();
                        col = col.getColumn();
                    }
                    // a column without table is of the query's only table
                    String alias = col.getTableAlias() != null ? col.getTableAlias().toUpperCase()
                            : tableOfAlias.size() == 1 && col.getClass() == Column.class ? tableOfAlias.keySet().iterator().next() : null;
                    // an aggregate is kept only where the code named its table and column (a grouped query read as rows)
                    if (alias == null || col.getFunctionName() != null && (col.getTableAlias() == null || col.getColumnName() == null) || !tableOfAlias.containsKey(alias)) {
                        continue;
                    }
                    Object value = typed(tableOfAlias.get(alias), name, ds.getValue(i + 1));
                    // the platform counts in an int
                    value = "COUNT".equalsIgnoreCase(cols.get(i).getFunctionName()) && value instanceof Long ? Integer.valueOf(((Long) value).intValue()) : value;
                    byAlias.computeIfAbsent(alias, a -> new LinkedHashMap<>()).put(name, value);
                }
                for (Map.Entry<String, Map<String, Object>> e : byAlias.entrySet()) {
                    Map<String, Object> values = e.getValue();
                    if (values.values().stream().allMatch(v -> v == null)) {
                        continue;
                    }
                    List<Object> key = new ArrayList<>();
                    key.add(tableOfAlias.get(e.getKey()).toUpperCase());
                    List<String> pk = pkOfAlias.get(e.getKey());
                    Map<String, Object> upper = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    upper.putAll(values);
                    if (pk != null && pk.stream().allMatch(upper::containsKey)) {
                        for (String p : pk) {
                            key.add(upper.get(p));
                        }
                    } else {
                        key.addAll(values.values());
                    }
                    if (seen.add(key)) {
                        Map<String, Object> read = new LinkedHashMap<>(values);
                        for (String[] p : joined) {
                            Object v = p[0].equals(e.getKey()) && byAlias.containsKey(p[2]) ? byAlias.get(p[2]).get(p[3]) : null;
                            if (v != null) {
                                read.put(p[1], v);
                            }
                        }
                        dobj.addReadRow(Row.read(tableOfAlias.get(e.getKey()), read));
                    }
                }
            }
        } catch (SQLException | QueryConstructionException | MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dobj;
    }

    /** Adds {table alias, column, partner's alias, partner's column as selected} where the partner's column is selected as it is and the table's is not. */
    private static void implied(List<String[]> joined, List<Column> cols, String alias, String column, String partnerAlias, String partnerColumn) {
        String selected = null;
        for (Column c : cols) {
            if (c.getTableAlias() != null && c.getColumnName() != null && c.getTableAlias().equalsIgnoreCase(alias) && c.getColumnName().equalsIgnoreCase(column)) {
                return;
            }
            if (c.getClass() == Column.class && c.getFunctionName() == null && c.getTableAlias() != null && c.getColumnName() != null
                    && c.getTableAlias().equalsIgnoreCase(partnerAlias) && c.getColumnName().equalsIgnoreCase(partnerColumn)) {
                selected = c.getColumnName();
            }
        }
        if (selected != null) {
            joined.add(new String[]{alias.toUpperCase(), column, partnerAlias.toUpperCase(), selected});
        }
    }

    /** A decimal the database computed (a sum, an average) in the type of the column it is kept under. */
    private static Object typed(String tableName, String columnName, Object value) throws MetaDataException {
        if (!(value instanceof java.math.BigDecimal)) {
            return value;
        }
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        int type = cd == null ? java.sql.Types.DECIMAL : cd.getSQLType();
        Number n = (Number) value;
        return type == java.sql.Types.DOUBLE || type == java.sql.Types.FLOAT || type == java.sql.Types.REAL ? (Object) n.doubleValue()
                : type == java.sql.Types.BIGINT ? (Object) n.longValue() : type == java.sql.Types.INTEGER ? (Object) n.intValue() : value;
    }

    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.get(tableName, criteria));
    }

    /** The criteria that the row's set values give, null for a row with no value set. */
    private static Criteria criteria(Row row) {
        Criteria c = null;
        for (Map.Entry<String, Object> e : row.getSetValues().entrySet()) {
            Criteria x = new Criteria(Column.getColumn(row.getTableName(), e.getKey()), e.getValue(), QueryConstants.EQUAL);
            c = c == null ? x : c.and(x);
        }
        return c;
    }

    private static Criteria criteria(List instances) {
        Criteria c = null;
        for (Object o : instances) {
            Criteria x = criteria((Row) o);
            if (x == null) {
                return null;
            }
            c = c == null ? x : c.or(x);
        }
        return c;
    }

    @Override
    public DataObject get(String tableName, Row instance) throws DataAccessException {
        return get(tableName, criteria(instance));
    }

    @Override
    public DataObject get(String tableName, List instances) throws DataAccessException {
        return instances.isEmpty() ? new WritableDataObject() : get(tableName, criteria(instances));
    }

    @Override
    public DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.get(tableNames, criteria));
    }

    @Override
    public DataObject get(List tableNames, Row instance) throws DataAccessException {
        return get(tableNames, criteria(instance));
    }

    @Override
    public DataObject get(List tableNames, List instances) throws DataAccessException {
        return instances.isEmpty() ? new WritableDataObject() : get(tableNames, criteria(instances));
    }

    @Override
    public DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException {
        List<Object> all = new ArrayList<>(tableNames);
        boolean[] left = new boolean[tableNames.size() + optionalTableNames.size()];
        for (Object o : optionalTableNames) {
            // an optional table that the tables name already joins as a left join
            int at = all.indexOf(o);
            if (at < 0) {
                at = all.size();
                all.add(o);
            }
            left[at] = true;
        }
        return get(QueryConstructor.get(all, left, criteria));
    }

    /** The row's own table, and the rows of each table that references it. */
    @Override
    public DataObject getCompleteData(Row row) throws DataAccessException {
        DataObject dobj = get(row.getTableName(), row);
        Row found = dobj.getRow(row.getTableName());
        if (found == null) {
            return dobj;
        }
        try {
            for (Object s : MetaDataUtil.getSlaveTableNames(row.getTableName())) {
                for (Object o : MetaDataUtil.getForeignKeys(row.getTableName(), (String) s)) {
                    ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
                    if (!fk.getSlaveTableName().equalsIgnoreCase((String) s)) {
                        continue;
                    }
                    Criteria c = null;
                    for (int i = 0; i < fk.getFkColumns().size(); i++) {
                        Criteria x = new Criteria(Column.getColumn((String) s, (String) fk.getFkColumns().get(i)),
                                found.get((String) fk.getFkRefColumns().get(i)), QueryConstants.EQUAL);
                        c = c == null ? x : c.and(x);
                    }
                    dobj.merge(get((String) s, c));
                }
            }
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dobj;
    }

    @Override
    public DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.getForPersonality(personalityName, criteria));
    }

    @Override
    public DataObject getForPersonality(String personalityName, List instances) throws DataAccessException {
        return getForPersonality(personalityName, criteria(instances));
    }

    @Override
    public DataObject getForPersonality(String personalityName, Row instance) throws DataAccessException {
        List<?> tables = PersonalityConfigurationUtil.getConstituentTables(personalityName);
        if (!tables.contains(instance.getTableName())) {
            // a row of the table that the personality's dominant table extends: its key stands for the dominant row's
            Row own = new Row((String) tables.get(0));
            for (Map.Entry<String, Object> e : instance.getSetValues().entrySet()) {
                own.set(e.getKey(), e.getValue());
            }
            instance = own;
        }
        return getForPersonality(personalityName, criteria(instance));
    }

    @Override
    public DataObject getForPersonalities(List personalities, Criteria criteria) throws DataAccessException {
        WritableDataObject dobj = new WritableDataObject();
        for (Object p : personalities) {
            dobj.merge(getForPersonality((String) p, criteria));
        }
        return dobj;
    }

    @Override
    public DataObject getForPersonalities(List personalities, List instances) throws DataAccessException {
        return getForPersonalities(personalities, criteria(instances));
    }

    @Override
    public DataObject getForPersonalities(List personalities, Row instance) throws DataAccessException {
        return getForPersonalities(personalities, criteria(instance));
    }

    @Override
    public DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, Row instance) throws DataAccessException {
        return getForPersonalities(union(personalities, deepRetrievedPersonalities), criteria(instance));
    }

    @Override
    public DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, List instances) throws DataAccessException {
        return getForPersonalities(union(personalities, deepRetrievedPersonalities), criteria(instances));
    }

    @Override
    public DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, Criteria criteria) throws DataAccessException {
        return getForPersonalities(union(personalities, deepRetrievedPersonalities), criteria);
    }

    private static List<Object> union(List a, List b) {
        List<Object> l = new ArrayList<>(a);
        if (b != null) {
            l.addAll(b);
        }
        return l;
    }

    @Override
    public List getPersonalities(Row instance) throws DataAccessException {
        // The personality that the row's table dominates bears the table's name.
        return PersonalityConfigurationUtil.getMandatoryConstituentTables(instance.getTableName());
    }

    // ---- writes

    @Override
    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    private interface Work {
        void run(Connection c) throws SQLException, DataAccessException, QueryConstructionException, MetaDataException;
    }

    /** Runs the work in the thread's transaction, or in one of its own. */
    private static void write(Work work) throws DataAccessException {
        boolean own = !rel().isInTransaction();
        try {
            if (own) {
                rel().beginTransaction();
            }
            boolean ok = false;
            try (Connection c = rel().getConnection()) {
                work.run(c);
                ok = true;
            } finally {
                if (own) {
                    rel().endTransaction(ok);
                }
            }
        } catch (SQLException | QueryConstructionException | MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static WritableDataObject writable(DataObject dataObject) throws DataAccessException {
        if (!(dataObject instanceof WritableDataObject)) {
            throw new DataAccessException("Not a DataObject of this data layer: " + dataObject);
        }
        return (WritableDataObject) dataObject;
    }

    /** The tables of the rows (for the cache to drop what it read from them). */
    private static List<String> tables(List<Row> rows) {
        List<String> l = new ArrayList<>();
        for (Row r : rows) {
            if (!l.contains(r.getTableName())) {
                l.add(r.getTableName());
            }
        }
        return l;
    }

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = writable(dataObject);
        WritableDataObject written = toPublish(dobj);
        write(c -> {
            for (Row r : sorted(dobj.allRows(), false)) {
                if (r.isNew()) {
                    insert(c, r);
                }
            }
        });
        dobj.clearOperations();
        CacheManager.tablesChanged(tables(dobj.allRows()));
        publish(written);
        return dobj;
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = writable(dataObject);
        WritableDataObject written = toPublish(dobj);
        write(c -> {
            for (Row r : sorted(dobj.deletedRows(), true)) {
                deleteRow(c, r);
            }
            for (Row r : sorted(dobj.allRows(), false)) {
                if (r.isNew()) {
                    insert(c, r);
                }
            }
            for (Row r : dobj.updatedRows()) {
                if (!r.isNew()) {
                    updateRow(c, r);
                }
            }
            // a row read into the DataObject and set since, without updateRow, is written too
            for (Row r : dobj.allRows()) {
                if (!r.isNew() && !dobj.updatedRows().contains(r)) {
                    updateRow(c, r);
                }
            }
        });
        List<Row> changed = new ArrayList<>(dobj.allRows());
        changed.addAll(dobj.deletedRows());
        dobj.clearOperations();
        CacheManager.tablesChanged(tables(changed));
        publish(written);
        return dobj;
    }

    /**
     * The DataObject's pending operations as PersistenceTopic's listeners get them: a copy made before
     * the write (new rows with their generated keys, updated rows with the values they were read
     * with); null when no one listens.
     */
    private WritableDataObject toPublish(WritableDataObject dobj) throws DataAccessException {
        if (!Messenger.hasSubscribers(TOPIC) && !Messenger.hasSubscribers(COMMIT_TOPIC)) {
            return null;
        }
        fillGeneratedValues(dobj);
        return (WritableDataObject) dobj.clone();
    }

    private static void publish(DataObject written) throws DataAccessException {
        if (written != null && !written.getOperations().isEmpty()) {
            Messenger.publish(TOPIC, new OperationInfo(written));
            publishOnCommit(new OperationInfo(written));
        }
    }

    /** The OperationInfos of each open transaction, published on CommitTopic once it has committed. */
    private static final Map<javax.transaction.Transaction, List<OperationInfo>> COMMITTING = Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    /** The write goes to CommitTopic's listeners with the others of its transaction once that commits; outside one, at once. */
    private static void publishOnCommit(OperationInfo info) throws DataAccessException {
        if (!Messenger.hasSubscribers(COMMIT_TOPIC)) {
            return;
        }
        try {
            javax.transaction.Transaction t = DataAccess.getTransactionManager().getTransaction();
            if (t == null) {
                Messenger.publish(COMMIT_TOPIC, new ArrayList<>(Collections.singletonList(info)));
                return;
            }
            List<OperationInfo> pending = COMMITTING.get(t);
            if (pending == null) {
                pending = new ArrayList<>();
                COMMITTING.put(t, pending);
                t.registerSynchronization(new javax.transaction.Synchronization() {
                    @Override
                    public void beforeCompletion() {
                    }

                    @Override
                    public void afterCompletion(int status) {
                        List<OperationInfo> done = COMMITTING.remove(t);
                        if (status == javax.transaction.Status.STATUS_COMMITTED && done != null) {
                            Messenger.publish(COMMIT_TOPIC, done);
                        }
                    }
                });
            }
            pending.add(info);
        } catch (javax.transaction.SystemException | javax.transaction.RollbackException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** The rows with their tables in foreign key order (masters first, or last when reversed). */
    private static List<Row> sorted(List<Row> rows, boolean reverse) throws DataAccessException {
        List<String> tables = new ArrayList<>();
        for (Row r : rows) {
            if (!tables.contains(r.getTableName())) {
                tables.add(r.getTableName());
            }
        }
        List<?> order = PersistenceUtil.sortTables(tables);
        if (reverse) {
            order = new ArrayList<>(order);
            Collections.reverse(order);
        }
        List<Row> l = new ArrayList<>();
        for (Object t : order) {
            for (Row r : rows) {
                if (r.getTableName().equals(t)) {
                    l.add(r);
                }
            }
        }
        return l;
    }

    private static TableDefinition definition(Row r) throws DataAccessException {
        TableDefinition td = r.definition();
        if (td == null) {
            throw new DataAccessException("Unknown table " + r.getTableName());
        }
        return td;
    }

    /** A value for each generated key column of the row that has none yet, and its help desk. */
    private static void generate(Row r) throws DataAccessException {
        TableDefinition td = definition(r);
        // the product's help-desk-aware persistence: a row whose code sets no help desk is the thread's help desk's
        Long helpdesk = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
        if (helpdesk != null && helpdesk > 0 && td.hasColumn("HELPDESKID") && r.getValues().keySet().stream().noneMatch("HELPDESKID"::equalsIgnoreCase)) {
            r.set("HELPDESKID", helpdesk);
        }
        for (Object o : td.getColumnList()) {
            ColumnDefinition cd = (ColumnDefinition) o;
            if (!cd.isAutoIncrement()) {
                continue;
            }
            Object v = r.get(cd.getColumnName());
            if (v == null || v instanceof UniqueValueHolder) {
                String counter = "generated:" + td.getTableName() + "." + cd.getColumnName();
                Long next;
                synchronized (Counter.class) {
                    long max = maxValue(td, cd);
                    next = Counter.nextValue(counter, max + 1);
                    if (next <= max) {
                        // rows written by other means (the database's own identity) hold the values up to max: go on after them
                        Counter.remove(counter);
                        next = Counter.nextValue(counter, max + 1);
                    }
                }
                if (v instanceof UniqueValueHolder) {
                    ((UniqueValueHolder) v).setValue(next);
                } else {
                    r.set(cd.getColumnName(), next);
                }
            }
        }
    }

    private static long maxValue(TableDefinition td, ColumnDefinition cd) throws DataAccessException {
        try (Connection c = rel().newConnection(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT MAX(" + RelationalAPI.q(cd.getColumnName()) + ") FROM " + RelationalAPI.q(td.getTableName()))) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static void insert(Connection c, Row r) throws SQLException, DataAccessException {
        generate(r);
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : r.getValues().entrySet()) {
            Object v = Row.unwrap(e.getValue());
            if (v instanceof UniqueValueHolder) {
                throw new DataAccessException("The row " + r + " refers to a row that is not written: " + v);
            }
            cols.append(cols.length() > 0 ? ", " : "").append(RelationalAPI.q(e.getKey()));
            marks.append(marks.length() > 0 ? ", " : "").append('?');
            params.add(sqlValue(v, r, e.getKey()));
        }
        String sql = "INSERT INTO " + RelationalAPI.q(r.getTableName()) + " (" + cols + ") VALUES (" + marks + ")";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ps.executeUpdate();
        }
        r.markWritten();
    }

    /** The criteria on the row's primary key as read (or on all its values for a table without key). */
    private static Criteria keyCriteria(Row r) throws DataAccessException {
        TableDefinition td = definition(r);
        Criteria c = null;
        List<?> cols = td.getPrimaryKey() != null ? td.getPrimaryKey().getColumnList() : r.getColumns();
        for (Object o : cols) {
            String col = (String) o;
            Object v = r.isNew() ? Row.unwrap(r.get(col)) : r.getOriginalValue(col);
            Criteria x = new Criteria(Column.getColumn(r.getTableName(), col), v, QueryConstants.EQUAL);
            c = c == null ? x : c.and(x);
        }
        return c;
    }

    /** A JSON value set in a row (e.g. a timer schedule's INPUTJSON) is written as its text. */
    private static Object sqlValue(Object v) {
        return v instanceof org.json.JSONObject || v instanceof org.json.JSONArray ? v.toString() : v;
    }

    /** The value for the row's column: a Boolean in a text column as Java writes it ("true", "false"). */
    private static Object sqlValue(Object v, Row r, String column) throws DataAccessException {
        ColumnDefinition cd = v instanceof Boolean ? definition(r).getColumnDefinitionByName(column) : null;
        return cd != null && cd.getDataType() != null && cd.getDataType().contains("CHAR") ? v.toString() : sqlValue(v);
    }

    private static void deleteRow(Connection c, Row r) throws SQLException, DataAccessException, QueryConstructionException {
        DeleteQuery dq = new DeleteQueryImpl(r.getTableName());
        dq.setCriteria(keyCriteria(r));
        rel().executeUpdate(dq, c);
    }

    private static void updateRow(Connection c, Row r) throws SQLException, DataAccessException, QueryConstructionException {
        List<?> changed = r.getChangedColumns();
        if (changed.isEmpty()) {
            return;
        }
        UpdateQuery uq = new com.adventnet.ds.query.UpdateQueryImpl(r.getTableName());
        for (Object col : changed) {
            uq.setUpdateColumn((String) col, sqlValue(Row.unwrap(r.get((String) col)), r, (String) col));
        }
        uq.setCriteria(keyCriteria(r));
        rel().executeUpdate(uq, c);
        r.markWritten();
    }

    @Override
    public int update(UpdateQuery updateQuery) throws DataAccessException {
        int[] n = new int[1];
        write(c -> n[0] = rel().executeUpdate(updateQuery, c));
        CacheManager.tablesChanged(Collections.singletonList(updateQuery.getTableName()));
        return n[0];
    }

    /** Deletes the rows that match the criteria, from the table of its (first) column. */
    @Override
    public void delete(Criteria criteria) throws DataAccessException {
        Criteria leaf = criteria;
        while (leaf.getOperator() != null) {
            leaf = leaf.getLeftCriteria();
        }
        DeleteQuery dq = new DeleteQueryImpl(leaf.getColumn().getTableAlias());
        dq.setCriteria(criteria);
        delete(dq);
    }

    @Override
    public void delete(Row row) throws DataAccessException {
        Criteria c = criteria(row);
        if (c == null) {
            throw new DataAccessException("The row " + row + " has no value to match");
        }
        delete(c);
    }

    @Override
    public void delete(DeleteQuery deleteQuery) throws DataAccessException {
        // the rows that go, read first where PersistenceTopic or CommitTopic has listeners
        DataObject gone = Messenger.hasSubscribers(TOPIC) || Messenger.hasSubscribers(COMMIT_TOPIC) ? get(deleteQuery.getTableName(), deleteQuery.getCriteria()) : null;
        write(c -> rel().executeUpdate(deleteQuery, c));
        CacheManager.tablesChanged(Collections.singletonList(deleteQuery.getTableName()));
        if (gone != null) {
            gone.deleteRows(deleteQuery.getTableName(), null);
            publish(gone);
        }
    }

    @Override
    public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        for (Row r : writable(dataObject).allRows()) {
            if (r.isNew()) {
                generate(r);
            }
        }
        return dataObject;
    }

    // ---- schema

    private static String type(ColumnDefinition cd) {
        String t = cd.getDataType() == null ? "VARCHAR" : cd.getDataType().toUpperCase();
        if ((t.equals("CHAR") || t.equals("VARCHAR") || t.equals("NCHAR")) && cd.getMaxLength() > 0) {
            t = t + "(" + cd.getMaxLength() + ")";
        }
        return t;
    }

    @Override
    public void createTable(String moduleName, TableDefinition td) throws DataAccessException, SQLException {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(RelationalAPI.q(td.getTableName())).append(" (");
        int i = 0;
        for (Object o : td.getColumnList()) {
            ColumnDefinition cd = (ColumnDefinition) o;
            sb.append(i++ > 0 ? ", " : "").append(RelationalAPI.q(cd.getColumnName())).append(' ').append(type(cd));
            if (cd.isAutoIncrement()) {
                sb.append(" GENERATED BY DEFAULT AS IDENTITY");
            }
            if (!cd.isNullable()) {
                sb.append(" NOT NULL");
            }
        }
        if (td.getPrimaryKey() != null) {
            sb.append(", PRIMARY KEY (").append(names(td.getPrimaryKey().getColumnList())).append(')');
        }
        for (Object o : td.getForeignKeyList()) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
            sb.append(", FOREIGN KEY (").append(names(fk.getFkColumns())).append(") REFERENCES ")
                    .append(RelationalAPI.q(fk.getMasterTableName())).append(" (").append(names(fk.getFkRefColumns())).append(')');
        }
        ddl(sb.append(')').toString());
    }

    private static String names(List<?> cols) {
        StringBuilder sb = new StringBuilder();
        for (Object c : cols) {
            sb.append(sb.length() > 0 ? ", " : "").append(RelationalAPI.q((String) c));
        }
        return sb.toString();
    }

    private static void ddl(String sql) throws SQLException {
        try (Connection c = rel().getConnection(); Statement s = c.createStatement()) {
            s.execute(sql);
        } finally {
            MetaDataUtil.clearCache();
        }
    }

    private static DataDictionary module(String moduleName) throws DataAccessException {
        DataDictionary dd = MODULES.get(moduleName);
        if (dd == null) {
            throw new DataAccessException("No data dictionary named " + moduleName);
        }
        return dd;
    }

    @Override
    public void createTables(String moduleName) throws DataAccessException, SQLException {
        createTables(module(moduleName).getTableDefinitions());
    }

    @Override
    public void createTables(List tableDefinitions) throws DataAccessException, SQLException {
        for (Object o : tableDefinitions) {
            createTable(null, (TableDefinition) o);
        }
    }

    @Override
    public void dropTables(String moduleName) throws DataAccessException, SQLException {
        List<Object> l = new ArrayList<>(module(moduleName).getTableDefinitions());
        Collections.reverse(l);
        for (Object o : l) {
            dropTable(((TableDefinition) o).getTableName());
        }
    }

    @Override
    public void dropTable(String tableName) throws DataAccessException, SQLException {
        ddl("DROP TABLE " + RelationalAPI.q(tableName));
    }

    @Override
    public void alterTable(AlterTableQuery alterTableQuery) throws DataAccessException, SQLException {
        ddl(alterTableQuery.getSQL());
    }

    static SelectQuery primaryKeyQuery(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if (td == null || td.getPrimaryKey() == null) {
                throw new DataAccessException("The table " + tableName + " has no primary key");
            }
            for (Object c : td.getPrimaryKey().getColumnList()) {
                sq.addSelectColumn(Column.getColumn(tableName, (String) c));
            }
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        sq.setCriteria(criteria);
        return sq;
    }
}
