/*
 * Stand-in for the maker's data platform (relational API): opens the embedded H2 database (in its
 * PostgreSQL mode) on first use, runs the schema file when the database is new, hands out JDBC
 * connections (one per thread while a transaction is open) and turns SelectQuery, UpdateQuery and
 * DeleteQuery into SQL with parameters.
 *
 * Settings (system properties):
 *   servicedesk.db.url   the full JDBC URL (overrides the file setting)
 *   servicedesk.db.file  the database file, without extension; default ./data/servicedesk
 * The schema is the class-path resource /servicedesk-schema.sql (src/main/resources), then
 * /servicedesk-test-schema.sql where the class path holds it (the tests'); after them the platform's data
 * dictionary tables are filled from the database's own INFORMATION_SCHEMA.
 */
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.RunScript;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class RelationalAPI {
    public static final String URL_PROPERTY = "servicedesk.db.url";
    public static final String FILE_PROPERTY = "servicedesk.db.file";
    public static final String DEFAULT_FILE = "./data/servicedesk";
    public static final String SCHEMA_RESOURCE = "/servicedesk-schema.sql";
    public static final String TEST_SCHEMA_RESOURCE = "/servicedesk-test-schema.sql";
    public static final String SCHEMA = "PUBLIC";

    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private volatile JdbcConnectionPool pool;
    private volatile String poolURL;
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** The JDBC URL from the settings. */
    public static String getURL() {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            url = "jdbc:h2:file:" + System.getProperty(FILE_PROPERTY, DEFAULT_FILE)
                    + ";MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
        }
        return url;
    }

    /**
     * Opens the database (once for each URL the settings give): the entry point of the program's
     * start. A database without tables is new: the schema file is run on it.
     */
    public static void init() throws SQLException {
        INSTANCE.pool();
    }

    private JdbcConnectionPool pool() throws SQLException {
        if (pool == null || !getURL().equals(poolURL)) {
            synchronized (this) {
                if (pool != null && !getURL().equals(poolURL)) {
                    // the setting names another database: the next connections go there
                    pool.dispose();
                    pool = null;
                }
                if (pool == null) {
                    poolURL = getURL();
                    JdbcConnectionPool p = JdbcConnectionPool.create(poolURL, "sa", "");
                    p.setMaxConnections(50);
                    try (Connection c = p.getConnection()) {
                        if (isNew(c)) {
                            runSchema(c);
                        }
                    }
                    pool = p;
                    MetaDataUtil.clearCache();
                }
            }
        }
        return pool;
    }

    /** The adapter of the database that the settings name. */
    public com.adventnet.db.adapter.DBAdapter getDBAdapter() {
        return new com.adventnet.db.adapter.DBAdapter();
    }

    /** Closes the database's connections; the next use opens it again (with the settings then). */
    public static synchronized void shutdown() {
        if (INSTANCE.pool != null) {
            try (Connection c = INSTANCE.pool.getConnection(); Statement s = c.createStatement()) {
                s.execute("SHUTDOWN");
            } catch (SQLException e) {
                LOGGER.warning("Shutdown: " + e);
            }
            INSTANCE.pool.dispose();
            INSTANCE.pool = null;
            MetaDataUtil.clearCache();
        }
    }

    private static boolean isNew(Connection c) throws SQLException {
        try (ResultSet rs = c.getMetaData().getTables(null, SCHEMA, null, new String[] {"TABLE", "BASE TABLE"})) {
            return !rs.next();
        }
    }

    /**
     * The platform's data dictionary (TableDetails, ColumnDetails, PKDefinition, UniqueKeyDefinition, FKDefinition,
     * FKColumnDefinition), filled from the database's INFORMATION_SCHEMA once the schema has run: each id is made from
     * the names (table, table.column, constraint) by two 31-bit hashes.
     */
    private static final String DICTIONARY = String.join("\n",
            "CREATE TABLE TableDetails AS",
            "    SELECT CAST(ORA_HASH(TABLE_NAME, 2147483647, 1) AS BIGINT) * 2147483648 + ORA_HASH(TABLE_NAME, 2147483647, 2) AS TABLE_ID, TABLE_NAME",
            "    FROM (SELECT CAST(TABLE_NAME AS VARCHAR(250)) AS TABLE_NAME, CAST(TABLE_SCHEMA AS VARCHAR(250)) AS TABLE_SCHEMA, CAST(TABLE_TYPE AS VARCHAR(50)) AS TABLE_TYPE",
            "        FROM INFORMATION_SCHEMA.TABLES) t WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE';",
            "CREATE TABLE ColumnDetails AS",
            "    SELECT CAST(ORA_HASH(TABLE_NAME, 2147483647, 1) AS BIGINT) * 2147483648 + ORA_HASH(TABLE_NAME, 2147483647, 2) AS TABLE_ID,",
            "        CAST(ORA_HASH(TABLE_NAME || '.' || COLUMN_NAME, 2147483647, 1) AS BIGINT) * 2147483648 + ORA_HASH(TABLE_NAME || '.' || COLUMN_NAME, 2147483647, 2) AS COLUMN_ID, COLUMN_NAME",
            "    FROM (SELECT CAST(TABLE_SCHEMA AS VARCHAR(250)) AS TABLE_SCHEMA, CAST(TABLE_NAME AS VARCHAR(250)) AS TABLE_NAME, CAST(COLUMN_NAME AS VARCHAR(250)) AS COLUMN_NAME",
            "        FROM INFORMATION_SCHEMA.COLUMNS) c WHERE TABLE_SCHEMA = 'PUBLIC';",
            "CREATE TABLE DictionaryKeyColumns AS",
            "    SELECT k.CONSTRAINT_NAME, tc.CONSTRAINT_TYPE, k.ORDINAL_POSITION, k.POSITION_IN_UNIQUE_CONSTRAINT,",
            "        CAST(ORA_HASH(k.TABLE_NAME, 2147483647, 1) AS BIGINT) * 2147483648 + ORA_HASH(k.TABLE_NAME, 2147483647, 2) AS TABLE_ID,",
            "        CAST(ORA_HASH(k.TABLE_NAME || '.' || k.COLUMN_NAME, 2147483647, 1) AS BIGINT) * 2147483648 + ORA_HASH(k.TABLE_NAME || '.' || k.COLUMN_NAME, 2147483647, 2) AS COLUMN_ID",
            "    FROM (SELECT CAST(CONSTRAINT_SCHEMA AS VARCHAR(250)) AS CONSTRAINT_SCHEMA, CAST(CONSTRAINT_NAME AS VARCHAR(250)) AS CONSTRAINT_NAME,",
            "        CAST(CONSTRAINT_TYPE AS VARCHAR(50)) AS CONSTRAINT_TYPE FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS) tc",
            "    JOIN (SELECT CAST(CONSTRAINT_SCHEMA AS VARCHAR(250)) AS CONSTRAINT_SCHEMA, CAST(CONSTRAINT_NAME AS VARCHAR(250)) AS CONSTRAINT_NAME,",
            "        CAST(TABLE_NAME AS VARCHAR(250)) AS TABLE_NAME, CAST(COLUMN_NAME AS VARCHAR(250)) AS COLUMN_NAME, ORDINAL_POSITION, POSITION_IN_UNIQUE_CONSTRAINT",
            "        FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE) k ON k.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = tc.CONSTRAINT_NAME",
            "    WHERE tc.CONSTRAINT_SCHEMA = 'PUBLIC';",
            "CREATE TABLE PKDefinition AS",
            "    SELECT TABLE_ID AS PK_ID, COLUMN_ID AS PK_COLUMN_ID FROM DictionaryKeyColumns WHERE CONSTRAINT_TYPE = 'PRIMARY KEY';",
            "CREATE TABLE UniqueKeyDefinition AS",
            "    SELECT CAST(ORA_HASH(CONSTRAINT_NAME, 2147483647, 1) AS BIGINT) * 2147483648 + ORA_HASH(CONSTRAINT_NAME, 2147483647, 2) AS UNIQUE_CONS_ID, COLUMN_ID",
            "    FROM DictionaryKeyColumns WHERE CONSTRAINT_TYPE = 'UNIQUE';",
            "CREATE TABLE FKDefinition AS",
            "    SELECT CAST(ORA_HASH(FK_NAME, 2147483647, 1) AS BIGINT) * 2147483648 + ORA_HASH(FK_NAME, 2147483647, 2) AS FK_CONSTRAINT_ID, FK_NAME, UNIQUE_CONSTRAINT_NAME",
            "    FROM (SELECT CAST(CONSTRAINT_SCHEMA AS VARCHAR(250)) AS CONSTRAINT_SCHEMA, CAST(CONSTRAINT_NAME AS VARCHAR(250)) AS FK_NAME,",
            "        CAST(UNIQUE_CONSTRAINT_NAME AS VARCHAR(250)) AS UNIQUE_CONSTRAINT_NAME FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS) rc",
            "    WHERE CONSTRAINT_SCHEMA = 'PUBLIC';",
            "CREATE INDEX DictionaryKeyColumns_CONSTRAINT_NAME ON DictionaryKeyColumns (CONSTRAINT_NAME);",
            "CREATE TABLE FKColumnDefinition AS",
            "    SELECT f.FK_CONSTRAINT_ID, l.COLUMN_ID AS FK_LOCAL_COL_ID, r.COLUMN_ID AS FK_REF_COL_ID",
            "    FROM FKDefinition f",
            "    JOIN DictionaryKeyColumns l ON l.CONSTRAINT_NAME = f.FK_NAME",
            "    JOIN DictionaryKeyColumns r ON r.CONSTRAINT_NAME = f.UNIQUE_CONSTRAINT_NAME AND r.ORDINAL_POSITION = l.POSITION_IN_UNIQUE_CONSTRAINT;",
            "DROP TABLE DictionaryKeyColumns;",
            "CREATE INDEX ColumnDetails_COLUMN_ID ON ColumnDetails (COLUMN_ID);",
            "CREATE INDEX ColumnDetails_TABLE_ID ON ColumnDetails (TABLE_ID);",
            "CREATE INDEX TableDetails_TABLE_ID ON TableDetails (TABLE_ID);",
            "CREATE INDEX PKDefinition_PK_COLUMN_ID ON PKDefinition (PK_COLUMN_ID);",
            "CREATE INDEX UniqueKeyDefinition_COLUMN_ID ON UniqueKeyDefinition (COLUMN_ID);",
            "CREATE INDEX FKColumnDefinition_FK_REF_COL_ID ON FKColumnDefinition (FK_REF_COL_ID);",
            "CREATE INDEX FKColumnDefinition_FK_CONSTRAINT_ID ON FKColumnDefinition (FK_CONSTRAINT_ID);");

    private static void runSchema(Connection c) throws SQLException {
        InputStream in = RelationalAPI.class.getResourceAsStream(SCHEMA_RESOURCE);
        if (in == null) {
            throw new SQLException("Schema resource " + SCHEMA_RESOURCE + " not found");
        }
        LOGGER.info("New database: running " + SCHEMA_RESOURCE);
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            RunScript.execute(c, r);
            InputStream test = RelationalAPI.class.getResourceAsStream(TEST_SCHEMA_RESOURCE);
            if (test != null) {
                try (InputStreamReader t = new InputStreamReader(test, StandardCharsets.UTF_8)) {
                    RunScript.execute(c, t);
                }
            }
            RunScript.execute(c, new java.io.StringReader(DICTIONARY));
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }

    /**
     * A connection; while this thread has a transaction open, its connection (closing it then
     * leaves it open for the transaction).
     */
    public Connection getConnection() throws SQLException {
        Connection t = transaction.get();
        if (t != null) {
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                    (proxy, m, args) -> {
                        if (m.getName().equals("close")) {
                            return null;
                        }
                        try {
                            return m.invoke(t, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }
        return pool().getConnection();
    }

    /** A connection of its own, outside any transaction of this thread. */
    public Connection newConnection() throws SQLException {
        return pool().getConnection();
    }

    /** Opens a transaction on this thread: every getConnection until its end shares it. */
    public void beginTransaction() throws SQLException {
        if (transaction.get() != null) {
            throw new SQLException("A transaction is already open on this thread");
        }
        Connection c = pool().getConnection();
        c.setAutoCommit(false);
        transaction.set(c);
    }

    public boolean isInTransaction() {
        return transaction.get() != null;
    }

    /** Takes this thread's transaction off it, its connection left open; null when none is open. */
    public Connection suspendTransaction() {
        Connection c = transaction.get();
        transaction.remove();
        return c;
    }

    /** Puts a suspended transaction's connection back on this thread. */
    public void resumeTransaction(Connection c) throws SQLException {
        if (transaction.get() != null) {
            throw new SQLException("A transaction is already open on this thread");
        }
        transaction.set(c);
    }

    /** Commits or rolls back this thread's transaction and releases its connection. */
    public void endTransaction(boolean commit) throws SQLException {
        Connection c = transaction.get();
        if (c == null) {
            throw new SQLException("No transaction is open on this thread");
        }
        transaction.remove();
        try {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
        } finally {
            c.setAutoCommit(true);
            c.close();
        }
    }

    public DataSet executeQuery(Query query, Connection connection) throws QueryConstructionException, SQLException {
        SQL sql = toSQL(query);
        PreparedStatement ps = connection.prepareStatement(sql.text.toString());
        sql.bind(ps);
        return new DataSet(ps.executeQuery(), ps, query);
    }

    public DataSet executeQuery(String sql, Connection connection) throws SQLException {
        Statement s = connection.createStatement();
        return new DataSet(s.executeQuery(sql), s);
    }

    /** Runs the UPDATE; returns the number of rows changed. */
    public int executeUpdate(UpdateQuery query, Connection connection) throws QueryConstructionException, SQLException {
        return executeUpdate(toSQL(query), connection);
    }

    /** Runs the DELETE; returns the number of rows deleted. */
    public int executeUpdate(DeleteQuery query, Connection connection) throws QueryConstructionException, SQLException {
        return executeUpdate(toSQL(query), connection);
    }

    private static int executeUpdate(SQL sql, Connection connection) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql.text.toString())) {
            sql.bind(ps);
            return ps.executeUpdate();
        }
    }

    public int[] executeBatch(PreparedStatement statement) throws SQLException {
        return statement.executeBatch();
    }

    /** The query as it is run: this data layer runs every query as it is built. */
    /** The query with each table's "*" select column written out as that table's columns (a copy), else the query itself. */
    public Query getModifiedQuery(Query query) {
        if (query instanceof SelectQuery && ((SelectQuery) query).getSelectColumns().stream()
                .anyMatch(o -> "*".equals(((Column) o).getColumnName()) && ((Column) o).getFunctionName() == null)) {
            try {
                List<Column> cols = getSelectColumns((SelectQuery) query);
                SelectQuery copy = (SelectQuery) ((SelectQuery) query).clone();
                for (Object o : new ArrayList<>(copy.getSelectColumns())) {
                    copy.removeSelectColumn((Column) o);
                }
                copy.addSelectColumns(cols);
                return copy;
            } catch (QueryConstructionException e) {
                return query;
            }
        }
        return query;
    }

    /** The SELECT statement of the query, with its values written in as SQL literals. */
    public String getSelectSQL(Query query) throws QueryConstructionException {
        return toSQL(query).inline();
    }

    /** A statement with '?' parameters and their values. */
    public static final class SQL {
        public final StringBuilder text = new StringBuilder();
        public final List<Object> params = new ArrayList<>();

        public void bind(PreparedStatement ps) throws SQLException {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
        }

        String inline() {
            StringBuilder sb = new StringBuilder();
            int p = 0;
            boolean quoted = false;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '\'') {
                    quoted = !quoted;
                }
                if (ch == '?' && !quoted) {
                    Object v = params.get(p++);
                    sb.append(v == null ? "NULL" : v instanceof Number || v instanceof Boolean ? v.toString()
                            : "'" + v.toString().replace("'", "''") + "'");
                } else {
                    sb.append(ch);
                }
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return text + " " + params;
        }
    }

    public SQL toSQL(Query query) throws QueryConstructionException {
        SQL sql = new SQL();
        if (query instanceof SelectQuery) {
            select(sql, (SelectQuery) query);
        } else if (query instanceof com.adventnet.ds.query.UnionQueryImpl) {
            com.adventnet.ds.query.UnionQueryImpl u = (com.adventnet.ds.query.UnionQueryImpl) query;
            sql.text.append('(');
            sub(sql, u.getLeftQuery());
            sql.text.append(u.isRetainDuplicates() ? ") UNION ALL (" : ") UNION (");
            sub(sql, u.getRightQuery());
            sql.text.append(')');
            orderAndRange(sql, u.getSortColumns(), u.getRange(), true);
        } else {
            throw new QueryConstructionException("Unsupported query " + query);
        }
        return sql;
    }

    public SQL toSQL(UpdateQuery uq) throws QueryConstructionException {
        SQL sql = new SQL();
        {
            sql.text.append("UPDATE ").append(q(uq.getTableName())).append(" SET ");
            int i = 0;
            for (Object o : uq.getUpdateColumns().entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                sql.text.append(i++ > 0 ? ", " : "").append(q((String) e.getKey())).append(" = ");
                value(sql, e.getValue());
            }
            where(sql, uq.getTableName(), uq.getJoins(), uq.getCriteria());
        }
        return sql;
    }

    public SQL toSQL(DeleteQuery dq) throws QueryConstructionException {
        SQL sql = new SQL();
        sql.text.append("DELETE FROM ").append(q(dq.getTableName()));
        where(sql, dq.getTableName(), dq.getJoins(), dq.getCriteria());
        return sql;
    }

    /** The select columns of the query, with "*" (or no column at all) spelled out per table. */
    public List<Column> getSelectColumns(SelectQuery query) throws QueryConstructionException {
        List<Column> cols = new ArrayList<>();
        List<?> given = query.getSelectColumns();
        if (given.isEmpty()) {
            for (Object t : query.getTableList()) {
                addAll(cols, (Table) t);
            }
        }
        for (Object o : given) {
            Column c = (Column) o;
            if ("*".equals(c.getColumnName()) && c.getFunctionName() == null) {
                for (Object t : query.getTableList()) {
                    if (c.getTableAlias() == null || ((Table) t).getTableAlias().equalsIgnoreCase(c.getTableAlias())) {
                        addAll(cols, (Table) t);
                    }
                }
            } else {
                cols.add(c);
            }
        }
        return cols;
    }

    private static void addAll(List<Column> cols, Table t) throws QueryConstructionException {
        TableDefinition td;
        try {
            td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
        } catch (MetaDataException e) {
            throw new QueryConstructionException(e.getMessage(), e);
        }
        if (td == null) {
            throw new QueryConstructionException("Unknown table " + t.getTableName());
        }
        for (Object o : td.getColumnList()) {
            cols.add(Column.getColumn(t.getTableAlias(), ((ColumnDefinition) o).getColumnName()));
        }
    }

    private void select(SQL sql, SelectQuery sq) throws QueryConstructionException {
        sql.text.append(sq.isDistinct() ? "SELECT DISTINCT " : "SELECT ");
        int i = 0;
        for (Column c : getSelectColumns(sq)) {
            sql.text.append(i++ > 0 ? ", " : "");
            column(sql, c);
            if (c.getColumnAlias() != null && !(c instanceof DerivedColumn)) {
                sql.text.append(" AS ").append(q(c.getColumnAlias()));
            }
        }
        List<?> tables = sq.getTableList();
        Table base = (Table) tables.get(0);
        sql.text.append(" FROM ").append(table(base));
        for (Object o : sq.getJoins()) {
            Join j = (Join) o;
            sql.text.append(j.getJoinType() == QueryConstants.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ")
                    .append(table(j.getReferencedTable())).append(" ON ");
            if (j.getCriteria() != null) {
                criteria(sql, j.getCriteria());
            } else {
                for (int k = 0; k < j.getNumberOfColumns(); k++) {
                    sql.text.append(k > 0 ? " AND " : "").append(q(j.getBaseTableAlias())).append('.').append(q(j.getBaseTableColumn(k)))
                            .append(" = ").append(q(j.getReferencedTableAlias())).append('.').append(q(j.getReferencedTableColumn(k)));
                }
            }
        }
        where(sql, sq.getCriteria());
        GroupByClause g = sq.getGroupByClause();
        if (g != null && !g.getGroupByColumns().isEmpty()) {
            sql.text.append(" GROUP BY ");
            i = 0;
            for (Object o : g.getGroupByColumns()) {
                sql.text.append(i++ > 0 ? ", " : "");
                column(sql, (Column) o);
            }
            if (g.getCriteriaForHavingClause() != null) {
                sql.text.append(" HAVING ");
                criteria(sql, g.getCriteriaForHavingClause());
            }
        }
        orderAndRange(sql, sq.getSortColumns(), sq.getRange(), false);
    }

    /** ORDER BY and LIMIT / OFFSET; a union is sorted by the result's column names or aliases. */
    private void orderAndRange(SQL sql, List<SortColumn> sorts, Range r, boolean byName) throws QueryConstructionException {
        if (!sorts.isEmpty()) {
            sql.text.append(" ORDER BY ");
            int i = 0;
            for (SortColumn s : sorts) {
                sql.text.append(i++ > 0 ? ", " : "");
                Column c = s.getColumn();
                if (byName) {
                    sql.text.append(q(c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName()));
                } else if (c.getTableAlias() == null && c.getFunctionName() == null && c.getColumnAlias() != null) {
                    sql.text.append(q(c.getColumnAlias()));
                } else {
                    column(sql, c);
                }
                sql.text.append(s.isAscending() ? " ASC" : " DESC");
                if (s.getNullsFirst() != null) {
                    sql.text.append(s.getNullsFirst() ? " NULLS FIRST" : " NULLS LAST");
                }
            }
        }
        if (r != null) {
            if (r.getNumberOfObjects() > 0) {
                sql.text.append(" LIMIT ").append(r.getNumberOfObjects());
            }
            if (r.getStartIndex() > 1) {
                sql.text.append(" OFFSET ").append(r.getStartIndex() - 1);
            }
        }
    }

    private static String table(Table t) {
        return q(t.getTableName()) + " " + q(t.getTableAlias());
    }

    /** A quoted identifier (identifiers are compared ignoring case). */
    public static String q(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    private void column(SQL sql, Column c) throws QueryConstructionException {
        if (c instanceof com.adventnet.ds.query.CaseExpression) {
            com.adventnet.ds.query.CaseExpression ce = (com.adventnet.ds.query.CaseExpression) c;
            sql.text.append("CASE");
            for (int i = 0; i < ce.getWhenCriteria().size(); i++) {
                sql.text.append(" WHEN ");
                criteria(sql, ce.getWhenCriteria().get(i));
                sql.text.append(" THEN ");
                typedValue(sql, ce.getThenValues().get(i));
            }
            sql.text.append(" ELSE ");
            typedValue(sql, ce.getElseValue());
            sql.text.append(" END");
        } else if (c instanceof DerivedColumn) {
            sql.text.append('(');
            sub(sql, ((DerivedColumn) c).getSubQuery());
            sql.text.append(") AS ").append(q(c.getColumnAlias()));
        } else if (c.getFunctionArguments() != null) {
            Object[] args = c.getFunctionArguments();
            if (c.getFunctionName() != null && c.getFunctionName().startsWith("OPERATION ")) {
                sql.text.append(c.getDataType() != null ? "CAST(" : "").append('(');
                typedValue(sql, args[0]);
                sql.text.append(' ').append(c.getFunctionName().substring("OPERATION ".length())).append(' ');
                typedValue(sql, args[1]);
                sql.text.append(')').append(c.getDataType() != null ? " AS " + c.getDataType() + ")" : "");
            } else if ("DUMMY_COL".equals(c.getFunctionName())) {
                sql.text.append(c.getDataType() != null ? "CAST(" : "");
                value(sql, args.length > 0 ? args[0] : null);
                sql.text.append(c.getDataType() != null ? " AS " + c.getDataType() + ")" : "");
            } else {
                sql.text.append(c.getFunctionName()).append('(');
                for (int i = 0; i < args.length; i++) {
                    sql.text.append(i > 0 ? ", " : "");
                    typedValue(sql, args[i]);
                }
                sql.text.append(')');
            }
        } else if (c.getFunctionName() != null) {
            if (c.getFunctionName().equals("DISTINCT")) {
                sql.text.append("DISTINCT ");
                column(sql, c.getColumn());
            } else {
                sql.text.append(c.getFunctionName()).append('(');
                column(sql, c.getColumn());
                sql.text.append(')');
            }
        } else if ("*".equals(c.getColumnName())) {
            sql.text.append(c.getTableAlias() == null ? "*" : q(c.getTableAlias()) + ".*");
        } else {
            sql.text.append(c.getTableAlias() == null ? "" : q(c.getTableAlias()) + ".").append(q(c.getColumnName()));
        }
    }

    private void sub(SQL sql, Query sub) throws QueryConstructionException {
        SQL s = toSQL(sub);
        sql.text.append(s.text);
        sql.params.addAll(s.params);
    }

    /**
     * The WHERE of an UPDATE or DELETE; with joins, the table's rows are those whose primary key a
     * SELECT over the joined tables finds.
     */
    private void where(SQL sql, String tableName, List<Join> joins, Criteria c) throws QueryConstructionException {
        if (joins.isEmpty()) {
            where(sql, c);
            return;
        }
        List<?> pk;
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            pk = td == null || td.getPrimaryKey() == null ? null : td.getPrimaryKey().getColumnList();
        } catch (MetaDataException e) {
            throw new QueryConstructionException(e.getMessage(), e);
        }
        if (pk == null) {
            throw new QueryConstructionException("A join needs the primary key of " + tableName);
        }
        com.adventnet.ds.query.SelectQueryImpl sq = new com.adventnet.ds.query.SelectQueryImpl(Table.getTable(tableName));
        StringBuilder key = new StringBuilder();
        for (Object col : pk) {
            sq.addSelectColumn(Column.getColumn(tableName, (String) col));
            key.append(key.length() > 0 ? ", " : "").append(q(tableName)).append('.').append(q((String) col));
        }
        for (Join j : joins) {
            sq.addJoin(j);
        }
        sq.setCriteria(c);
        sql.text.append(" WHERE (").append(key).append(") IN (");
        sub(sql, sq);
        sql.text.append(')');
    }

    private void where(SQL sql, Criteria c) throws QueryConstructionException {
        if (c != null) {
            sql.text.append(" WHERE ");
            criteria(sql, c);
        }
    }

    private void value(SQL sql, Object v) throws QueryConstructionException {
        if (v instanceof DerivedColumn) {
            sql.text.append('(');
            sub(sql, ((DerivedColumn) v).getSubQuery());
            sql.text.append(')');
        } else if (v instanceof Column) {
            column(sql, (Column) v);
        } else {
            sql.text.append('?');
            sql.params.add(v instanceof Character ? v.toString() : v);
        }
    }

    /** A value where the database cannot tell its type from the context: the parameter is cast. */
    private void typedValue(SQL sql, Object v) throws QueryConstructionException {
        String type = v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte ? "BIGINT"
                : v instanceof Number ? "DOUBLE PRECISION" : v instanceof Boolean ? "BOOLEAN" : v instanceof String ? "VARCHAR" : null;
        if (type == null) {
            value(sql, v);
        } else {
            sql.text.append("CAST(");
            value(sql, v);
            sql.text.append(" AS ").append(type).append(')');
        }
    }

    private static List<Object> values(Object v) {
        List<Object> l = new ArrayList<>();
        if (v instanceof Collection) {
            l.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                l.add(java.lang.reflect.Array.get(v, i));
            }
        } else {
            l.add(v);
        }
        return l;
    }

    /** The criteria as SQL: comparators of QueryConstants, AND / OR, NOT for a negated one. */
    public void criteria(SQL sql, Criteria c) throws QueryConstructionException {
        if (c.isNegate()) {
            sql.text.append("NOT ");
        }
        sql.text.append('(');
        if (c.getOperator() != null) {
            criteria(sql, c.getLeftCriteria());
            sql.text.append(c.getOperator());
            criteria(sql, c.getRightCriteria());
            sql.text.append(')');
            return;
        }
        Object v = c.getValue();
        int cmp = c.getComparator();
        if (cmp == QueryConstants.NOT_EXISTS && c.getColumn() instanceof DerivedColumn) {
            sql.text.append("NOT EXISTS (");
            sub(sql, ((DerivedColumn) c.getColumn()).getSubQuery());
            sql.text.append("))");
            return;
        }
        boolean text = !c.isCaseSensitive() && !(v instanceof Column);
        if (v == null && (cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL || cmp == QueryConstants.LIKE
                || cmp == QueryConstants.NOT_LIKE)) {
            column(sql, c.getColumn());
            sql.text.append(cmp == QueryConstants.EQUAL || cmp == QueryConstants.LIKE ? " IS NULL)" : " IS NOT NULL)");
            return;
        }
        if (text) {
            sql.text.append("UPPER(CAST(");
            column(sql, c.getColumn());
            sql.text.append(" AS VARCHAR))");
        } else {
            column(sql, c.getColumn());
        }
        switch (cmp) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.GREATER_EQUAL:
            case QueryConstants.GREATER_THAN:
            case QueryConstants.LESS_EQUAL:
            case QueryConstants.LESS_THAN:
                String[] ops = {" = ", " <> ", null, null, " >= ", " > ", " <= ", " < "};
                sql.text.append(ops[cmp]);
                if (v instanceof DerivedColumn) {
                    value(sql, v);
                } else {
                    compared(sql, v, text);
                }
                break;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                sql.text.append(cmp == QueryConstants.IN ? " IN (" : " NOT IN (");
                if (v instanceof DerivedColumn) {
                    sub(sql, ((DerivedColumn) v).getSubQuery());
                } else {
                    List<Object> l = values(v);
                    // a null among the values stands for an empty column (IS NULL), which SQL's IN never matches
                    boolean withNull = l.removeIf(java.util.Objects::isNull);
                    if (l.isEmpty()) {
                        // no value: IN nothing holds for no row, NOT IN nothing for every row
                        sql.text.append(cmp == QueryConstants.IN ? "NULL" : "NULL) OR (TRUE");
                    }
                    for (int i = 0; i < l.size(); i++) {
                        sql.text.append(i > 0 ? ", " : "");
                        compared(sql, l.get(i), text);
                    }
                    if (withNull) {
                        sql.text.append(cmp == QueryConstants.IN ? ") OR " : ") AND ");
                        column(sql, c.getColumn());
                        sql.text.append(cmp == QueryConstants.IN ? " IS NULL" : " IS NOT NULL");
                        break;
                    }
                }
                sql.text.append(')');
                break;
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN:
                List<Object> l = values(v);
                if (l.size() != 2) {
                    throw new QueryConstructionException("BETWEEN needs two values: " + c);
                }
                sql.text.append(cmp == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ");
                compared(sql, l.get(0), text);
                sql.text.append(" AND ");
                compared(sql, l.get(1), text);
                break;
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
                String s = String.valueOf(v);
                if (cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE) {
                    s = s.replace("%", "\\%").replace("_", "\\_").replace('*', '%');
                } else {
                    s = s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                    s = (cmp == QueryConstants.STARTS_WITH ? "" : "%") + s + (cmp == QueryConstants.ENDS_WITH ? "" : "%");
                }
                sql.text.append(cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS ? " NOT LIKE " : " LIKE ");
                compared(sql, s, text);
                break;
            default:
                throw new QueryConstructionException("Unknown comparator " + cmp + " in " + c);
        }
        sql.text.append(')');
    }

    private void compared(SQL sql, Object v, boolean text) throws QueryConstructionException {
        if (text) {
            sql.text.append("UPPER(");
            value(sql, v == null ? null : v.toString());
            sql.text.append(')');
        } else {
            value(sql, v);
        }
    }
}
