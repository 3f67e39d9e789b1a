/*
 * Stand-in for the maker's data platform (persistence): builds SelectQuerys over tables joined
 * along the foreign keys that the database's metadata holds.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;

import java.util.ArrayList;
import java.util.List;

public class QueryConstructor {

    /** All columns of the table, rows matching the criteria. */
    public static SelectQuery get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        sq.setCriteria(criteria);
        return sq;
    }

    public static SelectQuery get(String tableName, String[] columnNames) throws DataAccessException {
        return get(tableName, null, columnNames);
    }

    public static SelectQuery get(String tableName, Criteria criteria, String[] columnNames) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        for (String c : columnNames) {
            sq.addSelectColumn(Column.getColumn(tableName, c));
        }
        sq.setCriteria(criteria);
        return sq;
    }

    public static SelectQuery get(List tableNames, Criteria criteria) throws DataAccessException {
        return get(tableNames, new boolean[tableNames.size()], criteria);
    }

    /**
     * The first table is the base; each next table is joined along a foreign key to a table before
     * it, with LEFT JOIN where its flag is true. All columns of all tables are selected.
     */
    public static SelectQuery get(List tableNames, boolean[] leftJoins, Criteria criteria) throws DataAccessException {
        List<String> names = names(tableNames);
        SelectQuery sq = new SelectQueryImpl(Table.getTable(names.get(0)));
        for (int i = 1; i < names.size(); i++) {
            ForeignKeyDefinition fk = getSuitableFK(names.subList(0, i), names.get(i));
            boolean left = leftJoins != null && i < leftJoins.length && leftJoins[i];
            if (fk == null) {
                addJoinThroughLinkTables(sq, names.subList(0, i), names.get(i), left);
                continue;
            }
            addJoin(sq, names.get(i), fk, left);
        }
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.setCriteria(criteria);
        return sq;
    }

    public static SelectQuery getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
        List<?> tables = PersonalityConfigurationUtil.getConstituentTables(personalityName);
        List<?> mandatory = PersonalityConfigurationUtil.getMandatoryConstituentTables(personalityName);
        boolean[] left = new boolean[tables.size()];
        for (int i = 0; i < left.length; i++) {
            left[i] = !mandatory.contains(tables.get(i));
        }
        return get(tables, left, criteria);
    }

    /** The joins that link the tables, each along a foreign key to a table before it in the list. */
    public static List getJoins(List tableNames) throws DataAccessException {
        List<String> names = names(tableNames);
        SelectQuery sq = new SelectQueryImpl(Table.getTable(names.get(0)));
        for (int i = 1; i < names.size(); i++) {
            ForeignKeyDefinition fk = getSuitableFK(names.subList(0, i), names.get(i));
            if (fk != null) {
                addJoin(sq, names.get(i), fk, false);
            }
        }
        return sq.getJoins();
    }

    /** A foreign key between the table and one of the tables (names or Tables), in either direction. */
    public static ForeignKeyDefinition getSuitableFK(List tables, String tableName) throws DataAccessException {
        try {
            for (String t : names(tables)) {
                List<?> fks = MetaDataUtil.getForeignKeys(t, tableName);
                if (!fks.isEmpty()) {
                    return (ForeignKeyDefinition) fks.get(0);
                }
            }
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return null;
    }

    /** A foreign key between the two tables, in either direction. */
    public static ForeignKeyDefinition getSuitableFK(String tableName1, String tableName2) throws DataAccessException {
        return getSuitableFK(java.util.Collections.singletonList(tableName1), tableName2);
    }

    /** Joins the table to the query along the foreign key, from the key's table already in the query. */
    public static void addJoin(SelectQuery query, String tableName, ForeignKeyDefinition fk, boolean leftJoin) throws DataAccessException {
        if (fk == null) {
            throw new DataAccessException("No foreign key to join " + tableName);
        }
        String[] slave = (String[]) fk.getFkColumns().toArray(new String[0]);
        String[] master = (String[]) fk.getFkRefColumns().toArray(new String[0]);
        int type = leftJoin ? QueryConstants.LEFT_JOIN : QueryConstants.INNER_JOIN;
        String base = fk.getSlaveTableName().equalsIgnoreCase(tableName) ? fk.getMasterTableName() : fk.getSlaveTableName();
        Table baseTable = query.getTable(base) != null ? query.getTable(base) : Table.getTable(base);
        if (fk.getSlaveTableName().equalsIgnoreCase(tableName)) {
            query.addJoin(new Join(baseTable, Table.getTable(tableName), master, slave, type));
        } else {
            query.addJoin(new Join(baseTable, Table.getTable(tableName), slave, master, type));
        }
    }

    /**
     * Joins a table that no foreign key links to the query's tables through the fewest tables between
     * (at most two, e.g. a login's password through its account and the account's password link), each
     * along its foreign key; they join as the table does.
     */
    private static void addJoinThroughLinkTables(SelectQuery sq, List<String> joined, String tableName, boolean leftJoin) throws DataAccessException {
        java.util.Map<String, String> towards = new java.util.HashMap<>();
        List<String> level = new ArrayList<>(java.util.Collections.singletonList(tableName));
        towards.put(tableName.toLowerCase(), null);
        try {
            for (int depth = 0; depth < 2; depth++) {
                List<String> next = new ArrayList<>();
                for (String t : level) {
                    List<Object> linked = new ArrayList<>(MetaDataUtil.getMasterTableNames(t));
                    linked.addAll(MetaDataUtil.getSlaveTableNames(t));
                    for (Object o : linked) {
                        String n = (String) o;
                        if (towards.containsKey(n.toLowerCase())) {
                            continue;
                        }
                        towards.put(n.toLowerCase(), t);
                        if (getSuitableFK(joined, n) != null) {
                            List<String> path = new ArrayList<>();
                            for (String p = n; p != null; p = towards.get(p.toLowerCase())) {
                                path.add(p);
                            }
                            List<String> inQuery = new ArrayList<>(joined);
                            for (String p : path) {
                                addJoin(sq, p, getSuitableFK(inQuery, p), leftJoin);
                                inQuery.add(p);
                            }
                            return;
                        }
                        next.add(n);
                    }
                }
                level = next;
            }
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        throw new DataAccessException("No foreign key joins " + tableName + " to " + joined);
    }

    private static List<String> names(List tables) {
        List<String> l = new ArrayList<>();
        for (Object o : tables) {
            l.add(o instanceof Table ? ((Table) o).getTableName() : (String) o);
        }
        return l;
    }
}
